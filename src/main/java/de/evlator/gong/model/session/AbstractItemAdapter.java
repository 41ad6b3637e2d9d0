package de.evlator.gong.model.session;

import android.database.DataSetObservable;

import de.evlator.gong.model.AbstractItem;
import de.evlator.ui.BaseAdapter;

/**
 * Base of the adapters over an item array of the session. The items come from getItems(); the
 * adapter follows the given session observable while it is observed itself.
 */
public abstract class AbstractItemAdapter<T extends AbstractItem<?>> extends BaseAdapter {

	protected final AbstractSession aSession;

	protected AbstractItemAdapter(AbstractSession session, DataSetObservable dataSetObservable) {
		super(dataSetObservable);
		aSession = session;
	}

	public AbstractSession getSession() {
		return aSession;
	}

	/**
	 * @return the current items; null counts as none.
	 */
	protected abstract T[] getItems();

	@Override
	public int getCount() {
		final T[] items = getItems();
		return items != null ? items.length : 0;
	}

	@Override
	public T getItem(int position) {
		return getItems()[position];
	}

	/**
	 * @return the position of the item, or -1.
	 */
	public abstract int getItemPosition(T item);

	/**
	 * @return the first position whose item id is id, or -1.
	 */
	public int getItemPosition(long id) {
		for (int i = 0, n = getCount(); i < n; ++i) {
			if (getItemId(i) == id) {
				return i;
			}
		}
		return -1;
	}
}
