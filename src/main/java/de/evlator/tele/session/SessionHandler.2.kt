package de.evlator.tele.session

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import de.evlator.httpx.HttpClient
import de.evlator.tele.model.AppManager
import de.jalvevia.R
import java.util.Locale

/**
 * Holds the session URLs and the two handlers. init must run before doAppStart, because the
 * lateinit handlers throw until they are assigned.
 */
internal object SessionHandler {

    private lateinit var  backgroundHandler: Handler
    private lateinit var  foregroundHandler: Handler

    /**
     * Every call starts another HandlerThread and rebuilds all URLs from the string resources.
     */
    fun init(context: Context) {
        logMe("call init")

        with(HandlerThread("SessionHandler")) {
            start()
            // After start(), looper waits until the thread's looper exists. It is null only if the
            // thread is no longer alive.
            val threadLooper = looper ?: throw RuntimeException("failed to create session handler")
            // Foreground messages run on the main thread; background messages run on the
            // "SessionHandler" thread.
            foregroundHandler = ForegroundHandler(Looper.getMainLooper())
            backgroundHandler = BackgroundHandler(threadLooper)
        }

        context.getString(R.string.user_agent_url_format).let { urlFmt = it }

        // The root URL is the format filled with "/". The same format also yields every endpoint
        // URL below.
        urlRoot = String.format(Locale.GERMAN, urlFmt, "/")
        HttpClient.registerTimeHost(Uri.parse(urlRoot).host)

        // appendEncodedPath adds the resource path as written. appendQueryParameter encodes each
        // app information key and value.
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

        // Each endpoint substitutes its resource path into the single format argument.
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

    fun doAppStart(listener: IAppStartListener? = null) {
        logMe("doAppStart")
        unregisterSessionPulse()
        // The listener may be null and travels to the background handler inside AppStartData.
        with(AppStartData()) {
            inListener = listener
            // 16: app start request for the background handler
            Message.obtain(backgroundHandler, 16, this).sendToTarget()
        }
    }

}
