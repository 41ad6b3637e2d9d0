/*
 * Fetches a JSON reply from the task URL and reduces it to an okay/failed flag plus an optional
 * server message. The HTTP base class gets the address from getUrl and passes the response stream
 * to onProcess, which fills outState and outMessage. Parse failures set processingError instead of
 * throwing. isError and getErrorMessage combine the base task's error state with that flag, and
 * reset clears the parse-error fields so the task can run again.
 */
package de.evlator.tele.session

import de.evlator.httpx.HttpClientTask
import de.evlator.httpx.toURL
import de.evlator.jsonx.JsonUtils
import de.evlator.tele.io.StreamUtil
import de.evlator.tele.util.Helper
import de.evlator.tele.util.Log
import java.io.InputStream
import java.net.MalformedURLException
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

/**
 * Task checking the state reported by a webserver.
 */
class SessionTaskState
/**
 * Constructor.
 *
 * @param inTaskUrl [String] - the url to the webserver to check
 */
    (/** The webserver url to check. */
    private val inTaskUrl: String) : HttpClientTask() {

    /** True if the state was okay else false. */
    var outState = false
        private set

    /** Message from webserver if any. */
    var outMessage: String? = null
        private set

    /** True if any parsing error occurred. */
    var processingError: Boolean = false

    /** A human read-able message describing the occurred error. */
    var processingErrorMsg: String? = null

    @Throws(MalformedURLException::class)
    override fun getUrl(): URL {
        // An invalid inTaskUrl surfaces here as MalformedURLException; it is not caught in this
        // class.
        return toURL(inTaskUrl)
    }

    fun isError(): Boolean {
        synchronized(this) {
            // Either an HTTP-level error from the base task or a parse failure in onProcess counts
            // as an error.
            return state == HttpClientTask.STATE_ERROR || processingError
        }
    }

    fun getErrorMessage(): String? {
        if (isError()) {
            // A parse error takes precedence, so its fixed message is returned even when the base
            // task also holds exception content.
            return if (processingError) processingErrorMsg else lastExceptionContent
        }
        return null
    }

    override fun reset() {
        super.reset()
        // outState and outMessage are not cleared, so they keep their values from the previous
        // run.
        processingError = false
        processingErrorMsg = null
    }

    override fun onProcess(inputStream: InputStream) {
        try {
            run {
                val message = StreamUtil.getContent(inputStream)
                // A null stream content fails the !! check and invalid JSON throws; both end in
                // the outer catch as a processing error.
                val jsonObject = JSONObject(message!!)
                val state = JsonUtils.optString(jsonObject, JSON_PROP_STATE)
                var msg: String?

                msg = Helper.selectNotEmpty(JsonUtils.optString(jsonObject, JSON_PROP_MSG), JsonUtils.optString(jsonObject, JSON_PROP_MSG_ALT))

                // The first element of a messages array is used only when the msg/message lookup
                // gave null. For example, {"messages":["a","b"]} gives "a", and an empty array
                // leaves msg null.
                if (msg == null && jsonObject.has(JSON_PROP_MSG_ARRAY)) {
                    try {
                        val array = jsonObject.getJSONArray(JSON_PROP_MSG_ARRAY)
                        if (array.length() > 0) {
                            msg = array.getString(0)
                        }
                    } catch (e: JSONException) {
                        // A malformed messages entry is only logged, so the state can still be
                        // read below.
                        Log.e(this, "Error parsing message from object")
                    }

                }

                // A blank message leaves any earlier outMessage untouched.
                if (msg != null && !msg.isBlank()) {
                    this.outMessage = msg
                }

                if (state != null) {
                    // Matching ignores case, so "OK", "Okay" and "TRUE" all count as success. Any
                    // other string leaves outState unchanged.
                    if (JSON_VALUE_STATE_OKAY.equals(state, ignoreCase = true) || JSON_VALUE_STATE_TRUE.equals(state, ignoreCase = true) || JSON_VALUE_STATE_OK.equals(state, ignoreCase = true)) {
                        this.outState = true
                        return
                    } else if (JSON_VALUE_STATE_FAILED.equals(state, ignoreCase = true) || JSON_VALUE_STATE_FALSE.equals(state, ignoreCase = true)) {
                        this.outState = false
                        return
                    }
                }
                // When optString returned null, a JSON boolean state decides instead; for example,
                // {"state":false} sets outState to false, while any other value leaves it as it
                // was.
                if (state == null) {
                    val stateV = jsonObject.opt(JSON_PROP_STATE)
                    if (stateV === true) {
                        this.outState = true
                    } else if (stateV === false) {
                        this.outState = false
                    }
                }
            }
        } catch (t: Throwable) {
            // Any throwable, including the !! and JSON errors above, is turned into a generic
            // processing error instead of reaching the HTTP task.
            t.printStackTrace()
            processingError = true
            processingErrorMsg = "Error processing data"
        }

    }

    companion object {

        /** Used for logging. */
        private const val TAG = "SessionTaskState"

        /** The JSON state property. */
        private const val JSON_PROP_STATE = "state"
        /** The JSON msg property. */
        private const val JSON_PROP_MSG = "msg"
        /**
         * These are alternate message keys, tried after msg: first message, then the first entry
         * of messages.
         */
        private const val JSON_PROP_MSG_ALT = "message"
        private const val JSON_PROP_MSG_ARRAY = "messages"

        /** The JSON ok success property value. */
        private const val JSON_VALUE_STATE_OK = "ok"
        private const val JSON_VALUE_STATE_OKAY = "okay"
        private const val JSON_VALUE_STATE_TRUE = "true"

        /**
         * These string states count as failure and are compared ignoring case, like the success
         * values.
         */
        private const val JSON_VALUE_STATE_FAILED = "failed"
        private const val JSON_VALUE_STATE_FALSE = "false"

        private fun logMe(msg: String) {
            if (android.util.Log.isLoggable("Pit_SESSION_HANDLER", android.util.Log.DEBUG)) {
                android.util.Log.println(android.util.Log.DEBUG, "Pit_SESSION_HANDLER", msg)
            }
        }
    }
}
