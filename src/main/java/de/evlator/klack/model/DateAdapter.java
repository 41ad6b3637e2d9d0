/*
 * Offers 14 consecutive days starting today as drop-down items. Items and ids are the current time
 * plus pos days in milliseconds, recomputed on each call. The first three rows are labelled with
 * relative words. Later rows use a short weekday name from a resource array indexed from Monday,
 * followed by the day and month.
 */
package de.evlator.klack.model;

import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.evlator.ui.util.ViewUtil;
import de.evlator.util.CalendarUtil;
import de.jalvevia.R;

import java.util.Calendar;

public class DateAdapter extends BaseAdapter {
	/**
	 * For June 3 this yields " 3.6."; the leading space separates it from the weekday.
	 */
	private final static String FORMAT_DAY = " d.M.";

	@Override
	public int getCount() {
		return 14;
	}

	@Override
	public Object getItem(int aPos) {
		Calendar aCal = Calendar.getInstance();
		aCal.add(Calendar.DAY_OF_YEAR, aPos);
		// Recomputed from the current time on each call, so the same position yields a later value
		// each time.
		return aCal.getTimeInMillis();
	}

	@Override
	public long getItemId(int aPos) {
		Calendar aCal = Calendar.getInstance();
		aCal.add(Calendar.DAY_OF_YEAR, aPos);
		return aCal.getTimeInMillis();
	}

	@Override
	public View getView(int aPos, View aView, ViewGroup aParent) {
		if (aView == null) {
			aView = View.inflate(aParent.getContext(), R.layout.dropdownitem, null);
		}
		// Uses the first TextView found in the inflated or recycled layout.
		TextView aDate = ViewUtil.findViewByClass(aView, TextView.class);

		if (aPos == 0) {
			// Heute
			aDate.setText("Heute");
		} else if (aPos == 1) {
			// Morgen
			aDate.setText("Morgen");
		} else if (aPos == 2) {
			// Übermorgen
			aDate.setText("Übermorgen");
		} else {
			Calendar aCalendar = Calendar.getInstance();
			aCalendar.add(Calendar.DAY_OF_YEAR, aPos);
			aDate.setText(aParent
					.getContext()
					.getResources()
					.getStringArray(R.array.dateDayShort)[CalendarUtil
							.getDayOfWeekStartingMonday(aCalendar.getTimeInMillis())]
					+ DateFormat.format(FORMAT_DAY, aCalendar).toString());
		}
		return aView;
	}

}
