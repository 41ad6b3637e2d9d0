/*
 * Reports a change in emptiness as a flag and does nothing unless overridden.
 */
package de.evlator.tele.broadcast

interface IOnEmptyListener {
    fun onEmptyChanged(empty: Boolean) {}
}
