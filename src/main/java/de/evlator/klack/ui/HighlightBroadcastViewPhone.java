/*
 * Shows broadcast highlights as one vertical column of cards, built from the first row of a
 * BroadcastDataNG. Each card shows a loaded image or a channel logo, a text block with time,
 * title, subtitle, channel, genre and facts, and a day header on the first card of each day.
 * onBroadcastDataUpdate rebuilds the element array, which ends in a spacer that hosts an ad view.
 * relayout then stacks the elements, builds text layouts and queues images for elements near the
 * viewport, and onDraw paints only the elements that meet the clip. The inner ImageAdapter loads
 * images one at a time, and each finished load runs relayout and invalidates. Vertical scrolling
 * is passed to a sibling view in both directions: scrollTo forwards the position, and
 * remoteScrollTo maps the sibling's per-day position onto this view's rows.
 */
package de.evlator.klack.ui;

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
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.content.res.AppCompatResources;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ImageHandler;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastLoadDirectionAdapter;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.model.session.ListingAdsNG;
import de.evlator.klack.model.ImageHandlerNG;
import de.evlator.klack.model.session.Session;
import de.evlator.text.style.TextPaintSpan;
import de.evlator.text.style.TypefaceSpan;
import de.evlator.ui.util.AttributeSetHelper;
import de.evlator.ui.util.GraphicUtils;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.TextLayoutHelper;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.CalendarUtil;
import de.evlator.util.Helper;
import de.jalvevia.R;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class HighlightBroadcastViewPhone extends AbstractBroadcastViewPhone<HighlightBroadcastViewPhone.BroadcastElement> implements IBroadcastLoadDirectionAdapter, ISiblingRemoteScrollView {

	/**
	 * Sizes in dp; the constructor converts them to pixels with MetricUtil.dpToPx.
	 */
	private static final float DEFAULT_TEXT_SIZE  = 13;
	private static final float DEFAULT_TITLE_SIZE  = 16;
	private static final int   DIVIDER_HEIGHT      = 5;
	private static final int   TEXT_BG_PADDING     = 5;

	/**
	 * Shared empty arrays returned by the factory methods below; code elsewhere compares against
	 * EMPTY_CHANNELS by identity to detect "no channel arrays yet".
	 */
	private static final BroadcastElement[]      EMPTY          = new BroadcastElement[0];
	private static final BroadcastElement[][]    EMPTY_CHANNELS = new BroadcastElement[0][];

	/**
	 * Total content height in pixels as computed by relayout; getScrollMaxY subtracts the view
	 * height from it.
	 */
	private int                                  aBottom;
	/**
	 * Colors start from resource defaults in the constructor and may be overridden by layout
	 * attributes.
	 */
	int aTextColor, aTextColorSec, aDividerColor, aTextBGColor, aDividerTextColor;
	private int aImageBackground;

	private int                mPadText;
	/**
	 * Day-header text layout, rebuilt on every drawElement call for an element that starts a day.
	 */
	private Layout             aTextLayout;
	private AbstractSession    mSession;
	private TextPaint          mTimePaint, mTitlePaint, mDividerPaint;
	private Object             mSpanBold;
	private final Drawable     aVideoIcon;
	private Drawable           aDayDivider, aElementForeground;
	private int                aDefaultDividerHeight, aTextBgPadding;
	private float              aDefaultTitleSize;
	private ImageAdapter       aImageAdapter  = new ImageAdapter();
	/**
	 * Re-entrancy guard for relayout; each return path of relayout that passes the first checks
	 * resets it.
	 */
	private boolean            aRelayoutIsRunning;

	/**
	 * Lookup tables for remoteScrollTo. A data update resets them to Helper.EMPTY_INT_ARRAY, and
	 * the identity check against that array triggers a rebuild on the next remote scroll.
	 */
	private int[]          aConvertedHeights = Helper.EMPTY_INT_ARRAY;
	private int[] aDayThresholds = Helper.EMPTY_INT_ARRAY;
	/**
	 * Last scroll target computed by remoteScrollTo; compared with the next target so scrollTo
	 * only runs on a change.
	 */
	private int aScrollToFinal = 0;
	private boolean aHasStartSpacer = false, aHasEndSpacer = false;
	/**
	 * Number of spacer slots in the element array; element array length equals the broadcast count
	 * plus this value.
	 */
	private int aSpacerIdxCorrection = 0;
	/**
	 * Ad child created lazily by getAdView and positioned by relayout over the end spacer.
	 */
	private View aAdView;

	public HighlightBroadcastViewPhone(Context context) {
		this(context, null);
	}

	public HighlightBroadcastViewPhone(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.scrollViewStyle);
	}

	/**
	 * Resource colors are read first and attributes override them; paints and spans are built
	 * next. The unscaled sizes are then saved, so setGlobalParams can rebuild everything later
	 * from those bases.
	 */
	public HighlightBroadcastViewPhone(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		final Resources vResources = getResources();
		aTextColor         = ResourcesCompat.getColor(vResources, R.color.white, null);
		aTextColorSec      = ResourcesCompat.getColor(vResources, R.color.white, null);
		aDividerColor      = ResourcesCompat.getColor(vResources, R.color.tele_red_01, null);
		aTextBGColor       = ResourcesCompat.getColor(vResources, R.color.tele_highlight_text_background, null);
		aDividerTextColor  = ResourcesCompat.getColor(vResources, R.color.white, null);
		aImageBackground   = ResourcesCompat.getColor(vResources, R.color.tele_darkgray, null);

		// Each attribute lookup falls back to the same resource color that was assigned above, so
		// a missing attribute changes nothing.
		if (attrs != null) {

			final AttributeSetHelper vSetHelper = new AttributeSetHelper();
			vSetHelper.add(R.attr.highlightTextColorPrime);
			vSetHelper.add(R.attr.highlightTextColorSecondary);
			vSetHelper.add(R.attr.highlightDividerColor);
			vSetHelper.add(R.attr.highlightDividerTextColor);
			vSetHelper.add(R.attr.highlightTextBackground);
			vSetHelper.add(R.attr.highlightImageBackground);
			final TypedArray vAttrs = vSetHelper.obtainStyledAttributes(getContext(), attrs);

			aTextColor         = vAttrs.getColor(vSetHelper.indexOf(R.attr.highlightTextColorPrime), ResourcesCompat.getColor(vResources, R.color.white, null));
			aTextColorSec      = vAttrs.getColor(vSetHelper.indexOf(R.attr.highlightTextColorSecondary), ResourcesCompat.getColor(vResources, R.color.white, null));
			aDividerColor      = vAttrs.getColor(vSetHelper.indexOf(R.attr.highlightDividerColor), ResourcesCompat.getColor(vResources, R.color.tele_red_01, null));
			aDividerTextColor  = vAttrs.getColor(vSetHelper.indexOf(R.attr.highlightDividerTextColor), ResourcesCompat.getColor(vResources, R.color.white, null));
			aTextBGColor       = vAttrs.getColor(vSetHelper.indexOf(R.attr.highlightTextBackground), ResourcesCompat.getColor(vResources, R.color.tele_highlight_text_background, null));
			aImageBackground   = vAttrs.getColor(vSetHelper.indexOf(R.attr.highlightImageBackground), ResourcesCompat.getColor(vResources, R.color.tele_darkgray, null));
			vAttrs.recycle();

		}

		final Typeface vDefaultFont = TypefaceCache.getAssetTypeface(context, "roboto", Typeface.NORMAL);

		mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		mTextPaint.setTypeface(vDefaultFont);
		mTextPaint.setTextSize(MetricUtil.dpToPx(DEFAULT_TEXT_SIZE, context));
		mTextPaint.setColor(aTextColor);

		// Copying mTextPaint gives the time paint the same flags, typeface, size and color until
		// they are changed below.
		mTimePaint = new TextPaint(mTextPaint);
		mTimePaint.setTypeface(vDefaultFont);

		mDividerPaint = new TextPaint(mTextPaint);
		mDividerPaint.setColor(aDividerTextColor);
		mDividerPaint.setTypeface(vDefaultFont);

		mSpanTime = new TextPaintSpan(mTimePaint);

		mTitlePaint = new TextPaint(mTimePaint);
		mTitlePaint.setTextSize(MetricUtil.dpToPx(DEFAULT_TITLE_SIZE, context));
		mSpanTitle = new TextPaintSpan(mTitlePaint);

		aVideoIcon = AppCompatResources.getDrawable(context, R.drawable.ic_play_small);
		mPadText   = MetricUtil.dpToPx(10, context);

		final Typeface vDefaultFontBold = TypefaceCache.getAssetTypeface(context, "roboto", Typeface
				.BOLD);
		mSpanBold = new TypefaceSpan(vDefaultFontBold);
		mSession = Session.getInstance();
		aTextBgPadding = MetricUtil.dpToPx(TEXT_BG_PADDING, context);

		this.setOverScrollMode(OVER_SCROLL_NEVER);

		// Only the end spacer is enabled, so the correction here is 1: ten broadcasts give an
		// element array of eleven.
		aHasEndSpacer = true;
		aSpacerIdxCorrection = 0;
		if (aHasEndSpacer) aSpacerIdxCorrection++;
		if (aHasStartSpacer) aSpacerIdxCorrection++;

		// Vertical spacing in pixels; day headers are four times this tall, e.g. 5 dp at density 2
		// gives 10 px and a 40 px header.
		aSpacingVertical = MetricUtil.dpToPx(DIVIDER_HEIGHT, context);

		aDayDivider = new ColorDrawable(aDividerColor);
		aElementForeground = new ColorDrawable(aTextBGColor);
		mTimePaint.setColor(aTextColorSec);

		//save pre-scale values
		aDefaultTextSize = mTextPaint.getTextSize();
		// Scaling always multiplies these saved bases, so repeated scale changes do not compound
		// onto already scaled sizes.
		aDefaultTitleSize = mTitlePaint.getTextSize();
		aDefaultDividerHeight = aSpacingVertical;

		if (aGlobalScaleAware) {
			updateGlobalScaledValues();
		} else {
			setGlobalParams(context, false);
		}

	}

	/**
	 * Recreates every paint and span from the saved base sizes, multiplied by aGlobalScale when
	 * scaling and by 1 otherwise.
	 */
	@Override
	protected void setGlobalParams(Context _aContext, boolean _aToScale) {
		super.setGlobalParams(_aContext, _aToScale);

		final float vScale = _aToScale ? aGlobalScale : 1f;

		final Typeface vDefaultFont = TypefaceCache.getAssetTypeface(_aContext, "roboto", Typeface.NORMAL);

		mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		mTextPaint.setTypeface(vDefaultFont);
		mTextPaint.setTextSize(aDefaultTextSize * vScale);
		mTextPaint.setColor(aTextColor);

		mTimePaint = new TextPaint(mTextPaint);
		mTimePaint.setTypeface(vDefaultFont);

		mDividerPaint = new TextPaint(mTextPaint);
		mDividerPaint.setColor(aDividerTextColor);
		mDividerPaint.setTypeface(vDefaultFont);

		mSpanTime = new TextPaintSpan(mTimePaint);

		mTitlePaint = new TextPaint(mTimePaint);
		mTitlePaint.setTextSize(aDefaultTitleSize * vScale);
		mSpanTitle = new TextPaintSpan(mTitlePaint);

		// The time paint is rebuilt from the title paint, so after this method time text uses the
		// title's scaled size, in the secondary color.
		mTimePaint = new TextPaint(mTitlePaint);
		mTimePaint.setTypeface(vDefaultFont);
		mTimePaint.setColor(aTextColorSec);
		mSpanTime = new TextPaintSpan(mTimePaint);

		// E.g. a 10 px base spacing with scale 1.5 becomes 15 px, which makes the day header 60
		// px.
		aSpacingVertical = (int) (aDefaultDividerHeight * vScale);
	}

	/**
	 * Drops images and text layouts so relayout and onDraw rebuild them for the new configuration.
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		clearImages();
		clearElements();
	}

	/**
	 * Converts a touch point to a row by dividing content y by the fixed aRowHeight. For example,
	 * y 100 with scroll 500 and row height 300 gives row 2. The row index serves as both element
	 * and broadcast index, and spacers are rejected.
	 */
	@Override
	protected boolean lookupElement(PointF _aPoint, BroadcastMarker _aMarker) {
		if (aBroadcastChannels == EMPTY_CHANNELS || aBroadcastChannels[0] == null) return false;

		final int vOffset = aHasStartSpacer ? this.getHeight()/2 : 0;

		float vRow = (_aPoint.y + getScrollY() - vOffset) / aRowHeight;
		if (vRow >= aBroadcastChannels[0].length) return false;

		BroadcastElement vElement = aBroadcastChannels[0][(int) vRow];
		if ((vElement != null) && (!vElement.isSpacer) && (aData.rows != null) && (aData.rows.length > 0) &&
		                          (aData.rows[0] != null) && (aData.rows[0].broadcasts != null) && (aData.rows[0].broadcasts.length > vRow)) {
			_aMarker.channel = 0;
			_aMarker.broadcast = (int) vRow;
			_aMarker.broadcastId = aData.rows[0].broadcasts[_aMarker.broadcast].id;

			return true;
		}

		return false;
	}

	/**
	 * Redraws only the marked element's vertical band, and only if it meets the clip rectangle
	 * recorded by the last onDraw.
	 */
	@Override
	protected void invalidate(BroadcastMarker _aMarker) {
		if (!_aMarker.fits(this, aBroadcastChannels)) return;

		final BroadcastElement vElement = aBroadcastChannels[_aMarker.channel][_aMarker.broadcast];
		if (vElement != null && aRect.intersects(0, vElement.top, getWidth(), vElement.bottom)) {
			invalidate(0, vElement.top, getWidth(), vElement.bottom);
		}
	}

	/**
	 * Acts only when the data object changes: it frees images of the old data and removes the ad
	 * before handing over to the superclass. Clearing to null also purges the shared bitmap cache.
	 */
	@Override
	public void setData(BroadcastDataNG _aData) {
		if (aData != _aData) {
			if (aData != null) clearImages();

			clearAds();

			super.setData(_aData);

			if (_aData == null) AbstractApplication.getBitmapCache(getContext()).purge();
		}
	}

	@Override
	public void onBroadcastDataUpdate(BroadcastDataNG _aData) {
		super.onBroadcastDataUpdate(_aData);

		// Updates for a data object other than the current one, or arriving before channel arrays
		// exist, are ignored.
		if ((aData != _aData) || (aBroadcastChannels == EMPTY_CHANNELS)) return;

		boolean vChange = false;

		final BroadcastChannelNG vRow = aData.rows[0];
		// Initial end-spacer height: the measured ad height, or half the view height while the ad
		// is absent or unmeasured.
		final int adHeight = (aAdView != null && aAdView.getMeasuredHeight() > 0) ? aAdView.getMeasuredHeight() :
				getHeight()/2;

		if ((vRow != null) && (vRow.broadcasts != null)) {
			// Elements are recreated below whenever broadcasts exist; this count check only
			// decides whether the old elements' images are dropped first.
			if ((aBroadcastChannels[0] == null) || (vRow.broadcasts.length != (aBroadcastChannels[0].length - aSpacerIdxCorrection))) {
				clearImages();
				vChange = true;
			}

			if (vRow.broadcasts.length != 0) {
				final BroadcastElement[] vElements = new BroadcastElement[vRow.broadcasts.length + aSpacerIdxCorrection];

				int addI = 0;
				if (aHasStartSpacer) {
					BroadcastElement vSpacer = new BroadcastElement();
					vSpacer.isSpacer = true;
					vSpacer.bottom = getHeight()/2;
					vElements[0] = vSpacer;
					addI = 1;
				}

				// Fills every slot except the last, which the end spacer takes; these bottoms are
				// placeholders that relayout replaces with stacked offsets.
				for (int i = addI; i < vElements.length-1; i++) {
					final BroadcastElement vElement = new BroadcastElement();
					vElement.bottom = aRowHeight;
					vElements[i] = vElement;
				}

				if (aHasEndSpacer) {
					BroadcastElement vSpacer = new BroadcastElement();
					vSpacer.bottom = adHeight;
					vSpacer.isSpacer = true;
					vElements[vElements.length-1] = vSpacer;
				}

				aBroadcastChannels[0] = vElements;
				vChange = true;
			} else {
				// An empty broadcast list leaves the channel slot null, which makes onDraw and
				// lookupElement return early.
				aBroadcastChannels[0] = null;
			}

			// New elements invalidate the remote-scroll tables, so they are rebuilt from the
			// sibling's counts on the next remoteScrollTo.
			aConvertedHeights = Helper.EMPTY_INT_ARRAY;
			aDayThresholds = Helper.EMPTY_INT_ARRAY;
		}

		// relayout is evaluated first so it runs even when vChange is already true.
		vChange = relayout() || vChange;
		if (vChange) {
			// Updates may arrive off the main thread, where invalidate must not be called
			// directly, so postInvalidate is used there.
			if (getContext().getMainLooper().getThread() == Thread.currentThread()) {
				invalidate();
			} else {
				postInvalidate();
			}
		}
	}

	/**
	 * Loading has ended, successfully or not, so the shared bitmap cache is purged in both this
	 * callback and the failure callback.
	 */
	@Override
	public void onBroadcastDataDone(BroadcastDataNG _aData) {
		super.onBroadcastDataDone(_aData);

		AbstractApplication.getBitmapCache(getContext()).purge();
	}

	@Override
	public void onBroadcastDataFailed(BroadcastDataNG _aData, String _aMessage) {
		super.onBroadcastDataFailed(_aData, _aMessage);

		AbstractApplication.getBitmapCache(getContext()).purge();
	}

	/**
	 * Recomputes the element bounds, requests images and positions the ad view.
	 *
	 * @return true, if the layout changed
	 */
	private synchronized boolean relayout() {
		if ((aData == null) || (aData.isWeak())) return false;
		// Java monitors are reentrant, so this flag is what stops a nested call on the same
		// thread, such as from onImageDone, which calls relayout on the main thread.
		if (aRelayoutIsRunning) return false;
		if ((aData.rows == null) || (aData.rows[0] == null)) return false;
		aRelayoutIsRunning = true;

		final boolean vBroadcastLoading = aData.isLoading();

		// Without elements or a measured width nothing can be laid out. Only a reset of aBottom,
		// which is skipped while loading, counts as a change.
		if ((aBroadcastChannels == EMPTY_CHANNELS || getWidth() <= 0)) {
			if (aBottom != 0) {
				if (!vBroadcastLoading) aBottom = 0;

				aRelayoutIsRunning = false;
				return true;
			}

			aRelayoutIsRunning = false;
			return false;
		}

		// Drops queued image loads for elements that no longer meet the last drawn clip.
		aImageAdapter.adjust();

		final BroadcastElement[] vElements = aBroadcastChannels[0];

		final int vStart = this.aHasStartSpacer ? 1 : 0;
		// Text layouts and channel logos are only built for elements starting above scroll plus
		// two view heights, e.g. scroll 1000 and height 800 give a limit of 2600.
		int vLimit = getScrollY() + getHeight() * 2;   // bottom border
		// Images for elements starting in this window are queued; others get only an immediate
		// lookup. For example, final scroll 1000 and height 800 give a window of 600 to 2200.
		int vTop = getFinalScrollY() - getHeight()/2;  // intelligent load-limits
		int vBottom = vTop + getHeight() * 2;

		int dayTime = -1;

		boolean r = false;

		int vYOffset = 0;

		if ((vElements != null) && (vElements.length > 0)) {
			for (int i = 0; i < vElements.length; i++) {
				final BroadcastElement vElement = vElements[i];
				int vHeight = aRowHeight;
				if (!vElement.isSpacer) {
					// Broadcast index is the element index minus the start spacer slot, if one
					// exists.
					final BroadcastNG vBroadcast = aData.rows[0].broadcasts[i-vStart];

					// Don't build the layout if it's out of range
					if(vElement.layout == null && vYOffset < vLimit) {
						buildLayout(vElement, vBroadcast, null);
					}

					if ((vElement.image == null) && !vElement.imageFailed && (vBroadcast.imageDetail != null)) {
						if ((vYOffset >= vTop) && (vYOffset < vBottom)) {
							aImageAdapter.addImage(vBroadcast.imageDetail, vElement, false);
						} else {
							aImageAdapter.addImage(vBroadcast.imageDetail, vElement, true);
						}
					}

					// The channel logo is the fallback when a broadcast has no image URL or its
					// image failed to load.
					if ((vBroadcast.imageDetail == null || vElement.imageFailed) && vElement.channel == null && vYOffset < vLimit) {
						vElement.channel = getChannelDrawable(vBroadcast.channelId);
					}

					// The first broadcast always starts a day; later ones start a day when
					// CalendarUtil's day value differs from the previous broadcast's.
					if (dayTime == -1) {
						dayTime = CalendarUtil.getDayTimeForHighlights(vBroadcast.time);
						vElement.isFirstElementOfDay = true;
					} else {
						final int vTmpDay = CalendarUtil.getDayTimeForHighlights(vBroadcast.time);

						if (dayTime != vTmpDay) {
							dayTime = vTmpDay;
							vElement.isFirstElementOfDay = true;
						}
					}
				}
				else {
					// Spacer height is the larger of half the view height and the ad footer
					// dimension, replacing the preliminary value set at creation.
					final int vAdHeight = (int) getResources().getDimension(R.dimen.adViewHeightYocFooter);
					vHeight = Math.max(getHeight()/2, vAdHeight);
				}

				// Elements are stacked, each top equal to the previous bottom; only elements whose
				// bounds actually moved report a change.
				if ((vElement.top != vYOffset) || (vElement.bottom != (vYOffset + vHeight))) {
					vElement.bottom = vYOffset + vHeight;
					vElement.top = vYOffset;
					r = true;
				}
				vYOffset = vElement.bottom;
			}
		}
		// Once content exists, the ad view is fetched lazily. It is laid out at the top of the
		// last element, the end spacer, with height equal to the larger of its measured height and
		// the container's minimum.
		if(vYOffset > 0){
			if(aAdView == null)
				aAdView = getAdView();
			if(aAdView != null){
				// Move the AdView
				int vAdMinHeight = aAdView instanceof ListingAdsNG.Container ? ((ListingAdsNG.Container) aAdView).getMinHeight() :0;
				int vAdRealHeight = aAdView.getMeasuredHeight();
				int vAdTotalHeight = Math.max(vAdRealHeight, vAdMinHeight);
				if(vAdTotalHeight > 0){
					int vAdTop = aBroadcastChannels[0][aBroadcastChannels[0].length - 1].top;
					if (vAdTop != aAdView.getTop()) {
						aAdView.layout(aAdView.getLeft(), vAdTop, getRight(), vAdTop + vAdTotalHeight);
					}
				}
			}
		}

		// While loading, aBottom may only grow, so the scroll range does not shrink mid-load; once
		// loading ends it takes the exact height.
		if ((aBottom != vYOffset) && (!vBroadcastLoading || (aBottom < vYOffset))) {
			aBottom = vYOffset;
			r = true;
		}

		aRelayoutIsRunning = false;
		return r;
	}

	/**
	 * Detaching the callback stops released drawables from invalidating this view; resetting
	 * imageFailed lets the next relayout request the image again.
	 */
	@Override
	protected void clearImages() {
		super.clearImages();

		for (BroadcastElement[] vElementList : aBroadcastChannels) {
			if (vElementList == null) continue;

			for (BroadcastElement vElement : vElementList) {
				if (vElement.image != null) {
					vElement.image.setCallback(null);
					vElement.image = null;
				}
				vElement.imageFailed = false;
			}
		}
	}

	/**
	 * Drops only the text layouts; relayout rebuilds them for elements within its limit.
	 */
	private void clearElements() {
		if (aBroadcastChannels != EMPTY_CHANNELS &&
		    aBroadcastChannels[0] != null        &&
		    aBroadcastChannels[0].length > 0) {

			final BroadcastElement[] vElements = aBroadcastChannels[0];
			for (BroadcastElement vElement : vElements) {
				vElement.layout = null;
			}
		}
	}

	/**
	 * On every scroll step, prunes the image queue to the visible area and pauses or resumes ads.
	 */
	@Override
	public void computeScroll() {
		super.computeScroll();

		aImageAdapter.adjust();
		updateAds();
	}

	/**
	 * Image bounds are relative to their element, not to the view, so their own dirty rectangle
	 * would be wrong and the whole view is redrawn instead.
	 */
	@Override
	public void invalidateDrawable(Drawable drawable) {
		if (drawable instanceof ImageHandler.ImageDrawable) {
			invalidate();
		} else {
			super.invalidateDrawable(drawable);
		}
	}

	@Override
	protected int getScrollMaxY() {
		// Never negative: content shorter than the view gives 0.
		return Math.max(aBottom - getHeight(),0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (getWidth() <= 0) return;

		if ((aData == null) ||(aData.rows.length <= 0) || (aData.rows[0] == null) || (aBroadcastChannels.length != 1) || (aBroadcastChannels[0] == null)) return;

		// The clip recorded here is also used by invalidate(BroadcastMarker) and
		// ImageAdapter.adjust.
		canvas.getClipBounds(aRect);

		final BroadcastElement[]  vElements =   aBroadcastChannels[0];
		final BroadcastNG[]       vBroadcastArr       = aData.rows[0].broadcasts;
		final boolean             vIsFlinging = isFlinging();

		final int vStart = this.aHasStartSpacer ? 1 : 0;
		if ((vElements != null) && (vBroadcastArr != null)) {
			for (int i = 0; i < vElements.length; i++) {
				final BroadcastElement vElement = vElements[i];
				if (!aRect.intersects(0, vElement.top, aColumnWidth, vElement.bottom)) continue;

				final BroadcastNG vBroadcast = vElement.isSpacer ? null : vBroadcastArr[i-vStart];

				canvas.save();
				// Each element draws in its own coordinates with its top at 0; the outer save and
				// restore also undo the translate at the end of drawElement.
				canvas.translate(0, vElement.top);

				canvas.save();
				// The background fill covers the element's full height; spacers get only this
				// background.
				canvas.clipRect(0, 0, aColumnWidth, vElement.bottom - vElement.top);
				canvas.drawColor(aImageBackground);
				canvas.restore();
				if (!vElement.isSpacer) {
					drawElement(canvas, vElement, vBroadcast, aColumnWidth, vIsFlinging);
				}
				canvas.restore();
			}
		}
	}

	/**
	 * Paints in element-local coordinates, in this order: image or logo, play icon for trailers,
	 * text background, time badge, text, then the day header on top.
	 */
	private void drawElement(Canvas _aCanvas, BroadcastElement _aElement, BroadcastNG _aBroadcast, int _aColumnWidth, boolean
			_aIsFlinging) {
		if (_aElement.image != null) {
			_aElement.image.draw(_aCanvas);

			if ((_aBroadcast != null) && (aVideoIcon != null) && _aBroadcast.hasValidTrailer()) {
				// The play icon fits a box a quarter of the image width wide and the row height
				// minus any day header tall. It sits in the upper part of the row: e.g. a 600 px
				// row with a 60 px header gives a height of 540 and top = (540 - iconHeight) / 4 +
				// 60.
				final int vWidth = (_aElement.image.getBounds().width() > _aColumnWidth) ? _aColumnWidth : _aElement.image.getBounds().width();
				final int vHeight = aRowHeight - (_aElement.isFirstElementOfDay ? aSpacingVertical*4 : 0);

				int vLeft, vTop;

				final float vScale = GraphicUtils.measureScale(vWidth / 4, vHeight, aVideoIcon.getIntrinsicWidth(), aVideoIcon
						.getIntrinsicHeight());
				final int vTargetWidth = Math.round(aVideoIcon.getIntrinsicWidth() * vScale);
				final int vTargetHeight = Math.round(aVideoIcon.getIntrinsicHeight() * vScale);
				vLeft = (_aColumnWidth - vTargetWidth) / 2;
				vTop = (vHeight - vTargetHeight) / 4 + (_aElement.isFirstElementOfDay ? aSpacingVertical*4 : 0);

				aVideoIcon.setBounds(vLeft, vTop, vLeft + vTargetWidth, vTop + vTargetHeight);
				aVideoIcon.draw(_aCanvas);
			}
		}

		if (_aBroadcast != null) {
			// Images are also requested during drawing; while flinging, only the immediate lookup
			// is done and nothing is queued.
			if ((_aElement.image == null) && !_aElement.imageFailed && (_aBroadcast.imageDetail != null)) {
				aImageAdapter.addImage(_aBroadcast.imageDetail, _aElement, _aIsFlinging);
			}

			// The logo shows only when no image has arrived; its play icon box is half the width
			// and is centered vertically below any header.
			if ((_aElement.channel != null) && (_aElement.image == null)) {
				_aElement.channel.draw(_aCanvas);

				if ((aVideoIcon != null) && _aBroadcast.hasValidTrailer()) {
					final int vWidth = (_aElement.channel.getBounds().width() > _aColumnWidth) ? _aColumnWidth : _aElement.channel.getBounds().width();
					final int vHeight = aRowHeight - (_aElement.isFirstElementOfDay ? aSpacingVertical*4 : 0);
					int vLeft, vTop;

					final float vScale = GraphicUtils.measureScale(vWidth / 2, vHeight, aVideoIcon.getIntrinsicWidth(), aVideoIcon.getIntrinsicHeight());
					final int vTargetWidth = Math.round(aVideoIcon.getIntrinsicWidth() * vScale);
					final int vTargetHeight = Math.round(aVideoIcon.getIntrinsicHeight() * vScale);
					vLeft = (_aColumnWidth - vTargetWidth) / 2;
					vTop = (vHeight - vTargetHeight) / 2 + (_aElement.isFirstElementOfDay ? aSpacingVertical*4 : 0);

					aVideoIcon.setBounds(vLeft, vTop, vLeft + vTargetWidth, vTop + vTargetHeight);
					aVideoIcon.draw(_aCanvas);
				}
			}
		}

		if (_aElement.layout != null) {
			_aCanvas.save();

			// The background band is anchored to the row bottom and is tall enough for the text,
			// both text paddings and aTextBgPadding.
			_aCanvas.translate(0, aRowHeight - aTextPad.bottom - _aElement.layout.getHeight() - aTextPad.top - aTextBgPadding);

			// background behind the text
			aElementForeground.setBounds(0, 0, aColumnWidth, _aElement.layout.getHeight() + aTextPad.bottom + aTextPad.top + aTextBgPadding);
			aElementForeground.draw(_aCanvas);

			_aCanvas.restore();
		}

		if (_aElement.layout != null) {
			_aCanvas.save();

			// Text is positioned so its last line ends aTextPad.bottom above the row bottom.
			_aCanvas.translate(aTextPad.left, aRowHeight - aTextPad.bottom - _aElement.layout.getHeight());

			final float textSize = mPaintTime.getTextSize();
			final int top = _aElement.layout.getLineBaseline(0);
			// The badge spans from the left edge to the x position of character offset 7 in the
			// text. It runs from the first baseline minus the time text size minus 2 dp down to
			// the baseline plus 4 dp.
			final float width = _aElement.layout.getPrimaryHorizontal(7);
			final int paddingTop = MetricUtil.dpToPx(2, getContext());
			final int paddingBottom = MetricUtil.dpToPx(4, getContext());

			aDayDivider.setBounds(0, (int) (top - textSize) - paddingTop, (int) width, top + paddingBottom);
			aDayDivider.draw(_aCanvas);

			_aElement.layout.draw(_aCanvas);

			_aCanvas.restore();
		}

		// The day header covers the top four spacing units of the element, with the formatted date
		// vertically centered 10 px from the left.
		if ((_aElement.isFirstElementOfDay)) {
			aDayDivider.setBounds(0,0, aColumnWidth, aSpacingVertical*4);
			aDayDivider.draw(_aCanvas);

			aTextLayout = TextLayoutHelper.layout(CalendarUtil.formatDayDateSelection(getContext(), _aBroadcast.time, null), mDividerPaint, getWidth(), aRowHeight, Layout.Alignment.ALIGN_NORMAL, 1, 1, false);
			if (aTextLayout != null) {
				_aCanvas.save();
				_aCanvas.translate(10, (aSpacingVertical*4 - aTextLayout.getHeight())/2);
				aTextLayout.draw(_aCanvas);
				_aCanvas.restore();
			}

		}

		_aCanvas.translate(0, aRowHeight);
	}

	/**
	 * The DynamicLayout follows edits to the builder, so every getLineCount call below reflects
	 * the text as trimmed so far.
	 */
	private void buildLayout(BroadcastElement _aElement, BroadcastNG _aBroadcast, int[] aMarkerInfos) {
		final int vWidth = aColumnWidth - mPadText * 2;
		final SpannableStringBuilder vStr = new SpannableStringBuilder();
		final Layout vLayout = new DynamicLayout(vStr, mTextPaint, vWidth, Layout.Alignment.ALIGN_NORMAL, 1, this.getResources().getDisplayMetrics().density * 5, true);

		int vLinesMax;
		boolean vHasInfo;

		int vStart, vEnd;

		// Time segment, padded by a space on each side and styled with the time span.
		vStr.append(' ').append(_aBroadcast.getNormalizedTimeString()).append(' ');
		vEnd = vStr.length();
		vStr.setSpan(mSpanTime, 0, vEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

		if (_aBroadcast.title != null) {
			vStart = vStr.length();
			// Title is styled with both the title paint and the bold typeface span.
			vStr.append(' ').append(' ').append(_aBroadcast.title);
			vEnd = vStr.length();
			vStr.setSpan(mSpanTitle, vStart, vEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			vStr.setSpan(mSpanBold, vStart, vEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}

		// Keeps time and title on one line. Text past the second line's end is cut, then an
		// ellipsis replaces a tail that grows by one character per pass until only one line
		// remains.
		if (vLayout.getLineCount() > 1) {
			final int vOffset = vLayout.getLineEnd(1);
			vStart = vOffset - 1;
			vStr.delete(vOffset, vStr.length());

			while (vLayout.getLineCount() > 1) {
				vStr.replace(vStart, vStr.length(), TextLayoutHelper.ELLIPSIS_SEQ);
				--vStart;
			}
		}

		vStr.append("\n");

		vHasInfo = (_aBroadcast.subTitle != null);
		if (vHasInfo) {
			vStart = vStr.length();
			vStr.append(_aBroadcast.subTitle);
			vEnd = vStr.length();
			// Subtitle is trimmed the same way so the text ends within the second line.
			if (vLayout.getLineCount() > 2) {
				final int vOffset = vLayout.getLineEnd(2);
				vStart = vOffset - 1;
				vStr.delete(vOffset, vStr.length());

				while (vLayout.getLineCount() > 2) {
					vStr.replace(vStart, vStr.length(), TextLayoutHelper.ELLIPSIS_SEQ);
					--vStart;
				}
			}
			vStr.append("\n");
		}

		final Channel vChannel = Session.getChannelById(_aBroadcast.channelId);
		// The bullet separator is added only when both a channel name and a genre exist.
		if ((vChannel != null) && (vChannel.getName() != null)) {
			vStr.append(vChannel.getName());
			if (_aBroadcast.genre != null) {
				vStr.append("  \u25CF  ");
			}
		}

		if (_aBroadcast.genre != null) {
			vStr.append(_aBroadcast.genre);
		}

		// The channel and genre line is the third line with a subtitle and the second without.
		// Overflow is cut back character by character, then the last characters become an
		// ellipsis.
		vLinesMax = vHasInfo ? 3 : 2;

		if (vLayout.getLineCount() > vLinesMax) {
			int vOffset = vLayout.getLineEnd(vLinesMax);
			while (vLayout.getLineCount() > vLinesMax) {
				vStr.delete(vOffset, vStr.length());
				vOffset--;
			}

			vStr.delete(vStr.length()-2, vStr.length());
			vStr.replace(vStr.length()-2, vStr.length(), TextLayoutHelper.ELLIPSIS_SEQ);

		}

		// The facts line may add exactly one more line.
		vLinesMax++;

		// Facts go on their own line only when the broadcast has a rating or the live flag.
		if (mapFactsHighlight(_aBroadcast)) {
			vStr.append("\n");
			addFactsToLayout(vLayout, _aBroadcast, vStr, vWidth);
			if (vLayout.getLineCount() > vLinesMax) {
				int vOffset = vLayout.getLineEnd(vLinesMax);

				while (vLayout.getLineCount() > vLinesMax) {
					vStr.delete(vOffset, vStr.length());
					vOffset--;
				}

				vStr.delete(vStr.length()-2, vStr.length());
			}
		}

		if (vStr.length() == 0) {
			_aElement.layout = aDummyLayout;
		} else {
			_aElement.layout = vLayout;
		}
	}

	@Override
	protected BroadcastElement[]         empty()                       {
		return EMPTY;
	}

	@Override
	protected BroadcastElement[][]       emptyMulti()                  {
		return EMPTY_CHANNELS;
	}

	/**
	 * Non-positive sizes return the shared empty arrays, which keeps the identity checks against
	 * EMPTY and EMPTY_CHANNELS valid.
	 */
	@Override
	protected BroadcastElement[]         create(int _aSize)            {
		return (_aSize <= 0) ? EMPTY : new BroadcastElement[_aSize];
	}

	@Override
	protected BroadcastElement[][]       createMulti(int _aSize)    {
		return (_aSize <= 0) ? EMPTY_CHANNELS : new BroadcastElement[_aSize][];
	}

	/**
	 * Returns the channel's logo with this view as its callback. Bounds are set only when the
	 * drawable has none yet and reports intrinsic sizes, since -1 means it has none.
	 */
	protected Drawable getChannelDrawable(short _aChannelId) {
		Channel vChannel = AbstractSession.getChannelById(_aChannelId);
		if (vChannel != null) {
			final Drawable vDrawable = vChannel.getDrawable(getContext());
			if (vDrawable != null) {
				vDrawable.setCallback(this);

				if (vDrawable.getBounds().isEmpty() && vDrawable.getIntrinsicWidth() != -1 && vDrawable.getIntrinsicHeight() != -1) {
					updateBounds(vDrawable);
				}
			}

			return vDrawable;
		}

		return null;
	}

	/**
	 * Scales the drawable to fit a column-by-row box and centers it, e.g. left = (columnWidth -
	 * targetWidth) / 2.
	 */
	protected void updateBounds(Drawable _aDrawable) {
		final int vWidth = _aDrawable.getIntrinsicWidth();
		final int vHeight = _aDrawable.getIntrinsicHeight();

		final float vScale = GraphicUtils.measureScale(aColumnWidth, aRowHeight, vWidth, vHeight);
		final int vTargetWidth = Math.round(vWidth * vScale);
		final int vTargetHeight = Math.round(vHeight * vScale);

		final int vLeft = (aColumnWidth - vTargetWidth) / 2;
		final int vTop = (aRowHeight - vTargetHeight) / 2;

		_aDrawable.setBounds(vLeft, vTop, vLeft + vTargetWidth, vTop + vTargetHeight);
	}

	@Override
	protected void onAttachedToWindow() {
		// The adapter is registered before relayout, so addImage passes its isRegistered check and
		// queues loads.
		ImageHandlerNG.getInstance(getContext()).registerAdapter(aImageAdapter);

		relayout();

		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Unregistering stops queuing new loads, and the ad view is destroyed with the window.
		ImageHandlerNG.getInstance(getContext()).unregisterAdapter(aImageAdapter);

		clearAds();

		super.onDetachedFromWindow();
	}

	/**
	 * For this view's own data, returns the index of the first visible row, masked to be
	 * non-negative. For example, scroll 1250 with row height 300 gives 4. Other data gets 0.
	 */
	@Override
	public int calulateLoadDirection(BroadcastDataNG _aData) {
		return (aData == _aData) ? ((getScrollY() / aRowHeight) & Integer.MAX_VALUE) : 0;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		final int vChildCount = getChildCount();

		for (int i = 0; i < vChildCount; i++) {
			final View vChild = getChildAt(i);

			// Children keep their current left and top and only take their measured size, so the
			// ad position set by relayout survives layout passes.
			vChild.layout(vChild.getLeft(), vChild.getTop(), vChild.getLeft() + vChild.getMeasuredWidth(), vChild.getTop() + vChild.getMeasuredHeight());
		}

		// The single column spans the full measured width; relayout then uses it for bounds and
		// image placement.
		aColumnWidth = this.getMeasuredWidth();

		relayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Children are measured with a height spec of 0, which is MeasureSpec.UNSPECIFIED, so the
		// ad may take its natural height.
		measureChildren(widthMeasureSpec, 0);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Scrolling brings new elements into the layout and image windows, so relayout runs on
		// every scroll change.
		relayout();
	}

	@Override
	public void scrollBy(int x, int y) {
		super.scrollBy(x, y);
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
	}

	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);

		// Each scroll is forwarded to the sibling day view so both stay aligned.
		siblingScrollTo(y);
	}

	private void siblingScrollTo(int y) {
		final View vSibling = ViewUtil.findSiblingViewById(this, R.id.rasterDayView);
		if ((vSibling != null) && (vSibling instanceof ISiblingRemoteScrollView)) {
			((ISiblingRemoteScrollView) vSibling).remoteScrollTo(y, aRowHeight, this);
		}
	}

	@Override
	public void remoteScrollTo(int _aY, int _aRowHeight, ISiblingRemoteScrollView _aSender) {
		// scroll to final
		int vScrollPos;
		// Nothing to map without elements, or when both views are already at the top.
		if ((aBroadcastChannels == EMPTY_CHANNELS) || (aBroadcastChannels[0] == null) || ((getScrollY() == 0) && (_aY == 0))) return;
		if (_aY == 0) {
			aScrollToFinal = 0;
			vScrollPos = aScrollToFinal;
			scrollTo(getScrollX(), vScrollPos);
			return;
		}

		// The sibling position is shifted by one before mapping; a sibling position of 0 is
		// handled above as a jump to the top.
		_aY = _aY - 1;
		vScrollPos = aScrollToFinal;

		int vDayOffset, vItemIdx;
		// Built once per data update from the sender's per-day counts. Each day's _aRowHeight is
		// split among its items, with the fractional rest carried over, and aDayThresholds holds
		// the running sums. For example, a 100 px day with 4 items gives slices of 25 and
		// thresholds 25, 50, 75, 100.
		if ((aConvertedHeights == Helper.EMPTY_INT_ARRAY) || (aDayThresholds == Helper.EMPTY_INT_ARRAY)) {
			aConvertedHeights = new int[aBroadcastChannels[0].length-aSpacerIdxCorrection];
			aDayThresholds = new int[aBroadcastChannels[0].length-aSpacerIdxCorrection];
			vDayOffset = 0;
			float vRemainder = 0;

			int[] vItemsPerDay = _aSender.getBroadcastsPerDayAsArray();

			for (int i = 0; i < vItemsPerDay.length; ++i) {
				final int vItemsPerDayC = vItemsPerDay[i];
				for (int i2 = 0; i2 < vItemsPerDayC; ++i2) {
					vItemIdx = vDayOffset + i2;
					vRemainder += (_aRowHeight / (float)vItemsPerDayC);
					aConvertedHeights[vItemIdx] = (int) vRemainder;
					vRemainder = vRemainder - aConvertedHeights[vItemIdx];
					if (vItemIdx == 0) {
						aDayThresholds[vItemIdx] = aConvertedHeights[vItemIdx];
					} else {
						aDayThresholds[vItemIdx] = aDayThresholds[vItemIdx - 1] + aConvertedHeights[vItemIdx];
					}
				}
				vDayOffset += vItemsPerDayC;
			}
		}

		// Finds the item whose slice contains y and maps the offset within that slice to a
		// position in this view's rows. For example, y 60 with thresholds 25, 50, 75 gives index 2
		// and offset 10. The slice of 25 becomes 2.5 parts, and with 600 px rows the target is
		// 2*600 + 240 = 1440. An offset of 0 gives a float infinity, so the fraction is 0.
		int vDayIdx = findDayIndexInThreshold(aDayThresholds, _aY);
		if (vDayIdx != -1) {
			vItemIdx = (vDayIdx == 0) ? (_aY) : (_aY - aDayThresholds[vDayIdx - 1]);

			float vPartsPerItem = aConvertedHeights[vDayIdx] / (float)vItemIdx;
			float vTotalParts = aRowHeight / vPartsPerItem;

			aScrollToFinal = vDayIdx * aRowHeight + (int) vTotalParts;
		} else {
			// A position past every threshold scrolls to the end.
			aScrollToFinal = getScrollMaxY();
		}

		if (vScrollPos != aScrollToFinal) {
			vScrollPos = aScrollToFinal;

			scrollTo(getScrollX(), vScrollPos);
		}
	}

	/**
	 * Linear search for the first threshold above _aY; -1 when there is none.
	 */
	private int findDayIndexInThreshold(int[] _aDayThresholds, int _aY) {
		for (int i = 0; i < _aDayThresholds.length; ++i) {
			if (_aDayThresholds[i] > _aY) return i;
		}

		return -1;
	}

	@Override
	public int getRowHeight() {
		return aRowHeight;
	}

	@Override
	public int[] getBroadcastsPerDayAsArray() {
		// This view reports no per-day counts to a sender; only the sibling supplies them.
		return Helper.EMPTY_INT_ARRAY;
	}

	/**
	 * Appends a rating icon and a live icon, each held by a span on a space character. An icon is
	 * skipped once its width, added to the width used so far, exceeds the available width minus 50
	 * px.
	 */
	private void addFactsToLayout(Layout _aLayout, BroadcastNG _aBroadcast, SpannableStringBuilder _aText, int _aWidth) {
		final int vCurLen = _aText.length();
		int vUsedWidth = 0;

		if (_aBroadcast.rating > 0) {
			vUsedWidth = aFactsRatingSpan[_aBroadcast.rating].getScaledWidth();

			if (vUsedWidth > _aWidth - 50) return;

			_aText.append(" ");
			_aText.setSpan(
					aFactsRatingSpan[_aBroadcast.rating], vCurLen, vCurLen + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
			);
			_aText.append(" ");
		}

		// live flag
		if ((_aBroadcast.flags & BroadcastNG.FLAG_IS_LIVE) != 0) {
			int vNewLen = _aText.length();

			final int w = aFactsLiveSpan.getScaledWidth();

			if (vUsedWidth + w > _aWidth - 50) return;

			_aText.append(" ");
			_aText.setSpan(
					aFactsLiveSpan, vNewLen, vNewLen + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
			);
			_aText.append(" ");
		}
	}

	private boolean mapFactsHighlight(BroadcastNG _aBroadcast) {
		// True when the broadcast has a positive rating or the live flag, i.e. when
		// addFactsToLayout has something to add.
		if (_aBroadcast.rating > 0 || (_aBroadcast.flags & BroadcastNG.FLAG_IS_LIVE) != 0) {
			return true;
		}
		return false;
	}

	@Override
	protected void updateGlobalScaledValues() {
		super.updateGlobalScaledValues();
		// Rebuilds paints and spacing from the saved bases using the new global scale.
		setGlobalParams(getContext(), true);
	}

	/**
	 * Creates the ad view once, only when an ad source is set, and appends it as the last child.
	 */
	private View getAdView() {
		if(aListingAds == null)
			return null;

		if(aAdView == null) {
			aAdView = aListingAds.getViewNG(getContext(), 999, true, ListingAdsNG.Placeholder.NONE, null, null);
			if (aAdView != null) {
				addView(aAdView, -1);
			}
		}
		return aAdView;
	}

	@Override
	public void setListingAds(ListingAdsNG _aListingAds) {
		// Switching to a different ad source destroys the current ad view so the next relayout
		// creates one from the new source.
		if (aListingAds != _aListingAds) {
			clearAds();
		}

		super.setListingAds(_aListingAds);
	}

	/**
	 * The ad is removed without requesting a new layout, and the field is cleared so getAdView can
	 * create a new one.
	 */
	private void clearAds() {
		ListingAdsNG.destroy(aAdView);
		removeViewInLayout(aAdView);
		aAdView = null;
	}

	/**
	 * Every VISIBLE or INVISIBLE child is checked against the viewport from scroll y to scroll y
	 * plus height. Children leaving it are paused and hidden, and children entering it are shown
	 * and resumed; GONE children are left alone.
	 */
	private void updateAds() {
		if (aListingAds == null) return;

		View vChild;

		int vVisibility;

		// Pause all ads which are not visible,
		// resume them once they become visible again.
		final int vChildCount = getChildCount();
		final int vScrollY = getScrollY();
		final int vScrollYBottom = vScrollY + getHeight();

		for (int i = 0; i < vChildCount; i++) {
			vChild = getChildAt(i);
			vVisibility = vChild.getVisibility();

			switch (vVisibility) {
				case View.INVISIBLE:
					if (vChild.getBottom() >= vScrollY &&
							vChild.getTop() < vScrollYBottom) {
						vChild.setVisibility(View.VISIBLE);
						ListingAdsNG.resume(vChild);
					}
					break;
				case View.VISIBLE:
					if (vChild.getTop() >= vScrollYBottom || vChild.getBottom() < vScrollY) {
						ListingAdsNG.pause(vChild);
						vChild.setVisibility(INVISIBLE);
					}
					break;

			}
		}
	}

	@Override
	protected void doScrollToTime(int _aTime, boolean _aIsFling) {
		//todo if we need it!
	}

	@Override
	public int getElementsPerRow() {
		return 1;
	}

	@Override
	protected int getScrollMaxX() {
		//no horizontal scroll!
		return 0;
	}

	@Override
	protected void scrollToElement(BroadcastMarker _aElement) {
		//todo if we need it!
	}

	/**
	 * Loads one image at a time. The map keeps queued elements and their URLs in insertion order,
	 * and aRunning is the element whose load is in flight.
	 */
	private class ImageAdapter extends ImageHandlerNG.ImageAdapter {
		private LinkedHashMap<BroadcastElement, String> map = new LinkedHashMap<BroadcastElement, String>();
		private BroadcastElement                        aRunning;

		/**
		 * Drops queued elements lying entirely outside the last drawn clip. Removal happens after
		 * iteration because removing from the map during the keySet loop would throw
		 * ConcurrentModificationException.
		 */
		synchronized void adjust() {
			LinkedList<BroadcastElement>    vRemove = null;
			for (BroadcastElement vElement : map.keySet()) {
				if ((vElement.top >= aRect.bottom) || (vElement.bottom < aRect.top)) {
					if (vRemove == null) vRemove = new LinkedList<BroadcastElement>();
					vRemove.push(vElement);
				}
			}

			if (vRemove != null) {
				for (BroadcastElement vElement : vRemove) {
					map.remove(vElement);
				}
			}
		}

		/**
		 * Besides resetting the queue, this also strips all images from the view's elements.
		 */
		@Override
		public synchronized void clear() {
			super.clear();

			HighlightBroadcastViewPhone.this.clearImages();

			aRunning = null;
			map.clear();
		}

		synchronized void addImage(String _aUrl, BroadcastElement _aElement, boolean _aIsFlinging) {
			if (_aElement.image != null) return;

			// If this first request already sets the element's image, or the view is flinging, the
			// element is not queued.
			getImage(_aUrl, _aElement, true);

			if (_aIsFlinging || (_aElement.image != null)) return;

			// Loads are queued only while the adapter is registered, i.e. between attach and
			// detach.
			if (isRegistered()) {
				map.put(_aElement, _aUrl);
				triggerNext();
			}
		}

		/**
		 * Starts the oldest queued entry when nothing is in flight; the entry stays in the map
		 * until its done or failed callback removes it.
		 */
		private void triggerNext() {
			if ((aRunning != null) || (map.isEmpty())) return;

			Map.Entry<BroadcastElement, String> e = map.entrySet().iterator().next();

			aRunning = e.getKey();
			getImage(e.getValue(), e.getKey(), false);
		}

		@Override
		protected synchronized void onImageDone(String _aUrl, Object _aKey, Drawable _aImage) {
			// The image is scaled to fit the column-by-row box and centered, in element-local
			// coordinates.
			final float vScale = GraphicUtils.measureScale(aColumnWidth, aRowHeight, _aImage.getIntrinsicWidth(), _aImage.getIntrinsicHeight());
			final int vTargetWidth = Math.round(_aImage.getIntrinsicWidth() * vScale);
			final int vTargetHeight = Math.round(_aImage.getIntrinsicHeight() * vScale);

			final int vLeft = (aColumnWidth - vTargetWidth) / 2;
			final int vTop = (aRowHeight - vTargetHeight) / 2;

			_aImage.setBounds(vLeft, vTop, vLeft + vTargetWidth, vTop + vTargetHeight);

			final BroadcastElement     vElement = (BroadcastElement) (_aKey);
			_aImage.setCallback(HighlightBroadcastViewPhone.this);
			vElement.image = _aImage;

			// Only the in-flight load drains the queue. Every queued element with the same URL
			// shares the drawable and leaves the map, then layout and drawing are refreshed and
			// the next load starts.
			if (_aKey == aRunning) {
				LinkedList<BroadcastElement> vToHandle = new LinkedList<BroadcastElement>();
				for (Map.Entry<BroadcastElement, String> e : map.entrySet()) {
					if (TextUtils.equals(e.getValue(), _aUrl)) vToHandle.add(e.getKey());
				}

				for (BroadcastElement vElement2 : vToHandle) {
					if (vElement2 != vElement) {
						vElement2.image = _aImage;
					}

					map.remove(vElement2);
				}

				// Off the main thread, relayout and redraw are posted instead of run directly.
				if (Thread.currentThread() != getContext().getMainLooper().getThread()) {
					post(aRelayoutRunnable);
					postInvalidate();
				} else {
					relayout();

					invalidate();
				}
				aRunning = null;
				triggerNext();
			}
		}

		@Override
		protected synchronized void onImageFailed(String _aUrl, Object _aKey, String _aMessage) {
			// Queued elements sharing the failed URL are marked failed. relayout then gives them
			// the channel logo and stops requesting that image until clearImages resets the mark.
			if (aRunning == _aKey) {
				if (map.containsValue(_aUrl)) {
					LinkedList<BroadcastElement> vToHandle = new LinkedList<BroadcastElement>();
					for (Map.Entry<BroadcastElement, String> e : map.entrySet()) {
						if (TextUtils.equals(e.getValue(), _aUrl)) vToHandle.add(e.getKey());
					}

					for (BroadcastElement vElement2 : vToHandle) {
						vElement2.imageFailed = true;
						map.remove(vElement2);
					}
				}

				if (Thread.currentThread() != getContext().getMainLooper().getThread()) {
					// Removing before posting keeps at most one pending relayout from failures.
					removeCallbacks(aRelayoutRunnable);
					post(aRelayoutRunnable);
					postInvalidate();
				}
				aRunning = null;
				triggerNext();
			}
		}
	}

	/**
	 * Runs relayout on the main thread after image callbacks from other threads, redrawing only
	 * when bounds or height changed.
	 */
	private Runnable aRelayoutRunnable = new Runnable() {

		@Override
		public void run() {
			if (relayout()) {
				invalidate();
			}
		}
	};

	/**
	 * Per-row state: content-pixel top and bottom from relayout, the loaded image or the channel
	 * logo fallback, the text layout, and flags for spacers and day starts.
	 */
	static class BroadcastElement extends AbstractBroadcastElement{
		int bottom;
		Drawable image, channel;
		boolean imageFailed;
		Layout layout;
		int top;
		boolean isSpacer = false, isFirstElementOfDay = false;
	}

}
