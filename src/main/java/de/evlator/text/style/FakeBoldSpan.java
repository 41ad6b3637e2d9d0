package de.evlator.text.style;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws the text emboldened by the paint (fake bold), for fonts without a bold face.
 */
public class FakeBoldSpan
extends MetricAffectingSpan {

    @Override
    public void updateMeasureState (final TextPaint tp) {
        tp.setFakeBoldText(true);
    }

    @Override
    public void updateDrawState (final TextPaint tp) {
        tp.setFakeBoldText(true);
    }
}
