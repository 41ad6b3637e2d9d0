package de.evlator.graphics;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

/**
 * Tints drawables with a color that follows their state.
 */
public final class TintColorStateDrawable {

	private TintColorStateDrawable() {
	}

	/**
	 * @return the drawable, mutated and tinted with the colors of the list (as is for no list).
	 */
	public static Drawable createFromColorStateList(final ColorStateList colors, final Drawable drawable) {
		if (colors == null || drawable == null) {
			return drawable;
		}
		final Drawable tinted = drawable.mutate();
		tinted.setTintList(colors);
		return tinted;
	}
}
