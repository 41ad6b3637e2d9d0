package de.evlator.tele.ui.dnd

import androidx.recyclerview.widget.RecyclerView

/**
 * An adapter whose rows can be reordered by drag and drop through [RecyclerItemDnDCallback].
 */
interface IRecyclerItemDnDAdapterView : IRecyclerItemDnDInitializer {
    fun onRowMoved(fromPosition: Int, toPosition: Int)
    fun onRowSelected(viewHolder: RecyclerView.ViewHolder)
    fun onRowClear(viewHolder: RecyclerView.ViewHolder)
}
