/*
 * Keeps the user's remembered broadcasts and their reminder lead times in static memory, stores
 * them in a private SharedPreferences file, and schedules one wake-up alarm for the earliest
 * pending reminder. The shared state is a sorted item array, an id-to-minutes map and an alarm
 * flag. initialize loads this state lazily once, migrating older stored formats first. It also
 * hooks an observer on the session's watch-item observable, so every change notification re-runs
 * refreshWatchItems. Mutators edit the state, call save, then notify that observable, which
 * recomputes, re-registers or cancels the alarm.
 */
package de.evlator.gong.model.session;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.DataSetObserver;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.evlator.app.AlarmManagerCompat;
import de.evlator.gong.app.AlarmReceiver;
import de.evlator.gong.app.WatchItemService;
import de.evlator.tele.model.AbstractItemUpdate;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ModificationResult;
import de.evlator.gong.model.RememberType;
import de.evlator.gong.model.WatchItemNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.util.Log;
import android.util.LongSparseArray;
import de.evlator.tele.util.LongSparseIntArray;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WatchItemManager {

	/**
	 * Passed as the second argument to every AlarmManagerCompat.newInstance call, so registering
	 * and cancelling use the same kind of manager.
	 */
	private static final boolean USE_ALARM_CLOCK = true;

	private static final String		WATCHLIST_PREFERENCES	 = "watchlist";
	/**
	 * getWatchListPreferences migrates stores at version 1 or 2 up to this value and wipes stores
	 * carrying any other unknown version.
	 */
	private static final int		WATCHLIST_VERSION_CURRENT = 3;
	private static final String		WATCHLIST_VERSION = "version";
	private static final String		WATCHLIST_ITEMS = "items";
	/**
	 * Times are kept as a flat JSON array of alternating id and minutes; ids 101 and 205 with 15
	 * and 30 minutes are stored as [101,15,205,30].
	 */
	private static final String		WATCHLIST_TIMES = "times";
	private static final String		WATCHLIST_ALARM_ENABLED	 = "alarmsEnabled";

	/**
	 * Double-checked flags. sNeedLoad clears once the store is read into memory, and sNeedHook
	 * clears once the observer is registered. This class never sets either back to true, so
	 * loading and hooking happen once per process.
	 */
	private static boolean			sNeedHook = true;
	private static boolean			sNeedLoad = true;

	/**
	 * Remote reminder time and payload hash of the alarm currently registered; a time of 0 means
	 * none is registered. refreshWatchItems compares both values to skip re-registering an
	 * identical alarm.
	 */
	private static int				sRegisteredForRemoteTime;
	private static int				sRegisteredWhat;

	/**
	 * Kept sorted by WatchItemNG's natural order, because the add path and the load path both sort
	 * it. getWatchItems hands out this reference directly.
	 */
	private static WatchItemNG[]		sWatchItems = WatchItemNG.EMPTY;
	private static boolean			sAlarmEnabled;
	/**
	 * Maps program id to remember minutes; an item counts as remembered only while its id has an
	 * entry here, and sanitize drops items without an entry and entries without an item.
	 */
	private static final LongSparseIntArray sWatchItemTimes = new LongSparseIntArray();

	/**
	 * Opens the store and brings it to the current version before returning it. Each call reads
	 * the version again, so after one migration, later calls go straight to the current-version
	 * case.
	 */
	private static SharedPreferences getWatchListPreferences(Context pContext) {
		final SharedPreferences lPrefs = pContext.getSharedPreferences(WATCHLIST_PREFERENCES, Context.MODE_PRIVATE);

		// A store with no version key counts as version 1, so a brand-new empty store runs through
		// both converters and ends at version 3 with no items.
		final int lVersion = lPrefs.getInt(WATCHLIST_VERSION, 1);

		// scheinbar Migration notwendig
		switch (lVersion) {

			// Version 1 falls through into the version-2 case, so both converters run in order;
			// version 2 runs only the second converter.
			case 1:
				convertV1ToV2(pContext, lPrefs);
				// fallThrough

			case 2:
				convertV2ToV3(pContext, lPrefs);
				break;

			default:
				// Any other number, for example 0 or 7, loses all its data; the store is cleared
				// and stamped as current, then falls into the no-op current case.
				lPrefs.edit().clear().putInt(WATCHLIST_VERSION, WATCHLIST_VERSION_CURRENT).apply();
				// fallThrough

			case WATCHLIST_VERSION_CURRENT:
				break;

		}
		return lPrefs;
	}

	/**
	 * Übernimmt die gemerkten Sendungen der registrierten Nutzer aus dem alten Format (Version 1,
	 * Schlüssel "global") in das Format Version 2 und bereinigt die alten Nutzer-Prefs.
	 */
	private static void convertV1ToV2(Context pContext, SharedPreferences pSharedPrefs) {

		// Read before clear(), although Editor.clear() only takes effect when the editor is
		// applied, so reads from pSharedPrefs see the old values throughout this method.
		final boolean lAlarm = pSharedPrefs.getBoolean(WATCHLIST_ALARM_ENABLED, false);

		final Editor lSharedEdit = pSharedPrefs.edit().clear();

		LongSparseArray<WatchItemNG> lWatchItems = null;

		try {
			// The old layout is a JSON object under "global" holding a "registered" list of user
			// names and an "items" list; each user had a store "user_<name>" mapping program-id
			// strings to minutes.
			final JSONObject lGlobal = new JSONObject(pSharedPrefs.getString("global", "{}"));

			Map<String, SharedPreferences> lUsers = null;
			final JSONArray lRegistered = lGlobal.optJSONArray("registered");
			if (lRegistered != null && lRegistered.length() > 0) {
				final int lMax = lRegistered.length();
				String lName;
				for (int i = 0; i < lMax; i++) {
					lName = lRegistered.optString(i);
					if (lName == null) {
						continue;
					}

					// Names that are empty after trimming are skipped; a name listed twice opens
					// its store once, because the map is keyed by name.
					lName = lName.trim();
					if (lName.toLowerCase(Locale.GERMAN).length() <= 0) {
						continue;
					}
					if (lUsers == null || !lUsers.containsKey(lName)) {
						if (lUsers == null) {
							lUsers = new HashMap<String, SharedPreferences>();
						}
						lUsers.put(lName, pContext.getSharedPreferences("user_" + lName, Context.MODE_PRIVATE));
					}
				}
			}

			// Without any registered user no item is carried over, so the new store ends up
			// holding only the alarm flag and the version.
			if (lUsers != null) {
				final JSONArray lWatchList = lGlobal.optJSONArray("items");
				if (lWatchList != null && lWatchList.length() > 0) {
					final int lMax = lWatchList.length();
					JSONObject lWatchItem;
					for (int i = 0; i < lMax; i++) {
						lWatchItem = lWatchList.optJSONObject(i);
						if (lWatchItem == null) {
							continue;
						}

						final WatchItemNG lItem = WatchItemNG.fromObjectNoThrow(lWatchItem, true);
						if (lItem == null) {
							continue;
						}

						// An item is kept if any user remembers it; when several users do, the
						// minutes of the user visited last in HashMap order win, since putInt
						// overwrites the earlier value.
						for (Map.Entry<String, SharedPreferences> lUser : lUsers.entrySet()) {
							RememberType lRemember;

							if (lUser.getValue().contains(Long.toString(lItem.getId()))) {
								// A missing or unrecognised minute value falls back to
								// DontRemember, which leaves the item out.
								lRemember = RememberType.valueByMinutes(lUser.getValue().getInt(Long.toString(lItem.getId()), -1), RememberType.DontRemember);
							} else {
								lRemember = RememberType.DontRemember;
							}
							if (lRemember.remember()) {
								if (lWatchItems == null) {
									lWatchItems = new LongSparseArray<>();
								}
								lWatchItems.put(lItem.getId(), lItem);
								lSharedEdit.putInt(Long.toString(lItem.getId()), lRemember.minutes());
							}

						}
					}
				}

				// The per-user stores are emptied only after every item has been checked against
				// all of them.
				for (final SharedPreferences lUserPrefs : lUsers.values()) {
					lUserPrefs.edit().clear().apply();
				}
				lUsers.clear();
			}

		} catch (JSONException e) {
			// A parse error is only logged; items gathered before the error are still written
			// below.
			Log.e(WatchItemManager.class, e);
		}

		// Keying the array by id also collapses ids that appear more than once in "items".
		if (lWatchItems != null && lWatchItems.size() > 0) {
			final JSONArray lWatchList = new JSONArray();
			final int lMax = lWatchItems.size();
			for (int i = 0; i < lMax; i++) {
				try {
					lWatchList.put(lWatchItems.valueAt(i).toJSONObject());
				} catch (JSONException e) {
					Log.e(WatchItemManager.class, e);
				}
			}
			if (lWatchList.length() > 0) {
				lSharedEdit.putString(WATCHLIST_ITEMS, lWatchList.toString());
			}
		}

		if (lAlarm) {
			lSharedEdit.putBoolean(WATCHLIST_ALARM_ENABLED, true);
		}

		// apply writes asynchronously, but SharedPreferences updates its in-memory values at once,
		// so the convertV2ToV3 call that follows already reads the version-2 data.
		lSharedEdit.putInt(WATCHLIST_VERSION, 2).apply();
	}

	/**
	 * Konvertierung von WatchItemNG.toJSONObject() zu WatchItemNG.toJSONArray();
	 * die Merkzeiten werden als Paare (ID, Minuten) unter WATCHLIST_TIMES abgelegt.
	 * @param pContext
	 * @param pSharedPrefs
	 */
	private static void convertV2ToV3(Context pContext, SharedPreferences pSharedPrefs) {
		WatchItemNG[] lWatchItemsArray;
		// Only ids whose item parses and which have a minute key in the store get an entry; minute
		// keys without a parseable item are lost.
		final LongSparseIntArray lWatchTimes = new LongSparseIntArray();
		{
			JSONArray lArray;
			try {
				lArray = new JSONArray(pSharedPrefs.getString(WATCHLIST_ITEMS, "[]"));
			} catch (JSONException e) {
				Log.e(WatchItemManager.class, e);
				lArray = null;
			}

			if (lArray == null || lArray.length() <= 0) {
				lWatchItemsArray = WatchItemNG.EMPTY;
			} else {
				lWatchItemsArray = new WatchItemNG[lArray.length()];
				int lCount = 0;

				for (int i = 0; i < lWatchItemsArray.length; i++) {
					final JSONObject lObject = lArray.optJSONObject(i);
					// Slots fill compactly. lCount only advances on success, so a failed parse
					// leaves its slot to be overwritten by the next item. Five objects with the
					// second unparseable give lCount 4 and an array trimmed to 4.
					if (lObject != null && (lWatchItemsArray[lCount] = WatchItemNG.fromObjectNoThrow(lObject)) != null) {
						final long lWatchId = lWatchItemsArray[lCount].getId();
						final String k = Long.toString(lWatchId);
						// An item without a minute key is still kept here, although sanitize drops
						// it later when the store is loaded.
						if (pSharedPrefs.contains(k)) {
							lWatchTimes.put(lWatchId, pSharedPrefs.getInt(k, -1));
						}
						lCount++;
					}
				}
				if (lCount == 0) {
					lWatchItemsArray = WatchItemNG.EMPTY;
				}
				if (lCount != lWatchItemsArray.length) {
					WatchItemNG[] lItemsArray = new WatchItemNG[lCount];
					System.arraycopy(lWatchItemsArray, 0, lItemsArray, 0, lCount);
					lWatchItemsArray = lItemsArray;
				}
			}
		}
		final boolean lAlarmsEnabled = pSharedPrefs.getBoolean(WATCHLIST_ALARM_ENABLED, false);

		// The same named store is looked up again; clear() wipes every version-2 key, including
		// the per-id minute keys, once the editor is applied.
		final Editor lEdit = pContext.getSharedPreferences(WATCHLIST_PREFERENCES, Context.MODE_PRIVATE).edit().clear();

		{
			JSONArray lArray = new JSONArray();
			for (final WatchItemNG lItem : lWatchItemsArray) {
				lArray.put(lItem.toJSONArray());
			}
			if (lArray.length() > 0) {
				lEdit.putString(WATCHLIST_ITEMS, lArray.toString());
				// A fresh array is needed for the times only when items were written; otherwise
				// lArray is still empty and is reused as is.
				lArray = new JSONArray();
			}
			final int lCount = lWatchTimes.size();
			for (int i = 0; i < lCount; i++) {
				// Pairs are flattened so that initialize can read them back two values at a time.
				lArray.put(lWatchTimes.keyAt(i)).put(lWatchTimes.valueAt(i));
			}
			if (lArray.length() > 0) {
				lEdit.putString(WATCHLIST_TIMES, lArray.toString());
			}
		}

		// The alarm flag is always written, even when false, together with the new version.
		lEdit.putBoolean(WATCHLIST_ALARM_ENABLED, lAlarmsEnabled).putInt(WATCHLIST_VERSION, 3).apply();

	}

	public synchronized static void refreshWatchItems(@NonNull final Context pContext) {
		refreshWatchItems(pContext, null);
	}
	public synchronized static void refreshWatchItems(@NonNull final AbstractSession pSession) {
		refreshWatchItems(pSession.aContext, pSession);
	}

	/**
	 * Recomputes the earliest pending reminder and keeps the single AlarmManager registration in
	 * step with it. initialize is called with refresh off, so a first load does not recurse into
	 * this method.
	 */
	synchronized static void refreshWatchItems(@NonNull final Context pContext, @Nullable final AbstractSession pSession) {
		initialize(pContext, pSession, false);

		// The application context is used when available for the PendingIntents, the store and the
		// service calls below.
		final Context lContext = (pContext.getApplicationContext() != null) ? pContext.getApplicationContext() : pContext;

		final WatchItemNG[] lWatchArray = sWatchItems;
		final LongSparseIntArray lWatchTimes = sWatchItemTimes;

		// Times are whole seconds in an int. Item times use the remote time base, and lDeltaTime
		// converts back; local 1000 and remote 4600 give a delta of -3600.
		final int lCurTimeLocal = (int) (System.currentTimeMillis() / 1000L);
		final int lCurTimeRemote = BroadcastFactoryNG.mapTimeByFieldsFromLocalToRemote(lCurTimeLocal);
		final int lDeltaTime = lCurTimeLocal - lCurTimeRemote;
		// Items ending before the start of the current remote day are purged. Items that ended
		// earlier today stay, but get no alarm because their start has passed.
		final int lCurDayRemote = BroadcastFactoryNG.alignRemoteDay(lCurTimeRemote);
		final boolean lAlarmEnabled = sAlarmEnabled;

		int lNextEventTimeRemote = -1;

		LongSparseArray<WatchItemNG> lNextEventItems = null;
		boolean lModified = false;

		for (final WatchItemNG lItem : lWatchArray) {
			if (lItem.getEndTime() < lCurDayRemote) {
				// Only the minute entry is removed here; the item itself disappears when save runs
				// sanitize, which drops items that have no entry.
				lWatchTimes.delete(lItem.getId());
				lModified = true;
				continue;
			}

			if (lItem.getStartTime() < lCurTimeRemote) {
				continue;
			}

			// An id with no entry yields -2, which goes to valueByMinutes with DontRemember as the
			// fallback.
			final RememberType lRemember = RememberType.valueByMinutes(lWatchTimes.get(lItem.getId(), -2), RememberType.DontRemember);
			if (!lRemember.remember() || !lRemember.alert()) {
				continue;
			}

			// The reminder is set this many minutes before the start; a start of 72000 with 15
			// minutes gives 71100. If that moment is already past, the item is skipped, even
			// though its start is still ahead.
			final int lRemoteEvent = lItem.getStartTime() - 60 * lRemember.minutes();
			if (lRemoteEvent <= lCurTimeRemote) {
				continue;
			}

			// Collects only the items with the earliest reminder time. An earlier time clears the
			// set, and an equal time joins it. Reminders at 900, 600, 600 and 800 end with the two
			// items at 600.
			if (lNextEventTimeRemote >= lRemoteEvent || lNextEventItems == null) {
				if (lNextEventTimeRemote != lRemoteEvent && lNextEventItems != null) {
					lNextEventItems.clear();
				}
				if (lNextEventItems == null) {
					lNextEventItems = new LongSparseArray<>();
				}
				lNextEventItems.put(lItem.getId(), lItem);
				lNextEventTimeRemote = lRemoteEvent;
			}
		}

		// Persists the purge, then notifies. The hooked observer calls this method again on the
		// same thread, holding the reentrant class lock. With the expired entries gone, that
		// second pass finds nothing more to purge.
		if (lModified) {
			save(lContext, false, true, true);
			if (pSession == null) {
				AbstractSession.getInstance().aUserWatchItemsObservable.notifyChanged();
			} else {
				pSession.aUserWatchItemsObservable.notifyChanged();
			}
		}

		// An alarm is wanted only while the flag is on and an item is pending; otherwise the else
		// branch cancels any existing registration.
		if (lNextEventTimeRemote > lCurTimeRemote && lNextEventItems != null && lNextEventItems.size() > 0 && lAlarmEnabled) {
			final String[] lWhat = new String[lNextEventItems.size()];
			final int lMax = lNextEventItems.size();

			for (int i = 0; i < lMax; i++) {
				lWhat[i] = lNextEventItems.valueAt(i).toJSONArray().toString();
			}

			// The time and this hash of the serialized items identify a registration, so the same
			// items at the same time leave the existing alarm untouched.
			final int lWhatInt = Arrays.hashCode(lWhat);

			// nur neu registrieren, wenn sich Zeitpunkt oder Einträge geändert haben
			if (sRegisteredForRemoteTime != lNextEventTimeRemote || sRegisteredWhat != lWhatInt) {

				final Intent lIntent = new Intent(lContext, AlarmReceiver.class);

				AlarmManagerCompat.IAlarmManagerCompat lAlarmMgr = null;
				// The earlier broadcast PendingIntent, with request code 0 and the same component,
				// is looked up and cancelled before the new one is set.
				if (sRegisteredForRemoteTime > 0) {
					// wir melden uns erstmal ab

					PendingIntent lAppIntent = PendingIntent.getBroadcast(lContext, 0, lIntent, PendingIntent.FLAG_UPDATE_CURRENT);

					if (lAppIntent != null) {
						lAlarmMgr = AlarmManagerCompat.newInstance(lContext, USE_ALARM_CLOCK);
						try {
							lAlarmMgr.cancel(lAppIntent);
						} catch (Throwable t) {
							Log.e(WatchItemManager.class, t);
						}
					}
					// Cleared even if the cancel threw.
					sRegisteredForRemoteTime = 0;
				}

				// Extras do not take part in PendingIntent matching, so FLAG_CANCEL_CURRENT below
				// is what replaces any earlier item list with this one.
				lIntent.putExtra("items", lWhat);

				final PendingIntent lAppIntent = PendingIntent.getBroadcast(lContext, 0, lIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				final PendingIntent lDetailIntent = PendingIntent.getActivity(lContext, -1, AlarmReceiver.createDetailIntent(lContext, null),
						PendingIntent.FLAG_UPDATE_CURRENT);

				if (lAppIntent != null) {

					if (lAlarmMgr == null) {
						lAlarmMgr = AlarmManagerCompat.newInstance(lContext, USE_ALARM_CLOCK);
					}

					// wir rechnen unsere Merk-Zeit in Local um
					final long lLocalMillisWhen = (long) (lDeltaTime + lNextEventTimeRemote) * 1000L;

					try {
						lAlarmMgr.set(AlarmManager.RTC_WAKEUP, lLocalMillisWhen, lAppIntent, lDetailIntent);
						// The state is stored only after set succeeds, so a failed set still
						// differs from the stored values and is retried on the next refresh.
						sRegisteredForRemoteTime = lNextEventTimeRemote;
						sRegisteredWhat = lWhatInt;
					} catch (Throwable t) {
						Log.e(WatchItemManager.class, t);
					}
				}
			}

		} else if (sRegisteredForRemoteTime > 0) {

			// The intent matches the registered one by component and request code, so cancelling
			// works without the extras.
			final PendingIntent lAppIntent = PendingIntent.getBroadcast(lContext, 0, new Intent(lContext, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
			if (lAppIntent != null) {
				AlarmManagerCompat.newInstance(lContext, USE_ALARM_CLOCK).cancel(lAppIntent);
			}

			sRegisteredForRemoteTime = 0;
		}

		// Before Android O, WatchItemService runs while an alarm is registered and is stopped
		// otherwise; from O on this method neither starts nor stops it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			if (sRegisteredForRemoteTime > 0) {
				lContext.startService(new Intent(lContext, WatchItemService.class));
			} else {
				lContext.stopService(new Intent(lContext, WatchItemService.class));
			}
		}
	}

	public synchronized static boolean isAlarmEnabled(@NonNull final Context pContext) {
		// initialize refreshes after a first load, so this call may also register the alarm.
		initialize(pContext, null);
		return sAlarmEnabled;
	}

	public synchronized static void setAlarmEnabled(@NonNull final Context pContext, final boolean pEnabled) {
		initialize(pContext, null);
		if (sAlarmEnabled != pEnabled) {
			sAlarmEnabled = pEnabled;
			// Only the flag is persisted; the refresh then registers or cancels the alarm under
			// the new value.
			save(pContext, true, false, false);
			refreshWatchItems(pContext);
		}
	}

	static void initialize(@NonNull final Context pContext, @Nullable final AbstractSession pSession) {
		// This form refreshes after a fresh load; refreshWatchItems itself uses the private form
		// with refresh off.
		initialize(pContext, pSession, true);
	}

	private static void initialize(@NonNull final Context pContext, @Nullable final AbstractSession pSession, final boolean pRefresh) {
		final Context lContext = (pContext.getApplicationContext() != null) ? pContext.getApplicationContext() : pContext;

		boolean lLoaded = false;

		// Callers are often synchronized static methods that already hold this class lock; the
		// nested synchronized blocks are reentrant.
		if (sNeedLoad) {
			synchronized (WatchItemManager.class) {
				if (sNeedLoad) {

					final SharedPreferences lSharedPref = getWatchListPreferences(lContext);

					JSONArray lArray;
					try {
						lArray = new JSONArray(lSharedPref.getString(WATCHLIST_ITEMS, "[]"));
					} catch (JSONException e) {
						Log.e(WatchItemManager.class, e);
						lArray = null;
					}

					WatchItemNG[] lWatchArray = WatchItemNG.EMPTY;

					if (lArray != null && lArray.length() > 0) {
						lWatchArray = new WatchItemNG[lArray.length()];

						int lCount = 0;
						for (int i = 0; i < lWatchArray.length; i++) {
							final JSONArray lCurArray = lArray.optJSONArray(i);
							// Fills compactly as in convertV2ToV3, then sorts only the first
							// lCount slots, so the unused null tail is never compared.
							if (lCurArray != null && (lWatchArray[lCount] = WatchItemNG.fromJSONArrayNoThrow(lCurArray)) != null) {
								lCount++;
							}
						}
						if (lCount == 0) {
							lWatchArray = WatchItemNG.EMPTY;
						} else {
							Arrays.sort(lWatchArray, 0, lCount);
						}

						if (lCount != lWatchArray.length) {
							WatchItemNG[] lArrayCorrect = new WatchItemNG[lCount];
							System.arraycopy(lWatchArray, 0, lArrayCorrect, 0, lCount);
							lWatchArray = lArrayCorrect;
						}
					}

					try {
						lArray = new JSONArray(lSharedPref.getString(WATCHLIST_TIMES, "[]"));
					} catch (JSONException e) {
						Log.e(WatchItemManager.class, e);
						lArray = null;
					}

					final LongSparseIntArray lWatchTimes = sWatchItemTimes;
					lWatchTimes.clear();

					if (lArray != null && lArray.length() > 0) {
						try {
							final int lMax = lArray.length();
							// Reads id and minutes in pairs; a trailing odd element is ignored, so
							// [101,15,205] loads only 101 with 15 minutes.
							for (int lCount = 0; lCount + 1 < lMax; ) {
								lWatchTimes.put(lArray.getLong(lCount++), lArray.getInt(lCount++));
							}
						} catch (JSONException e) {
							// If any element is not a number, the entire map is rebuilt, including
							// pairs read before the error, with every loaded item set to
							// RememberWithoutNotificaton minutes.
							Log.e(WatchItemManager.class, e);

							final int lMinutes = RememberType.RememberWithoutNotificaton.minutes();

							// oh ungültig?! Nun, dann ordnen wir mal alle unsere Prozeduren als merkbar (ohne Erinnerung) ein
							lWatchTimes.clear();
							for (final WatchItemNG lItem : lWatchArray) {
								lWatchTimes.put(lItem.getId(), lMinutes);
							}
						}
					}

					// sanitize drops items that have no minutes and minutes that have no item, so
					// both structures start out consistent.
					sWatchItems = sanitize(lWatchArray, lWatchTimes);
					sAlarmEnabled = lSharedPref.getBoolean(WATCHLIST_ALARM_ENABLED, false);

					try {
						// An alarm left over from an earlier process is cancelled.
						// sRegisteredForRemoteTime starts at 0, and the refresh after loading
						// registers a new alarm if one is needed.
						final PendingIntent lAppIntent = PendingIntent.getBroadcast(lContext, 0, new Intent(lContext, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
						if (lAppIntent != null) {
							AlarmManagerCompat.newInstance(lContext, USE_ALARM_CLOCK).cancel(lAppIntent);
						}
					} catch (Throwable t) {
						// Upps...
					}

					sNeedLoad = false;
					lLoaded = true;
				}
			}
		}

		if (sNeedHook) {
			synchronized (WatchItemManager.class) {
				if (sNeedHook) {
					// The observer goes on the given session or, if none is given, the singleton;
					// every change notification it receives is forwarded to refreshWatchItems.
					final AbstractSession lSession = (pSession != null) ? pSession : AbstractSession.getInstance();

					lSession.aUserWatchItemsObservable.registerObserver(new DataSetObserver() {

						@Override
						public void onChanged() {
							refreshWatchItems(lSession.aContext, lSession);
						}
					});
					sNeedHook = false;
				}
			}
		}

		// Only the call that actually performed the load refreshes, and only when asked to.
		if (lLoaded && pRefresh) {
			refreshWatchItems(lContext, pSession);
		}
	}

	/**
	 * Makes the item array and the times map agree, returning the array to use. It may shift
	 * elements within pArray and removes entries from pTimes.
	 */
	private static synchronized WatchItemNG[] sanitize(WatchItemNG[] pArray, LongSparseIntArray pTimes) {
		// When exactly one side is empty, the other side is emptied too.
		if ((pArray.length == 0 || pTimes.size() == 0) && (pArray.length == 0 && pTimes.size() != 0)) {
			pTimes.clear();
		}
		if ((pArray.length == 0 || pTimes.size() == 0) && (pTimes.size() == 0 && pArray.length != 0)) {
			pArray = WatchItemNG.EMPTY;
		}

		int lCount = pArray.length;

		// Removes items that have no minutes, and later duplicates of an id, by shifting left in
		// place; i-- re-examines the slot just filled. Ids [4,7,4] with minutes for 4 and 7 become
		// [4,7].
		for (int i = 0; i < lCount; i++) {
			if (pTimes.indexOfKey(pArray[i].getId()) < 0) {
				System.arraycopy(pArray, i + 1, pArray, i, lCount - (i + 1));
				lCount--;
				i--;
				continue;
			}
			for (int j = 0; j < i; j++) {
				if (pArray[i].getId() == pArray[j].getId()) {
					System.arraycopy(pArray, i + 1, pArray, i, lCount - (i + 1));
					lCount--;
					i--;
					break;
				}
			}
		}
		// The returned array is a different object only when something was dropped; save relies on
		// this reference check.
		if (lCount != pArray.length) {
			if (lCount > 0) {
				WatchItemNG[] lFixedArray = new WatchItemNG[lCount];
				System.arraycopy(pArray, 0, lFixedArray, 0, lCount);
				pArray = lFixedArray;
			} else {
				pArray = WatchItemNG.EMPTY;
			}
		}
		if (pArray.length != pTimes.size()) {
			lCount = pTimes.size();
			// Removes time entries whose id has no item, and only while the map is larger than the
			// array. After removeAt, i-- and i++ stay on the same index. Entries 4, 7, 9 with
			// items 4 and 7 lose 9.
			for (int i = 0; i < lCount && lCount > pArray.length; ) {
				final long t = pTimes.keyAt(i);

				boolean lFound = false;
				for (int j = 0; j < pArray.length; j++) {
					if (pArray[j].getId() == t) {
						lFound = true;
						break;
					}
				}
				if (!lFound) {
					pTimes.removeAt(i);
					lCount--;
					i--;
				}
				i++;
			}
		}
		return pArray;
	}

	/**
	 * The flags choose what to write, and commit writes synchronously. Items and times are also
	 * rewritten whenever sanitize changed them. The store goes through getWatchListPreferences, so
	 * any migration happens before writing.
	 */
	private synchronized static void save(@NonNull final Context pContext, final boolean pAlarm, final boolean pItems, final boolean pTimes) {
		if (pAlarm || pItems || pTimes) {
			final Editor lEdit = getWatchListPreferences(pContext).edit();

			if (pAlarm) {
				lEdit.putBoolean(WATCHLIST_ALARM_ENABLED, sAlarmEnabled);
			}

			if (pItems || pTimes) {
				WatchItemNG[] lArray = sWatchItems;
				final int lOldCount = sWatchItemTimes.size();
				sWatchItems = sanitize(lArray, sWatchItemTimes);

				// The reference comparison works because sanitize returns a new array only when it
				// dropped items.
				final boolean lItems = pItems || lArray != sWatchItems;
				final boolean lTimes = pTimes || lOldCount != sWatchItemTimes.size();

				if (lItems) {
					final JSONArray lPersist = new JSONArray();
					for (final WatchItemNG lItem : sWatchItems) {
						lPersist.put(lItem.toJSONArray());
					}
					lEdit.putString(WATCHLIST_ITEMS, lPersist.toString());
				}

				if (lTimes) {
					final JSONArray lPersist = new JSONArray();
					final LongSparseIntArray lMap = sWatchItemTimes;
					for (int i = 0, m = lMap.size(); i < m; i++) {
						lPersist.put(lMap.keyAt(i)).put(lMap.valueAt(i));
					}
					lEdit.putString(WATCHLIST_TIMES, lPersist.toString());
				}
			}

			lEdit.commit();
		}
	}

	public synchronized static ModificationResult setWatchItem(AbstractSession pSession, long pProgramId, RememberType pRememberType) {

		initialize(pSession.aContext, pSession);

		final WatchItemNG[] lWatchArray = sWatchItems;

		final WatchItemNG lWatchItem = WatchItemNG.findItem(pProgramId, lWatchArray);
		if (lWatchItem == null) {
			if (!pRememberType.remember()) {
				// Merker nicht vorhanden, aber ist auch nicht vorgesehen
				return ModificationResult.Removed;
			}
			// Invalid program detected!
			return ModificationResult.Failure;
		}

		// A missing entry falls back to RememberWithoutNotificaton for this comparison.
		if (RememberType.valueByMinutes(sWatchItemTimes.get(lWatchItem.getId(), -2), RememberType.RememberWithoutNotificaton) == pRememberType) {
			return ModificationResult.Nothing;
		}

		boolean lChange = false;
		if (!pRememberType.remember()) {

			// das Element ist nicht mehr gemerkt

			final int lPos = WatchItemNG.findItemPosition(pProgramId, lWatchArray);

			// ein Eintrag weniger
			final WatchItemNG[] lNewWatchArray = new WatchItemNG[lWatchArray.length - 1];

			// copy 1 from 0 upto lPos to 0
			if (lPos > 0) {
				// Rebuilds the array without lPos. Length 4 with lPos 1 copies element 0, then
				// elements 2 and 3 into positions 1 and 2.
				System.arraycopy(lWatchArray, 0, lNewWatchArray, 0, lPos);
			}
			// copy 1 from lPos + 1 to lPos (excl)
			if (lPos < lNewWatchArray.length) {
				System.arraycopy(lWatchArray, lPos + 1, lNewWatchArray, lPos, lWatchArray.length - lPos - 1);
			}

			sWatchItems = lNewWatchArray;
			sWatchItemTimes.delete(pProgramId);
			lChange = true;
		}
		if (lChange) {
			save(pSession.aContext, false, true, true);

			pSession.aUserWatchItemsObservable.notifyChanged();

			return ModificationResult.Removed;
		}

		// Otherwise only the minutes change, so save writes just the times.
		sWatchItemTimes.put(pProgramId, pRememberType.minutes());
		save(pSession.aContext, false, false, true);

		pSession.aUserWatchItemsObservable.notifyChanged();

		return ModificationResult.Changed;
	}


	public synchronized static ModificationResult setWatchItem(@NonNull final AbstractSession pSession, @NonNull final BroadcastNG pProgram, final RememberType pRememberType) {
		return setWatchItem(pSession, pProgram.id, pProgram.channelId, pProgram.time, pProgram.getDuration(), pProgram.title, pRememberType);
	}

	public synchronized static ModificationResult setWatchItem(@NonNull final AbstractSession pSession, final long pProgramId, final short pChannelId, final int pStartTime, final int pDuration, final String pName, final RememberType pRememberType) {

		initialize(pSession.aContext, pSession);

		final WatchItemNG[] lWatchArray = sWatchItems;

		if (WatchItemNG.findItem(pProgramId, lWatchArray) != null) {
			if (RememberType.valueByMinutes(sWatchItemTimes.get(pProgramId, -2), RememberType.RememberWithoutNotificaton) == pRememberType) {
				return ModificationResult.Nothing;
			}

			boolean lChange = false;
			if (!pRememberType.remember()) {

				// das Element ist nicht mehr gemerkt

				final int lPos = WatchItemNG.findItemPosition(pProgramId, lWatchArray);

				// ein Eintrag weniger
				final WatchItemNG[] lNewWatchArray = new WatchItemNG[lWatchArray.length - 1];

				// copy 1 from 0 upto lPos to 0
				if (lPos > 0) {
					System.arraycopy(lWatchArray, 0, lNewWatchArray, 0, lPos);
				}
				// copy 1 from lPos + 1 to lPos (excl)
				if (lPos < lNewWatchArray.length) {
					System.arraycopy(lWatchArray, lPos + 1, lNewWatchArray, lPos, lWatchArray.length - lPos - 1);
				}

				sWatchItems = lNewWatchArray;
				sWatchItemTimes.delete(pProgramId);
				lChange = true;
			}
			if (lChange) {
				save(pSession.aContext, false, true, true);

				pSession.aUserWatchItemsObservable.notifyChanged();

				return ModificationResult.Removed;
			}
			// nur die Merkzeit aktualisieren
			sWatchItemTimes.put(pProgramId, pRememberType.minutes());
			save(pSession.aContext, false, false, true);

			pSession.aUserWatchItemsObservable.notifyChanged();

			return ModificationResult.Changed;

		} else {

			if (pRememberType.remember()) {
				// A new item needs a known channel and room below the session limit; the channel
				// is checked first, so an unknown channel yields Failure even when the list is
				// full.
				final Channel lChannel = AbstractSession.getChannelById(pChannelId);
				if (lChannel == null) {
					// Invalid channel!
					return ModificationResult.Failure;
				}

				if (lWatchArray.length >= pSession.aWatchItemLimit) {
					return ModificationResult.LimitReached;
				}

				final WatchItemNG lWatchItem = new WatchItemNG(pProgramId, pStartTime, pDuration, pName, pChannelId, lChannel.getName());

				final WatchItemNG[] lNewWatchArray = new WatchItemNG[lWatchArray.length + 1];

				if (lWatchArray.length > 0) {
					System.arraycopy(lWatchArray, 0, lNewWatchArray, 0, lWatchArray.length);
				}

				lNewWatchArray[lWatchArray.length] = lWatchItem;

				// Re-sorting keeps sWatchItems in the order that initialize also produces.
				Arrays.sort(lNewWatchArray);

				sWatchItems = lNewWatchArray;

				sWatchItemTimes.put(pProgramId, pRememberType.minutes());
				save(pSession.aContext, false, true, true);

				pSession.aUserWatchItemsObservable.notifyChanged();

				return ModificationResult.Added;
			}
			// An unknown program with a non-remembering type changes nothing.
			return ModificationResult.Nothing;
		}
	}

	/**
	 * Replaces the stored list with pItems. pItems is edited in place: existing ids are swapped
	 * for the stored objects, updated from the new data. Then it is sorted and, on any change,
	 * becomes sWatchItems itself.
	 */
	static synchronized AbstractItemUpdate updateWatchItems(@NonNull final AbstractSession pSession, final WatchItemNG[] pItems, final boolean pPreferPersist) {
		if (pItems == null) {
			return AbstractItemUpdate.FAILED;
		}

		initialize(pSession.aContext, pSession, false);

		final WatchItemNG[] lWatchArray = sWatchItems;
		final LongSparseIntArray lWatchTimes = sWatchItemTimes;

		// Starts as SAME only when the lengths match. A new id, a changed existing item or a
		// missing minute entry turns the status into UPDATE.
		AbstractItemUpdate lStatus = pItems.length == lWatchArray.length ? AbstractItemUpdate.SAME : AbstractItemUpdate.UPDATE;

		for (int i = 0; i < pItems.length; i++) {

			// vorhandenen Eintrag suchen
			final WatchItemNG lPrevWatchItem = WatchItemNG.findItem(pItems[i].getId(), lWatchArray);
			final WatchItemNG lWatchItem;

			if (lPrevWatchItem != null) {
				if (lPrevWatchItem.update(pItems[i]) == AbstractItemUpdate.UPDATE) {
					lStatus = AbstractItemUpdate.UPDATE;
				}
				lWatchItem = lPrevWatchItem;
				pItems[i] = lPrevWatchItem;

			} else {
				lStatus = AbstractItemUpdate.UPDATE;
				lWatchItem = pItems[i];
			}

			if (lWatchTimes.indexOfKey(lWatchItem.getId()) < 0) {
				// With pPreferPersist, new ids take the type stored under "remember_time" in
				// "remember_prop", or RememberWithNotificationAtBegin if none is stored or reading
				// fails.
				if (pPreferPersist) {
					RememberType lRemember = RememberType.RememberWithNotificationAtBegin;
					try {
						final SharedPreferences lSharedPref = pSession.getContext().getSharedPreferences("remember_prop", Context.MODE_PRIVATE);
						String lFromStore = lSharedPref.getString("remember_time", "NOTHING");
						if (!lFromStore.equals("NOTHING")) {
							lRemember = RememberType.valueByText(lFromStore);
						}
					} catch (Throwable t) {
						t.printStackTrace();
					}

					lWatchTimes.put(lWatchItem.getId(), lRemember.minutes());
				} else {
					lWatchTimes.put(lWatchItem.getId(), RememberType.RememberWithoutNotificaton.minutes());
				}

				lStatus = AbstractItemUpdate.UPDATE;
			}
		}

		Arrays.sort(pItems);

		if (lStatus == AbstractItemUpdate.UPDATE) {

			if (pItems.length > 0) {

				// Drops minutes for ids absent from pItems; the lookup runs after the sort above,
				// on the sorted pItems.
				for (int i = 0, m = lWatchTimes.size(); i < m; i++) {
					final long lTime = lWatchTimes.keyAt(i);

					if (WatchItemNG.findItemPosition(lTime, pItems) < 0) {
						lWatchTimes.removeAt(i);
						m--;
						i--;
					}
				}

			} else {
				lWatchTimes.clear();
			}

			sWatchItems = pItems;

			save(pSession.aContext, false, true, true);

			return AbstractItemUpdate.UPDATE;

		} else {
			// On SAME, pItems has still been reordered and had stored objects swapped in, but the
			// stored list and preferences are left as they were.
			return AbstractItemUpdate.SAME;
		}

	}

	public synchronized static void clearAlertRememberType(@NonNull final Context pContext, final long... pProgramIds) {
		clearAlertRememberType(pContext, null, pProgramIds);
	}
	public synchronized static void clearAlertRememberType(@NonNull final AbstractSession pSession, final long... pProgramIds) {
		clearAlertRememberType(pSession.aContext, pSession, pProgramIds);
	}

	/**
	 * Sets each given id to RememberWithoutNotificaton minutes; ids without an entry are ignored.
	 * The notification triggers a refresh, which drops those ids from the alarm.
	 */
	private synchronized static void clearAlertRememberType(@NonNull final Context pContext, @Nullable final AbstractSession pSession, final long[] pProgramIds) {
		final Context lContext = (pContext.getApplicationContext() != null) ? pContext.getApplicationContext() : pContext;
		initialize(lContext, pSession, false);

		final LongSparseIntArray lWatchTimes = sWatchItemTimes;

		boolean lChange = false;

		final int lMinutes = RememberType.RememberWithoutNotificaton.minutes();

		for (final long lProgramId : pProgramIds) {
			final int lIdx = lWatchTimes.indexOfKey(lProgramId);
			if (lIdx >= 0 && lWatchTimes.valueAt(lIdx) != lMinutes) {
				lWatchTimes.putValueAt(lIdx, lMinutes);
				lChange = true;
			}
		}
		if (lChange) {
			save(lContext, false, false, true);
			if (pSession == null) {
				AbstractSession.getInstance().aUserWatchItemsObservable.notifyChanged();
			} else {
				pSession.aUserWatchItemsObservable.notifyChanged();
			}
		}
	}

	public synchronized static void setAlertRememberType(@NonNull final Context pContext, final RememberType pRememberType) {
		setAlertRememberType(pContext, null, pRememberType);
	}

	/**
	 * Sets every stored entry to the same minutes, saving and notifying only when at least one
	 * value differed.
	 */
	private synchronized static void setAlertRememberType(@NonNull final Context pContext, @Nullable final AbstractSession pSession, @NonNull final RememberType pRemember) {
		final Context lContext = (pContext.getApplicationContext() != null) ? pContext.getApplicationContext() : pContext;
		initialize(lContext, pSession, false);

		final LongSparseIntArray lWatchTimes = sWatchItemTimes;

		boolean lChange = false;

		final int lMinutes = pRemember.minutes();

		for (int i = 0, m = lWatchTimes.size(); i < m; i++) {
			if (lWatchTimes.valueAt(i) != lMinutes) {
				lWatchTimes.putValueAt(i, lMinutes);
				lChange = true;
			}
		}
		if (lChange) {
			save(lContext, false, false, true);
			if (pSession == null) {
				AbstractSession.getInstance().aUserWatchItemsObservable.notifyChanged();
			} else {
				pSession.aUserWatchItemsObservable.notifyChanged();
			}
		}
	}

	public static RememberType getRememberType(Context pContext, long pProgramId, RememberType pDefault) {
		// initialize may refresh the alarm on a first load; the lock covers only the map read.
		initialize(pContext, null);
		final int lTime;
		synchronized (WatchItemManager.class) {
			lTime = sWatchItemTimes.get(pProgramId, -2);
		}
		return RememberType.valueByMinutes(lTime, pDefault);
	}

	@NonNull
	public static WatchItemNG[] getWatchItems() {
		return sWatchItems;
	}

	static int getWatchItemCount() {
		return sWatchItems.length;
	}

	static synchronized boolean hasAll(long[] pId) {
		throw new IllegalStateException("Missing implementation!");
	}

	static synchronized boolean hasAny(long[] pId) {
		throw new IllegalStateException("Missing implementation!");
	}

	public static synchronized boolean has(long pId) {
		// Checks the in-memory map as loaded so far, without calling initialize.
		return sWatchItemTimes.indexOfKey(pId) >= 0;
	}

	public static synchronized boolean hasAlert(long pId) {
		// Missing ids map through DontRemember before alert() is asked.
		return RememberType.valueByMinutes(sWatchItemTimes.get(pId, -2), RememberType.DontRemember).alert();
	}

}
