// Stand-in for Google Play services (com.google.android.gms.ads.AdListener; not served by any
// registry here): the callbacks of banner and interstitial ads, which the callers override.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
