/*
 * Shows the channel groups from Session.mainAllChannelGroups as a selectable list that several
 * RecyclerViews can share at once, with an icon marking the selected group. The item list is
 * filled lazily in getItemCount and emptied whenever the session list changes, so the next count
 * pulls a fresh copy. Observers on the session list and on DataSelector are registered when the
 * first RecyclerView attaches and removed when the last one detaches. Selection changes from a
 * click or from DataSelector both go through setSelectedChannelGroup, which repaints the visible
 * rows of every attached RecyclerView.
 */
package de.evlator.tele.model

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import de.evlator.tele.session.Session
import de.jalvevia.databinding.ItemDrawerChannelGroupsBinding

class ProgramChannelGroupRecyclerAdapter() : AbstractChannelGroupsRecyclerAdapter<ProgramChannelGroupRecyclerAdapter.Companion.ViewHolder>() {

    private val recyclerViews       =   ArrayList<RecyclerView> ()
    private val items               =   ArrayList<ChannelGroup> ()
    /**
     * -1 matches no group, so no row shows the icon until a selection arrives.
     */
    var selectedChannelGroupId      =   -1 // initially, set it invalid

    /**
     * Clearing instead of copying keeps the refill in one place, getItemCount, which the notify
     * call triggers.
     */
    private val observer                = Observer<List<ChannelGroup>> {
        // triggers the creation
        items.clear()
        notifyDataSetChanged()
    }

    private val observerCurrentChannelGroup                = Observer<Int> {
        // The emitted value is ignored, and the current id is read from DataSelector instead.
        setSelectedChannelGroup(DataSelector.selectedChannelGroupId)
    }

    override fun onAttachedToRecyclerView(iRecyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(iRecyclerView)

        with (iRecyclerView) {
            // we install a first observer, but keep the others
            // registered while having their page open
            if (recyclerViews.isEmpty()) {
                // observeForever needs no lifecycle owner, so delivery only stops through the
                // matching removeObserver calls in onDetachedFromRecyclerView.
                Session.mainAllChannelGroups.observeForever(observer)
                DataSelector.dataSelectorObservable.observeForever(observerCurrentChannelGroup)
            }
            // not done yet?
            if (-1 != indexOfChild(iRecyclerView)) {
                return
            }
        }
        // add to the list of observed
        recyclerViews.add(iRecyclerView)
    }

    override fun onDetachedFromRecyclerView(iRecyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(iRecyclerView)
        recyclerViews.remove(iRecyclerView)
        // Only the last detach releases the observers and the cached items; while any RecyclerView
        // remains attached, they stay live.
        if (recyclerViews.isEmpty()) {
            items.clear()
            Session.mainAllChannelGroups.removeObserver(observer)
            DataSelector.dataSelectorObservable.removeObserver(observerCurrentChannelGroup)
        }
    }

    override fun getItemCount(): Int {
        if (items.isEmpty()) {
            // Requires the session list to hold a value. An empty session list leaves items empty,
            // so the next call tries the copy again.
            items.addAll(Session.mainAllChannelGroups.value!!)
        }
        return items.size
    }

    companion object {
        class ViewHolder(internal val binding : ItemDrawerChannelGroupsBinding, itemView : View) : RecyclerView.ViewHolder(itemView) {
            fun setSelected(selected: Boolean) {
                binding.itemIcon.setVisibility(if (selected) View.VISIBLE else View.GONE)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemDrawerChannelGroupsBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        val viewHolder = ViewHolder(binding, binding.root)
        viewHolder.itemView.setOnClickListener {
            if (!items.isEmpty()) {
                // The position can be NO_POSITION while an update is pending, and items may have
                // been cleared since binding, so both checks are needed.
                val pos = viewHolder.bindingAdapterPosition
                if (RecyclerView.NO_POSITION != pos && pos < items.size) {
                    setSelectedChannelGroup(items[pos].getId())
                    // notify the observers that someone selected a different channel group
                    onChannelGroupClickListener?.onChannelGroupClicked(items[pos].getId())
                }

            }
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val nameClean = items[position].nameClean
        // Comparing first skips setting identical text and the layout pass that setting it would
        // request.
        if (nameClean != holder.binding.itemTitle.text) {
            holder.binding.itemTitle.text = nameClean
        }
        holder.setSelected(items[position].getId() == selectedChannelGroupId)
    }

    override fun onViewAttachedToWindow(holder: ViewHolder) {
        super.onViewAttachedToWindow(holder)
        val pos = holder.bindingAdapterPosition
        // Rows that were off-screen miss the repaint in setSelectedChannelGroup, so selection is
        // reapplied here. For example, if group 7 is selected while the row holding it is
        // detached, its icon shows once it reattaches, and NO_POSITION (-1) yields false.
        holder.setSelected(pos in 0 until items.size && items[pos].getId() == selectedChannelGroupId)
    }


    override fun setSelectedChannelGroup(iChannelGroup : Int) {
        // already set?
        if (iChannelGroup == selectedChannelGroupId) {
            return
        }
        selectedChannelGroupId = iChannelGroup
        // no items yet?
        if (this.items.isEmpty()) {
            return
        }
        // now, each of the recyclerviews will be updated
        for (elementRecyclerView in recyclerViews) {
            // Only children currently laid out are updated. Rows bound later pick up the id in
            // onBindViewHolder or onViewAttachedToWindow.
            for (i in (elementRecyclerView.childCount - 1) downTo 0) {
                val elementChild = elementRecyclerView.getChildAt(i)
                val viewHolder = elementRecyclerView.getChildViewHolder(elementChild)
                if (null != viewHolder && viewHolder is ViewHolder) {
                    val pos = viewHolder.bindingAdapterPosition
                    viewHolder.setSelected(pos in 0 until this.items.size && this.items[pos].getId() == selectedChannelGroupId)
                }
            }
        }
    }
}
