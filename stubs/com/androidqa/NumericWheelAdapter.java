// Stand-in for the wheel widget (com.androidqa, a copy of the android-wheel library; not served by
// any registry here): the numbers from min to max, formatted with the pattern given.
package com.androidqa;

import java.util.Locale;

public class NumericWheelAdapter extends AbstractWheelTextAdapter {
    private final int aMinValue;
    private final int aMaxValue;
    private final String aFormat;

    public NumericWheelAdapter(int minValue, int maxValue, String format) {
        aMinValue = minValue;
        aMaxValue = maxValue;
        aFormat = format;
    }

    @Override
    public int getItemsCount() {
        return aMaxValue - aMinValue + 1;
    }

    @Override
    protected CharSequence getItemText(int index) {
        final int value = aMinValue + index;
        return aFormat != null ? String.format(Locale.ROOT, aFormat, value) : Integer.toString(value);
    }
}
