/*
 * Shows one row per filterable filter type from OnDemandOverseer, with its title, a marked clear
 * control when any of its filters is selected, and a text of the selected filters. The rows are
 * loaded from getFilterableFilterTypes on the first attach and reloaded on every overseer data or
 * filter notification. On the last detach the rows are cleared and the listener is removed.
 * Tapping a row forwards its type to onFilterTypeClickListener, and tapping the clear control
 * calls setFilterAll(type, false).
 */
package de.evlator.tele.model

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import de.evlator.tele.onDemand.FilterType
import de.evlator.tele.onDemand.IOnDemandDataChangedListener
import de.evlator.tele.onDemand.OnDemandOverseer
import de.jalvevia.databinding.ItemDrawerOnDemandFilterBinding

class OnDemandFilterRecyclerAdapter : RecyclerView.Adapter<OnDemandFilterRecyclerAdapter.Companion.ViewHolder>() {

	companion object {

		class ViewHolder(
			internal val binding: ItemDrawerOnDemandFilterBinding,
			itemView: View
		) : RecyclerView.ViewHolder(itemView) {

			var internalFilterType: FilterType? = null

			/**
			 * The clear control reads internalFilterType at click time, so it acts on the type the
			 * holder was last bound to; a holder that was never bound does nothing.
			 */
			init {

				binding.itemClear.setOnClickListener { view ->
					internalFilterType?.let { filterType ->
						OnDemandOverseer.setFilterAll(filterType, false)
					}
				}
			}

			fun update(filterType: FilterType?) {
				internalFilterType = filterType
				binding.itemTitle.text = filterType?.let { FilterType.toString(it) }
				// A null type leaves the clear control unselected.
				binding.itemClear.isSelected = filterType?.let { OnDemandOverseer.areAnyFilterSelectedByType(it) } ?: false
				binding.itemExtras.text = filterType?.let { OnDemandOverseer.getSelectedFiltersStringByType(it) }
			}

			fun refresh() = update(internalFilterType)
		}
	}

	var onFilterTypeClickListener: IOnDemandFilterTypeClickListener? = null
	/**
	 * Forwards clicks to the public listener if one is set; with none set, the click is dropped.
	 */
	private val internalOnFilterTypeClickListener = object : IOnDemandFilterTypeClickListener {
		override fun onFilterTypeClicked(filterType: FilterType) = onFilterTypeClickListener?.onFilterTypeClicked(filterType)?.let{}?:let{}
	}


	private val recyclerViews = mutableListOf<RecyclerView>()
	private val items = mutableListOf<FilterType>()

	private val internalOnDemandDataChangedListener = object : IOnDemandDataChangedListener {
		override fun onDemandDataChanged() = update(OnDemandOverseer.getFilterableFilterTypes())

		override fun onDemandFilterChanged() = update(OnDemandOverseer.getFilterableFilterTypes())
	}

	/**
	 * Only the first attach registers the listener and loads the types.
	 */
	override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
		super.onAttachedToRecyclerView(recyclerView)
		if (recyclerViews.isEmpty()) {
			OnDemandOverseer.addOnDemandDataListener(this.internalOnDemandDataChangedListener)
			update(OnDemandOverseer.getFilterableFilterTypes())
		}
		if (-1 != recyclerView.indexOfChild(recyclerView)) return
		recyclerViews.add(recyclerView)
	}

	override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
		super.onDetachedFromRecyclerView(recyclerView)
		recyclerViews.remove(recyclerView)
		if (recyclerViews.isEmpty()) {
			items.clear()
			OnDemandOverseer.removeOnDemandDataListener(this.internalOnDemandDataChangedListener)
		}
	}

	override fun getItemCount(): Int = items.size

	override fun onCreateViewHolder(container: ViewGroup, viewType: Int): ViewHolder {
		val binding = ItemDrawerOnDemandFilterBinding
			.inflate(
				LayoutInflater.from(container.context),
				container,
				false
			)

		return ViewHolder(binding, binding.root)
			.also {
				// The position is checked at click time, so taps on stale or removed rows are
				// ignored.
				it.itemView.setOnClickListener { view ->
					if (items.isEmpty()) return@setOnClickListener
					val position = it.bindingAdapterPosition
					if (RecyclerView.NO_POSITION == position || position >= items.size) return@setOnClickListener
					val filterType = items[position]
					internalOnFilterTypeClickListener.onFilterTypeClicked(filterType)
				}
			}
	}

	override fun onBindViewHolder(holder: ViewHolder, position: Int) {
		holder.update(this.items[position])
	}

	override fun onViewAttachedToWindow(holder: ViewHolder) {
		super.onViewAttachedToWindow(holder)

		holder.refresh()
	}

	@Suppress("NAME_SHADOWING")
	private fun update(items: List<FilterType>) {

		val newItems = items
		val oldItems = this.items

		DiffUtil
			.calculateDiff(OnDemandFilterTypeDiffCallback(oldItems, newItems))
			.also {
				this.items.clear()
				this.items.addAll(newItems)
			}
			.dispatchUpdatesTo(this)
	}
}
