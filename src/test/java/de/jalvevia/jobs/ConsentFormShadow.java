/*
 * Replaces UserMessagingPlatform's static consent-form calls in Robolectric tests with counters;
 * isInAndroidSdk = false marks the shadowed class as one outside the Android SDK.
 */
package de.jalvevia.jobs;

import android.app.Activity;
import android.content.Context;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.UserMessagingPlatform;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test only: counts the consent forms the app asks the UMP stand-in to load and to show. */
@Implements(value = UserMessagingPlatform.class, isInAndroidSdk = false)
public class ConsentFormShadow {
	/**
	 * These are static and public, so tests read them without an instance.
	 */
	public static int loads;
	public static int privacyOptions;

	@Implementation
	protected static void loadConsentForm(Context context, UserMessagingPlatform.OnConsentFormLoadSuccessListener onSuccess,
			UserMessagingPlatform.OnConsentFormLoadFailureListener onFailure) {
		// Neither listener is called, so the load never completes or fails.
		loads++;
	}

	@Implementation
	protected static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener onDismissed) {
		privacyOptions++;
		onDismissed.onConsentFormDismissed(null);
	}
}
