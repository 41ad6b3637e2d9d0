/*
 * A callback that receives the FilterType whose entry was clicked.
 */
package de.evlator.tele.model

import de.evlator.tele.onDemand.FilterType

interface IOnDemandFilterTypeClickListener {

    fun onFilterTypeClicked(filterType: FilterType)

}
