/*
 * Starts PaymentManager as the app does: preferences first, then onAppInit with two subscriptions
 * and this test's public key as payment data, then onAppUp and an idle main looper so the billing
 * answers arrive. One test sees no purchases and works the coupon fields. The other feeds a yearly
 * purchase signed with the matching private key through StoreWithPurchasesShadow and expects an
 * active subscription.
 */
package de.evlator.tele.model

import android.os.Looper
import android.util.Base64
import com.android.billingclient.api.Purchase
import de.evlator.libPayment.googlePlay.model.PaymentSettings
import de.evlator.libPayment.googlePlay.StoreWithPurchasesShadow
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.security.KeyPairGenerator
import java.security.Signature

/** PaymentManager's subscription and coupon state from what billing reports. */
@RunWith(RobolectricTestRunner::class)
class PaymentManagerTest {
    /**
     * JUnit makes a new instance for each test, so each test signs and verifies with its own pair.
     */
    private val key = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()

    private fun start() {
        val context = RuntimeEnvironment.getApplication()
        PreferencesManager.init(context)
        PaymentManager.onAppInit(context, PaymentSettings.Builder()
            .setFeatureSubscriptionEnabled(true)
            .setSubscriptionsInformation(listOf(PaymentSettings.Subscription("sub_yearly", 365), PaymentSettings.Subscription("sub_monthly", 30)))
            .setPaymentData(key.public.encoded)
            .build())
        PaymentManager.onAppUp()
        // Without idling, the posted purchase query answer would not have arrived when the
        // assertions run.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun billingAnsweringUnpaidGivesNoSubscriptionAndACouponCountsOnlyWhileValid() {
        start()
        assertTrue(PaymentManager.hasSubscriptionPulledOnce())
        assertFalse(PaymentManager.hasPaymentSubscription())
        assertFalse(PaymentManager.hasAnyPaymentActive())

        PaymentManager.couponString = "GUTSCHEIN"
        // A coupon counts while its string is set and its timeout, in epoch ms, lies ahead: now
        // plus 3,600,000 ms is one hour.
        PaymentManager.couponTimeOut = System.currentTimeMillis() + 3_600_000L
        assertTrue(PaymentManager.hasAnyPaymentActive())
        assertFalse(PaymentManager.hasPaymentSubscription())
        // A blank string does not count as a coupon even with a timeout in the future.
        PaymentManager.couponString = " "
        assertFalse(PaymentManager.hasPaymentCoupon)
        PaymentManager.couponString = "GUTSCHEIN"
        // A timeout of 0 is long past, so the coupon stops counting although its string is set.
        PaymentManager.couponTimeOut = 0L
        assertFalse(PaymentManager.hasAnyPaymentActive())
    }

    @Test
    @Config(instrumentedPackages = ["com.android.billingclient.api"], shadows = [StoreWithPurchasesShadow::class])
    fun signedYearlySubscriptionFromBillingIsActive() {
        // purchaseTime is now, so the 365-day term has just begun.
        val json = """{"orderId":"GPA.2","productId":"sub_yearly","purchaseTime":${System.currentTimeMillis()},"purchaseState":0,"purchaseToken":"t","acknowledged":true}"""
        // The signature covers the exact JSON bytes that the Purchase is built from, so it
        // verifies against the public key in the settings.
        val signature = Signature.getInstance("SHA1withRSA").run {
            initSign(key.private)
            update(json.toByteArray())
            Base64.encodeToString(sign(), Base64.NO_WRAP)
        }
        StoreWithPurchasesShadow.subscriptions.add(Purchase(json, signature))
        try {
            start()
            assertTrue(PaymentManager.hasPaymentSubscription())
            assertTrue(PaymentManager.hasAnyPaymentActive())
        } finally {
            // The shared static list is emptied even if an assertion fails, so no later test sees
            // this purchase.
            StoreWithPurchasesShadow.subscriptions.clear()
        }
    }
}
