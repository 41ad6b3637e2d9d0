// Stand-in for Google Play services (com.google.android.gms.ads.AdView; not served by any registry
// here): an AdMob banner. It never has an ad: every load ends in
// onAdFailedToLoad(ERROR_CODE_NO_FILL), posted to the main thread, so the callers fall back to
// their next ad source.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener aAdListener;
    private AdSize aAdSize;
    private String aAdUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        aAdSize = adSize;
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

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        aAdListener = null;
    }
}
