// Stand-in for the wheel widget (com.androidqa, a copy of the android-wheel library; not served by
// any registry here): what a WheelView shows, item by item.
package com.androidqa;

import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {
    int getItemsCount();

    View getItem(int index, View convertView, ViewGroup parent);
}
