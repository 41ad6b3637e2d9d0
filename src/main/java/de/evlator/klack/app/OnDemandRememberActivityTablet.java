/*
 * Shows the on-demand watchlist on a tablet as a one-column grid, with a detail frame beside or
 * below it for the chosen item and split navigation labels that count TV-program remembers,
 * on-demand items and cinema items. In onStart the activity makes its adapter and registers
 * observers with OnDemandOverseer and CinemaOverseer. Observer callbacks and onRefresh start an
 * on-demand request whose answer arrives in onDemandWatchlistItemsSuccess or Failed, then the
 * empty view and labels are updated. The TV count comes from a BroadcastDataNG whose listener
 * callbacks redraw the labels. The detail's video handler, kept as a view tag, is attached,
 * detached and destroyed with the lifecycle and with the detail's visibility.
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
import de.evlator.gong.model.onDemand.OnDemandItem;
import de.evlator.gong.model.onDemand.OnDemandOverseer;
import de.evlator.gong.model.session.SessionHandler;
import de.evlator.klack.model.onDemand.OnDemandItemRecyclerAdapter;
import de.evlator.klack.ui.IAdapterViewHolder;
import de.evlator.klack.ui.OnDemandDetailView;
import de.evlator.ui.TextView;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Log;
import de.jalvevia.R;

import java.util.ArrayList;

/**
 * The activity is its own listener for item clicks, remember clicks, watchlist results, watchlist
 * modifications, broadcast updates and pokes from the detail view.
 */
public class OnDemandRememberActivityTablet extends AbstractKlackActivityTablet
	implements
	OnDemandItemRecyclerAdapter.OnDemandItemClickListener, SessionHandler.OnDemandWatchlistItemsListener,
	OnDemandItemRecyclerAdapter.OnDemandItemRememberClickListener, SessionHandler.OnDemandWatchlistModifyListener,
	IAdapterViewHolder, IBroadcastDataNGListener
{

	private RecyclerView				aRecyclerView;
	private OnDemandItemRecyclerAdapter	aAdapter;
	/**
	 * Created in onStart and registered with OnDemandOverseer; onStop unregisters it and sets it
	 * back to null, so the next onStart builds and registers a new one.
	 */
	private DataSetObserver				aOnDemandWatchlistObserver	= null;
	private DataSetObserver				aCinemaWatchlistObserver	= null;
	/**
	 * Cached by refreshCinemaWatchItems so updateNavButtons can draw the cinema label without
	 * asking CinemaOverseer again.
	 */
	private int							aCinemaWatchlistItemCount	= 0;
	/**
	 * Its rowCount drives the TV-Programm label; when it is replaced, or in onDestroy, its
	 * listener is removed and it is taken out of the factory and recycled.
	 */
	private BroadcastDataNG				aTVProgramRememberBroadcast	= null;
	/**
	 * Posted in onStop to detach the adapter after 1000 ms; onStart cancels it, so a quick stop
	 * and start keeps the adapter attached.
	 */
	private Runnable					aAdapterDetachRunnable		= null;
	/**
	 * Posted in onPause to clear ads after 1000 ms; onResume removes it, so a short pause keeps
	 * the ads.
	 */
	private Runnable					aClearAdsRunnable			= null;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		aWantNavigationBottom = false;
		setAdViewType( 3 );

		super.onCreate( savedInstanceState );

		setPrimaryTitle( "OnDemand Merkzettel" );
		setSecondaryTitle( null );

		// Marks tvplaner as the selected item, the same value getCurrentKlackView returns.
		setNavigationItemSelected( KlackViewEnum.tvplaner, true, true );
		View v = findViewById( R.id.btn_program_filter );
		if( v != null ) {
			v.setVisibility( View.GONE );
		}
		// One listener serves all three bottom buttons; onBottomNavItemClicked tells them apart by
		// view id.
		View.OnClickListener bottomNavClickListener = new View.OnClickListener() {
			@Override
			public void onClick( View v )
			{
				onBottomNavItemClicked( v.getId() );
			}
		};
		v = findViewById( R.id.btn_on_demand_highlight );
		if( v != null ) {
			v.setOnClickListener( bottomNavClickListener );
		}
		v = findViewById( R.id.btn_on_demand_new );
		if( v != null ) {
			v.setOnClickListener( bottomNavClickListener );
		}
		v = findViewById( R.id.btn_on_demand_all );
		if( v != null ) {
			v.setOnClickListener( bottomNavClickListener );
		}

		setViewType( AbstractKlackActivityTablet.ViewType.VIEW_TYPE_ON_DEMAND );
		// The launching intent goes through onNewIntent, so the first intent and any later one are
		// both stored with setIntent.
		onNewIntent( getIntent() );
	}

	@Override
	protected void onNewIntent( Intent intent )
	{
		super.onNewIntent( intent );
		// setIntent matters because showOnDemandDetail and hideOnDemandDetail read and write
		// extra_detail_id on getIntent().
		setIntent( intent );

		// do nothing - nothing to show
	}

	@Override
	protected void setupLayout()
	{
		super.setupLayout();
		setMainFrame( R.layout.mainframe_watchlist_on_demand );
		// No null check: the watchlist layout must contain the close button and the recycler view,
		// or setup fails.
		findViewById( R.id.btn_close_on_demand_detail ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v )
			{
				hideOnDemandDetail();
			}
		} );

		aRecyclerView = (RecyclerView) findViewById( R.id.recyclerView );
		aRecyclerView.addItemDecoration( new OnDemandItemRecyclerAdapter.ItemDecoration() );
	}

	/**
	 * On big displays there is one detail frame; otherwise the frame depends on orientation, e.g.
	 * a small display in landscape gives frame_on_demand_detail_landscape. Returns null when the
	 * layout lacks that frame.
	 */
	@Nullable
	private View getOnDemandDetailViewContainer( int orientation )
	{
		View result;
		if( getResources().getBoolean( R.bool.isBigDisplay ) ) {
			result = findViewById( R.id.frame_on_demand_detail );
		} else {
			if( orientation == Configuration.ORIENTATION_LANDSCAPE ) {
				result = findViewById( R.id.frame_on_demand_detail_landscape );
			} else {
				result = findViewById( R.id.frame_on_demand_detail_portrait );
			}
		}
		return result;
	}

	@SuppressWarnings("SameReturnValue")
	@Override
	public KlackViewEnum getCurrentKlackView()
	{
		return KlackViewEnum.tvplaner;
	}

	@Override
	protected void onRefresh()
	{
		super.onRefresh();
		// The TV source is swapped synchronously, the on-demand list is requested and arrives
		// later through the watchlist callbacks, and the cinema count is read at once.
		refreshTVProgramWatchItems();
		refreshOnDemandWatchItems();
		refreshCinemaWatchItems();

		trackCurrentPageView( "/OnDemand/Merkzettel/" );
		oewaContentPage( "Service/ProgrammeUndLokalfuehrer/TVProgramme/tele.at", "/OnDemand/Merkzettel/" );
		// Checks the empty state with the adapter's current data; it is checked again when the
		// request answers.
		checkOnDemandWatchlistState();
	}

	private void checkOnDemandWatchlistState()
	{
		if( aAdapter != null ) {
			View emptyView = findViewById( R.id.subframe_on_demand_watchlist_empty );
			if( emptyView != null ) {
				// The empty view depends on the real item count, so extra rows such as ads do not
				// hide it.
				emptyView.setVisibility( (aAdapter.getRealItemCount() == 0) ? View.VISIBLE : View.GONE );
			}
		}
		// Labels are redrawn even when no adapter exists yet, which shows zero for OnDemand.
		updateNavButtons();
	}

	/**
	 * Work happens only when obtainRememberBroadcasts returns a different instance. The listener
	 * is removed from the old one first, and the old one is recycled last.
	 */
	private void refreshTVProgramWatchItems()
	{
		final BroadcastDataNG tRemoveRef = aTVProgramRememberBroadcast;
		aTVProgramRememberBroadcast = BroadcastDataNG.obtainRememberBroadcasts();

		if( tRemoveRef != aTVProgramRememberBroadcast ) {
			if( tRemoveRef != null ) {
				tRemoveRef.removeListener( this );
				BroadcastFactoryNG.getInstance( this ).remove( tRemoveRef );
				// Called on the old instance, but updateNavButtons reads the field, which already
				// holds the new one, so the label shows the new count.
				onBroadcastDataDone( tRemoveRef ); // refresh nav button in a row!
				tRemoveRef.recycle();
			}
			if( aTVProgramRememberBroadcast != null ) {
				aTVProgramRememberBroadcast.addListener( this );
			}
		}
	}

	@SuppressLint("SetTextI18n")
	private void updateNavButtons()
	{
		// Each label reads "Name (count)", e.g. a broadcast with rowCount 3 gives "TV-Programm
		// (3)"; a null broadcast or adapter counts as 0.
		View v = getBtnProgramSplit();
		if( v != null ) {
			TextView t = ViewUtil.findViewByClass( v, TextView.class );
			if( t != null ) {
				t.setText( "TV-Programm (".concat( String.valueOf( (aTVProgramRememberBroadcast != null) ? aTVProgramRememberBroadcast.rowCount : 0 ) ).concat( ")" ) );
			}
		}

		v = getBtnOnDemandSplit();
		if( v != null ) {
			TextView t = ViewUtil.findViewByClass( v, TextView.class );
			if( t != null ) {
				t.setText( "OnDemand (".concat( String.valueOf( (aAdapter != null) ? aAdapter.getRealItemCount() : 0 ) ).concat( ")" ) );
			}
		}

		v = getBtnCinemaSplit();
		if( v != null ) {
			TextView t = ViewUtil.findViewByClass( v, TextView.class );
			if( t != null ) {
				t.setText( "Kino (".concat( String.valueOf( aCinemaWatchlistItemCount ) ).concat( ")" ) );
			}
		}
	}

	@Override
	protected void onPause()
	{
		if( aRecyclerView != null ) {
			// The Runnable is kept in the field so onResume can remove it by reference.
			aRecyclerView.postDelayed( aClearAdsRunnable = new Runnable() {
				@Override
				public void run()
				{
					clearAds();
				}
			}, 1000L );
		}
		// Video is detached before super.onPause.
		onPauseVideoView();
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if( aRecyclerView != null ) {
			aRecyclerView.removeCallbacks( aClearAdsRunnable );
		}

		onResumeVideoView();
		// Span count is set again on resume because the detail frame may have opened or closed
		// since.
		setSpanCount( calcSpanCount() );
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Made once per activity instance and reused on every later start.
		if( aAdapter == null ) {
			aAdapter = new OnDemandItemRecyclerAdapter( this );
			aAdapter.setOnItemClickListener( this );
			aAdapter.setOnItemRememberClickListener( this );
		}

		if( aAdapterDetachRunnable != null ) {
			aRecyclerView.removeCallbacks( aAdapterDetachRunnable );
			aAdapterDetachRunnable = null;
		}

		// Only sets the adapter again if the delayed detach in onStop already ran.
		if( aRecyclerView.getAdapter() != aAdapter ) {
			aRecyclerView.setAdapter( aAdapter );
		}
		// Item animations are turned off for this list.
		aRecyclerView.setItemAnimator( null );

		if( aOnDemandWatchlistObserver == null ) {
			aOnDemandWatchlistObserver = new DataSetObserver() {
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
		// Registration runs on every onStart and is undone in onStop, so registrations do not pile
		// up.
		OnDemandOverseer.addWatchItemsObserver( aOnDemandWatchlistObserver );
		OnDemandOverseer.addWatchlistRequestListener( this );

		if( aCinemaWatchlistObserver == null ) {
			aCinemaWatchlistObserver = new DataSetObserver() {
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
		CinemaOverseer.addWatchItemsObserver( aCinemaWatchlistObserver );
	}

	@Override
	protected void onStop()
	{
		if( aRecyclerView != null ) {
			aAdapterDetachRunnable = new Runnable() {
				@Override
				public void run()
				{
					aRecyclerView.setAdapter( null );
				}
			};
			aRecyclerView.postDelayed( aAdapterDetachRunnable, 1000L );
		}
		// Both observers are unregistered and set to null; onStart creates fresh ones.
		if( aOnDemandWatchlistObserver != null ) {
			OnDemandOverseer.removeWatchItemObserver( aOnDemandWatchlistObserver );
			aOnDemandWatchlistObserver = null;
		}
		OnDemandOverseer.removeWatchlistRequestListener( this );
		if( aCinemaWatchlistObserver != null ) {
			CinemaOverseer.removeWatchItemObserver( aCinemaWatchlistObserver );
			aCinemaWatchlistObserver = null;
		}
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		// Same teardown order as in refreshTVProgramWatchItems, without the label redraw.
		if( aTVProgramRememberBroadcast != null ) {
			aTVProgramRememberBroadcast.removeListener( this );
			BroadcastFactoryNG.getInstance( this ).remove( aTVProgramRememberBroadcast );
			aTVProgramRememberBroadcast.recycle();
			aTVProgramRememberBroadcast = null;
		}
		// Runs before super.onDestroy, while the detail container can still be found.
		onDestroyVideoView();
		super.onDestroy();
	}

	/**
	 * Back first closes the more frame, then the detail frame, and only then leaves the activity.
	 */
	@Override
	public void onBackPressed()
	{
		View moreFrame = getMoreFrame();
		if( (moreFrame != null) && (moreFrame.getVisibility() == View.VISIBLE) ) {
			hideMoreFrame( null );
		}
		else if( isOnDemandDetailVisible() ) {
			hideOnDemandDetail();
		}
		else {
			super.onBackPressed();
		}
	}

	/**
	 * When the detail's player is full screen, back only leaves full screen and returns true, so
	 * onBackPressed does not run for that press.
	 */
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		if( keyCode == KeyEvent.KEYCODE_BACK ) {
			if( isOnDemandDetailVisible() ) {
				final View detailContainer = getOnDemandDetailViewContainer( getResources().getConfiguration().orientation );
				if( detailContainer != null ) {
					final View detail = detailContainer.findViewById( R.id.subframe_on_demand_detail );
					if( detail != null ) {
						final JWPlayerConfigurationAssistance.MyJWPlayerHandler jw = (JWPlayerConfigurationAssistance.MyJWPlayerHandler) detail.getTag( R.id.tag_jw_player_handler );
						if( (jw != null) && jw.isFullScreen() ) {
							jw.changeScreenTo( false );
							return true;
						}
					}
				}
			}
		}

		return super.onKeyDown( keyCode, event );
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );
		// Moves the detail content into the frame for the new orientation before the span count is
		// set.
		rearrange( newConfig );
		setSpanCount( calcSpanCount() );
	}

	private boolean isOnDemandDetailVisible()
	{
		final View detailFrame = getOnDemandDetailViewContainer( getResources().getConfiguration().orientation );
		return ((detailFrame != null) && (detailFrame.getVisibility() == View.VISIBLE));
	}

	/**
	 * Acts only when the frame is not GONE: pauses video, hides the frame, clears detail ads,
	 * removes extra_detail_id so the intent no longer names a detail, and clears the list
	 * selection.
	 */
	private void hideOnDemandDetail()
	{
		final View detailFrame = getOnDemandDetailViewContainer( getResources().getConfiguration().orientation );
		if( (detailFrame != null) && (detailFrame.getVisibility() != View.GONE) ) {
			onPauseVideoView();
			detailFrame.setVisibility( View.GONE );
			clearDetailAds();
			getIntent().removeExtra( "extra_detail_id" );
			setSpanCount( calcSpanCount() );

			if( aAdapter != null ) {
				aAdapter.setSelectedItem( null );
			}
		}
	}

	/**
	 * An id of -1 means no item and is ignored. The id is stored in the intent before the view is
	 * updated.
	 */
	private void showOnDemandDetail( long onDemandId )
	{
		if( onDemandId != -1 ) {
			final View detailFrame = getOnDemandDetailViewContainer( getResources().getConfiguration().orientation );
			if( detailFrame != null ) {
				getIntent().putExtra( "extra_detail_id", onDemandId );

				if( detailFrame.getVisibility() != View.VISIBLE ) {
					// Video is resumed only when the frame was hidden; at this point the frame is
					// still hidden, so onResumeVideoView attaches without calling
					// refreshVideoSelf.
					onResumeVideoView();
				}
				View detailView = ViewUtil.findViewByClass( detailFrame, OnDemandDetailView.class );
				if( detailView != null ) {
					// A different item resets scroll and detail ads; the same id only updates the
					// view.
					if( ((OnDemandDetailView) detailView).getDetailId() != onDemandId ) {
						detailView.scrollTo( 0, 0 );
						clearDetailAds();
					}
					((OnDemandDetailView) detailView).update( onDemandId );
				}

				// The frame becomes visible after the update, and the span count is then set
				// again.
				if( detailFrame.getVisibility() != View.VISIBLE ) {
					detailFrame.setVisibility( View.VISIBLE );
					setSpanCount( calcSpanCount() );
				}
			}
		}
	}

	@Override
	public void onDemandItemClicked( long onDemandId )
	{
		if( onDemandId != -1 ) {
			showOnDemandDetail( onDemandId );
		}
	}

	/**
	 * Always 1, whether or not the detail is open.
	 */
	private int calcSpanCount()
	{
		return 1;
	}

	/**
	 * Values below 1 become 1, e.g. 0 gives 1. The recycler view's layout manager must be a
	 * GridLayoutManager, or the cast fails. The adapter gets the same count.
	 */
	public void setSpanCount( int spanCount )
	{
		spanCount = Math.max( 1, spanCount );
		((GridLayoutManager) aRecyclerView.getLayoutManager()).setSpanCount( spanCount );
		if( aAdapter != null ) {
			aAdapter.setSpanCount( spanCount );
		}
	}

	@Override
	protected String getCurrentTrackHint()
	{
		return null;
	}

	/**
	 * Requests only after onStart has made the adapter; the answer comes through
	 * onDemandWatchlistItemsSuccess or onDemandWatchlistItemsFailed.
	 */
	private void refreshOnDemandWatchItems()
	{
		if( aAdapter != null ) {
			OnDemandOverseer.requestOnDemandWatchlistItems();
		}
	}

	private void refreshCinemaWatchItems()
	{
		// Counted synchronously from the cinema watchlist, then the labels are redrawn.
		aCinemaWatchlistItemCount = CinemaOverseer.getWatchList().size();
		updateNavButtons();
	}

	@Override
	public void onDemandWatchlistItemsSuccess( ArrayList<OnDemandItem> data )
	{
		if( aAdapter != null ) {
			// After new data, refreshSelectedItem marks the selection again against the new list,
			// then the empty view and labels follow the new count.
			aAdapter.setDataNG( data, OnDemandItemRecyclerAdapter.UPDATE_TYPES.UPDATE_CURRENT );
			aAdapter.refreshSelectedItem();

			checkOnDemandWatchlistState();
		}
	}

	@Override
	public void onDemandWatchlistItemsFailed( String cause )
	{
		// The adapter keeps its old data; only the empty view and labels are checked again.
		checkOnDemandWatchlistState();
	}

	/**
	 * Toggles membership: an item already on the watchlist is removed (false), any other is added
	 * (true).
	 */
	@Override
	public void onDemandItemRemember( long onDemandId )
	{
		getSessionHandler().modifyOnDemandWatchlist(
			onDemandId, !OnDemandOverseer.hasOnDemandWatchItemById( onDemandId ), this );
	}

	/**
	 * Both modify callbacks are empty, so the visible list changes only through the watch-items
	 * observer or onRefresh.
	 */
	@Override
	public void onDemandWatchlistModifySuccess( String message, ModificationResult result, long itemId )
	{
	}

	@Override
	public void onDemandWatchlistModifyFailed( String message, ModificationResult result, long itemId )
	{
	}

	@Override
	protected void rearrange( Configuration newConfig )
	{
		// Only small displays have two detail frames; on big displays nothing is moved.
		if( !getResources().getBoolean( R.bool.isBigDisplay ) ) {
			switch( newConfig.orientation ) {
				case Configuration.ORIENTATION_PORTRAIT:
					moveChildren( R.id.frame_on_demand_detail_landscape, R.id.frame_on_demand_detail_portrait );
					break;
				case Configuration.ORIENTATION_LANDSCAPE:
					moveChildren( R.id.frame_on_demand_detail_portrait, R.id.frame_on_demand_detail_landscape );
					break;
			}
		}

		super.rearrange( newConfig );
	}

	@Override
	public void onRefreshTitle( @Nullable String newTitle )
	{

	}

	/**
	 * Acts only when the poking view is the OnDemandDetailView inside the visible detail frame, so
	 * hidden or stale views do not trigger tracking, ads or selection.
	 */
	@Override
	public void iPokeYouHard( @NonNull View v, @NonNull Object data )
	{
		// data - is an on-demand item detail
		if( (v instanceof OnDemandDetailView) && (data instanceof OnDemandItem) ) {

			final View detailFrame = getOnDemandDetailViewContainer( getResources().getConfiguration().orientation );
			if(
				(detailFrame != null) &&
					(detailFrame.getVisibility() == View.VISIBLE) &&
					(ViewUtil.findViewByClass( detailFrame, OnDemandDetailView.class ) == v) ) {

				final OnDemandItem detail = (OnDemandItem) data;
				trackOnDemandDetailView( detail );
				getPageAdView( v, data );
				if( aAdapter != null ) {
					aAdapter.setSelectedItem( detail );
				}
			}
		}
	}

	@Override
	public void pokeAdItems()
	{
		if( aAdapter != null ) {
			aAdapter.pokeAdItems( aRecyclerView );
		}
	}

	/**
	 * Each of the four broadcast callbacks redraws the labels, since rowCount can change at any
	 * stage.
	 */
	@Override
	public void onBroadcastDataStart( BroadcastDataNG data )
	{
		updateNavButtons();
	}

	@Override
	public void onBroadcastDataUpdate( BroadcastDataNG data )
	{
		updateNavButtons();
	}

	@Override
	public void onBroadcastDataFailed( BroadcastDataNG data, String cause )
	{
		updateNavButtons();
	}

	@Override
	public void onBroadcastDataDone( BroadcastDataNG data )
	{
		updateNavButtons();
	}

	/**
	 * The activity already shows on-demand content, so its own split button does nothing.
	 */
	@Override
	protected void onBtnOnDemandSplitClicked()
	{
		// this is a no-op, we want to stay here in this view
	}

	@Override
	protected int getNavigationTopLayoutId()
	{
		return R.layout.navigation_top_splitted_variable_background;
	}

	@Override
	protected void onBtnProgramSplitClicked()
	{
		onShowKlackView( KlackViewEnum.tvplaner, true );
	}

	@Override
	protected void onBtnCinemaSplitClicked()
	{
		onShowKlackView( KlackViewEnum.cinemawatchlist, true );
	}

	/**
	 * TYPE_NUM marks "no match": an unknown id logs a warning and opens nothing, while e.g.
	 * btn_on_demand_new maps to TYPE_NEW and opens OnDemandActivityTablet for that type.
	 */
	private void onBottomNavItemClicked( int btnResId )
	{
		OnDemandOverseer.OnDemandType type = OnDemandOverseer.OnDemandType.TYPE_NUM;
		switch( btnResId ) {
			case R.id.btn_on_demand_all:
				type = OnDemandOverseer.OnDemandType.TYPE_ALL;
				break;
			case R.id.btn_on_demand_highlight:
				type = OnDemandOverseer.OnDemandType.TYPE_HIGHLIGHT;
				break;
			case R.id.btn_on_demand_new:
				type = OnDemandOverseer.OnDemandType.TYPE_NEW;
				break;
			default:
				Log.w( this, "Unknown res id found" );
				break;
		}

		if( type != OnDemandOverseer.OnDemandType.TYPE_NUM ) {
			OnDemandActivityTablet.startActivityForOnDemandType( this, type );
		}
	}

	/**
	 * Only the container for the current orientation is checked; a missing view or a tag of
	 * another type does nothing.
	 */
	private void onPauseVideoView()
	{
		final View detailContainer = getOnDemandDetailViewContainer( getResources().getConfiguration().orientation );
		if( detailContainer != null ) {
			final View detail = detailContainer.findViewById( R.id.subframe_on_demand_detail );
			if(
				(detail != null) && (detail.getTag( R.id.tag_jw_player_handler ) instanceof JWPlayerConfigurationAssistance.MyJWPlayerHandler) ) {

				JWPlayerConfigurationAssistance.MyJWPlayerHandler tag = (JWPlayerConfigurationAssistance.MyJWPlayerHandler) detail.getTag( R.id.tag_jw_player_handler );

				tag.onDetach();
			}
		}
	}

	/**
	 * Same lookup as onPauseVideoView, but destroys the video view.
	 */
	private void onDestroyVideoView()
	{
		final View detailContainer = getOnDemandDetailViewContainer( getResources().getConfiguration().orientation );
		if( detailContainer != null ) {
			final View detail = detailContainer.findViewById( R.id.subframe_on_demand_detail );
			if(
				(detail != null) && (detail.getTag( R.id.tag_jw_player_handler ) instanceof JWPlayerConfigurationAssistance.MyJWPlayerHandler) ) {

				JWPlayerConfigurationAssistance.MyJWPlayerHandler tag = (JWPlayerConfigurationAssistance.MyJWPlayerHandler) detail.getTag( R.id.tag_jw_player_handler );

				tag.destroyVideoView();
			}
		}
	}

	/**
	 * Attaches the handler every time, but refreshVideoSelf runs only while the detail frame is
	 * visible.
	 */
	private void onResumeVideoView()
	{
		final View detailContainer = getOnDemandDetailViewContainer( getResources().getConfiguration().orientation );
		if( detailContainer != null ) {
			final View detail = detailContainer.findViewById( R.id.subframe_on_demand_detail );
			if(
				(detail != null) && (detail.getTag( R.id.tag_jw_player_handler ) instanceof JWPlayerConfigurationAssistance.MyJWPlayerHandler) ) {

				JWPlayerConfigurationAssistance.MyJWPlayerHandler tag = (JWPlayerConfigurationAssistance.MyJWPlayerHandler) detail.getTag( R.id.tag_jw_player_handler );

				tag.onAttach();

				if( isOnDemandDetailVisible() ) {
					tag.refreshVideoSelf();
				}
			}
		}
	}
}
