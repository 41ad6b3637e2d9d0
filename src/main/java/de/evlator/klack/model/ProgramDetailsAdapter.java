/*
 * Supplies detail pages, built from the pageitem_detail layout, for the broadcast ids handed to
 * the base adapter. A page is filled at once when its broadcast data is already complete.
 * Otherwise a progress indicator is shown, the data is queued with BroadcastFactoryNG, and a
 * listener fills the page when the data arrives or is updated. Filling a page also lets a
 * ProgramDetailActivityPhone host, when it is the view's Context, attach a page ad and record a
 * detail view.
 */
package de.evlator.klack.model;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.gong.model.onDemand.IElementClickListener;
import de.evlator.klack.app.ProgramDetailActivityPhone;
import de.evlator.klack.ui.ProgramDetailViewPhone;
import de.evlator.ui.util.ViewUtil;
import de.jalvevia.R;

public class ProgramDetailsAdapter extends AbstractDetailsAdapter
{
	/**
	 * Passed to each ProgramDetailViewPhone only at fill time, so changing it does not update
	 * pages already filled.
	 */
	private IElementClickListener aOfferItemClickListener;

	public void setOnOfferItemClickListener(@Nullable IElementClickListener aOfferItemClickListener)
	{
		this.aOfferItemClickListener = aOfferItemClickListener;
	}

	/**
	 * Bound to one page view and item id; fills that view when the broadcast data finishes loading
	 * or changes. Start and failure are ignored, so after a failure the progress indicator stays
	 * visible.
	 */
	private class DetailBroadcastDataNGListener implements IBroadcastDataNGListener
	{
		private long mItemId = -1;
		private View mItemView = null;

		DetailBroadcastDataNGListener(long aItemId, View aItemView)
		{
			mItemId = aItemId;
			mItemView = aItemView;
		}

		@Override
		public void onBroadcastDataDone(BroadcastDataNG aBroadcastData)
		{
			if (((aBroadcastData.broadcast != null) && (mItemId != -1) && (mItemView != null)))
			{
				fillItemView(mItemView, aBroadcastData);
			}
		}

		@Override
		public void onBroadcastDataUpdate(BroadcastDataNG aBroadcastData)
		{
			if (((aBroadcastData != null) && (aBroadcastData.broadcast != null) && (mItemId != -1) && (mItemView != null)))
			{
				fillItemView(mItemView, aBroadcastData);
			}
		}

		@Override
		public void onBroadcastDataStart(BroadcastDataNG aBroadcastData)
		{
		}

		@Override
		public void onBroadcastDataFailed(BroadcastDataNG aBroadcastData, String aError)
		{
		}
	}

	public ProgramDetailsAdapter(Context aContext, long... aListOfItemIds)
	{
		super(aListOfItemIds);
	}

	@Override
	public View getView(int aPosition, View aConvertView, ViewGroup aParent)
	{
		View lItemView = aConvertView;

		if (lItemView == null)
		{
			// Inflated without a parent; its tag starts out null, so a fresh view always takes the
			// loading branch below.
			lItemView = View.inflate(aParent.getContext(), R.layout.pageitem_detail, null);
		}

		// A reused view that already holds data for the item at aPosition is refilled from its tag
		// rather than loaded again.
		long lItemId = getItemId(aPosition);
		Object lData = lItemView.getTag();
		if (lData != null && lData instanceof BroadcastDataNG && ((BroadcastDataNG) lData).broadcastId == lItemId)
		{
			fillItemView(lItemView, (BroadcastDataNG) lData);
		}
		else
		{
			showProgress(lItemView);

			BroadcastDataNG lBroadcastData = BroadcastDataNG.obtainFullDetails(lItemId);
			// No data object exists for this id, so no page is returned.
			if (lBroadcastData == null)
			{
				return null;
			}
			// Tagging before the load lets a later call for the same id refill from the tag.
			lItemView.setTag(lBroadcastData);

			// Flag 0x4000 marks a broadcast whose details still have to be loaded
			if (lBroadcastData.broadcast != null && (lBroadcastData.broadcast.flags & BroadcastNG.FLAG_IS_PARTIAL) != BroadcastNG.FLAG_IS_PARTIAL)
			{
				fillItemView(lItemView, lBroadcastData);
			}
			else
			{
				// The listener captures this view and id so the result goes to the page that asked
				// for it.
				lBroadcastData.addListener(new DetailBroadcastDataNGListener(lItemId, lItemView));
				BroadcastFactoryNG.getInstance(aParent.getContext()).enqueue(lBroadcastData);
			}
		}
		return lItemView;
	}

	/**
	 * Runs on every fill, so a refill from the tag and each update callback repeat the ad and
	 * tracking calls.
	 */
	private void bumpActivity(Context aContext, View aView, BroadcastNG aBroadcast)
	{
		if (aContext instanceof ProgramDetailActivityPhone)
		{
			ProgramDetailActivityPhone lDetailActivity = (ProgramDetailActivityPhone) aContext;
			lDetailActivity.getPageAdView(aView, aBroadcast);
			lDetailActivity.trackDetailView(aBroadcast);
		}
	}

	private void fillItemView(View aItemView, BroadcastDataNG aBroadcastData)
	{
		// Without a broadcast nothing is filled and the progress indicator is left as it is.
		if (aItemView != null && aBroadcastData.broadcast != null)
		{
			ProgramDetailViewPhone lDetailView;

			bumpActivity(aItemView.getContext(), aItemView, aBroadcastData.broadcast);

			lDetailView = ViewUtil.findViewByClass(aItemView, ProgramDetailViewPhone.class);
			if (lDetailView != null)
			{
				lDetailView.setData(aBroadcastData, aOfferItemClickListener);
			}
			hideProgress(aItemView);
		}
	}

	private void showProgress(View aView)
	{
		// Layouts without a view whose id is progress are skipped.
		View lProgressView = aView.findViewById(R.id.progress);
		if (lProgressView != null)
		{
			lProgressView.setVisibility(View.VISIBLE);
		}
	}

	private void hideProgress(View aView)
	{
		View lProgressView = aView.findViewById(R.id.progress);
		if (lProgressView != null)
		{
			lProgressView.setVisibility(View.GONE);
		}
	}
}
