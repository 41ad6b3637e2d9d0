package de.evlator.libPayment.googlePlay.model

/**
 * Answers of [de.evlator.libPayment.googlePlay.PaymentContext]: product and purchase updates, the
 * outcome of a purchase or consumption started by the app, and of a cross device coupon refresh.
 * Called on the main thread.
 */
interface IPurchaseActionListener {
    /** Product details (prices, offers) arrived. */
    fun onSkuDetailsUpdated()

    /** The set of owned purchases changed or was read anew. */
    fun onPurchasesUpdated()

    /** A purchase went through and its signature checked out. */
    fun onPurchaseFinished(sku: String, extraData: String?, orderId: String, token: String, purchase: Any?)

    fun onPurchaseAlreadyOwned()

    /** The user cancelled the purchase. */
    fun onPurchaseAbort()

    fun onPurchaseFailed(error: String?)

    fun onCrossDeviceCouponFinished(coupon: CrossDeviceCoupon?)

    fun onCrossDeviceCouponFailed(error: String?)

    fun onConsumeItemFinished()

    fun onConsumeItemFailed(error: String?)

    /** A finished purchase was confirmed to the store (acknowledged). */
    fun onTrackPurchaseDone(sku: String)

    /** A query of the owned purchases was answered. */
    fun onQueryPurchasesDone()
}
