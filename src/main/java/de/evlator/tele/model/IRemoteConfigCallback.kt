package de.evlator.tele.model

/**
 * Reports the outcome of a config load; success and failure both carry the same remote flag.
 */
internal interface IRemoteConfigCallback {

    fun onConfigLoadSuccess(remote: Boolean)

    fun onConfigLoadFailed(remote: Boolean)

}
