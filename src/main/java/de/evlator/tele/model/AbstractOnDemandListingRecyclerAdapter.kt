/*
 * Drives a RecyclerView listing of on-demand items and mixes ad rows in among the data rows.
 * Subclasses supply the screen type, the ad flags, `updateData` and `triggerRefresh`. Loaded pages
 * arrive through the internal task listener and go to `updateData`, while load and error events go
 * to the optional listeners. The item count is cached in `itemCountInternal`, where -1 means
 * stale. A recount rebuilds `adPositions`, which maps ad adapter positions to placement positions,
 * and binding maps adapter positions back to data positions. Observers on `OnDemandOverseer` and
 * the global text scale are added when the first RecyclerView attaches and removed when the last
 * one detaches.
 */
package de.evlator.tele.model

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Parcel
import android.os.Parcelable
import android.util.SparseArray
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IntDef
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.color.MaterialColors
import de.evlator.ads.AdsExtraData
import de.evlator.ads.AdsFactory
import de.evlator.tele.broadcast.IOnDataLoadListener
import de.evlator.tele.broadcast.IOnEmptyListener
import de.evlator.tele.broadcast.IOnErrorListener
import de.evlator.tele.broadcast.listing.SeparatorItemDecoration
import de.evlator.tele.onDemand.IOnDemandDataChangedListener
import de.evlator.tele.onDemand.IOnDemandItemClickListener
import de.evlator.tele.onDemand.IOnDemandItemTaskListener
import de.evlator.tele.onDemand.OnDemandItem
import de.evlator.tele.onDemand.OnDemandOverseer
import de.evlator.tele.ui.GlobalScaleService
import de.evlator.tele.ui.ListingOnDemandItemView
import de.evlator.tele.util.addEnsureSingleItemDecoration
import de.evlator.tele.util.saveRemoveItemDecoration
import de.jalvevia.R

abstract class AbstractOnDemandListingRecyclerAdapter : RecyclerView.Adapter<AbstractOnDemandListingRecyclerAdapter.Companion.AbstractViewHolder>() {

    @Retention(AnnotationRetention.SOURCE)
    @IntDef(
        UPDATE_TYPE_NONE,
        UPDATE_TYPE_FIRST_REQUEST,
        UPDATE_TYPE_ADD,
        UPDATE_TYPE_UPDATE_CURRENT
    )
    annotation class OnDemandUpdateType

    var onErrorListener: IOnErrorListener? = null
    var onEmptyListener: IOnEmptyListener? = null
    var onDataLoadListener: IOnDataLoadListener? = null
    var recyclerViews: MutableList<RecyclerView>? = null

    /**
     * Written into SavedState by saveState.
     */
    var spanCount = 1

    /**
     * -1 means no selection; only restoreState changes it here.
     */
    var selectedItemId = -1L
        private set

    // views get the internal listener, which forwards to the one set here
    var onDemandItemClickListener: IOnDemandItemClickListener? = null
        set(value) {
            // Holders get the internal forwarder rather than the listener itself, so only a change
            // between null and non-null needs pushing to visible rows. Replacing one non-null
            // listener with another is ignored; only clearing to null goes through.
            if (value == field) return
            var listener: IOnDemandItemClickListener? = value
            if (null == field) {
                field = listener
                listener = internalOnDemandItemClickListener
            } else {
                if (null != value) return
                field = null
            }
            distributeOnDemandItemClickListener(listener)
        }

    /**
     * Data rows only, without ads; the count that includes ads comes from getItemCount.
     */
    protected val items = mutableListOf<OnDemandItem>()

    private val adsExtraData: AdsExtraData?
        get() = adsExtraDataInternal

    abstract val screenType: ScreenType

    abstract val adViewFlags: Int

    /**
     * -1 means stale, and getItemCount rebuilds the ad map and recounts. It is reset on first
     * attach and last detach.
     */
    protected var itemCountInternal = -1

    private var handler: Handler? = null

    private var decoration: SeparatorItemDecoration? = null

    /**
     * Key is the adapter position of an ad row, value is the placement position passed to
     * AdsFactory. It is null until ads are placed for the first time.
     */
    private var adPositions: SparseIntArray? = null

    protected var adsExtraDataInternal: AdsExtraData? = null

    /**
     * Set by getItemViewType and read as the default argument of createAdViewHolder, so a new ad
     * view gets the placement of the position whose type was looked up last.
     */
    private var lastAdPlacementPosition = 0

    /**
     * A first-page result is passed as UPDATE_TYPE_FIRST_REQUEST and later pages as
     * UPDATE_TYPE_ADD. On failure, the load end is reported before the error.
     */
    protected val internalOnDemandItemTaskListener = object : IOnDemandItemTaskListener {
        override fun onDemandItemTaskStarted() {
            notifyDataLoadStarted()
        }

        override fun onDemandItemTaskSuccess(
            items: List<OnDemandItem>,
            requestFinished: Boolean,
            requestWasFirstPage: Boolean
        ) {
            updateData(items, if (requestWasFirstPage) UPDATE_TYPE_FIRST_REQUEST else UPDATE_TYPE_ADD)
            notifyDataLoadEnded()
        }

        override fun onDemandItemTaskFailure(errorCode: Int, error: String?) {
            notifyDataLoadEnded()
            notifyError(error)
        }
    }

    private val internalOnDemandItemClickListener = object : IOnDemandItemClickListener {
        override fun onDemandItemClicked(itemId: Long) {
            onDemandItemClickListener?.onDemandItemClicked(itemId)
        }
    }

    /**
     * A data change refreshes only once the overseer reports its data up to date. A type change
     * empties the list, scrolls every attached view to the top and then refreshes.
     */
    private val internalOnDemandDataListener = object : IOnDemandDataChangedListener {
        override fun onDemandDataChanged() {
            if (!OnDemandOverseer.isOnDemandDataUpToDate) return
            triggerRefresh()
        }

        override fun onDemandApplyFilters() {
            triggerRefresh()
        }

        override fun onDemandTypeChanged() {
            updateData(mutableListOf(), UPDATE_TYPE_UPDATE_CURRENT)
            scrollToPosition(recyclerViews, 0, 0)
            triggerRefresh()
        }
    }

    /**
     * A full rebind makes onBindViewHolder reapply the row height scaled by the new text scale.
     */
    private val globalScaleObserver = Observer<Float> {
        notifyDataSetChanged()
    }

    /**
     * True only when a map exists and adapterPosition is one of its keys.
     */
    private fun isAdPosition(adapterPosition: Int) = null != adPositions && 0 <= adPositions!!.indexOfKey(adapterPosition)

    /**
     * One decoration instance is created lazily and shared by every attached RecyclerView. Adding
     * the first view to the list runs the first-attach hook.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        if (null == decoration) decoration = SeparatorItemDecoration(recyclerView.context, false, false)
        decoration?.also { recyclerView.addEnsureSingleItemDecoration(it) }
        recyclerViews = (recyclerViews ?: mutableListOf()).apply {
            add(recyclerView)
            if (1 == size) onAttachedToRecyclerViewFirst(recyclerView)
        }
    }

    /**
     * The last-detach hook runs only when this view was in the list and its removal left the list
     * empty.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        decoration?.also { recyclerView.saveRemoveItemDecoration(it) }
        if (recyclerViews?.remove(recyclerView) == true && recyclerViews?.isEmpty() == true) {
            onDetachedFromRecyclerViewLast(recyclerView)
            recyclerViews = null
        }
        super.onDetachedFromRecyclerView(recyclerView)
    }

    /**
     * Forcing the count stale makes the next getItemCount rebuild ad positions for the current
     * data.
     */
    open fun onAttachedToRecyclerViewFirst(recyclerView: RecyclerView) {
        itemCountInternal = -1
        OnDemandOverseer.addOnDemandDataListener(internalOnDemandDataListener)
        GlobalScaleService.globalTextScale.observeForever(globalScaleObserver)
        triggerRefresh()
    }

    /**
     * Pending handler messages are dropped. The decoration is discarded, so the next attach builds
     * a new one from that view's context.
     */
    open fun onDetachedFromRecyclerViewLast(recyclerView: RecyclerView) {
        OnDemandOverseer.removeOnDemandDataListener(internalOnDemandDataListener)
        GlobalScaleService.globalTextScale.removeObserver(globalScaleObserver)
        handler?.removeCallbacksAndMessages(null)
        handler = null
        itemCountInternal = -1
        decoration = null
    }

    /**
     * Without a map, every row is VIEW_TYPE_ROW. An ad row's type is its unique placement index +
     * 1; for example, index 2 gives type 3, so ad types start at VIEW_TYPE_AD_START. The lookup
     * also records the placement position for createAdViewHolder.
     */
    override fun getItemViewType(position: Int) = adPositions?.let {
        val index = it.indexOfKey(position)
        if (0 <= index) {
            lastAdPlacementPosition = it.valueAt(index)
            AdsFactory.getUniquePlacementIndexAtPosition(lastAdPlacementPosition, adViewFlags) + 1
        } else 0
    } ?: VIEW_TYPE_ROW

    /**
     * Null for positions at or past the end of items.
     */
    private fun getItemByPosition(position: Int) = when {
        items.size > position -> items[position]
        else -> null
    }

    /**
     * Cached result is returned while valid. A recount adds ad rows with no shift and tells the
     * empty listener whether the total is 0.
     */
    override fun getItemCount(): Int {
        if (0 <= itemCountInternal) return itemCountInternal
        itemCountInternal = refillAdPositions(items.size, 0)
        notifyEmptyChanged(0 >= itemCountInternal)
        return itemCountInternal
    }

    /**
     * No-op here; subclasses fill items according to the update type.
     */
    open fun updateData(itemList: List<OnDemandItem>, @OnDemandUpdateType type: Int) {
    }

    val realDataIds: List<Long>
        get() {
            return items.map { it.id }
        }

    /**
     * A new list is built on each call, so callers can change it without touching items; the
     * OnDemandItem objects themselves are shared.
     */
    val realData: MutableList<OnDemandItem>
        get() {
            return mutableListOf<OnDemandItem>().apply { addAll(items) }
        }

    /**
     * Type 0 inflates a data row and types from 1 build an ad holder, failing if AdsFactory
     * returned no view. Negative types throw.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = when {
        VIEW_TYPE_ROW == viewType -> {
            SingleOnDemandItemViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_on_demand_list_single, parent, false)
            )
        }
        VIEW_TYPE_AD_START <= viewType -> checkNotNull(createAdViewHolder(parent)) { "CreateAdView returns null" }.also {
            it.itemView.setBackgroundColor(
                MaterialColors.getColor(it.itemView, R.attr.bc_list_ad_background_color)
            )
        }
        else -> throw IllegalStateException("Missing viewHolder implementation")
    }

    /**
     * Only data rows are bound. Height is the tile dimension × textScale, for example 80px × 1.25
     * = 100, and it is written only when it differs. The forwarder is attached only while an
     * outside listener is set.
     */
    override fun onBindViewHolder(holder: AbstractViewHolder, position: Int) {
        (holder as? SingleOnDemandItemViewHolder)?.let {
            it.itemView.apply {
                layoutParams?.also { layoutParams ->
                    ((this.resources.getDimension(R.dimen.bc_list_broadcast_tile_height).times(GlobalScaleService.textScale)).toInt()).also { height ->
                        if (height != layoutParams.height) layoutParams.height = height
                    }
                }
            }
            it.setOnDemandItemClickListener(if (null != onDemandItemClickListener) internalOnDemandItemClickListener else null)
            it.update(getItemByPosition(mapAdapterToDataPosition(position)))
        }
    }

    /**
     * The holder is cleared before RecyclerView puts it in the pool.
     */
    override fun onViewRecycled(holder: AbstractViewHolder) {
        holder.recycle()
        super.onViewRecycled(holder)
    }

    /**
     * Ad views are handed to AdsFactory whenever they leave the window.
     */
    override fun onViewDetachedFromWindow(holder: AbstractOnDemandListingRecyclerAdapter.Companion.AbstractViewHolder) {
        (holder as? AdViewHolder)?.also { AdsFactory.onStashSharedAd(it.itemView) }
        super.onViewDetachedFromWindow(holder)
    }

    /**
     * Reaches only views currently shown on attached RecyclerViews; other rows pick up the
     * listener when they are next bound.
     */
    private fun distributeOnDemandItemClickListener(listener: IOnDemandItemClickListener?) {
        recyclerViews?.forEach { recyclerView ->
            for (i in recyclerView.childCount - 1 downTo 0) {
                (recyclerView.getChildViewHolder(recyclerView.getChildAt(i)) as? SingleOnDemandItemViewHolder)?.apply {
                    setOnDemandItemClickListener(listener)
                }
            }
        }
    }

    /**
     * For a non-ad position, indexOfKey returns the inverted insertion point, so its inverse
     * counts the ads before it. With keys {0, 4}, position 5 gives ~2, and 5 − 2 = data position
     * 3. Out-of-range input yields -1. Reading itemCount may trigger a recount first.
     */
    private fun mapAdapterToDataPosition(position: Int): Int {
        if (0 > position) return -1
        var itemSize = itemCount
        if (itemSize <= position) return -1
        var itemPosition = position
        adPositions?.also {
            val adIndex = it.indexOfKey(itemPosition)
            val adIndexCompensated = if (0 > adIndex) adIndex.inv() else adIndex
            itemSize -= it.size()
            itemPosition -= adIndexCompensated
        }
        return if (0 <= itemPosition && itemSize > itemPosition) itemPosition else -1
    }

    /**
     * The loop runs to newCount inclusive, so an ad may follow the last item. Each hit is keyed at
     * position + ads placed so far, which turns it into an adapter position. Example: 4 items with
     * AdsFactory placements at 0 and 3 give keys {0, 4} and a count of 6.
     */
    private fun refillAdPositions(itemCount: Int, shiftPositions: Int): Int {
        var newCount = itemCount

        adPositions?.clear()

        if (0 < newCount && AdsFactory.isEnabled()) {
            adViewFlags.also { flags ->
                if (0 != flags) {
                    adPositions = (adPositions ?: SparseIntArray()).also {
                        var index = 0
                        when {
                            // For infinite placements, the shifted position is taken as an
                            // absolute value before AdsFactory is asked.
                            AdsFactory.isInfinitePlacement(flags) -> {
                                for (position in 0..newCount) {
                                    val positionCompensated = Math.abs(position - shiftPositions)
                                    if (AdsFactory.hasPlacementAtPosition(positionCompensated, flags)) it.put(index++ + position, positionCompensated)
                                }
                            }
                            else -> {
                                for (position in 0..newCount) {
                                    val positionCompensated = position - shiftPositions
                                    if (AdsFactory.hasPlacementAtPosition(positionCompensated, flags)) it.put(index++ + position, positionCompensated)
                                }
                            }
                        }
                        // The count of ad rows is added after both loops, so the loop bounds cover
                        // the data positions only.
                        newCount += it.size()
                    }
                }
            }
        }
        return newCount
    }

    /**
     * Defaults come from the current fields. Layout params are the layout manager's defaults with
     * full width, and a missing RecyclerView parent or layout manager throws. The first attached
     * view is registered as the scroll container, and null is returned if AdsFactory builds no
     * view.
     */
    private fun createAdViewHolder(
        parent: ViewGroup,
        position: Int = lastAdPlacementPosition,
        flags: Int = adViewFlags,
        data: AdsExtraData? = adsExtraData
    ): AdViewHolder? {
        val layoutParams = (parent as? RecyclerView)?.let {
            it.layoutManager!!
        }.let {
            it!!
        }.generateDefaultLayoutParams().apply { width = ViewGroup.LayoutParams.MATCH_PARENT }
        data?.apply { setScrollContainer(recyclerViews?.getOrNull(0), false) }
        return AdsFactory.createView(parent.context, position, flags, null, data)?.let { view ->
            view.layoutParams = layoutParams
            view.layoutParams = layoutParams
            AdViewHolder(view)
        }
    }

    /**
     * Restores only when the saved type matches the overseer's current type. Cached data for this
     * screen type is fed in as a first request when it is not empty, followed by a refresh.
     */
    open fun restoreState(container: SparseArray<Parcelable>) {
        (container[R.id.save_data_listing_on_demand] as? SavedState)?.also { state ->
            if (state.type == OnDemandOverseer.type) {
                selectedItemId = state.selectedItemId

                OnDemandOverseer.getDataForView(screenType)?.also {
                    if (it.data.isNotEmpty()) updateData(it.data, UPDATE_TYPE_FIRST_REQUEST)
                }

                triggerRefresh()
            }
        }
    }

    /**
     * Saves nothing until a count above 0 has been computed.
     */
    open fun saveState(container: SparseArray<Parcelable>) {
        if (0 < itemCountInternal) {
            container.put(R.id.save_data_listing_on_demand, SavedState().apply {
                type = OnDemandOverseer.type
                spanCount = this@AbstractOnDemandListingRecyclerAdapter.spanCount
                selectedItemId = this@AbstractOnDemandListingRecyclerAdapter.selectedItemId
            })
        }
    }

    abstract fun triggerRefresh()

    private fun notifyEmptyChanged(empty: Boolean) {
        onEmptyListener?.onEmptyChanged(empty)
    }

    private fun notifyError(message: String?) {
        onErrorListener?.onError(message)
    }

    private fun notifyDataLoadStarted() {
        onDataLoadListener?.onDataLoadStarted()
    }

    private fun notifyDataLoadEnded() {
        onDataLoadListener?.onDataLoadEnded()
    }

    /**
     * Built lazily on the main looper, but only while at least one RecyclerView is attached;
     * otherwise this returns null.
     */
    private fun getHandler() = handler ?: recyclerViews?.takeUnless { it.isEmpty() }?.let {
        Handler(Looper.getMainLooper(), HandlerCallback())
    }.also { handler = it }

    private fun handleMessage(msg: Message) = false

    /**
     * Only messages aimed at the current handler are dispatched; those for a discarded handler
     * count as unhandled.
     */
    private inner class HandlerCallback : Handler.Callback {
        override fun handleMessage(msg: Message) = handler?.let {
            if (it == msg.target) this@AbstractOnDemandListingRecyclerAdapter.handleMessage(msg)
            else null
        } ?: false
    }

    private inner class AdViewHolder(itemView: View) : AbstractViewHolder(itemView) {

        override fun recycle() {
            // The ad is destroyed only once no RecyclerView is attached; otherwise the view is
            // left alone.
            if (recyclerViews.orEmpty().isEmpty()) AdsFactory.onDestroyAd(itemView)
        }
    }

    companion object {

        private val TAG = AbstractOnDemandListingRecyclerAdapter::class.java.simpleName

        const val VIEW_TYPE_ROW = 0

        const val VIEW_TYPE_AD_START = 1

        const val UPDATE_TYPE_NONE = 0
        const val UPDATE_TYPE_FIRST_REQUEST = 1
        const val UPDATE_TYPE_ADD = 2
        const val UPDATE_TYPE_UPDATE_CURRENT = 3

        /**
         * Applies the same jump to each view in the list; a null list does nothing.
         */
        @JvmStatic
        fun scrollToPosition(recyclerViews: List<RecyclerView>?, position: Int, offset: Int) {
            recyclerViews?.forEach { scrollToPosition(it, position, offset) }
        }

        @JvmStatic
        fun scrollToPosition(recyclerView: RecyclerView, position: Int, offset: Int) {
            recyclerView.layoutManager.also {
                recyclerView.stopScroll()

                if (it is LinearLayoutManager) it.scrollToPositionWithOffset(position, offset) else recyclerView.scrollToPosition(position)
            }
        }

        abstract class AbstractViewHolder protected constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {

            /**
             * Called from onViewRecycled to clear per-row state.
             */
            abstract fun recycle()
        }

        class SingleOnDemandItemViewHolder(itemView: View) : AbstractViewHolder(itemView) {

            private var onDemandItemView: ListingOnDemandItemView? = null

            /**
             * Only a ListingOnDemandItemView root is kept; with any other view, update and the
             * listener calls do nothing.
             */
            init {
                (itemView as? ListingOnDemandItemView)?.also {
                    onDemandItemView = it
                }
            }

            fun update(item: OnDemandItem? = null) {
                onDemandItemView?.update(item)
            }

            fun setOnDemandItemClickListener(l: IOnDemandItemClickListener?) {
                onDemandItemView?.onDemandItemClickListener = l
            }

            /**
             * Drops both the listener and the item so a pooled holder keeps no reference to old
             * data.
             */
            override fun recycle() {
                setOnDemandItemClickListener(null)
                update(null)
            }
        }

        /**
         * The read order in the parcel constructor must match the write order in writeToParcel:
         * spanCount, selectedItemId, then type.
         */
        class SavedState() : Parcelable {

            internal var spanCount = 1
            internal var selectedItemId = -1L
            internal var type = 0

            private constructor(parcel: Parcel) : this() {
                parcel.apply {
                    spanCount = readInt()
                    selectedItemId = readLong()
                    type = readInt()
                }
            }

            override fun writeToParcel(dest: Parcel, flags: Int) {
                dest.apply {
                    writeInt(spanCount)
                    writeLong(selectedItemId)
                    writeInt(type)
                }
            }

            override fun describeContents() = 0

            companion object {

                @JvmField
                val CREATOR = object : Parcelable.Creator<SavedState> {

                    override fun createFromParcel(source: Parcel) = SavedState(source)

                    override fun newArray(size: Int) = arrayOfNulls<SavedState>(size)
                }
            }
        }
    }
}
