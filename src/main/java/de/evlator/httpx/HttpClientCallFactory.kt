/*
 * Creates OkHttp calls that get the shared user agent from HttpClient, a KnownTag tag and a
 * numbered call log tag. Each call is then made by the given factory or by HttpClient's shared
 * client. When debug logging is active, the resulting call is wrapped in CallDelegate, which logs
 * the request and its response under the same id.
 */
package de.evlator.httpx

import android.util.Log
import de.evlator.httpx.internal.KnownTag
import de.evlator.httpx.internal.attachCallLogTag
import de.evlator.httpx.internal.logError
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

open class HttpClientCallFactory(
    logTagSuffix: String,
    protected var mCallFactory: Call.Factory? = null,
    private val mForceUserAgent: Boolean = false
) : Call.Factory {

    /**
     * The setter rebuilds callLogTag ("<tag>.Call") only when the value actually changes.
     */
    var logTag: String = HttpClient.logTag + "." + logTagSuffix
        set(value) {
            if (field != value) field = value.also { callLogTag = "$it.Call" }
        }
    var logLevel = Log.WARN

    private var callLogTag: String = logTag + ".Call"

    /**
     * Resolved on every newCall, so a null mCallFactory falls back to the shared client at call
     * time.
     */
    protected open val callFactory: Call.Factory get() = mCallFactory ?: HttpClient.getOkHttpClient()

    override fun newCall(request: Request): Call {
        val userAgent = HttpClient.getUserAgent()
        var builder =
            if ((!userAgent.isNullOrBlank()) && (mForceUserAgent || (request.header("user-agent") == null))) {
                try {
                    request.newBuilder().also { it.header("User-Agent", userAgent) }
                } catch (e: Throwable) {
                    logError(logLevel, logTag, e)
                    null
                }
            } else {
                null
            }
        val callFactory = this.callFactory
        // Locking on HttpClient keeps the counter increments from different factories and threads
        // distinct.
        val id = synchronized(HttpClient) { ++HttpClient.ID }
        return (builder ?: request.newBuilder())
            .tag(KnownTag::class, KnownTag)
            .attachCallLogTag(callLogTag, id)
            .build()
            .let { request ->
                callFactory.newCall(request).let {
                    // With the default WARN level and DEBUG not loggable for the tag, the raw call
                    // is returned and no logging happens.
                    if (logLevel > Log.DEBUG && !Log.isLoggable(logTag, Log.DEBUG)) return@let it
                    CallDelegate(
                        id,
                        logTag,
                        callFactory,
                        it
                    )
                }
            }
    }

    /**
     * All Call members not overridden here go straight to mCall.
     */
    private class CallDelegate(
        private val mId: Int,
        private val mLogTag: String,
        private val mCallFactory: Call.Factory,
        private val mCall: Call
    ) : Call by mCall {

        /**
         * Callbacks receive the delegate instead of the inner call, so callers see the object they
         * enqueued on.
         */
        private inner class CallbackDelegate(private val mResponseCallback: Callback) : Callback {

            override fun onFailure(call: Call, e: IOException) {
                mResponseCallback.onFailure(this@CallDelegate, e)
            }

            override fun onResponse(call: Call, response: Response) {
                logResponse(response)
                mResponseCallback.onResponse(this@CallDelegate, response)
            }
        }

        override fun execute(): Response {
            logCall()
            return mCall.execute().also { logResponse(it) }
        }

        override fun enqueue(responseCallback: Callback) {
            logCall()
            mCall.enqueue(CallbackDelegate(responseCallback))
        }

        /**
         * The clone keeps the same id, so its log lines match the original's.
         */
        override fun clone() = CallDelegate(mId, mLogTag, mCallFactory, mCall.clone())

        private fun logCall() {
            val request = mCall.request()
            Log.d(mLogTag, "[$mId] ${request.method} ${request.url}")
            request.header("Range")?.also { Log.d(mLogTag, "[$mId] Range: $it") }
            request.header("If-Modified-Since")
                ?.also { Log.d(mLogTag, "[$mId] If-Modified-Since: $it") }
            request.header("If-None-Match")
                ?.also { Log.d(mLogTag, "[$mId] If-None-Match: $it") }

        }

        private fun logResponse(response: Response) {
            val protocol = response.protocol
            val code = response.code
            // The connection count is added only when the factory is an OkHttpClient.
            val callFactory = if (mCallFactory is OkHttpClient) {
                " CONN-COUNT=${mCallFactory.connectionPool.connectionCount()}"
            } else {
                ""
            }
            // REDIRECTED is shown when the final response's request URL differs from the original.
            Log.d(
                mLogTag,
                "[$mId] PROTOCOL=$protocol CODE=$code$callFactory ${
                    if (mCall.request().url != response.request.url) " REDIRECTED=${response.request.url}" else ""
                }${if (response.cacheResponse != null) " [CACHED]" else ""}"
            )
        }
    }
}
