/*
 * Builds the rows of an expandable, multi-column cinema filter list for a RecyclerView from the
 * filter data and selection state held in CinemaOverseer. For each of four groups (category, date,
 * location, cinema), createRowGroupForFilter turns a flat item list into a tree: a root
 * RowElementGroup holding an "all" row, optional RowElementSubGroup sections, and
 * RowElementChildren rows of at most aColumnCount ChildElement cells. updateData rebuilds these
 * trees when the overseer reports new data, flattens their expanded parts into aRows and notifies
 * the adapter of the difference. updateFilterMask only rebinds rows whose checkbox state may have
 * moved. Expansion is kept as combined ids in aExpandedGroups so it outlives rebuilds, and a
 * layout listener recomputes the column count and forces a full rebuild when the width changes.
 */
package de.evlator.klack.model.cinema;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.evlator.gong.model.cinema.CinemaCityHeader;
import de.evlator.gong.model.cinema.CinemaFilter;
import de.evlator.gong.model.cinema.CinemaOverseer;
import de.evlator.gong.model.cinema.Location;
import de.evlator.gong.model.cinema.Region;
import de.evlator.gong.model.onDemand.FilterBase;
import de.evlator.gong.model.onDemand.FilterType;
import de.evlator.gong.model.onDemand.IFilterSubGroup;
import de.evlator.ui.TextView;
import de.evlator.util.Helper;
import de.evlator.util.Log;
import de.jalvevia.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Registered as a CinemaOverseer data observer only while at least one RecyclerView is attached;
 * every adapter position maps to one entry of aRows.
 */
public class FilterItemRecyclerAdapter extends RecyclerView.Adapter<FilterItemRecyclerAdapter.BaseViewHolder> implements CinemaOverseer.CinemaDataObserver {

    private static final String TAG = "(Cinema)FilterItemRecyclerAdapter";


    /**
     * The index in this array is the group index used by aFilterMasks, aOriginalFilters and
     * aRowGroups and by the switch statements in updateFilterMask and updateData (0 category, 1
     * date, 2 location, 3 cinema), so the order must match them. The single name titles the group
     * row, and the plural is stored as the title of its "all" cell.
     */
    private static final Group[] aGroupItems = {
            new Group("Kategorie", "Kategorien"),
            new Group("Datum"),
            new Group("Ort", "Orte"),
            new Group("Kino", "Kinos")
    };

    /**
     * Last mask fetched from CinemaOverseer for each group index; updateFilterMask compares the
     * next fetch against it to decide which rows to rebind.
     */
    @NonNull
    private ArrayList<ArrayList<?>> aFilterMasks = new ArrayList<>(aGroupItems.length);
    /**
     * Item list each group was last built from; createRowGroupForFilter skips the rebuild when the
     * new list equals it, and calculateColumnCount replaces these with empty lists to force a
     * rebuild.
     */
    @NonNull
    private ArrayList<ArrayList<FilterBase>> aOriginalFilters = new ArrayList<>(aGroupItems.length);
    /**
     * Built root group per group index; slots stay null until createRowGroupForFilter fills them,
     * so every reader skips null entries.
     */
    @NonNull
    private ArrayList<RowElementGroup> aRowGroups = new ArrayList<>(aGroupItems.length);

    /**
     * Created on the first attach and reused afterwards; each layout change recomputes the column
     * count from the width of the view that changed.
     */
    @Nullable
    private View.OnLayoutChangeListener aLayoutChangeListener;

    /**
     * RecyclerViews this adapter is attached to; onGroupStateChanged looks up visible view holders
     * in the first one only.
     */
    @NonNull
    private ArrayList<RecyclerView> aRecyclerViews = new ArrayList<>(1);

    /**
     * Flattened visible rows in tree order: each root group, its direct children when it is
     * expanded, and the rows of each expanded sub group right after that sub group. Adapter
     * positions index into this list.
     */
    @NonNull
    private ArrayList<FilterElement> aRows = new ArrayList<FilterElement>();

    /**
     * Number of cells per RowElementChildren row, at least 1; rows are cut to this width when
     * built, so changing it requires rebuilding every group.
     */
    @Size(min = 1)
    private int aColumnCount = 1;

    /**
     * Combined ids of expanded root groups and sub groups. Combined ids depend only on filter type
     * and sub id, so the expansion state survives rebuilds of the row groups.
     */
    @NonNull
    private ArrayList<Long> aExpandedGroups = new ArrayList<>();

    /**
     * Display names of one filter group; when no plural is given, the single name serves as both.
     */
    private static class Group {
        String single;
        String plural;

        Group(@NonNull String aName) {
            this(aName, null);
        }

        Group(@NonNull String aSingle, @Nullable String aPlural) {
            this.single = aSingle;
            this.plural = (aPlural != null) ? aPlural : aSingle;
        }
    }

    /**
     * Base of every tree node; filterType and subType are packed into combinedFilterId, which is
     * used for lookups in aRows and aExpandedGroups. A root group and the rows directly beneath it
     * share one id (sub id -1), as do a sub group and its rows, so lookups rely on the group
     * preceding its rows in aRows.
     */
    abstract static class FilterElement {
        FilterType filterType;
        long combinedFilterId; // [valid flag 1 bit][filter type 31 bit][sub type 32 bit]
        int subType; // -1 = no sub group
        String title;

        private FilterElement() {}

        /**
         * Bit 63 is always set, the ordinal is masked to 31 bits and placed in bits 32 to 62, and
         * the sub group fills the low 32 bits. For ordinal 2 and sub group -1 the result is
         * 0x80000002FFFFFFFF, since -1 masked to 32 bits fills the whole low half.
         */
        static long getCombinedFilterId(FilterType aFilterType, int aSubGroup) {
            return ((long) 1) << 63
                    |
                    (((long) aFilterType.ordinal()) & 0x7FFFFFFF) << 32
                    |
                    ((long) aSubGroup) & 0xFFFFFFFFL;
        }

        /**
         * Keeps the upper 32 bits, shifts them down and masks off the flag bit to recover the
         * ordinal. An ordinal outside FilterType.values() throws, which is caught and reported as
         * FILTER_TYPE_NUM.
         */
        static FilterType getFilterTypeFromId(long aCombinedId) {
            try {
                return FilterType.values()[(int) ((aCombinedId & (((long) 0xFFFFFFFF)<< 32)) >> 32 & 0x7FFFFFFF)];
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return FilterType.FILTER_TYPE_NUM;
        }

        FilterType getFilterType() {
            return filterType;
        }

        int getSubType() {
            return subType;
        }

        /**
         * Returns the low 32 bits as an int when the flag bit is set, otherwise -1. For
         * 0x80000002FFFFFFFF the low half 0xFFFFFFFF is non-negative as a long and casts back to
         * -1, so a root group reads back as -1 either way.
         */
        static int getSubFilterFromId(long aCombinedId) {
            int returnValue = -1;
            long bitHelper = ((aCombinedId & (((long) 1) << 63)) != 0)
                    ? (aCombinedId & 0xFFFFFFFFL)
                    : (-1);

            if (bitHelper >= 0) {
                returnValue = (int) bitHelper;
            }

            return returnValue;
        }
    }

    /**
     * Expandable node whose associatedChildren hold, in display order, the rows shown once it is
     * expanded.
     */
    static class RowElementGroup extends FilterElement {
        ArrayList<FilterElement> associatedChildren = new ArrayList<>();
        /**
         * Refreshed from aExpandedGroups on each rebuild and flatten; the click handler and
         * binding read aExpandedGroups directly instead.
         */
        boolean isExpanded;

        private RowElementGroup () {
        }

        /**
         * Only negative sub ids are accepted here, and RowElementSubGroup requires non-negative
         * ones, which keeps root and section ids of the same filter type apart.
         */
        static RowElementGroup createRowElementGroup(FilterType aFilterType, int aSubFilter) {
            if (aSubFilter >= 0) {
                throw new IllegalArgumentException("Subfilter must < 0");
            }

            RowElementGroup newElement = new RowElementGroup();
            newElement.subType = aSubFilter;
            newElement.filterType = aFilterType;
            newElement.combinedFilterId = getCombinedFilterId(aFilterType, aSubFilter);
            return newElement;
        }
    }

    /**
     * Section inside a root group, such as a region of locations or a city of cinemas. Its rows
     * live in its own associatedChildren, and it needs a non-negative sub id taken from the header
     * item's id.
     */
    private static class RowElementSubGroup extends RowElementGroup {

        private RowElementSubGroup () {
        }

        static RowElementSubGroup createRowElementSubGroup(FilterType aFilterType, int aSubFilter) {
            if (aSubFilter < 0) {
                throw new IllegalArgumentException("Subfilter cannot < 0");
            }

            RowElementSubGroup newElement = new RowElementSubGroup();
            newElement.filterType = aFilterType;
            newElement.subType = aSubFilter;
            newElement.combinedFilterId = getCombinedFilterId(aFilterType, aSubFilter);
            return newElement;
        }

    }

    /**
     * One visible row of up to aColumnCount cells. Code that scans rows judges the row's role by
     * its first cell, children.get(0).isAllElement.
     */
    private static class RowElementChildren extends FilterElement {
        boolean isAllElement;
        @NonNull
        ArrayList<ChildElement> children = new ArrayList<>();

        private RowElementChildren() {}

        static RowElementChildren createRowElementChildren(FilterType aFilterType, int aSubFilter) {
            RowElementChildren newElement = new RowElementChildren();
            newElement.subType = aSubFilter;
            newElement.filterType = aFilterType;
            newElement.combinedFilterId = getCombinedFilterId(aFilterType, aSubFilter);
            newElement.isAllElement = false;
            return newElement;
        }

        static RowElementChildren createRowElementChildrenAll(FilterType aFilterType, int aSubFilter) {
            RowElementChildren newElement = new RowElementChildren();
            newElement.subType = aSubFilter;
            newElement.filterType = aFilterType;
            newElement.combinedFilterId = getCombinedFilterId(aFilterType, aSubFilter);
            newElement.isAllElement = true;
            return newElement;
        }

        /**
         * Appends a cell, optionally clearing the row first; no column limit is checked here, so
         * callers keep rows at aColumnCount.
         */
        void addChildElement(ChildElement aChildElement, boolean aClearBefore) {
            if (aClearBefore) {
                children.clear();
            }

            children.add(aChildElement);
        }
    }

    /**
     * One cell. An item cell holds one or more FilterBase entries that share a display name, so a
     * single checkbox covers all of them. An "all" cell holds no items. A placeholder holds null
     * items and only keeps the column grid aligned.
     */
    private static class ChildElement extends FilterElement {

        ArrayList<FilterBase> items;
        boolean isAllElement;
        boolean isPlaceholder;

        private ChildElement() {}

        /**
         * items stays null for "all" cells, so any code that reads items must first skip
         * isAllElement and isPlaceholder cells.
         */
        static ChildElement createChildElementAll(FilterType aFilterType, int aSubFilter, @NonNull String aText) {
            ChildElement newElement = new ChildElement();
            newElement.subType = aSubFilter;
            newElement.filterType = aFilterType;
            newElement.combinedFilterId = getCombinedFilterId(aFilterType, aSubFilter);
            newElement.isAllElement = true;
            newElement.title = aText;
            return newElement;
        }

        /**
         * The list starts with one entry; later entries with the same name in the same row are
         * appended through addAdditionalItem.
         */
        static ChildElement createChildElementItem(FilterType aFilterType, int aSubFilter, FilterBase aFilterBase) {
            ChildElement newElement = new ChildElement();
            newElement.subType = aSubFilter;
            newElement.filterType = aFilterType;
            newElement.combinedFilterId = getCombinedFilterId(aFilterType, aSubFilter);
            newElement.isAllElement = false;
            newElement.items = new ArrayList<>();
            newElement.items.add(aFilterBase);
            return newElement;
        }

        /**
         * Placeholders always get sub id -1, whatever section they pad.
         */
        static ChildElement createChildElementPlaceholder(FilterType aFilterType, int aSubFilter) {
            ChildElement newElement = new ChildElement();
            newElement.subType = aSubFilter;
            newElement.filterType = aFilterType;
            newElement.combinedFilterId = getCombinedFilterId(aFilterType, aSubFilter);
            newElement.isAllElement = false;
            newElement.items = null;
            newElement.isPlaceholder = true;
            return newElement;
        }

        /**
         * Only valid on item cells; items is null on "all" and placeholder cells.
         */
        void addAdditionalItem(FilterBase aFilterBase) {
            items.add(aFilterBase);
        }
    }

    /**
     * Gives each of the three per-group lists one slot per entry of aGroupItems, so later
     * set(index, ...) calls stay in range.
     */
    public FilterItemRecyclerAdapter() {
        super();

        //preset lists
        for (Group g : aGroupItems) {
            aOriginalFilters.add(new ArrayList<FilterBase>());
            aRowGroups.add(null); //don't use this index yet !
            aFilterMasks.add(new ArrayList());
        }
    }

    /**
     * Fetches each group's current mask from CinemaOverseer and compares it with the stored one.
     * When the sizes differ, the ids found in the larger list but not in the smaller are passed to
     * updateFilterMaskForFilterType so only the rows showing them change; for example, stored [a,
     * b] and new [a, b, c] yield [c]. When the sizes match but the contents differ, ids may have
     * been swapped, so every row is rebound once after the loop. The new mask is stored in both
     * cases, and a null mask leaves the stored one untouched.
     */
    private void updateFilterMask() {
        ArrayList<?> filterMask;
        boolean needToChange = false;
        for (int filterType = 0, filterTypesLength = aGroupItems.length; filterType < filterTypesLength; filterType++) {
            switch (filterType) {
                case 0: // category
                    filterMask = CinemaOverseer.getFilterMaskCategory();
                    break;
                case 1: // date
                    filterMask = CinemaOverseer.getFilterMaskDate();
                    break;
                case 2: // location
                    filterMask = CinemaOverseer.getFilterMaskLocation();
                    break;
                case 3: // cinema
                    filterMask = CinemaOverseer.getFilterMaskCinema();
                    break;
                default:
                    filterMask = null;
                    break;

            }

            if (filterMask == null) {
                continue;
            }

            // Comparing the arrays respects order, so a reordered mask counts as changed and takes
            // the same-size branch below.
            if (Arrays.equals(aFilterMasks.get(filterType).toArray(), filterMask.toArray())) {
                //nothing changed, skip
                continue;
            }

            //update filter mask and notify if changed
            if (aFilterMasks.get(filterType).size() != filterMask.size()) {
                //the mask changed by element basis,

                //compare array with greater size, so one of the arrays is smaller and iterate through longer array to check for
                //elements not in smaller array
                ArrayList<Object> smallUpdateArray = (aFilterMasks.get(filterType).size() > filterMask.size()) ? (ArrayList<Object>) filterMask : (ArrayList<Object>) aFilterMasks.get(filterType);
                ArrayList<Object> largeUpdateArray = (aFilterMasks.get(filterType).size() < filterMask.size()) ? (ArrayList<Object>) filterMask : (ArrayList<Object>) aFilterMasks.get(filterType);
                ArrayList<Object> differentElements = new ArrayList<>();

                for (Object id : largeUpdateArray) {
                    if (!smallUpdateArray.contains(id)) {
                        differentElements.add(id);
                    }
                }

                if (differentElements.size() > 0) {
                    updateFilterMaskForFilterType(filterType, differentElements);
                }

            } else {
                //size has not changed, this means the old array and the new array may have interchanged elements.
                //we need the whole dataset for that
                needToChange = true; //need to make a complete refresh
            }

            //save mask
            aFilterMasks.set(filterType, filterMask);
        }

        // Rebinding the whole range makes every visible cell read its checkbox state from
        // CinemaOverseer again.
        if (needToChange) {
            notifyItemRangeChanged(0, aRows.size());
        }
    }

    /**
     * For each changed id, finds the rows of one group that need a rebind: the first "all" row,
     * the last "all" row met before the hit, and the row whose cell holds the id. Nothing happens
     * when the group is not built or not expanded, because then none of its cells are in aRows.
     * aFilterType here is the group index, not a FilterType.
     */
    private void updateFilterMaskForFilterType(int aFilterType, @NonNull ArrayList<Object> aIds) {
        for (Object id : aIds) {
            RowElementGroup associatedGroup = null;
            if (aRowGroups.size() > aFilterType) {
                associatedGroup = aRowGroups.get(aFilterType);
            }

            if (associatedGroup == null) {
                continue;
            }

            if (!aExpandedGroups.contains(associatedGroup.combinedFilterId)) {
                continue;
            }

            //updade the rows
            int start = -1;
            // start2 is overwritten on every later "all" row, so after the scan it marks the
            // nearest "all" row above the hit, or the last one of the group when no cell holds the
            // id.
            int start2 = -1;
            ChildElement start3 = null;
            RowElementChildren start4 = null;
            int start5 = -1;
            ChildElement hitElement = null;
            for (int i = 0, length = aRows.size(); i < length; i++) {
                if (aRows.get(i) != associatedGroup) {
                    continue;
                }

                // Walks forward from the group row and stops at the first row of another filter
                // type. Section rows share the filter type and are passed over by the instanceof
                // check below, so the scan covers every section of the group.
                for (int j = i + 1, length2 = aRows.size(); j < length2; j++) {
                    FilterElement element = aRows.get(j);
                    if (element.filterType != associatedGroup.filterType) {
                        //no longer our element
                        break;
                    }

                    if (element instanceof RowElementChildren) {
                        if (((RowElementChildren) element).children.size() > 0) {

                            // A row whose first cell is an "all" cell is the "all" row of the
                            // group or of a section.
                            if (((RowElementChildren) element).children.get(0).isAllElement) {
                                //hit first all element based on same group
                                if (start3 == null) {
                                    //first hit, "save" this all element
                                    start3 = ((RowElementChildren) element).children.get(0);
                                } else {
                                    //second all element row of the same group
                                    ChildElement newStop = ((RowElementChildren) element).children.get(0);
                                }
                                if (start4 == null) {
                                    start4 = (RowElementChildren) element;
                                }

                                if (start == -1) {
                                    start = j;
                                } else {
                                    start2 = j;
                                }
                            } else {
                                //this is a normal row, check if it has a element with aId included in the elementlist
                                boolean innerBreaker = false;
                                // Placeholders have null items, so they must be skipped before
                                // items is read.
                                for (ChildElement c : ((RowElementChildren) element).children) {
                                    if (c.isPlaceholder) {
                                        continue;
                                    }

                                    for (FilterBase f : c.items) {
                                        if (f.aId.equals(id)) {
                                            start5 = j;
                                            hitElement = c;
                                            innerBreaker = true;
                                            break;
                                        }
                                    }

                                    if (innerBreaker) {
                                        break;
                                    }
                                }

                                // Scanning stops at the first row holding the id, so an id present
                                // in several cells rebinds only the first of them.
                                if (innerBreaker) {
                                    break;
                                }
                            }
                        }
                    }
                }

                if (hitElement != null) {
                    break;
                }
            }

            // Both "all" rows are rebound even when no cell holds the id, since their checkbox
            // reflects several items rather than one id.
            if (start != -1) {
                notifyItemChanged(start);
            }

            if (start2 != -1) {
                notifyItemChanged(start2);
            }

            if (start5 != -1 && hitElement != null) {
                notifyItemChanged(start5);
            }
        }
    }

    /**
     * Collects the ids of every item cell in the section with sub id aSubType under the root group
     * of aFilterType; used to compute the checked state of that section's "all" cell. Returns an
     * empty list when no such section is built.
     */
    @NonNull
    private ArrayList<Object> getFilterIdsFromSubFilterGroup(FilterType aFilterType, int aSubType) {
        ArrayList<Object> array = new ArrayList<>();
        RowElementSubGroup subFilterGroup = null;
        // Root groups of the matching type are searched in index order, and the first section with
        // the sub id wins.
        for (RowElementGroup r : aRowGroups) {
            if (r == null) {
                continue;
            }

            if (r.filterType != aFilterType) {
                continue;
            }

            if (r.associatedChildren.size() > 0)
                for (FilterElement fe : r.associatedChildren) {
                    if (fe instanceof RowElementSubGroup && fe.subType == aSubType) {
                        subFilterGroup = (RowElementSubGroup) fe;
                        break;
                    }
                }

            if (subFilterGroup != null) {
                break;
            }
        }

        if (subFilterGroup == null) {
            return array;
        }

        // "All" cells and placeholders are skipped, and a merged cell contributes every one of its
        // ids.
        if (subFilterGroup.associatedChildren.size() > 0) {
            for (FilterElement fe : subFilterGroup.associatedChildren) {
                if (fe instanceof RowElementChildren && ((RowElementChildren) fe).children.size() > 0) {
                    for (ChildElement l : ((RowElementChildren) fe).children) {
                        if (l == null || l.isAllElement || l.isPlaceholder) {
                            continue;
                        }

                        for (FilterBase fb : l.items) {
                            array.add(fb.aId);
                        }
                    }
                }
            }
        }

        return array;
    }

    /**
     * Like getFilterIdsFromSubFilterGroup, but keeps only cells whose first item's selection in
     * CinemaOverseer equals aNewState. A kept cell adds all its ids, so a merged cell is judged by
     * its first entry.
     */
    @NonNull
    private ArrayList<Object> getFilterIdsFromSubFilterGroupWithState(FilterType aFilterType, int aSubType, boolean aNewState) {
        ArrayList<Object> array = new ArrayList<>();
        RowElementSubGroup subFilterGroup = null;
        for (RowElementGroup r : aRowGroups) {
            if (r == null) {
                continue;
            }

            if (r.filterType != aFilterType) {
                continue;
            }

            if (r.associatedChildren.size() > 0)
                for (FilterElement fe : r.associatedChildren) {
                    if (fe instanceof RowElementSubGroup && fe.subType == aSubType) {
                        subFilterGroup = (RowElementSubGroup) fe;
                        break;
                    }
                }

            if (subFilterGroup != null) {
                break;
            }
        }

        if (subFilterGroup == null) {
            return array;
        }

        if (subFilterGroup.associatedChildren.size() > 0) {
            for (FilterElement fe : subFilterGroup.associatedChildren) {
                if (fe instanceof RowElementChildren && ((RowElementChildren) fe).children.size() > 0) {
                    for (ChildElement l : ((RowElementChildren) fe).children) {
                        if (l == null || l.isAllElement || l.isPlaceholder) {
                            continue;
                        }

                        if (!(CinemaOverseer.isFilterSelected(l.items.get(0).aFilterType, l.items.get(0).aId) == aNewState)) {
                            continue;
                        }

                        for (FilterBase fb : l.items) {
                            array.add(fb.aId);
                        }
                    }
                }
            }
        }

        return array;
    }

    /**
     * this function only modifies the model, the view has to be adopted via update method
     *
     * @param aItems       new filters
     * @param aFilterType  the filter type listed in the filters
     * @param aFilterIndex the index from aGroupItems
     * @return true if changed, else false
     */
    private boolean createRowGroupForFilter(@NonNull ArrayList<FilterBase> aItems, @NonNull FilterType aFilterType, int aFilterIndex) {
        // Header items (IFilterSubGroup) open a new section; other items fill rows of aColumnCount
        // cells under the open section, or under the root group before any header. Example with 3
        // columns and items [R1, A, B, C, D, R2, E]: section R1 gets an "all" row plus rows [A, B,
        // C] and [D, ph, ph]; section R2 holds one distinct name, so it gets no "all" row, only
        // [E, ph, ph].
        final Group group = aGroupItems[aFilterIndex];
        final ArrayList<FilterBase> currentArray = aOriginalFilters.get(aFilterIndex);

        boolean returnState = false;
        // Lists that are equal element by element leave the stored group in place and return
        // false.
        if (currentArray.size() == aItems.size() && Arrays.equals(currentArray.toArray(), aItems.toArray())) {
        } else {
            returnState = true;

            //the array changed to a new state
            RowElementGroup rowGroup = RowElementGroup.createRowElementGroup(aFilterType, -1);
            // The title comes from aGroupItems and the expansion flag from aExpandedGroups, so a
            // rebuilt group keeps its current expansion state.
            rowGroup.title = group.single;
            rowGroup.isExpanded = aExpandedGroups.contains(rowGroup.combinedFilterId);
            //base generative case for every filter type
            rowGroup.associatedChildren.add(RowElementChildren.createRowElementChildrenAll(aFilterType, -1));
            ((RowElementChildren) rowGroup.associatedChildren.get(rowGroup.associatedChildren.size() -1)).addChildElement(ChildElement.createChildElementAll(aFilterType, -1, group.plural), false);

            // currentRow is the row being filled, currentSubGroup the open section (null until the
            // first header), and currentSubId its id, or -1 before any header.
            RowElementChildren currentRow = null;
            RowElementSubGroup currentSubGroup = null;
            int currentSubId = -1;
            for (FilterBase b : aItems) {
                if (b == null) {
                    continue;
                }

                if (b instanceof IFilterSubGroup) {
                    //this is a sub group
                    //before we overwrite currentSub group, add the currently elements to the current sub group
                    currentSubId = (Integer) b.getId();
                    // Before a new section starts, the unfinished row of the previous one is
                    // padded with placeholders so its cells keep the same width as full rows; with
                    // 3 columns, a row of one cell gets two placeholders. "All" rows are never
                    // padded.
                    if (currentRow != null && currentRow.children.size() > 0 && aColumnCount > 1 && !currentRow.children.get(0).isAllElement) {
                        if (currentRow.children.size() < aColumnCount) {
                            while (currentRow.children.size() % aColumnCount != 0) {
                                currentRow.addChildElement(ChildElement.createChildElementPlaceholder(aFilterType, -1), false);
                            }
                        }
                    }

                    // The header's id, cast to Integer, becomes the section's sub id, so it must
                    // be non-negative or createRowElementSubGroup throws.
                    currentSubGroup = RowElementSubGroup.createRowElementSubGroup(aFilterType, currentSubId);
                    rowGroup.associatedChildren.add(currentSubGroup);
                    // Only Region and CinemaCityHeader headers give the section a title.
                    if (b instanceof Region || b instanceof CinemaCityHeader) {
                        currentSubGroup.title = b.aName;
                    }

                    //add an all element to the sub group if it holds more than one item
                    if (countItemsForSubGroup((IFilterSubGroup) b, aItems) > 1) {
                        // A section with more than one distinct name gets its own "all" row; the
                        // cell's text is never displayed, because "all" cells show a fixed label
                        // when bound.
                        currentSubGroup.associatedChildren.add(RowElementChildren.createRowElementChildrenAll(aFilterType, currentSubId));
                        ((RowElementChildren) currentSubGroup.associatedChildren.get(currentSubGroup.associatedChildren.size() -1)).addChildElement(ChildElement.createChildElementAll(aFilterType, currentSubId, "Missing"), false);
                    }

                    // Clearing currentRow makes the next item start a fresh row inside the new
                    // section.
                    currentRow = null;
                    continue;
                }

                //found one item, lets add it
                if (currentRow == null || currentRow.children.size() >= aColumnCount) {
                    // A missing or full row is replaced by a new one in the open section, or in
                    // the root group while no header has appeared.
                    if (currentSubGroup != null) {
                        currentSubGroup.associatedChildren.add(RowElementChildren.createRowElementChildren(aFilterType, currentSubId));
                        currentRow = (RowElementChildren) currentSubGroup.associatedChildren.get(currentSubGroup.associatedChildren.size() -1);
                    } else {
                        rowGroup.associatedChildren.add(RowElementChildren.createRowElementChildren(aFilterType, -1));
                        currentRow = (RowElementChildren) rowGroup.associatedChildren.get(rowGroup.associatedChildren.size() -1);
                    }
                }

                //now check if this element has multiple filters that can be applied to the cell
                boolean found = false;
                // An item whose name equals a cell already in the current row joins that cell
                // instead of taking a new column. Only the current row is searched, so same-named
                // items that fall into different rows stay separate.
                if (currentRow.children.size() > 0) {
                    for (ChildElement c : currentRow.children) {
                        if (c.items == null) {
                            continue;
                        }

                        if (c.items.size() <= 0) {
                            continue;
                        }

                        if (TextUtils.equals(c.items.get(0).aName, b.aName)) {
                            c.addAdditionalItem(b);
                            found = true;
                            break;
                        }
                    }
                }

                if (!found) {
                    currentRow.addChildElement(ChildElement.createChildElementItem(aFilterType, currentSubId, b), false);
                }
            }

            // The last row gets the same placeholder padding once the loop ends.
            if (currentRow != null && currentRow.children.size() > 0 && !currentRow.children.get(0).isAllElement) {
                if (currentRow.children.size() < aColumnCount) {
                    while (currentRow.children.size() % aColumnCount != 0) {
                        currentRow.addChildElement(ChildElement.createChildElementPlaceholder(aFilterType, -1), false);
                    }
                }
            }

            //save mask and row group
            aOriginalFilters.set(aFilterIndex, aItems);
            // Items and group are stored together, so the next call with an equal list is a no-op.
            aRowGroups.set(aFilterIndex, rowGroup);
        }

        return returnState;
    }

    /**
     * Counts distinct consecutive names between aRef and the next header; for example, [R1, A, A,
     * B, R2] gives 2 for R1, since the repeated A counts once. aRef is found by reference, -1 is
     * returned when it is absent, and meeting aRef a second time with nothing counted in between
     * throws IllegalStateException.
     */
    private int countItemsForSubGroup(@NonNull IFilterSubGroup aRef, @NonNull ArrayList<FilterBase> aItems) {
        int count = -1;
        FilterBase lastHit = null;
        for (FilterBase b : aItems) {
            if (b == aRef) {
                if (count == 0) {
                    throw new IllegalStateException("Same item added multiple times in list!");
                }
                count = 0;
                continue;
            } else if (count < 0) {
                continue;
            }

            if (b instanceof IFilterSubGroup) {
                break;
            } else {
                if (lastHit == null || !TextUtils.equals(lastHit.aName, b.aName)) {
                    ++count;
                }

            }

            lastHit = b;
        }

        return count;
    }

    /**
     * Runs up to three stages in order: rebuild the row groups from CinemaOverseer's lists,
     * re-flatten aRows and notify, and compare the filter masks. A rebuild that changed any group
     * switches on the other two stages, so changed data always reaches both the rows and the
     * masks.
     */
    private void updateData(boolean createRowGroups, boolean updateFilterMasks, boolean updateData) {
        //on changed group elements, we need to update the mask
        if (createRowGroups) {
            boolean needToUpdateMask = false;
            for (int i = 0, length = aGroupItems.length; i < length; i++) {
                //update the filter array
                FilterType fType = FilterType.FILTER_TYPE_NUM;
                ArrayList<FilterBase> array = null;
                switch (i) {
                    case 0: //category
                        fType = FilterType.CATEGORY;
                        array = CinemaOverseer.getModifiableListByType(fType);
                        break;
                    case 1: //date
                        fType = FilterType.DATE;
                        array = CinemaOverseer.getModifiableListByType(fType);
                        break;
                    case 2: //location
                        fType = FilterType.LOCATION;
                        // Locations are sorted so each region's locations are adjacent, then a
                        // Region header is put before each run; Collections.sort sorts the
                        // returned list in place. A region id that CinemaOverseer cannot resolve
                        // gets no header, so its locations join the previous section, or the root
                        // group if they come first.
                        ArrayList<FilterBase> fbs = CinemaOverseer.getModifiableListByType(fType);
                        Collections.sort(fbs, new RegionComparator());

                        array = new ArrayList<>();
                        // Starting at -1 makes the first location open a header unless its region
                        // id is itself -1.
                        int currentRegionId = -1;
                        for (FilterBase b : fbs) {
                            int regionId = ((Location) b).getRegionId();
                            if (regionId != currentRegionId) {
                                //region has changed, current element is new region
                                Region r = CinemaOverseer.getRegionById(regionId);
                                if (r != null) {
                                    array.add(r);
                                }

                                currentRegionId = regionId;
                            }

                            array.add(b);
                        }
                        break;
                    case 3: //cinema
                        fType = FilterType.CINEMA;
                        // Cinemas are sorted by city, then a CinemaCityHeader is put before each
                        // run of equal location names; a null header leaves that run in the
                        // previous section.
                        fbs = CinemaOverseer.getModifiableListByType(fType);
                        Collections.sort(fbs, new CinemaComparator());
                        array = new ArrayList<>();

                        // Starting at null makes the first cinema open a header unless its
                        // location name is null too, since TextUtils.equals treats two nulls as
                        // equal.
                        String currentLocationName = null;
                        for (FilterBase b : fbs) {
                            String locationName = CinemaOverseer.getLocationNameById(((CinemaFilter) b).getLocationId());
                            if (!TextUtils.equals(locationName, currentLocationName)) {
                                //id changed to new city, add city description
                                CinemaCityHeader header = CinemaCityHeader.createCinemaCityHeaderNoThrow(locationName);
                                if (header != null) {
                                    array.add(header);
                                }

                                currentLocationName = locationName;
                            }

                            array.add(b);
                        }
                        break;
                    default:
                        fType = FilterType.FILTER_TYPE_NUM;
                        array = new ArrayList<>();
                        break;

                }

                // Each group is rebuilt regardless of the others, and the flag only records
                // whether any of them changed.
                if (fType != FilterType.FILTER_TYPE_NUM) {
                    //data has changed, indicate that we need to change mask
                    needToUpdateMask |= createRowGroupForFilter(array, fType, i);
                } else {
                    Log.e(TAG, "Found an unknown FilterType");
                }
            }

            if (needToUpdateMask) {
                updateFilterMasks = true;
                updateData = true;
            }
        }

        if (updateData) {
            //update row elements
            ArrayList<FilterElement> list = new ArrayList<>();
            // Collapsed groups contribute only their own row, and a sub group's rows follow it
            // directly, as onGroupStateChanged also inserts them.
            for (RowElementGroup r : aRowGroups) {
                if (r == null) {
                    continue;
                }
                list.add(r);
                r.isExpanded = aExpandedGroups.contains(r.combinedFilterId);
                if (r.isExpanded) {
                    for (FilterElement fe : r.associatedChildren) {
                        if (fe == null) {
                            continue;
                        }
                        list.add(fe);
                        if (fe instanceof RowElementSubGroup) {
                            ((RowElementSubGroup) fe).isExpanded = aExpandedGroups.contains(fe.combinedFilterId);
                            if (((RowElementSubGroup) fe).isExpanded) {
                                for (FilterElement l : ((RowElementSubGroup) fe).associatedChildren) {
                                    list.add(l);
                                }
                            }
                        }
                    }
                }

            }

            // Reconciles aRows with the new list by size, not content: the tail is trimmed or
            // appended with range notifications, then every position both lists share is replaced
            // and marked changed. For example, 10 old rows and 7 new ones remove positions 7 to 9
            // and then rebind positions 0 to 6.
            int old = aRows.size();
            if (list.size() == 0) {
                if (old > 0) {
                    aRows.clear();
                    notifyItemRangeRemoved(0, old);
                }
            } else if (old == 0 && list.size() > 0) {
                // The freshly built list itself becomes aRows here.
                aRows = list;
                notifyItemRangeInserted(0, list.size());
            } else {
                //smooth update, but update the whole dataset if needed
                int newSize = list.size();
                if (old != newSize) {
                    if (old > newSize) {
                        //remove everything above
                        while (aRows.size() > newSize) {
                            aRows.remove(aRows.size() - 1);
                        }

                        int difference = old - newSize;
                        if (difference > 1) {
                            notifyItemRangeRemoved(newSize, difference);
                        } else {
                            // After trimming, aRows.size() equals newSize, which is the position
                            // of the single removed row.
                            notifyItemRemoved(aRows.size());
                        }
                    } else if (newSize > old) {
                        //append rows
                        for (int index = old, length = newSize -1; index <= length; index++) {
                            // Copies list positions old through newSize - 1 onto the end of aRows.
                            aRows.add(index, list.get(index));
                        }

                        int difference = newSize - old;
                        if (difference > 1) {
                            notifyItemRangeInserted(old, difference);
                        } else {
                            notifyItemInserted(old);
                        }
                    }
                }

                //now update the current cells
                for (int index = 0, length = Math.min(old, newSize); index < length; index++) {
                    // Removing and re-adding at the same index swaps in the new element without
                    // changing the list size.
                    aRows.remove(index);
                    aRows.add(index, list.get(index));
                    notifyItemChanged(index);
                }
            }
        }

        // Masks are checked last so the rows they scan already match the new data.
        if (updateFilterMasks) {
            //update the current filter mask data
            updateFilterMask();
        }
    }

    /**
     * Two cinemas of the same city compare by name, ignoring case; otherwise they compare by
     * location name, ignoring case, with a missing or empty name first. Any item that is not a
     * CinemaFilter throws ClassCastException, so the sorted list must hold only CinemaFilter
     * items.
     */
    private class CinemaComparator implements Comparator<FilterBase> {
        @Override
        public int compare(FilterBase aLhs, FilterBase aRhs) {
            if (aLhs instanceof CinemaFilter && aRhs instanceof CinemaFilter) {
                CinemaFilter cLhs = (CinemaFilter) aLhs;
                int lhsId = cLhs.getLocationId();
                CinemaFilter cRhs = (CinemaFilter) aRhs;
                int rhsId = cRhs.getLocationId();

                if (CinemaOverseer.isSameCity(lhsId, rhsId)) {
                    return String.CASE_INSENSITIVE_ORDER.compare(aLhs.aName, aRhs.aName);
                } else {
                    //ask overseer which is first
                    String lhsName = CinemaOverseer.getLocationNameById(cLhs.getLocationId());
                    String rhsName = CinemaOverseer.getLocationNameById(cRhs.getLocationId());

                    if (TextUtils.isEmpty(lhsName)) {
                        if (TextUtils.isEmpty(rhsName)) {
                            return 0;
                        } else {
                            return -1;
                        }
                    } else {
                        if (TextUtils.isEmpty(rhsName)) {
                            return 1;
                        } else {
                            return String.CASE_INSENSITIVE_ORDER.compare(lhsName, rhsName);
                        }
                    }
                }

            } else {
                throw new ClassCastException("Incompatible Classes found.");
            }
        }
    }

    /**
     * Locations with different region ids compare by region name using case-sensitive compareTo,
     * with an unknown or unnamed region first. Within one region id they compare by location name,
     * ignoring case, with empty names first. Only Location items are accepted.
     */
    private class RegionComparator implements Comparator<FilterBase> {

        @Override
        public int compare(FilterBase aLhs, FilterBase aRhs) {
            if (aLhs instanceof Location && aRhs instanceof Location) {
                Location cLhs = (Location) aLhs;
                cLhs.getRegionId();
                Location cRhs = (Location) aRhs;

                // Region names are looked up only when the region ids differ.
                if (cLhs.getRegionId() != cRhs.getRegionId()) {
                    Region lhsRegion = CinemaOverseer.getRegionById(cLhs.getRegionId());
                    Region rhsRegion = CinemaOverseer.getRegionById(cRhs.getRegionId());

                    if (lhsRegion != null && !TextUtils.isEmpty(lhsRegion.aName)) {
                        if (rhsRegion != null && !TextUtils.isEmpty(rhsRegion.aName)) {
                            return lhsRegion.aName.compareTo(rhsRegion.aName);
                        } else {
                            return 1;
                        }
                    } else {
                        if (rhsRegion != null && !TextUtils.isEmpty(rhsRegion.aName)) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }
                }

                String lhsName = aLhs.aName;
                String rhsName = aRhs.aName;

                if (TextUtils.isEmpty(lhsName)) {
                    if (TextUtils.isEmpty(rhsName)) {
                        return 0;
                    } else {
                        return -1;
                    }
                } else {
                    if (TextUtils.isEmpty(rhsName)) {
                        return 1;
                    } else {
                        return String.CASE_INSENSITIVE_ORDER.compare(lhsName, rhsName);
                    }
                }
            } else {
                throw new ClassCastException("Incompatible Classes found.");
            }
        }
    }

    /**
     * Updates aRows after a group row was toggled; the caller has already changed aExpandedGroups.
     * The row is found by combined id, and since the group row comes before its rows that share
     * the id, the first match is the group itself. Nothing happens when the group is not in aRows.
     */
    private void onGroupStateChanged(FilterElement aFilterElement, boolean aExpanded) {
        //find item
        int index = getPositionOfFilterElementWithCombinedFilterId(aFilterElement.combinedFilterId);
        boolean isRootGroup = !(aFilterElement instanceof RowElementSubGroup);

        if (index < 0) {
            return;
        }

        // The chevron of an on-screen holder is changed directly, because the group row itself is
        // not rebound; findViewHolderForAdapterPosition returns null when the position has no
        // holder.
        ViewHolderGroup groupViewHolder = ((ViewHolderGroup) aRecyclerViews.get(0).findViewHolderForAdapterPosition(index));
        if (groupViewHolder != null) {
            groupViewHolder.imageView.setImageResource(!aExpanded ? R.drawable.ic_chevron_right_white_24dp : R.drawable.ic_expand_more_white_24dp);
        }

        // Collapsing removes the block of rows after the group: up to the next root group for a
        // root group, or up to the next group of any kind for a sub group. For rows [G0, all, S1,
        // r, S2, r, G1], collapsing G0 removes positions 1 to 5, and collapsing S1 removes
        // position 3 only.
        if (!aExpanded) {
            ArrayList<FilterElement> array = new ArrayList<>();
            int lastElement = -1;
            for (int i = index + 1, listCount = aRows.size(); i < listCount; i++) {
                if ((aRows.get(i) instanceof RowElementGroup)) {
                    if (isRootGroup) {
                        //root group, its sub groups belong to it
                        if ((!(aRows.get(i) instanceof RowElementSubGroup))) {
                            lastElement = i;
                            break;
                        }
                    } else {
                        //sub group, ends at the next group of any kind
                        lastElement = i;
                        break;
                    }
                }
            }

            // When no group follows, the block runs to the end of aRows.
            if (lastElement == -1) {
                lastElement = aRows.size();
            }

            for (int i = index + 1; i < lastElement; i++) {
                array.add(aRows.get(i));
            }

            if (array.size() > 0) {
                aRows.removeAll(array);
                notifyItemRangeRemoved(index + 1, array.size());
            }
        } else {
            // Expanding inserts the group's direct children and the rows of its expanded sub
            // groups.
            ArrayList<FilterElement> array = new ArrayList<>();
            // Rows are inserted in the same order updateData flattens them, so a later flatten
            // replaces them position by position.
            int index2 = index + 1;
            for (FilterElement f : ((RowElementGroup) aFilterElement).associatedChildren) {
                if (f == null) {
                    continue;
                }
                aRows.add(index2++, f);
                array.add(f);
                if (f instanceof RowElementSubGroup && aExpandedGroups.contains(f.combinedFilterId)) {
                    for (FilterElement l : ((RowElementSubGroup) f).associatedChildren) {
                        aRows.add(index2++, l);
                        array.add(l);
                    }
                }
            }

            notifyItemRangeInserted(index + 1, array.size());
        }
    }

    /**
     * Linear scan returning the first row with the id; because a group and its rows share one id,
     * this is the group row whenever the group is in aRows.
     */
    private int getPositionOfFilterElementWithCombinedFilterId(long aCombinedId) {
        //find index
        for (int i = 0, length = aRows.size(); i < length; i++) {
            if (aRows.get(i).combinedFilterId == aCombinedId) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Same scan as above, returning the element itself, or null when no row carries the id.
     */
    private FilterElement getFilterElementWithCombinedFilterId(long aCombinedId) {
        //find index
        for (int i = 0, length = aRows.size(); i < length; i++) {
            if (aRows.get(i).combinedFilterId == aCombinedId) {
                return aRows.get(i);
            }
        }

        return null;
    }

    /**
     * Returns 0 for a root group, 1 for a sub group, 2 for a cell row, and -1 for a position
     * beyond aRows. The sub group test must come first, since RowElementSubGroup is also a
     * RowElementGroup and would otherwise fall through to 0.
     */
    @Override
    public int getItemViewType(int position) {
        if (aRows.size() > position) {
            if (aRows.get(position) instanceof RowElementSubGroup) {
                return 1;
            }

            if (aRows.get(position) instanceof RowElementChildren) {
                return 2;
            }

            return 0;
        } else {
            return -1;
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both group kinds use ViewHolderGroup and differ only in layout; an unknown view type
        // returns null.
        switch (viewType) {
            case 0:
                //expandable view for a group
                return new ViewHolderGroup(LayoutInflater.from(parent.getContext()).inflate(R.layout.on_demand_filter_row_group, parent, false));
            case 1:
                //expandable view for a subgroup
                return new ViewHolderGroup(LayoutInflater.from(parent.getContext()).inflate(R.layout.on_demand_filter_row_sub_group, parent, false));
            case 2:
                //view for filterelement
                return new ViewHolderChild(LayoutInflater.from(parent.getContext()).inflate(R.layout.on_demand_dynamic_filter_row, parent, false));
        }
        return null;
    }

    /**
     * Group holders receive their expansion state from aExpandedGroups; a position beyond aRows
     * binds null, which resets a group holder.
     */
    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        FilterElement element = null;
        if (aRows.size() > position) {
            element = aRows.get(position);
        }

        if (holder instanceof ViewHolderGroup) {
            holder.setData(element, element != null && aExpandedGroups.contains(element.combinedFilterId));
        } else if (holder instanceof ViewHolderChild) {
            holder.setData(element);
        }
    }

    @Override
    public void onViewRecycled(BaseViewHolder holder) {
        holder.reset();
    }

    @Override
    public int getItemCount() {
        return aRows.size();
    }

    /**
     * Only the first attached RecyclerView registers the layout listener and the data observer.
     * ArrayList.add always returns true, so a view attached twice is listed twice.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        if (aRecyclerViews.add(recyclerView)) {
            if (aRecyclerViews.size() == 1) {
                if (aLayoutChangeListener == null) {
                    aLayoutChangeListener = new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            calculateColumnCount(v);
                        }
                    };
                }

                recyclerView.addOnLayoutChangeListener(aLayoutChangeListener);
                CinemaOverseer.addDataObserver(this);
            }
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        // The data observer is dropped once the last view detaches, while the layout listener is
        // removed from this view even when others remain attached.
        if (aRecyclerViews.remove(recyclerView)) {
            if (aRecyclerViews.size() == 0) {
                CinemaOverseer.removeDataObserver(this);
            }

            if (aLayoutChangeListener != null) {
                recyclerView.removeOnLayoutChangeListener(aLayoutChangeListener);
            }
        }
    }

    @Override
    public void onCinemaDataChanged(boolean aResetList) {
        // Without a list reset, the row groups are rebuilt; with one, only the filter masks are
        // compared.
        updateData(!aResetList, aResetList, false);
    }

    @Override
    public void onCinemaTypeChanged(CinemaOverseer.CinemaType aType) {

    }

    /**
     * The column count is the view's width divided by the item width, at least 1; for example,
     * 1080 px / 320 px gives 3. A missing or zero-width view falls back to one column.
     */
    private void calculateColumnCount(@Nullable View aRootView) {
        int newColumnCount;
        boolean changed;

        if (aRootView != null && aRootView.getWidth() > 0) {
            int singleWidth = aRootView.getResources().getDimensionPixelOffset(R.dimen.onDemandFilterItemWidth);
            newColumnCount = Math.max(1, aRootView.getWidth() / singleWidth);
            if (!(changed = (newColumnCount != aColumnCount))) {
                newColumnCount = aColumnCount;
            }
        } else {
            changed = aColumnCount != 1;
            newColumnCount = 1;
        }

        if (changed) {
            aColumnCount = newColumnCount;
            // Empty lists never equal a non-empty item list, so every group with items is rebuilt
            // at the new width; a group whose items are empty stays equal and is skipped.
            for (int i = 0; i < aOriginalFilters.size(); i++) {
                aOriginalFilters.set(i, new ArrayList<FilterBase>());
            }
            // Rebuilding alone is enough, since any changed group switches on the flatten and mask
            // stages inside updateData.
            updateData(true, false, false);
        }
    }

    /**
     * The root view must be a ViewGroup, because cells are added to it and the base reset removes
     * them; the holder is stored as the view's tag. Both setData overloads do nothing here, so
     * each subclass overrides the one that onBindViewHolder calls for it.
     */
    class BaseViewHolder extends RecyclerView.ViewHolder {

        ViewGroup root;
        FilterElement aItem;

        BaseViewHolder(View aView) {
            super(aView);
            aView.setTag(this);
            root = (ViewGroup) aView;
        }

        void reset() {
            aItem = null;
            root.removeAllViewsInLayout();
        }

        void setData(@Nullable FilterElement aElement) {
            //do nothing
        }

        void setData(@Nullable FilterElement aElement, boolean aExpanded) {
            //do nothing
        }
    }

    /**
     * Holder for root and sub group rows; a click toggles the row's id in aExpandedGroups and lets
     * onGroupStateChanged insert or remove the rows beneath it.
     */
    private class ViewHolderGroup extends BaseViewHolder {
        TextView textView;
        ImageView imageView;
        View dividerView;

        ViewHolderGroup(View aView) {
            super(aView);

            textView = (TextView) aView.findViewById(R.id.title);
            imageView = (ImageView) aView.findViewById(R.id.image);
            dividerView = aView.findViewById(R.id.divider);

            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // aItem is null before the first bind and after a reset, and then a click does
                    // nothing.
                    if (aItem == null) {
                        return;
                    }

                    if (aExpandedGroups.contains(aItem.combinedFilterId)) {
                        //remove from expanded view
                        aExpandedGroups.remove(Long.valueOf(aItem.combinedFilterId));
                        onGroupStateChanged(aItem, false);
                    } else {
                        //add to expanded view
                        aExpandedGroups.add(Long.valueOf(aItem.combinedFilterId));
                        onGroupStateChanged(aItem, true);
                    }
                }
            });
        }

        /**
         * The title is set only when it differs, and the divider is hidden only for the row at
         * adapter position 0.
         */
        @Override
        void setData(@Nullable FilterElement aElement, boolean aExpandedView) {
            aItem = aElement;
            if (aElement != null) {
                //check
                if (!Helper.equals(textView.getText().toString(), aElement.title)) {
                    textView.setText(aElement.title);
                }

                imageView.setImageResource(!aExpandedView ? R.drawable.ic_chevron_right_white_24dp : R.drawable.ic_expand_more_white_24dp);
            } else {
                reset();
            }

            if (dividerView != null) {
                dividerView.setVisibility((getAdapterPosition() == 0) ? View.GONE : View.VISIBLE);
            }
        }

        /**
         * Does not call the base reset, so the inflated title and chevron views stay in the layout
         * and are reused.
         */
        @Override
        void reset() {
            aItem = null;
            textView.setText("");
            imageView.setImageDrawable(null);
        }
    }

    /**
     * Holder for one cell row; its cell views are rebuilt on every bind.
     */
    private class ViewHolderChild extends BaseViewHolder {

        ViewHolderChild(@NonNull View aView) {
            super(aView);
        }

        @Override
        void reset() {
            super.reset();
        }

        /**
         * Clears the row's views and inflates one cell per ChildElement. Each cell gets width 0
         * and weight 1 so the cells share the row equally, and placeholders use their own layout
         * so padded rows keep the same column widths as full rows.
         */
        @Override
        void setData(@Nullable FilterElement aElement) {
            aItem = aElement;
            if (aElement == null) {
                return;
            }

            if (aElement instanceof RowElementChildren) {
                View child;
                RowElementChildren childEl = (RowElementChildren) aElement;

                //clear out old entries
                root.removeAllViewsInLayout();

                if (childEl.children.size() <= 0) {
                    return;
                }

                //generate filter views
                for (ChildElement c : childEl.children) {
                    if (c.isPlaceholder) {
                        child = LayoutInflater.from(root.getContext()).inflate(R.layout.on_demand_dynamic_filter_item_ph, null);
                    } else {
                        child = LayoutInflater.from(root.getContext()).inflate(R.layout.on_demand_dynamic_filter_item, null);
                    }

                    LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(0, root.getResources().getDimensionPixelOffset(R.dimen.onDemandDynamicFilterItemHeight), 1f);
                    ll.gravity = Gravity.CENTER_VERTICAL;

                    root.addView(child, ll);

                    //bind data
                    if (!c.isPlaceholder) {
                        //update data
                        CheckBox checkBox = (CheckBox) child.findViewById(R.id.checkbox);
                        TextView textView = (TextView) child.findViewById(R.id.text);
                        // "All" cells show a fixed label. A root "all" cell is checked from
                        // CinemaOverseer's all-selected state for the type, a section's "all" cell
                        // from the ids of that section's item cells.
                        if (c.isAllElement) {
                            textView.setText("Alle");

                            //update check box state
                            if (c.subType == -1) {
                                checkBox.setChecked(CinemaOverseer.areAllFilterSelectedByType(aItem.filterType));
                            } else {
                                // aItem is the row and c is the cell; in an "all" row both carry
                                // the same sub id.
                                checkBox.setChecked(CinemaOverseer.areAllFilterSelectedFromListByType(aItem.filterType, getFilterIdsFromSubFilterGroup(aItem.filterType, aItem.subType)));
                            }
                        } else {
                            // A merged cell shows the name of its first item and is checked by
                            // that item's selection alone.
                            textView.setText(c.items.get(0).aName);
                            checkBox.setChecked(CinemaOverseer.isFilterSelected(c.filterType, c.items.get(0).aId));
                        }

                        // The cell is stored as the view's tag so the click handler can read it
                        // back from the clicked view.
                        child.setTag(c);
                        // Clicks only call CinemaOverseer and never toggle the checkbox here, so
                        // what it shows changes only when the row is bound again.
                        child.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (v.getTag() instanceof ChildElement) {
                                    ChildElement cElement = (ChildElement) v.getTag();
                                    CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkbox);
                                    if (cElement != null) {
                                        // A section's "all" cell passes the ids whose selection
                                        // matches the checkbox as currently shown to
                                        // modifyFilterMaskMultiForType, leaving out cells already
                                        // in the other state.
                                        if (cElement.isAllElement) {
                                            //invert all filters select state
                                            if (cElement.subType == -1) {
                                                // A root "all" cell sets every filter of the type to
                                                // the opposite of the current all-selected state.
                                                CinemaOverseer.setFilterAll(cElement.filterType, !CinemaOverseer.areAllFilterSelectedByType(cElement.filterType));
                                            } else {
                                                //modify all elements in array for subgroup
                                                CinemaOverseer.modifyFilterMaskMultiForType(cElement.filterType, getFilterIdsFromSubFilterGroupWithState(cElement.filterType, cElement.subType, checkBox.isChecked()));
                                            }
                                        } else {
                                            //this is a child element
                                            if (cElement.items != null && cElement.items.size() > 0) {
                                                //modify multi if multiple elements are there
                                                ArrayList<Object> elements = new ArrayList<Object>();
                                                // Every id of a merged cell goes into one call, so
                                                // same-named items change together.
                                                for (FilterBase b : cElement.items) {
                                                    elements.add(b.aId);
                                                }

                                                CinemaOverseer.modifyFilterMaskMultiForType(cElement.filterType, elements);
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }
    }
}
