package de.evlator.ui;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.widget.ExpandableListAdapter;

import de.evlator.ui.util.ViewUtil;

/**
 * Custom {@link android.widget.ExpandableListView ExpandableListView}
 *
 * @hide
 */
public class ExpandableListView extends android.widget.ExpandableListView
{
    /**
     * The last touch point, valid from ACTION_DOWN until the gesture ends with UP or CANCEL.
     */
    private PointF aLocation = new PointF();
    private boolean aLocationValid;
    
    /**
     * @param context The Context the view is running in, through which it can
     *        access the current theme, resources, etc.
     */
    public ExpandableListView(final Context context) {
        this(context, null);
    }
    
    /**
     * @param context The Context the view is running in, through which it can
     *        access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public ExpandableListView(final Context context, final AttributeSet attrs) {
        this(context, attrs, android.R.attr.expandableListViewStyle);
    }
    
    /**
     * @param context The Context the view is running in, through which it can
     *        access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyle An attribute in the current theme that contains a
     *        reference to a style resource that supplies default values for
     *        the view. Can be 0 to not look for defaults.
     */
    public ExpandableListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        ViewUtil.parseAttributes(this, attrs, defStyle);
    }
    
    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        final int action = ev.getActionMasked();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            aLocationValid = true;
            aLocation.set(ev.getX(ev.getActionIndex()), ev.getY(ev.getActionIndex()));
            // fall through
        case MotionEvent.ACTION_MOVE:
            // For ACTION_MOVE getActionIndex is 0, so the first pointer is tracked.
            aLocation.set(ev.getX(ev.getActionIndex()), ev.getY(ev.getActionIndex()));
            break;
        }
        final boolean result = super.dispatchTouchEvent(ev);
        // Validity is cleared only after dispatch, so click handling during UP can still read the
        // location.
        final int actionAfter = ev.getActionMasked();
        if (actionAfter == MotionEvent.ACTION_UP || actionAfter == MotionEvent.ACTION_CANCEL) {
            aLocationValid = false;
        }
        return result;
    }
    
    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        final TouchDelegate delegate = getTouchDelegate();
        // The touch delegate gets the first chance. List handling runs only when the delegate does
        // not consume the event.
        if (delegate != null && delegate.onTouchEvent(ev)) {
            return true;
        }
        return super.onTouchEvent(ev);
    }
    
    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        // only set the adapter if it differs from the current one
        if (this.getExpandableListAdapter() != adapter) {
            super.setAdapter(adapter);
        }
    }
    
    /**
     * Coordinates are relative to this view. Outside a gesture this returns false and leaves
     * outPointF untouched.
     */
    public boolean getLastTouchLocation(PointF outPointF) {
        if (aLocationValid) {
            outPointF.set(aLocation);
        }
        return aLocationValid;
    }
}
