/*
 * A scrolling layout base that turns minutes of a broadcast day into pixel widths and heights, and
 * holds two text paints and the thumb sizes read from XML. The constructor sets dp defaults,
 * applies attribute overrides, saves them as unscaled defaults and applies scale 1 through
 * setGlobalParams. That method rescales the text size and the column width and rebuilds the
 * smaller paint. The hour count of the day is computed lazily and cached until setData resets it.
 * Without data, the day, the date and the hour count come from the current time.
 */
package de.evlator.klack.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;

import de.evlator.gong.model.Time;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.ui.ScrollBuddyLayout;
import de.evlator.ui.util.AttributeSetHelper;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.TypefaceCache;
import de.jalvevia.R;

public class AbstractTimeViewPhone extends ScrollBuddyLayout {
    
    protected BroadcastDataNG aData;
    
    protected Rect aTextBounds = new Rect(), aRect = new Rect();
    
    /**
     * setGlobalParams recreates aTextSmallPaint on each call as a copy of aTextPaint at three
     * quarters of its size.
     */
    protected TextPaint aTextPaint, aTextSmallPaint;
    
    protected Time aTimeHint;
    
    /**
     * -1 means the hour count has not been computed yet.
     */
    private int aHoursOfDay = -1;
    
    /**
     * The thumb sizes are in pixels. The small height is always half of the large height, because
     * both places that set the large height recompute it.
     */
    protected float aThumbWidth, aThumbSpacing, aThumbLargeHeight, aThumbSmallHeight;
    
    protected int aColumnWidth;
    
    protected int aRowHeight;
    
    protected int aShiftLeft;
    
    protected int aShiftTop;
    
    protected int aShiftRight;
    
    protected int aShiftBottom;
    
    protected float aDefaultTextSize;
    
    protected int aDefaultRowHeight;
    
    protected int aDefaultColumnWidth;
    
    /**
     * This size is in dp and is converted to pixels in the constructor.
     */
    private static final float DEFAULT_TEXT_SIZE = 16;
    
    public AbstractTimeViewPhone(Context pContext) {
        this(pContext, null);
    }
    
    public AbstractTimeViewPhone(Context pContext, AttributeSet pAttrSet) {
        this(pContext, pAttrSet, android.R.attr.scrollViewStyle);
    }
    
    public AbstractTimeViewPhone(Context pContext, AttributeSet pAttrSet, int pDefStyle) {
        super(pContext, pAttrSet, pDefStyle);
        
        // The defaults are 2dp thumb width and spacing and a 6dp large height, with the small
        // height half of that.
        aThumbWidth = MetricUtil.dpToPx(2, getContext());
        aThumbLargeHeight = MetricUtil.dpToPx(6, getContext());
        aThumbSmallHeight = aThumbLargeHeight / 2;
        aThumbSpacing = MetricUtil.dpToPx(2, getContext());
        
        // Cells are 100dp square unless attributes override them.
        aColumnWidth = MetricUtil.dpToPx(50 + 50, getContext());
        aRowHeight = aColumnWidth;
        
        aTextPaint = new TextPaint(Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        aTextPaint.setTextSize(MetricUtil.dpToPx(DEFAULT_TEXT_SIZE, getContext()));
        aTextPaint.setColor(getResources().getColor(R.color.white));
        
        isInEditMode();
        
        if(pAttrSet != null) {
            AttributeSetHelper helper = new AttributeSetHelper();
            helper.add(android.R.attr.columnWidth);
            helper.add(android.R.attr.rowHeight);
            helper.add(android.R.attr.textSize);
            helper.add(android.R.attr.textStyle);
            helper.add(android.R.attr.textColor);
            helper.add(android.R.attr.dividerHeight);
            helper.add(android.R.attr.thickness);
            helper.add(android.R.attr.spacing);
            helper.add(R.attr.customFont);
            helper.add(R.attr.shiftLeft);
            helper.add(R.attr.shiftTop);
            helper.add(R.attr.shiftRight);
            helper.add(R.attr.shiftBottom);
            
            TypedArray ta = helper.obtainStyledAttributes(getContext(), pAttrSet);
            
            // textStyle only reaches the paint through the custom font lookup below; without a
            // custom font the paint keeps its default typeface.
            int textStyle = ta.getInt(helper.indexOf(android.R.attr.textStyle), Typeface.NORMAL);
            
            String customFont = ta.getString(helper.indexOf(R.attr.customFont));
            // Loads the font only for a non-empty name; if the lookup returns null, the current
            // typeface stays.
            if(customFont != null && customFont.length() > 0) {
                Typeface typeface = TypefaceCache.getAssetTypeface(getContext(), customFont, textStyle);
                if(typeface != null)
                    aTextPaint.setTypeface(typeface);
            }
            
            aColumnWidth = ta.getDimensionPixelSize(helper.indexOf(android.R.attr.columnWidth), aColumnWidth);
            aRowHeight = ta.getDimensionPixelSize(helper.indexOf(android.R.attr.rowHeight), aRowHeight);
            
            aTextPaint.setTextSize(ta.getDimension(helper.indexOf(android.R.attr.textSize), aTextPaint.getTextSize()));
            aTextPaint.setColor(ta.getColor(helper.indexOf(android.R.attr.textColor), aTextPaint.getColor()));
            
            // dividerHeight sets the large thumb height, and the small height is rederived from
            // it.
            aThumbLargeHeight = ta.getDimension(helper.indexOf(android.R.attr.dividerHeight), aThumbLargeHeight);
            aThumbSmallHeight = aThumbLargeHeight / 2;
            aThumbWidth = ta.getDimension(helper.indexOf(android.R.attr.thickness), aThumbWidth);
            aThumbSpacing = ta.getDimension(helper.indexOf(android.R.attr.spacing), aThumbSpacing);
            
            aShiftLeft = ta.getDimensionPixelSize(helper.indexOf(R.attr.shiftLeft), 0);
            aShiftTop = ta.getDimensionPixelSize(helper.indexOf(R.attr.shiftTop), 0);
            aShiftRight = ta.getDimensionPixelSize(helper.indexOf(R.attr.shiftRight), 0);
            aShiftBottom = ta.getDimensionPixelSize(helper.indexOf(R.attr.shiftBottom), 0);
            
            ta.recycle();
        }
        
        // The defaults are saved after the attribute overrides so that scaling starts from the XML
        // values.
        aDefaultTextSize = aTextPaint.getTextSize();
        aDefaultRowHeight = aRowHeight;
        aDefaultColumnWidth = aColumnWidth;
        
        setGlobalParams(pContext, false);
    }
    
    protected void setGlobalParams(Context pContext, boolean pScaling) {
        // Only the text size and the column width are scaled; the row height keeps its attribute
        // value.
        final float scale = pScaling ? aGlobalScale : 1;
        
        aTextPaint.setTextSize(aDefaultTextSize * scale);
        
        // The small paint copies every setting of the main paint, then takes 75% of its size; for
        // example, 24px text gives 18px.
        aTextSmallPaint = new TextPaint(aTextPaint);
        aTextSmallPaint.setTextSize(aTextSmallPaint.getTextSize() * .75f);
        
        aColumnWidth = (int) (aDefaultColumnWidth * scale);
    }
    
    protected int getDayWidth() {
        // The width is the hour count times the column width, so 24 hours at 100px per column
        // gives 2400px.
        return getHoursOfDay() * aColumnWidth;
    }
    
    protected int getDayHeight() {
        return getHoursOfDay() * aRowHeight;
    }
    
    protected int _duration_width(int pDuration) {
        // The duration is in minutes and one column is one hour. Whole hours add full columns and
        // the remaining minutes add a truncated fraction: 90 minutes at 100px gives 1*100 +
        // (int)(30/60f*100) = 150.
        return pDuration / 60 * aColumnWidth + (int) (pDuration % 60 / 60f * aColumnWidth);
    }
    
    protected int _duration_height(int pDuration) {
        // This works the same as _duration_width, but with rows: 45 minutes at 80px rows gives 0 +
        // (int)(0.75*80) = 60.
        return pDuration / 60 * aRowHeight + (int) (pDuration % 60 / 60f * aRowHeight);
    }
    
    protected int getDay() {
        // Without data, the current time in epoch seconds, cast to int, is aligned to the local
        // day.
        return aData != null ? aData.day : BroadcastFactoryNG.alignLocalDay((int) (System.currentTimeMillis() / 1000));
    }
    
    protected int getDate() {
        return aData != null ? aData.date : BroadcastFactoryNG.alignLocalDay((int) (System.currentTimeMillis() / 1000));
    }
    
    protected int getHoursOfDay() {
        // This runs once until setData resets the cache. With data, it uses the remote hour count
        // for the data's date; otherwise it uses the local count for the current time. Without
        // data, the cached value is not refreshed as time passes.
        if(aHoursOfDay == -1)
            if(aData != null)
                aHoursOfDay = BroadcastFactoryNG.getRemoteHoursOfDay(aData.date);
            else
                aHoursOfDay = BroadcastFactoryNG.getLocalHoursOfDay((int) (System.currentTimeMillis() / 1000));
        
        return aHoursOfDay;
    }
    
    public void setData(BroadcastDataNG pData) {
        if(aData != pData) {
            aData = pData;
            // Resetting to -1 makes the next getHoursOfDay call compute the hour count for the new
            // data's date.
            aHoursOfDay = -1;
            
            requestLayout();
        }
    }
    
    public void setTimeHint(Time pTimeHint) {
        // A changed hint only redraws; it does not request a new layout.
        if(aTimeHint != pTimeHint) {
            aTimeHint = pTimeHint;
            invalidate();
        }
    }
}
