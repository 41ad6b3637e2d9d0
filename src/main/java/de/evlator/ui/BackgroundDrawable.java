/*
 * Drawable wrapper that forwards drawing, alpha, color filter, opacity and intrinsic size to one
 * inner drawable, and on each bounds or gravity change places the inner drawable inside its own
 * bounds: stretched when gravity fills both axes, otherwise scaled and positioned by
 * Gravity.apply. As the inner drawable's callback it relays invalidation and scheduling from that
 * drawable, and only from it, to its own callback.
 */
package de.evlator.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

import de.evlator.ui.util.GraphicUtils;

public class BackgroundDrawable
        extends Drawable
        implements Drawable.Callback {


    private Drawable aDrawable;
    private int aGravity;


    public BackgroundDrawable (final Drawable drawable) {
        this (drawable, Gravity.CENTER);
    }

    public BackgroundDrawable (final Drawable drawable, final int gravity) {
        super();
        this.aDrawable = drawable;
        this.aGravity = gravity;

        // Registering as callback is what lets invalidateDrawable and the schedule methods relay
        // the inner drawable's requests.
        drawable.setCallback(this);
    }

    @Override
    public void draw (Canvas canvas) {
        this.aDrawable.draw(canvas);
    }

    @Override
    public void setAlpha (int alpha) {
        this.aDrawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter (ColorFilter cf) {
        this.aDrawable.setColorFilter(cf);
    }

    @Override
    public int getOpacity () {
        return this.aDrawable.getOpacity();
    }

    @Override
    protected void onBoundsChange (Rect bounds) {
        super.onBoundsChange(bounds);
        updateBounds(bounds);
    }

    @Override
    public int getIntrinsicWidth () {
        return this.aDrawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight () {
        return this.aDrawable.getIntrinsicHeight();
    }

    public void invalidateDrawable (Drawable who) {
        if (this.aDrawable == who) invalidateSelf();
    }

    public void scheduleDrawable (Drawable who, Runnable what, long when) {
        if (this.aDrawable == who) scheduleSelf(what, when);
    }

    public void unscheduleDrawable (Drawable who, Runnable what) {
        if (this.aDrawable == who) unscheduleSelf(what);
    }

    public int getGravity () {
        return this.aGravity;
    }

    public void setGravity (int gravity) {
        if (this.aGravity != gravity) {
            this.aGravity = gravity;
            // Bounds are recomputed only when the gravity really changes.
            updateBounds(getBounds());
        }
    }

    private void updateBounds (Rect bounds) {
        // Empty bounds, as before the first layout, leave the inner bounds unchanged.
        if (bounds.isEmpty()) return;
        if ((this.aGravity & (Gravity.HORIZONTAL_GRAVITY_MASK | Gravity.VERTICAL_GRAVITY_MASK)) == (Gravity.FILL_HORIZONTAL | Gravity.FILL_VERTICAL)) {
            this.aDrawable.setBounds(bounds);

        } else {
            int w = this.aDrawable.getIntrinsicWidth();
            int h = this.aDrawable.getIntrinsicHeight();
            final Rect target = new Rect();

            // Only one fill axis can apply here, since filling both took the branch above; that
            // axis takes the full bounds size in place of the intrinsic one before the scale is
            // measured.
            if ((this.aGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.FILL_HORIZONTAL) {
                w = bounds.width();
            } else if ((this.aGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.FILL_VERTICAL) {
                h = bounds.height();
            }

            // The scale multiplies the intrinsic size, rounded up, to give the size Gravity.apply
            // places inside the bounds.
            final float scale = GraphicUtils.measureScaleOverscan(bounds.width(), bounds.height(), w, h);

            // Apply gravity as an offset on the centered bounds, according to drawable intrinsic size and scale
            Gravity.apply(this.aGravity, (int) Math.ceil(this.aDrawable.getIntrinsicWidth() * scale), (int) Math.ceil(this.aDrawable.getIntrinsicHeight() * scale), bounds, target);
            this.aDrawable.setBounds(target);
        }
    }
}
