/*
 * Parses the cinema configuration response: an image server string, lists of categories, sort
 * fields, theaters, locations and regions, and an optional date range that becomes one date filter
 * per day. onProcess fills the lists in that order, and the package-visible getters hand them out
 * afterwards. Each entry goes through a factory and is skipped when the factory returns null. Any
 * exception, including a missing required array, is logged and sets FailureProcessing, and lists
 * filled before that point keep their entries.
 */
package de.evlator.gong.model.session;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Size;
import android.text.TextUtils;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.cinema.CinemaFilter;
import de.evlator.gong.model.cinema.DateFilter;
import de.evlator.gong.model.cinema.Location;
import de.evlator.gong.model.cinema.Region;
import de.evlator.gong.model.cinema.Theater;
import de.evlator.gong.model.onDemand.Category;
import de.evlator.gong.model.onDemand.FilterBase;
import de.evlator.gong.model.onDemand.SortField;
import de.evlator.io.StreamUtil;
import de.evlator.net.http.HttpClientTask;
import de.evlator.net.http.HttpClientTaskState;
import de.evlator.util.CalendarUtil;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Task to get filters, theaters, locations, regions.
 *
 */
class SessionTaskGetCinemaData extends HttpClientTask {

    private static final String PROP_CATEGORIES = "filters";
    private static final String PROP_SORT_FIELDS = "sortFields";
    private static final String PROP_THEATERS = "theaters";
    private static final String PROP_IMAGE_SERVER = "imageServer";
    private static final String PROP_LOCATION = "locations";
    private static final String PROP_REGION = "regions";
    private static final String PROP_DATE_RANGE = "dateRange";

    /**
     * Pattern for the dateRange min and max strings. getDateFromString accepts a string only when
     * it matches this pattern exactly.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Empty rather than null when the imageServer key is absent, because optString without a
     * fallback returns an empty string.
     */
    private String                     outImageServer;
    /**
     * Raw min and max strings from dateRange. They are null when the object or key is absent, and
     * they are kept even when they fail to parse.
     */
    private String                     outDateRangeMin;
    private String                     outDateRangeMax;
    @NonNull
    private ArrayList<FilterBase> outCategories   = new ArrayList<>();
    @NonNull
    private ArrayList<FilterBase> outSortFields   = new ArrayList<>();
    @NonNull
    private ArrayList<Theater>    outTheaters     = new ArrayList<>();
    /**
     * Gets one cinema filter per theater entry that parsed as a Theater and also parsed as a
     * filter, so it never holds more entries than outTheaters.
     */
    @NonNull
    private ArrayList<FilterBase> outCinemaFilter = new ArrayList<>();
    @NonNull
    private ArrayList<FilterBase> outLocations    = new ArrayList<>();
    @NonNull
    private ArrayList<FilterBase> outRegions      = new ArrayList<>();
    /**
     * Holds one DateFilter per calendar day from the range's min day to its max day, both
     * inclusive, and stays empty when no usable range was sent.
     */
    @NonNull
    private ArrayList<FilterBase> outDates        = new ArrayList<>();

    private String aOutMessage;

    @Override
    public void onProcess(final InputStream pInputStream) throws IOException {
        try {
            final JSONObject jsonObject = new JSONObject(StreamUtil.getContent(pInputStream));

            outImageServer = jsonObject.optString(PROP_IMAGE_SERVER);

            // getJSONArray throws when the key is missing or is not an array, which ends parsing
            // through the catch below. The same holds for every required array that follows.
            JSONArray jsonArray = jsonObject.getJSONArray(PROP_CATEGORIES);
            if (jsonArray.length() > 0) {
                for (int i = 0, n = jsonArray.length(); i < n; ++i) {
                    Category o = Category.fromObjectNoThrow(jsonArray.getJSONObject(i));
                    if (o != null)
                        outCategories.add(o);
                }
            }

            jsonArray = jsonObject.getJSONArray(PROP_SORT_FIELDS);
            if (jsonArray.length() > 0) {
                for (int i = 0, n = jsonArray.length(); i < n; ++i) {
                    SortField o = SortField.fromObjectNoThrow(jsonArray.getJSONObject(i));
                    if (o != null)
                        outSortFields.add(o);
                }
            }

            jsonArray = jsonObject.getJSONArray(PROP_THEATERS);
            if (jsonArray.length() > 0) {
                for (int i = 0, n = jsonArray.length(); i < n; ++i) {
                    Theater t = Theater.fromJson(jsonArray.getJSONObject(i));
                    if (t != null) {
                        outTheaters.add(t);
                        // The same JSON object is read a second time as a cinema filter, and only
                        // after it became a Theater.
                        CinemaFilter cf = CinemaFilter.fromObjectNoThrow(jsonArray.getJSONObject(i));
                        if (cf != null)
                            outCinemaFilter.add(cf);
                    }
                }
            }

            jsonArray = jsonObject.getJSONArray(PROP_LOCATION);
            if (jsonArray.length() > 0) {
                for (int i = 0, n = jsonArray.length(); i < n; ++i) {
                    Location l = Location.fromObjectNoThrow(jsonArray.getJSONObject(i));
                    if (l != null)
                        outLocations.add(l);
                }
            }

            jsonArray = jsonObject.getJSONArray(PROP_REGION);
            if (jsonArray.length() > 0) {
                for (int i = 0, n = jsonArray.length(); i < n; ++i) {
                    Region r = Region.fromObjectNoThrow(jsonArray.getJSONObject(i));
                    if (r != null)
                        outRegions.add(r);
                }
            }

            // dateRange is optional: optJSONObject returns null when it is absent, and the date
            // list then stays empty.
            JSONObject dateRangeObject = jsonObject.optJSONObject(PROP_DATE_RANGE);

            if (dateRangeObject != null) {
                outDateRangeMin = dateRangeObject.optString("min", null);
                outDateRangeMax = dateRangeObject.optString("max", null);

                if (!TextUtils.isEmpty(outDateRangeMax) && !TextUtils.isEmpty(outDateRangeMin)) {
                    Date tempdDateRangeMin = getDateFromString(outDateRangeMin);
                    Date tempDateRangeMax = getDateFromString(outDateRangeMax);
                    // before() is strict, so a min equal to or after max produces no date filters
                    // at all.
                    if (tempdDateRangeMin != null && tempDateRangeMax != null && tempdDateRangeMin.before(tempDateRangeMax)) {
                        Context context = AbstractApplication.getInstance().getApplicationContext();
                        // Start, today and end are each truncated to local midnight, so they can
                        // be compared by milliseconds and stepped by whole days. For example, a
                        // min at 18:00 and a max at 02:00 two days later give three days.
                        Calendar startDate = Calendar.getInstance(TimeZone.getDefault());
                        startDate.setTime(tempdDateRangeMin);
                        startDate.set(Calendar.HOUR_OF_DAY, 0);
                        startDate.set(Calendar.MINUTE, 0);
                        startDate.set(Calendar.MILLISECOND, 0);
                        startDate.set(Calendar.SECOND, 0);

                        // Today's midnight is computed once, so the loop can label the matching
                        // day Heute instead of using the short CalendarUtil label.
                        Calendar currentDate = Calendar.getInstance(TimeZone.getDefault());
                        currentDate.setTimeInMillis(System.currentTimeMillis());
                        currentDate.set(Calendar.MILLISECOND, 0);
                        currentDate.set(Calendar.MINUTE, 0);
                        currentDate.set(Calendar.HOUR_OF_DAY, 0);
                        currentDate.set(Calendar.SECOND, 0);

                        Calendar endDate = Calendar.getInstance(TimeZone.getDefault());
                        endDate.setTime(tempDateRangeMax);
                        endDate.set(Calendar.HOUR_OF_DAY, 0);
                        endDate.set(Calendar.MINUTE, 0);
                        endDate.set(Calendar.MILLISECOND, 0);
                        endDate.set(Calendar.SECOND, 0);

                        // Inclusive loop that runs while the current day's midnight is not after
                        // the end day's midnight.
                        while (startDate.getTimeInMillis() <= endDate.getTimeInMillis()) {
                            // Both CalendarUtil formatters receive the day as Unix seconds. The
                            // first result becomes the filter's first argument, and the second
                            // result, or Heute for today, becomes its second.
                            FilterBase filter = DateFilter.newInstance(CalendarUtil.formatDayDateSelectionSimple((int) (startDate.getTimeInMillis() / 1000L)), startDate.getTimeInMillis() == currentDate.getTimeInMillis() ? "Heute" : CalendarUtil.formatDaySelectionAllShort(context, (int) (startDate.getTimeInMillis() / 1000L), null, ','));
                            if (filter != null) {
                                outDates.add(filter);
                            }
                            // Adding a calendar day rather than a fixed number of milliseconds
                            // keeps the value at midnight across daylight saving changes.
                            startDate.add(Calendar.DAY_OF_YEAR, 1);
                        }
                    }
                }
            }

        } catch (Throwable pThrowable) {
            // onProcess returns normally after this, so the error state is the only sign to
            // callers that the lists may be incomplete.
            Log.e(this, pThrowable);
            setErrorState(HttpClientTaskState.FailureProcessing);
        }
    }

    /**
     * Parses strDate with DATE_FORMAT and returns the result only when formatting it gives back
     * the identical string. Otherwise, or on a ParseException, it returns null.
     */
    private static Date getDateFromString(final @NonNull @Size(min = 1L) String strDate) {
        Date date = null;
        try {
            // Created per call with a fixed English locale, so parsing and formatting do not
            // depend on the device locale.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
            Date returnDate = simpleDateFormat.parse(strDate);

            // The round trip rejects input that lenient parsing accepts but alters. Examples are a
            // day past the end of its month, which rolls into the next month, or a field without
            // its leading zero.
            if (strDate.equals(simpleDateFormat.format(returnDate)))
                date = returnDate;

        } catch (ParseException ex) {
            ex.printStackTrace(); //Date format & Date String did not match
        }
        return date;
    }

    String getMessage() {
        return aOutMessage;
    }

    String getImageServer() {
        return outImageServer;
    }

    /**
     * Returns the task's own list, not a copy, so a caller's changes are seen by later calls; the
     * same holds for every list getter below.
     */
    @NonNull
    ArrayList<FilterBase> getCategories() {
        return outCategories;
    }

    @NonNull
    ArrayList<FilterBase> getSortFields() {
        return outSortFields;
    }

    @NonNull
    ArrayList<FilterBase> getRegions() {
        return outRegions;
    }

    @NonNull
    ArrayList<FilterBase> getLocations() {
        return outLocations;
    }

    @NonNull
    ArrayList<FilterBase> getDates() {
        return outDates;
    }

    @NonNull
    ArrayList<FilterBase> getCinemaFilters() {
        return outCinemaFilter;
    }

    @NonNull
    ArrayList<Theater> getTheaters() {
        return outTheaters;
    }

    String getDateRangeMin() {
        return outDateRangeMin;
    }

    String getDateRangeMax() {
        return outDateRangeMax;
    }

}
