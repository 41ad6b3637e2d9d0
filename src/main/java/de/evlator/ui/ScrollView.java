/*
 * Extends the platform scroll view with four optional behaviours that feed into measuring, drawing
 * or visibility: a pixel cap on width and height, a size given as a percentage of a screen
 * measure, visibility tied to device orientation, and an alpha fallback for releases before
 * Honeycomb. Setters store a value and call requestLayout or invalidate. onMeasure then rewrites
 * the incoming measure specs in two passes, first the pixel cap and then the percentage size,
 * before handing them to the superclass. The percentage result is cached in the temporary fields
 * until one of the largest or smallest setters clears it.
 */
package de.evlator.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;

import de.evlator.ui.util.IViewAlphaBackport;
import de.evlator.ui.util.IViewMaxSize;
import de.evlator.ui.util.IViewOrientationVisibility;
import de.evlator.ui.util.IViewScreenSize;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.ViewUtil;

public class ScrollView extends android.widget.ScrollView implements IViewAlphaBackport, IViewMaxSize, IViewOrientationVisibility, IViewScreenSize
{
    /**
     * Alpha used only below Honeycomb, where getAlpha returns it and dispatchDraw applies it; 1.0
     * means fully opaque.
     */
    private       float aBackportAlpha;
    /**
     * Pixel cap for width, -1 meaning no cap; the setters clamp anything below -1 to -1.
     */
    private       int   aMaxWidth;
    private       int   aMaxHeight;
    /**
     * 0 keeps the view visible in every orientation; otherwise it holds
     * Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE, the only other values
     * setOrientationVisibility accepts.
     */
    private       int   aOrientationVisibility;
    /**
     * Percentages of the screen measures returned by MetricUtil, or -1 when unset; the setters
     * keep a dimension's largest and smallest values exclusive by resetting the other one to -1.
     */
    private       int   aLargestMaxWidth = -1, aLargestMaxHeight = -1;
    private       int   aSmallestMaxWidth = -1, aSmallestMaxHeight = -1;
    /**
     * Cached pixel results of the percentage calculation in onMeasure, -1 meaning not yet
     * computed; only the largest and smallest setters reset them, so the screen measure is read at
     * most once between such calls.
     */
    private       int   aTempMaxWidth = -1, aTempMaxHeight = -1;


    //----------------------------------------------------------------------------------------------
    public ScrollView(final Context pContext, final AttributeSet pAttrs, final int pDefaultStyle)
    {
        super(pContext, pAttrs, pDefaultStyle);

        // Defaults are assigned before ViewUtil.parseAttributes runs, so any value it sets from
        // the XML attributes is not overwritten afterwards.
        aBackportAlpha = 1.0f;
        aMaxWidth = -1;
        aMaxHeight = -1;
        // 0 = in beiden Orientierungen sichtbar
        aOrientationVisibility = 0;

        ViewUtil.parseAttributes(this, pAttrs, pDefaultStyle);
    }

    //----------------------------------------------------------------------------------------------
    public ScrollView(final Context pContext)
    {
        // Delegates to the two-argument constructor, which in turn supplies the platform
        // scrollViewStyle attribute as the default style.
        this(pContext, null);
    }

    //----------------------------------------------------------------------------------------------
    public ScrollView(final Context pContext, final AttributeSet pAttrs)
    {
        this(pContext, pAttrs, android.R.attr.scrollViewStyle);
    }

    /**
     * @see de.evlator.ui.util.IViewMaxSize#getLargestMaxWidth()
     */
    @Override
    public int getLargestMaxWidth()
    {
        return aLargestMaxWidth;
    }

    /**
     * @see de.evlator.ui.util.IViewMaxSize#getLargestMaxHeight()
     */
    @Override
    public int getLargestMaxHeight()
    {
        return aLargestMaxHeight;
    }

    /**
     * @see de.evlator.ui.util.IViewMaxSize#setLargestMaxWidth(int)
     */
    @Override
    public void setLargestMaxWidth(final int pMaxWidth)
    {
        // Negative inputs collapse to -1, so -5 disables the setting just like -1; an unchanged
        // value skips the relayout.
        int lNewMaxWidth = Math.max(-1, pMaxWidth);
        if (aLargestMaxWidth != lNewMaxWidth) {
            aLargestMaxWidth = lNewMaxWidth;
            // Switching to a largest-screen percentage clears the smallest-screen one and the
            // cached pixel width, forcing onMeasure to recompute.
            aSmallestMaxWidth = -1;
            aTempMaxWidth = -1;

            requestLayout();
        }
    }

    /**
     * @see de.evlator.ui.util.IViewMaxSize#setLargestMaxHeight(int)
     */
    @Override
    public void setLargestMaxHeight(final int pMaxHeight)
    {
        int lNewMaxHeight = Math.max(-1, pMaxHeight);
        if (aLargestMaxHeight != lNewMaxHeight) {
            aLargestMaxHeight = lNewMaxHeight;
            aSmallestMaxHeight = -1;
            aTempMaxHeight = -1;

            requestLayout();
        }
    }

    /**
     * @see de.evlator.ui.util.IViewMaxSize#getSmallestMaxWidth()
     */
    @Override
    public int getSmallestMaxWidth()
    {
        return aSmallestMaxWidth;
    }

    /**
     * @see de.evlator.ui.util.IViewMaxSize#getSmallestMaxHeight()
     */
    @Override
    public int getSmallestMaxHeight()
    {
        return aSmallestMaxHeight;
    }

    /**
     * @see de.evlator.ui.util.IViewMaxSize#setSmallestMaxWidth(int)
     */
    @Override
    public void setSmallestMaxWidth(final int pMaxWidth)
    {
        int lNewMaxWidth = Math.max(-1, pMaxWidth);
        if (aSmallestMaxWidth != lNewMaxWidth) {
            aSmallestMaxWidth = lNewMaxWidth;
            // Mirror of the largest setters: even passing -1 here clears the largest value, so
            // both end up unset.
            aLargestMaxWidth = -1;
            aTempMaxWidth = -1;

            requestLayout();
        }
    }

    /**
     * @see de.evlator.ui.util.IViewMaxSize#setSmallestMaxHeight(int)
     */
    @Override
    public void setSmallestMaxHeight(final int pMaxHeight)
    {
        int lNewMaxHeight = Math.max(-1, pMaxHeight);
        if (aSmallestMaxHeight != lNewMaxHeight) {
            aSmallestMaxHeight = lNewMaxHeight;
            aLargestMaxHeight = -1;
            aTempMaxHeight = -1;

            requestLayout();
        }
    }

    /**
     * @see android.widget.ScrollView#onConfigurationChanged(Configuration)
     */
    @Override
    protected void onConfigurationChanged(final Configuration pNewConfig)
    {
        super.onConfigurationChanged(pNewConfig);

        // With 0 the current visibility is left untouched; otherwise the view is shown only when
        // the new orientation equals the stored one.
        if (aOrientationVisibility != 0) {
            if (aOrientationVisibility == pNewConfig.orientation) {
                setVisibility(VISIBLE);
            } else {
                setVisibility(GONE);
            }
        }
    }

    /**
     * @see de.evlator.ui.util.IViewOrientationVisibility#getOrientationVisibility()
     */
    @Override
    public int getOrientationVisibility()
    {
        return aOrientationVisibility;
    }

    /**
     * @see de.evlator.ui.util.IViewOrientationVisibility#setOrientationVisibility(int)
     */
    @Override
    public void setOrientationVisibility(final int pOrientation)
    {
        // Setting the same value again does nothing, even if visibility has been changed elsewhere
        // since.
        if (aOrientationVisibility != pOrientation) {
            if (pOrientation == 0) {
                // immer sichtbar
                setVisibility(VISIBLE);
            } else if ((pOrientation == Configuration.ORIENTATION_LANDSCAPE) || (pOrientation == Configuration.ORIENTATION_PORTRAIT)) {
                // orientierungs abhaengig anzeigen/verstecken
                Configuration lConfiguration = getResources().getConfiguration();
                if (lConfiguration.orientation == pOrientation) {
                    // passende Orientierung
                    setVisibility(VISIBLE);
                } else {
                    // falsche Orientierung
                    setVisibility(GONE);
                }
            } else {
                // ungueltiger Wert
                return;
            }

            // Reached only for 0, portrait or landscape; an unsupported value returns earlier and
            // keeps the previous setting and visibility.
            aOrientationVisibility = pOrientation;
        }
    }

    /**
     * @see de.evlator.ui.util.IViewAlphaBackport#getAlpha()
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public float getAlpha()
    {
        // From API level 11 the platform tracks alpha itself and the backport field is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return super.getAlpha();
        }

        return aBackportAlpha;
    }

    /**
     * @see de.evlator.ui.util.IViewAlphaBackport#setAlpha(float)
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setAlpha(final float pValue)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.setAlpha(pValue);
        } else {
            // Only a change triggers the backport path; setting the same alpha twice does no work.
            if (aBackportAlpha != pValue) {
                aBackportAlpha = pValue;
                // onSetAlpha gets 0..255, truncated: 0.5f gives 127. A redraw is always
                // requested, since dispatchDraw applies the stored alpha.
                onSetAlpha((int) (pValue * 255.0f));
                invalidate();
            }
        }
    }

    /**
     * @see android.widget.ScrollView#dispatchDraw(android.graphics.Canvas)
     */
    @Override
    protected void dispatchDraw(final Canvas pCanvas)
    {
        // At alpha 1.0 or on newer releases the children are drawn directly, without an offscreen
        // layer.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) && (aBackportAlpha < 1.0f)) {
            // Alpha-Backport: Kinder in eine Ebene mit Alpha zeichnen und diese dann auf den Canvas uebertragen
            int lLevel = pCanvas.saveLayerAlpha(0, 0, pCanvas.getWidth(), pCanvas.getHeight(), (int) (aBackportAlpha * 255.0f), Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
            // Children are drawn into the layer saved just above, which covers the whole canvas
            // with alpha aBackportAlpha * 255, e.g. 0.25f gives 63; restoreToCount then composites
            // that layer onto the canvas.
            super.dispatchDraw(pCanvas);
            pCanvas.restoreToCount(lLevel);
        } else {
            super.dispatchDraw(pCanvas);
        }
    }

    /**
     * @see android.widget.ScrollView#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(final int pWidthMeasureSpec, final int pHeightMeasureSpec)
    {
        int lWidthMeasureSpec;
        int lHeightMeasureSpec;

        // An EXACTLY spec is never narrowed, so a parent-imposed size wins over the pixel cap;
        // other modes go through ViewUtil.limitMeasureSpec with the cap.
        if ((aMaxWidth != -1) && (MeasureSpec.getMode(pWidthMeasureSpec) != MeasureSpec.EXACTLY)) {
            // Breite begrenzen
            lWidthMeasureSpec = ViewUtil.limitMeasureSpec(pWidthMeasureSpec, aMaxWidth);
        } else {
            lWidthMeasureSpec = pWidthMeasureSpec;
        }

        if ((aMaxHeight != -1) && (MeasureSpec.getMode(pHeightMeasureSpec) != MeasureSpec.EXACTLY)) {
            // Hoehe begrenzen
            lHeightMeasureSpec = ViewUtil.limitMeasureSpec(pHeightMeasureSpec, aMaxHeight);
        } else {
            lHeightMeasureSpec = pHeightMeasureSpec;
        }

        // Unter Berücksichtigung von largest/smallest
        if ((aSmallestMaxWidth != -1 || aLargestMaxWidth != -1) && (MeasureSpec.getMode(lWidthMeasureSpec) != MeasureSpec.EXACTLY)) {
            // Breite begrenzen
            if(aTempMaxWidth == -1){
                // The percentage is applied once and cached: with a screen measure of 720 and
                // aSmallestMaxWidth 33, 720 * 33 = 23760, divided by 100f gives 237.6, rounded to
                // 238. The smallest value wins if both are set, and this pass is skipped when the
                // first pass already produced an EXACTLY spec.
                if (aSmallestMaxWidth != -1) {
                    aTempMaxWidth = Math.round((MetricUtil.measureSmallestScreenSize(this.getContext()) * aSmallestMaxWidth) / 100f);
                }else {
                    aTempMaxWidth = Math.round((MetricUtil.measureLargestScreenSize(this.getContext()) * aLargestMaxWidth) / 100f);
                }
            }
            // Unlike the pixel cap, the percentage result becomes an exact size, so the view takes
            // that width regardless of its content.
            lWidthMeasureSpec = MeasureSpec.makeMeasureSpec(aTempMaxWidth, MeasureSpec.EXACTLY);
        }

        if ((aSmallestMaxHeight != -1 || aLargestMaxHeight != -1) && (MeasureSpec.getMode(lHeightMeasureSpec) != MeasureSpec.EXACTLY)) {
            // Hoehe begrenzen
            if(aTempMaxHeight == -1){
                // Same calculation for height, cached separately in aTempMaxHeight.
                if (aSmallestMaxHeight != -1) {
                    aTempMaxHeight = Math.round((MetricUtil.measureSmallestScreenSize(this.getContext()) * aSmallestMaxHeight) / 100f);
                }else {
                    aTempMaxHeight = Math.round((MetricUtil.measureLargestScreenSize(this.getContext()) * aLargestMaxHeight) / 100f);
                }
            }
            lHeightMeasureSpec = MeasureSpec.makeMeasureSpec(aTempMaxHeight, MeasureSpec.EXACTLY);
        }

        // The superclass measures with the rewritten specs; unmodified specs pass through when no
        // limit applies.
        super.onMeasure(lWidthMeasureSpec, lHeightMeasureSpec);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public int getMaxWidth()
    {
        return aMaxWidth;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void setMaxWidth(final int pMaxWidth)
    {
        // Same clamping as the percentage setters: any negative value becomes -1, which onMeasure
        // treats as no cap.
        int lNewMaxWidth = Math.max(-1, pMaxWidth);
        if (aMaxWidth != lNewMaxWidth) {
            aMaxWidth = lNewMaxWidth;

            requestLayout();
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public int getMaxHeight()
    {
        return aMaxHeight;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void setMaxHeight(final int pMaxHeight)
    {
        int lNewMaxHeight = Math.max(-1, pMaxHeight);
        if (aMaxHeight != lNewMaxHeight) {
            aMaxHeight = lNewMaxHeight;

            requestLayout();
        }
    }
}
