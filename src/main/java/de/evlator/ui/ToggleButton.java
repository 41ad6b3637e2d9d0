/*
 * Toggle button that reads an optional asset font path and text style from its attributes. It
 * applies the typeface from TypefaceCache and then hands the attributes to the shared ViewUtil
 * parsing.
 */
package de.evlator.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import de.evlator.teleepg.base.R;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.ui.util.ViewUtil;

public class ToggleButton extends android.widget.ToggleButton {

	public ToggleButton(Context context) {
		this(context, null);
	}

	public ToggleButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.buttonStyleToggle);
	}

	public ToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray types = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ToggleButton, defStyle, 0);
		String fontPath = null;
		// The style defaults to NORMAL when the attribute is absent and is passed both to the
		// cache lookup and to setTypeface.
		int style = Typeface.NORMAL;
		int numTypes = types.getIndexCount();
		for (int t = 0; t < numTypes; t++) {
			int attr = types.getIndex(t);
			if (attr == R.styleable.ToggleButton_android_textStyle) {
				style = types.getInt(attr, Typeface.NORMAL);
			} else if (attr == R.styleable.ToggleButton_customFont) {
				fontPath = types.getString(attr);
			}
		}
		types.recycle();
		if (fontPath != null) {
			Typeface typeface = TypefaceCache.getAssetTypeface(context, fontPath, style);
			// When the cache returns null, the theme's typeface stays.
			if (typeface != null) setTypeface(typeface, style);
		}

		// Extended attributes.
		ViewUtil.parseAttributes(this, attrs, defStyle);
	}
}
