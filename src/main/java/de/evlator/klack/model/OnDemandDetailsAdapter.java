package de.evlator.klack.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.klack.ui.OnDemandDetailView;
import de.evlator.ui.util.ViewUtil;
import de.jalvevia.R;

/**
 * Detail pages for a list of on demand item ids: each page holds a OnDemandDetailView, which loads the data
 * of its id itself.
 */
public class OnDemandDetailsAdapter extends AbstractDetailsAdapter
{
	public OnDemandDetailsAdapter(Context aContext, long... aListOfItemIds)
	{
		super(aListOfItemIds);
	}

	@Override
	public View getView(int aPosition, View aConvertView, ViewGroup aParent)
	{
		View lItemView = aConvertView;

		if (lItemView == null)
		{
			lItemView = View.inflate(aParent.getContext(), R.layout.pageitem_on_demand_detail, null);
		}

		// The view asks again only for a new id or after a failed load.
		final OnDemandDetailView lDetailView = ViewUtil.findViewByClass(lItemView, OnDemandDetailView.class);
		if (lDetailView != null)
		{
			lDetailView.update(getItemId(aPosition));
		}
		return lItemView;
	}
}
