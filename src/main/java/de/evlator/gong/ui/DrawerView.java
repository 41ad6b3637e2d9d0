/*
 * A FrameLayout that slides its content out of sight through one edge by changing its own scroll
 * offset: offset 0,0 is open, and a full width or height offset toward the clamp edge is closed.
 * Animated moves share one Scroller, which computeScroll advances on each frame. When the Scroller
 * is idle and no drag is running, snapDrawerPosition pushes any partial offset to the full size
 * and records whether the drawer is open. When dragging is enabled, onInterceptTouchEvent claims a
 * gesture once it passes touch slop, and onTouchEvent then moves the offset and settles it on
 * release. Each open/closed change goes to a listener, which an XML attribute can set up as a
 * method on the context called through reflection.
 */
package de.evlator.gong.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PointF;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

import de.evlator.teleepg.base.R;
import de.evlator.ui.util.GraphicUtils;
import de.evlator.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DrawerView extends FrameLayout
{
	/**
	 * Time for a move across the full width or height; shorter moves get a proportional share,
	 * e.g. half the width takes 250 ms.
	 */
	private static final int SCROLL_DURATION = 500; // ms

	/**
	 * Edge that the content leaves through when closed. The constructor maps the XML value to an
	 * ordinal, so the declaration order is part of the attribute's meaning.
	 */
	public static enum Clamp
	{
		LEFT, TOP, RIGHT, BOTTOM
	}

	public interface OnDrawerStateChangedListener
	{
		void onDrawerStateChanged(final DrawerView drawer, final boolean isDrawerOpen);
	}

	private Clamp aClamp;
	private boolean aDragable;
	private boolean aIsDrawerOpen;

	/**
	 * Set when a down event lands on a child, so that later moves are tested against touch slop
	 * before a drag starts.
	 */
	private boolean aTouchIntest;
	private boolean aDragging;
	/**
	 * Holds raw screen coordinates during the slop test, then view-local coordinates once
	 * dragging, because onTouchEvent compares it with getX/getY.
	 */
	private PointF aTouchPos = new PointF();

	private Scroller aScroller;
	private VelocityTracker aVelocityTracker;
	private int aTouchSlop;
	private int aMinimumFlingVelocity;
	private int aMaximumFlingVelocity;

	private OnDrawerStateChangedListener aListener;

	public DrawerView(final Context pContext)
	{
		this(pContext, null);
	}

	public DrawerView(final Context pContext, final AttributeSet pAttrs)
	{
		this(pContext, pAttrs, 0);
	}

	public DrawerView(final Context pContext, final AttributeSet pAttrs, final int pDefStyle)
	{
		super(pContext, pAttrs, pDefStyle);

		final TypedArray a = pContext.getTheme().obtainStyledAttributes(pAttrs, R.styleable.DrawerView, pDefStyle, 0);
		// The attribute value indexes Clamp.values() directly, so it must be 0 to 3 in declaration
		// order.
		aClamp = Clamp.values()[a.getInt(R.styleable.DrawerView_clamp, Clamp.LEFT.ordinal())];
		aDragable = a.getBoolean(R.styleable.DrawerView_dragable, false);
		aIsDrawerOpen = !a.getBoolean(R.styleable.DrawerView_initialHidden, false);
		final String handlerName = a.getString(R.styleable.DrawerView_onDrawerStateChanged);
		a.recycle();

		final ViewConfiguration configuration = ViewConfiguration.get(pContext);

		aScroller = new Scroller(pContext);
		aTouchSlop = configuration.getScaledTouchSlop();
		aMinimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		// Caps fling speed at 500 density-independent pixels per second, e.g. 1000 px/s at density
		// 2, unless the system maximum is lower.
		aMaximumFlingVelocity = Math.min((int) (getResources().getDisplayMetrics().density * 500.0F), configuration.getScaledMaximumFlingVelocity());

		// Width and height are still 0 here, so a one-pixel offset only marks the closed side;
		// snapDrawerPosition extends it to the full size after layout.
		if(!aIsDrawerOpen)
		{
			switch(aClamp)
			{
				case LEFT:
					scrollTo(1, 0);
					break;

				case TOP:
					scrollTo(0, 1);
					break;

				case RIGHT:
					scrollTo(-1, 0);
					break;

				case BOTTOM:
					scrollTo(0, -1);
					break;

			}
		}

		if(handlerName != null)
		{
			// The handler method is looked up on first use and cached; its signature must be
			// (DrawerView, boolean).
			aListener = new OnDrawerStateChangedListener()
			{
				private Method aMethod;

				@Override
				public void onDrawerStateChanged(final DrawerView pDrawer, final boolean pIsDrawerOpen)
				{
					if(aMethod == null)
					{
						try
						{
							// getMethod finds only public methods, inherited ones included.
							aMethod = getContext().getClass().getMethod(handlerName, DrawerView.class, boolean.class);
						}
						catch(final NoSuchMethodException e)
						{
							final int id = getId();
							final String idString = id == NO_ID ? "" : (" with id '" + getContext().getResources().getResourceEntryName(id) + "'");
							throw new IllegalStateException("Could not find a method " + handlerName + "(View) in the activity "
							        + getContext().getClass() + " for onChanged handler on view " + DrawerView.this.getClass() + idString, e);
						}
					}

					try
					{
						aMethod.invoke(getContext(), pDrawer, pIsDrawerOpen);
					}
					catch(final IllegalAccessException e)
					{
						throw new IllegalStateException("Could not execute non public method of the activity", e);
					}
					catch(final InvocationTargetException e)
					{
						throw new IllegalStateException("Could not execute  method of the activity", e);
					}
				}
			};
		}
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);

		// Runs after every layout, so a closed drawer follows a new width or height.
		snapDrawerPosition();
	}

	@Override
	public void requestLayout()
	{
		super.requestLayout();
	}

	/**
	 * Expects content coordinates, i.e. the touch point plus the scroll offset, because child
	 * bounds do not move when the view scrolls. GONE children are skipped.
	 */
	private boolean hitsChildren(final int pX, final int pY)
	{
		final int count = getChildCount();

		for(int j = 0; j < count; j++)
		{
			final View child = getChildAt(j);

			if(child.getVisibility() == GONE)
			{
				continue;
			}

			if((child.getLeft() <= pX) && (child.getRight() > pX) && (child.getTop() <= pY) && (child.getBottom() > pY))
			{
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev)
	{
		if(aDragable)
		{
			switch(ev.getActionMasked())
			{
				case MotionEvent.ACTION_DOWN:
					// Example: with scrollX 200, a touch at x 50 is tested at content x 250.
					if(hitsChildren((int) ev.getX() + getScrollX(), (int) ev.getY() + getScrollY()))
					{
						if(aVelocityTracker == null)
						{
							aVelocityTracker = VelocityTracker.obtain();
						}
						aVelocityTracker.addMovement(ev);

						// A touch during an animation stops it and starts a drag at once, from the
						// current offset.
						if(!aScroller.isFinished())
						{
							aScroller.forceFinished(true);

							aTouchPos.set(ev.getX(), ev.getY());
							aDragging = true;

							return true;
						}

						aTouchPos.set(ev.getRawX(), ev.getRawY());
						aTouchIntest = true;
					}
					break;

				case MotionEvent.ACTION_MOVE:
					if(aTouchIntest)
					{
						aVelocityTracker.addMovement(ev);
						// Only movement along the clamp axis counts toward the slop.
						if(aClamp == Clamp.LEFT || aClamp == Clamp.RIGHT)
						{
							if(GraphicUtils.distanceRawX(aTouchPos, ev) > aTouchSlop)
							{
								aTouchPos.set(ev.getX(), ev.getY());
								aDragging = true;

								return true;
							}
						}
						else
						{
							if(GraphicUtils.distanceRawY(aTouchPos, ev) > aTouchSlop)
							{
								aTouchPos.set(ev.getX(), ev.getY());
								aDragging = true;

								return true;
							}
						}
					}
					break;

				// Releases the tracker when a gesture ends before any drag starts.
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					if(aVelocityTracker != null)
					{
						aVelocityTracker.recycle();
						aVelocityTracker = null;
					}
					aTouchIntest = false;
					aDragging = false;
					break;
			}
		}
		else if(!aScroller.isFinished() && hitsChildren((int) ev.getX() + getScrollX(), (int) ev.getY() + getScrollY()))
		{
			// When dragging is disabled, touches on the content are swallowed while an animation
			// runs, so children never see them.
			return true;
		}

		return super.onInterceptTouchEvent(ev);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(final MotionEvent pEvent)
	{
		if(aDragable)
		{
			switch(pEvent.getActionMasked())
			{
				case MotionEvent.ACTION_DOWN:
					if(hitsChildren((int) pEvent.getX() + getScrollX(), (int) pEvent.getY() + getScrollY()))
					{
						if(!aScroller.isFinished())
						{
							aScroller.forceFinished(true);

							aTouchPos.set(pEvent.getX(), pEvent.getY());
							aDragging = true;

							return true;
						}
					}

					// Claims the down event only if a drag is already active.
					return aDragging;

				case MotionEvent.ACTION_MOVE:
					if(aDragging)
					{
						aVelocityTracker.addMovement(pEvent);

						// The new offset is the old one plus the reversed finger movement, e.g.
						// the finger moving from x 100 to 70 turns scrollX 0 into 30, and the
						// content follows the finger left.
						int x = (int) (getScrollX() + aTouchPos.x - pEvent.getX());
						int y = (int) (getScrollY() + aTouchPos.y - pEvent.getY());

						switch(aClamp)
						{
							case LEFT:
								// Keeps the offset between open and closed, e.g. width 400 and x
								// 450 gives 400.
								x = Math.min(getWidth(), Math.max(0, x));
								y = 0;
								break;

							case TOP:
								y = Math.min(getHeight(), Math.max(0, y));
								x = 0;
								break;

							case RIGHT:
								// The mirror of LEFT: offsets run from -width (closed) to 0.
								x = Math.max(-getWidth(), Math.min(0, x));
								y = 0;
								break;

							case BOTTOM:
								y = Math.max(-getHeight(), Math.min(0, y));
								x = 0;
								break;
						}

						scrollTo(x, y);
						ViewCompat.postInvalidateOnAnimation(this);

						// Moving the anchor makes each later move event incremental.
						aTouchPos.set(pEvent.getX(), pEvent.getY());
					}

					return aDragging;

				case MotionEvent.ACTION_UP:
					if(aDragging)
					{
						// Velocity in px/s, capped. It is negated so its sign matches the
						// direction the scroll offset changes.
						aVelocityTracker.computeCurrentVelocity(1000, aMaximumFlingVelocity);

						final int velocityX = (int) -aVelocityTracker.getXVelocity();
						final int velocityY = (int) -aVelocityTracker.getYVelocity();

						final int scrollX = getScrollX();
						final int scrollY = getScrollY();

						switch(aClamp)
						{
							case LEFT:
								if(Math.abs(velocityX) >= aMinimumFlingVelocity)
								{
									// The fling only predicts where the motion would stop; it is
									// stopped at once so that closeDrawer or openDrawer can run
									// its own timed scroll.
									aScroller.fling(getScrollX(), 0, velocityX, 0, 0, getWidth(), 0, 0);
									final int finalX = aScroller.getFinalX();
									aScroller.forceFinished(true);

									// A predicted stop beyond the current offset means the motion
									// heads toward the closed side.
									if(finalX > getScrollX())
									{
										closeDrawer();
									}
									else
									{
										openDrawer();
									}
								}
								else if(scrollX > getWidth() / 2)
								{
									// On a slow release, more than half hidden closes, e.g. width
									// 400: scrollX 250 closes and 150 opens.
									closeDrawer();
								}
								else
								{
									openDrawer();
								}
								break;

							case TOP:
								if(Math.abs(velocityY) >= aMinimumFlingVelocity)
								{
									aScroller.fling(0, getScrollY(), 0, velocityY, 0, 0, 0, getHeight());
									final int finalY = aScroller.getFinalY();
									aScroller.forceFinished(true);

									if(finalY > getScrollY())
									{
										closeDrawer();
									}
									else
									{
										openDrawer();
									}
								}
								else if(scrollY > getHeight() / 2)
								{
									closeDrawer();
								}
								else
								{
									openDrawer();
								}

								break;

							case RIGHT:
								if(Math.abs(velocityX) >= aMinimumFlingVelocity)
								{
									// Closed lies at negative offsets here, so a smaller predicted
									// stop means closing.
									aScroller.fling(getScrollX(), 0, velocityX, 0, -getWidth(), 0, 0, 0);
									final int finalX = aScroller.getFinalX();
									aScroller.forceFinished(true);

									if(finalX < getScrollX())
									{
										closeDrawer();
									}
									else
									{
										openDrawer();
									}
								}
								else if(scrollX < -(getWidth() / 2))
								{
									closeDrawer();
								}
								else
								{
									openDrawer();
								}
								break;

							case BOTTOM:
								if(Math.abs(velocityY) >= aMinimumFlingVelocity)
								{
									aScroller.fling(0, getScrollY(), 0, velocityY, 0, 0, -getHeight(), 0);
									final int finalY = aScroller.getFinalY();
									aScroller.forceFinished(true);

									if(finalY < getScrollY())
									{
										closeDrawer();
									}
									else
									{
										openDrawer();
									}
								}
								else if(scrollY < -(getHeight() / 2))
								{
									closeDrawer();
								}
								else
								{
									openDrawer();
								}

								break;
						}
					}
					// fall through to reset the drag state

				case MotionEvent.ACTION_CANCEL:
					// Shared by UP and CANCEL. Clearing aDragging lets snapDrawerPosition act
					// again.
					if(aDragging)
					{
						ViewCompat.postInvalidateOnAnimation(this);
					}

					if(aVelocityTracker != null)
					{
						aVelocityTracker.recycle();
						aVelocityTracker = null;
					}
					aTouchIntest = false;
					aDragging = false;

					// Always false, since aDragging was just cleared.
					return aDragging;

				default:
					return aDragging;
			}
		}
		else if(!aScroller.isFinished() && hitsChildren((int) pEvent.getX() + getScrollX(), (int) pEvent.getY() + getScrollY()))
		{
			Log.d(this, pEvent.toString());
			return true;
		}

		return super.onTouchEvent(pEvent);
	}

	/**
	 * Acts only when idle: during an animation or drag, partial offsets are intended. Y is checked
	 * before X. The sign of the offset picks the edge, e.g. width 400 turns scrollX 1 into 400.
	 */
	private void snapDrawerPosition()
	{
		if(!aScroller.isFinished())
		{
			return;
		}

		if(aDragging)
		{
			return;
		}

		final int scrollX = getScrollX();
		final int scrollY = getScrollY();

		if(scrollY < 0 && scrollY != -getHeight())
		{
			scrollTo(0, -getHeight());
		}
		else if(scrollY > 0 && scrollY != getHeight())
		{
			scrollTo(0, getHeight());
		}
		else if(scrollX < 0 && scrollX != -getWidth())
		{
			scrollTo(-getWidth(), 0);
		}
		else if(scrollX > 0 && scrollX != getWidth())
		{
			scrollTo(getWidth(), 0);
		}

		// Uses the offsets read before snapping; snapping never changes whether an offset is zero,
		// so the result is the same.
		updateDrawerOpenState(scrollX == 0 && scrollY == 0 ? true : false);
	}

	@Override
	public void computeScroll()
	{
		// The framework calls this while drawing. Each step posts another frame until the Scroller
		// finishes, and then the position is snapped.
		if(aScroller.computeScrollOffset())
		{
			scrollTo(aScroller.getCurrX(), aScroller.getCurrY());
			ViewCompat.postInvalidateOnAnimation(this);
		}
		else
		{
			snapDrawerPosition();
		}
	}

	public void toggleDrawer()
	{
		if(!aScroller.isFinished())
		{
			// While an animation runs, its destination decides: heading to 0,0 counts as open, so
			// it closes.
			if(aScroller.getFinalX() == 0 && aScroller.getFinalY() == 0)
			{
				closeDrawer();
			}
			else
			{
				openDrawer();
			}
		}
		else if(getScrollX() == 0 && getScrollY() == 0)
		{
			closeDrawer();
		}
		else
		{
			openDrawer();
		}
	}

	public void openDrawer()
	{
		// Without a size, startScroll would divide by zero, so the drawer jumps straight to open.
		if(getWidth() == 0 || getHeight() == 0)
		{
			scrollTo(0, 0);
		}
		else
		{
			startScroll(0, 0);
		}
	}

	public void closeDrawer()
	{
		if(getWidth() == 0 || getHeight() == 0)
		{
			// The full closed offset is unknown without a size, so a one-pixel offset on the
			// closed side is set and snapDrawerPosition extends it after layout.
			switch(aClamp)
			{
				case LEFT:
					scrollTo(1, 0);
					break;

				case TOP:
					scrollTo(0, 1);
					break;

				case RIGHT:
					scrollTo(-1, 0);
					break;

				case BOTTOM:
					scrollTo(0, -1);
					break;

			}
		}
		else
		{
			switch(aClamp)
			{
				case LEFT:
					startScroll(getWidth(), 0);
					break;

				case TOP:
					startScroll(0, getHeight());
					break;

				case RIGHT:
					startScroll(-getWidth(), 0);
					break;

				case BOTTOM:
					startScroll(0, -getHeight());
					break;
			}
		}
	}

	private void startScroll(final int pDestX, final int pDestY)
	{
		if(!aScroller.isFinished())
		{
			// Asking for the destination already in flight keeps the running animation and its
			// timing.
			if(aScroller.getFinalX() == pDestX && aScroller.getFinalY() == pDestY)
			{
				return;
			}

			aScroller.forceFinished(true);
		}

		final int startX = getScrollX();
		final int startY = getScrollY();

		if(startX == pDestX && startY == pDestY)
		{
			return;
		}

		int duration;

		// The duration scales with the distance along the moving axis, e.g. height 800 and a move
		// of 400 give 250 ms. Callers ensure a nonzero size.
		if(startX == pDestX)
		{
			duration = Math.abs(pDestY - startY) * SCROLL_DURATION / getHeight();
		}
		else
		{
			duration = Math.abs(pDestX - startX) * SCROLL_DURATION / getWidth();
		}

		aScroller.startScroll(startX, startY, pDestX - startX, pDestY - startY, duration);
		ViewCompat.postInvalidateOnAnimation(this);

		// The new state is reported when the animation starts, not when it ends.
		updateDrawerOpenState(pDestX == 0 && pDestY == 0 ? true : false);
	}

	public void setOnDrawerStateChangedListener(final OnDrawerStateChangedListener pListener)
	{
		this.aListener = pListener;
	}

	private void updateDrawerOpenState(final boolean pIsDrawerOpen)
	{
		// The listener hears only real changes, so repeated snaps to the same state stay silent.
		if(aIsDrawerOpen != pIsDrawerOpen)
		{
			aIsDrawerOpen = pIsDrawerOpen;
			if(aListener != null)
			{
				aListener.onDrawerStateChanged(this, pIsDrawerOpen);
			}
		}
	}

	/**
	 * Reflects the destination of the latest animation or snap, even while the content is still
	 * moving.
	 */
	public boolean isDrawerOpen()
	{
		return aIsDrawerOpen;
	}

}
