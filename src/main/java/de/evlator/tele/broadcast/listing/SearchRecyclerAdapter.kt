/*
 * Configures the search results list with search ad keywords and the same separator decoration
 * lifecycle as the other listing adapters. Its data listener reacts when loading of the adapter's
 * current data finishes. It then resets decoration state and reports either an empty result or a
 * full data change.
 */
package de.evlator.tele.broadcast.listing

import androidx.recyclerview.widget.RecyclerView

import de.evlator.ads.AdsExtraData
import de.evlator.tele.broadcast.IBroadcastDataListener
import de.evlator.tele.broadcast.broadcastData.BroadcastData
import de.evlator.tele.util.addEnsureSingleItemDecoration
import de.evlator.tele.util.saveRemoveItemDecoration

class SearchRecyclerAdapter : AbstractBroadcastSearchRecyclerAdapter() {
    override val adsExtraData = AdsExtraData(AdsExtraData.Companion.Settings().apply {
        this.suppressDetach = false
        this.keywordsDefault = listOf("page", "search")
        this.pageIdentifier = SearchRecyclerAdapter::class.java.simpleName
        this.viewType = adViewFlags
    })

    private var decoration: SeparatorItemDecoration? = null

    override fun scrollPositionOffset(adapterPosition: Int): Int {
        // Returns 0 until onAttachedToRecyclerView has created the decoration and again after the
        // last detach.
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
        // A new listener is created on each access of this property.
        return SearchBroadcastDataListener()
    }

    override val adViewFlags: Int get() {
        return 1
    }

    private inner class SearchBroadcastDataListener : BroadcastDataListener() {
        // IBroadcastDataListener

        override fun onBroadcastDataDone(broadcastData: BroadcastData) {
            // Compared by identity against data, so only the current search's completion updates
            // the list.
            if (broadcastData === this@SearchRecyclerAdapter.data) {
                clearItemDecorations()
                decoration?.clearTimes()

                // Zero rows signal the empty state through notifyEmptyChanged(true) instead of a
                // data-set change. Any other count refreshes every item with notifyDataSetChanged.
                if (broadcastData.inRowCount == 0)
                    notifyEmptyChanged(true)
                else
                    notifyDataSetChanged()
            }
        }
    }
}
