/*
 * Drives AdsFactory with two fake providers, each answering only for its own key in the ad config.
 * `configure` registers both and resets their fill switches before every `setConfig`. The @After
 * hook then clears the config, so no test sees another's placements. Tests read which provider and
 * data filled a slot from the tag of the container's first child. They also check positions with
 * and without placements, falling back to the second provider, interstitial turns, and a real YOC
 * provider beside the fakes.
 */
package de.evlator.ads

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** AdsFactory's choice of ads per screen from the ad config. */
@RunWith(RobolectricTestRunner::class)
class AdsFactoryTest {
    /** Fills placements that carry its key; [fills] false: it has data but builds no view. */
    private class FakeProvider(private val key: String) : AdsProvider() {
        /**
         * Read at each createView call, so a test can switch it off between calls to make this
         * provider decline.
         */
        var fills = true
        val triggered = mutableListOf<Any>()
        val shown = mutableListOf<Any>()

        override fun initialize(context: Context) {}
        override fun parseGeneralData(obj: JSONObject) {}
        /**
         * Data is the string under this provider's key. The position 3 and 11 checks below show an
         * entry without the key taking the top-level value, while an entry's own value wins.
         */
        override fun parseViewData(vararg objects: JSONObject): Any? = Utils.getInheritString(key, *objects)
        override fun parseInterstitialData(vararg objects: JSONObject): Any? = Utils.getInheritString(key, *objects)
        /**
         * The tag has the form "key:data", e.g. "a_unit:list", and is what the tests compare.
         */
        override fun createView(context: Context, position: Int, data: Any, extraData: AdsExtraData?, noFallbackAvailable: Boolean): View? =
            if (fills) View(context).also { it.tag = "$key:$data" } else null
        /**
         * Records and returns "key:data"; the interstitial test hands the last recorded value to
         * interstitialFallback.
         */
        override fun triggerInterstitial(context: Context, data: Any, extraData: AdsExtraData?): Any? =
            "$key:$data".also { triggered.add(it) }
        override fun showInterstitial(context: Context, data: Any) { shown.add(data) }
        override fun onPauseAd(view: View?) {}
        override fun onResumeAd(view: View?) {}
        override fun onDestroyAd(view: View?) {}
        override fun onRefreshAd(view: View?) = false
        override fun trackAdLoad(adType: Int, label: String, value: Long?) {}
        override fun trackAdFailed(adType: Int, label: String, value: Long?) {}
        override fun trackAdLoaded(adType: Int, label: String, value: Long?) {}
    }

    companion object {
        /**
         * Shared by every test in the class, so triggered and shown keep entries across tests;
         * fills is reset in configure.
         */
        private val first = FakeProvider("a_unit")
        private val second = FakeProvider("b_unit")
    }

    private val context: Context = RuntimeEnvironment.getApplication()

    private fun configure(json: String) {
        AdsFactory.registerProvider(first)
        AdsFactory.registerProvider(second)
        first.fills = true
        second.fills = true
        AdsFactory.setConfig(context, JSONObject(json))
    }

    @After
    fun noAds() {
        AdsFactory.setConfig(context, null)
    }

    /**
     * Positions 0 to until, inclusive, that report a placement for the flags; e.g. adsOf(8, 20)
     * checks 21 positions.
     */
    private fun adsOf(flags: Int, until: Int) = (0..until).filter { AdsFactory.hasPlacementAtPosition(it, flags) }

    @Test
    fun eachScreenGetsTheAdsOfItsPlacements() {
        configure(
            """{"a_unit": "general",
               "placements": {
                 "1": [ {"after": 2, "repeat": 1}, {"after": 4, "repeat": -1, "a_unit": "list"}, {"after": 1} ],
                 "8": [ {} ],
                 "16": [ {"after": 3, "repeat": 1, "a_unit": null} ]
               }}"""
        )

        // Listings: 1 and 3, then every 4th from 7 on, endlessly (the entry after it is never reached).
        assertEquals(listOf(1, 3, 7, 11, 15, 19), adsOf(1, 20))
        assertTrue(AdsFactory.isInfinitePlacement(1))
        // Position 11 is the fourth ad in the list above (1, 3, 7, 11), and the expected index is
        // 3.
        assertEquals(3, AdsFactory.getUniquePlacementIndexAtPosition(11, 1))
        assertFalse(AdsFactory.hasPlacementAtPosition(-3, 1))
        // The detail page: one ad at the top.
        assertTrue(AdsFactory.hasAdViewAtPosition(0, 8))
        assertEquals(listOf(0), adsOf(8, 20))
        assertFalse(AdsFactory.isInfinitePlacement(8))
        // Highlights: the placement names no ad unit, so no provider fills it.
        assertEquals(emptyList<Int>(), adsOf(16, 20))
        // A screen without placements.
        assertFalse(AdsFactory.hasAdViewAtPosition(0, 2))

        // Position 11 is served by the repeating entry, so its own value "list" wins; position 3
        // comes from an entry without a_unit and takes "general".
        assertEquals("a_unit:list", (AdsFactory.createView(context, 11, 1, null, null) as AdsContainer).getChildAt(0).tag)
        assertEquals("a_unit:general", (AdsFactory.createView(context, 3, 1, null, null) as AdsContainer).getChildAt(0).tag)
        // No placement at 4 gives null, unlike a placement whose providers all decline, which
        // still gets an empty container.
        assertNull(AdsFactory.createView(context, 4, 1, null, null))

        AdsFactory.setConfig(context, null)
        assertFalse(AdsFactory.isEnabled())
        assertFalse(AdsFactory.hasPlacementAtPosition(1, 1))
    }

    @Test
    fun nextProviderStandsInAndAPlacementAlwaysGetsAView() {
        configure("""{"placements": {"1": [ {"a_unit": "x", "b_unit": "y"} ]}}""")
        first.fills = false
        val view = AdsFactory.createView(context, 0, 1, null, null) as AdsContainer
        assertEquals("b_unit:y", view.getChildAt(0).tag)
        // Passing the returned container back as the fourth argument yields the same object, not a
        // new one.
        assertSame(view, AdsFactory.createView(context, 0, 1, view, null))

        second.fills = false
        assertEquals(0, (AdsFactory.createView(context, 0, 1, null, null) as AdsContainer).childCount)
    }

    @Test
    fun interstitialComesOnItsTurnAndFallsBack() {
        configure("""{"interstitial": {"every": 3, "a_unit": "i", "b_unit": "j"}}""")
        val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        // 4 is refused and 6 triggers; 9 is refused until interstitialClosed, after which the same
        // 9 triggers.
        assertFalse(AdsFactory.triggerInterstitial(activity, 4))
        assertTrue(AdsFactory.triggerInterstitial(activity, 6))
        assertFalse(AdsFactory.triggerInterstitial(activity, 9))
        // Reports first's attempt as failed, so the loaded call shows second's data "j" and first
        // shows nothing.
        AdsFactory.interstitialFallback(activity, first.triggered.last())
        AdsFactory.interstitialLoaded(activity)
        assertEquals(listOf<Any>("b_unit:j"), second.shown)
        assertTrue(first.shown.isEmpty())

        AdsFactory.interstitialClosed(activity)
        assertTrue(AdsFactory.triggerInterstitial(activity, 9))
    }

    @Test
    fun yocFillsThePlacementsThatNameAYocAdUnit() {
        // Placement 8 names only a YOC unit and gets the YOC container; placement 16 names only
        // a_unit and still goes to the fake.
        YocAdsProvider.registerProvider()
        configure("""{"yoc_config_id": "config", "placements": {"8": [ {"yoc_ad_unit_id": "detail"} ], "16": [ {"a_unit": "x"} ]}}""")

        assertEquals("YocBannerContainer", AdsFactory.createView(context, 0, 8, null, null)!!.javaClass.simpleName)
        // Drains queued main-looper work before the next createView call.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("a_unit:x", (AdsFactory.createView(context, 0, 16, null, null) as AdsContainer).getChildAt(0).tag)
    }
}
