/*
 * Defines the abstract base for one broadcast-data request, whose integer type constant picks both
 * the concrete subclass and how results are read back. Callers get an instance from the companion
 * obtain, fill the in-prefixed inputs, and hand it to BroadcastFactory through enqueue. Loading
 * work later fills the out-prefixed results, or stages replacements in the pending fields, which
 * fireUpdate copies into the live fields before notifying listeners. Listeners are held in one
 * list guarded by the object's monitor, and each fire method calls them from the last added to the
 * first. The companion also has Parcel helpers and a sort that orders rows by the time of each
 * row's current broadcast.
 */
package de.evlator.tele.broadcast.broadcastData

import android.os.Parcel
import android.util.Log

import androidx.annotation.IntDef

import de.evlator.tele.broadcast.AbstractBroadcastTask
import de.evlator.tele.broadcast.Broadcast
import de.evlator.tele.broadcast.BroadcastChannel
import de.evlator.tele.broadcast.BroadcastFactory
import de.evlator.tele.broadcast.IBroadcastDataListener
import de.evlator.tele.broadcast.IBroadcastLoadDirectionAdapter
import de.evlator.tele.session.Session
import de.evlator.tele.util.Helper
import de.evlator.tele.util.TimeUtil

import java.util.ArrayList
import java.util.Arrays

import kotlin.jvm.JvmStatic

/**
 * Subclasses supply isDone, loadFast and load, and are built through the type-specific obtain or
 * createInstanceFromParcel methods that the companion dispatches to.
 */
abstract class BroadcastData protected constructor() {
    /**
     * Task tied to this request; abort cancels it only while alive is true.
     */
    internal var task: AbstractBroadcastTask? = null
    /**
     * Guarded by synchronized(this) in the add, remove, clear and fire methods; recycle clears it
     * without taking that lock.
     */
    private val broadcastDataListener: MutableList<IBroadcastDataListener> = ArrayList()
    /**
     * Rejects null and a listener already in the list, and returns true only when the list grew.
     */
    fun addListener(l: IBroadcastDataListener?): Boolean {
        synchronized(this) {
            if (l != null && !broadcastDataListener.contains(l)) {
                broadcastDataListener.add(l)
                return true
            }
            return false
        }
    }

    /**
     * Returns false for null, otherwise whether the listener was actually found and removed.
     */
    fun removeListener(l: IBroadcastDataListener?): Boolean {
        synchronized(this) { return if (l == null) false else broadcastDataListener.remove(l) }
    }

    /**
     * Returns true whatever the list held before.
     */
    fun clearListeners(): Boolean {
        synchronized(this) { broadcastDataListener.clear() }
        return true
    }

    /**
     * Reset to null by both recycle and remove.
     */
    var loadDirectionAdapter: IBroadcastLoadDirectionAdapter? = null

    /**
     * Limits annotated ints to the TYPE_ constants in the companion; with SOURCE retention this
     * check exists only for tools and is gone at runtime.
     */
    @IntDef(
        TYPE_INVALID,
        TYPE_PROGRAM_BY_STATION,
        TYPE_CURRENT_NEXT,
        TYPE_BROADCAST_DETAIL,
        TYPE_HIGHLIGHTS_BY_DAY,
        TYPE_BROADCAST_LIST,
        TYPE_BROADCAST_GENRE,
        TYPE_BROADCAST_SEARCH,
        TYPE_HIGHLIGHTS_FULL,
        TYPE_PROGRAM_BY_DAY,
        TYPE_BROADCAST_TV_TOPICS,
        TYPE_BROADCAST_REMEMBER,
        TYPE_BROADCAST_DETAIL_LIST
    )
    @Retention(AnnotationRetention.SOURCE)
    annotation class BroadcastDataType

    /**
     * Chooses the branch taken by getChannelIdsByType, broadcastIdsByType and timesByType, and is
     * the first value written to a Parcel; fireUpdate may replace it from pendingType.
     */
    @BroadcastDataType
    var inType = TYPE_INVALID
    var inSearchTitle: String? = null
    var inSearchText: String? = null
    var inSearchPerson: String? = null
    var inSearchAll: String? = null
    /**
     * A value of -1 here and in inBroadcastId marks an id that has not been set.
     */
    var inChannelId = -1
    var inBroadcastId: Long = -1L
    var inGenreId = -1
    var inDate = 0
    var inForDate = false
    var inRowCount = 0
    var inTvTopicId = 0
    var inStationType = 0
    var inRowsPerRequest = 0
    var inDataRequestUrl: String? = null
    var inDataRequestUrlQS: String? = null
    var inDay = 0
    /**
     * These input arrays start empty rather than null, so the getters below can return them
     * directly without null checks.
     */
    var inBroadcastIds: LongArray = LongArray(0)
    var inDays: IntArray = IntArray(0)
    var inTimes: IntArray = IntArray(0)
    var inChannelIds: IntArray = IntArray(0)

    var tmpChannelIds: IntArray = IntArray(0)
    /**
     * One entry per result row; an entry may be null. The getters dereference this array with !!,
     * so it must not be null when they run.
     */
    var outRows: Array<BroadcastChannel?>? = BroadcastChannel.EMPTY
    /**
     * Parallel to outRows: entry i indexes into row i's broadcasts. getChannelIdsByType treats -1
     * or an index past the row's end as "no current broadcast".
     */
    var outRowPositions: IntArray? =
        IntArray(0) // the current index of each row
    var outRowChannelIds: IntArray? = IntArray(0)
    var outBroadcast: Broadcast? = null
    /**
     * Count of finished rows; isLoading compares it with inRowCount.
     */
    var outDone = 0
    var outRequestFinished = false
    var outLoadFastDone = false
    /**
     * Cleared by abort, fireCancelled and fireFailed; isLoading reports false while it is false.
     */
    var alive = false
    var inNeedFullData = false
    var inUseChannelIds: IntArray? = null
    var inEndTimes: IntArray = IntArray(0)
    var inTimeGroup = 0
    var subRememberList = false

    internal abstract fun isDone(): Boolean
    internal abstract fun loadFast(): Boolean
    internal abstract fun load()

    /**
     * Writes only when Android's Log.isLoggable allows DEBUG for this tag, so the message is
     * dropped at the default log level.
     */
    protected fun logMe(msg: String) {
        if (Log.isLoggable("Pit_BROADCAST_DATA", Log.DEBUG)) Log.println(Log.DEBUG, "Pit_BROADCAST_DATA", msg)
    }

    /**
     * Calls remove first so listeners still registered get the cancel callback before the list is
     * cleared. Row entries are nulled in place, so outRows keeps its length.
     */
    open fun recycle() {
        remove()
        outRows?.let { Arrays.fill(it, null) }
        broadcastDataListener.clear()
        loadDirectionAdapter = null
        outBroadcast = null
    }

    /**
     * Clears alive before calling cancel, so a second abort made while the first is still running
     * does nothing.
     */
    fun abort() {
        if (alive) {
            alive = false
            task?.cancel()
        }
    }

    /**
     * The size check comes before the do-while because its body always runs once, and with an
     * empty list the index -1 would throw. Calls run from the newest listener back to the oldest,
     * all under the object's lock.
     */
    fun fireCancelled() {
        synchronized(this) {
            alive = false
            var i = broadcastDataListener.size - 1
            if (i < 0) return
            do broadcastDataListener[i--].onBroadcastDataCancelled(this) while (i >= 0)
        }
    }

    /**
     * Passes msg and state through unchanged; alive is cleared first, so listeners already see
     * isLoading as false.
     */
    fun fireFailed(msg: String?, state: Int) {
        synchronized(this) {
            alive = false
            var i = broadcastDataListener.size - 1
            if (i < 0) return
            do broadcastDataListener[i--].onBroadcastDataFailed(this, msg, state) while (i >= 0)
        }
    }

    /**
     * Marks the request finished but leaves alive as it was, unlike the cancel and failure paths.
     */
    fun fireDone() {
        synchronized(this) {
            outRequestFinished = true
            var i = broadcastDataListener.size - 1
            if (i < 0) return
            do broadcastDataListener[i--].onBroadcastDataDone(this) while (i >= 0)
        }
    }

    /**
     * Changes no state; it only notifies the listeners.
     */
    fun fireStart() {
        synchronized(this) {
            var i = broadcastDataListener.size - 1
            if (i < 0) return
            do broadcastDataListener[i--].onBroadcastDataStart(this) while (i >= 0)
        }
    }

    /**
     * Each pending field that is not null replaces its live counterpart and is then reset to null,
     * so a staged value is applied exactly once; fields still null leave the live value alone.
     * Swapping and notifying happen under one lock, so another thread never sees a half-applied
     * set.
     */
    open fun fireUpdate() {
        synchronized(this) {
            if (pendingRows != null) {
                outRows = pendingRows!!
                pendingRows = null
            }
            if (pendingRowPositions != null) {
                outRowPositions = pendingRowPositions
                pendingRowPositions = null
            }
            if (pendingRowChannelIds != null) {
                outRowChannelIds = pendingRowChannelIds
                pendingRowChannelIds = null
            }
            if (pendingBroadcastIds != null) {
                inBroadcastIds = pendingBroadcastIds!!
                pendingBroadcastIds = null
            }
            if (pendingTimes != null) {
                inTimes = pendingTimes!!
                pendingTimes = null
            }
            if (pendingDays != null) {
                inDays = pendingDays!!
                pendingDays = null
            }
            if (pendingType != null) {
                inType = pendingType!!
                pendingType = null
            }
            if (pendingRowCount != null) {
                inRowCount = pendingRowCount!!
                pendingRowCount = null
            }
            if (pendingDone != null) {
                outDone = pendingDone!!
                pendingDone = null
            }
            if (pendingInChannelIds != null) {
                inChannelIds = pendingInChannelIds!!
                pendingInChannelIds = null
            }
            var i = broadcastDataListener.size - 1
            if (i < 0) return
            do broadcastDataListener[i--].onBroadcastDataUpdate(this) while (i >= 0)
        }
    }

    /**
     * Compares inDay with the start of the day that TimeUtil computes for the given time, so any
     * two times on the same aligned day give the same answer.
     */
    fun isSameRemoteDay(timeInSeconds: Int): Boolean {
        return inDay == TimeUtil.alignRemoteDay(timeInSeconds)
    }

    /**
     * Same check as isSameRemoteDay, but the day boundary comes from TimeUtil's local alignment.
     */
    fun isSameLocalDay(timeInSeconds: Int): Boolean {
        return inDay == TimeUtil.alignLocalDay(timeInSeconds)
    }

    /**
     * Example: alive with inRowCount 5 and outDone 3 gives true; once outDone reaches 5, or after
     * abort, it gives false.
     */
    val isLoading: Boolean
        get() = alive && outDone != inRowCount

    // *****************************************************************************
    // *** pending (i.e like 'remote control') state commands to update the main data
    // *****************************************************************************
    var pendingType: Int? = null
    var pendingRowCount: Int? = null
    /**
     * Replaces outRows as a whole, so its length may differ from the current rows.
     */
    var pendingRows: Array<BroadcastChannel?>? = null
    var pendingTimes: IntArray? = null
    var pendingRowPositions: IntArray? = null
    var pendingDone: Int? = null
    var pendingDays: IntArray? = null
    var pendingBroadcastIds: LongArray? = null
    var pendingInChannelIds: IntArray? = null
    var pendingRowChannelIds: IntArray? = null

    // *****************************************************************************
    // *** end of pending (i.e like 'remote control') commands
    // *****************************************************************************
    fun getChannelIdsByType(flat: Boolean): IntArray {
        // Search results return the inChannelIds array itself, not a copy, and only when at least
        // one row exists.
        if (inType == TYPE_BROADCAST_SEARCH) {
            return if (outRows!!.size != 0) inChannelIds else IntArray(0)
        }
        // A list request returns its input array directly, so a caller that changes the result
        // also changes this object's inChannelIds.
        if (inType == TYPE_BROADCAST_LIST) {
            return inChannelIds
        }
        // Needs exactly one row, already done. The result holds one channel id per broadcast in
        // that row, in row order, with duplicates kept. A station request without flat, or with
        // more rows, does not match here and ends up at the final branch.
        if ((inType == TYPE_HIGHLIGHTS_FULL || inType == TYPE_HIGHLIGHTS_BY_DAY || flat && inType == TYPE_PROGRAM_BY_STATION && inRowCount == 1) && inRowCount == 1 && outDone == 1
        ) {
            if (outRows!![0] == null) return IntArray(0)
            val broadcasts = outRows!![0]!!.broadcasts
            val channelIds = IntArray(broadcasts.size)
            run {
                var i = 0
                val l = broadcasts.size
                while (i < l) {
                    channelIds[i] = broadcasts[i].channelId
                    ++i
                }
            }
            return channelIds
        }
        // Takes one channel id per row, read from the broadcast at that row's position. Rows with
        // position -1, a null row, or a position past the row's end are skipped. Example:
        // positions [0, -1, 5] with row 2 holding 2 broadcasts keeps only row 0, so n is 1 and the
        // array is resized to length 1.
        if (inType == TYPE_CURRENT_NEXT || inType == TYPE_BROADCAST_GENRE) {
            return if (outRows!!.size != 0) {
                val channelIds = IntArray(outRows!!.size)
                var n = 0
                var i = 0
                val l = outRows!!.size
                while (i < l) {
                    if (outRowPositions!![i] == -1 ||
                        outRows!![i] == null ||
                        outRowPositions!![i] >= outRows!![i]!!.broadcasts.size
                    ) {
                        ++i
                        continue
                    }
                    channelIds[n++] = outRows!![i]!!.broadcasts[outRowPositions!![i]].channelId
                    ++i
                }
                Helper.resize(channelIds, n)
            } else IntArray(0)
        }
        // A station request that reaches here gets a copy of its inputs; every other type gets the
        // shared empty array.
        return if (inType == TYPE_PROGRAM_BY_STATION) {
            inChannelIds.clone()
        } else {
            Helper.EMPTY_INT_ARRAY
        }
    }

    /**
     * The list type returns its input ids. The row-based types return the id of each row's current
     * broadcast. A station request with a single row returns every id in that row, and all other
     * cases return an empty array.
     */
    val broadcastIdsByType: LongArray
        get() {
            if (inType == TYPE_BROADCAST_LIST) {
                return inBroadcastIds
            }
            // Unlike getChannelIdsByType, this branch also covers search and TV-topic requests,
            // and it handles bad rows by catching any Throwable, such as a null row or an
            // out-of-range position, then skipping that row.
            if ((inType == TYPE_CURRENT_NEXT || inType == TYPE_BROADCAST_GENRE ||
                        inType == TYPE_BROADCAST_SEARCH || inType == TYPE_BROADCAST_TV_TOPICS)
            ) {
                if (outRows!!.size != 0) {
                    var broadcastIds = LongArray(outRows!!.size)
                    var n = 0
                    var i = 0
                    while (i < outRows!!.size) {
                        try {
                            broadcastIds[n] =
                                outRows!![i]!!.broadcasts[outRowPositions!![i]].id
                            n++
                        } catch (ignored: Throwable) {
                        }
                        ++i
                    }
                    // Trims to the rows actually read; example: 4 rows with one skipped gives n =
                    // 3 and a new array of length 3.
                    if (n != broadcastIds.size) {
                        val tmp = LongArray(n)
                        System.arraycopy(broadcastIds, 0, tmp, 0, n)
                        broadcastIds = tmp
                    }
                    return broadcastIds
                }
                return Helper.EMPTY_LONG_ARRAY
            }
            var broadcastIds: LongArray = Helper.EMPTY_LONG_ARRAY
            // Only a station request with exactly one row gets its ids; any other state returns
            // the shared empty array.
            if (inType == TYPE_PROGRAM_BY_STATION && outRows!!.size == 1 && outRows!![0]!!.broadcasts != null) {
                broadcastIds = LongArray(outRows!![0]!!.broadcasts!!.size)
                var i = 0
                val l = outRows!![0]!!.broadcasts!!.size
                while (i < l) {
                    broadcastIds[i] = outRows!![0]!!.broadcasts!![i].id
                    ++i
                }
            }
            return broadcastIds
        }

    /**
     * Follows broadcastIdsByType branch for branch but reads time instead of id. For row-based
     * types the same rows are skipped, so the two results line up index by index.
     */
    val timesByType: IntArray
        get() {
            if (inType == TYPE_BROADCAST_LIST) {
                return inTimes
            }
            if ((inType == TYPE_CURRENT_NEXT || inType == TYPE_BROADCAST_GENRE
                        || inType == TYPE_BROADCAST_SEARCH || inType == TYPE_BROADCAST_TV_TOPICS)
            ) {
                if (outRows!!.size != 0) {
                    var times = IntArray(outRows!!.size)
                    var n = 0
                    var i = 0
                    while (i < outRows!!.size) {
                        try {
                            times[n] = outRows!![i]!!.broadcasts[outRowPositions!![i]].time
                            n++
                        } catch (ignored: Throwable) {
                        }
                        ++i
                    }
                    if (n != times.size) {
                        val tmp = IntArray(n)
                        System.arraycopy(times, 0, tmp, 0, n)
                        times = tmp
                    }
                    return times
                }
                return Helper.EMPTY_INT_ARRAY
            }
            var times: IntArray = Helper.EMPTY_INT_ARRAY
            if (inType == TYPE_PROGRAM_BY_STATION && outRows!!.size == 1 && outRows!![0]!!.broadcasts != null) {
                times = IntArray(outRows!![0]!!.broadcasts!!.size)
                var i = 0
                val l = outRows!![0]!!.broadcasts!!.size
                while (i < l) {
                    times[i] = outRows!![0]!!.broadcasts!![i].time
                    ++i
                }
            }
            return times
        }

    /**
     * Returns at once if BroadcastFactory reports it does not hold this object. Otherwise
     * listeners get the cancel callback before they are cleared, and only then is the object
     * handed back to the factory for removal.
     */
    fun remove() {
        if (!BroadcastFactory.hasData(this)) return
        fireCancelled()
        clearListeners()
        loadDirectionAdapter = null
        BroadcastFactory.remove(this)
    }

    /**
     * Queues this request with BroadcastFactory; the inputs should be set before this call.
     */
    fun enqueue() {
        BroadcastFactory.enqueue(this)
    }

    override fun toString(): String {
        throw IllegalAccessException("Missing implementation")
    }

    /**
     * createFromParcel reads this int first to pick the subclass, so the type must be the first
     * value in the parcel.
     */
    open fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(inType)
    }

    companion object {
        const val TAG = "BroadcastData"
        const val TYPE_INVALID = 0
        const val TYPE_PROGRAM_BY_STATION = 1
        const val TYPE_CURRENT_NEXT = 2
        const val TYPE_BROADCAST_DETAIL = 3
        const val TYPE_HIGHLIGHTS_BY_DAY = 4
        const val TYPE_BROADCAST_LIST = 5
        const val TYPE_BROADCAST_GENRE = 6
        const val TYPE_BROADCAST_SEARCH = 7
        const val TYPE_HIGHLIGHTS_FULL = 8
        const val TYPE_PROGRAM_BY_DAY = 9
        const val TYPE_BROADCAST_TV_TOPICS = 10
        const val TYPE_BROADCAST_REMEMBER = 11
        const val TYPE_BROADCAST_DETAIL_LIST = 12

        // - BroadcastData factory section -----------------------
        val EMPTY: Array<BroadcastData> = emptyArray()

        val EMPTY_LISTENER: Array<IBroadcastDataListener> = arrayOf()

        /**
         * Obtains a BroadcastData object of the given type.
         */
        @JvmStatic
        fun obtain(
            @BroadcastDataType type: Int,
            date: Int = -1,
            localDate: Boolean = false,
            forDate: Boolean = false,
            channelIds: IntArray = IntArray(0),
            channelIdsLength: Int = channelIds.size,
            broadcastId: Long = -1L,
            broadcast: Broadcast? = null,
            channelId: Int = -1,
            dateHint: Int = -1,
            needFullData: Boolean = true,
            genreId: Int = -2,
            searchTitle: String? = null,
            searchText: String? = null,
            searchPerson: String? = null,
            searchAll: String? = null,
            broadcastIds: LongArray = LongArray(0),
            timeGroup: Int = 0,
            stationType: Int = 0,
            tvTopicId: Int = 0,
        ): BroadcastData? {
            // Each branch forwards only the parameters its subclass uses and ignores the rest.
            // TYPE_INVALID and any value that is not a known constant throw IllegalStateException.
            return when (type) {
                TYPE_HIGHLIGHTS_FULL -> BroadcastDataHighlightsFull.obtain(date)
                TYPE_HIGHLIGHTS_BY_DAY -> BroadcastDataHighlightsByDay.obtain(date)
                TYPE_PROGRAM_BY_DAY -> BroadcastDataProgramByDay.obtain(
                    date,
                    channelId
                )
                TYPE_PROGRAM_BY_STATION -> BroadcastDataProgramByStation.obtain(
                    date,
                    localDate,
                    forDate,
                    channelIds,
                    channelIdsLength
                )
                TYPE_BROADCAST_DETAIL -> BroadcastDataDetail.obtain(
                    broadcastId,
                    broadcast,
                    channelId,
                    dateHint,
                    needFullData
                )
                TYPE_BROADCAST_DETAIL_LIST -> TODO("Missing impl")
                TYPE_BROADCAST_LIST -> BroadcastDataList.obtain(
                    broadcastIds
                )
                TYPE_BROADCAST_GENRE -> BroadcastDataProgramByGenre.obtain(
                    date,
                    localDate,
                    forDate,
                    channelIds,
                    genreId
                )
                TYPE_BROADCAST_SEARCH -> BroadcastDataSearch.obtain(
                    date,
                    localDate,
                    forDate,
                    channelIds,
                    channelIdsLength,
                    searchTitle,
                    searchText,
                    searchPerson,
                    searchAll
                )
                TYPE_CURRENT_NEXT -> BroadcastDataCurrentNext.obtain(
                    date,
                    localDate,
                    channelIds
                )
                TYPE_BROADCAST_REMEMBER -> BroadcastDataRemember.obtain()
                TYPE_BROADCAST_TV_TOPICS -> BroadcastDataTvTopics.obtain(
                    date,
                    forDate,
                    timeGroup,
                    stationType,
                    tvTopicId,
                    channelIds
                )
                TYPE_INVALID -> throw IllegalStateException("BroadcastDataType not set")
                else -> throw IllegalStateException("BroadcastDataType unknown")
            }
        }

        /**
         * Copies the Session's request URLs into the object and returns the same instance, so the
         * call can be chained after obtain.
         */
        @JvmStatic
        internal fun addDataRequestExtras(data: BroadcastData): BroadcastData {
            data.inDataRequestUrl = Session.dataRequestUrl
            data.inDataRequestUrlQS = Session.dataRequestUrlQS
            return data
        }

        // - Parcelable section --------------------------------------
        @JvmStatic
        fun createIntArray(source: Parcel): IntArray {
            // Reads a length prefix and then that many ints, the layout written by writeIntArray
            // when writeLength is true.
            return createIntArray(source, source.readInt())
        }

        @JvmStatic
        fun createIntArray(source: Parcel, length: Int): IntArray {
            // A negative length makes the IntArray constructor throw NegativeArraySizeException.
            val tmp = IntArray(length)
            for (i in 0 until length) {
                tmp[i] = source.readInt()
            }
            return tmp
        }

        @JvmStatic
        fun writeIntArray(out: Parcel, array: IntArray) {
            // Writes the whole array with its length first, to be read back by the one-argument
            // createIntArray.
            writeIntArray(out, array, array.size, true)
        }

        @JvmStatic
        fun writeIntArray(
            out: Parcel,
            array: IntArray,
            length: Int,
            writeLength: Boolean
        ) {
            // Without the prefix the reader must already know the count and call createIntArray
            // with it. A length larger than array.size throws when the loop indexes past the end.
            if (writeLength) {
                out.writeInt(length)
            }
            for (i in 0 until length) {
                out.writeInt(array[i])
            }
        }

        @JvmStatic
        fun createFromParcel(parcel: Parcel): BroadcastData? {
            // The first int picks the subclass that reads the rest of the parcel; a list request
            // is read by AbstractBroadcastDataList, and any type without a branch here throws.
            when (val type = parcel.readInt()) {
                TYPE_BROADCAST_GENRE -> return BroadcastDataProgramByGenre.createInstanceFromParcel(
                    parcel
                )
                TYPE_CURRENT_NEXT -> return BroadcastDataCurrentNext.createInstanceFromParcel(
                    parcel
                )
                TYPE_BROADCAST_DETAIL -> return BroadcastDataDetail.createInstanceFromParcel(
                    parcel
                )
                TYPE_PROGRAM_BY_STATION -> return BroadcastDataProgramByStation.createInstanceFromParcel(
                    parcel
                )
                TYPE_HIGHLIGHTS_BY_DAY -> return BroadcastDataHighlightsByDay.createInstanceFromParcel(
                    parcel
                )
                TYPE_HIGHLIGHTS_FULL -> return BroadcastDataHighlightsFull.createInstanceFromParcel(
                    parcel
                )
                TYPE_PROGRAM_BY_DAY -> return BroadcastDataProgramByDay.createInstanceFromParcel(
                    parcel
                )
                TYPE_BROADCAST_SEARCH -> return BroadcastDataSearch.createInstanceFromParcel(
                    parcel
                )
                TYPE_BROADCAST_TV_TOPICS -> return BroadcastDataTvTopics.createInstanceFromParcel(
                    parcel
                )
                TYPE_BROADCAST_LIST -> return AbstractBroadcastDataList.createInstanceFromParcel(
                    parcel
                )
                else -> throw IllegalStateException("Missing impl for BroadcastDataType = " + type)
            }
        }

        /**
         * Given a list of channels/broadcasts/positions/ids,
         * this function sorts all set channels in ascending time order.
         * Channels with the same time are ordered as in inChannelIds.
         */
        @JvmStatic
        fun sort(
            rowLength: Int, rows: MutableList<BroadcastChannel?>,
            rowPositions: MutableList<Int>,
            rowChannelIds: MutableList<Int>, inChannelIds: IntArray
        ) {
            // A selection-style pass over the first rowLength entries of three parallel lists,
            // keyed by the time of the broadcast each row's position points to. With zero or one
            // row there is nothing to order.
            if (rowLength <= 1) return
            var i = 0
            while (i < rowLength) {
                if (rows[i] == null) {
                    ++i
                    continue
                }
                /* find lowest time in row index range [i, rowLength[
				 * keep i as smallest index of this range and j the current cursor
				 */
                var minTime = rows[i]!!.broadcasts[rowPositions[i]].time
                // minLen counts rows tied at the running minimum and starts over at 1 whenever a
                // smaller time appears. Example: times [30, 10, 20, 10] from i = 0 end with
                // minTime 10, minIdx 1 and minLen 2.
                var minIdx = i
                var minLen = 1
                var tail = i
                var j = i + 1
                while (j < rowLength) {
                    if (rows[j] == null) {
                        ++j
                        continue
                    }
                    // map current row index to broadcast index
                    val broadcast =
                        rows[j]!!.broadcasts[rowPositions[j]]

                    // compare time with known min time to see if this is a new min time
                    if (minTime > broadcast.time) {
                        minTime = broadcast.time
                        minIdx = j
                        minLen = 1
                    } else if (minTime == broadcast.time) {
                        ++minLen
                        tail = j
                    }
                    ++j
                }

                /* move the rows with the found minimum time to the front of the range.
				 * We check for i != minIdx, in order to prevent unnecessary swap for the already sorted case
				 */if (i != minIdx || i + minLen - 1 != tail) {
                    // Scans forward from minIdx and moves each row that has the minimum time into
                    // i, i+1 and so on. Continuing the example: rows 0 and 1 swap, giving [10, 30,
                    // 20, 10], then rows 1 and 3 swap, giving [10, 10, 20, 30].
                    var aa = 0
                    j = minIdx
                    while (aa < minLen && j < rowLength) {
                        if (rows[j] == null) {
                            ++j
                            continue
                        }
                        // compare time with known min time
                        val broadcast =
                            rows[j]!!.broadcasts[rowPositions[j]]
                        if (broadcast.time != minTime) {
                            ++j
                            continue
                        }
                        // All three lists are swapped together, so each row keeps its own position
                        // and channel id.
                        val dummy = rows[i + aa]
                        rows[i + aa] = rows[j]
                        rows[j] = dummy
                        var dummyI = rowPositions[i + aa]
                        rowPositions[i + aa] = rowPositions[j]
                        rowPositions[j] = dummyI
                        dummyI = rowChannelIds[i + aa]
                        rowChannelIds[i + aa] = rowChannelIds[j]
                        rowChannelIds[j] = dummyI
                        aa++
                        ++j
                    }
                }
                // Tied rows are then ordered by where their channel appears in inChannelIds. For
                // each slot, any later tied row whose channel appears earlier in that list is
                // swapped in.
                if (minLen > 1) {
                    // in case of minLen > 1, sort again according inChannelIds order
                    val aa = i + minLen
                    minLen--
                    while (i < aa) {
                        if (rows[i] == null) {
                            ++i
                            minLen--
                            continue
                        }
                        val channelId =
                            rows[i]!!.broadcasts[rowPositions[i]].channelId
                        var ii = 0
                        // A channel missing from inChannelIds ends with ii equal to its size, so
                        // any listed channel comes before it.
                        while (ii < inChannelIds.size && inChannelIds[ii] != channelId) {
                            ii++
                        }
                        j = i + 1
                        while (j < aa) {
                            if (rows[j] == null) {
                                ++j
                                continue
                            }
                            val channelId2 =
                                rows[j]!!.broadcasts[rowPositions[j]].channelId
                            var jj = 0
                            // Searching only [0, ii) is enough, because the row belongs earlier
                            // only if its channel comes before the current one. Example:
                            // inChannelIds [5, 7, 9], current channel 9 (ii = 2), candidate 5
                            // gives jj = 0, so they swap.
                            while (jj < ii && inChannelIds[jj] != channelId2) {
                                jj++
                            }
                            if (jj < ii) {
                                // swap rows, then check the swapped row again
                                val tmp = rows[i]
                                rows[i] = rows[j]
                                rows[j] = tmp
                                val tmpI = rowPositions[i]
                                rowPositions[i] = rowPositions[j]
                                rowPositions[j] = tmpI
                                val tmpI2 = rowChannelIds[i]
                                rowChannelIds[i] = rowChannelIds[j]
                                rowChannelIds[j] = tmpI2
                                // After the swap, slot i holds the channel at rank jj. ii takes
                                // that rank so later candidates are compared against the new
                                // occupant.
                                --j
                                ii = jj
                            }
                            j++
                        }
                        minLen--
                        ++i
                    }
                }
                // With no tie, minLen is 1 here, so the next pass starts at the following row.
                i += minLen
            }
        }
    }
}
