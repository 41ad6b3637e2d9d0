/*
 * Shows one child view per adapter item, built from the adapter's drop down views, stacked
 * vertically with a fixed gap, and lets the user drag or fling the column when it is taller than
 * the view. Adapter changes only set a dirty flag and request layout, and doRefresh rebuilds the
 * children lazily at the start of onMeasure. It reuses an existing child when its stored view type
 * matches the item. Clicks on children become item clicks by child index, and the selection index
 * is mirrored onto the children's selected state. onInterceptTouchEvent, onTouchEvent and
 * computeScroll share lastPosY, scrolling and the Scroller.
 */
package de.evlator.gong.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.Scroller;
import android.widget.SpinnerAdapter;

import de.evlator.teleepg.base.R;
import de.evlator.ui.AdapterView;
import de.evlator.ui.util.GraphicUtils;
import de.evlator.ui.util.ViewUtil;

/**
 * DropDownView is a view group that displays a vertical column of the
 * drop down views of its adapter as selectable items.
 * 
 * The DropDownView is a {@link AdapterView} to be populated using a {@link SpinnerAdapter} and  is used to create dropdown menus or similar.
 * 
 * DropDownViews can have attributes
 * <ul>
 * <li><code>android:verticalSpacing</code>: the space between items</li>
 * </ul>
 * 
 *
 */
public class DropDownView<T extends SpinnerAdapter> extends AdapterView<T> {
  
  private T adapter;
  private DataSetObserver observer;
  
  /**
   * Gap in pixels between neighbouring children, read from android:verticalSpacing; measuring adds
   * it only between children, never after the last one.
   */
  private int verticalSpacing = 0;
  
  /**
   * Set by setAdapter and by the data set observer, and cleared by doRefresh, so several changes
   * before one measure pass cause a single rebuild.
   */
  private boolean dirty;
  
  /**
   * Selected adapter position, or -1 for none; setSelection stores any value without checking it
   * against the item count.
   */
  private int selection = -1;
  
  /**
   * The child index equals the adapter position because doRefresh keeps child i for item i, so
   * indexOfChild yields the position to report.
   */
  private final OnClickListener mOnClickListener = new OnClickListener() {
    
    public void onClick(View v) {
      final int position = indexOfChild(v);
      performItemClick(v, position, getItemIdAtPosition(position));
    }
    
  };

  public DropDownView(Context context) {
    this(context, null);
  }
  
  public DropDownView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }
  
  public DropDownView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    
    // Load attributes
    final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DropDownView, defStyle, 0);
        
    verticalSpacing = a.getDimensionPixelSize(R.styleable.DropDownView_android_verticalSpacing, 0);
    
    a.recycle();
    
    setClipToPadding(false);
    
    scroller = new Scroller(getContext());
    // Distance a vertical move must exceed before a drag starts, scaled for the screen density.
    touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    
    setScrollContainer(true);
    
  }

  
  /**
   * Layout parameters for this views children
   */
  public static class LayoutParams extends ViewGroup.LayoutParams {
    
    /**
     * Adapter view type the child was created for; doRefresh reuses the child as convertView only
     * when the item at the same position has this type.
     */
    int type;
    
    public LayoutParams(Context c, AttributeSet attrs) {
      super(c, attrs);
    }
    
    public LayoutParams(int w, int h) {
      super(w, h);
    }

    public LayoutParams(ViewGroup.LayoutParams source) {
      super(source);
    }
    
    public LayoutParams(int w, int h, int type) {
      super(w, h);
      this.type = type;
    }
    
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    
    // Rebuild first so the child count matches the adapter before any child is measured.
    doRefresh();
    
    // Children get the width minus horizontal padding, and an unspecified height so they report
    // their full natural height.
    int widthMeasureSpec2 = MeasureSpec.makeMeasureSpec(Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight()), MeasureSpec.getMode(widthMeasureSpec));
    int heightMeasureSpec2 = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    // This view wants to give all children as much space as they need to report what they want
    int height = getPaddingTop() + getPaddingBottom();
    int width;
    
    final int count = getChildCount();
    // Pass 1: Views get all the space they need (within available limitations)
    if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
      // Determine largest child width!
      width = 0;
      // When the width is not exact, each child is measured once to find the widest, then all are
      // measured again at exactly that width so items line up; children 80 and 120 wide under
      // AT_MOST 300 all get 120, plus padding.
      for (int i = 0;i < count;i++) {
        final View child = getChildAt(i);
        child.measure(widthMeasureSpec2, heightMeasureSpec2);
        width = Math.max(width, child.getMeasuredWidth());
      }
      // Child views may not be greater than width
      widthMeasureSpec2 = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
    } else {
      // Views all get the same width
      width = MeasureSpec.getSize(widthMeasureSpec2);
    }
    for (int i = 0;i < count;i++) {
      final View child = getChildAt(i);
      child.measure(widthMeasureSpec2, heightMeasureSpec2);
      // Heights plus gaps between them: three children of 40 with spacing 5 and no padding give
      // 130.
      height += child.getMeasuredHeight() + ((i + 1 < count) ? verticalSpacing : 0);
    }
    
    // AT_MOST clamps the height and EXACTLY replaces it; content below the measured height is
    // reached by scrolling. UNSPECIFIED keeps the full sum.
    if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
      // Specified maximum height
      height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
    } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
      // Specified height
      height = MeasureSpec.getSize(heightMeasureSpec);
    }
    
    width += getPaddingLeft() + getPaddingRight();
    
    setMeasuredDimension(
        (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) ?
            Math.min(width, MeasureSpec.getSize(widthMeasureSpec)) : width, height);
  }
  
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    
    // Right edge in the view's own coordinates minus right padding; every child is stretched from
    // the left padding to it, whatever its measured width.
    final int width = r - (l + getPaddingRight());
    int left = getPaddingLeft();
    int top = getPaddingTop(); 
    
    final int count = getChildCount();
    for (int i = 0;i < count;i++) {
      final View child = getChildAt(i);
      child.layout(left, top, width, top + child.getMeasuredHeight());
      // Children are stacked top to bottom with verticalSpacing between them, matching the height
      // summed in onMeasure.
      top += child.getMeasuredHeight() + verticalSpacing;
    }
  
  }

  
  @Override
  public T getAdapter() {
    return adapter;
  }

  @Override  
  public void setAdapter(T adapter) {
    // Setting the same adapter again does nothing; otherwise the observer is moved from the old
    // adapter to the new one. A single observer instance is created once and reused.
    if (this.adapter != adapter) {
      if (this.adapter != null) {
        this.adapter.unregisterDataSetObserver(observer);
      }
      this.adapter = adapter;
      if (adapter != null) {
        if (observer == null) {
          observer = new DataSetObserver() {

            @Override
            public void onChanged() {
              dirty = true;
              requestLayout();
            }
            
          };
        }
        adapter.registerDataSetObserver(observer);
      }
      
      // The next measure pass rebuilds the children for the new adapter, or removes them all when
      // it is null.
      dirty = true;
      requestLayout();
    }
  }
  
  @Override
  public View getSelectedView() {
    // Returns null when the selection has no child, such as -1 or a position beyond the children
    // built so far.
    if (selection >= 0 && selection < getChildCount()) {
      return getChildAt(selection);
    }
    return null;
  }

  @Override
  public int getSelectedItemPosition() {
    return selection;
  }

  @Override
  public long getSelectedItemId() {
    // Long.MIN_VALUE signals no adapter or a selection outside the item range.
    if (selection >= 0 && selection < getCount()) {
      final T adapter = getAdapter();
      if (adapter != null && selection < adapter.getCount()) {
        return adapter.getItemId(selection);
      }
    }
    return Long.MIN_VALUE;
  }
  
  @Override
  public int getCount() {
    final T adapter = getAdapter();
    if (adapter != null) {
      return adapter.getCount();
    }
    return 0;
  }
  
  @Override
  public void setSelection(int selection) {
    // Positions without a child are only stored; doRefresh applies the selected state to the
    // matching child when it rebuilds.
    if (this.selection != selection) {
      if (this.selection >= 0 && this.selection < getChildCount()) {
        getChildAt(this.selection).setSelected(false);
      }
      this.selection = selection;
      if (selection >= 0 && selection < getChildCount()) {
        getChildAt(selection).setSelected(true);
      }
    }
  }
  
  /**
   * Walks the adapter positions in order, keeping the invariant that child i shows item i, then
   * trims leftover children.
   */
  private void doRefresh() {
    
    if (!dirty) {
      return;
    }
    dirty = false;
    
    final T adapter = getAdapter();
    
    if (adapter == null) {
      if (getChildCount() > 0) {
        removeAllViewsInLayout();
        requestLayout();
      }
      return;
    }
    
    final int newItemCount = adapter.getCount();
    int oldItemCount = getChildCount();
    
    View child;
    View convertView;
    int type;
    
    // Counter var
    int i;
    
    final boolean isListAdapter = adapter instanceof ListAdapter;
    
    // Create all the views
    for (i = 0;i < newItemCount;i++) {
      convertView = null;
      type = adapter.getItemViewType(i);
      if (i < oldItemCount) {
        // try to recycle view into current position
        child = getChildAt(i);
        // On a type mismatch the old child is not reused; the new view is inserted at i and pushes
        // it one place down, so oldItemCount grows to keep the final trim correct. With old A, B
        // of type 0 and new types 1, 0: A moves to 1 and is reused for item 1, and B, now at 2, is
        // removed.
        if (((LayoutParams) child.getLayoutParams()).type != type) {
          oldItemCount++; // The old view moves one position down
        } else {
          convertView = child;
        }
      }
      child = adapter.getDropDownView(i, convertView, this);
      // Recycle!
      if (child != convertView) {
        if (convertView != null) {
          removeViewsInLayout(i, 1); // Remove children of current position
        }
        child.setOnClickListener(mOnClickListener);
        // New children get the click listener and layout params that record the view type for
        // later reuse.
        addViewInLayout(child, i, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, type));
      }
      // The selection is reapplied on every rebuild, so the selected state follows the position,
      // not the view.
      child.setSelected(i == selection);

      // Only ListAdapter reports per-item enabled state; disabled items are made unclickable and
      // drawn at a quarter opacity.
      if (isListAdapter) {
        final boolean enabled = ((ListAdapter) adapter).isEnabled(i);
        if (enabled) {
          child.setEnabled(true);
          ViewUtil.setAlpha(child, 1.0f);
        } else {
          child.setEnabled(false);
          ViewUtil.setAlpha(child, 0.25f);
        }
      }

    }
    // Remove surplus child views
    if (i < oldItemCount) {
      removeViewsInLayout(i, oldItemCount - i);
    }
    
    requestLayout();

    invalidate();
    
  }
  
  @Override
  protected int computeVerticalScrollRange() {
    // Range is the bottom of the last child plus bottom padding
    if (getChildCount() > 0) {
      // The bottom of the last child is in content coordinates, so the largest scroll offset is
      // this range minus the view height.
      return getChildAt(getChildCount() - 1).getBottom() + getPaddingBottom();
    } else {
      return 0;
    }
  }
  
  /**
   * Y position of the last event the drag used; scroll moves are measured from it.
   */
  private float lastPosY;
  private Scroller scroller;
  private VelocityTracker velocityTracker;
  /**
   * True while a drag is in progress or a running fling was caught by a touch down.
   */
  private boolean scrolling;
  private int touchSlop;

  
  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    
    switch (ev.getAction() & MotionEvent.ACTION_MASK) {
      // A touch during a fling stops it and claims the gesture, so the tap does not reach a child.
      case MotionEvent.ACTION_DOWN: {
        lastPosY = ev.getY();
        if (!scroller.isFinished()) {
          scroller.forceFinished(true);
          requestDisallowInterceptTouchEvent(true);
          scrolling = true;
        }
        return scrolling;
      }
      case MotionEvent.ACTION_MOVE: {
        // Once the move from lastPosY measured by GraphicUtils.distanceY exceeds touchSlop, the
        // gesture is taken from the children and their click is not delivered.
        if (!scrolling) {
          final float dy = GraphicUtils.distanceY(ev, lastPosY);
          if (dy > touchSlop) {
            lastPosY = ev.getY();
            requestDisallowInterceptTouchEvent(true);
            scrolling = true;
          }
        }
        return scrolling;
      }
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL: {
        if (scrolling) {
          requestDisallowInterceptTouchEvent(false);
          scrolling = false;
        }
        return false;
      }
      default: {
        return false;
      }
    }
    
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    
    // Every event is fed to the velocity tracker so the fling speed can be read on release.
    if (velocityTracker == null) {
      velocityTracker = VelocityTracker.obtain();
    }
    velocityTracker.addMovement(ev);
    
    switch (ev.getAction() & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN: {
        if (!scroller.isFinished()) {
          scroller.forceFinished(true);
          requestDisallowInterceptTouchEvent(true);
          scrolling = true;
        }
        break;
      }
      case MotionEvent.ACTION_MOVE: {
        if (!scrolling) {
          final float dy = GraphicUtils.distanceY(ev, lastPosY);
          if (dy > touchSlop) {
            lastPosY = ev.getY();
            requestDisallowInterceptTouchEvent(true);
            scrolling = true;
          }
        } else {
          // Scrolls by the finger's travel since the last event, clamped to 0 through range minus
          // height: scrollY 50 with lastPosY 200 and y 180 gives 70.
          scrollTo(0, Math.max(0, Math.min(computeVerticalScrollRange() - getHeight(), Math.round(getScrollY() + lastPosY - ev.getY()))));
          lastPosY = ev.getY();
        }
        break;
      }
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL: {
        if (scrolling) {
          requestDisallowInterceptTouchEvent(false);
          scrolling = false;
        }
        velocityTracker.computeCurrentVelocity(1000);
        // Velocity is zeroed when the content fits, so the fling stays at 0. It is negated because
        // the scroll offset moves opposite to the finger.
        int velocity = computeVerticalScrollRange() - getHeight() > 0 ? (int) velocityTracker.getYVelocity() : 0;
        scroller.fling(0, getScrollY(), 0, -velocity, 0, 0, 0, computeVerticalScrollRange() - getHeight());
        invalidate();
        if (velocityTracker != null) {
          velocityTracker.recycle();
          velocityTracker = null;
        }
        break;
      }
    }
    // Every event is consumed, so this view keeps receiving the gesture after the down.
    return true;
  }
  
  @Override
  public void computeScroll() {
    if (scroller.computeScrollOffset()) {
      scrollTo(0, Math.max(0, Math.min(computeVerticalScrollRange() - getHeight(), scroller.getCurrY())));
      // scrollTo redraws only when the position changes. The fling still needs the next frame when
      // it stays on the same pixel or at the clamp edge.
      invalidate();
    } else if (!scrolling && getWidth() > 0 && getHeight() > 0) {
      // When no fling or drag runs, the offset is re-clamped so that content which shrank, or a
      // view that grew, does not stay scrolled past the end.
      scrollTo(0, Math.max(0, Math.min(computeVerticalScrollRange() - getHeight(), getScrollY())));
    }
  }
  
}
