/*
 * Test list that shows, for a fixed set of channel ids, the broadcast each channel row currently
 * points at. triggerUpdate builds a BroadcastData request stamped with the current time in seconds
 * and queues it with BroadcastFactory. The adapter listens on that request and rebuilds its rows
 * from the request's output on each update and on completion. clearData drops the request and
 * empties the list. Tapping a row asks the hosting ActivityCore to show that broadcast's detail.
 */
package de.evlator.tele.model

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import de.evlator.tele.app.ActivityCore
import de.evlator.tele.broadcast.Broadcast
import de.evlator.tele.broadcast.BroadcastFactory
import de.evlator.tele.broadcast.IBroadcastDataListener
import de.evlator.tele.broadcast.broadcastData.BroadcastData
import de.jalvevia.databinding.ItemViewTestBroadcastDataBinding

class RecyclerAdapterTestBroadcastData : RecyclerView.Adapter<RecyclerAdapterTestBroadcastData.DataViewHolder>(), IBroadcastDataListener {

    /**
     * Rows as last dispatched to RecyclerView; they are replaced only inside update.
     */
    private val items = mutableListOf<Broadcast>()
    /**
     * The request currently listened to. Callbacks from any other instance are ignored.
     */
    private var broadcastData: BroadcastData? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DataViewHolder {
        val binding = ItemViewTestBroadcastDataBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return DataViewHolder(binding)
    }

    override fun onBindViewHolder(holder: DataViewHolder, position: Int) {
        holder.update(items[position])
    }

    override fun onViewRecycled(holder: DataViewHolder) {
        super.onViewRecycled(holder)
    }

    override fun getItemCount(): Int = items.size

    fun triggerUpdate() {
        // The timestamp is seconds since the epoch, truncated to Int.
        val broadcastData = BroadcastData.obtain(
            1,
            ((System.currentTimeMillis() / 1000).toInt()),
            channelIds = testChannelIds
        )
        update(broadcastData)
    }

    fun clearData() {
        update(null)
    }

    /**
     * Runs both when a new request is set and when the current one reports progress. In the second
     * case bcd equals broadcastData, so nothing is queued again.
     */
    private fun update(bcd: BroadcastData?) {
        // oldItems is the same list object as items, not a copy, so the diff must be computed
        // before items is cleared below.
        val oldItems = items
        val newItems = mutableListOf<Broadcast>()
        if (bcd != broadcastData) {
            // The previous request is removed before the new one is stored, listened to and
            // queued.
            broadcastData?.remove()
            broadcastData = bcd
            if (null != bcd) {
                bcd.addListener(this)
                BroadcastFactory.enqueue(bcd)
            }
        }
        if (null != bcd) {
            val rows = bcd.outRows
            val rowPositions = bcd.outRowPositions
            if (rows != null && rowPositions != null) {
                // one broadcast per channel row: the one at the row's current position
                for (i in rows.indices) {
                    val bcr = rows[i]
                    if (null == bcr) continue
                    val programs = bcr.broadcasts
                    // A position of -1, or one past the end, skips the row. Example: rowPositions
                    // [2, -1, 0] over three rows of 3 broadcasts yields broadcasts[2] of row 0 and
                    // broadcasts[0] of row 2.
                    if (null != programs && -1 != rowPositions[i] && programs.size > rowPositions[i]) {
                        val program = programs[rowPositions[i]]
                        newItems.add(program)
                    }
                }
            }
        }
        if (oldItems != newItems) {
            DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                override fun getOldListSize(): Int = oldItems.size

                override fun getNewListSize(): Int = newItems.size

                // Every old row counts as the same item as every new row. Differences therefore
                // show up as content changes plus insertions or removals, never as moves.
                override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = true

                override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    // Identity is checked first, then equals. Either one marks the row as
                    // unchanged.
                    if (oldItems[oldItemPosition] === newItems[newItemPosition]) {
                        return true
                    }
                    if (oldItems[oldItemPosition] == newItems[newItemPosition]) {
                        return true
                    }
                    return false
                }
            }).also { diff ->
                items.clear()
                items.addAll(newItems)
                diff.dispatchUpdatesTo(this)
            }
        }
    }

    /**
     * Partial results rebuild the list, so rows appear while the request is still running.
     */
    override fun onBroadcastDataUpdate(broadcastData: BroadcastData) {
        if (this.broadcastData !== broadcastData) {
            return
        }
        update(broadcastData)
    }

    override fun onBroadcastDataDone(broadcastData: BroadcastData) {
        if (this.broadcastData !== broadcastData) {
            return
        }
        update(broadcastData)
    }

    /**
     * Cancellation, failure and start leave the list as it is.
     */
    override fun onBroadcastDataCancelled(broadcastData: BroadcastData) {}
    override fun onBroadcastDataFailed(broadcastData: BroadcastData, msg: String?, state: Int) {}
    override fun onBroadcastDataStart(broadcastData: BroadcastData) {}

    companion object {
        private const val TAG = "RecyclerAdapterTextBroadcastData"
        /**
         * Channels requested by triggerUpdate and passed unchanged to BroadcastData.obtain.
         */
        private val testChannelIds = intArrayOf(
            71, 72, 7, 80, 162, 86, 92, 79, 176,
            5, 129, 126, 51, 412, 87, 1, 6, 175, 137, 113, 118, 23, 163, 25, 70, 182, 178, 328, 184, 180, 327, 2, 77,
            90, 127, 55, 67, 49, 32, 140, 30, 38, 131, 130, 60, 93, 329, 16, 188, 187, 189, 394, 54, 64, 186, 190, 124,
            36, 33, 146, 68, 35, 37, 22, 185, 169, 14, 15, 164, 165, 48, 214, 96, 98, 179, 94, 100, 99, 103, 45, 112, 9,
            41, 172, 326, 31, 27, 166, 47, 62, 73, 21, 50, 78, 104, 105, 95, 106, 167, 177, 18, 102, 88, 413, 414, 153,
            145
        )
    }

    class DataViewHolder(private val binding: ItemViewTestBroadcastDataBinding) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Last broadcast bound. It is null after reset, which turns the click into a no-op.
         */
        var item: Broadcast? = null

        init {
            // Does nothing when the view's context is not an ActivityCore.
            itemView.setOnClickListener {
                item?.let {
                    (itemView.context as? ActivityCore)?.onShowDetailForViewableById(it.id, 1)
                }
            }
        }

        fun update(b: Broadcast?) {
            if (null != b) {
                item = b
                // The position text is captured at bind time.
                binding.position.text = bindingAdapterPosition.toString()
                binding.id.text = b.id.toString()
                binding.title.text = b.title
                binding.startTime.text = b.normalizedTimeString
            } else {
                reset()
            }
        }

        /**
         * Leaves the position text as it was.
         */
        fun reset() {
            item = null
            binding.id.text = null
            binding.title.text = null
            binding.startTime.text = null
        }
    }
}
