package de.evlator.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import de.evlator.ui.util.GraphicUtils;

/**
 * Stacks the visible children top to bottom with a vertical gap between them, and scrolls the
 * stack vertically by dragging and flinging when it is taller than the view.
 */
public class DropDownLayout extends ViewGroup
{
    private Scroller aScroller;
    private int aTouchSlop;
    private float aLastPosY;
    private boolean aScrolling;
    private int aVerticalSpacing = 0;
    private VelocityTracker aVelocityTracker;
    
    /**
     * @param context The Context the view is running in, through which it can
     *        access the current theme, resources, etc.
     */
    public DropDownLayout(final Context context) {
        this(context, null);
    }
    
    /**
     * @param context The Context the view is running in, through which it can
     *        access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public DropDownLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    /**
     * @param context The Context the view is running in, through which it can
     *        access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyle The default style to apply to this view. If 0, no style
     *        will be applied (beyond what is included in the theme). This may
     *        either be an attribute resource, whose value will be retrieved
     *        from the current theme, or an explicit style resource.
     */
    public DropDownLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        if (attrs != null) {
            final int[] SystemAttr = new int[] {
                    android.R.attr.verticalSpacing
            };
            TypedArray a;
            // Only verticalSpacing is requested, so it sits at index 0. When it is not set, the
            // spacing stays 0.
            a = getContext().obtainStyledAttributes(attrs, SystemAttr, defStyle, 0);
            aVerticalSpacing = a.getDimensionPixelSize(0, 0);
            a.recycle();
        }
        // Children are still drawn inside the padding, so scrolled content shows through the
        // padding instead of being cut off at its edge.
        setClipToPadding(false);
        aScroller = new Scroller(getContext());
        aTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        setScrollContainer(true);
    }
    
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int maxChildWidth = 0;
        int childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.getMode(widthMeasureSpec));
        int height = getPaddingTop() + getPaddingBottom();
        final int count = getChildCount();
        int visibleCount = 0;
        // Unless EXACTLY, the children are measured twice: once to find the widest, then again at
        // exactly that width so they all share it. For example, children measuring 120 and 80 px
        // under an AT_MOST 300 are both remeasured at 120.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            for (int index = 0; index < count; index++) {
                final android.view.View child = getChildAt(index);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                // A parent spec of 0 is UNSPECIFIED, so a child with a fixed height gets exactly
                // that height and any other child takes its natural height.
                child.measure(childWidthSpec, getChildMeasureSpec(0, 0, child.getLayoutParams().height));
                maxChildWidth = Math.max(maxChildWidth, child.getMeasuredWidth());
            }
            childWidthSpec = MeasureSpec.makeMeasureSpec(maxChildWidth, MeasureSpec.EXACTLY);
        }
        else {
            // Under EXACTLY every child gets the full width inside the padding.
            maxChildWidth = MeasureSpec.getSize(childWidthSpec);
        }
        for (int index = 0; index < count; index++) {
            final android.view.View child = getChildAt(index);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.measure(childWidthSpec, getChildMeasureSpec(0, 0, child.getLayoutParams().height));
            height += child.getMeasuredHeight();
            visibleCount += 1;
        }
        
        if (visibleCount > 0) {
            // Gaps go only between visible children. For example, three visible children of 40 px
            // with spacing 8 give 120 + 2 * 8 = 136, plus the vertical padding.
            height += (visibleCount - 1) * aVerticalSpacing;
        }
        
        // Under UNSPECIFIED the full content height is kept. In the other modes the view can end
        // up shorter than its content, and the rest is reached by scrolling.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        final int expectedWidth = maxChildWidth + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(expectedWidth, MeasureSpec.getSize(widthMeasureSpec)) : expectedWidth, height);
    }
    
    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        final int count = getChildCount();
        final int paddingLeft = getPaddingLeft();
        int currentBottom = getPaddingTop();
        for (int index = 0; index < count; index++) {
            final android.view.View child = getChildAt(index);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.layout(paddingLeft, currentBottom, paddingLeft + child.getMeasuredWidth(), currentBottom + child.getMeasuredHeight());
            // GONE children were skipped above, so they add neither height nor a gap.
            currentBottom = child.getBottom() + aVerticalSpacing;
        }
    }
    
    @Override
    protected int computeVerticalScrollRange() {
        int scrollRange = 0;
        int index = getChildCount() - 1;
        // GONE children are not laid out, so their bottom is 0 or stale. They are skipped.
        while (index >= 0 && getChildAt(index).getVisibility() == GONE) {
            index--;
        }
        if (index >= 0) {
            // The scroll range is the bottom of the last visible child plus the bottom padding. It
            // is 0 when there are no visible children.
            scrollRange = getChildAt(index).getBottom() + getPaddingBottom();
        }
        return scrollRange;
    }
    
    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {
        // The gesture is taken from the children when the vertical movement passes the touch slop,
        // or when a touch lands while a fling is still running. In that case the touch stops the
        // fling and stays with this view.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            aLastPosY = event.getY();
            if (!aScroller.isFinished()) {
                aScroller.forceFinished(true);
                // Keeps ancestors from intercepting while this view scrolls. The flag is released
                // again on UP or CANCEL.
                requestDisallowInterceptTouchEvent(true);
                aScrolling = true;
            }
            return aScrolling;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            if (aScrolling) {
                requestDisallowInterceptTouchEvent(false);
                aScrolling = false;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (!aScrolling && (GraphicUtils.distanceY(event, aLastPosY) > aTouchSlop)) {
                // Restarting from the current position stops the first scroll step from jumping by
                // the slop distance.
                aLastPosY = event.getY();
                requestDisallowInterceptTouchEvent(true);
                aScrolling = true;
            }
            return aScrolling;
        }
        return false;
    }
    
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // The tracker is obtained on the first event and recycled at the end of each gesture.
        if (aVelocityTracker == null) {
            aVelocityTracker = VelocityTracker.obtain();
        }
        aVelocityTracker.addMovement(event);
        
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            if (!aScroller.isFinished()) {
                aScroller.forceFinished(true);
                requestDisallowInterceptTouchEvent(true);
                aScrolling = true;
            }
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            if (aScrolling) {
                requestDisallowInterceptTouchEvent(false);
                aScrolling = false;
            }
            int velocity = 0;
            // A unit of 1000 gives the velocity in pixels per second.
            aVelocityTracker.computeCurrentVelocity(1000);
            final int totalContentHeight = computeVerticalScrollRange();
            // When the content fits in the view, the velocity stays 0.
            if (totalContentHeight - getHeight() > 0) {
                velocity = (int) aVelocityTracker.getYVelocity();
            }
            // The velocity is negated because a finger moving down (positive Y velocity) must
            // lower scrollY. The fling is bounded to 0 through range minus height.
            aScroller.fling(0, getScrollY(), 0, -velocity, 0, 0, 0, computeVerticalScrollRange() - getHeight());
            // Triggers a redraw, during which computeScroll advances the fling.
            invalidate();
            if (aVelocityTracker != null) {
                aVelocityTracker.recycle();
                aVelocityTracker = null;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            // A move that only crosses the slop starts scrolling but moves nothing yet. Scrolling
            // begins with the next move.
            if (!aScrolling) {
                if ((GraphicUtils.distanceY(event, aLastPosY) > aTouchSlop)) {
                    aLastPosY = event.getY();
                    requestDisallowInterceptTouchEvent(true);
                    aScrolling = true;
                }
                break;
            }
            // Dragging the finger up by 10 px raises scrollY by 10.
            int newLocation = Math.round(getScrollY() + aLastPosY - event.getY());
            // When the content is shorter than the view, the upper bound is negative and the
            // result clamps to 0.
            newLocation = Math.max(0, Math.min(computeVerticalScrollRange() - getHeight(), newLocation));
            scrollTo(0, newLocation);
            aLastPosY = event.getY();
            break;
        }
        // Every event is consumed, so this view receives the rest of the gesture.
        return true;
    }
    
    @Override
    public void computeScroll() {
        if (aScroller.computeScrollOffset()) {
            // The fling position is clamped again because the content may have changed size while
            // the fling ran.
            scrollTo(0, Math.max(0, Math.min(computeVerticalScrollRange() - getHeight(), aScroller.getCurrY())));
            // scrollTo redraws only when the position changes. The fling still needs the next
            // frame when it stays on the same pixel or at the clamp edge.
            invalidate();
        }
        else if (!aScrolling && getWidth() > 0 && getHeight() > 0) {
            scrollTo(0, Math.max(0, Math.min(computeVerticalScrollRange() - getHeight(), getScrollY())));
        }
    }
    
}
