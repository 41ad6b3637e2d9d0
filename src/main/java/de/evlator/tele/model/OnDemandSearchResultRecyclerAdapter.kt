/*
 * Shows on-demand search results. triggerRefresh asks OnDemandOverseer for data with the inherited
 * task listener, and updateData builds a new list by type and lets DiffUtil report how it differs
 * from the current rows. First request and update-current replace the list, while add keeps the
 * current rows and appends unseen items.
 */
package de.evlator.tele.model

import androidx.recyclerview.widget.DiffUtil
import de.evlator.ads.AdsExtraData
import de.evlator.tele.onDemand.OnDemandItem
import de.evlator.tele.onDemand.OnDemandOverseer
import de.evlator.tele.util.Log

public class OnDemandSearchResultRecyclerAdapter : AbstractOnDemandListingRecyclerAdapter() {

    companion object {
        private const val TAG = "OnDemandSearchResultRecyclerAdapter"
    }

    init {
        val adsExtraDataSettings = AdsExtraData.Companion.Settings()
        adsExtraDataSettings.suppressDetach = false
        adsExtraDataSettings.keywordsDefault = listOf("page", "onDemandSuchergebnisse")
        adsExtraDataSettings.pageIdentifier = this::class.java.getSimpleName()
        adsExtraDataSettings.viewType = adViewFlags
        adsExtraDataInternal = AdsExtraData(adsExtraDataSettings)
    }

    override val screenType: ScreenType
        get() = ScreenType.ON_DEMAND_SEARCH_RESULT

    override fun updateData(itemList: List<OnDemandItem>, type: Int) {
        itemCountInternal = -1
        // oldItems aliases items, so the diff has to be calculated before items is cleared.
        val oldItems = items
        val newItems = mutableListOf<OnDemandItem>()
        when(type) {
            UPDATE_TYPE_NONE -> Log.w(TAG, "Try to update data with type NONE")

            UPDATE_TYPE_FIRST_REQUEST -> newItems.addAll(itemList)

            UPDATE_TYPE_ADD -> {
                // keep the current items and append only the new ones
                newItems.addAll(items)
                // hasItem checks against newItems as it grows, so an item that matches one added
                // earlier in this loop is skipped too.
                itemList.forEach {
                    if(!OnDemandItem.hasItem(it, newItems)) {
                        newItems.add(it)
                    }
                }
            }

            UPDATE_TYPE_UPDATE_CURRENT -> newItems.addAll(itemList)
        }
        val diffResult = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = oldItems.size

            override fun getNewListSize() = newItems.size

            // With every pair treated as the same item, only equality in areContentsTheSame
            // decides which paired rows are redrawn.
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) = true
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
                oldItems[oldItemPosition] == newItems[newItemPosition]
        })
        items.clear()
        items.addAll(newItems)
        // Sent once items holds newItems, so the adapter's counts match the notified changes.
        diffResult.dispatchUpdatesTo(this)
    }

    override fun triggerRefresh() {
        OnDemandOverseer.requestData(internalOnDemandItemTaskListener)
    }

    override val adViewFlags get() = 1
}
