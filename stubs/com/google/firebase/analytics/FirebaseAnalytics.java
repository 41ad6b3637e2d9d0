// Stand-in for Firebase Analytics' com.google.firebase.analytics.FirebaseAnalytics
// (firebase-analytics is not served by any registry here): the calls TrackingManager makes. Events
// and user properties go nowhere; with collection enabled they are written to the debug log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FA";
    private static FirebaseAnalytics sInstance;

    private boolean aCollectionEnabled = true;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        aCollectionEnabled = enabled;
    }

    public void setUserProperty(String name, String value) {
        if (aCollectionEnabled && Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "user property " + name + " = " + value);
        }
    }

    public void logEvent(String name, Bundle params) {
        if (aCollectionEnabled && Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "event " + name + " " + params);
        }
    }
}
