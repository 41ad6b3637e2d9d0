/*
 * Draws a vertically scrolling list of rows, one per entry in aData.rowChannelIds, each with a
 * background and either the channel's drawable (or its name) or, when the hosting activity's
 * intent carries a "channel" extra, a day label. In that day mode today's row gets the red
 * background and the aScrollTarget day the orange one. The view registers as listener on list and
 * program-by-day data and repaints when it reports progress. A tap either picks a day, leaves day
 * mode and reports the time to the activity, or reports the tapped channel. A sibling indicator
 * view is kept in step, showing the chosen day as text or the channel as an image.
 */
package de.evlator.klack.ui;

import android.annotation.TargetApi;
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
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.klack.app.AbstractKlackActivityPhone;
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

public class OverviewChannelViewPhone extends AbstractChannelViewPhone implements IBroadcastDataNGListener {

    public OverviewChannelViewPhone(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OverviewChannelViewPhone(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // When scale-aware, updateGlobalScaledValues applies setGlobalParams(..., true) and
        // refreshes the drawables; otherwise only the unscaled params are applied.
        if(aGlobalScaleAware) { updateGlobalScaledValues(); }
        else {
            setGlobalParams(context, false);
        }
    }

    @Override
    protected int getScrollMaxX() {
        // Horizontal scrolling is disabled; scrollTo below also pins x to 0.
        return 0;
    }

    @Override
    protected int getScrollMaxY() {
        // Content height minus view height plus aShiftTop; e.g. 10 items of 100px in a 600px view
        // with aShiftTop 20 gives 1000 - 600 + 20 = 420.
        return getItemCount() * aRowHeight - getHeight() + aShiftTop;
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(0, y);
    }

    @Override
    public void invalidateDrawable(Drawable drawable) {
        // Without data or with empty bounds there is no row to map the drawable to, so only the
        // default handling runs.
        if(aData == null || drawable.getBounds().isEmpty()) {
            super.invalidateDrawable(drawable);
        } else {
            // The drawable's key in aDrawables is the channel id; a drawable not found there
            // causes no row-specific invalidation.
            final int i = aDrawables.indexOfValue(drawable);
            if(i >= 0) {
                final short channelId = aDrawables.keyAt(i);
                final Rect bounds = drawable.getBounds();
                // Visible window in row coordinates: aShiftTop is taken off so that row 0 starts
                // at top 0.
                aRect.set(getScrollX() + aShiftLeft, getScrollY() - aShiftTop, getScrollX() + getWidth() + aShiftLeft, getScrollY() + getHeight() - aShiftTop);
                int row = Math.max(0, aRect.top / aRowHeight);
                // maxRow is exclusive and rounds a partly visible last row up; e.g. row height 100
                // and bottom 730 gives 7 + 1 = 8, capped at rowCount.
                final int maxRow = Math.min(aRect.bottom / aRowHeight + (aRect.bottom % aRowHeight != 0 ? 1 : 0), aData.rowCount);
                // invalidate every visible row showing this channel's drawable
                for (int j = row * aRowHeight, k = j + aRowHeight; row < maxRow; row++, j = k, k += aRowHeight) {
                    if (aData.rowChannelIds[row] == channelId) {
                        // Drawable bounds are row-local (see updateBounds), so they are moved down
                        // by the row's top j plus aShiftTop to get view coordinates.
                        invalidate(bounds.left, bounds.top + j + aShiftTop, bounds.right, bounds.bottom + j + aShiftTop);
                    }
                }
            }
            super.invalidateDrawable(drawable);
        }
    }

    @Override
    protected void updateBounds(Drawable channel) {
        // Fits the drawable into the row less 5dp above and below and aMargin on each side, then
        // centres it; e.g. a 280x50 box and a 200x100 drawable at scale 0.5 gives 100x50 at x =
        // left + aMargin + 90, y = 5dp. The bounds stay row-local; onDraw translates per row.
        final int padding = MetricUtil.dpToPx(5, getContext());
        final int w = channel.getIntrinsicWidth();
        final int h = channel.getIntrinsicHeight();
        final int left = getPaddingLeft();
        final int width = getWidth() - getPaddingLeft() - getPaddingRight();
        final float scale = GraphicUtils.measureScaleDown(width - aMargin * 2, aRowHeight - padding * 2, w, h);
        final int scaleWidth = Math.round(w * scale);
        final int scaleHeight = Math.round(h * scale);
        final int x = left + aMargin + (int)((width - aMargin * 2 - scaleWidth) / 2f);
        final int y = (int)((aRowHeight - padding * 2 - scaleHeight) / 2f + padding);
        channel.setBounds(x, y, x + scaleWidth, y + scaleHeight);
    }

    @TargetApi(16)
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Rows are indexed through rowChannelIds up to rowCount, so drawing stops when the two
        // disagree.
        if(aData == null || aData.rowCount != aData.rowChannelIds.length) { return; }
        canvas.getClipBounds(aRect);
        // The clip bounds are later used to skip rows outside the area being redrawn.
        if(aRect.isEmpty()) { return; }
        AbstractSession.getInstance();
        final int width = getWidth() - getPaddingLeft() - getPaddingRight();
        final int left = getPaddingLeft();
        Drawable bgDrawable = getResources().getDrawable(R.drawable.item_channel_bg);
        // All three backgrounds share row-local bounds inset 3px left and right and 10px top and
        // bottom, and are translated to each row when drawn.
        bgDrawable.setBounds(3, 10, getWidth() - 3, aRowHeight - 10);
        Drawable bgDrawableCurrent = getResources().getDrawable(R.drawable.item_channel_bg_red);
        bgDrawableCurrent.setBounds(3, 10, getWidth() - 3, aRowHeight - 10);

        Drawable bgDrawableNextDay = getResources().getDrawable(R.drawable.item_channel_bg_orange);
        bgDrawableNextDay.setBounds(3, 10, getWidth() - 3, aRowHeight - 10);

        Channel channel;
        // j is a row's top and k its bottom plus divider height, both including
        // aDividerVerticalCorrection and aShiftTop; rows whose band misses the clip are skipped.
        for(int i = 0, j = aDividerVerticalCorrection + aShiftTop, k = j + aRowHeight + aDividerHeight; i < aData.rowCount; i++, j += aRowHeight, k += aRowHeight) {
            if(!aRect.intersects(0, j, getWidth(), k)) { continue; }
            channel = AbstractSession.getChannelById(aData.rowChannelIds[i]);
            if(aDivider != null) {
                // The divider above the first row is drawn once; after that each row draws the
                // divider on its lower edge.
                if(i == 0) {
                    aDivider.setBounds(left, aDividerVerticalCorrection + aShiftTop, width + left, aDividerVerticalCorrection + aShiftTop + aDivider.getIntrinsicHeight());
                    aDivider.draw(canvas);
                }
                aDivider.setBounds(left, aDividerVerticalCorrection + aShiftTop + aRowHeight * (i + 1), width + left, aRowHeight * (i + 1) + aDivider.getIntrinsicHeight() + aDividerVerticalCorrection + aShiftTop);
                aDivider.draw(canvas);
            }
            if(channel != null) {
                // Day mode: the intent carries "channel" and aData.days is not the shared empty
                // array, so row i stands for the day aData.days[i] in seconds.
                boolean isDateScrollSelect = ((AbstractKlackActivityPhone)getContext()).getIntent().hasExtra("channel") && aData.days != Helper.EMPTY_INT_ARRAY;
                if(isDateScrollSelect) {
                    int day = aData.days[i];
                    day = CalendarUtil.getStartOfDay(day);
                    // Today is found by normalising both the row's day and the current time in
                    // seconds to the start of the day.
                    if(day == CalendarUtil.getStartOfDay((int)(System.currentTimeMillis() / 1000))) {
                        if(bgDrawableCurrent != null) {
                            canvas.save();
                            canvas.translate(0, aShiftTop + aRowHeight * i);
                            bgDrawableCurrent.draw(canvas);
                            canvas.restore();
                        }
                    } else if(aScrollTarget != -1 && day == aScrollTarget) {
                        if(bgDrawableNextDay != null) {
                            canvas.save();
                            canvas.translate(0, aShiftTop + aRowHeight * i);
                            bgDrawableNextDay.draw(canvas);
                            canvas.restore();
                        }

                    } else if(bgDrawable != null) {
                        canvas.save();
                        canvas.translate(0, aShiftTop + aRowHeight * i);
                        bgDrawable.draw(canvas);
                        canvas.restore();
                    }
                } else {
                    if(bgDrawable != null) {
                        canvas.save();
                        canvas.translate(0, aShiftTop + aRowHeight * i);
                        bgDrawable.draw(canvas);
                        canvas.restore();
                    }
                }
                boolean showDateInsteadOfProgram = isDateScrollSelect;
                if(showDateInsteadOfProgram) {
                    final int day = aData.days[i];
                    // The label is placed at half the view width, and vertically its layout height
                    // is centred in the row.
                    aTextLayout = TextLayoutHelper.layout(CalendarUtil.formatDaySelectionAllShort(getContext(), day, null), aTextPaint, getWidth() - aMargin * 2, aRowHeight - aMargin * 2, Layout.Alignment.ALIGN_NORMAL, 1, 1, false);
                    if(aTextLayout != null) {
                        canvas.save();
                        canvas.translate(getWidth() / 2f, i * aRowHeight + (aRowHeight - aTextLayout.getHeight()) / 2f + aShiftTop);
                        aTextLayout.draw(canvas);
                        canvas.restore();
                    }
                } else {
                    // The channel's drawable is preferred; a non-empty channel name is the text
                    // fallback.
                    final Drawable channelDrawable = getChannelDrawable(channel);
                    if(channelDrawable != null) {
                        canvas.save();
                        canvas.translate(0, i * aRowHeight + aShiftTop);
                        channelDrawable.draw(canvas);
                        canvas.restore();
                    } else {
                        if(channel.getName() != null && channel.getName().length() > 0) {
                            aTextLayout = TextLayoutHelper.layout(channel.getName(), aTextPaint, getWidth() - aMargin * 2, aRowHeight - aMargin * 2, Layout.Alignment.ALIGN_NORMAL, 1, 1, false);
                        if(aTextLayout != null) {
                                canvas.save();
                                canvas.translate(getWidth() / 2f, i * aRowHeight + (aRowHeight - aTextLayout.getHeight()) / 2f + aShiftTop);
                                aTextLayout.draw(canvas);
                                canvas.restore();
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void setData(BroadcastDataNG data) {
        // Listeners are swapped only when the data object changes, and only list and
        // program-by-day data are listened to, so other types never trigger the update callbacks.
        if(aData != data) {
            if(aData != null && (aData.type == BroadcastDataNG.TYPE_BROADCAST_LIST || aData.type == BroadcastDataNG.TYPE_PROGRAM_BY_DAY)) { aData.removeListener(this); }
            if(data != null && (data.type == BroadcastDataNG.TYPE_BROADCAST_LIST || data.type == BroadcastDataNG.TYPE_PROGRAM_BY_DAY)) { data.addListener(this); }
        }
        final Intent intent = ((AbstractKlackActivityPhone)getContext()).getIntent();
        // Outside day mode the indicator shows data.day as text; in day mode it shows the drawable
        // of the channel from the extra, and with an unknown id it gets a null drawable.
        if(!intent.hasExtra("channel") && data != null) {
            setChannelIndicator(data.day);
        } else {
            setChannelIndicator(getChannelDrawable(intent.getShortExtra("channel", (short)-1)));
        }
        // The superclass is given the data only after the listener and indicator are updated.
        super.setData(data);
    }

    @Override
    public void onBroadcastDataStart(BroadcastDataNG data) {
    }

    @Override
    public void onBroadcastDataUpdate(BroadcastDataNG data) {
        // postInvalidate queues the repaint, so it works from whichever thread calls the listener.
        if(aData == data) { postInvalidate(); }
    }

    @Override
    public void onBroadcastDataDone(BroadcastDataNG data) {
        if(aData == data) { postInvalidate(); }
    }

    @Override
    public void onBroadcastDataFailed(BroadcastDataNG data, String reason) {
    }

    @Override
    protected void onClickAt(PointF point) {
        final Intent intent = ((AbstractKlackActivityPhone)getContext()).getIntent();
        if(intent.hasExtra("channel")) {
            // Row from tap y plus the vertical scroll offset, in whole row heights.
            final int row = ((int)point.y + getScrollY()) / aRowHeight;
            if(row >= 0 && aData != null && aData.days != Helper.EMPTY_INT_ARRAY && aData.days.length > row) {
                // Removing the extra ends day mode for later draws and setData calls; the day in
                // seconds is passed to onTimeSelected as milliseconds.
                setChannelIndicator(aData.days[row]);
                ((AbstractKlackActivityPhone)getContext()).getIntent().removeExtra("channel");
                ((AbstractKlackActivityPhone)getContext()).onTimeSelected((long)aData.days[row] * 1000);
            }
        } else {
            final Channel channel = getRowElement(point);
            if(channel != null) {
                ((AbstractKlackActivityPhone)getContext()).onChannelSelected(channel);
            }
        }
    }

    protected Channel getRowElement(PointF point) {
        AbstractSession.getInstance();
        final int row = ((int)point.y + getScrollY()) / aRowHeight;
        // Returns null without data or for a row at or past rowCount.
        if(row >= 0 && aData != null && aData.rowCount > row) { return AbstractSession.getChannelById(aData.rowChannelIds[row]); }
        return null;
    }

    /**
     * Indicator for a day: the image is hidden, the formatted day is shown and the indicator is
     * marked selected.
     */
    private void setChannelIndicator(int day) {
        final View indicator = ViewUtil.findSiblingViewById(this, R.id.rasterBroadcastViewIndicator);
        if(indicator == null) { return; }
        final ScaleFitImageView imageView = (ScaleFitImageView)indicator.findViewById(R.id.rasterBroadcastViewIndicatorImage);
        if(imageView != null) {
            imageView.setVisibility(View.GONE);
        }
        final TextView textView = (TextView)indicator.findViewById(R.id.rasterBroadcastViewIndicatorText);
        if(textView != null) {
            textView.setText(CalendarUtil.formatDaySelectionAllShort(getContext(), day, null));
            textView.setVisibility(View.VISIBLE);
        }
        indicator.setSelected(true);
    }

    /**
     * Indicator for a channel: the reverse of the day variant, showing the drawable and hiding the
     * text.
     */
    private void setChannelIndicator(Drawable channelDrawable) {
        View indicator = ViewUtil.findSiblingViewById(this, R.id.rasterBroadcastViewIndicator);
        if(indicator == null) { return; }
        ScaleFitImageView imageView = (ScaleFitImageView)indicator.findViewById(R.id.rasterBroadcastViewIndicatorImage);
        if(imageView != null) {
            imageView.setImageDrawable(channelDrawable);
            imageView.setVisibility(View.VISIBLE);
        }
        TextView textView = (TextView)indicator.findViewById(R.id.rasterBroadcastViewIndicatorText);
        if(textView != null) { textView.setVisibility(View.GONE); }
        indicator.setSelected(true);
    }

    private Drawable getChannelDrawable(short channelId) {
        // Returns null when no channel has this id, such as the default -1 used in setData.
        final Channel channel = Session.getChannelById(channelId);
        if(channel != null) { return channel.getDrawable(getContext()); }
        return null;
    }

    @Override
    protected void updateGlobalScaledValues() {
        // Params are re-applied with scaling before the drawables are invalidated, so these come
        // after the new values are in place.
        super.updateGlobalScaledValues();
        setGlobalParams(getContext(), true);
        invalidateDrawables();
    }
}
