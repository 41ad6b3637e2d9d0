// Stand-in for the YOC VIS.X SDK's com.yoc.visx.sdk.adview.tracker.VisxCallbacks (the SDK is not
// served by any registry here): the callbacks YocBannerContainer and YocInterstitialContext
// override. Each does nothing unless overridden.
package com.yoc.visx.sdk.adview.tracker;

import com.yoc.visx.sdk.VisxAdManager;

public abstract class VisxCallbacks {
    public void onAdRequestStarted(VisxAdManager visxAdManager) {
    }

    public void onAdResponseReceived(VisxAdManager visxAdManager, double price, String currency) {
    }

    @Deprecated
    public void onAdLoadingStarted(VisxAdManager visxAdManager) {
    }

    public void onAdLoadingFinished(VisxAdManager visxAdManager, String message) {
    }

    public void onAdLoadingFailed(VisxAdManager visxAdManager, String message, int errorCode, boolean isFinal) {
    }

    public void onAdSizeChanged(int width, int height) {
    }

    public void onInterstitialWillBeClosed() {
    }

    public void onInterstitialClosed() {
    }
}
