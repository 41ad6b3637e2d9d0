package de.evlator.tele.broadcast.listing

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Parcelable
import android.util.SparseArray
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.color.MaterialColors
import de.evlator.ads.AdsExtraData
import de.evlator.ads.AdsFactory
import de.evlator.tele.broadcast.Broadcast
import de.evlator.tele.broadcast.IOnBroadcastClickListener
import de.evlator.tele.broadcast.IOnDataLoadListener
import de.evlator.tele.broadcast.IOnEmptyListener
import de.evlator.tele.broadcast.IOnErrorListener
import de.evlator.tele.broadcast.IOnTimeChangedListener
import de.evlator.tele.broadcast.listing.AbstractBroadcastRecyclerAdapter.Companion.AbstractBroadcastViewHolder
import de.evlator.tele.broadcast.listing.AbstractBroadcastRecyclerAdapter.Companion.AbstractViewHolder
import de.evlator.tele.model.GlobalStallUpdateRecyclerAdapter
import de.evlator.tele.ui.GlobalScaleService
import de.jalvevia.R
import kotlin.jvm.JvmStatic
import kotlin.math.abs

/**
 * Base for all Recycler Adapters for Broadcasts
 */
abstract class AbstractBroadcastRecyclerAdapter : GlobalStallUpdateRecyclerAdapter<AbstractBroadcastRecyclerAdapter.Companion.AbstractViewHolder>() {

    abstract val isEmpty: Boolean
    var recyclerViews: MutableList<RecyclerView>? = null
    var onEmptyListener: IOnEmptyListener? = null
    var onErrorListener: IOnErrorListener? = null
    var onDataLoadListener: IOnDataLoadListener? = null
    var onTimeChangedListener: IOnTimeChangedListener? = null
    open var onBroadcastClickListener: IOnBroadcastClickListener? = null

    /**
     * Passes the given listener to all currently shown broadcast rows.
     */
    protected open fun distributeOnBroadcastListener(broadcastClickListener: IOnBroadcastClickListener?) {
        val recyclerViews: List<RecyclerView>? = recyclerViews
        if (recyclerViews != null) {
            for (recyclerView in recyclerViews) {
                // Only child views currently laid out are reached; other holders are not changed
                // here.
                for (j in recyclerView.childCount - 1 downTo 0) {
                    val viewHolder = recyclerView.getChildViewHolder(recyclerView.getChildAt(j))
                    if (viewHolder is AbstractBroadcastViewHolder) {
                        viewHolder.setOnBroadcastClickListener(broadcastClickListener)
                    }
                }
            }
        }
    }

    open fun triggerRefresh() {
        // Default implementation empty
    }

    open fun saveState(state: SparseArray<Parcelable>) {
        // Default implementation empty
    }

    open fun restoreState(state: SparseArray<Parcelable>) {
        // Default implementation empty
    }

    protected fun clearItemDecorations() {
        val recyclerViews: List<RecyclerView>? = recyclerViews
        if (recyclerViews != null) {
            for (recyclerView in recyclerViews) {
                recyclerView.invalidateItemDecorations()
            }
        }
    }

    open fun getItemTime(adapterPosition: Int): Int {
        return 0
    }

    open fun isItemStream(adapterPosition: Int): Boolean {
        return false
    }

    open fun isDayStart(adapterPosition: Int): Boolean {
        return false
    }

    protected open fun isEvenPosition(adapterPosition: Int): Boolean {
        // An ad in row 0 shifts every data row by one, so parity flips to keep the first data row
        // even.
        return if (isAdPosition(0)) adapterPosition % 2 == 1 else adapterPosition % 2 == 0
    }

    protected open fun isAdPosition(adapterPosition: Int): Boolean {
        val adPositions: SparseIntArray? = adPositions
        return adPositions != null && 0 <= adPositions.indexOfKey(adapterPosition)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        var recyclerViews: MutableList<RecyclerView>? = recyclerViews
        if (null == recyclerViews) {
            recyclerViews = ArrayList<RecyclerView>()
        }
        recyclerViews.add(recyclerView)
        // Only the first attach starts observing the text scale, so adding several RecyclerViews
        // registers the observer once.
        if (1 == recyclerViews.size) {
            onAttachedToRecyclerViewFirst(recyclerView)
        }
        this.recyclerViews = recyclerViews
        super.onAttachedToRecyclerView(recyclerView)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        val recyclerViews: MutableList<RecyclerView>? = recyclerViews
        var itemsLeft: MutableList<RecyclerView>? = null
        if (null != recyclerViews) {
            // When the last RecyclerView goes, the observer and handler are released and the list
            // becomes null. A view not in the list leaves it unchanged.
            if (recyclerViews.remove(recyclerView) && recyclerViews.isEmpty()) {
                onDetachedFromRecyclerViewLast(recyclerView)
            } else {
                itemsLeft = recyclerViews
            }
        }
        this.recyclerViews = itemsLeft
    }

    protected open fun onAttachedToRecyclerViewFirst(parent: RecyclerView) {
        GlobalScaleService.globalTextScale.observeForever(globalScaleObserver)
    }

    protected open fun onDetachedFromRecyclerViewLast(recyclerView: RecyclerView) {
        GlobalScaleService.globalTextScale.removeObserver(globalScaleObserver)
        handler?.removeCallbacksAndMessages(null)
        handler = null
    }

    private val globalScaleObserver: Observer<Float> = Observer { _ ->
        Handler(Looper.getMainLooper()).post { notifyDataSetChanged() }
    }

    override fun getItemViewType(position: Int): Int {
        val adPositions: SparseIntArray? = adPositions
        if (null != adPositions) {
            val keyIndex = adPositions.indexOfKey(position)
            if (keyIndex >= 0) {
                // Stored as a side effect; createAdViewHolder takes it as its default position, so
                // it holds the placement of the ad row whose type was last asked for.
                lastAdPlacementPosition = adPositions.valueAt(keyIndex)
                // Ad types are 1 plus the unique placement index, so they never collide with
                // VIEW_TYPE_ROW and always reach VIEW_TYPE_AD_START or more.
                return 1 + AdsFactory.getUniquePlacementIndexAtPosition(
                    lastAdPlacementPosition,
                    adViewFlags
                )
            }
        }
        return VIEW_TYPE_ROW
    }

    override fun onBindViewHolder(holder: AbstractViewHolder, position: Int) {
        // Don't resize 'ad' views
        if (holder !is AdViewHolder) {
            // Force update row height
            val l: View = holder.itemView
            val lp: ViewGroup.LayoutParams? = l.layoutParams
            if (null != lp) {
                // Row height follows the global text scale, e.g. scale 1.5 with an 80px tile
                // dimension gives 120px. Ad views keep their own size.
                val h = (GlobalScaleService.textScale * l.resources.getDimension(R.dimen.bc_list_broadcast_tile_height)).toInt()
                if (h != lp.height) {
                    lp.height = h
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbstractViewHolder {
        val holder = when {
            VIEW_TYPE_ROW == viewType -> {
                SingleBroadcastViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_bc_list_row_single, parent, false)
                )
            }
            viewType >= VIEW_TYPE_AD_START -> {
                // A null ad view raises IllegalStateException instead of returning a holder
                // without a view.
                checkNotNull(createAdViewHolder(parent)) {
                    "CreateAdView returns null"
                }.also {
                    it.itemView.setBackgroundColor(
                        MaterialColors.getColor(
                            it.itemView, R.attr.bc_list_ad_background_color
                        )
                    )
                }
            }
            else -> {
                // Negative view types are never produced by getItemViewType.
                error("Missing impl")
            }
        }

        return holder
    }

    override fun onViewRecycled(holder: AbstractViewHolder) {
        holder.recycle()

        super.onViewRecycled(holder)
    }

    override fun onViewDetachedFromWindow(holder: AbstractViewHolder) {
        if (holder is AdViewHolder) {
            // A detached ad view is handed back via onStashSharedAd, since an ad view can be
            // shared.
            AdsFactory.onStashSharedAd(holder.itemView)
        }

        super.onViewDetachedFromWindow(holder)
    }

    /**
     * Convert given adapter position into index of stored data.
     * Normally the data index is equal to adapter position except ads are placed.
     *
     * @param adapterPosition position of the row within adapter-list - normally called from [.onBindViewHolder]
     * @return data index or -1 if given position cannot mapped into an array position
     * @see .mapDataToAdapterPosition
     */
    protected open fun mapAdapterToDataPosition(adapterPosition: Int): Int {
        if (adapterPosition < 0) {
            return -1
        }

        var dataSize = itemCount
        if (adapterPosition >= dataSize) {
            return -1
        }

        val adPositions: SparseIntArray? = adPositions
        return if (null == adPositions)
            adapterPosition
        else adPositions.indexOfKey(adapterPosition).let { keyIndex ->
                // smaller? -> item at position inserted; otherwise item at position preceded
                val dataPosition = adapterPosition - (if (keyIndex < 0) keyIndex.inv() else keyIndex)
                // keyIndex is the count of ad rows before this position: indexOfKey returns the
                // ad's own index on a hit and the inverted insertion point on a miss. With ad keys
                // {0, 3}, row 4 misses (inv gives 2) and maps to data 2; the ad row 3 hits index 1
                // and maps to data 2, the item that follows it.
                dataSize -= adPositions.size()

                // index within range?
                when {
                    dataPosition < 0 -> -1
                    // dataSize becomes the data count without ads, so a trailing ad row maps to
                    // -1.
                    dataPosition >= dataSize -> -1
                    else -> dataPosition
                }
            }
    }

    /**
     * Convert given data position into adapter-array position.
     *
     * @param dataPosition base for conversion
     * @return adapter position or -1 if it is out of range
     */
    protected open fun mapDataToAdapterPosition(dataPosition: Int): Int {
        if (dataPosition < 0) {
            return -1
        }

        var adapterPosition = dataPosition
        val adapterSize = itemCount
        if (adapterPosition >= adapterSize) {
            return -1
        }

        val adPositions: SparseIntArray? = adPositions
        if (null != adPositions) {
            // iterate over all 'set' positions
            // if a previous position is <= currently successfully determined position -> position matches since item(s) inserted
            for (i in 0 until adPositions.size()) {
                // SparseIntArray keys are ascending, so each ad at or before the running position
                // shifts it by one. With keys {0, 3}, data 2 becomes 3, then 4.
                if (adPositions.keyAt(i) <= adapterPosition) {
                    adapterPosition++
                } else {
                    break
                }
            }
        }

        // A result past the row count gives -1 rather than a row that does not exist.
        return if (adapterPosition >= adapterSize) -1 else adapterPosition
    }

    /**
     * Gather all ad positions and return total size of rows (with ads included)
     *
     * @param dataSize     item count without ads
     * @param initPosition shift subtracted from each row index before asking for a placement
     * @return row size of data plus (if ads are requested) placed ads
     */
    protected open fun refillAdPositions(dataSize: Int, initPosition: Int): Int {
        // release current instance (or lazy loaded refs)
        var adPositions = adPositions
        adPositions?.clear()

        // request all placed ads if not disabled and ads are active
        val hasAdContent = dataSize > 0
        if (hasAdContent && AdsFactory.isEnabled()) {
            val flags = adViewFlags
            if (0 != flags) {

                if (null == adPositions) adPositions = SparseIntArray()

                if (AdsFactory.isInfinitePlacement(flags)) {

                    var key = 0
                    // The range 0..dataSize is inclusive, so an ad may follow the last data item.
                    for (i in 0..dataSize) {
                        // initPosition shifts which placement each row asks for; a negative pos is
                        // folded with abs so placements repeat on both sides.
                        val pos = i - initPosition

                        if (AdsFactory.hasPlacementAtPosition(
                                abs(pos),
                                flags
                            )
                        ) {
                            // key is the adapter row, shifted by the ads placed before it
                            adPositions.put(key + i, abs(pos))
                            key++
                        }
                    }

                } else {
                    var key = 0
                    for (i in 0..dataSize) {
                        val pos = i - initPosition

                        if (AdsFactory.hasPlacementAtPosition(
                                pos,
                                flags
                            )
                        ) {
                            // key is the adapter row, shifted by the ads placed before it
                            adPositions.put(
                                key + i,
                                pos
                            )
                            key++
                        }
                    }
                }
            }
        }

        this.adPositions = adPositions
        // Example: dataSize 3, initPosition 0, placements at 0 and 2 give keys 0 and 3 (ad, d0,
        // d1, ad, d2) and return 5. With ads disabled, flags 0 or no data, the map is only emptied
        // and dataSize is returned.
        return dataSize + (adPositions?.size() ?: 0)
    }

    /**
     * Ad placements keyed by adapter position; the value is the placement position.
     * Filled by [refillAdPositions].
     */
    private var adPositions: SparseIntArray? = null
    private var lastAdPlacementPosition = 0

    protected open fun scrollPositionOffset(position: Int): Int {
        return 0
    }

    /**
     * Lazily created main-thread handler, see [getHandler].
     */
    private var handler: Handler? = null

    /**
     * Hook method used to handle messages sent to the handler of [getHandler].
     *
     * @param msg message, null references NOT allowed
     * @return true if the message was handled; false by default
     */
    protected open fun handleMessage(msg: Message): Boolean {
        return false
    }

    /**
     * Returns the handler whose messages are passed to [handleMessage], creating it while attached to a RecyclerView.
     *
     * @return handler or null if not attached
     */
    protected fun getHandler(): Handler? {
        // Created once and only while attached to a RecyclerView, so a detached adapter gets null.
        var handler = this.handler
        if (null == handler) {
            val recyclerViews: List<RecyclerView>? = recyclerViews
            if (null != recyclerViews && !recyclerViews.isEmpty()) {
                handler = Handler(Looper.getMainLooper(), HandlerCallback())
                this.handler = handler
            }
        }

        return handler
    }

    private inner class HandlerCallback : Handler.Callback {
        override fun handleMessage(msg: Message): Boolean {
            // Messages only reach the hook while this handler is current; after the last detach
            // the field is null, so pending messages are dropped.
            return (null != handler && handler === msg.target && this@AbstractBroadcastRecyclerAdapter.handleMessage(
                msg
            ))
        }
    }

    fun notifyEmptyChanged(isEmpty: Boolean) {
        // Every notify method does nothing while its listener is null.
        if (null != onEmptyListener) {
            onEmptyListener!!.onEmptyChanged(isEmpty)
        }
    }

    fun notifyError(message: String?) {
        if (null != onErrorListener) {
            onErrorListener!!.onError(message)
        }
    }

    fun notifyDataLoadStarted() {
        if (null != onDataLoadListener) {
            onDataLoadListener!!.onDataLoadStarted()
        }
    }

    fun notifyDataLoadEnded() {
        if (null != onDataLoadListener) {
            onDataLoadListener!!.onDataLoadEnded()
        }
    }

    protected inner class AdViewHolder(itemView: View) : AbstractViewHolder(itemView) {
        override fun recycle() {
            // recycled by RecyclerView pool (calls this event) but at the same time still linked
            val recyclerViews: List<RecyclerView>? = recyclerViews
            // The holder may go to the pool while the adapter is still attached; the ad is
            // destroyed only once no RecyclerView remains.
            if (null != recyclerViews && !recyclerViews.isEmpty()) {
                return
            }

            AdsFactory.onDestroyAd(itemView)
        }
    }

    protected open val adViewFlags: Int
        get() = 0

    protected open val adsExtraData: AdsExtraData?
        get() = null

    protected fun createAdViewHolder(
        parent: ViewGroup,
        position: Int = lastAdPlacementPosition,
        flags: Int = adViewFlags,
        data: AdsExtraData? = adsExtraData
    ): AdViewHolder? {
        // fixed width = width of RecyclerView
        val layoutManager = (parent as? RecyclerView)?.layoutManager
        // The parent must be a RecyclerView with a layout manager, or this throws.
        val layoutParams = layoutManager!!.generateDefaultLayoutParams()
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT

        // connect ad data for special column scrolling
        data?.setScrollContainer(recyclerViews?.getOrNull(0), false)

        // create new instance for placement
        val context: Context = (parent as RecyclerView).context
        val v: View? = AdsFactory.createView(context, position, flags, null, data)

        return v?.run {
            setLayoutParams(layoutParams)
            setLayoutParams(layoutParams)
            AdViewHolder(v)
        }
    }

    companion object {
        const val VIEW_TYPE_ROW = 0
        const val VIEW_TYPE_AD_START = 1

        @JvmStatic
        protected fun scrollToPosition(
            recyclerViews: List<RecyclerView>?,
            index: Int,
            offset: Int
        ) {
            if (null != recyclerViews) {
                for (recyclerView in recyclerViews) {
                    scrollToPosition(recyclerView, index, offset)
                }
            }
        }

        @JvmStatic
        protected fun scrollToPosition(recyclerView: RecyclerView, index: Int, offset: Int) {
            val layoutManager = recyclerView.layoutManager
            // A running fling is stopped first so it does not carry on past the jump.
            recyclerView.stopScroll()
            // The offset applies only with a LinearLayoutManager; other managers just scroll to
            // the index.
            if (null != layoutManager && layoutManager is LinearLayoutManager) {
                layoutManager.scrollToPositionWithOffset(index, offset)
            } else {
                recyclerView.scrollToPosition(index)
            }
        }

        abstract class AbstractViewHolder protected constructor(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            abstract fun recycle()
        }

        abstract class AbstractBroadcastViewHolder protected constructor(itemView: View) : AbstractViewHolder(itemView) {

            abstract fun setOnBroadcastClickListener(onBroadcastClickListener: IOnBroadcastClickListener?)

            abstract fun update(
                broadcast: Broadcast? = null,
                hintChannelId: Int = -1,
                hintAfterId: Long = -1L,
                hintAfterTime: Int = 0,
                hintAfterTitle: String? = null,
                hintLoading: Boolean = false
            )

            override fun recycle() {
                // Clears the listener and resets the row to its defaults, so a pooled holder keeps
                // no broadcast or click target.
                setOnBroadcastClickListener(null)
                update(null, -1, -1L, 0, null, false)
            }
        }
    }
}
