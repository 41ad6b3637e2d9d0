/*
 * Spinner adapter over the shared static list OnDemandOverseer.sSortFields, showing each sort
 * field's name in one title view and tagging the row view with that field.
 */
package de.evlator.klack.model.onDemand;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.evlator.gong.model.onDemand.FilterBase;
import de.evlator.gong.model.onDemand.OnDemandOverseer;
import de.evlator.gong.model.onDemand.SortField;
import de.evlator.util.Helper;
import de.jalvevia.R;

public class OnDemandSortFieldsAdapter extends BaseAdapter {
	@Override
	public int getCount() {
		return OnDemandOverseer.sSortFields.size();
	}

	@Override
	public FilterBase getItem(int position) {
		// Positions at or past the list size return null instead of throwing; getView and
		// getDropDownView read aName from the result without a null check, so they expect
		// positions below getCount.
		return (OnDemandOverseer.sSortFields.size() > position) ? OnDemandOverseer.sSortFields.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id of an entry is its position, and -1 marks a position outside the list.
		return (OnDemandOverseer.sSortFields.size() > position) ? position : -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// create new or use convert view
		if (convertView == null) {
			convertView = View.inflate(parent.getContext(), R.layout.on_demand_spinner_item, null);
		}
		// get views
		View view;
		// item title
		view = convertView.findViewById(R.id.item_title);
		// assign data to views
		SortField sortField = (SortField) getItem(position);
		if (view instanceof TextView)
			((TextView) view).setText(Helper.selectNotNull(new String[] { sortField.aName, "" }));
		// A recycled row's old tag is replaced, so the view always carries the SortField it
		// currently shows.
		convertView.setTag(sortField);
		return convertView;
	}
	/**
	 * Binds the same layout in the same way as getView, so the closed spinner and its open list
	 * look alike.
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// create new or use convert view
		if (convertView == null) {
			convertView = View.inflate(parent.getContext(), R.layout.on_demand_spinner_item, null);
		}
		// get views
		View view;
		// item title
		view = convertView.findViewById(R.id.item_title);
		// assign data to views
		SortField sortField = (SortField) getItem(position);
		if (view instanceof TextView)
			((TextView) view).setText(Helper.selectNotNull(new String[] { sortField.aName, "" }));
		convertView.setTag(sortField);
		return convertView;
	}
}
