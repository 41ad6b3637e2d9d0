/*
 * Shows broadcast results as a vertically scrolling list with one tile per row: an image, a text
 * block (date, time, channel, title, subtitle, extra) and, for a broadcast that is running now, a
 * progress bar with an elapsed-minutes label. onBroadcastDataUpdate creates one element per data
 * row. relayout then stacks the rows and the ad views placed between them from the top, stores the
 * total height in aBottom, hands per-row bottoms to a sibling channel view and notifies the bottom
 * listener. onDraw paints only rows that meet the clip and builds text layouts lazily. A pending
 * target time is retried from onSizeChanged and computeScroll until scrollToTime settles it, and
 * in current/next mode a horizontal drag on a row selects the neighboring broadcast.
 */
package de.evlator.klack.ui_tablet;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import de.evlator.gong.app.AbstractKlackActivity;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ImageHandler;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastLoadDirectionAdapter;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.klack.ui.GenreColorHelper;
import de.evlator.net.http.HttpClientTask;
import de.evlator.ui.util.AttributeSetHelper;
import de.evlator.ui.util.GraphicUtils;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.TextLayoutHelper;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Log;
import de.jalvevia.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Also acts as the load-direction adapter of its data, so the data object can ask which row is at
 * the top of the view (calulateLoadDirection).
 */
public class SearchBroadcastViewTablet extends AbstractBroadcastViewTablet implements IBroadcastLoadDirectionAdapter {

    /**
     * Values are either an HttpClientTask still running or a finished Bitmap; clearImages tells
     * them apart with instanceof, aborting tasks and recycling bitmaps while holding the map's
     * lock.
     */
    private Map<String, Object> aBitmaps = new HashMap<String, Object>();

    /**
     * Target broadcast time still to be scrolled to, in the same units as BroadcastNG.time, or -1
     * when none is pending. It is set by doScrollToTime and scrollToTime, and cleared on a matched
     * program-by-station scroll, a scroller-driven scroll or a data swap.
     */
    private int aLocalScrollToTime = -1;
    /**
     * Four times the platform's scaled touch slop, so a horizontal drag only starts after a
     * clearly horizontal move.
     */
    private int aTouchSlop;
    /**
     * Last touch position; while dragging it is reset on every move so that aDragX accumulates
     * only the deltas.
     */
    private PointF aTouchPoint = new PointF();
    /**
     * Row index found under the finger at ACTION_DOWN, or -1 when the touch hit no row.
     */
    private int aDragChannel = -1;
    private Scroller aDragScroller;
    private boolean aDragging;
    /**
     * Current horizontal drag offset of the touched row, kept inside [aDragMin, aDragMax]; the
     * release position relative to half of either bound decides whether a neighbor broadcast is
     * chosen.
     */
    private int aDragX;
    private int aDragMax;
    private int aDragMin;
    /**
     * Width of the image area on every tile, 160 dp; at density 2.0 that is 320 px.
     */
    private int aImageWidth;
    /**
     * aLeft and aRight clamp the horizontal text area in buildLayout; both are recomputed in
     * onSizeChanged whenever the width changes.
     */
    private int aLeft;
    private int aRight;
    private AbstractSession aSession;
    /**
     * 68 by 4 dp bar rectangle, moved with offsetTo onto each running tile in onDraw.
     */
    private Rect aTimeProgress;
    private int aColorTimeLine;
    private int aColorTimeLineProgress;
    private int aColorTitle;
    private Object aSpanTitleColor;
    /**
     * Scratch rectangle for text measurement, overwritten by buildLayout and onDraw; the genre
     * marker in onDraw uses whatever left edge the last measurement left in it.
     */
    Rect aTextBounds = new Rect();
    private BottomChangeListener aBottomChangeLsitener;

    /**
     * Receives aBottom after a relayout pass that lays out rows, or after a pass that resets a
     * nonzero bottom.
     */
    public interface BottomChangeListener {

        void onBottomChanged(View v, int pBottom);

    }

    public SearchBroadcastViewTablet(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchBroadcastViewTablet(Context context) {
        this(context, null);
    }

    /**
     * The shorter constructors chain to this one, so initialize runs exactly once per instance.
     */
    public SearchBroadcastViewTablet(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(attrs);
    }

    /**
     * Colors are read only when attributes are given; without them the three color fields keep
     * their default 0 and the title span is built with that value.
     */
    private void initialize(AttributeSet pAttributes) {
        aSession = AbstractSession.getInstance();
        setDontLimitChildren(true);
        if (pAttributes != null) {

            // The helper collects the wanted attributes, and indexOf maps each one to its slot in
            // the returned TypedArray.
            AttributeSetHelper lHelper = new AttributeSetHelper();

            lHelper.add(R.attr.timeLineColor);
            lHelper.add(R.attr.timeLineColorProgress);
            lHelper.add(R.attr.textColorTitle);

            TypedArray lValues = lHelper.obtainStyledAttributes(getContext(), pAttributes);

            Resources res = getResources();

            // Each color falls back to an app color resource when the style does not set the
            // attribute.
            aColorTimeLine = lValues.getColor(lHelper.indexOf(R.attr.timeLineColor), ResourcesCompat.getColor(res, R.color.tele_medium_gray, null));
            aColorTimeLineProgress = lValues.getColor(lHelper.indexOf(R.attr.timeLineColorProgress), ResourcesCompat.getColor(res, R.color.time_line_progress, null));
            aColorTitle = lValues.getColor(lHelper.indexOf(R.attr.textColorTitle), ResourcesCompat.getColor(res, R.color.white, null));

            lValues.recycle();
        }
        // Round to whole pixels, e.g. 160 dp at density 1.5 gives 240 px.
        aImageWidth = Math.round(160.0f * getResources().getDisplayMetrics().density);
        aTouchSlop = 4 * ViewConfiguration.get(getContext()).getScaledTouchSlop();
        aDragScroller = new Scroller(getContext());
        aTimeProgress = new Rect();
        // Only width and height matter here; onDraw repositions the rectangle for each running
        // tile.
        aTimeProgress.set(0, 0, MetricUtil.dpToPx(68, getContext()), MetricUtil.dpToPx(4, getContext()));

        // Created after the colors are read, so the span carries the resolved title color.
        aSpanTitleColor = new ColorSpan(aColorTitle);

        // Both branches end in setGlobalParams; the scale-aware path also runs the superclass
        // update first.
        if (aGlobalScaleAware) {
            updateGlobalScaledValues();
        } else {
            setGlobalParams(getContext(), false);
        }
    }

    /**
     * Keeps the horizontal offset and returns vertically to the first row.
     */
    @Override
    public void scrollToBegin() {
        buddyScrollTo(getScrollX(), 0);
    }

    /**
     * No horizontal scrolling: tiles are laid out to the view's width.
     */
    @Override
    protected int getScrollMaxX() {
        return 0;
    }

    /**
     * E.g. aBottom 3000 and height 800 give 2200; content shorter than the view gives 0.
     */
    @Override
    protected int getScrollMaxY() {
        return Math.max(aBottom - getHeight(), 0);
    }

    /**
     * In program-by-station mode the single data row's broadcasts are the rows on screen, so their
     * count is reported.
     */
    @Override
    protected int getChannelCount() {
        if (aData != null && aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION && aData.rows.length == 1 && aData.rows[0] != null) {
            return aData.rows[0].broadcasts.length;
        }
        return super.getChannelCount();
    }

    /**
     * Only records the target; computeScroll and onSizeChanged later hand it to scrollToTime. With
     * animation it first returns to the top.
     */
    @Override
    protected void doScrollToTime(int pTime, final boolean pWithAnimation) {
        aLocalScrollToTime = pTime;
        if (pWithAnimation) {
            scrollToBegin();
        }
    }

    /**
     * Scrolls to the row matching pTime, with a different rule for each data type; a target that
     * cannot yet be resolved stays in aLocalScrollToTime.
     */
    @Override
    public void scrollToTime(final int pTime, final boolean pWithAnimation) {
        // No data, or current/next data, has no time ordering to search.
        if (aData == null || aData.type == BroadcastDataNG.TYPE_CURRENT_NEXT) {
            if (pWithAnimation) {
                scrollToBegin();
            }
        } else if (aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION) {
            // Data not finished loading: keep the target so a later computeScroll retries it.
            if (aData.done != 1) {
                aLocalScrollToTime = pTime;
            } else {
                BroadcastChannelNG lChannel = aData.rows[0];
                if (lChannel == null) {
                    aLocalScrollToTime = pTime;
                } else {
                    // Finds the broadcast covering pTime (time <= pTime < timeEnd); rows are
                    // aRowHeight apart, so with a height of 200 a match at index 3 scrolls to y
                    // 600.
                    for (int i = 0; i < lChannel.broadcasts.length; i++) {
                        BroadcastNG lBroadcast = lChannel.broadcasts[i];
                        if (lBroadcast.time <= pTime && lBroadcast.timeEnd > pTime) {
                            buddyScrollTo(getScrollX(), i * aRowHeight);
                            aLocalScrollToTime = -1;
                            return;
                        }
                    }
                    // No broadcast covers pTime, so the target is dropped instead of being retried
                    // forever.
                    aLocalScrollToTime = -1;
                }
            }
        } else if (aData.type == BroadcastDataNG.TYPE_BROADCAST_GENRE || aData.type == BroadcastDataNG.TYPE_BROADCAST_SEARCH) {
            // The target stays set after scrolling here; it is cleared in onScrollChanged while a
            // scroll is running, or by setData.
            aLocalScrollToTime = pTime;
            int lLast = -1;
            // Expects rows ordered by start time: stops at the first exact match or at the first
            // row that starts later.
            for (int i = 0; i < aData.rows.length; i++) {
                BroadcastNG lBroadcast = rowBroadcast(i);
                if (lBroadcast == null) {
                    continue;
                }
                if (lBroadcast.time == pTime) {
                    buddyScrollTo(getScrollX(), rowTop(i));
                    return;
                } else if (lBroadcast.time > pTime) {
                    // Steps back to the last earlier row, so the view starts on the broadcast
                    // already running at pTime. Rows at 10:00, 10:30 and 11:00 with pTime 10:45
                    // give lLast 1, the 10:30 row.
                    if (lLast != -1) {
                        i = lLast;
                    }
                    int lIndex = i;
                    int lTime = rowBroadcast(lIndex).time;
                    // Walks back over rows that share the same start time, so the first of such a
                    // group lands at the top; with rows 4 and 5 both at 10:30 the scroll goes to
                    // row 4.
                    while (lIndex > 0) {
                        BroadcastNG lPrev = rowBroadcast(lIndex - 1);
                        if (lPrev == null || lPrev.time != lTime) {
                            break;
                        }
                        lIndex--;
                    }
                    buddyScrollTo(getScrollX(), rowTop(lIndex));
                    return;
                }
                lLast = i;
            }
        }
    }

    /**
     * The broadcast a row shows is picked by rowPositions; returns null when the row is missing or
     * its position is -1.
     */
    private BroadcastNG rowBroadcast(int pIndex) {
        final BroadcastChannelNG lRow = aData.rows[pIndex];
        final int lPos = aData.rowPositions[pIndex];
        return lRow != null && lPos != -1 ? lRow.broadcasts[lPos] : null;
    }

    /**
     * Uses the laid-out top of the row's first element, or falls back to pIndex * aRowHeight when
     * the row has no element yet.
     */
    private int rowTop(int pIndex) {
        final BroadcastElement[] lRow = pIndex < aBroadcastChannels.length ? aBroadcastChannels[pIndex] : null;
        return lRow != null && lRow.length > 0 && lRow[0] != null ? lRow[0].top : pIndex * aRowHeight;
    }

    /**
     * A scroll made while isScrolling reports true cancels the pending target. Relayout runs on
     * every scroll because the window that decides ad visibility follows scrollY.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (isScrolling()) {
            aLocalScrollToTime = -1;
        }
        relayout();
    }

    /**
     * Positions are computed before the superclass attach runs.
     */
    @Override
    protected void onAttachedToWindow() {
        relayout();
        super.onAttachedToWindow();
    }

    /**
     * Stacks rows and ad views from y 0, stores the total height and returns whether any row moved
     * or aBottom changed. Weak data is skipped. The flag turns away a call made while a pass is
     * running, which then returns false.
     */
    private synchronized boolean relayout() {
        if (aData != null && !aData.isWeak()) {
            if (aRelayoutIsRunning == true)
                return false;
            aRelayoutIsRunning = true;
            // While data is loading, aBottom may only grow (see the check further down), so the
            // content does not shrink in the middle of a load.
            boolean lIsInitializing = aData.isLoading();
            boolean lChanged = false;
            aBroadcastBottomPos = null;
            int lY = 0;
            // The footer ad is taken out of tracking first; if present it is registered again at
            // the final ad index below.
            View lSourceFooter = getFooterAd();
            if (lSourceFooter != null) {
                removeAdFromTrack(lSourceFooter);
            }
            if (aBroadcastChannels != EMPTY_CHANNELS && getWidth() > 0) {
                // Ads count as visible within one view height above the scroll position and two
                // below; with height 800 and scrollY 1000 that is [200, 2600).
                int lBuffer = getHeight();
                int lMin = Math.max(0, getScrollY() - lBuffer);
                int lMax = getScrollY() + 2 * lBuffer;
                int lLastIdx = -1;
                boolean lFooterAdded = false;
                int lAdIdx = 0;
                for (int i = 0; i < aBroadcastChannels.length; i++) {
                    BroadcastElement[] lRow = aBroadcastChannels[i];
                    if (lRow != null && lRow.length > 0) {
                        // Only the first element of each row is placed; j < 1 limits the loop to
                        // it.
                        for (int j = 0; j < lRow.length && j < 1; j++) {
                            BroadcastElement lChannel = lRow[j];
                            // Every row with a shown broadcast consumes one ad slot. A returned ad
                            // view is moved to the current y and pushes the row down by its
                            // measured height unless it is GONE.
                            if (aData.rowPositions[i] != -1 && aData.rows[i] != null) {
                                // The footer is added only when the last row shows a broadcast.
                                if (i == aBroadcastChannels.length - 1) {
                                    lFooterAdded = true;
                                }

                                final int lSourceTop = lY;

                                final boolean lAdVisible = lMin <= lSourceTop && lMax > lSourceTop;
                                View lSourceView = getAdView(lAdIdx, lAdVisible, false);
                                lAdIdx++;
                                if (lSourceView != null) {
                                    if (lSourceView.getMeasuredHeight() > 0) {
                                        // offsetTopAndBottom moves the ad without a new layout
                                        // pass; the offset is the difference from its current top.
                                        if (lSourceTop != lSourceView.getTop()) {
                                            lSourceView.offsetTopAndBottom(lSourceTop - lSourceView.getTop());
                                        }
                                        if (lSourceView.getVisibility() != View.GONE) {
                                            lY += lSourceView.getMeasuredHeight();
                                        }
                                    }
                                    lLastIdx = i;
                                }
                            }
                            int lHeight = aRowHeight;
                            // Positions are written only when they differ, so lChanged reports
                            // real moves.
                            if (lChannel.top != lY || lChannel.bottom != lY + lHeight) {
                                lChannel.bottom = lY + lHeight;
                                lChannel.top = lY;
                                lChanged = true;
                            }
                            lY = lChannel.bottom;
                        }
                    }
                }

                // The footer ad goes below the last row, using the next ad index after the per-row
                // slots.
                if (lFooterAdded && lLastIdx < aBroadcastChannels.length) {
                    final int lSourceTop = lY;
                    final boolean lAdVisible = lMin <= lSourceTop && lMax > lSourceTop;
                    final View lSourceView;
                    // An existing footer is reused: its index is added back to aAdViews instead of
                    // asking for a new view.
                    if (lSourceFooter != null) {
                        aAdViews.add(lAdIdx);
                        lSourceView = lSourceFooter;
                    } else {
                        lSourceView = getAdView(lAdIdx, lAdVisible, true);
                    }
                    if (lSourceView != null && lSourceView.getMeasuredHeight() > 0) {
                        if (lSourceTop != lSourceView.getTop()) {
                            lSourceView.offsetTopAndBottom(lSourceTop - lSourceView.getTop());
                        }
                        if (lSourceView.getVisibility() != View.GONE) {
                            lY += lSourceView.getMeasuredHeight();
                        }
                    }
                }

                // While loading, a smaller height is ignored: aBottom 5000 with lY 4000 stays
                // 5000, and becomes 4000 once loading has finished.
                if (aBottom != lY && (!lIsInitializing || aBottom < lY)) {
                    aBottom = lY;
                    lChanged = true;
                }

                // aBroadcastBottomPos holds one bottom per row (-1 for a row without tiles) plus a
                // final entry. That entry is the total bottom including the footer, or -1 when the
                // footer adds no height.
                if (aBroadcastChannels.length > 0 && aBroadcastChannels[0] != null) {
                    // Example: rows at 0-200 and 200-400 with a 100 px footer give [200, 400,
                    // 500]; without a footer the last entry is -1. Every non-null row is expected
                    // to have an element at index 0.
                    aBroadcastBottomPos = new int[aBroadcastChannels.length + 1];
                    int i = 0;
                    int lVal = 0;
                    for (BroadcastElement[] lRow : aBroadcastChannels) {
                        aBroadcastBottomPos[i] = lRow != null ? (lVal = lRow[0].bottom) : -1;
                        i += 1;
                    }
                    if (aBottom != lVal) {
                        aBroadcastBottomPos[aBroadcastChannels.length] = aBottom;
                    } else {
                        // set last idx to hide footer
                        aBroadcastBottomPos[aBroadcastChannels.length] = -1;
                    }
                }
                // The flag is cleared before calling the sibling and the listener, so relayouts
                // they set off are not turned away.
                aRelayoutIsRunning = false;

                setRowPositionOnSiblings();
                broadcastBottomChanged();
                return lChanged;
            } else {
                // No rows or no width yet: the bottom drops to 0 unless loading, and the listener
                // hears of it only when the bottom was nonzero.
                if (aBottom != 0) {
                    if (!lIsInitializing) {
                        aBottom = 0;
                    }
                    aRelayoutIsRunning = false;

                    setRowPositionOnSiblings();
                    broadcastBottomChanged();
                    return true;
                } else {
                    aRelayoutIsRunning = false;
                    setRowPositionOnSiblings();
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Hands the per-row bottoms, possibly null since each pass clears them first, to the sibling
     * channel view if it is an AbstractChannelViewTablet.
     */
    private void setRowPositionOnSiblings() {
        View lTrackView = ViewUtil.findSiblingViewById(this, R.id.rasterChannelView);
        if (lTrackView != null && lTrackView instanceof AbstractChannelViewTablet) {
            ((AbstractChannelViewTablet)lTrackView).setBroadcastRowBottomPosition(aBroadcastBottomPos);
        }
    }

    /**
     * A width change recomputes every tile's horizontal span and the text clamp bounds. With width
     * 1200 and density 2, aRight is 0 + 1200 + 2 = 1202 and aLeft is 2 + aShiftLeft. A pending
     * target is retried because row positions may now be known.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            reset();
            aRight = getScrollMaxX() + getWidth() + Math.round(getResources().getDisplayMetrics().density);
            aLeft = Math.round(getResources().getDisplayMetrics().density) + aShiftLeft;
        }
        if (aLocalScrollToTime != -1) {
            scrollToTime(aLocalScrollToTime, false);
        }
    }

    /**
     * Sets horizontal spans only (in/out); vertical placement is left to relayout.
     */
    private void reset() {
        final Rect rect = new Rect();
        if (aData != null) {
            if (aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION) {
                if (aBroadcastChannels.length > 0 && aBroadcastChannels[0] != null) {
                    // Program-by-station: every element of row 0 spans from aShiftLeft to the full
                    // width.
                    rect.set(aShiftLeft, 0, getWidth(), aRowHeight);
                    for (final BroadcastElement lElement : aBroadcastChannels[0]) {
                        lElement.in = rect.left;
                        lElement.out = rect.right;
                    }
                }
            } else {
                final int lOrientationLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 1 : 0;
                final boolean lIsBigDisplay = getResources().getBoolean(R.bool.isBigDisplay);
                if (aData.type == BroadcastDataNG.TYPE_CURRENT_NEXT) {
                    // Current/next splits the width between tiles. With width 1400, aShiftLeft
                    // 100, image 320, landscape and no big display: (1400 - 100 - 640) / 1 = 660
                    // px of text per tile.
                    rect.set(0, 0, (getWidth() - aShiftLeft - aImageWidth * (lOrientationLandscape != 0 ? 2 : 1)) / (lIsBigDisplay ? 2 : 1), aRowHeight);
                } else {
                    rect.set(0, 0, getWidth(), aRowHeight);
                }
                for (final BroadcastElement[] lRow : aBroadcastChannels) {
                    if (lRow != null) {
                        int lIdx = 1;
                        for (final BroadcastElement lBroadcast : lRow) {
                            // In landscape every tile adds the image width, in portrait only the
                            // first. Continuing the example, tile 1 runs from 100 + aShifting to
                            // 1080 - aShifting, and the rect moves by 980 for tile 2.
                            lBroadcast.in = rect.left + aShiftLeft + aShifting;
                            lBroadcast.out = rect.right + aShiftLeft + (lOrientationLandscape != 0 || lIdx == 1 ? aImageWidth : 0) - aShifting;
                            // Cached text is dropped so onDraw rebuilds it for the new width.
                            lBroadcast.layout = null;
                            rect.offset(rect.width() + (lOrientationLandscape != 0 || lIdx == 1 ? aImageWidth : 0), 0);
                            lIdx += 1;
                        }
                        // Back to x 0 so the next row starts at the left edge.
                        rect.offset(-rect.left, 0);
                    }
                }
            }
        }
    }

    /**
     * Turns the touch y into content y by adding scrollY, then returns the row whose first element
     * spans it, or -1.
     */
    protected int lookupChannel(PointF pPosition) {
        if (aData != null) {
            final int lY = (int) (pPosition.y + getScrollY());

            for (int i = 0; i < aBroadcastChannels.length; i++) {
                if (aBroadcastChannels[i] == null) {
                    continue;
                }
                final BroadcastElement lElement = aBroadcastChannels[i][0];
                if (lY >= lElement.top && lY < lElement.bottom) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Same hit test as lookupChannel, but it fills the marker with the row, element 0 and the id
     * of the broadcast the row shows.
     */
    @Override
    protected boolean lookupElement(PointF pPosition, BroadcastMarker pMarker) {
        if (aData != null) {
            final int lY = (int) (pPosition.y + getScrollY());

            for (int i = 0; i < aBroadcastChannels.length; i++) {
                if (aBroadcastChannels[i] == null) {
                    continue;
                }
                final BroadcastElement lElement = aBroadcastChannels[i][0];
                if (lY >= lElement.top && lY < lElement.bottom) {
                    final BroadcastElement[] lRow = aBroadcastChannels[i];
                    if (lRow != null && lRow.length > 0) {
                        pMarker.channel = i;
                        pMarker.broadcast = 0;
                        pMarker.broadcastId = aData.rows[i].broadcasts[aData.rowPositions[i]].id;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected void invalidate(BroadcastMarker pMarker) {
        // Repaints only when the element meets aRect, the rectangle last filled by onDraw's clip
        // or by scrollToElement.
        if (pMarker.fits(this, aBroadcastChannels)) {
            final BroadcastElement lElement = aBroadcastChannels[pMarker.channel][pMarker.broadcast];
            if (lElement != null) {
                if (aRect.left < lElement.out && aRect.right > lElement.in && aRect.bottom > lElement.top && aRect.top < lElement.bottom) {
                    invalidate(lElement.in, lElement.top, lElement.out, lElement.bottom);
                }
            }
        }
    }

    /**
     * Scrolls the least distance that brings the element into view. With height 800 at scrollY
     * 1000 and an element from 1900 to 2100, the bottom 1800 is too short, so the new top is 2100
     * - 800 = 1300. Horizontally the clamp gives aShiftLeft, so x scroll ends at 0.
     */
    @Override
    protected void scrollToElement(BroadcastMarker pMarker) {
        if (pMarker.fits(this, aBroadcastChannels)) {
            final BroadcastElement lBroadcast;
            final int lTop;
            final int lBottom;
            aRect.left = getScrollX() + aShiftLeft;
            aRect.top = getScrollY();
            aRect.right = getWidth() + aRect.left - aShiftLeft;
            aRect.bottom = getHeight() + aRect.top;
            lBroadcast = aBroadcastChannels[pMarker.channel][pMarker.broadcast];
            lTop = lBroadcast.top;
            lBottom = lBroadcast.bottom;
            if (!aRect.contains(lBroadcast.in, lTop, lBroadcast.out, lBottom)) {
                if (aRect.width() < lBroadcast.out - lBroadcast.in) {
                    aRect.offsetTo(lBroadcast.in, aRect.top);
                } else if (aRect.right < lBroadcast.out) {
                    aRect.offsetTo(lBroadcast.out - aRect.width(), aRect.top);
                } else if (aRect.left > lBroadcast.in) {
                    aRect.offsetTo(lBroadcast.in, aRect.top);
                }
                if (aRect.top > lTop) {
                    aRect.offsetTo(aRect.left, lTop);
                } else if (aRect.bottom < lBottom) {
                    aRect.offsetTo(aRect.left, lBottom - aRect.height());
                }
                aRect.left = Math.min(getScrollMaxX() + aShiftLeft, Math.max(aRect.left, aShiftLeft));
                buddyJumpScrollTo(aRect.left - aShiftLeft, aRect.top);
            }
        }
    }

    /**
     * Milliseconds until the next full minute: if now modulo 60000 is 45000, the refresh comes in
     * 15000 ms, keeping the minute label and progress bar current. Returns -1 without data.
     */
    @Override
    protected long calculateNextRefresh() {
        if (aData != null) {
            return DateUtils.MINUTE_IN_MILLIS - System.currentTimeMillis() % DateUtils.MINUTE_IN_MILLIS;
        }
        return -1;
    }

    /**
     * Aborts pending downloads, recycles finished bitmaps, then empties the cache.
     */
    @Override
    protected void clearImages() {
        HttpClientTask lTask;
        synchronized (aBitmaps) {
            for (final Object lDrawable : aBitmaps.values()) {
                if (lDrawable instanceof HttpClientTask) {
                    lTask = (HttpClientTask) lDrawable;
                    lTask.abort();
                } else if (lDrawable instanceof Bitmap) {
                    ((Bitmap) lDrawable).recycle();
                }
            }
            aBitmaps.clear();
        }
    }

    /**
     * Acts only when the update is for the current data. A change in row count reallocates the
     * array and drops every element. Rows with a valid position and no element get one element
     * spanning aShiftLeft to the width with bottom aRowHeight; relayout then assigns the real top
     * and bottom.
     */
    @Override
    public void onBroadcastDataUpdate(BroadcastDataNG pData) {
        super.onBroadcastDataUpdate(pData);

        if (aData == pData) {
            if (pData.rows.length != aBroadcastChannels.length) {
                aBroadcastChannels = new BroadcastElement[pData.rows.length][];
            }
            final int w = getWidth();
            for (int i = 0; i < aBroadcastChannels.length; i++) {
                final BroadcastChannelNG lRow = pData.rows[i];
                // The position must index an existing broadcast of the row; existing elements are
                // kept untouched.
                if (aBroadcastChannels[i] == null && lRow != null && pData.rowPositions[i] != -1 && pData.rowPositions[i] < lRow.broadcasts.length) {
                    final BroadcastElement[] lChannels = new BroadcastElement[1];
                    BroadcastElement lCurrent;
                    lChannels[0] = lCurrent = new BroadcastElement();
                    lCurrent.in = aShiftLeft;
                    lCurrent.out = w;
                    lCurrent.bottom = aRowHeight;
                    aBroadcastChannels[i] = lChannels;
                }
            }
            relayout();
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A height spec of 0 is UNSPECIFIED, so ad children measure at their natural height.
        measureChildren(widthMeasureSpec, 0);
    }

    /**
     * Children keep the left and top set by relayout; only their size is updated from the
     * measurement before relayout runs again.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        View lChild;
        for (int i = 0, size = getChildCount(); i < size; i++) {
            lChild = getChildAt(i);
            lChild.layout(lChild.getLeft(), lChild.getTop(), lChild.getLeft() + lChild.getMeasuredWidth(), lChild.getTop() + lChild.getMeasuredHeight());
        }
        relayout();
    }

    @Override
    public void computeScroll() {
        // Once the scroller is idle, the pending target is retried.
        super.computeScroll();
        if (aLocalScrollToTime != -1) {
            if (!isScrolling()) {
                scrollToTime(aLocalScrollToTime, false);
            }
        }
    }

    /**
     * Paints each visible row: tile background, image, overlay, text layout and facts, then the
     * progress bar and genre marker. Rows above the clip are skipped, and drawing stops at the
     * first row below it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (aData != null) {
            final boolean lFling = isFlinging();
            canvas.getClipBounds(aRect);
            int[] lState = null;
            // Current time in seconds, mapped by BroadcastFactoryNG into the time fields that
            // BroadcastNG.time uses.
            final int local_now = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote((int) (System.currentTimeMillis() / 1000));
            // Counts text layouts built in this frame.
            int j = 0;
            for (int i = 0, len = aBroadcastChannels.length; i < len; i++) {
                final BroadcastElement[] lRowElements = aBroadcastChannels[i];
                if (lRowElements != null && lRowElements.length > 0) {
                    final BroadcastChannelNG row = aData.rows[i];
                    if (row != null) {
                        final BroadcastElement lFirstElement = lRowElements[0];
                        if (lFirstElement != null) {
                            if (lFirstElement.bottom < aRect.top) {
                                continue;
                            }
                            if (aRect.intersects(lFirstElement.in, lFirstElement.top, lFirstElement.out, lFirstElement.bottom)) {
                                canvas.save();
                                canvas.translate(lFirstElement.in, lFirstElement.top);
                                // Tile contents are drawn relative to the tile's top-left corner.
                                final BroadcastNG lBroadcast = row.broadcasts[aData.rowPositions[i]];
                                lState = EMPTY_STATE_SET;
                                aTileMain.setBounds(0, 0, lFirstElement.out - lFirstElement.in, lFirstElement.bottom - lFirstElement.top);
                                aTileMain.setState(lState);
                                aTileMain.draw(canvas);

                                // When this reports true, the drawable gets the padded image
                                // bounds, aImageWidth wide, and this view as its callback, so
                                // invalidateDrawable can repaint.
                                if (updateBroadcastDrawable(lFirstElement, lBroadcast, lFling)) {
                                    lFirstElement.drawable.setBounds(aTilePad.left, aTilePad.top, aImageWidth + aTilePad.left, lFirstElement.bottom - lFirstElement.top - aTilePad.bottom);
                                    lFirstElement.drawable.setCallback(this);
                                }

                                if (lFirstElement.drawable != null) {
                                    lFirstElement.drawable.draw(canvas);
                                } else if (aEmptyImage != null) {
                                    aEmptyImage.setBounds(aTilePad.left, aTilePad.top, aImageWidth + aTilePad.left, lFirstElement.bottom - lFirstElement.top - aTilePad.bottom);
                                    aEmptyImage.draw(canvas);
                                }

                                if (aTileOverlay != null) {
                                    aTileOverlay.setBounds(0, 0, lFirstElement.out - lFirstElement.in, lFirstElement.bottom - lFirstElement.top);
                                    aTileOverlay.setState(lState);
                                    aTileOverlay.draw(canvas);
                                }
                                if (lFirstElement.layout == null) {
                                    if (lFling && j > 1) {
                                        // building layouts is expensive, skip further ones while flinging
                                        canvas.restore();
                                        continue;
                                    }
                                    // Layouts stay cached on the element until reset clears them.
                                    // A tile skipped during a fling keeps its background and image
                                    // and gets its text in a later frame.
                                    lFirstElement.layout = buildLayout(lFirstElement, lBroadcast, lState, true);
                                    j++;
                                }
                                // layoutX and layoutY were set by buildLayout when the layout was
                                // made.
                                canvas.translate(lFirstElement.layoutX, lFirstElement.layoutY);

                                lFirstElement.layout.draw(canvas);
                                canvas.translate(0, lFirstElement.layout.getHeight());
                                // Facts go below the text layout, in the height left down to the
                                // bottom padding.
                                drawFacts(lBroadcast, canvas, lFirstElement.layout.getWidth(), lFirstElement.bottom - aTextPad.bottom - lFirstElement.top - lFirstElement.layoutY - lFirstElement.layout.getHeight(), -1);

                                canvas.restore();
                                // Only for the broadcast running now. With time 1000, end 4600 and
                                // now 2800 the bar is half filled (34 of 68 dp) and the label
                                // shows 30 minutes.
                                if (lBroadcast.timeEnd > local_now && lBroadcast.time <= local_now) {
                                    aTimeProgress.offsetTo(lFirstElement.in + lFirstElement.layoutX, lFirstElement.bottom - aTimeProgress.height() - aTextPad.bottom);
                                    canvas.save();
                                    // The gray track fills only the lower half of the bar; the
                                    // progress color then fills its full height up to the elapsed
                                    // fraction.
                                    canvas.clipRect(aTimeProgress.left, aTimeProgress.top + aTimeProgress.height() / 2, aTimeProgress.right, aTimeProgress.bottom);
                                    canvas.drawColor(aColorTimeLine);
                                    canvas.restore();
                                    canvas.save();
                                    canvas.clipRect(aTimeProgress.left, aTimeProgress.top, aTimeProgress.left + ((float) (local_now - lBroadcast.time)) / (lBroadcast.timeEnd - lBroadcast.time) * aTimeProgress.width(), aTimeProgress.bottom);
                                    canvas.drawColor(aColorTimeLineProgress);
                                    canvas.restore();
                                    final int localMinutes = (local_now - lBroadcast.time) / 60;
                                    // Elapsed whole minutes in German, with a singular form for
                                    // exactly one minute.
                                    final String timeplus = localMinutes == 1 ? "seit einer Minute" : String.format(Locale.GERMAN, "seit %d Minuten", localMinutes);
                                    // The stroke width is zeroed for measuring and drawing the
                                    // label and restored afterwards, so other users of the paint
                                    // are unaffected.
                                    float orgStrokeWidth = mPaintTime.getStrokeWidth();
                                    mPaintTime.setStrokeWidth(0);
                                    mPaintTime.getTextBounds(timeplus, 0, timeplus.length(), aTextBounds);
                                    // The label sits right of the bar; subtracting the bounds' top
                                    // puts the text's bottom on the tile's bottom padding.
                                    canvas.drawText(timeplus, lFirstElement.in + lFirstElement.layoutX - aTextBounds.left + aTimeProgress.width() + aTextPad.left, lFirstElement.bottom - aTextPad.bottom - aTextBounds.height() - aTextBounds.top, mPaintTime);
                                    mPaintTime.setStrokeWidth(orgStrokeWidth);
                                }

                                if (lBroadcast != null) {
                                    // The genre color is passed to setGenreColorIndicator before
                                    // the marker paints are used.
                                    setGenreColorIndicator(GenreColorHelper.getGenreColor(lBroadcast));
                                    canvas.save();

                                    canvas.translate(lFirstElement.in + lFirstElement.layoutX - aTextBounds.left - aTextPad.left, lFirstElement.top);
                                    // The marker is a horizontal strip along the tile top and a
                                    // vertical strip at the text's left edge, each
                                    // aColorMarkerWidth + aTileBorder thick.
                                    aHorizontalLine.set(0, 0, aRowHeight, aColorMarkerWidth + aTileBorder);
                                    canvas.save();
                                    canvas.clipRect(aHorizontalLine);
                                    canvas.drawPaint(aPaintHor);
                                    canvas.restore();

                                    aVerticalLine.set(0, 0, aColorMarkerWidth + aTileBorder, aRowHeight);
                                    canvas.save();
                                    canvas.clipRect(aVerticalLine);
                                    canvas.drawPaint(aPaintVer);
                                    canvas.restore();
                                    canvas.restore();
                                }
                            } else if (lFirstElement.top > aRect.bottom) {
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns aDummyLayout when the title is empty or no width is left. The text x is at least
     * aLeft: with in 100, left padding 16, image 320 and aLeft 102, layoutX is max(436, 102) - 100
     * = 336.
     */
    private Layout buildLayout(final BroadcastElement pElement, final BroadcastNG pBroadcast, int[] pState, boolean pWithImage) {
        final String pTitle = pBroadcast.title;
        if (pTitle != null && pTitle.length() > 0) {
            pElement.layoutX = Math.max(pElement.in + aTextPad.left + (pWithImage ? aImageWidth : 0), aLeft) - pElement.in;
            pElement.layoutY = aTextPad.top;
            int lLength = pTitle.length();
            // The right edge is the smaller of the tile's padded end and aRight, measured from the
            // text start.
            final int lWidth = Math.min(pElement.out - aTextPad.right, aRight) - pElement.in - pElement.layoutX;
            if (lWidth > 0) {
                // Single-line path: the title alone, cut to fit with a trailing ellipsis
                // character.
                if (!TABLET) {
                    final char[] lText = pTitle.toCharArray();
                    mTextPaint.getTextBounds(lText, 0, lLength, aTextBounds);
                    if (aTextBounds.width() > lWidth) {
                        lLength = mTextPaint.breakText(lText, 0, lLength, lWidth, null);
                        if (lLength > 0) {
                            lText[lLength - 1] = '…';
                            mTextPaint.getTextBounds(lText, 0, lLength, aTextBounds);
                            // Moves the ellipsis one character left until the text fits; if only
                            // the ellipsis would remain, nothing is shown.
                            while (lLength > 1 && aTextBounds.width() > lWidth) {
                                lText[--lLength - 1] = '…';
                                mTextPaint.getTextBounds(lText, 0, lLength, aTextBounds);
                            }
                            if (lLength == 1) {
                                lLength = 0;
                            }
                        }
                    }
                    if (lLength == 0) {
                        return aDummyLayout;
                    }
                    return new StaticLayout(new String(lText, 0, lLength), mTextPaint, lWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                } else {

                    // DynamicLayout reflows on each edit of the builder, so getLineCount reflects
                    // every append and delete below.
                    final SpannableStringBuilder lBuilder = new SpannableStringBuilder();
                    final DynamicLayout lLayout = new DynamicLayout(lBuilder, mPaintExtra, lWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, true);

                    int lNameIndex;

                    // date
                    lBuilder.append(pBroadcast.getNormalizedDateString());

                    // A date that already wraps leaves no room, so no text is shown.
                    if (lLayout.getLineCount() > 1) {
                        return aDummyLayout;
                    }
                    // time/time end
                    int lIdx1 = lBuilder.length();
                    lBuilder.append(" • ").append(pBroadcast.getNormalizedTimeString()).append('-').append(pBroadcast.getNormalizedTimeEndString()).append(" • ");

                    // The time range and its separators are bold.
                    lBuilder.setSpan(aSpanBold1, lIdx1, lBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                    lIdx1 = lBuilder.length();

                    // channel name
                    lNameIndex = -1;
                    if (pBroadcast.channelId != 0) {
                        final Channel lChannel = aSession.getChannelById(pBroadcast.channelId);
                        if (lChannel != null && lChannel.getName() != null) {
                            lBuilder.append(lChannel.getName());
                            lNameIndex = lBuilder.length();
                        }
                    }

                    // An overlong channel name is trimmed one character at a time from its end
                    // until line one fits; the last two characters then become the ellipsis
                    // sequence.
                    if (lNameIndex != -1) {
                        if (lLayout.getLineCount() > 1) {
                            while (lLayout.getLineCount() > 1) {
                                lBuilder.delete(lNameIndex - 1, lNameIndex--);
                            }
                            lBuilder.delete(lBuilder.length() - 2, lBuilder.length()).replace(lBuilder.length() - 2, lBuilder.length(), TextLayoutHelper.ELLIPSIS_SEQ);
                        }
                    }

                    // title
                    int aMaxLines;
                    int lIndex;
                    if (pBroadcast.title != null) {
                        lBuilder.append("\n");
                        lIndex = lBuilder.length();
                        lBuilder.append(pBroadcast.title);

                        lBuilder.setSpan(aSpanBold2, lIndex, lBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        lBuilder.setSpan(aSpanTitleSize, lIndex, lBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        lBuilder.setSpan(aSpanTitleColor, lIndex, lBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        // Here the whole layout may use two lines. When it wraps further, text is
                        // cut from the end of line three backward until two lines remain, then
                        // ellipsized.
                        aMaxLines = 2;
                        if (lLayout.getLineCount() > aMaxLines) {
                            int startIndexOfNextWord = lLayout.getLineEnd(2);
                            // check if text has to be ellipsized
                            while (lLayout.getLineCount() > aMaxLines) {
                                lBuilder.delete(startIndexOfNextWord, lBuilder.length());
                                startIndexOfNextWord--;
                            }
                            lBuilder.delete(lBuilder.length() - 2, lBuilder.length()).replace(lBuilder.length() - 2, lBuilder.length(), TextLayoutHelper.ELLIPSIS_SEQ);
                        }
                    }

                    // subtitle
                    final boolean lHasExtra = pBroadcast.subTitle != null;
                    if (lHasExtra) {
                        lBuilder.append("\n");
                        lIndex = lBuilder.length();
                        lBuilder.append(pBroadcast.subTitle);
                        // With the subtitle the limit is three lines, trimmed the same way.
                        aMaxLines = 3;

                        if (lLayout.getLineCount() > aMaxLines) {
                            // check if text has to be ellipsized
                            int startIndexOfNextWord = lLayout.getLineEnd(aMaxLines);
                            while (lLayout.getLineCount() > aMaxLines) {
                                lBuilder.delete(startIndexOfNextWord, lBuilder.length());
                                startIndexOfNextWord--;
                            }
                            lBuilder.delete(lBuilder.length() - 2, lBuilder.length()).replace(lBuilder.length() - 2, lBuilder.length(), TextLayoutHelper.ELLIPSIS_SEQ);
                        }
                    }

                    // extra

                    aMaxLines = lHasExtra ? 4 : 3;
                    if (pBroadcast.hasExtra()) {
                        lIndex = lBuilder.length();
                        lBuilder.append("\n").append(pBroadcast.getExtra());

                        if (lLayout.getLineCount() > aMaxLines) {
                            // check if text has to be ellipsized
                            lBuilder.delete(lLayout.getLineEnd(aMaxLines), lBuilder.length());
                            while (lLayout.getLineCount() > aMaxLines) {
                                lBuilder.delete(lBuilder.length() - 1, lBuilder.length());
                            }
                            lBuilder.delete(lBuilder.length() - 2, lBuilder.length()).replace(lBuilder.length() - 2, lBuilder.length(), TextLayoutHelper.ELLIPSIS_SEQ);
                        }
                    }

                    return lLayout;
                }
            }
        }
        return aDummyLayout;
    }

    /**
     * Custom handling applies only in current/next mode and when the superclass is not dragging. A
     * horizontal move past aTouchSlop on a row starts a row drag; releasing it far enough selects
     * the next or previous broadcast.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (aData != null && aData.type == BroadcastDataNG.TYPE_CURRENT_NEXT && !isDragging()) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    aTouchPoint.set(event.getX(), event.getY());
                    aDragChannel = lookupChannel(aTouchPoint);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!aDragging && aDragChannel != -1) {
                        if (GraphicUtils.distanceX(aTouchPoint, event) >= aTouchSlop) {
                            Log.d(SearchBroadcastViewTablet.this, "DRAGGING");
                            aTouchPoint.set(event.getX(), event.getY());
                            aDragging = true;
                            clearPressed();
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                // Landscape bounds: width 1300 and aShiftLeft 100 give max 600 and
                                // min -600. Portrait leaves the image out: width 1200 with image
                                // 320 gives max 390 and min -390.
                                aDragMax = (getWidth() - aShiftLeft) / 2;
                                aDragMin = aDragMax - (getWidth() - aShiftLeft);
                            } else {
                                aDragMax = (getWidth() - aShiftLeft - aImageWidth) / 2;
                                aDragMin = aDragMax - (getWidth() - aShiftLeft - aImageWidth);
                            }
                            aDragX = 0;
                            if (!aDragScroller.isFinished()) {
                                aDragScroller.abortAnimation();
                            }
                        }
                    }
                    if (aDragging) {
                        // The new offset is the old one plus the finger's x delta, clamped to the
                        // bounds.
                        final int lDrag = Math.max(aDragMin, Math.min(aDragMax, (int) (aDragX + event.getX() - aTouchPoint.x)));
                        if (lDrag != aDragX) {
                            aDragX = lDrag;
                            // Repaints the band of the dragged row, taken as aRowHeight times its
                            // index.
                            invalidate(getScrollX(), aRowHeight * aDragChannel, getScrollX() + getWidth(), aRowHeight * (aDragChannel + 1));
                        }
                        aTouchPoint.set(event.getX(), event.getY());
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (aDragging) {
                        BroadcastNG lBroadcast = null;
                        final BroadcastChannelNG lRow = aData.rows[aDragChannel];
                        final boolean lCommit = (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP;
                        // Only ACTION_UP commits. Dragging left to at most half of aDragMin (e.g.
                        // -300 for min -600) picks the next broadcast; dragging right to at least
                        // half of aDragMax picks the previous one, each if it exists.
                        if (lCommit && aDragX <= aDragMin / 2) {
                            if (aData.rowPositions[aDragChannel] + 1 < lRow.broadcasts.length) {
                                lBroadcast = lRow.broadcasts[aData.rowPositions[aDragChannel] + 1];
                            }
                        } else if (lCommit && aDragX >= aDragMax / 2) {
                            if (lRow.broadcasts.length > 0 && aData.rowPositions[aDragChannel] - 1 >= 0) {
                                lBroadcast = lRow.broadcasts[aData.rowPositions[aDragChannel] - 1];
                            }
                        }
                        invalidate(getScrollX(), aRowHeight * aDragChannel, getScrollX() + getWidth(), aRowHeight * (aDragChannel + 1));
                        aDragChannel = -1;
                        aDragging = false;
                        aDragX = 0;
                        clearPressed();
                        if (lBroadcast != null) {
                            // The chosen start time is multiplied by 1000 and passed to the
                            // hosting activity.
                            if (getContext() instanceof AbstractKlackActivity) {
                                ((AbstractKlackActivity) getContext()).onTimeSelected(lBroadcast.time * 1000l);
                            }
                        }
                        return true;
                    }
                    break;
            }
            // In this mode every event is consumed; outside a drag it still reaches the superclass
            // for taps and scrolling.
            if (aDragging) {
                return true;
            } else {
                super.onTouchEvent(event);
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Moves the load-direction adapter from the old data to the new and drops any pending target.
     * Paging touch slop is used only for current/next data.
     */
    @Override
    public void setData(BroadcastDataNG pData) {
        if (aData != pData) {
            if (aData != null) {
                aData.setLoadDirectionAdapter(null);
            }
            aLocalScrollToTime = -1;
            super.setData(pData);
            if (pData != null) {
                pData.setLoadDirectionAdapter(this);
                setUsePagingTouchSlop(pData.type == BroadcastDataNG.TYPE_CURRENT_NEXT);
            } else {
                setUsePagingTouchSlop(false);
            }
        }
    }

    /**
     * Index of the top visible row for current/next data: scrollY 1050 with row height 200 gives
     * 5. The mask clears the sign bit.
     */
    @Override
    public int calulateLoadDirection(BroadcastDataNG pData) {
        if (aData == pData && pData.type == BroadcastDataNG.TYPE_CURRENT_NEXT) {
            return (getScrollY() / aRowHeight) & 0x7fffffff;
        }
        return 0;
    }

    /**
     * Image drawables get bounds relative to their tile, not the view, so the whole view is
     * invalidated instead of the drawable's rectangle.
     */
    @Override
    public void invalidateDrawable(Drawable drawable) {
        if (drawable instanceof ImageHandler.ImageDrawable) {
            invalidate();
        } else {
            super.invalidateDrawable(drawable);
        }
    }

    /**
     * Discards every element's image drawable, runs the superclass discard, then asks ImageHandler
     * to trim.
     */
    @Override
    void discard() {
        for (int i = 0; i < aBroadcastChannels.length; i++) {
            BroadcastElement[] lElements = aBroadcastChannels[i];
            if (lElements != null) {
                for (int j = 0; j < lElements.length; j++) {
                    BroadcastElement lElement = lElements[j];
                    if (lElement != null && lElement.drawable instanceof ImageHandler.ImageDrawable) {
                        ((ImageHandler.ImageDrawable) lElement.drawable).discard();
                    }
                }
            }
        }
        super.discard();

        ImageHandler.getInstance(getContext()).trim();
    }

    @Override
    protected void updateGlobalScaledValues() {
        super.updateGlobalScaledValues();
        setGlobalParams(getContext(), true);
    }

    /**
     * Passing null removes the listener.
     */
    public void setBottomChangeListener(@Nullable BottomChangeListener pListener) {
        aBottomChangeLsitener = pListener;
    }

    private void broadcastBottomChanged() {
        if (aBottomChangeLsitener != null) {
            aBottomChangeLsitener.onBottomChanged(this, aBottom);
        }
    }

    /**
     * Same total height that the bottom listener receives.
     */
    public int getBroadcastBottom() {
        return aBottom;
    }
}
