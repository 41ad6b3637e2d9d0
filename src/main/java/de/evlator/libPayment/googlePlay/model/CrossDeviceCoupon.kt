package de.evlator.libPayment.googlePlay.model

/**
 * A coupon that carries a purchase over to the user's other devices. [PaymentSettings] as the app
 * builds them enable no coupon source, so [de.evlator.libPayment.googlePlay.PaymentContext] never
 * hands one out.
 */
class CrossDeviceCoupon private constructor()
