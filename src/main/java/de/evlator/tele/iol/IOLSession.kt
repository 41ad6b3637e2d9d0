/*
 * Keeps one process-wide gate in front of two measurement libraries: the IOL session of type OEWA
 * and an optional IOMB measurement instance. initIOLSession must run first; until it sets
 * initialized, login, view and advertisement events are dropped. Each of those event methods
 * forwards to the IOL session and, if present, the IOMB instance, only while initialized and
 * trackingEnabled hold, and setTrackingEnabled starts or stops both at runtime. View bookkeeping
 * keeps the last category between calls.
 */
package de.evlator.tele.iol

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.annotation.IntDef
import de.daltalix.lib.IOLAdvertisementEvent
import de.daltalix.lib.IOLEvent
import de.daltalix.lib.IOLLoginEvent
import de.daltalix.lib.IOLSessionPrivacySetting
import de.daltalix.lib.IOLSessionType
import de.daltalix.lib.IOLViewEvent
import de.daltalix.lib.iomb.IOLDebug
import de.daltalix.lib.iomb.IOMB
import de.daltalix.lib.iomb.measurements.Measurement
import de.daltalix.lib.iomb.measurements.iombat.IOMBATSetup
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

object IOLSession {
    /**
     * Bit flags for logEventViewAppeared, combined with or; this object only tests
     * FLAG_SKIP_SAVE_POINT.
     */
    const val FLAG_FORCE_CATEGORY = 1
    const val FLAG_FORCE_COMMENT = 2
    const val FLAG_SKIP_SAVE_POINT = 4

    /**
     * Built in initIOLSession only when base URL and identifier are both non-blank; kept for
     * recreating the instance when tracking is switched back on.
     */
    private var iombSetup: IOMBATSetup? = null
    /**
     * Null until createIOMB succeeds or after clearIOMB, and logEventIomb then drops events
     * silently.
     */
    private var iombInstance : Measurement? = null

    /**
     * Category of the last saved view; logEventViewAppeared reads it to close the previous view
     * before saving the new one.
     */
    private var lastCategory: String? = null
    private var lastComment: String? = null
    private var initialized = false
    private var trackingEnabled = true

    fun getIOLSession(): de.daltalix.lib.IOLSession {
        return de.daltalix.lib.IOLSession.getSessionForType(IOLSessionType.OEWA)
    }

    /**
     * Acts only on a real change; before initialization it just stores the value, which
     * initIOLSession then overwrites with its own argument.
     */
    fun setTrackingEnabled(enabled: Boolean) {
        debugLog("IolSession setTrackingEnabled = $enabled")
        if (enabled != trackingEnabled) {
            trackingEnabled = enabled
            if (initialized && trackingAllowed()) {
                if (enabled) {
                    getIOLSession().startSession()
                    createIOMB(iombSetup)
                } else {
                    getIOLSession().terminateSession()
                    clearIOMB()
                }
            }
        }
    }

    /**
     * createBlocking holds the calling thread until it finishes; on any Throwable a retry is
     * posted to the main looper after 1000 ms, with no limit on attempts and no check of
     * trackingEnabled.
     */
    private fun createIOMB(setup: IOMBATSetup?) {
        if (setup == null) { return }
        try {
            debugLog("create IOMBInstance")
            iombInstance = IOMB.createBlocking(setup)
            debugLog("IOMBInstance created")
        } catch (e: Throwable) {
            Handler(Looper.getMainLooper()).postDelayed( { createIOMB(setup)}, 1000)
        }
    }

    private fun clearIOMB() {
        debugLog("clear IOMBInstance")
        IOMB.delete(Measurement.Type.IOMB_AT)
        iombInstance = null
    }

    /**
     * Order matters: the flag is stored first, the IOL session is initialized with privacy setting
     * LIN, the IOMB setup is built, then both are started or stopped, and initialized is set last,
     * so event methods stay inert until the libraries are set up.
     */
    fun initIOLSession(context: Context, identifier: String, debug: Boolean, trackingEnabled: Boolean, iombBaseUrl: String?) {
        debugLog("initOewa(), identifier = $identifier, debug = $debug, trackingEnabled = $trackingEnabled, iombBaseUrl = $iombBaseUrl")

        this.trackingEnabled = trackingEnabled

        val iol = getIOLSession()
        // iol initialisieren
        debugLog("initIolSession()")
        iol.initIOLSession(context, identifier, debug, IOLSessionPrivacySetting.LIN)
        de.daltalix.lib.IOLSession.setDebugModeEnabled(debug)

        // iomb initialisieren
        if (!iombBaseUrl.isNullOrBlank() && identifier.isNotBlank()) {
            debugLog("create iombSetup()")
            iombSetup = IOMBATSetup(iombBaseUrl, identifier, null, null)
            IOLDebug.setDebugMode(debug)
            IOLDebug.setLogListener { priority: Int, tag: String, msg: String?, exc: Throwable? ->
                debugLog("IOMB Log, priority = $priority, tag = $tag | msg = $msg | exc = ${exc?.message}")
            }
        }

        if (trackingEnabled && trackingAllowed()) {
            debugLog("startIolSession()")
            // iol starten
            iol.startSession()

            // iomb starten
            if (!iombBaseUrl.isNullOrBlank()) {
                createIOMB(iombSetup)
            }
        } else {
            // iol stopen
            iol.terminateSession()

            // iomb clearen
            clearIOMB()
        }

        initialized = true
    }


    fun logEventLoginSucceeded() {
        if (initialized && trackingEnabled && trackingAllowed()) {
            debugLog("logEventLoginSucceeded()")
            logEvent(IOLLoginEvent(IOLLoginEvent.IOLLoginEventType.Succeeded))
            logEventIomb(de.daltalix.lib.iomb.IOLLoginEvent(de.daltalix.lib.iomb.IOLLoginEvent.IOLLoginEventType.Succeeded))
        }
    }

    fun logEventLoginFailed() {
        if (initialized && trackingEnabled && trackingAllowed()) {
            debugLog("logEventLoginFailed()")
            logEvent(IOLLoginEvent(IOLLoginEvent.IOLLoginEventType.Failed))
            logEventIomb(de.daltalix.lib.iomb.IOLLoginEvent(de.daltalix.lib.iomb.IOLLoginEvent.IOLLoginEventType.Failed))
        }
    }

    fun logEventLoginLogout() {
        if (initialized && trackingEnabled && trackingAllowed()) {
            debugLog("loginEventLoginLogout()")
            logEvent(IOLLoginEvent(IOLLoginEvent.IOLLoginEventType.Logout))
            logEventIomb(de.daltalix.lib.iomb.IOLLoginEvent(de.daltalix.lib.iomb.IOLLoginEvent.IOLLoginEventType.Logout))
        }
    }

    /**
     * Bookkeeping runs even when tracking is off or not initialized. Example: flags 1 gives 1 and
     * 4 = 0, so the previous category is cleared and this one saved; flags 4 gives 4, so
     * lastCategory and lastComment are left as they were.
     */
    fun logEventViewAppeared(category: String, comment: String?, flags: Int) {
        if (flags and FLAG_SKIP_SAVE_POINT == 0) {
            lastCategory?.let { logEventViewDisappeared(it) }
        }
        if (initialized && trackingEnabled && trackingAllowed()) {
            debugLog("logEventViewAppeared() with: \ncategory: $category \ncomment: $comment")
            logEvent(IOLViewEvent(de.daltalix.lib.IOLViewEvent.IOLViewEventType.Appeared, category, comment))
            logEventIomb(de.daltalix.lib.iomb.IOLViewEvent(de.daltalix.lib.iomb.IOLViewEvent.IOLViewEventType.Appeared, category, comment))
        }
        if (flags and FLAG_SKIP_SAVE_POINT == 0) {
            lastCategory = category
            lastComment = comment
        }
    }

    /**
     * Sends nothing to either library; it only forgets the saved view when the category matches.
     */
    private fun logEventViewDisappeared(category: String) {
        debugLog("logEventViewDisappeared()")

        if (lastCategory == category) {
            lastCategory = null
            lastComment = null
        }
    }

    fun logEventAdvertisementOpen() {
        if (initialized && trackingEnabled && trackingAllowed()) {
            debugLog("logEventAdvertisementOpen()")
            logEvent(IOLAdvertisementEvent(de.daltalix.lib.IOLAdvertisementEvent.IOLAdvertisementEventType.Open))
            logEventIomb(de.daltalix.lib.iomb.IOLAdvertisementEvent(de.daltalix.lib.iomb.IOLAdvertisementEvent.IOLAdvertisementEventType.Open))
        }
    }

    fun logEventAdvertisementClose() {
        if (initialized && trackingEnabled && trackingAllowed()) {
            debugLog("logEventAdvertisementClose()")
            logEvent(IOLAdvertisementEvent(de.daltalix.lib.IOLAdvertisementEvent.IOLAdvertisementEventType.Close))
            logEventIomb(de.daltalix.lib.iomb.IOLAdvertisementEvent(de.daltalix.lib.iomb.IOLAdvertisementEvent.IOLAdvertisementEventType.Close))
        }
    }

    /**
     * Drops the saved view so the next appearance has no previous category to close.
     */
    fun onAllActivitiesStopped() {
        debugLog("onAllActivitiesStopped()")
        lastCategory = null
        lastComment = null
    }

    private fun logEvent(event: IOLEvent) {
        debugLog("logEvent IOL, session = ${getIOLSession()}")
        getIOLSession().logEvent(event)
    }

    private fun logEventIomb(event: de.daltalix.lib.iomb.IOLEvent) {
        debugLog("logEvent Iomb, instance = ${iombInstance}")
        iombInstance?.logEvent(event)
    }

    /**
     * Always true, so the tracking checks rest on initialized and trackingEnabled alone.
     */
    private fun trackingAllowed(): Boolean {
        return true
    }

    /**
     * Writes only when isLoggable reports DEBUG for the tag; null messages are skipped.
     */
    private fun debugLog(message: String?) {
        message?.let {
            if (android.util.Log.isLoggable("Pit_IOL_SESSION", android.util.Log.DEBUG)) {
                android.util.Log.println(android.util.Log.DEBUG, "Pit_IOL_SESSION", it)
            }
        }
    }

    /**
     * Source-retained IntDef naming the allowed flag values for lint checks; it leaves nothing in
     * the compiled classes.
     */
    @IntDef(value = [FLAG_FORCE_CATEGORY, FLAG_FORCE_COMMENT, FLAG_SKIP_SAVE_POINT])
    @Retention(AnnotationRetention.SOURCE)
    annotation class Flags
}
