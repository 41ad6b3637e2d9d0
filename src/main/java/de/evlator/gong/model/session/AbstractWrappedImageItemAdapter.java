/*
 * Narrows the item-adapter wrapper to image items and image adapters, adding nothing else.
 */
package de.evlator.gong.model.session;

import de.evlator.gong.model.AbstractImageItem;

public class AbstractWrappedImageItemAdapter<T extends AbstractImageItem<T>, U extends AbstractImageItemAdapter<T>> extends AbstractWrappedItemAdapter<T, U>
{
}
