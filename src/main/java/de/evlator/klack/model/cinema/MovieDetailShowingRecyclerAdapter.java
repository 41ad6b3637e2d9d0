/*
 * Lists movie showing locations in a RecyclerView by turning each Movie.Loc into a DataRow that
 * carries a view type and the location id. setData rebuilds the row list and reports the change as
 * removed, inserted or changed ranges, and both binding and view type lookups read that list by
 * position. The row's view type picks the holder class, and only location rows put text on screen.
 * On attach, the adapter reads the global text scale from the RecyclerView's context and rebinds
 * all rows if it differs from the last scale seen.
 */
package de.evlator.klack.model.cinema;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.evlator.gong.model.cinema.Movie;
import de.evlator.ui.GlobalTextScaleService;
import de.jalvevia.R;

import java.util.ArrayList;

public class MovieDetailShowingRecyclerAdapter extends RecyclerView.Adapter<MovieDetailShowingRecyclerAdapter.BaseViewHolder> {
    private static final int VIEW_TYPE_LOCATION = 0;
    private static final int VIEW_TYPE_THEATER = 1;
    private static final int VIEW_TYPE_SHOWING = 2;
    private Activity aActivity;
    private OnTheaterClickListener aTheaterClickListener;
    /**
     * aItems keeps the array last passed to setData, while aRowData holds the rows that the
     * RecyclerView actually reads.
     */
    @NonNull
    private Movie.Loc aItems[] = Movie.Loc.EMPTY;
    @NonNull
    private ArrayList<DataRow> aRowData = new ArrayList<>();
    /**
     * RecyclerViews this adapter is attached to, in attach order; the attach and detach callbacks
     * add and remove them.
     */
    private ArrayList<RecyclerView> aRecyclerViews = new ArrayList<>();
    private int aSpanCount = 1;
    /**
     * Last text scale seen. It starts at 1, so the first attach rebinds only when the real scale
     * differs from 1.
     */
    private float aGlobalScale = 1;

    public interface OnTheaterClickListener {
        void onTheaterClicked(long id);
    }

    public MovieDetailShowingRecyclerAdapter(@NonNull Activity activity) {
        aActivity = activity;
    }

    public void setOnTheaterClickListener(OnTheaterClickListener listener) {
        aTheaterClickListener = listener;
    }

    private void checkGlobalScale(@NonNull Context context) {
        final float newScale = GlobalTextScaleService.getTextScale(context);
        // An unchanged scale costs nothing; a new one marks every row changed so the holders bind
        // again at the new size.
        if (newScale != aGlobalScale) {
            aGlobalScale = newScale;
            notifyItemRangeChanged(0, aRowData.size());
        }
    }

    /**
     * Only stores the count; no rows are notified.
     */
    public void setSpanCount(int spanCount) {
        if (aSpanCount != spanCount) {
            aSpanCount = spanCount;
        }
    }

    public void setData(@Nullable Movie.Loc[] items) {
        // Captured before any change so that the notifications below use the old row count.
        final int numOldItems = aRowData.size();
        ArrayList<DataRow> dataList = new ArrayList<>();
        aItems = items;
        // A null or empty array drops all rows at once, or does nothing if there were none.
        if ((items == null) || (items.length == 0)) {
            if (aRowData.size() > 0) {
                aRowData.clear();
                notifyItemRangeRemoved(0, numOldItems);
            }
        } else {
            // One location row per Loc, in array order.
            for (Movie.Loc loc : items) {
                dataList.add(DataRow.createFrom(loc));
            }
            final int numNewItems = dataList.size();

            // The new list replaces the old one before notifying, so the RecyclerView reads the
            // new count during the callbacks.
            aRowData = dataList;

            // The notification depends on the counts. Going from none to some inserts, and
            // otherwise the shared rows are reported changed and the rest inserted or removed. For
            // example, 3 old rows and 5 new ones report a change at 0..2 and an insert at 3..4.
            if ((numNewItems == 0) && (numOldItems > 0)) {
                notifyItemRangeRemoved(0, numOldItems);
            } else if ((numNewItems > 0) && (numOldItems == 0)) {
                notifyItemRangeInserted(0, numNewItems);
            } else {
                notifyItemRangeChanged(0, Math.min(numOldItems, numNewItems));
                if (numNewItems > numOldItems) {
                    notifyItemRangeInserted(numOldItems, numNewItems - numOldItems);
                } else if (numOldItems > numNewItems) {
                    notifyItemRangeRemoved(numNewItems, numOldItems - numNewItems);
                }
            }
        }
    }

    @Nullable
    private DataRow getItemByPosition(int position) {
        // Out-of-range positions return null; getItemViewType turns that into -1, and binding
        // passes it on to the holder.
        return (aRowData.size() > position)
                ? aRowData.get(position)
                : null;
    }

    @Override
    public int getItemViewType(int position) {
        DataRow row = getItemByPosition(position);
        return row != null ? row.type : -1;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Maps each row type constant to its layout and holder class; the theater and showing
        // holders bind nothing.
        switch (viewType) {
            case VIEW_TYPE_THEATER:
                return new TheaterViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.item_movie_detail_theater, parent, false));
            case VIEW_TYPE_LOCATION:
                return new LocationViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.item_movie_detail_location, parent, false));
            case VIEW_TYPE_SHOWING:
                return new ShowingViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.item_movie_detail_showing, parent, false));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // May pass null; each holder decides how to show a missing row.
        holder.update(getItemByPosition(position));
    }

    @Override
    public void onViewRecycled(BaseViewHolder holder) {
        // Clears a recycled holder's text so a reused view does not show an old location name
        // before it is bound again.
        holder.reset();
    }

    @Override
    public int getItemCount() {
        return aRowData.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (aRecyclerViews.add(recyclerView)) {
            final int num = aRecyclerViews.size();
        }
        // Runs on every attach, so a text scale changed while the list was detached is picked up
        // here.
        checkGlobalScale(recyclerView.getContext());
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (aRecyclerViews.remove(recyclerView)) {
            final int num = aRecyclerViews.size();
        }
    }


    static class BaseViewHolder extends RecyclerView.ViewHolder {

        BaseViewHolder(View itemView) {
            super(itemView);
        }

        void reset() {
        }

        void update(DataRow row) {
        }
    }

    private static class LocationViewHolder extends BaseViewHolder {
        TextView aTitle;

        LocationViewHolder(View itemView) {
            super(itemView);
            // The title is the layout's root view; if that root is not a TextView, aTitle stays
            // null and binding changes nothing.
            if (itemView instanceof TextView) {
                aTitle = (TextView) itemView;
            }
        }

        @Override
        void reset() {
            if (aTitle != null) {
                aTitle.setText(null);
            }
        }

        @Override
        void update(DataRow row) {
            // Rows that are missing or do not hold a Movie.Loc are shown blank.
            if ((row == null) || !(row.item instanceof Movie.Loc)) {
                reset();
            } else {
                if (aTitle != null) {
                    aTitle.setText(((Movie.Loc) row.item).name);
                }
            }
        }

    }
    private static class TheaterViewHolder extends BaseViewHolder {

        TheaterViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static class ShowingViewHolder extends BaseViewHolder {

        ShowingViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class ItemDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            final int pos = parent.getChildViewHolder(view).getAdapterPosition();
            // One density-independent pixel, truncated to whole pixels, as the bottom gap under
            // each row: density 2.0 gives 2 px and 1.5 gives 1 px.
            int spaceHeight = (int) (1 * parent.getResources().getDisplayMetrics().density);
            outRect.set(0, 0, 0, spaceHeight);
        }
    }

    private void onTheaterClicked(long id) {
    }

    /**
     * One list row: type selects the holder, item is the model object shown, and locId ties
     * theater and showing rows to the location they belong under.
     */
    private static class DataRow {
        long locId;
        int type = -1;
        public Object item;

        /**
         * A location row uses its own id as locId.
         */
        static DataRow createFrom(Movie.Loc movieLoc) {
            final DataRow row = new DataRow();
            row.item = movieLoc;
            row.type = VIEW_TYPE_LOCATION;
            row.locId = movieLoc.id;
            return row;
        }

        /**
         * Theater and showing rows take the parent location id from the caller.
         */
        static DataRow createFrom(Movie.Cin movieCin, long locId) {
            final DataRow row = new DataRow();
            row.item = movieCin;
            row.type = VIEW_TYPE_THEATER;
            row.locId = locId;
            return row;
        }

        static DataRow createFrom(Movie.Showing movieShowing, long locId) {
            final DataRow row = new DataRow();
            row.item = movieShowing;
            row.type = VIEW_TYPE_SHOWING;
            row.locId = locId;
            return row;
        }
    }
}
