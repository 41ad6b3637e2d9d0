/*
 * Adapter view base that keeps its own alpha below Honeycomb, applying it by drawing children
 * through a translucent layer, and lets a touch delegate take touch events before default
 * handling.
 */
package de.evlator.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.widget.Adapter;

import de.evlator.ui.util.IViewAlphaBackport;
import de.evlator.ui.util.ViewUtil;

/**
 * AdapterView with alpha support backported to devices before Android 3.0,
 * also dispatching touch events to its touch delegate.
 */
public abstract class AdapterView<T extends Adapter>
        extends android.widget.AdapterView<T>
        implements IViewAlphaBackport {


    /**
     * Used only below Honeycomb; from Honeycomb on the platform's own alpha is read and written
     * instead.
     */
    private float aBackportAlpha = 1f;


    public AdapterView (final Context context) {
        this (context, null);
    }

    public AdapterView (final Context context, final AttributeSet attrs) {
        this (context, attrs, 0);
    }

    public AdapterView (final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        ViewUtil.parseAttributes(this, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent (MotionEvent event) {
        TouchDelegate aDelegate = getTouchDelegate();

        // An event the delegate consumes never reaches the default handling.
        if (aDelegate != null && aDelegate.onTouchEvent(event)) return true;

        return super.onTouchEvent(event);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public float getAlpha () {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return super.getAlpha();
        }

        return this.aBackportAlpha;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void setAlpha (float alpha) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.setAlpha(alpha);

        } else if (this.aBackportAlpha != alpha) {
            this.aBackportAlpha = alpha;
            // onSetAlpha takes 0..255, so 0.5f becomes 127. The view invalidates in any case,
            // so dispatchDraw applies the new alpha.
            onSetAlpha((int) (this.aBackportAlpha * 255));
            invalidate();
        }
    }

    @Override
    protected void dispatchDraw (Canvas canvas) {
        // Below Honeycomb with alpha under 1, children draw into an off-screen layer whose alpha
        // is the field times 255, and restoring to the saved count composites it; at full alpha no
        // layer is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && this.aBackportAlpha < 1f) {
            final int count = canvas.saveLayerAlpha(0, 0, canvas.getWidth(), canvas.getHeight(), (int) (this.aBackportAlpha * 255), Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
            super.dispatchDraw(canvas);
            canvas.restoreToCount(count);

        } else {
            super.dispatchDraw(canvas);
        }
    }
}
