/*
 * Wraps an OkHttp WebSocket factory so that each new WebSocket gets a User-Agent header, a numeric
 * call id in its request tags, and logging of its lifecycle events. newWebSocket builds the final
 * request, picks an id from the shared counter on HttpClient, and hands the request to the chosen
 * factory with the caller's listener wrapped. The wrapper logs each callback under logTag, then
 * forwards it to the caller's listener; on failure it also notifies HttpClient's global WebSocket
 * listeners. Log messages are only built when Android's Log reports the level as loggable for
 * logTag.
 */
package de.evlator.httpx

import android.util.Log
import de.evlator.httpx.internal.IdTag
import de.evlator.httpx.internal.KnownTag
import de.evlator.httpx.internal.attachCallLogTag
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

open class HttpClientWebSocketFactory(
    logTagSuffix: String,
    protected var mWebSocketFactory: WebSocket.Factory? = null,
    private val mForceUserAgent: Boolean = false
) : WebSocket.Factory {

    /**
     * With suffix "Ws" this becomes "<HttpClient.logTag>.Ws". The setter rebuilds callLogTag only
     * when the value actually changes, so the two stay in step.
     */
    var logTag: String = "${HttpClient.logTag}.$logTagSuffix"
        set(value) { if (field != value) { field = value; callLogTag = "$field.Call" } }

    /**
     * Set from logTag's initial value; after construction, only logTag's setter changes it.
     */
    private var callLogTag: String = "$logTag.Call"

    /**
     * Falls back to the shared OkHttp client when no factory was passed in.
     */
    protected open val webSocketFactory: WebSocket.Factory get() = mWebSocketFactory ?: HttpClient.okHttpClient

    override fun newWebSocket(request: Request, listener: WebSocketListener): WebSocket {

        val userAgent = HttpClient.userAgent
        // A User-Agent is added only if one is configured and not blank, and either forcing is on
        // or the request has none yet. The OkHttp header lookup ignores case, and header()
        // replaces any existing value.
        var okRequest = if (!userAgent.isNullOrBlank() && (mForceUserAgent || request.headers["user-agent"] == null)) {
            try {
                request.newBuilder()
                    .header("User-Agent", userAgent)
                    .build()
            } catch (ignored: Throwable) {
                // If the builder throws, for example on a header value it rejects, the request is
                // sent unchanged.
                request
            }
        } else {
            request
        }

        val id: Int
        // KnownTag marks requests that already went through this tagging, so they keep their id
        // instead of taking a new one.
        if (okRequest.tag(KnownTag::class) == null) {
            // Increment and read happen under one lock, so concurrent calls get distinct ids: a
            // counter at 7 yields 8 for this call.
            id = synchronized(HttpClient) {
                HttpClient.ID += 1
                HttpClient.ID
            }
            okRequest = okRequest.newBuilder()
                .tag(KnownTag::class, KnownTag)
                .attachCallLogTag(callLogTag, id)
                .tag(IdTag::class, IdTag(id))
                .build()
        } else {
            // A request that is already tagged reuses its IdTag id, or 0 if it has none.
            id = request.tag(IdTag::class)?.id ?: 0
        }

        // user info is stripped from the logged URL
        logD { "[$id] ${request.method.uppercase()} ${request.url.newBuilder().username("").password("").build()}" }
        logD { "[$id] Sec-WebSocket-Protocol: ${request.header("Sec-WebSocket-Protocol")}" }

        // The wrapped listener is what sees the socket's callbacks, so all logging happens before
        // the caller's listener runs.
        return webSocketFactory.newWebSocket(okRequest, WebSocketListenerDelegate(listener))
    }

    /**
     * Forwards each callback to the caller's listener and tracks whether the socket has reached
     * onOpen.
     */
    private inner class WebSocketListenerDelegate(private val mListener: WebSocketListener) : WebSocketListener() {

        private var mOpened: Boolean = false

        override fun onOpen(webSocket: WebSocket, response: Response) {
            mOpened = true
            logD { "[${webSocket.id}] PROTOCOL=${response.protocol} CODE=${response.code} CONN-COUNT=${HttpClient.okHttpClient.connectionPool.connectionCount()}${if (webSocket.request().url != response.request.url) " REDIRECTED=${response.request.url}" else ""}${if (response.cacheResponse != null) " [CACHED]" else ""}" }
            logV { "[${webSocket.id}] WS: onOpen(...)" }
            return mListener.onOpen(webSocket, response)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            logV { "[${webSocket.id}] onMessage(..., $text)" }
            return mListener.onMessage(webSocket, text)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            logV { "[${webSocket.id}] WS: onMessage(..., bytes=<${bytes.size} bytes>)" }
            return mListener.onMessage(webSocket, bytes)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            logV { "[${webSocket.id}] WS: onClosing(..., code=$code, reason=$reason)" }
            return mListener.onClosing(webSocket, code, reason)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            logV { "[${webSocket.id}] WS: onClosed(..., code=$code, reason=$reason)" }
            mListener.onClosed(webSocket, code, reason)
            // Cleared only after the caller's listener has returned.
            mOpened = false
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // Captured before any listener runs, so the global listeners learn whether the failure
            // came after the socket had opened.
            val opened = mOpened
            if (response != null) logD { "[${webSocket.id}] PROTOCOL=${response.protocol} CODE=${response.code} CONN-COUNT=${HttpClient.okHttpClient.connectionPool.connectionCount()}${if (webSocket.request().url != response.request.url) " REDIRECTED=${response.request.url}" else ""}${if (response.cacheResponse != null) " [CACHED]" else ""}" }
            logE(t) { "[${webSocket.id}] WS: onFailure(..., ..., response=<${if (response != null) "non-null" else null}>)" }
            mListener.onFailure(webSocket, t, response)
            // Skipped entirely when no global listener list is set.
            HttpClient.mGlobalWebSocketListeners?.forEach { listener -> listener.onFailure(webSocket, t, response, opened) }
        }
    }

    /**
     * These helpers are inline and take a lambda, so the message string is only built when the
     * level is loggable.
     */
    private inline fun logV(message: () -> String) {
        if (Log.isLoggable(logTag, Log.VERBOSE)) {
            Log.v(logTag, message())
        }
    }

    private inline fun logD(message: () -> String) {
        if (Log.isLoggable(logTag, Log.DEBUG)) {
            Log.d(logTag, message())
        }
    }

    private inline fun logE(t: Throwable, message: () -> String) {
        if (Log.isLoggable(logTag, Log.ERROR)) {
            Log.e(logTag, message(), t)
        }
    }

    private companion object {
        /**
         * Both read the IdTag set in newWebSocket and give 0 when the request has no IdTag.
         */
        inline val Request.id: Int get() = tag(IdTag::class)?.id ?: 0
        inline val WebSocket.id: Int get() = request().tag(IdTag::class)?.id ?: 0
    }
}
