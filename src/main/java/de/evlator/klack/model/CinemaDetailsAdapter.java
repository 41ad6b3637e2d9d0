package de.evlator.klack.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.klack.ui.CinemaDetailViewNG;
import de.evlator.ui.util.ViewUtil;
import de.jalvevia.R;

/**
 * Detail pages for a list of movie ids: each page holds a CinemaDetailViewNG, which loads the data
 * of its id itself.
 */
public class CinemaDetailsAdapter extends AbstractDetailsAdapter
{
	public CinemaDetailsAdapter(Context aContext, long... aListOfItemIds)
	{
		super(aListOfItemIds);
	}

	@Override
	public View getView(int aPosition, View aConvertView, ViewGroup aParent)
	{
		View lItemView = aConvertView;

		if (lItemView == null)
		{
			lItemView = View.inflate(aParent.getContext(), R.layout.pageitem_cinema_detail, null);
		}

		// The view asks again only for a new id or after a failed load.
		final CinemaDetailViewNG lDetailView = ViewUtil.findViewByClass(lItemView, CinemaDetailViewNG.class);
		if (lDetailView != null)
		{
			lDetailView.update(getItemId(aPosition));
		}
		return lItemView;
	}
}
