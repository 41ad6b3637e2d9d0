// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics, Fabric's crash reporting; not
// served by any registry here): the kit the old application starts through Fabric, and its log
// calls. It sends nothing anywhere; log lines and exceptions go to the Android log.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    public static void log(int priority, String tag, String msg) {
        android.util.Log.println(priority, tag, msg);
    }

    public static void logException(Throwable throwable) {
        android.util.Log.e(TAG, "logException", throwable);
    }
}
