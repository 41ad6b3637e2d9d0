/*
 * Receives an error message, possibly null, which the default body ignores.
 */
package de.evlator.tele.broadcast

interface IOnErrorListener {
    fun onError(message: String?) {}
}
