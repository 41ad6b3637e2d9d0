/*
 * Paired start and end callbacks for a data load, both no-ops by default.
 */
package de.evlator.tele.broadcast

interface IOnDataLoadListener {
    fun onDataLoadStarted() {}
    fun onDataLoadEnded() {}
}
