package de.evlator.ads

import android.content.Context
import android.view.View
import org.json.JSONObject

/**
 * An ad network as [AdsFactory] uses it. A provider registers itself with
 * [AdsFactory.registerProvider]; the factory hands it the general part of the ad config, the
 * config of each placement and of the interstitial, and asks it for ad views in the order the
 * providers registered, the next one standing in when one yields nothing.
 *
 * The view callbacks get any view the factory handed out; a provider acts only on its own ad
 * inside it.
 */
abstract class AdsProvider {
    /** Sets up the network's SDK; may be called again. */
    abstract fun initialize(context: Context)

    /** Reads the provider's properties from the general part of the ad config. */
    abstract fun parseGeneralData(obj: JSONObject)

    /**
     * Reads what the provider needs to fill one placement; the objects go from general to
     * specific. Null when the provider has nothing for it.
     */
    abstract fun parseViewData(vararg objects: JSONObject): Any?

    /** As [parseViewData], for the interstitial. */
    abstract fun parseInterstitialData(vararg objects: JSONObject): Any?

    /**
     * Builds the ad view for [data] from [parseViewData], or null when it can't. With
     * [noFallbackAvailable] no other provider stands in.
     */
    abstract fun createView(
        context: Context,
        position: Int,
        data: Any,
        extraData: AdsExtraData?,
        noFallbackAvailable: Boolean
    ): View?

    /**
     * Starts loading an interstitial for [data] from [parseInterstitialData]; the result is passed
     * to [showInterstitial] once the provider reports it loaded ([AdsFactory.interstitialLoaded]).
     */
    abstract fun triggerInterstitial(context: Context, data: Any, extraData: AdsExtraData?): Any?

    abstract fun showInterstitial(context: Context, data: Any)

    abstract fun onPauseAd(view: View?)

    abstract fun onResumeAd(view: View?)

    abstract fun onDestroyAd(view: View?)

    /** Loads a new ad into the view; false when the view holds none of this provider. */
    abstract fun onRefreshAd(view: View?): Boolean

    abstract fun trackAdLoad(adType: Int, label: String, value: Long?)

    abstract fun trackAdFailed(adType: Int, label: String, value: Long?)

    abstract fun trackAdLoaded(adType: Int, label: String, value: Long?)
}
