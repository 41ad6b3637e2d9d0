/*
 * Shows broadcast listings as a vertically scrolling stack of tiles, with ad views placed between
 * the rows. onBroadcastDataUpdate builds BroadcastElement arrays and gives them horizontal extents
 * (in/out), and reset recomputes those extents when the width changes. relayout then assigns each
 * element its top and bottom, places ad views in the gaps, sets the content height aBottom, and
 * passes a per-row bottom table to a sibling channel view. onDraw paints the visible tiles from
 * those positions, and buildLayout creates the text layouts lazily. Single-station data turns
 * every broadcast into its own row, and current/next rows can be dragged sideways to select a
 * neighbouring broadcast. A pending scroll-to-time is kept in aLocalScrollToTime and retried from
 * several callbacks until it resolves.
 */
package de.evlator.klack.ui_tablet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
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
import de.evlator.gong.model.session.ListingAdsNG;
import de.evlator.klack.ui.GenreColorHelper;
import de.evlator.net.http.HttpClientTask;
import de.evlator.ui.util.AttributeSetHelper;
import de.evlator.ui.util.GraphicUtils;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.TextLayoutHelper;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;
import de.evlator.util.Log;
import de.jalvevia.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Registers itself as the load-direction adapter of whatever data setData installs, and calculates
 * the load direction from the current vertical scroll position.
 */
public class ProgramBroadcastViewTablet
        extends AbstractBroadcastViewTablet
        implements IBroadcastLoadDirectionAdapter {
    // die Farbe der Zeit-Anzeige-Leiste (die umgebende R-L-H-Box)
    private int aColorTimeLine;
    // die Farbe innerhalb der Zeit-Anzeige-Leiste (die vordere R-L-H-Box)
    private int aColorTimeLineProgress;

    /**
     * Resolved from the textColorTitle attribute in initialize and used only to build
     * aSpanTitleColor, so changing it afterwards does not recolor titles that have already been
     * laid out.
     */
    private int aColorTitle;
    /**
     * Set once in initialize. onDraw fetches its own session instance on every frame instead of
     * reading this field.
     */
    AbstractSession aSession;
    /**
     * Values are either an HttpClientTask that is still loading or a finished Bitmap. clearImages
     * tells the two apart by type, aborts or recycles each, and locks on the map while doing so.
     */
    private Map<String, Object> aBitmaps;
    /**
     * Width reserved for a tile's image column: 160 dp in pixels. For example, density 2.0 gives
     * 320 px. reset, onBroadcastDataUpdate, buildLayout and the image bounds in onDraw all add or
     * subtract it.
     */
    private int aImageWidth;
    /**
     * Smallest x in content coordinates at which buildLayout lets text begin. It is recomputed in
     * onSizeChanged only when the width changes.
     */
    private int aLeft;
    /**
     * Largest x at which buildLayout lets text end. Because getScrollMaxX is 0, this is the view
     * width plus one density step.
     */
    private int aRight;
    /**
     * Scratch rectangle shared by the text measurements in buildLayout and onDraw. The genre bars
     * in onDraw are offset by whatever left edge was measured last.
     */
    Rect aTextBounds = new Rect();
    /**
     * Four times the platform's scaled touch slop. A horizontal finger movement of at least this
     * much starts a row drag in onTouchEvent.
     */
    private int aTouchSlop;
    // Rect für die Zeit-Anzeige-Leiste
    private Rect aTimeProgress;
    /**
     * Play icon drawn over a tile's image when the broadcast has a valid trailer and the image is
     * not a temporary placeholder.
     */
    private Drawable aVideoIcon;

    // Schalter, ob gerade eine Reihe horizontal gezogen wird
    private boolean aDragging;
    /**
     * Row index found at ACTION_DOWN through lookupChannel. It is -1 when no row was hit, and a
     * drag can then not begin.
     */
    private int aDragChannel;
    /**
     * Current horizontal offset of the dragged row, kept within aDragMin..aDragMax. onDraw adds it
     * to the x position of every tile in that row.
     */
    private int aDragX;
    /**
     * Lower and upper drag limits, computed when a drag starts. Example: in landscape with width
     * 1000 and aShiftLeft 100, aDragMax is 450 and aDragMin is 450 - 900 = -450.
     */
    private int aDragMin;
    /**
     * Half of each limit is the snap threshold on release. With the limits above, that is -225 for
     * moving to the next broadcast and 225 for moving to the previous one.
     */
    private int aDragMax;

    /**
     * Last touch position. It is reset when a drag starts and after every move, so each
     * ACTION_MOVE adds only the delta since the previous event to aDragX.
     */
    private PointF aTouchPoint;
    /**
     * If its animation is still running when a new drag starts, the animation is aborted.
     */
    private Scroller aDragScroller;

    /**
     * Diese Variable speichert die Scroll-Position der Tablet Ansicht nach
     * Zeit bevor die Größe der View Ansicht bekannt ist.<br>
     * <b>-1</b>, wenn kein Scrollen anliegt.
     */
    private int aLocalScrollToTime;
    /**
     * ColorSpan built from aColorTitle. buildLayout applies it to the title range together with
     * the bold and size spans.
     */
    private Object aSpanTitleColor;

    /**
     * Clears the pending scroll (-1), the drag row (-1) and the bitmap map before initialize reads
     * attributes and the global scaling parameters.
     */
    public ProgramBroadcastViewTablet(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        aLocalScrollToTime = -1;
        aTouchPoint = new PointF();
        aDragChannel = -1;
        aBitmaps = new HashMap<String, Object>();

        initialize(attrs);
    }

    public ProgramBroadcastViewTablet(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgramBroadcastViewTablet(Context context) {
        this(context, null);
    }

    /**
     * Reads the three colors from styled attributes only when attrs is non-null. Otherwise the
     * color fields keep their default of 0. It also derives the pixel sizes, the progress
     * rectangle, the title span and the video icon.
     */
    private void initialize(AttributeSet attrs) {
        final Context context = getContext();

        if (attrs != null) {
            AttributeSetHelper ash = new AttributeSetHelper();

            ash.add(R.attr.timeLineColor);
            ash.add(R.attr.timeLineColorProgress);
            ash.add(R.attr.textColorTitle);

            TypedArray a = ash.obtainStyledAttributes(getContext(), attrs);

            // Each lookup falls back to a resource color when the theme or layout does not set the
            // attribute.
            aColorTimeLine = a.getColor(ash.indexOf(R.attr.timeLineColor),
                    getResources().getColor(R.color.tele_medium_gray));
            aColorTimeLineProgress = a.getColor(ash.indexOf(R.attr.timeLineColorProgress), 
                    getResources().getColor(R.color.time_line_progress));
            aColorTitle = a.getColor(ash.indexOf(R.attr.textColorTitle),
                    getResources().getColor(R.color.white));

            // The TypedArray must be recycled once the colors are read, and it must not be used
            // after this call.
            a.recycle();
        }

        aImageWidth = Math.round(getResources().getDisplayMetrics().density * 160);
        // The multiplier makes horizontal row dragging harder to trigger than normal scrolling, so
        // a slightly diagonal vertical swipe still scrolls the list.
        aTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop() * 4;
        aDragScroller = new Scroller(context);
        // Progress bar of 68 x 4 dp at the origin. onDraw moves it with offsetTo for each running
        // broadcast, and calculateNextRefresh divides by its width.
        aTimeProgress = new Rect();
        // Left, Top, Right, Bottom
        aTimeProgress.set(
                0, 0,
                MetricUtil.dpToPx(68, context),
                MetricUtil.dpToPx(4, context));

        // Built after the attributes are read, so the span carries the resolved title color and
        // not the field's default.
        aSpanTitleColor = new ColorSpan(aColorTitle);

        aSession = AbstractSession.getInstance();

        setDontLimitChildren(true);

        aVideoIcon = AppCompatResources.getDrawable(context, R.drawable.ic_play_small);

        // aGlobalScaleAware selects the path: updateGlobalScaledValues, which also calls
        // setGlobalParams with true, or setGlobalParams directly with false.
        if (aGlobalScaleAware) {
            updateGlobalScaledValues();
        } else {
            setGlobalParams(context, false);
        }
    }

    /**
     * Keeps the horizontal position and jumps back to the first row.
     */
    @Override
    public void scrollToBegin() {
        buddyScrollTo(getScrollX(), 0);
    }

    /**
     * Content height minus view height, never negative. For example, aBottom 3000 and a height of
     * 800 allow scrolling to 2200. aBottom 500 gives 0.
     */
    @Override
    protected int getScrollMaxY() {
        return Math.max(aBottom - getHeight(), 0);
    }

    /**
     * No horizontal scrolling. scrollToElement therefore pins its horizontal target to aShiftLeft,
     * and onSizeChanged computes aRight from the plain width.
     */
    @Override
    protected int getScrollMaxX() {
        return 0;
    }

    /**
     * For single-station data with one loaded row, each broadcast takes a row of its own. For
     * example, 24 broadcasts report 24 rows. Every other case uses the inherited count.
     */
    @Override
    protected int getChannelCount() {
        int count = 0;

        if (aData == null) {
            count = super.getChannelCount();
        } else if (aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION && aData.rows.length == 1 && aData.rows[0] != null) {
            // ein einzelner Kanal: jede Sendung ist eine eigene Zeile
            count = aData.rows[0].broadcasts.length;
        } else {
            count = super.getChannelCount();
        }

        return count;
    }

    /**
     * Only records the time. The actual scroll happens later in scrollToTime, which onSizeChanged,
     * onBroadcastDataUpdate and computeScroll retry while aLocalScrollToTime is not -1.
     */
    @Override
    protected void doScrollToTime(int time, boolean resetScroll) {
        aLocalScrollToTime = time;

        if (resetScroll) scrollToBegin();
    }

    /**
     * Resolves a time to a row and scrolls to it vertically. Single-station data searches the
     * broadcast running at that time. Grouped listings search the first row whose current
     * broadcast starts at or after it. Current/next data never scrolls by time and only resets
     * when asked to. When rows are not yet available, the time stays pending for a later retry.
     */
    @Override
    public void scrollToTime(int time, boolean resetScroll) {
        if (aData != null && aData.type != BroadcastDataNG.TYPE_CURRENT_NEXT) {
            // Until the data reports done == 1, the broadcasts cannot be searched, so the request
            // is stored and retried on the next data update.
            if (aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION) {
                // ein einzelner Kanal
                if (aData.done == 1) {
                    BroadcastChannelNG channel = aData.rows[0];

                    // Row not loaded yet: keep the request pending instead of dropping it.
                    if (channel == null) {
                        aLocalScrollToTime = time;

                        return;
                    }

                    for (int i = 0; i < channel.broadcasts.length; i++) {
                        BroadcastNG bc = channel.broadcasts[i];

                        // The interval is half-open. For a broadcast from 20:15 to 21:00, 20:30
                        // matches and 21:00 does not, so 21:00 goes to the broadcast that starts
                        // then.
                        if (bc.time <= time && bc.timeEnd > time) {
                            buddyScrollTo(getScrollX(), getRowTop(i));
                            aLocalScrollToTime = -1;

                            return;
                        }
                    }

                    // No broadcast covers the time, so the request is dropped without scrolling.
                    aLocalScrollToTime = -1;
                } else {
                    // Vom lokalen aLocalScrollToTime wird ein Scroll initialisiert.
                    aLocalScrollToTime = time;
                }
            } else if (aData.type == BroadcastDataNG.TYPE_BROADCAST_GENRE || aData.type == BroadcastDataNG.TYPE_BROADCAST_SEARCH || aData.type == BroadcastDataNG.TYPE_BROADCAST_TVTOPIC) {
                // For types 6, 7 and 10 the request stays pending even after the jump. onScrollChanged
                // clears it only while isScrolling() is true, and computeScroll repeats it until
                // then.
                aLocalScrollToTime = time;

                // The time stays pending here as well, so computeScroll or the next update can try
                // again once rows and positions exist.
                if (aData.rows == null || aData.rowPositions == null) return;

                for (int c = 0; c < aData.rows.length; c++) {
                    BroadcastNG bc;

                    // Bounds checks for the row's current broadcast, taken at its rowPositions
                    // index. Any failure treats the row as empty (bc = null) and moves on to the
                    // next row.
                    if (
                            aData.rowPositions.length > c
                                    && aData.rows[c] != null
                                    && aData.rows[c].broadcasts != null
                                    && aData.rows[c].broadcasts.length > aData.rowPositions[c]
                                    && aData.rowPositions[c] >= 0
                    ) {
                        bc = aData.rows[c].broadcasts[aData.rowPositions[c]];
                    } else {
                        bc = null;
                    }

                    if (bc != null) {
                        // Rows whose current broadcast starts earlier than the time fall through
                        // to the next row. The first exact match ends the search.
                        if (bc.time == time) {
                            // Scrolle auf den richtigen Kanal
                            buddyScrollTo(getScrollX(), getRowTop(c));

                            break;
                        } else if (bc.time > time) {
                            // rückwärts zur ersten Reihe mit derselben Startzeit laufen
                            int d = c - 1 < 0 ? c : c - 1;
                            // Example with row starts 20:00, 20:00, 20:15, 21:00, 21:00 and time
                            // 20:30. c is 3 and d starts at 2. Row 1 does not start at 21:00, so
                            // the scroll goes to row 2.
                            int t = bc.time;
                            BroadcastNG dbc;

                            while (d > 0) {
                                // rows[d - 1] and rowPositions[d - 1] are read without the length
                                // checks used above. The walk stops at a null row or at a
                                // different start time.
                                dbc = aData.rows[d - 1] != null && aData.rowPositions[d - 1] >= 0 ? aData.rows[d - 1].broadcasts[aData.rowPositions[d - 1]] : null;

                                if (dbc == null || dbc.time != t) {
                                    break;
                                }

                                d--;
                            }

                            // Scrolle auf den Anfang der gruppierten Kanäle
                            buddyScrollTo(getScrollX(), getRowTop(d));
                            break;
                        }
                    }
                }
            }
        } else if (resetScroll) {
            // Current/next data, or no data at all: only the reset to the top is honoured.
            scrollToBegin();
        }
    }

    /**
     * Once a real scroll is under way, the pending time request is dropped, which ends the retries
     * in computeScroll. relayout runs on every scroll because the ad visibility window depends on
     * scrollY.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (isScrolling()) aLocalScrollToTime = -1;

        relayout();
    }

    /**
     * Lays out rows and ads before the superclass attaches, so positions are ready for the first
     * frame.
     */
    @Override
    protected void onAttachedToWindow() {
        relayout();

        super.onAttachedToWindow();
    }

    /**
     * Assigns vertical positions to all elements and ad views and returns true when any element or
     * aBottom moved. The flag stops a nested call from starting a second pass while one is
     * running, so every return path must clear it. Every path ends with setRowPositionOnSiblings.
     */
    private synchronized boolean relayout() {
        // No data, or data marked weak: positions are left untouched and the flag is not set.
        if (aData == null || aData.isWeak()) {
            return false;
        }

        if (aRelayoutIsRunning) {
            return false;
        } else {
            aRelayoutIsRunning = true;
        }

        final boolean isLoading = aData.isLoading();
        final Resources res = getResources();

        boolean changed = false;
        // Cleared first so that getRowTop falls back to row * aRowHeight until the table is
        // rebuilt at the end of the pass.
        aBroadcastBottomPos = null;

        // The footer ad is taken off the track before the pass. When the end of the list is
        // reached below, it is placed again after the last row.
        View aAdView = getFooterAd();

        if (aAdView != null) {
            removeAdFromTrack(aAdView);
        }

        // Nothing to lay out. aBottom drops to 0 only when not loading, and the method reports a
        // change only when aBottom was non-zero.
        if (aBroadcastChannels == EMPTY_CHANNELS || getWidth() <= 0) {
            if (aBottom != 0) {
                if (!isLoading) {
                    aBottom = 0;
                }

                aRelayoutIsRunning = false;

                setRowPositionOnSiblings();

                return true;
            }

            aRelayoutIsRunning = false;

            setRowPositionOnSiblings();

            return false;
        }

        // Number of entries per row that receive positions: two for current/next on big displays,
        // every broadcast for single-station data, otherwise one.
        final boolean isBigDisplay = res.getBoolean(R.bool.isBigDisplay);
        final int maxChannels;
        if (aData.type == BroadcastDataNG.TYPE_CURRENT_NEXT && isBigDisplay) {
            maxChannels = 2;
        } else if (aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION) {
            maxChannels = Integer.MAX_VALUE;
        } else {
            maxChannels = 1;
        }

        // Bereich, in dem Werbung als sichtbar gilt: eine Bildschirmhöhe über und unter dem sichtbaren Ausschnitt
        int top = Math.max(0, getScrollY() - getHeight());
        int bottom = getScrollY() + 2 * getHeight();
        // aktuelle y-Position
        int adGroup = 0;
        // Set once the last broadcast of single-station data has been positioned. It enables the
        // footer ad below.
        boolean lastReached = false;
        // Index der Reihe/Sendung, vor der zuletzt eine Werbung eingefügt wurde
        int maxCount = -1;
        // Anzahl der angefragten Werbeflächen
        int count = 0;
        // Declared outside the loops because the footer test after them reads their final values:
        // c equals the channel count, and r is whatever the last inner loop left.
        int c = 0;
        int r = 0;

        for (; c < aBroadcastChannels.length; c++) {
            BroadcastElement[] cc = aBroadcastChannels[c];

            if (cc == null || cc.length <= 0) {
                continue;
            }

            for (r = 0; r < cc.length && r < maxChannels; r++) {
                final BroadcastElement bc = cc[r];

                // Reihen ohne Daten überspringen
                if (
                        aData.rowPositions != null
                                && aData.rowPositions.length > c
                                && aData.rowPositions[c] == -1

                                || aData.rows != null
                                && aData.rows.length > c
                                && aData.rows[c] == null
                ) {
                    continue;
                }

                final int rowHeight = this.aRowHeight;

                // Single-station data: every broadcast is a row, and an ad slot (count++) is
                // requested before each one. Example with aRowHeight 200: no ad before row 0, then
                // a 100 px ad. Row 0 gets 0..200, the ad 200..300 and row 1 300..500.
                if (aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION) {
                    if (r == cc.length - 1) {
                        lastReached = true;
                    }

                    View ad = getAdView(count++, top <= adGroup && bottom > adGroup, false);

                    if (ad != null) {
                        // Takes the larger of the measured height and the container's minimum, so
                        // an ad container that is not measured yet still reserves space.
                        int h = Math.max(
                                ad.getMeasuredHeight(),
                                ad instanceof ListingAdsNG.Container
                                        ? ((ListingAdsNG.Container) ad).getMinHeight()
                                        : 0
                        );

                        if (h > 0) {
                            // Lays out the ad again only when its top has to move, which avoids
                            // redundant child layouts on every scroll.
                            if (adGroup != ad.getTop()) {
                                ad.layout(
                                        ad.getLeft(),
                                        adGroup,
                                        getRight(),
                                        adGroup + h
                                );
                            }

                            // A GONE ad keeps its position but takes no vertical space.
                            if (ad.getVisibility() != GONE) {
                                adGroup += h;
                            }
                        }

                        // Remembers the last index that received an ad, for the footer decision
                        // after the loop.
                        maxCount = r;
                    }

                    // Writes and flags a change only when a position actually moves, so the return
                    // value reflects real changes.
                    if (bc.top != adGroup || bc.bottom != (adGroup + rowHeight)) {
                        changed = true;

                        bc.bottom = adGroup + rowHeight;
                        bc.top = adGroup;
                    }

                    adGroup = bc.bottom;
                } else {
                    // Other types: one ad slot per row, requested at the row's first entry.
                    // maxCount then holds a row index rather than an entry index.
                    if (r == 0) {
                        View ad = getAdView(count++, top <= adGroup && bottom > adGroup, false);

                        if (ad != null) {
                            int h = Math.max(
                                    ad.getMeasuredHeight(),
                                    ad instanceof ListingAdsNG.Container
                                            ? ((ListingAdsNG.Container) ad).getMinHeight()
                                            : 0
                            );

                            if (h > 0) {
                                if (adGroup != ad.getTop()) {
                                    ad.layout(
                                            ad.getLeft(),
                                            adGroup,
                                            getRight(),
                                            adGroup + h
                                    );
                                }

                                if (ad.getVisibility() != GONE) {
                                    adGroup += h;
                                }
                            }

                            maxCount = c;
                        }
                    }

                    // All entries of one row get the same top and bottom, because adGroup only
                    // advances at the row's last laid-out entry. For example, with maxChannels 2
                    // and one entry, it advances at r == 0.
                    if (bc.top != adGroup || bc.bottom != (adGroup + rowHeight)) {
                        changed = true;

                        bc.bottom = adGroup + rowHeight;
                        bc.top = adGroup;
                    }

                    if (r == (cc.length < maxChannels ? cc.length - 1 : maxChannels - 1)) {
                        adGroup = bc.bottom;
                    }
                }
            }
        }

        // A footer ad is placed only when at least one row or ad took space.
        if (adGroup > 0) {
            if (aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION) {
                if (lastReached && maxCount < r) {
                    // If the footer ad was taken off the track at the start, its slot is added to
                    // aAdViews again. Otherwise a new footer is requested with the last-slot flag
                    // set.
                    if (aAdView != null) {
                        aAdViews.add(count);
                    } else {
                        aAdView = getAdView(count, top <= adGroup && bottom > adGroup, true);
                    }

                    if (aAdView != null) {
                        int h = Math.max(
                                aAdView.getMeasuredHeight(),
                                aAdView instanceof ListingAdsNG.Container
                                        ? ((ListingAdsNG.Container) aAdView).getMinHeight()
                                        : 0
                        );

                        if (h > 0) {
                            if (adGroup != aAdView.getTop()) {
                                aAdView.layout(
                                        aAdView.getLeft(),
                                        adGroup,
                                        getRight(),
                                        adGroup + h
                                );
                            }

                            if (aAdView.getVisibility() != GONE) {
                                adGroup += h;
                            }
                        }
                    }
                }
            } else if (c == aBroadcastChannels.length && maxCount < c) {
                if (aAdView != null) {
                    aAdViews.add(count);
                } else {
                    aAdView = getAdView(count, top <= adGroup && bottom > adGroup, true);
                }

                if (aAdView != null) {
                    int h = Math.max(
                            aAdView.getMeasuredHeight(),
                            aAdView instanceof ListingAdsNG.Container
                                    ? ((ListingAdsNG.Container) aAdView).getMinHeight()
                                    : 0
                    );

                    if (h > 0) {
                        if (adGroup != aAdView.getTop()) {
                            aAdView.layout(
                                    aAdView.getLeft(),
                                    adGroup,
                                    getRight(),
                                    adGroup + h
                            );
                        }

                        if (aAdView.getVisibility() != GONE) {
                            adGroup += h;
                        }
                    }
                }
            }
        }

        // While loading, aBottom may grow but never shrink. For example, it keeps 3000 when a
        // partial pass yields 2400, so the scroll range does not jump back before the rest of the
        // data arrives.
        if (aBottom != adGroup) {
            if (!isLoading || aBottom < adGroup) {
                aBottom = adGroup;
                changed = true;
            }
        }

        // Builds one bottom value per row from its first element, using -1 for empty rows. The
        // extra last slot holds aBottom when a footer ad extends past the last row. Example:
        // bottoms 200, 500 and an empty row with aBottom 700 give [200, 500, -1, 700].
        if (aBroadcastChannels.length > 0 && aBroadcastChannels[0] != null) {
            int nextRow = 0;
            int row = 0;

            aBroadcastBottomPos = new int[aBroadcastChannels.length + 1];

            for (BroadcastElement[] cc : aBroadcastChannels) {
                if (cc != null && cc.length > 0) {
                    row = aBroadcastBottomPos[nextRow++] = cc[0].bottom;
                } else {
                    aBroadcastBottomPos[nextRow++] = -1;
                }
            }

            // letzter Eintrag: Gesamthöhe, falls sie vom Ende der letzten Reihe abweicht
            aBroadcastBottomPos[aBroadcastChannels.length] = aBottom != row ? aBottom : -1;
        }

        // The flag is cleared before the sibling is notified, so a relayout triggered from there
        // is not blocked.
        aRelayoutIsRunning = false;

        setRowPositionOnSiblings();

        return changed;
    }

    /**
     * Hands the row bottom table, which may be null, to a sibling channel column so that its rows
     * line up with these tiles.
     */
    private void setRowPositionOnSiblings() {
        View rasterChannelView = ViewUtil.findSiblingViewById(this, R.id.rasterChannelView);
        if (rasterChannelView != null && rasterChannelView instanceof AbstractChannelViewTablet) {
            ((AbstractChannelViewTablet) rasterChannelView).setBroadcastRowBottomPosition(aBroadcastBottomPos);
        }
    }

    /**
     * A width change invalidates every horizontal extent and text layout through reset, and also
     * sets the text limits. Example with density 2, width 1200 and aShiftLeft 100: aRight is 1202
     * and aLeft is 102. A pending time scroll is retried afterwards, because row tops may only now
     * be known.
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
     * Recomputes in/out for every element and clears their text layouts. Vertical positions are
     * left to relayout. Single-station tiles span aShiftLeft..width. Other rows place entries side
     * by side, moving a pivot rectangle along the row.
     */
    private void reset() {
        final Rect rect = new Rect();

        if (aData != null) {
            if (aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION) {
                // Anzeige für einen Kanal. Nur x-Koordinaten.
                // Setze Links Rechts
                if (aBroadcastChannels.length > 0 && aBroadcastChannels[0] != null) {
                    // Only x matters here. The top and bottom of this rectangle are not copied
                    // into the elements.
                    rect.set(aShiftLeft, 0, getWidth(), aRowHeight);

                    for (BroadcastElement element : aBroadcastChannels[0]) {
                        element.in = rect.left;
                        element.out = rect.right;
                        // Clearing the layout makes onDraw call buildLayout again with the new
                        // width.
                        element.layout = null;
                    }
                }
            } else {
                final boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                final boolean isBigDisplay = getResources().getBoolean(R.bool.isBigDisplay);

                if (aData.type == BroadcastDataNG.TYPE_CURRENT_NEXT) {
                    // Example for current/next in landscape on a big display, with width 1400,
                    // aShiftLeft 100 and aImageWidth 320: entry width (1400 - 100 - 640) / 2 =
                    // 330. The first tile spans 100..750 and the second 750..1400, each narrowed
                    // by aShifting on both sides.
                    rect.set(0, 0, (getWidth() - aShiftLeft - aImageWidth * (landscape ? 2 : 1)) / (isBigDisplay ? 2 : 1), aRowHeight);
                } else {
                    rect.set(0, 0, getWidth(), aRowHeight);
                }

                for (BroadcastElement[] cc : aBroadcastChannels) {
                    if (cc == null) {
                        continue;
                    }

                    // Position of the entry within its row, starting at 1. In portrait, only the
                    // first entry reserves image width.
                    int count = 1;

                    for (BroadcastElement element : cc) {
                        // Setze Links Rechts
                        element.in = rect.left + aShiftLeft + aShifting;
                        element.out = rect.right + aShiftLeft + (!landscape && count != 1 ? 0 : aImageWidth) - aShifting;

                        element.layout = null;

                        // Setze neues Start-Positions-Pivot
                        rect.offset(rect.width() + (!landscape && count != 1 ? 0 : aImageWidth), 0);

                        count++;
                    }

                    // Setze das Pivot auf Vertikal (Links 0) um bei naechster Reihe wieder fuer Horizontal zu gelten
                    rect.offset(-rect.left, 0);
                }
            }
        }
    }

    /**
     * Maps a touch y to the row whose first element contains it and returns -1 when no row does.
     * onTouchEvent calls it only for current/next data, to pick the row to drag.
     */
    protected int lookupChannel(PointF point) {
        if (aData != null) {
            // Adds scrollY to convert the view y into content coordinates, because element tops
            // are stored in content space.
            final int top = (int) (point.y + getScrollY());

            for (int c = 0; c < aBroadcastChannels.length; c++) {
                // Kanaele
                if (aBroadcastChannels[c] != null && aBroadcastChannels[c].length > 0) {
                    final BroadcastElement element = aBroadcastChannels[c][0];

                    if (top >= element.top && top < element.bottom) {
                        if (aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION) {
                            if (
                                    c < 0
                                            || aBroadcastChannels.length <= 0
                                            || aBroadcastChannels[0] == null
                                            || aBroadcastChannels[0].length <= c
                            ) {
                                continue;
                            }

                            return c;
                        }

                        return c;
                    }
                }
            }
        }

        return -1;
    }

    /*
     * gibt an, ob ein Element getroffen wurde
     */
    @Override
    protected boolean lookupElement(PointF point, BroadcastMarker marker) {
        if (aData != null) {
            // Both coordinates are converted from view to content space.
            final int left = (int) point.x + getScrollX();
            final int top = (int) (point.y + getScrollY());

            int c = -1;

            if (aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION) {
                if (
                        aBroadcastChannels.length <= 0
                                || aBroadcastChannels[0] == null
                                || aBroadcastChannels[0].length <= 0
                ) {
                    return false;
                }

                find: for (int i = 0; i < aBroadcastChannels[0].length; i++) {
                    if (aBroadcastChannels[0][i] == null) {
                        continue;
                    }

                    final BroadcastElement be = aBroadcastChannels[0][i];

                    if (top >= be.top && top < be.bottom) {
                        c = i;

                        break find;
                    }
                }
            } else {
                for (int i = 0; i < aBroadcastChannels.length; i++) {
                    // Kanaele
                    if (aBroadcastChannels[i] == null || aBroadcastChannels[i].length <= 0) {
                        continue;
                    }

                    final BroadcastElement element = aBroadcastChannels[i][0];

                    if (top >= element.top && top < element.bottom) {
                        c = i;
                        break;
                    }
                }
            }

            // For these types, an element index is relative to the row's current position.
            // Example: with rowPositions[c] 3, entry 1 refers to broadcast 4 of that row.
            if (aData.type == BroadcastDataNG.TYPE_CURRENT_NEXT || aData.type == BroadcastDataNG.TYPE_BROADCAST_GENRE || aData.type == BroadcastDataNG.TYPE_BROADCAST_SEARCH || aData.type == BroadcastDataNG.TYPE_BROADCAST_TVTOPIC) {
                if (c >= 0 && aBroadcastChannels.length > c) {
                    final BroadcastElement[] element = aBroadcastChannels[c];
                    final int count = element != null ? element.length: 0;

                    for (int i = 0; i < count; i++) {
                        if (element[i].in <= left && element[i].out > left) {
                            marker.channel = c;
                            marker.broadcast = i;
                            marker.broadcastId = aData.rows[c].broadcasts[i + aData.rowPositions[c]].id;
                            return true;
                        }
                    }
                }
            } else if (aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION) {
                // The broadcast index must lie within the single row's element array before its id
                // is read.
                if (!(c < 0 || aBroadcastChannels.length <= 0 || aBroadcastChannels[0] == null || aBroadcastChannels[0].length <= c)) {
                    marker.channel = 0;
                    marker.broadcast = c;
                    marker.broadcastId = aData.rows[0].broadcasts[c].id;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Repaints only the marked tile, and only if it overlaps aRect. aRect is scratch space that
     * onDraw, scrollToElement, calculateNextRefresh and hasSurfaceLoadingElements overwrite, so
     * the test uses whichever area was stored last.
     */
    @Override
    protected void invalidate(BroadcastMarker marker) {
        if (marker.fits(this, aBroadcastChannels)) {
            final BroadcastElement bc = aBroadcastChannels[marker.channel][marker.broadcast];

            if (bc != null && aRect.left < bc.out && aRect.right > bc.in && aRect.bottom > bc.top && aRect.top < bc.bottom) {
                Log.d(this, "call invalidate(...) left: " + bc.in + " top: " + bc.top + " right: " + bc.out
                        + " bottom: " + bc.bottom);

                invalidate(bc.in, bc.top, bc.out, bc.bottom);
            }
        }
    }

    /**
     * Scrolls the least distance needed to show the marked tile. Horizontally it aligns the tile's
     * left edge when the tile is wider than the view or cut on the left, and its right edge when
     * cut on the right. Vertically it aligns the top or the bottom. Example: view height 800 at
     * scrollY 1000 with a tile at 1900..2100 moves the top to 1300.
     */
    @Override
    protected void scrollToElement(BroadcastMarker marker) {
        if (marker.fits(this, aBroadcastChannels)) {
            // Visible area in content coordinates, excluding the left column of width aShiftLeft.
            aRect.left = getScrollX() + aShiftLeft;
            aRect.top = getScrollY();
            aRect.right = getWidth() + aRect.left - aShiftLeft;
            aRect.bottom = getHeight() + aRect.top;

            final BroadcastElement bc = aBroadcastChannels[marker.channel][marker.broadcast];
            final int top = bc.top;
            final int bottom = bc.bottom;

            if (aRect.contains(bc.in, top, bc.out, bottom)) {
                // alles sichtbar
            } else {
                // Horizontal
                if (aRect.width() < bc.out - bc.in) {
                    aRect.offsetTo(bc.in, aRect.top);
                } else if (aRect.right < bc.out) {
                    aRect.offsetTo(bc.out - aRect.width(), aRect.top);
                } else if (aRect.left > bc.in) {
                    aRect.offsetTo(bc.in, aRect.top);
                }

                // Vertikal
                if (aRect.top > top) {
                    aRect.offsetTo(aRect.left, top);
                } else if (aRect.bottom < bottom) {
                    aRect.offsetTo(aRect.left, bottom - aRect.height());
                }

                // Clamps the left edge to aShiftLeft..getScrollMaxX() + aShiftLeft. Since
                // getScrollMaxX returns 0, the horizontal target is always aShiftLeft.
                aRect.left = Math.min(getScrollMaxX() + aShiftLeft, Math.max(aRect.left, aShiftLeft));

                buddyJumpScrollTo(aRect.left - aShiftLeft, aRect.top);
            }
        }
    }

    /*
     * Returns either time to next refresh or -1 for no need of refresh
     */
    @Override
    protected long calculateNextRefresh() {
        if (aData == null) {
            return -1;
        }

        aRect.left = getScrollX();
        aRect.top = getScrollY();
        aRect.right = aRect.left + getWidth();
        aRect.bottom = aRect.top + getHeight();

        if (!aRect.isEmpty()) {
            // First visible row. Example: scrollY 1000, aShiftTop 0 and aRowHeight 200 give row 5.
            // With height 800, rows 5..8 are checked, and a partial last row rounds up.
            final int rowOffset = (aRect.top - aShiftTop) / aRowHeight;

            if (aData.type == BroadcastDataNG.TYPE_BROADCAST_GENRE || aData.type == BroadcastDataNG.TYPE_CURRENT_NEXT || aData.type == BroadcastDataNG.TYPE_BROADCAST_SEARCH || aData.type == BroadcastDataNG.TYPE_BROADCAST_TVTOPIC) {
                // je Kanal nur der momentan ungefähr sichtbare Eintrag ermitteln
                final int count = aData.type == BroadcastDataNG.TYPE_CURRENT_NEXT ? 2 : 1;
                // Current wall-clock seconds mapped to broadcast time. The check below requires a
                // positive value.
                final int now = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote((int) (System.currentTimeMillis() / 1000));
                int start = 0;
                int next = 0;

                if (now > 0 && rowOffset >= 0 && aData.rows.length > rowOffset) {
                    for (int rows = Math.min(aData.rows.length, rowOffset + aRect.height() / aRowHeight + (aRect.height() % aRowHeight != 0 ? 1 : 0)), c = rowOffset; c < rows; c++) {
                        BroadcastChannelNG channel = aData.rows[c];
                        int offset = aData.rowPositions[c];

                        if (channel == null || offset == -1 || channel.broadcasts.length <= offset) {
                            continue;
                        }

                        for (int d = 0; d < count; d++) {
                            if (channel.broadcasts.length > offset + d) {
                                BroadcastNG bc = channel.broadcasts[offset + d];

                                // wenn sich gerade etwas in diesem Ausschnitt befindet wird Update sekundenweise berechnet
                                if (bc.time > now) {
                                    // Overwritten by each upcoming broadcast found, so it ends as
                                    // the start time of the last one visited.
                                    next = bc.time;
                                } else if (bc.timeEnd > now) {
                                    // Keeps the longest running duration. Example: 5400 s and a
                                    // 136 px bar give 5400 / 136 = 39.
                                    start = Math.max(bc.timeEnd - bc.time, start);
                                }
                            }
                        }
                    }

                    if (start != 0) {
                        // Wurde was in diesem Ausschnitt gefunden? Dann TimeBar Ausschnitte zurückgeben
                        return start / aTimeProgress.width();
                    } else if (next != 0) {
                        // Nachste Veranstaltung Zeit wann die momentan sichtbaren Veranstaltungen wechseln
                        return (next - now) * 1000L;
                    }
                }
            } else if (aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION) {
                // ein einzelner Kanal: die sichtbaren Zeilen sind Sendungen
                final int now = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote((int) (System.currentTimeMillis() / 1000));
                int start = 0;
                int next = 0;

                // Single-station data: the visible rows index the broadcasts of row 0 directly.
                if (now > 0 && rowOffset >= 0 && aData.rows.length > 0 && aData.rows[0] != null && aData.rows[0].broadcasts.length > rowOffset) {
                    final BroadcastNG[] broadcasts = aData.rows[0].broadcasts;

                    for (int rows = Math.min(broadcasts.length, rowOffset + aRect.height() / aRowHeight + (aRect.height() % aRowHeight != 0 ? 1 : 0)), c = rowOffset; c < rows; c++) {
                        BroadcastNG b = broadcasts[c];

                        // wenn sich gerade etwas in diesem Ausschnitt befindet wird Update sekundenweise berechnet
                        if (b.time > now) {
                            next = b.time;
                        } else if (b.timeEnd > now) {
                            start = Math.max(b.timeEnd - b.time, start);
                        }
                    }

                    if (start != 0) {
                        // Wurde was in diesem Ausschnitt gefunden? Dann TimeBar Ausschnitte zurückgeben
                        return start / aTimeProgress.width();
                    } else if (next != 0) {
                        // Nachste Veranstaltung Zeit wann die momentan sichtbaren Veranstaltungen wechseln
                        return (next - now) * 1000L;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Clears while holding the map's lock, so loads and bitmaps cannot be added or read halfway
     * through the clear.
     */
    @Override
    protected void clearImages() {
        synchronized (aBitmaps) {
            for (Object object : aBitmaps.values()) {
                if (object instanceof HttpClientTask) {
                    ((HttpClientTask) object).abort();
                } else if (object instanceof Bitmap) {
                    ((Bitmap) object).recycle();
                }
            }

            aBitmaps.clear();
        }
    }

    /**
     * Rebuilds elements only when the update belongs to the current data. Single-station data gets
     * one full-width element per broadcast. Other types keep rows that already have elements and
     * create elements only for missing rows. Either way, relayout then assigns the real vertical
     * positions.
     */
    @Override
    public void onBroadcastDataUpdate(BroadcastDataNG data) {
        super.onBroadcastDataUpdate(data);

        if (aData == data) {
            final Rect rect = new Rect();

            if (aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION) {
                if (data.rows.length > 0) {
                    BroadcastChannelNG channel = data.rows[0];

                    if (channel != null && channel.broadcasts.length >= 0) { // Auch wenn leer als BroadcastElement vernachlässigbar klein hinterlegen
                        rect.set(aShiftLeft, 0, getWidth(), aRowHeight);

                        BroadcastElement[] elements = new BroadcastElement[channel.broadcasts.length];

                        for (int i = 0; i < elements.length; i++) {
                            BroadcastElement bc = new BroadcastElement();
                            elements[i] = bc;

                            bc.in = rect.left;
                            bc.out = rect.right;
                            // A placeholder bottom of one row height with top 0. relayout replaces
                            // both with the stacked positions.
                            bc.bottom = aRowHeight;
                        }

                        // Creates the outer array with a single slot the first time. An existing
                        // array keeps its other slots.
                        if (aBroadcastChannels == null || aBroadcastChannels.length == 0) {
                            aBroadcastChannels = new BroadcastElement[1][];
                        }

                        aBroadcastChannels[0] = elements;
                    }

                    // nur auf dem UI-Thread scrollen
                    if (aLocalScrollToTime != -1 && getContext().getMainLooper().getThread() == Thread.currentThread()) {
                        scrollToTime(aLocalScrollToTime, false);
                    }
                }
            } else {
                final boolean isBigDisplay = getResources().getBoolean(R.bool.isBigDisplay);
                final int maxChannels = aData.type == BroadcastDataNG.TYPE_CURRENT_NEXT && isBigDisplay ? 2 : 1;
                final boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

                // Breite = (Gesamtbreite - Kanal-Spalte - Bild) / Spalten
                rect.set(0, 0, (getWidth() - aShiftLeft - aImageWidth * (landscape ? maxChannels : 1)) / maxChannels, aRowHeight);

                // For types 6, 7 and 10, the array is recreated only when the row count changes.
                if (aData.type != BroadcastDataNG.TYPE_BROADCAST_GENRE && aData.type != BroadcastDataNG.TYPE_BROADCAST_SEARCH && aData.type != BroadcastDataNG.TYPE_BROADCAST_TVTOPIC) {
                    // Other types resize the array to the new row count and keep existing rows.
                    // Grouped types replace the whole array only when the row count differs, which
                    // forces every row to be rebuilt.
                    aBroadcastChannels = Helper.resize(aBroadcastChannels, data.rows.length);
                } else if (data.rows.length != aBroadcastChannels.length) {
                    // die Größe der aBroadcastChannels Breite auf data.rows Breite setzen
                    aBroadcastChannels = new BroadcastElement[data.rows.length][];
                }

                for (int c = 0; c < data.rows.length; c++) {
                    // Rows that already have elements are kept as they are. Their horizontal
                    // extents only change through reset.
                    if (aBroadcastChannels[c] != null) {
                        continue;
                    }

                    BroadcastChannelNG channel = data.rows[c];

                    if (channel != null && data.rowPositions[c] >= 0) {
                        if (channel.broadcasts.length > data.rowPositions[c]) {
                            // No more entries than remain from the row's position. For example,
                            // position 5 of 6 broadcasts with maxChannels 2 gives one entry.
                            BroadcastElement[] element = new BroadcastElement[Math.min(maxChannels, channel.broadcasts.length - data.rowPositions[c])];

                            for (int i = 0; i < element.length; i++) {
                                BroadcastElement bc = new BroadcastElement();
                                // Setze Links Rechts
                                bc.in = rect.left + aShiftLeft + aShifting;
                                bc.out = rect.right + aShiftLeft + (!landscape && i != 0 ? 0 : aImageWidth) - aShifting;
                                // Setze Layout
                                bc.bottom = aRowHeight;
                                element[i] = bc;

                                // Setze neues Start-Positions-Pivot
                                rect.offset(rect.width() + (!landscape && i != 0 ? 0 : aImageWidth), 0);
                            }

                            aBroadcastChannels[c] = element;
                        } else {
                            // Falls channel.broadcasts.length == 0 oder Sonstiges.
                            aBroadcastChannels[c] = EMPTY_CHANNEL;
                        }

                        // Falls aData.type weder 6, 7 noch 10 ist, zusätzlich alle Kanäle mit gleicher ID setzen
                        if (aData.type != BroadcastDataNG.TYPE_BROADCAST_GENRE && aData.type != BroadcastDataNG.TYPE_BROADCAST_SEARCH && aData.type != BroadcastDataNG.TYPE_BROADCAST_TVTOPIC) {
                            for (int d = c + 1; d < data.rows.length; d++) {
                                // Later rows with the same channel id receive the same array
                                // object, so they share element instances with row c.
                                if (data.rowChannelIds[d] == channel.channelId) {
                                    aBroadcastChannels[d] = aBroadcastChannels[c];
                                }
                            }
                        }

                        // Setze das Pivot auf Vertikal (Links 0) um bei naechster Reihe wieder fuer Horizontal zu gelten
                        rect.offset(-rect.left, 0);
                    }
                }
            }

            // postInvalidate is used because this method can run off the main thread.
            relayout();
            postInvalidate();
        }
    }

    /**
     * Repeats a pending time scroll whenever no scroll is running. For grouped listings the
     * request stays pending after the jump, so this keeps retrying until onScrollChanged sees a
     * running scroll and clears it.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();

        if (aLocalScrollToTime != -1 && !isScrolling()) {
            // Nach dem Scrollen nochmal nach Position aLocalScrollToTime suchen
            scrollToTime(aLocalScrollToTime, false);
        }
    }

    /**
     * A height spec of 0 is UNSPECIFIED, so ad children report their natural height, which
     * relayout then uses as the ad height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        measureChildren(widthMeasureSpec, 0);
    }

    /**
     * Keeps each child's left and top as set by relayout and only resizes it to its measured size,
     * then runs relayout so that new heights move the rows below.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        for (int i = 0, N = getChildCount(); i < N; i++) {
            final View child = getChildAt(i);

            child.layout(child.getLeft(), child.getTop(), child.getLeft() + child.getMeasuredWidth(), child.getTop() + child.getMeasuredHeight());
        }

        relayout();
    }

    /**
     * Paints only tiles that intersect the clip rectangle. Each tile gets its background, image or
     * placeholder, overlay, text layout and facts, and running broadcasts also get a progress bar
     * with a minute label. Finally the genre bars are drawn. Single-station rows and grouped rows
     * use separate loops. The second loop shifts the dragged row by aDragX.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (aData != null) {
            final boolean fling = isFlinging();
            final boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            final int now = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote((int) (System.currentTimeMillis() / 1000));

            // Uses aRect as scratch space for the clip bounds. Other methods that test aRect later
            // see this area.
            canvas.getClipBounds(aRect); // nur die sichtbaren Bereiche bemalen

            final AbstractSession session = AbstractSession.getInstance();

            if (aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION) {
                if (aData.rows.length > 0) {
                    // Anzeige für einen Kanal. Nur x-Koordinaten.
                    final BroadcastChannelNG channel = aData.rows[0];
                    // Elements built by onBroadcastDataUpdate, one for each broadcast of row 0, so
                    // the loop below indexes both arrays by i.
                    final BroadcastElement[] elements = aBroadcastChannels[0];

                    if (channel == null || elements == null) {
                        return;
                    }

                    // Anzahl der in diesem Durchlauf neu aufgebauten Text-Layouts
                    int count = 0;

                    for (int i = 0, N = channel.broadcasts.length; i < N; i++) {
                        final BroadcastElement element = elements[i];

                        if (!aRect.intersects(element.in, element.top, element.out, element.bottom)) {
                            continue;
                        }

                        canvas.save();
                        // Moves the canvas origin to the tile's top-left, so all drawable bounds
                        // below are tile-local until the matching restore.
                        canvas.translate(element.in, element.top);

                        BroadcastNG broadcast = channel.broadcasts[i];
                        final int[] states;

                        // Pressed state needs both the id and the row index. Being on the user's
                        // watch list adds the selected state, and focus adds the focused state,
                        // which gives eight possible state sets.
                        if (aPressed.broadcastId == broadcast.id && aPressed.broadcast == i) {
                            // wenn der User diesen broadcast vorgemerkt hat
                            if (session != null && session.getUserWatchItemById(broadcast.id) != null) {
                                if (aFocused.broadcastId == broadcast.id) {
                                    states = PRESSED_ENABLED_FOCUSED_SELECTED_STATE_SET;
                                } else {
                                    states = PRESSED_SELECTED_STATE_SET;
                                }
                            } else if (aFocused.broadcastId == broadcast.id && aFocused.broadcast == i) {
                                // wenn der Broadcast gerade im Fokus ist
                                states = PRESSED_ENABLED_FOCUSED_STATE_SET;
                            } else {
                                states = PRESSED_ENABLED_STATE_SET;
                            }
                        } else {
                            if (session != null && session.getUserWatchItemById(broadcast.id) != null) {
                                if (aFocused.broadcastId == broadcast.id && aFocused.broadcast == i) {
                                    states = FOCUSED_SELECTED_STATE_SET;
                                } else {
                                    states = ENABLED_SELECTED_STATE_SET;
                                }
                            } else if (aFocused.broadcastId == broadcast.id && aFocused.broadcast == i) {
                                states = FOCUSED_STATE_SET;
                            } else {
                                // Im Normalfall
                                states = EMPTY_STATE_SET;
                            }
                        }

                        // The background tile covers the whole element, and its drawable state
                        // follows the state set chosen above.
                        aTileMain.setBounds(0, 0, element.out - element.in, element.bottom - element.top);
                        aTileMain.setState(states);
                        aTileMain.draw(canvas); // Ausgewaehltes Bild (default: transparent)

                        // Inside this branch the type test holds, so every single-station tile
                        // gets an image area.
                        if (landscape || i == 0 || aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION) {
                            // When this returns true, the drawable is new. It gets the image
                            // column bounds and this view as callback, so image loads reach
                            // invalidateDrawable.
                            if (updateBroadcastDrawable(element, broadcast, fling)) {
                                element.drawable.setBounds(aTilePad.left, aTilePad.top, aImageWidth + aTilePad.left, element.bottom - element.top - aTilePad.bottom);
                                element.drawable.setCallback(this);
                            }

                            if (element.drawable != null) {
                                element.drawable.draw(canvas);

                                // The play icon is scaled to fit half the image width and the full
                                // height, then centered in the image.
                                if ((element.flags & FLAG_TEMPORARY_DRAWABLE) == 0 && aVideoIcon != null && broadcast.hasValidTrailer()) {
                                    final int width = element.drawable.getCurrent().getBounds().width();
                                    final int height = element.drawable.getBounds().height();
                                    final float scale = GraphicUtils.measureScale(width / 2, height, aVideoIcon.getIntrinsicWidth(), aVideoIcon.getIntrinsicHeight());

                                    final int iconSizeX = Math.round(aVideoIcon.getIntrinsicWidth() * scale);
                                    final int iconSizeY = (Math.round(aVideoIcon.getIntrinsicHeight() * scale));

                                    // Video-Icon
                                    int left = element.drawable.getBounds().left + (element.drawable.getBounds().width() - iconSizeX) / 2;
                                    int top = element.drawable.getBounds().top + (height - iconSizeY) / 2;

                                    aVideoIcon.setBounds(
                                            left,
                                            top,
                                            left + iconSizeX,
                                            top + iconSizeY
                                    );

                                    aVideoIcon.draw(canvas);
                                }
                            } else if (aEmptyImage != null) {
                                aEmptyImage.setBounds(aTilePad.left, aTilePad.top, aImageWidth + aTilePad.left, element.bottom - element.top - aTilePad.bottom);
                                aEmptyImage.draw(canvas);
                            }
                        }

                        if (aTileOverlay != null) {
                            aTileOverlay.setBounds(0, 0, element.out - element.in, element.bottom - element.top);
                            aTileOverlay.setState(states);
                            aTileOverlay.draw(canvas);
                        }

                        // setup text layout
                        if (element.layout == null) {
                            // canvas.restore must run before skipping, or the save/restore pairs
                            // would become unbalanced for the rest of the frame.
                            if (fling && count > 1) {
                                canvas.restore();
                                continue;
                            }

                            // Single-station tiles always reserve image width in front of the
                            // text.
                            element.layout = buildLayout(element, broadcast, states, i == 0 || landscape || aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION);

                            count++;
                        }

                        // Draws the text at its padded offset and then moves below it. drawFacts
                        // receives the height that remains: tile height minus bottom padding, the
                        // text offset and the text height.
                        canvas.translate(element.layoutX, element.layoutY);
                        element.layout.draw(canvas);
                        canvas.translate(0, element.layout.getHeight());
                        drawFacts(broadcast, canvas, element.layout.getWidth(), element.bottom - aTextPad.bottom - element.top - element.layoutY - element.layout.getHeight(), -1);

                        canvas.restore();

                        // Zeit-Fortschritt anzeigen
                        if (broadcast.timeEnd > now && broadcast.time <= now) {
                            aTimeProgress.offsetTo(element.in + element.layoutX, element.bottom - aTimeProgress.height() - aTextPad.bottom);

                            // R-L-H-Box
                            canvas.save();
                            // The background track fills only the lower half of the 4 dp bar,
                            // while the progress part drawn next fills its full height.
                            canvas.clipRect(aTimeProgress.left, aTimeProgress.top + aTimeProgress.height() / 2, aTimeProgress.right, aTimeProgress.bottom);
                            canvas.drawColor(aColorTimeLine);
                            canvas.restore();

                            canvas.save();
                            // vordere R-L-H-Box: Start der Hintergrund-R-L-H-Box bis Breite = vergangene Zeit mit Progress-Farbe
                            canvas.clipRect(
                                    aTimeProgress.left,
                                    aTimeProgress.top,
                                    aTimeProgress.left + (float) (now - broadcast.time) / (float) (broadcast.timeEnd - broadcast.time) * aTimeProgress.width(),
                                    aTimeProgress.bottom
                            );
                            canvas.drawColor(aColorTimeLineProgress);
                            canvas.restore();

                            // Minutenanzeige seit Anfang der Sendung
                            final int minutesAgo = (now - broadcast.time) / 60;
                            final String textMin = String.format(Locale.GERMAN, "seit %d min", minutesAgo);

                            // Textgröße ohne Strichstärke ermitteln
                            float width_1 = mPaintTime.getStrokeWidth();
                            mPaintTime.setStrokeWidth(0);
                            mPaintTime.getTextBounds(textMin, 0, textMin.length(), aTextBounds);

                            // The label starts one padding step to the right of the bar. Its
                            // baseline is chosen so that the glyph bottoms sit on the tile's
                            // bottom padding.
                            canvas.drawText(
                                    textMin,
                                    element.in +
                                            element.layoutX -
                                            aTextBounds.left +
                                            aTimeProgress.width() +
                                            aTextPad.left,
                                    element.bottom -
                                            aTextPad.bottom -
                                            aTextBounds.height() -
                                            aTextBounds.top,
                                    mPaintTime
                            );

                            mPaintTime.setStrokeWidth(width_1);
                        }

                        if (broadcast != null) {
                            int color = GenreColorHelper.getGenreColor(broadcast);
                            setGenreColorIndicator(color);

                            // linken oberen Eck als Pivot setzen um mit LefTopBottomRigh-Rect zu zeichnen
                            canvas.save();
                            // Both bars start at the text's left edge minus padding, which uses
                            // the aTextBounds left edge from the last text measurement.
                            canvas.translate(element.in + element.layoutX - aTextBounds.left - aTextPad.left, element.top);

                            // horizontale Genre Bar
                            aHorizontalLine.set(0, 0, aRowHeight, aColorMarkerWidth + aTileBorder);
                            canvas.save();
                            canvas.clipRect(aHorizontalLine);
                            canvas.drawPaint(aPaintHor);
                            canvas.restore();

                            // vertikale Genre Bar
                            aVerticalLine.set(0, 0, aColorMarkerWidth + aTileBorder, aRowHeight);
                            canvas.save();
                            canvas.clipRect(aVerticalLine);
                            canvas.drawPaint(aPaintVer);
                            canvas.restore();

                            canvas.restore();
                        }
                    }
                }
            } else {
                // Drag arrows appear only for current/next data, matching the only type whose rows
                // onTouchEvent lets the user drag.
                final boolean drawDragSliders = aData != null && aData.type == BroadcastDataNG.TYPE_CURRENT_NEXT;
                // Vertical offset that centers the arrow. For example, aRowHeight 200 and an
                // intrinsic height 40 give 80.
                final int height = (aRowHeight - aDragSliderEven.getIntrinsicHeight()) / 2;

                for (int c = 0, N = aBroadcastChannels.length; c < N; c++) {
                    // Kanaele
                    final BroadcastElement[] element = aBroadcastChannels[c];

                    if (element == null || aData.rows == null || aData.rows.length <= c) {
                        continue;
                    }

                    final BroadcastChannelNG channel = aData.rows[c];
                    // Only the row being dragged is shifted, and the shift applies to its hit
                    // test, tiles, progress bar and genre bars.
                    final int left = aDragging && aDragChannel == c ? aDragX : 0;

                    // Draws no more entries than the row has broadcasts after its position, and
                    // none when the row is null.
                    for (int i = 0, N0 = channel != null ? Math.min(element.length, channel.broadcasts.length - aData.rowPositions[c]) : 0; i < N0; i++) {
                        if (!aRect.intersects(element[i].in + left, element[i].top, element[i].out + left, element[i].bottom)) {
                            continue;
                        }

                        BroadcastNG broadcast = channel.broadcasts[aData.rowPositions[c] + i];

                        canvas.save();
                        canvas.translate(element[i].in + left, element[i].top);

                        final int[] states;
                        // Here pressed and focused are matched by row (channel) instead of
                        // broadcast index, because entries are relative to the row position.
                        if (aPressed.broadcastId == broadcast.id && aPressed.channel == c) {
                            if (session != null && session.getUserWatchItemById(broadcast.id) != null) {
                                if (aFocused.broadcastId == broadcast.id) {
                                    states = PRESSED_ENABLED_FOCUSED_SELECTED_STATE_SET;
                                } else {
                                    states = PRESSED_SELECTED_STATE_SET;
                                }
                            } else if (aFocused.broadcastId == broadcast.id && aFocused.channel == c) {
                                states = PRESSED_ENABLED_FOCUSED_STATE_SET;
                            } else {
                                states = PRESSED_ENABLED_STATE_SET;
                            }
                        } else {
                            if (session != null && session.getUserWatchItemById(broadcast.id) != null) {
                                if (aFocused.broadcastId == broadcast.id && aFocused.channel == c) {
                                    states = FOCUSED_SELECTED_STATE_SET;
                                } else {
                                    states = ENABLED_SELECTED_STATE_SET;
                                }
                            } else if (aFocused.broadcastId == broadcast.id && aFocused.channel == c) {
                                states = FOCUSED_STATE_SET;
                            } else {
                                states = EMPTY_STATE_SET;
                            }
                        }

                        aTileMain.setBounds(0, 0, element[i].out - element[i].in, element[i].bottom - element[i].top);
                        aTileMain.setState(states);
                        aTileMain.draw(canvas); // Ausgewaehltes Bild (default: transparent)

                        // In portrait, only the first entry of a row shows an image, which matches
                        // the extents set by reset and onBroadcastDataUpdate.
                        if (landscape || i == 0) {
                            if (updateBroadcastDrawable(element[i], broadcast, fling)) {
                                element[i].drawable.setBounds(aTilePad.left, aTilePad.top, aImageWidth + aTilePad.left, element[i].bottom - element[i].top - aTilePad.bottom);
                                element[i].drawable.setCallback(this);
                            }

                            if (element[i].drawable != null) {
                                element[i].drawable.draw(canvas);

                                if ((element[i].flags & FLAG_TEMPORARY_DRAWABLE) == 0 && aVideoIcon != null && broadcast.hasValidTrailer()) {
                                    final int width = element[i].drawable.getCurrent().getBounds().width();
                                    final int height1 = element[i].drawable.getBounds().height();
                                    final float scale = GraphicUtils.measureScale(width / 2, height1, aVideoIcon.getIntrinsicWidth(), aVideoIcon.getIntrinsicHeight());

                                    final int iconSizeX = Math.round(aVideoIcon.getIntrinsicWidth() * scale);
                                    final int iconSizeY = (Math.round(aVideoIcon.getIntrinsicHeight() * scale));

                                    // Video Icon
                                    int left1 = element[i].drawable.getBounds().left + (element[i].drawable.getBounds().width() - iconSizeX) / 2;
                                    int top = element[i].drawable.getBounds().top + (height1 - iconSizeY) / 2;

                                    aVideoIcon.setBounds(
                                            left1,
                                            top,
                                            left1 + iconSizeX,
                                            top + iconSizeY
                                    );

                                    aVideoIcon.draw(canvas);
                                }
                            } else if (aEmptyImage != null) {
                                aEmptyImage.setBounds(aTilePad.left, aTilePad.top, aImageWidth + aTilePad.left, element[i].bottom - element[i].top - aTilePad.bottom);
                                aEmptyImage.draw(canvas);
                            }
                        }

                        // Text-Layout aufbauen
                        if (element[i].layout == null) {
                            // Built on the first draw after a reset, with no fling limit in this
                            // branch.
                            element[i].layout = buildLayout(element[i], broadcast, states, i == 0 || landscape);
                        }

                        // Pfeile zum Schieben (nur bei Typ 2)
                        if (drawDragSliders) {
                            // The arrow sits at the tile's right edge in tile-local coordinates.
                            aDragSliderEven.setBounds(
                                    element[i].out - element[i].in - aDragSliderEven.getIntrinsicWidth(),
                                    height,
                                    element[i].out - element[i].in,
                                    height + aDragSliderEven.getIntrinsicHeight()
                            );

                            aDragSliderEven.draw(canvas);
                        }

                        if (aTileOverlay != null) {
                            aTileOverlay.setBounds(0, 0, element[i].out - element[i].in, element[i].bottom - element[i].top);
                            aTileOverlay.setState(states);
                            aTileOverlay.draw(canvas);
                        }

                        canvas.translate(element[i].layoutX, element[i].layoutY);
                        element[i].layout.draw(canvas);
                        canvas.translate(0, element[i].layout.getHeight());
                        drawFacts(broadcast, canvas, element[i].layout.getWidth(), element[i].bottom - element[i].top - aTextPad.bottom - element[i].layoutY - element[i].layout.getHeight(), -1);

                        canvas.restore();

                        // Zeit-Fortschritt anzeigen
                        if (broadcast.timeEnd > now && broadcast.time <= now) {
                            // The shift of the dragged row is added here by hand because this is
                            // drawn after the tile's canvas.restore.
                            aTimeProgress.offsetTo(element[i].in + element[i].layoutX + left, element[i].bottom - aTimeProgress.height() - aTextPad.bottom);

                            // R-L-H-Box
                            canvas.save();
                            canvas.clipRect(aTimeProgress.left, aTimeProgress.top + aTimeProgress.height() / 2, aTimeProgress.right, aTimeProgress.bottom);
                            canvas.drawColor(aColorTimeLine);
                            canvas.restore();

                            canvas.save();
                            // vordere R-L-H-Box: Start der Hintergrund-R-L-H-Box bis Breite = vergangene Zeit mit Progress-Farbe
                            canvas.clipRect(
                                    aTimeProgress.left,
                                    aTimeProgress.top,
                                    aTimeProgress.left + (float) (now - broadcast.time) / (float) (broadcast.timeEnd - broadcast.time) * (float) aTimeProgress.width(),
                                    aTimeProgress.bottom
                            );

                            canvas.drawColor(aColorTimeLineProgress);
                            canvas.restore();

                            // Minutenanzeige seit Anfang der Sendung
                            final int minutesAgo = (now - broadcast.time) / 60;
                            final String textMin = String.format(Locale.GERMAN, "seit %d min", minutesAgo);

                            // Textgröße ohne Strichstärke ermitteln
                            float width_1 = mPaintTime.getStrokeWidth();
                            mPaintTime.setStrokeWidth(0);
                            mPaintTime.getTextBounds(textMin, 0, textMin.length(), aTextBounds);

                            canvas.drawText(
                                    textMin,
                                    element[i].in +
                                            element[i].layoutX -
                                            aTextBounds.left +
                                            left +
                                            aTimeProgress.width() +
                                            aTextPad.left,
                                    element[i].bottom -
                                            aTextPad.bottom -
                                            aTextBounds.height() -
                                            aTextBounds.top,
                                    mPaintTime
                            );

                            mPaintTime.setStrokeWidth(width_1);
                        }

                        if (broadcast != null) {
                            int color1 = GenreColorHelper.getGenreColor(broadcast);
                            setGenreColorIndicator(color1);

                            // linken oberen Eck als Pivot setzen um mit LefTopBottomRigh-Rect zu zeichnen
                            canvas.save();
                            // Adds the drag shift left, because the genre bars are drawn outside
                            // the tile translation as well.
                            canvas.translate(element[i].in + element[i].layoutX - aTextBounds.left + left - aTextPad.left, element[i].top);

                            // horizontale Genre Bar
                            aHorizontalLine.set(0, 0, aRowHeight, aColorMarkerWidth + aTileBorder);
                            canvas.save();
                            canvas.clipRect(aHorizontalLine);
                            canvas.drawPaint(aPaintHor);
                            canvas.restore();

                            // vertikale Genre Bar
                            aVerticalLine.set(0, 0, aColorMarkerWidth + aTileBorder, aRowHeight);
                            canvas.save();
                            canvas.clipRect(aVerticalLine);
                            canvas.drawPaint(aPaintVer);
                            canvas.restore();

                            canvas.restore();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns aDummyLayout when the title is empty or no width is left. Without TABLET it gives a
     * one-line StaticLayout of the title truncated with an ellipsis. Otherwise it appends date,
     * time range and channel name, title, subtitle and extra to the builder behind a
     * DynamicLayout. After each step the line count is read again, because the layout reflows as
     * the builder changes.
     */
    private Layout buildLayout(BroadcastElement element, BroadcastNG broadcast, int[] states, boolean withImage) {
        if (broadcast.title == null || broadcast.title.length() <= 0) {
            return aDummyLayout;
        }

        // Text starts after the padding and the image column, but never before aLeft. Example: in
        // 100, padding 16 and image 320 give 436, which is above aLeft 102, so layoutX is 336.
        element.layoutX = Math.max(element.in + aTextPad.left + (withImage ? aImageWidth : 0), aLeft) - element.in;
        element.layoutY = aTextPad.top;

        int end = broadcast.title.length();
        // Example: out 750 minus padding 16, within aRight 1202, gives 734. Minus the text start
        // 436, that leaves 298 px.
        int width = Math.min(element.out - aTextPad.right, aRight) - (element.in + element.layoutX);

        if (width <= 0) {
            return aDummyLayout;
        }

        if (!TABLET) {
            char[] seq = broadcast.title.toCharArray();

            int width_2;

            mTextPaint.getTextBounds(seq, 0, end, aTextBounds);
            width_2 = aTextBounds.width();

            if (width_2 > width) {
                // breakText returns how many characters fit. Each pass puts an ellipsis on the
                // last kept character and measures again, and the loop shrinks until the text fits
                // or one character remains.
                for (end = mTextPaint.breakText(seq, 0, end, width, null); end > 0; ) {
                    seq[end - 1] = '\u2026';

                    mTextPaint.getTextBounds(seq, 0, end, aTextBounds);
                    width_2 = aTextBounds.width();

                    if (end <= 1 || width_2 <= width) {
                        break;
                    }

                    end--;
                }

                // A lone ellipsis is dropped, and the tile then shows no text.
                if (end == 1) {
                    end = 0;
                }
            }

            if (end == 0) {
                return aDummyLayout;
            }

            return new StaticLayout(
                    new String(seq, 0, end),
                    mTextPaint,
                    width,
                    Layout.Alignment.ALIGN_NORMAL,
                    1,
                    0,
                    false
            );
        }

        SpannableStringBuilder builder = new SpannableStringBuilder();

        final DynamicLayout layout = new DynamicLayout(
                builder,
                mPaintExtra,
                width,
                Layout.Alignment.ALIGN_NORMAL,
                1.0f,
                1.0f,
                true
        );

        builder.append(broadcast.getNormalizedDateString());

        // If the date alone wraps, the tile gets no text at all rather than a broken first line.
        if (layout.getLineCount() > 1) {
            // if cut
            return aDummyLayout;
        }

        int row0length = builder.length();

        builder.append(" \u2022 ")
                .append(broadcast.getNormalizedTimeString())
                .append('-')
                .append(broadcast.getNormalizedTimeEndString())
                .append(" \u2022 ");

        // Bold covers the separators and the time range, but not the date.
        builder.setSpan(aSpanBold1, row0length, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        int last;
        // Ende des Sendernamens, -1 wenn keiner angehängt wurde
        int lastValid = -1;
        Channel channel = broadcast.channelId == 0 ? null : AbstractSession.getChannelById(broadcast.channelId);
        String name = channel == null ? null : channel.getName();

        if (name != null) {
            builder.append(name);

            lastValid = builder.length();
        }

        // The channel name is trimmed one character at a time until the first line fits again.
        if (lastValid != -1 && layout.getLineCount() > 1) {
            // Sendernamen kürzen, bis er in die erste Zeile passt
            while (layout.getLineCount() > 1) {
                builder.delete(lastValid - 1, lastValid);
                lastValid--;
            }

            // delete runs before replace reads the length, so together they cut four characters
            // and append the ellipsis. For example, "Channelname" is trimmed to "Channel" plus the
            // ellipsis.
            builder.delete(builder.length() - 2, builder.length())
                    .replace(builder.length() - 2, builder.length(), TextLayoutHelper.ELLIPSIS_SEQ);
        }

        if (broadcast.title != null) {
            builder.append("\n");
            last = builder.length();
            builder.append(broadcast.title);
            builder.setSpan(aSpanBold2, last, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            builder.setSpan(aSpanTitleSize, last, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            builder.setSpan(aSpanTitleColor, last, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            // Title limited to the second line: the text is cut back from the end of the third
            // line until two lines remain, then the ellipsis is added.
            if (layout.getLineCount() > 2) {
                lastValid = layout.getLineEnd(2);

                while (layout.getLineCount() > 2) {
                    builder.delete(lastValid, builder.length());
                    lastValid--;
                }

                builder.delete(builder.length() - 2, builder.length())
                        .replace(builder.length() - 2, builder.length(), TextLayoutHelper.ELLIPSIS_SEQ);
            }
        }

        // Total line budget is three (header, title, extra), or four when a subtitle takes the
        // third line.
        int allowedLines = broadcast.subTitle != null ? 4 : 3;

        if (broadcast.subTitle != null) {
            builder.append("\n");
            builder.append(broadcast.subTitle);

            // The subtitle is limited to the third line, using the same trimming as the title.
            if (layout.getLineCount() > 3) {
                lastValid = layout.getLineEnd(3);

                while (layout.getLineCount() > 3) {
                    builder.delete(lastValid, builder.length());
                    lastValid--;
                }

                builder.delete(builder.length() - 2, builder.length())
                        .replace(builder.length() - 2, builder.length(), TextLayoutHelper.ELLIPSIS_SEQ);
            }
        }

        if (broadcast.hasExtra()) {
            builder.append("\n").append(broadcast.getExtra());

            // The extra is cut at the end of the line past the budget and then trimmed one
            // character at a time until the budget holds.
            if (layout.getLineCount() > allowedLines) {
                lastValid = layout.getLineEnd(allowedLines);

                builder.delete(lastValid, builder.length());

                while (layout.getLineCount() > allowedLines) {
                    builder.delete(builder.length() - 1, builder.length());
                }

                builder.delete(builder.length() - 2, builder.length())
                        .replace(builder.length() - 2, builder.length(), TextLayoutHelper.ELLIPSIS_SEQ);
            }
        }

        return layout;
    }

    /**
     * Handles row dragging only for current/next data while no inherited drag is running, and
     * passes everything else to the superclass. Down records the row, a move past the slop starts
     * the drag, and release selects the neighbouring broadcast's time when the row was dragged
     * past half its limit.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (aData == null ) {
            return super.onTouchEvent(event);
        } else if (aData.type != BroadcastDataNG.TYPE_CURRENT_NEXT || isDragging()) {
            return super.onTouchEvent(event);
        }

        // Masking with 0xff keeps only the action code, so pointer index bits do not hide DOWN or
        // UP.
        switch (event.getAction() & /*MotionEvent.ACTION_MASK*/ 0x000000ff) {
            case MotionEvent.ACTION_DOWN:
                aTouchPoint.set(event.getX(), event.getY());

                aDragChannel = lookupChannel(aTouchPoint);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (aDragging) {
                    BroadcastElement element;

                    // je nach Zugrichtung die benachbarte Sendung der Reihe ermitteln
                    BroadcastNG target = null;
                    // aDragChannel comes from lookupChannel at ACTION_DOWN.
                    BroadcastChannelNG channel = aData.rows[aDragChannel];

                    // A cancelled gesture only snaps back and selects nothing.
                    if (channel != null && (event.getAction() & 0x000000ff) == MotionEvent.ACTION_UP) {
                        // Dragging left past half the minimum selects the next broadcast, and
                        // dragging right past half the maximum selects the previous one. Example
                        // with limits ±450: -300 selects the next and 250 the previous, and
                        // anything in between snaps back.
                        if (aDragX <= aDragMin / 2) {
                            if (aData.rowPositions[aDragChannel] + 1 < channel.broadcasts.length) {
                                target = channel.broadcasts[aData.rowPositions[aDragChannel] + 1];
                            }
                        } else if (aDragX >= aDragMax / 2) {
                            if (channel.broadcasts.length > 0 && aData.rowPositions[aDragChannel] - 1 >= 0) {
                                target = channel.broadcasts[aData.rowPositions[aDragChannel] - 1];
                            }
                        }
                    }

                    // Repaints the full-width strip of the row so that it is drawn again without
                    // the drag offset. Without elements, the strip is computed as row index times
                    // aRowHeight.
                    element = findFirstElementInBroadcastChannelByRow(aDragChannel);

                    if (element != null) {
                        invalidate(getScrollX(), element.top, getScrollX() + getWidth(), element.bottom);
                    } else {
                        invalidate(getScrollX(), aRowHeight * aDragChannel, getScrollX() + getWidth(), aRowHeight * (aDragChannel + 1));
                    }

                    aDragChannel = -1;
                    aDragging = false;
                    aDragX = 0;

                    clearPressed();

                    // Start time converted from seconds to milliseconds for the activity.
                    if (target != null && getContext() instanceof AbstractKlackActivity) {
                        ((AbstractKlackActivity) getContext()).onTimeSelected(((long) target.time * 1000), true);
                    }

                    return true;
                }
                break;
            case MotionEvent.ACTION_OUTSIDE:
                break;
            case MotionEvent.ACTION_MOVE:
                if (!aDragging && aDragChannel != -1 && GraphicUtils.distanceX(aTouchPoint, event) >= aTouchSlop) {
                    // horizontales Ziehen der Reihe beginnen
                    aTouchPoint.set(event.getX(), event.getY());
                    aDragging = true;

                    clearPressed();

                    // The drag range equals one entry width, split evenly left and right. In
                    // portrait, the image column is left out of that width.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        aDragMax = (getWidth() - aShiftLeft) / 2;
                        aDragMin = aDragMax - (getWidth() - aShiftLeft);
                    } else {
                        aDragMax = (getWidth() - aShiftLeft - aImageWidth) / 2;
                        aDragMin = aDragMax - (getWidth() - aShiftLeft - aImageWidth);
                    }

                    aDragX = 0;

                    if (!aDragScroller.isFinished()) aDragScroller.abortAnimation();
                }

                // Reihe um die Fingerbewegung verschieben
                if (aDragging) {
                    // Example: aDragX 100 with a finger move of +400 against the max 450 clamps to
                    // 450.
                    int dragX = Math.max(aDragMin, Math.min(aDragMax, (int) (aDragX + event.getX() - aTouchPoint.x)));

                    if (dragX != aDragX) {
                        aDragX = dragX;

                        BroadcastElement element = findFirstElementInBroadcastChannelByRow(aDragChannel);

                        if (element != null) {
                            invalidate(getScrollX(), element.top, getScrollX() + getWidth(), element.bottom);
                        } else {
                            invalidate(getScrollX(), aRowHeight * aDragChannel, getScrollX() + getWidth(), aRowHeight * (aDragChannel + 1));
                        }
                    }

                    aTouchPoint.set(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                break;
        }

        // While dragging, the superclass sees no events, so the list does not also scroll
        // vertically. Otherwise the superclass handles the event, but true is returned in both
        // cases.
        if (aDragging) {
            // Disable all Android-ScrollView-Ontouch behaviour
            return true;
        } else {
            super.onTouchEvent(event);
        }

        return true;
    }

    /**
     * First non-null element of the row, or null. onTouchEvent uses it to find the row's vertical
     * strip for repainting.
     */
    private BroadcastElement findFirstElementInBroadcastChannelByRow(int row) {
        if (aBroadcastChannels != null
            && aBroadcastChannels != EMPTY_CHANNELS
            && aBroadcastChannels.length >= row
            && aBroadcastChannels[row] != null
            && aBroadcastChannels[row].length != 0
        ) {
            for (BroadcastElement element : aBroadcastChannels[row]) {
                if (element != null) {
                    return element;
                }
            }
        }

        return null;
    }

    /**
     * Ignores the same data instance. Otherwise it moves the load-direction adapter from the old
     * data to the new, drops any pending time scroll, and enables the paging touch slop only for
     * current/next data.
     */
    @Override
    public void setData(BroadcastDataNG data) {
        if (aData == data) {
            return;
        }

        if (aData != null) {
            aData.setLoadDirectionAdapter(null);
        }

        aLocalScrollToTime = -1;

        super.setData(data);

        if (data != null) {
            data.setLoadDirectionAdapter(this);

            setUsePagingTouchSlop(data.type == BroadcastDataNG.TYPE_CURRENT_NEXT);
        } else {
            setUsePagingTouchSlop(false);
        }
    }

    /**
     * Index of the top visible row for current/next data. For example, scrollY 1000 with
     * aRowHeight 200 gives 5. Masking with 0x7fffffff clears the sign bit. Other data returns 0.
     */
    @Override
    public int calulateLoadDirection(BroadcastDataNG data) {
        return aData == data && data.type == BroadcastDataNG.TYPE_CURRENT_NEXT
                ? getScrollY() / aRowHeight & 0x7fffffff
                : 0;
    }

    /**
     * Image drawables trigger a full invalidate, because their tile bounds are tile-local and do
     * not match view coordinates.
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
     * Discards every tile image before the superclass discards its state, then asks the shared
     * ImageHandler to trim its cache.
     */
    @Override
    void discard() {
        for (int c = 0; c < aBroadcastChannels.length; c++) {
            // Kanaele
            BroadcastElement[] element = aBroadcastChannels[c];

            if (element != null) {
                for (int i = 0; i < element.length; i++) {
                    // Broadcasts
                    if (element[i] != null && element[i].drawable instanceof ImageHandler.ImageDrawable) {
                        ((ImageHandler.ImageDrawable) element[i].drawable).discard();
                    }
                }
            }
        }

        super.discard();

        ImageHandler.getInstance(getContext()).trim();
    }

    /**
     * True while a visible row has no elements yet. For example, scrollY 1000, height 800 and
     * aRowHeight 200 check rows 5..8. Single-station data is loading until element slot 0 exists.
     */
    @Override
    public boolean hasSurfaceLoadingElements() {
        if (aData == null || aBroadcastChannels == null) {
            return false;
        } else if (aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION) {
            if (aData.rows.length > 0) {
                return aBroadcastChannels[0] == null;
            } else {
                return false;
            }
        } else {
            aRect.left = getScrollX();
            aRect.top = getScrollY();
            aRect.right = aRect.left + getWidth();
            aRect.bottom = aRect.top + getHeight();

            for (int rows = Math.min(aRect.bottom / aRowHeight + (aRect.bottom % aRowHeight != 0 ? 1 : 0), aBroadcastChannels.length), c = Math.max(0, aRect.top / aRowHeight); c < rows; c++) {
                // Kanaele
                if (aBroadcastChannels[c] == null) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Reapplies the global parameters with the scaled flag after the superclass has updated its
     * scaled values.
     */
    @Override
    protected void updateGlobalScaledValues() {
        super.updateGlobalScaledValues();

        setGlobalParams(getContext(), true);
    }

    /**
     * Top of a row taken from the bottom table built by relayout. An empty row (-1) uses the next
     * row's top, recursively. Example: with [200, 500, -1, 700] and aRowHeight 200, row 1 gives
     * 300 and row 2 gives 500. Without a table, it returns row * aRowHeight.
     */
    private int getRowTop(int row) {
        if (row == 0) {
            return 0;
        }

        if (aBroadcastBottomPos == null || aBroadcastBottomPos.length - 1 < row) {
            return row * aRowHeight;
        }

        return aBroadcastBottomPos[row] == -1 ? getRowTop(row + 1) : aBroadcastBottomPos[row] - aRowHeight;
    }
}
