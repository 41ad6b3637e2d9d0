/*
 * Shows adapter items through a single FlowLayout child built from the same XML attributes.
 * setAdapter and the adapter's change observer only mark the view dirty and request layout.
 * onMeasure then calls onRefresh, which syncs the container's children with the adapter so that
 * child index equals adapter position. Touch events record the coordinates of the first pressed
 * pointer, and performClick, performLongClick and setPressed map that point to a child through
 * pointToPosition.
 */
package de.evlator.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Adapter;

public class FlowLayoutView<T extends Adapter> extends AdapterView<T> {
  
  /**
   * Set by setAdapter and the data observer, and cleared by onRefresh before it rebuilds the
   * children.
   */
  private boolean       mDirty;
  private boolean       mTouchPointAvailable;
  private int           mTouchPointId;
  
  /**
   * Last tracked coordinates in this view's space; they are kept after the pointer lifts, so click
   * handling can still read them.
   */
  private PointF        mTouchPoint    = new PointF();
  
  private T             mAdapter;
  private DataSetObserver mObserver;
  
  private FlowLayout mContainer;
  
  public FlowLayoutView(Context context) {
    this(context, null);
  }

  public FlowLayoutView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public FlowLayoutView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    mContainer = new FlowLayout(getContext(), attrs);
    // The container reads this view's attrs, padding included, so its padding is cleared; this
    // view applies its own padding in onMeasure and onLayout instead.
    mContainer.setPadding(0, 0, 0, 0);
    addViewInLayout(mContainer, -1, new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
    // muessen wir
    setClickable(true);
    setLongClickable(true);
  }

  /**
   * Empty so that pressing this view does not press every child; setPressed presses only the
   * touched one.
   */
  @Override
  protected void dispatchSetPressed(boolean pressed) {
    // setzen wir nichts
  }

  @Override
  public int getCount() {
    return mAdapter != null ? mAdapter.getCount() : 0;
  }

  @Override
  public T getAdapter() {
    return mAdapter;
  }

  @Override
  public android.view.View getSelectedView() {
    // Refreshing first makes the container's children match the adapter before searching; the
    // first selected child wins.
    onRefresh();
    final int count = mContainer.getChildCount();
    for (int i = 0; i < count; i++) {
      final android.view.View child = mContainer.getChildAt(i);
      if (child.isSelected())
        return child;
    }
    return null;
  }

  @Override
  public void setAdapter(T adapter) {
    // Setting the same adapter again does nothing, not even a refresh; one observer instance is
    // created lazily and moved between adapters.
    if (mAdapter != adapter) {
      // release
      if (mAdapter != null) {
        mAdapter.unregisterDataSetObserver(mObserver);
      }
      // store
      mAdapter = adapter;
      // aktiviert
      if (mAdapter != null) {
        if (mObserver == null) {
          mObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
              // Only marks and requests layout; the rebuild runs in onMeasure, so several changes
              // before the next measure cost one refresh.
              mDirty = true;
              requestLayout();
            }
          };
        }
        // subscribe
        mAdapter.registerDataSetObserver(mObserver);
      }
      // refresh
      mDirty = true;
      requestLayout();
    }
  }

  @Override
  public void setSelection(int position) {
    // ensure
    onRefresh();
    // ensure state
    final int count = mContainer.getChildCount();
    // durchsuchen
    for (int i = 0; i < count; i++) {
      // view
      final android.view.View child = mContainer.getChildAt(i);
      // state
      if (child.isSelected()) {
        // Position is a container index, which equals the adapter position after onRefresh; an
        // out-of-range position deselects every child.
        if (i != position)
          child.setSelected(false);
      } else if (i == position) {
        child.setSelected(true);
      }
    }
  }
  
  private void onRefresh() {
    // ok
    if (!mDirty)
      return;
    mDirty = false;
    // adapter
    final T adapter = mAdapter;
    // A FlowAdapter's getFlowView takes precedence over the plain getView.
    final boolean flow = adapter instanceof FlowAdapter;
    // populate
    if (adapter != null) {
      // anzahl
      final int count = adapter.getCount();
      // Each existing child at i is offered as convertView, and a different returned view replaces
      // it at the same index. Example: 5 children and an adapter count of 3 leave indices 3 and 4,
      // which are removed after the loop.
      final int childcount = mContainer.getChildCount();
      // durchsuchen
      int i = 0;
      while (i < count) {
        // last
        android.view.View child = i < childcount ? mContainer.getChildAt(i) : null;
        // compare 
        android.view.View newchild = flow ? ((FlowAdapter)adapter).getFlowView(i, child, this) : adapter.getView(i, child, this);
        if (newchild != child) {
          if (child != null)
            mContainer.removeViewAt(i);
          mContainer.addView(newchild, i);
        }
        i++;
      }
      // release
      if (i < childcount)
        mContainer.removeViewsInLayout(i, childcount - i);
    } else {
      // release
      if (mContainer.getChildCount() > 0)
        mContainer.removeAllViews();
    }
    // force layout
    mContainer.forceLayout();
    mContainer.requestLayout();
    mContainer.invalidate();
    
    forceLayout();
    requestLayout();
    invalidate();
  }
  
  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    // always refresh
    onRefresh();
    // needs still padding substract
    final int childWidthSpec = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED ? MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight(), MeasureSpec.getMode(widthMeasureSpec)) : widthMeasureSpec;
    // Padding is taken off the size while the mode is kept, so EXACTLY 400 with 16 px padding per
    // side becomes EXACTLY 368; UNSPECIFIED specs pass unchanged.
    final int childHeightSpec = MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED ? MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom(), MeasureSpec.getMode(heightMeasureSpec)) : heightMeasureSpec;
    // messe das element
    mContainer.measure(childWidthSpec, childHeightSpec);
    // pass the measured size with padding extension
    setMeasuredDimension(mContainer.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(), mContainer.getMeasuredHeight() + getPaddingTop() + getPaddingBottom());
  }
  
  /**
   * The container fills the padded area, and FlowLayout then places its content inside it by its
   * own gravity.
   */
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // super
    super.onLayout(changed, l, t, r, b);
    // position and size
    mContainer.layout(getPaddingLeft(), getPaddingTop(), r - l - getPaddingRight(), b - t - getPaddingBottom());
  }

  public int pointToPosition(final int x, final int y) {
    return pointToPosition((float)x, (float)y);
  }

  /**
   * Works in container coordinates and widens each child's box by half the spacing on each side,
   * with the odd pixel going right and down, so a tap in a gap hits a neighbour: spacing 5 adds 2
   * px left and 3 px right. Returns the first matching child index.
   */
  public int pointToPosition(final float x, final float y) {
    final float cx = x - mContainer.getLeft();
    final float cy = y - mContainer.getTop();
    // additionals
    final int hlf = mContainer.mHorizontalSpacing / 2;
    final int hrf = mContainer.mHorizontalSpacing - hlf;
    final int vuf = mContainer.mVerticalSpacing / 2;
    final int vlf = mContainer.mVerticalSpacing - vuf;
    // durchsuchen
    int count = mContainer.getChildCount();
    for (int i = 0; i < count; i++) {
      // view
      final android.view.View child = mContainer.getChildAt(i);
      // position
      if (child.getLeft() - hlf <= cx && child.getTop() - vuf <= cy && child.getRight() + hrf > cx && child.getBottom() + vlf > cy)
        return i;
    }
    // nichts getroffen
    return AdapterView.INVALID_POSITION;
  }
  
  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // press
    if (!mTouchPointAvailable && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
      // Only the first pointer to go down is tracked until it lifts or the gesture is cancelled;
      // later DOWNs are ignored while one is tracked.
      mTouchPointId = ev.getPointerId(ev.getActionIndex());
      mTouchPointAvailable = true;
    }
    // match id
    if (mTouchPointAvailable && mTouchPointId == ev.getPointerId(ev.getActionIndex())) {
      // delete?
      switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_POINTER_UP:
          // The flag is cleared but mTouchPoint keeps the last recorded coordinates, which
          // performClick and performLongClick read after the lift.
          mTouchPointAvailable = false;
          break;
      }
      // add point
      if (mTouchPointAvailable)
        mTouchPoint.set(ev.getX(), ev.getY());
    }
    // super
    return super.onInterceptTouchEvent(ev);
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // gestures handled by this view skip the intercept step after the press, so track them here
    onInterceptTouchEvent(ev);
    return super.onTouchEvent(ev);
  }
  
  public boolean hasTouchPoint() {
    return mTouchPointAvailable;
  }
  
  public PointF getTouchPoint() {
    // Returns a copy so callers cannot move the stored point, and null when no pointer is tracked.
    return mTouchPointAvailable ? new PointF(mTouchPoint.x, mTouchPoint.y) : null;
  }

  @Override
  public boolean performLongClick() {
    // press listener
    final android.widget.AdapterView.OnItemLongClickListener listener = getOnItemLongClickListener();
    // exists?
    if (listener != null) {
      // Uses the stored point even after the pointer lifted; a miss, or a listener returning
      // false, falls back to the default long click.
      final int position = pointToPosition(mTouchPoint.x, mTouchPoint.y);
      if (position != AdapterView.INVALID_POSITION) {
        // items
        final android.view.View child = mContainer.getChildAt(position);
        final long id = getItemIdAtPosition(position);
        // press?
        if (listener.onItemLongClick(this, child, position, id))
          return true;
      }
    }
    // default
    return super.performLongClick();
  }

  @Override
  public void setPressed(boolean pressed) {
    // press event
    if (pressed) {
      // Pressing marks only the child under the touch point; releasing clears every child.
      final int position = pointToPosition(mTouchPoint.x, mTouchPoint.y);
      if (position != AdapterView.INVALID_POSITION)
        mContainer.getChildAt(position).setPressed(true);
    } else {
      final int childcount = mContainer.getChildCount();
      for (int i = 0; i < childcount; i++)
        mContainer.getChildAt(i).setPressed(false);
    }
    // default
    super.setPressed(pressed);
  }

  @Override
  public boolean performClick() {
    // click
    if (getOnItemClickListener() != null) {
      // With an item listener set, the click is consumed even when no child is hit, so the default
      // performClick is skipped.
      int position = pointToPosition(mTouchPoint.x, mTouchPoint.y);
      if (position != AdapterView.INVALID_POSITION) {
        // items
        final android.view.View child = mContainer.getChildAt(position);
        final long id = getItemIdAtPosition(position);
        // fire
        getOnItemClickListener().onItemClick(this, child, position, id);
      }
      // consume
      return true;
    }
    // super
    return super.performClick();
  }

}
