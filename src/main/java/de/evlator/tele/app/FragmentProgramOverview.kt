/*
 * Shows the TV program overview as a scrollable broadcast matrix, driven by the shared
 * DataSelector and Session state. Each refresh turns the selected channel, channel group and time
 * into a BroadcastDataQuery; the matrix cursor is created from it or updated with it, and then
 * handed to the matrix view. The cursor reports viewport moves and errors back to this fragment,
 * which updates the date/time title and short messages. Between onStop and the next refresh, and
 * across saved instance state, the viewport is kept as a cursor anchor. Full-screen and normal
 * layouts are two ConstraintSets built from the inflated layout.
 */
package de.evlator.tele.app

import android.os.Bundle
import android.os.Looper
import android.os.Parcelable
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer
import de.evlator.tele.broadcast.BroadcastFactory
import de.evlator.tele.broadcast.IOnBroadcastClickListener
import de.evlator.tele.broadcast.IOnEmptyListener
import de.evlator.tele.broadcast.IOnErrorListener
import de.evlator.tele.broadcast.broadcastData.BroadcastData
import de.evlator.tele.broadcast.matrix.BroadcastDataQuery
import de.evlator.tele.broadcast.matrix.BroadcastMatrixCursor
import de.evlator.tele.broadcast.matrix.ICursorAnchor
import de.evlator.tele.broadcast.matrix.IMatrixScrollListener
import de.evlator.tele.broadcast.matrix.IOnViewPortPositionChangedListener
import de.evlator.tele.model.Channel
import de.evlator.tele.model.ChannelGroup
import de.evlator.tele.model.DataSelector
import de.evlator.tele.model.Genre
import de.evlator.tele.model.PreferencesManager
import de.evlator.tele.model.ScreenType
import de.evlator.tele.model.Time
import de.evlator.tele.model.TrackingManager
import de.evlator.tele.session.Session
import de.evlator.tele.ui.BroadcastMatrixView
import de.evlator.tele.ui.IOnMatrixViewSidebarClickListener
import de.evlator.tele.ui.NavigationBottomBarItemView
import de.evlator.tele.util.Log
import de.evlator.tele.util.TextFormatHelper
import de.evlator.tele.util.TimeUtil
import de.jalvevia.R
import de.jalvevia.databinding.FragmentOverviewBinding
import de.jalvevia.databinding.NavigationBarBottomMainBinding
import de.jalvevia.databinding.NavigationBarTopModeSwitchBinding
import de.jalvevia.databinding.NavigationBarTopTimeBinding
import java.util.Calendar
import kotlin.jvm.JvmStatic

class FragmentProgramOverview() : AbstractFragment(), IOnViewPortPositionChangedListener, IOnErrorListener {

    /**
     * View bindings are valid only between onCreateView and onDestroyView; every later use goes
     * through a null-safe call, so callbacks after destruction do nothing.
     */
    private var _binding: FragmentOverviewBinding? = null
    private var _bindingModeSwitch: NavigationBarTopModeSwitchBinding? = null
    private var _bindingTimeBar: NavigationBarTopTimeBinding? = null
    private var _bindingBottomBar: NavigationBarBottomMainBinding? = null

    /**
     * Both sets are assigned in onCreateView and only applied inside a non-null _binding block,
     * which cannot happen before they exist.
     */
    private lateinit var constraintSetNormal: ConstraintSet
    private lateinit var constraintSetFull: ConstraintSet

    /**
     * Created on the first refreshData or on state restore, then reused; query changes go through
     * updateQuery instead of building a new cursor.
     */
    private var matrixCursor: BroadcastMatrixCursor? = null
    /**
     * Viewport captured in onStop and consumed once by the next refreshData, which clears it after
     * moving the cursor back there.
     */
    private var matrixAnchor: ICursorAnchor? = null

    private var matrixView: BroadcastMatrixView? = null
    private var moveUp: Boolean = false
    /**
     * Last DataSelector values acted on; onSelectedDataChanged compares against them to decide
     * whether a reload is needed.
     */
    private var currentGenreId: Int = -1
    private var currentChannelGroupId: Int = -1
    private var currentChannelId: Int = -1
    private var currentTime: Int = -1
    private var currentGenreMask: Int = 0
    /**
     * Last day of year, date and time shown in the title; the title is only rewritten when one of
     * these changes.
     */
    private var dateToday = 0
    private var dateMonth = 0
    private var dateDay = 0
    private var timeHour = 0
    private var timeMinute = 0
    private var daysForChannelSelected = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Resets the DataSelector time to -1 when the fragment is created, with eatUpdate set to
        // true as in refreshData's own writes.
        DataSelector.updateProgram(time = -1, eatUpdate = true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val binding = FragmentOverviewBinding.inflate(inflater, container, false)

        // Both top bars are bound to the same container view, so the mode switch and the time bar
        // share one layout.
        _bindingModeSwitch = NavigationBarTopModeSwitchBinding.bind(binding.overviewTopItemContainer)
        _bindingTimeBar = NavigationBarTopTimeBinding.bind(binding.overviewTopItemContainer)
        _bindingBottomBar = NavigationBarBottomMainBinding.bind(binding.overviewFragmentRoot)

        // FullScreenConstraint Status laden
        val constraintSetNormal = ConstraintSet()
        // The normal set must be cloned from the freshly inflated layout before any set is
        // applied, because it is the only copy of the original constraints.
        constraintSetNormal.clone(binding.root)
        this.constraintSetNormal = constraintSetNormal

        val constraintSet = ConstraintSet()
        constraintSet.clone(binding.root)
        // In the full-screen set the top container and, below, the bottom bar are cleared and
        // hidden, and the matrix is pinned to the parent's top and bottom so it fills the screen.
        constraintSet.clear(binding.overviewTopItemContainer.id)
        constraintSet.setVisibility(binding.overviewTopItemContainer.id, View.GONE)

        // bottom bar anpassen
        _bindingBottomBar?.let {
            constraintSet.clear(it.navigationBottomMain.id)
            constraintSet.setVisibility(it.navigationBottomMain.id, View.GONE)
        }

        constraintSet.clear(binding.overviewMatrixView.id, ConstraintSet.TOP)
        constraintSet.clear(binding.overviewMatrixView.id, ConstraintSet.BOTTOM)
        constraintSet.connect(
            binding.overviewMatrixView.id,
            ConstraintSet.TOP,
            ConstraintSet.PARENT_ID,
            ConstraintSet.TOP
        )
        constraintSet.connect(
            binding.overviewMatrixView.id,
            ConstraintSet.BOTTOM,
            ConstraintSet.PARENT_ID,
            ConstraintSet.BOTTOM
        )

        // Den View evl für den Fullscreen anpassen
        constraintSetFull = constraintSet

        // Klick Handler an die Matrix hängen um einen broadcast zu öffnen
        binding.overviewMatrixView.setOnBroadcastClickListener(object : IOnBroadcastClickListener {
            override fun onBroadcastClicked(broadcastId: Long, data: BroadcastData?, view: View?): Boolean {
                // A null view opens the detail dialog, closing any existing one first. If the
                // broadcast is not found or the fragment is not added, control falls through to
                // onShowDetail, as it does for any non-null view.
                if(null == view) {
                    BroadcastFactory.findBroadcastFast(broadcastId)?.let {
                        if(isAdded) {
                            val fm = parentFragmentManager
                            if(FragmentDialogProgramDetailInfo.hasInstance(fm)) {
                                FragmentDialogProgramDetailInfo.closeInstance(fm)
                            }
                            FragmentDialogProgramDetailInfo.show(fm, it)
                            return true
                        }
                    } ?: kotlin.run {
                        Log.e(TAG, "Cannot find broadcast with id = $broadcastId @ broadcastClick")
                    }
                }
                this@FragmentProgramOverview.onShowDetail(broadcastId, FragmentProgramDetail.TYPE_PROGRAM)
                return true
            }

            override fun onBroadcastLongClicked(broadcastId: Long, data: BroadcastData?, view: View?): Boolean {
                // Returns false when the id is not found, so the long click is left unconsumed.
                BroadcastFactory.findBroadcastFast(broadcastId)?.let {
                    this@FragmentProgramOverview.onRememberViewable(it)
                    return true
                }
                return false
            }
        })

        binding.overviewMatrixView.setOnSidebarClickListener(object : IOnMatrixViewSidebarClickListener {
            override fun onDayClicked(day: Int) {
                // Non-positive day values are ignored. The clicked day, in seconds, gets the hour
                // and minute of the current selected time.
                if(day > 0) {
                    val currentCalendar = TimeUtil.remoteCalendarInstance
                    currentCalendar.timeInMillis = DataSelector.currentTimeInSeconds * DateUtils.SECOND_IN_MILLIS

                    val dayCalendar = TimeUtil.remoteCalendarInstance
                    dayCalendar.timeInMillis = day * DateUtils.SECOND_IN_MILLIS
                    dayCalendar.set(Calendar.HOUR_OF_DAY, currentCalendar.get(Calendar.HOUR_OF_DAY))
                    dayCalendar.set(Calendar.MINUTE, currentCalendar.get(Calendar.MINUTE))

                    // A current time before 05:30 moves the result one day forward. Example:
                    // current time 02:10 and the clicked day D give D+1 at 02:10, while 14:00
                    // gives D at 14:00.
                    if(currentCalendar.get(Calendar.HOUR_OF_DAY) < 5 ||
                        currentCalendar.get(Calendar.HOUR_OF_DAY) == 5 && currentCalendar.get(Calendar.MINUTE) < 30) {
                        dayCalendar.add(Calendar.DATE, 1)
                    }

                    // The time is passed as a user time hint with timeUsed 0, so refreshData sees
                    // no used time and jumps to this selected time.
                    DataSelector.updateProgram(
                        -1,
                        time = (dayCalendar.timeInMillis / DateUtils.SECOND_IN_MILLIS).toInt(),
                        timeHint = Time.User.ordinal,
                        timeUsed = 0
                    )
                }
            }

            override fun onChannelClicked(channelId: Int) {
                // -1 means no channel and is ignored.
                if(-1 != channelId) {
                    DataSelector.updateProgram(channelId)
                }
            }
        })

        binding.overviewMatrixView.matrixScrollListener = object : IMatrixScrollListener {
            override fun onMatrixScrollStart() {
                // Beim Scrollen in den Vollbildmodus wechseln
                if(!isUserFullScreen()) {
                    this@FragmentProgramOverview.doFullScreen()
                    doRefresh()
                }
            }
        }

        binding.overviewMatrixView.onEmptyListener = object : IOnEmptyListener {
            override fun onEmptyChanged(isEmpty: Boolean) {
                // May be called off the main thread; setEmpty re-posts itself to the view when
                // that happens.
                this@FragmentProgramOverview.setEmpty(isEmpty)
            }
        }

        matrixView = binding.overviewMatrixView

        this._binding = binding;
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupNavigationTopSwitchMode()
        setupNavigationBottomMain()
        setupNavigationTimeBar()

        // Sets the time bar underlines before any data arrives.
        refreshTime()

        // set zoom
        _binding?.overviewBtnZoom?.let {
            it.setOnClickListener(this::onZoomClicked)
        }
    }

    override fun onStart() {
        super.onStart()

        setNavigationItemSelected(ScreenType.PROGRAM)

        // lausche auf Daten Veränderungen des DataSelector
        DataSelector.dataSelectorObservable.observe(this, dataSelectorObserver)

        // lausche auf Fehlerevents des matrix cursors
        matrixCursor?.let {
            it.addOnErrorListener(this)
            it.addOnViewPortPositionChangedListener(this)
        }
    }

    override fun onStop() {
        // keine daten Veränderungen mehr hören, da der Fragment im Stack nicht sichtbar ist
        DataSelector.dataSelectorObservable.removeObservers(this)

        matrixCursor?.let {
            it.removeOnErrorListener(this)
            it.removeOnViewPortPositionChangedListener(this)
            // Keeps the current viewport so the next refreshData can restore it after the fragment
            // comes back.
            matrixAnchor = it.createAnchor()
        }

        super.onStop()
    }

    override fun onResume() {
        // Detaches the cursor from the view; it is attached again only at the end of refreshData.
        matrixView?.matrixCursor = null

        super.onResume()

        showNavTopMainMoreBtn(true)
        showNavTopMainCloseBtn(false)

        // Restores the mode the user last chose, which is stored in preferences and not in the
        // fragment.
        if(isUserFullScreen()) {
            doFullScreen()
        } else {
            doNormalScreen()
        }
    }

    override fun onDestroyView() {
        _binding = null

        _bindingTimeBar = null
        _bindingModeSwitch = null
        _bindingBottomBar = null

        super.onDestroyView()
    }

    override fun onRefresh() {
        super.onRefresh()

        // UI indicators are refreshed first, and refreshData runs last so the title update at its
        // end sees the new cursor.
        refreshTopSwitchMode()
        refreshTime()
        getCoreActivity()?.setGenreNavigationItemSelected(genresDrawerTypeMulti = true)
        getCoreActivity()?.setChannelNavigationItemSelected()
        refreshData()
    }

    override fun interceptOnNavigationItemClicked(screenType: ScreenType): Boolean {
        // Returns true for the three screen types handled here and false for all others.
        when(screenType) {
            ScreenType.GENRES -> {
                toggleDrawerGenre()
                return true
            }

            ScreenType.CHANNELS -> {
                toggleDrawerChannels()
                return true
            }

            ScreenType.PROGRAM -> {
                // Resets the filters through DataSelector with the fixed arguments shown, then
                // reports the reset as a short message and closes open drawers.
                DataSelector.updateProgram(-1, -2, -1, -1, -1, Time.None.ordinal)
                val msg = getString(R.string.textShortMessageFilterReset)

                setShortMessage(msg)
                hideFloating()
                return true
            }
            else -> {}
        }
        return false;
    }

    /**
     * Öffnet oder schließt den Genre-Drawer
     */
    private fun toggleDrawerGenre() {
        // Passes this drawer as the exception, so only the other drawer is closed before this one
        // toggles.
        hideFloating(_binding?.drawerMultiGenresDrawer)

        _binding?.drawerMultiGenresDrawer?.let { drawerMultiGenre ->
            if (drawerMultiGenre.isDrawerOpen) {
                drawerMultiGenre.closeDrawer()
            } else {
                drawerMultiGenre.openDrawer()
            }
        }
    }

    private fun toggleDrawerChannels() {
        hideFloating(_binding?.drawerChannelsDrawer)

        _binding?.drawerChannelsDrawer?.let { drawerSelection ->
            if (drawerSelection.isDrawerOpen) {
                drawerSelection.closeDrawer()
            } else {
                drawerSelection.openDrawer()
            }
        }
    }

    override fun onHideFloating(exception: View?) {
        // Closes each open drawer except the given exception; a null exception closes both.
        _binding?.let {
            it.drawerMultiGenresDrawer?.let { drawerMultiGenre ->
                if (drawerMultiGenre != exception && drawerMultiGenre.isDrawerOpen) {
                    drawerMultiGenre.closeDrawer()
                }
            }

            it.drawerChannelsDrawer?.let { drawerSelection ->
                if (drawerSelection != exception && drawerSelection.isDrawerOpen) {
                    drawerSelection.closeDrawer()
                }
            }
        }
    }

    private fun setupNavigationTopSwitchMode() {
        _bindingModeSwitch?.let {
            // Configures the split background with two colors and the width and line-height values
            // from resources.
            it.navigationTopModeSwitchBackground?.let { splitterView ->
                    splitterView.setInfo(intArrayOf(
                        ResourcesCompat.getColor(splitterView.resources, R.color.on_demand_red_02, null),
                        ResourcesCompat.getColor(splitterView.resources, R.color.on_demand_blue, null)
                    ),
                        splitterView.resources.getInteger(R.integer.navigation_top_mode_switch_split_width),
                        splitterView.resources.getInteger(R.integer.navigation_top_mode_switch_split_line_height)
                    )
            }
        }

        _bindingModeSwitch?.navigationTopModeSwitchBtnTvProgram?.setOnClickListener {
            onBtnTVProgramSplitClicked()
        }

        _bindingModeSwitch?.navigationTopModeSwitchBtnOnDemand?.setOnClickListener {
            onBtnOnDemandSplitClicked()
        }
    }

    override fun onNavigationItemSelected(screenType: ScreenType, selection: Boolean, clearAll: Boolean) {
        _bindingBottomBar?.navigationBottomMain?.let {
            // Sets the selection on the child whose id matches the screen type. Without clearAll
            // it stops at the first match; with clearAll it keeps going and deselects every other
            // child. Example: PROGRAM selected with clearAll selects the program item and clears
            // the rest.
            for (i in 0..<it.childCount) {
                val view = it.getChildAt(i)
                if (null != view) {
                    if (view.id == screenType.id) {
                        view.setSelected(selection)
                        if(!clearAll) {
                            break
                        }
                    } else if(clearAll) {
                        view.setSelected(false)
                    }
                }
            }
        }
    }

    private fun setupNavigationBottomMain() {
        _bindingBottomBar?.navigationBottomMain?.let {
            var navigationBottomBarItemView: NavigationBottomBarItemView? = null
            // Each click looks up the ScreenType by the clicked view id, and ids with no screen
            // type are ignored.
            for (i in 0..<it.childCount) {
                val view = it.getChildAt(i)
                if (view is NavigationBottomBarItemView) {
                    navigationBottomBarItemView = view
                }
                if (null != navigationBottomBarItemView) {
                    navigationBottomBarItemView?.setOnClickListener { v ->
                        val screenType = ScreenType.getScreenTypeById(v.id)
                        if(null != screenType) {
                            this.onNavigationItemClicked(screenType)
                        }
                    }
                }
            }
        }
    }

    private fun setupNavigationTimeBar() {
        _bindingTimeBar?.let {
            // All four time buttons send their view id to the activity, which decides what each id
            // means.
            it.timeNow?.setOnClickListener { v -> getCoreActivity()?.onTimeClicked(v.id) }
            it.timePrimeTime?.setOnClickListener { v -> getCoreActivity()?.onTimeClicked(v.id) }
            it.timeNightTime?.setOnClickListener { v -> getCoreActivity()?.onTimeClicked(v.id) }
            it.timeOtherDateTime?.setOnClickListener { v -> getCoreActivity()?.onTimeClicked(v.id) }
        }
    }

    private fun isUserFullScreen() : Boolean {
        // Full-screen state is persisted, so doFullScreen and doNormalScreen write it and every
        // check reads it from preferences.
        return PreferencesManager.getOverviewUserFullscreen()
    }

    private fun onBtnTVProgramSplitClicked() {
    }

    private fun onBtnOnDemandSplitClicked() {
        onNavigationItemClicked(ScreenType.ON_DEMAND)
    }

    private fun refreshTopSwitchMode() {
        // Always resets the switch to element index 0.
        _bindingModeSwitch?.navigationTopModeSwitchBackground?.setSelectedElement(0)
    }

    private fun refreshTime() {
        // Only the Now, PrimeTime and NightTime underlines follow the selected time hint; each is
        // shown only when the hint matches.
        val time = Time.getTimeByOrdinal(DataSelector.selectedTimeHint)

        _bindingTimeBar?.timeNowUnderline?.visibility = if (Time.Now == time) { View.VISIBLE } else { View.GONE }
        _bindingTimeBar?.timePrimeTimeUnderline?.visibility =
            if (Time.PrimeTime == time) { View.VISIBLE } else { View.GONE }
        _bindingTimeBar?.timeNightTimeUnderline?.visibility =
            if (Time.NightTime == time) { View.VISIBLE } else { View.GONE }
    }

    private fun onSelectedDataChanged() {
        var doReload = false

        // Channel
        if(DataSelector.selectedChannelId != currentChannelId) {
            currentChannelId = DataSelector.selectedChannelId
            doReload = true
        }

        // Genre
        if(DataSelector.selectedGenreId != currentGenreId) {
            currentGenreId = DataSelector.selectedGenreId
            doReload = true
        }

        // Channel Group
        if(DataSelector.selectedChannelGroupId != currentChannelGroupId) {
            currentChannelGroupId = DataSelector.selectedChannelGroupId
            doReload = true
        }

        // Time
        if(DataSelector.currentTimeInSeconds != currentTime) {
            currentTime = DataSelector.currentTimeInSeconds
            doReload = true
        }

        // Allgemeine Genre Maske
        if(DataSelector.getMultiGenreMask() != currentGenreMask) {
            currentGenreMask = DataSelector.getMultiGenreMask()
            matrixView?.invalidate()
        }

        if(doReload) {
            doRefresh()
        }
    }

    private fun onZoomClicked(v: View) {
        // The zoom button is visible only in full screen, so a click there normally returns to the
        // normal layout; either way the data is refreshed afterwards.
        if(isUserFullScreen()) {
            doNormalScreen()
        } else {
            doFullScreen()
        }

        doRefresh()
    }

    private fun doNormalScreen() {
        // Shows the activity's top navigation again, restores the original constraints and hides
        // the zoom button.
        getCoreActivity()?.showNavigationTopMain(true)

        _binding?.let {
            constraintSetNormal.applyTo(it.root)
            it.overviewBtnZoom.visibility = View.GONE
        }

        PreferencesManager.setOverviewUserFullscreen(false)
    }

    private fun doFullScreen() {
        // Hides the activity's top navigation and applies the constraints that give the matrix the
        // whole parent height.
        getCoreActivity()?.showNavigationTopMain(false)

        _binding?.let {
            constraintSetFull.applyTo(it.root)
            it.overviewBtnZoom.visibility = View.VISIBLE
        }

        PreferencesManager.setOverviewUserFullscreen(true)
    }

    /**
     * Abfrage des DataSelector on der Cursor angelegt werden muss bzw. nur verschoben
     */
    private fun refreshData() {
        // Does nothing when the fragment is detached, because the DataSelector writes and the view
        // update below need an added fragment.
        if (!isAdded) {
            return
        }

        val channelGroup = Session.getCurrentChannelGroup()
        val channel = Session.getChannelById(DataSelector.selectedChannelId)
        matrixView?.let {
            val builder = BroadcastDataQuery.Companion.Builder()

            // bestehende Query übernehmen
            matrixCursor?.let {
                builder.setQuery(it.query)
            }

            // Non-positive times count as unset (-1). An unset used time falls back to the
            // selected time and marks a jump; if that is unset too, the hint becomes Now and the
            // cleaned system time is used. Example: used 0 and selected 5000 give time 5000 with
            // jump true.
            var time = if (DataSelector.selectedTimeUsed <= 0) -1 else DataSelector.selectedTimeUsed
            val selectedTime = if (DataSelector.selectedTime <= 0) -1 else DataSelector.selectedTime
            var jump = false
            if (time <= -1) {
                if (selectedTime > -1) {
                    time = selectedTime
                    jump = true
                } else {
                    DataSelector.updateProgram(timeHint = Time.Now.ordinal, eatUpdate = true)
                    time = TimeUtil.getCurrentSystemTimeInSecondsCleaned()
                }
            }

            // Writes the resolved time back to DataSelector before building the query, so both
            // hold the same time.
            DataSelector.updateProgram(time = time, eatUpdate = true)
            builder.setTime(time, true)

            // A selected channel gives a days-per-channel query. Otherwise the current channel
            // group is queried with channel -1.
            if (null != channel) {
                daysForChannelSelected = true

                builder.setChannel(channel)
                builder.setDaysPerChannelQuery(true)
            } else {
                daysForChannelSelected = false

                builder.setChannelGroup(channelGroup)
                builder.setChannel(-1)
                builder.setDaysPerChannelQuery(false)
            }

            // aktuallisiere query
            if(null == matrixCursor) {
                matrixCursor = builder.build().createMatrixCursor()
                matrixCursor?.let { it ->
                    it.addOnViewPortPositionChangedListener(this)
                    it.addOnErrorListener(this)
                }
            } else {
                // If updateQuery changes the cursor's implementation to a non-null one, the view
                // has to be reconfigured for it.
                val currentImplementation = matrixCursor?.impl
                matrixCursor?.updateQuery(builder.build())

                if(currentImplementation != matrixCursor?.impl && null != matrixCursor?.impl) {
                    it.reconfigureMatrixCursor(matrixCursor)
                }
            }

            // A saved anchor wins over a time jump, so returning from the back stack keeps the old
            // scroll position instead of jumping to the selected time.
            matrixAnchor?.let {
                moveUp = false

                // Setzt den zuletzt bekannten Anker wieder auf
                matrixCursor?.moveViewPortTo(it)

                matrixAnchor = null
                jump = false // beim wieder restore nicht jumpen
            }

            if(jump) {
                // The flag argument is 1, or 3 when moveUp is set.
                matrixCursor?.moveViewPortToTime(time, (if (moveUp) 2 else 0) or 1)

                moveUp = false
            }

            if(moveUp) {
                // Viewport an der aktuellen Position neu ausrichten
                matrixCursor?.let {
                    it.moveViewPortTo(it.primaryViewPortPosition, 0)
                }
                moveUp = false
            }

            it.matrixCursor = matrixCursor
        }

        // Tracking runs 200 ms later with the channel and group captured now, but currentTime is
        // read from the field when the delayed code runs.
        _binding?.root?.postDelayed({
            this@FragmentProgramOverview.trackView(channelGroup, channel, currentTime)
        }, 200)

        // Datum / Uhrzeit sofort aktualisieren
        onViewPortPositionChanged()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Both values must be Parcelable; the anchor is cast with as, which throws if the cursor's
        // anchor type does not implement it.
        matrixCursor?.let {
            outState.putParcelable(SAVE_MATRIX_QUERY, it.query)
            outState.putParcelable(SAVE_MATRIX_ANCHOR, it.createAnchor() as Parcelable)
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        savedInstanceState?.run {
            // The bundle needs this class loader before the custom query and anchor types can be
            // read from it.
            classLoader = BroadcastDataQuery ::class.java.classLoader

            val query = getParcelable<Parcelable>(SAVE_MATRIX_QUERY) as? BroadcastDataQuery
            val anchor = getParcelable<Parcelable>(SAVE_MATRIX_ANCHOR) as? ICursorAnchor

            // A restored query updates the existing cursor or creates a new one with this
            // fragment's listeners. The anchor is applied only when a query was restored.
            query?.let { query ->
                matrixCursor?.let { cursor ->
                    cursor.updateQuery(query)
                } ?: kotlin.run {
                    matrixCursor = query.createMatrixCursor().also {
                        it.addOnViewPortPositionChangedListener(this@FragmentProgramOverview)
                        it.addOnErrorListener(this@FragmentProgramOverview)
                    }
                }

                anchor?.let { anchor ->
                    matrixCursor?.let {
                        it.moveViewPortTo(anchor)
                    }
                }

                // Clears any anchor from onStop so the next refreshData does not override the
                // restored position.
                matrixAnchor = null
            }
        }
    }

    private fun trackView(channelGroup: ChannelGroup?, channel: Channel?, currentTime: Int) {
        if(!isAdded) {
            return
        }

        // Tracking is skipped when the activity's current main fragment is not
        // FragmentProgramHandler; if no main fragment is found, tracking goes ahead.
        activity?.let { a ->
            @Suppress("DEPRECATION")
            FragmentHelper.getCurrentFragmentMain(a.supportFragmentManager)?.let { f ->
                if (FragmentProgramHandler::class.java != f.javaClass) {
                    return
                }
            }
        }

        // The secondary title uses the channel name, then the group name, then an empty string.
        val name = channel?.nameClean ?: (channelGroup?.nameClean ?: "")
        setSecondaryTitle(name)

        val tracker = StringBuilder()
        val genreList = DataSelector.multiGenreList

        // The path starts with the channel, else the group, else only the overview segment,
        // followed by the formatted day and time. Example: channel X gives
        // "/Übersicht/Sender/X/<day-time>/".
        if (null != channel) {
            tracker.append("/Übersicht/Sender/")
            tracker.append(channel.nameClean ?: channel.id)
            tracker.append("/")
            tracker.append(TimeUtil.formatDayTimeByTimeHint(requireContext(), currentTime))
            tracker.append("/")
        } else if(null != channelGroup) {
            tracker.append("/Übersicht/Sendergruppe/")
            tracker.append(channelGroup.nameClean ?: channelGroup.getId())
            tracker.append("/")
            tracker.append(TimeUtil.formatDayTimeByTimeHint(requireContext(), currentTime))
            tracker.append("/")
        } else {
            tracker.append("/Übersicht/")
            tracker.append(TimeUtil.formatDayTimeByTimeHint(requireContext(), currentTime))
            tracker.append("/")
        }

        var loggerPath = tracker.toString()
        if(genreList.isNotEmpty()) {
            loggerPath = addGenre(loggerPath, genreList)
        }

        // The same path goes to both tracking calls; the hint is always null, because
        // getCurrentTrackHint returns null.
        TrackingManager.trackPageView(requireActivity(), loggerPath, getCurrentTrackHint())

        TrackingManager.oewaContentPage("Service/ProgrammeUndLokalfuehrer/TVProgramme/tvguide.example", loggerPath)
    }

    override fun onViewPortPositionChanged() {
        matrixCursor?.let { cursor ->
            val actualViewIndex = cursor.primaryViewPortPosition + cursor.primaryViewPortSize / 2

            val actualTimeInSeconds =
                cursor.getTimeAt(actualViewIndex + (matrixView?.hourPositionShift ?: 0))

            // Today's day of year is part of the comparison, so the title is also rewritten when
            // the current date changes while the viewed time stays the same.
            val cal = TimeUtil.localCalendarInstance
            cal.timeInMillis = TimeUtil.getCurrentSystemTimeInMillis()
            val day = cal[Calendar.DAY_OF_YEAR]

            cal.timeInMillis = actualTimeInSeconds * DateUtils.SECOND_IN_MILLIS
            val date = cal[Calendar.DATE]
            val mon = cal[Calendar.MONTH]
            val min = cal[Calendar.MINUTE]
            val hour = cal[Calendar.HOUR_OF_DAY]

            // Updating only on change keeps scrolling within the same minute from resetting the
            // title.
            if (date != dateDay || mon != dateMonth || day != dateToday || hour != timeHour || min != timeMinute) {
                dateToday = day
                dateMonth = mon
                dateDay = date
                timeHour = hour
                timeMinute = min

                val textBuilder: CharSequence =
                    if (DataSelector.getOverviewViewState() == DataSelector.VIEW_STATE_DAYS_PER_CHANNEL) {
                        TextFormatHelper.formatTime(actualTimeInSeconds)
                    } else {
                        TextFormatHelper.formatDateTime(actualTimeInSeconds, null)
                    }
                setPrimaryTitle(textBuilder)
            }
        }
    }

    override fun onError(message: String?) {
        // The network-down dialog comes first; only when it is not shown does the message appear,
        // with a blank or null message replaced by the default error text.
        if (! FragmentDialogNetworkDown.showDialogIfNetworkDown(parentFragmentManager)) {
            val msg = message?.takeIf { it.isNotBlank() } ?: getString(R.string.error_default)
            setShortMessage(msg)
        }
    }

    private fun setEmpty(empty: Boolean) {
        // Matrix callbacks can arrive on other threads, so the call is re-posted to the view and
        // retried on the main thread.
        if(Looper.getMainLooper().getThread() != Thread.currentThread()) {
            view?.post { this@FragmentProgramOverview.setEmpty(empty) }
            return
        }

        _binding?.let {
            it.overviewFrameNoResult?.let { overview ->
                if (empty) {
                    overview.visibility = View.VISIBLE

                    val genre = Session.getGenreById(DataSelector.selectedGenreId)
                    val channel = Session.getChannelById(DataSelector.selectedChannelId)
                    val channelGroup = Session.getCurrentChannelGroup()

                    var text: String? = null
                    // The message is chosen in this order: a selected genre (id not -1) with
                    // channel or category wording, then a channel, then a channel group, then the
                    // generic text.
                    if (null != genre && (-1 != genre.id)) {
                        text = if (null != channel) {
                            ("Für das Genre wurden keine passenden Sendungen auf dem aktuellen Sender gefunden.")
                        } else {
                            ("Für das Genre wurden keine passenden Sendungen in der aktuellen Senderkategorie gefunden.")
                        }
                    } else if (null != channel) {
                        text = "Für den Sender wurden keine passenden Sendungen gefunden."
                    } else if (null != channelGroup) {
                        text = "Für die aktuelle Senderkategorie wurden keine passenden Sendungen gefunden."
                    }
                    if (null == text) {
                        text = "Es wurden keine passenden Sendungen gefunden."
                    }

                    // The text is only set when it changed; a layout pass is then posted so the
                    // new text is measured.
                    if (overview.text != text) {
                        overview.text = text

                        overview.post {
                            overview.requestLayout()
                        }
                    }
                } else {
                    overview.visibility = View.GONE
                }
            }
        }
    }

    private fun addGenre(track: String?, genreList: List<Genre>): String {
        // A blank or null path becomes "/". Genres are joined with commas and get a trailing
        // slash. Example: "/Übersicht/" with A and B gives "/Übersicht/Genre:A,B/". A genre with
        // no name uses its id.
        var result: String = if (track.isNullOrBlank()) "/" else track

        if(genreList.isNotEmpty()) {
            var genres = result + "Genre:"
            for (g in genreList) {
                genres += (g.name ?: g.id).toString() + ","
            }

            if(genres.endsWith(",")) {
                genres = genres.substring(0, genres.length - 1)
            }

            result = genres + "/"
        }

        return result
    }

    fun getCurrentTrackHint(): String? {
        return null
    }

    /**
     * The emitted Int is ignored; the handler compares DataSelector's current values itself.
     */
    private val dataSelectorObserver = Observer<Int> {
        this@FragmentProgramOverview.onSelectedDataChanged()
    }

    companion object {
        const val TAG: String = "FragmentProgramOverview"

        /**
         * Bundle keys pairing onSaveInstanceState with onViewStateRestored.
         */
        private const val SAVE_MATRIX_QUERY: String = "pit:matrix:query"
        private const val SAVE_MATRIX_ANCHOR: String = "pit:matrix:anchor"

        @JvmStatic
        fun newInstance(): FragmentProgramOverview {
            return FragmentProgramOverview()
        }
    }
}
