/*
 * Iterator over matrix cells, each wrapping an item of type T.
 */
package de.evlator.tele.broadcast.matrix

public interface IMatrixIterator<T> : Iterator<IMatrixElement<T>>
