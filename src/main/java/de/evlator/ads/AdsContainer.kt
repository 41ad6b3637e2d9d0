package de.evlator.ads

import android.content.Context
import android.widget.FrameLayout

/**
 * The view [AdsFactory.createView] hands out for a placement: it holds the provider's ad, or stays
 * empty when no provider could fill it. It tells the factory when it comes back on screen, so an
 * ad paused while off screen resumes.
 */
open class AdsContainer(context: Context) : FrameLayout(context) {
    private var adsExtraData: AdsExtraData? = null

    /** Identifies the placement the container was made for; see [AdsFactory.createView]. */
    internal var placementKey = -1L

    fun setExtraData(extraData: AdsExtraData?) {
        adsExtraData = extraData
    }

    /** The page asked to keep its ads running while they are off screen. */
    internal val suppressDetach: Boolean
        get() = adsExtraData?.settings?.suppressDetach == true

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        AdsFactory.onAdShownAgain(this)
    }
}
