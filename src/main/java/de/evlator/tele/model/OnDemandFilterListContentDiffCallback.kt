/*
 * Tells DiffUtil how to compare two snapshots of filter-list rows: rows match when their view type
 * matches, and every matched row counts as changed, so it is always rebound.
 */
package de.evlator.tele.model

import androidx.recyclerview.widget.DiffUtil

internal class OnDemandFilterListContentDiffCallback(
	private val oldItems: List<OnDemandFilterListContentRecyclerAdapter.Companion.Item>,
	private val newItems: List<OnDemandFilterListContentRecyclerAdapter.Companion.Item>
) : DiffUtil.Callback() {

	override fun getOldListSize(): Int = oldItems.size

	override fun getNewListSize(): Int = newItems.size

	override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
		return oldItems[oldItemPosition].type == newItems[newItemPosition].type
	}


	override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
		return false
	}
}
