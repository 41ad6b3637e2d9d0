/*
 * Draws a scrollable grid of broadcast tiles. Each row is a channel, or a day when the data type
 * is program-by-day, and a tile's horizontal position is proportional to its time of day.
 * onBroadcastDataUpdate turns each row's broadcasts into pixel spans (in/out) in
 * aBroadcastChannels. onDraw paints only the rows and tiles inside the clip and builds their text
 * layouts lazily through buildLayout. Touches are resolved to a row and tile by lookupElement; a
 * click on a tile whose text was cut opens an info dialog, otherwise it invokes an
 * onBroadcastClicked method on the hosting context by reflection. Scroll-to-time requests apply at
 * once for timeline data, but for day data they wait in aScrollToDay until the matching day row is
 * loaded.
 */
package de.evlator.klack.ui_tablet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;

import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastLoadDirectionAdapter;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.klack.app.AbstractKlackActivityTablet;
import de.evlator.klack.model.session.Session;
import de.evlator.klack.ui.BroadcastInfoDialog;
import de.evlator.klack.ui.GenreColorHelper;
import de.evlator.ui.DynamicLayout;
import de.evlator.ui.util.TextLayoutHelper;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class OverviewBroadcastViewTablet extends AbstractBroadcastViewTablet
	implements IBroadcastLoadDirectionAdapter {


	private static final String		TAG	= "OverviewBroadcastViewTablet";

	/**
	 * Pending scroll request for day-based data: a scrollToTime of -1 means nothing is pending.
	 * doScrollToDay consumes the request and clears it once a matching day row exists.
	 */
	private static class ScrollToDay {

		int			scrollToTime	= -1;
		boolean		scrolltoBegin	= false;

		void clear () {

			scrolltoBegin = false;

			scrollToTime = -1;

		}

	}

	/**
	 * Scratch rectangle reused by buildLayout to measure title text, so no Rect is allocated per
	 * tile.
	 */
	Rect								aTextBounds				= new Rect();

	/**
	 * Horizontal text limits in content coordinates, set in onSizeChanged. Title text never starts
	 * left of aLeft or ends right of aRight, even for tiles reaching past the scrollable area.
	 */
	private int							aLeft;
	private int							aRight;

	/**
	 * Broadcast shown in the open info dialog; both fields are released when the dialog is clicked
	 * or cancelled.
	 */
	private BroadcastNG					aDetailBroadcast		= null;
	private BroadcastInfoDialog			aBcInfoDialog		= null;
	private OverviewBroadcastViewTablet.ScrollToDay	aScrollToDay	= new ScrollToDay();

	private Context aContext;

	public OverviewBroadcastViewTablet ( final Context pContext, final AttributeSet pAttrs, final int pDefStyle) {

		super (pContext, pAttrs, pDefStyle);

		aContext = pContext;

		// When scale-aware, updateGlobalScaledValues applies the scaled params and also recomputes
		// aRight; otherwise the params are applied unscaled.
		if (aGlobalScaleAware) {
			updateGlobalScaledValues ();
		} else {
			setGlobalParams (pContext, false);
		}
	}

	public OverviewBroadcastViewTablet ( final Context pContext, final AttributeSet pAttrs) {

		this (pContext, pAttrs, 0);

	}

	public OverviewBroadcastViewTablet ( final Context pContext) {

		this (pContext, null);

	}

	@Override
	public void scrollToBegin () {

		Log.e (this, "scroll to begin");

		buddyScrollTo (getScrollX (), 0);

	}

	@Override
	protected int getScrollMaxX () {

		// Content width is hours times aColumnWidth pixels per hour plus the left header
		// aShiftLeft. For example, 24 × 100 + 80 − 1000 visible gives a maximum scroll of 1480; a
		// view wider than its content gets 0.
		return Math.max (0, (getHoursOfDay () * aColumnWidth) - getWidth () + aShiftLeft);

	}

	@Override
	protected int getScrollMaxY () {

		// Same rule vertically: rows times aRowHeight plus the top header, minus the visible
		// height, never below 0.
		return Math.max (0, (getChannelCount () * aRowHeight) - getHeight () + aShiftTop);

	}

	@Override
	protected void doScrollToTime ( final int pScrollToTime, final boolean pScrolltoBegin) {

		final int localDay = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote (pScrollToTime);

		// For timeline data the target x is known now; day data must wait for a matching day row.
		if (aData.type != BroadcastDataNG.TYPE_PROGRAM_BY_DAY) {

			// Drops any day request parked earlier so it cannot fire on a later data load.
			aScrollToDay.clear ();

			// Seconds since the data's day start, divided by seconds per pixel (3600 /
			// aColumnWidth), give the content x. The rest centres that time in the area right of
			// the header. With aColumnWidth 120 (30 s per pixel), 10 hours = 36000 s = 1200 px;
			// width 1000, aShiftLeft 80 gives 1200 − 460 + 40 = 780.
			buddyScrollTo ((int) (((localDay - aData.day) / (3600.0F / aColumnWidth)) // scroll x position
										- ((getWidth () - aShiftLeft) / 2)
										+ (aShiftLeft / 2)),
										pScrolltoBegin ? 0 : getScrollY ()); // scroll y to begin if requested

			invalidate ();

		} else {

			aScrollToDay.scrolltoBegin = pScrolltoBegin;
			aScrollToDay.scrollToTime = pScrollToTime;
			doScrollToDay ();

		}

	}

	private void doScrollToDay () {

		// doScrollToTime and onBroadcastDataDone both call this, so it may run before data is
		// ready; the request then simply stays pending.
		if (aScrollToDay.scrollToTime == -1) {

			return;

		}

		final int lLocalDay = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote (aScrollToDay.scrollToTime);

		if ((aData != null)
		&& (aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_DAY)
		&& (aData.days != null)
		&& (aData.days.length > 0)) {

			// The aligned day is compared against the row start values in aData.days.
			final int lDay = BroadcastFactoryNG.alignRemoteDay (lLocalDay);

			for (int i = 0; i < aData.days.length; i++) {

				if (aData.days[i] == lDay) {

					// A match at row 3 scrolls y to 2 × aRowHeight, capped at getScrollMaxY; a
					// match at row 0 stays at row 0.
					final int pos = ((i > 0) ? i - 1 : i);
	
					// x is the offset within the matched day, centred the same way as in
					// doScrollToTime.
					final int lScrollToX = (int) (((lLocalDay - lDay) / (3600.0F / aColumnWidth)) // scroll x position
					- ((getWidth () - aShiftLeft) / 2)
					+ (aShiftLeft / 2));
	
					// Stops a running scroll so it does not carry on past the jump.
					if (isScrolling ()) {
	
						stopScroll ();
	
					}
	
					buddyScrollTo (Math.max (lScrollToX, 0), !aScrollToDay.scrolltoBegin
					? Math.min (pos * aRowHeight, getScrollMaxY ())
					: 0); // show the row before the matching day

					// Clearing happens only on a match, so a day not loaded yet keeps the request
					// for the next onBroadcastDataDone.
					aScrollToDay.clear ();
	
					invalidate ();
	
					break;
	
				}

			}

		}

	}

	@Override
	protected void onDraw ( final Canvas pCanvas) {

		super.onDraw (pCanvas);

		if (aData != null) {

			// Clip bounds include the scroll offset, so they are compared directly with row
			// positions and tile in/out values.
			pCanvas.getClipBounds (aRect);

			final boolean isFlinging = isFlinging ();
			final AbstractSession session = Session.getInstance ();
			// With aRowHeight 100 and clip 250..730, rows 2 through 7 are drawn: iEnd is 8 because
			// 730 is not a multiple of 100. The range is capped at the loaded row count.
			final int iStart = Math.max (0, aRect.top / aRowHeight);
			final int iEnd = Math.min (
			/*   */(aRect.bottom / aRowHeight)
			/*   */+ ((aRect.bottom % aRowHeight == 0) ? 0 : 1),
			/*   */aBroadcastChannels.length);
			// j1/j2 are the tile top and bottom, inset by aShifting at both ends of the row.
			final int h1 = (aRowHeight * iStart) + aShifting;
			final int h2 = h1 + aRowHeight - (aShifting * 2);
			int builds = 0; // broadcasts on which layouts are built

			for (int j1 = h1, j2 = h2, i = iStart; i < iEnd; j1 += aRowHeight, j2 += aRowHeight, i++) {

				final BroadcastElement[] bcs;

				// A null row is not loaded yet and is skipped.
				if ((bcs = aBroadcastChannels[i]) != null) {

					final BroadcastChannelNG bc;

					if (((bc = aData.rows[i]) != null)
					&& (bc.broadcasts != null)) {

						// The mismatch is only logged; the loop below uses the shorter length so
						// neither array is overrun.
						if (bc.broadcasts.length != bcs.length) {

							Log.e (TAG, "Broadcast count (" + bc.broadcasts.length + ") in channel @ pos: " + i + " not matching element count for channel row (" + bcs.length + ")");

						}

						for (int iBc = 0, iLen = Math.min (bc.broadcasts.length, bcs.length); iBc < iLen; iBc++) {

							final BroadcastElement bc2;
							final BroadcastNG bc3;

							if (aRect.intersects ((bc2 = bcs[iBc]).in,  j1,
													bc2.out, j2))
							{

								pCanvas.save ();
								pCanvas.translate (bc2.in, j1);

								final int[] stateSet;

								// The drawable state combines three flags. Pressed means the tile
								// matches aPressed. Selected means the session holds a watch item
								// for the broadcast id. Focused means the tile matches aFocused.
								// Id and row are both checked because one element array can be
								// shared by several rows.
								if ((aPressed.broadcastId == (bc3 = bc.broadcasts[iBc]).id) && (aPressed.channel == i)) {

									if ((session != null) && (session.getUserWatchItemById (bc3.id) != null)) {

										stateSet = ((aFocused.broadcastId == bc3.id) && (aFocused.channel == i))
										? PRESSED_ENABLED_FOCUSED_SELECTED_STATE_SET
										: PRESSED_SELECTED_STATE_SET;

									} else {

										stateSet = ((aFocused.broadcastId == bc3.id) && (aFocused.channel == i))
										? PRESSED_ENABLED_FOCUSED_STATE_SET
										: PRESSED_ENABLED_STATE_SET;

									}

								} else if ((session != null) && (session.getUserWatchItemById (bc3.id) != null)) {

									stateSet = ((aFocused.broadcastId == bc3.id) && (aFocused.channel == i))
									? FOCUSED_SELECTED_STATE_SET
									: ENABLED_SELECTED_STATE_SET;

								} else {

									stateSet = ((aFocused.broadcastId == bc3.id) && (aFocused.channel == i))
									? FOCUSED_STATE_SET
									: EMPTY_STATE_SET;

								}
	
								final boolean layoutVersionSelected;
								final int layoutAlpha;

								// Tiles outside an active genre filter draw at alpha 127; with no
								// genre mask every tile is at 255. The flag also chooses the
								// selected or unselected paint and span in buildLayout.
								layoutAlpha = (layoutVersionSelected = (aGenreMask == 0) || Session.getInstance ().getGenreMultiSelectableAdapter ().isGenreSelected (bc3)) ? 255 : 127;

								// draw background color

								aTileMain.setBounds (0, 0, bc2.out - bc2.in, j2 - j1);
								aTileMain.setState (stateSet);
								aTileMain.draw (pCanvas);
								
								if (session != null) {
									
									setGenreColorIndicator (GenreColorHelper.getGenreColor (bc3));
									
								}
								
								// Top marker strip inside the tile border; it starts right of the
								// left strip's width so the two strips do not overlap.
								aHorizontalLine.set (	aTileBorder + aColorMarkerWidth,
														aTileBorder,
														(bc2.out - bc2.in) - aTileBorder,
														aTileBorder + aColorMarkerWidth);

								// Clip plus drawPaint fills exactly the strip; the restore removes
								// that clip before the next strip.
								pCanvas.save ();
								pCanvas.clipRect   ( aHorizontalLine);
								aPaintHor.setAlpha (layoutAlpha);
								pCanvas.drawPaint  ( aPaintHor);
								pCanvas.restore ();

								// Left marker strip, running the full tile height inside the
								// border.
								aVerticalLine.set (	aTileBorder,
													aTileBorder,
													aTileBorder + aColorMarkerWidth,
													(j2 - j1) - aTileBorder);

								pCanvas.save ();
								pCanvas.clipRect   ( aVerticalLine);
								aPaintVer.setAlpha (layoutAlpha);
								pCanvas.drawPaint  ( aPaintVer);
								pCanvas.restore ();

								if (aTileOverlay != null) {

									aTileOverlay.setAlpha (layoutAlpha);
									aTileOverlay.setBounds (0, 0, bc2.out - bc2.in, j2 - j1);
									aTileOverlay.setState (stateSet);
									aTileOverlay.draw (pCanvas);

								}

								// draw broadcast-related stuff

								if ((bc2.layout == null) || (bc2.layout instanceof DynamicLayout && ((DynamicLayout) bc2.layout).getState () == !layoutVersionSelected)) {
	
									// A layout is rebuilt when missing, or when its DynamicLayout
									// state no longer matches the genre selection. While flinging,
									// only two layouts are built per pass (builds 0 and 1). Other
									// tiles stay undrawn this frame, and the restore balances the
									// save made for the tile.
									if (!isFlinging || builds <= 1) { // build at most two layouts per pass while flinging
	
										bc2.layout = buildLayout (bc2, bc3, stateSet, layoutVersionSelected);

										builds++;

									} else {
	
										// do not build broadcast layout while flinging
										// skip drawing

										pCanvas.restore ();

										continue;

									}

								}

								// finally draw it

								pCanvas.clipRect   (0, 0, bc2.out - bc2.in, j2 - j1);
								// After the text, the canvas moves below the layout. drawFacts
								// then gets the leftover height: tile height minus bottom padding,
								// layoutY and layout height.
								pCanvas.translate  (bc2.layoutX, bc2.layoutY);
								bc2.layout.draw    (pCanvas);
								pCanvas.translate  (0, bc2.layout.getHeight ());

								drawFacts (bc3, pCanvas, bc2.layout.getWidth (), ((j2 - aTextPad.bottom) - j1) - bc2.layoutY - bc2.layout.getHeight (), layoutAlpha);

								pCanvas.restore ();

							}

						}

					}

				}

			}

			// The current-time line is drawn only for timeline data, where x maps to a single day.
			if (aData.type != BroadcastDataNG.TYPE_PROGRAM_BY_DAY) {

				final long currentTime = System.currentTimeMillis ();
	
				// mark the current time with a thin vertical line
				
				final int today_time_end = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote ((int) (currentTime / 1000L));

				// For example, 2.5 hours after the day start gives 9,000,000 ms.
				final long delta_millis = (today_time_end - aData.day) * 1000L; // time since start of the day in millis
	
				if (delta_millis > 0L) {
	
					// Divides by milliseconds per pixel: with aColumnWidth 120 that is 30000 ms,
					// so 9,000,000 ms lands 300 px in. The line is 2 dp wide and ends at that x
					// plus the header.
					final float res = delta_millis / (3600000L / aColumnWidth);
	
					pCanvas.save ();
	
					pCanvas.clipRect ( /* left */res + aShiftLeft - (2 * getResources ().getDisplayMetrics ().density), /* top */aRect.top, /* right */res + aShiftLeft, /* bottom */aRect.bottom);
					pCanvas.drawPaint (mPaintOverlayEnd);
					pCanvas.restore ();
	
				}

			}

		}

	}

	/**
	 * Builds the tile text: the title is cut with an ellipsis to one line, the start time is put
	 * on a first line, and the whole is kept to two lines. It sets layoutX/layoutY and
	 * cuttedLayout, which lookupElement reports so clicks on cut tiles open the info dialog.
	 * Without a title, usable width or any fitting character it returns aDummyLayout.
	 */
	private Layout buildLayout (final BroadcastElement pBc2, final BroadcastNG pBc3, final int[] pStateSet, final boolean pLayoutVersionSelected) {
		
		Layout res;
		String text;
		
		label1: {
			
			if (((text = pBc3.title) != null)
			&& (text.length () > 0)) {

				pBc2.cuttedLayout = false;

				// layoutX is relative to the tile's left edge, pushed right when the tile starts
				// left of aLeft.
				pBc2.layoutX = Math.max (pBc2.in + aTextPad.left, aLeft) - pBc2.in;
				pBc2.layoutY = aTextPad.top;

				int length = text.length ();

				// Width between the padded tile edges, with the right edge capped at aRight.
				final int width = (Math.min (pBc2.out - aTextPad.right, aRight) - (pBc2.in + pBc2.layoutX));

				if (width > 0) {

					final char[] charSequence = text.toCharArray ();

					mTextPaint.getTextBounds (charSequence, 0, length, aTextBounds);

					if (aTextBounds.width () > width) {

						pBc2.cuttedLayout = true;

						// breakText counts the characters that fit; the last of them becomes an
						// ellipsis. Characters are then dropped one at a time until the measured
						// width fits. With 12 title characters and 6 fitting, it tries five
						// characters plus ellipsis, then four plus ellipsis. If only the ellipsis
						// would remain, length becomes 0 and the dummy layout is used.
						length = mTextPaint.breakText (charSequence, 0, length, width, null);

						if (length > 0) {

							charSequence[length - 1] = '\u2026'; // add ellipsis UNICODE char

							mTextPaint.getTextBounds (charSequence, 0, length, aTextBounds);
							
							while ((length > 1) && (aTextBounds.width () > width)) {

								charSequence[(--length) - 1] = '\u2026';

								mTextPaint.getTextBounds (charSequence, 0, length, aTextBounds);

							}

							if (length == 1) {

								length = 0;

							}

						}

					}
					
					if (length == 0) {

						pBc2.cuttedLayout = true;

						res = aDummyLayout;
						
						break label1;
						
					}

					final SpannableStringBuilder ssb = new SpannableStringBuilder (new String (charSequence, 0, length));

					// The layout wraps ssb, and the loops below re-read getLineCount after each
					// edit to ssb, relying on the layout following its text.
					final DynamicLayout layout = new DynamicLayout (ssb, pLayoutVersionSelected ? mPaintExtra : mPaintExtraUnselected, width, Layout.Alignment.ALIGN_NORMAL, 1, 1, true, pLayoutVersionSelected);
					final Object span = pLayoutVersionSelected ? mSpanExtra : mSpanExtraUnselected;

					// An inclusive-inclusive span also covers text later inserted at either end,
					// so the prepended time string gets the same styling.
					ssb.setSpan (span, 0, length, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

					// While the title wraps, the first pass replaces the last character with
					// ELLIPSIS_SEQ. Each later pass replaces the last two characters and shortens
					// the tracked length by one.
					for (boolean doOnce = true; layout.getLineCount () > 1;) {

						pBc2.cuttedLayout = true;

						if (doOnce) {

							doOnce = false;

							ssb.replace (length - 1, length, TextLayoutHelper.ELLIPSIS_SEQ);

						} else {

							ssb.replace (length - 2, length, TextLayoutHelper.ELLIPSIS_SEQ);

							--length;

						}

					}

					// A title reduced to a lone ellipsis falls through to the dummy layout below,
					// without a time line.
					if ((ssb.length () != 1) || (ssb.charAt (0) != '\u2026')) {

						int innerStart;

						length = ssb.length ();

						ssb.insert (0, pBc3.getNormalizedTimeString () + "\n");

						// innerStart is the index of the inserted newline. If more than two lines
						// remain, characters before it are removed until two lines fit. Then the
						// last two characters are deleted and the new last two are replaced with
						// ELLIPSIS_SEQ.
						if (((innerStart = ssb.length () - length - 1) != -1)
						&& (layout.getLineCount () > 2)) {

							pBc2.cuttedLayout = true;

							while (layout.getLineCount () > 2) {

								ssb.delete (innerStart - 1, innerStart); // remove characters before the line break

								innerStart--;

							}
							
							ssb.delete (ssb.length () - 2, ssb.length ());
							ssb.replace (ssb.length () - 2, ssb.length (), TextLayoutHelper.ELLIPSIS_SEQ);

						}

						res = layout;
						
						break label1;

					}

				}

			}

			pBc2.cuttedLayout = true;
			res = aDummyLayout;
			
		}
		
		return res;
		
	}
	
	/**
	 * Converts the touch to content coordinates: the row is y / aRowHeight and the tile is the
	 * first with in ≤ x < out. A hit whose broadcast is missing from the data returns false at
	 * once instead of searching further.
	 */
	@Override
	protected boolean lookupElement ( final PointF pPointF, final BroadcastMarker pMarker) {

		if (aData != null) {

			final int x = (int) pPointF.x + getScrollX ();
			final int channel = ((int) pPointF.y + getScrollY ()) / aRowHeight;

			if ((channel >= 0) && (aBroadcastChannels.length > channel)) {

				final BroadcastElement[] bces = aBroadcastChannels[channel];
				final int length = (bces != null) ? bces.length : 0;

				for (int i = 0; i < length; i++) {

					if ((bces[i].in <= x)
					&& (bces[i].out > x)) {

						if ((aData.rowCount > channel)
						&& (aData.rows != null)
						&& (aData.rows.length > channel)
						&& (aData.rows[channel] != null)
						&& (aData.rows[channel].broadcasts != null)
						&& (aData.rows[channel].broadcasts.length > i)
						&& (aData.rows[channel].broadcasts[i] != null)) {

							pMarker.channel = channel;
							pMarker.broadcast = i;
							pMarker.broadcastId = aData.rows[channel].broadcasts[i].id;
							pMarker.cutted = bces[i].cuttedLayout;

							return true;

						} else {

							return false;

						}

					}

				}

			}

		}

		return false;

	}

	/**
	 * Cut tiles open a dialog with title, subtitle, extra text, date and time range; uncut tiles
	 * go straight to the click handler.
	 */
	@Override
	protected void onClickAt ( final PointF pPointF) {

		final BroadcastNG bc;

		if (lookupElement (pPointF, aTempMarker)) {

			bc = getBroadcast (aTempMarker);

			if (aTempMarker.cutted) {

				// open broadcast info dialog

				aBcInfoDialog = new BroadcastInfoDialog (getContext (), ((AbstractKlackActivityTablet) getContext ()).getThemeDialogResId ()) {

					@Override
					public void onDialogClicked () {

						if (aDetailBroadcast != null) {

							executeOnBroadcastClick (aDetailBroadcast, aTempMarker);

							// release

							aDetailBroadcast = null;
							aBcInfoDialog	= null;

						}

					}

					@Override
					public void onCanceled	() {

						// release

						aDetailBroadcast = null;
						aBcInfoDialog	= null;

					}

				};

				final StringBuilder sb = new StringBuilder ();

				sb.append (bc.getNormalizedTimeString ()).append (" bis ").append (bc.getNormalizedTimeEndString ()).append (" Uhr");

				aDetailBroadcast = bc;

				aBcInfoDialog.setBcData (Helper.selectNotEmpty (bc.title),
											Helper.selectNotEmpty (bc.subTitle),
											Helper.selectNotEmpty (bc.getExtra ()),
											   bc.getNormalizedDateYearString (),
											   sb);
				aBcInfoDialog.show ();

			} else {

				executeOnBroadcastClick (bc, aTempMarker);

			}

		}

	}

	/**
	 * Finds the public onBroadcastClicked(BroadcastNG, BroadcastMarker) on the context's class and
	 * caches it in aMethod. The cache is dropped when its declaring class differs from the
	 * context's class. The lock guards only the cache; the call itself runs outside it. Lookup and
	 * invocation failures are logged and not rethrown.
	 */
	private void executeOnBroadcastClick (final BroadcastNG pBroadcast, final BroadcastMarker pMarker) {

		if ((pBroadcast != null)
		&& (pMarker != null)) {

			// execute onBroadcastClicked in activity to handle click event

			final Method lMethod;

			synchronized (this) {

				if ((aMethod != null) && ((Object) aMethod.getDeclaringClass ()) != ((Object) getContext ().getClass ())) {

					aMethod = null;

				}

				if (aMethod == null) {

					try {

						aMethod = getContext ().getClass ().getMethod ("onBroadcastClicked", BroadcastNG.class, BroadcastMarker.class);

					} catch (SecurityException e) {

						Log.e (this, e);

					} catch (NoSuchMethodException e) {

						Log.e (this, e);

					}

				}

				lMethod = aMethod;

			}

			if (lMethod != null) {

				try {

					lMethod.invoke (getContext (), pBroadcast, pMarker);

				} catch (IllegalArgumentException e) {

					Log.e (this, e);

				} catch (IllegalAccessException e) {

					Log.e (this, e);

				} catch (InvocationTargetException e) {

					Log.e (this, e);

				}

			}

		}

	}

	/**
	 * Repaints only the tile's rectangle, and only if the tile overlaps aRect, which holds
	 * whatever onDraw, scrollToElement or hasSurfaceLoadingElements last stored there.
	 */
	@Override
	protected void invalidate ( final BroadcastMarker pMarker) {

		final BroadcastElement bc;

		if (pMarker.fits (this, aBroadcastChannels)
		&& ((bc = aBroadcastChannels[pMarker.channel][pMarker.broadcast]) != null)
		&&  (aRect.left < bc.out)
		&&	(aRect.right > bc.in)
		&&	(aRect.bottom > aRowHeight * (pMarker.channel))
		&&	(aRect.top < aRowHeight * (pMarker.channel + 1)))
		{

			invalidate (bc.in, aRowHeight * (pMarker.channel), bc.out, aRowHeight * (pMarker.channel + 1));

		}

	}

	@Override
	protected void scrollToElement ( final BroadcastMarker pMarker) {

		if (pMarker.fits (this, aBroadcastChannels)) {

			// Visible content area, excluding the left header.
			aRect.left = getScrollX () + aShiftLeft;
			aRect.top = getScrollY ();
			aRect.right = getWidth () + aRect.left - aShiftLeft;
			aRect.bottom = getHeight () + aRect.top;

			final BroadcastElement bc = aBroadcastChannels[pMarker.channel][pMarker.broadcast];
			final int top = aRowHeight * (pMarker.channel);
			final int bottom = top + aRowHeight;

			// The view moves as little as possible. A tile wider than the view gets its left edge
			// aligned; otherwise the overflowing side is aligned. With a 900-wide area at 500 and
			// a tile at 1300..1500, the area moves to 600.
			if (!aRect.contains (bc.in, top, bc.out, bottom)) {

				if (aRect.width () < bc.out - bc.in) {

					aRect.offsetTo (bc.in, aRect.top);

				} else if (aRect.right < bc.out) { // too much right

					aRect.offsetTo (bc.out - aRect.width (), aRect.top);

				} else if (aRect.left > bc.in) { // not enough right

					aRect.offsetTo (bc.in, aRect.top);

				}

				if (aRect.top > top) { // not enough down

					aRect.offsetTo (aRect.left, top);

				} else if (aRect.bottom < bottom) { // too much down

					aRect.offsetTo (aRect.left, bottom - aRect.height ());

				}

				// Keeps the left edge between the header and the maximum scroll; subtracting the
				// header gives the scroll x.
				aRect.left = Math.min (getScrollMaxX () + aShiftLeft, Math.max (aRect.left, aShiftLeft));

				buddyJumpScrollTo (aRect.left - aShiftLeft, aRect.top);

			}

		}

	}

	@Override
	protected long calculateNextRefresh () {

		// Milliseconds per pixel, so refreshes match one pixel of time-line movement: 120 px per
		// hour gives 30000 ms.
		return 3600000L / aColumnWidth;

	}

	@Override
	public void onBroadcastDataDone ( final BroadcastDataNG pData) {

		super.onBroadcastDataDone (pData);

		// Applies any scroll request that was waiting for day data.
		if (pData.type == BroadcastDataNG.TYPE_PROGRAM_BY_DAY) {

			doScrollToDay ();

		}

	}

	/**
	 * Converts newly loaded rows into pixel spans. For day data the row array is recreated, so
	 * every row is rebuilt. For timeline data, filled rows are kept and a new array is shared with
	 * later rows of the same channel id.
	 */
	@Override
	public void onBroadcastDataUpdate ( final BroadcastDataNG pData) {

		super.onBroadcastDataUpdate (pData);

		if (aData == pData) {

			// Nothing is built while the rows are the shared empty array.
			if (aBroadcastChannels == EMPTY_CHANNELS) {

				return;

			} else if (pData.type == BroadcastDataNG.TYPE_PROGRAM_BY_DAY) {

				aBroadcastChannels = createMulti (pData.rowCount);

			}

			for (int iChannel = 0; iChannel < pData.rowCount; iChannel++) {

				final BroadcastElement[] dst;

				if ((aBroadcastChannels[iChannel] == null) && (pData.rows[iChannel] != null)) {

					final BroadcastChannelNG ch;

					if ((ch = pData.rows[iChannel]).broadcasts.length > 0) {

						dst = new BroadcastElement[ch.broadcasts.length];

						for (int iBroadcast = 0; iBroadcast < dst.length; iBroadcast++) {

							final BroadcastNG bc = ch.broadcasts[iBroadcast];
							final int lOut;
							final int lIn;

							if (pData.type == BroadcastDataNG.TYPE_PROGRAM_BY_DAY) {
								
								// Day rows measure from their own day start, timeline rows from
								// aData.day. Seconds become minutes for _duration_width, and
								// aShifting insets both ends so neighbouring tiles keep a gap.
								lIn = _duration_width ((bc.time - aData.days[iChannel]) / 60) + aShiftLeft + aShifting;
								lOut = _duration_width ((bc.timeEnd - aData.days[iChannel]) / 60) + aShiftLeft - aShifting;
								
							} else {

								lIn = _duration_width ((bc.time - aData.day) / 60) + aShiftLeft + aShifting;
								lOut = _duration_width ((bc.timeEnd - aData.day) / 60) + aShiftLeft - aShifting;

							}
							
							final BroadcastElement bce = new BroadcastElement ();

							bce.in = lIn;
							bce.out = lOut;

							dst[iBroadcast] = bce;

						}

					} else {

						dst = EMPTY_CHANNEL; // avoid null, which marks a row as not loaded yet

					}

					aBroadcastChannels[iChannel] = dst;

					if (pData.type != BroadcastDataNG.TYPE_PROGRAM_BY_DAY) {

						for (int k = iChannel + 1; k < pData.rowCount; k++) { // share with later rows of the same channel
	
							if (pData.rowChannelIds[k] == ch.channelId) {
	
								aBroadcastChannels[k] = dst;
	
							}
	
						}

					}

				}

			}

			postInvalidate ();

		}

	}

	@Override
	protected void onSizeChanged (final int w, final int h, final int oldw, final int oldh) {

		super.onSizeChanged (w, h, oldw, oldh);

		// aRight is the content's right edge plus one dp and aLeft is the header plus one dp; both
		// depend on the new width.
		aRight = getScrollMaxX () + getWidth () + Math.round (getResources ().getDisplayMetrics ().density);
		aLeft = Math.round (getResources ().getDisplayMetrics ().density) + aShiftLeft;

	}

	@Override
	public void setData (final BroadcastDataNG pData) {

		// Moves the load-direction adapter from the old data to the new one, so old data no longer
		// queries this view.
		if (aData != pData) {

			if (aData != null) {

				aData.setLoadDirectionAdapter (null);

			}

			super.setData (pData);

			if (pData != null) {

				pData.setLoadDirectionAdapter (this);

			}

		}

	}

	@Override
	public int calulateLoadDirection (final BroadcastDataNG pData) {

		// For this view's data, returns the first visible row index with the sign bit cleared; any
		// other data gets 0.
		return aData == pData ? (getScrollY () / aRowHeight) & 0x7fffffff : 0;

	}

	@Override
	public boolean hasSurfaceLoadingElements () {

		if (aData != null) {

			// Unlike onDraw, this uses the whole view, header included.
			aRect.left = getScrollX ();
			aRect.top = getScrollY ();
			aRect.right = aRect.left + getWidth ();
			aRect.bottom = aRect.top + getHeight ();

			final int iStart = Math.max (0, aRect.top / aRowHeight);
			final int iEnd = Math.min (
			/*   */(aRect.bottom / aRowHeight)
			/*   */+ ((aRect.bottom % aRowHeight == 0) ? 0 : 1),
			/*   */aBroadcastChannels.length);

			for (int i = iStart; i < iEnd; i++) {

				// A null row in view means it is still loading.
				if (aBroadcastChannels[i] == null) {

					return true;

				}

			}

		}

		return false;

	}

	protected BroadcastElement[][]	createMulti	( final int pSize) {

		// All rows start as null, meaning not loaded.
		return new BroadcastElement[pSize][];

	}

	protected BroadcastElement[][]	emptyMulti	() {

		return EMPTY_CHANNELS;

	}

	@Override
	protected void updateGlobalScaledValues () {

		super.updateGlobalScaledValues ();

		setGlobalParams (getContext (), true);

		// aRight depends on getScrollMaxX, so it is recomputed after the scaled values change.
		aRight = getScrollMaxX () + getWidth () + Math.round (getResources ().getDisplayMetrics ().density);

	}

}
