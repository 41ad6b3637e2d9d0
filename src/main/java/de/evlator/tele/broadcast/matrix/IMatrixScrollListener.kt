/*
 * Callback for the start of a matrix scroll.
 */
package de.evlator.tele.broadcast.matrix

public interface IMatrixScrollListener {

    public fun onMatrixScrollStart()

}
