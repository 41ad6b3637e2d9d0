/*
 * Extends the compat button with three additions read from its styled attributes: a font file
 * loaded through TypefaceCache with the declared text style, a click handler named in
 * android:onClick wrapped in DeclaredOnClickListener, and an adjustViewBounds flag that shrinks
 * the measured width to the widest text line. Below API 11 the alpha property is emulated.
 * setAlpha stores the value in a field, and onDraw paints the content through a translucent layer.
 * ViewUtil.parseAttributes runs last in the constructor, after the font and listener are set.
 */
package de.evlator.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatButton;
import android.text.Layout;
import android.util.AttributeSet;

import de.evlator.teleepg.base.R;
import de.evlator.ui.util.IViewAlphaBackport;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.ui.util.ViewUtil;

/**
 * Platform button element
 *
 */
public class Button extends AppCompatButton implements IViewAlphaBackport {

	/**
	 * Emulated alpha from 0 to 1, read or written only below API 11; at 1.0 onDraw skips the extra
	 * layer.
	 */
	private float aBackportAlpha = 1.0f;
	/**
	 * Set from android:adjustViewBounds; when true, onMeasure may narrow the measured width.
	 */
	private boolean aAdjustViewBounds;

	public Button(Context context) {
		this(context, null);
	}

	public Button(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.buttonStyle);
	}

	@SuppressWarnings("deprecation")
	public Button(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// getIndex yields only attributes that are actually present, so unset ones keep the
		// defaults below; a textStyle of 0 is the normal style.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Button, defStyle, 0);
		final int N = a.getIndexCount();

		String fontFile = null;
		String onClick = null;
		int style = 0;

		for (int i = 0; i < N; i++) {
			int attr = a.getIndex(i);

			if (attr == R.styleable.Button_android_adjustViewBounds) {
				aAdjustViewBounds = a.getBoolean(attr, false);
			}
			else if (attr == R.styleable.Button_android_textStyle) {
				style = a.getInt(attr, 0);
			}
			else if (attr == R.styleable.Button_customFont) {
				fontFile = a.getString(attr);
			}
			else if (attr == R.styleable.Button_android_onClick) {
				onClick = a.getString(attr);
			}
		}

		// The array is recycled before any further work, so every value needed later is copied
		// into a local first.
		a.recycle();

		if (fontFile != null) {
			Typeface typeface = TypefaceCache.getAssetTypeface(context, fontFile, style);

			// A font that cannot be loaded leaves the theme's typeface in place.
			if (typeface != null) {
				setTypeface(typeface, style);
			}
		}

		if (onClick != null) {
			setOnClickListener(new DeclaredOnClickListener(this, onClick));
		}

		ViewUtil.parseAttributes(this, attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public float getAlpha() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return super.getAlpha();
		}
		else {
			return aBackportAlpha;
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setAlpha(float alpha) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.setAlpha(alpha);
		}
		else {
			if (aBackportAlpha != alpha) {
				aBackportAlpha = alpha;
				// Below API 11 the fraction is passed on as 0–255, truncated: 0.5 becomes 127. The
				// view is redrawn in any case, since onDraw applies the stored alpha.
				onSetAlpha((int) (alpha * 255.0f));
				invalidate();
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) && (aBackportAlpha < 1.0f)) {
			// Text and background are drawn into an offscreen layer, and restoreToCount blends it
			// back with the stored alpha; for example, alpha 0.4 gives a layer alpha of 102.
			int layer = canvas.saveLayerAlpha(0, 0, canvas.getWidth(), canvas.getHeight(),
					(int) (aBackportAlpha * 255.0f), Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
			super.onDraw(canvas);
			canvas.restoreToCount(layer);
		}
		else {
			super.onDraw(canvas);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Only a width bounded by AT_MOST can be narrowed; EXACTLY and UNSPECIFIED keep the
		// standard measurement.
		if (aAdjustViewBounds && (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST)) {
			Layout layout = getLayout();

			if (layout != null) {
				final int l = layout.getLineCount();
				int w = 0;

				for (int i = 0; i < l; i++) {
					// Line widths are fractional, so each one is rounded up: lines of 80.3 and 60
					// px give w = 81.
					w = (int) Math.max(w, Math.ceil(layout.getLineWidth(i)));
				}

				w += getPaddingLeft() + getPaddingRight();

				if (w != getMeasuredWidth()) {
					// Re-measuring with the tighter bound re-enters onMeasure. With 10 px of
					// padding on each side and a measured width of 150, the bound becomes 101, and
					// the nested call can take the else branch once the widths match.
					measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), heightMeasureSpec);
				}
				else {
					w -= getPaddingLeft() + getPaddingRight();

					Drawable[] icons = getCompoundDrawables();

					if (icons != null) {
						if (icons[1] != null) {
							// Index 1 is the top compound drawable and index 3 the bottom one;
							// both sit above or below the text, so the content must be at least as
							// wide as the wider of them.
							w = Math.max(w, icons[1].getIntrinsicWidth());
						}

						if (icons[3] != null) {
							w = Math.max(w, icons[3].getIntrinsicWidth());
						}
					}

					// The width is replaced only when it is narrower than the space the spec
					// leaves after compound padding, so the view never grows past its bound.
					if ((w >= 0) && (MeasureSpec.getSize(widthMeasureSpec)
							- getCompoundPaddingLeft() - getCompoundPaddingRight() > w)) {
						setMeasuredDimension(w + getCompoundPaddingLeft() + getCompoundPaddingRight(), getMeasuredHeight());
					}
				}
			}
		}
	}
}
