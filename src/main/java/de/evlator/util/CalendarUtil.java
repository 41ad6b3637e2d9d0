/*
 * Static helpers that turn timestamps and date strings into German display text and day-boundary
 * times. All of them work in the default time zone of Calendar.getInstance(). An int timestamp is
 * in seconds and is widened to long before it becomes milliseconds; a long timestamp is already in
 * milliseconds. Two lookup tables turn Calendar's weekday and month constants into zero-based
 * indices, from Monday and from January, used to pick names from string-array resources. daysDiff
 * drives the relative day labels, and the string helpers accept a pattern only when reformatting
 * the parsed date gives back the exact input.
 */
package de.evlator.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import de.evlator.gong.model.Time;
import de.evlator.teleepg.base.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CalendarUtil {
    /**
     * Patterns for the string parsers; each parser tries DATE_FORMAT first.
     */
    static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    static final String DATE_FORMAT = "yyyy-MM-dd";
    static final String TIME_FORMAT = "HH:mm:ss";
    /**
     * Maps Calendar.DAY_OF_WEEK values to 0 for Monday through 6 for Sunday, so Calendar.SUNDAY
     * (1) gives 6; slots that no weekday constant fills keep -1.
     */
    private static final int DAY_OF_WEEK[] = new int[Helper.max(Calendar.MONDAY, new int[]{Calendar.TUESDAY,
                                                                                           Calendar.WEDNESDAY,
                                                                                           Calendar.THURSDAY,
                                                                                           Calendar.FRIDAY,
                                                                                           Calendar.SATURDAY,
                                                                                           Calendar.SUNDAY}) + 1];

    static {
        for(int i = 0; i < DAY_OF_WEEK.length; i++) {
            DAY_OF_WEEK[i] = -1;
        }
        DAY_OF_WEEK[Calendar.MONDAY] = 0;
        DAY_OF_WEEK[Calendar.TUESDAY] = 1;
        DAY_OF_WEEK[Calendar.WEDNESDAY] = 2;
        DAY_OF_WEEK[Calendar.THURSDAY] = 3;
        DAY_OF_WEEK[Calendar.FRIDAY] = 4;
        DAY_OF_WEEK[Calendar.SATURDAY] = 5;
        DAY_OF_WEEK[Calendar.SUNDAY] = 6;
    }

    /**
     * Maps Calendar.MONTH values to 0 for January through 11 for December; Calendar already counts
     * months from 0, so each entry equals its own index.
     */
    private static final int MONTH[] = new int[Helper.max(Calendar.JANUARY, new int[]{Calendar.FEBRUARY,
                                                                                         Calendar.MARCH,
                                                                                         Calendar.APRIL,
                                                                                         Calendar.MAY,
                                                                                         Calendar.JUNE,
                                                                                         Calendar.JULY,
                                                                                         Calendar.AUGUST,
                                                                                         Calendar.SEPTEMBER,
                                                                                         Calendar.OCTOBER,
                                                                                         Calendar.NOVEMBER,
                                                                                         Calendar.DECEMBER}) + 1];

    static {
        for (int i = 0; i < MONTH.length; i++) {
            MONTH[i] = -1;
        }
        MONTH[Calendar.JANUARY] = 0;
        MONTH[Calendar.FEBRUARY] = 1;
        MONTH[Calendar.MARCH] = 2;
        MONTH[Calendar.APRIL] = 3;
        MONTH[Calendar.MAY] = 4;
        MONTH[Calendar.JUNE] = 5;
        MONTH[Calendar.JULY] = 6;
        MONTH[Calendar.AUGUST] = 7;
        MONTH[Calendar.SEPTEMBER] = 8;
        MONTH[Calendar.OCTOBER] = 9;
        MONTH[Calendar.NOVEMBER] = 10;
        MONTH[Calendar.DECEMBER] = 11;
    }

    private CalendarUtil() {
    }

    @SuppressWarnings("NonJREEmulationClassesInClientCode")
    public static int getDayOfWeekStartingMonday(final long timeStamp) {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeStamp);
        return DAY_OF_WEEK[cal.get(Calendar.DAY_OF_WEEK)];
    }

    @SuppressWarnings("NonJREEmulationClassesInClientCode")
    public static int getMonth(final long timeStamp) {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeStamp);
        return MONTH[cal.get(Calendar.MONTH)];
    }

    /**
     * Difference in calendar days, ignoring time of day. When the years differ, the lengths of the
     * years between now's year and date's year are added or subtracted. Example: now on day 365 of
     * a 365-day year and date on day 1 of the next year gives 365 - 365 + 1 = 1.
     */
    public static int daysDiff(Calendar now, Calendar date) {
        if (now.get(Calendar.YEAR) != date.get(Calendar.YEAR)) {
            int days = date.get(Calendar.DAY_OF_YEAR) - now.get(Calendar.DAY_OF_YEAR);
            // Walks a copy so that now is left unchanged; starting on day 1 keeps the day valid in
            // every year it passes through.
            final Calendar year = (Calendar) now.clone();
            year.set(Calendar.DAY_OF_YEAR, 1);
            // When date is later, adds the length of each year from now's year up to, but not
            // including, date's year.
            while (year.get(Calendar.YEAR) < date.get(Calendar.YEAR)) {
                days += year.getActualMaximum(Calendar.DAY_OF_YEAR);
                year.add(Calendar.YEAR, 1);
            }
            // When date is earlier, steps into each earlier year first and then subtracts its
            // length; now on day 1 and date on day 365 of the previous 365-day year give 365 - 1 -
            // 365 = -1.
            while (year.get(Calendar.YEAR) > date.get(Calendar.YEAR)) {
                year.add(Calendar.YEAR, -1);
                days -= year.getActualMaximum(Calendar.DAY_OF_YEAR);
            }
            return days;
        }
        else {
            return date.get(Calendar.DAY_OF_YEAR) - now.get(Calendar.DAY_OF_YEAR);
        }
    }

    /**
     * Counts whole years from date to now: a copy of date moves forward one year at a time while
     * it is not after now, starting from -1. A date equal to now gives 0, a date two and a half
     * years back gives 2, and a date after now gives -1.
     */
    public static int yearsDiff(Calendar now, Calendar date) {
        int years = -1;
        Calendar diff = (Calendar)date.clone();
        while(!diff.after(now)) {
            diff.add(Calendar.YEAR, 1);
            ++years;
        }

        return years;
    }

    @SuppressWarnings("NonJREEmulationClassesInClientCode")
    public static String formatDayTimeSelection(final Context context, final int time) {
        final Calendar now = Calendar.getInstance();

        final Calendar selected = Calendar.getInstance();
        // Widening before the multiply matters: any time above 2,147,483 seconds would pass
        // Integer.MAX_VALUE as int milliseconds.
        final long timeInMillis = ((long)time) * DateUtils.SECOND_IN_MILLIS;
        selected.setTimeInMillis(timeInMillis);

        switch (daysDiff(now, selected)) {
            case -1:
                return String.format(Locale.GERMAN, "Gestern %02d:%02d", selected.get(Calendar.HOUR_OF_DAY), selected.get(Calendar.MINUTE));
            case 0:
                return String.format(Locale.GERMAN, "Heute %02d:%02d", selected.get(Calendar.HOUR_OF_DAY), selected.get(Calendar.MINUTE));
            case 1:
                return String.format(Locale.GERMAN, "Morgen %02d:%02d", selected.get(Calendar.HOUR_OF_DAY), selected.get(Calendar.MINUTE));
            default:
                // Subtracting Calendar.JANUARY and adding 1 turns the zero-based month into its
                // calendar number, so MONTH 2 prints as 03.
                return String.format(Locale.GERMAN, "%s %02d.%02d. %02d:%02d",
                                     context.getResources().getStringArray(R.array.dateDayShort)[DAY_OF_WEEK[selected.get(Calendar.DAY_OF_WEEK)]],
                                     selected.get(Calendar.DAY_OF_MONTH),
                                     selected.get(Calendar.MONTH)-Calendar.JANUARY+1,
                                     selected.get(Calendar.HOUR_OF_DAY),
                                     selected.get(Calendar.MINUTE));
        }
    }

    @SuppressWarnings("NonJREEmulationClassesInClientCode")
    public static String formatDayTimeSelection(final Context context, final int time, final Time timeIndex) {
        final Calendar now = Calendar.getInstance();

        final Calendar selected = Calendar.getInstance();
        final long timeInMillis = ((long)time) * DateUtils.SECOND_IN_MILLIS;
        selected.setTimeInMillis(timeInMillis);

        switch (daysDiff(now, selected)) {
            case -1:
                return String.format(Locale.GERMAN, "Gestern %02d:%02d", selected.get(Calendar.HOUR_OF_DAY), selected.get(Calendar.MINUTE));
            case 0:
                // timeIndex only changes the result for today's date.
                if (timeIndex == Time.Now) {
                    return "Jetzt";
                }
                else if (timeIndex == Time.Soon) {
                    return "Gleich";
                }
                else {
                    return String.format(Locale.GERMAN, "Heute %02d:%02d", selected.get(Calendar.HOUR_OF_DAY), selected.get(Calendar.MINUTE));
                }
            case 1:
                return String.format(Locale.GERMAN, "Morgen %02d:%02d", selected.get(Calendar.HOUR_OF_DAY), selected.get(Calendar.MINUTE));
            case 2:
                return String.format(Locale.GERMAN, "Übermorgen %02d:%02d", selected.get(Calendar.HOUR_OF_DAY), selected.get(Calendar.MINUTE));
            default:
                return String.format(Locale.GERMAN, "%s %02d.%02d. %02d:%02d",
                                     context.getResources().getStringArray(R.array.dateDayShort)[DAY_OF_WEEK[selected.get(Calendar.DAY_OF_WEEK)]],
                                     selected.get(Calendar.DAY_OF_MONTH),
                                     selected.get(Calendar.MONTH)-Calendar.JANUARY+1,
                                     selected.get(Calendar.HOUR_OF_DAY),
                                     selected.get(Calendar.MINUTE));
        }
    }

    @SuppressWarnings("NonJREEmulationClassesInClientCode")
    public static String formatDaySelection(final Context context, final int time, final Time timeIndex) {
        final Calendar now = Calendar.getInstance();

        final Calendar selected = Calendar.getInstance();
        final long timeInMillis = ((long)time) * DateUtils.SECOND_IN_MILLIS;
        selected.setTimeInMillis(timeInMillis);

        switch (daysDiff(now, selected)) {
            case -1:
                return String.format(Locale.GERMAN, "Gestern");
            case 0:
                return "Heute";
            case 1:
                return "Morgen";
            case 2:
                return "Übermorgen";
            default:
                return String.format(Locale.GERMAN, "%s %02d.%02d.",
                                     context.getResources().getStringArray(R.array.dateDayShort)[DAY_OF_WEEK[selected.get(Calendar.DAY_OF_WEEK)]],
                                     selected.get(Calendar.DAY_OF_MONTH),
                                     selected.get(Calendar.MONTH)-Calendar.JANUARY+1);
        }
    }

    /**
     * Has no relative labels: short weekday, then dateType directly after it with no space, then
     * day and month; timeIndex is not read.
     */
    public static String formatDaySelectionAllShort(final Context context, final int time, final Time timeIndex, final char dateType) {
        final Calendar selected = Calendar.getInstance();
        final long timeInMillis = ((long)time) * DateUtils.SECOND_IN_MILLIS;
        selected.setTimeInMillis(timeInMillis);

        return String.format(Locale.GERMAN, "%s%s %02d.%02d.",
                             context.getResources().getStringArray(R.array.dateDayShort)[DAY_OF_WEEK[selected.get(Calendar.DAY_OF_WEEK)]],
                             dateType != 0 ? dateType : "",
                             selected.get(Calendar.DAY_OF_MONTH),
                             selected.get(Calendar.MONTH)-Calendar.JANUARY+1);
    }

    public static String formatDaySelectionAllShort(final Context context, final int time, final Time timeIndex) {
        // (char)0 means no suffix after the weekday.
        return formatDaySelectionAllShort(context, time, timeIndex, (char)0);
    }

    @SuppressWarnings("NonJREEmulationClassesInClientCode")
    public static String formatTimeHoursAndMinutes(final long timestamp) {
        final Calendar selected = Calendar.getInstance();
        selected.setTimeInMillis(timestamp);
        return String.format(Locale.GERMAN, "%02d:%02d", selected.get(Calendar.HOUR_OF_DAY), selected.get(Calendar.MINUTE));
    }

    public static String getStringDayShortFromCalendar(final Context context, final Calendar calendar) {
        // Reads the weekday from the given calendar as it is set, including its own time zone.
        return context.getResources().getStringArray(R.array.dateDayShort)[DAY_OF_WEEK[calendar.get(Calendar.DAY_OF_WEEK)]];
    }

    /**
     * Full form with a period after the weekday abbreviation, a four-digit year and the clock
     * time; timeIndex is not read.
     */
    public static String formatDayDateTimeSelection(final Context context, final int time, final Time timeIndex) {
        final Calendar selected = Calendar.getInstance();
        final long timeInMillis = ((long)time) * DateUtils.SECOND_IN_MILLIS;
        selected.setTimeInMillis(timeInMillis);
        return String.format(Locale.GERMAN, "%s. %02d.%02d.%04d %02d:%02d",
                             context.getResources().getStringArray(R.array.dateDayShort)[DAY_OF_WEEK[selected.get(Calendar.DAY_OF_WEEK)]],
                             selected.get(Calendar.DAY_OF_MONTH),
                             selected.get(Calendar.MONTH)-Calendar.JANUARY+1,
                             selected.get(Calendar.YEAR),
                             selected.get(Calendar.HOUR_OF_DAY),
                             selected.get(Calendar.MINUTE));
    }

    /**
     * Same layout with a comma after the weekday and no clock time; timeIndex is not read.
     */
    public static String formatDayDateSelection(final Context context, final int time, final Time timeIndex) {
        final Calendar selected = Calendar.getInstance();
        final long timeInMillis = ((long)time) * DateUtils.SECOND_IN_MILLIS;
        selected.setTimeInMillis(timeInMillis);
        return String.format(Locale.GERMAN, "%s, %02d.%02d.%04d",
                             context.getResources().getStringArray(R.array.dateDayShort)[DAY_OF_WEEK[selected.get(Calendar.DAY_OF_WEEK)]],
                             selected.get(Calendar.DAY_OF_MONTH),
                             selected.get(Calendar.MONTH)-Calendar.JANUARY+1,
                             selected.get(Calendar.YEAR));
    }

    @SuppressWarnings("NonJREEmulationClassesInClientCode")
    public static String formatDayDateSelectionSimple(final int time) {
        final Calendar selected = Calendar.getInstance();
        final long timeInMillis = ((long)time) * DateUtils.SECOND_IN_MILLIS;
        selected.setTimeInMillis(timeInMillis);
        return String.format(Locale.GERMAN, "%04d-%02d-%02d",
                             selected.get(Calendar.YEAR),
                             selected.get(Calendar.MONTH)-Calendar.JANUARY+1,
                             selected.get(Calendar.DAY_OF_MONTH));
    }

    @SuppressWarnings("NonJREEmulationClassesInClientCode")
    public static int getStartOfDay(final int time) {
        final Calendar selected = Calendar.getInstance();
        final long timeInMillis = ((long)time) * DateUtils.SECOND_IN_MILLIS;
        selected.setTimeInMillis(timeInMillis);
        selected.set(Calendar.HOUR_OF_DAY, 0);
        selected.clear(Calendar.MINUTE);
        selected.clear(Calendar.SECOND);
        return (int)(selected.getTimeInMillis() / DateUtils.SECOND_IN_MILLIS);
    }

    /**
     * Determines the day-time for a broadcast to be displayed in the highlights.
     * This is normally 5:59 on the broadcast day. But with the exception,
     * that a broadcast could occur before 6 am: then the time will be 5:59
     * from the broadcast day before.
     *
     * @param time
     *            The time of the broadcast.
     * @return The time in seconds.
     */
    @SuppressWarnings("NonJREEmulationClassesInClientCode")
    public static int getDayTimeForHighlights(final int time) {
        final Calendar selected = Calendar.getInstance();
        final long timeInMillis = ((long) time) * DateUtils.SECOND_IN_MILLIS;
        selected.setTimeInMillis(timeInMillis);
        // Early-morning broadcasts count toward the previous day: 02:30 maps to 05:59 of the day
        // before, while 20:15 maps to 05:59 of the same day.
        if (selected.get(Calendar.HOUR_OF_DAY) < 6) {
            selected.add(Calendar.DAY_OF_YEAR, -1);
        }

        selected.set(Calendar.HOUR_OF_DAY, 5);
        selected.set(Calendar.MINUTE, 59);
        selected.clear(Calendar.SECOND);
        return (int) (selected.getTimeInMillis() / DateUtils.SECOND_IN_MILLIS);
    }

    /**
     * Determines the start-time for a broadcast to be displayed in the highlights.
     * This is normally 5:59 on the broadcast day.
     *
     * @param time
     *            The time of the broadcast.
     * @return The time in seconds.
     */
    @SuppressWarnings("NonJREEmulationClassesInClientCode")
    public static int getStartTimeForHighlights(final int time) {
        final Calendar selected = Calendar.getInstance();
        final long timeInMillis = ((long) time) * DateUtils.SECOND_IN_MILLIS;
        selected.setTimeInMillis(timeInMillis);
        // No day shift here, so a 02:30 broadcast gives 05:59 of the same day, which is later than
        // the broadcast.
        selected.set(Calendar.HOUR_OF_DAY, 5);
        selected.set(Calendar.MINUTE, 59);
        selected.clear(Calendar.SECOND);
        return (int) (selected.getTimeInMillis() / DateUtils.SECOND_IN_MILLIS);
    }

    /**
     * Equal strings, including two nulls, are the same day. Otherwise each string must parse as a
     * date or a date-time; one that parses as neither makes the result false.
     */
    public static boolean isSameDay(@Nullable final String d1, @Nullable final String d2) {
        if (TextUtils.equals(d1, d2)) {
            return true;
        }
        if (TextUtils.isEmpty(d1) || TextUtils.isEmpty(d2)) {
            return false;
        }

        SimpleDateFormat simpleDateFormat;
        Date date1 = null;

        try {
            // parse reads only a prefix, so a date-time string also parses with the date pattern.
            // The round-trip check rejects it because reformatting drops the time, and the second
            // pattern takes over. The same check rejects fields that lenient parsing would roll
            // over, such as month 13.
            simpleDateFormat = new SimpleDateFormat(CalendarUtil.DATE_FORMAT, Locale.ENGLISH);
            date1 = simpleDateFormat.parse(d1);
            if (!d1.equals(simpleDateFormat.format(date1))) {
                date1 = null;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (date1 == null) {
            try {
                simpleDateFormat = new SimpleDateFormat(CalendarUtil.DATE_TIME_FORMAT, Locale.ENGLISH);
                date1 = simpleDateFormat.parse(d1);
                if (!d1.equals(simpleDateFormat.format(date1))) {
                    date1 = null;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        if (date1 == null) {
            Log.w(CalendarUtil.class, "Invalid date format for parsing!");
            return false;
        }

        Date date2 = null;

        try {
            simpleDateFormat = new SimpleDateFormat(CalendarUtil.DATE_FORMAT, Locale.ENGLISH);
            date2 = simpleDateFormat.parse(d2);
            if (!d2.equals(simpleDateFormat.format(date2))) {
                date2 = null;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (date2 == null) {
            try {
                simpleDateFormat = new SimpleDateFormat(CalendarUtil.DATE_TIME_FORMAT, Locale.ENGLISH);
                date2 = simpleDateFormat.parse(d2);
                if (!d2.equals(simpleDateFormat.format(date2))) {
                    date2 = null;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        if (date2 == null) {
            Log.w(CalendarUtil.class, "Invalid date format for parsing!");
            return false;
        }

        // Zeroing the time of day in the default zone makes two stamps on the same calendar day
        // compare equal.
        final Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        cal1.set(Calendar.MILLISECOND, 0);
        cal1.set(Calendar.SECOND, 0);
        cal1.set(Calendar.MINUTE, 0);
        cal1.set(Calendar.HOUR_OF_DAY, 0);

        final Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        cal2.set(Calendar.MILLISECOND, 0);
        cal2.set(Calendar.SECOND, 0);
        cal2.set(Calendar.MINUTE, 0);
        cal2.set(Calendar.HOUR_OF_DAY, 0);

        return cal2.getTimeInMillis() == cal1.getTimeInMillis();
    }

    @SuppressWarnings("NonJREEmulationClassesInClientCode")
    @Nullable
    public static String formatDayDayOfMonthMonthFrom(@NonNull final Context context, @Nullable final String d) {
        if (TextUtils.isEmpty(d)) {
            return null;
        }

        SimpleDateFormat simpleDateFormat;
        Date date = null;

        try {
            simpleDateFormat = new SimpleDateFormat(CalendarUtil.DATE_FORMAT, Locale.ENGLISH);
            date = simpleDateFormat.parse(d);
            if (!d.equals(simpleDateFormat.format(date))) {
                date = null;
            }
        } catch (ParseException e) {
        }

        if (date == null) {
            try {
                simpleDateFormat = new SimpleDateFormat(CalendarUtil.DATE_TIME_FORMAT, Locale.ENGLISH);
                date = simpleDateFormat.parse(d);
                if (!d.equals(simpleDateFormat.format(date))) {
                    date = null;
                }
            } catch (ParseException e) {
            }
        }

        if (date == null) {
            Log.w(CalendarUtil.class, "Invalid date format for parsing!");
            return null;
        }

        final Calendar cal0 = Calendar.getInstance();
        cal0.setTimeInMillis(System.currentTimeMillis());
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // Year must match too; day of year alone would also match the same day in another year.
        if (cal0.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR)
                && cal0.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) {
            return "Heute";
        }

        int calDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        int calMonth = cal.get(Calendar.MONTH);
        int calDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

        return String.format(Locale.GERMAN, "%s, %02d. %s",
                             context.getResources().getStringArray(R.array.dateDay)[DAY_OF_WEEK[calDayOfWeek]],
                             calDayOfMonth,
                             context.getResources().getStringArray(R.array.dateMonthShort)[MONTH[calMonth]]);
    }

    @SuppressWarnings("NonJREEmulationClassesInClientCode")
    @Nullable
    public static String formatHourFrom(@Nullable final String d) {
        if (TextUtils.isEmpty(d)) {
            return null;
        }

        SimpleDateFormat simpleDateFormat;
        Date date = null;

        try {
            simpleDateFormat = new SimpleDateFormat(CalendarUtil.DATE_FORMAT, Locale.ENGLISH);
            date = simpleDateFormat.parse(d);
            if (!d.equals(simpleDateFormat.format(date))) {
                date = null;
            }
        } catch (ParseException e) {
        }

        if (date == null) {
            try {
                simpleDateFormat = new SimpleDateFormat(CalendarUtil.TIME_FORMAT, Locale.ENGLISH);
                date = simpleDateFormat.parse(d);
                if (!d.equals(simpleDateFormat.format(date))) {
                    date = null;
                }
            } catch (ParseException e) {
            }
        }

        if (date == null) {
            try {
                simpleDateFormat = new SimpleDateFormat(CalendarUtil.DATE_TIME_FORMAT, Locale.ENGLISH);
                date = simpleDateFormat.parse(d);
                if (!d.equals(simpleDateFormat.format(date))) {
                    date = null;
                }
            } catch (ParseException e) {
            }
        }

        if (date == null) {
            Log.w(CalendarUtil.class, "Invalid date format for parsing!");
            return null;
        }

        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        int calHourOfDay = cal.get(Calendar.HOUR_OF_DAY);

        // %s prints the int without padding, so 9 gives "9 Uhr" rather than "09 Uhr".
        return String.format(Locale.GERMAN, "%s Uhr", calHourOfDay);
    }
}
