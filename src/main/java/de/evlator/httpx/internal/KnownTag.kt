package de.evlator.httpx.internal

/**
 * Request tag marking a call built by httpx itself (tasks and call factories), keyed by its own
 * class: such calls log through their CallLogTag, not through the listener for other calls.
 */
object KnownTag
