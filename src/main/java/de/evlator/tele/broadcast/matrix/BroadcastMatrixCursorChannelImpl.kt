/*
 * Keeps a scrollable grid of broadcasts and loads the data its visible part needs. Time runs
 * horizontally, with each hour hourSize pixels wide, and channels are stacked vertically in rows
 * channelSize pixels high. configure sets the pixel sizes, and the move methods keep the viewport
 * clamped to the content, running refresh after each real change. refresh drops cached rows and
 * pending requests far from the view and asks BroadcastFactory for missing or sparse (day,
 * channel) rows in batches. Answers arrive through the IBroadcastDataListener callbacks, are
 * stored by updateData in a flat per-day, per-channel array, and BroadcastIteratorImpl walks that
 * array to hand out every broadcast overlapping the viewport.
 */
package de.evlator.tele.broadcast.matrix

import android.text.format.DateUtils
import de.evlator.httpx.HttpClient
import de.evlator.tele.broadcast.Broadcast
import de.evlator.tele.broadcast.BroadcastChannel
import de.evlator.tele.broadcast.BroadcastFactory
import de.evlator.tele.broadcast.IBroadcastDataListener
import de.evlator.tele.broadcast.broadcastData.BroadcastData
import de.evlator.tele.broadcast.matrix.BroadcastMatrixCursor.Companion.BroadcastIterator
import de.evlator.tele.broadcast.matrix.BroadcastMatrixCursor.Companion.BroadcastMatrixCursorImpl
import de.evlator.tele.session.Session
import de.evlator.tele.util.Helper
import de.evlator.tele.util.MathUtil
import de.evlator.tele.util.TimeUtil

import java.util.Calendar
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Hour positions are pixel offsets from timeInInternal, and channel index n starts at n *
 * channelSize pixels. Both cache arrays are indexed day * channelCount + channelIndex, with day
 * counted from timeInAlignedInternal.
 */
internal class BroadcastMatrixCursorChannelImpl(private val cursor: BroadcastMatrixCursor) : BroadcastMatrixCursorImpl(), IBroadcastDataListener {

    /**
     * Requests issued by refresh that still wait for a final callback. Callbacks for BroadcastData
     * not in this list are ignored.
     */
    private val datas: MutableList<BroadcastData> = mutableListOf()

    /**
     * Last loading state sent to listeners, so onLoadingChanged fires only when the state flips.
     */
    private var loading = false
    /**
     * False until the first read of hourViewPortPosition places the viewport. While false, moves
     * return false, anchors are kept pending and configure does not rescale positions.
     */
    private var viewPortPositionIsSet = false
    /**
     * Extra pixels subtracted, on top of half the viewport width, whenever a time is centred.
     */
    private var viewPortHourPositionShift = 0
    private var viewPortHourPosition = 0
    private var viewPortHourSize = 0
    private var hourSize = 0
    /**
     * Total width in pixels, timeHoursInternal * hourSize.
     */
    private var contentHourSize = 0
    private var viewPortChannelPosition = 0
    private var viewPortChannelSize = 0
    private var channelSize = 0
    /**
     * Total height in pixels, channel count * channelSize.
     */
    private var contentChannelSize = 0
    /**
     * Anchor received before the position was set. The hourViewPortPosition getter applies it, and
     * createAnchor hands it back until then.
     */
    private var pendingAnchor: BroadcastMatrixAnchor? = null
    /**
     * Number of remote days from the aligned start day to the aligned end day, both included.
     * Multiplied by the channel count, it sizes both cache arrays.
     */
    private var timeDaysInternal = 0
    private var timeHoursInternal = 0
    /**
     * Bounds of the available data in seconds, plus the same bounds aligned with
     * TimeUtil.alignRemoteDay.
     */
    private var timeInInternal = 0
    private var timeInAlignedInternal = 0
    private var timeOutInternal = 0
    private var timeOutAlignedInternal = 0
    /**
     * Reused buffer of channel ids for the next request, replaced by a new array when smaller than
     * channelsPerRequest.
     */
    private var tmpRequestChannels: IntArray? = null
    /**
     * Cached result of getChannels. Setting it to null makes the next call recompute it.
     */
    private var tmpChannels: IntArray? = null
    /**
     * Row per (day, channel) cell, or null while that cell has no data.
     */
    private var localBroadcastChannels: Array<BroadcastChannel?>? = null
    /**
     * Per cell, true while the cell belongs to an issued request, so refresh does not ask for it
     * twice.
     */
    private var channelsInRequest: BooleanArray? = null

    /**
     * Derives the time range from the remote min and max dates, converted from milliseconds to
     * seconds, and the content height from the channel count. refresh and the cache array sizes
     * depend on these values.
     */
    override fun attach() {
        timeInInternal = (TimeUtil.getRemoteMinDate() / 1000).toInt()
        timeInAlignedInternal = TimeUtil.alignRemoteDay(timeInInternal)
        timeOutInternal = (TimeUtil.getRemoteMaxDate() / 1000).toInt()
        timeOutAlignedInternal = TimeUtil.alignRemoteDay(timeOutInternal)
        // Example: an aligned start and end one day apart give 2 days.
        timeDaysInternal = TimeUtil.getRemoteDayDiff(timeInAlignedInternal, timeOutAlignedInternal) + 1
        // Whole hours only, so a partial last hour is not part of contentHourSize.
        timeHoursInternal = (timeOutInternal - timeInInternal) / 3600
        contentChannelSize = getChannelCount() * channelSize

        refresh()

        // hourSize starts at 0, so listeners are notified unless a negative size was configured.
        if (hourSize >= 0) fireOnViewPortChanged()
    }

    /**
     * Drops the caches so the next attach rebuilds them for the current channel count, and calls
     * remove on every pending request before forgetting it.
     */
    override fun detach() {
        localBroadcastChannels = null
        channelsInRequest = null
        tmpChannels = null
        for (data in datas) data.remove()
        datas.clear()
    }

    /**
     * time = true forgets the position, so the next hourViewPortPosition read recomputes it from
     * the query time. channel = true resets the vertical position and the channel list; if the
     * cursor is attached, detach and attach run again so the arrays and content height follow the
     * new list.
     */
    override fun reeval(time: Boolean, channel: Boolean) {
        if (time) viewPortPositionIsSet = false
        if (channel) {
            viewPortChannelPosition = 0
            tmpChannels = null
            if (cursor.attached) {
                detach()
                attach()
            }
        }
    }

    /**
     * Returns the pending anchor unchanged while the viewport was never placed, so the anchor
     * survives until it can be applied. Otherwise it returns a snapshot of sizes and positions, or
     * null while either item size is not positive.
     */
    override fun createAnchor(): ICursorAnchor? {
        if (pendingAnchor != null) return pendingAnchor
        return if (hourSize > 0 && channelSize > 0) {
            BroadcastMatrixAnchor(hourSize, viewPortHourPosition, channelSize, viewPortChannelPosition)
        } else {
            null
        }
    }

    /**
     * Before the position is set, the anchor is only stored and true is returned. With equal item
     * sizes the positions are used as they are. Otherwise whole items are scaled and the fraction
     * inside an item is scaled proportionally. Example: anchor hourSize 100 and hourPos 250 with a
     * current hourSize of 60 give 2 * 60 + 50 / 100 * 60 = 150.
     */
    override fun moveViewPortTo(anchor: ICursorAnchor): Boolean {
        return if (anchor is BroadcastMatrixAnchor) {
            if (!viewPortPositionIsSet) {
                pendingAnchor = anchor
                true
            } else {
                if (hourSize == anchor.hourSize && channelSize == anchor.channelSize) {
                    pendingAnchor = null
                    moveViewPortTo(anchor.hourPos, anchor.channelPos)
                } else {
                    var hourPos = anchor.hourPos / anchor.hourSize * hourSize
                    if (anchor.hourPos % anchor.hourSize > 0) {
                        hourPos += (anchor.hourPos % anchor.hourSize / anchor.hourSize.toFloat() * hourSize).toInt()
                    }
                    var channelPos = anchor.channelPos / anchor.channelSize * channelSize
                    if (anchor.channelPos % anchor.channelSize > 0) {
                        channelPos += (anchor.channelPos % anchor.channelSize / anchor.channelSize.toFloat() * channelSize).toInt()
                    }
                    pendingAnchor = null
                    moveViewPortTo(hourPos, channelPos)
                }
            }
        } else {
            false
        }
    }

    /**
     * Filters the query's channel ids down to those Session knows, caching the result until reeval
     * or detach clears it. When the cursor is not attached, an empty array is cached.
     */
    private fun getChannels(): IntArray? {
        if (tmpChannels == null) {
            if (cursor.attached) {
                var channels = cursor.query?.channelIds
                var count = channels?.size ?: 0
                var i = 0
                while (i < count) {
                    if (Session.getChannelById(channels!![i]) == null) {
                        // The clone happens only at the first removal, while size still equals
                        // count, so the in-place shift never changes the query's own array.
                        if (channels.size == count) channels = channels.clone()
                        // Shifts the remaining ids left over the unknown one, and i is stepped
                        // back so the id moved into slot i is checked too. Example: [5, 7, 9] with
                        // 7 unknown becomes [5, 9, 9] with count 2, and trimming below yields [5,
                        // 9].
                        if (i + 1 < count) System.arraycopy(channels, i + 1, channels, i, count - i - 1)
                        --count
                        --i
                    }
                    ++i
                }
                if (count == 0) {
                    channels = Helper.EMPTY_INT_ARRAY
                } else if (count != channels!!.size) {
                    val tmp = IntArray(count)
                    System.arraycopy(channels, 0, tmp, 0, count)
                    channels = tmp
                }
                tmpChannels = channels
            }
            if (tmpChannels == null) tmpChannels = Helper.EMPTY_INT_ARRAY
        }
        return tmpChannels
    }

    private fun getChannelCount(): Int {
        return getChannels()?.size ?: 0
    }

    /**
     * Allocates a fresh array whenever the size no longer matches days * channel count, which
     * loses every stored row.
     */
    private fun getLocalBroadcastChannels(): Array<BroadcastChannel?> {
        return localBroadcastChannels?.takeIf { it.size == timeDaysInternal * getChannelCount() } ?: run {
            Array<BroadcastChannel?>(timeDaysInternal * getChannelCount()) { null }.also {
                localBroadcastChannels = it
            }
        }
    }

    /**
     * Same sizing rule as getLocalBroadcastChannels; a new array starts with every request flag
     * cleared.
     */
    private fun getChannelsInRequest(): BooleanArray {
        return channelsInRequest?.takeIf { it.size == timeDaysInternal * getChannelCount() } ?: run {
            BooleanArray(timeDaysInternal * getChannelCount()).also {
                channelsInRequest = it
            }
        }
    }

    /**
     * Applies new item and viewport sizes, keeps the position inside the same item when item sizes
     * change, and clamps it so the viewport stays inside the content. onViewPortChanged fires when
     * a viewport size, a position or a channel clamp changed. onViewPortPositionChanged fires only
     * when a position changed. The return value is also true when only an item size changed.
     */
    override fun configure(hourSize: Int, channelSize: Int, viewPortHourSize: Int, viewPortChannelSize: Int, hourPositionShift: Int): Boolean {
        val fire: Boolean
        var viewPortHourPosition = this.viewPortHourPosition
        var viewPortChannelPosition = this.viewPortChannelPosition

        // Stored first; it is only read when a time is centred.
        this.viewPortHourPositionShift = hourPositionShift

        fire = if (this.hourSize != hourSize) {
            val itemHourSize = this.hourSize
            this.hourSize = hourSize
            contentHourSize = timeHoursInternal * this.hourSize
            if (viewPortPositionIsSet) {
                // Whole items are rescaled while the offset inside an item is kept as is. Example:
                // old size 60, new size 120, position 150 becomes 2 * 120 + 30 = 270.
                viewPortHourPosition = viewPortHourPosition / itemHourSize * this.hourSize + viewPortHourPosition % itemHourSize
                if (viewPortHourPosition + viewPortHourSize > contentHourSize) {
                    viewPortHourPosition = contentHourSize - viewPortHourSize
                }
            }
            true
        } else {
            false
        }

        val fire2 = if (this.viewPortHourSize != viewPortHourSize) {
            this.viewPortHourSize = viewPortHourSize
            if (viewPortPositionIsSet && contentHourSize - this.viewPortHourSize < viewPortHourPosition) {
                viewPortHourPosition = contentHourSize - this.viewPortHourSize
            }
            true
        } else {
            false
        }

        // Negative when the content is narrower than the viewport.
        if (viewPortHourPosition < 0) viewPortHourPosition = 0

        val fire3 = if (this.viewPortHourPosition != viewPortHourPosition) {
            this.viewPortHourPosition = viewPortHourPosition
            true
        } else {
            false
        }

        // Set when the channel position had to be clamped to the new content size
        var channelClamped = false
        // Mirrors the hour case for rows; here a clamp also counts as a viewport change.
        val fire4 = if (this.channelSize != channelSize) {
            val itemChannelSize = this.channelSize
            this.channelSize = channelSize
            contentChannelSize = this.channelSize * getChannelCount()
            if (viewPortPositionIsSet) {
                viewPortChannelPosition = viewPortChannelPosition / itemChannelSize * this.channelSize + viewPortChannelPosition % itemChannelSize
                if (viewPortChannelPosition + viewPortChannelSize > contentChannelSize) {
                    viewPortChannelPosition = contentChannelSize - viewPortChannelSize
                    channelClamped = true
                }
            }
            true
        } else {
            false
        }

        val fire5 = if (this.viewPortChannelSize != viewPortChannelSize) {
            this.viewPortChannelSize = viewPortChannelSize
            if (viewPortPositionIsSet) {
                viewPortChannelPosition = viewPortChannelPosition / this.channelSize * this.channelSize + viewPortChannelPosition % this.channelSize
                if (viewPortChannelPosition + this.viewPortChannelSize > contentChannelSize) {
                    viewPortChannelPosition = contentChannelSize - this.viewPortChannelSize
                }
            }
            true
        } else {
            false
        }

        // Negative when the content is lower than the viewport.
        if (viewPortChannelPosition < 0) viewPortChannelPosition = 0

        val fire6 = if (this.viewPortChannelPosition != viewPortChannelPosition) {
            this.viewPortChannelPosition = viewPortChannelPosition
            true
        } else {
            false
        }

        val viewPortChanged = fire2 || fire3 || channelClamped || fire5 || fire6
        if (viewPortChanged) fireOnViewPortChanged()
        if (fire3 || fire6) cursor.fireOnViewPortPositionChanged()
        return viewPortChanged || fire || fire4
    }

    override val hourContentSize: Int get() {
        return contentHourSize
    }

    override val channelContentSize: Int get() {
        return contentChannelSize
    }

    override val hourViewPortSize: Int get() {
        return viewPortHourSize
    }

    override val channelViewPortSize: Int get() {
        return viewPortChannelSize
    }

    /**
     * Reading this getter has side effects. The first read after the position was reset places the
     * viewport, calls refresh and fires onViewPortPositionChanged. It returns 0 without placing
     * anything while sizes are not positive or the remote min date is -1.
     */
    override val hourViewPortPosition: Int get() {
        if (!viewPortPositionIsSet) {
            var pos: Int
            if (hourSize <= 0 || viewPortHourSize <= 0) return 0
            var timeRemote = cursor.query!!.getTimeRemote
            if (timeRemote == 0) {
                // If the query has no time yet, server time is put into it first so there is a
                // time to centre on.
                cursor.query!!.setTime(HttpClient.getServerTimeInt(), true)
                timeRemote = cursor.query!!.getTimeRemote
            }
            if (TimeUtil.getRemoteMinDate() == -1L) return 0
            val anchor = pendingAnchor
            // A pending anchor takes precedence over the query time. Its positions are rescaled
            // the same way as in moveViewPortTo(anchor), and the channel position is written
            // directly.
            if (anchor != null) {
                pendingAnchor = null
                pos = if (anchor.hourSize != hourSize) {
                    var hourPos = anchor.hourPos / anchor.hourSize * hourSize
                    if (anchor.hourPos % anchor.hourSize > 0) {
                        hourPos += (anchor.hourPos % anchor.hourSize / anchor.hourSize.toFloat() * hourSize).toInt()
                    }
                    hourPos
                } else {
                    anchor.hourPos
                }
                viewPortChannelPosition = if (anchor.channelSize != channelSize) {
                    var channelPos = anchor.channelPos / anchor.channelSize * channelSize
                    if (anchor.channelPos % anchor.channelSize > 0) {
                        channelPos += (anchor.channelPos % anchor.channelSize / anchor.channelSize.toFloat() * channelSize).toInt()
                    }
                    channelPos
                } else {
                    anchor.channelPos
                }
            } else {
                val timeSinceMinTimeRemoteInSeconds = timeRemote - (TimeUtil.getRemoteMinDate() / 1000).toInt()
                // Centres the query time by converting whole hours and the seconds within the hour
                // to pixels, then subtracting half the viewport and the shift. Example: hourSize
                // 200, time 9000 s after the minimum, viewport 600 and shift 0 give 2 * 200 + 1800
                // * 200 / 3600 - 300 = 200.
                pos = (timeSinceMinTimeRemoteInSeconds / 3600) * hourSize + (timeSinceMinTimeRemoteInSeconds % 3600) * hourSize / 3600 - (viewPortHourSize / 2 + viewPortHourPositionShift)
            }

            // Clamped to the content end first and to 0 afterwards, so content narrower than the
            // viewport starts at 0.
            if (pos + viewPortHourSize > contentHourSize) pos = contentHourSize - viewPortHourSize
            viewPortHourPosition = if (pos >= 0) pos else 0
            viewPortPositionIsSet = true
            refresh()
            cursor.fireOnViewPortPositionChanged()
        }
        return viewPortHourPosition
    }

    /**
     * Pixel position of the current server time, from milliseconds since timeInInternal;
     * Int.MIN_VALUE when the server time is unknown.
     */
    override val nowViewPortPosition: Int get() {
        val now = HttpClient.getServerTime()
        return if (now > 0) {
            (((now - (timeInInternal * 1000L)) * hourSize) / DateUtils.HOUR_IN_MILLIS).toInt()
        } else {
            Int.MIN_VALUE
        }
    }

    /**
     * Milliseconds until a "now" position needs redrawing. If now lies before the viewport start,
     * it is the wait until now reaches that start. If currentPosition is behind now, it is 0. If
     * the next pixel is still inside the viewport, it is the wait, rounded up, until now reaches
     * currentPosition + 1. Otherwise it is Long.MIN_VALUE.
     */
    override fun getNextNowViewPortPositionChange(currentPosition: Int): Long {
        val now = HttpClient.getServerTime()
        // Server time not known
        if (now <= 0) return Long.MIN_VALUE

        // Milliseconds since timeInInternal.
        val nowMs = now - (timeInInternal * 1000L)
        return when {
            (nowMs * hourSize / DateUtils.HOUR_IN_MILLIS).toInt() <= viewPortHourPosition -> {
                viewPortHourPosition * DateUtils.HOUR_IN_MILLIS / hourSize - nowMs
            }
            currentPosition < (nowMs * hourSize / DateUtils.HOUR_IN_MILLIS).toInt() -> {
                0L
            }
            // Example: hourSize 3600 makes one pixel 1000 ms, so currentPosition 10 and nowMs
            // 10500 give (11 * 3600000 + 3599) / 3600 - 10500 = 500 ms.
            currentPosition + 1 < viewPortHourPosition + viewPortHourSize -> {
                ((currentPosition + 1) * DateUtils.HOUR_IN_MILLIS + hourSize - 1) / hourSize - nowMs
            }
            else -> {
                Long.MIN_VALUE
            }
        }
    }

    override val channelViewPortPosition: Int get() {
        return viewPortChannelPosition
    }

    /**
     * Reading hourViewPortPosition places the viewport if needed, since moves only work once the
     * position is set. time is clamped to the data range. Flag bit 1 centres the time like the
     * initial placement, and flag bit 2 sends the channel position to 0 instead of keeping it.
     */
    override fun moveViewPortToTime(time: Int, flags: Int): Boolean {
        hourViewPortPosition
        val fromChannelPosition: Int = channelViewPortPosition
        if (!viewPortPositionIsSet) return false
        val timeInSeconds = MathUtil.constrain(time, timeInInternal, timeOutInternal)
        // Example: hourSize 120 and a time 5400 s after timeInInternal give 1 * 120 + 0.5 * 120 =
        // 180 before any centring.
        val hourPosition = (timeInSeconds - timeInInternal) / 3600 * hourSize + ((timeInSeconds - timeInInternal) % 3600 / 3600f * hourSize).toInt() + if ((flags and 1) == 0) {
            0
        } else {
            -(viewPortHourSize / 2 + viewPortHourPositionShift)
        }
        return moveViewPortTo(hourPosition, if ((flags and 2) == 0) fromChannelPosition else 0)
    }

    /**
     * Returns false for a zero delta, or when the position is unset or does not change after
     * clamping.
     */
    override fun moveViewPortBy(deltaHourPosition: Int, deltaChannelPosition: Int): Boolean {
        if (deltaHourPosition == 0 && deltaChannelPosition == 0) return false
        val oldHourPos: Int = hourViewPortPosition
        val oldChannelPos: Int = channelViewPortPosition
        if (!viewPortPositionIsSet || !moveViewPortTo(oldHourPos + deltaHourPosition, oldChannelPos + deltaChannelPosition)) return false
        return true
    }

    /**
     * Reading the getters first places the viewport if it was never set. Both positions are
     * clamped to the range from 0 to content minus viewport, and they become 0 when the content is
     * smaller than the viewport. Only a real change triggers refresh and
     * onViewPortPositionChanged.
     */
    override fun moveViewPortTo(hourPosition: Int, channelPosition: Int): Boolean {
        val oldHourPos: Int = hourViewPortPosition
        val oldChannelPos: Int = channelViewPortPosition
        if (!viewPortPositionIsSet) return false
        var newHourPos = hourPosition
        if (newHourPos + viewPortHourSize > contentHourSize) newHourPos = contentHourSize - viewPortHourSize
        if (newHourPos < 0) newHourPos = 0
        var newChannelPos = channelPosition
        if (newChannelPos + viewPortChannelSize > contentChannelSize) newChannelPos = contentChannelSize - viewPortChannelSize
        if (newChannelPos < 0) newChannelPos = 0
        if (oldHourPos == newHourPos && oldChannelPos == newChannelPos) return false
        viewPortHourPosition = newHourPos
        viewPortChannelPosition = newChannelPos
        refresh()
        cursor.fireOnViewPortPositionChanged()
        return true
    }

    override val timeIn: Int get() {
        return timeInInternal
    }

    override val timeOut: Int get() {
        return timeOutInternal
    }

    /**
     * Inverse of the pixel mapping. Example: hourSize 200 and position 500 give timeInInternal + 2
     * * 3600 + 0.5 * 3600 = timeInInternal + 9000. Returns 0 while hourSize is not positive.
     */
    override fun getTimeAt(hourPosition: Int): Int {
        return if (hourSize > 0) (timeInInternal + hourPosition / hourSize * 3600 + (hourPosition % hourSize / hourSize.toFloat()) * 3600).toInt() else 0
    }

    /**
     * Returns -1 for a negative index or one past the filtered channel list.
     */
    override fun getChannelId(index: Int): Int {
        if (index < 0) return -1
        val channels = getChannels()
        return if (channels != null && channels.size > index) channels[index] else -1
    }

    override fun getDay(index: Int): Int {
        throw IllegalStateException("No used in broadcast by channel")
    }

    /**
     * Brings the caches in line with the viewport. It computes the visible time window and channel
     * range, clears rows and request flags outside them, and drops pending requests that no longer
     * cover them. It then requests missing or sparse rows for each visible day and updates the
     * loading state. It does nothing while hourSize is not positive.
     */
    private fun refresh() {
        if (hourSize <= 0) return
        val oldChannelPos: Int = viewPortChannelPosition
        val oldChanelSize: Int = channelSize
        // Window in seconds: the pixel offset becomes milliseconds at HOUR_IN_MILLIS / hourSize
        // per pixel, then seconds added to timeInInternal. The end is limited to timeOutInternal.
        val timeIn = (viewPortHourPosition * DateUtils.HOUR_IN_MILLIS / hourSize / 1000L).toInt() + timeInInternal
        val timeOut = Math.min(timeOutInternal, (timeIn + viewPortHourSize * 3600L / hourSize).toInt())
        val channels = getChannels() ?: return
        val channelsInRequest = getChannelsInRequest() // can be changed
        // Indexes of the first and last visible channel; the last one is limited to the content
        // height.
        val viewPortChannelIn = oldChannelPos / oldChanelSize
        val viewPortChannelOut = Math.min(oldChannelPos + viewPortChannelSize - 1, contentChannelSize - 1) / oldChanelSize
        val channelsPerRequest: Int = cursor.channelsPerRequest
        val localBroadcastChannels = getLocalBroadcastChannels() // can be changed

        // Cleanup
        var tmpRequestChannels = tmpRequestChannels
        // dayIn and dayIn2 are the cache day indexes of the window's first and last day.
        val timeInAligned = TimeUtil.alignRemoteDay(timeIn)
        val timeInAligned2 = TimeUtil.alignRemoteDay(timeOut)
        val dayIn = TimeUtil.getRemoteDayDiff(timeInAlignedInternal, timeInAligned)
        val dayIn2 = TimeUtil.getRemoteDayDiff(timeInAlignedInternal, timeInAligned2)
        val calendar = TimeUtil.remoteCalendarInstance
        var y: Int
        var x: Int
        y = 0
        // Days before dayIn lose their rows except for the day dayIn - 1, and all of them lose
        // their request flags. Example: 10 channels and dayIn 3 null cells 0 to 19 and keep 20 to
        // 29.
        x = channels.size * dayIn
        while (y < x) {
            // 1. Clean empty channels but retain one day backwards time window
            if (y < x - channels.size) {
                localBroadcastChannels[y] = null
            }
            // 2. Remove channels from query
            channelsInRequest[y] = false
            ++y
        }
        // After dayIn2, rows of day dayIn2 + 1 are kept and later days are nulled. Every request
        // flag in that range is cleared.
        y = channels.size * (dayIn2 + 1)
        x = localBroadcastChannels.size
        while (y < x) {
            // 1. Clean days after the time window but retain one day forward
            if (y >= channels.size * (dayIn2 + 1) + channels.size) {
                localBroadcastChannels[y] = null
            }
            // 2. Remove channels from query
            channelsInRequest[y] = false
            ++y
        }

        // Clean pending broadcasts (can be possibly different in time or/and in channels)
        val datas = CopyOnWriteArrayList(datas)
        for (data in datas) {
            // Requests for a day outside the window are removed outright.
            if (data.inDay < timeInAligned || data.inDay > timeInAligned2) {
                data.remove()
                datas -= data
                continue
            }
            // Searches for any channel of the request among the visible channels; j reaches the id
            // count only when none matches.
            var j = 0
            val jx = data.inChannelIds!!.size
            while (j < jx) {
                val dataChannelId = data.inChannelIds!![j]
                var k = viewPortChannelIn
                while (k <= viewPortChannelOut) {
                    if (channels[k] == dataChannelId) break
                    ++k
                }
                if (k <= viewPortChannelOut) break // Found
                ++j
            }
            // A request covering no visible channel is removed. The flags of its channels on its
            // day are cleared so those cells can be requested again later.
            if (j == data.inChannelIds!!.size) { // !found the same channel
                data.remove()
                datas -= data
                j = TimeUtil.getRemoteDayDiff(timeInAlignedInternal, data.inDay) * channels.size
                x = j + channels.size
                while (j < x) {
                    val dataChannelId = channels[j % channels.size]
                    for (k in data.inChannelIds!!.indices) {
                        if (data.inChannelIds!![k] == dataChannelId) {
                            channelsInRequest[j] = false
                        }
                    }
                    ++j
                }
            }
        }
        // With nothing pending, every visible cell's flag is cleared, so no cell stays blocked by
        // a flag with no request behind it.
        if (datas.isEmpty()) {
            y = channels.size * dayIn
            x = channels.size * (dayIn2 + 1)
            while (y < x) {
                channelsInRequest[y] = false
                ++y
            }
        }

        // Request
        var loading = false
        var day: Int
        // For each visible day, up to channelsPerRequest visible channels with a null or sparse,
        // unflagged row are collected. loadingThisDay is set for any scanned visible row that is
        // null or sparse, even one already requested.
        y = dayIn
        while (y <= dayIn2) {
            day = y
            val channelDayIn = channels.size * day
            // Keeps the scan inside the channel list.
            val viewPortChannelOutSec = Math.min(viewPortChannelOut, channels.size - 1)
            val viewPortChannelInSec = viewPortChannelIn
            var channelInRequest = 0
            var loadingThisDay = false
            var i = viewPortChannelInSec
            while (i <= viewPortChannelOutSec && channelInRequest < channelsPerRequest) {
                val channelDay = channelDayIn + i
                when {
                    localBroadcastChannels[channelDay] == null -> {
                        loadingThisDay = true
                    }
                    localBroadcastChannels[channelDay]!!.sparse -> {
                        loadingThisDay = true // Sparse data has to be completed
                    }
                }
                if (localBroadcastChannels[channelDay] == null || localBroadcastChannels[channelDay]!!.sparse) {
                    if (!channelsInRequest[channelDay]) {
                        if (tmpRequestChannels == null || tmpRequestChannels!!.size < channelsPerRequest) {
                            tmpRequestChannels = IntArray(channelsPerRequest)
                            this.tmpRequestChannels = tmpRequestChannels
                        }
                        tmpRequestChannels!![channelInRequest++] = channels[i]
                        channelsInRequest[channelDay] = true
                    }
                }
                ++i
            }
            // Fills the free slots with neighbours outside the visible range, taking only null or
            // sparse, unflagged cells. Each step checks the left side at viewPortChannelInSec - a,
            // then the right side at viewPortChannelOut + a, with a growing by one. Filling stops
            // when the batch is full or both sides run off the list. Example: visible channels 4
            // to 6 all missing with 5 slots give 4, 5, 6, 3, 7.
            if (channelInRequest > 0) {
                var a = 0
                while (true) {
                    if (channelInRequest < channelsPerRequest) {
                        if (viewPortChannelInSec - a >= 0) { // Prepend from left if possible
                            // ?.sparse != false is true for a null row and for a sparse row.
                            if ((localBroadcastChannels[channelDayIn + viewPortChannelInSec - a]?.sparse != false) && !channelsInRequest[channelDayIn + viewPortChannelInSec - a]) {
                                tmpRequestChannels!![channelInRequest++] = channels[viewPortChannelInSec - a]
                                channelsInRequest[channelDayIn + viewPortChannelInSec - a] = true
                                continue
                            }
                        }
                        if (viewPortChannelOut + a < channels.size) { // Append to right if possible
                            if ((localBroadcastChannels[channelDayIn + viewPortChannelOut + a]?.sparse != false) && !channelsInRequest[channelDayIn + viewPortChannelOut + a]) {
                                tmpRequestChannels!![channelInRequest++] = channels[viewPortChannelOut + a]
                                channelsInRequest[channelDayIn + viewPortChannelOut + a] = true
                            }
                            ++a
                            continue
                        }
                        if (viewPortChannelInSec - a >= 0) {
                            ++a
                            continue
                        }
                    }
                    // Request
                    calendar.timeInMillis = timeInAligned * 1000L
                    calendar.add(Calendar.DAY_OF_YEAR, day - dayIn)
                    val data: BroadcastData = BroadcastData.obtain(BroadcastData.TYPE_PROGRAM_BY_STATION, (calendar.timeInMillis / 1000L).toInt(), false, false, tmpRequestChannels!!, channelInRequest)!!
                    // Results already present in the obtained data are stored at once. The request
                    // is queued and listened to only when some rows are still outstanding.
                    if (updateData(data, data.outDone == data.inRowCount)) cursor.fireOnCursorRefresh()
                    if (data.outDone != data.inRowCount) {
                        datas.add(data)
                        data.addListener(this)
                        BroadcastFactory.enqueue(data)
                    } else { // Internal request is done, evaluate the same day again
                        // Together with the ++y below, this repeats the day with the rows just
                        // stored, so further channels can be batched.
                        --y
                        loadingThisDay = false
                    }
                    break
                }
            }
            // Once any day needs rows, loading stays true for the rest of the pass.
            if (loadingThisDay || loading) {
                loading = true
            }
            ++y
        }

        // Fill new work to request entry
        this.datas.clear()
        this.datas += datas

        if (loading != this.loading) {
            this.loading = loading
            fireOnLoadingChanged(this.loading)
        }
    }

    /**
     * Stores each non-null response row in the cell for its channel on the request's day. Returns
     * true when any cell received a different row object. The request flag is cleared for a new
     * complete row, or for any row once withRequestClear marks the final answer; sparse rows from
     * unfinished answers keep their flag. Rows for channels no longer in the list are ignored.
     */
    private fun updateData(data: BroadcastData, withRequestClear: Boolean): Boolean {
        val outRows = data.outRows ?: return false
        val channels: IntArray? = getChannels()
        val channelCount: Int = channels!!.size
        // First cell of the request's day.
        val index = TimeUtil.getRemoteDayDiff(timeInAlignedInternal, data.inDay) * channelCount
        val localBroadcastChannels = getLocalBroadcastChannels()
        val channelsInRequest = getChannelsInRequest()
        var result = false
        for (i in outRows.indices) {
            val channel = outRows[i] ?: continue
            val channelId = channel.channelId
            for (j in 0..<channelCount) {
                if (channels[j] == channelId) {
                    if (localBroadcastChannels[index + j] !== channel) {
                        result = true
                        localBroadcastChannels[index + j] = channel
                        if (!channel.sparse || withRequestClear) { // Remove from request only when is not sparse or final response received
                            channelsInRequest[index + j] = false
                        }
                    } else {
                        if (withRequestClear) { // Row already stored, remove from request when final response received
                            channelsInRequest[index + j] = false
                        }
                    }
                    break
                }
            }
        }
        return result
    }

    /**
     * Partial results keep the flags of sparse rows. refresh and a cursor refresh event follow
     * only when a cell changed. Requests already dropped by refresh are no longer in datas and are
     * ignored.
     */
    override fun onBroadcastDataStart(broadcastData: BroadcastData) {
        if (datas.indexOf(broadcastData) >= 0) {
            if (updateData(broadcastData, false)) {
                refresh()
                cursor.fireOnCursorRefresh()
            }
        }
    }

    override fun onBroadcastDataUpdate(broadcastData: BroadcastData) {
        if (datas.indexOf(broadcastData) >= 0) {
            if (updateData(broadcastData, false)) {
                refresh()
                cursor.fireOnCursorRefresh()
            }
        }
    }

    /**
     * Final callbacks remove the request from datas before storing, so the following refresh no
     * longer treats it as pending.
     */
    override fun onBroadcastDataDone(broadcastData: BroadcastData) {
        val index = datas.indexOf(broadcastData)
        if (index >= 0) {
            datas.removeAt(index)
            if (updateData(broadcastData, true)) {
                refresh()
                cursor.fireOnCursorRefresh()
            }
        }
    }

    /**
     * Reports msg through the cursor, then handles the request like a finished one.
     */
    override fun onBroadcastDataFailed(
        broadcastData: BroadcastData,
        msg: String?,
        state: Int
    ) {
        val index = datas.indexOf(broadcastData)
        if (index >= 0) {
            datas.removeAt(index)
            cursor.fireError(msg)
            if (updateData(broadcastData, true)) {
                refresh()
                cursor.fireOnCursorRefresh()
            }
        }
    }

    /**
     * Handled like a finished request, without reporting an error.
     */
    override fun onBroadcastDataCancelled(broadcastData: BroadcastData) {
        val index = datas.indexOf(broadcastData)
        if (index >= 0) {
            datas.removeAt(index)
            if (updateData(broadcastData, true)) {
                refresh()
                cursor.fireOnCursorRefresh()
            }
        }
    }

    /**
     * Listeners are called from the highest index down. If one removes itself from the list during
     * its call, the indexes still to be visited do not shift.
     */
    private fun fireOnViewPortChanged() {
        val l = cursor.cursorListeners
        for (i in l.indices.reversed()) l[i].onViewPortChanged()
    }

    private fun fireOnLoadingChanged(loading: Boolean) {
        val l = cursor.cursorListeners
        for (i in l.indices.reversed()) l[i].onLoadingChanged(loading)
    }

    /**
     * Returns null until both item sizes are set.
     */
    override fun iterator(): BroadcastIterator? {
        return if (hourSize == 0 || channelSize == 0) {
            null
        } else BroadcastIteratorImpl()
    }

    /**
     * Reports content regardless of what is loaded.
     */
    override fun isEmpty(): Boolean {
        return false
    }

    /**
     * Walks the visible channels from top to bottom, and for each one the broadcasts that overlap
     * the viewport time window. It looks in the row of the window's first day and also in the rows
     * of the day before and the day after. The window bounds are fixed when the iterator is
     * created. seek always runs one step ahead, so hasNext only has to check aTmpP.
     */
    @Suppress("LeakingThis")
    inner class BroadcastIteratorImpl : BroadcastIterator() {
        /**
         * Index of the current broadcast inside its row.
         */
        private var aTmpI: Int
        /**
         * Index of the current cell in the cache array: -1 before a row is chosen, -2 once
         * iteration is exhausted.
         */
        private var aTmpP: Int
        private var aTmpTimeIn: Int
        private var aTmpTimeOut: Int
        private var aTmpChannelIn: Int
        private var aTmpChannelOut: Int
        private var aTmpChannelCount: Int
        /**
         * Cache day index of the window's start day.
         */
        private var aTmpDayPos: Int
        private var aElement: BroadcastElement? = null

        init {
            aTmpI = 0
            aTmpP = -1
            aTmpChannelIn = viewPortChannelPosition / channelSize
            aTmpChannelOut = Math.min(viewPortChannelPosition + viewPortChannelSize - 1, contentChannelSize - 1) / channelSize
            // Reading hourViewPortPosition may place the viewport first. Pixels are converted to
            // seconds the same way as in refresh.
            aTmpTimeIn = (hourViewPortPosition * DateUtils.HOUR_IN_MILLIS / hourSize / 1000L + timeInInternal).toInt()
            aTmpTimeOut = (aTmpTimeIn + viewPortHourSize * 3600L / hourSize).toInt()
            aTmpChannelCount = getChannelCount()
            aTmpDayPos = TimeUtil.getRemoteDayDiff(timeInAlignedInternal, TimeUtil.alignRemoteDay(aTmpTimeIn))
            seek()
        }

        /**
         * Advances to the next broadcast to return by updating aTmpP, aTmpI and aTmpChannelIn, or
         * sets aTmpP to -2 when no visible channel has one left. It works on local copies and
         * writes them back at the end.
         */
        private fun seek() {
            if (aTmpP == -2) return
            val aTmpDayPos = aTmpDayPos
            var aTmpChannelsPerDay: Int
            val aTmpChannelCount = aTmpChannelCount
            var aTmpChannelIn = aTmpChannelIn
            val aTmpTimeIn = aTmpTimeIn
            val aTmpTimeOut = aTmpTimeOut
            var aTmpI = aTmpI
            var aTmpP = aTmpP
            val channels = getLocalBroadcastChannels()
            while (aTmpChannelIn <= aTmpChannelOut) {
                var i = 0
                // Continuing after a returned broadcast, the next one in the same row is taken if
                // it starts before the window end; otherwise the channel advances. When the row of
                // the first day or the day before is exhausted, the next day's row of the same
                // channel is tried. After that row the channel advances.
                if (aTmpP != -1) {
                    if (channels[aTmpP] != null) {
                        val broadcasts: List<Broadcast> = channels[aTmpP]!!.broadcasts
                        ++aTmpI
                        if (aTmpI < broadcasts.size) {
                            if (broadcasts[aTmpI].time < aTmpTimeOut) {
                                break
                            } else {
                                ++aTmpChannelIn
                            }
                        } else if (aTmpDayPos * aTmpChannelCount + aTmpChannelIn < aTmpP) { // Row of the next day done, continue with the next channel
                            ++aTmpChannelIn
                        } else { // Continue with the row of the next day
                            i = 2
                        }
                    } else {
                        ++aTmpChannelIn
                    }
                }
                var channelToView: BroadcastChannel? = null
                // Stops at the first of these rows holding a broadcast that covers the window
                // start or starts inside the window. The labelled continue leaves the loop with
                // channelToView set and aTmpI pointing at that broadcast.
                loopChannelDay@ while (channelToView == null && i < 3) { // current day, previous day, next day
                    // Cell offset of -channelCount for the day before and +channelCount for the
                    // day after.
                    aTmpChannelsPerDay = aTmpChannelCount * (if (i == 0) 0 else if (i == 1) -1 else 1)
                    aTmpP = aTmpDayPos * aTmpChannelCount + aTmpChannelIn + aTmpChannelsPerDay
                    if (aTmpP < 0 || aTmpP >= channels.size) {
                        ++i
                        continue
                    }
                    channelToView = channels[aTmpP] // channels row for day
                    if (channelToView == null) {
                        ++i
                        continue
                    }
                    val broadcasts: List<Broadcast> = channelToView.broadcasts // broadcasts row for channel and day
                    aTmpI = 0
                    while (aTmpI < broadcasts.size) {
                        val itemTime = broadcasts[aTmpI].time
                        val itemTimeEnd = broadcasts[aTmpI].timeEnd

                        // [itemTime - itemTimeEnd] contains aTmpTimeIn
                        if (itemTime <= aTmpTimeIn && itemTimeEnd > aTmpTimeIn) {
                            continue@loopChannelDay
                        }

                        // [aTmpTimeIn - aTmpTimeOut] intersection
                        if (itemTime < aTmpTimeOut && itemTime > aTmpTimeIn) {
                            continue@loopChannelDay
                        }
                        ++aTmpI
                    }

                    // Nothing in the current window for this row
                    channelToView = null
                    ++i
                }
                if (channelToView != null) {
                    break
                } else {
                    aTmpP = -1
                    aTmpI = 0
                    ++aTmpChannelIn
                }
            }
            // -2 marks the end and is the value hasNext checks.
            this.aTmpP = if (aTmpChannelIn <= aTmpChannelOut) aTmpP else -2
            this.aTmpI = aTmpI
            this.aTmpChannelIn = aTmpChannelIn
        }

        override fun hasNext(): Boolean {
            return aTmpP != -2
        }

        /**
         * Converts the broadcast at aTmpP and aTmpI into pixel positions relative to
         * timeInInternal, then seeks ahead for the next call. It reads the cell without checks, so
         * it only works while hasNext is true.
         */
        override fun next(): BroadcastElement {
            var result = aElement
            if (result == null) {
                result = BroadcastElement()
                result.channelSize = channelSize
            }
            val channels = localBroadcastChannels!!
            val row = channels[aTmpP]!!
            val broadcast = row.broadcasts[aTmpI]
            result.broadcast = broadcast
            result.channelPosition = aTmpChannelIn * channelSize
            // Example: hourSize 120 and a start 5400 s after timeInInternal give 1 * 120 + 1800 *
            // 120 / 3600 = 180.
            result.hourPosition = (broadcast.time - timeInInternal) / 3600 * hourSize + (broadcast.time - timeInInternal) % 3600 * hourSize / 3600
            result.hourPositionEnd = (broadcast.timeEnd - timeInInternal) / 3600 * hourSize + (broadcast.timeEnd - timeInInternal) % 3600 * hourSize / 3600
            // Taken from the duration alone, so integer rounding can make it differ by a pixel
            // from hourPositionEnd - hourPosition.
            result.hourSize = (broadcast.timeEnd - broadcast.time) * hourSize / 3600
            result.channelIn = aTmpChannelIn
            seek()
            return result
        }

        fun remove() {
            throw UnsupportedOperationException()
        }
    }

    companion object {
        /**
         * One visible broadcast with its pixel placement: the primary axis is time and the
         * secondary axis is the channel.
         */
        class BroadcastElement : IMatrixElement<Broadcast> {
            var channelSize = 0
            lateinit var broadcast: Broadcast
            var channelPosition = 0
            var hourPosition = 0
            var hourPositionEnd = 0
            var hourSize = 0
            var channelIn = 0

            /**
             * Returns horizontal (primary) view position start
             * @return horizontal (primary) view position start
             */
            override fun getPrimaryPosition(): Int {
                return hourPosition
            }

            /**
             * Returns horizontal (primary) view position end
             * @return horizontal (primary) view position end
             */
            override fun getPrimaryPositionEnd(): Int {
                return hourPositionEnd
            }

            /**
             * Returns horizontal (primary) view size
             * @return horizontal (primary) view size
             */
            override fun getPrimarySize(): Int {
                return hourSize
            }

            /**
             * Returns vertical (secondary) view position
             * @return vertical (secondary) view position
             */
            override fun getSecondaryPosition(): Int {
                return channelPosition
            }

            /**
             * Returns vertical (secondary) view size
             * @return vertical (secondary) view size
             */
            override fun getSecondarySize(): Int {
                return channelSize
            }

            /**
             * Returns the channel row of the item
             * @return the channel row of the item
             */
            override fun getItemRow(): Int {
                return channelIn
            }

            /**
             * Returns the broadcast of this element.
             * @return the broadcast of this element
             */
            override fun getItem(): Broadcast {
                return broadcast
            }

            override fun getItemId(): Long {
                return broadcast.id
            }
        }
    }
}
