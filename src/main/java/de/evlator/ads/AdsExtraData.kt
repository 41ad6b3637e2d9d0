package de.evlator.ads

import android.view.View

/**
 * What a page tells the ad providers about itself: see [Settings]. One instance serves all ads of
 * a page.
 */
class AdsExtraData(val settings: Settings) {
    companion object {
        class Settings {
            /** Keeps the page's ads running while they are off screen. */
            var suppressDetach = false

            /** Targeting keywords of the page, e.g. ("page", "program"). */
            var keywordsDefault: List<String?>? = null

            /** Name of the page the ads appear on. */
            var pageIdentifier: String? = null

            /** The screen flags the page asks ads for (see [AdsFactory]). */
            var viewType = 0

            /** The scrolling view that holds the ads, once known. */
            var scrollContainer: View? = null

            /** The page watches [scrollContainer]'s scrolling itself. */
            var scrollContainerScrollListenerInUse = false
        }
    }

    /** The current targeting keywords: those of [updateKeywords], else the page's defaults. */
    val keywords: List<String?>?
        get() = updatedKeywords ?: settings.keywordsDefault

    private var updatedKeywords: List<String?>? = null

    /** Sets the page's current keywords; null goes back to the defaults. */
    fun updateKeywords(keywords: List<String?>?) {
        updatedKeywords = keywords
    }

    fun setScrollContainer(container: View?, scrollListenerInUse: Boolean) {
        settings.scrollContainer = container
        settings.scrollContainerScrollListenerInUse = scrollListenerInUse
    }
}
