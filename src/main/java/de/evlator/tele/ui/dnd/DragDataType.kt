/*
 * Three distinct Int codes naming kinds of drag payload for the deprecated drag-and-drop classes.
 */
package de.evlator.tele.ui.dnd

@Deprecated("Use RecyclerItemDnD classes instead")
interface DragDataType {
	companion object {
		const val DRAG_DATA_TYPE_CHANNEL: Int = 1
		const val DRAG_DATA_TYPE_CHANNELGROUP_CHANNEL: Int = 2
		const val DRAG_DATA_TYPE_CHANNELGROUP: Int = 3
	}
}
