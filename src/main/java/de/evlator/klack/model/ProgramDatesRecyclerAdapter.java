/*
 * Provides a fixed row of selectable days for a RecyclerView, running from a number of past days
 * through today and onward. The list is computed once in the constructor from the session's
 * past-day count and never rebuilt, so it stays anchored to the day the adapter was created. Each
 * day carries a display text and a timestamp in seconds set to 05:30 local time, which is also the
 * key setSelection matches on. A tap on a row's text walks up the Context chain to the hosting
 * AbstractKlackActivity and passes it the clicked view's tag as the selected day.
 */
package de.evlator.klack.model;

import android.content.Context;
import android.content.ContextWrapper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.gong.app.AbstractKlackActivity;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.ui.TextView;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.CalendarUtil;
import de.jalvevia.R;

import java.util.Calendar;

public class ProgramDatesRecyclerAdapter extends RecyclerView.Adapter<ProgramDatesRecyclerAdapter.ViewHolder>
{
	/**
	 * One visible day: the label shown and its 05:30 timestamp in epoch seconds.
	 */
	private class DayData
	{
		String text;
		int time;
	}

	private static class DateClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View aView)
		{
			Context lContext = aView.getContext();

			while (lContext != null)
			{
				if (lContext instanceof AbstractKlackActivity)
				{
					final Integer lTime = (Integer) aView.getTag();

					((AbstractKlackActivity) lContext).onCalendarDaySelected(lTime);
					return;
				}
				else if (lContext instanceof ContextWrapper)
				{
					lContext = ((ContextWrapper) lContext).getBaseContext();
				}
				else
				{
					lContext = null;
				}
			}

			throw new IllegalStateException("Could not find method onCalendarDaySelected(int) "
					+ "in a parent or ancestor Context from View for android:onClick in " + getClass());
		}
	}

	class ViewHolder extends RecyclerView.ViewHolder
	{
		TextView text;

		ViewHolder(View aView)
		{
			super(aView);
			text = ViewUtil.findViewByClass(aView, TextView.class);
			if (text != null)
			{
				text.setOnClickListener(new DateClickListener());
			}
		}

		public void setData(@Nullable final DayData aItem)
		{
			if (aItem != null)
			{
				// Text and tag are rewritten only when the label differs; the reset in
				// onViewRecycled clears the text, so a recycled holder always gets both rewritten
				// on its next bind.
				if (!TextUtils.equals(text.getText(), aItem.text))
				{
					text.setText(aItem.text);
					this.itemView.setTag(aItem.time);
				}
				this.itemView.setActivated(getAdapterPosition() == aSelectedViewIdx);
			}
			else
			{
				reset();
			}
		}

		private void reset()
		{
			text.setText(null);
			this.itemView.setTag(null);
			this.itemView.setActivated(false);
		}
	}

	/**
	 * At least this many past days are shown even if the session asks for fewer.
	 */
	private static final int DEFAULT_DAYS_IN_PAST = 3;
	/**
	 * Today plus the eight days after it.
	 */
	private static final int DEFAULT_DAYS_FROM_TODAY = 9;
	private static final String STRING_TODAY = "heute";
	private DayData[] aItems;
	private int aVisibleDays;
	private int aSelectedViewIdx = -1;
	private int aPastDays;

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup aItemView, int aViewType)
	{
		return new ViewHolder(LayoutInflater.from(aItemView.getContext()).inflate(R.layout.item_program_filter, aItemView, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder aHolder, int aIdx)
	{
		aHolder.setData((aItems != null && aItems.length > aIdx) ? aItems[aIdx] : null);
	}

	@Override
	public void onViewRecycled(ViewHolder aHolder)
	{
		aHolder.reset();
	}

	@Override
	public int getItemCount()
	{
		return aVisibleDays;
	}

	public ProgramDatesRecyclerAdapter(@NonNull AbstractSession aSession)
	{
		// A session value of 1 gives 3 past days and 12 items; a value of 5 gives 5 past days and
		// 14 items.
		aPastDays = Math.max(aSession.getPastCalendarDays(), DEFAULT_DAYS_IN_PAST);
		aVisibleDays = aPastDays + DEFAULT_DAYS_FROM_TODAY;
		fillData(aSession.getContext());
	}

	private void fillData(@NonNull final Context aContext)
	{
		Calendar lCalendarInstance = Calendar.getInstance();
		int lDayNow;

		// Starts one day before the first item because the loop adds a day before building each
		// entry.
		lCalendarInstance.add(Calendar.DAY_OF_MONTH, -(1 + aPastDays));
		lCalendarInstance.clear(Calendar.SECOND);
		lCalendarInstance.clear(Calendar.MILLISECOND);
		// Every entry is pinned to 05:30:00.000 local time so setSelection can match entries by
		// exact value.
		lCalendarInstance.set(Calendar.HOUR_OF_DAY, 5);
		lCalendarInstance.set(Calendar.MINUTE, 30);

		aItems = new DayData[aVisibleDays];

		for (int i = 0; i < aVisibleDays; i++)
		{
			lCalendarInstance.add(Calendar.DAY_OF_MONTH, 1);
			DayData lDayData = new DayData();
			// Stored as epoch seconds in an int, the same unit setSelection receives.
			lDayData.time = (int) (lCalendarInstance.getTimeInMillis() / 1000);
			// Offset from today: with 3 past days, index 3 is labelled as today, indices 0 to 2
			// are past days and 4 to 11 future ones.
			lDayNow = i - aPastDays;
			if (lDayNow == 0)
			{
				lDayData.text = STRING_TODAY;
			}
			else
			{
				lDayData.text = CalendarUtil.formatDaySelectionAllShort(aContext, (int) (lCalendarInstance.getTimeInMillis() / 1000), null);
			}
			aItems[i] = lDayData;
		}
	}

	public int getSelectedItemIdx()
	{
		return aSelectedViewIdx;
	}

	/**
	 * The argument is treated as epoch seconds: 18:00 on today's date is normalised to today's
	 * 05:30 and selects index aPastDays. A negative value, or a day outside the list, clears the
	 * selection.
	 */
	public void setSelection(int aIdx)
	{
		int lViewIdx = -1;

		if (aIdx > -1)
		{
			Calendar lCalendarInstance = Calendar.getInstance();
			int lTime;

			// Multiplied as a long so the conversion to milliseconds does not overflow int.
			lCalendarInstance.setTimeInMillis(aIdx * 1000L);
			lCalendarInstance.clear(Calendar.SECOND);
			lCalendarInstance.clear(Calendar.MILLISECOND);
			lCalendarInstance.set(Calendar.HOUR_OF_DAY, 5);
			lCalendarInstance.set(Calendar.MINUTE, 30);

			lTime = (int) (lCalendarInstance.getTimeInMillis() / 1000);

			if (aItems == null || aItems.length == 0)
			{
				lViewIdx = -1;
			}
			else
			{
				for (lViewIdx = 0; lViewIdx < aItems.length; lViewIdx++)
				{
					if (aItems[lViewIdx].time == lTime)
					{
						break;
					}
				}
				if (lViewIdx == aItems.length)
				{
					lViewIdx = -1;
				}
			}
		}

		// Notifies the previous and the new row so both re-evaluate their activated state when
		// rebound.
		if (lViewIdx != aSelectedViewIdx)
		{
			if (aSelectedViewIdx != -1)
			{
				notifyItemChanged(aSelectedViewIdx);
			}
			if (lViewIdx != -1)
			{
				notifyItemChanged(lViewIdx);
			}
			aSelectedViewIdx = lViewIdx;
		}
	}
}
