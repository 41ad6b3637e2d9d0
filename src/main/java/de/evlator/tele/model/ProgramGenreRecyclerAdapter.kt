/*
 * Shows the session's genre list as single-select drawer rows and keeps one row highlighted. Rows
 * come from a local copy that getItemCount refills from Session.genres whenever it is empty, and a
 * genre-list change clears that copy and rebinds every row. While at least one RecyclerView is
 * attached, forever-observers on Session.genres and DataSelector stay registered and the attached
 * views are tracked, so setSelectedGenre can flip the highlight on visible rows in place. A click
 * selects the row's genre and then forwards its id to onGenreClickedListener.
 */
package de.evlator.tele.model

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import de.evlator.tele.session.Session
import de.evlator.tele.ui.GenreColorHelper
import de.evlator.widget.util.loadCoil
import de.jalvevia.databinding.ItemDrawerGenresBinding

public class ProgramGenreRecyclerAdapter : RecyclerView.Adapter<ProgramGenreRecyclerAdapter.Companion.ViewHolder>() {

    companion object {
        class ViewHolder(
            internal val binding: ItemDrawerGenresBinding,
            itemView: View
        ) : RecyclerView.ViewHolder(itemView) {
            fun setSelected(isSelected: Boolean) {
                binding.root.isSelected = isSelected
            }
        }
    }

    public var onGenreClickedListener: IOnGenreClickedListener? = null

    /**
     * RecyclerViews this adapter is attached to; setSelectedGenre walks their visible children,
     * and the observers are removed once this list empties.
     */
    private val recyclerViews: MutableList<RecyclerView> = mutableListOf()
    private val items: MutableList<Genre> = mutableListOf()

    /**
     * Starts at -2, so the first setSelectedGenre call with any other id passes its change check
     * and is applied.
     */
    public var selectedGenreId = -2

    /**
     * The emitted list is ignored: clearing the copy makes the next getItemCount reload it from
     * Session.genres.value.
     */
    private val observer = Observer<List<Genre>> {
        items.clear()
        notifyDataSetChanged()
    }

    private val observerCurrentGenre = Observer<Int> { setSelectedGenre(DataSelector.selectedGenreId) }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Observers are registered only when no other RecyclerView is attached yet.
        if (recyclerViews.isEmpty()) {
            Session.genres.observeForever(observer)
            DataSelector.dataSelectorObservable.observeForever(observerCurrentGenre)
        }
        if (-1 != recyclerView.indexOfChild(recyclerView)) return
        recyclerViews.add(recyclerView)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        recyclerViews.remove(recyclerView as RecyclerView)
        if (recyclerViews.isEmpty()) {
            // Forever-observers are not tied to a lifecycle, so they are removed when the last
            // RecyclerView detaches; clearing items forces a reload on the next attach.
            items.clear()
            Session.genres.removeObserver(observer)
            DataSelector.dataSelectorObservable.removeObserver(observerCurrentGenre)
        }
    }

    override fun getItemCount(): Int {
        if (items.isEmpty()) {
            // Throws if Session.genres holds no value yet, because the non-null assertion runs
            // before any size is returned.
            items.addAll(Session.genres.value!!)
        }
        return items.size
    }

    override fun onCreateViewHolder(container: ViewGroup, viewType: Int): Companion.ViewHolder {
        val binding = ItemDrawerGenresBinding.inflate(LayoutInflater.from(container.context), container, false)
        val viewHolder = Companion.ViewHolder(binding, binding.root)

        viewHolder.itemView.setOnClickListener { view: View? ->
            if (items.isNotEmpty()) {
                val position = viewHolder.bindingAdapterPosition
                // Guards against NO_POSITION (-1), seen while a row is being removed, and against
                // a stale position after items shrank.
                if (-1 != position && position < items.size) {
                    setSelectedGenre(items[position].id)
                    onGenreClickedListener?.onGenreClicked(items[position].id)
                }
            }
        }

        return viewHolder
    }

    override fun onBindViewHolder(viewHolder: Companion.ViewHolder, position: Int) {
        val title = items[position].getNameClean()
        if (title != viewHolder.binding.drawerGenresItemTitle.text) {
            viewHolder.binding.drawerGenresItemTitle.text = title
        }
        viewHolder.setSelected(items[position].id == selectedGenreId)
        val color: Int = GenreColorHelper.getGenreColor(items[position].id)
        viewHolder.binding.drawerGenresItemColoredCornerView.setColor(color)

        val imageView = viewHolder.binding.drawerGenresItemIcon
        imageView.loadCoil(items[position].image)
    }

    override fun onViewAttachedToWindow(viewHolder: Companion.ViewHolder) {
        super.onViewAttachedToWindow(viewHolder)
        val position = viewHolder.bindingAdapterPosition
        // Reapplies the highlight because setSelectedGenre only touches rows attached at that
        // moment; a row re-attached from the cache without a rebind could otherwise show the old
        // state.
        viewHolder.setSelected(position in 0 until items.size && items[position].id == selectedGenreId)
    }

    public fun setSelectedGenre(id: Int) {
        if (id != selectedGenreId) {
            selectedGenreId = id
            // selectedGenreId is stored first, so rows bound later still pick it up even when
            // items is empty and the loop is skipped.
            val items: List<Genre?> = this.items.ifEmpty { null } ?: return
            for (rv: RecyclerView in recyclerViews) {
                // Updates visible children in place instead of calling notifyDataSetChanged;
                // switching from genre 3 to 5 clears row 3's highlight and sets row 5's.
                var i: Int = rv.childCount - 1
                while (0 <= i) {
                    val vh: RecyclerView.ViewHolder = rv.getChildViewHolder(rv.getChildAt(i))
                    if (vh is Companion.ViewHolder) {
                        val position = vh.bindingAdapterPosition
                        vh.setSelected(position in 0 until items.size && items[position]!!.id == id)
                    }
                    --i
                }
            }
        }
    }
}
