// Stand-in for Google Play services (com.google.android.gms.ads.doubleclick.PublisherAdView; not
// served by any registry here): a DFP banner. It never has an ad: every load ends in
// onAdFailedToLoad(ERROR_CODE_NO_FILL), posted to the main thread, so the callers fall back to
// their next ad source.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NoFill;

public class PublisherAdView extends FrameLayout {
    private AdListener aAdListener;
    private AppEventListener aAppEventListener;
    private AdSize[] aAdSizes;
    private String aAdUnitId;

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdSizes(AdSize... adSizes) {
        aAdSizes = adSizes;
    }

    public void setAdUnitId(String adUnitId) {
        aAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        aAdListener = listener;
    }

    public void setAppEventListener(AppEventListener listener) {
        aAppEventListener = listener;
    }

    public void loadAd(PublisherAdRequest request) {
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
        aAppEventListener = null;
    }
}
