package de.evlator.gong.model.broadcast;

import android.content.Context;
import android.util.SparseArray;
import de.evlator.io.StreamUtil;
import de.evlator.net.http.HttpClient;
import de.evlator.net.http.HttpClientTask;
import de.evlator.teleepg.base.R;
import de.evlator.util.CalendarUtil;
import de.evlator.util.DebugFlags;
import de.evlator.util.Helper;
import de.evlator.util.Log;
import de.evlator.util.ShortSparseArray;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BroadcastFactoryNG {

	private static class JSONArrayTask extends HttpClientTask {

		public JSONArray data;

		@Override
		public void onProcess(final InputStream pInputStream) throws IOException {
			try {
				// A JSON parse error is rethrown as IOException, so the task ends as a failure
				// instead of leaving data null.
				data = new JSONArray(StreamUtil.getContent(pInputStream));
			} catch (final JSONException exception) {
				Log.e(this, exception);
				throw new IOException();
			}
		}

		@Override
		public void resetState() {
			super.resetState();
			data = null;
		}
	}
	
	static class DayBroadcastChannelNG {

		/**
		 * The values are soft references, so the GC may clear cached channels when memory runs
		 * low.
		 */
		ShortSparseArray<Reference<BroadcastChannelNG>> data;

		BroadcastChannelNG get(final short pChannel) {

			if (data == null) {
				return null;
			}

			final Reference<BroadcastChannelNG> channelRef = data.get(pChannel);

			if (channelRef != null) {

				final BroadcastChannelNG channel = channelRef.get();

				if (channel != null) {
					return channel;
				} else {
					// A cleared entry is removed here. Because of this, size() can shrink and the
					// indices used by getAt can shift between calls.
					data.remove(pChannel);
				}
			}

			return null;
		}

		void put(final BroadcastChannelNG pChannel) {

			if (data == null) {
				data = new ShortSparseArray<>();
			}

			data.put(pChannel.channelId, new SoftReference<>(pChannel));
		}

		BroadcastChannelNG getAt(final int pIndex) {

			if (data == null) {
				return null;
			}

			return get(data.keyAt(pIndex));
		}

		int size() {
			return data != null ? data.size() : 0;
		}
	}

	SparseArray<DayBroadcastChannelNG> aDataByDay = new SparseArray<>();
	private DayBroadcastHighlight aHighlights = new DayBroadcastHighlight();
	private short[] aChannelIds = Helper.EMPTY_SHORT_ARRAY;
	private BroadcastChannelNG[] aChannels = BroadcastChannelNG.EMPTY;
	private HttpClient aHttpClient;
	private Context aContext;

	private boolean doLoadHighlightsFast(final BroadcastDataNG pBroadcastData) {

		final int day = pBroadcastData.day;
		final DayBroadcastChannelNG dataHighlight = aDataByDay.get(day);

		final BroadcastChannelNG[] rows = pBroadcastData.rows;
		boolean changed = false;

		if (dataHighlight != null) {
			// Channel id -1 is the key for the unfiltered highlights row of a day. rows must have
			// at least one slot.
			final BroadcastChannelNG unfilteredDataHighlight = dataHighlight.get((short) -1);

			if (unfilteredDataHighlight != null) {
				changed = true;
				rows[0] = unfilteredDataHighlight;
				pBroadcastData.rowPositions[0] = 0;
				pBroadcastData.done++;
			}
		}

		return changed;
	}

	private void doLoadHighlights(final BroadcastDataNG pBroadcastData) {

		if (DebugFlags.BROADCAST_DATA) {
			Log.d(this, "doLoadHighlights(...) start: " + pBroadcastData.alive);
		}

		final int day = pBroadcastData.day;

		DayBroadcastChannelNG dataHighlight = aDataByDay.get(day);
		boolean changed = false;

		// The shared buffer is reused, and only its first slot is passed to load.
		aChannelIds = Helper.newAlignedIfTooSmall(aChannelIds, 1);
		aChannelIds[0] = -1;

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

		// This loop runs at most once from the cache and once after a load. It stops as soon as
		// row 0 is filled or state reaches 2.
		for (; state < 2 && pBroadcastData.rows[0] == null; state++) {

			// ggf. highlights uebernehmen
			
			final BroadcastChannelNG unfilteredDataHighlight = dataHighlight.get((short) -1);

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
				sendToForeground(pBroadcastData, 2);
				changed = false;
			}

			// ggf. highlights laden

			if (state == 0) {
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

			final JSONArrayTask jsonArrayTask = new JSONArrayTask();

			if (pBroadcastData.alive) {
				// The task is stored only while the request runs. The finally block clears it
				// again on every return path.
				pBroadcastData.task = jsonArrayTask;

				try {
					if (pBroadcastData.dataRequestUrl != null) {
						HttpClient.execute(aContext, HttpClient.formatUrl(pBroadcastData.dataRequestUrl, aContext.getString(R.string.user_agent_uri_highlights), Helper.toMap("date", Integer.toString(day), "format", "json"), pBroadcastData.dataRequestUrlQS), jsonArrayTask, aHttpClient, 0);
					} else {
						HttpClient.execute(aContext, aContext.getString(R.string.user_agent_url_format, aContext.getString(R.string.user_agent_uri_highlights)), Helper.toMap("date", Integer.toString(day), "format", "json"), jsonArrayTask, aHttpClient, 0);
					}

					if (!pBroadcastData.alive) {
						return;
					}

					if (jsonArrayTask.getState().isFailure()) {
						sendToForeground(pBroadcastData, 3);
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
				// The array was already taken into arr, so clearing the task here only drops its
				// own reference.
				jsonArrayTask.resetState();

				if (DebugFlags.BROADCAST_DATA) {
					Log.d(this, arr.toString());
				}

				final int anz = arr.length();
				BroadcastNG[] broadcasts = new BroadcastNG[Helper.idealObjectArraySize(anz)];
				int anzBroadcasts = 0;
				boolean error = false;

				for (int j = 0; j < anz; j++) {
					final JSONObject broadcastObj = arr.optJSONObject(j);

					if (broadcastObj != null) {
						try {
							final BroadcastNG broadcast = new BroadcastNG(broadcastObj);
							broadcasts[anzBroadcasts++] = map(broadcast);
						} catch (final JSONException exception) {
							Log.e(this, exception);
							// If any entry fails to parse, the result is still shown but never
							// cached or saved, so a later call fetches it again. Array items that
							// are not objects are skipped without setting error.
							error = true;
						}
					}
				}

				// fill return broadcasts

				broadcasts = Helper.resize(anzBroadcasts == 0 ? BroadcastNG.EMPTY : broadcasts, anzBroadcasts);

				final BroadcastChannelNG broadcastsChannel = new BroadcastChannelNG((short) -1, false);
				broadcastsChannel.broadcasts = broadcasts;

				// speichere highlights im cache

				if (!error) {
					// dataHighlight stays null when state 2 was reached before any cache entry
					// existed. The map is checked again before a new entry is created.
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

				sendToForeground(pBroadcastData, 2);
			}
		}

		if (!pBroadcastData.alive) {
			return;
		}

		sendToForeground(pBroadcastData, 4);

		if (DebugFlags.BROADCAST_DATA) {
			Log.d(this, "doLoadHighlights(...) fin: " + pBroadcastData.done + " " + pBroadcastData.alive);
		}
	}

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
						sendToForeground(pBroadcastData, 3);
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
				final int now = (int) (System.currentTimeMillis() / 1000);
				// Only broadcasts whose highlight day is not before the current one are kept. This
				// result is never cached, and parse errors are only logged.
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

				final BroadcastChannelNG broadcastsChannel = new BroadcastChannelNG((short) -1, false);
				broadcastsChannel.broadcasts = broadcasts;

				// fill return rows

				pBroadcastData.rows[0] = broadcastsChannel;
				pBroadcastData.rowPositions[0] = 0;
				pBroadcastData.done++;

				sendToForeground(pBroadcastData, 2);
			}
		}

		if (!pBroadcastData.alive) {
			return;
		}

		sendToForeground(pBroadcastData, 4);

		if (DebugFlags.BROADCAST_DATA) {
			Log.d(this, "doLoadFullHighlights(...) fin: " + pBroadcastData.done + " " + pBroadcastData.alive);
		}
	}

	private static void sort(final int pAnz, final BroadcastChannelNG[] pRows, final int[] pPos, final short[] pChannelIds, final short[] pInChannelIds) {

		int anzSameTime;

		for (int i = 0; i < pAnz; i += anzSameTime) {

			// Each pass of this loop takes the earliest remaining broadcast time among entries
			// i..pAnz-1 and gathers every entry with that time into one block starting at i. Every
			// pPos[x] must index an existing broadcast in pRows[x].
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

				// The scan starts at the first entry with the minimum time and moves matches into
				// i, i+1, and so on. All three arrays are swapped together, so row, position and
				// channel id stay aligned.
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

				// Tied entries are ordered by where their channel appears in pInChannelIds. A
				// channel that is not listed gets pos1 equal to the length, so every listed
				// channel comes before it.
				for (; i < end; i = next) {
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

							// Together with the loop's l++, this re-checks slot l, which now holds
							// the entry swapped out of i. pos1 then tracks the best rank found so
							// far.
							l--;
							pos1 = pos2;
						}
					}

					anzSameTime--;
				}
			}
		}
	}

	private boolean doLoadBroadcastGenreListFast(final BroadcastDataNG pBroadcastData) {

		boolean changed = false;

		// pruefe cache

		final DayBroadcastChannelNG data = aDataByDay.get(pBroadcastData.day);

		// ermittle sendungen vom sender und einer bestimmten gattung

		if (data != null) {
			// Genre numbers start at 1, so genre 3 becomes mask 1 << 2 = 4. A genre of 0 would
			// shift by -1, which Java treats as a shift by 31.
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

				// Channels that already have a row are skipped here and marked as done below.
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

							// With forDate set, only broadcasts that end before or at date are
							// dropped. A broadcast running across date is kept.
							if (pBroadcastData.forDate && rowsBroadcast.time < pBroadcastData.date && rowsBroadcast.timeEnd <= pBroadcastData.date) {
								continue; // beginnt und endet vor dem ermittelten zeitpunkt
							}

							// Each matching broadcast adds one row entry. The same channel can
							// appear several times, each time with its own start position.
							if ((rowsBroadcast.genres & genre) == genre) {
								changed = true;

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

				// The arrays are built locally and set together under the lock, so anyone
				// synchronizing on pBroadcastData sees rows, positions and ids of the same length.
				synchronized (pBroadcastData) {
					pBroadcastData.rows = rows;
					pBroadcastData.rowPositions = rowPositions;
					pBroadcastData.rowChannelIds = rowChannelIds;
				}
			}
		}

		return changed;
	}
}
