/*
 * Lists one channel's broadcasts across several consecutive days, loading days on demand and
 * keeping rows and ad positions in step with RecyclerView. Loaded days sit in ascending order in
 * dataMap slots DATA_MAP_IN until DATA_MAP_OUT. update() works out which day is still missing:
 * first around the scroll target, then around the visible range reported by OnScrollListener. It
 * fetches that day through BroadcastData and BroadcastFactory, and moveDataToMap merges it in and
 * notifies the inserted or removed ranges. setData or restoreState sets FLAG_SCROLL_TO_TIME with a
 * pending time, and update() scrolls there once that day is loaded, building the ad layout on the
 * first fill. At most one day request is held in data at a time, and BroadcastDataListener ends
 * it.
 */
package de.evlator.tele.broadcast.listing

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Parcel
import android.os.Parcelable
import android.util.SparseArray
import android.view.View
import androidx.core.util.Pools
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.evlator.tele.broadcast.Broadcast
import de.evlator.tele.broadcast.BroadcastChannel
import de.evlator.tele.broadcast.BroadcastFactory
import de.evlator.tele.broadcast.IBroadcastDataListener
import de.evlator.tele.broadcast.IOnBroadcastClickListener
import de.evlator.tele.broadcast.broadcastData.BroadcastData
import de.evlator.tele.util.TimeUtil
import de.jalvevia.R
import java.util.Calendar

abstract class AbstractBroadcastChannelRecyclerAdapter() : AbstractBroadcastRecyclerAdapter() {

    /**
     * Day request currently loading, or null; update() and BroadcastDataListener compare against
     * it by identity so results of dropped requests are ignored.
     */
    private var data: BroadcastData? = null
    private var dataListener: IBroadcastDataListener? = null
    /**
     * Filled slots run contiguously from DATA_MAP_IN in ascending day order; the array is created
     * lazily and dropped when the last RecyclerView detaches.
     */
    private var dataMap: Array<Data?>? = null
    /**
     * Holds FLAG_SCROLL_TO_TIME while a scroll to pendingTime is still outstanding.
     */
    private var flags = 0
    /**
     * Inverts the parity isEvenPosition reports; toggled whenever an odd number of rows is added
     * or removed at position 0.
     */
    private var flipEvenOdd = false
    private var onScrollListener: OnScrollListener? = null
    /**
     * Parity of the restored first visible row, or null when none is known; applied only on the
     * first fill in update().
     */
    private var pendingEvenOdd: Boolean? = null
    private var time = 0
    /**
     * Together with time, -1 here or time 0 means no listing is shown and the adapter stays empty.
     */
    private var channelId = -1
    /**
     * The pending values describe where the first fill scrolls: target time, optional end of the
     * visible range, pixel offset, and the ad anchor and cursor data position saved by saveState.
     */
    private var pendingTime = NOT_SET
    private var pendingTimeOut = NOT_SET
    private var pendingTimeOffset = NOT_SET
    private var pendingAdAnchorPos = NOT_SET
    private var pendingLastCursorPos = NOT_SET
    /**
     * The scroll values mirror the visible range last reported by OnScrollListener, NOT_SET when
     * nothing with a time is visible.
     */
    private var scrollTimeInOffset = NOT_SET
    private var scrollTimeIn = NOT_SET
    private var scrollTimeOut = NOT_SET
    /**
     * Data position the ad layout is anchored to; shifted when days are added or removed at the
     * front so ads keep their place beside the same broadcasts.
     */
    private var adAnchorPos = -1

    /**
     * A different non-null listener replaces the current one without redistributing. Bound
     * holders get the internal listener, or null when cleared.
     */
    override var onBroadcastClickListener: IOnBroadcastClickListener? = null
        set(value) {
            if (value != field) {
                val listener: IOnBroadcastClickListener?
                if (field != null) {
                    // Only the field changes here, because bound holders already carry the
                    // internal listener, which reads the field at click time.
                    if (value != null) {
                        field = value
                        return
                    }
                    field = null
                    listener = null
                } else {
                    field = value
                    /* holders get the internal listener, which completes missing broadcast data */
                    listener = onBroadcastClickListenerInternal
                }
                distributeOnBroadcastListener(listener)
            }
        }

    /**
     * -1 means not computed yet, so getItemCount() runs update() on its next call; otherwise the
     * number of adapter positions including ads.
     */
    private var itemCountInternal = -1

    /**
     * Given to bound holders instead of the public listener; it fills in missing BroadcastData and
     * forwards to whatever public listener is set when the click happens.
     */
    private val onBroadcastClickListenerInternal = object : IOnBroadcastClickListener {

        override fun onBroadcastLongClicked(
            broadcastId: Long,
            data: BroadcastData?,
            view: View?,
        ): Boolean {
            // Read at call time, so a replaced public listener takes effect without rebinding any
            // holder.
            val listener = onBroadcastClickListener ?: return false
            // With no data from the holder, a station request for this channel is built from the
            // broadcast's start time, or from the adapter's time when BroadcastFactory can't find
            // the broadcast.
            val broadcastData = if (data == null) {
                val broadcast = BroadcastFactory.findBroadcastFast(broadcastId)
                if (broadcast == null) {
                    BroadcastData.obtain(BroadcastData.TYPE_PROGRAM_BY_STATION, time, false, false, intArrayOf(channelId))
                } else {
                    BroadcastData.obtain(BroadcastData.TYPE_PROGRAM_BY_STATION, broadcast.time, false, false, intArrayOf(channelId))
                }
            } else {
                data
            }
            return listener.onBroadcastLongClicked(broadcastId, broadcastData, view)
        }

        override fun onBroadcastClicked(broadcastId: Long, data: BroadcastData?, view: View?): Boolean {
            val listener = onBroadcastClickListener ?: return false
            val broadcastData = if (data == null) {
                val broadcast = BroadcastFactory.findBroadcastFast(broadcastId)
                if (broadcast == null) {
                    BroadcastData.obtain(BroadcastData.TYPE_PROGRAM_BY_STATION, time, false, false, intArrayOf(channelId))
                } else {
                    BroadcastData.obtain(BroadcastData.TYPE_PROGRAM_BY_STATION, broadcast.time, false, false, intArrayOf(channelId))
                }
            } else {
                data
            }
            return listener.onBroadcastClicked(broadcastId, broadcastData, view)
        }
    }

    override fun getItemCount(): Int {
        // On the first call after a reset, a missing channel or time reports empty at once;
        // otherwise update() computes the count, which stays -1 while the needed day loads, so 0
        // is returned until then.
        if (itemCountInternal == -1) {
            if (channelId == -1 || time == 0) {
                notifyEmptyChanged(true)
                itemCountInternal = 0
                return 0
            }
            update()
        }
        return if (itemCountInternal == -1) 0 else itemCountInternal
    }

    /**
     * Switching channel or time drops the running day request, empties the map and arms
     * FLAG_SCROLL_TO_TIME with localTime as target; rows are rebuilt on the next getItemCount()
     * because the count returns to -1. Unchanged values do nothing.
     */
    fun setData(channelId: Int, localTime: Int) {
        if (this.channelId == channelId && this.time == localTime) {
            return
        }
        this.channelId = channelId
        this.time = localTime
        val data = this.data
        // The old request is removed and forgotten, so BroadcastDataListener ignores its later
        // callbacks.
        if (data != null) {
            data.remove()
            this.data = null
        }
        dataMap?.let {
            for (i in 0 until DATA_MAP_SIZE) {
                it[i] = null
            }
        }
        // Captured before the count changes so notifyEmptyChanged fires only on a real switch
        // between empty and non-empty.
        val wasEmpty = itemCountInternal == 0
        // Only a positive time is a valid target; zero or negative leaves the adapter empty.
        if (channelId != -1 && localTime > 0) {
            itemCountInternal = -1
            pendingTime = localTime
            pendingTimeOut = NOT_SET
            pendingTimeOffset = NOT_SET
            pendingAdAnchorPos = NOT_SET
            pendingEvenOdd = null
            pendingLastCursorPos = NOT_SET
            scrollTimeIn = NOT_SET
            scrollTimeOut = NOT_SET
            flags = flags or FLAG_SCROLL_TO_TIME
            if (wasEmpty) {
                notifyEmptyChanged(false)
            }
        } else {
            itemCountInternal = 0
            flags = flags and FLAG_SCROLL_TO_TIME.inv()
            if (!wasEmpty) {
                notifyEmptyChanged(true)
            }
        }
        // Posted to the main looper, so the full refresh runs on the main thread after this call
        // returns.
        Handler(Looper.getMainLooper()).post {
            notifyDataSetChanged()
        }
    }

    /**
     * A row starts a day when its broadcast's local calendar day differs from the previous visible
     * broadcast's, looking back across empty days; the first visible broadcast in the map always
     * counts. Example: 00:05 following 23:10 of the day before gives true.
     */
    override fun isDayStart(adapterPosition: Int): Boolean {
        if (isAdPosition(adapterPosition)) {
            return false
        }
        val dataPosition = mapAdapterToDataPosition(adapterPosition)
        if (dataPosition < 0) {
            return false
        }
        val dataMap = dataMap ?: return false
        var dataOffset = dataPosition
        // Subtracts each day's visible count from dataOffset until the day holding it is reached;
        // empty days are skipped.
        for (i in DATA_MAP_IN until DATA_MAP_OUT) {
            val data = dataMap[i] ?: return false
            if (data.bcIn == data.bcOut) {
                continue
            }
            if (data.bcOut - data.bcIn > dataOffset) {
                // Every broadcast except the very first one in the map is compared with its
                // predecessor.
                if (i != DATA_MAP_IN || dataOffset != 0) {
                    val calendar = TimeUtil.localCalendarInstance.apply {
                        timeInMillis = data.row!!.broadcasts[data.bcIn + dataOffset].time * 1000L
                    }
                    val year = calendar.get(Calendar.YEAR)
                    val day = calendar.get(Calendar.DAY_OF_YEAR)
                    @Suppress("NAME_SHADOWING")
                    var data = data
                    // At a day's first row the predecessor is the last visible broadcast of the
                    // nearest earlier non-empty day; if there is none, this row is the map's first
                    // broadcast.
                    if (dataOffset == 0) {
                        /* compare with the last broadcast of the previous non-empty day */
                        var iData = i
                        while (iData > DATA_MAP_IN) {
                            iData--
                            data = dataMap[iData]!!
                            if (data.bcIn < data.bcOut) {
                                break
                            }
                        }
                        if (iData == DATA_MAP_IN && data.bcIn == data.bcOut) {
                            return true
                        }
                        // Makes bcIn + dataOffset - 1 below point at that earlier day's last
                        // visible broadcast.
                        dataOffset = data.bcOut - data.bcIn
                    }
                    calendar.timeInMillis = data.row!!.broadcasts[data.bcIn + dataOffset - 1].time * 1000L
                    // The year is compared too, since day-of-year numbers repeat across years.
                    if (day != calendar.get(Calendar.DAY_OF_YEAR) || year != calendar.get(Calendar.YEAR)) {
                        return true
                    }
                    return false
                } else {
                    return true
                }
            }
            dataOffset -= data.bcOut - data.bcIn
        }
        return false
    }

    /**
     * Start time in seconds of the broadcast at this position, found by the same walk as
     * isDayStart; 0 for ads, unmapped positions or a missing day, which OnScrollListener treats as
     * no time.
     */
    override fun getItemTime(adapterPosition: Int): Int {
        if (isAdPosition(adapterPosition)) {
            return 0
        }
        val dataPosition = mapAdapterToDataPosition(adapterPosition)
        if (dataPosition < 0) {
            return 0
        }
        var dataOffset = dataPosition
        for (i in DATA_MAP_IN until DATA_MAP_OUT) {
            val data = dataMap?.get(i) ?: return 0
            if (data.bcIn == data.bcOut) {
                continue
            }
            if (data.bcOut - data.bcIn > dataOffset) {
                return data.row!!.broadcasts[data.bcIn + dataOffset].time
            }
            dataOffset -= data.bcOut - data.bcIn
        }
        return 0
    }

    /**
     * With flipEvenOdd false, even positions are even rows; flipping keeps the striping on the
     * same rows after an odd shift at the front.
     */
    override fun isEvenPosition(position: Int): Boolean = (position.rem(2)) == (if (flipEvenOdd) 1 else 0)

    /**
     * A pending scroll to time counts as non-empty even while the count is still 0 or unknown.
     */
    override val isEmpty: Boolean get() {
        return channelId == -1
                || time == 0
                || (flags and FLAG_SCROLL_TO_TIME) == 0 && itemCountInternal <= 0
    }

    /**
     * Scans forward from target's slot and bcPos for the broadcast running at time, or else the
     * next one to start, and writes its position into target only on success. Example: 20:00-21:00
     * and 21:00-22:15 with time 21:30 gives the second. Returns false at the first unloaded slot.
     */
    private fun findTime(target: Cursor, time: Int): Boolean {
        val dataMap = dataMap ?: return false
        // Works on a pooled copy so target is left untouched when nothing is found.
        val cursor = cursorPool.acquire() ?: Cursor()
        cursor.set(target)
        while (cursor.dataMapPos < DATA_MAP_OUT) {
            val data = dataMap[cursor.dataMapPos] ?: run {
                cursorPool.release(cursor)
                return false
            }
            // The day's last row still counts while it runs (as the loop below takes it), not only
            // up to its start.
            if (data.timeIn <= time && (data.timeOut >= time || data.bcIn < data.bcOut && data.row!!.broadcasts[data.bcOut - 1].timeEnd > time)) {
                // NOT_SET means the cursor stands at the day's start, so the search begins at
                // bcIn.
                if (cursor.bcPos == NOT_SET) {
                    cursor.bcPos = data.bcIn
                }
                val broadcasts = data.row!!.broadcasts
                while (cursor.bcPos < data.bcOut) {
                    val broadcast = broadcasts[cursor.bcPos]
                    // timeEnd > time catches the broadcast still running; time > time catches the
                    // next one when time falls into a gap.
                    if (broadcast.time > time || broadcast.timeEnd > time) {
                        target.set(cursor)
                        cursorPool.release(cursor)
                        return true
                    }
                    cursor.bcPos++
                }
            }
            // Each following day is searched from its start.
            cursor.dataMapPos++
            cursor.bcPos = NOT_SET
        }
        cursorPool.release(cursor)
        return false
    }

    /**
     * Checks whether the aligned day holding time is loaded, scanning forward from target's slot;
     * since days ascend, the scan stops at the first later day or unloaded slot. target moves to
     * that day's start only when its slot changes.
     */
    private fun findAlignedDay(target: Cursor, time: Int): Boolean {
        val day = TimeUtil.alignRemoteDay(time)
        val dataMap = dataMap ?: return false
        var dataMapPos = target.dataMapPos
        while (dataMapPos < DATA_MAP_OUT) {
            val data = dataMap[dataMapPos] ?: return false
            if (data.time == day) {
                if (target.dataMapPos != dataMapPos) {
                    target.dataMapPos = dataMapPos
                    target.bcPos = NOT_SET
                }
                return true
            }
            if (data.time > day) {
                return false
            }
            dataMapPos++
        }
        return false
    }

    /**
     * Re-evaluates which day is needed once the base refresh has run.
     */
    override fun triggerRefresh() {
        super.triggerRefresh()
        update()
    }

    /**
     * Finds the one day still needed and either merges it at once, when BroadcastData already
     * holds it complete, or starts a request and returns; BroadcastDataListener calls update()
     * again when it is done. Each pass serves a pending scroll, then checks the visible range,
     * then syncs the running request; a continue with refillDay set skips both checks and goes
     * straight to loading.
     */
    private fun update() {
        if (time == 0 || channelId == -1) {
            itemCountInternal = 0
            return
        }

        // Without an attached RecyclerView nothing is loaded; a later attach resets the count so
        // getItemCount() runs this again.
        if (recyclerViews?.isEmpty() != false) {
            itemCountInternal = 0
            return
        }

        val dataMap = dataMap ?: Array<Data?>(DATA_MAP_SIZE) { null }.also {
            dataMap = it
        }

        // Loadable range as aligned days in seconds; no day outside it is requested.
        val start = TimeUtil.alignRemoteDay((TimeUtil.getRemoteMinDate() / 1000).toInt())
        val end = TimeUtil.alignRemoteDay((TimeUtil.getRemoteMaxDate() / 1000).toInt())

        /* find current scrolling cursor */
        val cursorScroll = cursorPool.acquire() ?: Cursor()
        var cursorStart: Cursor? = null
        var refillDay = 0

        while (true) {
            if (refillDay == 0 && (flags and FLAG_SCROLL_TO_TIME) != 0) {
                cursorScroll.reset()
                // pendingTime lies in no loaded day: if its day is loaded but nothing covers the
                // time, the scroll is dropped and the list shown empty; otherwise that day is
                // loaded first.
                if (!findTime(cursorScroll, pendingTime)) {
                    if (findAlignedDay(cursorScroll, pendingTime)) {
                        /* day is loaded but holds nothing at the time - no scrolling */
                        flags = flags and FLAG_SCROLL_TO_TIME.inv()
                        notifyEmptyChanged(true)
                        itemCountInternal = 0
                        return
                    }
                    refillDay = TimeUtil.alignRemoteDay(pendingTime)
                    continue
                }
                // A restored range also needs the day holding its end; searching from the start
                // cursor keeps the end at or after the start.
                if (pendingTimeOut != NOT_SET) {
                    if (cursorStart == null) {
                        cursorStart = cursorPool.acquire() ?: Cursor()
                    }
                    cursorStart.set(cursorScroll)
                    if (!findTime(cursorStart, pendingTimeOut)) {
                        refillDay = TimeUtil.alignRemoteDay(pendingTimeOut)
                        continue
                    }
                } else {
                    // Without a restored end, enough broadcasts must follow the target before it
                    // is scrolled to.
                    refillDay = checkAhead(cursorScroll, false)
                    if (refillDay != 0) {
                        continue
                    }
                }
                val dataPosition = toDataPosition(cursorScroll)
                var offsetForAd = true
                // Only the first fill sets the item count and ad layout; later passes just scroll.
                if (itemCountInternal == -1) {
                    /* first refill */
                    val anchorDataPosition: Int
                    // No saved anchor puts it at the target; a saved anchor without cursor
                    // position is relative to the target; with both, the anchor keeps its distance
                    // to the saved cursor. Example: anchor 40, saved cursor 35, target now 12
                    // gives 40 - (35 - 12) = 17.
                    if (pendingAdAnchorPos == NOT_SET) {
                        anchorDataPosition = dataPosition
                    } else if (pendingLastCursorPos == NOT_SET) {
                        anchorDataPosition = pendingAdAnchorPos + dataPosition
                    } else {
                        offsetForAd = false
                        anchorDataPosition = pendingAdAnchorPos - (pendingLastCursorPos - dataPosition)
                    }
                    cursorScroll.reset()
                    // Total visible broadcasts across loaded days, from which refillAdPositions
                    // builds the ad layout and returns the adapter count.
                    var size = 0
                    while (cursorScroll.dataMapPos < DATA_MAP_OUT) {
                        val data = dataMap[cursorScroll.dataMapPos] ?: break
                        size += data.bcOut - data.bcIn
                        cursorScroll.dataMapPos++
                    }
                    itemCountInternal = refillAdPositions(size, anchorDataPosition)
                    adAnchorPos = anchorDataPosition
                    val position = mapDataToAdapterPosition(dataPosition)
                    // Without a saved parity the target becomes an even row: position 7 sets
                    // flipEvenOdd true, so isEvenPosition(7) is true. With one, flipEvenOdd
                    // toggles only if the target's parity differs from it.
                    flipEvenOdd = when {
                        pendingEvenOdd != null -> pendingEvenOdd!!.let {
                            if (it != isEvenPosition(position)) !flipEvenOdd else flipEvenOdd
                        }
                        else -> position.rem(2) == 1
                    }
                }
                var position = mapDataToAdapterPosition(dataPosition)
                if (position >= 0) {
                    // An ad directly above the target is scrolled into view along with it.
                    if (offsetForAd && isAdPosition(position - 1)) {
                        position--
                    }
                    // A restored pixel offset wins over the computed default.
                    val offset = if (pendingTimeOffset != NOT_SET) {
                        pendingTimeOffset
                    } else {
                        scrollPositionOffset(position)
                    }
                    scrollToPosition(recyclerViews, position, offset)
                    // Cleared only after scrolling; if the target has no adapter position the flag
                    // stays set for the next pass.
                    flags = flags and FLAG_SCROLL_TO_TIME.inv()
                }
            }
            if (refillDay == 0) {
                // With a known range, BROADCASTS_AHEAD_SIZE broadcasts are kept after the last
                // visible row and before the first; then the day after the last row's day and the
                // day before the first slot are loaded, within start and end.
                if (scrollTimeIn != NOT_SET && scrollTimeOut != NOT_SET) {
                    /* check whether more days are needed around the visible range */
                    cursorScroll.reset()
                    if (findTime(cursorScroll, scrollTimeOut)) {
                        refillDay = checkAhead(cursorScroll, false)
                    }
                    if (refillDay == 0) {
                        cursorScroll.reset()
                        if (findTime(cursorScroll, scrollTimeIn)) {
                            refillDay = checkAhead(cursorScroll, true)
                        }
                    }
                    if (refillDay == 0) {
                        cursorScroll.reset()
                        if (findTime(cursorScroll, scrollTimeOut)) {
                            if (dataMap[cursorScroll.dataMapPos]!!.time < end) {
                                // When the last row's day sits in the last slot, the next day is
                                // requested anyway and moveDataToMap pushes the first day out.
                                if (cursorScroll.dataMapPos + 1 < DATA_MAP_OUT) {
                                    if (dataMap[cursorScroll.dataMapPos + 1] == null) {
                                        refillDay = TimeUtil.addRemoteDayAligned(dataMap[cursorScroll.dataMapPos]!!.time, 1)
                                    }
                                } else {
                                    refillDay = TimeUtil.addRemoteDayAligned(dataMap[cursorScroll.dataMapPos]!!.time, 1)
                                }
                            }
                        }
                    }
                    if (refillDay == 0) {
                        cursorScroll.reset()
                        if (findTime(cursorScroll, scrollTimeIn)) {
                            if (cursorScroll.dataMapPos == DATA_MAP_IN) {
                                // The earlier day is wanted only while the first visible row lies
                                // in the first slot.
                                if (dataMap[cursorScroll.dataMapPos]!!.time > start) {
                                    refillDay = TimeUtil.addRemoteDayAligned(dataMap[cursorScroll.dataMapPos]!!.time, -1)
                                }
                            }
                        }
                    }
                }
            }

            /* check if data is in sync */
            var data = this.data
            // A running request for another day, or when no day is needed, is removed; one for
            // refillDay keeps running and the pass ends.
            if (data != null && (refillDay == 0 || data.inDay != refillDay)) {
                /* stop loading */
                data.remove()
                this.data = null
                data = null
            }
            if (refillDay == 0 || data != null) {
                break
            }

            // A null result goes round the loop again with the same refillDay.
            val broadcastData = BroadcastData.obtain(BroadcastData.TYPE_PROGRAM_BY_STATION, refillDay, false, false, intArrayOf(this.channelId))
                ?: continue
            // Already complete: merged synchronously, then the loop re-evaluates with the new day
            // in place.
            if (broadcastData.outDone == broadcastData.inRowCount) {
                moveDataToMap(broadcastData = broadcastData)
                refillDay = 0
                continue
            }
            // One listener instance serves every request.
            val listener = dataListener ?: BroadcastDataListener().also { dataListener = it }
            broadcastData.addListener(listener)
            this.data = broadcastData
            // Enqueued after data is set, so the listener's identity checks match this request's
            // callbacks.
            BroadcastFactory.enqueue(broadcastData)
            break
        }
        // Both cursors go back to the shared pool.
        cursorStart?.let {
            cursorPool.release(it)
        }
        cursorPool.release(cursorScroll)
    }

    /**
     * Each callback ignores requests other than the current data, since setData, update() or a
     * detach may already have dropped it; a handled request is detached and data cleared.
     */
    private inner class BroadcastDataListener : IBroadcastDataListener {

        override fun onBroadcastDataStart(broadcastData: BroadcastData) {
            if (data !== broadcastData) {
                return
            }
            notifyDataLoadStarted()
        }

        override fun onBroadcastDataFailed(broadcastData: BroadcastData, msg: String?, state: Int) {
            if (data !== broadcastData) {
                return
            }
            data?.removeListener(this)
            data = null
            notifyError(msg)
            notifyDataLoadEnded()
        }

        /**
         * data is cleared before moveDataToMap and update(), so the sync step in update() doesn't
         * treat the finished request as running and can start the next day.
         */
        override fun onBroadcastDataDone(broadcastData: BroadcastData) {
            if (broadcastData !== data) {
                return
            }
            data?.removeListener(this)
            data = null
            notifyDataLoadEnded()
            moveDataToMap(broadcastData)
            update()
        }

        override fun onBroadcastDataCancelled(broadcastData: BroadcastData) {
            if (data !== broadcastData) {
                return
            }
            data?.removeListener(this)
            data = null
            notifyDataLoadEnded()
        }

    }

    /**
     * Returns the aligned day to load so at least BROADCASTS_AHEAD_SIZE visible broadcasts lie
     * after the cursor (before false) or before it (before true), or 0 when enough exist or the
     * day is outside the loadable range. Example: cursor 3 into a day with 8 visible leaves 10 - 5
     * = 5 missing; with the next slot empty, the following day is returned.
     */
    private fun checkAhead(cursor: Cursor, before: Boolean): Int {
        val dataMap = dataMap ?: return 0
        val data = dataMap[cursor.dataMapPos] ?: return 0
        var refillCount: Int
        var refillDay: Int
        if (before) {
            // An unset bcPos counts from the day's last visible broadcast.
            refillCount = BROADCASTS_AHEAD_SIZE - ((if (cursor.bcPos == NOT_SET) data.bcOut - 1 else cursor.bcPos) - data.bcIn)
            if (refillCount <= 0) {
                return 0
            }
            val start = TimeUtil.alignRemoteDay((TimeUtil.getRemoteMinDate() / 1000).toInt())
            refillDay = TimeUtil.addRemoteDayAligned(data.time, -1)
            if (refillDay < start) {
                return 0
            }
            // Passing more than one earlier day without reaching the count returns 0 below.
            val offset = cursor.dataMapPos - 2
            var iData = cursor.dataMapPos - 1
            while (iData >= DATA_MAP_IN && refillCount > 0) {
                val dataNext = dataMap[iData]
                if (dataNext == null || dataNext.time > refillDay) {
                    return refillDay
                }
                refillCount -= dataNext.bcOut - dataNext.bcIn
                refillDay = TimeUtil.addRemoteDayAligned(dataNext.time, -1)
                if (refillDay < start) {
                    return 0
                }
                iData--
            }
            if (iData < offset) {
                return 0
            }
        } else {
            // An unset bcPos counts from the day's first visible broadcast.
            val bcStart = if (cursor.bcPos == NOT_SET) data.bcIn else cursor.bcPos
            refillCount = BROADCASTS_AHEAD_SIZE - (data.bcOut - bcStart)
            if (refillCount <= 0) {
                return 0
            }
            val end = TimeUtil.alignRemoteDay((TimeUtil.getRemoteMaxDate() / 1000).toInt())
            refillDay = TimeUtil.addRemoteDayAligned(data.time, 1)
            if (refillDay > end) {
                return 0
            }
            val offset = cursor.dataMapPos + 2
            var iData = cursor.dataMapPos + 1
            while (iData < DATA_MAP_OUT && refillCount > 0) {
                val dataNext = dataMap[iData]
                if (dataNext == null || dataNext.time < refillDay) {
                    return refillDay
                }
                refillCount -= dataNext.bcOut - dataNext.bcIn
                refillDay = TimeUtil.addRemoteDayAligned(dataNext.time, 1)
                if (refillDay > end) {
                    return 0
                }
                iData++
            }
            if (iData > offset) {
                return 0
            }
        }
        // Reached when the walk ends at the map's edge or the count is met; a day is returned only
        // while broadcasts are still missing.
        return refillDay.takeIf { refillCount > 0 } ?: 0
    }

    /**
     * Index within the cursor's day plus the visible counts of all earlier slots. Example: 12
     * visible in slot 1 and the cursor 4 past bcIn in slot 2 give 16. Needs bcPos set, as after a
     * successful findTime.
     */
    private fun toDataPosition(cursor: Cursor): Int {
        val dataMap = dataMap ?: return 0
        val data = dataMap[cursor.dataMapPos]!!
        var position = cursor.bcPos - data.bcIn
        for (i in cursor.dataMapPos - 1 downTo DATA_MAP_IN) {
            val dataPrev = dataMap[i]!!
            position += dataPrev.bcOut - dataPrev.bcIn
        }
        return position
    }

    /**
     * Inserts a finished day only at the front or after the last loaded day; a day already present
     * or one falling between loaded days is ignored. A full map pushes its first day to slot 0, a
     * front insert pushes the last day to DATA_MAP_OUT; every day's visible slice is then
     * recomputed and, once a count exists, rows are removed and inserted with notifications.
     */
    private fun moveDataToMap(broadcastData: BroadcastData) {
        val dataMap = dataMap ?: Array<Data?>(DATA_MAP_SIZE) { null }.also { dataMap = it }

        // Visible broadcasts before the merge; reduced by pushed-out rows so that increase - count
        // is the number added.
        var count = 0
        for (i in DATA_MAP_IN until DATA_MAP_OUT) {
            val data = dataMap[i] ?: break
            count += data.bcOut - data.bcIn
        }

        /* place data */
        var iData = DATA_MAP_IN
        while (iData < DATA_MAP_OUT) {
            val data = dataMap[iData]
            if (data == null || data.time > broadcastData.inDay) {
                break
            }
            if (data.time == broadcastData.inDay) {
                return
            }
            iData++
        }
        if (iData == DATA_MAP_OUT) {
            /* map is full - the first day moves out to slot 0 */
            System.arraycopy(dataMap, DATA_MAP_IN, dataMap, 0, DATA_MAP_OUT - DATA_MAP_IN)
            iData = DATA_MAP_OUT - 1
        } else {
            // A later day already sits in this slot, so the new day would fall between loaded
            // days.
            if (iData > DATA_MAP_IN && dataMap[iData] != null) {
                return
            }
            // Shifts the tail right by one; at the front the old last day lands in DATA_MAP_OUT.
            System.arraycopy(dataMap, iData, dataMap, iData + 1, DATA_MAP_OUT - iData)
        }
        val data = Data()
        dataMap[iData] = data
        data.apply {
            time = broadcastData.inDay
            row = broadcastData.outRows!![0]
        }

        // Every day is recomputed, since a new neighbour changes which broadcasts overlap.
        val startTime = (TimeUtil.getRemoteMinDate() / 1000).toInt()
        val endTime = (TimeUtil.getRemoteMaxDate() / 1000).toInt()
        var increase = 0
        var lastTimeOut = 0
        for (i in DATA_MAP_IN until DATA_MAP_OUT) {
            val dataDay = dataMap[i] ?: break
            val broadcasts = dataDay.row!!.broadcasts
            var bcOut = 0
            var bcIn = 0
            while (bcOut < broadcasts.size) {
                val broadcast = broadcasts[bcOut]
                // A broadcast starting at or after endTime ends the day's visible slice.
                if (broadcast.time >= endTime) {
                    break
                }
                /* skip broadcasts before the range or already covered by the previous day */
                if (broadcast.timeEnd <= startTime || broadcast.time <= lastTimeOut) {
                    bcIn++
                }
                bcOut++
            }
            // bcIn counts skipped broadcasts, so the slice is bcIn until bcOut. Example: 14
            // broadcasts with 2 repeated from the day before and 1 at endTime give bcIn 2, bcOut
            // 13, 11 visible.
            dataDay.bcIn = bcIn
            dataDay.bcOut = bcOut
            if (bcIn < bcOut) {
                increase += bcOut - bcIn
                dataDay.timeIn = broadcasts[bcIn].time
                // The following day skips broadcasts starting at or before this last start.
                lastTimeOut = broadcasts[bcOut - 1].time
                dataDay.timeOut = lastTimeOut
            } else {
                dataDay.timeIn = 0
                dataDay.timeOut = 0
            }
        }

        // Notifications only when the adapter already has a count; on the first fill update() sets
        // it instead.
        var itemCount = itemCountInternal
        if (itemCount >= 0) {
            /* day pushed out at the end */
            dataMap[DATA_MAP_OUT]?.let {
                var bcIn = it.bcIn
                val bcOut = it.bcOut
                val lastTime = dataMap[DATA_MAP_OUT - 1]!!.timeOut
                val broadcasts = it.row!!.broadcasts
                if (it.timeIn <= lastTime && bcIn < bcOut) {
                    while (bcIn < bcOut) {
                        val broadcast = broadcasts[bcIn]
                        if (broadcast.time > endTime) {
                            it.timeIn = broadcast.time
                            break
                        }
                        bcIn++
                    }
                    it.bcIn = bcIn
                }
                // Counts adapter positions back from the end until visibleCount non-ad rows are
                // covered, taking ads among them along. Example: 6 rows with one ad between them
                // remove 7 positions.
                val visibleCount = bcOut - bcIn
                var iPos = itemCount - 1
                var found = 0
                while (iPos >= 0 && found < visibleCount) {
                    if (!isAdPosition(iPos)) {
                        found++
                    }
                    iPos--
                }
                iPos++
                val size = itemCount - iPos
                if (size > 0) {
                    itemCount -= size
                    count -= visibleCount
                    notifyItemRangeRemoved(itemCount, size)
                }
            }
            /* day pushed out at the start */
            dataMap[0]?.let {
                val bcIn = it.bcIn
                var bcOut = it.bcOut
                val firstTime = dataMap[DATA_MAP_IN]!!.timeIn
                val broadcasts = it.row!!.broadcasts
                if (it.timeOut >= firstTime && bcIn < bcOut) {
                    while (bcIn < bcOut) {
                        bcOut--
                        val broadcast = broadcasts[bcOut]
                        if (broadcast.time < firstTime) {
                            it.timeOut = broadcast.time
                            break
                        }
                    }
                    bcOut++
                    it.bcOut = bcOut
                }
                // Same count from position 0; an odd removal flips the parity so the remaining
                // rows keep their striping, and the ad anchor moves back by the rows removed.
                val visibleCount = bcOut - bcIn
                var found = 0
                var size = 0
                while (found < visibleCount) {
                    if (!isAdPosition(size)) {
                        found++
                    }
                    size++
                }
                if (size > 0) {
                    if (size.rem(2) == 1) {
                        flipEvenOdd = !flipEvenOdd
                    }
                    adAnchorPos -= visibleCount
                    itemCount -= size
                    count -= visibleCount
                    notifyItemRangeRemoved(0, size)
                }
            }
            if (iData == DATA_MAP_IN) {
                /* day was added in front */
                adAnchorPos += increase - count
            }
            // Rebuilds ad positions for the new total; the difference to the remaining count is
            // what was inserted, at 0 for a front insert and after the last row otherwise.
            val refillCount = refillAdPositions(increase, adAnchorPos)
            itemCountInternal = refillCount
            if (iData == DATA_MAP_IN) {
                val refillInserted = increase - count
                if (refillInserted > 0) {
                    val size = refillCount - itemCount
                    // An odd insert at the front shifts every row by one, so the parity flips to
                    // keep the striping.
                    if (size.rem(2) == 1) {
                        flipEvenOdd = !flipEvenOdd
                    }
                    notifyItemRangeInserted(0, size)
                }
            } else {
                val refillInserted = refillCount - itemCount
                if (refillInserted > 0) {
                    notifyItemRangeInserted(itemCount, refillInserted)
                }
            }
        }

        // Spill slots never stay filled, so every other loop only sees slots DATA_MAP_IN until
        // DATA_MAP_OUT.
        dataMap[0] = null
        dataMap[DATA_MAP_OUT] = null
    }

    /**
     * Saved only with a listing shown and a known range or pending scroll. With a range, the first
     * visible time, range end, pixel offset, ad anchor and the first row's data position and
     * parity are stored; otherwise the pending values pass on unchanged, so a save before the
     * first fill keeps the restored state.
     */
    override fun saveState(container: SparseArray<Parcelable>) {
        super.saveState(container)
        if (channelId != -1
            && time != 0
            && (scrollTimeIn != NOT_SET && scrollTimeOut != NOT_SET || (flags and FLAG_SCROLL_TO_TIME) != 0)
        ) {
            val state = SavedState().apply {
                channelId = this@AbstractBroadcastChannelRecyclerAdapter.channelId
                time = this@AbstractBroadcastChannelRecyclerAdapter.time
                if (this@AbstractBroadcastChannelRecyclerAdapter.scrollTimeIn != NOT_SET
                    && this@AbstractBroadcastChannelRecyclerAdapter.scrollTimeOut != NOT_SET
                ) {
                    scrollTimeIn = this@AbstractBroadcastChannelRecyclerAdapter.scrollTimeIn
                    scrollTimeOut = this@AbstractBroadcastChannelRecyclerAdapter.scrollTimeOut
                    scrollTimeInOffset = this@AbstractBroadcastChannelRecyclerAdapter.scrollTimeInOffset
                    adAnchorPos = this@AbstractBroadcastChannelRecyclerAdapter.adAnchorPos
                    val cursorScroll = cursorPool.acquire() ?: Cursor()
                    cursorScroll.reset()
                    if (findTime(cursorScroll, this@AbstractBroadcastChannelRecyclerAdapter.scrollTimeIn)) {
                        lastCursorPos = toDataPosition(cursorScroll)
                        eveOdd = isEvenPosition(mapDataToAdapterPosition(lastCursorPos))
                    }
                    cursorPool.release(cursorScroll)
                } else {
                    scrollTimeIn = pendingTime
                    scrollTimeOut = pendingTimeOut
                    scrollTimeInOffset = pendingTimeOffset
                    adAnchorPos = pendingAdAnchorPos
                    eveOdd = pendingEvenOdd
                    lastCursorPos = pendingLastCursorPos
                }
            }
            container.put(R.id.save_data_listing_channel, state)
        }
    }

    /**
     * Applied only when setData already set the same channel and time; the saved range becomes the
     * pending scroll target and the visible range is cleared until the next scroll report.
     */
    override fun restoreState(container: SparseArray<Parcelable>) {
        super.restoreState(container)
        val parcelable = container.get(R.id.save_data_listing_channel)
        if (parcelable is SavedState) {
            if (parcelable.channelId == channelId && parcelable.time == time) {
                pendingTime = parcelable.scrollTimeIn
                pendingTimeOut = parcelable.scrollTimeOut
                pendingTimeOffset = parcelable.scrollTimeInOffset
                pendingAdAnchorPos = parcelable.adAnchorPos
                pendingEvenOdd = parcelable.eveOdd
                pendingLastCursorPos = parcelable.lastCursorPos
                scrollTimeIn = NOT_SET
                scrollTimeOut = NOT_SET
                flags = flags or FLAG_SCROLL_TO_TIME
                update()
            }
        }
    }

    /**
     * Attaching resets the count so getItemCount() rebuilds through update(); an existing scroll
     * listener object is reused.
     */
    override fun onAttachedToRecyclerViewFirst(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerViewFirst(recyclerView)
        val listener = onScrollListener ?: OnScrollListener()
        recyclerView.addOnScrollListener(listener)
        if (itemCountInternal != -1) {
            itemCountInternal = -1
            notifyEmptyChanged(false)
        }
        onScrollListener = listener
    }

    /**
     * The last detach drops every loaded day and the running request and returns to an uncomputed
     * count, so a re-attach loads from scratch.
     */
    override fun onDetachedFromRecyclerViewLast(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerViewLast(recyclerView)
        onScrollListener?.let {
            recyclerView.removeOnScrollListener(it)
        }
        onScrollListener = null
        dataMap?.let {
            for (i in 0 until DATA_MAP_SIZE) {
                it[i] = null
            }
            dataMap = null
        }
        data?.remove()
        data = null
        itemCountInternal = -1
        notifyEmptyChanged(false)
    }

    /**
     * MSG_UPDATE comes from OnScrollListener, so update() runs from the handler after the scroll
     * callback.
     */
    override fun handleMessage(msg: Message): Boolean {
        if (super.handleMessage(msg)) {
            return true
        }
        if (msg.what == MSG_UPDATE) {
            update()
            return true
        }
        return false
    }

    /**
     * Finds the broadcast at this position and its follow-up: the broadcast's own after fields, or
     * when afterId is -1 the next visible broadcast in the map. Example: offset 4 in a day with 5
     * visible takes the first visible broadcast of the next non-empty day. super.onBindViewHolder
     * runs for every holder, ads included.
     */
    override fun onBindViewHolder(holder: AbstractBroadcastRecyclerAdapter.Companion.AbstractViewHolder, position: Int) {
        if (holder is AbstractBroadcastRecyclerAdapter.Companion.AbstractBroadcastViewHolder) {
            val dataPosition = mapAdapterToDataPosition(position)
            if (dataPosition >= 0) {
                val dataMap = dataMap ?: return

                var broadcast: Broadcast? = null
                var afterId = -1L
                var afterTime = 0
                var afterTitle: String? = null

                var dataOffset = dataPosition
                var iData: Int = DATA_MAP_IN
                while (iData < DATA_MAP_OUT) {
                    val data = dataMap[iData] ?: break
                    if (data.bcOut - data.bcIn > dataOffset) {
                        broadcast = data.row!!.broadcasts[data.bcIn + dataOffset]
                        afterId = broadcast.afterId
                        afterTime = broadcast.afterTime
                        afterTitle = broadcast.afterTitleClean
                        if (afterId == -1L) {
                            /* no follow-up given - use the next broadcast in the map */
                            val position = dataOffset + 1
                            val broadcastNext: Broadcast? = if (position >= data.bcOut - data.bcIn) {
                                var dataOffsetNext = position - (data.bcOut - data.bcIn)
                                var found: Broadcast? = null
                                var iDataNext = iData + 1
                                while (iDataNext < DATA_MAP_OUT) {
                                    val dataNext = dataMap[iDataNext] ?: break
                                    if (dataNext.bcOut - dataNext.bcIn > dataOffsetNext) {
                                        found = dataNext.row!!.broadcasts[dataNext.bcIn + dataOffsetNext]
                                        break
                                    }
                                    dataOffsetNext -= dataNext.bcOut - dataNext.bcIn
                                    iDataNext++
                                }
                                found
                            } else {
                                data.row!!.broadcasts[data.bcIn + dataOffset + 1]
                            }
                            if (broadcastNext != null) {
                                afterId = broadcastNext.id
                                afterTime = broadcastNext.time
                                afterTitle = broadcastNext.titleClean
                            }
                        }
                        break
                    }
                    dataOffset -= data.bcOut - data.bcIn
                    iData++
                }

                // Holders get the internal listener only while a public one is set.
                holder.setOnBroadcastClickListener(
                    if (onBroadcastClickListener != null) onBroadcastClickListenerInternal else null
                )
                holder.update(
                    broadcast,
                    channelId,
                    afterId,
                    afterTime,
                    afterTitle,
                    false
                )
            }
        }

        super.onBindViewHolder(holder, position)
    }

    /**
     * Reports the visible time range after each scroll; a change schedules one update() through
     * the handler so days around the range get loaded.
     */
    private inner class OnScrollListener : RecyclerView.OnScrollListener() {

        private var aRect: Rect? = null

        override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
            var scrollTimeIn = NOT_SET
            var scrollTimeOut = NOT_SET
            var offsetIn = 0
            if (time > 0 && channelId != -1) {
                val layoutManager = rv.layoutManager
                var firstPos = -1
                var lastPos = -1
                // Without a LinearLayoutManager the range is the smallest and largest adapter
                // position among attached children.
                if (layoutManager is LinearLayoutManager) {
                    firstPos = layoutManager.findFirstVisibleItemPosition()
                    lastPos = layoutManager.findLastVisibleItemPosition()
                } else {
                    var i = rv.childCount - 1
                    while (i >= 0) {
                        val child = rv.getChildAt(i)
                        val adapterPosition: Int = rv.getChildAdapterPosition(child)
                        if (adapterPosition >= 0) {
                            if (firstPos == -1) {
                                firstPos = adapterPosition
                                lastPos = adapterPosition
                            } else if (adapterPosition < firstPos) {
                                firstPos = adapterPosition
                            } else if (adapterPosition > lastPos) {
                                lastPos = adapterPosition
                            }
                        }
                        i--
                    }
                }
                var timeIn = 0
                // Ad rows and rows without a time are skipped inward from both ends.
                while (firstPos >= 0 && firstPos <= lastPos) {
                    timeIn = getItemTime(firstPos)
                    if (timeIn > 0) {
                        break
                    }
                    firstPos++
                }
                var timeOut = 0
                while (lastPos >= 0 && firstPos <= lastPos) {
                    timeOut = getItemTime(lastPos)
                    if (timeOut > 0) {
                        break
                    }
                    lastPos--
                }
                // offsetIn is the decorated top of the first timed row, kept so a restore can
                // scroll back to the same pixel offset.
                if (timeIn > 0) {
                    val viewHolder = rv.findViewHolderForAdapterPosition(firstPos)
                    if (viewHolder != null) {
                        val rect = aRect ?: Rect().also { aRect = it }
                        rv.getDecoratedBoundsWithMargins(viewHolder.itemView, rect)
                        offsetIn = rect.top
                    }
                    scrollTimeIn = timeIn
                    scrollTimeOut = timeOut
                }
            }
            if (this@AbstractBroadcastChannelRecyclerAdapter.scrollTimeIn != scrollTimeIn
                || this@AbstractBroadcastChannelRecyclerAdapter.scrollTimeOut != scrollTimeOut
            ) {
                getHandler()?.let {
                    // hasMessages keeps a burst of scroll events down to one pending update.
                    if (!it.hasMessages(MSG_UPDATE)) {
                        it.sendEmptyMessage(MSG_UPDATE)
                    }
                }
                if (this@AbstractBroadcastChannelRecyclerAdapter.scrollTimeIn != scrollTimeIn) {
                    if (scrollTimeIn > 0) {
                        // Only a positive first time is reported, with whether the user is
                        // dragging.
                        onTimeChangedListener?.onTimeChanged(scrollTimeIn, rv.scrollState == RecyclerView.SCROLL_STATE_DRAGGING)
                    }
                }
            }
            // Stored after the comparison above; NOT_SET when nothing timed is visible or no
            // listing is set.
            this@AbstractBroadcastChannelRecyclerAdapter.scrollTimeIn = scrollTimeIn
            this@AbstractBroadcastChannelRecyclerAdapter.scrollTimeOut = scrollTimeOut
            this@AbstractBroadcastChannelRecyclerAdapter.scrollTimeInOffset = offsetIn
        }
    }

    companion object {
        private const val MSG_UPDATE = 0x01

        /**
         * Sentinel for unset times and positions, outside any real time or position.
         */
        private const val NOT_SET = Int.MIN_VALUE

        /**
         * Minimum visible broadcasts kept loaded beyond the visible edges and the scroll target
         * before another day is requested.
         */
        private const val BROADCASTS_AHEAD_SIZE = 10

        /* slots 0 and DATA_MAP_OUT only hold days that were pushed out of the map */
        private const val DATA_MAP_IN = 1

        /**
         * Exclusive end of the slots used for loaded days, so 18 days fit at once.
         */
        private const val DATA_MAP_OUT = 19

        private const val DATA_MAP_SIZE = 20

        private const val FLAG_SCROLL_TO_TIME = 1 shl 0

        /**
         * Shared by all adapter instances; SimplePool does no locking, so cursors must be acquired
         * and released on one thread.
         */
        private val cursorPool = Pools.SimplePool<Cursor>(3)

        /**
         * A slot in dataMap plus an index into that day's broadcasts, where NOT_SET stands for the
         * day's start.
         */
        private class Cursor {
            var dataMapPos = DATA_MAP_IN
            var bcPos = NOT_SET

            fun reset() {
                dataMapPos = DATA_MAP_IN
                bcPos = NOT_SET
            }

            fun set(cursor: Cursor) {
                dataMapPos = cursor.dataMapPos
                bcPos = cursor.bcPos
            }
        }

        /**
         * One loaded day: time is the aligned day, row its broadcasts, bcIn until bcOut the
         * visible slice, timeIn and timeOut the starts of its first and last visible broadcast, 0
         * when empty.
         */
        private class Data {
            internal var row: BroadcastChannel? = null
            internal var time = 0
            internal var timeIn = NOT_SET
            internal var timeOut = NOT_SET
            internal var bcIn = 0
            internal var bcOut = 0
        }

        /**
         * Parcelled scroll state of one channel listing; the constructor reads fields in the order
         * writeToParcel writes them.
         */
        class SavedState : Parcelable {

            internal var scrollTimeInOffset = NOT_SET
            internal var scrollTimeIn = NOT_SET
            internal var scrollTimeOut = NOT_SET
            internal var channelId: Int = -1
            internal var time: Int = NOT_SET
            internal var adAnchorPos = NOT_SET
            internal var lastCursorPos = NOT_SET
            internal var eveOdd: Boolean? = null

            private constructor(source: Parcel) {
                channelId = source.readInt()
                time = source.readInt()
                scrollTimeInOffset = source.readInt()
                scrollTimeIn = source.readInt()
                scrollTimeOut = source.readInt()
                adAnchorPos = source.readInt()
                lastCursorPos = source.readInt()
                // eveOdd travels as a byte: 0 for null, 1 for true, 2 for false.
                when (source.readByte().toInt()) {
                    1 -> {
                        eveOdd = true
                    }
                    2 -> {
                        eveOdd = false
                    }
                    else -> {}
                }
            }

            constructor()

            override fun writeToParcel(dest: Parcel, flags: Int) {
                with (dest) {
                    writeInt(channelId)
                    writeInt(time)
                    writeInt(scrollTimeInOffset)
                    writeInt(scrollTimeIn)
                    writeInt(scrollTimeOut)
                    writeInt(adAnchorPos)
                    writeInt(lastCursorPos)
                    if (eveOdd != null) {
                        writeByte(if (eveOdd != true) 2 else 1)
                    } else {
                        writeByte(0)
                    }
                }
            }

            override fun describeContents() = 0

            companion object {
                @JvmField
                val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<SavedState> {
                    override fun createFromParcel(source: Parcel): SavedState = SavedState(source)
                    override fun newArray(size: Int): Array<SavedState?> = arrayOfNulls(size)
                }
            }
        }
    }

}
