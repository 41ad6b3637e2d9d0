/*
 * Sends app tracking to Firebase Analytics, the SpringMobile SDK and IOLSession, all gated by an
 * opt-in flag kept in PreferencesManager. init must run first: it reads the flag, normalizes the
 * page-view prefix, creates the Firebase instance and, when site and application strings are set,
 * a handler on its own thread that serializes SpringMobile commits. Before init, Firebase and
 * SpringMobile calls are skipped because both are null. onAppUp and onAppDown send foreground and
 * background events, and onAppDown resets the state that trackPageView and oewaContentPage use to
 * drop repeats of the last page and hint.
 */
package de.evlator.tele.model

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import com.google.firebase.analytics.FirebaseAnalytics
import de.evlator.tele.iol.IOLSession
import de.evlator.tele.ui.GlobalScaleService
import de.evlator.tele.util.Helper
import de.evlator.tele.util.Log
import de.ixravan.mobile.SpringMobile
import de.jalvevia.R

object TrackingManager {
    // ****************************************************************************************************
    //
    // C L A S S   A N D   I N S T A N C E   M E M B E R S                                                 *
    //                                                                                                     *
    // ****************************************************************************************************

    private const val MAX_ALLOWED_TRACKING_STRING_SIZE: Int = 255

    // D E B U G

    // Debug flag handed to the SpringMobile SDK.
    private const val DEBUG = false
    /**
     * Normalized prefix for every Firebase screen_name; it stays null when the resource is blank,
     * and the event then uses an empty prefix.
     */
    private var googleAnalyticsPageViewPrefix: String? = null
    /**
     * Last page string, with its orientation suffix, and hint sent by trackPageView; onAppDown
     * clears only the page, clearLastPageView clears both.
     */
    private var googleAnalyticsLastPageView: String? = null
    private var googleAnalyticsLastPageViewHint: String? = null

    /**
     * Last page sent by oewaContentPage after trimming and domain stripping; onAppDown resets it,
     * so the first page after returning is sent again.
     */
    private var lastOEWAContentPage: String? = null

    private var lastOEWAContentPageHint: String? = null

    /**
     * Setting the current value again does nothing, so nothing is persisted or passed on. A change
     * is saved to preferences, always applied to IOLSession, and applied to SpringMobile and
     * Firebase only when they already exist.
     */
    internal var trackingEnabled: Boolean = false
        set(enabled) {
            if (enabled == field) {
                return
            }

            debugLog("setTrackingEnabled = " + enabled)

            field = enabled
            PreferencesManager.setTrackingEnabled(enabled)

            if (springMobileTracker != null) {
                springMobileTracker!!.setTracking(enabled)
            }

            IOLSession.setTrackingEnabled(enabled)

            if (null != firebaseAnalytics) {
                firebaseAnalytics!!.setAnalyticsCollectionEnabled(enabled)
            }
        }
    /**
     * Bitmask of FLAG_INITIALIZED and FLAG_APP_UP; it starts at FLAG_NONE.
     */
    private var flags: Int = 0
    private var springMobileTracker: SpringMobileTrackingHandler? = null
    private var firebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Bound to the OEWAQueue thread's looper, so SDK commits run on that thread one at a time, in
     * the order they were sent. The SDK object is built in the constructor on the thread calling
     * init, and setTracking runs directly instead of being queued.
     */
    private class SpringMobileTrackingHandler(context: Context, looper: Looper, site: String, application: String) :
        Handler(looper) {
        private var oewa: SpringMobile?

        init {
            debugLog("oewa springMobile init, site = " + site + ", application = " + application + ", debug = " + DEBUG)

            oewa = SpringMobile(site, application, context)
            oewa!!.setDebug(DEBUG)
        }

        fun setTracking(tracking: Boolean) {
            debugLog("oewa springMobile setTrackingEnabled = " + tracking)

            if (oewa != null) oewa!!.setTracking(tracking)
        }

        override fun handleMessage(msg: Message) {
            if (oewa != null) {
                debugLog("oewa springMobile handleMessage | what = " + msg.what + ", obj = " + msg.obj)

                // The three lifecycle codes commit an entry built by Helper.map under key "ac";
                // MSG_CP commits the page in msg.obj under "cp". Other codes are ignored.
                when (msg.what) {
                    MSG_APP_STARTED -> {
                        oewa!!.commit(Helper.map("ac", "spring.STARTED"))
                    }
                    MSG_APP_FOREGROUND -> {
                        oewa!!.commit(Helper.map("ac", "spring.FOREGROUND"))
                    }
                    MSG_APP_BACKGROUND -> {
                        oewa!!.commit(Helper.map("ac", "spring.BACKGROUND"))
                    }
                    MSG_CP -> {
                        oewa!!.commit(Helper.map("cp", msg.obj))
                    }
                }
            }
        }

        companion object {
            const val MSG_APP_STARTED: Int = 0
            const val MSG_APP_FOREGROUND: Int = 1
            const val MSG_APP_BACKGROUND: Int = 2
            const val MSG_CP: Int = 3
        }
    }

    private const val FLAG_NONE: Int = 0x00
    private const val FLAG_INITIALIZED: Int = 0x01
    private const val FLAG_APP_UP: Int = 0x02

    fun init(context: Context) {
        debugLog("tracking init()")

        // A second init returns at once; the flag is set only at the end, after every backend has
        // been created.
        if (FLAG_NONE != (flags and FLAG_INITIALIZED)) {
            debugLog("init called twice, setup already done")
            return
        }

        // Assigned while firebaseAnalytics and springMobileTracker are still null, so the setter
        // cannot reach them; both get the flag explicitly below.
        trackingEnabled = PreferencesManager.isTrackingEnabled()

        var gaPageViewPrefix = context.getResources().getString(R.string.analytics_page_view_prefix)

        // Normalized to one leading slash and no trailing slash, e.g. "tv/app/" becomes "/tv/app".
        if (!gaPageViewPrefix.isBlank()) {
            if (gaPageViewPrefix[0] != '/') gaPageViewPrefix = "/$gaPageViewPrefix"

            if (gaPageViewPrefix.endsWith("/")) gaPageViewPrefix = gaPageViewPrefix.substring(0, gaPageViewPrefix.length - 1)

            googleAnalyticsPageViewPrefix = gaPageViewPrefix
        }

        // FireBase
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        firebaseAnalytics!!.setAnalyticsCollectionEnabled(trackingEnabled)

        // OEWA
        val oewaSite = context.getResources().getString(R.string.analytics_oewa_site)
        val oewaApplication = context.getResources().getString(R.string.analytics_oewa_application)

        // SpringMobile is set up only when both strings are non-blank; a throwable is logged and
        // leaves springMobileTracker null, so its later calls are skipped.
        if (!oewaApplication.isBlank() && !oewaSite.isBlank()) {
            try {
                // Starte einen Thread, in welchem das Springmobile SDK arbeiten wird.
                val thread = HandlerThread("OEWAQueue")
                thread.start()

                // Bekomme den Looper des Threads und verwende diesen im Handler,
                // um das Springmobile SDK anzulegen und dessen Queue abzuarbeiten.
                val looper = thread.getLooper()

                // getLooper blocks until the thread has prepared its looper and returns null if
                // the thread is not alive.
                if (looper != null) {
                    debugLog("create springMobileHandler")
                    springMobileTracker = SpringMobileTrackingHandler(context, looper, oewaSite, oewaApplication)

                    springMobileTracker!!.setTracking(trackingEnabled)
                    // Queued first, so STARTED is committed before any foreground or page message.
                    springMobileTracker!!.sendEmptyMessage(SpringMobileTrackingHandler.MSG_APP_STARTED)
                }
            }
            catch (e: Throwable) {
                debugLog("error creating springMobileHandler")
                e.printStackTrace()
            }
        }

        // IOL
        val oewaNgIdentifier = context.getResources().getString(R.string.analytics_oewa_ng_identifier)
        val iomb = context.getResources().getString(R.string.analytics_iomb_base_url)

        // IOL starts only with a non-blank identifier and gets the current opt-in state directly.
        if (!oewaNgIdentifier.isBlank()) {
            IOLSession.initIOLSession(context, oewaNgIdentifier, false, trackingEnabled, iomb)
        }

        flags = flags or FLAG_INITIALIZED
    }

    fun onAppUp() {
        debugLog("onAppUp")

        // FOREGROUND is sent once per up phase; repeated calls before onAppDown are ignored.
        if (FLAG_APP_UP == (flags and FLAG_APP_UP)) {
            debugLog("app already up, skip")
            return
        }

        if (springMobileTracker != null) {
            springMobileTracker!!.sendEmptyMessage(SpringMobileTrackingHandler.MSG_APP_FOREGROUND)
        }

        flags = flags or FLAG_APP_UP
    }

    fun onAppDown() {
        debugLog("onAppDown")

        // Clearing the remembered pages makes the first view after returning count again instead
        // of being dropped as a repeat. Unlike onAppUp, this method does its work on every call.
        googleAnalyticsLastPageView = null

        if (springMobileTracker != null) {
            springMobileTracker!!.sendEmptyMessage(SpringMobileTrackingHandler.MSG_APP_BACKGROUND)
        }

        lastOEWAContentPage = null;

        IOLSession.onAllActivitiesStopped()

        // Clears only FLAG_APP_UP, so the next onAppUp sends FOREGROUND again while init stays
        // done.
        flags = flags and FLAG_APP_UP.inv()
    }

    /**
     * Makes the next trackPageView go through even if it repeats the previous page and hint.
     */
    fun clearLastPageView() {
        googleAnalyticsLastPageView = null
        googleAnalyticsLastPageViewHint = null
    }

    fun trackPageView(activity: Activity, pageString: String?, hint: String? = null) {
        var pageString = pageString
        if (pageString == null || pageString.isBlank()) {
            debugLog("trackPageView(empty or null pageString | $hint)")
            return
        }

        // Normalized like the prefix, then given an orientation suffix: "epg/" in portrait becomes
        // "/epg/hoch".
        if ('/' != pageString[0]) {
            pageString = "/$pageString"
        }

        if (pageString.endsWith("/")) {
            pageString = pageString.substring(0, pageString.length - 1)
        }

        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            pageString += "/hoch"
        }
        else {
            pageString += "/quer"
        }

        // The check includes the orientation suffix, so rotating on the same screen counts as a
        // new view. Repeats return before the action counter and the interstitial check.
        if (googleAnalyticsLastPageView == pageString && googleAnalyticsLastPageViewHint == hint) {
            debugLog(
                "trackPageView(" + googleAnalyticsPageViewPrefix + pageString + " | " + hint + ") [DUPLICATE]"
            )
            return
        }

        googleAnalyticsLastPageView = pageString
        googleAnalyticsLastPageViewHint = hint

        // The counter and the interstitial check at the end run even when tracking is disabled.
        AppManager.increaseUserActionCounter()
        if (trackingEnabled) {
            if (firebaseAnalytics != null) {
                // Custom Dimension "Font Setting"
                val scale = GlobalScaleService.textScale
                // Buckets the text scale: below 1.0 is smaller, exactly 1.0 standard, up to 1.2
                // medium, up to 1.4 big, above that unknown; e.g. 1.3 gives big.
                val fontSize =
                    if (1.0f > scale) "smaller" else if (scale == 1.0f) "standard" else if (1.2f >= scale) "medium" else if (1.4f >= scale) "big" else "unknown"

                // Custom Dimension "Theme Settings"
                val currentTheMode = PreferencesManager.getUserTheme()

                // Maps the stored mode 0, 1, 2 to dark, light, system; any other value reports
                // unknown.
                val theme = when (currentTheMode) {
                    0 -> "dark"
                    1 -> "light"
                    2 -> "system"
                    else -> "unknown"
                }

                firebaseAnalytics!!.setUserProperty("appFont", fontSize)
                firebaseAnalytics!!.setUserProperty("appColor", theme)

                // The user properties are already set when an overlong name, prefix plus page
                // above 255 characters, skips the screen_view event.
                if (MAX_ALLOWED_TRACKING_STRING_SIZE < ((googleAnalyticsPageViewPrefix ?: "") + pageString).length) {
                    Log.e("Pit_TRACKING_MANAGER", "Error, tracking string length exceeds max allowed length of $MAX_ALLOWED_TRACKING_STRING_SIZE")
                }
                else {
                    val bundle = Bundle()
                    bundle.putString("screen_name", (googleAnalyticsPageViewPrefix ?: "") + pageString)
                    firebaseAnalytics!!.logEvent("screen_view", bundle)
                }
            }

            debugLog("trackPageView(" + googleAnalyticsPageViewPrefix + pageString + " | " + hint + ")")
        }
        else {
            debugLog("trackPageView(" + googleAnalyticsPageViewPrefix + pageString + " | " + hint + ") [TRACKING DISABLED]")
        }

        AppManager.triggerInterstitialIfNeeded()
    }

    fun trackEvent(eventName: String, action: String, label: String) {
        // Silently skipped when tracking is off or init has not created Firebase; eventName goes
        // into the category parameter.
        if (trackingEnabled && null != firebaseAnalytics) {
            val bundle = Bundle()
            bundle.putString("action", action)
            bundle.putString("category", eventName)
            bundle.putString("label", label)

            firebaseAnalytics!!.logEvent("GA_Event", bundle)

            debugLog("trackEvent(), name = " + eventName + ", action = " + action + ", label = " + label)
        }
    }

    fun oewaContentPage(page: String?, hint: String?) {
        if (page == null || page.isBlank()) {
            return
        }

        // Skipped while AppManager counts no activity, such as after the app has gone to the
        // background.
        if (AppManager.getActivityCount() <= 0) {
            return
        }

        var page = page.trim()

        // E.g. "news/tele.example" becomes "news/tele"; the check runs on the trimmed string.
        if (page.endsWith("/tele.example")) {
            // strip the top-level domain of the host
            page = page.substring(0, page.length - 8)
        }

        // A repeat of the last page is dropped if the hint matches or the new hint is blank; only
        // a different non-blank hint sends it again. After ("a", "x"), a call with ("a", null) is
        // dropped and the stored hint stays "x".
        if (lastOEWAContentPage == page) {
            if (lastOEWAContentPageHint == hint) {
                debugLog("oewaContentPage() | DUPLICATE")
                return
            }
            else if (hint.isNullOrBlank()) {
                debugLog("oewaContentPage() | DUPLICATE")
                return
            }
        }

        lastOEWAContentPage = page
        lastOEWAContentPageHint = hint

        debugLog("oewaContentPage($page | $hint)")

        // The page goes to the SpringMobile thread as MSG_CP and, apart from that, straight to
        // IOLSession.
        if (springMobileTracker != null) {
            val message = Message.obtain(springMobileTracker, SpringMobileTrackingHandler.MSG_CP, page)
            message.sendToTarget()
        }

        IOLSession.logEventViewAppeared(page, hint, 0);
    }

    // ****************************************************************************************************
    //
    // D E B U G - - S E C T I O N                                                                         *
    //                                                                                                     *
    // ****************************************************************************************************

    private fun debugLog(s: String?) {
        // Null strings are ignored, and output appears only when the tag is loggable at DEBUG
        // level.
        if (s != null) {
            if (android.util.Log.isLoggable("Pit_TRACKING_MANAGER", android.util.Log.DEBUG)) {
                android.util.Log.println(android.util.Log.DEBUG, "Pit_TRACKING_MANAGER", s)
            }
        }
    }
}
