/*
 * Drives a phone screen that lists cinema movies in an endless RecyclerView. The list is filtered
 * by the shared static state in CinemaOverseer: the selected type, search keyword and filters. Top
 * buttons pick the type, and a bottom drawer hosts CinemaFilterFragment for search and filter
 * input. Each change ends in CinemaOverseer.requestData(this), whose results come back through
 * onItemRequestStarted, onItemRequestSuccess and onItemRequestFailed and feed aAdapter. onStop
 * parks the adapter data and scroll position in CinemaOverseer and onStart restores them, so a
 * restart does not trigger a fresh request. Observers are added in onResume and removed in
 * onPause.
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
import de.evlator.gong.model.cinema.CinemaOverseer;
import de.evlator.gong.model.cinema.Movie;
import de.evlator.gong.model.session.SessionHandler;
import de.evlator.gong.ui.DrawerView;
import de.evlator.klack.model.cinema.CinemaItemRecyclerAdapter;
import de.evlator.ui.FadeFrameLayout;
import de.evlator.ui.TextView;
import de.evlator.util.Log;
import de.jalvevia.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Cinema main activity
 *
 */
public class CinemaActivityPhone extends AbstractKlackActivityPhone implements CinemaItemRecyclerAdapter.OnItemClickListener
                                                                             , CinemaOverseer.OnCinemaItemsListener
                                                                             , CinemaItemRecyclerAdapter.OnItemRememberClickListener
                                                                             , CinemaOverseer.CinemaDataObserver
                                                                             , CinemaFilterFragment.OnFilterActionListener
                                                                             , SessionHandler.CinemaWatchlistModifyListener
{
    /**
     * Boolean extra set only by startActivityForSearchRedirect; onStart consumes and removes it so
     * a later onStart does not repeat the search.
     */
    private static final String EXTRA_START_FOR_SEARCH = "extra_start_for_search";

    /**
     * Created once in onStart and reused; onStop only detaches it from the RecyclerView, so its
     * data survives a stop/start cycle.
     */
    private CinemaItemRecyclerAdapter aAdapter;
    /**
     * One slot per real CinemaType, indexed by ordinal; TYPE_NUM's ordinal is the array length, so
     * it never gets a slot. Slots stay null when the layout lacks the matching button.
     */
    private View[] aNavButtons = new View[CinemaOverseer.CinemaType.TYPE_NUM.ordinal()];
    /**
     * Created lazily in onResume and kept, so the same instance is added on every resume and
     * removed on every pause.
     */
    private DataSetObserver aWatchItemObserver;
    private DrawerView aFilterDrawer;
    private RecyclerView aRecyclerView;
    /**
     * Posted by onPause with a one-second delay and cancelled by onResume, so ads are cleared only
     * if the screen stays paused for a full second.
     */
    private Runnable aClearAdsRunnable;
    private CinemaFilterFragment aFilterFragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        // These base-class settings are made before super.onCreate; keep them ahead of it so they
        // are in place during the base setup.
        aWantNavigationBottom = false;
        aViewType = AbstractKlackActivityPhone.ViewType.VIEW_TYPE_CINEMA;
        setAdViewType(1);

        super.onCreate(savedInstanceState);
        setupLayout(R.layout.navigation_top_default_2016
                  , R.layout.navigation_top_splitted_variable_background
                  , -1
                  , -1
                  , -1
                  , R.layout.mainframe_cinema
        );
        setNavigationItemSelected(KlackViewEnum.cinema, true, true);

        aRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        aRecyclerView.addItemDecoration(new CinemaItemRecyclerAdapter.ItemDecoration());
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
                // Casts to LinearLayoutManager, so the layout must keep using a linear layout
                // manager or this cast fails.
                final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                final int visibleItemCount = layoutManager.getChildCount();
                final int totalItemCount = layoutManager.getItemCount();
                final int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                // Reached the end of the list
                if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount)
                {
                    // Request further data
                    onApplyFilterClicked(false);
                }
            }
        });

        // One shared listener for all type buttons; setPresentation maps the clicked view id to a
        // CinemaType.
        final View.OnClickListener clickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(final View btn)
            {
                setPresentation(btn.getId());
            }
        };

        View btn;
        btn = findViewById(R.id.btn_cinema_coming_soon);
        if (btn != null)
        {
            btn.setOnClickListener(clickListener);
            aNavButtons[CinemaOverseer.CinemaType.TYPE_COMING_SOON.ordinal()] = btn;
        }
        btn = findViewById(R.id.btn_cinema_highlight);
        if (btn != null)
        {
            btn.setOnClickListener(clickListener);
            aNavButtons[CinemaOverseer.CinemaType.TYPE_HIGHLIGHT.ordinal()] = btn;
        }
        btn = findViewById(R.id.btn_cinema_new);
        if (btn != null)
        {
            btn.setOnClickListener(clickListener);
            aNavButtons[CinemaOverseer.CinemaType.TYPE_NEW.ordinal()] = btn;
        }
        btn = findViewById(R.id.btn_cinema_all);
        if (btn != null)
        {
            btn.setOnClickListener(clickListener);
            aNavButtons[CinemaOverseer.CinemaType.TYPE_ALL.ordinal()] = btn;
        }
        aFilterDrawer = (DrawerView) findViewById(R.id.frame_drawer_view_bottom);
        if (aFilterDrawer != null)
        {
            // Re-runs refreshState on every open or close, so the search and filter buttons'
            // selected state follows the drawer.
            aFilterDrawer.setOnDrawerStateChangedListener(new DrawerView.OnDrawerStateChangedListener() {
                @Override
                public void onDrawerStateChanged(final DrawerView drawerView, final boolean isOpen)
                {
                    refreshState();
                }
            });
        }
        // The cinema filter fragement
        aFilterFragment = (CinemaFilterFragment) getSupportFragmentManager().findFragmentById(R.id.cinema_filter_fragment);
        if (aFilterFragment != null)
        {
            // The fragment reports its apply action back through onApplyFilter.
            aFilterFragment.setOnApplyFilterListener(this);
        }
        // This screen hides the program split and shows the on-demand split in the top navigation.
        View split = findViewById(R.id.frame_nav_top_split_program);
        if (split != null)
        {
            split.setVisibility(View.GONE);
        }
        split = findViewById(R.id.frame_nav_top_split_on_demand);
        if (split != null)
        {
            split.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set the presentation, which reflects the button, on which the user clicked.
     *
     * @param btnId	The id of the button, on which the user clicked
     */
    public void setPresentation(final @IdRes int btnId)
    {
        // TYPE_NUM serves as a "no match" marker here; an unknown id only logs a warning and
        // leaves type, filters and data untouched.
        CinemaOverseer.CinemaType type = CinemaOverseer.CinemaType.TYPE_NUM;
        switch (btnId)
        {
            case R.id.btn_cinema_coming_soon:
                type = CinemaOverseer.CinemaType.TYPE_COMING_SOON;
                break;
            case R.id.btn_cinema_highlight:
                type = CinemaOverseer.CinemaType.TYPE_HIGHLIGHT;
                break;
            case R.id.btn_cinema_new:
                type = CinemaOverseer.CinemaType.TYPE_NEW;
                break;
            case R.id.btn_cinema_all:
                type = CinemaOverseer.CinemaType.TYPE_ALL;
                break;
            default:
                Log.w(this, "Unknown res id found");
                break;
        }
        if (type != CinemaOverseer.CinemaType.TYPE_NUM)
        {
            // Choosing a type always starts from an empty filter set, so filters from the previous
            // type do not carry over.
            if (CinemaOverseer.hasAnyFilterSet())
            {
                CinemaOverseer.clearAllTheFilters();
            }
            CinemaOverseer.setType(type);
            onApplyFilterClicked(true);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Close the filter drawer first if it is open
        if (aFilterDrawer != null && aFilterDrawer.isDrawerOpen())
        {
            hideFilterContainer();
            return ;
        }
        super.onBackPressed();
    }

    @Override
    public KlackViewEnum getCurrentKlackView()
    {
        return KlackViewEnum.cinema;
    }

    @Override
    protected void onRefresh()
    {
        super.onRefresh();
        refreshState();
    }

    /**
     * Syncs the toolbar with CinemaOverseer and the drawer, then records a page view. It runs from
     * many paths (drawer changes, button clicks, refresh, successful requests), and each run
     * tracks the page again.
     */
    private void refreshState()
    {
        if (aFilterFragment != null && aFilterDrawer != null)
        {
            View filterSearch = findViewById(R.id.btn_on_demand_search);
            if (filterSearch != null)
            {
                // Search is marked selected while the drawer shows the search view, or whenever a
                // search filter is active even with the drawer closed.
                filterSearch.setSelected((aFilterDrawer.isDrawerOpen() && aFilterFragment.isSearchViewActive()) || CinemaOverseer.hasSearchFilterSet());
                // Search and filter buttons exist only for TYPE_ALL; on other types they are GONE.
                filterSearch.setVisibility(CinemaOverseer.getType() == CinemaOverseer.CinemaType.TYPE_ALL ? View.VISIBLE : View.GONE);
            }
            View filterFilter = findViewById(R.id.btn_on_demand_filter);
            if (filterFilter != null)
            {
                filterFilter.setSelected((aFilterDrawer.isDrawerOpen() && !aFilterFragment.isSearchViewActive()) || CinemaOverseer.hasAnyTypeFilterSet());
                filterFilter.setVisibility(CinemaOverseer.getType() == CinemaOverseer.CinemaType.TYPE_ALL ? View.VISIBLE : View.GONE);
            }
        }
        for (final View button : aNavButtons)
        {
            if (button != null)
            {
                // Each nav button's tag must be a String holding its type's ordinal; a missing or
                // non-numeric tag makes parseInt or the cast throw.
                button.setSelected(Integer.parseInt((String) button.getTag()) == CinemaOverseer.getType().ordinal());
            }
        }

        // Tracking path built from the type, e.g. TYPE_NEW gives "/Kino/Neu/". TYPE_NUM matches no
        // case and yields "/Kino//".
        final StringBuilder title = new StringBuilder("/Kino/");
        switch (CinemaOverseer.getType())
        {
            case TYPE_COMING_SOON:
            {
                title.append("Demnächst");
                break;
            }
            case TYPE_NEW:
            {
                title.append("Neu");
                break;
            }
            case TYPE_HIGHLIGHT:
            {
                title.append("Tipps");
                break;
            }
            case TYPE_ALL:
            {
                title.append("Filter");
                break;
            }
        }
        title.append("/");
        trackCurrentPageView(title.toString());
        oewaContentPage("Service/ProgrammeUndLokalfuehrer/TVProgramme/tele.at", title.toString());
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (aRecyclerView != null)
        {
            // Cancels the ad-clearing runnable posted by a recent onPause, so a quick pause and
            // resume keeps the ads.
            aRecyclerView.removeCallbacks(aClearAdsRunnable);
        }
        CinemaOverseer.addDataObserver(this);
        if (aWatchItemObserver == null)
        {
            aWatchItemObserver = new DataSetObserver()
            {
                @Override
                public void onChanged()
                {
                    if (aAdapter != null)
                    {
                        // Any watch-list change is forwarded to the adapter with -1L as the id,
                        // rather than a specific movie id.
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
        CinemaOverseer.addWatchItemsObserver(aWatchItemObserver);

        // Fetches fresh data if the filters changed while paused; otherwise only re-evaluates the
        // empty-list views for the current adapter content.
        if (CinemaOverseer.hasFilterChangedSinceLastRequest())
        {
            CinemaOverseer.requestData(this);
        }
        else
        {
            checkItemList();
        }
    }

    @Override
    protected void onPause()
    {
        // Mirrors onResume: both observers are removed so a paused activity gets no data or
        // watch-list callbacks.
        CinemaOverseer.removeDataObserver(this);
        if (aWatchItemObserver != null)
        {
            CinemaOverseer.removeWatchItemObserver(aWatchItemObserver);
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
        super.onPause();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        if (aAdapter == null)
        {
            aAdapter = new CinemaItemRecyclerAdapter(this);
            aAdapter.setOnItemClickListener(this);
            aAdapter.setOnItemRememberClickListener(this);
        }
        boolean doRefresh = false;
        final Intent intent = getIntent();
        // Handles a search redirect once. With a title, the search param is set and applied.
        // Without one, the drawer opens on the search view.
        if (intent != null && intent.getBooleanExtra(EXTRA_START_FOR_SEARCH, false))
        {
            intent.removeExtra(EXTRA_START_FOR_SEARCH);
            final String searchTitle = intent.getStringExtra("searchTitle");
            intent.removeExtra("searchTitle");
            if (!TextUtils.isEmpty(searchTitle))
            {
                // Start search with the given search param
                CinemaOverseer.setSearchParams(searchTitle, null, false);
                // doRefresh records whether the applied search already led to a request, so the
                // parked-data restore and the fallback request below are skipped.
                doRefresh = CinemaOverseer.hasFilterChangedSinceLastRequest();
                onApplyFilterClicked(doRefresh);
            }
            else
            {
                // Open the search drawer
                onDemandSearchClicked(null);
            }
        }
        if (!doRefresh)
        {
            // Check for already parked items and use them, if there are any.
            final CinemaOverseer.ParkData data = CinemaOverseer.getDataForView(getCurrentKlackView());
            // Parked data from onStop is reused only when non-empty; doRefresh then means "data
            // handled", which suppresses the network request.
            if (data != null && data.data != null && data.data.size() > 0)
            {
                aAdapter.setDataNG(data.data, CinemaItemRecyclerAdapter.UPDATE_TYPES.FIRST_REQUEST);
                // A negative parked position, e.g. -1 from an empty list, means no scroll restore.
                if (data.pos >= 0)
                {
                    aRecyclerView.scrollToPosition(data.pos);
                }
                doRefresh = true;
            }
        }
        if (!doRefresh)
        {
            CinemaOverseer.requestData(this);
        }
        // The adapter is attached after its data is set, and the item animator is removed so page
        // appends and replacements are not animated.
        aRecyclerView.setAdapter(aAdapter);
        aRecyclerView.setItemAnimator(null);
    }

    @Override
    protected void onStop()
    {
        final RecyclerView.LayoutManager layoutManager = aRecyclerView.getLayoutManager();
        // Saves the first visible position with the adapter's data under this view's key; onStart
        // reads both back via getDataForView.
        final int pos = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        CinemaOverseer.parkData(getCurrentKlackView(), aAdapter.getRealData(), pos);
        if (aRecyclerView != null)
        {
            // Detaching the adapter here pairs with setAdapter in onStart.
            aRecyclerView.setAdapter(null);
        }
        super.onStop();
    }

    /**
     * Apply the filter and request the data.
     *
     * @param reset	Not evaluated
     */
    private void onApplyFilterClicked(final boolean reset)
    {
        // Closes floating UI, which in this class includes the filter drawer, so any apply also
        // closes the drawer.
        hideFloating();
        // Read before requestData so the scroll-to-top decision reflects whether filters changed
        // before this request was issued.
        final boolean curFilter = CinemaOverseer.hasFilterChangedSinceLastRequest();

        // Scroll and state refresh happen only when requestData returns true; a paging request
        // without filter change keeps the position.
        if (CinemaOverseer.requestData(this))
        {
            if (aRecyclerView != null && curFilter)
            {
                aRecyclerView.scrollToPosition(0);
            }
            refreshState();
        }
    }

    /**
     * Called if the user clicked on the filter button
     */
    public void onDemandFilterClicked(final View v)
    {
        // Three cases: drawer closed opens it on the filter view; drawer open on search switches
        // to filter; drawer open on filter closes it and applies pending changes.
        if (aFilterFragment != null && aFilterDrawer != null)
        {
            if (aFilterDrawer.isDrawerOpen())
            {
                // Proof if the search view is shown
                if (aFilterFragment.isSearchViewActive())
                {
                    aFilterFragment.setViewSearchActive(false);
                }
                else
                {
                    toggleFilterContainer();
                    // The filter drawer was closed while the filter configuration was open.
                    // Apply the filter changes if the filter container has been hidden
                    if (CinemaOverseer.hasFilterChangedSinceLastRequest())
                    {
                        onApplyFilter(false);
                        // After applying, the fragment re-reads the filter state so its controls
                        // match what was sent.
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
        refreshState();
    }

    /**
     * Called if the user clicked on the search button
     */
    public void onDemandSearchClicked(final View v)
    {
        // Same three-way toggle as onDemandFilterClicked with the views swapped; closing from
        // search applies changes but does not refresh the fragment's filter controls.
        if (aFilterFragment != null && aFilterDrawer != null)
        {
            if (aFilterDrawer.isDrawerOpen())
            {
                // Switch to the search view
                if (!aFilterFragment.isSearchViewActive())
                {
                    aFilterFragment.setViewSearchActive(true);
                }
                else
                {
                    toggleFilterContainer();
                    // The filter drawer was closed while the search view was open.
                    // Apply the filter changes if the filter container has been hidden
                    if (CinemaOverseer.hasFilterChangedSinceLastRequest())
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
        refreshState();
    }

    /**
     * Shows or hides the filter fragment container.
     */
    private void toggleFilterContainer()
    {
        // toggle filter container
        if (aFilterDrawer != null)
        {
            // toggleDrawer is used for both directions; callers check isDrawerOpen beforehand to
            // know which way it goes.
            aFilterDrawer.toggleDrawer();
        }
        refreshState();
    }

    /**
     * Hides the filter fragment container if it is open.
     */
    private void hideFilterContainer()
    {
        // Only toggles when open, so calling this on a closed drawer never opens it.
        if (aFilterDrawer != null && aFilterDrawer.isDrawerOpen())
        {
            aFilterDrawer.toggleDrawer();
        }
        refreshState();
    }

    @Override
    public void hideFloating()
    {
        super.hideFloating();
        hideFilterContainer();
    }

    @Override
    public void onCinemaDataChanged(boolean resetList)
    {
        // Ignore the change while the data is not up to date
        if (!CinemaOverseer.isDataUpToDate())
        {
            return;
        }
        // Only a non-reset change triggers a request; with resetList true this method does
        // nothing.
        if (!resetList)
        {
            // Request the data
            CinemaOverseer.requestData(this);
        }
    }

    @Override
    public void onCinemaTypeChanged(CinemaOverseer.CinemaType type)
    {

    }

    @Override
    public void onItemRequestSuccess(ArrayList<Movie> data, boolean requestFinished, boolean isFirstRequest)
    {
        if (aAdapter != null)
        {
            // The first page replaces the list and later pages are appended (ADD), matching the
            // paging started by the scroll listener.
            aAdapter.setDataNG(data, isFirstRequest ? CinemaItemRecyclerAdapter.UPDATE_TYPES.FIRST_REQUEST : CinemaItemRecyclerAdapter.UPDATE_TYPES.ADD);
        }
        showLoading(false);
        checkItemList();
    }

    @Override
    public void onItemRequestFailed(String error)
    {
        if (aAdapter != null)
        {
            // On failure the adapter gets null as a first-request update; checkItemList then
            // decides whether the empty view shows.
            aAdapter.setDataNG(null, CinemaItemRecyclerAdapter.UPDATE_TYPES.FIRST_REQUEST);
        }
        showLoading(false);
        checkItemList();
    }

    @Override
    public void onItemRequestStarted()
    {
        showLoading(true);
    }

    @Override
    public void onItemClicked(long id) {
        // An id of -1 is ignored; the adapter passes it for items that are not movies.
        if (id == -1)
        {
            return ;
        }
        if (aAdapter != null)
        {
            // Copies the boxed ids into a long[] so the detail screen receives every movie id
            // currently in the list along with the clicked one.
            final ArrayList<Long> items = aAdapter.getRealDataIds();
            if (items.size() > 0)
            {
                final long[] ids = new long[items.size()];
                int i = 0;
                for (Long item : items)
                {
                    ids[i] = item;
                    i++;
                }
                if (ids.length > 0)
                {
                    CinemaDetailActivityPhone.startActivity(this, id, ids);
                    return ;
                }
            }
        }
        // Fallback when no adapter or no ids exist: the detail screen gets only the clicked id.
        CinemaDetailActivityPhone.startActivity(this, id);
    }

    private void showLoading(boolean show)
    {
        View loading = findViewById(R.id.frame_progress_bar);
        // Does nothing unless the progress frame is a FadeFrameLayout.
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

    /**
     * Check if the items in the adapter are empty or not. Configre the empty list switcher
     * button if configured
     */
    private void checkItemList()
    {
        // Empty list: show the empty view with a type-specific message, hide the top switch
        // button, and show the in-view switch button only for a TYPE_ALL search. Non-empty list:
        // hide the empty view and apply the same search rule to the top switch button.
        if (aAdapter != null)
        {
            final View emptyView = findViewById(R.id.cinema_empty);
            final View btnNoResults = emptyView != null ? emptyView.findViewById(R.id.btn_world_switcher_no_result) : null;
            final TextView noResultsText = emptyView != null ? (TextView) emptyView.findViewById(R.id.text_cinema_empty) : null;
            final View btnSwitch = findViewById(R.id.btn_world_switcher);
            if (aAdapter.getItemCount() == 0)
            {
                if (emptyView != null)
                {
                    if (noResultsText != null)
                    {
                        noResultsText.setText(createEmptyDataString());
                    }
                    if (btnNoResults instanceof TextView)
                    {
                        final String searchTitle = CinemaOverseer.getSearchParamKeyword();
                        if (!TextUtils.isEmpty(searchTitle) && CinemaOverseer.getType() == CinemaOverseer.CinemaType.TYPE_ALL)
                        {
                            // Formats the keyword into the button label with Locale.ENGLISH, so
                            // the number and date rules do not follow the device locale.
                            final String buttonTitle = String.format(Locale.ENGLISH, getString(R.string.textBtnWorldSwitchToTVProgram_fmt), searchTitle);
                            ((TextView) btnNoResults).setText(buttonTitle);
                            btnNoResults.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            btnNoResults.setVisibility(View.GONE);
                        }
                    }
                    emptyView.setVisibility(View.VISIBLE);
                }
                if (btnSwitch != null)
                {
                    btnSwitch.setVisibility(View.GONE);
                }
            }
            else
            {
                if (emptyView != null)
                {
                    emptyView.setVisibility(View.GONE);
                }
                if (btnSwitch instanceof TextView)
                {
                    final String searchTitle = CinemaOverseer.getSearchParamKeyword();
                    if (!TextUtils.isEmpty(searchTitle) && CinemaOverseer.getType() == CinemaOverseer.CinemaType.TYPE_ALL)
                    {
                        final String buttonTitle = String.format(Locale.ENGLISH, getString(R.string.textBtnWorldSwitchToTVProgram_fmt), searchTitle);
                        ((TextView) btnSwitch).setText(buttonTitle);
                        btnSwitch.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        btnSwitch.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @NonNull
    private String createEmptyDataString()
    {
        // Default message. It stays in place for TYPE_ALL without any filter and for TYPE_NUM,
        // which matches no case.
        String retVal = getString(R.string.text_cinema_empty_no_filter_set);
        switch (CinemaOverseer.getType())
        {
            case TYPE_NEW:
                retVal = getString(R.string.text_cinema_empty_news);
                break;
            case TYPE_HIGHLIGHT:
                retVal = getString(R.string.text_cinema_empty_highlights);
                break;
            case TYPE_ALL:
                // Example for TYPE_ALL: search only gives the only-search message; any type
                // filter, with or without search, gives the filter-set message.
                if (CinemaOverseer.hasSearchFilterSet() && !CinemaOverseer.hasAnyTypeFilterSet())
                {
                    retVal = getString(R.string.text_cinema_empty_only_search_filter_set);
                }
                else if (CinemaOverseer.hasAnyFilterSet())
                {
                    retVal = getString(R.string.text_cinema_empty_filter_set);
                }
                break;
            case TYPE_COMING_SOON:
                retVal = getString(R.string.text_cinema_empty_coming_soon);
                break;
        }
        return retVal;
    }

    @Override
    public void onItemRememberClicked(long id)
    {
        // Toggles membership: sends true when the movie is not yet on the watch list and false
        // when it is. This activity receives the result callbacks.
        getSessionHandler().modifyCinemaWatchlist(id, !CinemaOverseer.hasWatchItemById(id), this);
    }

    @Override
    public void onApplyFilter(final boolean reset)
    {
        // Entry point from CinemaFilterFragment; delegates to the same path used by paging and
        // type changes.
        onApplyFilterClicked(reset);
    }

    @Override
    public void onRedirectSearchClicked()
    {
        // Closes the drawer first; the view switch is posted 100 ms later on the main looper.
        hideFloating();
        new Handler(getMainLooper()).postDelayed(new Runnable()
        {
            public void run()
            {
                onShowKlackView(KlackViewEnum.search);
            }
        }, 100);
    }

    public static void startActivityForSearchRedirect(@NonNull final Context context, @Nullable final String searchTitle)
    {
        final Intent intent = new Intent(context, CinemaActivityPhone.class);
        // An empty or null title is not added, so onStart opens the search drawer instead of
        // searching.
        if (!TextUtils.isEmpty(searchTitle))
        {
            intent.putExtra("searchTitle", searchTitle);
        }
        intent.putExtra(EXTRA_START_FOR_SEARCH, true);
        // Type is set in the shared static state before starting, because onStart and refreshState
        // read it from CinemaOverseer rather than from the intent.
        CinemaOverseer.setType(CinemaOverseer.CinemaType.TYPE_ALL);
        context.startActivity(intent);
    }

    public static void startActivityForCinemaType(@NonNull final Context context, final CinemaOverseer.CinemaType type)
    {
        final Intent intent = new Intent(context, CinemaActivityPhone.class);
        // The type travels only through CinemaOverseer's static state; the intent carries no
        // extras.
        CinemaOverseer.setType(type);
        context.startActivity(intent);
    }

    private void redirectSearchTVProgram()
    {
        // Passes the current search keyword on to the search results screen.
        SearchResultActivityPhone.startActivityForSearchRedirect(this, CinemaOverseer.getSearchParamKeyword());
    }

    @Override
    protected void onBtnProgramSplitClicked()
    {
        // The program split switches to the klack view; the cinema split below does nothing
        // because this screen is already cinema.
        onShowKlackView(KlackViewEnum.klack);
    }

    @Override
    protected void onBtnOnDemandSplitClicked()
    {
        onShowKlackView(KlackViewEnum.ondemand);
    }

    @Override
    protected void onBtnCinemaSplitClicked()
    {

    }

    @Override
    public void onCinemaWatchlistModifySuccess(String msg, ModificationResult result, long id)
    {

    }

    @Override
    public void onCinemaWatchlistModifyFailed(String msg, ModificationResult result, long id)
    {

    }

    @Override
    public void pokeAdItems()
    {
        // Forwards to the adapter together with the RecyclerView; before onStart creates the
        // adapter this is a no-op.
        if (aAdapter != null)
        {
            aAdapter.pokeAdItems(aRecyclerView);
        }
    }
}
