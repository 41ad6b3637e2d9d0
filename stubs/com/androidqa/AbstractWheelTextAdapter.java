// Stand-in for the wheel widget (com.androidqa, a copy of the android-wheel library; not served by
// any registry here): an adapter whose items are texts, shown in the item layout set (a TextView at
// its root) or in a plain TextView.
package com.androidqa;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {
    private int aItemResource;

    public void setItemResource(int itemResource) {
        aItemResource = itemResource;
    }

    protected abstract CharSequence getItemText(int index);

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = aItemResource != 0
                    ? LayoutInflater.from(parent.getContext()).inflate(aItemResource, parent, false)
                    : new TextView(parent.getContext());
        }
        if (view instanceof TextView) {
            ((TextView) view).setText(getItemText(index));
        }
        return view;
    }
}
