/*
 * Wraps one Google Play BillingClient. create connects, and once setup succeeds it queries the
 * owned in-app purchases, and also the subscriptions and their product details when the settings
 * enable subscriptions. Store callbacks fill the cached productDetails, ownedInApp and
 * ownedSubscriptions, and every outcome is passed to the registered IPurchaseActionListeners. The
 * setup, details and purchase-query callbacks first check that their client is still the current
 * billingClient, so answers from a connection replaced by destroy and create are dropped. Owned
 * purchases that are not yet acknowledged get acknowledged. A purchase flow keeps its sku, extra
 * data and listener in pendingPurchase until the store reports the result.
 */
package de.evlator.libPayment.googlePlay

import android.app.Activity
import android.content.Context
import android.util.Base64
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import de.evlator.libPayment.googlePlay.model.CrossDeviceCoupon
import de.evlator.libPayment.googlePlay.model.IPurchaseActionListener
import de.evlator.libPayment.googlePlay.model.PaymentSettings
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app's wrapper around Google Play Billing: connects to the store, keeps the products of
 * [PaymentSettings] and the purchases the store reports, and starts purchases and consumptions.
 *
 * A purchase counts only when the store reports it as purchased and its signature verifies against
 * the public key in [PaymentSettings.paymentData]; without a readable key nothing counts. All
 * answers reach the [IPurchaseActionListener]s on the main thread.
 */
class PaymentContext private constructor(
    private val context: Context,
    private val settings: PaymentSettings
) {
    companion object {
        private const val TAG = "PaymentContext"
        /**
         * Milliseconds in one day (86,400,000); getExpireTime multiplies the subscription days by
         * it.
         */
        private const val DAY_MS = 24L * 60L * 60L * 1000L

        /**
         * Keeps the application context when the given context has one, and otherwise falls back
         * to the context itself.
         */
        @JvmStatic
        fun buildPaymentContext(context: Context, settings: PaymentSettings) =
            PaymentContext(context.applicationContext ?: context, settings)
    }

    /**
     * What startPurchase remembers for onPurchaseFlowResult, because the purchases-updated
     * callback receives only a result and the purchases.
     */
    private class PendingPurchase(val sku: String, val extraData: String?, val listener: IPurchaseActionListener?)

    /**
     * Parsed once from the X.509-encoded RSA key bytes in the settings. Any failure leaves it
     * null, and isSignatureValid then rejects every purchase.
     */
    private val publicKey: PublicKey? = try {
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(settings.paymentData))
    } catch (e: Exception) {
        null
    }

    /**
     * Copy-on-write, so listeners can add or remove themselves while notifyListeners iterates.
     */
    private val listeners = CopyOnWriteArrayList<IPurchaseActionListener>()
    /**
     * Null before create and after destroy. Callbacks compare their own client against this field
     * to drop stale answers.
     */
    private var billingClient: BillingClient? = null
    /**
     * Keyed by product id and kept in insertion order. It is filled by updateDetails and emptied
     * by destroy.
     */
    private val productDetails = LinkedHashMap<String, ProductDetails>()
    /**
     * Replaced as a whole by each successful query of its product type, and holds only purchases
     * that passed isValid.
     */
    private var ownedInApp: List<Purchase> = emptyList()
    private var ownedSubscriptions: List<Purchase> = emptyList()
    /**
     * Set just before launchBillingFlow. It is cleared by the flow result, by a failed launch or
     * by destroy, so only one flow at a time is tracked.
     */
    private var pendingPurchase: PendingPurchase? = null

    /** The store connection is up. */
    var isReady = false
        private set

    /** The store answered a query of the owned subscriptions at least once. */
    var subscriptionsPulledOnce = false
        private set

    /** The store answered a query of the owned in-app products at least once. */
    var inAppProductsPulledOnce = false
        private set

    /** The settings enable no coupon source, so there is never one. */
    val crossDeviceCoupon: CrossDeviceCoupon? = null

    private val purchasesUpdatedListener = PurchasesUpdatedListener { result, purchases ->
        onPurchaseFlowResult(result, purchases)
    }

    /**
     * addIfAbsent keeps a listener from being registered, and so notified, twice.
     */
    fun addPurchaseActionListener(listener: IPurchaseActionListener) {
        listeners.addIfAbsent(listener)
    }

    fun removePurchaseActionListener(listener: IPurchaseActionListener) {
        listeners.remove(listener)
    }

    /**
     * Connects to the store; once connected, the owned purchases and the product details are
     * read. Does nothing while a connection exists.
     */
    fun create() {
        // While a client exists, connected or not, a second create returns here; destroy must run
        // first to reconnect.
        if (billingClient != null) return
        val client = BillingClient.newBuilder(context)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()
        billingClient = client
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                // A client already replaced by destroy and create may still report setup; its
                // answer is ignored.
                if (client !== billingClient) return
                log("billing setup finished: ${result.responseCode} ${result.debugMessage}")
                isReady = BillingResponseCode.OK == result.responseCode
                if (isReady) {
                    // Purchases and details are read only after a successful setup. On failure
                    // isReady stays false, and updatePurchases, updateDetails and the purchase
                    // starts return early.
                    queryPurchases(client)
                    updateDetails()
                }
            }

            override fun onBillingServiceDisconnected() {
                // Only marks the connection as down. Nothing here reconnects, and create returns
                // early while the client is set.
                if (client === billingClient) isReady = false
            }
        })
    }

    /** Closes the store connection; all it knew is dropped, and [create] starts anew. */
    fun destroy() {
        // Nulling the field after ending the connection makes later callbacks of the old client
        // fail their identity checks.
        billingClient?.endConnection()
        billingClient = null
        isReady = false
        pendingPurchase = null
        productDetails.clear()
        ownedInApp = emptyList()
        ownedSubscriptions = emptyList()
        subscriptionsPulledOnce = false
        inAppProductsPulledOnce = false
    }

    /**
     * Reads the owned purchases from the store; once they were read, answers at once from what is
     * known.
     */
    fun updatePurchases() {
        val client = readyClient() ?: return
        // Example: with subscriptions disabled, one successful in-app query is enough to answer
        // from the cache; with them enabled, both flags must be set.
        if (inAppProductsPulledOnce && (subscriptionsPulledOnce || !settings.featureSubscriptionEnabled)) {
            notifyListeners { it.onPurchasesUpdated() }
            notifyListeners { it.onQueryPurchasesDone() }
        } else {
            queryPurchases(client)
        }
    }

    /**
     * Reads the details of the subscriptions in the settings; once they were read, answers at
     * once.
     */
    fun updateDetails() {
        val client = readyClient() ?: return
        val skus = if (settings.featureSubscriptionEnabled) settings.subscriptions.map { it.sku } else emptyList()
        // With subscriptions off there is nothing to query, and no listener is told anything.
        if (skus.isEmpty()) return
        // Answers from the cache only if every sku already has details; one missing sku re-queries
        // the whole list.
        if (skus.all { productDetails.containsKey(it) }) {
            notifyListeners { it.onSkuDetailsUpdated() }
            return
        }
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(skus.map {
                QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(ProductType.SUBS).build()
            })
            .build()
        // Details that arrive for a replaced client, or together with an error code, are dropped
        // without telling any listener.
        client.queryProductDetailsAsync(params) { result, details ->
            if (client === billingClient && BillingResponseCode.OK == result.responseCode) {
                details.forEach { productDetails[it.productId] = it }
                notifyListeners { it.onSkuDetailsUpdated() }
            }
        }
    }

    fun getInAppProductDetails(): List<ProductDetails> = productDetails.values.filter { ProductType.INAPP == it.productType }

    fun getSubscriptionProductDetails(): List<ProductDetails> = productDetails.values.filter { ProductType.SUBS == it.productType }

    fun getOwnedInAppProducts(): List<Purchase> = ownedInApp

    fun getOwnedSubscriptions(): List<Purchase> = ownedSubscriptions

    fun getDetailForSku(sku: String): ProductDetails? = productDetails[sku]

    /** Whether a valid purchase of the product is owned. */
    fun isPurchased(sku: String): Boolean =
        ownedSubscriptions.any { sku in it.products } || ownedInApp.any { sku in it.products }

    /**
     * End of the current period of an owned subscription in seconds since the epoch (an
     * auto-renewing one runs on period by period); 0 for an unknown or not owned product.
     */
    fun getExpireTime(sku: String): Int {
        val days = settings.subscriptions.firstOrNull { it.sku == sku }?.days ?: return 0
        val purchase = ownedSubscriptions.firstOrNull { sku in it.products } ?: return 0
        val period = days * DAY_MS
        // Zero or negative days give 0, which also keeps the division below from running with a
        // zero period.
        if (period <= 0L) return 0
        var end = purchase.purchaseTime + period
        val now = System.currentTimeMillis()
        // Example: a 30-day auto-renewing subscription bought at t and checked at t+65 days. end
        // starts at t+30; 35 days / 30 gives 1, plus 1 makes 2 periods, so end becomes t+90 days.
        if (purchase.isAutoRenewing && end <= now) {
            end += ((now - end) / period + 1) * period
        }
        return (end / 1000L).toInt()
    }

    /**
     * Starts the store's purchase flow for a subscription of the settings. False while the store
     * is not connected or the product is unknown to it.
     */
    fun startPurchaseSubscription(activity: Activity, sku: String, extraData: String?, listener: IPurchaseActionListener?): Boolean =
        startPurchase(activity, sku, ProductType.SUBS, extraData, listener)

    /** As [startPurchaseSubscription], for an in-app product. */
    fun startPurchaseInAppProduct(activity: Activity, sku: String, extraData: String?, listener: IPurchaseActionListener?): Boolean =
        startPurchase(activity, sku, ProductType.INAPP, extraData, listener)

    /** Consumes an owned in-app product, so it can be bought again. False when none is owned. */
    fun startConsumeItem(activity: Activity, sku: String, listener: IPurchaseActionListener): Boolean {
        val client = readyClient() ?: return false
        // Only the first owned purchase whose products contain the sku is consumed.
        val purchase = ownedInApp.firstOrNull { sku in it.products } ?: return false
        client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()) { result, _ ->
            if (BillingResponseCode.OK == result.responseCode) {
                // Removes the consumed purchase from the cache at once, without querying the store
                // again.
                ownedInApp = ownedInApp - purchase
                listener.onConsumeItemFinished()
                notifyListeners { it.onPurchasesUpdated() }
            } else {
                listener.onConsumeItemFailed(result.debugMessage)
            }
        }
        // True means only that consumption was requested; the outcome reaches the listener passed
        // in.
        return true
    }

    fun refreshCrossDeviceCoupon() {
        // Always fails, matching crossDeviceCoupon being fixed to null.
        notifyListeners { it.onCrossDeviceCouponFailed("cross device coupons are not enabled") }
    }

    /**
     * Null both when there is no client and while the client is not connected.
     */
    private fun readyClient(): BillingClient? = billingClient?.takeIf { isReady }

    private fun startPurchase(activity: Activity, sku: String, type: String, extraData: String?, listener: IPurchaseActionListener?): Boolean {
        val client = readyClient() ?: return false
        // The product needs cached details of the matching type, so updateDetails must have
        // delivered them first.
        val details = productDetails[sku]?.takeIf { type == it.productType } ?: return false
        val params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details)
        if (ProductType.SUBS == type) {
            // Subscriptions need an offer token. The first offer is used, and a product without
            // offers makes the start return false.
            params.setOfferToken(details.subscriptionOfferDetails?.firstOrNull()?.offerToken ?: return false)
        }
        // Set before the launch so that the result callback can find it.
        pendingPurchase = PendingPurchase(sku, extraData, listener)
        val result = client.launchBillingFlow(
            activity,
            BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(params.build())).build()
        )
        log("launch purchase of $sku: ${result.responseCode} ${result.debugMessage}")
        // A launch the store refuses clears pendingPurchase, so no later result is matched to it.
        if (BillingResponseCode.OK != result.responseCode) {
            pendingPurchase = null
            return false
        }
        return true
    }

    private fun onPurchaseFlowResult(result: BillingResult, purchases: List<Purchase>?) {
        // Taken and cleared first, so each flow result is matched to at most one pending purchase.
        // Results without a pending purchase still reach the registered listeners.
        val pending = pendingPurchase
        pendingPurchase = null
        // The per-call listener comes first, and distinct() avoids telling it twice when it is
        // also registered.
        val targets = (listOfNotNull(pending?.listener) + listeners).distinct()
        when (result.responseCode) {
            BillingResponseCode.OK -> {
                // Pending purchases and purchases failing the signature check are dropped; if none
                // is left, the flow is reported as failed.
                val bought = purchases.orEmpty().filter { isValid(it) }
                if (bought.isEmpty()) {
                    targets.forEach { it.onPurchaseFailed("no valid purchase") }
                } else {
                    bought.forEach { purchase ->
                        val sku = purchase.products.firstOrNull() ?: pending?.sku ?: ""
                        targets.forEach {
                            it.onPurchaseFinished(sku, pending?.extraData, purchase.orderId ?: "", purchase.purchaseToken, purchase)
                        }
                    }
                }
                // Reads the owned purchases again so the caches hold the new purchase and it gets
                // acknowledged.
                billingClient?.let { queryPurchases(it) }
            }
            BillingResponseCode.USER_CANCELED -> targets.forEach { it.onPurchaseAbort() }
            BillingResponseCode.ITEM_ALREADY_OWNED -> {
                targets.forEach { it.onPurchaseAlreadyOwned() }
                // Reads the owned purchases again so the caches pick up the product the store says
                // is already owned.
                billingClient?.let { queryPurchases(it) }
            }
            else -> targets.forEach { it.onPurchaseFailed(result.debugMessage) }
        }
    }

    private fun queryPurchases(client: BillingClient) {
        // In-app purchases are always read; subscriptions are read only when the settings enable
        // them.
        queryPurchases(client, ProductType.INAPP)
        if (settings.featureSubscriptionEnabled) queryPurchases(client, ProductType.SUBS)
    }

    private fun queryPurchases(client: BillingClient, type: String) {
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build()) { result, purchases ->
            if (client !== billingClient) return@queryPurchasesAsync
            if (BillingResponseCode.OK == result.responseCode) {
                val owned = purchases.filter { isValid(it) }
                if (ProductType.SUBS == type) {
                    ownedSubscriptions = owned
                    subscriptionsPulledOnce = true
                } else {
                    ownedInApp = owned
                    inAppProductsPulledOnce = true
                }
                // Every owned purchase that is not yet acknowledged is acknowledged now.
                owned.forEach { acknowledge(client, it) }
                notifyListeners { it.onPurchasesUpdated() }
            } else {
                log("query $type purchases failed: ${result.responseCode} ${result.debugMessage}")
            }
            // Sent after success and failure alike, so callers waiting on a query always get an
            // end signal.
            notifyListeners { it.onQueryPurchasesDone() }
        }
    }

    /** Confirms a purchase to the store; one left unconfirmed is refunded by Google Play. */
    private fun acknowledge(client: BillingClient, purchase: Purchase) {
        if (purchase.isAcknowledged) return
        client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()) { result ->
            if (BillingResponseCode.OK == result.responseCode) {
                // Listeners hear once for each product in the acknowledged purchase.
                purchase.products.forEach { sku -> notifyListeners { it.onTrackPurchaseDone(sku) } }
            } else {
                log("acknowledge failed: ${result.responseCode} ${result.debugMessage}")
            }
        }
    }

    /**
     * A purchase in PENDING state never counts, even when its signature is valid.
     */
    private fun isValid(purchase: Purchase): Boolean =
        Purchase.PurchaseState.PURCHASED == purchase.purchaseState && isSignatureValid(purchase)

    private fun isSignatureValid(purchase: Purchase): Boolean {
        val key = publicKey ?: return false
        return try {
            // Checks the raw purchase JSON against the Base64-decoded signature with SHA1withRSA.
            // Bad Base64 or a key problem lands in the catch and gives false.
            Signature.getInstance("SHA1withRSA").run {
                initVerify(key)
                update(purchase.originalJson.toByteArray())
                verify(Base64.decode(purchase.signature, Base64.DEFAULT))
            }
        } catch (e: Exception) {
            log("signature check failed: ${e.message}")
            false
        }
    }

    private inline fun notifyListeners(action: (IPurchaseActionListener) -> Unit) {
        listeners.forEach(action)
    }

    private fun log(message: String) {
        if (settings.debugMode || Log.isLoggable(TAG, Log.DEBUG)) {
            Log.println(Log.DEBUG, TAG, message)
        }
    }
}
