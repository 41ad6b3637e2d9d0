package de.evlator.tele.model

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import de.evlator.httpx.HttpClient
import de.evlator.libPayment.googlePlay.PaymentContext
import de.evlator.libPayment.googlePlay.model.CrossDeviceCoupon
import de.evlator.libPayment.googlePlay.model.IPurchaseActionListener
import de.evlator.libPayment.googlePlay.model.PaymentSettings
import de.evlator.tele.app.ContextProvider
import de.jalvevia.R
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Buy and Subscription Manager.
 * Singleton to pipe the events of the lib
 * to all our activities and listeners.
 */
object PaymentManager {

    private const val FLAG_NONE = 0

    // is context successfully set?
    private const val FLAG_INITIALIZED = 1 shl 0

    // our app is up and
    // might want to get events back
    private const val FLAG_APP_UP = 1 shl 1

    // flags
    private var flags = FLAG_NONE

    /**
     * Copy-on-write lets listeners be added or removed while triggerPurchaseUpdated is iterating.
     */
    private val paymentListeners = CopyOnWriteArrayList<IPaymentListener>()

    // our lib
    private var paymentContext: PaymentContext? = null

    val hasPaymentCoupon : Boolean
        get() = couponTimeOut > 0L && couponTimeOut > HttpClient.getServerTime() && !couponString.isNullOrBlank()

    var couponString            :   String? = null
        set(newValue) {
            // Preferences are written only on a real change, so assigning the same value again
            // does not touch storage.
            if (newValue != field) {
                field = newValue
                PreferencesManager.setCouponString(newValue)
            }
        }
    var couponTimeOut           :   Long    = 0 // 0 is payment disabled as timeout
        set(newValue) {
            if (newValue != field) {
                field = newValue
                PreferencesManager.setCouponTimeout(newValue)
            }
        }

    // listen to all paid In App Products
    private val paymentCallback = object : IPurchaseActionListener {
        override fun onSkuDetailsUpdated() {
            logMe("onSkuDetailsUpdated()")
        }

        override fun onPurchasesUpdated() {
            logMe("onPurchasesUpdated()")
            // Only purchase updates are forwarded to IPaymentListener. The other callbacks here
            // just log.
            triggerPurchaseUpdated()
        }

        override fun onPurchaseFinished(sku: String, extraData: String?, orderId: String, token: String, purchase: Any?) {
            logMe("onPurchaseFinished()")
        }

        override fun onPurchaseAlreadyOwned() {
            logMe("onPurchaseAlreadyOwned()")
        }

        override fun onPurchaseAbort() {
            logMe("onPurchaseAbort()")
        }

        override fun onPurchaseFailed(error: String?) {
            logMe("onPurchaseFailed()")
        }

        override fun onCrossDeviceCouponFinished(coupon: CrossDeviceCoupon?) {
            logMe("onCrossDeviceCouponFinished()")
        }

        override fun onCrossDeviceCouponFailed(error: String?) {
            logMe("onCrossDeviceCouponFailed()")
        }

        override fun onConsumeItemFinished() {
            logMe("onConsumeItemFinished()")
        }

        override fun onConsumeItemFailed(error: String?) {
            logMe("onConsumeItemFailed()")
        }

        override fun onTrackPurchaseDone(sku: String) {
            logMe("onTrackPurchaseDone()")
        }

        override fun onQueryPurchasesDone() {
            logMe("onQueryPurchasesDone()")
        }
    }


    fun addPaymentListener(l : IPaymentListener?) {
        // Null and an already registered listener are ignored, so each listener is called once per
        // update.
        if (l != null &&
            !paymentListeners.contains(l)) {
            paymentListeners.add(l)
        }
    }

    fun removePaymentListener(l : IPaymentListener?) {
        if (l != null) {
            paymentListeners.remove(l)
        }
    }

    // ============================================================================
    fun hasAnyPaymentMethodEnabled() : Boolean = ContextProvider.anyContext.resources.getBoolean(R.bool.hasGooglePlayPayment)

    /**
     * Subscription state comes from these two fixed SKUs only. Without a payment context both read
     * false.
     */
    fun hasPaymentSubscription(): Boolean = isPurchased("sub_yearly") || isPurchased("sub_monthly")

    fun hasAnyPaymentActive() = hasPaymentSubscription() || hasPaymentCoupon

    fun hasPaymentSubscriptionSupport(): Boolean = isPaymentReady()

    fun hasPaymentCouponSupport(): Boolean = AppConfig.couponSupportEnabled

    /**
     * app tells us that we can try to start
     * payment process. But there is no guarantee
     * that this will work out.
     *
     * without a payment context, any calls
     * into the lib where paymentContext is needed
     * will return 'false' or 'null' without trying
     * to do anything
     */
    fun onAppInit(ctx: Context, settings: PaymentSettings?) {
        logMe("onAppInit()")

        // already set?
        if (null != paymentContext) {
            logMe("onAppInit(), already set, leave")
            return
        }

        // not enabled?
        synchronized(this) {
            if (null == paymentContext) {
                // Without the resource flag or settings the context stays null, and every call
                // below answers false, null, 0 or an empty list.
                if (ctx.resources.getBoolean(R.bool.hasGooglePlayPayment)
                // and we have a settings object
                && null != settings) {
                    paymentContext = PaymentContext.buildPaymentContext(ctx, settings)
                    // Restores the coupon persisted by the setters. The setters write back only
                    // when the value differs from the current field.
                    couponTimeOut = PreferencesManager.getCouponTimeout()
                    couponString = PreferencesManager.getCouponString()
                    // we have a context, so we are initialized
                    flags = flags or FLAG_INITIALIZED
                    return
                }
                else {
                    logMe("onAppInit(), no active payment, leave")
                }
            } else {
                logMe("onAppInit(), already set, leave")
            }
        }
    }

    fun onAppUp() {
        logMe("onAppUp()")
        // is an app up at the moment?
        synchronized(this) {
            // we are only done,
            // if the app is not up at the moment
            if (FLAG_APP_UP == flags and FLAG_APP_UP) {
                logMe("app already up, skip")
                return
            }

            // The callback is added before create(), so anything create() reports already reaches
            // it.
            paymentContext?.addPurchaseActionListener(paymentCallback)
            paymentContext?.create()
            // add the flag to note that we might need to deliver data
            flags = flags or FLAG_APP_UP
        }
    }

    fun onAppDown() {
        logMe("onAppDown()")

        // now, if our app will not get kills, we
        // will ensure to remove all pending requests
        // beforehand.
        synchronized(this) {
            paymentContext?.removePurchaseActionListener(paymentCallback)
            paymentContext?.destroy()

            // Only FLAG_APP_UP is cleared. FLAG_INITIALIZED stays set, and the next onAppUp
            // registers the callback and calls create() again.
            flags = flags and FLAG_APP_UP.inv()
        }
    }

    fun addPurchaseActionListener(l: IPurchaseActionListener) {
        paymentContext?.addPurchaseActionListener(l)
    }

    fun removePurchaseActionListener(l: IPurchaseActionListener) {
        paymentContext?.removePurchaseActionListener(l)
    }


    fun isPaymentReady(): Boolean {
        return paymentContext?.isReady ?: false
    }

    /**
     * Indicates if a request for subscription data was answered at least once
     */
    fun hasSubscriptionPulledOnce(): Boolean = paymentContext?.subscriptionsPulledOnce ?: false

    /**
     * Indicates if a request for in app purchases was answered at least once
     */
    fun hasInAppPurchasesPulledOnce(): Boolean = paymentContext?.inAppProductsPulledOnce ?: false

    /**
     * trigger refresh, this will inform when data arrives
     *  it will only be done once, if data already pulled
     *  then reply is directly
     */
    fun triggerRefreshData() {
        paymentContext?.updatePurchases()
        paymentContext?.updateDetails()
    }


    /**
     * Each of these getters returns a new empty list when there is no payment context, never null.
     */
    fun getSkuDetailsInApp() : List<ProductDetails> = paymentContext?.getInAppProductDetails() ?: ArrayList()

    fun getSkuDetailsSubscriptions() : List<ProductDetails> = paymentContext?.getSubscriptionProductDetails() ?: ArrayList()

    fun getPurchasesInApp() : List<Purchase> = paymentContext?.getOwnedInAppProducts() ?: ArrayList()

    fun getPurchasesSubscription() : List<Purchase> = paymentContext?.getOwnedSubscriptions() ?: ArrayList()

    /**
     * replies always false, if user is unable to purchase, stops paymentContext,
     * or an unknown SKU is to be purchases
     */
    fun startPurchaseSub(activity: Activity, sku: String, extraData: String? = null, l: IPurchaseActionListener? = null): Boolean {
        logMe("startPurchaseSub() for sku = $sku")
        return paymentContext?.startPurchaseSubscription(activity, sku, extraData, l) ?: false
    }

    fun startPurchaseMonthly(activity: Activity, extraData: String? = null, l: IPurchaseActionListener? = null): Boolean = startPurchaseSub(activity, "sub_monthly", extraData, l)

    fun startPurchaseYearly(activity: Activity, extraData: String? = null, l: IPurchaseActionListener? = null): Boolean = startPurchaseSub(activity, "sub_yearly", extraData, l)

    /**
     * replies always false, if user is unable to purchase, stops paymentContext,
     * or an unknown SKU is to be purchases
     */
    fun startPurchaseInApp(activity: Activity, sku: String, extraData: String? = null, l: IPurchaseActionListener? = null): Boolean {
        logMe("startPurchaseInApp() for sku = $sku")
        return paymentContext?.startPurchaseInAppProduct(activity, sku, extraData, l) ?: false

    }

    /**
     * starts consume item purchase process
     */
    fun startConsumeItem(activity: Activity, sku: String, l: IPurchaseActionListener) : Boolean {
        logMe("startConsumeItem() for sku = $sku")
        return paymentContext?.startConsumeItem(activity, sku, l) ?: false
    }

    /**
     * replies always null if unknown sku
     */
    fun getDetailForSku(sku: String): ProductDetails? = paymentContext?.getDetailForSku(sku)

    /**
     * replies always 0, if sku is unknown, or if user has not purchased
     */
    fun getExpireTime(sku: String): Int = paymentContext?.getExpireTime(sku) ?: 0

    /**
     * this sku was purchased
     */
    fun isPurchased(sku: String): Boolean = paymentContext?.isPurchased(sku) ?: false

    // ====================================================================

    /**
     * returns the cross device coupon only if supported
     */
    fun getCrossDeviceCoupon() : CrossDeviceCoupon? = paymentContext?.crossDeviceCoupon

    /**
     * start the refreshing of the coupon
     */
    fun refreshCrossDeviceCoupon() {
        paymentContext?.refreshCrossDeviceCoupon()
    }

    // ====================================================================
    private fun triggerPurchaseUpdated() {
        // Listeners are always notified on the main thread. A call from any other thread re-posts
        // itself there and returns, so the loop below runs once, on the main thread.
        if (Thread.currentThread() != Looper.getMainLooper().thread) {
            Handler(Looper.getMainLooper()).post {
                triggerPurchaseUpdated()
            }
            return
        }
        // Walks from last to first, so the newest listeners are called first. A listener that
        // removes itself during its callback neither skips the others nor runs past the end.
        var pos = paymentListeners.size - 1

        while (pos >= 0) {
            paymentListeners[pos].onPurchasesUpdated()
            pos--
        }
    }

    private fun logMe(message: String?) {
        message?.let {
            // Output appears only when this tag is enabled at DEBUG. A null message is dropped.
            if (Log.isLoggable("Pit_PAYMENT_MANAGER", Log.DEBUG)) {
                Log.println(Log.DEBUG, "Pit_PAYMENT_MANAGER", message)
            }
        }
    }

}
