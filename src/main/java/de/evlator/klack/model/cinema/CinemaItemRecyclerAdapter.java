/*
 * Feeds a RecyclerView with a list of movies interleaved with advertisement rows, all held as
 * RowData in one list whose indices are the adapter positions. setDataNG builds or merges that
 * list for three update modes, then issues range notifications. For ad rows it asks the hosting
 * Activity, used as an IAdDistributor, where inline ads go, and it closes the list with a footer
 * ad. Movie rows bind through ItemViewHolder, which fills texts, badges and the remember button
 * and loads posters through an ImageHandlerNG adapter that stays registered while at least one
 * RecyclerView is attached. Ad rows bind through AdViewHolder, which hosts the view the Activity
 * supplies. Selection is tracked by movie id and mapped to a row index, and a global text scale
 * sizes movie rows when their holders are created.
 */
package de.evlator.klack.model.cinema;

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
import de.evlator.gong.model.cinema.CinemaOverseer;
import de.evlator.gong.model.cinema.Movie;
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
 * Positions seen by RecyclerView count ad rows; the "real" counts and lists below skip them and
 * report only movie rows.
 */
public class CinemaItemRecyclerAdapter extends RecyclerView.Adapter<CinemaItemRecyclerAdapter.BaseViewHolder> {

    public enum UPDATE_TYPES {
        FIRST_REQUEST,  //ersetzt alle Daten

        ADD,            //fügt weitere ein

        UPDATE_CURRENT, //updated bestehende und fügt die neuen hinten an

        /**
         * No case in setDataNG handles this constant, so passing it leaves the new list null and
         * every row is removed.
         */
        TYPES_NUM
    }

	/**
	 * Movie rows and ad rows in display order. setDataNG replaces this list rather than copying
	 * it, and in ADD mode it edits the list in place before assigning it again.
	 */
	@NonNull
	private ArrayList<RowData>				aRowData			= new ArrayList<>();
	/**
	 * RecyclerViews this adapter is attached to; the image adapter is registered when the first
	 * one attaches and unregistered when the last one detaches.
	 */
	private ArrayList<RecyclerView> aRecyclerViews = new ArrayList<>();
	private int								aSpanCount			= 1;
	private Activity						aActivity;
	/**
	 * Created lazily on the first attachment and reused across later attach and detach cycles.
	 */
	private ImageHandlerNG.ImageAdapter		aImageAdapter;
	private OnItemClickListener				aItemClickListener;
	private OnItemRememberClickListener		aOnItemRememberClickListener;
	/**
	 * Text scale last read from GlobalTextScaleService; onCreateViewHolder multiplies the movie
	 * row height by it.
	 */
	private float							aGlobalScale		= 1.0f;
	/**
	 * Row index of the selected movie, derived from aSelectedItemId by setSelectedItem;
	 * NO_POSITION when no row matches.
	 */
	private int								aSelectedItemPosition	= RecyclerView.NO_POSITION;
	/**
	 * Selected movie id. It is kept even when no row matches, so refreshSelectedItem can find the
	 * movie again after the data changes; -1 means none.
	 */
	private long							aSelectedItemId		= -1;

	public CinemaItemRecyclerAdapter(@NonNull Activity aActivity) {
		this.aActivity = aActivity;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
	    aItemClickListener    = listener;
    }

    public void setOnItemRememberClickListener(OnItemRememberClickListener listener) {
	    aOnItemRememberClickListener    = listener;
    }

    /**
     * Runs on every attachment. Example: when the scale goes from 1.0 to 1.3, all rows are marked
     * changed and bound again, and holders created afterwards get 1.3 times the layout height.
     */
    private void checkGlobalScale(@NonNull Context context) {
		float global	= GlobalTextScaleService.getTextScale(context);

		// Rebind all rows when the text scale has changed
		if(global != aGlobalScale) {
			aGlobalScale	= global;
			notifyItemRangeChanged(0, aRowData.size());
		}
	}

	/**
	 * Recomputes the row index after rows have moved. Example: the selected movie sat at row 3,
	 * and a reload put it at row 5 behind two new ad rows; this call notifies rows 3 and 5.
	 */
	public void refreshSelectedItem() {
		setSelectedItem(aSelectedItemId);
	}

	public void setSelectedItem(Movie selectedItem) {
		setSelectedItem(selectedItem != null ? selectedItem.id : -1);
	}

	/**
	 * Scans linearly for the first movie row with this id, skipping ad rows. The old and new rows
	 * are notified only when the index changes, so their holders rebind and setData sets the
	 * selected state from aSelectedItemPosition.
	 */
	public void setSelectedItem(long selectedItemId) {
		int newSelectedItem = RecyclerView.NO_POSITION;
		if (selectedItemId != -1) {
			for (int i = 0, n = aRowData.size(); i < n; i++) {
				RowData rowData = aRowData.get(i);
				if (!rowData.isAdRow && rowData.item != null && ((Movie) rowData.item).id == selectedItemId) {
					newSelectedItem = i;
					break;
				}
			}
		}
		if (newSelectedItem != aSelectedItemPosition) {
			if (aSelectedItemPosition != RecyclerView.NO_POSITION) {
				notifyItemChanged(aSelectedItemPosition);
			}
			if (newSelectedItem != RecyclerView.NO_POSITION) {
				notifyItemChanged(newSelectedItem);
			}
			// Assigned after the notifications; the rebinding they schedule happens later, during
			// layout, and reads the new value.
			aSelectedItemPosition = newSelectedItem;
		}
		aSelectedItemId = selectedItemId;
	}

    public void setSpanCount(int spanCount) {
        if (aSpanCount != spanCount) {
            aSpanCount = spanCount;
        }
    }

//#################################################################################################

    public void setDataNG(@Nullable ArrayList<Movie> newData, UPDATE_TYPES type) {
        // Builds the new row list for the chosen mode, then swaps it into aRowData and notifies.
        // An inline ad with adPositioning p sits directly before the movie with index p, and a
        // footer ad goes at the end.
        ArrayList<RowData> listData = null;

        final int itemCountOld = aRowData.size();
        int itemCount;

        ArrayList<RowData> adRows = null;
        int realRowCount = 0;

        switch (type) {
            case FIRST_REQUEST:
                //Lösche vorhandene Anzeigen
                ((IAdDistributor) aActivity).clearAds();

                // clear if we have old data
                if (newData == null || newData.size() == 0) {
                    // A first request with no movies removes the old rows right here and returns,
                    // skipping the shared notification code at the end.
                    if (aRowData.size() > 0) {
                        aRowData.clear();
                        notifyItemRangeRemoved(0, itemCountOld);
                        return;
                    }
                    // With no old rows and no new ones, control reaches the save step with zero
                    // rows.
                    listData = null;
                    break;
                }

                listData    = new ArrayList<>();
                // pos always equals i, the movie's index. Example: three movies with ads offered
                // at 0 and 2 give [ad0, m0, m1, ad2, m2, footer3].
                int pos = 0;
                for (int i = 0, n = newData.size(); i < n; i++) {
                    if (aActivity instanceof IAdDistributor && ((IAdDistributor) aActivity).hasAdViewAtPosition(pos, false)) {
                        RowData ad = RowData.adRow(pos, false);
                        listData.add(ad);
                        // The distributor's placement height is stored on the row;
                        // onBindViewHolder hands it to AdViewHolder, which reads it as dp.
                        if (ad != null) ad.setMaxHeight(((IAdDistributor) aActivity).getMaxHeightOfPlacement(pos, false));
                    }
                    listData.add(RowData.dataRow(newData.get(i)));

                    pos++;
                }

                // After the loop pos equals the movie count, so the footer is keyed by that count.
                // It is added whatever the count is.
                RowData rowData = RowData.adRow(pos, true);
                listData.add(rowData);
                rowData.setMaxHeight(((IAdDistributor) aActivity).getMaxHeightOfPlacement(pos, true));
                break;

            case ADD:
                // we have no data to add, so no update
                if (newData == null || newData.size() == 0) {
                    break;
                } else {
                    // Ads are stripped first, so aRowData holds only movie rows while new movies
                    // are appended and ad slots are recounted.
                    adRows = getAdRows();  //hole die vorhandenen Anzeigen unten

                    if (adRows != null && adRows.size() > 0) {
                        for (RowData row : adRows) {
                            aRowData.remove(row);   //entferne die vorhandenen Anzeigen
                        }
                    }

                    // already got some data, lets add new to these
                    realRowCount = aRowData.size();
                    // listData is the same object as aRowData, so the appends below edit the live
                    // list directly. realRowCount is the movie count before those appends.
                    listData = aRowData;

                    // Movies whose id is already present are skipped, so a repeated page adds no
                    // duplicate rows; hasItem scans the whole list for each candidate.
                    for (int i = 0, n = newData.size(); i < n; i++) {
                        // ignore all items that has an id we already have
                        if (!hasItem(newData.get(i))) listData.add(RowData.dataRow(newData.get(i)));
                    }

                    itemCount = aRowData.size();


                    if (aActivity instanceof IAdDistributor) {

                        // do we need to insert?
                        if (itemCount > realRowCount) {       //nur wenn neue Daten reinkommen
                            // Asks only about slots among the newly appended movie indices. A slot
                            // already held by a row in adRows, the footer included, is not created
                            // twice.
                            for (int i = realRowCount, n = itemCount; i < n; i++) {
                                if (aActivity instanceof IAdDistributor &&
                                        ((IAdDistributor) aActivity).hasAdViewAtPosition(i, false)) {

                                    if (!hasAdPositioning(adRows, i)) {
                                        if (adRows == null) adRows = new ArrayList<>();

                                        rowData = RowData.adRow(i, false);
                                        adRows.add(rowData);
                                        if (rowData != null) rowData.setMaxHeight(((IAdDistributor) aActivity).getMaxHeightOfPlacement(i, false));
                                    }
                                }
                            }

                        }

                        // we need to compensate for ads already added
                        int offset = 0;


                        // is there some ads we need to add?
                        if (adRows != null && adRows.size() > 0) {


                            //Füge zuerst die AD-Rows ein und prüfe, ob bei denen die Position wieder frei ist (dann füge ab nach unten)
                            for (RowData row : adRows) {
                                // Each insert adds one row and also raises offset, so
                                // listData.size() - offset stays equal to the movie count, and an
                                // ad is placed only if a movie follows its slot. Example: with
                                // five movies and ads at 0 and 3, ad0 goes to index 0, then ad3 to
                                // 3 + 1 = 4, giving [ad0, m0, m1, m2, ad3, m3, m4]. The offset
                                // arithmetic depends on adRows being in ascending adPositioning
                                // order. Ads whose slot lies past the last movie are not put back.
                                if (row.isAdRow && row.adPositioning < listData.size() - offset && !row.isFooter) {
                                    listData.add(row.adPositioning + offset++, row);
                                }
                            }
                            // The kept footer goes back at the end of the list.
                            for (RowData row : adRows) {
                                if (row.isFooter) {
                                    listData.add(row);
                                }
                            }

                        }

                        // Is the last row the footer ad?
                        rowData = getFooterAd(listData);
                        // When there is no footer, one is appended only if the movie count exceeds
                        // the last inline ad's slot plus two. Example: with the last inline ad at
                        // 3, at least six movies are needed. With no inline ad, footerPos is size
                        // - 1, which always passes.
                        if (rowData == null) {
                            int lastAdPos = getLastAdRowAdPositioning(listData);
                            int footerPos = 0;
                            if (lastAdPos != -1) {
                                footerPos = lastAdPos + 2;
                            } else {
                                footerPos = listData.size() - 1;
                            }

                            if (footerPos < listData.size() - offset) {
                                rowData = RowData.adRow(listData.size() - 1, true);
                                listData.add(rowData);
                                rowData.setMaxHeight(((IAdDistributor) aActivity).getMaxHeightOfPlacement(listData.size() - 1, true));
                            }
                        }
                    }
                    break;
                }

            case UPDATE_CURRENT:
                if (newData == null || newData.size() == 0) {
                    // we have no data to perform a current update with, so no update
                    ((IAdDistributor) aActivity).clearAds();

                    // Same early exit as a first request, after the distributor's ads have been
                    // cleared.
                    if (aRowData.size() > 0) {
                        aRowData.clear();
                        notifyItemRangeRemoved(0, itemCountOld);
                        return;
                    }

                    listData = null;
                } else {
                    adRows = getAdRows();  //hole die vorhandenen Anzeigen unten

                    if (adRows != null && adRows.size() > 0) {
                        for (RowData row : adRows) {
                            aRowData.remove(row);   //entferne die vorhandenen Anzeigen
                        }
                    }

                    // realRowCount is the old movie count, so ad slots are requested only for
                    // indices the old list did not reach.
                    realRowCount = aRowData.size();
                    // Builds a fresh list in the order of newData, so movies missing from newData
                    // disappear. Existing RowData objects are reused for known ids, and new ones
                    // are created for the rest.
                    listData = new ArrayList<>();

                    for (int i = 0, n = newData.size(); i < n; i++) {
                        if (hasItem(newData.get(i))) listData.add(getItemRowById(newData.get(i).id));
                        else listData.add(RowData.dataRow(newData.get(i)));
                    }

                    itemCount = listData.size();

                    if (aActivity instanceof IAdDistributor) {

                        // do we need to insert?
                        if (itemCount > realRowCount) {       //nur wenn neue Daten reinkommen
                            for (int i = realRowCount, n = itemCount; i < n; i++) {
                                if (aActivity instanceof IAdDistributor &&
                                        ((IAdDistributor) aActivity).hasAdViewAtPosition(i, false)) {

                                    if (!hasAdPositioning(adRows, i)) {
                                        if (adRows == null)
                                            adRows = new ArrayList<>();

                                        rowData = RowData.adRow(i, false);
                                        adRows.add(rowData);
                                        if (rowData != null) rowData.setMaxHeight(((IAdDistributor) aActivity).getMaxHeightOfPlacement(i, false));
                                    }
                                }
                            }

                        }


                        // we need to compensate for ads already added
                        int offset = 0;

                        // is there some ads we need to add?
                        if (adRows != null && adRows.size() > 0) {

                            //Füge zuerst die AD-Rows ein und prüfe, ob bei denen die Position wieder frei ist (dann füge ab nach unten)
							ArrayList<RowData> adDelete = new ArrayList<>();

                            for (RowData row : adRows) {
								// Same placement rule as in ADD. Placed ads are collected so that
								// afterwards adRows holds only the footer and the ads that have no
								// following movie.
								if (row.isAdRow && row.adPositioning < listData.size() - offset && !row.isFooter) {
                                    listData.add(row.adPositioning + offset++, row);
									adDelete.add(row);
                                }
                            }
							//Gelöschte Ads aus AdRow löschen
							if(adDelete.size()>0){
								for(RowData rowDataDelete : adDelete){
									adRows.remove(rowDataDelete);
								}
							}

							//Wenn AdRow noch Ads enthält, wurden neue Ads eingefügt haben packe den Footer nach unten
							if(adRows.size()>0){
								// The footer is re-keyed to the index of the current last row and
								// appended. Every other leftover ad is handed back to the
								// distributor through removeAdView and not kept.
								for(RowData rowDataDelete : adRows){
									if(rowDataDelete.isFooter){
										rowDataDelete.adPositioning=listData.size()-1;
										listData.add(rowDataDelete);
										offset++;
									}
									else{
										((IAdDistributor) aActivity).removeAdView(rowDataDelete.adPositioning, rowDataDelete.isFooter);
									}
								}
							}
                        }

                        // Is the last row the footer ad?
                        rowData = getFooterAd(listData);
                        // Same footer rule as in ADD.
                        if (rowData == null) {
                            int lastAdPos = getLastAdRowAdPositioning(listData);
                            int footerPos = 0;
                            if (lastAdPos != -1) {
                                footerPos = lastAdPos + 2;
                            } else {
                                footerPos = listData.size() - 1;
                            }

                            if (footerPos < listData.size() - offset) {
                                rowData = RowData.adRow(listData.size() - 1, true);
                                listData.add(rowData);
                                rowData.setMaxHeight(((IAdDistributor) aActivity).getMaxHeightOfPlacement(listData.size() - 1, true));
                            }
                        }
                    }
                    break;
                }
        }


        // save
        itemCount = listData != null ? listData.size() : 0;
        // In ADD, listData is aRowData itself, so this keeps the same object; in the other modes
        // the old list is dropped.
        aRowData = listData != null ? listData : new ArrayList<>();

        // Counts going to or from zero get an exact remove or insert; every other change rebinds
        // the shared range and inserts or removes the rest.
        if (itemCount == 0 && itemCountOld > 0) {
            notifyItemRangeRemoved(0, itemCountOld);
        } else if (itemCount > 0 && itemCountOld == 0) {
            notifyItemRangeInserted(0, itemCount);
        } else {
            // safe but not smart
            notifyItemRangeChanged(0, Math.min(itemCountOld, itemCount));
            // Example: with 10 old rows and 14 new ones, rows 0 to 9 are marked changed and 4 rows
            // are inserted at 10.
            if (itemCount > itemCountOld) notifyItemRangeInserted(itemCountOld, itemCount - itemCountOld);
            else if (itemCount < itemCountOld) notifyItemRangeRemoved(itemCount, itemCountOld - itemCount);
        }
    }

    /**
     * Footer rows match as well, since only isAdRow and adPositioning are compared; null or empty
     * input gives false.
     */
    private boolean hasAdPositioning(@Nullable ArrayList<RowData> rowData, int adPositioning) {
        if (rowData != null && rowData.size() > 0) {

            for (int i = 0, n = rowData.size(); i < n; i++) {
                RowData row = rowData.get(i);
                if (row.isAdRow && row.adPositioning == adPositioning) return true;
            }

        }

        return false;
    }

	/**
	 * Unlike a first request with no data, this leaves the distributor's ads untouched and only
	 * empties the rows.
	 */
	public void clearData() {
		if (aRowData.size() > 0) {
			// clear
			int itemCountOld = aRowData.size();

			aRowData.clear();

			notifyItemRangeRemoved(0, itemCountOld);
		}
	}

    /**
     * Counts the advertisement rows in the given list
     *
     * @return number of ad rows
     */
    private int getAdCountInList(ArrayList<RowData> rowData) {
        int count = 0;

        if (rowData != null && rowData.size() > 0) {
            for (RowData row : rowData) {
                if (row.isAdRow) ++count;
            }
        }

        return count;
    }

    @Nullable
    private ArrayList<RowData> getAdRows() {
        // Returns null rather than an empty list when there is no ad row, so callers check for
        // null.
        ArrayList<RowData> adRows = null;

        for (RowData row : aRowData) {
            if (row.isAdRow) {
                if (adRows == null) adRows = new ArrayList<>();
                adRows.add(row);
            }
        }

        return adRows;
    }


	/**
	 * Scans from the end and returns the last footer row, skipping null entries; returns null when
	 * there is none.
	 */
	private RowData getFooterAd(@NonNull ArrayList<RowData> rowData) {
		if (rowData.size() > 0) {
			for (int i = rowData.size() - 1; i >= 0; i--) {
				RowData row = rowData.get(i);

				if(row!=null) {
					if (row.isAdRow && row.isFooter) {
						return row;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Returns the adPositioning of the last non-footer ad in list order, or -1 if there is none;
	 * setDataNG adds 2 to it for the footer rule.
	 */
	private int getLastAdRowAdPositioning(@NonNull ArrayList<RowData> rowData) {
		int lastAdRowAdPos = -1;

		for (RowData row : rowData) {
			if (row.isAdRow && !row.isFooter) {
				lastAdRowAdPos = row.adPositioning;
			}
		}

		return lastAdRowAdPos;
	}

	/**
	 * Returns the first movie row with this id, or null. UPDATE_CURRENT calls it only after
	 * hasItem has confirmed the id with the same test.
	 */
	@Nullable
    private RowData getItemRowById(long pId) {
        for (RowData row : aRowData) {
            if (!row.isAdRow && row.item != null && ((Movie) row.item).id == pId) {
                return row;
            }
        }

        return null;
    }


    private boolean hasItem(@NonNull Movie pItem) {
        return hasItem(pItem.id);
    }

    /**
     * Linear scan of the movie rows by id; ad rows and rows without an item never match.
     */
    public boolean hasItem(long pId) {
        for (RowData row : aRowData) {
            if (!row.isAdRow && row.item != null && ((Movie) row.item).id == pId) {
                return true;
            }
        }

        return false;
	}

	public void modifyItemWithId(long pId) {
        // rebinds all rows, not only the one with the given id
        if (aRowData.size() > 0) {
            int pos = 0;
            notifyItemRangeChanged(pos, aRowData.size());
        }
    }

	public boolean hasData() {
		return !aRowData.isEmpty();
	}

    /**
     * Returns the movies in display order in a new list on each call, leaving out ad rows and rows
     * without an item.
     */
    @NonNull
    public ArrayList<Movie> getRealData() {
        ArrayList<Movie> data = new ArrayList<>();

        for (RowData row : aRowData) {
            if (!row.isAdRow) {
                if (row.item != null) data.add((Movie) row.item);
            }
        }

        return data;
	}

    /**
     * Same walk as getRealData, but collects only the ids.
     */
    public ArrayList<Long> getRealDataIds() {
        ArrayList<Long> data = new ArrayList<>();

        for (RowData row : aRowData) {
            if (!row.isAdRow) {
                if (row.item != null) data.add(((Movie) row.item).id);
            }
        }

        return data;
    }


	/**
	 * 1 for a movie row and 2 for an ad row; -1 past the end, a type onCreateViewHolder has no
	 * case for.
	 */
	@Override
	public int getItemViewType(int position) {
        if (aRowData.size() > position) {
            return aRowData.get(position).isAdRow ? 2 : 1;
        }

		return -1;
	}

	/**
	 * Movie rows get their inflated height scaled, e.g. 80 px at scale 1.25 becomes 100 px.
	 * Inflating with the parent and attachToRoot false gives the view layout params that can be
	 * scaled.
	 */
	@Override
	public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder	= null;

		switch(viewType) {
			case 1: {
				View item	= LayoutInflater.from(parent.getContext()).inflate(R.layout.on_demand_item, parent, false);
				ViewGroup.LayoutParams params = item.getLayoutParams();
				params.height	= (int)(aGlobalScale * params.height);
				holder	= new ItemViewHolder(item);
				break;
			}
			case 2:
				holder	= new AdViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.on_demand_item_ad, parent, false));
				break;
		}

		return (BaseViewHolder)holder;
	}

	/**
	 * A movie row binds the Movie at this position, or null, which makes setData reset the holder.
	 * An ad row fetches its view from the distributor by slot and footer flag, together with the
	 * stored max height.
	 */
	@Override
	public void onBindViewHolder(BaseViewHolder holder, int position) {
		if (holder instanceof ItemViewHolder) {
            Movie item = aRowData.size() > position ? (Movie) aRowData.get(position).item : null;
			((ItemViewHolder)holder).setData(item);
		} else if (holder instanceof AdViewHolder && aActivity instanceof IAdDistributor) {
			((AdViewHolder)holder).setAdView(((IAdDistributor) aActivity).getAdView(aRowData.get(position).adPositioning, true, aRowData.get(position).isFooter), aRowData.get(position).maxHeight);
		}
	}

	/**
	 * Runs before a holder is reused: a movie holder releases its bitmap, and an ad holder pauses
	 * and detaches its ad view.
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
     * Counts movie rows only; ad rows are excluded.
     */
    public int getRealItemCount() {
        int items = 0;

        for (RowData row : aRowData) {
            if (!row.isAdRow) ++items;
        }

        return items;
    }

	/**
	 * ArrayList.add always returns true, so registration happens only when the list size becomes
	 * one, i.e. on the first attachment. The text scale is checked again on every attachment.
	 */
	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		if(aRecyclerViews.add(recyclerView) && aRecyclerViews.size() == 1) {
			if(aImageAdapter == null) aImageAdapter = new ImageAdapter();
			ImageHandlerNG.getInstance(recyclerView.getContext()).registerAdapter(aImageAdapter);
		}
		checkGlobalScale(recyclerView.getContext());
	}

	/**
	 * remove returns true only for a RecyclerView in the list. When the last one goes, pending
	 * image state is cleared, which also purges the bitmap cache, and the image adapter is
	 * unregistered.
	 */
	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		super.onDetachedFromRecyclerView(recyclerView);
		if(aRecyclerViews.remove(recyclerView) && aRecyclerViews.size() == 0 && aImageAdapter != null) {
			aImageAdapter.clear();
			ImageHandlerNG.getInstance(recyclerView.getContext()).unregisterAdapter(aImageAdapter);
		}
	}

	private void onItemClicked(long itemId) {
        if (aItemClickListener != null) aItemClickListener.onItemClicked(itemId);
    }

    private void onItemRememberClicked(long itemId) {
        if (aOnItemRememberClickListener != null) aOnItemRememberClickListener.onItemRememberClicked(itemId);
    }

	/**
	 * Holders tag their item view with themselves, so visible ad rows are found by tag and
	 * rebound, which makes onBindViewHolder fetch the ad view from the distributor again.
	 */
	public void pokeAdItems(RecyclerView recyclerView) {
		if (recyclerView != null) {
			for (int i = 0; i < recyclerView.getChildCount(); i++) {
				View child = recyclerView.getChildAt(i);
				if (child != null && child.getTag() instanceof AdViewHolder) {
					notifyItemChanged(((AdViewHolder) child.getTag()).getAdapterPosition());
				}
			}
		}
	}

//#################################################################################################

    public static class ItemDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Ad rows are recognised by their view id and keep all four offsets at zero.
            final boolean isAd  = view.getId() == R.id.bc_list_row_ad;

            // no offset for ad rows
            if (!isAd) {
                // One density-independent pixel in pixels, truncated; at density 2.75 this is 2.
                int offset1 = (int) (parent.getResources().getDisplayMetrics().density * 1f);

                outRect.set(0, 0, 0, offset1);

                // On tablets every row gets the 1 dp gap on all sides. On phones a row gets the
                // bottom gap, plus a top gap unless it is at position 0, so there is no gap above
                // the list.
                if (AbstractApplication.isTabletApp(parent.getContext())) {
                    // add empty space outside
                    outRect.left = offset1;
                    outRect.right = offset1;

                    outRect.top = offset1;
                } else {
                    // add top only for first element
                    final int position = parent.getChildViewHolder(view).getAdapterPosition();
                    if (position != 0) {
                        outRect.top = offset1;
                    }
                }
            }
        }
    }

    //#################################################################################################

    public interface OnItemClickListener {
        void onItemClicked(long id);
    }

	public interface OnItemRememberClickListener {
		void onItemRememberClicked(long id);
	}

    //#################################################################################################

    static class BaseViewHolder extends RecyclerView.ViewHolder {
        BaseViewHolder(View itemView) {
            super(itemView);
        }
        /**
         * Does nothing by default; subclasses clear their state here before the holder is reused.
         */
        void reset() {
        }
    }

    //#################################################################################################

    class ItemViewHolder extends BaseViewHolder {
        TextView		aTitleView, aInfoView, aEpisodeView;
        ImageView       aImageView;
        View            aImageContainer;
        View            aPlayIcon;
        ColorSelectableImageItemView aColorContainer;
        ImageView       aRatingImageView;
        View            aBtnRememberView;
        ImageView       aBtnRememberImage;

        View            aImageViewIsNew;
        View            aImageViewIsTipp;
        View            aImageViewIs3d;
        View            aImageViewIsOv;

        private TextView        aViewStartAt;

        /**
         * Id of the bound movie, read by both click listeners at click time; -1 after reset.
         */
        long			aItemId;
        /**
         * URL last requested for this holder; onImageChanged ignores results for any other URL, so
         * a late image for a rebound holder is not shown.
         */
        String          imageUrl;
        Drawable		aRememberDefault;
        Drawable		aRememberActive;

        @SuppressLint("WrongViewCast")
        ItemViewHolder(@NonNull View itemView) {
            super(itemView);

            itemView.setTag(this);

            // The listener reads aItemId when the click happens, so it always reports the movie
            // bound at that moment.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClicked(aItemId);
                }
            });

            aTitleView		= (TextView)itemView.findViewById(R.id.title);
            aInfoView		= (TextView)itemView.findViewById(R.id.info);
            aEpisodeView    = (TextView)itemView.findViewById(R.id.episode);
			aImageView		= (ImageView)itemView.findViewById(R.id.image);
			aImageContainer = itemView.findViewById(R.id.image_container);
			aPlayIcon        = itemView.findViewById(R.id.play_icon);
            aColorContainer	= (ColorSelectableImageItemView)itemView.findViewById(R.id.color_container);
            aRatingImageView = (ImageView)itemView.findViewById(R.id.image_rating_overall);
            aBtnRememberView  = itemView.findViewById(R.id.btn_remember_on_demand);
            aBtnRememberView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemRememberClicked(aItemId);
                }
            });
			// The remember icon is the ImageView inside the button view, found by its class.
			aBtnRememberImage = ViewUtil.findViewByClass(aBtnRememberView, ImageView.class);
            aImageViewIsNew = itemView.findViewById(R.id.image_is_new);
            aImageViewIsTipp = itemView.findViewById(R.id.image_is_tip);
            aImageViewIs3d = itemView.findViewById(R.id.image_is_3d);
            aImageViewIsOv = itemView.findViewById(R.id.image_is_ov);

            aViewStartAt= (TextView)itemView.findViewById(R.id.start_at);

            // Both icons are loaded once per holder and swapped in setData and reset.
            aRememberDefault    = AppCompatResources.getDrawable(itemView.getContext(), R.drawable.ic_remember_on_demand_inactive_lolli);
            aRememberActive     = AppCompatResources.getDrawable(itemView.getContext(), R.drawable.ic_remember_on_demand_active_lolli);
        }

        @Override
        void reset() {
            aTitleView.setText(null);
            aInfoView.setText(null);
            aEpisodeView.setText(null); aEpisodeView.setVisibility(View.GONE);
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
            aImageViewIs3d.setVisibility(View.GONE);
            aImageViewIsOv.setVisibility(View.GONE);
            aImageViewIsTipp.setVisibility(View.GONE);
            aImageViewIsNew.setVisibility(View.GONE);
            if (aPlayIcon != null) aPlayIcon.setVisibility(View.GONE);
			itemView.setSelected(false);
            if (aViewStartAt != null) {
                aViewStartAt.setText(null);
                aViewStartAt.setVisibility(View.GONE);
            }
        }

        /**
         * Binds a Movie, or resets on null. Texts are set only when they differ from the shown
         * ones, so rebinding the same movie after a selection change leaves them untouched.
         */
        void setData(@Nullable Movie item) {
            if (item != null) {
                aItemId = item.id;
                // The genre id is mapped to a genre category and then to a color for the color
                // container.
                aColorContainer.setGenreColor(GenreColorHelper.getGenreColor(OnDemandOverseer.getGenreCategoryFromOnDemandGenre(item.genreId)));
				if(!Helper.equals(aTitleView.getText().toString(), item.title))
					aTitleView.setText(item.title);
                String episode = item.getEpisodeString();
                if (episode != null && episode.length() != 0) {
                    if(!Helper.equals(aEpisodeView.getText().toString(), episode)) {
                        aEpisodeView.setText(episode);
                        aEpisodeView.setVisibility(View.VISIBLE);
                    }
                } else {
                    aEpisodeView.setText(null);
                    aEpisodeView.setVisibility(View.GONE);
                }
                // The info line is the genre, then ", country", then " year". Example: genre
                // Drama, country France and year 2019 give "Drama, France 2019"; without a country
                // it reads "Drama 2019".
                StringBuilder bd = new StringBuilder();
                if (item.genreId != -1) {
					String genreString = OnDemandOverseer.getGenreName(item.genreId);
					if (genreString != null && genreString.length() > 0) {
						bd.append(genreString);
					}
				}
				if (Helper.ensureValidString(item.country)) {
					if (bd.length() > 0) {
						bd.append(", ");
					}
					bd.append(item.country);
				}
                if (item.year > 0) { //TODO Was mache ich ohne Land?
                    if (bd.length() > 0) {
                        bd.append(" ");
                    }
                    bd.append(item.year);
                }

                String str = bd.toString();
                if (str.length() > 0) {
					if(!Helper.equals(aInfoView.getText().toString(), str))
						aInfoView.setText(str);
                    aInfoView.setVisibility(View.VISIBLE);
                } else {
                    aInfoView.setText(null);
                    aInfoView.setVisibility(View.GONE);
                }

                // The poster is reloaded only when the URL changes, and the old drawable is
                // released first. The request names this holder as owner, and the result comes
                // back through ImageAdapter.put to onImageChanged.
                if (!Helper.equals(imageUrl, item.getImageUrl())) {
                    if (aImageView.getDrawable() != null) {
                        BitmapCache.release(aImageView.getDrawable());
                        aImageView.setImageDrawable(null);
                    }
                    imageUrl = item.getImageUrl();
                    if (imageUrl != null) {
                        if (aImageAdapter != null) {
                            aImageAdapter.getImage(imageUrl, this, false);
                        }
                    }
                    else
                    	onImageChanged(null,null);
                }

                // The play icon is shown only when the movie has an apaId.
                if(aPlayIcon != null) aPlayIcon.setVisibility(TextUtils.isEmpty(item.apaId) ? View.GONE : View.VISIBLE );

                // The rating sets the drawable level, and the view is hidden at 0 or below.
                aRatingImageView.setImageLevel(item.rating);
                aRatingImageView.setVisibility(item.rating > 0 ? View.VISIBLE : View.GONE);

                // The tag holds the movie id; the icon shows whether CinemaOverseer has the movie
                // as a watch item.
                aBtnRememberView.setTag(this.aItemId);
                aBtnRememberImage.setImageDrawable(CinemaOverseer.hasWatchItemById(this.aItemId)
                                                    ? aRememberActive : aRememberDefault);

                aImageViewIsTipp.setVisibility(item.isTip ? View.VISIBLE : View.GONE);
                aImageViewIsNew.setVisibility(item.isNew ? View.VISIBLE : View.GONE);
                aImageViewIs3d.setVisibility(item.is3D ? View.VISIBLE : View.GONE);
                aImageViewIsOv.setVisibility(item.isOV ? View.VISIBLE : View.GONE);

                if (aViewStartAt != null) {
                    String startText    = null;
                    // Start date text appears only for releases still in the future.
                    if (item.isReleaseInFuture(itemView.getContext())) {
                        startText   = item.getStartAtString();
                    }
                    if (!TextUtils.isEmpty(startText)) {
                        if (!TextUtils.equals(aViewStartAt.getText(), startText)) aViewStartAt.setText(startText);
                        aViewStartAt.setVisibility(View.VISIBLE);
                    } else {
                        if (!TextUtils.isEmpty(aViewStartAt.getText())) aViewStartAt.setText(null);
                        aViewStartAt.setVisibility(View.GONE);
                    }
                }

				// Compares row indices; setSelectedItem keeps the index in step with the selected
				// id.
				itemView.setSelected(aSelectedItemPosition == getAdapterPosition());
            }
            else {
                reset();
            }

        }

		/**
		 * Can be called on any thread; off the main thread it posts itself to the view. On the
		 * main thread it applies only if the URL still matches the holder's, releasing any current
		 * drawable first. A drawable fades the container in over 500 ms, and null hides the
		 * container.
		 */
		void onImageChanged(@Nullable final String imageUrl, @Nullable final Drawable drawable) {
			if (aImageView != null) {
                if(aImageView.getContext().getMainLooper().getThread() != Thread.currentThread()) {
                    aImageView.post(new Runnable() { @Override public void run() { onImageChanged(imageUrl, drawable); } });
                } else if(Helper.equals(this.imageUrl, imageUrl)) {
					if (aImageView.getDrawable() != null) {
						BitmapCache.release(aImageView.getDrawable());
						aImageView.setImageDrawable(null);
						aImageView.setAlpha(0f);
					}

					if (drawable != null) {
						aImageView.setImageDrawable(drawable);

						if (aImageContainer != null) {
							aImageContainer.setVisibility(View.VISIBLE);

							Animation animation = new AlphaAnimation(0f, 1f);
							animation.setInterpolator(new DecelerateInterpolator());
							animation.setDuration(500);
							aImageContainer.setAnimation(animation);
							animation.start();
						}
					} else {
						if (aImageContainer != null) {
							aImageContainer.setVisibility(View.INVISIBLE);
						}
					}
				}
            }
        }
    }

    // #################################################################################################

    static class AdViewHolder extends BaseViewHolder {
        /**
         * Height from the inflated layout, used when no positive max height is given.
         */
        private final int aDefaultHeight;

        AdViewHolder(View itemView) {
            super(itemView);
            itemView.setTag(this);
            aDefaultHeight = itemView.getLayoutParams().height;
        }

        /**
         * maxHeight is in dp. Example: 250 at density 2.0 gives 500 px, while 0 falls back to
         * aDefaultHeight. Layout params are set again only when the height differs.
         */
        void setAdView(View adView, int maxHeight) {
            if (itemView instanceof ViewGroup) {
                ViewGroup container = (ViewGroup)itemView;

                ViewGroup.LayoutParams params	= itemView.getLayoutParams();
                Resources res					= itemView.getContext().getResources();

				int maxHeightPixels = (int) (maxHeight > 0 ? (res.getDisplayMetrics().density * maxHeight) : aDefaultHeight);

				if (params.height != maxHeightPixels) {
					params.height	= maxHeightPixels;
					itemView.setLayoutParams(params);
				}

                if (container.getChildCount() > 0) {
                    container.removeAllViewsInLayout();
                }

                if (adView != null) {
                    // A view can have only one parent, so the ad is first detached from wherever
                    // it was shown before, such as another holder.
                    if (adView.getParent() instanceof ViewGroup) {
                        ((ViewGroup) adView.getParent()).removeViewInLayout(adView);
                    }

                    container.addView(adView);
                    // Errors from resuming are printed and swallowed, so binding carries on.
                    try {
                        ListingAdsNG.resume(adView);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Pauses each hosted ad before removing it, so ads that scroll away are paused; setAdView
         * resumes them on the next bind.
         */
        @Override
        void reset() {
            if (itemView instanceof ViewGroup) {
                ViewGroup container = ((ViewGroup) itemView);

                if (container.getChildCount() > 0) {
                    int childCount = container.getChildCount();

                    for (int i = 0; i < childCount; i++) {
                        ListingAdsNG.pause(container.getChildAt(i));
                    }

                    container.removeAllViewsInLayout();
                }
            }
        }
    }

    //#################################################################################################

    private static class ImageAdapter extends ImageHandlerNG.ImageAdapter {
        /**
         * Handler on the main looper, used to move image results onto the UI thread.
         */
        private Handler MyHandler = new Handler(Looper.getMainLooper());

        /**
         * Success and failure both go through put; a failure passes a null drawable, so a holder
         * whose URL still matches hides its image container.
         */
        @Override protected void onImageDone(String url, Object owner, Drawable drawable) {
            put(url, owner, drawable);
        }
        @Override protected void onImageFailed(String url, Object owner, String source) {
            put(url, owner, null);
        }
        /**
         * Owners other than ItemViewHolder are ignored. The holder still checks the URL itself,
         * since it may have been rebound in the meantime.
         */
        private void put(@NonNull final String url, @Nullable Object owner, @Nullable final Drawable drawable) {
            if(owner instanceof ItemViewHolder) {
                final ItemViewHolder holder = (ItemViewHolder) owner;

                if(MyHandler.getLooper().getThread() != Thread.currentThread()) {
                    MyHandler.post(new Runnable() {
                        @Override public void run() {
							holder.onImageChanged(url, drawable);
                        }
                    });
                } else {
					holder.onImageChanged(url, drawable);
                }
            }
        }

        /**
         * Called from onDetachedFromRecyclerView when the last attached RecyclerView goes.
         */
        @Override public void clear() {
            super.clear();

            // purge the shared bitmap cache once the images are no longer needed
            BitmapCache.getInstance().purge(10000);
        }
    }
}
