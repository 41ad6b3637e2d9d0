/*
 * Shows the user's cinema watchlist in a RecyclerView and keeps the counts of three watchlists (TV
 * programme, on-demand, cinema) on the split buttons in the top bar. Cinema items are requested
 * from CinemaOverseer and arrive through the watchlist items callbacks, which fill the adapter and
 * toggle the empty-state frame. Observers registered in onStart request the data again on change,
 * and onStop removes them. On each refresh the TV remember broadcast data may be replaced and gets
 * this screen as listener, so its row count stays current. Detaching the adapter after onStop and
 * clearing ads after onPause are delayed by one second and cancelled if the screen comes back
 * first.
 */
package de.evlator.klack.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.ModificationResult;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.gong.model.cinema.CinemaOverseer;
import de.evlator.gong.model.cinema.Movie;
import de.evlator.gong.model.onDemand.OnDemandOverseer;
import de.evlator.gong.model.session.SessionHandler;
import de.evlator.klack.model.cinema.CinemaItemRecyclerAdapter;
import de.evlator.ui.TextView;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Log;
import de.jalvevia.R;

import java.util.ArrayList;

public class CinemaWatchlistActivityPhone extends AbstractKlackActivityPhone implements CinemaItemRecyclerAdapter.OnItemClickListener, SessionHandler.CinemaWatchlistItemsListener, CinemaItemRecyclerAdapter.OnItemRememberClickListener, SessionHandler.CinemaWatchlistModifyListener, IBroadcastDataNGListener
{
	private RecyclerView                 aRecyclerView;
	private CinemaItemRecyclerAdapter    aAdapter;
	/**
	 * Created in onStart and set to null in onStop, so every start registers a new observer.
	 */
	private DataSetObserver              aCinemaWatchlistObserver;
	private DataSetObserver              aOnDemandWatchlistObserver;
	private BroadcastDataNG              aTVProgramRememberBroadcast;
	/**
	 * Cached on-demand watchlist size, shown in the OnDemand button label.
	 */
	private int                          aOnDemandWatchlistItemCount;
	/**
	 * Pending adapter detach posted by onStop. onStart cancels it before setting the adapter
	 * again.
	 */
	private Runnable                     aDetachAdapterRunnable;
	/**
	 * Pending ad clearing posted by onPause. onResume cancels it.
	 */
	private Runnable                     aClearAdsRunnable;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		aWantNavigationBottom = false;
		setAdViewType(3);
		super.onCreate(savedInstanceState);

		setupLayout(R.layout.navigation_top_default_2016, R.layout.navigation_top_splitted_variable_background, 0, 0, 0, R.layout.mainframe_cinema_watchlist);
		setNavigationItemSelected(KlackViewEnum.tvplaner, true, true);

		View aBtnProgramFilter = findViewById(R.id.btn_program_filter);
		if (aBtnProgramFilter != null)
			aBtnProgramFilter.setVisibility(View.GONE);

		aRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		aRecyclerView.addItemDecoration(new CinemaItemRecyclerAdapter.ItemDecoration());
		// A null item animator turns off RecyclerView change animations.
		aRecyclerView.setItemAnimator(null);

		View.OnClickListener aBottomButtonListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBottomNavItemClicked(v.getId());
			}
		};

		View aBtnHighlights = findViewById(R.id.btn_cinema_highlight);
		if (aBtnHighlights != null)
			aBtnHighlights.setOnClickListener(aBottomButtonListener);

		View aBtnNewMovies = findViewById(R.id.btn_cinema_new);
		if (aBtnNewMovies != null)
			aBtnNewMovies.setOnClickListener(aBottomButtonListener);

		View aBtnAllMovies = findViewById(R.id.btn_cinema_all);
		if (aBtnAllMovies != null)
			aBtnAllMovies.setOnClickListener(aBottomButtonListener);

		View aBtnComingSoonMovies = findViewById(R.id.btn_cinema_coming_soon);
		if (aBtnComingSoonMovies != null)
			aBtnComingSoonMovies.setOnClickListener(aBottomButtonListener);

		setViewType(ViewType.VIEW_TYPE_CINEMA);
		// Passes the launch Intent through the same path that later Intents take.
		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent aIntent)
	{
		super.onNewIntent(aIntent);
		setIntent(aIntent);
	}

	@Override
	public KlackViewEnum getCurrentKlackView()
	{
		return KlackViewEnum.tvplaner;
	}

	@Override
	protected void onRefresh()
	{
		super.onRefresh();

		// Refreshes the three watchlist sources before tracking and before updating the empty
		// state and button labels.
		refreshTVProgramWatchItems();
		refreshCinemaWatchItems();
		refreshOnDemandWatchItems();

		trackCurrentPageView("/Kino/Merkzettel/");
		oewaContentPage("Service/ProgrammeUndLokalfuehrer/TVProgramme/tele.at", "/Kino/Merkzettel/");
		checkWatchlistState();
		updateNavButtons();
	}

	private void refreshTVProgramWatchItems()
	{
		final BroadcastDataNG aOldBroadcastData = aTVProgramRememberBroadcast;
		// The returned instance may be the same as before. Only when it differs is the old one
		// detached: its listener is removed first so a recycled object sends no further callbacks,
		// then it is removed from the factory and recycled.
		aTVProgramRememberBroadcast = BroadcastDataNG.obtainRememberBroadcasts();

		if (aOldBroadcastData != aTVProgramRememberBroadcast)
		{
			if (aOldBroadcastData != null)
			{
				aOldBroadcastData.removeListener(this);
				BroadcastFactoryNG.getInstance(this).remove(aOldBroadcastData);
				// Called by hand because the old data is no longer listened to. At this point the
				// field already holds the new instance, so the labels show the new count.
				onBroadcastDataDone(aOldBroadcastData);
				aOldBroadcastData.recycle();
			}

			if (aTVProgramRememberBroadcast != null)
				aTVProgramRememberBroadcast.addListener(this);
		}
	}

	private void refreshCinemaWatchItems()
	{
		// Requests only once onStart has created the adapter. The result arrives in
		// onCinemaWatchlistItemsSuccess or onCinemaWatchlistItemsFailed.
		if (aAdapter != null)
			CinemaOverseer.requestWatchlistItems();
	}

	private void refreshOnDemandWatchItems()
	{
		// Reads the size fresh on each call, so the label follows every on-demand watchlist
		// change.
		aOnDemandWatchlistItemCount = OnDemandOverseer.getOnDemandWatchList().size();
		updateNavButtons();
	}

	@SuppressLint("SetTextI18n")
	private void updateNavButtons()
	{
		//TVProgramm
		View aBtnProgram = getBtnProgramSplit();
		if (aBtnProgram != null)
		{
			TextView aBtnText = ViewUtil.findViewByClass(aBtnProgram, TextView.class);
			if (aBtnText != null)
				aBtnText.setText("TV-Programm (" + (aTVProgramRememberBroadcast != null ? aTVProgramRememberBroadcast.rowCount : 0) + ")");
		}

		//On Demand
		View aBtnOnDemand = getBtnOnDemandSplit();
		if (aBtnOnDemand != null)
		{
			TextView aBtnText = ViewUtil.findViewByClass(aBtnOnDemand, TextView.class);
			if (aBtnText != null)
				aBtnText.setText("OnDemand (" + aOnDemandWatchlistItemCount + ")");
		}

		//Kino
		View aBtnCinema = getBtnCinemaSplit();
		if (aBtnCinema != null)
		{
			TextView aBtnText = ViewUtil.findViewByClass(aBtnCinema, TextView.class);
			if (aBtnText != null)
				aBtnText.setText("Kino (" + (aAdapter != null ? aAdapter.getRealItemCount() : 0) + ")");
		}
	}

	private void checkWatchlistState()
	{
		// The empty frame is changed only after the adapter exists. It is visible when the adapter
		// has no real items.
		if (aAdapter != null)
		{
			final View aEmptyFrame = findViewById(R.id.subframe_cinema_watchlist_empty);
			if (aEmptyFrame != null)
				aEmptyFrame.setVisibility(aAdapter.getRealItemCount() == 0 ? View.VISIBLE : View.GONE);
		}

		updateNavButtons();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The adapter is created once and kept across stops. Each start only attaches it again.
		if (aAdapter == null)
		{
			aAdapter = new CinemaItemRecyclerAdapter(this);
			aAdapter.setOnItemRememberClickListener(this);
			aAdapter.setOnItemClickListener(this);
		}

		// After a quick stop and start, this keeps the pending detach from clearing the adapter
		// that was just attached.
		if (aDetachAdapterRunnable != null)
			aRecyclerView.removeCallbacks(aDetachAdapterRunnable);
		aRecyclerView.setAdapter(aAdapter);

		if (aCinemaWatchlistObserver == null)
		{
			aCinemaWatchlistObserver = new DataSetObserver()
			{
				@Override
				public void onChanged()
				{
					refreshCinemaWatchItems();
				}

				@Override
				public void onInvalidated()
				{
					refreshCinemaWatchItems();
				}
			};
		}
		// Registered on every start to match the removal in onStop.
		CinemaOverseer.addWatchItemsObserver(aCinemaWatchlistObserver);
		CinemaOverseer.addWatchlistRequestListener(this);


		if (aOnDemandWatchlistObserver == null)
		{
			aOnDemandWatchlistObserver = new DataSetObserver()
			{
				@Override
				public void onChanged()
				{
					refreshOnDemandWatchItems();
				}

				@Override
				public void onInvalidated()
				{
					refreshOnDemandWatchItems();
				}
			};
		}
		OnDemandOverseer.addWatchItemsObserver(aOnDemandWatchlistObserver);
	}

	@Override
	protected void onStop()
	{
		// The adapter is detached 1000 ms after stopping, unless onStart cancels it first.
		if (aRecyclerView != null)
			aRecyclerView.postDelayed(aDetachAdapterRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					aRecyclerView.setAdapter(null);
				}
			}, 1000L);

		if (aOnDemandWatchlistObserver != null)
		{
			OnDemandOverseer.removeWatchItemObserver(aOnDemandWatchlistObserver);
			aOnDemandWatchlistObserver = null;
		}

		if (aCinemaWatchlistObserver != null)
		{
			CinemaOverseer.removeWatchItemObserver(aCinemaWatchlistObserver);
			aCinemaWatchlistObserver = null;
		}

		// Removed along with the observers, so watchlist results that arrive after stopping no
		// longer reach this screen.
		CinemaOverseer.removeWatchlistRequestListener(this);

		super.onStop();
	}

	@Override
	protected void onPause()
	{
		// Ads are cleared 1000 ms after pausing, unless onResume cancels it first.
		if (aRecyclerView != null)
			aRecyclerView.postDelayed(aClearAdsRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					clearAds();
				}
			}, 1000L);

		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (aRecyclerView != null)
			aRecyclerView.removeCallbacks(aClearAdsRunnable);
	}

	@Override
	protected void onDestroy()
	{
		// Only the listener is removed here. The broadcast data is not recycled.
		if (aTVProgramRememberBroadcast != null)
			aTVProgramRememberBroadcast.removeListener(this);

		super.onDestroy();
	}

	@Override
	public void onItemClicked(long aCinemaId)
	{
		// An id of -1 is ignored.
		if (aCinemaId == -1)
			return;

		if (aAdapter != null)
		{
			// Copies the loaded ids into a long array so the detail screen can page through the
			// whole watchlist. With ids 7, 9 and 12, tapping 9 opens 9 with those three pages. An
			// empty list falls back to the single-id start below.
			final ArrayList<Long> aIds = aAdapter.getRealDataIds();
			if (aIds.size() > 0)
			{
				final long[] aArrayIds = new long[aIds.size()];
				int aIndex = 0;
				for (Long aId : aIds)
				{
					aArrayIds[aIndex] = aId;
					aIndex++;
				}

				if (aArrayIds.length > 0)
				{
					CinemaDetailActivityPhone.startActivity(this, aCinemaId, aArrayIds);
					return;
				}
			}
		}

		CinemaDetailActivityPhone.startActivity(this, aCinemaId);
	}

	@Override
	public void onCinemaWatchlistItemsSuccess(ArrayList<Movie> aWatchlistData)
	{
		if (aAdapter != null)
		{
			// Replaces the adapter content, then updates the empty frame and the labels to the new
			// count.
			aAdapter.setDataNG(aWatchlistData, CinemaItemRecyclerAdapter.UPDATE_TYPES.UPDATE_CURRENT);
			checkWatchlistState();
		}
	}

	@Override
	public void onCinemaWatchlistItemsFailed(String aMessage)
	{
		// On failure the adapter keeps its current data, and only the empty state and labels are
		// updated.
		checkWatchlistState();
	}


	@Override
	public void onItemRememberClicked(long aCinemaId)
	{
		// Toggles membership: a movie already on the watchlist is sent with false (remove), any
		// other with true (add).
		getSessionHandler().modifyCinemaWatchlist(aCinemaId, !CinemaOverseer.hasWatchItemById(aCinemaId), this);
	}

	@Override
	public void onCinemaWatchlistModifySuccess(String aMessage, ModificationResult aResult, long aCinemaId)
	{
	}

	@Override
	public void onCinemaWatchlistModifyFailed(String aMessage, ModificationResult aResult, long aCinemaId)
	{
	}

	/**
	 * Each broadcast callback only updates the labels, since the TV row count may have changed.
	 */
	@Override
	public void onBroadcastDataStart(final BroadcastDataNG aData)
	{
		updateNavButtons();
	}

	@Override
	public void onBroadcastDataUpdate(final BroadcastDataNG aData)
	{
		updateNavButtons();
	}

	@Override
	public void onBroadcastDataFailed(final BroadcastDataNG aData, final String aDescription)
	{
		updateNavButtons();
	}

	@Override
	public void onBroadcastDataDone(final BroadcastDataNG aData)
	{
		updateNavButtons();
	}

	@Override
	protected void onBtnProgramSplitClicked()
	{
		onShowKlackView(KlackViewEnum.tvplaner, true);
	}

	@Override
	protected void onBtnCinemaSplitClicked()
	{
		//nothing todo
	}

	@Override
	protected void onBtnOnDemandSplitClicked()
	{
		onShowKlackView(KlackViewEnum.ondemandwatchlist, true);
	}

	private void onBottomNavItemClicked(final int aButtonId)
	{
		// TYPE_NUM means "nothing chosen". Unlike the info screen, a valid category opens the
		// cinema list for that type.
		CinemaOverseer.CinemaType aCinemaType = CinemaOverseer.CinemaType.TYPE_NUM;

		switch (aButtonId)
		{
			case R.id.btn_cinema_highlight:
				aCinemaType = CinemaOverseer.CinemaType.TYPE_HIGHLIGHT;
				break;
			case R.id.btn_cinema_new:
				aCinemaType = CinemaOverseer.CinemaType.TYPE_NEW;
				break;
			case R.id.btn_cinema_all:
				aCinemaType = CinemaOverseer.CinemaType.TYPE_ALL;
				break;
			case R.id.btn_cinema_coming_soon:
				aCinemaType = CinemaOverseer.CinemaType.TYPE_COMING_SOON;
				break;
			default:
				Log.w(this, "Unknown res id found");
				break;
		}

		if (aCinemaType != CinemaOverseer.CinemaType.TYPE_NUM)
			CinemaActivityPhone.startActivityForCinemaType(this, aCinemaType);
	}

	@Override
	public void pokeAdItems()
	{
		// The adapter needs the RecyclerView to reach its ad items.
		if (aAdapter != null)
			aAdapter.pokeAdItems(aRecyclerView);
	}
}
