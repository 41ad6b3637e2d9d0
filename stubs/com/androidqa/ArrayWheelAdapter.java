// Stand-in for the wheel widget (com.androidqa, a copy of the android-wheel library; not served by
// any registry here): the items of an array, as text.
package com.androidqa;

public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {
    private final T[] aItems;

    public ArrayWheelAdapter(T[] items) {
        aItems = items;
    }

    @Override
    public int getItemsCount() {
        return aItems.length;
    }

    @Override
    protected CharSequence getItemText(int index) {
        final T item = aItems[index];
        return item instanceof CharSequence ? (CharSequence) item : String.valueOf(item);
    }
}
