/*
 * Loads one 300x250 VisX ad into this container view and reports each load stage to YocAdsProvider
 * tracking. requestAd stores the extra data and placement settings, then builds a VisxAdManager.
 * Its callbacks attach the delivered ad view here on success, or hide the ad view on failure. It
 * can anchor the manager to a scroll container before loading starts. The built manager is kept in
 * visxAdManager for onResume, onPause and onDestroy, and the callbacks and those methods share
 * adView and settings.
 */
package de.evlator.ads

import android.content.Context
import android.util.Log
import android.util.Size
import android.view.View
import android.view.ViewGroup
import com.yoc.visx.sdk.VisxAdManager
import com.yoc.visx.sdk.adview.tracker.VisxCallbacks
import com.yoc.visx.sdk.util.ad.AdSize
import de.evlator.ads.YocAdsProvider.Companion.AdPlaceData

internal class YocBannerContainer(context: Context) : AdsContainer(context) {
    companion object {
        private const val TAG = "YocBannerContainer"
    }

    /**
     * Null until requestAd builds it, so the lifecycle methods below do nothing before the first
     * request because of their safe calls.
     */
    private var visxAdManager: VisxAdManager? = null
    /**
     * The view the SDK delivered, set in onAdLoadingFinished; the failure callback hides it and
     * the delayed height check reads it.
     */
    var adView: View? = null
    /**
     * Placement data of the latest requestAd call, read by the size-change log and the lifecycle
     * logs.
     */
    var settings: AdPlaceData? = null

    /**
     * Each call builds a fresh manager and overwrites visxAdManager; the previous manager is not
     * stopped here.
     */
    internal fun requestAd(context: Context, data: AdPlaceData, extraData: AdsExtraData? = null) {
        // A debug line is printed when the provider log level is DEBUG or lower, when Android
        // allows DEBUG for the provider tag, or when DEBUG_LOG is set; every log in this class
        // uses the same test.
        if (YocAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(YocAdsProvider.logTag, Log.DEBUG) || YocAdsProvider.DEBUG_LOG) {
            Log.println(Log.DEBUG, YocAdsProvider.logTag, "[${TAG}] requestAd(...), adUnitId = ${data.adUnitId}")
        }
        this.setExtraData(extraData)
        this.settings = data
        // The size comes from the SDK's medium rectangle constant, so the request always asks for
        // that fixed format whatever size this container has.
        val builder = VisxAdManager.Builder().context(context)
            .visxAdUnitID(data.adUnitId)
            .adSize(Size(AdSize.MEDIUM_RECTANGLE_300x250.width, AdSize.MEDIUM_RECTANGLE_300x250.height))
            .callback(object : VisxCallbacks() {
                override fun onAdRequestStarted(visxAdManager: VisxAdManager) {
                    if (YocAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(YocAdsProvider.logTag, Log.DEBUG) || YocAdsProvider.DEBUG_LOG) {
                        Log.println(Log.DEBUG, YocAdsProvider.logTag, "[${TAG}] onAdRequestStarted(...), adUnitId = ${data.adUnitId}")
                    }
                    // Records the request start under code 1 with this ad unit id.
                    YocAdsProvider.trackMyAdLoad(1, data.adUnitId, null)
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
                            "[${TAG}] onAdResponseReceived(...), adUnitId = ${data.adUnitId}, price = $price, currency = $currency"
                        )
                    }
                }

                @Deprecated(message = "")
                override fun onAdLoadingStarted(visxAdManager: VisxAdManager) {
                    if (YocAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(YocAdsProvider.logTag, Log.DEBUG) || YocAdsProvider.DEBUG_LOG) {
                        Log.println(Log.DEBUG, YocAdsProvider.logTag, "[${TAG}] onAdLoadingStarted(...), adUnitId = ${data.adUnitId}")
                    }
                }

                override fun onAdLoadingFinished(visxAdManager: VisxAdManager, message: String) {
                    if (YocAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(YocAdsProvider.logTag, Log.DEBUG) || YocAdsProvider.DEBUG_LOG) {
                        Log.println(
                            Log.DEBUG,
                            YocAdsProvider.logTag,
                            "[${TAG}] onAdLoadingFinished(...), adUnitId = ${data.adUnitId}, message = $message"
                        )
                    }
                    // The loaded event is tracked before the view check, so a request that
                    // delivers no view records both a loaded and a failed event.
                    YocAdsProvider.trackMyAdLoaded(1, data.adUnitId, null)
                    // Skipped when the container has no layout params yet; otherwise width fills
                    // the parent and height follows the attached ad.
                    layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
                    layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    val adContainer = visxAdManager.getAdContainer()
                    if (adContainer == null) {
                        if (YocAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(YocAdsProvider.logTag, Log.DEBUG) || YocAdsProvider.DEBUG_LOG) {
                            Log.println(
                                Log.DEBUG,
                                YocAdsProvider.logTag,
                                "[${TAG}] onAdLoadingFinished(...), adUnitId = ${data.adUnitId}, no adView delivered"
                            )
                        }
                        // Reuses the failure callback so tracking and hiding stay in one place;
                        // adView has not been replaced yet, so any view from an earlier load is
                        // what gets hidden.
                        onAdLoadingFailed(
                            visxAdManager,
                            "redirect from onAdLoadingFinished, no adView delivered", -1, true
                        )
                        return
                    }
                    (adContainer.parent as? ViewGroup)?.removeView(adContainer)
                    this@YocBannerContainer.addView(adContainer)
                    this@YocBannerContainer.adView = adContainer
                    // treat the ad as failed if it still has no height after two seconds
                    this@YocBannerContainer.postDelayed(
                        {
                            // Runs on the UI thread 2000 ms after attaching; a null adView counts
                            // as height 0. For example, a view laid out at 250 px passes, while
                            // one still at 0 is reported failed and hidden.
                            if ((this@YocBannerContainer.adView?.height ?: 0) <= 0) {
                                onAdLoadingFailed(
                                    visxAdManager,
                                    "redirect from onAdLoadingFinished, container get no height after 2 sec, adViewHeight = ${this@YocBannerContainer.adView?.height}",
                                    -1,
                                    true
                                )
                            }
                        },
                        2000L
                    )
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
                            "[${TAG}] onAdLoadingFailed(...), adUnitId = ${data.adUnitId}, message = $message, errorCode = $errorCode, isFinal = $isFinal"
                        )
                    }
                    // Tracked on every call, whether or not isFinal is true.
                    YocAdsProvider.trackMyAdFailed(1, data.adUnitId, null)
                    // Only the ad view is hidden; the container keeps the layout params set on
                    // success.
                    this@YocBannerContainer.adView?.visibility = View.GONE
                }

                // Only logs; the container is not resized here.
                override fun onAdSizeChanged(width: Int, height: Int) {
                    if (YocAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(YocAdsProvider.logTag, Log.DEBUG) || YocAdsProvider.DEBUG_LOG) {
                        Log.println(
                            Log.DEBUG,
                            YocAdsProvider.logTag,
                            "[${TAG}] onAdSizeChanged(...), adUnitId = ${this@YocBannerContainer.settings?.adUnitId}, width = $width, height = $height"
                        )
                    }
                }
            })
        // When the extra settings carry a scroll container, it becomes the builder's anchor view,
        // and its flag for a scroll listener already in use is passed along.
        extraData?.settings?.apply{
            this.scrollContainer?.apply {
                builder.anchorView(this)
                builder.setScrollListenerPresent(scrollContainerScrollListenerInUse)
            }
        }
        if (YocAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(YocAdsProvider.logTag, Log.DEBUG) || YocAdsProvider.DEBUG_LOG) {
            Log.println(
                Log.DEBUG,
                YocAdsProvider.logTag,
                "[${TAG}] requestAd(...) call VisXAdManager.Builder.build(), adUnitId = ${data.adUnitId}"
            )
        }
        // Must come after every builder call, including the optional anchor above, because the
        // manager takes the builder state at this point.
        visxAdManager =  builder.build()
        visxAdManager?.loadAd()
    }

    /**
     * Only logs; no new ad is requested.
     */
    internal fun onRefresh() {
        if (YocAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(YocAdsProvider.logTag, Log.DEBUG) || YocAdsProvider.DEBUG_LOG) {
            Log.println(Log.DEBUG, YocAdsProvider.logTag, "[${TAG}] onRefresh(...), adUnitId = ${settings?.adUnitId}")
        }
    }

    internal fun onResume() {
        if (YocAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(YocAdsProvider.logTag, Log.DEBUG) || YocAdsProvider.DEBUG_LOG) {
            Log.println(Log.DEBUG, YocAdsProvider.logTag, "[${TAG}] onResume(...), adUnitId = ${settings?.adUnitId}")
        }
        // Forwarded to the manager so it resumes with the host.
        visxAdManager?.resume()
    }

    internal fun onPause() {
        if (YocAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(YocAdsProvider.logTag, Log.DEBUG) || YocAdsProvider.DEBUG_LOG) {
            Log.println(Log.DEBUG, YocAdsProvider.logTag, "[${TAG}] onPause(...), adUnitId = ${settings?.adUnitId}")
        }
        // Forwarded to the manager so it pauses with the host.
        visxAdManager?.pause()
    }

    internal fun onDestroy() {
        if (YocAdsProvider.logLevel <= Log.DEBUG || Log.isLoggable(YocAdsProvider.logTag, Log.DEBUG) || YocAdsProvider.DEBUG_LOG) {
            Log.println(Log.DEBUG, YocAdsProvider.logTag, "[${TAG}] onDestroy(...), adUnitId = ${settings?.adUnitId}")
        }
        // Stops the manager; visxAdManager keeps its reference, so a later onResume would still
        // reach it.
        visxAdManager?.stop()
    }
}
