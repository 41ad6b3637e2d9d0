package de.evlator.tele.model

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import androidx.appcompat.app.AppCompatDelegate
import de.evlator.ads.AdsFactory
import de.evlator.ads.YocAdsProvider
import de.evlator.tele.session.SessionHandler
import de.jalvevia.BuildConfig
import de.jalvevia.R
import java.lang.ref.WeakReference

/**
 * App-wide state of the running process: tablet or phone, the theme, whether the splash must come
 * first, and which activities are started. It follows its own activities (de.evlator.tele; the old
 * generation's follow its own application) through the application's lifecycle callbacks: the first
 * started activity brings the app up (session pulse, payment, tracking), the last stopped one takes
 * it down again.
 */
object AppManager {

    /** After this long in the background the app starts over with the splash. */
    private const val SPLASH_AGAIN_AFTER_MILLIS = 30L * 60L * 1000L

    /** The rating invitation is offered from this many app starts on. */
    private const val MIN_APP_STARTS_RATING_INFO = 5

    /** Stored user themes (PreferencesManager.getUserTheme), 0 being dark. */
    private const val THEME_LIGHT = 1
    private const val THEME_SYSTEM = 2

    private var initialized = false
    private var tabletApp = false
    private var splashSeen = false
    private var downAt = 0L
    private var activityCount = 0
    private var userActionCounter = 0
    private var currentActivity: WeakReference<Activity>? = null

    /** The theme every activity applies; dark, light or system are its night modes. */
    val currentThemeResId: Int = R.style.BaseTheme

    /**
     * Sent as query parameters with the app data request: platform, versions and device kind.
     * Empty until init has run.
     */
    var appInformation: Map<String, String> = emptyMap()
        private set

    fun init(context: Context) {
        if (initialized) {
            return
        }
        val appCtx = context.applicationContext ?: context

        tabletApp = appCtx.resources.configuration.smallestScreenWidthDp >= 600
        applyUserTheme(PreferencesManager.getUserTheme())

        appInformation = linkedMapOf(
            "platform" to "android",
            "osVersion" to Build.VERSION.RELEASE,
            "appVersion" to BuildConfig.VERSION_NAME,
            "appBuild" to BuildConfig.VERSION_CODE.toString(),
            "device" to if (tabletApp) "tablet" else "phone"
        )

        (appCtx as? Application)?.registerActivityLifecycleCallbacks(activityCallbacks)

        // Ads: the provider, and the ad config from Remote Config whenever it is (re)loaded.
        YocAdsProvider.registerProvider()
        AppConfig.addAppConfigListener(object : IRemoteConfigCallback {
            override fun onConfigLoadSuccess(remote: Boolean) {
                AdsFactory.setConfig(appCtx, AppConfig.adConfigObject)
            }

            override fun onConfigLoadFailed(remote: Boolean) {
            }
        })
        initialized = true
    }

    fun isTabletApp(): Boolean = tabletApp

    /**
     * True until a splash has run in this process, and again once the app was in the background
     * for 30 minutes or more.
     */
    fun needsSplashFirst(): Boolean =
        !splashSeen || downAt != 0L && SystemClock.elapsedRealtime() - SPLASH_AGAIN_AFTER_MILLIS >= downAt

    fun setSplashSeen(seen: Boolean) {
        splashSeen = seen
        if (seen) {
            downAt = 0L
        }
    }

    /**
     * Stores the user theme (0 dark, 1 light, 2 system) and applies it; AppCompat recreates the
     * started activities when the night mode changes.
     */
    fun setUserTheme(@Suppress("UNUSED_PARAMETER") activity: Activity, theme: Int) {
        if (theme == PreferencesManager.getUserTheme()) {
            return
        }
        PreferencesManager.setUserTheme(theme)
        applyUserTheme(theme)
    }

    private fun applyUserTheme(theme: Int) {
        AppCompatDelegate.setDefaultNightMode(
            when (theme) {
                THEME_LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
                THEME_SYSTEM -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                else -> AppCompatDelegate.MODE_NIGHT_YES
            }
        )
    }

    /**
     * The rating invitation is due when Remote Config enables it, it was not shown yet and the app
     * was started often enough.
     */
    fun shouldShowRatingInfo(): Boolean =
        AppConfig.isRatingPopupEnabled &&
            !PreferencesManager.getRatingInfoShown() &&
            PreferencesManager.getAppStarts() >= MIN_APP_STARTS_RATING_INFO

    fun getActivityCount(): Int = activityCount

    /** Counts a user action (a tracked page view) for the interstitial. */
    fun increaseUserActionCounter() {
        userActionCounter++
    }

    /**
     * Starts the interstitial when the user actions make its turn. Never with an active
     * subscription or coupon, and only over a started activity.
     */
    fun triggerInterstitialIfNeeded() {
        if (PaymentManager.hasAnyPaymentActive()) {
            return
        }
        val activity = currentActivity?.get() ?: return
        AdsFactory.triggerInterstitial(activity, userActionCounter)
    }

    private fun onAppUp() {
        // Back within 30 minutes: the app goes on where it was.
        if (!needsSplashFirst()) {
            downAt = 0L
        }
        PreferencesManager.addAppStartToPreferences()
        TrackingManager.onAppUp()
        PaymentManager.onAppUp()
        SessionHandler.enableSessionPulse()
    }

    private fun onAppDown() {
        downAt = SystemClock.elapsedRealtime()
        SessionHandler.disableSessionPulse()
        PaymentManager.onAppDown()
        TrackingManager.onAppDown()
    }

    private fun isOwn(activity: Activity) = activity.javaClass.name.startsWith("de.evlator.tele.")

    private val activityCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            if (!isOwn(activity)) {
                return
            }
            currentActivity = WeakReference(activity)
            if (activityCount++ == 0) {
                onAppUp()
            }
        }

        override fun onActivityStopped(activity: Activity) {
            if (!isOwn(activity)) {
                return
            }
            if (currentActivity?.get() === activity) {
                currentActivity = null
            }
            // A stop without a matching start is ignored, so the count never goes below zero.
            if (activityCount > 0 && --activityCount == 0) {
                onAppDown()
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
