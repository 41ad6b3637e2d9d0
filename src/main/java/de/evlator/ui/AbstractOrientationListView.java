/*
 * List view that shows one child per adapter item inside a LinearLayout, which sits in a
 * ScrollView or HorizontalScrollView chosen by the subclass's getOrientation(). Adapter or data
 * changes only set a dirty flag and request layout; the next onMeasure or setSelection calls
 * refresh, which rebuilds children by passing each existing child back to the adapter for reuse.
 * Child index equals adapter position, so clicks and selection work by index. The scroll view is
 * the single direct child, measured and horizontally centered by onMeasure and onLayout.
 */
package de.evlator.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public abstract class AbstractOrientationListView<T extends Adapter>
extends AdapterView<T> {


    /**
     * Bit flags tested against the android:fadingEdge value read in the constructor.
     */
    static final int FADING_EDGE_MASK = 0x00003000;
    static final int FADING_EDGE_NONE = 0x00000000;
    static final int FADING_EDGE_VERTICAL = 0x00002000;
    static final int FADING_EDGE_HORIZONTAL = 0x00001000;


    /**
     * Attributes queried with obtainStyledAttributes; ATTRIBUTE_FADING_EDGE is the index into this
     * array.
     */
    private final int[] ATTRIBUTES = new int[] {
        android.R.attr.fadingEdge
    };

    private final int ATTRIBUTE_FADING_EDGE = 0;


    /**
     * Shared by every child view refresh creates; because child i shows adapter position i, the
     * child's container index serves as the position and as the key for the item id.
     */
    private final OnClickListener onClickListener = new OnClickListener() {

        public void onClick (View view) {
            final int i = mContainer.indexOfChild(view);
            performItemClick(view, i, mAdapter.getItemId(i));
        }
    };

    private T mAdapter;
    private ViewGroup mContainer;
    /**
     * Created with the first non-null adapter and reused for later ones.
     */
    private DataSetObserver mObserver;
    /**
     * True while children may not match the adapter; refresh does nothing unless it is set.
     */
    private boolean aDirty;


    public AbstractOrientationListView (Context context) {
        this (context, null);
    }

    public AbstractOrientationListView (Context context, AttributeSet attrs) {
        this (context, attrs, 0);
    }

    public AbstractOrientationListView (Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);

        final ViewGroup aScrollView;
        // getOrientation runs during construction, before a subclass's own fields are assigned, so
        // its result must not depend on them.
        if (getOrientation() == LinearLayout.HORIZONTAL) {
            aScrollView = new HorizontalScrollView(getContext());
        } else {
            aScrollView = new ScrollView(getContext());
        }

        final LinearLayout aList = new LinearLayout(getContext());

        // Fading edges from XML are enabled on this view first and then copied onto the scroll
        // view below.
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, ATTRIBUTES);
            if (ta.hasValue(ATTRIBUTE_FADING_EDGE)) {
                final int edges = ta.getInt(ATTRIBUTE_FADING_EDGE, 0);
                if ((edges & FADING_EDGE_VERTICAL) != 0) {
                    setVerticalFadingEdgeEnabled(true);
                }

                if ((edges & FADING_EDGE_HORIZONTAL) != 0) {
                    setHorizontalFadingEdgeEnabled(true);
                }
            }
            ta.recycle();
        }

        aScrollView.setOverScrollMode(getOverScrollMode());
        if (isVerticalFadingEdgeEnabled()) {
            aScrollView.setVerticalFadingEdgeEnabled(true);
            aScrollView.setFadingEdgeLength(getVerticalFadingEdgeLength());

        } else {
            aScrollView.setVerticalFadingEdgeEnabled(false);
        }

        if (isHorizontalFadingEdgeEnabled()) {
            aScrollView.setHorizontalFadingEdgeEnabled(true);
            aScrollView.setFadingEdgeLength(getHorizontalFadingEdgeLength());

        } else {
            aScrollView.setHorizontalFadingEdgeEnabled(false);
        }

        aList.setOrientation(getOrientation());

        // Padding moves to the scroll view and this view's own is zeroed, so padding scrolls with
        // the content and the padding terms in onMeasure and onLayout are zero unless padding is
        // set again later.
        aScrollView.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        setPadding(0, 0, 0, 0);
        aScrollView.setScrollBarStyle(getScrollBarStyle());

        // Horizontal lists wrap their width and fill the height with items centered vertically;
        // vertical lists are the transpose.
        if (getOrientation() == LinearLayout.HORIZONTAL) {
            aScrollView.addView(aList, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
            addViewInLayout(aScrollView, -1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        } else {
            aScrollView.addView(aList, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
            addViewInLayout(aScrollView, -1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        this.mContainer = aList;
    }


    public T getAdapter () {
        return mAdapter;
    }

    @Override
    public View getSelectedView () {
        // Returns the first selected child, or null when none is selected or there are no
        // children.
        final int count = this.mContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            final View view = this.mContainer.getChildAt(i);
            if (view.isSelected()) return view;
        }

        return null;
    }

    @Override
    public void setAdapter (T adapter) {
        // Setting the same adapter again does nothing; otherwise the old adapter loses the
        // observer and children are rebuilt lazily at the next measure.
        if (this.mAdapter != adapter) {
            if (this.mAdapter != null) this.mAdapter.unregisterDataSetObserver(this.mObserver);
            this.mAdapter = adapter;
            if (this.mAdapter != null) {
                if (this.mObserver == null) {
                    this.mObserver = new DataSetObserver() {

                        @Override
                        public void onChanged () {
                            aDirty = true;
                            requestLayout();
                        }
                    };
                }
                this.mAdapter.registerDataSetObserver(this.mObserver);
            }

            aDirty = true;
            requestLayout();
        }
    }

    @Override
    public void setSelection (int position) {
        // Refresh first so indexes match the adapter; a position outside 0..count-1, such as -1,
        // clears the selection of every child.
        this.refresh();

        final int count = this.mContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            final View view = this.mContainer.getChildAt(i);

            if (view.isSelected()) {
                if (i != position) view.setSelected(false);
            } else {
                if (i == position) view.setSelected(true);
            }
        }
    }

    /**
     * Each existing child at the same index is offered as the convert view and replaced only when
     * the adapter returns a different view; only new views get the click listener and 5 px side
     * margins, replacing any click listener the adapter set. Example: 5 children and an adapter
     * count of 3 keep or replace indexes 0 to 2, then remove 2 children from index 3.
     */
    private void refresh () {
        if (!aDirty) return;

        aDirty = false;

        if (this.mAdapter != null) {
            final int adapterCount = mAdapter.getCount();
            final int count = this.mContainer.getChildCount();
            int i;

            for (i = 0; i < adapterCount; i++) {
                final View cache = i < count ? this.mContainer.getChildAt(i) : null;
                final View view = this.mAdapter.getView(i, cache, this);

                if (view != cache) {
                    if (cache != null) this.mContainer.removeViewAt(i);

                    final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(5, 0, 5, 0);
                    view.setOnClickListener(this.onClickListener);
                    this.mContainer.addView(view, i, params);
                }
            }

            if (i < count) {
                this.mContainer.removeViewsInLayout(i, count - i);
            }

        } else if (this.mContainer.getChildCount() > 0) {
            this.mContainer.removeAllViews();
        }

        requestLayout();
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        refresh();

        // Child 0 is always the scroll view added in the constructor.
        final View view = getChildAt(0);

        // Allow the child to be whatever size it wants, let us scroll around
        view.measure(
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight(), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom(), MeasureSpec.getMode(heightMeasureSpec))
        );

        // Under AT_MOST the height follows this view's layout params: WRAP_CONTENT gives the
        // child's height plus padding, MATCH_PARENT the spec size, a fixed value itself, anything
        // else 0; e.g. a 300 px child with WRAP_CONTENT measures 300 high. Width is always the
        // spec size.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            // height follows the own layout params
            int height = 0;
            final int h = getLayoutParams().height;
            if (h == LayoutParams.WRAP_CONTENT) {
                height += view.getMeasuredHeight();
                height += getPaddingTop();
                height += getPaddingBottom();
            } else if (h == LayoutParams.MATCH_PARENT) {
                height = MeasureSpec.getSize(heightMeasureSpec);

            } else if (h >= 0) {
                height = h;
            }

            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);

        } else {
            setMeasuredDimension(
                    MeasureSpec.getSize(widthMeasureSpec),
                    MeasureSpec.getSize(heightMeasureSpec)
            );
        }
    }

    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        final View view = getChildAt(0);

        int w = view.getMeasuredWidth();
        int pl = getPaddingLeft();
        int pr = getPaddingRight();
        int pt = getPaddingTop();
        int pb = getPaddingBottom();

        // Hack to get centered
        int wt = right - (left + pr) - pl - w;
        // Centers the child horizontally: a 400 px wide view with no padding and a 300 px child
        // gives wt 100 and a child spanning 50 to 350; a child wider than the view gets a negative
        // left.
        left = pl + (wt / 2);

        view.layout(left, pt, left + w, bottom - (top + pb));
    }

    /**
     * LinearLayout.HORIZONTAL picks horizontal scrolling and row layout; any other value gives
     * vertical.
     */
    protected abstract int getOrientation ();
}
