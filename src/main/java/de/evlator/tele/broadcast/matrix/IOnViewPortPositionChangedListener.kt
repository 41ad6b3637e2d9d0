/*
 * Listener for view port moves, called from BroadcastMatrixCursor.fireOnViewPortPositionChanged;
 * its default does nothing.
 */
package de.evlator.tele.broadcast.matrix

public interface IOnViewPortPositionChangedListener {

    public fun onViewPortPositionChanged() {
    }

}
