package de.evlator.tele.session

import android.os.Handler
import android.os.Message
import de.evlator.tele.app.ContextProvider
import de.evlator.tele.model.ISubProcessListener
import de.evlator.tele.model.PreferencesManager
import de.evlator.tele.organizer.WatchItemManager
import de.evlator.tele.quiz.Quiz
import de.jalvevia.R

object SessionHandler {
    private lateinit var foregroundHandler: Handler

    lateinit var urlGetQuizzes: String

    const val EVENT_APP_DATA_STARTED = 17
    private const val EVENT_QUIZZES_LOADED = 59

    private fun handleAppStart(msg: Message) {
        logMe("handleAppStart")
        triggerSubProcessUpdate(ISubProcessListener.STEP_SESSION_HANDLER_HANDLE_APP_START_START)
        // msg.obj must be an AppStartData. The same instance travels through every message of this
        // start and collects all out values.
        val appStartData = msg.obj as AppStartData
        val context = ContextProvider.getAnyContext()

        // request app data

        foregroundHandler.removeMessages(EVENT_APP_DATA_STARTED)
        // The progress message carries the shared appStartData, and handleAppStartUpdate reads
        // outProgress only when it runs. A still-queued earlier update would therefore show this
        // newer text twice, so the removal above drops it first.
        appStartData.outProgress = context.getString(R.string.session_handler_loading_data)
        Message.obtain(foregroundHandler, EVENT_APP_DATA_STARTED, appStartData).sendToTarget()
        logMe("appData start")
        triggerSubProcessUpdate(ISubProcessListener.STEP_SESSION_HANDLER_HANDLE_APP_DATA_START)
        logMe("execute sessionTaskAppData")
        triggerSubProcessUpdate(ISubProcessListener.STEP_SESSION_HANDLER_HANDLE_APP_DATA_EXECUTE_APP_DATA)
        val sessionTaskAppData = SessionTaskAppData(appStartData)
        sessionTaskAppData.execute(18, context = context)
        if (sessionTaskAppData.isCancelled || sessionTaskAppData.isError) {
            logMe("SessionTaskAppData failed, error = " + sessionTaskAppData.errorMessage)
            triggerSubProcessUpdate(
                ISubProcessListener.STEP_SESSION_HANDLER_HANDLE_APP_DATA_EXECUTE_APP_DATA_FAILED,
                "error = " + sessionTaskAppData.errorMessage)
            appStartData.outMessage = sessionTaskAppData.errorMessage
            // In a failure message, arg1 names the failing stage (0 app data, 1 stored user
            // session, 2 login, 3 user settings after login) and arg2 carries that task's state.
            // An app data failure always ends the start.
            Message.obtain(foregroundHandler, 19, 0, sessionTaskAppData.state, appStartData).sendToTarget()
            return
        }
        logMe("SessionTaskAppData success")
        triggerSubProcessUpdate(ISubProcessListener.STEP_SESSION_HANDLER_HANDLE_APP_DATA_EXECUTE_APP_DATA_SUCCESS)

        // handle UserSession

        // set once the login progress has been shown for the stored user session
        var userSessionChecked = false
        var downLoadUserSettings = false
        if (Session.hasUserSession()) {
            userSessionChecked = true
            // load user settings
            logMe("userSession start")
            triggerSubProcessUpdate(ISubProcessListener.STEP_SESSION_HANDLER_HANDLE_APP_DATA_USER_SETTINGS_START)
            foregroundHandler.removeMessages(EVENT_APP_DATA_STARTED)
            appStartData.outProgress = context.getString(R.string.session_handler_logIn)
            Message.obtain(foregroundHandler, EVENT_APP_DATA_STARTED, appStartData).sendToTarget()
            Session.createAndAddSessionCookie(urlRoot, PreferencesManager.userSessionName, PreferencesManager.userSessionValue, true)
            logMe("execute SessionTaskUserSession")
            triggerSubProcessUpdate(ISubProcessListener.STEP_SESSION_HANDLER_HANDLE_APP_DATA_USER_SETTINGS_EXECUTE_TASK)
            val sessionTaskUserSession = SessionTaskUserSession()
            sessionTaskUserSession.setInTaskUrl(urlUserSettings)
            sessionTaskUserSession.execute(2, context = context)
            if (sessionTaskUserSession.isCancelled || sessionTaskUserSession.isError) {
                logMe("sessionTaskUserSession failed")
                triggerSubProcessUpdate(
                    ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_USER_SETTINGS_FAILED,
                    "error: " + sessionTaskUserSession.errorMessage)
                appStartData.outMessage = sessionTaskUserSession.errorMessage
                // A processing error discards the stored session and falls through to auto login
                // below, because downLoadUserSettings stays false. Any other failure ends the
                // start.
                if (sessionTaskUserSession.processingError) {
                    Session.clearUserSession()
                } else {
                    Message.obtain(foregroundHandler, 19, 1, sessionTaskUserSession.state, appStartData).sendToTarget()
                    return
                }
            } else {
                logMe("sessionTaskUserSession success")
                triggerSubProcessUpdate(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_USER_SETTINGS_SUCCESS)
                Session.createAndAddSessionCookie(urlRoot, PreferencesManager.userSessionName, PreferencesManager.userSessionValue, true)
                appStartData.outWatchItems = sessionTaskUserSession.outWatchItems
                appStartData.outUserProfile = sessionTaskUserSession.outUserProfile
                appStartData.outUserChannelGroups = sessionTaskUserSession.outChannelGroups
                appStartData.outOnDemandWatchItems = sessionTaskUserSession.outOnDemandWatchItems
                Session.refreshUserSessionTime()
                downLoadUserSettings = true
            }
        }

        // handle autoLogin -> if autoLogin is enabled, try to login again

        if (!downLoadUserSettings && Session.isAutoLogin()) {
            // This is skipped when the stored-session branch has already posted the same login
            // progress text.
            if (!userSessionChecked) {
                foregroundHandler.removeMessages(EVENT_APP_DATA_STARTED)
                appStartData.outProgress = context.getString(R.string.session_handler_logIn)
                Message.obtain(foregroundHandler, EVENT_APP_DATA_STARTED, appStartData).sendToTarget()
            }
            logMe("login start")
            triggerSubProcessUpdate(ISubProcessListener.STEP_SESSION_HANDLER_HANDLE_APP_DATA_USER_LOGIN_START)
            if (!Session.hasLogin()) {
                PreferencesManager.autoLogin = false
            } else {
                logMe("execute sessionTaskLogin")
                triggerSubProcessUpdate(ISubProcessListener.STEP_SESSION_HANDLER_HANDLE_APP_DATA_USER_LOGIN_EXECUTE_TASK)
                // hasLogin() is the only guard before these non-null assertions; a null username
                // or password throws here.
                val sessionTaskLogin = SessionTaskLogin(PreferencesManager.username!!, PreferencesManager.userPassword!!)
                sessionTaskLogin.execute(2, context = context)
                if (sessionTaskLogin.isError) {
                    logMe("sessionTaskLogin failed")
                    triggerSubProcessUpdate(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_USER_LOGIN_FAILED)
                    appStartData.outMessage = sessionTaskLogin.errorMessage
                    // This follows the same rule as the stored session. A processing error turns
                    // auto login off and the start continues without a user, while any other error
                    // ends it.
                    if (sessionTaskLogin.processingError) {
                        PreferencesManager.autoLogin = false
                    } else {
                        Message.obtain(foregroundHandler, 19, 2, sessionTaskLogin.state, appStartData).sendToTarget()
                        return
                    }
                } else {
                    logMe("sessionTaskLogin success")
                    triggerSubProcessUpdate(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_USER_LOGIN_SUCCESS)
                    Session.createAndAddSessionCookie(urlRoot, sessionTaskLogin.outSessionName, sessionTaskLogin.outSessionValue, true)
                    logMe("execute SessionTaskUserSession")
                    triggerSubProcessUpdate(ISubProcessListener.STEP_SESSION_HANDLER_HANDLE_APP_DATA_USER_SETTINGS_EXECUTE_TASK)
                    val sessionTaskUserSession = SessionTaskUserSession()
                    sessionTaskUserSession.setInTaskUrl(urlUserSettings)
                    sessionTaskUserSession.execute(2, context = context)
                    if (sessionTaskUserSession.isCancelled || sessionTaskUserSession.isError) {
                        logMe("sessionTaskUserSession failed")
                        triggerSubProcessUpdate(
                            ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_USER_SETTINGS_FAILED,
                            "error: " + sessionTaskUserSession.errorMessage)
                        // After a processing error this branch does not return, so the start goes
                        // on with the login error text set. The new login session is then not
                        // written to the preferences.
                        appStartData.outMessage = context.getString(R.string.error_login_user_failed)
                        if (!sessionTaskUserSession.processingError) {
                            Message.obtain(foregroundHandler, 19, 3, sessionTaskUserSession.state, appStartData).sendToTarget()
                            return
                        }
                    } else {
                        logMe("sessionTaskUserSession success")
                        triggerSubProcessUpdate(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_USER_SETTINGS_SUCCESS)
                        Session.createAndAddSessionCookie(urlRoot, sessionTaskLogin.outSessionName, sessionTaskLogin.outSessionValue, true)
                        // The login session is persisted only once its user settings have loaded.
                        PreferencesManager.userSessionValue = sessionTaskLogin.outSessionValue
                        PreferencesManager.userSessionName = sessionTaskLogin.outSessionName
                        appStartData.outWatchItems = sessionTaskUserSession.outWatchItems
                        appStartData.outUserProfile = sessionTaskUserSession.outUserProfile
                        appStartData.outUserChannelGroups = sessionTaskUserSession.outChannelGroups
                        appStartData.outOnDemandWatchItems = sessionTaskUserSession.outOnDemandWatchItems
                        // The login reports the duration in seconds, so 3600 s becomes 3,600,000
                        // ms.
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
        val taskQuizzes = SessionTaskGetQuizzes(urlGetQuizzes)
        taskQuizzes.execute(2, context = context)
        // Quizzes are optional: a failure here is only logged, and the start still ends with the
        // success message.
        if (!taskQuizzes.isError && !taskQuizzes.isCancelled) {
            logMe("taskQuizzes success")
            triggerSubProcessUpdate(ISubProcessListener.STEP_SESSION_HANDLER_HANDLE_APP_DATA_QUIZZES_EXECUTE_TASK_SUCCESS)
            val tmpQuizData = QuizData()
            tmpQuizData.outQuizzes = taskQuizzes.outQuizzes
            // This is posted before the success message from the same thread, so the foreground
            // handler receives the quizzes first.
            Message.obtain(foregroundHandler, EVENT_QUIZZES_LOADED, tmpQuizData).sendToTarget()
        } else {
            logMe("taskQuizzes failed")
            triggerSubProcessUpdate(ISubProcessListener.STEP_SESSION_HANDLER_HANDLE_APP_DATA_QUIZZES_EXECUTE_TASK_FAILED)
        }

        logMe("handle appStart done")
        triggerSubProcessUpdate(ISubProcessListener.STEP_SESSION_HANDLER_HANDLE_APP_START_DONE)

        // This is also reached after a non-fatal processing error in the session or login steps.
        // In that case outMessage still holds that error text and is handed to onAppStartSuccess.
        Message.obtain(foregroundHandler, 18, appStartData).sendToTarget()
    }

    private fun handleAppStartUpdate(msg: Message) {
        logMe("handleAppStartUpdate")
        triggerSubProcessUpdate(ISubProcessListener.STEP_SESSION_HANDLER_HANDLE_APP_START_UPDATE)
        val appStartData = msg.obj as AppStartData
        // outProgress is read at delivery time, so this shows the latest text set on the shared
        // object, not necessarily the text current when the message was posted.
        appStartData.inListener?.onAppStartUpdate(appStartData.outProgress)
    }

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
        loadLocalData()

        // synchronize user data with memory model
        logMe("sync user data")
        triggerSubProcessUpdate(ISubProcessListener.STEP_SESSION_HANDLER_HANDLE_APP_START_SYNCHRONIZE_USER_DATA)
        // Without a user session, for example after clearUserSession above with no auto login
        // replacing it, the profile values are reset to null instead.
        if (Session.hasUserSession()) {
            synchronize(appStartData.outUserChannelGroups, appStartData.outWatchItems, appStartData.outUserProfile, appStartData.outOnDemandWatchItems)
        } else {
            Session.userProfile.updateValue(null)
            Session.editUserProfile.updateValue(null)
        }
        WatchItemManager.refresh(ContextProvider.getAnyContext(), true)
        appStartData.inListener?.onAppStartSuccess(appStartData.outMessage)
        // The session pulse is registered on success and on failure alike.
        registerSessionPulse()
    }

    private fun handleAppStartFailed(msg: Message) {
        logMe("handleAppStartFailed")
        triggerSubProcessUpdate(ISubProcessListener.STEP_SESSION_HANDLER_HANDLE_APP_START_FAILED)
        val appStartData = msg.obj as AppStartData
        appStartData.inListener?.onAppStartFailure(appStartData.outMessage)
        registerSessionPulse()
    }

    /**
     * This holds the quiz list posted with EVENT_QUIZZES_LOADED; outQuizzes stays null unless the
     * task result is assigned.
     */
    private class QuizData {
        var outQuizzes: List<Quiz>? = null
    }
}
