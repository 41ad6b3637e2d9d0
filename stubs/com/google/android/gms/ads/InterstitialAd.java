// Stand-in for Google Play services (com.google.android.gms.ads.InterstitialAd; not served by any
// registry here): an AdMob interstitial. It never has an ad: every load ends in
// onAdFailedToLoad(ERROR_CODE_NO_FILL), posted to the main thread, so the callers fall back to
// their next ad source.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener aAdListener;
    private String aAdUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        aAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        aAdListener = listener;
    }

    public void loadAd(AdRequest request) {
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
