/*
 * Holds a channel id, its broadcast list and a sparse flag. sparse() returns this channel if it is
 * already sparse; otherwise it returns a new sparse channel that shares the same list object and
 * leaves genres at -1.
 */
package de.evlator.tele.broadcast

class BroadcastChannel(
    val channelId: Int,
    val sparse: Boolean,
) {
    var broadcasts: MutableList<Broadcast> = mutableListOf()

    var genres = -1

    fun sparse(): BroadcastChannel {
        if (sparse) {
            return this
        }

        val channel = BroadcastChannel(channelId, true)
        channel.broadcasts = broadcasts

        return channel
    }

    override fun toString(): String {
        return "[channelId=${channelId}, isSparse=${sparse}]"
    }

    companion object {
        const val TAG = "BroadcastChannel"

        val EMPTY = emptyArray<BroadcastChannel?>()
    }
}
