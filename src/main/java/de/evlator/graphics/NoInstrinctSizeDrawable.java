package de.evlator.graphics;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;

/**
 * Draws a drawable over its whole bounds but reports no intrinsic size, so it never makes a view
 * grow (e.g. a tile used as background).
 */
public class NoInstrinctSizeDrawable extends InsetDrawable {

	public NoInstrinctSizeDrawable(final Drawable drawable) {
		super(drawable, 0);
	}

	@Override
	public int getIntrinsicWidth() {
		return -1;
	}

	@Override
	public int getIntrinsicHeight() {
		return -1;
	}
}
