/*
 * Draws a horizontal time ruler in which aColumnWidth pixels stand for one hour; vertical
 * scrolling is pinned at 0. Each draw paints hour labels with large ticks, quarter-hour tiny
 * ticks, half-hour small labels with small ticks, three-quarter tiny ticks and a bottom baseline,
 * each in its own translated pass over the visible columns. Outside the "channel" intent mode it
 * also paints a thin end-marker line at the point where the current remote time lies past
 * aData.day. The constructor builds the paints from defaults, then styled attributes, then sizes
 * and the theme font.
 */
package de.evlator.klack.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;

import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.klack.app.AbstractKlackActivityPhone;
import de.evlator.klack.app.ProgramActivityPhone;
import de.evlator.ui.util.AttributeSetHelper;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.TypefaceCache;
import de.jalvevia.R;

import java.util.Calendar;
import java.util.Locale;

public class OverviewTimeViewPhone extends AbstractTimeViewPhone {

    /**
     * In dp; converted to pixels when the text paint is set up.
     */
    private static final float DEFAULT_TEXT_SIZE = 12;

    private int aThumbSmallWidth;
    private int aThumbSmallSpacing;
    private float aThumbTinyHeight;
    private float aThumbTinyWidth;

    /**
     * Paints the end-marker line; its colour comes from a color resource unless the
     * timeViewOverlayEndColor attribute overrides it.
     */
    private Paint mPaintOverlayEnd;

    public OverviewTimeViewPhone(Context context) {
        this(context, null);
    }

    public OverviewTimeViewPhone(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.scrollViewStyle);
    }

    public OverviewTimeViewPhone(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        aTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        aTextPaint.setTextSize(MetricUtil.dpToPx(DEFAULT_TEXT_SIZE, getContext()));
        aTextPaint.setColor(android.graphics.Color.WHITE);

        mPaintOverlayEnd = new Paint();
        mPaintOverlayEnd.setColor(context.getResources().getColor(R.color.tele_red_01));

        // Each attribute falls back to the paint's current colour, so missing attributes keep the
        // defaults; the TypedArray is recycled afterwards.
        if(attrs != null) {
            final AttributeSetHelper helper = new AttributeSetHelper();
            helper.add(android.R.attr.textColor);
            helper.add(R.attr.timeViewOverlayEndColor);

            final TypedArray a = helper.obtainStyledAttributes(getContext(), attrs);
            aTextPaint.setColor(a.getColor(helper.indexOf(android.R.attr.textColor), aTextPaint.getColor()));
            mPaintOverlayEnd.setColor(a.getColor(helper.indexOf(R.attr.timeViewOverlayEndColor), mPaintOverlayEnd.getColor()));
            a.recycle();
        }

        // Copied after the attributes are read, so the small paint inherits the text colour; e.g.
        // 24px text gives 18px.
        aTextSmallPaint = new TextPaint(aTextPaint);
        aTextSmallPaint.setTextSize(aTextSmallPaint.getTextSize() * 0.75f);
        aThumbWidth = MetricUtil.dpToPx(3, getContext());
        aThumbSmallWidth = MetricUtil.dpToPx(2, getContext());
        aThumbLargeHeight = MetricUtil.dpToPx(14, getContext());
        aThumbSmallHeight = MetricUtil.dpToPx(10, getContext());
        aThumbSpacing = MetricUtil.dpToPx(5, getContext());
        aThumbSmallSpacing = MetricUtil.dpToPx(4, getContext());
        aThumbTinyHeight = MetricUtil.dpToPx(6, getContext());
        aThumbTinyWidth = MetricUtil.dpToPx(1, getContext());
        // An empty theme font string falls back to the system default typeface.
        final String font = getResources().getString(R.string.themeFont);
        if(font != null && font.length() > 0) {
            final Typeface custom = TypefaceCache.getAssetTypeface(getContext(), font, Typeface.NORMAL);
            aTextPaint.setTypeface(custom);
            aTextSmallPaint.setTypeface(custom);
        } else {
            Typeface custom = Typeface.defaultFromStyle(Typeface.NORMAL);
            aTextPaint.setTypeface(custom);
            aTextSmallPaint.setTypeface(custom);
        }
        // Recorded after the paint is fully configured.
        aDefaultTextSize = aTextPaint.getTextSize();
        if(aGlobalScaleAware) { updateGlobalScaledValues(); }
        else {
            setGlobalParams(context, false);
        }
    }

    @Override
    protected int getScrollMaxX() {
        // A day's width plus both side shifts, minus the view width.
        return getDayWidth() + aShiftLeft + aShiftRight - getWidth();
    }

    @Override
    protected int getScrollMaxY() {
        return 0;
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // round the day start down to the full hour
        long day = getDay() * 1000L;
        // getDay is in seconds; e.g. 5400 s becomes 5,400,000 ms, and taking off the remainder of
        // 1,800,000 gives 3,600,000, the full hour.
        day = day - (day % 3600000L);

        String text;
        int w, h;
        final Calendar calendar = BroadcastFactoryNG.getRemoteCalendar();

        canvas.save();
        // Hour i sits at i*aColumnWidth, shifted half a column left plus aShiftLeft; the clip read
        // after translating gives the column range in these coordinates.
        canvas.translate(-aColumnWidth / 2f + aShiftLeft, 0);

        canvas.getClipBounds(aRect);

        int i, j;

        // From the first partly visible column to two past the right edge; e.g. clip 0..700 with
        // 200px columns gives i = 0..4.
        for(i = aRect.left / aColumnWidth, j = aRect.right / aColumnWidth + 2; i < j; i++) {
            calendar.setTimeInMillis(day + 3600000L * i);
            text = String.format(Locale.GERMAN, "%d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            aTextPaint.getTextBounds(text, 0, text.length(), aTextBounds);
            w = aTextBounds.width();
            h = aTextBounds.height();
            // Centres the label on the tick and puts its bottom aThumbSpacing above the tick;
            // -aTextBounds.top turns the box top into a baseline offset.
            canvas.drawText(text, i * aColumnWidth - w / 2f - aTextBounds.left, -aTextBounds.top + getHeight() - aThumbLargeHeight - aThumbSpacing - h - getPaddingBottom(), aTextPaint);
            canvas.save();
            canvas.translate(i * aColumnWidth - aThumbWidth / 2f, getHeight() - aThumbLargeHeight - getPaddingBottom());
            // Each tick is a clipped rectangle filled with the paint colour.
            canvas.clipRect(0, 0, aThumbWidth, aThumbLargeHeight);
            canvas.drawColor(aTextPaint.getColor());
            canvas.restore();
        }

        canvas.restore();

        canvas.save();
        // Offset a quarter column left of the half-hour position, which puts these ticks a quarter
        // hour after each hour tick.
        canvas.translate(-aColumnWidth / 4f + aShiftLeft, 0);

        canvas.getClipBounds(aRect);

        for(i = aRect.left / aColumnWidth, j = aRect.right / aColumnWidth + 2; i < j; i++) {
            calendar.setTimeInMillis(day + 3600000L * i + 900000L);
            canvas.save();
            canvas.translate(i * aColumnWidth - aThumbTinyWidth / 2f, getHeight() - aThumbTinyHeight - getPaddingBottom());
            canvas.clipRect(0, 0, aThumbTinyWidth, aThumbTinyHeight);
            canvas.drawColor(aTextSmallPaint.getColor());
            canvas.restore();
        }

        canvas.restore();

        canvas.save();
        // With no half-column offset, this pass lands midway between hour ticks, on the half
        // hours.
        canvas.translate(aShiftLeft, 0);

        canvas.getClipBounds(aRect);

        for(i = aRect.left / aColumnWidth, j = aRect.right / aColumnWidth + 2; i < j; i++) {
            calendar.setTimeInMillis(day + 3600000L * i + 1800000L);
            // The minute is read from the calendar, like the hour labels.
            text = String.format(Locale.GERMAN, "%d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            aTextSmallPaint.getTextBounds(text, 0, text.length(), aTextBounds);
            w = aTextBounds.width();
            h = aTextBounds.height();
            canvas.drawText(text, i * aColumnWidth - w / 2f - aTextBounds.left, -aTextBounds.top + getHeight() - aThumbSmallHeight - aThumbSmallSpacing - h - getPaddingBottom(), aTextSmallPaint);
            canvas.save();
            canvas.translate(i * aColumnWidth - aThumbSmallWidth / 2f, getHeight() - aThumbSmallHeight - getPaddingBottom());
            canvas.clipRect(0, 0, aThumbSmallWidth, aThumbSmallHeight);
            canvas.drawColor(aTextSmallPaint.getColor());
            canvas.restore();
        }

        canvas.restore();

        canvas.save();
        // A quarter column right of the half hour, giving the three-quarter ticks.
        canvas.translate(aColumnWidth / 4 + aShiftLeft, 0);

        canvas.getClipBounds(aRect);

        for(i = aRect.left / aColumnWidth, j = aRect.right / aColumnWidth + 2; i < j; i++) {
            calendar.setTimeInMillis(day + 3600000L * i + 2700000L);
            canvas.save();
            canvas.translate(i * aColumnWidth - aThumbTinyWidth / 2f, getHeight() - aThumbTinyHeight - getPaddingBottom());
            canvas.clipRect(0, 0, aThumbTinyWidth, aThumbTinyHeight);
            canvas.drawColor(aTextSmallPaint.getColor());
            canvas.restore();
        }

        canvas.restore();


        canvas.save();
        canvas.translate(aShiftLeft, 0);

        canvas.getClipBounds(aRect);
        canvas.save();
        // Baseline along the bottom of the clip, aThumbSmallWidth thick.
        canvas.clipRect(aRect.left, aRect.bottom - aThumbSmallWidth, aRect.right, aRect.bottom);
        canvas.drawColor(aTextSmallPaint.getColor());
        canvas.restore();

        canvas.restore();

        // The marker appears only outside channel mode and only when data is bound.
        final boolean showEndMarker = !((AbstractKlackActivityPhone)getContext()).getIntent().hasExtra("channel") && this.aData != null;
        if(showEndMarker) {
            final int timeCur = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote((int)(System.currentTimeMillis() / 1000));
            final int timeMax = this.aData.day;
            // Current time mapped to the remote zone minus aData.day, both in seconds, converted
            // to milliseconds.
            final long diff = (long)(timeCur - timeMax) * 1000;
            if(diff > 0 && mPaintOverlayEnd != null) {
                // Milliseconds per pixel is 3600000 / aColumnWidth; e.g. 200px columns give 18000,
                // so 90 minutes (5,400,000 ms) is 300px plus aShiftLeft.
                float xOverlayEnd = diff / (3600000L / aColumnWidth) + aShiftLeft;
                canvas.save();
                // One density unit wide, ending at the marker x, spanning the last clip's height.
                canvas.clipRect(xOverlayEnd - getResources().getDisplayMetrics().density, aRect.top, xOverlayEnd, aRect.bottom);
                canvas.drawPaint(mPaintOverlayEnd);
                canvas.restore();
            }
        }
    }

    @Override
    protected void onClickAt(PointF position) {
        // A tap only leaves full-screen mode; the context must be a ProgramActivityPhone.
        if(((ProgramActivityPhone)getContext()).isFullScreen()) { ((ProgramActivityPhone)getContext()).doNormalScreen(); }
    }

    @Override
    protected void updateGlobalScaledValues() {
        super.updateGlobalScaledValues();
        // Re-applies the params with scaling after the superclass has updated its values.
        setGlobalParams(getContext(), true);
    }
}
