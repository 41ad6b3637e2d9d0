/*
 * Gives access to an image adapter from the image handler.
 */
package de.evlator.klack.app;

import de.evlator.klack.model.ImageHandlerNG;

public interface IImageAdapterHolder
{
	public ImageHandlerNG.ImageAdapter getImageAdapter();
}
