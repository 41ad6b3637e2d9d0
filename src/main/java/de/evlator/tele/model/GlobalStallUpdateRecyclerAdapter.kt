/*
 * Base adapter that tells GlobalStallUpdateService about scrolling. While an attached RecyclerView
 * is in the settling state, it is marked stalled. Any other scroll state clears the mark, and so
 * does detaching the adapter.
 */
package de.evlator.tele.model

import androidx.recyclerview.widget.RecyclerView
import de.evlator.tele.ui.GlobalStallUpdateService

abstract class GlobalStallUpdateRecyclerAdapter<VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {

    companion object {

        /**
         * Holds one listener per thread, shared by every adapter instance attached on that thread.
         */
        private var onScrollListener: ThreadLocal<RecyclerView.OnScrollListener>? = null

    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        val threadLocal = onScrollListener ?: ThreadLocal()
        // Reuses this thread's listener, or creates one and stores it. Later attaches and detaches
        // then add or remove the same instance.
        val listener = threadLocal.get() ?: object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                val state = RecyclerView.SCROLL_STATE_SETTLING == newState
                GlobalStallUpdateService.setStall(recyclerView, state)
            }
        }.also(threadLocal::set)

        recyclerView.addOnScrollListener(listener)
        onScrollListener = threadLocal
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        onScrollListener?.get()?.apply {
            recyclerView.removeOnScrollListener(this)
            GlobalStallUpdateService.setStall(recyclerView, false)
        }
    }
}
