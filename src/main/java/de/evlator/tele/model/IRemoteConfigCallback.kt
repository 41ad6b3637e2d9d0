/*
 * Reports the success or failure of a config load, passing a remote flag to each callback.
 */
package de.evlator.tele.model

interface IRemoteConfigCallback {

    fun onConfigLoadSuccess(remote: Boolean)

    fun onConfigLoadFailed(remote: Boolean)

}
