/*
 * Lists one genre's broadcasts across a set of channels as a single day-by-day scrolling list, and
 * fetches further days as the user nears either end. Loaded days are kept in dataMap, a fixed
 * array of Data slots sorted by day. update() picks the next day to fetch, and
 * BroadcastDataListener merges each finished load through moveDataToMap; both then report inserted
 * and removed items to the RecyclerView. Adapter positions include ad slots, so rows are
 * translated with mapAdapterToDataPosition and mapDataToAdapterPosition before the slots are
 * indexed. OnScrollListener reports the visible time range back so update() keeps enough rows
 * loaded around it. setData must run before restoreState, because a saved state is applied only
 * when its criteria match the current ones.
 */
package de.evlator.tele.broadcast.listing

import android.graphics.Rect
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
import de.evlator.tele.util.Helper
import de.evlator.tele.util.TimeUtil
import de.jalvevia.R
import java.util.Arrays
import java.util.Calendar

/**
 * Subclasses can override onChanged to react when setData switches criteria, and can read genreId.
 */
abstract class AbstractBroadcastGenreRecyclerAdapter : AbstractBroadcastRecyclerAdapter() {
    private var onScrollListener: RecyclerView.OnScrollListener? = null
    /**
     * -2 means unset; an unset genre, an empty channel list or a time of 0 each make the list
     * empty.
     */
    protected var genreId = -2
    private var channelIds = Helper.EMPTY_INT_ARRAY
    /**
     * Selected start time, in the same seconds unit as broadcast times; 0 means unset.
     */
    private var time = 0
    /**
     * -1 means not yet computed, and getItemCount then runs update(); 0 or more is the item count
     * including ad positions.
     */
    private var itemCountInternal = -1
    /**
     * Anchor handed to refillAdPositions; it is shifted whenever rows are added or removed at the
     * front, so ads stay next to the same rows.
     */
    private var adAnchorPos = 0
    /**
     * The pending values are the scroll target that update() applies while FLAG_SCROLL_TO_TIME is
     * set; setData fills only pendingTime, restoreState fills all of them.
     */
    private var pendingAdAnchorPos = NOT_SET
    private var pendingTime = NOT_SET
    private var pendingTimeOut = NOT_SET
    private var pendingTimeOffset = NOT_SET
    private var pendingBroadcastId = -1L
    private var pendingLastCursorPos = NOT_SET
    private var pendingEvenOdd: Boolean? = null
    /**
     * Created once on first need and reused for every later load.
     */
    private var dataListener: BroadcastDataListener? = null
    /**
     * The one day currently loading; update() cancels it when it needs a different day.
     */
    private var data: BroadcastData? = null
    /**
     * Slots 1 to 18 hold loaded days in ascending order with no gaps before the last filled slot;
     * slots 0 and 19 briefly hold a day pushed out by moveDataToMap.
     */
    private var dataMap: Array<Data?>? = null
    /**
     * Start times of the first and last visible broadcast rows, set by OnScrollListener; NOT_SET
     * when nothing is visible.
     */
    private var scrollTimeIn = NOT_SET
    private var scrollTimeOut = NOT_SET
    /**
     * Pixel top of the first visible row, stored so a restore can scroll back to the same spot.
     */
    private var scrollTimeInOffset = NOT_SET
    private var scrollBroadcastIn = -1L
    private var flags = 0
    /**
     * Selects which parity isEvenPosition treats as even; it toggles when an odd number of items
     * is inserted or removed at the front, so existing rows keep their stripe.
     */
    private var flipEvenOdd = false

    /**
     * A different non-null listener replaces the current one without redistributing. Holders
     * always get internalOnBroadcastClickListener, never the outer listener.
     */
    override var onBroadcastClickListener: IOnBroadcastClickListener? = null
        set(listener) {
        var l = listener
        if (l != field) {
            // Going from no listener to one is the only case that hands the forwarder to holders.
            if (field == null) {
                field = l
                l = internalOnBroadcastClickListener
            } else if (l != null) {
                field = l
                return
            } else {
                l = null
                field = l
            }

            distributeOnBroadcastListener(l)
        }
    }

    /**
     * Computes the count lazily on first request after a reset.
     */
    override fun getItemCount(): Int {
        if (itemCountInternal == -1) {
            // Incomplete criteria: the list is empty, and the count is fixed at 0 until setData
            // changes it.
            if (channelIds.size == 0 || genreId == -2 || time == 0) {
                notifyEmptyChanged(true)

                return 0.also {
                    itemCountInternal = 0
                }
            }

            // update() can leave the count at -1 while a day is still loading; the result is then
            // reported as 0.
            update()
        }

        return if (itemCountInternal == -1) 0 else itemCountInternal
    }

    /**
     * Does nothing when all three criteria equal the current ones.
     */
    fun setData(inChannelIds: IntArray, inGenreId: Int, inTime: Int) {
        if (Arrays.equals(inChannelIds, channelIds) && inGenreId == this.genreId && inTime == this.time) return

        // Non-empty arrays are copied, so later changes to the caller's array cannot alter the
        // criteria.
        channelIds = if (inChannelIds.isEmpty()) inChannelIds else inChannelIds.clone()
        this.genreId = inGenreId
        this.time = inTime

        // Cancels a load that still belongs to the old criteria.
        data?.also {
            it.remove()
            data = null
        }

        // The slots are cleared, but the array is kept for reuse.
        dataMap?.also {
            it.indices.forEach { idx -> it[idx] = null }
        }

        // The previous count decides whether the empty state has to flip.
        val count = itemCountInternal
        val effectiveChannels = channelIds
        val effectiveGenreId = this.genreId
        val effectiveTime = this.time
        // With complete criteria, the count is reset and a scroll to the new time is queued with
        // every restored extra cleared.
        if (effectiveChannels.isNotEmpty() && effectiveGenreId != -2 && effectiveTime != 0) {
            itemCountInternal = -1
            pendingTime = effectiveTime
            pendingTimeOut = NOT_SET
            pendingTimeOffset = NOT_SET
            pendingBroadcastId = -1
            pendingAdAnchorPos = NOT_SET
            pendingEvenOdd = null
            pendingLastCursorPos = NOT_SET
            scrollTimeIn = NOT_SET
            scrollTimeOut = NOT_SET
            scrollTimeInOffset = NOT_SET
            flags = flags or FLAG_SCROLL_TO_TIME

            // Only a list that was empty before reports that it now has content.
            if (count == 0) notifyEmptyChanged(false)
        }
        else {
            // Any pending scroll is dropped, and an empty state is reported only if the list was
            // not already empty.
            itemCountInternal = 0
            flags = flags and FLAG_SCROLL_TO_TIME.inv()

            if (count != 0) notifyEmptyChanged(true)
        }

        // The subclass hook runs first, then a full refresh, which calls getItemCount and so
        // update().
        onChanged()
        notifyDataSetChanged()
    }

    /**
     * True when the row at anchorPos falls on a different local calendar day than the row above
     * it; ad positions and positions past the loaded rows give false. alignedPos is reduced by
     * each slot's shown row count until it lands inside a slot.
     */
    override fun isDayStart(anchorPos: Int): Boolean {
        if (isAdPosition(anchorPos)) return false

        var alignedPos = mapAdapterToDataPosition(anchorPos)
        if (alignedPos < 0) return false

        val dataMap = dataMap ?: return false
        for (map in DATA_MAP_IN until DATA_MAP_OUT) {
            val data = dataMap[map] ?: break
            if (data.rowsIn == data.rowsOut) continue

            if (data.rowsOut - data.rowsIn > alignedPos) {
                // The first shown row of slot 1 always starts a day.
                if (map == DATA_MAP_IN && alignedPos == 0) return true

                // Broadcast times are in seconds and are multiplied by 1000 for Calendar.
                val cal = TimeUtil.localCalendarInstance
                cal.timeInMillis = data.rows[data.rowsIn + alignedPos]!!.broadcasts.get(data.rowPositions[data.rowsIn + alignedPos]).time * 1000L
                val day = cal[Calendar.DAY_OF_YEAR]
                val year = cal[Calendar.YEAR]

                // compare with the last row before this one, which may be on a previous day
                var firstData = data
                // At the first row of a slot, the row above is the last shown row of the nearest
                // earlier non-empty slot.
                if (alignedPos == 0) {
                    var firstMap = map
                    while (firstMap > DATA_MAP_IN) {
                        firstData = dataMap[--firstMap]!!
                        if (firstData.rowsIn < firstData.rowsOut) break
                    }

                    // No earlier slot shows a row, so this row starts a day.
                    if (firstMap == DATA_MAP_IN && firstData.rowsIn == firstData.rowsOut) return true

                    // Points at the last shown row of that slot; with rowsIn 3 and rowsOut 8 this
                    // gives 5, and the index below becomes 3 + 5 - 1 = 7.
                    alignedPos = firstData.rowsOut - firstData.rowsIn
                }

                cal.timeInMillis = firstData.rows[firstData.rowsIn + alignedPos - 1]!!.broadcasts.get(firstData.rowPositions[firstData.rowsIn + alignedPos - 1]).time * 1000L
                // The year is compared as well, so equal day-of-year numbers in different years
                // still count as a new day.
                return day != cal[Calendar.DAY_OF_YEAR] || year != cal[Calendar.YEAR]
            }

            alignedPos -= (data.rowsOut - data.rowsIn)
        }

        return false
    }

    /**
     * Start time of the broadcast at anchorPos, found by the same slot walk; ads and unmatched
     * positions give 0, which OnScrollListener uses to skip them.
     */
    override fun getItemTime(anchorPos: Int): Int {
        if (isAdPosition(anchorPos)) return 0

        var alignedPos = mapAdapterToDataPosition(anchorPos)
        if (alignedPos < 0) return 0

        val dataMap = dataMap ?: return 0
        for (map in DATA_MAP_IN until DATA_MAP_OUT) {
            val data = dataMap[map] ?: break
            if (data.rowsIn == data.rowsOut) continue
            if (data.rowsOut - data.rowsIn > alignedPos) {
                return data.rows[data.rowsIn + alignedPos]!!.broadcasts.get(data.rowPositions[data.rowsIn + alignedPos]).time
            }

            alignedPos -= (data.rowsOut - data.rowsIn)
        }

        return 0
    }

    /**
     * Id of the broadcast at anchorPos, found by the same slot walk; -1 for ads and unmatched
     * positions.
     */
    private fun getBroadcastId(anchorPos: Int): Long {
        if (isAdPosition(anchorPos)) return -1

        var alignedPos = mapAdapterToDataPosition(anchorPos)
        if (alignedPos < 0) return -1

        val dataMap = dataMap ?: return -1
        for (map in DATA_MAP_IN until DATA_MAP_OUT) {
            val data = dataMap[map] ?: break
            if (data.rowsIn == data.rowsOut) continue
            if (data.rowsOut - data.rowsIn > alignedPos) {
                return data.rows[data.rowsIn + alignedPos]!!.broadcasts.get(data.rowPositions[data.rowsIn + alignedPos]).id
            }

            alignedPos -= (data.rowsOut - data.rowsIn)
        }

        return -1
    }

    /**
     * When flipEvenOdd is false, positions 0, 2, 4 are even; when it is true, positions 1, 3, 5
     * are.
     */
    override fun isEvenPosition(adapterPosition: Int): Boolean {
        return adapterPosition % 2 == if (flipEvenOdd) 1 else 0
    }

    /**
     * Because && binds tighter than ||, a pending scroll keeps the list non-empty even before its
     * count is known; without one, a count of 0 or -1 reads as empty.
     */
    override val isEmpty: Boolean
        get() = (channelIds.isEmpty()
                || genreId == -2
                || time == 0
                || (flags and FLAG_SCROLL_TO_TIME) == 0
                && itemCountInternal <= 0)

    /**
     * Moves target to the first row, at or after its current position, whose broadcast has not
     * ended by time. It works on a pooled copy, so target is unchanged when nothing matches. A
     * slot whose timeIn..timeOut range does not include time is skipped whole; empty slots have
     * 0..0 there. Example: in a slot covering 20:00 to 23:00, a time of 21:30 stops at a row from
     * 21:00 to 22:00, because that row ends after 21:30.
     */
    private fun findTime(target: Cursor, time: Int): Boolean {
        val dataMap = dataMap ?: return false
        val pooled = cursorPool.acquire()
        val cursor = (pooled ?: Cursor()).apply { set(target) }

        while (cursor.dataMapPos < DATA_MAP_OUT) {
            val data = dataMap[cursor.dataMapPos] ?: break
            if (data.timeIn > time || data.timeOut < time) {
                ++cursor.dataMapPos
                cursor.rowPos = NOT_SET

                continue
            }

            // NOT_SET means the scan starts at the slot's first shown row.
            if (cursor.rowPos == NOT_SET) cursor.rowPos = data.rowsIn
            val rows = data.rows
            val rowPositions = data.rowPositions
            while (cursor.rowPos < data.rowsOut) {
                val broadcast = rows[cursor.rowPos]!!.broadcasts.get(rowPositions[cursor.rowPos])
                if (broadcast.time <= time && broadcast.timeEnd <= time) {
                    ++cursor.rowPos
                    continue
                }

                target.set(cursor)
                cursorPool.release(cursor)

                return true
            }

            ++cursor.dataMapPos
            cursor.rowPos = NOT_SET
        }

        cursorPool.release(cursor)
        return false
    }

    /**
     * Looks from target's slot for the slot whose day equals time's remote-aligned day. Because
     * slots are ascending, reaching a later day ends the scan with false. The row position is
     * reset only when the slot changes.
     */
    private fun findAlignedDay(target: Cursor, time: Int): Boolean {
        val dataMap = dataMap ?: return false
        val alignedDay = TimeUtil.alignRemoteDay(time)
        var map = target.dataMapPos
        while (map < DATA_MAP_OUT) {
            val data = dataMap[map] ?: break

            when {
                alignedDay < data.time -> return false
                alignedDay == data.time -> {
                    if (target.dataMapPos != map) {
                        target.dataMapPos = map
                        target.rowPos = NOT_SET
                    }

                    return true
                }
                else -> ++map
            }
        }

        return false
    }

    /**
     * Linear search forward from target for the row holding broadcastId; the id -1 never matches.
     */
    private fun findBroadcastId(target: Cursor, broadcastId: Long): Boolean {
        if (broadcastId == -1L) return false

        val dataMap = dataMap ?: return false
        val pooled = cursorPool.acquire()
        val cursor = (pooled ?: Cursor()).apply { set(target) }

        while (cursor.dataMapPos < DATA_MAP_OUT) {
            val data = dataMap[cursor.dataMapPos] ?: break
            if (cursor.rowPos == NOT_SET) cursor.rowPos = data.rowsIn

            val rows = data.rows
            val rowPositions = data.rowPositions
            while (cursor.rowPos < data.rowsOut) {
                val broadcast = rows[cursor.rowPos]!!.broadcasts.get(rowPositions[cursor.rowPos])
                if (broadcast.id == broadcastId) {
                    target.set(cursor)
                    cursorPool.release(cursor)

                    return true
                }

                ++cursor.rowPos
            }

            ++cursor.dataMapPos
            cursor.rowPos = NOT_SET
        }

        cursorPool.release(cursor)
        return false
    }

    /**
     * Reruns loading and scrolling after the base class refreshes.
     */
    override fun triggerRefresh() {
        super.triggerRefresh()
        update()
    }

    /**
     * Drives loading and scrolling. Each pass of the loop either applies a pending scroll or
     * checks the visible range, and either one can set lastDay to an aligned day that still has to
     * be fetched (0 means none). A day whose data is already done is merged at once and the loop
     * repeats. Otherwise its load is queued and the loop ends; BroadcastDataListener calls
     * update() again when the load arrives.
     */
    private fun update() {
        if (channelIds.isEmpty() || genreId == -2 || time == 0) {
            itemCountInternal = 0
            return
        }

        val rvs = recyclerViews
        // Without an attached RecyclerView there is nothing to lay out or scroll.
        if (rvs == null || rvs.isEmpty()) {
            itemCountInternal = 0
            return
        }

        val map = dataMap ?: arrayOfNulls<Data>(DATA_MAP_SIZE).also { dataMap = it }
        val pooled = cursorPool.acquire()

        val cursor = (pooled ?: Cursor())

        // The remote date range is given in milliseconds; it is converted to seconds and aligned
        // to whole days.
        val minDay = TimeUtil.alignRemoteDay((TimeUtil.getRemoteMinDate() / 1000L).toInt())
        val maxDay = TimeUtil.alignRemoteDay((TimeUtil.getRemoteMaxDate() / 1000L).toInt())

        var lastDay = 0
        while (true) {
            // scroll to selected time, during pending full refresh
            if (lastDay == 0 && (flags and FLAG_SCROLL_TO_TIME) != 0) {
                cursor.reset()

                // Failure means either that pendingTime's day is not loaded yet, or that the day
                // has no broadcast still running from that time on.
                if (!findTime(cursor, pendingTime)) {
                    if (!findAlignedDay(cursor, pendingTime)) {
                        // continue skips both blocks and goes straight to loading this day.
                        lastDay = TimeUtil.alignRemoteDay(pendingTime)
                        continue
                    }

                    // if the selected time has no broadcasts, scroll to the beginning of the next available day
                    val data = map[cursor.dataMapPos] ?: break
                    // The day shows no rows, or all its rows ended before pendingTime even though
                    // they started at or before it, so the target moves to the next day that has
                    // rows.
                    if (data.rowsIn >= data.rowsOut || data.timeIn <= pendingTime) {
                        var nextTime = pendingTime
                        while (true) {
                            nextTime = TimeUtil.addRemoteDayAligned(nextTime, 1)
                            // Past the remote date range: scrolling is abandoned and the list
                            // becomes empty.
                            if (!TimeUtil.isValidRemoteDateInSeconds(nextTime)) {
                                flags = flags and FLAG_SCROLL_TO_TIME.inv()
                                notifyEmptyChanged(true)
                                itemCountInternal = 0

                                return
                            }

                            // The next day is not loaded; it is requested, and the scroll is
                            // retried once it arrives.
                            if (!findAlignedDay(cursor, nextTime)) {
                                lastDay = TimeUtil.alignRemoteDay(nextTime)
                                break
                            }

                            val nextData = map[cursor.dataMapPos] ?: return
                            if (nextData.rowsIn < nextData.rowsOut) {
                                cursor.rowPos = nextData.rowsIn

                                break
                            }
                        }

                        if (lastDay != 0) continue
                    } else {
                        // The day starts after pendingTime, so its first row is the target.
                        cursor.rowPos = data.rowsIn
                    }
                }

                // Before scrolling, BROADCASTS_AHEAD_SIZE rows must follow the cursor; if they
                // don't, the next day is loaded first and the whole scroll runs again.
                lastDay = checkAhead(cursor, false)
                if (lastDay != 0) continue

                // A restored broadcast id moves the cursor onto that row when the row lies at or
                // after the cursor.
                if (pendingBroadcastId != -1L) findBroadcastId(cursor, pendingBroadcastId)

                val dataPosition = toDataPosition(cursor)
                val flipEvenOdd: Boolean
                // A full rebuild (count still -1) lays out ads again around an anchor; otherwise
                // the existing layout is only mapped.
                val alignedPos = if (itemCountInternal == -1) {
                    val anchorPos: Int
                    if (pendingAdAnchorPos == NOT_SET) {
                        anchorPos = dataPosition
                        flipEvenOdd = true
                    }
                    else if (pendingLastCursorPos == NOT_SET) {
                        anchorPos = pendingAdAnchorPos + dataPosition
                        flipEvenOdd = true
                    }
                    else {
                        anchorPos = pendingAdAnchorPos - (pendingLastCursorPos - dataPosition)
                        flipEvenOdd = false
                    }

                    // Adds up the shown rows of every filled slot.
                    var cnt = 0
                    cursor.reset()

                    while (cursor.dataMapPos < DATA_MAP_OUT) {
                        val data = map[cursor.dataMapPos] ?: break

                        cnt += (data.rowsOut - data.rowsIn)
                        ++cursor.dataMapPos
                    }

                    // The value refillAdPositions returns becomes the item count.
                    itemCountInternal = refillAdPositions(cnt, anchorPos)
                    adAnchorPos = anchorPos

                    val pos = mapDataToAdapterPosition(dataPosition)
                    // The saved parity is restored for the target row: the negation makes
                    // isEvenPosition(pos) equal pendingEvenOdd. Example: saved true at pos 2 gives
                    // flip true, which reads odd, so flip becomes false and pos 2 reads even.
                    if (pendingEvenOdd != null) {
                        this.flipEvenOdd = pendingEvenOdd as Boolean
                        if (this.flipEvenOdd != isEvenPosition(pos))
                            this.flipEvenOdd = !this.flipEvenOdd
                    }
                    else {
                        // Without a saved parity the target row reads as even; pos 3 gives flip
                        // true.
                        this.flipEvenOdd = ((pos % 2) == 1)
                    }

                    pos
                } else {
                    flipEvenOdd = true
                    mapDataToAdapterPosition(dataPosition)
                }

                // A negative value means the row has no adapter position.
                if (alignedPos >= 0) {
                    var pos = alignedPos

                    // An ad directly above the target row is kept in view by scrolling to the ad
                    // instead.
                    if (flipEvenOdd && isAdPosition(pos - 1)) {
                        --pos
                    }

                    // A saved pixel offset takes priority over the default offset for that
                    // position.
                    val offset = if (pendingTimeOffset != NOT_SET) pendingTimeOffset else scrollPositionOffset(pos)

                    AbstractBroadcastRecyclerAdapter.scrollToPosition(rvs, pos, offset)

                    // The flag clears only after a scroll actually happens, so a later update()
                    // retries.
                    flags = flags and FLAG_SCROLL_TO_TIME.inv()
                }
            }

            // check regular update
            if (lastDay == 0 && scrollTimeIn != NOT_SET && scrollTimeOut != NOT_SET) {
                cursor.reset()

                // Forward check from the last visible row, then a backward check from the first.
                if (findTime(cursor, scrollTimeOut)) {
                    lastDay = checkAhead(cursor, false)
                }

                if (lastDay == 0) {
                    cursor.reset()

                    if (findTime(cursor, scrollTimeIn)) {
                        lastDay = checkAhead(cursor, true)
                    }
                }

                if (lastDay == 0) {
                    cursor.reset()

                    // The last visible row is in the last filled slot, so the following day is
                    // preloaded, up to maxDay.
                    if (findTime(cursor, scrollTimeOut)) {
                        if (map[cursor.dataMapPos]!!.time < maxDay && (cursor.dataMapPos + 1 < DATA_MAP_OUT && map[cursor.dataMapPos + 1] == null || cursor.dataMapPos + 1 >= DATA_MAP_OUT)) {
                            lastDay = TimeUtil.addRemoteDayAligned(map[cursor.dataMapPos]!!.time, 1)
                        }
                    }

                    if (lastDay == 0) {
                        cursor.reset()

                        // The first visible row is in slot 1, so the previous day is preloaded,
                        // down to minDay.
                        if (findTime(cursor, scrollTimeIn) && cursor.dataMapPos == DATA_MAP_IN && map[cursor.dataMapPos]!!.time > minDay) {
                            lastDay = TimeUtil.addRemoteDayAligned(map[cursor.dataMapPos]!!.time, -1)
                        }
                    }
                }
            }

            // Drops the load in progress when nothing is needed or a different day is needed.
            if (data != null && (lastDay == 0 || data!!.inDay != lastDay)) {
                data!!.remove()
                data = null
            }

            // Stops when nothing is needed, or when the wanted day is already loading.
            if (lastDay == 0 || data != null) break
            val genreId = genreId
            // A null from obtain ends the pass.
            data = BroadcastData.obtain(BroadcastData.TYPE_BROADCAST_GENRE, lastDay, false, false, channelIds, genreId = genreId) ?: break
            // Unfinished data is queued, and the loop waits for the listener.
            if (!data!!.isDone()) {
                val l = dataListener ?: BroadcastDataListener().also { dataListener = it }

                data!!.addListener(l)
                BroadcastFactory.enqueue(data!!)

                break
            }

            // Data that is already done is merged at once, and the loop runs again with nothing
            // requested.
            moveDataToMap(data!!)
            data = null
            lastDay = 0
        }

        cursorPool.release(cursor)
    }

    /**
     * Returns the aligned day to load so that at least BROADCASTS_AHEAD_SIZE shown rows lie on the
     * chosen side of cursor. It returns 0 when enough rows are loaded, when the date range ends,
     * or once two neighbouring slots have been counted. Forward example: the cursor's slot 5 shows
     * 4 rows from the cursor on, so 6 rows are missing. If slot 6 is null, the day after slot 5 is
     * returned. If slot 6 shows 3 rows, slot 7 is counted too, and then the mapPos limit returns
     * 0.
     */
    private fun checkAhead(cursor: Cursor, before: Boolean): Int {
        val map = dataMap ?: return 0
        val data = map[cursor.dataMapPos] ?: return 0

        val alignedPos = cursor.rowPos
        var ahead: Int
        var date: Int
        if (before) {
            // Rows before the cursor; NOT_SET counts back from the slot's last row. Example:
            // rowsIn 2 and rowPos 6 leave 4 rows, so ahead is 6.
            ahead = BROADCASTS_AHEAD_SIZE - ((if (alignedPos == NOT_SET) data.rowsOut - 1 else alignedPos) - data.rowsIn)
            if (ahead <= 0) return 0

            val minDay = TimeUtil.alignRemoteDay((TimeUtil.getRemoteMinDate() / 1000L).toInt())
            date = TimeUtil.addRemoteDayAligned(data.time, -1)
            if (date < minDay) return 0
            var alignedPos = cursor.dataMapPos - 2

            run {
                var mapPos = cursor.dataMapPos - 1
                while (mapPos >= DATA_MAP_IN && ahead > 0) {
                    val nextData = map[mapPos]
                    // A missing slot, or one whose day is later than the expected one, means the
                    // expected day still has to be loaded.
                    if (nextData == null || nextData.time > date) return date
                    ahead -= (nextData.rowsOut - nextData.rowsIn)
                    date = TimeUtil.addRemoteDayAligned(nextData.time, -1)
                    if (date < minDay) return 0

                    --mapPos
                }
                if (mapPos < alignedPos) return 0
            }
        } else {
            // Rows from the cursor to the end of its slot, the cursor row included; NOT_SET counts
            // the whole slot.
            ahead = BROADCASTS_AHEAD_SIZE - (data.rowsOut - if (alignedPos == NOT_SET) data.rowsIn else alignedPos)
            if (ahead <= 0) return 0

            val maxDay = TimeUtil.alignRemoteDay((TimeUtil.getRemoteMaxDate() / 1000L).toInt())
            date = TimeUtil.addRemoteDayAligned(data.time, 1)
            if (date > maxDay) return 0
            var alignedPos = cursor.dataMapPos + 2

            run {
                var mapPos = cursor.dataMapPos + 1
                while (mapPos < DATA_MAP_OUT && ahead > 0) {
                    val nextData = map[mapPos]
                    if (nextData == null || nextData.time < date) return date
                    ahead -= (nextData.rowsOut - nextData.rowsIn)
                    date = TimeUtil.addRemoteDayAligned(nextData.time, 1)
                    if (date > maxDay) return 0

                    ++mapPos
                }
                if (mapPos > alignedPos) return 0
            }
        }

        return if (ahead > 0) date else 0
    }

    /**
     * Number of shown rows before the cursor: its offset inside its own slot plus every shown row
     * of slots 1 up to the one before it. Example: slot 1 shows 5 rows and the cursor is at rowsIn
     * + 3 of slot 2, giving 8.
     */
    private fun toDataPosition(cursor: Cursor): Int {
        val map = dataMap ?: return 0
        val data = map[cursor.dataMapPos] ?: return 0

        var alignedPos = cursor.rowPos - data.rowsIn
        var mapPos = cursor.dataMapPos - 1
        while (mapPos > 0) {
            val prevData = map[mapPos]
            if (prevData != null) {
                alignedPos += (prevData.rowsOut - prevData.rowsIn)
            }

            --mapPos
        }

        return alignedPos
    }

    /**
     * Puts a finished day into its sorted slot, works out again which rows each slot shows,
     * removes the rows of any day pushed out, and reports the changed item ranges when the count
     * is known.
     */
    private fun moveDataToMap(data: BroadcastData) {
        val map = dataMap ?: arrayOfNulls<Data>(DATA_MAP_SIZE).also { dataMap = it }

        // rowsBefore starts as the total number of rows shown before the merge.
        var minMap = DATA_MAP_IN
        var rowsBefore = 0
        while (minMap < DATA_MAP_OUT) {
            val nextData = map[minMap] ?: break
            rowsBefore += (nextData.rowsOut - nextData.rowsIn)
            ++minMap
        }

        var destMap = DATA_MAP_IN
        while (destMap < DATA_MAP_OUT) {
            val destData = map[destMap]
            if (destData == null || destData.time > data.inDay) break

            // A day that is already loaded is ignored.
            if (destData.time == data.inDay) return

            ++destMap
        }

        // All 18 slots hold earlier days: everything shifts left, slot 1's day lands in slot 0 to
        // be removed, and the new day takes slot 18.
        if (destMap == DATA_MAP_OUT) {
            System.arraycopy(map, DATA_MAP_IN, map, 0, map.size - 1)
            destMap = DATA_MAP_SIZE - 2
        } else {
            // A day can only go in front of slot 1 or after the last filled slot; a day that falls
            // between two loaded days is dropped.
            if (destMap > DATA_MAP_IN && map[destMap] != null) return

            // Shifts right by one; slot 18's day moves to slot 19 to be removed.
            System.arraycopy(map, destMap, map, destMap + 1, map.size - destMap - 1)
        }

        val destData = Data().also { map[destMap] = it }

        destData.time = data.inDay
        destData.rows = data.outRows ?: BroadcastChannel.EMPTY
        destData.rowPositions = data.outRowPositions ?: IntArray(destData.rows.size)
        destData.rowChannelIds = data.outRowChannelIds ?: IntArray(destData.rows.size)

        // alignedPos carries the start time of the previous slot's last shown row, so a broadcast
        // that appears in two neighbouring days is shown once.
        val minDate = (TimeUtil.getRemoteMinDate() / 1000L).toInt()
        val maxDate = (TimeUtil.getRemoteMaxDate() / 1000L).toInt()
        var alignedPos = 0
        var newRowsBefore = 0

        var iData = DATA_MAP_IN
        while (iData < DATA_MAP_OUT) {
            val refData = map[iData] ?: break
            val rowPositions = refData.rowPositions
            val rows = refData.rows

            var i = 0
            var rBefore = 0

            while (i < rowPositions.size) {
                val broadcast = rows[i]!!.broadcasts.get(rowPositions[i])
                // Rows from the first one at or after maxDate onward stay hidden.
                if (broadcast.time >= maxDate) break

                // Kept rows end after minDate and start after the previous slot's last row.
                // rBefore becomes the first shown index, so the range is only right when every
                // skipped row comes before every kept row.
                if (broadcast.timeEnd > minDate && broadcast.time > alignedPos) {
                    ++i
                    continue
                }

                ++i
                ++rBefore
            }

            refData.rowsIn = rBefore
            refData.rowsOut = i

            // A slot with no shown rows gets timeIn and timeOut of 0, so findTime skips it, and
            // alignedPos carries over unchanged.
            if (rBefore < i) {
                newRowsBefore += (i - rBefore)
                refData.timeIn = rows[rBefore]!!.broadcasts.get(rowPositions[rBefore]).time
                alignedPos = rows[i - 1]!!.broadcasts.get(rowPositions[i - 1]).time
                refData.timeOut = alignedPos
            } else {
                refData.timeIn = 0
                refData.timeOut = 0
            }

            ++iData
        }

        // A count of -1 means a full rebuild follows, so only a known count gets step-by-step
        // notifications.
        var itemCount = itemCountInternal
        if (itemCount >= 0) {
            // The tail day pushed into slot 19. Its leading rows at or before the new last slot's
            // timeOut are left out of the count. The walk then goes back from the last position,
            // passing over ads, until count rows are covered, and removes everything from there to
            // the end. Example: with 3 rows and the last four items laid out as row, ad, row, row,
            // four items are removed.
            map[DATA_MAP_SIZE - 1]?.also { refData ->
                var rIn = refData.rowsIn
                val rOut = refData.rowsOut

                val rowPositions = refData.rowPositions
                val rows = refData.rows

                alignedPos = map[DATA_MAP_SIZE - 2]!!.timeOut

                if (refData.timeIn <= alignedPos && rIn < rOut) {
                    run {
                        while (rIn < rOut) {
                            val broadcast = rows[rIn]!!.broadcasts.get(rowPositions[rIn])
                            if (broadcast.time > alignedPos) {
                                refData.timeIn = broadcast.time
                                break
                            }

                            ++rIn
                        }
                    }
                    refData.rowsIn = rIn
                }

                val count = rOut - rIn
                var adCount = 0
                var pos = itemCount - 1

                while (pos >= 0 && adCount < count) {
                    if (!isAdPosition(pos)) ++adCount

                    --pos
                }

                ++pos
                adCount = itemCount - pos
                if (adCount > 0) {
                    itemCount -= adCount
                    rowsBefore -= count
                    notifyItemRangeRemoved(itemCount, adCount)
                }
            }

            // The head day pushed into slot 0. Only its rows that start before the new first
            // slot's timeIn count. The walk then goes forward from position 0 until that many rows
            // are covered, passing over ads, and all those items are removed.
            map[0]?.also { refData ->
                val rIn = refData.rowsIn
                var rOut = refData.rowsOut

                val rowPositions = refData.rowPositions
                val rows = refData.rows

                alignedPos = map[DATA_MAP_IN]!!.timeIn

                if (refData.timeOut >= alignedPos && rIn < rOut) {
                    run {
                        while (rIn < rOut) {
                            val broadcast = rows[--rOut]!!.broadcasts.get(rowPositions[rOut])
                            if (broadcast.time < alignedPos) {
                                refData.timeOut = broadcast.time
                                break
                            }
                        }
                    }
                    refData.rowsOut = ++rOut
                }

                val count = rOut - rIn
                var adCount = 0
                var pos = 0

                while (pos < count) {
                    if (!isAdPosition(adCount)) ++pos
                    ++adCount
                }

                if (adCount > 0) {
                    // Removing an odd number of items at the front shifts every position by one,
                    // so the parity flips to keep stripes in place.
                    if ((adCount % 2) == 1) flipEvenOdd = !flipEvenOdd

                    // The anchor moves back by the number of rows removed.
                    adAnchorPos -= count
                    itemCount -= adCount
                    rowsBefore -= count

                    notifyItemRangeRemoved(0, adCount)
                }
            }

            // When a day is added at the front, the anchor moves by the net number of rows gained
            // there, so existing rows keep their ad placement.
            if (destMap == DATA_MAP_IN) adAnchorPos += (newRowsBefore - rowsBefore)
            var newCount = refillAdPositions(newRowsBefore, adAnchorPos)
            itemCountInternal = newCount

            if (destMap == DATA_MAP_IN) {
                // Rows gained at the front are reported as an insert at 0; an odd count flips the
                // parity.
                if (newRowsBefore - rowsBefore > 0) {
                    newCount -= itemCount
                    if ((newCount % 2) == 1) flipEvenOdd = !flipEvenOdd

                    notifyItemRangeInserted(0, newCount)
                }
            }
            else {
                // When a day is appended, the growth is reported as an insert at the old end.
                newCount -= itemCount
                if (newCount > 0) {
                    notifyItemRangeInserted(itemCount, newCount)
                }
            }
        }

        // The scratch slots are always emptied, so loops over slots 1 to 18 never meet them.
        map[0] = null
        map[DATA_MAP_SIZE - 1] = null
    }

    /**
     * A new view gets the scroll listener, and the count resets so it is rebuilt; the list reports
     * non-empty until the count is known.
     */
    override fun onAttachedToRecyclerViewFirst(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerViewFirst(recyclerView)

        (onScrollListener ?: OnScrollListener().also { onScrollListener = it }).also { recyclerView.addOnScrollListener(it) }

        if (itemCountInternal != -1) {
            itemCountInternal = -1
            notifyEmptyChanged(false)
        }
    }

    /**
     * When the last view detaches, all loaded days are dropped and any load in progress is
     * cancelled; the next attach loads again.
     */
    override fun onDetachedFromRecyclerViewLast(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerViewLast(recyclerView)

        onScrollListener?.also { recyclerView.removeOnScrollListener(it) }
        onScrollListener = null

        dataMap?.also { map ->
            var i = 0
            val max = map.size

            while (i < max) {
                map[i] = null
                ++i
            }
            dataMap = null
        }

        data?.also {
            it.remove()
            data = null
        }

        itemCountInternal = -1

        notifyEmptyChanged(false)
    }

    /**
     * MSG_UPDATE is posted by the scroll listener, so update() runs from the message queue rather
     * than inside onScrolled.
     */
    override fun handleMessage(msg: Message): Boolean {
        if (super.handleMessage(msg)) return true
        if (msg.what != MSG_UPDATE) return false
        update()
        return true
    }

    /**
     * For broadcast holders, finds the row by the same slot walk. A position that matches no row
     * binds null with channel -1. The base class still binds every holder, ads included.
     */
    override fun onBindViewHolder(holder: AbstractBroadcastRecyclerAdapter.Companion.AbstractViewHolder, position: Int) {
        if (holder is AbstractBroadcastRecyclerAdapter.Companion.AbstractBroadcastViewHolder) {
            val pos = mapAdapterToDataPosition(position)
            if (pos >= 0) {
                val map = dataMap ?: return

                var alignedPos = pos
                var broadcast: Broadcast? = null
                var channelId = -1

                for (iData in DATA_MAP_IN until DATA_MAP_OUT) {
                    val data = map[iData] ?: break

                    if (data.rowsOut - data.rowsIn <= alignedPos) {
                        alignedPos -= (data.rowsOut - data.rowsIn)
                    }
                    else {
                        broadcast = data.rows[data.rowsIn + alignedPos]!!.broadcasts.get(data.rowPositions[data.rowsIn + alignedPos])
                        channelId = data.rowChannelIds[data.rowsIn + alignedPos]
                        break
                    }
                }

                // Holders get the forwarder only while an outer listener is set.
                holder.setOnBroadcastClickListener(if (onBroadcastClickListener != null) internalOnBroadcastClickListener else null)
                holder.update(broadcast, channelId, -1L, 0, null, false)
            }
        }

        super.onBindViewHolder(holder, position)
    }

    /**
     * Saves nothing unless all three criteria are set.
     */
    override fun saveState(container: SparseArray<Parcelable>) {
        super.saveState(container)

        if (channelIds.isEmpty()) return

        val genreId = genreId
        val time = time
        if (genreId == -2 || time == 0) return

        val state = SavedState().also {
            it.channelIds = channelIds
            it.genreId = genreId
            it.time = time

            // With a known visible range, the current viewport is saved.
            if (scrollTimeIn != NOT_SET && scrollTimeOut != NOT_SET) {
                it.scrollTimeIn = scrollTimeIn
                it.scrollTimeOut = scrollTimeOut
                it.scrollTimeInOffset = scrollTimeInOffset
                it.broadcastId = scrollBroadcastIn

                val pooled = cursorPool.acquire()
                val cursor = (pooled ?: Cursor()).apply { reset() }
                // The first visible broadcast is searched from slot 1 onward; its data position
                // and stripe parity let the restore keep both the ad layout and the stripes.
                if (findBroadcastId(cursor, it.broadcastId)) {
                    it.lastCursorPos = toDataPosition(cursor)
                    it.eveOdd = isEvenPosition(mapDataToAdapterPosition(it.lastCursorPos))
                }

                cursorPool.release(cursor)

                it.adAnchorPos = adAnchorPos
            } else {
                it.scrollTimeIn = pendingTime
                it.scrollTimeOut = pendingTimeOut
                it.scrollTimeInOffset = pendingTimeOffset
                it.broadcastId = pendingBroadcastId
                it.adAnchorPos = pendingAdAnchorPos
                it.eveOdd = pendingEvenOdd
                it.lastCursorPos = pendingLastCursorPos
            }
        }

        container.put(R.id.save_data_listing_genre, state)
    }

    /**
     * Restores a pending scroll that update() applies.
     */
    override fun restoreState(container: SparseArray<Parcelable>) {
        super.restoreState(container)

        val state = container.get(R.id.save_data_listing_genre)
        if (state is SavedState) {
            with(state) {
                // A state saved for other criteria is ignored, so setData has to come first.
                if (time != this@AbstractBroadcastGenreRecyclerAdapter.time || genreId != this@AbstractBroadcastGenreRecyclerAdapter.genreId || !channelIds.contentEquals(this@AbstractBroadcastGenreRecyclerAdapter.channelIds)) return

                pendingTime = scrollTimeIn
                pendingTimeOut = scrollTimeOut
                pendingTimeOffset = scrollTimeInOffset
                pendingBroadcastId = broadcastId
                pendingAdAnchorPos = adAnchorPos
                pendingEvenOdd = eveOdd
                pendingLastCursorPos = lastCursorPos
                // The old visible range is cleared, so regular checks wait for the next scroll
                // event.
                this@AbstractBroadcastGenreRecyclerAdapter.scrollTimeIn = NOT_SET
                this@AbstractBroadcastGenreRecyclerAdapter.scrollTimeOut = NOT_SET
                flags = flags or FLAG_SCROLL_TO_TIME

                update()
            }
        }
    }

    /**
     * Called by setData after the criteria change, before the data set is refreshed.
     */
    protected open fun onChanged() {}
    /**
     * Forwards clicks to the outer listener and returns false when there is none. When the holder
     * passes no data, it obtains genre data for the broadcast's time, or for the adapter's time if
     * findBroadcastFast finds no broadcast.
     */
    private val internalOnBroadcastClickListener: IOnBroadcastClickListener = object : IOnBroadcastClickListener {
        override fun onBroadcastLongClicked(broadcastId: Long, data: BroadcastData?, view: View?): Boolean =
                onBroadcastClickListener?.onBroadcastLongClicked(broadcastId, data ?: BroadcastFactory.findBroadcastFast(broadcastId).let { broadcast ->
                    BroadcastData.obtain(BroadcastData.TYPE_BROADCAST_GENRE, broadcast?.time ?: this@AbstractBroadcastGenreRecyclerAdapter.time, false, false,
                        this@AbstractBroadcastGenreRecyclerAdapter.channelIds, genreId = this@AbstractBroadcastGenreRecyclerAdapter.genreId)
                }, view) ?: false

        override fun onBroadcastClicked(broadcastId: Long, data: BroadcastData?, view: View?): Boolean =
                onBroadcastClickListener?.onBroadcastClicked(broadcastId, data ?: BroadcastFactory.findBroadcastFast(broadcastId).let { broadcast ->
                    BroadcastData.obtain(BroadcastData.TYPE_BROADCAST_GENRE, broadcast?.time ?: this@AbstractBroadcastGenreRecyclerAdapter.time, false, false,
                        this@AbstractBroadcastGenreRecyclerAdapter.channelIds, genreId = this@AbstractBroadcastGenreRecyclerAdapter.genreId)
                }, view) ?: false
    }

    /**
     * Every callback ignores loads other than the current data, so events from a replaced load do
     * nothing.
     */
    private inner class BroadcastDataListener : IBroadcastDataListener {
        override fun onBroadcastDataStart(broadcastData: BroadcastData) {
            if (data !== broadcastData) return

            notifyDataLoadStarted()
        }

        /**
         * data is cleared before moveDataToMap and update(), so update() can start the next load.
         */
        override fun onBroadcastDataDone(broadcastData: BroadcastData) {
            if (data !== broadcastData) return

            data?.removeListener(this)
            data = null

            notifyDataLoadEnded()

            moveDataToMap(broadcastData)
            update()
        }

        /**
         * A failure ends loading and shows the error; nothing is retried here.
         */
        override fun onBroadcastDataFailed(broadcastData: BroadcastData, msg: String?, state: Int) {
            if (data !== broadcastData) return

            data?.removeListener(this)
            data = null

            notifyDataLoadEnded()

            notifyError(msg)
        }

        override fun onBroadcastDataCancelled(broadcastData: BroadcastData) {
            if (data !== broadcastData) return

            data?.removeListener(this)
            data = null

            notifyDataLoadEnded()
        }
    }

    /**
     * Records the visible time range, the first row's offset and its broadcast id after each
     * scroll, and asks for an update whenever the range changes.
     */
    private inner class OnScrollListener : RecyclerView.OnScrollListener() {
        /**
         * Reused for every scroll event.
         */
        private var aRect: Rect? = null

        override fun onScrolled(rv: RecyclerView, dX: Int, dY: Int) {
            var time = NOT_SET
            var scrollTimeOut = NOT_SET
            var offset = 0
            var broadcastId = -1L
            // With incomplete criteria the recorded range falls back to NOT_SET.
            if (this@AbstractBroadcastGenreRecyclerAdapter.time > 0 && genreId != -2 && channelIds.isNotEmpty()) {
                var pos: Int
                var startPos = -1
                var endPos = -1

                with(rv.layoutManager) {
                    if (this is LinearLayoutManager) {
                        startPos = findFirstVisibleItemPosition()
                        endPos = findLastVisibleItemPosition()
                    }
                }

                // For other layout managers the range is the lowest and highest adapter position
                // among attached children; children without a position (-1) are skipped.
                if (rv.layoutManager !is LinearLayoutManager) {
                    var i = rv.childCount - 1
                    while (i >= 0) {
                        pos = rv.getChildAdapterPosition(rv.getChildAt(i))
                        if (pos >= 0) {
                            if (startPos == -1) {
                                startPos = pos
                                endPos = pos
                            } else if (pos < startPos) startPos = pos
                            else if (pos > endPos) endPos = pos
                        }

                        --i
                    }
                }

                pos = startPos

                // Moves forward past ads and positions with no time to the first row that has a
                // broadcast time.
                while (pos >= 0 && pos <= endPos) {
                    time = getItemTime(pos)
                    if (time > 0) break
                    ++pos
                }

                // first visible position that carries a broadcast time
                startPos = pos
                pos = endPos

                // Moves backward from the end, but not past startPos, to the last row that has a
                // time.
                while (pos >= 0 && startPos <= pos) {
                    scrollTimeOut = getItemTime(pos)
                    if (scrollTimeOut > 0) break
                    --pos
                }

                if (time > 0) {
                    val vh = rv.findViewHolderForAdapterPosition(startPos)
                    if (vh != null) {
                        if (aRect == null) aRect = Rect()

                        // The top of the decorated bounds, margins included, is the offset a
                        // restore scrolls back to.
                        rv.getDecoratedBoundsWithMargins(vh.itemView, aRect!!)
                        offset = aRect!!.top
                    }

                    broadcastId = getBroadcastId(startPos)
                } else {
                    time = NOT_SET
                    scrollTimeOut = NOT_SET
                }
            }

            // Only a change in the range posts an update, and hasMessages keeps at most one
            // queued.
            if (scrollTimeIn != time || this@AbstractBroadcastGenreRecyclerAdapter.scrollTimeOut != scrollTimeOut) {
                val h = getHandler()
                if (h != null && !h.hasMessages(MSG_UPDATE)) {
                    h.sendEmptyMessage(MSG_UPDATE)
                }

                // The time listener hears only about a new top time, along with whether the user
                // is dragging.
                if (scrollTimeIn != time && time > 0) {
                    onTimeChangedListener?.onTimeChanged(time, rv.scrollState == RecyclerView.SCROLL_STATE_DRAGGING)
                }
            }

            this@AbstractBroadcastGenreRecyclerAdapter.scrollTimeIn = time
            this@AbstractBroadcastGenreRecyclerAdapter.scrollTimeOut = scrollTimeOut
            scrollTimeInOffset = offset
            scrollBroadcastIn = broadcastId
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        }
    }

    companion object {
        /**
         * Shared by every adapter instance, and holds at most 3 cursors; acquire returns null when
         * the pool is empty, so callers create a new Cursor.
         */
        private val cursorPool: Pools.SimplePool<Cursor> = Pools.SimplePool(3)
        private const val FLAG_SCROLL_TO_TIME = 0x1
        /**
         * Marks an unset int; Int.MIN_VALUE cannot be a real time, position or offset.
         */
        private const val NOT_SET = Int.MIN_VALUE
        /**
         * Minimum number of shown rows kept loaded beyond the visible edge before another day is
         * fetched.
         */
        private const val BROADCASTS_AHEAD_SIZE = 10
        private const val MSG_UPDATE = 1
        /**
         * Twenty slots: 1 to 18 hold days, while 0 and 19 only hold a day during its removal in
         * moveDataToMap.
         */
        private const val DATA_MAP_SIZE = 20
        private const val DATA_MAP_IN = 1
        private const val DATA_MAP_OUT = DATA_MAP_SIZE - DATA_MAP_IN

        /**
         * One loaded day. Row i shows rows[i].broadcasts.get(rowPositions[i]) on channel
         * rowChannelIds[i]; only rows in rowsIn until rowsOut are shown. time is the aligned day,
         * and timeIn and timeOut are the start times of the first and last shown rows, or 0 when
         * none are shown.
         */
        private class Data {
            internal var time = 0
            internal var rows: Array<BroadcastChannel?> = BroadcastChannel.EMPTY
            internal var rowPositions: IntArray = Helper.EMPTY_INT_ARRAY
            internal var rowsIn = 0
            internal var rowsOut = 0
            internal var rowChannelIds: IntArray = Helper.EMPTY_INT_ARRAY
            internal var timeIn = NOT_SET
            internal var timeOut = NOT_SET
        }

        /**
         * Position inside dataMap: a slot index plus a row index; a rowPos of NOT_SET stands for
         * the slot's first row in forward scans.
         */
        private class Cursor {
            var dataMapPos = DATA_MAP_IN
            var rowPos = NOT_SET

            fun reset() {
                dataMapPos = DATA_MAP_IN
                rowPos = NOT_SET
            }

            fun set(c: Cursor) {
                dataMapPos = c.dataMapPos
                rowPos = c.rowPos
            }
        }

        /**
         * Scroll position saved per criteria. writeToParcel and the Parcel constructor must write
         * and read the fields in the same order.
         */
        class SavedState : Parcelable {
            internal var channelIds = Helper.EMPTY_INT_ARRAY
            internal var genreId = -2
            internal var time = NOT_SET
            internal var scrollTimeInOffset = NOT_SET
            internal var scrollTimeIn = NOT_SET
            internal var scrollTimeOut = NOT_SET
            internal var adAnchorPos = NOT_SET
            internal var lastCursorPos = NOT_SET
            internal var broadcastId = -1L
            internal var eveOdd: Boolean? = null

            constructor()

            private constructor(source: Parcel) {
                channelIds = BroadcastData.createIntArray(source)
                genreId = source.readInt()
                time = source.readInt()
                scrollTimeInOffset = source.readInt()
                scrollTimeIn = source.readInt()
                scrollTimeOut = source.readInt()
                adAnchorPos = source.readInt()
                lastCursorPos = source.readInt()
                broadcastId = source.readLong()
                // The nullable eveOdd travels as one byte: 0 for null, 1 for true, 2 for false.
                val bool = source.readByte()
                if (bool == 1.toByte()) eveOdd = true
                else if (bool == 2.toByte()) eveOdd = false
            }

            override fun describeContents(): Int {
                return 0
            }

            override fun writeToParcel(dest: Parcel, flags: Int) {
                BroadcastData.writeIntArray(dest, channelIds)
                dest.writeInt(genreId)
                dest.writeInt(time)
                dest.writeInt(scrollTimeInOffset)
                dest.writeInt(scrollTimeIn)
                dest.writeInt(scrollTimeOut)
                dest.writeInt(adAnchorPos)
                dest.writeInt(lastCursorPos)
                dest.writeLong(broadcastId)
                dest.writeByte((if (eveOdd != null) if (eveOdd as Boolean) 1 else 2 else 0).toByte())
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
