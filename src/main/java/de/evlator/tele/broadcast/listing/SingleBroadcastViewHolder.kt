/*
 * Binds a broadcast list row to a ListingBroadcastItemView: if the item view is one, update,
 * highlight and click-listener calls are forwarded to it; otherwise these calls do nothing.
 */
package de.evlator.tele.broadcast.listing

import android.view.View

import de.evlator.tele.broadcast.Broadcast
import de.evlator.tele.broadcast.IOnBroadcastClickListener
import de.evlator.tele.ui.ListingBroadcastItemView

open class SingleBroadcastViewHolder(itemView: View) :
    AbstractBroadcastRecyclerAdapter.Companion.AbstractBroadcastViewHolder(itemView) {
    private var broadcastView: ListingBroadcastItemView? = null

    init {
        if (itemView is ListingBroadcastItemView) broadcastView = itemView
    }

    override fun update(
        broadcast: Broadcast?, hintChannelId: Int, hintAfterId: Long,
        hintAfterTime: Int, hintAfterTitle: String?, hintLoading: Boolean
    ) {
        if (broadcastView != null)
            // The hintLoading argument is not passed on, and the view always receives false.
            broadcastView!!.update(broadcast, hintChannelId, hintAfterId, hintAfterTime, hintAfterTitle, false)
    }

    fun setWatchItemHighlightEnabled(enabled: Boolean) {
        if (broadcastView != null)
            broadcastView!!.setWatchItemHighlightEnabled(enabled)
    }

    override fun setOnBroadcastClickListener(listener: IOnBroadcastClickListener?) {
        if (broadcastView != null)
            broadcastView!!.onBroadcastClickListener = listener
    }

    companion object
}
