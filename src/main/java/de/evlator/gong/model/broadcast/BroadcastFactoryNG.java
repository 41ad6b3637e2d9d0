/*
 * Loads TV broadcast schedules into request objects (BroadcastDataNG) from three tiers in turn: a
 * per-day in-memory cache of soft-referenced channels, compressed per-day files under a bcCache
 * directory, and JSON requests over HTTP. A caller tries loadFast first, and enqueue hands any
 * incomplete request to one background thread, which runs the matching doLoad method. Each loader
 * writes rows, rowPositions and done on the request and reports progress through a main-looper
 * handler that fires the start, update, failed and done callbacks. The loaders share the day map,
 * the scratch arrays and the file cache, and they run one at a time on that thread. Static helpers
 * align timestamps to 05:30 day starts in the remote time zone and map wall-clock fields between
 * zones.
 */
package de.evlator.gong.model.broadcast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import de.evlator.io.FileManager;
import de.evlator.io.StreamUtil;
import de.evlator.net.http.HttpClient;
import de.evlator.net.http.HttpClientTask;
import de.evlator.teleepg.base.R;
import de.evlator.util.DebugFlags;
import de.evlator.util.Helper;
import de.evlator.util.Log;
import de.evlator.util.ShortSparseArray;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.crashlytics.android.Crashlytics;
import de.evlator.util.CalendarUtil;
import de.evlator.util.JSONUtils;
import java.util.Arrays;
import android.os.Parcel;
import java.io.FileInputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import de.evlator.io.GrowingByteArrayInputStream;
import de.evlator.io.GrowingByteArrayOutputStream;
import android.util.LongSparseArray;
import java.io.FileOutputStream;
import java.util.zip.Deflater;

/**
 * A process-wide singleton created by getInstance, whose constructor starts the worker thread, so
 * the queue is live as soon as the first instance exists. Loaders publish what they find through
 * the request fields rows, rowPositions and rowChannelIds (or their pending counterparts) and
 * through done, which counts filled rows against rowCount.
 */
public class BroadcastFactoryNG {

	/**
	 * Message codes that the loaders post through sendToForeground and that
	 * BroadcastFactoryForegroundHandler turns into request callbacks; MSG_DATA_DONE also marks the
	 * request finished.
	 */
	private static final int MSG_DATA_START = 1;

	private static final int MSG_DATA_UPDATE = 2;

	private static final int MSG_DATA_FAILED = 3;

	private static final int MSG_DATA_DONE = 4;

	/**
	 * Pseudo channel id under which a day's highlight list is kept in the day map and written to
	 * the day file; map() also falls back to the channel with this value when a broadcast's own
	 * channel is not cached.
	 */
	private static final short HIGHLIGHTS_CHANNEL = -1;

	/**
	 * Server timestamps are interpreted in this zone; the field is not final so update() can
	 * reload it together with the calendars built from it.
	 */
	static TimeZone REMOTE_TIME_ZONE = TimeZone.getTimeZone("Europe/Berlin");

	/**
	 * Calendar objects are mutable and keep their state between setTimeInMillis and get, so each
	 * static helper that reuses one of these shares it with every other caller of the same
	 * calendar. The NON_MAINLOOP copy gives alignRemoteDayNonMainLoop an instance of its own; the
	 * worker-side map() and doLoadProgramByDay call that method.
	 */
	private static Calendar REMOTE_CALENDAR = Calendar.getInstance(REMOTE_TIME_ZONE);

	private static Calendar REMOTE_CALENDAR_NON_MAINLOOP = Calendar.getInstance(REMOTE_TIME_ZONE);

	/**
	 * Default-zone calendar behind alignLocalDay, getLocalHoursOfDay and the two field-mapping
	 * helpers.
	 */
	private static Calendar LOCAL_CALENDAR = Calendar.getInstance();

	/**
	 * Calendar.getInstance() reads the default time zone at call time, so calling this after the
	 * device zone changes makes LOCAL_CALENDAR follow the change; the remote calendars are rebuilt
	 * from a fresh zone lookup.
	 */
	public static void update() {
		REMOTE_TIME_ZONE = TimeZone.getTimeZone("Europe/Berlin");
		REMOTE_CALENDAR = Calendar.getInstance(REMOTE_TIME_ZONE);
		REMOTE_CALENDAR_NON_MAINLOOP = Calendar.getInstance(REMOTE_TIME_ZONE);
		LOCAL_CALENDAR = Calendar.getInstance();
	}

	/**
	 * Channels of one broadcast day keyed by channel id and held by soft references, so the
	 * garbage collector may drop any channel under memory pressure; readers must treat a missing
	 * entry like one that was never loaded.
	 */
	static class DayBroadcastChannelNG {

		ShortSparseArray<Reference<BroadcastChannelNG>> data;

		/**
		 * A reference whose referent has been collected is removed on the spot, so size() shrinks
		 * during lookups and a later load from file or network can refill the slot.
		 */
		BroadcastChannelNG get(short id) {
			if (data != null) {
				Reference<BroadcastChannelNG> ref = data.get(id);

				if (ref != null) {
					BroadcastChannelNG r = ref.get();

					if (r != null) {
						return r;
					}

					data.remove(id);
				}
			}

			return null;
		}

		/**
		 * Stores the channel under its own id, replacing any earlier channel with that id for this
		 * day.
		 */
		void put(BroadcastChannelNG o) {
			if (data == null) {
				data = new ShortSparseArray<Reference<BroadcastChannelNG>>();
			}

			data.put(o.channelId, new SoftReference<BroadcastChannelNG>(o));
		}

		/**
		 * Because get() removes a cleared entry, the entry that followed it moves down to idx;
		 * callers walking by index advance only when a channel is returned, as doLoadBroadcastFast
		 * and findBroadcastFast do.
		 */
		BroadcastChannelNG getAt(int idx) {
			if (data == null) {
				return null;
			}

			return get(data.keyAt(idx));
		}

		/**
		 * Counts stored references, including ones already cleared but not yet visited by get().
		 */
		int size() {
			return (data != null) ? data.size() : 0;
		}

	}

	/**
	 * Runs on the main looper, so every request callback happens on the UI thread, whichever
	 * thread posted the message.
	 */
	private static class BroadcastFactoryForegroundHandler extends Handler {

		BroadcastFactoryForegroundHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// sendToForeground always passes the request as obj. A request whose alive flag is
			// false (removed, aborted or preempted) gets no callback, even if its message was
			// already queued.
			BroadcastDataNG data = (BroadcastDataNG) msg.obj;

			if (data.alive) {
				final int msgType = msg.what;

				switch (msgType) {
				case MSG_DATA_START:
					data.fireStart();
					break;
				case MSG_DATA_UPDATE:
					data.fireUpdate();
					break;
				case MSG_DATA_FAILED:
					// The same user-facing text is used for every failure; no cause is passed
					// along to the listener.
					data.fireFailed("Es ist Fehler beim Laden aufgetreten.");
					break;
				case MSG_DATA_DONE:
					// requestFinished is set before fireDone so that listeners called from
					// fireDone already see the request as finished.
					data.requestFinished = true;
					data.fireDone();
					break;
				default:
					break;
				}
			}
		}

	}

	/**
	 * One HTTP client shared by every request this factory sends.
	 */
	private HttpClient aHttpClient;

	/**
	 * Directory of day files, one file per day, named by the day timestamp in base 36; it sits
	 * next to the FileManager root, not inside it.
	 */
	private File aRootPath;

	private BroadcastFactoryForegroundHandler aForegroundHandler;

	private BroadcastFactoryBackgroundWorker aBackgroundWorker;

	/**
	 * Maps a day start timestamp in seconds to that day's channels. map() looks days up by
	 * alignRemoteDayNonMainLoop of a broadcast's start, so keys are expected to be those
	 * 05:30-aligned remote values. clearCache replaces this map instead of clearing it.
	 */
	SparseArray<DayBroadcastChannelNG> aDataByDay = new SparseArray<DayBroadcastChannelNG>();

	/**
	 * Soft-referenced highlight broadcasts keyed by id; doLoadFullHighlightsFast serves from it
	 * whenever it holds entries, and clearCache empties it.
	 */
	private DayBroadcastHighlight aHighlights = new DayBroadcastHighlight();

	/**
	 * Scratch buffer for load() and save(), grown by Helper.newAlignedIfTooSmall and reused, so
	 * its contents are only meaningful within one call.
	 */
	private byte[] aBuffer = Helper.EMPTY_BYTE_ARRAY;

	/**
	 * Scratch list of channel ids shared by the loaders. They collect distinct ids here before
	 * calling load() or building the channels array of a request, and selectPendingChannels writes
	 * its batch here; each use overwrites what the previous one left.
	 */
	private short[] aChannelIds = Helper.EMPTY_SHORT_ARRAY;

	/**
	 * Holds strong references to the channels the last load() call read, so the soft references in
	 * the day map cannot be cleared before the caller has copied those channels into rows; loaders
	 * null the entries once they are done with that pass.
	 */
	private BroadcastChannelNG[] aChannels = BroadcastChannelNG.EMPTY;

	private Context aContext;

	/**
	 * FileManager must be prepared before its root is read, hence this first call.
	 */
	private BroadcastFactoryNG(Context context) {
		FileManager.prepareInstance(context);

		aRootPath = new File(FileManager.getInstance().getRoot().getParentFile(), "bcCache");

		aForegroundHandler = new BroadcastFactoryForegroundHandler(context.getMainLooper());
		// The worker keeps this factory in order to call the doLoad methods; after start() it
		// waits until the first add().
		aBackgroundWorker = new BroadcastFactoryBackgroundWorker(this);

		aBackgroundWorker.start();

		aHttpClient = HttpClient.newInstance(context);

		aContext = context;
	}

	/**
	 * Handler messages are removed for every request, since a null token matches all of them.
	 * Queued requests are then dropped and the running one is aborted, and finally the memory
	 * caches and the bcCache directory are wiped.
	 */
	public synchronized void clearCache() {
		aForegroundHandler.removeCallbacksAndMessages(null);
		aBackgroundWorker.removeAll();
		aDataByDay = new SparseArray<DayBroadcastChannelNG>();
		aHighlights.clear();
		FileManager.deleteRecursive(aRootPath);
	}

	/**
	 * Read without locking by findBroadcastFast; it stays null until the first getInstance call.
	 */
	static BroadcastFactoryNG aInstance;

	/**
	 * The application context is kept so the singleton never holds on to an Activity; synchronized
	 * makes concurrent first calls build a single instance.
	 */
	public synchronized static BroadcastFactoryNG getInstance(Context context) {
		if (aInstance == null) {
			aInstance = new BroadcastFactoryNG(context.getApplicationContext());
		}

		return aInstance;
	}

	/**
	 * Returns true when memory already satisfies the request. Single-item types are complete at
	 * done == 1, list types at done == rowCount; TYPE_BROADCAST_GENRE is always looked up again.
	 */
	boolean loadFast(BroadcastDataNG data) {
		// Every fast path reads memory only (the day map or aHighlights) and fills rows in place;
		// none touches the file cache or the network. TYPE_BROADCAST_SEARCH has no fast path and
		// falls to the default case.
		switch (data.type) {
		case BroadcastDataNG.TYPE_BROADCAST_DETAIL:
			return (data.done == 1) || doLoadBroadcastFast(data);
		case BroadcastDataNG.TYPE_HIGHLIGHTS:
			return (data.done == 1) || doLoadHighlightsFast(data);
		case BroadcastDataNG.TYPE_HIGHLIGHTS_FULL:
			return (data.done == 1) || doLoadFullHighlightsFast(data);
		case BroadcastDataNG.TYPE_PROGRAM_BY_STATION:
			// A request whose rowCount is 0 counts as complete at once when done is also 0.
			return (data.done == data.rowCount) || doLoadProgramByStationFast(data);
		case BroadcastDataNG.TYPE_PROGRAM_BY_DAY:
			return (data.done == data.rowCount) || doLoadProgramByDayFast(data);
		case BroadcastDataNG.TYPE_CURRENT_NEXT:
			return (data.done == data.rowCount) || doLoadCurrentFast(data);
		case BroadcastDataNG.TYPE_BROADCAST_TVTOPIC:
			return (data.done == 1) || doLoadTvTopicFast(data);
		case BroadcastDataNG.TYPE_BROADCAST_LIST:
			return (data.done == data.rowCount) || doLoadBroadcastListFast(data);
		case BroadcastDataNG.TYPE_BROADCAST_GENRE:
			return doLoadBroadcastGenreListFast(data);
		default:
			return false;
		}
	}

	/**
	 * Runs without the factory lock, since the worker queue has its own mutex. For example, a
	 * station request with rowCount 4 and done 4 is not queued and gets no callbacks from this
	 * call, while one with done 3 is queued and gets fireStart from add().
	 */
	public void enqueue(final BroadcastDataNG data) {
		boolean send = false;

		// Only detail and highlights requests are complete after one item; all others when done
		// reaches rowCount.
		// Complete requests are not queued.
		if ((data.type == BroadcastDataNG.TYPE_BROADCAST_DETAIL) || (data.type == BroadcastDataNG.TYPE_HIGHLIGHTS)) {
			send = (data.done == 1);
		} else {
			send = (data.done == data.rowCount);
		}

		if (!send) {
			aBackgroundWorker.add(data);
		}
	}

	/**
	 * Removing the callbacks keyed by data drops the messages already posted for this request, so
	 * no stale update or done arrives after removal.
	 */
	public synchronized void remove(final BroadcastDataNG data) {
		if (data != null) {
			aBackgroundWorker.remove(data);
			aForegroundHandler.removeCallbacksAndMessages(data);
		}
	}

	/**
	 * Looks the broadcast up by id in the cached channels. When data.day is set only that day is
	 * searched; otherwise every cached day is searched in turn, because the do-while repeats only
	 * while data.day is -1. A hit alone is not enough when needFull is set and the hit is partial,
	 * so the network load still runs in that case.
	 */
	private boolean doLoadBroadcastFast(BroadcastDataNG data) {
		if (data.broadcast == null) {
			final long id = data.broadcastId;
			// With a date of MAX_VALUE no broadcast starts after it, so each channel is scanned to
			// its end.
			final int date = (data.date == -1) ? Integer.MAX_VALUE : data.date;	// Bei ab Param wird -1 als "unbekannt" behandelt
			int dayIdx = 0;


			do {
				// Stops after a hit or once every cached day has been visited; when data.day is
				// set, the loop body runs only once.
				if ((data.broadcast != null) || (dayIdx >= aDataByDay.size())) {
					break;
				}

				DayBroadcastChannelNG day;

				if (data.day != -1) {
					day = aDataByDay.get(data.day);
				} else {
					day = aDataByDay.valueAt(dayIdx);
				}

				BroadcastChannelNG channel;

				if (day != null) {
					// getAt(...) drops a cleared entry, so the index only advances past live channels
					for (int channelIdx = 0; (data.broadcast == null) && (channelIdx < day.size()); ) {
						channel = day.getAt(channelIdx);

						if (channel != null) {
							BroadcastNG[] broadcasts = channel.broadcasts;
							BroadcastNG broadcast;

							for (int i = 0, len = broadcasts.length; i < len; i++) {
								broadcast = broadcasts[i];

								// For example, with date 1000 and broadcasts starting at 900, 1000
								// and 1100, the scan of this channel stops at 1100 without a hit,
								// since the broadcasts after it start even later.
								if (broadcast.id == id) {
									data.broadcast = broadcast;
									break;
								} else if (broadcast.time > date) {
									// NOTE: Da die Sendungen zeitlich sotiert vorliegen
									// müssen, brauch man nur bis zum gewünschten
									// Datum weiter suchen
									break;
								}
							}

							channelIdx++;
						}
					}

					dayIdx++;
				}
			} while (data.day == -1);
		}

		if (data.broadcast != null) {
			// 0x4000 marks a broadcast with partial data only
			if ((data.needFull == false) || ((data.broadcast.flags & 0x4000) == 0)) {
				// Marks the single-item request complete, so loadFast reports success and enqueue
				// skips it.
				data.done = 1;
				return true;
			}
		}

		return false;
	}

	/**
	 * Fetches one broadcast's details by posting {"broadcasts":[id]} and expects a one-element
	 * array back. An existing partial broadcast is updated in place, so every row or holder
	 * sharing that object sees the full data. MSG_DATA_DONE is also sent when done was already 1
	 * or when the response held no usable item; a failure, a cancellation or the loss of alive
	 * returns before that.
	 */
	private void doLoadBroadcast(final BroadcastDataNG data) {
		if (DebugFlags.BROADCAST_DATA) {
			Log.d(this, "doLoadBroadcast(...) start: " + data.broadcastId + " " +
					((data.broadcast == null) ? "none" : (((data.broadcast.flags & 0x4000) == 0) ? "full" : "partial")) + " " +
					(data.alive));
		}

		// For this type done is 0 or 1, so a request that is already complete skips the network
		// and goes straight to DONE.
		if (data.alive && (data.done == 0)) {
			JSONObject query = new JSONObject();
			JSONArray broadcasts = new JSONArray();

			broadcasts.put(data.broadcastId);

			try {
				query.put("broadcasts", broadcasts);
			} catch (JSONException ex) {
				Log.e(this, ex);
				sendToForeground(data, MSG_DATA_FAILED);

				return;
			}

			JSONArrayTask task = new JSONArrayTask();

			// The task is exposed on the request while execute blocks, and the finally block
			// clears it on every exit, including the early returns.
			data.task = task;

			try {
				// A request-specific base URL is combined with the details path and the request's
				// own query string; otherwise the default URL format resource supplies the
				// address.
				if (data.dataRequestUrl != null) {
					HttpClient.execute(
							aContext,
							HttpClient.formatUrl(
									data.dataRequestUrl,
									aContext.getString(R.string.user_agent_uri_tablet_broadcast_details),
									Helper.toMap("data", query.toString()),
									data.dataRequestUrlQS),
							task,
							aHttpClient,
							0);
				} else {
					HttpClient.execute(
							aContext,
							aContext.getString(R.string.user_agent_url_format, aContext.getString(R.string.user_agent_uri_tablet_broadcast_details)),
							Helper.toMap("data", query.toString()),
							task,
							aHttpClient,
							0);
				}

				// execute blocks, so the request may have been removed or preempted in the
				// meantime; its results are then discarded without any message.
				if (!data.alive) {
					return;
				}

				// A failed task state becomes MSG_DATA_FAILED, while a cancelled task ends without
				// any message.
				if (task.getState().isFailure()) {
					sendToForeground(data, MSG_DATA_FAILED);

					return;
				}

				if (task.getState().isCancelled()) {
					return;
				}
			} finally {
				data.task = null;
			}

			if (!data.alive) {
				return;
			}

			JSONArray result = task.data;
			boolean added = false;

			try {
				// Any other length, including an empty array, leaves the request without a
				// broadcast; it still receives DONE below.
				if (result.length() == 1) {
					if (data.broadcast == null) {
						data.broadcast = new BroadcastNG(result.getJSONObject(0));
					} else {
						data.broadcast.update(new BroadcastNG(result.getJSONObject(0)));
					}

					// The broadcast's start time becomes the request's date, which bounds later
					// cache scans in doLoadBroadcastFast.
					data.date = data.broadcast.time;
					// Clears the partial marker because this object now holds the server's full
					// record.
					data.broadcast.flags &= ~0x4000;
					data.done++;

					added = true;
				}
			} catch (JSONException ex) {
				Log.e(this, ex);
			}

			if (added) {
				sendToForeground(data, MSG_DATA_UPDATE);
			}
		}

		sendToForeground(data, MSG_DATA_DONE);

		if (DebugFlags.BROADCAST_DATA) {
			Log.d(this, "doLoadBroadcast(...) fin: " + data.broadcastId + " " +
					((data.broadcast == null) ? "none" : (((data.broadcast.flags & 0x4000) == 0) ? "full" : "partial")) + " " +
					(data.alive));
		}
	}

	/**
	 * HTTP task that parses the whole response body into one JSON array. The loaders read data
	 * after execute returns and call resetState, so the same task can serve the next batch without
	 * keeping the old array.
	 */
	private static class JSONArrayTask extends HttpClientTask {

		public JSONArray data;

		@Override
		public void onProcess(InputStream is)
				throws IOException {
			try {
				data = new JSONArray(StreamUtil.getContent(is));
			} catch (JSONException ex) {
				Log.e(this, ex);
				// Turning the parse error into an IOException sends it down the I/O error path of
				// onProcess, and callers see it through the task state.
				throw new IOException();
			}
		}

		@Override
		public void resetState() {
			super.resetState();

			data = null;
		}

	}

    /**
     * Runs a search in batches. Up to rowsPerRequest distinct channel ids from useChannelIds
     * (handled slots hold -1) are posted with the date and the search terms. Each returned channel
     * adds one row per broadcast, and all rows of a channel share one sparse BroadcastChannelNG at
     * positions 0, 1, 2 and so on. After each batch that added rows, the accumulated rows are
     * sorted by start time and published through the pending fields with an update. The loops end
     * once no ids are left, done reaches rowCount or the request is no longer alive.
     */
    private void doLoadProgramBySearch(BroadcastDataNG data) {
        if (DebugFlags.BROADCAST_DATA)
            Log.d(this, "doLoadProgramBySearch(...) start: " + data.rowCount + " " + data.alive);

        // Dead or finished requests still get DONE here, and the handler ignores it for dead ones.
        if (!data.alive || data.done >= data.rowCount) {
            sendToForeground(data, MSG_DATA_DONE);
            if (DebugFlags.BROADCAST_DATA) Log.d(this, "doLoadProgramBySearch(...) fin: " + data.done + "/" + data.rowCount + " " + data.alive);
            return;
        }

        // The batch buffer is sized by inChannelIds.length, and a batch holds at most
        // rowsPerRequest ids.
        aChannelIds = Helper.newAlignedIfTooSmall(aChannelIds, data.inChannelIds.length);

        // i walks useChannelIds across all batches, so each slot is examined once.
        int i = 0, j, k, m;

        int tn = 0;

        int n, nc, nr;
        short c;

        JSONObject jd = new JSONObject();
        JSONArrayTask task = new JSONArrayTask();
        JSONArray jar;
        JSONArray jbc;
        JSONObject jo;
        boolean b = false;

        BroadcastNG[] bcs;

        BroadcastChannelNG[] rows = data.rows;
        int[] rowPositions = data.rowPositions;
        short[] rowChannelIds = data.rowChannelIds;
        // New rows are appended after whatever rows the request already has; row is the next free
        // index.
        int row = rows.length;

        try {
            // The server gets the exact time when forDate is set, otherwise the day start.
            jd.put("date", (data.forDate ? data.date : data.day));
            if (data.searchTitle != null)
                jd.put("searchTitle", data.searchTitle);
            if (data.searchText != null)
                jd.put("searchText", data.searchText);
            if (data.searchPerson != null)
                jd.put("searchPerson", data.searchPerson);
        } catch (JSONException e) {
            Log.e(this, e);
        }

        do {
            b = false;

            while (data.alive && data.done < data.rowCount) {
                if (DebugFlags.BROADCAST_DATA)
                    Log.d(this, "doLoadProgramBySearch(...) run: " + data.done + "/" + data.rowCount + " " + data.alive);

                // collect the next batch of distinct, not yet loaded channel ids
                for (nc = 0; i < data.useChannelIds.length && nc < data.rowsPerRequest; i++) {
                    c = data.useChannelIds[i];
                    if (c != -1) {
                        // Linear duplicate check within the batch. For example, useChannelIds [5,
                        // 5, 7] with rowsPerRequest 2 yields the batch [5, 7] after three slots,
                        // leaving i at 3.
                        for (k = 0; k < nc && aChannelIds[k] != c; k++) ;
                        if (k == nc) {
                            aChannelIds[nc] = c;
                            nc++;
                        }
                    }
                }

                // No pending ids are left, so the search is complete.
                if (nc <= 0)
                    break;

                jar = new JSONArray();
                for (k = 0; k < nc; k++)
                    jar.put(aChannelIds[k]);

                try {
                    // Replaces the previous batch's channel list on the same request object.
                    jd.put("channels", jar);
                } catch (JSONException e) {
                    Log.e(this, e);
                    sendToForeground(data, MSG_DATA_FAILED);
                    return;
                }

                if (!data.alive)
                    break;

                data.task = task;

                try {
                    HttpClient.execute(aContext,
                            aContext.getString(R.string.user_agent_url_format, aContext.getString(R.string.user_agent_uri_broadcastdata_onair)),
                            Helper.toMap("data", jd.toString()), task,
                            aHttpClient, 0);

                    if (!data.alive) {
                        data.task = null;
                        return;
                    }

                    if (task.getState().isFailure()) {
                        sendToForeground(data, MSG_DATA_FAILED);
                        data.task = null;
                        return;
                    }

                    if (task.getState().isCancelled()) {
                        data.task = null;
                        return;
                    }
                } finally {
                    data.task = null;
                }

                if (!data.alive)
                    return;

                jar = task.data;
                // Releases the parsed response held by the task before the task is reused for the
                // next batch.
                task.resetState();

                n = jar.length();
                for (j = 0; j < n; j++) {
                    jo = jar.optJSONObject(j);
                    if (jo == null)
                        continue;

                    try {
                        // Ids arrive as ints and are narrowed to short, matching the short channel
                        // ids used everywhere else.
                        c = (short) jo.getInt("id");
                        if (c == -1)
                            continue;

                        // Only ids still pending in useChannelIds are taken, so an id the server
                        // repeats or was never asked for is skipped. The first matching slot is
                        // cleared so the id is not requested again.
                        for (k = 0; k < data.useChannelIds.length && data.useChannelIds[k] != c; k++) ;
                        if (k == data.useChannelIds.length)
                            continue;

                        // Other slots holding the same id stay pending here; the loop after the
                        // response clears and counts them.
                        data.useChannelIds[k] = -1;

                        jbc = jo.optJSONArray("broadcasts");
                        if (jbc == null) {
                            // A channel with no broadcasts for the search still counts as done.
                            data.done++;
                            continue;
                        }

                        m = jbc.length();
                        if (m == 0) {
                            data.done++;
                            continue;
                        }

                        // idealObjectArraySize gives a capacity of at least m; the array is
                        // trimmed to tn below.
                        bcs = new BroadcastNG[Helper.idealObjectArraySize(m)];

                        for (tn = k = 0; k < m; k++) {
                            jo = jbc.optJSONObject(k);
                            if (jo == null)
                                continue;

                            BroadcastNG bc = new BroadcastNG(jo);
                            // Broadcasts without a channel id take the id of the channel entry
                            // they arrived in.
                            if (bc.channelId == -1)
                                bc.channelId = c;

                            // map() swaps in the cached object when the id is already known, so
                            // search rows share broadcast instances with other requests.
                            bcs[tn++] = map(bc);
                        }

                        if (tn == 0) {
                            data.done++;
                            continue;
                        }

                        bcs = Helper.resize(bcs, tn);

                        // Marked sparse because it holds only matching broadcasts; save() never
                        // writes sparse channels to the day file.
                        BroadcastChannelNG ng = new BroadcastChannelNG(c, true);
                        ng.broadcasts = bcs;

                        // All three parallel arrays must grow together, since row indexes all of
                        // them; for example, with 10 rows and 4 new broadcasts, nr is 14.
                        nr = row + tn;
                        if (nr > rows.length) {
                            BroadcastChannelNG[] ngs = new BroadcastChannelNG[Helper.idealObjectArraySize(nr)];
                            System.arraycopy(rows, 0, ngs, 0, rows.length);
                            rows = ngs;
                        }

                        if (nr > rowPositions.length) {
                            int[] nrs = new int[Helper.idealIntArraySize(nr)];
                            System.arraycopy(rowPositions, 0, nrs, 0, rowPositions.length);
                            rowPositions = nrs;
                        }

                        if (nr > rowChannelIds.length) {
                            short[] nrs = new short[Helper.idealShortArraySize(nr)];
                            System.arraycopy(rowChannelIds, 0, nrs, 0, rowChannelIds.length);
                            rowChannelIds = nrs;
                        }

                        // one row per broadcast of this channel
                        for (k = 0; k < tn; k++) {
                            rows[row] = ng;
                            rowPositions[row] = k;
                            rowChannelIds[row] = c;
                            row++;
                        }

                        data.done++;
                    } catch (JSONException e) {
                        Log.e(this, e);
                        continue;
                    }

                    b = true;
                }

                // requested channels missing from the response count as done
                for (k = 0; k < nc; k++) {
                    c = aChannelIds[k];

                    for (m = 0; m < data.useChannelIds.length; m++)
                        if (data.useChannelIds[m] == c) {
                            data.useChannelIds[m] = -1;
                            data.done++;
                        }
                }

                // Leaves the batch loop after the first productive batch, so its rows are
                // published before the next request is sent.
                if (b)
                    break;
            }

            if (b) {
                // Trims the arrays to the rows actually used, so their lengths equal the row
                // count.
                rows = Helper.resize(rows, row);
                rowPositions = Helper.resize(rowPositions, row);
                rowChannelIds = Helper.resize(rowChannelIds, row);

                // Orders the rows by the start time of their broadcast and, for equal times, by
                // the channel order in inChannelIds.
                sort(row, rows, rowPositions, rowChannelIds, data.inChannelIds);

                // The three arrays are replaced together under the request's monitor, so a reader
                // that locks the request sees a matching set.
                synchronized (data) {
                    data.pendingRows = rows;
                    data.pendingRowPositions = rowPositions;
                    data.pendingRowChannelIds = rowChannelIds;
                }

                sendToForeground(data, MSG_DATA_UPDATE);
            } else {
                break;
            }
        } while (true);

        sendToForeground(data, MSG_DATA_DONE);

        if (DebugFlags.BROADCAST_DATA)
            Log.d(this, "doLoadProgramBySearch(...) fin: " + data.done + "/" + data.rowCount + " " + data.alive);
    }

    /**
     * Fills, from the cached day only, each row whose rowPositions is still -1 and whose channel
     * is in memory. With forDate, the position is the first broadcast running at date or starting
     * after it. For [10:00-11:00, 11:00-12:00], a date of 10:30 gives 0 and a date of 12:30 gives
     * 2, one past the end. Returns true if any row was filled.
     */
    private boolean doLoadProgramByStationFast(BroadcastDataNG data) {
        boolean b = false;

        DayBroadcastChannelNG ng = aDataByDay.get(data.day);
        if (ng != null) {
            BroadcastChannelNG n;
            BroadcastNG[] bcs;
            BroadcastNG bc;
            short c;
            int i, j, k;

            for (i = 0; i < data.rowCount; i++) {
                if (data.rowPositions[i] == -1) {
                    c = data.inChannelIds[i];

                    n = ng.get(c);
                    if (n != null) {
                        data.rows[i] = n;

                        if (data.forDate) {
                            bcs = n.broadcasts;

                            for (k = 0; k < bcs.length; k++) {
                                bc = bcs[k];
                                if ((bc.time >= data.date) || (bc.timeEnd > data.date))
                                    break;
                            }

                            data.rowPositions[i] = k;
                        } else {
                            data.rowPositions[i] = 0;
                        }

                        data.done++;

                        // Later rows for the same channel get the same channel and position; their
                        // rowPositions is then no longer -1, so the outer loop skips them.
                        for (j = i + 1; j < data.rowCount; j++) {
                            if (data.inChannelIds[j] == c) {
                                data.rows[j] = data.rows[i];
                                data.rowPositions[j] = data.rowPositions[i];

                                data.done++;
                            }
                        }

                        b = true;
                    }
                }
            }
        }

        return b;
    }

    /**
     * Fills each row with the full-day program of its channel, trying the day map first, then the
     * day file, then the server. Pass 0 reads the day map and collects the missing ids for load(),
     * pass 1 reads again after a load and releases aChannels, and pass 2 skips the passes. When
     * the day is not in memory at all, the file is loaded for all distinct requested channels
     * first and pass 0 is skipped. Whatever is still missing is then fetched in batches chosen by
     * selectPendingChannels.
     */
    private void doLoadProgramByStation(final BroadcastDataNG pRequest) {
        if (DebugFlags.BROADCAST_DATA) {
            Log.d(this, "doLoadProgramByStation(...) start: " + pRequest.rowCount + " " + pRequest.alive);
        }
        DayBroadcastChannelNG lChannels = null;
        int lPass = 0;
        lChannels = aDataByDay.get(pRequest.day);
        if (lChannels == null) {
            aChannelIds = Helper.newAlignedIfTooSmall(aChannelIds, pRequest.rowCount);
            // i counts the distinct ids gathered; for example, inChannelIds [3, 8, 3] gives
            // aChannelIds [3, 8] and i = 2.
            int i = 0;
            // doppelte Channel IDs raus
            for (int r = 0; r < pRequest.rowCount; r++) {
                final short lChannelId = pRequest.inChannelIds[r];
                int c = 0;
                for (; c < i && aChannelIds[c] != lChannelId; c++) {
                }
                if (c == i) {
                    // nix gefunden, dieser ist einzigartig
                    aChannelIds[i] = lChannelId;
                    i++;
                }
            }
            // load() puts the day into aDataByDay whenever it reads any channel, so lChannels is
            // non-null in pass 1.
            if (i > 0 && load(pRequest.day, aChannelIds, i)) {
                // Tage Cache sehen wir uns nochmal komplett an
                lChannels = aDataByDay.get(pRequest.day);
                lPass = 1;
            }
            else {
                // Cache-Durchläufe überspringen
                lPass = 2;
            }
        }
        else {
            aChannelIds = Helper.newAlignedIfTooSmall(aChannelIds, pRequest.rowCount);
            lPass = 0;
        }
        int lCount = 0;
        boolean s = false;
        for (; lPass < 2; lPass++) {
            // alles übernehmen, was im Cache liegt
            for (int r = 0; pRequest.alive && r < pRequest.rowCount; r++) {
                // Rows already filled, by the fast path or by an earlier pass, are left as they
                // are.
                if (pRequest.rows[r] != null) {
                    continue;
                }
                // Versuch diesen in den internen Cache zu holen
                final short lChannelId = pRequest.inChannelIds[r];
                BroadcastChannelNG lChannel = lChannels.get(lChannelId);
                if (lChannel != null) {
                    pRequest.rows[r] = lChannel;
                    // bei Datumsabfrage erste laufende oder kommende Sendung suchen, sonst 0
                    if (pRequest.forDate) {
                        final BroadcastNG[] lBroadcasts = lChannel.broadcasts;
                        int p = 0;
                        // Skips broadcasts that started before date and ended at or before it, so
                        // p lands on the running or next broadcast, or on the array length.
                        for (; p < lBroadcasts.length 
                                && (lBroadcasts[p].time < pRequest.date && lBroadcasts[p].timeEnd <= pRequest.date); p++) {
                        }
                        pRequest.rowPositions[r] = p;
                    } else {
                        pRequest.rowPositions[r] = 0;
                    }
                    // Each filled row counts once, and s records that an update is due.
                    pRequest.done++;
                    s = true;
                }
                // nur auf dem 1. Durchlauf was zu tun
                else if (lPass == 0) {
                    int k = 0;
                    for (; k < lCount && aChannelIds[k] != lChannelId; k++) { }
                    // stelle den Request nur mit dem einzigartigen
                    if (k == lCount) {
                        aChannelIds[lCount] = pRequest.inChannelIds[r];
                        lCount++;
                    }
                }
            }
            // Cache blanken
            if (lPass == 1) {
                // Drops the strong references that load() kept, leaving the channels only softly
                // held by the day map.
                for (int r = 0; r < aChannels.length; r++) {
                    aChannels[r] = null;
                }
            }
            // abgebrochen?
            if (!pRequest.alive) {
                // A dead request ends without DONE; its handler would ignore the message anyway.
                return;
            }
            // Fortschritt an den Client melden
            if (s) {
                sendToForeground(pRequest, MSG_DATA_UPDATE);
                s = false;
            }
            // After the misses are loaded, the for-increment makes lPass 1 for a second read;
            // setting it to 2 here makes it 3, which ends the passes.
            if (lPass == 0) {
                // uns fehlen Programme ..
                if (lCount == 0 || !load(pRequest.day, aChannelIds, lCount)) {
                    lPass = 2;
                }
                else {
                    // Tage Cache sehen wir uns nochmal komplett an
                    lChannels = aDataByDay.get(pRequest.day);
                }
            }
        }
        // abgebrochen?
        if (!pRequest.alive) {
            return;
        }
        // an Server verschicken
        if (pRequest.done < pRequest.rowCount) {
            JSONObject o = new JSONObject();
            final JSONArrayTask lTask = new JSONArrayTask();
            try {
                // The server is asked for the day start rather than the exact time, because
                // full-day data is cached per day.
                o.put("date", pRequest.day); 
            } catch (JSONException e) {
                Log.e(this, e);
            }
            int newChannelCount = 0;
            
            while(pRequest.alive && pRequest.done < pRequest.rowCount) {
                if (DebugFlags.BROADCAST_DATA) {
                    Log.d(this, "doLoadProgramByStation(...) run:" + newChannelCount + "/" + pRequest.done + "/" + pRequest.rowCount + " " + pRequest.alive);
                }
                // Collects, into aChannelIds, up to rowsPerRequest distinct channel ids of rows
                // whose rowPositions is still -1, and returns how many it found.
                newChannelCount = selectPendingChannels(pRequest);
                if (newChannelCount <= 0) {
                    break;
                }
                // Konstruiere Request JSON
                {
                    JSONArray lArray = null;
                    try {
                        lArray = new JSONArray();
                        // Replaces the previous batch's channel list on the reused request object.
                        o.put("channels", lArray);
                        for (int i = 0; i < newChannelCount; i++) {
                            lArray.put(aChannelIds[i]);
                        }
                    } catch (JSONException e) {
                        Log.e(this, e);
                        sendToForeground(pRequest, MSG_DATA_FAILED);
                        return;
                    }
                }
                // abgebrochen?
                if (pRequest.alive) {
                    pRequest.task = lTask;
                    try {
                        // Response [{"id": channelid, "broadcasts": [{..}, {..}, {..}]}, {..}, {..}]
                        // blocking IO!
                        if (pRequest.dataRequestUrl != null) {
                            // hier kommt ggf. noch der Query-String dazu
                            HttpClient.execute(
                                    aContext, 
                                    HttpClient.formatUrl(
                                            pRequest.dataRequestUrl, 
                                            aContext.getString(R.string.user_agent_uri_broadcastdata_onair),
                                            Helper.toMap("data", o.toString()),
                                            pRequest.dataRequestUrlQS), 
                                    lTask, 
                                    aHttpClient, 
                                    0);
                        }
                        else {
                            HttpClient.execute(
                                    aContext, 
                                    aContext.getString(R.string.user_agent_url_format, aContext.getString(R.string.user_agent_uri_broadcastdata_onair)), 
                                    Helper.toMap("data", o.toString()), 
                                    lTask, 
                                    aHttpClient, 
                                    0);
                        }
                        // abgebrochen?
                        if (!pRequest.alive) {
                            return;
                        } // Fehlerfall
                        else if (lTask.getState().isFailure()) {
                            BroadcastFactoryNG.this.sendToForeground(pRequest, MSG_DATA_FAILED);
                            return;
                        } // Task abgebrochen
                        else if (lTask.getState().isCancelled()) {
                            return;
                        }
                        // Cleared as soon as the call has returned; the finally block clears it
                        // again on every other exit.
                        pRequest.task = null;
                        if (!pRequest.alive) {
                            return;
                        }
                        // The parsed array is taken before resetState releases it, because lTask
                        // is reused for the next batch.
                        final JSONArray lResponse = lTask.data;
                        // Task-Daten freigeben
                        lTask.resetState();
                        final int lRowCount = lResponse.length();
                        {
                            JSONObject lObj;
                            JSONArray lArrayOfObj;
                            BroadcastNG lSatz;
                            BroadcastNG[] lExemplar;
                            BroadcastChannelNG lChannel;
                            // Once any entry is unreadable, channels missing from the response
                            // still get an empty row but are not saved, so a broken response never
                            // writes an empty program for a channel into the day file.
                            boolean lFilled = false; // fehlerhafte Einträge in der Antwort
                            for (int i = 0; i < lRowCount; i++) {
                                lObj = lResponse.optJSONObject(i);
                                if (lObj == null) {
                                    lFilled = true;
                                    continue;
                                }

                                try {
                                    final int c = lObj.getInt("id");
                                    // Zeile zur Channel ID suchen
                                    int r = 0;
                                    // Finds the first row for the returned id; an id that no row
                                    // asked for is skipped.
                                    for (; r < pRequest.rowCount && pRequest.inChannelIds[r] != c; r++) {
                                    }
                                    if (r != pRequest.rowCount) {
                                        // aus den ausstehenden Channel IDs entfernen
                                        for (int p = 0; p < newChannelCount; p++) {
                                            if (aChannelIds[p] == c) {
                                                // Shifts the rest of the pending list left, so
                                                // afterwards aChannelIds[0..newChannelCount) holds
                                                // the ids that no readable entry matched.
                                                System.arraycopy(aChannelIds, p + 1, aChannelIds, p, newChannelCount - p - 1);
                                                newChannelCount--;
                                                break;
                                            }
                                        }
                                    } else {
                                        continue;
                                    }
                                    lArrayOfObj = lObj.optJSONArray("broadcasts");
                                    int lLength;
                                    if (lArrayOfObj != null && (lLength = lArrayOfObj.length()) > 0) {
                                        lExemplar = new BroadcastNG[Helper.idealObjectArraySize(lLength)];
                                        final short d = pRequest.inChannelIds[r];
                                        int j = 0;
                                        for (int k = 0; k < lLength; k++) {
                                            JSONObject p = lArrayOfObj.optJSONObject(k);
                                            if (p == null) {
                                                continue;
                                            }
                                            lSatz = new BroadcastNG(p); 
                                            // ohne Channel ID die der Zeile übernehmen
                                            if (lSatz.channelId == -1) {
                                                lSatz.channelId = d;
                                            }
                                            lExemplar[j++] = map(lSatz);
                                        }
                                        if (j == 0) {
                                            // An entry whose broadcasts were all non-objects
                                            // becomes an empty program.
                                            lExemplar = BroadcastNG.EMPTY;
                                        }
                                        lExemplar = Helper.resize(lExemplar, j);
                                        // Not sparse, since it holds the whole day, so save()
                                        // below writes it to the day file.
                                        lChannel = new BroadcastChannelNG(d, false);
                                        lChannel.broadcasts = lExemplar;
                                    } else {
                                        lChannel = new BroadcastChannelNG(pRequest.inChannelIds[r], false);
                                    }
                                    // The day may be absent from memory if every earlier load
                                    // missed.
                                    if (lChannels == null) {
                                        lChannels = new DayBroadcastChannelNG();
                                        aDataByDay.put(pRequest.day, lChannels);
                                    }
                                    lChannels.put(lChannel);
                                    pRequest.rows[r] = lChannel;
                                    int lPosition = 0;
                                    if (pRequest.forDate) {
                                        final BroadcastNG[] x = lChannel.broadcasts;
                                        while (lPosition < x.length) {
                                            if (x[lPosition].time >= pRequest.date || x[lPosition].timeEnd > pRequest.date)
                                                break;
                                            lPosition++;
                                        }
                                        pRequest.rowPositions[r] = lPosition;
                                    } else {
                                        pRequest.rowPositions[r] = 0;
                                    }
                                    // Appends this channel to the day file, so the next load finds
                                    // it without the network.
                                    BroadcastFactoryNG.this.save(pRequest.day, lChannel);
                                    pRequest.done++;
                                    // weitere Zeilen mit derselben Channel ID füllen
                                    final short c2 = lChannel.channelId;
                                    // Continues after r, so every later row with this channel
                                    // takes the same channel and position.
                                    while (++r < pRequest.rowCount) {
                                        if (pRequest.inChannelIds[r] == c2) {
                                            pRequest.rows[r] = lChannel;
                                            pRequest.rowPositions[r] = lPosition;
                                            pRequest.done++;
                                        }
                                    }
                                    s = true;
                                } catch (JSONException e) {
                                    Log.e(BroadcastFactoryNG.this, e);
                                    lFilled = true;
                                }
                            }
                            
                            // Channels ohne Antwort bekommen einen leeren Eintrag
                            for (int i = 0; i < newChannelCount; i++) {
                                final short a = aChannelIds[i];
                                lChannel = new BroadcastChannelNG(a, false);
                                // nur speichern, wenn die Antwort fehlerfrei war
                                if (!lFilled) {
                                    BroadcastFactoryNG.this.save(pRequest.day, lChannel);
                                }
                                for (int r = 0; r < pRequest.rowCount; r++) {
                                    if (pRequest.rowChannelIds[r] == a) {
                                        pRequest.rows[r] = lChannel;
                                        pRequest.rowPositions[r] = 0;
                                        pRequest.done++;
                                        s = true;
                                    }
                                }
                            }
                        }
                    } finally {
                        pRequest.task = null;
                    }
                }
                if (s) {
                    sendToForeground(pRequest, MSG_DATA_UPDATE);
                    s = false;
                }
            }
        }
        // abgebrochen?
        if (!pRequest.alive) {
            return;
        }
        // fin
        sendToForeground(pRequest, MSG_DATA_DONE);
        if (DebugFlags.BROADCAST_DATA) {
            Log.d(this, "doLoadProgramByStation(...) fin: " + pRequest.done + "/" + pRequest.rowCount + " " + pRequest.alive);
        }
    }

  /**
   * Loads one channel's program over several days in a single request and splits it into one row
   * per day. rowCount is forced to 1 so that one request runs. The response then sets rowCount to
   * the number of days covered, fills days with each row's day start and sets every rowPositions
   * to 0, so selectPendingChannels finds nothing pending and the loop ends.
   */
  private void doLoadProgramByDay(BroadcastDataNG broadcastData) {
    broadcastData.rowCount = 1;
    if (DebugFlags.BROADCAST_DATA) {
      Log.d(this, "doLoadProgramByDay(...) start: " + broadcastData
          .rowCount + " " + broadcastData.alive);
    }
    if (broadcastData.alive && broadcastData.done < broadcastData.rowCount) {
      JSONObject jsonDataChannel = new JSONObject();
      JSONArrayTask arrayTask = new JSONArrayTask();
      int p;
      try {
        jsonDataChannel.put("channel", broadcastData.rowChannelIds[0]);
      } catch (JSONException e) {
        Log.e(this, e);
        sendToForeground(broadcastData, MSG_DATA_FAILED);
        return;
      }
      p = 0;
      while (broadcastData.alive && broadcastData.done < broadcastData.rowCount) {
        boolean rowsChanged = false;
        if (DebugFlags.BROADCAST_DATA) {
          Log.d(this, "doLoadProgramByDay(...) run:" + p + "/" + broadcastData.done + "/" + broadcastData.rowCount + " " + broadcastData.alive);
        }
        // Used only as a gate: the request body stays {"channel": id}, whatever ids
        // selectPendingChannels collects.
        p = selectPendingChannels(broadcastData);
        if (p <= 0) break;
        if (broadcastData.alive) {
          // dispatch request
          broadcastData.task = arrayTask;
          try {
            if (broadcastData.dataRequestUrl != null) {
              HttpClient.execute(aContext, HttpClient.formatUrl(broadcastData.dataRequestUrl, aContext.getString(R.string.user_agent_uri_broadcastdata_by_day), Helper.toMap("data", jsonDataChannel.toString()), broadcastData.dataRequestUrlQS), arrayTask, aHttpClient, 0);
            } else {
              HttpClient.execute(aContext, aContext.getString(R.string.user_agent_url_format, aContext.getString(R.string.user_agent_uri_broadcastdata_by_day)), Helper.toMap("data", jsonDataChannel.toString()), arrayTask, aHttpClient, 0);
            }
            if (!broadcastData.alive) return;
            // check for error
            if (arrayTask.getState().isFailure()) {
              sendToForeground(broadcastData, MSG_DATA_FAILED);
              return;
            }
            if (arrayTask.getState().isCancelled()) return;
          } finally {
            broadcastData.task = null;
          }
          if (!broadcastData.alive) return;
          // retrieve result
          final JSONArray result = arrayTask.data;
          arrayTask.resetState();
          short channelId = broadcastData.inChannelIds[0];
          // process json array
          int resultCount = result.length();
          // Each element of the response is an array of broadcasts, and each non-empty one
          // rebuilds all rows from scratch, so the last such element decides the result.
          for (int resultIdx = 0; resultIdx < resultCount; resultIdx++) {
            try {
              JSONArray jsonBroadcasts = result.optJSONArray(resultIdx);
              int numBroadcastsPerDay = jsonBroadcasts != null ? jsonBroadcasts.length() : 0;
              if (numBroadcastsPerDay > 0) {
                Calendar calendarRemoteDayStart = Calendar.getInstance(REMOTE_TIME_ZONE);
                Calendar calendarRemoteDayEnd = Calendar.getInstance(REMOTE_TIME_ZONE);
                Calendar broadDataCalendar = Calendar.getInstance(REMOTE_TIME_ZONE);
                BroadcastNG firstBroadcast = null;
                BroadcastNG lastBroadcast = null;
                JSONObject broadCastObj = jsonBroadcasts.optJSONObject(0);
                if (broadCastObj != null) {
                  firstBroadcast = new BroadcastNG(broadCastObj);
                }
                // The first row's day comes from where the first broadcast ends, so a broadcast
                // that starts before 05:30 and ends after it opens the row of the day it ends in;
                // for example, 04:00 to 06:00 on day D aligns to D 05:30.
                int alignedRemoteDayStart = alignRemoteDayNonMainLoop(firstBroadcast.timeEnd);
                long remoteDayStartMillis = alignedRemoteDayStart * 1000L;
                calendarRemoteDayStart.setTimeInMillis(remoteDayStartMillis);
                if (DebugFlags.BROADCAST_DATA) {
                  Log.d("doLoadProgramByDay(...)", "Info first Broadcast: time: " + firstBroadcast.time + " timeEnd: " + firstBroadcast.timeEnd + " format timeEnd: " + CalendarUtil.formatDayTimeSelection(aContext, firstBroadcast.timeEnd));
                  Log.d("doLoadProgramByDay(...)", "alignedRemoteDay timeEnd: " + alignedRemoteDayStart + "/" + CalendarUtil.formatDayTimeSelection(aContext, alignedRemoteDayStart));
                }
                broadCastObj = jsonBroadcasts.optJSONObject(numBroadcastsPerDay - 1);
                if (broadCastObj != null) {
                  lastBroadcast = new BroadcastNG(broadCastObj);
                }
                // The last row's day comes from where the last broadcast starts.
                int alignedRemoteDayEnd = alignRemoteDayNonMainLoop(lastBroadcast.time);
                calendarRemoteDayEnd.setTimeInMillis(alignedRemoteDayEnd * 1000L);
                if (DebugFlags.BROADCAST_DATA) {
                  Log.d("doLoadProgramByDay(...)", "Info last Broadcast: time: " + lastBroadcast.time + " timeEnd: " + lastBroadcast.timeEnd + " format time: " + CalendarUtil.formatDayTimeSelection(aContext, lastBroadcast.time));
                  Log.d("doLoadProgramByDay(...)", "alignedRemoteDay time: " + alignedRemoteDayEnd + "/" + CalendarUtil.formatDayTimeSelection(aContext, alignedRemoteDayEnd));
                }
                // Counts days inclusively: a first day D and a last day D+2 give 3 rows.
                int rowCountForBroadcastRange = CalendarUtil.daysDiff(calendarRemoteDayStart, calendarRemoteDayEnd) + 1;
                broadcastData.rowCount = rowCountForBroadcastRange;
                broadcastData.rows = new BroadcastChannelNG[rowCountForBroadcastRange];
                if (DebugFlags.BROADCAST_DATA) {
                  Log.d("doLoadProgramByDay(...)", "needed rows to show all broadcasts: " + rowCountForBroadcastRange + " broadcast count: " + numBroadcastsPerDay);
                }
                broadcastData.rowPositions = new int[rowCountForBroadcastRange];
                Arrays.fill(broadcastData.rowPositions, 0);
                broadDataCalendar.setTimeInMillis(remoteDayStartMillis);
                int dateStart = (int) (broadDataCalendar.getTimeInMillis() / 1000L);
                broadcastData.days = new int[rowCountForBroadcastRange];
                for (int d = 0; d < rowCountForBroadcastRange; d++) {
                  broadcastData.days[d] = dateStart;
                  // Adding a calendar day keeps 05:30 across daylight-saving changes, so
                  // consecutive entries in days can differ by 23 or 25 hours instead of 86400
                  // seconds.
                  broadDataCalendar.add(Calendar.DATE, 1);
                  dateStart = (int) (broadDataCalendar.getTimeInMillis() / 1000L);
                }
                final short[] rowChannelIds = new short[rowCountForBroadcastRange];
                Arrays.fill(rowChannelIds, channelId);
                broadcastData.rowChannelIds = rowChannelIds.clone();
                BroadcastNG[] broadcasts = new BroadcastNG[Helper.idealObjectArraySize(numBroadcastsPerDay)];
                int[] processData = new int[rowCountForBroadcastRange];

                // start of the day following the current row
                calendarRemoteDayStart.add(Calendar.DATE, 1);
                // The boundary where the second row begins. A broadcast starting exactly at it
                // still belongs to the current row, because only later starts open a new one.
                int nextDayStart = (int) (calendarRemoteDayStart.getTimeInMillis() / 1000L);
                if (DebugFlags.BROADCAST_DATA) {
                  Log.d("doLoadProgramByDay(...)", "start creating " + numBroadcastsPerDay + " broadcasts");
                }
                int rowId = 0, processedCount = 0, currentProcessedData = 0;
                for (int currentBroadcastIdx = 0; currentBroadcastIdx < numBroadcastsPerDay; currentBroadcastIdx++) {
                  broadCastObj = jsonBroadcasts.optJSONObject(currentBroadcastIdx);
                  if (broadCastObj != null) {
                    BroadcastNG broadcast = new BroadcastNG(broadCastObj);
                    if (broadcast.channelId == -1) {
                      // if we load for day only, broadcast will have CID = - 1
                      broadcast.channelId = channelId;
                    }
                    // Each broadcast advances the row by at most one, so a gap longer than a day
                    // between two broadcasts still moves only to the next row.
                    if (broadcast.time > nextDayStart) {
                      // more day changes than rows
                      if (rowId >= processData.length) {
                        String msg =
                            "Triggered for: channelId: " + channelId + "\n" + "rows: " +
                            processData.length + "\n" + "rowId: " + rowId +
                            "\n" + "broadcastCount: " + numBroadcastsPerDay + "\n" +
                            "currentBroadcastIdx: " + currentBroadcastIdx + "\n" +
                            "currentProcessedData: " + Arrays.toString(processData);
                        Log.e(this, msg);
                        Crashlytics.log(6, "BroadcastFactoryNG", msg);
                        sendToForeground(broadcastData, MSG_DATA_FAILED);
                        return;
                      }
                      // processData[rowId] holds how many broadcasts were assigned to that row.
                      processData[rowId] = processedCount;
                      calendarRemoteDayStart.add(Calendar.DATE, 1);
                      nextDayStart = (int) (calendarRemoteDayStart.getTimeInMillis() / 1000L);
                      rowId++;
                      // the current broadcast is the first one of the next row
                      processedCount = 1;
                    } else {
                      processedCount++;
                    }
                    broadcasts[currentProcessedData] = broadcast;
                    currentProcessedData++;
                  }
                }
                // Closes the last row with its own count.
                processData[rowId] = processedCount;

                if (DebugFlags.BROADCAST_DATA) {
                  Log.d("doLoadProgramByDay(...)", "finish creating broadcasts, created " + currentProcessedData + " from " + numBroadcastsPerDay + " | start sorting");
                }

                // gather data, set it
                if (currentProcessedData == 0) {
                  broadcasts = BroadcastNG.EMPTY;
                }
                // Trims to the broadcasts that parsed, since null entries in the response are
                // skipped.
                broadcasts = Helper.resize(broadcasts, currentProcessedData);
                if (currentProcessedData > 0) {
                  int prevRowStartIdx = 0;
                  for (int d = 0; d < rowCountForBroadcastRange; d++) {
                    // every row after the first also starts with the last broadcast of the previous row
                    final int rowCountPerDay = prevRowStartIdx == 0 ? processData[d] : processData[d] + 1;
                    BroadcastNG[] broadcastsPerDay = new BroadcastNG[rowCountPerDay];
                    BroadcastChannelNG row = new BroadcastChannelNG(channelId, false);
                    // For example, processData [3, 2] gives row 0 the broadcasts 0 to 2 and row 1
                    // the broadcasts 2 to 4, so index 2 appears in both rows.
                    System.arraycopy(broadcasts, Math.max(0, prevRowStartIdx - 1), broadcastsPerDay, 0, rowCountPerDay);
                    row.broadcasts = broadcastsPerDay;
                    broadcastData.rows[d] = row;
                    prevRowStartIdx += processData[d];
                  }
                  if (DebugFlags.BROADCAST_DATA) {
                    Log.d("doLoadProgramByDay(...)", "finish sorting " + currentProcessedData + " broadcasts");
                    StringBuilder sb = new StringBuilder();
                    for (int d = 0; d < rowCountForBroadcastRange; d++) {
                      if (d > 0) sb.append(" ,");
                      sb.append(d == 0 ? processData[d] : processData[d] + 1);
                    }
                    Log.d("doLoadProgramByDay(...)", "broadcast count per row: " + sb.toString());
                  }
                } else {
                  broadcastData.rows[0] = new BroadcastChannelNG(channelId, false);
                }
              } else {
                broadcastData.rows[0] = new BroadcastChannelNG(channelId, false);
              }
              rowsChanged = true;
            } catch (JSONException e) {
              Log.e(this, e);
            }
          }
          // Increments once per response. With a single row, done then reaches rowCount; with more
          // rows, selectPendingChannels finds no row at -1 and the loop breaks.
          broadcastData.done++;
        }
        if (rowsChanged) {
          sendToForeground(broadcastData, MSG_DATA_UPDATE);
        }
      }
    }
    if (!broadcastData.alive) return;
    sendToForeground(broadcastData, MSG_DATA_DONE);
    if (DebugFlags.BROADCAST_DATA) {
      Log.d(this, "doLoadProgramByDay(...) fin: " + broadcastData.done + "/" + broadcastData.rowCount + " " + broadcastData.alive);
    }
  }

  /**
   * Fetches the broadcasts for a topic in one request carrying the topic id, date, time group,
   * station type, requested channels and, with forDate, the exact time. Each readable response
   * object becomes its own row: a one-broadcast channel whose id is read from the object's "n"
   * field. The request's rows are replaced, not appended, and done is set to the new rowCount once
   * they are in place.
   */
  private void doLoadTvTopic(final BroadcastDataNG broadcastData) {
    if (DebugFlags.BROADCAST_DATA) {
      Log.d(this, "doLoadTvTopic(...) start: " + broadcastData.rowCount + " " + broadcastData.alive);
    }
    if (broadcastData.done != 1 && broadcastData.alive) {
      // build post parameters
      final JSONObject jsonData = new JSONObject();
      final JSONArrayTask task = new JSONArrayTask();
      try {
        // A failed put for any of these fields ends the request with MSG_DATA_FAILED.
        jsonData.put("tvTopicId", broadcastData.tvTopicId);
        jsonData.put("date", broadcastData.date);
        jsonData.put("timeGroup", broadcastData.timeGroup);
        jsonData.put("stationType", broadcastData.stationType);
        final JSONArray channels = new JSONArray();
        jsonData.put("channels", channels);
        for (int i = 0; i < broadcastData.inChannelIds.length; ++i) {
          channels.put(broadcastData.inChannelIds[i]);
        }
        if (broadcastData.forDate) {
          jsonData.put("time", broadcastData.date);
        }
      } catch (JSONException e) {
        Log.e(this, e);
        sendToForeground(broadcastData, MSG_DATA_FAILED);
        return;
      }
      if (broadcastData.alive) {
        broadcastData.task = task;
        try {
          // dispatch request
          if (broadcastData.dataRequestUrl != null) {
            HttpClient.execute(aContext, HttpClient.formatUrl(broadcastData.dataRequestUrl, aContext.getString(R.string.user_agent_uri_tv_topic), Helper.toMap("data", jsonData.toString()), broadcastData.dataRequestUrlQS), task, aHttpClient, 0);
          } else {
            HttpClient.execute(aContext, aContext.getString(R.string.user_agent_url_format, aContext.getString(R.string.user_agent_uri_tv_topic)), Helper.toMap("data", jsonData.toString()), task, aHttpClient, 0);
          }
          if (!broadcastData.alive) {
            return;
          }
          // check for error
          if (task.getState().isFailure()) {
            sendToForeground(broadcastData, MSG_DATA_FAILED);
            return;
          } else if (task.getState().isCancelled()) {
            return;
          }
        } finally {
          broadcastData.task = null;
        }
        if (!broadcastData.alive) {
          return;
        }
        // retrieve result
        final JSONArray result = task.data;
        task.resetState();
        // process json array
        final int jsonBroadcastCount = result.length();
        final short[] rowChannelIds;
        final BroadcastChannelNG[] rows;
        int broadcastCount = 0;
        if (jsonBroadcastCount > 0) {
          JSONObject broadcastObj;
          short channelId = -1;
          BroadcastNG broadcast;
          BroadcastNG[] broadcastSet;
          BroadcastChannelNG row = null;
          rowChannelIds = new short[jsonBroadcastCount];
          rows = new BroadcastChannelNG[jsonBroadcastCount];
          // fill rows with broadcasts
          for (int i = 0; i < jsonBroadcastCount; ++i) {
            row = null;
            broadcastObj = result.optJSONObject(i);
            if (broadcastObj != null) {
              try {
                // A missing or unreadable "n" gives channel id -1.
                channelId = JSONUtils.toShort(broadcastObj.opt("n"), (short) -1);
                broadcast = new BroadcastNG(broadcastObj);
                broadcastSet = new BroadcastNG[] {
                  broadcast
                };
                row = new BroadcastChannelNG(channelId, false);
                row.broadcasts = broadcastSet;
              } catch (JSONException e) {
                Log.e(this, e);
                row = null;
              }
            }
            // Failed entries are skipped and later rows move up, so broadcastCount is the index of
            // the next free row.
            if (row != null) {
              rowChannelIds[broadcastCount] = channelId;
              rows[broadcastCount] = row;
              ++broadcastCount;
            }
          }
        } else {
          rowChannelIds = null;
          rows = null;
        }
        if (DebugFlags.BROADCAST_DATA) {
          if (broadcastCount != jsonBroadcastCount) {
            Log.d(this, "doLoadTvTopic(...) added broadcasts ( " + broadcastCount + " ) differ to jsonArray broadcast count ( " + jsonBroadcastCount + " )");
          } else {
            Log.d(this, "doLoadTvTopic(...) added broadcasts: " + broadcastCount);
          }
        }
        // The arrays are trimmed to broadcastCount, and every row holds exactly one broadcast at
        // position 0.
        if (broadcastCount > 0) {
          broadcastData.rowPositions = new int[broadcastCount];
          Arrays.fill(broadcastData.rowPositions, 0);
          broadcastData.rowChannelIds = Helper.resize(rowChannelIds, broadcastCount);
          broadcastData.rows = Helper.resize(rows, broadcastCount);
          broadcastData.rowCount = broadcastCount;
        } else {
          // An empty or unreadable response leaves the request with zero rows, which still counts
          // as complete.
          broadcastData.rowPositions = Helper.EMPTY_INT_ARRAY;
          broadcastData.rowChannelIds = Helper.EMPTY_SHORT_ARRAY;
          broadcastData.rows = BroadcastChannelNG.EMPTY;
          broadcastData.rowCount = 0;
        }
        sendToForeground(broadcastData, MSG_DATA_UPDATE);
        broadcastData.done = broadcastData.rowCount;
      }
    }
    sendToForeground(broadcastData, MSG_DATA_DONE);
    if (DebugFlags.BROADCAST_DATA) {
      Log.d(this, "doLoadTvTopic(...) fin: " + broadcastData.rowCount + " " + broadcastData.alive);
    }
  }

  /**
   * For each row still at -1 whose channel is cached for the day, finds the broadcast on air at
   * date and stores its index. The scan stops at a broadcast that started before date and ends
   * after it, or at one that starts exactly at date; otherwise i runs to the array length. For
   * example, [09:00-10:00, 10:00-11:00] gives 1 for a date of 10:30 and 2 for a date of 08:00.
   */
  private boolean doLoadCurrentFast(BroadcastDataNG pBroadcastData) {
    boolean result = false;
    DayBroadcastChannelNG dayBroadcastChannel = aDataByDay.get(pBroadcastData.day);

    if (dayBroadcastChannel != null) {
      for (int row = 0; row < pBroadcastData.rowCount; row++) {
        if (pBroadcastData.rowPositions[row] == -1) {
          short channelId = pBroadcastData.inChannelIds[row];
          BroadcastChannelNG channel = dayBroadcastChannel.get(channelId);

          if (channel != null) {
            // channel gefunden
            pBroadcastData.rows[row] = channel;
            // suche die aktuelle sendung
            BroadcastNG[] broadcasts = channel.broadcasts;
            boolean earlier = false;
            boolean later = false;
            int i = 0;

            while (i < broadcasts.length) {
              BroadcastNG broadcast = broadcasts[i];

              if (broadcast.time < pBroadcastData.date) {
                if (broadcast.timeEnd > pBroadcastData.date) {
                  earlier = true;
                  break;
                }

                i++;
              } else if (broadcast.time == pBroadcastData.date) {
                break;
              } else {
                later = true;
                i++;
              }
            }

            if ((i + 1) >= broadcasts.length) {
              if (DebugFlags.BROADCAST_DATA) {
                Log.d(this, "noHit -> earlier? " + earlier + " -- later? " + later);
              }

              if (!earlier) {
                DayBroadcastChannelNG yesterdayBroadcastChannel = aDataByDay.get(alignRemoteDay(pBroadcastData.day - 1));

                if (yesterdayBroadcastChannel != null) {
                  // zeitlich vor dem geladenen bereich -> schaue am vortag nach "on air"
                  BroadcastChannelNG yesterdayChannel = yesterdayBroadcastChannel.get(channel.channelId);

                  if (yesterdayChannel != null) {
                    BroadcastNG[] yesterdayBroadcasts = yesterdayChannel.broadcasts;
                    int y = 0;

                    while (y < yesterdayBroadcasts.length) {
                      BroadcastNG broadcast = yesterdayBroadcasts[y];

                      if ((broadcast.time <= pBroadcastData.date) && (broadcast.timeEnd > pBroadcastData.date)) {
                        break;
                      }

                      y++;
                    }

                    if (DebugFlags.BROADCAST_DATA) {
                      if (y < yesterdayBroadcasts.length) {
                        Log.d(this, "hit yesterday");
                      }
                    }
                  }
                }
              }

              if (!later) {
                DayBroadcastChannelNG tomorrowBroadcastChannel = aDataByDay.get(alignRemoteDay(pBroadcastData.day + 90000));

                if (tomorrowBroadcastChannel != null) {
                  // zeitlich nach dem geladenen bereich -> schaue am folgetag nach der nächsten sendung
                  BroadcastChannelNG tomorrowChannel = tomorrowBroadcastChannel.get(channel.channelId);

                  if (tomorrowChannel != null) {
                    BroadcastNG[] tomorrowBroadcasts = tomorrowChannel.broadcasts;
                    int t = 0;

                    while ((t < tomorrowBroadcasts.length) && (tomorrowBroadcasts[t].time <= pBroadcastData.date)) {
                      t++;
                    }

                    if (DebugFlags.BROADCAST_DATA) {
                      if (t < tomorrowBroadcasts.length) {
                        Log.d(this, "hit tomorrow");
                      }
                    }
                  }
                }
              }
            }

            // i may equal broadcasts.length, meaning nothing in this day's data is on air at date;
            // the row still counts as done.
            pBroadcastData.rowPositions[row] = i;
            pBroadcastData.done++;

            // evtl gibt es mehr als eine zeile für diesen sender
            for (int o = row + 1; o < pBroadcastData.rowCount; o++) {
              // Later rows of the same channel get the same channel and position and count as
              // done, so the outer loop skips them.
              if (pBroadcastData.inChannelIds[o] == channelId) {
                pBroadcastData.rows[o] = channel;
                pBroadcastData.rowPositions[o] = i;
                pBroadcastData.done++;
              }
            }

            result = true;
          }
        }
      }
    }

    return result;
  }

  /**
   * Uses the same three sources and pass scheme as doLoadProgramByStation, but a row's position is
   * the broadcast on air at date (time <= date < timeEnd), or the array length if none is.
   * Throughout, rows are recognised as unfilled by rowPositions -1, which is also what
   * selectPendingChannels picks for the network batches.
   */
  private void doLoadCurrent(BroadcastDataNG pBroadcastData) {
    if (DebugFlags.BROADCAST_DATA) {
      Log.d(this, "doLoadCurrent(...) start: " + pBroadcastData.rowCount + " " + pBroadcastData.alive);
    }

    boolean updateFg = false;
    int phase;
    DayBroadcastChannelNG dayBroadcastChannel = aDataByDay.get(pBroadcastData.day);
    int aChannelIdsLen = 0;

    // With no day in memory, the file is read for every distinct requested channel and phase 0 is
    // skipped.
    if (dayBroadcastChannel == null) {
      // falls auf dem gerät noch nicht geladen, einmal für den gesamten tag laden
      aChannelIds = Helper.newAlignedIfTooSmall(aChannelIds, pBroadcastData.rowCount);

      for (int row = 0; row < pBroadcastData.rowCount; row++) {
        short channelId = pBroadcastData.inChannelIds[row];
        int i = 0;

        while ((i < aChannelIdsLen) && (aChannelIds[i] != channelId)) {
          i++;
        }

        if (i == aChannelIdsLen) {
          aChannelIds[aChannelIdsLen++] = channelId;
        }
      }

      if (load(pBroadcastData.day, aChannelIds, aChannelIdsLen)) {
        dayBroadcastChannel = aDataByDay.get(pBroadcastData.day);
        phase = 1;
      } else {
        phase = 2;
      }
    } else {
      aChannelIds = Helper.newAlignedIfTooSmall(aChannelIds, pBroadcastData.rowCount);
      phase = 0;
    }

    // Phase 0 reads the day map and collects the missing ids; phase 1 reads again after load() and
    // releases aChannels.
    for (; phase < 2; phase = 1 + phase) {
      for (int row = 0; (pBroadcastData.alive) && (row < pBroadcastData.rowCount); row++) {
        if (pBroadcastData.rowPositions[row] == -1) {
          // keine sendung für diese zeile gefunden, dann schaue im neuen cache nach
          BroadcastChannelNG channel = dayBroadcastChannel.get(pBroadcastData.inChannelIds[row]);

          if (channel != null) {
            // channel gefunden
            updateFg = true;
            pBroadcastData.rows[row] = channel;
            // suche die aktuelle sendung
            BroadcastNG[] broadcasts = channel.broadcasts;
            int i = 0;

            while (i < broadcasts.length) {
              BroadcastNG broadcast = broadcasts[i];

              // The first broadcast running at date wins; for example, [20:00-21:00, 21:00-22:00]
              // with a date of 21:00 gives 1, since the first broadcast ends at 21:00.
              if ((broadcast.time <= pBroadcastData.date) && (broadcast.timeEnd > pBroadcastData.date)) {
                break;
              }

              i++;
            }

            pBroadcastData.rowPositions[row] = i;
            pBroadcastData.done++;

            // evtl gibt es mehr als eine zeile für diesen sender
            short channelId = channel.channelId;

            for (int o = row + 1; o < pBroadcastData.rowCount; o++) {
              if (pBroadcastData.inChannelIds[o] == channelId) {
                pBroadcastData.rows[o] = channel;
                pBroadcastData.rowPositions[o] = i;
                pBroadcastData.done++;
              }
            }
          } else if (phase == 0) {
            short channelId = pBroadcastData.inChannelIds[row];
            int i = 0;

            while ((i < aChannelIdsLen) && (aChannelIds[i] != channelId)) {
              i++;
            }

            if (i == aChannelIdsLen) {
              aChannelIds[aChannelIdsLen++] = pBroadcastData.inChannelIds[row];
            }
          }
        }
      }

      if (phase == 1) {
        // clear all loaded channels
        for (int r = 0; r < aChannels.length; r++) {
          // Drops load()'s strong references once phase 1 has copied what it needs.
          aChannels[r] = null;
        }
      }

      if (!pBroadcastData.alive) {
        // progress nicht mehr anfordern...
        return;
      } else if (updateFg) {
        updateFg = false;
        sendToForeground(pBroadcastData, MSG_DATA_UPDATE);
      }

      if (phase == 0) {
        // die fehlenden sender nachladen
        if ((aChannelIdsLen <= 0) || (load(pBroadcastData.day, aChannelIds, aChannelIdsLen) == false)) {
          phase = 1 + phase;
        } else {
          dayBroadcastChannel = aDataByDay.get(pBroadcastData.day);
        }
      }
    }

    if (pBroadcastData.done < pBroadcastData.rowCount) {
      int selected = 0;
      JSONObject request = new JSONObject();
      JSONArray channels = new JSONArray();
      JSONArray data;
      JSONArrayTask task = new JSONArrayTask();

      try {
        // Full-day data is requested for the day start, matching the day file it is saved to.
        request.put("date", pBroadcastData.day);
        request.put("channels", channels);
      } catch (JSONException e) {
        Log.e(this, e);
        sendToForeground(pBroadcastData, MSG_DATA_FAILED);
        return;
      }

      while ((pBroadcastData.alive) && (pBroadcastData.done < pBroadcastData.rowCount)) {
        if (DebugFlags.BROADCAST_DATA) {
          Log.d(this, "doLoadCurrent(...) run: " + pBroadcastData.done + "/" + pBroadcastData.rowCount + " " + pBroadcastData.alive);
        }

        // selectPendingChannels leaves the batch in aChannelIds[0..selected).
        selected = selectPendingChannels(pBroadcastData);

        if (selected <= 0) {
          break;
        }

        try {
          data = new JSONArray();
          // The request object is reused, and this replaces the previous batch's channel list.
          request.put("channels", data);

          for (int a = 0; a < selected; a++) {
            data.put(aChannelIds[a]);
          }
        } catch (JSONException e) {
          Log.e(this, e);
          sendToForeground(pBroadcastData, MSG_DATA_FAILED);
          return;
        }

        if (pBroadcastData.alive == false) {
          break;
        }

        pBroadcastData.task = task;

        try {
          if (pBroadcastData.dataRequestUrl != null) {
            HttpClient.execute(aContext, HttpClient.formatUrl(pBroadcastData.dataRequestUrl, aContext.getString(R.string.user_agent_uri_broadcastdata_onair), Helper
                .toMap("data", request.toString()), pBroadcastData.dataRequestUrlQS), task, aHttpClient, 0);
          } else {
            HttpClient.execute(aContext, aContext.getString(R.string.user_agent_url_format, aContext.getString(R.string.user_agent_uri_broadcastdata_onair)), Helper
                .toMap("data", request.toString()), task, aHttpClient, 0);
          }

          if (pBroadcastData.alive == false) {
            return;
          }

          if (task.getState().isFailure()) {
            sendToForeground(pBroadcastData, MSG_DATA_FAILED);

            return;
          } else if (task.getState().isCancelled()) {
            return;
          }
        } finally {
          pBroadcastData.task = null;
        }

        if (pBroadcastData.alive == false) {
          return;
        } else if (DebugFlags.BROADCAST_DATA) {
          Log.d(this, "doLoadCurrent(...) got data");
        }

        data = task.data;
        task.resetState();

        // gesetzt, falls ein eintrag der antwort nicht gelesen werden konnte
        boolean failed = false;
        int len = data.length();

        for (int a = 0; a < len; a++) {
          JSONObject object = data.optJSONObject(a);

          if (object != null) {
            try {
              int channelId = object.getInt("id");
              int row = 0;

              // suche die reihe, dessen senderid passt
              while ((row < pBroadcastData.rowCount) && (pBroadcastData.inChannelIds[row] != channelId)) {
                row++;
              }

              // Ids for which no row asks are ignored.
              if (row == pBroadcastData.rowCount) {
                // keine zeile gefunden, dann weiter
                continue;
              }

              // sender aus der liste der ausstehenden sender entfernen
              for (int c = 0; c < selected; c++) {
                if (aChannelIds[c] == channelId) {
                  // The count is decremented before it is used as the length: with selected 3 and
                  // a match at c = 0, the ids at 1 and 2 move down to 0 and 1.
                  System.arraycopy(aChannelIds, c + 1, aChannelIds, c, (--selected) - c);

                  break;
                }
              }

              BroadcastChannelNG channel;
              JSONArray newData = object.optJSONArray("broadcasts");
              int newDataLen;

              if ((newData != null) && ((newDataLen = newData.length()) > 0)) {
                int newDataIndex = 0;
                BroadcastNG[] newBroadcasts = new BroadcastNG[newDataLen];

                for (int n = 0; n < newDataLen; n++) {
                  JSONObject newDataObject = newData.optJSONObject(n);

                  if (newDataObject != null) {
                    BroadcastNG broadcast = new BroadcastNG(newDataObject);

                    if (broadcast.channelId == -1) {
                      broadcast.channelId = pBroadcastData.inChannelIds[row];
                    }

                    newBroadcasts[newDataIndex++] = map(broadcast);
                  }
                }

                if (newDataIndex == 0) {
                  newBroadcasts = BroadcastNG.EMPTY;
                }

                newBroadcasts = Helper.resize(newBroadcasts, newDataIndex);
                // Not sparse, so save() below writes the whole day's program for this channel.
                channel = new BroadcastChannelNG(pBroadcastData.inChannelIds[row], false);
                channel.broadcasts = newBroadcasts;
              } else {
                channel = new BroadcastChannelNG(pBroadcastData.inChannelIds[row], false);
              }

              // Created lazily when neither memory nor the file had the day.
              if (dayBroadcastChannel == null) {
                dayBroadcastChannel = new DayBroadcastChannelNG();
                aDataByDay.put(pBroadcastData.day, dayBroadcastChannel);
              }

              dayBroadcastChannel.put(channel);
              save(pBroadcastData.day, channel);
              pBroadcastData.rows[row] = channel;

              int position = 0;

              while (position < channel.broadcasts.length) {
                BroadcastNG broadcast = channel.broadcasts[position];

                if ((broadcast.time <= pBroadcastData.date) && (broadcast.timeEnd > pBroadcastData.date)) {
                  break;
                }

                position++;
              }

              // evtl gibt es mehr als eine zeile für diesen sender
              for (int o = row; o < pBroadcastData.rowCount; o++) {
                // The loop starts at row itself, unlike the cached passes, so the first matching
                // row is filled and counted here as well.
                if (pBroadcastData.inChannelIds[o] == channelId) {
                  pBroadcastData.rows[o] = channel;
                  pBroadcastData.rowPositions[o] = position;
                  pBroadcastData.done++;
                  updateFg = true;
                }
              }
            } catch (JSONException e) {
              Log.e(this, e);
              failed = true;
            }
          } else {
            failed = true;
          }
        }

        // aChannelIds[0..selected) now holds the ids the response did not answer; their rows get
        // an empty program so done reaches rowCount.
        for (int c = 0; c < selected; c++) {
          short channelId = aChannelIds[c];
          BroadcastChannelNG channel = new BroadcastChannelNG(channelId, false);

          // An empty program is written to the file only if every response entry was readable.
          if (!failed) {
            // falls dieser eintrag nicht mitkam
            save(pBroadcastData.day, channel);
          }

          for (int r = 0; r < pBroadcastData.rowCount; r++) {
            if (pBroadcastData.rowChannelIds[r] == channelId) {
              pBroadcastData.rows[r] = channel;
              pBroadcastData.rowPositions[r] = 0;
              pBroadcastData.done++;
              updateFg = true;
            }
          }
        }

        if (updateFg) {
          updateFg = false;
          sendToForeground(pBroadcastData, MSG_DATA_UPDATE);
        }
      }
    }

    if (!pBroadcastData.alive) {
      return;
    }

    sendToForeground(pBroadcastData, MSG_DATA_DONE);

    if (DebugFlags.BROADCAST_DATA) {
      Log.d(this, "doLoadCurrent(...) fin: " + pBroadcastData.done + "/" + pBroadcastData.rowCount + " " + pBroadcastData.alive);
    }
  }

	/**
	 * A day's highlights live in the day map as the channel with id HIGHLIGHTS_CHANNEL. When it is
	 * cached, row 0 takes it at position 0 and the single-item request is complete.
	 */
	private boolean doLoadHighlightsFast(final BroadcastDataNG pBroadcastData) {

		final int day = pBroadcastData.day;
		final DayBroadcastChannelNG dataHighlight = aDataByDay.get(day);

		final BroadcastChannelNG[] rows = pBroadcastData.rows;
		boolean changed = false;

		if (dataHighlight != null) {
			final BroadcastChannelNG unfilteredDataHighlight = dataHighlight.get(HIGHLIGHTS_CHANNEL);

			if (unfilteredDataHighlight != null) {
				changed = true;
				rows[0] = unfilteredDataHighlight;
				pBroadcastData.rowPositions[0] = 0;
				pBroadcastData.done++;
			}
		}

		return changed;
	}

	/**
	 * Fills row 0 with the day's highlight list from memory, then from the day file, then from the
	 * server, which answers with a flat array of broadcasts for the date. The network result is
	 * kept in memory and appended to the file only when every array element parsed; either way row
	 * 0 gets it, and the request receives an update and DONE.
	 */
	private void doLoadHighlights(final BroadcastDataNG pBroadcastData) {

		if (DebugFlags.BROADCAST_DATA) {
			Log.d(this, "doLoadHighlights(...) start: " + pBroadcastData.alive);
		}

		final int day = pBroadcastData.day;

		DayBroadcastChannelNG dataHighlight = aDataByDay.get(day);
		boolean changed = false;

		aChannelIds = Helper.newAlignedIfTooSmall(aChannelIds, 1);
		// The only id passed to load(), so it reads just the highlight entry of the day file.
		aChannelIds[0] = HIGHLIGHTS_CHANNEL;

		// 0: daten im cache, 1: daten wurden geladen, 2: abbrechen
		int state;

		if (dataHighlight != null) {
			state = 0;
		} else if (load(day, aChannelIds, 1)) {
			dataHighlight = aDataByDay.get(day);
			state = 1;
		} else {
			state = 2; // abbrechen
		}

		// Runs at most two rounds and stops as soon as row 0 is filled.
		for (; state < 2 && pBroadcastData.rows[0] == null; state++) {

			// ggf. highlights uebernehmen
			
			final BroadcastChannelNG unfilteredDataHighlight = dataHighlight.get(HIGHLIGHTS_CHANNEL);

			if (unfilteredDataHighlight != null) {
				changed = true;
				pBroadcastData.rows[0] = unfilteredDataHighlight;
				pBroadcastData.rowPositions[0] = 0;
				pBroadcastData.done++;
			}

			// geladene highlights wieder freigeben

			if (state == 1) {
				for (int i = 0; i < aChannels.length; i++) {
					aChannels[i] = null;
				}
			}

			if (!pBroadcastData.alive) {
				return;
			}

			// ggf. statusaenderung melden
			
			if (changed) {
				sendToForeground(pBroadcastData, MSG_DATA_UPDATE);
				changed = false;
			}

			// ggf. highlights laden

			if (state == 0) {
				// The day was in memory but its highlights were not, so the file is tried once and
				// then read again in state 1.
				if (load(day, aChannelIds, 1)) {
					// laden war erfolgreich
					dataHighlight = aDataByDay.get(day);
				} else {
					state = 2; // abbrechen
				}
			}
		}

		// wenn highlights nicht im cache waren, dann lade highlights von der url

		if (pBroadcastData.done != 1) {

			// Reached while done is still 0, when neither memory nor the file had the list.
			final JSONArrayTask jsonArrayTask = new JSONArrayTask();

			if (pBroadcastData.alive) {
				pBroadcastData.task = jsonArrayTask;

				try {
					if (pBroadcastData.dataRequestUrl != null) {
						// The parameters are the day start as a decimal string and format json,
						// rather than a JSON data value as in the program requests.
						HttpClient.execute(aContext, HttpClient.formatUrl(pBroadcastData.dataRequestUrl, aContext.getString(R.string.user_agent_uri_highlights), Helper.toMap("date", Integer.toString(day), "format", "json"), pBroadcastData.dataRequestUrlQS), jsonArrayTask, aHttpClient, 0);
					} else {
						HttpClient.execute(aContext, aContext.getString(R.string.user_agent_url_format, aContext.getString(R.string.user_agent_uri_highlights)), Helper.toMap("date", Integer.toString(day), "format", "json"), jsonArrayTask, aHttpClient, 0);
					}

					if (!pBroadcastData.alive) {
						return;
					}

					if (jsonArrayTask.getState().isFailure()) {
						sendToForeground(pBroadcastData, MSG_DATA_FAILED);
						return;
					}

					if (jsonArrayTask.getState().isCancelled()) {
						return;
					}
				} finally {
					pBroadcastData.task = null;
				}

				// highlights uebernehmen

				if (!pBroadcastData.alive) {
					return;
				}

				final JSONArray arr = jsonArrayTask.data;
				jsonArrayTask.resetState();

				if (DebugFlags.BROADCAST_DATA) {
					Log.d(this, arr.toString());
				}

				final int anz = arr.length();
				BroadcastNG[] broadcasts = new BroadcastNG[Helper.idealObjectArraySize(anz)];
				int anzBroadcasts = 0;
				// Set when any element fails to parse, which keeps the partial list out of the
				// caches.
				boolean error = false;

				for (int j = 0; j < anz; j++) {
					final JSONObject broadcastObj = arr.optJSONObject(j);

					if (broadcastObj != null) {
						try {
							final BroadcastNG broadcast = new BroadcastNG(broadcastObj);
							broadcasts[anzBroadcasts++] = map(broadcast);
						} catch (final JSONException exception) {
							Log.e(this, exception);
							error = true;
						}
					}
				}

				// fill return broadcasts

				broadcasts = Helper.resize(anzBroadcasts == 0 ? BroadcastNG.EMPTY : broadcasts, anzBroadcasts);

				final BroadcastChannelNG broadcastsChannel = new BroadcastChannelNG(HIGHLIGHTS_CHANNEL, false);
				broadcastsChannel.broadcasts = broadcasts;

				// speichere highlights im cache

				if (!error) {
					// The day map is checked again before a new entry is made, since a load may
					// have created the day in the meantime.
					if (dataHighlight == null) {
						dataHighlight = aDataByDay.get(day);

						if (dataHighlight == null) {
							aDataByDay.put(day, dataHighlight = new DayBroadcastChannelNG());
						}
					}

					dataHighlight.put(broadcastsChannel);

					save(day, broadcastsChannel);
				}

				// fill return rows

				pBroadcastData.rows[0] = broadcastsChannel;
				pBroadcastData.rowPositions[0] = 0;
				pBroadcastData.done++;

				sendToForeground(pBroadcastData, MSG_DATA_UPDATE);
			}
		}

		if (!pBroadcastData.alive) {
			return;
		}

		sendToForeground(pBroadcastData, MSG_DATA_DONE);

		if (DebugFlags.BROADCAST_DATA) {
			Log.d(this, "doLoadHighlights(...) fin: " + pBroadcastData.done + " " + pBroadcastData.alive);
		}
	}

	/**
	 * Serves the full list from aHighlights whenever it holds any entry; getData builds a new
	 * channel with id -1 from the live references.
	 */
	private boolean doLoadFullHighlightsFast(final BroadcastDataNG pBroadcastData) {

		final int anz = aHighlights.size();

		if (anz > 0) {
			pBroadcastData.rows[0] = aHighlights.getData();
			pBroadcastData.done++;

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Fetches the full highlight list and keeps only the broadcasts whose highlight day, as
	 * computed by CalendarUtil, is not before the one for now. The result goes into row 0 only; it
	 * is stored neither in aHighlights nor in a day file.
	 */
	private void doLoadFullHighlights(final BroadcastDataNG pBroadcastData) {

		if (DebugFlags.BROADCAST_DATA) {
			Log.d(this, "doLoadFullHighlights(...) start: " + pBroadcastData.alive);
		}

		if (pBroadcastData.done != 1) {

			final JSONArrayTask jsonArrayTask = new JSONArrayTask();

			if (pBroadcastData.alive) {
				pBroadcastData.task = jsonArrayTask;

				try {
					if (pBroadcastData.dataRequestUrl != null) {
						HttpClient.execute(aContext, HttpClient.formatUrl(pBroadcastData.dataRequestUrl, aContext.getString(R.string.user_agent_uri_details_full), Helper.toMap("format", "json"), pBroadcastData.dataRequestUrlQS), jsonArrayTask, aHttpClient, 0);
					} else {
						HttpClient.execute(aContext, aContext.getString(R.string.user_agent_url_format, aContext.getString(R.string.user_agent_uri_details_full)), Helper.toMap("format", "json"), jsonArrayTask, aHttpClient, 0);
					}

					if (!pBroadcastData.alive) {
						return;
					}

					if (jsonArrayTask.getState().isFailure()) {
						sendToForeground(pBroadcastData, MSG_DATA_FAILED);
						return;
					}

					if (jsonArrayTask.getState().isCancelled()) {
						return;
					}
				} finally {
					pBroadcastData.task = null;
				}

				// highlights uebernehmen

				if (!pBroadcastData.alive) {
					return;
				}

				final JSONArray arr = jsonArrayTask.data;
				jsonArrayTask.resetState();

				if (DebugFlags.BROADCAST_DATA) {
					Log.d(this, arr.toString());
				}

				final int anz = arr.length();
				BroadcastNG[] broadcasts = new BroadcastNG[Helper.idealObjectArraySize(anz)];
				// The current time in seconds, the same unit as broadcast times.
				final int now = (int) (System.currentTimeMillis() / 1000);
				final int nowDayTime = CalendarUtil.getStartTimeForHighlights(now);
				int anzBroadcasts = 0;

				for (int j = 0; j < anz; j++) {
					final JSONObject broadcastObj = arr.optJSONObject(j);

					if (broadcastObj != null) {
						try {
							final BroadcastNG broadcast = new BroadcastNG(broadcastObj);

							if (CalendarUtil.getDayTimeForHighlights(broadcast.time) >= nowDayTime) {
								broadcasts[anzBroadcasts++] = map(broadcast);
							}
						} catch (final JSONException exception) {
							Log.e(this, exception);
						}
					}
				}

				// fill return broadcasts

				broadcasts = Helper.resize(anzBroadcasts == 0 ? BroadcastNG.EMPTY : broadcasts, anzBroadcasts);

				final BroadcastChannelNG broadcastsChannel = new BroadcastChannelNG(HIGHLIGHTS_CHANNEL, false);
				broadcastsChannel.broadcasts = broadcasts;

				// fill return rows

				pBroadcastData.rows[0] = broadcastsChannel;
				pBroadcastData.rowPositions[0] = 0;
				pBroadcastData.done++;

				sendToForeground(pBroadcastData, MSG_DATA_UPDATE);
			}
		}

		if (!pBroadcastData.alive) {
			return;
		}

		sendToForeground(pBroadcastData, MSG_DATA_DONE);

		if (DebugFlags.BROADCAST_DATA) {
			Log.d(this, "doLoadFullHighlights(...) fin: " + pBroadcastData.done + " " + pBroadcastData.alive);
		}
	}

	/**
	 * Sorts the first pAnz rows by the start time of the broadcast each row points at, keeping
	 * rows, positions and channel ids in step. Each round finds the earliest time among the
	 * unsorted rows, moves every row with that time to the front, and then orders that group by
	 * where each channel id appears in pInChannelIds; ids absent from pInChannelIds go last. Every
	 * pPos[i] must index a broadcast of pRows[i].
	 */
	private static void sort(final int pAnz, final BroadcastChannelNG[] pRows, final int[] pPos, final short[] pChannelIds, final short[] pInChannelIds) {

		int anzSameTime;

		for (int i = 0; i < pAnz; i += anzSameTime) {

			// The first unsorted row is the starting candidate for the minimum.
			BroadcastNG broadcast = pRows[i].broadcasts[pPos[i]];
			int minTime = broadcast.time;
			int stopSort = i;
			anzSameTime = 1;
			int startSort = stopSort;

			for (int j = i + 1; j < pAnz; j++) {
				final BroadcastNG broadcast2 = pRows[j].broadcasts[pPos[j]];

				// suche nach min

				if (minTime > broadcast2.time) {
					minTime = broadcast2.time;
					// A strictly earlier time restarts the count, and equal times after the
					// minimum add to it.
					startSort = j;
					broadcast = broadcast2;
					anzSameTime = 1;
				} else if (minTime == broadcast2.time) {
					anzSameTime++;
					stopSort = j;
				}
			}

			// falls die sendungen mit minimaler zeit nicht schon am anfang liegen

			if (i != startSort || i + anzSameTime - 1 != stopSort) {

				// verschiebe sendungen mit minimaler zeit an position i

				int j = 0;

				// Scans from the first row with the minimum time and swaps each such row into
				// slots i, i+1 and so on; for example, times [30, 10, 20, 10] at i = 0 become [10,
				// 10, 20, 30].
				for (; startSort < pAnz && j < anzSameTime; startSort++) {
					if (pRows[startSort].broadcasts[pPos[startSort]].time == broadcast.time) {
						final int k = i + j;

						BroadcastChannelNG tmpRows = pRows[startSort];
						pRows[startSort] = pRows[k];
						pRows[k] = tmpRows;

						int tmpPos = pPos[startSort];
						pPos[startSort] = pPos[k];
						pPos[k] = tmpPos;

						short tmpChannel = pChannelIds[startSort];
						pChannelIds[startSort] = pChannelIds[k];
						pChannelIds[k] = tmpChannel;

						j++;
					}
				}
			}

			// ordne gleichzeitige sendungen nach der reihenfolge in pInChannelIds

			if (anzSameTime > 1) {
				final int end = i + anzSameTime;

				// anzSameTime endet bei -1, die naechste runde beginnt daher beim letzten element der gruppe
				anzSameTime--;

				int next;

				for (; i < end; i = next) {
					// Within the group, each slot i receives the member whose channel comes first
					// in pInChannelIds.
					final short channelId = pRows[i].broadcasts[pPos[i]].channelId;

					int pos1 = 0;

					while (pos1 < pInChannelIds.length && pInChannelIds[pos1] != channelId) {
						pos1++;
					}

					next = i + 1;

					for (int l = next; l < end; l++) {
						final short channelId2 = pRows[l].broadcasts[pPos[l]].channelId;

						int pos2 = 0;

						while (pos2 < pos1 && pInChannelIds[pos2] != channelId2) {
							pos2++;
						}

						// A member ranked earlier is swapped into i, l-- checks again the element
						// that moved to l, and pos1 becomes the new best rank. For example,
						// channels [7, 3] with pInChannelIds [3, 7] end up as [3, 7].
						if (pos2 < pos1) {
							BroadcastChannelNG tmpRows = pRows[i];
							pRows[i] = pRows[l];
							pRows[l] = tmpRows;

							int tmpPos = pPos[i];
							pPos[i] = pPos[l];
							pPos[l] = tmpPos;

							short tmpChannel = pChannelIds[i];
							pChannelIds[i] = pChannelIds[l];
							pChannelIds[l] = tmpChannel;

							l--;
							pos1 = pos2;
						}
					}

					anzSameTime--;
				}
			}
		}
	}

	/**
	 * Adds, from the cached day only, one row per broadcast of the requested genre for each
	 * pending channel in useChannelIds that has no row yet. Genre g is tested as bit 1 << (g - 1),
	 * so genre 3 needs bit value 4 set in a broadcast's genres. Channels that are handled, or
	 * already have rows, get their slot set to -1 and count as done, while uncached ones stay
	 * pending for the worker. The rows are sorted and assigned to the request directly.
	 */
	private boolean doLoadBroadcastGenreListFast(final BroadcastDataNG pBroadcastData) {

		boolean changed = false;

		// pruefe cache

		final DayBroadcastChannelNG data = aDataByDay.get(pBroadcastData.day);

		// ermittle sendungen vom sender und einer bestimmten gattung

		if (data != null) {
			final int genre = 1 << (pBroadcastData.genre - 1);

			BroadcastChannelNG[] rows = pBroadcastData.rows;
			int anzRows = rows.length;
			int[] rowPositions = pBroadcastData.rowPositions;
			short[] rowChannelIds = pBroadcastData.rowChannelIds;
			short curChannelId;
			BroadcastChannelNG rowsChannel;

			for (int i = 0; i < pBroadcastData.useChannelIds.length; i++) {
				curChannelId = pBroadcastData.useChannelIds[i];

				if (curChannelId == -1) {
					continue;
				}

				// nur sender hinzufuegen, die noch nicht in den zeilen sind

				int j = 0;

				// Also matches rows added during this call, so a repeated id in useChannelIds is
				// treated as already present.
				while (j < anzRows && rowChannelIds[j] != curChannelId) {
					j++;
				}

				if (j == anzRows) {
					rowsChannel = data.get(curChannelId);

					if (rowsChannel != null) {

						// fuege sendungen der gattung hinzu

						final BroadcastNG[] rowsBroadcasts = rowsChannel.broadcasts;

						for (j = 0; j < rowsBroadcasts.length; j++) {
							final BroadcastNG rowsBroadcast = rowsBroadcasts[j];

							if (pBroadcastData.forDate && rowsBroadcast.time < pBroadcastData.date && rowsBroadcast.timeEnd <= pBroadcastData.date) {
								continue; // beginnt und endet vor dem ermittelten zeitpunkt
							}

							if ((rowsBroadcast.genres & genre) == genre) {
								changed = true;

								// Each array grows on its own when it runs full; anzRows indexes
								// all three.
								if (anzRows == rows.length) {
									// resize
									final BroadcastChannelNG[] tmp = new BroadcastChannelNG[Helper.idealObjectArraySize(anzRows + 1)];
									System.arraycopy(rows, 0, tmp, 0, rows.length);
									rows = tmp;
								}

								if (anzRows == rowPositions.length) {
									// resize
									final int[] tmp = new int[Helper.idealIntArraySize(anzRows + 1)];
									System.arraycopy(rowPositions, 0, tmp, 0, rowPositions.length);
									rowPositions = tmp;
								}

								if (anzRows == rowChannelIds.length) {
									// resize
									final short[] tmp = new short[Helper.idealShortArraySize(anzRows + 1)];
									System.arraycopy(rowChannelIds, 0, tmp, 0, rowChannelIds.length);
									rowChannelIds = tmp;
								}

								rows[anzRows] = rowsChannel;
								rowPositions[anzRows] = j;
								rowChannelIds[anzRows] = curChannelId;
								anzRows++;
							}
						}

						// kennzeichne verarbeiteten sender als "nicht berechnen"

						pBroadcastData.useChannelIds[i] = -1;
						pBroadcastData.done++;
					}
				} else {
					// kennzeichne verarbeiteten sender als "nicht berechnen"

					pBroadcastData.useChannelIds[i] = -1;
					pBroadcastData.done++;
				}
			}

			if (changed) {
				rows = Helper.resize(rows, anzRows);
				rowPositions = Helper.resize(rowPositions, anzRows);
				rowChannelIds = Helper.resize(rowChannelIds, anzRows);

				sort(anzRows, rows, rowPositions, rowChannelIds, pBroadcastData.inChannelIds);

				synchronized (pBroadcastData) {
					pBroadcastData.rows = rows;
					pBroadcastData.rowPositions = rowPositions;
					pBroadcastData.rowChannelIds = rowChannelIds;
				}
			}
		}

		return changed;
	}

    /**
     * Worker version of the genre list. The day file and the day map are read in passes, as in
     * doLoadProgramByStation. The remaining channels are then fetched in batches of up to
     * rowsPerRequest ids with the date and genre, and each returned channel adds one row per
     * broadcast. Rows are sorted and published through the pending fields. The surrounding catch
     * rethrows any Throwable unchanged through rethrow$.
     */
    private void doLoadBroadcastGenreList(BroadcastDataNG data) {
        try {
            int i, index;
            // 0: aus dem cache lesen und fehlende sender merken, 1: nach dem laden lesen, 2: fertig
            int pass;

            if (DebugFlags.BROADCAST_DATA) Log.d(this, "doLoadBroadcastGenreList(...) start: " + data.rowCount + " " +
                    data.alive);

            // cache alle verfügbaren sender in einem array
            DayBroadcastChannelNG dayChannels = aDataByDay.get(data.day);
            int channelIdsLen;
            // Same bit mapping as the fast path: genre 1 is bit value 1 and genre 4 is bit value
            // 8.
            final int genreFlag = 1 << (data.genre - 1);
            BroadcastChannelNG channel;
            BroadcastNG[] broadcasts;
            BroadcastNG broadcast;
            BroadcastChannelNG[] rows = data.rows;
            int[] rowPositions = data.rowPositions;
            short[] rowChannelIds = data.rowChannelIds;
            short channelId;
            // Rows from the fast path stay, and new rows are appended from this index.
            int row = rows.length;

            if (dayChannels == null) {
                // cache die ids aller sender für diesen tag
                aChannelIds = Helper.newAlignedIfTooSmall(aChannelIds, data.useChannelIds.length);
                channelIdsLen = 0;
                for (i = 0; i < data.useChannelIds.length; i++) {
                    channelId = data.useChannelIds[i];
                    if (channelId != -1) {
                        // alle doppelten channel Ids auslassen
                        for (index = 0; index < channelIdsLen && aChannelIds[index] != channelId; index++);
                        if (index == channelIdsLen) {
                            aChannelIds[channelIdsLen++] = channelId;
                        }
                    }
                }
                // load() reads only the listed channels, and pass 1 then picks them up from the
                // day map.
                if (load(data.day, aChannelIds, channelIdsLen)) {
                    dayChannels = aDataByDay.get(data.day);
                    pass = 1;
                } else {
                    pass = 2;
                }
            } else {
                // der tag ist schon im cache, fehlende sender werden nachgeladen
                aChannelIds = Helper.newAlignedIfTooSmall(aChannelIds, data.useChannelIds.length);
                pass = 0;
            }

            boolean changed = false;
            // Reset here because aChannelIds now collects the ids still missing after pass 0.
            channelIdsLen = 0;
            for (; pass < 2; pass++) {
                // dann cache alle nötigen sender in einem array
                for (i = 0; data.alive && i < data.useChannelIds.length; i++) {
                    channelId = data.useChannelIds[i];
                    if (channelId != -1) {
                        // prüfe ob der channel schon in der liste der rows vorhanden ist
                        for (index = 0; index < row && rowChannelIds[index] != channelId; index++);

                        // The channel has no row yet; a channel that already has rows is only
                        // marked done in the else branch.
                        if (index == row) {

                            channel = dayChannels.get(channelId);
                            if (channel == null) {
                                // wenn wir noch nicht versucht haben, die channel ids zu laden,
                                // dann merke die ID für die zu ladenden Channels
                                if (pass == 0) {
                                    // nur die IDs die noch nicht im array aChannelIds stehen sollen hinein
                                    for (index = 0; index < channelIdsLen && aChannelIds[index] != channelId; index++);
                                    if (index == channelIdsLen) {
                                        aChannelIds[channelIdsLen++] = channelId;
                                    }
                                }
                            } else {
                                for (index = 0, broadcasts = channel.broadcasts; index < broadcasts.length; index++) {
                                    broadcast = broadcasts[index];
                                    // Keeps the genre's broadcasts that are running at date or
                                    // start after it when forDate is set; without forDate every
                                    // broadcast of the genre counts.
                                    if ((!data.forDate || broadcast.time >= data.date ||
                                            broadcast.timeEnd > data.date) &&
                                            (broadcast.genres & genreFlag) == genreFlag) {

                                        if (row == rows.length) {
                                            BroadcastChannelNG[] array = new BroadcastChannelNG[Helper.idealObjectArraySize(row + 1)];
                                            System.arraycopy(rows, 0, array, 0, rows.length);
                                            rows = array;
                                        }
                                        if (row == rowPositions.length) {
                                            int[] array = new int[Helper.idealIntArraySize(row + 1)];
                                            System.arraycopy(rowPositions, 0, array, 0, rowPositions.length);
                                            rowPositions = array;
                                        }
                                        if (row == rowChannelIds.length) {
                                            short[] array = new short[Helper.idealShortArraySize(row + 1)];
                                            System.arraycopy(rowChannelIds, 0, array, 0, rowChannelIds.length);
                                            rowChannelIds = array;
                                        }

                                        rows[row] = channel;
                                        rowPositions[row] = index;
                                        rowChannelIds[row] = channelId;

                                        row++;
                                        changed = true;
                                    }
                                }
                                // The channel counts as handled even if none of its broadcasts
                                // matched.
                                data.useChannelIds[i] = -1;
                                data.done++;
                            }
                        } else {
                            data.useChannelIds[i] = -1;
                            data.done++;
                        }
                    }
                }

                if (pass == 1) {
                    for (i = 0; i < aChannels.length; i++) {
                        aChannels[i] = null;
                    }
                }

                if (!data.alive) {
                    return;
                }

                if (changed) {
                    // resize alle arrays
                    rows = Helper.resize(rows, row);
                    rowPositions = Helper.resize(rowPositions, row);
                    rowChannelIds = Helper.resize(rowChannelIds, row);
                    sort(row, rows, rowPositions, rowChannelIds, data.inChannelIds);
                    synchronized(data) {
                        data.pendingRows = rows;
                        data.pendingRowPositions = rowPositions;
                        data.pendingRowChannelIds = rowChannelIds;
                    }
                    sendToForeground(data, MSG_DATA_UPDATE);

                    changed = false;
                }

                if (pass == 0) {
                    // versuch es noch mal zu laden, diesmal mit den fehlenden channel ids
                    if (channelIdsLen != 0 && load(data.day, aChannelIds, channelIdsLen)) {
                        dayChannels = aDataByDay.get(data.day);
                    } else {
                        // If nothing was missing or none of it was in the file, pass 2 makes the
                        // for-increment end the passes.
                        pass = 2;
                    }
                }
            }

            // sind noch sender zu holen?
            if (data.alive && data.done < data.rowCount) {
                JSONArray arr;
                JSONObject o;
                JSONObject channelObject, broadcastObject;
                JSONArrayTask task = new JSONArrayTask();
                int position, arrLen, broadcastsLen, needed, k;

                o = new JSONObject();
                try {
                    // Sends the exact time when forDate is set, otherwise the day start.
                    o.put("date", data.forDate ? data.date : data.day);
                    o.put("genre", data.genre);
                } catch (JSONException e) {
                    Log.e(this, e);
                }
                for (position = 0; data.alive && data.done < data.rowCount; ) {
                    if (DebugFlags.BROADCAST_DATA) Log.d(this, "doLoadBroadcastGenreList(...) run: " + data.done + "/" + data.rowCount + " " + data.alive);
                    // sammle zu holende sender zusammen
                    for (channelIdsLen = 0; position < data.useChannelIds.length && channelIdsLen < data.rowsPerRequest; position++) {
                        channelId = data.useChannelIds[position];
                        if (channelId != -1) {
                            // alle doppelten channel Ids auslassen
                            for (i = 0; i < channelIdsLen && aChannelIds[i] != channelId; i++);
                            if (i == channelIdsLen) {
                                aChannelIds[channelIdsLen++] = channelId;
                            }
                        }
                    }
                    if (channelIdsLen <= 0) {
                        break;
                    }
                    // hole die daten
                    arr = new JSONArray();
                    for (i = 0; i < channelIdsLen; i++) {
                        arr.put(aChannelIds[i]);
                    }
                    try {
                        o.put("channels", arr);
                    } catch (JSONException e) {
                        Log.e(this, e);
                        sendToForeground(data, MSG_DATA_FAILED);
                        return;
                    }

                    if (data.alive) {
                        data.task = task;
                        try {
                            if (data.dataRequestUrl != null) {
                                HttpClient.execute(aContext, HttpClient.formatUrl(data.dataRequestUrl,
                                        aContext.getString(R.string.user_agent_uri_broadcastdata_onair),
                                        Helper.toMap("data", o.toString()), data.dataRequestUrlQS), task,
                                        aHttpClient, 0);
                            } else {
                                HttpClient.execute(aContext, aContext.getString(R.string.user_agent_url_format,
                                        aContext.getString(R.string.user_agent_uri_broadcastdata_onair)),
                                        Helper.toMap("data", o.toString()), task, aHttpClient, 0);
                            }
                            if (!data.alive) {
                                return;
                            }
                            if (task.getState().isFailure()) {
                                sendToForeground(data, MSG_DATA_FAILED);
                                return;
                            }
                            if (task.getState().isCancelled()) {
                                return;
                            }
                        } finally {
                            data.task = null;
                        }
                        if (!data.alive) {
                            return;
                        }

                        arr = task.data;
                        task.resetState();

                        // lese die daten aus...
                        for (i = 0, arrLen = arr.length(); i < arrLen; i++) {
                            channelObject = arr.optJSONObject(i);
                            if (channelObject != null) {
                                try {
                                    channelId = (short) channelObject.getInt("id");
                                    if (channelId == -1) {
                                        continue;
                                    }
                                    // nur angefragte sender übernehmen
                                    for (index = 0; index < data.useChannelIds.length && data.useChannelIds[index] != channelId; index++);
                                    // Ids that are no longer pending are skipped, including
                                    // repeats in the response.
                                    if (index == data.useChannelIds.length) {
                                        continue;
                                    }
                                    // sender als geholt markieren
                                    data.useChannelIds[index] = -1;

                                    BroadcastNG broadcast_;
                                    JSONArray broadcastsArray;

                                    broadcastsArray = channelObject.optJSONArray("broadcasts");

                                    if (broadcastsArray == null || (broadcastsLen = broadcastsArray.length()) == 0) {
                                        data.done++;
                                        continue;
                                    }
                                    broadcasts = new BroadcastNG[Helper.idealObjectArraySize(broadcastsLen)];
                                    for (index = k = 0; k < broadcastsLen; k++) {
                                        broadcastObject = broadcastsArray.optJSONObject(k);
                                        if (broadcastObject != null) {
                                            broadcast_ = new BroadcastNG(broadcastObject);
                                            if (broadcast_.channelId == -1) {
                                                // fehlt der channel oder sonst was, auffüllen
                                                broadcast_.channelId = channelId;
                                            }

                                            // The date filter is applied here as well, so
                                            // broadcasts that ended before date do not become
                                            // rows.
                                            if (!data.forDate || (broadcast_.time >= data.date || broadcast_.timeEnd > data.date)) {
                                                broadcasts[index++] = map(broadcast_);
                                            }
                                        }
                                    }
                                    // A channel whose broadcasts were all filtered out or
                                    // unreadable still counts as done.
                                    if (index == 0) {
                                        data.done++;
                                        continue;
                                    }
                                    broadcasts = Helper.resize(broadcasts, index);
                                    // Sparse, because it holds only the kept broadcasts and must
                                    // not be saved as a full day program.
                                    channel = new BroadcastChannelNG(channelId, true);
                                    channel.broadcasts = broadcasts;

                                    // resize alle arrays
                                    needed = row + index;
                                    if (needed > rows.length) {
                                        BroadcastChannelNG[] array = new BroadcastChannelNG[Helper.idealObjectArraySize(needed)];
                                        System.arraycopy(rows, 0, array, 0, rows.length);
                                        rows = array;
                                    }
                                    if (needed > rowPositions.length) {
                                        int[] arrayInt = new int[Helper.idealIntArraySize(needed)];
                                        System.arraycopy(rowPositions, 0, arrayInt, 0, rowPositions.length);
                                        rowPositions = arrayInt;
                                    }
                                    if (needed > rowChannelIds.length) {
                                        short[] arrayShort = new short[Helper.idealShortArraySize(needed)];
                                        System.arraycopy(rowChannelIds, 0, arrayShort, 0, rowChannelIds.length);
                                        rowChannelIds = arrayShort;
                                    }
                                    // Row k of this channel points at its k-th kept broadcast.
                                    for (k = 0; k < index; k++) {
                                        rows[row] = channel;
                                        rowPositions[row] = k;
                                        rowChannelIds[row] = channelId;
                                        row++;
                                    }

                                    data.done++;
                                    changed = true;
                                } catch (JSONException e) {
                                    Log.e(this, e);
                                }
                            }
                        }

                        // wenn noch welche über bleiben, als merke, dass diese nicht mehr geholt werden sollen
                        for (index = 0; index < channelIdsLen; index++) {
                            channelId = aChannelIds[index];

                            for (i = 0; i < data.useChannelIds.length; i++) {
                                if (data.useChannelIds[i] == channelId) {
                                    data.useChannelIds[i] = -1;
                                    data.done++;
                                }
                            }
                        }
                    }

                    if (changed) {
                        // resize alle arrays
                        rows = Helper.resize(rows, row);
                        rowPositions = Helper.resize(rowPositions, row);
                        rowChannelIds = Helper.resize(rowChannelIds, row);
                        sort(row, rows, rowPositions, rowChannelIds, data.inChannelIds);
                        synchronized(data) {
                            data.pendingRows = rows;
                            data.pendingRowPositions = rowPositions;
                            data.pendingRowChannelIds = rowChannelIds;
                        }
                        sendToForeground(data, MSG_DATA_UPDATE);

                        changed = false;
                    }
                }
            }
            // fertig mit dem holen der daten!
            sendToForeground(data, MSG_DATA_DONE);

            if (DebugFlags.BROADCAST_DATA) Log.d(this, "doLoadBroadcastGenreList(...) fin: " + data.done + "/" + data.rowCount + " " + data.alive);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    /**
     * Throws the throwable unchanged, checked or not; the return type only lets callers write
     * "throw rethrow$(t)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(final Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so nothing is checked at run time and the
        // original object is thrown as it is.
        throw (T) thrown;
    }

  /**
   * Each row names its own day (days), channel (inChannelIds) and broadcast id, and is filled from
   * the day map when that channel is cached for that day. The position is the index of the
   * broadcast id in the channel, or the array length when the id is absent; the row counts as done
   * either way.
   */
  private boolean doLoadBroadcastListFast(BroadcastDataNG pParams) {
    boolean loaded = false;
    for (int i = 0; i < pParams.rowCount && pParams.alive; i++) {
      if (pParams.rows[i] != null) {
        continue;
      }
      DayBroadcastChannelNG dayChannels = aDataByDay.get(pParams.days[i]);
      if (dayChannels == null) {
        continue;
      }
      short channelId = pParams.inChannelIds[i];
      BroadcastChannelNG channel = dayChannels.get(channelId);
      if (channel == null) {
        continue;
      }
      long broadcastId = pParams.broadcastIds[i];
      BroadcastNG[] broadcasts = channel.broadcasts;
      // position stays at the array length if the broadcast is not found
      int position = broadcasts.length;
      for (int j = 0; j < broadcasts.length; j++) {
        if (broadcasts[j].id == broadcastId) {
          position = j;
          break;
        }
      }

      pParams.rows[i] = channel;
      pParams.rowPositions[i] = position;
      pParams.rowChannelIds[i] = channelId;
      pParams.done++;
      int day = pParams.days[i];

      for (int j = i + 1; j < pParams.rowCount; j++) {
        // Later rows for the same channel and day reuse the channel but look up their own
        // broadcast id.
        if (pParams.rows[j] != null || pParams.inChannelIds[j] != channelId || pParams.days[j] != day) {
          continue;
        }
        broadcastId = pParams.broadcastIds[j];
        position = broadcasts.length;
        for (int k = 0; k < broadcasts.length; k++) {
          if (broadcasts[k].id == broadcastId) {
            position = k;
            break;
          }
        }
        pParams.rows[j] = channel;
        pParams.rowPositions[j] = position;
        pParams.rowChannelIds[j] = channelId;
        pParams.done++;
      }
      loaded = true;
    }
    return loaded;
  }

  /**
   * Fills rows by broadcast id in four steps. First the day map, then the day files for days
   * already in memory, then the day files for days not yet in memory, and finally batched detail
   * requests for the ids still missing. A broadcast found in a cache keeps its full-day channel as
   * the row, while a network result gets a sparse channel holding that broadcast at position 0.
   */
  private void doLoadBroadcastList(BroadcastDataNG pParams) {
    if (DebugFlags.BROADCAST_DATA) Log.d(this, "doLoadBroadcastList(" + "...) start: " + pParams.alive);
    boolean rowsChanged = false;
    long broadcastIds[] = Helper.EMPTY_LONG_ARRAY;

    // load cached data
    if (doLoadBroadcastListFast(pParams)) {
      if (!pParams.alive) {
        return;
      }
      sendToForeground(pParams, MSG_DATA_UPDATE);
    }

    // load day data for the rows still missing
    if (!pParams.alive) {
      return;
    }
    // Days added to the map later in this method are not visited by this loop.
    int count = aDataByDay.size();
    for (int i = 0; i < count; i++) {
      int day = aDataByDay.keyAt(i);
      DayBroadcastChannelNG dayChannels = aDataByDay.valueAt(i);

      int channelCount = 0;
      for (int j = 0; j < pParams.rowCount; j++) {
        if (pParams.rows[j] != null || pParams.days[j] != day) {
          continue;
        }
        short channelId = pParams.inChannelIds[j];
        int k = 0;
        for (k = 0; k < channelCount; k++) {
          if (aChannelIds[k] == channelId) {
            break;
          }
        }
        if (k == channelCount) {
          // growAligned keeps the ids gathered so far while making room for one more.
          aChannelIds = Helper.growAligned(aChannelIds, ++channelCount);
          aChannelIds[channelCount - 1] = channelId;
        }
      }
      // After a successful load the same day entry is queried, because load() adds channels to an
      // existing day entry.
      if (channelCount != 0 && load(day, aChannelIds, channelCount)) {
        for (int j = 0; j < pParams.rowCount; j++) {
          if (pParams.rows[j] != null || pParams.days[j] != day) {
            continue;
          }
          short channelId = pParams.inChannelIds[j];
          BroadcastChannelNG channel = dayChannels.get(channelId);
          if (channel == null) {
            continue;
          }
          long broadcastId = pParams.broadcastIds[j];
          BroadcastNG[] broadcasts = channel.broadcasts;
          int position = broadcasts.length;
          for (int k = 0; k < broadcasts.length; k++) {
            if (broadcasts[k].id == broadcastId) {
              position = k;
              break;
            }
          }

          pParams.rows[j] = channel;
          pParams.rowPositions[j] = position;
          pParams.rowChannelIds[j] = channelId;
          pParams.done++;

          for (int k = j + 1; k < pParams.rowCount; k++) {
            if (pParams.rows[k] != null || pParams.inChannelIds[k] != channelId || pParams.days[k] != day) {
              continue;
            }
            broadcastId = pParams.broadcastIds[k];
            position = broadcasts.length;
            for (int l = 0; l < broadcasts.length; l++) {
              if (broadcasts[l].id == broadcastId) {
                position = l;
                break;
              }
            }
            pParams.rows[k] = channel;
            pParams.rowPositions[k] = position;
            pParams.rowChannelIds[k] = channelId;
            pParams.done++;
          }

          rowsChanged = true;
        }
        // Releases load()'s strong references once this day is done.
        for (int j = 0; j < aChannels.length; j++) {
          aChannels[j] = null;
        }
      }
      if (!pParams.alive) {
        return;
      }
    }

    for (int i = 0; i < pParams.rowCount; i++) {
      if (pParams.rows[i] != null) {
        continue;
      }
      int day = pParams.days[i];
      // Days already in memory were handled above, and a day that fails to load below is marked
      // present, so each day's file is tried once.
      if (aDataByDay.indexOfKey(day) >= 0) {
        continue;
      }
      int channelCount = 0;
      for (int j = 0; j < pParams.rowCount; j++) {
        if (pParams.rows[j] != null || pParams.days[j] != day) {
          continue;
        }
        short channelId = pParams.inChannelIds[j];
        int k = 0;
        for (k = 0; k < channelCount; k++) {
          if (aChannelIds[k] == channelId) {
            break;
          }
        }
        if (k == channelCount) {
          aChannelIds = Helper.growAligned(aChannelIds, ++channelCount);
          aChannelIds[channelCount - 1] = channelId;
        }
      }
      // Row i is still empty and belongs to this day, so channelCount is at least 1.
      if (load(day, aChannelIds, channelCount)) {
        DayBroadcastChannelNG dayChannels = aDataByDay.get(day);
        for (int j = 0; j < pParams.rowCount; j++) {
          if (pParams.rows[j] != null || pParams.days[j] != day) {
            continue;
          }
          short channelId = pParams.inChannelIds[j];
          BroadcastChannelNG channel = dayChannels.get(channelId);
          if (channel == null) {
            continue;
          }
          long broadcastId = pParams.broadcastIds[j];
          BroadcastNG[] broadcasts = channel.broadcasts;
          int position = broadcasts.length;
          for (int k = 0; k < broadcasts.length; k++) {
            if (broadcasts[k].id == broadcastId) {
              position = k;
              break;
            }
          }

          pParams.rows[j] = channel;
          pParams.rowPositions[j] = position;
          pParams.rowChannelIds[j] = channelId;
          pParams.done++;

          for (int k = j + 1; k < pParams.rowCount; k++) {
            if (pParams.rows[k] != null || pParams.inChannelIds[k] != channelId || pParams.days[k] != day) {
              continue;
            }
            broadcastId = pParams.broadcastIds[k];
            position = broadcasts.length;
            for (int l = 0; l < broadcasts.length; l++) {
              if (broadcasts[l].id == broadcastId) {
                position = l;
                break;
              }
            }
            pParams.rows[k] = channel;
            pParams.rowPositions[k] = position;
            pParams.rowChannelIds[k] = channelId;
            pParams.done++;
          }

          rowsChanged = true;
        }
        for (int j = 0; j < aChannels.length; j++) {
          aChannels[j] = null;
        }
      } else {
        // An empty day entry records that the file had nothing, so later rows of the same day skip
        // the file and their ids go to the network.
        aDataByDay.put(day, new BroadcastFactoryNG.DayBroadcastChannelNG());
      }
    }

    if (rowsChanged) {
      sendToForeground(pParams, MSG_DATA_UPDATE);
      rowsChanged = false;
    }

    // per request
    JSONObject dataList = null;
    JSONArray json;
    JSONArrayTask done = null;

    for (int start = 0; pParams.alive && pParams.done < pParams.rowCount; ) {
      int broadcastIdCount = 0;
      // start moves on across batches, so each row is examined once and filled rows are skipped.
      for (; start < pParams.rowCount && broadcastIdCount < pParams.rowsPerRequest; start++) {
        if (pParams.rows[start] != null) {
          continue;
        }
        long broadcastId = pParams.broadcastIds[start];
        int j = 0;
        for (j = 0; j < broadcastIdCount; j++) {
          if (broadcastIds[j] == broadcastId) {
            break;
          }
        }
        if (j == broadcastIdCount) {
          // Only distinct ids are requested; all rows sharing an id are served by the one returned
          // broadcast.
          broadcastIds = Helper.growAligned(broadcastIds, ++broadcastIdCount);
          broadcastIds[broadcastIdCount - 1] = broadcastId;
        }
      }
      if (broadcastIdCount == 0) {
        continue;
      }

      json = new JSONArray();
      for (int i = 0; i < broadcastIdCount; i++) {
        json.put(broadcastIds[i]);
      }
      // The request object and the task are created on first use and reused for every batch.
      if (dataList == null) {
        dataList = new JSONObject();
      }
      try {
        dataList.put("broadcasts", json);
      } catch (JSONException e) {
        Log.e(this, e);
        sendToForeground(pParams, MSG_DATA_FAILED);
        return;
      }

      if (done == null) {
        done = new JSONArrayTask();
      }
      if (!pParams.alive) {
        return;
      }
      pParams.task = done;
      try {
        if (pParams.dataRequestUrl != null) {
          HttpClient
              .execute(aContext,
                  HttpClient.formatUrl(pParams.dataRequestUrl,
                      aContext.getString(R.string.user_agent_uri_tablet_broadcast_details), Helper.toMap("data", dataList.toString()),
                      pParams.dataRequestUrlQS), done, aHttpClient, 0);
        } else {
          HttpClient.execute(aContext,
              aContext.getString(R.string.user_agent_url_format, aContext.getString(R.string.user_agent_uri_tablet_broadcast_details)),
              Helper.toMap("data", dataList.toString()), done, aHttpClient, 0);
        }
        if (!pParams.alive) {
          return;
        }

        if (done.getState().isFailure()) {
          sendToForeground(pParams, MSG_DATA_FAILED);
          return;
        }

        if (done.getState().isCancelled()) {
          return;
        }
      } finally {
        pParams.task = null;
      }
      if (!pParams.alive) {
        return;
      }

      json = done.data;
      done.resetState();
      int length = json.length();

      for (int i = 0; i < length; i++) {
        try {
          // Response entries are matched to rows by broadcast id, not by order, and every row with
          // that id gets the same channel.
          BroadcastNG broadcast = new BroadcastNG(json.getJSONObject(i));
          {
            broadcast = map(broadcast);
          }

          // Sparse, since it holds a looked-up broadcast rather than a day program.
          BroadcastChannelNG channel = new BroadcastChannelNG(broadcast.channelId, true);
          channel.broadcasts = new BroadcastNG[length];
          channel.broadcasts[0] = broadcast;
          long broadcastId = broadcast.id;
          for (int j = 0; j < pParams.rowCount; j++) {
            if (pParams.broadcastIds[j] == broadcastId) {
              pParams.rows[j] = channel;
              pParams.rowPositions[j] = 0;
              pParams.rowChannelIds[j] = channel.channelId;
              pParams.done++;
              rowsChanged = true;
            }
          }
        } catch (JSONException e) {
          Log.e(this, e);
        }
      }
      // Rows whose ids the server did not return each get an empty sparse channel for the row's
      // channel id, shared by the rows with that broadcast id, so done keeps moving toward
      // rowCount.
      for (int i = 0; i < broadcastIds.length; i++) {
        long broadcastId = broadcastIds[i];
        BroadcastChannelNG channel = null;
        for (int j = 0; j < pParams.rowCount; j++) {
          if (pParams.broadcastIds[j] != broadcastId) {
            continue;
          }
          if (pParams.rows[j] != null) {
            continue;
          }
          if (channel == null) {
            channel = new BroadcastChannelNG(pParams.inChannelIds[j], true);
          }
          pParams.rows[j] = channel;
          pParams.rowPositions[j] = 0;
          pParams.rowChannelIds[j] = channel.channelId;
          pParams.done++;
          rowsChanged = true;
        }
      }

      if (rowsChanged) {
        sendToForeground(pParams, MSG_DATA_UPDATE);
        rowsChanged = false;
      }
    }

    if (!pParams.alive) {
      return;
    }

    sendToForeground(pParams, MSG_DATA_DONE);
    if (DebugFlags.BROADCAST_DATA) Log.d(this, "doLoadBroadcastList(" + "...) fin: " + pParams.alive);
  }

  /**
   * Chooses the next network batch: up to rowsPerRequest distinct channel ids from rows whose
   * rowPositions is -1, written to aChannelIds[0..count). Pending rows number rowCount - done and
   * cannot hold more distinct ids than that, so min(rowsPerRequest, rowCount - done) slots
   * suffice. Without a direction adapter, rows are scanned from index 0.
   */
  private int selectPendingChannels(BroadcastDataNG pParams) {
    int channelCount = 0;
    IBroadcastLoadDirectionAdapter adapter = pParams.directionAdapter;

    // resize
    aChannelIds = Helper.newAlignedIfTooSmall(aChannelIds, Math.min(pParams.rowsPerRequest, pParams.rowCount - pParams.done));

    // The adapter's value carries a priority flag in its top bit and an anchor row in its lower 31
    // bits.
    if (adapter != null) {
      // adapter based
      int direct = adapter.calulateLoadDirection(pParams);
      boolean priority = (direct & 0x80000000) != 0;
      // The anchor is clamped to 0..rowCount; for example, 0x80000005 means priority with anchor
      // 5.
      int at = Math.min(pParams.rowCount, Math.max(0, direct & 0x7FFFFFFF));
      if (priority) {
        int bottom = at;
        int top = at;
        // Priority mode grows outward from the anchor, taking rows 5, 5, 4, 6, 3, 7 and so on for
        // anchor 5 (the id check catches the duplicate 5), until the batch is full or both ends
        // have been passed.
        while ((bottom >= 0 || top < pParams.rowCount) && channelCount < pParams.rowsPerRequest) {
          if (bottom >= 0 && pParams.rowPositions[bottom] == -1) {
            short channelId = pParams.inChannelIds[bottom];
            int j = 0;
            for (j = 0; j < channelCount; j++) {
              if (aChannelIds[j] == channelId) {
                break;
              }
            }
            if (j == channelCount) {
              aChannelIds[channelCount++] = channelId;
            }
          }
          bottom--;
          if (top < pParams.rowCount && channelCount < pParams.rowsPerRequest) {
            if (pParams.rowPositions[top] == -1) {
              short channelId = pParams.inChannelIds[top];
              int j = 0;
              for (j = 0; j < channelCount; j++) {
                if (aChannelIds[j] == channelId) {
                  break;
                }
              }
              if (j == channelCount) {
                aChannelIds[channelCount++] = channelId;
              }
            }
          }
          top++;
        }
      } else {
        // Without priority, the rows from the anchor to the end come first, then the rows before
        // the anchor, nearest first.
        for (int i = at; i < pParams.rowCount && channelCount < pParams.rowsPerRequest; i++) {
          if (pParams.rowPositions[i] != -1) {
            continue;
          }
          short channelId = pParams.inChannelIds[i];
          int j = 0;
          for (j = 0; j < channelCount; j++) {
            if (aChannelIds[j] == channelId) {
              break;
            }
          }
          if (j == channelCount) {
            aChannelIds[channelCount++] = channelId;
          }
        }
        for (int i = at - 1; i >= 0 && channelCount < pParams.rowsPerRequest; i--) {
          if (pParams.rowPositions[i] != -1) {
            continue;
          }
          short channelId = pParams.inChannelIds[i];
          int j = 0;
          for (j = 0; j < channelCount; j++) {
            if (aChannelIds[j] == channelId) {
              break;
            }
          }
          if (j == channelCount) {
            aChannelIds[channelCount++] = channelId;
          }
        }
      }

    } else {
      // complete
      for (int i = 0; i < pParams.rowCount && channelCount < pParams.rowsPerRequest; i++) {
        if (pParams.rowPositions[i] != -1) {
          continue;
        }
        short channelId = pParams.inChannelIds[i];
        int j = 0;
        for (j = 0; j < channelCount; j++) {
          if (aChannelIds[j] == channelId) {
            break;
          }
        }
        if (j == channelCount) {
          aChannelIds[channelCount++] = channelId;
        }
      }
    }

    return channelCount;
  }

    /**
     * Loads the stored channels of the given day. With a channelCount of 0 every stored channel
     * is loaded, otherwise only those listed in the first channelCount entries of channelIds.
     * A broken or empty file is deleted.
     */
    private boolean load(int day, short[] channelIds, int channelCount) {
        // A day file is a sequence of entries. Each starts with a header int: channel id in the
        // upper 16 bits, id width flag in bits 11 to 13 and broadcast count in the lower 11. A
        // non-empty channel adds the chunk size, the inflated size, the id block and the
        // raw-deflated broadcast parcel. Entries for channels not asked for are skipped, and any
        // inconsistency sets synchronize. Each channel read is put into the day map and into
        // aChannels.
        File file = new File(aRootPath, Integer.toString(day, 36));
        boolean synchronize = false;
        int loadedCount = 0;

        if (!file.exists()) {
            return false;
        }

        // totalSize is counted down entry by entry and ends the loop once the file is consumed.
        long totalSize = file.length();

        if (totalSize > 0) {
            // With a channelCount of 0 this leaves the array as it is, and it is grown per channel
            // below.
            aChannels = Helper.newAlignedIfTooSmall(aChannels, channelCount);
            aBuffer = Helper.newAlignedIfTooSmall(aBuffer, 4);

            DayBroadcastChannelNG dayBroadcastChannels = null;
            Parcel parcel = Parcel.obtain();
            int broadcastCount;
            int chunkSize;
            int offset;
            int size;
            int idSize;
            int idLength;
            int idWidthFlag;
            int idOffset;
            int bytesWritten;
            int header;
            int index;
            short channelId;
            Inflater inflater;

            try {
                FileInputStream stream = new FileInputStream(file);

                try {
                    // Stops on corruption, at the end of the file, or once as many channels were
                    // read as were asked for.
                    while (!synchronize && (totalSize > 0) && ((channelCount == 0) || (loadedCount < channelCount))) {
                        if (stream.read(aBuffer, 0, 4) != 4) {
                            synchronize = true;
                            continue;
                        }

                        totalSize -= 4;
                        // The header int is decoded through a Parcel, matching how save() wrote it
                        // with writeInt; for example, header 0x000C0003 is channel 12, width flag
                        // 0, three broadcasts.
                        parcel.setDataPosition(0);
                        parcel.unmarshall(aBuffer, 0, 4);
                        parcel.setDataPosition(0);
                        header = parcel.readInt();

                        // upper 16 bits hold the channelId
                        channelId = (short)((header & 0xFFFF0000) >> 16);

                        // bits 11-13 hold the id width, values of 4 and above select 8 byte ids
                        idWidthFlag = (header >> 11) & 7;

                        // lower 11 bits hold the broadcast count
                        broadcastCount = header & 0x000007FF;

                        index = 0;
                        while ((index < channelCount) && (channelIds[index] != channelId)) {
                            index++;
                        }

                        // without requested channelIds every channel is loaded
                        if ((index < channelCount) || (channelCount == 0)) {
                            // An empty channel was saved as a bare header, with no sizes or data
                            // after it.
                            if (broadcastCount <= 0) {
                                BroadcastChannelNG channel = new BroadcastChannelNG(channelId, false);

                                if (dayBroadcastChannels == null) {
                                    dayBroadcastChannels = aDataByDay.get(day);

                                    if (dayBroadcastChannels == null) {
                                        dayBroadcastChannels = new DayBroadcastChannelNG();
                                        aDataByDay.put(day, dayBroadcastChannels);
                                    }
                                }

                                dayBroadcastChannels.put(channel);
                                if (channelCount == 0) {
                                    aChannels = Helper.growAligned(aChannels, loadedCount + 1);
                                }
                                aChannels[loadedCount++] = channel;

                                continue;
                            }

                            // Two ints follow: the chunk size (id block plus deflated data) and
                            // the inflated size.
                            if (stream.read(aBuffer, 0, 8) != 8) {
                                continue;
                            }

                            // The flag ranges from 0 to 7; 4 and above mean 8 byte ids.
                            idSize = (idWidthFlag < 4) ? 4 : 8;
                            totalSize -= 8;
                            parcel.setDataPosition(0);
                            parcel.unmarshall(aBuffer, 0, 8);
                            parcel.setDataPosition(0);

                            chunkSize = parcel.readInt();
                            size = parcel.readInt();
                            // The chunk is read into the front of the buffer and inflated right
                            // behind it, so the buffer must hold both.
                            aBuffer = Helper.newAlignedIfTooSmall(aBuffer, chunkSize + size);

                            stream.read(aBuffer, 0, chunkSize);

                            totalSize -= chunkSize;
                            inflater = new Inflater(true);
                            // For example, three broadcasts with 4-byte ids take 12 bytes at the
                            // start of the chunk.
                            idLength = idSize * broadcastCount;

                            // the ids are stored uncompressed in front of the deflated broadcast data,
                            // which is inflated behind the read chunk
                            try {
                                // Inflater(true) reads raw deflate data without a zlib header,
                                // matching the nowrap Deflater used in save().
                                inflater.setInput(aBuffer, idLength, chunkSize - idLength);

                                bytesWritten = chunkSize;

                                // Inflates until the stream ends or size bytes were produced; a
                                // call that produces nothing means the data is cut short or
                                // corrupt.
                                while (!inflater.finished() && (bytesWritten != size + chunkSize)) {
                                    offset = inflater.inflate(aBuffer, bytesWritten, size + chunkSize - bytesWritten);

                                    bytesWritten += offset;

                                    if (offset <= 0) {
                                        synchronize = true;
                                        break;
                                    }
                                }
                            }
                            catch (final DataFormatException ex) {
                                Log.e(this, ex);
                                synchronize = true;
                            }
                            finally {
                                // end() frees the inflater's native state on every path.
                                inflater.end();
                            }

                            if (!synchronize) {
                                // Moves the inflated bytes to sit right after the ids, so one
                                // unmarshall yields the ids followed by the broadcast data.
                                System.arraycopy(aBuffer, chunkSize, aBuffer, idLength, size);
                                parcel.setDataPosition(0);
                                parcel.unmarshall(aBuffer, 0, size + idLength);
                                parcel.setDataPosition(0);
                                idOffset = 0;

                                BroadcastNG[] broadcasts = new BroadcastNG[broadcastCount];

                                parcel.setDataPosition(idLength);

                                // Read broadcast data into BroadcastNG, the id is taken from the id block
                                for (int i = 0; i < broadcastCount; i++) {
                                    // Fields are read in sequence from the data section, and the
                                    // day is passed in just as it was to writeToParcel in save().
                                    BroadcastNG broadcast = new BroadcastNG(parcel, day);
                                    final int pos = parcel.dataPosition();

                                    // Jumps to this broadcast's id slot and back again, so ids and
                                    // broadcast data are read in step.
                                    parcel.setDataPosition(idOffset);
                                    if (idSize == 4) {
                                        // A 4-byte id is read back as unsigned, so ids up to
                                        // 4294967295 survive the round trip.
                                        broadcast.id = parcel.readInt() & 0xFFFFFFFFL;
                                    }
                                    else {
                                        broadcast.id = parcel.readLong();
                                    }
                                    parcel.setDataPosition(pos);
                                    // map() keeps one object per broadcast id across the caches.
                                    broadcasts[i] = map(broadcast);

                                    idOffset += idSize;
                                }

                                BroadcastChannelNG channel = new BroadcastChannelNG(channelId, false);
                                channel.broadcasts = broadcasts;

                                if (dayBroadcastChannels == null) {
                                    dayBroadcastChannels = aDataByDay.get(day);

                                    if (dayBroadcastChannels == null) {
                                        dayBroadcastChannels = new DayBroadcastChannelNG();
                                        aDataByDay.put(day, dayBroadcastChannels);
                                    }
                                }

                                dayBroadcastChannels.put(channel);
                                if (channelCount == 0) {
                                    aChannels = Helper.growAligned(aChannels, loadedCount + 1);
                                }
                                aChannels[loadedCount++] = channel;
                            }
                        }
                        else {
                            // skip chunk, the second size word is skipped along with the data
                            if (broadcastCount > 0) {
                                if (stream.read(aBuffer, 0, 4) != 4) {
                                    synchronize = true;
                                    break;
                                }

                                parcel.setDataPosition(0);
                                parcel.unmarshall(aBuffer, 0, 4);
                                parcel.setDataPosition(0);

                                // For example, a chunk size of 100 skips 104 bytes (the
                                // inflated-size word plus the chunk) and reduces totalSize by 108.
                                chunkSize = parcel.readInt() + 4;

                                stream.skip(chunkSize);
                                totalSize -= chunkSize + 4;
                            }
                        }
                    }
                }
                finally {
                    stream.close();
                }
            }
            catch (final IOException ex) {
                Log.e(this, ex);
                synchronize = true;
            }
            finally {
                parcel.recycle();
            }
        }
        else {
            // A zero-length file holds no entry and is deleted like a broken one.
            synchronize = true;
        }

        if (synchronize) {
            file.delete();
        }

        // When channels are requested, a readable file that holds none of them also returns false.
        return(loadedCount != 0);
    }

    /**
     * Sparse channels hold only part of a day's program, so they are never written, and the day
     * file holds whole-day channel lists only.
     */
    private void save(final int day, final BroadcastChannelNG channel) {
        if (!channel.sparse) {
            save(day, channel.channelId, channel.broadcasts, channel.genres);
        }
    }

	/**
	 * Appends the broadcasts of one channel to the cache file of the given day. The entry
	 * consists of a header int, the compressed and uncompressed sizes, the broadcast ids
	 * and the deflated parcel data of the broadcasts. On I/O failure the file is deleted.
	 */
	private void save(int time, short dbId, BroadcastNG[] broadcast, int logoCount)
	{
		// Character.MAX_RADIX is 36, the same base that load() uses for the file name.
		final File file = new File(aRootPath, Integer.toString(time, Character.MAX_RADIX));
		if (!FileManager.mkdir(file.getParentFile()))
		{
			if (DebugFlags.BROADCAST_DATA) Log.d(this, ".save(...) failed to create path to broadcast channel data file");
			return;
		}
		final Parcel parcel = Parcel.obtain();
		final GrowingByteArrayOutputStream os = new GrowingByteArrayOutputStream();
		// The header has 11 bits for the count, so at most 2047 broadcasts of a channel are
		// written; any later ones are left out of the file.
		final int size = broadcast != null ? Math.min(0x000007FF, broadcast.length) : 0;
		long orid = 0L, minId, maxId;
		int dataLength;
		int idType;
		try
		{
			try
			{
				if (size > 0)
				{
					long id = broadcast[0].id;
					int end = 1;

					// orid collects every bit used by any id, which decides whether 4 or 8 bytes
					// per id are needed.
					orid = id;
					minId = id;
					maxId = id;
					while (end < size)
					{
						id = broadcast[end++].id;

						orid |= id;
						minId = minId <= id ? minId : id;
						maxId = maxId >= id ? maxId : id;
					}

					/*
					 * While saving the broadcast data 4 or 8 bytes of each broadcast id will be saved
					 * depending on the maximum used bytes.
					 */
					int mask = 7;
					// bmask starts as the top byte and, being negative, sign-extends on each shift
					// to cover one more byte, so mask ends as the index of the highest non-zero
					// byte of orid. For example, orid 0x12345678 gives 3 (4-byte ids), and
					// 0x100000000 gives 4 (8-byte ids).
					for (long bmask = ~((1L << 56) - 1); mask > 0 && (orid & bmask) == 0L; bmask >>= 8)
					{
						mask -= 1;
					}

					end = 0;
					do
					{
						// Broadcasts are written back to back, and load() reads them in the same
						// order.
						broadcast[end].writeToParcel(parcel, time);
					}
					while (++end < size);
					// The length of the uncompressed data, stored so load() knows how much to
					// inflate.
					dataLength = parcel.dataPosition();

					final Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
					try
					{
						// Raw deflate at best compression; the output is drained into os in 8 KiB
						// pieces through the scratch buffer.
						deflater.setInput(parcel.marshall(), 0, dataLength);
						deflater.finish();
						aBuffer = Helper.newAlignedIfTooSmall(aBuffer, 0x00002000);
						while (!deflater.finished())
						{
							os.write(aBuffer, 0, deflater.deflate(aBuffer));
						}
					}
					finally
					{
						// end() frees the deflater's native state.
						deflater.end();
					}

					idType = mask;
				}
				else
				{
					// An empty channel is written as a bare header, which load() turns into an
					// empty program.
					idType = dataLength = 0;
				}
				final GrowingByteArrayInputStream is = os.getInputStream();
				// Opened in append mode, so each save adds one entry to the end of the day file,
				// and a channel saved twice appears twice.
				final FileOutputStream fos = new FileOutputStream(file, /* append */ true);
				try
				{
					// The number of compressed bytes waiting in os.
					final int available = is.available();

					parcel.setDataPosition(0);
					parcel.setDataSize(0);
					/*
					 * Channel id in the upper 16 bits, id width and broadcast count in the lower ones.
					 */
					parcel.writeInt(dbId << 16 | (available > 0 ? idType << 11 | size : 0));
					if (available > 0)
					{
						// For example, three broadcasts with 4-byte ids make a 12-byte id block,
						// which the chunk size includes.
						final int headerLength = size * (idType < 4 ? 4 : 8);
						if (idType < 4)
						{
							// Chunk size first, then inflated size, the order in which load()
							// reads them.
							parcel.writeInt(available + headerLength);
							parcel.writeInt(dataLength);
							idType = 0;
							do
							{
								// The narrowing cast keeps the low 32 bits, which hold the whole
								// id when idType is below 4.
								parcel.writeInt((int) broadcast[idType].id);
							}
							while (++idType < size);
						}
						else
						{
							parcel.writeInt(available + headerLength);
							parcel.writeInt(dataLength);
							idType = 0;
							do
							{
								parcel.writeLong(broadcast[idType].id);
							}
							while (++idType < size);
						}
					}
					// Header, sizes and ids are written first, then pump appends the compressed
					// data, giving the entry layout load() expects.
					final int parcelLength = parcel.dataPosition();
					parcel.setDataPosition(0);
					fos.write(parcel.marshall(), 0, parcelLength);
					is.pump(fos);
					fos.flush();
				}
				finally
				{
					fos.close();
				}
			}
			finally
			{
				os.close();
			}
		}
		// A runtime failure (e.g. a parcel whose marshall() is not its raw bytes, as on the JVM host)
		// only drops the cache file too, so it cannot end the background worker.
		catch (final IOException | RuntimeException exception)
		{
			Log.e(this, exception);
			// Deleting the whole file avoids leaving a half-written entry that would misalign
			// every entry after it.
			FileManager.deleteRecursive(file);
		}
		finally
		{
			parcel.recycle();
		}
	}

	/**
	 * Aligns time to work hour (05:30) of previous day if before work hours.
	 */
	public static int alignLocalDay(int time)
	{
		// Reuses the shared LOCAL_CALENDAR, so concurrent callers share its state. For example,
		// 03:00 or 05:29 on day D gives D-1 05:30, while 05:30 or 23:00 gives D 05:30. Seconds are
		// cleared and the input is whole seconds, so the result is exactly 05:30:00.
		final Calendar cal = LOCAL_CALENDAR;
		cal.setTimeInMillis(((long) time) * 1000L);
		/*
		 * Test for work hours.
		 */
		cal.clear(Calendar.SECOND);
		if (cal.get(Calendar.HOUR_OF_DAY) < 5 || (cal.get(Calendar.HOUR_OF_DAY) == 5 && cal.get(Calendar.MINUTE) < 30))
		{
			cal.add(Calendar.DAY_OF_YEAR, -1);
		}
		/*
		 * Sets the calendar to 05:30 of that day.
		 */
		cal.set(Calendar.HOUR_OF_DAY, 5);
		cal.set(Calendar.MINUTE, 30);
		return (int) (cal.getTimeInMillis() / 1000L);
	}

	/**
	 * Aligns time to work hour (05:30) of previous day if before work hours.
	 */
	public static int alignRemoteDay(int time)
	{
		// Same rule in the remote zone using REMOTE_CALENDAR. Applied to one second before a day
		// start, it returns the previous day's start, which is how doLoadCurrentFast reaches
		// yesterday's entry.
		final Calendar cal = REMOTE_CALENDAR;
		cal.setTimeInMillis(((long) time) * 1000L);
		/*
		 * Test for work hours.
		 */
		cal.clear(Calendar.SECOND);
		if (cal.get(Calendar.HOUR_OF_DAY) < 5 || (cal.get(Calendar.HOUR_OF_DAY) == 5 && cal.get(Calendar.MINUTE) < 30))
		{
			cal.add(Calendar.DAY_OF_YEAR, -1);
		}
		/*
		 * Sets the calendar to 05:30 of that day.
		 */
		cal.set(Calendar.HOUR_OF_DAY, 5);
		cal.set(Calendar.MINUTE, 30);

		return (int) (cal.getTimeInMillis() / 1000L);
	}

	/**
	 * Aligns time to work hour (05:30) of previous day if before work hours.
	 */
	public static int alignRemoteDayNonMainLoop(int time)
	{
		// Same computation on a calendar of its own; map() and doLoadProgramByDay call it on the
		// worker thread.
		final Calendar cal = REMOTE_CALENDAR_NON_MAINLOOP;
		cal.setTimeInMillis(((long) time) * 1000L);
		/*
		 * Test for work hours.
		 */
		cal.clear(Calendar.SECOND);
		if (cal.get(Calendar.HOUR_OF_DAY) < 5 || (cal.get(Calendar.HOUR_OF_DAY) == 5 && cal.get(Calendar.MINUTE) < 30))
		{
			cal.add(Calendar.DAY_OF_YEAR, -1);
		}
		/*
		 * Sets the calendar to 05:30 of that day.
		 */
		cal.set(Calendar.HOUR_OF_DAY, 5);
		cal.set(Calendar.MINUTE, 30);

		return (int) (cal.getTimeInMillis() / 1000L);
	}

	/**
	 * Returns the cached broadcast with the same id, updated with the given one, or the
	 * given broadcast if none is cached.
	 */
	private BroadcastNG map(BroadcastNG bc)
	{
		// The day is derived from the broadcast's start, so a broadcast is only matched within the
		// cached day in which it starts.
		final DayBroadcastChannelNG day = aDataByDay.get(alignRemoteDayNonMainLoop(bc.time));
		if (day != null)
		{
			BroadcastChannelNG channel = day.get(bc.channelId);
			if (channel == null)
			{
				// Falls back to the HIGHLIGHTS_CHANNEL entry, so a broadcast can still match a
				// cached highlight with the same id.
				channel = day.get((short) -1);
			}
			if (channel != null)
			{
				final BroadcastNG[] broadcast = channel.broadcasts;
				final long id = bc.id;
				for (int i = 0; i < broadcast.length; i++)
				{
					if (broadcast[i].id == id)
					{
						// The cached object is updated with bc and returned, so callers keep the
						// instance that other rows already reference.
						return broadcast[i].update(bc);
					}
				}
			}
		}
		return bc;
	}

	public static TimeZone getRemoteTimeZone()
	{
		return REMOTE_TIME_ZONE;
	}

	/**
	 * Returns approximated number of full hours to a given date in remote timezone.
	 * 
	 * @param time
	 *            {@link Calendar}'s timestamp
	 * @return number of full hours to a given date in remote timezone
	 */
	public static int getRemoteHoursOfDay(int time)
	{
		// A plain 24-hour day returns 24; across a daylight-saving change, adding one calendar day
		// spans 23 or 25 hours and returns that instead.
		final Calendar day = REMOTE_CALENDAR;
		day.setTimeInMillis(((long) time) * 1000L);
		day.add(Calendar.DAY_OF_YEAR, 1);
		time = (int) (day.getTimeInMillis() / 1000L - time);

		return time / 3600;
	}

	/**
	 * Returns approximated number of full hours to a given date in local timezone.
	 * 
	 * @param time
	 *            {@link Calendar}'s timestamp
	 * @return number of full hours to a given date in local timezone
	 */
	public static int getLocalHoursOfDay(int time)
	{
		// Same computation in the default zone via LOCAL_CALENDAR.
		final Calendar day = LOCAL_CALENDAR;
		day.setTimeInMillis(((long) time) * 1000L);
		day.add(Calendar.DAY_OF_YEAR, 1);
		time = (int) (day.getTimeInMillis() / 1000L - time);

		return time / 3600;
	}

	/**
	 * Maps Gregorian day/hour information from the local timezone to the remote timezone.
	 * 
	 * @return same hour and minute information in remote timestamp
	 */
	public static int mapTimeByFieldsFromLocalToRemote(int time)
	{
		// Reads the wall-clock fields in the default zone and builds the same fields in the remote
		// zone, with clear() zeroing the milliseconds. For example, 20:15 local becomes the
		// instant that reads 20:15 in the remote zone.
		final Calendar c = LOCAL_CALENDAR, f = REMOTE_CALENDAR;
		c.setTimeInMillis(((long) time) * 1000L);
		f.clear();
		f.set(Calendar.YEAR, c.get(Calendar.YEAR));
		f.set(Calendar.MONTH, c.get(Calendar.MONTH));
		f.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH));
		f.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY));
		f.set(Calendar.MINUTE, c.get(Calendar.MINUTE));
		f.set(Calendar.SECOND, c.get(Calendar.SECOND));
		return (int) (f.getTimeInMillis() / 1000L);
	}

	/**
	 * Maps Gregorian day/hour information from the remote timezone to the local timezone.
	 * 
	 * @return same hour and minute information in local timestamp
	 */
	public static int mapTimeByFieldsFromRemoteToLocal(int time)
	{
		// The reverse direction: the remote wall-clock fields are rebuilt in the default zone.
		final Calendar c = LOCAL_CALENDAR, f = REMOTE_CALENDAR;
		f.setTimeInMillis(((long) time) * 1000L);
		c.clear();
		c.set(Calendar.YEAR, f.get(Calendar.YEAR));
		c.set(Calendar.MONTH, f.get(Calendar.MONTH));
		c.set(Calendar.DAY_OF_MONTH, f.get(Calendar.DAY_OF_MONTH));
		c.set(Calendar.HOUR_OF_DAY, f.get(Calendar.HOUR_OF_DAY));
		c.set(Calendar.MINUTE, f.get(Calendar.MINUTE));
		c.set(Calendar.SECOND, f.get(Calendar.SECOND));
		return (int) (c.getTimeInMillis() / 1000L);
	}

	public static Calendar getRemoteCalendar()
	{
		// Returns the shared calendar, not a copy; the static helpers overwrite its time on each
		// call.
		return REMOTE_CALENDAR;
	}

	private void sendToForeground(BroadcastDataNG data, int what)
	{
		// Coalesces messages: while a message with this code for this request is still queued, no
		// second one is added, so three updates before the main thread runs give one fireUpdate.
		if (!aForegroundHandler.hasMessages(what, data)) Message.obtain(aForegroundHandler, what, data).sendToTarget();
	}

	/**
	 * Searches every cached day and channel of the singleton for a broadcast id, without locking.
	 * Returns null when no instance exists yet or the id is not cached.
	 */
	public static BroadcastNG findBroadcastFast(long id)
	{
		if (aInstance == null) return null;

		int d = 0;
		while (d < aInstance.aDataByDay.size())
		{
			final DayBroadcastChannelNG dc2 = aInstance.aDataByDay.valueAt(d);
			if (dc2 != null)
			{
				/*
				 * getAt() drops cleared references, so the index only advances on a hit.
				 */
				int ch = 0;
				while (ch < dc2.size())
				{
					final BroadcastChannelNG bc2 = dc2.getAt(ch);
					if (bc2 != null)
					{
						final BroadcastNG[] broadcasts = bc2.broadcasts;
						for (int i = 0; i < broadcasts.length; i++)
						{
							final BroadcastNG bc = broadcasts[i];
							if (bc.id == id) return bc;
						}
						ch++;
					}
				}
				d++;
			}
		}

		return null;
	}

	private boolean doLoadProgramByDayFast(BroadcastDataNG data)
	{
		return false;
	}

	private boolean doLoadTvTopicFast(BroadcastDataNG data)
	{
		return false;
	}

	/**
	 * Hot updatable worker queue for any background loading operations.
	 */
	private static class BroadcastFactoryBackgroundWorker extends Thread
	{
		/**
		 * aMutex guards aQueue and aRunning. Requests are kept contiguous at the front of the
		 * queue with null slots after them, and a request stays queued while it runs until run()
		 * removes it.
		 */
		private Object aMutex = new Object();
		private BroadcastDataNG[] aQueue = BroadcastDataNG.EMPTY;
		/**
		 * The request whose loader is executing; add() clears it to preempt, and remove() and
		 * removeAll() clear it to abort.
		 */
		private BroadcastDataNG aRunning;
		private BroadcastFactoryNG aInstance;

		public BroadcastFactoryBackgroundWorker(BroadcastFactoryNG instance)
		{
			super("BroadcastCore");
			aInstance = instance;
		}

		/**
		 * Queues the given request for processing in background; detail requests are
		 * put first and replace the running one. The method
		 * {@link BroadcastDataNG#fireStart()} will be called.
		 */
		void add(BroadcastDataNG data)
		{
			synchronized (aMutex)
			{
				// A request that is already running or queued is not added twice and gets no
				// second fireStart.
				if (aRunning == data) return;
				int i = 0;
				while (i < aQueue.length && aQueue[i] != null)
				{
					if (aQueue[i] == data) return;
					i += 1;
				}
				// i equals the length only when no free slot is left.
				if (i == aQueue.length) aQueue = Helper.growAligned(aQueue, aQueue.length + 1);
				// A detail request goes to the front and stops the running request. That request
				// stays in the queue and is picked up again later, because run() no longer removes
				// it once aRunning has changed.
				if (data.type == BroadcastDataNG.TYPE_BROADCAST_DETAIL)
				{
					if (aRunning != null)
					{
						aRunning.alive = false;
						aRunning = null;
					}
					System.arraycopy(aQueue, 0, aQueue, 1, i);
					i = 0;
				}
				aQueue[i] = data;
				// alive is set before fireStart, so listeners already see the request as live.
				data.alive = true;
				data.fireStart();
				// Wakes the worker if it is waiting on an empty queue.
				aMutex.notify();
			}
		}

		/**
		 * Removes the given request from the queue and aborts it if it is running.
		 */
		void remove(BroadcastDataNG data)
		{
			synchronized (aMutex)
			{
				for (int j = 0; j < aQueue.length; j++)
				{
					if (aQueue[j] == data)
					{
						// Shifts the later entries left, keeping the requests contiguous at the
						// front.
						System.arraycopy(aQueue, j + 1, aQueue, j, aQueue.length - j - 1);
						aQueue[aQueue.length - 1] = null;
						break;
					}
				}
				if (aRunning == data)
				{
					// The running request is aborted and forgotten, so run() does not remove it
					// again when its loader returns.
					aRunning.abort();
					aRunning = null;
					aMutex.notify();
				}
			}
		}

		public void removeAll()
		{
			synchronized (aMutex)
			{
				// Stops at the first null, since requests are kept contiguous from index 0.
				for (int i = 0; i < aQueue.length && aQueue[i] != null; i++)
				{
					aQueue[i] = null;
				}
				if (aRunning != null)
				{
					aRunning.abort();
					aRunning = null;
				}
			}
		}

		@Override
		public void run()
		{
			// Endless loop: take the first queued request, run its loader outside the lock, then
			// dequeue it if it is still the running one.
			for (;;)
			{
				BroadcastDataNG handle = null;
				while (handle == null)
				{
					synchronized (aMutex)
					{
						for (int i = 0; i < aQueue.length; i += 1)
						{
							// The front entry is taken, so a detail request that add() placed
							// there runs next.
							if ((handle = aQueue[i]) != null) break;
						}
						if (handle == null)
						{
							try
							{
								aMutex.wait();
							}
							catch (final InterruptedException exception)
							{
								Log.e(this, exception);
							}
						}
						else
						{
							// Sets alive again, so a preempted request that is picked up later is
							// live once more.
							handle.alive = true;
							aRunning = handle;
						}
					}
				}
				/*
				 * Loading is done outside the synchronized blocks.
				 */
				switch (handle.type)
				{
					case BroadcastDataNG.TYPE_PROGRAM_BY_STATION:
						aInstance.doLoadProgramByStation(handle);
						break;

					case BroadcastDataNG.TYPE_CURRENT_NEXT:
						aInstance.doLoadCurrent(handle);
						break;

					case BroadcastDataNG.TYPE_BROADCAST_DETAIL: // priority
						aInstance.doLoadBroadcast(handle);
						break;

					case BroadcastDataNG.TYPE_HIGHLIGHTS:
						aInstance.doLoadHighlights(handle);
						break;

					case BroadcastDataNG.TYPE_BROADCAST_LIST:
						aInstance.doLoadBroadcastList(handle);
						break;

					case BroadcastDataNG.TYPE_BROADCAST_GENRE:
						aInstance.doLoadBroadcastGenreList(handle);
						break;

					case BroadcastDataNG.TYPE_BROADCAST_SEARCH:
						aInstance.doLoadProgramBySearch(handle);
						break;

					case BroadcastDataNG.TYPE_HIGHLIGHTS_FULL:
						aInstance.doLoadFullHighlights(handle);
						break;

					case BroadcastDataNG.TYPE_PROGRAM_BY_DAY:
						aInstance.doLoadProgramByDay(handle);
						break;

					case BroadcastDataNG.TYPE_BROADCAST_TVTOPIC:
						aInstance.doLoadTvTopic(handle);
						break;
				}
				synchronized (aMutex)
				{
					// If another thread preempted or removed the request meanwhile, aRunning
					// differs and nothing is removed here. Otherwise remove() re-enters the same
					// monitor and takes the finished request out of the queue.
					if (aRunning == handle)
					{
						aRunning = null;
						remove(handle);
					}
				}
			}
		}
	}

	/**
	 * Highlight broadcasts keyed by id and held softly, like the channels in the day map.
	 */
	static class DayBroadcastHighlight
	{
		LongSparseArray<Reference<BroadcastNG>> data;

		/**
		 * A collected entry is removed on lookup, which shifts later indexes down by one.
		 */
		BroadcastNG get(long id)
		{
			if (data == null) return null;

			final Reference<BroadcastNG> ref = data.get(id);
			if (ref != null)
			{
				final BroadcastNG bc = ref.get();
				if (bc != null) return bc;

				data.remove(id);
			}

			return null;
		}

		void put(BroadcastNG bc)
		{
			if (data == null) data = new LongSparseArray<Reference<BroadcastNG>>();

			data.put(bc.id, new SoftReference<BroadcastNG>(bc));
		}

		BroadcastNG getAt(int index)
		{
			if (data == null) return null;

			return get(data.keyAt(index));
		}

		int size()
		{
			return (data != null) ? data.size() : 0;
		}

		/**
		 * Returns null when empty; otherwise returns a new channel with id -1 whose array is
		 * filled by index from the current entries.
		 */
		BroadcastChannelNG getData()
		{
			if (size() == 0) return null;

			final BroadcastChannelNG ch = new BroadcastChannelNG((short) -1, false);

			ch.broadcasts = new BroadcastNG[size()];

			for (int i = 0; i < size(); i++)
				ch.broadcasts[i] = getAt(i);

			return ch;
		}

		void clear()
		{
			if (data != null) data.clear();
		}
	}

}
