/*
 * Base fragment for on-demand listings that wires a subclass-supplied adapter into the listing
 * RecyclerView and reacts to its load, empty, error and click callbacks. onViewCreated attaches
 * the adapter and registers the fragment's listeners on it. onStart reattaches the adapter,
 * restores the state and scroll position parked in OnDemandOverseer and, when needScrollListener
 * is set, adds a listener that asks for more items at the list end. onStop does the reverse: it
 * drops the scroll listener, parks the adapter's data, position and view state in OnDemandOverseer
 * under screenType, and detaches the adapter. Subclasses fill in the open hooks for the empty
 * state, the navigation bars and the top switch buttons.
 */
package de.evlator.tele.app

import android.os.Bundle
import android.os.Looper
import android.os.Parcelable
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.progressindicator.CircularProgressIndicator
import de.evlator.tele.broadcast.IOnDataLoadListener
import de.evlator.tele.broadcast.IOnEmptyListener
import de.evlator.tele.broadcast.IOnErrorListener
import de.evlator.tele.model.AbstractOnDemandListingRecyclerAdapter
import de.evlator.tele.model.ScreenType
import de.evlator.tele.model.TrackingManager
import de.evlator.tele.onDemand.IOnDemandItemClickListener
import de.evlator.tele.onDemand.OnDemandOverseer
import de.evlator.tele.ui.SplitterView
import de.evlator.tele.util.Helper
import de.jalvevia.R
import kotlin.math.max

abstract class AbstractFragmentOnDemand : AbstractFragment() {

    /**
     * Adapter that currently holds this fragment's listeners; only setOnDemandAdapter changes it,
     * so the listeners always move with it.
     */
    private var onDemandAdapter: AbstractOnDemandListingRecyclerAdapter? = null
    /**
     * Read in onStart only, so a subclass must set it before the fragment starts for the load-more
     * scroll listener to be added.
     */
    protected var needScrollListener = false
    protected var recyclerView: RecyclerView? = null
    /**
     * When true, trackView clears TrackingManager's last page view on each refresh.
     */
    protected var tmpClearAds = false
    private var scrollListener: RecyclerView.OnScrollListener? = null

    private val onErrorListener = object : IOnErrorListener {
        override fun onError(message: String?) {
            // A network-down dialog takes precedence; the toast, built by Helper.selectNotEmpty
            // from the message and the default error text, appears only when that dialog is not
            // shown.
            if (!FragmentDialogNetworkDown.showDialogIfNetworkDown(parentFragmentManager)) {
                Helper.showToast(Helper.selectNotEmpty(message, getString(R.string.error_default)))
            }
        }
    }

    private val onEmptyListener = object : IOnEmptyListener {
        override fun onEmptyChanged(empty: Boolean) {
            setEmpty(empty)
        }
    }

    private val onDataLoadListener = object : IOnDataLoadListener {
        override fun onDataLoadStarted() {
            setLoading(true)
        }

        override fun onDataLoadEnded() {
            setLoading(false)
        }
    }

    private val onItemClickListener = object : IOnDemandItemClickListener {
        override fun onDemandItemClicked(itemId: Long) {
            // An id of -1 is ignored and opens nothing.
            if (itemId == -1L) {
                return
            }

            // With an adapter, all loaded ids are passed so the detail screen gets the whole list
            // along with the clicked one. An empty id list falls back to just the clicked id, and
            // without an adapter only the single detail is opened.
            onDemandAdapter?.let { adapter ->
                val ids = adapter.realDataIds.toMutableList()
                if (ids.isEmpty()) {
                    ids.add(itemId)
                }

                onShowDetails(ids, itemId, FragmentProgramDetail.TYPE_ON_DEMAND)
            } ?: onShowDetail(itemId, FragmentProgramDetail.TYPE_ON_DEMAND)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Listing
        val listingItem = view.findViewById<View>(R.id.listing_recyclerView)
        // Layouts without a RecyclerView under this id get no adapter, and the later lifecycle
        // steps skip the list because recyclerView stays null.
        if (listingItem is RecyclerView) {
            recyclerView = listingItem

            val adapter = itemAdapter
            setOnDemandAdapter(adapter)
            listingItem.adapter = adapter
            // The list keeps no offscreen view cache, declares a fixed size and runs without item
            // animations.
            listingItem.setItemViewCacheSize(0)
            listingItem.setHasFixedSize(true)
            listingItem.itemAnimator = null
        }

        setupNavigationTopSwitchMode()
        setupNavigationBottom()
    }

    override fun onStart() {
        super.onStart()

        setNavigationItemSelected(screenType)

        val data = OnDemandOverseer.getDataForView(screenType)
        recyclerView?.let {
            // onStop sets the adapter to null, so it is put back here on every start.
            if (it.adapter != onDemandAdapter) {
                it.adapter = onDemandAdapter
            }

            onDemandAdapter?.let { adapter ->
                if (data != null) {
                    // states
                    val states = data.saveState
                    // State is restored only when OnDemandOverseer parked some for this
                    // screenType; otherwise the list starts at the top.
                    if (states != null) {
                        adapter.restoreState(states)
                        it.restoreHierarchyState(states)

                        // scroll to position
                        if (data.pos > 0) {
                            it.scrollToPosition(data.pos)
                        }
                    }
                }

                // The listener is kept in scrollListener so onStop can remove it; without that,
                // each start would stack another listener on the same RecyclerView.
                if (needScrollListener) {
                    val listener = object : RecyclerView.OnScrollListener() {
                        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                            // Only downward scrolls (dy > 0) may load more, and only while
                            // OnDemandOverseer is in the ALL or SEARCH type and its request is not
                            // finished.
                            super.onScrolled(recyclerView, dx, dy)
                            // prüfen, ob das Ende der Liste erreicht ist
                            // wenn ja, dann lade mehr...
                            if (dy <= 0 || (OnDemandOverseer.ON_DEMAND_TYPE_ALL != OnDemandOverseer.type && OnDemandOverseer.ON_DEMAND_TYPE_SEARCH != OnDemandOverseer.type) || OnDemandOverseer.isRequestFinished) {
                                return
                            }

                            recyclerView.layoutManager?.let { lm ->
                                if (lm is LinearLayoutManager) {
                                    val totalItemCount = lm.itemCount
                                    // This is the index just past the last attached child. With 20
                                    // items, first visible 14 and 6 children it gives 20, which
                                    // meets the total and triggers a refresh. With first visible
                                    // 12 it gives 18, so nothing happens.
                                    val lastVisibleItem = lm.childCount + lm.findFirstVisibleItemPosition()

                                    if (lastVisibleItem >= totalItemCount) {
                                        onDemandAdapter?.triggerRefresh()
                                    }
                                }
                            }
                        }
                    }
                    scrollListener = listener
                    it.addOnScrollListener(listener)
                }
            }
        }
    }

    override fun onStop() {
        recyclerView?.let {
            scrollListener?.let { l -> it.removeOnScrollListener(l) }
            scrollListener = null
            onDemandAdapter?.let { adapter ->
                val states = SparseArray<Parcelable>()
                // The view hierarchy and the adapter both save into the same SparseArray, which
                // onStart hands back to both.
                it.saveHierarchyState(states)
                // With a LinearLayoutManager, including its GridLayoutManager subclass, the first
                // completely visible position is parked; otherwise position 0 is parked.
                adapter.saveState(states)

                (it.layoutManager as? LinearLayoutManager)?.let { lm ->
                    OnDemandOverseer.parkData(screenType, adapter.realData, lm.findFirstCompletelyVisibleItemPosition(), states)
                } ?: OnDemandOverseer.parkData(screenType, adapter.realData, 0, states)

                // The adapter is detached here; onStart attaches it again and restores the parked
                // state.
                it.adapter = null
            }
        }

        super.onStop()
    }

    override fun onRefresh() {
        super.onRefresh()

        // track view
        trackView()

        refreshTopSwitchMode()
        refreshBottomNavigation()
    }

    /**
     * Open so subclasses can add their own tracking; the base only clears the last page view when
     * tmpClearAds is set.
     */
    open fun trackView() {
        if (tmpClearAds) {
            TrackingManager.clearLastPageView()
        }
    }

    /**
     * Each view is looked up by id and cast with as?, so a layout lacking the header, the splitter
     * or either button just skips that part.
     */
    open fun setupNavigationTopSwitchMode() {
        (view?.findViewById(R.id.listing_collapsing_items_container) as? ViewGroup)?.let { header ->
            // Backgroundbild mit Themencolors
            (header.findViewById<View?>(R.id.navigation_top_mode_switch_background) as? SplitterView)?.let {
                // The two colours, together with the split width and line height from integer
                // resources, are passed to SplitterView.setInfo.
                val splitColors = intArrayOf(
                    ResourcesCompat.getColor(it.resources, R.color.on_demand_red_02, null),
                    ResourcesCompat.getColor(it.resources, R.color.on_demand_blue, null),
                )

                it.setInfo(
                    splitColors,
                    it.resources.getInteger(R.integer.navigation_top_mode_switch_split_width),
                    it.resources.getInteger(R.integer.navigation_top_mode_switch_split_line_height)
                )
            }

            header.findViewById<View?>(R.id.navigation_top_mode_switch_btn_tv_program)?.let {
                it.setOnClickListener {
                    onBtnTVProgramSplitClicked()
                }
            }

            header.findViewById<View?>(R.id.navigation_top_mode_switch_btn_on_demand)?.let {
                it.setOnClickListener {
                    onBtnOnDemandSplitClicked()
                }
            }
        }
    }

    /**
     * Called from the adapter's empty listener with the new empty state; the base does nothing.
     */
    @Suppress("UNUSED_PARAMETER")
    open fun setEmpty(isEmpty: Boolean) {
        // Unused - Overwrite in implementations
    }

    open fun onBtnTVProgramSplitClicked() {
        // Unused - Overwrite in implementations
    }

    open fun onBtnOnDemandSplitClicked() {
        // Unused - Overwrite in implementations
    }

    open fun refreshTopSwitchMode() {
        // Unused - Overwrite in implementations
    }

    open fun setupNavigationBottom() {
        // Unused - Overwrite in implementations
    }

    open fun refreshBottomNavigation() {
        // Unused - Overwrite in implementations
    }

    abstract val screenType: ScreenType

    abstract val itemAdapter: AbstractOnDemandListingRecyclerAdapter

    /**
     * Listeners are cleared on the previous adapter before the new one gets them, so only one
     * adapter reports to this fragment. Passing the same adapter again changes nothing.
     */
    private fun setOnDemandAdapter(adapter: AbstractOnDemandListingRecyclerAdapter?) {
        if (adapter != onDemandAdapter) {
            if (onDemandAdapter != null) {
                onDemandAdapter?.onErrorListener = null
                onDemandAdapter?.onEmptyListener = null
                onDemandAdapter?.onDemandItemClickListener = null
                onDemandAdapter?.onDataLoadListener = null
            }

            onDemandAdapter = adapter

            if (onDemandAdapter != null) {
                onDemandAdapter?.onDataLoadListener = onDataLoadListener
                onDemandAdapter?.onErrorListener = onErrorListener
                onDemandAdapter?.onEmptyListener = onEmptyListener
                onDemandAdapter?.onDemandItemClickListener = onItemClickListener
            }
        }
    }

    /**
     * Adapter callbacks may arrive off the main thread. In that case the call is posted to the
     * view's message queue and repeated on the main thread; with no view, nothing happens.
     */
    private fun setLoading(isLoading: Boolean) {
        view?.let {
            if (Thread.currentThread() != Looper.getMainLooper().thread) {
                it.post {
                    setLoading(isLoading)
                }
                return
            }

            (it.findViewById(R.id.listing_progressView) as? CircularProgressIndicator)?.let {
                if (isLoading) {
                    it.show()
                } else {
                    it.hide()
                }
            }
        }
    }

    private fun setSpanCount(spanCount: Int) {
        val cnt = max(1, spanCount)

        (recyclerView?.layoutManager as? GridLayoutManager)?.let {
            it.spanCount = cnt
        }

        onDemandAdapter?.let {
            it.spanCount = cnt
        }
    }

    private fun calcSpanCount(): Int {
        return 1
    }

    companion object {
        private const val TAG = "AbstractFragmentOnDemand"
    }
}
