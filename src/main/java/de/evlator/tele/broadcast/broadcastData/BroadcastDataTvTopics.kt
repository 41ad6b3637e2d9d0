/*
 * Describes a TV-topic broadcast request that is built through obtain and can be passed through a
 * Parcel. writeToParcel and createInstanceFromParcel form a pair that must list the same fields in
 * the same order. Completion is read from outDone, which this class never sets itself.
 */
package de.evlator.tele.broadcast.broadcastData

import android.os.Parcel
import de.evlator.tele.util.TimeUtil

@Suppress("DeprecatedCallableAddReplaceWith")
@Deprecated("Not in use")
class BroadcastDataTvTopics : BroadcastData() {
    override fun loadFast(): Boolean {
        return false
    }

    override fun load() {
        TODO("Not yet implemented")
    }

    override fun isDone(): Boolean {
        // Only the exact value 1 counts as done. Zero and any other value count as not done.
        return 1 == outDone
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
        out.writeInt(inDate)
        // A Boolean is written as one byte, 1 or 0. createInstanceFromParcel treats only byte 1 as
        // true.
        out.writeByte((if (inForDate) 1 else 0).toByte())
        out.writeInt(inTimeGroup)
        out.writeInt(inStationType)
        out.writeInt(inTvTopicId)
        // The order date, forDate, timeGroup, stationType, topic id, channels must match the
        // argument order of obtain in createInstanceFromParcel.
        BroadcastData.writeIntArray(out, inChannelIds)
    }

    override fun toString(): String {
        // Shows inDay, the day aligned in obtain, rather than the raw inDate.
        val day = inDay
        val tvTopicId = inTvTopicId
        val timeGroup = inTimeGroup
        val stationType = inStationType
        val channelIds = inChannelIds.contentToString()
        return """
        type:broadcastTvTopic
        day:$day
        tvTopic:$tvTopicId
        timeGroup:$timeGroup
        stationType:$stationType
        channels:$channelIds
        """.trimIndent()
    }

    companion object {
        const val TAG = "BroadcastDataTvTopics"

        @JvmStatic
        fun obtain(
            date: Int,
            forDate: Boolean = false,
            timeGroup: Int,
            stationType: Int,
            tvTopicId: Int,
            channelIds: IntArray = intArrayOf(),
        ): BroadcastDataTvTopics {
            // The channel array is copied so later edits by the caller do not reach the request.
            // The cast assumes addDataRequestExtras returns the object it was given.
            return (addDataRequestExtras(BroadcastDataTvTopics().apply {
                inRowsPerRequest = Int.MAX_VALUE
                inChannelIds = channelIds.copyOf()
                inRowCount = 1
                inForDate = forDate
                inType = TYPE_BROADCAST_TV_TOPICS
                inDate = date
                inDay = TimeUtil.alignLocalDay(date)
                inTimeGroup = timeGroup
                inStationType = stationType
                inTvTopicId = tvTopicId
                alive = true
            }) as BroadcastDataTvTopics).apply {
                // Here loadFast returns false and changes no fields.
                loadFast()
            }
        }

        @JvmStatic
        fun createInstanceFromParcel(source: Parcel) = obtain(
            source.readInt(),
            source.readByte() == 1.toByte(),
            source.readInt(),
            source.readInt(),
            source.readInt(),
            BroadcastData.createIntArray(source),
        )
    }
}
