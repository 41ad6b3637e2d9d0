package de.evlator.tele.broadcast

import android.view.View
import de.evlator.tele.broadcast.broadcastData.BroadcastData

interface IOnBroadcastClickListener {

    /**
     * @param view
     * the view which was clicked, or `null`.
     *
     * @return `true` if the click was consumed.
     */
    fun onBroadcastClicked(
        broadcastId: Long,
        data: BroadcastData? = null,
        view: View? = null
    ): Boolean = false

    /**
     * Like the click callback, this defaults to false, so a long click is reported as not consumed
     * unless overridden.
     */
    fun onBroadcastLongClicked(
        broadcastId: Long,
        data: BroadcastData? = null,
        view: View? = null
    ): Boolean = false
}
