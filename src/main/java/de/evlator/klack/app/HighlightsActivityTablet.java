/*
 * Shows the highlights listing in the tablet layout by reusing the broadcast raster base activity,
 * hiding the program filter button and setting the title. On each raster refresh it reuses the
 * cached highlight data only if that data covers the local day of the requested time, and
 * otherwise loads the full highlights. It then hands that same data to both the broadcast raster
 * and the day view.
 */
package de.evlator.klack.app;

import android.os.Bundle;
import android.view.View;

import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.Time;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.klack.model.session.Session;
import de.evlator.klack.ui_tablet.HighlightDayViewTablet;
import de.evlator.util.CalendarUtil;
import de.jalvevia.R;

public class HighlightsActivityTablet
	extends AbstractBroadcastActivityTablet
{
	@Override
	protected int getNavigationTopLayoutId()
	{
		return -1;
	}
	
	@Override
	protected int getMainFrameLayoutId()
	{
		return R.layout.mainframe_highlights;
	}
	
	@Override
	protected void onCreate( Bundle bundle )
	{
		super.onCreate( bundle );
		
		View oView = findViewById( R.id.btn_program_filter );

		if( oView != null )
		{
			oView.setVisibility( View.GONE );
		}

		setPrimaryTitle( "TV-Tipps" );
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
	public KlackViewEnum getCurrentKlackView()
	{
		return KlackViewEnum.highlights;
	}

	@Override
	protected void onRefreshRasters()
	{
		// The "time" extra is in seconds since the epoch; without it the current time is used,
		// e.g. 1700000000000 ms becomes 1700000000.
		int nTime = getIntent().getIntExtra( "time", ( int ) ( System.currentTimeMillis() / 1000 ) );

		// Cached data for another local day is dropped so the next step reloads it; data for the
		// same day is kept and reused.
		if( ( aDataCurrentBroadcasts != null ) && !aDataCurrentBroadcasts.isSameLocalDay( nTime ) )
		{
			aDataCurrentBroadcasts = null;
		}

		if( aDataCurrentBroadcasts == null )
		{
			aDataCurrentBroadcasts = BroadcastDataNG.obtainFullHighlights();
		}

		if( aRasterBroadcastView != null )
		{
			aRasterBroadcastView.setData( aDataCurrentBroadcasts );
			// Subscribers get no listing ads; everyone else gets the session's highlight ads.
			aRasterBroadcastView.setListingAds( hasSubscription() ? null : Session.getInstance().getHighlightListingAds() );
		}

		if( aRasterDayView != null )
		{
			aRasterDayView.setData( aDataCurrentBroadcasts );
		}
	}
	
	@Override
	protected void onRefresh()
	{
		super.onRefresh();
	}
	
	@Override
	protected void onTrackRasters()
	{
		String szPage = "/Highlights/";
		
		// analytics
		trackCurrentPageView( szPage );
		oewaContentPage( "Service/ProgrammeUndLokalfuehrer/TVProgramme/tele.at", szPage );
	}
	
	@Override
	protected CharSequence formatDateTimeSelection( int nDay, Time cTimes )
	{
		return CalendarUtil.formatDaySelection( this, nDay, cTimes );
	}
	
	public void onShowTodayHighlights( View oView )
	{
		// Only a HighlightDayViewTablet can scroll to a day; any other day view leaves this call
		// without effect.
		if( ( aRasterDayView != null ) && ( aRasterDayView instanceof HighlightDayViewTablet ) )
		{
			( ( HighlightDayViewTablet )aRasterDayView ).scrollToDay( ( int )( System.currentTimeMillis() / 1000L ) );
		}
	}
}
