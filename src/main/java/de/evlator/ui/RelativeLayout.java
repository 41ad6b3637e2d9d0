/*
 * Extends the platform RelativeLayout with pixel size caps, sizing by a percentage of the screen,
 * visibility tied to orientation, an alpha fallback for releases before Honeycomb, and visibility
 * relaying. onMeasure rewrites the incoming measure specs from the cap and percentage fields
 * before it delegates, and each setter for those fields requests a new layout only when the value
 * changes. setVisibility, whether called directly or from the orientation logic, notifies the
 * listener. It then copies the resulting visibility onto the view named by relayVisibilityTo,
 * which is looked up again on each call and on attach.
 */
package de.evlator.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewParent;

import de.evlator.teleepg.base.R;
import de.evlator.ui.util.IViewAlphaBackport;
import de.evlator.ui.util.IViewMaxSize;
import de.evlator.ui.util.IViewOrientationVisibility;
import de.evlator.ui.util.IViewScreenSize;
import de.evlator.ui.util.IViewVisibilityChangeSupport;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.ViewUtil;

/**
 * This class execute the following extensions:
 * <lu>
 * <li>{@link RelativeLayout} relays its visibility to a target view.</li>
 * <li>{@link IViewAlphaBackport} for Android version smaller 3.0</li>
 * <li>maxWidth and maxHeight property on the view self (not only by the container)</li>
 * <li>{@link IViewOrientationVisibility} feature</li>
 * </lu>
 * 
 */
public class RelativeLayout extends android.widget.RelativeLayout implements IViewAlphaBackport, IViewMaxSize, IViewOrientationVisibility, IViewScreenSize,
        IViewVisibilityChangeSupport {
    /**
     * Alpha used only below Honeycomb, where View has no alpha of its own. getAlpha reads it and
     * dispatchDraw applies it as a layer; 1 means fully opaque and skips the layer.
     */
    private float aBackportAlpha = 1f;

    /**
     * Pixel caps applied in onMeasure; -1 means no cap.
     */
    private int aMaxWidth = -1;
    private int aMaxHeight = -1;

    /** set visibility related orientation */
    private int aOrientationVisibility = 0;
    /** store percent of screen */
    private int aLargestMaxWidth = -1;
    private int aLargestMaxHeight = -1;
    /**
     * Per axis only one of the smallest/largest percentages is active, because setting one resets
     * the other to -1, so onMeasure never has to choose between two values.
     */
    private int aSmallestMaxWidth = -1;
    private int aSmallestMaxHeight = -1;

    /** store pixel of percent */
    private int aTempMaxWidth = -1;
    /**
     * Cached pixel size derived from the percentage, computed on the first measure after a
     * percentage changes; -1 forces recomputation.
     */
    private int aTempMaxHeight = -1;

    /**
     * Resource id of the view that mirrors this view's visibility; -1 when the attribute is
     * absent, which turns relaying off.
     */
    private int aRelayVibilityTarget = -1;

    /**
     * Called only for real changes; see setVisibility.
     */
    private OnVisibilityChangedListener aOnVisibilityChangedListener;

    public RelativeLayout(Context context) {
        this(context, null);
    }

    public RelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewUtil.parseAttributes(this, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RelativeLayout, defStyle, 0);
        aRelayVibilityTarget = a.getResourceId(R.styleable.RelativeLayout_relayVisibilityTo, -1);
        a.recycle();
    }

    @Override
    public int getLargestMaxWidth() {
        return aLargestMaxWidth;
    }

    @Override
    public void setLargestMaxWidth(int maxWidth) {
        // Values below -1 are clamped, e.g. -7 becomes -1, so -1 stays the single "off" value. The
        // equality check then skips the layout request when nothing changed.
        maxWidth = Math.max(-1, maxWidth);
        if (this.aLargestMaxWidth != maxWidth) {
            this.aLargestMaxWidth = maxWidth;
            // Clearing the smallest percentage and the cached pixels makes the next onMeasure
            // derive the width from the largest screen size.
            this.aSmallestMaxWidth = -1;
            this.aTempMaxWidth = -1;
            requestLayout();
        }
    }

    @Override
    public int getLargestMaxHeight() {
        return aLargestMaxHeight;
    }

    @Override
    public void setLargestMaxHeight(int maxHeight) {
        maxHeight = Math.max(-1, maxHeight);
        if (this.aLargestMaxHeight != maxHeight) {
            this.aLargestMaxHeight = maxHeight;
            this.aSmallestMaxHeight = -1;
            this.aTempMaxHeight = -1;
            requestLayout();
        }
    }

    @Override
    public int getSmallestMaxWidth() {
        return aSmallestMaxWidth;
    }

    @Override
    public void setSmallestMaxWidth(int maxWidth) {
        maxWidth = Math.max(-1, maxWidth);
        if (this.aSmallestMaxWidth != maxWidth) {
            this.aSmallestMaxWidth = maxWidth;
            this.aLargestMaxWidth = -1;
            this.aTempMaxWidth = -1;
            requestLayout();
        }
    }

    @Override
    public int getSmallestMaxHeight() {
        return aSmallestMaxHeight;
    }

    @Override
    public void setSmallestMaxHeight(int maxHeight) {
        maxHeight = Math.max(-1, maxHeight);
        if (this.aSmallestMaxHeight != maxHeight) {
            this.aSmallestMaxHeight = maxHeight;
            this.aLargestMaxHeight = -1;
            this.aTempMaxHeight = -1;
            requestLayout();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // 0 means the feature is off and configuration changes leave visibility alone; otherwise
        // the view is shown only while the new orientation equals the stored one.
        if (aOrientationVisibility != 0) {
            if (aOrientationVisibility == newConfig.orientation) setVisibility(VISIBLE);
            else setVisibility(GONE);
        }
    }

    @Override
    public int getOrientationVisibility() {
        return aOrientationVisibility;
    }

    @Override
    public void setOrientationVisibility(int visibility) {
        if (aOrientationVisibility != visibility) {

            // 0 turns the feature off and shows the view; any value other than 0, landscape or
            // portrait returns without being stored.
            if (visibility == 0) {
                setVisibility(VISIBLE);
            } else if ((visibility != Configuration.ORIENTATION_LANDSCAPE) && (visibility != Configuration.ORIENTATION_PORTRAIT)) {
                return;
            } else {
                Configuration configuration = getResources().getConfiguration();
                if (configuration.orientation == visibility) {
                    setVisibility(VISIBLE);
                } else {
                    setVisibility(GONE);
                }
            }

            // Stored only after visibility was updated and only for accepted values, so
            // onConfigurationChanged always compares against 0 or a real orientation.
            aOrientationVisibility = visibility;
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public float getAlpha() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) return super.getAlpha();
        return aBackportAlpha;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setAlpha(float alpha) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) super.setAlpha(alpha);
        else if (aBackportAlpha != alpha) {
            aBackportAlpha = alpha;
            // onSetAlpha takes the 0..255 range, e.g. alpha 0.5 gives (int) 127.5 = 127.
            onSetAlpha((int) (alpha * 255));
            invalidate();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Below Honeycomb with partial alpha, children are drawn into an offscreen layer of the
        // canvas size, and its alpha is applied when restoreToCount merges it back.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) && (aBackportAlpha < 1)) {
            int count = canvas.saveLayerAlpha(0, 0, canvas.getWidth(), canvas.getHeight(), (int) (255 * aBackportAlpha), Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);

            super.dispatchDraw(canvas);
            canvas.restoreToCount(count);
        } else super.dispatchDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int maxWidth, maxHeight;

        maxWidth = aMaxWidth;
        // Exact specs are kept; any other spec is replaced by AT_MOST maxWidth, no larger than the
        // parent's AT_MOST.
        if ((maxWidth != -1) && (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY)) {
            widthMeasureSpec = ViewUtil.limitMeasureSpec(widthMeasureSpec, maxWidth);
        }
        maxHeight = aMaxHeight;
        if ((maxHeight != -1) && (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY)) {
            heightMeasureSpec = ViewUtil.limitMeasureSpec(heightMeasureSpec, maxHeight);
        }

        // A percentage overrides the pixel cap: after capping, the spec is no longer EXACTLY, so
        // this block still runs and replaces it with an EXACTLY spec. Only an EXACTLY spec from
        // the parent is left as it is.
        if (((aSmallestMaxWidth != -1) || (aLargestMaxWidth != -1)) && (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY)) {
            if (aTempMaxWidth == -1) {
                // Example: if measureSmallestScreenSize returns 720 and the percentage is 50,
                // round(720 * 50 / 100f) = 360, so the width is forced to exactly 360 px.
                if (aSmallestMaxWidth != -1) aTempMaxWidth = Math.round(MetricUtil.measureSmallestScreenSize(getContext()) * aSmallestMaxWidth / 100f);
                else aTempMaxWidth = Math.round(MetricUtil.measureLargestScreenSize(getContext()) * aLargestMaxWidth / 100f);
            }

            widthMeasureSpec = MeasureSpec.makeMeasureSpec(aTempMaxWidth, MeasureSpec.EXACTLY);
        }

        // Height follows the same rules as width, using its own fields.
        if (((aSmallestMaxHeight != -1) || (aLargestMaxHeight != -1)) && (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY)) {
            if (aTempMaxHeight == -1) {
                if (aSmallestMaxHeight != -1) aTempMaxHeight = Math.round(MetricUtil.measureSmallestScreenSize(getContext()) * aSmallestMaxHeight / 100f);
                else aTempMaxHeight = Math.round(MetricUtil.measureLargestScreenSize(getContext()) * aLargestMaxHeight / 100f);
            }

            heightMeasureSpec = MeasureSpec.makeMeasureSpec(aTempMaxHeight, MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public int getMaxWidth() {
        return aMaxWidth;
    }

    @Override
    public void setMaxWidth(int maxWidth) {
        // Values below -1 are clamped to -1, meaning no cap.
        maxWidth = Math.max(-1, maxWidth);
        if (aMaxWidth != maxWidth) {
            aMaxWidth = maxWidth;
            requestLayout();
        }
    }

    @Override
    public int getMaxHeight() {
        return aMaxHeight;
    }

    @Override
    public void setMaxHeight(int maxHeight) {
        maxHeight = Math.max(-1, maxHeight);
        if (aMaxHeight != maxHeight) {
            aMaxHeight = maxHeight;
            requestLayout();
        }
    }

    @Override
    public void setOnVisibilityChangedListener(OnVisibilityChangedListener listener) {
        aOnVisibilityChangedListener = listener;
    }

    @Override
    public void setVisibility(int visibility) {
        // The listener fires only when the value really changes. It receives the visibility read
        // back after super.setVisibility.
        if ((aOnVisibilityChangedListener != null) && (visibility != getVisibility())) {
            super.setVisibility(visibility);

            aOnVisibilityChangedListener.onVisibilityChanged(this, getVisibility());
        } else {
            super.setVisibility(visibility);
        }

        // Runs on every call, even without a change, so the target is brought back in line each
        // time.
        relayVisiblity();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Relaying again after attach gives the target this view's visibility once the ancestors
        // are in place.
        relayVisiblity();
    }

    private void relayVisiblity() {
        if (aRelayVibilityTarget == -1) return;

        // walk up the parents until one contains the target view
        for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
            // ViewParent objects that are not Views have no findViewById, so they are skipped and
            // the walk continues above them.
            if (!(parent instanceof android.view.View)) continue;

            // findViewById searches the ancestor's whole subtree, so the nearest ancestor that
            // contains the id wins, and only the view found there is updated.
            android.view.View view = ((android.view.View) parent).findViewById(aRelayVibilityTarget);
            if (view != null) {
                view.setVisibility(getVisibility());
                break;
            }
        }
    }
}
