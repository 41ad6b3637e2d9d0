/*
 * Loads app settings from Firebase Remote Config and exposes them as read-only properties. init()
 * sets a six-hour minimum fetch interval, applies the bundled XML defaults and reads them, then
 * fetches and activates server values and reads again. fetchConfigIfAvailable() later repeats
 * fetch and activate, but only once init has run. Each successful read copies the remote values
 * into the properties and parses the ad JSON for the device type. Registered IRemoteConfigCallback
 * listeners hear of each success or failure on the main thread, with a flag telling whether server
 * data or defaults were involved, and a ReentrantLock serializes only the starting of these tasks.
 */
package de.evlator.tele.model

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import de.jalvevia.R
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock
import org.json.JSONObject

object AppConfig {
    private const val CACHE_INVALID_TIME_SEC = 60L
    /**
     * Six hours (60 * 60 * 6 = 21600 s), used both as the minimum fetch interval and as the cache
     * expiration passed to fetch().
     */
    private const val FETCH_TIME_DELAY_SEC = 60L * 60L * 6L
    private var firebaseRemoteConfig: FirebaseRemoteConfig? = null
    private var appConfigPhone: String? = null
        private set
    private var appConfigTablet: String? = null
        private set
    /**
     * Parsed ad settings for the current device type; null when the chosen string is blank or not
     * valid JSON.
     */
    var adConfigObject: JSONObject? = null
        private set
    var couponSupportEnabled: Boolean = false
        private set
    var isRatingPopupEnabled: Boolean = false
        private set
    @Deprecated("Not in use")
    var cmpGDPRShowCloseButton: Boolean = false
        private set
    @Deprecated("Not in use")
    var cmpGDPRInterval: Long = 0L
        private set
    var rowsPerRequest: Int = 0
        private set
    var watchItemLimit: Int = 0
        private set
    @Deprecated("Not in use")
    var pastCalendarDays: Int = 0
        private set
    @Deprecated("Not in use")
    var nonFatalCrashlyticsLogging: Boolean = false
        private set
    /**
     * True from the start of fetchConfig() until its fetch task succeeds, fails or is cancelled,
     * so overlapping fetches are skipped.
     */
    private var fetchRunning = false
    /**
     * Listener list; registration skips null and duplicates, and notifications walk it by index
     * from last to first.
     */
    private val appConfigCallbacks = CopyOnWriteArrayList<IRemoteConfigCallback>()
    /**
     * Held only while init or fetch tasks are being started; their listeners run after it has been
     * released.
     */
    private val lock = ReentrantLock()

    /**
     * Indicates whether remote config defaults are loaded.
     *
     * @return `true` if default values are loaded
     */
    var isDefaultConfigLoaded = false
        private set

    /**
     * Indicates whether remote config data from server is loaded.
     *
     * @return `true` if server data is loaded
     */
    var isRemoteConfigLoaded = false
        private set

    fun init() {
        initConfig()
    }

    /**
     * Adds the app config listener.
     *
     * @param callback the listener
     */
    fun addAppConfigListener(callback: IRemoteConfigCallback?) {
        // Ignores null and already registered listeners, so each one is notified at most once per
        // event.
        callback?.apply {
            if (!appConfigCallbacks.contains(this)) {
                appConfigCallbacks.add(this)
            }
        }
    }

    /**
     * Removes the app config listener.
     *
     * @param callback the listener
     */
    fun removeAppConfigListener(callback: IRemoteConfigCallback?) {
        callback?.apply {
            appConfigCallbacks.remove(this)
        }
    }

    private fun initConfig() {
        logMe("initConfig() start")
        lock.lock()
        try {
            // A stored instance means setup has already started; returning here keeps the listener
            // chain from being attached twice.
            if (firebaseRemoteConfig != null) {
                logMe("initConfig() already called")
                return
            }

            val frc = FirebaseRemoteConfig.getInstance()
            val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(FETCH_TIME_DELAY_SEC)
                .build()

            val configSettingsSubscription = frc.setConfigSettingsAsync(configSettings)
            configSettingsSubscription.addOnSuccessListener {
                logMe("SetConfigSettings @ remote config success")

                // Defaults are applied only after the settings succeed, and the server fetch
                // starts only after the defaults are read, so listeners first get success(false)
                // and later success(true) or failed(true).
                val defaultsSubscription = frc.setDefaultsAsync(R.xml.remote_config_defaults)
                defaultsSubscription.addOnSuccessListener {
                    logMe("SetDefaults @ remote config success")

                    readConfig()

                    isDefaultConfigLoaded = true
                    triggerConfigLoadSuccess(false)

                    val fetchSubscription = frc.fetchAndActivate()
                    fetchSubscription.addOnSuccessListener {
                        logMe("Fetch & Activate remote config success")

                        readConfig()

                        isRemoteConfigLoaded = true
                        triggerConfigLoadSuccess(true)
                    }.addOnFailureListener { ex ->
                        logMe("Fetch & Activate remote config failed with error = " + ex.message)
                        // Failures at the fetch stage are reported with true, because defaults
                        // were already loaded by then.
                        triggerConfigLoadFailed(true)
                    }.addOnCanceledListener {
                        logMe("Fetch & Activate remote config canceled")
                        triggerConfigLoadFailed(true)
                    }
                }.addOnFailureListener { ex ->
                    logMe("SetDefaults @ remote config failed with error = " + ex.message)
                    triggerConfigLoadFailed(false)
                }.addOnCanceledListener {
                    logMe("SetDefaults @ remote config canceled")
                    triggerConfigLoadFailed(false)
                }
            }.addOnFailureListener { ex ->
                logMe("SetConfigSettings @ remote config failed with error = " + ex.message)
                // Failures before the defaults are applied report false, since not even default
                // values are loaded.
                triggerConfigLoadFailed(false)
            }.addOnCanceledListener {
                logMe("SetConfigSettings @ remote config canceled")
                triggerConfigLoadFailed(false)
            }

            // Stored after the chain is attached; readConfig() and fetchConfig() read this field
            // rather than the local instance.
            firebaseRemoteConfig = frc
        } finally {
            lock.unlock()
        }
    }

    /**
     * Does nothing until init() has stored the instance, or while a fetch is already running.
     */
    fun fetchConfigIfAvailable() {
        fetchConfig()
    }

    @SuppressLint("VisibleForTests")
    private fun fetchConfig() {
        logMe("fetchConfig() start")
        lock.lock()
        try {
            val firebaseRemoteConfig = firebaseRemoteConfig
            if (firebaseRemoteConfig == null) {
                logMe("fetchConfig() missing FirebaseRemoteConfig, skip")
                return
            } else if (fetchRunning) {
                logMe("fetchConfig() already running, skip")
                return
            }

            fetchRunning = true

            // Goes to the server only if the cached values are older than FETCH_TIME_DELAY_SEC;
            // otherwise it completes with the cached values.
            val fetchTask = firebaseRemoteConfig.fetch(FETCH_TIME_DELAY_SEC)
            fetchTask.addOnSuccessListener {
                logMe("Fetching remote config success")
                // The flag is cleared before activation, so a new fetch may start while this
                // activation is still pending.
                fetchRunning = false

                val activateTask = firebaseRemoteConfig.activate()
                activateTask.addOnSuccessListener {
                    logMe("Activate remote config success")

                    readConfig()

                    isRemoteConfigLoaded = true
                    triggerConfigLoadSuccess(true)
                }.addOnFailureListener { e ->
                    logMe("Activate remote config failed with error = " + e.message)
                    e.printStackTrace()

                    triggerConfigLoadFailed(true)
                }.addOnCanceledListener {
                    logMe("Activate remote config canceled")
                    triggerConfigLoadFailed(true)
                }
            }.addOnFailureListener { e ->
                logMe("Fetching remote config failed with error = " + e.message)
                // A failed or cancelled fetch only clears the flag and notifies no callback,
                // unlike a failed activation.
                e.printStackTrace()

                fetchRunning = false
            }.addOnCanceledListener {
                logMe("Fetching remote config canceled")
                fetchRunning = false
            }
        } finally {
            lock.unlock()
        }
    }

    private fun readConfig() {
        // Without an instance nothing is read, and all properties keep their previous values.
        firebaseRemoteConfig?.apply {
            readAdConfig()

            couponSupportEnabled = getBoolean("PIT_show_coupon")
            isRatingPopupEnabled = getBoolean("PIT_show_rating_popup")
            cmpGDPRShowCloseButton = getBoolean("PIT_show_consent_tool_close_button")
            cmpGDPRInterval = getLong("PIT_display_consent_tool_interval")
            // Long values are narrowed with toInt(), so a value outside the Int range wraps
            // instead of failing.
            rowsPerRequest = getLong("PIT_broadcast_data_rows_per_request").toInt()
            watchItemLimit = getLong("PIT_watch_item_limit").toInt()
            pastCalendarDays = getLong("PIT_past_calendar_days").toInt()
            nonFatalCrashlyticsLogging = getBoolean("PIT_non_fatal_crashlytics_logging")
        }
    }

    private fun readAdConfig() {
        // Reset first so that a blank or unparsable string leaves null instead of the previous
        // object.
        adConfigObject = null
        val frc = firebaseRemoteConfig
        if (frc != null) {
            logMe("readAdConfig start")
            appConfigPhone = frc.getString("PIT_android_ads_phone")
            appConfigTablet = frc.getString("PIT_android_ads_tablet")
            logMe("readAppConfig(), phone: $appConfigPhone")
            logMe("readAppConfig(), tablet: $appConfigTablet")

            val isTablet = AppManager.isTabletApp()
            // When AppManager.isTabletApp() is true the tablet string is parsed, otherwise the
            // phone string; both strings are kept.
            val config: String? = (if (isTablet) appConfigTablet else appConfigPhone)
            if (!config.isNullOrBlank()) {
                try {
                    adConfigObject = JSONObject(config)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        } else {
            logMe("Error calling readAdConfig, missing firebaseRemoteConfig")
        }
    }

    /**
     * Notifies callbacks about a successful config load.
     *
     * @param serverData `true` if server data loaded, `false` if default data loaded
     */
    private fun triggerConfigLoadSuccess(serverData: Boolean) {
        // Off the main thread the call reposts itself to the main looper, so callbacks always run
        // on the main thread.
        if (Thread.currentThread() != Looper.getMainLooper().thread) {
            Handler(Looper.getMainLooper()).also { handler ->
                handler.post { triggerConfigLoadSuccess(serverData) }
            }
        } else {
            for (i in appConfigCallbacks.indices.reversed()) {
                appConfigCallbacks[i].onConfigLoadSuccess(serverData)
            }
        }
    }

    /**
     * Notifies callbacks about load config failed.
     *
     * @param serverData `true` if server data loaded, `false` if default data loaded
     */
    private fun triggerConfigLoadFailed(serverData: Boolean) {
        // Same main-thread handoff as for success notifications.
        if (Thread.currentThread() !== Looper.getMainLooper().thread) {
            Handler(Looper.getMainLooper()).also { handler ->
                handler.post { triggerConfigLoadFailed(serverData) }
            }
        } else {
            for (i in appConfigCallbacks.indices.reversed()) {
                appConfigCallbacks[i].onConfigLoadFailed(serverData)
            }
        }
    }

    private fun logMe(msg: String) {
        // Emits only when the tag is loggable at DEBUG, so these messages stay silent at the
        // default log level.
        if (android.util.Log.isLoggable("Pit_APP_CONFIG", android.util.Log.DEBUG)) {
            android.util.Log.println(android.util.Log.DEBUG, "Pit_APP_CONFIG", msg)
        }
    }
}
