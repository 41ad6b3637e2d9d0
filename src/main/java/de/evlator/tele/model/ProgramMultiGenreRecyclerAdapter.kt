/*
 * Shows the session's genre list as multi-select drawer rows whose checkboxes mirror a genre
 * bitmask read from DataSelector. Rows come from a local copy that getItemCount refills from
 * Session.genres when it is empty; a genre-list change clears that copy and rebinds, and every
 * DataSelector emission rebinds all rows so the checkboxes follow the mask. Observers stay
 * registered only while a RecyclerView is attached. Clicks only forward the genre id to
 * onGenreClickedListener, and a checkbox changes only when the mask is re-read on a rebind or
 * re-attach.
 */
package de.evlator.tele.model

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import de.evlator.tele.session.Session
import de.evlator.tele.ui.GenreColorHelper
import de.evlator.widget.util.loadCoil
import de.jalvevia.databinding.ItemDrawerMultiGenresBinding

public class ProgramMultiGenreRecyclerAdapter : RecyclerView.Adapter<ProgramMultiGenreRecyclerAdapter.Companion.ViewHolder>() {

    public companion object {
        class ViewHolder(
            internal val binding: ItemDrawerMultiGenresBinding,
            itemView: View
        ) : RecyclerView.ViewHolder(itemView) {
            fun setChecked(isChecked: Boolean) {
                binding.drawerGenresItemCheckbox.isChecked = isChecked
            }
        }
    }

    public var onGenreClickedListener: IOnGenreClickedListener? = null

    private val recyclerViews: MutableList<RecyclerView> = mutableListOf()
    private val items: MutableList<Genre> = mutableListOf()

    /**
     * Clearing the copy makes the next getItemCount reload it from Session.genres.value, which
     * throws if that value is null.
     */
    private val observer = Observer<List<Genre>> {
        items.clear()
        notifyDataSetChanged()
    }

    /**
     * The emitted value is ignored; a full rebind re-reads the mask for every row.
     */
    private val observerMultiGenre = Observer<Int> { notifyDataSetChanged() }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        if (recyclerViews.isEmpty()) {
            Session.genres.observeForever(observer)
            DataSelector.dataSelectorObservable.observeForever(observerMultiGenre)
        }
        if (-1 != recyclerView.indexOfChild(recyclerView!!)) return
        recyclerViews.add(recyclerView!!)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        recyclerViews.remove(recyclerView as RecyclerView)
        // Forever-observers are not tied to a lifecycle, so they are removed when the last
        // RecyclerView detaches.
        if (recyclerViews.isEmpty()) {
            items.clear()
            Session.genres.removeObserver(observer)
            DataSelector.dataSelectorObservable.removeObserver(observerMultiGenre)
        }
    }

    override fun getItemCount(): Int {
        if (items.isEmpty()) {
            items.addAll(Session.genres.value!!)
        }
        return items.size
    }

    override fun onCreateViewHolder(container: ViewGroup, viewType: Int): Companion.ViewHolder {
        val binding = ItemDrawerMultiGenresBinding.inflate(LayoutInflater.from(container.context), container, false)
        val viewHolder = Companion.ViewHolder(binding, binding.root)

        viewHolder.itemView.setOnClickListener { view: View? ->
            if (items.isNotEmpty()) {
                val position = viewHolder.bindingAdapterPosition
                // Guards against NO_POSITION (-1) and against a stale position after items shrank.
                if (-1 != position && position < items.size) {
                    onGenreClickedListener?.onGenreClicked(items[position].id)
                }
            }
        }

        return viewHolder
    }

    override fun onBindViewHolder(viewHolder: Companion.ViewHolder, position: Int) {
        // The first item has no checkbox.
        if (0 == position) {
            viewHolder.binding.drawerGenresItemCheckbox.visibility = View.GONE
        } else {
            viewHolder.binding.drawerGenresItemCheckbox.visibility = View.VISIBLE
        }

        val title: String? = items[position].getNameClean()
        if (title != viewHolder.binding.drawerGenresItemTitle.text) {
            viewHolder.binding.drawerGenresItemTitle.text = title
        }
        // Genre id n maps to bit n-1: for id 3 the bit is 1 shl 2 = 4, and a mask of 6 (binary
        // 110) gives 6 and 4 = 4, so the row is checked.
        viewHolder.setChecked(0 != DataSelector.getMultiGenreMask() and (1 shl items[position].id - 1))
        val color: Int = GenreColorHelper.getGenreColor(items[position].id)
        viewHolder.binding.drawerGenresItemColoredCornerView.setColor(color)

        val imageView: ImageView = viewHolder.binding.drawerGenresItemIcon
        imageView.loadCoil(items[position].image)
    }

    override fun onViewAttachedToWindow(viewHolder: Companion.ViewHolder) {
        super.onViewAttachedToWindow(viewHolder)
        val position = viewHolder.bindingAdapterPosition
        val multiGenreMask = DataSelector.getMultiGenreMask()
        // Re-reads the mask because a row re-attached without a rebind may show a checkbox state
        // from before the last mask change; out-of-range positions show unchecked.
        viewHolder.setChecked(position in 0 until items.size && 0 != multiGenreMask and (1 shl items[position].id - 1))
    }
}
