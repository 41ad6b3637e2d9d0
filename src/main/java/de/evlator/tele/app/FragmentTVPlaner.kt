/*
 * Shows the remembered broadcasts in a list, together with a top switch between this list and the
 * on-demand list and a bottom navigation bar. onCreateView inflates the root layout and binds both
 * bars onto views inside it. onViewCreated wires the bars and the broadcast click handlers. Each
 * onRefresh installs a RememberRecyclerAdapter, whose empty and loading callbacks toggle the
 * no-result frame and the progress view. Between onStart and onStop a watch-item observer keeps
 * the switch counters current. All three bindings are null outside the view's lifetime, so every
 * use goes through safe calls.
 */
package de.evlator.tele.app

import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.res.ResourcesCompat

import de.evlator.tele.broadcast.BroadcastFactory
import de.evlator.tele.broadcast.IOnBroadcastClickListener
import de.evlator.tele.broadcast.IOnDataLoadListener
import de.evlator.tele.broadcast.IOnEmptyListener
import de.evlator.tele.broadcast.broadcastData.BroadcastData
import de.evlator.tele.broadcast.listing.AbstractBroadcastRecyclerAdapter
import de.evlator.tele.broadcast.listing.RememberRecyclerAdapter
import de.evlator.tele.model.ScreenType
import de.evlator.tele.model.TrackingManager
import de.evlator.tele.onDemand.OnDemandOverseer
import de.evlator.tele.organizer.IWatchItemObserver
import de.evlator.tele.organizer.WatchItemManager
import de.evlator.tele.ui.NavigationBottomBarItemView
import de.jalvevia.R
import de.jalvevia.databinding.FragmentTvPlanerBinding
import de.jalvevia.databinding.NavigationBarBottomMainBinding
import de.jalvevia.databinding.NavigationBarTopModeSwitchBinding

@Suppress("UNUSED")
class FragmentTVPlaner : AbstractBroadcastListingFragment() {

	/**
	 * Set in onCreateView and cleared in onDestroyView; while null, every helper below does
	 * nothing.
	 */
	private var _binding : FragmentTvPlanerBinding? = null
	private var _bindingBottomBar : NavigationBarBottomMainBinding? = null
	private var _bindingTopBarModeSwitch : NavigationBarTopModeSwitchBinding? = null

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		val rootBinding = FragmentTvPlanerBinding.inflate(inflater, container, false)
		// Both bar bindings wrap views that already sit inside the inflated root, so they share
		// its lifetime rather than owning separate layouts.
		_bindingBottomBar = NavigationBarBottomMainBinding.bind(rootBinding.fragmentTvPlanerRoot)
		_bindingTopBarModeSwitch = NavigationBarTopModeSwitchBinding.bind(rootBinding.fragmentTvPlanerCollapsingItemsContainer)
		_binding = rootBinding

		return rootBinding.root
	}

	override fun onViewCreated(view : View, savedInstanceState : Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		setupNavigationTopSwitchMode()
		setupNavigationBottomMain()

		// A click opens the program detail. A long click remembers the broadcast only if the fast
		// lookup finds it; returning false reports the long click as not handled.
		broadcastClickListener = object : IOnBroadcastClickListener {
			override fun onBroadcastClicked(broadcastId: Long, data: BroadcastData?, view: View?): Boolean {
				onShowDetail(broadcastId, FragmentProgramDetail.TYPE_PROGRAM)
				return true
			}

			override fun onBroadcastLongClicked(broadcastId: Long, data: BroadcastData?, view: View?): Boolean {
				val broadcast = BroadcastFactory.findBroadcastFast(broadcastId)
				if(broadcast != null) {
					onRememberViewable(broadcast)
					return true
				}

				return false
			}
		}
	}

	private fun setupNavigationTopSwitchMode() {
		_bindingTopBarModeSwitch?.let {
			it.navigationTopModeSwitchBackground?.run {
				// Passes two colours plus two integer resources. Each refresh then selects element
				// 0 through setSelectedElement.
				setInfo(
						intArrayOf(
								ResourcesCompat.getColor(resources, R.color.on_demand_red_02, null),
								ResourcesCompat.getColor(resources, R.color.on_demand_blue, null)),
						resources.getInteger(R.integer.navigation_top_mode_switch_split_width),
						resources.getInteger(R.integer.navigation_top_mode_switch_split_line_height))
			}
		}

		_bindingTopBarModeSwitch?.navigationTopModeSwitchBtnTvProgram?.setOnClickListener {
			onBtnTVProgramSplitClicked()
		}
		_bindingTopBarModeSwitch?.navigationTopModeSwitchBtnOnDemand?.setOnClickListener {
			onBtnOnDemandSplitClicked()
		}
	}

	private fun onBtnTVProgramSplitClicked() {
		// noop, you are already on the right spot
	}

	private fun onBtnOnDemandSplitClicked() {
		onNavigationItemClicked(ScreenType.ON_DEMAND_REMEMBER)
	}


	override fun onStart() {
		super.onStart()

		// Registration here and removal in onStop pair up, so counters are refreshed only while
		// the fragment is started.
		setNavigationItemSelected(ScreenType.TV_PLANER)

		WatchItemManager.observable.registerObserver(watchItemObserver)
	}

	override fun onStop() {
		WatchItemManager.observable.unregisterObserver(watchItemObserver)

		super.onStop()
	}

	override fun onPause() {
		super.onPause()
	}

	override fun onResume() {
		super.onResume()

		setPrimaryTitle(getString(R.string.fragment_tv_planer_nav_title))
		setSecondaryTitle(null)

		showNavTopMainMoreBtn(false)
		showNavTopMainCloseBtn(false)
	}

	override fun onDestroyView() {
		// Clearing before super means any later observer call or posted loading update finds null
		// bindings and becomes a no-op.
		_binding = null
		_bindingBottomBar = null
		_bindingTopBarModeSwitch = null

		super.onDestroyView()
	}

	override fun onRefresh() {
		super.onRefresh()

		// refreshData runs first so that broadcastAdapter is set before refreshTopSwitchMode reads
		// its item count.
		refreshData()
		refreshTopSwitchMode()
		getCoreActivity()?.setGenreNavigationItemSelected()
		getCoreActivity()?.setChannelNavigationItemSelected()
	}

	private fun refreshTopSwitchMode() {
		_bindingTopBarModeSwitch?.run {
			navigationTopModeSwitchBackground?.setSelectedElement(0)
			navigationTopModeSwitchCounterTvProgram?.setText("(${broadcastAdapter?.itemCount})")
			// A null on-demand list value shows as "(0)"; a list of 3 shows "(3)".
			navigationTopModeSwitchCounterOnDemand?.setText("(${OnDemandOverseer.onDemandWatchList.value?.size ?: 0})")
		}
	}

	private fun setupNavigationBottomMain() {
		_bindingBottomBar?.let {
			it.navigationBottomMain?.run {
				// Only children of type NavigationBottomBarItemView get a listener, and a child
				// whose id maps to no ScreenType is ignored on click.
				for(i in 0 until childCount) {
					(getChildAt(i) as? NavigationBottomBarItemView)?.setOnClickListener { view ->
						ScreenType.getScreenTypeById(view.id)?.let { type ->
							onNavigationItemClicked(type)
						}
					}
				}
			}
		}
	}

	/**
	 * Returning true means the click is handled here. Genres and channels toggle their drawers,
	 * and TV_PLANER is consumed with no action. Any other type returns false.
	 */
	override fun interceptOnNavigationItemClicked(screenType: ScreenType): Boolean {
		return when(screenType) {
			ScreenType.GENRES -> {
				toggleDrawerGenre()
				true
			}
			ScreenType.CHANNELS -> {
				toggleDrawerChannels()
				true
			}
			ScreenType.TV_PLANER -> {
				true
			}
			else -> false
		}
	}

	/**
	 * With clearAll false the loop stops at the first child whose id matches. With clearAll true
	 * it visits every child: for three children with the target second, the first and third become
	 * unselected and the second takes the selection value.
	 */
	override fun onNavigationItemSelected(screenType: ScreenType, selection: Boolean, clearAll: Boolean) {
		_bindingBottomBar?.run {
			navigationBottomMain?.run {
				for(i in 0 until childCount) {
					val view = getChildAt(i)
					if(view != null) {
						if(view.id == screenType.id) {
							view.isSelected = selection
							if(!clearAll) break
						} else {
							if(clearAll) {
								view.isSelected = false
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Initialised at construction, so it exists before onStart registers it.
	 */
	private val watchItemObserver : IWatchItemObserver = object : IWatchItemObserver {
		override fun onWatchItemsChanged() {
			refreshTopSwitchMode()
		}
	}

	private val onEmptyListener : IOnEmptyListener = object : IOnEmptyListener {
		override fun onEmptyChanged(empty: Boolean) {
			setEmpty(empty)
		}
	}

	private val onDataLoadListener : IOnDataLoadListener = object : IOnDataLoadListener {
		override fun onDataLoadStarted() {
			setLoading(true)
		}

		override fun onDataLoadEnded() {
			setLoading(false)
		}
	}

	private fun refreshData() {
		var adapter : AbstractBroadcastRecyclerAdapter? = broadcastAdapter
		// An existing RememberRecyclerAdapter is reused with its listeners; any other adapter, or
		// none, is replaced by a new one wired to this fragment's callbacks.
		if(adapter !is RememberRecyclerAdapter) {
			adapter = RememberRecyclerAdapter().apply {
				onEmptyListener = this@FragmentTVPlaner.onEmptyListener
				onDataLoadListener = this@FragmentTVPlaner.onDataLoadListener
			}
		}

		broadcastAdapter = adapter

		// Syncs the no-result frame with the adapter's current state at once instead of waiting
		// for a callback.
		setEmpty(adapter.isEmpty)

		// Runs on every refresh, so each refresh records one page view.
		TrackingManager.trackPageView(
				requireActivity(),
				"/Merkzettel/",
				null)

		TrackingManager.oewaContentPage(
				"Service/ProgrammeUndLokalfuehrer/TVProgramme/tvguide.example",
				"/Merkzettel/")
	}

	private fun setLoading(loading : Boolean) {
		// progress view may only be touched on the main thread, so re-post from other threads
		val currentThread = Thread.currentThread()
		// Off the main thread, the same call is posted onto the progress view and re-runs on the
		// main thread, taking the branch below. With no binding, nothing is posted.
		if(Looper.getMainLooper().thread != currentThread) {
			_binding?.run { fragmentTvPlanerProgressView?.run { post { setLoading(loading) } } }

			return
		}

		_binding?.run { fragmentTvPlanerProgressView?.run { if(loading) show() else hide() } }
	}

	private fun setEmpty(empty : Boolean) {
		// GONE rather than INVISIBLE, so the hidden frame takes no layout space.
		_binding?.run { fragmentTvPlanerFrameNoResult?.visibility = if(empty) View.VISIBLE else View.GONE }
	}

	private fun toggleDrawerGenre() {
		// Passes this drawer as the exception, which onHideFloating leaves untouched, so the
		// toggle below still sees its real open state.
		hideFloating(_binding?.drawerGenresDrawer)
		_binding?.run {
			drawerGenresDrawer?.run {
				if(isDrawerOpen) closeDrawer() else openDrawer()
			}
		}
	}

	private fun toggleDrawerChannels() {
		hideFloating(_binding?.drawerChannelsDrawer)
		_binding?.run {
			drawerChannelsDrawer?.run {
				if(isDrawerOpen) closeDrawer() else openDrawer()
			}
		}
	}

	/**
	 * Closes each open drawer except the one given; with a null exception, both are closed if
	 * open.
	 */
	override fun onHideFloating(exception : View?) {
		_binding?.run {
			drawerGenresDrawer?.run { if(exception != this) { if(isDrawerOpen) closeDrawer() } }
			drawerChannelsDrawer?.run { if(exception != this) { if(isDrawerOpen) closeDrawer() } }
		}
	}

	companion object {
		const val TAG = "FragmentTVPlaner"

		fun newInstance() : FragmentTVPlaner {
			return FragmentTVPlaner()
		}
	}
}
