/*
 * Shows a scrolling list of on-demand items that the user can switch between highlight, new and
 * all views, filter and search, with more items loaded as the end of the list comes into view.
 * Filters, the current type, the watchlist and parked list data all live in the static
 * OnDemandOverseer, so this activity reads and writes that shared state rather than holding its
 * own. Observers are registered in onResume and removed in onPause, and onStart restores the list
 * parked by onStop or requests fresh data. Request callbacks fill the adapter and then update the
 * empty-state panel and links, while refreshOnDemandState keeps button selection and page tracking
 * in line with the drawer and filters.
 */
package de.evlator.klack.app;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.ModificationResult;
import de.evlator.gong.model.onDemand.OnDemandItem;
import de.evlator.gong.model.onDemand.OnDemandOverseer;
import de.evlator.gong.model.session.SessionHandler;
import de.evlator.gong.ui.DrawerView;
import de.evlator.klack.model.onDemand.OnDemandItemRecyclerAdapter;
import de.evlator.ui.FadeFrameLayout;
import de.evlator.ui.TextView;
import de.evlator.util.Log;
import de.jalvevia.R;

import java.util.ArrayList;
import java.util.Locale;

public class OnDemandActivityPhone  extends AbstractKlackActivityPhone
        implements OnDemandOverseer.OnDemandItemsListener,
        OnDemandOverseer.OnDemandDataObserver,
        OnDemandItemRecyclerAdapter.OnDemandItemClickListener,
        OnDemandItemRecyclerAdapter.OnDemandItemRememberClickListener,
        SessionHandler.OnDemandWatchlistModifyListener,
        OnDemandFilterFragment.OnFilterActionListener
{
    /**
     * Intent flag set only by startActivityForSearchRedirect; onStart removes it after reading, so
     * a later onStart with the same intent does not run the search again.
     */
    private static final String EXTRA_START_FOR_SEARCH = "extra_start_for_search";

    /**
     * Created once, on the first onResume, and then reused, so the same instance that is added in
     * onResume can be removed in onPause.
     */
    private DataSetObserver aOnDemandWatchItemObserver;

    private RecyclerView aRecyclerView;
    private OnDemandItemRecyclerAdapter aAdapter;
    /**
     * Task posted in onPause that clears ads after a delay; onResume removes it if the activity
     * comes back before it runs.
     */
    private Runnable aClearAdsRunnable;
    private DrawerView aFilterDrawer;
    private OnDemandFilterFragment aFilterFragment;
    /**
     * Indexed by OnDemandType ordinal, and sized by TYPE_NUM's ordinal, so there is one slot for
     * each type declared before TYPE_NUM. A slot stays null when the layout has no matching
     * button.
     */
    private View[] aNavButtons = new View[OnDemandOverseer.OnDemandType.TYPE_NUM.ordinal()];

    @Override
    protected void onCreate(final Bundle pSavedInstanceState)
    {
        // These fields and the ad view type are assigned before the super call, so they are
        // already set when the base onCreate runs.
        aWantNavigationBottom = false;
        aViewType = AbstractKlackActivityPhone.ViewType.VIEW_TYPE_ON_DEMAND;

        setAdViewType(1);
        super.onCreate(pSavedInstanceState);

        setupLayout(R.layout.navigation_top_default_2016,
                R.layout.navigation_top_splitted_variable_background,
                -1,
                -1,
                -1,
                R.layout.mainframe_on_demand);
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

                // load the next page once the end of the list becomes visible
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Child count is the number of rows currently laid out, and item count is the
                // adapter's total. For example, 5 rows shown from position 15 out of 20 items
                // gives 5 + 15 >= 20, so the next page is requested. This happens on every scroll
                // event while the end is visible, and requestData's result decides whether
                // anything is refreshed.
                int totalItemCount = layoutManager.getChildCount();
                int itemCount = layoutManager.getItemCount();
                if (totalItemCount + layoutManager.findFirstVisibleItemPosition() >= itemCount)
                {
                    onApplyFilterClicked(false);
                }
            }
        });

        // Shared by the three type buttons; setPresentation turns the clicked view's id into a
        // type.
        View.OnClickListener lNavBtnOnClick = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setPresentation(v.getId());
            }
        };
        View lView = findViewById(R.id.btn_on_demand_highlight);
        if (lView != null)
        {
            lView.setOnClickListener(lNavBtnOnClick);
            aNavButtons[OnDemandOverseer.OnDemandType.TYPE_HIGHLIGHT.ordinal()] = lView;
        }
        lView = findViewById(R.id.btn_on_demand_new);
        if (lView != null)
        {
            lView.setOnClickListener(lNavBtnOnClick);
            aNavButtons[OnDemandOverseer.OnDemandType.TYPE_NEW.ordinal()] = lView;
        }
        lView = findViewById(R.id.btn_on_demand_all);
        if (lView != null)
        {
            lView.setOnClickListener(lNavBtnOnClick);
            aNavButtons[OnDemandOverseer.OnDemandType.TYPE_ALL.ordinal()] = lView;
        }

        aFilterDrawer = (DrawerView) findViewById(R.id.frame_drawer_view_bottom);
        if (aFilterDrawer != null)
        {
            // Every time the drawer opens or closes, the search and filter button states are
            // worked out again.
            aFilterDrawer.setOnDrawerStateChangedListener(new DrawerView.OnDrawerStateChangedListener()
            {
                @Override
                public void onDrawerStateChanged(DrawerView drawerView, boolean isOpen)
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

        // Both the link in the empty panel and the link shown beside a non-empty list open the TV
        // program search with the current keyword.
        View.OnClickListener lLinkClicker = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                redirectSearchTVProgram();
            }
        };
        lView = findViewById(R.id.btn_world_switcher_no_result);
        if (lView != null)
        {
            lView.setOnClickListener(lLinkClicker);
        }
        lView = findViewById(R.id.btn_world_switcher);
        if (lView != null)
        {
            lView.setOnClickListener(lLinkClicker);
        }

        // The split top navigation shows the on-demand section on this screen and hides the
        // program section.
        lView = findViewById(R.id.frame_nav_top_split_program);
        if (lView != null)
        {
            lView.setVisibility(View.GONE);
        }
        lView = findViewById(R.id.frame_nav_top_split_on_demand);
        if (lView != null)
        {
            lView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps a type-button id to an OnDemandType, using TYPE_NUM as the "nothing matched" value, so
     * unknown ids are only logged. A real switch first clears all filters, then stores the type in
     * the overseer, then requests data. For example, tapping the new button while a search is set
     * drops the search, sets TYPE_NEW and reloads the list.
     */
    public void setPresentation(@IdRes int in_resId)
    {
        OnDemandOverseer.OnDemandType lNewType = OnDemandOverseer.OnDemandType.TYPE_NUM;
        switch (in_resId)
        {
            case R.id.btn_on_demand_highlight:
                lNewType = OnDemandOverseer.OnDemandType.TYPE_HIGHLIGHT;
                break;

            case R.id.btn_on_demand_new:
                lNewType = OnDemandOverseer.OnDemandType.TYPE_NEW;
                break;

            case R.id.btn_on_demand_all:
                lNewType = OnDemandOverseer.OnDemandType.TYPE_ALL;
                break;

            default:
                Log.w(this, "Unknown res id found");
                break;
        }

        if (lNewType != OnDemandOverseer.OnDemandType.TYPE_NUM)
        {
            if (OnDemandOverseer.hasAnyFilterSet())
            {
                OnDemandOverseer.clearAllTheFilters();
            }

            OnDemandOverseer.setOnDemandType(lNewType);

            onApplyFilterClicked(true);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back closes an open filter drawer first; the normal back handling only runs when the
        // drawer is closed.
        if ((aFilterDrawer != null) && aFilterDrawer.isDrawerOpen())
        {
            hideFilterContainer();
        }
        else
        {
            super.onBackPressed();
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
        refreshOnDemandState();
    }

    /**
     * Works out selection and visibility for the search, filter and type buttons from the drawer
     * state and the overseer, then reports a page view. The search and filter buttons are only
     * visible in TYPE_ALL. Search is selected when the drawer is open in search mode or a search
     * filter is set, and filter is selected when the drawer is open in filter mode or a type
     * filter is set. Many paths call this, so tracking is sent on each call.
     */
    private void refreshOnDemandState()
    {
        if ((aFilterFragment != null) && (aFilterDrawer != null))
        {
            View lBtn;
            lBtn = findViewById(R.id.btn_on_demand_search);
            if (lBtn != null)
            {
                lBtn.setSelected((aFilterDrawer.isDrawerOpen() && aFilterFragment.isSearchViewActive()) || OnDemandOverseer.hasSearchFilterSet());
                boolean lVisible = OnDemandOverseer.getOnDemandType() == OnDemandOverseer.OnDemandType.TYPE_ALL;
                lBtn.setVisibility(lVisible?View.VISIBLE:View.GONE);
            }
            lBtn = findViewById(R.id.btn_on_demand_filter);
            if (lBtn != null)
            {
                lBtn.setSelected((aFilterDrawer.isDrawerOpen() && !aFilterFragment.isSearchViewActive()) || OnDemandOverseer.hasAnyTypeFilterSet());
                boolean lVisible = OnDemandOverseer.getOnDemandType() == OnDemandOverseer.OnDemandType.TYPE_ALL;
                lBtn.setVisibility(lVisible?View.VISIBLE:View.GONE);
            }
        }

        for (View lNavButton : aNavButtons)
        {
            if (lNavButton != null)
            {
                // Each nav button's tag must be a String holding its type's ordinal; a missing or
                // non-numeric tag makes parseInt throw NumberFormatException.
                int lButtonType = Integer.parseInt((String) lNavButton.getTag());
                lNavButton.setSelected(lButtonType == OnDemandOverseer.getOnDemandType().ordinal());
            }
        }

        // The path has the form "/OnDemand/<segment>/" with one segment per type; TYPE_NUM matches
        // no case and adds no segment.
        StringBuilder lPageTracking = new StringBuilder("/OnDemand/");
        switch (OnDemandOverseer.getOnDemandType())
        {
            case TYPE_ALL:
                lPageTracking.append("Filter");
                break;
            case TYPE_NEW:
                lPageTracking.append("Neu");
                break;
            case TYPE_HIGHLIGHT:
                lPageTracking.append("Tipps");
                break;
        }
        lPageTracking.append("/");
        trackCurrentPageView(lPageTracking.toString());
        oewaContentPage("Service/ProgrammeUndLokalfuehrer/TVProgramme/tvguide.example", lPageTracking.toString());
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Removes the ad-clearing task posted by onPause, so ads are kept across a quick pause and
        // resume.
        if ((aRecyclerView != null) && (aClearAdsRunnable != null))
        {
            aRecyclerView.removeCallbacks(aClearAdsRunnable);
        }

        // Registered only while the activity is in the foreground; onPause removes both observers.
        OnDemandOverseer.addOnDemandDataObserver(this);
        if (aOnDemandWatchItemObserver == null)
        {
            aOnDemandWatchItemObserver = new DataSetObserver()
            {
                @Override
                public void onChanged()
                {
                    // Both callbacks make the same adapter call, so a change and an invalidation
                    // are handled alike.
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
        // If filters changed while the activity was away, fresh data is fetched; otherwise only
        // the empty-state views are updated for what the adapter already holds.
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
        OnDemandOverseer.removeOnDemandDataObserver(this);
        if (aOnDemandWatchItemObserver != null)
        {
            OnDemandOverseer.removeWatchItemObserver(aOnDemandWatchItemObserver);
        }

        if (aRecyclerView != null)
        {
            // This runs one second after every pause unless onResume cancels it first.
            aClearAdsRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    clearAds();
                }
            };
            // The delay is 1000 ms after the pause.
            aRecyclerView.postDelayed(aClearAdsRunnable, 1000);
        }

        super.onPause();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The adapter is kept across stop and start and is created only once, with this activity
        // as both its item-click and remember-click listener.
        if (aAdapter == null)
        {
            aAdapter = new OnDemandItemRecyclerAdapter(this);
            aAdapter.setOnItemClickListener(this);
            aAdapter.setOnItemRememberClickListener(this);
        }

        boolean lNoNeedForRequest = false;
        Intent lIntent = getIntent();
        if (lIntent != null)
        {
            // The extras are removed straight after reading, so a later onStart does not repeat
            // the search. A non-empty title sets a keyword search and applies it; without a title,
            // the drawer opens in search mode through onDemandSearchClicked.
            boolean lStartForSearch = lIntent.getBooleanExtra(EXTRA_START_FOR_SEARCH, false);
            if (lStartForSearch)
            {
                lIntent.removeExtra(EXTRA_START_FOR_SEARCH);
                String lSearchTitle = lIntent.getStringExtra("searchTitle");
                lIntent.removeExtra("searchTitle");
                if (!TextUtils.isEmpty(lSearchTitle))
                {
                    OnDemandOverseer.setSearchParams(lSearchTitle, null, false);
                    // True when the title changed the filters, because onApplyFilterClicked then
                    // sends the request itself and parked data is skipped. If the title equals the
                    // last request's filter, it stays false and the parked-data path below runs.
                    lNoNeedForRequest = OnDemandOverseer.hasFilterChangedSinceLastRequest();
                    onApplyFilterClicked(lNoNeedForRequest);
                }
                else
                {
                    onDemandSearchClicked(null);
                }
            }
        }
        if (!lNoNeedForRequest)
        {
            // Restores the list that onStop parked. Non-empty data is shown as a first request and
            // the saved first-visible position is scrolled to. A negative position, such as
            // RecyclerView.NO_POSITION (-1) saved from an empty list, skips the scroll.
            OnDemandOverseer.ParkData lParkData = OnDemandOverseer.getDataForView(getCurrentKlackView());
            if ((lParkData != null) && (lParkData.data != null) && (lParkData.data.size() > 0))
            {
                lNoNeedForRequest = true;
                aAdapter.setDataNG(lParkData.data, OnDemandItemRecyclerAdapter.UPDATE_TYPES.FIRST_REQUEST);
                if (lParkData.pos >= 0)
                {
                    aRecyclerView.scrollToPosition(lParkData.pos);
                }
            }
        }
        if (!lNoNeedForRequest)
        {
            OnDemandOverseer.requestData(this);
        }

        // The adapter is attached after its data is set, and the null item animator turns off
        // change animations when data is replaced.
        aRecyclerView.setAdapter(aAdapter);
        aRecyclerView.setItemAnimator(null);
    }

    @Override
    protected void onStop()
    {
        // Saves the adapter's real data and first visible position so the next onStart can show
        // them without a request; this must run before the adapter is detached below.
        OnDemandOverseer.parkData(getCurrentKlackView(), aAdapter.getRealData(), ((LinearLayoutManager)aRecyclerView.getLayoutManager()).findFirstVisibleItemPosition());

        if (aRecyclerView != null)
        {
            // Detaching lets the RecyclerView let go of its rows while stopped; onStart attaches
            // the adapter again.
            aRecyclerView.setAdapter(null);
        }

        super.onStop();
    }

    /**
     * Closes floating UI, including the drawer, then asks the overseer for data. The
     * filter-changed state is read before requestData, so it reflects the state that led to this
     * request. When requestData reports new data, the list jumps to the top only if filters
     * changed, so paging from the scroll listener keeps its position, and the buttons are
     * refreshed.
     */
    private void onApplyFilterClicked(boolean filterChanged)
    {
        hideFloating();
        boolean lFilterHasChanged = OnDemandOverseer.hasFilterChangedSinceLastRequest();
        boolean lDataHasChanged = OnDemandOverseer.requestData(this);
        if (lDataHasChanged)
        {
            if ((aRecyclerView != null) && lFilterHasChanged)
            {
                aRecyclerView.scrollToPosition(0);
            }

            refreshOnDemandState();
        }
    }

    /**
     * There are three cases. With the drawer closed, it opens in filter mode. With the drawer open
     * in search mode, it switches to filter mode. With the drawer open in filter mode, it closes,
     * and changed filters are applied and the filter fragment refreshed.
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
        refreshOnDemandState();
    }

    /**
     * Mirrors onDemandFilterClicked with search mode: closed opens in search mode, open in filter
     * mode switches to search, and open in search mode closes and applies changed filters without
     * refreshing the fragment.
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
        refreshOnDemandState();
    }

    /**
     * Opens or closes the drawer and then refreshes the buttons, which refreshOnDemandState also
     * does through the drawer's state listener.
     */
    private void toggleFilterContainer()
    {
        if (aFilterDrawer != null)
        {
            aFilterDrawer.toggleDrawer();
        }
        refreshOnDemandState();
    }

    /**
     * Toggles only when the drawer is open, so calling it with the drawer closed just refreshes
     * the button states.
     */
    private void hideFilterContainer()
    {
        if ((aFilterDrawer != null) && aFilterDrawer.isDrawerOpen())
        {
            aFilterDrawer.toggleDrawer();
        }
        refreshOnDemandState();
    }

    /**
     * Also closes the filter drawer; onApplyFilterClicked calls this, so every apply closes the
     * drawer.
     */
    @Override
    public void hideFloating()
    {
        super.hideFloating();
        hideFilterContainer();
    }

    @Override
    public void onDemandDataChanged(boolean isUserAction)
    {
        // Notifications are ignored until the data is up to date. After that, only changes that
        // no user action caused trigger a new request.
        if (!OnDemandOverseer.isOnDemandDataUpToDate())
        {
            return;
        }
        else if (!isUserAction)
        {
            OnDemandOverseer.requestData(this);
        }
    }

    /**
     * Type changes need no handling here.
     */
    @Override
    public void OnDemandTypeChanged(OnDemandOverseer.OnDemandType onDemandType)
    {
    }

    /**
     * A first request replaces the list and a later page is appended; then the spinner is hidden
     * and the empty state is updated.
     */
    @Override
    public void onItemRequestSuccess(ArrayList<OnDemandItem> items, boolean finishedLoading, boolean isFirstRequest)
    {
        if (aAdapter != null)
        {
            aAdapter.setDataNG(items, isFirstRequest ? OnDemandItemRecyclerAdapter.UPDATE_TYPES.FIRST_REQUEST : OnDemandItemRecyclerAdapter.UPDATE_TYPES.ADD);
        }

        showLoading(false);

        checkOnDemandItemList();
    }

    /**
     * On failure the list is emptied by passing null as a first request, so checkOnDemandItemList
     * shows the empty panel.
     */
    @Override
    public void onItemRequestFailed(String error)
    {
        if (aAdapter != null)
        {
            aAdapter.setDataNG(null, OnDemandItemRecyclerAdapter.UPDATE_TYPES.FIRST_REQUEST);
        }

        showLoading(false);

        checkOnDemandItemList();
    }

    @Override
    public void onItemRequestStarted()
    {
        showLoading(true);
    }

    /**
     * Id -1 is ignored. All ids in the adapter are copied in list order so the detail screen can
     * step through them; for example, ids 7, 9 and 12 with 9 clicked start the detail at 9 with
     * that array. Without an adapter or ids, only the single id is passed.
     */
    @Override
    public void onDemandItemClicked(long id)
    {
        if (id == -1) return;

        if (aAdapter != null)
        {
            ArrayList<Long> lRealDataIds = aAdapter.getRealDataIds();
            if (lRealDataIds.size() > 0)
            {
                long[] lItemIDs = new long[lRealDataIds.size()];
                int lPos = 0;
                for (Long itemId : lRealDataIds)
                {
                    lItemIDs[lPos] = itemId;
                    lPos++;
                }
                if (lItemIDs.length > 0)
                {
                    OnDemandDetailActivityPhone.startActivity(this, id, lItemIDs);
                    return; // via this way no more steps needed
                }
            }
        }

        OnDemandDetailActivityPhone.startActivity(this, id);
    }

    /**
     * Acts only when the progress frame is a FadeFrameLayout; any other view type is left as it
     * is.
     */
    private void showLoading(boolean isShow)
    {
        View lLoading = findViewById(R.id.frame_progress_bar);
        if (lLoading instanceof FadeFrameLayout)
        {
            if (isShow)
            {
                ((FadeFrameLayout) lLoading).show();
            }
            else
            {
                ((FadeFrameLayout) lLoading).hide();
            }
        }
    }

    /**
     * Handles two links: one inside the empty panel and one shown beside a non-empty list. An
     * empty list shows the panel with text from createEmptyDataString and hides the other link. A
     * non-empty list hides the panel. Either link is shown only when a search keyword is set and
     * the type is TYPE_ALL; a keyword in TYPE_NEW, for example, hides both links.
     */
    private void checkOnDemandItemList()
    {
        if (aAdapter == null) return;

        View lViewNoData = findViewById(R.id.on_demand_empty);
        View lLink = null;
        TextView lText = null;
        if (lViewNoData != null)
        {
            lLink = lViewNoData.findViewById(R.id.btn_world_switcher_no_result);
        }
        if (lViewNoData != null)
        {
            lText = (TextView) lViewNoData.findViewById(R.id.text_on_demand_empty);
        }

        View lViewNoParent = findViewById(R.id.btn_world_switcher);

        if (aAdapter.getItemCount() == 0)
        {
            if (lViewNoData != null)
            {
                if (lText != null)
                {
                    lText.setText(createEmptyDataString());
                }
                if (lLink instanceof TextView)
                {
                    String lKeyword = OnDemandOverseer.getSearchParamKeyword();
                    if (!TextUtils.isEmpty(lKeyword) && (OnDemandOverseer.getOnDemandType() == OnDemandOverseer.OnDemandType.TYPE_ALL))
                    {
                        // The keyword is put into the localized format string using the English
                        // locale.
                        String lText2 = String.format(Locale.ENGLISH, getString(R.string.textBtnWorldSwitchToTVProgram_fmt), lKeyword);
                        ((TextView) lLink).setText(lText2);
                        lLink.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        lLink.setVisibility(View.GONE);
                    }
                }
                lViewNoData.setVisibility(View.VISIBLE);
            }

            if (lViewNoParent != null)
            {
                lViewNoParent.setVisibility(View.GONE);
            }
        }
        else
        {
            if (lViewNoData != null)
            {
                lViewNoData.setVisibility(View.GONE);
            }
            if (lViewNoParent instanceof TextView)
            {
                String lKeyword = OnDemandOverseer.getSearchParamKeyword();
                if (!TextUtils.isEmpty(lKeyword) && (OnDemandOverseer.getOnDemandType() == OnDemandOverseer.OnDemandType.TYPE_ALL))
                {
                    String lLinkText = String.format(Locale.ENGLISH, getString(R.string.textBtnWorldSwitchToTVProgram_fmt), lKeyword);
                    ((TextView) lViewNoParent).setText(lLinkText);
                    lViewNoParent.setVisibility(View.VISIBLE);
                }
                else
                {
                    lViewNoParent.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Starts from the no-filter text. In TYPE_ALL, a search filter with no type filter gives the
     * search-only text; otherwise any set filter gives the filter-set text. For example, a search
     * together with a type filter gives the filter-set text. Highlight and new each have their own
     * text, and TYPE_NUM keeps the default.
     */
    @NonNull
    private String createEmptyDataString()
    {
        String lReturn = getString(R.string.text_on_demand_empty_no_filter_set);
        switch (OnDemandOverseer.getOnDemandType())
        {
            case TYPE_ALL:
                if (!OnDemandOverseer.hasSearchFilterSet() || OnDemandOverseer.hasAnyTypeFilterSet())
                {
                    if (OnDemandOverseer.hasAnyFilterSet())
                    {
                        lReturn = getString(R.string.text_on_demand_empty_filter_set);
                    }
                }
                else
                {
                    lReturn = getString(R.string.text_on_demand_empty_only_search_filter_set);
                }
                break;
            case TYPE_HIGHLIGHT:
                lReturn = getString(R.string.text_on_demand_empty_highlights);
                break;
            case TYPE_NEW:
                lReturn = getString(R.string.text_on_demand_empty_news);
                break;
        }

        return lReturn;
    }

    /**
     * Adds the item to the watchlist when it is not watched and removes it when it is, reporting
     * the outcome back to this activity as the modify listener.
     */
    @Override
    public void onDemandItemRemember(long id)
    {
        SessionHandler lHandler = getSessionHandler();
        boolean lIsOnDemandWatched = OnDemandOverseer.hasOnDemandWatchItemById(id);
        lHandler.modifyOnDemandWatchlist(id, !lIsOnDemandWatched, this);
    }

    /**
     * Filter fragment callback, sent on to the same path the scroll listener and type buttons use.
     */
    @Override
    public void onApplyFilter(boolean b)
    {
        onApplyFilterClicked(b);
    }

    /**
     * Closes floating UI and the drawer, then switches to the search view on the main looper 100
     * ms later rather than right away.
     */
    @Override
    public void onRedirectSearchClicked()
    {
        hideFloating();
        new Handler(getMainLooper()).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                onShowKlackView(KlackViewEnum.search);
            }
        }, 100);
    }

    /**
     * Sets the shared type to TYPE_ALL before launching, so onStart runs the search in the all
     * view. Without a title, only the flag is sent and the drawer opens in search mode.
     */
    public static void startActivityForSearchRedirect(@NonNull Context pContext, @Nullable String pTitle)
    {
        Intent lIntent = new Intent(pContext, OnDemandActivityPhone.class);

        if (!TextUtils.isEmpty(pTitle))
        {
            lIntent.putExtra("searchTitle", pTitle);
        }
        lIntent.putExtra(EXTRA_START_FOR_SEARCH, true);

        OnDemandOverseer.setOnDemandType(OnDemandOverseer.OnDemandType.TYPE_ALL);

        pContext.startActivity(lIntent);
    }

    /**
     * Only sets the shared type before launching; with no extras, onStart shows parked data or
     * requests new data.
     */
    public static void startActivityForOnDemandType(@NonNull Context pContext,
                                                    OnDemandOverseer.OnDemandType pFor)
    {
        Intent lIntent = new Intent(pContext, OnDemandActivityPhone.class);

        OnDemandOverseer.setOnDemandType(pFor);

        pContext.startActivity(lIntent);
    }

    /**
     * Hands the current search keyword to the TV program search.
     */
    private void redirectSearchTVProgram()
    {
        SearchResultActivityPhone.startActivityForSearchRedirect(this, OnDemandOverseer.getSearchParamKeyword());
    }

    @Override
    protected void onBtnProgramSplitClicked()
    {
        onShowKlackView(KlackViewEnum.klack);
    }

    /**
     * Already on the on-demand screen, so there is nothing to switch to.
     */
    @Override
    protected void onBtnOnDemandSplitClicked()
    {

    }

    @Override
    protected void onBtnCinemaSplitClicked()
    {
        onShowKlackView(KlackViewEnum.cinema);
    }

    @Override
    public void onDemandWatchlistModifySuccess(String message, ModificationResult result, long itemId)
    {

    }

    @Override
    public void onDemandWatchlistModifyFailed(String message, ModificationResult result, long itemId)
    {

    }

    /**
     * Sends the ad refresh to the adapter together with the list view.
     */
    @Override
    public void pokeAdItems()
    {
        if (aAdapter != null)
        {
            aAdapter.pokeAdItems(aRecyclerView);
        }
    }
}
