/*
 * Empty marker interface for query types.
 */
package de.evlator.tele.broadcast.matrix

public interface IQuery {
}
