/*
 * Configures the program grid list, where each normal row is a multi-broadcast row view and other
 * view types are ads. onCreateViewHolder inflates rows for type 0, builds ad holders for positive
 * types and rejects negative types. Every row view receives the same lazily created row Recycler.
 * Attach adds a SeparatorItemDecoration and each detach removes it. onDetachedFromRecyclerViewLast
 * drops the decoration and clears and discards the shared Recycler, so later rows get a fresh one.
 */
package de.evlator.tele.broadcast.listing

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.color.MaterialColors

import de.evlator.ads.AdsExtraData
import de.evlator.tele.broadcast.IBroadcastProvider
import de.evlator.tele.broadcast.IOnBroadcastClickListener
import de.evlator.tele.broadcast.IOnIndexChangedListener
import de.evlator.tele.broadcast.IOnTimeChangedListener
import de.evlator.tele.ui.AbstractListingBroadcastRowView
import de.evlator.tele.ui.ListingBroadcastRowView
import de.evlator.tele.util.addEnsureSingleItemDecoration
import de.evlator.tele.util.saveRemoveItemDecoration
import de.jalvevia.R

class ProgramRecyclerAdapter : AbstractBroadcastProgramRecyclerAdapter() {
    companion object {
        /**
         * Adapts ListingBroadcastRowView to the abstract program holder by forwarding updates and
         * listeners to it.
         */
        class MultiBroadcastViewHolder(itemView: View) : AbstractBroadcastProgramRecyclerAdapter.Companion.AbstractProgramViewHolder(itemView) {
            /**
             * This is null when the layout lacks bc_list_row or that view is not a
             * ListingBroadcastRowView, and every forwarding method then does nothing.
             */
            internal var rowView: ListingBroadcastRowView? = itemView.findViewById<View>(R.id.bc_list_row) as? ListingBroadcastRowView

            override fun update(channelId: Int, time: Int, provider: IBroadcastProvider?) {
                if (rowView != null) rowView?.update(channelId, time, inProvider = provider)
            }

            override fun update(channelId: Int, time: Int, idx: Int, provider: IBroadcastProvider?) {
                if (rowView != null) rowView?.update(channelId, time, idx, provider)
            }

            override fun update() {
                if (rowView != null) rowView?.update()
            }

            override fun setOnBroadcastClickListener(listener: IOnBroadcastClickListener?) {
                if (rowView != null) rowView?.onBroadcastClickListener = listener
            }

            override fun setOnTimeChangedListener(listener: IOnTimeChangedListener?) {
                if (rowView != null) rowView?.onTimeChangedListener = listener
            }

            override fun setOnIndexChangedListener(listener: IOnIndexChangedListener?) {
                if (rowView != null) rowView?.onIndexChangedListener = listener
            }
        }
    }

    /**
     * Held in a non-null field, so adsExtraData returns the same instance on every access, unlike
     * the genre adapter, which rebuilds per genre.
     */
    private val adsExtraDataInternal = AdsExtraData(AdsExtraData.Companion.Settings().apply {
            this.suppressDetach = false
            this.keywordsDefault = listOf("page", "program")
            this.pageIdentifier  = ProgramRecyclerAdapter::class.java.simpleName
            this.viewType        = adViewFlags
        })

    override val adsExtraData: AdsExtraData get() = adsExtraDataInternal

    /**
     * Shared pool for the row views' internal holders. It is null until the first type-0 row is
     * created and again after the last detach.
     */
    private var recycler: AbstractListingBroadcastRowView.Companion.Recycler<ListingBroadcastRowView.Companion.ViewHolder>? = null
    private var decoration: SeparatorItemDecoration? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbstractBroadcastRecyclerAdapter.Companion.AbstractViewHolder {
        // Type 0 is a broadcast row, positive types go to the ad branch, and negative types throw.
        if (viewType == 0) {
            val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_bc_list_row_multi, parent, false)
            val result = MultiBroadcastViewHolder(view)
            result.rowView?.let { rowView ->
                // one recycler is shared by all rows of this adapter
                val recycler = this.recycler ?: AbstractListingBroadcastRowView.Companion.Recycler<ListingBroadcastRowView.Companion.ViewHolder>().also { this.recycler = it }
                rowView.recycler = recycler
            }

            return result
        } else if (viewType > 0) {
            // AdView
            return createAdViewHolder(parent)?.also { holder ->
                holder.itemView.setBackgroundColor(MaterialColors.getColor(holder.itemView, R.attr.bc_list_ad_background_color))
            } ?: throw IllegalStateException("CreateAdView returns null")
        } else {
            throw IllegalStateException("Missing viewHolder implementation")
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // The first constructor flag is false here, while the other listing adapters pass true.
        // This adapter does not override scrollPositionOffset.
        if (decoration == null) decoration = SeparatorItemDecoration(recyclerView.context, false, false)
        decoration?.let(recyclerView::addEnsureSingleItemDecoration)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        decoration?.let(recyclerView::saveRemoveItemDecoration)
        super.onDetachedFromRecyclerView(recyclerView)
    }

    override fun onDetachedFromRecyclerViewLast(recyclerView: RecyclerView) {
        decoration = null
        // The shared Recycler is cleared and forgotten together, so the next type-0 row after
        // re-attach creates a new one.
        recycler?.clear()
        recycler = null
        super.onDetachedFromRecyclerViewLast(recyclerView)
    }

    override val adViewFlags: Int get() {
        return 1
    }
}
