/*
 * Shows the TV program listing, choosing a genre list, a single-channel list or a multi-channel
 * grid from the selection held in DataSelector and Session. Selection changes arrive through the
 * DataSelector observable registered in onStart. onSelectedDataChanged compares them with the last
 * seen values and calls doRefresh, while onRefresh calls refreshData, which swaps or reloads the
 * adapter and updates titles, empty state and tracking. Adapters report time and row index changes
 * back; those are written into DataSelector, and every third drag step clears ads. Views are
 * reachable only through the nullable bindings, which live from onCreateView to onDestroyView.
 */
package de.evlator.tele.app

import android.os.Bundle
import android.os.Looper
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer
import de.evlator.ads.AdsFactory
import de.evlator.tele.broadcast.Broadcast
import de.evlator.tele.broadcast.BroadcastChannel
import de.evlator.tele.broadcast.BroadcastFactory
import de.evlator.tele.broadcast.IOnBroadcastClickListener
import de.evlator.tele.broadcast.IOnDataLoadListener
import de.evlator.tele.broadcast.IOnEmptyListener
import de.evlator.tele.broadcast.IOnIndexChangedListener
import de.evlator.tele.broadcast.IOnTimeChangedListener
import de.evlator.tele.broadcast.broadcastData.BroadcastData
import de.evlator.tele.broadcast.listing.ChannelRecyclerAdapter
import de.evlator.tele.broadcast.listing.GenreRecyclerAdapter
import de.evlator.tele.broadcast.listing.ProgramRecyclerAdapter
import de.evlator.tele.model.DataSelector
import de.evlator.tele.model.Genre
import de.evlator.tele.model.ScreenType
import de.evlator.tele.model.Time
import de.evlator.tele.model.TrackingManager
import de.evlator.tele.session.Session
import de.evlator.tele.ui.DrawerView
import de.evlator.tele.ui.NavigationBottomBarItemView
import de.evlator.tele.util.TextFormatHelper
import de.evlator.tele.util.TimeUtil
import de.jalvevia.R
import de.jalvevia.databinding.FragmentListingBaseBinding
import de.jalvevia.databinding.NavigationBarBottomMainBinding
import de.jalvevia.databinding.NavigationBarTopModeSwitchBinding
import de.jalvevia.databinding.NavigationBarTopTimeBinding
import java.util.Calendar

class FragmentProgramListing : AbstractBroadcastListingFragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView; every use goes through a safe call, so
     * late callbacks after the view is gone do nothing.
     */
    private var binding: FragmentListingBaseBinding? = null
    /**
     * The three bar bindings are bound onto containers inside the main layout: the mode switch and
     * time bar onto the collapsing container, and the bottom bar onto the fragment root.
     */
    private var bindingModeSwitch: NavigationBarTopModeSwitchBinding? = null
    private var bindingTimeBar: NavigationBarTopTimeBinding? = null
    private var bindingBottomBar: NavigationBarBottomMainBinding? = null

    /**
     * These hold the day, month, hour and minute last put in the primary title, plus today's day
     * of year at that moment. setDay marks a date-only title with -1 for hour and minute and uses
     * that to skip repeated updates.
     */
    private var dateDay: Int = 0
    private var dateMonth: Int = 0
    private var dateHour: Int = 0
    private var dateMinute: Int = 0
    private var dateToday: Int = 0

    /**
     * Counts consecutive drag steps reported by the grid adapter. It is reset on a non-drag event,
     * on the third step, in onStop and after an ads context refresh.
     */
    private var draggingCount = 0
    /**
     * True only while doRefresh runs for the third drag step. refreshData and onTrackView read it.
     */
    private var tmpClearAds = false

    /**
     * Selection values last seen by onSelectedDataChanged. Starting at -1 means the first emission
     * refreshes unless DataSelector also holds -1; currentTime is also written by refreshData.
     */
    private var currentGenreId = -1
    private var currentChannelGroupId = -1
    private var currentChannelId = -1
    private var currentTime = -1

    /**
     * The emitted value is ignored; onSelectedDataChanged rereads every field from DataSelector.
     */
    private val dataSelectorObserver =
        Observer<Int> { _ -> onSelectedDataChanged() }

    /**
     * Forwards the adapter's empty state to the no-result frame.
     */
    private val onEmptyListener = object : IOnEmptyListener {
        override fun onEmptyChanged(empty: Boolean) {
            setEmpty(empty)
        }
    }

    /**
     * Toggles the progress view; the callbacks may come off the main thread, which setLoading
     * handles by reposting.
     */
    private val onDataLoadListener: IOnDataLoadListener = object : IOnDataLoadListener {
        override fun onDataLoadStarted() {
            setLoading(true)
        }

        override fun onDataLoadEnded() {
            setLoading(false)
        }
    }

    /**
     * The bar bindings are bound before the main binding is stored, so all four are set together
     * when the view is returned.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentListingBaseBinding.inflate(inflater, container, false)
        bindingModeSwitch = NavigationBarTopModeSwitchBinding.bind(binding.listingCollapsingItemsContainer)
        bindingTimeBar = NavigationBarTopTimeBinding.bind(binding.listingCollapsingItemsContainer)
        bindingBottomBar = NavigationBarBottomMainBinding.bind(binding.listingFragmentRoot)
        this.binding = binding
        return binding.root
    }

    /**
     * Bars are wired first; the click listener is then stored in the base class property used by
     * the adapters.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupNavigationTopSwitchMode()
        setupNavigationBottomMain()
        setupNavigationTimeBar()
        broadcastClickListener = 
            object : IOnBroadcastClickListener {
                // Looks the broadcast up by id and hands it to onRememberViewable; returns false
                // when it is not found, so the long click is not consumed.
                override fun onBroadcastLongClicked(
                    broadcastId: Long,
                    data: BroadcastData?,
                    view: View?
                ): Boolean {
                    val broadcast: Broadcast? = BroadcastFactory.findBroadcastFast(broadcastId)
                    if (broadcast != null) {
                        onRememberViewable(broadcast)
                        return true
                    }
                    return false
                }

                override fun onBroadcastClicked(
                    broadcastId: Long,
                    data: BroadcastData?,
                    view: View?
                ): Boolean {
                    // Snapshot of the adapter, so the type check and the cast below see the same
                    // object.
                    val adapter = broadcastAdapter
                    val isProgramAdapter = adapter is ProgramRecyclerAdapter
                    if (isProgramAdapter) {
                        // outRowPositions and outRowChannelIds are parallel arrays from the click
                        // data; matching positions are overwritten in place with the adapter's
                        // current index for that channel.
                        val positions: IntArray? = data?.outRowPositions
                        val channelIds: IntArray? = data?.outRowChannelIds
                        val indices = if (positions != null && channelIds != null) (adapter as ProgramRecyclerAdapter).indices else null
                        var changed = false
                        // take over the row positions currently shown by the adapter
                        if (positions != null && channelIds != null && indices != null) run {
                            // Example: indices holds channel 7 at index 3, channelIds is [5, 7]
                            // and positions is [0, 0]; positions becomes [0, 3] and changed is
                            // true. Only the first matching slot is updated, and entries with
                            // channel id 0 or less or a negative index are skipped.
                            var i = 0;
                            val l = indices.size();
                            while (i < l) {
                                // A failure on one entry is printed and that entry skipped; the
                                // loop goes on with the next.
                                try {
                                    val channelId = indices.keyAt(i)
                                    val index = indices.valueAt(i)
                                    if (channelId > 0 && index >= 0) {
                                        var j = 0;
                                        val m = channelIds.size;
                                        while (j < m) {
                                            if (channelIds[j] == channelId && positions.size > j) {
                                                changed = true
                                                positions[j] = index
                                                break
                                            }
                                            j++
                                        }
                                    }
                                } catch (t: Throwable) {
                                    t.printStackTrace()
                                }
                                i++
                            }
                        }
                        // Assigns the array back to the property only if at least one slot was
                        // updated.
                        if (changed) data?.outRowPositions = positions
                    }
                    // Collects one broadcast id per row, in row order, for the detail screen.
                    val ids = ArrayList<Long>()
                    val outRows: Array<out BroadcastChannel?>?
                    if (data != null && isProgramAdapter) {
                        val rowIndices: IntArray? = data.outRowPositions
                        outRows = data.outRows
                        // Rows and positions must have the same length; otherwise, or for any
                        // non-grid adapter, ids stays empty.
                        if (outRows != null && rowIndices != null && rowIndices.size == outRows.size) {
                            var i = 0
                            val l = rowIndices.size
                            while (i < l) {
                                val index = rowIndices[i]
                                val row = outRows[i]
                                if (row != null) {
                                    val broadcasts = row.broadcasts
                                    if (broadcasts != null) {
                                        // Example: index 2 in a row of 5 broadcasts adds that
                                        // broadcast's id; index -1 or 5 adds the first broadcast's
                                        // id; a row with no broadcasts adds nothing.
                                        if (-1 != index && index <= broadcasts.size - 1) {
                                            ids.add(broadcasts[index].id)
                                        } else if (!broadcasts.isEmpty()) {
                                            // not in time range
                                            // just add the first item
                                            ids.add(broadcasts[0].id)
                                        }
                                    }
                                }
                                i++
                            }
                        }
                    }
                    // The clicked id is passed alongside the collected ids with the program detail
                    // type.
                    onShowDetails(ids, broadcastId, FragmentProgramDetail.TYPE_PROGRAM)
                    return true
                }
            }
    }

    /**
     * The observer is bound to this fragment's lifecycle. Saved state is taken from DataSelector
     * only when none is held yet, and the shared slot is cleared so no other instance picks it up.
     */
    override fun onStart() {
        super.onStart()
        setNavigationItemSelected(ScreenType.PROGRAM)
        DataSelector.dataSelectorObservable.observe(this, dataSelectorObserver)
        if (null == saveData) {
            saveData = DataSelector.saveDataProgram
            DataSelector.saveDataProgram = null
        }
    }

    /**
     * removeObservers drops every observer registered with this owner. The current saveData is
     * handed back to DataSelector for the next onStart.
     */
    override fun onStop() {
        DataSelector.dataSelectorObservable.removeObservers(this)
        draggingCount = 0
        super.onStop()
        DataSelector.saveDataProgram = saveData
    }

    /**
     * The program listing shows the top bar's more button and hides its close button.
     */
    override fun onResume() {
        super.onResume()
        showNavTopMainMoreBtn(true)
        showNavTopMainCloseBtn(false)
    }

    /**
     * The bindings are dropped before super so nothing below touches destroyed views.
     */
    override fun onDestroyView() {
        binding = null
        bindingTimeBar = null
        bindingModeSwitch = null
        bindingBottomBar = null
        super.onDestroyView()
    }

    /**
     * Data goes first because refreshData resolves the time and adapter. The mode switch, time
     * underlines and the activity's genre and channel items are refreshed after it.
     */
    override fun onRefresh() {
        super.onRefresh()
        refreshData()
        refreshTopSwitchMode()
        refreshTime()
        getCoreActivity()?.run {setGenreNavigationItemSelected()}
        getCoreActivity()?.run {setChannelNavigationItemSelected()}
    }

    /**
     * The split background gets two colors and two integer resources; both counters stay hidden on
     * this screen.
     */
    private fun setupNavigationTopSwitchMode() {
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
        bindingModeSwitch?.navigationTopModeSwitchBtnTvProgram?.setOnClickListener { onBtnTVProgramSplitClicked() }
        bindingModeSwitch?.navigationTopModeSwitchBtnOnDemand?.setOnClickListener { onBtnOnDemandSplitClicked() }
        bindingModeSwitch?.navigationTopModeSwitchCounterTvProgram?.visibility = View.GONE
        bindingModeSwitch?.navigationTopModeSwitchCounterOnDemand?.visibility = View.GONE
    }

    /**
     * Each child that is a NavigationBottomBarItemView maps its own view id to a ScreenType on
     * click. Other child types are skipped, and ids with no ScreenType are ignored.
     */
    private fun setupNavigationBottomMain() {
        val parent = bindingBottomBar?.navigationBottomMain
        if (parent != null) for (i in 0..<parent.childCount) {
            val navigationBottomBarItemView = parent.getChildAt(i) as? NavigationBottomBarItemView
            val view = navigationBottomBarItemView
            navigationBottomBarItemView?.apply {view?.run { setOnClickListener{ v ->
                ScreenType.getScreenTypeById(v.id)?.let{screenType ->
                    onNavigationItemClicked(screenType)}
            } }
            }}

    }

    /**
     * Returns true when the click is handled here: genres and channels toggle their drawers, and
     * program resets the filters. Every other type returns false.
     */
    override fun interceptOnNavigationItemClicked(screenType: ScreenType): Boolean {
        when (screenType) {
            ScreenType.GENRES -> {
                toggleDrawerGenre()
                return true
            }

            ScreenType.CHANNELS -> {
                toggleDrawerChannels()
                return true
            }

            ScreenType.PROGRAM -> {
                // Resets the program selection with the time hint set to Time.None, then shows the
                // reset message and closes floating views.
                DataSelector.updateProgram(-1, -2, 0, -1, -1, Time.None.ordinal)
                this.setShortMessage(getString(R.string.textShortMessageFilterReset))
                hideFloating()
                return true
            }

            else -> {}
        }
        return false
    }

    /**
     * All four time buttons forward their own view id to the activity, which decides the time.
     */
    private fun setupNavigationTimeBar() {
        bindingTimeBar?.timeNow?.setOnClickListener {
            getCoreActivity()?.onTimeClicked(it.id)
        }
        bindingTimeBar?.timePrimeTime?.setOnClickListener {
            getCoreActivity()?.onTimeClicked(it.id)
        }
        bindingTimeBar?.timeNightTime?.setOnClickListener {
            getCoreActivity()?.onTimeClicked(it.id)
        }
        bindingTimeBar?.timeOtherDateTime?.setOnClickListener {
            getCoreActivity()?.onTimeClicked(it.id)
        }
    }

    /**
     * Resolves the time, then picks the adapter by priority: genre first, then channel, then
     * channel group, else none. It loads data unless restored state is present, rebinds listeners,
     * updates the empty state and schedules tracking.
     */
    private fun refreshData() {
        if (!isAdded) {
            return
        }
        // Example: selectedTimeUsed 0 with selectedTime 5000 gives time 5000 and the flag false.
        // If both are 0 or less, the cleaned current system time is used. The flag is true only
        // when selectedTimeUsed is positive.
        var time: Int = if (DataSelector.selectedTimeUsed <= 0) -1 else DataSelector.selectedTimeUsed
        val hintTime = if (DataSelector.selectedTime <= 0) -1 else DataSelector.selectedTime
        val selectedHintTimeByTimeInSeconds = time > -1
        if (time <= -1) {
            time = if (hintTime > -1) hintTime else TimeUtil.getCurrentSystemTimeInSecondsCleaned()
        }
        // The resolved time is written back, so later listeners compare against the same value the
        // adapter is loaded with.
        // Named: positional zeros would be stored (DATA_KEEP is Int.MIN_VALUE) and drop the
        // channel, genre and channel group read just below.
        DataSelector.updateProgram(timeUsed = time, eatUpdate = true)
        var adapter = broadcastAdapter
        val genre = Session.getGenreById(DataSelector.selectedGenreId)
        val channelId: Int = DataSelector.selectedChannelId
        val channel = Session.getChannelById(channelId)
        val currentChannelGroup = Session.getCurrentChannelGroup()

        // A genre with id -1 counts as no genre, so the channel or group branch is taken.
        if (null != genre && -1 != genre.id) {
            if (adapter !is GenreRecyclerAdapter) {
                adapter = GenreRecyclerAdapter()
                // Updates the title and writes the time back with the OtherDateTime hint only when
                // it differs. Repeated callbacks with the same time therefore produce no update.
                adapter.onTimeChangedListener = object : IOnTimeChangedListener {
                    override fun onTimeChanged(timeInSeconds: Int, whileDragging: Boolean) {
                        setDayTime(timeInSeconds)
                        if (DataSelector.selectedTimeUsed != timeInSeconds) {
                            DataSelector.updateProgram(timeUsed = timeInSeconds, timeHint = Time.OtherDateTime.ordinal, eatUpdate = true)
                        }
                    }
                }
            }

            // Restored state skips the load. The channel list is the selected channel alone, else
            // the current group's channels, else an empty array.
            if (null == saveData) adapter.setData(
                // add list of ids
                if (null != channel) intArrayOf(channel.id) else currentChannelGroup?.channelIds ?: IntArray(0),
                genre.id,
                time
            )
            setSecondaryTitle(genre.getNameClean())
            setDayTime(time)
        } else if (null != channel) {
            // A reused channel adapter gets setData(-1, 0) before the real load when the time came
            // from the hint or the clock rather than from selectedTimeUsed.
            if (adapter !is ChannelRecyclerAdapter) {
                adapter = ChannelRecyclerAdapter()
                adapter.onTimeChangedListener = object : IOnTimeChangedListener {
                    override fun onTimeChanged(timeInSeconds: Int, whileDragging: Boolean) {
                        setDayTime(timeInSeconds)
                        if (DataSelector.selectedTimeUsed != timeInSeconds) {
                            DataSelector.updateProgram(timeUsed = timeInSeconds, timeHint = Time.OtherDateTime.ordinal, eatUpdate = true)
                        }
                    }
                }
            } else if (!selectedHintTimeByTimeInSeconds) {
                adapter.setData(-1, 0)
            }

            if (null == saveData) adapter.setData(channel.id, time)
            setSecondaryTitle(channel.nameClean)
            setDayTime(time)
        } else if (null != currentChannelGroup) {
            // The grid gets both a time and an index listener; both count drag steps and call
            // doRefresh.
            if (adapter !is ProgramRecyclerAdapter) {
                adapter = ProgramRecyclerAdapter()
                adapter.onTimeChangedListener = object : IOnTimeChangedListener {
                    override fun onTimeChanged(timeInSeconds: Int, whileDragging: Boolean) {
                        setDayTime(timeInSeconds)
                        if (DataSelector.selectedTimeUsed != timeInSeconds) {
                            // Unlike the genre and channel listeners, this update is sent without
                            // eatUpdate.
                            DataSelector.updateProgram(timeUsed = timeInSeconds, timeHint = Time.OtherDateTime.ordinal)
                        }
                        // every third drag step refreshes with cleared ads
                        var clearAds = false
                        if (whileDragging) {
                            // Example: drag steps one and two leave the count at 1 and 2. Step
                            // three sets tmpClearAds for the doRefresh call, resets the count and
                            // clears the flag afterwards. A non-drag event resets the count.
                            if (++draggingCount == 3) {
                                tmpClearAds = true
                                draggingCount = 0
                                clearAds = true
                            }
                        } else {
                            draggingCount = 0
                        }

                        doRefresh()

                        if (clearAds) {
                            tmpClearAds = false
                        }
                    }
                }
                adapter.onIndexChangedListener = object : IOnIndexChangedListener {
                    override fun onIndexChanged(toIndex: Int, channelId: Int, whileDragging: Boolean
                    ) {
                        // every third drag step refreshes with cleared ads
                        var clearAds = false
                        if (whileDragging) {
                            if (++draggingCount == 3) {
                                tmpClearAds = true
                                draggingCount = 0
                                clearAds = true
                            }
                        } else {
                            draggingCount = 0
                        }

                        doRefresh()

                        if (clearAds) {
                            tmpClearAds = false
                        }
                    }
                }
            }

            // The grid is loaded with all channel ids of the current group at the resolved time.
            if (null == saveData) adapter.setData(
                currentChannelGroup.channelIds,
                time
            )
            setSecondaryTitle(currentChannelGroup.nameClean)
            setDayTime(time)
        } else if (null != adapter) {
            setPrimaryTitle(null)
            setSecondaryTitle(null)
            adapter = null
        }

        this.currentTime = time
        // On a swap, the old adapter's time listener is detached and the new one gets the empty
        // and load listeners. If the adapter is unchanged during a third drag step, the shared ads
        // context is refreshed instead.
        if (broadcastAdapter != adapter) {
            if (broadcastAdapter != null) {
                // unbind
                broadcastAdapter?.onTimeChangedListener = null
            }
            if (adapter != null) {
                //bind
                adapter.onEmptyListener = this.onEmptyListener
                adapter.onDataLoadListener = this.onDataLoadListener
            }
        } else if (tmpClearAds) {
            // refresh the shared ads context
            AdsFactory.refreshSharedContext(this.requireContext())
            draggingCount = 0
        }
        // Assigned after the comparison above, which needs the previous adapter.
        broadcastAdapter = adapter
        // No adapter counts as empty.
        setEmpty(if (adapter != null) adapter.isEmpty else true)
        binding?.root?.run {
            // Tracking runs 200 ms later through the root view's queue; onTrackView checks isAdded
            // again.
            postDelayed({
                onTrackView()
            }, 200)
        }
    }

    /**
     * Converts seconds to milliseconds, stores the calendar fields and today's day of year, and
     * sets the full date-time title. Because a real hour is stored, the next setDay call always
     * updates.
     */
    private fun setDayTime(dayTime: Int) {
        val calendar = TimeUtil.localCalendarInstance
        calendar.timeInMillis = System.currentTimeMillis()
        val today = calendar[Calendar.DAY_OF_YEAR]
        calendar.timeInMillis = dayTime.toLong() * DateUtils.SECOND_IN_MILLIS
        val date = calendar[Calendar.DAY_OF_MONTH]
        val month = calendar[Calendar.MONTH]
        val hour = calendar[Calendar.HOUR_OF_DAY]
        val minute = calendar[Calendar.MINUTE]
        dateDay = date
        dateMonth = month
        dateToday = today
        dateHour = hour
        dateMinute = minute
        setPrimaryTitle(
            TextFormatHelper.formatDateTime(
                dayTime, null
            )
        )

    }

    /**
     * Date-only variant: returns early when the date and today match and the title is already
     * date-only (hour and minute -1). Otherwise it stores -1 for both and sets the date title.
     */
    private fun setDay(dayTime: Int) {
        val calendar = TimeUtil.localCalendarInstance
        calendar.timeInMillis = System.currentTimeMillis()
        val today = calendar[Calendar.DAY_OF_YEAR]
        calendar.timeInMillis = dayTime.toLong() * DateUtils.SECOND_IN_MILLIS
        val date = calendar[Calendar.DAY_OF_MONTH]
        val month = calendar[Calendar.MONTH]
        if (dateDay == date && dateMonth == month && dateToday == today && dateHour == -1 && dateMinute == -1) {
            return
        }
        dateDay = date
        dateMonth = month
        dateToday = today
        dateHour = -1
        dateMinute = -1
        setPrimaryTitle(TextFormatHelper.formatDate(dayTime))
    }

    /**
     * Tracks only when there is no activity, no current main fragment, or the current main
     * fragment is FragmentProgramHandler. The path starts as /Programm/<day time>/, a channel or
     * else a channel group replaces it, and a genre is appended only in those two cases.
     */
    private fun onTrackView() {
        if (!isAdded) return

        val activity = activity
        if (activity != null) {
            val currentFragmentMain =
                FragmentHelper.getCurrentFragmentMain(activity.supportFragmentManager)
            if (currentFragmentMain != null && FragmentProgramHandler::class.java != currentFragmentMain.javaClass) {
                return
            }
        }

        // reset the last tracked page view
        if (tmpClearAds) TrackingManager.clearLastPageView()

        val genre: Genre? = Session.getGenreById(DataSelector.selectedGenreId)
        val channel = Session.getChannelById(DataSelector.selectedChannelId)
        val channelGroup = Session.getCurrentChannelGroup()

        val time = DataSelector.currentTimeInSeconds
        var what = "/Programm/" + TimeUtil.formatDayTimeByTimeHint(requireContext(), time) + "/"

        if (channel != null) {
            // Uses the channel name unless it is null or blank, otherwise the channel id.
            val hintNameOrId: Any? = if (!channel.name.isNullOrBlank()) channel.name else channel.id
            what = "/Programm/Sender/" + hintNameOrId + "/" +
                TimeUtil.formatDayTimeByTimeHint(requireContext(), time) + "/"

            if (genre != null) {
                what = addGenre(what, genre)
            }
        } else if (channelGroup != null) {
            val hintNameOrId: Any = if (!channelGroup.name.isNullOrBlank()) channelGroup.name else channelGroup.getId()
            what = "/Programm/Sendergruppe/" + hintNameOrId + "/" +
                TimeUtil.formatDayTimeByTimeHint(requireContext(), time) + "/"

            if (genre != null) {
                what = addGenre(what, genre)
            }
        }

        TrackingManager.trackPageView(requireActivity(), what, currentTrackHint)
        TrackingManager.oewaContentPage(
            "Service/ProgrammeUndLokalfuehrer/TVProgramme/tvguide.example",
            what
        )
    }

    /**
     * Example: track "/Programm/Sender/X/day/" with a genre named Krimi gives
     * "/Programm/Sender/X/day/Genre:Krimi/". A blank track starts as "/", several genres are
     * comma-joined, and a genre without a name contributes its id.
     */
    private fun addGenre(track: String, vararg genre: Genre): String {
        var track = track
        if (track.isBlank()) {
            track = "/"
        }
        track += "Genre:"
        for (g in genre) {
            track += (g.name ?: g.id).toString() + ","
        }
        if (track.endsWith(",")) {
            track = track.substring(0, track.length - 1)
        }
        track += "/"
        return track
    }

    /**
     * For the grid, the adapter's string form is the track hint; other adapters fall back to the
     * base class.
     */
    override val currentTrackHint: String? get() {
        if (broadcastAdapter is ProgramRecyclerAdapter) {
            return broadcastAdapter.toString()
        }
        return super.currentTrackHint
    }

    /**
     * Off the main thread, the call is reposted to the progress view's queue. Once the binding is
     * gone, nothing happens.
     */
    private fun setLoading(loading: Boolean) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            //recall on main thread
            binding?.let{it.listingProgressView?.post { setLoading(loading) }}
        } else {
            binding?.let{it.listingProgressView?.run { if (loading)
                { this.show() } else {this.hide()} }}
        }
    }

    /**
     * Picks the message by the same priority as refreshData. The text is set, with a posted
     * relayout, only when it changes.
     */
    private fun setEmpty(empty: Boolean) {
        binding?.let { it.listingFrameNoResult?.let { frame ->
            if (empty) {
                frame.visibility = View.VISIBLE

                val genre = Session.getGenreById(DataSelector.selectedGenreId)
                val channel = Session.getChannelById(DataSelector.selectedChannelId)
                val channelGroup = Session.getCurrentChannelGroup()

                val textRes = if (null != genre && -1 != genre.id) {
                    if (null != channel) "F\u00fcr das Genre wurden keine passenden Sendungen auf dem aktuellen Sender gefunden."
                    else "F\u00fcr das Genre wurden keine passenden Sendungen in der aktuellen Senderkategorie gefunden."
                }
                else if (null != channel) "F\u00fcr den Sender wurden keine passenden Sendungen gefunden."
                else if (null != channelGroup) "F\u00fcr die aktuelle Senderkategorie wurden keine passenden Sendungen gefunden."
                else "Es wurden keine passenden Sendungen gefunden."


                if (frame.text != textRes) {
                    frame.text = textRes
                    frame.post { frame.requestLayout() }
                }
            } else {
                frame.visibility = View.GONE
            }
        }
        }
    }

    /**
     * Checks four selection values; any difference stores the new value, and a single doRefresh
     * follows. Time is compared with currentTimeInSeconds, while refreshData stores its resolved
     * time in the same field.
     */
    private fun onSelectedDataChanged() {
        var doRefresh = false
        if (DataSelector.selectedChannelId != currentChannelId) {
            doRefresh = true
            currentChannelId = DataSelector.selectedChannelId
        }
        if (DataSelector.selectedGenreId != currentGenreId) {
            doRefresh = true
            currentGenreId = DataSelector.selectedGenreId
        }
        if (DataSelector.selectedChannelGroupId != currentChannelGroupId) {
            doRefresh = true
            currentChannelGroupId = DataSelector.selectedChannelGroupId
        }
        if (DataSelector.currentTimeInSeconds != currentTime) {
            doRefresh = true
            currentTime = DataSelector.currentTimeInSeconds
        }
        if (doRefresh) {
            doRefresh()
        }
    }

    private fun onBtnTVProgramSplitClicked() {
    }

    /**
     * The on-demand half of the switch navigates to the on-demand screen.
     */
    private fun onBtnOnDemandSplitClicked() {
        onNavigationItemClicked(ScreenType.ON_DEMAND)
    }

    /**
     * Element 0 is the TV program half of the switch.
     */
    private fun refreshTopSwitchMode() {
        bindingModeSwitch?.navigationTopModeSwitchBackground?.run { setSelectedElement(0) }
    }

    /**
     * Only three underlines exist here; any other hint, such as a picked date, hides all three.
     */
    private fun refreshTime() {
        val time = Time.getTimeByOrdinal(DataSelector.selectedTimeHint)

        bindingTimeBar?.timeNowUnderline?.visibility = if (Time.Now == time) View.VISIBLE else View.GONE
        bindingTimeBar?.timePrimeTimeUnderline?.visibility = if (Time.PrimeTime == time) View.VISIBLE else View.GONE
        bindingTimeBar?.timeNightTimeUnderline?.visibility = if (Time.NightTime == time) View.VISIBLE else View.GONE
    }

    /**
     * Sets the matching child to selection. Without clearAll it stops at the first match; with
     * clearAll every other child is deselected.
     */
    override fun onNavigationItemSelected(
        screenType: ScreenType,
        selection: Boolean,
        clearAll: Boolean
    ) {
        val menuNavigation = bindingBottomBar?.navigationBottomMain
        if (null != menuNavigation) {
            for (i in 0..<menuNavigation.childCount) {
                val view = menuNavigation.getChildAt(i)
                if (null != view) {
                    if (view.id == screenType.id) {
                        view.isSelected = selection
                        if (!clearAll) {
                            return
                        }
                    } else if (clearAll) {
                        view.isSelected = false
                    }
                }
            }
        }
    }

    /**
     * Closes every other floating view except this drawer, then toggles it.
     */
    private fun toggleDrawerGenre() {
        hideFloating(binding?.drawerGenresDrawer)
        binding?.let {
            val drawer: DrawerView? = it.drawerGenresDrawer
            if (drawer != null) {
                if (drawer.isDrawerOpen) {
                    drawer.closeDrawer()
                } else {
                    drawer.openDrawer()
                }
            }
        }
    }

    private fun toggleDrawerChannels() {
        hideFloating(binding?.drawerChannelsDrawer)
        binding?.let {
            val drawer: DrawerView? = it.drawerChannelsDrawer
            if (drawer != null) {
                if (drawer.isDrawerOpen) {
                    drawer.closeDrawer()
                } else {
                    drawer.openDrawer()
                }
            }
        }
    }

    /**
     * Closes whichever of the two drawers is open, unless it is the excepted view.
     */
    override fun onHideFloating(exception: View?) {
        binding?.let {val drawer = it.drawerGenresDrawer
            if (drawer!= null && exception != drawer ) {
                if (drawer.isDrawerOpen) {
                    drawer.closeDrawer()
                }
            }}
        binding?.let {val drawer = it.drawerChannelsDrawer
            if (drawer!= null && exception != drawer ) {
                if (drawer.isDrawerOpen) {
                    drawer.closeDrawer()
                }
            }}
    }

    companion object {
        const val TAG: String = "FragmentProgramListing"
        /**
         * Creates the fragment with no arguments; all state comes from DataSelector and Session.
         */
        fun newInstance(): FragmentProgramListing {
            return FragmentProgramListing()
        }
    }
}
