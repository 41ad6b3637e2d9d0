package de.evlator.tele.organizer

/**
 * Listener, wenn die Liste sich geändert hat
 */
interface IWatchItemObserver {
    /**
     * Wird aufgerufen, wenn sich die Liste geändert hat
     */
    fun onWatchItemsChanged()
}
