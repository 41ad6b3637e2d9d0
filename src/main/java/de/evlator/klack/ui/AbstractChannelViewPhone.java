/*
 * A scrolling layout base that holds broadcast data, one cached drawable per channel id, a text
 * paint, a divider and a grid size read from XML attributes. The constructor sets built-in
 * defaults, lets the attribute set override them, saves the result as the unscaled defaults and
 * then applies scale 1 through setGlobalParams. getChannelDrawable loads each channel's drawable
 * once, makes this view its callback and asks the subclass's updateBounds for bounds whenever they
 * are empty. setData and invalidateDrawables empty those bounds so they are computed again, and
 * detaching clears the callbacks and the cache.
 */
package de.evlator.klack.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.ui.ScrollBuddyLayout;
import de.evlator.ui.util.AttributeSetHelper;
import de.evlator.ui.util.MetricUtil;
import de.evlator.util.CalendarUtil;
import de.evlator.util.ShortSparseArray;
import de.jalvevia.R;

public abstract class AbstractChannelViewPhone extends ScrollBuddyLayout {

    protected BroadcastDataNG aData;

    protected Rect aRect = new Rect();

    /**
     * getChannelDrawable stores the drawable that the channel returns under the channel id,
     * storing it even when it is null.
     */
    protected ShortSparseArray<Drawable> aDrawables = new ShortSparseArray<Drawable>();

    protected Layout aTextLayout;

    /**
     * Stays -1 until setScrollTarget stores a start-of-day value.
     */
    protected int aScrollTarget = -1;

    protected int aMargin;

    protected int aColumnWidth;

    protected int aRowHeight;

    protected TextPaint aTextPaint;

    protected Drawable aDivider;

    /**
     * The four shift offsets come from custom attributes in pixels and stay 0 when an attribute is
     * absent or no attribute set is given.
     */
    protected int aShiftLeft;

    protected int aShiftTop;

    protected int aShiftRight;

    protected int aShiftBottom;

    /**
     * The divider corrections are the negated left and top padding of the divider drawable; they
     * stay 0 without a divider.
     */
    protected int aDividerHorizontalCorrection;

    protected int aDividerVerticalCorrection;

    protected int aDividerWidth;

    protected int aDividerHeight;

    /**
     * These are the values after attributes are applied and before scaling; setGlobalParams always
     * scales from them, so repeated calls do not compound.
     */
    protected float aDefaultTextSize;

    protected int aDefaultColumnWidth;

    protected int aDefaultRowHeight;

    /**
     * This size is in dp and is converted to pixels in the constructor.
     */
    private static final float DEFAULT_TEXT_SIZE = 10;

    public AbstractChannelViewPhone(Context pContext) {
        this(pContext, null);
    }

    public AbstractChannelViewPhone(Context pContext, AttributeSet pAttrSet) {
        this(pContext, pAttrSet, android.R.attr.scrollViewStyle);
    }

    public AbstractChannelViewPhone(Context pContext, AttributeSet pAttrSet, int pDefStyle) {
        super(pContext, pAttrSet, pDefStyle);

        // The margin is 5dp and the column is 178dp wide, and the row height copies the column
        // width, so cells are square unless attributes override them.
        aMargin = MetricUtil.dpToPx(5, getContext());
        aColumnWidth = MetricUtil.dpToPx(128 + 50, getContext());
        aRowHeight = aColumnWidth;

        aTextPaint = new TextPaint();
        aTextPaint.setTextSize(MetricUtil.dpToPx(DEFAULT_TEXT_SIZE, getContext()));
        aTextPaint.setTextAlign(Paint.Align.CENTER);
        aTextPaint.setAntiAlias(true);
        aTextPaint.setColor(getResources().getColor(R.color.black));

        if (pAttrSet != null) {
            AttributeSetHelper helper = new AttributeSetHelper(
                android.R.attr.columnWidth,
                android.R.attr.rowHeight,
                android.R.attr.textSize,
                android.R.attr.textStyle,
                android.R.attr.textColor,
                android.R.attr.divider,
                R.attr.shiftLeft,
                R.attr.shiftTop,
                R.attr.shiftRight,
                R.attr.shiftBottom
            );

            TypedArray ta = helper.obtainStyledAttributes(getContext(), pAttrSet);
            // Each attribute falls back to the value already set, and the float dimensions are
            // rounded to whole pixels.
            aColumnWidth = Math.round(ta.getDimension(helper.indexOf(android.R.attr.columnWidth), aColumnWidth));
            aRowHeight = Math.round(ta.getDimension(helper.indexOf(android.R.attr.rowHeight), aRowHeight));
            aTextPaint.setTextSize(ta.getDimension(helper.indexOf(android.R.attr.textSize), aTextPaint.getTextSize()));
            aTextPaint.setColor(ta.getColor(helper.indexOf(android.R.attr.textColor), aTextPaint.getColor()));
            // The textStyle flags choose one of the default typefaces; NORMAL is used when the
            // attribute is absent.
            aTextPaint.setTypeface(Typeface.defaultFromStyle(ta.getInt(helper.indexOf(android.R.attr.textStyle), Typeface.NORMAL)));

            aDivider = ta.getDrawable(helper.indexOf(android.R.attr.divider));

            aShiftLeft = ta.getDimensionPixelSize(helper.indexOf(R.attr.shiftLeft), 0);
            aShiftTop = ta.getDimensionPixelSize(helper.indexOf(R.attr.shiftTop), 0);
            aShiftRight = ta.getDimensionPixelSize(helper.indexOf(R.attr.shiftRight), 0);
            aShiftBottom = ta.getDimensionPixelSize(helper.indexOf(R.attr.shiftBottom), 0);

            ta.recycle();

            // The padding is negated, so a divider with a left padding of 3px gets a horizontal
            // correction of -3.
            if(aDivider != null) {
                Rect rect = new Rect();
                aDivider.getPadding(rect);
                aDividerHorizontalCorrection = - rect.left;
                aDividerVerticalCorrection = - rect.top;
                aDividerWidth = aDivider.getIntrinsicWidth();
                aDividerHeight = aDivider.getIntrinsicHeight();
            }

            // Drawing is switched on only in this branch, when an attribute set is given.
            setWillNotDraw(false);
        }

        // The defaults are saved after the attribute overrides so that scaling starts from the XML
        // values.
        aDefaultTextSize = aTextPaint.getTextSize();
        aDefaultColumnWidth = aColumnWidth;
        aDefaultRowHeight = aRowHeight;

        setGlobalParams(pContext, false);
    }

    /**
     * Scale is 1 unless pScaling. Only text size and row height are scaled; for example, default
     * row 178px at scale 1.5 gives 267px.
     */
    protected void setGlobalParams(Context pContext, boolean pScaling) {
        final float scale = pScaling ? aGlobalScale : 1;

        aTextPaint.setTextSize(aDefaultTextSize * scale);
        aRowHeight = (int) (aDefaultRowHeight * scale);
    }

    protected int getItemCount() {
        // Returns 0 when no data is set.
        return aData != null ? aData.rows.length : 0;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Walks the cache backwards and clears each callback so cached drawables no longer hold
        // this view, then empties the cache so drawables are loaded again after the view is
        // reattached.
        int pos = aDrawables.size();
        while(--pos >= 0) {
            Drawable drawable = aDrawables.valueAt(pos);
            if(drawable != null) {
                drawable.setCallback(null);
            }
        }

        aDrawables.clear();

        super.onDetachedFromWindow();
    }

    @Override
    protected boolean verifyDrawable(Drawable dr) {
        // Accepts cached channel drawables so that their invalidation requests, sent through the
        // callback set in getChannelDrawable, redraw this view.
        return super.verifyDrawable(dr) || aDrawables.indexOfValue(dr) >= 0;
    }

    protected Drawable getChannelDrawable(Channel pChannel) {
        if(pChannel == null)
            return null;

        Drawable drawable = null;

        int pos = aDrawables.indexOfKey(pChannel.getId());
        if(pos >= 0) {
            drawable = aDrawables.valueAt(pos);
        }

        // This is the first request for this channel id: the drawable is loaded, cached even when
        // null, and gets this view as its callback.
        if(pos < 0) {
            aDrawables.put(pChannel.getId(), (drawable = pChannel.getDrawable(getContext())));
            if(drawable != null)
                drawable.setCallback(this);
        }

        // Bounds are computed only when they are empty and both intrinsic sizes are known, since
        // -1 means the drawable has no intrinsic size. After invalidateDrawables empties the
        // bounds, the next call computes them again.
        if(drawable != null && drawable.getBounds().isEmpty() && drawable.getIntrinsicWidth() != -1 && drawable.getIntrinsicHeight() != -1) {
            updateBounds(drawable);
        }

        return drawable;
    }

    public void setData(BroadcastDataNG pData) {
        // Compares references, so setting the same object again does nothing.
        if (aData != pData) {
            // Bounds are emptied before the switch so that getChannelDrawable computes them again
            // for the new data.
            invalidateDrawables();

            aData = pData;

            requestLayout();
        }
    }

    /**
     * Sets the bounds of every cached drawable to an empty rect, which makes the next
     * getChannelDrawable call run updateBounds for it.
     */
    protected void invalidateDrawables() {
        Drawable drawable;
        int pos = aDrawables.size();

        while(--pos >= 0) {
            drawable = aDrawables.valueAt(pos);
            if (drawable != null)
                drawable.setBounds(0, 0, 0, 0);
        }
    }

    public void setScrollTarget(int pDate) {
        // Stores the start of the given day and only redraws; it does not request a new layout.
        aScrollTarget = CalendarUtil.getStartOfDay(pDate);
        invalidate();
    }

    /**
     * Called from getChannelDrawable with a drawable whose bounds are empty and whose intrinsic
     * sizes are known; the subclass must set its bounds.
     */
    protected abstract void updateBounds(Drawable pDrawable);
}
