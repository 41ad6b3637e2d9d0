/*
 * Phone screen listing remembered broadcasts from BroadcastDataNG.obtainRememberBroadcasts, with
 * three split buttons labelled with counts: TV broadcasts, on-demand items and cinema items. The
 * on-demand and cinema counts are cached in fields. They are refreshed through one DataSetObserver
 * registered with both overseers in onStart and removed in onStop. onRefresh handles a pending
 * alarm extra first; opening its details returns early, which skips the count update, the tracking
 * and the button labels.
 */
package de.evlator.klack.app;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;

import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.cinema.CinemaOverseer;
import de.evlator.gong.model.onDemand.OnDemandOverseer;
import de.evlator.klack.model.session.Session;
import de.evlator.klack.ui.AbstractBroadcastViewPhone;
import de.evlator.ui.TextView;
import de.evlator.ui.util.ViewUtil;
import de.jalvevia.R;

public class TVPlanerActivityPhone extends AbstractBroadcastActivityPhone {


	/**
	 * Cached watch list sizes used by updateNavButtons; they stay 0 until refreshWatchItems first
	 * runs.
	 */
	private int aOnDemandWatchlistCount;
	private int aCinemaWatchlistCount;
	/**
	 * Created once and kept across start/stop cycles, so onStop removes the same instance that
	 * onStart added.
	 */
	private DataSetObserver aWatchlistObserver;


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupLayout(R.layout.navigation_top_default_2016, R.layout.navigation_top_splitted_variable_background, 0, 0, 0, 0);
		setNavigationItemSelected(KlackViewEnum.tvplaner, true, true);

		View view = findViewById(R.id.btn_program_filter);
		if (null != view) {
			view.setVisibility(View.GONE);
		}

		aRasterBroadcastView.setWatchItemHighlightEnabled(false);
		// Runs the launch intent through onNewIntent so super sees it and it is stored via
		// setIntent.
		onNewIntent(getIntent());
		setPrimaryTitle("Merkzettel");
		setViewType(ViewType.VIEW_TYPE_PROGRAM);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	@Override
	public KlackViewEnum getCurrentKlackView() {
		return KlackViewEnum.tvplaner;
	}

	/**
	 * Left empty; this screen tracks its page view in onRefresh instead.
	 */
	@Override
	protected void onTrackRasters() {
	}

	@Override
	protected void onRefreshRasters() {
		final Session session = getSession();
		// Listing ads are set only without a subscription; otherwise null clears them.
		aRasterBroadcastView.setListingAds(hasSubscription() ? null : session.getTVPlanerListingAds());
		aDataCurrentBroadcasts = BroadcastDataNG.obtainRememberBroadcasts();
		aRasterBroadcastView.setData(aDataCurrentBroadcasts);

		// With no rows the empty placeholder is looked up with findViewByIdInflated. With rows, a
		// plain findViewById only hides the placeholder if it already exists.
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

	@Override
	protected int getMainFrameLayoutId() {
		return R.layout.mainframe_program_remember;
	}

	@Override
	public void onBroadcastClicked(BroadcastNG b, AbstractBroadcastViewPhone.BroadcastMarker m) {
		// The detail screen receives the whole list's ids and times along with the clicked
		// broadcast's id and time.
		long[] broadcastIds = aDataCurrentBroadcasts.getBroadcastIds();
		int[] broadcastTimes = aDataCurrentBroadcasts.getTimes();
		ProgramDetailActivityPhone.startActivity(this, b.id, b.time, broadcastIds, broadcastTimes);
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();

		Intent intent = getIntent();
		if (null != intent) {
			// -1 means no alarm extra. The extra is removed before the details open, so a later
			// refresh does not open them again.
			long broadcastId = intent.getLongExtra("alarmBroadcastId", -1);
			if (broadcastId != -1) {
				intent.removeExtra("alarmBroadcastId");
				onShowDetails(broadcastId, intent.getIntExtra("alarmBroadcastTime", -1), getString(R.string.user_agent_url_format, getString(R.string.user_agent_uri_tvplaner)));
				return;
			}
		}

		refreshWatchItems();

		trackPageView("/Merkzettel/");
		oewaContentPage("Service/ProgrammeUndLokalfuehrer/TVProgramme/tele.at", "/Merkzettel/");

		updateNavButtons();

		return;
	}

	@Override
	protected void onBtnProgramSplitClicked() {
		//Ignore
	}

	private void updateNavButtons() {
		{
			View button = getBtnProgramSplit();
			if (null != button) {
				TextView text = ViewUtil.findViewByClass(button, TextView.class);
				if (null != text) {
					// A null data set counts as 0; three rows read "TV-Programm (3)".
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
	protected void onStart() {
		super.onStart();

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
		// One observer serves both overseers, so a change in either recounts both lists.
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

	/**
	 * Reads both list sizes, then updates the labels; the TV count comes from
	 * aDataCurrentBroadcasts as it stands.
	 */
	private void refreshWatchItems() {
		aOnDemandWatchlistCount = OnDemandOverseer.getOnDemandWatchList().size();
		aCinemaWatchlistCount = CinemaOverseer.getWatchList().size();
		updateNavButtons();
	}

	@Override
	protected void onBtnOnDemandSplitClicked() {
		onShowKlackView(KlackViewEnum.ondemandwatchlist);
	}

	@Override
	protected void onBtnCinemaSplitClicked() {
		onShowKlackView(KlackViewEnum.cinemawatchlist);
	}
}
