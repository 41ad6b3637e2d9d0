/*
 * Base view for a tablet time axis. It sets up its text paints, tick mark sizes and hour cell
 * sizes from defaults and attributes, then scales text size and column width through
 * setGlobalParams. Durations in minutes are converted to pixel widths or heights based on those
 * cell sizes. The number of hours in the day is computed lazily from the data's date, or from the
 * current time when there is no data, and setData resets that cached value.
 */
package de.evlator.klack.ui_tablet;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;

import de.evlator.gong.model.Time;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.ui.ScrollBuddyLayout;
import de.evlator.ui.util.AttributeSetHelper;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.TypefaceCache;
import de.jalvevia.R;

public class AbstractTimeViewTablet extends ScrollBuddyLayout {

	/**
	 * Text size in dp, converted to pixels in initialize.
	 */
	private final static float DEFAULT_TEXT_SIZE = 16.0f;

	private boolean aInitialized;

	/**
	 * -1 means not yet computed; getHoursOfDay fills it and setData resets it.
	 */
	private int aHoursOfDay;
	
    protected Rect aTextBounds = new Rect();
    protected Rect aRect = new Rect();

	// measurement 
	protected TextPaint aTextPaint;
	protected TextPaint aTextSmallPaint;
	private Paint aPaintOverlay;
	/**
	 * Tick mark sizes in pixels; the small height is always half the large one.
	 */
	protected float aThumbWidth;
	protected float aThumbLargeHeight;
	protected float aThumbSmallHeight;
	protected float aThumbSpacing;
	
	protected int aColumnWidth;
	protected int aDefaultColumnWidth;
	protected int aRowHeight;
	protected int aDefaultRowHeight;
	protected float aDefaultTextSize;
	
	protected int aShiftLeft;
	protected int aShiftTop;
	protected int aShiftRight;
	protected int aShiftBottom;

	protected Time aTimeHint;
    protected BroadcastDataNG aData;

	public AbstractTimeViewTablet(final Context context, final AttributeSet attrs) {
		super(context, attrs);

        // The cached hour count is reset to -1 before initialize runs.
        aHoursOfDay = -1;

		initialize(attrs);
	}

	public AbstractTimeViewTablet(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

        aHoursOfDay = -1;

		initialize(attrs);
	}

	private void initialize(final AttributeSet attrs) {
		if (aInitialized) return;
		aInitialized = true;

        final String lFontName = getResources().getString(R.string.themeFont);

		aThumbWidth = MetricUtil.dpToPx(2.0f, getContext());
        aThumbLargeHeight = MetricUtil.dpToPx(6.0f, getContext());
		aThumbSmallHeight = aThumbLargeHeight / 2;
		aThumbSpacing = MetricUtil.dpToPx(2.0f, getContext());

        // Column width and row height both default to 100dp.
        aColumnWidth = aRowHeight = MetricUtil.dpToPx(100, getContext());

        aTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		aTextPaint.setTextSize(MetricUtil.dpToPx(DEFAULT_TEXT_SIZE, getContext()));
		aTextPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.white, null));

        // In the layout editor no typeface is set, so the asset font is never loaded there.
        if (!isInEditMode()) {
            if (!TextUtils.isEmpty(lFontName)) {
                aTextPaint.setTypeface(TypefaceCache.getAssetTypeface(getContext(), lFontName, Typeface.BOLD));
            } else {
                aTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            }
        }


		if (attrs != null) {
			AttributeSetHelper lAttrHelper = new AttributeSetHelper();
			lAttrHelper.add(android.R.attr.columnWidth);
			lAttrHelper.add(android.R.attr.rowHeight);
			lAttrHelper.add(android.R.attr.textSize);
			lAttrHelper.add(android.R.attr.textStyle);
			lAttrHelper.add(android.R.attr.textColor);
			lAttrHelper.add(android.R.attr.dividerHeight);
			lAttrHelper.add(android.R.attr.thickness);
			lAttrHelper.add(android.R.attr.spacing);
			lAttrHelper.add(R.attr.customFont);
			lAttrHelper.add(R.attr.shiftLeft);
			lAttrHelper.add(R.attr.shiftTop);
			lAttrHelper.add(R.attr.shiftRight);
			lAttrHelper.add(R.attr.shiftBottom);
			final TypedArray a = lAttrHelper.obtainStyledAttributes(getContext(), attrs);

			// Look for custom font first of all 
			int lTypefaceStyle = a.getInt(lAttrHelper.indexOf(android.R.attr.textStyle), Typeface.NORMAL);
			final String lFontName2 = a.getString(lAttrHelper.indexOf(R.attr.customFont));
			if (lFontName2 != null && lFontName2.length() > 0) {
				Typeface lTypeface = TypefaceCache.getAssetTypeface(getContext(), lFontName2, lTypefaceStyle);
				// The typeface is replaced only if the custom font loaded; otherwise the theme or
				// bold default stays.
				if (lTypeface != null) {
					aTextPaint.setTypeface(lTypeface);
				}
			}

			aColumnWidth = a.getDimensionPixelSize(lAttrHelper.indexOf(android.R.attr.columnWidth), aColumnWidth);
			aRowHeight = a.getDimensionPixelSize(lAttrHelper.indexOf(android.R.attr.rowHeight), aRowHeight);
			aTextPaint.setTextSize(a.getDimension(lAttrHelper.indexOf(android.R.attr.textSize), aTextPaint.getTextSize()));
			aTextPaint.setColor(a.getColor(lAttrHelper.indexOf(android.R.attr.textColor), aTextPaint.getColor()));
			// Both heights take the dividerHeight value and the small one is halved, so 8px gives
			// 8px and 4px.
			aThumbSmallHeight = aThumbLargeHeight = a.getDimension(lAttrHelper.indexOf(android.R.attr.dividerHeight), aThumbLargeHeight);
			aThumbSmallHeight /= 2;
			aThumbWidth = a.getDimension(lAttrHelper.indexOf(android.R.attr.thickness), aThumbWidth);
			aThumbSpacing = a.getDimension(lAttrHelper.indexOf(android.R.attr.spacing), aThumbSpacing);
			aShiftLeft = a.getDimensionPixelSize(lAttrHelper.indexOf(R.attr.shiftLeft), 0);
			aShiftTop = a.getDimensionPixelSize(lAttrHelper.indexOf(R.attr.shiftTop), 0);
			aShiftRight = a.getDimensionPixelSize(lAttrHelper.indexOf(R.attr.shiftRight), 0);
			aShiftBottom = a.getDimensionPixelSize(lAttrHelper.indexOf(R.attr.shiftBottom), 0);

			a.recycle();
		}

		// Defaults are captured after attribute overrides so that scaling starts from the styled
		// sizes.
		aDefaultTextSize = aTextPaint.getTextSize();
		aDefaultRowHeight = aRowHeight;
		aDefaultColumnWidth = aColumnWidth;
		
		setGlobalParams(getContext(), false);
	}

	protected void setGlobalParams(final Context context, boolean scaling) {
		// Unlike the channel column, this view scales text size and column width, not row height.
		float lScale = (scaling) ? aGlobalScale : 1.0f;
		aTextPaint.setTextSize(aDefaultTextSize*lScale);
		// A new small paint is copied on every call so it follows the current text size at 75%,
		// for example 16px becomes 12px.
		aTextSmallPaint = new TextPaint(aTextPaint);
		aTextSmallPaint.setTextSize(aTextSmallPaint.getTextSize()*0.75f);
		aColumnWidth = (int)(aDefaultColumnWidth*lScale);
	}

    protected int getDayWidth() {
        // For example, 24 hours with 100px columns give a day width of 2400px.
        return getHoursOfDay() * aColumnWidth;
    }

    protected int getDayHeight() {
        return getHoursOfDay() * aRowHeight;
    }

    protected int _duration_width(final int aDuration) {
        // Whole hours scale exactly and the leftover minutes scale as a truncated fraction: 90
        // minutes with a 200px column gives 200 + 100 = 300px.
        return (aDuration/60)*aColumnWidth + (int)((aDuration%60)/60.0f*aColumnWidth);
    }

    protected int _duration_height(final int aDuration) {
        return (aDuration/60)*aRowHeight + (int)((aDuration%60)/60.0f*aRowHeight);
    }

    /**
     * Without data, the current time in seconds is aligned to the local day.
     */
    protected int getDay() {
        if (aData != null) {
            return aData.day;
        }

        return BroadcastFactoryNG.alignLocalDay((int) (System.currentTimeMillis() / 1000L));
    }

    protected int getDate() {
        if (aData != null) {
            return aData.date;
        }

        return BroadcastFactoryNG.alignLocalDay((int) (System.currentTimeMillis() / 1000L));
    }

    protected int getHoursOfDay() {
        if (aHoursOfDay == -1) {
            if (aData != null) {
                // With data, the hour count comes from the data's date through the remote variant;
                // without data, the current local time is used; either result is kept until
                // setData clears it.
                aHoursOfDay = BroadcastFactoryNG.getRemoteHoursOfDay(aData.date);
            } else {
                aHoursOfDay = BroadcastFactoryNG.getLocalHoursOfDay((int) (System.currentTimeMillis() / 1000L));
            }
        }

        return aHoursOfDay;
    }


    public void setData(final BroadcastDataNG aData) {
		if (this.aData != aData) {
			this.aData = aData;
            // The hour count may differ for the new date, so it is recomputed on next use.
            aHoursOfDay = -1;

			requestLayout();
		}
	}

	public void setTimeHint(Time aTime) {
		// Only a different Time instance triggers a redraw; no layout is requested.
		if (aTimeHint != aTime) {
			aTimeHint = aTime;

			invalidate();
		}
	}

}
