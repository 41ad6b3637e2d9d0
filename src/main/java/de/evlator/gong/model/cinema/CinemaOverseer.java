package de.evlator.gong.model.cinema;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.text.TextUtils;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.ModificationResult;
import de.evlator.gong.model.onDemand.FilterBase;
import de.evlator.gong.model.onDemand.FilterType;
import de.evlator.gong.model.onDemand.OnDemandOverseer;
import de.evlator.gong.model.session.SessionHandler;
import de.evlator.util.CalendarUtil;
import de.evlator.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Central overseer class for the Cinema section
 *
 */
public class CinemaOverseer
{
	private static final String TAG = "CinemaOverseer";

	// Initialization constants
	private static final String PREFERENCES = "cinema_preferences";
	private static final String PROP_VERSION = "version";
	private static final String PROP_LIST = "item_list";
	private static final int CURRENT_VERSION = 1;
	/**
	 * Each flag is a separate bit so that several can be combined in sFlags.
	 */
	private static final int FLAG_INITIALIZED = 1; // This class was initialized
	private static final int FLAG_REQUEST_DATA_RUNNING = 2; // A server request for data has been started
	private static final int FLAG_DATA_UP_TO_DATE = 8; // Data on this class has been set
	private static final int FLAG_REQUEST_ITEMS_RUNNING = 16; // A server request for item data has been started
	private static final int FLAG_REQUEST_WATCHLIST_RUNNING = 32; // A server request for watchlist data has been started

	static final String DATE_FORMAT = "yyyy-MM-dd"; // Date format for the Cinema View
	static final String TIME_FORMAT = "HH:mm:ss"; // Time format for the Cinema View
	static final String DATE_TIME_FORMAT = DATE_FORMAT + " " + TIME_FORMAT; // Date and Time format string for the Cinema View
	public static final int WATCHLIST_LIMIT = 100; // Limit of watch items
	static final int REQUEST_LIMIT = 50; // Limit of returned elements per request

	private static Context sContext; // Global context from app
	static String sImageServer; // Image server URL path

	/**
	 * This evaluates to {"limit":50}.
	 */
	private static final String FALLBACK_PARAM_STRING = "{\"limit\":" + REQUEST_LIMIT + "}"; // Fallback Parameter string

	private static CinemaType sType = CinemaType.TYPE_NEW; // Global default Cinema Type
	@NonNull private static ArrayList<Long> sWatchList = new ArrayList<>(); // Array with watch items
	@NonNull private static ArrayList<Long> sRequestedWatchList = new ArrayList<>(); // Watch items sent with the last watchlist request
	@NonNull private static ArrayList<Theater> sTheaters = new ArrayList<>(); // Array with Theaters

	@NonNull
	public static ArrayList<FilterBase> sSortFields = new ArrayList<>(); // Current sort values
	@NonNull private static ArrayList<FilterBase> sCategories = new ArrayList<>(); // Current categories
	@NonNull private static ArrayList<FilterBase> sCinemaFilters = new ArrayList<>(); // Current cinema filters
	@NonNull private static ArrayList<FilterBase> sLocations = new ArrayList<>(); // Current locations
	@NonNull private static ArrayList<FilterBase> sRegions = new ArrayList<>(); // Current regions
	@NonNull private static ArrayList<FilterBase> sDates = new ArrayList<>(); // Current dates
	private static String sDateRangeMin; // Minimum date of cinema data available from API
	private static String sDateRangeMax; // Maximum date of cinema data available from API
	@NonNull private static HashMap<KlackViewEnum, ParkData> sDataMap = new HashMap<>(); // Holds data that has been parked to the particular views

	@NonNull private static ArrayList<Integer> sFilterMaskCategories = new ArrayList<>(); // Selected values of filter type category
	@NonNull private static ArrayList<String> sFilterMaskDates = new ArrayList<>(); // Selected values of filter type date
	@NonNull private static ArrayList<Integer> sFilterMaskCinemas = new ArrayList<>(); // Selected values of filter type cinema
	@NonNull private static ArrayList<Integer> sFilterMaskLocations = new ArrayList<>(); // Selected values of filter type location

	@NonNull private static ArrayList<Integer> sFilterMaskCategoriesAll = new ArrayList<>(); // All selected values of filter type category
	@NonNull private static ArrayList<String> sFilterMaskDatesAll = new ArrayList<>(); // All selected values of filter type date
	@NonNull private static ArrayList<Integer> sFilterMaskCinemasAll = new ArrayList<>(); // All selected values of filter type cinema
	@NonNull private static ArrayList<Integer> sFilterMaskLocationsAll = new ArrayList<>(); // All selected values of filter type location

	private static DataSetObservable sWatchItemsObservable = new DataSetObservable(); // Observer for watchlist changes
	@NonNull private static ArrayList<SessionHandler.CinemaWatchlistItemsListener> sWatchlistRequestListener = new ArrayList<>(); // Holding listeners for the watchlist request

	private static OnDemandOverseer.SearchObject sSearchObject; // Holds the current search parameters

	private static Lock sLock = new ReentrantLock(); // Lock for the filter classes

	/**
	 * Static fields initialize in textual order, so this call relies on sLock and sType already
	 * being set above it. At this point sSearchObject is still null, so the default object carries
	 * only the type.
	 */
	private static FilterObject sLastRequestParams = createDefaultFilterObject(); // Holds the currently set filter for the requested data

	private static int sFlags; // Holding status flags

	private static SessionHandler.CinemaDataListener sDataListener; // Listener to receive data from API
	private static SessionHandler.CinemaWatchlistItemsListener sWatchlistListener; // Listener to receive data from API
	private static ArrayList<CinemaDataObserver> sObservers; // Containing all observers of CinemaOverseer

	/**
	 * This class cannot be instantiated
	 */
	private CinemaOverseer()
	{

	}

	/**
	 * Makes sure everything is set up
	 *
	 * @param pContext used to get the preferences and as application context
	 */
	public static void initialize(@NonNull Context pContext)
	{
		try
		{
			sLock.lock();
			// A second call returns here, so the watchlist listener is built only once.
			if ((sFlags & FLAG_INITIALIZED) == FLAG_INITIALIZED)
			{
				return; // Already initialized
			}

			// Keeping the application context avoids holding on to a short-lived context such as
			// an activity.
			sContext = pContext.getApplicationContext() != null ? pContext.getApplicationContext() : pContext;
			load(sContext);

			// Build up all listeners to receive data from API
			sWatchlistListener = new SessionHandler.CinemaWatchlistItemsListener()
			{
				@Override
				public void onCinemaWatchlistItemsSuccess(ArrayList<Movie> pItems)
				{
					// Request listeners get the items first. The watchlist is then replaced by the
					// returned ids, so requested ids the server did not return are dropped and saved.
					for (SessionHandler.CinemaWatchlistItemsListener lListener : sWatchlistRequestListener)
					{
						lListener.onCinemaWatchlistItemsSuccess(pItems);
					}

					ArrayList<Long> lChangeList = new ArrayList<>();
					if (pItems != null && pItems.size() > 0)
					{
						for (Movie lItem : pItems)
						{
							lChangeList.add(Long.valueOf(lItem.id));
						}
					}
					for (Long lId : sWatchList)
					{
						if (!sRequestedWatchList.contains(lId) && !lChangeList.contains(lId))
						{
							lChangeList.add(lId);
						}
					}
					setWatchList(lChangeList);
					sFlags = sFlags & ~FLAG_REQUEST_WATCHLIST_RUNNING;
				}

				@Override
				public void onCinemaWatchlistItemsFailed(String pErrorMessage)
				{
					for (SessionHandler.CinemaWatchlistItemsListener lListener : sWatchlistRequestListener)
					{
						lListener.onCinemaWatchlistItemsFailed(pErrorMessage);
					}
					sFlags = sFlags & ~FLAG_REQUEST_WATCHLIST_RUNNING;
				}
			};
			sFlags |= FLAG_INITIALIZED;
		} finally
		{
			sLock.unlock();
		}
	}

	/**
	 * Get the shared preferences and check their version
	 */
	@NonNull
	private static SharedPreferences getSharedPreferences(@NonNull Context pContext)
	{
		SharedPreferences lPrefs = pContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		return checkVersion(lPrefs);
	}

	/**
	 * Checks the Preferences' version and clear them when version is wrong
	 */
	@NonNull
	private static SharedPreferences checkVersion(@NonNull SharedPreferences pPrefs)
	{
		// Check version
		int lVersion = pPrefs.getInt(PROP_VERSION, CURRENT_VERSION);
		// A missing version reads as the current one, so fresh preferences are kept. Any other
		// version wipes all keys, the watchlist included.
		if (lVersion != CURRENT_VERSION)
		{
			pPrefs.edit().clear().putInt(PROP_VERSION, CURRENT_VERSION).apply();
		}
		return pPrefs;
	}

	/**
	 * Load state of the {@link #sWatchList}
	 * This info is stored in a {@link JSONArray} inside the shared preferences
	 */
	public static void load(@NonNull Context pContext)
	{
		SharedPreferences lPrefs = getSharedPreferences(pContext);

		// Load watchlist ids
		JSONArray lArray = null;
		try
		{
			// Malformed JSON is logged and leaves the watchlist empty.
			lArray = new JSONArray(lPrefs.getString(PROP_LIST, "[]"));
		} catch (JSONException e)
		{
			Log.e(TAG, e);
		}

		sWatchList.clear();
		if (lArray != null && lArray.length() > 0)
		{
			int lNum = lArray.length();
			for (int i = 0; i < lNum; i++)
			{
				// Entries that are not numbers are logged and skipped one at a time.
				try
				{
					sWatchList.add(lArray.getLong(i));
				} catch (JSONException e)
				{
					Log.e(TAG, e);
				}
			}
		}
	}

	/**
	 * Save state of the {@link #sWatchList}
	 * This info is stored in a {@link JSONArray} inside the shared preferences
	 */
	public static void save(@NonNull Context pContext)
	{
		SharedPreferences.Editor lPref = getSharedPreferences(pContext).edit();

		// Store watchlist ids
		JSONArray lArray = new JSONArray();
		for (Long lItem : sWatchList)
		{
			lArray.put(lItem);
		}
		lPref.putString(PROP_LIST, lArray.toString());

		lPref.apply();
	}

	/**
	 * If {@link #sCategories}, {@link #sLocations}, {@link #sDates}, etc. are empty or needed data to be updated, call this.
	 */
	public static void checkForNewData()
	{
		if ((sFlags & FLAG_INITIALIZED) != FLAG_INITIALIZED)
		{
			Log.e(TAG, "Need to initialize first");
			return;
		}

		if ((sFlags & FLAG_DATA_UP_TO_DATE) != 0)
		{
			// Call the observers to show the data
			pokeObserver(false);
			return;
		}

		// FLAG_DATA_UP_TO_DATE already returned above, so only a running request stops a second
		// one here.
		if ((sFlags & (FLAG_REQUEST_DATA_RUNNING | FLAG_DATA_UP_TO_DATE)) != 0)
		{
			// SessionHandler is busy. Prevent double requests
			return;
		}

		// Nothing is requested unless the stored context is the application subclass, and then no
		// flag is set.
		if (sContext instanceof AbstractApplication)
		{
			// Build up listener for the cinema filter data
			if (sDataListener == null)
			{
				sDataListener = new SessionHandler.CinemaDataListener()
				{
					// Each list is compared element by element in order. Only a list that differs
					// is replaced, and its mask is rebuilt.
					@Override
					public void onCinemaDataSuccess(String pIS, @NonNull ArrayList<FilterBase> pCategory, @NonNull ArrayList<FilterBase> pSortFields, @NonNull ArrayList<FilterBase> pCinema, @NonNull ArrayList<FilterBase> pLocation, @NonNull ArrayList<FilterBase> pRegion, @NonNull ArrayList<FilterBase> pDates, @NonNull ArrayList<Theater> pTheaters, String pDateRangeMin, String pDateRangeMax)
					{
						boolean needPoke = false;

						if (!TextUtils.equals(sImageServer, pIS))
						{
							sImageServer = pIS;
							needPoke = true;
						}

						// Date range changes are stored but never trigger a poke on their own.
						if (!TextUtils.equals(sDateRangeMin, pDateRangeMin))
						{
							sDateRangeMin = pDateRangeMin;
						}

						if (!TextUtils.equals(sDateRangeMax, pDateRangeMax))
						{
							sDateRangeMax = pDateRangeMax;
						}

						// First check if data has changed, then set it
						// Theater list
						if (sTheaters.size() != pTheaters.size() || !sTheaters.equals(pTheaters))
						{
							sTheaters = pTheaters;
							needPoke = true;
						}

						// Category list
						if (!Arrays.equals(sCategories.toArray(), pCategory.toArray()))
						{
							sCategories = pCategory;
							createFilterMaskAllByType(FilterType.CATEGORY);
							// A changed category list resets the user's category selection to
							// everything.
							sFilterMaskCategories = cloneListInteger(sFilterMaskCategoriesAll);

							needPoke = true;
						}

						// SortField list
						if (!Arrays.equals(sSortFields.toArray(), pSortFields.toArray()))
						{
							sSortFields = pSortFields;
							if (sSearchObject == null)
							{
								sSearchObject = new OnDemandOverseer.SearchObject();
							}
							// Only a default request object is rebuilt, so that it picks up the
							// search object. A user-built request object is kept.
							if (sLastRequestParams == null || sLastRequestParams.isDefault)
							{
								sLastRequestParams = createDefaultFilterObject();
							}

							needPoke = true;
						}

						// Cinema list
						if (!Arrays.equals(sCinemaFilters.toArray(), pCinema.toArray()))
						{
							sCinemaFilters = pCinema;
							createFilterMaskAllByType(FilterType.CINEMA);
							sFilterMaskCinemas = cloneListInteger(sFilterMaskCinemasAll);

							needPoke = true;
						}

						// Date list
						if (!Arrays.equals(sDates.toArray(), pDates.toArray()))
						{
							sDates = pDates;
							createFilterMaskAllByType(FilterType.DATE);
							sFilterMaskDates = cloneListString(sFilterMaskDatesAll);

							needPoke = true;
						}

						// Location list
						if (!Arrays.equals(sLocations.toArray(), pLocation.toArray()))
						{
							sLocations = pLocation;
							createFilterMaskAllByType(FilterType.LOCATION);
							sFilterMaskLocations = cloneListInteger(sFilterMaskLocationsAll);

							needPoke = true;
						}

						// Region list
						if (!Arrays.equals(sRegions.toArray(), pRegion.toArray()))
						{
							sRegions = pRegion;
							needPoke = true;
						}

						// Data counts as up to date after any success, even when nothing changed.
						// Observers are poked only on a change.
						sFlags |= FLAG_DATA_UP_TO_DATE;
						sFlags = sFlags & ~FLAG_REQUEST_DATA_RUNNING;

						// Cinema data has changed in some way. Poke all observers
						if (needPoke)
						{
							pokeObserver(false);
						}
					}

					@Override
					public void onCinemaDataFailed(String pErrorMessage)
					{
						// Observers are poked on failure as well. The up-to-date flag stays clear,
						// so the next checkForNewData retries.
						sFlags = sFlags & ~FLAG_REQUEST_DATA_RUNNING;
						pokeObserver(false);
					}
				};
			}

			// Make the request
			sFlags |= FLAG_REQUEST_DATA_RUNNING;
			((AbstractApplication) sContext.getApplicationContext()).getSessionHandler().getCinemaData(sDataListener);
		}
	}

	/**
	 * Check if the class has currently valid and up to date data loaded
	 *
	 * @return True if class holds current and valid data
	 */
	public static boolean isDataUpToDate()
	{
		return (sFlags & FLAG_DATA_UP_TO_DATE) != 0;
	}

	/**
	 * Add an {@link CinemaDataObserver} to receive updates
	 *
	 * @param pObserver
	 */
	public static void addDataObserver(CinemaDataObserver pObserver)
	{
		if (pObserver == null)
		{
			return;
		}

		if (sObservers == null)
		{
			sObservers = new ArrayList<>();
		}

		if (!sObservers.contains(pObserver))
		{
			sObservers.add(pObserver);
		}
	}

	/**
	 * Remove the given {@link CinemaDataObserver} to no longer receive any updates
	 *
	 * @param pObserver Observer to remove
	 */
	public static void removeDataObserver(CinemaDataObserver pObserver)
	{
		if (pObserver == null || sObservers == null || sObservers.size() == 0)
		{
			return;
		}

		if (sObservers.contains(pObserver))
		{
			sObservers.remove(pObserver);
		}
	}

	/**
	 * Adds a {@link de.evlator.gong.model.session.SessionHandler.CinemaWatchlistItemsListener}
	 *
	 * @param pListener
	 */
	public static void addWatchlistRequestListener(SessionHandler.CinemaWatchlistItemsListener pListener)
	{
		if (pListener == null)
		{
			return;
		}

		// No duplicates
		if (!sWatchlistRequestListener.contains(pListener))
		{
			sWatchlistRequestListener.add(pListener);
		}
	}

	/**
	 * Removes a {@link de.evlator.gong.model.session.SessionHandler.CinemaWatchlistItemsListener}
	 *
	 * @param pListener
	 */
	public static void removeWatchlistRequestListener(SessionHandler.CinemaWatchlistItemsListener pListener)
	{
		if (pListener == null)
		{
			return;
		}

		if (sWatchlistRequestListener.contains(pListener))
		{
			sWatchlistRequestListener.remove(pListener);
		}
	}

	/**
	 * Call all registered {@link CinemaDataObserver}s and tell them that the cinema filter data has changed
	 */
	private static void pokeObserver(boolean pResetList)
	{
		if (sObservers != null && sObservers.size() > 0)
		{
			// Iterating backwards lets an observer remove itself during the callback without
			// skipping the ones still due.
			for (int i = sObservers.size() - 1; i >= 0; i--)
			{
				sObservers.get(i).onCinemaDataChanged(pResetList);
			}
		}
	}

	/**
	 * Class used to compare two {@link Location} elements
	 */
	private static class RegionComparator implements Comparator<Location>
	{
		/**
		 * Orders by region id, then by name ignoring case, with empty names first. Region 2 sorts
		 * before region 5, and within a region "aachen" sorts before "Bonn".
		 */
		@Override
		public int compare(Location lhs, Location rhs)
		{
			if (lhs.getRegionId() != rhs.getRegionId())
			{
				return lhs.getRegionId() - rhs.getRegionId();
			}

			if (TextUtils.isEmpty(lhs.aName))
			{
				return TextUtils.isEmpty(rhs.aName) ? 0 : -1;
			} else if (TextUtils.isEmpty(rhs.aName))
			{
				return 1;
			} else
			{
				return String.CASE_INSENSITIVE_ORDER.compare(lhs.aName, rhs.aName);
			}
		}
	}

	/**
	 * Find a {@link Region} with given id
	 *
	 * @param pRegionId Region id to find
	 *
	 * @return Found {@link Region} on success, null otherwise
	 */
	@Nullable
	public static Region getRegionById(int pRegionId)
	{
		Region lReg = null;

		for (FilterBase lR : sRegions)
		{
			// Every entry of sRegions is cast to Region. Null is returned when no id matches.
			lReg = (Region) lR;
			if (lReg.aId == pRegionId)
			{
				break;
			}
			lReg = null;
		}

		return lReg;
	}

	/**
	 * Find the Region of the  city with given ZIP code
	 *
	 * @param pZip Zip code to find
	 *
	 * @return Found {@link Region} on success, null otherwise
	 */
	@Nullable
	public static Region getRegionByZip(int pZip)
	{
		Location lFoundCity = null;
		Region lFoundRegion = null;

		for (FilterBase lR : sLocations)
		{
			// A zip without a location, or a location whose region is missing, yields null.
			lFoundCity = (Location) lR;
			if (lFoundCity.aId == pZip)
			{
				break;
			}
			lFoundCity = null;
		}

		if (lFoundCity != null)
		{
			for (FilterBase lR : sRegions)
			{
				lFoundRegion = (Region) lR;
				if (lFoundRegion.aId == lFoundCity.getRegionId())
				{
					break;
				}
				lFoundRegion = null;
			}
		}
		return lFoundRegion;
	}

	/**
	 * Find the {@link Location} with the given ZIP code
	 *
	 * @param pZip ZIP code that is used to find the {@link Location}
	 *
	 * @return Found {@link Location} on success, null otherwise
	 */
	@Nullable
	public static Location getLocationByZip(String pZip)
	{
		if (!TextUtils.isEmpty(pZip))
		{
			try
			{
				// Text that is not a plain integer returns null.
				return getLocationByZip(Integer.parseInt(pZip));
			} catch (NumberFormatException e)
			{
				e.printStackTrace();
				return null;
			}
		} else
		{
			return null;
		}
	}

	/**
	 * Find the {@link Location} with the given ZIP code
	 *
	 * @param pZip ZIP code that is used to find the {@link Location}
	 *
	 * @return Found {@link Location} on success, null otherwise
	 */
	@Nullable
	public static Location getLocationByZip(int pZip)
	{
		Location lLocation;

		for (FilterBase lItem : sLocations)
		{
			lLocation = (Location) lItem;
			if (lLocation.getId() == pZip)
			{
				return lLocation;
			}
		}

		return null;
	}

	/**
	 * Get all location ids for a given region
	 *
	 * @param pRegionId int The region id
	 * @param pName     String Name of the region
	 *
	 * @return Array of ids
	 */
	@NonNull
	public static Integer[] getLocationIdsByRegionAndName(int pRegionId, String pName)
	{
		// A null or empty name matches only locations whose name is exactly "". Region 3 with name
		// "" returns the ids of unnamed locations in region 3.
		if (TextUtils.isEmpty(pName))
		{
			pName = "";
		}

		ArrayList<Integer> lResult = new ArrayList<>();

		for (FilterBase lFilter : sLocations)
		{
			if (((Location) lFilter).getRegionId() == pRegionId && TextUtils.equals(lFilter.aName, pName))
			{
				lResult.add((Integer) (lFilter.getId()));
			}
		}

		return lResult.toArray(new Integer[lResult.size()]);
	}

	/**
	 * Check if two location ids refer to the same 'city'
	 *
	 * @param pOne Zip code of the first city
	 * @param pTwo Zip code of the second city
	 *
	 * @return true if they refer to the same city
	 */
	public static boolean isSameCity(int pOne, int pTwo)
	{
		// Equal ids count as the same city even if neither is in sLocations. Otherwise both must
		// be found and have the same name.
		if (pOne == pTwo)
		{
			return true;
		}

		Location lCityOne = null;
		Location lCityTwo = null;

		for (FilterBase lR : sLocations)
		{
			Location lCity = (Location) lR;
			if (lCity.aId == pOne)
			{
				lCityOne = lCity;
			} else if (lCity.aId == pTwo)
			{
				lCityTwo = lCity;
			}

			if (lCityOne != null && lCityTwo != null)
			{
				break;
			}
		}

		return !(lCityOne == null || lCityTwo == null) && TextUtils.equals(lCityOne.aName, lCityTwo.aName);
	}

	/**
	 * Find a {@link Location}s name by ID
	 *
	 * @param pId Id where name should be extracted from
	 *
	 * @return Name of the {@link Location} on success, null otherwise
	 */
	@Nullable
	public static String getLocationNameById(int pId)
	{
		String lName = null;

		Location lLocation;

		for (FilterBase lItem : sLocations)
		{
			lLocation = (Location) lItem;
			if (lLocation.getId() == pId)
			{
				lName = lItem.aName;
				break;
			}
		}

		return lName;
	}

	@NonNull
	public static ArrayList<Integer> getFilterMaskCategory()
	{
		try
		{
			sLock.lock();
			// Callers get a copy, so they cannot change the selection without going through the
			// locked modifiers.
			return cloneListInteger(sFilterMaskCategories);
		} finally
		{
			sLock.unlock();
		}
	}

	@NonNull
	public static ArrayList<Integer> getFilterMaskCinema()
	{
		try
		{
			sLock.lock();
			return cloneListInteger(sFilterMaskCinemas);
		} finally
		{
			sLock.unlock();
		}

	}

	@NonNull
	public static ArrayList<Integer> getFilterMaskLocation()
	{
		try
		{
			sLock.lock();
			return cloneListInteger(sFilterMaskLocations);
		} finally
		{
			sLock.unlock();
		}
	}

	@NonNull
	public static ArrayList<String> getFilterMaskDate()
	{
		try
		{
			sLock.lock();
			return cloneListString(sFilterMaskDates);
		} finally
		{
			sLock.unlock();
		}
	}

	/**
	 * Get a distinct ArrayList of elements by type
	 *
	 * @param pType Type to set filter to
	 *
	 * @return Distinct ArrayList of the given type
	 */
	@NonNull
	public static ArrayList<FilterBase> getModifiableListByType(FilterType pType)
	{
		switch (pType)
		{
			case CATEGORY:
				return cloneFilterList(sCategories);
			case CINEMA:
				return cloneFilterList(sCinemaFilters);
			case REGION:
				return cloneFilterList(sRegions);
			case LOCATION:
				return cloneFilterList(sLocations);
			case DATE:
				return cloneFilterList(sDates);
			default:
				return new ArrayList<>();
		}
	}

	/**
	 * Clone an {@link ArrayList} containing String values
	 *
	 * @param pOriginal {@link ArrayList} to clone
	 *
	 * @return New {@link ArrayList} with cloned data
	 */
	private static ArrayList<String> cloneListString(@NonNull ArrayList<String> pOriginal)
	{
		ArrayList<String> lNew = new ArrayList<>();
		lNew.addAll(pOriginal);
		return lNew;
	}

	/**
	 * Clone an {@link ArrayList} containing Integer values
	 *
	 * @param pOriginal {@link ArrayList} to clone
	 *
	 * @return New {@link ArrayList} with cloned data
	 */
	public static ArrayList<Integer> cloneListInteger(@NonNull ArrayList<Integer> pOriginal)
	{
		ArrayList<Integer> lNew = new ArrayList<>();
		lNew.addAll(pOriginal);
		return lNew;
	}

	/**
	 * Clone an {@link ArrayList} containing {@link FilterBase} values
	 *
	 * @param pOriginal {@link ArrayList} to clone
	 *
	 * @return New {@link ArrayList} with cloned data
	 */
	private static ArrayList<FilterBase> cloneFilterList(@NonNull ArrayList<FilterBase> pOriginal)
	{
		ArrayList<FilterBase> lList = new ArrayList<>();
		lList.addAll(pOriginal);
		return lList;
	}

	/**
	 * Modify given selected {@link ArrayList} of items by given type.
	 * Search inside the {@link ArrayList} for objects.
	 * They can be multiple id class types and must be the same within the {@link ArrayList}
	 *
	 * @param pType  Type to set filter to
	 * @param pItems {@link ArrayList} of id class objects
	 */
	public static void modifyFilterMaskMultiForType(FilterType pType, @NonNull ArrayList<Object> pItems)
	{
		// The class of the first element decides which mask is toggled. An empty list does nothing
		// and does not notify observers.
		if (pItems.size() > 0)
		{
			if (pItems.get(0) instanceof String)
			{
				modifyFilterMaskMultiStringForType(pType, pItems);
			} else if (pItems.get(0) instanceof Integer)
			{
				modifyFilterMaskMultiIntegerForType(pType, pItems);
			}
		}
	}

	/**
	 * Modify given selected {@link ArrayList} of Strings by given type.
	 * Supposed to be for {@link FilterType#DATE}
	 *
	 * @param pType  Type to set filter to
	 * @param pItems String objects to set
	 */
	private static void modifyFilterMaskMultiStringForType(FilterType pType, @NonNull ArrayList<Object> pItems)
	{
		try
		{
			sLock.lock();
			ArrayList<String> lFilters = null;

			switch (pType)
			{
				case DATE:
					lFilters = sFilterMaskDates;
					break;
				default:
					Log.w(TAG, "Incompatible filter type for id class String");
					break;
			}


			if (lFilters != null)
			{
				String lId;

				// Each item toggles its id: mask [2, 5] with items [5, 7] becomes [2, 7]. An item
				// that is not a String throws inside the try, is logged and skipped.
				for (Object lItem : pItems)
				{
					try
					{
						lId = (String) lItem;
						if (lFilters.contains(lId))
						{
							lFilters.remove(lId);
						} else
						{
							lFilters.add(lId);
						}
					} catch (Throwable e)
					{
						e.printStackTrace();
						Log.e(TAG, "Error setting filter");
					}
				}

				Collections.sort(lFilters);
			}
		} finally
		{
			sLock.unlock();
		}

		// Observers are told to reset their list even when the type was incompatible or nothing
		// changed.
		pokeObserver(true);
	}

	/**
	 * Modify given selected {@link ArrayList} of Integers by given type.
	 * Can be applied to {@link FilterType#LOCATION}, {@link FilterType#CATEGORY} and {@link FilterType#CINEMA}
	 *
	 * @param pType  Type to set filter to
	 * @param pItems Integer objects to set
	 */
	private static void modifyFilterMaskMultiIntegerForType(FilterType pType, @NonNull ArrayList<Object> pItems)
	{
		try
		{
			sLock.lock();
			ArrayList<Integer> lFilters = null;

			switch (pType)
			{
				case CATEGORY:
					lFilters = sFilterMaskCategories;
					break;
				case CINEMA:
					lFilters = sFilterMaskCinemas;
					break;
				case LOCATION:
					lFilters = sFilterMaskLocations;
					break;
				default:
					Log.w(TAG, "Incompatible filter type for id class Integer");
					break;
			}

			if (lFilters != null)
			{
				Integer lId;

				// Same toggle rule as for dates. Items that are not Integers are logged and
				// skipped.
				for (Object lItem : pItems)
				{
					try
					{
						lId = (Integer) lItem;
						if (lFilters.contains(lId))
						{
							// lId is declared Integer, so this calls remove(Object) and removes
							// the value. An int argument would remove by index instead.
							lFilters.remove(lId);
						} else
						{
							lFilters.add(lId);
						}
					} catch (Throwable e)
					{
						e.printStackTrace();
						Log.e(TAG, "Error setting filter");
					}
				}

				Collections.sort(lFilters);
			}
		} finally
		{
			sLock.unlock();
		}

		pokeObserver(true);
	}

	/**
	 * Select all filter items by given type
	 *
	 * @param pType  Type to set filter to
	 * @param pState If true, all elements will be selected
	 */
	public static void setFilterAll(FilterType pType, boolean pState)
	{
		try
		{
			sLock.lock();
			switch (pType)
			{
				case DATE:
					if (pState)
					{
						// A copy is assigned so that later toggles never change the All list. The
						// masks must never share a list object with their All counterparts.
						sFilterMaskDates = cloneListString(sFilterMaskDatesAll);
					} else
					{
						sFilterMaskDates.clear();
					}
					break;
				case CATEGORY:
					if (pState)
					{
						sFilterMaskCategories = cloneListInteger(sFilterMaskCategoriesAll);
					} else
					{
						sFilterMaskCategories.clear();
					}
					break;
				case CINEMA:
					if (pState)
					{
						sFilterMaskCinemas = cloneListInteger(sFilterMaskCinemasAll);
					} else
					{
						sFilterMaskCinemas.clear();
					}
					break;
				case LOCATION:
					if (pState)
					{
						sFilterMaskLocations = cloneListInteger(sFilterMaskLocationsAll);
					} else
					{
						sFilterMaskLocations.clear();
					}
					break;
			}
		} finally
		{
			sLock.unlock();
		}

		pokeObserver(true);
	}

	/**
	 * Grab all values from the selected {@link ArrayList} and copy them to the created {@link ArrayList}
	 *
	 * @param pType Type to create filter for
	 */
	private static void createFilterMaskAllByType(FilterType pType)
	{
		try
		{
			sLock.lock();
			switch (pType)
			{
				case CATEGORY:
					sFilterMaskCategoriesAll.clear();
					for (FilterBase lItem : sCategories)
					{
						// List ids are unboxed to int for categories, cinemas and locations. Date
						// ids must be Strings.
						sFilterMaskCategoriesAll.add((int) lItem.aId);
					}
					// The All lists are sorted so that areAllFilterSelectedByType can compare them
					// with the sorted masks.
					Collections.sort(sFilterMaskCategoriesAll);
					break;
				case CINEMA:
					sFilterMaskCinemasAll.clear();
					for (FilterBase lItem : sCinemaFilters)
					{
						sFilterMaskCinemasAll.add((int) lItem.aId);
					}
					Collections.sort(sFilterMaskCinemasAll);
					break;
				case LOCATION:
					sFilterMaskLocationsAll.clear();
					for (FilterBase lItem : sLocations)
					{
						sFilterMaskLocationsAll.add((int) lItem.aId);
					}
					Collections.sort(sFilterMaskLocationsAll);
					break;
				case DATE:
					sFilterMaskDatesAll.clear();
					for (FilterBase lItem : sDates)
					{
						sFilterMaskDatesAll.add((String) lItem.aId);
					}
					Collections.sort(sFilterMaskDatesAll);
					break;
			}
		} finally
		{
			sLock.unlock();
		}
	}

	/**
	 * Modify selected {@link ArrayList} by given type
	 *
	 * @param pType Type to set filter to
	 * @param pItem Object containing the ID to set
	 */
	public static void modifyFilterMask(FilterType pType, Object pItem)
	{
		if (pItem instanceof String)
		{
			modifyFilterMaskString(pType, (String) pItem);
		} else if (pItem instanceof Integer)
		{
			modifyFilterMaskInteger(pType, (Integer) pItem);
		}
	}

	/**
	 * Modify given selected {@link ArrayList} of Strings by given type.
	 * Supposed to be for {@link FilterType#DATE}
	 *
	 * @param pType Type to set filter to
	 * @param pId   String to set
	 */
	private static void modifyFilterMaskString(FilterType pType, String pId)
	{
		try
		{
			sLock.lock();
			switch (pType)
			{
				case DATE:
					if (sFilterMaskDates.contains(pId))
					{
						sFilterMaskDates.remove(pId);
					} else
					{
						sFilterMaskDates.add(pId);
						Collections.sort(sFilterMaskDates);
					}
					break;
				default:
					Log.w(TAG, "Incompatible filter type for id class String");
					break;
			}
		} finally
		{
			sLock.unlock();
		}

		pokeObserver(true);
	}

	/**
	 * Modify given selected {@link ArrayList} of Integers by given type.
	 * Can be applied to {@link FilterType#LOCATION}, {@link FilterType#CATEGORY} and {@link FilterType#CINEMA}
	 *
	 * @param pType Type to set filter to
	 * @param pId   Integer to set
	 */
	private static void modifyFilterMaskInteger(FilterType pType, int pId)
	{
		try
		{
			sLock.lock();
			// Ids of zero or below are ignored, but observers are still poked afterwards.
			if (pId > 0)
			{
				switch (pType)
				{
					case CATEGORY:
						if (sFilterMaskCategories.contains(pId))
						{
							// Boxing forces remove(Object). Passing the int directly would remove
							// the element at that index.
							sFilterMaskCategories.remove(Integer.valueOf(pId));
						} else
						{
							sFilterMaskCategories.add(pId);
							Collections.sort(sFilterMaskCategories);
						}
						break;
					case CINEMA:
						if (sFilterMaskCinemas.contains(pId))
						{
							sFilterMaskCinemas.remove(Integer.valueOf(pId));
						} else
						{
							sFilterMaskCinemas.add(pId);
							Collections.sort(sFilterMaskCinemas);
						}
						break;
					case LOCATION:
						if (sFilterMaskLocations.contains(pId))
						{
							sFilterMaskLocations.remove(Integer.valueOf(pId));
						} else
						{
							sFilterMaskLocations.add(pId);
							Collections.sort(sFilterMaskLocations);
						}
						break;
					default:
						Log.w(TAG, "Incompatible filter type for id class Integer");
						break;
				}
			}
		} finally
		{
			sLock.unlock();
		}

		pokeObserver(true);
	}

	/**
	 * Check if all filters from a given {@link ArrayList} of items on the given type are selected
	 *
	 * @param pType Type to check
	 * @param pList List of values to check against
	 *
	 * @return true if all filters are selected
	 */
	public static boolean areAllFilterSelectedFromListByType(FilterType pType, @NonNull ArrayList<Object> pList)
	{
		for (Object lItem : pList)
		{
			if (!isFilterSelected(pType, lItem))
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Check if all existing filters from a given type are selected
	 *
	 * @param pType Type to check
	 *
	 * @return true if all filters are selected
	 */
	public static boolean areAllFilterSelectedByType(FilterType pType)
	{
		try
		{
			sLock.lock();
			switch (pType)
			{
				case DATE:
					// This comparison is order-sensitive. It works only because every mask and
					// every All list is kept sorted ascending.
					return Arrays.equals(sFilterMaskDates.toArray(), sFilterMaskDatesAll.toArray());
				case CATEGORY:
					return Arrays.equals(sFilterMaskCategories.toArray(), sFilterMaskCategoriesAll.toArray());
				case CINEMA:
					return Arrays.equals(sFilterMaskCinemas.toArray(), sFilterMaskCinemasAll.toArray());
				case LOCATION:
					return Arrays.equals(sFilterMaskLocations.toArray(), sFilterMaskLocationsAll.toArray());
			}
			return false;
		} finally
		{
			sLock.unlock();
		}
	}

	/**
	 * Check if the given id is currently set in the particular filter
	 *
	 * @param pType Type to check
	 * @param pItem Object containing the ID to check against
	 *
	 * @return True if the filter object is selected
	 */
	public static boolean isFilterSelected(FilterType pType, Object pItem)
	{
		if (pItem instanceof String)
		{
			return isFilterSelectedString(pType, (String) pItem);
		} else if (pItem instanceof Integer)
		{
			return isFilterSelectedInteger(pType, (Integer) pItem);
		} else
		{
			return false;
		}
	}

	/**
	 * Check if the given id is currently set in the particular filter
	 *
	 * @param pType Type to check
	 * @param pId   Integer containing the ID to check against
	 *
	 * @return True if the filter object is selected
	 */
	private static boolean isFilterSelectedInteger(FilterType pType, int pId)
	{
		try
		{
			sLock.lock();
			// Ids of zero or below are never reported as selected.
			if (pId <= 0)
			{
				return false;
			}

			switch (pType)
			{
				case CATEGORY:
					return sFilterMaskCategories.contains(pId);
				case CINEMA:
					return sFilterMaskCinemas.contains(pId);
				case LOCATION:
					return sFilterMaskLocations.contains(pId);
				default:
					Log.w(TAG, "Incompatible filter type for id class Integer");
					break;
			}

			return false;
		} finally
		{
			sLock.unlock();
		}
	}

	/**
	 * Check if the given id is currently set in the particular filter
	 *
	 * @param pType Type to check
	 * @param pId   String containing the ID to check against
	 *
	 * @return True if the filter object is selected
	 */
	private static boolean isFilterSelectedString(FilterType pType, @Size(min = 1) String pId)
	{
		try
		{
			sLock.lock();
			// The annotation does not stop null or empty input, so it is checked here and returns
			// false.
			if (pId == null || pId.length() <= 0)
			{
				return false;
			}

			switch (pType)
			{
				case DATE:
					return sFilterMaskDates.contains(pId);
				default:
					Log.w(TAG, "Incompatible filter type for id class String");
					break;
			}

			return false;
		} finally
		{
			sLock.unlock();
		}
	}

	@NonNull
	private static FilterObject createDefaultFilterObject()
	{
		FilterObject lObject = new FilterObject();
		lObject.isDefault = true;

		try
		{
			sLock.lock();
			if (sSearchObject != null)
			{
				lObject.keys = sSearchObject.keywords;
				lObject.sortOrder = sSearchObject.sortOrder;
				lObject.searchInText = sSearchObject.searchInText;
			}

			lObject.type = sType;
		} finally
		{
			sLock.unlock();
		}

		return lObject;
	}

	@NonNull
	private static FilterObject createFilterObject()
	{
		FilterObject lObject = new FilterObject();

		try
		{
			// The areAllFilterSelectedByType calls below lock sLock again. This works only because
			// the lock is reentrant.
			sLock.lock();
			// A type whose selection equals its full list leaves its fields null, so the request
			// carries no restriction for it. The string form looks like "[3, 7]" and is what
			// equals compares.
			if (!areAllFilterSelectedByType(FilterType.CATEGORY))
			{
				lObject.categories = Arrays.toString(sFilterMaskCategories.toArray());
				lObject.categoryArray = cloneListInteger(sFilterMaskCategories);
			}
			if (!areAllFilterSelectedByType(FilterType.CINEMA))
			{
				lObject.cinemas = Arrays.toString(sFilterMaskCinemas.toArray());
				lObject.cinemaArray = cloneListInteger(sFilterMaskCinemas);
			}
			if (!areAllFilterSelectedByType(FilterType.LOCATION))
			{
				lObject.locations = Arrays.toString(sFilterMaskLocations.toArray());
				lObject.locationArray = cloneListInteger(sFilterMaskLocations);
			}
			if (!areAllFilterSelectedByType(FilterType.DATE))
			{
				lObject.dates = Arrays.toString(sFilterMaskDates.toArray());
				lObject.dateArray = cloneListString(sFilterMaskDates);
			}

			if (sSearchObject != null)
			{
				lObject.keys = sSearchObject.keywords;
				lObject.sortOrder = sSearchObject.sortOrder;
				lObject.searchInText = sSearchObject.searchInText;
			}

			lObject.type = sType;
		} finally
		{
			sLock.unlock();
		}

		return lObject;
	}

	public static boolean hasFilterChangedSinceLastRequest()
	{
		// FilterObject.equals ignores paging, listener and isDefault. A pending next page
		// therefore does not count as a change here.
		return !createFilterObject().equals(sLastRequestParams);
	}

	/**
	 * Request a new set of cinema data from the API with the parameters currently set in this {@link CinemaOverseer}
	 *
	 * @param pListener {@link CinemaOverseer.OnCinemaItemsListener} to get the data results
	 */
	public static boolean requestData(@Nullable OnCinemaItemsListener pListener)
	{
		if ((sFlags & FLAG_REQUEST_ITEMS_RUNNING) != 0)
		{
			return false;
		}

		FilterObject lNewObject = createFilterObject();
		// A default object or a changed filter starts a fresh request at limitStart 0. An
		// unchanged filter asks for the next page instead, so a third call with the same filters
		// sends limitStart 100.
		if (sLastRequestParams.isDefault || !lNewObject.equals(sLastRequestParams))
		{
			sLastRequestParams = lNewObject;
		} else
		{
			// New and coming-soon lists are not paged. Repeating an unchanged request for them is
			// refused.
			if (sLastRequestParams.type == CinemaType.TYPE_COMING_SOON || sLastRequestParams.type == CinemaType.TYPE_NEW)
			{
				return false;
			}
			else if (sLastRequestParams.requestFinished)
			{
				return false;
			}

			// Advances one page of REQUEST_LIMIT entries. The first page starts at 0 and the
			// second at 50.
			sLastRequestParams.limitStart += REQUEST_LIMIT;
		}

		sLastRequestParams.listener = pListener;
		sFlags |= FLAG_REQUEST_ITEMS_RUNNING;

		if (sLastRequestParams.listener != null)
		{
			sLastRequestParams.listener.onItemRequestStarted();
		}
		((AbstractApplication) sContext.getApplicationContext()).getSessionHandler().getCinemaMovieItems(sLastRequestParams.type, sLastRequestParams.getParamString(), new SessionHandler.CinemaMovieItemsListener()
		{
			@Override
			public void onCinemaMovieItemsSuccess(ArrayList<Movie> pItems, boolean pRequestFinished)
			{
				sFlags = sFlags & ~FLAG_REQUEST_ITEMS_RUNNING;

				if (sLastRequestParams != null)
				{
					sLastRequestParams.requestFinished = pRequestFinished;
					if (sLastRequestParams.listener != null)
					{
						// The receiver should replace its list only for the first page (limitStart
						// 0). Later pages append.
						sLastRequestParams.listener.onItemRequestSuccess(pItems, pRequestFinished, sLastRequestParams.limitStart == 0);
					}
				}
			}

			@Override
			public void onCinemaMovieItemsFailed(String pErrorMessage)
			{
				sFlags = sFlags & ~FLAG_REQUEST_ITEMS_RUNNING;
				if (sLastRequestParams != null && sLastRequestParams.limitStart > 0)
				{
					sLastRequestParams.limitStart -= REQUEST_LIMIT;
				} else if (sLastRequestParams != null)
				{
					sLastRequestParams.isDefault = true;
				}
				if (sLastRequestParams != null && sLastRequestParams.listener != null)
				{
					sLastRequestParams.listener.onItemRequestFailed(pErrorMessage);
				}
			}
		});

		return true;
	}

	/**
	 * Get a {@link de.evlator.gong.model.cinema.Location} Name by zip
	 *
	 * @param pId Zip code that should be returned
	 *
	 * @return Name that matches the zip code on success, null otherwise
	 */
	@Nullable
	private static String getLocationNameFromZip(int pId)
	{
		String lName = null;

		for (FilterBase lItem : sLocations)
		{
			// Matches only when the location id is an Integer equal to pId.
			if (Integer.valueOf(pId).equals(lItem.getId()))
			{
				lName = lItem.aName;
				break;
			}
		}

		return lName;
	}

	@Nullable
	public static Theater getTheaterById(long pId)
	{
		Theater lTheater = null;
		for (Theater lT : sTheaters)
		{
			if (lT.id == pId)
			{
				lTheater = lT;
				break;
			}
		}

		return lTheater;
	}

	/**
	 * Get a {@link String} containing a summary of the current filter type
	 *
	 * @param pType {@link FilterType} to get summary from
	 *
	 * @return {@link String} summary
	 */
	@NonNull
	public static String getSummaryString(FilterType pType)
	{
		StringBuilder lBuilder = new StringBuilder();

		switch (pType)
		{
			case CATEGORY:
				// Builds the selected count against the total, e.g. "3 von 12". This read is not
				// locked.
				lBuilder.append(sFilterMaskCategories.size());
				lBuilder.append(" von ");
				lBuilder.append(sFilterMaskCategoriesAll.size());
				break;
			case CINEMA:
				lBuilder.append(sFilterMaskCinemas.size());
				lBuilder.append(" von ");
				lBuilder.append(sFilterMaskCinemasAll.size());
				break;
			case LOCATION:
				lBuilder.append(sFilterMaskLocations.size());
				lBuilder.append(" von ");
				lBuilder.append(sFilterMaskLocationsAll.size());
				break;
			case DATE:
				lBuilder.append(sFilterMaskDates.size());
				lBuilder.append(" von ");
				lBuilder.append(sFilterMaskDatesAll.size());
				break;
		}

		return lBuilder.toString();
	}

	/**
	 * Add a {@link DataSetObserver} to the currently watched items
	 *
	 * @param pObserver New observer
	 */
	public static void addWatchItemsObserver(DataSetObserver pObserver)
	{
		// DataSetObservable throws for a null observer or for one already registered.
		sWatchItemsObservable.registerObserver(pObserver);
	}

	/**
	 * Remove a {@link DataSetObserver} from receiving change updates on the watch items
	 *
	 * @param pObserver Observer to remove
	 */
	public static void removeWatchItemObserver(DataSetObserver pObserver)
	{
		sWatchItemsObservable.unregisterObserver(pObserver);
	}

	public static boolean hasWatchItemById(long pId)
	{
		try
		{
			sLock.lock();
			for (Long lId : sWatchList)
			{
				// The Long is unboxed, so the comparison is numeric.
				if (lId == pId)
				{
					return true;
				}
			}
		} finally
		{
			sLock.unlock();
		}

		return false;
	}

	/**
	 * Add or remove an item to/from the watchlist
	 *
	 * @param pItemId Id of item
	 * @param pAdd    If true, item is added, otherwise it is removed or nothing happens
	 *
	 * @return Result of operation
	 */
	public static ModificationResult modifyWatchList(long pItemId, boolean pAdd)
	{
		ModificationResult lResult = null;

		try
		{
			sLock.lock();
			// Adding an id already present or removing an absent one gives Nothing. Adding when
			// 100 ids are stored gives LimitReached.
			if ((pAdd && sWatchList.contains(pItemId)) || (!pAdd && !sWatchList.contains(pItemId)))
			{
				lResult = ModificationResult.Nothing;
			} else if (pAdd && sWatchList.size() >= WATCHLIST_LIMIT)
			{
				lResult = ModificationResult.LimitReached;
			}

			if (lResult == null)
			{
				if (pAdd)
				{
					lResult = sWatchList.add(pItemId) ? ModificationResult.Added : ModificationResult.Failure;
				} else
				{
					// A long argument cannot become an int index, so it is boxed to Long and this
					// removes by value.
					lResult = sWatchList.remove(pItemId) ? ModificationResult.Removed : ModificationResult.Failure;
				}
			}

			// Only a real change is saved to preferences.
			if (lResult == ModificationResult.Added || lResult == ModificationResult.Removed)
			{
				save(sContext);
			}
		} finally
		{
			sLock.unlock();
		}
		// Observers are notified after the lock is released.
		if (lResult == ModificationResult.Added || lResult == ModificationResult.Removed)
		{
			sWatchItemsObservable.notifyChanged();
		}
		return lResult;
	}

	/**
	 * Assign a different set of ids to the list
	 *
	 * @param pList The new list
	 */
	public static void setWatchList(@NonNull ArrayList<Long> pList)
	{
		boolean needPoke = false;
		try
		{
			sLock.lock();
			if (!Arrays.equals(sWatchList.toArray(), pList.toArray()))
			{
				// The caller's list becomes the watchlist itself. Later changes to that list show
				// up here without a save.
				sWatchList = pList;
				save(sContext);
				needPoke = true;
			}
		} finally
		{
			sLock.unlock();
		}
		if (needPoke)
		{
			sWatchItemsObservable.notifyChanged();
		}
	}

	/**
	 * Get all watch items in the watch list
	 */
	@NonNull
	public static ArrayList<Long> getWatchList()
	{
		// Returns the live list, not a copy, unlike the filter mask getters.
		return sWatchList;
	}

	/**
	 * Request all current watchlist items from the API.
	 * Make sure to register an observer to retrieve the data.
	 * {@link SessionHandler.CinemaWatchlistItemsListener}
	 */
	public static void requestWatchlistItems()
	{
		if ((sFlags & FLAG_REQUEST_WATCHLIST_RUNNING) != 0)
		{
			return; // Request still running
		}

		sRequestedWatchList = new ArrayList<>(sWatchList);
		if (sWatchList.size() > 0)
		{
			sFlags |= FLAG_REQUEST_WATCHLIST_RUNNING;
			((AbstractApplication) sContext.getApplicationContext()).getSessionHandler().getCinemaWatchlistItems(sWatchList, sWatchlistListener);
		} else
		{
			// With an empty watchlist no request is made. The shared listener is called directly
			// with an empty list, which also clears the saved list.
			sWatchlistListener.onCinemaWatchlistItemsSuccess(new ArrayList<Movie>());
		}
	}

	/**
	 * Gets a SortFieldId for the given position
	 *
	 * @param pPosition in the array to be checked
	 */
	@Nullable
	public static String getSortFieldIdByPosition(int pPosition)
	{
		String lName = null;
		// -1 is the not-found value from getSortFieldPositionById and yields null, as does a
		// position past the end.
		if (pPosition != -1 && sSortFields.size() > pPosition)
		{
			lName = (String) sSortFields.get(pPosition).getId();
		}
		return lName;
	}

	/**
	 * Gets a SortFieldName for the given position
	 *
	 * @param pPosition in the array to be checked
	 */
	@Nullable
	private static String getSortFieldNameByPosition(int pPosition)
	{
		String lName = null;
		if (pPosition != -1 && sSortFields.size() > pPosition)
		{
			lName = sSortFields.get(pPosition).aName;
		}
		return lName;
	}

	/**
	 * Get position of a SortField by given id
	 *
	 * @param pId to check for
	 */
	private static int getSortFieldPositionById(@Nullable String pId)
	{
		int lResult = -1;

		if (pId != null && pId.length() > 0)
		{
			int lNum = sSortFields.size();

			for (int i = 0; i < lNum; i++)
			{
				if (TextUtils.equals(pId, (String) sSortFields.get(i).getId()))
				{
					lResult = i;
					break;
				}
			}
		}

		return lResult;
	}

	/**
	 * Set the search parameters.
	 *
	 * @param pKey    Keywords to find
	 * @param pOrder  Id of the sort value
	 * @param pInText If true, search is not ony in headlines
	 */
	public static void setSearchParams(@Nullable String pKey, @Nullable String pOrder, boolean pInText)
	{
		try
		{
			sLock.lock();
			if (sSearchObject == null)
			{
				sSearchObject = new OnDemandOverseer.SearchObject();
			}

			sSearchObject.keywords = pKey != null ? pKey : "";
			// A missing order falls back to the first sort field id. That is null while no sort
			// fields are loaded.
			sSearchObject.sortOrder = pOrder != null ? pOrder : getSortFieldIdByPosition(0);
			sSearchObject.searchInText = pInText;
		} finally
		{
			sLock.unlock();
		}
	}

	/**
	 * Get the currently set search param keyword
	 */
	@Nullable
	public static String getSearchParamKeyword()
	{
		return sSearchObject != null ? sSearchObject.keywords : null;
	}

	/**
	 * Get the currently set search param sort order name
	 */
	@Nullable
	public static String getSearchParamSortOrderName()
	{
		return getSortFieldNameByPosition(getSearchParamSortOrderPosition());
	}

	/**
	 * Get the currently set search param sort order id
	 */
	@Nullable
	public static String getSearchParamSortOrderId()
	{
		return sSearchObject != null ? sSearchObject.sortOrder : getSortFieldIdByPosition(0);
	}

	/**
	 * Get the position of the currently set search param sort order id
	 */
	public static int getSearchParamSortOrderPosition()
	{
		// Without a search object the first position is reported. An unknown sort id gives -1.
		return sSearchObject != null ? getSortFieldPositionById(sSearchObject.sortOrder) : 0;
	}

	/**
	 * Get the currently set search param search in text field
	 */
	public static boolean getSearchParamSearchInText()
	{
		return sSearchObject != null && sSearchObject.searchInText;
	}

	/**
	 * Clear all the filters - search and type
	 */
	public static void clearAllTheFilters()
	{
		if (sSearchObject != null)
		{
			sSearchObject = null;
		}
		// Each of the four setFilterAll calls pokes the observers on its own.
		clearTypeFilter();
	}

	/**
	 * Clears all the cinema filters that are visible to the user (category, cinema, date, location)
	 */
	public static void clearTypeFilter()
	{
		setFilterAll(FilterType.CATEGORY, true);
		setFilterAll(FilterType.CINEMA, true);
		setFilterAll(FilterType.DATE, true);
		setFilterAll(FilterType.LOCATION, true);
	}

	/**
	 * Check if any kind of filter is set
	 */
	public static boolean hasAnyFilterSet()
	{
		return hasSearchFilterSet() || hasAnyTypeFilterSet();
	}

	/**
	 * Check if the full text search filters are used
	 */
	public static boolean hasSearchFilterSet()
	{
		return sSearchObject != null && sSearchObject.isSet();
	}

	/**
	 * Check if the user has set any of the other filters
	 */
	public static boolean hasAnyTypeFilterSet()
	{
		return !areAllFilterSelectedByType(FilterType.CATEGORY) || !areAllFilterSelectedByType(FilterType.DATE) || !areAllFilterSelectedByType(FilterType.LOCATION) || !areAllFilterSelectedByType(FilterType.CINEMA);
	}

	/**
	 * Set the type of the Cinema View
	 *
	 * @param pType New value
	 */
	public static void setType(CinemaType pType)
	{
		CinemaType lPrevType = sType;
		try
		{
			sLock.lock();
			if (sType != pType)
			{
				sType = pType;
			}
		} finally
		{
			sLock.unlock();
		}

		// Observers are told, last registered first, only when the type actually changed.
		if (lPrevType != sType && sObservers != null && sObservers.size() > 0)
		{
			for (int i = sObservers.size() - 1; i >= 0; i--)
			{
				sObservers.get(i).onCinemaTypeChanged(sType);
			}
		}
	}

	/**
	 * Check if the location ID and the theater ID matches the selected filters
	 *
	 * @param pCin {@link de.evlator.gong.model.cinema.Movie.Cin} element to test
	 *
	 * @return true if filters are matching
	 */
	public static boolean matchFilter(@NonNull Movie.Cin pCin)
	{
		// First location, then cinema
		if (!areAllFilterSelectedByType(FilterType.LOCATION))
		{
			boolean lFound = false;

			// Ids are compared by their decimal text, so id 80331 matches location "80331".
			for (Integer lLocId : sFilterMaskLocations)
			{
				if (TextUtils.equals(String.valueOf(lLocId), pCin.location))
				{
					lFound = true;
					break;
				}
			}

			if (!lFound)
			{
				return false;
			}
		}

		// A location match alone is not enough. With a cinema selection the result depends only on
		// the theater id.
		if (!areAllFilterSelectedByType(FilterType.CINEMA))
		{
			boolean lFound = false;

			for (int lCinId : sFilterMaskCinemas)
			{
				if (lCinId == pCin.theaterId)
				{
					lFound = true;
					break;
				}
			}

			return lFound;
		}

		return true;
	}

	/**
	 * Check if the {@link de.evlator.gong.model.cinema.Movie.Play} is selected
	 *
	 * @param pPlay {@link de.evlator.gong.model.cinema.Movie.Play} element to test
	 */
	public static boolean matchFilter(@NonNull Movie.Play pPlay)
	{
		if (areAllFilterSelectedByType(FilterType.DATE))
		{
			return true;
		}


		// A play matches if its day is the same day as any selected date.
		for (String lDay : sFilterMaskDates)
		{
			if (CalendarUtil.isSameDay(lDay, pPlay.day))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Get the type of the Cinema View
	 */
	public static CinemaType getType()
	{
		return sType;
	}

	/**
	 * Park data for the given view; an empty list is stored as null
	 *
	 * @param pView     View the data belongs to
	 * @param pData     List of movies to park
	 * @param pPosition Position to park
	 */
	public static void parkData(@NonNull KlackViewEnum pView, @Nullable ArrayList<Movie> pData, int pPosition)
	{
		ParkData lData = new ParkData();
		// An existing entry for the same view is replaced.
		lData.data = pData == null || pData.size() == 0 ? null : pData;
		lData.pos = pPosition;
		sDataMap.put(pView, lData);
	}

	/**
	 * Get the data parked for the given view
	 *
	 * @param pView View to get the data for
	 *
	 * @return Parked data on success, null otherwise
	 */
	@Nullable
	public static ParkData getDataForView(@NonNull KlackViewEnum pView)
	{
		if (sDataMap.containsKey(pView))
		{
			return sDataMap.get(pView);
		}
		return null;
	}

	/**
	 * Check if the given String matches {@link #DATE_FORMAT}
	 */
	public static boolean isValidDateFormat(@Nullable String pValue)
	{
		if (!TextUtils.isEmpty(pValue))
		{
			try
			{
				SimpleDateFormat lFormat = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
				// Formatting the parsed value again and comparing rejects text that parses only
				// partly or rolls over. Day 32 or a month written without its leading zero comes
				// back different and fails.
				if (pValue.equals(lFormat.format(lFormat.parse(pValue))))
				{
					return true;
				}
			} catch (ParseException e)
			{
				// Not a valid date
			}
		}
		return false;
	}

	/**
	 * Check if the given String matches {@link #TIME_FORMAT}
	 */
	public static boolean isValidTimeFormat(@Nullable String pValue)
	{
		if (!TextUtils.isEmpty(pValue))
		{
			try
			{
				SimpleDateFormat lFormat = new SimpleDateFormat(TIME_FORMAT, Locale.ENGLISH);
				if (pValue.equals(lFormat.format(lFormat.parse(pValue))))
				{
					return true;
				}
			} catch (ParseException e)
			{
				// Not a valid time
			}
		}
		return false;
	}

	/**
	 * Check if the given String matches {@link #DATE_TIME_FORMAT}
	 */
	public static boolean isValidDateTimeFormat(@Nullable String pValue)
	{
		if (!TextUtils.isEmpty(pValue))
		{
			try
			{
				SimpleDateFormat lFormat = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.ENGLISH);
				if (pValue.equals(lFormat.format(lFormat.parse(pValue))))
				{
					return true;
				}
			} catch (ParseException e)
			{
				// Not a valid date and time
			}
		}
		return false;
	}

	/**
	 * Get the time part of a time or date-time String
	 *
	 * @return Time part on success, null otherwise
	 */
	@Nullable
	public static String getTimePartFromString(String pValue)
	{
		if (isValidTimeFormat(pValue))
		{
			return pValue;
		}
		if (isValidDateTimeFormat(pValue))
		{
			// A date-time value is 10 date characters plus one space, so the time starts at index
			// 11.
			return pValue.substring(11);
		}
		return null;
	}

	/**
	 * Get the day part of a date or date-time String
	 *
	 * @return Day part on success, null otherwise
	 */
	@Nullable
	public static String getDayPartFromString(String pValue)
	{
		if (isValidDateFormat(pValue))
		{
			return pValue;
		}
		if (isValidDateTimeFormat(pValue))
		{
			// The first 10 characters are the yyyy-MM-dd part.
			return pValue.substring(0, 10);
		}
		return null;
	}

	/**
	 * Holds parked data to be reused for the Klacks' Cinema Views
	 */
	public static class ParkData
	{
		public ArrayList<Movie> data;
		public int pos;
	}

	/**
	 * Stores data that has been made to create a filtered request from the API
	 */
	public static class FilterObject
	{
		boolean isDefault;
		String categories;
		String locations;
		String cinemas;
		String dates;
		String keys;
		String sortOrder;
		boolean searchInText;
		CinemaType type;
		ArrayList<Integer> categoryArray;
		ArrayList<Integer> locationArray;
		ArrayList<Integer> cinemaArray;
		ArrayList<String> dateArray;
		OnCinemaItemsListener listener;
		int limitStart = 0;
		boolean requestFinished = false;

		public FilterObject()
		{
			isDefault = false;
		}

		/**
		 * Only the string forms of the selections, the search fields and the type take part in
		 * equality. Two objects with the same selection but different limitStart or
		 * requestFinished are equal.
		 */
		@Override
		public boolean equals(Object pObject)
		{
			if (pObject instanceof FilterObject)
			{
				FilterObject lOther = (FilterObject) pObject;
				return
						TextUtils.equals(categories, lOther.categories) &&
								TextUtils.equals(locations, lOther.locations) &&
								TextUtils.equals(dates, lOther.dates) &&
								TextUtils.equals(cinemas, lOther.cinemas) &&
								TextUtils.equals(keys, lOther.keys) &&
								TextUtils.equals(sortOrder, lOther.sortOrder) &&
								searchInText == lOther.searchInText && type == lOther.type;
			}

			return false;
		}

		@NonNull
		@Override
		public String toString()
		{
			String lRValue = getParamString();

			try
			{
				JSONObject lJSON = new JSONObject();
				// TYPE_NUM and a null type both appear as "UNKNOWN".
				lJSON.put("type", type == CinemaType.TYPE_ALL ? "ALL" : type == CinemaType.TYPE_HIGHLIGHT ? "HIGHLIGHT" : type == CinemaType.TYPE_NEW ? "NEW" : type == CinemaType.TYPE_COMING_SOON ? "COMING_SOON" : "UNKNOWN");
				lJSON.put("dataString", lRValue);

				lRValue = lJSON.toString();
			} catch (JSONException e)
			{
				e.printStackTrace();
			}

			return lRValue;
		}

		/**
		 * Return the current filters as Json encoded String.
		 *
		 * @return Json string
		 */
		@NonNull
		String getParamString()
		{
			// If building the JSON throws, the request falls back to {"limit":50}.
			String lRValue = FALLBACK_PARAM_STRING;
			try
			{
				JSONObject lJSON = new JSONObject();
				// Place the filters
				if (categoryArray != null && categoryArray.size() > 0)
				{
					JSONArray lValues = new JSONArray();
					for (Integer lVal : categoryArray)
					{
						lValues.put(lVal);
					}
					lJSON.put("filter", lValues);
				}

				if (cinemaArray != null && cinemaArray.size() > 0)
				{
					JSONArray lValues = new JSONArray();
					for (Integer lVal : cinemaArray)
					{
						lValues.put(lVal);
					}
					lJSON.put("theater", lValues);
				}

				if (dateArray != null && dateArray.size() > 0)
				{
					JSONArray lValues = new JSONArray();
					for (String lVal : dateArray)
					{
						lValues.put(lVal);
					}
					lJSON.put("date", lValues);
				}

				if (locationArray != null && locationArray.size() > 0)
				{
					// Location array must be sorted properly for region and district
					ArrayList<Location> lLocations = new ArrayList<>();
					Location lLoc;
					for (Integer lZip : locationArray)
					{
						lLoc = getLocationByZip(lZip.intValue());

						if (lLoc != null)
						{
							lLocations.add(lLoc);
						}
					}

					// Ids not found in sLocations are dropped. The rest go out ordered by region,
					// then by name.
					if (lLocations.size() > 0)
					{
						Collections.sort(lLocations, new RegionComparator());
					}

					JSONArray lValues = new JSONArray();
					for (Location lVal : lLocations)
					{
						lValues.put(lVal.getId());
					}
					lJSON.put("zip", lValues);
				}

				// limit is always sent. limitStart is sent only from the second page on. An empty
				// mask list adds no key at all, just as a fully selected type does.
				lJSON.put("limit", REQUEST_LIMIT);
				if (limitStart > 0)
				{
					lJSON.put("limitStart", limitStart);
				}

				// Place search object data if set
				if (keys != null)
				{
					lJSON.put("keyword", keys);
				}
				if (sortOrder != null && sortOrder.length() > 0)
				{
					lJSON.put("orderBy", sortOrder);
				}

				lJSON.put("searchInText", searchInText);

				// Convert Json object to String
				lRValue = lJSON.toString();
			} catch (JSONException e)
			{
				e.printStackTrace();
			}

			return lRValue;
		}
	}

	/**
	 * Listener to receive cinema items requested by the API
	 */
	public interface OnCinemaItemsListener
	{
		void onItemRequestStarted();

		void onItemRequestSuccess(ArrayList<Movie> pMovies, boolean pRequestFinished, boolean pReplaceCurrentList);

		void onItemRequestFailed(String pErrorMessage);
	}

	/**
	 * Listener to receive changes to the shown data
	 */
	public interface CinemaDataObserver
	{
		void onCinemaDataChanged(boolean pResetList);

		void onCinemaTypeChanged(CinemaType pType);
	}

	/**
	 * Enum defines all the types the cinema section provides
	 */
	public enum CinemaType
	{
		TYPE_COMING_SOON,
		TYPE_HIGHLIGHT,
		TYPE_NEW,
		TYPE_ALL,
		TYPE_NUM
	}

}
