/*
 * Receives the id of the on-demand item that was clicked.
 */
package de.evlator.tele.onDemand

interface IOnDemandItemClickListener {

    fun onDemandItemClicked(itemId: Long)
}
