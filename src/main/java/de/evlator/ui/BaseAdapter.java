/*
 * Adapter base that subscribes to a shared session observable only while it has observers of its
 * own: the first registration starts observing and the last unregistration stops. Session changes
 * call the observedChanged or observedInvalidated hook and then notify this adapter's observers.
 */
package de.evlator.ui;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

public abstract class BaseAdapter
extends android.widget.BaseAdapter {


    /**
     * Stays in step with the base observable, which throws on a null, duplicate or unregistered
     * observer before the count changes.
     */
    private int aObserverCount;
    private DataSetObservable aSessionObservable;
    private DataSetObserver aSessionObserver;


    protected BaseAdapter (DataSetObservable sessionObservable) {
        this.aSessionObservable = sessionObservable;
    }

    protected final boolean isObserved () {
        return aObserverCount != 0;
    }

    @Override
    public final void registerDataSetObserver (DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        if ((aObserverCount++) == 0)
            startObserving();
    }

    @Override
    public final void unregisterDataSetObserver (DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        if ((--aObserverCount) == 0)
            stopObserving();
    }

    /**
     * Notifies every observer of the session observable; while this adapter is observed that
     * includes itself, so its hooks and its own observers run too.
     */
    protected final void notifyObservableChanged () {
        if (aSessionObservable != null)
            aSessionObservable.notifyChanged();
    }

    protected final void notifyObservableInvalidated () {
        if (aSessionObservable != null)
            aSessionObservable.notifyInvalidated();
    }

    /**
     * Created once and reused, so the instance unregistered is the one that was registered.
     */
    protected final DataSetObserver getSessionObserver () {
        if (aSessionObserver == null) {
            aSessionObserver = new DataSetObserver() {

                @Override
                public void onChanged () {
                    observedChanged();
                    BaseAdapter.this.notifyDataSetChanged();
                }

                @Override
                public void onInvalidated () {
                    observedInvalidated();
                    BaseAdapter.this.notifyDataSetInvalidated();
                }
            };
        }

        return aSessionObserver;
    }

    protected void startObserving () {
        if (aSessionObservable != null)
            aSessionObservable.registerObserver(getSessionObserver());
    }

    protected void stopObserving () {
        if (aSessionObservable != null && aSessionObserver != null)
            aSessionObservable.unregisterObserver(aSessionObserver);
    }

    /**
     * Called when the session observable reports a change, right before this adapter
     * notifies its own observers. Override to react on the changed data.
     */
    protected void observedChanged () {
    }

    /**
     * Invalidation counterpart of observedChanged, run before notifyDataSetInvalidated.
     */
    protected void observedInvalidated () {
    }
}
