/*
 * Shows the on-demand listing and keeps its presentation (highlights, new or all) in step with
 * OnDemandOverseer, which holds the current on-demand type for the whole app. A click on a
 * bottom-bar item maps the view id to a ScreenType and goes through
 * interceptOnNavigationItemClicked to setPresentation. That method stores the type, passes it to
 * the overseer unless the change came from there, refreshes the bottom-bar selection and tracks
 * the page view. While the fragment is started it listens to the overseer, so type changes made
 * elsewhere come back through onDemandTypeChanged. The bindings exist only between onCreateView
 * and onDestroyView, and later view updates use safe calls so they do nothing outside that window.
 */
package de.evlator.tele.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import de.evlator.tele.model.AbstractOnDemandListingRecyclerAdapter
import de.evlator.tele.model.OnDemandListingRecyclerAdapter
import de.evlator.tele.model.ScreenType
import de.evlator.tele.model.TrackingManager
import de.evlator.tele.onDemand.IOnDemandDataChangedListener
import de.evlator.tele.onDemand.OnDemandOverseer
import de.evlator.tele.ui.NavigationBottomBarItemView
import de.jalvevia.R
import de.jalvevia.databinding.FragmentOnDemandListingBinding
import de.jalvevia.databinding.NavigationBarBottomOnDemandBinding
import de.jalvevia.databinding.NavigationBarTopModeSwitchBinding

/**
 * Das Fragment stellt die On-Demand-Liste dar und steuert deren Navigation.
 */
class FragmentOnDemandListing : AbstractFragmentOnDemand(), IOnDemandDataChangedListener {

    companion object {

        const val TAG: String = "FragmentOnDemandListing"

        fun newInstance() = FragmentOnDemandListing()
    }

    /**
     * These bindings are null whenever no view exists, which is why every later access goes
     * through a safe call.
     */
    private var binding: FragmentOnDemandListingBinding? = null
    private var bindingModeSwitch: NavigationBarTopModeSwitchBinding? = null
    private var bindingBottomBar: NavigationBarBottomOnDemandBinding? = null

    // On-Demand-Typ: 1 = Highlights, 2 = Neu, 3 = Alle (Filter)
    private var type: Int = 0


    /**
     * This runs for every new instance and resets the shared overseer to highlights, whatever type
     * an earlier screen left set.
     */
    init {

        needScrollListener = true
        OnDemandOverseer.setOnDemandType(OnDemandOverseer.ON_DEMAND_TYPE_HIGHLIGHT)
    }

    override val screenType: ScreenType get() {
        return ScreenType.ON_DEMAND
    }

    /**
     * The getter builds a new adapter on each access, so a caller that needs one stable instance
     * must keep the first result.
     */
    override val itemAdapter: AbstractOnDemandListingRecyclerAdapter get() {
        return OnDemandListingRecyclerAdapter()
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        binding = FragmentOnDemandListingBinding.inflate(inflater, container, false)
        // Both nested bindings wrap views inside the main layout, so they live and die with it.
        binding?.run {

            bindingModeSwitch = NavigationBarTopModeSwitchBinding.bind(listingCollapsingItemsContainer)
            bindingBottomBar = NavigationBarBottomOnDemandBinding.bind(listingFragmentRoot)
        }

        // The !! cannot fail here because binding was assigned just above.
        return binding!!.root

    }

    override fun onStart() {
        super.onStart()
        // The listener is added in onStart and removed in onStop, so overseer callbacks only
        // arrive while the fragment is started.
        OnDemandOverseer.addOnDemandDataListener(this)
    }


    override fun onStop() {
        OnDemandOverseer.removeOnDemandDataListener(this)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        showNavTopMainMoreBtn(true)
        showNavTopMainCloseBtn(false)
    }

    override fun onDestroyView() {

        // The bindings are cleared before super so no reference to the destroyed view hierarchy
        // outlives it.
        binding = null
        bindingModeSwitch = null
        bindingBottomBar = null

        super.onDestroyView()
    }


    override fun setupNavigationTopSwitchMode() {

        super.setupNavigationTopSwitchMode()
        // Both counters are hidden after the base setup, which may otherwise show them.
        bindingModeSwitch?.navigationTopModeSwitchCounterTvProgram?.setVisibility(View.GONE)
        bindingModeSwitch?.navigationTopModeSwitchCounterOnDemand?.setVisibility(View.GONE)
    }


    override fun setupNavigationBottom() {

        setupNavigationBottomOnDemand()
    }


    /**
     * Only children that are NavigationBottomBarItemView get a click listener. A click whose view
     * id matches no ScreenType yields null and is ignored.
     */
    private fun setupNavigationBottomOnDemand() {

        bindingBottomBar?.navigationBottomMain?.run {

            val max = childCount
            var child: View

            var itemBar: NavigationBottomBarItemView?

            for (i in 0 until max) {

                child = getChildAt(i)

                itemBar = if (child is NavigationBottomBarItemView) { child } else { null }
                itemBar?.apply {

                    this@apply.setOnClickListener {

                        val type = ScreenType.getScreenTypeById(it.id)

                        type?.apply {

                            onNavigationItemClicked(this)

                        }

                    }
                }

            }

        }

    }


    override fun refreshBottomNavigation() {

        updateNavigationBottomOnDemand()
    }


    private fun updateNavigationBottomOnDemand() {

        bindingBottomBar?.run {

            bindingBottomBar?.navigationBottomMain?.run {

                // An unknown overseer type maps to NONE, so no item is selected unless one happens
                // to carry NONE's id.
                val stype: ScreenType = when (OnDemandOverseer.type) {

                    OnDemandOverseer.ON_DEMAND_TYPE_ALL -> { ScreenType.ON_DEMAND_ALL }
                    OnDemandOverseer.ON_DEMAND_TYPE_HIGHLIGHT -> { ScreenType.ON_DEMAND_HIGHLIGHTS }
                    OnDemandOverseer.ON_DEMAND_TYPE_NEW -> { ScreenType.ON_DEMAND_NEW }
                    else -> { ScreenType.NONE }
                }

                val max = childCount
                var child: View?

                for (i in 0 until max) {

                    // Exactly the child whose id equals the chosen ScreenType id is selected, and
                    // each other child is explicitly deselected so an old selection does not
                    // linger.
                    child = getChildAt(i)
                    child?.apply {

                        if (this.id == stype.id) {

                            isSelected = true

                        } else {

                            isSelected = false
                        }

                    }

                }

            }

        }


    }


    /**
     * Returning true means the click was handled here. ON_DEMAND only closes the floating view,
     * while the three list types also switch the presentation.
     */
    override fun interceptOnNavigationItemClicked(screenType: ScreenType): Boolean {

        when (screenType) {

            ScreenType.ON_DEMAND -> {

                hideFloating()
                return true
            }

            ScreenType.ON_DEMAND_ALL, ScreenType.ON_DEMAND_HIGHLIGHTS, ScreenType.ON_DEMAND_NEW -> {

                hideFloating()
                setPresentation(screenType, false)
                return true
            }

            else -> {

                return false
            }
        }
    }


    private fun setPresentation(type: ScreenType, fromExtern: Boolean) {

        // Any other ScreenType throws. The only caller passes just the three list types, so this
        // branch is not reached from there.
        val presentation: Int = when (type) {

            ScreenType.ON_DEMAND_ALL -> { OnDemandOverseer.ON_DEMAND_TYPE_ALL }
            ScreenType.ON_DEMAND_HIGHLIGHTS -> { OnDemandOverseer.ON_DEMAND_TYPE_HIGHLIGHT }
            ScreenType.ON_DEMAND_NEW -> { OnDemandOverseer.ON_DEMAND_TYPE_NEW }
            else -> { throw IllegalStateException("Missing impl for onDemand type") }
        }

        setPresentation(presentation, fromExtern)
    }


    private fun setPresentation(type: Int, fromExtern: Boolean) {

        // The guard makes repeated calls with the current type a no-op. Example: a tap on
        // ON_DEMAND_NEW stores NEW and informs the overseer, and if the overseer reports this back
        // through onDemandTypeChanged, the second call finds an equal type and returns.
        if (type != this.type) {

            this.type = type

            // When fromExtern is true the overseer already holds this type, so it is not written
            // back.
            if (!fromExtern) {

                OnDemandOverseer.setOnDemandType(type)
            }

            hideFloating()

            refreshBottomNavigation()

            // track
            trackView()

        }

    }


    override fun trackView() {

        super.trackView()

        // The name follows the overseer's type, for example "/OnDemand/Tipps/" for highlights. An
        // unmatched type gives "/OnDemand//". The same name goes to both tracking calls.
        val trackName = StringBuilder()
        trackName.append("/OnDemand/")

        when (OnDemandOverseer.type) {

            OnDemandOverseer.ON_DEMAND_TYPE_ALL -> { trackName.append("Filter") }
            OnDemandOverseer.ON_DEMAND_TYPE_HIGHLIGHT -> { trackName.append("Tipps") }
            OnDemandOverseer.ON_DEMAND_TYPE_NEW -> { trackName.append("Neu") }
        }

        trackName.append("/")

        TrackingManager.trackPageView(requireActivity(), trackName.toString(), null)
        TrackingManager.oewaContentPage("Service/ProgrammeUndLokalfuehrer/TVProgramme/tvguide.example", trackName.toString())

    }


    private fun createEmptyDataString(): String {

        // The no-filter text is the default. For ALL, a search filter without any type filter
        // takes priority over the general filter text, and highlights and new each have their own
        // text.
        var result: String = getString(R.string.text_on_demand_empty_no_filter_set)

        when (OnDemandOverseer.type) {

            OnDemandOverseer.ON_DEMAND_TYPE_ALL -> {

                if (OnDemandOverseer.hasSearchFilterSet() && !OnDemandOverseer.hasAnyTypeFilterSet()) {

                    result = getString(R.string.text_on_demand_empty_only_search_filter_set)

                } else if (OnDemandOverseer.hasAnyFilterSet()) {

                    result = getString(R.string.text_on_demand_empty_filter_set)
                }

            }
            OnDemandOverseer.ON_DEMAND_TYPE_HIGHLIGHT -> {

                result = getString(R.string.text_on_demand_empty_highlights)
            }
            OnDemandOverseer.ON_DEMAND_TYPE_NEW -> {

                result = getString(R.string.text_on_demand_empty_news)
            }

        }

        return result
    }


    override fun setEmpty(empty: Boolean) {

        binding?.run {

            listingFrameNoResult?.run {

                if (empty) {

                    visibility = View.VISIBLE

                    createEmptyDataString().apply {

                        // The text is replaced and a relayout is posted only when the message
                        // actually changes, which avoids a layout pass on each repeated empty
                        // update.
                        if (text != this) {

                            text = this

                            post {

                                requestLayout()
                            }

                        }

                    }


                } else {
                    visibility = View.GONE
                }

            }

        }

    }

    override fun onBtnTVProgramSplitClicked() {

        onNavigationItemClicked(ScreenType.PROGRAM)
    }


    override fun refreshTopSwitchMode() {

        bindingModeSwitch?.navigationTopModeSwitchBackground?.setSelectedElement(1)
    }


    override fun onDemandTypeChanged() {

        // fromExtern is true because the type already comes from the overseer.
        setPresentation(OnDemandOverseer.type, true)
    }
}
