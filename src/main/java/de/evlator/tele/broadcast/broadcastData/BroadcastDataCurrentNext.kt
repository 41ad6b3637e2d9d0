/*
 * Describes a deprecated current/next request for a list of channels at one date. obtain sets up
 * one empty output row per channel. The parcel form holds only the date and the channel ids, which
 * createInstanceFromParcel passes back through obtain. Both loading methods throw
 * NotImplementedError.
 */
package de.evlator.tele.broadcast.broadcastData

import android.os.Parcel

import de.evlator.tele.model.AppConfig
import de.evlator.tele.util.TimeUtil

@Deprecated("Out of Date", ReplaceWith("BroadcastDataProgramByStation"))
class BroadcastDataCurrentNext : BroadcastData() {
    override fun isDone(): Boolean {
        return inRowCount <= outDone
    }

    override fun loadFast(): Boolean {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    override fun load() {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    /**
     * Stores the already remote-mapped inDate, so the reader passes localDate false and the date
     * is not mapped twice.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
        out.writeInt(inDate)
        writeIntArray(out, inChannelIds)
    }

    override fun toString(): String {
        val inChannelIdsString = inChannelIds.contentToString()
        return """
                 type:currentNext
                 time:$inDate
                 channels:$inChannelIdsString
                 """.trimIndent()
    }

    companion object {
        const val TAG = "BroadcastDataCurrentNext"

        @JvmStatic
        fun createInstanceFromParcel(source: Parcel): BroadcastDataCurrentNext? {
            return obtain(source.readInt(), false, createIntArray(source))
        }

        @JvmStatic
        fun obtain(
                date: Int,
                localDate: Boolean = false,
                channelIds: IntArray
        ): BroadcastDataCurrentNext {

            val obj = BroadcastDataCurrentNext()
            obj.inRowsPerRequest = if (AppConfig.rowsPerRequest > 0) AppConfig.rowsPerRequest else Int.MAX_VALUE
            obj.inType = TYPE_CURRENT_NEXT
            // The input is cloned, and outRowChannelIds then shares that same copy, so later
            // changes to the caller's array do not reach this object.
            obj.inChannelIds = channelIds.clone()
            obj.outRowChannelIds = obj.inChannelIds
            // Every row position starts at -1 and every row starts empty.
            obj.outRowPositions = IntArray(channelIds.size) { -1 }
            obj.outRows = arrayOfNulls(channelIds.size)
            obj.inRowCount = channelIds.size
            if (localDate) {
                // Only a local date is mapped; inDay below is aligned from the remote inDate.
                obj.inDate = TimeUtil.mapTimeByFieldsFromLocalToRemote(date)
            } else {
                obj.inDate = date
            }
            obj.inDay = TimeUtil.alignRemoteDay(obj.inDate)
            obj.alive = true
            val result = addDataRequestExtras(obj) as BroadcastDataCurrentNext
            result.loadFast()
            return result
        }
    }
}
