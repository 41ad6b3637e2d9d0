package de.evlator.httpx.internal

import java.net.Proxy

import okhttp3.Response

/**
 * Request tag asking for verbose event logging of one call under [tag], each line prefixed with
 * the call's [id]. Also carries what later events of the call need from earlier ones.
 */
class CallLogTag(val tag: String, val id: Int) {

    // set by connectEnd, read when the request line is logged
    @Volatile
    var proxyType: Proxy.Type = Proxy.Type.DIRECT

    // set by responseHeadersEnd so the body can be peeked, cleared when the call ends
    @Volatile
    var response: Response? = null
}
