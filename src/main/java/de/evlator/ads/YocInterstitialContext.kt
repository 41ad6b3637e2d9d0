/*
 * Loads one VisX interstitial for the given ad unit and shows it on demand. triggerInterstitial
 * builds a 320x480 manager with a black background and starts loading. Its callbacks track each
 * stage through YocAdsProvider and tell AdsFactory when the ad loaded, failed or closed.
 * showInterstitial does nothing until onAdLoadingFinished has set didLoad, so a trigger call must
 * come before a show call.
 */
package de.evlator.ads

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.util.Size
import com.yoc.visx.sdk.VisxAdManager
import com.yoc.visx.sdk.adview.tracker.VisxCallbacks

internal class YocInterstitialContext(val context: Context, val adUnitId: String) {
    companion object {
        private const val TAG = "YocInterstitialContext"
    }

    /**
     * Replaced on every triggerInterstitial call; null before the first one.
     */
    private var visxAdManager: VisxAdManager? = null
    /**
     * Set only by the load callback and never reset, so after one successful load a later trigger
     * leaves it true even before the new ad has loaded.
     */
    private var didLoad: Boolean = false

    /**
     * Builds a new manager each call without stopping a previous one.
     */
    fun triggerInterstitial() {
        val builder = VisxAdManager.Builder().context(context)
            .visxAdUnitID(adUnitId)
            .adSize(Size(320, 480))
            .callback(object : VisxCallbacks() {
                override fun onAdRequestStarted(visxAdManager: VisxAdManager) {
                    // Same log test as elsewhere: provider log level at DEBUG or lower, DEBUG
                    // allowed for the provider tag, or DEBUG_LOG set.
                    if (YocAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(YocAdsProvider.logTag, Log.DEBUG) || YocAdsProvider.DEBUG_LOG) {
                        Log.println(Log.DEBUG, YocAdsProvider.logTag, "[${TAG}] onAdRequestStarted(...), adUnitId = ${adUnitId}")
                    }
                    // Records the request start under code 3 with this ad unit id.
                    YocAdsProvider.trackMyAdLoad(3, adUnitId, null)
                }

                override fun onAdResponseReceived(
                    visxAdManager: VisxAdManager,
                    price: Double,
                    currency: String
                ) {
                    if (YocAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(YocAdsProvider.logTag, Log.DEBUG) || YocAdsProvider.DEBUG_LOG) {
                        Log.println(
                            Log.DEBUG,
                            YocAdsProvider.logTag,
                            "[${TAG}] onAdResponseReceived(...), adUnitId = ${adUnitId}, price = $price, currency = $currency"
                        )
                    }
                }

                @Deprecated(message = "")
                override fun onAdLoadingStarted(visxAdManager: VisxAdManager) {
                    if (YocAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(YocAdsProvider.logTag, Log.DEBUG) || YocAdsProvider.DEBUG_LOG) {
                        Log.println(Log.DEBUG, YocAdsProvider.logTag, "[${TAG}] onAdLoadingStarted(...), adUnitId = ${adUnitId}")
                    }
                }

                override fun onAdLoadingFinished(visxAdManager: VisxAdManager, message: String) {
                    if (YocAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(YocAdsProvider.logTag, Log.DEBUG) || YocAdsProvider.DEBUG_LOG) {
                        Log.println(
                            Log.DEBUG,
                            YocAdsProvider.logTag,
                            "[${TAG}] onAdLoadingFinished(...), adUnitId = ${adUnitId}, message = $message"
                        )
                    }
                    // Set before AdsFactory is told, so a show call made from that notice already
                    // passes the didLoad check.
                    didLoad = true
                    YocAdsProvider.trackMyAdLoaded(3, adUnitId, null)
                    // AdsFactory receives only the context, not this instance.
                    AdsFactory.interstitialLoaded(context)
                }

                override fun onAdLoadingFailed(
                    visxAdManager: VisxAdManager,
                    message: String,
                    errorCode: Int,
                    isFinal: Boolean
                ) {
                    if (YocAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(YocAdsProvider.logTag, Log.DEBUG) || YocAdsProvider.DEBUG_LOG) {
                        Log.println(
                            Log.DEBUG,
                            YocAdsProvider.logTag,
                            "[${TAG}] onAdLoadingFailed(...), adUnitId = ${adUnitId}, message = $message, errorCode = $errorCode, isFinal = $isFinal"
                        )
                    }
                    // Tracked on every failure callback, whether or not isFinal is true.
                    YocAdsProvider.trackMyAdFailed(3, adUnitId, null)
                    // Hands this instance to AdsFactory so it can run its fallback for this
                    // interstitial.
                    AdsFactory.interstitialFallback(context, this@YocInterstitialContext)
                }

                override fun onAdSizeChanged(width: Int, height: Int) {
                    if (YocAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(YocAdsProvider.logTag, Log.DEBUG) || YocAdsProvider.DEBUG_LOG) {
                        Log.println(
                            Log.DEBUG,
                            YocAdsProvider.logTag,
                            "[${TAG}] onAdSizeChanged(...), adUnitId = ${adUnitId}, width = $width, height = $height"
                        )
                    }
                }

                // Fires after the interstitial is dismissed; AdsFactory is notified here, and the
                // earlier will-be-closed callback only logs.
                override fun onInterstitialClosed() {
                    if (YocAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(YocAdsProvider.logTag, Log.DEBUG) || YocAdsProvider.DEBUG_LOG) {
                        Log.println(
                            Log.DEBUG,
                            YocAdsProvider.logTag,
                            "[${TAG}] onInterstitialClosed(...), adUnitId = ${adUnitId}"
                        )
                    }
                    AdsFactory.interstitialClosed(context)
                }

                override fun onInterstitialWillBeClosed() {
                    if (YocAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(YocAdsProvider.logTag, Log.DEBUG) || YocAdsProvider.DEBUG_LOG) {
                        Log.println(
                            Log.DEBUG,
                            YocAdsProvider.logTag,
                            "[${TAG}] onInterstitialWillBeClosed(...), adUnitId = ${adUnitId}"
                        )
                    }
                }
            })
        // Black fills the screen behind the ad; building happens only after the callback is
        // attached, then loading starts right away.
        visxAdManager = builder.setInterstitialBackground(Color.BLACK).build()
        visxAdManager?.loadAd()
    }

    fun showInterstitial() {
        // Ignored until a load has finished, so an early call shows nothing and is not retried.
        if (didLoad) {
            visxAdManager?.showModalInterstitial()
        }
    }
}
