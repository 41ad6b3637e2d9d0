// Stand-in for the Smart AdServer Android SDK
// (com.smartadserver.android.library.SASInterstitialView; not served by any registry here): an
// interstitial that stays empty (see SASAdView).
package com.smartadserver.android.library;

import android.content.Context;

import com.smartadserver.android.library.ui.SASAdView;

public class SASInterstitialView extends SASAdView {
    public SASInterstitialView(Context context) {
        super(context);
    }
}
