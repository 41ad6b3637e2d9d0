/*
 * Wraps a single integer id and stores nothing else.
 */
package de.evlator.httpx.internal

class IdTag(val id: Int)
