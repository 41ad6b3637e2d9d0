/*
 * Base view for a tablet channel column. Construction reads sizes, text style, a divider and shift
 * offsets once, then stores the unscaled text size and row height so that setGlobalParams can
 * apply or undo the inherited global scale. Channel icons are cached per channel id through
 * getChannelDrawable, and subclasses place each icon through updateBounds. setData clears those
 * bounds so they are placed again for the new data. onDetachedFromWindow releases the cache, and
 * verifyDrawable accepts cached icons so that their invalidations redraw this view.
 */
package de.evlator.klack.ui_tablet;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.ui.ScrollBuddyLayout;
import de.evlator.ui.util.AttributeSetHelper;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.util.CalendarUtil;
import de.evlator.util.ShortSparseArray;
import de.jalvevia.R;

public abstract class AbstractChannelViewTablet extends ScrollBuddyLayout {

	/**
	 * Text size in dp, converted to pixels in initialize before use.
	 */
	private final static float DEFAULT_TEXT_SIZE = 10.0f;

	/**
	 * Guards initialize so that its setup runs at most once per instance.
	 */
	private boolean aInitialized;

	// measurement
	protected int aColumnWidth;
	/**
	 * Column width as read at construction, before any scaling.
	 */
	protected int aDefaultColumnWidth;
	protected int aRowHeight;
	/**
	 * Row height before scaling; setGlobalParams derives aRowHeight from it.
	 */
	protected int aDefaultRowHeight;
	protected int aMargin;

	// drawables
	protected TextPaint aTextPaint;
	protected Drawable aDivider;
	protected int aDividerWidth;
	protected int aDividerHeight;
	/**
	 * Negated top padding of the divider drawable, for example -3 for a padding of 3px, so drawing
	 * code can offset the divider by its padding.
	 */
	protected int aDividerVerticalCorrection;
	protected int aDividerHorizontalCorrection;
	/**
	 * Pixel offsets from the shift attributes, 0 when absent or when no attributes are given.
	 */
	protected int aShiftLeft;
	protected int aShiftTop;
	protected int aShiftRight;
	protected int aShiftBottom;

	protected Layout aTextLayout;
	protected Rect aRect = new Rect();

	// data
	protected BroadcastDataNG aData;
	/**
	 * Text size after attributes and before scaling, the base for setGlobalParams.
	 */
	protected float aDefaultTextSize;

	// icons
	protected ShortSparseArray<Drawable> aDrawables = new ShortSparseArray<>();

	// scroll buddy specific
	protected int aScrollTarget = -1;
	protected int[] aBroadcastBottomPositions = null;

	public AbstractChannelViewTablet(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		initialize(attrs);
	}

	public AbstractChannelViewTablet(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		initialize(attrs);
	}

	private void initialize(final AttributeSet attrs) {
		if (aInitialized) return;
		aInitialized = true;

		// 5dp margin converted to pixels for this display.
		aMargin = MetricUtil.dpToPx(5, getContext());

		// Column width and row height both default to 178dp when no attribute overrides them.
		aColumnWidth = aRowHeight = MetricUtil.dpToPx(178, getContext()); 

		final String lFontName = getResources().getString(R.string.themeFont);
		aTextPaint = new TextPaint();
		// A non-empty theme font name selects that asset font in bold, otherwise the platform bold
		// default is used.
		if (lFontName != null && lFontName.length() > 0) {
			aTextPaint.setTypeface(TypefaceCache.getAssetTypeface(getContext(), lFontName, Typeface.BOLD));
		} else {
			aTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		}
		aTextPaint.setTextSize(MetricUtil.dpToPx(DEFAULT_TEXT_SIZE, getContext()));
		aTextPaint.setTextAlign(Paint.Align.CENTER);
		aTextPaint.setAntiAlias(true);
		aTextPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.black, null));

		// Without attributes the 178dp sizes, 10dp bold black text and no divider remain, and
		// setWillNotDraw is not called here.
		if (attrs != null) {
			AttributeSetHelper lAttrHelper = new AttributeSetHelper(android.R.attr.columnWidth, android.R.attr.rowHeight,
																	android.R.attr.textSize, android.R.attr.textStyle, android.R.attr.textColor,
																	android.R.attr.divider,
																	R.attr.shiftLeft, R.attr.shiftTop, R.attr.shiftRight, R.attr.shiftBottom);
			final TypedArray a = lAttrHelper.obtainStyledAttributes(getContext(), attrs);

			// getDimension falls back to the current value, so a missing attribute keeps the 178dp
			// default; the float result is rounded to whole pixels.
			aColumnWidth = Math.round(a.getDimension(lAttrHelper.indexOf(android.R.attr.columnWidth), aColumnWidth));
			aRowHeight = Math.round(a.getDimension(lAttrHelper.indexOf(android.R.attr.rowHeight), aRowHeight));
			aTextPaint.setTextSize(a.getDimension(lAttrHelper.indexOf(android.R.attr.textSize), aTextPaint.getTextSize()));
			// When attributes are present, the theme font (or the platform default) is applied in
			// the attribute's style. The style is BOLD if none is given.
			final int lStyle = a.getInt(lAttrHelper.indexOf(android.R.attr.textStyle), Typeface.BOLD);
			if (lFontName != null && lFontName.length() > 0) {
				aTextPaint.setTypeface(TypefaceCache.getAssetTypeface(getContext(), lFontName, lStyle));
			} else {
				aTextPaint.setTypeface(Typeface.defaultFromStyle(lStyle));
			}

			aDivider = a.getDrawable(lAttrHelper.indexOf(android.R.attr.divider));
			aShiftLeft = a.getDimensionPixelSize(lAttrHelper.indexOf(R.attr.shiftLeft), 0);
			aShiftTop = a.getDimensionPixelSize(lAttrHelper.indexOf(R.attr.shiftTop), 0);
			aShiftRight = a.getDimensionPixelSize(lAttrHelper.indexOf(R.attr.shiftRight), 0);
			aShiftBottom = a.getDimensionPixelSize(lAttrHelper.indexOf(R.attr.shiftBottom), 0);

			// The TypedArray is recycled only after the last read, because it cannot be used after
			// recycle.
			a.recycle();

			// setup the divider if one has been set
			if (aDivider != null) {
				Rect lRect = new Rect();
				aDivider.getPadding(lRect);
				aDividerVerticalCorrection = -lRect.top;
				aDividerHorizontalCorrection = -lRect.left;
				aDividerWidth = aDivider.getIntrinsicWidth();
				aDividerHeight = aDivider.getIntrinsicHeight();
			}

			// A ViewGroup skips its own onDraw by default; clearing this flag lets the column
			// draw.
			setWillNotDraw(false);
		}

		// Defaults are captured after attribute overrides so that scaling starts from the styled
		// sizes.
		aDefaultTextSize = aTextPaint.getTextSize();
		aDefaultColumnWidth = aColumnWidth;
		aDefaultRowHeight = aRowHeight;

		// With scaling false the scale is 1, so text size and row height are set to their
		// defaults.
		setGlobalParams(getContext(), false);
	}

	protected void setGlobalParams(final Context context, boolean scaling) {
		// The global scale applies only when scaling is set; otherwise sizes go back to their defaults. Only
		// text size and row height scale. A scale of 1.5 turns a 178px row into 267px.
		float lScale = (scaling) ? aGlobalScale : 1.0f;
		aTextPaint.setTextSize(aDefaultTextSize*lScale);
		aRowHeight = (int)(aDefaultRowHeight*lScale);
	}

	protected int getItemCount() {
		if (aData != null) {
			return aData.rows.length;
		}

		return 0;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Clearing each callback stops the icons from referring back to this detached view, and
		// emptying the cache makes a reattached view load them again.
		final int N = aDrawables.size();
		for (int i = 0; i < N; i++) {
			final Drawable lDrawable = aDrawables.valueAt(i);
			if (lDrawable == null) {
				continue;
			}
			lDrawable.setCallback(null);
		}
		aDrawables.clear();
		
		super.onDetachedFromWindow();
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		boolean lResult = super.verifyDrawable(who);
		if (lResult) {
			return true;
		}
		// Besides the drawables the parent knows, any icon found among the cached values counts as
		// this view's own, so its invalidation requests redraw the column.
		return aDrawables.indexOfValue(who) < 0 ? false : true;
	}

	/**
	 * Returns the cached drawable of the given channel, creating and caching it on first access.
	 * 
	 * @param aChannel
	 *            the {@link Channel} to get the icon for
	 * @return the channel drawable or null.
	 */
	protected Drawable getChannelDrawable(final Channel aChannel) {
		Drawable lDrawable = null;
		if (aChannel != null) {
			// A key stored with a null value is still found, so a channel without an icon is not
			// asked for one again.
			int lIndex = aDrawables.indexOfKey(aChannel.getId());

			if (lIndex >= 0) {
				lDrawable = aDrawables.valueAt(lIndex);
			}
			if (lIndex < 0) {
				aDrawables.put(aChannel.getId(), lDrawable = aChannel.getDrawable(getContext()));
				if (lDrawable != null) {
					// The view becomes the icon's callback so animated or changing icons can
					// request redraws.
					lDrawable.setCallback(this);
				}
			}
			// Bounds are computed only when empty and the icon reports an intrinsic size; -1 means
			// it has none and the icon is left unplaced.
			if (lDrawable != null && lDrawable.getBounds().isEmpty() && lDrawable.getIntrinsicWidth() != -1 && lDrawable.getIntrinsicHeight() != -1) {
				updateBounds(lDrawable);
			}
		}
		return lDrawable;
	}

	public void setData(final BroadcastDataNG aData) {
		// Only a different object counts as a change; passing the same instance again does
		// nothing.
		if (this.aData != aData) {
			invalidateDrawables();

			this.aData = aData;

			requestLayout();
		}
	}

    /**
	 * Clears all drawables bounds so they are recalculated on next drawing cycle. 
	 */
	protected void invalidateDrawables() {
		final int N = aDrawables.size();
		for (int i = 0; i < N; i++) {
			final Drawable lDrawable = aDrawables.valueAt(i);
			if (lDrawable == null) {
				continue;
			}
			// An empty rectangle makes the next getChannelDrawable call place the icon again
			// through updateBounds.
			lDrawable.setBounds(0, 0, 0, 0);
		}
	}

	protected abstract void updateBounds(Drawable aDrawable);
	
	public void setBroadcastRowBottomPosition(final int[] aBroadcastBottomPositions) {
		this.aBroadcastBottomPositions = aBroadcastBottomPositions;

		// Only a redraw is needed because the positions affect drawing, not measurement.
		invalidate();
	}

	public void setScrollTarget(int aStartOfDay) {
		// The given value is normalised to the start of its day before being stored.
		this.aScrollTarget = CalendarUtil.getStartOfDay(aStartOfDay);

		invalidate();
	}
}
