/*
 * Adds lookup by short item ID to the item adapter, using AbstractImageItem.findItemPosition over
 * the current items, where -1 means not found.
 */
package de.evlator.gong.model.session;

import android.database.DataSetObservable;

import de.evlator.gong.model.AbstractImageItem;

public abstract class AbstractImageItemAdapter<T extends AbstractImageItem<T>> extends AbstractItemAdapter<T> {

	//- framework

	protected AbstractImageItemAdapter(AbstractSession session, DataSetObservable dataSetObservable) {
		super(session, dataSetObservable);
	}

	//- AbstractItemAdapter

	@Override
	public long getItemId(int position) {
		// The item's own ID becomes the row ID.
		return ((AbstractImageItem) getItem(position)).getId();
	}

	public boolean hasItem(short id) {
		return getItemPosition(id) != -1;
	}

	public int getItemPosition(short id) {
		return AbstractImageItem.findItemPosition(id, (AbstractImageItem[])getItems());
	}

	@Override
	public int getItemPosition(T item) {
		// Matches by the item's ID, so a different instance with the same ID is found.
		return getItemPosition(item.mId);
	}

	public T getItemById(short id) {
		int position = getItemPosition(id);
		// A missing ID yields null instead of an index error.
		return (position != -1) ? getItem(position) : null;
	}
}
