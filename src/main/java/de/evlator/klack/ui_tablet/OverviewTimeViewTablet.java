/*
 * Draws the horizontal time ruler above the program grid: hour labels with large ticks, half-hour
 * labels with small ticks, tiny ticks at :15 and :45, a baseline, and, outside channel mode, a
 * thin marker at the current time. initialize, called from both constructors, converts the tick
 * sizes from dp to pixels, builds the paints, applies styled colours and the theme font, then
 * applies scaling. Each marker kind is drawn in its own pass that shifts the canvas by a fraction
 * of aColumnWidth and draws only the columns inside the clip. Scrolling is horizontal only, over
 * the day's width.
 */
package de.evlator.klack.ui_tablet;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;

import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.klack.app.AbstractKlackActivityTablet;
import de.evlator.ui.util.AttributeSetHelper;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.TypefaceCache;
import de.jalvevia.R;

import java.util.Calendar;
import java.util.Locale;

public class OverviewTimeViewTablet extends AbstractTimeViewTablet {
    private   int    aThumbSmallWidth;
    private   int    aThumbSmallSpacing;
    private   float  aThumbTinyHeight;
    private   float  aThumbTinyWidth;
    /**
     * Paint for the current-time marker; its default colour resource can be overridden by the
     * timeViewOverlayEndColor attribute.
     */
    private   Paint  mPaintOverlayEnd;

    public OverviewTimeViewTablet(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(attrs);
    }

    public OverviewTimeViewTablet(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs);
    }

    private void initialize(AttributeSet attrs) {
        // DP werte in Pixel umrechnen
        aThumbWidth = MetricUtil.dpToPx(3, getContext());
        aThumbSmallWidth = MetricUtil.dpToPx(2, getContext());
        aThumbLargeHeight = MetricUtil.dpToPx(14, getContext());
        aThumbSmallHeight = MetricUtil.dpToPx(10, getContext());
        aThumbSpacing = MetricUtil.dpToPx(5, getContext());
        aThumbSmallSpacing = MetricUtil.dpToPx(4, getContext());
        aThumbTinyHeight = MetricUtil.dpToPx(6, getContext());
        aThumbTinyWidth = MetricUtil.dpToPx(1, getContext());

        // An empty or missing theme font name falls back to the default bold and normal typefaces
        // below.
        final String FONT_NAME = getResources().getString(R.string.themeFont);

        aTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        aTextPaint.setTextSize(MetricUtil.dpToPx(12f, getContext()));
        aTextPaint.setColor(Color.WHITE);

        mPaintOverlayEnd    = new Paint();
        mPaintOverlayEnd.setColor(getResources().getColor(R.color.tele_red_01));

        if (attrs != null) {
            AttributeSetHelper attributes = new AttributeSetHelper();
            attributes.add(android.R.attr.textColor);
            attributes.add(R.attr.timeViewOverlayEndColor);
            // Indices come from attributes.indexOf, so the order of the add calls doesn't matter;
            // the defaults are the colours already set.
            TypedArray a = attributes.obtainStyledAttributes(getContext(), attrs);
            aTextPaint.setColor(a.getColor(attributes.indexOf(android.R.attr.textColor), aTextPaint.getColor()));
            mPaintOverlayEnd.setColor(a.getColor(attributes.indexOf(R.attr.timeViewOverlayEndColor), mPaintOverlayEnd.getColor()));

            a.recycle();
        }

        if ((FONT_NAME != null) && (FONT_NAME.length() > 0)) {
            aTextPaint.setTypeface(TypefaceCache.getAssetTypeface(getContext(), FONT_NAME, Typeface.BOLD));
            aTextSmallPaint.setTypeface(TypefaceCache.getAssetTypeface(getContext(), FONT_NAME, Typeface.NORMAL));
        } else {
            aTextPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            aTextSmallPaint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }

        // The unscaled size is kept after the text size and typeface are set and before any
        // scaling runs.
        aDefaultTextSize = aTextPaint.getTextSize();

        if (aGlobalScaleAware) {
            updateGlobalScaledValues();
        } else {
            setGlobalParams(getContext(), false);
        }
    }

    protected int getScrollMaxX() {
        // e.g. a day 2400px wide with both shifts at 40 and a view 1000px wide can scroll 2400 +
        // 80 - 1000 = 1480px.
        return getDayWidth() + aShiftLeft + aShiftRight - getWidth();
    }

    protected int getScrollMaxY() {
        return 0;
    }
    /***
     * Vertikales Scrollen ist nicht möglich, deshalb wird y immer resettet.
     */
    @Override
    public void scrollTo(int x, int y) {
        // y is forced to 0, matching getScrollMaxY returning 0.
        super.scrollTo(x, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Beginn der ersten vollen Stunde des Tages
        long timestamp = getDay() * 1000L;
        // Milliseconds are truncated to a whole hour of epoch time; all markers are offsets from
        // this value.
        timestamp = timestamp - (timestamp % (60 * 60 * 1000));

        // Labels are read from the calendar BroadcastFactoryNG supplies, not the device's default
        // one.
        Calendar calendar = BroadcastFactoryNG.getRemoteCalendar();

        // Volle Stunden (Zeitmarker) darstellen
        canvas.save();
        // The four passes place a time t at x = aShiftLeft + (t - timestamp - 30min) / 1h *
        // aColumnWidth; e.g. with 200px columns and aShiftLeft 40, :00 lies at -60, :15 at -10,
        // :30 at 40, :45 at 90 and the next :00 at 140.
        canvas.translate((-aColumnWidth / 2f) + aShiftLeft, 0);
        canvas.getClipBounds(aRect);
        // The clip is read after the translate, so it is in shifted coordinates; the range runs
        // two columns past the right edge so partly visible labels are still drawn.
        int i = aRect.left / aColumnWidth;
        int ll = (aRect.right / aColumnWidth) + 2;
        while (i < ll) {
            calendar.setTimeInMillis(timestamp + (i * 60 * 60 * 1000L));
            // Hours are unpadded and minutes two-digit, e.g. "7:00".
            String text = String.format(Locale.GERMAN, "%d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            aTextPaint.getTextBounds(text, 0, text.length(), aTextBounds);

            // The label is centred on its tick; subtracting aTextBounds.top turns the desired top
            // into a baseline, so the text ends aThumbSpacing above the large tick, which rests on
            // the bottom padding.
            canvas.drawText(text, (i * aColumnWidth) - (aTextBounds.width() / 2f) - aTextBounds.left, -aTextBounds.top + getHeight() - aThumbLargeHeight - aThumbSpacing - aTextBounds.height() - getPaddingBottom(), aTextPaint);

            canvas.save();
            canvas.translate((i * aColumnWidth) - (aThumbWidth / 2f), getHeight() - aThumbLargeHeight - getPaddingBottom());
            // Each tick is a clipped rectangle filled with drawColor in the label's colour.
            canvas.clipRect(0, 0, aThumbWidth, aThumbLargeHeight);
            canvas.drawColor(aTextPaint.getColor());
            canvas.restore();
            i++;
        }
        canvas.restore();

        // Viertelstunden-Marker (:15)
        canvas.save();
        canvas.translate((-aColumnWidth / 4f) + aShiftLeft, 0);
        canvas.getClipBounds(aRect);
        i = aRect.left / aColumnWidth;
        ll = (aRect.right / aColumnWidth) + 2;
        while (i < ll) {
            calendar.setTimeInMillis(timestamp + (i * 60 * 60 * 1000L) + (15 * 60 * 1000));
            canvas.save();
            canvas.translate((i * aColumnWidth) - (aThumbTinyWidth / 2f), getHeight() - aThumbTinyHeight - getPaddingBottom());
            canvas.clipRect(0, 0, aThumbTinyWidth, aThumbTinyHeight);
            canvas.drawColor(aTextSmallPaint.getColor());
            canvas.restore();
            i++;
        }
        canvas.restore();

        // Halbstunden
        canvas.save();
        canvas.translate(aShiftLeft, 0);
        canvas.getClipBounds(aRect);
        i = aRect.left / aColumnWidth;
        ll = (aRect.right / aColumnWidth) + 2;
        while (i < ll) {
            // Halbe Stunde nach der vollen Stunde
            calendar.setTimeInMillis(timestamp + (i * 60 * 60 * 1000L) + (30 * 60 * 1000));
            // The minute is read from the calendar, like the hour labels.
            String text = String.format(Locale.GERMAN, "%d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            aTextSmallPaint.getTextBounds(text, 0, text.length(), aTextBounds);

            // Half-hour labels use the small paint and sit aThumbSmallSpacing above the shorter
            // small tick.
            canvas.drawText(text, (i * aColumnWidth) - (aTextBounds.width() / 2f) - aTextBounds.left, -aTextBounds.top + getHeight() - aThumbSmallHeight - aThumbSmallSpacing - aTextBounds.height() - getPaddingBottom(), aTextSmallPaint);

            canvas.save();
            canvas.translate((i * aColumnWidth) - (aThumbSmallWidth / 2f), getHeight() - aThumbSmallHeight - getPaddingBottom());
            canvas.clipRect(0, 0, aThumbSmallWidth, aThumbSmallHeight);
            canvas.drawColor(aTextSmallPaint.getColor());
            canvas.restore();
            i++;
        }
        canvas.restore();

        // Viertelstunden-Marker (:45)
        canvas.save();
        canvas.translate((aColumnWidth / 4) + aShiftLeft, 0);
        canvas.getClipBounds(aRect);
        i = aRect.left / aColumnWidth;
        ll = (aRect.right / aColumnWidth) + 2;
        while (i < ll) {
            calendar.setTimeInMillis(timestamp + (i * 60 * 60 * 1000L) + (45 * 60 * 1000));
            canvas.save();
            canvas.translate((i * aColumnWidth) - (aThumbTinyWidth / 2f), getHeight() - aThumbTinyHeight - getPaddingBottom());
            canvas.clipRect(0, 0, aThumbTinyWidth, aThumbTinyHeight);
            canvas.drawColor(aTextSmallPaint.getColor());
            canvas.restore();
            i++;
        }
        canvas.restore();

        // Grundlinie am unteren Rand
        canvas.save();
        canvas.translate(aShiftLeft, 0);
        canvas.getClipBounds(aRect);
        canvas.save();
        // A strip aThumbSmallWidth high along the bottom of the clip forms the baseline.
        canvas.clipRect(aRect.left, aRect.bottom - aThumbSmallWidth, aRect.right, aRect.bottom - 0);
        canvas.drawColor(aTextSmallPaint.getColor());
        canvas.restore();
        canvas.restore();

        // Markierung der aktuellen Uhrzeit
        if (!((AbstractKlackActivityTablet) getContext()).getIntent().hasExtra("channel")) {

            if (aData != null) {
                // The current time is mapped to remote time in seconds, made relative to aData.day
                // and converted to milliseconds; before the day starts the value is not positive
                // and nothing is drawn.
                long overlayDuration = (BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote((int) (System.currentTimeMillis() / 1000)) - aData.day) * 1000L;

                if (overlayDuration > 0 && mPaintOverlayEnd != null) {
                    // 3600000 / aColumnWidth is milliseconds per pixel, as integer division; e.g.
                    // 200px columns give 18000 ms/px, so 2.5 hours (9000000 ms) lands 500px right
                    // of aShiftLeft.
                    float overlayStop = aShiftLeft + overlayDuration / (3600000L / aColumnWidth);
                    canvas.save();

                    // The clip is a strip 2dp wide ending at the current time, and drawPaint fills
                    // just that strip.
                    canvas.clipRect(overlayStop - (2 * getResources().getDisplayMetrics().density), aRect.top, overlayStop, aRect.bottom);
                    canvas.drawPaint(mPaintOverlayEnd);
                    canvas.restore();
                }
            }
        }
    }

    @Override
    protected void updateGlobalScaledValues() {
        // Scaled parameters are applied after the superclass has updated its own values.
        super.updateGlobalScaledValues();
        setGlobalParams(getContext(), true);
    }
}
