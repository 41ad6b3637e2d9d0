/*
 * Configures a broadcast channel list: it supplies fixed ad targeting settings and manages one
 * SeparatorItemDecoration across attach and detach. The decoration is created lazily on attach and
 * removed on each detach. It is dropped only in onDetachedFromRecyclerViewLast, so the same
 * instance is reused on re-attachment until then. Scroll offsets are delegated to the decoration
 * and are 0 while none exists.
 */
package de.evlator.tele.broadcast.listing

import androidx.recyclerview.widget.RecyclerView

import de.evlator.ads.AdsExtraData
import de.evlator.tele.util.addEnsureSingleItemDecoration
import de.evlator.tele.util.saveRemoveItemDecoration

class ChannelRecyclerAdapter : AbstractBroadcastChannelRecyclerAdapter() {
    /**
     * viewType reads adViewFlags during construction, and this yields 1 because the getter returns
     * a constant instead of a field initialized later.
     */
    override val adsExtraData = AdsExtraData(AdsExtraData.Companion.Settings().apply {
            this.suppressDetach = false
            this.keywordsDefault = ArrayList<String?>(listOf<String>("page", "program"))
            this.pageIdentifier = ChannelRecyclerAdapter::class.java.simpleName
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

    override val adViewFlags: Int get() {
        return 1
    }
}
