package de.evlator.tele.session

import android.os.Handler
import android.os.Message
import android.os.SystemClock
import android.content.Context
import de.evlator.jsonx.JsonStringer
import de.evlator.tele.app.ContextProvider
import de.evlator.tele.model.PreferencesManager
import de.evlator.tele.onDemand.OnDemandOverseer
import de.evlator.tele.organizer.ModificationResult
import de.evlator.tele.organizer.RememberType
import de.evlator.tele.organizer.WatchItemManager
import de.evlator.tele.util.Helper
import de.jalvevia.R

object SessionHandler {

    internal lateinit var foregroundHandler: Handler

    private lateinit var backgroundHandler: Handler

    private fun handleModifyWatchItemSuccess(msg: Message) {
        logMe("handleModifyWatchItemSuccess()")

        val data = msg.obj as WatchItemData
        var res = ModificationResult.INVALID

        val oldMode: RememberType = WatchItemManager.getRememberType(ContextProvider.getAnyContext(), data.inItemId)
        val ctx: Context = ContextProvider.getAnyContext()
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

    fun doLogin(username: String, password: String, listener: ILoginLogoutProgressListener? = null) {
        logMe("doLogin()")
        val data = LoginLogoutData()
        data.inUsername = username
        data.inPassword = password
        data.inListener = listener
        unregisterSessionPulse()
        Message.obtain(backgroundHandler, MESSAGE_LOGIN, data).sendToTarget()
    }

    private fun handleLogin(msg: Message) {
        logMe("handleLogin()")
        val data = msg.obj as LoginLogoutData
        val ctx = ContextProvider.getAnyContext()

        // 1. Login
        val login = SessionTaskLogin(data.inUsername, data.inPassword)
        logMe("handleLogin(), execute login")
        login.execute(2, context = ctx)

        if (login.isCancelled || login.isError) {
            logMe("handleLogin(), login failed, error = ${login.errorMessage}")
            data.outMessage = login.errorMessage
            Message.obtain(foregroundHandler, MESSAGE_LOGIN_FAILURE, data).sendToTarget()
            return
        } else {
            logMe("handleLogin(), login success")
        }

        data.outSessionName = login.outSessionName
        data.outSessionValue = login.outSessionValue
        data.outSessionDurationMillis = login.outSessionDurationSeconds * 1000L
        data.outSessionTimeout = SystemClock.elapsedRealtime() + data.outSessionDurationMillis

        Session.createAndAddSessionCookie(urlRoot, login.outSessionName, login.outSessionValue, true)

        // 2. Load user settings
        val session = SessionTaskUserSession()
        session.inTaskUrl = urlUserSettings
        logMe("handleLogin(), execute userSettings")
        session.execute(2, context = ctx)
        if (session.isCancelled || session.isError) {
            logMe("handleLogin(), userSettings failed, error = ${session.errorMessage}")
            data.outMessage = session.errorMessage
            Message.obtain(foregroundHandler, MESSAGE_LOGIN_FAILURE, data).sendToTarget()
            return
        } else {
            logMe("handleLogin(), userSettings success")
        }

        // Merge results
        session.outWatchItems?.let {data.outWatchItems.addAll(it)}
        session.outChannelGroups?.let {data.outChannelGroups.addAll(it)}
        session.outOnDemandWatchItems?.let {data.outOnDemandItems.addAll(it)}
        data.outUserProfile = session.outUserProfile

        Message.obtain(foregroundHandler, MESSAGE_LOGIN_SUCCESS, data).sendToTarget()
    }

    fun doLoginDecision(data: Any, decision: Int) {
        logMe("doLoginDecision()")
        val d = data as LoginLogoutData
        // 1: save the local settings to the account, 2: take the account's settings
        when (decision) {
            1 -> {
                try {
                    val builder = JsonStringer()
                            .beginObject()

                    builder.name("searchtypes")
                            .beginArray()
                    Session.userChannelGroup.addToJsonString(builder)
                    builder.endArray()

                    builder.name("watchlist")
                            .beginArray()
                    WatchItemManager.getItems().forEach {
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
                    data.inPostData = builder.toString()
                    // Clear the lists loaded from the server
                    data.outChannelGroups.clear()
                    data.outWatchItems.clear()
                    data.outOnDemandItems.clear()

                    Message.obtain(backgroundHandler, MESSAGE_LOGIN_SAVE, data).sendToTarget()

                }
                catch (e: Throwable) {
                    e.printStackTrace()
                    d.inListener?.onLoginFailure(Helper.buildErrorMsg(
                            ContextProvider.getAnyContext().getString(R.string.error_login_user_failed),
		                    4100))
                }
            }
            2 -> handleLoginFinish(d)
            else -> d.inListener?.onLoginFailure(Helper.buildErrorMsg(
                    ContextProvider.getAnyContext().getString(R.string.error_login_user_failed),
                    4099))
        }
    }

    private fun handleLoginSuccess(msg: Message) {
        logMe("handleLoginSuccess()")
        val data = msg.obj as LoginLogoutData

        data.inListener?.onLoginDecision(data) ?: handleLoginFinish(data)
    }

    private fun handleLoginFailure(msg: Message) {
        logMe("handleLoginFailure()")
        val data = msg.obj as LoginLogoutData

        data.inListener?.onLoginFailure(Helper.buildErrorMsg(data.outMessage))
        registerSessionPulse()
    }

    private fun handleLoginFinish(data: LoginLogoutData) {
        logMe("handleLoginFinish()")

        logMe("handleLoginFinish(), create cookie")
        Session.createAndAddSessionCookie(urlRoot, data.outSessionName, data.outSessionValue, true)

        logMe("handleLoginFinish(), synchronize")
        synchronize(data.outChannelGroups, data.outWatchItems,
                data.outUserProfile, data.outOnDemandItems)

        logMe("handleLoginFinish(), save preferences")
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

    private fun handleLoginSave(msg: Message) {
        logMe("handleLoginSave()")
        val data = msg.obj as LoginLogoutData

        try {
            val task = SessionTaskUserSession()
            task.inTaskUrl = urlUserSettings
            task.post(Helper.mapToPostData(Helper.toMap("data", data.inPostData!!)!!))
	        logMe("handleLoginSave(), execute taskSettings")
	        task.execute(2)
            if (task.isError) {
	            logMe("handleLoginSave(), task settings failure")
	            data.outMessage = Helper.selectNotEmpty(task.errorMessage,
			            ContextProvider.getAnyContext().getString(R.string.error_login_save))
                SessionTaskState(urlLogout).execute(2)
                Message.obtain(foregroundHandler, MESSAGE_LOGIN_SAVE_FAILURE, data).sendToTarget()
            } else {
	            logMe("handleLoginSave(), task settings success")
                Message.obtain(foregroundHandler, MESSAGE_LOGIN_SAVE_SUCCESS, data).sendToTarget()
            }
        } catch (t: Throwable) {
	        logMe("handleLoginSave(), task settings failure")
	        t.printStackTrace()
            data.outMessage = ContextProvider.getAnyContext().getString(R.string.error_login_save)
            Message.obtain(foregroundHandler, MESSAGE_LOGIN_SAVE_FAILURE, data).sendToTarget()
        }
    }

    private fun handleLoginSaveSuccess(msg: Message) {
        logMe("handleLoginSaveSuccess()")
        handleLoginFinish(msg.obj as LoginLogoutData)
    }

    private fun handleLoginSaveFailure(msg: Message) {
        logMe("handleLoginSaveFailure()")
        Session.clearUserSession()
        PreferencesManager.setAutoLogin(false)

        val data = msg.obj as LoginLogoutData
        data.inListener?.onLoginFailure(Helper.buildErrorMsg(data.outMessage))
        registerSessionPulse()
    }

    fun doLogout(l: ILoginLogoutProgressListener? = null) {
        logMe("doLogout")
        if (!Session.hasUserSession()) l?.onLogoutSuccess(null)
        else {
            val data = LoginLogoutData().apply { inListener = l }
            unregisterSessionPulse()
            Message.obtain(backgroundHandler, MESSAGE_LOGOUT, data).sendToTarget()
        }
    }

    private fun handleLogout(msg: Message) {
        logMe("handleLogout")
        logMe("handleLogout, execute task")
        SessionTaskState(urlLogout).execute(2)
        Session.clearUserSession()
        PreferencesManager.setAutoLogin(false)

        Message.obtain(foregroundHandler, MESSAGE_LOGOUT_SUCCESS, msg.obj as LoginLogoutData).sendToTarget()
    }

    private fun handleLogoutSuccess(msg: Message) {
        logMe("handleLogoutSuccess")
        Session.getEditUserProfile().updateValue(null)
        Session.getUserProfile().updateValue(null)

        val data = msg.obj as LoginLogoutData
        data.inListener?.onLogoutSuccess(null)
        registerSessionPulse()
    }

    private fun handleLogoutFailure(msg: Message) {
        logMe("handleLogoutFailure")
        val data = msg.obj as LoginLogoutData
        val data2 = msg.obj as LoginLogoutData
        data2.inListener?.onLogoutFailure(Helper.selectNotEmpty(data.outMessage,
                ContextProvider.getAnyContext().getString(R.string.error_default))!!)
        registerSessionPulse()
    }

    // MESSAGES ********************************************************************************************************

    // LOGIN
    private const val MESSAGE_LOGIN = 4
    private const val MESSAGE_LOGIN_SUCCESS = 5
    private const val MESSAGE_LOGIN_FAILURE = 6
    private const val MESSAGE_LOGIN_SAVE = 7
    private const val MESSAGE_LOGIN_SAVE_SUCCESS = 8
    private const val MESSAGE_LOGIN_SAVE_FAILURE = 9
    // LOGOUT
    private const val MESSAGE_LOGOUT = 10
    private const val MESSAGE_LOGOUT_SUCCESS = 11
}
