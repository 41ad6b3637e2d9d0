/*
 * Feeds a RecyclerView with on-demand items and mixes in ad rows whose placements, heights and
 * views come from the hosting Activity, which is cast to IAdDistributor. setDataNG rebuilds the
 * shared aRowData list for a first load, a refresh of the current list or an appended page, then
 * reports the size difference to the RecyclerView; the query and binding methods read that same
 * list. Selection is kept as both an item id and an adapter position, so it can be resolved again
 * after the data changes. Item images are requested through an ImageHandlerNG adapter that is
 * registered on the first attach and unregistered on the last detach, and its results are
 * delivered to view holders on the main thread. Ad views are fetched from the IAdDistributor at
 * bind time, resumed when shown and paused when their holder is recycled.
 */
package de.evlator.klack.model.onDemand;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.onDemand.OnDemandItem;
import de.evlator.gong.model.onDemand.OnDemandOverseer;
import de.evlator.gong.model.session.ListingAdsNG;
import de.evlator.graphics.BitmapCache;
import de.evlator.klack.model.ImageHandlerNG;
import de.evlator.klack.ui.ColorSelectableImageItemView;
import de.evlator.klack.ui.GenreColorHelper;
import de.evlator.klack.ui.IAdDistributor;
import de.evlator.klack.ui.RowData;
import de.evlator.ui.GlobalTextScaleService;
import de.evlator.ui.TextView;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;
import de.jalvevia.R;

import java.util.ArrayList;

/**
 * Rows are either data rows (view type 1, holding an OnDemandItem) or ad rows (view type 2);
 * setDataNG puts a non-footer ad row in front of the data item whose index equals its
 * adPositioning, and appends the footer ad row after the data rows.
 */
public class OnDemandItemRecyclerAdapter extends RecyclerView.Adapter<OnDemandItemRecyclerAdapter.BaseViewHolder> {
    /**
     * Rendered rows in display order; only setDataNG and clearData change it, and it is never
     * null, so the size checks throughout need no null guard.
     */
    @NonNull
    private ArrayList<RowData> aRowData = new ArrayList<>();
    /**
     * RecyclerViews this adapter is attached to; its size decides when the image adapter is
     * registered and when it is torn down.
     */
    private ArrayList<RecyclerView> aRecyclerViews = new ArrayList<>();
    /**
     * Created lazily on the first attach and kept across detach and attach cycles; setData skips
     * the image request while it is null.
     */
    private ImageHandlerNG.ImageAdapter aImageAdapter;
    private int aSpanCount = 1;
    /**
     * Text scale last seen by checkGlobalScale; it is multiplied into the item row height when a
     * holder is inflated.
     */
    private float aGlobalScale = 1.0f;
    private OnDemandItemClickListener aItemClickListener;
    private OnDemandItemRememberClickListener aOnItemRememberClickListener;
    /**
     * Adapter index of the selected data row, counting ad rows, or NO_POSITION;
     * ItemViewHolder.setData compares it with its own adapter position.
     */
    private int aSelectedItemPosition = RecyclerView.NO_POSITION;
    /**
     * Id of the selected item, -1 for none; it is kept even when no row matches, so
     * refreshSelectedItem can resolve it later.
     */
    private long aSelectedItemId = -1L;
    /**
     * Host Activity, also used as the IAdDistributor that decides ad placements and heights and
     * supplies the ad views.
     */
    private Activity aActivity;

    public void setOnItemClickListener(OnDemandItemClickListener pListener) {
        aItemClickListener = pListener;
    }

    public void setOnItemRememberClickListener(OnDemandItemRememberClickListener pOnItemRememberClickListener) {
        aOnItemRememberClickListener = pOnItemRememberClickListener;
    }

    /**
     * Runs on every attach; when the text scale differs from the stored one, every current row is
     * rebound. The row height itself is applied in onCreateViewHolder.
     */
    private void checkGlobalScale(@NonNull Context pContext) {
        float scale = GlobalTextScaleService.getTextScale(pContext);
        if (scale != aGlobalScale) {
            aGlobalScale = scale;
            notifyItemRangeChanged(0, aRowData.size());
        }
    }

    /**
     * Runs the id lookup again against the current rows, e.g. after setDataNG moved or inserted
     * the selected item, so the stored position follows the id.
     */
    public void refreshSelectedItem() {
        setSelectedItem(aSelectedItemId);
    }

    /**
     * A null item clears the selection through the -1 sentinel.
     */
    public void setSelectedItem(OnDemandItem item) {
        setSelectedItem((item != null) ? item.id : -1L);
    }

    /**
     * Scans aRowData for the first data row with a matching id and skips ad rows, so the result is
     * an adapter index that counts ads. Example: rows d0, d1, ad, d2 and the id of d2 give
     * position 3. An id of -1 gives NO_POSITION.
     */
    public void setSelectedItem(long pItemId) {
        int position = RecyclerView.NO_POSITION;
        if (pItemId != -1) {
            int count = aRowData.size();
            for (int i = 0; i < count; i++) {
                RowData rowData = aRowData.get(i);
                if (!rowData.isAdRow && rowData.item != null && ((OnDemandItem) rowData.item).id == pItemId) {
                    position = i;
                    break;
                }
            }
        }
        // The old and new rows are both rebound, because setData derives the selected state from
        // aSelectedItemPosition. The id is always stored, so refreshSelectedItem finds an item
        // that is not in the list yet once it arrives.
        if (position != aSelectedItemPosition) {
            if (aSelectedItemPosition != RecyclerView.NO_POSITION) {
                notifyItemChanged(aSelectedItemPosition);
            }
            if (position != RecyclerView.NO_POSITION) {
                notifyItemChanged(position);
            }
            aSelectedItemPosition = position;
        }
        aSelectedItemId = pItemId;
    }

    public void setSpanCount(int pSpanCount) {
        if (aSpanCount != pSpanCount) {
            aSpanCount = pSpanCount;
        }
    }

    /**
     * Update modes for setDataNG; TYPES_NUM matches no branch there and leaves the list empty.
     */
    public enum UPDATE_TYPES {
        FIRST_REQUEST, ADD, UPDATE_CURRENT, TYPES_NUM;
    }

    /**
     * Builds the next row list for pType, stores it in aRowData and notifies the RecyclerView.
     * oldSize is read before any ad rows are stripped from aRowData, so the final notification
     * compares the full old row count with the full new one. A null or empty rawData clears the
     * list and returns early when rows existed; with an already empty list it falls through and
     * ends with no rows.
     */
    public void setDataNG(@Nullable ArrayList<OnDemandItem> rawData, UPDATE_TYPES pType) {
        final int oldSize = aRowData.size();
        ArrayList<RowData> newRowData = null;
        int adRowsAdded = 0;
        // Every ad row is recreated below, so the ads the distributor holds are cleared first.
        if (pType == UPDATE_TYPES.FIRST_REQUEST) {
            ((IAdDistributor) aActivity).clearAds();
            if (rawData == null || rawData.size() == 0) {
                if (aRowData.size() > 0) {
                    aRowData.clear();
                    notifyItemRangeRemoved(0, oldSize);
                    return;
                }
            }
            else {
                newRowData = new ArrayList<>();
                int lastPos = 0;

                // lastPos advances with i, so it equals the number of data rows already added, and
                // an ad for placement p lands directly before data item p. Example: five items
                // with an ad at placement 2 give d0, d1, ad(2), d2, d3, d4, footer(5).
                for (int i = 0, size = rawData.size(); i < size; i++, lastPos++) {
                    if (aActivity instanceof IAdDistributor && ((IAdDistributor) aActivity).hasAdViewAtPosition(lastPos, false)) {
                        RowData adRow = RowData.adRow(lastPos, false);
                        newRowData.add(adRow);
                        if (adRow != null) {
                            adRow.setMaxHeight(((IAdDistributor) aActivity).getMaxHeightOfPlacement(lastPos, false));
                        }
                    }

                    newRowData.add(RowData.dataRow(rawData.get(i)));
                }

                // The footer row gets placement rawData.size(), one past the last data index, and
                // is appended even when no inline ad was placed.
                RowData footerRow = RowData.adRow(lastPos, true);
                newRowData.add(footerRow);
                footerRow.setMaxHeight(((IAdDistributor) aActivity).getMaxHeightOfPlacement(lastPos, true));
            }
        }
        else if (pType == UPDATE_TYPES.UPDATE_CURRENT) {
            // In this mode an empty result also drops all ads the distributor holds before the
            // rows go.
            if (rawData == null || rawData.size() == 0) {
                ((IAdDistributor) aActivity).clearAds();
                if (aRowData.size() > 0) {
                    aRowData.clear();
                    notifyItemRangeRemoved(0, oldSize);
                    return;
                }
            }
            else {
                // Ad rows are pulled out so the remaining list holds data rows only; their RowData
                // objects stay in currentAdRows to be reinserted or released below.
                ArrayList<RowData> currentAdRows = getAdRows();
                if (currentAdRows != null) {
                    for (RowData row : currentAdRows) {
                        aRowData.remove(row);
                    }
                }
                // Holds the count of data rows left from the previous list; placements from this
                // value upward are checked for new ads below.
                int oldAdCountInList = aRowData.size();
                newRowData = new ArrayList<>();
                // RowData objects are reused for ids already shown and created for the rest, in
                // rawData order. An id that rawData repeats and that was already shown yields the
                // same RowData object twice.
                for (int i = 0, size = rawData.size(); i < size; i++) {
                    if (hasItem(rawData.get(i))) {
                        newRowData.add(getItemRowById(rawData.get(i).id));
                    }
                    else {
                        newRowData.add(RowData.dataRow(rawData.get(i)));
                    }
                }

                if (aActivity instanceof IAdDistributor) {
                    // wir haben jetzt alle items neu. Wenn in der neuen Liste HÖHER viele Positionen sind, dann müssen wir prüfen, ab wann wir werbeviews
                    // hinzufügen müssen
                    if (newRowData.size() > oldAdCountInList) {
                        // Only placements beyond the old data count are queried, and
                        // hasAdPositioning keeps a known placement from getting a second ad row.
                        // Example: 10 old data rows and 15 new ones check placements 10 to 14.
                        for (int i = oldAdCountInList, size = newRowData.size(); i < size; ++i) {
                            if (((IAdDistributor) aActivity).hasAdViewAtPosition(i, false) && !hasAdPositioning(currentAdRows, i)) {
                                // es gibt an dieser position nun neu eine werbeview
                                if (currentAdRows == null) {
                                    currentAdRows = new ArrayList<>();
                                }
                                RowData rowToAdd = RowData.adRow(i, false);
                                currentAdRows.add(rowToAdd);
                                // aber wir wollen noch die maximale Höhe wissen, des es der Werbung vorgibt. Und das als parameter kurz speichern
                                if (rowToAdd != null) {
                                    rowToAdd.setMaxHeight(((IAdDistributor) aActivity).getMaxHeightOfPlacement(i, false));
                                }
                            }
                        }
                    }
                    // wir haben jetzt alle werbe-rows, die wir mal vor dem update eingetragen hatten. Einige sind noch relevant (siehe oben)
                    // andere sind aber nun unnötig
                    if (currentAdRows != null && currentAdRows.size() > 0) {
                        ArrayList<RowData> deletedAdRows = new ArrayList<>();
                        // Each non-footer ad row whose placement is below the data row count (list
                        // size minus ads already inserted) is inserted at its placement plus the
                        // number of ads inserted before it. currentAdRows holds the old ad rows in
                        // list order, followed by the newly created ones.
                        for (RowData row : currentAdRows) {
                            // ist die positionierung noch innerhalb der liste, und nicht footer?
                            if (row.isAdRow && row.adPositioning < newRowData.size() - deletedAdRows.size() && !row.isFooter) {
                                // Example: six data rows and ads at 2 and 4 give A2 at index 2 and
                                // A4 at 4 + 1 = 5, i.e. d0, d1, A2, d2, d3, A4, d4, d5.
                                newRowData.add(row.adPositioning + deletedAdRows.size(), row);
                                adRowsAdded++;
                                deletedAdRows.add(row);
                            }
                            // andernfalls bleibt das ding übrig und kommt nicht in die liste, sondern wird im IAdDistributor gelöscht
                        }
                        // Inserted rows are removed from currentAdRows, so only footers and
                        // placements that no longer fit remain.
                        if (deletedAdRows.size() > 0) {
                            for (RowData row : deletedAdRows) {
                                currentAdRows.remove(row);
                            }
                        }
                        // A remaining footer gets the current last index as its placement and is
                        // appended; every other remaining ad is released in the distributor
                        // through removeAdView.
                        if (currentAdRows.size() > 0) {
                            for (RowData row : currentAdRows) {
                                if (row.isFooter) {
                                    row.adPositioning = newRowData.size() - 1;
                                    newRowData.add(row);
                                    adRowsAdded++;
                                }
                                else {
                                    ((IAdDistributor) aActivity).removeAdView(row.adPositioning, row.isFooter);
                                }
                            }
                        }
                    }

                    // A footer is created only when none was carried over: always when there are
                    // no inline ads, otherwise only if the data row count exceeds lastRow + 2,
                    // i.e. at least three data rows follow the last inline ad. Example: last
                    // inline ad at 4 and seven data rows give 6 < 7, so a footer is added; with
                    // six data rows it is not.
                    if (getFooterAd(newRowData) == null) {
                        int lastRow = getLastAdRowAdPositioning(newRowData);
                        if (lastRow != -1 && lastRow + 1 + 1 < newRowData.size() - adRowsAdded) {
                            RowData footerRow = RowData.adRow(newRowData.size() - 1, true);
                            newRowData.add(footerRow);
                            footerRow.setMaxHeight(((IAdDistributor) aActivity).getMaxHeightOfPlacement(newRowData.size() - 1, true));
                        }
                        else if (lastRow == -1) {
                            RowData footerRow = RowData.adRow(newRowData.size() - 1, true);
                            newRowData.add(footerRow);
                            footerRow.setMaxHeight(((IAdDistributor) aActivity).getMaxHeightOfPlacement(newRowData.size() - 1, true));
                        }
                    }
                }
            }
        }
        else if (pType == UPDATE_TYPES.ADD) {
            // Loading more with no new items empties the whole list instead of keeping the current
            // rows.
            if (rawData == null || rawData.size() == 0) {
                if (aRowData.size() > 0) {
                    aRowData.clear();
                    notifyItemRangeRemoved(0, oldSize);
                    return;
                }
            }
            else {
                // in dem fall bleibt die aktuelle liste stehen, und es werden items angehangen („load more“)
                // alle werbe-rows rauslöschen
                ArrayList<RowData> currentAdRows = getAdRows();
                if (currentAdRows != null) {
                    for (RowData row : currentAdRows) {
                        aRowData.remove(row);
                    }
                }
                // die liste holen, auf die wir arbeiten
                int oldAdCountInList = aRowData.size();
                // newRowData is the same object as aRowData, so data rows are appended in place
                // and the final assignment keeps the same list.
                newRowData = aRowData;

                // hasItem reads this same list, so an id is added only once, even if rawData
                // repeats it or it was already shown.
                for (int i = 0, size = rawData.size(); i < size; i++) {
                    if (!hasItem(rawData.get(i))) {
                        newRowData.add(RowData.dataRow(rawData.get(i)));
                    }
                }

                if (aActivity instanceof IAdDistributor) {
                    // wir haben jetzt alle items neu. Wenn in der neuen Liste HÖHER viele Positionen sind, dann müssen wir prüfen, ab wann wir werbeviews
                    // hinzufügen müssen
                    if (newRowData.size() > oldAdCountInList) {
                        for (int i = oldAdCountInList, size = newRowData.size(); i < size; ++i) {
                            if (((IAdDistributor) aActivity).hasAdViewAtPosition(i, false) && !hasAdPositioning(currentAdRows, i)) {
                                // es gibt an dieser position nun neu eine werbeview
                                if (currentAdRows == null) {
                                    currentAdRows = new ArrayList<>();
                                }
                                RowData rowToAdd = RowData.adRow(i, false);
                                currentAdRows.add(rowToAdd);
                                // aber wir wollen noch die maximale Höhe wissen, des es der Werbung vorgibt. Und das als parameter kurz speichern
                                if (rowToAdd != null) {
                                    rowToAdd.setMaxHeight(((IAdDistributor) aActivity).getMaxHeightOfPlacement(i, false));
                                }
                            }
                        }
                    }
                    // wir haben jetzt alle werbe-rows, die wir mal vor dem update eingetragen hatten. Einige sind noch relevant (siehe oben)
                    // andere sind aber nun unnötig
                    if (currentAdRows != null && currentAdRows.size() > 0) {
                        for (RowData row : currentAdRows) {
                            // A former footer is skipped here and put back at the end below. Rows
                            // that do not fit are dropped from the list without removeAdView.
                            if (row.isAdRow && row.adPositioning < newRowData.size() - adRowsAdded && !row.isFooter) {
                                // Same placement rule as for a refresh; the running adRowsAdded
                                // shifts the insertion index and is also subtracted from the size
                                // to give the data row count.
                                newRowData.add(row.adPositioning + adRowsAdded++, row);
                            }
                        }
                        // Former footers go to the end with their old placement value and are not
                        // counted in adRowsAdded.
                        for (RowData row : currentAdRows) {
                            if (row.isFooter) {
                                newRowData.add(row);
                            }
                        }
                    }
                }

                if (aActivity instanceof IAdDistributor) {
                    if (getFooterAd(newRowData) == null) {
                        int lastRow = getLastAdRowAdPositioning(newRowData);
                        // Same footer rule as for a refresh: with inline ads present, a new footer
                        // needs more than lastRow + 2 data rows.
                        if (lastRow != -1 && lastRow + 1 + 1 < newRowData.size() - adRowsAdded) {
                            RowData footerRow = RowData.adRow(newRowData.size() - 1, true);
                            newRowData.add(footerRow);
                            footerRow.setMaxHeight(((IAdDistributor) aActivity).getMaxHeightOfPlacement(newRowData.size() - 1, true));
                        }
                        else if (lastRow == -1) {
                            RowData footerRow = RowData.adRow(newRowData.size() - 1, true);
                            newRowData.add(footerRow);
                            footerRow.setMaxHeight(((IAdDistributor) aActivity).getMaxHeightOfPlacement(newRowData.size() - 1, true));
                        }
                    }
                }
            }
        }
        else {
            // TYPES_NUM, and a null pType, leave no rows.
            newRowData = null;
        }

        // A null result from any branch becomes an empty list, so aRowData never becomes null.
        final int newSize = (newRowData != null) ? newRowData.size() : 0;
        aRowData = (newRowData == null) ? new ArrayList<RowData>() : newRowData;

        if (newSize == 0 && oldSize > 0) {
            notifyItemRangeRemoved(0, oldSize);
        }
        else if (newSize > 0 && oldSize == 0) {
            notifyItemRangeInserted(0, newSize);
        }
        else {
            // When both sizes are non-zero, every position of the shorter list is reported as
            // changed, and the difference in length as inserted or removed.
            notifyItemRangeChanged(0, Math.min(oldSize, newSize));
            // Example: 8 old rows and 11 new ones report positions 0 to 7 as changed and 3 rows
            // inserted at position 8.
            if (newSize > oldSize) {
                notifyItemRangeInserted(oldSize, newSize - oldSize);
            }
            else if (oldSize > newSize) {
                notifyItemRangeRemoved(newSize, oldSize - newSize);
            }
        }
    }

    /**
     * True if any ad row in pRowData has the given placement; null or empty input gives false.
     */
    private boolean hasAdPositioning(@Nullable ArrayList<RowData> pRowData, int searchedPositioning) {
        if (pRowData != null && pRowData.size() > 0) {
            for (int i = 0, size = pRowData.size(); i < size; i++) {
                RowData row = pRowData.get(i);
                if (row.isAdRow && row.adPositioning == searchedPositioning)
                    return true;
            }
        }

        return false;
    }

    /**
     * Empties the rows and reports their removal; the ads held by the distributor and the
     * selection fields are left as they are.
     */
    public void clearData() {
        if (aRowData.size() > 0) {
            int size = aRowData.size();
            aRowData.clear();
            notifyItemRangeRemoved(0, size);
        }
    }

    /**
     * Counts ad rows, footer included; null gives 0.
     */
    private int getAdCountInList(ArrayList<RowData> pRowData) {
        int adCount = 0;

        if (pRowData != null && pRowData.size() > 0) {
            for (RowData row : pRowData) {
                if (row.isAdRow)
                    adCount += 1;
            }
        }

        return adCount;
    }

    /**
     * Collects ad rows, footer included, in list order and returns null rather than an empty list
     * when there are none; callers check for null.
     */
    @Nullable
    private ArrayList<RowData> getAdRows() {
        ArrayList<RowData> adRows = null;
        for (RowData row : aRowData) {
            if (row.isAdRow) {
                if (adRows == null) {
                    adRows = new ArrayList<>();
                }
                adRows.add(row);
            }
        }
        return adRows;
    }

    /**
     * Scans from the end, where setDataNG places the footer, and skips null entries; returns null
     * when there is no footer.
     */
    private RowData getFooterAd(@NonNull ArrayList<RowData> pRowData) {
        if (pRowData.size() > 0) {
            for (int i = pRowData.size() - 1; i >= 0; i--) {
                RowData row = pRowData.get(i);
                if (row != null && row.isAdRow && row.isFooter)
                    return row;
            }
        }

        return null;
    }

    /**
     * Placement of the last non-footer ad row in list order, or -1 when there is none; setDataNG
     * uses it to decide whether a new footer is added.
     */
    private int getLastAdRowAdPositioning(@NonNull ArrayList<RowData> pRowData) {
        int adRowPositioning = -1;
        for (RowData row : pRowData) {
            if (row.isAdRow && !row.isFooter) {
                adRowPositioning = row.adPositioning;
            }
        }
        return adRowPositioning;
    }

    /**
     * First data row with the given id, or null; setDataNG calls it only after hasItem found a
     * match.
     */
    @Nullable
    private RowData getItemRowById(long pId) {
        for (RowData row : aRowData) {
            if (!row.isAdRow && row.item != null && ((OnDemandItem) row.item).id == pId) {
                return row;
            }
        }
        return null;
    }

    private boolean hasItem(@NonNull OnDemandItem pItem) {
        return hasItem(pItem.id);
    }

    /**
     * Linear scan over data rows; ad rows and rows without an item never match.
     */
    public boolean hasItem(long pId) {
        for (RowData row : aRowData) {
            if (!row.isAdRow && row.item != null && ((OnDemandItem) row.item).id == pId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebinds every row, ad rows included, whatever pId is, so a change to any item becomes
     * visible.
     */
    public void modifyItemWithId(long pId) {
        if (aRowData.size() > 0) {
            notifyItemRangeChanged(0, aRowData.size());
        }
    }

    /**
     * True when any row exists, so a list that holds only ad rows also counts.
     */
    public boolean hasData() {
        return !aRowData.isEmpty();
    }

    /**
     * Items of the data rows in display order, without ads, in a new list on each call.
     */
    @NonNull
    public ArrayList<OnDemandItem> getRealData() {
        ArrayList<OnDemandItem> returnList = new ArrayList<>();
        for (RowData row : aRowData) {
            if (!row.isAdRow && row.item != null) {
                returnList.add((OnDemandItem) row.item);
            }
        }
        return returnList;
    }

    /**
     * Ids in the same order as getRealData.
     */
    public ArrayList<Long> getRealDataIds() {
        ArrayList<Long> returnList = new ArrayList<>();
        for (RowData row : aRowData) {
            if (!row.isAdRow && row.item != null) {
                returnList.add(((OnDemandItem) row.item).id);
            }
        }
        return returnList;
    }

    /**
     * 1 marks a data row and 2 an ad row; an index past the end gives -1, which onCreateViewHolder
     * has no case for.
     */
    @Override
    public int getItemViewType(int pPosition) {
        if (aRowData.size() > pPosition) {
            return aRowData.get(pPosition).isAdRow ? 2 : 1;
        }
        return -1;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
        case 1: {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.on_demand_item, parent, false);
            // The layout height from on_demand_item is multiplied by the current text scale, e.g.
            // 100 px at scale 1.5 becomes 150 px; this happens only when a holder is inflated.
            int height = (int) (view.getLayoutParams().height * aGlobalScale);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = height;
            return new ItemViewHolder(view);
        }

        case 2: {
            return new AdViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.on_demand_item_ad, parent, false));
        }
        }
        // Unknown view types get no holder.
        return null;
    }

    /**
     * Data rows bind their item. Ad rows fetch their view from the IAdDistributor by placement and
     * footer flag and pass the row's maxHeight to AdViewHolder.setAdView; they stay unbound when
     * the activity does not implement IAdDistributor.
     */
    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            // A position past the end binds null, which resets the holder.
            @Nullable OnDemandItem item = (aRowData.size() > position) ? (OnDemandItem) aRowData.get(position).item : null;
            ((ItemViewHolder) holder).setData(item);
        }
        else if (holder instanceof AdViewHolder && aActivity instanceof IAdDistributor) {
            ((AdViewHolder) holder).setAdView(
                    ((IAdDistributor) aActivity).getAdView(aRowData.get(position).adPositioning, true,
                            aRowData.get(position).isFooter), aRowData.get(position).maxHeight);
        }
    }

    /**
     * Clears the holder before reuse: item holders release their bitmap, and ad holders pause and
     * detach their ad view.
     */
    @Override
    public void onViewRecycled(BaseViewHolder holder) {
        holder.reset();
    }

    @Override
    public int getItemCount() {
        return aRowData.size();
    }

    /**
     * Number of data rows, i.e. getItemCount minus the ad rows.
     */
    public int getRealItemCount() {
        int count = 0;
        for (RowData row : aRowData) {
            if (!row.isAdRow) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView pRecyclerView) {
        super.onAttachedToRecyclerView(pRecyclerView);

        // ArrayList.add returns true here, so the image adapter is registered only when this is
        // the first attached RecyclerView; later ones share it.
        if (aRecyclerViews.add(pRecyclerView) && aRecyclerViews.size() == 1) {
            if (aImageAdapter == null) {
                aImageAdapter = new ImageAdapter();
            }
            ImageHandlerNG.getInstance(pRecyclerView.getContext()).registerAdapter(aImageAdapter);
        }

        // Each attach also reads the text scale again, which rebinds all rows if it changed.
        checkGlobalScale(pRecyclerView.getContext());
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView pRecyclerView) {
        super.onDetachedFromRecyclerView(pRecyclerView);

        // remove returns false for a RecyclerView that is not tracked; when the last one detaches,
        // the image adapter is cleared and unregistered but kept for the next attach.
        if (aRecyclerViews.remove(pRecyclerView) && aRecyclerViews.size() == 0 && aImageAdapter != null) {
            aImageAdapter.clear();
            ImageHandlerNG.getInstance(pRecyclerView.getContext()).unregisterAdapter(aImageAdapter);
        }
    }

    /**
     * Clicks are dropped while no listener is set.
     */
    private void onItemClicked(long pItemId) {
        if (aItemClickListener != null) {
            aItemClickListener.onDemandItemClicked(pItemId);
        }
    }

    private void onItemRememberClicked(long pItemId) {
        if (aOnItemRememberClickListener != null) {
            aOnItemRememberClickListener.onDemandItemRemember(pItemId);
        }
    }

    /**
     * A first request, and a refresh that empties the list, cast this activity to IAdDistributor
     * without an instanceof check, so on those paths it must implement that interface.
     */
    public OnDemandItemRecyclerAdapter(@NonNull Activity pActivity) {
        aActivity = pActivity;
    }

    public interface OnDemandItemClickListener {
        void onDemandItemClicked(long pItemId);
    }

    public interface OnDemandItemRememberClickListener {
        void onDemandItemRemember(long pItemId);
    }

    /**
     * Binds one OnDemandItem into the on_demand_item layout and receives its image asynchronously
     * through the ImageAdapter, with the holder itself as the request tag.
     */
    class ItemViewHolder extends BaseViewHolder {
        TextView aTitleView;
        TextView aInfoView;
        TextView aEpisodeView;

        ImageView aImageView;
        View aImageContainer;

        ColorSelectableImageItemView aColorContainer;
        ImageView aRatingImageView;

        View aBtnRememberView;
        ImageView aBtnRememberImage;

        Drawable aRememberDefault, aRememberActive;

        View aPlayIcon;

        /**
         * Id of the bound item, -1 after reset; both click listeners read it at click time, so
         * they follow rebinding without being recreated.
         */
        long aItemId;
        /**
         * URL of the image requested or shown last; onImageChanged ignores results for any other
         * URL.
         */
        String imageUrl;
        View aImageViewIsHDTV;
        View aImageViewIsTipp;
        View aImageViewIsNew;

        @SuppressLint("WrongViewCast")
        ItemViewHolder(@NonNull View pItemView) {
            super(pItemView);
            // The holder is stored as the view tag, so code that only holds the row view can get
            // back to it.
            pItemView.setTag(this);
            pItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClicked(aItemId);
                }
            });

            aTitleView = pItemView.findViewById(R.id.title);
            aInfoView = pItemView.findViewById(R.id.info);
            aEpisodeView = pItemView.findViewById(R.id.episode);
            aImageView = pItemView.findViewById(R.id.image);
            aImageContainer = pItemView.findViewById(R.id.image_container);
            aPlayIcon = pItemView.findViewById(R.id.play_icon);

            aColorContainer = pItemView.findViewById(R.id.color_container);
            aRatingImageView = pItemView.findViewById(R.id.image_rating_overall);

            aBtnRememberView = pItemView.findViewById(R.id.btn_remember_on_demand);
            aBtnRememberView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemRememberClicked(aItemId);
                }
            });
            aBtnRememberImage = ViewUtil.findViewByClass(aBtnRememberView, ImageView.class);

            aImageViewIsHDTV = pItemView.findViewById(R.id.image_is_hd);
            aImageViewIsNew = pItemView.findViewById(R.id.image_is_new);
            aImageViewIsTipp = pItemView.findViewById(R.id.image_is_tip);

            // Both remember drawables are loaded once per holder and swapped on bind rather than
            // loaded again.
            aRememberDefault = AppCompatResources.getDrawable(pItemView.getContext(),
                    R.drawable.ic_remember_on_demand_inactive_lolli);
            aRememberActive = AppCompatResources.getDrawable(pItemView.getContext(),
                    R.drawable.ic_remember_on_demand_active_lolli);
        }

        /**
         * Returns the holder to its empty look: texts cleared, image released to BitmapCache,
         * badges and play icon hidden, remember icon inactive and selection off. aImageContainer
         * and aPlayIcon are null-checked because the layout may not contain them.
         */
        @Override
        void reset() {
            aTitleView.setText(null);
            aInfoView.setText(null);
            aEpisodeView.setText(null);
            aEpisodeView.setVisibility(View.GONE);
            aItemId = -1;
            imageUrl = null;
            aColorContainer.setGenreColor(GenreColorHelper.COLOR_TRANSPARENT);
            if (aImageView.getDrawable() != null) {
                BitmapCache.release(aImageView.getDrawable());
                aImageView.setImageDrawable(null);
            }
            if (aImageContainer != null) {
                aImageContainer.setVisibility(View.INVISIBLE);
            }
            aRatingImageView.setImageLevel(4);
            aBtnRememberView.setTag(null);
            aBtnRememberImage.setImageDrawable(aRememberDefault);
            aImageViewIsHDTV.setVisibility(View.GONE);
            aImageViewIsTipp.setVisibility(View.GONE);
            aImageViewIsNew.setVisibility(View.GONE);
            if (aPlayIcon!=null)
                aPlayIcon.setVisibility(View.GONE);
            itemView.setSelected(false);
        }

        /**
         * Fills the row from pItem, or resets it for null. Texts are set only when they differ
         * from the shown ones, so rebinding the same item, as modifyItemWithId and
         * checkGlobalScale do for all rows, leaves unchanged views alone.
         */
        void setData(@Nullable OnDemandItem pItem) {
            if (pItem != null) {
                aItemId = pItem.id;
                int genreCategory = OnDemandOverseer.getGenreCategoryFromOnDemandGenre(pItem.genreId);

                aColorContainer.setGenreColor(GenreColorHelper.getGenreColor(genreCategory));
                if (!Helper.equals(aTitleView.getText().toString(), pItem.title)) {
                    aTitleView.setText(pItem.title);
                }
                String episode = pItem.getEpisodeString();
                // The episode line shows only for a non-empty string; when the text already
                // matches, the line keeps the VISIBLE state it got when that text was first
                // written.
                if (episode != null && episode.length() != 0) {
                    if (!Helper.equals(aEpisodeView.getText().toString(), episode)) {
                        aEpisodeView.setText(episode);
                        aEpisodeView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    aEpisodeView.setText(null);
                    aEpisodeView.setVisibility(View.GONE);
                }
                // The info line joins the genre name, the country after ", " and the year after a
                // space, each only when present; a genre and a year without a country give the
                // genre name, a space and the year. An empty result hides the line.
                StringBuilder infoBuilder = new StringBuilder();
                if (pItem.genreId != -1) {
                    String genreInfo = OnDemandOverseer.getGenreName(pItem.genreId);
                    if (genreInfo != null && genreInfo.length() > 0) {
                        infoBuilder.append(genreInfo);
                    }
                }
                if (Helper.ensureValidString(pItem.country)) {
                    if (infoBuilder.length() > 0) {
                        infoBuilder.append(", ");
                    }
                    infoBuilder.append(pItem.country);
                }
                if (pItem.year != -1) {
                    if (infoBuilder.length() > 0) {
                        infoBuilder.append(" ");
                    }
                    infoBuilder.append(pItem.year);
                }
                String newText = infoBuilder.toString();
                if (newText.length() > 0) {
                    if (!Helper.equals(aInfoView.getText().toString(), newText)) {
                        aInfoView.setText(newText);
                    }
                    aInfoView.setVisibility(View.VISIBLE);
                }
                else {
                    aInfoView.setText(null);
                    aInfoView.setVisibility(View.GONE);
                }

                // The image is replaced only when the URL changes, and the old drawable is
                // released to BitmapCache first; a null URL goes straight to onImageChanged
                // without a drawable.
                if (!Helper.equals(imageUrl, pItem.getImageUrl())) {
                    if (aImageView.getDrawable() != null) {
                        BitmapCache.release(aImageView.getDrawable());
                        aImageView.setImageDrawable(null);
                    }
                    imageUrl = pItem.getImageUrl();
                    if (imageUrl != null) {
                        if (aImageAdapter != null) {
                            aImageAdapter.getImage(imageUrl, this, false);
                        }
                    }
                    else {
                        onImageChanged(null, null);
                    }
                }
                if (aPlayIcon!=null)
                    aPlayIcon.setVisibility(TextUtils.isEmpty(pItem.apaId)?View.GONE:View.VISIBLE);
                aRatingImageView.setImageLevel(pItem.rating);
                aRatingImageView.setVisibility(pItem.rating > 0 ? View.VISIBLE : View.GONE);
                // The button tag carries the item id, and the icon state comes from the
                // OnDemandOverseer watch list, which is queried on every bind.
                aBtnRememberView.setTag(aItemId);
                aBtnRememberImage.setImageDrawable(
                        OnDemandOverseer.hasOnDemandWatchItemById(aItemId) ? aRememberActive : aRememberDefault);
                aImageViewIsHDTV.setVisibility(pItem.isHdTv?View.VISIBLE:View.GONE);
                aImageViewIsTipp.setVisibility(pItem.isTip?View.VISIBLE:View.GONE);
                aImageViewIsNew.setVisibility(pItem.isNew?View.VISIBLE:View.GONE);
                // Selected when this holder's adapter position equals aSelectedItemPosition;
                // setSelectedItem keeps both in step by rebinding the old and the new row.
                itemView.setSelected(aSelectedItemPosition == getAdapterPosition());
            }
            else {
                reset();
            }
        }

        /**
         * Applies a loaded image; it may be called from any thread and posts itself to the view
         * when it is not on the main thread.
         */
        void onImageChanged(@Nullable final String pUrl, @Nullable final Drawable pDrawable) {
            if (aImageView != null) {
                if (aImageView.getContext().getMainLooper().getThread() != Thread.currentThread()) {
                    aImageView.post(new Runnable() {
                        @Override
                        public void run() {
                            onImageChanged(pUrl, pDrawable);
                        }
                    });
                }
                else {
                    // A result for a URL other than the current imageUrl is dropped, which covers
                    // a holder that was rebound to another item while its previous image was still
                    // loading.
                    if (Helper.equals(imageUrl, pUrl)) {
                        if (aImageView.getDrawable() != null) {
                            BitmapCache.release(aImageView.getDrawable());
                            aImageView.setImageDrawable(null);
                            aImageView.setAlpha(0);
                        }
                        // A drawable fades the container in over 500 ms on a decelerating curve;
                        // without a drawable the container stays invisible.
                        if (pDrawable != null) {
                            aImageView.setImageDrawable(pDrawable);
                            aImageView.setAlpha(1f);
                            if (aImageContainer != null) {
                                aImageContainer.setVisibility(View.VISIBLE);
                                Animation myFadeInAnimation = new AlphaAnimation(0, 1);
                                myFadeInAnimation.setInterpolator(new DecelerateInterpolator());
                                myFadeInAnimation.setDuration(500);
                                aImageContainer.setAnimation(myFadeInAnimation);
                                myFadeInAnimation.start();
                            }
                        }
                        else if (aImageContainer != null) {
                            aImageContainer.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Common holder type, so onViewRecycled can call reset on any row; the base reset does
     * nothing.
     */
    static class BaseViewHolder extends RecyclerView.ViewHolder {
        BaseViewHolder(View pItemView) {
            super(pItemView);
        }

        void reset() {
        }
    }

    /**
     * Hosts an ad view supplied by the IAdDistributor inside the on_demand_item_ad container.
     */
    static class AdViewHolder extends BaseViewHolder {
        private final int aDefaultHeight;

        AdViewHolder(View pItemView) {
            super(pItemView);
            pItemView.setTag(this);
            // Height from the inflated layout, used whenever an ad row has no positive maxHeight.
            aDefaultHeight = pItemView.getLayoutParams().height;
        }

        /**
         * Sizes the container and swaps in pView. A positive maxHeight is read as dp and
         * multiplied by the display density, e.g. 250 at density 2.0 gives 500 px; zero or less
         * restores the default height. Layout params are set again only when the height changes.
         */
        void setAdView(View pView, int maxHeight) {
            if (itemView instanceof ViewGroup) {
                ViewGroup mainItemView = (ViewGroup) itemView;
                ViewGroup.LayoutParams params = itemView.getLayoutParams();
                Resources res = itemView.getContext().getResources();

                int height = aDefaultHeight;
                if (maxHeight > 0)
                    height = (int) (res.getDisplayMetrics().density * maxHeight);
                boolean layoutParamsHaveToChange = false;
                if (params.height != height) {
                    params.height = height;
                    layoutParamsHaveToChange = true;
                }

                if (layoutParamsHaveToChange)
                    itemView.setLayoutParams(params);
                if (mainItemView.getChildCount() > 0) {
                    mainItemView.removeAllViewsInLayout();
                }
                if (pView != null) {
                    // An Android view can have only one parent, so pView is first taken out of any
                    // container that still holds it before it is added here.
                    if (pView.getParent() instanceof ViewGroup) {
                        ((ViewGroup) pView.getParent()).removeViewInLayout(pView);
                    }
                    mainItemView.addView(pView);

                    // Errors from ListingAdsNG.resume are printed and swallowed, so a failing ad
                    // does not stop the bind.
                    try {
                        ListingAdsNG.resume(pView);
                    }
                    catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        }

        /**
         * Pauses each child ad view before removing it, pairing with the resume in setAdView.
         */
        @Override
        void reset() {
            if (itemView instanceof ViewGroup) {
                ViewGroup mainItemView = (ViewGroup) itemView;
                // Werbe-Behandlung
                if (mainItemView.getChildCount() > 0) {
                    int adChildren = mainItemView.getChildCount();
                    for (int i = 0; i < adChildren; i++) {
                        ListingAdsNG.pause(mainItemView.getChildAt(i));
                    }
                    mainItemView.removeAllViewsInLayout();
                }
            }
        }
    }

    /**
     * Adds a 1 dp gap around item rows and none around ad rows.
     */
    public static class ItemDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Ad rows are recognised by the id of their root view, not by view type.
            final boolean isAd = view.getId() == R.id.bc_list_row_ad;
            if (!isAd) {
                float density = parent.getResources().getDisplayMetrics().density;
                // 1 dp in pixels, truncated: density 2.5 gives 2 px, density 0.75 gives 0 px.
                int size = (int) (1.f * density);

                outRect.set(0, 0, 0, size); // space to the bottom
                // Tablet layouts get the gap on all four sides; phone layouts get it at the bottom
                // and, except at adapter position 0, at the top.
                if (AbstractApplication.isTabletApp(parent.getContext())) {
                    outRect.left = size;
                    outRect.right = size;
                    outRect.top = size;
                }
                else {
                    RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
                    if (holder.getAdapterPosition() != 0) {
                        outRect.top = size;
                    }
                }
            }
        }
    }

    /**
     * Passes ImageHandlerNG results on to item holders, which setData passes as the request tag.
     */
    private class ImageAdapter extends ImageHandlerNG.ImageAdapter {
        /**
         * Handler on the main looper that delivers results to holders on the UI thread.
         */
        private Handler MyHandler = new Handler(Looper.getMainLooper());

        ImageAdapter() {
        }

        /**
         * Success and failure both go through put; a failure delivers a null drawable, so the
         * holder hides its image container.
         */
        @Override
        protected void onImageDone(@NonNull String pUrl, @Nullable Object pTag, @Nullable Drawable pDrawable) {
            put(pUrl, pTag, pDrawable);
        }

        @Override
        protected void onImageFailed(@NonNull String pUrl, @Nullable Object pTag, @Nullable String pSrc) {
            put(pUrl, pTag, null);
        }

        /**
         * Tags that are not an ItemViewHolder are ignored. Calls on the main thread are delivered
         * directly and others are posted, so onImageChanged normally runs on the UI thread without
         * posting again.
         */
        private void put(@NonNull final String pUrl, @Nullable Object pTag, @Nullable final Drawable pDrawable) {
            if (pTag instanceof ItemViewHolder) {
                final ItemViewHolder holder = (ItemViewHolder) pTag;
                if (MyHandler.getLooper().getThread() != Thread.currentThread()) {
                    MyHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            holder.onImageChanged(pUrl, pDrawable);
                        }
                    });
                }
                else {
                    holder.onImageChanged(pUrl, pDrawable);
                }
            }
        }

        /**
         * After the base clear it also asks BitmapCache to purge; this runs when the last
         * RecyclerView detaches.
         */
        @Override
        public void clear() {
            super.clear();
            BitmapCache.getInstance().purge(10000);
        }
    }

    /**
     * Rebinds every visible ad row, found through the holder stored as the view tag, so each one
     * fetches its current view from the IAdDistributor again. Only children laid out in pListView
     * are covered, and a null RecyclerView is ignored.
     */
    public void pokeAdItems(RecyclerView pListView) {
        if (pListView != null) {
            for (int i = 0; i < pListView.getChildCount(); i++) {
                View child = pListView.getChildAt(i);
                if (child != null) {
                    Object tag = child.getTag();
                    if (tag instanceof AdViewHolder) {
                        notifyItemChanged(((AdViewHolder) tag).getAdapterPosition());
                    }
                }
            }
        }
    }
}
