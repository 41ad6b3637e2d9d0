/*
 * Draws the highlight broadcasts of the first data row as a vertically scrolling grid of image
 * tiles, with a text block on each tile, a colored day bar above each day's first row, and
 * optional header and footer ad views kept as child views. onLayout derives the column count and
 * width from the measured width and then calls reorder(), which flattens the broadcasts into one
 * BroadcastElement array. That array holds a header row of placeholders, padding cells so each day
 * starts a new row, and one footer element. onDraw, lookupElement, scrollToElement, invalidate and
 * getScrollMaxY all walk this array with the same row pitch, aRowHeight plus aSpacingVertical.
 * Vertical scrolling is mirrored with a sibling view: scrollTo forwards each position, and
 * remoteScrollTo maps the sibling's per-day position onto this grid's rows through cached height
 * and threshold tables, which are reset whenever the array is rebuilt.
 */
package de.evlator.klack.ui_tablet;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.app.AbstractKlackActivity;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ImageHandler;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.session.ListingAdsNG;
import de.evlator.klack.model.BroadcastImageHandlerTablet;
import de.evlator.klack.model.session.Session;
import de.evlator.klack.ui.ISiblingRemoteScrollView;
import de.evlator.text.style.TextPaintSpan;
import de.evlator.ui.util.AttributeSetHelper;
import de.evlator.ui.util.GraphicUtils;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.TextLayoutHelper;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.CalendarUtil;
import de.evlator.util.Helper;
import de.evlator.util.Log;
import de.jalvevia.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Acts as both ends of the sibling scroll link and as an ad state listener: a READY ad triggers a
 * new reorder so its measured height is placed into the header or footer rows.
 */
public class HighlightBroadcastViewTablet extends AbstractHighlightBroadcastViewTablet implements ISiblingRemoteScrollView, ListingAdsNG.IOnAdStateChangeListener {

    // =========================================================================
    // Konstanten
    // =========================================================================

    /**
     * <strong>Default</strong>-Schriftgröße.
     */
    private static final float DEFAULT_TEXT_SIZE = 14;

    /**
     * Upper bound of the column search in onLayout: the search accepts four columns whatever width
     * they get, so the grid never has more than four columns.
     */
    private static final int MAX_COLUMNS = 4;

    /**
     * Title size in dp; converted to pixels in the constructor and cached in aTitleSizeCached as
     * the unscaled base.
     */
    private static final float DEFAULT_TITLE_TEXT_SIZE = 16;

    /**
     * Day bar height in dp; setGlobalParams multiplies it by the scale factor before converting it
     * to aDayDividerHeight.
     */
    private static final int DEFAULT_DIVIDER_HEIGHT = 20;

    /**
     * Extra height in dp that the text backdrop reaches above the text block of a tile.
     */
    private static final int TEXT_BG_PADDING = 5;


    /**
     * Bit in BroadcastElement.flags set by reorder on the first broadcast of each day; onDraw uses
     * it to queue the day bar for that row.
     */
    protected static final int FLAG_NEW_DAY = 2;

    /**
     * Bit on the first element of the header row, whose layoutY carries the header ad height that
     * onDraw turns into the vertical offset.
     */
    protected static final int FLAG_IS_HEADER = 4;

    /**
     * Bit on the single trailing element that stands for the footer ad; it is never drawn as a
     * tile or invalidated.
     */
    protected static final int FLAG_IS_FOOTER = 8;

    /**
     * Bit on the remaining aColumnCount - 1 elements of the header row, so the header fills
     * exactly one grid row.
     */
    protected static final int FLAG_IS_HEADER_FOLLOW = 16;

    // =========================================================================
    // Attribute
    // =========================================================================

    private boolean aHasStartSpacer = false;

    /**
     * Both spacer switches are set to true in the constructor, so reorder always emits the header
     * row and the footer element.
     */
    private boolean aHasEndSpacer = false;

    /**
     * Counts one per enabled spacer (2 after construction); remoteScrollTo subtracts it from the
     * element count before dividing by the column count.
     */
    private int aSpacerIdxCorrection = 0;

    /**
     * Ziel der Scrolloperation.
     */
    private int aScrollToFinal = 0;

    /**
     * umgerechnete Höhen zu den Tagen.
     */
    private int[] aConvertedHeights = Helper.EMPTY_INT_ARRAY;

    /**
     * Schwellwerte zum Finden der anzuzeigenden Tag wenn gescrollt wird.
     */
    private int[] aDayThresholds = Helper.EMPTY_INT_ARRAY;

    /**
     * Anzahl an Elementen in einer Zeile
     */
    int aColumnCount = -1;

    /***
     * FarbenFelder
     */
    int aTextColor, aTextColorSec, aDividerColor, aTextBGColor, aDividerTextColor;

    /**
     * ID Color des Hintergrundes
     */
    int aBgColor;

    /**
     * Pixel height of each day bar, set in setGlobalParams.
     */
    private int aDayDividerHeight;

    /**
     * ColorDrawable in the divider color; it is drawn both as the full-width day bar and as the
     * small backdrop behind the time text of each tile.
     */
    private Drawable aDayDivider;

    /**
     * Paint for the date text inside the day bar, colored aDividerTextColor.
     */
    private TextPaint mDividerPaint;

    /**
     * Bold, larger paint wrapped by mSpanTitle for the title part of a tile text.
     */
    private TextPaint mTitlePaint;

    /**
     * Header ad child created lazily by reorder through getAdView; its measured height shifts the
     * grid down in every coordinate calculation.
     */
    private View aHeaderAdView;

    /**
     * Footer ad child; reorder moves it below the last grid row with offsetTopAndBottom.
     */
    private View aFooterAdView;

    /**
     * Layout of the most recently drawn day bar title; it is rebuilt each time a bar is drawn.
     */
    private Layout aTextLayout;

    /**
     * Unscaled title size captured in the constructor, so setGlobalParams scales from the base
     * each time and repeated calls do not compound.
     */
    private float aTitleSizeCached;

    /**
     * Unscaled body text size, used like aTitleSizeCached.
     */
    private float aTextSizeCached;

    private int aImageBackground;

    /**
     * Pixel value of TEXT_BG_PADDING, added to the text backdrop height in onDraw.
     */
    private int aTextBgPadding;

    /**
     * Play icon drawn over tiles whose broadcast has a valid trailer, but only when the tile shows
     * its real image rather than a placeholder.
     */
    private final Drawable aVideoIcon;

    /**
     * Bold typeface span laid over the title range together with mSpanTitle in buildLayout.
     */
    private Object aSpanBold;

    /**
     * Paint for the time text; after the title paint has copied it, it is switched to the
     * secondary text color.
     */
    private TextPaint mTimePaint;

    // =========================================================================
    // Konstruktoren
    // =========================================================================

    public HighlightBroadcastViewTablet(Context aContext) {
        this(aContext, null);
    }

    public HighlightBroadcastViewTablet(Context aContext, AttributeSet aAttrs) {
        // The three-argument constructor receives the platform scroll view style as default style.
        this(aContext, aAttrs, android.R.attr.scrollViewStyle);
    }

    public HighlightBroadcastViewTablet(Context aContext, AttributeSet aAttrs, int aDefStyle) {
        super(aContext, aAttrs, aDefStyle);

        // Colors are first read from resources and overwritten below only when XML attributes are
        // supplied.
        Resources res = getResources();
        aTextColor = res.getColor(R.color.white);
        aTextColorSec = res.getColor(R.color.white);
        aDividerColor = res.getColor(R.color.tele_red_01);
        aTextBGColor = res.getColor(R.color.tele_highlight_text_background);
        aDividerTextColor = res.getColor(R.color.white);
        aImageBackground = res.getColor(R.color.tele_darkgray);
        // check for attributes from resource xml
        if (aAttrs != null) {
            // The helper collects the attribute ids, and indexOf maps each id to its index in the
            // returned TypedArray, so the reads below do not depend on a fixed index order.
            final AttributeSetHelper attrs = new AttributeSetHelper();
            attrs.add(R.attr.highlightTextColorPrime);
            attrs.add(R.attr.highlightTextColorSecondary);
            attrs.add(R.attr.highlightDividerColor);
            attrs.add(R.attr.highlightDividerTextColor);
            attrs.add(R.attr.highlightTextBackground);
            attrs.add(R.attr.highlightImageBackground);
            TypedArray a = attrs.obtainStyledAttributes(getContext(), aAttrs);
            aTextColor = a.getColor(attrs.indexOf(R.attr.highlightTextColorPrime), getResources().getColor(R.color.white));
            aTextColorSec = a.getColor(attrs.indexOf(R.attr.highlightTextColorSecondary), getResources().getColor(R.color.white));
            aDividerColor = a.getColor(attrs.indexOf(R.attr.highlightDividerColor), getResources().getColor(R.color.tele_red_01));
            aDividerTextColor = a.getColor(attrs.indexOf(R.attr.highlightDividerTextColor), getResources().getColor(R.color.white));
            aTextBGColor = a.getColor(attrs.indexOf(R.attr.highlightTextBackground), getResources().getColor(R.color.tele_highlight_text_background));
            aImageBackground = a.getColor(attrs.indexOf(R.attr.highlightImageBackground), getResources().getColor(R.color.tele_darkgray));
            // A TypedArray must be recycled after use.
            a.recycle();
        }

        // Theme font asset name; when it is null or empty, every paint falls back to the system
        // default typeface.
        String s_typeface = res.getString(R.string.themeFont);

        // Anlegen der Paintobjekte
        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

        // Abmaessungen vorberechnen
        mTextPaint.setTextSize(MetricUtil.dpToPx(DEFAULT_TEXT_SIZE, getContext()));
        // The divider and time paints copy the text paint's flags and size before the typefaces
        // are assigned.
        mDividerPaint = new TextPaint(mTextPaint);
        mTimePaint = new TextPaint(mTextPaint);

        if ((s_typeface != null) && (s_typeface.length() > 0)) {
            mTextPaint.setTypeface(TypefaceCache.getAssetTypeface(getContext(), s_typeface, Typeface.NORMAL));
            mTimePaint.setTypeface(TypefaceCache.getAssetTypeface(getContext(), s_typeface, Typeface.NORMAL));
            mDividerPaint.setTypeface(TypefaceCache.getAssetTypeface(getContext(), s_typeface, Typeface.NORMAL));
        } else {
            mTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            mTimePaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            mDividerPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }
        mTextPaint.setColor(aTextColor);
        mDividerPaint.setColor(aDividerTextColor);
        mTimePaint.setColor(aTextColor);

        mSpanTime = new TextPaintSpan(mTimePaint);

        // The title paint copies the time paint while it still has the primary text color, then
        // gets a bold face and the larger title size.
        mTitlePaint = new TextPaint(mTimePaint);
        if ((s_typeface != null) && (s_typeface.length() > 0)) {
            mTitlePaint.setTypeface(TypefaceCache.getAssetTypeface(getContext(), s_typeface, Typeface.BOLD));
        } else {
            mTitlePaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }

        mTitlePaint.setTextSize(MetricUtil.dpToPx(DEFAULT_TITLE_TEXT_SIZE, getContext()));

        mSpanTitle = new TypefaceSpan(mTitlePaint);
        aVideoIcon = AppCompatResources.getDrawable(aContext, R.drawable.ic_play_small);

        // Horizontal text padding; buildLayout subtracts it twice from the column width to get the
        // wrap width.
        aPadText = MetricUtil.dpToPx(10, getContext());

        if ((s_typeface != null) && (s_typeface.length() > 0)) {
            aSpanBold = new de.evlator.text.style.TypefaceSpan(TypefaceCache.getAssetTypeface(getContext(), s_typeface, Typeface.BOLD));
        } else {
            aSpanBold = new de.evlator.text.style.TypefaceSpan(Typeface.defaultFromStyle(Typeface.BOLD));
        }
        aTextBgPadding = MetricUtil.dpToPx(TEXT_BG_PADDING, aContext);

        // kein Overscrolling
        setOverScrollMode(OVER_SCROLL_NEVER);

        // Both spacers are always enabled here, which makes the header row and the footer element
        // part of every reorder result.
        aHasEndSpacer = true;
        aHasStartSpacer = true;

        aSpacerIdxCorrection = 0;
        if (aHasEndSpacer) {
            aSpacerIdxCorrection++;
        }

        if (aHasStartSpacer) {
            aSpacerIdxCorrection++;
        }

        // The day bar color is fixed at construction from aDividerColor.
        aDayDivider = new ColorDrawable(aDividerColor);

        // Set only after mTitlePaint was copied, so titles keep the primary color while time text
        // uses the secondary one.
        mTimePaint.setColor(aTextColorSec);

        // Backdrop drawn behind each tile's text block in the text background color.
        aElementForeground = new ColorDrawable(aTextBGColor);

        // These base sizes must be taken before any global scaling below, since setGlobalParams
        // multiplies them.
        aTitleSizeCached = mTitlePaint.getTextSize();
        aTextSizeCached = mTextPaint.getTextSize();

        // globale Scale-Faktoren beruecksichtigen ...
        if (aGlobalScaleAware) {
            // ... per Scale-Faktoren
            updateGlobalScaledValues();
        } else {
            // ... per statischen Scaling
            setGlobalParams(aContext, false);
        }

        // Holds a color resource id, not a color value; onDraw resolves it for each tile it fills.
        aBgColor = R.color.black;

        // If the theme query fails, the dark default of black is kept.
        try {
            if (!AbstractApplication.isDarkTheme()) {
                aBgColor = R.color.white;
            }
        } catch (Throwable oops) {
            // ignorieren, Standardfarbe bleibt
        }

        this.setDontLimitChildren(true);
    }

    // =========================================================================
    // Instanzmethoden
    // =========================================================================

    @Override
    protected void setGlobalParams(Context context, boolean pixels) {
        // Rebuilds every paint and span, because text sizes depend on the scale. With pixels true
        // the cached base sizes are multiplied by aGlobalScale, otherwise by 1; for example, a 28
        // px base with scale 1.5 becomes 42 px.
        super.setGlobalParams(context, pixels);
        String s_typeface;
        float scale = 1.0f;

        // Einheiten umrechnen ?
        if (pixels) {
            scale = aGlobalScale;
        }

        s_typeface = context.getResources().getString(R.string.themeFont);

        // Anlegen der Paintobjekte
        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

        // Abmaessungen vorberechnen
        mTextPaint.setTextSize(aTextSizeCached * scale);
        mDividerPaint = new TextPaint(mTextPaint);
        mTimePaint = new TextPaint(mTextPaint);

        if ((s_typeface != null) && (s_typeface.length() > 0)) {
            mTextPaint.setTypeface(TypefaceCache.getAssetTypeface(getContext(), s_typeface, Typeface.NORMAL));
            mTimePaint.setTypeface(TypefaceCache.getAssetTypeface(getContext(), s_typeface, Typeface.NORMAL));
            mDividerPaint.setTypeface(TypefaceCache.getAssetTypeface(getContext(), s_typeface, Typeface.NORMAL));
        } else {
            mTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            mTimePaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            mDividerPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }
        mTextPaint.setColor(aTextColor);
        mDividerPaint.setColor(aDividerTextColor);
        mTimePaint.setColor(aTextColor);

        mSpanTime = new TextPaintSpan(mTimePaint);

        mTitlePaint = new TextPaint(mTimePaint);
        if ((s_typeface != null) && (s_typeface.length() > 0)) {
            mTitlePaint.setTypeface(TypefaceCache.getAssetTypeface(getContext(), s_typeface, Typeface.BOLD));
        } else {
            mTitlePaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }

        mTitlePaint.setTextSize(aTitleSizeCached * scale);
        mSpanTitle = new TypefaceSpan(mTitlePaint);

        aTextBgPadding = MetricUtil.dpToPx(TEXT_BG_PADDING, context);

        mTimePaint.setColor(aTextColorSec);

        // The divider height is scaled in dp before conversion, so it grows with the same factor
        // as the text.
        aDayDividerHeight = MetricUtil.dpToPx(DEFAULT_DIVIDER_HEIGHT * scale, getContext());
        // Restores default cell sizes; onLayout later overwrites the column width with the value
        // that fits the view width.
        aColumnWidth = aDefaultColumnWidth;
        aRowHeight = aDefaultRowHeight;
    }

    /**
     * Maps a touch point to a broadcast by converting it into grid cell coordinates, and fills
     * aTarget with the broadcast index and id. It returns false for padding cells, header cells
     * and points outside the grid.
     */
    @Override
    protected boolean lookupElement(final PointF aPoint, final BroadcastMarker aTarget) {
        // Works only in the single-channel layout that reorder produces, with a non-empty element
        // array and data.
        if ((aBroadcastChannels.length == 1) && (aBroadcastChannels[0] != null) && (aBroadcastChannels[0].length > 0) && (aData != null) && (aData.rows[0] != null)) {
            BroadcastElement[] bes = aBroadcastChannels[0];
            // The touch y is reduced by the header ad height, so the first broadcast row starts at
            // the ad's bottom edge.
            int header = 0;
            if (aHeaderAdView != null && aHeaderAdView.getMeasuredHeight() > 0) {
                header = aHeaderAdView.getMeasuredHeight();
            }
            // idxOffset counts the aColumnCount header placeholders plus the one footer element;
            // len is what remains for broadcast and padding cells.
            int idxOffset = 0;
            if (aHasStartSpacer) {
                idxOffset += aColumnCount;
            }

            if (aHasEndSpacer) {
                idxOffset += 1;
            }

            int len = bes.length - idxOffset;

            int px = (int) aPoint.x + getScrollX();
            int py = (int) aPoint.y + getScrollY() - header;
            // Number of content rows, rounded up; for example, 4 columns and 14 elements give len
            // 14 - 5 = 9 and 3 rows.
            int elemCount = (len / aColumnCount) + ((len % aColumnCount) == 0 ? 0 : 1);
            // Each cell spans its size plus the trailing spacing, so a tap in a gap counts for the
            // cell before it.
            int cellY = py / (aRowHeight + aSpacingVertical);
            int cellX = px / (aColumnWidth + aSpacingHorizontal);
            if ((cellY >= 0) && (cellY < elemCount)) {
                if (((aRowHeight + aSpacingVertical) * cellY <= py) && (cellX >= 0) && (cellX < aColumnCount) && ((aColumnWidth + aSpacingHorizontal) * cellX <= px)) {
                    int currentPos = (cellY * aColumnCount + cellX);
                    // Without a header row the cell index points straight into the array; with one
                    // it is shifted past the aColumnCount header elements.
                    if (!aHasStartSpacer) {
                        if (currentPos < len) {
                            // A layoutX of -1 marks a padding or spacer element; otherwise layoutX
                            // is the index into the row's broadcasts.
                            if (bes[currentPos].layoutX == -1) {
                                return false;
                            }
                            aTarget.broadcast = bes[currentPos].layoutX;
                            aTarget.broadcastId = aData.rows[0].broadcasts[aTarget.broadcast].id;
                            aTarget.channel = 0;
                            return true;
                        }
                    } else {
                        currentPos += aColumnCount;
                        if (currentPos < len + aColumnCount) {
                            if (bes[currentPos].layoutX == -1) {
                                return false;
                            }
                            aTarget.broadcast = bes[currentPos].layoutX;
                            aTarget.broadcastId = aData.rows[0].broadcasts[aTarget.broadcast].id;
                            aTarget.channel = 0;
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Scrolls the grid by the smallest amount that brings the marker's broadcast row fully into
     * view. The broadcast is looked up by id, because the marker keeps only the broadcast id.
     */
    @Override
    protected void scrollToElement(BroadcastMarker aMarker) {
        if (getWidth() > 0) {
            if ((aBroadcastChannels.length == 1) && (aBroadcastChannels[0] != null) && (aBroadcastChannels[0].length > 0) && (aData != null) && (aData.rows[0] != null)) {
                BroadcastNG[] bcs = aData.rows[0].broadcasts;
                // Only the first element whose broadcast id matches is considered; the loop breaks
                // after it whether or not the marker fits.
                for (int idx = 0; idx < aBroadcastChannels[0].length; idx++) {
                    // als Sprungmarke wird nur die Sendungs-ID gehalten
                    if ((aBroadcastChannels[0][idx].layoutX < 0) || (bcs[aBroadcastChannels[0][idx].layoutX].id != aMarker.broadcastId)) {
                        continue;
                    }

                    // aRect is set to the currently visible area in content coordinates.
                    if (aMarker.fits(this, aBroadcastChannels)) {
                        aRect.left = 0;
                        aRect.top = getScrollY();
                        aRect.right = getWidth();
                        aRect.bottom = aRect.top + getHeight();

                        // The header elements are removed before the row is computed.
                        if (aHasStartSpacer) {
                            // Removing the header elements from the index makes idx / aColumnCount
                            // the broadcast row number; for example, with 3 columns, element 7
                            // becomes 4, which is row 1.
                            idx -= aColumnCount;
                        }

                        int yOffset = ((aRowHeight + aSpacingVertical) * (idx / aColumnCount));

                        // The header ad sits above the first row, so its height shifts every row
                        // down.
                        if (aHeaderAdView != null) {
                            yOffset += aHeaderAdView.getMeasuredHeight();
                        }

                        int yOffsetMax = yOffset + aRowHeight + aSpacingVertical;
                        // If the row is already fully visible nothing moves. Otherwise the view is
                        // aligned to the row's top edge when the row lies above, or to its bottom
                        // edge when it lies below.
                        if (!aRect.contains(0, yOffset, getWidth(), yOffsetMax)) {
                            // moeglichst geringe Verschiebung
                            if (aRect.top > yOffset) {
                                aRect.offsetTo(aRect.left, yOffset);
                            } else if (aRect.bottom < yOffsetMax) {
                                aRect.offsetTo(aRect.left, yOffsetMax - aRect.height());
                            }
                            buddyJumpScrollTo(0, aRect.top);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Redraws only the horizontal strip of the marker's row, and only when that strip intersects
     * the visible area.
     */
    @Override
    protected void invalidate(BroadcastMarker aMarker) {
        super.invalidate(aMarker);
        if (getWidth() > 0) {
            if ((aBroadcastChannels.length == 1) && (aBroadcastChannels[0] != null) && (aBroadcastChannels[0].length > 0) && (aData != null) && (aData.rows[0] != null)) {
                BroadcastNG[] bcs = aData.rows[0].broadcasts;
                for (int idx = 0; idx < aBroadcastChannels[0].length; idx++) {
                    // Header und Folgeelemente nicht
                    if (((aBroadcastChannels[0][idx].flags & FLAG_IS_HEADER) == FLAG_IS_HEADER) || ((aBroadcastChannels[0][idx].flags & FLAG_IS_HEADER_FOLLOW) == FLAG_IS_HEADER_FOLLOW) || (aBroadcastChannels[0][idx].layoutX < 0)) {
                        continue;
                    }

                    // Footer nicht, als Sprungmarke wird nur die Sendungs-ID gehalten
                    if (((aBroadcastChannels[0][idx].flags & FLAG_IS_FOOTER) != 0) || ((bcs[aBroadcastChannels[0][idx].layoutX].id != aMarker.broadcastId))) {
                        continue;
                    }

                    if (aMarker.fits(this, aBroadcastChannels)) {
                        aRect.left = 0;
                        aRect.top = getScrollY();
                        aRect.right = getWidth();
                        aRect.bottom = aRect.top + getHeight();

                        // header becomes the ad height minus one row pitch, because the index
                        // still counts the header row. This gives the same position as onDraw,
                        // which shifts content up by pitch minus ad height.
                        int header = 0;
                        if (aHasStartSpacer) {
                            if (aHeaderAdView != null && aHeaderAdView.getMeasuredHeight() > 0) {
                                header = aHeaderAdView.getMeasuredHeight();
                            }
                            // The header row is not drawn, as in onDraw.
                            header -= aRowHeight + aSpacingVertical;
                        }
                        int yOffset = header + ((aRowHeight + aSpacingVertical) * (idx / aColumnCount));
                        // The strip reaches one extra spacing below the row.
                        int yOffsetMax = yOffset + aRowHeight + aSpacingVertical + aSpacingVertical;
                        if (aRect.intersects(0, yOffset, getWidth(), yOffsetMax)) {
                            invalidate(0, yOffset, getWidth(), yOffsetMax);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Accepts only null or full highlight data; other data types are ignored and leave the view
     * unchanged.
     */
    @Override
    public void setData(BroadcastDataNG aData) {
        if ((aData == null) || (aData.type == BroadcastDataNG.TYPE_HIGHLIGHTS_FULL)) {
            // Ads are destroyed only when the data object itself changes, so setting the same
            // object again keeps the loaded ads.
            if (this.aData != aData) {
                clearAds();
            }
            super.setData(aData);
            // Resetting to the shared empty sentinel makes remoteScrollTo rebuild its mapping for
            // the new data.
            aConvertedHeights = Helper.EMPTY_INT_ARRAY;
            aDayThresholds = Helper.EMPTY_INT_ARRAY;
            invalidate();
        }
    }

    @Override
    public void onBroadcastDataUpdate(BroadcastDataNG aData) {
        super.onBroadcastDataUpdate(aData);
        // Rebuilds the elements only when the update is for the shown data and a layout has
        // already been built by reorder.
        if ((this.aData == aData) && (aBroadcastChannels != EMPTY_CHANNELS)) {
            reorder();
        }
    }

    /**
     * Rebuilds aBroadcastChannels from row 0 of the data. It depends on aColumnCount from onLayout
     * and on the ad heights measured in onMeasure, and it is synchronized because it can run from
     * several callbacks.
     */
    protected synchronized void reorder() {
        if (aData != null) {
            BroadcastChannelNG cur = aData.rows[0];
            // Ad heights count only once the ad view has been measured with a height above zero;
            // before that they are treated as 0.
            int footer = 0;
            if (aFooterAdView != null && aFooterAdView.getMeasuredHeight() > 0) {
                footer = aFooterAdView.getMeasuredHeight();
            }
            int header = 0;
            if (aHeaderAdView != null && aHeaderAdView.getMeasuredHeight() > 0) {
                header = aHeaderAdView.getMeasuredHeight();
            }
            if ((cur != null) && (cur.broadcasts != null)) {
                ArrayList<BroadcastElement> els = new ArrayList<>();
                int padCount = 0;

                // The header row is one FLAG_IS_HEADER element carrying the header height in
                // layoutY, followed by aColumnCount - 1 FLAG_IS_HEADER_FOLLOW elements, so it
                // fills exactly one row.
                if (aHasStartSpacer) {
                    // Vorabstands-element
                    BroadcastElement be = new BroadcastElement();
                    // muss -1 beim Start(bzw. in die vor Klack Tagen) sein
                    be.layoutX = -1;
                    be.layoutY = header;
                    be.flags |= FLAG_IS_HEADER;
                    els.add(be);
                    if (aHeaderAdView == null) {
                        // erstes inserieren
                        aHeaderAdView = getAdView(false);
                    }

                    if (aColumnCount > 1) {
                        for (int idx = 1; idx < aColumnCount; idx++) {
                            // Vorabstands-element
                            be = new BroadcastElement();
                            // muss -1 beim Start(bzw. in die vor Klack Tagen) sein
                            be.layoutX = -1;
                            be.layoutY = header;
                            be.flags |= FLAG_IS_HEADER_FOLLOW;
                            els.add(be);
                        }
                    }
                    // padCount excludes the header row from the modulo checks below, so row
                    // filling starts at column 0 after it.
                    padCount += aColumnCount;
                }

                // -1 marks that no day has been seen yet, so the first broadcast always starts a
                // day.
                int last = -1;
                for (int idx = 0; idx < cur.broadcasts.length; idx++) {
                    BroadcastNG bc = cur.broadcasts[idx];
                    int day;
                    boolean isNewDay = false;
                    if (last == -1) {
                        last = CalendarUtil.getDayTimeForHighlights(bc.time);
                        day = last;
                        isNewDay = true;
                    } else {
                        day = CalendarUtil.getDayTimeForHighlights(bc.time);
                        if (last != day) {
                            // When the day changes, padding cells with layoutX and layoutY -1 fill
                            // the current row. For example, with 3 columns and 4 broadcasts on day
                            // one, 2 padding cells are added, and day two starts at position 6,
                            // the first column of row 2.
                            while ((((els.size() - padCount) % aColumnCount) != 0)) {
                                // auffuellung in eine Reihe am Ende
                                BroadcastElement be = new BroadcastElement();
                                // muss -1 beim Start(bzw. in die vor Klack Tagen) sein
                                be.layoutY = -1;
                                be.layoutX = -1;
                                els.add(be);
                            }
                            isNewDay = true;
                        }
                        last = day;
                    }
                    // Broadcast cells store their broadcast index in layoutX and 1 in layoutY,
                    // which keeps them apart from padding cells, whose layoutY is -1, in onDraw.
                    BroadcastElement be = new BroadcastElement();
                    be.layoutX = idx;
                    be.layoutY = 1;
                    els.add(be);
                    if (isNewDay) {
                        be.flags |= FLAG_NEW_DAY;
                    }
                }

                // The last day's row is padded too, so the footer element always starts a new row.
                while ((((els.size() - padCount) % aColumnCount) != 0)) {
                    // auffuellung in eine Reihe am Ende
                    BroadcastElement be = new BroadcastElement();
                    // muss -1 beim Start(bzw. in die vor Klack Tagen) sein
                    be.layoutY = -1;
                    be.layoutX = -1;
                    els.add(be);
                }
                // A single footer element follows the grid, with the footer height in layoutY.
                if (aHasEndSpacer) {
                    BroadcastElement be = new BroadcastElement();
                    be.layoutX = -1;
                    be.layoutY = footer;
                    be.flags |= FLAG_IS_FOOTER;
                    els.add(be);
                    if (aFooterAdView == null) {
                        aFooterAdView = getAdView(true);
                    }
                    if (aFooterAdView != null && aFooterAdView.getMeasuredHeight() > 0) {
                        // Kopfelemente und Fusselement nicht mitzaehlen
                        int headerElements = aHasStartSpacer ? 1 + aColumnCount : 1;

                        // Number of content rows times the row pitch; for example, 3 columns and
                        // 10 elements give (10 - 4) / 3 = 2 rows, and the footer goes 2 pitches
                        // below the header ad.
                        int footerOffset = ((els.size() - headerElements) / aColumnCount) * (aRowHeight + aSpacingVertical);
                        int newTop = header + footerOffset;
                        // The footer is moved by the difference to its new top, only when that top
                        // changes; onLayout keeps the moved position.
                        if (aFooterAdView.getTop() != newTop) {
                            int offset = newTop - aFooterAdView.getTop();
                            aFooterAdView.offsetTopAndBottom(offset);
                        }
                    }
                }
                BroadcastElement[] arr = new BroadcastElement[els.size()];
                els.toArray(arr);
                // The layout is always a single channel; the whole array is replaced, so earlier
                // per-element drawables and layouts are not carried over.
                aBroadcastChannels = new BroadcastElement[][] {arr};
                // The scroll mapping in remoteScrollTo depends on the element count, so it is
                // reset here.
                aConvertedHeights = Helper.EMPTY_INT_ARRAY;
                aDayThresholds = Helper.EMPTY_INT_ARRAY;
            }
        }
    }

    @Override
    public void invalidateDrawable(Drawable aDrawable) {
        // Image drawables from the image handler get this view as callback in onDraw; any change
        // to them repaints the whole view.
        if (aDrawable instanceof ImageHandler.ImageDrawable) {
            invalidate();
        } else {
            super.invalidateDrawable(aDrawable);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children, which are only ad views, are laid out at their current left and top with their
        // measured size, so the offset that reorder applied to the footer is kept.
        super.onLayout(changed, l, t, r, b);
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                final int childLeft = child.getLeft();
                final int childTop = child.getTop();
                child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
            }
        }

        // ermitteln mit wievielen Elementen die Sendung darzustellen ist
        final int maxColWidth = MetricUtil.dpToPx(300, getContext());
        int colCount = -1;
        int colWidth = -1;
        int colSpace = -1;
        int spaceWidth = MetricUtil.dpToPx(10, getContext());

        for (int i = 1; colCount < 1; i++) {
            colWidth = (getMeasuredWidth() - (i - 1) * spaceWidth) / i;
            if (((colWidth >= maxColWidth) || (colWidth <= 0)) && (i != MAX_COLUMNS)) {
                continue;
            }

            colCount = i;

            // Recomputes the gap so that the columns plus gaps fill the width exactly, shrinking
            // the column by 1 px until nothing is left over. For example, 4 × 242 leaves 2 px,
            // while 4 × 241 with 12 px gaps fills 1000 px. Each step changes the remainder by i,
            // so the loop ends within i - 1 steps.
            if (i > 1) {
                colSpace = (getMeasuredWidth() - i * colWidth) / (i - 1);
                int wastedSpace = getMeasuredWidth() - i * colWidth - (i - 1) * colSpace;
                while (wastedSpace != 0) {
                    colWidth--;
                    colSpace = (getMeasuredWidth() - i * colWidth) / (i - 1);
                    wastedSpace = getMeasuredWidth() - i * colWidth - (i - 1) * colSpace;
                }
            }
        }
        aColumnWidth = colWidth;
        aColumnCount = colCount;
        aSpacingHorizontal = colSpace;

        // The element array depends on the column count, so it is rebuilt on every layout pass.
        reorder();
    }

    /**
     * Horizontal scrolling is disabled; the grid always spans the view width.
     */
    @Override
    protected int getScrollMaxX() {
        // nicht moeglich
        return 0;
    }

    /**
     * Content height minus view height. Content rows are counted without the header row and the
     * footer element, one trailing spacing is removed, and the ad heights are added. It can be
     * negative when the content is shorter than the view.
     */
    @Override
    protected int getScrollMaxY() {
        if ((aBroadcastChannels != null) && (aBroadcastChannels.length == 1) && (aBroadcastChannels[0] != null)) {
            if (aColumnCount <= 0) {
                return 0;
            }

            int len = aBroadcastChannels[0].length;

            int footHeigth = 0;
            int headHeigth = 0;
            if (aHasEndSpacer) {
                len--;
                if (aFooterAdView != null && aFooterAdView.getMeasuredHeight() > 0) {
                    footHeigth = aFooterAdView.getMeasuredHeight();
                }
            }

            if (aHasStartSpacer) {
                if (aHeaderAdView != null && aHeaderAdView.getMeasuredHeight() > 0) {
                    headHeigth = aHeaderAdView.getMeasuredHeight();
                }
                len -= aColumnCount;
            }
            // Example: 4 columns and 13 elements leave 8 cells, which is 2 rows. With pitch 300,
            // height 500, spacing 20 and a 100 px header ad, the result is 600 - 500 - 20 + 100 =
            // 180.
            return ((len / aColumnCount) + ((len % aColumnCount) == 0 ? 0 : 1)) * (aRowHeight + aSpacingVertical) - getHeight() - aSpacingVertical + footHeigth + headHeigth;
        }
        return 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (getWidth() <= 0) {
            return;
        }

        // Drawing requires the single-channel element array and a first data row.
        if ((aData == null) || (aData.rows.length <= 0) || (aData.rows[0] == null) || (aBroadcastChannels.length != 1) || (aBroadcastChannels[0] == null)) {
            return;
        }
        // The clip bounds are kept in aRect to skip tiles outside the dirty area.
        canvas.getClipBounds(aRect);

        BroadcastElement[] bes = aBroadcastChannels[0];
        BroadcastNG[] bcs = aData.rows[0].broadcasts;
        int alpha;
        int verticalOffset = 0;

        final boolean isFlinging = isFlinging();
        // The header row occupies one row pitch in the element index but only the ad height on
        // screen, so all rows are shifted up by pitch minus ad height. For example, pitch 300 and
        // a 120 px ad give an offset of 180, so row 1 is drawn at y 120. Without an ad height, the
        // whole header row is removed.
        boolean hasHeader = (bes[0].flags & FLAG_IS_HEADER) != 0;
        boolean hasHeaderHeight = (bes[0].flags & FLAG_IS_HEADER) != 0 && bes[0].layoutY > 0;
        if (hasHeader) {
            if (hasHeaderHeight) {
                verticalOffset = getRowHeight() - bes[0].layoutY;
            } else {
                //footerverschiebung
                verticalOffset = getRowHeight();
            }
        }

        final int columnCount = aColumnCount;
        final int spaceHorz = aSpacingHorizontal;

        int axisY = 0;
        int axisT = 0;
        int elemCount = (bes.length / columnCount) + ((bes.length % columnCount) == 0 ? 0 : 1);
        // Anzahl der bisherigen Elemente ohne Sendung (Kopf, Auffuellung, Fuss)
        int skipped = 0;
        int truePos;
        boolean dayDivHasData = false;
        int oldday = -1;

        for (int yPos = 0; yPos < elemCount; yPos++, axisY += (aRowHeight + aSpacingVertical)) {
            truePos = yPos * columnCount;
            if (truePos >= bes.length) {
                break;
            }
            for (int xPos = 0; xPos < columnCount; xPos++) {
                if (truePos >= bes.length) {
                    break;
                }
                BroadcastElement be = bes[truePos];
                // Header row cells are neither filled nor drawn.
                if (((be.flags & FLAG_IS_HEADER) == FLAG_IS_HEADER) || ((be.flags & FLAG_IS_HEADER_FOLLOW) == FLAG_IS_HEADER_FOLLOW)) {
                    skipped++;
                    truePos++;
                    continue;
                }
                // Each non-header cell, padding included, is first filled with the theme
                // background, clipped to the cell.
                canvas.save();

                canvas.clipRect((aColumnWidth + spaceHorz) * xPos, (aRowHeight + aSpacingVertical) * yPos - verticalOffset, (aColumnWidth + spaceHorz) * xPos + aColumnWidth,
                        (aRowHeight + aSpacingVertical) * yPos + aRowHeight - verticalOffset);
                canvas.drawColor(this.getContext().getResources().getColor(aBgColor));
                canvas.restore();
                // Padding cell: if a day bar is pending and this is the row's last column, the bar
                // is drawn across the full width in the gap above this row, with the date of the
                // day's first broadcast.
                if (be.layoutY == -1) {
                    if (dayDivHasData) {
                        if (xPos == columnCount - 1) {
                            dayDivHasData = false;
                            // hier der Tages-Header
                            canvas.save();
                            canvas.translate(0, axisY - aSpacingVertical - verticalOffset);
                            aDayDivider.setBounds(0, 0, getWidth(), aDayDividerHeight);
                            aDayDivider.draw(canvas);
                            final String title = CalendarUtil.formatDayDateSelection(getContext(), oldday, null);
                            aTextLayout = TextLayoutHelper.layout(title, mDividerPaint, getWidth(), aRowHeight, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);
                            if (aTextLayout != null) {
                                canvas.translate(10.0f, (aDayDividerHeight - aTextLayout.getHeight()) / 2);
                                aTextLayout.draw(canvas);
                            }
                            canvas.restore();
                        }
                    }
                    skipped++;
                    truePos++;
                    continue;
                }
                // Tiles outside the clip area are skipped, but truePos still advances so later
                // cells map to the right broadcasts.
                if (!this.aRect.intersects((aColumnWidth + spaceHorz) * xPos, axisY - verticalOffset, (aColumnWidth + spaceHorz) * xPos + aColumnWidth, axisY + aRowHeight - verticalOffset)) {
                    truePos++;
                    continue;
                }

                // und nu alles von links nach rechts

                // standard ausgangsposition
                canvas.save();
                canvas.translate((aColumnWidth + spaceHorz) * xPos, axisY - verticalOffset);

                // The footer element advances the counters only; the footer ad draws itself as a
                // child view.
                if ((be.flags & FLAG_IS_FOOTER) != 0) {
                    skipped++;
                    truePos++;
                    canvas.restore();
                    continue;
                }
                final BroadcastNG bc = bcs[truePos - skipped];
                // When channel filtering is on, tiles of channels missing from aFilterChannels are
                // drawn at alpha 63 instead of 255. binarySearch needs aFilterChannels to be
                // sorted.
                if (aFilterChannelsEnabled && (Arrays.binarySearch(aFilterChannels, bc.channelId) < 0)) {
                    alpha = 63;
                } else {
                    alpha = 255;
                }

                int[] states = EMPTY_STATE_SET;

                // die Bilder
                if (updateBroadcastDrawable(be, bc, isFlinging)) {
                    // erstmal zuweisen der Bilder bzw. einem Platzhalter
                    be.drawable.setBounds(0, 0, aColumnWidth, aRowHeight);
                    be.drawable.setCallback(this);
                }
                if (be.drawable != null) {
                    be.drawable.setAlpha(alpha);
                    be.drawable.draw(canvas);
                    // The play icon is left out on placeholder images, which carry
                    // FLAG_TEMPORARY_DRAWABLE.
                    if ((be.flags & FLAG_TEMPORARY_DRAWABLE) == 0  // kein platzhalter
                        && aVideoIcon != null && bc.hasValidTrailer()) {
                        // das Videopiktogramm
                        int w = be.drawable.getCurrent().getBounds().width();
                        int h = be.drawable.getBounds().height();

                        if (w > aColumnWidth) {
                            w = aColumnWidth;
                        }

                        if (h > aRowHeight) {
                            h = aRowHeight;
                        }

                        // The icon is scaled for a box a quarter of the image width wide and the
                        // image height high, then centered horizontally with its top at one third
                        // of the free height. For example, a 240 × 180 tile with a 40 px icon
                        // gives l 100 and t 46.
                        float scaleMax = GraphicUtils.measureScale(w / 4, h, aVideoIcon.getIntrinsicWidth(), aVideoIcon.getIntrinsicHeight());
                        int w2 = Math.round(aVideoIcon.getIntrinsicWidth() * scaleMax);
                        int h2 = Math.round(aVideoIcon.getIntrinsicHeight() * scaleMax);
                        int l = (aColumnWidth - w2) / 2;
                        int t = (aRowHeight - h2) / 3;
                        aVideoIcon.setBounds(l, t, l + w2, t + h2);
                        aVideoIcon.setAlpha(alpha);
                        aVideoIcon.draw(canvas);
                    }
                }

                // Text
                mTimePaint.setAlpha(alpha);
                mTitlePaint.setAlpha(alpha);
                mTextPaint.setAlpha(alpha);

                // Text layouts are built lazily. While flinging, at most two are built per pass
                // (axisT counts them), and later tiles without a layout show only their image
                // until a later pass.
                if (be.layout == null) {
                    // beim Fliegen nur wenige Layouts pro Durchlauf erstellen
                    if (isFlinging && axisT > 1) {
                        truePos++;
                        canvas.restore();
                        continue;
                    }
                    // erstellt die Description Layout
                    be.layout = buildLayout(be, bc, states);
                    axisT++;
                }
                // The backdrop is anchored to the tile bottom and is as tall as the text block
                // plus the text padding and aTextBgPadding.
                aElementForeground.setBounds(0, aRowHeight - (be.layout.getHeight() + aTextPad.bottom + aTextPad.top + aTextBgPadding), aColumnWidth, aRowHeight);
                aElementForeground.setAlpha(alpha);
                aElementForeground.draw(canvas);

                // TileOverlay
                if (aTileOverlay != null) {
                    aTileOverlay.setBounds(0, 0, aColumnWidth, aRowHeight);
                    aTileOverlay.setState(states);
                    aTileOverlay.draw(canvas);
                }
                // wenn neuer tag, Tages-Header vormerken
                if ((be.flags & FLAG_NEW_DAY) != 0) {
                    int time = bc.time;
                    dayDivHasData = true;
                    oldday = time;
                }

                if (dayDivHasData) {
                    if (xPos == columnCount - 1) {
                        dayDivHasData = false;
                        // hier der Tages-Header
                        canvas.save();
                        // The translation returns to x 0 and moves up by one spacing, so the bar
                        // lies in the gap above the current row.
                        canvas.translate(-((aColumnWidth + aSpacingHorizontal) * xPos), -aSpacingVertical);
                        aDayDivider.setBounds(0, 0, getWidth(), aDayDividerHeight);
                        aDayDivider.draw(canvas);
                        final String title = CalendarUtil.formatDayDateSelection(getContext(), oldday, null);
                        aTextLayout = TextLayoutHelper.layout(title, mDividerPaint, getWidth(), aRowHeight, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);
                        if (aTextLayout != null) {
                            canvas.translate(10.0f, (aDayDividerHeight - aTextLayout.getHeight()) / 2);
                            aTextLayout.draw(canvas);
                        }
                        canvas.restore();
                    }
                }

                // static layout
                canvas.translate(aTextPad.left, this.aRowHeight - aTextPad.bottom - be.layout.getHeight());
                // Hintergrund hinter der Uhrzeit
                float ts = mPaintTime.getTextSize();
                // hole die position des ersten chars
                int firstBasis = be.layout.getLineBaseline(0);
                float newLinePosY = firstBasis - ts;
                int endX = (int) be.layout.getPrimaryHorizontal(7);
                int tp = MetricUtil.dpToPx(2, getContext());
                int bp = MetricUtil.dpToPx(4, getContext());
                aDayDivider.setBounds(0, (int) newLinePosY - tp, endX, firstBasis + bp);
                aDayDivider.draw(canvas);

                be.layout.draw(canvas);
                truePos++;
                canvas.restore();
            }
        }
    }

    /**
     * Builds the tile text: time and title on one line, an optional subtitle line, a channel and
     * genre line, and an optional facts line. Each step is trimmed to a line limit, and an
     * ellipsis marks cut text.
     */
    private Layout buildLayout(BroadcastElement be, BroadcastNG bc, int[] states) {
        // ermittlung der verfuegbaren Breite
        final int colWidth = aColumnWidth - 2 * aPadText;
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // A DynamicLayout reflows whenever ssb changes, so temp.getLineCount() reflects each edit;
        // all the trimming loops below rely on this.
        Layout temp = new DynamicLayout(ssb, mTextPaint, colWidth, Layout.Alignment.ALIGN_NORMAL, 1, (getResources().getDisplayMetrics().density * 5), true);

        // The time is wrapped in spaces and given mSpanTime; the title follows after two spaces
        // with both title spans.
        ssb.append(' ').append(bc.getNormalizedTimeString()).append(' ');
        ssb.setSpan(mSpanTime, 0, ssb.length(), Spanned.SPAN_MARK_MARK);
        if (bc.title != null) {
            int s = ssb.length();
            ssb.append(' ').append(' ').append(bc.title);
            int e = ssb.length();
            ssb.setSpan(mSpanTitle, s, e, Spanned.SPAN_MARK_MARK);
            ssb.setSpan(aSpanBold, s, e, Spanned.SPAN_MARK_MARK);
        }

        // If time and title wrap, everything after the second line is deleted. The tail from
        // position s is then replaced by the ellipsis, starting one character earlier each pass,
        // until the text fits one line.
        if (temp.getLineCount() > 1) {
            // auf eine Zeile kuerzen
            int stop = temp.getLineEnd(1);
            int length = ssb.length();
            int s = stop - 1;
            ssb.delete(stop, length);
            while (temp.getLineCount() > 1) {
                ssb.replace(s, ssb.length(), TextLayoutHelper.ELLIPSIS_SEQ);
                s--;
            }
        }

        // The subtitle starts a new line and is trimmed the same way to keep the total at two
        // lines.
        boolean hasSub = bc.subTitle != null;
        if (hasSub) {
            ssb.append("\n");
            ssb.append(bc.subTitle);
            if (temp.getLineCount() > 2) {
                // auf zwei Zeilen kuerzen
                int stop = temp.getLineEnd(2);
                int length = ssb.length();
                int e = stop - 1;
                ssb.delete(stop, length);
                while (temp.getLineCount() > 2) {
                    ssb.replace(e, ssb.length(), TextLayoutHelper.ELLIPSIS_SEQ);
                    e--;
                }
            }
        }
        // Line budget up to and including the channel and genre line: 3 with a subtitle, otherwise
        // 2.
        int mustHaveLines = hasSub ? 3 : 2;
        Channel channel = Session.getChannelById(bc.channelId);
        if ((channel != null) && (channel.getName() != null)) {
            ssb.append("\n");
            ssb.append(channel.getName());
        }
        if (bc.genre != null) {
            ssb.append(' ').append(' ').append(bc.genre);
        }

        // Over budget, characters are deleted from the end of the last allowed line until the
        // budget holds. Then two more are dropped and the last two are replaced with the ellipsis.
        if (temp.getLineCount() > mustHaveLines) {
            // kuerzung findet hier statt
            int stop = temp.getLineEnd(mustHaveLines);
            int e = stop;
            while (temp.getLineCount() > mustHaveLines) {
                ssb.delete(e, ssb.length());
                e--;
            }

            ssb.delete(ssb.length() - 2, ssb.length());
            ssb.replace(ssb.length() - 2, ssb.length(), TextLayoutHelper.ELLIPSIS_SEQ);
        }

        // The facts line may add one more line beyond the budget.
        mustHaveLines++;

        // The facts line is added only for a positive rating or a live broadcast, the same test
        // addFactsToLayout applies.
        if (mapFactsHighlight(bc)) {
            ssb.append("\n");
            addFactsToLayout(temp, bc, ssb, colWidth);
            if (temp.getLineCount() > mustHaveLines) {
                int stop = temp.getLineEnd(mustHaveLines);
                int e = stop;
                while (temp.getLineCount() > mustHaveLines) {
                    ssb.delete(e, ssb.length());
                    e--;
                }
                ssb.delete(ssb.length() - 2, ssb.length());
            }
        }

        // An empty builder yields the shared aDummyLayout instead of temp.
        return (ssb.length() != 0 ? temp : aDummyLayout);
    }

    /**
     * Each element's drawable is dropped and its callback cleared, so released images no longer
     * invalidate this view; onDraw fetches new ones on the next pass.
     */
    @Override
    protected void clearImages() {
        super.clearImages();
        for (BroadcastElement[] bes : aBroadcastChannels) {
            if (bes == null) {
                continue;
            }
            for (BroadcastElement be : bes) {
                if (be.drawable != null) {
                    be.drawable.setCallback(null);
                    be.drawable = null;
                }
            }
        }
    }

    /**
     * Dropping the text layouts makes onDraw rebuild them with the current width and paints.
     */
    private void clearElements() {
        if (aBroadcastChannels != EMPTY_CHANNELS && (aBroadcastChannels[0] != null) && (aBroadcastChannels[0].length > 0)) {
            for (BroadcastElement be : aBroadcastChannels[0]) {
                be.layout = null;
            }
        }
    }

    /**
     * After a configuration change the images, text layouts and scroll mapping are discarded
     * before the elements are rebuilt.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        clearImages();
        clearElements();
        aConvertedHeights = Helper.EMPTY_INT_ARRAY;
        aDayThresholds = Helper.EMPTY_INT_ARRAY;

        reorder();
    }

    /**
     * Returns the row pitch, cell height plus vertical spacing, which onDraw also uses to offset
     * the header row.
     */
    @Override
    public int getRowHeight() {
        return aRowHeight + aSpacingVertical;
    }

    /**
     * This view has no per-day counts to offer a sibling, so it returns the shared empty array.
     */
    @Override
    public int[] getBroadcastsPerDayAsArray() {
        return Helper.EMPTY_INT_ARRAY;
    }

    @Override
    public void scrollTo(int x, int y) {
        // Every scroll, including those started by remoteScrollTo, is forwarded to the sibling
        // with this view's row pitch.
        super.scrollTo(x, y);
        siblingScrollTo(y);
    }

    private void siblingScrollTo(int y) {
        // The sibling is found by id; if it is missing or does not implement
        // ISiblingRemoteScrollView, nothing is forwarded.
        View otherView = ViewUtil.findSiblingViewById(this, R.id.rasterDayView);
        if (otherView != null && otherView instanceof ISiblingRemoteScrollView) {
            ((ISiblingRemoteScrollView) otherView).remoteScrollTo(y, aRowHeight + aSpacingVertical, this);
        }
    }

    /**
     * Converts a sibling scroll position into this grid's position. Each sibling day is split into
     * as many rows as it takes here, and y is interpolated inside the matching row.
     */
    @Override
    public void remoteScrollTo(int y, int totalHeight, ISiblingRemoteScrollView siblingView) {
        // Runs only once elements exist, and is skipped when both views are already at the top.
        if (aBroadcastChannels != EMPTY_CHANNELS && aBroadcastChannels[0] != null && (getScrollY() != 0 || y != 0)) {
            // A sibling at the top moves this view to the top directly, without using the mapping.
            if (y == 0) {
                aScrollToFinal = 0;
                scrollTo(getScrollX(), aScrollToFinal);
                return;
            }
            // minus 1 Pixel fuer den fall das aScrollToFinal auch 0 entspricht.
            final int editedY = y - 1;
            int oldScrollToFinal = this.aScrollToFinal;
            // The mapping is built lazily and cached until setData, reorder or
            // onConfigurationChanged resets both arrays to the empty sentinel. The test compares
            // identity with that sentinel, not
            // length.
            if ((aConvertedHeights == Helper.EMPTY_INT_ARRAY) || (aDayThresholds == Helper.EMPTY_INT_ARRAY)) {
                // Each table has one entry per grid row, derived from the element count minus the
                // spacer correction and divided by the column count.
                aConvertedHeights = new int[(aBroadcastChannels[0].length - aSpacerIdxCorrection) / aColumnCount];
                aDayThresholds = new int[(aBroadcastChannels[0].length - aSpacerIdxCorrection) / aColumnCount];
                int idx = 0;
                int[] dayCounts = siblingView.getBroadcastsPerDayAsArray();
                // Nachkommaanteil, der in die naechste Reihe uebertragen wird
                float carryOver = 0;
                // Each sibling day's count is rounded up to full rows, and the sibling height
                // totalHeight is spread evenly over those rows. carryOver keeps the fractional
                // rest, so the rows of a day sum to totalHeight; for example, 100 over 3 rows
                // gives 33, 33 and 34.
                for (int didx = 0; didx < dayCounts.length; didx++) {
                    int dayElements = dayCounts[didx];
                    // auf volle Reihen auffuellen
                    while ((dayElements % aColumnCount) != 0) {
                        dayElements++;
                    }
                    int dayHeight = dayElements / aColumnCount;
                    for (int cnt = 0; cnt < dayHeight; cnt++) {
                        float tempFloat = carryOver + (float) totalHeight / dayHeight;
                        aConvertedHeights[idx] = (int) tempFloat;
                        carryOver = tempFloat - aConvertedHeights[idx];
                        if (idx == 0) {
                            aDayThresholds[idx] = aConvertedHeights[idx];
                        } else {
                            // Thresholds are running sums of the converted heights; for example,
                            // heights 45 and 45 give thresholds 45 and 90.
                            aDayThresholds[idx] = aDayThresholds[idx - 1] + aConvertedHeights[idx];
                        }
                        idx++;
                    }
                }
            }
            // Finds the row whose threshold first exceeds y. Example: thresholds 45 and 90 with y
            // 61 give editedY 60, row 1, relative 15, and with pitch 300 a target of 300 + 300 ×
            // 15 / 45 = 400.
            int dayIndex = findDayIndexInThreshold(aDayThresholds, editedY);
            if (dayIndex != -1) {
                // relative Position innerhalb der gefundenen Reihe
                int relative = dayIndex != 0 ? editedY - aDayThresholds[dayIndex - 1] : editedY;
                // With relative 0 the float division gives infinity, so fromY becomes 0 and the
                // target is the row's top.
                float multInvert = (float) aConvertedHeights[dayIndex] / relative;

                float fromY = (aRowHeight + aSpacingVertical) / multInvert;

                // Rows are whole pitches, so the target is the row start plus the interpolated
                // part.
                aScrollToFinal = (int) fromY + (aRowHeight + aSpacingVertical) * dayIndex;
            } else {
                // y is last day
                aScrollToFinal = getScrollMaxY();
            }

            // Scrolls only when the target changes, which also leaves the sibling alone when
            // nothing moved.
            if (oldScrollToFinal != aScrollToFinal) {
                scrollTo(getScrollX(), aScrollToFinal);
            }
        }
    }

    /**
     * Linear search for the first threshold strictly greater than y; returns -1 when y is at or
     * past the last one.
     */
    private int findDayIndexInThreshold(int[] dayThresholds, int y) {
        for (int i = 0; i < dayThresholds.length; i++) {
            if (dayThresholds[i] > y) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getElementsPerRow() {
        // Returns the column count chosen in onLayout, which is -1 before the first layout.
        return aColumnCount;
    }

    /**
     * Appends the rating icon and then the live icon, each as a space carrying the icon span
     * followed by a plain space. It stops before an icon whose added width would push the total
     * past the line width minus 50.
     */
    private void addFactsToLayout(Layout aStaticLayout, BroadcastNG aBC, SpannableStringBuilder aSb, int aMaxLineWidth) {

        int maxfactswidth = 0;
        int offSet = aSb.length();
        if (aBC.rating > 0) {
            maxfactswidth += aFactsRatingSpan[aBC.rating].getScaledWidth();
            if (maxfactswidth > aMaxLineWidth - 50) {
                return;
            }
            aSb.append(" ");
            aSb.setSpan(aFactsRatingSpan[aBC.rating], offSet, offSet + 1, Spanned.SPAN_MARK_MARK);
            aSb.append(" ");

            // offSet tracks where the next icon character starts, so the live span covers only its
            // own space.
            offSet = aSb.length();
        }

        // live
        if ((aBC.flags & BroadcastNG.FLAG_IS_LIVE) != 0) {
            maxfactswidth += aFactsLiveSpan.getScaledWidth();
            if (maxfactswidth > aMaxLineWidth - 50) {
                return;
            }

            aSb.append(" ");
            aSb.setSpan(aFactsLiveSpan, offSet, offSet + 1, Spanned.SPAN_MARK_MARK);
            aSb.append(" ");
            offSet = aSb.length();
        }

    }

    /**
     * Decides whether buildLayout adds a facts line.
     */
    private boolean mapFactsHighlight(BroadcastNG aBC) {
        return (aBC.rating > 0) || ((aBC.flags & BroadcastNG.FLAG_IS_LIVE) != 0);
    }

    @Override
    protected void updateGlobalScaledValues() {
        super.updateGlobalScaledValues();
        // Rebuilds the paints in pixel mode, so the cached base sizes are multiplied by
        // aGlobalScale.
        setGlobalParams(getContext(), true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Children are measured with unspecified height, so the ad views report their natural
        // heights, which reorder, onDraw and the scroll code use as header and footer heights.
        measureChildren(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    /**
     * Each ad is destroyed, removed without requesting a new layout, and set to null, so the next
     * reorder creates new ones through getAdView.
     */
    @Override
    protected void clearAds() {
        if (aFooterAdView != null) {
            ListingAdsNG.destroy(aFooterAdView);
            removeViewInLayout(aFooterAdView);
            aFooterAdView = null;
        }
        if (aHeaderAdView != null) {
            ListingAdsNG.destroy(aHeaderAdView);
            removeViewInLayout(aHeaderAdView);
            aHeaderAdView = null;
        }
    }

    /**
     * Returns the existing header or footer ad, or asks the ad source for a new one. Footers pass
     * position 999 and headers 0, and the result is added as the last child. It returns null when
     * no ad source is set.
     */
    private View getAdView(boolean footer) {
        if (aListingAds == null) {
            return null;
        }
        View res = footer ? aFooterAdView : aHeaderAdView;
        if (res == null) {
            res = aListingAds.getViewNG(getContext(), footer ? 999 : 0, footer, ListingAdsNG.Placeholder.NONE, null, null);
            if (res != null) {
                addView(res, -1);
            }
        }
        // The result is written back even when it is null, so a failed request is retried on the
        // next reorder.
        if (footer) {
            aFooterAdView = res;
        } else {
            aHeaderAdView = res;
        }

        return res;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
    }

    @Override
    public void onAdStateChanged(ListingAdsNG.Container view, ListingAdsNG.State state) {
        // Only READY triggers work. The reorder is posted to the UI thread from a new worker
        // thread, which requires the context to be an AbstractKlackActivity.
        switch (state) {
        case READY:
            Log.d(this, "Ad ready to show, start recreate");
            new Thread() {
                @Override
                public void run() {
                    ((AbstractKlackActivity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reorder();
                        }
                    });
                }
            }.start();
            break;
        default:
            break;
        }

    }

    /**
     * Assigns the tile image and returns true whenever a new drawable was set. During a fling, a
     * generic placeholder flagged FLAG_TEMPORARY_DRAWABLE is used. Once the fling ends, a flagged
     * placeholder is replaced by the real image and the flag is cleared.
     */
    @Override
    protected boolean updateBroadcastDrawable(BroadcastElement aBroadcastElement, BroadcastNG aBroadcast, boolean aIsFlinging) {
        if (aBroadcastElement.drawable == null) {
            if (aIsFlinging) {
                aBroadcastElement.drawable = BroadcastImageHandlerTablet.getInstance(this).getGenericDrawable(aBroadcast);
                // als Platzhalter markieren
                aBroadcastElement.flags |= FLAG_TEMPORARY_DRAWABLE;
            } else {
                aBroadcastElement.drawable = BroadcastImageHandlerTablet.getInstance(this).getDrawable(aBroadcast, false, true);
            }
            return true;
        } else {
            if (!aIsFlinging && ((aBroadcastElement.flags & FLAG_TEMPORARY_DRAWABLE) == FLAG_TEMPORARY_DRAWABLE)) {
                aBroadcastElement.flags &= ~FLAG_TEMPORARY_DRAWABLE;
                aBroadcastElement.drawable = BroadcastImageHandlerTablet.getInstance(this).getDrawable(aBroadcast, false, true);
                return true;
            }
            return false;
        }
    }
}
