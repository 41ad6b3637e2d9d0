/*
 * Feeds the cinema sort options from the shared CinemaOverseer.sSortFields list to a spinner,
 * reading that list on every call instead of keeping a copy. The closed view and the drop-down
 * view both show the field's name in the same layout and tag the row view with the field.
 */
package de.evlator.klack.model.cinema;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.evlator.gong.model.cinema.CinemaOverseer;
import de.evlator.gong.model.onDemand.FilterBase;
import de.evlator.gong.model.onDemand.SortField;
import de.evlator.util.Helper;
import de.jalvevia.R;

public class SortFieldsAdapter extends BaseAdapter {

    @Override
    public int getCount() {
        return CinemaOverseer.sSortFields.size();
    }

    @Override
    public FilterBase getItem(int position) {
        // Positions past the end give null; getItemId gives -1 for them and the position itself
        // otherwise.
        return (CinemaOverseer.sSortFields.size() > position)
                ? CinemaOverseer.sSortFields.get(position)
                : null;
    }

    @Override
    public long getItemId(int position) {
        return (CinemaOverseer.sSortFields.size() > position)
                ? position
                : -1;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = View.inflate(parent.getContext(), R.layout.on_demand_spinner_item, null);
        }

        View titleView = view.findViewById(R.id.item_title);
        // The list is typed as FilterBase, but rows are read as SortField to reach the name, so
        // every entry must be a SortField.
        SortField item = (SortField) getItem(position);
        // When the item_title view is a TextView it gets the field name, with an empty string
        // passed as the fallback for a null name.
        if (titleView instanceof TextView) {
            ((TextView) titleView).setText(
                    Helper.selectNotNull(item.aName, ""));
        }

        // The row view is tagged with its SortField even when titleView is not a TextView.
        view.setTag(item);
        return view;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = View.inflate(parent.getContext(), R.layout.on_demand_spinner_item, null);
        }

        View titleView = view.findViewById(R.id.item_title);
        // Same binding as getView, repeated for the drop-down rows.
        SortField item = (SortField) getItem(position);
        if (titleView instanceof TextView) {
            ((TextView) titleView).setText(
                    Helper.selectNotNull(item.aName, ""));
        }

        view.setTag(item);
        return view;
    }
}
