/*
 * Draws one drawable scaled to fit the view's padded area and placed inside it by gravity.
 * onMeasure sizes the view from the drawable's intrinsic aspect ratio within the measure specs,
 * after applying optional pixel caps. onLayout then computes the drawable bounds and an optional
 * scale matrix, which onDraw applies under a clip. A globalTextScaleAware view registers with
 * GlobalTextScaleService while attached and scales its own layout-param width and height by the
 * service's scale. Bitmaps passed through setImageBitmap can be recycled on replacement when
 * recycling is enabled.
 */
package de.evlator.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import de.evlator.teleepg.base.R;
import de.evlator.ui.util.AttributeSetHelper;
import de.evlator.ui.util.GraphicUtils;
import de.evlator.ui.util.IViewMaxSize;
import de.evlator.ui.util.IViewOrientationVisibility;
import de.evlator.ui.util.MeasureUtils;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Log;

public class ScaleFitImageView extends android.view.View implements IViewMaxSize, IViewOrientationVisibility, GlobalTextScaleService.IGlobalTextScaleObserver {
    private int aGravity = 0;
    /**
     * Receives the measured width in x and height in y from the MeasureUtils helpers; reused on
     * each measure pass.
     */
    private final Point aDimension = new Point();
    /**
     * Scratch rect in updateDrawable: first the padded content area, then the gravity-placed
     * scaled rect, finally the drawable bounds.
     */
    private final Rect aContainer = new Rect();
    private Drawable aDrawable;
    /**
     * Maps drawable bounds at intrinsic size onto the placed rect; null whenever the scale is
     * exactly 1.
     */
    private Matrix aMatrix;
    private ColorFilter aColorFilter;
    /**
     * Pixel caps; -1 means no cap.
     */
    private int mMaxWidth = -1;
    private int mMaxHeight = -1;
    /**
     * True selects the aspect-ratio measure/scale pair, false the overscan pair, in both onMeasure
     * and updateDrawable.
     */
    private boolean aAdjustViewBounds = true;

    private int aOrientationVisibility = 0;

    /** store the widgets original width and height, if text size was increased */
    private int aWidthCached = -1;
    /**
     * Both stay -1 until the first measure of a globalTextScaleAware view.
     */
    private int aHeightCached = -1;

    private boolean aGlobalTextScaleAware;
    /**
     * Last scale received, stored even when the view is not aware.
     */
    private float aGlobalTextScale = 1f;

    /**
     * Must be true, together with the bitmap flag, before recycle() touches a bitmap.
     */
    private boolean mRecycleEnabled = false;

    /** Set true when a bitmap is set; runtime flag only, not read from the attribute set */
    private boolean aRecycle = false;

    public ScaleFitImageView(Context context) {
        this(context, null);
    }

    public ScaleFitImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleFitImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (attrs != null) {
            ViewUtil.parseAttributes(this, attrs, defStyle);

            AttributeSetHelper helper = new AttributeSetHelper(android.R.attr.gravity, android.R.attr.src, android.R.attr.adjustViewBounds);
            TypedArray a = helper.obtainStyledAttributes(getContext(), attrs);
            try {
                // An OutOfMemoryError while loading src is logged and leaves the view without a
                // drawable instead of failing construction.
                aDrawable = a.getDrawable(helper.indexOf(android.R.attr.src));
            } catch (OutOfMemoryError outOfMemoryError) {
                Log.e(ScaleFitImageView.this, outOfMemoryError);
            }
            // Without these attributes gravity is 0 and adjustViewBounds stays true.
            aGravity = a.getInt(helper.indexOf(android.R.attr.gravity), 0);
            aAdjustViewBounds = a.getBoolean(helper.indexOf(android.R.attr.adjustViewBounds), true);
            a.recycle();

            a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ScaleFitImageView, defStyle, 0);
            // Only indices present in the attribute set are visited, so globalTextScaleAware stays
            // false when it is absent.
            for (int i = 0, max = a.getIndexCount(), attr; i < max; i++) {
                attr = a.getIndex(i);
                if (attr == R.styleable.ScaleFitImageView_globalTextScaleAware) aGlobalTextScaleAware = a.getBoolean(attr, false);
            }
            a.recycle();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        Drawable drawable = aDrawable;
        if ((drawable != null) && drawable.isStateful()) drawable.setState(getDrawableState());
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // 0 means the feature is off; otherwise the view is shown only in the stored orientation.
        if (aOrientationVisibility == 0) return;

        if (aOrientationVisibility == newConfig.orientation) setVisibility(VISIBLE);
        else setVisibility(GONE);
    }

    @Override
    public int getOrientationVisibility() {
        return aOrientationVisibility;
    }

    @Override
    public void setOrientationVisibility(int visibility) {
        if (aOrientationVisibility != visibility) {

            // 0 shows the view and turns the feature off; values other than landscape or portrait
            // return without being stored.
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

            aOrientationVisibility = visibility;
        }
    }

    @Override
    public void invalidateDrawable(Drawable drawable) {
        if (verifyDrawable(drawable) && (drawable == aDrawable)) {

            Rect dirty = drawable.getBounds();

            // This view's drawable with empty bounds would draw nothing, so the bounds are
            // recomputed from the current size and a layout is requested.
            if (dirty.isEmpty()) {
                updateDrawable(getWidth(), getHeight());
                requestLayout();
            }
        }

        super.invalidateDrawable(drawable);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        if (who == null) return false;
        if (who != aDrawable) return super.verifyDrawable(who);
        // Returning true for the own drawable lets its invalidations through; other drawables go
        // to the base check.
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if ((mMaxWidth != -1) && (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY)) {
            widthMeasureSpec = ViewUtil.limitMeasureSpec(widthMeasureSpec, mMaxWidth);
        }
        if ((mMaxHeight != -1) && (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY)) {
            heightMeasureSpec = ViewUtil.limitMeasureSpec(heightMeasureSpec, mMaxHeight);
        }

        if (aGlobalTextScaleAware) {
            // Runs once: the layout-param sizes are cached before any scaling, so later scale
            // changes always start from the originals.
            if ((aWidthCached == -1) && (aHeightCached == -1)) {
                android.view.ViewGroup.LayoutParams layoutParams = getLayoutParams();
                aWidthCached = layoutParams.width;
                aHeightCached = layoutParams.height;

                setLayoutParams(layoutParams);
                // Attach comes before the first measure, when nothing was cached yet, so scaling
                // returned early there; the current scale is applied here instead.
                updateGlobalScaledTextSize();
            }
        }

        Drawable drawable = aDrawable;
        if (drawable != null) {
            int intrinsicWidth = drawable.getIntrinsicWidth();
            int intrinsicHeight = drawable.getIntrinsicHeight();

            // Drawables without an intrinsic size report -1 and fall back to the platform measure.
            if ((intrinsicWidth != -1) && (intrinsicHeight != -1)) {
                if (aAdjustViewBounds) {
                    // The helper writes its result into aDimension, which becomes the measured
                    // size.
                    MeasureUtils.measureDimensionWithAspectRatio(intrinsicWidth, intrinsicHeight, getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom(),
                            widthMeasureSpec, heightMeasureSpec, aDimension);
                } else {
                    MeasureUtils.measureDimensionWithAspectRatioOverscan(intrinsicWidth, intrinsicHeight, getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom(),
                            widthMeasureSpec, heightMeasureSpec, aDimension);
                }

                setMeasuredDimension(aDimension.x, aDimension.y);
                return;
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Bounds depend on the final size, so they are recomputed on every layout.
        updateDrawable(right - left, bottom - top);
    }

    private void updateDrawable(int width, int height) {
        if (aDrawable != null) {
            int intrinsicWidth = aDrawable.getIntrinsicWidth();
            int intrinsicHeight = aDrawable.getIntrinsicHeight();
            width -= getPaddingLeft() + getPaddingRight();
            height -= getPaddingTop() + getPaddingBottom();

            aContainer.set(getPaddingLeft(), getPaddingTop(), width + getPaddingLeft(), height + getPaddingTop());

            // When the intrinsic size is unknown the bounds are left unchanged.
            if ((intrinsicWidth != -1) && (intrinsicHeight != -1)) {
                float scale;
                if (aAdjustViewBounds) {
                    scale = GraphicUtils.measureScale(aContainer.width(), aContainer.height(), intrinsicWidth, intrinsicHeight);
                } else {
                    scale = GraphicUtils.measureScaleOverscan(aContainer.width(), aContainer.height(), intrinsicWidth, intrinsicHeight);
                }

                // Gravity.apply places the scaled size inside the content rect and writes the
                // result back into the same rect.
                Gravity.apply(aGravity, (int) (intrinsicWidth * scale), (int) (intrinsicHeight * scale), aContainer, aContainer);

                // At scale 1 the placed rect is used directly as the bounds and no matrix is
                // needed.
                if (scale == 1) aMatrix = null;
                else {
                    if (aMatrix == null) aMatrix = new Matrix();
                    else aMatrix.reset();
                    // Translating by left/scale before scaling maps the bounds origin to (left,
                    // top). Example: intrinsic 100x50 in a 200x200 area, centered, scale 2 gives
                    // placed rect (0,50)-(200,150); translate (0,25) then scale 2 maps bounds
                    // (0,0)-(100,50) onto exactly that rect.
                    aMatrix.setTranslate(aContainer.left / scale, aContainer.top / scale);
                    aMatrix.postScale(scale, scale);

                    aContainer.set(0, 0, intrinsicWidth, intrinsicHeight);
                }

                aDrawable.setBounds(aContainer);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (aDrawable != null) {
            // The matrix is saved only when one is used; restore undoes both the clip and the
            // concatenated matrix.
            canvas.save((aMatrix != null ? Canvas.MATRIX_SAVE_FLAG : 0) | Canvas.CLIP_SAVE_FLAG);
            // Any part of the scaled drawable that reaches past the content area is cut off here
            // instead of drawing over the padding.
            canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            if (aMatrix != null) canvas.concat(aMatrix);
            aDrawable.draw(canvas);
            canvas.restore();
        }
    }

    public void setImageDrawable(Drawable drawable) {
        if (aDrawable != drawable) {
            // The old bitmap is recycled only if it came from setImageBitmap with recycling
            // enabled. Clearing the flag means the new drawable is never recycled unless
            // setImageBitmap marks it afterwards.
            recycle();
            aRecycle = false;
            if (aDrawable != null) {
                // Removing the callback stops the old drawable from invalidating this view, and
                // the color filter moves from the old drawable to the new one.
                aDrawable.setCallback(null);

                if (aColorFilter != null) aDrawable.clearColorFilter();
            }

            aDrawable = drawable;

            if (drawable != null) {
                // With the callback set, invalidations from the drawable reach invalidateDrawable.
                drawable.setCallback(this);

                if (aColorFilter != null) drawable.setColorFilter(aColorFilter);
            }
            requestLayout();
            invalidate();
        }
    }

    public void setImageBitmap(Bitmap bitmap) {
        // Recycling happens before the swap. A new BitmapDrawable is always a different instance,
        // so setImageDrawable always replaces the drawable, and its own recycle call finds the
        // flag cleared.
        recycle();

        setImageDrawable(new BitmapDrawable(getResources(), bitmap));

        // Marked after the swap so the reset in setImageDrawable does not clear it; a null bitmap
        // is never marked.
        aRecycle = bitmap != null;
    }

    public Drawable getDrawable() {
        return aDrawable;
    }

    public ColorFilter getColorFilter() {
        return aColorFilter;
    }

    public void setColorFilter(ColorFilter colorFilter) {
        if (aColorFilter != colorFilter) {
            aColorFilter = colorFilter;

            if (aDrawable != null) {
                // A null filter clears the drawable's filter rather than setting null.
                if (colorFilter != null) aDrawable.setColorFilter(colorFilter);
                else aDrawable.clearColorFilter();
            }
        }
    }

    @Override
    public int getMaxWidth() {
        return mMaxWidth;
    }

    @Override
    public void setMaxWidth(int maxWidth) {
        // Any value below -1 becomes -1, so -1 is the one "no cap" value.
        maxWidth = Math.max(-1, maxWidth);
        if (this.mMaxWidth != maxWidth) {
            this.mMaxWidth = maxWidth;
            requestLayout();
        }
    }

    @Override
    public int getMaxHeight() {
        return mMaxHeight;
    }

    @Override
    public void setMaxHeight(int maxHeight) {
        maxHeight = Math.max(-1, maxHeight);
        if (this.mMaxHeight != maxHeight) {
            this.mMaxHeight = maxHeight;
            requestLayout();
        }
    }

    public boolean isAdjustViewBounds() {
        return aAdjustViewBounds;
    }

    /**
     * Set this to true if you want the view to adjust its bounds
     * to preserve the aspect ratio of its drawable.
     *
     * @param adjustViewBounds Whether to adjust the bounds of this view
     * to preserve the original aspect ratio of the drawable
     */
    public void setAdjustViewBounds(boolean adjustViewBounds) {
        if (aAdjustViewBounds != adjustViewBounds) {
            aAdjustViewBounds = adjustViewBounds;
            requestLayout();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (aGlobalTextScaleAware) {
            // Registration lasts from attach to detach. The current scale is read at once instead
            // of waiting for the next change.
            GlobalTextScaleService.registerObserver(this);
            aGlobalTextScale = GlobalTextScaleService.getTextScale(getContext());
            updateGlobalScaledTextSize();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (aGlobalTextScaleAware) GlobalTextScaleService.unregisterObserver(this);
    }

    @Override
    public void onGlobalTextScaleChanged(float scale) {
        aGlobalTextScale = scale;
        // Only aware views resize; others just keep the value.
        if (aGlobalTextScaleAware) updateGlobalScaledTextSize();
    }

    private void updateGlobalScaledTextSize() {
        // Returns early before the first measure (both -1) and when neither original is a positive
        // pixel size, such as MATCH_PARENT or WRAP_CONTENT, which are never scaled.
        if ((aWidthCached < 1) && (aHeightCached < 1)) return;

        android.view.ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // Scaling starts from the cached originals, so changes do not compound: 48 px at scale 1.5
        // gives 72, and a later scale of 2 gives 96, not 144.
        if (aWidthCached > 0) layoutParams.width = (int) (aWidthCached * aGlobalTextScale);
        if (aHeightCached > 0) layoutParams.height = (int) (aHeightCached * aGlobalTextScale);

        setLayoutParams(layoutParams);
    }

    /**
     * Returns true if recycle is enabled.
     */
    public boolean isRecycleEnabled() {
        return mRecycleEnabled;
    }

    /**
     * Sets whether view image, bitmaps should be recycled. Default is FALSE.
     * 
     * @param recycleEnabled
     */
    public void setRecycleEnabled(boolean recycleEnabled) {
        mRecycleEnabled = recycleEnabled;
    }

    /**
     * When enabled image bitmap will be recycled.
     */
    private void recycle() {
        // Both the runtime flag and the enabled setting must be true.
        if (!aRecycle || !mRecycleEnabled) return;

        // Called before aDrawable is replaced, so getDrawable still returns the outgoing drawable.
        Drawable drawable = getDrawable();
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            Bitmap bitmap = bitmapDrawable.getBitmap();
            if ((bitmap != null) && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }

        // Cleared so the same bitmap is not handled twice.
        aRecycle = false;
    }
}
