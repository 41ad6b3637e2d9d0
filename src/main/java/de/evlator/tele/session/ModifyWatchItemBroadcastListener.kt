/*
 * Turns the outcome of a broadcast data request into a message for
 * SessionHandler.foregroundHandler, always carrying the same watchItemData object. A completed
 * request that has a non-null outBroadcast stores that broadcast on watchItemData and posts what
 * 24. A missing broadcast, a failure or a cancellation each post what 25, so the handler only ever
 * sees one of those two codes.
 */
package de.evlator.tele.session

import android.os.Message

import de.evlator.tele.broadcast.IBroadcastDataListener
import de.evlator.tele.broadcast.broadcastData.BroadcastData

class ModifyWatchItemBroadcastListener(
    private val watchItemData: SessionHandler.WatchItemData
) : IBroadcastDataListener {
    override fun onBroadcastDataDone(broadcastData: BroadcastData) {
        val broadcast = broadcastData.outBroadcast
        if (broadcast != null) {
            SessionHandler.logMe("handleModifyWatchItem(), broadcast request done")
            watchItemData.outBroadcast = broadcastData.outBroadcast
            // sendToTarget only queues the message, so the handler processes it later on its own
            // looper thread.
            Message.obtain(SessionHandler.foregroundHandler, 24, watchItemData).sendToTarget()
        } else {
            SessionHandler.logMe("handleModifyWatchItem(), broadcast request missing broadcast")
            Message.obtain(SessionHandler.foregroundHandler, 25, watchItemData).sendToTarget()
        }
    }

    override fun onBroadcastDataFailed(broadcastData: BroadcastData, msg: String?, state: Int) {
        SessionHandler.logMe("handleModifyWatchItem(), error broadcastData request")
        Message.obtain(SessionHandler.foregroundHandler, 25, watchItemData).sendToTarget()
    }

    override fun onBroadcastDataCancelled(broadcastData: BroadcastData) {
        SessionHandler.logMe("handleModifyWatchItem(), cancelled broadcastData request")
        Message.obtain(SessionHandler.foregroundHandler, 25, watchItemData).sendToTarget()
    }
}
