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

public class BroadcastFactoryNG {

	private static final int MSG_DATA_START = 1;

	private static final int MSG_DATA_UPDATE = 2;

	private static final int MSG_DATA_FAILED = 3;

	private static final int MSG_DATA_DONE = 4;

	private static final short HIGHLIGHTS_CHANNEL = -1;

	static TimeZone REMOTE_TIME_ZONE = TimeZone.getTimeZone("Europe/Berlin");

	private static Calendar REMOTE_CALENDAR = Calendar.getInstance(REMOTE_TIME_ZONE);

	/**
	 * Calendar is not thread-safe, so a separate instance is kept for use off the main loop.
	 */
	private static Calendar REMOTE_CALENDAR_NON_MAINLOOP = Calendar.getInstance(REMOTE_TIME_ZONE);

	private static Calendar LOCAL_CALENDAR = Calendar.getInstance();

	/**
	 * Re-reads the remote zone and rebuilds all calendars; LOCAL_CALENDAR picks up the current
	 * default zone.
	 */
	public static void update() {
		REMOTE_TIME_ZONE = TimeZone.getTimeZone("Europe/Berlin");
		REMOTE_CALENDAR = Calendar.getInstance(REMOTE_TIME_ZONE);
		REMOTE_CALENDAR_NON_MAINLOOP = Calendar.getInstance(REMOTE_TIME_ZONE);
		LOCAL_CALENDAR = Calendar.getInstance();
	}

	static class DayBroadcastChannelNG {

		/**
		 * Soft references let channel data be reclaimed under memory pressure; get() prunes
		 * cleared entries.
		 */
		ShortSparseArray<Reference<BroadcastChannelNG>> data;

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

		void put(BroadcastChannelNG o) {
			if (data == null) {
				data = new ShortSparseArray<Reference<BroadcastChannelNG>>();
			}

			data.put(o.channelId, new SoftReference<BroadcastChannelNG>(o));
		}

		/**
		 * A cleared entry is removed and null is returned, which shifts the indices of the
		 * following entries down by one.
		 */
		BroadcastChannelNG getAt(int idx) {
			if (data == null) {
				return null;
			}

			return get(data.keyAt(idx));
		}

		int size() {
			return (data != null) ? data.size() : 0;
		}

	}

	private static class BroadcastFactoryForegroundHandler extends Handler {

		BroadcastFactoryForegroundHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			BroadcastDataNG data = (BroadcastDataNG) msg.obj;

			// Messages for requests that are no longer alive are dropped.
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
					data.fireFailed("Es ist Fehler beim Laden aufgetreten.");
					break;
				case MSG_DATA_DONE:
					// Set before fireDone so listeners already see the request as finished.
					data.requestFinished = true;
					data.fireDone();
					break;
				default:
					break;
				}
			}
		}

	}

	private HttpClient aHttpClient;

	private File aRootPath;

	private BroadcastFactoryForegroundHandler aForegroundHandler;

	private BroadcastFactoryBackgroundWorker aBackgroundWorker;

	SparseArray<DayBroadcastChannelNG> aDataByDay = new SparseArray<DayBroadcastChannelNG>();

	private DayBroadcastHighlight aHighlights = new DayBroadcastHighlight();

	private byte[] aBuffer = Helper.EMPTY_BYTE_ARRAY;

	private short[] aChannelIds = Helper.EMPTY_SHORT_ARRAY;

	private BroadcastChannelNG[] aChannels = BroadcastChannelNG.EMPTY;

	private Context aContext;

	private BroadcastFactoryNG(Context context) {
		FileManager.prepareInstance(context);

		aRootPath = new File(FileManager.getInstance().getRoot().getParentFile(), "bcCache");

		aForegroundHandler = new BroadcastFactoryForegroundHandler(context.getMainLooper());
		aBackgroundWorker = new BroadcastFactoryBackgroundWorker(this);

		aBackgroundWorker.start();

		aHttpClient = HttpClient.newInstance(context);

		aContext = context;
	}

	public synchronized void clearCache() {
		// Pending messages and queued work are dropped before the caches are emptied, so no queued
		// load runs against a half-cleared state.
		aForegroundHandler.removeCallbacksAndMessages(null);
		aBackgroundWorker.removeAll();
		aDataByDay.clear();
		aHighlights.clear();
		FileManager.deleteRecursive(aRootPath);
	}

	static BroadcastFactoryNG aInstance;

	public synchronized static BroadcastFactoryNG getInstance(Context context) {
		if (aInstance == null) {
			// The application context is kept because the singleton outlives any caller's context.
			aInstance = new BroadcastFactoryNG(context.getApplicationContext());
		}

		return aInstance;
	}

	/**
	 * Returns true when memory already satisfies the request. Single-item types are complete at
	 * done == 1, list types at done == rowCount; type 6 is always looked up again.
	 */
	boolean loadFast(BroadcastDataNG data) {
		switch (data.type) {
		case 3:
			return (data.done == 1) || doLoadBroadcastFast(data);
		case 4:
			return (data.done == 1) || doLoadHighlightsFast(data);
		case 8:
			return (data.done == 1) || doLoadFullHighlightsFast(data);
		case 1:
			return (data.done == data.rowCount) || doLoadProgramByStationFast(data);
		case 9:
			return (data.done == data.rowCount) || doLoadProgramByDayFast(data);
		case 2:
			return (data.done == data.rowCount) || doLoadCurrentFast(data);
		case 10:
			return (data.done == 1) || doLoadTvTopicFast(data);
		case 5:
			return (data.done == data.rowCount) || doLoadBroadcastListFast(data);
		case 6:
			return doLoadBroadcastGenreListFast(data);
		default:
			return false;
		}
	}

	public void enqueue(final BroadcastDataNG data) {
		boolean send = false;

		// Only types 3 and 4 are complete after one item; all others when done reaches rowCount.
		// Complete requests are not queued.
		if ((data.type == 3) || (data.type == 4)) {
			send = (data.done == 1);
		} else {
			send = (data.done == data.rowCount);
		}

		if (!send) {
			aBackgroundWorker.add(data);
		}
	}

	public synchronized void remove(final BroadcastDataNG data) {
		if (data != null) {
			aBackgroundWorker.remove(data);
			// Removes every pending foreground message whose token is this data object.
			aForegroundHandler.removeCallbacksAndMessages(data);
		}
	}

	private boolean doLoadBroadcastFast(BroadcastDataNG data) {
		if (data.broadcast == null) {
			final long id = data.broadcastId;
			// With an unknown date the time cutoff below never triggers, so each channel is
			// scanned in full.
			final int date = (data.date == -1) ? Integer.MAX_VALUE : data.date;	// Bei ab Param wird -1 als "unbekannt" behandelt
			int dayIdx = 0;


			do {
				// With a fixed day the do-while runs once; otherwise it walks every cached day
				// until the broadcast is found or the days run out.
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
				data.done = 1;
				return true;
			}
		}

		return false;
	}

	private void doLoadBroadcast(final BroadcastDataNG data) {
		if (DebugFlags.BROADCAST_DATA) {
			Log.d(this, "doLoadBroadcast(...) start: " + data.broadcastId + " " +
					((data.broadcast == null) ? "none" : (((data.broadcast.flags & 0x4000) == 0) ? "full" : "partial")) + " " +
					(data.alive));
		}

		// Nothing is fetched for dead or already answered requests, yet DONE is still posted.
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

			data.task = task;

			try {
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

				// The request may have been dropped while it ran; a dropped request sends no
				// message at all, not even DONE.
				if (!data.alive) {
					return;
				}

				if (task.getState().isFailure()) {
					sendToForeground(data, MSG_DATA_FAILED);

					return;
				}

				// A cancelled request returns without DONE, unlike a failed one.
				if (task.getState().isCancelled()) {
					return;
				}
			} finally {
				// Cleared on every exit, including the early returns above.
				data.task = null;
			}

			if (!data.alive) {
				return;
			}

			JSONArray result = task.data;
			boolean added = false;

			try {
				// Any result count other than exactly one leaves the data unchanged, but DONE is
				// still sent below.
				if (result.length() == 1) {
					if (data.broadcast == null) {
						data.broadcast = new BroadcastNG(result.getJSONObject(0));
					} else {
						data.broadcast.update(new BroadcastNG(result.getJSONObject(0)));
					}

					// The date is taken from the broadcast so a later in-memory search can stop at
					// its time.
					data.date = data.broadcast.time;
					// Fetched data is full, so the partial mark is cleared; the next loadFast then
					// accepts this broadcast without a request.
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

	private static class JSONArrayTask extends HttpClientTask {

		public JSONArray data;

		@Override
		public void onProcess(InputStream is)
				throws IOException {
			try {
				data = new JSONArray(StreamUtil.getContent(is));
			} catch (JSONException ex) {
				Log.e(this, ex);
				// JSON errors surface as an IOException from onProcess.
				throw new IOException();
			}
		}

		@Override
		public void resetState() {
			super.resetState();

			data = null;
		}

	}

}
