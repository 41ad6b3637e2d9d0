/*
 * A scrolling container with one child by default that can be linked to up to three other
 * instances named by layout attributes, so a drag, fling or programmatic scroll on one moves the
 * whole group together. Touch events from both touch callbacks pass through onTouch. It tracks a
 * gesture level, turns drags into buddyScrollBy and turns a release into an OverScroller fling.
 * computeScroll then steps the scroller each frame through buddyScrollTo, springs back
 * out-of-range offsets, or clamps. Buddies are resolved lazily from the root view and cached, and
 * the group's position and range come from combining every member's values. It also hides itself
 * by screen orientation and passes global text-scale changes to hook methods.
 */
package de.evlator.gong.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.PointF;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

import de.evlator.teleepg.base.R;
import de.evlator.ui.GlobalTextScaleService;
import de.evlator.ui.util.GraphicUtils;
import de.evlator.ui.util.IViewOrientationVisibility;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Log;

/**
 * Basis-Ableitung von ViewGroup für ein Layout, das als ScrollBuddy an andere Scroller gekoppelt werden kann.
 * 
 */
public class ScrollBuddyLayout extends ViewGroup implements IViewOrientationVisibility, GlobalTextScaleService.IGlobalTextScaleObserver
{
	/**
	 * Index 0 of the TypedArray read with this array holds android:fillViewport.
	 */
	private static final int[]	fillViewportAttrs		= new int[] { android.R.attr.fillViewport };

	/**
	 * Static, so all instances share the last scale reported on attach or by
	 * onGlobalTextScaleChanged.
	 */
	protected static float		aGlobalScale;

	/**
	 * When true, the addView overloads accept more than one child.
	 */
	private boolean				aDontLimitChildren;

	private boolean				mFillViewport;

	/**
	 * When true, onInterceptTouchEvent and onTouchEvent both return false, so this view neither
	 * tracks nor consumes gestures.
	 */
	private boolean				aNoTouch;

	/**
	 * Holds ids from scrollbuddy0 to scrollbuddy2; View.NO_ID marks an empty slot, and
	 * doScrollBuddyLookup resets a slot to NO_ID when the found view has the wrong type.
	 */
	private final int[]			aScrollBuddyIds			= new int[3];

	/**
	 * Built once by doScrollBuddyLookup, parallel to aScrollBuddyIds, with null for slots that
	 * have no usable buddy; once non-null it is never rebuilt.
	 */
	private ScrollBuddyLayout[]	aScrollBuddyViews;

	private boolean				aOrientationVisibilityHidden;

	/**
	 * 0 (ORIENTATION_UNDEFINED) means no restriction; otherwise it holds ORIENTATION_PORTRAIT or
	 * ORIENTATION_LANDSCAPE.
	 */
	private int					aOrientationVisibility	= 0;

	/**
	 * Recycled and set to null when each gesture ends, then obtained again lazily by onTouch.
	 */
	VelocityTracker				aVelocityTracker		= VelocityTracker.obtain();

	private int					aNormalTouchSlop;

	private int					aPagingTouchSlop;

	/**
	 * The active drag-start threshold, switched between the two system slops by
	 * setUsePagingTouchSlop.
	 */
	protected int				aTouchSlop;

	protected final int			aVelocityMin;

	/**
	 * Set on DOWN and moved after each drag step, so each MOVE scrolls by the distance since the
	 * previous event.
	 */
	private PointF				aTouchPoint				= new PointF();

	private PointF				aTouchPointNew			= new PointF();

	/**
	 * Runs flings, jump scrolls and spring-backs, and is stepped in computeScroll.
	 */
	private OverScroller		aScroller;

	/**
	 * When true, the next MOVE skips the slop test; every MOVE resets it to false.
	 */
	private boolean				aTouchScrollDrop;

	/**
	 * Gesture state: 0 idle, 1 finger down but not yet past the slop, 2 dragging.
	 */
	private int					aTouchLevel;

	/**
	 * Posted on DOWN with the long-press timeout, so the pressed state clears if the finger stays
	 * down that long.
	 */
	private class ClearPressed implements Runnable
	{
		@Override
		public void run()
		{
			clearPressed();
		}
	}

	/**
	 * One shared instance, so removeCallbacks cancels exactly the runnable that was posted.
	 */
	private ClearPressed	aClearPressed	= new ClearPressed();

	/**
	 * Read from globalTextScaleAware; it gates observer registration and calls to
	 * updateGlobalScaledValues.
	 */
	protected boolean		aGlobalScaleAware;

	protected void collectDefaultValues()
	{
	}

	/**
	 * Called on UP for a tap that stayed within the slop of the DOWN point and within the
	 * long-press timeout.
	 */
	protected void onClickAt(PointF aPoint)
	{
	}

	/**
	 * Called on every DOWN with the touch position.
	 */
	protected void onPressedAt(PointF aPoint)
	{
	}

	protected void updateGlobalScaledValues()
	{
	}

	/**
	 * Called when a drag starts, when the long-press timeout runs out, and at the end of each
	 * gesture.
	 */
	protected void clearPressed()
	{
	}

	protected void setDontLimitChildren(boolean aDontLimitChildren)
	{
		this.aDontLimitChildren = aDontLimitChildren;
	}

	public ScrollBuddyLayout(Context context)
	{
		this(context, null);
	}

	public ScrollBuddyLayout(Context context, AttributeSet attrs)
	{
		this(context, attrs, android.R.attr.scrollViewStyle);
	}

	public ScrollBuddyLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		// Marks the view as a scroll container, so the window may shrink it when a soft input
		// method appears.
		setScrollContainer(true);

		// Reading against defStyle, which is scrollViewStyle by default, lets the theme's style
		// supply fillViewport.
		TypedArray a = context.obtainStyledAttributes(attrs, fillViewportAttrs, defStyle, 0);

		setFillViewport(a.getBoolean(0, false));

		a.recycle();

		if (attrs != null)
		{
			a = context.obtainStyledAttributes(attrs, R.styleable.ScrollBuddyView);

			aScrollBuddyIds[0] = a.getResourceId(R.styleable.ScrollBuddyView_scrollbuddy0, View.NO_ID);
			aScrollBuddyIds[1] = a.getResourceId(R.styleable.ScrollBuddyView_scrollbuddy1, View.NO_ID);
			aScrollBuddyIds[2] = a.getResourceId(R.styleable.ScrollBuddyView_scrollbuddy2, View.NO_ID);

			int count = a.getIndexCount();

			// Only attributes actually present are visited, so aGlobalScaleAware keeps false
			// unless it is set.
			for (int i = 0; i < count; i++)
			{
				int index = a.getIndex(i);

				if (index == R.styleable.ScrollBuddyView_globalTextScaleAware)
				{
					aGlobalScaleAware = a.getBoolean(index, false);
				}
			}

			a.recycle();
		}

		ViewConfiguration configuration = ViewConfiguration.get(context);

		aNormalTouchSlop = configuration.getScaledTouchSlop();
		aPagingTouchSlop = configuration.getScaledPagingTouchSlop();
		aTouchSlop = aNormalTouchSlop;
		aVelocityMin = configuration.getScaledMinimumFlingVelocity();
		aScroller = new OverScroller(context);

		ViewUtil.parseAttributes(this, attrs, defStyle);
	}

	public boolean isNoTouchEnabled()
	{
		return aNoTouch;
	}

	public void setNoTouchEnabled(boolean aNoTouch)
	{
		this.aNoTouch = aNoTouch;
	}

	/**
	 * Chooses which system slop the drag-start test in onTouch compares against.
	 */
	protected void setUsePagingTouchSlop(boolean aPaging)
	{
		aTouchSlop = aPaging ? aPagingTouchSlop : aNormalTouchSlop;
	}

	@Override
	public void addView(View child)
	{
		// Accepts a child only while none is attached unless aDontLimitChildren is set; all five
		// addView overloads share this guard.
		if (aDontLimitChildren || getChildCount() <= 0)
		{
			super.addView(child);
		}
		else
		{
			throw new IllegalStateException(getClass().getSimpleName() + " can host only one direct child");
		}
	}

	@Override
	public void addView(View child, int index)
	{
		if (aDontLimitChildren || getChildCount() <= 0)
		{
			super.addView(child, index);
		}
		else
		{
			throw new IllegalStateException(getClass().getSimpleName() + " can host only one direct child");
		}
	}

	@Override
	public void addView(View child, LayoutParams params)
	{
		if (aDontLimitChildren || getChildCount() <= 0)
		{
			super.addView(child, params);
		}
		else
		{
			throw new IllegalStateException(getClass().getSimpleName() + " can host only one direct child");
		}
	}

	@Override
	public void addView(View child, int width, int height)
	{
		if (aDontLimitChildren || getChildCount() <= 0)
		{
			super.addView(child, width, height);
		}
		else
		{
			throw new IllegalStateException(getClass().getSimpleName() + " can host only one direct child");
		}
	}

	@Override
	public void addView(View child, int index, LayoutParams params)
	{
		if (aDontLimitChildren || getChildCount() <= 0)
		{
			super.addView(child, index, params);
		}
		else
		{
			throw new IllegalStateException(getClass().getSimpleName() + " can host only one direct child");
		}
	}

	public void setFillViewport(boolean fillViewport)
	{
		if (fillViewport != mFillViewport)
		{
			mFillViewport = fillViewport;

			requestLayout();
		}
	}

	/**
	 * Searches from the root view, so buddies may sit anywhere in the window's hierarchy. An id
	 * that is not found leaves a null slot but keeps the id; a view of the wrong type is logged
	 * and its id cleared.
	 */
	private void doScrollBuddyLookup()
	{
		if (aScrollBuddyViews == null)
		{
			aScrollBuddyViews = new ScrollBuddyLayout[aScrollBuddyIds.length];

			View view = getRootView();

			for (int i = 0; i < aScrollBuddyIds.length; i++)
			{
				if (aScrollBuddyIds[i] != View.NO_ID)
				{
					View buddy = view.findViewById(aScrollBuddyIds[i]);

					if (buddy != null)
					{
						if (buddy instanceof ScrollBuddyLayout)
						{
							aScrollBuddyViews[i] = (ScrollBuddyLayout) buddy;
						}
						else
						{
							Log.e(this, "scrollbuddy" + i + " is not instanceof " + getClass().getSimpleName());

							aScrollBuddyIds[i] = View.NO_ID;
						}
					}
				}
			}
		}
	}

	/**
	 * The range is child width minus own width, clamped at 0. For a 300 px view with an 800 px
	 * child it is 500; with a 200 px child, -100 becomes 0. Taking the larger of laid-out and
	 * measured width lets this work before layout.
	 */
	protected int getScrollMaxX()
	{
		int maxX = -Math.max(getWidth(), getMeasuredWidth());

		// FIXME: Wir erlauben nur ein direktes Child
		if (getChildCount() > 0)
		{
			View child = getChildAt(0);

			if (child.getWidth() > 0)
				maxX += child.getWidth();
			else
			{
				// A child with no layout width and no measurement is measured unconstrained, so it
				// reports its natural width.
				if (child.getMeasuredWidth() <= 0)
					child.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

				maxX += child.getMeasuredWidth();
			}
		}

		return Math.max(0, maxX);
	}

	protected int getScrollMaxY()
	{
		int maxY = -Math.max(getHeight(), getMeasuredHeight());

		// FIXME: Wir erlauben nur ein direktes Child
		if (getChildCount() > 0)
		{
			View child = getChildAt(0);

			if (child.getHeight() > 0)
				maxY += child.getHeight();
			else
			{
				if (child.getMeasuredHeight() <= 0)
					child.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

				maxY += child.getMeasuredHeight();
			}
		}

		return Math.max(0, maxY);
	}

	/**
	 * Combines positions pairwise: when both are non-negative the larger wins, otherwise the
	 * smaller wins, so an offset overscrolled past the start beats positive ones. For example, own
	 * 40 and buddy 60 give 60, while own 40 and buddy -10 give -10.
	 */
	protected int getBuddyScrollX()
	{
		doScrollBuddyLookup();

		int x = getScrollX();

		for (ScrollBuddyLayout child : aScrollBuddyViews)
			if (child != null)
			{
				int c = child.getScrollX();

				if ((c >= 0) && (x >= 0))
					x = Math.max(x, c);
				else
					x = Math.min(x, c);
			}

		return x;
	}

	protected int getBuddyScrollY()
	{
		doScrollBuddyLookup();

		int y = getScrollY();

		for (ScrollBuddyLayout child : aScrollBuddyViews)
			if (child != null)
			{
				int c = child.getScrollY();

				if ((y >= 0) && (c >= 0))
					y = Math.max(y, c);
				else
					y = Math.min(y, c);
			}

		return y;
	}

	/**
	 * The group range is the largest member range, so the group scrolls as far as its widest
	 * content.
	 */
	protected int getBuddyScrollMaxX()
	{
		doScrollBuddyLookup();

		int maxX = getScrollMaxX();

		for (ScrollBuddyLayout child : aScrollBuddyViews)
			if (child != null)
				maxX = Math.max(maxX, child.getScrollMaxX());

		return maxX;
	}

	protected int getBuddyScrollMaxY()
	{
		doScrollBuddyLookup();

		int maxY = getScrollMaxY();

		for (ScrollBuddyLayout child : aScrollBuddyViews)
			if (child != null)
				maxY = Math.max(maxY, child.getScrollMaxY());

		return maxY;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void buddyScrollBy(int dx, int dy)
	{
		doScrollBuddyLookup();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
		{
			// All members start from the same snapshot of group position and range, so each
			// overScrollBy resolves to the same target and applies it through onOverScrolled.
			int scrollX = getBuddyScrollX(), scrollY = getBuddyScrollY();
			int maxX = getBuddyScrollMaxX(), maxY = getBuddyScrollMaxY();
			int overscroll = getOverscrollSize();

			// Overscroll is allowed only along an axis that can actually scroll.
			overScrollBy(dx, dy, scrollX, scrollY, maxX, maxY, maxX > 0 ? overscroll : 0, maxY > 0 ? overscroll : 0, true);

			for (ScrollBuddyLayout child : aScrollBuddyViews)
				if (child != null)
					child.overScrollBy(dx, dy, scrollX, scrollY, maxX, maxY, maxX > 0 ? overscroll : 0, maxY > 0 ? overscroll : 0, true);
		}
		else
		{
			// Older platforms have no overScrollBy, so the fallback is plain scrollBy, clamped by
			// scrollTo, and it redraws only members that moved.
			int oldX = getScrollX(), oldY = getScrollY();

			scrollBy(dx, dy);

			if ((oldX != getScrollX()) || (oldY != getScrollY()))
				ViewCompat.postInvalidateOnAnimation(this);

			for (ScrollBuddyLayout child : aScrollBuddyViews)
				if (child != null)
				{
					oldX = child.getScrollX();
					oldY = child.getScrollY();

					child.scrollBy(dx, dy);

					if ((oldX != child.getScrollX()) || (oldY != child.getScrollY()))
						ViewCompat.postInvalidateOnAnimation(child);
				}
		}
	}

	@Override
	public void scrollTo(int x, int y)
	{
		// Clamps to [0, max] only on platforms without overscroll; newer ones accept out-of-range
		// offsets so overscroll and spring-back can show.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
		{
			x = Math.min(getScrollMaxX(), x);
			x = Math.max(0, x);

			y = Math.min(getScrollMaxY(), y);
			y = Math.max(0, y);
		}

		super.scrollTo(x, y);
	}

	/**
	 * Gives every member the same absolute position and redraws only those whose offset changed.
	 */
	public void buddyScrollTo(int x, int y)
	{
		doScrollBuddyLookup();

		int oldX = getScrollX(), oldY = getScrollY();

		scrollTo(x, y);

		if ((oldX != getScrollX()) || (oldY != getScrollY()))
			ViewCompat.postInvalidateOnAnimation(this);

		for (ScrollBuddyLayout view : aScrollBuddyViews)
			if (view != null)
			{
				oldX = view.getScrollX();
				oldY = view.getScrollY();

				view.scrollTo(x, y);

				if ((oldX != view.getScrollX()) || (oldY != view.getScrollY()))
					ViewCompat.postInvalidateOnAnimation(view);
			}
	}

	/**
	 * Animates the group from its combined position to the target, and computeScroll then steps
	 * it; if the target equals the current position, nothing starts.
	 */
	public void buddyJumpScrollTo(int x, int y)
	{
		int oldX = getBuddyScrollX(), oldY = getBuddyScrollY();

		if ((oldX != x) || (oldY != y))
		{
			aScroller.startScroll(oldX, oldY, x - oldX, y - oldY);

			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		// onTouch runs here too, so the gesture is tracked while children receive events; once it
		// becomes a drag this returns true and takes over the event stream.
		return !aNoTouch && (onTouch(event) || super.onInterceptTouchEvent(event));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (aNoTouch)
			return false;

		// Returns true even when onTouch declines, so the rest of the gesture keeps arriving here.
		if (!onTouch(event))
			super.onTouchEvent(event);

		return true;
	}

	private boolean onTouch(MotionEvent event)
	{
		if (aVelocityTracker == null)
			aVelocityTracker = VelocityTracker.obtain();

		aVelocityTracker.addMovement(event);

		boolean result = false;

		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
		{
			// A DOWN stops the running animations of this view and its buddies, so a touch catches
			// moving content.
			stopScroll();

			aTouchPoint.set(event.getX(), event.getY());

			aTouchLevel = 1;

			onPressedAt(new PointF(event.getX(), event.getY()));

			postDelayed(aClearPressed, ViewConfiguration.getLongPressTimeout());

			break;
		}

		case MotionEvent.ACTION_MOVE:
		{
			if (aTouchScrollDrop == false)
				if (aTouchLevel == 1)
				{
					// The slop axis depends on which directions can scroll: both means
					// straight-line distance, only X means horizontal distance, only Y means
					// vertical distance, and neither means no drag. With maxX 0, maxY 400 and slop
					// 16, moving 30 px sideways and 5 px down stays at level 1.
					int maxX = getBuddyScrollMaxX(), maxY = getBuddyScrollMaxY();

					if ((maxX > 0) && (maxY > 0))
					{
						if (GraphicUtils.distance(aTouchPoint, event) >= aTouchSlop)
						{
							aTouchLevel = 2;
							removeCallbacks(aClearPressed);
							clearPressed();
							// Once a drag begins, ancestors are asked to stop intercepting so they
							// cannot take the gesture away.
							requestDisallowInterceptTouchEvent(true);
						}
					}
					else if (maxX > 0)
					{
						if (GraphicUtils.distanceX(aTouchPoint, event) >= aTouchSlop)
						{
							aTouchLevel = 2;
							removeCallbacks(aClearPressed);
							clearPressed();
							requestDisallowInterceptTouchEvent(true);
						}
					}
					else if (maxY > 0)
					{
						if (GraphicUtils.distanceY(aTouchPoint, event) >= aTouchSlop)
						{
							aTouchLevel = 2;
							removeCallbacks(aClearPressed);
							clearPressed();
							requestDisallowInterceptTouchEvent(true);
						}
					}
				}

			aTouchScrollDrop = false;

			if (aTouchLevel == 2)
			{
				// The delta is negated because content follows the finger: moving from y 500 to
				// 460 scrolls down by 40.
				buddyScrollBy(-(int) (event.getX() - aTouchPoint.x), -(int) (event.getY() - aTouchPoint.y));

				aTouchPoint.set(event.getX(), event.getY());
			}

			break;
		}

		case MotionEvent.ACTION_UP:
		{
			if (aTouchLevel == 2)
			{
				ViewConfiguration configuration = ViewConfiguration.get(getContext());

				// Velocity units are 500 × density milliseconds, capped at the system maximum; at
				// density 2 that is 1000 ms, giving pixels per second.
				aVelocityTracker.computeCurrentVelocity((int) (500 * getResources().getDisplayMetrics().density), configuration.getScaledMaximumFlingVelocity());

				float velocityX = aVelocityTracker.getXVelocity(), velocityY = aVelocityTracker.getYVelocity();

				// A release slower than the system minimum is treated as zero velocity, so it does
				// not coast.
				if (Math.max(Math.abs(velocityX), Math.abs(velocityY)) < configuration.getScaledMinimumFlingVelocity())
				{
					velocityX = 0;
					velocityY = 0;
				}

				int maxX = getBuddyScrollMaxX(), maxY = getBuddyScrollMaxY();
				int overscroll = getOverscrollSize();

				// The fling starts from the group position and is bounded by the group range, with
				// overscroll only on scrollable axes.
				aScroller.fling(getBuddyScrollX(), getBuddyScrollY(), Math.round(-velocityX), Math.round(-velocityY), 0, maxX, 0, maxY, maxX > 0 ? overscroll : 0, maxY > 0 ? overscroll : 0);

				ViewCompat.postInvalidateOnAnimation(this);
			}
			else if (aTouchLevel == 1)
			{
				// aTouchPoint still holds the DOWN position here because it moves only while
				// dragging.
				if ((GraphicUtils.spacing(aTouchPoint.x, aTouchPoint.y, event.getX(), event.getY()) <= aTouchSlop) && (event.getEventTime() - event.getDownTime() <= ViewConfiguration.getLongPressTimeout()))
				{
					onClickAt(new PointF(event.getX(), event.getY()));
				}

				aTouchPointNew.set(aTouchPoint);
			}
		}
		// fall through: UP and CANCEL both end the gesture
		case MotionEvent.ACTION_CANCEL:
		{
			if (aVelocityTracker != null)
			{
				aVelocityTracker.recycle();

				aVelocityTracker = null;
			}

			removeCallbacks(aClearPressed);
			clearPressed();
			aTouchLevel = 0;

			break;
		}
		}

		// Reports consumption only while dragging, which drives onInterceptTouchEvent's takeover.
		return result || (aTouchLevel >= 2);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
	}

	@Override
	protected int computeHorizontalScrollRange()
	{
		// The scrollbar range is the full content extent, that is the group range plus the
		// viewport.
		return getBuddyScrollMaxX() + getWidth();
	}

	@Override
	protected int computeVerticalScrollRange()
	{
		return getBuddyScrollMaxY() + getHeight();
	}

	private int getOverscrollSize()
	{
		// Returns 100 dp, for example 150 px at density 1.5, or 0 when overscroll mode is NEVER.
		return getOverScrollMode() == View.OVER_SCROLL_NEVER ? 0 : (int) (100 * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY)
	{
		// overScrollBy delivers the resolved position here, and it is applied through scrollTo.
		int oldX = getScrollX(), oldY = getScrollY();

		scrollTo(scrollX, scrollY);

		if ((oldX != getScrollX()) || (oldY != getScrollY()))
			ViewCompat.postInvalidateOnAnimation(this);
	}

	protected void stopScroll()
	{
		aScroller.abortAnimation();

		doScrollBuddyLookup();

		// Reaches into each buddy's scroller directly, so the whole group halts together.
		for (ScrollBuddyLayout child : aScrollBuddyViews)
			if (child != null)
				child.aScroller.abortAnimation();
	}

	/**
	 * True while any member is touched or has a running scroller.
	 */
	protected boolean isScrolling()
	{
		if ((aTouchLevel != 0) || (aScroller.isFinished() == false))
			return true;

		doScrollBuddyLookup();

		for (ScrollBuddyLayout child : aScrollBuddyViews)
			if ((child != null) && ((child.aTouchLevel != 0) || (child.aScroller.isFinished() == false)))
				return true;

		return false;
	}

	protected boolean isDragging()
	{
		return aTouchLevel == 2;
	}

	/**
	 * True only when no member is touched and at least one scroller is still running.
	 */
	protected boolean isFlinging()
	{
		if (aTouchLevel != 0)
			return false;

		if (aScroller.isFinished() == false)
			return true;

		doScrollBuddyLookup();

		boolean result = false;

		for (ScrollBuddyLayout child : aScrollBuddyViews)
			if (child != null)
			{
				if (child.aTouchLevel != 0)
					return false;

				result = result || (child.aScroller.isFinished() == false);
			}

		return result;
	}

	protected int getFinalScrollY()
	{
		// During a fling or jump scroll this returns the scroller's target; otherwise it returns
		// the current offset.
		return (aTouchLevel == 0) && aScroller.isFinished() == false ? aScroller.getFinalY() : getScrollY();
	}

	@Override
	public void computeScroll()
	{
		// The first branch steps a running animation across the group. Once the animation is idle,
		// springBack starts a return when the group position lies outside the group range. Failing
		// that, the view clamps its own offset to its own range.
		if (aScroller.computeScrollOffset())
		{
			buddyScrollTo(aScroller.getCurrX(), aScroller.getCurrY());

			ViewCompat.postInvalidateOnAnimation(this);
		}
		else if (isScrolling() == false && aScroller.springBack(getBuddyScrollX(), getBuddyScrollY(), 0, getBuddyScrollMaxX(), 0, getBuddyScrollMaxY()))
			ViewCompat.postInvalidateOnAnimation(this);

		else if ((getWidth() > 0) && (getHeight() > 0) && (isScrolling() == false))
		{
			int maxX = getScrollMaxX(),
				maxY = getScrollMaxY();
			int x = getScrollX(),
				y = getScrollY();

			scrollTo(Math.max(0, Math.min(maxX, x)), Math.max(0, Math.min(maxY, y)));
		}
	}

	public void setOrientationVisibilityHidden(boolean aOrientationVisibilityHidden)
	{
		// Toggling the hidden flag re-evaluates visibility against the current configuration.
		if (this.aOrientationVisibilityHidden != aOrientationVisibilityHidden)
		{
			this.aOrientationVisibilityHidden = aOrientationVisibilityHidden;

			refreshOrientationVisibility(getResources().getConfiguration().orientation);
		}
	}

	@Override
	public int getOrientationVisibility()
	{
		return aOrientationVisibility;
	}

	@Override
	public void setOrientationVisibility(int aOrientationVisibility)
	{
		if (this.aOrientationVisibility != aOrientationVisibility)
		{
			// Unknown values return early, leaving both visibility and the stored value unchanged;
			// UNDEFINED always shows the view.
			switch (aOrientationVisibility)
			{
			case Configuration.ORIENTATION_PORTRAIT:
			case Configuration.ORIENTATION_LANDSCAPE:
				if (getResources().getConfiguration().orientation != aOrientationVisibility || aOrientationVisibilityHidden)
				{
					setVisibility(GONE);
				}
				else
				{
					setVisibility(VISIBLE);
				}
				break;

			case Configuration.ORIENTATION_UNDEFINED:
				setVisibility(VISIBLE);
				break;

			default:
				return;
			}

			this.aOrientationVisibility = aOrientationVisibility;
		}
	}

	private void refreshOrientationVisibility(int orientation)
	{
		// Does nothing when there is no orientation restriction.
		if (aOrientationVisibility != 0)
		{
			if (aOrientationVisibility != orientation || aOrientationVisibilityHidden)
			{
				setVisibility(GONE);
			}
			else
			{
				setVisibility(VISIBLE);
			}
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		refreshOrientationVisibility(newConfig.orientation);
	}

	@Override
	public void requestLayout()
	{
		super.requestLayout();
	}

	@Override
	public void onGlobalTextScaleChanged(float aScale)
	{
		// The shared scale is stored even when this instance is not scale-aware.
		aGlobalScale = aScale;

		if (aGlobalScaleAware)
			updateGlobalScaledValues();
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		if (aGlobalScaleAware)
		{
			GlobalTextScaleService.registerObserver(this);

			// Reads the current scale right after registering, so scaled values are correct before
			// the first change notification.
			aGlobalScale = GlobalTextScaleService.getTextScale(getContext());

			updateGlobalScaledValues();
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		// Unregisters under the same flag as onAttachedToWindow, so registration and removal stay
		// paired.
		if (aGlobalScaleAware)
			GlobalTextScaleService.unregisterObserver(this);
	}
}
