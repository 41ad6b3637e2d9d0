package de.evlator.text.style;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Measures and draws the text with the given paint. The paint is kept, not copied, so later
 * changes to it show on the next layout or draw.
 */
public class TextPaintSpan
extends MetricAffectingSpan {


    private final TextPaint aPaint;


    public TextPaintSpan (final TextPaint paint) {
        this.aPaint = paint;
    }

    @Override
    public void updateMeasureState (final TextPaint tp) {
        tp.set(this.aPaint);
    }

    @Override
    public void updateDrawState (final TextPaint tp) {
        tp.set(this.aPaint);
    }
}
