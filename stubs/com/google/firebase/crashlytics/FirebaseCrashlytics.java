// Stand-in for Firebase Crashlytics' com.google.firebase.crashlytics.FirebaseCrashlytics
// (firebase-crashlytics is not served by any registry here): the calls the app makes. Nothing is
// reported; log lines and non-fatal exceptions go to the debug log.
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics sInstance = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return sInstance;
    }

    public void log(String message) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, message);
        }
    }

    public void recordException(Throwable throwable) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "non-fatal", throwable);
        }
    }
}
