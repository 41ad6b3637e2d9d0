/*
 * Holds a scrollable viewport over one channel's programme laid out as a grid, with hours along
 * the primary axis and day rows along the secondary axis; the base class's channel-named members
 * refer to days here. attach fixes a 24-hour window from the server's current day, and refresh
 * then obtains a BroadcastData for the query's channel, listens to it and queues it for loading.
 * When the data is done, its days and rows are copied in and reconfigure replays the last
 * configure call, so the content sizes follow the new day count. The viewport position is worked
 * out lazily on the first read of hourViewPortPosition, from a pending anchor or by centring on
 * the query time. iterator walks the broadcasts that fall inside the visible days and visible time
 * span.
 */
package de.evlator.tele.broadcast.matrix

import android.text.format.DateUtils
import de.evlator.httpx.HttpClient
import de.evlator.tele.broadcast.Broadcast
import de.evlator.tele.broadcast.BroadcastChannel
import de.evlator.tele.broadcast.BroadcastFactory
import de.evlator.tele.broadcast.IBroadcastDataListener
import de.evlator.tele.broadcast.broadcastData.BroadcastData
import de.evlator.tele.util.TimeUtil
import java.util.Arrays
import java.util.Calendar

/**
 * Receives BroadcastData callbacks and forwards changes to the listeners registered on cursor.
 */
internal class BroadcastMatrixCursorByDayImpl(private val cursor: BroadcastMatrixCursor) : BroadcastMatrixCursor.Companion.BroadcastMatrixCursorImpl(), IBroadcastDataListener {

    /**
     * Number of days and hours the window covers; attach sets 1 and 24, and contentHourSize is
     * hourSize times the hour count.
     */
    private var timeDaysInternal = 0
    private var timeHoursInternal = 0

    /**
     * Window start in epoch seconds (multiplied by 1000 wherever milliseconds are needed);
     * timeOutInternal is the end.
     */
    private var timeInInternal = 0
    private var timeInAlignedInternal = 0

    private var timeOutInternal = 0
    private var timeOutAlignedInternal = 0

    /**
     * Loading state last reported to listeners; fireOnLoadingChanged runs only when this flips.
     */
    private var loading = false
    /**
     * Current request; refresh discards it and obtains a new one when its channel no longer
     * matches the query.
     */
    private var data: BroadcastData? = null
    /**
     * One BroadcastChannel per day row, taken from data.outRows; row i pairs with tmpDays[i].
     */
    private var localBroadcastChannels: Array<BroadcastChannel?>? = null
    /**
     * Days of the rows from data.inDays; their count is the number of rows.
     */
    private var tmpDays: IntArray? = null
    /**
     * Anchor received before the viewport position was set; the hourViewPortPosition getter
     * applies it and clears it.
     */
    private var pendingAnchor: BroadcastMatrixAnchor? = null

    /**
     * Size of one hour column and one day row, as passed to configure; refresh and iterator do
     * nothing while they are 0.
     */
    private var hourSize = 0
    private var daySize = 0
    private var contentHourSize = 0
    private var contentDaySize = 0
    private var viewPortHourSize = 0
    private var viewPortDaySize = 0

    /**
     * Positions of the viewport's leading edge on each axis. The shift is subtracted in addition
     * to half the viewport when centring. viewPortPositionIsSet stays false until the
     * hourViewPortPosition getter has computed a first position.
     */
    private var viewPortHourPosition = 0
    private var viewPortDayPosition = 0
    private var viewPortHourPositionShift = 0
    private var viewPortPositionIsSet = false

    private fun getDays(): IntArray? {
        return tmpDays
    }

    /**
     * 0 while no days have been loaded.
     */
    private val daysCount: Int
        private get() {
            val days = getDays()
            return days?.size ?: 0
        }

    /**
     * Returns the cached rows while their length equals timeDaysInternal * daysCount (with one
     * window day, just the day count). Otherwise it allocates and stores a new all-null array of
     * that length.
     */
    private fun getLocalBroadcastChannels(): Array<BroadcastChannel?> {
        val oldRows = localBroadcastChannels
        if (oldRows != null && oldRows.size == timeDaysInternal * daysCount) {
            return oldRows
        }
        val newRows = arrayOfNulls<BroadcastChannel>(timeDaysInternal * daysCount)
        for (i in newRows.indices) {
            newRows[i] = null
        }
        localBroadcastChannels = newRows
        return newRows
    }

    /**
     * Aligns the window to the server's current day and the day after it, so it covers 24 hours.
     * contentDaySize is 0 here until days arrive, since daysCount counts loaded days.
     */
    override fun attach() {
        val atMidnight = HttpClient.getServerTimeInt()
        timeInInternal = TimeUtil.alignRemoteDay(atMidnight)
        timeInAlignedInternal = TimeUtil.alignRemoteDay(timeInInternal)
        timeOutInternal = TimeUtil.alignRemoteDay(atMidnight + 24 * 3600)
        timeOutAlignedInternal = TimeUtil.alignRemoteDay(timeOutInternal)
        timeDaysInternal = 1
        timeHoursInternal = 24
        contentDaySize = daysCount * daySize
        refresh()
        if (hourSize >= 0) {
            fireOnViewPortChanged()
        }
    }

    /**
     * Removes the data request and drops the rows and days, so the next refresh starts a new
     * request.
     */
    override fun detach() {
        localBroadcastChannels = null
        tmpDays = null
        data?.remove()
        data = null
    }

    /**
     * time only clears the set flag, so the next hourViewPortPosition read re-centres or applies
     * an anchor. channel also resets the day position and days, and restarts the request through
     * detach and attach when the cursor is attached.
     */
    override fun reeval(time: Boolean, channel: Boolean) {
        if (time) {
            viewPortPositionIsSet = false
        }
        if (channel) {
            viewPortDayPosition = 0
            tmpDays = null
            if (cursor.attached) {
                detach()
                attach()
            }
        }
    }

    /**
     * A pending anchor is returned first, so an anchor that has not been applied yet survives
     * being saved again. Otherwise it snapshots the current sizes and positions, or returns null
     * while they are unknown.
     */
    override fun createAnchor(): ICursorAnchor? {
        val pendingAnchor: BroadcastMatrixAnchor? = this.pendingAnchor
        if (pendingAnchor != null) {
            return pendingAnchor
        }
        return if (hourSize > 0 && daySize > 0) {
            BroadcastMatrixAnchor(hourSize, viewPortHourPosition, daySize, viewPortDayPosition)
        } else null
    }

    /**
     * Before the position is set, the anchor is only stored and true is returned. With equal sizes
     * the positions are used as they are. Otherwise whole units are scaled by the size ratio and
     * the remainder proportionally, e.g. hourPos 250 at hourSize 100 becomes 2 * 60 + 50 / 100 *
     * 60 = 150 at hourSize 60. Any other anchor type returns false.
     */
    override fun moveViewPortTo(anchor: ICursorAnchor): Boolean {
        if (anchor is BroadcastMatrixAnchor) {
            if (!viewPortPositionIsSet) {
                pendingAnchor = anchor
                return true
            }
            if (hourSize == anchor.hourSize && daySize == anchor.channelSize) {
                pendingAnchor = null
                return moveViewPortTo(anchor.hourPos, anchor.channelPos)
            }
            val hp: Int = if (0 < anchor.hourPos % anchor.hourSize) {
                anchor.hourPos / anchor.hourSize * hourSize + ((anchor.hourPos % anchor.hourSize).toFloat() / anchor.hourSize * hourSize).toInt()
            } else {
                anchor.hourPos / anchor.hourSize * hourSize
            }
            val cp: Int = if (0 < anchor.channelPos % anchor.channelSize) {
                anchor.channelPos / anchor.channelSize * daySize + ((anchor.channelPos % anchor.channelSize).toFloat() / anchor.channelSize * daySize).toInt()
            } else {
                anchor.channelPos / anchor.channelSize * daySize
            }
            pendingAnchor = null
            return moveViewPortTo(hp, cp)
        }
        return false
    }

    /**
     * -1 when the cursor is detached or has no query; refresh does nothing in that case.
     */
    private val channelId: Int
        private get() {
            var channelId = -1
            if (cursor.attached) {
                val query = cursor.query
                if (null != query) {
                    channelId = query.channelId
                }
            }
            return channelId
        }

    /**
     * Arguments of the most recent configure call, replayed by reconfigure when the day data
     * changes.
     */
    private data class ReConfigureData(val hourSize: Int, val channelSize: Int, val viewPortHourSize: Int, val viewPortChannelSize: Int, val hourPositionShift: Int)

    private var reconfigureData: ReConfigureData? = null

    /**
     * Zeroes every size and position first, so each comparison in configure sees a change and
     * recomputes content sizes with the current day count. It also clears the set flag, so the
     * next read re-centres. It does nothing before configure has been called once.
     */
    private fun reconfigure() {
        reconfigureData?.let {
            hourSize = 0
            viewPortHourSize = 0
            viewPortHourPosition = 0
            daySize = 0
            viewPortDaySize = 0
            viewPortDayPosition = 0
            viewPortPositionIsSet = false
            configure(it.hourSize, it.channelSize, it.viewPortHourSize, it.viewPortChannelSize, it.hourPositionShift)
        }
    }

    /**
     * Returns true when any size or viewport value changed. The channel-named parameters set the
     * day axis. Listeners hear onViewPortChanged before the position change.
     */
    override fun configure(hourSize: Int, channelSize: Int, viewPortHourSize: Int, viewPortChannelSize: Int, hourPositionShift: Int): Boolean {
        reconfigureData = ReConfigureData(hourSize, channelSize, viewPortHourSize, viewPortChannelSize, hourPositionShift)

        var result = false
        var viewPortPositionChanged = false
        var viewPortHourSizeChanged = false
        var viewPortDaySizeChanged = false
        var hourViewPortPosition = viewPortHourPosition
        var dayViewPortPosition = viewPortDayPosition
        viewPortHourPositionShift = hourPositionShift
        // Recompute sizes based on column & line widths
        if (this.hourSize != hourSize) {
            // With 24 window hours and hourSize 60, the content is 1440 wide.
            contentHourSize = hourSize * timeHoursInternal
            if (viewPortPositionIsSet) {
                // Compute viewport position
                hourViewPortPosition = (hourViewPortPosition / this.hourSize * hourSize + hourViewPortPosition % this.hourSize)
                if (hourViewPortPosition + viewPortHourSize > contentHourSize) {
                    // clamp to content
                    hourViewPortPosition = contentHourSize - viewPortHourSize
                }
            }
            this.hourSize = hourSize
            result = true
        }
        if (this.viewPortHourSize != viewPortHourSize) {
            this.viewPortHourSize = viewPortHourSize
            if (viewPortPositionIsSet && contentHourSize - viewPortHourSize < hourViewPortPosition) {
                // clamp to content
                hourViewPortPosition = contentHourSize - viewPortHourSize
            }
            viewPortHourSizeChanged = true
        }
        // Clamping to content minus viewport goes negative when the viewport is wider than the
        // content, so 0 wins.
        if (hourViewPortPosition < 0) {
            hourViewPortPosition = 0
        }
        // A moved position also counts as a viewport change, so both notifications fire.
        if (viewPortHourPosition != hourViewPortPosition) {
            viewPortHourPosition = hourViewPortPosition
            viewPortPositionChanged = true
            viewPortHourSizeChanged = true
        }
        if (this.daySize != channelSize) {
            // 0 until days are loaded, because daysCount counts loaded days.
            contentDaySize = daysCount * channelSize
            if (viewPortPositionIsSet) {
                // Compute viewport position
                dayViewPortPosition = (dayViewPortPosition / this.daySize * channelSize + dayViewPortPosition % this.daySize)
                if (dayViewPortPosition + viewPortChannelSize > contentDaySize) {
                    dayViewPortPosition = contentDaySize - viewPortChannelSize
                    viewPortDaySizeChanged = true
                }
            }
            this.daySize = channelSize
            result = true
        }
        if (this.viewPortDaySize != viewPortChannelSize) {
            this.viewPortDaySize = viewPortChannelSize
            if (viewPortPositionIsSet) {
                // this.daySize already equals channelSize or is unchanged here, so this expression
                // gives the position back unchanged; only the clamp below has an effect.
                dayViewPortPosition = (dayViewPortPosition / this.daySize * channelSize + dayViewPortPosition % this.daySize)
                if (dayViewPortPosition + viewPortChannelSize > contentDaySize) {
                    dayViewPortPosition = contentDaySize - viewPortChannelSize
                }
            }
            viewPortDaySizeChanged = true
        }
        if (dayViewPortPosition < 0) {
            dayViewPortPosition = 0
        }
        if (this.viewPortDayPosition != dayViewPortPosition) {
            viewPortDayPosition = dayViewPortPosition
            viewPortPositionChanged = true
            viewPortDaySizeChanged = true
        }
        if (viewPortHourSizeChanged || viewPortDaySizeChanged) {
            fireOnViewPortChanged()
        }
        if (viewPortPositionChanged) {
            cursor.fireOnViewPortPositionChanged()
        }
        return result || viewPortHourSizeChanged || viewPortDaySizeChanged
    }

    /**
     * The channel-named getters below report the day axis.
     */
    override val hourContentSize: Int
        get() = contentHourSize
    override val channelContentSize: Int
        get() = contentDaySize
    override val hourViewPortSize: Int
        get() = viewPortHourSize
    override val channelViewPortSize: Int
        get() = viewPortDaySize
    override val hourViewPortPosition: Int
        get() {
            if (!viewPortPositionIsSet) {
                // Returns 0 without setting the flag while sizes are unknown, so a later read
                // computes the real position.
                if (hourSize <= 0 || viewPortHourSize <= 0) {
                    return 0
                }
                // A query time of 0 is replaced by the server's current time before use.
                var nowInServerTimeZone = cursor.query!!.getTimeRemote
                if (nowInServerTimeZone == 0) {
                    cursor.query!!.setTime(HttpClient.getServerTimeInt(), true)
                    nowInServerTimeZone = cursor.query!!.getTimeRemote
                }
                val atMidnightInServerTimeZone = TimeUtil.alignRemoteDay(dateInMillis = HttpClient.getServerTime()) * 1000L
                if (atMidnightInServerTimeZone == -1L) {
                    return 0
                }
                val atMidnight = (atMidnightInServerTimeZone / 1000).toInt()
                // Brings the query's clock time onto today's date within the day, as
                // constrainToViewPort describes.
                val now = constrainToViewPort(nowInServerTimeZone, atMidnight, atMidnight + 24 * 3600)
                if (null != pendingAnchor) {
                    // Scales the stored anchor in the same way as moveViewPortTo(anchor), on both
                    // axes.
                    pendingAnchor?.let { anchor ->
                        if (anchor.hourSize != hourSize) {
                            // Align to hour
                            viewPortHourPosition = anchor.hourPos / anchor.hourSize * hourSize
                            if (0 < anchor.hourPos % anchor.hourSize) {
                                viewPortHourPosition += ((anchor.hourPos % anchor.hourSize).toFloat() / anchor.hourSize * hourSize).toInt()
                            }
                        } else {
                            viewPortHourPosition = anchor.hourPos
                        }
                        if (anchor.channelSize != daySize) {
                            // Align to day
                            viewPortDayPosition = anchor.channelPos / anchor.channelSize * daySize
                            if (0 < anchor.channelPos % anchor.channelSize) {
                                viewPortDayPosition += ((anchor.channelPos % anchor.channelSize).toFloat() / anchor.channelSize * daySize).toInt()
                            }
                        } else {
                            viewPortDayPosition = anchor.channelPos
                        }
                    }
                    pendingAnchor = null
                } else {
                    // Converts seconds since midnight to a position: at 14:30 with hourSize 60, hh
                    // = 14 * 60 = 840 and mm = 1800 * 60 / 3600 = 30. With a viewport of 600 and
                    // shift 0 the position is 870 - 300 = 570.
                    val hh = (now - atMidnight) / 3600 * hourSize
                    val mm = (now - atMidnight) % 3600 * hourSize / 3600
                    // Centralize
                    viewPortHourPosition = hh + mm - (viewPortHourSize / 2 + viewPortHourPositionShift)
                }
                if (viewPortHourPosition + viewPortHourSize > contentHourSize) {
                    // clamp to content
                    viewPortHourPosition = contentHourSize - viewPortHourSize
                }
                if (viewPortHourPosition < 0) {
                    viewPortHourPosition = 0
                }
                // Set before refresh; if refresh then loads new days, reconfigure clears the flag
                // again and the next read recomputes the position.
                viewPortPositionIsSet = true

                // Refresh after viewport set
                refresh()

                // After refresh
                cursor.fireOnViewPortPositionChanged()
            }
            return viewPortHourPosition
        }

    /**
     * Position of the current server time, e.g. 2.5 hours after timeIn with hourSize 60 gives 150.
     * It returns Int.MIN_VALUE while the server time is not known.
     */
    override val nowViewPortPosition: Int
        get() = (HttpClient.getServerTime().let { if (0 < it) ((it - timeInInternal * 1000.toLong()) * hourSize / DateUtils.HOUR_IN_MILLIS).toInt() else Int.MIN_VALUE})

    /**
     * Returns milliseconds until the now position next needs redrawing. While now is still before
     * the viewport, it returns the time left until now reaches the viewport start. If
     * currentPosition lags behind now, it returns 0 for an immediate update. While the next
     * position is still visible, it returns the time until now reaches it. Otherwise it returns
     * Long.MIN_VALUE. With hourSize 60, one position equals 60000 ms.
     */
    override fun getNextNowViewPortPositionChange(currentPosition: Int): Long {
        val serverNowAsHourAt = HttpClient.getServerTime()
        if (serverNowAsHourAt <= 0) {
            return Long.MIN_VALUE
        }
        val dh = serverNowAsHourAt - timeInInternal * 1000.toLong()
        val now = (dh * hourSize / DateUtils.HOUR_IN_MILLIS).toInt()
        return if (now <= viewPortHourPosition) {
            viewPortHourPosition * DateUtils.HOUR_IN_MILLIS / hourSize - dh
        } else if (currentPosition < now) {
            0L
        } else if (currentPosition + 1 < viewPortHourPosition + viewPortHourSize) {
            (currentPosition + 1) * DateUtils.HOUR_IN_MILLIS / hourSize - dh
        } else {
            Long.MIN_VALUE
        }
    }

    override val channelViewPortPosition: Int
        get() = viewPortDayPosition

    override fun moveViewPortToTime(time: Int, flags: Int): Boolean {
        // Reading the getters first may initialise the viewport; the method still returns false if
        // that did not happen.
        val oldHourPosition = hourViewPortPosition
        val oldDayPosition = channelViewPortPosition
        if (!viewPortPositionIsSet) {
            return false
        }
        val tin = constrainToViewPort(time, timeInInternal, timeOutInternal)
        // Same conversion as getTimeAt in reverse: 9000 s after timeIn with hourSize 60 gives 2 *
        // 60 + 30 = 150.
        val newHourPosition = (tin - timeInInternal) / 3600 * hourSize + ((tin - timeInInternal) % 3600 / 3600.0f * hourSize).toInt()
        val newDayPosition = oldDayPosition
        // Flag bit 1 centres the time, with the same offset as the initial centring; bit 2 moves
        // to the first day row by cancelling the current day position.
        val toLeft = (flags and 1) != 0
        val hourShift: Int = if (toLeft) -(viewPortHourSize / 2 + viewPortHourPositionShift) else 0
        val toDayTop = (flags and 2) != 0
        val daytShift: Int = if (toDayTop) -oldDayPosition else 0
        return moveViewPortTo(newHourPosition + hourShift, newDayPosition + daytShift)
    }

    /**
     * Moves the clock time of time onto the remote calendar date of at, dropping seconds. Times
     * before 05:30 go to the next date, so a day runs from 05:30 to 05:30. The result is clamped
     * into [at, out]. Example, on a day without a clock change and out = at + 86400: 14:00 gives
     * at + 50400, and 03:00 gives at + 97200, which is clamped to out.
     */
    private fun constrainToViewPort(time: Int, at: Int, out: Int): Int {
        val now: Calendar = TimeUtil.remoteCalendarInstance
        now.timeInMillis = at * 1000L
        val calendarTimeRemote: Calendar = TimeUtil.remoteCalendarInstance
        calendarTimeRemote.timeInMillis = time * 1000L
        calendarTimeRemote[Calendar.SECOND] = 0
        calendarTimeRemote[Calendar.MILLISECOND] = 0
        calendarTimeRemote[Calendar.YEAR] = now[Calendar.YEAR]
        calendarTimeRemote[Calendar.MONTH] = now[Calendar.MONTH]
        calendarTimeRemote[Calendar.DAY_OF_MONTH] = now[Calendar.DAY_OF_MONTH]
        // times before 05:30 belong to the following calendar day
        if (calendarTimeRemote[Calendar.HOUR_OF_DAY] < 5 || calendarTimeRemote[Calendar.HOUR_OF_DAY] == 5 && calendarTimeRemote[Calendar.MINUTE] < 30) {
            calendarTimeRemote.add(Calendar.DAY_OF_MONTH, 1)
        }
        var m = (calendarTimeRemote.timeInMillis / 1000).toInt()
        if (m < at) {
            m = at
        } else if (m > out) {
            m = out
        }
        return m
    }

    /**
     * A zero delta returns false without reading the getters; otherwise reading them may
     * initialise the viewport before the move.
     */
    override fun moveViewPortBy(deltaHourPosition: Int, deltaChannelPosition: Int): Boolean {
        if (deltaHourPosition == 0 && deltaChannelPosition == 0) {
            return false
        }
        val oldHourPosition = hourViewPortPosition
        val oldDayPosition = channelViewPortPosition
        return viewPortPositionIsSet && moveViewPortTo(oldHourPosition + deltaHourPosition, oldDayPosition + deltaChannelPosition)
    }

    /**
     * Clamps to the content, first the upper bound and then 0, so content smaller than the
     * viewport ends at 0. It refreshes and notifies only when the position really changes.
     */
    override fun moveViewPortTo(hourPosition: Int, channelPosition: Int): Boolean {
        val oldHourPosition = hourViewPortPosition
        val oldDayPosition = channelViewPortPosition
        if (!viewPortPositionIsSet) {
            return false
        }
        var hp = hourPosition
        var cp = channelPosition
        if (hp + viewPortHourSize > contentHourSize) {
            hp = contentHourSize - viewPortHourSize
        }
        if (hp < 0) {
            hp = 0
        }
        if (cp + viewPortDaySize > contentDaySize) {
            cp = contentDaySize - viewPortDaySize
        }
        if (cp < 0) {
            cp = 0
        }
        if (oldHourPosition != hp || oldDayPosition != cp) {
            viewPortHourPosition = hp
            viewPortDayPosition = cp
            refresh()
            cursor.fireOnViewPortPositionChanged()
            return true
        }
        return false
    }

    override val timeIn: Int get() {
        return timeInInternal
    }

    override val timeOut: Int get() {
        return timeOutInternal
    }

    /**
     * Inverse of the position mapping: position 150 with hourSize 60 gives timeIn + 2 * 3600 + 30
     * / 60 * 3600 = timeIn + 9000. It returns 0 while hourSize is unknown.
     */
    override fun getTimeAt(hourPosition: Int): Int {
        return if (hourSize > 0) {
            (timeInInternal + hourPosition / hourSize * 3600 + (hourPosition % hourSize).toFloat() / hourSize * 3600).toInt()
        } else 0
    }

    /**
     * Rows are days here, so every call throws.
     */
    override fun getChannelId(index: Int): Int {
        throw IllegalStateException("Not used in days by channel")
    }

    /**
     * Returns -1 for a negative index or one past the loaded days.
     */
    override fun getDay(index: Int): Int {
        if (index < 0) {
            return -1
        }
        val days: IntArray? = getDays()
        return if (days != null && days.size > index) {
            days[index]
        } else -1
    }

    /**
     * Needs hourSize > 0 and a channel id. The request is for the remote date that matches the
     * local clock time now.
     */
    private fun refresh() {
        if (hourSize > 0) {
            val channelId: Int = channelId
            if (-1 != channelId) {
                var data: BroadcastData? = data
                if (data != null && data.inChannelId != channelId) {
                    data.remove()
                    data = null
                }
                // A request that already exists reports its own loading state; a new one counts as
                // loading only if it is not already done.
                var loading = data != null && data.isLoading
                if (data == null) {
                    val remoteCalendarInstance: Calendar = TimeUtil.remoteCalendarInstance
                    remoteCalendarInstance.timeInMillis = TimeUtil.mapTimeByFieldsFromLocalToRemote((System.currentTimeMillis() / 1000).toInt()).toLong()
                    data = BroadcastData.obtain(BroadcastData.TYPE_PROGRAM_BY_DAY, (remoteCalendarInstance.timeInMillis / 1000).toInt(), channelId = channelId)!!
                    this.data = data
                    if (data != null) {
                        // Listeners hear a cursor refresh at once if the new request already has
                        // rows or is done.
                        if (updateData(data, data.isDone())) {
                            cursor.fireOnCursorRefresh()
                        }
                        if (!data.isDone()) {
                            data.addListener(this)
                            BroadcastFactory.enqueue(data)
                            loading = true
                        }
                    }
                }
                // Loading is recomputed on every call from whether the current data is still
                // loading.
                if (loading != this.loading) {
                    this.loading = loading
                    fireOnLoadingChanged(loading)
                }
                if (data != null && data.isDone()) {
                    // Arrays.equals compares element by element, so reconfigure runs only when the
                    // days or rows differ in content, not merely because they are different array
                    // objects.
                    if (!Arrays.equals(tmpDays, data.inDays) || !Arrays.equals(localBroadcastChannels, data.outRows)) {
                        tmpDays = data.inDays
                        localBroadcastChannels = data.outRows
                        reconfigure()
                    }
                }
            }
        }
    }

    /**
     * True when rows exist or the caller passes isDone; the done, failed and cancelled callbacks
     * pass true, so they always refresh.
     */
    private fun updateData(data: BroadcastData, isDone: Boolean): Boolean {
        return data.outRows != null || isDone
    }

    override fun onBroadcastDataStart(broadcastData: BroadcastData) {
        // The identity check ignores callbacks from a request that refresh or detach has already
        // replaced.
        if (broadcastData === this.data) {
            if (updateData(broadcastData, false)) {
                refresh()
                cursor.fireOnCursorRefresh()
            }
        }
    }

    override fun onBroadcastDataUpdate(broadcastData: BroadcastData) {
        if (broadcastData === this.data) {
            if (updateData(broadcastData, false)) {
                refresh()
                cursor.fireOnCursorRefresh()
            }
        }
    }

    override fun onBroadcastDataDone(broadcastData: BroadcastData) {
        if (broadcastData === this.data) {
            if (updateData(broadcastData, true)) {
                refresh()
                cursor.fireOnCursorRefresh()
            }
        }
    }

    override fun onBroadcastDataFailed(broadcastData: BroadcastData, msg: String?, state: Int) {
        if (broadcastData === this.data) {
            // The error is reported before the refresh, and a refresh follows even without rows.
            cursor.fireError(msg)
            if (updateData(broadcastData, true)) {
                refresh()
                cursor.fireOnCursorRefresh()
            }
        }
    }

    override fun onBroadcastDataCancelled(broadcastData: BroadcastData) {
        if (broadcastData === this.data) {
            if (updateData(broadcastData, true)) {
                refresh()
                cursor.fireOnCursorRefresh()
            }
        }
    }

    /**
     * Notifies listeners from the last one to the first.
     */
    private fun fireOnViewPortChanged() {
        val listeners = cursor.cursorListeners
        var i = listeners.size - 1
        while (0 <= i) {
            listeners[i].onViewPortChanged()
            i--
        }
    }

    private fun fireOnLoadingChanged(loading: Boolean) {
        val listeners = cursor.cursorListeners
        var i = listeners.size - 1
        while (0 <= i) {
            listeners[i].onLoadingChanged(loading)
            i--
        }
    }

    /**
     * Returns null until both sizes are known; each call returns a new iterator built from the
     * current viewport.
     */
    override fun iterator(): BroadcastMatrixCursor.Companion.BroadcastIterator? {
        return if (hourSize == 0 || daySize == 0) {
            null
        } else BroadcastIteratorImpl()
    }

    /**
     * Always false, even before any days are loaded.
     */
    override fun isEmpty(): Boolean
        = false

    companion object {
        /**
         * One mutable element per iterator, refilled by each next call. The primary axis is hours
         * and the secondary axis is days; getItemRow gives the day row.
         */
        class BroadcastElement : IMatrixElement<Broadcast> {
            lateinit var broadcast: Broadcast
            var dayPosition = 0
            var hourPosition = 0
            var hourPositionEnd = 0
            var daySize = 0
            var hourSize = 0
            var dayIn = 0

            override fun getPrimaryPosition(): Int {
                return hourPosition
            }

            override fun getPrimaryPositionEnd(): Int {
                return hourPositionEnd
            }

            override fun getPrimarySize(): Int {
                return hourSize
            }

            override fun getSecondaryPosition(): Int {
                return dayPosition
            }

            override fun getSecondarySize(): Int {
                return daySize
            }

            override fun getItemId(): Long {
                return broadcast.id
            }

            override fun getItem(): Broadcast {
                return broadcast
            }

            override fun getItemRow(): Int {
                return dayIn
            }
        }
    }

    /**
     * aTmpP is the current day row, -1 before the first seek and -2 once exhausted; aTmpI is the
     * broadcast index within that row. aTmpDayIn and aTmpDayOut bound the visible rows, and
     * aTmpTimeIn and aTmpTimeOut bound the visible span in epoch seconds. The day count is
     * captured when the iterator is built.
     */
    inner class BroadcastIteratorImpl constructor() : BroadcastMatrixCursor.Companion.BroadcastIterator() {
        private var aElement: BroadcastElement? = null
        private var aTmpP = -1
        private var aTmpI = -1
        private var aTmpDayCount = daysCount
        private var aTmpDayIn = 0
        private var aTmpDayOut = 0

        private var aTmpTimeIn = 0
        private var aTmpTimeOut = 0

        override fun hasNext(): Boolean {
            return aTmpP != -2
        }

        /**
         * Returns the same element instance on every call, so a caller that keeps one must copy it
         * before calling next again. It fills the element from the current row and index and then
         * seeks ahead.
         */
        override fun next(): BroadcastElement {
            if (aElement == null) {
                aElement = BroadcastElement()
                aElement!!.daySize = daySize
            }
            val channels = localBroadcastChannels!!
            val channel = channels[aTmpP]!!
            val broadcast = channel.broadcasts[aTmpI]
            val days = tmpDays!!
            val day = days[aTmpP]
            aElement!!.broadcast = broadcast
            aElement!!.dayPosition = aTmpDayIn * daySize
            // Converts the duration to a size: 90 minutes with hourSize 60 gives 5400 * 60 / 3600
            // = 90.
            aElement!!.hourSize = (broadcast.timeEnd - broadcast.time) * hourSize / 3600
            aElement!!.dayIn = aTmpDayIn
            aElement!!.hourPosition = broadcast.getRelativeStartPositionInWindow(day, timeInInternal, timeOutInternal, hourSize)
            aElement!!.hourPositionEnd = aElement!!.hourPosition + aElement!!.hourSize
            seek()
            return aElement!!
        }

        fun remove() {
            throw UnsupportedOperationException()
        }

        /**
         * Advances to the next broadcast running inside the viewport, or marks the end with -2.
         */
        private fun seek() {
            var p = aTmpP
            if (p == -2) {
                return
            }
            var aTmpDayIn = this.aTmpDayIn
            val aTmpTimeIn = this.aTmpTimeIn
            val aTmpTimeOut = this.aTmpTimeOut
            var i = aTmpI + 1
            // Unlike next, this goes through getLocalBroadcastChannels, which replaces the rows
            // with an all-null array when their length does not match the day count.
            val channels: Array<BroadcastChannel?> = getLocalBroadcastChannels()
            val days: IntArray? = getDays()
            var channel: BroadcastChannel? = null
            while (aTmpDayIn <= aTmpDayOut) {
                p = -1
                // -1 marks a fresh row, so the scan starts at its first broadcast.
                if (-1 == i) {
                    i = 0
                }
                if (aTmpDayIn >= 0 && aTmpDayIn < channels.size) {
                    channel = channels[aTmpDayIn]
                    if (channel != null) {
                        val m: List<Broadcast> = channel.broadcasts
                        while (i < m.size) {
                            val broadcast = m[i]
                            // The first broadcast that runAtRelativeTimeHourMin accepts for this
                            // row's day and the visible span stops the scan; running off the end
                            // marks the row as having nothing visible.
                            if (broadcast.runAtRelativeTimeHourMin(days!![aTmpDayIn], aTmpTimeIn, aTmpTimeOut)) {
                                break
                            }
                            i++
                        }
                        if (i == m.size) {
                            channel = null
                        }
                    }
                }
                if (channel != null) {
                    p = aTmpDayIn
                    break
                }
                // Day is empty, try the next one
                aTmpDayIn++
                i = -1
            }

            // Leaving the loop past aTmpDayOut ends iteration; hasNext then reports false.
            aTmpP = if (aTmpDayIn <= aTmpDayOut) p else -2
            aTmpI = i
            this.aTmpDayIn = aTmpDayIn
        }

        /**
         * Init cursor, build positioning factors
         */
        init {
            // No loaded days means the iterator starts out exhausted.
            if (aTmpDayCount == 0) {
                aTmpP = -2
            } else {
                aTmpP = -1
                val dayPosition = viewPortDayPosition
                val size = daySize
                // Reading the getter may compute the initial viewport position as a side effect.
                val hourPosition = hourViewPortPosition
                val hourSizeL = hourSize.toLong()
                // Turns the position into seconds: position 570 at hourSize 60 starts 34200 s
                // after timeIn, and a viewport of 600 ends 36000 s later.
                aTmpTimeIn = (hourPosition * DateUtils.HOUR_IN_MILLIS / hourSizeL / 1000L + timeInInternal).toInt()
                aTmpTimeOut = (aTmpTimeIn + viewPortHourSize * 3600L / hourSizeL).toInt()
                aTmpDayIn = dayPosition / size
                // The visible rows, capped at the last content row: with daySize 100, position
                // 150, viewport 300 and content 400, rows 1 to min(449, 399) / 100 = 3.
                aTmpDayOut = Math.min(dayPosition + viewPortDaySize - 1, contentDaySize - 1) / size
                seek()
            }
        }
    }
}
