/*
 * Shows one adapter item at a time as a full-size page, keeps a few neighbouring pages as child
 * views, and switches pages by horizontal fling or by calls, with a sliding animation. The
 * selection (aItemPosition and aItemId) drives onRefresh. It picks a window of up to
 * aColumnCountMax positions around the selection, wrapping around both ends. Views are bound per
 * item id in aViews, and pages outside the window go to a small cache or to the scrap list for
 * reuse. doPaging binds the target page and starts the slide; when the incoming animation ends,
 * PagingDoneAdapter clears aPaging and refreshes. Adapter changes reach updateSelection through a
 * DataSetObserver, and refreshes are put off while the view is detached.
 */
package de.evlator.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Adapter;

import de.evlator.teleepg.base.R;
import de.evlator.ui.animation.AnimationAdapter;
import de.evlator.util.Log;
import de.evlator.tele.util.LongSparseIntArray;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * All child pages are laid out on the same rectangle, and the selected one is brought to the front
 * so it covers the cached neighbours.
 */
public class ViewPager<T extends Adapter> extends AdapterView<T> {

    /**
     * Called after every swipe handled by onSwipeLeft or onSwipeRight, also through doPagingNext
     * and doPagingPrevious; left is true for onSwipeLeft, and the second argument tells whether a
     * page change was started.
     */
    public static interface OnSwipeListener {
        void onSwipe(boolean left, boolean boolIsPagingDone);
    }

    /**
     * Turns horizontal flings into onSwipeLeft or onSwipeRight and confirmed single taps into item
     * clicks on the selected page.
     */
    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private final float SWIPE_THRESHOLD;
        private final float SWIPE_VELOCITY_THRESHOLD;

        public GestureListener(Context context) {
            super();
            // Schwellwerte von 100 dp, abhaengig von der Displaydichte
            SWIPE_THRESHOLD = (context.getResources().getDisplayMetrics().density * 100);
            // The velocity limit reuses the same number, so at density 2.0 a fling needs more than
            // 200 px of travel and more than 200 px per second.
            SWIPE_VELOCITY_THRESHOLD = SWIPE_THRESHOLD;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down event lets GestureDetector go on to report the fling and tap
            // callbacks for this gesture.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent aEvent1, MotionEvent aEvent2, float velocityX, float velocityY) {
            try {
                float diffY = aEvent2.getY() - aEvent1.getY();
                float diffX = aEvent2.getX() - aEvent1.getX();
                // Only mostly horizontal flings count; e.g. at density 2.0 a fling with dx -250,
                // dy 40 and velocity -900 moves to the next page, while a positive dx moves to the
                // previous one.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                }
            } catch (Exception exception) {
                Log.e(this, exception);
            }
            // The result stays false even when a swipe started paging; ongoing paging is reported
            // to touch dispatch through aPaging instead.
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Taps during a page animation are ignored, and a tap is reported as a click on the
            // currently selected view, position and id.
            if (!aPaging) {
                OnItemClickListener aOnItemClickListener = getOnItemClickListener();
                if (aOnItemClickListener != null) {
                    aOnItemClickListener.onItemClick(ViewPager.this, ViewPager.this.getSelectedView(), ViewPager.this
                            .getSelectedItemPosition(), ViewPager.this.getSelectedItemId());
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Set only on the incoming page's animation; when it ends, the window around the new selection
     * is rebuilt and pages that left it are cached or scrapped.
     */
    private class PagingDoneAdapter extends AnimationAdapter {

        @Override
        public void onAnimationEnd(Animation animation) {
            aPaging = false;
            aDirty = true;
            onRefresh();
        }

    }

    /**
     * Length of each slide animation in milliseconds.
     */
    private static final long ANIMATION_DURATION = 250;

    private T aAdapter;

    /**
     * Selected adapter position, or INVALID_POSITION when nothing is selected.
     */
    private int aItemPosition = INVALID_POSITION;

    /**
     * Item id of the selected position; also the key of the selected page in aViews.
     */
    private long aItemId = INVALID_ROW_ID;

    /**
     * Item id to adapter position for the pages in the current window; cleared and refilled by
     * every onRefresh.
     */
    private LongSparseIntArray aColumnPositions;

    /**
     * Bound page view per item id; insertion order decides which off-window pages are evicted
     * first, since the oldest come first when iterating.
     */
    private LinkedHashMap<Long, View> aViews;

    /**
     * Views no longer tied to an id; each is offered as convertView to the next page needing a
     * view, and doScrapCleanup drops the unused ones.
     */
    private ArrayList<View> aViewScraps;

    /**
     * Number of pages kept bound around the selection, 2 by default.
     */
    private int aColumnCountMax;

    /**
     * How many off-window pages keep their bound view; 0 by default, so every page leaving the
     * window is scrapped.
     */
    private int aColumnCacheMax;

    /**
     * When set, cached and replaced page views are scrolled back to 0,0.
     */
    private boolean aColumnScrollToBegin;

    /**
     * True from the start of doPaging until the incoming animation ends; blocks further paging,
     * taps and touch dispatch to children.
     */
    private boolean aPaging;

    /**
     * onRefresh does its work only when this is set, so callers set it first.
     */
    private boolean aDirty;

    /**
     * While set, onRefresh only marks itself dirty; onAttachedToWindow catches up.
     */
    private boolean aDetached;

    private boolean aSwipeEnabled = true;

    /**
     * When set, swiping past the last page goes to the first and back.
     */
    private boolean aLoop = true;

    private DataSetObserver aObserver;

    // swipe
    private GestureDetector aGestureDetector;

    private PagingDoneAdapter aPagingDoneCallback = new PagingDoneAdapter();

    private TranslateAnimation aAnimationMoveOutToWest;

    private TranslateAnimation aAnimationMoveInFromEast;

    private TranslateAnimation aAnimationMoveOutToEast;

    private TranslateAnimation aAnimationMoveInFromWest;

    private OnSwipeListener aSwipeListener;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        aColumnPositions = new LongSparseIntArray();
        aViews = new LinkedHashMap<Long, View>();
        aViewScraps = new ArrayList<View>();

        // The detector and its thresholds are fixed at construction from the display density of
        // that moment.
        aGestureDetector = new GestureDetector(getContext(), new GestureListener(getContext()));

        if (attrs != null) {
            TypedArray aAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.ViewPager);
            // Attribute defaults match the values used when no attributes are given.
            aColumnCountMax = aAttributes.getInt(R.styleable.ViewPager_columnCount, 2);
            aColumnCacheMax = aAttributes.getInt(R.styleable.ViewPager_columnCache, 0);
            aColumnScrollToBegin = aAttributes.getBoolean(R.styleable.ViewPager_columnScrollToBegin, false);
            aAttributes.recycle();
        } else {
            aColumnCountMax = 2;
            aColumnCacheMax = 0;
            aColumnScrollToBegin = false;
        }
    }

    @Override
    protected android.view.ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Pages without their own layout params fill the pager.
        return new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public T getAdapter() {
        return aAdapter;
    }

    @Override
    public synchronized void setAdapter(T aAdapter) {
        if (aAdapter != this.aAdapter) {
            Adapter aOldAdapter = this.aAdapter;
            this.aAdapter = aAdapter;

            if (aOldAdapter != null) {
                aOldAdapter.unregisterDataSetObserver(aObserver);
            }

            // These locals shadow the fields and are copied into them further down.
            int aItemPosition = INVALID_POSITION;
            long aItemId = INVALID_ROW_ID;

            if (aAdapter != null) {
                if (aObserver == null) {
                    aObserver = new DataSetObserver() {

                        @Override
                        public void onChanged() {
                            // Re-resolves the selection for the changed data, then marks dirty;
                            // the layout request leads to onMeasure, which runs the refresh.
                            updateSelection();
                            aDirty = true;
                            requestLayout();
                        }

                    };
                }

                aAdapter.registerDataSetObserver(aObserver);

                if (aAdapter.getCount() > 0) {
                    aItemPosition = 0;
                    // this.aAdapter already holds the new adapter at this point.
                    aItemId = this.aAdapter.getItemId(aItemPosition);
                }
            }

            this.aItemPosition = aItemPosition;
            this.aItemId = aItemId;

            updateSelection();

            aDirty = true;
            requestLayout();

            OnItemSelectedListener aItemSelectedListener = getOnItemSelectedListener();
            if (aItemSelectedListener != null) {
                if (aItemId != INVALID_ROW_ID) {
                    // The view is looked up before the refresh that layout will trigger, so it may
                    // be null when no page for this id has been bound yet.
                    aItemSelectedListener.onItemSelected(this, aViews.get(aItemId), aItemPosition, aItemId);
                } else {
                    aItemSelectedListener.onNothingSelected(this);
                }
            }
        }
    }

    /**
     * Detaches bound pages that fall outside the window, keeps up to aColumnCacheMax of them
     * bound, and sends older ones to scrap; with a target id it frees one slot so a new page can
     * reuse a view.
     */
    private void doScrapPrepare(long aExcludePageId) {
        int aSize = aViews.size();
        if (aSize > 0) {
            LinkedList<Long> aPageIds = new LinkedList<Long>();
            // keySet follows insertion order, so aPageIds lists off-window pages oldest first.
            for (Long aPageId : aViews.keySet()) {
                if (aColumnPositions.indexOfKey(aPageId) < 0) {
                    aPageIds.add(aPageId);
                }
            }

            // e.g. with a cache of 1 and off-window pages A, B, C in that order, A and B go to
            // scrap and only C stays bound.
            while (aPageIds.size() > aColumnCacheMax) {
                aViewScraps.add(aViews.remove(aPageIds.removeFirst()));
            }

            for (Long aPageId : aPageIds) {
                View aView = aViews.get(aPageId);
                if (aColumnScrollToBegin) {
                    aView.scrollTo(0, 0);
                }
                // Cached pages leave the layout but stay in aViews, so returning to them reuses
                // the bound view.
                if (aView.getParent() != null) {
                    removeViewInLayout(aView);
                    aView.layout(0, 0, 0, 0);
                }
            }

            // Paging to an unbound page with no scrap and a full cache: one cached page is given
            // up so its view can be reused; with a cache of 0 this never applies.
            if (aExcludePageId != INVALID_ROW_ID && aViewScraps.isEmpty() && !aPageIds.isEmpty() && (aPageIds.size() == aColumnCacheMax)) {
                int aPosition = getSelectedItemPosition();
                if (aPosition != INVALID_POSITION) {
                    int aCount = getCount();

                    Adapter aAdapter = getAdapter();
                    if (aAdapter != null) {
                        int aPositionExclude = 0;
                        while ((aPositionExclude < aCount) && (aAdapter.getItemId(aPositionExclude) != aExcludePageId)) {
                            ++aPositionExclude;
                        }

                        if (aCount != aPositionExclude) {
                            // Moving backwards (selected after target) gives up the newest cached
                            // page; otherwise the oldest. e.g. selected 4, target 5 evicts the
                            // oldest.
                            if (aPosition > aPositionExclude) {
                                aViewScraps.add(aViews.remove(aPageIds.removeLast()));
                            } else {
                                aViewScraps.add(aViews.remove(aPageIds.removeFirst()));
                            }
                            return;
                        }
                    }
                }
                // Also reached when there is no selection, no adapter, or the target id is not
                // found in the adapter; the oldest cached page is evicted.
                aViewScraps.add(aViews.remove(aPageIds.removeFirst()));
            }
        }
    }

    /**
     * Runs last in onRefresh and doPaging, after scraps had their chance to be reused, so only
     * unused scrap views leave the layout.
     */
    private void doScrapCleanup() {
        for (int i = aViewScraps.size() - 1; i >= 0; --i) {
            View aView = aViewScraps.get(i);
            if (aView.getParent() != null) {
                removeViewInLayout(aView);
            }
        }
        aViewScraps.clear();
    }

    @SuppressWarnings("unchecked")
    protected void onRefresh() {
        // While detached the work is put off but kept pending through aDirty.
        if (aDetached) {
            aDirty = true;
            return;
        } else if (!aDirty) {
            return;
        }
        aDirty = false;

        Adapter aAdapter = getAdapter();
        PageAdapter aPageAdapter = null;
        if (aAdapter instanceof PageAdapter) {
            aPageAdapter = (PageAdapter) aAdapter;
        }

        int aCount = aAdapter != null ? aAdapter.getCount() : 0;

        // collect the positions of the visible columns
        int aSize = Math.min(aColumnCountMax, aCount);
        aColumnPositions.clear();
        if (aItemPosition != INVALID_POSITION) {
            // The window starts half its size before the selection. e.g. 5 items, size 2,
            // selection 0: start -1, so positions 4 and 0; selection 4 with size 3 gives 3, 4 and
            // 0.
            int aPositionM = aItemPosition - (aSize / 2);
            int aPositionMax = aPositionM + aSize;

            // Mode 0 wraps a negative position forward by aCount, mode 1 wraps a position at or
            // past aCount back by aCount, and mode 2 keeps it.
            int aMode = (aPositionM < 0) ? 0 : (aPositionM >= aCount) ? 1 : 2, aPosition = 0;
            while (aPositionM < aPositionMax) {
                switch (aMode) {
                case 0:
                    aPosition = aPositionM + aCount;
                    break;
                case 1:
                    aPosition = aPositionM - aCount;
                    break;
                default:
                    aPosition = aPositionM;
                    break;
                }

                aColumnPositions.append(aAdapter.getItemId(aPosition), aPosition);

                ++aPositionM;
                aMode = (aPositionM < 0) ? 0 : (aPositionM >= aCount) ? 1 : 2;
            }
        } else if (aCount > 0) {
            aColumnPositions.append(aAdapter.getItemId(0), 0);
        }

        // Passing INVALID_ROW_ID skips the one-slot eviction, which only paging needs.
        doScrapPrepare(INVALID_ROW_ID);

        // update columns
        for (int i = 0; i < aColumnPositions.size(); ++i) {
            long aPageId = aColumnPositions.keyAt(i);
            View aExistingView = aViews.get(aPageId);
            boolean aRecycled = false;
            // A page with no bound view takes the first scrap view as its convertView.
            if ((aExistingView == null) && !aViewScraps.isEmpty()) {
                aExistingView = aViewScraps.get(0);
                aRecycled = true;
            }

            View aView = null;
            if (aPageAdapter != null) {
                aView = aPageAdapter.getPageView(aColumnPositions.valueAt(i), aExistingView, this);
            } else {
                aView = aAdapter.getView(aColumnPositions.valueAt(i), aExistingView, this);
            }

            // The adapter returned a new view: a page view that was bound to this id goes to
            // scrap, while an offered scrap view stays in the list for cleanup.
            if (aExistingView != aView) {
                if (aExistingView != null && !aRecycled) {
                    aViews.remove(aPageId);
                    aViewScraps.add(aExistingView);
                }

                aViews.put(aPageId, aView);
            } else if (aRecycled) {
                aViewScraps.remove(0);
                aViews.put(aPageId, aView);
            }

            // addViewInLayout attaches the page without asking for another layout pass; only views
            // not already attached are added.
            if (aView.getParent() == null) {
                if (aView.getLayoutParams() != null) {
                    addViewInLayout(aView, -1, aView.getLayoutParams());
                } else {
                    addViewInLayout(aView, -1, this.generateDefaultLayoutParams());
                }
            }
        }

        doScrapCleanup();

        requestLayout();
    }

    public boolean doPaging(int aPosition) {
        // A plain jump, so the slide direction follows position order.
        return doPaging(aPosition, false);
    }

    /**
     * aIsOverflow flips the slide direction for wrap-around moves between the last and the first
     * page.
     */
    private boolean doPaging(int aPosition, boolean aIsOverflow) {
        // Refused while an animation runs or when the target is already selected.
        if (aPaging || (aItemPosition == aPosition)) {
            return false;
        }

        long aItemId = getItemIdAtPosition(aPosition);
        if (aItemId == INVALID_ROW_ID) {
            return false;
        }

        // Set before binding and animating so touches and new paging requests are held off at
        // once.
        aPaging = true;

        View aExistingView = aViews.get(aItemId);
        boolean aRecycled = false;
        // Only an unbound target needs a view freed from the cache.
        if (aExistingView == null) {
            // remove old columns
            doScrapPrepare(aItemId);
            if (!aViewScraps.isEmpty()) {
                aExistingView = aViewScraps.get(0);
                aRecycled = true;
            }
        }

        Adapter aAdapter = getAdapter();
        View aView = null;
        if (aAdapter instanceof PageAdapter) {
            aView = ((PageAdapter) aAdapter).getPageView(aPosition, aExistingView, this);
        } else {
            aView = aAdapter.getView(aPosition, aExistingView, this);
        }

        if (aExistingView != aView) {
            if (aExistingView != null && !aRecycled) {
                aViews.remove(aItemId);
                aViewScraps.add(aExistingView);

                if (aColumnScrollToBegin) {
                    aExistingView.scrollTo(0, 0);
                }
            }

            aViews.put(aItemId, aView);
        } else if (aRecycled) {
            aViewScraps.remove(0);
            aViews.put(aItemId, aView);
        }

        if (aView.getParent() == null) {
            if (aView.getLayoutParams() != null) {
                addViewInLayout(aView, -1, aView.getLayoutParams());
            } else {
                addViewInLayout(aView, -1, this.generateDefaultLayoutParams());
            }
        }

        // True when the target lies before the selection, i.e. the old page slides out to the
        // east.
        boolean aToWest = aItemPosition > aPosition;
        // Read before the selection changes, so this is the old page that slides out.
        View aSelectedView = getSelectedView();
        // e.g. on the last of 5 pages a left swipe calls doPaging(0, true): aToWest is true, the
        // overflow flips it, and the pages slide as for a normal next page.
        if (aIsOverflow ? !aToWest : aToWest) {
            if (aAnimationMoveOutToEast == null) {
                // Built lazily from the current width and reused; onSizeChanged drops them when
                // the width changes.
                aAnimationMoveOutToEast = new TranslateAnimation(0, getWidth(), 0, 0);
                aAnimationMoveOutToEast.setDuration(ANIMATION_DURATION);
            }
            if (aAnimationMoveInFromWest == null) {
                aAnimationMoveInFromWest = new TranslateAnimation(-getWidth(), 0, 0, 0);
                aAnimationMoveInFromWest.setDuration(ANIMATION_DURATION);
            }
            // Only the incoming animation signals the end of paging.
            aAnimationMoveInFromWest.setAnimationListener(aPagingDoneCallback);

            if (aSelectedView != null) {
                aSelectedView.startAnimation(aAnimationMoveOutToEast);
            }
            aView.startAnimation(aAnimationMoveInFromWest);
        } else {
            if (aAnimationMoveOutToWest == null) {
                aAnimationMoveOutToWest = new TranslateAnimation(0, -getWidth(), 0, 0);
                aAnimationMoveOutToWest.setDuration(ANIMATION_DURATION);
            }
            if (aAnimationMoveInFromEast == null) {
                aAnimationMoveInFromEast = new TranslateAnimation(getWidth(), 0, 0, 0);
                aAnimationMoveInFromEast.setDuration(ANIMATION_DURATION);
            }
            aAnimationMoveInFromEast.setAnimationListener(aPagingDoneCallback);

            if (aSelectedView != null) {
                aSelectedView.startAnimation(aAnimationMoveOutToWest);
            }
            if (aView != null) {
                aView.startAnimation(aAnimationMoveInFromEast);
            }
        }

        // The selection changes right after the animations start; onRefresh rebuilds the window
        // once PagingDoneAdapter runs.
        this.aItemId = aItemId;
        aItemPosition = aPosition;

        OnItemSelectedListener aItemSelectedListener = getOnItemSelectedListener();
        if (aItemSelectedListener != null) {
            aItemSelectedListener.onItemSelected(this, aView, aPosition, aItemId);
        }

        doScrapCleanup();

        requestLayout();

        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        onRefresh();
        // Children get the parent's spec minus padding with the same mode, and an UNSPECIFIED spec
        // passes through unchanged. e.g. width 720 EXACTLY with 16 padding per side gives children
        // 688 EXACTLY.
        measureChildren(MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED ? MeasureSpec.makeMeasureSpec(
                Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight()),
                MeasureSpec.getMode(widthMeasureSpec)) : widthMeasureSpec,
                MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED ? MeasureSpec.makeMeasureSpec(
                        Math.max(0, MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom()),
                        MeasureSpec.getMode(heightMeasureSpec)) : heightMeasureSpec);
        // The pager always takes the spec sizes, with no regard to its children.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));

    }

    /**
     * Measures every child exactly to the current size minus padding, floored at 0.
     */
    protected void measureChildren() {
        measureChildren(MeasureSpec.makeMeasureSpec(Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight()),
                MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.max(0, getHeight() - getPaddingTop()
                - getPaddingBottom()), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        int aCount = getChildCount();
        // All children share this rectangle inside the padding, relative to the pager.
        int aRight = r - l - getPaddingRight();
        int aBottom = b - t - getPaddingBottom();
        int aLeft = getPaddingLeft();
        int aTop = getPaddingTop();

        if (changed) {
            for (int i = 0; i < aCount; ++i) {
                View aChild = getChildAt(i);
                aChild.forceLayout();
            }
        }

        View aView = getSelectedView();
        // The last child is drawn on top, so the selected page is moved there.
        if (aView != null && indexOfChild(aView) != (aCount - 1)) {
            aView.bringToFront();
        }

        // The pre-decrement turns the child count into the last index.
        for (int i = --aCount; i >= 0; --i) {
            getChildAt(i).layout(aLeft, aTop, aRight, aBottom);
        }
    }

    @Override
    public int getCount() {
        Adapter aAdapter = getAdapter();
        if (aAdapter != null) {
            return aAdapter.getCount();
        }
        return 0;
    }

    @Override
    public Object getSelectedItem() {
        // Unlike the two getters below, this one does not fall back to position 0.
        return getItemAtPosition(aItemPosition);
    }

    @Override
    public long getSelectedItemId() {
        // Reading the selection with items but none selected selects position 0 as a side effect.
        if ((aItemPosition == INVALID_POSITION) && (getCount() > 0)) {
            aItemPosition = 0;
            aItemId = getItemIdAtPosition(0);
        }
        return aItemId;
    }

    @Override
    public int getSelectedItemPosition() {
        if ((aItemPosition == INVALID_POSITION) && (getCount() > 0)) {
            aItemPosition = 0;
            aItemId = getItemIdAtPosition(0);
        }
        return aItemPosition;
    }

    @Override
    public View getSelectedView() {
        // Null when nothing is selected or the selected page has no bound view.
        return (aItemId != INVALID_ROW_ID) ? aViews.get(aItemId) : null;
    }

    @Override
    public void setSelection(int aPosition) {
        long aItemId = getItemIdAtPosition(aPosition);

        if (aItemId == INVALID_ROW_ID) {
            aPosition = INVALID_POSITION;
        }

        if (aItemPosition != aPosition) {
            aItemPosition = aPosition;
            this.aItemId = aItemId;

            aDirty = true;
            // Refreshes right away, unless detached, so the listener below can find the new view
            // in aViews.
            onRefresh();

            OnItemSelectedListener aItemSelectedListener = getOnItemSelectedListener();
            if (aItemSelectedListener != null) {
                if (aItemId != INVALID_ROW_ID) {
                    aItemSelectedListener.onItemSelected(this, aViews.get(aItemId), aPosition, aItemId);
                } else {
                    aItemSelectedListener.onNothingSelected(this);
                }
            }
        }
    }

    /**
     * Re-resolves the selection after the data changed and returns true when it moved. e.g. old
     * position 5 with id 42, now 3 items without 42: position 2; old position 1 with id 42 removed
     * from 4 items: nothing selected.
     */
    private boolean updateSelection() {
        int aOldItemPosition = aItemPosition;
        long aOldItemId = aItemId;

        int aNewItemPosition = aOldItemPosition;
        long aNewItemId = aOldItemId;

        // No selection yet: the first item is selected if there is one.
        if ((aOldItemPosition == INVALID_POSITION) || (aOldItemId == INVALID_ROW_ID)) {
            if (getCount() > 0) {
                aNewItemPosition = 0;
                aNewItemId = getItemIdAtPosition(aNewItemPosition);
            }
        } else if ((aOldItemPosition >= getCount()) || (aOldItemId != getItemIdAtPosition(aOldItemPosition))) {
            // recalculate item position:
            Adapter aAdapter = getAdapter();
            int aCount = (aAdapter != null) ? aAdapter.getCount() : 0;
            int aPosition = 0;
            // Linear search for the old id, since its position may have shifted.
            while (aPosition < aCount && aAdapter.getItemId(aPosition) != aOldItemId) {
                ++aPosition;
            }

            if (aPosition == aCount) {
                // The id is gone and the list shrank past the old position, so the last item is
                // selected.
                if ((aCount <= aOldItemPosition) && (aCount > 0)) {
                    aNewItemPosition = aCount - 1;
                    aNewItemId = aAdapter.getItemId(aNewItemPosition);
                } else {
                    aNewItemPosition = INVALID_POSITION;
                    aNewItemId = INVALID_ROW_ID;
                }
            } else {
                aNewItemPosition = aPosition;
            }
        }

        if ((aNewItemPosition != aOldItemPosition) || (aNewItemId != aOldItemId)) {
            aItemId = aNewItemId;
            aItemPosition = aNewItemPosition;

            aDirty = true;
            onRefresh();

            OnItemSelectedListener aItemSelectedListener = getOnItemSelectedListener();
            if (aItemSelectedListener != null) {
                if (aNewItemId != INVALID_ROW_ID) {
                    aItemSelectedListener.onItemSelected(this, aViews.get(aNewItemId), aNewItemPosition, aNewItemId);
                } else {
                    aItemSelectedListener.onNothingSelected(this);
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean aResult = false;
        if (aSwipeEnabled) {
            aResult = aGestureDetector.onTouchEvent(ev);
            if (aPaging) {
                return true;
            }
        }

        return super.dispatchTouchEvent(ev) ? true : aResult;
    }

    @Override
    public boolean onTouchEvent(MotionEvent aEvent) {
        // Claimed only when swiping is on and there is more than one page to move to.
        if (aSwipeEnabled && (getCount() > 1) && aGestureDetector.onTouchEvent(aEvent)) {
            // an uns selbst leiten, dann bekommen wir die folgenden Ereignisse
            requestDisallowInterceptTouchEvent(true);
            return true;
        } else {
            return super.onTouchEvent(aEvent);
        }
    }

    public boolean isSwipeEnabled() {
        return aSwipeEnabled;
    }

    public void setSwipeEnabled(boolean aEnabled) {
        aSwipeEnabled = aEnabled;
    }

    /**
     * Moves to the next page; from the last page it wraps to 0 when looping. e.g. 3 pages at
     * position 2: 3 equals the count, so doPaging(0, true).
     */
    protected boolean onSwipeLeft() {
        int aCount = getCount();
        boolean aPagingDone = false;
        if (aCount > 1) {
            int aPosition = getSelectedItemPosition();
            if (aPosition != INVALID_POSITION) {
                ++aPosition;
                if (aPosition == getCount()) {
                    if (aLoop) {
                        aPagingDone = doPaging(0, true);
                    } else {
                        aPagingDone = false;
                    }
                } else {
                    aPagingDone = doPaging(aPosition, false);
                }
            }
        }

        // The listener hears about every swipe, even one that changed nothing.
        if (aSwipeListener != null) {
            aSwipeListener.onSwipe(true, aPagingDone);
        }

        return aPagingDone;
    }

    /**
     * Moves to the previous page; from position 0 it wraps to the last page when looping.
     */
    protected boolean onSwipeRight() {
        boolean aPagingDone = false;
        if (getCount() > 1) {
            int aPosition = getSelectedItemPosition();
            if (aPosition != INVALID_POSITION) {
                if (aPosition == 0) {
                    if (aLoop) {
                        aPagingDone = doPaging(getCount() - 1, true);
                    } else {
                        aPagingDone = false;
                    }
                } else {
                    aPagingDone = doPaging(aPosition - 1, false);
                }
            }
        }

        if (aSwipeListener != null) {
            aSwipeListener.onSwipe(false, aPagingDone);
        }

        return aPagingDone;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The cached animations hold pixel offsets taken from the old width, so they are dropped
        // and rebuilt on next use.
        if (w != oldw) {
            aAnimationMoveInFromEast = null;
            aAnimationMoveInFromWest = null;
            aAnimationMoveOutToEast = null;
            aAnimationMoveOutToWest = null;
        }
    }

    public boolean doPagingPrevious() {
        // Same as a right swipe, including the wrap-around and the swipe listener.
        return onSwipeRight();
    }

    public boolean doPagingNext() {
        // Same as a left swipe, including the wrap-around and the swipe listener.
        return onSwipeLeft();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        aDetached = false;
        // Runs a refresh that was put off while detached.
        if (aDirty) {
            onRefresh();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // From now on onRefresh only marks itself dirty.
        aDetached = true;
    }

    public boolean isLoop() {
        return aLoop;
    }

    public void setLoop(boolean aLoop) {
        this.aLoop = aLoop;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        aSwipeListener = listener;
    }
}
