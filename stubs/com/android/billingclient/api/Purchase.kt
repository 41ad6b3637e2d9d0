// Stand-in for Google Play Billing's com.android.billingclient.api.Purchase and ProductDetails
// (Play Billing is not served by any registry here): the members
// de.evlator.libPayment.googlePlay.PaymentContext reads. A purchase is read from the JSON Google
// Play signs, as in Play Billing.
package com.android.billingclient.api

import org.json.JSONObject

class Purchase(val originalJson: String, val signature: String) {
    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }

    private val json = JSONObject(originalJson)

    val products: List<String>
        get() = json.optJSONArray("productIds")?.let { ids -> (0 until ids.length()).map { ids.optString(it) } }
            ?: json.optString("productId").takeIf { it.isNotEmpty() }?.let { listOf(it) }
            ?: emptyList()

    val orderId: String? get() = json.optString("orderId").takeIf { it.isNotEmpty() }

    val purchaseToken: String get() = json.optString("token", json.optString("purchaseToken"))

    /** Milliseconds since the epoch. */
    val purchaseTime: Long get() = json.optLong("purchaseTime")

    /** The JSON's state 0 is a purchase, 4 a pending one. */
    val purchaseState: Int
        get() = when (json.optInt("purchaseState", 1)) {
            0 -> PurchaseState.PURCHASED
            4 -> PurchaseState.PENDING
            else -> PurchaseState.UNSPECIFIED_STATE
        }

    val isAcknowledged: Boolean get() = json.optBoolean("acknowledged", true)

    val isAutoRenewing: Boolean get() = json.optBoolean("autoRenewing")
}

class ProductDetails internal constructor(
    val productId: String,
    val productType: String,
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>?
) {
    class SubscriptionOfferDetails internal constructor(val offerToken: String)
}
