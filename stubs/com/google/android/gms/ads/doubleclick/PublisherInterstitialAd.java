// Stand-in for Google Play services
// (com.google.android.gms.ads.doubleclick.PublisherInterstitialAd; not served by any registry
// here): a DFP interstitial. It never has an ad: every load ends in
// onAdFailedToLoad(ERROR_CODE_NO_FILL), posted to the main thread, so the callers fall back to
// their next ad source.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.NoFill;

public class PublisherInterstitialAd {
    private AdListener aAdListener;
    private String aAdUnitId;

    public PublisherInterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        aAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        aAdListener = listener;
    }

    public void loadAd(PublisherAdRequest request) {
        new NoFill() {
            @Override
            protected AdListener listener() {
                return aAdListener;
            }
        }.answer();
    }

    /** Nothing is ever loaded, so there is nothing to show. */
    public void show() {
    }
}
