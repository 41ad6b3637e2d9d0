/*
 * Shows a DateTimePickerView in a dialog and keeps the chosen time. Before onCreate builds the
 * view, a requested time waits in aTimeSelected. Once the view exists, the value lives in the view
 * until the user confirms; the listener callback then stores it and dismisses the dialog.
 */
package de.evlator.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;

import de.evlator.teleepg.base.R;

public class DateTimePicker extends Dialog implements
		DateTimePickerView.OnDateTimePickedListener {

	private DateTimePickerView aView;
	private boolean aCreated;
	/**
	 * Holds a pending or picked time, while -1 means the view holds the current value; it starts
	 * at now so a new dialog opens on the present moment.
	 */
	private long aTimeSelected = System.currentTimeMillis();

	public DateTimePicker(Context context) {
		super(context, getThemeDialogDateTimeResId(context));
	}

	/**
	 * Reads the theme's teleThemeDialogDateTime attribute and falls back to Theme_Dialog_DateTime
	 * when the attribute is unset.
	 */
	private static int getThemeDialogDateTimeResId(Context context) {
		Resources.Theme theme = context.getTheme();
		int[] attrs = {R.attr.teleThemeDialogDateTime};
		int resid = R.style.Theme_Dialog_DateTime;
		TypedArray ta = theme.obtainStyledAttributes(attrs);

		if (ta != null) {
			resid = ta.getResourceId(0, resid);
			ta.recycle();
		}

		return resid;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		aView = new DateTimePickerView(getContext());
		aView.setOnDateTimePickedListener(this);

		setContentView(aView);
		aCreated = true;

		if (aTimeSelected != -1) {
			setSelectedTimeInMillis(aTimeSelected);
		}
	}

	public long getSelectedTimeInMillis() {
		return (aTimeSelected != -1) ? aTimeSelected : aView.getSelectedTimeInMillis();
	}

	public void setSelectedTimeInMillis(long timeMillis) {
		if (aCreated) {
			aView.setSelectedTimeInMillis(timeMillis);
			aTimeSelected = -1;
		}
		else {
			aTimeSelected = timeMillis;
		}
	}

	public void onDateTimePicked(DateTimePickerView view, long selected) {

		aTimeSelected = selected;

		dismiss();
	}
}
