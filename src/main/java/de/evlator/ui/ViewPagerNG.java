/*
 * Shows one adapter item at a time as child 0, and lets the user drag it vertically through its
 * content or swipe horizontally to the previous or next item, which is loaded as child 1. Adapter
 * changes, swipes and setSelection set the dirty flag and request layout. The next onMeasure then
 * creates, rebinds or drops the two children, and onLayout places them by gravity, shifts them by
 * a page width during a swipe and records the vertical scroll range. Touch events move through the
 * TouchType states, from onInterceptTouchEvent to onTouchEvent, which scrolls directly and hands
 * off to the Scroller on release. computeScroll runs that animation and, once it stops at an edge,
 * commits the neighbour through setSelection or drops it.
 */
package de.evlator.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

import de.evlator.teleepg.base.R;
import de.evlator.ui.util.ViewUtil;

public class ViewPagerNG<T extends Adapter> extends AdapterView<T> {

    private static final int HSCROLL_DIRECTION_RIGHT = 1;
    private static final int HSCROLL_DIRECTION_LEFT = -1;
    private static final int HSCROLL_DIRECTION_NONE = 0;

    /**
     * Gravity flags from the layout attribute; if the attribute is absent the field keeps its zero
     * value.
     */
    private int gravity;

    /**
     * Set whenever the children no longer match selection or tmpSelection; only onMeasure clears
     * it, after rebuilding them.
     */
    private boolean dirty;

    /**
     * When true, a swipe past the first item shows the last one, and a swipe past the last shows
     * the first.
     */
    private boolean loopViews;

    /**
     * Clamps the selection when the data shrinks: with selection 5 and a new count of 3 it becomes
     * 2, and with a count of 0 it becomes 0.
     */
    private class ViewPagerDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            dirty = true;
            if (selection >= getCount()) {
                selection = Math.max(0, getCount() - 1);
            }
            requestLayout();
            super.onChanged();
        }
    }

    /**
     * NONE is idle; TRACK means a down event was seen and the finger is still inside the slop;
     * SCROLL means the slop was passed but no axis has been chosen; HSCROLL and VSCROLL mean the
     * gesture is locked to one axis.
     */
    private static enum TouchType {NONE, TRACK, SCROLL, HSCROLL, VSCROLL}

    private final int touchSlop;

    private final Scroller scroller;

    /**
     * Pointer id of the finger that started the gesture; moves and ups from other pointers are
     * ignored or passed to super.
     */
    private int touchId;

    private T adapter;
    private int selection;
    private DataSetObserver observer;
    private VelocityTracker velocityTracker;

    private TouchType touchTrack;
    /**
     * Last position used to work out scroll deltas; it is updated each time a delta is applied.
     */
    private final PointF touchAt;

    /**
     * LEFT means the previous item is being pulled in from the left, RIGHT means the next item is
     * coming from the right; onLayout and computeScroll both read it.
     */
    private int hScrollDirection = HSCROLL_DIRECTION_NONE;
    /**
     * Adapter position of the neighbour shown as child 1 during a swipe, or -1 when there is none.
     */
    private int tmpSelection = -1;

    /**
     * Height of the tallest child bottom, and never less than the view height; verticalScrollMax
     * is that minus the view height and caps scrollY.
     */
    private int verticalScrollRange;
    private int verticalScrollMax;

    /**
     * The observer is only registered while attached, so setAdapter and the detach path check this
     * before registering or unregistering.
     */
    private boolean attachedToWindow;

    /**
     * Reused in onLayout to avoid allocating a Rect per child.
     */
    private Rect rect = new Rect();

    public ViewPagerNG(Context context) {
        this(context, null);
    }

    public ViewPagerNG(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.scrollViewStyle);
    }

    public ViewPagerNG(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // reading attributes
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ViewPager, defStyle, 0);

        // Only attributes actually present are visited, so the defaults given to getInt and
        // getBoolean never apply; absent attributes leave the fields at their Java defaults.
        final int indexCount = a.getIndexCount();
        for (int i = 0; i < indexCount; i++) {
            final int index = a.getIndex(i);

            if (index == R.styleable.ViewPager_android_gravity) {
                gravity = a.getInt(index, Gravity.TOP | Gravity.LEFT);
            } else if (index == R.styleable.ViewPager_loopViews) {
                loopViews = a.getBoolean(index, false);
            }
        }
        a.recycle();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        touchTrack = TouchType.NONE;
        touchAt = new PointF();

        scroller = new Scroller(context);

        // Marks the view as a scrollable container of its window, which matters when the window
        // has to make room for a soft keyboard.
        setScrollContainer(true);

        ViewUtil.parseAttributes(this, attrs, defStyle);
    }

    @Override
    public int getCount() {
        return adapter != null ? adapter.getCount() : 0;
    }

    @Override
    public T getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(T adapter) {
        // Setting the same adapter again keeps the current selection and children.
        if (this.adapter == adapter) return;
        // Unregistering only while attached matches the registration in onAttachedToWindow; when
        // detached, no observer is registered.
        if (observer != null && this.adapter != null && attachedToWindow) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (this.adapter != null && attachedToWindow) {
            if (observer == null) {
                observer = new ViewPagerDataSetObserver();
            }
            this.adapter.registerDataSetObserver(observer);
        }
        // A new adapter always starts at position 0 with no children, so the next measure pass
        // builds the page from scratch.
        selection = 0;
        dirty = true;
        removeAllViewsInLayout();
        requestLayout();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Child 0 is bound to selection, and child 1 to tmpSelection when a swipe has a neighbour.
        // Existing children are passed back to getView for rebinding, and the returned view is not
        // added.
        if (dirty) {
            if (adapter != null) {
                int count = getChildCount();
                int adapterCount = getCount();
                if ((count == 0) && (adapterCount > 0)) {
                    final View child = adapter.getView(selection, null, this);
                    addViewInLayout(child, 0, generateDefaultLayoutParams());
                    count++;
                } else if ((count > 0) && (adapterCount > 0)) {
                    adapter.getView(selection, getChildAt(0), this);
                }
                // With a second child and more than one item, the neighbour is either rebound or,
                // when tmpSelection is -1, every child after the first is removed.
                if ((count > 1) && (adapterCount > 1)) {
                    if (tmpSelection != -1) {
                        adapter.getView(tmpSelection, getChildAt(1), this);
                    } else {
                        removeViewsInLayout(1, count - 1);
                    }

                } else if ((count == 1) && (adapterCount > 0) && tmpSelection != -1) {
                    final View child = adapter.getView(tmpSelection, null, this);
                    addViewInLayout(child, 1, generateDefaultLayoutParams());
                }
            }
            dirty = false;
        }

        // Width is capped at the parent width but the height is left unspecified, so a child can
        // be taller than this view; the extra height is what vertical scrolling moves through.
        int widthSpec = widthMeasureSpec;
        int heightSpec;

        // An exact width only limits the children, it does not force them to it
        if (MeasureSpec.getMode(widthSpec) == MeasureSpec.EXACTLY) {
            widthSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthSpec), MeasureSpec.AT_MOST);
        }
        heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        // Measure all of the children to determine the desired size
        int maxMeasuredWidth = 0;
        int maxMeasuredHeight = 0;

        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                measureChild(child, widthSpec, heightSpec);
                maxMeasuredWidth = Math.max(child.getMeasuredWidth(), maxMeasuredWidth);
                maxMeasuredHeight = Math.max(child.getMeasuredHeight(), maxMeasuredHeight);
            }
        }
        maxMeasuredWidth = Math.max(getSuggestedMinimumWidth(), maxMeasuredWidth);
        maxMeasuredHeight = Math.max(getSuggestedMinimumHeight(), maxMeasuredHeight);
        // getDefaultSize takes an exact spec's size; otherwise it takes the largest child size,
        // but under AT_MOST only if that fits within the limit.
        setMeasuredDimension(getDefaultSize(maxMeasuredWidth, widthMeasureSpec),
                getDefaultSize(maxMeasuredHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        final int width = right - left;
        final int height = bottom - top;

        int range = height;

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);

            // Each child is placed by gravity in the full view area first. For example, a height
            // of 800, a child height of 1200 and centred gravity give a top of -200, which the
            // next step shifts to 0, so the range becomes 1200 and verticalScrollMax 400.
            rect.set(0, 0, width, height);
            Gravity.apply(gravity, child.getMeasuredWidth(), child.getMeasuredHeight(), rect, rect);

            // A child larger than the view keeps its top-left corner in view, and the overflow
            // extends right and down, where scrolling can reach it.
            int dX = Math.max(0, -rect.left);
            int dY = Math.max(0, -rect.top);
            rect.offset(dX, dY);

            // During a leftward swipe child 0 sits one width to the right and the neighbour at 0;
            // during a rightward swipe child 0 stays at 0 and the neighbour sits one width to the
            // right. The neighbour is also moved down by scrollY, so it appears at the top of the
            // visible area.
            if (hScrollDirection != HSCROLL_DIRECTION_NONE) {
                if ((i == 0 && hScrollDirection == HSCROLL_DIRECTION_LEFT) || (i != 0 && hScrollDirection == HSCROLL_DIRECTION_RIGHT)) {
                    rect.offset(getWidth(), 0);
                }
                if (i != 0) {
                    rect.offset(0, getScrollY());
                }
            }
            Log.d("ViewPager", i + ": " + rect.toShortString());
            child.layout(rect.left, rect.top, rect.right, rect.bottom);
            range = Math.max(range, rect.bottom);
        }
        // Scroll bars are only woken when the range or its maximum changes, not on every layout.
        if (verticalScrollRange != range || verticalScrollMax != range - height) {
            verticalScrollMax = range - height;
            verticalScrollRange = range;
            awakenScrollBars();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachedToWindow = true;
        if (adapter != null) {
            if (observer == null) {
                observer = new ViewPagerDataSetObserver();
            }
            adapter.registerDataSetObserver(observer);
            // Data may have changed while no observer was listening, so the children are rebuilt
            // on the next measure pass.
            dirty = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        attachedToWindow = false;
        if (adapter != null && observer != null) {
            adapter.unregisterDataSetObserver(observer);
        }
    }

    @Override
    protected int computeVerticalScrollRange() {
        return verticalScrollRange;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        // Every event is recorded, including the ones seen here before this view owns the gesture,
        // so the release velocity covers the whole drag.
        velocityTracker.addMovement(ev);

        final float x, y;
        switch (ev.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:
                touchTrack = TouchType.TRACK;
                touchId = ev.getPointerId(ev.getActionIndex());
                touchAt.x = ev.getX();
                touchAt.y = ev.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                if (touchTrack != TouchType.TRACK || touchId != ev.getPointerId(ev.getActionIndex())) {
                    break;
                }
                x = ev.getX();
                y = ev.getY();
                final float dx0 = touchAt.x - x;
                final float dy0 = touchAt.y - y;
                // The slop is compared with the straight-line distance: a move of 12 by 9 pixels
                // is 15 pixels, which does not pass a slop of 16.
                if (Math.abs(Math.sqrt(dx0 * dx0 + dy0 * dy0)) >= touchSlop) {
                    touchTrack = TouchType.SCROLL;
                    touchAt.x = x;
                    touchAt.y = y;
                    // Returning true takes the gesture away from the child; the following events
                    // reach onTouchEvent with the state already at SCROLL.
                    return true;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                touchTrack = TouchType.NONE;
                return super.onInterceptTouchEvent(ev);

            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                if (touchTrack != TouchType.NONE && touchId == ev.getPointerId(ev.getActionIndex())) {
                    touchTrack = TouchType.NONE;
                    // swipe gesture completed, deliver
                } else {
                    return super.onInterceptTouchEvent(ev);
                }
                break;

            default:
                return super.onInterceptTouchEvent(ev);
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        final float x, y;
        switch (ev.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:
                touchTrack = TouchType.TRACK;
                touchId = ev.getPointerId(ev.getActionIndex());
                touchAt.x = ev.getX();
                touchAt.y = ev.getY();
                // Claims the gesture when no child took the down event, so later moves arrive
                // here.
                return true;

            case MotionEvent.ACTION_MOVE:
                if (touchTrack == TouchType.NONE || touchId != ev.getPointerId(ev.getActionIndex())) {
                    return super.onTouchEvent(ev);
                }
                x = ev.getX();
                y = ev.getY();
                if (touchTrack == TouchType.TRACK) {
                    if (touchId == ev.getPointerId(ev.getActionIndex())) {
                        final float dx0 = touchAt.x - x;
                        final float dy0 = touchAt.y - y;
                        if (Math.abs(Math.sqrt(dx0 * dx0 + dy0 * dy0)) >= touchSlop) {
                            touchTrack = TouchType.SCROLL;
                            touchAt.x = x;
                            touchAt.y = y;
                            return true;
                        }
                    }
                } else if (touchTrack == TouchType.SCROLL) {
                    // The horizontal axis is checked first, so a diagonal move past the slop on
                    // both axes becomes a swipe. touchAt is not updated in this state, so the
                    // distances are measured from where the slop was first passed.
                    if (Math.abs(touchAt.x - x) >= touchSlop) {
                        touchTrack = TouchType.HSCROLL;
                        // The vertical scroll bar is hidden while swiping; the release path turns
                        // it back on.
                        setVerticalScrollBarEnabled(false);
                    } else if (Math.abs(touchAt.y - y) >= touchSlop) {
                        touchTrack = TouchType.VSCROLL;
                    }
                    return true;
                } else {
                    if (touchTrack == TouchType.HSCROLL) {
                        // The delta is the finger movement reversed: dragging the finger 30 pixels
                        // to the left gives +30, which scrolls the content toward the right-hand
                        // neighbour.
                        horizontalScrollBy((int) (touchAt.x - x));
                    } else if (touchTrack == TouchType.VSCROLL) {
                        verticalScrollBy((int) (touchAt.y - y));
                    }
                }
                touchAt.x = x;
                touchAt.y = y;
                return true;

            case MotionEvent.ACTION_CANCEL:
                // A cancel falls through to the release handling below, so an active scroll is
                // still settled.
                break;

            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                if (touchTrack != TouchType.NONE && touchId == ev.getPointerId(ev.getActionIndex())) {
                    // swipe gesture completed, deliver
                } else {
                    return super.onTouchEvent(ev);
                }
                break;

            default:
                return super.onTouchEvent(ev);
        }
        // Velocity is in pixels per second and is negated below, because the scroll offset moves
        // opposite to the finger.
        velocityTracker.computeCurrentVelocity(1000);
        final int vx = (int) velocityTracker.getXVelocity(touchId);
        final int vy = (int) velocityTracker.getYVelocity(touchId);
        if (touchTrack == TouchType.VSCROLL) {
            // The vertical fling keeps x at 0 and is bounded to 0 through verticalScrollMax.
            scroller.fling(0, getScrollY(), 0, -vy, 0, 0, 0, verticalScrollMax);
            invalidate();
        } else if (touchTrack == TouchType.HSCROLL && hScrollDirection != HSCROLL_DIRECTION_NONE) {
            final int scrollX = getScrollX();
            // The fling only serves to predict where x would stop within 0 to the width; it is
            // then replaced by a 100 ms snap. For a width of 1000, a predicted stop of 620 snaps
            // to 1000 and one of 300 snaps back to 0, so a fast flick can change the page even
            // after a short drag.
            scroller.fling(scrollX, getScrollY(), -vx, 0, 0, getWidth(), getScrollY(), getScrollY());
            if (getWidth() / 2 - scroller.getFinalX() < 0) {
                scroller.abortAnimation();
                scroller.startScroll(scrollX, getScrollY(), getWidth() - scrollX, 0, 100);
            } else {
                scroller.abortAnimation();
                scroller.startScroll(scrollX, getScrollY(), -scrollX, 0, 100);
            }
        }
        touchTrack = TouchType.NONE;
        setVerticalScrollBarEnabled(true);
        requestLayout();
        return super.onTouchEvent(ev);
    }

    /**
     * The first horizontal move only picks the direction and the neighbour and consumes its delta;
     * later moves scroll, clamped to the edge the swipe started from.
     */
    private void horizontalScrollBy(int dX) {
        final int scrollX = getScrollX();
        if (hScrollDirection == HSCROLL_DIRECTION_NONE) {
            // A negative delta means the finger moved right, so the previous item is pulled in
            // from the left.
            if (dX < 0) {
                if (selection == 0) {
                    if (loopViews) {
                        tmpSelection = getCount() - 1;
                        requestLayout();
                    } else {
                        tmpSelection = -1;
                    }
                } else {
                    tmpSelection = selection - 1;
                }
                hScrollDirection = HSCROLL_DIRECTION_LEFT;
                dirty = true;
                if (tmpSelection != -1) {
                    // With child 0 laid out one width to the right, starting at scrollX = width
                    // keeps the current page exactly where it was; scrolling toward 0 then reveals
                    // the neighbour.
                    scrollTo(getWidth(), getScrollY());
                    requestLayout();
                }
            } else if (dX > 0) {
                if (selection == getCount() - 1) {
                    if (loopViews) {
                        tmpSelection = 0;
                        requestLayout();
                    } else {
                        tmpSelection = -1;
                    }
                } else {
                    tmpSelection = selection + 1;
                    requestLayout();
                }
                hScrollDirection = HSCROLL_DIRECTION_RIGHT;
                dirty = true;
            }
        } else if (hScrollDirection == HSCROLL_DIRECTION_LEFT && (scrollX + dX < 0)) {
            scrollBy(-scrollX, 0);
        } else if (hScrollDirection == HSCROLL_DIRECTION_RIGHT && (scrollX + dX > getWidth())) {
            scrollBy(getWidth() - scrollX, 0);
        } else {
            scrollBy(dX, 0);
        }
    }

    private void verticalScrollBy(int dY) {
        // Clamps the target to 0 through verticalScrollMax: with scrollY 350, a maximum of 400 and
        // dY 100, it scrolls by 50.
        scrollBy(0, Math.min(Math.max(0, dY + getScrollY()), verticalScrollMax) - getScrollY());
    }

    @Override
    public void computeScroll() {
        // While an animation runs its position is applied, and redrawing brings this method back
        // for the next frame.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            invalidate();
        } else if (touchTrack == TouchType.NONE && hScrollDirection != HSCROLL_DIRECTION_NONE) {
            final int scrollX = getScrollX();
            if (scrollX != 0) {
                if (scrollX == getWidth()) {
                    // At scrollX = width a rightward swipe shows the neighbour, so it becomes the
                    // selection; a leftward swipe there is back on the current page.
                    if (hScrollDirection == HSCROLL_DIRECTION_RIGHT && tmpSelection != -1) {
                        setSelection(tmpSelection);
                    } else {
                        // Back at the current page: it returns to offset 0, and the next measure
                        // pass drops the neighbour.
                        scrollTo(0, getScrollY());
                        tmpSelection = -1;
                        dirty = true;
                    }
                    hScrollDirection = HSCROLL_DIRECTION_NONE;
                    requestLayout();
                } else {
                    // For a width of 1000, an x of 620 snaps forward to 1000 and an x of 400 snaps
                    // back to 0.
                    if (getWidth() / 2 - scrollX < 0) {
                        scroller.startScroll(scrollX, getScrollY(), getWidth() - scrollX, 0, 100);
                    } else {
                        scroller.startScroll(scrollX, getScrollY(), -scrollX, 0, 100);
                    }
                    invalidate();
                    return;
                }
                invalidate();
            } else {
                // At 0 a leftward swipe shows the neighbour, while a rightward swipe is back where
                // it started.
                if (hScrollDirection == HSCROLL_DIRECTION_LEFT && tmpSelection != -1) {
                    setSelection(tmpSelection);
                } else {
                    tmpSelection = -1;
                    dirty = true;
                }
            }
            hScrollDirection = HSCROLL_DIRECTION_NONE;
            requestLayout();
        }
    }

    private void fireOnSelectionChanged() {
        final OnItemSelectedListener onItemSelectedListener = getOnItemSelectedListener();
        if (onItemSelectedListener != null) {
            // The view passed is child 1, the page shown when a swipe commits; after a selection
            // made by code it can be null.
            onItemSelectedListener.onItemSelected(this, getChildAt(1), selection, getItemIdAtPosition(selection));
        }
    }

    @Override
    public void setSelection(int position) {
        // Listeners hear of it while a finished swipe's second child still shows the new page.
        // Then, as with a new adapter, the page is built anew by the next measure pass, at the
        // top and with no swipe left.
        scroller.abortAnimation();
        hScrollDirection = HSCROLL_DIRECTION_NONE;
        tmpSelection = -1;
        selection = position;
        fireOnSelectionChanged();
        scrollTo(0, 0);
        dirty = true;
        removeAllViewsInLayout();
        requestLayout();
    }

    @Override
    public int getSelectedItemPosition() {
        // An empty or missing adapter reports INVALID_POSITION, even though selection is then 0.
        return getCount() > 0 ? selection : INVALID_POSITION;
    }

    @Override
    public long getSelectedItemId() {
        return getItemIdAtPosition(getSelectedItemPosition());
    }

    @Override
    public View getSelectedView() {
        // Child 0 shows the selection; a swipe's neighbour is child 1.
        return getChildAt(0);
    }
}
