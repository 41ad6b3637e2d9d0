/*
 * Shows a vertical list of broadcast tiles, one per row of the loaded BroadcastDataNG, each
 * drawing the broadcast chosen by that row's rowPositions entry. setData registers the view as
 * load-direction adapter of the data. onBroadcastDataUpdate creates a one-element BroadcastElement
 * array for each row that newly has a usable broadcast. relayout stacks ad views and rows top to
 * bottom, sets each element's top and bottom and the content height aBottom, and hands the row
 * bottoms to a sibling channel view. onDraw then paints each tile's image, a text layout from
 * buildLayout, facts, a progress bar for a running broadcast and a genre marker. Scrolling is
 * vertical only, and a requested scroll time is kept in aLocalScrollToTime until the data is
 * complete.
 */
package de.evlator.klack.ui_tablet;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.view.View;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ImageHandler;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastLoadDirectionAdapter;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.klack.model.session.Session;
import de.evlator.klack.ui.GenreColorHelper;
import de.evlator.ui.util.AttributeSetHelper;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.TextLayoutHelper;
import de.evlator.ui.util.ViewUtil;
import de.jalvevia.R;

import java.util.Locale;

/**
 * The data model calls calulateLoadDirection through the implemented adapter interface to learn
 * which row index sits at the current scroll position.
 */
public class RememberBroadcastViewTablet extends AbstractBroadcastViewTablet implements IBroadcastLoadDirectionAdapter {
	AbstractSession aSession;
	/**
	 * Set in initialize to 160 dp converted to pixels; it is the width of the image column and the
	 * amount the title is pushed right in buildLayout.
	 */
	private int aImageWidth;
	/**
	 * An 80 x 4 dp bar, moved onto each running broadcast in onDraw; its lower half shows the
	 * track color and the full height shows the progress color.
	 */
	private Rect aTimeProgress;
	private int aColorTimeLine;
	private int aColorTimeLineProgress;
	private int aColorTitle;
	/**
	 * aLeft and aRight are set in onSizeChanged and clamp the horizontal span of every text layout
	 * in buildLayout.
	 */
	private int aLeft;
	private int aRight;
	
	Rect aTextBounds = new Rect();
	private Object aSpanTitleColor;
	/**
	 * -1 means no pending request; otherwise it holds a time that scrollToTime could not yet
	 * reach, retried on every size change.
	 */
	private int aLocalScrollToTime = -1;
	
	public RememberBroadcastViewTablet(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(attrs);
	}
	
	public RememberBroadcastViewTablet(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public RememberBroadcastViewTablet(Context context) {
		this(context, null);
	}
	
	/**
	 * The three colors are read only when attrs is non-null; with null attrs they keep their
	 * default 0, and the title color span is built from that.
	 */
	private void initialize(AttributeSet attrs) {
		aSession = AbstractSession.getInstance();

		setDontLimitChildren(true);

		if (attrs != null) {
			final AttributeSetHelper ash = new AttributeSetHelper();
			ash.add(R.attr.timeLineColor);
			ash.add(R.attr.timeLineColorProgress);
			ash.add(R.attr.textColorTitle);
			
			final TypedArray ta = ash.obtainStyledAttributes(getContext(), attrs);
			
			aColorTimeLine = ta.getColor(ash.indexOf(R.attr.timeLineColor), getResources().getColor(R.color.tele_medium_gray));
			aColorTimeLineProgress = ta.getColor(ash.indexOf(R.attr.timeLineColorProgress), getResources().getColor(R.color.time_line_progress));
			aColorTitle = ta.getColor(ash.indexOf(R.attr.textColorTitle), getResources().getColor(R.color.white));
			
			// A TypedArray has to be recycled once it has been read; the colors have already been
			// copied into fields.
			ta.recycle();
		}
		
		aImageWidth = Math.round(getResources().getDisplayMetrics().density * 160); // fixed image width in pixels
		aTimeProgress = new Rect();
		aTimeProgress.set(0, 0, MetricUtil.dpToPx(80, getContext()), MetricUtil.dpToPx(4, getContext()));
		
		// Must follow the attribute block so the span takes the color that was actually read.
		aSpanTitleColor = new ColorSpan(aColorTitle);

		// Scale-aware views go through updateGlobalScaledValues, which in this class ends in
		// setGlobalParams(..., true); other views call it with false.
		if (aGlobalScaleAware) {
			updateGlobalScaledValues();
		} else {
			setGlobalParams(getContext(), false);
		}
	}
	
	@Override
	public void scrollToBegin() {
		// Keeps the horizontal position and moves to the top of the content.
		buddyScrollTo(getScrollX(), 0);
	}

	/**
	 * No horizontal scrolling, which also makes aRight equal the view width plus one density pixel
	 * and makes scrollToElement pin the left edge to aShiftLeft.
	 */
	@Override
	protected int getScrollMaxX() {
		return 0;
	}

	@Override
	protected int getScrollMaxY() {
		// Content height minus view height, never below 0. Example: aBottom 1200 and height 800
		// give 400, and aBottom 500 gives 0.
		return Math.max(aBottom - getHeight(), 0);
	}

	@Override
	public void scrollToTime(int _Time, boolean aAnimate) {
		// Only program-by-station data is handled; it searches the broadcasts of row 0 for the one
		// whose half-open range [time, timeEnd) contains _Time.
		if (aData == null || BroadcastDataNG.TYPE_PROGRAM_BY_STATION != aData.type)
			return;

		// everything is downloaded
		if (1 == aData.done) {
			final BroadcastChannelNG __Channel = aData.rows[0];

			// The data reports done but row 0 is still missing, so the request is kept for the
			// next retry.
			if (__Channel == null) {
				aLocalScrollToTime = _Time;
				return;
			}

			final BroadcastNG[] __Broadcasts = __Channel.broadcasts;

			final int __BroadcastCount = __Broadcasts.length;
			for (int __iIndex = 0; __BroadcastCount > __iIndex; __iIndex++) {
				final BroadcastNG __Broadcast = __Broadcasts[__iIndex];

				// is the timestamp we want to scroll to in here?
				if (__Broadcast.time <= _Time && __Broadcast.timeEnd > _Time) {
					// we found the broadcast we were looking for (we just need to scroll to __iIndex)
					buddyScrollTo(getScrollX(), aRowHeight * __iIndex);
					aLocalScrollToTime = -1;
					return;
				}
			}
			// No broadcast covers the time, so the request is dropped without scrolling.
			aLocalScrollToTime = -1;
		} else {
			// data not complete yet: keep the time stamp and retry later
			aLocalScrollToTime = _Time;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only a width change invalidates the cached spans and layouts. Example: width 1000 and
		// density 2 give aRight 1002 and aLeft 2 + aShiftLeft.
		if (w != oldw) {
			reset();
			aRight = getScrollMaxX() + getWidth() + Math.round(getResources().getDisplayMetrics().density);
			aLeft = Math.round(getResources().getDisplayMetrics().density) + aShiftLeft;
		}
		
		// A pending time is retried on any size change, width or height.
		if (aLocalScrollToTime != -1) {
			scrollToTime(aLocalScrollToTime, false);
		}
	}

	/**
	 * Stretches every element across the view, from aShiftLeft to the width, and drops its cached
	 * text layout so that onDraw rebuilds it for the new width.
	 */
	private void reset() {
		if (aData == null)
			return;
		final int __Width = getWidth();
		
		// step through data and reset
		for (final BroadcastElement[] __Broadcasts : aBroadcastChannels) {
			if (null == __Broadcasts)
				continue;
			for (final BroadcastElement __Broadcast : __Broadcasts) {
				__Broadcast.in = aShiftLeft;
				__Broadcast.out = __Width;
				__Broadcast.layout = null;
			}
		}
	}

	/**
	 * Adds scrollY to the touch y to get a content coordinate and returns the first row whose
	 * element 0 spans it, or -1. Example: y 50 and scrollY 300 give 350, which matches a row at
	 * 300..450.
	 */
	protected int lookupChannel(PointF _Point) {
		if (aData != null) {
			final int __Offset = (int)(_Point.y + getScrollY());

			for (int __iIndex = 0; __iIndex < aBroadcastChannels.length; __iIndex++) {
				if (aBroadcastChannels[__iIndex] == null || aBroadcastChannels[__iIndex].length <= 0) {
					continue;
				}
				final BroadcastElement __Channel = aBroadcastChannels[__iIndex][0];
				if (__Offset >= __Channel.top && __Offset < __Channel.bottom) {
					return __iIndex;
				}
			}
		}
		
		return -1;
	}
	
	@Override
	protected boolean lookupElement(PointF _Point, BroadcastMarker _Mark) {
		if (aData == null) {
			return false;
		}

		if (aBroadcastChannels == null) {
			return false;
		}

		final int __Offset = (int)(_Point.y + getScrollY());

		for (int __iIndex = 0; __iIndex < aBroadcastChannels.length; __iIndex++) {
			if (aBroadcastChannels[__iIndex] == null || aBroadcastChannels[__iIndex].length <= 0) {
				continue;
			}

			final BroadcastElement __Channel = aBroadcastChannels[__iIndex][0];

			if (__Offset >= __Channel.top && __Offset < __Channel.bottom) {
				final BroadcastElement[] __Broadcasts = aBroadcastChannels[__iIndex];

				if (__Broadcasts == null || __Broadcasts.length <= 0)
					continue;

				_Mark.channel = __iIndex;
				_Mark.broadcast = 0;
				_Mark.broadcastId = aData.rows[__iIndex].broadcasts[aData.rowPositions[__iIndex]].id;
				
				return true;
			}
		}

		return false;
	}
	
	@Override
	protected void invalidate(BroadcastMarker _Channel) {
		// Repaints the element's rectangle only when it overlaps aRect, which holds whatever
		// onDraw's clip bounds or scrollToElement last stored in it.
		if (_Channel.fits(this, aBroadcastChannels)) {
			final BroadcastElement __Broadcast = aBroadcastChannels[_Channel.channel][_Channel.broadcast];

			if (__Broadcast == null) {
				return;
			}

			if (aRect.left < __Broadcast.out && aRect.right > __Broadcast.in && aRect.bottom > __Broadcast.top && aRect.top < __Broadcast.bottom) {
				invalidate(__Broadcast.in, __Broadcast.top, __Broadcast.out, __Broadcast.bottom);
			}
		}
	}
		
	@Override
	protected void scrollToElement(BroadcastMarker aElement) {
		if (aElement.fits(this, aBroadcastChannels)) {
			aRect.left = getScrollX() + aShiftLeft;
			aRect.top = getScrollY();
			aRect.right = getWidth() + aRect.left - aShiftLeft;
			aRect.bottom = getHeight() + aRect.top;
			final BroadcastElement __Broadcast = aBroadcastChannels[aElement.channel][aElement.broadcast];
			final int __Top = __Broadcast.top;
	 		final int __Bottom = __Broadcast.bottom;
			
			if (!aRect.contains(__Broadcast.in, __Top, __Broadcast.out, __Bottom)) {
				if (aRect.width() < __Broadcast.out - __Broadcast.in) {
					aRect.offsetTo(__Broadcast.in, aRect.top);
				} else if (aRect.right < __Broadcast.out){
					aRect.offsetTo(__Broadcast.out - aRect.width(), aRect.top);
				} else if (aRect.left > __Broadcast.in){
					aRect.offsetTo(__Broadcast.in, aRect.top);
				}

				// An element above the viewport aligns to its top and one below aligns to its
				// bottom. Example: viewport 0..800 and element 900..1100 move the top to 300.
				if (aRect.top > __Top) {
					aRect.offsetTo(aRect.left, __Top);
				} else if (aRect.bottom < __Bottom) {
					aRect.offsetTo(aRect.left, __Bottom - aRect.height());
				}
				// Since getScrollMaxX is 0, this always clamps left to aShiftLeft, so the scroll X
				// passed on is 0.
				aRect.left = Math.min(getScrollMaxX() + aShiftLeft, Math.max(aRect.left, aShiftLeft));

				buddyJumpScrollTo(aRect.left - aShiftLeft, aRect.top);
			}
		}
	}

	@Override
	public void onBroadcastDataUpdate(BroadcastDataNG data) {
		super.onBroadcastDataUpdate(data);
		
		if (aData != data || aBroadcastChannels == EMPTY_CHANNELS) {
			return;
		}
		
		final int __Width = getWidth();

		for (int iIndex = 0; iIndex < data.rowCount; iIndex++) {
			final BroadcastChannelNG __Channel = data.rows[iIndex];
			if (aBroadcastChannels[iIndex] == null && __Channel != null) {
				// Rows without a valid position are skipped, because onDraw indexes broadcasts
				// with rowPositions directly.
				if (data.rowPositions[iIndex] == -1 || data.rowPositions[iIndex] >= __Channel.broadcasts.length) {
					continue;
				}

				final BroadcastElement[] __Broadcasts = new BroadcastElement[1];
				final BroadcastElement __Broadcast = __Broadcasts[0] = new BroadcastElement();
				__Broadcast.in = aShiftLeft;
				__Broadcast.out = __Width;
				// Top stays 0 and bottom is a placeholder; relayout assigns the real stacked
				// positions right after.
				__Broadcast.bottom = aRowHeight;
				
				aBroadcastChannels[iIndex] = __Broadcasts;
			}
		}
		relayout();
		postInvalidate();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// A height spec of 0 is MeasureSpec UNSPECIFIED, so children (the ad views) measure to
		// their natural height.
		measureChildren(widthMeasureSpec, 0);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Each child keeps its current left and top and only gets its measured size; relayout then
		// moves it vertically with offsetTopAndBottom.
		super.onLayout(changed, l, t, r, b);
		final int __Count = getChildCount();
		View __Child;
		for (int iIndex = 0; __Count > iIndex; iIndex++) {
			__Child = getChildAt(iIndex);
			__Child.layout(__Child.getLeft(), __Child.getTop(), __Child.getLeft() + __Child.getMeasuredWidth(), __Child.getTop() + __Child.getMeasuredHeight()); 
		}
		
		relayout();
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// The visibility window used for ads depends on scrollY, so every scroll re-runs the
		// layout.
		relayout();
	}

	@Override
	protected void onAttachedToWindow() {
		relayout();
		super.onAttachedToWindow();
	}

	/**
	 * Returns true when any row position or aBottom changed. Java monitors are reentrant, so the
	 * aRelayoutIsRunning flag is what makes a nested call on the same thread return false at once.
	 */
	private synchronized boolean relayout() {
		if (aData == null || aData.isWeak()) {
			return false;
		}

		if (aRelayoutIsRunning) {
			return false;
		}
		
		aRelayoutIsRunning = true;

		boolean __Changed = false;

		final boolean __Loading = aData.isLoading();

		aBroadcastBottomPos = null;

		View __Child;
		View __AdViewNeeded;
		// The footer ad is taken out of tracking up front, and the footer step below either
		// re-adds its index or requests a new one.
		__AdViewNeeded = getFooterAd();
		if (__AdViewNeeded != null) {
			removeAdFromTrack(__AdViewNeeded);
		}
		
		// With no rows or no width, aBottom drops to 0 unless data is still loading, so the scroll
		// range does not shrink mid-load. The result is true only if aBottom was nonzero, and the
		// sibling receives a null bottom array.
		if (aBroadcastChannels == EMPTY_CHANNELS || getWidth() <= 0) {
			if (aBottom != 0) {
				aBottom = __Loading ? aBottom : 0;
				aRelayoutIsRunning = false;
				setRowPositionOnSiblings();
				return true;
			}

			aRelayoutIsRunning = false;
			setRowPositionOnSiblings();
			return false;
		}

		// Ads count as visible from one screen above the scroll top to two screens below it.
		// Example: height 800 and scrollY 1000 give 200..2600.
		final int __YMin = Math.max(0, getScrollY() - getHeight());
		final int __YMax = getHeight() * 2 + getScrollY();
		boolean __EndFooter = false;
		int __LastAdChannel = -1;
		int __AdIndex = 0;
		int __Bottom = 0;
		
		loop:
		for (int __Row = 0; __Row < aBroadcastChannels.length; __Row++) {
			final BroadcastElement __Channel[] = aBroadcastChannels[__Row];

			if (__Channel == null || __Channel.length <= 0) {
				continue;
			}

			for (int iIndex = 0; iIndex < __Channel.length; iIndex++) {
				// Only element 0 of each row is laid out; reaching index 1 jumps to the next row.
				if (iIndex >= 1) {
					continue loop;
				}
				
				final BroadcastElement __Broadcast = __Channel[iIndex];

				// only rows with a valid position take part in the ad placement
				if ((aData.rowPositions.length <= __Row || aData.rowPositions[__Row] != -1) && (aData.rows.length <= __Row || aData.rows[__Row] != null)) {
					__EndFooter = __Row == aBroadcastChannels.length - 1;

					final int __ThisAdIndex = __AdIndex++;
					final boolean __Visible = __YMin <= __Bottom && __YMax > __Bottom;
					
					// ordinary row
					if ((__Child = getAdView(__ThisAdIndex, __Visible, false)) != null) {
						if (__Child.getMeasuredHeight() > 0) {
							if (__Bottom != __Child.getTop()) {
								__Child.offsetTopAndBottom(__Bottom - __Child.getTop());
							}
							if (__Child.getVisibility() != View.GONE) {
								__Bottom += __Child.getMeasuredHeight();
							}
						}
						__LastAdChannel = __Row;
					}
				}

				final int __BroadcastHeight = aRowHeight;

				// Example: aRowHeight 200 and a 100 px ad before row 0 give row 0 at 100..300 and
				// row 1 at 300..500; changed is set only when a row moved.
				if (__Broadcast.top != __Bottom || __Broadcast.bottom != __Bottom + __BroadcastHeight) {
					__Broadcast.bottom = __Bottom + __BroadcastHeight;
					__Broadcast.top = __Bottom;
					__Changed = true;
				}

				__Bottom = __Broadcast.bottom;
			}
		}

		// take care of footer ad!
		if (__EndFooter && __LastAdChannel < aBroadcastChannels.length) {
			if (__AdViewNeeded != null) {
				aAdViews.add(__AdIndex);
			} else {
				__AdViewNeeded = getAdView(__AdIndex, __YMin <= __Bottom && __YMax > __Bottom, true);
			}
			if (__AdViewNeeded != null && __AdViewNeeded.getMeasuredHeight() > 0) {
				if (__Bottom != __AdViewNeeded.getTop()) {
					__AdViewNeeded.offsetTopAndBottom(__Bottom - __AdViewNeeded.getTop());
				}
				if (__AdViewNeeded.getVisibility() != View.GONE) {
					__Bottom += __AdViewNeeded.getMeasuredHeight();
				}
			}
		}
		
		// Height may always grow but shrinks only when not loading. Example: while loading,
		// aBottom 2000 stays 2000 when the new total is 1500.
		if (aBottom != __Bottom && (!__Loading || aBottom < __Bottom)) {
			aBottom = __Bottom;
			__Changed = true;
		}

			// Bottoms of non-null rows are packed in order, so trailing slots stay 0 when rows are
			// missing. The extra last slot holds aBottom when it differs from the last row's
			// bottom (footer ad or kept height), otherwise -1.
			if (aBroadcastChannels.length > 0 && aBroadcastChannels[0] != null) {
				aBroadcastBottomPos = new int[aBroadcastChannels.length + 1];

				int __iRow = 0;

				for (BroadcastElement[] __ChannelRow : aBroadcastChannels) {
					if (__ChannelRow != null) {
						aBroadcastBottomPos[__iRow] = __Bottom = __ChannelRow[0].bottom;
						__iRow++;
					}
				}

				if (aBottom != __Bottom) {
					aBroadcastBottomPos[aBroadcastChannels.length] = aBottom;
				} else {
					aBroadcastBottomPos[aBroadcastChannels.length] = -1;
				}
			}

		aRelayoutIsRunning = false;
		setRowPositionOnSiblings();
		return __Changed;
	}

	private void setRowPositionOnSiblings() {
		// Only a sibling with id rasterChannelView of type AbstractChannelViewTablet receives the
		// row bottoms, which may be null.
		View sibling = ViewUtil.findSiblingViewById(this, R.id.rasterChannelView);
		if (sibling != null && sibling instanceof AbstractChannelViewTablet) {
			((AbstractChannelViewTablet)sibling).setBroadcastRowBottomPosition(aBroadcastBottomPos);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (aData == null) {
			return;
		}

		// fling scrolling?
		final boolean __Flinging = isFlinging();
		// aRect receives the clip bounds, but every row with an element and model data is still
		// visited. The current time is epoch seconds mapped by BroadcastFactoryNG.
		canvas.getClipBounds(aRect);
		final int __Time = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote((int)(System.currentTimeMillis() / 1000));
		// The empty state set draws tile and overlay without pressed or focused states.
		final int[] __DrawableState = EMPTY_STATE_SET;
		int __UpdatesLeft = 0;
		final int __ChannelCount = aBroadcastChannels.length;
		
		for (int iIndex = 0; iIndex < __ChannelCount; iIndex++) {
			final BroadcastElement[] __Channel = aBroadcastChannels[iIndex];
			
			if (__Channel == null) {
				continue;
			}
			final BroadcastChannelNG __ChannelData = aData.rows[iIndex]; 

			if (__ChannelData == null) {
				continue;
			}
			final BroadcastElement __Broadcast = __Channel[0];

			canvas.save();
			// Tile, image, overlay, text and facts are drawn in tile-local coordinates from here
			// until the matching restore.
			canvas.translate(__Broadcast.in, __Broadcast.top);

			final BroadcastNG __BroadcastData = __ChannelData.broadcasts[aData.rowPositions[iIndex]];
			
			// draw tile WITHOUT any input state
			aTileMain.setBounds(0, 0, __Broadcast.out - __Broadcast.in, __Broadcast.bottom - __Broadcast.top);
			aTileMain.setState(__DrawableState);
			aTileMain.draw(canvas);

			// draw image (as it is anyway in there)
			if (updateBroadcastDrawable(__Broadcast, __BroadcastData, __Flinging)) {
				__Broadcast.drawable.setBounds(aTilePad.left, aTilePad.top, aImageWidth + aTilePad.left, __Broadcast.bottom - __Broadcast.top - aTilePad.bottom);
				__Broadcast.drawable.setCallback(this);
			}
			if (__Broadcast.drawable != null) {
				__Broadcast.drawable.draw(canvas);
			} else if (aEmptyImage != null) {
				aEmptyImage.setBounds(aTilePad.left, aTilePad.top, aImageWidth + aTilePad.left, __Broadcast.bottom - __Broadcast.top - aTilePad.bottom);
				aEmptyImage.draw(canvas);
			}
			
			// draw tile input state overlay
			if (aTileOverlay != null) {
				aTileOverlay.setBounds(0, 0, __Broadcast.out - __Broadcast.in, __Broadcast.bottom - __Broadcast.top);
				aTileOverlay.setState(__DrawableState);
				aTileOverlay.draw(canvas);
			}

			// draw title
			if (__Broadcast.layout == null) {
				// While flinging at most two layouts are built per frame; a third row without a
				// layout skips its text, progress bar and genre marker, but its tile and image are
				// already drawn.
				if (__Flinging && __UpdatesLeft > 1) {
					canvas.restore();
					continue;
				}
				__Broadcast.layout = buildLayout(__Broadcast, __BroadcastData, __DrawableState, true);
				__UpdatesLeft++;
			}
			
			canvas.translate(__Broadcast.layoutX, __Broadcast.layoutY);
			__Broadcast.layout.draw(canvas);
			canvas.translate(0, __Broadcast.layout.getHeight());
			// draw rest
			drawFacts(__BroadcastData, canvas, __Broadcast.layout.getWidth(), __Broadcast.bottom - aTextPad.bottom - __Broadcast.top - __Broadcast.layoutY - __Broadcast.layout.getHeight(), -1);
			canvas.restore();

			// Running means time <= now < timeEnd. Example: time 1000, timeEnd 4600 and now 2800
			// give progress 0.5, half the bar width, and 30 minutes since the start.
			if (__BroadcastData.timeEnd > __Time && __BroadcastData.time <= __Time) {
				aTimeProgress.offsetTo(__Broadcast.in + __Broadcast.layoutX, __Broadcast.bottom - aTimeProgress.height() - aTextPad.bottom);

				canvas.save();
				canvas.clipRect(aTimeProgress.left, aTimeProgress.top + aTimeProgress.height() / 2, aTimeProgress.right, aTimeProgress.bottom);
				canvas.drawColor(aColorTimeLine);
				canvas.restore();

				canvas.save();
				canvas.clipRect(aTimeProgress.left, aTimeProgress.top, aTimeProgress.left + aTimeProgress.width() * ((float)(__Time - __BroadcastData.time) / (__BroadcastData.timeEnd - __BroadcastData.time)), aTimeProgress.bottom);
				canvas.drawColor(aColorTimeLineProgress);
				canvas.restore();
				
				final int __Minutes = (__Time - __BroadcastData.time) / 60;
				String __Since;
				// One minute uses the singular text, and any other count, including 0, uses the
				// formatted plural.
				if (1 == __Minutes) {
					__Since = "seit einer Minute";
				} else {
					__Since = String.format(Locale.GERMAN, "seit %d Minuten", __Minutes);
				}

				final float __StrokeWidth = mPaintTime.getStrokeWidth();
				// The paint's stroke width is zeroed while the text is measured and drawn, then
				// restored for its other uses.
				mPaintTime.setStrokeWidth(0);

				mPaintTime.getTextBounds(__Since, 0, __Since.length(), aTextBounds);
				// The text starts aTextPad.left right of the bar, and its baseline is chosen so
				// the glyph bottom sits on the tile's bottom padding.
				canvas.drawText(__Since, __Broadcast.in + __Broadcast.layoutX - aTextBounds.left + aTimeProgress.width() + aTextPad.left, __Broadcast.bottom - aTextPad.bottom - aTextBounds.height() - aTextBounds.top, mPaintTime);
				mPaintTime.setStrokeWidth(__StrokeWidth);
			}
			
			if (__BroadcastData != null) {
				// The genre color goes to setGenreColorIndicator before two strips are painted
				// near the text's left edge: one aRowHeight long and one aRowHeight tall, each
				// aColorMarkerWidth + aTileBorder thick.
				setGenreColorIndicator(GenreColorHelper.getGenreColor(__BroadcastData));
				canvas.save();
				canvas.translate(__Broadcast.in + __Broadcast.layoutX - aTextBounds.left - aTextPad.left, __Broadcast.top);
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
		}
	}

	/**
	 * Returns aDummyLayout when there is no title or no room. It also sets the element's
	 * layoutX/layoutY, which onDraw uses to place the text, and picks a one-line StaticLayout or a
	 * multi-line DynamicLayout by TABLET.
	 */
	private Layout buildLayout(BroadcastElement aBroadcast, BroadcastNG _BroadcastData, int[] _DrawableState, boolean aState) {
		final String title = _BroadcastData.title;
		if (title == null || title.length() <= 0) {
			return aDummyLayout;
		}
		
		final int __BroadcastLeft = aBroadcast.in + aTextPad.left;
		// aState reserves the image column; onDraw always passes true. The variable is reused
		// later to mean that a subtitle exists.
		boolean __TitleCritical = aState ? true : false;
		
		// Example: in 0, aTextPad.left 10, aImageWidth 320 and aLeft 2 give layoutX 330.
		aBroadcast.layoutX = Math.max(__BroadcastLeft + (__TitleCritical ? aImageWidth : 0), aLeft) - aBroadcast.in;
		aBroadcast.layoutY = aTextPad.top;

		int __Lines = title.length();
		// Example: out 1000, aTextPad.right 10 and aRight 1002 give min 990, minus 330, so 660 px
		// of text width.
		final int __Width = Math.min(aBroadcast.out - aTextPad.right, aRight) - (aBroadcast.in + aBroadcast.layoutX);

		if (__Width <=0) {
			return aDummyLayout;
		}
		
		// __Lines counts characters here; breakText gives how many fit. The last kept char becomes
		// an ellipsis and chars are dropped until the text fits, and a lone ellipsis counts as no
		// room.
		if (!TABLET) {
			char[] __Text = title.toCharArray();

			mTextPaint.getTextBounds(__Text, 0, __Lines, aTextBounds);
			if (aTextBounds.width() > __Width) {
				// we need to trim - oops!
				__Lines = mTextPaint.breakText(__Text, 0, __Lines, __Width, null);
				
				if (__Lines > 0) {
					__Text[__Lines - 1] = '\u2026'; // horizontal dots
					mTextPaint.getTextBounds(__Text, 0, __Lines, aTextBounds);
					while (__Lines > 1 && aTextBounds.width() > __Width) {
						__Lines--;
						__Text[__Lines - 1] = '\u2026';
						mTextPaint.getTextBounds(__Text, 0, __Lines, aTextBounds);
					}
					if (__Lines == 1) {
						__Lines = 0;
					}
				}
			}
			if (__Lines == 0) {
				return aDummyLayout;
			}
			return new StaticLayout(new String(__Text, 0, __Lines), mTextPaint, __Width, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
		} else {
			final SpannableStringBuilder buf = new SpannableStringBuilder();
			// DynamicLayout re-wraps as the builder is edited, so each getLineCount check sees the
			// text as it stands after the preceding append or delete.
			final DynamicLayout l = new DynamicLayout(buf, mPaintExtra, __Width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, true);

			int limit;

			// add date and time
			buf.append(_BroadcastData.getNormalizedDateString());
			
			// The date alone must fit on one line, otherwise no layout is shown.
			if (l.getLineCount() > 1) {
				return aDummyLayout;
			}
			
			limit = buf.length();
			buf.append(" \u2022 ") ;
			buf.append(_BroadcastData.getNormalizedTimeString());
			buf.append('-');
			buf.append(_BroadcastData.getNormalizedTimeEndString());
			buf.append(" \u2022 ");
			// The bold span covers the separators and the start-end times, but not the date.
			buf.setSpan(aSpanBold1, limit, buf.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			
			// now go append channel name, if we can
			int ft = -1;
			if (_BroadcastData.channelId != 0) {
				final Channel channel = Session.getChannelById(_BroadcastData.channelId);
				if (channel != null && channel.getName() != null) {
					buf.append(channel.getName());
					ft = buf.length();
				}
			}
			
			// The channel name is cut one char at a time from its end until the first line fits.
			// Then the last two chars are removed and the two before them are replaced by
			// ELLIPSIS_SEQ.
			if (ft != -1 && l.getLineCount() > 1) {
				do {
					//  1. erase last char
					buf.delete(ft - 1, ft);
					ft -= 1;
				} while (l.getLineCount() > 1); // 2. repeat if necessary
				
				// 3. post-fix with ellipsis
				buf.delete(buf.length() - 2, buf.length());
				buf.replace(buf.length() - 2, buf.length(), TextLayoutHelper.ELLIPSIS_SEQ);
			}

			// append title if possible, as it's not optional
			if (_BroadcastData.title != null) {
				buf.append("\n");
				limit = buf.length();
				buf.append(_BroadcastData.title);
				buf.setSpan(aSpanBold2, limit, buf.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				// span for title smallerness
				buf.setSpan(aSpanTitleSize, limit, buf.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				// span for title color
				buf.setSpan(aSpanTitleColor, limit, buf.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

				// Text past the end of line index 2 is cut, then single chars come off the end
				// until at most two lines remain, the header plus one title line, before the
				// ellipsis is applied.
				if (l.getLineCount() > 2) {
					limit = l.getLineEnd(2);
					do {
						//  1. delete last line
						buf.delete(limit, buf.length());
						limit--;
					} while (l.getLineCount() > 2); // 2. repeat if necessary
					
					// 3. post-fix with ellipsis
					buf.delete(buf.length() - 2, buf.length());
					buf.replace(buf.length() - 2, buf.length(), TextLayoutHelper.ELLIPSIS_SEQ);
				}
			}
			
			// subTitle needs to be added as well, but it's ok if we don't make it
			__TitleCritical = _BroadcastData.subTitle != null;
			if (__TitleCritical) {
				buf.append("\n");
				limit = buf.length();
				buf.append(_BroadcastData.subTitle);
				
				// The subtitle may extend the text to three lines and is trimmed the same way.
				if (l.getLineCount() > 3) {
					limit = l.getLineEnd(3);
					do {
						//  1. delete last line
						buf.delete(limit, buf.length());
						limit--;
					} while (l.getLineCount() > 3); // 2. repeat if necessary
					
					// 3. post-fix with ellipsis
					buf.delete(buf.length() - 2, buf.length());
					buf.replace(buf.length() - 2, buf.length(), TextLayoutHelper.ELLIPSIS_SEQ);
				}
			}
			
			// The extra line may reach four lines with a subtitle or three without.
			__Lines = __TitleCritical ? 4 : 3;
			
			// extra line is optional
			if (_BroadcastData.hasExtra()) {
				buf.append("\n");
				buf.append(_BroadcastData.getExtra());

				if (l.getLineCount() > __Lines) {
					// Everything after line __Lines is cut first, then chars come off one at a
					// time until the line limit holds, then the ellipsis is applied.
					buf.delete(l.getLineEnd(__Lines), buf.length());
					
					while (l.getLineCount() > __Lines) {
						buf.delete(buf.length() - 1, buf.length());
					}
					// 3. post-fix with ellipsis
					buf.delete(buf.length() - 2, buf.length());
					buf.replace(buf.length() - 2, buf.length(), TextLayoutHelper.ELLIPSIS_SEQ);
				}
			}
			
			return l;
		}
	}
	
	@Override
	public void setData(BroadcastDataNG data) {
		// Adapter registration moves from the old data to the new. Clearing the data turns off
		// paging touch slop, and setting the same data again does nothing.
		if (aData != data) {
			if (aData != null) aData.setLoadDirectionAdapter(null);
			super.setData(data);
			if (data != null) data.setLoadDirectionAdapter(this);
			else setUsePagingTouchSlop(false);
		}
	}
	
	@Override
	public int calulateLoadDirection(BroadcastDataNG data) {
		// For the current data this is the row index at the scroll top with the sign bit cleared
		// (scrollY 650 with aRowHeight 200 gives 3); for any other data it is 0.
		return aData == data ? getScrollY() / aRowHeight & 0x7fffffff : 0;
	}

	@Override
	public void invalidateDrawable(Drawable drawable) {
		// Image drawables repaint the whole view; other drawables go to the default handling.
		if (drawable instanceof ImageHandler.ImageDrawable) {
			invalidate();
		} else {
			super.invalidateDrawable(drawable);
		}
	}
	
	@Override
	void discard() {
		// Each element's image drawable is discarded before the superclass discards its own state,
		// and then the shared image cache is trimmed.
		final int __ChannelCount = aBroadcastChannels.length;
		for (int iIndex = 0; iIndex < __ChannelCount; iIndex++) {
			final BroadcastElement[] __Channel = aBroadcastChannels[iIndex];
			if (__Channel == null) {
				continue;
			}
			for (int __jIndex = 0; __jIndex < __Channel.length; __jIndex++) {
				final BroadcastElement __Broadcast = __Channel[__jIndex];
				if (__Broadcast != null && (__Broadcast.drawable instanceof ImageHandler.ImageDrawable)) {
					((ImageHandler.ImageDrawable)__Broadcast.drawable).discard();
				}
			}
		}
		
		super.discard();

		ImageHandler.getInstance(getContext()).trim();
	}

	@Override
	protected void updateGlobalScaledValues() {
		super.updateGlobalScaledValues();
		// Scaled values also re-run setGlobalParams with true, the same call initialize makes for
		// scale-aware views.
		setGlobalParams(getContext(), true);
	}

	/**
	 * Left empty; this view handles time-based scrolling in scrollToTime.
	 */
	@Override
	protected void doScrollToTime(int _Time, boolean aAnimate) {
	}
}
