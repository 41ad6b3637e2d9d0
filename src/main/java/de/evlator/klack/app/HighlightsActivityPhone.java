/*
 * Shows the TV highlights ("TV-Tipps") through the broadcast raster views of
 * AbstractBroadcastActivityPhone, with the main frame layout supplied by getMainFrameLayoutId.
 * onRefreshRasters obtains the full highlights data and passes it to both raster views. It first
 * drops cached data that belongs to a different local day than the reference time. Selecting the
 * highlights view while already on it hides the floating view and refreshes instead of navigating.
 */
package de.evlator.klack.app;

import android.os.Bundle;
import android.view.View;

import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.Time;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.klack.ui.HighlightDayViewPhone;
import de.evlator.util.CalendarUtil;
import de.jalvevia.R;

public class HighlightsActivityPhone extends AbstractBroadcastActivityPhone
{

	@Override
	protected void onCreate(Bundle aSavedInstanceState)
	{
		super.onCreate(aSavedInstanceState);
		setupLayout(R.layout.navigation_top_default_2016, -1, -1, -1, -1, 0);
		setNavigationItemSelected(KlackViewEnum.highlights, true, true);

		final View aHighlightsContainer = findViewById(R.id.nav_top_channelgroups);
		if (aHighlightsContainer != null)
			aHighlightsContainer.setVisibility(View.GONE);

		setPrimaryTitle("TV-Tipps");

		final View aBtnProgramFilter = findViewById(R.id.btn_program_filter);
		if (aBtnProgramFilter != null)
			aBtnProgramFilter.setVisibility(View.GONE);
	}

	@Override
	public KlackViewEnum getCurrentKlackView()
	{
		return KlackViewEnum.highlights;
	}


	@Override
	public void onShowKlackView(final KlackViewEnum aKlackView)
	{
		// Selecting the current view reloads in place rather than going through the base
		// navigation.
		if (aKlackView == KlackViewEnum.highlights)
		{
			hideFloating();
			doRefresh();
		}
		else
			super.onShowKlackView(aKlackView);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onRefreshRasters()
	{
		// Reference time in seconds, taken from the "time" extra or, if absent, from the current
		// clock. For example, 1000000000000 ms becomes 1000000000 s.
		final int aCurrentTime = getIntent().getIntExtra("time", (int) (System.currentTimeMillis() / 1000L));

		// Cached data from another local day is dropped so the highlights are obtained again for
		// the reference day.
		if (aDataCurrentBroadcasts != null && !aDataCurrentBroadcasts.isSameLocalDay(aCurrentTime))
		{
			aDataCurrentBroadcasts = null;
		}

		if (aDataCurrentBroadcasts == null)
			aDataCurrentBroadcasts = BroadcastDataNG.obtainFullHighlights();

		if (aRasterBroadcastView != null)
		{
			aRasterBroadcastView.setData(aDataCurrentBroadcasts);
			// Listing ads are passed only to users without a subscription. Subscribers get null.
			aRasterBroadcastView.setListingAds(!hasSubscription() ? getSession().getHighlightListingAds() : null);
		}

		if (aRasterDayView != null)
			aRasterDayView.setData(aDataCurrentBroadcasts);
	}

	@Override
	protected void onTrackRasters()
	{
		trackCurrentPageView("/Highlights/");
		oewaContentPage("Service/ProgrammeUndLokalfuehrer/TVProgramme/tele.at", "/Highlights/");
	}

	@Override
	protected void onRefresh()
	{
		super.onRefresh();
	}

	@Override
	protected CharSequence formatDateTimeSelection(final int aDay, final Time aNow)
	{
		return CalendarUtil.formatDaySelection(this, aDay, aNow);
	}


	public void onShowTodayHighlights(final View aView)
	{
		// Only a HighlightDayViewPhone can scroll by day. The current time in seconds selects
		// today.
		if (aRasterDayView != null && aRasterDayView instanceof HighlightDayViewPhone)
			((HighlightDayViewPhone) aRasterDayView).scrollToDay((int) (System.currentTimeMillis() / 1000L));
	}

	@Override
	protected int getMainFrameLayoutId()
	{
		return R.layout.mainframe_highlights_native;
	}
}
