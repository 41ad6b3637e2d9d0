/*
 * Keeps state shared by the ad classes: a map of request extras, filled once at construction with
 * the app version and the Play services version code, and the current advertising ID stored along
 * with its MD5 hash.
 */
package de.evlator.gong.model.session;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.util.Helper;

import java.util.HashMap;

abstract class AbstractAd {

	//- static

	static String[] sTestDevices = new String[] {
		"F60FE9627F9B01C52284425B0C3FBB1C",
		"4EA7515E6DFB8BEDBC302EE9A4F83E90",
		"FE66C1290902C457E4BAA0245847A1D1",
		"0F04B16BB89EAE29777F6961E7D3C2C2",
		"F1821549B9A0A0C55B4DE95EAC0D0086",
		"B1A0DA5D4B4CA3FE5D45563B79C855C2",
		"61D4FF513686D650A9C8BB5009B016B3"
	};

	//- member

	HashMap<String, String> extras;

	String aAdvertisingIdMD5;
	private String aAdvertisingId;

	//- framework

	AbstractAd(Context context) {
		extras = new HashMap<String, String>();
		// A null version leaves the "vapp" key out rather than storing null.
		String version = AbstractApplication.getAppVersion(context);
		if (version != null) {
			extras.put("vapp", version);
		}
		// Any failure while reading the Play services constant is only printed, so construction
		// still finishes without the "vsdk" entry.
		try {
			extras.put("vsdk", String.valueOf(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE));
		} catch (Throwable exc) {
			exc.printStackTrace();
		}
	}

	//- protected

	void setAdvertisingId(String advertisingId) {
		// The hash is recomputed only when the ID actually changes, and a null ID clears both
		// fields.
		if (!Helper.equals(aAdvertisingId, advertisingId)) {
			aAdvertisingId = advertisingId;
			if (advertisingId != null) {
				aAdvertisingIdMD5 = Helper.md5str(advertisingId);
			} else {
				aAdvertisingIdMD5 = null;
			}
		}
	}
}
