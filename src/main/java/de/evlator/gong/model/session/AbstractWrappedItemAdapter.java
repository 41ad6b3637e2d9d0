/*
 * Wraps an item adapter and forwards position lookups to it: getItemPosition returns -1 for a null
 * item or when no adapter is wrapped, otherwise the wrapped adapter's answer.
 */
package de.evlator.gong.model.session;

import de.evlator.gong.model.AbstractItem;
import de.evlator.ui.util.WrappedAdapter;

public class AbstractWrappedItemAdapter<T extends AbstractItem<T>, U extends AbstractItemAdapter<T>> extends WrappedAdapter<T, U>
{
	public AbstractWrappedItemAdapter()
	{
		super();
	}
	
	public AbstractWrappedItemAdapter(U pAdapter)
	{
		super(pAdapter);
	}
	
	public int getItemPosition(T pItem)
	{
		if (pItem != null)
		{
			final AbstractItemAdapter<T> aAdapter = getAdapter();
			
			if (aAdapter != null)
				return aAdapter.getItemPosition(pItem);
		}
		
		return -1;
	}
}
