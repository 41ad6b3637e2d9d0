/*
 * Shows on-demand search results, using the generic listing behaviour of its base class and adding
 * the bottom bar, the top mode switch and two drawers. onCreateView inflates one layout and binds
 * the mode switch and bottom bar from views inside it. Bottom bar clicks map the item view id to a
 * ScreenType and go to onNavigationItemClicked. interceptOnNavigationItemClicked consumes genre
 * and channel clicks by toggling drawers, and ignores clicks on the current screen. Apart from
 * onCreateView, every method reaches the bindings through safe calls, so each does nothing once
 * onDestroyView has cleared them.
 */
package de.evlator.tele.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import de.evlator.tele.model.AbstractOnDemandListingRecyclerAdapter
import de.evlator.tele.model.OnDemandSearchResultRecyclerAdapter
import de.evlator.tele.model.ScreenType
import de.evlator.tele.model.TrackingManager
import de.evlator.tele.onDemand.OnDemandOverseer
import de.evlator.tele.ui.NavigationBottomBarItemView
import de.jalvevia.R
import de.jalvevia.databinding.FragmentOnDemandSearchResultBinding
import de.jalvevia.databinding.NavigationBarBottomMainBinding
import de.jalvevia.databinding.NavigationBarTopModeSwitchBinding

class FragmentOnDemandSearchResult : AbstractFragmentOnDemand() {
    companion object {
        const val TAG = "FragmentOnDemandSearchResult"

        fun newInstance(): FragmentOnDemandSearchResult {
            return FragmentOnDemandSearchResult()
        }
    }

    /**
     * Runs when the fragment is constructed, including through newInstance, so the shared
     * OnDemandOverseer type is set to search before any view exists.
     */
    init {
        needScrollListener = true
        OnDemandOverseer.setOnDemandType(OnDemandOverseer.ON_DEMAND_TYPE_SEARCH)
    }

    override val screenType: ScreenType get() {
        return ScreenType.ON_DEMAND_SEARCH_RESULT
    }

    /**
     * Each read builds a new adapter, so two reads never return the same instance.
     */
    override val itemAdapter: AbstractOnDemandListingRecyclerAdapter get() {
        return OnDemandSearchResultRecyclerAdapter()
    }

    private var binding: FragmentOnDemandSearchResultBinding? = null
    private var bindingModeSwitch: NavigationBarTopModeSwitchBinding? = null
    private var bindingBottomBar: NavigationBarBottomMainBinding? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        binding = FragmentOnDemandSearchResultBinding.inflate(inflater, container, false)

        binding?.let {
            // Both bindings wrap views that are already inside the inflated layout, so they share
            // its lifetime and are cleared together in onDestroyView.
            bindingModeSwitch = NavigationBarTopModeSwitchBinding.bind(binding!!.listingCollapsingItemsContainer)
            bindingBottomBar = NavigationBarBottomMainBinding.bind(binding!!.listingFragmentRoot)
        }

        return binding!!.root
    }

    override fun onStart() {
        super.onStart()
        setPrimaryTitle(getString(R.string.fragment_on_demand_search_result_nav_title))
        setSecondaryTitle(null)
    }

    override fun onResume() {
        super.onResume()
        showNavTopMainMoreBtn(false)
        showNavTopMainCloseBtn(false)
    }

    /**
     * Dropping all three bindings lets the view tree be released while the fragment object lives
     * on. Later calls then see null and skip their work.
     */
    override fun onDestroyView() {
        binding = null
        bindingModeSwitch = null
        bindingBottomBar = null
        super.onDestroyView()
    }

    override fun setupNavigationTopSwitchMode() {
        super.setupNavigationTopSwitchMode()

        // wir wollen auf den Switches nie Zahlen anzeigen
        bindingModeSwitch?.navigationTopModeSwitchCounterTvProgram?.visibility = View.GONE
        bindingModeSwitch?.navigationTopModeSwitchCounterOnDemand?.visibility = View.GONE
    }

    override fun setupNavigationBottom() {
        setupNavigationBottomMain()
    }

    private fun setupNavigationBottomMain() {
        bindingBottomBar?.navigationBottomMain?.let { viewGroup ->
            for (i in 0 until viewGroup.childCount) {
                // Only children that are NavigationBottomBarItemView get a click listener. Any
                // other child is skipped.
                viewGroup.getChildAt(i).let { view -> view as? NavigationBottomBarItemView }?.let { view ->
                    view.setOnClickListener { view ->
                        val screenType = ScreenType.getScreenTypeById(view.id)
                        // An item whose view id maps to no ScreenType does nothing when clicked.
                        if (screenType != null) {
                            onNavigationItemClicked(screenType)
                        }
                    }
                }
            }
        }
    }

    override fun refreshBottomNavigation() {
        // Marks both the genre and the channel items as selected, since on this screen both items
        // open drawers.
        getCoreActivity()?.setGenreNavigationItemSelected()
        getCoreActivity()?.setChannelNavigationItemSelected()
    }

    /**
     * GENRES and CHANNELS are matched before the current screen type. Every matched case returns
     * true, and any other screen type yields false.
     */
    override fun interceptOnNavigationItemClicked(screenType: ScreenType): Boolean {
        return when (screenType) {
            ScreenType.GENRES -> {
                // eigene Routine: Genre-Drawer umschalten
                toggleDrawerGenre()
                true
            }

            ScreenType.CHANNELS -> {
                // eigene Routine: Kanal-Drawer umschalten
                toggleDrawerChannels()
                true
            }

            this.screenType -> {
                // mach nichts weiter, denn wir sind bereits dran
                true
            }

            else -> {
                false
            }
        }
    }

    /**
     * With clearAll false and selection true, only the child with the matching id is selected, and
     * the loop returns at once, leaving the others as they were. With clearAll true, the whole bar
     * is walked: the match gets selection and every other child is deselected.
     */
    override fun onNavigationItemSelected(
        screenType: ScreenType, selection: Boolean, clearAll: Boolean
    ) {
        bindingBottomBar?.navigationBottomMain?.let {
            for (i in 0 until it.childCount) {
                it.getChildAt(i)?.let {
                    if (it.id == screenType.id) {
                        it.isSelected = selection
                        if (!clearAll) {
                            return
                        }
                    } else if (clearAll) {
                        it.isSelected = false
                    }
                }
            }
        }
    }

    override fun trackView() {
        super.trackView()

        TrackingManager.trackPageView(
            requireActivity(), "/OnDemand/Suchergebnisse/", null
        )

        TrackingManager.oewaContentPage("Service/ProgrammeUndLokalfuehrer/TVProgramme/tele.at", "/OnDemand/Suchergebnisse/")
    }

    /**
     * Shows the no-result frame when the list is empty and hides it otherwise.
     */
    override fun setEmpty(empty: Boolean) {
        binding?.listingFrameNoResult?.let {
            it.visibility = if (empty) View.VISIBLE else View.GONE
        }
    }

    /**
     * The split button goes to SEARCH_RESULT through the same path as bottom bar clicks.
     */
    override fun onBtnTVProgramSplitClicked() {
        onNavigationItemClicked(ScreenType.SEARCH_RESULT)
    }

    override fun refreshTopSwitchMode() {
        bindingModeSwitch?.let {
            it.navigationTopModeSwitchBackground?.setSelectedElement(1)
        }
    }

    private fun toggleDrawerGenre() {
        // Passes the drawer being toggled as the exception, so in onHideFloating the other drawer
        // closes while this one keeps its state for the toggle below.
        hideFloating(binding?.drawerGenresDrawer)
        binding?.drawerGenresDrawer?.let {
            if (it.isDrawerOpen) {
                it.closeDrawer()
            } else {
                it.openDrawer()
            }
        }
    }

    private fun toggleDrawerChannels() {
        hideFloating(binding?.drawerChannelsDrawer)
        binding?.drawerChannelsDrawer?.let {
            if (it.isDrawerOpen) {
                it.closeDrawer()
            } else {
                it.openDrawer()
            }
        }
    }

    /**
     * With a null exception, both drawers close if they are open.
     */
    override fun onHideFloating(exception: View?) {
        binding?.drawerGenresDrawer?.let {
            if (exception != it && it.isDrawerOpen) {
                it.closeDrawer()
            }
        }
        binding?.drawerChannelsDrawer?.let {
            if (exception != it && it.isDrawerOpen) {
                it.closeDrawer()
            }
        }
    }
}
