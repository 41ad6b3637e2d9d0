/*
 * Presents broadcasts as a two-axis matrix, hours along the primary axis and channels along the
 * secondary one, with a movable view port over it. The cursor itself keeps only the attached
 * state, view port listeners and two reevaluation flags; most calls go through the impl getter to
 * a BroadcastMatrixCursorImpl that is built lazily and chosen by the query's isDaysPerChannel.
 * updateQuery only marks what changed, and the next impl access either reevaluates the current
 * implementation or replaces it. attach and detach reach whichever implementation exists, and a
 * new one is attached on creation while the cursor is attached.
 */
package de.evlator.tele.broadcast.matrix

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import de.evlator.tele.broadcast.Broadcast
import de.evlator.tele.model.AppConfig
import java.util.concurrent.CopyOnWriteArrayList

class BroadcastMatrixCursor() : BroadcastCursor(), IMatrixCursor<Broadcast> {

    /**
     * True between attach and detach; the impl getter reads it to attach an implementation created
     * while the cursor is already attached.
     */
    var attached = false

    /**
     * Null until impl is first read, and replaced there when its kind no longer matches the
     * query's isDaysPerChannel.
     */
    private var implementation: BroadcastMatrixCursorImpl? = null
    /**
     * Set by updateQuery when hasTime or getTimeRemote differ and cleared on the next impl access;
     * the channel flag below works the same way for changes of channel, channel group or user
     * group mode.
     */
    private var reevalImplTime = false
    private var reevalImplChannel = false

    /**
     * Copy-on-write, so a listener may add or remove listeners while being notified; each
     * notification walks a snapshot.
     */
    private val viewPortPositionChangedListener = CopyOnWriteArrayList<IOnViewPortPositionChangedListener>()

    /**
     * Reads nothing from the parcel, so the result behaves like a new cursor with no
     * implementation until impl is first used.
     */
    constructor(parcel: Parcel) : this() {
    }

    override fun addOnViewPortPositionChangedListener(listener: IOnViewPortPositionChangedListener?) {
        if (listener != null) {
            // Null is ignored and addIfAbsent keeps each listener at most once, so registering
            // twice still gives one callback per change.
            viewPortPositionChangedListener.addIfAbsent(listener)
        }
    }

    override fun removeOnViewPortPositionChangedListener(listener: IOnViewPortPositionChangedListener?) {
        if (listener != null) {
            viewPortPositionChangedListener.remove(listener)
        }
    }

    fun fireOnViewPortPositionChanged() {
        // asReversed walks from the last added listener back to the first, so newer listeners are
        // told first.
        for (listener in viewPortPositionChangedListener.asReversed()) {
            listener.onViewPortPositionChanged()
        }
    }

    // ICursor.

    override fun attach(context: Context?) {
        // The flag is set even when no implementation exists yet, so one built later by impl is
        // attached as it is created.
        attached = true
        implementation?.attach()
    }

    override fun detach() {
        attached = false
        implementation?.detach()
    }

    override fun isEmpty(): Boolean {
        // Like the other delegating members, this goes through impl, which may build or reevaluate
        // the implementation and therefore needs a query to be set.
        return impl.isEmpty()
    }

    override fun createAnchor(): ICursorAnchor? = impl.createAnchor()

    override fun distance(anchor: ICursorAnchor?): Int {
        return 0
    }

    // IMatrixCursor.

    override fun moveViewPortBy(deltaPrimaryPosition: Int, deltaSecondaryPosition: Int): Boolean = impl.moveViewPortBy(deltaPrimaryPosition, deltaSecondaryPosition)

    override fun moveViewPortTo(primaryPosition: Int, secondaryPosition: Int): Boolean = impl.moveViewPortTo(primaryPosition, secondaryPosition)

    public fun moveViewPortToTime(time: Int, flags: Int): Boolean = impl.moveViewPortToTime(time, flags)

    override fun moveViewPortTo(anchor: ICursorAnchor): Boolean = impl.moveViewPortTo(anchor)

    override fun configure(primaryUnitSize: Int, secondaryUnitSize: Int, primaryViewPortSize: Int, secondaryViewPortSize: Int, primaryViewPortShift: Int): Boolean =
        impl.configure(primaryUnitSize, secondaryUnitSize, primaryViewPortSize, secondaryViewPortSize, primaryViewPortShift)

    /**
     * In every getter below, primary maps to the implementation's hour axis and secondary to its
     * channel axis.
     */
    override val primaryViewPortPosition: Int
        get() = impl.hourViewPortPosition

    override val secondaryViewPortPosition: Int
        get() = impl.channelViewPortPosition

    override val primaryViewPortSize: Int
        get() = impl.hourViewPortSize

    override val secondaryViewPortSize: Int
        get() = impl.channelViewPortSize

    override val primaryContentSize: Int
        get() = impl.hourContentSize

    override val secondaryContentSize: Int
        get() = impl.channelContentSize

    public val nowViewPortPosition: Int
        get() = impl.nowViewPortPosition

    public fun getNextNowViewPortPositionChange(currentPosition: Int): Long {
        return impl.getNextNowViewPortPositionChange(currentPosition)
    }

    public val timeIn: Int
        get() = impl.timeIn

    public val timeOut: Int
        get() = impl.timeOut

    public fun getTimeAt(hourPosition: Int): Int = impl.getTimeAt(hourPosition)

    public fun getChannelId(index: Int): Int {
        return impl.getChannelId(index)
    }

    public fun getDay(index: Int): Int {
        return impl.getDay(index)
    }

    /**
     * Brings the implementation in line with the query before returning it: when none exists or a
     * flag is set, it fills a missing query time, drops an implementation of the wrong kind, then
     * reevaluates the kept one or builds a new one. Throws NullPointerException through !! when no
     * query is set.
     */
    val impl: BroadcastMatrixCursorImpl
        get() {
            var impl = this.implementation
            // The flags are copied before being cleared so reeval still learns which aspects
            // changed.
            val reevalT = reevalImplTime
            val reevalC = reevalImplChannel
            if (impl == null || reevalT || reevalC) {
                val query = query!!
                if (!query.hasTime) {
                    // Query time is in whole seconds, so a currentTimeMillis of 5_000 becomes 5.
                    query.setTime((System.currentTimeMillis() / 1_000).toInt(), false)
                }
                // Days per channel needs the by-day implementation, anything else the channel one;
                // a mismatch or a missing implementation leads to a new instance below.
                if (query.isDaysPerChannel && impl !is BroadcastMatrixCursorByDayImpl
                    || query.isDaysPerChannel.not() && impl !is BroadcastMatrixCursorChannelImpl
                ) {
                    impl = null
                }
                if (impl != null) {
                    // Clearing before reeval means a nested read of impl during reevaluation
                    // returns this implementation instead of reevaluating again.
                    reevalImplChannel = false
                    reevalImplTime = false
                    impl.reeval(reevalT, reevalC)
                } else {
                    impl = if (query.isDaysPerChannel) BroadcastMatrixCursorByDayImpl(this) else BroadcastMatrixCursorChannelImpl(this)
                    reevalImplChannel = false
                    reevalImplTime = false
                    // Set before attach: attach tells the view port listeners, which read the
                    // cursor again and would otherwise create yet another implementation.
                    this.implementation = impl
                    if (attached) {
                        impl.attach()
                    }
                }
                // Stores a kept implementation; for a new one it repeats the assignment made
                // before attach.
                this.implementation = impl
            }
            return impl
        }

    /**
     * Records which aspects changed and hands the new query to the base class, while an equal
     * query leaves everything as it was. The flags accumulate with ||, so two updates before the
     * next impl access still trigger both reevaluations. The current query must already be set, or
     * !! throws.
     */
    override fun updateQuery(query: BroadcastDataQuery) {
        val thisQuery = this.query!!
        if (query != thisQuery) {
            reevalImplChannel = reevalImplChannel || (query.channelId != thisQuery.channelId || query.channelGroupId != thisQuery.channelGroupId || query.isUserChannelGroupMode != thisQuery.isUserChannelGroupMode)
            reevalImplTime = reevalImplTime || (query.hasTime != thisQuery.hasTime || query.getTimeRemote != thisQuery.getTimeRemote)
            super.updateQuery(query)
        }
    }

    override fun iterator(): IMatrixIterator<Broadcast>? = impl.iterator()

    val channelsPerRequest: Int
        get() {
            // Read from AppConfig on every access rather than stored in the cursor.
            return AppConfig.rowsPerRequest
        }

    public companion object {
        /**
         * FLAG_CENTER and FLAG_TOP are distinct single-bit values.
         */
        const val FLAG_CENTER = 0x01

        const val FLAG_TOP = 0x02

        @JvmField
        public val CREATOR: Parcelable.Creator<BroadcastMatrixCursor> = object : Parcelable.Creator<BroadcastMatrixCursor> {

            override fun createFromParcel(source: Parcel): BroadcastMatrixCursor {
                return BroadcastMatrixCursor(source)
            }

            override fun newArray(size: Int): Array<BroadcastMatrixCursor?> {
                return arrayOfNulls<BroadcastMatrixCursor>(size)
            }
        }

        /**
         * Strategy behind the cursor: impl creates either the by-day or the per-channel subclass,
         * and the cursor forwards its matrix calls here with primary renamed to hour and secondary
         * to channel.
         */
        public abstract class BroadcastMatrixCursorImpl {

            public abstract fun attach()
            public abstract fun detach()

            public abstract fun isEmpty(): Boolean

            /**
             * At least one argument is true, because impl reaches this call on a kept
             * implementation only when a flag was set.
             */
            public abstract fun reeval(time: Boolean, channel: Boolean)

            public abstract fun createAnchor(): ICursorAnchor?

            public abstract fun moveViewPortBy(deltaHourPosition: Int, deltaChannelPosition: Int): Boolean
            public abstract fun moveViewPortTo(hourPosition: Int, channelPosition: Int): Boolean
            public abstract fun moveViewPortToTime(time: Int, flags: Int): Boolean
            public abstract fun moveViewPortTo(anchor: ICursorAnchor): Boolean

            /**
             * Receives the cursor's configure arguments in the same order: unit sizes, view port
             * sizes, then the hour shift.
             */
            public abstract fun configure(hourSize: Int, channelSize: Int, viewPortHourSize: Int, viewPortChannelSize: Int, hourPositionShift: Int): Boolean

            public abstract val hourViewPortPosition: Int
            public abstract val channelViewPortPosition: Int
            public abstract val hourViewPortSize: Int
            public abstract val channelViewPortSize: Int

            public abstract val hourContentSize: Int
            public abstract val channelContentSize: Int

            public abstract val nowViewPortPosition: Int
            public abstract fun getNextNowViewPortPositionChange(currentPosition: Int): Long

            public abstract val timeIn: Int
            public abstract val timeOut: Int

            public abstract fun getTimeAt(hourPosition: Int): Int

            public abstract fun iterator(): BroadcastIterator?

            public abstract fun getChannelId(index: Int): Int
            public abstract fun getDay(index: Int): Int
        }

        // Read-only iterator; remove() is generated to throw UnsupportedOperationException.
        public abstract class BroadcastIterator : IMatrixIterator<Broadcast>
    }

    // Parcelable.

    override fun describeContents(): Int {
        // No file descriptors are written, so the contents mask is 0.
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
    }
}
