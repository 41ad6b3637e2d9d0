/*
 * Shows the user's remembered cinema movies as a list on a tablet, with a movie detail panel and a
 * theater info panel that open beside the list. The lifecycle drives the data. onStart attaches
 * the adapter and registers observers with CinemaOverseer and OnDemandOverseer, and onRefresh
 * reloads the TV, on-demand and cinema watch items. The callbacks then fill the adapter and update
 * the counts in the split navigation buttons. onStop removes the registrations and detaches the
 * adapter one second later unless onStart runs first. The open panels are recorded as extras on
 * the activity intent, and each panel's video player handler is paused and resumed along with its
 * panel.
 */
package de.evlator.klack.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;

import de.evlator.gong.model.JWPlayerConfigurationAssistance;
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
import de.evlator.klack.model.cinema.MovieDetailRecyclerAdapter;
import de.evlator.klack.ui.CinemaDetailViewNG;
import de.evlator.klack.ui.CinemaInfoView;
import de.evlator.klack.ui.IAdapterViewHolder;
import de.evlator.ui.TextView;
import de.evlator.ui.util.SoftInputUtil;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Log;
import de.jalvevia.R;

import java.util.ArrayList;

/**
 * The activity itself is the callback target for item clicks, remember clicks, watchlist
 * responses, theater clicks, detail-view pokes and broadcast data events.
 */
public class CinemaWatchlistActivityTablet extends AbstractKlackActivityTablet
			implements CinemaItemRecyclerAdapter.OnItemClickListener, SessionHandler.CinemaWatchlistItemsListener, CinemaItemRecyclerAdapter.OnItemRememberClickListener, SessionHandler.CinemaWatchlistModifyListener, MovieDetailRecyclerAdapter.ITheaterClickListener, IAdapterViewHolder, IBroadcastDataNGListener
{
	// private---------------------------------------------------------------------------------------

	private RecyclerView aRecyclerView;
	/**
	 * Created in the first onStart and kept across stop/start cycles, so it is null before that;
	 * the methods that use it check for null first.
	 */
	private CinemaItemRecyclerAdapter aAdapter;
	/**
	 * Both observers are created lazily in onStart and set to null in onStop, so each start
	 * registers a new instance and each stop removes exactly the one it registered.
	 */
	private DataSetObserver aCinemaWatchlistObserver;
	private DataSetObserver aOnDemandWatchlistObserver;
	/**
	 * Cached size of the on-demand watchlist, shown in the OnDemand navigation button label.
	 */
	private int aOnDemandWatchlistItemCount;
	/**
	 * Remembered TV broadcasts with this activity registered as a listener; replaced in
	 * refreshTVProgramWatchItems and unregistered in onDestroy.
	 */
	private BroadcastDataNG aTVProgramRememberBroadcast;
	/**
	 * Delayed adapter detach posted by onStop and cancelled by onStart.
	 */
	private Runnable aDetachAdapterRunnable;
	/**
	 * Delayed clearAds posted by onPause and cancelled by onResume.
	 */
	private Runnable aClearAdsRunnable;

	// create/destroy--------------------------------------------------------------------------------

	@Override
	protected void onCreate( final Bundle pSavedInstanceState )
	{
		// These two settings come before super.onCreate so they are already in place while the
		// base onCreate runs.
		aWantNavigationBottom = false;
		setAdViewType( 3 );

		super.onCreate( pSavedInstanceState );

		setPrimaryTitle( "Kino Merkzettel" );
		setSecondaryTitle( null );

		// The tvplaner item is marked as selected in the navigation.
		setNavigationItemSelected( KlackViewEnum.tvplaner, true, true );

		final View btnProgramFilter = findViewById( R.id.btn_program_filter );
		if ( null != btnProgramFilter )
		{
			// The program filter button has no use on this screen, so it is removed from the
			// layout entirely.
			btnProgramFilter.setVisibility( View.GONE );
		}

		// One shared listener sends all four cinema category buttons to onBottomNavItemClicked,
		// which tells them apart by view id.
		final View.OnClickListener bottomNavClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick( final View pView )
			{
				onBottomNavItemClicked( pView.getId() );
			}
		};

		View v = findViewById( R.id.btn_cinema_highlight );
		if ( v != null )
		{
			v.setOnClickListener( bottomNavClickListener );
		}
		v = findViewById( R.id.btn_cinema_new );
		if ( v != null )
		{
			v.setOnClickListener( bottomNavClickListener );
		}
		v = findViewById( R.id.btn_cinema_all );
		if ( v != null )
		{
			v.setOnClickListener( bottomNavClickListener );
		}
		v = findViewById( R.id.btn_cinema_coming_soon );
		if ( v != null )
		{
			v.setOnClickListener( bottomNavClickListener );
		}

		setViewType( ViewType.VIEW_TYPE_CINEMA );

		// The launch intent goes through the same handling as a later intent delivered to a
		// running instance.
		onNewIntent( getIntent() );
	}

	@Override
	protected void onNewIntent( final Intent pIntent )
	{
		super.onNewIntent( pIntent );

		// The detail and info show/hide methods read and write extras on getIntent(), so without
		// this they would keep editing the previous intent.
		setIntent( pIntent );
	}

	@Override
	protected void onDestroy()
	{
		// Unregisters before the activity is destroyed so broadcast callbacks stop arriving, then
		// destroys the video views of both panels.
		if ( null != aTVProgramRememberBroadcast )
		{
			aTVProgramRememberBroadcast.removeListener( this );
		}
		onDestroyVideoView( 1 );
		onDestroyVideoView( 2 );
		super.onDestroy();
	}

	@Override
	protected void setupLayout()
	{
		super.setupLayout();
		// The main frame is set before the lookups below. The close button is used without a null
		// check, so this layout must contain it.
		setMainFrame( R.layout.mainframe_cinema_watchlist_ng );

		final View btnCloseCinemaDetail = findViewById( R.id.btn_close_cinema_detail );
		btnCloseCinemaDetail.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( final View pView )
			{
				hideCinemaDetail();
			}
		} );

		final View btnCloseKinoInfo = findViewById( R.id.btn_close_cinema_info );
		if ( null != btnCloseKinoInfo )
		{
			btnCloseKinoInfo.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( final View pView )
				{
					hideCinemaInfo();
				}
			} );
		}

		// setSpanCount casts this view's layout manager to GridLayoutManager, so the layout must
		// give it one.
		aRecyclerView = (RecyclerView) findViewById( R.id.recyclerView );
		aRecyclerView.addItemDecoration( new CinemaItemRecyclerAdapter.ItemDecoration() );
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

		// All three sources are reloaded. The cinema list comes back asynchronously through
		// onCinemaWatchlistItemsSuccess/Failed.
		refreshTVProgramWatchItems();
		refreshOnDemandWatchItems();
		refreshCinemaWatchItems();

		trackCurrentPageView( "/Kino/Merkzettel/" );
		oewaContentPage( "Service/ProgrammeUndLokalfuehrer/TVProgramme/tele.at", "/Kino/Merkzettel/" );

		// set up caption visibility
		checkWatchlistState();
	}

	/**
	 * Shows the empty-state frame only when the adapter holds zero real items and hides it
	 * otherwise. Before onStart has created the adapter the frame is left as it is, but the nav
	 * labels are always refreshed.
	 */
	private void checkWatchlistState()
	{
		if ( null != aAdapter )
		{
			final View subframeKinoWatchlistEmpty = findViewById( R.id.subframe_cinema_watchlist_empty );
			if ( null != subframeKinoWatchlistEmpty )
			{
				subframeKinoWatchlistEmpty.setVisibility( ( aAdapter.getRealItemCount() == 0 ? View.VISIBLE : View.GONE ) );
			}
		}

		updateNavButtons();
	}

	/**
	 * Swaps in the current remember-broadcast object. If obtainRememberBroadcasts returns the same
	 * instance nothing changes. If it returns a different one, the old one is unregistered,
	 * removed from the factory and recycled, and this activity listens to the new one.
	 */
	private void refreshTVProgramWatchItems()
	{
		final BroadcastDataNG pBroadcast = aTVProgramRememberBroadcast;

		aTVProgramRememberBroadcast = BroadcastDataNG.obtainRememberBroadcasts();
		if ( pBroadcast != aTVProgramRememberBroadcast )
		{
			if ( null != pBroadcast )
			{
				pBroadcast.removeListener( this );
				// The old object is taken out of the factory before it is recycled.
				BroadcastFactoryNG.getInstance( this ).remove( pBroadcast );

				// refresh the nav button counts
				onBroadcastDataDone( pBroadcast );

				// Recycling comes after the label update. updateNavButtons reads
				// aTVProgramRememberBroadcast, which already points to the new object, so the old
				// one is not read once recycled.
				pBroadcast.recycle();
			}

			if ( null != aTVProgramRememberBroadcast )
			{
				aTVProgramRememberBroadcast.addListener( this );
			}
		}
	}

	/**
	 * Each split button's label is a name plus a count in parentheses. For example, 3 broadcast
	 * rows give "TV-Programm (3)"; a null broadcast or adapter counts as 0.
	 */
	@SuppressLint("SetTextI18n" )
	private void updateNavButtons()
	{
		View btn = getBtnProgramSplit();
		if ( null != btn )
		{
			final TextView txtTitle = ViewUtil.findViewByClass( btn, TextView.class );
			if ( null != txtTitle )
			{
				txtTitle.setText( "TV-Programm (" + ( ( null == aTVProgramRememberBroadcast ) ? 0 : aTVProgramRememberBroadcast.rowCount ) + ")" );
			}
		}
		btn = getBtnOnDemandSplit();
		if ( null != btn )
		{
			final TextView txtTitle = ViewUtil.findViewByClass( btn, TextView.class );
			if ( null != txtTitle )
			{
				txtTitle.setText( "OnDemand (" + aOnDemandWatchlistItemCount + ")" );
			}
		}
		btn = getBtnCinemaSplit();
		if ( null != btn )
		{
			final TextView txtTitle = ViewUtil.findViewByClass( btn, TextView.class );
			if ( null != txtTitle )
			{
				txtTitle.setText( "Kino (" + ( ( null == aAdapter ) ? 0 : aAdapter.getRealItemCount() ) + ")" );
			}
		}
	}

	// pause/resume----------------------------------------------------------------------------------

	@Override
	protected void onPause()
	{
		if ( null != aRecyclerView )
		{
			// Ads are cleared only if the activity stays paused for 1000 ms. Returning sooner lets
			// onResume cancel this runnable.
			aRecyclerView.postDelayed( aClearAdsRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					clearAds();
				}
			}, 1000 );
		}
		// Detaches the video player handlers of both panels.
		onPauseVideoView( 1 );
		onPauseVideoView( 2 );

		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if ( null != aRecyclerView )
		{
			aRecyclerView.removeCallbacks( aClearAdsRunnable );
		}

		onResumeVideoView( 1 );
		onResumeVideoView( 2 );

		// The span count is recomputed on resume because the screen configuration may have changed
		// while paused.
		setSpanCount( calcSpanCount() );
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		if ( null == aAdapter )
		{
			aAdapter = new CinemaItemRecyclerAdapter( this );
			aAdapter.setOnItemClickListener( this );
			aAdapter.setOnItemRememberClickListener( this );
		}
		// Cancels a detach still pending from onStop. The field is then cleared so a later onStop
		// posts a new one.
		aRecyclerView.removeCallbacks( aDetachAdapterRunnable );
		aDetachAdapterRunnable = null;
		// The adapter is reattached only if the delayed detach actually ran; otherwise the
		// RecyclerView keeps its current state.
		if ( aRecyclerView.getAdapter() != aAdapter )
		{
			aRecyclerView.setAdapter( aAdapter );
		}
		aRecyclerView.setItemAnimator( null );

		if ( null == aCinemaWatchlistObserver )
		{
			// Any change or invalidation of the cinema watchlist triggers a new request through
			// refreshCinemaWatchItems.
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
		// These registrations are undone in onStop.
		CinemaOverseer.addWatchItemsObserver( aCinemaWatchlistObserver );
		CinemaOverseer.addWatchlistRequestListener( this );

		if ( null == aOnDemandWatchlistObserver )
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
		OnDemandOverseer.addWatchItemsObserver( aOnDemandWatchlistObserver );
	}

	@Override
	protected void onStop()
	{
		if ( null != aRecyclerView )
		{
			// Detaching the adapter is delayed so that a quick stop/start, such as a brief switch
			// to another app, keeps the list intact.
			aDetachAdapterRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					// This runs one second later unless onStart cancels it first.
					aRecyclerView.setAdapter( null );
				}
			};
			aRecyclerView.postDelayed( aDetachAdapterRunnable, 1000 );
		}
		// The observers are removed and set to null so onStart builds and registers new ones.
		if ( null != aOnDemandWatchlistObserver )
		{
			OnDemandOverseer.removeWatchItemObserver( aOnDemandWatchlistObserver );
			aOnDemandWatchlistObserver = null;
		}
		if ( null != aCinemaWatchlistObserver )
		{
			CinemaOverseer.removeWatchItemObserver( aCinemaWatchlistObserver );
			aCinemaWatchlistObserver = null;
		}
		CinemaOverseer.removeWatchlistRequestListener( this );

		super.onStop();
	}

	// user interaction------------------------------------------------------------------------------

	@Override
	public void onBackPressed()
	{
		// Each back press closes one layer in this order: the more frame, the info panel, the
		// detail panel. Only when none of them is open is the default back handling used.
		final View moreFrame = getMoreFrame();
		if ( ( null != moreFrame ) && ( moreFrame.getVisibility() == View.VISIBLE ) )
		{
			hideMoreFrame( null );
			return;
		}
		if ( isCinemaInfoVisible() )
		{
			hideCinemaInfo();
			return;
		}
		if ( isCinemaDetailVisible() )
		{
			hideCinemaDetail();
			return;
		}
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown( final int pKeyCode, final KeyEvent pEvent )
	{
		// If a panel's video is full screen, back leaves full screen and consumes the key before
		// onBackPressed can close the panel. The info panel is checked before the detail panel.
		switch ( pKeyCode )
		{
			case KeyEvent.KEYCODE_BACK:
			{
				if ( isCinemaInfoVisible() )
				{
					final View container = getCinemaInfoViewContainer( getResources().getConfiguration().orientation );
					if ( container != null )
					{
						final View jwpContainer = container.findViewById( R.id.subframe_cinema_info );
						if ( jwpContainer != null )
						{
							final JWPlayerConfigurationAssistance.MyJWPlayerHandler handler = (JWPlayerConfigurationAssistance.MyJWPlayerHandler) jwpContainer.getTag( R.id.tag_jw_player_handler );
							if ( ( handler != null ) && ( handler.isFullScreen() ) )
							{
								handler.changeScreenTo( false );
								return true;
							}
						}
					}
				}
				if ( isCinemaDetailVisible() )
				{
					final View container = getCinemaDetailViewContainer( getResources().getConfiguration().orientation );
					if ( container != null )
					{
						final View jwpContainer = container.findViewById( R.id.subframe_cinema_detail );
						if ( jwpContainer != null )
						{
							final JWPlayerConfigurationAssistance.MyJWPlayerHandler handler = (JWPlayerConfigurationAssistance.MyJWPlayerHandler) jwpContainer.getTag( R.id.tag_jw_player_handler );
							if ( ( handler != null ) && ( handler.isFullScreen() ) )
							{
								handler.changeScreenTo( false );
								return true;
							}
						}
					}
				}
				break;
			}
		}

		return super.onKeyDown( pKeyCode, pEvent );
	}

	@Override
	public void onConfigurationChanged( final Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );

		rearrange( newConfig );

		setSpanCount( calcSpanCount() );
	}

	// detail/info views-----------------------------------------------------------------------------

	@Nullable
	private View getCinemaDetailViewContainer( final int pOrientation )
	{
		// On a big display one frame serves both orientations. Otherwise the landscape or portrait
		// frame is chosen from the orientation passed in. getCinemaInfoViewContainer follows the
		// same pattern.
		View ret = null;
		if ( getResources().getBoolean( R.bool.isBigDisplay ) )
		{
			ret = findViewById( R.id.frame_cinema_detail );
		}
		else if ( pOrientation == Configuration.ORIENTATION_LANDSCAPE )
		{
			ret = findViewById( R.id.frame_cinema_detail_landscape );
		}
		else
		{
			ret = findViewById( R.id.frame_cinema_detail_portrait );
		}
		return ret;
	}

	@Nullable
	private View getCinemaInfoViewContainer( final int pOrientation )
	{
		View ret = null;
		if ( getResources().getBoolean( R.bool.isBigDisplay ) )
		{
			ret = findViewById( R.id.frame_cinema_info );
		}
		else if ( pOrientation == Configuration.ORIENTATION_LANDSCAPE )
		{
			ret = findViewById( R.id.frame_cinema_info_landscape );
		}
		else
		{
			ret = findViewById( R.id.frame_cinema_info_portrait );
		}
		return ret;
	}

	@Nullable
	private View getDetailContainer()
	{
		return findViewById( R.id.frame_detail_container );
	}

	/**
	 * Visible means the container for the current orientation exists and is VISIBLE.
	 */
	private boolean isCinemaDetailVisible()
	{
		final View container = getCinemaDetailViewContainer( getResources().getConfiguration().orientation );
		return( container != null ) && ( container.getVisibility() == View.VISIBLE );
	}

	/**
	 * Closing the detail pauses its video, hides it, clears its ads, removes the detail extra and
	 * clears the list selection. The shared detail container is hidden only when the info panel is
	 * also closed.
	 */
	private void hideCinemaDetail()
	{
		final View container = getCinemaDetailViewContainer( getResources().getConfiguration().orientation );
		if ( ( container != null ) && ( container.getVisibility() != View.GONE ) )
		{
			onPauseVideoView( 1 );
			container.setVisibility( View.GONE );
			clearDetailAds();
			final Intent intent = getIntent();
			intent.removeExtra( "extra_detail_id" );
			if ( null != aAdapter )
			{
				aAdapter.setSelectedItem( null );
			}
			if ( !isCinemaInfoVisible() )
			{
				hideDetailContainer();
			}
		}
	}

	/**
	 * -1 means no movie, and nothing happens. The detail id is stored in the intent before the
	 * view updates.
	 */
	private void showCinemaDetail( final long pCinemaId )
	{
		if ( pCinemaId != -1 )
		{
			final View container = getCinemaDetailViewContainer( getResources().getConfiguration().orientation );
			if ( container != null )
			{
				getIntent().putExtra( "extra_detail_id", pCinemaId );

				if ( container.getVisibility() != View.VISIBLE )
				{
					onResumeVideoView( 1 );
				}
				final View view = ViewUtil.findViewByClass( container, CinemaDetailViewNG.class );
				if ( view != null )
				{
					final CinemaDetailViewNG cinemaDetailView = (CinemaDetailViewNG) view;
					// Opening a different movie scrolls the panel to the top and clears its ads.
					// Opening the same id again keeps the scroll position.
					if ( cinemaDetailView.getDetailId() != pCinemaId )
					{
						view.scrollTo( 0, 0 );
						clearDetailAds();
					}
					cinemaDetailView.update( pCinemaId );
				}
				// Note that onResumeVideoView(1) above runs while the container is still hidden,
				// so it attaches the player but skips refreshVideoSelf.
				if ( container.getVisibility() != View.VISIBLE )
				{
					container.setVisibility( View.VISIBLE );
					showDetailContainer();
				}
				// Opening a detail closes the info panel.
				if ( isCinemaInfoVisible() )
				{
					hideCinemaInfo();
				}
			}
		}
	}

	private boolean isCinemaInfoVisible()
	{
		final View container = getCinemaInfoViewContainer( getResources().getConfiguration().orientation );
		return( container != null ) && ( container.getVisibility() == View.VISIBLE );
	}

	private void hideCinemaInfo()
	{
		final View container = getCinemaInfoViewContainer( getResources().getConfiguration().orientation );
		if ( ( container != null ) && ( container.getVisibility() != View.GONE ) )
		{
			onPauseVideoView( 2 );

			container.setVisibility( View.GONE );
			final Intent intent = getIntent();
			intent.removeExtra( "extra_cinema_info_id" );

			if ( !isCinemaDetailVisible() )
			{
				hideDetailContainer();
			}
		}
	}

	/**
	 * Closes the more frame first. A theater id of 0 is ignored here, unlike the -1 check for
	 * movie ids.
	 */
	private void showCinemaInfo( final long pCinemaId )
	{
		hideMoreFrame( null );
		if ( pCinemaId != 0 )
		{
			final View container = getCinemaInfoViewContainer( getResources().getConfiguration().orientation );
			if ( container != null )
			{
				getIntent().putExtra( "extra_cinema_info_id", pCinemaId );

				if ( container.getVisibility() != View.VISIBLE )
				{
					onResumeVideoView( 2 );
				}
				final View view = ViewUtil.findViewByClass( container, CinemaInfoView.class );
				if ( view != null )
				{
					final CinemaInfoView cinemaInfoView = (CinemaInfoView)view;
					cinemaInfoView.update( pCinemaId );
				}
				if ( container.getVisibility() != View.VISIBLE )
				{
					container.setVisibility( View.VISIBLE );
					showDetailContainer();
				}
			}
		}
	}

	/**
	 * Hiding or showing the detail container changes the room left for the list, so the span count
	 * is recomputed. Both methods act only when the visibility actually changes.
	 */
	private void hideDetailContainer()
	{
		final View container = getDetailContainer();
		if ( ( container != null ) && ( container.getVisibility() != View.GONE ) )
		{
			container.setVisibility( View.GONE );
			setSpanCount( calcSpanCount() );
		}
	}

	private void showDetailContainer()
	{
		final View container = getDetailContainer();
		if ( ( container != null ) && ( container.getVisibility() != View.VISIBLE ) )
		{
			container.setVisibility( View.VISIBLE );
			setSpanCount( calcSpanCount() );
		}
	}

	@Override
	public void onItemClicked( final long pId )
	{
		// -1 marks a click without a movie id.
		if ( pId != -1 )
		{
			showCinemaDetail( pId );
		}
	}

	// others----------------------------------------------------------------------------------------

	public void setSpanCount( final int pSpanCount )
	{
		// The count is clamped to at least 1, so 0 or a negative value becomes 1. The adapter gets
		// the same value as the layout manager.
		final int spanCount = Math.max( 1, pSpanCount );
		( (GridLayoutManager) aRecyclerView.getLayoutManager() ).setSpanCount( spanCount );
		if ( aAdapter != null )
		{
			aAdapter.setSpanCount( spanCount );
		}
	}

	private void refreshOnDemandWatchItems()
	{
		// The count comes from the current size of the on-demand list held by OnDemandOverseer.
		aOnDemandWatchlistItemCount = OnDemandOverseer.getOnDemandWatchList().size();
		updateNavButtons();
	}

	private void refreshCinemaWatchItems()
	{
		if ( null != aAdapter )
		{
			// The request is skipped before the adapter exists. The answer arrives through the
			// request listener registered in onStart.
			CinemaOverseer.requestWatchlistItems();
		}
	}

	@Override
	public void onCinemaWatchlistItemsSuccess( final ArrayList<Movie> pWatchItems )
	{
		if ( null != aAdapter )
		{
			// After new data arrives, refreshSelectedItem updates the highlighted item for the new
			// data, then the empty state and labels are updated.
			aAdapter.setDataNG( pWatchItems, CinemaItemRecyclerAdapter.UPDATE_TYPES.UPDATE_CURRENT );
			aAdapter.refreshSelectedItem();
			checkWatchlistState();
		}
	}

	@Override
	public void onCinemaWatchlistItemsFailed( final String pMessage )
	{
		// On failure the adapter keeps its previous contents, and the empty state and labels are
		// recomputed from them.
		checkWatchlistState();
	}

	@Override
	public void onItemRememberClicked( final long pItemId )
	{
		// Toggles membership: a movie already in the watchlist is removed, any other is added. The
		// modify callbacks below are empty, so the list only refreshes through the observer and
		// request callbacks.
		getSessionHandler().modifyCinemaWatchlist( pItemId, !CinemaOverseer.hasWatchItemById( pItemId ), this );
	}

	@Override
	public void onCinemaWatchlistModifySuccess( final String pMessage, final ModificationResult pResult, final long pItemId )
	{
	}

	@Override
	public void onCinemaWatchlistModifyFailed( final String pMessage, final ModificationResult pResult, final long pItemId )
	{
	}

	@Override
	protected void rearrange( final Configuration newConfig )
	{
		// On small displays the panel contents move from the frames of the previous orientation
		// into those of the new one, before the base class rearranges. Big displays use a single
		// frame and need no move.
		if ( !getResources().getBoolean( R.bool.isBigDisplay ) )
		{
			switch ( newConfig.orientation )
			{
				case Configuration.ORIENTATION_PORTRAIT:
					moveChildren( R.id.frame_cinema_detail_landscape, R.id.frame_cinema_detail_portrait );
					moveChildren( R.id.frame_cinema_info_landscape, R.id.frame_cinema_info_portrait );
					break;
				case Configuration.ORIENTATION_LANDSCAPE:
					moveChildren( R.id.frame_cinema_detail_portrait, R.id.frame_cinema_detail_landscape );
					moveChildren( R.id.frame_cinema_info_portrait, R.id.frame_cinema_info_landscape );
					break;
			}
		}

		super.rearrange( newConfig );
	}

	@Override
	public void iPokeYouHard( @NonNull final View pView, @NonNull final Object pObject )
	{
		// Acts only when a Movie comes from the CinemaDetailViewNG inside the visible detail
		// container. It then tracks the view, requests the page ad and highlights the movie in the
		// list.
		if ( ( pView instanceof CinemaDetailViewNG ) && ( pObject instanceof Movie ) )
		{
			final View container = getCinemaDetailViewContainer( getResources().getConfiguration().orientation );
			if ( ( container != null ) && ( container.getVisibility() == View.VISIBLE ) )
			{
				final View view = ViewUtil.findViewByClass( container, CinemaDetailViewNG.class );
				if ( view == pView )
				{
					final Movie cinemaItem = (Movie) pObject;
					trackCinemaDetailView( cinemaItem );
					getPageAdView( pView, pObject );
					if ( null != aAdapter )
					{
						aAdapter.setSelectedItem( cinemaItem );
					}
				}
			}
		}
	}

	/**
	 * All four broadcast callbacks only refresh the navigation labels, since the broadcast row
	 * count may have changed.
	 */
	@Override
	public void onBroadcastDataStart( final BroadcastDataNG pBroadcastData )
	{
		updateNavButtons();
	}

	@Override
	public void onBroadcastDataUpdate( final BroadcastDataNG pBroadcastData )
	{
		updateNavButtons();
	}

	@Override
	public void onBroadcastDataFailed( final BroadcastDataNG pBroadcastData, final String pErrorText )
	{
		updateNavButtons();
	}

	@Override
	public void onBroadcastDataDone( final BroadcastDataNG pBroadcastData )
	{
		updateNavButtons();
	}

	@Override
	protected int getNavigationTopLayoutId()
	{
		return R.layout.navigation_top_splitted_variable_background;
	}

	@Override
	protected void onBtnProgramSplitClicked()
	{
		// The program split button opens the tvplaner view.
		onShowKlackView( KlackViewEnum.tvplaner, true );
	}

	@Override
	protected void onBtnCinemaSplitClicked()
	{
	}

	@Override
	protected void onBtnOnDemandSplitClicked()
	{
		onShowKlackView( KlackViewEnum.ondemandwatchlist, true );
	}

	private void onBottomNavItemClicked( final int pResId )
	{
		// TYPE_NUM serves as the "no match" value. An unknown id is logged and starts nothing.
		CinemaOverseer.CinemaType cinemaType = CinemaOverseer.CinemaType.TYPE_NUM;

		switch ( pResId )
		{
			case R.id.btn_cinema_highlight:
				cinemaType = CinemaOverseer.CinemaType.TYPE_HIGHLIGHT;
				break;
			case R.id.btn_cinema_new:
				cinemaType = CinemaOverseer.CinemaType.TYPE_NEW;
				break;
			case R.id.btn_cinema_all:
				cinemaType = CinemaOverseer.CinemaType.TYPE_ALL;
				break;
			case R.id.btn_cinema_coming_soon:
				cinemaType = CinemaOverseer.CinemaType.TYPE_COMING_SOON;
				break;
			default:
				Log.w( this, "Unknown res id found" );
				break;
		}

		if ( cinemaType != CinemaOverseer.CinemaType.TYPE_NUM )
		{
			// Opens the cinema activity for the chosen category.
			CinemaActivityTablet.startActivityForCinemaType( this, cinemaType );
		}
	}

	@Override
	@Nullable
	protected String getCurrentTrackHint()
	{
		return null;
	}

	private int calcSpanCount()
	{
		return 1;
	}

	// video view type 1 is the cinema detail, 2 the cinema info
	private void onPauseVideoView( final int pVideoViewType )
	{
		// The type selects the container, and the same type picks the subframe that holds the
		// player handler tag.
		View containerView = null;

		switch ( pVideoViewType )
		{
			case 1:
				containerView = getCinemaDetailViewContainer( getResources().getConfiguration().orientation );
				break;
			case 2:
				containerView = getCinemaInfoViewContainer( getResources().getConfiguration().orientation );
				break;
		}

		if ( null != containerView )
		{
			final View jwpFrame = containerView.findViewById( pVideoViewType == 1 ?
				R.id.subframe_cinema_detail :
				R.id.subframe_cinema_info );
			// The instanceof check also covers a missing tag, so a panel without a player is
			// skipped.
			if ( ( jwpFrame != null ) && ( jwpFrame.getTag( R.id.tag_jw_player_handler ) instanceof JWPlayerConfigurationAssistance.MyJWPlayerHandler ) )
			{
				final JWPlayerConfigurationAssistance.MyJWPlayerHandler handler = (JWPlayerConfigurationAssistance.MyJWPlayerHandler) jwpFrame.getTag( R.id.tag_jw_player_handler );
				handler.onDetach();
			}
		}
	}

	@SuppressWarnings( "unused" )
	private void onDestroyVideoView( final int pVideoViewType )
	{
		View containerView = null;

		switch ( pVideoViewType )
		{
			case 1:
				containerView = getCinemaDetailViewContainer( getResources().getConfiguration().orientation );
				break;
			case 2:
				containerView = getCinemaInfoViewContainer( getResources().getConfiguration().orientation );
				break;
		}

		if ( null != containerView )
		{
			final View jwpFrame = containerView.findViewById( pVideoViewType == 1 ?
				R.id.subframe_cinema_detail :
				R.id.subframe_cinema_info );
			if ( ( jwpFrame != null ) && ( jwpFrame.getTag( R.id.tag_jw_player_handler ) instanceof JWPlayerConfigurationAssistance.MyJWPlayerHandler ) )
			{
				final JWPlayerConfigurationAssistance.MyJWPlayerHandler handler = (JWPlayerConfigurationAssistance.MyJWPlayerHandler) jwpFrame.getTag( R.id.tag_jw_player_handler );
				handler.destroyVideoView();
			}
		}
	}

	/**
	 * Reattaches the panel's player handler. The video is refreshed only while that panel is
	 * visible.
	 */
	private void onResumeVideoView( final int pVideoViewType )
	{
		View containerView = null;

		switch ( pVideoViewType )
		{
			case 1:
				containerView = getCinemaDetailViewContainer( getResources().getConfiguration().orientation );
				break;
			case 2:
				containerView = getCinemaInfoViewContainer( getResources().getConfiguration().orientation );
				break;
		}

		if ( null != containerView )
		{
			final View jwpFrame = containerView.findViewById( pVideoViewType == 1 ?
				R.id.subframe_cinema_detail :
				R.id.subframe_cinema_info );
			if ( ( jwpFrame != null ) && ( jwpFrame.getTag( R.id.tag_jw_player_handler ) instanceof JWPlayerConfigurationAssistance.MyJWPlayerHandler ) )
			{
				final JWPlayerConfigurationAssistance.MyJWPlayerHandler handler = (JWPlayerConfigurationAssistance.MyJWPlayerHandler) jwpFrame.getTag( R.id.tag_jw_player_handler );
				handler.onAttach();
				if ( ( ( pVideoViewType == 1 ) && ( isCinemaDetailVisible() ) ) || ( ( pVideoViewType == 2 ) && ( isCinemaInfoVisible() ) ) )
				{
					handler.refreshVideoSelf();
				}
			}
		}
	}

	@Override
	public void pokeAdItems()
	{
		// Before onStart creates the adapter there are no items to poke.
		if ( null != aAdapter )
		{
			aAdapter.pokeAdItems( aRecyclerView );
		}
	}

	@Override
	public void onRefreshTitle( @Nullable final String pTitle )
	{
	}

	public void onSearchSubmit( final View pView )
	{
		// Closes the soft keyboard for the view that submitted the search.
		SoftInputUtil.hideSoftKeyboardRecursive( pView );
	}

	@Override
	public void onTheaterClicked( final long pId )
	{
		// A theater id of 0 is ignored, the same rule showCinemaInfo applies.
		if ( pId != 0L )
		{
			showCinemaInfo( pId );
		}
	}
}
