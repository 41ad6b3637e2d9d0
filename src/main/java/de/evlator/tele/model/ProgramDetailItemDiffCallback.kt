/*
 * Diff callback for ProgramDetailRecyclerAdapter rows: two rows count as the same item when their
 * types match, and their contents never count as equal.
 */
package de.evlator.tele.model

import androidx.recyclerview.widget.DiffUtil

class ProgramDetailItemDiffCallback(private val oldItems: List<ProgramDetailRecyclerAdapter.Companion.Item>, private val newItems: List<ProgramDetailRecyclerAdapter.Companion.Item>) : DiffUtil.Callback()
{
  override fun getOldListSize(): Int
  {
    return oldItems.size
  }

  override fun getNewListSize(): Int
  {
    return newItems.size
  }

  override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean
  {
    return oldItems[oldItemPosition].type == newItems[newItemPosition].type
  }

  override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean
  {
    // Every matched row is therefore reported as changed and rebound on each diff.
    return false
  }
}
