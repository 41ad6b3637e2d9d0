package de.evlator.graphics;

import android.graphics.drawable.Drawable;

/**
 * Drawable whose content has to be loaded before it can be drawn.
 */
public abstract class PrepareableDrawable extends Drawable {

	/**
	 * @return true if the content is there and draw() shows it.
	 */
	public abstract boolean canDraw();

	/**
	 * Loads the content, or asks for it to be loaded.
	 *
	 * @return true if the content can be drawn now.
	 */
	public abstract boolean prepare();
}
