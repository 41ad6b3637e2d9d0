/*
 * Shows a list of offers in a RecyclerView, hiding the rest of a long list behind a "more" row and
 * folding it back with a "less" row. setData stores the offers, and updatePresentationItems then
 * rebuilds a parallel list of row types and lets DiffUtil dispatch the changes. View types and
 * item count come from that type list, while offer rows bind straight from the offer list by
 * position. Expander clicks flip the shared collapsed flag and rebuild the rows. An item
 * decoration adds bottom spacing that depends on canExpand; it is created on first attach and
 * dropped once no RecyclerView remains.
 */
package de.evlator.tele.model

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import de.evlator.tele.onDemand.OfferItem
import de.evlator.tele.onDemand.OnDemandOverseer
import de.evlator.tele.util.addEnsureSingleItemDecoration
import de.evlator.tele.util.saveRemoveItemDecoration
import de.evlator.widget.util.loadCoil
import de.jalvevia.R
import de.jalvevia.databinding.ItemFollowerBroadcastDetailLessBinding
import de.jalvevia.databinding.ItemFollowerBroadcastDetailMoreBinding
import de.jalvevia.databinding.ItemOfferItemDetailBinding

class OfferItemRecyclerAdapter : RecyclerView.Adapter<OfferItemRecyclerAdapter.ViewHolderBase>() {

    abstract class ViewHolderBase(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }

    inner class ViewHolderOfferItem(private val binding: ItemOfferItemDetailBinding) : ViewHolderBase(binding.root) {
        private var internalItem: OfferItem? = null

        init {
            binding.root.setOnClickListener {
                // Clicks go through the adapter's internal listener, which forwards to whatever
                // onOfferItemClickListener holds at that moment, so that listener can be set or
                // cleared after holders exist.
                internalItem?.let(internalOnDetailItemClickListener::onOfferItemClicked)
            }
        }

        fun update(item: OfferItem?) {
            internalItem = item

            // With no item, the provider id -1 is passed and the price shows "-".
            binding.itemDetailListItemIcon.loadCoil(OnDemandOverseer.getProviderIconUrl(item?.providerId ?: -1))
            binding.itemDetailListItemPrice.text = item?.let { "${it.price} €" } ?: "-"
        }
    }

    inner class ViewHolderExpanderMore(private val binding: ItemFollowerBroadcastDetailMoreBinding) : ViewHolderBase(binding.root) {

        init {
            binding.root.setOnClickListener {
                collapsed = false
                updatePresentationItems()
            }
        }
    }

    inner class ViewHolderExpanderLess(private val binding: ItemFollowerBroadcastDetailLessBinding) : ViewHolderBase(binding.root) {

        init {
            binding.root.setOnClickListener {
                collapsed = true
                updatePresentationItems()
            }
        }
    }


    private inner class ItemDecoration(context: Context) : RecyclerView.ItemDecoration() {
        private val separatorSize = context.resources.getDimensionPixelSize(R.dimen.item_detail_list_item_recycler_view_separator_size)
        private val separatorSizeExpander = context.resources.getDimensionPixelSize(R.dimen.item_detail_list_item_recycler_view_separator_expander_size)
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            val numberOfItems = state.itemCount

            // Every row but the last gets a bottom gap, and the row just above the expander gets
            // the expander gap instead. For example, 5 offers collapsed give 4 rows: positions 0
            // and 1 get separatorSize, 2 gets separatorSizeExpander, and 3 gets none.
            if (position + 1 < numberOfItems) {
                if (canExpand && position + 2 == numberOfItems) {
                    outRect.set(0, 0, 0, separatorSizeExpander)
                } else {
                    outRect.set(0, 0, 0, separatorSize)
                }
            }
        }

    }

    private val items: MutableList<OfferItem> = ArrayList()
    private val itemsPresentation: MutableList<Item> = ArrayList()

    private var canExpand: Boolean = false
    private var collapsed: Boolean = true

    private val recyclerViews: MutableList<RecyclerView> = ArrayList()

    private var itemDecoration: ItemDecoration? = null


    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        if (!recyclerViews.contains(recyclerView)) {
            recyclerViews.add(recyclerView)
            // The decoration is added only when the first RecyclerView attaches; further views are
            // tracked without one.
            if (recyclerViews.size == 1) {
                if (itemDecoration == null) {
                    itemDecoration = ItemDecoration(recyclerView.context)
                }
                itemDecoration?.let { recyclerView.addEnsureSingleItemDecoration(it) }
            }
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        if (recyclerViews.remove(recyclerView)) {
            itemDecoration?.let { recyclerView.saveRemoveItemDecoration(it) }
            if (recyclerViews.isEmpty()) {
                // Cleared so that the next first attach builds a new one from that view's context.
                itemDecoration = null
            }
        }
    }

    var onOfferItemClickListener: IOnDetailElementClickListener? = null

    private val internalOnDetailItemClickListener = object : IOnDetailElementClickListener {
        override fun onOfferItemClicked(item: OfferItem) {
            onOfferItemClickListener?.onOfferItemClicked(item)
        }
    }

    fun setData(list: List<OfferItem>) {
        items.clear()
        items.addAll(list)
        // More than 4 offers enable the expander. collapsed is not reset here, so a new list keeps
        // the current expanded or collapsed state.
        canExpand = (items.size > ITEM_COUNT_COLLAPSED)
        updatePresentationItems()
    }

    private fun updatePresentationItems() {
        val oldList = itemsPresentation
        val newList: MutableList<Item> = ArrayList()
        if (canExpand) {
            // Collapsed shows 3 offers plus a "more" row; expanded shows all offers plus a "less"
            // row. For example, 5 offers give 4 rows collapsed and 6 expanded, while 4 or fewer
            // offers give one row each and no expander.
            if (collapsed) {
                repeat(3) {
                    newList.add(Item(TYPE_OFFER_ITEM))
                }
                newList.add(Item(TYPE_EXPANDER_MORE))
            } else {
                items.forEach { _ ->
                    newList.add(Item(TYPE_OFFER_ITEM))
                }
                newList.add(Item(TYPE_EXPANDER_LESS))
            }
        } else {
            items.forEach { _ ->
                newList.add(Item(TYPE_OFFER_ITEM))
            }
        }

        val result = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int {
                return oldList.size
            }

            override fun getNewListSize(): Int {
                return newList.size
            }

            // Rows match by type alone and contents never match, so every row kept in place is
            // reported as changed and rebound.
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return oldList[oldItemPosition].type == newList[newItemPosition].type
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return false
            }
        })
        // The type list is replaced before dispatching, so the RecyclerView sees the new rows when
        // it reads counts and view types after the notifications.
        itemsPresentation.clear()
        itemsPresentation.addAll(newList)
        result.dispatchUpdatesTo(this)
    }

    override fun getItemViewType(position: Int): Int {
        return itemsPresentation[position].type
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderBase {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_OFFER_ITEM -> ViewHolderOfferItem(ItemOfferItemDetailBinding.inflate(inflater, parent, false))
            TYPE_EXPANDER_MORE -> ViewHolderExpanderMore(ItemFollowerBroadcastDetailMoreBinding.inflate(inflater, parent, false))
            TYPE_EXPANDER_LESS -> ViewHolderExpanderLess(ItemFollowerBroadcastDetailLessBinding.inflate(inflater, parent, false))
            else -> error("missing impl")
        }
    }

    override fun onBindViewHolder(holder: ViewHolderBase, position: Int) {
        when (holder) {
            is ViewHolderOfferItem -> {
                // Offer rows always come first in the presentation list, so the row position
                // indexes items directly; expander rows bind nothing.
                holder.update(items[position])
            }
        }
    }

    override fun getItemCount(): Int {
        return itemsPresentation.size
    }

    companion object {
        /**
         * Carries only a view type; an offer row keeps no reference to its offer.
         */
        class Item(val type: Int)

        private const val ITEM_COUNT_COLLAPSED = 4

        private const val TYPE_OFFER_ITEM = 1
        private const val TYPE_EXPANDER_MORE = 2
        private const val TYPE_EXPANDER_LESS = 3
    }
}
