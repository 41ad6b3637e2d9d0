/*
 * Draws the channel column of a tablet program grid, one row per entry in the data's
 * rowChannelIds, each row showing a background, the channel logo or, failing that, the channel
 * name, plus dividers. Row positions come either from aBroadcastBottomPositions (variable-height
 * rows, one bottom y per row, -1 for a row not placed) or from the fixed aRowHeight offset by
 * aShiftTop, and drawing, scroll limits and hit-testing each branch on which of these is in use.
 * For program-by-station data a single channel is drawn at the top and vertical scrolling is held
 * at zero. The view listens to list-like data and repaints when its current data updates, and a
 * tap resolves the row under the finger to a Channel handed to the hosting activity.
 */
package de.evlator.klack.ui_tablet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.util.AttributeSet;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.klack.app.AbstractKlackActivityTablet;
import de.evlator.klack.app.TVTopicsActivityTablet;
import de.evlator.klack.model.session.Session;
import de.evlator.ui.util.GraphicUtils;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.TextLayoutHelper;
import de.jalvevia.R;

public class ProgramChannelViewTablet extends AbstractChannelViewTablet implements IBroadcastDataNGListener {

	public ProgramChannelViewTablet(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ProgramChannelViewTablet(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		// Scale-aware views get their parameters through updateGlobalScaledValues, which here
		// applies the scaled parameters and refreshes the drawables; other views get the unscaled
		// parameters directly.
		if (aGlobalScaleAware) {
			updateGlobalScaledValues();
		} else {
			setGlobalParams(context, false);
		}
	}

	@Override
	protected void updateGlobalScaledValues() {
		super.updateGlobalScaledValues();

		setGlobalParams(getContext(), true);
        // Runs after setGlobalParams so the drawable refresh works from the updated parameters.
        invalidateDrawables();
	}

	@Override
	protected int getScrollMaxX() {
		// The channel column never scrolls horizontally.
		return 0;
	}

    @Override
    protected int getScrollMaxY() {
        // Program-by-station shows one fixed channel at the top, so there is no vertical scroll
        // range.
        if (aData != null && aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION) return 0;
        if (aBroadcastBottomPositions != null) {
            // With variable rows the content height is the bottom of the last row, or of the one
            // before it when the last is unplaced (-1); e.g. bottoms {120, 260, -1} and a view
            // height of 200 give a maximum of 60.
            if (aBroadcastBottomPositions[aBroadcastBottomPositions.length - 1] != -1) return aBroadcastBottomPositions[aBroadcastBottomPositions.length - 1] - getHeight();
            else return aBroadcastBottomPositions[aBroadcastBottomPositions.length - 2] - getHeight();
        }
        // Fixed layout: all rows plus the top shift, minus the viewport, e.g. 10 rows of 100 px,
        // height 600 and shift 20 give 420.
        return getItemCount() * aRowHeight - getHeight() + aShiftTop;
    }

    @Override
    public void scrollTo(final int x, final int y) {
        // x is always forced to 0, and y as well for program-by-station data, matching
        // getScrollMaxY.
        super.scrollTo(0, aData != null && aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION ? 0 : y);
    }

    @Override
    public void invalidateDrawable(final Drawable drawable) {
        // A logo drawable is shared by every row that shows its channel and its bounds are
        // row-relative, so each visible row whose channel maps to it is repainted at that row's
        // offset.
        if (aData != null) {
                if (!drawable.getBounds().isEmpty()) {
                    // Reverse lookup in aDrawables (channel id to drawable) finds which channel
                    // this drawable belongs to; a negative index means it is not a channel logo
                    // and only the base class handles it.
                    final int indexOfValue = aDrawables.indexOfValue(drawable);
                    if (indexOfValue >= 0) {
                        final short channelId = aDrawables.keyAt(indexOfValue);

                        final Rect bounds = drawable.getBounds();

                        // Visible window in content coordinates, moved up by aShiftTop so row
                        // indices computed from it line up with rows that start at aShiftTop.
                        aRect.set(getScrollX() + aShiftLeft, getScrollY() - aShiftTop, getScrollX() + getWidth() + aShiftLeft, getScrollY() + getHeight() - aShiftTop);
                        final int top = Math.max(0, aRect.top / aRowHeight);
                        // Top row is rounded down and the bottom row limit rounded up, then
                        // clamped to the row count; e.g. row height 100, scrollY 250, shift 20,
                        // height 300 give a window of 230..530 and rows 2 to 5.
                        final int bottom = Math.min(aRect.bottom / aRowHeight + (aRect.bottom % aRowHeight != 0 ? 1 : 0), aData.rowChannelIds.length);

                        // j is the current row's top and z the next row's top, both advanced by
                        // aRowHeight per step.
                        for (int i = top, j = aRowHeight * i, z = j + aRowHeight; i < bottom; ++i, j = z, z += aRowHeight) {

                            if (aData.rowChannelIds[i] == channelId) {
                                // Row-relative drawable bounds plus the row top and shift give the
                                // on-screen area to repaint.
                                invalidate(bounds.left, bounds.top + j + aShiftTop, bounds.right, bounds.bottom + j + aShiftTop);
                            }
                        }

                    }
                }
            }
        // Always delegated, so the base class still does its own invalidation.
        super.invalidateDrawable(drawable);
    }

    @Override
	protected void updateBounds(Drawable drawable) {
		// Fits the logo into a row minus 5 dp padding above and below and aMargin on each side,
		// then centers it; bounds are relative to a row's top, and onDraw translates the canvas
		// per row.
		final int padding = MetricUtil.dpToPx(5, getContext());
		final int iw = drawable.getIntrinsicWidth();
		final int ih = drawable.getIntrinsicHeight();
        final int w = getWidth() - getPaddingLeft() - getPaddingRight();
        final int pl = getPaddingLeft();
		
		// One factor applied to both intrinsic sizes keeps the aspect ratio.
		final float scaleFactor = GraphicUtils.measureScaleDown(w - aMargin * 2, aRowHeight - padding * 2, iw, ih);
		
		final int width = Math.round(iw * scaleFactor);
		final int height = Math.round(ih * scaleFactor);
		
		// E.g. content width 200, margin 10, a 240x120 logo at factor 0.5 becomes 120x60 and lands
		// at left 40 plus the left padding; with row height 100 and 10 px padding its top is 20.
		final int left = (int) ((w - aMargin * 2 - width)/ 2f) + aMargin + pl;
		final int top = (int) ((aRowHeight - padding * 2 - height) / 2f + padding);
		
		drawable.setBounds(left, top, left + width, top + height);
	}
	
	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		if (aData != null) {
			// Only rows that meet the clip are drawn; an empty clip means nothing to draw.
			canvas.getClipBounds(aRect);
			
			if (!aRect.isEmpty()) {
				final int w = getWidth() - getPaddingLeft() - getPaddingRight();
				final int pl = getPaddingLeft();

                AbstractSession.getInstance();
                Drawable bgTabChannel = getResources().getDrawable(R.drawable.item_channel_bg);
                // Background bounds are row-relative, inset 3 px sideways and 15 px top and
                // bottom; each row translates the canvas before drawing it.
                bgTabChannel.setBounds(3, 15, getWidth() - 3, aRowHeight - 15);
                // Program-by-station: only the first channel id is drawn, placed at aShiftTop.
                if (aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_STATION) {
					if (aData.rowChannelIds.length > 0) {
						final Channel channel = Session.getChannelById(aData.rowChannelIds[0]);

                        if (channel != null) {
                            final Drawable drawable = getChannelDrawable(channel);
                            if (bgTabChannel != null) {
                                canvas.save();
                                canvas.translate(0, aShiftTop);
                                bgTabChannel.draw(canvas);
                                canvas.restore();
                            }
                            if (drawable != null) {
                                canvas.save();
                                canvas.translate(0, aShiftTop);
                                drawable.draw(canvas);
                                canvas.restore();
                            } else if (channel.getName() != null && channel.getName().length() > 0) {
                                // Without a logo the channel name is laid out within the row minus
                                // margins and placed vertically centered in the row.
                                aTextLayout = TextLayoutHelper.layout(channel.getName(), aTextPaint, getWidth() - aMargin * 2, aRowHeight - aMargin * 2, Layout.Alignment.ALIGN_NORMAL, 1, 1, false);
                                if (aTextLayout != null) {
                                    canvas.save();
                                    canvas.translate(getWidth()/2f, (aRowHeight - aTextLayout.getHeight()) / 2f + aShiftTop);
                                    aTextLayout.draw(canvas);
                                    canvas.restore();
                                }
                            }
                        }
					}
				} else {
					for (int i = 0; i < aData.rowChannelIds.length; i++) {
						// Variable layout: row i spans from the previous bottom (0 for the first
						// row) to its own bottom; unplaced rows (-1) and rows outside the clip are
						// skipped.
						if (aBroadcastBottomPositions != null) {
                            if (aBroadcastBottomPositions[i] != -1 && aRect.intersects(0, i == 0 ? 0 : aBroadcastBottomPositions[i - 1], getWidth(), aBroadcastBottomPositions[i])) {
                                if (aDivider != null) {
                                    // One divider is drawn at the top of the row's aRowHeight band
                                    // and one flush with its bottom.
                                    aDivider.setBounds(pl, aBroadcastBottomPositions[i] - aRowHeight, pl + w, aBroadcastBottomPositions[i] - aRowHeight + aDivider.getIntrinsicHeight());
                                    aDivider.draw(canvas);
                                    aDivider.setBounds(pl, aBroadcastBottomPositions[i] - aDivider.getIntrinsicHeight(), pl + w, aBroadcastBottomPositions[i]);
                                    aDivider.draw(canvas);
                                }

                                final Channel channel = AbstractSession.getChannelById(aData.rowChannelIds[i]);

                                if (channel != null) {
                                    final Drawable drawable = getChannelDrawable(channel);
                                    if (bgTabChannel != null) {
                                        canvas.save();
                                        // Content is anchored at bottom minus aRowHeight, so in a
                                        // slot taller than a row the channel sits at its lower
                                        // end.
                                        canvas.translate(0, aBroadcastBottomPositions[i] - aRowHeight);
                                        bgTabChannel.draw(canvas);
                                        canvas.restore();
                                    }
                                    if (drawable != null) {
                                        canvas.save();
                                        canvas.translate(0, aBroadcastBottomPositions[i] - aRowHeight);
                                        drawable.draw(canvas);
                                        canvas.restore();
                                    } else if (channel.getName() != null && channel.getName().length() > 0) {
                                        aTextLayout = TextLayoutHelper.layout(channel.getName(), aTextPaint, getWidth() - aMargin * 2, aRowHeight - aMargin * 2, Layout.Alignment.ALIGN_NORMAL, 1, 1, false);
                                        if (aTextLayout != null) {
                                            canvas.save();
                                            canvas.translate(getWidth() / 2f, (aBroadcastBottomPositions[i] - aRowHeight) + (aRowHeight - aTextLayout.getHeight()) / 2f);
                                            aTextLayout.draw(canvas);
                                            canvas.restore();
                                        }
                                    }
                                }
                            }
                        } else {
                            // Fixed layout: row i is tested over its own height plus the divider
                            // below it, adjusted by aDividerVerticalCorrection and shifted by
                            // aShiftTop.
                            if (aRect.intersects(0, aRowHeight * i + aDividerVerticalCorrection + aShiftTop, getWidth(), aRowHeight * (i + 1) + aDividerHeight + aDividerVerticalCorrection + aShiftTop)) {
                                if (aDivider != null) {
                                    // The divider sits at the bottom edge of row i.
                                    aDivider.setBounds(pl, aRowHeight * (i + 1) + aDividerVerticalCorrection + aShiftTop, pl + w, aRowHeight * (i + 1) + aDivider.getIntrinsicHeight()+ aDividerVerticalCorrection + aShiftTop);
                                    aDivider.draw(canvas);
                                }

                                final Channel channel = AbstractSession.getChannelById(aData.rowChannelIds[i]);

                                if (channel != null) {
                                    final Drawable drawable = getChannelDrawable(channel);
                                    if (bgTabChannel != null) {
                                        canvas.save();
                                        canvas.translate(0, aRowHeight * i + aShiftTop);
                                        bgTabChannel.draw(canvas);
                                        canvas.restore();
                                    }
                                    if (drawable != null) {
                                        canvas.save();
                                        canvas.translate(0, aRowHeight * i + aShiftTop);
                                        drawable.draw(canvas);
                                        canvas.restore();
                                    } else if (channel.getName() != null && channel.getName().length() > 0) {
                                        aTextLayout = TextLayoutHelper.layout(channel.getName(), aTextPaint, getWidth() - aMargin * 2, aRowHeight - aMargin * 2, Layout.Alignment.ALIGN_NORMAL, 1, 1, false);
                                        if (aTextLayout != null) {
                                            canvas.save();
                                            canvas.translate(getWidth()/2f, (aRowHeight * i) + (aRowHeight - aTextLayout.getHeight()) / 2f + aShiftTop);
                                            aTextLayout.draw(canvas);
                                            canvas.restore();
                                        }
                                    }
                                }


                            }
                        }
					}
				}
			}
		}
	}
	
	@Override
	public void onBroadcastDataStart(final BroadcastDataNG data) {
	}

	@Override
	public void onBroadcastDataUpdate(final BroadcastDataNG data) {
		// Updates from data objects other than the one shown are ignored.
		if (aData == data) {
            invalidate();
		}
	}

	@Override
	public void onBroadcastDataDone(final BroadcastDataNG data) {
	}

	@Override
	public void onBroadcastDataFailed(final BroadcastDataNG data, final String message) {
	}

	@Override
	public void setData(final BroadcastDataNG data) {
		// Listener changes happen only when the data object changes, so setting the same data
		// again adds no second listener; removal uses the same type test as registration, keeping
		// add and remove paired.
		if (aData != data) {
			if (aData != null && (aData.type == BroadcastDataNG.TYPE_BROADCAST_GENRE || aData.type == BroadcastDataNG.TYPE_BROADCAST_LIST  || aData.type == BroadcastDataNG.TYPE_BROADCAST_SEARCH || aData.type == BroadcastDataNG.TYPE_BROADCAST_TVTOPIC)) {
				aData.removeListener(this);
			}
			if (data != null && (data.type == BroadcastDataNG.TYPE_BROADCAST_GENRE || data.type == BroadcastDataNG.TYPE_BROADCAST_LIST || data.type == BroadcastDataNG.TYPE_BROADCAST_SEARCH || data.type == BroadcastDataNG.TYPE_BROADCAST_TVTOPIC)) {
				data.addListener(this);
			}
		}
		// The base class receives the data even when it is unchanged.
		super.setData(data);
	}

	@Override
	protected void onClickAt(final PointF point) {
        // The context must be an AbstractKlackActivityTablet; in the TV topics activity a tap
        // always selects the tapped channel.
        if (getContext() instanceof TVTopicsActivityTablet){
            final Channel channel = getRowElement(point);
            if (channel != null) {
                ((AbstractKlackActivityTablet) getContext()).onChannelSelected(channel);
            }
        }else {
            // Elsewhere, if the launching intent carries a "channel" extra, the tap only removes
            // it and refreshes; the channel is selected only when the extra is absent.
            if (((AbstractKlackActivityTablet) getContext()).getIntent().hasExtra("channel")){
                ((AbstractKlackActivityTablet) getContext()).getIntent().removeExtra("channel");
                ((AbstractKlackActivityTablet) getContext()).doRefresh();
            } else {
                final Channel channel = getRowElement(point);
                if (channel != null) {
                    ((AbstractKlackActivityTablet) getContext()).onChannelSelected(channel);
                }
            }
        }
	}

	protected Channel getRowElement(final PointF point) {
        if (aBroadcastBottomPositions != null) {
            // Tap y in content coordinates; the first row whose bottom lies below it is hit, so
            // unplaced rows (-1) are never hit and a tap below the last bottom gives null.
            final int y = (int) (point.y + getScrollY());
            for (int i = 0; i < aBroadcastBottomPositions.length; i++) {
                if (y < aBroadcastBottomPositions[i]) {
                     if (aData != null && aData.rowChannelIds != null && aData.rowChannelIds.length > i) {
                        return Session.getChannelById(aData.rowChannelIds[i]);
                    }
                    return null;
                }
            }
        } else {
            // Fixed layout: e.g. tap y 250, scrollY 100 and row height 100 give row 3.
            final int row = ((int) point.y + getScrollY()) / aRowHeight;

            // Rows outside both rowCount and the id array, or with no data, give null.
            if (row < 0 || aData == null || aData.rowCount <= row || aData.rowChannelIds.length <= row) {
                return null;
            }
            return Session.getChannelById(aData.rowChannelIds[row]);
        }
        return null;
	}


}
