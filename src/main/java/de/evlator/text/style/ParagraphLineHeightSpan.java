/*
 * Line height span that sets each line's ascent-to-descent distance to a fixed height, keeping the
 * extra top and bottom gaps.
 */
package de.evlator.text.style;

import android.graphics.Paint;
import android.text.style.LineHeightSpan;

public class ParagraphLineHeightSpan
        implements LineHeightSpan {


    private int aHeight;


    public ParagraphLineHeightSpan (final int height) {
        this.aHeight = height;
    }

    @Override
    public void chooseHeight (final CharSequence text, final int start, final int end, final int spanTop, final int spanBottom, final Paint.FontMetricsInt fm) {
        final int asc = fm.ascent - fm.top;
        // Ascent scales by height over the old ascent-to-descent span; e.g. ascent -20, descent 5,
        // height 50 gives ascent -40, then descent -40+50=10.
        fm.ascent = fm.ascent * this.aHeight / (fm.descent - fm.ascent);
        fm.top = fm.ascent - asc;

        final int desc = fm.bottom - fm.descent;
        fm.descent = fm.ascent + this.aHeight;
        fm.bottom = fm.descent + desc;
    }
}
