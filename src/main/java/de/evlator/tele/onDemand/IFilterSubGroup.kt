/*
 * Marks a type as a filter sub-group; implementers report true unless they override it.
 */
package de.evlator.tele.onDemand

interface IFilterSubGroup {

    fun isFilterSubGroup(): Boolean {
        return true
    }
}
