// Part of the stand-in for Google Play services ads (not served by any registry here): the answer
// every load of AdView, InterstitialAd, PublisherAdView and PublisherInterstitialAd gets, no fill.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public abstract class NoFill {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Posts onAdFailedToLoad(ERROR_CODE_NO_FILL) to the listener current at delivery time. */
    public void answer() {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                final AdListener listener = listener();
                if (listener != null) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    protected abstract AdListener listener();
}
