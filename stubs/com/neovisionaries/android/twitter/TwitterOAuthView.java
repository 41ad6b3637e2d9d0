// Stand-in for TwitterOAuthView (com.neovisionaries.android.twitter.TwitterOAuthView, a web view
// that runs Twitter's OAuth sign-in; not served by any registry here). Twitter cannot be reached
// from here, so a started sign-in ends at once with REQUEST_TOKEN_ERROR, posted to the main thread.
package com.neovisionaries.android.twitter;

import android.content.Context;
import android.webkit.WebView;

import twitter4j.auth.AccessToken;

public class TwitterOAuthView extends WebView {
    public enum Result {
        SUCCESS,
        CANCELLATION,
        REQUEST_TOKEN_ERROR,
        AUTHORIZATION_ERROR,
        ACCESS_TOKEN_ERROR
    }

    public interface Listener {
        void onSuccess(TwitterOAuthView view, AccessToken accessToken);

        void onFailure(TwitterOAuthView view, Result result);
    }

    public TwitterOAuthView(Context context) {
        super(context);
    }

    public void start(String consumerKey, String consumerSecret, String callbackUrl, boolean dummyCallbackUrl, final Listener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(TwitterOAuthView.this, Result.REQUEST_TOKEN_ERROR);
            }
        });
    }
}
