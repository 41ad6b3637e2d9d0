package de.evlator.ui.dnd;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.tele.ui.dnd.IDragData;
import de.evlator.ui.DrawableView;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Adapter for drag and drop.
 * 
 */
public abstract class DragAdapter {

	/** Enabled state. */
        public static final int[] ENABLED_STATE_SET = {8};
	/** Disabled state. */
        public static final int[] DISABLED_STATE_SET = {};
	/** Empty state. */
        public static final int[] EMPTY_STATE_SET = DISABLED_STATE_SET;

	/** Empty rect used for touch delegate. */
	private static Rect EMPTY_RECT = new Rect();
	/** All drag adapters. The adapters are held weakly, as they hold their view and its context. */
	private static Map<Context, Map<View, WeakReference<DragAdapter>>> aAllDragAdapters = new WeakHashMap<Context, Map<View, WeakReference<DragAdapter>>>();

	/** Saved touch delegate if this is drag start. */
	private TouchDelegate aSavedTouchDelegate;
	/** Adapter which is start target. */
	private DragAdapter aTargetStart;
	/** Current target adapter (may be this too). */
	private DragAdapter aTargetCurrent;
	/** Drop result. */
	private boolean aTargetDrop;
	/** If true, target ignore all further events. */
	private boolean aTargetIgnore;
	/** Adapters which are ignored inside one drag and drop operation. */
	private HashSet<DragAdapter> aIgnoreAdapters = new HashSet<DragAdapter>();
	/** All drag adapters of the same context. */
	private Map<View, WeakReference<DragAdapter>> aDragAdapters;

	/** Drag data object. */
	private IDragData aDragData;
	/** Drawable view hosting the drag and drop image. */
	private DrawableView aDragView;
	/** Drawable hosted by drag view. */
	private Drawable aDragDrawable;
	/** X offset of drag drawable. */
	private int aDragDrawableOffsetX;
	/** Y offset of drag drawable. */
	private int aDragDrawableOffsetY;
	/** View hosting this adapter. */
	private View aView;
	/** Root view used for layout drag drawable. */
	private ViewGroup aRoot;

	/** Rect used in internal methods. */
	private Rect aRect = new Rect();
	/** Point used in internal methods. */
	private Point aPoint1 = new Point();
	/** Point used in internal methods. */
	private Point aPoint2 = new Point();

	/**
	 * Ctor.
	 * 
	 * @param pView The view hosting this drag and drop.
	 */
	public DragAdapter(View pView) {
		this(pView, null);
	}

	/**
	 * Ctor.
	 * 
	 * @param pView The view hosting this drag and drop.
	 * @param pRoot Optional root view used to layout drag view.
	 */
	public DragAdapter(View pView, ViewGroup pRoot) {
		super();

		// get all drag adapters for current application context
		aDragAdapters = aAllDragAdapters.get(pView.getContext());

		// if not already any drag adapters, create new list
		if (aDragAdapters == null) {
			aDragAdapters = new WeakHashMap<View, WeakReference<DragAdapter>>();
			aAllDragAdapters.put(pView.getContext(), aDragAdapters);
		}

		aDragAdapters.put(pView, new WeakReference<DragAdapter>(this));
		aView = pView;
		aRoot = pRoot;
	}

	/**
	 * Called by garbage collector. Unregisters the adapter.
	 */
	@Override
	protected void finalize() throws Throwable {
		destroy();
		super.finalize();
	}

	/**
	 * Unregister adapter.
	 */
	public void destroy() {
		if (aView != null) {
			WeakReference<DragAdapter> vAdapter = aDragAdapters.get(aView);
			if (vAdapter != null && vAdapter.get() == this)
				aDragAdapters.remove(aView);
			aView = null;
		}
	}

	/**
	 * Touch event handler (called by bridge touch delegate).
	 * 
	 * @param pEvent Touch event.
	 * 
	 * @return True if handled.
	 */
	private boolean bridgeTouchEvent(final MotionEvent pEvent) {
		// set drag image coordinates
		setDragDrawableBounds(aView, (int)pEvent.getX(), (int)pEvent.getY());

		// The touch point in pEvent is relative to aView, the view that started the drag. Every
		// hit test and every location sent to a target is converted from that frame.
		boolean vDone = false;
		int action = pEvent.getAction();

		// Only down, move, up and cancel are handled. Other masked actions, such as secondary
		// pointer events, return false.
		switch (action & MotionEvent.ACTION_MASK) {

			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:

				// search target adapter
				DragAdapter vTarget = findTargetAdapter(pEvent);

				// if target adapter changed or not in bounds
				if (aTargetCurrent != null && (vTarget != aTargetCurrent || !aTargetCurrent.contains(aView, pEvent))) {

					// if leave this drop area
					if (!aTargetIgnore) {

						// Leaving the current target sends it EXITED. If it returns false, it goes
						// on the ignore list and gets no further events for the rest of this drag,
						// even if the pointer enters it again.
						DragEvent event = DragEvent.obtain(DragEvent.ACTION_DRAG_EXITED, aDragData);
						aTargetIgnore = !aTargetCurrent.onDragEvent(event);
						// A handler may set newState to change the drag drawable's state. A null
						// newState leaves the state unchanged.
						setDragDrawableState(event.newState);
						event.recycle();

						if (aTargetIgnore)
							aIgnoreAdapters.add(aTargetCurrent);
					}
					aTargetCurrent = null;
					setDragDrawableState(DISABLED_STATE_SET);
				}

				// on entered on end
				if (aTargetCurrent == null) {

					// On entering, a target that is already ignored in this drag, or that does not
					// accept the data, gets neither ENTERED nor LOCATION. The drawable shows the
					// disabled state while the pointer is over it.
					aTargetCurrent = vTarget;
					if (aTargetCurrent != null) {

						// if ignored
						aTargetIgnore = aIgnoreAdapters.contains(aTargetCurrent);

						if (!aTargetIgnore) {

							// if not accepted
							aTargetIgnore = !aTargetCurrent.accepts(aDragData);

							if (!aTargetIgnore) {

								DragEvent event = DragEvent.obtain(DragEvent.ACTION_DRAG_ENTERED, aDragData);
								aTargetIgnore = !aTargetCurrent.onDragEvent(event);
								setDragDrawableState(event.newState);
								event.recycle();

							}

							if (aTargetIgnore)
								aIgnoreAdapters.add(aTargetCurrent);

						}

						if (aTargetIgnore)
							setDragDrawableState(DISABLED_STATE_SET);
						else
							setDragDrawableState(ENABLED_STATE_SET);

					}
				}

				// if not disabled
				if (!aTargetIgnore && aTargetCurrent != null) {

					// location
					DragEvent event = DragEvent.obtain(DragEvent.ACTION_DRAG_LOCATION, aDragData);
					// LOCATION is sent on every down or move while the target is not ignored,
					// including right after ENTERED.
					putLocation(event, aTargetCurrent.aView, pEvent);
					aTargetIgnore = !aTargetCurrent.onDragEvent(event);
					setDragDrawableState(event.newState);
					event.recycle();

					// A false return from LOCATION makes the target ignored. It then gets a
					// closing EXITED whose return value is discarded.
					if (aTargetIgnore) {
						aIgnoreAdapters.add(aTargetCurrent);

						event = DragEvent.obtain(DragEvent.ACTION_DRAG_EXITED, aDragData);
						aTargetCurrent.onDragEvent(event);
						setDragDrawableState(event.newState);
						event.recycle();

						setDragDrawableState(DISABLED_STATE_SET);
					}
				}

				// While the bridge is installed, down and move always count as handled.
				vDone = true;
				break;

			case MotionEvent.ACTION_UP:

				// location for drop target
				if (aTargetCurrent != null && !aTargetIgnore) {
					// Only a target that is not ignored gets DROP. Its return value becomes the
					// result reported in ENDED. After a cancel, aTargetDrop stays false from
					// startDrag.
					DragEvent event = DragEvent.obtain(DragEvent.ACTION_DROP, aDragData);
					putLocation(event, aTargetCurrent.aView, pEvent);
					aTargetDrop = aTargetCurrent.onDragEvent(event);
					event.recycle();
				}

				// fall through to end the drag

			case MotionEvent.ACTION_CANCEL:

				// if target and no leave event
				if (aTargetCurrent != null && !aTargetIgnore) {
					// ENDED goes to the current target unless it is ignored. It goes separately to
					// the start adapter when that did not get it here, so the start adapter learns
					// the outcome.
					DragEvent event = DragEvent.obtain(DragEvent.ACTION_DRAG_ENDED, aDragData);
					event.result = aTargetDrop;
					aTargetCurrent.onDragEvent(event);
					event.recycle();
				}

				// if end on different start target
				if (aTargetStart != null && (aTargetStart != aTargetCurrent || aTargetIgnore)) {
					DragEvent event = DragEvent.obtain(DragEvent.ACTION_DRAG_ENDED, aDragData);
					event.result = aTargetDrop;
					aTargetStart.onDragEvent(event);
					event.recycle();
				}

				// restore touch delegate
				aView.setTouchDelegate(aSavedTouchDelegate);
				aSavedTouchDelegate = null;

				// The ignore list, drag view and target references are cleared so the next
				// startDrag begins from a clean state.
				aIgnoreAdapters.clear();

				// remove drag view
				if (aDragView != null) {
					((ViewGroup)aDragView.getParent()).removeView(aDragView);
					aDragView = null;
				}

				aTargetCurrent = null;
				aTargetStart = null;
				vDone = true;

		}

		return vDone;
	}

	/**
	 * Put location into drag event.
	 * 
	 * @param pEvent The drag event.
	 * @param pTarget The target view.
	 * @param pEvent2 The touch event on current view.
	 */
	private void putLocation(DragEvent pEvent, View pTarget, MotionEvent pEvent2) {
		// Converts the point from aView coordinates into pTarget's content coordinates: add the
		// difference of both screen origins, then the target's scroll. For example, aView at (100,
		// 50), target at (40, 200), touch (10, 10) and target scroll (0, 30) give (70, -110). If
		// either view is not visible, x and y are not written.
		if (aView != pTarget) {
			if (aView.getGlobalVisibleRect(aRect, aPoint1) && pTarget.getGlobalVisibleRect(aRect, aPoint2)) {
				pEvent.x = (int)pEvent2.getX() + (aPoint1.x - aPoint2.x) + pTarget.getScrollX();
				pEvent.y = (int)pEvent2.getY() + (aPoint1.y - aPoint2.y) + pTarget.getScrollY();
			}
		} else {
			pEvent.x = (int)pEvent2.getX() + pTarget.getScrollX();
			pEvent.y = (int)pEvent2.getY() + pTarget.getScrollY();
		}
	}

	/**
	 * start drag and drop.
	 * 
	 * @param pData The data used in this drag and drop operation.
	 * @param pEvent The event which starts this drag and drop.
	 * @param pDrawable The drawable used during drag and drop.
	 */
	public final void startDrag(IDragData pData, View pCoord, MotionEvent pEvent, Drawable pDrawable) {
		startDrag(pData, pCoord, pEvent, pDrawable, 0, 0);
	}

	public final void startDrag(IDragData pData, View pCoord, int pX, int pY, Drawable pDrawable) {
		startDrag(pData, pCoord, pX, pY, pDrawable, 0, 0);
	}

	/**
	 * start drag and drop.
	 * 
	 * @param pData The data used in this drag and drop operation.
	 * @param pEvent The event which starts this drag and drop.
	 * @param pDrawable The drawable used during drag and drop.
	 * @param pDrawableOffsetX X offset of the drop location of the drawable.
	 * @param pDrawableOffsetY Y offset of the drop location of the drawable.
	 */
	public final void startDrag(IDragData pData, View pCoord, MotionEvent pEvent, Drawable pDrawable, int pDrawableOffsetX, int pDrawableOffsetY) {
		startDrag(pData, pCoord, (int)pEvent.getX(), (int)pEvent.getY(), pDrawable, pDrawableOffsetX, pDrawableOffsetY);
	}

	/**
	 * start drag and drop.
	 * 
	 * @param pData The data used in this drag and drop operation.
	 * @param pX X coord inside pCoord where the drag starts.
	 * @param pY Y coord inside pCoord where the drag starts.
	 * @param pDrawable The drawable used during drag and drop.
	 * @param pDrawableOffsetX X offset of the drop location of the drawable.
	 * @param pDrawableOffsetY Y offset of the drop location of the drawable.
	 */
	public final void startDrag(IDragData pData, View pCoord, int pX, int pY, Drawable pDrawable, int pDrawableOffsetX, int pDrawableOffsetY) {
		// get touch delegate
		aSavedTouchDelegate = aView.getTouchDelegate();

		// set drag and drop touch delegate
		aView.setTouchDelegate(new DragTouchBridge(this));

		// disallow parent touch event intercept
		if (aView instanceof ViewGroup)
			((ViewGroup)aView).requestDisallowInterceptTouchEvent(true);

		// The bridge delegate now receives aView's touch events. The previous delegate was saved
		// so it can be put back when the drag ends.
		aDragData = pData;

		// Without an explicit root, the image goes into the first ViewGroup found from aView's
		// root view. If none is found, the drag runs without an image.
		ViewGroup vRoot = aRoot;
		if (vRoot == null)
			vRoot = ViewUtil.findViewByClass(aView.getRootView(), ViewGroup.class);

		if (vRoot != null) {
			aDragView = new DrawableView(aView.getContext());
			aDragDrawableOffsetX = pDrawableOffsetX;
			aDragDrawableOffsetY = pDrawableOffsetY;
			aDragDrawable = pDrawable;
			aDragView.setDrawable(pDrawable);
			// The drag view is added full-size, so the drawable can be placed anywhere in the root
			// by scrolling it.
			vRoot.addView(aDragView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// Bounds stay at the origin with the intrinsic size. Position comes only from
			// scrolling the drag view.
			aDragDrawable.setBounds(0, 0, pDrawable.getIntrinsicWidth(), pDrawable.getIntrinsicHeight());

			setDragDrawableBounds(pCoord, pX, pY);
		}

		aTargetDrop = false;

		// STARTED goes to this adapter only. Returning true makes it the start target, which later
		// receives ENDED even if the drop lands elsewhere.
		DragEvent event = DragEvent.obtain(DragEvent.ACTION_DRAG_STARTED, aDragData);
		if (onDragEvent(event)) {
			aTargetStart = this;
			setDragDrawableState(ENABLED_STATE_SET);
		}
		event.recycle();
	}

	/**
	 * Set state at drag drawable.
	 * 
	 * @param pState The new state.
	 */
	private void setDragDrawableState(int[] pState) {
		if (pState != null && aDragDrawable != null)
			aDragDrawable.setState(pState);
	}

	/**
	 * Set bounds at drag bounds.
	 * 
	 * @param pCoord The view used to get coordinates.
	 * @param pX Coord inside pCoord.
	 * @param pY Coord inside pCoord.
	 */
	private void setDragDrawableBounds(View pCoord, int pX, int pY) {
		// The image is moved by scrolling the drag view to the negative of the wanted position.
		// The position is pCoord's origin plus (pX, pY), minus the drag view's origin and scroll,
		// plus the offset. For example, origin (100, 200), point (10, 20), drag view origin (0,
		// 50), offset (-5, -5) give scrollTo(-105, -165).
		if (aDragDrawable != null && pCoord.getGlobalVisibleRect(aRect, aPoint1)) {

			// If the drag view is not visible yet, its parent's origin is used. If neither is
			// visible, the image is not moved.
			if (aDragView.getGlobalVisibleRect(aRect, aPoint2)) {
				aPoint2.x += aDragView.getScrollX();
				aPoint2.y += aDragView.getScrollY();
			} else if (((View)aDragView.getParent()).getGlobalVisibleRect(aRect, aPoint2)) {
			} else
				return;

			aPoint1.x += pX - aPoint2.x + aDragDrawableOffsetX;
			aPoint1.y += pY - aPoint2.y + aDragDrawableOffsetY;

			aDragView.scrollTo(-aPoint1.x, -aPoint1.y);

		}
	}

	/**
	 * Find current target adapter.
	 * 
	 * @return The adapter or null.
	 */
	private DragAdapter findTargetAdapter(MotionEvent pEvent) {
		// Hit-tests every registered adapter of this context, including this one. A target is
		// returned only when exactly one contains the point, so overlapping areas give no target.
		ArrayList<DragAdapter> vFound = null;
		for (WeakReference<DragAdapter> r : aDragAdapters.values()) {
			DragAdapter a = r.get();
			if (a != null && a.contains(aView, pEvent)) {
				if (vFound == null)
					vFound = new ArrayList<DragAdapter>();
				vFound.add(a);
			}
		}
		if (vFound != null) {
			if (vFound.size() == 1)
				return vFound.get(0);
			else if (!vFound.isEmpty())
				Log.d(this, "bla");
		}
		return null;
	}

	/**
	 * Check if x/y coords are in adapter bounds.
	 * 
	 * @param pCoord The view used for coord calculations.
	 * @param pEvent The event point.
	 * 
	 * @return True if point is inside.
	 */
	private boolean contains(View pCoord, MotionEvent pEvent) {
		// Hidden views never match. For another view, the rect is moved to the difference between
		// both views' screen origins, so the test happens in pCoord's frame.
		if (aView.isShown()) {
			if (aView == pCoord) {
				if (pCoord.getLocalVisibleRect(aRect) && aRect.contains((int)pEvent.getX(), (int)pEvent.getY()))
					return true;
			} else if (pCoord.getGlobalVisibleRect(aRect, aPoint2) && aView.getGlobalVisibleRect(aRect, aPoint1)) {
				aRect.offsetTo(aPoint1.x - aPoint2.x, aPoint1.y - aPoint2.y);
				if (aRect.contains((int)pEvent.getX(), (int)pEvent.getY()))
					return true;
			}
		}
		return false;
	}

	/**
	 * Check if any drag data is accepted.
	 * 
	 * @param pData The drag data.
	 * 
	 * @return True if accepts.
	 */
	public abstract boolean accepts(IDragData pData);

	/**
	 * Called from internal bridge touch delegate.
	 * 
	 * @param pEvent The drag event.
	 */
	public abstract boolean onDragEvent(DragEvent pEvent);

	/**
	 * Touch delegate forwarding touch events to the drag adapter.
	 */
	private static class DragTouchBridge extends TouchDelegate {

		/** Drag adapter. */
		private DragAdapter aAdapter;

		/**
		 * Ctor.
		 */
		public DragTouchBridge(DragAdapter pAdapter) {
			// onTouchEvent is overridden, so the empty bounds never filter anything. Every event
			// the view hands to its delegate reaches bridgeTouchEvent.
			super(EMPTY_RECT, pAdapter.aView);
			aAdapter = pAdapter;
		}

		/*
		 * (non-Javadoc)
		 * @see android.view.TouchDelegate#onTouchEvent(android.view.MotionEvent)
		 */
		@Override
		public boolean onTouchEvent(final MotionEvent pEvent) {
			return aAdapter.bridgeTouchEvent(pEvent);
		}

	}

}
