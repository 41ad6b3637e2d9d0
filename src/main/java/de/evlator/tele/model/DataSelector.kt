/*
 * Holds the app-wide selection state for the program, search and detail screens in a single
 * object. Each of updateDetail, updateSearch and updateProgram compares its arguments with the
 * stored values and writes only the ones that differ. If anything changed and eatUpdate is false,
 * it bumps dataSelectorObservable once. Listeners therefore get one signal per effective call and
 * then read the fields they need. Genres are kept as a toggled list and turned into bit masks,
 * where genre id n maps to bit n-1.
 */
package de.evlator.tele.model

import android.os.Parcelable
import android.util.SparseArray

import androidx.annotation.IntDef

import de.evlator.tele.broadcast.Broadcast
import de.evlator.tele.session.Session
import de.evlator.tele.util.Helper
import de.evlator.tele.util.TimeUtil

import kotlin.annotation.AnnotationRetention

object DataSelector {

    /**
     * Value indicating that integer value isn't set
     */
    const val DATA_KEEP = Int.MIN_VALUE

    /**
     * `Integer` value indicating {@code false}
     */
    const val DATA_NO = 0

    /**
     * `Integer` value indicating {@code true}
     */
    const val DATA_YES = 1

    /**
     * Valid values for OverviewScreen View states
     */
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(VIEW_STATE_NONE, VIEW_STATE_CHANNELS_PER_DAY, VIEW_STATE_DAYS_PER_CHANNEL)
    annotation class OverviewViewState

    /**
     * No view state is set; used to detect wrong program state
     */
    const val VIEW_STATE_NONE = 0

    /**
     * Used to define the overview view state of /list/channel_group, while a specific
     * channel group ({@value #selectedChannelGroupId}) is selected and a specific channel ({@value #selectedChannelId}) is NOT selected
     */
    const val VIEW_STATE_CHANNELS_PER_DAY = 1

    /**
     * Used to define the overview view state of /list/channel_group, while a specific
     * channel group ({@value #selectedChannelGroupId}) is selected and a specific channel ({@value #selectedChannelId}) is selected
     */
    const val VIEW_STATE_DAYS_PER_CHANNEL = 2

    /**
     * Incremented once per update call that changed something; it carries no payload, so observers
     * re-read the fields here.
     */
    val dataSelectorObservable = IncreasingCounterLiveData()
    /**
     * Toggled one genre at a time through updateProgram's multiGenreId; the order is the order
     * genres were added.
     */
    val multiGenreList = mutableListOf<Genre>()
    val detailBroadcastList = mutableListOf<Long>()

    var saveDataSearch: SparseArray<Parcelable>? = null
    var saveDataProgram: SparseArray<Parcelable>? = null
    var selectedChannelId = -1
        private set
    var selectedGenreId = -2
        private set
    var selectedChannelGroupId = -1
        private set
    var selectedTime = -1
        private set
    var selectedTimeUsed = -1
        private set
    /**
     * Stores an ordinal of Time, starting at Time.None.
     */
    var selectedTimeHint = Time.None.ordinal
        private set
    var selectedTimeGroup = -1
        private set
    var searchAll: String? = null
        private set
    var searchTitle: String? = null
        private set
    var searchPerson: String? = null
        private set
    var searchDescription: String? = null
        private set
    var searchChannelGroupId = 0
        private set
    var timeByPicker = false
        private set
    var detailBroadcastId = -1L

    /**
     * The list is compared deeply and its elements are copied into detailBroadcastList. A later
     * change to the caller's list therefore does not alter this state. Passing an equal list and
     * the same id changes nothing and sends no notification.
     */
    fun updateDetail(list: MutableList<Long>, broadcastId: Long = -1L, eatUpdate: Boolean = false) {
        var shouldNotify = false

        if (!Helper.deepEqualTo(DataSelector.detailBroadcastList, list)) {
            DataSelector.detailBroadcastList.clear()
            DataSelector.detailBroadcastList.addAll(list)
            shouldNotify = true
        }

        if (broadcastId != DataSelector.detailBroadcastId) {
            DataSelector.detailBroadcastId = broadcastId
            shouldNotify = true
        }

        // With eatUpdate the new values are still stored; only the notification is suppressed.
        if (shouldNotify && !eatUpdate) {
            DataSelector.dataSelectorObservable.increase()
        }
    }

    /**
     * Unlike updateProgram, the defaults here are real values: calling updateSearch() with no
     * arguments clears every search string and sets the group to 0.
     */
    fun updateSearch(searchAll: String? = null,
                     searchTitle: String? = null,
                     searchPerson: String? = null,
                     searchDescription: String? = null,
                     searchChannelGroupId: Int = 0,
                     eatUpdate: Boolean = false) {
        var shouldNotify = false

        if (searchAll != DataSelector.searchAll) {
            DataSelector.searchAll = searchAll
            shouldNotify = true
        }

        if (searchPerson != DataSelector.searchPerson) {
            DataSelector.searchPerson = searchPerson
            shouldNotify = true
        }

        if (searchTitle != DataSelector.searchTitle) {
            DataSelector.searchTitle = searchTitle
            shouldNotify = true
        }

        if (searchDescription != DataSelector.searchDescription) {
            DataSelector.searchDescription = searchDescription
            shouldNotify = true
        }

        if (searchChannelGroupId != DataSelector.searchChannelGroupId) {
            DataSelector.searchChannelGroupId = searchChannelGroupId
            shouldNotify = true
        }

        if (shouldNotify && !eatUpdate) {
            DataSelector.dataSelectorObservable.increase()
        }
    }

    /**
     * Every parameter defaults to DATA_KEEP, which leaves that field untouched. For example,
     * updateProgram(channelId = 5) changes only the channel and notifies only if it was not
     * already 5.
     */
    fun updateProgram(channelId: Int = DATA_KEEP, genreId: Int = DATA_KEEP, channelGroupId: Int = DATA_KEEP, time: Int = DATA_KEEP, timeUsed: Int = DATA_KEEP, timeHint: Int = DATA_KEEP, timeByPicker: Int = DATA_KEEP, timeGroup: Int = DATA_KEEP, multiGenreId: Int = DATA_KEEP, eatUpdate: Boolean = false) {
        var shouldNotify = false
        // Set when the selected or used time changed; it decides below whether the picker flag is
        // reset.
        var showTime = false

        if (DATA_KEEP != channelId && channelId != DataSelector.selectedChannelId) {
            DataSelector.selectedChannelId = channelId
            shouldNotify = true
        }

        if (DATA_KEEP != genreId && genreId != DataSelector.selectedGenreId) {
            DataSelector.selectedGenreId = genreId
            shouldNotify = true
        }

        if (DATA_KEEP != channelGroupId && channelGroupId != DataSelector.selectedChannelGroupId) {
            DataSelector.selectedChannelGroupId = channelGroupId
            shouldNotify = true
        }

        if (DATA_KEEP != time && time != DataSelector.selectedTime) {
            DataSelector.selectedTime = time

            showTime = true
            shouldNotify = true
        }

        if (DATA_KEEP != timeUsed && timeUsed != DataSelector.selectedTimeUsed) {
            DataSelector.selectedTimeUsed = timeUsed

            showTime = true
            shouldNotify = true
        }

        if (DATA_KEEP != timeHint && timeHint != DataSelector.selectedTimeHint) {
            DataSelector.selectedTimeHint = timeHint
            shouldNotify = true
        }

        // timeByPicker accepts only DATA_YES or DATA_NO. Any other value throws after the fields
        // above have already been written, and no notification is sent.
        if (DATA_KEEP != timeByPicker) {
            val timeByPickerBoolean = when (timeByPicker) {
                DATA_YES -> true
                DATA_NO -> false
                else -> throw IllegalArgumentException("Wrong argument found, timeByPicker = $timeByPicker")
            }

            if (timeByPickerBoolean != DataSelector.timeByPicker) {
                DataSelector.timeByPicker = timeByPickerBoolean
                shouldNotify = true
            }
        } else if (showTime && !eatUpdate) {
            DataSelector.timeByPicker = false
        }

        if (DATA_KEEP != timeGroup && timeGroup != DataSelector.selectedTimeGroup) {
            DataSelector.selectedTimeGroup = timeGroup
            shouldNotify = true
        }

        if (DATA_KEEP != multiGenreId){
            // -1 and -2 clear the whole selection. Any other id toggles that genre: a present
            // genre is removed, an absent one is added, and an id that Session.getGenreById cannot
            // resolve is ignored.
            if (-1 == multiGenreId || -2 == multiGenreId){
                if (multiGenreList.isNotEmpty()){
                    multiGenreList.clear()
                    shouldNotify = true
                }
            }
            else {
                val genre = Session.getGenreById(multiGenreId)

                if (genre != null)
                {
                    if (multiGenreList.contains(genre)) multiGenreList.remove(genre) else multiGenreList.add(genre)
                    shouldNotify = true
                }
            }
        }

        if (shouldNotify && !eatUpdate) {
            DataSelector.dataSelectorObservable.increase()
        }
    }

    /**
     * Prefers selectedTimeUsed, then selectedTime, and treats zero or negative values as unset.
     * For example, used=0 and selected=3600 gives 3600; both zero falls back to the cleaned
     * current system time.
     */
    val currentTimeInSeconds: Int
        get() {
            var timeUsed = selectedTimeUsed
            var timeSelected = selectedTime

            if (timeUsed <= 0) timeUsed = -1
            if (timeSelected <= 0) timeSelected = -1

            return when {
                timeUsed > -1 -> timeUsed
                timeSelected > -1 -> timeSelected
                else -> TimeUtil.getCurrentSystemTimeInSecondsCleaned()
            }
        }

    fun getMultiGenreMask(): Int {
        var mask = 0

        // Each genre id n sets bit n-1. For example, ids 1 and 3 give 0b101 = 5.
        for (entry in multiGenreList) mask = mask or (1 shl entry.id - 1)

        return mask
    }

    fun hasSelectedGenre(broadcast: Broadcast): Boolean {
        var mask: Int

        // With no selected genres this overload returns false, whereas the Int overload below
        // returns true.
        for (genre in multiGenreList) {
            mask = 1 shl genre.id - 1

            // Matching is any-of: one selected genre bit present in the broadcast's genres is
            // enough.
            if (mask and broadcast.genres == mask)  return true
        }
        return false
    }

    fun hasSelectedGenre(entryGenres: Int): Boolean {
        // An empty selection means no genre filter, so every entry matches.
        if (multiGenreList.isEmpty()) return true

        var mask: Int

        for (genre in multiGenreList) {
            mask = 1 shl genre.id - 1

            if (mask and entryGenres == mask) return true
        }

        return false
    }

    /**
     * @return The overview view state of the view given / list / channel_group
     */
    fun getOverviewViewState() = if (-1 != selectedChannelId) VIEW_STATE_DAYS_PER_CHANNEL else VIEW_STATE_CHANNELS_PER_DAY
}
