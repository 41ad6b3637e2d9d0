/*
 * Base tablet activity that finds its raster views inside the main frame, keeps one
 * BroadcastDataNG as the current data set and ties it to the activity lifecycle. On each refresh,
 * subclasses rebuild their rasters and may swap in a new data set. The listener then moves from
 * the old set to the new one, the old set is recycled, and the current one is enqueued with
 * BroadcastFactoryNG. A shared listener drives a progress bar and a progress overlay from the
 * set's done and rowCount counters, and reports empty results or failures. onStart and onStop
 * strengthen and weaken the set, and register and unregister a Session observer that redraws the
 * broadcast view.
 */
package de.evlator.klack.app;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.klack.model.session.Session;
import de.evlator.klack.ui_tablet.AbstractBroadcastViewTablet;
import de.evlator.klack.ui_tablet.AbstractChannelViewTablet;
import de.evlator.klack.ui_tablet.AbstractDayViewTablet;
import de.evlator.klack.ui_tablet.AbstractTimeViewTablet;
import de.jalvevia.R;

public abstract class AbstractBroadcastActivityTablet extends
        AbstractKlackActivityTablet {

    protected AbstractDayViewTablet aRasterDayView;

    protected AbstractBroadcastViewTablet aRasterBroadcastView;

    protected AbstractTimeViewTablet aRasterTimeView;

    protected AbstractChannelViewTablet aRasterChannelView;

    protected BroadcastDataNG aDataCurrentBroadcasts;

    private View aRasterBroadcastProgressView;

    private ImageView aRasterBroadcastProgressBarView;

    private DataSetObserver aUserWatchItemsObserver;

    /**
     * setupLayout passes this id to setMainFrame; setViews later searches that frame for the
     * raster views.
     */
    protected abstract int getMainFrameLayoutId();

    /**
     * Called before onTrackRasters in onRefresh; assigning a different aDataCurrentBroadcasts here
     * makes onRefresh move the listener and recycle the old set.
     */
    protected abstract void onRefreshRasters();

    protected abstract void onTrackRasters();

    /**
     * Runs after the broadcast view has been invalidated because the Session watch items changed.
     */
    protected void onWatchItemsChanged() {
        // implement on demand
    }
    
    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);

        // Must run before the null check below, because it is what assigns aRasterBroadcastView.
        setViews();
        
        if (aRasterBroadcastView != null) {
            // Created only when a broadcast view exists; otherwise onStart and onStop skip
            // registering it.
            aUserWatchItemsObserver = new DataSetObserver() {
                
                @Override
                public void onChanged() {
                    if (aRasterBroadcastView != null) {
                        aRasterBroadcastView.invalidate();
                    }
                    onWatchItemsChanged();
                }
                
            };
        }
    }

    /**
     * Each lookup is checked with instanceof, so a missing id or a view of another class leaves
     * the field as it was instead of throwing ClassCastException. The progress overlay is accepted
     * as any View.
     */
    protected void setViews() {
        View lFrame = getMainFrame();

        // Without a main frame nothing is looked up and every raster field keeps its value, null
        // on first use.
        if (lFrame == null) {
            return;
        }

        View lChild = lFrame.findViewById(R.id.rasterBroadcastView);
        if (lChild instanceof AbstractBroadcastViewTablet) {
            aRasterBroadcastView = ((AbstractBroadcastViewTablet) lChild);
        }

        lChild = lFrame.findViewById(R.id.rasterTimeView);
        if (lChild instanceof AbstractTimeViewTablet) {
            aRasterTimeView = ((AbstractTimeViewTablet) lChild);
        }

        lChild = lFrame.findViewById(R.id.rasterChannelView);
        if (lChild instanceof AbstractChannelViewTablet) {
            aRasterChannelView = ((AbstractChannelViewTablet) lChild);
        }

        aRasterBroadcastProgressView = lFrame.findViewById(R.id.rasterBroadcastViewProgress);

        lChild = lFrame.findViewById(R.id.rasterBroadcastViewProgressBar);
        if (lChild instanceof ImageView) {
            aRasterBroadcastProgressBarView = ((ImageView) lChild);
        }

        lChild = lFrame.findViewById(R.id.rasterDayView);
        if (lChild instanceof AbstractDayViewTablet) {
            aRasterDayView = ((AbstractDayViewTablet) lChild);
        }
    }

    @Override
    protected void setupLayout() {
        super.setupLayout();
        setMainFrame(getMainFrameLayoutId());

        postSetupLayout();
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();

        // Snapshot taken before the subclass hooks, so a replacement made inside them can be
        // detected by reference.
        final BroadcastDataNG lCurrent = aDataCurrentBroadcasts;
        onRefreshRasters();
        onTrackRasters();

        if (lCurrent != aDataCurrentBroadcasts) {
            if (lCurrent != null) {
                // The listener is removed first, so the old set's own events no longer reach it.
                // Calling onBroadcastDataDone directly then hides any progress it had shown and
                // detaches the scroll listener. Because lCurrent is no longer the current set,
                // that call does not trigger onEmptyResult.
                lCurrent.removeListener(aDataBroadcastsListener);

                // remove previous configuration from factory
                BroadcastFactoryNG
                        .getInstance(this).remove(lCurrent);

                aDataBroadcastsListener.onBroadcastDataDone(lCurrent);

                // Recycled only after it has left the factory and the progress views have been
                // reset.
                lCurrent.recycle();
            }
            if (aDataCurrentBroadcasts != null) {
                aDataCurrentBroadcasts.addListener(aDataBroadcastsListener);
            }
        }
        if (aDataCurrentBroadcasts != null) {
            // Enqueued on every refresh, even when the set did not change.
            BroadcastFactoryNG.getInstance(this)
                    .enqueue(aDataCurrentBroadcasts);
                    
            // Empty means every row is done, the request finished and no rows came back: for
            // example rowCount 0, done 0, requestFinished true and rows of length 0. A null data
            // set also counts as empty.
            if ((aDataCurrentBroadcasts.done == aDataCurrentBroadcasts.rowCount)
                    && (aDataCurrentBroadcasts.requestFinished)
                    && (aDataCurrentBroadcasts.rows.length == 0)) {
                onEmptyResult();
            }
        } else {
            onEmptyResult();
        }
    }
    
    @Override
    protected void onStart() {       
        super.onStart();
               
        if (aUserWatchItemsObserver != null) {
            Session.getInstance().aUserWatchItemsObservable.registerObserver(aUserWatchItemsObserver);
        }
        
        // Pairs with weaken in onStop. Enqueueing again is left to onRefresh.
        if (aDataCurrentBroadcasts != null) {
            aDataCurrentBroadcasts.strengthen();
        }
    }

    @Override
    protected void onStop() {        
        // The set leaves the factory and is weakened while stopped, but it is kept so that onStart
        // can strengthen it again.
        if (aDataCurrentBroadcasts != null) {
            BroadcastFactoryNG.getInstance(this)
                    .remove(aDataCurrentBroadcasts);
            
            aDataCurrentBroadcasts.weaken();
        }

        if (aUserWatchItemsObserver != null) {
            Session.getInstance().aUserWatchItemsObservable.unregisterObserver(aUserWatchItemsObserver);            
        }
        
        super.onStop();
    }
    
    @Override
    protected void onPause() {
        super.onPause();

        if (aRasterBroadcastView != null) {
            aRasterBroadcastView.pause();
        }
    }

    @Override
    protected void onResume() {
        // The broadcast view is resumed before the base class resume runs, the reverse of onPause.
        if (aRasterBroadcastView != null) {
            aRasterBroadcastView.resume();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {

        // The data set is removed, recycled and cleared, so any later use finds null.
        if (aDataCurrentBroadcasts != null) {
            BroadcastFactoryNG
                    .getInstance(this).remove(aDataCurrentBroadcasts);
            aDataCurrentBroadcasts.recycle();
            aDataCurrentBroadcasts = null;
        }

        super.onDestroy();
    }

    /**
     * Hook reached from onRefresh and from onBroadcastDataDone, so it can fire more than once for
     * the same set.
     */
    protected void onEmptyResult() {
    }

    @Override
    protected void onMoreFrameContentHidden(View pView) {
        super.onMoreFrameContentHidden(pView);

        // clear the focused broadcast when its details are hidden
        if (pView.getId() == R.id.broadcast_details) {
            if (aRasterBroadcastView != null) {
                aRasterBroadcastView.clearFocused();
            }
        }
    }

    /**
     * Acts only if onShowDetails accepts the broadcast. A null marker clears the focus. A marker
     * from this broadcast view focuses it, and the scroll is posted so it runs on a later pass of
     * the UI loop. Markers from other views change nothing here.
     */
    public void onBroadcastClicked(BroadcastNG pBroadcast, AbstractBroadcastViewTablet.BroadcastMarker pBroadcastMarker) {
        if (onShowDetails(pBroadcast, pBroadcastMarker)) {
            if (pBroadcastMarker == null) {
                if (aRasterBroadcastView != null) {
                    aRasterBroadcastView.clearFocused();
                }
            } else {
                if (pBroadcastMarker.source == aRasterBroadcastView) {
                    aRasterBroadcastView.setFocused(pBroadcastMarker);
                    aRasterBroadcastView.post(new Runnable() {

                        @Override
                        public void run() {
                            aRasterBroadcastView.scrollToFocused();
                        }
                    });
                }
            }
        }
    }

    @Override
    protected String getCurrentTrackHint() {
        // Null when there is no data set; otherwise the set's text after a LIST header.
        return (aDataCurrentBroadcasts == null) ? null
                : ("LIST:\n" + aDataCurrentBroadcasts.toString());
    }

    /**
     * Offset added to every level, so a freshly started load already shows a level of 500.
     */
    private static final int PROGRESS_START = 500;

    /**
     * Level span for a complete load. The done and failed handlers set PROGRESS_MAX + 500, which
     * is 10500.
     */
    private static final int PROGRESS_MAX = 10000;

    /**
     * Shows the overlay only while the broadcast view reports elements still loading on its
     * surface. It relies on both views being present; it is attached only when the overlay exists.
     */
    private ViewTreeObserver.OnScrollChangedListener aDataBroadcastsScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            if (aRasterBroadcastView.hasSurfaceLoadingElements()) {
                aRasterBroadcastProgressView.setVisibility(View.VISIBLE);
            } else {
                aRasterBroadcastProgressView.setVisibility(View.GONE);
            }
        }
    };

    private IBroadcastDataNGListener aDataBroadcastsListener = new IBroadcastDataNGListener() {

        // Done count when the current load started, so the bar measures only rows finished since
        // then. One field is shared across every source this listener serves.
        private int aDoneStart;

        @Override
        public void onBroadcastDataStart(BroadcastDataNG pSource) {
            if (aRasterBroadcastProgressBarView != null) {
                aDoneStart = pSource.done;

                // At start, done equals aDoneStart, so the level is exactly PROGRESS_START.
                // Math.max keeps the divisor at least 1 when no rows remain.
                aRasterBroadcastProgressBarView
                        .setImageLevel((pSource.done - aDoneStart)
                                * PROGRESS_MAX
                                / Math.max(1, pSource.rowCount - aDoneStart)
                                + PROGRESS_START);

                aRasterBroadcastProgressBarView.setVisibility(View.VISIBLE);
            }

            if (aRasterBroadcastProgressView != null) {
                aRasterBroadcastProgressView.setVisibility(View.VISIBLE);

                aRasterBroadcastView.getViewTreeObserver()
                        .addOnScrollChangedListener(
                                aDataBroadcastsScrollListener);
            }
        }

        @Override
        public void onBroadcastDataUpdate(BroadcastDataNG pSource) {
            if (aRasterBroadcastProgressBarView != null) {
                // Example with aDoneStart 20 and rowCount 120: at done 70 the level is
                // (70-20)*10000/100 + 500 = 5500; at done 120 it is 10500.
                aRasterBroadcastProgressBarView
                        .setImageLevel((pSource.done - aDoneStart)
                                * PROGRESS_MAX
                                / Math.max(1, pSource.rowCount - aDoneStart)
                                + PROGRESS_START);
            }
            
            if (aRasterBroadcastProgressView != null) {
                // Reuses the scroll handler to re-check overlay visibility after each batch of
                // rows arrives.
                aDataBroadcastsScrollListener.onScrollChanged();
            }

        }

        @Override
        public void onBroadcastDataDone(BroadcastDataNG pSource) {
            if (aRasterBroadcastProgressBarView != null) {
                // Set to the full level before hiding, so the bar stays full if it is shown again.
                aRasterBroadcastProgressBarView
                        .setImageLevel(PROGRESS_MAX + 500);
                aRasterBroadcastProgressBarView.setVisibility(View.GONE);
            }
            if (aRasterBroadcastProgressView != null) {
                aRasterBroadcastProgressView.setVisibility(View.GONE);

                aRasterBroadcastView.getViewTreeObserver()
                        .removeOnScrollChangedListener(
                                aDataBroadcastsScrollListener);
            }

            // Stale sources are ignored here, which is why the direct call from onRefresh never
            // reports an empty result.
            if ((pSource == aDataCurrentBroadcasts)
                    && (pSource.rowCount == pSource.done)
                    && (pSource.rows.length == 0)) {
                onEmptyResult();
            }
        }

        @Override
        public void onBroadcastDataFailed(BroadcastDataNG pSource,
                String pMessage) {
            if (aRasterBroadcastProgressBarView != null) {
                aRasterBroadcastProgressBarView
                        .setImageLevel(PROGRESS_MAX + 500);
                aRasterBroadcastProgressBarView.setVisibility(View.GONE);
            }
            if (aRasterBroadcastProgressView != null) {
                aRasterBroadcastProgressView.setVisibility(View.GONE);

                aRasterBroadcastView.getViewTreeObserver()
                        .removeOnScrollChangedListener(
                                aDataBroadcastsScrollListener);
            }

            // Progress is cleared first, then the failure text is shown through setShortMessage.
            setShortMessage(pMessage);
        }
    };

}
