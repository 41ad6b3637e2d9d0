/*
 * Shows TV program search results in a list that refreshes when the shared search title changes.
 * onStart subscribes to the DataSelector observable. The observer then compares
 * DataSelector.searchTitle with the last applied title and calls doRefresh only when they differ.
 * refreshData, reached through onRefresh, reuses or builds a SearchRecyclerAdapter, feeds it the
 * mangled search string, a time and the main channel group, and tracks the page view. The adapter
 * reports loading and emptiness back through two listeners that toggle the progress indicator and
 * the no-result text. All view access goes through bindings that exist only between onCreateView
 * and onDestroyView, so calls outside that span do nothing.
 */
package de.evlator.tele.app

import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer
import de.evlator.tele.broadcast.BroadcastFactory
import de.evlator.tele.broadcast.IOnBroadcastClickListener
import de.evlator.tele.broadcast.IOnDataLoadListener
import de.evlator.tele.broadcast.IOnEmptyListener
import de.evlator.tele.broadcast.broadcastData.BroadcastData
import de.evlator.tele.broadcast.listing.SearchRecyclerAdapter
import de.evlator.tele.model.ChannelGroup
import de.evlator.tele.model.DataSelector
import de.evlator.tele.model.ScreenType
import de.evlator.tele.model.TrackingManager
import de.evlator.tele.ui.NavigationBottomBarItemView
import de.evlator.tele.util.Helper
import de.evlator.tele.util.TimeUtil
import de.jalvevia.R
import de.jalvevia.databinding.FragmentProgramSearchResultBinding
import de.jalvevia.databinding.NavigationBarBottomMainBinding
import de.jalvevia.databinding.NavigationBarTopModeSwitchBinding

class FragmentProgramSearchResult : AbstractBroadcastListingFragment() {

    companion object {
        const val TAG = "FragmentProgramSearch"
        fun newInstance(): FragmentProgramSearchResult {
            return FragmentProgramSearchResult()
        }
    }

    /**
     * Last search title that was applied. onSelectedDataChanged compares against it to skip
     * needless refreshes; refreshData overwrites it only when DataSelector.searchTitle is
     * non-null.
     */
    private var currentSearchString: String? = null
    /**
     * The three bindings are set in onCreateView and nulled in onDestroyView; every later use goes
     * through safe calls, so callbacks arriving after the view is gone are ignored.
     */
    private var binding: FragmentProgramSearchResultBinding? = null
    private var bindingModeSwitch: NavigationBarTopModeSwitchBinding? = null
    private var bindingBottomBar: NavigationBarBottomMainBinding? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentProgramSearchResultBinding.inflate(inflater, container, false)
        // The top mode switch lives inside the collapsing container, while the bottom bar is bound
        // on the fragment root.
        bindingModeSwitch = NavigationBarTopModeSwitchBinding.bind(binding!!.searchCollapsingItemsContainer)
        bindingBottomBar = NavigationBarBottomMainBinding.bind(binding!!.searchFragmentRoot)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupNavigationBottomMain()
        setupNavigationTopSwitchMode()

        // A long click is consumed only when the broadcast id resolves to a broadcast; otherwise
        // false is returned so the event is not consumed.
        broadcastClickListener = object : IOnBroadcastClickListener {
            override fun onBroadcastLongClicked(
                broadcastId: Long,
                data: BroadcastData?,
                view: View?
            ): Boolean {
                BroadcastFactory.findBroadcastFast(broadcastId)?.let {
                    onRememberViewable(it)
                    return true
                }
                return false
            }

            override fun onBroadcastClicked(
                broadcastId: Long,
                data: BroadcastData?,
                view: View?,
            ): Boolean {
                onShowDetail(broadcastId, FragmentProgramDetail.TYPE_PROGRAM)
                return true
            }
        }
    }

    override fun onStart() {
        super.onStart()
        setNavigationItemSelected(ScreenType.SEARCH_RESULT)
        // Registration is tied to this fragment; onStop removes it explicitly so no refresh fires
        // while stopped.
        DataSelector.dataSelectorObservable.observe(this, dataSelectorObserver)
        // Saved state is taken from DataSelector only when the fragment holds none, then cleared
        // there so it is consumed once; onStop hands it back.
        if (saveData == null) {
            saveData = DataSelector.saveDataSearch
            DataSelector.saveDataSearch = null
        }
    }

    override fun onStop() {
        // The observer is detached before super.onStop, and the current saveData is stored
        // afterwards for the next onStart.
        DataSelector.dataSelectorObservable.removeObservers(this)
        super.onStop()
        DataSelector.saveDataSearch = saveData
    }

    override fun onResume() {
        super.onResume()
        showNavTopMainMoreBtn(false)
        showNavTopMainCloseBtn(false)
        setPrimaryTitle(getString(R.string.fragment_program_search_result_title))
        setSecondaryTitle(null)
    }

    override fun onDestroyView() {
        // Bindings are released before the superclass tears down the view, so no reference to the
        // destroyed hierarchy survives.
        binding = null
        bindingModeSwitch = null
        bindingBottomBar = null
        super.onDestroyView()
    }

    override fun onRefresh() {
        super.onRefresh()
        refreshData()
        refreshTopSwitchMode()
        // A refresh also re-syncs the genre and channel navigation selection held by the core
        // activity, which may be absent.
        getCoreActivity()?.setGenreNavigationItemSelected()
        getCoreActivity()?.setChannelNavigationItemSelected()
    }

    private fun setupNavigationTopSwitchMode() {
        // The background gets one color per segment (red for TV program, blue for on demand) plus
        // split geometry from resources.
        bindingModeSwitch?.navigationTopModeSwitchBackground?.let {
            it.setInfo(
                intArrayOf(
                    ResourcesCompat.getColor(it.resources, R.color.on_demand_red_02, null),
                    ResourcesCompat.getColor(it.resources, R.color.on_demand_blue, null)
                ),
                it.resources.getInteger(R.integer.navigation_top_mode_switch_split_width),
                it.resources.getInteger(R.integer.navigation_top_mode_switch_split_line_height)
            )
        }

        bindingModeSwitch?.navigationTopModeSwitchBtnTvProgram?.setOnClickListener {
            onBtnTVProgramSplitClicked()
        }

        bindingModeSwitch?.navigationTopModeSwitchBtnOnDemand?.setOnClickListener {
            onBtnOnDemandSplitClicked()
        }

        // The result counters are not used on this screen.
        bindingModeSwitch?.navigationTopModeSwitchCounterTvProgram?.visibility = View.GONE
        bindingModeSwitch?.navigationTopModeSwitchCounterOnDemand?.visibility = View.GONE
    }

    private fun setupNavigationBottomMain() {
        bindingBottomBar?.navigationBottomMain?.let { layout ->
            var bottomBarItem: NavigationBottomBarItemView?
            for (i in 0 until layout.childCount) {
                val child = layout.getChildAt(i)
                // Only NavigationBottomBarItemView children get a listener; the clicked view's id
                // is mapped to a ScreenType, and ids without a match are ignored.
                bottomBarItem = if (child is NavigationBottomBarItemView) child else null
                bottomBarItem?.let { bottomBarItem ->
                    bottomBarItem.setOnClickListener { view ->
                        ScreenType.getScreenTypeById(view.id)?.let { screenType ->
                            onNavigationItemClicked(screenType)
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true when the click is handled here, false to let the caller handle it. Re-selecting
     * the search result only refreshes if the title changed meanwhile.
     */
    override fun interceptOnNavigationItemClicked(screenType: ScreenType): Boolean {
        return when (screenType) {
            ScreenType.GENRES -> {
                toggleDrawerGenre()
                true
            }

            ScreenType.CHANNELS -> {
                toggleDrawerChannels()
                true
            }

            ScreenType.SEARCH_RESULT -> {
                onSelectedDataChanged()
                true
            }

            else -> false
        }
    }

    private fun refreshData() {
        // With no search title, search stays null and currentSearchString keeps its previous
        // value.
        var search: String? = null
        DataSelector.searchTitle?.let { searchTitle ->
            currentSearchString = searchTitle
            search = Helper.mangleSearchString(searchTitle, false)
        }

        val broadcastAdapter = broadcastAdapter
        // An existing SearchRecyclerAdapter is reused; any other adapter type is replaced by a new
        // one wired to this fragment's empty and load listeners.
        val adapter = if (broadcastAdapter is SearchRecyclerAdapter) broadcastAdapter else {
            SearchRecyclerAdapter().also {
                it.onEmptyListener = onEmptyListener
                it.onDataLoadListener = onDataLoadListener
            }
        }

        val channelGroup = ChannelGroup.ALL_MAIN

        // a selected time of zero or less falls back to the current time
        val time = TimeUtil.getCurrentSystemTimeInSecondsCleaned().let { time ->
            if (DataSelector.selectedTimeUsed > 0) DataSelector.selectedTimeUsed else time
        }

        DataSelector.updateProgram(0,0,0,0, time, 0,0,0,0,true)

        // The adapter is queried by time, mangled search string and the ids of all main channels.
        adapter.setData(time, null, search, null, null, channelGroup.channelIds)
        this.broadcastAdapter = adapter
        // The empty state is shown right away from the adapter's current content; later changes
        // arrive through onEmptyListener.
        setEmpty(adapter.isEmpty)

        TrackingManager.trackPageView(
            requireActivity(), "Suchergebnis/", currentTrackHint
        )
        TrackingManager.oewaContentPage("Service/ProgrammeUndLokalfuehrer/TVProgramme/tele.at",
            "Suchergebnisse")
    }

    private fun setLoading(loading: Boolean) {
        // Load callbacks may arrive off the main thread, so the call is re-posted to the progress
        // view and runs again on the main thread; with no binding it is dropped.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            binding?.searchProgressView?.post { setLoading(loading) }
        } else {
            binding?.searchProgressView?.let { indicator ->
                if (loading) indicator.show() else indicator.hide()
            }
        }
    }

    private fun setEmpty(empty: Boolean) {
        binding?.searchNoResultText?.let { textView ->
            textView.visibility = if (empty) View.VISIBLE else View.GONE
            // The layout request is posted so it runs after the visibility change has been
            // applied.
            textView.post {
                textView.requestLayout()
            }
        }
    }

    /**
     * The emitted Int is ignored; every DataSelector change triggers the title comparison.
     */
    private val dataSelectorObserver = Observer<Int> { _ ->
        onSelectedDataChanged()
    }

    private fun onSelectedDataChanged() {
        // Example: "tatort" to "tatort" does nothing, while null to "news" or "news" to null
        // refreshes.
        if (DataSelector.searchTitle != currentSearchString) {
            currentSearchString = DataSelector.searchTitle
            doRefresh()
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

    private fun onBtnTVProgramSplitClicked() {
        // does nothing
    }

    /**
     * Switches to the on-demand result screen through normal navigation.
     */
    private fun onBtnOnDemandSplitClicked() {
        onNavigationItemClicked(ScreenType.ON_DEMAND_SEARCH_RESULT)
    }

    private fun refreshTopSwitchMode() {
        bindingModeSwitch?.navigationTopModeSwitchBackground?.let {
            // Segment 0 is the TV program side, which this screen represents.
            it.setSelectedElement(0)
        }
    }

    /**
     * With clearAll false, the loop stops at the first child whose id matches the screen type and
     * leaves others untouched. With clearAll true, the matching child gets selection and every
     * other child is deselected.
     */
    override fun onNavigationItemSelected(screenType: ScreenType, selection: Boolean, clearAll: Boolean) {
        bindingBottomBar?.navigationBottomMain?.let { layout ->
            for (i in 0 until layout.childCount) {
                val child = layout.getChildAt(i)
                if (child != null) {
                    if (child.id == screenType.id) {
                        child.isSelected = selection
                        if (!clearAll) break
                    } else if (clearAll) {
                        child.isSelected = false
                    }
                }
            }
        }
    }

    private fun toggleDrawerGenre() {
        // Other floating views are closed first, with this drawer passed as the exception so the
        // toggle below decides its state.
        hideFloating(binding?.drawerGenresDrawer)
        binding?.let { binding ->
            binding.drawerGenresDrawer.also { drawer ->
                if (drawer.isDrawerOpen) drawer.closeDrawer()
                else drawer.openDrawer()
            }
        }
    }

    private fun toggleDrawerChannels() {
        hideFloating(binding?.drawerChannelsDrawer)
        binding?.let { binding ->
            binding.drawerChannelsDrawer.also { drawer ->
                if (drawer.isDrawerOpen) drawer.closeDrawer()
                else drawer.openDrawer()
            }
        }
    }

    /**
     * Each open drawer is closed unless it is the view passed as exception; a null exception
     * closes both.
     */
    override fun onHideFloating(exception: View?) {
        binding?.let { binding ->
            binding.drawerGenresDrawer?.let { drawer ->
                if (exception != drawer && drawer.isDrawerOpen) drawer.closeDrawer()
            }
        }

        binding?.let { binding ->
            binding.drawerChannelsDrawer?.let { drawer ->
                if (exception != drawer && drawer.isDrawerOpen) drawer.closeDrawer()
            }
        }
    }
}
