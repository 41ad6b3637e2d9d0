/*
 * Builds the rows of the on-demand filter list for a RecyclerView from the filter lists and
 * selection masks held by OnDemandOverseer. Data changes and column-count changes go through
 * updateData. It calls createRowGroupForFilter to build one tree per filter group in aRowGroups: a
 * group row, an optional sub group row, then rows of checkbox cells. It then flattens the expanded
 * parts of those trees into aRows, which backs every adapter position. Expand state lives in
 * aExpandedGroups, keyed by combined ids. Header clicks update that state and call
 * onGroupStateChanged, which inserts or removes rows directly. The data observer is registered
 * when the first RecyclerView attaches and removed when the last one detaches.
 */
package de.evlator.klack.model.onDemand;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.evlator.gong.model.Genre;
import de.evlator.gong.model.onDemand.FilterBase;
import de.evlator.gong.model.onDemand.FilterType;
import de.evlator.gong.model.onDemand.IFilterSubGroup;
import de.evlator.gong.model.onDemand.OnDemandGenre;
import de.evlator.gong.model.onDemand.OnDemandGenreHeader;
import de.evlator.gong.model.onDemand.OnDemandLanguageHeader;
import de.evlator.gong.model.onDemand.OnDemandOverseer;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.klack.ui.ColorSelectableImageItemView;
import de.evlator.klack.ui.GenreColorHelper;
import de.evlator.ui.TextView;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;
import de.evlator.util.Log;
import de.jalvevia.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Adapter with three view types over aRows: 0 for a group header, 1 for a sub group header, 2 for
 * a row of checkbox cells.
 */
public class OnDemandFilterItemRecyclerAdapterNG extends RecyclerView.Adapter<OnDemandFilterItemRecyclerAdapterNG.BaseViewHolder> implements OnDemandOverseer.OnDemandDataObserver
{

	private static final String		TAG						= "OnDemandFilterItemRecyclerAdapterNG";

	/**
	 * The array index is the group index used by every per-group list and by the switch statements
	 * in updateFilterMask and updateData: 0 category, 1 provider, 2 genre, 3 language, 4 offer
	 * type, 5 quality. single becomes the header title and plural the title of the group's "all"
	 * element.
	 */
	private static final Group[]	aGroupItems				= new Group[] { new Group("Kategorie", "Kategorien"), new Group("Anbieter"),
			new Group("Genre"), new Group("Sprache", "Sprachen"), new Group("Angebot", "Angebote"), new Group("Qualität", "Qualitäten") };

	/**
	 * Created once and attached only to the first RecyclerView. On each layout change it
	 * recomputes the column count from the view width.
	 */
	@Nullable
	private View.OnLayoutChangeListener aLayoutChangeListener;

	/**
	 * Last mask seen for each group index, compared with the current OnDemandOverseer mask to find
	 * out which rows need rebinding.
	 */
	@NonNull
	private ArrayList<ArrayList<?>>		aFilterMasks			= new ArrayList<>(aGroupItems.length);

	/**
	 * Raw list each group was last built from. When the new list matches it in order and content,
	 * createRowGroupForFilter skips the rebuild. Replacing an entry with an empty list forces the
	 * next rebuild.
	 */
	@NonNull
	private ArrayList<ArrayList<FilterBase>>	aOriginalFilters		= new ArrayList<>(aGroupItems.length);

	/**
	 * Root of the row tree for each group index, or null until that group has been built. Every
	 * reader skips null slots.
	 */
	@NonNull
	private ArrayList<RowElementGroup>	aRowGroups				= new ArrayList<>(aGroupItems.length);

	/**
	 * Attached RecyclerViews. Entry 0 is the one searched for group view holders in
	 * onGroupStateChanged.
	 */
	@NonNull
	private ArrayList<RecyclerView>		aRecyclerViews			= new ArrayList<>(1);

	/**
	 * Flattened visible rows. An index here is the adapter position, so every change must be
	 * followed by the matching notify call.
	 */
	@NonNull
	private	ArrayList<FilterElement> 	aRows					= new ArrayList<>();

	/**
	 * Number of cells per child row, never below 1. It is set by calculateColumnCount and read
	 * while building rows.
	 */
	@Size(min = 1)
	private int 						aColumnCount			= 1;

	// special calculation list which always holds an array of ids which combines filtertype with subfilter
	@NonNull
	private	ArrayList<Long>				aExpandedGroups			= new ArrayList<>();

	/**
	 * Gives each of the per-group lists one slot per entry of aGroupItems, so later code can get
	 * and set by group index without bounds checks.
	 */
	public OnDemandFilterItemRecyclerAdapterNG()
	{
		super();

		// initial filter arraylist
		for (int group = 0; group < aGroupItems.length; group++)
		{
			//noinspection unchecked
			aOriginalFilters.add(new ArrayList<FilterBase>());
			// A null slot marks a group that has not been built yet.
			aRowGroups.add(null);
			//noinspection unchecked
			aFilterMasks.add(new ArrayList());
		}
	}

	/**
	 * updates the stored filter masks and refreshes recyclerView if there are any changes
	 */
	private void updateFilterMask()
	{
		// Set only when a mask keeps its size but changes content. In that case all visible rows
		// are rebound once after the loop.
		boolean aNeedCompleteUpdate = false;
		ArrayList<?> aNewFilterMask;

		for (int aType = 0, aTypeNum = aGroupItems.length; aType < aTypeNum; aType++)
		{
			aNewFilterMask = null;
			// The case order must match the group order of aGroupItems.
			switch (aType)
			{
				case 0:
					aNewFilterMask = OnDemandOverseer.getFilterMaskCategory();
					break;

				case 1:
					aNewFilterMask = OnDemandOverseer.getFilterMaskProvider();
					break;

				case 2:
					aNewFilterMask = OnDemandOverseer.getFilterMaskGenre();
					break;

				case 3:
					aNewFilterMask = OnDemandOverseer.getFilterMaskLanguage();
					break;

				case 4:
					aNewFilterMask = OnDemandOverseer.getFilterMaskOfferType();
					break;

				case 5:
					aNewFilterMask = OnDemandOverseer.getFilterMaskQuality();
					break;
			}

			// Arrays.equals compares in order, so a reordered mask also counts as a change. A null
			// mask from the overseer leaves the stored mask untouched.
			if (aNewFilterMask != null && !Arrays.equals(aFilterMasks.get(aType).toArray(), aNewFilterMask.toArray()))
			{
				// different sizes: notify only the changed items, otherwise refresh everything
				if (aFilterMasks.get(aType).size() != aNewFilterMask.size())
				{
					// Only reached when the sizes differ, so the two lists can never be the same
					// one.
					ArrayList<?> aSmallerList = (aFilterMasks.get(aType).size() > aNewFilterMask.size() ? aNewFilterMask : aFilterMasks.get(aType));
					ArrayList<?> aBiggerList = (aFilterMasks.get(aType).size() < aNewFilterMask.size() ? aNewFilterMask : aFilterMasks.get(aType));

					final ArrayList<Object> aRemovedItems = new ArrayList<>();

					// Collects the elements present only in the larger list, which are the ids
					// just added or removed. Example: old mask [a, b], new mask [a, b, c] gives
					// [c]; old [a, b, c], new [a, c] gives [b].
					for (Object aElement : aBiggerList)
					{
						if (!aSmallerList.contains(aElement))
						{
							aRemovedItems.add(aElement);
						}
					}

					if (aRemovedItems.size() > 0)
					{
						// Only the rows showing those ids and the "all" rows of this group are
						// rebound, not the whole list.
						updateFilterMaskForFilterType(aType, aRemovedItems);
					}
				}
				else
				{
					aNeedCompleteUpdate = true;
				}

				// update filter mask
				aFilterMasks.set(aType, aNewFilterMask);
			}
		}

		if (aNeedCompleteUpdate)
		{
			// Rebinds every row, because the changed ids cannot be recovered from two masks of
			// equal size.
			notifyItemRangeChanged(0, aRows.size());
		}
	}

	/**
	 * notifies recyclerView about single changed values instead of full dataset changed
	 *
	 * @param aType				type which changed
	 * @param aRemovedElements  array with element ids (objects) which were added or removed
	 */
	private void updateFilterMaskForFilterType(int aType, @NonNull ArrayList<Object> aRemovedElements)
	{
		// For each changed id it rebinds the row holding that id, plus up to two "all" rows of the
		// same group so their checkbox state follows.
		for (Object aElement : aRemovedElements)
		{
			RowElementGroup	aRowGroup = null;
			RowElementChildren	aFirstAllChildren = null;
			ChildElement		aFirstAllChildElement = null, aModifiedElement = null;
			int 				aFirstAllIndex = -1, aSecondAllIndex = -1;
			int					aEffectedIndex	= -1;

			if (aRowGroups.size() > aType)
			{
				aRowGroup = aRowGroups.get(aType);
			}

			// Collapsed or unbuilt groups have no rows in aRows, so nothing needs rebinding for
			// them.
			if (aRowGroup == null || !aExpandedGroups.contains(aRowGroup.combinedFilterId))
			{
				continue;
			}

			for (int v = 0, vL = aRows.size(); v < vL; v++)
			{
				// Compared by reference. Only the group's own header row matches.
				if (aRows.get(v) == aRowGroup)
				{
					// Scans the rows that follow the header while they share its filter type. Sub
					// group headers share that type, so the scan covers the whole expanded group
					// and stops at the next group header.
					for (int i = v + 1; i < vL && aRows.get(i).filterType == aRowGroup.filterType; i++)
					{
						if (aRows.get(i) instanceof RowElementChildren)
						{
							RowElementChildren aChildren = (RowElementChildren) aRows.get(i);

							if (aChildren.children.size() > 0)
							{
								// A row whose first cell is an "all" element holds only that cell.
								// The first such row found is the group-level row.
								if (aChildren.children.get(0).isAllElement)
								{
									if (aFirstAllChildElement == null)
									{
										aFirstAllChildElement = aChildren.children.get(0);
									}
									else
									{
										final ChildElement aSecondAllChildElement = aChildren.children.get(0);
									}

									if (aFirstAllChildren == null)
									{
										aFirstAllChildren = aChildren;
									}

									// aSecondAllIndex is overwritten on every later "all" row. It
									// ends on the last "all" row before the matching item, which
									// is the "all" row of the item's own expanded sub group.
									if (aFirstAllIndex == -1)
									{
										aFirstAllIndex = i;
									}
									else
									{
										aSecondAllIndex = i;
									}
								}
								else
								{
									// search for element
									for (ChildElement aChildElement : aChildren.children)
									{
										// Placeholders carry no item, so they are excluded before
										// aId is read.
										if (!aChildElement.isPlaceholder && aChildElement.item.aId.equals(aElement))
										{
											aEffectedIndex = i;
											aModifiedElement = aChildElement;
											break;
										}
									}

									// Ends the scan at the first row holding the id, so "all" rows
									// after it are never visited.
									if (aEffectedIndex != -1)
									{
										break;
									}
								}
							}
						}
					}

					if (aFirstAllIndex != -1)
					{
						notifyItemChanged(aFirstAllIndex);
					}

					if (aSecondAllIndex != -1)
					{
						notifyItemChanged(aSecondAllIndex);
					}

					if (aEffectedIndex != -1 && aModifiedElement != null)
					{
						notifyItemChanged(aEffectedIndex);
					}
				}
			}

		}
	}

	/**
	 * returns ids of all items which are in a specific sub filter group
	 *
	 * @param aType		filter type
	 * @param aSubType	sub filter type
	 *
	 * @return list of item ids
	 */
	@NonNull
	private ArrayList<Object> getFilterIdsFromSubFilterGroup(FilterType aType, int aSubType)
	{
		// Searches the built trees rather than aRows, so it finds ids whether or not the group and
		// sub group are expanded. It returns an empty list if no matching sub group exists.
		ArrayList<Object> aIdList = new ArrayList<>();
		RowElementSubGroup aSubGroup = null;

		// search for subgroup
		for (RowElementGroup aGroup : aRowGroups)
		{
			if (aGroup != null && aGroup.filterType == aType && aGroup.associatedChildren.size() > 0)
			{
				// check for subgroup
				for (FilterElement aElement : aGroup.associatedChildren)
				{
					if (aElement instanceof RowElementSubGroup && aElement.subType == aSubType)
					{
						aSubGroup = (RowElementSubGroup) aElement;
						break;
					}
				}

				if (aSubGroup != null)
				{
					break;
				}
			}
		}

		if (aSubGroup != null && aSubGroup.associatedChildren.size() > 0)
		{
			for (FilterElement aChildren : aSubGroup.associatedChildren)
			{
				if (aChildren instanceof RowElementChildren)
				{
					final RowElementChildren aChildrenElement = (RowElementChildren) aChildren;

					if (aChildrenElement.children.size() > 0)
					{
						for (ChildElement aChildElement : aChildrenElement.children)
						{
							// "All" cells and placeholders have no item id to collect.
							if (aChildElement != null && !aChildElement.isAllElement && !aChildElement.isPlaceholder)
							{
								aIdList.add(aChildElement.item.aId);
							}
						}
					}
				}
			}
		}

		return aIdList;
	}

	/**
	 * returns ids of items in a specific sub filter group whose selection state equals the given value
	 *
	 * @param aType		filter type
	 * @param aSubType	sub filter type
	 * @param aValue	required selection state
	 *
	 * @return list of item ids
	 */
	@NonNull
	private ArrayList<Object> getFilterIdsFromSubFilterGroupWithState(FilterType aType, int aSubType, boolean aValue)
	{
		// Same search as getFilterIdsFromSubFilterGroup, but it keeps only the items whose current
		// selection in OnDemandOverseer equals aValue.
		ArrayList<Object> aIdList = new ArrayList<>();
		RowElementSubGroup aSubGroup = null;

		// search for subgroup
		for (RowElementGroup aGroup : aRowGroups)
		{
			if (aGroup != null && aGroup.filterType == aType && aGroup.associatedChildren.size() > 0)
			{
				// check for subgroup
				for (FilterElement aElement : aGroup.associatedChildren)
				{
					if (aElement instanceof RowElementSubGroup && aElement.subType == aSubType)
					{
						aSubGroup = (RowElementSubGroup) aElement;
						break;
					}
				}

				if (aSubGroup != null)
				{
					break;
				}
			}
		}

		if (aSubGroup != null && aSubGroup.associatedChildren.size() > 0)
		{
			for (FilterElement aChildren : aSubGroup.associatedChildren)
			{
				if (aChildren instanceof RowElementChildren)
				{
					final RowElementChildren aChildrenElement = (RowElementChildren) aChildren;

					if (aChildrenElement.children.size() > 0)
					{
						for (ChildElement aChildElement : aChildrenElement.children)
						{
							if (aChildElement != null && !aChildElement.isAllElement && !aChildElement.isPlaceholder)
							{
								if (OnDemandOverseer.isFilterSelected(aChildElement.item.aFilterType, aChildElement.item.aId) == aValue)
								{
									aIdList.add(aChildElement.item.aId);
								}
							}
						}
					}
				}
			}
		}

		return aIdList;
	}

	/**
	 * converts a given (raw) filter arraylist to the row formatted filter arraylist which is required for the adapter (and returns true if the new arraylist will be used,
	 * otherwise false)
	 *
	 * @param aFilterListRaw   raw filter arraylist
	 * @param aType			   filter type
	 * @param aGroupType	   group index
	 *
	 * @return returns true if list was modified, otherwise false
	 */
	private boolean createRowGroupForFilter(@NonNull ArrayList<FilterBase> aFilterListRaw, @NonNull FilterType aType, int aGroupType)
	{
		// Tree shape: the group holds its "all" row, then either item rows or sub groups. Each sub
		// group holds its own "all" row and then item rows. Items are packed aColumnCount to a
		// row, and the last partial row is padded with placeholders. Example: five items with
		// three columns give rows [a, b, c] and [d, e, placeholder].
		final Group aGroup = aGroupItems[aGroupType];
		boolean	aHasChanged = false;

		// check if original filter has changed
		if (aOriginalFilters.get(aGroupType).size() != aFilterListRaw.size() || !Arrays.equals(aOriginalFilters.get(aGroupType).toArray(), aFilterListRaw.toArray()))
		{
			RowElementGroup aFilterRowElements = RowElementGroup.createRowElementGroup(aType, -1);
			RowElementChildren	aAllChildren;
			RowElementSubGroup	aSubGroup = null;
			int aSubFilterType = -1;
			RowElementChildren aRowChildElement = null;

			aFilterRowElements.title = aGroup.single;
			// Carries the expand state over from aExpandedGroups, which outlives rebuilds.
			aFilterRowElements.isExpanded = aExpandedGroups.contains(aFilterRowElements.combinedFilterId);
			aAllChildren = RowElementChildren.createRowElementChildrenAll(aType, -1);
			aFilterRowElements.associatedChildren.add(aAllChildren);
			aAllChildren.addChildElement(ChildElement.createChildElementAll(aType, -1, aGroup.plural), false);

			for (FilterBase aRaw : aFilterListRaw)
			{
				if (aRaw != null)
				{
					if (aRaw instanceof IFilterSubGroup)
					{
						// A header's id becomes the sub type of every item after it, up to the
						// next header.
						aSubFilterType = (int) aRaw.getId();

						// add placeholder items (if row is not full)
						if (aRowChildElement != null && aRowChildElement.children.size() > 0 && aColumnCount > 1 && !aRowChildElement.children.get(0).isAllElement && aRowChildElement.children.size() < aColumnCount)
						{
							while (aRowChildElement.children.size() % aColumnCount != 0)
							{
								aRowChildElement.addChildElement(ChildElement.createChildElementPlaceholder(aType, -1), false);
							}
						}

						aSubGroup = RowElementSubGroup.createRowElementSubGroup(aType, aSubFilterType);
						aFilterRowElements.associatedChildren.add(aSubGroup);

						if (aRaw instanceof OnDemandGenreHeader)
						{
							Genre	aGenre = null;

							try
							{
								// A failed lookup is only printed, and the title then falls back
								// to the plain word used below.
								aGenre = AbstractSession.getInstance().getGenre((short) ((OnDemandGenreHeader) aRaw).aTypeId);
							}
							catch (Throwable e)
							{
								e.printStackTrace();
							}

							if (aGenre != null)
							{
								aSubGroup.title = aGenre.getName();
							}
							else
							{
								aSubGroup.title = "Genre";
							}
						}
						else if (aRaw instanceof OnDemandLanguageHeader)
						{
							aSubGroup.title = aRaw.aName;
						}

						aAllChildren = RowElementChildren.createRowElementChildrenAll(aType, aSubFilterType);
						aSubGroup.associatedChildren.add(aAllChildren);
						// ViewHolderChild shows a fixed label for every "all" cell, so this title
						// is not displayed.
						aAllChildren.addChildElement(ChildElement.createChildElementAll(aType, aSubFilterType, "Missing"), false);
						// Forces the next item to open a new row under the new sub group.
						aRowChildElement = null;
					}
					else
					{
						// A new row starts when none is open or the open one already holds
						// aColumnCount cells. Items before any header go straight under the group.
						if (aRowChildElement == null || aRowChildElement.children.size() >= aColumnCount)
						{
							if (aSubGroup != null)
							{
								aRowChildElement = RowElementChildren.createRowElementChildren(aType, aSubFilterType);
								aSubGroup.associatedChildren.add(aRowChildElement);
							}
							else
							{
								aRowChildElement = RowElementChildren.createRowElementChildren(aType, -1);
								aFilterRowElements.associatedChildren.add(aRowChildElement);
							}
						}

						aRowChildElement.addChildElement(ChildElement.createChildElementItem(aType, aSubFilterType, aRaw), false);
					}
				}
			}

			// add placeholder items (if row is not full)
			if (aRowChildElement != null && aRowChildElement.children.size() > 0 && !aRowChildElement.children.get(0).isAllElement && aRowChildElement.children.size() < aColumnCount)
			{
				while (aRowChildElement.children.size() % aColumnCount != 0)
				{
					aRowChildElement.addChildElement(ChildElement.createChildElementPlaceholder(aType, -1), false);
				}
			}

			// apply new data to row
			aOriginalFilters.set(aGroupType, aFilterListRaw);
			aRowGroups.set(aGroupType, aFilterRowElements);
			aHasChanged = true;
		}

		return aHasChanged;
	}

	/**
	 * aUpdateFilterData rebuilds the group trees, aUpdateRowDataForTypeByGroup re-flattens them
	 * into aRows, and aUpdateFilterMask compares the masks. A rebuild that changes any group turns
	 * on the other two steps.
	 */
	private void updateData(boolean aUpdateFilterData, boolean aUpdateFilterMask, boolean aUpdateRowDataForTypeByGroup)
	{
		if (aUpdateFilterData)
		{
			ArrayList<FilterBase> aFilterListRaw;
			FilterType	aType = FilterType.FILTER_TYPE_NUM;
			boolean	aNeedToUpdate = false;

			// update filter lists
			for (int aGroupType = 0, aGroupTypeNum = aGroupItems.length; aGroupType < aGroupTypeNum; aGroupType++)
			{
				aFilterListRaw = null;

				switch (aGroupType)
				{
					case 0:
						aFilterListRaw = OnDemandOverseer.getModifiableListByType(FilterType.CATEGORY);
						aType = FilterType.CATEGORY;
					break;

					case 1:
						aFilterListRaw = OnDemandOverseer.getModifiableListByType(FilterType.PROVIDER);
						aType = FilterType.PROVIDER;
					break;

					case 2:
						aType = FilterType.GENRE;

						final ArrayList<FilterBase> aUnsorted = OnDemandOverseer.getModifiableListByType(FilterType.GENRE);

						// Sorting by genre type id groups genres of the same type together, so
						// each type gets exactly one header. Example: type ids [5, 3, 3] sort to
						// [3, 3, 5] and produce header 3, genre, genre, header 5, genre.
						Collections.sort(aUnsorted, new GenreTypeComparator());
						aFilterListRaw = new ArrayList<>();
						// insert a header before each genre type
						int	aLastTypeId = -1;

						for (FilterBase aItem : aUnsorted)
						{
							FilterBase aItemFinal = aItem;
							final int aTypeId = ( (OnDemandGenre) aItemFinal).aTypeId;

							if (aTypeId != aLastTypeId)
							{
								// If the header cannot be created, the genres are still added, but
								// they fall under the previous header or directly under the group.
								final OnDemandGenreHeader aHeader = OnDemandGenreHeader.createGenreTypeHeaderNoThrow(aTypeId);

								if (aHeader != null)
								{
									aFilterListRaw.add(aHeader);
								}

								aLastTypeId = aTypeId;
							}

							aFilterListRaw.add(aItemFinal);
						}

					break;

					case 3:
						aType = FilterType.LANGUAGE;

						final ArrayList<FilterBase> aFetchList = OnDemandOverseer.getModifiableListByType(FilterType.LANGUAGE);
						aFilterListRaw = new ArrayList<>();

						// add headers
						final int aListSize = aFetchList.size();

						// The first header goes before index 0 and the second before index 5, so
						// the first five languages form one sub group. With five or fewer
						// languages only the first header is created.
						for (int i = 0; i < aListSize; i++)
						{
							if (i == 0)
							{
								final OnDemandLanguageHeader aHeader = OnDemandLanguageHeader.createLanguageHeaderNoThrow(1, "Hauptsprachen");

								if (aHeader != null)
								{
									aFilterListRaw.add(aHeader);
								}
							}
							else if (i == 5)
							{
								final OnDemandLanguageHeader aHeader = OnDemandLanguageHeader.createLanguageHeaderNoThrow(2, "Weitere Sprachen");

								if (aHeader != null)
								{
									aFilterListRaw.add(aHeader);
								}
							}

							aFilterListRaw.add(aFetchList.get(i));
						}

					break;

					case 4:
						aFilterListRaw = OnDemandOverseer.getModifiableListByType(FilterType.OFFER_TYPE);
						aType = FilterType.OFFER_TYPE;
					break;

					case 5:
						aFilterListRaw = OnDemandOverseer.getModifiableListByType(FilterType.QUALITY);
						aType = FilterType.QUALITY;
					break;

					// Reached only if aGroupItems has more than six entries.
					default:
						aType = FilterType.FILTER_TYPE_NUM;
						aFilterListRaw = new ArrayList<>();
					break;
				}

				// only update datalist for known filter types
				if (aType != FilterType.FILTER_TYPE_NUM)
				{
					// Uses |= so every group is still checked after one of them has changed.
					aNeedToUpdate |= createRowGroupForFilter(aFilterListRaw, aType, aGroupType);
				}
				else
				{
					Log.e(TAG, "Found an unknown FilterType");
				}
			}

			if (aNeedToUpdate)
			{
				aUpdateFilterMask = true;
				aUpdateRowDataForTypeByGroup = true;
			}
		}

		if (aUpdateRowDataForTypeByGroup)
		{
			ArrayList<FilterElement> aRowDataNew = new ArrayList<>();

			for (RowElementGroup aRowDatum : aRowGroups)
			{
				if (aRowDatum != null)
				{
					aRowDataNew.add(aRowDatum);

					// The assignment stores the expand state on the element and tests it in the
					// same step. Children of collapsed groups are left out.
					if (aRowDatum.isExpanded = aExpandedGroups.contains(aRowDatum.combinedFilterId))
					{
						// add all sub elements
						for (FilterElement aSubDatum : aRowDatum.associatedChildren)
						{
							//noinspection ConstantConditions
							if (aSubDatum != null)
							{
								aRowDataNew.add(aSubDatum);

								if (aSubDatum instanceof RowElementSubGroup)
								{
									final RowElementSubGroup aSubGroup = (RowElementSubGroup) aSubDatum;

									// A sub group's rows are added only when both it and its
									// parent group are expanded.
									if (aSubGroup.isExpanded = aExpandedGroups.contains(aSubDatum.combinedFilterId))
									{
										// append elements
										for (FilterElement aSubSubDatum : aSubGroup.associatedChildren)
										{
											aRowDataNew.add(aSubSubDatum);
										}
									}
								}
							}
						}
					}
				}
			}

			// apply data
			final int aRowDataSize = aRows.size();

			// remove
			if (aRowDataNew.size() == 0)
			{
				// An empty new list clears everything with one range removal.
				if (aRowDataSize > 0)
				{
					aRows.clear();
					notifyItemRangeRemoved(0, aRowDataSize);
				}
			}
			else if (aRowDataSize == 0 && aRowDataNew.size() > 0)
			{
				// insert all at once
				aRows = aRowDataNew;
				notifyItemRangeInserted(0, aRowDataNew.size());
			}
			else
			{
				// Otherwise the tail is trimmed or extended first, then the shared prefix is
				// replaced in place. Example: ten old rows and seven new rows give a removal of
				// range (7, 3) and then changes at positions 0 to 6.
				final int	aRowDataNewSize = aRowDataNew.size();

				if (aRowDataSize != aRowDataNewSize)
				{
					if (aRowDataSize > aRowDataNewSize)
					{
						while (aRows.size() > aRowDataNewSize)
						{
							aRows.remove(aRows.size() - 1);
						}

						if (aRowDataSize - aRowDataNewSize > 1)
						{
							notifyItemRangeRemoved(aRowDataNewSize, aRowDataSize - aRowDataNewSize);
						}
						else
						{
							// After trimming, aRows.size() equals the position of the single
							// removed row.
							notifyItemRemoved(aRows.size());
						}
					}
					else if (aRowDataNewSize > aRowDataSize)
					{
						// insert new FilterElements into arraylist
						final int	aInsertSize = aRowDataNewSize - 1;

						// Appends the new rows beyond the old length in order. Example: eight old
						// rows and eleven new rows add indices 8 to 10 and notify inserted range
						// (8, 3).
						for (int i = aRowDataSize; i <= aInsertSize; i++)
						{
							aRows.add(i, aRowDataNew.get(i));
						}

						if (aRowDataNewSize - aRowDataSize > 1)
						{
							notifyItemRangeInserted(aRowDataSize, aRowDataNewSize - aRowDataSize);
						}
						else
						{
							notifyItemInserted(aRowDataSize);
						}
					}
				}

				// replace the remaining elements
				int		aRowSize = Math.min(aRowDataSize, aRowDataNewSize);

				for (int i = 0; i < aRowSize; i++)
				{
					aRows.remove(i);
					aRows.add(i, aRowDataNew.get(i));
					notifyItemChanged(i);
				}
			}
		}

		if (aUpdateFilterMask)
		{
			// Runs after aRows is final, so the positions found by updateFilterMaskForFilterType
			// refer to the new rows.
			updateFilterMask();
		}
	}

	/**
	 * aState true means expand. It is called after aExpandedGroups has been updated, and it edits
	 * aRows directly instead of re-flattening.
	 */
	private void onGroupStateChanged(FilterElement aGroup, boolean aState)
	{
		// A group shares its combined id with its own "all" and item rows. The first match is the
		// header because it always comes before them.
		int aPosition = getPositionOfFilterElementWithCombinedFilterId(aGroup.combinedFilterId);
		// True for a top-level group, whose block then ends only at the next top-level header. A
		// sub group's block ends at the next header of either kind.
		boolean aOnlySubGroups = !(aGroup instanceof RowElementSubGroup);

		if (aPosition >= 0)
		{
			// change expand icon
			ViewHolderGroup	aHolder = (ViewHolderGroup) aRecyclerViews.get(0).findViewHolderForAdapterPosition(aPosition);

			// The holder is null when the row is off screen. Binding later sets the icon from
			// aExpandedGroups.
			if (aHolder != null)
			{
				aHolder.imageView.setImageResource(!aState ? R.drawable.ic_chevron_right_white_24dp : R.drawable.ic_expand_more_white_24dp);
			}

			if (!aState)
			{
				// remove elements
				final ArrayList<FilterElement>	aRemoveElements = new ArrayList<>();
				int												aEndIndex				= -1;
				final int										aStartIndex = aPosition + 1;

				// search for end of the group
				for (int j = aStartIndex, jL = aRows.size(); j < jL; j++)
				{
					// When a top-level group collapses, its sub group headers and their rows are
					// removed with it.
					if (aRows.get(j) instanceof RowElementGroup && (!aOnlySubGroups || !(aRows.get(j) instanceof RowElementSubGroup)))
					{
						aEndIndex = j;
						break;
					}
				}

				if (aEndIndex == -1)
				{
					aEndIndex = aRows.size();
				}

				// collect elements
				for (int m = aStartIndex; m < aEndIndex; m++)
				{
					aRemoveElements.add(aRows.get(m));
				}

				if (aRemoveElements.size() > 0)
				{
					aRows.removeAll(aRemoveElements);
					// The removed rows are contiguous from aStartIndex, so one range notification
					// covers them.
					notifyItemRangeRemoved(aStartIndex, aRemoveElements.size());
				}
			}
			else
			{
				// insert elements
				int aInsertPosition = aPosition + 1;
				int aInsertChildCount = 0;

				// Expanding inserts the group's direct children, plus the rows of any sub group
				// that is still expanded. The inserted count is reported as one range starting
				// right after the group row.
				for (FilterElement aElement : ((RowElementGroup) aGroup).associatedChildren)
				{
					//noinspection ConstantConditions
					if (aElement != null)
					{
						aRows.add(aInsertPosition, aElement);
						aInsertPosition++;
						aInsertChildCount++;

						if (aElement instanceof RowElementSubGroup && aExpandedGroups.contains(aElement.combinedFilterId))
						{
							for (FilterElement aSubElement : ((RowElementSubGroup) aElement).associatedChildren)
							{
								aRows.add(aInsertPosition, aSubElement);
								aInsertPosition++;
								aInsertChildCount++;
							}
						}
					}
				}

				notifyItemRangeInserted(aPosition + 1, aInsertChildCount);
			}
		}
	}

	/**
	 * Linear scan that returns the first row with the id, or -1. Header rows come before the rows
	 * that share their id, so a header's id finds the header.
	 */
	private int getPositionOfFilterElementWithCombinedFilterId(long aCombinedFilterId)
	{
		for (int i = 0, iL = aRows.size(); i < iL; i++)
		{
			if (aRows.get(i).combinedFilterId == aCombinedFilterId)
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * Same scan as the position lookup, but it returns the row itself, or null if nothing matches.
	 */
	private FilterElement getFilterElementWithCombinedFilterId(long aCombinedFilterId)
	{
		for (int i = 0, iL = aRows.size(); i < iL; i++)
		{
			if (aRows.get(i).combinedFilterId == aCombinedFilterId)
			{
				return aRows.get(i);
			}
		}

		return null;
	}

	@Override
	public int getItemViewType(int position)
	{
		if (aRows.size() > position)
		{
			// Only sub groups return 1. Top-level group rows fall through to 0.
			if (aRows.get(position) instanceof RowElementSubGroup)
			{
				return 1;
			}

			if (aRows.get(position) instanceof RowElementChildren)
			{
				return 2;
			}

			return 0;
		}
		else
		{
			// -1 for a position past the end. onCreateViewHolder has no case for it.
			return -1;
		}
	}

	@Override
	public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		ViewHolderGroup	aHolderGroup;

		// Types 0 and 1 share the same holder class but use different layouts.
		switch (viewType)
		{
			case 0: aHolderGroup = new ViewHolderGroup(LayoutInflater.from(parent.getContext()).inflate(R.layout.on_demand_filter_row_group, parent, false));
				return aHolderGroup;

			case 1: aHolderGroup = new ViewHolderGroup(LayoutInflater.from(parent.getContext()).inflate(R.layout.on_demand_filter_row_sub_group, parent, false));
				return aHolderGroup;

			case 2: return new ViewHolderChild(LayoutInflater.from(parent.getContext()).inflate(R.layout.on_demand_dynamic_filter_row, parent, false));
		}

		return null;
	}

	@Override
	public void onBindViewHolder(BaseViewHolder holder, int position)
	{
		final FilterElement aElement;

		if (aRows.size() > position)
		{
			aElement = aRows.get(position);
		}
		else
		{
			aElement = null;
		}

		if (holder instanceof ViewHolderGroup)
		{
			// The expand state comes from aExpandedGroups, not from the element's own field, so it
			// stays correct between rebuilds.
			holder.setData(aElement, aElement != null && aExpandedGroups.contains(aElement.combinedFilterId));
		}
		else if (holder instanceof ViewHolderChild)
		{
			holder.setData(aElement);
		}

	}

	@Override
	public void onViewRecycled(BaseViewHolder holder)
	{
		// For child rows this removes the cells added at bind time. Group rows override reset so
		// their layout views are kept.
		holder.reset();
	}

	@Override
	public int getItemCount()
	{
		return aRows.size();
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView)
	{
		super.onAttachedToRecyclerView(recyclerView);

		// ArrayList.add always returns true, so only the size check limits the setup to the first
		// view.
		if (aRecyclerViews.add(recyclerView))
		{
			if (aRecyclerViews.size() == 1)
			{
				// add layout observer to first recycler view
				if (aLayoutChangeListener == null)
				{
					aLayoutChangeListener = new View.OnLayoutChangeListener()
					{
						@Override
						public void onLayoutChange(View v,
						                           int left,
						                           int top,
						                           int right,
						                           int bottom,
						                           int oldLeft,
						                           int oldTop,
						                           int oldRight,
						                           int oldBottom)
						{
							calculateColumnCount(v);
						}
					};
				}

				recyclerView.addOnLayoutChangeListener(aLayoutChangeListener);

				// set observer to update values on data changes
				OnDemandOverseer.addOnDemandDataObserver(this);
			}
		}
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView)
	{
		super.onDetachedFromRecyclerView(recyclerView);

		if (aRecyclerViews.remove(recyclerView))
		{
			if (aRecyclerViews.size() == 0)
			{
				// The observer is removed only once the last view has detached.
				OnDemandOverseer.removeOnDemandDataObserver(this);
			}

			// unset observer for view change
			if (aLayoutChangeListener != null)
			{
				recyclerView.removeOnLayoutChangeListener(aLayoutChangeListener);
			}
		}
	}

	@Override
	public void OnDemandTypeChanged(OnDemandOverseer.OnDemandType aType)
	{

	}

	@Override
	public void onDemandDataChanged(boolean aIsUserAction)
	{
		// After a filter change by the user, only the masks are compared. Any other change rebuilds
		// the lists, and a change there also refreshes the masks and the rows.
		updateData(!aIsUserAction, aIsUserAction, false);
	}

	private void calculateColumnCount(@Nullable View aView)
	{
		// calculate column count
		boolean		aUpdate = false;

		if (aView != null && aView.getWidth() > 0)
		{
			// Integer division of the view width by one item's width, at least 1. Example: a width
			// of 1080 px with a 300 px item width gives 3 columns, and a width narrower than one
			// item still gives 1.
			final int	aNewColumnCount = Math.max(1, aView.getWidth() / aView.getResources().getDimensionPixelOffset(R.dimen.onDemandFilterItemWidth));

			if (aNewColumnCount != aColumnCount)
			{
				aColumnCount = aNewColumnCount;
				aUpdate = true;
			}
		}
		else
		{
			// for all other cases use 1 as column count
			if (aColumnCount != 1)
			{
				aColumnCount = 1;
				aUpdate = true;
			}
		}

		if (aUpdate)
		{
			// Requests a list refresh. The stored raw lists are cleared first, so every non-empty
			// group is regrouped for the new column count.
			for (int i = 0; i < aOriginalFilters.size(); i++)
			{
				aOriginalFilters.set(i, new ArrayList<FilterBase>());
			}

			// Rebuilds every group with the new column count. That rebuild then also re-flattens
			// the rows and refreshes the masks.
			updateData(true, false, false);
		}
	}


	/**
	 * Display names for one filter group. plural falls back to single when it is not given.
	 */
	private static class Group
	{
		String	single;
		String	plural;

		Group(@NonNull String aSingle)

		{
			this(aSingle, null);
		}

		Group(@NonNull String aSingle, @Nullable String aPlural)
		{
			this.single = aSingle;
			this.plural = (aPlural != null ? aPlural : aSingle);
		}
	}

	/**
	 * Base of every row and cell. combinedFilterId packs filterType and subType, and it is also
	 * the key stored in aExpandedGroups.
	 */
	abstract static class FilterElement
	{
		long	combinedFilterId;
		String	title;
		FilterType	filterType;
		int			subType;

		private FilterElement()
		{

		}

		static long getCombinedFilterId(FilterType aType, int aSubType)
		{
			// Sets the sign bit, puts the type ordinal in bits 32 to 62 and the sub type in the
			// low 32 bits. Example: ordinal 2 and sub type -1 give 0x80000002FFFFFFFF.
			return Long.MIN_VALUE | (((long) aType.ordinal()) & 0x7FFFFFFFL) << 32 | (((long) aSubType) & 0xFFFFFFFFL);
		}

		static FilterType getFilterTypeFromId(long aId)
		{
			try
			{
				// Masking clears the sign bit, so the shift gives back the ordinal. An index
				// outside values() is caught and FILTER_TYPE_NUM is returned.
				return FilterType.values()[(int) ((aId & 0x7FFFFFFF00000000L) >> 32)];
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				return FilterType.FILTER_TYPE_NUM;
			}
		}

		static int getSubFilterFromId(long aId)
		{
			// Reads the low 32 bits as an unsigned value only if the sign bit is set. The int cast
			// turns 0xFFFFFFFF back into -1, and an id without the sign bit also yields -1.
			long aSubFilter = ((aId & Long.MIN_VALUE) != 0 ? aId & 4294967295L : -1);
			return (aSubFilter >= 0 ? (int) aSubFilter : -1);
		}


		FilterType getFilterType()
		{
			return filterType;
		}

		int getSubType()
		{
			return subType;
		}

	}

	/**
	 * Top-level group header. Its sub type is always negative, which separates it from a sub group
	 * with the same type.
	 */
	static class RowElementGroup extends FilterElement
	{
		boolean	isExpanded;

		private RowElementGroup()
		{
			super();
		}

		static RowElementGroup createRowElementGroup(FilterType aType, int aSubType)
		{
			if (aSubType >= 0)
			{
				throw new IllegalArgumentException("Subfilter must < 0");
			}
			else
			{
				RowElementGroup aGroup = new RowElementGroup();
				aGroup.subType = aSubType;
				aGroup.filterType = aType;
				aGroup.combinedFilterId = getCombinedFilterId(aType, aSubType);
				return aGroup;
			}
		}

		/**
		 * Rows shown under this header when it is expanded, in display order.
		 */
		ArrayList<FilterElement> 	associatedChildren	= new ArrayList<>();
	}

	private static class RowElementSubGroup extends RowElementGroup
	{
		/**
		 * Sub types must be zero or more. They are the header ids from the raw list and become the
		 * sub type of the items below.
		 */
		static RowElementSubGroup createRowElementSubGroup(FilterType aType, int aSubType)
		{
			if (aSubType < 0)
			{
				throw new IllegalArgumentException("Subfilter cannot < 0");
			}
			else
			{
				RowElementSubGroup	aGroup = new RowElementSubGroup();
				aGroup.filterType = aType;
				aGroup.subType = aSubType;
				aGroup.combinedFilterId = getCombinedFilterId(aType, aSubType);
				return aGroup;
			}
		}
	}

	/**
	 * One adapter row of cells. A row holding the "all" cell holds only that one cell.
	 */
	private static class RowElementChildren extends FilterElement
	{
		ArrayList<ChildElement> children = new ArrayList<>();
		boolean	isAllElement;

		static RowElementChildren createRowElementChildren(FilterType aType, int aSubType)
		{
			RowElementChildren	aChildren = new RowElementChildren();
			aChildren.subType = aSubType;
			aChildren.filterType = aType;
			aChildren.combinedFilterId = getCombinedFilterId(aType, aSubType);
			aChildren.isAllElement = false;
			return aChildren;
		}

		static RowElementChildren createRowElementChildrenAll(FilterType aType, int aSubType)
		{
			RowElementChildren	aChildren = new RowElementChildren();
			aChildren.subType = aSubType;
			aChildren.filterType = aType;
			aChildren.combinedFilterId = getCombinedFilterId(aType, aSubType);
			aChildren.isAllElement = true;
			return aChildren;
		}

		/**
		 * Every call in this file passes false, so cells are only appended.
		 */
		void addChildElement(ChildElement aElement, boolean aClear)
		{
			if (aClear)
			{
				children.clear();
			}

			children.add(aElement);
		}

	}

	/**
	 * One cell: an "all" cell, an item cell with item set, or a placeholder. Both "all" cells and
	 * placeholders have a null item.
	 */
	private static class ChildElement extends FilterElement
	{
		boolean			isAllElement;
		FilterBase		item;
		boolean			isPlaceholder;

		static ChildElement createChildElementAll(FilterType aType, int aSubType, @NonNull String aTitle)
		{
			ChildElement	aElement = new ChildElement();
			aElement.subType = aSubType;
			aElement.filterType = aType;
			aElement.combinedFilterId = getCombinedFilterId(aType, aSubType);
			aElement.isAllElement = true;
			aElement.title = aTitle;
			return aElement;
		}

		static ChildElement createChildElementItem(FilterType aType, int aSubType, FilterBase aFilter)
		{
			ChildElement	aElement = new ChildElement();
			aElement.subType = aSubType;
			aElement.filterType = aType;
			aElement.combinedFilterId = getCombinedFilterId(aType, aSubType);
			aElement.isAllElement = false;
			aElement.item = aFilter;
			return aElement;
		}

		static ChildElement createChildElementPlaceholder(FilterType aType, int aSubType)
		{
			ChildElement	aElement = new ChildElement();
			aElement.subType = aSubType;
			aElement.filterType = aType;
			aElement.combinedFilterId = getCombinedFilterId(aType, aSubType);
			aElement.isAllElement = false;
			aElement.item = null;
			aElement.isPlaceholder = true;
			return aElement;
		}
	}

	class BaseViewHolder extends RecyclerView.ViewHolder
	{
		FilterElement aItem;
		ViewGroup		root;

		BaseViewHolder(View itemView)
		{
			super(itemView);
			// The tag lets code holding only the row view find its holder.
			itemView.setTag(this);
			// Cast to ViewGroup so that child rows can add and remove cell views.
			root = (ViewGroup) itemView;
		}

		void setData(@Nullable FilterElement aItem)
		{

		}

		void setData(@Nullable FilterElement aItem, boolean aIsExpanded)
		{

		}

		void reset()
		{
			aItem = null;
			// Clears all child views. Only ViewHolderChild keeps this, since it rebuilds its cells
			// on every bind.
			root.removeAllViewsInLayout();
		}

	}

	private class ViewHolderGroup extends BaseViewHolder
	{
		TextView		textView;
		ImageView		imageView;
		View			dividerView;

		ViewHolderGroup(View itemView)
		{
			super(itemView);

			textView = (TextView) itemView.findViewById(R.id.title);
			imageView = (ImageView) itemView.findViewById(R.id.image);
			dividerView = itemView.findViewById(R.id.divider);

			// toggle expand state on click
			root.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (aItem != null)
					{
						// Toggles the id first, because onGroupStateChanged and later binds read
						// the state from aExpandedGroups.
						if (aExpandedGroups.contains(aItem.combinedFilterId))
						{
							aExpandedGroups.remove(aItem.combinedFilterId);
							onGroupStateChanged(aItem, false);
						}
						else
						{
							aExpandedGroups.add(aItem.combinedFilterId);
							onGroupStateChanged(aItem, true);
						}
					}
				}
			});
		}

		@Override
		void setData(@Nullable FilterElement aItem, boolean aIsExpanded)
		{
			this.aItem = aItem;

			if (aItem != null)
			{
				// Sets the text only when it differs, which avoids a new text layout on every
				// rebind.
				if (!Helper.equals(textView.getText().toString(), aItem.title))
				{
					textView.setText(aItem.title);
				}

				imageView.setImageResource(!aIsExpanded ? R.drawable.ic_chevron_right_white_24dp : R.drawable.ic_expand_more_white_24dp);

				// check if we are a genre
				final ColorSelectableImageItemView aView = ViewUtil.findViewByClass(itemView, ColorSelectableImageItemView.class);

				if (aView != null)
				{
					// A genre sub group's sub type is the genre type id, so it selects that
					// genre's color. All other headers get a transparent color.
					if (aItem.filterType == FilterType.GENRE && aItem.subType != -1)
					{
						aView.setGenreColor(GenreColorHelper.getGenreColor(aItem.subType));
					}
					else
					{
						aView.setGenreColor(GenreColorHelper.COLOR_TRANSPARENT);
					}
				}
			}
			else
			{
				reset();
			}


			if (dividerView != null)
			{
				// The divider is hidden only on the first row.
				dividerView.setVisibility(getAdapterPosition() == 0 ? View.GONE : View.VISIBLE);
			}
		}

		@Override
		void reset()
		{
			aItem = null;
			textView.setText("");
			imageView.setImageDrawable(null);
		}
	}

	private class ViewHolderChild extends BaseViewHolder
	{

		ViewHolderChild(@NonNull View itemView)
		{
			super(itemView);
		}

		@Override
		void reset()
		{
			super.reset();
		}

		@Override
		void setData(@Nullable FilterElement aItem)
		{
			this.aItem = aItem;

			if (aItem != null && aItem instanceof RowElementChildren)
			{
				RowElementChildren	aElement = (RowElementChildren) aItem;

				// Cells are rebuilt on every bind, because the cell count follows the column count
				// of the row.
				root.removeAllViewsInLayout();

				if (aElement.children.size() > 0)
				{
					for (ChildElement aChildElement : aElement.children)
					{
						final View	aView;

						if (aChildElement.isPlaceholder)
						{
							aView = LayoutInflater.from(root.getContext()).inflate(R.layout.on_demand_dynamic_filter_item_ph, null);
						}
						else
						{
							aView = LayoutInflater.from(root.getContext()).inflate(R.layout.on_demand_dynamic_filter_item, null);
						}

						// Each cell gets width 0 and weight 1, so the cells share the row width
						// equally. Placeholders take space too, which keeps a short last row
						// aligned with the full rows above it.
						final LinearLayout.LayoutParams aParams = new LinearLayout.LayoutParams(0, root.getResources().getDimensionPixelOffset(R.dimen.onDemandDynamicFilterItemHeight), 1);
						aParams.gravity = Gravity.CENTER_VERTICAL;

						root.addView(aView, aParams);

						// check if it is a placeholder?
						if (!aChildElement.isPlaceholder)
						{
							final CheckBox aCheckBox = (CheckBox) aView.findViewById(R.id.checkbox);
							final TextView aText = (TextView) aView.findViewById(R.id.text);

							if (aChildElement.isAllElement)
							{
								aText.setText("Alle");

								// Sub type -1 means the group-level "all" cell, which reflects the
								// whole filter type. A sub group's "all" cell reflects only the
								// items of that sub group.
								if (aChildElement.subType == -1)
								{
									aCheckBox.setChecked(OnDemandOverseer.areAllFilterSelectedByType(aItem.filterType));
								}
								else
								{
									aCheckBox.setChecked(OnDemandOverseer.areAllFilterSelectedFromListByType(aItem.filterType, getFilterIdsFromSubFilterGroup(aItem.filterType, aItem.subType)));
								}
							}
							else
							{
								aText.setText(aChildElement.item.aName);

								aCheckBox.setChecked(OnDemandOverseer.isFilterSelected(aChildElement.filterType, aChildElement.item.aId));
							}

							// set filter event for checkbox
							aView.setTag(aChildElement);
							aView.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									if (v.getTag() instanceof ChildElement)
									{
										final ChildElement	aChildElement = (ChildElement) v.getTag();
										final CheckBox	aCheckBox = (CheckBox) v.findViewById(R.id.checkbox);

										if (aChildElement != null)
										{
											if (aChildElement.isAllElement)
											{
												if (aChildElement.subType == -1)
												{
													OnDemandOverseer.setFilterAll(aChildElement.filterType, !OnDemandOverseer.areAllFilterSelectedByType(aChildElement.filterType));
												}
												else
												{
													// Passes the sub group's ids whose selection matches
													// the current checkbox state. Example: a checked
													// "all" box sends the selected ids.
													OnDemandOverseer.modifyFilterMaskMultiForType(aChildElement.filterType,
															getFilterIdsFromSubFilterGroupWithState(aChildElement.filterType, aChildElement.subType, aCheckBox.isChecked()));
												}
											}
											else if (aChildElement.item != null)
											{
												OnDemandOverseer.modifyFilterMask(aChildElement.filterType, aChildElement.item.aId);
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

	/**
	 * Orders genres by ascending genre type id. Any pair that is not two genres compares as -1.
	 */
	private class GenreTypeComparator implements Comparator<FilterBase>
	{
		@Override
		public int compare(FilterBase o1, FilterBase o2)
		{
			if (o1 instanceof OnDemandGenre && o2 instanceof OnDemandGenre)
			{
				return ( (OnDemandGenre) o1).aTypeId - ( (OnDemandGenre) o2).aTypeId;
			}

			return -1;
		}
	}
}
