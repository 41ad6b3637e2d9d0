/*
 * Shows the tablet cinema screen: a paged grid of movies fed by CinemaOverseer, two side panels
 * for a movie's detail and a theater's info, and a bottom drawer holding the filter and search
 * fragment. The selected type, the filters and the search terms live in the static CinemaOverseer.
 * The activity subscribes to it in onResume and unsubscribes in onPause. onStop parks the current
 * list and scroll position, and onStart restores them, requesting fresh data only when nothing
 * usable was parked or a search start changed the filter. Open panels are recorded as intent
 * extras so onRefresh can reopen them, and the video players inside the panels are attached,
 * detached and destroyed along with the lifecycle and panel visibility.
 */
package de.evlator.klack.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.gong.model.JWPlayerConfigurationAssistance;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.ModificationResult;
import de.evlator.gong.model.cinema.CinemaOverseer;
import de.evlator.gong.model.cinema.CinemaOverseer.CinemaType;
import de.evlator.gong.model.cinema.Movie;
import de.evlator.gong.model.session.SessionHandler;
import de.evlator.gong.ui.DrawerView;
import de.evlator.klack.model.cinema.CinemaItemRecyclerAdapter;
import de.evlator.klack.model.cinema.MovieDetailRecyclerAdapter;
import de.evlator.klack.ui.CinemaDetailViewNG;
import de.evlator.klack.ui.CinemaInfoView;
import de.evlator.klack.ui.IAdapterViewHolder;
import de.evlator.ui.FadeFrameLayout;
import de.evlator.ui.TextView;
import de.evlator.ui.util.SoftInputUtil;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Log;
import de.jalvevia.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The activity implements every callback interface itself, so the grid adapter, the overseer, the
 * filter fragment, the session handler and the detail adapter all report back to this one
 * instance, which passes itself when it subscribes.
 */
public class CinemaActivityTablet extends AbstractKlackActivityTablet implements
                                  CinemaItemRecyclerAdapter.OnItemClickListener,
                                  CinemaOverseer.OnCinemaItemsListener,
                                  CinemaItemRecyclerAdapter.OnItemRememberClickListener,
                                  CinemaOverseer.CinemaDataObserver,
                                  CinemaFilterFragment.OnFilterActionListener,
                                  SessionHandler.CinemaWatchlistModifyListener,
                                  MovieDetailRecyclerAdapter.ITheaterClickListener,
		                      IAdapterViewHolder {

	/**
	 * Holds the id of the movie whose detail panel is open. showCinemaDetail writes it,
	 * hideCinemaDetail removes it and onRefresh reads it to reopen the panel; -1 means no panel.
	 */
	public static final String EXTRA_DETAIL_ID = "extra_detail_id";
	/**
	 * Same role for the theater info panel: written by showCinemaInfo, removed by hideCinemaInfo,
	 * read by onRefresh with -1 as the absent value.
	 */
	static final String EXTRA_CINEMA_INFO_ID = "extra_cinema_info_id";

	/**
	 * Selects which panel the video helpers act on; any other value makes them do nothing.
	 */
	static final int TYPE_DETAIL = 1;
	static final int TYPE_INFO = 2;

	/**
	 * Set only by startActivityForSearchRedirect and consumed once in onStart, which removes it so
	 * a later start does not repeat the search.
	 */
	private static final String EXTRA_START_FOR_SEARCH = "extra_start_for_search";

	/**
	 * Indexed by CinemaType ordinal, with TYPE_NUM's ordinal as the length. A slot stays null when
	 * the layout lacks that button, and refreshState skips null slots.
	 */
	private View[] aNavButtons = new View[CinemaOverseer.CinemaType.TYPE_NUM.ordinal()];
	private RecyclerView aRecyclerView;
	/**
	 * Posted with a delay in onPause and cancelled in onResume, so ads are cleared only if the
	 * screen stays paused for the whole delay.
	 */
	private Runnable aClearAdsRunnable;
	private CinemaItemRecyclerAdapter aAdapter;
	/**
	 * Created once and reused, so the same instance that onResume adds is the one onPause removes.
	 */
	private DataSetObserver aWatchItemObserver;
	private DrawerView aFilterDrawer;
	private CinemaFilterFragment aFilterFragment;

	/**
	 * Last page path sent to tracking, compared in refreshState so repeated refreshes with an
	 * unchanged type track nothing new.
	 */
	private String aLastTrack;

	@Override
	protected void setupLayout() {
		super.setupLayout();

		setMainFrame(R.layout.mainframe_cinema_ng);
	}

	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		aWantNavigationBottom = false;
		setAdViewType(1);
		super.onCreate(pSavedInstanceState);

		aViewType = ViewType.VIEW_TYPE_CINEMA;
		setNavigationItemSelected(KlackViewEnum.cinema, true, true);

		aRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		aRecyclerView.addItemDecoration(new CinemaItemRecyclerAdapter.ItemDecoration());
		aRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				// The cast works because setSpanCount requires a GridLayoutManager, which is a
				// LinearLayoutManager.
				LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
				int visibleItemCount = llm.getChildCount();
				int itemCount = llm.getItemCount();
				int firstVisibleItem = llm.findFirstVisibleItemPosition();

				// reached the end of the list: load the next page
				if (visibleItemCount + firstVisibleItem >= itemCount) {
					// This runs on every scroll callback while the end is in view. For example, 8
					// visible children from position 32 of 40 items give 40 >= 40. With an
					// unchanged filter, onApplyFilterClicked neither scrolls to the top nor hides
					// the panels.
					onApplyFilterClicked(false);
				}
			}
		});

		View lFrame;

		// The container depends on display size and on the orientation at creation time. On
		// smaller displays only the frame for the current orientation gets its close button wired
		// here.
		lFrame = this.getCinemaDetailViewContainer(this.getResources().getConfiguration().orientation);
		if (lFrame != null)
			lFrame.findViewById(R.id.btn_close_cinema_detail).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CinemaActivityTablet.this.hideCinemaDetail();
				}
			});

		lFrame = this.getCinemaInfoViewContainer(this.getResources().getConfiguration().orientation);
		if (lFrame != null)
			lFrame.findViewById(R.id.btn_close_cinema_info).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CinemaActivityTablet.this.hideCinemaInfo();
				}
			});

		// One listener serves all four type buttons, and setPresentation maps the clicked view's
		// id to a type.
		View.OnClickListener lListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPresentation(v.getId());
			}
		};

		View lView;

		// Each type button is optional in the layout. Buttons that are found are stored at their
		// type's ordinal so refreshState can highlight the current one.
		lView = findViewById(R.id.btn_cinema_coming_soon);
		if (lView != null) {
			lView.setOnClickListener(lListener);
			aNavButtons[CinemaOverseer.CinemaType.TYPE_COMING_SOON.ordinal()] = lView;
		}
		lView = findViewById(R.id.btn_cinema_highlight);
		if (lView != null) {
			lView.setOnClickListener(lListener);
			aNavButtons[CinemaOverseer.CinemaType.TYPE_HIGHLIGHT.ordinal()] = lView;
		}
		lView = findViewById(R.id.btn_cinema_new);
		if (lView != null) {
			lView.setOnClickListener(lListener);
			aNavButtons[CinemaOverseer.CinemaType.TYPE_NEW.ordinal()] = lView;
		}
		lView = findViewById(R.id.btn_cinema_all);
		if (lView != null) {
			lView.setOnClickListener(lListener);
			aNavButtons[CinemaOverseer.CinemaType.TYPE_ALL.ordinal()] = lView;
		}

		// Opening or closing the drawer changes which of the search and filter buttons appears
		// selected, so the state is recomputed.
		if ((aFilterDrawer = (DrawerView) findViewById(R.id.frame_drawer_view_bottom)) != null)
			aFilterDrawer.setOnDrawerStateChangedListener(new DrawerView.OnDrawerStateChangedListener() {
				@Override
				public void onDrawerStateChanged(DrawerView pDrawerView, boolean pIsOpen) {
					CinemaActivityTablet.this.refreshState();
				}
			});

		if ((aFilterFragment = (CinemaFilterFragment) getSupportFragmentManager().findFragmentById(R.id.cinema_filter_fragment)) != null)
			aFilterFragment.setOnApplyFilterListener(this);

		// In the shared top navigation, the program split frame is hidden and the on-demand split
		// frame is shown.
		if ((lView = findViewById(R.id.frame_nav_top_split_program)) != null) {
			lView.setVisibility(View.GONE);
		}
		if ((lView = findViewById(R.id.frame_nav_top_split_on_demand)) != null) {
			lView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * An unknown id logs a warning and leaves TYPE_NUM, which skips any change. A real type first
	 * clears every filter, then is stored in the overseer, and then data is requested. The scroll
	 * to the top and the closing of panels depend on the overseer reporting a filter change.
	 */
	public void setPresentation(@IdRes int pResId) {
		CinemaType lType = CinemaType.TYPE_NUM;

		switch (pResId) {
			case R.id.btn_cinema_new:
				lType = CinemaType.TYPE_NEW;
				break;
			case R.id.btn_cinema_coming_soon:
				lType = CinemaType.TYPE_COMING_SOON;
				break;
			case R.id.btn_cinema_highlight:
				lType = CinemaType.TYPE_HIGHLIGHT;
				break;
			case R.id.btn_cinema_all:
				lType = CinemaType.TYPE_ALL;
				break;
			default:
				Log.w(this, "Unknown res id found");
				break;
		}

		if (lType != CinemaType.TYPE_NUM) {
			if (CinemaOverseer.hasAnyFilterSet()) {
				CinemaOverseer.clearAllTheFilters();
			}
			CinemaOverseer.setType(lType);
			onApplyFilterClicked(true);
		}
	}


	/**
	 * Recomputes selection and visibility of the search, filter and type buttons from the overseer
	 * and the drawer, then tracks the page when its path changes. Nearly every UI action ends
	 * here, so repeated calls must leave the same result.
	 */
	private void refreshState() {
		if (aFilterFragment != null && aFilterDrawer != null) {
			View lView;

			if ((lView = findViewById(R.id.btn_on_demand_search)) != null) {
				// && binds tighter than ||. The search button is selected while the open drawer
				// shows the search view, or whenever a search filter is set, whatever the drawer
				// state.
				lView.setSelected(aFilterDrawer.isDrawerOpen() && aFilterFragment.isSearchViewActive() || (CinemaOverseer.hasSearchFilterSet()));
				// Search and filter buttons exist only for TYPE_ALL.
				lView.setVisibility((CinemaOverseer.getType() == CinemaType.TYPE_ALL) ? View.VISIBLE : View.GONE);
			}

			if ((lView = findViewById(R.id.btn_on_demand_filter)) != null) {
				// The filter button is selected while the open drawer shows the filter view rather
				// than search, or whenever any type filter is set.
				lView.setSelected(aFilterDrawer.isDrawerOpen() && !aFilterFragment.isSearchViewActive() || (CinemaOverseer.hasAnyTypeFilterSet()));
				lView.setVisibility((CinemaOverseer.getType() == CinemaType.TYPE_ALL) ? View.VISIBLE : View.GONE);
			}
		}

		for (View lNavButton : aNavButtons) {
			if (lNavButton != null)
				lNavButton.setSelected(Integer.parseInt((String) lNavButton.getTag()) == CinemaOverseer.getType().ordinal());
		}

		// Builds a path such as "/Kino/Neu/" for TYPE_NEW. A type without a case adds nothing and
		// yields "/Kino//".
		StringBuilder lTrack = new StringBuilder("/Kino/");

		switch (CinemaOverseer.getType()) {
		case TYPE_ALL:
			lTrack.append("Filter");
			break;
		case TYPE_HIGHLIGHT:
			lTrack.append("Tipps");
			break;
		case TYPE_NEW:
			lTrack.append("Neu");
			break;
		case TYPE_COMING_SOON:
			lTrack.append("Demn\u00e4chst");
			break;
		}

		lTrack.append("/");

		// TextUtils.equals compares character content, so the StringBuilder can be matched against
		// the stored String, and each distinct path is tracked once.
		if (!TextUtils.equals(aLastTrack, lTrack)) {
			aLastTrack = lTrack.toString();
			trackCurrentPageView(lTrack.toString());
			oewaContentPage("Service/ProgrammeUndLokalfuehrer/TVProgramme/tele.at", lTrack.toString());
		}
	}

	@Nullable
	private View getCinemaDetailViewContainer(int pOrientation) {
		// Big displays have a single frame per panel. Others keep separate portrait and landscape
		// frames, and rearrange moves the content between them. The result is null when the layout
		// lacks the frame.
		if (this.getResources().getBoolean(R.bool.isBigDisplay)) {
			return findViewById(R.id.frame_cinema_detail);
		} else {
			if (pOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				return findViewById(R.id.frame_cinema_detail_landscape);
			} else {
				return findViewById(R.id.frame_cinema_detail_portrait);
			}
		}
	}

	@Nullable
	private View getCinemaInfoViewContainer(int pOrientation) {
		if (this.getResources().getBoolean(R.bool.isBigDisplay)) {
			return findViewById(R.id.frame_cinema_info);
		} else {
			if (pOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				return findViewById(R.id.frame_cinema_info_landscape);
			} else {
				return findViewById(R.id.frame_cinema_info_portrait);
			}
		}
	}

	@Override
	public KlackViewEnum getCurrentKlackView() {
		return KlackViewEnum.cinema;
	}

	/**
	 * Reopens the panels recorded in the intent extras, with -1 meaning none. Detail is shown
	 * before info: showCinemaDetail closes a visible info panel, so this order lets both end up
	 * open when both ids are present.
	 */
	@Override
	protected void onRefresh() {
		super.onRefresh();

		refreshState();
		Intent lIntent = getIntent();
		long lDetailId = lIntent.getLongExtra(EXTRA_DETAIL_ID, -1);

		if (lDetailId != -1)
			showCinemaDetail(lDetailId);

		long lCinemaInfoId = lIntent.getLongExtra(EXTRA_CINEMA_INFO_ID, -1);
		if(lCinemaInfoId != -1)
			showCinemaInfo(lCinemaInfoId);
	}

	@Override
	protected void onResume() {
		// Cancels the ad clearing scheduled by onPause and reattaches both players before
		// subscribing again.
		super.onResume();
		if (aRecyclerView != null) {
			aRecyclerView.removeCallbacks(aClearAdsRunnable);
		}
		onResumeVideoView(TYPE_DETAIL);
		onResumeVideoView(TYPE_INFO);
		CinemaOverseer.addDataObserver(this);
		if (aWatchItemObserver == null) {
			aWatchItemObserver = new DataSetObserver() {
				@Override
				public void onChanged() {
					if (aAdapter != null)
						aAdapter.modifyItemWithId(-1);
				}

				@Override
				public void onInvalidated() {
					if (aAdapter != null)
						aAdapter.modifyItemWithId(-1);
				}
			};
		}
		// Added on every resume and paired with the removal in onPause.
		CinemaOverseer.addWatchItemsObserver(aWatchItemObserver);

		// Data is fetched only when the filter changed while away. Otherwise the current list is
		// kept and only the empty state and the world button are refreshed.
		setSpanCount(calcSpanCount());
		if (CinemaOverseer.hasFilterChangedSinceLastRequest()) {
			CinemaOverseer.requestData(this);
		} else {
			checkItemList();
		}
	}

	@Override
	protected void onPause() {
		// Unsubscribing comes first so no data callback reaches a paused screen. The players are
		// detached before super.onPause.
		CinemaOverseer.removeDataObserver(this);
		if (aWatchItemObserver != null) {
			CinemaOverseer.removeWatchItemObserver(aWatchItemObserver);
		}
		if (aRecyclerView != null) {
			// Ads are cleared one second later on the recycler's handler. onResume removes this
			// runnable, so a short pause keeps the ads.
			aRecyclerView.postDelayed(aClearAdsRunnable = new Runnable() {
				@Override
				public void run() {
					clearAds();
				}
			}, 1000L);
		}
		onPauseVideoView(TYPE_DETAIL);
		onPauseVideoView(TYPE_INFO);

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Player views in both panels are destroyed before the base class tears down.
		onDestroyVideoView(TYPE_DETAIL);
		onDestroyVideoView(TYPE_INFO);
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		// The adapter is created once but attached on every start, because onStop detaches it. The
		// item animator is cleared so page appends and selection changes do not animate.
		super.onStart();

		if (aAdapter == null) {
			aAdapter = new CinemaItemRecyclerAdapter(this);
			aAdapter.setOnItemClickListener(this);
			aAdapter.setOnItemRememberClickListener(this);
		}
		aRecyclerView.setAdapter(aAdapter);
		aRecyclerView.setItemAnimator(null);

		boolean lHasFilter = false;

		Intent data = getIntent();
		// A search start is consumed once: both extras are removed. An empty title opens the
		// drawer on its search view; otherwise the title becomes the search keyword and the filter
		// is applied.
		if (data != null && data.getBooleanExtra(EXTRA_START_FOR_SEARCH, false)) {
			data.removeExtra(EXTRA_START_FOR_SEARCH);
			String searchTitle = data.getStringExtra("searchTitle");
			data.removeExtra("searchTitle");
			if (TextUtils.isEmpty(searchTitle)) {
				onDemandSearchClicked(null);
			} else {
				CinemaOverseer.setSearchParams(searchTitle, null, false);
				// True here means the changed search has already triggered a request, so the
				// parked list below is skipped.
				lHasFilter = CinemaOverseer.hasFilterChangedSinceLastRequest();
				onApplyFilterClicked(lHasFilter);
			}
		}

		// Restores the list parked by onStop for this view, with its first visible position. A
		// parked list with items counts as handled; otherwise fresh data is requested.
		if (!lHasFilter) {
			CinemaOverseer.ParkData lData = CinemaOverseer.getDataForView(getCurrentKlackView());
			if (lData != null && lData.data != null && lData.data.size() > 0) {
				lHasFilter = lData.data.size() > 0;
				aAdapter.setDataNG(lData.data, CinemaItemRecyclerAdapter.UPDATE_TYPES.FIRST_REQUEST);
				if (lData.pos >= 0) {
					aRecyclerView.scrollToPosition(lData.pos);
				}
				checkItemList();
			}
		}
		if (!lHasFilter) {
			CinemaOverseer.requestData(this);
		}
	}

	@Override
	protected void onStop() {

		// The list and the first visible position are parked before the adapter is detached, so
		// onStart can restore both.
		CinemaOverseer.parkData(getCurrentKlackView(), aAdapter.getRealData(), ((LinearLayoutManager) aRecyclerView.getLayoutManager()).findFirstVisibleItemPosition());

		if (aRecyclerView != null) {
			aRecyclerView.setAdapter(null);
		}
		super.onStop();
	}

	/**
	 * Back closes the topmost layer first: the more frame, then theater info, then movie detail,
	 * then the filter drawer. Only when none is open does the default back run.
	 */
	@Override
	public void onBackPressed() {
		View lFrame = getMoreFrame();
		if (lFrame != null && lFrame.getVisibility() == View.VISIBLE) {
			hideMoreFrame(null);
		}
		else if (isCinemaInfoVisible()) {
			hideCinemaInfo();
		}
		else if (isCinemaDetailVisible()) {
			hideCinemaDetail();
		}
		else if (aFilterDrawer != null && aFilterDrawer.isDrawerOpen()) {
			hideFilterContainer();
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first leaves fullscreen in the visible info player, then in the detail player.
		// Returning true consumes the key, so onBackPressed is not reached. The player handler is
		// kept in a tag on each panel's subframe.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isCinemaInfoVisible()) {
				View frame = getCinemaInfoViewContainer(getResources().getConfiguration().orientation);
				if (frame != null) {
					View v = frame.findViewById(R.id.subframe_cinema_info);
					if(v != null) {
						JWPlayerConfigurationAssistance.MyJWPlayerHandler jwplayer = (JWPlayerConfigurationAssistance.MyJWPlayerHandler) v.getTag(R.id.tag_jw_player_handler);
						if(jwplayer != null && jwplayer.isFullScreen()) {
							jwplayer.changeScreenTo(false);
							return true;
						}
					}
				}
			}
			if (isCinemaDetailVisible()) {
				View frame = getCinemaDetailViewContainer(getResources().getConfiguration().orientation);
				if (frame != null) {
					View v = frame.findViewById(R.id.subframe_cinema_detail);
					if(v != null) {
						JWPlayerConfigurationAssistance.MyJWPlayerHandler jwplayer = (JWPlayerConfigurationAssistance.MyJWPlayerHandler) v.getTag(R.id.tag_jw_player_handler);
						if(jwplayer != null && jwplayer.isFullScreen()) {
							jwplayer.changeScreenTo(false);
							return true;
						}
					}
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Panel content is moved to the new orientation's frames before the span count is
		// recomputed.
		rearrange(newConfig);

		setSpanCount(calcSpanCount());
	}

	@Nullable
	private View getDetailContainer() {
		return findViewById(R.id.frame_detail_container);
	}

	private boolean isCinemaDetailVisible() {
		View lDetailFrame = getCinemaDetailViewContainer(getResources().getConfiguration().orientation);
		return lDetailFrame != null && lDetailFrame.getVisibility() == View.VISIBLE;
	}

	/**
	 * Does nothing if the frame is already GONE. Otherwise it pauses the video before hiding,
	 * clears the detail ads, drops the extra so onRefresh will not reopen it and clears the grid
	 * selection. The shared container collapses only when the info panel is not open too.
	 */
	private void hideCinemaDetail() {
		View lCinemaDetailFrame = getCinemaDetailViewContainer(getResources().getConfiguration().orientation);
		if (lCinemaDetailFrame != null && lCinemaDetailFrame.getVisibility() != View.GONE) {
			onPauseVideoView(TYPE_DETAIL);
			lCinemaDetailFrame.setVisibility(View.GONE);
			clearDetailAds();
			getIntent().removeExtra(EXTRA_DETAIL_ID);

			if(aAdapter != null)
				aAdapter.setSelectedItem(null);

			if (!isCinemaInfoVisible())
				hideDetailContainer();
		}
	}

	/**
	 * The more frame is closed even for id -1. The id is stored for onRefresh. The player is
	 * resumed only when the panel goes from hidden to visible, and because the frame is still
	 * hidden then, onResumeVideoView only attaches it without refreshing the video.
	 */
	private void showCinemaDetail(long pId) {
		hideMoreFrame(null);

		if (pId == -1)
			return;

		View lCinemaDetailFrame = getCinemaDetailViewContainer(getResources().getConfiguration().orientation);
		if (lCinemaDetailFrame != null) {
			getIntent().putExtra(EXTRA_DETAIL_ID, pId);

			if (lCinemaDetailFrame.getVisibility() != View.VISIBLE)
				onResumeVideoView(TYPE_DETAIL);

			View v = ViewUtil.findViewByClass(lCinemaDetailFrame, CinemaDetailViewNG.class);
			if (v != null) {
				CinemaDetailViewNG cinemaDetail = (CinemaDetailViewNG) v;
				long id = cinemaDetail.getDetailId();
				// A different movie resets the scroll and clears the previous movie's ads;
				// reopening the same id keeps the position.
				if (id != pId) {
					v.scrollTo(0, 0);
					clearDetailAds();
				}
				cinemaDetail.update(pId);
			}

			if (lCinemaDetailFrame.getVisibility() != View.VISIBLE) {
				lCinemaDetailFrame.setVisibility(View.VISIBLE);
				showDetailContainer();
			}

			// Opening a detail closes the info panel, so afterwards only the detail is shown.
			if(isCinemaInfoVisible()) {
				hideCinemaInfo();
			}
		}
	}

	private boolean isCinemaInfoVisible() {
		View lDetailFrame = getCinemaInfoViewContainer(getResources().getConfiguration().orientation);
		return lDetailFrame != null && lDetailFrame.getVisibility() == View.VISIBLE;
	}

	/**
	 * Mirrors hideCinemaDetail for the info panel. The shared container stays open while the
	 * detail panel is still visible.
	 */
	private void hideCinemaInfo() {
		View lCinemaDetailFrame = getCinemaInfoViewContainer(getResources().getConfiguration().orientation);
		if (lCinemaDetailFrame != null && lCinemaDetailFrame.getVisibility() != View.GONE) {
			onPauseVideoView(TYPE_INFO);
			lCinemaDetailFrame.setVisibility(View.GONE);
			getIntent().removeExtra(EXTRA_CINEMA_INFO_ID);

			if (!isCinemaDetailVisible())
				hideDetailContainer();
		}
	}

	/**
	 * Id 0 is ignored, as onTheaterClicked also does. Unlike showCinemaDetail, this leaves an open
	 * detail panel visible, so both panels can be open together.
	 */
	private void showCinemaInfo(long pId) {
		hideMoreFrame(null);

		if (pId == 0)
			return;

		View lCinemaDetailFrame = getCinemaInfoViewContainer(getResources().getConfiguration().orientation);
		if (lCinemaDetailFrame != null) {
			getIntent().putExtra(EXTRA_CINEMA_INFO_ID, pId);

			if (lCinemaDetailFrame.getVisibility() != View.VISIBLE)
				onResumeVideoView(TYPE_INFO);

			View v = ViewUtil.findViewByClass(lCinemaDetailFrame, CinemaInfoView.class);
			if (v != null) {
				CinemaInfoView cinemaInfo = (CinemaInfoView) v;
				cinemaInfo.update(pId);
			}

			if (lCinemaDetailFrame.getVisibility() != View.VISIBLE) {
				lCinemaDetailFrame.setVisibility(View.VISIBLE);
				showDetailContainer();
			}
		}
	}

	/**
	 * The grid's span count is recomputed whenever the shared detail container changes visibility,
	 * and only on an actual change.
	 */
	private void hideDetailContainer() {
		View lDetailContainer = getDetailContainer();
		if (lDetailContainer != null && lDetailContainer.getVisibility() != View.GONE) {
			lDetailContainer.setVisibility(View.GONE);
			setSpanCount(calcSpanCount());
		}
	}

	private void showDetailContainer() {
		View lDetailContainer = getDetailContainer();
		if (lDetailContainer != null && lDetailContainer.getVisibility() != View.VISIBLE) {
			lDetailContainer.setVisibility(View.VISIBLE);
			setSpanCount(calcSpanCount());
		}
	}

	/**
	 * Counts below one are raised to one; for example, 0 or -3 both become 1. The layout manager
	 * must be a GridLayoutManager, and the adapter receives the same value.
	 */
	public void setSpanCount(int pSpanCount) {
		int lSpan = Math.max(1, pSpanCount);
		((GridLayoutManager) aRecyclerView.getLayoutManager()).setSpanCount(lSpan);
		if (aAdapter != null) {
			aAdapter.setSpanCount(lSpan);
		}
	}

	/**
	 * The change flag is read before requestData, so it reflects the state that triggered this
	 * request. If requestData returns true, a changed filter scrolls to the top and closes all
	 * panels, and refreshState updates buttons and tracking.
	 */
	private void onApplyFilterClicked(boolean pClearList) {
		hideFilterContainer();
		boolean lScrollToTop = CinemaOverseer.hasFilterChangedSinceLastRequest();
		if (CinemaOverseer.requestData(this)) {
			if (aRecyclerView != null && lScrollToTop) {
				aRecyclerView.scrollToPosition(0);
			}
			if (lScrollToTop) {
				hideEverything();
			}
			refreshState();
		}
	}

	/**
	 * Closes every overlay: floating views, the filter drawer and both panels.
	 */
	private void hideEverything() {
		hideFloating();
		hideFilterContainer();
		if (isCinemaInfoVisible()) {
			hideCinemaInfo();
		}
		if (isCinemaDetailVisible()) {
			hideCinemaDetail();
		}
	}

	/**
	 * Toggles only when the drawer is open, whereas toggleFilterContainer flips it in either
	 * state.
	 */
	private void hideFilterContainer() {
		if (aFilterDrawer != null && aFilterDrawer.isDrawerOpen())
			aFilterDrawer.toggleDrawer();
		refreshState();
	}

	private void toggleFilterContainer() {
		if (aFilterDrawer != null)
			aFilterDrawer.toggleDrawer();
		refreshState();
	}

	@Override
	public void onRefreshTitle(@Nullable String pTitle) {
		// nothing here
	}

	@Override
	public void onCinemaDataChanged(boolean pResetList) {
		// Notifications that arrive while the overseer's data is not up to date are dropped.
		if (!CinemaOverseer.isDataUpToDate()) {
			return;
		}
		if (!pResetList) {
			// A change that does not reset the list triggers a new request.
			CinemaOverseer.requestData(this);
		}
	}

	@Override
	public void onCinemaTypeChanged(CinemaType pType) {
		// nothing here
	}

	@Override
	public void onItemRequestSuccess(ArrayList<Movie> pMovies, boolean lastPage, boolean pInit) {
		if(aAdapter != null)
			aAdapter.setDataNG(pMovies, pInit ?
					CinemaItemRecyclerAdapter.UPDATE_TYPES.FIRST_REQUEST
					: CinemaItemRecyclerAdapter.UPDATE_TYPES.ADD);
		showLoading(false);
		checkItemList();
	}

	@Override
	public void onItemRequestFailed(String message) {
		if(aAdapter != null)
			aAdapter.setDataNG(null, CinemaItemRecyclerAdapter.UPDATE_TYPES.FIRST_REQUEST);
		showLoading(false);
		checkItemList();
	}

	@Override
	public void onItemRequestStarted() {
		showLoading(true);
	}

	@Override
	public void onItemClicked(long pId) {
		// -1 marks an item without a movie id and opens nothing.
		if (pId != -1)
			showCinemaDetail(pId);
	}

	private void showLoading(boolean pShow) {
		// Acts only when the progress frame is a FadeFrameLayout; any other view type is left
		// alone.
		View lView = findViewById(R.id.frame_progress_bar);
		if (lView instanceof FadeFrameLayout) {
			if (pShow)
				((FadeFrameLayout) lView).show();
			else
				((FadeFrameLayout) lView).hide();
		}
	}

	/**
	 * With an empty adapter, the empty frame shows a type-specific message, and its own button
	 * offers a switch to the TV program only for a non-empty keyword under TYPE_ALL; the floating
	 * world button is hidden. With items, the frame is hidden and the floating button follows the
	 * same keyword rule. The margin is adjusted last.
	 */
	private void checkItemList() {
		if (aAdapter != null) {
			View lFrame = findViewById(R.id.cinema_empty);
			View lButton = lFrame != null ? lFrame.findViewById(R.id.btn_world_switcher_no_result) : null;
			TextView lTextView = lFrame != null ? (TextView) lFrame.findViewById(R.id.text_cinema_empty) : null;
			View lWorldButton = findViewById(R.id.btn_world_switcher);

			if (aAdapter.getItemCount() == 0) {
				if (lFrame != null) {
					if (lTextView != null) {
						lTextView.setText(createEmptyDataString());
					}
					if (lButton instanceof TextView) {
						String lSearchTerm = CinemaOverseer.getSearchParamKeyword();
						if (!TextUtils.isEmpty(lSearchTerm) && CinemaOverseer.getType() == CinemaType.TYPE_ALL) {
							// Locale.ENGLISH keeps the formatting independent of the device
							// locale. The current keyword fills the format string's placeholder.
							String lBtnText = String.format(Locale.ENGLISH, getString(R.string.textBtnWorldSwitchToTVProgram_fmt), lSearchTerm);
							((TextView) lButton).setText(lBtnText);
							lButton.setVisibility(View.VISIBLE);
						}
						else {
							lButton.setVisibility(View.GONE);
						}
					}
					lFrame.setVisibility(View.VISIBLE);
				}
				if (lWorldButton != null) {
					lWorldButton.setVisibility(View.GONE);
				}
			}
			else {
				if (lFrame != null) {
					lFrame.setVisibility(View.GONE);
				}
				if (lWorldButton instanceof TextView) {
					String lSearchTerm = CinemaOverseer.getSearchParamKeyword();
					if (!TextUtils.isEmpty(lSearchTerm) && CinemaOverseer.getType() == CinemaType.TYPE_ALL) {
						String lBtnText = String.format(Locale.ENGLISH, getString(R.string.textBtnWorldSwitchToTVProgram_fmt), lSearchTerm);
						((TextView)lWorldButton).setText(lBtnText);
						lWorldButton.setVisibility(View.VISIBLE);
					} else {
						lWorldButton.setVisibility(View.GONE);
					}
				}
			}

			adjustRecyclerViewForDatBtn();
		}
	}

	/**
	 * Reserves space under the grid for the floating world button: its height plus 4 dp while
	 * visible, else 0. For example, 48 px at density 2.0 gives 56. A button not yet laid out
	 * reports height 0 and yields only the 4 dp. Layout params are reassigned only when the value
	 * changes.
	 */
	private void adjustRecyclerViewForDatBtn() {
		if (aRecyclerView != null) {
			View lButton = findViewById(R.id.btn_world_switcher);

			int lHeight = 0;
			if (lButton != null && lButton.getVisibility() == View.VISIBLE) {
				lHeight = (int) (lButton.getHeight() + 4 * getResources().getDisplayMetrics().density);
			}

			ViewGroup.MarginLayoutParams lMarginLayoutParams = (ViewGroup.MarginLayoutParams) aRecyclerView.getLayoutParams();

			if (lHeight != lMarginLayoutParams.bottomMargin) {
				lMarginLayoutParams.bottomMargin = lHeight;
				aRecyclerView.setLayoutParams(lMarginLayoutParams);
			}
		}
	}

	@NonNull
	private String createEmptyDataString() {
		// Starts from the no-filter text. TYPE_ALL uses the search-only text when a search is set
		// without a type filter, the generic filter text when any filter is set, and otherwise
		// keeps the default.
		String lRetVal = getString(R.string.text_cinema_empty_no_filter_set);

		switch (CinemaOverseer.getType()) {
			case TYPE_NEW:
				lRetVal = getString(R.string.text_cinema_empty_news);
				break;
			case TYPE_ALL:
				if (CinemaOverseer.hasSearchFilterSet() && !CinemaOverseer.hasAnyTypeFilterSet()) {
					lRetVal = getString(R.string.text_cinema_empty_only_search_filter_set);
				}
				else if (CinemaOverseer.hasAnyFilterSet()) {
					lRetVal = getString(R.string.text_cinema_empty_filter_set);
				}
				break;
			case TYPE_HIGHLIGHT:
				lRetVal = getString(R.string.text_cinema_empty_highlights);
				break;
			case TYPE_COMING_SOON:
				lRetVal = getString(R.string.text_cinema_empty_coming_soon);
				break;
			default:
		}

		return lRetVal;
	}

	@Override
	protected void rearrange(Configuration pConfig) {
		// Only smaller displays move panel content between their portrait and landscape frames,
		// before the base class rearranges its own views.
		if (!getResources().getBoolean(R.bool.isBigDisplay)) {

			switch (pConfig.orientation) {
				case Configuration.ORIENTATION_LANDSCAPE:
					moveChildren(R.id.frame_cinema_detail_portrait, R.id.frame_cinema_detail_landscape);
					moveChildren(R.id.frame_cinema_info_portrait, R.id.frame_cinema_info_landscape);
					break;
				case Configuration.ORIENTATION_PORTRAIT:
					moveChildren(R.id.frame_cinema_detail_landscape, R.id.frame_cinema_detail_portrait);
					moveChildren(R.id.frame_cinema_info_landscape, R.id.frame_cinema_info_portrait);
					break;
			}
		}
		super.rearrange(pConfig);
	}

	/////////////////////////
	// user click handling //
	/////////////////////////

	@Override
	protected void onBtnCinemaSplitClicked() {
		// nothing here
	}

	@Override
	protected void onBtnProgramSplitClicked() {
		onShowKlackView(KlackViewEnum.klack);
	}

	@Override
	protected void onBtnOnDemandSplitClicked() {
		onShowKlackView(KlackViewEnum.ondemand);
	}

	@Override
	public void onItemRememberClicked(long pId) {
		// Toggles membership: it passes true when the movie is not yet on the watchlist and false
		// when it is. The result arrives in the two watchlist callbacks below.
		getSessionHandler().modifyCinemaWatchlist(pId, !CinemaOverseer.hasWatchItemById(pId), this);
	}

	@Override
	public void onApplyFilter(boolean pClearList) {
		onApplyFilterClicked(pClearList);
	}

	@Override
	public void onRedirectSearchClicked() {
		// Everything is closed first. The switch to the search view is posted 150 ms later on the
		// main looper, after the hiding calls have run.
		hideEverything();
		new Handler(getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				onShowKlackView(KlackViewEnum.search);
			}
		}, 150L);
	}

	/**
	 * Drawer open on search switches it in place to the filter view. Drawer open on the filter
	 * closes it and, if the filter changed, applies it and refreshes the fragment. A closed drawer
	 * opens on the filter view.
	 */
	public void onDemandFilterClicked(View pView) {
		if (aFilterFragment != null && aFilterDrawer != null) {
			if (aFilterDrawer.isDrawerOpen()) {
				if (aFilterFragment.isSearchViewActive()) {
					aFilterFragment.setViewSearchActive(false);
				}
				else {
					toggleFilterContainer();
					if (CinemaOverseer.hasFilterChangedSinceLastRequest()) {
						onApplyFilter(false);
						aFilterFragment.refreshFilter();
					}
				}
			}
			else {
				aFilterFragment.setViewSearchActive(false);
				toggleFilterContainer();

			}
		}

		refreshState();
	}

	/**
	 * Mirror of onDemandFilterClicked for search: it switches an open filter view to search,
	 * closes an open search and applies any change, or opens the drawer on search.
	 */
	public void onDemandSearchClicked(View pView) {
		if (aFilterFragment != null && aFilterDrawer != null) {
			if (aFilterDrawer.isDrawerOpen()) {
				if (!aFilterFragment.isSearchViewActive()) {
					aFilterFragment.setViewSearchActive(true);
				}
				else {
					toggleFilterContainer();
					if (CinemaOverseer.hasFilterChangedSinceLastRequest()) {
						onApplyFilter(false);
					}
				}
			}
			else {
				aFilterFragment.setViewSearchActive(true);
				toggleFilterContainer();
			}
		}

		refreshState();
	}

	@Override
	public void iPokeYouHard(@NonNull View pFor, @NonNull Object pObject) {
		// Acts only when the caller is the detail view inside the currently visible detail
		// container and the object is a Movie. Calls from hidden or other views are ignored. It
		// then tracks the movie, loads its page ad and highlights it in the grid.
		if (pFor instanceof CinemaDetailViewNG && pObject instanceof Movie) {

			View lContainer = getCinemaDetailViewContainer(getResources().getConfiguration().orientation);
			if (lContainer != null && lContainer.getVisibility() == View.VISIBLE) {
				View v = ViewUtil.findViewByClass(lContainer, CinemaDetailViewNG.class);
				if (v == pFor) {
					Movie m = (Movie) pObject;
					trackCinemaDetailView(m);
					getPageAdView(pFor, pObject);
					if (aAdapter != null) {
						aAdapter.setSelectedItem(m);
					}
				}
			}
		}
	}

	@Override
	public void onCinemaWatchlistModifySuccess(String pResult, ModificationResult pResultEnum, long pId) {
		// nothing here
	}

	@Override
	public void onCinemaWatchlistModifyFailed(String pResult, ModificationResult pResultEnum, long pId) {
		// nothing here
	}

	//////////////////////////////////////
	// static helpers for Activity.call //
	//////////////////////////////////////

	public static void startActivityForSearchRedirect(@NonNull Context pContext, @Nullable String pSearchString) {
		// The type is set in the static overseer before starting, because the intent carries only
		// the search extras. A missing title makes onStart open the search drawer instead.
		Intent lIntent = new Intent(pContext, CinemaActivityTablet.class);
		if (!TextUtils.isEmpty(pSearchString))
			lIntent.putExtra("searchTitle", pSearchString);
		lIntent.putExtra(EXTRA_START_FOR_SEARCH, true);
		CinemaOverseer.setType(CinemaType.TYPE_ALL);
		pContext.startActivity(lIntent);
	}

	public static void startActivityForCinemaType(@NonNull Context pContext, CinemaType pType) {
		// The requested type reaches the new screen through the static overseer, not the intent.
		Intent lIntent = new Intent(pContext, CinemaActivityTablet.class);
		CinemaOverseer.setType(pType);
		pContext.startActivity(lIntent);
	}

	@Override
	public void onTheaterClicked(long pId) {
		// Id 0 is ignored, matching the guard in showCinemaInfo.
		if(pId != 0) {
			showCinemaInfo(pId);
		}
	}

	private void redirectSearchTVProgram() {
		// Hands the current search keyword to the tablet search screen.
		SearchActivityTablet.startActivityForSearchRedirect(this, CinemaOverseer.getSearchParamKeyword());
	}

	@Override
	protected int getNavigationTopLayoutId() {
		return R.layout.navigation_top_splitted_variable_background;
	}

	/**
	 * Finds the chosen panel's subframe and detaches the player handler kept in its tag. An
	 * unknown type, a missing frame or a tag of another class does nothing.
	 */
	private void onPauseVideoView(int pType) {
		View lDetailFrame;
		switch(pType) {
			case TYPE_DETAIL: lDetailFrame = getCinemaDetailViewContainer(getResources().getConfiguration().orientation);
								break;
			case TYPE_INFO: lDetailFrame = getCinemaInfoViewContainer(getResources().getConfiguration().orientation);
								break;
			default: lDetailFrame = null;
						break;
		}

		if(lDetailFrame != null) {
			View v = lDetailFrame.findViewById(pType == TYPE_DETAIL ? R.id.subframe_cinema_detail : R.id.subframe_cinema_info);
			if(v != null && v.getTag(R.id.tag_jw_player_handler) instanceof JWPlayerConfigurationAssistance.MyJWPlayerHandler) {
				((JWPlayerConfigurationAssistance.MyJWPlayerHandler)v.getTag(R.id.tag_jw_player_handler)).onDetach();
			}
		}
	}

	/**
	 * Same lookup as onPauseVideoView, but it destroys the player's video view.
	 */
	private void onDestroyVideoView(int pType) {
		View lDetailFrame;
		switch(pType) {
			case TYPE_DETAIL:
				lDetailFrame = getCinemaDetailViewContainer(getResources().getConfiguration().orientation);
				break;
			case TYPE_INFO:
				lDetailFrame = getCinemaInfoViewContainer(getResources().getConfiguration().orientation);
				break;
			default:
				lDetailFrame = null;
				break;
		}

		if(lDetailFrame != null) {
			View v = lDetailFrame.findViewById(pType == TYPE_DETAIL ? R.id.subframe_cinema_detail : R.id.subframe_cinema_info);
			if (v != null && v.getTag(R.id.tag_jw_player_handler) instanceof JWPlayerConfigurationAssistance.MyJWPlayerHandler) {
				((JWPlayerConfigurationAssistance.MyJWPlayerHandler) v.getTag(R.id.tag_jw_player_handler)).destroyVideoView();
			}
		}
	}

	/**
	 * Attaches the player, then refreshes the video only if its panel is visible. onResume
	 * therefore refreshes panels that are already open, while showCinemaDetail and showCinemaInfo,
	 * which call this before showing the frame, only attach.
	 */
	private void onResumeVideoView(int pType) {
		View lDetailFrame;
		switch(pType) {
			case TYPE_DETAIL: lDetailFrame = getCinemaDetailViewContainer(getResources().getConfiguration().orientation);
				break;
			case TYPE_INFO: lDetailFrame = getCinemaInfoViewContainer(getResources().getConfiguration().orientation);
				break;
			default: lDetailFrame = null;
				break;
		}

		if(lDetailFrame != null) {
			View v = lDetailFrame.findViewById(pType == TYPE_DETAIL ? R.id.subframe_cinema_detail : R.id.subframe_cinema_info);
			if(v != null && v.getTag(R.id.tag_jw_player_handler) instanceof JWPlayerConfigurationAssistance.MyJWPlayerHandler) {
				JWPlayerConfigurationAssistance.MyJWPlayerHandler h = (JWPlayerConfigurationAssistance.MyJWPlayerHandler) v.getTag(R.id.tag_jw_player_handler);
				h.onAttach();
				if((pType == TYPE_DETAIL && isCinemaDetailVisible()) || (pType == TYPE_INFO && isCinemaInfoVisible())) {
					h.refreshVideoSelf();
				}
			}
		}
	}

	@Override
	public void pokeAdItems() {
		// Hands the grid to the adapter so it can act on the ad items it holds.
		if(aAdapter != null)
			aAdapter.pokeAdItems(aRecyclerView);
	}

	public void onSearchSubmit(View pView) {
		// Hides the soft keyboard, searching from the given view down through its children.
		SoftInputUtil.hideSoftKeyboardRecursive(pView);
	}

	private int calcSpanCount() {
		// Always one column, so every setSpanCount call from this class ends with a span count of
		// 1.
		return 1;
	}
}
