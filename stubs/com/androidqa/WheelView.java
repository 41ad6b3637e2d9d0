// Stand-in for the wheel widget (com.androidqa, a copy of the android-wheel library; not served by
// any registry here): a column of the visible items around the current one, which is shown
// selected. A tap above or below the current item turns the wheel by one; a tap on it is a click.
package com.androidqa;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class WheelView extends LinearLayout {
    private WheelViewAdapter aViewAdapter;
    private int aCurrentItem;
    private int aVisibleItems = 5;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        aViewAdapter = viewAdapter;
        aCurrentItem = 0;
        rebuild();
    }

    public WheelViewAdapter getViewAdapter() {
        return aViewAdapter;
    }

    public void setVisibleItems(int count) {
        aVisibleItems = Math.max(1, count);
        rebuild();
    }

    public int getCurrentItem() {
        return aCurrentItem;
    }

    public void setCurrentItem(int index) {
        if (aViewAdapter == null || aViewAdapter.getItemsCount() == 0) {
            return;
        }
        final int count = aViewAdapter.getItemsCount();
        aCurrentItem = Math.max(0, Math.min(count - 1, index));
        rebuild();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            final View current = findViewWithTag(this);
            if (current != null && event.getY() < current.getTop()) {
                setCurrentItem(aCurrentItem - 1);
            } else if (current != null && event.getY() >= current.getBottom()) {
                setCurrentItem(aCurrentItem + 1);
            } else {
                performClick();
            }
        }
        return true;
    }

    private void rebuild() {
        removeAllViews();
        if (aViewAdapter == null) {
            return;
        }
        final int count = aViewAdapter.getItemsCount();
        final int first = Math.max(0, Math.min(aCurrentItem - aVisibleItems / 2, count - aVisibleItems));
        for (int i = first; i < Math.min(count, first + aVisibleItems); i++) {
            final View item = aViewAdapter.getItem(i, null, this);
            item.setSelected(i == aCurrentItem);
            item.setTag(i == aCurrentItem ? this : null);
            addView(item);
        }
    }
}
