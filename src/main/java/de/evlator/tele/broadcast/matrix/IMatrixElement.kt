package de.evlator.tele.broadcast.matrix

/**
 * Placement of one item in the matrix. item may be null.
 */
public interface IMatrixElement<T> {

    public val primarySize: Int
    public val primaryPosition: Int
    public val secondaryPosition: Int
    public val primaryPositionEnd: Int
    public val secondarySize: Int

    public val item: T?
    public val itemId: Long
    public val itemRow: Int

}
