// Stand-in for the IOL/INFOnline measurement SDK's de.daltalix.lib.iomb.IOLDebug (the SDK is not served by any registry
// here): the debug switches de.evlator.tele.iol.IOLSession sets.
package de.daltalix.lib.iomb;

public final class IOLDebug {
    /** Receives the SDK's log lines. */
    public interface LogListener {
        void onLog(int priority, String tag, String message, Throwable throwable);
    }

    private static boolean sDebugMode;
    private static LogListener sLogListener;

    private IOLDebug() {
    }

    public static void setDebugMode(boolean pDebugMode) {
        sDebugMode = pDebugMode;
    }

    public static void setLogListener(LogListener pListener) {
        sLogListener = pListener;
    }

    static void log(int pPriority, String pMessage) {
        LogListener xListener = sLogListener;
        if (xListener != null) {
            xListener.onLog(pPriority, "IOMB", pMessage, null);
        }
    }
}
