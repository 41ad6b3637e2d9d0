/*
 * Callback a RecyclerView item uses to request the start of its drag.
 */
package de.evlator.tele.ui.dnd

import androidx.recyclerview.widget.RecyclerView

interface IRecyclerItemDnDInitializer {
    fun onStartDrag(viewHolder: RecyclerView.ViewHolder)
}
