/*
 * Extends the cursor with a view port over two-axis content: callers configure unit and view port
 * sizes, move the view port by a delta, to a position or to an anchor, read positions and sizes
 * per axis, and iterate the elements. configure and the moves report a Boolean result.
 */
package de.evlator.tele.broadcast.matrix

public interface IMatrixCursor<T>: ICursor<T> {
    public fun addOnViewPortPositionChangedListener(listener: IOnViewPortPositionChangedListener?)
    public fun removeOnViewPortPositionChangedListener(listener: IOnViewPortPositionChangedListener?)

    public fun configure(primaryUnitSize: Int, secondaryUnitSize: Int, primaryViewPortSize: Int, secondaryViewPortSize: Int, primaryViewPortShift: Int): Boolean

    public fun moveViewPortBy(deltaPrimaryPosition: Int, deltaSecondaryPosition: Int): Boolean
    public fun moveViewPortTo(primaryPosition: Int, secondaryPosition: Int): Boolean
    public fun moveViewPortTo(anchor: ICursorAnchor): Boolean

    /**
     * Positions and sizes come in pairs per axis; BroadcastMatrixCursor maps primary to hours and
     * secondary to channels.
     */
    public val primaryViewPortPosition: Int
    public val secondaryViewPortPosition: Int
    public val primaryViewPortSize: Int
    public val secondaryViewPortSize: Int
    public val primaryContentSize: Int
    public val secondaryContentSize: Int

    public fun iterator(): IMatrixIterator<T>?

}
