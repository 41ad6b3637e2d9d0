/*
 * Shows a list of follower broadcasts in a RecyclerView. When there are more than four, it shows
 * three rows plus a "more" row; once expanded, it shows the full list plus a "less" row. setData
 * copies the list into items and rebuilds itemsPresentation, which holds only row types; DiffUtil
 * then compares the old and new types and dispatches the change notifications. Broadcast rows read
 * their data from items by adapter position, which works because expander rows only ever sit at
 * the end. A shared separator decoration and a global text-scale observer stay alive while at
 * least one RecyclerView is attached.
 */
package de.evlator.tele.model

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import de.evlator.tele.broadcast.FollowerBroadcast
import de.evlator.tele.session.Session
import de.evlator.tele.ui.GlobalScaleService
import de.evlator.tele.util.addEnsureSingleItemDecoration
import de.evlator.tele.util.saveRemoveItemDecoration
import de.evlator.tele.util.TimeUtil
import de.jalvevia.R
import de.jalvevia.databinding.ItemFollowerBroadcastDetailBinding
import de.jalvevia.databinding.ItemFollowerBroadcastDetailLessBinding
import de.jalvevia.databinding.ItemFollowerBroadcastDetailMoreBinding

class FollowerBroadcastRecyclerAdapter : RecyclerView.Adapter<FollowerBroadcastRecyclerAdapter.ViewHolderBase>() {

    /**
     * Source broadcasts; the row at position i of type TYPE_BROADCAST binds items[i].
     */
    private val items = ArrayList<FollowerBroadcast>()
    /**
     * Row types actually shown; its size is what getItemCount reports.
     */
    private val itemsPresentation = ArrayList<Item>()

    /**
     * True only when there are more than ITEM_COUNT_COLLAPSED items; set by setData and read by
     * updatePresentationItems and the decoration.
     */
    private var canExpand = false
    /**
     * Expansion state, flipped by the expander rows; it is kept across setData, so a new list
     * keeps the current expanded or collapsed mode.
     */
    private var collapsed = true
    var onFollowerBroadcastClickListener: IOnDetailElementClickListener? = null
    /**
     * Row holders call this fixed forwarder, so onFollowerBroadcastClickListener can be replaced
     * or cleared at any time without rebinding rows.
     */
    private val internalOnDetailItemClickListener = object : IOnDetailElementClickListener {
        override fun onFollowerBroadcastItemClicked(item: FollowerBroadcast) {
            onFollowerBroadcastClickListener?.onFollowerBroadcastItemClicked(item)
        }
    }
    private val recyclerViews = ArrayList<RecyclerView>()
    private var itemDecoration: ItemDecoration? = null
    /**
     * Rebinds every row when the global text scale changes, so onBindViewHolder recomputes the row
     * heights.
     */
    private val globalScaleObserver = Observer<Float> { notifyDataSetChanged() }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // The guard keeps repeated attaches of the same view from registering the observer or
        // decoration twice.
        if (!recyclerViews.contains(recyclerView)) {
            recyclerViews.add(recyclerView)
            // Only the first attached view creates the decoration and starts observing; later
            // views share both.
            if (recyclerViews.size == 1) {
                if (itemDecoration == null) {
                    itemDecoration = ItemDecoration(recyclerView.context)
                }
                GlobalScaleService.globalTextScale.observeForever(globalScaleObserver)
            }
            itemDecoration?.let {
                recyclerView.addEnsureSingleItemDecoration(it)
            }
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Only a registered view is cleaned up; when the last one leaves, the observer is removed
        // and the decoration dropped, so the next attach builds a fresh one from its own context.
        if (recyclerViews.remove(recyclerView)) {
            itemDecoration?.let {
                recyclerView.saveRemoveItemDecoration(it)
            }
            if (recyclerViews.isEmpty()) {
                itemDecoration = null
                GlobalScaleService.globalTextScale.removeObserver(globalScaleObserver)
            }
        }
    }

    fun setData(list: List<FollowerBroadcast>) {
        items.clear()
        items.addAll(list)
        // Example: with 5 items canExpand is true; with exactly 4 it is false and all 4 show
        // without an expander.
        canExpand = items.size > ITEM_COUNT_COLLAPSED
        updatePresentationItems()
    }

    private fun updatePresentationItems() {
        // oldItems is the same list object as itemsPresentation, so the diff has to be computed
        // before that list is cleared below.
        val oldItems = itemsPresentation
        val newItems = ArrayList<Item>().apply {
            if (canExpand) {
                if (collapsed) {
                    // Collapsed shows ITEM_COUNT_COLLAPSED - 1 broadcasts plus the expander, so
                    // the row count stays at ITEM_COUNT_COLLAPSED: with 10 items that is 3
                    // broadcasts and one "more" row.
                    repeat(ITEM_COUNT_COLLAPSED - 1) {
                        add(Item(TYPE_BROADCAST))
                    }
                    add(Item(TYPE_EXPANDER_MORE))
                } else {
                    items.forEach {
                        add(Item(TYPE_BROADCAST))
                    }
                    add(Item(TYPE_EXPANDER_LESS))
                }
            } else {
                items.forEach {
                    add(Item(TYPE_BROADCAST))
                }
            }
        }
        // Rows are matched by type alone and contents never count as equal, so every matched row
        // is reported as changed and rebound; only the difference in count shows up as inserts or
        // removals.
        val diffUtilResult = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = oldItems.size
            override fun getNewListSize() = newItems.size
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
                oldItems[oldItemPosition].type == newItems[newItemPosition].type

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) = false
        })
        itemsPresentation.clear()
        itemsPresentation.addAll(newItems)
        // Dispatching after the list swap makes the RecyclerView's follow-up calls to getItemCount
        // and getItemViewType see the new rows.
        diffUtilResult.dispatchUpdatesTo(this)
    }

    override fun getItemViewType(position: Int) = itemsPresentation[position].type

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderBase {
        val layoutInflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_BROADCAST -> {
                ViewHolderBroadcast(
                    ItemFollowerBroadcastDetailBinding.inflate(
                        layoutInflater,
                        parent,
                        false
                    )
                )
            }

            TYPE_EXPANDER_MORE -> {
                ViewHolderExpanderMore(
                    ItemFollowerBroadcastDetailMoreBinding.inflate(
                        layoutInflater,
                        parent,
                        false
                    )
                )
            }

            TYPE_EXPANDER_LESS -> {
                ViewHolderExpanderLess(
                    ItemFollowerBroadcastDetailLessBinding.inflate(
                        layoutInflater,
                        parent,
                        false
                    )
                )
            }

            else -> {
                // updatePresentationItems only ever produces the three TYPE_ constants handled
                // above.
                throw IllegalStateException("missing impl")
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolderBase, position: Int) {
        // Expander rows need no binding, because their click handlers are set once in their
        // constructors.
        if (holder is ViewHolderBroadcast) {
            val itemView = holder.itemView
            itemView.layoutParams?.let {
                // Row height is the dimension resource scaled by the current global text scale,
                // e.g. 48 px at scale 1.5 gives 72 px; the layout params are written only when the
                // value changes.
                val height =
                    (itemView.resources.getDimension(R.dimen.item_detail_list_item_container_height) * GlobalScaleService.textScale).toInt()
                if (height != it.height) {
                    it.height = height
                }
            }
            // Broadcast rows are always the leading rows, so the adapter position indexes items
            // directly.
            holder.update(items[position])
        }
    }

    override fun getItemCount() = itemsPresentation.size

    private class Item(
        val type: Int,
    )

    /**
     * Declared inner so it can read the adapter's canExpand at layout time.
     */
    private inner class ItemDecoration(context: Context) : RecyclerView.ItemDecoration() {
        private val separatorSize =
            context.resources.getDimensionPixelSize(R.dimen.item_detail_list_item_recycler_view_separator_size)
        private val separatorSizeExpander =
            context.resources.getDimensionPixelSize(R.dimen.item_detail_list_item_recycler_view_separator_expander_size)

        override fun getItemOffsets(
            outRect: Rect,
            view: View, parent: RecyclerView, state: RecyclerView.State
        ) {
            // Example with 4 collapsed rows: positions 0 and 1 get separatorSize, position 2 (just
            // above the expander) gets separatorSizeExpander, and position 3 gets no bottom
            // offset.
            val position = parent.getChildAdapterPosition(view)
            val itemCount = state.itemCount
            // no separator below the last item; the item right above the expander gets the expander separator
            if (position + 1 < itemCount) {
                // When canExpand is false there is no expander, so every row except the last uses
                // the normal separator.
                val separator = if (canExpand && position + 1 + 1 == itemCount) {
                    separatorSizeExpander
                } else {
                    separatorSize
                }
                outRect.set(0, 0, 0, separator)
            }
        }
    }

    abstract class ViewHolderBase(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class ViewHolderBroadcast(private val binding: ItemFollowerBroadcastDetailBinding) :
        ViewHolderBase(binding.root) {

        init {
            // The listener reads internalBroadcast at click time, so a recycled holder reports
            // whatever it is bound to now, and a holder still bound to null ignores clicks.
            binding.root.setOnClickListener {
                internalBroadcast?.let {
                    internalOnDetailItemClickListener.onFollowerBroadcastItemClicked(it)
                }
            }
        }

        private var internalBroadcast: FollowerBroadcast? = null

        /**
         * A null follower clears the day and time texts, and the channel is looked up with -1
         * instead.
         */
        fun update(follower: FollowerBroadcast?) {
            internalBroadcast = follower

            binding.itemDetailListItemDay.text =
                follower?.let { TimeUtil.formatDayDateNoYear(binding.itemDetailListItemDay.context, it.time) }
            binding.itemDetailListItemTime.text =
                follower?.let { TimeUtil.formatTimeHourMin(it.time) }
            binding.itemDetailListItemChannel.text =
                Session.getChannelById(follower?.channelId ?: -1)?.nameClean
            binding.itemDetailListItemSubtitle.apply {
                val subTitle = follower?.subTitle
                // A blank subtitle hides the view with GONE so it takes no space in the row.
                if (subTitle.isNullOrBlank()) {
                    visibility = View.GONE
                    setText(null)
                } else {
                    visibility = View.VISIBLE
                    setText(subTitle)
                }
            }
        }
    }

    inner class ViewHolderExpanderMore(private val binding: ItemFollowerBroadcastDetailMoreBinding) :
        ViewHolderBase(binding.root) {

        init {
            binding.root.setOnClickListener {
                // Switches to the full list; updatePresentationItems replaces this row with
                // broadcasts and appends a "less" row at the end.
                collapsed = false
                updatePresentationItems()
            }
        }
    }

    inner class ViewHolderExpanderLess(private val binding: ItemFollowerBroadcastDetailLessBinding) :
        ViewHolderBase(binding.root) {

        init {
            binding.root.setOnClickListener {
                collapsed = true
                updatePresentationItems()
            }
        }
    }

    companion object {

        private const val TYPE_BROADCAST = 1
        private const val TYPE_EXPANDER_MORE = 2
        private const val TYPE_EXPANDER_LESS = 3
        /**
         * Both the threshold for expansion and the collapsed row count, where one of those rows is
         * the expander.
         */
        private const val ITEM_COUNT_COLLAPSED = 4
    }
}
