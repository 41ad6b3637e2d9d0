/*
 * Draws a vertically scrolling column of rows, one per entry in aData.rowChannelIds, each with a
 * background, a divider and either the channel's logo or its name. When the host activity's intent
 * carries a "channel" extra and aData.days is not Helper.EMPTY_INT_ARRAY, the rows show days
 * instead. Today's row gets the red background and the day equal to aScrollTarget gets the orange
 * one. setData registers the view as listener on list and by-day data, so updates trigger a
 * redraw, and it fills a sibling indicator view with either a day label or a logo. Clicks map the
 * touch y to a row index and report either the channel or the day's time to the activity.
 */
package de.evlator.klack.ui_tablet;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.View;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.klack.app.AbstractKlackActivityTablet;
import de.evlator.klack.model.session.Session;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.ui.TextView;
import de.evlator.ui.util.GraphicUtils;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.TextLayoutHelper;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.CalendarUtil;
import de.evlator.util.Helper;
import de.jalvevia.R;

/**
 * Ansicht der Senderliste. Stellt zu jedem Sender einen Bereich dar.
 * Ist ein Logo verfügbar, wird dieses dargestellt, sonst zentriert der Sendername.
 * Ein Klick auf einen Bereich wählt den Sender aus. Ist im Intent ein Sender gesetzt,
 * werden stattdessen Tage dargestellt und ein Klick wählt den jeweiligen Tag aus.
 */
public class OverviewChannelViewTablet extends AbstractChannelViewTablet implements IBroadcastDataNGListener {
    public OverviewChannelViewTablet(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OverviewChannelViewTablet(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // aGlobalScaleAware picks the path: the scaled path ends in setGlobalParams(..., true) via
        // the override below, the other calls it with false directly.
        if (aGlobalScaleAware) {
            updateGlobalScaledValues();
        } else {
            setGlobalParams(context, false);
        }
    }

    /**
     * Berechnet Maximaler scrollbarer Bereich in y-Richtung.
     *
     * @return Maximale y Ausdehnung.
     */
    @Override
    protected int getScrollMaxY() {
        // Content height minus the viewport height, shifted by aShiftTop; e.g. 20 rows of 100px,
        // height 800 and aShiftTop 10 give 2000 - 800 + 10 = 1210.
        return (getItemCount() * aRowHeight) - getHeight() + aShiftTop;
    }

    /**
     * Horizontales Scrollen ist nicht möglich, deshalb wird x immer resettet.
     */
    @Override
    public void scrollTo(int x, int y) {
        // Forcing x to 0 keeps the list from ever scrolling sideways, matching getScrollMaxX
        // returning 0.
        super.scrollTo(0, y);
    }

    /**
     * Repaints only the visible rows that show the changed logo, instead of the whole view;
     * aDrawables maps channel ids to their drawables.
     */
    public void invalidateDrawable(Drawable drawable) {
        // Invalidate only if currently displayed
        if (aData != null && !drawable.getBounds().isEmpty()) {
            final int idx = aDrawables.indexOfValue(drawable);
            if (idx >= 0) {
                short channelId = aDrawables.keyAt(idx);
                final Rect rect = drawable.getBounds();
                // aRect becomes the visible viewport in content coordinates, with aShiftTop
                // removed, so it can be divided by the row height.
                aRect.set(getScrollX() + aShiftLeft, getScrollY() - aShiftTop, getScrollX() + getWidth() + aShiftLeft, getScrollY() + getHeight() - aShiftTop);
                int firstRow = Math.max(0, aRect.top / aRowHeight);
                // The last row is rounded up so a partly visible row counts and is clamped to
                // rowCount; e.g. bottom 1050 with rows of 100 gives 10 + 1 = 11.
                int lastRow = Math.min((aRect.bottom / aRowHeight) + ((aRect.bottom % aRowHeight) != 0 ? 1 : 0), aData.rowCount);

                // lookup qualified rows
                int top = firstRow * aRowHeight;
                int bottom = top + aRowHeight;
                int i = firstRow;
                while (i < lastRow) {
                    if (aData.rowChannelIds[i] == channelId) {
                        // Drawable bounds are relative to a row (see updateBounds), so the row's
                        // top plus aShiftTop is added to hit the right screen area; several rows
                        // with the same channel each get invalidated.
                        invalidate(rect.left, rect.top + top + aShiftTop, rect.right, rect.bottom + top + aShiftTop);
                    }

                    i++;
                    top = bottom;
                    bottom += aRowHeight;
                }
            }
        }
        // Always delegated, so the default handling runs even when no row matched.
        super.invalidateDrawable(drawable);
    }

    @Override
    protected void updateBounds(Drawable drawable) {
        // Fits the logo into a row with 5dp free above and below and aMargin on each side, centred
        // in both directions.
        int spacing = MetricUtil.dpToPx(5, getContext());
        int imgWidth = drawable.getIntrinsicWidth();
        int imgHeight = drawable.getIntrinsicHeight();
        int areaWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int left = getPaddingLeft() + aMargin;

        areaWidth -= aMargin * 2;

        // The scale factor comes from GraphicUtils.measureScaleDown for the drawable's intrinsic
        // size; the rounded scaled size is then centred in the remaining area.
        float scale = GraphicUtils.measureScaleDown(areaWidth, aRowHeight - (2 * spacing), imgWidth, imgHeight);
        imgWidth = Math.round(imgWidth * scale);
        imgHeight = Math.round(imgHeight * scale);
        left += (int)((areaWidth - imgWidth) / 2f);
        // top is relative to the row's top, not the view; onDraw translates the canvas to each row
        // before drawing the logo.
        int top = (int)((aRowHeight - (2 * spacing) - imgHeight) / 2f + spacing);
        drawable.setBounds(left, top, left + imgWidth, top + imgHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A mismatch between rowCount and the id array would make the row loop index out of range,
        // so nothing is drawn then.
        if (aData == null || ((aData.rowCount != aData.rowChannelIds.length)))
            return;

        canvas.getClipBounds(aRect);
        if (aRect.isEmpty())
            return;

        final int innerWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final int left = getPaddingLeft();

        // The three backgrounds are loaded on every draw and inset 3px left and right and 10px top
        // and bottom within a row-relative frame.
        final Drawable drawableBg = getResources().getDrawable(R.drawable.item_channel_bg);
        drawableBg.setBounds(3, 10, getWidth() - 3, aRowHeight - 10);

        final Drawable drawableBgRed = getResources().getDrawable(R.drawable.item_channel_bg_red);
        drawableBgRed.setBounds(3, 10, getWidth() - 3, aRowHeight - 10);

        final Drawable drawableBgOrange = getResources().getDrawable(R.drawable.item_channel_bg_orange);
        drawableBgOrange.setBounds(3, 10, getWidth() - 3, aRowHeight - 10);


        // Day mode needs both the "channel" extra and a days array other than the shared empty
        // one.
        boolean isChannelIndicator = (((AbstractKlackActivityTablet) getContext()).getIntent().hasExtra("channel") && (aData.days != Helper.EMPTY_INT_ARRAY));

        for (int i = 0; i < aData.rowCount; i++) {
            // Rows whose band, including the divider, lies outside the clip are skipped, which
            // keeps partial redraws from invalidateDrawable cheap.
            if (!aRect.intersects(0, aDividerVerticalCorrection + aShiftTop + (aRowHeight * i), getWidth(), aDividerVerticalCorrection + aDividerHeight + aShiftTop + (aRowHeight * (i + 1))))
                continue;

            // In day mode every row reads index 0 of rowChannelIds, so only a non-empty array is
            // needed; otherwise row i must exist.
            if (!((aData != null) && (aData.rowChannelIds != null) && (aData.rowChannelIds.length > (isChannelIndicator?0:i))))
                continue;

            Channel channel = Session.getChannelById(aData.rowChannelIds[(isChannelIndicator?0:i)]);



            if (aDivider != null) {
                aDivider.setBounds(left, aDividerVerticalCorrection + aShiftTop + (aRowHeight * (i + 1)), left + (innerWidth), aDividerVerticalCorrection + aShiftTop + (aRowHeight * (i + 1)) + aDivider.getIntrinsicHeight());
                aDivider.draw(canvas);
            }


            // The divider is drawn before this check, so rows whose channel is unknown to Session
            // still show their divider.
            if (channel == null) continue;

            if (isChannelIndicator) {
                final int dayStart;
                // Both sides are compared as start-of-day values in epoch seconds, so any time
                // within today matches.
                final int todayStart = CalendarUtil.getStartOfDay((int) (System.currentTimeMillis() / 1000));
                if (((dayStart = CalendarUtil.getStartOfDay(aData.days[i])) == todayStart)) {
                    if (drawableBgRed != null) {
                        canvas.save();
                        canvas.translate(0, aShiftTop + (aRowHeight * i));
                        drawableBgRed.draw(canvas);
                        canvas.restore();
                    }
                } else if ((aScrollTarget != -1) && (dayStart == aScrollTarget)) {
                    if (drawableBgOrange != null) {
                        canvas.save();
                        canvas.translate(0, aShiftTop + (aRowHeight * i));
                        drawableBgOrange.draw(canvas);
                        canvas.restore();
                    }
                } else {
                    if (drawableBg != null) {
                        canvas.save();
                        canvas.translate(0, aShiftTop + (aRowHeight * i));
                        drawableBg.draw(canvas);
                        canvas.restore();
                    }
                }
            } else {
                if (drawableBg != null) {
                    canvas.save();
                    canvas.translate(0, aShiftTop + (aRowHeight * i));
                    drawableBg.draw(canvas);
                    canvas.restore();
                }
            }

            if (isChannelIndicator) {
                final int dayStart = aData.days[i];
                // The day label is laid out each time into aTextLayout, limited to the row minus
                // aMargin on every side.
                aTextLayout = TextLayoutHelper.layout(CalendarUtil.formatDaySelectionAllShort(getContext(), dayStart, null), aTextPaint, getWidth() - (aMargin * 2), aRowHeight - (aMargin * 2), Layout.Alignment.ALIGN_NORMAL, 1, 1, false);
                if (aTextLayout != null) {
                    canvas.save();
                    // The origin moves to half the view's width, and the text block is centred
                    // vertically within row i.
                    canvas.translate(getWidth() / 2f, (i * aRowHeight) + (aRowHeight - aTextLayout.getHeight()) / 2f + aShiftTop);
                    aTextLayout.draw(canvas);
                    canvas.restore();
                }
            } else {
                // Sender-Logo darstellen
                Drawable drawable = getChannelDrawable(channel);
                if (drawable != null) {
                    canvas.save();
                    canvas.translate(0, (i * aRowHeight) + aShiftTop);
                    drawable.draw(canvas);
                    canvas.restore();
                } else if ((channel.getName() != null) && (channel.getName().length() > 0)) {
                    // Sendername darstellen
                    aTextLayout = TextLayoutHelper.layout(channel.getName(), aTextPaint, getWidth() - (aMargin * 2), aRowHeight - (aMargin * 2), Layout.Alignment.ALIGN_NORMAL, 1, 1, false);
                    if (aTextLayout != null) {
                        canvas.save();
                        canvas.translate(getWidth() / 2f, (i * aRowHeight) + (aRowHeight - aTextLayout.getHeight()) / 2f + aShiftTop);
                        aTextLayout.draw(canvas);
                        canvas.restore();
                    }
                }
            }
        }
    }

    @Override
    public void setData(BroadcastDataNG aNewData) {
        // Listeners are swapped only when the data object changes, and only for
        // TYPE_BROADCAST_LIST and TYPE_PROGRAM_BY_DAY data.
        if (aData != aNewData) {
            // Detach old listener
            if ((aData != null) && ((aData.type == BroadcastDataNG.TYPE_BROADCAST_LIST) || (aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_DAY))) {
                aData.removeListener(this);
            }
            // Attach new listener
            if ((aNewData != null) && ((aNewData.type == BroadcastDataNG.TYPE_BROADCAST_LIST) || (aNewData.type == BroadcastDataNG.TYPE_PROGRAM_BY_DAY))) {
                aNewData.addListener(this);
            }

        }
        Intent intent;
        // Without a "channel" extra the indicator shows the new data's day as text; with it, the
        // logo of the channel whose id the extra holds, or none if the id is unknown.
        if (!((intent = ((AbstractKlackActivityTablet) getContext()).getIntent()).hasExtra("channel"))) {
            setChannelIndicator(aNewData.day);
        } else {
            setChannelIndicator(getChannelDrawable(intent.getShortExtra("channel", (short) -1)));
        }

        // The superclass receives the data only after listeners and indicator are updated.
        super.setData(aNewData);
    }

    public void onBroadcastDataStart(BroadcastDataNG aData) {}

    /**
     * Only updates for the currently shown data trigger a redraw; postInvalidate may be called
     * from any thread.
     */
    public void onBroadcastDataUpdate(BroadcastDataNG aData) {
        if (this.aData == aData) {
            postInvalidate();
        }
    }

    public void onBroadcastDataDone(BroadcastDataNG data) {}

    public void onBroadcastDataFailed(BroadcastDataNG data, String reason) {}

    @Override
    protected void onClickAt(PointF pointF) {
        if (((AbstractKlackActivityTablet) getContext()).getIntent().hasExtra("channel")) {
            // Row index from touch y plus scroll minus aShiftTop; e.g. y 130, scrollY 400,
            // aShiftTop 30 with 100px rows give 500 / 100 = 5. Java division truncates toward
            // zero, so points up to one row above the first row still give 0.
            int i = ((int) pointF.y + getScrollY() - aShiftTop) / aRowHeight;
            if ((i >= 0) && (aData != null) && ((aData.days != Helper.EMPTY_INT_ARRAY) && (aData.days.length > i))) {
                // Choosing a day shows it in the indicator, removes the "channel" extra so later
                // draws and clicks use channel mode, and reports the day in milliseconds.
                setChannelIndicator(aData.days[i]);
                ((AbstractKlackActivityTablet) getContext()).getIntent().removeExtra("channel");
                ((AbstractKlackActivityTablet) getContext()).onTimeSelected((aData.days[i]) * 1000L);
            }
        } else {
            Channel channel = getRowElement(pointF);
            if (channel != null) {
                ((AbstractKlackActivityTablet) getContext()).onChannelSelected(channel);
            }
        }

    }

    /**
     * Liefert den Sender, auf dessen Bereich am übergebenen PointF liegt.
     *
     * @param aPosition Position innerhalb der View.
     * @return der Sender, über dessen Bereich die Position zeigt. null, wenn kein Bereich in der Position liegt.
     */
    protected Channel getRowElement(PointF aPosition) {
        // Uses the same row arithmetic as onClickAt; positions past rowCount give null.
        final int pos = ((int) aPosition.y + getScrollY() - aShiftTop) / aRowHeight;
        if ((pos < 0) || (aData == null) || (aData.rowCount <= pos)) {
            return null;
        }
        return Session.getChannelById(aData.rowChannelIds[pos]);
    }

    private void setChannelIndicator(int day) {
        // Both overloads look up the same sibling indicator; this one hides the image and shows
        // the formatted day, and a missing indicator or child is silently skipped.
        View channelIndicatorView = ViewUtil.findSiblingViewById(this, R.id.rasterBroadcastViewIndicator);
        if (channelIndicatorView != null) {
            ScaleFitImageView indicatorImage = (ScaleFitImageView) channelIndicatorView.findViewById(R.id.rasterBroadcastViewIndicatorImage);
            if (indicatorImage != null) {
                indicatorImage.setVisibility(View.GONE);
            }
            TextView indicatorText = (TextView) channelIndicatorView.findViewById(R.id.rasterBroadcastViewIndicatorText);
            if (indicatorText != null) {
                indicatorText.setText(CalendarUtil.formatDaySelectionAllShort(getContext(), day, null));
                indicatorText.setVisibility(View.VISIBLE);
            }
            channelIndicatorView.setSelected(true);
        }
    }

    /**
     * The counterpart shows the given logo and hides the text; a null drawable still makes the
     * image view visible.
     */
    private void setChannelIndicator(Drawable drawable) {
        View channelIndicatorView = ViewUtil.findSiblingViewById(this, R.id.rasterBroadcastViewIndicator);
        if (channelIndicatorView != null) {
            ScaleFitImageView indicatorImage = (ScaleFitImageView) channelIndicatorView.findViewById(R.id.rasterBroadcastViewIndicatorImage);
            if (indicatorImage != null) {
                indicatorImage.setImageDrawable(drawable);
                indicatorImage.setVisibility(View.VISIBLE);
            }
            TextView indicatorText = (TextView) channelIndicatorView.findViewById(R.id.rasterBroadcastViewIndicatorText);
            if (indicatorText != null) {
                indicatorText.setVisibility(View.GONE);
            }
            channelIndicatorView.setSelected(true);
        }
    }

    private Drawable getChannelDrawable(short channelId) {
        Channel channel = Session.getChannelById(channelId);
        // null when Session knows no channel for the id, which the indicator accepts as an empty
        // image.
        if (channel != null) return channel.getDrawable(getContext());
        return null;
    }

    @Override
    protected void updateGlobalScaledValues() {
        // Order matters: the superclass values come first, then the parameters are set for the
        // scaled case, then drawables are invalidated so they pick up the new values.
        super.updateGlobalScaledValues();

        setGlobalParams(getContext(), true);

        invalidateDrawables();
    }

    @Override
    protected int getScrollMaxX() {
        return 0;
    }

}
