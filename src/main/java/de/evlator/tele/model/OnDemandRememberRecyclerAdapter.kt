/*
 * Shows the on-demand watch list. While attached to a RecyclerView it registers the inherited task
 * listener with OnDemandOverseer and observes the watch-list LiveData, and each emission calls
 * triggerRefresh; detaching undoes both. updateData ignores its type and replaces the whole list,
 * letting DiffUtil work out the row notifications.
 */
package de.evlator.tele.model

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import de.evlator.ads.AdsExtraData
import de.evlator.tele.onDemand.OnDemandItem
import de.evlator.tele.onDemand.OnDemandOverseer

public class OnDemandRememberRecyclerAdapter : AbstractOnDemandListingRecyclerAdapter() {

    companion object {
        private const val TAG = "OnDemandRememberRecyclerAdapter"
    }

    private val onDemandWatchlistObserver = Observer<List<Long>> { triggerRefresh() }

    init {
        val adsExtraDataSettings = AdsExtraData.Companion.Settings()
        adsExtraDataSettings.suppressDetach = false
        adsExtraDataSettings.keywordsDefault = listOf("page", "onDemandMerkzettel")
        adsExtraDataSettings.pageIdentifier = this::class.java.getSimpleName()
        adsExtraDataSettings.viewType = adViewFlags
        adsExtraDataInternal = AdsExtraData(adsExtraDataSettings)
    }

    override val screenType: ScreenType
        get() = ScreenType.ON_DEMAND_REMEMBER

    override fun onAttachedToRecyclerViewFirst(recyclerView: RecyclerView) {
        OnDemandOverseer.addWatchlistTaskListener(internalOnDemandItemTaskListener)
        // observeForever has no lifecycle owner, so the observer stays registered until it is
        // removed on detach.
        OnDemandOverseer.onDemandWatchList.observeForever(onDemandWatchlistObserver)
        super.onAttachedToRecyclerViewFirst(recyclerView)
    }

    override fun onDetachedFromRecyclerViewLast(recyclerView: RecyclerView) {
        OnDemandOverseer.onDemandWatchList.removeObserver(onDemandWatchlistObserver)
        OnDemandOverseer.removeWatchlistTaskListener(internalOnDemandItemTaskListener)
        super.onDetachedFromRecyclerViewLast(recyclerView)
    }

    override fun updateData(itemList: List<OnDemandItem>, type: Int) {
        itemCountInternal = -1
        // oldItems is the same list object as items, so the diff must be computed before the clear
        // below.
        val oldItems = items
        val diffResult = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = oldItems.size

            override fun getNewListSize() = itemList.size

            // Every pair counts as the same item, so only equality in areContentsTheSame decides
            // whether a paired row is reported as changed.
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) = true
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
                oldItems[oldItemPosition] == itemList[newItemPosition]
        })
        items.clear()
        items.addAll(itemList)
        // Dispatched after items holds the new list, so counts read during the notifications
        // match.
        diffResult.dispatchUpdatesTo(this)
    }

    override fun triggerRefresh() {
        OnDemandOverseer.requestOnDemandWatchlistItems()
    }

    override val adViewFlags get() = 1
}
