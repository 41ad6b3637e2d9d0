/*
 * Runs the on-demand watch-list screen: one inflated layout supplies the list area, the top mode
 * switch and the bottom navigation bar, and those bindings live until onDestroyView. While the
 * fragment is started, changes from WatchItemManager and from the on-demand watch-list LiveData
 * both redraw the switch counters through refreshTopSwitchMode. Bottom-bar clicks are mapped to
 * ScreenType and passed through onNavigationItemClicked. The genre and channel items open and
 * close drawers instead, and each drawer closes the other through onHideFloating.
 */
package de.evlator.tele.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer

import de.evlator.tele.model.AbstractOnDemandListingRecyclerAdapter
import de.evlator.tele.model.OnDemandRememberRecyclerAdapter
import de.evlator.tele.model.ScreenType
import de.evlator.tele.model.TrackingManager
import de.evlator.tele.onDemand.OnDemandOverseer
import de.evlator.tele.organizer.IWatchItemObserver
import de.evlator.tele.organizer.WatchItemManager
import de.evlator.tele.ui.NavigationBottomBarItemView
import de.jalvevia.R
import de.jalvevia.databinding.FragmentOnDemandRememberBinding
import de.jalvevia.databinding.NavigationBarBottomMainBinding
import de.jalvevia.databinding.NavigationBarTopModeSwitchBinding

class FragmentOnDemandRemember : AbstractFragmentOnDemand() {

	private var binding: FragmentOnDemandRememberBinding? = null

	private var bindingModeSwitch: NavigationBarTopModeSwitchBinding? = null

	private var bindingBottomBar: NavigationBarBottomMainBinding? = null

	override val screenType: ScreenType
		get() = ScreenType.TV_PLANER

	/**
	 * The getter builds a new adapter on each read, so every access returns a separate instance.
	 */
	override val itemAdapter: AbstractOnDemandListingRecyclerAdapter get() = OnDemandRememberRecyclerAdapter()

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		binding = FragmentOnDemandRememberBinding.inflate(inflater, container, false).also {
			// Both extra bindings attach to views inside the layout just inflated, so they share
			// its lifetime and are cleared with it.
			bindingModeSwitch = NavigationBarTopModeSwitchBinding.bind(it.listingCollapsingItemsContainer)
			bindingBottomBar = NavigationBarBottomMainBinding.bind(it.listingFragmentRoot)
		}
		// The non-null assertion cannot fail here because binding was assigned on the line above.
		return binding!!.root
	}

	override fun onStart() {
		super.onStart()

		setPrimaryTitle(getString(R.string.fragment_on_demand_remember_nav_title))
		setSecondaryTitle(null)

		// These registrations are paired with the removals in onStop, so counters refresh only
		// while the fragment is started.
		WatchItemManager.observable.registerObserver(watchItemObserver)
		OnDemandOverseer.onDemandWatchList.observe(this, onDemandWatchlistObserver)
	}

	override fun onStop() {
		WatchItemManager.observable.unregisterObserver(watchItemObserver)
		// removeObservers(this) drops every observer that has this fragment as its lifecycle
		// owner, not only onDemandWatchlistObserver.
		OnDemandOverseer.onDemandWatchList.removeObservers(this)
		super.onStop()
	}

	override fun onResume() {
		super.onResume()
		showNavTopMainMoreBtn(false)
		showNavTopMainCloseBtn(false)
	}

	override fun onDestroyView() {
		// After this, every binding-based call uses safe calls and does nothing, for example
		// setEmpty or a late observer callback.
		binding = null
		bindingModeSwitch = null
		bindingBottomBar = null
		super.onDestroyView()
	}

	override fun setupNavigationBottom() {
		setupNavigationBottomMain()
	}

	private fun setupNavigationBottomMain() {
		bindingBottomBar?.navigationBottomMain?.let { navigationBottomMain ->
			for (i in 0 until navigationBottomMain.childCount) {
				// Only NavigationBottomBarItemView children get a listener, and a clicked id with
				// no matching ScreenType is ignored.
				navigationBottomMain.getChildAt(i)?.takeIf {
					it is NavigationBottomBarItemView
				}?.apply {
					setOnClickListener { view ->
						ScreenType.getScreenTypeById(view.id)?.let { onNavigationItemClicked(it) }
					}
				}
			}
		}
	}

	override fun refreshBottomNavigation() {
		getCoreActivity()?.setGenreNavigationItemSelected()
		getCoreActivity()?.setChannelNavigationItemSelected()
	}

	/**
	 * Returning true means the click is handled here: GENRES and CHANNELS toggle a drawer, and
	 * ON_DEMAND_REMEMBER is consumed with no action.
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
			ScreenType.ON_DEMAND_REMEMBER -> true
			else -> false
		}
	}

	/**
	 * apply returns the non-null child, so run executes only for non-matching children. With
	 * clearAll false, the loop returns at the first match and leaves the other items unchanged.
	 * With clearAll true, the match gets the selection value and every other child is deselected.
	 */
	override fun onNavigationItemSelected(screenType: ScreenType, selection: Boolean, clearAll: Boolean)  {
		bindingBottomBar?.navigationBottomMain?.let { navigationBottomMain ->
			for (i in 0 until navigationBottomMain.childCount) {
				navigationBottomMain.getChildAt(i)?.takeIf {
					it.id == screenType.id
				}?.apply {
					isSelected = selection
					// without clearAll the remaining items stay as they are
					if (!clearAll) return
				} ?: run {
					if (clearAll) {
						navigationBottomMain.getChildAt(i)?.isSelected = false
					}
				}
			}
		}
	}

	override fun trackView() {
		super.trackView()
		TrackingManager.trackPageView(requireActivity(), "/OnDemand/Merkzettel/", null)
		TrackingManager.oewaContentPage(
			"Service/ProgrammeUndLokalfuehrer/TVProgramme/tele.at",
			"/OnDemand/Merkzettel/")
	}

	override fun setEmpty(empty: Boolean) {
		binding?.listingFrameNoResult?.visibility = if (empty) View.VISIBLE else View.GONE
	}

	override fun onBtnTVProgramSplitClicked() {
		onNavigationItemClicked(ScreenType.TV_PLANER)
	}

	override fun refreshTopSwitchMode() {
		// Index 1 marks the on-demand side of the top switch as selected.
		bindingModeSwitch?.navigationTopModeSwitchBackground?.setSelectedElement(1)
		// Counters are shown in parentheses, so 3 watch items show as "(3)". A null watch-list
		// value counts as 0.
		bindingModeSwitch?.navigationTopModeSwitchCounterTvProgram?.text = "(" + WatchItemManager.itemCount + ")"
		bindingModeSwitch?.navigationTopModeSwitchCounterOnDemand?.text = "(" + (OnDemandOverseer.onDemandWatchList.getValue()?.size ?: 0) + ")"
	}

	private val watchItemObserver = object : IWatchItemObserver {
		override fun onWatchItemsChanged() {
			refreshTopSwitchMode()
		}
	}

	/**
	 * The emitted list is ignored; refreshTopSwitchMode reads the current size itself.
	 */
	private val onDemandWatchlistObserver = Observer<List<Long>> {
		refreshTopSwitchMode()
	}

	private fun toggleDrawerGenre() {
		// The drawer is passed as the exception so that only other floating views are closed
		// before it is toggled.
		hideFloating(binding?.drawerGenresDrawer)

		binding?.drawerGenresDrawer?.apply {
			if (isDrawerOpen) {
				closeDrawer()
			} else {
				openDrawer()
			}
		}
	}

	private fun toggleDrawerChannels() {
		hideFloating(binding?.drawerChannelsDrawer)

		binding?.drawerChannelsDrawer?.apply {
			if (isDrawerOpen) {
				closeDrawer()
			} else {
				openDrawer()
			}
		}
	}

	/**
	 * Any open drawer is closed unless it is the exception view.
	 */
	override fun onHideFloating(exception: View?) {
		binding?.drawerGenresDrawer?.let {
			if (exception != it && it.isDrawerOpen)
				it.closeDrawer()
		}

		binding?.drawerChannelsDrawer?.let {
			if (exception != it && it.isDrawerOpen)
				it.closeDrawer()
		}
	}

	companion object {
		const val TAG = "FragmentOnDemandRemember"

		fun newInstance() = FragmentOnDemandRemember()
	}
}
