/*
 * Holds process-wide static state for an on-demand catalogue: the filter option lists fetched
 * through the session handler, a selection mask per filter type that is compared against an "all"
 * mask, the search parameters, a paged item request, and a watchlist of ids persisted in shared
 * preferences. initialize must run first, because it loads the stored watchlist and creates the
 * watchlist callback that later requests reuse. checkForNewData fetches the option lists; when a
 * list has changed, its "all" mask is rebuilt and the active mask is reset to it. Mask edits run
 * under sLock and then notify observers. requestData turns the masks, search and type into a
 * FilterObject and compares it with the last one to choose between a fresh first page and the next
 * page. Watchlist changes are saved at once and announced through a DataSetObservable.
 */
package de.evlator.gong.model.onDemand;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.text.TextUtils;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.ModificationResult;
import de.evlator.gong.model.session.SessionHandler;
import de.evlator.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnDemandOverseer {
	private static final String TAG = "OnDemandOverseer";
	public static final int ON_DEMAND_FILTER_TYPE_UNKNOWN = 0;
	public static final int ON_DEMAND_FILTER_TYPE_PROVIDER = 1;
	public static final int ON_DEMAND_FILTER_TYPE_CATEGORY = 2;
	public static final int ON_DEMAND_FILTER_TYPE_OFFER_TYPE = 3;
	public static final int ON_DEMAND_FILTER_TYPE_QUALITY = 4;
	public static final int ON_DEMAND_FILTER_TYPE_GENRE = 5;
	public static final int ON_DEMAND_FILTER_TYPE_LANGUAGE = 6;
	public static final int ON_DEMAND_FILTER_TYPE_SEARCH = 7;

	/**
	 * Page size: it is sent as "limit" in every param string, and it is the step by which
	 * limitStart advances for the next page and steps back after a failed page.
	 */
	public static final int REQUEST_LIMIT = 50;
	/**
	 * Enforced only when adding through modifyOnDemandWatchList; load and setOnDemandWatchList
	 * accept lists of any length.
	 */
	public static final int ON_DEMAND_WATCHLIST_LIMIT = 100;

	/**
	 * Each flag is a separate bit in sFlags, set with |= and cleared with &= ~flag, so several can
	 * be active at once, e.g. a data fetch and a watchlist request.
	 */
	private static final int FLAG_INITIALIZED 					= 1;
	private static final int FLAG_REQUEST_DATA_RUNNING 			= 1 << 1;
	private static final int FLAG_DATA_UP_TO_DATE 				= 1 << 3;
	private static final int FLAG_REQUEST_ITEMS_RUNNING 		= 1 << 4;
	private static final int FLAG_REQUEST_WATCHLIST_RUNNING		= 1 << 5;

	/**
	 * The watchlist is stored as a JSON array string under PROP_LIST next to an int version; a
	 * stored version other than CURRENT_VERSION wipes the whole file in checkVersion.
	 */
	private static final String PREFERENCES = "on_demand_preferences";
	private static final String PROP_VERSION = "version";
	private static final int CURRENT_VERSION = 1;
	private static final String PROP_LIST = "item_list";
	private static Context sContext;

	private static int sFlags = 0;
	private static SessionHandler.OnDemandDataListener sDataListener;
	private static SessionHandler.OnDemandWatchlistItemsListener sWatchlistListener;
	private static OnDemandType sType = OnDemandType.TYPE_HIGHLIGHT;
	/**
	 * Created on the first addOnDemandDataObserver, so null means no observer was ever added.
	 */
	private static ArrayList<OnDemandDataObserver> sObservers;

	/**
	 * The option lists are replaced as whole references when the server sends a different list,
	 * never edited in place, so a reference taken earlier keeps the old contents.
	 */
	@NonNull
	public static ArrayList<FilterBase> sQualities 				= new ArrayList<>();
	@NonNull
	public static ArrayList<FilterBase>	sSortFields 			= new ArrayList<>();
	@NonNull
	public static ArrayList<FilterBase> sOfferTypes 			= new ArrayList<>();
	@NonNull
	public static ArrayList<FilterBase> sLanguages 				= new ArrayList<>();
	@NonNull
	public static ArrayList<FilterBase> sProviders 				= new ArrayList<>();
	@NonNull
	public static ArrayList<FilterBase> sGenres 				= new ArrayList<>();
	@NonNull
	public static ArrayList<FilterBase> sCategories 			= new ArrayList<>();

	@NonNull
	private static ArrayList<Long> sOnDemandWatchList			= new ArrayList<>();
	/**
	 * Snapshot taken by requestOnDemandWatchlistItems, so that the success callback can tell ids
	 * added during the request (kept) from requested ids the server no longer returned (dropped).
	 */
	@NonNull
	private static ArrayList<Long> sRequestedWatchList			= new ArrayList<>(); // ids sent with the last watchlist request
	/**
	 * One parked grid per view, replaced on every parkData call for that view.
	 */
	@NonNull
	private static HashMap<KlackViewEnum, ParkData> sDataMap	= new HashMap<>();

	// Filter masks - they assign what to display (aka active filter)
	private static ArrayList<String> sFilterMaskQualities 		= new ArrayList<>();
	/**
	 * Masks are kept sorted after each edit so that areAllFilterSelectedByType can compare them
	 * element by element with the equally sorted "all" masks; String masks serve quality, offer
	 * type and language, Integer masks serve provider, genre and category.
	 */
	private static ArrayList<String> sFilterMaskOfferTypes 		= new ArrayList<>();
	private static ArrayList<String> sFilterMaskLanguages 		= new ArrayList<>();
	private static ArrayList<Integer> sFilterMaskProviders 		= new ArrayList<>();
	private static ArrayList<Integer> sFilterMaskGenres 		= new ArrayList<>();
	private static ArrayList<Integer> sFilterMaskCategories 	= new ArrayList<>();
	// Filter masks which select all filters (aka initial state of filter)
	private static ArrayList<String> sFilterMaskQualitiesAll 	= new ArrayList<>();
	/**
	 * Changed only by createFilterMaskAllByType; setFilterAll copies them, so toggling an active
	 * mask never alters these.
	 */
	private static ArrayList<String> sFilterMaskOfferTypesAll	= new ArrayList<>();
	private static ArrayList<String> sFilterMaskLanguagesAll	= new ArrayList<>();
	private static ArrayList<Integer> sFilterMaskProvidersAll	= new ArrayList<>();
	private static ArrayList<Integer> sFilterMaskGenresAll 		= new ArrayList<>();
	private static ArrayList<Integer> sFilterMaskCategoriesAll	= new ArrayList<>();

	/**
	 * Notified after the watchlist gains or loses an id or is replaced with different contents,
	 * always after sLock is released.
	 */
	private static DataSetObservable sWatchItemsObservable 		= new DataSetObservable();
	/**
	 * Each receives the raw result of every watchlist item request before the stored id list is
	 * rewritten.
	 */
	@NonNull
	private static ArrayList<SessionHandler.OnDemandWatchlistItemsListener> sWatchlistRequestListener = new ArrayList<>();

	/**
	 * Reentrant because locked methods call each other, e.g. createFilterObject calls
	 * areAllFilterSelectedByType while already holding the lock.
	 */
	private static Lock sLock = new ReentrantLock();

	/**
	 * Returned by getParamString if building the JSON throws; it carries only the page size, e.g.
	 * {"limit":50}.
	 */
	private static final String FALLBACK_PARAM_STRING = "{\"limit\":" + String.valueOf(REQUEST_LIMIT) + "}";
	static String sImageServer;
	private static String sProviderBasePath;
	private static SearchObject sSearchObject;
	/**
	 * Built during class initialisation after sLock and sType above it are set; sSearchObject is
	 * still null then, so only the type is filled, and isDefault makes the first requestData take
	 * the fresh-request branch.
	 */
	private static FilterObject sLastRequestParams = createDefaultFilterObject();

	private OnDemandOverseer() {} // Make class unextendable

	/**
	 * The FLAG_INITIALIZED check under sLock makes every call after the first return at once. The
	 * application context is kept when available; the request methods use it to reach the session
	 * handler through AbstractApplication.
	 */
	public static void initialize(@NonNull Context context) {
		try {
			sLock.lock();
			if((sFlags & FLAG_INITIALIZED) == FLAG_INITIALIZED)
				return;

			sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
			load(sContext);
			// Created once and reused by requestOnDemandWatchlistItems, which also calls it
			// directly with an empty list when nothing is stored.
			sWatchlistListener = new SessionHandler.OnDemandWatchlistItemsListener() {
				@Override
				public void onDemandWatchlistItemsSuccess(ArrayList<OnDemandItem> watchlistItems) {
					// Registered listeners see the server items before the stored id list is
					// rewritten below.
					for(SessionHandler.OnDemandWatchlistItemsListener l : sWatchlistRequestListener)
						l.onDemandWatchlistItemsSuccess(watchlistItems);
					// Example: stored and requested are [1,2,3]; the server returns items 1 and 3,
					// and the user added 4 meanwhile, so stored is now [1,2,3,4]. ids starts as
					// [1,3], the loop adds 4 because it was not requested, and 2 is dropped,
					// giving [1,3,4].
					ArrayList<Long> ids = new ArrayList<>();
					if(watchlistItems != null && watchlistItems.size() > 0)
						for(OnDemandItem item : watchlistItems)
							ids.add(item.id);
					for(Long id : sOnDemandWatchList)
						if(!sRequestedWatchList.contains(id) && !ids.contains(id))
							ids.add(id);
					// Ids are rebuilt from the server items, plus ids added since the request. A
					// null or empty result clears the requested ids from the stored list.
					setOnDemandWatchList(ids);
					// Cleared only after the list is stored, so a new request cannot start while
					// this callback is still applying its result.
					sFlags = sFlags & ~FLAG_REQUEST_WATCHLIST_RUNNING;
				}

				@Override
				public void onDemandWatchlistItemsFailed(String error) {
					for(SessionHandler.OnDemandWatchlistItemsListener l : sWatchlistRequestListener)
						l.onDemandWatchlistItemsFailed(error);
					sFlags = sFlags & ~FLAG_REQUEST_WATCHLIST_RUNNING;
				}
			};
			sFlags |= FLAG_INITIALIZED;
		} finally {
			sLock.unlock();
		}
	}

	@NonNull
	private static SharedPreferences getSharedPreferences(@NonNull Context context) {
		return checkVersion(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE));
	}

	@NonNull
	private static SharedPreferences checkVersion(@NonNull SharedPreferences preferences) {
		// The default of 1 equals CURRENT_VERSION, so a new, empty file is not cleared; any other
		// stored version clears every key, including the item list, and writes the current
		// version.
		if(preferences.getInt(PROP_VERSION, 1) != CURRENT_VERSION) {
			preferences.edit().clear().putInt(PROP_VERSION, CURRENT_VERSION).apply();
		}
		return preferences;
	}

	/**
	 * Replaces the in-memory watchlist with the stored ids. Unparsable JSON leaves array null and
	 * the list empty; single entries that are not longs are logged and skipped, e.g. [5,"x",7]
	 * loads as [5,7].
	 */
	public static void load(@NonNull Context context) {
		SharedPreferences sharedPreferences = getSharedPreferences(context);
		JSONArray array = null;
		try {
			array = new JSONArray(sharedPreferences.getString(PROP_LIST, "[]"));
		} catch (JSONException e) {
			Log.e(TAG, e);
		}

		// Runs whether or not parsing succeeded, so a broken stored value leaves an empty list
		// rather than the previous ids.
		sOnDemandWatchList.clear();
		if(array != null && array.length() > 0) {
			int len = array.length();
			for(int i = 0; i < len; ++i) {
				try {
					sOnDemandWatchList.add(array.getLong(i));
				} catch (JSONException e) {
					Log.e(TAG, e);
				}
			}
		}
	}

	/**
	 * Writes the whole list each time; apply() stores asynchronously, while the in-memory list
	 * already holds the change.
	 */
	public static void save(@NonNull Context context) {
		SharedPreferences.Editor editor = getSharedPreferences(context).edit();
		JSONArray array = new JSONArray();
		for(Long l : sOnDemandWatchList)
			array.put(l);

		editor.putString(PROP_LIST, array.toString());
		editor.apply();
	}

	/**
	 * Once FLAG_DATA_UP_TO_DATE is set, calls only re-notify observers; nothing in this class
	 * clears that flag, so the option lists are fetched successfully at most once per process.
	 */
	public static void checkForNewData() {
		if((sFlags & FLAG_INITIALIZED) != FLAG_INITIALIZED) {
			Log.e(TAG, "Need to initialize first");
			return;
		}

		if((sFlags & FLAG_DATA_UP_TO_DATE) != 0) {
			pokeObserver(false);
			return;
		}

		if((sFlags & (FLAG_REQUEST_DATA_RUNNING | FLAG_DATA_UP_TO_DATE)) != 0)
			return;

		// Without an AbstractApplication there is no session handler to call, so this returns with
		// no flag set and no observer notified.
		if(!(sContext instanceof AbstractApplication))
			return;

		// Built on the first fetch and reused, so a retry after a failure sends the same listener.
		if(sDataListener == null) {
			sDataListener = new SessionHandler.OnDemandDataListener() {
				@Override
				public void onDemandDataSuccess(String imageServer, String providerBasePath,
												@NonNull ArrayList<FilterBase> offerTypes,
												@NonNull ArrayList<FilterBase> languages,
												@NonNull ArrayList<FilterBase> providers,
												@NonNull ArrayList<FilterBase> genres,
												@NonNull ArrayList<FilterBase> categories,
												@NonNull ArrayList<FilterBase> sortFields,
												@NonNull ArrayList<FilterBase> qualities) {
					boolean pokeObserver = false;
					// Compare with the current values to check for change
					if(!Arrays.equals(sQualities.toArray(), qualities.toArray())) {
						sQualities = qualities;
						createFilterMaskAllByType(FilterType.QUALITY);
						sFilterMaskQualities = cloneListString(sFilterMaskQualitiesAll);
						pokeObserver = true;
					}
					if(!Arrays.equals(sOfferTypes.toArray(), offerTypes.toArray())) {
						sOfferTypes = offerTypes;
						createFilterMaskAllByType(FilterType.OFFER_TYPE);
						sFilterMaskOfferTypes = cloneListString(sFilterMaskOfferTypesAll);
						pokeObserver = true;
					}
					if(!Arrays.equals(sLanguages.toArray(), languages.toArray())) {
						sLanguages = languages;
						createFilterMaskAllByType(FilterType.LANGUAGE);
						sFilterMaskLanguages = cloneListString(sFilterMaskLanguagesAll);
						pokeObserver = true;
					}
					if (!Arrays.equals(sProviders.toArray(), providers.toArray())) {
						sProviders = providers;
						createFilterMaskAllByType(FilterType.PROVIDER);
						sFilterMaskProviders = cloneListInteger(sFilterMaskProvidersAll);
						pokeObserver = true;
					}
					if (!Arrays.equals(sGenres.toArray(), genres.toArray())) {
						sGenres = genres;
						createFilterMaskAllByType(FilterType.GENRE);
						sFilterMaskGenres = cloneListInteger(sFilterMaskGenresAll);
						pokeObserver = true;
					}
					if(!Arrays.equals(sCategories.toArray(), categories.toArray())) {
						sCategories = categories;
						createFilterMaskAllByType(FilterType.CATEGORY);
						sFilterMaskCategories = cloneListInteger(sFilterMaskCategoriesAll);
						pokeObserver = true;
					}
					// Sort fields do not touch any mask. The SearchObject is created after
					// sSortFields is assigned, so its default sortOrder reads the new first id; a
					// last request that is still default is rebuilt so it carries that search and
					// the current type.
					if(!Arrays.equals(sSortFields.toArray(), sortFields.toArray())) {
						sSortFields = sortFields;
						// set initial search params when data was not loaded yet and it did not change
						if(sSearchObject == null)
							sSearchObject = new SearchObject();
						if(sLastRequestParams == null || sLastRequestParams.isDefault)
							sLastRequestParams = createDefaultFilterObject();
						pokeObserver = true;
					}
					if(!TextUtils.equals(sImageServer, imageServer)) {
						sImageServer = imageServer;
						pokeObserver = true;
					}
					if(!TextUtils.equals(sProviderBasePath, providerBasePath)) {
						sProviderBasePath = providerBasePath;
						pokeObserver = true;
					}
					// Set before observers run, so an observer calling isOnDemandDataUpToDate
					// already gets true.
					sFlags |= FLAG_DATA_UP_TO_DATE;
					sFlags &= ~FLAG_REQUEST_DATA_RUNNING;
					if(pokeObserver)
						pokeObserver(false);
				}

				@Override
				public void onDemandDataFailed(String error) {
					// Only the running flag is cleared, so the next checkForNewData sends the
					// fetch again.
					sFlags &= ~FLAG_REQUEST_DATA_RUNNING;
					pokeObserver(false);
					// TODO: do something with error
				}
			};
		}
		// Set before the call, so a callback delivered during the call still clears it.
		sFlags |= FLAG_REQUEST_DATA_RUNNING;
		((AbstractApplication)sContext.getApplicationContext()).getSessionHandler().getOnDemandData(sDataListener);
	}

	public static boolean isOnDemandDataUpToDate() {
		return (sFlags & FLAG_DATA_UP_TO_DATE) != 0;
	}

	/**
	 * Null and duplicate observers are ignored.
	 */
	public static void addOnDemandDataObserver(OnDemandDataObserver observer) {
		if(observer == null)
			return;
		if (sObservers == null)
			sObservers = new ArrayList<>();

		if(!sObservers.contains(observer))
			sObservers.add(observer);
	}

	public static void removeOnDemandDataObserver(OnDemandDataObserver observer) {
		// Null or unknown observers are ignored.
		if(observer == null || sObservers == null || sObservers.size() == 0)
			return;

		if(sObservers.contains(observer))
			sObservers.remove(observer);
	}

	public static void addWatchlistRequestListener(SessionHandler.OnDemandWatchlistItemsListener listener) {
		if(listener != null && !sWatchlistRequestListener.contains(listener))
			sWatchlistRequestListener.add(listener);
	}

	public static void removeWatchlistRequestListener(SessionHandler.OnDemandWatchlistItemsListener listener) {
		if(listener != null && sWatchlistRequestListener.contains(listener))
			sWatchlistRequestListener.remove(listener);
	}

	/**
	 * Iterates from last to first, so an observer that removes itself in its callback does not
	 * shift the ones still to be called. isUserAction is true after mask edits and false after
	 * fetch results.
	 */
	private static void pokeObserver(boolean isUserAction) {
		if (sObservers != null && sObservers.size() > 0) {
			for (int i = sObservers.size() - 1; i >= 0; --i) {
				sObservers.get(i).onDemandDataChanged(isUserAction);
			}
		}
	}

	/**
	 * Each mask getter returns a copy taken under sLock; editing the result does not change the
	 * mask.
	 */
	@NonNull
	public static ArrayList<String> getFilterMaskQuality() {
		try {
			sLock.lock();
			return cloneListString(sFilterMaskQualities);
		} finally {
			sLock.unlock();
		}
	}

	@NonNull
	public static ArrayList<String> getFilterMaskOfferType() {
		try {
			sLock.lock();
			return cloneListString(sFilterMaskOfferTypes);
		} finally {
			sLock.unlock();
		}
	}

	@NonNull
	public static ArrayList<String> getFilterMaskLanguage() {
		try {
			sLock.lock();
			return cloneListString(sFilterMaskLanguages);
		} finally {
			sLock.unlock();
		}
	}

	@NonNull
	public static ArrayList<Integer> getFilterMaskProvider() {
		try {
			sLock.lock();
			return cloneListInteger(sFilterMaskProviders);
		} finally {
			sLock.unlock();
		}
	}

	@NonNull
	public static ArrayList<Integer> getFilterMaskGenre() {
		try {
			sLock.lock();
			return cloneListInteger(sFilterMaskGenres);
		} finally {
			sLock.unlock();
		}
	}

	@NonNull
	public static ArrayList<Integer> getFilterMaskCategory() {
		try {
			sLock.lock();
			return cloneListInteger(sFilterMaskCategories);
		} finally {
			sLock.unlock();
		}
	}

	@NonNull
	public static ArrayList<FilterBase> getModifiableListByType(FilterType type) {
		switch (type) {
			case PROVIDER:
				return cloneFilterList(sProviders);
			case CATEGORY:
				return cloneFilterList(sCategories);
			case GENRE:
				return cloneFilterList(sGenres);
			case OFFER_TYPE:
				return cloneFilterList(sOfferTypes);
			case LANGUAGE:
				return cloneFilterList(sLanguages);
			case QUALITY:
				return cloneFilterList(sQualities);
		}
		return new ArrayList<>();
	}

	private static ArrayList<String> cloneListString(@NonNull ArrayList<String> data) {
		ArrayList<String> returnValue = new ArrayList<>();
		for(String s : data)
			returnValue.add(s);
		return returnValue;
	}

	/**
	 * Element-by-element copy into a new list; the Integer objects themselves are shared.
	 */
	public static ArrayList<Integer> cloneListInteger(@NonNull ArrayList<Integer> data) {
		ArrayList<Integer> returnValue = new ArrayList<>();
		for(Integer i : data)
			returnValue.add(i);
		return returnValue;
	}

	/**
	 * A new list holding the same FilterBase references as the input.
	 */
	private static ArrayList<FilterBase> cloneFilterList(@NonNull ArrayList<FilterBase> input) {
		ArrayList<FilterBase> returnValue = new ArrayList<>();
		for(FilterBase item : input)
			returnValue.add(item);
		return returnValue;
	}

	/**
	 * The class of the first entry picks the String or Integer path; an empty list or any other
	 * class does nothing and notifies nobody. Each entry toggles: with mask [a] and list [a,b], a
	 * is removed and b added, giving [b].
	 */
	public static void modifyFilterMaskMultiForType(FilterType type, @NonNull ArrayList<Object> list) {
		if(list.size() <= 0)
			return;
		if(list.get(0) instanceof String)
			modifyFilterMaskMultiStringForType(type, list);
		else if(list.get(0) instanceof Integer)
			modifyFilterMaskMultiIntegerForType(type, list);
	}

	/**
	 * A non-String entry fails the cast and is logged and skipped while the rest are still
	 * applied. The mask is sorted once at the end, and observers are notified even when the type
	 * matched no String mask.
	 */
	private static void modifyFilterMaskMultiStringForType(FilterType type, @NonNull ArrayList<Object> list) {
		try {
			sLock.lock();
			ArrayList<String> values = null;
			switch (type) {
				case QUALITY:
					values = sFilterMaskQualities;
					break;
				case OFFER_TYPE:
					values = sFilterMaskOfferTypes;
					break;
				case LANGUAGE:
					values = sFilterMaskLanguages;
					break;
				default:
					Log.w(TAG, "Incompatible filter type for id class String");
			}
			if(values != null) {
				for(Object item : list) {
					try {
						String cast = (String) item;
						if(values.contains(cast)) {
							values.remove(cast);
						} else {
							values.add(cast);
						}
					} catch (Throwable t) {
						t.printStackTrace();
						Log.e(TAG, "Error setting filter");
					}
				}
				Collections.sort(values);
			}
		} finally {
			sLock.unlock();
		}
		pokeObserver(true);
	}

	private static void modifyFilterMaskMultiIntegerForType(FilterType type, @NonNull ArrayList<Object> list) {
		try {
			sLock.lock();
			ArrayList<Integer> values = null;
			switch (type) {
				case PROVIDER:
					values = sFilterMaskProviders;
					break;
				case GENRE:
					values = sFilterMaskGenres;
					break;
				case CATEGORY:
					values = sFilterMaskCategories;
					break;
				default:
					Log.w(TAG, "Incompatible filter type for id class Integer");
			}
			if(values != null) {
				for(Object item : list) {
					try {
						// contains and remove take Object here, so this removes by value rather
						// than by index; an entry of another class is never found and fails the
						// cast on add.
						if(values.contains(item)) {
							values.remove(item);
						} else {
							values.add((Integer)item);
						}
					} catch (Throwable t) {
						t.printStackTrace();
						Log.e(TAG, "Error setting filter");
					}
				}
				Collections.sort(values);
			}
		} finally {
			sLock.unlock();
		}
		pokeObserver(true);
	}
 
	/**
	 * true replaces the mask with a fresh copy of the "all" mask, so later toggles cannot alter
	 * the "all" mask; false empties the current mask in place. Example: with 5 qualities,
	 * setFilterAll(QUALITY, false) makes getSummaryString give "0 von 5".
	 */
	public static void setFilterAll(FilterType type, boolean all) {
		try {
			sLock.lock();
			switch (type) {
				case QUALITY:
					if (all) {
						sFilterMaskQualities = cloneListString(sFilterMaskQualitiesAll);
						break;
					}
					sFilterMaskQualities.clear();
					break;
				case OFFER_TYPE:
					if (all) {
						sFilterMaskOfferTypes = cloneListString(sFilterMaskOfferTypesAll);
						break;
					}
					sFilterMaskOfferTypes.clear();
					break;
				case LANGUAGE:
					if (all) {
						sFilterMaskLanguages = cloneListString(sFilterMaskLanguagesAll);
						break;
					}
					sFilterMaskLanguages.clear();
					break;
				case PROVIDER:
					if (all) {
						sFilterMaskProviders = cloneListInteger(sFilterMaskProvidersAll);
						break;
					}
					sFilterMaskProviders.clear();
					break;
				case GENRE:
					if (all) {
						sFilterMaskGenres = cloneListInteger(sFilterMaskGenresAll);
						break;
					}
					sFilterMaskGenres.clear();
					break;
				case CATEGORY:
					if (all) {
						sFilterMaskCategories = cloneListInteger(sFilterMaskCategoriesAll);
						break;
					}
					sFilterMaskCategories.clear();
					break;
			}
		} finally {
			sLock.unlock();
		}
		pokeObserver(true);
	}

	/**
	 * Each option's aId is cast to String or Integer by type, so an option whose id has the other
	 * class throws ClassCastException. Sorting keeps the "all" mask comparable with the active
	 * masks.
	 */
	private static void createFilterMaskAllByType(FilterType type) {
		try {
			sLock.lock();
			switch (type) {
				case QUALITY:
					sFilterMaskQualitiesAll.clear();
					for (FilterBase item : sQualities)
						sFilterMaskQualitiesAll.add(((String) item.aId));
					Collections.sort(sFilterMaskQualitiesAll);
					break;
				case OFFER_TYPE:
					sFilterMaskOfferTypesAll.clear();
					for (FilterBase item : sOfferTypes)
						sFilterMaskOfferTypesAll.add(((String) item.aId));
					Collections.sort(sFilterMaskOfferTypesAll);
					break;
				case LANGUAGE:
					sFilterMaskLanguagesAll.clear();
					for (FilterBase item : sLanguages)
						sFilterMaskLanguagesAll.add(((String) item.aId));
					Collections.sort(sFilterMaskLanguagesAll);
					break;
				case PROVIDER:
					sFilterMaskProvidersAll.clear();
					for (FilterBase item : sProviders)
						sFilterMaskProvidersAll.add(((Integer) item.aId));
					Collections.sort(sFilterMaskProvidersAll);
					break;
				case GENRE:
					sFilterMaskGenresAll.clear();
					for (FilterBase item : sGenres)
						sFilterMaskGenresAll.add(((Integer) item.aId));
					Collections.sort(sFilterMaskGenresAll);
					break;
				case CATEGORY:
					sFilterMaskCategoriesAll.clear();
					for (FilterBase item : sCategories)
						sFilterMaskCategoriesAll.add(((Integer) item.aId));
					Collections.sort(sFilterMaskCategoriesAll);
					break;
			}
		} finally {
			sLock.unlock();
		}
	}

	/**
	 * Dispatches on the runtime class of arg; null or any other class is ignored without notifying
	 * observers.
	 */
	public static void modifyFilterMask(FilterType type, Object arg) {
		if(arg instanceof String)
			modifyFilterMaskString(type, (String)arg);
		else if(arg instanceof Integer)
			modifyFilterMaskInteger(type, (Integer)arg);
	}

	/**
	 * Adding sorts the mask again; removing needs no sort because a sorted list stays sorted after
	 * a removal.
	 */
	private static void modifyFilterMaskString(FilterType type, String arg) {
		try {
			sLock.lock();
			switch (type) {
				case QUALITY:
					if (sFilterMaskQualities.contains(arg)) {
						sFilterMaskQualities.remove(arg);
						break;
					}
					sFilterMaskQualities.add(arg);
					Collections.sort(sFilterMaskQualities);
					break;
				case OFFER_TYPE:
					if (sFilterMaskOfferTypes.contains(arg)) {
						sFilterMaskOfferTypes.remove(arg);
						break;
					}
					sFilterMaskOfferTypes.add(arg);
					Collections.sort(sFilterMaskOfferTypes);
					break;
				case LANGUAGE:
					if (sFilterMaskLanguages.contains(arg)) {
						sFilterMaskLanguages.remove(arg);
						break;
					}
					sFilterMaskLanguages.add(arg);
					Collections.sort(sFilterMaskLanguages);
					break;
				default:
					Log.w(TAG, "Incompatible filter type for id class String");
			}
		} finally {
			sLock.unlock();
		}
		pokeObserver(true);
	}

	private static void modifyFilterMaskInteger(FilterType type, int arg) {
		try {
			sLock.lock();
			// Ids of zero or below are never toggled, yet observers are still notified below.
			if (arg > 0) {
				switch (type) {
					case PROVIDER:
						if (sFilterMaskProviders.contains(arg)) {
							// Integer.valueOf forces remove(Object); remove(arg) with the int
							// would remove the element at index arg.
							sFilterMaskProviders.remove(Integer.valueOf(arg));
							break;
						}
						sFilterMaskProviders.add(arg);
						Collections.sort(sFilterMaskProviders);
						break;
					case GENRE:
						if (sFilterMaskGenres.contains(arg)) {
							sFilterMaskGenres.remove(Integer.valueOf(arg));
							break;
						}
						sFilterMaskGenres.add(arg);
						Collections.sort(sFilterMaskGenres);
						break;
					case CATEGORY:
						if (sFilterMaskCategories.contains(arg)) {
							sFilterMaskCategories.remove(Integer.valueOf(arg));
							break;
						}
						sFilterMaskCategories.add(arg);
						Collections.sort(sFilterMaskCategories);
						break;
					default:
						Log.w(TAG, "Incompatible filter type for id class Integer");
				}
			}
		} finally {
			sLock.unlock();
		}
		pokeObserver(true);
	}

	/**
	 * An empty list gives true; the loop stops at the first entry that is not selected.
	 */
	public static boolean areAllFilterSelectedFromListByType(FilterType type, @NonNull ArrayList<Object> list) {
		boolean returnValue = true;
		for(Object item : list) {
			if(!isFilterSelected(type, item)) {
				returnValue = false;
				break;
			}
		}
		return returnValue;
	}

	/**
	 * The order-sensitive comparison is valid because both lists are kept sorted. Example: mask
	 * [3,7] against all [3,5,7] gives false. Two empty lists, as before any data has loaded, give
	 * true; types outside the six listed give false.
	 */
	public static boolean areAllFilterSelectedByType(FilterType type) {
		boolean returnValue = false;
		try {
			sLock.lock();
			switch (type) {
				case QUALITY:
					returnValue = Arrays.equals(sFilterMaskQualities.toArray(), sFilterMaskQualitiesAll.toArray());
					break;
				case OFFER_TYPE:
					returnValue = Arrays.equals(sFilterMaskOfferTypes.toArray(), sFilterMaskOfferTypesAll.toArray());
					break;
				case LANGUAGE:
					returnValue = Arrays.equals(sFilterMaskLanguages.toArray(), sFilterMaskLanguagesAll.toArray());
					break;
				case PROVIDER:
					returnValue = Arrays.equals(sFilterMaskProviders.toArray(), sFilterMaskProvidersAll.toArray());
					break;
				case GENRE:
					returnValue = Arrays.equals(sFilterMaskGenres.toArray(), sFilterMaskGenresAll.toArray());
					break;
				case CATEGORY:
					returnValue = Arrays.equals(sFilterMaskCategories.toArray(), sFilterMaskCategoriesAll.toArray());
					break;
			}
		} finally {
			sLock.unlock();
		}
		return returnValue;
	}

	/**
	 * null or any class other than String and Integer is never selected.
	 */
	public static boolean isFilterSelected(FilterType type, Object arg) {
		if(arg instanceof String)
			return isFilterSelectedString(type, (String)arg);
		else if(arg instanceof Integer)
			return isFilterSelectedInteger(type, (Integer)arg);

		return false;
	}

	@SuppressWarnings("SimplifiableIfStatement")
	private static boolean isFilterSelectedInteger(FilterType type, int arg) {
		boolean returnValue = false;
		try {
			sLock.lock();
			// Ids of zero or below are never selected; the early return still releases the lock
			// through finally.
			if (arg <= 0)
				return false;
			switch (type) {
				case PROVIDER:
					returnValue = sFilterMaskProviders.contains(arg);
					break;
				case GENRE:
					returnValue = sFilterMaskGenres.contains(arg);
					break;
				case CATEGORY:
					returnValue = sFilterMaskCategories.contains(arg);
					break;
				default:
					Log.w(TAG, "Incompatible filter type for id class Integer");
			}
		} finally {
			sLock.unlock();
		}
		return returnValue;
	}

	@SuppressWarnings("SimplifiableIfStatement")
	private static boolean isFilterSelectedString(FilterType type, @Size(min = 1) String arg) {
		boolean returnValue = false;
		try {
			sLock.lock();
			// null or empty ids are never selected.
			if (arg == null || arg.length() <= 0)
				return false;
			switch (type) {
				case QUALITY:
					returnValue = sFilterMaskQualities.contains(arg);
					break;
				case OFFER_TYPE:
					returnValue = sFilterMaskOfferTypes.contains(arg);
					break;
				case LANGUAGE:
					returnValue = sFilterMaskLanguages.contains(arg);
					break;
				default:
					Log.w(TAG, "Incompatible filter type for id class String");
			}
		} finally {
			sLock.unlock();
		}
		return returnValue;
	}

	@NonNull
	private static FilterObject createDefaultFilterObject() {
		FilterObject returnValue = new FilterObject();
		returnValue.isDefault = true;
		try {
			sLock.lock();
			if(sSearchObject != null) {
				returnValue.keys = sSearchObject.keywords;
				returnValue.sortOrder = sSearchObject.sortOrder;
				returnValue.searchInText = sSearchObject.searchInText;
			}
			returnValue.type = sType;
		} finally {
			sLock.unlock();
		}
		return returnValue;
	}

	@NonNull
	private static FilterObject createFilterObject() {
		FilterObject returnValue = new FilterObject();
		try {
			sLock.lock();
			// Re-enters sLock, which this thread already holds.
			if(!areAllFilterSelectedByType(FilterType.QUALITY)) {
				returnValue.qualities = Arrays.toString(sFilterMaskQualities.toArray());
				returnValue.qualityArray = OnDemandOverseer.cloneListString(sFilterMaskQualities);
			}
			if(!areAllFilterSelectedByType(FilterType.OFFER_TYPE)) {
				returnValue.offerTypes = Arrays.toString(sFilterMaskOfferTypes.toArray());
				returnValue.offerTypeArray = OnDemandOverseer.cloneListString(sFilterMaskOfferTypes);
			}
			if(!areAllFilterSelectedByType(FilterType.LANGUAGE)) {
				returnValue.languages = Arrays.toString(sFilterMaskLanguages.toArray());
				returnValue.languageArray = OnDemandOverseer.cloneListString(sFilterMaskLanguages);
			}
			if(!areAllFilterSelectedByType(FilterType.PROVIDER)) {
				returnValue.providers = Arrays.toString(sFilterMaskProviders.toArray());
				returnValue.providerArray = OnDemandOverseer.cloneListInteger(sFilterMaskProviders);
			}
			if(!areAllFilterSelectedByType(FilterType.GENRE)) {
				returnValue.genres = Arrays.toString(sFilterMaskGenres.toArray());
				returnValue.genreArray = OnDemandOverseer.cloneListInteger(sFilterMaskGenres);
			}
			if(!areAllFilterSelectedByType(FilterType.CATEGORY)) {
				returnValue.categories = Arrays.toString(sFilterMaskCategories.toArray());
				returnValue.categoryArray = OnDemandOverseer.cloneListInteger(sFilterMaskCategories);
			}
			if(sSearchObject != null) {
				returnValue.keys = sSearchObject.keywords;
				returnValue.sortOrder = sSearchObject.sortOrder;
				returnValue.searchInText = sSearchObject.searchInText;
			}
			returnValue.type = sType;
		} finally {
			sLock.unlock();
		}
		return returnValue;
	}

	/**
	 * Equality ignores the listener, the paging state, isDefault and the list fields, so only
	 * filters, search and type count as a change.
	 */
	public static boolean hasFilterChangedSinceLastRequest() {
		return !createFilterObject().equals(sLastRequestParams);
	}

	/**
	 * Returns false while an item request is running. A default or changed filter becomes the new
	 * last request with limitStart 0, the first page; an unchanged filter asks for the next page.
	 * Example with an unchanged filter and type TYPE_ALL: limitStart goes 0, 50, 100 over three
	 * calls, until the server reports the list finished.
	 */
	public static boolean requestData(@Nullable OnDemandItemsListener listener) {
		if((sFlags & (FLAG_REQUEST_ITEMS_RUNNING)) != 0)
			return false;

		FilterObject latestFilterObject = createFilterObject();

		if(sLastRequestParams.isDefault || !latestFilterObject.equals(sLastRequestParams)) {
			sLastRequestParams = latestFilterObject;
		} else {
			// scroll may have reached the end, in that case we don't want to do anything
			if(sLastRequestParams.type == OnDemandType.TYPE_HIGHLIGHT || sLastRequestParams.type == OnDemandType.TYPE_NEW)
				return false; // these will never have a next page
			if(sLastRequestParams.requestFinished)
				return false; // we have finished, no need to request again

			sLastRequestParams.limitStart += REQUEST_LIMIT;
		}

		// Stored on the params object, so callbacks reach the listener given to the most recent
		// call.
		sLastRequestParams.listener = listener;
		sFlags |= FLAG_REQUEST_ITEMS_RUNNING;
		if(sLastRequestParams.listener != null)
			sLastRequestParams.listener.onItemRequestStarted();

		((AbstractApplication)sContext.getApplicationContext()).getSessionHandler().getOnDemandItems(sLastRequestParams.type,
																									sLastRequestParams.getParamString(),
																									new SessionHandler.OnDemandItemsListener() {
			@Override
			public void onDemandItemsSuccess(ArrayList<OnDemandItem> items, boolean requestFinished) {
				sFlags &= ~FLAG_REQUEST_ITEMS_RUNNING;
				if(sLastRequestParams != null) {
					sLastRequestParams.requestFinished = requestFinished;
					if(sLastRequestParams.listener != null) {
						// newDataSet is true only for the page at limitStart 0, telling the
						// listener to replace its items rather than append.
						sLastRequestParams.listener.onItemRequestSuccess(items, requestFinished, (sLastRequestParams.limitStart == 0));
					}
				}
			}

			@Override
			public void onDemandItemsFailed(String error) {
				sFlags &= ~FLAG_REQUEST_ITEMS_RUNNING;
				// The next call with the same filter requests the failed page again.
				if(sLastRequestParams != null) {
					// Example: failing at limitStart 100 rolls back to 50, so the next call with
					// the same filter adds 50 and asks for 100 again; failing on the first page
					// sets isDefault, so the next call rebuilds the params at 0.
					if(sLastRequestParams.limitStart >= REQUEST_LIMIT)
						sLastRequestParams.limitStart -= REQUEST_LIMIT;
					else
						sLastRequestParams.isDefault = true;
				}
				if(sLastRequestParams != null && sLastRequestParams.listener != null) {
					sLastRequestParams.listener.onItemRequestFailed(error);
				}
			}
		});

		return true;
	}

	@NonNull
	public static String getSummaryString(FilterType type) {
		StringBuilder builder = new StringBuilder();
		switch (type) {
			case QUALITY:
				builder.append(sFilterMaskQualities.size());
				builder.append(" von ");
				builder.append(sFilterMaskQualitiesAll.size());
				break;
			case OFFER_TYPE:
				builder.append(sFilterMaskOfferTypes.size());
				builder.append(" von ");
				builder.append(sFilterMaskOfferTypesAll.size());
				break;
			case LANGUAGE:
				builder.append(sFilterMaskLanguages.size());
				builder.append(" von ");
				builder.append(sFilterMaskLanguagesAll.size());
				break;
			case PROVIDER:
				builder.append(sFilterMaskProviders.size());
				builder.append(" von ");
				builder.append(sFilterMaskProvidersAll.size());
				break;
			case GENRE:
				builder.append(sFilterMaskGenres.size());
				builder.append(" von ");
				builder.append(sFilterMaskGenresAll.size());
				break;
			case CATEGORY:
				builder.append(sFilterMaskCategories.size());
				builder.append(" von ");
				builder.append(sFilterMaskCategoriesAll.size());
				break;
		}
		return builder.toString();
	}

	@Nullable
	public static String getGenreName(int genreId) {
		return OnDemandGenre.getGenreName(genreId, sGenres);
	}

	@Nullable
	public static String getProviderIconUrl(int providerId) {
		for(FilterBase item : sProviders) {
			if(((Integer)item.aId).intValue() == providerId) {
				Provider p = (Provider)item;
				if(p.aIconName != null && p.aIconName.length() > 0 && sProviderBasePath != null && sProviderBasePath.length() > 0
				   && sImageServer != null && sImageServer.length() > 0) {
					try {
						Uri.Builder builder = Uri.parse(sImageServer).buildUpon();
						builder.appendEncodedPath(sProviderBasePath).appendEncodedPath(p.aIconName);
						return builder.build().toString();
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}
		}
		return null;
	}

	@Nullable
	public static String getLanguageName(String languageId) {
		if(languageId == null || languageId.length() <= 0)
			return null;
		for(FilterBase item : sLanguages) {
			if(((String)item.aId).equals(languageId))
				return item.aName;
		}
		return null;
	}

	/**
	 * DataSetObservable.registerObserver throws on null or on an observer that is already
	 * registered.
	 */
	public static void addWatchItemsObserver(DataSetObserver observer) {
		sWatchItemsObservable.registerObserver(observer);
	}

	public static void removeWatchItemObserver(DataSetObserver observer) {
		sWatchItemsObservable.unregisterObserver(observer);
	}

	/**
	 * Each stored Long is unboxed for the comparison.
	 */
	public static boolean hasOnDemandWatchItemById(long id) {
		try {
			sLock.lock();
			for(long test : sOnDemandWatchList) {
				if(test == id)
					return true;
			}
			return false;
		} finally {
			sLock.unlock();
		}
	}

	/**
	 * The checks run in order: Nothing when the id is already in the requested state, LimitReached
	 * when adding to a list of 100 ids, otherwise the change itself. The long id is boxed to Long,
	 * so remove(id) removes by value. Example: with 100 stored ids, adding a new one returns
	 * LimitReached, and nothing is saved or notified.
	 */
	public static ModificationResult modifyOnDemandWatchList(long id, boolean addItem) {
		ModificationResult result = null;
		try {
			sLock.lock();
			if ((addItem && sOnDemandWatchList.contains(id)) || (!addItem && !sOnDemandWatchList.contains(id)))
				result = ModificationResult.Nothing;

			if (result == null && addItem && sOnDemandWatchList.size() >= ON_DEMAND_WATCHLIST_LIMIT)
				result = ModificationResult.LimitReached;

			if (result == null) {
				result = (addItem ? (sOnDemandWatchList.add(id) ? ModificationResult.Added : ModificationResult.Failure) : (sOnDemandWatchList.remove(id) ? ModificationResult.Removed : ModificationResult.Failure));
			}

			// Saving happens under the lock; observers are notified after it is released.
			if (result == ModificationResult.Added || result == ModificationResult.Removed) {
				save(sContext);
			}
		} finally {
			sLock.unlock();
		}
		if(result == ModificationResult.Added || result == ModificationResult.Removed)
			sWatchItemsObservable.notifyChanged();
		return result;
	}

	/**
	 * The caller's list becomes the storage itself, so later changes the caller makes to it show
	 * up here. The comparison is order-sensitive: the same ids in a different order count as a
	 * change and are saved.
	 */
	public static void setOnDemandWatchList(@NonNull ArrayList<Long> ids) {
		boolean hasChanged = false;
		try {
			sLock.lock();
			if (!Arrays.equals(sOnDemandWatchList.toArray(), ids.toArray())) {
				hasChanged = true;
				sOnDemandWatchList = ids;
				save(sContext);
			}
		} finally {
			sLock.unlock();
		}
		if(hasChanged)
			sWatchItemsObservable.notifyChanged();
	}

	@NonNull
	public static ArrayList<Long> getOnDemandWatchList() {
		return sOnDemandWatchList;
	}

	/**
	 * The snapshot is taken before sending. An empty watchlist skips the network and calls the
	 * success callback with an empty list; that forwards an empty result to the listeners and
	 * leaves the stored list unchanged.
	 */
	public static void requestOnDemandWatchlistItems() {
		if((sFlags & FLAG_REQUEST_WATCHLIST_RUNNING) != 0)
			return;

		sRequestedWatchList = new ArrayList<>(sOnDemandWatchList);
		if(sOnDemandWatchList.size() > 0) {
			sFlags |= FLAG_REQUEST_WATCHLIST_RUNNING;
			((AbstractApplication) sContext.getApplicationContext()).getSessionHandler().getOnDemandWatchlistItems(sOnDemandWatchList, sWatchlistListener);
		} else {
			sWatchlistListener.onDemandWatchlistItemsSuccess(new ArrayList<OnDemandItem>());
		}
	}

	/**
	 * genreId is boxed to Integer for equals, so only genres with Integer ids can match; -1 means
	 * no genre matched.
	 */
	public static int getGenreCategoryFromOnDemandGenre(int genreId) {
		for(FilterBase item : sGenres) {
			if(item.getId().equals(genreId))
				return ((OnDemandGenre)item).aTypeId;
		}
		return -1;
	}

	@Nullable
	public static String getSortFieldIdByPosition(int position) {
		if(position == -1 || sSortFields.size() <= position)
			return null;
		return (String) sSortFields.get(position).getId();
	}

	@Nullable
	private static String getSortFieldNameByPosition(int position) {
		if(position == -1 || sSortFields.size() <= position)
			return null;
		return sSortFields.get(position).aName;
	}

	/**
	 * null, empty or unknown ids give -1.
	 */
	private static int getSortFieldPositionById(@Nullable String id) {
		if(id == null || id.length() <= 0)
			return -1;
		for(int i = 0, len = sSortFields.size(); i < len; ++i) {
			String other = (String) sSortFields.get(i).getId();
			if(TextUtils.equals(id, other))
				return i;
		}
		return -1;
	}

	/**
	 * A null keyword becomes "", and a null sort order becomes the first sort field id, which is
	 * null before the data has loaded. Observers are not notified; the values take effect at the
	 * next createFilterObject.
	 */
	public static void setSearchParams(@Nullable String keyword, @Nullable String sortOrder, boolean searchInText) {
		try {
			sLock.lock();
			if(sSearchObject == null)
				sSearchObject = new SearchObject();

			sSearchObject.keywords	= (keyword 		== null ? ""							: keyword);
			sSearchObject.sortOrder = (sortOrder 	== null ? getSortFieldIdByPosition(0)	: sortOrder);
			sSearchObject.searchInText  = searchInText;
		} finally {
			sLock.unlock();
		}
	}

	@Nullable
	public static String getSearchParamKeyword() {
		return (sSearchObject == null ? null : sSearchObject.keywords);
	}

	@Nullable
	public static String getSearchParamSortOrderName() {
		// An unknown sort order id gives position -1 and thus a null name.
		return getSortFieldNameByPosition(getSearchParamSortOrderPosition());
	}

	@Nullable
	public static String getSearchParamSortOrderId() {
		return (sSearchObject == null ? getSortFieldIdByPosition(0) 	: sSearchObject.sortOrder);
	}

	public static int getSearchParamSortOrderPosition() {
		// Without a SearchObject, position 0, the first sort field, is reported.
		return (sSearchObject == null ? 0 	: getSortFieldPositionById(sSearchObject.sortOrder));
	}

	public static boolean getSearchParamSearchInText() {
		return (sSearchObject != null && sSearchObject.searchInText);
	}

	/**
	 * Dropping the SearchObject makes the search getters fall back to their defaults; the six
	 * setFilterAll calls that follow each notify observers.
	 */
	public static void clearAllTheFilters() {
		if(sSearchObject != null)
			sSearchObject = null;
		clearTypeFilter();
	}

	public static void clearTypeFilter() {
		setFilterAll(FilterType.PROVIDER, true);
		setFilterAll(FilterType.GENRE, true);
		setFilterAll(FilterType.OFFER_TYPE, true);
		setFilterAll(FilterType.LANGUAGE, true);
		setFilterAll(FilterType.CATEGORY, true);
		setFilterAll(FilterType.QUALITY, true);
	}

	public static boolean hasAnyFilterSet() {
		return (hasSearchFilterSet() || hasAnyTypeFilterSet());
	}

	public static boolean hasSearchFilterSet() {
		return (sSearchObject != null && sSearchObject.isSet());
	}

	/**
	 * true as soon as any mask differs from its "all" mask; later types are then not checked.
	 */
	public static boolean hasAnyTypeFilterSet() {
		return (!areAllFilterSelectedByType(FilterType.PROVIDER) ||
				!areAllFilterSelectedByType(FilterType.CATEGORY) ||
				!areAllFilterSelectedByType(FilterType.GENRE) ||
				!areAllFilterSelectedByType(FilterType.LANGUAGE) ||
				!areAllFilterSelectedByType(FilterType.OFFER_TYPE) ||
				!areAllFilterSelectedByType(FilterType.QUALITY));
	}

	/**
	 * oldType is read before the lock is taken. Observers hear only a real change, from last to
	 * first. Because type is part of FilterObject.equals, the next requestData after a change
	 * starts again at the first page.
	 */
	public static void setOnDemandType(OnDemandType type) {
		OnDemandType oldType = sType;
		try {
			sLock.lock();
			if (sType != type)
				sType = type;
		} finally {
			sLock.unlock();
		}
		if(oldType != sType && sObservers != null && sObservers.size() > 0) {
			for (int i = sObservers.size() - 1; i >= 0; --i) {
				sObservers.get(i).OnDemandTypeChanged(sType);
			}
		}
	}

	public static OnDemandType getOnDemandType() {
		return sType;
	}

	/**
	 * A null or empty grid is stored as null data; any earlier entry for the view is replaced.
	 */
	public static void parkData(@NonNull KlackViewEnum view, @Nullable ArrayList<OnDemandItem> gridData, int pos) {
		ParkData data = new ParkData();
		data.data = (gridData == null || gridData.size() == 0 ? null : gridData);
		data.pos = pos;
		sDataMap.put(view, data);
	}

	@Nullable
	public static ParkData getDataForView(@NonNull KlackViewEnum view) {
		if(sDataMap.containsKey(view))
			return sDataMap.get(view);
		return null;
	}

	//--------------------------------------------------------------------------------------------//
	//region helper classes
	public static class SearchObject {
		/**
		 * sortOrder is read from the sort fields when the object is created, so it is null if
		 * created before any sort fields arrive.
		 */
		public String keywords			= "";
		public String sortOrder			= getSortFieldIdByPosition(0);
		public boolean searchInText		= false;

		@Override
		public boolean equals(Object o) {
			if(o instanceof SearchObject) {
				SearchObject other = (SearchObject)o;
				return (TextUtils.equals(keywords, other.keywords)
						&& TextUtils.equals(sortOrder, other.sortOrder)
						&& searchInText == other.searchInText);
			} else {
				return false;
			}
		}

		/**
		 * Set when searching in text, when the keyword is non-empty, or when the sort order
		 * differs from the first sort field; with the first field, an empty keyword and false it
		 * is not set.
		 */
		public boolean isSet() {
			return (searchInText ||
					(sortOrder != null && !TextUtils.equals(sortOrder, getSortFieldIdByPosition(0))) ||
					(keywords != null && keywords.length() > 0));
		}
	}

	public static class ParkData {
		/**
		 * null means there are no items to restore.
		 */
		public ArrayList<OnDemandItem> data;
		public int pos;
	}
	//endregion helper classes
	//--------------------------------------------------------------------------------------------//

	//--------------------------------------------------------------------------------------------//
	//region inner classes & interfaces
	@SuppressWarnings("ResultOfMethodCallIgnored")
	public interface OnDemandDataObserver {
		/**
		 * isUserAction is true after mask edits and false after option lists arrive or their fetch
		 * fails.
		 */
		void onDemandDataChanged(boolean isUserAction);

		/**
		 * Called only when setOnDemandType actually changes the type.
		 */
		void OnDemandTypeChanged(OnDemandType type);
	}

	public interface OnDemandItemsListener {
		/**
		 * Called synchronously inside requestData, before the session handler is asked for items.
		 */
		void onItemRequestStarted();
		void onItemRequestSuccess(ArrayList<OnDemandItem> onDemandItems, boolean finishedLoading, boolean newDataSet);
		void onItemRequestFailed(String error);
	}

	private static class FilterObject {
		/**
		 * Marks params that have not yet been sent, or whose first page failed, so that
		 * requestData starts fresh even if the filter is equal.
		 */
		boolean isDefault = false;
		OnDemandType type;

		/**
		 * The listener and paging fields are left out of equals.
		 */
		OnDemandItemsListener listener;
		boolean requestFinished = false;

		/**
		 * Arrays.toString forms such as "[3, 7]", used only by equals; null means every option of
		 * that type is selected.
		 */
		String qualities;
		String offerTypes;
		String languages;
		String providers;
		String genres;
		String categories;
		/**
		 * List forms that feed the JSON in getParamString.
		 */
		ArrayList<String> qualityArray;
		ArrayList<String> offerTypeArray;
		ArrayList<String> languageArray;
		ArrayList<Integer> providerArray;
		ArrayList<Integer> genreArray;
		ArrayList<Integer> categoryArray;

		String keys;
		String sortOrder;
		boolean searchInText;

		/**
		 * Offset of the requested page; it is left out of the JSON while it is 0.
		 */
		int limitStart = 0;

		@Override
		public boolean equals(Object o) {
			if(o instanceof FilterObject) {
				FilterObject other = (FilterObject)o;
				return TextUtils.equals(offerTypes, other.offerTypes)
					   && TextUtils.equals(languages, other.languages)
					   && TextUtils.equals(categories, other.categories)
					   && TextUtils.equals(providers, other.providers)
					   && TextUtils.equals(genres, other.genres)
					   && TextUtils.equals(keys, other.keys)
					   && TextUtils.equals(sortOrder, other.sortOrder)
					   && TextUtils.equals(qualities, other.qualities)
					   && searchInText == other.searchInText
					   && type == other.type
				;
			} else {
				return false;
			}
		}

		@Override
		@NonNull
		public String toString() {
			String returnValue = getParamString();
			try {
				JSONObject object = new JSONObject();
				String typeString = (type == OnDemandType.TYPE_ALL ? "ALL" : (type == OnDemandType.TYPE_HIGHLIGHT ? "HIGHLIGHT" : (type == OnDemandType.TYPE_NEW ? "NEW" : "UNKNOWN")));
				object.put("onDemandType", typeString);
				object.put("dataString", returnValue);
				returnValue = object.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return returnValue;
		}

		@NonNull
		String getParamString() {
			String fallback = OnDemandOverseer.FALLBACK_PARAM_STRING;
			String returnValue = fallback;
			try {
				JSONObject object = new JSONObject();
				if(qualityArray != null && qualityArray.size() > 0) {
					JSONArray qualitiesArray = new JSONArray();
					for(String str : qualityArray)
						qualitiesArray.put(str);
					object.put("resolutions", qualitiesArray);
				}
				if(offerTypeArray != null && offerTypeArray.size() > 0) {
					// The local array shadows the field, so this. is needed to read the field.
					JSONArray offerTypeArray = new JSONArray();
					for(String str : this.offerTypeArray)
						offerTypeArray.put(str);
					object.put("offerTypes", offerTypeArray);
				}
				if(languageArray != null && languageArray.size() > 0) {
					JSONArray languageArray = new JSONArray();
					for(String str : this.languageArray)
						languageArray.put(str);
					object.put("languages", languageArray);
				}
				if(providerArray != null && providerArray.size() > 0) {
					JSONArray providerArray = new JSONArray();
					for(Integer i : this.providerArray)
						providerArray.put(i);
					object.put("providers", providerArray);
				}
				if(genreArray != null && genreArray.size() > 0) {
					JSONArray genreArray = new JSONArray();
					for(Integer i : this.genreArray)
						genreArray.put(i);
					object.put("genres", genreArray);
				}
				if(categoryArray != null && categoryArray.size() > 0) {
					JSONArray categoryArray = new JSONArray();
					for(Integer i : this.categoryArray)
						categoryArray.put(i);
					object.put("filters", categoryArray);
				}
				object.put("limit", OnDemandOverseer.REQUEST_LIMIT);
				if(limitStart > 0) {
					object.put("limitStart", limitStart);
				}
				if (keys != null)
					object.put("keyword", keys);
				if (sortOrder != null && sortOrder.length() > 0)
					object.put("orderBy", sortOrder);
				object.put("searchInText", searchInText);
				returnValue = object.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return returnValue;
		}
	}

 	@SuppressWarnings("unused")
	@Retention(RetentionPolicy.SOURCE)
	public @interface FilterTypeOnDemand {}

	public enum OnDemandType {
		/**
		 * requestData never asks for a second page for TYPE_HIGHLIGHT or TYPE_NEW.
		 */
		TYPE_HIGHLIGHT,
		TYPE_NEW,
		TYPE_ALL,
		TYPE_NUM,
	}
	//endregion inner classes & interfaces
	//--------------------------------------------------------------------------------------------//
}
