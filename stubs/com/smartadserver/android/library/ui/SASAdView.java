// Stand-in for the Smart AdServer Android SDK (com.smartadserver.android.library.ui.SASAdView; not
// served by any registry here): the old generation's banner and interstitial views. It never has an
// ad: every load ends in adLoadingFailed, posted to the main thread, so the callers fall back to
// their next ad source.
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.smartadserver.android.library.model.SASAdElement;

import java.util.ArrayList;
import java.util.List;

public abstract class SASAdView extends FrameLayout {
    public interface AdResponseHandler {
        void adLoadingCompleted(SASAdElement adElement);

        void adLoadingFailed(Exception exception);
    }

    public interface OnStateChangeListener {
        void onStateChanged(StateChangeEvent event);
    }

    public static class StateChangeEvent {
        private final int aType;

        StateChangeEvent(int type) {
            aType = type;
        }

        public int getType() {
            return aType;
        }
    }

    private final List<OnStateChangeListener> aStateChangeListeners = new ArrayList<>();

    public SASAdView(Context context) {
        super(context);
    }

    public void loadAd(int siteId, String pageId, int formatId, boolean master, String target, final AdResponseHandler handler) {
        if (handler != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    handler.adLoadingFailed(new Exception("No ad"));
                }
            });
        }
    }

    public void setLoaderView(View loaderView) {
    }

    public void addStateChangeListener(OnStateChangeListener listener) {
        aStateChangeListeners.add(listener);
    }

    public void sendMessageToWebView(String message) {
    }

    public void onDestroy() {
        aStateChangeListeners.clear();
    }
}
