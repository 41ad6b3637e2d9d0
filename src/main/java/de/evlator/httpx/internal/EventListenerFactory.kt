/*
 * Writes each OkHttp call's lifecycle events to Android's verbose log, one line for the event name
 * plus indented detail lines. One class acts as both the factory and the listener. create returns
 * this instance when the request carries a CallLogTag, EventListener.NONE when it carries a
 * KnownTag, and otherwise a new instance bound to a fresh CallLogTag, but only if the fallback tag
 * is loggable at VERBOSE. Each callback uses the constructor's tag first, then the request's tag,
 * and does nothing if it finds neither. Callbacks share state through the CallLogTag: connectEnd
 * stores the proxy type that requestHeadersEnd reads, responseHeadersEnd stores the response that
 * responseBodyStart peeks, and callEnd and callFailed clear that response.
 */
package de.evlator.httpx.internal

import android.util.Log
import de.evlator.httpx.HttpClient
import java.io.EOFException
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.Call
import okhttp3.Connection
import okhttp3.Dispatcher
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.HttpUrl
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.http.RequestLine

/**
 * When mCallLogTag is non-null it wins over any tag on the request, so every callback of that
 * instance logs under one tag and id. When it is null, each callback looks the tag up on the
 * call's request.
 */
internal class EventListenerFactory(private val mCallLogTag: CallLogTag?)
    : EventListener(), EventListener.Factory {

    /**
     * Logs the method and URL of the request the call was created with, so follow-up requests are
     * not reflected here.
     */
    override fun callStart(call: Call) {
        (mCallLogTag ?: call.request().tag(CallLogTag::class))?.also { callLogTag ->
            callLogTag.log("callStart")
            "  ${call.request().method} ${call.request().url}".also { callLogTag.log(it) }
        }
    }

    /**
     * The backslash escapes the dollar sign, so the output is the literal label "$dispatcher="
     * followed by the dispatcher's toString(). The same pattern labels the detail lines of the
     * other callbacks.
     */
    override fun dispatcherQueueStart(call: Call, dispatcher: Dispatcher) {
        (mCallLogTag ?: call.request().tag(CallLogTag::class))?.also { callLogTag ->
            callLogTag.log("dispatcherQueueStart")
            " \$dispatcher=$dispatcher".also { callLogTag.log(it) }
        }
    }

    override fun dispatcherQueueEnd(call: Call, dispatcher: Dispatcher) {
        (mCallLogTag ?: call.request().tag(CallLogTag::class))?.also { callLogTag ->
            callLogTag.log("dispatcherQueueEnd")
            " \$dispatcher=$dispatcher".also { callLogTag.log(it) }
        }
    }

    override fun proxySelectStart(call: Call, url: HttpUrl) {
        (mCallLogTag ?: call.request().tag(CallLogTag::class))?.also { callLogTag ->
            callLogTag.log("proxySelectStart")
            " \$url=$url".also { callLogTag.log(it) }
        }
    }

    override fun proxySelectEnd(call: Call, url: HttpUrl, proxies: List<Proxy>) {
        (mCallLogTag ?: call.request().tag(CallLogTag::class))?.also { callLogTag ->
            callLogTag.log("proxySelectEnd")
            " \$url=$url".also { callLogTag.log(it) }
            " \$proxies=$proxies".also { callLogTag.log(it) }
        }
    }

    override fun dnsStart(call: Call, domainName: String) {
        (mCallLogTag ?: call.request().tag(CallLogTag::class))?.also { callLogTag ->
            callLogTag.log("dnsStart")
            " \$domainName=$domainName".also { callLogTag.log(it) }
        }
    }

    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
        (mCallLogTag ?: call.request().tag(CallLogTag::class))?.also { callLogTag ->
            callLogTag.log("dnsEnd")
            " \$domainName=$domainName".also { callLogTag.log(it) }
            " \$inetAddressList=$inetAddressList".also { callLogTag.log(it) }
        }
    }

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        (mCallLogTag ?: call.request().tag(CallLogTag::class))?.also { callLogTag ->
            callLogTag.log("connectStart")
            " \$inetSocketAddress=$inetSocketAddress".also { callLogTag.log(it) }
            " \$proxy=$proxy".also { callLogTag.log(it) }
        }
    }

    override fun secureConnectStart(call: Call) {
        (mCallLogTag ?: call.request().tag(CallLogTag::class))?.also { callLogTag ->
            callLogTag.log("secureConnectStart")
        }
    }

    override fun secureConnectEnd(call: Call, handshake: Handshake?) {
        (mCallLogTag ?: call.request().tag(CallLogTag::class))?.also { callLogTag ->
            callLogTag.log("secureConnectEnd")
            " \$handshake=$handshake".also { callLogTag.log(it) }
        }
    }

    override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy,
            protocol: Protocol?) {
        (mCallLogTag ?: call.request().tag(CallLogTag::class))?.also { callLogTag ->
            callLogTag.log("connectEnd")
            " \$inetSocketAddress=$inetSocketAddress".also { callLogTag.log(it) }
            " \$proxy=$proxy".also { callLogTag.log(it) }
            " \$protocol=$protocol".also { callLogTag.log(it) }
            // Saved for requestHeadersEnd, which passes it to RequestLine.get when it formats the
            // request line.
            callLogTag.proxyType = proxy.type()
        }
    }

    /**
     * The exception is attached to the last detail line, not to the event-name line, so the stack
     * trace prints after all the detail values.
     */
    override fun connectFailed(call: Call, inetSocketAddress: InetSocketAddress,
            proxy: Proxy, protocol: Protocol?, ioe: IOException) {
        (mCallLogTag ?: call.request().tag(CallLogTag::class))?.also { callLogTag ->
            callLogTag.log("connectFailed")
            " \$inetSocketAddress=$inetSocketAddress".also { callLogTag.log(it) }
            " \$proxy=$proxy".also { callLogTag.log(it) }
            " \$protocol=$protocol".also { callLogTag.log(it, ioe) }
        }
    }

    /**
     * The hex identity hash tells connection objects apart even when their toString() output
     * matches, so acquired and released lines can be paired across calls.
     */
    override fun connectionAcquired(call: Call, connection: Connection) {
        (mCallLogTag ?: call.request().tag(CallLogTag::class))?.also { callLogTag ->
            callLogTag.log("connectionAcquired")
            " \$connection=$connection [0x${System.identityHashCode(connection).toHexString()}]"
                    .also { callLogTag.log(it) }
        }
    }

    override fun connectionReleased(call: Call, connection: Connection) {
        (mCallLogTag ?: call.request().tag(CallLogTag::class))?.also { callLogTag ->
            callLogTag.log("connectionReleased")
            " \$connection=$connection [0x${System.identityHashCode(connection).toHexString()}]"
                    .also { callLogTag.log(it) }
        }
    }

    override fun requestHeadersStart(call: Call) {
        (mCallLogTag ?: call.request().tag(CallLogTag::class))?.also { callLogTag ->
            callLogTag.log("requestHeadersStart")
        }
    }

    /**
     * Logs the request line built with the proxy type stored by connectEnd, then the headers that
     * are actually sent. These can differ from what the application set.
     */
    override fun requestHeadersEnd(call: Call, request: Request) {
        (mCallLogTag ?: call.request().tag(CallLogTag::class))?.also { callLogTag ->
            callLogTag.log("requestHeadersEnd")
            "  ${RequestLine.get(request, callLogTag.proxyType)}".also { callLogTag.log(it) }
            // One line per header in order. A header name that appears twice yields two lines.
            request.headers.forEach {
                "  ${it.first}: ${it.second}".also { callLogTag.log(it) }
            }
        }
    }

    override fun requestBodyStart(call: Call) {
        (mCallLogTag ?: call.request().tag(CallLogTag::class))?.also { callLogTag ->
            callLogTag.log("requestBodyStart")

            // One-shot bodies are skipped because writeTo would use up the single write that the
            // real send needs. A contentLength of -1 (unknown) or more than 0 is logged. A length
            // of 0 is skipped.
            call.request().body?.let { body ->
                if (body.isOneShot()) {
                    // skip
                } else if (body.contentLength().let { len -> len == -1L || len > 0L }) {
                    // Only the type and subtype are compared, so "application/json; charset=utf-8"
                    // matches. Multipart, text and binary bodies are never printed.
                    body.contentType()?.let { type ->
                        if ("application" == type.type &&
                            ("x-www-form-urlencoded" == type.subtype ||
                                "json" == type.subtype)) {
                            // The whole body is written into an in-memory buffer a second time,
                            // and the log line has no size limit.
                            val buffer = okio.Buffer()
                            body.writeTo(buffer)
                            "  ${buffer.readUtf8()}".also { callLogTag.log(it) }
                        }
                    }
                }
            }
        }
    }

    override fun requestBodyEnd(call: Call, byteCount: Long) {
        (mCallLogTag ?: call.request().tag(CallLogTag::class))?.also { callLogTag ->
            callLogTag.log("requestBodyEnd")
            " \$byteCount=$byteCount".also { callLogTag.log(it) }
        }
    }

    override fun requestFailed(call: Call, ioe: IOException) {
        (mCallLogTag ?: call.request().tag(CallLogTag::class))?.also { callLogTag ->
            callLogTag.log("requestFailed", ioe)
        }
    }

    override fun responseHeadersStart(call: Call) {
        (mCallLogTag ?: call.request().tag(CallLogTag::class))?.also { callLogTag ->
            callLogTag.log("responseHeadersStart")
        }
    }

    /**
     * For example, an HTTP/2 response with an empty message logs "  h2 200", and an HTTP/1.1
     * response logs "  http/1.1 200 OK". The extra space is added only when a message exists.
     */
    override fun responseHeadersEnd(call: Call, response: Response) {
        (mCallLogTag ?: call.request().tag(CallLogTag::class))?.also { callLogTag ->
            callLogTag.log("responseHeadersEnd")
            "  ${response.protocol} ${response.code}${response.message.let {
                if (it.isNullOrEmpty()) "" else " $it"
            }}".also { callLogTag.log(it) }
            response.headers.forEach {
                "  ${it.first}: ${it.second}".also { callLogTag.log(it) }
            }
            // Only one response slot exists per tag, so when a call follows redirects, the most
            // recent response's headers replace the earlier ones.
            callLogTag.response = response
        }
    }

    /**
     * Reads the response stored by responseHeadersEnd. If responseHeadersEnd found no tag or the
     * body is null, the chain stops and nothing beyond the event name is logged.
     */
    override fun responseBodyStart(call: Call) {
        (mCallLogTag ?: call.request().tag(CallLogTag::class))?.also { callLogTag ->
            callLogTag.log("responseBodyStart")

            // peek() lets the log read ahead without consuming bytes the caller will read later.
            // At most 4096 bytes are read. An EOFException from the read is swallowed, so logging
            // never fails the call.
            callLogTag.response?.body?.source()?.peek()?.also { buffer ->
                try {
                    buffer.request(4096)
                    "  ${buffer.readUtf8(minOf(4096L, buffer.buffer.size))}".also { callLogTag.log(it) }
                } catch (e: EOFException) {
                }
            }
        }
    }

    override fun responseBodyEnd(call: Call, byteCount: Long) {
        (mCallLogTag ?: call.request().tag(CallLogTag::class))?.also { callLogTag ->
            callLogTag.log("responseBodyEnd")
            " \$byteCount=$byteCount".also { callLogTag.log(it) }
        }
    }

    override fun responseFailed(call: Call, ioe: IOException) {
        (mCallLogTag ?: call.request().tag(CallLogTag::class))?.also { callLogTag ->
            callLogTag.log("responseFailed", ioe)
        }
    }

    override fun callEnd(call: Call) {
        (mCallLogTag ?: call.request().tag(CallLogTag::class))?.also { callLogTag ->
            callLogTag.log("callEnd")
            // Clearing the slot keeps a tag shared through mCallLogTag from peeking at a finished
            // call's body the next time responseBodyStart runs.
            callLogTag.response = null
        }
    }

    override fun callFailed(call: Call, ioe: IOException) {
        (mCallLogTag ?: call.request().tag(CallLogTag::class))?.also { callLogTag ->
            callLogTag.log("callFailed", ioe)
            // Same clearing as callEnd, because a failed call never reaches callEnd.
            callLogTag.response = null
        }
    }

    override fun canceled(call: Call) {
        (mCallLogTag ?: call.request().tag(CallLogTag::class))?.also { callLogTag ->
            callLogTag.log("canceled")
        }
    }

    override fun satisfactionFailure(call: Call, response: Response) {
        (mCallLogTag ?: call.request().tag(CallLogTag::class))?.also { callLogTag ->
            callLogTag.log("satisfactionFailure")
        }
    }

    override fun cacheHit(call: Call, response: Response) {
        (mCallLogTag ?: call.request().tag(CallLogTag::class))?.also { callLogTag ->
            callLogTag.log("cacheHit")
        }
    }

    override fun cacheMiss(call: Call) {
        (mCallLogTag ?: call.request().tag(CallLogTag::class))?.also { callLogTag ->
            callLogTag.log("cacheMiss")
        }
    }

    override fun cacheConditionalHit(call: Call, cachedResponse: Response) {
        (mCallLogTag ?: call.request().tag(CallLogTag::class))?.also { callLogTag ->
            callLogTag.log("cacheConditionalHit")
        }
    }

    override fun followUpDecision(call: Call, networkResponse: Response, nextRequest: Request?) {
        (mCallLogTag ?: call.request().tag(CallLogTag::class))?.also { callLogTag ->
            callLogTag.log("followUpDecision")
        }
    }

    /**
     * The exception that led to the retry decision is attached to the detail line, together with
     * the decision itself.
     */
    override fun retryDecision(call: Call, exception: IOException, retry: Boolean) {
        (mCallLogTag ?: call.request().tag(CallLogTag::class))?.also { callLogTag ->
            callLogTag.log("retryDecision")
            "  retry=$retry".also { callLogTag.log(it, exception) }
        }
    }

    /**
     * Picks a listener per call. A request tagged with CallLogTag gets this instance, which then
     * finds the tag through the request-tag fallback as long as mCallLogTag is null. Untagged
     * calls get either a dedicated logging listener or none.
     */
    override fun create(call: Call): EventListener = call.request().let { request ->
        if (request.tag(CallLogTag::class) != null) {
            // application has specified CallLogTag - reuse that for standard logging
            this
        } else if (request.tag(KnownTag::class) != null) {
            // general httpx call - do not use logging listener
            EventListener.NONE
        } else {
            // unique id per call, assigned even if the call is not logged
            synchronized(HttpClient) {
                // The increment and the read of the new value both happen under the HttpClient
                // lock, so calls created at the same moment on different threads never share an
                // id. The block's result is the new ID, for example 41 becomes 42 and 42 is used.
                ++HttpClient.ID
            }.let { id ->
                HttpClient.otherCallLogTag.let { tag ->
                    if (Log.isLoggable(tag, Log.VERBOSE)) EventListenerFactory(CallLogTag(tag, id))
                    else EventListener.NONE
                }
            }
        }
    }

    /**
     * Prefixes every message with the call id, for example "[42] dnsStart". Tags that come from
     * the request are not checked with isLoggable here.
     */
    private fun CallLogTag.log(msg: String) = Log.v(tag, "[$id] $msg")

    /**
     * Same prefix as the other overload, with the throwable handed to Log.v so its stack trace
     * follows the message.
     */
    private fun CallLogTag.log(msg: String, throwable: Throwable) = Log.v(tag, "[$id] $msg", throwable)

}
