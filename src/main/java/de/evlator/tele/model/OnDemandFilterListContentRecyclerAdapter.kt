/*
 * Builds the rows for one filter type's option list and keeps them in sync with OnDemandOverseer.
 * When filterType is set, update() fetches that type's filters, puts a search row first for
 * LANGUAGE, narrows the list by the typed text, and diffs the result into the RecyclerView.
 * Changes to filterType, the search text, or the overseer's data or filter notifications all end
 * in update(). The overseer listener is added on the first RecyclerView attach and removed, with
 * the rows cleared, on the last detach. Tapping an item row passes its filter id to
 * modifyFilterMask.
 */
package de.evlator.tele.model

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import de.evlator.tele.onDemand.FilterBase
import de.evlator.tele.onDemand.FilterType
import de.evlator.tele.onDemand.IOnDemandDataChangedListener
import de.evlator.tele.onDemand.OnDemandOverseer
import de.jalvevia.databinding.ItemDrawerOnDemandFilterContentBinding
import de.jalvevia.databinding.ItemDrawerOnDemandFilterContentSearchBinding
import java.util.Locale

class OnDemandFilterListContentRecyclerAdapter : RecyclerView.Adapter<OnDemandFilterListContentRecyclerAdapter.Companion.ViewHolderBase>() {

	companion object {

		private const val VIEW_TYPE_SEARCH = 1
		private const val VIEW_TYPE_ITEM = 2

		/**
		 * A row: type is VIEW_TYPE_SEARCH or VIEW_TYPE_ITEM, and filter is set only for item rows,
		 * so search rows leave it null.
		 */
		data class Item(val type: Int, val filter: FilterBase<*>? = null)

		abstract class ViewHolderBase(itemView: View) : RecyclerView.ViewHolder(itemView)

		class ViewHolderSearch(
			internal val binding: ItemDrawerOnDemandFilterContentSearchBinding,
			itemView: View
		): ViewHolderBase(itemView)
	}

	/**
	 * Setting a different value rebuilds the rows, while setting the same value does nothing; null
	 * yields an empty list.
	 */
	var filterType: FilterType? = null
		set(value) {
			if (value != field) {
				field = value
				update()
			}
		}

	/**
	 * Written from the search field on each edit; update() treats blank text as no search.
	 */
	private var filterString: String? = null
		set(value) {
			if (value != field) {
				field = value
				update()
			}
		}

	private val recyclerViews = mutableListOf<RecyclerView>()
	private val items = mutableListOf<Item>()

	/**
	 * oldList is the same list object as items, so the diff must be calculated before items is
	 * cleared and refilled. The refill happens inside also, so getItemCount already reports the
	 * new size when dispatchUpdatesTo notifies the adapter.
	 */
	private fun update() {

		val newList = mutableListOf<Item>()
		val oldList = this.items
		val filterType = this.filterType

		run {
			// With no filter type the new list stays empty, so the diff removes every row.
			if (filterType == null) return@run

			var hasSearch = false
			if (FilterType.LANGUAGE == filterType) {

				hasSearch = true
				newList.add(Item(VIEW_TYPE_SEARCH))
			}

			var filterList = OnDemandOverseer.getFilterListByType(filterType)

			// Do we have a search string?
			val filterString = filterString?.ifBlank { null }?.lowercase(Locale.GERMAN)
			// The search only applies when a search row exists. Example: "Deu" becomes "deu", so a
			// filter named "Deutsch" stays and "English" is dropped, while filters with a null
			// name are always kept.
			if (hasSearch && filterString != null) {

				// So first, filter the filter list by the lowercased search input.
				filterList = filterList.filter { f -> f.name?.lowercase(Locale.GERMAN)?.contains(filterString) ?: true }
			}
			filterList.forEach {
				newList.add(Item(VIEW_TYPE_ITEM, it))
			}
		}

		DiffUtil
			.calculateDiff(OnDemandFilterListContentDiffCallback(oldList, newList))
			.also {
				this.items.clear()
				this.items.addAll(newList)
			}
			.dispatchUpdatesTo(this)
	}


	/**
	 * Both notifications rebuild the rows; because areContentsTheSame is always false, this also
	 * rebinds every remaining row and so refreshes its selection icon.
	 */
	private val internalOnDemandDataChangedListener = object : IOnDemandDataChangedListener {
		override fun onDemandDataChanged() = update()

		override fun onDemandFilterChanged() = update()
	}

	/**
	 * Only the first attach registers the listener and builds the rows; later attaches only record
	 * the RecyclerView.
	 */
	override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
		super.onAttachedToRecyclerView(recyclerView)
		if (recyclerViews.isEmpty()) {
			OnDemandOverseer.addOnDemandDataListener(this.internalOnDemandDataChangedListener)
			update()
		}
		if (-1 != recyclerView.indexOfChild(recyclerView)) return
		recyclerViews.add(recyclerView)
	}

	/**
	 * On the last detach, items is cleared without notifying and the listener is removed, so the
	 * next first attach rebuilds from an empty list.
	 */
	override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
		super.onDetachedFromRecyclerView(recyclerView)
		recyclerViews.remove(recyclerView)
		if (recyclerViews.isEmpty()) {
			items.clear()
			OnDemandOverseer.removeOnDemandDataListener(this.internalOnDemandDataChangedListener)
		}
	}

	override fun getItemCount(): Int = items.size

	override fun getItemViewType(position: Int): Int = items[position].type

	override fun onCreateViewHolder(container: ViewGroup, viewType: Int): ViewHolderBase {
		when (viewType) {
			VIEW_TYPE_SEARCH -> {

				val binding = ItemDrawerOnDemandFilterContentSearchBinding
					.inflate(
						LayoutInflater.from(container.context),
						container,
						false
					)

				return ViewHolderSearch(binding, binding.root)
					.also {

						it.binding.drawerOnDemandFilterItemSearchEditText.addTextChangedListener(object : TextWatcher {

							override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

							override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

							// Every edit writes the whole text, but the filterString setter
							// ignores unchanged text, so rows are rebuilt only when the text
							// differs.
							override fun afterTextChanged(s: Editable?) {
								filterString = s.toString()
							}
						})
					}
			}

			VIEW_TYPE_ITEM -> {

				val binding = ItemDrawerOnDemandFilterContentBinding
					.inflate(
						LayoutInflater.from(container.context),
						container,
						false
					)

				return ViewHolderItem(binding, binding.root)
					.also {
						it.itemView.setOnClickListener { view ->
							val filterType = filterType ?: return@setOnClickListener
							// The position is read at click time, and the tap is ignored with no
							// filter type, for a stale or removed row, or for a row whose filter
							// has no id.
							if (items.isEmpty()) return@setOnClickListener
							val position = it.bindingAdapterPosition
							if (RecyclerView.NO_POSITION == position || position >= items.size) return@setOnClickListener
							val filterId = items[position].filter?.id ?: return@setOnClickListener
							OnDemandOverseer.modifyFilterMask(filterType, filterId)
						}
					}
			}

			else -> { throw IllegalStateException("Missing impl of viewType = $viewType") }
		}
	}

	override fun onBindViewHolder(holder: ViewHolderBase, position: Int) {

		when (holder) {
			is ViewHolderItem -> {
				// Only item rows are bound; the search row has no per-position data.
				holder.update(this.items[position].filter)
			}
		}
	}

	/**
	 * Rebinds from the stored filter when a row comes back on screen, so its icon and divider
	 * match the current state.
	 */
	override fun onViewAttachedToWindow(holder: ViewHolderBase) {

		when (holder) {
			is ViewHolderItem -> { holder.refresh() }
		}
	}

	inner class ViewHolderItem(
		internal val binding: ItemDrawerOnDemandFilterContentBinding,
		itemView: View
	) : ViewHolderBase(itemView) {

		private var internalFilterItem: FilterBase<*>? = null

		fun update(filterItem: FilterBase<*>? = null) {
			internalFilterItem = filterItem
			binding.itemTitle.text = filterItem?.name
			val filterId = filterItem?.id
			val filterType = filterType

			// The icon shows only when a filter with an id and a filter type are both present and
			// the overseer reports the filter selected; INVISIBLE keeps the icon's space.
			val visible = if (null != filterItem && null != filterId && null != filterType) {
				OnDemandOverseer.isFilterSelected(filterType, filterId)
			} else {
				false
			}
			binding.itemIcon.visibility = if (visible) View.VISIBLE else View.INVISIBLE
			// Example: with 5 rows, the row at position 4 hides its divider and the other rows
			// show theirs.
			bindingAdapterPosition.let { pos ->
				// Disable divider at the end of the list
				binding.itemDivider.visibility = if (pos == items.size - 1) View.GONE else View.VISIBLE
			}
		}

		/**
		 * Rebinds with the filter last passed to update.
		 */
		fun refresh() = update(internalFilterItem)
	}
}
