/*
 * Lists every session channel so it can be added to the user channel group being edited,
 * optionally narrowed by a name filter. update() builds Items from Session.channels, marks those
 * whose id is already in the edited group, then diffs them against the current items and
 * dispatches the changes. Each row shows an add icon only when unmarked; a tap passes the channel
 * id to Session.
 */
package de.evlator.tele.model

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import de.evlator.tele.model.AbstractUserChannelRecyclerAdapter.Companion.AbstractViewHolderBase
import de.evlator.tele.model.AbstractUserChannelRecyclerAdapter.Companion.AbstractViewHolderChannel
import de.evlator.tele.model.AbstractUserChannelRecyclerAdapter.Companion.Item
import de.evlator.tele.session.Session
import de.jalvevia.databinding.ItemUserChannelBinding
import java.util.Locale

class EditChannelRecyclerAdapter : AbstractUserChannelRecyclerAdapter() {

    companion object {

        class ViewHolderEditChannel(binding: ItemUserChannelBinding, itemView: View) :
            AbstractViewHolderChannel(binding, itemView) {

            init {
                // The channel is read at click time, so a reused holder adds whichever channel it
                // currently shows; with no bound channel the tap does nothing.
                binding.itemUserChannelIconAdd.setOnClickListener {
                    internalItem?.channel?.let { channel ->
                        Session.addChannelToEditUserChannelGroup(channel.id)
                    }
                }
            }

            override fun update(item: Item?) {
                super.update(item)

                if (item != null) {
                    binding.itemUserChannelIconRemove.visibility = View.GONE
                    // Marked means already in the group, so the add icon appears only for channels
                    // not yet added, and marked rows are dimmed.
                    binding.itemUserChannelIconAdd.visibility = if (item.marked) View.GONE else View.VISIBLE
                    binding.itemUserChannelIconDrag.visibility = View.GONE

                    if (item.marked) {
                        itemView.alpha = .5f
                    } else {
                        itemView.alpha = 1f
                    }
                } else {
                    recycle()
                }
            }

            override fun recycle() {
                super.recycle()
                // Holders are reused, so a marked row's dimming must be undone here or it would
                // carry over to the next channel shown.
                itemView.alpha = 1f
            }
        }
    }

    private var filterString: String? = null

    private fun setFilterString(value: String?) {
        if (value != filterString) {
            filterString = value
            update()
        }
    }

    override fun update() {
        val newItems = arrayListOf<Item>()
        val group = Session.getEditUserChannelGroupCreateIfNull()
        var filterString: String? = filterString

        // A blank filter, e.g. "  ", counts as no filter and every channel is listed.
        if (filterString == null || filterString.isBlank()) {
            filterString = null
        }

        if (filterString != null) {
            // Session.channels must already hold a list; a null value throws here.
            for (channel in Session.channels.value!!) {
                // Names are lowercased with the German locale before the substring test, so the
                // filter "sport" keeps "EuroSport"; channels without a name always pass.
                if (channel.name == null || channel.name!!.lowercase(Locale.GERMANY).contains(filterString)) {
                    newItems.add(Item(channel))
                }
            }
        } else {
            for (channel in Session.channels.value!!) {
                newItems.add(Item(channel))
            }
        }

        // channels already in the edited group are shown as marked
        for (id in group.channelIds) {
            for (item in newItems) {
                if (item.channel.id == id) {
                    item.marked = true
                }
            }
        }

        // Emptiness is reported only when it flips, e.g. from 3 items to 0.
        if (items.isEmpty() != newItems.isEmpty()) {
            notifyEmptyChanged(newItems.isEmpty())
        }

        if (items != newItems) {
            // The callback reads the old items, so the diff must be computed before items is
            // replaced below.
            val result = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                override fun getOldListSize(): Int {
                    return items.size
                }

                override fun getNewListSize(): Int {
                    return newItems.size
                }

                override fun areItemsTheSame(i0: Int, i1: Int): Boolean {
                    return items[i0].channel.id == newItems[i1].channel.id
                }

                override fun areContentsTheSame(i0: Int, i1: Int): Boolean {
                    return items[i0] == newItems[i1]
                }
            })

            items.clear()
            items.addAll(newItems)
            // Dispatched after items holds the new list, so the counts RecyclerView reads match
            // the notifications.
            result.dispatchUpdatesTo(this)
        }
    }

    override fun onCreateViewHolder(container: ViewGroup, viewType: Int): AbstractViewHolderBase {
        val binding = ItemUserChannelBinding.inflate(LayoutInflater.from(container.context), container, false)
        val view = binding.root
        return ViewHolderEditChannel(binding, view)
    }
}
