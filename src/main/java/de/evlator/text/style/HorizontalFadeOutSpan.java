package de.evlator.text.style;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.TextPaint;
import android.text.style.CharacterStyle;

/**
 * CharacterStyle which implements a horizontal gradient based foreground color for
 * characters in the marked text section, fading the color out to full transparency.
 */
public class HorizontalFadeOutSpan
        extends CharacterStyle {


    private Shader aShader;


    public HorizontalFadeOutSpan (final int color, final float width, final float offset) {
        // Masking with 0x00FFFFFF keeps the RGB and zeroes alpha, so 0xFF336699 fades to
        // 0x00336699. CLAMP keeps the full color before offset and full transparency beyond offset
        // + width.
        this.aShader = new LinearGradient(offset, 0, offset + width, 0, color, color & 0x00FFFFFF, Shader.TileMode.CLAMP);
    }

    @Override
    public void updateDrawState (final TextPaint tp) {
        tp.setShader(this.aShader);
    }
}
