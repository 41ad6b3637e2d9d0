/*
 * Describes a highlights-by-day data request for one day. The companion's obtain builds it with a
 * single row slot and the given date. Only that date crosses a Parcel; everything else is rebuilt
 * from it.
 */
package de.evlator.tele.broadcast.broadcastData

import android.os.Parcel
import de.evlator.tele.broadcast.BroadcastChannel
import de.evlator.tele.util.TimeUtil

@Deprecated("Not in use in current app")
class BroadcastDataHighlightsByDay : BroadcastData() {
    companion object {
        const val TAG = "BroadcastDataHighlightsByDay"

        @JvmStatic
        fun obtain(date: Int): BroadcastDataHighlightsByDay {
            return BroadcastDataHighlightsByDay().run {
                inRowsPerRequest = 1
                outRows = arrayOfNulls<BroadcastChannel>(1)
                // Row positions start at -1 rather than the IntArray default of 0.
                outRowPositions = IntArray(1).also { it.fill(-1) }
                inRowCount = 1
                inDate = date
                // The day is derived from the date by remote-day alignment, so it is recomputed
                // rather than parcelled.
                inDay = TimeUtil.alignRemoteDay(inDate)
                inType = TYPE_HIGHLIGHTS_BY_DAY
                alive = true

                (addDataRequestExtras(this) as BroadcastDataHighlightsByDay).also {
                    it.loadFast()
                }
            }
        }

        @JvmStatic
        fun createInstanceFromParcel(source: Parcel): BroadcastDataHighlightsByDay {
            // Only the date is read back; obtain rebuilds the day, the type and the row slots from
            // it.
            return obtain(source.readInt())
        }
    }

    override fun loadFast(): Boolean {
        TODO("Not yet implemented")
    }

    override fun load() {
        TODO("Not yet implemented")
    }

    override fun isDone(): Boolean {
        // Done only when outDone is exactly 1, so any other count reads as not done.
        return 1 == outDone
    }

    override fun toString(): String {
        return """
                type:highlightsByDay
                day:$inDay
                """.trimIndent()
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
        out.writeInt(inDate)
    }
}
