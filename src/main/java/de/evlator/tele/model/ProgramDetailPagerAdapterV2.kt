/*
 * Pages through program details in a ViewPager2, with one FragmentProgramDetailPage per Long id in
 * items. setData diffs the new id list against the current one and dispatches only the changes.
 * getItemId and containsItem expose the ids themselves, so FragmentStateAdapter can keep fragments
 * for ids that stay and drop those that go. The two listener fields are copied into each page when
 * it is created.
 */
package de.evlator.tele.model

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DiffUtil
import androidx.viewpager2.adapter.FragmentStateAdapter
import de.evlator.tele.app.FragmentProgramDetailPage
import de.evlator.tele.broadcast.IBroadcastDataListener
import de.evlator.tele.onDemand.IOnDemandDetailTaskListener
import de.evlator.tele.util.Helper

class ProgramDetailPagerAdapterV2(fragment: Fragment, val detailType: Int) : FragmentStateAdapter(fragment)
{
  private val items = ArrayList<Long>()

  /**
   * Read only in createFragment, so pages created earlier keep the listeners they were given then.
   */
  var externalBroadcastDataListener: IBroadcastDataListener? = null
  var externalOnDemandDetailListener: IOnDemandDetailTaskListener? = null

  fun setData(list: List<Long>)
  {
    // oldItems refers to items itself, not a copy, so the diff must finish before items is cleared
    // below.
    val oldItems = items
    if (!Helper.deepEqualTo(oldItems, list))
    {
      val result = DiffUtil.calculateDiff(object : DiffUtil.Callback()
      {
        override fun getOldListSize(): Int
        {
          return oldItems.size
        }

        override fun getNewListSize(): Int
        {
          return list.size
        }

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean
        {
          return oldItems[oldItemPosition] == list[newItemPosition]
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean
        {
          return oldItems[oldItemPosition] == list[newItemPosition]
        }
      })

      items.clear()
      items.addAll(list)

      result.dispatchUpdatesTo(this)
    }
  }

  override fun getItemCount(): Int
  {
    return items.size
  }

  override fun createFragment(position: Int): Fragment
  {
    val page = FragmentProgramDetailPage.newInstance(items[position], detailType)

    page.broadcastDataListener    = externalBroadcastDataListener
    page.onDemandDetailListener   = externalOnDemandDetailListener

    return page
  }

  override fun getItemId(position: Int): Long
  {
    // Positions at or past the end yield -1 instead of throwing.
    return if (position < items.size)
    {
      items[position]
    }
    else
    {
      -1
    }
  }

  override fun containsItem(itemId: Long): Boolean
  {
    return items.contains(itemId)
  }

  fun getItemPositionById(id: Long): Int
  {
    val size = items.size

    // Linear search that returns the first matching position, or -1 when the id is absent.
    for (i in 0 until size)
    {
      if (items[i] == id)
      {
        return i
      }
    }

    return -1
  }
}
