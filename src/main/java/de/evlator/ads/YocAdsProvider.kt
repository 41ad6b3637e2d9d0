/*
 * Connects the YOC banner and interstitial SDK (VisxSDK) to AdsFactory as an AdsProvider with a
 * single shared instance. parseGeneralData has to store a non-blank config id before initialize,
 * because initialize only calls VisxSDK.initialize then. createView returns null until the
 * FLAG_INITIALIZED bit is set. Pause, resume, destroy and refresh calls look up a
 * YocBannerContainer in the given view, and interstitials go from triggerInterstitial to
 * showInterstitial through the returned YocInterstitialContext. Load events reach AdsFactory under
 * the source "yoc" only after setTracking(true).
 */
package de.evlator.ads

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View

import com.yoc.visx.sdk.VisxSDK

import org.json.JSONObject

/**
 * Ads Provider für YOC.
 *
 * Die Initialisierung des YOC SDK wird mit [initialize] angestoßen. Solange das SDK nicht
 * initialisiert ist, werden keine Banner erzeugt.
 *
 * Eigenschaften der allgemeinen Properties:
 * - `yoc_config_id`: die Konfigurationskennung zum Initialisieren des YOC SDK
 *
 * Eigenschaften einer Werbeanzeige:
 * - `yoc_ad_unit_id`: die eigentliche Kennung der Werbeanzeige
 */
class YocAdsProvider private constructor() : AdsProvider() {

    companion object {
        /** Präfix der Protokolleinträge */
        private const val TAG = "YocAdsProvider"

        /** Log-Tag für recht detaillierte Logausgaben */
        var logTag = "PIT_ADS.Yoc"

        /**
         * Wenn gesetzt, werden alle Protokolleinträge geschrieben.
         */
        @JvmField
        internal var DEBUG_LOG = false

        /**
         * Mindest-Priorität, ab der Protokolleinträge auf jeden Fall geschrieben werden.
         */
        @JvmField
        internal var logLevel: Int = Log.WARN

        internal inline fun log(priority: Int, msg: () -> String) {
            // The message lambda is only evaluated when one of three checks passes. For example,
            // with logLevel WARN (5) and priority DEBUG (3), 5 <= 3 is false, so the entry is
            // written only if the tag is loggable at DEBUG or DEBUG_LOG is set.
            if (logLevel <= priority || Log.isLoggable(logTag, priority) || DEBUG_LOG)
                Log.println(priority, logTag, msg())
        }

        /**
         * logV to logE apply the same check as log, each with its priority fixed.
         */
        internal inline fun logV(msg: () -> String) {
            if (logLevel <= Log.VERBOSE || Log.isLoggable(logTag, Log.VERBOSE) || DEBUG_LOG)
                Log.println(Log.VERBOSE, logTag, msg())
        }

        internal inline fun logD(msg: () -> String) {
            if (logLevel <= Log.DEBUG || Log.isLoggable(logTag, Log.DEBUG) || DEBUG_LOG)
                Log.println(Log.DEBUG, logTag, msg())
        }

        internal inline fun logI(msg: () -> String) {
            if (logLevel <= Log.INFO || Log.isLoggable(logTag, Log.INFO) || DEBUG_LOG)
                Log.println(Log.INFO, logTag, msg())
        }

        internal inline fun logW(msg: () -> String) {
            if (logLevel <= Log.WARN || Log.isLoggable(logTag, Log.WARN) || DEBUG_LOG)
                Log.println(Log.WARN, logTag, msg())
        }

        internal inline fun logE(msg: () -> String) {
            if (logLevel <= Log.ERROR || Log.isLoggable(logTag, Log.ERROR) || DEBUG_LOG)
                Log.println(Log.ERROR, logTag, msg())
        }

        /**
         * Set by registerProvider; until then the static trackMy* methods do nothing.
         */
        var instance: YocAdsProvider? = null
        /**
         * Shared by every instance; the trackAd* overrides read it on each call.
         */
        private var trackingEnabled = false

        /** Property-Name der YOC Konfigurations-Id */
        private const val PROP_YOC_CONFIGURATION_ID = "yoc_config_id"

        /** Property-Name der Yoc Ad Unit Id */
        private const val PROP_YOC_AD_UNIT_ID = "yoc_ad_unit_id"

        /** Flag: es wurde die Initialisierung angestoßen */
        private const val FLAG_INITIALIZE_TRIGGERED = 0x01

        /** Flag: das YOC SDK ist initialisiert */
        private const val FLAG_INITIALIZED = 0x02

        /**
         * Meldet den Provider bei [AdsFactory].
         */
        @JvmStatic
        fun registerProvider() {
            (instance ?: synchronized(YocAdsProvider::class.java) { YocAdsProvider() })
                .also {
                    // A repeated call reuses the existing instance and passes it to
                    // AdsFactory.registerProvider again.
                    instance = it
                    AdsFactory.registerProvider(it)
                }
        }

        @JvmStatic
        fun setTracking(enabled: Boolean) {
            trackingEnabled = enabled
        }

        @JvmStatic
        fun trackMyAdLoad(
            adType: Int,
            label: String,
            value: Long?
        ) {
            instance?.trackAdLoad(adType, label, value)
        }

        @JvmStatic
        fun trackMyAdFailed(
            adType: Int,
            label: String,
            value: Long?
        ) {
            instance?.trackAdFailed(adType, label, value)
        }

        @JvmStatic
        fun trackMyAdLoaded(
            adType: Int,
            label: String,
            value: Long?
        ) {
            instance?.trackAdLoaded(adType, label, value)
        }

        /**
         * Produced by parseViewData and cast back in createView, so the two must stay in step.
         */
        data class AdPlaceData(
            /** Kennung der Werbeanzeige Unit */
            val adUnitId: String
        )
    }

    /**
     * YOC Konfigurations-Id aus den allgemeinen Properties.
     */
    private var configId: String? = null

    /**
     * Interne Statusflags.
     */
    private var flags = 0

    override fun initialize(context: Context) {
        // Runs only when both bits are clear; once FLAG_INITIALIZED is set, every later call
        // returns at once.
        if (flags and (FLAG_INITIALIZE_TRIGGERED or FLAG_INITIALIZED) == 0) {
            log(Log.DEBUG) { "[$TAG] trigger initialization" }
            flags = flags or FLAG_INITIALIZE_TRIGGERED
            // Flag trace: 0 becomes 0x01, then on success (0x01 and not 0x01) or 0x02 gives 0x02.
            // A null or blank id clears 0x01 back to 0, so a call after parseGeneralData can still
            // initialize.
            configId.takeUnless { it.isNullOrBlank() }?.let { conf ->
                log(Log.DEBUG) { "[$TAG] call init yoc sdk" }
                VisxSDK.initialize(context.applicationContext, conf)
                flags = (flags and FLAG_INITIALIZE_TRIGGERED.inv()) or FLAG_INITIALIZED
            } ?: run {
                log(Log.DEBUG) { "[$TAG] missing appId for init yoc sdk" }
                flags = flags and FLAG_INITIALIZE_TRIGGERED.inv()
            }
        }
    }

    override fun parseGeneralData(obj: JSONObject) {
        // Overwrites the previous id on every call and has no effect on an SDK that is already
        // initialized.
        configId = Utils.optString(obj, PROP_YOC_CONFIGURATION_ID)
    }

    /**
     * A missing or blank unit id yields null instead of an AdPlaceData.
     */
    override fun parseViewData(vararg objects: JSONObject): Any? =
        Utils.getInheritString(PROP_YOC_AD_UNIT_ID, *objects)
            ?.takeIf { it.isNotBlank() }
            ?.let { AdPlaceData(it) }

    /**
     * Unlike parseViewData, the raw String is returned without a blank check, and
     * triggerInterstitial casts data straight to String.
     */
    override fun parseInterstitialData(vararg objects: JSONObject): Any? =
        Utils.getInheritString(PROP_YOC_AD_UNIT_ID, *objects)

    override fun createView(
        context: Context,
        position: Int,
        data: Any,
        extraData: AdsExtraData?,
        noFallbackAvailable: Boolean
    ): View? {
        log(Log.DEBUG) { "[$TAG] create banner container ($data)" }
        var flg = flags

        // Tests only bit 0x02; a state of 0x01 alone also skips the banner.
        return if (flg and FLAG_INITIALIZED != FLAG_INITIALIZED) {
            log(Log.DEBUG) { "[$TAG] SDK not initialized, skip creating banner container ($data)" }
            null
        } else {
            (data as AdPlaceData).let { plcdata ->
                plcdata.adUnitId
                    .takeIf { it.isNotBlank() }
                    ?.let { adUnitId ->
                        YocBannerContainer(context).also {
                            // The container is returned right after requestAd is called.
                            it.requestAd(context, plcdata, extraData)
                        }
                    }
            } ?: run {
                // Reached when adUnitId is blank.
                log(Log.DEBUG) { "[$TAG] Missing data to create banner container ($data)" }
                null
            }
        }
    }

    override fun triggerInterstitial(
        context: Context,
        data: Any,
        extraData: AdsExtraData?
    ): Any? {
        log(Log.DEBUG) { "[$TAG] triggerInterstitial(...), data = $data" }

        // A non-Activity context throws instead of returning null.
        return if (context !is Activity) {
            throw IllegalArgumentException(
                "The Context for using an interstitial must be an instance of Activity"
            )
        } else {
            // This object is the data that showInterstitial later expects.
            YocInterstitialContext(context, data as String).also {
                it.triggerInterstitial()
            }
        }
    }

    override fun showInterstitial(context: Context, data: Any) {
        // data must be the YocInterstitialContext returned by triggerInterstitial; any other type
        // throws ClassCastException.
        log(Log.DEBUG) { "[$TAG] showInterstitial(...)" }
        (data as YocInterstitialContext).showInterstitial()
    }

    override fun onPauseAd(view: View?) {
        // Does nothing when view is null or holds no YocBannerContainer.
        Utils.findViewByClass(view, YocBannerContainer::class.java)
            ?.onPause()
    }

    override fun onResumeAd(view: View?) {
        Utils.findViewByClass(view, YocBannerContainer::class.java)
            ?.onResume()
    }

    override fun onDestroyAd(view: View?) {
        Utils.findViewByClass(view, YocBannerContainer::class.java)
            ?.onDestroy()
    }

    override fun onRefreshAd(view: View?): Boolean {
        // Returns true only when a container was found and refreshed, otherwise false.
        return Utils.findViewByClass(view, YocBannerContainer::class.java)
            ?.let { yocBC ->
                yocBC.onRefresh()
                true
            } ?: false
    }

    override fun trackAdLoad(adType: Int, label: String, value: Long?) {
        if (trackingEnabled) {
            // The constant "yoc" names this provider as the source in AdsFactory tracking.
            AdsFactory.trackAdLoad("yoc", adType, label, value)
        }
    }

    override fun trackAdFailed(adType: Int, label: String, value: Long?) {
        if (trackingEnabled) {
            AdsFactory.trackAdFailed("yoc", adType, label, value)
        }
    }

    override fun trackAdLoaded(adType: Int, label: String, value: Long?) {
        if (trackingEnabled) {
            AdsFactory.trackAdLoaded("yoc", adType, label, value)
        }
    }
}
