// Stand-in for the spring (OEWA) measurement SDK's de.ixravan.mobile.SpringMobile (the SDK is not
// served by any registry here): the calls of TrackingManager (main) and AbstractApplication (old).
// Commits are taken only while tracking is on, and then only written to the debug log: nothing
// is sent.
package de.ixravan.mobile;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class SpringMobile {
    private static final String TAG = "SpringMobile";

    private final String aSite;
    private final String aApplication;
    private boolean aDebug;
    private boolean aTracking = true;

    public SpringMobile(String pSite, String pApplication, Context pContext) {
        aSite = pSite;
        aApplication = pApplication;
    }

    public void setDebug(boolean pDebug) {
        aDebug = pDebug;
    }

    public void setTracking(boolean pTracking) {
        aTracking = pTracking;
    }

    public void commit(Map<String, ?> pValues) {
        if (aTracking && (aDebug || Log.isLoggable(TAG, Log.DEBUG))) {
            Log.d(TAG, aSite + "/" + aApplication + " " + pValues);
        }
    }
}
