/*
 * Span that applies one typeface to the spanned text both when measuring and when drawing, and
 * exposes it through a getter.
 */
package de.evlator.text.style;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class TypefaceSpan
        extends MetricAffectingSpan {


    private Typeface aTypeface;


    public TypefaceSpan (final Typeface typeface) {
        this.aTypeface = typeface;
    }

    /**
     * Setting it at measure time too makes widths come from the same typeface as the drawn glyphs.
     */
    @Override
    public void updateMeasureState (final TextPaint tp) {
        tp.setTypeface(this.aTypeface);
    }

    @Override
    public void updateDrawState (final TextPaint tp) {
        tp.setTypeface(this.aTypeface);
    }

    public Typeface getTypeface () {
        return this.aTypeface;
    }
}
