/*
 * Global debug switches held as public static fields. None of them is initialized, so each flag
 * starts false and can be changed at runtime. One fixed tag string sits alongside them.
 */
package de.evlator.util;

public class DebugFlags {
    public static boolean DEBUG;
    public static boolean APP_START_TIMER;
    public static boolean ANALYTICS_TRACKING;
    public static boolean ANALYTICS_TRACKING_TOAST;
    public static boolean ANALYTICS_REGISTRATION;
    /**
     * The only final member, so unlike the flags it cannot be switched at runtime.
     */
    public static final String ANALYTICS_TRACKING_TAG = "ANALYTICS_TRACKING";
    public static boolean HTTPCLIENT_URL;
    public static boolean HTTPCLIENT_COOKIES;
    public static boolean HTTPCLIENT_POST_DATA;
    public static boolean USE_DEBUGGER_ADS;
    public static boolean STREAM_DATA;
    public static boolean BROADCAST_DATA;
    public static boolean WEBVIEW_LOAD_URL;
    public static boolean WEBVIEW_CLIENT_URL;
    public static boolean WEBVIEW_CLIENT_PROGRESS;
    public static boolean WEBVIEW_RELOAD;
    public static boolean WEBVIEW_COOKIES;
    public static boolean PAYMENT_HANDLING;
    public static boolean AD_VIEW_HANDLING;
}
