/*
 * Supplies a fixed list of eight Time values to an AdapterView, one text row per value. Item ids
 * are the enum ordinals, so they are stable, and indexOf turns a Time back into a position.
 */
package de.evlator.klack.model;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.evlator.gong.model.Time;
import de.evlator.ui.util.ViewUtil;
import de.jalvevia.R;

public class TimeAdapter extends BaseAdapter {

	/**
	 * Display order of the rows; getItem, getCount and indexOf all read this array.
	 */
	private static final Time[] values = { Time.Now, Time.Soon, Time.PrimeTime, Time.NightTime,
			Time.Tomorrow, Time.DayAfterTomorrow, Time.Yesterday, Time.OtherDateTime };

	@Override
	public int getCount() {
		return values.length;
	}

	@Override
	public Time getItem(int position) {
		return values[position];
	}

	@Override
	public long getItemId(int position) {
		return values[position].ordinal();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null)
			view = View.inflate(parent.getContext(), R.layout.dropdownitem_time, null);
		final Time time = getItem(position);
		// The tag remembers which Time a recycled view last showed, so the text is set only when
		// the Time changes.
		if (view.getTag() != time) {
			ViewUtil.findViewByClass(view, TextView.class).setText(time.toString());
			view.setTag(time);
		}

		return view;
	}

    /**
     * Returns the row of the given time, or -1 when it is not in the list; for example, Tomorrow
     * gives 4.
     */
    public static int indexOf(Time time) {
        for (int i = 0; i < values.length; ++i) {
            if (values[i] == time) {
                return i;
            }
        }
        return -1;
    }
}
