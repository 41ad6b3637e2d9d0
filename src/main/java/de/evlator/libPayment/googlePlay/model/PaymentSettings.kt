package de.evlator.libPayment.googlePlay.model

/**
 * What [de.evlator.libPayment.googlePlay.PaymentContext] sells and how it checks purchases.
 * [paymentData] is the app's X.509 encoded RSA public key of its Google Play listing; a purchase
 * counts only when its signature verifies against it.
 */
class PaymentSettings private constructor(
    val debugMode: Boolean,
    val featureSubscriptionEnabled: Boolean,
    val subscriptions: List<Subscription>,
    val paymentData: ByteArray
) {
    /** A subscription product and the length of one period in days. */
    class Subscription(val sku: String, val days: Int)

    class Builder {
        private var debugMode = false
        private var featureSubscriptionEnabled = false
        private var subscriptions: List<Subscription> = emptyList()
        private var paymentData = ByteArray(0)

        fun setDebugMode(debugMode: Boolean) = apply { this.debugMode = debugMode }

        fun setFeatureSubscriptionEnabled(enabled: Boolean) = apply { featureSubscriptionEnabled = enabled }

        fun setSubscriptionsInformation(subscriptions: List<Subscription>) = apply { this.subscriptions = subscriptions.toList() }

        fun setPaymentData(paymentData: ByteArray) = apply { this.paymentData = paymentData.copyOf() }

        fun build() = PaymentSettings(debugMode, featureSubscriptionEnabled, subscriptions, paymentData)
    }
}
