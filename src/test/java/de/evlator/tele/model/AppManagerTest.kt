package de.evlator.tele.model

import android.app.Application
import android.os.Looper
import android.app.Activity
import androidx.appcompat.app.AppCompatDelegate
import de.evlator.tele.session.SessionHandler
import de.jalvevia.BuildConfig
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// the main generation needs no Application subclass: AppProvider sets it up
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppManagerTest {

    /** The start order of AppProvider: preferences, app state, then the session. */
    @Test
    fun startStateFollowsTheSplashAndTheActivities() {
        val app = RuntimeEnvironment.getApplication()
        PreferencesManager.init(app)
        AppManager.init(app)
        SessionHandler.init(app)

        // the app data request carries the app information, filled before the session built it
        assertEquals(BuildConfig.VERSION_NAME, AppManager.appInformation["appVersion"])
        assertTrue(SessionHandler.urlAppData.contains("appVersion=" + BuildConfig.VERSION_NAME))
        assertFalse(AppManager.isTabletApp())

        // a fresh process shows the splash first, once
        assertTrue(AppManager.needsSplashFirst())
        AppManager.setSplashSeen(true)
        assertFalse(AppManager.needsSplashFirst())

        // the first started activity brings the app up and counts an app start
        val starts = PreferencesManager.getAppStarts()
        val activity = Robolectric.buildActivity(Activity::class.java).create().start()
        assertEquals(1, AppManager.getActivityCount())
        assertEquals(starts + 1, PreferencesManager.getAppStarts())

        // back within 30 minutes: no splash; after 30 minutes in the background: splash again
        activity.stop()
        assertEquals(0, AppManager.getActivityCount())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29))
        assertFalse(AppManager.needsSplashFirst())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertTrue(AppManager.needsSplashFirst())
        activity.start()
        assertTrue(AppManager.needsSplashFirst())
        AppManager.setSplashSeen(true)
        assertFalse(AppManager.needsSplashFirst())
        activity.stop()
    }

    @Test
    fun userThemeIsStoredAndApplied() {
        val app = RuntimeEnvironment.getApplication()
        PreferencesManager.init(app)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AppManager.setUserTheme(activity, 1)
        assertEquals(1, PreferencesManager.getUserTheme())
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        AppManager.setUserTheme(activity, 2)
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())
    }
}
