/*
 * Configures the remembered broadcast list, with ad keywords page and tv-planer and the shared
 * separator decoration lifecycle. It also supplies a data listener that refreshes the list when
 * loading finishes. That listener clears the decoration's stored times before update(), so none
 * from the previous data remain.
 */
package de.evlator.tele.broadcast.listing

import androidx.recyclerview.widget.RecyclerView

import de.evlator.ads.AdsExtraData
import de.evlator.tele.broadcast.IBroadcastDataListener
import de.evlator.tele.broadcast.broadcastData.BroadcastData
import de.evlator.tele.util.addEnsureSingleItemDecoration
import de.evlator.tele.util.saveRemoveItemDecoration

class RememberRecyclerAdapter : AbstractBroadcastRememberRecyclerAdapter() {
    override val adsExtraData = AdsExtraData(AdsExtraData.Companion.Settings().apply {
        this.suppressDetach = false
        this.keywordsDefault = listOf("page", "tv-planer")
        this.pageIdentifier = RememberRecyclerAdapter::class.java.simpleName
        this.viewType = adViewFlags
    })

    private var decoration: SeparatorItemDecoration? = null

    override fun scrollPositionOffset(adapterPosition: Int): Int {
        return decoration?.scrollPositionOffset(this, adapterPosition) ?: 0
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        if (decoration == null) decoration = SeparatorItemDecoration(recyclerView.context, true, false)
        decoration?.let(recyclerView::addEnsureSingleItemDecoration)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        decoration?.let(recyclerView::saveRemoveItemDecoration)
        super.onDetachedFromRecyclerView(recyclerView)
    }

    override fun onDetachedFromRecyclerViewLast(recyclerView: RecyclerView) {
        decoration = null
        super.onDetachedFromRecyclerViewLast(recyclerView)
    }

    override val broadcastListenerImplementation: IBroadcastDataListener get() {
        // Returns a new listener instance on every access.
        return TvPlanerBroadcastDataListener()
    }

    override val adViewFlags: Int get() {
        return 1
    }

    private inner class TvPlanerBroadcastDataListener : BroadcastDataListener() {
        // IBroadcastDataListener

        override fun onBroadcastDataDone(broadcastData: BroadcastData) {
            // Identity check: completions from any BroadcastData other than the adapter's current
            // broadcastData are ignored, so a stale load cannot redraw the list.
            if (broadcastData === this@RememberRecyclerAdapter.broadcastData) {
                // Decorations and cached times are reset before update(), so the refresh starts
                // without state from earlier data.
                clearItemDecorations()
                decoration?.clearTimes()
                update()
            }
        }
    }
}
