/*
 * Callback interface that receives the id of an on-demand item to remember.
 */
package de.evlator.tele.onDemand

interface IOnDemandItemRememberListener {
	fun onDemandItemRemember(itemId: Long)
}
