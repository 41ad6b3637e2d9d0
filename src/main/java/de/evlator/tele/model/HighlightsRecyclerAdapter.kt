/*
 * Turns the first row of broadcasts in a BroadcastData into a flat grid of items for a
 * RecyclerView with spanCount columns, adding placeholders, ad cells and day headers. When the
 * data finishes loading, or spanCount changes, update() rebuilds the item list, diffs it against
 * the old one and sends the changes to the adapter. It also groups the items into RowItems, which
 * convertDataRowToItemRowPosition uses to map rows. Broadcast cells forward clicks to
 * onBroadcastClickListener, and a change in global text scale makes every bound cell rebind at its
 * new height.
 */
package de.evlator.tele.model

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import de.evlator.ads.AdsExtraData
import de.evlator.ads.AdsExtraData.Companion.Settings
import de.evlator.ads.AdsFactory
import de.evlator.tele.broadcast.Broadcast
import de.evlator.tele.broadcast.IBroadcastDataListener
import de.evlator.tele.broadcast.IOnBroadcastClickListener
import de.evlator.tele.broadcast.broadcastData.BroadcastData
import de.evlator.tele.session.Session
import de.evlator.tele.ui.GlobalScaleService
import de.evlator.tele.util.Helper
import de.evlator.tele.util.TimeUtil
import de.evlator.widget.util.loadCoil
import de.jalvevia.R
import de.jalvevia.databinding.ItemHighlightBroadcastBinding
import de.jalvevia.databinding.ItemHighlightPlaceholderBinding

class HighlightsRecyclerAdapter : RecyclerView.Adapter<HighlightsRecyclerAdapter.Companion.AbstractViewHolder>(), IBroadcastDataListener {

	companion object {

		private const val TAG = "HighlightRecyclerAdapter"

		/**
		 * Bit flags on BroadcastItem: FLAG_DRAW_HEADER shows the day divider on a cell, and
		 * FLAG_DRAW_HEADER_TIME also fills it with the formatted day date.
		 */
		private const val FLAG_DRAW_HEADER = 1 shl 0
		private const val FLAG_DRAW_HEADER_TIME = 1 shl 1

		private const val VIEW_TYPE_PLACE_HOLDER = 1
		private const val VIEW_TYPE_BROADCAST = 2
		/**
		 * Ad cells report VIEW_TYPE_AD_FIRST plus their row from getItemViewType, so every value
		 * from here upward means an ad.
		 */
		private const val VIEW_TYPE_AD_FIRST = 3

		/**
		 * Equality covers only viewType and flags, so any two placeholders count as equal when
		 * DiffUtil compares contents.
		 */
		abstract class AbstractItem(val viewType: Int, val flags: Int = 0) {
			override fun equals(other: Any?): Boolean {
				if (this === other) return true
				val item = other as? AbstractItem ?: return false
				return viewType == item.viewType && flags == item.flags
			}

			override fun hashCode(): Int {
				var result = viewType
				result = 31 * result + flags
				return result
			}
		}

		/**
		 * Items of one grid row; an AdItem counts as two columns when update() fills these.
		 */
		class RowItem() {
			val items = mutableListOf<AbstractItem>()
		}

		/**
		 * Equal only when the base fields match and the broadcast agrees on id, time, title, flags
		 * and subtitle, so DiffUtil rebinds a cell when any of them changes.
		 */
		class BroadcastItem(val broadcast: Broadcast, flags: Int) : AbstractItem(VIEW_TYPE_BROADCAST, flags) {
			override fun equals(other: Any?): Boolean {
				if (this === other) return true
				if (!super.equals(other)) {
					return false
				}
				val item = other as? BroadcastItem ?: return false
				return item.broadcast.id == broadcast.id &&
						item.broadcast.time == broadcast.time &&
						item.broadcast.title == broadcast.title &&
						item.broadcast.flags == broadcast.flags &&
						item.broadcast.subTitle == broadcast.subTitle
			}

			override fun hashCode(): Int {
				return broadcast.hashCode()
			}
		}

		class PlaceHolderItem : AbstractItem(VIEW_TYPE_PLACE_HOLDER)

		class AdItem(val adPosition: Int) : AbstractItem(VIEW_TYPE_AD_FIRST)

		/**
		 * Called from onViewRecycled.
		 */
		abstract class AbstractViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
			open fun recycle() {}
		}

		class AdViewHolder(itemView: View) : AbstractViewHolder(itemView)

		class PlaceHolderViewHolder(val binding: ItemHighlightPlaceholderBinding) : AbstractViewHolder(binding.root)

		/**
		 * Click handlers are set once per holder and read the broadcast from the latest update(),
		 * so a recycled holder reports the broadcast it currently shows.
		 */
		class BroadcastViewHolder(val binding: ItemHighlightBroadcastBinding, onClickListener: IOnBroadcastClickListener) : AbstractViewHolder(binding.root) {
			private var itemInternal: Broadcast? = null

			init {
				itemView.setOnClickListener {
					itemInternal?.also { data ->
						onClickListener.onBroadcastClicked(data.id)
					}
				}
				itemView.setOnLongClickListener {
					itemInternal?.also { data ->
						onClickListener.onBroadcastLongClicked(data.id)
					}
					true
				}
			}

			/**
			 * A null item clears the click target and leaves the views as they were.
			 */
			fun update(item: BroadcastItem?) {
				itemInternal = item?.broadcast
				var dayDate = ""
				item?.broadcast?.also { data ->
					with(binding) {
						fragmentHighlightBroadcastItemTime.text = data.normalizedTimeString
						fragmentHighlightBroadcastItemTitle.text = data.titleClean
						if (data.subTitle.isNullOrBlank()) {
							fragmentHighlightBroadcastItemSubTitle.visibility = View.GONE
						} else {
							fragmentHighlightBroadcastItemSubTitle.visibility = View.VISIBLE
							fragmentHighlightBroadcastItemSubTitle.text = data.subTitle
						}
						val channel = Session.getChannelById(data.channelId)
						// Joins the channel name and genre with a space, e.g. name "One" and genre
						// "Drama" give "One Drama"; if both are missing or blank, the info line is
						// hidden.
						var info: CharSequence = channel?.nameClean ?: ""
						if (!data.genre.isNullOrBlank()) {
							if (info.isNotBlank()) {
								info = "$info "
							}
							info = "$info${data.genre}"
						}
						if (info.isNotBlank()) {
							fragmentHighlightBroadcastItemInfo.text = info
							fragmentHighlightBroadcastItemInfo.visibility = View.VISIBLE
						} else {
							fragmentHighlightBroadcastItemInfo.visibility = View.GONE
						}
						with(fragmentHighlightBroadcastItemIconRating) {
							// Ratings 1 to 4 pick their own drawable; a rating of 0 or below hides
							// the icon.
							if (data.rating > 0) {
								var ratingDrawable: Drawable? = null
								when (data.rating) {
									1 -> ratingDrawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_rating_lvl_1, null)
									2 -> ratingDrawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_rating_lvl_2, null)
									3 -> ratingDrawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_rating_lvl_3, null)
									4 -> ratingDrawable = ResourcesCompat.getDrawable(resources, R.drawable.ic_rating_lvl_4, null)
								}
								setImageDrawable(ratingDrawable)
								visibility = View.VISIBLE
							} else {
								visibility = View.GONE
							}
						}
						fragmentHighlightBroadcastItemIconLive.visibility = if ((data.flags and 0x20) != 0) View.VISIBLE else View.GONE
						fragmentHighlightBroadcastItemImage.loadCoil(Helper.selectNotEmpty(data.imageDetail, data.image))
						fragmentHighlightBroadcastItemIconPlay.visibility = if (data.hasValidTrailer) View.VISIBLE else View.GONE
					}
				}
				// Every cell in a day's first row gets FLAG_DRAW_HEADER, but only the column-0
				// cell gets the date, so the other cells show the divider with empty text.
				item?.also { data ->
					if ((data.flags and FLAG_DRAW_HEADER_TIME) != 0) {
						dayDate = TimeUtil.formatDayDate(itemView.context, data.broadcast.time)
					}
					if ((data.flags and FLAG_DRAW_HEADER) != 0) {
						binding.fragmentHighlightBroadcastItemDivider.text = dayDate
						binding.fragmentHighlightBroadcastItemDivider.visibility = View.VISIBLE
					} else {
						binding.fragmentHighlightBroadcastItemDivider.visibility = View.GONE
					}
				}
			}

			override fun recycle() {
				super.recycle()
			}
		}
	}

	/**
	 * Flat grid cells in adapter order, replaced only by update().
	 */
	private val items = mutableListOf<AbstractItem>()
	private val rowItems = mutableListOf<RowItem>()
	/**
	 * Attached RecyclerViews, tracked so the scale observer is registered once and removed with
	 * the last one.
	 */
	private val recyclerViews = mutableListOf<RecyclerView>()
	/**
	 * Row count from the last rebuild that changed the items, not counting a trailing ad row; -1
	 * before the first such rebuild.
	 */
	var finalRowCount = -1
		private set

	/**
	 * BroadcastData
	 */
	var broadcastData: BroadcastData? = null
		set(value) {
			// Moves the listener from the old data to the new one. Data that is already done is
			// laid out at once; otherwise update() waits for onBroadcastDataDone. Setting null
			// only detaches and keeps the current items.
			val old = field
			if (value !== old) {
				old?.removeListener(this)
				field = value
				if (null != value && value.isDone()) {
					update()
				} else {
					value?.addListener(this)
				}
			}
		}

	override fun onBroadcastDataStart(data: BroadcastData) {
		super.onBroadcastDataStart(data)
	}

	override fun onBroadcastDataDone(broadcastData: BroadcastData) {
		if (this.broadcastData !== broadcastData) {
			// old data -> do not update again
			return
		}

		update()
	}

	override fun onBroadcastDataUpdate(data: BroadcastData) {
		super.onBroadcastDataUpdate(data)
	}

	override fun onBroadcastDataCancelled(data: BroadcastData) {
		super.onBroadcastDataCancelled(data)
	}

	override fun onBroadcastDataFailed(data: BroadcastData, error: String?, httpErrorCode: Int) {
		super.onBroadcastDataFailed(data, error, httpErrorCode)
	}

	/**
	 * Counts the rows that start with a broadcast and returns the index of the dataRowIdx-th one
	 * among all RowItems. For example, rows [ad, broadcast, broadcast] with dataRowIdx 0 give 1.
	 * If the index is never reached, it returns the last row index, or -1 when there are no rows.
	 */
	fun convertDataRowToItemRowPosition(dataRowIdx: Int): Int {
		var itemRowIdx = -1
		var dataRowCounter = -1
		rowItems.forEach { rowItem ->
			itemRowIdx++
			if (rowItem.items[0].viewType == VIEW_TYPE_BROADCAST) {
				dataRowCounter++
			}
			if (dataRowCounter == dataRowIdx) {
				return itemRowIdx
			}
		}
		return itemRowIdx
	}

	var onBroadcastClickListener: IOnBroadcastClickListener? = null
		set(value) {
			field = value
		}

	/**
	 * Forwards to the public listener and returns true even when no listener is set.
	 */
	private val onBroadcastClickListenerInternal = object : IOnBroadcastClickListener {
		override fun onBroadcastClicked(broadcastId: Long, data: BroadcastData?, view: View?): Boolean {
			onBroadcastClickListener?.also { listener ->
				listener.onBroadcastClicked(broadcastId, data, view)
			}
			return true
		}

		override fun onBroadcastLongClicked(broadcastId: Long, data: BroadcastData?, view: View?): Boolean {
			onBroadcastClickListener?.also { listener ->
				listener.onBroadcastLongClicked(broadcastId, data, view)
			}
			return true
		}
	}

	/**
	 * A different column count changes the whole layout, so it triggers a rebuild.
	 */
	var spanCount: Int = 1
		set(value) {
			if (value != field) {
				field = value
				update()
			}
		}

	/**
	 * Rebinds all cells so onBindViewHolder applies the new text scale to their heights.
	 */
	private val globalScaleObserver = Observer<Float> { workaroundForKt ->
		notifyDataSetChanged()
	}

	private val adViewFlags: Int get() = 16
	/**
	 * Uses the same viewType value that update() passes to AdsFactory.hasAdViewAtPosition, so the
	 * ad rows laid out and the views created match.
	 */
	private val adsExtraDataInternal = AdsExtraData(
		Settings().apply {
			suppressDetach = false
			keywordsDefault = listOf("page", "highlight")
			pageIdentifier = this@HighlightsRecyclerAdapter.javaClass.simpleName
			viewType = adViewFlags
		}
	)
	private val adsExtraData: AdsExtraData get() = adsExtraDataInternal

	override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
		if (!recyclerViews.contains(recyclerView)) {
			recyclerViews.add(recyclerView)
			if (1 == recyclerViews.size) {
				GlobalScaleService.globalTextScale.observeForever(globalScaleObserver)
			}
		}
	}

	override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
		recyclerViews.remove(recyclerView)
		if (recyclerViews.size == 0) {
			GlobalScaleService.globalTextScale.removeObserver(globalScaleObserver)
		}
	}

	/**
	 * For example, an ad in row 5 reports view type 8, which onCreateViewHolder turns back into ad
	 * position 5.
	 */
	override fun getItemViewType(position: Int): Int {
		return if (items[position] is AdItem) {
			(items[position] as AdItem).adPosition + VIEW_TYPE_AD_FIRST
		} else {
			items[position].viewType
		}
	}

	/**
	 * If createAdViewHolder returns null because AdsFactory made no view, a placeholder holder is
	 * used in its place. Unknown types below VIEW_TYPE_AD_FIRST throw.
	 */
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AbstractViewHolder {
		val inflater = LayoutInflater.from(parent.context)
		return when (viewType) {
			VIEW_TYPE_PLACE_HOLDER -> PlaceHolderViewHolder(
				ItemHighlightPlaceholderBinding.inflate(
					inflater,
					parent,
					false
				)
			)
			VIEW_TYPE_BROADCAST -> BroadcastViewHolder(
				ItemHighlightBroadcastBinding.inflate(inflater, parent, false),
				onBroadcastClickListenerInternal
			)
			VIEW_TYPE_AD_FIRST -> createAdViewHolder(parent, 0)
			else -> {
				if (VIEW_TYPE_AD_FIRST <= viewType) {
					createAdViewHolder(parent, viewType - VIEW_TYPE_AD_FIRST)
				} else {
					throw IllegalStateException("Missing ViewHolder impl for viewType = $viewType")
				}
			}
		} ?: PlaceHolderViewHolder(ItemHighlightPlaceholderBinding.inflate(inflater, parent, false))
	}

	/**
	 * Expects parent to be a RecyclerView that has a layout manager, and gives the ad view full
	 * width.
	 */
	private fun createAdViewHolder(parent: ViewGroup, position: Int, flags: Int = adViewFlags, data: AdsExtraData = adsExtraData): AdViewHolder? {
		val layoutManager = (parent as? RecyclerView)?.layoutManager!!
		val params = layoutManager.generateDefaultLayoutParams()
		params.width = ViewGroup.LayoutParams.MATCH_PARENT

		val view = AdsFactory.createView(parent.context, position, flags, null, data)
		if (view != null) {
			view.layoutParams = params
			view.layoutParams = params
			return AdViewHolder(view)
		}
		return null
	}

	override fun onViewRecycled(holder: AbstractViewHolder) {
		holder.recycle()
	}

	/**
	 * Only broadcast holders are bound. Their height is the dimension scaled by the text scale,
	 * e.g. 100px at scale 1.2 becomes 120.
	 */
	override fun onBindViewHolder(holder: AbstractViewHolder, position: Int) {
		(holder as? BroadcastViewHolder)?.also { vh ->
			vh.itemView.layoutParams?.also { params ->
				val minHeight = (GlobalScaleService.textScale * vh.itemView.resources.getDimension(R.dimen.fragment_highlights_broadcast_view_element_height)).toInt()
				if (minHeight != params.height) {
					params.height = minHeight
				}
			}
			vh.update(getItemByPosition(position) as? BroadcastItem)
		}
	}

	/**
	 * Returns null past the end, which update() in the holder treats as nothing to show.
	 */
	private fun getItemByPosition(position: Int) = if (position < items.size) items[position] else null

	override fun getItemCount(): Int {
		return items.size
	}

	/**
	 * Lays out broadcasts row by row. Each row can be taken by an ad, each new day starts a fresh
	 * row, and each partial row is padded with placeholders.
	 */
	private fun update() {
		// oldItems is the same list object as items, so the diff has to finish before items is
		// cleared below.
		val oldItems = items
		val newItems = mutableListOf<AbstractItem>()

		var col = 0
		var row = 0

		var newDay = false
		var currentDay = -1

		val spanCount = spanCount
		// Only the first row of outRows is laid out.
		val rowData = broadcastData?.outRows?.get(0)
		rowData?.broadcasts?.also { broadcasts ->
			// last row that was already checked for an ad
			var adFound = -1
			var index = 0
			while (index < broadcasts.size) {
				// The ad check runs once per row index, when the row's first cell is about to be
				// placed; adFound stops a repeat check for the same row.
				if (row != adFound) {
					if (AdsFactory.hasAdViewAtPosition(row, adViewFlags)) {
						adFound = row
						var adCol = 0
						// With spanCount 4 this adds 2 placeholders and the ad; the ad counts as 2
						// columns, so adCol reaches 4 and the row is full. With spanCount 1 no
						// placeholders are added.
						while (adCol < spanCount / 2) {
							newItems.add(PlaceHolderItem())
							adCol++
						}
						newItems.add(AdItem(row))
						adCol += 2

						// fill row end with placeholders
						while (adCol < spanCount) {
							newItems.add(PlaceHolderItem())
							adCol++
						}
						row++
						continue
					}
					col = 0
					adFound = row
				}
				val broadcast = broadcasts[index]
				val day = TimeUtil.getDayTimeForHighlights(broadcast.time)
				if (currentDay == -1) {
					currentDay = day
					newDay = true
				} else if (day != currentDay) {
					while (0 != (col % spanCount)) {
						newItems.add(PlaceHolderItem())
						col++
					}
					if (0 != col) {
						row++
					}
					col = 0
					currentDay = day
					newDay = true
					// handle the same broadcast again in the new row
					continue
				}
				// newDay stays true until the first row of the day fills, so every cell in that
				// row gets FLAG_DRAW_HEADER.
				newItems.add(BroadcastItem(broadcast, (if (newDay && 0 == col) FLAG_DRAW_HEADER_TIME else 0) or (if (newDay) FLAG_DRAW_HEADER else 0)).also {
					++col
				})
				index++
				if (col == spanCount) {
					newDay = false
					row++
					col = 0
				}
			}
		}

		// Pads the last partial row; e.g. 5 broadcasts in 3 columns add one placeholder and make
		// row 2.
		if (col > 0 && col < spanCount) {
			do {
				newItems.add(PlaceHolderItem())
				col++
			} while (0 != (col % spanCount))
			row++
		}

		// add dummy include ad row
		if (AdsFactory.hasAdViewAtPosition(row, adViewFlags)) {
			// Checks one more ad after the last broadcast row, but does not add it to row.
			var adCol = 0
			while (adCol < spanCount / 2) {
				newItems.add(PlaceHolderItem())
				adCol++
			}
			newItems.add(AdItem(row))
			adCol += 2

			// fill row end with placeholders
			while (adCol < spanCount) {
				newItems.add(PlaceHolderItem())
				adCol++
			}
		}

		// The item lists and rows change only when the new list differs; otherwise finalRowCount
		// keeps its old value.
		if (oldItems != newItems) {
			DiffUtil.calculateDiff(object : DiffUtil.Callback() {
				override fun getOldListSize(): Int {
					return oldItems.size
				}

				override fun getNewListSize(): Int {
					return newItems.size
				}

				// Items match by view type alone, so DiffUtil can treat a cell as moved or changed
				// instead of removed and reinserted.
				override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
					return oldItems[oldItemPosition].viewType == newItems[newItemPosition].viewType
				}

				override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
					return oldItems[oldItemPosition] == newItems[newItemPosition]
				}
			}).also { result ->
				val newItemCount = newItems.size
				items.clear()
				items.addAll(newItems)
				rowItems.clear()
				var rowItem: RowItem? = null
				var rowCount = 0
				// Items fill one RowItem until their columns reach spanCount; an ad counts as two columns.
				for (i in 0 until newItemCount) {
					if (0 == rowCount) {
						rowItem = RowItem().also {
							rowItems.add(it)
						}
					}
					rowItem!!.items.add(newItems[i])
					rowCount += if (newItems[i] is AdItem) 2 else 1
					if (rowCount >= spanCount) {
						rowCount = 0
					}
				}
				// Set before the updates are dispatched, so callbacks triggered by the dispatch
				// already see the new row count.
				finalRowCount = row

				result.dispatchUpdatesTo(this)
			}
		}
	}
}
