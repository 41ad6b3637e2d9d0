/*
 * Lets the user pick a day within a 17-day window plus an hour and minute on three wheels, and
 * reports the result to one listener. Day index 3 is the day of aTimeIn, the moment the view was
 * built, so the window covers three days before it and thirteen after. getSelectedTimeInMillis and
 * setSelectedTimeInMillis convert between an epoch time and wheel positions relative to that day.
 * aTimeOut caches a confirmed result, and -1 there means the wheels are the source.
 */
package de.evlator.ui;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;

import com.androidqa.WheelView;

import de.evlator.teleepg.base.R;
import de.evlator.util.CalendarUtil;

import java.util.Calendar;

public class DateTimePickerView extends FrameLayout {

	/**
	 * The confirmed time handed to the listener, or -1 while none is set.
	 */
	private long aTimeOut = -1L;
	/**
	 * Reference moment for the day wheel; it is not reassigned after construction.
	 */
	private long aTimeIn = System.currentTimeMillis();
	private OnDateTimePickedListener aOnDateTimePickedListener;

	public interface OnDateTimePickedListener {
		void onDateTimePicked(DateTimePickerView view, long selected);
	}

	public DateTimePickerView(Context context) {
		this(context, null);
	}

	public DateTimePickerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DateTimePickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		inflate(getContext(), R.layout.popup_datetimepicker, this);

		CharSequence[] values = new CharSequence[17];

		values[3] = "Heute";

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(aTimeIn);
		calendar.add(Calendar.DAY_OF_YEAR, -3);

		// The label formatter takes seconds, hence the division; each pass advances one calendar
		// day, starting three days back.
		for (int i = 0; i < values.length; i++) {
			values[i] = CalendarUtil.formatDaySelection(getContext(), (int) (calendar.getTimeInMillis() / DateUtils.SECOND_IN_MILLIS), null);
			calendar.add(Calendar.DAY_OF_YEAR, 1);
		}

		OnClickListener onClick = new OnClickListener() {
			public void onClick(View v) {
				// Resetting first makes getSelectedTimeInMillis read the wheels instead of
				// returning an earlier confirmed value.
				aTimeOut = -1L;
				aTimeOut = getSelectedTimeInMillis();
				fireOnDateTimePicked();
			}
		};

		WheelView view = getWheel(R.id.date);
		view.setViewAdapter(new ArrayWheelAdapter<CharSequence>(values));
		// All 17 day entries are visible at once, while the hour and minute wheels show two each.
		view.setVisibleItems(view.getViewAdapter().getItemsCount());
		view.setOnClickListener(onClick);
		// Preselects the day of aTimeIn.
		setWheelValue(R.id.date, 3);

		view = getWheel(R.id.hour);
		view.setViewAdapter(new NumericWheelAdapter(0, 23, "%02d"));
		view.setVisibleItems(2);
		view.setOnClickListener(onClick);

		view = getWheel(R.id.minute);
		view.setViewAdapter(new NumericWheelAdapter(0, 59, "%02d"));
		view.setVisibleItems(2);
		view.setOnClickListener(onClick);

		View button = findViewById(R.id.submit);

		if (button != null) {
			button.setOnClickListener(onClick);
		}

		if (aTimeOut != -1) {
			setSelectedTimeInMillis(aTimeOut);
		}
	}

	private WheelView getWheel(int id) {
		return (WheelView) findViewById(id);
	}

	private int getWheelValue(int id) {
		return getWheel(id).getCurrentItem();
	}

	private void setWheelValue(int id, int value) {
		getWheel(id).setCurrentItem(value);
	}

	@SuppressWarnings("deprecation")
	public long getSelectedTimeInMillis() {
		if (aTimeOut != -1) {
			return aTimeOut;
		}

		Calendar C = Calendar.getInstance();
		C.setTimeInMillis(aTimeIn);
		C.clear(Calendar.SECOND);
		C.clear(Calendar.MILLISECOND);

		// Example: date index 5, hour 14 and minute 30 give 14:30:00.000 on the day two days after
		// aTimeIn's day.
		C.add(Calendar.DAY_OF_YEAR, getWheelValue(R.id.date) - 3);
		C.set(Calendar.HOUR_OF_DAY, getWheelValue(R.id.hour));
		C.set(Calendar.MINUTE, getWheelValue(R.id.minute));

		return C.getTimeInMillis();
	}

	@SuppressWarnings("deprecation")
	public void setSelectedTimeInMillis(long timeMillis) {

		Calendar C = Calendar.getInstance();
		C.setTimeInMillis(timeMillis);

		int hour = C.get(Calendar.HOUR_OF_DAY);
		int minute = C.get(Calendar.MINUTE);

		setWheelValue(R.id.hour, hour);
		setWheelValue(R.id.minute, minute);

		// HOUR, HOUR_OF_DAY and AM_PM are cleared so the calendar resolves to midnight.
		C.clear(Calendar.MILLISECOND);
		C.clear(Calendar.AM_PM);
		C.clear(Calendar.SECOND);
		C.clear(Calendar.HOUR);
		C.clear(Calendar.HOUR_OF_DAY);
		C.clear(Calendar.MINUTE);

		timeMillis = C.getTimeInMillis();

		C.setTimeInMillis(aTimeIn);
		C.clear(Calendar.MILLISECOND);
		C.clear(Calendar.AM_PM);
		C.clear(Calendar.SECOND);
		C.clear(Calendar.HOUR);
		C.clear(Calendar.HOUR_OF_DAY);
		C.clear(Calendar.MINUTE);

		// Rounding absorbs days of 23 or 25 hours around clock changes; a target of tomorrow gives
		// a difference of 1 and index 4.
		setWheelValue(R.id.date, 3 + (int) Math.round((timeMillis - C.getTimeInMillis()) / 86400000.0));

		// Makes later reads come from the updated wheels.
		aTimeOut = -1;
	}

	public void setOnDateTimePickedListener(OnDateTimePickedListener onDateTimePickedListener) {
		aOnDateTimePickedListener = onDateTimePickedListener;
	}

	private void fireOnDateTimePicked() {
		if (aOnDateTimePickedListener != null) {
			// The listener receives aTimeOut, which the click handler sets just before this call.
			aOnDateTimePickedListener.onDateTimePicked(this, aTimeOut);
		}
	}

	public void setTimeVisibility(int visibility) {
		View v = findViewById(R.id.time);

		if (v != null) {
			v.setVisibility(visibility);
		}
	}

	/**
	 * Adapters that render wheel items with the item_datetime layout.
	 */
	class ArrayWheelAdapter<T> extends com.androidqa.ArrayWheelAdapter<T> {
		public ArrayWheelAdapter(T... items) {
			super(items);
			setItemResource(R.layout.item_datetime);
		}
	}

	private class NumericWheelAdapter extends com.androidqa.NumericWheelAdapter {
		public NumericWheelAdapter(int minValue, int maxValue, String pattern) {
			super(minValue, maxValue, pattern);
			setItemResource(R.layout.item_datetime);
		}
	}
}
