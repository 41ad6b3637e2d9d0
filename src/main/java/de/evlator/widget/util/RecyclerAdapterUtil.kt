/*
 * Compares an old and a new sequence of items with DiffUtil and either returns the resulting
 * DiffResult or dispatches it straight to a ListUpdateCallback. There are overloads for List,
 * Array, IntArray and LongArray. Each wraps both sequences in an anonymous DiffUtil.Callback that
 * reads items by position and forwards them to the caller's comparison lambdas or to plain
 * equality. The notifyItemsChanged variants calculate and dispatch in one synchronous call, so the
 * adapter must already serve the new data when they run. A separate helper finds the view holder
 * of the RecyclerView child that contains the focused view.
 */
package de.evlator.widget.util

import android.view.View
import androidx.recyclerview.widget.AdapterListUpdateCallback
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import androidx.recyclerview.widget.RecyclerView

/**
 * Calculates the diff and dispatches it immediately. With the default lambdas, items match by
 * equals and matched items never count as changed, so only inserts, removes and moves are
 * reported. For example, old [a, b, c] and new [a, c, d] give a removal of b and an insertion of
 * d. The expression's value is whatever dispatchUpdatesTo returns, so the caller gets no
 * DiffResult.
 */
fun <T> RecyclerView.Adapter<*>.notifyItemsChanged(
    old: List<T>,
    new: List<T>,
    areItemsTheSame: (old: T, new: T) -> Boolean = { o, n -> o == n },
    areContentsTheSame: (old: T, new: T) -> Boolean = { _, _ -> true },
    getChangePayload: (old: T, new: T) -> Any? = { _, _ -> null },
    detectMoves: Boolean = true,
    updateCallback: ListUpdateCallback = AdapterListUpdateCallback(this),
) =
    object : DiffUtil.Callback() {
        override fun getOldListSize(): Int = old.size

        override fun getNewListSize(): Int = new.size

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            areItemsTheSame(old[oldItemPosition], new[newItemPosition])

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            areContentsTheSame(old[oldItemPosition], new[newItemPosition])

        override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? =
            getChangePayload(old[oldItemPosition], new[newItemPosition])
    }.let { DiffUtil.calculateDiff(it, detectMoves) }
        .dispatchUpdatesTo(updateCallback)

/**
 * Same flow as the List overload, with positions indexing the arrays directly.
 */
fun <T> RecyclerView.Adapter<*>.notifyItemsChanged(
    old: Array<T>,
    new: Array<T>,
    areItemsTheSame: (old: T, new: T) -> Boolean = { o, n -> o == n },
    areContentsTheSame: (old: T, new: T) -> Boolean = { _, _ -> true },
    getChangePayload: (old: T, new: T) -> Any? = { _, _ -> null },
    detectMoves: Boolean = true,
    updateCallback: ListUpdateCallback = AdapterListUpdateCallback(this),
) =
    object : DiffUtil.Callback() {
        override fun getOldListSize(): Int = old.size

        override fun getNewListSize(): Int = new.size

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            areItemsTheSame(old[oldItemPosition], new[newItemPosition])

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            areContentsTheSame(old[oldItemPosition], new[newItemPosition])

        override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? =
            getChangePayload(old[oldItemPosition], new[newItemPosition])
    }.let { DiffUtil.calculateDiff(it, detectMoves) }
        .dispatchUpdatesTo(updateCallback)

/**
 * Primitive ints act as their own identity, so there are no comparison lambdas. Equal values match
 * each other, including duplicates, and no change events are ever produced.
 */
fun RecyclerView.Adapter<*>.notifyItemsChanged(
    old: IntArray,
    new: IntArray,
    detectMoves: Boolean = true,
    updateCallback: ListUpdateCallback = AdapterListUpdateCallback(this),
) =
    object : DiffUtil.Callback() {
        override fun getOldListSize(): Int = old.size

        override fun getNewListSize(): Int = new.size

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            old[oldItemPosition] == new[newItemPosition]

        // A matched int has no further content, so it never counts as changed.
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = true
    }.let { DiffUtil.calculateDiff(it, detectMoves) }
        .dispatchUpdatesTo(updateCallback)

/**
 * Same as the IntArray overload, for long values.
 */
fun RecyclerView.Adapter<*>.notifyItemsChanged(
    old: LongArray,
    new: LongArray,
    detectMoves: Boolean = true,
    updateCallback: ListUpdateCallback = AdapterListUpdateCallback(this),
) =
    object : DiffUtil.Callback() {
        override fun getOldListSize(): Int = old.size

        override fun getNewListSize(): Int = new.size

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            old[oldItemPosition] == new[newItemPosition]

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = true
    }.let { DiffUtil.calculateDiff(it, detectMoves) }
        .dispatchUpdatesTo(updateCallback)


/**
 * The receiver is the old list. This returns the DiffResult without dispatching it, so the caller
 * can dispatch it later, for example after swapping the adapter's data.
 */
fun <T> List<T>.calculateDiff(
    new: List<T>,
    areItemsTheSame: (old: T, new: T) -> Boolean = { o, n -> o == n },
    areContentsTheSame: (old: T, new: T) -> Boolean = { _, _ -> true },
    getChangePayload: (old: T, new: T) -> Any? = { _, _ -> null },
    detectMoves: Boolean = true
) = object : DiffUtil.Callback() {
    // Inside the object, size and get resolve to the receiver list, while new is the parameter.
    override fun getOldListSize(): Int = size

    override fun getNewListSize(): Int = new.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        areItemsTheSame(get(oldItemPosition), new[newItemPosition])

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        areContentsTheSame(get(oldItemPosition), new[newItemPosition])

    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? =
        getChangePayload(get(oldItemPosition), new[newItemPosition])
}.let { DiffUtil.calculateDiff(it, detectMoves) }

/**
 * Array counterpart of the List version: the receiver is the old array and the DiffResult is
 * returned undispatched.
 */
fun <T> Array<T>.calculateDiff(
    new: Array<T>,
    areItemsTheSame: (old: T, new: T) -> Boolean = { o, n -> o == n },
    areContentsTheSame: (old: T, new: T) -> Boolean = { _, _ -> true },
    getChangePayload: (old: T, new: T) -> Any? = { _, _ -> null },
    detectMoves: Boolean = true
) = object : DiffUtil.Callback() {
    override fun getOldListSize(): Int = size

    override fun getNewListSize(): Int = new.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        areItemsTheSame(get(oldItemPosition), new[newItemPosition])

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        areContentsTheSame(get(oldItemPosition), new[newItemPosition])

    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? =
        getChangePayload(get(oldItemPosition), new[newItemPosition])
}.let { DiffUtil.calculateDiff(it, detectMoves) }

/**
 * The receiver is the old values. Items match by value and are never reported as changed.
 */
fun IntArray.calculateDiff(
    new: IntArray,
    detectMoves: Boolean = true
) = object : DiffUtil.Callback() {
    override fun getOldListSize(): Int = size

    override fun getNewListSize(): Int = new.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        get(oldItemPosition) == new[newItemPosition]

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = true
}.let { DiffUtil.calculateDiff(it, detectMoves) }

/**
 * Same as the IntArray version, for long values.
 */
fun LongArray.calculateDiff(
    new: LongArray,
    detectMoves: Boolean = true
) = object : DiffUtil.Callback() {
    override fun getOldListSize(): Int = size

    override fun getNewListSize(): Int = new.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        get(oldItemPosition) == new[newItemPosition]

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = true
}.let { DiffUtil.calculateDiff(it, detectMoves) }


/**
 * Walks up from the focused view to the direct child of this RecyclerView and returns its view holder.
 */
fun RecyclerView.findChildViewHolderFocus(): RecyclerView.ViewHolder? {
    // findFocus returns null when nothing in this hierarchy has focus, which skips the loop and
    // yields null.
    var v: View? = findFocus()
    while (v != null) {
        // Reaching the RecyclerView itself means the focused view is not inside any child, for
        // instance when the RecyclerView holds focus.
        if (v === this) {
            return null
        } else if (v.parent === this) {
            // Only a view whose parent is this RecyclerView is an item view, so its holder is
            // returned.
            return getChildViewHolder(v)
        } else {
            // A parent that is not a View, such as the window's root ViewParent, ends the walk
            // with null.
            v = v.parent.let { vv -> if (vv is View) vv else null }
        }
    }
    return null
}
