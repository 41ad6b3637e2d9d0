/*
 * Computes a load direction for a BroadcastData, packed into an Int whose top bit is an expand
 * flag and whose lower 31 bits hold a position; 0 means invalid.
 */
package de.evlator.tele.broadcast

import de.evlator.tele.broadcast.broadcastData.BroadcastData

interface IBroadcastLoadDirectionAdapter {
    companion object {
        const val LOAD_DIRECTION_INVALID = 0

        const val LOAD_DIRECTION_FLAG_EXPAND = (1 shl 31)

        const val LOAD_DIRECTION_FLAG_MASK = LOAD_DIRECTION_FLAG_EXPAND

        const val LOAD_DIRECTION_POSITION_MASK = 0x7fffffff
    }

    fun calculateLoadDirection(broadcastData: BroadcastData?): Int
}
