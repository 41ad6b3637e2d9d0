/*
 * Makes DiffUtil treat every old and new position as the same item with changed content, so
 * matched rows are always rebound and only size changes become inserts or removals.
 */
package de.evlator.tele.model

import androidx.recyclerview.widget.DiffUtil
import de.evlator.tele.onDemand.FilterType

internal class OnDemandFilterTypeDiffCallback(
	private val oldList: List<FilterType>,
	private val newList: List<FilterType>
) : DiffUtil.Callback() {

	override fun getOldListSize(): Int = oldList.size

	override fun getNewListSize(): Int = newList.size

	override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
		return true
	}

	override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
		return false
	}
}
