/*
 * Runs the phone screen for a user's remembered items. It shows the on-demand watchlist in a
 * recycler list, and it shows item counts for remembered TV broadcasts, on-demand items and the
 * cinema watchlist on the split navigation buttons. onStart attaches the adapter and registers
 * observers with OnDemandOverseer and CinemaOverseer, and onStop unregisters them. onRefresh swaps
 * in the current remember broadcast, asks for the on-demand watchlist and reads the cinema
 * watchlist size. Replies arrive later through the listener callbacks, which refill the adapter
 * and then call updateNavButtons to rebuild the three labels from the shared count fields.
 */
package de.evlator.klack.app;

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
import de.evlator.gong.model.onDemand.OnDemandItem;
import de.evlator.gong.model.onDemand.OnDemandOverseer;
import de.evlator.gong.model.session.SessionHandler;
import de.evlator.klack.model.onDemand.OnDemandItemRecyclerAdapter;
import de.evlator.ui.TextView;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Log;
import de.jalvevia.R;

import java.util.ArrayList;

/**
 * Implements five callback interfaces, so the adapter, the overseers, the session handler and the
 * broadcast data all report back to this single activity.
 */
public class OnDemandRememberActivityPhone extends AbstractKlackActivityPhone implements OnDemandItemRecyclerAdapter.OnDemandItemClickListener, SessionHandler.OnDemandWatchlistItemsListener, OnDemandItemRecyclerAdapter.OnDemandItemRememberClickListener, SessionHandler.OnDemandWatchlistModifyListener, IBroadcastDataNGListener {

    private RecyclerView aRecyclerView = null;
    private OnDemandItemRecyclerAdapter aAdapter = null;
    private DataSetObserver aOnDemandWatchlistObserver = null;
    private DataSetObserver aCinemaWatchlistObserver = null;
    /**
     * The remember broadcast this activity currently listens to. It is replaced in
     * refreshTVProgramWatchItems, and while it is null the TV label shows 0.
     */
    private BroadcastDataNG aTVProgramRememberBroadcast = null;
    /**
     * Cached cinema watchlist size. Only refreshCinemaWatchItems writes it, and updateNavButtons
     * reads it.
     */
    private int aCinemaWatchlistItemCount = 0;
    /**
     * Posted one second after onStop and cancelled in onStart, so a quick stop and restart keeps
     * the adapter attached instead of dropping and rebinding it.
     */
    private final Runnable aDetachAdapterRunnable = new Runnable() {
        @Override
        public void run() {
            aRecyclerView.setAdapter(null);
        }
    };
    /**
     * Posted one second after onPause and cancelled in onResume, so ads are cleared only if the
     * pause lasts.
     */
    private final Runnable aClearAdsRunnable = new Runnable() {
        @Override
        public void run() {
            clearAds();
        }
    };

    @Override
    protected void onCreate(Bundle _savedInstanceState) {
        /*** turn off some default flags for this view BEFORE onCreate*/
        aWantNavigationBottom = false;
        setAdViewType(3);
        super.onCreate(_savedInstanceState);

        /*** set layout*/
        setupLayout(R.layout.navigation_top_default_2016, R.layout.navigation_top_splitted_variable_background, 0, 0, 0, R.layout.mainframe_on_demand_remember);

        /*** set active view*/
        setNavigationItemSelected(KlackViewEnum.tvplaner, true, true);

        /*** rework navigation view*/
        final View buttonsTVProgramSplit = findViewById(R.id.btn_program_filter);
        if (buttonsTVProgramSplit != null) {
            // The program filter button is hidden on this screen.
            buttonsTVProgramSplit.setVisibility(View.GONE);
        }

        /*** rework recycler view*/
        aRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        aRecyclerView.addItemDecoration(new OnDemandItemRecyclerAdapter.ItemDecoration());
        aRecyclerView.setItemAnimator(null);

        /**
         * click listeners
         */
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All three bottom buttons share this listener; onBottomNavItemClicked maps the
                // view id to an on-demand type.
                onBottomNavItemClicked(view.getId());
            }
        };
        final View onDemandHighlight = findViewById(R.id.btn_on_demand_highlight);
        if (onDemandHighlight != null) {
            onDemandHighlight.setOnClickListener(clickListener);
        }
        final View onDemandNew = findViewById(R.id.btn_on_demand_new);
        if (onDemandNew != null) {
            onDemandNew.setOnClickListener(clickListener);
        }
        final View onDemandAll = findViewById(R.id.btn_on_demand_all);
        if (onDemandAll != null) {
            onDemandAll.setOnClickListener(clickListener);
        }

        /*** the last step is "setViewType"*/
        setViewType(ViewType.VIEW_TYPE_ON_DEMAND);

        /*** REALLY the last step is "onNewIntent"*/
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent _newIntent) {
        super.onNewIntent(_newIntent);
        setIntent(_newIntent);
    }

    @Override
    public KlackViewEnum getCurrentKlackView() {
        return KlackViewEnum.tvplaner;
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();

        /**
         * refresh watch list items
         */
        refreshTVProgramWatchItems();
        // Only sends a request. The list arrives later through onDemandWatchlistItemsSuccess or
        // onDemandWatchlistItemsFailed.
        refreshOnDemandWatchItems();
        refreshCinemaWatchItems();

        /***
         * track views
         */
        trackCurrentPageView("/OnDemand/Merkzettel/");
        oewaContentPage("Service/ProgrammeUndLokalfuehrer/TVProgramme/tele.at", "/OnDemand/Merkzettel/");

        /*** check and modify*/
        checkOnDemandWatchlistState();
        // The empty-state check here uses the adapter's current content; the later success or
        // failure callback runs it again with the new data.
        updateNavButtons();
    }

    private void refreshTVProgramWatchItems() {
        // Works by object identity: if obtainRememberBroadcasts returns the same instance, nothing
        // changes and the listener stays registered.
        final BroadcastDataNG oldBroadcast = aTVProgramRememberBroadcast;
        aTVProgramRememberBroadcast = BroadcastDataNG.obtainRememberBroadcasts();
        if (oldBroadcast != aTVProgramRememberBroadcast) {
            // The listener is removed first so the old broadcast cannot call back while it is
            // being retired. The simulated done call then relabels the buttons, which already read
            // the new broadcast, and recycle comes last, once nothing uses the old object.
            if (oldBroadcast != null) {
                // if we have an update
                oldBroadcast.removeListener(OnDemandRememberActivityPhone.this);

                // broadcast does not exist anymore
                BroadcastFactoryNG.getInstance(this).remove(oldBroadcast);

                // simulate broadcast done - because the old broadcast won't send done anymore
                onBroadcastDataDone(oldBroadcast);

                // it would be now the right time to recycle the old broadcast
                oldBroadcast.recycle();
            }
            if (aTVProgramRememberBroadcast != null) {
                // if we have a new broadcast
                aTVProgramRememberBroadcast.addListener(OnDemandRememberActivityPhone.this);
            }
        }
    }

    private void refreshOnDemandWatchItems() {
        if (aAdapter != null) {
            /*** retrieve watchlist items*/
            OnDemandOverseer.requestOnDemandWatchlistItems();
        }
    }

    private void refreshCinemaWatchItems() {
        // Reads the size directly; each change the cinema observer reports repeats this and
        // relabels the buttons.
        aCinemaWatchlistItemCount = CinemaOverseer.getWatchList().size();
        updateNavButtons();
    }

    private void updateNavButtons() {
        // update tv program
        final View btnProgramSplit = getBtnProgramSplit();
        if (btnProgramSplit != null) {
            final TextView textView = ViewUtil.findViewByClass(btnProgramSplit, TextView.class);
            if (textView != null) {
                // Example: a broadcast with rowCount 4 gives "TV-Programm (4)", and no broadcast
                // gives "TV-Programm (0)".
                textView.setText("TV-Programm (" + ((aTVProgramRememberBroadcast != null) ? aTVProgramRememberBroadcast.rowCount : 0) + ")");
            }
        }

        // update onDemand
        final View btnOnDemandSplit = getBtnOnDemandSplit();
        if (btnOnDemandSplit != null) {
            final TextView textView = ViewUtil.findViewByClass(btnOnDemandSplit, TextView.class);
            if (textView != null) {
                // Before onStart has created the adapter, the label reads "OnDemand (0)".
                textView.setText("OnDemand (" + ((aAdapter != null) ? aAdapter.getRealItemCount() : 0) + ")");
            }
        }

        // update cinema
        final View btnCinemaSplit = getBtnCinemaSplit();
        if (btnCinemaSplit != null) {
            final TextView textView = ViewUtil.findViewByClass(btnCinemaSplit, TextView.class);
            if (textView != null) {
                textView.setText("Kino (" + aCinemaWatchlistItemCount + ")");
            }
        }
    }

    private void checkOnDemandWatchlistState() {
        if (aAdapter != null) {

            /**
             * watchlist empty subframe
             */
            final View subframeWatchlistEmpty = findViewById(R.id.subframe_on_demand_watchlist_empty);
            if (subframeWatchlistEmpty != null) {
                /*** if no movies are found in adapter*/
                subframeWatchlistEmpty.setVisibility((aAdapter.getRealItemCount() == 0) ? View.VISIBLE : View.GONE);
            }

        }

        updateNavButtons();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cancels a detach still pending from a recent onStop, so the adapter set below is not
        // removed a second later.
        aRecyclerView.removeCallbacks(aDetachAdapterRunnable);

        /*** create adapter*/
        if (aAdapter == null) {
            aAdapter = new OnDemandItemRecyclerAdapter(this);
            aAdapter.setOnItemRememberClickListener(this);
            aAdapter.setOnItemClickListener(this);
        }
        aRecyclerView.setAdapter(aAdapter);

        /**
         * on demand
         */
        if (aOnDemandWatchlistObserver == null) {
            // Any change or invalidation of the on-demand watchlist triggers a new request for its
            // items.
            aOnDemandWatchlistObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    refreshOnDemandWatchItems();
                }

                @Override
                public void onInvalidated() {
                    refreshOnDemandWatchItems();
                }
            };
        }
        OnDemandOverseer.addWatchItemsObserver(aOnDemandWatchlistObserver);
        // Registers this activity so the watchlist request results reach the success and failure
        // callbacks below.
        OnDemandOverseer.addWatchlistRequestListener(OnDemandRememberActivityPhone.this);

        /**
         * cinema
         */
        if (aCinemaWatchlistObserver == null) {
            aCinemaWatchlistObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    refreshCinemaWatchItems();
                }

                @Override
                public void onInvalidated() {
                    refreshCinemaWatchItems();
                }
            };
        }
        CinemaOverseer.addWatchItemsObserver(aCinemaWatchlistObserver);

    }

    @Override
    protected void onStop() {
        if (aRecyclerView != null) {
            // Detaching is delayed by 1000 ms; onStart cancels it if the screen comes back sooner.
            aRecyclerView.postDelayed(aDetachAdapterRunnable, 1000);
        }

        /**
         * on demand
         */
        if (aOnDemandWatchlistObserver != null) {
            OnDemandOverseer.removeWatchItemObserver(aOnDemandWatchlistObserver);
            // The observers are set to null so the next onStart builds and registers new ones.
            aOnDemandWatchlistObserver = null;
        }
        OnDemandOverseer.removeWatchlistRequestListener(OnDemandRememberActivityPhone.this);

        /**
         * cinema
         */
        if (aCinemaWatchlistObserver != null) {
            CinemaOverseer.removeWatchItemObserver(aCinemaWatchlistObserver);
            aCinemaWatchlistObserver = null;
        }

        super.onStop();
    }

    @Override
    protected void onPause() {
        if (aRecyclerView != null) {
            aRecyclerView.postDelayed(aClearAdsRunnable, 1000);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (aRecyclerView != null) {
            aRecyclerView.removeCallbacks(aClearAdsRunnable);
        }
    }

    @Override
    protected void onDestroy() {
        // Only removes the listener; the broadcast object is left as it is.
        if (aTVProgramRememberBroadcast != null) {
            aTVProgramRememberBroadcast.removeListener(OnDemandRememberActivityPhone.this);
        }
        super.onDestroy();
    }

    @Override
    public void onDemandItemClicked(final long _dataId) {
        // An id of -1 is ignored and opens nothing.
        if (_dataId == -1) {
            return;
        }

        if (aAdapter != null) {
            // Copies the adapter's ids into a long array so the detail screen gets the whole list
            // as well as the clicked id. Example: ids [7, 9, 12] become {7, 9, 12}. An empty list
            // falls through to opening the single item alone.
            final ArrayList<Long> onDemandIdList = aAdapter.getRealDataIds();
            if (onDemandIdList.size() > 0) {
                long[] onDemandIds = new long[onDemandIdList.size()];
                int idx = 0;
                for (Long onDemandId : onDemandIdList) {
                    onDemandIds[idx++] = onDemandId;
                }
                if (onDemandIds.length > 0) {
                    OnDemandDetailActivityPhone.startActivity(this, _dataId, onDemandIds);
                    return;
                }
            }
        }

        /*** start without list*/
        OnDemandDetailActivityPhone.startActivity(this, _dataId);
    }

    @Override
    public void onDemandWatchlistItemsSuccess(ArrayList<OnDemandItem> _watchItemList) {
        if (aAdapter != null) {
            // Replaces the adapter data with the received list and then recomputes the empty frame
            // and the labels.
            aAdapter.setDataNG(_watchItemList, OnDemandItemRecyclerAdapter.UPDATE_TYPES.UPDATE_CURRENT);
            checkOnDemandWatchlistState();
        }
    }

    @Override
    public void onDemandWatchlistItemsFailed(String _errorMessage) {
        // On failure the adapter keeps its old items; only the empty frame and the labels are
        // recomputed.
        checkOnDemandWatchlistState();
    }

    /**
     * Both modify callbacks do nothing; the list refreshes through the watchlist observer or
     * onRefresh.
     */
    @Override
    public void onDemandWatchlistModifyFailed(String _errorMessage, ModificationResult _modificationResult, long _dataId) {

    }

    @Override
    public void onDemandWatchlistModifySuccess(String _successMessage, ModificationResult _modificationResult, long _dataId) {

    }

    @Override
    public void onDemandItemRemember(long _dataId) {
        // add, if not already in watchlist - otherwise wipe out of watchlist
        getSessionHandler().modifyOnDemandWatchlist(_dataId, !OnDemandOverseer.hasOnDemandWatchItemById(_dataId), this);
    }

    @Override
    public void onBroadcastDataStart(BroadcastDataNG _broadcastData) {
        // All four broadcast callbacks only relabel the buttons, because rowCount can change while
        // the broadcast loads.
        updateNavButtons();
    }

    @Override
    public void onBroadcastDataUpdate(BroadcastDataNG _broadcastData) {
        updateNavButtons();
    }

    @Override
    public void onBroadcastDataFailed(BroadcastDataNG _broadcastData, String _errorMessage) {
        updateNavButtons();
    }

    @Override
    public void onBroadcastDataDone(BroadcastDataNG _broadcastData) {
        updateNavButtons();
    }

    @Override
    protected void onBtnProgramSplitClicked() {
        // Switches to the TV planner view.
        onShowKlackView(KlackViewEnum.tvplaner, true);
    }

    /**
     * On this screen, pressing the on-demand split button does nothing.
     */
    @Override
    protected void onBtnOnDemandSplitClicked() {
    }

    @Override
    protected void onBtnCinemaSplitClicked() {
        onShowKlackView(KlackViewEnum.cinemawatchlist, true);
    }

    private void onBottomNavItemClicked(final int _resourceId) {

        // TYPE_NUM stands for "no type chosen". An unknown id logs a warning, keeps TYPE_NUM and
        // starts no activity.
        OnDemandOverseer.OnDemandType onDemandType = OnDemandOverseer.OnDemandType.TYPE_NUM;
        switch (_resourceId) {

            case R.id.btn_on_demand_all: {
                onDemandType = OnDemandOverseer.OnDemandType.TYPE_ALL;
                break;
            }

            case R.id.btn_on_demand_highlight: {
                onDemandType = OnDemandOverseer.OnDemandType.TYPE_HIGHLIGHT;
                break;
            }

            case R.id.btn_on_demand_new: {
                onDemandType = OnDemandOverseer.OnDemandType.TYPE_NEW;
                break;
            }

            default: {
                Log.w(this, "Unknown res id found");
                break;
            }

        }

        if (onDemandType != OnDemandOverseer.OnDemandType.TYPE_NUM) {
            OnDemandActivityPhone.startActivityForOnDemandType(this, onDemandType);
        }

    }

    @Override
    public void pokeAdItems() {
        if (aAdapter != null) {
            // Passes the recycler view to the adapter for its ad items; nothing happens before the
            // adapter exists.
            aAdapter.pokeAdItems(aRecyclerView);
        }
    }

}
