/*
 * Builds the rows of a theater detail list: a theater info row, a map row and, when the theater
 * has presentations, a filter row, a header row and one row for each movie with at least one
 * showing that passes the current filters. update stores the presentations and theater id under a
 * lock, and refreshData rebuilds the row list while collecting the distinct showing days and hour
 * slots that feed the filter spinners. View holders read the adapter's filter fields when they
 * bind. Their checkbox and spinner listeners call private setters, each of which changes one
 * filter and rebuilds the rows, so a filter change reaches the list through RecyclerView
 * notifications. Each row is a DataRow whose type picks its view holder, and holders cache the
 * last text they set so they can skip redundant view updates.
 */
package de.evlator.klack.model.cinema;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import de.evlator.gong.model.cinema.CinemaOverseer;
import de.evlator.gong.model.cinema.Movie;
import de.evlator.gong.model.cinema.Presentation;
import de.evlator.gong.model.cinema.Theater;
import de.evlator.gong.model.onDemand.FilterType;
import de.evlator.gong.ui.WebView;
import de.evlator.klack.app.Application;
import de.evlator.ui.GlobalTextScaleService;
import de.evlator.util.CalendarUtil;
import de.evlator.util.Helper;
import de.jalvevia.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Adapter for detailed cinema info.
 */
public class CinemaInfoRecyclerAdapter extends RecyclerView.Adapter<CinemaInfoRecyclerAdapter.BaseViewHolder>
{
    private static final String TAG = CinemaInfoRecyclerAdapter.class.getSimpleName();
    /**
     * View types stored in DataRow.type; onCreateViewHolder maps each one to its layout and
     * holder, and getItemViewType returns -1 for a position past the end.
     */
    private static final int VIEW_TYPE_MOVIE_HEADER = 0;
    private static final int VIEW_TYPE_MOVIE = 1;
    private static final int VIEW_TYPE_TOGGLE_FILTER = 2;
    private static final int VIEW_TYPE_FILTER_SELECT = 3;
    private static final int VIEW_TYPE_THEATER_INFO = 4;
    private static final int VIEW_TYPE_GOOGLE_MAPS = 5;
    private static final int VIEW_TYPE_WEB_VIEW_MAPS = 7;

    /**
     * Per-showing filters: when true, only 3D (or OV) showings pass matchFilter; refreshData
     * resets both to false when the theater id becomes 0.
     */
    private boolean aMovieFilter3DEnabled;
    private boolean aMovieFilterOVEnabled;
    /**
     * Selected day and time strings; null or empty means no restriction in matchFilter, and the
     * time may also hold FULL_DAY_STRING, which likewise lets every showing through.
     */
    private String aMovieFilterDayString;
    private String aMovieFilterTimeString;
    /**
     * Flipped by toggleFilterEnabled and read by ToggleFilterViewHolder to choose its label;
     * starts true.
     */
    private boolean aCinemaFiltersEnabled;
    /**
     * Id of the theater whose rows are shown, 0 when none; updateForFilterOnly reuses it to
     * rebuild after a filter change.
     */
    private long aTheaterId;
    private Theater aTheater;
    @NonNull
    private ArrayList<DataRow> aRowData = new ArrayList<>();
    private Activity aActivity;
    /**
     * RecyclerViews this adapter is attached to, added and removed in the attach and detach
     * callbacks.
     */
    private ArrayList<RecyclerView> aRecyclerViews = new ArrayList<>();
    /**
     * Last text scale seen by checkGlobalScale; a different value makes it mark every row as
     * changed.
     */
    private float aGlobalScale = 1f;
    @NonNull
    private ArrayList<Presentation> aPresentations = new ArrayList<>();
    @NonNull
    private ArrayList<String> aAvailableTimes = new ArrayList<>();
    @NonNull
    private ArrayList<String> aAvailableDays = new ArrayList<>();
    /**
     * Held while aPresentations is swapped and the rows are rebuilt, so a filter change and a data
     * update cannot rebuild the list at the same time.
     */
    private ReentrantLock aDataLock = new ReentrantLock();

    public CinemaInfoRecyclerAdapter(@NonNull Activity pActivity)
    {
        // The activity must be a FragmentActivity for the map row, because onCreateViewHolder
        // casts it. It may also implement the item click listener to receive movie clicks.
        aActivity = pActivity;
        aCinemaFiltersEnabled = true;
    }

    /**
     * Compares the scale from GlobalTextScaleService with the cached one and, on a change, rebinds
     * all rows through notifyItemRangeChanged; an unchanged scale does nothing.
     */
    private void checkGlobalScale(@NonNull Context pContext)
    {
        final float pScale = GlobalTextScaleService.getTextScale(pContext);

        if (pScale != aGlobalScale)
        {
            aGlobalScale = pScale;
            notifyItemRangeChanged(0, aRowData.size());
        }
    }

    /**
     * Rebuilds aRowData for the given theater from aPresentations and the current filters, then
     * reports the difference to RecyclerView. An id of 0 clears rows, presentations and filters,
     * while an unknown id clears only the rows. Row order is theater info, then map, then, only
     * when presentations exist, filter select, header and the matching movies.
     */
    private void refreshData(long theaterId)
    {
        // Taken before any change so the notifications below can size the removed or changed
        // range.
        int pOldCount = aRowData.size();

        if (theaterId == 0L)
        {
            aTheater = null;
            aTheaterId = 0L;
            aRowData.clear();
            aPresentations.clear();
            aMovieFilterDayString = null;
            aMovieFilterTimeString = null;
            aMovieFilter3DEnabled = false;
            aMovieFilterOVEnabled = false;
            // Reported as a removal of every old row; with no old rows this removes nothing.
            notifyItemRangeRemoved(0, pOldCount);
            return;
        }

        ArrayList<Presentation> presentations = aPresentations;

        // With presentations still present, the same id is rebuilt anyway, which is how
        // updateForFilterOnly applies a filter change.
        if (theaterId == aTheaterId && presentations.size() <= 0) // Theater ID has not changed and there is nothing to show
            return;

        aTheater = CinemaOverseer.getTheaterById(theaterId);

        // Unknown theater: the rows go away, but aPresentations and the filter fields are kept.
        if (aTheater == null)
        {
            aTheaterId = 0L;
            aRowData.clear();
            notifyItemRangeRemoved(0, pOldCount);
            return;
        }

        // Built in local lists and published only at the end, so getItemCount keeps reporting the
        // old rows until the swap.
        ArrayList<DataRow> pNewList = new ArrayList<>();
        ArrayList<String> pAvailableTimes = new ArrayList<>();
        ArrayList<String> pAvailableDays = new ArrayList<>();

        // Add theater info
        pNewList.add(DataRowTheaterInfo.createFrom(aTheater));

        // add google maps element for version 2 and above, otherwise a static web view map
        if (Application.getVersionFromPackageManager(aActivity) >= 2)
            pNewList.add(DataRowGoogleMaps.createFrom(aTheater));
        else
            pNewList.add(DataRowWebViewMaps.createFrom(aTheater));

        int pPresentationsCount = presentations.size();

        // Fill list --> create screening objects
        if (pPresentationsCount > 0)
        {
            // add filter selection
            pNewList.add(new DataRowFilterSelect());

            // add movie header
            pNewList.add(new DataRowMovieHeader());

            // add movies
            for (Presentation presentation : presentations)
            {
                // A movie is listed only when one of its showings passes matchFilter. The days and
                // times below are collected from all showings, so the spinners keep offering
                // values that the current filters hide.
                if (hasMatchingShows(presentation))
                    pNewList.add(DataRowMovie.createFrom(presentation));

                // add data to the filter stuff
                if (presentation.aShowings.size() > 0)
                    for (Movie.Showing s : presentation.aShowings)
                    {
                        // Only non-empty values not already collected are added, for both times
                        // and days.
                        String pHour = s.getTime();
                        if (!TextUtils.isEmpty(pHour) && !pAvailableTimes.contains(pHour))
                            pAvailableTimes.add(pHour);

                        String pDay = s.getDay();
                        if (!TextUtils.isEmpty(pDay) && !pAvailableDays.contains(pDay))
                            pAvailableDays.add(pDay);
                    }
            }

            // After sorting, the first two characters of each time serve as its hour, so every
            // collected time must have at least two characters or substring throws. For sorted
            // times 14:30, 14:45 and 15:10, the loop keeps 14:30 and 15:10, and the full-day entry
            // is then put in front.
            if (pAvailableTimes.size() > 0)
            {
                Collections.sort(pAvailableTimes, Helper.STRING_COMPARATOR);
                String pLastHour = null;

                ArrayList<String> pTimes = new ArrayList<>();

                // keep only the first time of each hour
                for (String pHour : pAvailableTimes)
                    if (!TextUtils.equals(pLastHour, pHour.substring(0, 2)))
                    {
                        pLastHour = pHour.substring(0, 2);
                        pTimes.add(pHour);
                    }

                // Same text as FULL_DAY_STRING, which setFilterTimeString accepts and matchFilter
                // treats as no time restriction.
                pTimes.add(0, "Ganzer Tag");
                pAvailableTimes = pTimes;
            }

            if (pAvailableDays.size() > 0)
                Collections.sort(pAvailableDays, Helper.STRING_COMPARATOR);
        }

        int pNewCount = pNewList.size();

        // Fields are swapped before notifying, so any getItemCount or bind that follows the
        // notifications sees the new rows and filter choices.
        aRowData = pNewList;
        aTheaterId = theaterId;
        aAvailableDays = pAvailableDays;
        aAvailableTimes = pAvailableTimes;

        // From empty to filled this is an insert, and from filled to empty a removal. Otherwise
        // the shared positions are reported as changed and the difference as inserted or removed.
        if (pNewCount == 0 && pOldCount > 0)
            notifyItemRangeRemoved(0, pOldCount);
        else if (pNewCount > 0 && pOldCount == 0)
            notifyItemRangeInserted(0, pNewCount);
        else
        {
            // For 5 old rows and 3 new ones, this marks positions 0 to 2 as changed and then
            // removes positions 3 and 4.
            notifyItemRangeChanged(0, Math.min(pOldCount, pNewCount));
            if (pNewCount > pOldCount)
                notifyItemRangeInserted(pOldCount, pNewCount - pOldCount);
            else if (pOldCount > pNewCount)
                notifyItemRangeRemoved(pNewCount, pOldCount - pNewCount);
        }
    }

    /**
     * Rebuilds the rows for the current theater after a filter field changed; the lock keeps it
     * from interleaving with update.
     */
    private void updateForFilterOnly()
    {
        try
        {
            aDataLock.lock();
            refreshData(aTheaterId);
        }
        finally
        {
            aDataLock.unlock();
        }
    }

    /**
     * Stores the presentations and rebuilds the rows for pTheaterId under the lock; passing 0
     * clears the list. The given list is kept by reference and read again on every later filter
     * change.
     */
    public void update(final long pTheaterId, @NonNull final ArrayList<Presentation> pShowings)
    {
        try
        {
            aDataLock.lock();
            aPresentations = pShowings;
            refreshData(pTheaterId);
        }
        finally
        {
            aDataLock.unlock();
        }
    }

    @Nullable
    private DataRow getItemByPosition(int pPosition)
    {
        // Returns null for a position at or past the end, which getItemViewType turns into -1.
        return aRowData.size() > pPosition ? aRowData.get(pPosition) : null;
    }

    @Override
    public int getItemViewType(int pPosition)
    {
        DataRow pItem = getItemByPosition(pPosition);
        return pItem == null ? -1 : pItem.type;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup pParent, int pViewType)
    {
        LayoutInflater pInflater = LayoutInflater.from(pParent.getContext());
        View pView;

        switch (pViewType)
        {
            case VIEW_TYPE_GOOGLE_MAPS:
                // The map holder needs the activity's support FragmentManager, hence the cast; an
                // activity that is not a FragmentActivity throws ClassCastException here.
                return new GoogleMapsViewHolder(pInflater.inflate(R.layout.theater_detail_view_element_google_maps, pParent, false), (FragmentActivity) aActivity);

            case VIEW_TYPE_WEB_VIEW_MAPS:
                return new WebViewMapsViewHolder(pInflater.inflate(R.layout.theater_detail_view_element_web_view_maps, pParent, false));

            case VIEW_TYPE_THEATER_INFO:
                return new TheaterInfoViewHolder(pInflater.inflate(R.layout.theater_detail_view_element_theater_info, pParent, false));

            case VIEW_TYPE_MOVIE:
                // Holders that call back into the adapter for filters, clicks or label state
                // receive the adapter itself.
                return new MovieViewHolder(pInflater.inflate(R.layout.theater_detail_view_element_movie, pParent, false), this);

            case VIEW_TYPE_MOVIE_HEADER:
                return new MovieHeaderViewHolder(pInflater.inflate(R.layout.theater_detail_view_element_movie_header, pParent, false), this);

            case VIEW_TYPE_TOGGLE_FILTER:
                pView = pInflater.inflate(R.layout.movie_detail_view_element_toggle_filter, pParent, false);
                return new ToggleFilterViewHolder(pView, this);

            case VIEW_TYPE_FILTER_SELECT:
                pView = pInflater.inflate(R.layout.theater_detail_view_element_filter_select, pParent, false);
                return new FilterSelectViewHolder(pView, this);

            // Any type without a case, including -1, gets null instead of a holder.
            default: // Fehler
                return null;
        }
    }

    @Override
    public void onBindViewHolder(BaseViewHolder pHolder, int pPosition)
    {
        // An out-of-range position passes null; most holders reset when given a row of another
        // class, null included.
        DataRow pItem = getItemByPosition(pPosition);
        pHolder.update(pItem);
    }

    @Override
    public void onViewRecycled(BaseViewHolder pViewHolder)
    {
        // Clears cached texts and views so a reused holder does not keep showing the previous row.
        pViewHolder.reset();
    }

    @Override
    public int getItemCount()
    {
        return aRowData.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView pRecyclerView)
    {
        super.onAttachedToRecyclerView(pRecyclerView);

        if (this.aRecyclerViews.add(pRecyclerView))
        {
            // Ansicht wurde gebunden
        }

        // Attaching is where a text scale change made while the list was detached gets picked up.
        checkGlobalScale(pRecyclerView.getContext());
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView pRecyclerView)
    {
        super.onDetachedFromRecyclerView(pRecyclerView);

        if (this.aRecyclerViews.remove(pRecyclerView))
        {
            // Ansicht wurde entbunden
        }
    }

    /**
     * Forwards the movie's archive id to the activity when it implements
     * CinemaItemRecyclerAdapter.OnItemClickListener; otherwise the click is dropped.
     */
    private void onMovieClicked(long pMovieId)
    {
        if (aActivity instanceof CinemaItemRecyclerAdapter.OnItemClickListener)
            ((CinemaItemRecyclerAdapter.OnItemClickListener) aActivity).onItemClicked(pMovieId);
    }

    @Override
    public void onViewDetachedFromWindow(BaseViewHolder viewHolder)
    {
        // The attach and detach hooks are no-ops in BaseViewHolder; only GoogleMapsViewHolder
        // overrides them, to add and remove its map fragment as the row enters and leaves the
        // window.
        viewHolder.handleDetach();
        super.onViewDetachedFromWindow(viewHolder);
    }

    @Override
    public void onViewAttachedToWindow(BaseViewHolder viewHolder)
    {
        super.onViewAttachedToWindow(viewHolder);
        viewHolder.handleAttach();
    }

    /**
     * True when at least one of the location, date or cinema filter types in CinemaOverseer does
     * not have all its entries selected.
     */
    private boolean areCinemaFiltersSetByUser()
    {
        return (!CinemaOverseer.areAllFilterSelectedByType(FilterType.LOCATION) || !CinemaOverseer.areAllFilterSelectedByType(FilterType.DATE) || !CinemaOverseer.areAllFilterSelectedByType(FilterType.CINEMA));
    }

    /**
     * Flips aCinemaFiltersEnabled and rebuilds only when the user has narrowed at least one
     * overseer filter; otherwise the call does nothing.
     */
    private void toggleFilterEnabled()
    {
        // Check if filter are set in the CinemaOverseer
        if (areCinemaFiltersSetByUser())
        {
            aCinemaFiltersEnabled = !aCinemaFiltersEnabled;
            updateForFilterOnly();
        }
    }

    /**
     * Each setter returns early when the value is unchanged, so rebinding the filter row cannot
     * feed its own checkbox or spinner state back into another rebuild.
     */
    private void setFilter3DActive(boolean pActive)
    {
        if (aMovieFilter3DEnabled != pActive)
        {
            aMovieFilter3DEnabled = pActive;
            updateForFilterOnly();
        }
    }

    private void setFilterOVActive(boolean pActive)
    {
        if (aMovieFilterOVEnabled != pActive)
        {
            aMovieFilterOVEnabled = pActive;
            updateForFilterOnly();
        }
    }

    /**
     * Only a day that passes CinemaOverseer.isValidDateFormat and differs from the current one is
     * stored and applied.
     */
    private void setFilterDayString(String pDayString)
    {
        if (CinemaOverseer.isValidDateFormat(pDayString) && !TextUtils.equals(aMovieFilterDayString, pDayString))
        {
            aMovieFilterDayString = pDayString;
            updateForFilterOnly();
        }
    }

    private void setFilterTimeString(String pTimeString)
    {
        // Accepts FULL_DAY_STRING as well as any valid time, because refreshData puts that string
        // first among the available times.
        if ((TextUtils.equals(FULL_DAY_STRING, pTimeString) || CinemaOverseer.isValidTimeFormat(pTimeString)) &&
            !TextUtils.equals(aMovieFilterTimeString, pTimeString))
        {
            aMovieFilterTimeString = pTimeString;
            updateForFilterOnly();
        }
    }

    /**
     * True as soon as one showing passes matchFilter; a presentation without showings never
     * matches and so gets no movie row.
     */
    private boolean hasMatchingShows(@NonNull Presentation pPresentation)
    {
        for (Movie.Showing s : pPresentation.aShowings)
            if (matchFilter(s))
                return true;
        return false;
    }

    /**
     * Applies the filters in the order 3D, OV, day, hour; a showing passes only if none of them
     * rejects it.
     */
    private boolean matchFilter(@NonNull Movie.Showing pShowing)
    {
        // if the filter is enabled, then sort the shows out
        if (aMovieFilter3DEnabled && !pShowing.is3D)
            return false;

        if (aMovieFilterOVEnabled && !pShowing.isOV)
            return false;

        // The day is compared through CalendarUtil.isSameDay using the filter string and the
        // showing's day.
        if (!TextUtils.isEmpty(aMovieFilterDayString) && !CalendarUtil.isSameDay(aMovieFilterDayString, pShowing.getDay()))
            return false;

        // Only the first two characters of both times are compared, so a 20:15 filter lets a 20:45
        // showing through and rejects 21:00. A showing with an empty time passes the time filter.
        if (!TextUtils.isEmpty(aMovieFilterTimeString) && !TextUtils.equals(FULL_DAY_STRING, aMovieFilterTimeString))
        {
            String pTime = pShowing.getTime();

            // compare the hour only
            if (!TextUtils.isEmpty(pTime))
                return TextUtils.equals(aMovieFilterTimeString.substring(0, 2), pTime.substring(0, 2));
        }

        return true;
    }

    /**
     * Shows a static map image of the theater in a WebView; refreshData picks this row when the
     * package version is below 2.
     */
    private static class WebViewMapsViewHolder extends BaseViewHolder
    {
        private WebView aWebView;
        private LatLng aTheaterCoordinates;
        private Theater aTheater;

        WebViewMapsViewHolder(View pView)
        {
            super(pView);

            aWebView = (WebView) pView.findViewById(R.id.web_view_maps);
            // The listener reloads the map whenever the view's width or height changes, which
            // covers the first layout after binding, when setCoordinates would have found a zero
            // size.
            if (aWebView != null)
                aWebView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
                {

                    @Override
                    public void onLayoutChange(View pView, int pNewLeft, int pNewTop, int pNewRight, int pNewBottom, int pOldLeft, int pOldTop,
                                               int pOldRight, int pOldBottom)
                    {
                        boolean pChanged = pOldBottom - pOldTop != pNewBottom - pNewTop || pOldRight - pOldLeft != pNewRight - pNewLeft;

                        if (pChanged)
                            setCoordinates();
                    }

                });
        }

        @Override
        void update(DataRow pItem)
        {
            // Identity comparison: the same theater object does not reload the map, while another
            // one recomputes the coordinates and loads a new image.
            if (!(pItem instanceof DataRowWebViewMaps))
                reset();
            else if (aTheater != ((DataRowWebViewMaps) pItem).aTheater)
            {
                aTheater = ((DataRowWebViewMaps) pItem).aTheater;
                aTheaterCoordinates = new LatLng(aTheater.latitude, aTheater.longitude);
                setCoordinates();
            }
        }

        private void setCoordinates()
        {
            // Nothing loads until coordinates are bound and the view has a nonzero size; the
            // layout listener retries once the size changes.
            if (aTheaterCoordinates != null && aWebView != null && aWebView.getWidth() > 0 && aWebView.getHeight() > 0)
            {
                aWebView.stopLoading();
                float pDensity = aWebView.getContext().getResources().getDisplayMetrics().density;

                Uri.Builder aBuilder = Uri.parse("https://maps.googleapis.com/maps/api/staticmap").buildUpon();
                aBuilder.appendQueryParameter("key", aWebView.getContext().getString(R.string.api_key_maps_v2));
                // The size is given in density-independent pixels, so a 1080 by 600 pixel view at
                // density 3 requests 360x200.
                aBuilder.appendQueryParameter("size", ((int) (aWebView.getWidth() / pDensity)) + "x" + ((int) (aWebView.getHeight() / pDensity)));
                aBuilder.appendQueryParameter("scale", "1");
                aBuilder.appendQueryParameter("maptype", "roadmap");
                // Marker and center both use the theater's latitude and longitude, so the pin sits
                // in the middle of the image.
                aBuilder.appendQueryParameter("markers", "color:red|" + aTheaterCoordinates.latitude + ','
                                                         + aTheaterCoordinates.longitude);
                aBuilder.appendQueryParameter("center", aTheaterCoordinates.latitude + "," + aTheaterCoordinates.longitude);

                String pUrl = aBuilder.toString();
                aWebView.loadUrl(pUrl);
            }
        }

        @Override
        void reset()
        {
            // Clearing aTheater makes the next update reload even when it brings the same theater
            // as before.
            aTheater = null;
            aTheaterCoordinates = null;

            if (aWebView != null)
                aWebView.stopLoading();
        }

    }

    /**
     * Hosts a SupportMapFragment in the row's container and, once the map is ready, marks the
     * theater and zooms to it.
     */
    private static class GoogleMapsViewHolder extends BaseViewHolder implements OnMapReadyCallback
    {
        private GoogleMap aMap;
        private LatLng aTheaterCoordinates;
        private Theater aTheater;
        private Fragment aFragment;

        private FragmentActivity aActivity;

        GoogleMapsViewHolder(View pView, FragmentActivity pActivity)
        {
            super(pView);
            aActivity = pActivity;
        }

        @Override
        void handleAttach()
        {
            if (aActivity == null)
                return;

            // The fragment is created once per holder and reused on later attaches.
            if (aFragment == null)
                aFragment = SupportMapFragment.newInstance();

            // Append to the view
            if (aActivity.getSupportFragmentManager().findFragmentById(R.id.google_maps_container) == null)
            {
                // The fragment is added only when the activity has no fragment in
                // google_maps_container yet; the commit is carried out asynchronously by the
                // FragmentManager.
                FragmentManager pManager = aActivity.getSupportFragmentManager();
                FragmentTransaction pTransaction = pManager.beginTransaction();
                pTransaction.add(R.id.google_maps_container, aFragment);
                pTransaction.commit();
            }

            // Set callback
            ((SupportMapFragment) aFragment).getMapAsync(this);
        }

        @Override
        void handleDetach()
        {
            // Removing the fragment on detach leaves the container empty, so the next attach adds
            // it again.
            if (aActivity == null || aFragment == null)
                return;

            // Detach from view
            FragmentManager pManager = aActivity.getSupportFragmentManager();
            FragmentTransaction pTransaction = pManager.beginTransaction();
            pTransaction.remove(aFragment);
            pTransaction.commit();
        }

        @Override
        void update(DataRow pItem)
        {
            // When the map is already ready, the new theater is drawn at once; otherwise
            // onMapReady draws it when the map arrives.
            if (!(pItem instanceof DataRowGoogleMaps))
                reset();
            else if (aTheater != ((DataRowGoogleMaps) pItem).aTheater)
            {
                aTheater = ((DataRowGoogleMaps) pItem).aTheater;
                aTheaterCoordinates = new LatLng(aTheater.latitude, aTheater.longitude);
                if (aMap != null)
                    onMapReady(aMap);
            }
        }

        @Override
        public void onMapReady(GoogleMap pMap)
        {
            // Keeps the map so later updates can redraw without waiting for another callback.
            this.aMap = pMap;

            // Without a bound theater, the marker title falls back to a fixed label.
            String pTitle = aTheater != null ? aTheater.name : "Kino";

            // Earlier markers are removed. A marker is placed only if coordinates are bound, and
            // the camera is moved to zoom level 15.
            aMap.clear();
            if (aTheaterCoordinates != null)
            {
                aMap.addMarker(new MarkerOptions().position(aTheaterCoordinates).title(pTitle));
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(aTheaterCoordinates, 15));
            }
        }
    }

    /**
     * Shows the theater's name, phone, web address and full address; each pin field holds the text
     * last set, so unchanged values skip setText.
     */
    private static class TheaterInfoViewHolder extends BaseViewHolder
    {
        private String aPinTitle;
        private String aPinPhone;
        private String aPinWeb;
        private String aPinAddress;
        private TextView aViewWeb;
        private TextView aViewPhone;
        private TextView aViewTitle;
        private TextView aViewAddress;

        TheaterInfoViewHolder(View pView)
        {
            super(pView);

            aViewAddress = (TextView) pView.findViewById(R.id.address);
            aViewPhone = (TextView) pView.findViewById(R.id.phone);
            aViewWeb = (TextView) pView.findViewById(R.id.web);
            aViewTitle = (TextView) pView.findViewById(R.id.title);
        }

        @Override
        void reset()
        {
            // Each assignment clears the pin and its view together, so the next update sets every
            // text again.
            aViewAddress.setText(aPinAddress = null);
            aViewWeb.setText(aPinWeb = null);
            aViewPhone.setText(aPinPhone = null);
            aViewTitle.setText(aPinTitle = null);
        }

        @Override
        void update(DataRow pItem)
        {
            if (!(pItem instanceof DataRowTheaterInfo))
                reset();
            else
            {
                Theater pTheater = ((DataRowTheaterInfo) pItem).aTheater;
                String pSet;

                pSet = pTheater.name;
                if (!TextUtils.equals(aPinTitle, pSet))
                    aViewTitle.setText(aPinTitle = pSet);

                pSet = pTheater.phone;
                if (!TextUtils.equals(pSet, aPinPhone))
                    aViewPhone.setText(aPinPhone = pSet);

                pSet = pTheater.url;
                if (!TextUtils.equals(pSet, aPinWeb))
                    aViewWeb.setText(aPinWeb = pSet);

                pSet = pTheater.getFullAddress();
                if (!TextUtils.equals(pSet, aPinAddress))
                    aViewAddress.setText(aPinAddress = pSet);
            }
        }

    }

    /**
     * Binds the day and time spinners and the 3D and OV checkboxes to the adapter's filter fields
     * in both directions: listeners push user choices to the setters, and update pushes the
     * adapter's current values back into the widgets.
     */
    @SuppressWarnings("ConstantConditions")
    private static class FilterSelectViewHolder extends BaseViewHolder
    {
        private final CinemaInfoRecyclerAdapter aAdapter;
        private Spinner aViewSpinnerTime, aViewSpinnerDay;
        private CheckBox aViewCheckBoxOV, aViewCheckBox3D;

        FilterSelectViewHolder(View pView, CinemaInfoRecyclerAdapter pAdapter)
        {
            super(pView);
            aAdapter = pAdapter;

            aViewSpinnerDay = (Spinner) pView.findViewById(R.id.spinner_cinema_detail_day);
            aViewSpinnerDay.setAdapter(new TheaterDetailsMovieFilterAdapter());
            aViewSpinnerDay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> pParent, View pView, int pPosition, long pId)
                {
                    if (aAdapter != null)
                        aAdapter.setFilterDayString((String) pView.getTag());
                }

                @Override
                public void onNothingSelected(AdapterView<?> pAdapter)
                {
                }
            });

            aViewSpinnerTime = (Spinner) pView.findViewById(R.id.spinner_cinema_detail_time);
            aViewSpinnerTime.setAdapter(new TheaterDetailsMovieFilterAdapter());
            aViewSpinnerTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> pParent, View pView, int pPosition, long pId)
                {
                    if (aAdapter != null)
                        aAdapter.setFilterTimeString((String) pView.getTag());
                }

                @Override
                public void onNothingSelected(AdapterView<?> pAdapter)
                {
                }
            });

            aViewCheckBox3D = (CheckBox) pView.findViewById(R.id.checkbox_3d);
            aViewCheckBox3D.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (aAdapter != null)
                        aAdapter.setFilter3DActive(isChecked);
                }
            });

            aViewCheckBoxOV = (CheckBox) pView.findViewById(R.id.checkbox_ov);
            aViewCheckBoxOV.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (aAdapter != null)
                        aAdapter.setFilterOVActive(isChecked);
                }
            });
        }

        @Override
        void update(DataRow pItem)
        {
            if (!(pItem instanceof DataRowFilterSelect))
                reset();
            else if (aAdapter != null)
            {
                ((TheaterDetailsMovieFilterAdapter) aViewSpinnerDay.getAdapter()).setData(aAdapter.aAvailableDays, 1);

                // Spinner choices are refreshed on every bind because refreshData rebuilds them; a
                // negative position from getPositionFrom falls back to the first entry.
                if (aAdapter.aAvailableDays.size() > 0)
                    aViewSpinnerDay.setSelection(Math.max(((TheaterDetailsMovieFilterAdapter) aViewSpinnerDay.getAdapter()).getPositionFrom(aAdapter
                                                                                                                                                    .aMovieFilterDayString), 0));

                ((TheaterDetailsMovieFilterAdapter) aViewSpinnerTime.getAdapter()).setData(aAdapter.aAvailableTimes, 2);

                if (aAdapter.aAvailableTimes.size() > 0)
                    aViewSpinnerTime.setSelection(Math.max(((TheaterDetailsMovieFilterAdapter) aViewSpinnerTime.getAdapter())
                                                               .getPositionFrom(aAdapter.aMovieFilterTimeString), 0));

                // setChecked with the adapter's current value reaches the listener only on an
                // actual change, and the setters' equality check ends any echo there.
                aViewCheckBox3D.setChecked(aAdapter.aMovieFilter3DEnabled);
                aViewCheckBoxOV.setChecked(aAdapter.aMovieFilterOVEnabled);
            }
        }

        @Override
        void reset()
        {
            super.reset();
        }
    }

    private static class ToggleFilterViewHolder extends BaseViewHolder
    {
        private final CinemaInfoRecyclerAdapter aAdapter;
        private TextView aViewText;

        ToggleFilterViewHolder(View pView, CinemaInfoRecyclerAdapter pAdapter)
        {
            super(pView);
            aViewText = pView instanceof TextView ? (TextView) pView : null;
            aAdapter = pAdapter;

            if (aAdapter != null)
                pView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View pView)
                    {
                        // update ignores its argument, so passing null just relabels the view from
                        // the flag that toggleFilterEnabled may have flipped.
                        aAdapter.toggleFilterEnabled();
                        update(null);
                    }
                });
        }

        @Override
        void update(DataRow pItem)
        {
            if (aViewText != null && aAdapter != null)
                aViewText.setText(aAdapter.aCinemaFiltersEnabled ? "Filter deaktivieren" : "Filter aktivieren");
        }
    }

    private static class MovieHeaderViewHolder extends BaseViewHolder
    {
        private TextView aViewTitle;
        private String aPinTitle;
        private CinemaInfoRecyclerAdapter aAdapter;

        MovieHeaderViewHolder(View pView, CinemaInfoRecyclerAdapter pAdapter)
        {
            super(pView);
            aViewTitle = pView instanceof TextView ? (TextView) pView : null;
            aAdapter = pAdapter;
        }

        @Override
        void reset()
        {
            if (aViewTitle != null)
                aViewTitle.setText(null);
            aPinTitle = null;
        }

        @Override
        void update(DataRow pItem)
        {
            if (!(pItem instanceof DataRowMovieHeader))
                reset();
            else if (aViewTitle != null && aAdapter != null)
            {
                // selectNotEmpty falls back to a fixed label when the formatted filter day is
                // empty.
                String pHeader = CalendarUtil.formatDayDayOfMonthMonthFrom(itemView.getContext(), aAdapter.aMovieFilterDayString);
                pHeader = Helper.selectNotEmpty(pHeader, "Heute");
                if (!TextUtils.equals(aPinTitle, pHeader))
                    aViewTitle.setText(aPinTitle = pHeader);
            }
        }
    }

    /**
     * Shows one movie title and one inflated row for each showing that passes the adapter's
     * filters, with its time and OV and 3D markers.
     */
    private static class MovieViewHolder extends BaseViewHolder
    {
        private ViewGroup aViewContainerShowing;
        private TextView aViewTitle;
        private CinemaInfoRecyclerAdapter aAdapter;

        private String aPinTitle;

        MovieViewHolder(View pView, CinemaInfoRecyclerAdapter pAdapter)
        {
            super(pView);

            aViewTitle = (TextView) pView.findViewById(R.id.title);
            aViewContainerShowing = (ViewGroup) pView.findViewById(R.id.show_info_container);
            aAdapter = pAdapter;
            // show detail
            pView.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View pView)
                {
                    // The bound Presentation is stored as the item view's tag in update, so the
                    // click reads the movie of the row currently shown.
                    Object pTag = pView.getTag();
                    if (pTag instanceof Presentation && aAdapter != null)
                        aAdapter.onMovieClicked(((Presentation) pTag).archiveId);
                }
            });
        }

        @Override
        void update(DataRow pItem)
        {
            // A movie row whose presentation is null is treated like a row of another class and
            // reset.
            if (!(pItem instanceof DataRowMovie) || ((DataRowMovie) pItem).item == null)
                reset();
            else
            {
                Presentation pMovie = ((DataRowMovie) pItem).item;
                itemView.setTag(pMovie);
                String pSet;

                if (aViewTitle != null && !TextUtils.equals(aPinTitle, pSet = pMovie.aTitle))
                    aViewTitle.setText(aPinTitle = pSet);

                if (aViewContainerShowing != null)
                {
                    // Showing rows are rebuilt on every bind, since the filters may change while
                    // the movie stays the same.
                    if (aViewContainerShowing.getChildCount() > 0)
                        aViewContainerShowing.removeAllViews();

                    LayoutInflater pInflater = LayoutInflater.from(itemView.getContext());

                    for (Movie.Showing pShow : pMovie.aShowings)
                    {
                        // This is the same filter that hasMatchingShows uses, so a listed movie
                        // gets at least one showing row.
                        if (aAdapter != null && !aAdapter.matchFilter(pShow))
                            continue;

                        View pViewInfo = pInflater.inflate(R.layout.item_movie_detail_showing_info, aViewContainerShowing, false);

                        View pView;
                        // Each child view is optional in the layout, and missing ones are skipped.
                        if ((pView = pViewInfo.findViewById(R.id.time)) instanceof TextView)
                            ((TextView) pView).setText(pShow.getTimeStringFormatted());

                        if ((pView = pViewInfo.findViewById(R.id.image_is_ov)) != null)
                            pView.setVisibility(pShow.isOV ? View.VISIBLE : View.GONE);

                        if ((pView = pViewInfo.findViewById(R.id.image_is_3d)) != null)
                            pView.setVisibility(pShow.is3D ? View.VISIBLE : View.GONE);

                        aViewContainerShowing.addView(pViewInfo);
                    }
                }
            }
        }

        @Override
        void reset()
        {
            aPinTitle = null;
            aViewTitle.setText(null);
            aViewContainerShowing.removeAllViews();
        }
    }

    /*
     * ITEMS
     */

    private static abstract class DataRow
    {
        /**
         * Stays -1 until a subclass constructor or factory sets its VIEW_TYPE constant.
         */
        int type = -1;
    }

    private static class DataRowMovie extends DataRow
    {
        public Presentation item;

        @NonNull
        static DataRowMovie createFrom(Presentation pItem)
        {
            DataRowMovie data = new DataRowMovie();
            data.item = pItem;
            data.type = VIEW_TYPE_MOVIE;
            return data;
        }
    }

    private static class DataRowMovieHeader extends DataRow
    {
        DataRowMovieHeader()
        {
            this.type = VIEW_TYPE_MOVIE_HEADER;
        }
    }

    private static class DataRowTheaterInfo extends DataRow
    {
        private Theater aTheater;

        @NonNull
        static DataRowTheaterInfo createFrom(@NonNull Theater pItem)
        {
            DataRowTheaterInfo data = new DataRowTheaterInfo();
            data.aTheater = pItem;
            data.type = VIEW_TYPE_THEATER_INFO;
            return data;
        }
    }

    private static class DataRowGoogleMaps extends DataRow
    {
        private Theater aTheater;

        @NonNull
        static DataRowGoogleMaps createFrom(@NonNull Theater pItem)
        {
            DataRowGoogleMaps data = new DataRowGoogleMaps();
            data.aTheater = pItem;
            data.type = VIEW_TYPE_GOOGLE_MAPS;
            return data;
        }
    }

    private static class DataRowWebViewMaps extends DataRow
    {
        private Theater aTheater;

        @NonNull
        static DataRowWebViewMaps createFrom(@NonNull Theater pItem)
        {
            DataRowWebViewMaps data = new DataRowWebViewMaps();
            data.aTheater = pItem;
            data.type = VIEW_TYPE_WEB_VIEW_MAPS;
            return data;
        }
    }

    private static class DataRowToggleFilter extends DataRow
    {
        DataRowToggleFilter()
        {
            super();
            this.type = VIEW_TYPE_TOGGLE_FILTER;
        }

    }

    private static class DataRowFilterSelect extends DataRow
    {
        DataRowFilterSelect()
        {
            super();
            this.type = VIEW_TYPE_FILTER_SELECT;
        }

    }

    /**************************************************
     * ViewHolders of ItemViews in RecyclerView *
     **************************************************/
    @SuppressWarnings("WeakerAccess")
    abstract static class BaseViewHolder extends RecyclerView.ViewHolder
    {
        BaseViewHolder(View pView)
        {
            super(pView);
        }

        /**
         * Default no-op hooks; each subclass overrides only the ones it needs.
         */
        void reset()
        {
        }

        void update(DataRow pItem)
        {
        }

        void handleAttach()
        {
        }

        void handleDetach()
        {
        }
    }

    /**************************************************
     *            * ItemDecoration *                   *
     **************************************************/
    public static class ItemDecoration extends RecyclerView.ItemDecoration
    {
        private Context aContext;

        public ItemDecoration(@NonNull Context pContext)
        {
            super();
            aContext = pContext;
        }

        /**
         * Adds 3 dp above each movie row, and below it as well when it is the last row. Position
         * 0, a holder with no adapter position (-1) and any row that is not a movie get no offset.
         */
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
        {
            int pPosition = parent.getChildViewHolder(view).getAdapterPosition();

            if (pPosition <= 0) // first row or no position
                return;

            // Assumes the RecyclerView's adapter is this class; any other adapter throws
            // ClassCastException.
            DataRow newItem = ((CinemaInfoRecyclerAdapter) parent.getAdapter()).getItemByPosition(pPosition);
            boolean skip = !(newItem instanceof DataRowMovie);

            if (skip)
                return;

            // At density 2 this is 6 pixels; the int cast truncates, so density 1.5 gives 4.
            int aTopDecorationHieght = (int) (3 * parent.getResources().getDisplayMetrics().density);

            if (pPosition == parent.getAdapter().getItemCount() - 1)
                outRect.set(0, aTopDecorationHieght, 0, aTopDecorationHieght);
            else
                outRect.set(0, aTopDecorationHieght, 0, 0);
        }
    }

    /**
     * Label of the first time choice; setFilterTimeString accepts it and matchFilter treats it as
     * no time restriction.
     */
    static final String FULL_DAY_STRING = "Ganzer Tag";
}
