/*
 * Adapts the session's list of all channel groups for a spinner, showing each group's cleaned name
 * in a bold item layout and a plain drop-down layout. The count is cached in itemCountInternal,
 * where -1 means stale. It is refreshed from Session.mainAllChannelGroups on the next getCount.
 * The adapter observes that LiveData only while at least one DataSetObserver is registered. Each
 * change resets the cache and calls notifyDataSetChanged, so the spinner reloads from current
 * data.
 */
package de.evlator.tele.model

import android.database.DataSetObserver
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import androidx.lifecycle.Observer

import de.evlator.tele.session.Session
import de.evlator.widget.TextView
import de.jalvevia.R

class ChannelGroupSpinnerAdapter : BaseAdapter() {

    /**
     * Holds -1 until getCount reads the list size, and again after any change or re-subscription.
     */
    private var itemCountInternal: Int

    private var observerCount = 0

    private val groupsObserver = Observer<Any?> {
        itemCountInternal = -1
        notifyDataSetChanged()
    }

    init {
        itemCountInternal = -1
    }

    override fun registerDataSetObserver(observer: DataSetObserver) {
        super.registerDataSetObserver(observer)
        // Only the first registration subscribes to the shared LiveData. The cache is reset
        // because changes made while no one was subscribed were not seen.
        if (observerCount++ == 0) {
            itemCountInternal = -1
            Session.mainAllChannelGroups.observeForever(groupsObserver)
        }
    }

    override fun unregisterDataSetObserver(observer: DataSetObserver) {
        super.unregisterDataSetObserver(observer)
        // Unsubscribes once the last registered observer is gone, so the adapter holds no
        // subscription while unused.
        if (--observerCount == 0) {
            Session.mainAllChannelGroups.removeObserver(groupsObserver)
        }
    }

    override fun getCount(): Int {
        if (-1 == itemCountInternal) {
            // Requires the session list to be loaded already; a null value throws here.
            itemCountInternal = Session.mainAllChannelGroups.value!!.size
        }
        return itemCountInternal
    }

    override fun getItem(position: Int): ChannelGroup? {
        // Bounds come from the cached count, so a position at or past the last counted size yields
        // null.
        return if (position >= 0 && position < itemCountInternal) Session.mainAllChannelGroups.value!![position]
                else null
    }

    override fun getItemId(position: Int): Long {
        // Out-of-range positions report Long.MIN_VALUE as their id.
        return if (position >= 0 && position < itemCountInternal) Session.mainAllChannelGroups.value!![position].getId().toLong()
                else Long.MIN_VALUE
    }

    fun getItemPosition(channelGroupId: Int): Int {
        return ChannelGroup.findItemPositionById(channelGroupId, Session.mainAllChannelGroups.value)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView ?: View.inflate(parent.context, R.layout.item_dropdown_bold, null)
        val item = getItem(position)

        // The tag carries the ChannelGroup itself, or null for an out-of-range position.
        view.tag = item
        (view.findViewById<View>(R.id.item_dropdown_title) as? TextView)?.text = item?.nameClean
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Passing a freshly inflated plain layout means getView never falls back to the bold
        // layout for drop-down rows.
        return getView(position, convertView ?: View.inflate(parent.context, R.layout.item_dropdown, null), parent)
    }

    override fun hasStableIds(): Boolean {
        return true
    }
}
