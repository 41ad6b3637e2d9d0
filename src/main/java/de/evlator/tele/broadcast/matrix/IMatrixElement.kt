/*
 * One matrix cell: its primary start, end and size, its secondary position and size, and the item
 * with its id and row.
 */
package de.evlator.tele.broadcast.matrix

public interface IMatrixElement<T> {

    public fun getPrimarySize(): Int
    public fun getPrimaryPosition(): Int
    public fun getSecondaryPosition(): Int
    public fun getPrimaryPositionEnd(): Int
    public fun getSecondarySize(): Int

    public fun getItem(): T?
    public fun getItemId(): Long
    public fun getItemRow(): Int

}
