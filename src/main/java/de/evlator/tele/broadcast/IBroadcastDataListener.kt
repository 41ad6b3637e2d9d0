/*
 * Callbacks for the stages of a BroadcastData load. Every method has an empty default body, so an
 * implementer overrides only the stages it handles.
 */
package de.evlator.tele.broadcast

import de.evlator.tele.broadcast.broadcastData.BroadcastData

interface IBroadcastDataListener {
    fun onBroadcastDataDone(broadcastData: BroadcastData) {
    }

    fun onBroadcastDataUpdate(broadcastData: BroadcastData) {
    }

    fun onBroadcastDataFailed(broadcastData: BroadcastData, msg: String?, state: Int) {
    }

    fun onBroadcastDataStart(broadcastData: BroadcastData) {
    }

    fun onBroadcastDataCancelled(broadcastData: BroadcastData) {
    }
}
