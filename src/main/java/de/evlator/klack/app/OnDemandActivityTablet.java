/*
 * Shows the tablet screen that lists on-demand items, with three presentation tabs, a bottom
 * filter and search drawer, and a detail panel that can hold a video player. Filter, search and
 * presentation type live in the static OnDemandOverseer state; user actions change that state and
 * call requestData. The results come back through onItemRequestStarted, onItemRequestSuccess and
 * onItemRequestFailed, which fill the adapter and switch the empty-state views. onStop parks the
 * list and scroll position in the overseer, and onStart restores them. Observers are added in
 * onResume and removed in onPause. The open detail id is kept as an intent extra so onRefresh can
 * reopen it.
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
import de.evlator.gong.model.onDemand.OnDemandItem;
import de.evlator.gong.model.onDemand.OnDemandOverseer;
import de.evlator.gong.model.onDemand.OnDemandOverseer.OnDemandType;
import de.evlator.gong.model.session.SessionHandler;
import de.evlator.gong.ui.DrawerView;
import de.evlator.klack.model.onDemand.OnDemandItemRecyclerAdapter;
import de.evlator.klack.model.onDemand.OnDemandItemRecyclerAdapter.UPDATE_TYPES;
import de.evlator.klack.ui.IAdapterViewHolder;
import de.evlator.klack.ui.OnDemandDetailView;
import de.evlator.ui.FadeFrameLayout;
import de.evlator.ui.TextView;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Log;
import de.jalvevia.R;

import java.util.ArrayList;
import java.util.Locale;

public class OnDemandActivityTablet extends AbstractKlackActivityTablet
	implements OnDemandOverseer.OnDemandItemsListener, OnDemandOverseer.OnDemandDataObserver, OnDemandItemRecyclerAdapter.OnDemandItemClickListener,
	OnDemandItemRecyclerAdapter.OnDemandItemRememberClickListener, SessionHandler.OnDemandWatchlistModifyListener, IAdapterViewHolder, OnDemandFilterFragment.OnFilterActionListener
{
	/**
	 * Set by startActivityForSearchRedirect and removed again in onStart, so the search start-up
	 * runs once per intent and not on each later onStart.
	 */
	private static final String					EXTRA_START_FOR_SEARCH		= "extra_start_for_search";
	/**
	 * Holds the id of the open detail. showOnDemandDetail writes it, hideOnDemandDetail removes
	 * it, and onRefresh reads it to show the detail again; -1 means none.
	 */
	public static final String					EXTRA_DETAIL_ID				= "extra_detail_id";

	/**
	 * Created lazily in onResume and reused, so onPause removes the same instance that was added.
	 */
	private DataSetObserver aOnDemandWatchItemObserver;

	private RecyclerView						aRecyclerView;
	/**
	 * Posted in onPause with a one second delay and removed in onResume, so ads are cleared only
	 * if the screen stays paused for at least that second.
	 */
	private Runnable							aClearAdsRunnable;
	private OnDemandItemRecyclerAdapter			aAdapter;
	private OnDemandFilterFragment				aFilterFragment;
	private DrawerView							aFilterDrawer;
	/**
	 * One slot per type ordinal below TYPE_NUM, indexed by ordinal. A slot stays null when its
	 * button is missing from the layout, and refreshOnDemandState skips null slots.
	 */
	private View[]								aNavButtons					= new View[OnDemandType.TYPE_NUM.ordinal()];

	/**
	 * Last page path sent to tracking. refreshOnDemandState compares against it so the same path
	 * is not tracked twice in a row.
	 */
	private String								aLastTrack;

	@Override
	protected void setupLayout()
	{
		super.setupLayout();

		setMainFrame(R.layout.mainframe_on_demand);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Wir wollen kein Navigationslayout haben
		aWantNavigationBottom = false;
		setAdViewType(1);

		super.onCreate(savedInstanceState);

		// nach dem Setzen des Mainframe Layouts kommen wir an die auf dem Fesnster registrierten Id's der Kindelemente ran
		aViewType = ViewType.VIEW_TYPE_ON_DEMAND;
		setNavigationItemSelected(KlackViewEnum.ondemand, true, true);

		aRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		aRecyclerView.addItemDecoration(new OnDemandItemRecyclerAdapter.ItemDecoration());
		aRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState)
			{
				super.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy)
			{
				super.onScrolled(recyclerView, dx, dy);
				// The cast holds because the layout manager is a GridLayoutManager, which
				// setSpanCount casts to and which extends LinearLayoutManager.
				LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
				int visibleItemCount = llm.getChildCount();
				int totalItemCount = llm.getItemCount();
				int pastVisiblesItems = llm.findFirstVisibleItemPosition();
				// True once the last item comes into view. Example: 5 visible children, first
				// visible position 15, 20 items gives 5 + 15 >= 20, so a request is started. This
				// check runs on every scroll callback near the end, so whether another request is
				// really sent is decided inside requestData.
				if (visibleItemCount + pastVisiblesItems >= totalItemCount)
				{
					onApplyFilterClicked(false);
				}
			}
		});
		// The close button is wired only on the container for the orientation at creation time.
		// rearrange later moves the children between containers, and the listener moves with the
		// button view.
		View detailContainer = getOnDemandDetailViewContainer(getResources().getConfiguration().orientation);
		if (null != detailContainer)
		{
			// Als Java Klicklistener zufügen
			detailContainer.findViewById(R.id.btn_close_on_demand_detail).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					hideOnDemandDetail();
				}
			});
		}
		// One listener serves all three tab buttons; setPresentation maps the clicked view id to a
		// type.
		View.OnClickListener presentationClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setPresentation(v.getId());
			}
		};
		View menuButton = findViewById(R.id.btn_on_demand_highlight);
		if (menuButton != null)
		{
			menuButton.setOnClickListener(presentationClickListener);
			aNavButtons[OnDemandType.TYPE_HIGHLIGHT.ordinal()] = menuButton;
		}
		menuButton = findViewById(R.id.btn_on_demand_new);
		if (menuButton != null)
		{
			menuButton.setOnClickListener(presentationClickListener);
			aNavButtons[OnDemandType.TYPE_NEW.ordinal()] = menuButton;
		}
		menuButton = findViewById(R.id.btn_on_demand_all);
		if (menuButton != null)
		{
			menuButton.setOnClickListener(presentationClickListener);
			aNavButtons[OnDemandType.TYPE_ALL.ordinal()] = menuButton;
		}
		aFilterDrawer = (DrawerView) findViewById(R.id.frame_drawer_view_bottom);
		if (null != aFilterDrawer)
		{
			aFilterDrawer.setOnDrawerStateChangedListener(new DrawerView.OnDrawerStateChangedListener()
			{
				@Override
				public void onDrawerStateChanged(DrawerView view, boolean open)
				{
					refreshOnDemandState();
				}
			});
		}
		aFilterFragment = (OnDemandFilterFragment) getSupportFragmentManager().findFragmentById(R.id.on_demand_filter_fragment);
		if (aFilterFragment != null)
		{
			aFilterFragment.setOnApplyFilterListener(this);
		}
		View.OnClickListener redirectClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				redirectSearchTVProgram();
			}
		};
		menuButton = findViewById(R.id.btn_world_switcher_no_result);
		if (menuButton != null)
		{
			menuButton.setOnClickListener(redirectClickListener);
		}
		menuButton = findViewById(R.id.btn_world_switcher);
		if (menuButton != null)
		{
			menuButton.setOnClickListener(redirectClickListener);
			// The list's bottom margin depends on this floating button's height and visibility, so
			// any change of its bounds recalculates the margin.
			menuButton.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
			{
				@Override
				public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
				{
					// Breite uns Position haben sich verändert
					if ((left != oldLeft) || (right != oldRight) || (bottom != oldBottom) || (top != oldTop))
					{
						adjustRecyclerViewForDatBtn();
					}
				}
			});
		}
		// Standard PiP auf OnDemand nicht unterstützt
		View view = findViewById(R.id.frame_nav_top_split_program);
		if (view != null)
		{
			view.setVisibility(View.GONE);
		}
		view = findViewById(R.id.frame_nav_top_split_on_demand);
		if (view != null)
		{
			view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Set the presentation type
	 *
	 * @param resourceId id of the clicked navigation button
	 */
	public void setPresentation(@IdRes int resourceId)
	{
		// TYPE_NUM is the "no match" marker here: an unknown id leaves it in place and the method
		// then does nothing.
		OnDemandType newType = OnDemandType.TYPE_NUM;
		switch (resourceId)
		{
			case R.id.btn_on_demand_all:
				newType = OnDemandType.TYPE_ALL;
				break;
			case R.id.btn_on_demand_highlight:
				newType = OnDemandType.TYPE_HIGHLIGHT;
				break;
			case R.id.btn_on_demand_new:
				newType = OnDemandType.TYPE_NEW;
				break;
			default:
				Log.w(this, "Unknown res id found");
				break;
		}
		// Switching tabs drops every filter first, so the new type is always requested without
		// filters. The request is sent with a scroll to the top.
		if (newType != OnDemandType.TYPE_NUM)
		{
			// Alle evtl. bestehenden Filter löschen
			if (OnDemandOverseer.hasAnyFilterSet())
			{
				OnDemandOverseer.clearAllTheFilters();
			}
			// Presentationstyp auf den neuen Wert setzen
			OnDemandOverseer.setOnDemandType(newType);
			// Neuer Request anstoßen
			onApplyFilterClicked(true);
		}
	}

	/**
	 * Updates the selected and visible state of the search, filter and tab buttons from the
	 * overseer and the drawer, then tracks the page path. The search and filter buttons appear
	 * only for TYPE_ALL. Search is marked while the drawer is open in search mode or a search
	 * filter is set; filter is marked while the drawer is open in filter mode or a type filter is
	 * set.
	 */
	private void refreshOnDemandState()
	{
		if ((aFilterFragment != null) && (aFilterDrawer != null))
		{
			// Now the 2 special buttons
			View menuButton = findViewById(R.id.btn_on_demand_search);
			if (menuButton != null)
			{
				menuButton.setSelected((aFilterDrawer.isDrawerOpen() && aFilterFragment.isSearchViewActive()) || OnDemandOverseer.hasSearchFilterSet());
				menuButton.setVisibility((OnDemandOverseer.getOnDemandType() == OnDemandType.TYPE_ALL) ? View.VISIBLE : View.GONE);
			}
			menuButton = findViewById(R.id.btn_on_demand_filter);
			if (menuButton != null)
			{
				menuButton.setSelected((aFilterDrawer.isDrawerOpen() && !aFilterFragment.isSearchViewActive()) || OnDemandOverseer.hasAnyTypeFilterSet());
				menuButton.setVisibility((OnDemandOverseer.getOnDemandType() == OnDemandType.TYPE_ALL) ? View.VISIBLE : View.GONE);
			}
		}
		// Buttons für Presentation betrachten
		for (View menuButton : aNavButtons)
		{
			if (menuButton != null)
			{
				// Each tab button's tag must be a String holding its type ordinal. Any other tag
				// throws on the cast or in parseInt.
				menuButton.setSelected(Integer.parseInt((String) menuButton.getTag()) == OnDemandOverseer.getOnDemandType().ordinal());
			}
		}
		// Tracking
		StringBuilder sbLog = new StringBuilder("/OnDemand/");
		// A type outside these three cases adds nothing, which gives the path "/OnDemand//".
		switch (OnDemandOverseer.getOnDemandType())
		{
			case TYPE_ALL:
				sbLog.append("Filter");
				break;
			case TYPE_HIGHLIGHT:
				sbLog.append("Tipps");
				break;
			case TYPE_NEW:
				sbLog.append("Neu");
				break;
		}
		sbLog.append("/");
		// Track only if we haven't so far
		if (!TextUtils.equals(aLastTrack, sbLog))
		{
			aLastTrack = sbLog.toString();
			trackCurrentPageView(sbLog.toString());
			// AT-INTERNET - Service-Seite
			oewaContentPage("Service/ProgrammeUndLokalfuehrer/TVProgramme/tele.at", sbLog.toString());
		}
	}

	/**
	 * Big displays have one detail container. Other displays have one per orientation, picked by
	 * the given orientation. Returns null when the layout lacks the container, and every caller
	 * checks for that.
	 */
	@Nullable
	private View getOnDemandDetailViewContainer(int orientation)
	{
		if (getResources().getBoolean(R.bool.isBigDisplay))
		{
			return findViewById(R.id.frame_on_demand_detail);
		}
		else
		{
			if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				return findViewById(R.id.frame_on_demand_detail_landscape);
			}
			else
			{
				return findViewById(R.id.frame_on_demand_detail_portrait);
			}
		}
	}

	@Override
	public KlackViewEnum getCurrentKlackView()
	{
		return KlackViewEnum.ondemand;
	}

	@Override
	protected void onRefresh()
	{
		super.onRefresh();

		// Buttons and tracking are brought up to date before the detail is reopened from the saved
		// extra.
		refreshOnDemandState();

		// Wenn bereits ein Detail gewählt wurde, dann zeigen wir das auch sofort wieder
		long detailId = getIntent().getLongExtra(EXTRA_DETAIL_ID, -1);
		if (detailId != -1)
		{
			showOnDemandDetail(detailId);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Cancels the ad clearing that onPause scheduled, if the screen comes back within the
		// delay.
		if (aRecyclerView != null)
		{
			aRecyclerView.removeCallbacks(aClearAdsRunnable);
		}

		onResumeVideoView();

		OnDemandOverseer.addOnDemandDataObserver(this);
		if (aOnDemandWatchItemObserver == null)
		{
			aOnDemandWatchItemObserver = new DataSetObserver()
			{
				@Override
				public void onChanged()
				{
					// Both change and invalidation of the watch items pass -1L to the adapter.
					if (aAdapter != null)
					{
						aAdapter.modifyItemWithId(-1L);
					}
				}

				@Override
				public void onInvalidated()
				{
					if (aAdapter != null)
					{
						aAdapter.modifyItemWithId(-1L);
					}
				}
			};
		}
		OnDemandOverseer.addWatchItemsObserver(aOnDemandWatchItemObserver);

		// The span count is reapplied on each resume, as it is after every detail show or hide.
		setSpanCount(calcSpanCount());

		// Aktuellen Filterzustand prüfen
		if (OnDemandOverseer.hasFilterChangedSinceLastRequest())
		{
			OnDemandOverseer.requestData(this);
		}
		else
		{
			checkOnDemandItemList();
		}
	}

	@Override
	protected void onPause()
	{
		// Observers are removed first, so no data callback reaches this screen while it is paused.
		OnDemandOverseer.removeOnDemandDataObserver(this);
		if (aOnDemandWatchItemObserver != null)
		{
			OnDemandOverseer.removeWatchItemObserver(aOnDemandWatchItemObserver);
		}

		if (aRecyclerView != null)
		{
			aRecyclerView.postDelayed(aClearAdsRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					clearAds();
				}
			}, 1000);
		}

		onPauseVideoView();

		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		onDestroyVideoView();
		super.onDestroy();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		boolean needRequest = true;

		// The adapter is created once and kept for the activity's life. It is attached again on
		// every start because onStop detaches it.
		if (aAdapter == null)
		{
			aAdapter = new OnDemandItemRecyclerAdapter(this);
			aAdapter.setOnItemClickListener(this);
			aAdapter.setOnItemRememberClickListener(this);
		}

		aRecyclerView.setAdapter(aAdapter);
		// Aus irgendeinem Grund (kein Plan noch) ist der DefaultItemAnimation nicht ok. Vorälufige Lösung aktuell
		aRecyclerView.setItemAnimator(null);

		Intent intent = getIntent();
		if ((intent != null) && intent.getBooleanExtra(EXTRA_START_FOR_SEARCH, false))
		{
			intent.removeExtra(EXTRA_START_FOR_SEARCH);
			String searchTitle = intent.getStringExtra("searchTitle");
			intent.removeExtra("searchTitle");
			// If the search title changes the filters, onApplyFilterClicked(true) already sends
			// the request and needRequest becomes false. If nothing changed,
			// onApplyFilterClicked(false) runs and the parked data or a new request below is still
			// used.
			if (!TextUtils.isEmpty(searchTitle))
			{
				OnDemandOverseer.setSearchParams(searchTitle, null, false);
				// Bei geänderten Filtern hat onApplyFilterClicked bereits einen Request abgesetzt
				needRequest = !OnDemandOverseer.hasFilterChangedSinceLastRequest();
				onApplyFilterClicked(!needRequest);
			}
			else
			{
				// With no title, the drawer opens in search mode so the user can type a query.
				onDemandSearchClicked(null);
			}
		}

		if (needRequest)
		{
			OnDemandOverseer.ParkData oldData = OnDemandOverseer.getDataForView(getCurrentKlackView());

			// Parked data is used only when the list is non-empty. A parked position of -1 means
			// no item was visible when parked, and then no scroll happens.
			if ((oldData != null) && (oldData.data != null) && (oldData.data.size() > 0))
			{
				aAdapter.setDataNG(oldData.data, UPDATE_TYPES.FIRST_REQUEST);
				if (oldData.pos >= 0)
				{
					aRecyclerView.scrollToPosition(oldData.pos);
				}
				needRequest = false;
				checkOnDemandItemList();
			}
		}

		if (needRequest)
		{
			OnDemandOverseer.requestData(this);
		}
	}

	@Override
	protected void onStop()
	{
		// The position is read while the adapter is still attached; after setAdapter(null) there
		// are no children to report a first visible item.
		OnDemandOverseer.parkData(getCurrentKlackView(), aAdapter.getRealData(), ((LinearLayoutManager) aRecyclerView.getLayoutManager()).findFirstVisibleItemPosition());

		if (aRecyclerView != null)
		{
			aRecyclerView.setAdapter(null);
		}

		super.onStop();
	}

	@Override
	public void onBackPressed()
	{
		// Back closes one layer per press, in this order: the more frame, the detail panel, the
		// filter drawer, and only then the activity.
		View menuFrame = getMoreFrame();

		if ((menuFrame != null) && (menuFrame.getVisibility() == View.VISIBLE))
		{
			hideMoreFrame(null);
			return;
		}

		if (isOnDemandDetailVisible())
		{
			hideOnDemandDetail();
			return;
		}

		if (aFilterDrawer != null && aFilterDrawer.isDrawerOpen())
		{
			hideFilterContainer();
			return;
		}

		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// A back press while the detail's player is full screen only leaves full screen. The key
		// is consumed here, so the same press does not also close the detail.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (isOnDemandDetailVisible())
			{
				View onDemandDetailView = getOnDemandDetailViewContainer(getResources().getConfiguration().orientation);
				if (null != onDemandDetailView)
				{
					View videoViewLayout = onDemandDetailView.findViewById(R.id.subframe_on_demand_detail);
					if (null != videoViewLayout)
					{
						JWPlayerConfigurationAssistance.MyJWPlayerHandler handler = (JWPlayerConfigurationAssistance.MyJWPlayerHandler) videoViewLayout.getTag(R.id.tag_jw_player_handler);
						if ((null != handler) && (handler.isFullScreen()))
						{
							handler.changeScreenTo(false);
							return true;
						}
					}
				}
			}
		}
		return (super.onKeyDown(keyCode, event));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// The detail children are moved into the container for the new orientation before the span
		// count is reapplied.
		rearrange(newConfig);
		// Spaltenanzahl neu errechnen
		setSpanCount(calcSpanCount());
	}

	private boolean isOnDemandDetailVisible()
	{
		View onDemandDetailView = getOnDemandDetailViewContainer(getResources().getConfiguration().orientation);
		return ((onDemandDetailView != null) && (onDemandDetailView.getVisibility() == View.VISIBLE));
	}

	private void hideOnDemandDetail()
	{
		View onDemandDetailView = getOnDemandDetailViewContainer(getResources().getConfiguration().orientation);
		// GONE is checked rather than VISIBLE, so an INVISIBLE container is still handled: the
		// player is detached before hiding, and the extra is removed so onRefresh will not reopen
		// it.
		if (onDemandDetailView != null && onDemandDetailView.getVisibility() != View.GONE)
		{
			onPauseVideoView();
			onDemandDetailView.setVisibility(View.GONE);
			clearDetailAds();
			getIntent().removeExtra(EXTRA_DETAIL_ID);
			// Spaltenanzahl neu errechnen
			setSpanCount(calcSpanCount());
			if (aAdapter != null)
			{
				aAdapter.setSelectedItem(null);
			}
		}
	}

	private void showOnDemandDetail(long detailId)
	{
		// A detail id of -1 means no item; the more frame is still hidden in that case.
		hideMoreFrame(null);

		if (detailId != -1)
		{
			View onDemandDetailView = getOnDemandDetailViewContainer(getResources().getConfiguration().orientation);
			if (onDemandDetailView != null)
			{
				// The id is stored before display so onRefresh can restore this detail later.
				getIntent().putExtra(EXTRA_DETAIL_ID, detailId);
				if (onDemandDetailView.getVisibility() != View.VISIBLE)
				{
					// This runs while the container is still hidden, so onResumeVideoView attaches
					// the player without refreshing the video.
					onResumeVideoView();
				}
				View detailView = ViewUtil.findViewByClass(onDemandDetailView, OnDemandDetailView.class);
				if (detailView != null)
				{
					// Switching to another item resets the detail scroll and its ads; updating the
					// same item keeps its scroll position.
					if (((OnDemandDetailView) detailView).getDetailId() != detailId)
					{
						detailView.scrollTo(0, 0);
						clearDetailAds();
					}
					((OnDemandDetailView) detailView).update(detailId);
				}
				if (onDemandDetailView.getVisibility() != View.VISIBLE)
				{
					onDemandDetailView.setVisibility(View.VISIBLE);
					// Spaltenanzahl neu errechnen
					setSpanCount(calcSpanCount());
				}
			}
		}
	}

	private int calcSpanCount()
	{
		// Immer nur eine Spalte
		return 1;
	}

	/**
	 * Clamps to at least 1, so 0 or a negative count becomes 1. aRecyclerView must already be set
	 * and use a GridLayoutManager. The adapter gets the same count.
	 */
	public void setSpanCount(int spanCount)
	{
		// Auf jeden Fall sicherstellen das hier nicht NULL oder 0 über den Tisch läuft. Sonst Absturz!
		spanCount = Math.max(1, spanCount);
		GridLayoutManager glm = (GridLayoutManager) aRecyclerView.getLayoutManager();
		glm.setSpanCount(spanCount);
		if (aAdapter != null)
		{
			aAdapter.setSpanCount(spanCount);
		}
	}

	/**
	 * Filterleiste schließen und ggf. ein OnDemand_Request absetzen.
	 */
	private void onApplyFilterClicked(boolean needScrollToTop)
	{
		// Filter Container wieder schließen (und falls noch Suchfeld sichtbar ist, verstecken)
		hideFilterContainer();
		// Read before requestData so it reflects the state that led to this request.
		boolean changed = OnDemandOverseer.hasFilterChangedSinceLastRequest();
		if (OnDemandOverseer.requestData(this))
		{
			if ((aRecyclerView != null) && changed)
			{
				aRecyclerView.scrollToPosition(0);
			}
			// Detailansicht verstecken wenn geöffnet.
			if (changed)
			{
				// Changed filters make the open detail and floating views stale, so they are
				// hidden together with the drawer.
				hideEverything();
			}
			refreshOnDemandState();
		}
	}

	/**
	 * Hides the floating views, the drawer and, if open, the detail; used before a filter change
	 * is shown and before leaving for the search view.
	 */
	private void hideEverything()
	{
		hideFloating();
		hideFilterContainer();

		if (isOnDemandDetailVisible())
		{
			hideOnDemandDetail();
		}
	}

	private void hideFilterContainer()
	{
		// Toggles only when open, so calling this on a closed drawer only refreshes the buttons.
		if ((aFilterDrawer != null) && aFilterDrawer.isDrawerOpen())
		{
			aFilterDrawer.toggleDrawer();
		}
		refreshOnDemandState();
	}

	/**
	 * Flips the drawer whatever its state, then refreshes the button states.
	 */
	private void toggleFilterContainer()
	{
		if (aFilterDrawer != null)
		{
			aFilterDrawer.toggleDrawer();
		}
		refreshOnDemandState();
	}

	@Override
	public void onDemandDataChanged(boolean isUserAction)
	{
		// Wenn die Daten veraltet sind, später nochmal probieren
		if (!OnDemandOverseer.isOnDemandDataUpToDate())
		{
			return;
		}
		// A data change caused by a user action does not start a request here. Data that is not up
		// to date is ignored until a later change.
		if (!isUserAction)
		{
			OnDemandOverseer.requestData(this);
		}
	}

	/**
	 * A first-page result replaces the list; a later page is appended with ADD.
	 */
	@Override
	public void onItemRequestSuccess(ArrayList<OnDemandItem> items, boolean finishedLoading, boolean isLoadFirstPageRequest)
	{
		if (aAdapter != null)
		{
			aAdapter.setDataNG(items, isLoadFirstPageRequest ? UPDATE_TYPES.FIRST_REQUEST : UPDATE_TYPES.ADD);
		}
		// Wir verstecken die Progressbar
		showLoading(false);
		// Prüfen, ob eine Liste da ist oder nicht
		checkOnDemandItemList();
	}

	@Override
	public void onItemRequestFailed(String errorMessage)
	{
		// On failure the list is emptied, so checkOnDemandItemList shows the empty layout.
		if (aAdapter != null)
		{
			// Im Fehlerfall lassen wir keinerlei Elemente anzeigen
			aAdapter.setDataNG(null, UPDATE_TYPES.FIRST_REQUEST);
		}
		// Wir verstecken die Progressbar
		showLoading(false);
		// Prüfen, ob eine Liste da ist oder nicht
		checkOnDemandItemList();
	}

	@Override
	public void onItemRequestStarted()
	{
		// Wir zeigen die Progressbar
		showLoading(true);
	}

	/**
	 * Acts only when the progress view is a FadeFrameLayout; otherwise showing and hiding do
	 * nothing.
	 */
	private void showLoading(boolean show)
	{
		View loading = findViewById(R.id.frame_progress_bar);
		if (loading instanceof FadeFrameLayout)
		{
			if (show)
			{
				((FadeFrameLayout) loading).show();
			}
			else
			{
				((FadeFrameLayout) loading).hide();
			}
		}
	}

	@Override
	public void onDemandItemClicked(long itemId)
	{
		if (itemId != -1)
		{
			// Wir zeigen die Detailansicht
			showOnDemandDetail(itemId);
		}
	}

	@Override
	public void onDemandItemRemember(long itemId)
	{
		// Toggles the watchlist entry: passes true to add when the item is not on the list yet,
		// false to remove it. The result callbacks below ignore both outcomes.
		getSessionHandler().modifyOnDemandWatchlist(itemId, !OnDemandOverseer.hasOnDemandWatchItemById(itemId), this);
	}

	/**
	 * Shows the empty layout when the adapter has no items, otherwise the list. In either case the
	 * world-switch button in view shows the search keyword only for TYPE_ALL with a non-empty
	 * keyword. The floating button is always hidden for an empty list. The list margin is then
	 * fitted to the floating button.
	 */
	private void checkOnDemandItemList()
	{
		// Evtl. hat sich die Liste geändert
		if (aAdapter != null)
		{
			View emptyLayout = findViewById(R.id.on_demand_empty);
			View worldSwitchBtn = null;
			TextView textView = null;

			if (emptyLayout != null)
			{
				worldSwitchBtn = emptyLayout.findViewById(R.id.btn_world_switcher_no_result);
			}
			if (emptyLayout != null)
			{
				textView = (TextView) emptyLayout.findViewById(R.id.text_on_demand_empty);
			}
			View worldSwitchFloat = findViewById(R.id.btn_world_switcher);

			if (aAdapter.getItemCount() == 0)
			{
				if (emptyLayout != null)
				{
					if (textView != null)
					{
						textView.setText(createEmptyDataString());
					}
					if (worldSwitchBtn instanceof TextView)
					{
						String searchTitle = OnDemandOverseer.getSearchParamKeyword();
						if (!TextUtils.isEmpty(searchTitle) && (OnDemandOverseer.getOnDemandType() == OnDemandType.TYPE_ALL))
						{
							// The keyword is inserted into the format string with an English
							// locale; the text and visibility are set together.
							searchTitle = String.format(Locale.ENGLISH, getString(R.string.textBtnWorldSwitchToTVProgram_fmt), searchTitle);
							((TextView) worldSwitchBtn).setText(searchTitle);
							worldSwitchBtn.setVisibility(View.VISIBLE);
						}
						else
						{
							worldSwitchBtn.setVisibility(View.GONE);
						}
					}
					emptyLayout.setVisibility(View.VISIBLE);
				}
				if (worldSwitchFloat != null)
				{
					worldSwitchFloat.setVisibility(View.GONE);
				}
			}
			else
			{
				if (emptyLayout != null)
				{
					emptyLayout.setVisibility(View.GONE);
				}
				if (worldSwitchFloat instanceof TextView)
				{
					String searchTitle = OnDemandOverseer.getSearchParamKeyword();
					if (!TextUtils.isEmpty(searchTitle) && (OnDemandOverseer.getOnDemandType() == OnDemandType.TYPE_ALL))
					{
						searchTitle = String.format(Locale.ENGLISH, getString(R.string.textBtnWorldSwitchToTVProgram_fmt), searchTitle);
						((TextView) worldSwitchFloat).setText(searchTitle);
						worldSwitchFloat.setVisibility(View.VISIBLE);
					}
					else
					{
						worldSwitchFloat.setVisibility(View.GONE);
					}
				}
			}
			// Grösse des REcycler Views anpassen
			adjustRecyclerViewForDatBtn();
		}
	}

	/**
	 * Keeps the list clear of the floating button by using its height plus 4 dp as bottom margin.
	 * Example: a 120 px button at density 2.0 gives 120 + 8 = 128 px, and a hidden button gives 0.
	 */
	private void adjustRecyclerViewForDatBtn()
	{
		if (aRecyclerView != null)
		{
			int marginBottom = 0;
			View worldSwitchButton = findViewById(R.id.btn_world_switcher);
			if ((worldSwitchButton != null) && (worldSwitchButton.getVisibility() == View.VISIBLE))
			{
				marginBottom = (int) (worldSwitchButton.getHeight() + (getResources().getDisplayMetrics().density * 4));
			}
			ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) aRecyclerView.getLayoutParams();
			// Layout params are set only when the margin really changes, so an unchanged margin
			// causes no extra layout pass.
			if (marginBottom != marginParams.bottomMargin)
			{
				marginParams.bottomMargin = marginBottom;
				aRecyclerView.setLayoutParams(marginParams);
			}
		}
	}

	@NonNull
	private String createEmptyDataString()
	{
		// This default text stays for TYPE_ALL with no filter set and for any type not matched
		// below.
		String textEmptyListString = getString(R.string.text_on_demand_empty_no_filter_set);

		switch (OnDemandOverseer.getOnDemandType())
		{
			case TYPE_NEW:
				textEmptyListString = getString(R.string.text_on_demand_empty_news);
				break;
			case TYPE_HIGHLIGHT:
				textEmptyListString = getString(R.string.text_on_demand_empty_highlights);
				break;
			case TYPE_ALL:
				// A search alone gets its own text. Any other filter, including a search combined
				// with a type filter, gets the general filter text.
				if (OnDemandOverseer.hasSearchFilterSet() && !OnDemandOverseer.hasAnyTypeFilterSet())
				{
					textEmptyListString = getString(R.string.text_on_demand_empty_only_search_filter_set);
				}
				else if (OnDemandOverseer.hasAnyFilterSet())
				{
					textEmptyListString = getString(R.string.text_on_demand_empty_filter_set);
				}
				break;
		}
		return textEmptyListString;
	}

	@Override
	protected void rearrange(Configuration newConfig)
	{
		// On small displays the children move from the other orientation's container into the one
		// for the new orientation. Big displays use one container, so nothing moves.
		int containerId = -1;
		switch (newConfig.orientation)
		{
			case Configuration.ORIENTATION_PORTRAIT:
				containerId = R.id.frame_on_demand_detail_landscape;
				if (!getResources().getBoolean(R.bool.isBigDisplay))
				{
					moveChildren(containerId, R.id.frame_on_demand_detail_portrait);
				}
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				containerId = R.id.frame_on_demand_detail_portrait;
				if (!getResources().getBoolean(R.bool.isBigDisplay))
				{
					moveChildren(containerId, R.id.frame_on_demand_detail_landscape);
				}
				break;
		}
		super.rearrange(newConfig);
	}

	@Override
	public void onDemandWatchlistModifySuccess(String message, ModificationResult result, long itemId) {
		// Uns interessiert hier der Fall nicht
	}

	@Override
	public void onDemandWatchlistModifyFailed(String message, ModificationResult result, long itemId) {
		// Uns interessiert hier der Fall nicht
	}

	@Override
	public void onRefreshTitle(@Nullable String searchTitle)
	{
		// Hier wird der Search Titel nicht benötigt
	}

	@Override
	public void OnDemandTypeChanged(OnDemandType newType)
	{
		// Im Moment wird dieser Fall noch nicht gebraucht
	}

	@Override
	protected int getNavigationTopLayoutId()
	{
		return (R.layout.navigation_top_splitted_variable_background);
	}

	@Override
	protected void onBtnProgramSplitClicked()
	{
		onShowKlackView(KlackViewEnum.klack);
	}

	@Override
	protected void onBtnCinemaSplitClicked()
	{
		onShowKlackView(KlackViewEnum.cinema);
	}

	@Override
	protected void onBtnOnDemandSplitClicked()
	{
		// Machen wir erst mal nichts
	}

	@Override
	public void onApplyFilter(boolean needScrollToTop)
	{
		onApplyFilterClicked(needScrollToTop);
	}

	@Override
	public void onRedirectSearchClicked()
	{
		// Drawer, floating views and detail are hidden at once; the search view opens 150 ms later
		// on the main looper.
		hideEverything();
		// Für eine optisch bessere Wirkung nutzen wir hier ein Handler mit einer kleinen Verzögerung, bevor wir die neue Activity anzeigen
		(new Handler(getMainLooper())).postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				onShowKlackView(KlackViewEnum.search);
			}
		}, 150);
	}

	/**
	 * With the drawer open in search mode, a click switches it to the filter view. With the drawer
	 * open in filter mode, it closes it and sends a request if the filters changed, then refreshes
	 * the filter fragment. With the drawer closed, it opens it in filter mode.
	 */
	public void onDemandFilterClicked(View v)
	{
		if ((aFilterFragment != null) && (aFilterDrawer != null))
		{
			if (aFilterDrawer.isDrawerOpen())
			{
				if (aFilterFragment.isSearchViewActive())
				{
					aFilterFragment.setViewSearchActive(false);
				}
				else
				{
					toggleFilterContainer();
					// Wenn sich Filterdaten geändert haben, dann macht es Sinn damit einen Request durchzuführen
					if (OnDemandOverseer.hasFilterChangedSinceLastRequest())
					{
						onApplyFilter(false);
						aFilterFragment.refreshFilter();
					}
				}
			}
			else
			{
				aFilterFragment.setViewSearchActive(false);
				toggleFilterContainer();
			}
		}
		// Das reicht trotzdem für die Button Anzeige
		refreshOnDemandState();
	}

	/**
	 * Mirrors onDemandFilterClicked for search. With the drawer open in filter mode, it switches
	 * to search; with search already active, it closes the drawer and requests if the filters
	 * changed. With the drawer closed, it opens it in search mode.
	 */
	public void onDemandSearchClicked(View v)
	{
		if ((aFilterFragment != null) && (aFilterDrawer != null))
		{
			if (aFilterDrawer.isDrawerOpen())
			{
				if (!aFilterFragment.isSearchViewActive())
				{
					aFilterFragment.setViewSearchActive(true);
				}
				else
				{
					toggleFilterContainer();
					// Wenn sich Filterdaten geändert haben, dann macht es Sinn damit einen Request durchzuführen
					if (OnDemandOverseer.hasFilterChangedSinceLastRequest())
					{
						onApplyFilter(false);
					}
				}
			}
			else
			{
				aFilterFragment.setViewSearchActive(true);
				toggleFilterContainer();
			}
		}
		// Das reicht trotzdem für die Button Anzeige
		refreshOnDemandState();
	}

	/**
	 * Acts only when the calling view is the OnDemandDetailView inside the visible detail
	 * container and the object is an OnDemandItem. It then tracks the item, loads the page ads and
	 * marks the item as selected in the list.
	 */
	@Override
	public void iPokeYouHard(@NonNull View view, @NonNull Object object)
	{
		if ((view instanceof OnDemandDetailView) && (object instanceof OnDemandItem))
		{
			View onDemandDetailView = getOnDemandDetailViewContainer(getResources().getConfiguration().orientation);
			if ((onDemandDetailView != null) && (onDemandDetailView.getVisibility() == View.VISIBLE))
			{
				View findView = ViewUtil.findViewByClass(onDemandDetailView, OnDemandDetailView.class);
				if ((findView instanceof OnDemandDetailView) && (findView == view))
				{
					OnDemandItem item = (OnDemandItem) object;
					trackOnDemandDetailView(item);
					getPageAdView(view, object);
					if (aAdapter != null)
					{
						aAdapter.setSelectedItem(item);
					}
				}
			}
		}
	}

	/**
	 * The presentation type is set to TYPE_ALL in the shared overseer state before the start, not
	 * carried in the intent. The title goes in only when non-empty, and onStart reads and removes
	 * both extras.
	 */
	public static void startActivityForSearchRedirect(@NonNull Context context, @Nullable String searchTitle)
	{
		Intent onDemandIntent = new Intent(context, OnDemandActivityTablet.class);
		if (!TextUtils.isEmpty(searchTitle))
		{
			onDemandIntent.putExtra("searchTitle", searchTitle);
		}
		onDemandIntent.putExtra(EXTRA_START_FOR_SEARCH, true);
		OnDemandOverseer.setOnDemandType(OnDemandType.TYPE_ALL);
		context.startActivity(onDemandIntent);
	}

	/**
	 * The type is passed through the shared overseer state, so the new screen reads it from there
	 * rather than from the intent.
	 */
	public static void startActivityForOnDemandType(@NonNull Context context, OnDemandType type)
	{
		Intent onDemandIntent = new Intent(context, OnDemandActivityTablet.class);
		OnDemandOverseer.setOnDemandType(type);
		context.startActivity(onDemandIntent);
	}

	private void redirectSearchTVProgram()
	{
		// Passes the current search keyword to the program search screen.
		SearchActivityTablet.startActivityForSearchRedirect(this, OnDemandOverseer.getSearchParamKeyword());
	}

	/**
	 * Finds the player handler stored as a tag on the detail subframe of the current orientation's
	 * container and detaches it. Each missing piece turns the call into a no-op.
	 */
	private void onPauseVideoView()
	{
		View onDemandDetailView = getOnDemandDetailViewContainer(getResources().getConfiguration().orientation);
		if (null != onDemandDetailView)
		{
			View videoViewLayout = onDemandDetailView.findViewById(R.id.subframe_on_demand_detail);
			if (null != videoViewLayout)
			{
				if (videoViewLayout.getTag(R.id.tag_jw_player_handler) instanceof JWPlayerConfigurationAssistance.MyJWPlayerHandler)
				{
					((JWPlayerConfigurationAssistance.MyJWPlayerHandler) videoViewLayout.getTag(R.id.tag_jw_player_handler)).onDetach();
				}
			}
		}
	}

	/**
	 * Same lookup as onPauseVideoView, but destroys the player's video view; called from
	 * onDestroy.
	 */
	private void onDestroyVideoView()
	{
		View onDemandDetailView = getOnDemandDetailViewContainer(getResources().getConfiguration().orientation);
		if (null != onDemandDetailView)
		{
			View videoViewLayout = onDemandDetailView.findViewById(R.id.subframe_on_demand_detail);
			if (null != videoViewLayout)
			{
				if (videoViewLayout.getTag(R.id.tag_jw_player_handler) instanceof JWPlayerConfigurationAssistance.MyJWPlayerHandler)
				{
					((JWPlayerConfigurationAssistance.MyJWPlayerHandler) videoViewLayout.getTag(R.id.tag_jw_player_handler)).destroyVideoView();
				}
			}
		}
	}

	/**
	 * Same lookup as onPauseVideoView. The handler is attached every time, but the video is
	 * refreshed only while the detail container is visible.
	 */
	private void onResumeVideoView()
	{
		View onDemandDetailView = getOnDemandDetailViewContainer(getResources().getConfiguration().orientation);
		if (null != onDemandDetailView)
		{
			View videoViewLayout = onDemandDetailView.findViewById(R.id.subframe_on_demand_detail);
			if (null != videoViewLayout)
			{
				if (videoViewLayout.getTag(R.id.tag_jw_player_handler) instanceof JWPlayerConfigurationAssistance.MyJWPlayerHandler)
				{
					JWPlayerConfigurationAssistance.MyJWPlayerHandler handler = (JWPlayerConfigurationAssistance.MyJWPlayerHandler) videoViewLayout.getTag(R.id.tag_jw_player_handler);
					handler.onAttach();
					// Nur wenn wir Details anzeigen macht es Sinn, ein Video zu "refreshen".
					if (isOnDemandDetailVisible())
					{
						handler.refreshVideoSelf();
					}
				}
			}
		}
	}

	/**
	 * Passes the list view to the adapter, which pokes its ad items.
	 */
	@Override
	public void pokeAdItems()
	{
		// Alle Ad Items im Adapter rauspoken
		if (aAdapter != null)
		{
			aAdapter.pokeAdItems(aRecyclerView);
		}
	}
}
