/*
 * Forwards item, view and state queries to an inner BaseAdapter, and also serves page views
 * through PageAdapter. It keeps its own observer list. While at least one observer is registered
 * here, a single relay observer sits on the inner adapter and passes its change and invalidation
 * events on to that list. setAdapter swaps the inner adapter, moving the relay and announcing a
 * change when anyone is listening. Subclasses get startObserving and stopObserving when the first
 * observer arrives and when the last one leaves.
 */
package de.evlator.ui.util;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.evlator.ui.PageAdapter;

public class WrappedAdapter<T, U extends BaseAdapter> extends BaseAdapter implements PageAdapter {

    /**
     * May be null; the counting and flag methods below then return fixed defaults.
     */
    private U mAdapter;
    private DataSetObservable mObservable = new DataSetObservable();
    private DataSetObserver mObserver;
    /**
     * Registrations minus unregistrations; the relay stays on the inner adapter only while this is
     * above zero.
     */
    private int mObserverCount;

    public WrappedAdapter() {
    }

    public WrappedAdapter(final U adapter) {
        setAdapter(adapter);
    }

    /**
     * Created once and reused, so the relay unregistered from an inner adapter is the same object
     * that was registered on it.
     */
    protected final synchronized DataSetObserver getObserver() {
        if (mObserver == null) {
            mObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    WrappedAdapter.this.notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    WrappedAdapter.this.notifyDataSetInvalidated();
                }
            };
        }
        return mObserver;
    }

    @Override
    public final void registerDataSetObserver(final DataSetObserver observer) {
        mObservable.registerObserver(observer);
        // Post-increment, so only the step from zero to one observer attaches the relay.
        if (mObserverCount++ == 0) {
            if (mAdapter != null) {
                mAdapter.registerDataSetObserver(getObserver());
            }
            startObserving();
        }
    }

    @Override
    public final void unregisterDataSetObserver(final DataSetObserver observer) {
        mObservable.unregisterObserver(observer);
        // Pre-decrement, so only the step back to zero detaches the relay.
        if (--mObserverCount == 0) {
            if (mAdapter != null) {
                mAdapter.unregisterDataSetObserver(getObserver());
            }
            stopObserving();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        mObservable.notifyChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        mObservable.notifyInvalidated();
    }

    public U getAdapter() {
        return mAdapter;
    }

    public synchronized void setAdapter(final U adapter) {
        if (mAdapter != adapter) {
            // mObserver is set here, because the old adapter was attached through getObserver
            // while observers existed.
            if (mAdapter != null && mObserverCount != 0) {
                mAdapter.unregisterDataSetObserver(mObserver);
            }

            mAdapter = adapter;

            if (mObserverCount != 0) {
                if (mAdapter != null) {
                    mAdapter.registerDataSetObserver(getObserver());
                }
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public int getCount() {
        // Without an inner adapter the defaults describe an empty list: no items, all enabled,
        // unstable ids and one view type.
        if (mAdapter != null) {
            return mAdapter.getCount();
        }
        else {
            return 0;
        }
    }

    @Override
    public T getItem(int position) {
        return (T) mAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mAdapter.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewgroup) {
        return mAdapter.getView(position, convertView, viewgroup);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup viewgroup) {
        return mAdapter.getDropDownView(position, convertView, viewgroup);
    }

    @Override
    public View getPageView(int position, final View convertView, final ViewGroup parent) {
        // Falls back to the ordinary row view when the inner adapter has no page views.
        if (mAdapter instanceof PageAdapter) {
            return ((PageAdapter)mAdapter).getPageView(position, convertView, parent);
        }
        else {
            return mAdapter.getView(position, convertView, parent);
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        if (mAdapter != null) {
            return mAdapter.areAllItemsEnabled();
        }
        else {
            return true;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return mAdapter.getItemViewType(position);
    }

    @Override
    public boolean hasStableIds() {
        if (mAdapter != null) {
            return mAdapter.hasStableIds();
        }
        else {
            return false;
        }
    }

    @Override
    public int getViewTypeCount() {
        if (mAdapter != null) {
            return mAdapter.getViewTypeCount();
        }
        else {
            return 1;
        }
    }

    @Override
    public boolean isEnabled(int position) {
        return mAdapter.isEnabled(position);
    }

    /**
     * Empty hooks, called right after the relay is attached or detached.
     */
    protected void startObserving() {
    }

    protected void stopObserving() {
    }
}
