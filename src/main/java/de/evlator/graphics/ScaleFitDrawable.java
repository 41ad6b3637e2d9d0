/*
 * Wraps another drawable and places it in a rectangle worked out on every bounds change, so
 * drawing and the other overrides mostly delegate. The wrapper registers as the inner drawable's
 * callback and forwards its invalidation and scheduling up its own chain. State, alpha and color
 * filter go down to the inner drawable.
 */
package de.evlator.graphics;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws a drawable scaled to its bounds with the aspect ratio kept and centered, inside a margin.
 * Fitting shows all of it; overscan fills the bounds and cuts off what sticks out.
 */
public class ScaleFitDrawable extends Drawable implements Drawable.Callback {

	private final Drawable aDrawable;
	private final boolean aOverscan;
	private final int aInset;
	private final Rect aRect = new Rect();

	/**
	 * @param overscan fill the bounds instead of fitting into them
	 * @param inset    margin on each side, in pixels
	 */
	public ScaleFitDrawable(final Drawable drawable, final boolean overscan, final int inset) {
		aDrawable = drawable;
		aOverscan = overscan;
		aInset = inset;
		drawable.setCallback(this);
	}

	@Override
	protected void onBoundsChange(final Rect bounds) {
		// The inner box starts as the bounds minus the inset on each side. If the intrinsic size
		// or that box is not positive, it stays that box and the drawable is stretched. Example: a
		// 100x50 drawable in a 200x200 box fits by min(2, 4) = 2 to 200x100 at top 50. With
		// overscan it scales by 4 to 400x200 at left -100.
		aRect.set(bounds);
		aRect.inset(aInset, aInset);
		final int width = aDrawable.getIntrinsicWidth(), height = aDrawable.getIntrinsicHeight();
		if (width > 0 && height > 0 && aRect.width() > 0 && aRect.height() > 0) {
			final float scaleX = (float) aRect.width() / width, scaleY = (float) aRect.height() / height;
			final float scale = aOverscan ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
			final int w = Math.round(width * scale), h = Math.round(height * scale);
			final int left = aRect.left + (aRect.width() - w) / 2, top = aRect.top + (aRect.height() - h) / 2;
			aRect.set(left, top, left + w, top + h);
		}
		aDrawable.setBounds(aRect);
	}

	@Override
	public void draw(final Canvas canvas) {
		if (aOverscan) {
			final Rect bounds = getBounds();
			canvas.save();
			// Overscan bounds can stick out of the inset box, so drawing is cut to that box and
			// the canvas restored after.
			canvas.clipRect(bounds.left + aInset, bounds.top + aInset, bounds.right - aInset, bounds.bottom - aInset);
			aDrawable.draw(canvas);
			canvas.restore();
		} else {
			aDrawable.draw(canvas);
		}
	}

	@Override
	public int getIntrinsicWidth() {
		final int width = aDrawable.getIntrinsicWidth();
		// An unknown size stays -1; a known one grows by the margin on both sides.
		return width < 0 ? -1 : width + 2 * aInset;
	}

	@Override
	public int getIntrinsicHeight() {
		final int height = aDrawable.getIntrinsicHeight();
		return height < 0 ? -1 : height + 2 * aInset;
	}

	@Override
	public boolean isStateful() {
		return aDrawable.isStateful();
	}

	@Override
	protected boolean onStateChange(final int[] state) {
		return aDrawable.setState(state);
	}

	@Override
	public void setAlpha(final int alpha) {
		aDrawable.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(final ColorFilter colorFilter) {
		aDrawable.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void invalidateDrawable(final Drawable who) {
		// The inner drawable's repaints only reach a host through this wrapper's own callback.
		invalidateSelf();
	}

	@Override
	public void scheduleDrawable(final Drawable who, final Runnable what, final long when) {
		scheduleSelf(what, when);
	}

	@Override
	public void unscheduleDrawable(final Drawable who, final Runnable what) {
		unscheduleSelf(what);
	}
}
