/*
 * Cursor event callbacks with empty defaults, so implementers override only the ones they need.
 */
package de.evlator.tele.broadcast.matrix

public interface ICursorListener {
    public fun onViewPortChanged() {}
    public fun onCursorReset() {}
    public fun onCursorRefresh() {}
    public fun onLoadingChanged(loading: Boolean) {}
}
