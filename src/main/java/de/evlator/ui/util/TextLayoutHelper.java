package de.evlator.ui.util;

import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;

import de.evlator.util.Helper;

/**
 * A class for better text layout.
 */
public class TextLayoutHelper {
    
    /** Empty character sequence */
    public static final String EMPTY_SEQ = "";
    /** Hyphen character */
    public static final char HYPHEN = '-';
    /** Soft hyphen character */
    public static final char SOFT_HYPHEN = '\u00ad';
    /** Soft hyphen entity */
    public static final String SOFT_HYPHEN_ENTITY = "&shy;";
    /** Hyphen character sequence */
    public static final String HYPHEN_SEQ = String.valueOf(HYPHEN);
    /**
     * Hyphen plus a space, so the layout can wrap right after the hyphen. Its length of 2 is what
     * offset grows by for each insertion.
     */
    private static final String HYPHEN_NEWLINE_SEQ = HYPHEN_SEQ + " ";
    /** Soft hyphen character sequence */
    public static final String SOFT_HYPHEN_SEQ = String.valueOf(SOFT_HYPHEN);
    /** Ellipsis character */
    public static final char ELLIPSIS = '\u2026';
    /** Ellipsis character sequence */
    public static final String ELLIPSIS_SEQ = String.valueOf(ELLIPSIS);

    /**
     * Returns a layout that fits the given parameters. If no fitting layout can be constructed
     * <code>null</code> is returned.<br />
     * The input sequence is testet for occurrences of the soft hyphen character '\u00ad' and
     * hyphens are inset accordingly depending on where line breaks would occur. If the text does
     * not fit into <code>areaHeight</code> it is shortened and ends with an ellipsis.
     *
     * @param source Text source
     * @param paint Text display paint
     * @param lineWidth Character lines are wrapped at this point
     * @param areaHeight The height the calculated text area must fit in
     * @param alignment Paragraph alignment
     * @param spacingmult Line spacing multiplier extra space that is inserted between lines
     * @param spacingadd Line spacing extra space added to paragraphs
     * @param includepad Always add the padding below the text
     * @return A layout or <code>null</code> whether no fitting layout could be constructed
     */
    public static Layout layout(CharSequence source, TextPaint paint, int lineWidth, int areaHeight, Layout.Alignment alignment, float spacingmult, float spacingadd, boolean includepad) {
        Layout lTextLayout;
    
        // A non-positive width or height yields null before any layout is built.
        if (lineWidth <= 0 || areaHeight <= 0) {
            return null;
        }
        
        int i, j;

        // find all soft hyphens
        int[] nSoftHyphens = Helper.indiciesOf(source, SOFT_HYPHEN);
        // check if soft hyphens were found
        if (nSoftHyphens.length > 0) {
            // we replace soft hyphens by a regular hyphen and a line break
            // where a line would wrap
            // from here on we have to manipulate the CharSequence

            // create a SpannableStringBuilder if not already handed over
            SpannableStringBuilder oBuildText;
            // A SpannableStringBuilder passed in is edited in place: its soft hyphens are removed
            // and "- " is inserted, so the caller's text changes too.
            if (source instanceof SpannableStringBuilder) {
                oBuildText = (SpannableStringBuilder)source;
            } else {
                oBuildText = new SpannableStringBuilder(source);
            }
            // remove all soft hyphens from text
            int offset = 0;
            // Each deletion shifts later characters left by one, so subtracting i gives the
            // position in the shortened text. Example: soft hyphens at 3 and 7 become 3 and 6, and
            // each index then points at the character that followed its soft hyphen.
            for (i = 0; i < nSoftHyphens.length; i++) {
                nSoftHyphens[i] -= i;
                oBuildText.delete(nSoftHyphens[i], nSoftHyphens[i] + 1);
            }
            // drop a soft hyphen that was at the very end of the text
            if (nSoftHyphens[nSoftHyphens.length - 1] + 1 == oBuildText.length()) {
                nSoftHyphens = Helper.resize(nSoftHyphens, nSoftHyphens.length - 1);
            }
            // line1 and line2 are always consecutive lines. Each pass tests whether the head of
            // line2 can move up to line1 behind a hyphen.
            int line1 = 0;
            int line2 = 1;
            CharSequence oHyphenatedLine = null;
            Layout oLayout1 = new StaticLayout(oBuildText, paint, lineWidth, alignment, spacingmult, spacingadd, includepad);
            Layout oLayout2 = null;
            for (i = 0; i < nSoftHyphens.length && line2 < oLayout1.getLineCount(); ++line1, ++line2) {

                // find possible positions of hyphens
                int hyphenLimit = oLayout1.getLineStart(line2);
                int lastHyphenFit = -1;
                // Soft hyphens before the start of line2 lie on line1 or earlier, where breaking
                // would not help. offset adds the characters already inserted ahead of them.
                while (i < nSoftHyphens.length && nSoftHyphens[i] + offset < hyphenLimit) {
                    ++i;
                }
                // A candidate is the text from the start of line1 up to a soft hyphen inside
                // line2, plus the hyphen sequence.
                int lineStart = oLayout1.getLineStart(line1);
                int lineEnd = oLayout1.getLineEnd(line2);
                for (j = i; j < nSoftHyphens.length && nSoftHyphens[j] + offset < lineEnd; ++j) {
                    CharSequence aLine;
                    // One builder is reused because the DynamicLayout made on its first use stays
                    // bound to it and reflows on every replace and append.
                    if (oHyphenatedLine != null) {
                        aLine = oHyphenatedLine;
                        ((SpannableStringBuilder)aLine).replace(0, aLine.length(), oBuildText, lineStart, nSoftHyphens[j] + offset);
                    } else {
                        aLine = new SpannableStringBuilder(oBuildText, lineStart, nSoftHyphens[j] + offset);
                    }
                    // temporarily hyphenate and insert text into new layout
                    ((SpannableStringBuilder)aLine).append(HYPHEN_NEWLINE_SEQ);
                    // the dynamic layout stays bound to this builder
                    oHyphenatedLine = aLine;
                    if (oLayout2 == null) {
                        oLayout2 = new DynamicLayout(aLine, paint, lineWidth, alignment, spacingmult, spacingadd, includepad);
                    }
                    // A single line means the candidate fits the width. Later candidates only
                    // extend it, so the first miss ends the search and lastHyphenFit holds the
                    // furthest fit.
                    if (oLayout2.getLineCount() == 1) {
                        lastHyphenFit = j;
                    } else {
                        break;
                    }
                }
                // Only the furthest fitting soft hyphen of this line pair becomes a visible
                // hyphen; the others stay removed.
                if (lastHyphenFit != -1) {
                    // insert option that fit on previous line into text
                    oBuildText.insert(nSoftHyphens[lastHyphenFit] + offset, HYPHEN_NEWLINE_SEQ);
                    i = lastHyphenFit + 1;
                    // Positions in nSoftHyphens stay relative to the text without insertions, so
                    // offset maps them into the grown text.
                    offset += HYPHEN_NEWLINE_SEQ.length();
                    // rebuild layout
                    oLayout1 = new StaticLayout(oBuildText, paint, lineWidth, alignment, spacingmult, spacingadd, includepad);
                }
            }

            lTextLayout = oLayout1;
        } else {
            lTextLayout = new StaticLayout(source, paint, lineWidth, alignment, spacingmult, spacingadd, includepad);
        }

        // Both branches go through the height check, so a hyphenated layout can still be shortened
        // or become null.
        return ellipsize(lTextLayout, paint, lineWidth, areaHeight, alignment, spacingmult, spacingadd, includepad);
    }
    
    /**
     * Returns the layout unchanged when it fits, and null when not even the first line fits.
     * Otherwise it returns a new layout with no more lines than fit, ending in an ellipsis.
     */
    private static Layout ellipsize(Layout layout, TextPaint paint, int lineWidth, int areaHeight, Layout.Alignment alignment, float spacingmult, float spacingadd, boolean includepad) {
        // if the layout height is smaller than the area height
        // make no evaluation since requirement for the ellipsis is not met
        if (layout.getHeight() <= areaHeight) {
            return layout;
        }
        
        // get the number of lines that fit into the specified area
        int linesThatFit = -1;
        for (int i = 0, n = layout.getLineCount(); i < n; ++i) {
            if (layout.getLineBottom(i) <= areaHeight) {
                linesThatFit = i;
            } else {
                break;
            }
        }
        // The pre-increment turns the index of the last fitting line into a count. Zero means the
        // first line is already too tall.
        if (++linesThatFit == 0) {
            return null;
        }
        
        // set ellipsis at the end of the first line that does not fit
        SpannableStringBuilder oToDisplay;
        // A SpannableStringBuilder behind the layout is shortened in place.
        if (layout.getText() instanceof SpannableStringBuilder) {
            oToDisplay = (SpannableStringBuilder)layout.getText();
        } else {
            oToDisplay = new SpannableStringBuilder(layout.getText());
        }
        // With linesThatFit as a count, getLineEnd(linesThatFit) ends the first line that does not
        // fit. The cut therefore keeps one line more than needed, and the loop below trims it
        // back.
        oToDisplay.delete(layout.getLineEnd(linesThatFit), oToDisplay.length());
        oToDisplay.replace(oToDisplay.length() - 1, oToDisplay.length(), ELLIPSIS_SEQ);
        Layout oCorrectedLayout = new StaticLayout(oToDisplay, paint, lineWidth, alignment, spacingmult, spacingadd, includepad);
        
        // loop until the text with ellipsis fits into the lines
        while (oCorrectedLayout.getLineCount() > linesThatFit) {
            // Replaces the previous ellipsis and the character before it, removing one character
            // net per pass: "abcd…" becomes "abc…".
            oToDisplay.replace(oToDisplay.length() - 2, oToDisplay.length(), ELLIPSIS_SEQ);
            oCorrectedLayout = new StaticLayout(oToDisplay, paint, lineWidth, alignment, spacingmult, spacingadd, includepad);
        }
        
        return oCorrectedLayout;
    }
    
    /**
     * Shortens the given text, wrapped at the given width, to the given amount of lines and ends
     * it with an ellipsis.<br/>
     * This method returns the new text content; when it is applied to a {@code TextView} the
     * ellipsizing of the {@code TextView} should be turned off.
     *
     * @param text The text to ellipsize
     * @param paint The paint that will be used to draw the text on screen
     * @param width The width of the text box (wrapping occurs at this point)
     * @param lines The number of lines to keep
     * @param spacingMultiplier Line spacing multiplier
     * @param spacingAddition Line spacing addition
     * @param includeFontPadding Add top and bottom padding to to line heights
     * @return A shortened character sequence, an empty sequence if the text cannot be shortened
     *         any further or <code>null</code> if <code>lines</code> is not positive
     */
    public static CharSequence ellipsize(CharSequence text, TextPaint paint, int width, int lines, float spacingMultiplier, float spacingAddition, boolean includeFontPadding) {
        // A non-positive line count returns null without building a layout.
        if (lines <= 0) {
            return null;
        }
        
        // create the static layout holding the wrapped lines
        Layout wrappedText = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, spacingMultiplier, spacingAddition, includeFontPadding);
        
        // retrieve the text that matches the requested lines...
        SpannableStringBuilder content = wrappedText.getText() instanceof SpannableStringBuilder ? (SpannableStringBuilder)wrappedText.getText() : new SpannableStringBuilder(wrappedText.getText());
        // Keeps the text through the end of the last requested line, or of the last line if fewer exist.
        content.delete(wrappedText.getLineEnd(Math.min(lines, wrappedText.getLineCount()) - 1), content.length());
        if (wrappedText.getLineCount() > lines) {
            // the text was cut, so it ends with an ellipsis
            content.replace(content.length() - 1, content.length(), ELLIPSIS_SEQ);
        }
        
        // create a new static layout out of retrieved lines
        wrappedText = new StaticLayout(content, paint, width, Layout.Alignment.ALIGN_NORMAL, spacingMultiplier, spacingAddition, includeFontPadding);
        while (wrappedText.getLineCount() > lines) {
            // check for cannot shorten text
            if (content.length() <= 1) {
                return EMPTY_SEQ;
            }
            
            // replace the last two characters with an ellipsis sign
            content.replace(content.length() - 2, content.length(), ELLIPSIS_SEQ);
            
            // create a new static layout out of shortened lines
            wrappedText = new StaticLayout(content, paint, width, Layout.Alignment.ALIGN_NORMAL, spacingMultiplier, spacingAddition, includeFontPadding);
        }
        
        // This is the shortened content itself, ellipsis included.
        return wrappedText.getText();
    }

}
