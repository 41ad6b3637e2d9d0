// Stand-in for the YOC VIS.X SDK's com.yoc.visx.sdk.VisxAdManager (the SDK is not served by any
// registry here): the builder and calls of YocBannerContainer and YocInterstitialContext. There is
// no ad server behind it: every load is answered on the main thread with "request started" and a
// final "no ad" failure, so no ad view is ever delivered and no interstitial can be shown.
package com.yoc.visx.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.View;

import com.yoc.visx.sdk.adview.tracker.VisxCallbacks;

public class VisxAdManager {
    /** Error code of a request that found no ad. */
    private static final int ERROR_NO_AD = 204;

    private final Handler aHandler = new Handler(Looper.getMainLooper());
    private final String aAdUnitId;
    private final VisxCallbacks aCallbacks;
    private boolean aStopped;

    private VisxAdManager(Builder pBuilder) {
        aAdUnitId = pBuilder.aAdUnitId;
        aCallbacks = pBuilder.aCallbacks;
    }

    public void loadAd() {
        aStopped = false;
        aHandler.post(new Runnable() {
            @Override
            public void run() {
                if (aStopped || aCallbacks == null) return;
                aCallbacks.onAdRequestStarted(VisxAdManager.this);
                String message = VisxSDK.isInitialized() ? "no ad for " + aAdUnitId : "SDK not initialized";
                aCallbacks.onAdLoadingFailed(VisxAdManager.this, message, ERROR_NO_AD, true);
            }
        });
    }

    /** The delivered ad view; none is ever delivered. */
    public View getAdContainer() {
        return null;
    }

    public void resume() {
    }

    public void pause() {
    }

    /** Cancels callbacks still pending. */
    public void stop() {
        aStopped = true;
    }

    /** Shows a loaded interstitial; nothing is ever loaded. */
    public void showModalInterstitial() {
    }

    public static class Builder {
        private String aAdUnitId;
        private VisxCallbacks aCallbacks;

        public Builder context(Context pContext) {
            return this;
        }

        public Builder visxAdUnitID(String pAdUnitId) {
            aAdUnitId = pAdUnitId;
            return this;
        }

        public Builder adSize(Size pSize) {
            return this;
        }

        public Builder callback(VisxCallbacks pCallbacks) {
            aCallbacks = pCallbacks;
            return this;
        }

        public Builder anchorView(View pAnchor) {
            return this;
        }

        public Builder setScrollListenerPresent(boolean pPresent) {
            return this;
        }

        public Builder setInterstitialBackground(int pColor) {
            return this;
        }

        public VisxAdManager build() {
            return new VisxAdManager(this);
        }
    }
}
