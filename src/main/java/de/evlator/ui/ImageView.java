/*
 * An AppCompat image view that adds three behaviours to the platform one: an optional tint from
 * the srcTint attribute, applied at construction; visibility tied to screen orientation; and an
 * alpha fallback for platforms older than Honeycomb. Below Honeycomb, alpha is kept in
 * backportAlpha and applied in onDraw through an offscreen layer. Every image setter first calls
 * recycle() and then marks whether the new image may be recycled next time. Recycling only happens
 * after setRecycleEnabled(true), and only for bitmaps this view received or loaded itself.
 */
package de.evlator.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import de.evlator.graphics.TintColorStateDrawable;
import de.evlator.teleepg.base.R;
import de.evlator.ui.util.IViewAlphaBackport;
import de.evlator.ui.util.IViewOrientationVisibility;
import de.evlator.ui.util.ViewUtil;

public class ImageView extends AppCompatImageView implements IViewAlphaBackport, IViewOrientationVisibility {

	/**
	 * Opt-in switch; while false, recycle() leaves every bitmap alone.
	 */
	private boolean mRecycleEnabled = false;
	/**
	 * True only while the current image came from a non-null setImageBitmap or a bitmap-backed
	 * setImageURI result.
	 */
	private boolean recyclable = false;
	// 0 = both orientations, otherwise a Configuration.ORIENTATION_* value
	private int orientationVisibility = 0;
	private float backportAlpha = 1f;

	public ImageView(Context context) {
		this(context, null);
	}

	public ImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@SuppressWarnings("deprecation")
	public ImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		String onClick = null;
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ImageView, defStyle, 0);
		for (int i = 0, ii = a.getIndexCount(); i < ii; i++) {
			int attr = a.getIndex(i);

			if (attr == R.styleable.ImageView_srcTint) {
				// Reads the drawable the superclass already loaded from android:src. The tint
				// wraps a fresh copy made from its constant state, so the original drawable object
				// is not wrapped itself.
				final Drawable imgDrawable = getDrawable();
				if (imgDrawable != null) {
					Drawable drawable = TintColorStateDrawable.createFromColorStateList(a.getColorStateList(attr),
															imgDrawable.getConstantState().newDrawable(context.getResources()));
					if (drawable != imgDrawable) {
						setImageDrawable(drawable);
					}
				}

			} else if (attr == R.styleable.ImageView_android_onClick) {
				// Only the method name is collected here; the listener is installed after the
				// typed array has been recycled.
				onClick = a.getString(attr);
			}
        }
        a.recycle();

        if (onClick != null) {
        	setOnClickListener(new DeclaredOnClickListener(this, onClick));
        }

		ViewUtil.parseAttributes(this, attrs, defStyle);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A value of 0 means the view is shown in both orientations, so a configuration change
		// leaves its visibility alone.
		if (orientationVisibility != 0) {
			if (orientationVisibility == newConfig.orientation) {
				setVisibility(android.view.View.VISIBLE);
			}
			else {
				setVisibility(android.view.View.GONE);
			}
		}
	}

	@Override
	public int getOrientationVisibility() {
		return orientationVisibility;
	}

	@Override
	public void setOrientationVisibility(int flag) {
		if (orientationVisibility != flag) {
			// Only 0, landscape and portrait are accepted; any other value returns before the
			// field is stored, so the previous setting stays. Example: with portrait chosen while
			// the device is in landscape, the view becomes GONE and reappears on the next change
			// to portrait.
			switch (flag) {
				case 0:
					setVisibility(android.view.View.VISIBLE);
					break;
				case Configuration.ORIENTATION_LANDSCAPE:
				case Configuration.ORIENTATION_PORTRAIT:
					if (getResources().getConfiguration().orientation == flag) {
						setVisibility(android.view.View.VISIBLE);
					}
					else {
						setVisibility(android.view.View.GONE);
					}
					break;
				default:
					return;
			}

			orientationVisibility = flag;
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public float getAlpha() {
		// From Honeycomb on, the platform keeps alpha itself; only older versions use the stored
		// field.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return super.getAlpha();
		}
		return backportAlpha;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setAlpha(float alpha) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.setAlpha(alpha);
		}
		else if (backportAlpha != alpha) {
			backportAlpha = alpha;
			// onSetAlpha takes 0..255, so 0.5f becomes 127. It always redraws, since onDraw
			// applies the stored alpha.
			onSetAlpha((int) (255 * alpha));
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The layer scales everything super draws by backportAlpha. At 1, no layer is needed, so
		// the common case draws directly.
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB && backportAlpha<1) {

			int sc = canvas.saveLayerAlpha(0, 0, canvas.getWidth(), canvas.getHeight(), (int)(255 * backportAlpha), Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
				super.onDraw(canvas);
			canvas.restoreToCount(sc);

		}
		else {
			super.onDraw(canvas);
		}
	}

	public boolean isRecycleEnabled() {
		return this.mRecycleEnabled;
	}

	public void setRecycleEnabled(boolean recycleEnabled) {
		this.mRecycleEnabled = recycleEnabled;

	}

	private void recycle() {
		// Both flags must hold. recyclable is cleared afterwards, so a second call does nothing
		// until a new recyclable image is set.
		if (this.recyclable && this.mRecycleEnabled) {
			Drawable drawable = this.getDrawable();
			if (drawable instanceof BitmapDrawable) {
				Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
			
			this.recyclable = false;
		}
	}

	@Override
	public void setImageResource(int resId) {
		this.recycle();
		super.setImageResource(resId);
		// Images loaded from resources are not marked recyclable.
		this.recyclable = false;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		this.recycle();
		super.setImageBitmap(bm);
		// Set after the super call, so this value wins over anything set while the superclass was
		// loading the bitmap; a null bitmap leaves nothing to recycle.
		this.recyclable = bm != null;
	}

	@Override
	public void setImageURI(Uri uri) {
		this.recycle();
		super.setImageURI(uri);
		// Only a bitmap-backed result counts, since recycle() can free nothing else.
		this.recyclable = this.getDrawable() instanceof BitmapDrawable;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		this.recycle();
		super.setImageDrawable(drawable);
		// A drawable passed in may share its bitmap with other views, so it is never marked recyclable.
		this.recyclable = false;
	}
}
