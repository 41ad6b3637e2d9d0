/*
 * Tablet variant of the watchlist screen with the same three count-labelled split buttons and the
 * same observer pairing in onStart/onStop. Unlike the phone version, tracking happens in
 * onTrackRasters, and onRefresh continues after showing alarm details. onWatchItemsChanged also
 * triggers a full doRefresh. The back key first closes a visible "more" frame. On smaller
 * displays, orientation changes move the on-demand detail frame between a portrait and a landscape
 * container before super.rearrange runs.
 */
package de.evlator.klack.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;

import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.cinema.CinemaOverseer;
import de.evlator.gong.model.onDemand.OnDemandOverseer;
import de.evlator.ui.TextView;
import de.evlator.ui.util.ViewUtil;
import de.jalvevia.R;

public class TVPlanerActivityTablet extends AbstractBroadcastActivityTablet {


	private int aOnDemandWatchlistCount;
	private int aCinemaWatchlistCount;
	private DataSetObserver aWatchlistObserver;


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Titles are cleared, then the primary title is set to "Merkzettel"; the secondary title
		// stays null.
		setPrimaryTitle(null);
		setSecondaryTitle(null);

		View view = findViewById(R.id.btn_program_filter);
		if (null != view) {
			view.setVisibility(View.GONE);
		}

		setPrimaryTitle("Merkzettel");

		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	@Override
	protected void setupLayout() {
		super.setupLayout();

		// setupLayout installs the same main frame layout that getMainFrameLayoutId returns.
		setMainFrame(R.layout.mainframe_watchlist_program);
	}

	protected int getMainFrameLayoutId() {
		return R.layout.mainframe_watchlist_program;
	}

	protected int getNavigationTopLayoutId() {
		return R.layout.navigation_top_splitted_variable_background;
	}

	protected void onBtnProgramSplitClicked() {
		//Stays on the same screen
	}

	@Override
	public KlackViewEnum getCurrentKlackView() {
		return KlackViewEnum.tvplaner;
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();

		final Intent intent = getIntent();
		// -1 is the default and means no alarm broadcast was passed.
		final long broadcastId = intent.getLongExtra("alarmBroadcastId", -1);

		// Counts are refreshed before the alarm details open, so the labels are current either
		// way.
		refreshWatchItems();

		if (-1 != broadcastId) {
			onShowDetails(broadcastId, intent.getIntExtra("alarmBroadcastTime", -1), null, false);
			// Both alarm extras are removed after the details are shown, so the next refresh does
			// not open them again.
			intent.removeExtra("alarmBroadcastId");
			intent.removeExtra("alarmBroadcastTime");
		}

		setNavigationItemSelected(KlackViewEnum.tvplaner, true, true);

		updateNavButtons();
	}


	private void updateNavButtons() {
		{
			View button = getBtnProgramSplit();
			if (null != button) {
				TextView text = ViewUtil.findViewByClass(button, TextView.class);
				if (null != text) {
					text.setText("TV-Programm (" + (aDataCurrentBroadcasts != null ? aDataCurrentBroadcasts.rowCount : 0) + ")");
				}
			}
		}
		{
			View button = getBtnOnDemandSplit();
			if (null != button) {
				TextView text = ViewUtil.findViewByClass(button, TextView.class);
				if (null != text) {
					text.setText("OnDemand (" + aOnDemandWatchlistCount + ")");
				}
			}
		}
		{
			View button = getBtnCinemaSplit();
			if (null != button) {
				TextView text = ViewUtil.findViewByClass(button, TextView.class);
				if (null != text) {
					text.setText("Kino (" + aCinemaWatchlistCount + ")");
				}
			}
		}
	}

	@Override
	protected void onRefreshRasters() {
		// Nothing is loaded while the raster view is missing; the channel view is optional and fed
		// the same data when present.
		if (null != aRasterBroadcastView) {
			aDataCurrentBroadcasts = BroadcastDataNG.obtainRememberBroadcasts();

			if (null != aRasterChannelView) {
				aRasterChannelView.setData(aDataCurrentBroadcasts);
			}

			aRasterBroadcastView.setData(aDataCurrentBroadcasts);
			aRasterBroadcastView.setListingAds(hasSubscription() ? null : getSession().getTVPlanerListingAds());

			// With no rows the empty placeholder is looked up with findViewByIdInflated. With
			// rows, a plain findViewById only hides the placeholder if it already exists.
			if (aDataCurrentBroadcasts.rowCount == 0) {
				View view = findViewByIdInflated(null, R.id.subframe_remember_empty);
				if (null != view) {
					view.setVisibility(View.VISIBLE);
				}
			}
			else {
				View view = findViewById(R.id.subframe_remember_empty);
				if (null != view) {
					view.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	protected void onTrackRasters() {
		trackCurrentPageView("/Merkzettel/");
		oewaContentPage("Service/ProgrammeUndLokalfuehrer/TVProgramme/tele.at", "/Merkzettel/");
	}

	@Override
	protected void onWatchItemsChanged() {
		super.onWatchItemsChanged();

		// After the superclass handling, the whole screen is refreshed.
		doRefresh();
	}

	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Created once and reused, so onStop removes the same instance that onStart registered.
		if (aWatchlistObserver == null) {
			aWatchlistObserver = new DataSetObserver() {
				@Override
				public void onChanged() {
					refreshWatchItems();
				}

				@Override
				public void onInvalidated() {
					refreshWatchItems();
				}
			};
		}
		// One observer serves both overseers; a change in either recounts both lists and relabels
		// the buttons.
		OnDemandOverseer.addWatchItemsObserver(aWatchlistObserver);
		CinemaOverseer.addWatchItemsObserver(aWatchlistObserver);
	}

	@Override
	protected void onStop() {
		if (aWatchlistObserver != null) {
			OnDemandOverseer.removeWatchItemObserver(aWatchlistObserver);
			CinemaOverseer.removeWatchItemObserver(aWatchlistObserver);
		}
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// Back first closes a visible "more" frame and consumes the key; otherwise the default
		// back handling runs.
		View view = getMoreFrame();
		if (null != view && view.getVisibility() == View.VISIBLE) {
			hideMoreFrame(null);
			return;
		}

		super.onBackPressed();
	}

	// Lifecycle
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Layout is rearranged for the new configuration after super applies it.
		rearrange(newConfig);
	}

	private void refreshWatchItems() {
		aOnDemandWatchlistCount = OnDemandOverseer.getOnDemandWatchList().size();
		aCinemaWatchlistCount = CinemaOverseer.getWatchList().size();
		updateNavButtons();
	}

	protected void rearrange(Configuration newConfig) {
		// Only on displays that are not flagged big. Landscape moves the detail children from the
		// portrait frame to the landscape frame, and portrait moves them back. Other orientations
		// move nothing, and super.rearrange runs in every case.
		if (!getResources().getBoolean(R.bool.isBigDisplay)) {
			// move details screen on demand; location depends on orientation
			switch (newConfig.orientation) {
				case Configuration.ORIENTATION_LANDSCAPE:
					moveChildren(R.id.frame_on_demand_detail_portrait, R.id.frame_on_demand_detail_landscape);
					break;
	
				case Configuration.ORIENTATION_PORTRAIT:
					moveChildren(R.id.frame_on_demand_detail_landscape, R.id.frame_on_demand_detail_portrait);
					break;
			}
		}
	
		super.rearrange(newConfig);
		return;
	}

	@Override
	protected void onBtnOnDemandSplitClicked() {
		onShowKlackView(KlackViewEnum.ondemandwatchlist);
	}

	@Override
	protected void onBtnCinemaSplitClicked() {
		onShowKlackView(KlackViewEnum.cinemawatchlist);
	}

	@Override
	protected String getCurrentTrackHint() {
		return null;
	}
}
