/*
 * Callback for clicks on a channel or a day in the sidebar.
 */
package de.evlator.tele.ui

interface IOnMatrixViewSidebarClickListener {
	fun onChannelClicked(channelId: Int)

	fun onDayClicked(day: Int)
}
