/*
 * Builds a request for a fixed set of broadcast ids with one row per id, and flattens the loaded
 * rows back into a single list. The loading itself comes from AbstractBroadcastDataList. obtain
 * only sizes the arrays, sets the configured page size and calls loadFast before returning.
 */
package de.evlator.tele.broadcast.broadcastData

import de.evlator.tele.broadcast.Broadcast
import de.evlator.tele.model.AppConfig

import java.util.Arrays
import kotlin.jvm.JvmStatic

class BroadcastDataList : AbstractBroadcastDataList() {


    override val tag: String get() {
        return "BroadcastDataList"
    }


    /**
     * Returns the broadcasts of all loaded rows as a single list.
     */
    fun getBroadcastsAsList(): MutableList<Broadcast?> {
        // Null rows and rows without broadcasts add nothing, so the list can be shorter than the
        // id array; entries follow row order.
        val l = mutableListOf<Broadcast?>()

        //
        // add broadcast information
        if (null != outRows) {
            for (row in outRows!!) {
                row?.broadcasts?.forEach {
                    l.add(it)
                }
            }
        }
        return l
    }


    override fun toString(): String {
        return """
            type:broadcastList
            broadcasts:${Arrays.toString(inBroadcastIds)}
            """.trimIndent()
    }


    // ================================================================================

    companion object {

        const val TAG = "BroadcastDataList"


        // ================================================================================
        // obtain object
        // ================================================================================

        @JvmStatic
        fun obtain(broadcastIds: LongArray): BroadcastDataList {

            //
            // create data object
            val data = BroadcastDataList().apply {

                // A page size of zero or less disables paging, e.g. -1 becomes Int.MAX_VALUE while
                // 20 stays 20.
                this.inRowsPerRequest = AppConfig.rowsPerRequest.let { perPage ->
                    if (perPage <= 0) Int.MAX_VALUE else perPage
                }

                val rowCount = broadcastIds.size

                this.inType = TYPE_BROADCAST_LIST
                this.inChannelIds = IntArray(rowCount)
                // Both fields point to one array, so a write through either is seen in both; every
                // entry starts at 0.
                this.outRowChannelIds = this.inChannelIds
                // The ids are copied, so later changes to the caller's array do not reach this
                // request.
                this.inBroadcastIds = broadcastIds.copyOf()
                this.inDays = IntArray(rowCount)
                this.inTimes = IntArray(rowCount)
                this.outRows = arrayOfNulls(rowCount)
                // -1 marks each row as not yet placed.
                this.outRowPositions = IntArray(rowCount) { -1 }
                this.inRowCount = rowCount
                this.alive = true

            }.let {
                BroadcastData.addDataRequestExtras(it) as BroadcastDataList
            }

            //
            // initialise data object
            data.loadFast()

            return data
        }

    }

}
