package de.evlator.tele.model

/**
 * Notifies a listener that purchases changed; the listener reads the new state itself.
 */
interface IPaymentListener {

    /**
     * notifies the registered listener about the updated purchases
     */
    fun onPurchasesUpdated()

}
