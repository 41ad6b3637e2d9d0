package de.evlator.tele.ui.highlights

/**
 * Views that mirror each other's vertical scroll. Each forwards its own pixel offset, and the
 * receiver maps it onto its own rows.
 */
interface ISiblingRemoteScrollView {
    /**
     * @param scrollToRows    scroll offset in px of the caller
     * @param ownRowHeight    target height in px for each row
     * @param caller  caller
     */
    fun remoteScrollTo(scrollToRows: Int, ownRowHeight: Int, caller: ISiblingRemoteScrollView)

    fun getRowHeight(): Int

    fun getElementsPerRow(): Int

    /**
     * Item counts per day, used by the receiver to map offsets. Null means none are available.
     */
    fun getBroadcastsPerDayAsArray(): IntArray?
}
