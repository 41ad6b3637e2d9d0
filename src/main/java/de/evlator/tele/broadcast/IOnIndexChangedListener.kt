/*
 * Reports a new index, its channel id and the dragging state; the default does nothing.
 */
package de.evlator.tele.broadcast

interface IOnIndexChangedListener {

    fun onIndexChanged(toIndex: Int, channelId: Int, whileDragging: Boolean) {}
}
