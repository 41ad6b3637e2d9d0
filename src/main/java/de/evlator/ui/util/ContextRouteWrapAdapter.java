/*
 * Wraps a BaseAdapter so that change notifications reach the superclass only on the main thread of
 * the given context. Flow and page views are delegated to the wrapped adapter's FlowAdapter or
 * PageAdapter method when it implements one; otherwise its getView is used.
 */
package de.evlator.ui.util;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.evlator.ui.FlowAdapter;
import de.evlator.ui.PageAdapter;

public final class ContextRouteWrapAdapter
	extends WrappedAdapter<Object, BaseAdapter>
	implements FlowAdapter, PageAdapter
{

	private Context	mContext;

	public ContextRouteWrapAdapter(Context pContext, BaseAdapter pAdapter) {
		super(pAdapter);
		
		mContext = pContext;
	}

	@Override
	public void notifyDataSetChanged() {
		// Calls from other threads are posted to the main looper and re-enter this method there,
		// so super is only reached on the main thread.
		if (mContext.getMainLooper().getThread() != Thread.currentThread()) {
			new Handler(mContext.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					notifyDataSetChanged();
				}
			});
		} else {
			super.notifyDataSetChanged();
		}
	}
	
	@Override
	public void notifyDataSetInvalidated() {
		if (mContext.getMainLooper().getThread() != Thread.currentThread()) {
			new Handler(mContext.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					notifyDataSetInvalidated();
				}
			});
		} else {
			super.notifyDataSetInvalidated();
		}
	}

	/**
	 * Adapters without flow support fall back to their normal item view.
	 */
	@Override
	public View getFlowView(int pPosition, View pConvertView, ViewGroup pParent) {
		BaseAdapter	aAdapter;
		
		aAdapter = getAdapter();
		if (aAdapter instanceof FlowAdapter) {
			return ((FlowAdapter)aAdapter).getFlowView(pPosition, pConvertView, pParent);
		} else {
			return aAdapter.getView(pPosition, pConvertView, pParent);
		}
	}

	@Override
	public View getPageView(int position, View convertView, ViewGroup parent) {
		BaseAdapter	aAdapter;
		
		aAdapter = getAdapter();
		if (aAdapter instanceof PageAdapter) {
			return ((PageAdapter)aAdapter).getPageView(position, convertView, parent);
		} else {
			return aAdapter.getView(position, convertView, parent);
		}
	}
}
