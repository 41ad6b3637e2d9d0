/*
 * Finds a channel's broadcast at, before or after a time, optionally relative to a position. Each
 * lookup writes into a caller-supplied BroadcastTarget and returns a Boolean.
 */
package de.evlator.tele.broadcast

interface IBroadcastProvider {
    /**
     * Open and mutable, so one target can be reused across lookups or extended.
     */
    open class BroadcastTarget {
        var broadcast: Broadcast? = null

        var maybeLoading = false
    }

    fun getBroadcastAtByTime(channelId: Int, time: Int, target: BroadcastTarget): Boolean

    fun getBroadcastBeforeByTime(channelId: Int, time: Int, target: BroadcastTarget): Boolean

    fun getBroadcastAfterByTime(channelId: Int, time: Int, target: BroadcastTarget): Boolean

    fun getBroadcastAtByPos(channelId: Int, pos: Int, time: Int, target: BroadcastTarget): Boolean

    fun getBroadcastBeforeByPos(channelId: Int, pos: Int, time: Int, target: BroadcastTarget): Boolean

    fun getBroadcastAfterByPos(channelId: Int, pos: Int, time: Int, target: BroadcastTarget): Boolean

    fun getBroadcastIdx(channelId: Int, time: Int, bc: Broadcast?): Int
}
