/*
 * Builds a list data source from the saved watch items. obtain sorts the items, then copies each
 * item's id, channel, start, end and local start day into parallel arrays that share one index. It
 * leaves one null row and a position of -1 per item, to be filled in later.
 */
package de.evlator.tele.broadcast.broadcastData

import de.evlator.tele.model.AppConfig
import de.evlator.tele.organizer.WatchItem
import de.evlator.tele.organizer.WatchItemManager
import de.evlator.tele.util.TimeUtil

internal class BroadcastDataRemember : AbstractBroadcastDataList() {

	protected override val tag: String
		get() = TAG

	companion object {

		const val TAG = "BroadcastDataRemember"

		fun obtain(): BroadcastDataRemember {
			val instance = BroadcastDataRemember()
			val rowsPerPage = AppConfig.rowsPerRequest.let { if (it <= 0) Int.MAX_VALUE else it }
			instance.inRowsPerRequest = rowsPerPage
			instance.subRememberList = true
			instance.inType = TYPE_BROADCAST_LIST
			// sort() is applied to the list returned by WatchItemManager.items before any item is
			// read, so array index i follows the sorted order.
			val rawList = WatchItemManager.items.apply { sort() }
			instance.inRowCount = rawList.size
			instance.inChannelIds = IntArray(rawList.size)
			// Both fields refer to the same array, so a write through either one is seen through
			// the other.
			instance.outRowChannelIds = instance.inChannelIds
			instance.inBroadcastIds = LongArray(rawList.size)
			instance.inTimes = IntArray(rawList.size)
			instance.inDays = IntArray(rawList.size)
			instance.inEndTimes = IntArray(rawList.size)
			for (i in rawList.indices) {
				val item: WatchItem = rawList[i]
				instance.inBroadcastIds[i] = item.id
				instance.inChannelIds[i] = item.channelId
				instance.inDays[i] = TimeUtil.alignLocalDay(item.startTime)
				instance.inTimes[i] = item.startTime
				instance.inEndTimes[i] = item.endTime
			}
			instance.outRows = arrayOfNulls(rawList.size)
			// A position of -1 marks a row that has not been filled yet.
			instance.outRowPositions = IntArray(rawList.size).apply { fill(-1) }
			instance.alive = true

			return (addDataRequestExtras(instance) as BroadcastDataRemember).also {
				it.loadFast()
			}
		}

	}

	override fun toString(): String {
		return """
                 type:broadcastRemember
                 broadcasts:${inBroadcastIds.contentToString()}
                 channels:${inChannelIds.contentToString()}
                 """.trimIndent()
	}

}
