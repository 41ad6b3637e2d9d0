// Stand-in for Google Play Billing's com.android.billingclient.api.BillingClient, BillingResult and
// listeners (Play Billing is not served by any registry here): the calls of
// de.evlator.libPayment.googlePlay.PaymentContext. The client built here is a store with nothing
// to sell and nothing bought: it connects, answers every purchase query with no purchases and every
// product query with no products, and so can start no purchase. It always answers UNPAID.
// Answers come on the main thread, as with Play Billing.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

abstract class BillingClient {
    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_UNAVAILABLE = 4
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    abstract val isReady: Boolean

    abstract fun startConnection(listener: BillingClientStateListener)

    abstract fun endConnection()

    abstract fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener)

    abstract fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener)

    abstract fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult

    abstract fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener)

    abstract fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener)

    class Builder internal constructor(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener): Builder = apply { this.listener = listener }

        fun enablePendingPurchases(): Builder = this

        fun build(): BillingClient =
            EmptyStoreBillingClient(requireNotNull(listener) { "Please provide a valid listener for purchases updates." })
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder(context)
    }
}

class BillingResult internal constructor(val responseCode: Int, val debugMessage: String)

fun interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)

    fun onBillingServiceDisconnected() {}
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(result: BillingResult, productDetails: List<ProductDetails>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(result: BillingResult)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(result: BillingResult, purchaseToken: String)
}

/**
 * The store of this stand-in: connected, but with no products and no purchases. Only test code may
 * answer otherwise (by shadowing it under Robolectric).
 */
internal class EmptyStoreBillingClient(private val purchasesUpdatedListener: PurchasesUpdatedListener) : BillingClient() {
    private val handler = Handler(Looper.getMainLooper())
    private var connected = false

    override val isReady: Boolean
        get() = connected

    override fun startConnection(listener: BillingClientStateListener) {
        connected = true
        handler.post { listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK, "")) }
    }

    override fun endConnection() {
        connected = false
    }

    override fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        handler.post { listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK, ""), emptyList()) }
    }

    override fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        handler.post { listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK, ""), emptyList()) }
    }

    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult =
        BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "The store sells no products.")

    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        handler.post { listener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Nothing was bought.")) }
    }

    override fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        handler.post { listener.onConsumeResponse(BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Nothing was bought."), params.purchaseToken) }
    }
}
