/*
 * Feeds a spinner with filter strings for a theater's movies, where a type value decides how each
 * string is shown: as a day with its date, as an hour, or as empty text. setData swaps in a new
 * list only when its type or contents differ, and getPositionFrom maps a stored string back to its
 * row. Each view carries the raw string as its tag, and the drop-down reuses the same view.
 */
package de.evlator.klack.model.cinema;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.evlator.util.CalendarUtil;
import de.evlator.util.Helper;
import de.jalvevia.R;

import java.util.ArrayList;
import java.util.Arrays;

public class TheaterDetailsMovieFilterAdapter extends BaseAdapter {

    @NonNull
    private ArrayList<String> aItems = new ArrayList<>();

    static final int TYPE_NONE = 0;
    static final int TYPE_DATE = 1;
    static final int TYPE_TIME = 2;

    /**
     * One of the TYPE_ constants; TYPE_NONE rows get an empty title.
     */
    private int aType = TYPE_NONE;

    public void setData(@Nullable ArrayList<String> items, int type) {
        // Null is treated as an empty list, so aItems never becomes null.
        if (items == null) {
            items = new ArrayList<>();
        }

        // Compares element by element in order, so a new list with the same strings and the same
        // type skips the notify; on a change the caller's list object itself is kept.
        if ((aType != type) || !Arrays.equals(aItems.toArray(), items.toArray())) {
            aItems = items;
            aType = type;

            notifyDataSetChanged();
        }
    }

    int getPositionFrom(@Nullable String item) {
        // Null or empty text gives -1; otherwise the result is the first index of an equal string,
        // or -1 if there is none.
        return !TextUtils.isEmpty(item)
                ? aItems.indexOf(item)
                : -1;
    }

    @Override
    public int getCount() {
        return aItems.size();
    }

    @Override
    public String getItem(int position) {
        // Past the end gives null, which the date and hour formatting in getView then receive.
        return (aItems.size() > position)
                ? aItems.get(position)
                : null;
    }

    @Override
    public long getItemId(int position) {
        return (aItems.size() > position)
                ? position
                : -1;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.movie_filter_spinner_item, parent, false);
        }

        View titleView = view.findViewById(R.id.item_title);
        String item = getItem(position);
        String title = "";
        if (titleView instanceof TextView) {
            // TYPE_DATE formats the string as a day and date. TYPE_TIME shows the literal all-day
            // entry unchanged and formats any other string as an hour, and a null result shows as
            // empty text.
            if (aType == TYPE_DATE) {
                title = Helper.selectNotNull(CalendarUtil.formatDayDayOfMonthMonthFrom(parent.getContext(),
                        item), "");
            } else if (aType == TYPE_TIME) {
                if (TextUtils.equals("Ganzer Tag", item)) {
                    title = "Ganzer Tag";
                } else {
                    title = Helper.selectNotNull(CalendarUtil.formatHourFrom(item), "");
                }
            }
            ((TextView) titleView).setText(title);
        }

        // The tag is the raw string, not the formatted title.
        view.setTag(item);
        return view;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        // Drop-down rows use the same layout and binding as the closed spinner.
        return getView(position, view, parent);
    }
}
