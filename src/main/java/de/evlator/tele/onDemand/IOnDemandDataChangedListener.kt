package de.evlator.tele.onDemand

/**
 * Every callback has a no-op default, so implementers override only the events they need.
 */
interface IOnDemandDataChangedListener {

    fun onDemandApplyFilters() {
        // do nothing
    }

    fun onDemandDataChanged() {
        // do nothing
    }

    fun onDemandFilterChanged() {
        // do nothing
    }

    fun onDemandTypeChanged() {
        // do nothing
    }
}
