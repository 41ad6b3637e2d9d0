/*
 * A radio button that, when the globalTextScaleAware attribute is set, multiplies its text size by
 * a global scale from GlobalTextScaleService. The unscaled size in pixels is kept separately, and
 * the displayed size is always recomputed as that size times the current scale. While attached to
 * a window, the button is registered as an observer for scale changes. On attach it also rereads
 * the scale, since changes made while it was detached are not delivered to it.
 */
package de.evlator.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import de.evlator.teleepg.base.R;
import de.evlator.ui.util.ViewUtil;

/**
 * Erweitert <code>android.widget.RadioButton</code> um eine optionale globale Textskalierung.
 */
public class RadioButton extends android.widget.RadioButton implements GlobalTextScaleService.IGlobalTextScaleObserver {
	private boolean globalTextScaleAware;
	/**
	 * textSizeCached is the unscaled size in px, and globalTextScale is the multiplier. The scale
	 * is read in the constructor and again on attach or a change notification.
	 */
	private float textSizeCached;
	private float globalTextScale;

	public RadioButton(Context context) {
		this(context, null);
	}

	public RadioButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.radioButtonStyle);
	}

	@SuppressWarnings("deprecation")
	public RadioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RadioButton, defStyle, 0);
		for (int i = 0, ii = a.getIndexCount(); i < ii; i++) {
			int attr = a.getIndex(i);

			if (attr == R.styleable.RadioButton_globalTextScaleAware) {
				globalTextScaleAware = a.getBoolean(attr, false);
			}
		}
		a.recycle();

		ViewUtil.parseAttributes(this, attrs, defStyle);

		if (globalTextScaleAware) {
			// getTextSize returns the size the superclass set from XML. It is unscaled because the
			// flag was still false while the superclass constructor ran.
			textSizeCached = getTextSize();
			globalTextScale = GlobalTextScaleService.getTextScale(context);
			updateGlobalScaledTextSize();
		}
	}

	@Override
	public void setTextSize(int unit, float size) {
		if (globalTextScaleAware) {
			final Context context = getContext();
			final Resources r = context == null ? Resources.getSystem() : context.getResources();
			// Converts the caller's unit to pixels and keeps that unscaled. Example: 14 sp with a
			// scaled density of 2 gives 28, and a scale of 1.5 then displays 42 px. Without a
			// context, the system resources supply the display metrics.
			textSizeCached = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());

			unit = TypedValue.COMPLEX_UNIT_PX;
			size = textSizeCached * globalTextScale;
		}

		super.setTextSize(unit, size);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (globalTextScaleAware) {
			GlobalTextScaleService.registerObserver(this);
			globalTextScale = GlobalTextScaleService.getTextScale(getContext());
			updateGlobalScaledTextSize();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (globalTextScaleAware) {
			GlobalTextScaleService.unregisterObserver(this);
		}
	}

	// IGlobalTextScaleObserver

	@Override
	public void onGlobalTextScaleChanged(float scale) {
		// The scale is stored even when the flag is off, but it is only applied when the flag is
		// set.
		globalTextScale = scale;
		if (globalTextScaleAware) {
			updateGlobalScaledTextSize();
		}
	}


	private void updateGlobalScaledTextSize() {
		// Calls super directly, because the override would store the already scaled size as the
		// unscaled one and compound the scale on every update.
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeCached * globalTextScale);
	}
}
