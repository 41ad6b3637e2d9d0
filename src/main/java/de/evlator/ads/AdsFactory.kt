package de.evlator.ads

import android.content.Context
import android.util.Log
import android.view.View
import org.json.JSONArray
import org.json.JSONObject
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Decides where each screen shows ads, from the ad config, and builds them through the registered
 * [AdsProvider]s (tried in the order they registered).
 *
 * The ad config (Remote Config `PIT_android_ads_phone|tablet`), given with [setConfig]:
 * ```
 * {
 *   "yoc_config_id": "...",                                  general provider properties
 *   "placements": {
 *     "1":  [ { "after": 4, "repeat": -1, "yoc_ad_unit_id": "..." } ],
 *     "8":  [ { "yoc_ad_unit_id": "..." } ],
 *     "16": [ { "after": 3, "repeat": 1 } ]
 *   },
 *   "interstitial": { "every": 10, "yoc_ad_unit_id": "..." }
 * }
 * ```
 * A screen asks with its flags, the key of its placements: 1 the listings (programs, search, TV
 * planner, on demand), 8 the detail page, 16 the highlights (by row). A screen's placements follow
 * each other: the first starts at position `after` - 1 (0 at the least), each later one `after`
 * positions after the end of the one before; then each repeats every `after` positions `repeat`
 * more times (-1: without end, and no placement after it counts). `after` 0 fills every position
 * of its range. Provider properties may stand in the general part or in a placement, the placement
 * winning; a placement that no provider can fill is skipped. The interstitial is shown on every
 * `every`-th user action.
 */
object AdsFactory {
    private const val TAG = "PIT_ADS"

    private class Placement(val start: Int, val after: Int, val end: Int, val data: List<Pair<AdsProvider, Any>>) {
        fun covers(position: Int) = position in start..end && (after == 0 || (position - start) % after == 0)

        /** The number of this placement's ads before [position]. */
        fun countBefore(position: Int): Int {
            val last = minOf(end, position - 1)
            if (last < start) return 0
            return if (after == 0) last - start + 1 else (last - start) / after + 1
        }
    }

    private class PendingInterstitial(val index: Int, val provider: AdsProvider, val handle: Any)

    private val providers = CopyOnWriteArrayList<AdsProvider>()
    private var appContext: Context? = null
    private var config: JSONObject? = null
    private var screens: Map<Int, List<Placement>> = emptyMap()
    private var interstitialEvery = 0
    private var interstitialData: List<Pair<AdsProvider, Any>> = emptyList()
    private var pendingInterstitial: PendingInterstitial? = null

    /** Ads taken off screen and paused by [onStashSharedAd]. */
    private val pausedAds: MutableSet<AdsContainer> = Collections.newSetFromMap(WeakHashMap())

    /**
     * Sets the ad config and hands it to the providers; null turns all ads off.
     */
    fun setConfig(context: Context, config: JSONObject?) {
        appContext = context.applicationContext ?: context
        this.config = config
        if (config != null) providers.forEach { setUp(it, config) }
        rebuild()
    }

    /** Adds a provider; a provider registered again stays where it was. */
    fun registerProvider(provider: AdsProvider) {
        if (providers.addIfAbsent(provider)) {
            val config = config
            if (config != null) setUp(provider, config)
            rebuild()
        }
    }

    /** Any screen has ads. */
    fun isEnabled(): Boolean = screens.values.any { it.isNotEmpty() }

    /** The screen's last placement repeats without end. */
    fun isInfinitePlacement(flags: Int): Boolean = screens[flags]?.lastOrNull()?.end == Int.MAX_VALUE

    /** An ad goes to the position of the screen. */
    fun hasPlacementAtPosition(position: Int, flags: Int): Boolean = placementAt(position, flags) != null

    /** As [hasPlacementAtPosition], for the screens that place their ads by row. */
    fun hasAdViewAtPosition(position: Int, flags: Int): Boolean = hasPlacementAtPosition(position, flags)

    /**
     * The number of ads the screen places before [position], so each ad position of a screen has
     * its own index (0 for the first).
     */
    fun getUniquePlacementIndexAtPosition(position: Int, flags: Int): Int =
        screens[flags]?.sumOf { it.countBefore(position) } ?: 0

    /**
     * The ad view for the position of the screen, or null when none goes there. It is an
     * [AdsContainer]: the first provider's ad that can be built, or empty when none can.
     * [convertView] is handed back when it is the view made for this same position.
     */
    fun createView(context: Context, position: Int, flags: Int, convertView: View?, extraData: AdsExtraData?): View? {
        val placement = placementAt(position, flags) ?: return null
        val key = (flags.toLong() shl 32) or (position.toLong() and 0xffffffffL)
        (convertView as? AdsContainer)?.takeIf { it.placementKey == key }?.let { return it }

        var view: View? = null
        for ((index, entry) in placement.data.withIndex()) {
            view = entry.first.createView(context, position, entry.second, extraData, index == placement.data.lastIndex)
            if (view != null) break
        }
        val container = view as? AdsContainer ?: AdsContainer(context).also { c -> view?.let { c.addView(it) } }
        container.setExtraData(extraData)
        container.placementKey = key
        return container
    }

    /** The view's ad is done with. */
    fun onDestroyAd(view: View?) {
        providers.forEach { it.onDestroyAd(view) }
        Utils.findViewByClass(view, AdsContainer::class.java)?.let { pausedAds.remove(it) }
    }

    /**
     * The view's ad went off screen: it is paused until it is shown again (unless its page keeps
     * its ads running).
     */
    fun onStashSharedAd(view: View?) {
        val container = Utils.findViewByClass(view, AdsContainer::class.java) ?: return
        if (!container.suppressDetach && pausedAds.add(container)) {
            providers.forEach { it.onPauseAd(container) }
        }
    }

    internal fun onAdShownAgain(container: AdsContainer) {
        if (pausedAds.remove(container)) {
            providers.forEach { it.onResumeAd(container) }
        }
    }

    /**
     * Starts a new round of ads: the paused ads load new ones, to show when they come back on
     * screen, and providers not yet set up try again.
     */
    fun refreshSharedContext(context: Context) {
        if (config != null) providers.forEach { it.initialize(context) }
        pausedAds.toList().forEach { container -> providers.any { it.onRefreshAd(container) } }
    }

    /**
     * Starts loading the interstitial when [actionCount] user actions make its turn; it is shown
     * once its provider reports it loaded. False when it is not its turn, one is under way, or no
     * provider takes it.
     */
    fun triggerInterstitial(context: Context, actionCount: Int): Boolean {
        if (interstitialEvery <= 0 || actionCount <= 0 || actionCount % interstitialEvery != 0) return false
        if (pendingInterstitial != null) return false
        return startInterstitial(context, 0)
    }

    fun interstitialLoaded(context: Context) {
        pendingInterstitial?.let { it.provider.showInterstitial(context, it.handle) }
    }

    /** The interstitial [data] failed; the next provider tries. */
    fun interstitialFallback(context: Context, data: Any) {
        val pending = pendingInterstitial ?: return
        if (pending.handle === data) startInterstitial(context, pending.index + 1)
    }

    fun interstitialClosed(context: Context) {
        pendingInterstitial = null
    }

    fun trackAdLoad(provider: String, adType: Int, label: String, value: Long?) = track("load", provider, adType, label, value)

    fun trackAdFailed(provider: String, adType: Int, label: String, value: Long?) = track("failed", provider, adType, label, value)

    fun trackAdLoaded(provider: String, adType: Int, label: String, value: Long?) = track("loaded", provider, adType, label, value)

    private fun track(event: String, provider: String, adType: Int, label: String, value: Long?) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.println(Log.DEBUG, TAG, "$provider ad $event, type = $adType, label = $label, value = $value")
        }
    }

    private fun setUp(provider: AdsProvider, config: JSONObject) {
        provider.parseGeneralData(config)
        appContext?.let { provider.initialize(it) }
    }

    private fun placementAt(position: Int, flags: Int): Placement? =
        if (position < 0) null else screens[flags]?.firstOrNull { it.covers(position) }

    private fun startInterstitial(context: Context, from: Int): Boolean {
        for (index in from until interstitialData.size) {
            val (provider, data) = interstitialData[index]
            val handle = provider.triggerInterstitial(context, data, null) ?: continue
            pendingInterstitial = PendingInterstitial(index, provider, handle)
            return true
        }
        pendingInterstitial = null
        return false
    }

    private fun rebuild() {
        val config = config
        val placements = config?.optJSONObject("placements")
        val newScreens = HashMap<Int, List<Placement>>()
        placements?.keys()?.forEach { key ->
            val flags = key.toIntOrNull()
            val list = placements.optJSONArray(key)
            if (flags != null && list != null) newScreens[flags] = parsePlacements(config, list)
        }
        screens = newScreens
        val interstitial = config?.optJSONObject("interstitial")
        interstitialEvery = interstitial?.optInt("every", 0) ?: 0
        interstitialData = if (config == null || interstitial == null) emptyList()
            else providers.mapNotNull { p -> p.parseInterstitialData(config, interstitial)?.let { p to it } }
    }

    private fun parsePlacements(config: JSONObject, list: JSONArray): List<Placement> {
        val result = ArrayList<Placement>()
        var previousEnd = -1
        for (i in 0 until list.length()) {
            if (previousEnd == Int.MAX_VALUE) break
            val obj = list.optJSONObject(i) ?: continue
            val after = obj.optInt("after", 0)
            if (after < 0) continue
            val repeat = maxOf(-1, obj.optInt("repeat", 0))
            val start = maxOf(after + previousEnd, previousEnd + 1)
            val end = if (-1 == repeat) Int.MAX_VALUE
                else minOf(start.toLong() + repeat.toLong() * after, Int.MAX_VALUE - 1L).toInt()
            previousEnd = end
            val data = providers.mapNotNull { p -> p.parseViewData(config, obj)?.let { p to it } }
            if (data.isNotEmpty()) result.add(Placement(start, after, end, data))
        }
        return result
    }
}
