// Stand-in for the Smart AdServer Android SDK (com.smartadserver.android.library.SASBannerView; not
// served by any registry here): a banner that stays empty (see SASAdView).
package com.smartadserver.android.library;

import android.content.Context;

import com.smartadserver.android.library.ui.SASAdView;

public class SASBannerView extends SASAdView {
    public SASBannerView(Context context) {
        super(context);
    }
}
