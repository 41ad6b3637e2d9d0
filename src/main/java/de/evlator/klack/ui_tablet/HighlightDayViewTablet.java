/*
 * Draws a vertical strip of day cells, one for each run of consecutive broadcasts on the same day
 * in the first row of the highlights data, with a spacer half the view's height above and below so
 * the first and last day can line up with the view's middle. Data updates rebuild the element
 * array, relayout stacks the elements into pixel positions and builds their text lazily, and
 * onDraw paints the days and animates the colors of the one at the middle. Scrolling is kept in
 * step with the sibling view found by R.id.rasterBroadcastView: own scrolls are forwarded to it,
 * and its positions arrive through remoteScrollTo, which maps them onto day rows using per-day
 * heights from the sibling's row height and elements per row. aScrollToFinal is shared by these
 * paths so a position received from the sibling is not sent back to it.
 */
package de.evlator.klack.ui_tablet;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AlignmentSpan;
import android.util.AttributeSet;
import android.view.View;

import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.klack.ui.ISiblingRemoteScrollView;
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

public class HighlightDayViewTablet extends AbstractDayViewTablet implements ISiblingRemoteScrollView {

	/**
	 * Milliseconds, passed to ValueAnimator.setDuration for both highlight and un-highlight color
	 * fades.
	 */
	private static final int ANIMATION_DURATION = 500;

	/**
	 * Shared "no elements" marker; it is checked by reference (==), so only this exact instance
	 * counts as empty.
	 */
	private static final DayElement[] EMPTY = new DayElement[0];

	/**
	 * Total content height computed by relayout; getScrollMaxY derives the scroll range from it.
	 */
	private int aBottom;
	/**
	 * Guards relayout against nested runs; every return path in relayout clears it again.
	 */
	private boolean aRelayoutIsRunning;
	/**
	 * Layout is start spacer, one element per day, end spacer; create(1) leaves a one-slot array
	 * holding null, which the guards that test aDayElements[0] == null treat as having no content
	 * yet.
	 */
	private DayElement[] aDayElements = EMPTY;
	/**
	 * Per-day heights in the sibling's pixels and their running sums, built lazily by
	 * fillThresholdHeights and reset to Helper.EMPTY_INT_ARRAY (checked by reference) to force a
	 * rebuild.
	 */
	private int[] aConvertedHeights = Helper.EMPTY_INT_ARRAY;
	private int[] aDayThresholds = Helper.EMPTY_INT_ARRAY;
	private boolean aHasStartSpacer = false;
	private boolean aHasEndSpacer = false;
	/**
	 * Number of spacer elements; array length minus this value is the number of days.
	 */
	private int aSpacerIdxCorrection = 0;

	/**
	 * Last scroll target taken from the sibling; scrollTo skips notifying the sibling when asked
	 * for exactly this value, so remote scrolls do not bounce back.
	 */
	private int aScrollToFinal = 0;

	private TextPaint aTextPaintDay;
	/**
	 * Span objects are created once and reused by every day's layout built in buildLayout.
	 */
	private Object aSpanBold;
	private Object aSpanDateSize;
	private Object aSpanDateAlign;

	private int aColorBgAnimDefault;
	private int aColorBgAnimFinal;
	private int aColorTextAnimDefault;
	private int aColorTextAnimFinal;

	/**
	 * Element currently highlighted; onCheckCenterElement compares it by identity to detect a
	 * change.
	 */
	DayElement aCenterElement;

	private Paint aPaint = new Paint();

	public HighlightDayViewTablet(Context context) {
		this(context, null);
	}

	public HighlightDayViewTablet(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Colors start from resource defaults and are replaced by the styled attributes when attrs is
	 * given; both spacers are switched on, so aSpacerIdxCorrection ends up as 2.
	 */
	public HighlightDayViewTablet(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		final Typeface paramTf = TypefaceCache.getAssetTypeface(context, "verdana", Typeface.NORMAL);

		aColorBgAnimDefault = getResources().getColor(R.color.black);
		aColorBgAnimFinal = getResources().getColor(R.color.white);

		aColorTextAnimDefault = getResources().getColor(R.color.white);
		aColorTextAnimFinal = getResources().getColor(R.color.red);

		if (attrs != null) {
			final AttributeSetHelper paramDefs = new AttributeSetHelper();
			paramDefs.add(R.attr.highlightDayBackgroundAnimDefault);
			paramDefs.add(R.attr.highlightDayBackgroundAnimFinal);

			paramDefs.add(R.attr.highlightDayTextColorAnimDefault);
			paramDefs.add(R.attr.highlightDayTextColorAnimFinal);

			// Values are read back by each attribute's position in paramDefs, so indexOf must be
			// used with the same ids that were added.
			final TypedArray ta = paramDefs.obtainStyledAttributes(getContext(), attrs);

			aColorBgAnimDefault = ta.getColor(paramDefs.indexOf(R.attr.highlightDayBackgroundAnimDefault), getResources().getColor(R.color.black));
			aColorBgAnimFinal = ta.getColor(paramDefs.indexOf(R.attr.highlightDayBackgroundAnimFinal), getResources().getColor(R.color.white));

			aColorTextAnimDefault = ta.getColor(paramDefs.indexOf(R.attr.highlightDayTextColorAnimDefault), getResources().getColor(R.color.white));
			aColorTextAnimFinal = ta.getColor(paramDefs.indexOf(R.attr.highlightDayTextColorAnimFinal), getResources().getColor(R.color.red));
			ta.recycle();
		}

		// Base paint for the weekday line; the date line gets its bold face, 22dp size and
		// centering from spans.
		aTextPaintDay = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		aTextPaintDay.setTextSize(MetricUtil.dpToPx(16f, getContext()));
		aTextPaintDay.setAntiAlias(true);
		aTextPaintDay.setColor(aColorTextAnimDefault);
		aTextPaintDay.setTypeface(paramTf);

		Typeface tf = TypefaceCache.getAssetTypeface(context, "verdana", Typeface.BOLD);
		aSpanBold = new TypefaceSpan(tf);
		aSpanDateSize = new TextSizeSpan(MetricUtil.dpToPx(22f, context));
		aSpanDateAlign = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);

		setOverScrollMode(OVER_SCROLL_NEVER);

		aPaint.setColor(context.getResources().getColor(R.color.green));

		aHasEndSpacer = true;
		aHasStartSpacer = true;

		aSpacerIdxCorrection = 0;

		if (aHasEndSpacer) {
			aSpacerIdxCorrection++;
		}
		if (aHasStartSpacer) {
			aSpacerIdxCorrection++;
		}

	}

	/**
	 * Holds one cell's vertical extent in content pixels, its day value as returned by
	 * CalendarUtil.getDayTimeForHighlights (buildLayout treats it as seconds), its current
	 * animated colors and its lazily built text layout.
	 */
	static class DayElement {
		int top;
		int bottom;
		/**
		 * Anzahl der Broadcasts an diesem Tag, -1 bei Abstandhaltern.
		 */
		int broadcastCountOnDay;
		int day;
		int aBackgroundColor;
		int aTextColor;

		Layout layout;

		boolean isSpacer = false;

		/**
		 * The most recent color fade for this element; ended before a new one starts so two fades
		 * never write the colors at once.
		 */
		private ValueAnimator aAnimation = null;
	}

	@Override
	protected int getScrollMaxX() {
		return 0;
	}

	@Override
	protected int getScrollMaxY() {
		// Content height minus view height, clamped so a short list gives 0 instead of a negative
		// range.
		return Math.max(aBottom - getHeight(), 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Nothing is drawn until the first row and its broadcast list exist.
		if (aData == null || aData.rows[0] == null || aData.rows[0].broadcasts == null) {
			return;
		}

		canvas.getClipBounds(aRect);
		if (aRect.isEmpty()) {
			return;
		}

		// Run before drawing so a change of the middle element starts its fade on the same frame.
		onCheckCenterElement();

		if (aDayElements.length > 0) {
			DayElement prev = null;
			for (int i = 0, c = aDayElements.length; i < c; ++i) {
				prev = aDayElements[i];
				// Spacers only take up space and are never painted.
				if (prev == null || prev.isSpacer) {
					continue;
				}

				canvas.save();
				{
					canvas.translate(0, prev.top);
					canvas.clipRect(0, 0, aColumnWidth, aRowHeight);
					canvas.drawColor(prev.aBackgroundColor);

				}
				canvas.restore();

				if (prev.layout != null) {
					// All layouts share aTextPaintDay, so its color is set per element right
					// before each draw.
					Paint paint = prev.layout.getPaint();
					paint.setColor(prev.aTextColor);
					// Centers the text block in the row, e.g. row 100 and layout height 60 give an
					// offset of 20.
					int paramY = (aRowHeight - prev.layout.getHeight()) / 2;
					canvas.save();
					{
						canvas.translate(0, prev.top + paramY);
						prev.layout.draw(canvas);
					}
					canvas.restore();
				}

			}
		}
	}

	@Override
	public void setData(BroadcastDataNG data) {
		// When switching data, the listener moves from the old highlights data to the new; the
		// existing elements are kept only if the old data was of the same type, otherwise a
		// one-slot placeholder waits for the first update.
		if (aData != data) {
			if (aData != null) {
				if (aData.type == BroadcastDataNG.TYPE_HIGHLIGHTS_FULL) {
					aData.removeListener(this);
				}
			}
			if (data != null) {
				if (data.type == BroadcastDataNG.TYPE_HIGHLIGHTS_FULL) {
					data.addListener(this);
					// create DayElements, vanilla!
					if (aDayElements.length > 0 && aData != null && aData.type == data.type) {
						Log.d(this, "aDayElements > 0");
					} else {
						aDayElements = create(1);
					}
				}
			}

		}
		super.setData(data);
	}

	@Override
	public void onBroadcastDataDone(BroadcastDataNG data) {
		super.onBroadcastDataDone(data);
	}

	@Override
	public void onBroadcastDataFailed(BroadcastDataNG data, String error) {
		super.onBroadcastDataFailed(data, error);
	}

	@Override
	public void onBroadcastDataStart(BroadcastDataNG data) {
		super.onBroadcastDataStart(data);
	}

	@Override
	public void onBroadcastDataUpdate(BroadcastDataNG data) {
		super.onBroadcastDataUpdate(data);

		// Updates for other data, or before setData prepared highlights data, are ignored.
		if (aData != data || aDayElements == empty()) {
			return;
		}

		BroadcastChannelNG c = aData.rows[0];
		boolean error = false;
		if (c != null) {
			if (c.broadcasts != null && c.broadcasts.length != 0) {
				// Sized for the worst case of one day per broadcast plus spacers, then trimmed to
				// iCtr below.
				DayElement[] tmpElements = new DayElement[c.broadcasts.length + aSpacerIdxCorrection];

				int iCtr = 0;
				if (aHasStartSpacer) {
					DayElement space = new DayElement();
					space.bottom = getHeight() / 2;
					space.broadcastCountOnDay = -1;
					space.day = -1;
					space.isSpacer = true;
					tmpElements[iCtr++] = space;
				}

				// Groups consecutive broadcasts by day, assuming time order; e.g. days A, A, B
				// give A with count 2 and B with count 1, while a day value that comes back after
				// another would get a second element.
				int prevDay = -1;
				int day = -1;
				int broadCastsPerDay = 0;
				for (int i = 0; i < c.broadcasts.length; i++) {
					BroadcastNG b = c.broadcasts[i];
					if (prevDay == -1) {
						// first time
						day = CalendarUtil.getDayTimeForHighlights(b.time);
						prevDay = day;
						broadCastsPerDay++;
					} else {
						boolean isNewDay = false;
						int currentDay = CalendarUtil.getDayTimeForHighlights(b.time);
						if (prevDay != currentDay) {
							// new day
							day = prevDay;

							isNewDay = true;
						}

						if (isNewDay) {

							DayElement el = new DayElement();
							// Heights set here are provisional; relayout recomputes top and bottom
							// from the element order.
							el.bottom = aRowHeight;
							el.broadcastCountOnDay = broadCastsPerDay;
							el.day = day;
							el.aBackgroundColor = aColorBgAnimDefault;
							el.aTextColor = aColorTextAnimDefault;
							tmpElements[iCtr++] = el;
							broadCastsPerDay = 0;

						}
						prevDay = currentDay;
						broadCastsPerDay++;
					}

					// The last broadcast, counted by now, closes its day, also when it is the first.
					if (i == c.broadcasts.length - 1) {
						DayElement el = new DayElement();
						el.bottom = aRowHeight;
						el.broadcastCountOnDay = broadCastsPerDay;
						el.day = prevDay;
						el.aBackgroundColor = aColorBgAnimDefault;
						el.aTextColor = aColorTextAnimDefault;
						tmpElements[iCtr++] = el;
					}
				}
				if (aHasEndSpacer) {
					DayElement space = new DayElement();
					space.bottom = getHeight() / 2;
					space.broadcastCountOnDay = -1;
					space.day = -1;
					space.isSpacer = true;
					tmpElements[iCtr++] = space;
				}

				aDayElements = new DayElement[iCtr];
				System.arraycopy(tmpElements, 0, aDayElements, 0, iCtr);
			}
			else {
				// An empty broadcast list falls back to the placeholder, which relayout treats as
				// no content.
				aDayElements = create(1);
			}

			// Counts may have changed, so the sibling mapping is rebuilt on the next
			// remoteScrollTo.
			aConvertedHeights = Helper.EMPTY_INT_ARRAY;
			aDayThresholds = Helper.EMPTY_INT_ARRAY;
			// Set for every non-null channel, so a rebuilt list always leads to a redraw even if
			// relayout returns false.
			error = true;
		}

		boolean bRequestLayout = relayout();
		if (error) {
			bRequestLayout = true;
		}

		if (bRequestLayout) {

			// invalidate only on the UI thread; postInvalidate is the variant usable from other
			// threads.
			if (getContext().getMainLooper().getThread() == Thread.currentThread()) {
				invalidate();
			} else {
				postInvalidate();
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		super.onLayout(changed, l, t, r, b);

		relayout();

	}

	/**
	 * Stacks elements top to bottom, spacers half the view height and days aRowHeight each, and
	 * returns whether a redraw is worthwhile; e.g. height 800, row 100 and two days give spacer
	 * 0-400, days 400-500 and 500-600, spacer 600-1000, so aBottom is 1000 and the scroll range is
	 * 200.
	 */
	private boolean relayout() {
		if (aData == null || aData.isWeak()) {
			return false;
		}

		if (aRelayoutIsRunning) {
			return false;
		}

		aRelayoutIsRunning = true;

		final boolean complete = !aData.isLoading();

		// Without elements or a measured width, the content height is cleared only once loading
		// has finished.
		if (aDayElements == empty() || aDayElements[0] == null || getWidth() <= 0) {
			if (aBottom != 0) {
				if (complete) {
					aBottom = 0;
				}

				aRelayoutIsRunning = false;
				return true;
			} else {
				aRelayoutIsRunning = false;
				return false;
			}
		} else {
			int y = 0, h;

			DayElement[] broadcasts = aDayElements;

			int layoutStart = getScrollY();
			// Layouts are built for each element whose top lies above scrollY plus twice the view
			// height; the rest wait for later scrolls, which call relayout again.
			int layoutEnd = layoutStart + getHeight() * 2;

			for (int i = 0; broadcasts != null & broadcasts.length > 0 && i < broadcasts.length; ++i) {
				DayElement elem = aDayElements[i];

				if (!elem.isSpacer) {
					h = aRowHeight;

					if (elem.layout == null && y < layoutEnd) {
						buildLayout(elem);
					}
				} else {
					h = getHeight() / 2;
				}

				if (elem.top != y || elem.bottom != y + h) {
					elem.bottom = y + h;
					elem.top = y;

				}

				y = elem.bottom;
			}
			if (aBottom != y) {
				// While loading, a shrinking height is ignored, so the scroll range only grows
				// until the data is complete.
				if (!complete && aBottom > y) {
					// android can not repeat layout in same step
				} else {
					aBottom = y;
				}
			}
			
			aRelayoutIsRunning = false;
			return true;
		}
	}

	/**
	 * Builds two centered lines, the short weekday name and a bold, larger date such as "5.3." for
	 * 5 March, computed in the remote time zone.
	 */
	private void buildLayout(DayElement elem) {
		Calendar day = Calendar.getInstance(BroadcastFactoryNG.getRemoteTimeZone());
		day.setTimeInMillis(elem.day * 1000L);

		String date = String.format(Locale.GERMAN, "%d.%d.", day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH) + 1);

		String str = CalendarUtil.getStringDayShortFromCalendar(getContext(), day);
		SpannableStringBuilder ssb = new SpannableStringBuilder();

		// DynamicLayout follows later edits of its text, so the text can be appended after the
		// layout is created.
		DynamicLayout dynamic = new DynamicLayout(ssb, aTextPaintDay, aColumnWidth, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
		ssb.append(str).append("\n");
		int spanStart = ssb.length();
		ssb.append(date);
		ssb.setSpan(aSpanDateSize, spanStart, ssb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		ssb.setSpan(aSpanBold, spanStart, ssb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		ssb.setSpan(aSpanDateAlign, spanStart, ssb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

		// we don't create empty layouts

		if (ssb.length() == 0) {
			elem.layout = aDummyLayout;
		} else {
			elem.layout = dynamic;
		}

	}

	/**
	 * Maps a tap to a day index by removing the start spacer's offset; e.g. height 800, row 100,
	 * scrollY 0 and a tap at y 450 give (450 - 400) / 100 = 0.5, so day 0, while taps above the
	 * first day give a negative value and are ignored.
	 */
	@Override
	protected void onClickAt(PointF pos) {
		int paddingY = 0;
		if (aHasStartSpacer) {
			paddingY = getHeight() / 2;
		}
		float y = (pos.y + getScrollY() - paddingY) / aRowHeight;
		if (y >= 0) {
			// Rejects indexes at or past the number of days, e.g. 2.0 with two days.
			if (!(aDayElements == empty() || aDayElements.length - aSpacerIdxCorrection <= y)) {
				buddyJumpScrollTo(0, (int) y * aRowHeight + 1); // 1px,
				// damit
				// auf
				// dem
				// obigen
				// Element
				// gezeichnet
				// wird.
				// Probleme
				// beim
				// runden.
			}
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Scrolling may bring new elements into the layout window, so their layouts are built
		// here.
		relayout();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		relayout();
	}

	private DayElement[] empty() {
		return EMPTY;
	}

	/**
	 * Returns n null slots, or the shared EMPTY for zero or less.
	 */
	private DayElement[] create(int i) {
		if (i <= 0) {
			return empty();
		} else {
			return new DayElement[i];
		}
	}

	@Override
	public void remoteScrollTo(int y, int rowHeight, ISiblingRemoteScrollView caller) {
		int oldScrollToFinal = 0;
		if (aDayElements == EMPTY || aDayElements[0] == null) {
			return;
		}
		if (getScrollY() == 0 && y == 0) {
			// nothing changed
			return;
		}

		if (y == 0) {
			aScrollToFinal = 0;
			scrollTo(getScrollX(), aScrollToFinal);
			return;
		} else {
			oldScrollToFinal = aScrollToFinal;

			// calculate the height
			if (aConvertedHeights == Helper.EMPTY_INT_ARRAY || aDayThresholds == Helper.EMPTY_INT_ARRAY) {
				fillThresholdHeights(rowHeight);
			}

			int idx = findDayIndexInThreshold(aDayThresholds, y);

			if (idx != -1) {
				int l = 0;
				if (idx == 0) {
					l = y;
				} else {
					l = y - aDayThresholds[idx - 1];
				}
				// An offset of 0 gives an infinite float ratio and thus an extra offset of 0, not
				// an exception.
				float normalizeY = (float) aConvertedHeights[idx] / l;
				float absoluteY = (float) aRowHeight / normalizeY;
				
				aScrollToFinal = (aRowHeight * idx) + (int) absoluteY;

			} else {
				// A y past every threshold, or an empty threshold table, scrolls to the end.
				aScrollToFinal = getScrollMaxY();
			}

			if (oldScrollToFinal != aScrollToFinal) {
				scrollTo(getScrollX(), aScrollToFinal);
			}
		}

	}

	/**
	 * Returns the first index whose running sum is strictly greater than y, or -1 if there is
	 * none.
	 */
	private int findDayIndexInThreshold(int[] thresholds, int y) {
		int idx = -1;
		for (int i = 0; i < thresholds.length; ++i) {
			if (thresholds[i] > y) {
				idx = i;
				break;
			}
		}
		return idx;
	}

	/**
	 * With the start spacer, scrollY 0 maps to array index 1 (the first day); an exact multiple k
	 * * aRowHeight maps to index k, the day ending at the view's middle, and one pixel more maps
	 * to index k + 1, which is why jump scrolls add 1.
	 */
	private DayElement getCenterElement(int y) {
		int idx;

		idx = y / aRowHeight;
		if (aHasStartSpacer) {
			if (y % aRowHeight > 0) {
				idx++;
			}

			if (idx == 0) {
				idx = 1;
			}
		}

		// With two days and length 4, index 2 is the last day and index 3 returns null.
		if (idx > aDayElements.length - aSpacerIdxCorrection) {
			return null;
		}

		return aDayElements[idx];
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {

		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
	}

	@Override
	public void scrollBy(int x, int y) {
		super.scrollBy(x, y);
	}

	@Override
	public void scrollTo(int x, int y) {
		if (y != aScrollToFinal) {
			siblingScrollTo(y);
		}
		super.scrollTo(0, y);
	}

	private void siblingScrollTo(int y) {
		View view = ViewUtil.findSiblingViewById(this, R.id.rasterBroadcastView);
		if (view != null) {
			if (view instanceof ISiblingRemoteScrollView) {
				ISiblingRemoteScrollView v = (ISiblingRemoteScrollView) view;
				// Passes this view's row height and itself as caller, so the sibling can map the
				// position back.
				v.remoteScrollTo(y, aRowHeight, this);
			}
		}
	}

	@Override
	public int getRowHeight() {
		return aRowHeight;
	}

	private void onCheckCenterElement() {
		DayElement centerElement = getCenterElement(getScrollY());
		if (centerElement != aCenterElement) {
			if (aCenterElement != null) {
				onUncenterElement(aCenterElement);
			}
			if (centerElement != null) {
				onCenterElement(centerElement);
			}
			aCenterElement = centerElement;
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	private void onUncenterElement(final DayElement elem) {
		if (elem == null) {
			return;
		}

		if (elem.aAnimation != null) {
			if (elem.aAnimation.isRunning()) {
				elem.aAnimation.end();
			}
		}

		final int duration = ANIMATION_DURATION;

		final float[] to = new float[3];
		final float[] from = new float[3];
		Color.colorToHSV(aColorBgAnimDefault, to);
		Color.colorToHSV(aColorBgAnimFinal, from);

		final float[] toText = new float[3];
		final float[] fromText = new float[3];
		Color.colorToHSV(aColorTextAnimDefault, toText);
		Color.colorToHSV(aColorTextAnimFinal, fromText);

		elem.aAnimation = ValueAnimator.ofFloat(0, 1);
		elem.aAnimation.setDuration(duration);

		final float[] hsv = new float[3];
		final float[] hsvText = new float[3];
		elem.aAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				hsv[0] = (from[0] + (to[0] - from[0]) * animation.getAnimatedFraction());
				hsv[1] = (from[1] + (to[1] - from[1]) * animation.getAnimatedFraction());
				hsv[2] = (from[2] + (to[2] - from[2]) * animation.getAnimatedFraction());

				hsvText[0] = (fromText[0] + (toText[0] - fromText[0]) * animation.getAnimatedFraction());
				hsvText[1] = (fromText[1] + (toText[1] - fromText[1]) * animation.getAnimatedFraction());
				hsvText[2] = (fromText[2] + (toText[2] - fromText[2]) * animation.getAnimatedFraction());

				elem.aBackgroundColor = Color.HSVToColor(hsv);
				elem.aTextColor = Color.HSVToColor(hsvText);

				invalidate();
			}
		});
		elem.aAnimation.start();

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	private void onCenterElement(final DayElement elem) {
		if (elem == null) {
			return;
		}

		if (elem.aAnimation != null) {
			if (elem.aAnimation.isRunning()) {
				elem.aAnimation.end();
			}
		}

		final int duration = ANIMATION_DURATION;

		final float[] from = new float[3];
		final float[] to = new float[3];
		Color.colorToHSV(aColorBgAnimDefault, from);
		Color.colorToHSV(aColorBgAnimFinal, to);

		final float[] fromText = new float[3];
		final float[] toText = new float[3];
		Color.colorToHSV(aColorTextAnimDefault, fromText);
		Color.colorToHSV(aColorTextAnimFinal, toText);

		elem.aAnimation = ValueAnimator.ofFloat(0, 1);
		elem.aAnimation.setDuration(duration);

		final float[] hsv = new float[3];
		final float[] hsvText = new float[3];
		elem.aAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				hsv[0] = (from[0] + (to[0] - from[0]) * animation.getAnimatedFraction());
				hsv[1] = (from[1] + (to[1] - from[1]) * animation.getAnimatedFraction());
				hsv[2] = (from[2] + (to[2] - from[2]) * animation.getAnimatedFraction());

				hsvText[0] = (fromText[0] + (toText[0] - fromText[0]) * animation.getAnimatedFraction());
				hsvText[1] = (fromText[1] + (toText[1] - fromText[1]) * animation.getAnimatedFraction());
				hsvText[2] = (fromText[2] + (toText[2] - fromText[2]) * animation.getAnimatedFraction());

				elem.aBackgroundColor = Color.HSVToColor(hsv);
				elem.aTextColor = Color.HSVToColor(hsvText);

				invalidate();
			}
		});
		elem.aAnimation.start();

	}

	/**
	 * The parameter shadows the field; -1 asks the sibling for its row height, and if none is
	 * found nothing is built and false is returned. Each day's broadcasts are rounded up to whole
	 * sibling rows of elementRatio elements, e.g. counts 5 and 3 with 3 per row and row 50 give
	 * heights 100 and 50 and thresholds 100 and 150.
	 */
	private boolean fillThresholdHeights(int aRowHeight) {
		if (aDayElements == EMPTY || aDayElements[0] == null) {
			return false;
		}

		if (aRowHeight == -1) {
			View view = ViewUtil.findSiblingViewById(this, R.id.rasterBroadcastView);
			if (view != null) {
				if (view instanceof ISiblingRemoteScrollView) {
					ISiblingRemoteScrollView v = (ISiblingRemoteScrollView) view;
					aRowHeight = v.getRowHeight();
				}
			}
		}

		final View view = ViewUtil.findSiblingViewById(this, R.id.rasterBroadcastView);
		int elementRatio = 1;
		if (view != null) {
			if (view instanceof ISiblingRemoteScrollView) {
				ISiblingRemoteScrollView v = (ISiblingRemoteScrollView) view;
				elementRatio = v.getElementsPerRow();
			}
		}

		float accumulated = 0;
		if (aRowHeight != -1) {
			aConvertedHeights = new int[aDayElements.length - aSpacerIdxCorrection];
			aDayThresholds = new int[aDayElements.length - aSpacerIdxCorrection];

			int startIdx = 0;
			if (aHasStartSpacer) {
				startIdx = 1;
			}

			for (int i = 0; i < aDayElements.length - aSpacerIdxCorrection; ++i) {
				// Skips the start spacer so index i addresses day i.
				int brPerDay = aDayElements[i + startIdx].broadcastCountOnDay;
				while (brPerDay % elementRatio != 0) {
					// we need a line
					brPerDay++;
				}
				brPerDay /= elementRatio;

				float heigthWithRow = (float) aRowHeight * brPerDay;
				accumulated += heigthWithRow;

				// keep the fractional rest for the next day
				aConvertedHeights[i] = (int) accumulated;
				accumulated -= aConvertedHeights[i];

				if (i == 0) {
					aDayThresholds[i] = aConvertedHeights[i];
				} else {
					aDayThresholds[i] = aDayThresholds[i - 1] + aConvertedHeights[i];
				}

			}
			return true;
		}
		return false;
	}

	@Override
	public int[] getBroadcastsPerDayAsArray() {

		if (aDayElements == EMPTY || aDayElements[0] == null) {
			return Helper.EMPTY_INT_ARRAY;
		}

		int[] result = new int[aDayElements.length - aSpacerIdxCorrection];
		// With both spacers present, i runs over array positions 1 to length - 2 and day k's count
		// lands in result[k].
		int startIdx = aHasStartSpacer ? 0 : 1;
		int stopIdx = aHasEndSpacer ? 1 : 0;
		for (int i = 1; i < aDayElements.length - stopIdx; i++) {
			result[i - 1] = aDayElements[i - startIdx].broadcastCountOnDay;
		}
		return result;
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Layouts are dropped so the next relayout rebuilds them, and the threshold tables so the
		// next remoteScrollTo rebuilds them.
		clearElements();
		aConvertedHeights = Helper.EMPTY_INT_ARRAY;
		aDayThresholds = Helper.EMPTY_INT_ARRAY;
	}

	private void clearElements() {
		if (aDayElements == EMPTY || aDayElements.length <= 0) {
			return;
		}

		for (DayElement el : aDayElements) {
			if (el == null) {
				continue;
			}

			el.layout = null;
		}

	}

	/**
	 * Normalizes a time to its day value and jumps to the first element with that day, e.g. array
	 * index 3 is day 2 and gives scroll 2 * aRowHeight + 1; negative input or no match leaves the
	 * scroll unchanged.
	 */
	public void scrollToDay(int thresholdDay) {
		if (aDayElements == null || aDayElements == EMPTY) {
			return;
		}
		if (thresholdDay < 0) {
			return;
		}

		thresholdDay = CalendarUtil.getDayTimeForHighlights(thresholdDay);
		for (int i = 0; i < aDayElements.length; i++) {
			if (aDayElements[i] != null) {
				if (aDayElements[i].day == thresholdDay) {
					buddyJumpScrollTo(0, ((i - (aHasStartSpacer ? 1 : 0)) * aRowHeight) + 1);
					break;
				}
			}
		}

	}

	@Override
	public int getElementsPerRow() {
		// Each row here holds exactly one day.
		return 1;
	}

}
