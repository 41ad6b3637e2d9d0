/*
 * Runs a broadcast search for a RecyclerView. setData stores the search parameters, and the first
 * getItemCount call turns them into a BroadcastData request, attaches a listener and enqueues it.
 * Listener callbacks raise data-set, empty and error notifications. Once the request reports it
 * has finished, getItemCount caches the row count, with ad positions added, in itemCountInternal.
 * onBindViewHolder, isDayStart and getItemTime map adapter positions to data rows and read the
 * request's output arrays. Detaching, new parameters or a refresh drop the request and reset the
 * cached count to -1, and a bit-masked SavedState carries the parameters and a completed result
 * through state saving.
 */
package de.evlator.tele.broadcast.listing

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import android.util.SparseArray
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import de.evlator.tele.broadcast.IBroadcastDataListener
import de.evlator.tele.broadcast.IOnBroadcastClickListener
import de.evlator.tele.broadcast.broadcastData.BroadcastData
import de.evlator.tele.broadcast.listing.AbstractBroadcastRecyclerAdapter.Companion.AbstractBroadcastViewHolder
import de.evlator.tele.broadcast.listing.AbstractBroadcastRecyclerAdapter.Companion.AbstractViewHolder
import de.evlator.tele.util.Helper
import de.evlator.tele.util.TimeUtil
import de.jalvevia.R

import java.util.Arrays
import java.util.Calendar

abstract class AbstractBroadcastSearchRecyclerAdapter : AbstractBroadcastRecyclerAdapter() {
    /**
     * A value of 0 makes isEmpty true, so no request is ever built.
     */
    private var searchTime: Int = 0
    private var searchAll: String? = null
    private var searchTitle: String? = null
    private var searchText: String? = null
    private var searchPerson: String? = null
    /**
     * An empty array also makes isEmpty true.
     */
    private var searchChannels: IntArray = Helper.EMPTY_INT_ARRAY

    protected var data: BroadcastData? = null
    /**
     * -1 means the count must be computed again. A value of 0 or more is the cached adapter count,
     * and a failed search sets it to 0.
     */
    private var itemCountInternal = -1

    /**
     * Created once from broadcastListenerImplementation and reused, so the later removeListener
     * call passes the same instance that was added.
     */
    private var dataListener: IBroadcastDataListener? = null

    /**
     * Stands between holders and the outer listener. When a holder passes null data, it
     * substitutes the adapter's current request. The == true check returns false when no outer
     * listener is set.
     */
    private val internalOnBroadcastClickListener = object : IOnBroadcastClickListener {
        override fun onBroadcastLongClicked(broadcastId: Long, data: BroadcastData?, view: View?): Boolean {
            return onBroadcastClickListener?.onBroadcastLongClicked(broadcastId, data ?: this@AbstractBroadcastSearchRecyclerAdapter.data, view) == true
        }

        override fun onBroadcastClicked(broadcastId: Long, data: BroadcastData?, view: View?): Boolean {
            return onBroadcastClickListener?.onBroadcastClicked(broadcastId, data ?: this@AbstractBroadcastSearchRecyclerAdapter.data, view) == true
        }
    }

    /**
     * Holders only need a new listener when it switches between null and non-null, because the
     * internal listener always forwards to the current field. Example: null to A distributes the
     * internal listener, A to B only stores B, and B to null distributes null.
     */
    override var onBroadcastClickListener: IOnBroadcastClickListener? = null
        set(value) {
            if (value != field) {
                val newOnBroadcastClickListener: IOnBroadcastClickListener?

                if (field == null) {
                    newOnBroadcastClickListener = internalOnBroadcastClickListener
                    field = value
                } else if (value == null) {
                    newOnBroadcastClickListener = null
                    field = value
                } else {
                    field = value
                    return
                }

                distributeOnBroadcastListener(newOnBroadcastClickListener)
            }
        }


    override fun onBindViewHolder(holder: AbstractViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        // Holders that are not broadcast holders keep only what super bound.
        val broadcastHolder = if (holder is AbstractBroadcastViewHolder) holder else null ?: return

        // The internal listener is given to holders here as well, so that recycled holders match
        // the current listener state.
        broadcastHolder.setOnBroadcastClickListener(if (onBroadcastClickListener == null) null else internalOnBroadcastClickListener)

        // A negative row falls into the null branch below and gets channel -1.
        val rowPos = mapAdapterToDataPosition(position)

        // This is null when no output rows exist yet or rowPos lies outside them, so the holder is
        // shown as loading.
        var dataItems = if (rowPos < 0 || data?.outRows == null || data?.outRows!!.size <= rowPos) null else data?.outRows!![rowPos]

        if (dataItems == null) {
            // using search service before first achievement of data
            // or indicated position is an ad position.

            broadcastHolder.update(null, if (rowPos < 0) -1 else data!!.inChannelIds[rowPos], -1L, 0, null, true)
            return
        }

        // outRowPositions gives the index into this row's broadcasts list. The row's channel comes
        // from inChannelIds at the same row index.
        val dataPos = data!!.outRowPositions!![rowPos]

        //now holding search service results

        if (dataPos >= dataItems.broadcasts.size) {
            // no item at indicated data position

            broadcastHolder.update(null, data!!.inChannelIds[rowPos], -1L, 0, null, false)
            return
        }

        broadcastHolder.update(dataItems.broadcasts[dataPos], data!!.inChannelIds[rowPos], -1L, 0, null, false)
    }

    /**
     * Returns true when a row's time falls on a different local calendar day than the row before
     * it. The first data row always counts as a day start. Ad positions and rows without data or
     * time never do.
     */
    override fun isDayStart(adapterPosition: Int): Boolean {
        if (isAdPosition(adapterPosition)) {
            return false
        }

        val data = data
        val position = mapAdapterToDataPosition(adapterPosition)

        if (data == null || position < 0 || position >= data.inRowCount) {
            // either invalid position or no data so far.

           return false
        }

        if (position == 0) {
            return true
        }

        val times = data.timesByType

        if (position >= times.size) {
            return false
        }

        val calendar = TimeUtil.localCalendarInstance
        // Times are stored in seconds. The Long factor keeps the multiplication from overflowing
        // Int.
        calendar.timeInMillis = times[position] * 1000L

        val year = calendar.get(Calendar.YEAR)
        val day = calendar.get(Calendar.DAY_OF_YEAR)

        calendar.timeInMillis = times[position - 1] * 1000L

        // The year is also compared, so equal day-of-year values in different years still count as
        // a new day. Example: 23:30 and then 00:15 the next local day give different DAY_OF_YEAR
        // values, so the result is true.
        return day != calendar.get(Calendar.DAY_OF_YEAR) || year != calendar.get(Calendar.YEAR)
    }

    /**
     * Returns the row's stored time in seconds. Ad positions, a missing request or a row out of
     * range give 0.
     */
    override fun getItemTime(adapterPosition: Int): Int {
        if (isAdPosition(adapterPosition)) {
            return 0
        }

        val data = data
        val position = mapAdapterToDataPosition(adapterPosition)

        if (data == null || position < 0 || position >= data.inRowCount) {
            // either invalid position or no data so far.

            return 0
        }

        val times = data.timesByType

        if (position >= times.size) {
            return 0
        }

        return times[position]
    }

    /**
     * Builds the request lazily and returns 0 until it has finished. The final count is cached, so
     * later calls skip all checks until something resets itemCountInternal to -1.
     */
    override fun getItemCount(): Int {
        if (itemCountInternal >= 0) {
            return itemCountInternal
        }

        val data = data

        // Only the first call with valid parameters creates a request. When the parameters are
        // empty, no request is built.
        if (data == null) {
            if (isEmpty) {
                return 0
            }

            // type 7 is the search request
            val data = BroadcastData.obtain(
                    7, searchTime, false, true, searchChannels, searchChannels.size,
                    0, null, 0, 0, false, 0, searchTitle, searchText, searchPerson, searchAll)

            // obtain may give null. itemCountInternal then stays -1, so the next call tries again.
            if (data == null) {
                return 0
            }

            this.data = data

            if (dataListener == null) {
                dataListener = broadcastListenerImplementation
            }

            // The listener is attached before enqueue so that no callback of the request is
            // missed.
            data.addListener(dataListener)
            data.enqueue()
        }

        // While the request is unfinished, nothing is cached. The notifyDataSetChanged sent from
        // the listener makes RecyclerView ask again.
        if (this.data?.outRequestFinished == true) {
            val data = this.data!!
            // The count is the value refillAdPositions returns for inRowCount data rows.
            itemCountInternal = refillAdPositions(data.inRowCount, 0)
            return itemCountInternal
        }

        return 0
    }

    /**
     * Open so subclasses can supply their own listener. Each read creates a new instance, which is
     * why the result is kept in dataListener.
     */
    open val broadcastListenerImplementation: IBroadcastDataListener
        get() = BroadcastDataListener()

    override fun onAttachedToRecyclerViewFirst(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerViewFirst(recyclerView)

        // Forces a recount when the adapter is attached again.
        itemCountInternal = -1
    }

    override fun onDetachedFromRecyclerViewLast(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerViewLast(recyclerView)

        // Detaches the listener and then removes the request. Both steps are skipped when there is
        // no request.
        data?.apply { dataListener?.also { removeListener(it) } }?.remove()
        data = null

        if (dataListener != null) {
            dataListener = null
        }

        // The next attach or getItemCount rebuilds the request from the stored parameters.
        itemCountInternal = -1
    }

    override val isEmpty: Boolean
        get() {
            val data = data

            // Empty when the cached count is 0, when a request has no rows and nothing done, when
            // there is no search time or no channel, or when all four text criteria are null.
            return (itemCountInternal == 0) || (data != null && data.outDone == 0 && data.inRowCount == 0)
                    || (searchTime == 0) || searchChannels.isEmpty() || (searchAll == null && searchTitle == null && searchPerson == null && searchText == null)
        }

    /**
     * Identical parameters return early and keep the current request and count. Any change drops
     * the request so that getItemCount builds a new one.
     */
    open fun setData(inSearchTime: Int, inSearchAll: String? = null, inSearchTitle: String? = null, inSearchText: String? = null, inSearchPerson: String? = null, inSearchChannels: IntArray) {
        if (searchTime == inSearchTime && TextUtils.equals(searchAll, inSearchAll) && TextUtils.equals(searchTitle, inSearchTitle) && TextUtils.equals(searchText, inSearchText) && TextUtils.equals(searchPerson, inSearchPerson) && Arrays.equals(searchChannels, inSearchChannels)) {
            return
        }

        // Emptiness is captured before the change, so a switch in either direction can be
        // reported.
        val empty = isEmpty

        data?.remove()
        data = null

        searchTime = inSearchTime
        searchAll = inSearchAll
        searchTitle = inSearchTitle
        searchText = inSearchText
        searchPerson = inSearchPerson
        searchChannels = inSearchChannels
        itemCountInternal = -1

        if (isEmpty != empty) {
            // Passes the new state. Example: the old state was empty (true) and the new one is
            // not, so false is passed.
            notifyEmptyChanged(!empty)
        }

        notifyDataSetChanged()
    }

    /**
     * A search request is dropped entirely and rebuilt by the next getItemCount, which clears the
     * cached count. Any other request type is removed and enqueued again as the same object.
     */
    override fun triggerRefresh() {
        super.triggerRefresh()

        val data = data

        if (data != null) {
            if (BroadcastData.TYPE_BROADCAST_SEARCH == data.inType) {
                dataListener?.also { data.removeListener(it) }

                data.remove()
                this.data = null
                itemCountInternal = -1

                notifyDataSetChanged()
            } else {
                data.remove()
                data.enqueue()
            }
        }
    }

    override fun saveState(container: SparseArray<Parcelable>) {
        super.saveState(container)

        // Saving only happens once a positive count has been cached, so empty, failed or
        // unfinished searches are not stored.
        if (itemCountInternal > 0) {
            container.put(R.id.save_data_listing_search_result, SavedState().apply {
                searchTime = this@AbstractBroadcastSearchRecyclerAdapter.searchTime
                searchAll = this@AbstractBroadcastSearchRecyclerAdapter.searchAll
                searchTitle = this@AbstractBroadcastSearchRecyclerAdapter.searchTitle
                searchText = this@AbstractBroadcastSearchRecyclerAdapter.searchText
                searchPerson = this@AbstractBroadcastSearchRecyclerAdapter.searchPerson
                searchChannels = this@AbstractBroadcastSearchRecyclerAdapter.searchChannels
                data = this@AbstractBroadcastSearchRecyclerAdapter.data
            })
        }
    }

    override fun restoreState(container: SparseArray<Parcelable>) {
        super.restoreState(container)

        val savedState = container.get(R.id.save_data_listing_search_result)

        if (savedState !is SavedState) {
            return
        }

        // The saved result is only used when the adapter's current parameters equal the saved
        // ones. setData must therefore run before restoreState for the restore to apply.
        if (searchTime == savedState.searchTime && TextUtils.equals(searchAll, savedState.searchAll) && TextUtils.equals(searchTitle, savedState.searchTitle) && TextUtils.equals(searchText, savedState.searchText) && TextUtils.equals(searchPerson, savedState.searchPerson) && Arrays.equals(searchChannels, savedState.searchChannels)) {
            data?.apply { dataListener?.also { removeListener(it) } }?.remove()
            // The restored request can be null when it was not complete at save time. getItemCount
            // then builds a fresh one.
            data = savedState.data

            data?.also {
                if (dataListener == null) {
                    dataListener = broadcastListenerImplementation
                }

                // The restored request is observed and enqueued again, like a new one.
                it.addListener(dataListener)
                it.enqueue()
            }

            notifyDataSetChanged()
        }
    }

    companion object {

        /**
         * Holds the search parameters and, optionally, a completed request. A leading bit mask
         * records which fields follow.
         */
        class SavedState : Parcelable {

            internal var searchTime: Int = 0
            internal var searchAll: String? = null
            internal var searchTitle: String? = null
            internal var searchText: String? = null
            internal var searchPerson: String? = null
            internal var searchChannels: IntArray = Helper.EMPTY_INT_ARRAY
            internal var data: BroadcastData? = null

            constructor() {}

            private constructor(parcel: Parcel) {
                // Bits 0x01 through 0x40 say, in fixed order, whether each field follows. This
                // order must match writeToParcel.
                val mask = parcel.readInt()

                if (mask and 0x01 != 0) {
                    searchTime = parcel.readInt()
                }
                if (mask and 0x02 != 0) {
                    searchAll = parcel.readString()
                }
                if (mask and 0x04 != 0) {
                    searchTitle = parcel.readString()
                }
                if (mask and 0x08 != 0) {
                    searchText = parcel.readString()
                }
                if (mask and 0x10 != 0) {
                    searchPerson = parcel.readString()
                }
                if (mask and 0x20 != 0) {
                    searchChannels = BroadcastData.createIntArray(parcel)
                }
                if (mask and 0x40 != 0) {
                    data = BroadcastData.createFromParcel(parcel)
                }
            }

            override fun describeContents(): Int = 0

            override fun writeToParcel(dest: Parcel, parcelableFlags: Int) {
                // A time of 0 or below is not written and reads back as the default 0.
                var mask = if (searchTime > 0) 0x01 else 0x00

                if (searchAll != null) {
                    mask = mask or 0x02
                }
                if (searchTitle != null) {
                    mask = mask or 0x04
                }
                if (searchText != null) {
                    mask = mask or 0x08
                }
                if (searchPerson != null) {
                    mask = mask or 0x10
                }
                // An empty channel array is left out and reads back as the empty default.
                if (searchChannels.isNotEmpty()) {
                    mask = mask or 0x20
                }
                // The request is only included when it has rows and outDone equals inRowCount.
                // Example: time set, searchAll only, channels and complete data give the mask 0x01
                // or 0x02 or 0x20 or 0x40 = 0x63.
                if (data != null && data!!.inRowCount > 0 && data!!.inRowCount == data!!.outDone) {
                    mask = mask or 0x40
                }

                dest.writeInt(mask)

                if (mask and 0x01 != 0) {
                    dest.writeInt(searchTime)
                }
                if (mask and 0x02 != 0) {
                    dest.writeString(searchAll)
                }
                if (mask and 0x04 != 0) {
                    dest.writeString(searchTitle)
                }
                if (mask and 0x08 != 0) {
                    dest.writeString(searchText)
                }
                if (mask and 0x10 != 0) {
                    dest.writeString(searchPerson)
                }
                if (mask and 0x20 != 0) {
                    BroadcastData.writeIntArray(dest, searchChannels)
                }
                if (data != null && mask and 0x40 != 0) {
                    data!!.writeToParcel(dest, parcelableFlags)
                }
            }

            companion object {

                @JvmField
                val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<SavedState> {
                    override fun createFromParcel(parcel: Parcel): SavedState {
                        return SavedState(parcel)
                    }

                    override fun newArray(size: Int): Array<SavedState?> {
                        return arrayOfNulls(size)
                    }
                }
            }
        }
    }

    /**
     * Each callback first checks by identity whether it comes from the current request, so
     * requests that were replaced are ignored.
     */
    protected open inner class BroadcastDataListener : IBroadcastDataListener {

        override fun onBroadcastDataCancelled(data: BroadcastData) {
            super.onBroadcastDataCancelled(data)
        }

        override fun onBroadcastDataStart(broadcastData: BroadcastData) {
            if (broadcastData === data) {
                // A start from the current request means results are coming, so the adapter is
                // reported as not empty.
                notifyEmptyChanged(/*empty=*/false)
            }
        }

        override fun onBroadcastDataUpdate(broadcastData: BroadcastData) {
            // Only search requests with at least one finished row trigger a redraw.
            if (broadcastData === data && broadcastData.inType == BroadcastData.TYPE_BROADCAST_SEARCH &&
                    broadcastData.outDone > 0) {
                notifyDataSetChanged()
            }
        }

        override fun onBroadcastDataFailed(broadcastData: BroadcastData, msg: String?, state: Int) {
            if (broadcastData !== data) {
                return
            }

            if (broadcastData.inType == BroadcastData.TYPE_BROADCAST_SEARCH) {
                // Caching 0 makes getItemCount return 0 and isEmpty true until the next reset.
                itemCountInternal = 0
            }

            notifyError(msg)
        }

        override fun onBroadcastDataDone(broadcastData: BroadcastData) {
            if (broadcastData === data) {
                // Zero rows report emptiness. Otherwise the data-set change lets getItemCount see
                // outRequestFinished and cache the count.
                if (broadcastData.inRowCount == 0) {
                    notifyEmptyChanged(/*empty=*/true)
                } else {
                    notifyDataSetChanged()
                }
            }
        }

    }

}
