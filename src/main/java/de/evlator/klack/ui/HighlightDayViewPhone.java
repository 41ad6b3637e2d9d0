/*
 * Shows a vertical column of day cells beside a highlights raster and keeps its scroll position in
 * step with that sibling raster view. When the data reports an update, the broadcasts of its first
 * row are grouped into one element per day, with a half-screen spacer at each end. relayout then
 * assigns each element its top and bottom and builds text layouts lazily, and onDraw paints the
 * elements and animates the colours of the cell nearest the scroll position. Own scroll changes
 * are pushed to the sibling through scrollTo. The sibling's offsets come back through
 * remoteScrollTo and are converted with per-day cumulative heights.
 */
package de.evlator.klack.ui;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.AlignmentSpan;
import android.util.AttributeSet;
import android.view.View;

import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.tele.ui.text.style.TextSizeSpan;
import de.evlator.text.style.TypefaceSpan;
import de.evlator.ui.util.AttributeSetHelper;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.CalendarUtil;
import de.evlator.util.Helper;
import de.evlator.util.Log;
import de.jalvevia.R;

import java.util.Calendar;
import java.util.Locale;

//___ Klassen ________________________________________________________________________________________

/**
 * Day column beside the highlights raster, scrolled in sync with its sibling view.
 */
public class HighlightDayViewPhone extends AbstractDayViewPhone implements ISiblingRemoteScrollView {
//___ Konstanten _____________________________________________________________________________________

	private static final int		ANIMATION_DURATION		= 500;
	/**
	 * Sentinel that is compared by identity, not by length, to mean "no highlight data attached";
	 * create(0) hands back this same instance.
	 */
	private static final DayElement	EMPTY[]					= new DayElement[0];
//___ Instanzvariablen _______________________________________________________________________________

	// guards relayout() against re-entrant calls
	private boolean							aRelayoutIsRunning;
	/**
	 * Total content height computed by relayout; it bounds vertical scrolling through
	 * getScrollMaxY.
	 */
	private int								aBottom;
	/**
	 * Ordered as [start spacer, one element per day..., end spacer] once data has arrived; a
	 * one-slot array holding null marks data that is attached but not yet grouped.
	 */
	private DayElement						aDayElements[]			= EMPTY;
	/**
	 * Height in the sibling raster of each day, which is the sibling row height times that day's
	 * broadcast count; spacers are excluded.
	 */
	private int								aConvertedHeights[]		= Helper.EMPTY_INT_ARRAY;
	/**
	 * Running sums of aConvertedHeights, so entry i is the sibling pixel offset where day i ends.
	 * Both arrays are reset on each data update and rebuilt lazily by remoteScrollTo.
	 */
	private int								aDayThresholds[]		= Helper.EMPTY_INT_ARRAY;
	private int								aColorBgAnimDefault;
	private int								aColorBgAnimFinal;
	private int								aColorTextAnimDefault;
	private int								aColorTextAnimFinal;
	private TextPaint						aTextPaintDay;
	/**
	 * These span objects are shared by every day layout that buildLayout creates.
	 */
	private Object							aSpanBold;
	private Object							aSpanDateSize;
	private Object							aSpanDateAlign;
	private boolean							aHasStartSpacer			= false;
	private boolean							aHasEndSpacer			= false;
	/**
	 * Number of spacer elements in aDayElements, subtracted wherever only day elements are
	 * counted.
	 */
	private int								aSpacerIdxCorrection	= 0;
	/**
	 * Last Y position set on behalf of the sibling; scrollTo compares against it so that a
	 * sibling-driven scroll is not echoed back.
	 */
	private int								aScrollToFinal			= 0;

	/**
	 * Element currently shown in the highlighted colours, or null.
	 */
	DayElement	aCenterElement;
//___ Konstruktoren __________________________________________________________________________________

	public HighlightDayViewPhone(Context zContext) {
		this(zContext, null);
	}

	public HighlightDayViewPhone(Context zContext, AttributeSet zAttrs) {
		this(zContext, zAttrs, 0);

	}

	/**
	 * Colour resources act as defaults, and XML attributes override them when an AttributeSet is
	 * given.
	 */
	public HighlightDayViewPhone(Context zContext, AttributeSet zAttrs, int defStyle) {
		super(zContext, zAttrs, defStyle);
		aColorBgAnimDefault = getResources().getColor(R.color.black);
		aColorBgAnimFinal = getResources().getColor(R.color.white);
		aColorTextAnimDefault = getResources().getColor(R.color.white);
		aColorTextAnimFinal = getResources().getColor(R.color.red);
		if (zAttrs != null) {
			AttributeSetHelper lAh = new AttributeSetHelper();
			lAh.add(R.attr.highlightDayBackgroundAnimDefault);
			lAh.add(R.attr.highlightDayBackgroundAnimFinal);
			lAh.add(R.attr.highlightDayTextColorAnimDefault);
			lAh.add(R.attr.highlightDayTextColorAnimFinal);
			TypedArray lTa = lAh.obtainStyledAttributes(getContext(), zAttrs);
			aColorBgAnimDefault = lTa.getColor(lAh.indexOf(R.attr.highlightDayBackgroundAnimDefault), getResources()
					.getColor(R.color.black));
			aColorBgAnimFinal = lTa.getColor(lAh.indexOf(R.attr.highlightDayBackgroundAnimFinal), getResources()
					.getColor(R.color.white));
			aColorTextAnimDefault = lTa.getColor(lAh.indexOf(R.attr.highlightDayTextColorAnimDefault), getResources()
					.getColor(R.color.white));
			aColorTextAnimFinal = lTa.getColor(lAh.indexOf(R.attr.highlightDayTextColorAnimFinal), getResources()
					.getColor(R.color.red));
			lTa.recycle();
		}
		Typeface lTfRobotoBold = TypefaceCache.getAssetTypeface(zContext, "roboto", Typeface.BOLD);
		Typeface lTfRobotoNormal = TypefaceCache.getAssetTypeface(zContext, "roboto", Typeface.NORMAL);
		aTextPaintDay = new TextPaint(TextPaint.SUBPIXEL_TEXT_FLAG | TextPaint.ANTI_ALIAS_FLAG);
		// Weekday line at 16dp in normal weight; the date line is enlarged to 22dp and made bold
		// by the spans below.
		aTextPaintDay.setTextSize(MetricUtil.dpToPx(16f, getContext()));
		aTextPaintDay.setAntiAlias(true);
		aTextPaintDay.setColor(aColorTextAnimDefault);
		aTextPaintDay.setTypeface(lTfRobotoNormal);

		aSpanBold = new TypefaceSpan(lTfRobotoBold);
		aSpanDateSize = new TextSizeSpan(MetricUtil.dpToPx(22f, zContext));
		aSpanDateAlign = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);

		setOverScrollMode(OVER_SCROLL_NEVER);

		// Both spacers are always enabled, so aSpacerIdxCorrection ends up as 2.
		aHasEndSpacer = aHasStartSpacer = true;
		aSpacerIdxCorrection = 0;
		if (aHasEndSpacer) {
			aSpacerIdxCorrection++;
		}
		if (aHasStartSpacer) {
			aSpacerIdxCorrection++;
		}
	}
//___ Überschriebene Methoden ________________________________________________________________________

	@Override
	protected int getScrollMaxY() {
		// For example, aBottom 1000 and height 400 allow scrolling to 600; content shorter than
		// the view gives 0.
		return Math.max(aBottom - getHeight(), 0);
	}

	@Override
	protected void onDraw(Canvas zCanvas) {
		super.onDraw(zCanvas);
		// Only the first row of the data feeds this column.
		if (aData == null || aData.rows[0] == null || aData.rows[0].broadcasts == null)
			return;

		// Nichts zu zeichnen ... ist außerhalb der "Zeichenfläche"
		zCanvas.getClipBounds(aRect);
		if (aRect.isEmpty())
			return;

		// Runs before painting so that a change of centred element starts its colour animation in
		// the same frame.
		onCheckCenterElement();

		int lLines = aDayElements.length;
		if (lLines > 0) {
			for (int lIdx = 0; lIdx < lLines; lIdx++) {
				DayElement lLine = aDayElements[lIdx];
				// Spacers only take up space and are not painted.
				if (lLine != null && lLine.isSpacer)
					continue;
				if (lLine != null) {
					// draw background in "coordinates" 0 / top
					zCanvas.save();
					zCanvas.translate(0, lLine.top);

					// The clip limits the background fill to one cell of column width by row
					// height at the element's top.
					zCanvas.clipRect(0, 0, aColumnWidth, aRowHeight);
					// background for day.
					zCanvas.drawColor(lLine.aBackgroundColor);

					zCanvas.restore();
					if (lLine.layout != null) {
						// Every layout shares aTextPaintDay, so the element's current, possibly
						// animated, colour must be set just before each draw.
						lLine.layout.getPaint().setColor(lLine.aTextColor);
						int lDrawHeightOffset = lLine.layout.getHeight();
						// Centres the text block vertically; for example, a 100px row and a 60px
						// layout give a 20px top margin.
						int lTop = (aRowHeight - lDrawHeightOffset) / 2;
						// draw text ...
						zCanvas.save();
						zCanvas.translate(0f, lLine.top + lTop);
						lLine.layout.draw(zCanvas);
						zCanvas.restore();
					}
				}
			}
		}
	}

	@Override
	public void setData(BroadcastDataNG zData) {
		// Listener registration follows the data object, and only TYPE_HIGHLIGHTS_FULL data is
		// observed.
		if (aData != zData) {
			if (aData != null && aData.type == BroadcastDataNG.TYPE_HIGHLIGHTS_FULL) {
				aData.removeListener(this);
			}
			if (zData != null && zData.type == BroadcastDataNG.TYPE_HIGHLIGHTS_FULL) {
				zData.addListener(this);
				if (aDayElements.length > 0 && aData != null && aData.type == zData.type) {
					Log.d(this, "aDayElements > 0");
				}
				else {
					// A one-slot placeholder makes aDayElements differ from EMPTY so that the next
					// update is processed, while its null first slot keeps relayout and
					// remoteScrollTo idle.
					aDayElements = create(1);
				}
			}
		}
		super.setData(zData);
	}

	@Override public void onBroadcastDataDone(BroadcastDataNG zSender) {
		super.onBroadcastDataDone(zSender);
	}

	@Override public void onBroadcastDataFailed(BroadcastDataNG zSender, String zError) {
		super.onBroadcastDataFailed(zSender, zError);
	}

	@Override public void onBroadcastDataStart(BroadcastDataNG zSender) {
		super.onBroadcastDataStart(zSender);
	}

	@Override public void onBroadcastDataUpdate(BroadcastDataNG zSender) {
		super.onBroadcastDataUpdate(zSender);
		// Ignores updates from any other data object, and all updates while no highlights data was
		// attached via setData.
		if (aData != zSender || aDayElements == EMPTY) {
			return;
		}
		boolean lRelayout = false;

		BroadcastChannelNG lChannel = aData.rows[0];
		if (lChannel != null) {
			lRelayout = true;
			if (lChannel.broadcasts != null && lChannel.broadcasts.length != 0) {
				// Sized for the worst case of one day per broadcast plus the spacers, then trimmed
				// below to the count actually used.
				DayElement[] lNewLines = new DayElement[lChannel.broadcasts.length + aSpacerIdxCorrection];
				int lCurIndex = 0;
				if (aHasStartSpacer) {
					DayElement lStartElem = new DayElement();
					// The spacer heights set here are recomputed by relayout, which gives each
					// spacer half the view height.
					lStartElem.bottom = getHeight() / 2;
					lStartElem.broadcastCountOnDay = -1;
					lStartElem.day = -1;
					lStartElem.isSpacer = true;
					lNewLines[lCurIndex++] = lStartElem;
				}
				int lCount = 0;
				int lLastDay = -1;

				// Broadcasts are grouped by day key. For days A, A, B: the change to B emits A
				// with count 2, and the last broadcast emits B with count 0+1=1, giving [spacer,
				// A(2), B(1), spacer]. A single broadcast yields one day with count 1.
				for (int lBroadIdx = 0; lBroadIdx < lChannel.broadcasts.length; lBroadIdx++) {
					BroadcastNG lBroadcast = lChannel.broadcasts[lBroadIdx];
					if (lLastDay == -1) {
						lLastDay = CalendarUtil.getDayTimeForHighlights(lBroadcast.time);
					}
					else {
						int lDaytime = CalendarUtil.getDayTimeForHighlights(lBroadcast.time);
						//reset last day to current if is not the same as last day, add last count of last day to erg.
						if (lLastDay != lDaytime) {
							DayElement lEl = new DayElement();
							lEl.bottom = aRowHeight;
							lEl.broadcastCountOnDay = lCount;
							lEl.day = lLastDay;
							lEl.aBackgroundColor = aColorBgAnimDefault;
							lEl.aTextColor = aColorTextAnimDefault;
							lNewLines[lCurIndex++] = lEl;
							lCount = 0;
							lLastDay = lDaytime;
						}
					}
					// the last broadcast closes the current day
					if (lBroadIdx == lChannel.broadcasts.length - 1) {
						DayElement lEl = new DayElement();
						lEl.bottom = aRowHeight;
						lEl.broadcastCountOnDay = lCount + 1;
						lEl.day = lLastDay;
						lEl.aBackgroundColor = aColorBgAnimDefault;
						lEl.aTextColor = aColorTextAnimDefault;
						lNewLines[lCurIndex++] = lEl;
					}
					lCount++;
				}

				if (aHasEndSpacer) {
					DayElement lEndElem = new DayElement();
					lEndElem.bottom = getHeight() / 2;
					lEndElem.broadcastCountOnDay = -1;
					lEndElem.day = -1;
					lEndElem.isSpacer = true;
					lNewLines[lCurIndex++] = lEndElem;
				}
				DayElement[] lReturningLines;
				if (lNewLines.length != lCurIndex) {
					lReturningLines = new DayElement[lCurIndex];
					System.arraycopy(lNewLines, 0, lReturningLines, 0, lCurIndex);
				}
				else {
					lReturningLines = lNewLines;
				}
				aDayElements = lReturningLines;
			}
			else {
				// A row without broadcasts falls back to the one-slot placeholder.
				aDayElements = create(1);
			}

			// reset so that they dont contain false data
			aConvertedHeights = Helper.EMPTY_INT_ARRAY;
			aDayThresholds = Helper.EMPTY_INT_ARRAY;

		}

		// relayout() is evaluated first, so it always runs even when lRelayout is already true.
		if (relayout() || lRelayout) {
			// may be called from a background thread
			if (getContext().getMainLooper().getThread() == Thread.currentThread()) {
				invalidate();
			}
			else {
				postInvalidate();
			}

		}
	}

	@Override
	protected void onLayout(boolean zChanged, int zLeft, int zTop, int zRight, int zBottom) {
		super.onLayout(zChanged, zLeft, zTop, zRight, zBottom);
		relayout();
	}

	/**
	 * Stacks the elements from 0 downward, spacers at half the view height and days at aRowHeight.
	 * For example, with height 800 and row height 100 the start spacer spans 0–400 and the first
	 * day 400–500. Returns true whenever positions or aBottom were (re)evaluated.
	 */
	private boolean relayout() {
		if (aData == null || aData.isWeak()) {
			return false;
		}
		// Prevents re-entry while a pass is in progress; the flag is cleared on every exit path
		// below.
		if (aRelayoutIsRunning) {
			return false;
		}
		aRelayoutIsRunning = true;
		boolean lDataIsLoading = aData.isLoading();
		int lBottom = 0;
		if ((aDayElements != EMPTY && aDayElements[0] != null && getWidth() > 0)) {
			// Text layouts are built only for lines starting within two view heights below the
			// current scroll; later lines are built when scrolling calls relayout again.
			int lEnd = getHeight() * 2 + getScrollY();
			DayElement[] lLines = aDayElements;
			if (lLines != null & lLines.length > 0) {
				for (int lIdx = 0; lIdx < lLines.length; lIdx++) {
					DayElement lLine = aDayElements[lIdx];

					int lLineHeight;
					if (!lLine.isSpacer) {
						if (lLine.layout == null && lBottom < lEnd) {
							buildLayout(lLine);
						}
						lLineHeight = aRowHeight;
					}
					else {
						lLineHeight = getHeight() / 2;
					}
					if (lLine.top != lBottom || lLine.bottom != lBottom + lLineHeight) {
						lLine.bottom = lBottom + lLineHeight;
						lLine.top = lBottom;
					}
					lBottom = lLine.bottom;
				}
			}
			if (aBottom != lBottom) {
				// only accept new size if not loading OR this one is greater
				if (!lDataIsLoading || aBottom < lBottom) {
					aBottom = lBottom;
				}
			}
			aRelayoutIsRunning = false;
			return true;
		}
		// With no day elements the height drops to 0, except while loading.
		if (aBottom != 0) {
			if (!lDataIsLoading) {
				aBottom = 0;
			}
			aRelayoutIsRunning = false;
			return true;
		}
		aRelayoutIsRunning = false;
		return false;
	}

	/**
	 * The day key is read as seconds in the remote time zone and rendered as a short weekday name,
	 * a line break, and a bold, larger, centred "day.month." date.
	 */
	private void buildLayout(DayElement zLine) {
		Calendar lCal = Calendar.getInstance(BroadcastFactoryNG.getRemoteTimeZone());
		lCal.setTimeInMillis((long)zLine.day * 1000L);
		String lTmp = String.format(Locale.GERMAN, "%d.%d.", lCal.get(Calendar.DAY_OF_MONTH), lCal.get(Calendar.MONTH) + 1);
		String lTmp2 = CalendarUtil.getStringDayShortFromCalendar(getContext(),lCal);

		SpannableStringBuilder lBuilder = new SpannableStringBuilder();
		int lWidth = aColumnWidth;
		// A DynamicLayout follows later edits of its builder, so appending the text and spans
		// after construction is still reflected.
		DynamicLayout lLayout = new DynamicLayout(lBuilder, aTextPaintDay, lWidth, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
		lBuilder.append(lTmp2).append("\n");
		int lLen = lBuilder.length();
		lBuilder.append(lTmp);

		lBuilder.setSpan(aSpanDateSize, lLen, lBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		lBuilder.setSpan(aSpanBold, lLen, lBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		lBuilder.setSpan(aSpanDateAlign, lLen, lBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

		// catch invisible rows
		if (lBuilder.length() == 0) {
			zLine.layout = aDummyLayout;
		}
		else {
			zLine.layout = lLayout;
		}
	}

	@Override
	protected void onClickAt(PointF zPoint) {
		// Converts the tap into a day index past the start spacer. With height 800, row 100,
		// scroll 0 and a tap at y=450: (450−400)/100 = 0.5, which gives day 0.
		float lOffset = aHasStartSpacer ? getHeight() / 2 : 0f;
		float lIndexF = (zPoint.y + getScrollY() - lOffset) / aRowHeight;
		// Taps on the start spacer give a negative index, and taps past the last day are ignored.
		if (!(lIndexF >= 0 && aDayElements != EMPTY && (aDayElements.length - aSpacerIdxCorrection) > lIndexF)) {
			return;
		}
		int lIndexI = (int)lIndexF;
		// The extra pixel makes getCenterElement round up to the tapped day; for example, 0*100+1
		// = 1 maps to array index 1, which is day 0.
		int lOffsetPx = lIndexI * aRowHeight + 1;
		buddyJumpScrollTo(0, lOffsetPx);
	}

	@Override
	public int getElementsPerRow() {
		return 0;
	}

	@Override
	protected int getScrollMaxX() {
		return 0;
	}
//___ Private Methoden _______________________________________________________________________________

	private DayElement[] empty() {
		return EMPTY;
	}

	private DayElement[] create(int zSize) {
		// A non-positive size returns the shared EMPTY instance, which keeps the identity checks
		// valid.
		return (zSize <= 0) ? empty() : new DayElement[zSize];
	}

	@Override
	protected void onScrollChanged(int zX, int zY, int zOldX, int zOldY) {
		super.onScrollChanged(zX, zY, zOldX, zOldY);
		// Scrolling may bring lines without a built layout within range, so layouts are refreshed
		// here.
		relayout();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		relayout();
	}

	/**
	 * Maps the sibling's pixel offset dy to this column: whole days times aRowHeight plus the
	 * proportional part of the current day. With sibling rows of 50 and counts [2,1], thresholds
	 * are [100,150]; dy=120 selects day 1, 20/50 of it, so the result is 100 + 100·20/50 = 140.
	 */
	@Override
	public void remoteScrollTo(int dy, int zRowHeight, ISiblingRemoteScrollView sender) {
		// Does nothing until day elements exist, and also when both this view and the sibling are
		// already at 0.
		if (!(aDayElements == EMPTY || aDayElements[0] == null)&&(getScrollY() != 0 || dy != 0)) {
			if (dy == 0) {
				// aScrollToFinal is set before scrollTo so that scrollTo recognises the value and
				// does not forward it back to the sibling.
				aScrollToFinal = 0;
				scrollTo(getScrollX(), aScrollToFinal);
			}
			else {
				int lPreviousVal = aScrollToFinal;
				// The threshold arrays are rebuilt only after a data update has reset them.
				if (aConvertedHeights == Helper.EMPTY_INT_ARRAY || aDayThresholds == Helper.EMPTY_INT_ARRAY) {
					fillThresholdHeights(zRowHeight);
				}
				int lDayIdx = findDayIndexInThreshold(aDayThresholds, dy);
				if (lDayIdx != -1) {
					int lHighl = dy;
					if(lDayIdx !=0 ) {
						lHighl = lHighl - aDayThresholds[lDayIdx - 1];
					}
					// When dy sits exactly on a previous threshold (dy=100 above), lHighl is 0, so
					// the float ratio becomes infinite and the in-day offset is 0, giving 100.
					float lTruncRaster = (float)aConvertedHeights[lDayIdx] / (float)lHighl;
					float lOverScrolledHeight = (float)aRowHeight / lTruncRaster;
					aScrollToFinal = aRowHeight * lDayIdx + (int)lOverScrolledHeight;
				}
				else {
					// Offsets beyond the last day's threshold clamp to the bottom.
					aScrollToFinal = getScrollMaxY();
				}
				if (lPreviousVal != aScrollToFinal) {
					scrollTo(getScrollX(), aScrollToFinal);
				}
			}

		}
	}

	/**
	 * Returns the first day whose cumulative end lies strictly above dy, or -1 when dy is at or
	 * past the last threshold or the array is empty.
	 */
	private int findDayIndexInThreshold(int zDayThresholds[], int dy) {
		for (int lIdx = 0; lIdx < zDayThresholds.length; lIdx++) {
			int lCurThreshold = zDayThresholds[lIdx];
			if (lCurThreshold > dy) {
				return lIdx;
			}
		}
		return -1;
	}

	/**
	 * Maps a scroll Y to the day whose cell starts at the view's centre. With row 100: Y=0 and
	 * Y=100 give index 1, and Y=101 gives index 2. Indices past the last day give null.
	 */
	private DayElement getCenterElement(int zLine) {
		int lIdx = zLine / aRowHeight;
		if (aHasStartSpacer) {
			if (zLine % aRowHeight > 0) {
				lIdx++;
			}
			if(lIdx == 0) {
				lIdx++;
			}
		}
		if(lIdx > aDayElements.length - aSpacerIdxCorrection){
			return null;
		}
		return aDayElements[lIdx];
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
	}

	@Override
	public void scrollBy(int zX, int zY) {
		super.scrollBy(zX, zY);
	}

	@Override
	public void scrollTo(int zX, int zY) {
		// Forwards only scrolls not requested by the sibling, which avoids a scroll ping-pong
		// between the two views.
		if(zY != aScrollToFinal) {
			siblingScrollTo(zY);
		}
		// Horizontal position is always forced to 0.
		super.scrollTo(0, zY);
	}

	private void siblingScrollTo(int zY) {
		View lV = ViewUtil.findSiblingViewById(this, R.id.rasterBroadcastView);
		if(lV != null && lV instanceof ISiblingRemoteScrollView){
			((ISiblingRemoteScrollView)lV).remoteScrollTo(zY,aRowHeight, this);
		}
	}


	@Override
	public int getRowHeight() {
		return aRowHeight;
	}


	/**
	 * Lists broadcast counts per day without the spacers; for example, [S, A(2), B(1), S] gives
	 * [2, 1].
	 */
	@Override public int[] getBroadcastsPerDayAsArray() {
		if (aDayElements == EMPTY || aDayElements[0] == null) {
			return Helper.EMPTY_INT_ARRAY;
		}

		int[] lIntArray = new int[aDayElements.length - aSpacerIdxCorrection];
		int lIdxCorr = 0;
		if (!aHasStartSpacer) {
			lIdxCorr++;
		}
		int lEndCorr = 0;
		if (aHasEndSpacer) {
			lEndCorr++;
		}
		for (int lIdx = 1; lIdx < aDayElements.length - lEndCorr; lIdx++) {
			lIntArray[lIdx - 1] = aDayElements[lIdx - lIdxCorr].broadcastCountOnDay;
		}
		return lIntArray;
	}

	/**
	 * When the centred element changes, the old one fades back to the default colours and the new
	 * one fades to the final colours.
	 */
	private void onCheckCenterElement() {
		DayElement lCenter = getCenterElement(getScrollY());
		if (lCenter != aCenterElement) {
			if (aCenterElement != null) {
				onUncenterElement(aCenterElement);
			}
			if (lCenter != null) {
				onCenterElement(lCenter);
			}
			aCenterElement = lCenter;
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	private void onUncenterElement(DayElement zCenter) {
		if (zCenter == null) {
			return;
		}
		// A still-running animation is ended first, which jumps it to its end colours, so two
		// animators never write the same element.
		if(zCenter.aAnimation != null && zCenter.aAnimation.isRunning()) {
			zCenter.aAnimation.end();
		}
		final float[] lHsvFrom = new float[3];
		final float[] lHsvTo = new float[3];
		Color.colorToHSV(aColorBgAnimDefault, lHsvTo);
		Color.colorToHSV(aColorBgAnimFinal, lHsvFrom);
		final float[] lHsvTextFrom = new float[3];
		final float[] lHsvTextTo = new float[3];
		Color.colorToHSV(aColorTextAnimDefault, lHsvTextTo);
		Color.colorToHSV(aColorTextAnimFinal, lHsvTextFrom);

		zCenter.aAnimation = ValueAnimator.ofFloat(0f,1f);
		zCenter.aAnimation.setDuration(ANIMATION_DURATION);

		final float[] lHsv = new float[3];
		final float[] lHsvText = new float[3];
		zCenter.aAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Each HSV component is interpolated linearly by the animated fraction over
				// ANIMATION_DURATION milliseconds.
				lHsv[0] = lHsvFrom[0] + (lHsvTo[0] - lHsvFrom[0]) * animation.getAnimatedFraction();
				lHsv[1] = lHsvFrom[1] + (lHsvTo[1] - lHsvFrom[1]) * animation.getAnimatedFraction();
				lHsv[2] = lHsvFrom[2] + (lHsvTo[2] - lHsvFrom[2]) * animation.getAnimatedFraction();

				lHsvText[0] = lHsvTextFrom[0] + (lHsvTextTo[0] - lHsvTextFrom[0]) * animation.getAnimatedFraction();
				lHsvText[1] = lHsvTextFrom[1] + (lHsvTextTo[1] - lHsvTextFrom[1]) * animation.getAnimatedFraction();
				lHsvText[2] = lHsvTextFrom[2] + (lHsvTextTo[2] - lHsvTextFrom[2]) * animation.getAnimatedFraction();

				int lFinalColor = Color.HSVToColor(lHsv);
				int lFinalColorText = Color.HSVToColor(lHsvText);

				// set
				zCenter.aBackgroundColor = lFinalColor;
				zCenter.aTextColor = lFinalColorText;
				// Each animation frame requests a redraw, so onDraw paints the new colours.
				invalidate();
			}
		});
		zCenter.aAnimation.start();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	private void onCenterElement(DayElement zCenter) {
		if (zCenter == null) {
			return;
		}
		if(zCenter.aAnimation != null && zCenter.aAnimation.isRunning()) {
			zCenter.aAnimation.end();
		}
		final float[] lHsvFrom = new float[3];
		final float[] lHsvTo = new float[3];
		Color.colorToHSV(aColorBgAnimDefault, lHsvFrom);
		Color.colorToHSV(aColorBgAnimFinal, lHsvTo);
		final float[] lHsvTextFrom = new float[3];
		final float[] lHsvTextTo = new float[3];
		Color.colorToHSV(aColorTextAnimDefault, lHsvTextFrom);
		Color.colorToHSV(aColorTextAnimFinal, lHsvTextTo);

		zCenter.aAnimation = ValueAnimator.ofFloat(0f,1f);
		zCenter.aAnimation.setDuration(ANIMATION_DURATION);

		final float[] lHsv = new float[3];
		final float[] lHsvText = new float[3];
		zCenter.aAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				lHsv[0] = lHsvFrom[0] + (lHsvTo[0] - lHsvFrom[0]) * animation.getAnimatedFraction();
				lHsv[1] = lHsvFrom[1] + (lHsvTo[1] - lHsvFrom[1]) * animation.getAnimatedFraction();
				lHsv[2] = lHsvFrom[2] + (lHsvTo[2] - lHsvFrom[2]) * animation.getAnimatedFraction();

				lHsvText[0] = lHsvTextFrom[0] + (lHsvTextTo[0] - lHsvTextFrom[0]) * animation.getAnimatedFraction();
				lHsvText[1] = lHsvTextFrom[1] + (lHsvTextTo[1] - lHsvTextFrom[1]) * animation.getAnimatedFraction();
				lHsvText[2] = lHsvTextFrom[2] + (lHsvTextTo[2] - lHsvTextFrom[2]) * animation.getAnimatedFraction();

				int lFinalColor = Color.HSVToColor(lHsv);
				int lFinalColorText = Color.HSVToColor(lHsvText);

				// set
				zCenter.aBackgroundColor = lFinalColor;
				zCenter.aTextColor = lFinalColorText;
				invalidate();
			}
		});
		zCenter.aAnimation.start();
	}

	/**
	 * A row height of -1 means asking the sibling raster for its own. Returns false, leaving the
	 * arrays unchanged, when no sibling or valid height is available.
	 */
	private boolean fillThresholdHeights(int zRowHeight) {
		if (aDayElements == EMPTY || aDayElements[0] == null) {
			return false;
		}
		int lRowHeight;
		if (zRowHeight == -1) {
			View lV = ViewUtil.findSiblingViewById(this, R.id.rasterBroadcastView);
			if (lV != null && lV instanceof ISiblingRemoteScrollView) {
				lRowHeight = ((ISiblingRemoteScrollView)lV).getRowHeight();
			}
			else {
				return false;
			}
		} else {
			lRowHeight = zRowHeight;
		}
		if (lRowHeight == -1) {
			return false;
		}
		aConvertedHeights = new int[aDayElements.length - aSpacerIdxCorrection];
		aDayThresholds = new int[aDayElements.length - aSpacerIdxCorrection];
		int lCorrIdx = 0;
		if (aHasStartSpacer) {
			lCorrIdx++;
		}
		for (int lDayIdx = 0; lDayIdx < aDayElements.length - aSpacerIdxCorrection; lDayIdx++) {
			// lCorrIdx skips the start spacer, so slot 0 holds the first day.
			aConvertedHeights[lDayIdx] = lRowHeight * aDayElements[lDayIdx + lCorrIdx].broadcastCountOnDay;
			if (lDayIdx == 0){
				aDayThresholds[lDayIdx] = aConvertedHeights[lDayIdx];
			}
			else {
				aDayThresholds[lDayIdx] = aDayThresholds[lDayIdx - 1] + aConvertedHeights[lDayIdx];
			}
		}
		return true;
	}


	/**
	 * The start time is reduced to the same day key used for grouping, and the first matching day
	 * is scrolled to with the same +1px rounding as onClickAt.
	 */
	public void scrollToDay(int zStartTime) {
		if (aDayElements == null || aDayElements == EMPTY || zStartTime < 0) {
			return;
		}
		int lDayTime = CalendarUtil.getDayTimeForHighlights(zStartTime);

		int lOffset = aHasStartSpacer ? 1 : 0;
		for(int lIdx = 0;lIdx < aDayElements.length ; lIdx++){
			if (aDayElements[lIdx] != null && aDayElements[lIdx].day == lDayTime) {
				int lOffsetPx = (lIdx - lOffset) * aRowHeight + 1;
				buddyJumpScrollTo(0, lOffsetPx);
				break;
			}
		}

	}


//___ Innere Klassen _________________________________________________________________________________

	static class DayElement {
		/** Start (relativ zur View) */
		int		top;
		/** Start des nächsten Elements */
		int		bottom;
		/** Text, cached und wieder verwendbar */
		Layout	layout;

		/**
		 * -1 for spacers; for days, the number of broadcasts on that day.
		 */
		int		broadcastCountOnDay;
		/** Broadcastbeginn */
		int		day;

		/**
		 * Spacers take half the view height and are neither drawn nor built into layouts.
		 */
		boolean isSpacer = false;

		int		aBackgroundColor;
		int		aTextColor;
		/** aktuelle Animaation wenn etwas dazwischenkomkt */
		private ValueAnimator aAnimation = null;
	}
}
