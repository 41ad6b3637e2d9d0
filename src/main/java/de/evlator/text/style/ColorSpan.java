/*
 * Character span that sets the paint color to the fixed value given at construction each time the
 * spanned text is drawn.
 */
package de.evlator.text.style;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

public class ColorSpan
extends CharacterStyle {


    private int aColor;


    public ColorSpan (final int color) {
        this.aColor = color;
    }

    @Override
    public void updateDrawState (final TextPaint tp) {
        tp.setColor(this.aColor);
    }
}
