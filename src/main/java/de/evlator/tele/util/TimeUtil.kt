package de.evlator.tele.util

import android.content.Context
import de.evlator.httpx.HttpClient
import de.evlator.tele.model.Time
import de.jalvevia.R
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

object TimeUtil
{
    const val FUTURE_DAYS   = 14

    const val FUTURE_HOUR   = 0

    const val FUTURE_MINUTE = 0

    const val PAST_DAYS     = 2

    const val PAST_HOUR     = 0

    const val PAST_MINUTE   = 0

    private var REMOTE_TIME_ZONE = TimeZone.getTimeZone("Europe/Berlin")

    private var LOCAL_TIME_ZONE = TimeZone.getDefault()

    // Shared scratch calendars. Every method overwrites them, so a calendar returned by one call
    // is changed by the next.
    private var CALENDAR_REMOTE_1 = Calendar.getInstance(REMOTE_TIME_ZONE)

    private var CALENDAR_REMOTE_2 = Calendar.getInstance(REMOTE_TIME_ZONE)

    private var CALENDAR_LOCAL_1 = Calendar.getInstance(LOCAL_TIME_ZONE)

    private var CALENDAR_LOCAL_2 = Calendar.getInstance(LOCAL_TIME_ZONE)

    // Rebuilds both zones and all shared calendars so that a changed default time zone is picked
    // up. Calendars built before keep the old zone.
    fun update()
    {
        REMOTE_TIME_ZONE = TimeZone.getTimeZone("Europe/Berlin")
        LOCAL_TIME_ZONE = TimeZone.getDefault()
        CALENDAR_REMOTE_1 = Calendar.getInstance(REMOTE_TIME_ZONE)
        CALENDAR_REMOTE_2 = Calendar.getInstance(REMOTE_TIME_ZONE)
        CALENDAR_LOCAL_1 = Calendar.getInstance(LOCAL_TIME_ZONE)
        CALENDAR_LOCAL_2 = Calendar.getInstance(LOCAL_TIME_ZONE)
    }

    // Returns a new calendar on each read, unlike the shared ones above.
    val remoteCalendarInstance: Calendar
        get() = Calendar.getInstance(REMOTE_TIME_ZONE)

    val localCalendarInstance: Calendar
        get() = Calendar.getInstance(LOCAL_TIME_ZONE)

    /**
     * Maps the date and time fields of the given local time onto the same fields in the remote timezone.
     */
    fun mapTimeByFieldsFromLocalToRemote(timeInSec: Int): Int
    {
        val calendarLocal = CALENDAR_LOCAL_1

        // Multiplying by a Long keeps seconds times 1000 from overflowing Int.
        calendarLocal.timeInMillis = timeInSec * 1000L

        val calendarRemote = CALENDAR_REMOTE_1

        // set corresponding year, month, day...
        calendarRemote.clear()
        calendarRemote.set(Calendar.YEAR,          calendarLocal.get(Calendar.YEAR))
        calendarRemote.set(Calendar.MONTH,         calendarLocal.get(Calendar.MONTH))
        calendarRemote.set(Calendar.DAY_OF_MONTH,  calendarLocal.get(Calendar.DAY_OF_MONTH))
        calendarRemote.set(Calendar.HOUR_OF_DAY,   calendarLocal.get(Calendar.HOUR_OF_DAY))
        calendarRemote.set(Calendar.MINUTE,        calendarLocal.get(Calendar.MINUTE))
        calendarRemote.set(Calendar.SECOND,        calendarLocal.get(Calendar.SECOND))

        return (calendarRemote.timeInMillis / 1000).toInt()
    }

    /**
     * converts on LOCAL.
     */
    fun mapTimeByFieldsFromRemoteToLocal(timeInSeconds: Int): Int
    {
        val calendarRemote = CALENDAR_REMOTE_1

        calendarRemote.timeInMillis = timeInSeconds * 1000L

        val calendarLocal = CALENDAR_LOCAL_1

        // set corresponding year, month, day...
        calendarLocal.clear()
        calendarLocal.set(Calendar.YEAR,          calendarRemote.get(Calendar.YEAR))
        calendarLocal.set(Calendar.MONTH,         calendarRemote.get(Calendar.MONTH))
        calendarLocal.set(Calendar.DAY_OF_MONTH,  calendarRemote.get(Calendar.DAY_OF_MONTH))
        calendarLocal.set(Calendar.HOUR_OF_DAY,   calendarRemote.get(Calendar.HOUR_OF_DAY))
        calendarLocal.set(Calendar.MINUTE,        calendarRemote.get(Calendar.MINUTE))
        calendarLocal.set(Calendar.SECOND,        calendarRemote.get(Calendar.SECOND))

        return (calendarLocal.timeInMillis / 1000).toInt()
    }

    /**
     * Make given date aligned to the start of the day (05:30) in local timezone
     * @param dateInSeconds   Date to align.
     */
    fun alignLocalDay(dateInSeconds: Int): Int
    {
        val calendar: Calendar = CALENDAR_LOCAL_1.also { calendar ->

            calendar.timeInMillis = dateInSeconds * 1000.toLong()

            /* set the new start time, day starts @ 05:30:00 */
            calendar.set(Calendar.SECOND, 0)
            // Times before 05:30 belong to the previous day. 03:00 on the 10th gives 05:30 on the
            // 9th, and 06:00 on the 10th gives 05:30 on the 10th. Milliseconds are already zero
            // because the input is whole seconds.
            if ((calendar[Calendar.HOUR_OF_DAY] < 5)
                || ((calendar[Calendar.HOUR_OF_DAY] == 5) && (calendar[Calendar.MINUTE] < 30))
            ) {
                calendar.add(Calendar.DAY_OF_YEAR, -1)
            }
            calendar.set(Calendar.HOUR_OF_DAY, 5)
            calendar.set(Calendar.MINUTE, 30)
        }

        return (calendar.timeInMillis / 1000).toInt()
    }

    /* day of a remote date is defined by 05:30 */
    fun alignRemoteDay(
        dateInSeconds: Int = -1,
        dateInMillis:  Long = -1
    ): Int
    {
        // -1 signals that neither argument is positive. If both are positive, dateInMillis wins.
        if ((0 >= dateInSeconds) && (0 >= dateInMillis)) {
            return -1
        }

        val calendar: Calendar = CALENDAR_REMOTE_1.also { calendar ->
            /* set given date as start time */
            calendar.timeInMillis = if (0 < dateInMillis) dateInMillis else dateInSeconds * 1000L

            /* set the new start time, day starts @ 05:30:00 */
            calendar.set(Calendar.SECOND, 0)
            if ((calendar[Calendar.HOUR_OF_DAY] < 5)
                || ((calendar[Calendar.HOUR_OF_DAY] == 5) && (calendar[Calendar.MINUTE] < 30))
            ) {
                calendar.add(Calendar.DAY_OF_YEAR, -1)
            }
            calendar.set(Calendar.HOUR_OF_DAY, 5)
            calendar.set(Calendar.MINUTE, 30)
        }

        // Milliseconds from dateInMillis are kept until this division drops them.
        return (calendar.timeInMillis / 1000).toInt()
    }

    /**
     * Remote daylight saving time (DST) aware time adding with base on days.
     *
     * The time is first aligned to the start of its day (05:30) and the days are added afterwards,
     * so the result is always the start of the resulting day, independent of time of day and DST.
     *
     * @param remoteTimeInSeconds   Date that is using as start time
     * @param days                how many days to add
     */
    fun addRemoteDayAligned(remoteTimeInSeconds: Int, days: Int): Int
    {
        val calendar = CALENDAR_REMOTE_1

        calendar.timeInMillis = remoteTimeInSeconds * 1000L

        // The offset is worked out before the hour is overwritten below. 03:00 with days = 1
        // yields 05:30 of the same calendar date, one day after the 05:30 start of the previous
        // day.
        val dayINC = if ((calendar[Calendar.HOUR_OF_DAY] < 5)
            || ((calendar[Calendar.HOUR_OF_DAY] == 5) && (calendar[Calendar.MINUTE] < 30)))
            days - 1 else days

        /* ...day starts @ 05:30:00 */
        calendar.set(Calendar.HOUR_OF_DAY, 5)
        // Setting 05:30 before adding whole days keeps the result at 05:30 Berlin wall time even
        // when a DST switch lies in between.
        calendar.set(Calendar.MINUTE, 30)
        calendar.set(Calendar.SECOND, 0)

        /* add as day */
        calendar.add(Calendar.DAY_OF_YEAR, dayINC)

        return (calendar.timeInMillis / 1000).toInt()
    }

    /**
     * Return difference in days between current date and given date.
     * @param remoteTimeInSeconds The given date to check in time seconds.
     * @return  Difference in days between current and given date.
     */
    fun getRemoteDayDiff(remoteTimeInSeconds: Int): Int
    {
        val rightCal: Calendar = CALENDAR_REMOTE_1.also { calendar ->

            calendar.timeInMillis = remoteTimeInSeconds * 1000L
        }

        // Now is read in the local zone and the given date in Berlin time. The result is positive
        // when the given date is later.
        val leftCal: Calendar = CALENDAR_LOCAL_1.also { calendar ->

            calendar.timeInMillis = HttpClient.getServerTime()
        }

        return daysDiff(leftCal, rightCal)
    }

    /**
     * Return difference in days between 2 given date.
     *
     * @param remoteTimeInSecondsLeft   The first given date (left) to check in time SECONDS.
     * @param remoteTimeInSecondsRight  The second given date (right) to check in time SECONDS.
     * @return  Difference in days between first (left) and second (right) given date / time.
     */
    fun getRemoteDayDiff(remoteTimeInSecondsLeft: Int, remoteTimeInSecondsRight: Int): Int
    {
        val rightCal: Calendar = CALENDAR_REMOTE_1.also { calendar ->

            calendar.timeInMillis = remoteTimeInSecondsRight * 1000L
        }

        val leftCal: Calendar = CALENDAR_REMOTE_2.also { calendar ->

            calendar.timeInMillis = remoteTimeInSecondsLeft * 1000L
        }

        return daysDiff(leftCal, rightCal)
    }

    /**
     * Return difference in days between current date and given date.
     *
     * @param remoteTimeInSeconds   The given date to check in time seconds.
     * @return  Difference in days between current and given date.
     */
    fun getRemoteDayDiffAligned(remoteTimeInSeconds: Int): Int
    {
        val rightCal: Calendar = CALENDAR_REMOTE_1.also { calendar ->

            calendar.timeInMillis = remoteTimeInSeconds * 1000L

            /* set day start for right date in remote timezone */
            if ((calendar[Calendar.HOUR_OF_DAY] < 5)
                || ((calendar[Calendar.HOUR_OF_DAY] == 5) && (calendar[Calendar.MINUTE] < 30))
            ) {
                calendar.add(Calendar.DAY_OF_YEAR, -1)
            }
            calendar.set(Calendar.HOUR_OF_DAY, 5)
            calendar.set(Calendar.MINUTE, 30)
            calendar.set(Calendar.SECOND, 0)
        }

        val leftCal: Calendar = CALENDAR_LOCAL_1.also { calendar ->

            calendar.timeInMillis = HttpClient.getServerTime()

            /* set day start for left date in local timezone */
            if ((calendar[Calendar.HOUR_OF_DAY] < 5)
                || ((calendar[Calendar.HOUR_OF_DAY] == 5) && (calendar[Calendar.MINUTE] < 30))
            ) {
                calendar.add(Calendar.DAY_OF_YEAR, -1)
            }
            calendar.set(Calendar.HOUR_OF_DAY, 5)
            calendar.set(Calendar.MINUTE, 30)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
        }

        return daysDiff(leftCal, rightCal)
    }

    /**
     * Return difference in days between the second date (or the current date if none given) and the given date.
     *
     * @param remoteTimeInSecondsLeft   The given date to check in time seconds.
     * @param remoteTimeInSecondsRight  The date to compare with in time seconds, current date if not positive.
     * @return  Difference in days between the compared and the given date.
     */
    fun getRemoteDayDiffAligned(remoteTimeInSecondsLeft: Int, remoteTimeInSecondsRight: Int = -1): Int
    {
        // The left argument fills rightCal, so the result is positive when remoteTimeInSecondsLeft
        // lies on a later day than the compared date. A call with one Int argument resolves to the
        // one-parameter overload above, not to this one.
        val rightCal: Calendar = CALENDAR_REMOTE_1.also { calendar ->

            calendar.timeInMillis = remoteTimeInSecondsLeft * 1000L

            /* set day start for right date in remote timezone */
            if ((calendar[Calendar.HOUR_OF_DAY] < 5)
                || ((calendar[Calendar.HOUR_OF_DAY] == 5) && (calendar[Calendar.MINUTE] < 30))
            ) {
                calendar.add(Calendar.DAY_OF_YEAR, -1)
            }
            calendar.set(Calendar.HOUR_OF_DAY, 5)
            calendar.set(Calendar.MINUTE, 30)
            calendar.set(Calendar.SECOND, 0)
        }

        val leftCal: Calendar = CALENDAR_LOCAL_1.also { calendar ->

            calendar.timeInMillis = if (0 < remoteTimeInSecondsRight) (remoteTimeInSecondsRight * 1000L) else HttpClient.getServerTime()

            /* set day start for left date in local timezone */
            if ((calendar[Calendar.HOUR_OF_DAY] < 5)
                || ((calendar[Calendar.HOUR_OF_DAY] == 5) && (calendar[Calendar.MINUTE] < 30))
            ) {
                calendar.add(Calendar.DAY_OF_YEAR, -1)
            }
            calendar.set(Calendar.HOUR_OF_DAY, 5)
            calendar.set(Calendar.MINUTE, 30)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
        }

        return daysDiff(leftCal, rightCal)
    }

    /* returns if hour and minute of left are before those of right, the date is ignored */
    fun isRemoteRelativeHourMinBefore(
        remoteTimeInSecondsLeft:  Int,
        remoteTimeInSecondsRight: Int,
        equalTimeAllowed:         Boolean = true  // hour and minute equal
    ): Boolean
    {
        val rightCal: Calendar = CALENDAR_REMOTE_1.also { calendar ->

            calendar.timeInMillis = remoteTimeInSecondsRight * 1000L
        }

        val leftCal: Calendar = CALENDAR_REMOTE_2.also { calendar ->

            calendar.timeInMillis = remoteTimeInSecondsLeft * 1000L
        }

        // Only the Berlin hour and minute are compared. Date and seconds are ignored, so 22:10 on
        // any two days counts as equal.
        return if (leftCal[Calendar.HOUR_OF_DAY] < rightCal[Calendar.HOUR_OF_DAY]) {
            true
        } else if (leftCal[Calendar.HOUR_OF_DAY] == rightCal[Calendar.HOUR_OF_DAY]) {
            if (equalTimeAllowed) {
                leftCal[Calendar.MINUTE] <= rightCal[Calendar.MINUTE]
            } else {
                leftCal[Calendar.MINUTE] < rightCal[Calendar.MINUTE]
            }
        } else {
            false
        }
    }

    fun isRemoteRelativeHourMinAfter(
        remoteTimeInSecondsLeft:  Int,
        remoteTimeInSecondsRight: Int,
        equalTimeAllowed:         Boolean = true  // hour and minute equal
    ): Boolean
    {
        val rightCal: Calendar = CALENDAR_REMOTE_1.also { calendar ->

            calendar.timeInMillis = remoteTimeInSecondsRight * 1000L
        }

        val leftCal: Calendar = CALENDAR_REMOTE_2.also { calendar ->

            calendar.timeInMillis = remoteTimeInSecondsLeft * 1000L
        }

        return if (leftCal[Calendar.HOUR_OF_DAY] > rightCal[Calendar.HOUR_OF_DAY]) {
            true
        } else if (leftCal[Calendar.HOUR_OF_DAY] == rightCal[Calendar.HOUR_OF_DAY]) {
            if (equalTimeAllowed) {
                leftCal[Calendar.MINUTE] >= rightCal[Calendar.MINUTE]
            } else {
                leftCal[Calendar.MINUTE] > rightCal[Calendar.MINUTE]
            }
        } else {
            false
        }
    }

    /**
     * Return the minimum available date.
     *
     * @return  The available date in milliseconds.
     */
    fun getRemoteMinDate(): Long
    {
        val serverTime = HttpClient.getServerTime()
        // A server time of 0 is taken as not yet known, so -1 is returned instead of a date.
        if (0L == serverTime) {
            return -1
        }

        val calendar: Calendar = CALENDAR_REMOTE_1.also { calendar ->

            calendar.timeInMillis = serverTime

            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)

            // With PAST_DAYS = 2 and now on the 10th at 14:37 this returns the 8th 00:00:00.000
            // Berlin time.
            calendar.add(Calendar.DAY_OF_YEAR, -PAST_DAYS)
            calendar.set(Calendar.HOUR_OF_DAY, PAST_HOUR)
            calendar.set(Calendar.MINUTE, PAST_MINUTE)
        }

        return calendar.timeInMillis
    }

    /**
     * Return the maximum available date.
     *
     * @return  The available date in milliseconds.
     */
    fun getRemoteMaxDate(): Long
    {
        val serverTime = HttpClient.getServerTime()
        if (0L == serverTime) {
            return -1
        }

        val calendar: Calendar = CALENDAR_REMOTE_1.also { calendar ->

            calendar.timeInMillis = serverTime

            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)

            // With FUTURE_DAYS = 14 and now on the 10th this returns the 25th 00:00:00.000 Berlin
            // time, the first instant past the last available day.
            calendar.add(Calendar.DAY_OF_YEAR, 1 + FUTURE_DAYS)
            calendar.set(Calendar.HOUR_OF_DAY, FUTURE_HOUR)
            calendar.set(Calendar.MINUTE, FUTURE_MINUTE)
        }

        return calendar.timeInMillis
    }

    /**
     * Check if the given date is in the correct range relative to current date.
     *
     * @param remoteDateInSeconds   The date to check.
     * @return  true if given date is in the valid range, otherwise false.
     */
    fun isValidRemoteDateInSeconds(remoteDateInSeconds: Int): Boolean
    {
        return isValidRemoteDate(remoteDateInSeconds * 1000L)
    }

    /**
     * Check if the given date is in the correct range relative to current date.
     *
     * @param remoteDateInMillis    The date to check.
     * @return  true if given date is in the valid range, otherwise false.
     */
    fun isValidRemoteDate(remoteDateInMillis: Long): Boolean
    {
        val serverTime = HttpClient.getServerTime()
        if (0L == serverTime) {
            // No server time yet means no date counts as valid.
            return false
        }

        val calendar: Calendar = CALENDAR_REMOTE_1.also { calendar ->

            calendar.timeInMillis = serverTime

            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)

            calendar.add(Calendar.DAY_OF_YEAR, -PAST_DAYS)
            calendar.set(Calendar.HOUR_OF_DAY, PAST_HOUR)
            calendar.set(Calendar.MINUTE, PAST_MINUTE)
        }

        if (calendar.timeInMillis > remoteDateInMillis) {
            return false
        }

        // Counts from the shifted lower bound, so the upper bound lands 1 + PAST_DAYS + FUTURE_DAYS =
        // 17 days after it. For a server date of the 10th: 8th 00:00 <= date < 25th 00:00 Berlin
        // time.
        calendar.add(Calendar.DAY_OF_YEAR, 1 + PAST_DAYS + FUTURE_DAYS)
        calendar.set(Calendar.HOUR_OF_DAY, FUTURE_HOUR)
        calendar.set(Calendar.MINUTE, FUTURE_MINUTE)

        return calendar.timeInMillis > remoteDateInMillis
    }

    /**
     * Check if the given date is in the correct range relative to current date.
     *
     * @param localDateInSeconds   The date to check. (in local timezone!)
     * @return  true if given date is in the valid range, otherwise false.
     */
    fun isValidLocalDateInSeconds(localDateInSeconds: Int): Boolean
    {
        return isValidLocalDate(localDateInSeconds * 1000L)
    }

    /**
     * Check if the given date is in the correct range relative to current date.
     *
     * @param localDateInMillis    The date to check. (in local timezone!)
     * @return  true if given date is in the valid range, otherwise false.
     */
    fun isValidLocalDate(localDateInMillis: Long): Boolean
    {
        val calendar: Calendar = CALENDAR_LOCAL_1.also { calendar ->

            calendar.timeInMillis = System.currentTimeMillis()

            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)

            calendar.add(Calendar.DAY_OF_YEAR, -PAST_DAYS)
            calendar.set(Calendar.HOUR_OF_DAY, PAST_HOUR)
            calendar.set(Calendar.MINUTE, PAST_MINUTE)
        }

        if (calendar.timeInMillis > localDateInMillis) {
            return false
        }

        // Here the device clock and local zone are used. For a current date of the 10th: 8th 00:00
        // <= date < 25th 00:00.
        calendar.add(Calendar.DAY_OF_YEAR, 1 + PAST_DAYS + FUTURE_DAYS)
        calendar.set(Calendar.HOUR_OF_DAY, FUTURE_HOUR)
        calendar.set(Calendar.MINUTE, FUTURE_MINUTE)

        return calendar.timeInMillis > localDateInMillis
    }

    /* hours until the same time on the next remote day */
    fun getRemoteHoursOfDay(dateInSeconds: Int): Int
    {
        val calendar: Calendar = CALENDAR_REMOTE_1.also { calendar ->

            calendar.timeInMillis = dateInSeconds * 1000L
            calendar.add(Calendar.DAY_OF_YEAR, 1)
        }

        // Normally 24. It is 23 or 25 when the following day starts across a Berlin DST switch.
        return ((calendar.timeInMillis / 1000 - dateInSeconds) / 3600).toInt()
    }

    fun getLocalHoursOfDay(dateInSeconds: Int): Int
    {
        val calendar: Calendar = CALENDAR_LOCAL_1.also { calendar ->

            calendar.timeInMillis = dateInSeconds * 1000L
            calendar.add(Calendar.DAY_OF_YEAR, 1)
        }

        // 23 or 25 across a local DST switch, otherwise 24.
        return ((calendar.timeInMillis / 1000 - dateInSeconds) / 3600).toInt()
    }

    /**
     * Truncates to aligned day, i.e. beginning of the day in local timezone,
     * e.g. 08.08.2018 00:00:00 for a date of 08.08.2018 10:01:59
     */
    fun getLocalDay(timeInSeconds: Int): Int
    {
        val calendar = CALENDAR_LOCAL_1

        calendar.timeInMillis = timeInSeconds * 1000L

        // Midnight of the same local date. 10:01:59 becomes 00:00:00.
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE,      0)
        calendar.set(Calendar.SECOND,      0)
        calendar.set(Calendar.MILLISECOND, 0)

        return (calendar.timeInMillis / 1000).toInt()
    }

    /**
     * Return difference in days between given date and current date.
     *
     * @param timeInSeconds The given date to check.
     * @return Difference in days between given date and now.
     */
    fun getLocalDayDiff(timeInSeconds: Int): Int
    {
        val leftCal: Calendar = CALENDAR_LOCAL_1.also { calendar ->

            calendar.timeInMillis = timeInSeconds * 1000L
        }

        // Returns now minus the given date in days, so a date in the past gives a positive value.
        val rightCal: Calendar = CALENDAR_LOCAL_2.also { calendar ->

            calendar.timeInMillis = System.currentTimeMillis()
        }

        return daysDiff(leftCal, rightCal)
    }

    /**
     * Return difference in days between right and left date.
     * (left - right)
     *
     * @param localTimeInSecondsLeft  The left date to check in time seconds.
     * @param localTimeInSecondsRight The right date to check in time seconds.
     * @return  Difference in days between right and left date.
     */
    fun getLocalDayDiff(localTimeInSecondsLeft: Int, localTimeInSecondsRight: Int = -1): Int
    {
        // With one argument the one-parameter overload below wins, so this body always gets an
        // explicit right value. Returns left minus right in days.
        val rightCal: Calendar = CALENDAR_LOCAL_1.also { calendar ->

            calendar.timeInMillis = localTimeInSecondsRight * 1000L
        }

        val leftCal: Calendar = CALENDAR_LOCAL_2.also { calendar ->

            calendar.timeInMillis = localTimeInSecondsLeft * 1000L
        }

        return daysDiff(rightCal, leftCal)
    }

    /**
     * Return difference in days between 2 given Date / Time.
     *
     * @param left  The first given Date / Time to check.
     * @param right The second given Date / Time to check.
     * @return  Difference in days between first (left) and second (right) given Date / Time.
     */
    fun daysDiff(left: Calendar, right: Calendar): Int
    {
        if (left[Calendar.YEAR] == right[Calendar.YEAR]) {
            // Fields are compared, not millis, so each calendar is read in its own zone. Across
            // one year boundary: left 31 Dec 2023 (day 365 of 365), right 1 Jan 2024 gives (365 -
            // 365) + 1 = 1.
            return right[Calendar.DAY_OF_YEAR] - left[Calendar.DAY_OF_YEAR]
        }

        /* right lies in the year before left: negative difference */
        if (left[Calendar.YEAR] > right[Calendar.YEAR]) {
            // Mirror of the case below. Left 1 Jan 2024, right 31 Dec 2023 gives -((365 - 365) +
            // 1) = -1.
            return -((right.getActualMaximum(Calendar.DAY_OF_YEAR) - right[Calendar.DAY_OF_YEAR]) + left[Calendar.DAY_OF_YEAR])
        }

        return (left.getActualMaximum(Calendar.DAY_OF_YEAR) - left[Calendar.DAY_OF_YEAR]) + right[Calendar.DAY_OF_YEAR]
    }

    /**
     * Return difference in years between 2 given Date / Time.
     *
     * @param left  The first given Date / Time to check.
     * @param right The second given Date / Time to check.
     * @return  Difference in years between first (left) and second (right) given Date / Time.
     */
    fun yearsDiff(left: Calendar, right: Calendar): Int
    {
        // Starts at -1 because the first loop pass only reaches right itself. Right 2000-03-01 and
        // left 2003-02-28 give 2. If right is after left, -1 is returned.
        var res = -1

        // Works on a clone so the caller's right calendar is not moved.
        val tmp = right.clone() as Calendar

        while (!tmp.after(left)) {
            tmp.add(Calendar.YEAR, 1)
            ++res
        }

        return res
    }

    // Indexed directly by Calendar weekday constants, so it is sized one past the largest of them.
    val DAY_OF_WEEK: IntArray = IntArray(1 + Helper.max(Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY))

    // Runs after the array initializer above, which must stay declared before this block.
    init
    {
        /* map from System.Calendar to weekday, starting with Monday = 0 */
        DAY_OF_WEEK[Calendar.MONDAY]    = 0
        DAY_OF_WEEK[Calendar.TUESDAY]   = 1
        DAY_OF_WEEK[Calendar.WEDNESDAY] = 2
        DAY_OF_WEEK[Calendar.THURSDAY]  = 3
        DAY_OF_WEEK[Calendar.FRIDAY]    = 4
        DAY_OF_WEEK[Calendar.SATURDAY]  = 5
        DAY_OF_WEEK[Calendar.SUNDAY]    = 6
    }

    /* 0 - 6, starting with Monday = 0 */
    fun getDayOfWeekStartingMonday(timeInMilliseconds: Long): Int
    {
        val calendar = CALENDAR_LOCAL_1.also { calendar ->
            calendar.timeInMillis = timeInMilliseconds
        }

        // Read in the local zone, so the weekday can differ from the Berlin one near midnight.
        return DAY_OF_WEEK[calendar[Calendar.DAY_OF_WEEK]]
    }

    /**
     * Returns the current system time in milliseconds.
     * @return  The current system time in milliseconds.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun getCurrentSystemTimeInMillis(): Long
    {
        return System.currentTimeMillis()
    }

    /**
     * Returns the current system time in seconds.
     * @return  The current system time in seconds.
     */
    fun getCurrentSystemTimeInSeconds(): Int
    {
        return (System.currentTimeMillis() / 1_000L).toInt()
    }

    /**
     * Returns the current system time but cleared, i.e. the sec part has been removed / set to zero / aligned to full min.
     * @return  The current system time in seconds cleared.
     */
    fun getCurrentSystemTimeInSecondsCleaned(): Int
    {
        return getTimeInSecondsCleaned(getCurrentSystemTimeInMillis())
    }

    /**
     * Returns the given system time but cleared, i.e. the sec part has been removed / set / aligned to full min.
     * If none specified (i.e., -1), current system time will be used.
     * @param timeInMillis   The given system time in millis. -1 or any ...
     * @param timeInSeconds  The given system time in seconds. -1 or any ... will be ignored if timeInMilliseconds is specified.
     * @return  The given system time in seconds cleared.
     */
    fun getTimeInSecondsCleaned(timeInMillis: Long = -1, timeInSeconds: Int = -1): Int
    {
        // Millis take precedence over seconds. Zero or negative values fall through to the current
        // time.
        val timeInSec = when {
            0L < timeInMillis -> (timeInMillis / 1_000L).toInt()
            0  < timeInSeconds -> timeInSeconds
            else -> getCurrentSystemTimeInSeconds()
        }

        // Drops the seconds of the minute: 125 becomes 120.
        val result = timeInSec - timeInSec.rem(60)

        return result
    }

    fun getStartTimeForHighlights(dayInSeconds: Int): Int
    {
        val calendar = CALENDAR_LOCAL_1
        calendar.timeInMillis = dayInSeconds * 1_000L

        // 05:59:00 on the same local date, whatever the time of day.
        calendar.set(Calendar.HOUR_OF_DAY, 5)
        calendar.set(Calendar.MINUTE,      59)
        calendar.clear(Calendar.SECOND)

        val result = (calendar.timeInMillis / 1_000).toInt()

        return result
    }

    fun getDayTimeForHighlights(dayInSeconds: Int): Int
    {
        val calendar = CALENDAR_LOCAL_1
        calendar.timeInMillis = dayInSeconds * 1_000L

        /* times before 06:00 belong to the previous day */
        if (6 > calendar[Calendar.HOUR_OF_DAY]) {
            calendar.add(Calendar.DAY_OF_YEAR, -1)
        }

        calendar.set(Calendar.HOUR_OF_DAY, 5)
        calendar.set(Calendar.MINUTE, 59)
        calendar.clear(Calendar.SECOND)

        val result = (calendar.timeInMillis / 1_000).toInt()

        return result
    }

    fun getStringDayShortFromCalendar(context: Context, calendar: Calendar): String
    {
        // DAY_OF_WEEK yields Monday = 0, so R.array.dateDayShort must list its names starting with
        // Monday.
        val result = context.resources.getStringArray(R.array.dateDayShort)[DAY_OF_WEEK[calendar[Calendar.DAY_OF_WEEK]]]

        return result
    }

    /**
     * @return Date in format: "So, 15.01.2017"
     */
    fun formatDayDate(context: Context, timeInSeconds: Int): String
    {
        val calendar = CALENDAR_LOCAL_1.also { calendar ->

            calendar.timeInMillis = timeInSeconds * 1000L
        }

        val day = calendar[Calendar.DATE]
        val month = calendar[Calendar.MONTH] + 1
        val year = calendar[Calendar.YEAR]

        val result = String.format(
            Locale.GERMAN, "%s, %02d.%02d.%04d",
            context.resources.getStringArray(R.array.dateDayShort)[DAY_OF_WEEK[calendar[Calendar.DAY_OF_WEEK]]],
            day, month, year
        )

        return result
    }

    /**
     * @return Date in format: "15.01.2017"
     */
    fun formatDate(timeInSeconds: Int): String
    {
        val calendar = CALENDAR_LOCAL_1.also { calendar ->

            calendar.timeInMillis = timeInSeconds * 1000L
        }

        val result = String.format(
            Locale.GERMAN, "%02d.%02d.%04d",
            calendar[Calendar.DATE],
            calendar[Calendar.MONTH] + 1,
            calendar[Calendar.YEAR]
        )

        return result
    }

    /**
     * @return Date in format: "Mo. 01.02.2017 22:00"
     */
    fun formatDayDateTime(context: Context, timeInSeconds: Int): String
    {
        val calendar = CALENDAR_LOCAL_1.also { calendar ->

            calendar.timeInMillis = timeInSeconds * 1000L
        }

        val result = String.format(
            Locale.GERMAN, "%s. %02d.%02d.%04d %02d:%02d",
            context.resources.getStringArray(R.array.dateDayShort)[DAY_OF_WEEK[calendar[Calendar.DAY_OF_WEEK]]],
            calendar[Calendar.DATE],
            calendar[Calendar.MONTH] + 1,
            calendar[Calendar.YEAR],
            calendar[Calendar.HOUR_OF_DAY],
            calendar[Calendar.MINUTE]
        )

        return result
    }

    /**
     * @return Date / Time in format: "Mo. 11.07.    09:50"
     */
    fun formatDayDateTimeNoYear(context: Context, timeInSeconds: Int): String
    {
        val calendar: Calendar = CALENDAR_LOCAL_1.also { calendar ->

            calendar.timeInMillis = timeInSeconds * 1000L
        }

        val result = String.format(
            Locale.GERMAN, "%s. %02d.%02d.    %02d:%02d",
            context.resources.getStringArray(R.array.dateDayShort)[DAY_OF_WEEK[calendar[Calendar.DAY_OF_WEEK]]],
            calendar[Calendar.DATE],
            calendar[Calendar.MONTH] + 1,
            calendar[Calendar.HOUR_OF_DAY],
            calendar[Calendar.MINUTE]
        )

        return result
    }

    /**
     * @return Date in format: "Mo. 01.02."
     */
    fun formatDayDateNoYear(context: Context, timeInSeconds: Int): String
    {
        val calendar: Calendar = CALENDAR_LOCAL_1.also { calendar ->

            calendar.timeInMillis = timeInSeconds * 1000L
        }

        val result = String.format(
            Locale.GERMAN, "%s. %02d.%02d.",
            context.resources.getStringArray(R.array.dateDayShort)[DAY_OF_WEEK[calendar[Calendar.DAY_OF_WEEK]]],
            calendar[Calendar.DATE],
            calendar[Calendar.MONTH] + 1
        )

        return result
    }

    /**
     * @return Time in format: "21:50"
     */
    fun formatTimeHourMin(timeInSeconds: Int): String
    {
        val calendar: Calendar = CALENDAR_LOCAL_1.also { calendar ->

            calendar.timeInMillis = timeInSeconds * 1000L
        }

        val result = String.format(
            Locale.GERMAN, "%02d:%02d",
            calendar[Calendar.HOUR_OF_DAY],
            calendar[Calendar.MINUTE]
        )

        return result
    }

    /**
     * @return Date / Time in format: "Gestern / Heute / Morgen / Übermorgen 09:50", otherwise "Mo 01.02. 09:50"
     */
    @Suppress("LocalVariableName")
    fun formatDayTimeByTimeHint(
        context: Context,
        timeInSeconds: Int,
        timeHint:      Time? = null,
        daysInFuture:  Int = 2
    ): String
    {
        fun doElse(context: Context, CALENDAR_END: Calendar): String
        {
            val result = String.format(
                Locale.GERMAN, "%s %02d.%02d. %02d:%02d",
                context.resources.getStringArray(R.array.dateDayShort)[DAY_OF_WEEK[CALENDAR_END[Calendar.DAY_OF_WEEK]]],
                CALENDAR_END[Calendar.DATE],
                CALENDAR_END[Calendar.MONTH] + 1,
                CALENDAR_END[Calendar.HOUR_OF_DAY],
                CALENDAR_END[Calendar.MINUTE]
            )

            return result
        }

        val CALENDAR_TMP = CALENDAR_LOCAL_1
        val CALENDAR_END = CALENDAR_LOCAL_2

        CALENDAR_TMP.timeInMillis = System.currentTimeMillis()
        CALENDAR_END.timeInMillis = timeInSeconds * 1_000L

        // Positive when the target lies on a later local date than now. -1, 0, 1 and 2 get word
        // labels, every other value the weekday form.
        when (daysDiff(CALENDAR_TMP, CALENDAR_END)) {
            -1 -> {
                val result = String.format(
                    Locale.GERMAN, "Gestern %02d:%02d",
                    CALENDAR_END[Calendar.HOUR_OF_DAY],
                    CALENDAR_END[Calendar.MINUTE]
                )

                return result
            }

            // Time.Now and Time.Soon only replace the label for today. A hint on any other day is
            // ignored.
            0 -> {
                if (Time.Now == timeHint) {
                    return "Jetzt"
                } else if (Time.Soon == timeHint) {
                    return "Gleich"
                } else {
                    val result = String.format(
                        Locale.GERMAN, "Heute %02d:%02d",
                        CALENDAR_END[Calendar.HOUR_OF_DAY],
                        CALENDAR_END[Calendar.MINUTE]
                    )

                    return result
                }
            }

            1 -> {
                val result = String.format(
                    Locale.GERMAN, "Morgen %02d:%02d",
                    CALENDAR_END[Calendar.HOUR_OF_DAY],
                    CALENDAR_END[Calendar.MINUTE]
                )

                return result
            }

            2 -> {
                // A daysInFuture of 1 or less drops the "Übermorgen" label and shows the weekday
                // form.
                if (1 >= daysInFuture) {
                    return doElse(context, CALENDAR_END)
                }

                val result = String.format(
                    Locale.GERMAN, "Übermorgen %02d:%02d",
                    CALENDAR_END[Calendar.HOUR_OF_DAY],
                    CALENDAR_END[Calendar.MINUTE]
                )

                return result
            }

            else -> {
                return doElse(context, CALENDAR_END)
            }
        }
    }

    /**
     * Checks if 2 given times are on the same day unit.
     * Returns true if dates on same day.
     *
     * @param timeInSecLeft The first given date to check in time SECONDS.
     * @param timeInSecRight    The second given date to check in time SECONDS.
     * @param timeInMillisLeft  The first given date in MILLISECONDS, used instead of timeInSecLeft if positive.
     * @param timeInMillisRight The second given date in MILLISECONDS, used instead of timeInSecRight if positive.
     * @return  true if the 2 given dates are on same day.
     */
    @Suppress("LocalVariableName")
    fun isSameDay(
        timeInSecLeft:    Int = -1,
        timeInSecRight:   Int = -1,
        timeInMillisLeft: Long = -1,
        timeInMillisRight:Long = -1
    ): Boolean
    {
        // Each side needs a positive seconds or millis value, otherwise false is returned without
        // comparing.
        if (((0 >= timeInSecLeft) && (0L >= timeInMillisLeft)) || ((0 >= timeInSecRight) && (0L >= timeInMillisRight))) {
            return false
        }

        // Fresh calendars are used because alignRemoteDay overwrites CALENDAR_REMOTE_1 on every
        // call. After alignment, 23:00 on the 10th and 04:00 on the 11th count as the same day.
        val CALENDAR_1 = remoteCalendarInstance.also { calendar ->

            calendar.timeInMillis = if (0L < timeInMillisLeft) alignRemoteDay(dateInMillis = timeInMillisLeft) * 1_000L else alignRemoteDay(dateInSeconds = timeInSecLeft) * 1_000L
        }

        val CALENDAR_2 = remoteCalendarInstance.also { calendar ->

            calendar.timeInMillis = if (0L < timeInMillisRight) alignRemoteDay(dateInMillis = timeInMillisRight) * 1_000L else alignRemoteDay(dateInSeconds = timeInSecRight) * 1_000L
        }

        return (CALENDAR_1[Calendar.DATE] == CALENDAR_2[Calendar.DATE]) && (CALENDAR_1[Calendar.MONTH] == CALENDAR_2[Calendar.MONTH]) && (CALENDAR_1[Calendar.YEAR] == CALENDAR_2[Calendar.YEAR])
    }
}
