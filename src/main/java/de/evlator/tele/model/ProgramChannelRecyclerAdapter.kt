/*
 * Drives a drawer list whose first row is a search field and whose remaining rows are the channels
 * from Session.channels. While the adapter is attached to at least one RecyclerView, it observes
 * that LiveData. Each change, and each edit in the search field, runs update(), which rebuilds the
 * row list, filters channels by name and dispatches the DiffUtil result. Channel rows report
 * clicks to onChannelClickedListener with the channel id. selectedChannelId decides which row is
 * drawn selected on bind and on attach.
 */
package de.evlator.tele.model

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import de.evlator.tele.session.Session
import de.evlator.widget.util.loadCoil
import de.jalvevia.databinding.ItemDrawerChannelsBinding
import de.jalvevia.databinding.ItemDrawerChannelsSearchBinding
import java.util.Locale

class ProgramChannelRecyclerAdapter : RecyclerView.Adapter<ProgramChannelRecyclerAdapter.Companion.ViewHolderBase>()
{
  companion object
  {
    // View type of the single search row, which update() always puts at position 0.
    private const val VIEW_TYPE_SEARCH = 1
    private const val VIEW_TYPE_CHANNEL = 2

    // Search rows carry no channel, while channel rows always carry one, which the bind and click
    // code read with !!. Data-class equality lets update() skip the diff when the type and channel
    // of every row match.
    data class Item(val type: Int, val channel: Channel? = null)
    {
    }

    abstract class ViewHolderBase(itemView: View) : RecyclerView.ViewHolder(itemView)
    {
    }

    class ViewHolderSearch(internal val binding: ItemDrawerChannelsSearchBinding, itemView: View) : ViewHolderBase(itemView)
    {
    }

    class ViewHolderChannel(internal val binding: ItemDrawerChannelsBinding, itemView: View) : ViewHolderBase(itemView)
    {
      fun setSelected(selected: Boolean)
      {
        binding.root.isSelected = selected
      }
    }
  }

  /**
   * Null until the first text edit; update() treats a blank value like null, so "   " shows every
   * channel.
   */
  private var filterString: String? = null
  var onChannelClickedListener: IOnChannelClickedListener? = null

  /**
   * Attached RecyclerViews; the channel observer is registered only while this list is non-empty.
   */
  private val recyclerViews = ArrayList<RecyclerView>()
  private val items: ArrayList<Item> = ArrayList()

  /**
   * Assigning this does not notify the adapter, so visible rows show the new selection only after
   * they are rebound or reattached to the window.
   */
  var selectedChannelId: Int = -1

  /**
   * Clearing first makes the diff run against an empty list, so every channel change is dispatched
   * as a removal of the old rows and an insertion of all rows, the search row included.
   */
  private val observer = Observer<List<Channel>> {
    val removed = items.size
    items.clear()
    notifyItemRangeRemoved(0, removed)
    update()
  }

  private fun setFilterString(value: String?)
  {
    // A repeated identical string from the text watcher does not rebuild the list.
    if (value != filterString)
    {
      filterString = value
      update()
    }
  }

  private fun update()
  {
    val newItems = ArrayList<Item>()
    newItems.add(Item(VIEW_TYPE_SEARCH))

    val filter = filterString?.takeUnless { it.isBlank() }

    if (filter != null)
    {
      // Requires Session.channels to hold a value, because !! throws when it is null.
      for (channel in Session.channels.value!!)
      {
        // channels without a name are never filtered out
        val name = channel.name
        // Case-insensitive substring match: the filter "news" keeps a channel named "Evening NEWS"
        // and drops one named "Sports".
        if (name == null || name.lowercase(Locale.GERMANY).contains(filter.lowercase(Locale.GERMANY)))
        {
          newItems.add(Item(VIEW_TYPE_CHANNEL, channel))
        }
      }
    }
    else
    {
      for (channel in Session.channels.value!!)
      {
        newItems.add(Item(VIEW_TYPE_CHANNEL, channel))
      }
    }

    if (items != newItems)
    {
      val result = DiffUtil.calculateDiff(object : DiffUtil.Callback()
      {
        override fun getOldListSize(): Int
        {
          return items.size
        }

        override fun getNewListSize(): Int
        {
          return newItems.size
        }

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean
        {
          // Identity is the row type only, so any old channel row can pair with any new channel
          // row, and areContentsTheSame then decides whether that row is reported as changed.
          return items[oldItemPosition].type == newItems[newItemPosition].type
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean
        {
          return items[oldItemPosition] == newItems[newItemPosition]
        }
      })

      // The list is swapped before dispatching so that the callbacks triggered by
      // dispatchUpdatesTo read the new rows.
      items.clear()
      items.addAll(newItems)

      result.dispatchUpdatesTo(this)
    }
  }

  override fun onAttachedToRecyclerView(recyclerView: RecyclerView)
  {
    super.onAttachedToRecyclerView(recyclerView)
    // The first attach starts observing and fills the list at once, so the search row and the
    // current channels appear.
    if (recyclerViews.isEmpty())
    {
      Session.channels.observeForever(observer)

      update()
    }
    if (recyclerView.indexOfChild(recyclerView) != -1)
    {
      return
    }
    recyclerViews.add(recyclerView)
  }

  override fun onDetachedFromRecyclerView(recyclerView: RecyclerView)
  {
    super.onDetachedFromRecyclerView(recyclerView)
    recyclerViews.remove(recyclerView)
    // After the last detach, the observer is removed and the rows are dropped, so a later attach
    // starts from an empty list.
    if (recyclerViews.isEmpty())
    {
      items.clear()
      Session.channels.removeObserver(observer)
    }
  }

  override fun getItemCount(): Int
  {
    return items.size
  }

  override fun getItemViewType(position: Int): Int
  {
    return items[position].type
  }

  override fun onCreateViewHolder(container: ViewGroup, viewType: Int): ViewHolderBase
  {
    when (viewType)
    {
      VIEW_TYPE_SEARCH ->
      {
        val binding = ItemDrawerChannelsSearchBinding.inflate(
          LayoutInflater.from(container.context),
          container,
          false
        )

        val viewHolder = ViewHolderSearch(binding, binding.root)

        viewHolder.binding.drawerChannelsItemSearchEditText.addTextChangedListener(object : TextWatcher
        {
          override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int)
          {
          }

          override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int)
          {
          }

          override fun afterTextChanged(s: Editable?)
          {
            // Every edit re-filters immediately through setFilterString.
            setFilterString(s.toString())
          }
        })

        return viewHolder
      }
      VIEW_TYPE_CHANNEL ->
      {
        val binding = ItemDrawerChannelsBinding.inflate(
          LayoutInflater.from(container.context),
          container,
          false
        )

        val adapter = this
        val viewHolder = ViewHolderChannel(binding, binding.root)
        viewHolder.itemView.setOnClickListener(View.OnClickListener
        {
          if (!adapter.items.isEmpty())
          {
            // The position is -1 while an update is pending for this holder; that value and stale
            // indexes are ignored.
            val pos = viewHolder.bindingAdapterPosition
            if (pos != -1 && pos < adapter.items.size)
            {
              adapter.setSelectedChannel(adapter.items[pos].channel!!.id)

              adapter.onChannelClickedListener?.onChannelClicked(adapter.items[pos].channel!!.id)
            }
          }
        })
        return viewHolder
      }
      else ->
      {
        throw IllegalStateException("Missing impl of viewType = $viewType")
      }
    }
  }

  override fun onBindViewHolder(holder: ViewHolderBase, position: Int)
  {
    if (holder is ViewHolderChannel)
    {
      val nameCleaned = items[position].channel!!.nameClean

      // Setting the text only when it differs leaves the view untouched when a row is rebound with
      // the same name.
      if (nameCleaned != holder.binding.drawerChannelsItemTitle.text)
      {
        holder.binding.drawerChannelsItemTitle.text = nameCleaned
      }

      holder.setSelected(items[position].channel!!.id == selectedChannelId)

      holder.binding.drawerChannelsItemIcon.loadCoil(items[position].channel!!.image)
    }
    else if (holder is ViewHolderSearch)
    {
    }
  }

  override fun onViewAttachedToWindow(holder: ViewHolderBase)
  {
    // Rows reattached after scrolling pick up the current selectedChannelId, which may have
    // changed since they were bound.
    val pos = holder.bindingAdapterPosition
    if (holder is ViewHolderChannel)
    {
      holder.setSelected(pos >= 0 && pos < items.size && items[pos].channel!!.id == selectedChannelId)
    }
  }

  // intentionally does nothing
  private fun setSelectedChannel(channelId: Int)
  {
  }
}
