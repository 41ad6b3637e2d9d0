/*
 * Runs the app's server session: app start, login, logout, registration, saving user settings,
 * quiz answers, watch items, on-demand requests and a periodic session pulse. Public entry points
 * run on the caller's thread. They check their input, pack it into a small data holder and post it
 * to a background handler that has its own HandlerThread. The matching handle* method there runs
 * the blocking session tasks and posts the same holder back to the main-thread handler under a
 * success or failure code; that handler merges results into Session, WatchItemManager and
 * OnDemandOverseer and calls the listener. init must run before anything else, because it creates
 * both handlers and every URL.
 */
package de.evlator.tele.session

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.text.format.DateUtils
import android.util.SparseIntArray
import de.evlator.httpx.HttpClient
import de.evlator.jsonx.JsonStringer
import de.evlator.net.NetworkStatusTracker
import de.evlator.tele.app.ContextProvider
import de.evlator.tele.broadcast.Broadcast
import de.evlator.tele.broadcast.IBroadcastDataListener
import de.evlator.tele.broadcast.broadcastData.BroadcastData
import de.evlator.tele.model.AppConfig
import de.evlator.tele.model.AppManager
import de.evlator.tele.model.Channel
import de.evlator.tele.model.ChannelGroup
import de.evlator.tele.model.EditChannelGroup
import de.evlator.tele.model.EditUserProfile
import de.evlator.tele.model.Genre
import de.evlator.tele.model.ISubProcessListener
import de.evlator.tele.model.PreferencesManager
import de.evlator.tele.model.UserProfile
import de.evlator.tele.onDemand.FilterBase
import de.evlator.tele.onDemand.IOnDemandDataTaskListener
import de.evlator.tele.onDemand.IOnDemandDetailTaskListener
import de.evlator.tele.onDemand.IOnDemandItemTaskListener
import de.evlator.tele.onDemand.IOnDemandWatchlistModifyTaskListener
import de.evlator.tele.onDemand.OnDemandItem
import de.evlator.tele.onDemand.OnDemandOverseer
import de.evlator.tele.onDemand.OnDemandTaskData
import de.evlator.tele.onDemand.OnDemandTaskDetail
import de.evlator.tele.onDemand.OnDemandTaskItems
import de.evlator.tele.onDemand.OnDemandTaskWatchlistModify
import de.evlator.tele.organizer.IWatchItemModifyTaskListener
import de.evlator.tele.organizer.ModificationResult
import de.evlator.tele.organizer.RememberType
import de.evlator.tele.organizer.WatchItem
import de.evlator.tele.organizer.WatchItemManager
import de.evlator.tele.quiz.Quiz
import de.evlator.tele.util.Helper
import de.evlator.tele.util.Log
import de.jalvevia.R
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * A singleton, so every handler, URL and listener list below is shared state for the whole
 * process. The background handler takes one message at a time, so requests posted from anywhere
 * run strictly one after another in posting order. A slow app start or pulse therefore delays a
 * login or save that is queued behind it.
 */
object SessionHandler {

    /** Our logging tag */
    private const val TAG = "SessionHandler"

    /** Handler auf unserem Main-Thread */
    internal lateinit var foregroundHandler: Handler
    /** Handler auf einem Hintergrund-Thread */
    private lateinit var backgroundHandler: Handler

    // Server-URLs der Session; sie werden zur Laufzeit gesetzt.
    lateinit var urlRoot: String
    /**
     * Each URL is built once in init from the same format string, so all requests go to one server
     * root; reading one before init throws because the fields are lateinit.
     */
    lateinit var urlAppData: String
    lateinit var urlFmt: String
    lateinit var urlLogin: String
    lateinit var urlLogout: String
    lateinit var urlGetQuizzes: String
    lateinit var urlNews: String
    lateinit var urlOnDemandData: String
    lateinit var urlOnDemandDetails: String
    lateinit var urlOnDemandHighlights: String
    lateinit var urlOnDemandItems: String
    lateinit var urlOnDemandModifyWatchlist: String
    lateinit var urlOnDemandNewItems: String
    lateinit var urlPreselection: String
    lateinit var urlRedeemCoupon: String
    lateinit var urlRegister: String
    lateinit var urlSubscription: String
    lateinit var urlTvTopic: String
    lateinit var urlTvTopics: String
    lateinit var urlUserQuizDataSave: String
    lateinit var urlUserQuizDataLoad: String
    lateinit var urlUserSettings: String
    lateinit var urlWatchItem: String

    /** Gibt an, ob der periodische Session-Puls aktiv ist. */
    private var sessionPulseEnabled = false
    /** Intervall des Session-Pulses in Millisekunden, siehe [sessionPulseEnabled] */
    private const val SESSION_PULSE_INTERVAL = 5L * 60L * 1000L

    /** In dieser Liste registrieren sich alle Komponenten, die Callbacks der Sub-Prozesse benötigen. */
    private val subProcessListeners: CopyOnWriteArrayList<WeakReference<ISubProcessListener>> = CopyOnWriteArrayList()

    // Unsere IDs
    private const val MSG_SESSION_PULSE = 1
    /**
     * These MSG_ numbers hold the same values as the dispatch constants near the end of the object
     * (LOGIN, APP_START and so on), which are the ones the two handlers switch on.
     */
    private const val MSG_SESSION_PULSE_SUCCESS = 2
    private const val MSG_SESSION_PULSE_FAILURE = 3

    private const val MSG_USER_LOGIN = 4
    private const val MSG_USER_LOGIN_SUCCESS = 5
    private const val MSG_USER_LOGIN_FAILURE = 6
    private const val MSG_USER_LOGIN_SAVE = 7
    private const val MSG_USER_LOGIN_SAVE_SUCCESS = 8
    private const val MSG_USER_LOGIN_SAVE_FAILURE = 9
    private const val MSG_USER_LOGOUT = 10
    private const val MSG_USER_LOGOUT_SUCCESS = 11
    private const val MSG_USER_LOGOUT_FAILURE = 12

    private const val MSG_USER_SAVE = 13
    private const val MSG_USER_SAVE_SUCCESS = 14
    private const val MSG_USER_SAVE_FAILURE = 15

    private const val MSG_APP_START = 16
    private const val MSG_APP_START_UPDATE = 17
    private const val MSG_APP_START_SUCCESS = 18
    private const val MSG_APP_START_FAILURE = 19

    private const val MSG_USER_REGISTER = 20
    private const val MSG_USER_REGISTER_SUCCESS = 21
    private const val MSG_USER_REGISTER_FAILURE = 22

    private const val MSG_USER_WATCH_ITEM = 23
    private const val MSG_USER_WATCH_ITEM_SUCCESS = 24
    private const val MSG_USER_WATCH_ITEM_FAILURE = 25

    private const val MSG_PRESELECTION = 26
    private const val MSG_PRESELECTION_SUCCESS = 27
    private const val MSG_PRESELECTION_FAILURE = 28

    private const val MSG_REDEEM_COUPON = 29
    private const val MSG_REDEEM_COUPON_SUCCESS = 30
    private const val MSG_REDEEM_COUPON_FAILURE = 31

    private const val MSG_SUBSCRIBER_CHECK = 32
    private const val MSG_SUBSCRIBER_CHECK_SUCCESS = 33
    private const val MSG_SUBSCRIBER_CHECK_FAILURE = 34
    private const val MSG_SUBSCRIBER_CONFIRM = 35
    private const val MSG_SUBSCRIBER_CONFIRM_SUCCESS = 36
    private const val MSG_SUBSCRIBER_CONFIRM_FAILURE = 37

    private const val MSG_USER_QUIZ_DATA_LOAD = 38
    private const val MSG_USER_QUIZ_DATA_LOAD_SUCCESS = 39
    private const val MSG_USER_QUIZ_DATA_LOAD_FAILURE = 40
    private const val MSG_USER_QUIZ_DATA_SAVE = 41
    private const val MSG_USER_QUIZ_DATA_SAVE_SUCCESS = 42
    private const val MSG_USER_QUIZ_DATA_SAVE_FAILURE = 43

    private const val MSG_ON_DEMAND_DATA = 44
    private const val MSG_ON_DEMAND_DATA_SUCCESS = 45
    private const val MSG_ON_DEMAND_DATA_FAILURE = 46

    private const val MSG_ON_DEMAND_ITEMS = 47
    private const val MSG_ON_DEMAND_ITEMS_SUCCESS = 48
    private const val MSG_ON_DEMAND_ITEMS_FAILURE = 49

    private const val MSG_ON_DEMAND_DETAILS = 50
    private const val MSG_ON_DEMAND_DETAILS_SUCCESS = 51
    private const val MSG_ON_DEMAND_DETAILS_FAILURE = 52

    private const val MSG_ON_DEMAND_WATCHLIST_ITEMS = 53
    private const val MSG_ON_DEMAND_WATCHLIST_ITEMS_SUCCESS = 54
    private const val MSG_ON_DEMAND_WATCHLIST_ITEMS_FAILURE = 55

    private const val MSG_ON_DEMAND_WATCHLIST_MODIFY = 56
    private const val MSG_ON_DEMAND_WATCHLIST_MODIFY_SUCCESS = 57
    private const val MSG_ON_DEMAND_WATCHLIST_MODIFY_FAILURE = 58

    private const val MSG_GET_QUIZZES_SUCCESS = 59

    /**
     * Must run once before any other call, because both handlers and all URLs are lateinit. Each
     * call starts a further HandlerThread and replaces both handlers, and the thread is never
     * quit. The URLs come from the user_agent_* string resources; each is that resource's path
     * inserted into the single format string.
     */
    fun init(context: Context) {
        logMe("call init")

        // The HandlerThread must be started before its looper is read; looper returns null for a
        // thread that is not running, and the code turns that into an exception.
        with(HandlerThread("SessionHandler")) {
            start()
            val threadLooper = looper ?: throw RuntimeException("failed to create session handler")
            // The foreground handler is bound to the main looper, so every result callback and
            // every listener call made from it runs on the UI thread, whichever thread called the
            // entry point.
            foregroundHandler = ForegroundHandler(Looper.getMainLooper())
            backgroundHandler = BackgroundHandler(threadLooper)
        }

        context.getString(R.string.user_agent_url_format).let { urlFmt = it }

        // urlRoot is the format string with "/" as its path, and it serves three purposes: it is
        // the host registered for server time, the domain for session cookies, and the root that
        // synchronize compares data request URLs against.
        urlRoot = String.format(Locale.GERMAN, urlFmt, "/")
        HttpClient.registerTimeHost(Uri.parse(urlRoot).host)

        // The app-data URL is the root plus an encoded path plus one query parameter for each
        // AppManager.appInformation entry, so the server sees that information on the app-data
        // call.
        Uri.parse(urlRoot)
            .buildUpon()
            .appendEncodedPath(context.getString(R.string.user_agent_uri_appdata))
            .apply {
                with(AppManager.appInformation) {
                    forEach { entry -> appendQueryParameter(entry.key, entry.value) }
                }
            }
            .toString()
            .let { urlAppData = it }

        // These calls format with the default locale, while urlRoot above is formatted with
        // Locale.GERMAN.
        urlLogin                    = String.format(urlFmt, context.getString(R.string.user_agent_uri_login))
        urlLogout                   = String.format(urlFmt, context.getString(R.string.user_agent_uri_logout))
        urlUserSettings             = String.format(urlFmt, context.getString(R.string.user_agent_uri_usersettings))
        urlRegister                 = String.format(urlFmt, context.getString(R.string.user_agent_uri_register))
        urlWatchItem                = String.format(urlFmt, context.getString(R.string.user_agent_uri_remember))
        urlPreselection             = String.format(urlFmt, context.getString(R.string.user_agent_uri_preselection))
        urlRedeemCoupon             = String.format(urlFmt, context.getString(R.string.user_agent_uri_redeem_coupon))
        urlSubscription             = String.format(urlFmt, context.getString(R.string.user_agent_uri_subscription))
        urlGetQuizzes               = String.format(urlFmt, context.getString(R.string.user_agent_uri_quizzes))
        urlUserQuizDataLoad         = String.format(urlFmt, context.getString(R.string.user_agent_uri_load_quiz_answers))
        urlUserQuizDataSave         = String.format(urlFmt, context.getString(R.string.user_agent_uri_save_quiz_answers))
        urlOnDemandData             = String.format(urlFmt, context.getString(R.string.user_agent_uri_onDemandData))
        urlOnDemandItems            = String.format(urlFmt, context.getString(R.string.user_agent_uri_onDemandItems))
        urlOnDemandDetails          = String.format(urlFmt, context.getString(R.string.user_agent_uri_onDemandDetails))
        urlOnDemandModifyWatchlist  = String.format(urlFmt, context.getString(R.string.user_agent_uri_onDemandRemember))
        urlOnDemandHighlights       = String.format(urlFmt, context.getString(R.string.user_agent_uri_onDemandHighlights))
        urlOnDemandNewItems         = String.format(urlFmt, context.getString(R.string.user_agent_uri_onDemandNewItems))
        urlTvTopics                 = String.format(urlFmt, context.getString(R.string.user_agent_uri_tv_topics))
        urlTvTopic                  = String.format(urlFmt, context.getString(R.string.user_agent_uri_tv_topic))
        urlNews                     = String.format(urlFmt, context.getString(R.string.user_agent_uri_news))

    }

    /**
     * Stops the session pulse first, so a pending pulse cannot run its own user-session or login
     * tasks alongside the start sequence. The pulse is registered again in handleAppStartSuccess
     * and in handleAppStartFailed. The listener is optional; with null, the start still runs and
     * still updates Session.
     */
    fun doAppStart(listener: IAppStartListener? = null) {
        logMe("doAppStart")
        unregisterSessionPulse()
        // One AppStartData object travels through every step: the background handler fills its
        // out* fields and every foreground message carries this same instance.
        with(AppStartData()) {
            inListener = listener
            // app start request for the background handler
            Message.obtain(backgroundHandler, APP_START, this).sendToTarget()
        }
    }

    /**
     * Has the same value as APP_START_UPDATE, so the foreground handler routes these progress
     * messages to handleAppStartUpdate, which passes outProgress to the listener.
     */
    const val EVENT_APP_DATA_STARTED = 17
    /**
     * Has the same value as GET_QUIZZES_SUCCESS, so the quizzes loaded during app start reach
     * handleGetQuizzesSuccess.
     */
    private const val EVENT_QUIZZES_LOADED = 59

    /**
     * Runs on the background thread as one blocking chain: app data, then the stored user session,
     * then auto-login, then quizzes. Only some failures end the chain early. They post
     * APP_START_FAILED with arg1 as the failed step (0 app data, 1 stored session, 2 login, 3
     * settings after login) and arg2 as the task state. Failures flagged as processingError, and
     * any quiz failure, are tolerated, and the start still ends in APP_START_SUCCESS.
     */
    private fun handleAppStart(msg: Message) {
        logMe("handleAppStart")
        triggerSubProcessUpdate(ISubProcessListener.STEP_SESSION_HANDLER_HANDLE_APP_START_START)
        val appStartData = msg.obj as AppStartData
        val context = ContextProvider.anyContext

        // request app data

        foregroundHandler.removeMessages(EVENT_APP_DATA_STARTED)
        // Pending progress messages are removed first. They all carry this same mutable object and
        // would show the newest outProgress anyway, so removing them avoids repeating the same
        // text to the listener.
        appStartData.outProgress = context.getString(R.string.session_handler_loading_data)
        Message.obtain(foregroundHandler, EVENT_APP_DATA_STARTED, appStartData).sendToTarget()
        logMe("appData start")
        triggerSubProcessUpdate(ISubProcessListener.STEP_SESSION_HANDLER_HANDLE_APP_DATA_START)
        logMe("execute sessionTaskAppData")
        triggerSubProcessUpdate(ISubProcessListener.STEP_SESSION_HANDLER_HANDLE_APP_DATA_EXECUTE_APP_DATA)
        val sessionTaskAppData = SessionTaskAppData(appStartData)
        sessionTaskAppData.execute(18, context = context)
        // Without app data nothing else can run, so a cancelled or failed app-data task ends the
        // start at step 0 before any user session work begins.
        if (sessionTaskAppData.isCancelled() || sessionTaskAppData.isError) {
            logMe("SessionTaskAppData failed, error = " + sessionTaskAppData.errorMessage)
            triggerSubProcessUpdate(
                ISubProcessListener.STEP_SESSION_HANDLER_HANDLE_APP_DATA_EXECUTE_APP_DATA_FAILED,
                "error = " + sessionTaskAppData.errorMessage)
            appStartData.outMessage = sessionTaskAppData.errorMessage
            Message.obtain(foregroundHandler, APP_START_FAILED, 0, sessionTaskAppData.state, appStartData).sendToTarget()
            return
        }
        logMe("SessionTaskAppData success")
        triggerSubProcessUpdate(ISubProcessListener.STEP_SESSION_HANDLER_HANDLE_APP_DATA_EXECUTE_APP_DATA_SUCCESS)

        // handle UserSession

        // set once the login progress has been shown for the stored user session
        var userSessionChecked = false
        // downLoadUserSettings records whether the stored session already delivered user settings;
        // only when it did not is auto-login tried below.
        var downLoadUserSettings = false
        // A stored session is tried first: its cookie is installed from preferences and the user
        // settings are requested with it.
        if (Session.hasUserSession()) {
            userSessionChecked = true
            // load user settings
            logMe("userSession start")
            triggerSubProcessUpdate(ISubProcessListener.STEP_SESSION_HANDLER_HANDLE_APP_DATA_USER_SETTINGS_START)
            foregroundHandler.removeMessages(EVENT_APP_DATA_STARTED)
            appStartData.outProgress = context.getString(R.string.session_handler_logIn)
            Message.obtain(foregroundHandler, EVENT_APP_DATA_STARTED, appStartData).sendToTarget()
            // The cookie has to be in place before the settings request, because that request is
            // what proves the stored session still works.
            Session.createAndAddSessionCookie(urlRoot, PreferencesManager.getUserSessionName(), PreferencesManager.getUserSessionValue(), true)
            logMe("execute SessionTaskUserSession")
            triggerSubProcessUpdate(ISubProcessListener.STEP_SESSION_HANDLER_HANDLE_APP_DATA_USER_SETTINGS_EXECUTE_TASK)
            val sessionTaskUserSession = SessionTaskUserSession()
            sessionTaskUserSession.inTaskUrl = urlUserSettings
            sessionTaskUserSession.execute(2, context = context)
            if (sessionTaskUserSession.isCancelled() || sessionTaskUserSession.isError) {
                logMe("sessionTaskUserSession failed")
                triggerSubProcessUpdate(
                    ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_USER_SETTINGS_FAILED,
                    "error: " + sessionTaskUserSession.errorMessage)
                appStartData.outMessage = sessionTaskUserSession.errorMessage
                // processingError means the server answered but the stored session was rejected.
                // The session is then cleared and the start falls through to auto-login. Any other
                // failure, such as no connection, ends the start at step 1.
                if (sessionTaskUserSession.processingError) {
                    Session.clearUserSession()
                } else {
                    Message.obtain(foregroundHandler, APP_START_FAILED, 1, sessionTaskUserSession.state, appStartData).sendToTarget()
                    return
                }
            } else {
                logMe("sessionTaskUserSession success")
                triggerSubProcessUpdate(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_USER_SETTINGS_SUCCESS)
                Session.createAndAddSessionCookie(urlRoot, PreferencesManager.getUserSessionName(), PreferencesManager.getUserSessionValue(), true)
                // The user lists are only parked in appStartData here; they are merged into the
                // model later on the main thread, in handleAppStartSuccess.
                appStartData.outWatchItems = sessionTaskUserSession.outWatchItems
                appStartData.outUserProfile = sessionTaskUserSession.outUserProfile
                appStartData.outUserChannelGroups = sessionTaskUserSession.outChannelGroups
                appStartData.outOnDemandWatchItems = sessionTaskUserSession.outOnDemandWatchItems
                Session.refreshUserSessionTime()
                downLoadUserSettings = true
            }
        }

        // handle autoLogin -> if autoLogin is enabled, try to login again

        if (!downLoadUserSettings && Session.isAutoLogin) {
            // userSessionChecked stops the login progress text from being posted a second time
            // when the stored-session step already showed it.
            if (!userSessionChecked) {
                foregroundHandler.removeMessages(EVENT_APP_DATA_STARTED)
                appStartData.outProgress = context.getString(R.string.session_handler_logIn)
                Message.obtain(foregroundHandler, EVENT_APP_DATA_STARTED, appStartData).sendToTarget()
            }
            logMe("login start")
            triggerSubProcessUpdate(ISubProcessListener.STEP_SESSION_HANDLER_HANDLE_APP_DATA_USER_LOGIN_START)
            // Auto-login needs stored credentials; with none, auto-login is switched off in
            // preferences and the chain goes on without a user.
            if (!Session.hasLogin()) {
                PreferencesManager.setAutoLogin(false)
            } else {
                logMe("execute sessionTaskLogin")
                triggerSubProcessUpdate(ISubProcessListener.STEP_SESSION_HANDLER_HANDLE_APP_DATA_USER_LOGIN_EXECUTE_TASK)
                // Both credentials are force-unwrapped; hasLogin() is taken as the guarantee that
                // neither is null here.
                val sessionTaskLogin = SessionTaskLogin(PreferencesManager.getUsername()!!, PreferencesManager.getUserPassword()!!)
                sessionTaskLogin.execute(2, context = context)
                if (sessionTaskLogin.isError) {
                    logMe("sessionTaskLogin failed")
                    triggerSubProcessUpdate(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_USER_LOGIN_FAILED)
                    appStartData.outMessage = sessionTaskLogin.errorMessage
                    // A processingError login, such as rejected credentials, turns auto-login off
                    // and lets the start finish without a user; other login failures end the start
                    // at step 2.
                    if (sessionTaskLogin.processingError) {
                        PreferencesManager.setAutoLogin(false)
                    } else {
                        Message.obtain(foregroundHandler, APP_START_FAILED, 2, sessionTaskLogin.state, appStartData).sendToTarget()
                        return
                    }
                } else {
                    logMe("sessionTaskLogin success")
                    triggerSubProcessUpdate(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_USER_LOGIN_SUCCESS)
                    // The fresh session cookie is installed before the settings request so that
                    // request runs under the new login.
                    Session.createAndAddSessionCookie(urlRoot, sessionTaskLogin.outSessionName, sessionTaskLogin.outSessionValue, true)
                    logMe("execute SessionTaskUserSession")
                    triggerSubProcessUpdate(ISubProcessListener.STEP_SESSION_HANDLER_HANDLE_APP_DATA_USER_SETTINGS_EXECUTE_TASK)
                    val sessionTaskUserSession = SessionTaskUserSession()
                    sessionTaskUserSession.inTaskUrl = urlUserSettings
                    sessionTaskUserSession.execute(2, context = context)
                    if (sessionTaskUserSession.isCancelled() || sessionTaskUserSession.isError) {
                        logMe("sessionTaskUserSession failed")
                        triggerSubProcessUpdate(
                            ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_USER_SETTINGS_FAILED,
                            "error: " + sessionTaskUserSession.errorMessage)
                        // The message is set to the login failure text even when the failure is
                        // tolerated, and handleAppStartSuccess passes outMessage to
                        // onAppStartSuccess, so the listener can get this text with a successful
                        // start.
                        appStartData.outMessage = context.getString(R.string.error_login_user_failed)
                        if (!sessionTaskUserSession.processingError) {
                            Message.obtain(foregroundHandler, APP_START_FAILED, 3, sessionTaskUserSession.state, appStartData).sendToTarget()
                            return
                        }
                    } else {
                        logMe("sessionTaskUserSession success")
                        triggerSubProcessUpdate(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_USER_SETTINGS_SUCCESS)
                        // The new session name and value are saved to preferences only after the
                        // settings request works, so a later app start only tries a stored session
                        // that has already been used.
                        Session.createAndAddSessionCookie(urlRoot, sessionTaskLogin.outSessionName, sessionTaskLogin.outSessionValue, true)
                        PreferencesManager.setUserSessionValue(sessionTaskLogin.outSessionValue)
                        PreferencesManager.setUserSessionName(sessionTaskLogin.outSessionName)
                        appStartData.outWatchItems = sessionTaskUserSession.outWatchItems
                        appStartData.outUserProfile = sessionTaskUserSession.outUserProfile
                        appStartData.outUserChannelGroups = sessionTaskUserSession.outChannelGroups
                        appStartData.outOnDemandWatchItems = sessionTaskUserSession.outOnDemandWatchItems
                        // The login reports its session length in seconds; for example 1800
                        // becomes 1,800,000 ms, which refreshUserSessionTime then uses for the
                        // session timeout.
                        Session.userSessionDurationMillis = sessionTaskLogin.outSessionDurationSeconds * 1000L
                        Session.refreshUserSessionTime()
                    }
                }
            }
        }

        // request quiz data

        logMe("quizzes start")
        triggerSubProcessUpdate(ISubProcessListener.STEP_SESSION_HANDLER_HANDLE_APP_DATA_QUIZZES_START)
        logMe("execute taskQuizzes")
        triggerSubProcessUpdate(ISubProcessListener.STEP_SESSION_HANDLER_HANDLE_APP_DATA_QUIZZES_EXECUTE_TASK)
        // Quizzes are loaded whether or not a user is logged in, and a failure here is only
        // logged, so it never turns the start into a failure.
        val taskQuizzes = SessionTaskGetQuizzes(urlGetQuizzes)
        taskQuizzes.execute(2, context = context)
        if (!taskQuizzes.isError && !taskQuizzes.isCancelled()) {
            logMe("taskQuizzes success")
            triggerSubProcessUpdate(ISubProcessListener.STEP_SESSION_HANDLER_HANDLE_APP_DATA_QUIZZES_EXECUTE_TASK_SUCCESS)
            val tmpQuizData = QuizData()
            tmpQuizData.outQuizzes = taskQuizzes.outQuizzes
            Message.obtain(foregroundHandler, EVENT_QUIZZES_LOADED, tmpQuizData).sendToTarget()
        } else {
            logMe("taskQuizzes failed")
            triggerSubProcessUpdate(ISubProcessListener.STEP_SESSION_HANDLER_HANDLE_APP_DATA_QUIZZES_EXECUTE_TASK_FAILED)
        }

        logMe("handle appStart done")
        triggerSubProcessUpdate(ISubProcessListener.STEP_SESSION_HANDLER_HANDLE_APP_START_DONE)

        // Success is posted last, after the quizzes message, so on the main thread the quizzes are
        // handed to Session before handleAppStartSuccess runs.
        Message.obtain(foregroundHandler, APP_START_SUCCESS, appStartData).sendToTarget()
    }

    /**
     * Runs on the main thread for each progress message; outProgress is read at delivery time, so
     * it shows the newest text set on the shared object.
     */
    private fun handleAppStartUpdate(msg: Message) {
        logMe("handleAppStartUpdate")
        triggerSubProcessUpdate(ISubProcessListener.STEP_SESSION_HANDLER_HANDLE_APP_START_UPDATE)
        val appStartData = msg.obj as AppStartData
        appStartData.inListener?.onAppStartUpdate(appStartData.outProgress)
    }

    /**
     * Applies the start results on the main thread. App data comes first, because loadLocalData
     * looks up groups in Session.mainAllChannelGroups and the user-data merge trims the user group
     * against Session.channels; both are filled by the first synchronize.
     */
    private fun handleAppStartSuccess(msg: Message) {
        logMe("handleAppStartSuccess")
        triggerSubProcessUpdate(ISubProcessListener.STEP_SESSION_HANDLER_HANDLE_APP_START_SUCCESS)
        val appStartData = msg.obj as AppStartData

        // synchronize data into the memory model

        logMe("synchronize addData")
        triggerSubProcessUpdate(ISubProcessListener.STEP_SESSION_HANDLER_HANDLE_APP_START_SYNCHRONIZE_APP_DATA)
        synchronize(appStartData.outAppDataGenres, appStartData.outAppDataChannels, appStartData.outAppDataChannelGroups, appStartData.outDataRequestUrl, appStartData.outDataRequestUrlQS, appStartData.outGenreBasePath, appStartData.outChannelBasePath)

        logMe("load local data")
        triggerSubProcessUpdate(ISubProcessListener.STEP_SESSION_HANDLER_HANDLE_APP_START_LOAD_LOCAL_DATA)
        // The channel group stored on the device is laid over the groups just built from app data;
        // with a user session, the server's user group then overrides it in the next step.
        loadLocalData()

        // synchronize user data with memory model
        logMe("sync user data")
        triggerSubProcessUpdate(ISubProcessListener.STEP_SESSION_HANDLER_HANDLE_APP_START_SYNCHRONIZE_USER_DATA)
        // Without a user session the profile and its edit copy are cleared, so no data from an
        // earlier user stays in the model.
        if (Session.hasUserSession()) {
            synchronize(appStartData.outUserChannelGroups, appStartData.outWatchItems, appStartData.outUserProfile, appStartData.outOnDemandWatchItems)
        } else {
            Session.userProfile.updateValue(null)
            Session.editUserProfile.updateValue(null)
        }
        // The watch items are refreshed in every case, so the lists show the current local or
        // server state after start.
        WatchItemManager.refresh(ContextProvider.anyContext, true)
        appStartData.inListener?.onAppStartSuccess(appStartData.outMessage)
        // Ends the start by re-arming the pulse that doAppStart stopped; nothing is queued unless
        // the pulse was enabled.
        registerSessionPulse()
    }

    /**
     * A failed start also re-arms the pulse. arg1 and arg2 set by handleAppStart are not read
     * here; the listener only gets outMessage.
     */
    private fun handleAppStartFailed(msg: Message) {
        logMe("handleAppStartFailed")
        triggerSubProcessUpdate(ISubProcessListener.STEP_SESSION_HANDLER_HANDLE_APP_START_FAILED)
        val appStartData = msg.obj as AppStartData
        appStartData.inListener?.onAppStartFailure(appStartData.outMessage)
        registerSessionPulse()
    }

    /**
     * Carries quizzes from the background thread to handleGetQuizzesSuccess, both from app start
     * and from the session pulse.
     */
    private class QuizData {
        var outQuizzes: List<Quiz>? = null
    }

    // Work is posted as messages to the background handler; results go back to the foreground handler.
    class OnDemandWatchlistItemData {
        /**
         * inItemIds holds the watchlist ids to fetch; outItems starts empty and is filled on the
         * background thread before the success message is posted.
         */
        var inListener: IOnDemandItemTaskListener? = null
        var inItemIds: List<Long>? = null
        val outItems: MutableList<OnDemandItem> = ArrayList()
        var outMessage: String? = null
    }


    /**
     * Merges app data into Session inside a lock on Session::class. A null list leaves the stored
     * value as it is. It rebuilds the main group list and picks the data request URL and query
     * string; the on-demand genre types are handed over afterwards in a separate lock on
     * OnDemandOverseer::class.
     */
    private fun synchronize(
        genres: List<Genre>?,
        channels: List<Channel>?,
        channelGroups: List<ChannelGroup>?,
        dataRequestUrl: String?,
        dataRequestUrlQS: String?,
        genreBasePath: String?,
        channelBasePath: String?
    ) {

        logMe("synchronize appData")

        /* session settings */

        synchronized(Session::class) {

            /* using session update methods to distribute events */

            if (channels != null) {
                // updateValue is used instead of plain assignment, so observers of these Session
                // values are told about the change.
                Session.channels.updateValue(channels)
            }

            if (genres != null) {
                Session.genres.updateValue(genres)
            }

            if (channelGroups != null) {
                Session.mainChannelGroups.updateValue(channelGroups)
            }

            /* predefined channel group for main menu */

            val allGroups = ArrayList<ChannelGroup>().also {
                // The list order is fixed: USER first, then ALL_MAIN, then the server's groups.
                // Example: channels with ids 3 and 7 and one server group A give [USER,
                // ALL_MAIN(3,7), A].
                it.add(ChannelGroup.USER)

                // ALL_MAIN is a shared object whose channelIds are overwritten on every call; with
                // null channels it gets an empty array.
                ChannelGroup.ALL_MAIN.also { group ->

                    group.channelIds = 
                        ArrayList<Int>().also { channelIds ->
                            if (channels != null)
                                channels.forEach { channel ->
                                    channelIds.add(channel.id)
                                }
                        }.toIntArray()
                    

                    it.add(group)
                }

                if (!channelGroups.isNullOrEmpty()) {
                    it.addAll(channelGroups)
                }
            }

            // mainAllChannelGroups is replaced as a whole even when channelGroups is null, because
            // USER and ALL_MAIN are always rebuilt.
            Session.mainAllChannelGroups.updateValue(allGroups)

            /* lookup */

            var requestUrl : String? = dataRequestUrl

            // a request url that points at the root url itself is dropped
            if (!requestUrl.isNullOrBlank()) {
                // A URL with an empty path is given "/" before the comparison. A URL that names
                // only the server root then equals Uri.parse(urlRoot) and is dropped to null,
                // which Session.dataRequestUrl then holds.
                Uri.parse(requestUrl).also { uri ->
                    if (uri.path.isNullOrBlank()) {
                        uri.buildUpon().path("/").build()
                    } else {
                        uri
                    }.also { normalizedUri ->

                        if (normalizedUri == Uri.parse(urlRoot)) {
                            requestUrl = null
                        }
                    }
                }
            }

            // The query string from app data wins; when it is blank, the epgdata string resource
            // is used, and a blank resource leaves it null.
            var requestUrlQS : String? = dataRequestUrlQS

            if (requestUrlQS.isNullOrBlank()) {
                ContextProvider.anyContext.getString(R.string.user_agent_qs_epgdata).also {
                    requestUrlQS = if (it.isNotBlank()) it else null
                }
            }

            // A displayDensity parameter is appended only if none is there yet. Example: "a=1" at
            // 320 dpi becomes "a=1&displayDensity=200"; "a=1&" at 160 dpi becomes
            // "a=1&displayDensity=199"; "x=2&displayDensity=199" stays unchanged.
            if (!requestUrlQS.isNullOrBlank() && !requestUrlQS!!.startsWith("displayDensity=") && requestUrlQS!!.indexOf("&displayDensity=") < 0) {
                if (!requestUrlQS!!.endsWith("&")) {
                    requestUrlQS += "&"
                }
                requestUrlQS += if (ContextProvider.anyContext.resources.displayMetrics.densityDpi < 200) "displayDensity=199" else "displayDensity=200"
            }

            // Both values are set inside the lock, so another thread that also locks
            // Session::class sees the URL and query string of the same call.
            Session.dataRequestUrl = requestUrl
            Session.dataRequestUrlQS = requestUrlQS
        }

        /* on demand handling */

        synchronized(OnDemandOverseer::class) {

            // Only a non-empty genre list is handed on, so an app-data response without genres
            // keeps the on-demand genre types from before.
            if (!genres.isNullOrEmpty()) {
                OnDemandOverseer.handoverGenreTypes(genres)
            }
        }
    }

    /**
     * Merges user data; every parameter is optional and a null one leaves that part untouched.
     * Callers use named arguments to update a single part, for example only the on-demand
     * watchlist after a change.
     */
    private fun synchronize(
        channelGroups: List<ChannelGroup>? = null,
        watchItems: List<WatchItem>? = null,
        userProfile: UserProfile? = null,
        onDemandWatchItems: List<Long>? = null,
    ) {

        logMe("synchronize userSettings")

        /* session settings */

        if (channelGroups != null) {
            // Only the first group in the server's list is used, as the user's channel group; any
            // further groups are ignored.
            val selectedChannelGroup = if (channelGroups.isNotEmpty()) channelGroups[0] else null
            val userChannelGroup = Session.getUserChannelGroup()

            if (selectedChannelGroup != null) {
                if (selectedChannelGroup.channelIds.isNotEmpty()) {
                    // retain is given Session.channels, which must already be set by the app-data
                    // merge, and it only runs for a group that has channel ids. Skipping it for an
                    // empty group keeps an empty selection empty.
                    selectedChannelGroup.retain(Session.channels.value!!)
                }
                // The user group is updated in place rather than replaced, so the entry inside
                // mainAllChannelGroups changes; triggerSelfUpdate then notifies observers of that
                // list.
                userChannelGroup.update(selectedChannelGroup)
            }

            // A fresh edit copy is made from the merged group and the old snapshot is cleared, so
            // a pending edit is not saved over the server's state.
            Session.mainAllChannelGroups.triggerSelfUpdate()
            Session.editUserChannelGroup.updateValue(Session.getUserChannelGroup().edit())
            Session.editUserChannelGroupSnapShot.updateValue(null)
            // The merged user group is written to preferences, so loadLocalData at the next start
            // begins from it.
            saveLocalData()
        }

        /* watch items */

        if (watchItems != null) {
            // Replaces the watch items with the server's list; the shown code does not refresh
            // WatchItemManager here, and handleAppStartSuccess calls refresh itself afterwards.
            WatchItemManager.updateItems(ContextProvider.anyContext, watchItems.toTypedArray(), true)
        }

        /* user profile model */

        if (userProfile != null) {
            // An existing profile object is updated in place, keeping its observers and any edit
            // copy; only when there was none is the new profile set and the edit copy reset.
            val oldUserProfile = Session.userProfile.value

            if (oldUserProfile != null) {
                oldUserProfile.update(userProfile)
                Session.userProfile.triggerSelfUpdate()
            } else {
                Session.userProfile.updateValue(userProfile)
                Session.editUserProfile.updateValue(null)
            }
        }

        /* on demand watchlist */

        if (onDemandWatchItems != null) {
            // The server's on-demand watchlist replaces the local one in OnDemandOverseer.
            OnDemandOverseer.setOnDemandWatchList(onDemandWatchItems)
        }
    }

    /**
     * onDemandDataTaskStarted fires on the caller's thread before the request is queued; success
     * or failure later reaches the listener on the main thread.
     */
    fun getOnDemandData(listener: IOnDemandDataTaskListener? = null) {

        logMe("getOnDemandData()")

        // The task fills this object's out* lists directly, so the same instance is passed to the
        // task and on to the foreground handler.
        val data = OnDemandData()

        data.inListener = listener

        listener?.onDemandDataTaskStarted()

        // 44: load on-demand data in the background
        Message.obtain(backgroundHandler, ON_DEMAND_DATA, data).sendToTarget()
    }

    /**
     * Runs on the background thread; a cancelled task counts as a failure, and the message falls
     * back to the default request error when the task has none.
     */
    private fun handleOnDemandData(msg: Message) {

        logMe("handleOnDemandData()")

        // The safe cast followed by !! fails with an exception for any other object type, just as
        // a plain cast would.
        val data = (msg.obj as? OnDemandData)!!
        val task = OnDemandTaskData(data)

        logMe("handleOnDemandData(), execute task")

        task.execute(2)

        if (task.isCancelled() || task.isError) {

            logMe("handleOnDemandData(), task failed with error = ${task.errorMessage}")

            data.outMessage = Helper.selectNotEmpty(
                task.errorMessage,
                ContextProvider.anyContext.getString(R.string.error_default_request)
            )

            // 46: on-demand data failure
            Message.obtain(foregroundHandler, ON_DEMAND_DATA_FAILED, data).sendToTarget()

            return
        }

        logMe("handleOnDemandData(), task succeeded")

        // 45: on-demand data success
        Message.obtain(foregroundHandler, ON_DEMAND_DATA_SUCCESS, data).sendToTarget()
    }

    /**
     * Hands the filter lists filled by OnDemandTaskData to the listener in a fixed order: image
     * server, provider base path, offer types, languages, providers, genres, categories, sort
     * fields, resolutions.
     */
    private fun handleOnDemandTaskSuccess(msg: Message) {

        logMe("handleOnDemandDataSuccess()")

        (msg.obj as? OnDemandData)?.also { data ->

            data.inListener?.onDemandDataTaskSuccess(
                data.outImageServer,
                data.outProviderBasePath,
                data.outOfferTypes,
                data.outLanguages,
                data.outProviders,
                data.outGenres,
                data.outCategories,
                data.outSortFields,
                data.outResolutions,
            )
        }
    }

    /**
     * The listener always gets -1 as the error code; only the message tells failures apart.
     */
    private fun handleOnDemandTaskFailure(msg: Message) {

        logMe("handleOnDemandDataFailure()")

        (msg.obj as? OnDemandData)?.also { data ->

            data.inListener?.onDemandDataTaskFailure(
                -1,
                data.outMessage
            )
        }
    }

    /**
     * inRequestParams is forced non-null on the background thread, so a null value only fails
     * there, after onDemandItemTaskStarted has already fired.
     */
    fun getOnDemandItems(
        inType: Int,
        inRequestParams: String?,
        inInitialRequest: Boolean,
        inListener: IOnDemandItemTaskListener?
    ) {

        logMe("getOnDemandItems()")

        inListener?.onDemandItemTaskStarted()

        // inInitialRequest is passed to the task and returned to the listener unchanged, so the
        // caller can tell the first page of a request from a follow-up page.
        val data = OnDemandItemData().also {
            it.inListener = inListener
            it.inType = inType
            it.inRequestParams = inRequestParams
            it.inInitialRequest = inInitialRequest
        }

        // 47: load on-demand items in the background
        Message.obtain(backgroundHandler, ON_DEMAND_ITEMS, data).sendToTarget()
    }

    /**
     * Runs on the background thread and builds an OnDemandTaskItems task from the holder's type,
     * request string and initial flag.
     */
    private fun handleOnDemandItems(msg: Message) {

        logMe("handleOnDemandItems()")

        val data = msg.obj as OnDemandItemData

        val task = OnDemandTaskItems(data.inType, data.inRequestParams!!, data.inInitialRequest)

        logMe("handleOnDemandItems(), execute task")

        task.execute(2)

        if (task.isCancelled() || task.isError) {
            data.outMessage = Helper.selectNotEmpty(
                task.errorMessage,
                ContextProvider.anyContext.getString(R.string.error_default_request)
            )
            // 49: on-demand items failure
            Message.obtain(foregroundHandler, ON_DEMAND_ITEMS_FAILED, data).sendToTarget()
            return
        }

        /* redispatch */
        data.outItems.addAll(task.outItems)
        // outRequestFinished comes from the task and goes back to the listener with the items.
        data.outRequestFinished = task.outRequestFinished
        // 48: on-demand items success
        Message.obtain(foregroundHandler, ON_DEMAND_ITEMS_SUCCESS, data).sendToTarget()
    }

    /**
     * Runs on the main thread and passes the items, the finished flag and the initial-request flag
     * to the listener.
     */
    private fun handleOnDemandItemsSuccess(msg: Message) {

        (msg.obj as? OnDemandItemData)?.also { data ->

            data.inListener?.onDemandItemTaskSuccess(
                data.outItems,
                data.outRequestFinished,
                data.inInitialRequest
            )
        }
    }

    /**
     * Like the other on-demand failures, the listener gets -1 as the code and the text saved on
     * the background thread.
     */
    private fun handleOnDemandItemsFailure(msg: Message) {

        (msg.obj as? OnDemandItemData)?.also { data ->

            data.inListener?.onDemandItemTaskFailure(
                -1,
                data.outMessage
            )
        }
    }

    /**
     * An empty id list fails at once on the caller's thread, right after onDemandItemTaskStarted,
     * and sends no request.
     */
    fun getOnDemandWatchlistItems(inItems: List<Long>, inListener: IOnDemandItemTaskListener? = null) {

        logMe("getOnDemandWatchlistItems()")

        inListener?.onDemandItemTaskStarted()

        if (inItems.isEmpty()) {

            logMe("getOnDemandWatchlistItems(), no items, skip")

            inListener?.onDemandItemTaskFailure(
                -1,
                ContextProvider.anyContext.getString(R.string.error_no_on_demand_watch_items_found)
            )

            return
        }

        val data = OnDemandWatchlistItemData()

        data.inListener = inListener
        data.inItemIds = inItems

        // 53: load on-demand watchlist items in the background
        Message.obtain(backgroundHandler, ON_DEMAND_WATCHLIST_ITEMS, data).sendToTarget()
    }

    /**
     * Builds the body {"ids":[…]} from the ids and sends it through OnDemandTaskItems as an
     * initial request of type 0; for example ids 11 and 12 give {"ids":[11,12]}.
     */
    private fun handleOnDemandWatchListItems(msg: Message) {

        logMe("handleOnDemandWatchListItems(), start")

        val data = msg.obj as OnDemandWatchlistItemData

        JsonStringer()
            .beginObject()
            .name("ids")
            .beginArray().also { j ->
                data.inItemIds!!.forEach { id -> j.value(id) }
            }
            .endArray()
            .endObject()
        .toString().also { body ->

            val task = OnDemandTaskItems(0, body, true)

            logMe("handleOnDemandWatchListItems(), execute task")

            task.execute(2)

            if (task.isError || task.isCancelled()) {
                data.outMessage = Helper.selectNotEmpty(
                    task.errorMessage,
                    ContextProvider.anyContext.getString(R.string.error_default_request)
                )
                // 55: on-demand watchlist items failure
                Message.obtain(foregroundHandler, ON_DEMAND_WATCHLIST_ITEMS_FAILED, data).sendToTarget()
                return
            }

            /* redispatch */
            data.outItems.addAll(task.outItems)
            // 54: on-demand watchlist items success
            Message.obtain(foregroundHandler, ON_DEMAND_WATCHLIST_ITEMS_SUCCESS, data).sendToTarget()
        }
    }

    /**
     * The watchlist is fetched in one request, so the listener is told the request is finished and
     * that it was the initial one.
     */
    private fun handleOnDemandWatchlistItemsSuccess(msg: Message) {

        logMe("handleOnDemandWatchlistItemsSuccess()")

        (msg.obj as? OnDemandWatchlistItemData)?.also { data ->

            data.inListener?.onDemandItemTaskSuccess(
                data.outItems,
                true,
                true
            )
        }
    }

    /**
     * Passes -1 and the saved message on to the listener on the main thread.
     */
    private fun handleOnDemandWatchlistItemsFailure(msg: Message) {

        logMe("handleOnDemandWatchlistItemsFailure()")

        (msg.obj as? OnDemandWatchlistItemData)?.also { data ->

            data.inListener?.onDemandItemTaskFailure(
                -1,
                data.outMessage
            )
        }
    }

	/**#############################################################################################
	 * On-Demand-Details
	 * 50	- request0
	 * 51	- request0.success
	 * 52	- request0.failure
	###############################################################################################*/

	/**#############################################################################################
	 * Meine Sendungen
	 * 23	- request0
	 * 24	- request0.success
	 * 25	- request0.failure
	###############################################################################################*/

	fun modifyOnDemandWatchlist(id: Long, add: Boolean, listener: IOnDemandWatchlistModifyTaskListener?): ModificationResult {
		// Decides locally where it can and returns that result at once. NOTHING means the item is
		// already in the wanted state, LIMIT_REACHED means an add with 100 or more entries, and a
		// change without a session is applied offline. Only a real change with a session goes to
		// the server; the caller then gets INVALID back, and the final outcome arrives through the
		// listener.
		logMe("modifyOnDemandWatchlist()")

		var outResult: ModificationResult

		listener?.onDemandWatchlistModifyTaskStarted(id)

		if (-1L == id) {
			logMe("modifyOnDemandWatchlist(), failed invalid id")

			listener?.onDemandWatchlistModifyTaskFailure(-1, null, ModificationResult.FAILURE, id)

			return ModificationResult.FAILURE
		}

		// The session is checked here, on the caller's thread; handleModifyOnDemandWatchlist
		// checks again, because the session can end before the message is handled.
		val isLoggedIn = Session.hasUserSession()

		// Worked cases: adding an id already listed gives NOTHING; removing an id not listed gives
		// NOTHING; adding to a list of 100 gives LIMIT_REACHED; anything else is INVALID for now.
		// The list value is force-unwrapped, so the watchlist must be set before the first add.
		outResult =
			if ((add && OnDemandOverseer.hasOnDemandWatchItemById(id)) ||
				(!add && !OnDemandOverseer.hasOnDemandWatchItemById(id))) ModificationResult.NOTHING
			else if (add && 100 <= OnDemandOverseer.onDemandWatchList.value!!.size) ModificationResult.LIMIT_REACHED
			else ModificationResult.INVALID

		// Without a user session the change is made only in OnDemandOverseer, and its result
		// replaces INVALID.
		if (ModificationResult.INVALID == outResult && !isLoggedIn) {
			logMe("modifyOnDemandWatchlist(), handle without session")
			outResult = OnDemandOverseer.modifyOnDemandWatchList(id, add)
		}

		// Any non-FAILURE local result, including NOTHING and LIMIT_REACHED, goes to the
		// listener's success callback; the listener has to read the result to tell them apart.
		if (ModificationResult.INVALID != outResult) {
			logMe("modifyOnDemandWatchlist(), done offline")

			when {
				null == listener -> Unit
				ModificationResult.FAILURE != outResult -> listener.onDemandWatchlistModifyTaskSuccess(outResult, id)
				else -> listener.onDemandWatchlistModifyTaskFailure(-1, null, outResult, id)
			}
		}
		else {
			// With a session, the change is queued for the background thread, and the INVALID
			// returned below tells the caller that the outcome is still open.
			logMe("modifyOnDemandWatchlist(), prepare online handling")

			val data = OnDemandWatchlistModifyData()

			data.inListener = listener
			data.inItemId = id
			data.inAdd = add

			Message.obtain(backgroundHandler, MODIFY_ON_DEMAND_WATCHLIST, data).sendToTarget()
		}

		return outResult
	}

	/**
	 * Runs on the background thread. With a session the server makes the change; without one it
	 * falls back to the same offline change as in modifyOnDemandWatchlist.
	 */
	private fun handleModifyOnDemandWatchlist(msg: Message) {
		logMe("handleModifyOnDemandWatchlist()")

		val data = msg.obj as OnDemandWatchlistModifyData

		when (Session.hasUserSession()) {
			true -> {
				logMe("handleModifyOnDemandWatchlist(), handle online")

				val task = OnDemandTaskWatchlistModify(data.inAdd, data.inItemId)

				logMe("handleModifyOnDemandWatchlist(), execute task")
				task.execute(2)

				// The server's watchlist is kept even from a failed task, so the failure handler
				// can still merge whatever list came back.
				data.outItems = task.outWatchItemIds

				// On a failed or cancelled task, the failure message is posted only when there is
				// a returned list or a listener to tell.
				when {
					task.isError || task.isCancelled() -> {
						when {
							null != data.outItems || null != data.inListener -> {
								data.outMessage = Helper.selectNotEmpty(task.errorMessage, ContextProvider.anyContext.getString(R.string.error_default_request))
								Message.obtain(foregroundHandler, MODIFY_ON_DEMAND_WATCHLIST_FAILURE, data).sendToTarget()
							}
						}
					}
					else -> {
						// The server made the change asked for; without this the listener would get
						// INVALID for a change that worked.
						data.outResult = if (data.inAdd) ModificationResult.ADDED else ModificationResult.REMOVED
						Message.obtain(foregroundHandler, MODIFY_ON_DEMAND_WATCHLIST_SUCCESS, data).sendToTarget()
					}
				}
			}
			else -> {
				logMe("handleModifyOnDemandWatchlist(), handle offline")

				// Offline, OnDemandOverseer's result is sent as success unless it is FAILURE;
				// without a listener nothing is posted.
				data.outResult = OnDemandOverseer.modifyOnDemandWatchList(data.inItemId, data.inAdd)

				when {
					null == data.inListener -> Unit
					ModificationResult.FAILURE != data.outResult -> Message.obtain(foregroundHandler, MODIFY_ON_DEMAND_WATCHLIST_SUCCESS, data).sendToTarget()
					else -> Message.obtain(foregroundHandler, MODIFY_ON_DEMAND_WATCHLIST_FAILURE, data).sendToTarget()
				}
			}
		}
	}

	/**
	 * Merges the server's watchlist when one came back, then reports outResult, which is ADDED or
	 * REMOVED after a server change or the offline result otherwise.
	 */
	private fun handleModifyOnDemandWatchlistSuccess(msg: Message) {
		logMe("handleModifyOnDemandWatchlistSuccess()")

		val data = msg.obj as OnDemandWatchlistModifyData

		// The offline path leaves outItems null, so the local list is not overwritten there.
		when {
			null == data.outItems -> Unit
			else -> synchronize(onDemandWatchItems = data.outItems)
		}

		data.inListener?.onDemandWatchlistModifyTaskSuccess(data.outResult, data.inItemId)
	}

	/**
	 * A failure can still carry the server's current list, which is merged so the local watchlist
	 * matches the server even though the change failed.
	 */
	private fun handleModifyOnDemandWatchlistFailure(msg: Message) {
		logMe("handleModifyOnDemandWatchlistFailure()")

		val data = msg.obj as OnDemandWatchlistModifyData

		when {
			null == data.outItems -> Unit
			else -> synchronize(onDemandWatchItems = data.outItems)
		}

		data.inListener?.onDemandWatchlistModifyTaskFailure(0, data.outMessage, ModificationResult.FAILURE, data.inItemId)
	}

	/**
	 * onDemandDetailTaskStarted fires here on the caller's thread; an id of -1 fails at once with
	 * a fixed message and no request.
	 */
	fun getOnDemandDetail(itemId: Long, listener: IOnDemandDetailTaskListener? = null) {
		logMe("getOnDemandDetail()")

		listener?.onDemandDetailTaskStarted(itemId)

		if (-1L == itemId) {
			logMe("getOnDemandDetail(), invalid itemId")

			listener?.onDemandDetailTaskFailure(itemId, -1, "Invalid itemId")
		}
		else {
			// Valid ids are queued for the background handler; handleGetOnDemandDetail runs the
			// detail task there.
			OnDemandDetailData().also { data ->
				data.inItemId = itemId
				data.inOnDemandDetailListener = listener

				Message.obtain(backgroundHandler, GET_ON_DEMAND_DETAIL, data).sendToTarget()
			}
		}
	}

	/**
	 * Runs on the background thread and fetches one item's detail.
	 */
	private fun handleGetOnDemandDetail(msg: Message) {
		logMe("handleGetOnDemandDetail()")

		val data = msg.obj as OnDemandDetailData

		// The listener gets a second started callback here, this time from the background thread,
		// so a listener that touches views must not rely on being on the main thread for it.
		data.inOnDemandDetailListener?.onDemandDetailTaskStarted(data.inItemId)

		val task = OnDemandTaskDetail(data.inItemId)

		logMe("handleGetOnDemandDetail(), execute task")
		task.execute(2)

		// A cancelled task is treated like an error; outItem is only set on success.
		when {
			task.isError || task.isCancelled() -> {
				data.outMessage = Helper.selectNotEmpty(task.errorMessage, ContextProvider.anyContext.getString(R.string.error_default_request))
				Message.obtain(foregroundHandler, GET_ON_DEMAND_DETAIL_FAILED, data).sendToTarget()
			}
			else -> {
				data.outItem = task.outItem
				Message.obtain(foregroundHandler, GET_ON_DEMAND_DETAIL_SUCCESS, data).sendToTarget()
			}
		}
	}

	/**
	 * outItem is cast to the non-null OnDemandItem, so the success path counts on the task having
	 * set an item.
	 */
	private fun handleGetOnDemandDetailSuccess(msg: Message) {
		logMe("handleGetOnDemandDetailSuccess()")

		val data: OnDemandDetailData? = (msg.obj as? OnDemandDetailData)

		if (null != data) {
			data.inOnDemandDetailListener?.onDemandDetailTaskSuccess(data.inItemId, data.outItem as OnDemandItem)
		}
	}

	/**
	 * The item id is passed back with the failure so the listener can match it to its request.
	 */
	private fun handleGetOnDemandDetailFailure(msg: Message) {
		logMe("handleGetOnDemandDetailFailure()")

		val data = msg.obj as OnDemandDetailData

		data.inOnDemandDetailListener?.onDemandDetailTaskFailure(data.inItemId, -1, data.outMessage)
	}

	/**
	 * Follows the same pattern as modifyOnDemandWatchlist for broadcast watch items. It returns a
	 * local result at once where it can, and falls back to broadcast details when there is no
	 * session. Only server-side changes return INVALID to the caller and finish later in
	 * handleModifyWatchItemSuccess or handleModifyWatchItemFailure.
	 */
	fun modifyWatchItem(itemId: Long, channelId: Int, rememberType: RememberType, listener: IWatchItemModifyTaskListener? = null): ModificationResult {
		logMe("modifyWatchItem()")

		var outResult: ModificationResult

		listener?.onWatchItemModifyTaskStarted(itemId)

		// An id of -1 fails at once; the listener gets started and then failure on the caller's
		// thread.
		if (-1L == itemId) {
			logMe("modifyWatchItem(), failed invalid id")

			listener?.onWatchItemModifyTaskFailure(-1, null, ModificationResult.FAILURE, itemId)

			return ModificationResult.FAILURE
		}

		val context = ContextProvider.anyContext
		val isLoggedIn = Session.hasUserSession()

		// For an item not yet remembered: a request to forget it gives NOTHING, a full list gives
		// LIMIT_REACHED, and otherwise the item must be added (INVALID). For an item already
		// remembered, the change is made locally when there is no session or the type still
		// remembers it; only forgetting it with a session goes to the server.
		outResult = when {
			null == WatchItemManager.getUserWatchItemById(itemId) -> {
				when {
					!rememberType.remember -> ModificationResult.NOTHING
					WatchItemManager.itemCount >= AppConfig.watchItemLimit -> ModificationResult.LIMIT_REACHED
					else -> ModificationResult.INVALID
				}
			}
			// A logged-in user who only changes the remember type of an existing item has it
			// applied locally, with no server request.
			!isLoggedIn || rememberType.remember -> WatchItemManager.setWatchItem(context, itemId, channelId, rememberType)
			else -> ModificationResult.INVALID
		}

		// Without a session a new item has no local record yet, so the broadcast's details are
		// looked up to create one.
		if (ModificationResult.INVALID == outResult && !isLoggedIn) {
			logMe("modifyWatchItem(), handle without session")

			// The numbers and flags passed here pick what BroadcastData.obtain looks up; only
			// itemId changes between calls.
			val broadcastData = BroadcastData.obtain(
				3, 0, false, false,
				IntArray(0), 0, itemId, null, 0, 0, false, 0, null, null, null, null, LongArray(0), 0, 0, 0)

			// When the details are not yet loaded, outResult stays INVALID and the change goes to
			// the background handler, which waits for the data there.
			when {
				null == broadcastData -> Unit
				!broadcastData.isDone() || null == broadcastData.outBroadcast -> logMe("modifyWatchItem(), cannot find broadcast detail data for broadcastId = ${itemId.toString()}")
				else -> {
					logMe("modifyWatchItem(), call watchItemManager.setWatchItem()")

					outResult = WatchItemManager.setWatchItem(context, broadcastData.outBroadcast, rememberType)
				}
			}
		}

		// Every result other than INVALID ends here; the list is refreshed only when something
		// changed, meaning not for NOTHING or FAILURE.
		if (ModificationResult.INVALID != outResult) {
			logMe("modifyWatchItem(), done offline")

			when {
				null == listener -> Unit
				ModificationResult.FAILURE != outResult -> listener.onWatchItemModifyTaskSuccess(outResult, itemId)
				else -> listener.onWatchItemModifyTaskFailure(-1, null, outResult, itemId)
			}

			when {
				ModificationResult.NOTHING == outResult || ModificationResult.FAILURE == outResult -> Unit
				else -> WatchItemManager.refresh(context, false)
			}
		}
		else {
			// The channel id and remember type are stored in the holder for the background thread;
			// the offline success handler passes -1 as the channel id.
			logMe("modifyWatchItem(), prepare online handling")

			val data = WatchItemData()

			data.inListener = listener
			data.inItemId = itemId
			data.inChannelId = channelId
			data.inRememberType = rememberType

			Message.obtain(backgroundHandler, MODIFY_WATCH_ITEM, data).sendToTarget()
		}

		return outResult
	}

	/**
	 * With a session, it posts add or remove to the server and keeps the returned watch list.
	 * Without one, it finds the broadcast details, waiting for them if needed, and posts success
	 * with the broadcast or failure.
	 */
	private fun handleModifyWatchItem(msg: Message) {
		logMe("handleModifyWatchItem()")

		val data = msg.obj as WatchItemData

		when {
			Session.hasUserSession() -> {
				logMe("handleModifyWatchItem(), handle with session")

				SessionTaskRemember().also { task ->
					task.inTaskUrl = urlWatchItem

					// "add" is sent only for a remember type that remembers; a null or
					// non-remembering type sends "remove".
					val postData = Helper.toDataMap(
						"action", if (null != data.inRememberType && data.inRememberType!!.remember) "add" else "remove",
						"id", data.inItemId.toString())!!

					task.post(Helper.mapToPostData(postData))

					logMe("handleModifyWatchItem(), execute task")
					task.execute(2)

					// The server's list is kept even when the task failed, so the failure handler
					// can merge it.
					data.outItems = task.outWatchItems

					// Success or failure is posted only when there is a returned list or a
					// listener to tell; otherwise there is nothing to do on the main thread.
					when {
						task.isError || task.isCancelled() -> {
							when {
								null != data.outItems || null != data.inListener -> {
									data.outMessage = Helper.selectNotEmpty(task.processingErrorMsg, task.outMessage, ContextProvider.anyContext.getString(R.string.error_default_request))
									Message.obtain(foregroundHandler, MODIFY_WATCH_ITEM_FAILED, data).sendToTarget()
								}
							}
						}
						else -> {
							when {
								null != data.outItems || null != data.inListener -> Message.obtain(foregroundHandler, MODIFY_WATCH_ITEM_SUCCESS, data).sendToTarget()
							}
						}
					}
				}
			}
			else -> {
				logMe("handleModifyWatchItem(), handle no session")

				// Same lookup as in modifyWatchItem; by now the data may have loaded, so the check
				// runs again.
				val broadcastData = BroadcastData.obtain(
					3, 0, false, false,
					IntArray(0), 0, data.inItemId, null, 0, 0, false, 0, null, null, null, null, LongArray(0), 0, 0, 0)


				when {
					null == broadcastData -> {
						logMe("handleModifyWatchItem(), error no broadcastData")

						Message.obtain(foregroundHandler, MODIFY_WATCH_ITEM_FAILED, data).sendToTarget()
					}
					// A lookup that is done but found no broadcast counts as failure, since no
					// watch item can be built without it.
					broadcastData.isDone() -> {
						when {
							null == broadcastData.outBroadcast -> {
								logMe("handleModifyWatchItem(), done but no broadcast found")

								Message.obtain(foregroundHandler, MODIFY_WATCH_ITEM_FAILED, data).sendToTarget()
							}
							else -> {
								logMe("handleModifyWatchItem(), done and broadcast found")

								data.outBroadcast = broadcastData.outBroadcast

								Message.obtain(foregroundHandler, MODIFY_WATCH_ITEM_SUCCESS, data).sendToTarget()
							}
						}
					}
					else -> {
						// The listener is added before enqueue so a quick result is not missed.
						// The callbacks post to the foreground handler, so the result takes the
						// same path whichever thread the callbacks run on.
						logMe("handleModifyWatchItem(), no data available -> request broadcastData")

						broadcastData.addListener(object: IBroadcastDataListener {
							override fun onBroadcastDataUpdate(result: BroadcastData) {
								logMe("handleModifyWatchItem().onBroadcastDataProgress()")
							}

							override fun onBroadcastDataDone(result: BroadcastData) {
								logMe("handleModifyWatchItem().onBroadcastDataSuccess()")

								result.outBroadcast?.let { broadcast ->
									logMe("handleModifyWatchItem(), done and broadcast found")

									data.outBroadcast = broadcast
									Message.obtain(foregroundHandler, MODIFY_WATCH_ITEM_SUCCESS, data).sendToTarget()
								} ?: run {
									logMe("handleModifyWatchItem(), done but no broadcast found")
									Message.obtain(foregroundHandler, MODIFY_WATCH_ITEM_FAILED, data).sendToTarget()
								}
							}

							override fun onBroadcastDataFailed(result: BroadcastData, msg: String?, state: Int) {
								logMe("handleModifyWatchItem().onBroadcastDataFailure()")

								Message.obtain(foregroundHandler, MODIFY_WATCH_ITEM_FAILED, data).sendToTarget()
							}
						})

						broadcastData.enqueue()
					}
				}
			}
		}
	}

    /**
     * Runs on the main thread and works out the result reported to the listener. With a broadcast,
     * setWatchItem's result is used as it is; otherwise CHANGED becomes ADDED when the item was
     * not remembered before, and NOTHING becomes ADDED or REMOVED from the wanted type.
     */
    private fun handleModifyWatchItemSuccess(msg: Message) {
        logMe("handleModifyWatchItemSuccess()")

        val data = msg.obj as WatchItemData
        var res = ModificationResult.INVALID

        // The old remember type is read before the server list is merged, because the merge can
        // change it.
        val oldMode: RememberType = WatchItemManager.getRememberType(ContextProvider.anyContext, data.inItemId)
        val ctx: Context = ContextProvider.anyContext
        // The server's list replaces the local one first, so the following setWatchItem works on
        // the server's state.
        if (data.outItems != null) {
            synchronize(watchItems = data.outItems)
        }

        res = if (data.outBroadcast != null) {
            WatchItemManager.setWatchItem(
                    ctx,
                    data.outBroadcast,
                    data.inRememberType
            )
        } else {
            // Example: a new item merged from the server gives NOTHING from setWatchItem, because
            // it is already in place; with a remembering type it is reported as ADDED.
            WatchItemManager.setWatchItem(
                    ctx,
                    data.inItemId,
                    -1,
                    data.inRememberType
            ).let {
                if (ModificationResult.CHANGED == it) {
                    if (!oldMode.remember) {
                        ModificationResult.ADDED
                    } else
                        ModificationResult.CHANGED
                } else if (ModificationResult.NOTHING == it) {
	                when (data.inRememberType?.remember) {
                        true -> ModificationResult.ADDED
                        else -> ModificationResult.REMOVED
                    }
                } else it
            }
        }
        data.inListener?.onWatchItemModifyTaskSuccess(res, data.inItemId)
    }

    /**
     * A failed change still merges any list the server sent back, and reports FAILURE with -1 and
     * the saved message.
     */
    private fun handleModifyWatchItemFailure(msg: Message) {
        logMe("handleModifyWatchItemFailure()")

        val data = msg.obj as WatchItemData

        if (data.outItems != null) {
            synchronize(watchItems = data.outItems)
        }
        data.inListener?.onWatchItemModifyTaskFailure(
                -1,
                data.outMessage,
                ModificationResult.FAILURE,
                data.inItemId
        )

    }

    /**
     * The pulse is stopped during login so it cannot send its own login or settings request while
     * this one runs; every end of the login flow that calls registerSessionPulse starts it again.
     */
    fun doLogin(username: String, password: String, listener: ILoginLogoutProgressListener? = null) {
        logMe("doLogin()")
        val data = LoginLogoutData()
        data.inUsername = username
        data.inPassword = password
        data.inListener = listener
        unregisterSessionPulse()
        Message.obtain(backgroundHandler, MESSAGE_LOGIN, data).sendToTarget()
    }

    /**
     * Runs on the background thread: log in, install the new cookie, then load the account's
     * settings. Either failure ends the flow with MESSAGE_LOGIN_FAILURE, and nothing is written to
     * Session or preferences yet.
     */
    private fun handleLogin(msg: Message) {
        logMe("handleLogin()")
        val data = msg.obj as LoginLogoutData
        val ctx = ContextProvider.anyContext

        // 1. Login
        val login = SessionTaskLogin(data.inUsername, data.inPassword)
        logMe("handleLogin(), execute login")
        login.execute(2, context = ctx)

        if (login.isCancelled() || login.isError) {
            logMe("handleLogin(), login failed, error = ${login.errorMessage}")
            data.outMessage = login.errorMessage
            Message.obtain(foregroundHandler, MESSAGE_LOGIN_FAILURE, data).sendToTarget()
            return
        } else {
            logMe("handleLogin(), login success")
        }

        // Example: a 1800-second session gives outSessionDurationMillis 1,800,000, and the timeout
        // is that many milliseconds after the current elapsedRealtime.
        data.outSessionName = login.outSessionName
        data.outSessionValue = login.outSessionValue
        data.outSessionDurationMillis = login.outSessionDurationSeconds * 1000L
        data.outSessionTimeout = SystemClock.elapsedRealtime() + data.outSessionDurationMillis

        // The cookie must be set before the settings request, which has to run under the new
        // session.
        Session.createAndAddSessionCookie(urlRoot, login.outSessionName, login.outSessionValue, true)

        // 2. Load user settings
        val session = SessionTaskUserSession()
        session.inTaskUrl = urlUserSettings
        logMe("handleLogin(), execute userSettings")
        session.execute(2, context = ctx)
        if (session.isCancelled() || session.isError) {
            logMe("handleLogin(), userSettings failed, error = ${session.errorMessage}")
            data.outMessage = session.errorMessage
            Message.obtain(foregroundHandler, MESSAGE_LOGIN_FAILURE, data).sendToTarget()
            return
        } else {
            logMe("handleLogin(), userSettings success")
        }

        // Merge results
        session.outWatchItems?.let {data.outWatchItems.addAll(it)}
        // The account's lists are only collected here; which lists are used is decided later, in
        // doLoginDecision or handleLoginFinish.
        session.outChannelGroups?.let {data.outChannelGroups.addAll(it)}
        session.outOnDemandWatchItems?.let {data.outOnDemandItems.addAll(it)}
        data.outUserProfile = session.outUserProfile

        // The success message only asks for a decision; the session is not saved to preferences
        // until handleLoginFinish.
        Message.obtain(foregroundHandler, MESSAGE_LOGIN_SUCCESS, data).sendToTarget()
    }

    /**
     * Finishes a login waiting on the listener's choice. Decision 1 sends the device's user group,
     * watch item ids and on-demand ids to the account, and then finishes through handleLoginSave.
     * Decision 2 finishes at once with the account's lists. Any other value reports error 4099,
     * and a failure while building the JSON reports 4100.
     */
    fun doLoginDecision(data: Any, decision: Int) {
        logMe("doLoginDecision()")
        val d = data as LoginLogoutData
        // 1: save the local settings to the account, 2: take the account's settings
        when (decision) {
            1 -> {
                try {
                    // The body is {"searchtypes":[…],"watchlist":[…],"onDemandWatchlist":[…]},
                    // built from the device's current group, watch item ids and on-demand
                    // watchlist.
                    val builder = JsonStringer()
                            .beginObject()

                    builder.name("searchtypes")
                            .beginArray()
                    Session.getUserChannelGroup().addToJsonString(builder)
                    builder.endArray()

                    builder.name("watchlist")
                            .beginArray()
                    WatchItemManager.items.forEach {
                        builder.value(it.id)
                    }
                    builder.endArray()

                    builder.name("onDemandWatchlist")
                            .beginArray()
                    OnDemandOverseer.onDemandWatchList.value!!.forEach {
                        builder.value(it)
                    }
                    builder.endArray()

                    builder.endObject()
                    // Setting inPostData marks this login as "device lists win"; handleLoginFinish
                    // checks it to skip the account's lists.
                    data.inPostData = builder.toString()
                    // Clear the lists loaded from the server
                    data.outChannelGroups.clear()
                    data.outWatchItems.clear()
                    data.outOnDemandItems.clear()

                    Message.obtain(backgroundHandler, MESSAGE_LOGIN_SAVE, data).sendToTarget()

                }
                catch (e: Throwable) {
                    e.printStackTrace()
                    // A failure at this point does not restart the pulse or reach
                    // handleLoginFinish, so nothing is saved for this login.
                    d.inListener?.onLoginFailure(Helper.buildErrorMsg(
                            ContextProvider.anyContext.getString(R.string.error_login_user_failed),
		                    4100))
                }
            }
            // Runs on the caller's thread, so the account's lists are merged there.
            2 -> handleLoginFinish(d)
            else -> d.inListener?.onLoginFailure(Helper.buildErrorMsg(
                    ContextProvider.anyContext.getString(R.string.error_login_user_failed),
                    4099))
        }
    }

    /**
     * Runs on the main thread after a good login and settings load.
     */
    private fun handleLoginSuccess(msg: Message) {
        logMe("handleLoginSuccess()")
        val data = msg.obj as LoginLogoutData

        // handleLoginFinish runs here only when there is no listener or onLoginDecision returns
        // null; otherwise the login stays open until doLoginDecision is called with this data.
        data.inListener?.onLoginDecision(data) ?: handleLoginFinish(data)
    }

    /**
     * Reports the login or settings failure and restarts the pulse; the stored session and
     * credentials are left as they were.
     */
    private fun handleLoginFailure(msg: Message) {
        logMe("handleLoginFailure()")
        val data = msg.obj as LoginLogoutData

        data.inListener?.onLoginFailure(Helper.buildErrorMsg(data.outMessage))
        registerSessionPulse()
    }

    /**
     * Completes a login on the main thread: cookie, model merge, and stored credentials with
     * auto-login on. It is reached from doLoginDecision(2), from a login with no decision, or
     * after the device lists are saved to the account.
     */
    private fun handleLoginFinish(data: LoginLogoutData) {
        logMe("handleLoginFinish()")

        logMe("handleLoginFinish(), create cookie")
        // The cookie is set again here because the decision step can run much later than the
        // background login.
        Session.createAndAddSessionCookie(urlRoot, data.outSessionName, data.outSessionValue, true)

        logMe("handleLoginFinish(), synchronize")
        // Post data carries the device's lists to the server, so the account's lists are not taken.
        val takeAccountLists = data.inPostData == null
        synchronize(if (takeAccountLists) data.outChannelGroups else null, if (takeAccountLists) data.outWatchItems else null,
                data.outUserProfile, if (takeAccountLists) data.outOnDemandItems else null)

        logMe("handleLoginFinish(), save preferences")
        // The password is stored with the username and auto-login is switched on, so later app
        // starts and pulses can log in again.
        PreferencesManager.setUserSessionValue(data.outSessionValue)
        PreferencesManager.setUserSessionName(data.outSessionName)
        PreferencesManager.setUsername(data.inUsername)
        PreferencesManager.setUserPassword(data.inPassword)
        PreferencesManager.setAutoLogin(true)
        Session.userSessionDurationMillis = data.outSessionDurationMillis
        Session.refreshUserSessionTime()

        data.inListener?.onLoginSuccess(data.outMessage)
        registerSessionPulse()
    }

    /**
     * Runs on the background thread and posts the device's lists to the account as the "data"
     * field. On failure the new server session is logged out before the failure is reported, so
     * the account is not left logged in with unsaved lists.
     */
    private fun handleLoginSave(msg: Message) {
        logMe("handleLoginSave()")
        val data = msg.obj as LoginLogoutData

        try {
            val task = SessionTaskUserSession()
            task.inTaskUrl = urlUserSettings
            // inPostData is forced non-null; it is only set by doLoginDecision(1), which is the
            // only path that posts MESSAGE_LOGIN_SAVE.
            task.post(Helper.mapToPostData(Helper.toMap("data", data.inPostData!!)!!))
	        logMe("handleLoginSave(), execute taskSettings")
	        task.execute(2)
            // Only isError is checked here; a cancelled task is not tested on its own.
            if (task.isError) {
	            logMe("handleLoginSave(), task settings failure")
	            data.outMessage = Helper.selectNotEmpty(task.errorMessage,
			            ContextProvider.anyContext.getString(R.string.error_login_save))
                SessionTaskState(urlLogout).execute(2)
                Message.obtain(foregroundHandler, MESSAGE_LOGIN_SAVE_FAILURE, data).sendToTarget()
            } else {
	            logMe("handleLoginSave(), task settings success")
                Message.obtain(foregroundHandler, MESSAGE_LOGIN_SAVE_SUCCESS, data).sendToTarget()
            }
        } catch (t: Throwable) {
	        logMe("handleLoginSave(), task settings failure")
	        t.printStackTrace()
            data.outMessage = ContextProvider.anyContext.getString(R.string.error_login_save)
            Message.obtain(foregroundHandler, MESSAGE_LOGIN_SAVE_FAILURE, data).sendToTarget()
        }
    }

    /**
     * After the save, the usual finish runs; inPostData is set, so only the profile comes from the
     * account.
     */
    private fun handleLoginSaveSuccess(msg: Message) {
        logMe("handleLoginSaveSuccess()")
        handleLoginFinish(msg.obj as LoginLogoutData)
    }

    /**
     * A failed save clears the session and turns auto-login off, so the next start does not reuse
     * this half-finished login.
     */
    private fun handleLoginSaveFailure(msg: Message) {
        logMe("handleLoginSaveFailure()")
        Session.clearUserSession()
        PreferencesManager.setAutoLogin(false)

        val data = msg.obj as LoginLogoutData
        data.inListener?.onLoginFailure(Helper.buildErrorMsg(data.outMessage))
        registerSessionPulse()
    }

    /**
     * Without a session, success is reported at once on the caller's thread and nothing is queued;
     * the pulse is left as it is.
     */
    fun doLogout(l: ILoginLogoutProgressListener? = null) {
        logMe("doLogout")
        if (!Session.hasUserSession()) l?.onLogoutSuccess(null)
        else {
            val data = LoginLogoutData().apply { inListener = l }
            unregisterSessionPulse()
            Message.obtain(backgroundHandler, MESSAGE_LOGOUT, data).sendToTarget()
        }
    }

    /**
     * Sends the logout request and ignores its result; the local session is cleared and auto-login
     * turned off in every case, and success is always posted.
     */
    private fun handleLogout(msg: Message) {
        logMe("handleLogout")
        logMe("handleLogout, execute task")
        SessionTaskState(urlLogout).execute(2)
        Session.clearUserSession()
        PreferencesManager.setAutoLogin(false)

        Message.obtain(foregroundHandler, MESSAGE_LOGOUT_SUCCESS, msg.obj as LoginLogoutData).sendToTarget()
    }

    /**
     * The profile and its edit copy are cleared on the main thread so observers see the logged-out
     * state.
     */
    private fun handleLogoutSuccess(msg: Message) {
        logMe("handleLogoutSuccess")
        Session.editUserProfile.updateValue(null)
        Session.userProfile.updateValue(null)

        val data = msg.obj as LoginLogoutData
        data.inListener?.onLogoutSuccess(null)
        registerSessionPulse()
    }

    /**
     * No background path here posts LOGOUT_FAILED, so this handler only runs if another sender
     * posts that code; it falls back to the default error text.
     */
    private fun handleLogoutFailure(msg: Message) {
        logMe("handleLogoutFailure")
        val data = msg.obj as LoginLogoutData
        data.inListener?.onLogoutFailure(Helper.selectNotEmpty(data.outMessage,
                ContextProvider.anyContext.getString(R.string.error_default))!!)
        registerSessionPulse()
    }

    // MESSAGES ********************************************************************************************************

    // LOGIN
    private const val MESSAGE_LOGIN = 4
    /**
     * Same values as LOGIN, LOGIN_SUCCESS and the other dispatch constants below; the handlers
     * switch on those, and these names are used to post.
     */
    private const val MESSAGE_LOGIN_SUCCESS = 5
    private const val MESSAGE_LOGIN_FAILURE = 6
    private const val MESSAGE_LOGIN_SAVE = 7
    private const val MESSAGE_LOGIN_SAVE_SUCCESS = 8
    private const val MESSAGE_LOGIN_SAVE_FAILURE = 9
    // LOGOUT
    private const val MESSAGE_LOGOUT = 10
    private const val MESSAGE_LOGOUT_SUCCESS = 11

    /**
     * Public entry points check their input and post a Message to backgroundHandler. The handle*
     * methods run the request there and post the result to foregroundHandler as a success or failure
     * message. Message codes: register 20/21/22, save settings 13/14/15, load user quiz 38/39/40.
     */
//region Register Methods

    /**
     * Register the user.
     *
     * @param username The username.
     * @param password The password.
     * @param listener Progress listener.
     */
    fun doRegister(username: String, password: String, email: String, listener: IRegisterProgressListener?)
    {
        // All three fields must be non-blank; otherwise error 4102 is reported at once on the
        // caller's thread and no request is made.
        logMe("doRegister()")

        val context = ContextProvider.anyContext

        if (username.isBlank() || password.isBlank() || email.isBlank())
        {
            logMe("doRegister(), invalid data")

            listener?.onRegisterFailure(Helper.buildErrorMsg(context.getString(R.string.error_register_user_failed), 4102))

            return
        }

        // The holder carries the input to the background thread and the server's message back.
        val data = RegisterData()

        data.inListener = listener
        data.inUsername = username
        data.inPassword = password
        data.email = email

        Message.obtain(backgroundHandler, REGISTER, data).sendToTarget()
    }

    /**
     * Runs on the background thread and posts username, password and email as form data.
     */
    private fun handleRegister(message: Message)
    {
        logMe("handleRegister()")

        val data = message.obj as RegisterData

        val context = ContextProvider.anyContext
        val task = SessionTaskState(urlRegister)

        task.post(Helper.mapToPostData(Helper.toDataMap(
                "username", data.inUsername,
                "password", data.inPassword,
                "email", data.email)!!))
        
        logMe("handleRegister(), execute login")

        task.execute(2, context = context)

        // A task that ran but returned a false outState also counts as failure; the message then
        // prefers the task error over the server's text.
        if (task.isCancelled() || task.isError() || task.outState.not())
        {
            logMe("handleRegister(), register failed, error = ${Helper.selectNotEmpty(task.getErrorMessage(), task.outMessage)}")

            data.outMessage = Helper.selectNotEmpty(task.getErrorMessage(), task.outMessage)

            Message.obtain(foregroundHandler, REGISTER_FAILED, data).sendToTarget()

            return
        }

        logMe("handleRegister(), register success")

        // The server message is kept on success, though handleRegisterSuccess passes null to the
        // listener.
        data.outMessage = task.outMessage

        Message.obtain(foregroundHandler, REGISTER_SUCCESS, data).sendToTarget()
    }

    /**
     * Runs on the main thread; registration does not log the user in or touch Session.
     */
    private fun handleRegisterSuccess(message: Message)
    {
        logMe("handleRegisterSuccess()")

        val data = message.obj as RegisterData

        data.inListener?.onRegisterSuccess(null)
    }

    /**
     * buildErrorMsg formats the saved text for the listener.
     */
    private fun handleRegisterFailure(message: Message)
    {
        logMe("handleRegisterFailure()")

        val data = message.obj as RegisterData

        data.inListener?.onRegisterFailure(Helper.buildErrorMsg(data.outMessage))
    }

//endregion Register Methods

//region SaveUserSettings Methods

    /**
     * Save user settings.
     *
     * @param listener Progress listener.
     */
    fun saveUserSettings(saveProfile: Boolean, saveChannelGroups: Boolean, listener: ISaveUserSettingsProgressListener? = null)
    {
        // Builds one JSON body from whatever was edited: {"searchtypes":[group]} for a changed
        // channel group, and "user" for a changed profile. Example: only a changed profile gives
        // {"user":{…}}. With nothing changed, onSaveFailure reports no data and no request is
        // made. The pulse is stopped only once a request is queued.
        logMe("saveUserSettings")

        val context = ContextProvider.anyContext
        var postData: JSONObject? = null
        var password: String? = null

        if (saveChannelGroups)
        {
            logMe("saveUserSettings, prepare userChannelGroup")

            // Only a group marked dirty is sent; a clean group is left out even when
            // saveChannelGroups is true.
            if (Session.isEditUserChannelGroupDirty)
            {
                val value: EditChannelGroup? = Session.editUserChannelGroup.value

                if (value != null)
                {
                    val searchTypes = JSONArray()

                    try
                    {
                        // The server expects searchtypes as an array, so the one edited group is
                        // wrapped in a JSON array.
                        searchTypes.put(value.toJSONObject())

                        postData = JSONObject()

                        postData.put("searchtypes", searchTypes)
                    }
                    catch (e: Throwable)
                    {
                        logMe("saveUserSettings, error prepare userChannelGroup")

                        e.printStackTrace()

                        listener?.onSaveFailure(context.getString(R.string.error_save_user_settings_prepare_data))

                        return
                    }
                }
            }
        }

        if (saveProfile)
        {
            logMe("saveUserSettings, prepare userProfile")

            // The profile is sent only when its edit copy is dirty, like the channel group.
            if (Session.isEditUserProfileDirty)
            {
                val value: EditUserProfile? = Session.editUserProfile.value

                if (value != null)
                {
                    try
                    {
                        val profile = value.toJSONObject()

                        // The password is read from the edit copy so it can be stored in
                        // preferences once the save succeeds.
                        password = value.password

                        if (postData == null)
                        {
                            postData = JSONObject()
                        }

                        // Adds to the object the channel group may already have created, so both
                        // parts go in one request.
                        postData.put("user", profile)
                    }
                    catch (e: Throwable)
                    {
                        logMe("saveUserSettings, error prepare userProfile")

                        e.printStackTrace()

                        listener?.onSaveFailure(context.getString(R.string.error_save_user_settings_prepare_data))

                        return
                    }
                }
            }
        }

        // postData stays null when nothing was dirty or the edit copies were null.
        if (postData == null)
        {
            logMe("saveUserSettings, error no data")

            listener?.onSaveFailure(context.getString(R.string.error_save_user_settings_no_data))
        }
        else
        {
            val strPostData = postData.toString()

            if (strPostData.isBlank())
            {
                logMe("saveUserSettings, error no data")

                listener?.onSaveFailure(context.getString(R.string.error_save_user_settings_no_data))
            }
            else
            {
                // The pulse is stopped only here, once a request is sure to be queued; both save
                // results restart it.
                unregisterSessionPulse()

                val data = SaveUserSettingsData()

                data.inListener = listener
                data.inPassword = password
                data.inPostData = strPostData

                Message.obtain(backgroundHandler, SAVE_USER_SETTINGS, data).sendToTarget()
            }
        }
    }

    /**
     * Runs on the background thread and posts the JSON as the "data" field. The server's answer
     * carries the updated user data, which is kept for the main thread.
     */
    private fun handleSaveUserSettings(message: Message)
    {
        logMe("handleSaveUserSettings")

        val data = message.obj as SaveUserSettingsData
        val context = ContextProvider.anyContext
        val task: SessionTaskUserSession

        try
        {
            task = SessionTaskUserSession()

            task.inTaskUrl = urlUserSettings
            task.post(Helper.mapToPostData(Helper.toMap("data", data.inPostData)!!))

            logMe("handleSaveUserSettings(), execute task save settings")

            task.execute(2)

            // Only isError is checked; any exception, including one from building the post, is
            // reported through the catch below with the login_save text.
            if (task.isError)
            {
                logMe("handleSaveUserSettings(), task save settings failure")

                data.outMessage = Helper.selectNotEmpty(task.errorMessage, context.getString(R.string.error_login_save))

                Message.obtain(foregroundHandler, SAVE_USER_SETTINGS_FAILED, data).sendToTarget()

                return
            }

            // The save returns the full user settings, so all four lists are refreshed from the
            // server's answer.
            data.outUserProfile = task.outUserProfile
            data.outWatchItems = task.outWatchItems
            data.outChannelGroups = task.outChannelGroups
            data.outOnDemandWatchItem = task.outOnDemandWatchItems

            logMe("handleSaveUserSettings(), task save settings success")

            Message.obtain(foregroundHandler, SAVE_USER_SETTINGS_SUCCESS, data).sendToTarget()
        }
        catch (e: Throwable)
        {
            logMe("handleSaveUserSettings(), task save settings failure")

            e.printStackTrace()

            data.outMessage = context.getString(R.string.error_login_save)

            Message.obtain(foregroundHandler, SAVE_USER_SETTINGS_FAILED, data).sendToTarget()

            return
        }
    }

    /**
     * Merges the returned settings on the main thread, updates the stored password, then reports
     * success and restarts the pulse.
     */
    private fun handleSaveUserSettingsSuccess(message: Message)
    {
        logMe("handleSaveUserSettingsSuccess()")

        val data = message.obj as SaveUserSettingsData

        synchronize(data.outChannelGroups, data.outWatchItems, data.outUserProfile, data.outOnDemandWatchItem)

        // A blank password means it was not changed, so the stored password is kept.
        data.inPassword?.let { if (it.isNotBlank()) { PreferencesManager.setUserPassword(it) } }

        data.inListener?.onSaveSuccess()

        registerSessionPulse()
    }

    /**
     * Reports the failure and restarts the pulse; the edit copies keep their changes.
     */
    private fun handleSaveUserSettingsFailure(message: Message)
    {
        logMe("handleSaveUserSettingsFailure()")

        val data = message.obj as SaveUserSettingsData

        data.inListener?.onSaveFailure(data.outMessage)

        registerSessionPulse()
    }

//endregion SaveUserSettings Methods

//region Quiz Methods

    private fun handleGetQuizzesSuccess(message: Message)
    {
        // Runs on the main thread with quizzes from app start or from the pulse.
        logMe("handleGetQuizzesSuccess()")

        val data = message.obj as QuizData

        Session.updateQuizzes(data.outQuizzes)
    }

//endregion Quiz Methods

//region Quiz Methods

    fun loadUserQuizData(quizId: Int, listener: ILoadUserQuizProgressListener? = null)
    {
        // The quiz id must be positive and a user session must exist. Otherwise the listener is
        // told at once on the caller's thread, with a separate callback for a missing login.
        logMe("loadUserQuizData")

        if (quizId <= 0)
        {
            logMe("loadUserQuizData, invalid quizId")

            listener?.onLoadUserQuizFailure(ContextProvider.anyContext.getString(R.string.error_default_gather_data))
        }
        else if (Session.hasUserSession().not())
        {
            logMe("loadUserQuizData, missing userSession")

            listener?.onLoadUserQuizMissingLogin(ContextProvider.anyContext.getString(R.string.error_load_user_quiz_data_no_login))
        }
        else
        {
            val data = UserQuizLoadData()

            data.inQuizId = quizId
            data.inListener = listener

            Message.obtain(backgroundHandler, LOAD_QUIZ_DATA, data).sendToTarget()
        }
    }

    /**
     * Runs on the background thread and requests the saved answers as {"quizId":id} in the "data"
     * field. onLoadUserQuizStart is called from this background thread.
     */
    private fun handleLoadUserQuizData(message: Message)
    {
        logMe("handleLoadUserQuizData")

        val data = message.obj as UserQuizLoadData
        val task: SessionTaskUserQuizDataLoad

        data.inListener?.onLoadUserQuizStart()

        try
        {
            val postData = JSONObject()

            postData.put("quizId", data.inQuizId)

            task = SessionTaskUserQuizDataLoad()

            task.post(Helper.mapToPostData(Helper.toMap("data", postData.toString())!!))

            logMe("handleLoadUserQuizData(), execute task load user quiz")

            task.execute(2)

            // Only isError is checked; exceptions fall to the catch, which reports
            // error_receiving_data.
            if (task.isError)
            {
                logMe("handleLoadUserQuizData(), task load user quiz failure")

                data.outMessage = Helper.selectNotEmpty(task.errorMessage, ContextProvider.anyContext.getString(R.string.error_default_request))

                Message.obtain(foregroundHandler, LOAD_QUIZ_DATA_FAILED, data).sendToTarget()

                return
            }

            // The answers map question ids to answer ids; the disclaimer flag is kept with them.
            data.outAnswers = task.outAnswers
            data.outDisclaimerChecked = task.disclaimer

            logMe("handleLoadUserQuizData(), task load user quiz success")

            Message.obtain(foregroundHandler, LOAD_QUIZ_DATA_SUCCESS, data).sendToTarget()
        }
        catch (e: Throwable)
        {
            logMe("handleLoadUserQuizData(), task load user quiz failure")

            e.printStackTrace()

            data.outMessage = ContextProvider.anyContext.getString(R.string.error_receiving_data)

            Message.obtain(foregroundHandler, LOAD_QUIZ_DATA_FAILED, data).sendToTarget()

            return
        }
    }

    /**
     * Applies loaded answers to a clone of the quiz and stores the clone as the user's edit copy,
     * so the shared quiz in Session stays unchanged. A quiz id not found in Session is reported as
     * a failure.
     */
    private fun handleLoadUserQuizDataSuccess(message: Message)
    {
        logMe("handleLoadUserQuizDataSuccess()")

        val data = message.obj as UserQuizLoadData
        val quiz = Session.getQuizById(data.inQuizId)

        if (quiz == null)
        {
            logMe("handleLoadUserQuizDataSuccess(), no quiz found")

            data.inListener?.onLoadUserQuizFailure(ContextProvider.anyContext.getString(R.string.error_default_save_data))
        }
        else
        {
            val userQuiz = quiz.clone() as Quiz
            val answers = data.outAnswers

            // Answers are added only when some exist; with none, the clone keeps its starting
            // state apart from the disclaimer flag.
            if (answers != null && answers.size() != 0)
            {
                // Example: 5 questions, 5 answers, minimumCorrect 3, 4 correct and a checked
                // disclaimer gives FINISHED. Without a disclaimer, 5 of 5 answered is FINISHED
                // whatever the number correct.
                userQuiz.addAnswers(answers)

                // all questions answered and either passed with checked disclaimer or no disclaimer at all
                if (userQuiz.questionCount == answers.size() && ((userQuiz.getCorrectAnswers() >= userQuiz.minimumCorrect && userQuiz.hasDisclaimer && data.outDisclaimerChecked) || userQuiz.hasDisclaimer.not()))
                {
                    userQuiz.state = Quiz.Companion.State.QUIZ_STATE_FINISHED
                }
            }

            // The disclaimer flag is copied even when there are no answers.
            userQuiz.disclaimerChecked = data.outDisclaimerChecked

            // Session.addUserEditQuiz returning false is reported as a save failure, even though
            // the load itself worked.
            if (Session.addUserEditQuiz(userQuiz).not())
            {
                logMe("handleLoadUserQuizDataSuccess(), error saving user quiz")

                data.inListener?.onLoadUserQuizFailure(ContextProvider.anyContext.getString(R.string.error_default_save_data))
            }
            else
            {
                logMe("handleLoadUserQuizDataSuccess(), save user quiz success")

                data.inListener?.onLoadUserQuizSuccess()
            }
        }
    }

//endregion Quiz Methods

    private const val SESSION_PULSE_DELAY: Long = 5 * 60 * 1000L

    /**
     * Falls back to the default error text when no message was set.
     */
    private fun handleLoadUserQuizDataFailure(msg: Message) {
        logMe("handleLoadUserQuizDataFailure()")
        val data = msg.obj as UserQuizLoadData
        data.inListener?.onLoadUserQuizFailure(Helper.selectNotEmpty(data.outMessage, ContextProvider.anyContext.getString(R.string.error_default)))
    }

    /**
     * Needs a positive quiz id and a user session; a missing session is reported through
     * onSaveUserQuizFailure with the no-login text.
     */
    fun saveUserQuizData(quizId: Int, listener: ISaveUserQuizProgressListener? = null) {
        logMe("saveUserQuizData")
        if (quizId <= 0) {
            logMe("saveUserQuizData, invalid quizId")
            listener?.onSaveUserQuizFailure(ContextProvider.anyContext.getString(R.string.error_default_gather_data))
            return
        }
        if (Session.hasUserSession()) {
            val data = UserQuizSaveData().apply {
                this.inQuizId = quizId
                this.inListener = listener
            }
            // save user quiz data in the background
            val msg = Message.obtain(backgroundHandler, SAVE_QUIZ_DATA, data)
            msg.sendToTarget()
        } else {
            logMe("saveUserQuizData, missing userSession")
            listener?.onSaveUserQuizFailure(ContextProvider.anyContext.getString(R.string.error_load_user_quiz_data_no_login))
        }
    }

    /**
     * Runs on the background thread and sends the user's edit copy of the quiz. Example answers
     * {2→5, 4→1} with a checked disclaimer give
     * {"quizId":id,"disclaimer":true,"answers":[{"questionId":2,"answerId":5},{"questionId":4,"answerId":1}]}.
     */
    private fun handleSaveUserQuizData(msg: Message) {
        logMe("handleSaveUserQuizData")
        val data = msg.obj as UserQuizSaveData
        // onSaveUserQuizStart is called from the background thread.
        data.inListener?.onSaveUserQuizStart()
        try {
            // The edit copy is made when answers are loaded; without it there is nothing to send,
            // and dialog_save_quiz_failure is reported.
            val userEditQuiz = Session.getUserEditQuiz(data.inQuizId)
            if (userEditQuiz == null) {
                data.outMessage = ContextProvider.anyContext.getString(R.string.dialog_save_quiz_failure)
                Message.obtain(foregroundHandler, SAVE_QUIZ_DATA_FAILED, data).sendToTarget()
                return
            }
            data.inAnswers = userEditQuiz.answers
            data.inDisclaimerChecked = userEditQuiz.disclaimerChecked
            val jsonObject = JsonStringer()
                    .beginObject()
                    .name("quizId").value(data.inQuizId)
            // "disclaimer" is only written when checked, so an unchecked disclaimer is sent as a
            // missing field.
            if (data.inDisclaimerChecked) {
                jsonObject.name("disclaimer").value(true)
            }
            data.inAnswers?.also {
                jsonObject.name("answers").beginArray()
                for (i in 0 until it.size()) {
                    jsonObject.beginObject()
                            .name("questionId").value(it.keyAt(i))
                            .name("answerId").value(it.get(it.keyAt(i)))
                    jsonObject.endObject()
                }
                jsonObject.endArray()
            }
            jsonObject.endObject()
            val task = SessionTaskState(urlUserQuizDataSave)
            val params = Helper.toMap("data", jsonObject.toString())!!
            task.post(Helper.mapToPostData(params))
            logMe("handleSaveUserQuizData(), execute task save user quiz")
            task.execute(2)
            // Two failure checks: a task error or cancel uses the task's error text, and a false
            // outState uses the server's message.
            if (task.isError() || task.isCancelled()) {
                logMe("handleSaveUserQuizData(), task save user quiz failure")
                data.outMessage = Helper.selectNotEmpty(task.getErrorMessage(), ContextProvider.anyContext.getString(R.string.error_default_request))
                Message.obtain(foregroundHandler, SAVE_QUIZ_DATA_FAILED, data).sendToTarget()
                return
            }
            if (!task.outState) {
                logMe("handleSaveUserQuizData(), task save user quiz failure")
                data.outMessage = Helper.selectNotEmpty(task.outMessage, ContextProvider.anyContext.getString(R.string.error_default_request))
                Message.obtain(foregroundHandler, SAVE_QUIZ_DATA_FAILED, data).sendToTarget()
                return
            }
            logMe("handleSaveUserQuizData(), task save user quiz success")
            Message.obtain(foregroundHandler, SAVE_QUIZ_DATA_SUCCESS, data).sendToTarget()
            return
        } catch (throwable: Throwable) {
            logMe("handleSaveUserQuizData(), task save user quiz failure")
            throwable.printStackTrace()
            data.outMessage = ContextProvider.anyContext.getString(R.string.error_default_request)
        }
        // Only reached from the catch block; every normal path returns before this line.
        Message.obtain(foregroundHandler, SAVE_QUIZ_DATA_FAILED, data).sendToTarget()
    }

    /**
     * Runs on the main thread and marks the edit copy FINISHED by the same rule as loading, using
     * the answers and disclaimer stored in it.
     */
    private fun handleSaveUserQuizDataSuccess(msg: Message) {
        logMe("handleSaveUserQuizDataSuccess()")
        val data = msg.obj as UserQuizSaveData
        val userQuiz = Session.getUserEditQuiz(data.inQuizId)
        // all questions answered and enough correct answers with accepted disclaimer, or no disclaimer at all
        if (userQuiz != null
                && userQuiz.questionCount == userQuiz.answers.size()
                && ((userQuiz.getCorrectAnswers() >= userQuiz.minimumCorrect && userQuiz.hasDisclaimer && userQuiz.disclaimerChecked)
                        || !userQuiz.hasDisclaimer)
        ) {
            userQuiz.state = Quiz.Companion.State.QUIZ_STATE_FINISHED
        }
        data.inListener?.onSaveUserQuizSuccess()
    }

    private fun handleSaveUserQuizDataFailure(msg: Message) {
        logMe("handleSaveUserQuizDataFailure()")
        val data = msg.obj as UserQuizSaveData
        data.inListener?.onSaveUserQuizFailure(data.outMessage)
    }

    /**
     * Lays the channel group stored in preferences over the group with the same id in
     * mainAllChannelGroups. It needs mainAllChannelGroups to be set, which the app-data merge does
     * first. A fresh edit copy is made and the snapshot cleared afterwards.
     */
    private fun loadLocalData() {
        logMe("loadLocalData")
        PreferencesManager.getUserChannelGroup()?.also {
            val allChannelGroups = Session.mainAllChannelGroups.getValue()!!
            for (channelGroup in allChannelGroups) {
                if (channelGroup.getId() == it.getId()) {
                    channelGroup.update(it)
                    break
                }
            }
            // The list is set again after the in-place update, so its observers are notified.
            Session.mainAllChannelGroups.updateValue(allChannelGroups)
            Session.editUserChannelGroup.updateValue(Session.getUserChannelGroup().edit())
            Session.editUserChannelGroupSnapShot.updateValue(null)
        }
    }

    /**
     * Writes the current user group to preferences; loadLocalData reads it back at the next start.
     */
    fun saveLocalData() {
        PreferencesManager.setUserChannelGroup(Session.getUserChannelGroup())
    }

    /**
     * The flag must be set first; registerSessionPulse queues nothing while it is false.
     */
    fun enableSessionPulse() {
        logMe("enableSessionPulse")
        sessionPulseEnabled = true
        registerSessionPulse()
    }

    /**
     * Clears the flag and removes any pending pulse; a pulse already running on the background
     * thread still finishes, but it does not re-arm itself through registerSessionPulse while the
     * flag is false.
     */
    fun disableSessionPulse() {
        logMe("disableSessionPulse")
        sessionPulseEnabled = false
        unregisterSessionPulse()
    }

    private fun registerSessionPulse() {
        // The hasMessages(SESSION_PULSE) check keeps repeated calls from stacking several pending pulses.
        // Nothing is queued while the pulse is disabled.
        if (sessionPulseEnabled && !backgroundHandler.hasMessages(SESSION_PULSE)) {
            // The first pulse fires SESSION_PULSE_DELAY after this call: 5 × 60 × 1000 = 300,000
            // ms, five minutes.
            logMe("registerSessionPulse with interval = " + SESSION_PULSE_DELAY + " ms")
            backgroundHandler.sendEmptyMessageDelayed(SESSION_PULSE, SESSION_PULSE_DELAY)
        }
    }

    /**
     * Only pending pulses are removed; one already running is not stopped.
     */
    private fun unregisterSessionPulse() {
        if (backgroundHandler.hasMessages(SESSION_PULSE)) {
            logMe("unregisterSessionPulse()")
            backgroundHandler.removeMessages(SESSION_PULSE)
        }
    }

    /**
     * Runs on the background thread. A logged-in, connected session that needs no refresh only
     * schedules the next pulse. Otherwise it reloads quizzes, then tries the user session and then
     * auto-login, the same ladder as app start. It posts success with fresh user data, or failure
     * with arg1 as the step (0 session, 1 login, 2 settings after login, 3 nothing worked).
     */
    private fun handleSessionPulse(msgdata: Message) {
        logMe("handleSessionPulse")

        val appCtx: Context = ContextProvider.anyContext
        // connectionStatus comes from NetworkStatusTracker; the value 1 is compared against as it
        // stands.
        val state = NetworkStatusTracker.connectionStatus(appCtx)
        // valid session while connected: only schedule the next pulse, at the latest one minute before the session times out
        if (1 != state && Session.hasUserSession() && !Session.isSessionRefreshRequired) {
            // Example: 200,000 ms left on the session gives min(300,000, 200,000 − 60,000) =
            // 140,000 ms, so the next pulse comes a minute before the timeout. This path posts
            // directly and does not go through registerSessionPulse.
            backgroundHandler.sendEmptyMessageDelayed(SESSION_PULSE,
                    Math.min(SESSION_PULSE_DELAY, Session.userSessionTimeout - SystemClock.elapsedRealtime() - DateUtils.MINUTE_IN_MILLIS))
            return
        }
        // Quizzes are reloaded on each full pulse; a failure is only logged.
        logMe("quizzes start")
        triggerSubProcessUpdate(ISubProcessListener.STEP_SESSION_HANDLER_HANDLE_APP_DATA_QUIZZES_START)
        logMe("execute taskQuizzes")
        triggerSubProcessUpdate(ISubProcessListener.STEP_SESSION_HANDLER_HANDLE_APP_DATA_QUIZZES_EXECUTE_TASK)
        val taskQuizzes = SessionTaskGetQuizzes(urlGetQuizzes)
        taskQuizzes.execute(2)
        if (!taskQuizzes.isError && !taskQuizzes.isCancelled()) {
            logMe(("taskQuizzes success"))
            val data = QuizData().apply { outQuizzes = taskQuizzes.outQuizzes }
            val msg: Message = Message.obtain(foregroundHandler, GET_QUIZZES_SUCCESS, data)
            msg.sendToTarget()
        } else
            logMe("taskQuizzes failed")
        // region UserSession
        val context = ContextProvider.anyContext
        // The stored session is refreshed by loading the user settings with it; this works as a
        // keep-alive and brings back any changes made elsewhere.
        if (Session.hasUserSession()) {
            logMe("execute SessionTaskUserSession")
            val taskUserSession = SessionTaskUserSession()
            taskUserSession.inTaskUrl = urlUserSettings
            taskUserSession.execute(2, context = context)
            // Session.refreshUserSessionTime runs on the background thread before the data reaches
            // the main thread.
            if (!taskUserSession.isCancelled() && !taskUserSession.isError) {
                logMe(("sessionTaskUserSession success"))
                //
                // foreground update
                //
                val data = PulseData().apply {
                    this.outWatchItems = taskUserSession.outWatchItems
                    this.outUserProfile = taskUserSession.outUserProfile
                    this.outUserChannelGroups = taskUserSession.outChannelGroups
                    this.outOnDemandWatchItems = taskUserSession.outOnDemandWatchItems
                }
                Session.refreshUserSessionTime()
                val msg = Message.obtain(foregroundHandler, SESSION_PULSE_SUCCESS, data)
                msg.sendToTarget()
                return
            } else {
                logMe("sessionTaskUserSession failed")
                // Anything other than a processingError ends the pulse with step 0. A rejected
                // session is cleared, and the pulse falls through to auto-login.
                if (!taskUserSession.processingError) {
                    // arg1: failed step, arg2: task state
                    val msg = Message.obtain(foregroundHandler, SESSION_PULSE_FAILED, 0, taskUserSession.state, null)
                    msg.sendToTarget()
                    return
                } else {
                    //Logout
                    Session.clearUserSession()
                }
            }
        }
        // Auto-login runs when there is no usable session left and stored credentials exist; both
        // are force-unwrapped after hasLogin.
        if (Session.isAutoLogin && Session.hasLogin()) {
            logMe("execute sessionTaskLogin")
            val taskLogin = SessionTaskLogin( //
                    PreferencesManager.getUsername()!!, //
                    PreferencesManager.getUserPassword()!!
            )
            taskLogin.execute(2, context = context)
            // Only isError is checked for the login task, as in app start.
            if (!taskLogin.isError) {
                logMe(("sessionTaskLogin success"))

                // create session cookie
                Session.createAndAddSessionCookie(urlRoot,  //
                        taskLogin.outSessionName, taskLogin.outSessionValue, true)

                logMe("execute SessionTaskUserSession")
                val taskUserSession = SessionTaskUserSession()
                taskUserSession.inTaskUrl = urlUserSettings
                taskUserSession.execute(2, context = context)
                // As at app start, the new session is stored in preferences only after the
                // settings request with it works.
                if (!taskUserSession.isCancelled() && !taskUserSession.isError) {
                    logMe(("sessionTaskUserSession success"))
                    triggerSubProcessUpdate(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_USER_SETTINGS_SUCCESS)

                    Session.createAndAddSessionCookie(urlRoot,  //
                            taskLogin.outSessionName, taskLogin.outSessionValue, true)

                    //
                    // feed session
                    //
                    PreferencesManager.setUserSessionValue(taskLogin.outSessionValue)
                    // The session name is stored with its value, so a later app start can rebuild
                    // the cookie.
                    PreferencesManager.setUserSessionName(taskLogin.outSessionName)
                    //
                    // foreground update
                    //
                    val data = PulseData().apply {
                        this.outWatchItems = taskUserSession.outWatchItems
                        this.outUserProfile = taskUserSession.outUserProfile
                        this.outUserChannelGroups = taskUserSession.outChannelGroups
                        this.outOnDemandWatchItems = taskUserSession.outOnDemandWatchItems
                        //
                        Session.userSessionDurationMillis = taskLogin.outSessionDurationSeconds * 1000L
                        // These Session updates run inside apply on the background thread, before
                        // the success message is sent.
                        Session.refreshUserSessionTime()
                    }
                    val msg: Message = Message.obtain(foregroundHandler, SESSION_PULSE_SUCCESS, data)
                    msg.sendToTarget()
                    return
                } else {
                    logMe("sessionTaskUserSession failed")
                    // A processingError here falls through to the final failure with step 3.
                    if (!taskUserSession.processingError) {
                        val msg: Message = Message.obtain(foregroundHandler, SESSION_PULSE_FAILED, 2, taskUserSession.state, null)
                        msg.sendToTarget()
                        return
                    }
                }
            } else {
                logMe("sessionTaskLogin failed")
                // A login rejected by the server turns auto-login off, so later pulses do not keep
                // retrying the same credentials; other login failures end with step 1.
                if (!taskLogin.processingError) {
                    val msg: Message = Message.obtain(foregroundHandler, SESSION_PULSE_FAILED, 1, taskLogin.state, null)
                    msg.sendToTarget()
                    return
                } else {
                    PreferencesManager.setAutoLogin(false)
                }
            }
        }
        // endregion
        val msg = Message.obtain(foregroundHandler, SESSION_PULSE_FAILED, 3, 0, null)
        // Step 3 means neither the session nor auto-login produced a user; the main thread only
        // re-arms the pulse.
        msg.sendToTarget()
    }

    /**
     * Merges the refreshed user data on the main thread and then schedules the next pulse.
     */
    private fun handleSessionPulseSuccess(msg: Message) {
        logMe("handleSessionPulseSuccess")
        val data = msg.obj as PulseData
        synchronize(data.outUserChannelGroups, data.outWatchItems, data.outUserProfile, data.outOnDemandWatchItems)
        registerSessionPulse()
    }

    /**
     * Every failure only re-arms the pulse; arg1 and arg2 are not read here.
     */
    private fun handleSessionPulseFailed(msg: Message?) {
        logMe("handleSessionPulseFailed")
        registerSessionPulse()
    }

  /**
   * Calls every listener that is still alive with the step and optional text, on the thread that
   * calls this method, which is often the background thread.
   */
  private fun triggerSubProcessUpdate(step: Int, subProcessInfo: String? = null) {
    // Walking from the end means removing a dead entry only shifts entries already visited.
    // CopyOnWriteArrayList also lets listeners be added or removed during the walk.
    for (i in subProcessListeners.indices.reversed()) {
      var listener: ISubProcessListener? = null
      val refListener: WeakReference<ISubProcessListener>? = subProcessListeners.get(i)
      val lTmpSubProcessListener: ISubProcessListener? = refListener?.get()
      if (lTmpSubProcessListener != null) {
        listener = lTmpSubProcessListener
      }
      if (listener != null) {
        listener.onSubProcessUpdate(step, subProcessInfo)
      } else {
        // Listener not there anymore, remove it so that it does not block GC
        subProcessListeners.remove(refListener)
      }
    }
  }

  /**
   * A listener already in the list, compared by identity, is not added twice; a warning is logged
   * instead. Only a weak reference is kept, so a listener that is no longer referenced elsewhere
   * drops out by itself.
   */
  public fun addSubProcessListener(listener: ISubProcessListener?) {
    if (listener != null) {
      // Iterating a CopyOnWriteArrayList reads a snapshot, so another thread adding at the same
      // time cannot break the loop.
      if (subProcessListeners.isNotEmpty()) {
        val it = subProcessListeners.iterator()
        while (it.hasNext()) {
          val l = it.next().get()
          if (l === listener) {
            Log.w("SessionHandler",
                "SubProcessListener [ " + listener.javaClass.name + " ] already exists")
            return // already there
          }
        }
      }
      subProcessListeners.add(WeakReference(listener))
    }
  }

  /**
   * Removes the first weak reference that points to this listener; null is ignored.
   */
  public fun removeSubProcessListener(listener: ISubProcessListener?) {
    if (listener != null) {
      if (subProcessListeners.isNotEmpty()) {
        val it = subProcessListeners.iterator()
        while (it.hasNext()) {
          val refListener = it.next()
          if (refListener.get() === listener) {
            subProcessListeners.remove(refListener)
            break
          }
        }
      }
    }
  }

  /**
   * Logs only when DEBUG is loggable for LOG_TAG, which differs from TAG at the top; the text is
   * not built in a separate step.
   */
  internal fun logMe(msg: String) {
    if (android.util.Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
      android.util.Log.println(android.util.Log.DEBUG, LOG_TAG, msg)
    }
  }

  /**
   * Holder for the login flow from doLogin through the decision and save steps to
   * handleLoginFinish; the logout flow uses it only for its listener.
   */
  public class LoginLogoutData constructor() {

    public var inListener: ILoginLogoutProgressListener? = null

    /**
     * lateinit: set by doLogin, and read in handleLoginFinish for preferences; the logout path
     * never sets it.
     */
    public lateinit var inUsername: String

    public lateinit var inPassword: String

    /**
     * Null means the account's lists are used; a JSON body means the device's lists were sent to
     * the account.
     */
    public var inPostData: String? = null

    public var outSessionName: String? = null

    public var outSessionValue: String? = null

    public var outUserProfile: UserProfile? = null

    /**
     * -1 until a login succeeds; it is then the server's session length in milliseconds.
     */
    public var outSessionDurationMillis: Long = -1L

    /**
     * Worked out from elapsedRealtime, so it counts from boot and is not wall-clock time.
     */
    public var outSessionTimeout: Long = -1L

    /**
     * These lists are final and filled with addAll, so doLoginDecision can clear them without
     * replacing the object.
     */
    public val outWatchItems: MutableList<WatchItem> = mutableListOf()

    public val outChannelGroups: MutableList<ChannelGroup> = mutableListOf()

    public val outOnDemandItems: MutableList<Long> = mutableListOf()

    public var outMessage: String? = null
  }

  /**
   * Holder shared by every step of app start; the same instance goes to the background thread and
   * comes back in each foreground message.
   */
  public class AppStartData constructor() {

    public var inListener: IAppStartListener? = null

    public var outMessage: String? = null

    /**
     * Overwritten before each progress message; the listener sees the newest value when the
     * message is delivered.
     */
    public var outProgress: String? = null

    public var outGenreBasePath: String? = null

    public var outChannelBasePath: String? = null

    public var outDataRequestUrl: String? = null

    public var outDataRequestUrlQS: String? = null

    /**
     * The outAppData* fields hold the app-data result passed to the first synchronize; the
     * outUser*, watch item and profile fields hold user settings for the second.
     */
    public var outAppDataGenres: MutableList<Genre>? = null

    public var outAppDataChannels: MutableList<Channel>? = null

    public var outAppDataChannelGroups: MutableList<ChannelGroup>? = null

    public var outUserProfile: UserProfile? = null

    public var outWatchItems: List<WatchItem>? = null

    public var outUserChannelGroups: List<ChannelGroup>? = null

    public var outOnDemandWatchItems: List<Long>? = null
  }

  /**
   * Filled by OnDemandTaskData on the background thread and read on the main thread after the
   * message is sent.
   */
  public class OnDemandData constructor() {

    public var inListener: IOnDemandDataTaskListener? = null

    public var outMessage: String? = null

    public var outImageServer: String? = null

    public var outProviderBasePath: String? = null

    /**
     * These lists are final, so the task adds to them in place.
     */
    public val outOfferTypes: MutableList<FilterBase<*>> = mutableListOf()

    public val outLanguages: MutableList<FilterBase<*>> = mutableListOf()

    public val outProviders: MutableList<FilterBase<*>> = mutableListOf()

    public val outGenres: MutableList<FilterBase<*>> = mutableListOf()

    public val outCategories: MutableList<FilterBase<*>> = mutableListOf()

    public val outSortFields: MutableList<FilterBase<*>> = mutableListOf()

    public val outResolutions: MutableList<FilterBase<*>> = mutableListOf()
  }

  /**
   * inItemId stays -1 unless set; getOnDemandDetail only queues holders with a valid id.
   */
  private class OnDemandDetailData constructor() {

    public var inOnDemandDetailListener: IOnDemandDetailTaskListener? = null

    public var inItemId: Long = -1L

    public var outMessage: String? = null

    public var outItem: OnDemandItem? = null
  }

  /**
   * Dispatches result codes on the main looper. Any code not listed throws
   * IllegalArgumentException, so a new result code must be added here as well as posted.
   */
  private class ForegroundHandler constructor(looper: Looper) : Handler(looper) {

    /**
     * Runs on the main thread, so every listener call reached from here is on the UI thread.
     */
    public override fun handleMessage(msg: Message) {
      when (msg.what) {
        SESSION_PULSE_SUCCESS -> {
          handleSessionPulseSuccess(msg)
        }
        SESSION_PULSE_FAILED -> {
          handleSessionPulseFailed(msg)
        }
        LOGIN_SUCCESS -> {
          handleLoginSuccess(msg)
        }
        LOGIN_FAILED -> {
          handleLoginFailure(msg)
        }
        LOGIN_SAVE_SUCCESS -> {
          handleLoginSaveSuccess(msg)
        }
        LOGIN_SAVE_FAILED -> {
          handleLoginSaveFailure(msg)
        }
        LOGOUT_SUCCESS -> {
          handleLogoutSuccess(msg)
        }
        LOGOUT_FAILED -> {
          handleLogoutFailure(msg)
        }
        SAVE_USER_SETTINGS_SUCCESS -> {
          handleSaveUserSettingsSuccess(msg)
        }
        SAVE_USER_SETTINGS_FAILED -> {
          handleSaveUserSettingsFailure(msg)
        }
        APP_START_UPDATE -> {
          handleAppStartUpdate(msg)
        }
        APP_START_SUCCESS -> {
          handleAppStartSuccess(msg)
        }
        APP_START_FAILED -> {
          handleAppStartFailed(msg)
        }
        REGISTER_SUCCESS -> {
          handleRegisterSuccess(msg)
        }
        REGISTER_FAILED -> {
          handleRegisterFailure(msg)
        }
        MODIFY_WATCH_ITEM_SUCCESS -> {
          handleModifyWatchItemSuccess(msg)
        }
        MODIFY_WATCH_ITEM_FAILED -> {
          handleModifyWatchItemFailure(msg)
        }
        LOAD_QUIZ_DATA_SUCCESS -> {
          handleLoadUserQuizDataSuccess(msg)
        }
        LOAD_QUIZ_DATA_FAILED -> {
          handleLoadUserQuizDataFailure(msg)
        }
        SAVE_QUIZ_DATA_SUCCESS -> {
          handleSaveUserQuizDataSuccess(msg)
        }
        SAVE_QUIZ_DATA_FAILED -> {
          handleSaveUserQuizDataFailure(msg)
        }
        ON_DEMAND_DATA_SUCCESS -> {
          handleOnDemandTaskSuccess(msg)
        }
        ON_DEMAND_DATA_FAILED -> {
          handleOnDemandTaskFailure(msg)
        }
        ON_DEMAND_ITEMS_SUCCESS -> {
          handleOnDemandItemsSuccess(msg)
        }
        ON_DEMAND_ITEMS_FAILED -> {
          handleOnDemandItemsFailure(msg)
        }
        GET_ON_DEMAND_DETAIL_SUCCESS -> {
          handleGetOnDemandDetailSuccess(msg)
        }
        GET_ON_DEMAND_DETAIL_FAILED -> {
          handleGetOnDemandDetailFailure(msg)
        }
        ON_DEMAND_WATCHLIST_ITEMS_SUCCESS -> {
          handleOnDemandWatchlistItemsSuccess(msg)
        }
        ON_DEMAND_WATCHLIST_ITEMS_FAILED -> {
          handleOnDemandWatchlistItemsFailure(msg)
        }
        MODIFY_ON_DEMAND_WATCHLIST_SUCCESS -> {
          handleModifyOnDemandWatchlistSuccess(msg)
        }
        MODIFY_ON_DEMAND_WATCHLIST_FAILURE -> {
          handleModifyOnDemandWatchlistFailure(msg)
        }
        GET_QUIZZES_SUCCESS -> {
          handleGetQuizzesSuccess(msg)
        }
        else -> throw IllegalArgumentException("Unknown msgId = " + msg.what + " found in foregroundHandler")
      }
    }
  }

  /**
   * Dispatches work codes on the HandlerThread from init; an unknown code throws and takes that
   * thread down with it.
   */
  private class BackgroundHandler constructor(looper: Looper) : Handler(looper) {

    /**
     * Each case runs to the end before the next message starts, so these network calls never
     * overlap with each other.
     */
    public override fun handleMessage(msg: Message) {
      when (msg.what) {
        SESSION_PULSE -> {
          handleSessionPulse(msg)
        }
        LOGIN -> {
          handleLogin(msg)
        }
        LOGOUT -> {
          handleLogout(msg)
        }
        LOGIN_SAVE -> {
          handleLoginSave(msg)
        }
        SAVE_USER_SETTINGS -> {
          handleSaveUserSettings(msg)
        }
        APP_START -> {
          handleAppStart(msg)
        }
        REGISTER -> {
          handleRegister(msg)
        }
        MODIFY_WATCH_ITEM -> {
          handleModifyWatchItem(msg)
        }
        LOAD_QUIZ_DATA -> {
          handleLoadUserQuizData(msg)
        }
        SAVE_QUIZ_DATA -> {
          handleSaveUserQuizData(msg)
        }
        ON_DEMAND_DATA -> {
          handleOnDemandData(msg)
        }
        ON_DEMAND_ITEMS -> {
          handleOnDemandItems(msg)
        }
        GET_ON_DEMAND_DETAIL -> {
          handleGetOnDemandDetail(msg)
        }
        ON_DEMAND_WATCHLIST_ITEMS -> {
          handleOnDemandWatchListItems(msg)
        }
        MODIFY_ON_DEMAND_WATCHLIST -> {
          handleModifyOnDemandWatchlist(msg)
        }
        else -> throw IllegalArgumentException("Unknown msgId = " + msg.what + " found in backgroundHandler")
      }
    }
  }

  /**
   * Foreground and background codes share one number space; a work code and its results are
   * consecutive, for example LOGIN 4 with 5 and 6.
   */
  private const val LOGIN: Int = 4

  private const val LOGIN_SUCCESS: Int = 5

  private const val LOGIN_FAILED: Int = 6

  private const val LOGIN_SAVE: Int = 7

  private const val LOGIN_SAVE_SUCCESS: Int = 8

  private const val LOGIN_SAVE_FAILED: Int = 9

  private const val LOGOUT: Int = 10

  private const val LOGOUT_SUCCESS: Int = 11

  private const val LOGOUT_FAILED: Int = 12

  private const val SAVE_USER_SETTINGS: Int = 13

  private const val SAVE_USER_SETTINGS_SUCCESS: Int = 14

  private const val SAVE_USER_SETTINGS_FAILED: Int = 15

  private const val REGISTER: Int = 20

  private const val REGISTER_SUCCESS: Int = 21

  private const val REGISTER_FAILED: Int = 22

  /**
   * The pulse uses 1 to 3; registerSessionPulse and unregisterSessionPulse look up pending pulses
   * by SESSION_PULSE.
   */
  private const val SESSION_PULSE: Int = 1

  private const val SESSION_PULSE_SUCCESS: Int = 2

  private const val SESSION_PULSE_FAILED: Int = 3

  private const val APP_START: Int = 16

  private const val APP_START_UPDATE: Int = 17

  private const val APP_START_SUCCESS: Int = 18

  private const val APP_START_FAILED: Int = 19

  private const val MODIFY_WATCH_ITEM: Int = 23

  private const val MODIFY_WATCH_ITEM_SUCCESS: Int = 24

  private const val MODIFY_WATCH_ITEM_FAILED: Int = 25

  private const val LOAD_QUIZ_DATA: Int = 38

  private const val LOAD_QUIZ_DATA_SUCCESS: Int = 39

  private const val LOAD_QUIZ_DATA_FAILED: Int = 40

  private const val SAVE_QUIZ_DATA: Int = 41

  private const val SAVE_QUIZ_DATA_SUCCESS: Int = 42

  private const val SAVE_QUIZ_DATA_FAILED: Int = 43

  private const val ON_DEMAND_DATA: Int = 44

  private const val ON_DEMAND_DATA_SUCCESS: Int = 45

  private const val ON_DEMAND_DATA_FAILED: Int = 46

  private const val ON_DEMAND_ITEMS: Int = 47

  private const val ON_DEMAND_ITEMS_SUCCESS: Int = 48

  private const val ON_DEMAND_ITEMS_FAILED: Int = 49

  private const val ON_DEMAND_WATCHLIST_ITEMS: Int = 53

  private const val ON_DEMAND_WATCHLIST_ITEMS_SUCCESS: Int = 54

  private const val ON_DEMAND_WATCHLIST_ITEMS_FAILED: Int = 55

  private const val MODIFY_ON_DEMAND_WATCHLIST: Int = 56

  private const val MODIFY_ON_DEMAND_WATCHLIST_SUCCESS: Int = 57

  private const val MODIFY_ON_DEMAND_WATCHLIST_FAILURE: Int = 58

  private const val GET_ON_DEMAND_DETAIL: Int = 50

  private const val GET_ON_DEMAND_DETAIL_SUCCESS: Int = 51

  private const val GET_ON_DEMAND_DETAIL_FAILED: Int = 52

  private const val GET_QUIZZES_SUCCESS: Int = 59

  /**
   * The tag logMe checks and writes under.
   */
  private const val LOG_TAG: String = "Pit_SESSION_HANDLER"

    // Nested data holder classes that carry inputs and outputs for the session tasks.
    class WatchItemData {
        /**
         * outItems and outBroadcast are filled on the background thread; inChannelId is set by
         * modifyWatchItem but the success handler passes -1 as the channel id.
         */
        var outItems: List<WatchItem>? = null
        var outMessage: String? = null
        var outBroadcast: Broadcast? = null
        var inListener: IWatchItemModifyTaskListener? = null
        var inItemId: Long = -1L
        var inChannelId: Int = -1
        var inRememberType: RememberType? = null
    }

    /**
     * inInitialRequest defaults to true and is overwritten by getOnDemandItems; outItems is final
     * and filled in place.
     */
    class OnDemandItemData {
        var outMessage: String? = null
        var outRequestFinished: Boolean = false
        var inRequestParams: String? = null
        val outItems = mutableListOf<OnDemandItem>()
        var inType: Int = 0
        var inListener: IOnDemandItemTaskListener? = null
        var inInitialRequest: Boolean = true
    }

    /**
     * outResult starts as INVALID and is set to ADDED, REMOVED or the offline result before
     * success is posted.
     */
    class OnDemandWatchlistModifyData {
        var inItemId: Long = -1L
        var inAdd: Boolean = false
        var outItems: List<Long>? = null
        var outMessage: String? = null
        var outResult: ModificationResult = ModificationResult.INVALID
        var inListener: IOnDemandWatchlistModifyTaskListener? = null
    }

    /**
     * inPostData is lateinit; saveUserSettings sets it before posting.
     */
    private class SaveUserSettingsData {
        var outChannelGroups: List<ChannelGroup>? = null
        lateinit var inPostData: String
        var inPassword: String? = null
        var inListener: ISaveUserSettingsProgressListener? = null
        var outUserProfile: UserProfile? = null
        var outOnDemandWatchItem: List<Long>? = null
        var outMessage: String? = null
        var outWatchItems: List<WatchItem>? = null
    }

    /**
     * inAnswers and inDisclaimerChecked are copied from the user's edit copy on the background
     * thread just before the JSON is built.
     */
    private class UserQuizSaveData {
        var inAnswers: SparseIntArray? = null
        var inDisclaimerChecked: Boolean = false
        var outMessage: String? = null
        var inListener: ISaveUserQuizProgressListener? = null
        var inQuizId: Int = -1
    }

    /**
     * outAnswers maps question ids to answer ids as the server returned them; the success handler
     * adds them to a clone of the quiz.
     */
    private class UserQuizLoadData {
        var inListener: ILoadUserQuizProgressListener? = null
        var outMessage: String? = null
        var inQuizId: Int = -1
        var outDisclaimerChecked: Boolean = false
        var outAnswers: SparseIntArray? = null
    }

    /**
     * All three inputs are checked non-blank in doRegister before this holder is made.
     */
    private class RegisterData {
        lateinit var inUsername: String
        lateinit var email: String
        lateinit var inPassword: String
        var inListener: IRegisterProgressListener? = null
        var outMessage: String? = null
    }

    /**
     * Carries the pulse's refreshed user data to handleSessionPulseSuccess; any field may be null,
     * which leaves that part unchanged.
     */
    private class PulseData {
        var outUserProfile: UserProfile? = null
        var outUserChannelGroups: List<ChannelGroup>? = null
        var outWatchItems: List<WatchItem>? = null
        var outOnDemandWatchItems: List<Long>? = null
    }
}
