package de.evlator.tele.session

import android.app.Application
import de.evlator.httpx.HttpClient
import de.evlator.tele.app.ContextProvider
import de.evlator.tele.model.AppManager
import de.evlator.tele.model.Channel
import de.evlator.tele.model.News
import de.evlator.tele.model.PreferencesManager
import de.jalvevia.start.AppHost
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import server.TvServer

/**
 * The session paths of the app start and the login, against the replacement server on
 * the port the app's URL resources name.
 */
// the main generation needs no Application subclass: AppProvider sets it up
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SessionHandlerTest {

    companion object {
        private var server: TvServer? = null

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = AppHost.startServer()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server?.stop()
        }
    }

    /** The steps of AppProvider.onCreate that the session rests on. */
    @Before
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        ContextProvider.applicationContext = app
        PreferencesManager.init(app)
        HttpClient.setOkHttpClient(HttpClient.getOkHttpClient().newBuilder().cookieJar(SessionCookieJar()).build())
        AppManager.init(app)
        SessionHandler.init(app)
        // ActivityCore reads the session on the main thread before the splash starts the app
        Session.isSessionRefreshRequired
    }

    private fun waitFor(condition: () -> Boolean) {
        assertTrue("timed out", AppHost.runUntil({ condition() }, 20_000))
    }

    @Test
    fun appStartLoadsTheAppData() {
        var success: String? = "none"
        var failure: String? = null
        SessionHandler.doAppStart(object : IAppStartListener {
            override fun onAppStartSuccess(message: String?) { success = message }
            override fun onAppStartFailure(message: String?) { failure = message ?: "failed" }
            override fun onAppStartUpdate(message: String?) {}
        })
        waitFor { success != "none" || failure != null }
        assertNull(failure)
        assertTrue(Session.channels.value!!.isNotEmpty())
        assertTrue(Session.mainChannelGroups.value!!.isNotEmpty())
        assertTrue(Session.genres.value!!.isNotEmpty())
    }

    /** A channel made from its id alone has no name yet and sorts first. */
    @Test
    fun channelWithoutANameSorts() {
        val channels = listOf(Channel(1).setName("ZDF"), Channel(2))
        assertEquals(listOf(2, 1), channels.sorted().map { it.id })
    }

    /** News without a title (the field is optional) sorts first. */
    @Test
    fun newsWithoutATitleSorts() {
        val news = listOf(News(JSONObject("{\"id\":1,\"title\":\"Neu\"}")), News(JSONObject("{\"id\":2}")))
        assertEquals(listOf(2, 1), news.sorted().map { it.id })
    }

    @Test
    fun loginTakesTheAccountAndKeepsTheSession() {
        var success = false
        var failure: String? = null
        SessionHandler.doLogin("demo", "demo1234", object : ILoginLogoutProgressListener {
            override fun onLoginSuccess(message: String?) { success = true }
            override fun onLoginFailure(message: String) { failure = message }
            // 2: take the account's settings
            override fun onLoginDecision(data: Any) = SessionHandler.doLoginDecision(data, 2)
        })
        waitFor { success || failure != null }
        assertNull(failure)
        assertEquals("demo", PreferencesManager.getUsername())
        assertTrue(Session.hasUserSession())
    }
}
