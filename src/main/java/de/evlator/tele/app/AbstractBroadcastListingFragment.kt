/*
 * Base fragment that shows broadcasts in a RecyclerView and keeps the view's and adapter's state
 * in one SparseArray, saveData. onStop captures a snapshot and detaches the adapter, and onStart
 * restores the snapshot and reattaches. onSaveInstanceState writes the pending or a fresh snapshot
 * into the bundle, and onViewStateRestored reads it back before onStart. Each snapshot is applied
 * once and then set to null. Setting broadcastAdapter moves the listeners from the old adapter to
 * the new one and applies any pending snapshot.
 */
package de.evlator.tele.app

import android.os.Bundle
import android.os.Parcelable
import android.util.SparseArray
import android.view.View
import androidx.recyclerview.widget.RecyclerView

import de.evlator.tele.broadcast.IOnBroadcastClickListener
import de.evlator.tele.broadcast.IOnErrorListener
import de.evlator.tele.broadcast.listing.AbstractBroadcastRecyclerAdapter
import de.evlator.tele.util.Helper
import de.jalvevia.R

abstract class AbstractBroadcastListingFragment : AbstractFragment() {
    private var recyclerView: RecyclerView? = null

    var broadcastAdapter: AbstractBroadcastRecyclerAdapter? = null
        set(adapter) {
            // For a different adapter, the old adapter's four listeners are cleared so it no
            // longer calls back into this fragment.
            if (adapter != broadcastAdapter) {
                broadcastAdapter?.let {
                    it.onErrorListener = null
                    it.onBroadcastClickListener = null
                    it.onEmptyListener = null
                    it.onDataLoadListener = null
                }

                // we have a diff
                field = adapter

                adapter?.let {
                    // A null click listener leaves the new adapter's own listener in place.
                    if (broadcastClickListener != null) {
                        it.onBroadcastClickListener = broadcastClickListener
                    }
                    // The default error listener is built once and reused for every later adapter.
                    if (errorListener == null) {
                        errorListener = object : IOnErrorListener {
                            override fun onError(message: String?) {
                                // If the network-down dialog is not shown, a toast shows either
                                // the message or the default error text.
                                if (FragmentDialogNetworkDown.showDialogIfNetworkDown(parentFragmentManager) == false) {
                                    Helper.showToast(Helper.selectNotEmpty(message, getString(R.string.error_default)))
                                }
                            }
                        }
                    }
                    it.onErrorListener = errorListener
                }

                // A pending snapshot is dropped when the adapter is null. Otherwise the adapter
                // restores its part first.
                saveData?.let {
                    if (adapter == null) {
                        saveData = null
                    } else {
                        @Suppress("DEPRECATION")
                        adapter.restoreState(it)
                    }
                }

                // The hierarchy state is restored before setAdapter so it applies to the
                // reattached adapter. Without a view, the snapshot is discarded.
                if (recyclerView != null) {
                    saveData?.let {
                        // restore data for newly set adapter
                        recyclerView!!.restoreHierarchyState(it)
                        saveData = null
                    }

                    // this will trigger a reattach in recyclerview and thus reloading the data
                    recyclerView!!.setAdapter(adapter)
                } else {
                    // prevent leak
                    saveData = null
                }
            } else {
                // For the same adapter, the same restore runs, but the adapter is not set on the
                // view again.
                saveData?.let {
                    if (adapter == null) {
                        saveData = null
                    } else {
                        @Suppress("DEPRECATION")
                        adapter.restoreState(it)
                    }
                }

                if (recyclerView != null) {
                    saveData?.let {
                        // restore data for newly set adapter
                        recyclerView!!.restoreHierarchyState(it)
                        saveData = null
                    }
                } else {
                    saveData = null
                }
            }
        }

    private var errorListener: IOnErrorListener? = null

    var broadcastClickListener: IOnBroadcastClickListener? = null
        set(listener) {
            // The change reaches the current adapter, so setting null also clears the adapter's
            // listener.
            if (listener != field) {
                field = listener

                broadcastAdapter?.onBroadcastClickListener = listener
            }
        }

    /**
     * Non-null means a snapshot has been captured or restored but not yet applied.
     */
    var saveData: SparseArray<Parcelable>? = null

    protected open val currentTrackHint: String?
        get() = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        @Suppress("LeakingThis")
        val recyclerView = view.findViewById<View?>(R.id.listing_recyclerView) as? RecyclerView

        recyclerView?.let { container ->
            container.setItemViewCacheSize(0)

            container.setHasFixedSize(true)
            container.setItemAnimator(null)

            // we have concrete values
            this.recyclerView = container
        }
    }

    override fun onDestroyView() {
        // With the view reference gone, the lifecycle hooks skip the view, and a later adapter
        // change discards any pending snapshot.
        recyclerView = null

        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()

        // Restoring needs both a view and an adapter. The adapter state is restored first, then
        // the hierarchy, then the adapter is reattached.
        recyclerView?.let { container ->
            broadcastAdapter?.let { dataAdapter ->
                saveData?.let {
                    dataAdapter.restoreState(it)
                    container.restoreHierarchyState(it)
                    saveData = null
                }

                container.adapter = dataAdapter
            }
        }
    }

    override fun onStop() {
        recyclerView?.let { container ->
            broadcastAdapter?.let { dataAdapter ->
                value@ run {
                    // An existing snapshot is not overwritten, so restore data that has not been
                    // applied survives a stop.
                    if (saveData == null) {
                        // for atomic access
                        val state = SparseArray<Parcelable>()

                        container.saveHierarchyState(state)
                        @Suppress("DEPRECATION")
                        dataAdapter.saveState(state)
                        saveData = state
                    }
                }

                // The adapter is detached on every stop, and onStart attaches it again.
                container.adapter = null
            }
        }

        super.onStop()
    }

    override fun onResume() {
        super.onResume()

        broadcastAdapter?.let {
            it.triggerRefresh()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Without a view, only a pending snapshot can be saved.
        if (recyclerView == null) {
            saveData?.let { outState.putSparseParcelableArray(SAVE_RECYCLER_VIEW_STATE, it) }
        }

        recyclerView?.let { container ->
            broadcastAdapter?.let { dataAdapter ->
                outState.putSparseParcelableArray(SAVE_RECYCLER_VIEW_STATE, run value@{
                    // A pending snapshot is preferred. A fresh capture is also kept in saveData,
                    // so a later onStop will not capture again.
                    saveData?.let {
                        return@value it
                    }

                    val state = SparseArray<Parcelable>()

                    container.saveHierarchyState(state)
                    @Suppress("DEPRECATION")
                    dataAdapter.saveState(state)

                    saveData = state

                    return@value state
                })
            }
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        // Replaced by the bundle's value, or by null when there is no bundle. onStart then applies
        // it.
        saveData = savedInstanceState?.let {
            @Suppress("DEPRECATION")
            it.getSparseParcelableArray(SAVE_RECYCLER_VIEW_STATE)
        }
    }

    companion object {
        private const val SAVE_RECYCLER_VIEW_STATE = "pit:listing:recyclerView"
    }
}
