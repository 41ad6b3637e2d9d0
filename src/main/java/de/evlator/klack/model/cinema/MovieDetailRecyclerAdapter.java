/*
 * Builds and shows a movie detail screen as a single RecyclerView list. update turns a Movie into
 * a flat list of DataRow objects, each tagged with a view type, and then reports the change to the
 * RecyclerView as range notifications. onCreateViewHolder maps each type to a holder,
 * onBindViewHolder passes the row to that holder's update, and onViewRecycled calls reset to clear
 * it again. The showtime section is narrowed per cinema and per play by the CinemaOverseer filters
 * and by a search string; the search and filter-toggle rows call back into the adapter, which then
 * rebuilds the rows for the same movie. Attaching to the first RecyclerView registers a watchlist
 * observer that refreshes the share row, and detaching from the last one unregisters it.
 */
package de.evlator.klack.model.cinema;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.longtailvideo.jwplayer.JWPlayerView;

import de.evlator.gong.app.AbstractActivity;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.IForegroundListener;
import de.evlator.gong.model.JWPlayerConfigurationAssistance;
import de.evlator.gong.model.cinema.CinemaOverseer;
import de.evlator.gong.model.cinema.Movie;
import de.evlator.gong.model.onDemand.FilterType;
import de.evlator.gong.model.onDemand.OnDemandOverseer;
import de.evlator.gong.model.session.ListingAdsNG;
import de.evlator.klack.app.AbstractTeleBaseActivity;
import de.evlator.klack.app.Application;
import de.evlator.klack.ui.CinemaDetailViewNG;
import de.evlator.klack.ui.ColorSelectableImageItemView;
import de.evlator.klack.ui.GenreColorHelper;
import de.evlator.ui.DetailTextViewNG;
import de.evlator.ui.EditText;
import de.evlator.ui.GlobalTextScaleService;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.ui.util.AbstractImageTarget;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.SoftInputUtil;
import de.evlator.util.Helper;
import de.jalvevia.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

public class MovieDetailRecyclerAdapter extends RecyclerView.Adapter<MovieDetailRecyclerAdapter.BaseViewHolder> {

    /**
     * Callback for the hosting Activity. The adapter forwards a tap on a cinema row only when its
     * Activity implements this interface; otherwise the tap is dropped.
     */
    public interface ITheaterClickListener {
        void onTheaterClicked(long aTheaterId);
    }

    /**
     * Every DataRow sets one of these values as its type, and onCreateViewHolder switches on them.
     * The top and bottom ad types build the same holder but stay separate values, so RecyclerView
     * pools header and footer ad holders apart and does not reuse one for the other.
     */
    private static final int VIEW_TYPE_LOCATION = 0;
    private static final int VIEW_TYPE_CINEMA = 1;
    private static final int VIEW_TYPE_SHOWING = 2;
    private static final int VIEW_TYPE_JW_PLAYER = 3;
    private static final int VIEW_TYPE_HEAD = 4;
    private static final int VIEW_TYPE_IMAGE = 5;
    private static final int VIEW_TYPE_SHARE = 6;
    private static final int VIEW_TYPE_RATING = 7;
    private static final int VIEW_TYPE_DESCRIPTION = 8;
    private static final int VIEW_TYPE_AD_TOP = 9;
    private static final int VIEW_TYPE_INFO = 10;
    private static final int VIEW_TYPE_AD_BOTTOM = 12;
    private static final int VIEW_TYPE_SEARCH = 13;
    private static final int VIEW_TYPE_TOGGLE_FILTER = 14;
    private static final int VIEW_TYPE_FUTURE_RELEASE = 15;

    /**
     * Current rows in display order; a row's index is its adapter position. update replaces the
     * whole list with a freshly built one, or clears it when the movie is null.
     */
    @NonNull
    private ArrayList<DataRow> aRowData = new ArrayList<>();
    /**
     * RecyclerViews this adapter is attached to. Its size decides when the watchlist observer is
     * registered or removed, and onViewAttachedToWindow walks up from each of them to tag the
     * player handler.
     */
    private ArrayList<RecyclerView> aRecyclerViews = new ArrayList<>();
    /**
     * Text scale last applied to the rows; it starts at 1 and is compared with the service value
     * on every attach.
     */
    private float aGlobalScale = 1f;
    /**
     * Trimmed search text, or null for no search. It survives rebuilds for the same Movie instance
     * and is cleared when a different movie or null is passed to update.
     */
    private String aStringSearch;
    private Movie aMovie;
    /**
     * Held for the whole of update, so that building the new list, swapping it in and sending the
     * notifications happen as one step.
     */
    private ReentrantLock aDataLock = new ReentrantLock();
    private Activity aActivity;
    /**
     * When false, the CinemaOverseer cinema and play filters are skipped and only the search
     * string narrows the showtimes. It is set back to true for every new movie.
     */
    private boolean aCinemaFiltersEnabled = true;
    /**
     * Created on the first attach and set to null after the last detach, so a later attach creates
     * a new one.
     */
    private DataSetObserver aCinemaWatchlistObserver;

    /**
     * Reads the current text scale and, when it differs from the stored one, rebinds every row so
     * holders redraw with it. For example, a change from 1.0 to 1.15 with 14 rows sends
     * notifyItemRangeChanged(0, 14); an unchanged value sends nothing.
     */
    private void checkGlobalScale(@NonNull Context aContext) {
        final float scale = GlobalTextScaleService.getTextScale(aContext);
        if (scale != aGlobalScale) {
            aGlobalScale = scale;

            notifyItemRangeChanged(0, aRowData.size());
        }
    }

    /**
     * The Activity serves as the target for theater clicks and as the context for
     * isReleaseInFuture during update.
     */
    public MovieDetailRecyclerAdapter(@NonNull Activity aActivity) {
        this.aActivity = aActivity;
    }

    /**
     * Rebuilds all rows for the given movie. The order is: player (only with an apaId), head,
     * image, share, rating (only with a positive rating), description, top ad (only without a
     * subscription), info (only with info data), then either the showtime section or a
     * future-release row, and finally the bottom ad. Passing null clears the rows and the search
     * text.
     */
    public void update(@Nullable Movie aMovie) {
        try {
            aDataLock.lock();

            // The old size is captured before the list is replaced, because the notifications
            // below describe the difference between the two sizes.
            final int aOldDataSize = aRowData.size();
            if (aMovie == null) {
                this.aMovie = null;

                aRowData.clear();
                aStringSearch = null;

                notifyItemRangeRemoved(0, aOldDataSize);
            }
            else {
                final ArrayList<DataRow> aNewData = new ArrayList<>();

                // Compares instances, not ids. Passing the same object again keeps the search and
                // the filter toggle, while a fresh object for the same film resets both.
                if (this.aMovie != aMovie) {
                    // New Movie. Reset the search fields to defaults.

                    aStringSearch = null;
                    aCinemaFiltersEnabled = true;
                }

                if (DataRowJWPlayer.hasDataFor(aMovie)) {
                    aNewData.add(DataRowJWPlayer.createFrom(aMovie));
                }

                aNewData.add(DataRowHead.createFrom(aMovie));
                aNewData.add(DataRowImage.createFrom(aMovie));
                aNewData.add(DataRowShare.createFrom(aMovie));

                if (DataRowRating.hasDataFor(aMovie)) {
                    aNewData.add(DataRowRating.createFrom(aMovie));
                }

                // The description row is always added; Helper.selectNotEmpty is given the movie's
                // description together with the fixed placeholder text.
                aNewData.add(DataRowDescription.createFrom(Helper.selectNotEmpty(aMovie.description, "Keine Beschreibung vorhanden")));

                // Ads are added only for users without a subscription; the same check guards the
                // bottom ad further down.
                if (!Application.getInstance().hasSubscription()) {
                    aNewData.add(DataRowAd.createFrom(false));
                }

                if (DataRowInfo.hasDataFor(aMovie)) {
                    aNewData.add(DataRowInfo.createFrom(aMovie));
                }

                // Build data list for simple recycler

                if (aMovie.hasPlayTimes()) {
                    // getPlayTimes can still return null here; in that case no search, toggle or
                    // theater rows are added.
                    Movie.Loc[] aLocs = aMovie.getPlayTimes();
                    if (aLocs != null) {
                        // Add the filter toggler if the user has made
                        // some filter selection in cinema NG

                        if (areCinemaFiltersSetByUser())
                            aNewData.add(new DataRowToggleFilter());

                        // The search row is added whenever play times exist, even when filtering
                        // leaves no theater rows, so the user can still edit or clear the search.
                        aNewData.add(new DataRowSearch());

                        for (Movie.Loc aLoc : aLocs) {
                            // The tmpFiltered lists live on the model objects and are cleared and
                            // refilled on every rebuild, so each rebuild overwrites the previous
                            // filter result stored on this Movie.
                            aLoc.tmpFilteredTheaters.clear();

                            for (Movie.Cin aCin : aLoc.theaters) {
                                aCin.tmpFilteredPlays.clear();

                                // A cinema goes on to the search check when filters are off or it
                                // matches the user's cinema filter.
                                if (!aCinemaFiltersEnabled || CinemaOverseer.matchFilter(aCin)) {
                                    // The search applies only from two characters on. For example,
                                    // a stored "a" leaves every cinema unfiltered, while "ab"
                                    // keeps only cinemas whose hasSearchString matches.
                                    if (!TextUtils.isEmpty(aStringSearch) && aStringSearch.length() >= 2) {
                                        if (!aCin.hasSearchString(aStringSearch)) {
                                            // Nulling the loop variable only skips this cinema for
                                            // this pass; aLoc.theaters itself is not changed.
                                            aCin = null; // Cinema does not match search string!
                                        }
                                    }

                                    if (aCin != null) {
                                        for (Movie.Play aPlay : aCin.plays) {
                                            // Plays are filtered under the same toggle. A cinema
                                            // with no play left is dropped, and a location with no
                                            // cinema left adds no rows at all.
                                            if (!aCinemaFiltersEnabled || CinemaOverseer.matchFilter(aPlay)) {
                                                aCin.tmpFilteredPlays.add(aPlay);
                                            }
                                        }

                                        if (aCin.tmpFilteredPlays.size() > 0) {
                                            aLoc.tmpFilteredTheaters.add(aCin);
                                        }
                                    }
                                }
                            }

                            if (aLoc.tmpFilteredTheaters.size() > 0) {
                                // Flattens the tree into rows: one location row, then for each
                                // kept cinema a cinema row followed by its play rows. One location
                                // with two cinemas holding 3 and 1 matching plays gives 1 + 2 + 4
                                // = 7 rows.
                                aNewData.add(DataRowTheaterElement.createFrom(aLoc));

                                for (Movie.Cin aCin : aLoc.tmpFilteredTheaters) {
                                    aNewData.add(DataRowTheaterElement.createFrom(aCin, aLoc.id));

                                    for (Movie.Play aPlay : aCin.tmpFilteredPlays) {
                                        aNewData.add(DataRowTheaterElement.createFrom(aPlay, aLoc.id));
                                    }
                                }
                            }
                        }
                    }
                }
                else if (aMovie.isReleaseInFuture(aActivity)) {
                    // The future-release row appears only for movies without play times whose
                    // release lies ahead.
                    aNewData.add(DataRowFutureRelease.createFrom(aMovie));
                }

                if (!Application.getInstance().hasSubscription()) {
                    aNewData.add(DataRowAd.createFrom(true));
                }

                final int aNewDataSize = aNewData.size();

                // The new list is swapped in before any notification, so getItemCount and
                // onBindViewHolder already see the new rows when RecyclerView reacts.
                aRowData = aNewData;
                this.aMovie = aMovie;

                // A first fill is reported as an insert. Any later rebuild is reported as a change
                // over the smaller of the two sizes plus a removal or insertion of the difference,
                // e.g. 12 old rows and 9 new rows give notifyItemRangeChanged(0, 9) and
                // notifyItemRangeRemoved(9, 3).
                if (aNewDataSize == 0 && aOldDataSize > 0) {
                    notifyItemRangeRemoved(0, aOldDataSize);
                }
                else if (aNewDataSize > 0 && aOldDataSize == 0) {
                    notifyItemRangeInserted(0, aNewDataSize);
                }
                else {
                    notifyItemRangeChanged(0, Math.min(aOldDataSize, aNewDataSize));
                    if (aOldDataSize > aNewDataSize)
                        notifyItemRangeRemoved(aNewDataSize, aOldDataSize - aNewDataSize);
                    else if (aNewDataSize > aOldDataSize)
                        notifyItemRangeInserted(aOldDataSize, aNewDataSize - aOldDataSize);
                }
            }
        }
        finally {
            // Unlocking in finally releases the lock even when building a row throws.
            aDataLock.unlock();
        }
    }

    @Nullable
    private DataRow getItemByPosition(int aPosition) {
        // Positions past the end give null; getItemViewType turns that into -1 and
        // onBindViewHolder hands the null to the holder, whose update then resets it.
        return aRowData.size() > aPosition ? aRowData.get(aPosition) : null;
    }

    @Override
    public int getItemViewType(int aPosition) {
        DataRow aItem = getItemByPosition(aPosition);
        if (aItem != null)
            return aItem.type;

        return -1;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Holders for cinema, search and toggle rows receive the adapter so their clicks and text
        // changes can call back into it. Both ad types inflate the same layout, and the header or
        // footer role comes from the row during update.
        final LayoutInflater aInflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case VIEW_TYPE_LOCATION:
                return new LocationViewHolder(aInflater.inflate(R.layout.item_movie_detail_location, parent, false));
            case VIEW_TYPE_CINEMA:
                return new TheaterViewHolder(aInflater.inflate(R.layout.item_movie_detail_theater, parent, false), this);
            case VIEW_TYPE_SHOWING:
                return new ShowingViewHolder(aInflater.inflate(R.layout.item_movie_detail_showing, parent, false));
            case VIEW_TYPE_JW_PLAYER:
                return new JWPlayerViewHolder(aInflater.inflate(R.layout.movie_detail_view_element_jw_player, parent, false));
            case VIEW_TYPE_HEAD:
                return new HeadViewHolder(aInflater.inflate(R.layout.movie_detail_view_element_head, parent, false));
            case VIEW_TYPE_IMAGE:
                return new ImageViewHolder(aInflater.inflate(R.layout.movie_detail_view_element_image, parent, false));
            case VIEW_TYPE_SHARE:
                return new ShareViewHolder(aInflater.inflate(R.layout.movie_detail_view_element_share, parent, false));
            case VIEW_TYPE_RATING:
                return new RatingViewHolder(aInflater.inflate(R.layout.movie_detail_view_element_rating, parent, false));
            case VIEW_TYPE_DESCRIPTION:
                return new DescriptionViewHolder(aInflater.inflate(R.layout.movie_detail_view_element_description, parent, false));
            case VIEW_TYPE_AD_TOP:
                return new AdViewHolder(aInflater.inflate(R.layout.movie_detail_view_element_ad, parent, false));
            case VIEW_TYPE_INFO:
                return new InfoViewHolder(aInflater.inflate(R.layout.movie_detail_view_element_info, parent, false));
            case VIEW_TYPE_AD_BOTTOM:
                return new AdViewHolder(aInflater.inflate(R.layout.movie_detail_view_element_ad, parent, false));
            case VIEW_TYPE_SEARCH:
                return new SearchViewHolder(aInflater.inflate(R.layout.movie_detail_view_element_search_edit, parent, false), this);
            case VIEW_TYPE_TOGGLE_FILTER:
                return new ToggleFilterViewHolder(aInflater.inflate(R.layout.movie_detail_view_element_toggle_filter, parent, false), this);
            case VIEW_TYPE_FUTURE_RELEASE:
                return new FutureReleaseViewHolder(aInflater.inflate(R.layout.movie_detail_view_element_future_release, parent, false));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder aHolder, int aPosition) {
        // Binding is fully delegated to the holder. Each holder resets itself when it is handed a
        // row of a class it does not handle.
        DataRow aItem = getItemByPosition(aPosition);

        aHolder.update(aItem);
    }

    @Override
    public void onViewRecycled(BaseViewHolder holder) {
        // reset releases per-row state before reuse, such as pending image loads, the player's
        // video and ad views.
        holder.reset();
    }

    @Override
    public int getItemCount() {
        return aRowData.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // The watchlist observer is registered only when the list goes from empty to one entry, so
        // several RecyclerViews share one registration. The text scale check runs on every attach.
        if (aRecyclerViews.add(recyclerView)) {
            if (aRecyclerViews.size() == 1) {
                // The first attached RecyclerView

                if (aCinemaWatchlistObserver == null) {
                    aCinemaWatchlistObserver = new DataSetObserver() {
                        @Override
                        public void onChanged() {
                            // A watchlist change rebinds only the share row, so the remember
                            // button reflects whether the movie is on the watchlist.
                            updateRememberState();
                        }

                        @Override
                        public void onInvalidated() {
                            super.onChanged();
                        }
                    };
                }

                CinemaOverseer.addWatchItemsObserver(aCinemaWatchlistObserver);
            }
        }

        checkGlobalScale(recyclerView.getContext());
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        // When the last RecyclerView leaves, the observer is unregistered and dropped; the next
        // first attach creates and registers a new one.
        if (aRecyclerViews.remove(recyclerView)) {
            if (aRecyclerViews.size() == 0 && aCinemaWatchlistObserver != null) {
                CinemaOverseer.removeWatchItemObserver(aCinemaWatchlistObserver);

                aCinemaWatchlistObserver = null;
            }
        }
    }

    /**
     * Scans for the first share row and rebinds it. update adds at most one share row, so stopping
     * at the first match covers the list.
     */
    private void updateRememberState() {
        for (int i = 0; i < aRowData.size(); i++) {
            DataRow aRow = aRowData.get(i);

            if (aRow instanceof DataRowShare) {
                notifyItemChanged(i);

                break;
            }
        }
    }

    /**
     * Forwards the theater id only if the Activity implements ITheaterClickListener; other hosts
     * ignore theater taps.
     */
    private void onTheaterClicked(long aTheaterId) {
        if (aActivity instanceof ITheaterClickListener) {
            ((ITheaterClickListener) aActivity).onTheaterClicked(aTheaterId);
        }
    }

    @Override
    public void onViewDetachedFromWindow(BaseViewHolder holder) {
        // A search row scrolled off screen hides the soft keyboard; a player row goes to
        // background, which detaches its handler and marks it for re-attach on the next bind.
        if (holder instanceof MovieDetailRecyclerAdapter.SearchViewHolder) {
            SoftInputUtil.hideSoftKeyboardRecursive(((MovieDetailRecyclerAdapter.SearchViewHolder) holder).itemView);
        }

        else if (holder instanceof MovieDetailRecyclerAdapter.JWPlayerViewHolder) {
            ((MovieDetailRecyclerAdapter.JWPlayerViewHolder) holder).toBackground();
        }

        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onViewAttachedToWindow(BaseViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        // The walk starts at the RecyclerView's parent, so the RecyclerView itself is not tagged;
        // if no CinemaDetailViewNG is found, every ancestor up to the root is tagged. updateSelf
        // then rebinds the player with its stored row, re-attaching it after a detach.
        if (holder instanceof JWPlayerViewHolder) {
            // Tag the JW Player handler onto the parents of every attached RecyclerView,
            // up to and including the enclosing CinemaDetailViewNG.
            for (RecyclerView aRecycler : aRecyclerViews) {
                View aView = aRecycler;

                while (aView != null && !(aView instanceof CinemaDetailViewNG)) {
                    // Walk up through the view hierachy until reaching the view we want to tag this handler with.
                    aView = aView.getParent() instanceof View ? (View) aView.getParent() : null;

                    // Each ancestor on the way, including the CinemaDetailViewNG itself, gets this
                    // holder's handler under the player-handler tag.
                    if (aView != null)
                        aView.setTag(R.id.tag_jw_player_handler, ((MovieDetailRecyclerAdapter.JWPlayerViewHolder) holder).aJWPlayerHandler);
                }
            }

            ((MovieDetailRecyclerAdapter.JWPlayerViewHolder) holder).updateSelf();
        }

        else if (holder instanceof SearchViewHolder) {
            // Make sure the EditText has the most recent checked search string set

            ((MovieDetailRecyclerAdapter.SearchViewHolder) holder).aViewEditText.setText(this.aStringSearch);
        }
    }

    /**
     * Trims the text and turns blank input into null, then rebuilds only when the value actually
     * changed. For example, "  ab " becomes "ab", and "   " becomes null. Because of this check, a
     * setText that repeats the current search, as onViewAttachedToWindow does, does not rebuild
     * the rows.
     */
    private void setSearchString(@Nullable String aSearchString) {
        if (aSearchString != null && !TextUtils.isEmpty(aSearchString.trim()))
            aSearchString = aSearchString.trim();
        else
            aSearchString = null;

        if (!TextUtils.equals(aSearchString, this.aStringSearch)) {
            this.aStringSearch = aSearchString;

            update(this.aMovie);
        }
    }

    private boolean areCinemaFiltersSetByUser() {
        // Filters count as set by the user when at least one of the location, date or cinema
        // filter types does not have all of its options selected.
        return !CinemaOverseer.areAllFilterSelectedByType(FilterType.LOCATION) ||
                !CinemaOverseer.areAllFilterSelectedByType(FilterType.DATE) ||
                !CinemaOverseer.areAllFilterSelectedByType(FilterType.CINEMA);
    }

    /**
     * Flips the filter toggle and rebuilds, but only while user filters exist; without them the
     * call changes nothing and the flag stays as it is.
     */
    private void toggleFilterEnabled() {
        if (areCinemaFiltersSetByUser()) {
            aCinemaFiltersEnabled = !aCinemaFiltersEnabled;

            update(aMovie);
        }
    }

    /**
     * Base for all row holders. update and reset do nothing by default, so a subclass overrides
     * only the steps it needs.
     */
    abstract static class BaseViewHolder extends RecyclerView.ViewHolder {
        BaseViewHolder(View itemView) {
            super(itemView);
        }

        void update(DataRow aData) {}
        void reset() {}
    }

    /**
     * Shows a location name. The inflated item view must itself be a TextView; otherwise
     * aViewTitle stays null and the row shows nothing.
     */
    private static class LocationViewHolder extends BaseViewHolder {
        private String aPinTitle;
        private TextView aViewTitle;

        LocationViewHolder(View itemView) {
            super(itemView);

            if (itemView instanceof TextView)
                aViewTitle = ((TextView) itemView);
        }

        @Override
        void reset() {
            if (aViewTitle != null)
                aViewTitle.setText(null);

            aPinTitle = null;
        }

        @Override
        void update(DataRow aData) {
            if (!(aData instanceof DataRowTheaterElement)) {
                reset();
                return;
            }

            final Object aItem = ((DataRowTheaterElement) aData).item;

            if (!(aItem instanceof Movie.Loc)) {
                reset();
                return;
            }

            // aPinTitle caches the text last set, so rebinding with the same name skips setText.
            if (aViewTitle != null && !TextUtils.equals(aPinTitle, ((Movie.Loc) aItem).name)) {
                aViewTitle.setText(aPinTitle = ((Movie.Loc) aItem).name);
            }
        }
    }

    /**
     * Shows a cinema title and reports taps on it. The tap handler reads the Movie.Cin from the
     * item view's tag, which update sets and reset clears, so a reset row ignores taps.
     */
    private static class TheaterViewHolder extends BaseViewHolder {
        private final TextView aViewTheater;
        private String aPinTheater;
        private final MovieDetailRecyclerAdapter aAdapter;

        TheaterViewHolder(View itemView, MovieDetailRecyclerAdapter aAdapter) {
            super(itemView);

            if (itemView instanceof TextView) {
                aViewTheater = ((TextView) itemView);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getTag() instanceof Movie.Cin && TheaterViewHolder.this.aAdapter != null)
                            TheaterViewHolder.this.aAdapter.onTheaterClicked(((Movie.Cin) v.getTag()).getTheaterId());
                    }
                });
            }
            else {
                aViewTheater = null;
            }

            this.aAdapter = aAdapter;
        }

        @Override
        void reset() {
            if (aViewTheater != null)
                aViewTheater.setText(null);

            this.itemView.setTag(null);

            aPinTheater = null;
        }

        @Override
        void update(DataRow aData) {
            if (!(aData instanceof DataRowTheaterElement)) {
                reset();
                return;
            }

            final Object aItem = ((DataRowTheaterElement) aData).item;

            if (!(aItem instanceof Movie.Cin)) {
                reset();
                return;
            }

            // The title is fetched through getTitle and written only when it differs from the
            // cached aPinTheater.
            if (aViewTheater != null && !TextUtils.equals(aPinTheater, ((Movie.Cin) aItem).getTitle())) {
                aViewTheater.setText((aPinTheater = ((Movie.Cin) aItem).getTitle()));
            }

            this.itemView.setTag(aItem);
        }
    }

    /**
     * Shows one play: a date line and one inflated child per showing with its time, OV and 3D
     * markers. aPinPlay and aPinShowings hold what is currently drawn, so unchanged data is not
     * redrawn.
     */
    private static class ShowingViewHolder extends BaseViewHolder {
        private String aPinPlay;
        private TextView aViewDate;
        private ViewGroup aViewContainerShowing;
        private Movie.Showing[] aPinShowings;

        ShowingViewHolder(View itemView) {
            super(itemView);

            aViewDate = ((TextView) itemView.findViewById(R.id.date));
            aViewContainerShowing = ((ViewGroup) itemView.findViewById(R.id.show_info_container));
        }

        @Override
        void update(DataRow aData) {
            if (!(aData instanceof DataRowTheaterElement)) {
                reset();
                return;
            }

            final Object aItem = ((DataRowTheaterElement) aData).item;

            if (!(aItem instanceof Movie.Play)) {
                reset();
                return;
            }

            // The date string is built once to compare with the pin and again to set it when it
            // differs.
            if (aViewDate != null && !TextUtils.equals(aPinPlay, ((Movie.Play) aItem).getDateString(itemView.getContext())))
                aViewDate.setText(aPinPlay = ((Movie.Play) aItem).getDateString(itemView.getContext()));

            // Children are rebuilt only when the showings differ element by element from the
            // pinned array. After reset the pin is null, so the first bind always inflates.
            if (aViewContainerShowing != null && !Arrays.equals(((Movie.Play) aItem).shows.toArray(), aPinShowings)) {
                if (aViewContainerShowing.getChildCount() > 0)
                    aViewContainerShowing.removeAllViews();

                View aShow;
                LayoutInflater aInflater = LayoutInflater.from(this.itemView.getContext());
                for (Movie.Showing aShowing : ((Movie.Play) aItem).shows) {
                    aShow = aInflater.inflate(R.layout.item_movie_detail_showing_info, aViewContainerShowing, false);

                    final View aViewTime = aShow.findViewById(R.id.time);
                    if (aViewTime instanceof TextView)
                        ((TextView) aViewTime).setText(aShowing.getTimeStringFormatted());

                    final View aViewOV = aShow.findViewById(R.id.image_is_ov);
                    if (aViewOV != null)
                        aViewOV.setVisibility(aShowing.isOV ? View.VISIBLE : View.GONE);

                    final View aViewIs3D = aShow.findViewById(R.id.image_is_3d);
                    if (aViewIs3D != null)
                        aViewIs3D.setVisibility(aShowing.is3D ? View.VISIBLE : View.GONE);

                    aViewContainerShowing.addView(aShow);
                }

                // A separate array is pinned, not the list itself, so later changes to the play's
                // shows list are still seen as a difference.
                aPinShowings = ((Movie.Play) aItem).shows.toArray(new Movie.Showing[((Movie.Play) aItem).shows.size()]);
            }
        }

        @Override
        void reset() {
            if (aViewDate != null)
                aViewDate.setText(null);

            if (aViewContainerShowing != null)
                aViewContainerShowing.removeAllViews();

            aPinPlay = null;
            aPinShowings = null;
        }
    }

    /**
     * Hosts the video player for a movie with an apaId. The holder registers itself as a
     * foreground listener when created; toBackground detaches the handler and sets
     * aComeFromBackground, and the next update re-attaches before refreshing the video.
     * toForeground does nothing, so resuming always goes through update.
     */
    private static class JWPlayerViewHolder extends BaseViewHolder implements IForegroundListener {
        // The underlying video reference
        private DataRowJWPlayer aData;

        JWPlayerViewHolder(View aView) {
            super(aView);

            aContainer = aView.findViewById(R.id.container_video);
            if (aContainer != null) {
                aPlayerView = (JWPlayerView) aContainer.findViewById(R.id.playerView);
                if (aPlayerView != null) {
                    // Each holder gets its own handler from the configuration helper, built on the
                    // item view's context cast to Activity and labelled "Cinema", and the same
                    // handler serves as the view's fullscreen handler.
                    aJWPlayerHandler = JWPlayerConfigurationAssistance.getHandlerInstance((Activity) aView.getContext(), aPlayerView, "Cinema");
                    aPlayerView.setFullscreenHandler(aJWPlayerHandler);
                }
            }

            AbstractApplication.addForegroundListener(this);
        }

        private View aContainer;
        private JWPlayerView aPlayerView;
        private JWPlayerConfigurationAssistance.MyJWPlayerHandler aJWPlayerHandler;

        @Override
        void update(DataRow aData) {
            // Rows that are not player rows, or have an empty apaId, reset the holder, which
            // flushes the handler.
            if (!(aData instanceof DataRowJWPlayer) || TextUtils.isEmpty(((DataRowJWPlayer) aData).aApaId)) {
                reset();
                return;
            }

            this.aData = ((DataRowJWPlayer) aData);

            if (aJWPlayerHandler != null) {
                // After a background phase the handler is re-attached once before the video is
                // refreshed, and the flag is cleared so later binds skip this step.
                if (aComeFromBackground) {
                    aJWPlayerHandler.onAttach();

                    aComeFromBackground = false;
                }

                aJWPlayerHandler.refreshVideo(this.aData.aApaId, this.aData.aTitle);
            }
        }

        /**
         * Rebinds with the stored row. After a reset that row is null, so the call simply resets
         * again.
         */
        void updateSelf() {
            update(this.aData);
        }

        @Override
        void reset() {
            this.aData = null;

            if (aJWPlayerHandler != null)
                aJWPlayerHandler.flush();
        }

        private boolean aComeFromBackground = false;

        /**
         * Called both when the app leaves the foreground and when the row is detached from the
         * window.
         */
        @Override
        public void toBackground() {
            aComeFromBackground = true;

            if (aJWPlayerHandler != null)
                aJWPlayerHandler.onDetach();
        }

        @Override
        public void toForeground() {
        }
    }

    /**
     * Shows the title block: the title, an overall rating image, a line with genre, country and
     * year, episodes, and four flag icons. The aPin fields cache the last values drawn so each
     * part is redrawn only when it changes.
     */
    private static class HeadViewHolder extends MovieViewHolder {
        private ColorSelectableImageItemView aViewColor;
        private TextView aViewTitle;
        private ImageView aViewRatingOverall;
        private TextView aViewExtras;
        private TextView aViewEpisodes;
        private View aViewIsNew;
        private View aViewIsTip;
        private View aViewIs3D;
        private View aViewIsOV;
        private View aViewContainerRating;
        private String aPinTitle;
        private int aPinRatingOverall;
        private int aPinGenre;
        private int aPinYear;
        private String aPinCountry;
        private String aPinEpisodes;

        HeadViewHolder(View aView) {
            super(aView);

            this.aViewColor = (ColorSelectableImageItemView) aView.findViewById(R.id.on_demand_detail_title_container);
            this.aViewTitle = (de.evlator.ui.TextView) aView.findViewById(R.id.text_title);
            this.aViewContainerRating = aView.findViewById(R.id.on_demand_detail_title_extra_container);
            this.aViewRatingOverall = (ImageView) aView.findViewById(R.id.image_rating_overall);
            this.aViewExtras = (de.evlator.ui.TextView) aView.findViewById(R.id.text_extras);
            this.aViewEpisodes = (de.evlator.ui.TextView) aView.findViewById(R.id.text_episodes);
            this.aViewIsNew = aView.findViewById(R.id.image_is_new);
            this.aViewIsTip = aView.findViewById(R.id.image_is_tip);
            this.aViewIs3D = aView.findViewById(R.id.image_is_3d);
            this.aViewIsOV = aView.findViewById(R.id.image_is_ov);
        }

        @Override
        void update(DataRow aData) {
            if (!(aData instanceof DataRowHead)) {
                reset();
                return;
            }

            aMovie = ((DataRowHead) aData).aMovie;

            aMovieId = aMovie.id;

            if (!Helper.equals(aPinTitle, aMovie.title)) {
                aViewTitle.setText(aPinTitle = aMovie.title);
                aViewTitle.setVisibility(aPinTitle != null ? View.VISIBLE : View.GONE);
            }

            // The rating image is redrawn when the rating changes or is not positive. Rating 3
            // sets image level 3 and shows the image; rating 0 sets level 0 and hides it.
            if (aPinRatingOverall != aMovie.rating || aMovie.rating <= 0) {
                aViewRatingOverall.setImageLevel(aPinRatingOverall = aMovie.rating);
                aViewRatingOverall.setVisibility(aMovie.rating > 0 ?
                        View.VISIBLE :
                        View.GONE);
            }

            // Builds the extras line as genre, then ", " and country, then " " and year, leaving
            // out empty parts and their separators. Genre G, country C and year 2010 give "G, C
            // 2010"; with no genre the line is "C 2010"; with only a year it is "2010"; with
            // nothing the view is hidden.
            if (aPinYear != aMovie.year || !Helper.equals(aPinCountry, aMovie.country) || aPinGenre != aMovie.genreId) {
                final StringBuilder aExtras = new StringBuilder();

                String aTmp;
                aTmp = OnDemandOverseer.getGenreName(aMovie.genreId);
                if (aTmp != null && aTmp.length() > 0)
                    aExtras.append(aTmp);
                aPinGenre = aMovie.genreId;

                if (aMovie.country != null && aMovie.country.length() > 0) {
                    if (aExtras.length() > 0)
                        aExtras.append(", ");
                    aExtras.append(aMovie.country);
                }
                aPinCountry = aMovie.country;

                if (aMovie.year > 0) {
                    if (aExtras.length() > 0)
                        aExtras.append(" ");
                    aExtras.append(String.valueOf(aMovie.year));
                }
                aPinYear = aMovie.year;

                aViewExtras.setText(aExtras.toString());

                aViewExtras.setVisibility(aExtras.length() > 0 ?
                        View.VISIBLE :
                        View.GONE);
            }

            String aEpisodes = aMovie.getEpisodeString(); // get episodes string
            // A null episode string is always written again, which keeps the view hidden; a
            // non-null one is written only when it changes.
            if (!Helper.equals(aPinEpisodes, aEpisodes) || aEpisodes == null) {
                aViewEpisodes.setText(aPinEpisodes = aEpisodes);
                aViewEpisodes.setVisibility(aEpisodes == null ?
                        View.GONE :
                        View.VISIBLE);
            }

            aViewIsNew.setVisibility(aMovie.isNew ? View.VISIBLE : View.GONE);
            aViewIsTip.setVisibility(aMovie.isTip ? View.VISIBLE : View.GONE);
            aViewIs3D.setVisibility(aMovie.is3D ? View.VISIBLE : View.GONE);
            aViewIsOV.setVisibility(aMovie.isOV ? View.VISIBLE : View.GONE);

            // The rating container stays visible when there is a positive rating or at least one
            // of the new, tip, 3D or OV flags.
            boolean hasRating = aPinRatingOverall > 0 || aMovie.is3D || aMovie.isNew || aMovie.isOV || aMovie.isTip;
            aViewContainerRating.setVisibility(hasRating ?
                    View.VISIBLE :
                    View.GONE);
        }

        @Override
        void reset() {
            super.reset();

            this.aViewColor.setGenreColor((GenreColorHelper.getGenreColor(-1)));
            this.aViewTitle.setText((aPinTitle = null));
            this.aViewTitle.setVisibility(View.GONE);
            this.aViewRatingOverall.setImageLevel((aPinRatingOverall = 0));
            this.aViewRatingOverall.setVisibility(View.GONE);
            // The genre and year pins are set to -1 so the next update always rebuilds the extras
            // line, even for a movie with year 0.
            this.aPinGenre = -1;
            this.aPinYear = -1;
            this.aPinCountry = null;
            this.aViewExtras.setText(null);
            this.aViewExtras.setVisibility(View.GONE);
            this.aViewIs3D.setVisibility(View.GONE);
            this.aViewIsTip.setVisibility(View.GONE);
            this.aViewIsOV.setVisibility(View.GONE);
            this.aViewIsNew.setVisibility(View.GONE);
            this.aViewEpisodes.setText(aPinEpisodes = null);
            this.aViewEpisodes.setVisibility(View.GONE);
            this.aViewContainerRating.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the movie image asynchronously through an ImageTarget. aImageTarget is the current
     * load, and aImageLoading is set when a load starts and cleared by the target's callbacks or
     * by reset.
     */
    private static class ImageViewHolder extends BaseViewHolder {
        private String aImageUrl;
        private ScaleFitImageView aViewImage;
        private boolean aImageLoading;
        private ImageTarget aImageTarget;

        ImageViewHolder(View itemView) {
            super(itemView);

            this.aViewImage = ((ScaleFitImageView) itemView.findViewById(R.id.image));
        }

        @Override
        void update(DataRow aData) {
            if (!(aData instanceof DataRowImage)) {
                reset();
                return;
            }

            this.aImageUrl = ((DataRowImage) aData).aImageUrl;

            // A new target is needed when there is none or the current one is for another URL or
            // option; any old target is revoked first.
            if (aImageTarget == null || !aImageTarget.equals(this.aImageUrl, (short) -1)) {
                if (aImageTarget != null) {
                    aImageTarget.revoke();
                    aImageTarget = null;
                }
                // A load starts only when no earlier load is flagged as running and the URL is not
                // null.
                if (!aImageLoading && aImageUrl != null) {
                    aImageTarget = new ImageTarget(itemView.getContext(), this.aImageUrl, (short) -1);
                    aImageLoading = true;

                    aImageTarget.trigger();
                }
            }
        }

        @Override
        void reset() {
            super.reset();

            if (aImageTarget != null) {
                aImageTarget.revoke();
                aImageTarget = null;
            }

            aImageLoading = false;
        }

        private class ImageTarget extends AbstractImageTarget {
            ImageTarget(@NonNull Context aContext, @Nullable String aUrl, short aOption) {
                super(aContext, aUrl, null, aOption, 0, null);
            }

            @Override
            protected void onImageBitmap(@NonNull Bitmap aBitmap, boolean fromCache) {
                // Results from a target that is no longer current are ignored, so a late bitmap
                // cannot overwrite the image of a rebound row.
                if (ImageViewHolder.this.aImageTarget != this)
                    return;

                ImageViewHolder.this.aViewImage.setImageBitmap(aBitmap);
                ImageViewHolder.this.aImageLoading = false;
            }

            @Override
            protected void onRevokeBitmap() {
                // The same staleness check applies to revocation, so clearing an old target does
                // not blank the image of a newer load.
                if (ImageViewHolder.this.aImageTarget != this)
                    return;

                ImageViewHolder.this.aViewImage.setImageDrawable(null);
                ImageViewHolder.this.aImageLoading = false;
            }
        }
    }

    /**
     * Holds the remember and share buttons. The share button only carries the movie as its tag
     * here. The remember button flips watchlist membership for aMovieId through the activity's
     * session handler.
     */
    private static class ShareViewHolder extends MovieViewHolder {
        private View aViewContainerShare;
        private View aViewBtnRemember;
        private View aViewBtnShare;

        ShareViewHolder(View itemView) {
            super(itemView);

            aViewContainerShare = itemView.findViewById(R.id.on_demand_detail_container_share);

            aViewBtnRemember = aViewContainerShare.findViewById(R.id.btn_remember_on_demand);
            aViewBtnShare = aViewContainerShare.findViewById(R.id.btn_share_on_demand);

            aViewBtnRemember.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The new state is the opposite of the current membership, and the selection
                    // is then read back from CinemaOverseer; the watchlist observer also rebinds
                    // this row when the list changes.
                    if (itemView.getContext() instanceof AbstractActivity) {
                        ((AbstractActivity) itemView.getContext()).getSessionHandler().modifyCinemaWatchlist(aMovieId, !CinemaOverseer.hasWatchItemById(aMovieId), null);

                        aViewBtnRemember.setSelected(CinemaOverseer.hasWatchItemById(aMovieId));
                    }
                }
            });

            // From Lollipop on, the remember button's left compound drawable is replaced and given
            // 2 dp padding, but only when the button is the app's own TextView.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (aViewBtnRemember instanceof de.evlator.ui.TextView) {
                    ((de.evlator.ui.TextView) aViewBtnRemember).setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_remember_detail_lolli, 0, 0, 0);
                    ((de.evlator.ui.TextView) aViewBtnRemember).setCompoundDrawablePadding(MetricUtil.dpToPx(2, ((de.evlator.ui.TextView) aViewBtnRemember).getContext()));
                }
            }
        }

        @Override
        void update(DataRow aData) {
            if (!(aData instanceof DataRowShare)) {
                reset();

                return;
            }

            aMovie = ((DataRowShare) aData).aMovie;

            aMovieId = aMovie.id;

            aViewBtnShare.setTag(aMovie);

            // Selection comes from the current watchlist on every bind, which is how
            // updateRememberState refreshes this button.
            aViewBtnRemember.setSelected(CinemaOverseer.hasWatchItemById(aMovieId));
        }

        @Override
        void reset() {
            super.reset();

            aViewBtnShare.setTag(null);
            aViewBtnRemember.setSelected(false);
        }
    }

    /**
     * Shows four rating images whose drawable level is the rating value. The pins start at 0 and
     * reset writes 0, so a value of 0 after reset is not written again.
     */
    private static class RatingViewHolder extends MovieViewHolder {
        private ImageView aViewRatingLevel;
        private ImageView aViewRatingFun;
        private ImageView aViewRatingThrill;
        private ImageView aViewRatingAction;
        private int aPinRatingLevel;
        private int aPinRatingFun;
        private int aPinRatingThrill;
        private int aPinRatingAction;

        RatingViewHolder(View aView) {
            super(aView);

            this.aViewRatingLevel = ((ImageView) aView.findViewById(R.id.image_rating_level));
            this.aViewRatingFun = ((ImageView) aView.findViewById(R.id.image_rating_fun));
            this.aViewRatingThrill = ((ImageView) aView.findViewById(R.id.image_rating_thrill));
            this.aViewRatingAction = ((ImageView) aView.findViewById(R.id.image_rating_action));
        }

        @Override
        void update(DataRow aData) {
            if (!(aData instanceof DataRowRating)) {
                reset();

                return;
            }

            aMovie = ((DataRowRating) aData).aMovie;

            aMovieId = aMovie.id;

            if (aPinRatingLevel != aMovie.ratingLevel)
                aViewRatingLevel.setImageLevel((aPinRatingLevel = aMovie.ratingLevel));
            if (aPinRatingFun != aMovie.ratingFun)
                aViewRatingFun.setImageLevel((aPinRatingFun = aMovie.ratingFun));
            if (aPinRatingThrill != aMovie.ratingThrill)
                aViewRatingThrill.setImageLevel((aPinRatingThrill = aMovie.ratingThrill));
            if (aPinRatingAction != aMovie.ratingAction)
                aViewRatingAction.setImageLevel((aPinRatingAction = aMovie.ratingAction));
        }

        @Override
        void reset() {
            super.reset();

            this.aViewRatingLevel.setImageLevel((aPinRatingLevel = 0));
            this.aViewRatingFun.setImageLevel((aPinRatingFun = 0));
            this.aViewRatingThrill.setImageLevel((aPinRatingThrill = 0));
            this.aViewRatingAction.setImageLevel((aPinRatingAction = 0));
        }
    }

    /**
     * Shows the description text, collapsed by default. A tap toggles the collapsed state, and
     * LinkMovementMethod makes links in the text respond to taps.
     */
    private static class DescriptionViewHolder extends MovieViewHolder {
        private DetailTextViewNG aViewDescription;
        private String aPinDescription;

        DescriptionViewHolder(View itemView) {
            super(itemView);

            this.aViewDescription = (DetailTextViewNG) itemView.findViewById(R.id.text_description);
            this.aViewDescription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    aViewDescription.setCollapsed(!aViewDescription.isCollapsed());
                }
            });
            this.aViewDescription.setMovementMethod(LinkMovementMethod.getInstance());
        }

        @Override
        void update(DataRow aData) {
            if (!(aData instanceof DataRowDescription)) {
                reset();

                return;
            }

            // New text is always shown collapsed; rebinding the same text keeps whatever collapsed
            // state the user chose.
            if (!Helper.equals(aPinDescription, ((DataRowDescription) aData).aTextDescription)) {
                aViewDescription.setText((aPinDescription = ((DataRowDescription) aData).aTextDescription));
                aViewDescription.setCollapsed(true);
            }
        }

        @Override
        void reset() {
            super.reset();

            this.aViewDescription.setText((aPinDescription = null));
            this.aViewDescription.setCollapsed(true);
        }
    }

    /**
     * Places an ad view provided by the activity into the row. Footer rows ask for position 999
     * and header rows for 0; the ad is resumed on bind and paused on reset.
     */
    private static class AdViewHolder extends BaseViewHolder {
        private boolean aIsFooter;
        private ViewGroup aViewAdContainer;
        private View aAdView;

        AdViewHolder(View itemView) {
            super(itemView);

            this.aViewAdContainer = ((ViewGroup) itemView.findViewById(R.id.ad_container_pageitem_detail));
        }

        @Override
        void update(DataRow aData) {
            if (!(aData instanceof DataRowAd)) {
                reset();

                return;
            }

            this.aIsFooter = ((DataRowAd) aData).aIsFooter;

            // The container is emptied on every bind, so each bind places one freshly fetched ad
            // view.
            if (this.aViewAdContainer.getChildCount() > 0)
                this.aViewAdContainer.removeAllViews();

            if (itemView.getContext() instanceof AbstractTeleBaseActivity) {
                this.aAdView = ((AbstractTeleBaseActivity) itemView.getContext()).getAdView(this.aIsFooter ? 999 : 0, true, this.aIsFooter);
                if (aAdView != null) {
                    // The ad view may still sit in another container; a View can have only one
                    // parent, so it is taken out before addView.
                    if (aAdView.getParent() != null) {
                        ((ViewGroup) aAdView.getParent()).removeView(aAdView);
                    }

                    this.aViewAdContainer.addView(aAdView);

                    ListingAdsNG.resume(aAdView);
                }
            }
        }

        @Override
        void reset() {
            if (aAdView != null) {
                ListingAdsNG.pause(aAdView);
            }

            if (this.aViewAdContainer != null && this.aViewAdContainer.getChildCount() > 0)
                this.aViewAdContainer.removeAllViews();
        }
    }

    /**
     * Shows a table of original title, directors, actors and age rating, hiding each row whose
     * value is missing.
     */
    private static class InfoViewHolder extends MovieViewHolder {
        private View aViewOriginTitleRow;
        private View aViewDirectorRow;
        private View aViewActorsRow;
        private View aViewAgeRatingRow;
        private TextView aViewOriginTitleText;
        private TextView aViewDirectorText;
        private DetailTextViewNG aViewActorsText;
        private TextView aViewAgeRatingText;
        private String aPinOriginalTitle;
        private String aPinActors;
        private String aPinDirector;

        InfoViewHolder(View view) {
            super(view);

            this.aViewOriginTitleRow = view.findViewById(R.id.table_row_original_title);
            this.aViewDirectorRow = view.findViewById(R.id.table_row_director);
            this.aViewActorsRow = view.findViewById(R.id.table_row_actors);
            this.aViewAgeRatingRow = view.findViewById(R.id.table_row_age_rating);

            this.aViewOriginTitleText = (de.evlator.ui.TextView) aViewOriginTitleRow.findViewById(R.id.text_info_original_title);
            this.aViewDirectorText = (de.evlator.ui.TextView) aViewDirectorRow.findViewById(R.id.text_info_director);
            this.aViewActorsText = (DetailTextViewNG) aViewActorsRow.findViewById(R.id.text_info_actors);

            this.aViewActorsText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    aViewActorsText.setCollapsed(!aViewActorsText.isCollapsed());
                }
            });

            this.aViewAgeRatingText = (TextView) aViewAgeRatingRow.findViewById(R.id.text_info_age_rating);
        }

        @Override
        void update(DataRow aData) {
            if (!(aData instanceof DataRowInfo)) {
                reset();

                return;
            }

            aMovie = ((DataRowInfo) aData).aMovie;

            aMovieId = aMovie.id;

            // Rows are hidden based on null values only. A null value is always rewritten so the
            // row stays hidden; a non-null value is rewritten only when it changes.
            if (!Helper.equals(aPinOriginalTitle, aMovie.originalTitle) || aMovie.originalTitle == null) {
                aViewOriginTitleText.setText((aPinOriginalTitle = aMovie.originalTitle));
                aViewOriginTitleRow.setVisibility(aPinOriginalTitle != null ? View.VISIBLE : View.GONE);
            }

            if (!Helper.equals(aPinDirector, aMovie.directors) || aMovie.directors == null) {
                aViewDirectorText.setText((aPinDirector = aMovie.directors));
                aViewDirectorRow.setVisibility(aPinDirector != null ? View.VISIBLE : View.GONE);
            }

            if (!Helper.equals(aPinActors, aMovie.actors) || aMovie.actors == null) {
                aViewActorsText.setText((aPinActors = aMovie.actors));
                aViewActorsText.setCollapsed(true);
                aViewActorsText.setVisibility(aPinActors != null ? View.VISIBLE : View.GONE);
                aViewActorsRow.setVisibility(aPinActors != null ? View.VISIBLE : View.GONE);
            }

            // An age rating of -1 hides the row; any other value, including 0, is shown as plain
            // digits.
            if (aMovie.ageRating != -1) {
                aViewAgeRatingText.setText(String.valueOf(aMovie.ageRating));

                aViewAgeRatingRow.setVisibility(View.VISIBLE);
            }
            else {
                aViewAgeRatingRow.setVisibility(View.GONE);
            }
        }

        @Override
        void reset() {
            super.reset();

            aViewOriginTitleText.setText((aPinOriginalTitle = null));
            aViewOriginTitleRow.setVisibility(View.GONE);
            aViewDirectorText.setText((aPinDirector = null));
            aViewDirectorRow.setVisibility(View.GONE);
            aViewActorsText.setText((aPinActors = null));
            aViewActorsText.setCollapsed(true);
            aViewActorsRow.setVisibility(View.GONE);
            aViewAgeRatingText.setText(null);
            aViewAgeRatingRow.setVisibility(View.GONE);
        }
    }


    /**
     * Text field for the cinema search. The adapter's current search is set before the watcher is
     * added, so that first setText does not reach the watcher.
     */
    private static class SearchViewHolder extends BaseViewHolder {
        private EditText aViewEditText;
        private final MovieDetailRecyclerAdapter aAdapter;

        SearchViewHolder(View itemView, MovieDetailRecyclerAdapter aAdapter) {
            super(itemView);

            this.aViewEditText = (EditText) itemView.findViewById(R.id.search_edit);
            this.aAdapter = aAdapter;

            if (this.aAdapter != null) {
                // Init. with the most recent checked search string

                this.aViewEditText.setText(this.aAdapter.aStringSearch);

                this.aViewEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Input is trimmed and anything shorter than two characters becomes null.
                        // For example, " a " clears the search, while "ab" searches;
                        // setSearchString then rebuilds only if the value changed.
                        String aSearchString = s.toString().trim();

                        // Set to null if the search string is shorter than two chars.

                        aSearchString = aSearchString.length() < 2 ?
                                null :
                                aSearchString;

                        SearchViewHolder.this.aAdapter.setSearchString(aSearchString);
                    }
                });

            }
        }

        @Override
        void reset() {
            // Recycling this row hides the soft keyboard so it does not stay open for a field that
            // is gone.
            SoftInputUtil.hideSoftKeyboardRecursive(this.itemView);
        }
    }

    /**
     * Row that switches the cinema filters on or off. The label reflects the adapter's flag: when
     * filters are on it offers to turn them off, and the other way round.
     */
    private static class ToggleFilterViewHolder extends BaseViewHolder {
        private final MovieDetailRecyclerAdapter aAdapter;
        private TextView aViewText;

        ToggleFilterViewHolder(View itemView, MovieDetailRecyclerAdapter aAdapter) {
            super(itemView);

            if (itemView instanceof TextView)
                this.aViewText = ((TextView) itemView);

            this.aAdapter = aAdapter;

            if (this.aAdapter != null) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToggleFilterViewHolder.this.aAdapter.toggleFilterEnabled();

                        // update ignores its argument, so passing null just refreshes the label
                        // right after the toggle.
                        ToggleFilterViewHolder.this.update(null);
                    }
                });
            }
        }

        @Override
        void update(DataRow aData) {
            // Without a TextView item view or an adapter there is nothing to label, and the row
            // stays as inflated.
            if (aViewText == null || aAdapter == null)
                return;

            this.aViewText.setText (
                    this.aAdapter.aCinemaFiltersEnabled ?
                            "Filter deaktivieren" :
                            "Filter aktivieren"
            );
        }
    }

    /**
     * Shows the movie's release date string and clears the text when that string is empty.
     */
    private static class FutureReleaseViewHolder extends MovieViewHolder {
        private String aPinText;
        private TextView aViewText;

        FutureReleaseViewHolder(View itemView) {
            super(itemView);

            if (itemView instanceof TextView)
                this.aViewText = ((TextView) itemView);
        }

        @Override
        void update(DataRow aData) {
            if (!(aData instanceof DataRowFutureRelease)) {
                reset();
                return;
            }

            aMovie = ((DataRowFutureRelease) aData).aMovie;

            final String aStartAtStr = aMovie.getStartAtString();

            if (!TextUtils.isEmpty(aStartAtStr)) {
                // The text is written only when it differs from the cached aPinText.
                if (!TextUtils.equals(aStartAtStr, this.aPinText))
                    aViewText.setText((aPinText = aStartAtStr));
            }
            else {
                if (!TextUtils.isEmpty(aViewText.getText()))
                    aViewText.setText((aPinText = null));
            }
        }

        @Override
        void reset() {
            super.reset();

            if (this.aViewText != null)
                aViewText.setText((aPinText = null));
        }
    }

    abstract static class MovieViewHolder extends BaseViewHolder {
        Movie aMovie;
        long aMovieId;

        MovieViewHolder(View itemView) {
            super(itemView);
        }

        @CallSuper
        @Override
        void reset() {
            this.aMovie = null;
            this.aMovieId = 0;
        }
    }

    /**
     * type holds one of the VIEW_TYPE constants and defaults to -1 until a constructor or factory
     * sets it; getItemViewType returns it as is.
     */
    private abstract static class DataRow {
        int type = -1;
    }

    private static class DataRowFutureRelease extends DataRow {
        private Movie aMovie;

        DataRowFutureRelease() {
            super();

            this.type = VIEW_TYPE_FUTURE_RELEASE;
        }

        static DataRowFutureRelease createFrom(@NonNull Movie aMovie) {
            DataRowFutureRelease aData = new DataRowFutureRelease();

            aData.aMovie = aMovie;

            return aData;
        }
    }

    private static class DataRowSearch extends DataRow {
        DataRowSearch() {
            super();

            this.type = VIEW_TYPE_SEARCH;
        }
    }

    private static class DataRowToggleFilter extends DataRow {
        DataRowToggleFilter() {
            super();

            this.type = VIEW_TYPE_TOGGLE_FILTER;
        }
    }

    private static class DataRowInfo extends DataRow {
        private Movie aMovie;

        private DataRowInfo() {
            super();
        }

        static DataRowInfo createFrom(@NonNull Movie aMovie) {
            DataRowInfo aData = new DataRowInfo();

            aData.aMovie = aMovie;

            aData.type = VIEW_TYPE_INFO;

            return aData;
        }

        /**
         * Info data exists when directors, actors or original title is non-empty or an age rating
         * other than -1 is set.
         */
        static boolean hasDataFor(Movie aMovie) {
            return aMovie != null && (
                    !TextUtils.isEmpty(aMovie.directors) ||
                    !TextUtils.isEmpty(aMovie.actors) ||
                    !TextUtils.isEmpty(aMovie.originalTitle) ||
                    aMovie.ageRating != -1
            );
        }
    }

    /**
     * One class serves three row kinds: item holds a Movie.Loc, Movie.Cin or Movie.Play, and type
     * selects the matching holder. locId records the id of the location the row belongs to.
     */
    private static class DataRowTheaterElement extends DataRow {
        public Object item;
        long locId;

        private DataRowTheaterElement() {
            super();
        }

        static DataRowTheaterElement createFrom(Movie.Loc aLoc) {
            DataRowTheaterElement aData = new DataRowTheaterElement();

            aData.item = aLoc;

            aData.type = VIEW_TYPE_LOCATION;

            aData.locId = aLoc.id;

            return aData;
        }

        static DataRowTheaterElement createFrom(Movie.Cin aCinema, long aLocId) {
            DataRowTheaterElement aData = new DataRowTheaterElement();

            aData.item = aCinema;

            aData.type = VIEW_TYPE_CINEMA;

            aData.locId = aLocId;

            return aData;
        }

        static DataRowTheaterElement createFrom(Movie.Play aPlay, long aLocId) {
            DataRowTheaterElement aData = new DataRowTheaterElement();

            aData.item = aPlay;

            aData.type = VIEW_TYPE_SHOWING;

            aData.locId = aLocId;

            return aData;
        }
    }

    private static class DataRowAd extends DataRow {
        private boolean aIsFooter;

        private DataRowAd() {
            super();
        }

        /**
         * The flag picks both the view type and the ad position used later by AdViewHolder.
         */
        static DataRowAd createFrom(boolean aIsFooter) {
            DataRowAd aData = new DataRowAd();

            aData.aIsFooter = aIsFooter;

            aData.type = aIsFooter ?
                    VIEW_TYPE_AD_BOTTOM : VIEW_TYPE_AD_TOP;

            return aData;
        }
    }

    private static class DataRowDescription extends DataRow {
        private String aTextDescription;

        private DataRowDescription() {
            super();
        }

        static DataRowDescription createFrom(@NonNull @Size(min = 1) String aTextDescriptionLarge) {
            DataRowDescription aData = new DataRowDescription();

            aData.aTextDescription = aTextDescriptionLarge;

            aData.type = VIEW_TYPE_DESCRIPTION;

            return aData;
        }
    }

    private static class DataRowRating extends DataRow {
        private Movie aMovie;

        private DataRowRating() {
            super();
        }

        static DataRowRating createFrom(@NonNull Movie aMovie) {
            DataRowRating aData = new DataRowRating();

            aData.aMovie = aMovie;

            aData.type = VIEW_TYPE_RATING;

            return aData;
        }

        /**
         * A rating row is shown when at least one of the four sub-ratings is positive.
         */
        static boolean hasDataFor(Movie aMovie) {
            return aMovie != null && (
                    aMovie.ratingLevel > 0 ||
                            aMovie.ratingAction > 0 ||
                            aMovie.ratingFun > 0 ||
                            aMovie.ratingThrill > 0
            );
        }
    }

    private static class DataRowShare extends DataRow {
        private Movie aMovie;

        private DataRowShare() {
            super();
        }

        static DataRowShare createFrom(@NonNull Movie aMovie) {
            DataRowShare aData = new DataRowShare();

            aData.aMovie = aMovie;

            aData.type = VIEW_TYPE_SHARE;

            return aData;
        }
    }

    private static class DataRowImage extends DataRow {
        private String aImageUrl;

        private DataRowImage() {
            super();
        }

        /**
         * Copies the image URL and, when it starts with the plain http scheme, switches it to
         * https. replace changes every occurrence of that text, not only the leading one.
         */
        static DataRowImage createFrom(@NonNull Movie aMovie) {
            DataRowImage aData = new DataRowImage();

            aData.aImageUrl = aMovie.getImageUrl();

            if (!TextUtils.isEmpty(aData.aImageUrl) && aData.aImageUrl.startsWith("http://"))
                aData.aImageUrl = aData.aImageUrl.replace("http://", "https://");

            aData.type = VIEW_TYPE_IMAGE;

            return aData;
        }
    }

    private static class DataRowHead extends DataRow {
        private Movie aMovie;

        private DataRowHead() {
            super();
        }

        static DataRowHead createFrom(@NonNull Movie aMovie) {
            DataRowHead aData = new DataRowHead();

            aData.aMovie = aMovie;

            aData.type = VIEW_TYPE_HEAD;

            return aData;
        }
    }

    private static class DataRowJWPlayer extends DataRow {
        private String aApaId;
        private String aTitle;

        private DataRowJWPlayer() {
            super();
        }

        static DataRowJWPlayer createFrom(@NonNull Movie aMovie) {
            DataRowJWPlayer aData = new DataRowJWPlayer();

            aData.aApaId = aMovie.apaId;
            aData.aTitle = aMovie.title;

            aData.type = VIEW_TYPE_JW_PLAYER;

            return aData;
        }

        /**
         * A player row exists only for a movie with a non-empty apaId, matching the check in
         * JWPlayerViewHolder.update.
         */
        static boolean hasDataFor(@Nullable Movie aMovie) {
            return aMovie != null && !TextUtils.isEmpty(aMovie.apaId);
        }
    }
}
