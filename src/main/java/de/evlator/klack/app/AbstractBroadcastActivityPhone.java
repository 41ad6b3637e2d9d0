/*
 * Base phone activity that shows a broadcast raster (time, channel, day and broadcast views) and
 * drives loading of its BroadcastDataNG. Subclasses supply the layout id and, in onRefreshRasters,
 * may replace aDataCurrentBroadcasts; onRefresh then moves the data listener from the old object
 * to the new one, recycles the old one and enqueues the current one in BroadcastFactoryNG. The
 * listener turns load progress into an image level on a progress bar and toggles a progress
 * overlay while the broadcast view scrolls. Lifecycle methods strengthen, weaken, remove and
 * recycle the data to follow the activity's start, stop and destroy.
 */
package de.evlator.klack.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.klack.ui.AbstractBroadcastViewPhone;
import de.evlator.klack.ui.AbstractChannelViewPhone;
import de.evlator.klack.ui.AbstractDayViewPhone;
import de.evlator.klack.ui.AbstractTimeViewPhone;
import de.jalvevia.R;

public abstract class AbstractBroadcastActivityPhone extends AbstractKlackActivityPhone
{
  /**
   * Offset added to every level, so the bar starts at 500 rather than 0 and levels run from 500 to
   * PROGRESS_MAX + 500.
   */
  private static final int PROGRESS_START = 500;
  private static final int PROGRESS_MAX = 10000;

  protected AbstractBroadcastViewPhone<?> aRasterBroadcastView;
  protected AbstractTimeViewPhone aRasterTimeView;
  protected AbstractChannelViewPhone aRasterChannelView;
  protected AbstractDayViewPhone aRasterDayView;

  private ImageView aRasterBroadcastProgressBarView;
  private View aRasterBroadcastProgressView;
  /**
   * Shows the overlay only while aRasterBroadcastView reports surface elements still loading,
   * re-checked on every scroll; it is registered when loading starts and removed on done or
   * failure.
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

  protected BroadcastDataNG aDataCurrentBroadcasts;
  private IBroadcastDataNGListener aDataBroadcastsListener = new IBroadcastDataNGListener() {
    // Rows already done when the current load started, so progress counts only rows loaded in this
    // run.
    private int aDoneStart;

    @Override
    public void onBroadcastDataStart(BroadcastDataNG data) {
      if (aRasterBroadcastProgressBarView != null) {
        aDoneStart = data.done;
        // Level is (done - start) * 10000 / remaining + 500; at start done equals aDoneStart,
        // giving 500. Example: start 20, rowCount 120, done 70 gives 50 * 10000 / 100 + 500 =
        // 5500. Math.max(1, ...) avoids dividing by zero when no rows remain.
        aRasterBroadcastProgressBarView.setImageLevel((data.done - aDoneStart) * PROGRESS_MAX / Math.max(1, data.rowCount - aDoneStart) + PROGRESS_START);
        aRasterBroadcastProgressBarView.setVisibility(View.VISIBLE);
      }
      if (aRasterBroadcastProgressView != null) {
        aRasterBroadcastProgressView.setVisibility(View.VISIBLE);
        // The scroll listener is added on aRasterBroadcastView, so a layout that has the progress
        // view must also contain the broadcast view.
        aRasterBroadcastView.getViewTreeObserver().addOnScrollChangedListener(aDataBroadcastsScrollListener);
      }
    }

    @Override
    public void onBroadcastDataUpdate(BroadcastDataNG data) {
      if (aRasterBroadcastProgressBarView != null)
        aRasterBroadcastProgressBarView.setImageLevel((data.done - aDoneStart) * PROGRESS_MAX / Math.max(1, data.rowCount - aDoneStart) + PROGRESS_START);
      if (aRasterBroadcastProgressView != null) {
        // Re-evaluates overlay visibility after new rows arrive, not only on scroll.
        aDataBroadcastsScrollListener.onScrollChanged();
      }
    }

    @Override
    public void onBroadcastDataDone(BroadcastDataNG data) {
      if (aRasterBroadcastProgressBarView != null) {
        // Sets the full level, 10500, before hiding the bar.
        aRasterBroadcastProgressBarView.setImageLevel(PROGRESS_MAX + 500);
        aRasterBroadcastProgressBarView.setVisibility(View.GONE);
      }
      if (aRasterBroadcastProgressView != null) {
        aRasterBroadcastProgressView.setVisibility(View.GONE);
        aRasterBroadcastView.getViewTreeObserver().removeOnScrollChangedListener(aDataBroadcastsScrollListener);
      }
      // Only the data this activity currently shows may trigger onEmptyResult, so the forced call
      // from onRefresh for replaced data never does.
      if (data == aDataCurrentBroadcasts) {
        // Empty means loading is complete and no rows came back.
        if (data.rowCount == data.done && data.rows.length == 0)
          onEmptyResult();
      }
    }

    @Override
    public void onBroadcastDataFailed(BroadcastDataNG data, String msg) {
      if (aRasterBroadcastProgressBarView != null) {
        aRasterBroadcastProgressBarView.setImageLevel(PROGRESS_MAX + 500);
        aRasterBroadcastProgressBarView.setVisibility(View.GONE);
      }
      if (aRasterBroadcastProgressView != null) {
        aRasterBroadcastProgressView.setVisibility(View.GONE);
        aRasterBroadcastView.getViewTreeObserver().removeOnScrollChangedListener(aDataBroadcastsScrollListener);
      }
      // Shows the failure message; the bar and overlay are hidden the same way as on success.
      setShortMessage(msg);
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setViews();
  }

  protected void setViews() {
    // Each view is looked up with an instanceof check, so a missing or differently typed view
    // leaves its field null; later code checks these fields for null.
    final View aMainFrame = getMainFrame();
    if (aMainFrame != null) {
      {
        final View view = aMainFrame.findViewById(R.id.rasterBroadcastView);
        if (view instanceof AbstractBroadcastViewPhone)
          aRasterBroadcastView = (AbstractBroadcastViewPhone) view;
      }
      {
        final View view = aMainFrame.findViewById(R.id.rasterTimeView);
        if (view instanceof AbstractTimeViewPhone)
          aRasterTimeView = (AbstractTimeViewPhone) view;
      }
      {
        final View view = aMainFrame.findViewById(R.id.rasterChannelView);
        if (view instanceof AbstractChannelViewPhone)
          aRasterChannelView = (AbstractChannelViewPhone) view;
      }
      aRasterBroadcastProgressView = aMainFrame.findViewById(R.id.rasterBroadcastViewProgress);
      {
        final View view = aMainFrame.findViewById(R.id.rasterBroadcastViewProgressBar);
        if (view instanceof ImageView)
          aRasterBroadcastProgressBarView = (ImageView) view;
      }
      {
        final View view = aMainFrame.findViewById(R.id.rasterDayView);
        if (view instanceof AbstractDayViewPhone)
          aRasterDayView = (AbstractDayViewPhone) view;
      }
    }
  }

  @Override
  protected void setupLayout() {
    super.setupLayout();
    // Installs the subclass layout as the main frame that setViews searches.
    setMainFrame(getMainFrameLayoutId());
  }

  protected abstract int getMainFrameLayoutId();

  @Override
  protected void onRefresh() {
    super.onRefresh();
    // 1. check if the current data changes and unregister listener
    final BroadcastDataNG currentBroadcasts = aDataCurrentBroadcasts;
    onRefreshRasters();
    onTrackRasters();
    if (currentBroadcasts != aDataCurrentBroadcasts) {
      if (currentBroadcasts != null) {
        // The old data is detached from the listener and the factory first, and recycled only
        // after the forced done event has read it.
        currentBroadcasts.removeListener(aDataBroadcastsListener);
        BroadcastFactoryNG.getInstance(this).remove(currentBroadcasts);
        // force event.
        aDataBroadcastsListener.onBroadcastDataDone(currentBroadcasts);
        currentBroadcasts.recycle();
      }
      if (aDataCurrentBroadcasts != null) {
        aDataCurrentBroadcasts.addListener(aDataBroadcastsListener);
      }
    }
    if (aDataCurrentBroadcasts != null) {
      // 2. enqueue current data or check if everything is cached
      BroadcastFactoryNG.getInstance(this).enqueue(aDataCurrentBroadcasts);
      if (aDataCurrentBroadcasts.done == aDataCurrentBroadcasts.rowCount && aDataCurrentBroadcasts.rows.length == 0)
        onEmptyResult();
    } else {
      // No data at all counts as an empty result.
      onEmptyResult();
    }
  }

  /**
   * Called when there are no broadcasts to show.
   */
  protected void onEmptyResult() {
  }

  protected abstract void onRefreshRasters();

  @Override
  protected void onStart() {
    super.onStart();
    // Pairs with weaken in onStop.
    if (aDataCurrentBroadcasts != null)
      aDataCurrentBroadcasts.strengthen();
  }

  @Override
  protected void onStop() {
    if (aDataCurrentBroadcasts != null) {
      // While stopped, the data is taken out of the factory and weakened; onStart strengthens it
      // again.
      BroadcastFactoryNG.getInstance(this).remove(aDataCurrentBroadcasts);
      aDataCurrentBroadcasts.weaken();
    }
    super.onStop();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The broadcast view is paused after the superclass and resumed before it.
    if (aRasterBroadcastView != null)
      aRasterBroadcastView.pause();
  }

  @Override
  protected void onResume() {
    if (aRasterBroadcastView != null)
      aRasterBroadcastView.resume();
    super.onResume();
  }

  @Override
  protected void onDestroy() {
    // Final release: removed from the factory, recycled and set to null so getCurrentTrackHint and
    // later lifecycle calls see no data.
    if (aDataCurrentBroadcasts != null) {
      BroadcastFactoryNG.getInstance(this).remove(aDataCurrentBroadcasts);
      aDataCurrentBroadcasts.recycle();
      aDataCurrentBroadcasts = null;
    }
    super.onDestroy();
  }

  public void onBroadcastClicked(BroadcastNG broadcast, AbstractBroadcastViewPhone.BroadcastMarker marker) {
    ProgramDetailActivityPhone.startActivity(this, broadcast.id, broadcast.time);
  }

  @Override
  protected String getCurrentTrackHint() {
    // The track hint is the data's string form under a LIST heading, or null when there is no
    // data.
    if (aDataCurrentBroadcasts != null)
      return "LIST:\n" + aDataCurrentBroadcasts.toString();
    return null;
  }

  protected abstract void onTrackRasters();
}
