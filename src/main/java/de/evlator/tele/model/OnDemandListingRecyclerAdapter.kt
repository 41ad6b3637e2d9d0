/*
 * Shows the on-demand listing: init prepares this page's ad settings, triggerRefresh asks
 * OnDemandOverseer for data with the inherited task listener, and updateData applies a list to the
 * shared items. A first request replaces all rows, while add and update-current append only unseen
 * items after the current ones.
 */
package de.evlator.tele.model

import de.evlator.ads.AdsExtraData
import de.evlator.tele.onDemand.OnDemandItem
import de.evlator.tele.onDemand.OnDemandOverseer
import de.evlator.tele.util.Log

public class OnDemandListingRecyclerAdapter : AbstractOnDemandListingRecyclerAdapter() {

    companion object {
        private const val TAG = "OnDemandListingRecyclerAdapter"
    }

    init {
        val adsExtraDataSettings = AdsExtraData.Companion.Settings()
        adsExtraDataSettings.suppressDetach = false
        adsExtraDataSettings.keywordsDefault = listOf("page", "onDemand")
        adsExtraDataSettings.pageIdentifier = this::class.java.getSimpleName()
        adsExtraDataSettings.viewType = adViewFlags
        adsExtraDataInternal = AdsExtraData(adsExtraDataSettings)
    }

    override val screenType: ScreenType
        get() = ScreenType.ON_DEMAND

    override fun updateData(itemList: List<OnDemandItem>, type: Int) {
        itemCountInternal = -1
        val previousSize = items.size
        when(type) {
            UPDATE_TYPE_FIRST_REQUEST -> {
                items.clear()
                // An empty first response still removes the old rows, so no stale items stay
                // visible.
                if(itemList.isNotEmpty()) {
                    items.addAll(itemList)
                    notifyDataSetChanged()
                } else if(previousSize != 0) {
                    notifyItemRangeRemoved(0, previousSize)
                }
            }

            UPDATE_TYPE_ADD, UPDATE_TYPE_UPDATE_CURRENT -> {
                if(itemList.isEmpty()) {
                    // only type 3 clears the list when nothing came in
                    if(UPDATE_TYPE_UPDATE_CURRENT == type && previousSize != 0) {
                        items.clear()
                        notifyItemRangeRemoved(0, previousSize)
                    }
                } else {
                    // Merging starts from a copy of the current items, and hasItem checks against
                    // this growing copy, so an item that matches one added earlier in the loop is
                    // skipped as well.
                    val handledItems = mutableListOf<OnDemandItem>()
                    handledItems.addAll(items)
                    itemList.forEach {
                        if(!OnDemandItem.hasItem(it, handledItems)) {
                            handledItems.add(it)
                        }
                    }
                    val currentSize = handledItems.size
                    // Example: 5 rows are shown and 4 items arrive, 2 of them already present;
                    // currentSize is 7 and rows 5 and 6 are announced as inserted. If nothing is
                    // new, no notification is sent.
                    if(previousSize != currentSize) {
                        items.clear()
                        items.addAll(handledItems)
                        notifyItemRangeInserted(previousSize, currentSize - previousSize)
                    }
                }
            }

            UPDATE_TYPE_NONE -> Log.w(TAG, "Try to update data with type NONE")
        }
    }

    override fun triggerRefresh() {
        OnDemandOverseer.requestData(internalOnDemandItemTaskListener)
    }

    /**
     * Read during init for viewType; a getter with no backing field already returns 1 at that
     * point.
     */
    override val adViewFlags get() = 1
}
