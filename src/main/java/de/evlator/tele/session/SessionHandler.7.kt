package de.evlator.tele.session

import android.os.Handler
import android.os.Message
import de.evlator.tele.app.ContextProvider
import de.evlator.tele.model.EditChannelGroup
import de.evlator.tele.model.EditUserProfile
import de.evlator.tele.model.PreferencesManager
import de.evlator.tele.quiz.Quiz
import de.evlator.tele.util.Helper
import de.jalvevia.R
import org.json.JSONArray
import org.json.JSONObject

/**
 * Public entry points check their input and post a Message to backgroundHandler. The handle*
 * methods run the request there and post the result to foregroundHandler as a success or failure
 * message. Message codes: register 20/21/22, save settings 13/14/15, load user quiz 38/39/40.
 */
object SessionHandler
{
    // Both handlers must be assigned before any entry point is called, otherwise accessing them
    // throws UninitializedPropertyAccessException.
    private lateinit var backgroundHandler: Handler
    internal lateinit var foregroundHandler: Handler

    private class QuizData
    {
        //######################################################
        //output
        //######################################################

        var outQuizzes: List<Quiz>? = null
    }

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
        logMe("doRegister()")

        val context = ContextProvider.getAnyContext()

        // Blank input fails at once on the caller's thread, with code 4102, and nothing is queued.
        if (username.isBlank() || password.isBlank() || email.isBlank())
        {
            logMe("doRegister(), invalid data")

            listener?.onRegisterFailure(Helper.buildErrorMsg(context.getString(R.string.error_register_user_failed), 4102))

            return
        }

        val data = RegisterData()

        data.inListener = listener
        data.inUsername = username
        data.inPassword = password
        data.email = email

        Message.obtain(backgroundHandler, 20, data).sendToTarget()
    }

    private fun handleRegister(message: Message)
    {
        logMe("handleRegister()")

        val data = message.obj as RegisterData

        val context = ContextProvider.getAnyContext()
        val task = SessionTaskState(urlRegister)

        task.post(Helper.mapToPostData(Helper.toDataMap(
                "username", data.inUsername,
                "password", data.inPassword,
                "email", data.email)!!))
        
        logMe("handleRegister(), execute login")

        task.execute(2, context = context)

        // Any of cancellation, an error or a false outState counts as failure. The message prefers
        // errorMessage and falls back to the server's outMessage.
        if (task.isCancelled || task.isError || task.outState.not())
        {
            logMe("handleRegister(), register failed, error = ${Helper.selectNotEmpty(task.errorMessage, task.outMessage)}")

            data.outMessage = Helper.selectNotEmpty(task.errorMessage, task.outMessage)

            Message.obtain(foregroundHandler, 22, data).sendToTarget()

            return
        }

        logMe("handleRegister(), register success")

        data.outMessage = task.outMessage

        Message.obtain(foregroundHandler, 21, data).sendToTarget()
    }

    private fun handleRegisterSuccess(message: Message)
    {
        logMe("handleRegisterSuccess()")

        val data = message.obj as RegisterData

        // The listener gets no payload on success; outMessage is not passed on.
        data.inListener?.onRegisterSuccess(null)
    }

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
        logMe("saveUserSettings")

        val context = ContextProvider.getAnyContext()
        var postData: JSONObject? = null
        var password: String? = null

        // Channel groups go in first and the profile is added to the same object, so one request
        // can carry both "searchtypes" and "user". A clean section or a null edit value adds
        // nothing.
        if (saveChannelGroups)
        {
            logMe("saveUserSettings, prepare userChannelGroup")

            if (Session.isEditUserChannelGroupDirty())
            {
                val value: EditChannelGroup? = Session.getEditUserChannelGroup().value

                if (value != null)
                {
                    val searchTypes = JSONArray()

                    try
                    {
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

            if (Session.isEditUserProfileDirty())
            {
                val value: EditUserProfile? = Session.getEditUserProfile().value

                if (value != null)
                {
                    try
                    {
                        val profile = value.toJSONObject()

                        // The password is held here and only stored after the server confirms the
                        // save.
                        password = value.getPassword()

                        // This reuses the object when channel groups were already added, so the
                        // profile does not replace them.
                        if (postData == null)
                        {
                            postData = JSONObject()
                        }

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

        // This is reached when neither requested section was dirty with a value. It fails
        // synchronously, and the session pulse stays registered.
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
                // The pulse is stopped for the duration of the save. Both the success and the
                // failure handler re-register it, so every path in handleSaveUserSettings must end
                // in message 14 or 15.
                unregisterSessionPulse()

                val data = SaveUserSettingsData()

                data.inListener = listener
                data.inPassword = password
                data.inPostData = strPostData

                Message.obtain(backgroundHandler, 13, data).sendToTarget()
            }
        }
    }

    private fun handleSaveUserSettings(message: Message)
    {
        logMe("handleSaveUserSettings")

        val data = message.obj as SaveUserSettingsData
        val context = ContextProvider.getAnyContext()
        val task: SessionTaskUserSession

        try
        {
            task = SessionTaskUserSession()

            task.inTaskUrl = urlUserSettings
            // The whole JSON document is sent as the string value of a single "data" field.
            task.post(Helper.mapToPostData(Helper.toMap("data", data.inPostData)!!))

            logMe("handleSaveUserSettings(), execute task save settings")

            task.execute(2)

            if (task.isError)
            {
                logMe("handleSaveUserSettings(), task save settings failure")

                data.outMessage = Helper.selectNotEmpty(task.errorMessage, context.getString(R.string.error_login_save))

                Message.obtain(foregroundHandler, 15, data).sendToTarget()

                return
            }

            data.outUserProfile = task.outUserProfile
            data.outWatchItems = task.outWatchItems
            data.outChannelGroups = task.outChannelGroups
            data.outOnDemandWatchItem = task.outOnDemandWatchItems

            logMe("handleSaveUserSettings(), task save settings success")

            Message.obtain(foregroundHandler, 14, data).sendToTarget()
        }
        catch (e: Throwable)
        {
            logMe("handleSaveUserSettings(), task save settings failure")

            e.printStackTrace()

            data.outMessage = context.getString(R.string.error_login_save)

            Message.obtain(foregroundHandler, 15, data).sendToTarget()

            return
        }
    }

    private fun handleSaveUserSettingsSuccess(message: Message)
    {
        logMe("handleSaveUserSettingsSuccess()")

        val data = message.obj as SaveUserSettingsData

        // Local state is replaced with what the server returned before the listener is told about
        // success.
        synchronize(data.outChannelGroups, data.outWatchItems, data.outUserProfile, data.outOnDemandWatchItem)

        // A null or blank password leaves the stored one untouched.
        data.inPassword?.let { if (it.isNotBlank()) { PreferencesManager.setUserPassword(it) } }

        data.inListener?.onSaveSuccess()

        registerSessionPulse()
    }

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
        logMe("handleGetQuizzesSuccess()")

        val data = message.obj as QuizData

        Session.updateQuizzes(data.outQuizzes)
    }

//endregion Quiz Methods

//region Quiz Methods

    fun loadUserQuizData(quizId: Int, listener: ILoadUserQuizProgressListener? = null)
    {
        logMe("loadUserQuizData")

        // Only positive ids and a logged-in user are queued. Otherwise the listener is told
        // synchronously on the caller's thread.
        if (quizId <= 0)
        {
            logMe("loadUserQuizData, invalid quizId")

            listener?.onLoadUserQuizFailure(ContextProvider.getAnyContext().getString(R.string.error_default_gather_data))
        }
        else if (Session.hasUserSession().not())
        {
            logMe("loadUserQuizData, missing userSession")

            listener?.onLoadUserQuizMissingLogin(ContextProvider.getAnyContext().getString(R.string.error_load_user_quiz_data_no_login))
        }
        else
        {
            val data = UserQuizLoadData()

            data.inQuizId = quizId
            data.inListener = listener

            Message.obtain(backgroundHandler, 38, data).sendToTarget()
        }
    }

    private fun handleLoadUserQuizData(message: Message)
    {
        logMe("handleLoadUserQuizData")

        val data = message.obj as UserQuizLoadData
        val task: SessionTaskUserQuizDataLoad

        // This callback fires on the background handler's thread, unlike the success and failure
        // callbacks.
        data.inListener?.onLoadUserQuizStart()

        try
        {
            val postData = JSONObject()

            postData.put("quizId", data.inQuizId)

            task = SessionTaskUserQuizDataLoad()

            task.post(Helper.mapToPostData(Helper.toMap("data", postData.toString())!!))

            logMe("handleLoadUserQuizData(), execute task load user quiz")

            task.execute(2)

            if (task.isError)
            {
                logMe("handleLoadUserQuizData(), task load user quiz failure")

                data.outMessage = Helper.selectNotEmpty(task.errorMessage, ContextProvider.getAnyContext().getString(R.string.error_default_request))

                Message.obtain(foregroundHandler, 40, data).sendToTarget()

                return
            }

            data.outAnswers = task.outAnswers
            data.outDisclaimerChecked = task.disclaimer

            logMe("handleLoadUserQuizData(), task load user quiz success")

            Message.obtain(foregroundHandler, 39, data).sendToTarget()
        }
        catch (e: Throwable)
        {
            logMe("handleLoadUserQuizData(), task load user quiz failure")

            e.printStackTrace()

            data.outMessage = ContextProvider.getAnyContext().getString(R.string.error_receiving_data)

            Message.obtain(foregroundHandler, 40, data).sendToTarget()

            return
        }
    }

    private fun handleLoadUserQuizDataSuccess(message: Message)
    {
        logMe("handleLoadUserQuizDataSuccess()")

        val data = message.obj as UserQuizLoadData
        // The quiz is looked up when the result arrives. If it is no longer in the session, the
        // loaded answers are dropped and a failure is reported.
        val quiz = Session.getQuizById(data.inQuizId)

        if (quiz == null)
        {
            logMe("handleLoadUserQuizDataSuccess(), no quiz found")

            data.inListener?.onLoadUserQuizFailure(ContextProvider.getAnyContext().getString(R.string.error_default_save_data))
        }
        else
        {
            // A copy takes the user's answers, so the quiz shared in the session is not changed.
            val userQuiz = quiz.clone() as Quiz
            val answers = data.outAnswers

            // With null or empty answers, the copy is stored unanswered and keeps its state.
            if (answers != null && answers.size() != 0)
            {
                userQuiz.addAnswers(answers)

                // all questions answered and either passed with checked disclaimer or no disclaimer at all
                if (userQuiz.questionCount == answers.size() && ((userQuiz.correctAnswers >= userQuiz.minimumCorrect && userQuiz.hasDisclaimer && data.outDisclaimerChecked) || userQuiz.hasDisclaimer.not()))
                {
                    // For example, with 10 questions, 10 answers, 7 correct against a minimum of 6
                    // and the disclaimer checked, the quiz is finished. Without a disclaimer, the
                    // score is not compared.
                    userQuiz.setState(Quiz.Companion.State.QUIZ_STATE_FINISHED)
                }
            }

            // The disclaimer flag is copied even when there are no answers.
            userQuiz.disclaimerChecked = data.outDisclaimerChecked

            // If the session rejects the quiz, the listener gets a failure even though loading
            // succeeded.
            if (Session.addUserEditQuiz(userQuiz).not())
            {
                logMe("handleLoadUserQuizDataSuccess(), error saving user quiz")

                data.inListener?.onLoadUserQuizFailure(ContextProvider.getAnyContext().getString(R.string.error_default_save_data))
            }
            else
            {
                logMe("handleLoadUserQuizDataSuccess(), save user quiz success")

                data.inListener?.onLoadUserQuizSuccess()
            }
        }
    }

//endregion Quiz Methods
}
