// Stand-in for the Facebook SDK's com.facebook.share.widget.ShareDialog (facebook-share): the
// served versions that fit facebook-core 17 take no support-library Fragment, which the old share
// dialog hands it. Neither the Facebook app nor its web dialog is reachable from here, so no
// content can be shown (canShow is false) and a share ends with onError, posted to the main thread.
package com.facebook.share.widget;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    private FacebookCallback<Sharer.Result> aCallback;

    public ShareDialog(Fragment fragment) {
    }

    public static boolean canShow(Class<? extends ShareLinkContent> contentType) {
        return false;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        aCallback = callback;
    }

    public void show(ShareLinkContent content) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (aCallback != null) {
                    aCallback.onError(new FacebookException("Facebook sharing is not available"));
                }
            }
        });
    }
}
