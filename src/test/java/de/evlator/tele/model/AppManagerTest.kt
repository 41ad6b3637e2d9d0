package de.evlator.tele.model

import android.os.Looper
import android.app.Activity
import androidx.appcompat.app.AppCompatDelegate
import de.evlator.tele.app.ActivityCore
import de.evlator.tele.app.FragmentSplash
import de.evlator.tele.session.SessionHandler
import de.jalvevia.BuildConfig
import de.jalvevia.R
import de.jalvevia.start.AppHost
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppManagerTest {
    @get:Rule
    val server = AppHost.Server()

    /** The start order of AppProvider (preferences, app state, then the session), then the launcher's ActivityCore. */
    @Test
    fun startStateFollowsTheSplashAndTheActivities() {
        AppHost.installProviders()

        // the app data request carries the app information, filled before the session built it
        assertEquals(BuildConfig.VERSION_NAME, AppManager.appInformation["appVersion"])
        assertTrue(SessionHandler.urlAppData.contains("appVersion=" + BuildConfig.VERSION_NAME))
        assertFalse(AppManager.isTabletApp())

        // a fresh process shows the splash first, once; one launch counts one app start
        assertTrue(AppManager.needsSplashFirst())
        val starts = PreferencesManager.getAppStarts()
        val app = RuntimeEnvironment.getApplication()
        val controller = AppHost.controller(app.packageManager.getLaunchIntentForPackage(app.packageName))
        val activity = controller.get() as ActivityCore
        assertEquals(1, AppManager.getActivityCount())
        assertEquals(starts + 1, PreferencesManager.getAppStarts())
        assertFalse(AppManager.needsSplashFirst())

        // back within 30 minutes: no splash; after 30 minutes in the background: splash again
        controller.pause().stop()
        assertEquals(0, AppManager.getActivityCount())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29))
        assertFalse(AppManager.needsSplashFirst())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertTrue(AppManager.needsSplashFirst())

        // ActivityCore comes back with its own splash, not finished for another generation's splash
        controller.restart().resume()
        assertFalse(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.main) is FragmentSplash)
        assertEquals(starts + 2, PreferencesManager.getAppStarts())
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
