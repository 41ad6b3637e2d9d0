/*
 * Shows the channels of the session's edit channel group as a list the user can reorder by
 * dragging and prune with a remove icon. update() copies the session's channel ids into a private
 * working group, and updateInternal() resolves those ids to channels and diffs the result into the
 * adapter. While a drag runs, onRowMoved reorders only the working copy. onRowClear, called when
 * the drag ends, writes the new order back to Session.editUserChannelGroup. The ItemTouchHelper is
 * bound to the RecyclerView only between attach and detach, and view holders start drags through
 * onStartDrag.
 */
package de.evlator.tele.model

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import de.evlator.tele.session.Session
import de.evlator.tele.ui.dnd.IRecyclerItemDnDAdapterView
import de.evlator.tele.ui.dnd.IRecyclerItemDnDInitializer
import de.evlator.tele.ui.dnd.RecyclerItemDnDCallback
import de.jalvevia.databinding.ItemUserChannelBinding

class UserChannelRecyclerAdapter : AbstractUserChannelRecyclerAdapter, IRecyclerItemDnDAdapterView {

    /**
     * Working copy of the channel ids; drags reorder this list so the session only sees the final
     * order, not every intermediate step.
     */
    private val tmpEditUserChannelGroup: EditChannelGroup = EditChannelGroup.newInstance(-666)
    /**
     * The callback reports moves, selection and clearing back to this adapter through the
     * IRecyclerItemDnDAdapterView methods below.
     */
    private val dragAndDropCallback = RecyclerItemDnDCallback(this)
    private val touchHelper = ItemTouchHelper(dragAndDropCallback)

    constructor() : super()

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Without this attachment, startDrag has no RecyclerView to act on and drag gestures do
        // nothing.
        touchHelper.attachToRecyclerView(recyclerView)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Detaching first leaves no gesture handling bound to a RecyclerView that no longer uses
        // this adapter.
        touchHelper.attachToRecyclerView(null)
        super.onDetachedFromRecyclerView(recyclerView)
    }

    /**
     * Ids with no channel in Session are dropped by mapNotNull, so the new list can be shorter
     * than channelIds.
     */
    private fun updateInternal() {
        val tmpNewItems =
            tmpEditUserChannelGroup.channelIds
                .toList().mapNotNull { Session.getChannelById(it) }
                .map { AbstractUserChannelRecyclerAdapter.Companion.Item(it, false, false) }
        // Reported before the equality check, so the empty state is refreshed even when the list
        // itself is unchanged.
        notifyEmptyChanged(tmpNewItems.isEmpty())
        if (items != tmpNewItems) {
            val diffResult = DiffUtil.calculateDiff(object : DiffUtil.Callback() {

                override fun getOldListSize(): Int = items.size

                override fun getNewListSize(): Int = tmpNewItems.size

                // Rows count as the same item when their channel ids match, so a reorder is
                // dispatched as moves rather than removes and inserts.
                override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean
                    = (items[oldItemPosition].channel.id == tmpNewItems[newItemPosition].channel.id)

                override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean
                    = (items[oldItemPosition] == tmpNewItems[newItemPosition])
            })

            // The backing list has to hold the new items before dispatchUpdatesTo, because the
            // notifications it sends make the RecyclerView bind from items.
            items.clear()
            items.addAll(tmpNewItems)

            diffResult.dispatchUpdatesTo(this)
        }
    }

    override fun update() {
        // Re-reads the session group each time, which discards any order in the working copy that
        // was not yet written back.
        tmpEditUserChannelGroup.channelIds = Session.getEditUserChannelGroupCreateIfNull().channels
        updateInternal()
    }

    override fun onCreateViewHolder(
        container: ViewGroup,
        viewType: Int
    ): AbstractUserChannelRecyclerAdapter.Companion.AbstractViewHolderBase {
        val binding = ItemUserChannelBinding.inflate(LayoutInflater.from(container.context), container, false)
        return ViewHolderUserChannel(binding, binding.root, this)
    }

    override fun onRowMoved(fromPosition: Int, toPosition: Int) {
        // fromPosition indexes the working copy's ids, and the id found there is handed to
        // sortChannel with the target index.
        val id = tmpEditUserChannelGroup.channelIds[fromPosition]
        tmpEditUserChannelGroup.sortChannel(id, toPosition)
        updateInternal()
    }

    override fun onRowSelected(viewHolder: RecyclerView.ViewHolder) {
        (viewHolder as? ViewHolderUserChannel)?.let { holder ->
            holder.binding.itemUserChannelIconRemove.visibility = View.INVISIBLE
            holder.itemView.alpha = 0.5f
        }
    }

    override fun onRowClear(viewHolder: RecyclerView.ViewHolder) {
        (viewHolder as? ViewHolderUserChannel)?.let { holder ->
            holder.binding.itemUserChannelIconRemove.visibility = View.VISIBLE
            holder.itemView.alpha = 1.0f
        }
        // Runs when the drag is released; the !! means Session.editUserChannelGroup must already
        // hold a value by then.
        val ecg = Session.editUserChannelGroup.value
        ecg!!.channelIds = tmpEditUserChannelGroup.channelIds
        // Notifies observers of the session group after its ids were replaced in place.
        Session.editUserChannelGroup.triggerSelfUpdate()
    }

    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder) {
        touchHelper.startDrag(viewHolder)
    }

    companion object {

        class ViewHolderUserChannel(
            binding: ItemUserChannelBinding,
            itemView: View,
            private val dndStarter: IRecyclerItemDnDInitializer
        ) : AbstractUserChannelRecyclerAdapter.Companion.AbstractViewHolderChannel(binding, itemView) {

            // starts dragging as soon as the drag handle is touched
            @SuppressLint("ClickableViewAccessibility")
            private val onTouchDragListener = View.OnTouchListener { v, event ->
                val action = event.action and MotionEvent.ACTION_MASK
                // ACTION_MASK strips the pointer index bits, so only the first touch-down starts a
                // drag; returning false leaves the event unconsumed.
                if (action == MotionEvent.ACTION_DOWN) {
                    dndStarter.onStartDrag(this)
                }
                false
            }

            init {
                binding.itemUserChannelIconRemove.setOnClickListener {
                    // Acts on the session group directly, not on the working copy; the list
                    // changes once update() is called again.
                    internalItem?.channel?.let { Session.removeChannelFromEditUserChannelGroup(it.id) }
                }

                binding.itemUserChannelIconDrag.setOnTouchListener(onTouchDragListener)
            }

            override fun update(item: AbstractUserChannelRecyclerAdapter.Companion.Item?) {
                super.update(item)
                // A null item clears the row through recycle instead of showing the icons.
                if (item != null) {
                    binding.itemUserChannelIconRemove.visibility = View.VISIBLE
                    binding.itemUserChannelIconAdd.visibility = View.GONE
                    binding.itemUserChannelIconDrag.visibility = View.VISIBLE
                } else {
                    recycle()
                }
            }

            override fun recycle() {
                super.recycle()
            }
        }
    }
}
