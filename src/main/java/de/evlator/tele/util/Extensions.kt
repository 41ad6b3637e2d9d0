/*
 * Extension functions on ViewGroup and RecyclerView that find a direct child by id, hit-test a
 * point against visible children, and replace or conditionally remove item decorations; they share
 * no state.
 */
package de.evlator.tele.util

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ItemDecoration

fun ViewGroup.containsViewWithId(id:Int):Boolean {
    // Only direct children are checked; nested descendants are not searched.
    for (i in 0 .. (childCount - 1)) {
        getChildAt(i)?.let {
            if (it.id == id) {
                return true;
            }
        }
    }

    return false;
}

/**
 * Returns a child index among the attached children, not an adapter position; x and y are in this
 * RecyclerView's coordinates, since getHitRect reports the rect in the parent's space.
 */
fun RecyclerView.pointToPosition(x:Int, y:Int):Int {
    var frame = Rect();

    var i = childCount - 1;

    // Walks from the last child down because later children draw on top, so the topmost hit wins.
    while (i >= 0) {
        val child: View = getChildAt(i)!!;

        if (child.visibility == View.VISIBLE) {
            child.getHitRect(frame);
            if (frame.contains(x, y)) {
                return i;
            }
        }
        i--;
    }

    return RecyclerView.NO_POSITION;
}

fun RecyclerView.addEnsureSingleItemDecoration(decor:ItemDecoration) {
    if (itemDecorationCount > 0) {
        // Removes from the highest index down so the remaining indices stay valid while removing.
        for (index in (itemDecorationCount - 1) downTo 0) {
            removeItemDecorationAt(index);
        }
    }

    addItemDecoration(decor);
}

fun RecyclerView.saveRemoveItemDecoration(decor:ItemDecoration) {
    // When a layout manager is set, nothing is removed.
    if (layoutManager == null) {
        removeItemDecoration(decor);
    }
}
