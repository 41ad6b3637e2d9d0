package de.evlator.tele.broadcast.listing

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Parcel
import android.os.Parcelable
import android.util.SparseArray
import android.util.SparseIntArray
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.evlator.tele.broadcast.Broadcast
import de.evlator.tele.broadcast.BroadcastChannel
import de.evlator.tele.broadcast.BroadcastFactory
import de.evlator.tele.broadcast.IBroadcastDataListener
import de.evlator.tele.broadcast.IBroadcastLoadDirectionAdapter
import de.evlator.tele.broadcast.IBroadcastProvider
import de.evlator.tele.broadcast.IOnBroadcastClickListener
import de.evlator.tele.broadcast.IOnIndexChangedListener
import de.evlator.tele.broadcast.IOnTimeChangedListener
import de.evlator.tele.broadcast.broadcastData.BroadcastData
import de.evlator.tele.broadcast.listing.AbstractBroadcastRecyclerAdapter.Companion.AbstractViewHolder
import de.evlator.tele.util.Helper
import de.evlator.tele.util.IntSet
import de.evlator.tele.util.TimeUtil
import de.jalvevia.R
import java.util.Arrays

/**
 * The adapter for programs, dependent on channels. This also knows its channel IDs.
 *
 *
 * The time is equal for all channels. The [AbstractProgramViewHolder]s get the current time and a BroadcastProvider,
 * which serves broadcasts from a per channel LRU cache of loaded days.
 *
 *
 * Missing days of the currently visible channels are loaded in bulk when the cache walker message is handled.
 */
abstract class AbstractBroadcastProgramRecyclerAdapter : AbstractBroadcastRecyclerAdapter() {

  /**
   * Goes through itemCount, so it may rebuild and trigger the walker.
   */
  override val isEmpty: Boolean get() {
    return  0 == itemCount
  }

  /**
   * The *RecyclerView* needs to count all children. The count is rebuilt lazily after it has been invalidated.
   */
  override fun getItemCount(): Int {
    // -1 marks the count as invalid. Rebuilding also starts loading for the visible channels.
    if (-1 == itemCountInternal) {
      rebuild()
      triggerCacheWalker()
    }

    return itemCountInternal
  }

  var indices: SparseIntArray? = null
    private set

  override var onBroadcastClickListener: IOnBroadcastClickListener? = null
    set(listener) {
      var newListener = listener
      if (newListener == field) {
        return
      }

      // The first listener is stored, but holders receive the internal wrapper, which fills in
      // missing BroadcastData.
      if (null == field) {
        field = newListener
        newListener = internalOnBroadcastClickListener
      } else if (newListener != null) {
        field = newListener
        return
      } else {
        field = null
      }

      // Only bound holders need updating here; onBindViewHolder picks the listener up for later
      // binds.
      if (null != recyclerViews) {
        for (recyclerView in recyclerViews!!) {
          for (i in recyclerView.childCount - 1 downTo 0) {
            val holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i)) as AbstractViewHolder
            if (holder is AbstractProgramViewHolder) {
              holder.setOnBroadcastClickListener(newListener)
            }
          }
        }

        distributeOnBroadcastListener(newListener)
      }
    }

  private var onItemTouchListener: OnItemTouchListener? = null

  private var channelIds: IntArray = Helper.EMPTY_INT_ARRAY
  private var time: Int = 0
  private var itemCountInternal: Int = 0
  var onIndexChangedListener: IOnIndexChangedListener? = null

  @Suppress("FieldCanBeLocal")
  private val internalOnTimeChangedListener = object : IOnTimeChangedListener {
    override fun onTimeChanged(timeInSeconds: Int, whileDragging: Boolean) {
      // Only changes dragged in a holder are handled here. setData reports its own changes with
      // whileDragging false.
      if (!whileDragging || timeInSeconds == time) {
        return
      }

      time = timeInSeconds
      updateTime()

      onTimeChangedListener?.onTimeChanged(timeInSeconds, true)
    }
  }

  @Suppress("FieldCanBeLocal")
  private val internalOnIndexChangedListener = object : IOnIndexChangedListener {
    override fun onIndexChanged(toIndex: Int, channelId: Int, whileDragging: Boolean) {
      if (!whileDragging) {
        return
      }

      // indices holds only non-zero values. 0 is the default and removes the entry, and the map is
      // created only for the first non-zero index.
      if (null == indices && 0 != toIndex) {
        indices = SparseIntArray()
      }

      val indices = indices ?: return

      if (toIndex == indices.get(channelId, 0)) {
        return
      }

      if (0 == toIndex) {
        indices.delete(channelId)
      } else {
        indices.put(channelId, toIndex)
      }

      updateIndex(channelId)

      onIndexChangedListener?.onIndexChanged(toIndex, channelId, true)
    }
  }

  private val internalOnBroadcastClickListener = object : IOnBroadcastClickListener {
    override fun onBroadcastLongClicked(broadcastId: Long, data: BroadcastData?, view: View?): Boolean {
      // If the holder passes no data, a BroadcastData for all channels at the current time is
      // passed instead, but only when channels exist and time is positive.
      return onBroadcastClickListener?.onBroadcastLongClicked(
          broadcastId,
          if (data == null && channelIds.isNotEmpty() && time > 0)
            BroadcastData.obtain(BroadcastData.TYPE_PROGRAM_BY_STATION, time, false, true, channelIds)
          else
            data,
          view
      ) ?: false
    }

    override fun onBroadcastClicked(broadcastId: Long, data: BroadcastData?, view: View?): Boolean {
      return onBroadcastClickListener?.onBroadcastClicked(
          broadcastId,
          if (data == null && channelIds.isNotEmpty() && time > 0)
            BroadcastData.obtain(BroadcastData.TYPE_PROGRAM_BY_STATION, time, false, true, channelIds)
          else
            data,
          view
      ) ?: false
    }
  }

  private var onScrollListener: OnScrollListener? = null

  private val scrollItemMutex = Any()
  private var scrollChannelItemPosTop: Int = -1
  private var scrollChannelItemPosBottom: Int = -1

  private var cache: SparseArray<LruChannel>? = null
  private var data: BroadcastData? = null
  private var dataListener: IBroadcastDataListener? = null
  private var dataLoadDirector: BroadcastLoadDirector? = null

  private var timeIn: Int = 0
  private var timeInAligned: Int = 0
  private var timeOut: Int = 0
  private var timeOutAligned: Int = 0

  private var populateSet: IntSet? = null

  private var flags: Int = 0

  private var broadcastProvider: BroadcastProvider? = null

  /**
   * Changing channels drops cached days of channels no longer listed, scrolls to the top and
   * forces a rebuild. Changing the time clears every per-channel index. The same content and time
   * change nothing.
   */
  fun setData(inChannelIds: IntArray, inTime: Int) {
    var rebuild = false
    var triggerCacheWalker = false

    if (!Arrays.equals(this.channelIds, inChannelIds)) {
      // The array is kept by reference, not copied.
      this.channelIds = inChannelIds

      cache?.let {
        outer@ for (i in it.size() - 1 downTo 0) {
          val channelId = it.keyAt(i)

          for (j in inChannelIds.size - 1 downTo 0) {
            if (inChannelIds[j] == channelId) {
              //Keep this one
              continue@outer
            }
          }

          //We are not listening to this channel anymore
          it.removeAt(i)
        }
      }

      itemCountInternal = -1
      scrollToTop()
      rebuild = true
      triggerCacheWalker = true
    }

    if (this.time != inTime) {
      this.time = inTime
      indices?.clear()

      // With items already counted, bound holders are updated in place. With a pending rebuild, a
      // full refresh follows. With a count of 0, only the listener is told.
      if (itemCountInternal > 0) {
        updateTime()
        triggerCacheWalker = true
      } else if (itemCountInternal == -1) {
        rebuild = true
      }

      onTimeChangedListener?.onTimeChanged(inTime, false)
    }

    if (rebuild) {
      // notifyDataSetChanged is posted to the main looper instead of being called here.
      Handler(Looper.getMainLooper()).post { notifyDataSetChanged() }
    }

    if (triggerCacheWalker) {
      triggerCacheWalker()
    }
  }

  /**
   * Trigger a [.handleMessage] on our `Handler`.
   */
  private fun triggerCacheWalker() {
    // At most one walk is pending at a time. Without a handler, nothing happens.
    getHandler()?.let {
      if (!it.hasMessages(MSG_WALK_CACHE)) {
        it.sendEmptyMessage(MSG_WALK_CACHE)
      }
    }
  }

  /**
   * The time has changed, so update all bound program view holders
   */
  private fun updateTime() {
    if (recyclerViews.isNullOrEmpty() || null == recyclerViews) {
      return
    }

    val time = time

    for (recyclerView in recyclerViews!!) {
      var i = recyclerView.childCount - 1

      while (i >= 0) {
        val holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i))

        if (holder is AbstractViewHolder) {
          //Is a valid ViewHolder. Check if it is ours...
          if (holder is AbstractProgramViewHolder /* we're responsible for !*/) {
            val pos = mapAdapterToDataPosition(holder.bindingAdapterPosition)

            if (pos >= 0) {
              if (null == broadcastProvider) {
                broadcastProvider = BroadcastProvider()
              }

              holder.update(channelIds[pos], time, broadcastProvider)
            }
          }
        }

        --i
      }
    }
  }

  /**
   * The index of a channel has changed, so update the program view holders bound to that channel.
   */
  private fun updateIndex(channelId: Int) {
    // Channel -1 belongs to recycled holders and is never updated.
    if (recyclerViews.isNullOrEmpty() || null == recyclerViews || -1 == channelId) {
      return
    }

    val time = time
    val indices = indices
    val idx = indices?.get(channelId, 0) ?: 0

    for (recyclerView in recyclerViews!!) {
      var i = recyclerView.childCount - 1

      while (i >= 0) {
        val holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i))

        if (holder is AbstractViewHolder) {
          //Is a valid ViewHolder. Check if it is ours...
          if (holder is AbstractProgramViewHolder /* we're responsible for !*/) {
            val pos = mapAdapterToDataPosition(holder.bindingAdapterPosition)

            if (pos >= 0 && channelId == channelIds[pos]) {
              if (null == broadcastProvider) {
                broadcastProvider = BroadcastProvider()
              }

              holder.update(channelIds[pos], time, idx, broadcastProvider)
            }
          }
        }

        --i
      }
    }
  }

  private fun rebuild() {
    val len: Int = channelIds.size

    if (0 == len) {
      timeIn = 0
      timeInAligned = timeIn
      timeOut = timeInAligned
      timeOutAligned = timeIn

      itemCountInternal = 0
    } else {
      // The remote min and max dates are in milliseconds. The window is kept in seconds, with
      // day-aligned copies for the per-day checks.
      timeIn = (TimeUtil.getRemoteMinDate() / 1000).toInt()
      timeInAligned = TimeUtil.alignRemoteDay(timeIn)

      timeOut = (TimeUtil.getRemoteMaxDate() / 1000).toInt()
      timeOutAligned = TimeUtil.alignRemoteDay(timeOut)

      // The count covers channel rows plus the positions added by refillAdPositions, so holder
      // positions must go through mapAdapterToDataPosition.
      itemCountInternal = refillAdPositions(len, 0)
    }
  }

  override fun onAttachedToRecyclerViewFirst(recyclerView: RecyclerView) {
    super.onAttachedToRecyclerViewFirst(recyclerView)

    // A scroll to top requested while detached is applied here.
    if (FLAG_SCROLL_TO_TOP and flags != 0) {
      scrollToPosition(recyclerView, 0, scrollPositionOffset(0))
      flags = flags and FLAG_SCROLL_TO_TOP.inv()
    }

    if (null == onScrollListener) {
      onScrollListener = OnScrollListener()
    }

    // One listener instance is shared by all attached recycler views.
    recyclerView.addOnScrollListener(onScrollListener!!)
    setScrollState(RecyclerView.SCROLL_STATE_SETTLING == recyclerView.scrollState)
    itemCountInternal = -1 //Trigger rebuild
  }

  override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
    onScrollListener?.let {
      recyclerView.removeOnScrollListener(it)
    }

    onItemTouchListener?.let {
      recyclerView.removeOnItemTouchListener(it)
    }

    super.onDetachedFromRecyclerView(recyclerView)
  }

  override fun onDetachedFromRecyclerViewLast(recyclerView: RecyclerView) {
    broadcastProvider = null
    onScrollListener = null
    onItemTouchListener = null
    setScrollState(false)

    // The running load is removed and the cache dropped, so attaching again starts from an empty
    // cache.
    data?.let {
      it.remove()
      data = null
    }

    dataListener = null

    cache?.let {
      it.clear()
      cache = null
    }

    itemCountInternal = -1

    super.onDetachedFromRecyclerViewLast(recyclerView)
  }

  override fun saveState(container: SparseArray<Parcelable>) {
    super.saveState(container)

    // Nothing is saved without a positive time and channels.
    if (0 < time && channelIds.isNotEmpty()) {
      val ret = SavedState()
      ret.time = time
      ret.channelIds = channelIds
      ret.indicies = indices

      container.put(R.id.save_data_listing_program, ret)
    }
  }

  override fun restoreState(container: SparseArray<Parcelable>) {
    super.restoreState(container)

    val savedState = container.get(R.id.save_data_listing_program)

    if (savedState is SavedState) {
      // Only a state for the same time and the same channels is taken into account.
      if (savedState.time == time && Arrays.equals(savedState.channelIds, channelIds)) {
        var equals = false

        val savedIndices = savedState.indicies
        val currentIndices = indices

        // A null and an empty index map count as equal.
        if (null == savedIndices || 0 == savedIndices.size()) {
          if (null == currentIndices || 0 == currentIndices.size()) {
            equals = true
          }
        }

        if (!equals && null != savedIndices && null != currentIndices && savedIndices.size() == currentIndices.size()) {
          equals = true
          var i = currentIndices.size() - 1

          while (0 <= i) {
            // SparseIntArray keeps its keys sorted, so equal maps match index by index.
            if (savedIndices.keyAt(i) != currentIndices.keyAt(i)) {
              equals = false
              break
            }

            if (savedIndices.valueAt(i) != currentIndices.valueAt(i)) {
              equals = false
              break
            }

            --i
          }
        }

        if (equals) {
          // A matching state cancels the pending scroll to top and keeps the restored position.
          flags = flags and FLAG_SCROLL_TO_TOP.inv()
        }
      }
    }
  }

  private fun setScrollState(scrolling: Boolean) {
    // True only when scrolling differs from the stored FLAG_SCROLLING, so the walker is triggered
    // once per change.
    if ((0 == FLAG_SCROLLING and flags) == scrolling) {
      flags = (flags and FLAG_SCROLLING.inv()) or if (scrolling) FLAG_SCROLLING else 0

      triggerCacheWalker()
    }
  }

  override fun onBindViewHolder(holder: AbstractViewHolder, position: Int) {
    if (holder is AbstractProgramViewHolder) {
      if (null == broadcastProvider) {
        broadcastProvider = BroadcastProvider()
      }

      // Holders get the wrapper only while an outer listener is set.
      holder.setOnBroadcastClickListener(if (null == onBroadcastClickListener)
        null else
        internalOnBroadcastClickListener)
      holder.setOnTimeChangedListener(internalOnTimeChangedListener)
      holder.setOnIndexChangedListener(internalOnIndexChangedListener)

      val idx = mapAdapterToDataPosition(position)
      holder.update(
          channelIds[idx],
          time,
          indices?.get(channelIds[idx], 0) ?: 0,
          broadcastProvider
      )
    }

    super.onBindViewHolder(holder, position)
  }

  fun scrollToTop() {
    if (null == recyclerViews || recyclerViews.isNullOrEmpty()) {
      flags = flags or FLAG_SCROLL_TO_TOP
    } else {
      scrollToPosition(recyclerViews, 0, scrollPositionOffset(0))
      flags = flags and FLAG_SCROLL_TO_TOP.inv()
    }
  }

  override fun triggerRefresh() {
    super.triggerRefresh()

    triggerCacheWalker()
  }

  /**
   * Reuse purged request sets of cached channels. If there are none, create a new small one.
   */
  private fun newRequestSet(): IntSet {
    // An emptied set is taken away from its channel, so one set never serves two channels. If none
    // is found, a set of capacity 1 is created.
    cache?.let {
      for (i in it.size() - 1 downTo 0) {
        val channel = it.valueAt(i)
        val requested = channel.requested

        if (null != requested && requested.isEmpty()) {
          channel.requested = null
          return requested
        }
      }
    }

    return IntSet(1)
  }

  /**
   * One walk picks at most one day to request and keeps at most one BroadcastData running. When
   * not flinging, the order is: the current day for visible channels that lack it or hold it only
   * sparse, then the first requested day of a visible channel. After that comes the current day
   * for any listed channel. Following days are reached by re-posting MSG_WALK_CACHE once a load is
   * in sync or done.
   */
  override fun handleMessage(msg: Message): Boolean {
    if (super.handleMessage(msg)) {
      return true
    }

    if (MSG_WALK_CACHE != msg.what) {
      return false
    }

    // The message counts as handled even when there is nothing to do.
    if (recyclerViews.isNullOrEmpty() || channelIds.isEmpty() || 0 >= time) {
      return true
    }

    val minVisPos: Int = scrollChannelItemPosTop
    val maxVisPos: Int = scrollChannelItemPosBottom

    // -1 or an inverted range means OnScrollListener has reported no visible channel rows, so
    // nothing is requested yet.
    if (minVisPos > maxVisPos || -1 == minVisPos || -1 == maxVisPos) {
      return true
    }

    var cache: SparseArray<LruChannel>? = cache

    // The day of the current time
    val dayAligned = TimeUtil.alignRemoteDay(time)

    // The day to request, 0 if none
    var oldDayAligned = 0

    // Skipped while a fling settles, so no loads start for channels that only fly past.
    // setScrollState triggers the walk again when the fling ends.
    if (0 == flags and FLAG_SCROLLING && null != cache) {
      //Only select the channels currently visible and mark them as most recently used (LRU)
      var i = minVisPos

      // Also moves the current day to the front of each visible channel's LRU, so it is the last
      // day to be evicted.
      outer@ while (i <= maxVisPos && 0 == oldDayAligned) {
        val pos = i

        if (pos < 0) {
          ++i
          continue
        }

        val channel = cache.get(channelIds[pos])
        val broadcastChannels = channel?.data

        if (null == channel || null == broadcastChannels) {
          oldDayAligned = dayAligned
          break
        }

        // Check, if the day is cached
        var j = 0

        while (j < LRU_CHANNEL_SIZE) {
          if (channel.dataDays!![j] == dayAligned) {
            val broadcastChannel = broadcastChannels[j]!!
            channel.moveToFront(broadcastChannel, dayAligned)

            if (broadcastChannel.sparse) {
              oldDayAligned = dayAligned
              break@outer
            }

            ++i
            continue@outer
          }

          ++j
        }

        // Day is not cached yet
        oldDayAligned = dayAligned
        ++i
      }

      // Now, take the days requested by the currently visible channels, so they get fetched first
      i = minVisPos

      // Only reached when every visible channel already holds the current day fully. IntSet.get(0)
      // takes the first held entry.
      while (i <= maxVisPos && 0 == oldDayAligned) {
        val pos = i

        if (pos >= 0) {
          val channel = cache.get(channelIds[pos])

          if (null != channel && null != channel.requested && channel.requested!!.size > 0) {
            oldDayAligned = channel.requested!!.get(0)
          }
        }

        ++i
      }

      //Now reset the requested days on all channels which are not visible
      i = 0

      while (i < minVisPos) {
        val pos = i

        if (pos >= 0) {
          cache.get(channelIds[pos])?.requested?.clear()
        }

        ++i
      }

      i = maxVisPos + 1

      while (i < channelIds.size) {
        val pos = i

        if (pos >= 0) {
          cache.get(channelIds[pos])?.requested?.clear()
        }

        ++i
      }
    }

    //Make sure we've got a cache, or create one
    if (0 == oldDayAligned && null == cache) {
      // A fresh cache holds nothing, so the current day is requested straight away.
      cache = SparseArray()
      this.cache = cache

      oldDayAligned = dayAligned
    }

    //Check, if any of the channels is missing the day or holds only sparse data for it
    if (0 == oldDayAligned) {
      // Runs over all listed channels, not only visible ones, so off-screen channels get the
      // current day once the visible ones are served.
      outer@ for (channelId in channelIds) {
        val channel = cache!!.get(channelId)

        if (null == channel) {
          oldDayAligned = dayAligned
          break
        }

        val broadcastChannels = channel.data

        if (null == broadcastChannels) {
          oldDayAligned = dayAligned
          break
        }

        // Check, if the day is cached
        var j = 0

        while (j < LRU_CHANNEL_SIZE) {
          if (channel.dataDays!![j] == dayAligned) {
            val broadcastChannel = broadcastChannels[j]!!
            channel.moveToFront(broadcastChannel, dayAligned)

            if (!broadcastChannel.sparse) {
              continue@outer
            }

            oldDayAligned = dayAligned
            break@outer
          }

          ++j
        }

        oldDayAligned = dayAligned
        break
      }
    }

    // A load running for another day, or no longer needed at all (oldDayAligned 0), is removed. A
    // load already running for the chosen day is kept, and nothing new starts.
    if (null != data && oldDayAligned != data!!.inDay) {
      data!!.remove()
      data = null
    }

    if (0 != oldDayAligned && null == data) {
      //Build BroadcastData. Synchronously first
      val broadcastData = BroadcastData.obtain(
          1,
          oldDayAligned,
          false,
          false,
          channelIds
      )

      // obtain may return null, and then nothing is requested in this walk.
      if (null != broadcastData) {
        data = broadcastData

        //Copy data we have gained
        moveDataToCache(broadcastData)

        //Check, if we are in sync
        if (broadcastData.outDone == broadcastData.inRowCount) {
          //We are already in sync. Do not add ourself as listener. Instead, call us again
          data = null

          // When local data already covers every row, no listener is attached. The walk re-posts
          // itself to find the next missing day and stops once oldDayAligned stays 0.
          if (!msg.target.hasMessages(MSG_WALK_CACHE)) {
            msg.target.sendEmptyMessage(MSG_WALK_CACHE)
          }
        } else {
          // The listener and the load director are created once and shared by every BroadcastData
          // this adapter enqueues.
          if (null == dataListener) {
            dataListener = BroadcastDataListener()
          }

          if (null == dataLoadDirector) {
            dataLoadDirector = BroadcastLoadDirector()
          }

          broadcastData.addListener(dataListener!!)
          broadcastData.loadDirectionAdapter = dataLoadDirector!!
          BroadcastFactory.enqueue(broadcastData)
        }
      }
    }

    return true
  }

  /**
   * Get all broadcasts from the specified *BroadcastData* as they are a item in the warm cache.
   */
  private fun moveDataToCache(data: BroadcastData) {
    // Copies each returned row into its channel's LRU, then refreshes bound holders of the changed
    // channels. Rows for channels no longer in channelIds are dropped. This runs on every update
    // callback, so the same day can arrive several times.
    var populateSet = populateSet

    val broadcastData = data.outRows

    if (null != broadcastData) {
      val inDay = data.inDay
      var cache = cache

      if (null == cache) {
        cache = SparseArray()
      }

      // First, save all broadcast data in the cache
      outer@ for (broadcastChannel in broadcastData) {
        if (null == broadcastChannel) {
          continue
        }

        var channel = cache.get(broadcastChannel.channelId)

        if (null == channel) {
          for (channelId in channelIds) {
            if (channelId == broadcastChannel.channelId) {
              channel = LruChannel()
              cache.put(channelId, channel)
              break
            }
          }

          if (null == channel) {
            continue
          }
        }

        val broadcastChannels = channel.data
        val broadcastChannelDays = channel.dataDays

        if (null != broadcastChannels) {
          // Prevent duplicated days. A cached sparse day is only replaced by a non-sparse one
          for (j in 0 until LRU_CHANNEL_SIZE) {
            if (null == broadcastChannels[j]) {
              break
            }

            // Same day already cached: a non-sparse row replaces a sparse one. In every other case
            // the cached row stays, and only the pending request for that day is dropped.
            if (broadcastChannelDays!![j] == inDay) {
              if (broadcastChannel.sparse != broadcastChannels[j]!!.sparse) {
                if (!broadcastChannel.sparse) {
                  break
                }
              }

              channel.requested?.remove(inDay)
              continue@outer
            }
          }
        }

        channel.moveToFront(broadcastChannel, inDay)

        // A sparse row leaves the day requested, so the walker still fetches it fully.
        if (null != channel.requested && !broadcastChannel.sparse) {
          //No longer needed...
          channel.requested!!.remove(inDay)
        }

        if (null == populateSet) {
          populateSet = IntSet()
          this.populateSet = populateSet
        }

        populateSet.add(broadcastChannel.channelId)
      }
    }

    if (null == populateSet || populateSet.isEmpty()) {
      return
    }

    if (null == recyclerViews || recyclerViews.isNullOrEmpty()) {
      return
    }

    for (recyclerView in recyclerViews!!) {
      var i = recyclerView.childCount - 1

      while (i >= 0) {
        val holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i))

        if (holder is AbstractViewHolder) {
          //Is a valid ViewHolder. Check if it is ours...
          if (holder is AbstractProgramViewHolder /* we're responsible for !*/) {
            val pos = mapAdapterToDataPosition(holder.bindingAdapterPosition)

            // Only holders of channels that received rows are refreshed.
            if (pos >= 0 && populateSet.has(channelIds[pos])) {
              holder.update()
            }
          }
        }

        --i
      }
    }

    // populateSet is kept and reused across calls, so it is emptied after use.
    populateSet.clear()
  }

  override fun toString(): String {
    return "[program, time=$time, channels=${Arrays.toString(channelIds)}]"
  }

  /**
   * Callbacks from any BroadcastData other than the current data are ignored, since handleMessage
   * may already have removed it in favour of another day.
   */
  private inner class BroadcastDataListener : IBroadcastDataListener {

    override fun onBroadcastDataStart(broadcastData: BroadcastData) {
      if (data !== broadcastData) {
        return
      }

      notifyDataLoadStarted()
    }

    override fun onBroadcastDataUpdate(broadcastData: BroadcastData) {
      if (broadcastData !== data) {
        return
      }

      val handler = getHandler()

      // Without a handler the adapter is detached, and rows are not cached.
      if (null != handler) {
        moveDataToCache(broadcastData)

        if (!handler.hasMessages(MSG_WALK_CACHE)) {
          handler.sendEmptyMessage(MSG_WALK_CACHE)
        }
      }
    }

    override fun onBroadcastDataDone(broadcastData: BroadcastData) {
      if (broadcastData !== data) {
        return
      }

      // data is cleared first, so the walk posted below can start the next day.
      data = null

      notifyDataLoadEnded()
      broadcastData.removeListener(this)
      broadcastData.loadDirectionAdapter = null

      val handler = getHandler()

      if (null != handler) {
        // Even when done, we might still have data in the queue. So don't return here
        moveDataToCache(broadcastData)

        if (!handler.hasMessages(MSG_WALK_CACHE)) {
          handler.sendEmptyMessage(MSG_WALK_CACHE)
        }
      }
    }

    override fun onBroadcastDataFailed(broadcastData: BroadcastData, msg: String?, state: Int) {
      if (broadcastData !== data) {
        return
      }

      data = null

      notifyError(msg)
      notifyDataLoadEnded()
      broadcastData.removeListener(this)
      broadcastData.loadDirectionAdapter = null

      val handler = getHandler()

      if (null != handler) {
        // Even when failed, we might still have data in the queue. So don't return here
        moveDataToCache(broadcastData)

        // Unlike the done case, the pending walk is removed. The day is then not requested again
        // until a scroll state change, a refresh or a provider miss triggers the walker.
        if (handler.hasMessages(MSG_WALK_CACHE)) {
          handler.removeMessages(MSG_WALK_CACHE)
        }
      }
    }

    override fun onBroadcastDataCancelled(broadcastData: BroadcastData) {
      if (broadcastData !== data) {
        return
      }

      data = null

      notifyDataLoadEnded()
      broadcastData.removeListener(this)
      broadcastData.loadDirectionAdapter = null

      val handler = getHandler()

      if (null != handler) {
        // Even when cancelled, we might still have data in the queue. So don't return here
        moveDataToCache(broadcastData)

        // As with failure, no further walk runs until something triggers it again.
        if (handler.hasMessages(MSG_WALK_CACHE)) {
          handler.removeMessages(MSG_WALK_CACHE)
        }
      }
    }
  }

  private inner class BroadcastLoadDirector : IBroadcastLoadDirectionAdapter {

    override fun calculateLoadDirection(data: BroadcastData?): Int {
      var top: Int
      var bottom: Int

      // Read under scrollItemMutex, so top and bottom come from the same onScrolled update.
      synchronized(scrollItemMutex) {
        top = scrollChannelItemPosTop
        bottom = scrollChannelItemPosBottom
      }

      // Example: top 4, bottom 10 gives Int.MIN_VALUE or 7. While no visible range is known, 0 is
      // returned.
      if (0 <= top && top <= bottom) {
        // The high bit marks a position, the rest is the middle of the visible range
        return Int.MIN_VALUE or (top + (bottom - top) / 2)
      }

      return 0
    }
  }

  /**
   * Serves holders from the LRU cache. false means the time or day lies outside the loadable
   * window, or the channel is not listed. true with a null broadcast and maybeLoading true means
   * the day was queued in requested for the walker. On a miss, a synchronous BroadcastData.obtain
   * for the single channel is tried first.
   */
  private inner class BroadcastProvider : IBroadcastProvider {

    /**
     * Get the current Broadcast by specified time.
     *
     *
     * This can return null, if no Broadcast is present at the specified time. It can also mean, that the BroadcastData is known to the cache, but does not contain any
     * broadcast for that time or even the whole channel is sparse at that time. Return *true* to signal you've done your job, else return false.
     *
     * @param channelId The requested Channel ID
     * @param time The time in seconds (!) to match against
     * @param target The target to fill, if found.
     * @return *true*, if your request has been processed, else *false*
     */
    override fun getBroadcastAtByTime(channelId: Int, time: Int, target: IBroadcastProvider.BroadcastTarget): Boolean {
      if (null == recyclerViews || recyclerViews.isNullOrEmpty() || channelIds.isEmpty()) {
        return false
      }

      // Times are in seconds, and the loadable window is timeIn inclusive to timeOut exclusive.
      if (time < timeIn || time >= timeOut) {
        return false
      }

      val dateAligned = TimeUtil.alignRemoteDay(time)

      if (dateAligned < timeInAligned || dateAligned > timeOutAligned) {
        return false
      }

      var cache = cache

      if (null == cache) {
        cache = SparseArray()
        this@AbstractBroadcastProgramRecyclerAdapter.cache = cache
      }

      var channel: LruChannel? = cache.get(channelId)

      if (null == channel) {
        // Make sure, we do indeed listen to that channel. Before creating a lru channel for it
        for (id in channelIds) {
          if (id == channelId) {
            channel = LruChannel()
            cache.put(channelId, channel)
            break
          }
        }

        if (null == channel) {
          return false
        }
      }

      val broadcastChannels = channel.data

      // All cached days are scanned, not only the day of time, so a broadcast still running from
      // an earlier cached day is found.
      if (null != broadcastChannels && null != broadcastChannels[0]) {
        for (j in 0 until LRU_CHANNEL_SIZE) {
          val broadcastChannel = broadcastChannels[j] ?: break

          for (b in broadcastChannel.broadcasts) {
            if (b.time <= time && b.timeEnd > time) {
              channel.moveToFront(broadcastChannel, channel.dataDays!![j])
              target.broadcast = b
              return true
            }
          }
        }

        val broadcastChannelDays = channel.dataDays!!

        // Is the requested day fully loaded?
        for (j in 0 until LRU_CHANNEL_SIZE) {
          // Only a non-sparse row proves that nothing runs at time.
          if (broadcastChannelDays[j] == dateAligned) {
            val broadcastChannel = broadcastChannels[j]

            if (null != broadcastChannel && !broadcastChannel.sparse) {
              target.broadcast = null
              target.maybeLoading = false
              return true
            }
            break
          }
        }

        // The day is already queued, so loading is reported without another synchronous load.
        if (null != channel.requested && channel.requested!!.has(dateAligned)) {
          target.broadcast = null
          target.maybeLoading = true
          return true
        }
      }

      //Sync load
      val loadData = BroadcastData.obtain(BroadcastData.TYPE_PROGRAM_BY_STATION, dateAligned, false, false, intArrayOf(channelId))

      if (null != loadData) {
        val broadcastChannel = loadData.outRows!![0]

        if (null != broadcastChannel) {
          // The synchronous result is cached even when sparse, so the next call finds it without
          // loading again.
          channel.moveToFront(broadcastChannel, dateAligned)

          for (b in broadcastChannel.broadcasts) {
            if (b.time <= time && b.timeEnd > time) {
              target.broadcast = b
              return true
            }
          }

          if (!broadcastChannel.sparse) {
            target.broadcast = null
            target.maybeLoading = false
            return true
          }
        }
      }

      if (null == channel.requested) {
        channel.requested = newRequestSet()
      }

      // The walker is triggered only when the day was newly added to the set.
      if (channel.requested!!.add(dateAligned)) {
        triggerCacheWalker()
      }

      target.broadcast = null
      target.maybeLoading = true
      return true
    }

    /**
     * Get the previous (relative to the specified time) Broadcast.
     *
     *
     * This can return null, if no Broadcast is present at the specified time. It can also mean, that the BroadcastData is known to the cache, but does not contain any
     * broadcast for that time or even the whole channel is sparse at that time. Return *true* to signal you've done your job, else return false.
     *
     * @param channelId The requested Channel ID
     * @param time The time in seconds (!) to match against
     * @param target The target to fill, if found.
     * @return *true*, if your request has been processed, else *false*
     */
    override fun getBroadcastBeforeByTime(channelId: Int, time: Int, target: IBroadcastProvider.BroadcastTarget): Boolean {
      if (null == recyclerViews || recyclerViews.isNullOrEmpty() || channelIds.isEmpty()) {
        return false
      }

      if (time < timeIn || time >= timeOut) {
        return false
      }

      val dateAligned = TimeUtil.alignRemoteDay(time)

      if (dateAligned < timeInAligned || dateAligned > timeOutAligned) {
        return false
      }

      var cache = cache

      if (null == cache) {
        cache = SparseArray()
        this@AbstractBroadcastProgramRecyclerAdapter.cache = cache
      }

      var channel: LruChannel? = cache.get(channelId)

      if (null == channel) {
        // Make sure, we do indeed listen to that channel. Before creating a lru channel for it
        for (id in channelIds) {
          if (id == channelId) {
            channel = LruChannel()
            cache.put(channelId, channel)
            break
          }
        }
      }

      if (null == channel) {
        return false
      }

      val broadcastChannels = channel.data
      val broadcastChannelDays = channel.dataDays

      if (null == broadcastChannels || null == broadcastChannels[0]) {
        if (null == channel.requested) {
          channel.requested = newRequestSet()
        }

        if (channel.requested!!.add(dateAligned)) {
          triggerCacheWalker()
        }

        target.broadcast = null
        target.maybeLoading = true
        return true
      }

      // previous becomes the last broadcast that ended at or before time. A row whose first
      // relevant broadcast has no predecessor is skipped in favour of the next cached day.
      outer@ for (j in 0 until LRU_CHANNEL_SIZE) {
        val broadcastChannel = broadcastChannels[j] ?: break

        var previous: Broadcast? = null

        for (b in broadcastChannel.broadcasts) {
          if (b.time <= time && b.timeEnd <= time) {
            // b ended before time
            previous = b
            continue
          }

          // b is the broadcast at time or the next upcoming
          if (null == previous) {
            continue@outer
          }

          // Only a sparse row may have gaps. In that case the day is requested instead of
          // returning a previous broadcast that may not be the direct one.
          if (previous.afterId != b.id && previous.timeEnd != b.time && broadcastChannel.sparse) {
            // There may be missing broadcasts in between
            if (null == channel.requested) {
              channel.requested = newRequestSet()
            }

            if (channel.requested!!.add(dateAligned)) {
              triggerCacheWalker()
            }

            target.broadcast = null
            target.maybeLoading = true
            return true
          }

          // Check, if Broadcast is in fetchable timerange
          if (previous.timeEnd <= timeIn) {
            // A previous broadcast ending at or before timeIn lies outside the window and is
            // refused.
            return false
          }

          channel.moveToFront(broadcastChannel, broadcastChannelDays!![j])
          target.broadcast = previous
          return true
        }
      }

      // Is the requested day fully loaded?
      var loaded = false

      // Reached when no cached row gave an answer, for example when time falls before the first
      // broadcast of its day.
      for (j in 0 until LRU_CHANNEL_SIZE) {
        val broadcastChannel = broadcastChannels[j] ?: break

        if (broadcastChannelDays!![j] == dateAligned) {
          loaded = !broadcastChannel.sparse
          break
        }
      }

      if (!loaded) {
        if (null == channel.requested) {
          channel.requested = newRequestSet()
        }

        if (channel.requested!!.add(dateAligned)) {
          triggerCacheWalker()
        }

        target.broadcast = null
        target.maybeLoading = true
        return true
      }

      // Check the previous day
      val prevDayAligned = TimeUtil.addRemoteDayAligned(time, -1)

      // The previous day must also lie inside the aligned window, otherwise there is nothing
      // before.
      if (prevDayAligned < timeInAligned || prevDayAligned > timeOutAligned) {
        return false
      }

      for (j in 0 until LRU_CHANNEL_SIZE) {
        val broadcastChannel = broadcastChannels[j] ?: break

        if (broadcastChannelDays!![j] != prevDayAligned) {
          continue
        }

        if (!broadcastChannel.sparse) {
          val broadcasts = broadcastChannel.broadcasts

          // An empty non-sparse previous day proves there is no earlier broadcast.
          if (broadcasts.isEmpty()) {
            target.broadcast = null
            target.maybeLoading = false
            return true
          }

          //Last item should be good enough
          for (k in broadcasts.size - 1 downTo 0) {
            // Scans backwards, so the latest broadcast starting before time is returned.
            val brdcst = broadcasts[k]

            if (brdcst.time < time) {
              target.broadcast = brdcst
              return true
            }
          }

          target.broadcast = null
          target.maybeLoading = false
          return true
        }
        break
      }

      if (null == channel.requested) {
        channel.requested = newRequestSet()
      }

      if (channel.requested!!.add(prevDayAligned)) {
        triggerCacheWalker()
      }

      target.broadcast = null
      target.maybeLoading = true
      return true
    }

    /**
     * Get the next (relative to the specified time) Broadcast.
     *
     *
     * This can return null, if no Broadcast is present at the specified time. It can also mean, that the BroadcastData is known to the cache, but does not contain any
     * broadcast for that time or even the whole channel is sparse at that time. Return *true* to signal you've done your job, else return false.
     *
     * @param channelId The requested Channel ID
     * @param time The time in seconds (!) to match against
     * @param target The target to fill, if found.
     * @return *true*, if your request has been processed, else *false*
     */
    override fun getBroadcastAfterByTime(channelId: Int, time: Int, target: IBroadcastProvider.BroadcastTarget): Boolean {
      if (null == recyclerViews || recyclerViews.isNullOrEmpty() || channelIds.isEmpty()) {
        return false
      }

      if (time < timeIn || time >= timeOut) {
        return false
      }

      val dateAligned = TimeUtil.alignRemoteDay(time)

      if (dateAligned < timeInAligned || dateAligned > timeOutAligned) {
        return false
      }

      var cache = cache

      if (null == cache) {
        cache = SparseArray()
        this@AbstractBroadcastProgramRecyclerAdapter.cache = cache
      }

      var channel: LruChannel? = cache.get(channelId)

      if (null == channel) {
        // Make sure, we do indeed listen to that channel. Before creating a lru channel for it
        for (id in channelIds) {
          if (id == channelId) {
            channel = LruChannel()
            cache.put(channelId, channel)
            break
          }
        }
      }

      if (null == channel) {
        return false
      }

      val broadcastChannels = channel.data
      val broadcastChannelDays = channel.dataDays

      if (null == broadcastChannels || null == broadcastChannels[0]) {
        if (null == channel.requested) {
          channel.requested = newRequestSet()
        }

        if (channel.requested!!.add(dateAligned)) {
          triggerCacheWalker()
        }

        target.broadcast = null
        target.maybeLoading = true
        return true
      }

      var afterId: Long = -1
      var afterTime = 0

      outer@ for (j in 0 until LRU_CHANNEL_SIZE) {
        val broadcastChannel = broadcastChannels[j] ?: break
        val broadcasts = broadcastChannel.broadcasts

        if (broadcasts.isEmpty()) {
          // Broadcast is currently fetching the BroadcastChannel portion
          continue
        }

        var previous: Broadcast? = null
        var i = 0

        while (i < broadcasts.size) {
          val broadcast = broadcasts[i]

          if (broadcast.time > time) {
            // broadcast starts after time
            if ((null != previous && previous.time < time) || broadcastChannelDays!![j] <= time) {
              if (!broadcastChannel.sparse) {
                channel.moveToFront(broadcastChannel, broadcastChannelDays!![j])
                target.broadcast = broadcast
                return true
              }
            }

            continue@outer
          }

          if (broadcast.timeEnd <= time) {
            // broadcast ended before time
            previous = broadcast
            ++i
            continue
          }

          // broadcast runs at time. Check, if the next one exists
          if (i + 1 < broadcasts.size) {
            val next = broadcasts[i + 1]

            // The next entry is the successor when it is linked by afterId, starts exactly when
            // this one ends, or the row is non-sparse.
            if (next.id == broadcast.afterId || next.time == broadcast.timeEnd || !broadcastChannel.sparse) {
              if (next.time >= timeOut) {
                //Deny request
                return false
              }

              channel.moveToFront(broadcastChannel, broadcastChannelDays!![j])
              target.broadcast = next
              return true
            }
          }

          // Without a usable next entry, the successor is searched by afterId. When afterId is -1,
          // it is searched by the end time instead.
          if (broadcast.afterId != -1L) {
            if (broadcast.afterTime >= timeOut) {
              //Deny request
              return false
            }

            afterId = broadcast.afterId
            afterTime = broadcast.afterTime
          } else {
            // A broadcast running up to or past timeOut has no loadable successor.
            if (broadcast.timeEnd >= timeOut) {
              target.broadcast = null
              target.maybeLoading = false
              return true
            }

            afterTime = broadcast.timeEnd
          }

          break
        }
      }

      if (afterId != -1L) {
        // Search for afterId
        for (i in 0 until LRU_CHANNEL_SIZE) {
          val broadcastChannel = broadcastChannels[i] ?: break

          // Each row's scan stops once past afterTime, which relies on rows being ordered by start
          // time.
          for (b in broadcastChannel.broadcasts) {
            if (b.id == afterId) {
              channel.moveToFront(broadcastChannel, broadcastChannelDays!![i])
              target.broadcast = b
              return true
            } else if (b.time > afterTime) {
              break
            }
          }
        }

        val dayAligned = TimeUtil.alignRemoteDay(afterTime)

        for (i in 0 until LRU_CHANNEL_SIZE) {
          if (broadcastChannelDays!![i] == dayAligned) {
            val broadcastChannel = broadcastChannels[i]

            // A complete row for the day of afterTime without afterId means the successor does not
            // exist.
            if (broadcastChannel != null && !broadcastChannel.sparse) {
              target.broadcast = null
              target.maybeLoading = false
              return true
            }
            break
          }
        }

        if (null != channel.requested && channel.requested!!.has(dayAligned)) {
          target.broadcast = null
          target.maybeLoading = true
          return true
        }

        //Sync load
        val loadResult = BroadcastData.obtain(BroadcastData.TYPE_PROGRAM_BY_STATION, dayAligned, false, false, intArrayOf(channelId))

        if (null != loadResult) {
          val broadcastChannel = loadResult.outRows!![0]

          if (null != broadcastChannel) {
            channel.moveToFront(broadcastChannel, dayAligned)

            for (b in broadcastChannel.broadcasts) {
              if (b.id == afterId) {
                target.broadcast = b
                return true
              } else if (b.time > afterTime) {
                break
              }
            }

            if (!broadcastChannel.sparse) {
              target.broadcast = null
              target.maybeLoading = false
              return true
            }
          }
        }

        if (null == channel.requested) {
          channel.requested = newRequestSet()
        }

        if (channel.requested!!.add(dayAligned)) {
          triggerCacheWalker()
        }

        target.broadcast = null
        target.maybeLoading = true
        return true
      } else if (afterTime > 0) {
        for (i in 0 until LRU_CHANNEL_SIZE) {
          val broadcastChannel = broadcastChannels[i] ?: break

          for (b in broadcastChannel.broadcasts) {
            if (b.time == afterTime) {
              channel.moveToFront(broadcastChannel, broadcastChannelDays!![i])
              target.broadcast = b
              return true
            } else if (b.time > afterTime) {
              break
            }
          }
        }

        var afterDayAligned = TimeUtil.alignRemoteDay(afterTime)

        // Runs at most twice. It advances only while afterTime's day equals the requested day, and
        // the next round then holds a different day.
        while (true) {
          var nextDay = false

          for (i in 0 until LRU_CHANNEL_SIZE) {
            if (broadcastChannelDays!![i] == afterDayAligned) {
              val broadcastChannel = broadcastChannels[i]!!

              if (!broadcastChannel.sparse) {
                for (b in broadcastChannel.broadcasts) {
                  if (b.time > afterTime) {
                    target.broadcast = b
                    return true
                  }
                }

                // Running out of broadcasts on a day other than the requested one ends the search
                // with no result.
                if (afterDayAligned != dateAligned) {
                  target.broadcast = null
                  target.maybeLoading = false
                  return true
                }

                // Nothing left on the requested day, so check the following day
                afterDayAligned = TimeUtil.addRemoteDayAligned(afterDayAligned, 1)
                nextDay = true
              }
              break
            }
          }

          if (nextDay) {
            continue
          }

          if (null != channel.requested && channel.requested!!.has(afterDayAligned)) {
            target.broadcast = null
            target.maybeLoading = true
            return true
          }

          if (null == channel.requested) {
            channel.requested = newRequestSet()
          }

          if (channel.requested!!.add(afterDayAligned)) {
            triggerCacheWalker()
          }

          target.broadcast = null
          target.maybeLoading = true
          return true
        }
      }

      // Reached when no cached row has a broadcast running at time.
      target.broadcast = null
      target.maybeLoading = false
      return true
    }

    /**
     * Get the Broadcast at position *pos* of the cached BroadcastChannel of the requested channel.
     *
     * @param channelId The requested Channel ID
     * @param pos The position inside the Broadcast array
     * @param time The time in seconds (!) used to determine the day to load.
     * @param target The target to fill, if found.
     * @return *true*, if your request has been processed, else *false*
     */
    override fun getBroadcastAtByPos(channelId: Int, pos: Int, time: Int, target: IBroadcastProvider.BroadcastTarget): Boolean {
      // Unlike the time-based lookups, time is checked only against the aligned day window, not
      // against timeIn and timeOut.
      if (null == recyclerViews || recyclerViews.isNullOrEmpty() || channelIds.isEmpty() || pos < 0) {
        return false
      }

      val dateAligned = TimeUtil.alignRemoteDay(time)

      if (dateAligned < timeInAligned || dateAligned > timeOutAligned) {
        return false
      }

      var cache = cache

      if (null == cache) {
        cache = SparseArray()
        this@AbstractBroadcastProgramRecyclerAdapter.cache = cache
      }

      var channel: LruChannel? = cache.get(channelId)

      if (null == channel) {
        // Make sure, we do indeed listen to that channel. Before creating a lru channel for it
        for (id in channelIds) {
          if (id == channelId) {
            channel = LruChannel()
            cache.put(channelId, channel)
            break
          }
        }
      }

      if (null == channel) {
        return false
      }

      val broadcastChannels = channel.data

      if (null != broadcastChannels && null != broadcastChannels[0]) {
        // pos indexes the first non-empty row in LRU order, which need not be the day of time.
        // getBroadcastIdx moves its hit to the front, so an index it returns addresses the same
        // row here. A pos past that row's end fails without loading.
        for (j in 0 until LRU_CHANNEL_SIZE) {
          val broadcastChannel = broadcastChannels[j] ?: break

          if (broadcastChannel.broadcasts.isEmpty()) {
            continue
          }

          if (broadcastChannel.broadcasts.size <= pos) {
            return false
          }

          channel.moveToFront(broadcastChannel, channel.dataDays!![j])
          target.broadcast = broadcastChannel.broadcasts[pos]
          return true
        }

        val broadcastChannelDays = channel.dataDays!!

        // Is the requested day fully loaded?
        for (i in 0 until LRU_CHANNEL_SIZE) {
          if (broadcastChannelDays[i] == dateAligned) {
            val broadcastChannel = broadcastChannels[i]

            if (null != broadcastChannel && !broadcastChannel.sparse) {
              target.broadcast = null
              target.maybeLoading = false
              return true
            }
            break
          }
        }

        //Wait for any requested BroadcastData
        if (null != channel.requested && channel.requested!!.has(dateAligned)) {
          target.broadcast = null
          target.maybeLoading = true
          return true
        }
      }

      //Sync load
      val loadResult = BroadcastData.obtain(BroadcastData.TYPE_PROGRAM_BY_STATION, dateAligned, false, false, intArrayOf(channelId))

      if (null != loadResult && null != loadResult.outRows) {
        val broadcastChannel = loadResult.outRows!![0]

        if (null != broadcastChannel) {
          channel.moveToFront(broadcastChannel, dateAligned)

          if (broadcastChannel.broadcasts.size > pos) {
            target.broadcast = broadcastChannel.broadcasts[pos]
            return true
          }

          if (!broadcastChannel.sparse) {
            target.broadcast = null
            target.maybeLoading = false
            return true
          }
        }
      }

      if (null == channel.requested) {
        channel.requested = newRequestSet()
      }

      if (channel.requested!!.add(dateAligned)) {
        triggerCacheWalker()
      }

      target.broadcast = null
      target.maybeLoading = true
      return true
    }

    /**
     * The Broadcast before position *pos*
     */
    override fun getBroadcastBeforeByPos(channelId: Int, pos: Int, time: Int, target: IBroadcastProvider.BroadcastTarget): Boolean {
      // Position 0 has no predecessor.
      return if (null == recyclerViews || recyclerViews.isNullOrEmpty() || channelIds.isEmpty() || pos <= 0) {
        false
      } else {
        getBroadcastAtByPos(channelId, pos - 1, time, target)
      }
    }

    /**
     * The Broadcast after position *pos*
     */
    override fun getBroadcastAfterByPos(channelId: Int, pos: Int, time: Int, target: IBroadcastProvider.BroadcastTarget): Boolean {
      if (null == recyclerViews || recyclerViews.isNullOrEmpty() || channelIds.isEmpty() || pos < 0) {
        return false
      }

      return getBroadcastAtByPos(channelId, pos + 1, time, target)
    }

    /**
     * Get the index of the Broadcast *bc* against the specified *time*
     *
     * @param channelId The requested Channel ID
     * @param time The time in seconds (!) to match against
     * @param bc The Broadcast to find in the BroadcastChannel for time
     * @return Index of the Broadcast *bc*. -1 on error or if no such Broadcast exists in the cache
     */
    override fun getBroadcastIdx(channelId: Int, time: Int, bc: Broadcast?): Int {
      if (null == recyclerViews || recyclerViews.isNullOrEmpty() || channelIds.isEmpty()) {
        return -1
      }

      val dateAligned = TimeUtil.alignRemoteDay(time)

      if (dateAligned < timeInAligned || dateAligned > timeOutAligned) {
        return -1
      }

      var cache = cache

      if (null == cache) {
        cache = SparseArray()
        this@AbstractBroadcastProgramRecyclerAdapter.cache = cache
      }

      var channel: LruChannel? = cache.get(channelId)

      if (null == channel) {
        // Make sure, we do indeed listen to that channel. Before creating a lru channel for it
        for (id in channelIds) {
          if (id == channelId) {
            channel = LruChannel()
            cache.put(channelId, channel)
            break
          }
        }
      }

      if (null == channel) {
        //There's no match and there shouldn't be one
        return -1
      }

      val broadcastChannels = channel.data

      if (null != broadcastChannels && null != broadcastChannels[0]) {
        for (j in 0 until LRU_CHANNEL_SIZE) {
          val broadcastChannel = broadcastChannels[j] ?: break

          // The index is taken from the first cached row containing bc's id, and that row moves to
          // the front.
          if (broadcastChannel.broadcasts.isNotEmpty()) {
            for (i in broadcastChannel.broadcasts.indices) {
              if (broadcastChannel.broadcasts[i].id == bc?.id) {
                channel.moveToFront(broadcastChannel, channel.dataDays!![j])
                return i
              }
            }
          }
        }

        val broadcastChannelDays = channel.dataDays!!

        // Is the requested day fully loaded?
        for (i in 0 until LRU_CHANNEL_SIZE) {
          if (broadcastChannelDays[i] == dateAligned) {
            val broadcastChannel = broadcastChannels[i]

            if (null != broadcastChannel && !broadcastChannel.sparse) {
              // A complete row for the day without bc means bc is not there. -1 is returned
              // without requesting anything.
              return -1
            }
            break
          }
        }

        //Wait for any requested BroadcastData
        if (null != channel.requested && channel.requested!!.has(dateAligned)) {
          // -1 is also returned while the day is still requested, so callers cannot tell this case
          // from absence.
          return -1
        }
      }

      //Sync load
      val loadResult = BroadcastData.obtain(BroadcastData.TYPE_PROGRAM_BY_STATION, dateAligned, false, false, intArrayOf(channelId))

      if (null != loadResult && null != loadResult.outRows) {
        val broadcastChannel = loadResult.outRows!![0]

        if (null != broadcastChannel) {
          channel.moveToFront(broadcastChannel, dateAligned)

          val list = broadcastChannel.broadcasts
          val len = list.size

          for (i in 0 until len) {
            if (list[i].id == bc?.id) {
              return i
            }
          }

          if (!broadcastChannel.sparse) {
            //Deny
            return -1
          }
        }
      }

      if (null == channel.requested) {
        channel.requested = newRequestSet()
      }

      if (channel.requested!!.add(dateAligned)) {
        triggerCacheWalker()
      }

      return -1
    }
  }


  private inner class OnScrollListener : RecyclerView.OnScrollListener() {

    /**
     * Stores the visible range used by handleMessage and BroadcastLoadDirector. It is -1/-1 when
     * there are no channels or nothing is visible. This never triggers the walker itself; scroll
     * state changes do.
     */
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
      var minPos: Int = -1
      var maxPos: Int = -1

      if (channelIds.isNotEmpty()) {
        var minVisPos: Int
        var maxVisPos: Int

        val linearLayoutManager = recyclerView.layoutManager

        if (linearLayoutManager is LinearLayoutManager) {
          minVisPos = linearLayoutManager.findFirstVisibleItemPosition()
          maxVisPos = linearLayoutManager.findLastVisibleItemPosition()
        } else {
          var minPosTmp: Int = -1
          var maxPosTmp: Int = minPosTmp

          // Unknown layout manager. Do the simplest
          var i = recyclerView.childCount - 1

          while (i >= 0) {
            val pos = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(i))

            // Children without an adapter position (-1) are skipped.
            if (pos >= 0) {
              if (-1 == minPosTmp) {
                maxPosTmp = pos
                minPosTmp = maxPosTmp
              } else if (pos < minPosTmp) {
                minPosTmp = pos
              } else if (pos > maxPosTmp) {
                maxPosTmp = pos
              }
            }

            --i
          }

          minVisPos = minPosTmp
          maxVisPos = maxPosTmp
        }

        // Remap dataset to non-ad table positions
        while (minVisPos >= 0 && minVisPos <= maxVisPos) {
          minPos = mapAdapterToDataPosition(minVisPos)

          if (minPos >= 0) {
            break
          }

          ++minVisPos
        }

        // The top end moves down and the bottom end moves up past positions that map to no
        // channel. If the whole range maps to none, the result stays negative.
        while (maxVisPos >= 0 && minVisPos <= maxVisPos) {
          maxPos = mapAdapterToDataPosition(maxVisPos)

          if (maxPos >= 0) {
            break
          }

          --maxVisPos
        }
      }

      // An unchanged range is not rewritten.
      if (scrollChannelItemPosTop == minPos && scrollChannelItemPosBottom == maxPos) {
        return
      }

      // Set the ToBeFetched-for bounds
      synchronized(scrollItemMutex) {
        // Written as a pair under scrollItemMutex, so calculateLoadDirection never mixes a top and
        // a bottom from different updates.
        scrollChannelItemPosBottom = maxPos
        scrollChannelItemPosTop = minPos
      }
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
      // Only a settling fling counts as scrolling, so the walker keeps loading while the user
      // drags.
      setScrollState(RecyclerView.SCROLL_STATE_SETTLING == newState)
    }
  }

  companion object {
    private const val FLAG_SCROLL_TO_TOP = 0x0001
    private const val FLAG_SCROLLING = 0x0002

    /**
     * How many broadcast data of different days do we hold in the LRU cache?
     */
    private const val LRU_CHANNEL_SIZE = 4

    /**
     * See [.handleMessage]
     */
    private const val MSG_WALK_CACHE = 1

    abstract class AbstractProgramViewHolder(itemView: View) : AbstractViewHolder(itemView) {
      abstract fun setOnBroadcastClickListener(listener: IOnBroadcastClickListener?)

      abstract fun setOnIndexChangedListener(listener: IOnIndexChangedListener?)

      abstract fun setOnTimeChangedListener(listener: IOnTimeChangedListener?)

      abstract fun update()

      abstract fun update(channelId: Int, time: Int, idx: Int, provider: IBroadcastProvider?)

      abstract fun update(channelId: Int, time: Int, provider: IBroadcastProvider?)

      /**
       * Channel -1 with time 0 and a null provider unbinds the holder, and updateIndex ignores
       * channel -1.
       */
      override fun recycle() {
        setOnBroadcastClickListener(null)
        setOnTimeChangedListener(null)
        update(-1, 0, null)
      }
    }

    private class OnItemTouchListener : RecyclerView.SimpleOnItemTouchListener() {
      override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        if (RecyclerView.SCROLL_STATE_SETTLING == rv.scrollState) {
          // Stop a running fling when touched
          rv.stopScroll()
        }

        return super.onInterceptTouchEvent(rv, e)
      }
    }

    private class LruChannel {
      var data: Array<BroadcastChannel?>? = null
      var dataDays: IntArray? = null
      var requested: IntSet? = null

      /**
       * Slot 0 holds the most recently used day, and filled slots always sit together starting at
       * slot 0. If a slot already holds this day, or else at the first empty slot, the slots
       * before it shift one to the right. When all four slots hold other days, everything shifts
       * and the last, least recently used day falls out. With days A,B,C,D, moving C gives
       * C,A,B,D, and then adding E gives E,A,B,C.
       */
      fun moveToFront(broadcastChannel: BroadcastChannel, timeAligned: Int) {
        if (null == data) {
          data = arrayOfNulls(LRU_CHANNEL_SIZE)
          dataDays = IntArray(LRU_CHANNEL_SIZE)
        } else {
          //Find already existing and drop it
          var i = 0

          while (i < LRU_CHANNEL_SIZE) {
            // An empty slot keeps day 0 in dataDays, so only slots with a non-null
            // BroadcastChannel hold a real day.
            if (null == data!![i] || dataDays!![i] == timeAligned) {
              //This one is not needed
              if (i > 0) {
                //If so, first move (if there are any elements before that one in the cache)
                System.arraycopy(data, 0, data, 1, i)
                System.arraycopy(dataDays, 0, dataDays, 1, i)
              }

              break
            }

            ++i
          }

          if (i == LRU_CHANNEL_SIZE) {
            System.arraycopy(data, 0, data, 1, LRU_CHANNEL_SIZE - 1)
            System.arraycopy(dataDays, 0, dataDays, 1, LRU_CHANNEL_SIZE - 1)
          }
        }

        data!![0] = broadcastChannel
        dataDays!![0] = timeAligned
      }
    }

    class SavedState : Parcelable {
      internal var time: Int = 0
      internal var channelIds = Helper.EMPTY_INT_ARRAY
      internal var indicies: SparseIntArray? = null

      constructor()

      private constructor(source: Parcel) {
        time = source.readInt()
        channelIds = BroadcastData.createIntArray(source)

        var i = source.readInt()

        if (0 < i) {
          indicies = SparseIntArray()

          // Reads a count followed by key/value pairs. Kotlin evaluates put's arguments left to
          // right, so the key is read before the value. A count of 0 leaves indicies null.
          while (0 < i) {
            indicies!!.put(source.readInt(), source.readInt())
            --i
          }
        }
      }

      override fun describeContents(): Int {
        return 0
      }

      override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(time)
        BroadcastData.writeIntArray(dest, channelIds)

        if (null == indicies || 0 == indicies!!.size()) {
          dest.writeInt(0)
        } else {
          var i = indicies!!.size()
          dest.writeInt(i)

          // Pairs are written from the last index down. Order does not matter because put sorts
          // them again.
          while (0 < i) {
            --i

            dest.writeInt(indicies!!.keyAt(i))
            dest.writeInt(indicies!!.valueAt(i))
          }
        }
      }

      companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<SavedState> {
          override fun createFromParcel(source: Parcel): SavedState {
            return SavedState(source)
          }

          override fun newArray(size: Int): Array<SavedState?> {
            return arrayOfNulls(size)
          }
        }
      }
    }
  }
}
