/*
 * Listener for stall changes; its single callback does nothing by default.
 */
package de.evlator.tele.ui

interface IStallUpdateListener {
	fun onStallUpdateChanged(stall: Boolean) {
	}
}
