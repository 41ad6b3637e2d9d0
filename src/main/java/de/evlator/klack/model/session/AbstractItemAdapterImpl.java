/*
 * Base adapter for session items without images, showing each item's name in a single title row.
 * Drop-down rows depend on the device: tablet apps use the inherited drop-down view, while others
 * reuse getView on a dropdownitem layout.
 */
package de.evlator.klack.model.session;

import android.database.DataSetObservable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.evlator.gong.model.AbstractItem;
import de.evlator.gong.model.session.AbstractItemAdapter;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.klack.app.Application;
import de.evlator.util.Helper;
import de.jalvevia.R;

abstract class AbstractItemAdapterImpl<T extends AbstractItem<?>> extends AbstractItemAdapter<T>  {
	AbstractItemAdapterImpl(AbstractSession session, DataSetObservable observable) {
		super(session, observable);
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		// create new or use convert view
		if (convertView == null) {
			convertView = View.inflate(parent.getContext(), R.layout.item, null);
		}
		// get views
		View view;
		// assign data to views
		final T item = getItem(position);
		// item title
		view = convertView.findViewById(R.id.item_title);
		if (view instanceof TextView)
			((TextView) view).setText(Helper.selectNotNull(new String[] { item.getName(), "" }));
		convertView.setTag(item);
		return convertView;
	}
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (Application.isTabletApp(parent.getContext()))
			return super.getDropDownView(position, convertView, parent);
		else {
			// Inflating here means getView receives a non-null view and binds into the drop-down
			// layout instead of inflating R.layout.item.
			if (convertView == null)
				convertView = View.inflate(parent.getContext(), R.layout.dropdownitem, null);
			return getView(position, convertView, parent);
		}
	}
	public Session getSession() {
		// The cast expects the constructor to have been given a Session.
		return (Session) super.getSession();
	}
}
