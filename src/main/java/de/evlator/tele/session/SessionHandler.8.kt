package de.evlator.tele.session

import android.content.Context
import android.os.Handler
import android.os.Message
import android.os.SystemClock
import de.evlator.jsonx.JsonStringer
import de.evlator.net.NetworkStatusTracker
import de.evlator.tele.app.ContextProvider
import de.evlator.tele.model.ISubProcessListener
import de.evlator.tele.model.PreferencesManager
import de.evlator.tele.quiz.Quiz
import de.evlator.tele.util.Helper
import de.jalvevia.R

object SessionHandler {
    private lateinit var backgroundHandler: Handler
    private lateinit var foregroundHandler: Handler

    /**
     * 5 * 60 * 1000 = 300000 ms, five minutes.
     */
    private const val SESSION_PULSE_DELAY: Long = 5 * 60 * 1000L

    private var sessionPulseEnabled = false

    private class QuizData {
        var outQuizzes: List<Quiz>? = null
    }

    private fun handleLoadUserQuizDataFailure(msg: Message) {
        logMe("handleLoadUserQuizDataFailure()")
        val data = msg.obj as UserQuizLoadData
        data.inListener?.onLoadUserQuizFailure(Helper.selectNotEmpty(data.outMessage, ContextProvider.getAnyContext().getString(R.string.error_default)))
    }

    fun saveUserQuizData(quizId: Int, listener: ISaveUserQuizProgressListener? = null) {
        logMe("saveUserQuizData")
        // Non-positive ids are rejected before anything is queued, and the listener hears about it
        // at once.
        if (quizId <= 0) {
            logMe("saveUserQuizData, invalid quizId")
            listener?.onSaveUserQuizFailure(ContextProvider.getAnyContext().getString(R.string.error_default_gather_data))
            return
        }
        if (Session.hasUserSession()) {
            val data = UserQuizSaveData().apply {
                this.inQuizId = quizId
                this.inListener = listener
            }
            // save user quiz data in the background
            val msg = Message.obtain(backgroundHandler, 41, data)
            msg.sendToTarget()
        } else {
            logMe("saveUserQuizData, missing userSession")
            listener?.onSaveUserQuizFailure(ContextProvider.getAnyContext().getString(R.string.error_load_user_quiz_data_no_login))
        }
    }

    private fun handleSaveUserQuizData(msg: Message) {
        logMe("handleSaveUserQuizData")
        val data = msg.obj as UserQuizSaveData
        // Called from the backgroundHandler thread, not from the caller's thread.
        data.inListener?.onSaveUserQuizStart()
        try {
            val userEditQuiz = Session.getUserEditQuiz(data.inQuizId)
            if (userEditQuiz == null) {
                data.outMessage = ContextProvider.getAnyContext().getString(R.string.dialog_save_quiz_failure)
                Message.obtain(foregroundHandler, 43, data).sendToTarget()
                return
            }
            data.inAnswers = userEditQuiz.answers
            data.inDisclaimerChecked = userEditQuiz.disclaimerChecked
            val jsonObject = JsonStringer()
                    .beginObject()
                    .name("quizId").value(data.inQuizId)
            // The key is sent only when the disclaimer is checked. An unchecked disclaimer and no
            // disclaimer look the same to the server.
            if (data.inDisclaimerChecked) {
                jsonObject.name("disclaimer").value(true)
            }
            data.inAnswers?.also {
                jsonObject.name("answers").beginArray()
                // Each answer entry becomes one object, e.g.
                // {"quizId":7,"disclaimer":true,"answers":[{"questionId":3,"answerId":12}]}.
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
            // A failed or cancelled request uses the task's error message. A request that succeeds
            // but returns outState false uses the server message.
            if (task.isError || task.isCancelled) {
                logMe("handleSaveUserQuizData(), task save user quiz failure")
                data.outMessage = Helper.selectNotEmpty(task.errorMessage, ContextProvider.getAnyContext().getString(R.string.error_default_request))
                Message.obtain(foregroundHandler, 43, data).sendToTarget()
                return
            }
            if (!task.outState) {
                logMe("handleSaveUserQuizData(), task save user quiz failure")
                data.outMessage = Helper.selectNotEmpty(task.outMessage, ContextProvider.getAnyContext().getString(R.string.error_default_request))
                Message.obtain(foregroundHandler, 43, data).sendToTarget()
                return
            }
            logMe("handleSaveUserQuizData(), task save user quiz success")
            Message.obtain(foregroundHandler, 42, data).sendToTarget()
            return
        } catch (throwable: Throwable) {
            logMe("handleSaveUserQuizData(), task save user quiz failure")
            throwable.printStackTrace()
            data.outMessage = ContextProvider.getAnyContext().getString(R.string.error_default_request)
        }
        // Reached only from the catch block. Every other path returns after posting.
        Message.obtain(foregroundHandler, 43, data).sendToTarget()
    }

    private fun handleSaveUserQuizDataSuccess(msg: Message) {
        logMe("handleSaveUserQuizDataSuccess()")
        val data = msg.obj as UserQuizSaveData
        val userQuiz = Session.getUserEditQuiz(data.inQuizId)
        // all questions answered and enough correct answers with accepted disclaimer, or no disclaimer at all
        if (userQuiz != null
                && userQuiz.questionCount == userQuiz.answers.size()
                && ((userQuiz.correctAnswers >= userQuiz.minimumCorrect && userQuiz.hasDisclaimer && userQuiz.disclaimerChecked)
                        || !userQuiz.hasDisclaimer)
        ) {
            // Example: 10 questions, 10 answers and 7 correct with a minimum of 6 and a checked
            // disclaimer gives FINISHED. Without a disclaimer, the number of correct answers does
            // not matter.
            userQuiz.state = Quiz.Companion.State.QUIZ_STATE_FINISHED
        }
        data.inListener?.onSaveUserQuizSuccess()
    }

    private fun handleSaveUserQuizDataFailure(msg: Message) {
        logMe("handleSaveUserQuizDataFailure()")
        val data = msg.obj as UserQuizSaveData
        data.inListener?.onSaveUserQuizFailure(data.outMessage)
    }

    private fun loadLocalData() {
        logMe("loadLocalData")
        PreferencesManager.getUserChannelGroup()?.also {
            // Throws if the group list has no value yet.
            val allChannelGroups = Session.mainAllChannelGroups.getValue()!!
            for (channelGroup in allChannelGroups) {
                if (channelGroup.getId() == it.getId()) {
                    channelGroup.update(it)
                    // Only the first group with a matching id is updated.
                    break
                }
            }
            // The same list is set again so that observers of the value get notified.
            Session.mainAllChannelGroups.updateValue(allChannelGroups)
            Session.editUserChannelGroup.updateValue(Session.userChannelGroup.edit())
            Session.editUserChannelGroupSnapShot.updateValue(null)
        }
    }

    fun saveLocalData() {
        PreferencesManager.setUserChannelGroup(Session.userChannelGroup)
    }

    fun enableSessionPulse() {
        logMe("enableSessionPulse")
        sessionPulseEnabled = true
        registerSessionPulse()
    }

    fun disableSessionPulse() {
        logMe("disableSessionPulse")
        sessionPulseEnabled = false
        // Removes only the pending pulse. A pulse that is already running still reports back, but
        // its handlers call registerSessionPulse, which queues nothing once the flag is false.
        unregisterSessionPulse()
    }

    private fun registerSessionPulse() {
        // The hasMessages(1) check keeps repeated calls from stacking several pending pulses.
        // Nothing is queued while the pulse is disabled.
        if (sessionPulseEnabled && !backgroundHandler.hasMessages(1)) {
            logMe("registerSessionPulse with interval = " + SESSION_PULSE_DELAY + " ms")
            backgroundHandler.sendEmptyMessageDelayed(1, SESSION_PULSE_DELAY)
        }
    }

    private fun unregisterSessionPulse() {
        if (backgroundHandler.hasMessages(1)) {
            logMe("unregisterSessionPulse()")
            backgroundHandler.removeMessages(1)
        }
    }

    private fun handleSessionPulse(msgdata: Message) {
        logMe("handleSessionPulse")

        val appCtx: Context = ContextProvider.getAnyContext()
        val state = NetworkStatusTracker.connectionStatus(appCtx)
        // valid session while connected: only schedule the next pulse, at the latest one minute before the session times out
        if (1 != state && Session.hasUserSession() && !Session.isSessionRefreshRequired) {
            // Waits at most SESSION_PULSE_DELAY, but fires one minute before the session timeout
            // if that comes sooner. With 3 minutes left this gives 180000 - 60000 = 120000 ms.
            // With under a minute left the delay is negative, and Handler treats that as zero, so
            // the next pulse runs at once.
            backgroundHandler.sendEmptyMessageDelayed(1,
                    Math.min(SESSION_PULSE_DELAY, Session.userSessionTimeout - SystemClock.elapsedRealtime() - 60000L))
            return
        }
        logMe("quizzes start")
        triggerSubProcessUpdate(ISubProcessListener.STEP_SESSION_HANDLER_HANDLE_APP_DATA_QUIZZES_START)
        logMe("execute taskQuizzes")
        triggerSubProcessUpdate(ISubProcessListener.STEP_SESSION_HANDLER_HANDLE_APP_DATA_QUIZZES_EXECUTE_TASK)
        val taskQuizzes = SessionTaskGetQuizzes(urlGetQuizzes)
        taskQuizzes.execute(2)
        // A failed quiz request does not stop the session refresh that follows.
        if (!taskQuizzes.isError && !taskQuizzes.isCancelled) {
            logMe(("taskQuizzes success"))
            val data = QuizData().apply { outQuizzes = taskQuizzes.outQuizzes }
            val msg: Message = Message.obtain(foregroundHandler, 59, data)
            msg.sendToTarget()
        } else
            logMe("taskQuizzes failed")
        // region UserSession
        val context = ContextProvider.getAnyContext()
        if (Session.hasUserSession()) {
            logMe("execute SessionTaskUserSession")
            val taskUserSession = SessionTaskUserSession()
            taskUserSession.inTaskUrl = urlUserSettings
            taskUserSession.execute(2, context = context)
            if (!taskUserSession.isCancelled && !taskUserSession.isError) {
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
                val msg = Message.obtain(foregroundHandler, 2, data)
                msg.sendToTarget()
                // A refreshed session skips the login attempt below.
                return
            } else {
                logMe("sessionTaskUserSession failed")
                // A processing error drops the session and falls through to the auto-login attempt
                // below. Any other failure is reported as step 0.
                if (!taskUserSession.processingError) {
                    // arg1: failed step, arg2: task state
                    val msg = Message.obtain(foregroundHandler, 3, 0, taskUserSession.state, null)
                    msg.sendToTarget()
                    return
                } else {
                    //Logout
                    Session.clearUserSession()
                }
            }
        }
        if (Session.isAutoLogin && Session.hasLogin()) {
            logMe("execute sessionTaskLogin")
            val taskLogin = SessionTaskLogin( //
                    PreferencesManager.getUsername()!!, //
                    PreferencesManager.getUserPassword()!!
            )
            taskLogin.execute(2, context = context)
            if (!taskLogin.isError) {
                logMe(("sessionTaskLogin success"))

                // create session cookie
                Session.createAndAddSessionCookie(urlRoot,  //
                        taskLogin.outSessionName, taskLogin.outSessionValue, true)

                logMe("execute SessionTaskUserSession")
                val taskUserSession = SessionTaskUserSession()
                taskUserSession.inTaskUrl = urlUserSettings
                taskUserSession.execute(2, context = context)
                if (!taskUserSession.isCancelled && !taskUserSession.isError) {
                    logMe(("sessionTaskUserSession success"))
                    triggerSubProcessUpdate(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_APP_DATA_HANDLER_USER_SETTINGS_SUCCESS)

                    Session.createAndAddSessionCookie(urlRoot,  //
                            taskLogin.outSessionName, taskLogin.outSessionValue, true)

                    //
                    // feed session
                    //
                    PreferencesManager.setUserSessionValue(taskLogin.outSessionValue)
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
                        Session.setUserSessionDurationMillis(taskLogin.outSessionDurationSeconds * 1000L)
                        Session.refreshUserSessionTime()
                    }
                    val msg: Message = Message.obtain(foregroundHandler, 2, data)
                    msg.sendToTarget()
                    return
                } else {
                    logMe("sessionTaskUserSession failed")
                    if (!taskUserSession.processingError) {
                        // Step 2 is the user settings request made after a successful login.
                        val msg: Message = Message.obtain(foregroundHandler, 3, 2, taskUserSession.state, null)
                        msg.sendToTarget()
                        return
                    }
                }
            } else {
                logMe("sessionTaskLogin failed")
                if (!taskLogin.processingError) {
                    // Step 1 is the login itself.
                    val msg: Message = Message.obtain(foregroundHandler, 3, 1, taskLogin.state, null)
                    msg.sendToTarget()
                    return
                } else {
                    // A processing error turns auto-login off, so the next pulses skip the login,
                    // and the flow ends in the step 3 report below.
                    PreferencesManager.setAutoLogin(false)
                }
            }
        }
        // endregion
        val msg = Message.obtain(foregroundHandler, 3, 3, 0, null)
        msg.sendToTarget()
    }

    private fun handleSessionPulseSuccess(msg: Message) {
        logMe("handleSessionPulseSuccess")
        val data = msg.obj as PulseData
        synchronize(data.outUserChannelGroups, data.outWatchItems, data.outUserProfile, data.outOnDemandWatchItems)
        // Queues the next pulse only after the foreground has applied the data, so one pulse chain
        // runs at a time.
        registerSessionPulse()
    }

    private fun handleSessionPulseFailed(msg: Message?) {
        logMe("handleSessionPulseFailed")
        // A failed pulse also queues the next one, so a single failure does not end the chain.
        registerSessionPulse()
    }
}
