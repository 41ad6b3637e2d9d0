/*
 * Base adapter for channel group lists: holds an optional group click listener and makes
 * subclasses implement selecting a group by id.
 */
package de.evlator.tele.model

import androidx.recyclerview.widget.RecyclerView

abstract class AbstractChannelGroupsRecyclerAdapter<VH: RecyclerView.ViewHolder>: RecyclerView.Adapter<VH>() {
    var onChannelGroupClickListener: IOnChannelGroupClickListener? = null
    abstract fun setSelectedChannelGroup(channelGroupId: Int)
}
