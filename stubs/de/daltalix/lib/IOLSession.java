// Stand-in for the IOL/INFOnline measurement SDK's de.daltalix.lib.IOLSession (the SDK is not served by any registry
// here): the session calls of both IOLSession wrappers (de.evlator.iol and
// de.evlator.tele.iol). One session per type; events are taken only while it is initialized and
// started, and then only written to the debug log: nothing is sent.
package de.daltalix.lib;

import android.content.Context;
import android.util.Log;

import java.util.EnumMap;
import java.util.Map;

public class IOLSession {
    private static final String TAG = "IOLSession";
    private static final Map<IOLSessionType, IOLSession> sSessions = new EnumMap<>(IOLSessionType.class);
    private static boolean sDebug;

    private String aOfferIdentifier;
    private boolean aStarted;

    private IOLSession() {
    }

    public static synchronized IOLSession getSessionForType(IOLSessionType pType) {
        IOLSession xSession = sSessions.get(pType);
        if (xSession == null) {
            xSession = new IOLSession();
            sSessions.put(pType, xSession);
        }
        return xSession;
    }

    public static void setDebugModeEnabled(boolean pEnabled) {
        sDebug = pEnabled;
    }

    public synchronized void initIOLSession(Context pContext, String pOfferIdentifier, boolean pDebug, IOLSessionPrivacySetting pPrivacySetting) {
        aOfferIdentifier = pOfferIdentifier;
        sDebug |= pDebug;
    }

    public synchronized void startSession() {
        aStarted = aOfferIdentifier != null;
    }

    public synchronized void terminateSession() {
        aStarted = false;
    }

    public synchronized void logEvent(IOLEvent pEvent) {
        if (aStarted && (sDebug || Log.isLoggable(TAG, Log.DEBUG))) {
            Log.d(TAG, aOfferIdentifier + ": " + pEvent);
        }
    }
}
