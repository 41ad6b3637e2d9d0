/*
 * Shows a day's TV tips in a grid whose column count depends on device type and orientation,
 * linked to a day strip that scrolls along with it. Each refresh reuses the held highlights
 * BroadcastData for the current local day, or drops it and obtains a new one. A new one that is
 * already finished is shown at once; otherwise the fragment registers as its listener and enqueues
 * it with BroadcastFactory. The listener callbacks drive the progress view and the no-result text,
 * and ignore any data object other than the one held. Taps on the tips, genre and channel items
 * are handled here by hiding floating views or toggling one of the two drawers.
 */
package de.evlator.tele.app

import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager

import de.evlator.tele.broadcast.BroadcastFactory
import de.evlator.tele.broadcast.IBroadcastDataListener
import de.evlator.tele.broadcast.IOnBroadcastClickListener
import de.evlator.tele.broadcast.broadcastData.BroadcastData
import de.evlator.tele.model.AppManager
import de.evlator.tele.model.HighlightsRecyclerAdapter
import de.evlator.tele.model.ScreenType
import de.evlator.tele.model.TrackingManager
import de.evlator.tele.ui.NavigationBottomBarItemView
import de.evlator.tele.util.TimeUtil
import de.jalvevia.R
import de.jalvevia.databinding.FragmentHighlightsBinding
import de.jalvevia.databinding.NavigationBarBottomMainBinding

class FragmentHighlights : AbstractFragment(), IBroadcastDataListener {

    companion object {
        const val TAG = "FragmentHighlights"

        fun newInstance(): FragmentHighlights {
            return FragmentHighlights()
        }
    }

    private var _binding: FragmentHighlightsBinding? = null
    /**
     * Returns null once onDestroyView has run, so every access to a view goes through a safe call.
     */
    private val binding: FragmentHighlightsBinding? get() = _binding
    /**
     * Bound onto the root that the main binding inflated, so it is never inflated separately and
     * is cleared together with it.
     */
    private var _bindingBottomBar: NavigationBarBottomMainBinding? = null
    private var broadcastAdapter: HighlightsRecyclerAdapter? = null

    /**
     * The request shown now; callbacks compare against it by identity, and refreshData replaces it
     * when the local day changes.
     */
    private var broadcastData: BroadcastData? = null
    private val broadcastClickListener = object : IOnBroadcastClickListener {
        // A tap always opens the program detail and consumes the click, whatever data or view is
        // passed.
        override fun onBroadcastClicked(broadcastId: Long, data: BroadcastData?, view: View?): Boolean {
            onShowDetail(broadcastId, FragmentProgramDetail.TYPE_PROGRAM)
            return true
        }

        override fun onBroadcastLongClicked(broadcastId: Long, data: BroadcastData?, view: View?): Boolean {
            // The long press is consumed only when the id resolves to a broadcast; an unknown id
            // returns false and nothing is remembered.
            val broadcast = BroadcastFactory.findBroadcastFast(broadcastId)
            if (broadcast != null) {
                onRememberViewable(broadcast)
                return true
            }
            return false
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binding = FragmentHighlightsBinding.inflate(inflater, container, false)
        // Binding the bottom bar needs the root view, so this must follow the inflate above.
        _bindingBottomBar = NavigationBarBottomMainBinding.bind(binding.fragmentHighlightRoot)
        _binding = binding

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // setup navigation bottom bar
        setupNavigationBottomMain()

        binding?.let { binding ->
            binding.fragmentHighlightBroadcastView.apply {
                setItemViewCacheSize(0)
                setHasFixedSize(true)
                itemAnimator = null

                // The adapter is kept in a field so updateSpanCount and refreshData can reach it
                // later.
                HighlightsRecyclerAdapter().also { adapter ->
                    broadcastAdapter = adapter

                    adapter.onBroadcastClickListener = broadcastClickListener
                    this.adapter = adapter
                }

                // set sibling for scrolling
                sibling = binding.fragmentHighlightDayView
                // Each view holds the other as its sibling, so the link goes both ways.
                binding.fragmentHighlightDayView.sibling = this
            }

            binding.fragmentHighlightBtnToday.setOnClickListener { onTodayClicked() }
        }
    }

    override fun onStart() {
        super.onStart()

        // set navigation bar
        setNavigationItemSelected(ScreenType.HIGHLIGHTS)
    }

    override fun onResume() {
        super.onResume()

        showNavTopMainMoreBtn(false)
        showNavTopMainCloseBtn(false)
        setPrimaryTitle("TV-TIPPS")
        setSecondaryTitle(null)

        // Recomputed on every resume, so a rotation or a return to this screen picks up the
        // current orientation.
        updateSpanCount()
    }

    private fun updateSpanCount() {
        val isTabletApp = AppManager.isTabletApp()
        val isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE

        // A tablet in landscape gets 4 columns and in portrait 3; a phone gets 1 in either
        // orientation.
        val spanCount = if (isTabletApp) (if (isLandscape) 4 else 3) else 1
        broadcastAdapter?.spanCount = spanCount
        (binding?.fragmentHighlightBroadcastView?.layoutManager as? GridLayoutManager)?.setSpanCount(spanCount)
    }

    override fun onDestroyView() {
        binding?.fragmentHighlightBroadcastView?.let { view ->
            // detach adapter after a delay
            Handler(Looper.getMainLooper()).postDelayed({ view.setAdapter(null) }, 2000)
        }

        _binding = null
        _bindingBottomBar = null
        super.onDestroyView()
    }

    override fun onRefresh() {
        super.onRefresh()

        // reload
        refreshData()
    }

    private fun refreshData() {
        val timestamp = TimeUtil.getCurrentSystemTimeInSeconds()
        // A local copy, so stale data can be dropped without clearing the field before the new
        // request replaces it.
        var data = broadcastData

        // if existing data belongs to another day
        if (null != data && !data.isSameLocalDay(timestamp)) {
            // remove old data
            data.remove()
            // Setting null forces the branch below to obtain fresh data for today.
            data = null
        }

        // if is has to be created
        if (null == data) {
            // create broadcast data
            data = BroadcastData.obtain(BroadcastData.TYPE_HIGHLIGHTS_FULL, timestamp).also { broadcastData = it }

            if (null != data) {
                // if data has already been finished
                if (data.isDone()) {
                    // simulate success
                    setLoading(false)
                    setEmpty(data)
                } else {
                    // add as listener
                    data.addListener(this)

                    // and try getting new data
                    BroadcastFactory.enqueue(data)
                }
            }
        }

        // now update adapter
        broadcastAdapter?.broadcastData = data
        binding?.fragmentHighlightDayView?.setData(data)

        // track view
        onTrackView()
    }

    private fun onTrackView() {
        val activity = requireActivity()
        TrackingManager.trackPageView(activity, "/Highlights/", null)
        TrackingManager.oewaContentPage("Service/ProgrammeUndLokalfuehrer/TVProgramme/tele.at", "/Highlights/")
    }

    /**
     * Each child that is a NavigationBottomBarItemView maps its view id to a ScreenType; ids with
     * no ScreenType do nothing.
     */
    private fun setupNavigationBottomMain() {
        _bindingBottomBar?.navigationBottomMain?.let { layout ->
            for (i in 0 until layout.childCount) {
                (layout.getChildAt(i) as? NavigationBottomBarItemView)?.setOnClickListener { v ->
                    ScreenType.getScreenTypeById(v.id)?.also(::onNavigationItemClicked)
                }
            }
        }
    }

    /**
     * True marks the item as handled here; any other screen type returns false.
     */
    override fun interceptOnNavigationItemClicked(screenType: ScreenType): Boolean {
        return when (screenType) {
            ScreenType.HIGHLIGHTS -> {
                hideFloating()
                true
            }

            ScreenType.GENRES -> {
                toggleDrawerGenre()
                true
            }

            ScreenType.CHANNELS -> {
                toggleDrawerChannels()
                true
            }
            else -> false
        }
    }

    /**
     * Called off the main thread, this re-posts itself to the progress view and runs again on the
     * UI thread; with no binding, nothing happens.
     */
    private fun setLoading(loading: Boolean) {
        // check thread
        if (Thread.currentThread() != Looper.getMainLooper().thread) {
            // switch to ui-thread
            binding?.fragmentHighlightProgressView?.also { progress ->
                progress.post {
                    setLoading(loading)
                }
            }
        } else {
            binding?.fragmentHighlightProgressView?.also { progress ->
                if (loading) {
                    progress.show()
                } else {
                    progress.hide()
                }
            }
        }
    }

    private fun setEmpty(data: BroadcastData? = null) {
        // Only the first row is checked; null data or a null row list or null broadcasts count as
        // empty.
        val isEmpty = data?.outRows?.get(0)?.broadcasts?.isEmpty() ?: true
        setEmpty(isEmpty)
    }

    private fun setEmpty(empty: Boolean) {
        binding?.fragmentHighlightFrameNoResult?.also { text ->
            if (empty) {
                text.visibility = View.VISIBLE
                val texttemp = getString(R.string.fragment_highlights_text_no_result)
                // The text is set and laid out again only when it differs, so repeated empty
                // results do not cause extra layouts.
                if (text.text != texttemp) {
                    text.text = texttemp
                    text.post { text.requestLayout() }
                }
            } else {
                text.visibility = View.GONE
            }
        }
    }


    /**
     * With clearAll false the loop returns at the matching child and leaves the others; with
     * clearAll true every other child is deselected.
     */
    override fun onNavigationItemSelected(screenType: ScreenType, selection: Boolean, clearAll: Boolean) {
        _bindingBottomBar?.navigationBottomMain?.also { layout ->
            for (i in 0 until layout.childCount) {
                layout.getChildAt(i)?.also { child ->
                    if (child.id == screenType.id) {
                        child.isSelected = selection
                        if (! clearAll) {
                            return
                        }
                    } else if (clearAll) {
                        child.isSelected = false
                    }
                }
            }
        }
    }

    private fun toggleDrawerGenre() {
        // The genre drawer is passed as the view to spare, so it is not closed before it is
        // toggled.
        hideFloating(binding?.drawerGenresDrawer)

        binding?.drawerGenresDrawer?.also {
            if (it.isDrawerOpen) {
                it.closeDrawer()
            } else {
                it.openDrawer()
            }
        }

    }

    private fun toggleDrawerChannels() {
        hideFloating(binding?.drawerChannelsDrawer)

        binding?.drawerChannelsDrawer?.also {
            if (it.isDrawerOpen) {
                it.closeDrawer()
            } else {
                it.openDrawer()
            }
        }
    }

    /**
     * The drawer passed as exception is left alone; with null, any open drawer is closed.
     */
    override fun onHideFloating(exception: View?) {
        // genre
        binding?.drawerGenresDrawer?.also {
            if (exception != it && it.isDrawerOpen) {
                it.closeDrawer()
            }
        }

        // channel
        binding?.drawerChannelsDrawer?.also {
            if (exception != it && it.isDrawerOpen) {
                it.closeDrawer()
            }
        }
    }

    private fun onTodayClicked() {
        // Scrolls the day strip to the current time in seconds.
        binding?.fragmentHighlightDayView?.scrollToDay(TimeUtil.getCurrentSystemTimeInSeconds())
    }

    override fun onBroadcastDataStart(broadcastData: BroadcastData) {
        // check if it is same request
        if (this.broadcastData !== broadcastData) {
            return
        }

        setLoading(true)
    }

    override fun onBroadcastDataDone(broadcastData: BroadcastData) {
        // check if it is same request
        if (this.broadcastData !== broadcastData) {
            return
        }

        setLoading(false)
        // Only progress and the empty text change here; the adapter already holds this data
        // object.
        setEmpty(broadcastData)
    }

    override fun onBroadcastDataFailed(broadcastData: BroadcastData, msg: String?, state: Int) {
        if (this.broadcastData !== broadcastData) {
            return
        }

        // set message
        setShortMessage(if (msg.isNullOrBlank()) getString(R.string.error_loading_failed) else msg)

        // end loading
        setLoading(false)
    }

    override fun onBroadcastDataCancelled(broadcastData: BroadcastData) {
        if (this.broadcastData !== broadcastData) {
            return
        }

        // end loading
        setLoading(false)
    }

    /**
     * Updates are ignored; the screen only reacts to start, done, failure and cancel.
     */
    override fun onBroadcastDataUpdate(broadcastData: BroadcastData) {
    }

}
