/*
 * Wraps the platform's dynamic text layout so a laid-out block of text also carries a selected
 * flag, which is fixed at construction and read back through getState.
 */
package de.evlator.ui;

import android.text.TextPaint;

/**
 * Subclass of android.text.DynamicLayout that also holds a selected state
 */
public class DynamicLayout extends android.text.DynamicLayout {
    
    /**
     * Defaults to true, so a layout built with the constructor lacking the flag reports itself as
     * selected.
     */
    private boolean aSelectedState = true;
    
    public DynamicLayout(CharSequence text, TextPaint paint, int width,
            Alignment align, float spacingmult, float spacingadd, boolean includepad) {
        super(text, paint, width, align, spacingmult, spacingadd, includepad);
    }
    
    public DynamicLayout(CharSequence text, TextPaint paint, int width,
            Alignment align, float spacingmult, float spacingadd, boolean includepad, boolean pSelectedState) {
        super(text, paint, width, align, spacingmult, spacingadd, includepad);
        
        aSelectedState = pSelectedState;
    }
    
    public boolean getState() { return aSelectedState; }
    
}
