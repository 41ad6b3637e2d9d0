/*
 * Base list adapter for channel rows that may be attached to several RecyclerViews at once. While
 * at least one view is attached, it observes the session's edited channel group and channel list
 * forever and calls update() on each change, which subclasses override to rebuild items. When the
 * last view detaches, it removes both observers and clears the items. The nested holders bind an
 * Item's channel name and image into an ItemUserChannelBinding and reset the row in recycle(), and
 * emptiness is reported through notifyEmptyChanged.
 */
package de.evlator.tele.model

import android.view.View
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import de.evlator.tele.broadcast.IOnEmptyListener
import de.evlator.tele.session.Session
import de.evlator.widget.util.loadCoil
import de.jalvevia.databinding.ItemUserChannelBinding

abstract class AbstractUserChannelRecyclerAdapter: RecyclerView.Adapter<AbstractUserChannelRecyclerAdapter.Companion.AbstractViewHolderBase>() {
    companion object {
        abstract class AbstractViewHolderBase(itemView: View): RecyclerView.ViewHolder(itemView) {
            /**
             * Default no-ops, so a subclass only overrides what its row needs.
             */
            open fun update(item: Item?) {}
            open fun recycle() {}
        }

        abstract class AbstractViewHolderChannel(internal val binding: ItemUserChannelBinding, itemView: View)
            : AbstractViewHolderBase(itemView) {
            /**
             * Last item passed to update(), or null after a null update; kept for subclasses.
             */
            protected var internalItem: Item? = null

            override fun update(item: Item?) {
                this.internalItem = item
                if (item != null) {
                    val name = item.channel.nameClean
                    // Only reassigns the title when it differs, so rebinding the same item leaves
                    // the text view untouched.
                    if (name != binding.itemUserChannelTitle.text) {
                        binding.itemUserChannelTitle.text = name
                    }
                    binding.itemUserChannelIconChannel.loadCoil(item.channel.image)
                } else {
                    // A null item clears the row the same way recycling does.
                    recycle()
                }
            }

            /**
             * Clears the title and the icon and hides all three action icons, so a reused holder
             * starts with no remove, add or drag icon visible.
             */
            override fun recycle() {
                binding.itemUserChannelTitle.text = null
                binding.itemUserChannelIconChannel.loadCoil(null)
                binding.itemUserChannelIconRemove.isVisible = false
                binding.itemUserChannelIconAdd.isVisible = false
                binding.itemUserChannelIconDrag.isVisible = false
            }
        }

        /**
         * The flags are mutable so an entry can be marked or dragged in place; as a data class,
         * equality also compares both flags.
         */
        data class Item(
            val channel: Channel,
            var marked: Boolean = false,
            var dragged: Boolean = false
        )
    }

    var onEmptyListener: IOnEmptyListener? = null

    protected val items = mutableListOf<Item>()
    protected val recyclerViews = mutableListOf<RecyclerView>()

    /**
     * Both observers lead into update(), so any change to the edited group or to the channel list
     * rebuilds the items.
     */
    private val observerEditChannelGroup = Observer<EditChannelGroup> { update() }
    private val observerChannels = Observer<List<Channel>> { update() }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        // Observers are registered only when no other RecyclerView is attached yet, followed by
        // an initial update().
        if (recyclerViews.isEmpty()) {
            Session.editUserChannelGroup.observeForever(observerEditChannelGroup)
            Session.channels.observeForever(observerChannels)
            update()
        }

        if (recyclerView.indexOfChild(recyclerView) == -1) {
            recyclerViews += recyclerView
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)

        recyclerViews.remove(recyclerView)

        if (recyclerViews.isEmpty()) {
            // The next first attach registers the observers again and calls update() to refill the
            // cleared list.
            items.clear()
            Session.editUserChannelGroup.removeObserver(observerEditChannelGroup)
            Session.channels.removeObserver(observerChannels)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: AbstractViewHolderBase, position: Int) {
        holder.update(items[position])
    }

    override fun onViewAttachedToWindow(holder: AbstractViewHolderBase)
    {
        // Rebinds when a holder re-enters the window; getOrNull skips a position of NO_POSITION
        // (-1) or one past the end, e.g. a stale position 4 after the list shrank from 5 to 3
        // items.
        items.getOrNull(holder.bindingAdapterPosition)?.let { holder.update(it) }
    }

    override fun onViewRecycled(holder: AbstractViewHolderBase)
    {
        holder.recycle()
    }

    protected open fun update() {
        // Empty base implementation.
    }

    /**
     * Forwards the empty state to onEmptyListener; without a listener the call does nothing.
     */
    fun notifyEmptyChanged(empty: Boolean) {
        onEmptyListener?.onEmptyChanged(empty)
    }
}
