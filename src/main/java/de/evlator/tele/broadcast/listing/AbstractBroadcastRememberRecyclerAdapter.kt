/*
 * Lists remembered broadcasts from a BroadcastData snapshot of type TYPE_BROADCAST_REMEMBER, with
 * ad positions mixed in. getItemCount builds the snapshot lazily through rebuild, which keeps the
 * old snapshot when its broadcast ids are unchanged, and otherwise swaps in the new one and queues
 * its rows for loading through BroadcastFactory. Loading callbacks re-bind the visible holders in
 * place through update. Watch-item changes, observed only while attached, force a full refresh.
 * Clicks reach holders through an internal wrapper that fills in missing data before passing them
 * to the public listener.
 */
package de.evlator.tele.broadcast.listing

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import de.evlator.tele.broadcast.Broadcast
import de.evlator.tele.broadcast.BroadcastChannel
import de.evlator.tele.broadcast.BroadcastFactory
import de.evlator.tele.broadcast.IBroadcastDataListener
import de.evlator.tele.broadcast.IOnBroadcastClickListener
import de.evlator.tele.broadcast.broadcastData.BroadcastData
import de.evlator.tele.broadcast.listing.AbstractBroadcastRecyclerAdapter.Companion.AbstractBroadcastViewHolder
import de.evlator.tele.broadcast.listing.AbstractBroadcastRecyclerAdapter.Companion.AbstractViewHolder
import de.evlator.tele.organizer.IWatchItemObserver
import de.evlator.tele.organizer.WatchItemManager
import de.evlator.tele.util.TimeUtil
import java.util.Calendar

abstract class AbstractBroadcastRememberRecyclerAdapter : AbstractBroadcastRecyclerAdapter() {

	/**
	 * -1 means no count computed yet; attach and detach reset it, and rebuild always sets it
	 * before getItemCount returns it.
	 */
	private var itemCountInternal = -1

	var broadcastData: BroadcastData? = null
	var dataListener: IBroadcastDataListener? = null
	private var observer: IWatchItemObserver? = null

	// a listener replaces the current one; null clears it
	override var onBroadcastClickListener: IOnBroadcastClickListener? = null
		set(listener) {
			// The wrapper is distributed only when a listener appears or disappears; swapping one
			// non-null listener for another only stores it.
			if (listener != field) {
				// When no listener was set, the wrapper is handed out to holders; when the
				// listener is cleared, null is handed out so holders drop the wrapper.
				val current = if (field == null) {
					field = listener
					internalOnBroadcastClickListener
				} else if (listener == null) {
					field = null
					listener
				} else {
					field = listener
					return
				}
				distributeOnBroadcastListener(current)
			}
		}

	private val internalOnBroadcastClickListener: IOnBroadcastClickListener = object : IOnBroadcastClickListener {
		override fun onBroadcastLongClicked(broadcastId: Long, data: BroadcastData?, view: View?): Boolean {
			// With no public listener the click is reported as unhandled.
			val listener: IOnBroadcastClickListener = onBroadcastClickListener ?: return false
			// Falls back to the adapter's data, then to a fresh BroadcastData.obtain(TYPE_BROADCAST_REMEMBER), so the
			// listener gets data whenever obtain yields one.
			val unwrappedData: BroadcastData? = data ?: (broadcastData ?: BroadcastData.obtain(BroadcastData.TYPE_BROADCAST_REMEMBER))
			return listener.onBroadcastLongClicked(broadcastId, unwrappedData, view)
		}

		override fun onBroadcastClicked(broadcastId: Long, data: BroadcastData?, view: View?): Boolean {
			val listener: IOnBroadcastClickListener = onBroadcastClickListener ?: return false
			val unwrappedData: BroadcastData? = data ?: (broadcastData ?: BroadcastData.obtain(BroadcastData.TYPE_BROADCAST_REMEMBER))
			return listener.onBroadcastClicked(broadcastId, unwrappedData, view)
		}
	}

	override fun onBindViewHolder(holder: AbstractViewHolder, position: Int) {
		super.onBindViewHolder(holder, position)
		// A negative mapped position is treated as a row without broadcast data.
		updateHolder(holder, mapAdapterToDataPosition(position))
	}

	override fun onViewAttachedToWindow(holder: AbstractViewHolder) {
		super.onViewAttachedToWindow(holder)
		// Binding again on attach lets a holder bound before its row loaded show the current
		// snapshot state.
		updateHolder(holder, mapAdapterToDataPosition(holder.bindingAdapterPosition))
	}

	private fun updateHolder(holder: AbstractViewHolder, mappedPosition: Int) {
		if (holder is AbstractBroadcastViewHolder) {
			val listener = onBroadcastClickListener
			// Holders get the wrapper only while a public listener exists, never the public
			// listener itself.
			holder.setOnBroadcastClickListener(if (listener == null) null else internalOnBroadcastClickListener)
			// The channel is null for a negative position, a missing snapshot, an outRows array
			// shorter than the position, or a null entry.
			val channel: BroadcastChannel? = if (mappedPosition < 0) null else broadcastData?.outRows?.let { if (it.size > mappedPosition) it[mappedPosition] else null }
			if (channel == null) {
				// no channel means no data, so clear holder
				holder.update(null, if (mappedPosition < 0) -1 else broadcastData!!.inChannelIds[mappedPosition], -1, 0, null, true)
				return
			}
			val broadcastDataInstance = broadcastData
			// outRowPositions holds each row's index into its channel's broadcasts; an index of 3
			// in a channel with 3 broadcasts clears the holder.
			if (broadcastDataInstance!!.outRowPositions!![mappedPosition] >= channel.broadcasts.size) {
				// no broadcast means no data, so clear holder
				holder.update(null, broadcastDataInstance.inChannelIds[mappedPosition], -1, 0, null, false)
				return
			}
			holder.update(channel.broadcasts[broadcastDataInstance.outRowPositions!![mappedPosition]], broadcastDataInstance.inChannelIds[mappedPosition], -1, 0, null, false)
		}
	}

	override fun onAttachedToRecyclerViewFirst(recyclerView: RecyclerView) {
		super.onAttachedToRecyclerViewFirst(recyclerView)
		// The observer is registered once per attach cycle and refreshes the whole list on any
		// watch-item change.
		if (observer == null) {
			observer = object : IWatchItemObserver {
				override fun onWatchItemsChanged() {
					triggerRefresh()
				}
			}
			WatchItemManager.observable.registerObserver(observer)
		}
		// Clearing the snapshot makes the next getItemCount rebuild it.
		broadcastData = null
		itemCountInternal = -1
	}

	override fun onDetachedFromRecyclerViewLast(recyclerView: RecyclerView) {
		if (observer != null) {
			WatchItemManager.observable.unregisterObserver(observer)
			observer = null
		}
		// remove releases the snapshot before the reference is dropped.
		if (broadcastData != null) {
			broadcastData!!.remove()
			broadcastData = null
		}
		dataListener = null
		itemCountInternal = -1
		super.onDetachedFromRecyclerViewLast(recyclerView)
	}

	override fun getItemCount(): Int {
		if (broadcastData == null) {
			rebuild()
		}
		return itemCountInternal
	}

	private fun rebuild() {
		if (recyclerViews.isNullOrEmpty()) {
			itemCountInternal = 0
		} else {
			val oldBroadcastData: BroadcastData? = broadcastData
			val newBroadcastData: BroadcastData? = BroadcastData.obtain(BroadcastData.TYPE_BROADCAST_REMEMBER)
			// Identical broadcast ids keep the old snapshot with its loaded rows and discard the
			// new one; a changed id list replaces it.
			if (oldBroadcastData == null || newBroadcastData == null || !oldBroadcastData.inBroadcastIds.contentEquals(newBroadcastData.inBroadcastIds)) {
				// refillAdPositions turns the data row count into the adapter count including ads;
				// no snapshot gives 0.
				itemCountInternal = newBroadcastData?.run { refillAdPositions(inBroadcastIds.size, 0) } ?: 0
				broadcastData = newBroadcastData
				oldBroadcastData?.remove()
				notifyEmptyChanged(itemCountInternal == 0)
				val bdi: BroadcastData? = broadcastData
				// Only a snapshot that still has unloaded rows (outDone below inRowCount) gets the
				// listener and is queued.
				if (bdi != null && bdi.outDone < bdi.inRowCount) {
					if (dataListener == null) {
						dataListener = BroadcastDataListener()
					}
					bdi.addListener(dataListener)
					BroadcastFactory.enqueue(bdi)
				}
			} else {
				newBroadcastData?.remove()
			}
		}
	}

	override fun triggerRefresh() {
		super.triggerRefresh()
		// Rebuilding before the notify lets getItemCount report the new count to the RecyclerView.
		rebuild()
		notifyDataSetChanged()
	}

	private fun getItemByDataPosition(pos: Int): Broadcast? {
		// Any null array or out-of-range index throws inside runCatching and yields null.
		return broadcastData?.runCatching { outRows!![pos]!!.broadcasts[outRowPositions!![pos]] }?.getOrNull()
	}

	override fun isDayStart(adapterPosition: Int): Boolean {
		var day = false

		if (!isAdPosition(adapterPosition)) {
			broadcastData?.also { bd ->
				val pos: Int = mapAdapterToDataPosition(adapterPosition)
				if (pos in 0 until bd.inRowCount) {
					// The first data row always starts a day.
					if (pos == 0) {
						day = true
					} else {
						val times = bd.timesByType
						val cal = TimeUtil.localCalendarInstance

						// Times are stored in seconds. Rows at 23:50 and 00:10 the next day differ
						// in day of year, so the later row starts a day; the year check catches
						// equal day numbers in different years.
						cal.timeInMillis = times[pos] * 1000L
						val year = cal[Calendar.YEAR]
						val doy = cal[Calendar.DAY_OF_YEAR]

						cal.timeInMillis = times[pos - 1] * 1000L
						day = doy != cal[Calendar.DAY_OF_YEAR] || year != cal[Calendar.YEAR]
					}
				}
			}
		}

		return day
	}

	override fun getItemTime(adapterPosition: Int): Int {
		// Ad positions and positions outside the data rows give 0.
		return if (isAdPosition(adapterPosition)) 0 else broadcastData?.let { bd ->
			val pos = mapAdapterToDataPosition(adapterPosition)
			if (pos in 0 until bd.inRowCount) bd.timesByType[pos] else 0
		} ?: 0
	}

	override val isEmpty: Boolean get() {
		return itemCountInternal == 0
	}

	/**
	 * Re-binds the attached broadcast holders in place, without notifying the adapter, using the
	 * same channel and index checks as updateHolder.
	 */
	protected open fun update() {
		if (!recyclerViews.isNullOrEmpty()) {
			val viewList = recyclerViews ?: return
			for (view in viewList) {
				for (i in view.childCount - 1 downTo 0) {
					val holder = view.getChildViewHolder(view.getChildAt(i)) as AbstractViewHolder

					val isBroadcastHolder = holder is AbstractBroadcastViewHolder
					if (!isBroadcastHolder) {
						continue
					}
					val pos: Int = mapAdapterToDataPosition(holder.bindingAdapterPosition)
					val channel: BroadcastChannel? = if (pos < 0) null else broadcastData!!.outRows!![pos]
					if (channel == null) {
						// no channel means no data, so clear holder
						(holder as? AbstractBroadcastViewHolder)?.update(null, if (pos < 0) -1 else broadcastData!!.inChannelIds[pos], -1, 0, null, true)
						continue
					}

					val idx = broadcastData!!.outRowPositions!![pos]
					if (idx >= channel.broadcasts.size) {
						// no broadcast means no data, so clear holder
						(holder as? AbstractBroadcastViewHolder)?.update(null, broadcastData!!.inChannelIds[pos], -1, 0, null, false)
						continue
					}

					(holder as? AbstractBroadcastViewHolder)?.update(channel.broadcasts[idx], broadcastData!!.inChannelIds[pos], -1, 0, null, false)
				}
			}
		}
	}

	open val broadcastListenerImplementation: IBroadcastDataListener
		get() = BroadcastDataListener()

	/**
	 * Each callback acts only on the adapter's current snapshot, so events from a snapshot that
	 * has already been replaced are ignored.
	 */
	protected open inner class BroadcastDataListener : IBroadcastDataListener {
		override fun onBroadcastDataUpdate(broadcastData: BroadcastData) {
			if (broadcastData === this@AbstractBroadcastRememberRecyclerAdapter.broadcastData) {
				this@AbstractBroadcastRememberRecyclerAdapter.update()
			}
		}

		override fun onBroadcastDataFailed(broadcastData: BroadcastData, msg: String?, state: Int) {
			if (broadcastData === this@AbstractBroadcastRememberRecyclerAdapter.broadcastData) {
				this@AbstractBroadcastRememberRecyclerAdapter.update()
				// On failure the visible rows are still re-bound before the message is reported.
				this@AbstractBroadcastRememberRecyclerAdapter.notifyError(msg)
			}
		}

		override fun onBroadcastDataDone(broadcastData: BroadcastData) {
			if (broadcastData === this@AbstractBroadcastRememberRecyclerAdapter.broadcastData) {
				this@AbstractBroadcastRememberRecyclerAdapter.update()
			}
		}
	}

	companion object
}
