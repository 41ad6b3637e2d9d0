/*
 * Wraps a drawable and chooses its color filter from the current state. Drawing, alpha, opacity,
 * bounds and intrinsic size go straight to the wrapped drawable. addColorFilter appends state set
 * and filter pairs; each state change passes the state to the wrapped drawable, then applies the
 * filter of the first pair whose state set matches.
 */
package de.evlator.graphics;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.StateSet;

import de.evlator.util.Helper;

public class ColorFilterStateDrawable extends Drawable implements Drawable.Callback {

    private Drawable          aDrawable;
    private int[][]           aStateSetList;
    private ColorFilter[]     aColorFilters;

    public ColorFilterStateDrawable(Drawable drawable) {
        super();

        aDrawable = drawable;
        // As callback of the wrapped drawable, this object receives its invalidate and schedule
        // requests and forwards them to its own callback through the three callback methods below.
        drawable.setCallback(this);
    }

    @Override
    public void draw(Canvas canvas) {
        aDrawable.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        aDrawable.setAlpha(alpha);
    }

    public void addColorFilter(int[] stateSet, ColorFilter colorFilter) {
        if (aColorFilters == null) {
            aColorFilters = new ColorFilter[1];

            aStateSetList = new int[1][];
            
        } else {
            // Both arrays grow by one slot per call, keeping equal lengths so that index i pairs a
            // state set with its filter.
            aColorFilters = Helper.resize(aColorFilters, aColorFilters.length + 1);

            aStateSetList = Helper.resize(aStateSetList, aStateSetList.length + 1);
        }

        aStateSetList[aStateSetList.length - 1] = stateSet;

        aColorFilters[aColorFilters.length - 1] = colorFilter;

        // Reapplies the current state so the new filter takes effect without waiting for the next
        // state change.
        onStateChange(getState());
    }

    @Override
    public int getOpacity() {
        return aDrawable.getOpacity();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        aDrawable.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    @Override
    public void invalidateDrawable(Drawable drawable) {
        if ((aDrawable == drawable) || (this == drawable)) {
            invalidateSelf();
        }
    }

    @Override
    public void scheduleDrawable(Drawable drawable, Runnable what, long when) {
        if ((aDrawable == drawable) || (this == drawable)) {
            scheduleSelf(what, when);
        }
    }

    @Override
    public void unscheduleDrawable(Drawable drawable, Runnable what) {
        if ((aDrawable == drawable) || (this == drawable)) {
            unscheduleSelf(what);
        }
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean result = aDrawable.setState(state);

        if (aStateSetList == null) {
            return result;
        }

        // Pairs are tried in insertion order and the first match wins. An empty state set matches
        // every state and hides any pair added after it. With no match, the wrapped drawable keeps
        // the filter it already had.
        for (int index = 0; index < aStateSetList.length; ++index) {
            if (StateSet.stateSetMatches(aStateSetList[index], state)) {
                aDrawable.setColorFilter(aColorFilters[index]);

                result = true;

                break;
            }
        }

        return result;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // color filters are only applied per state
    }

    @Override
    public int getIntrinsicWidth() {
        return aDrawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return aDrawable.getIntrinsicHeight();
    }

    @Override
    public Drawable getCurrent() {
        return aDrawable;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

}
