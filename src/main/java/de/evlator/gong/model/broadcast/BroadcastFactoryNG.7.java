package de.evlator.gong.model.broadcast;

import android.content.Context;
import android.util.SparseArray;
import de.evlator.io.StreamUtil;
import de.evlator.net.http.HttpClient;
import de.evlator.net.http.HttpClientTask;
import de.evlator.teleepg.base.R;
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

    /**
     * For caching the broadcast data.
     */
    SparseArray<DayBroadcastChannelNG> aDataByDay = new SparseArray<DayBroadcastChannelNG>();

    private Context aContext;

    private HttpClient aHttpClient;

    private short[] aChannelIds = Helper.EMPTY_SHORT_ARRAY;

    private BroadcastChannelNG[] aChannels = BroadcastChannelNG.EMPTY;

    /**
     * Request task whose body must be a JSON array. The parsed array is kept in data until
     * resetState().
     */
    private static class JSONArrayTask extends HttpClientTask {

        public JSONArray data;

        @Override
        public void onProcess(InputStream inputStream) throws IOException {
            try {
                // The whole body is parsed as one array. A JSON error is rethrown as IOException,
                // the only checked exception onProcess may throw.
                data = new JSONArray(StreamUtil.getContent(inputStream));
            } catch (JSONException e) {
                Log.e(this, e);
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
     * For caching the broadcasts for each day.
     *
     */
    static class DayBroadcastChannelNG {

        /**
         * The values are referenced with {@link SoftReference}
         * so that they can be released when memory runs low.
         *
         */
        ShortSparseArray<Reference<BroadcastChannelNG>> data;

        /**
         * Returns the cached channel, or null if the day has no data, the id is unknown or the
         * memory was reclaimed.
         */
        BroadcastChannelNG get(short channelId) {
            if (data == null) {
                return null;
            }
            Reference<BroadcastChannelNG> ref = data.get(channelId);
            if (ref != null) {
                BroadcastChannelNG channel = ref.get();
                if (channel != null) {
                    return channel;
                }
                // Drop entries whose referent was collected, so size() only counts channels that
                // may still be alive.
                data.remove(channelId);
            }
            return null;
        }

        void put(BroadcastChannelNG channel) {
            if (data == null) {
                data = new ShortSparseArray<Reference<BroadcastChannelNG>>();
            }
            // A second put for the same channelId replaces the earlier reference.
            data.put(channel.channelId, new SoftReference<BroadcastChannelNG>(channel));
        }

        /**
         * Returns null when the soft reference at index was cleared. get then removes that entry,
         * which shifts all later indices and shrinks size().
         */
        BroadcastChannelNG getAt(int index) {
            if (data == null) {
                return null;
            }
            return get(data.keyAt(index));
        }

        /**
         * Counts entries including those whose referent has already been collected.
         */
        int size() {
            return data != null ? data.size() : 0;
        }

    }

    /**
     * Builds the rows of a genre list for data.day. Rows come first from the day cache, then from
     * a bulk load of missing channels, then from HTTP requests in batches of rowsPerRequest.
     * Partial results go out with code 2, a failure with code 3, and completion with code 4.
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
            // Genres are numbered from 1, so genre 1 tests bit 0 (value 1) and genre 4 tests bit 3
            // (value 8) of broadcast.genres.
            final int genreFlag = 1 << (data.genre - 1);
            BroadcastChannelNG channel;
            BroadcastNG[] broadcasts;
            BroadcastNG broadcast;
            BroadcastChannelNG[] rows = data.rows;
            int[] rowPositions = data.rowPositions;
            short[] rowChannelIds = data.rowChannelIds;
            short channelId;
            // New rows are appended after those already in data.rows.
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
                // load() stores into aDataByDay, so the day entry is fetched again. If the load
                // fails, pass 2 skips the cache loop, so the null dayChannels is never read.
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
            channelIdsLen = 0;
            for (; pass < 2; pass++) {
                // dann cache alle nötigen sender in einem array
                for (i = 0; data.alive && i < data.useChannelIds.length; i++) {
                    channelId = data.useChannelIds[i];
                    if (channelId != -1) {
                        // prüfe ob der channel schon in der liste der rows vorhanden ist
                        for (index = 0; index < row && rowChannelIds[index] != channelId; index++);

                        if (index == row) {

                            // A reclaimed soft reference shows up as a missing channel and is
                            // loaded again.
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
                                    if ((!data.forDate || broadcast.time >= data.date ||
                                            broadcast.timeEnd > data.date) &&
                                            (broadcast.genres & genreFlag) == genreFlag) {

                                        // Each array grows independently, because the ones passed
                                        // in by data may differ in length.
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
                                        // A row is one broadcast: rowPositions holds its index in
                                        // channel.broadcasts.
                                        rowPositions[row] = index;
                                        rowChannelIds[row] = channelId;

                                        row++;
                                        changed = true;
                                    }
                                }
                                // The channel counts as handled even when none of its broadcasts
                                // matched. done counts channels, not rows.
                                data.useChannelIds[i] = -1;
                                data.done++;
                            }
                        } else {
                            data.useChannelIds[i] = -1;
                            data.done++;
                        }
                    }
                }

                // aChannels entries are nulled after the load pass, so this array keeps no channel
                // strongly reachable.
                if (pass == 1) {
                    for (i = 0; i < aChannels.length; i++) {
                        aChannels[i] = null;
                    }
                }

                // Stop without publishing or sending the final notification once the list is no
                // longer alive.
                if (!data.alive) {
                    return;
                }

                // Trim to the row count, sort, then hand over all three arrays under the lock on
                // data. A reader holding that lock never sees them from different updates.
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
                    sendToForeground(data, 2);

                    changed = false;
                }

                // After the cache pass, the missing ids are loaded in one go. If none are missing
                // or the load fails, pass becomes 2 and the increment ends the loop. Otherwise
                // pass 1 re-reads the refreshed day cache.
                if (pass == 0) {
                    // versuch es noch mal zu laden, diesmal mit den fehlenden channel ids
                    if (channelIdsLen != 0 && load(data.day, aChannelIds, channelIdsLen)) {
                        dayChannels = aDataByDay.get(data.day);
                    } else {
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
                    // The request uses the exact date when filtering by date, otherwise the day.
                    o.put("date", data.forDate ? data.date : data.day);
                    o.put("genre", data.genre);
                } catch (JSONException e) {
                    Log.e(this, e);
                }
                // position carries over between batches. With rowsPerRequest 10 and 25 pending
                // ids, three requests are sent with 10, 10 and 5 ids.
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
                    // Nothing left to request, even if done is still below rowCount. Fall through
                    // to the final notification.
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
                        sendToForeground(data, 3);
                        return;
                    }

                    if (data.alive) {
                        // data.task refers to the request only while it runs. The finally clears
                        // it on every path.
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
                            // A failed request reports code 3 and stops. A cancelled one stops
                            // silently.
                            if (task.getState().isFailure()) {
                                sendToForeground(data, 3);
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
                        // resetState() nulls task.data, so the array is kept in arr first. The
                        // same task object is reused for the next batch.
                        task.resetState();

                        // lese die daten aus...
                        for (i = 0, arrLen = arr.length(); i < arrLen; i++) {
                            channelObject = arr.optJSONObject(i);
                            if (channelObject != null) {
                                try {
                                    // The id is narrowed to short, like all channel ids here. -1
                                    // is the marker for an empty or handled slot, so it is never
                                    // accepted.
                                    channelId = (short) channelObject.getInt("id");
                                    if (channelId == -1) {
                                        continue;
                                    }
                                    // nur angefragte sender übernehmen
                                    for (index = 0; index < data.useChannelIds.length && data.useChannelIds[index] != channelId; index++);
                                    if (index == data.useChannelIds.length) {
                                        continue;
                                    }
                                    // sender als geholt markieren
                                    data.useChannelIds[index] = -1;

                                    BroadcastNG broadcast_;
                                    JSONArray broadcastsArray;

                                    broadcastsArray = channelObject.optJSONArray("broadcasts");

                                    // A channel without broadcasts is done but adds no rows.
                                    if (broadcastsArray == null || (broadcastsLen = broadcastsArray.length()) == 0) {
                                        data.done++;
                                        continue;
                                    }
                                    broadcasts = new BroadcastNG[Helper.idealObjectArraySize(broadcastsLen)];
                                    for (index = k = 0; k < broadcastsLen; k++) {
                                        broadcastObject = broadcastsArray.optJSONObject(k);
                                        if (broadcastObject != null) {
                                            broadcast_ = new BroadcastNG(broadcastObject);
                                            // Broadcasts without their own channel id take the id
                                            // of the enclosing channel object.
                                            if (broadcast_.channelId == -1) {
                                                // fehlt der channel oder sonst was, auffüllen
                                                broadcast_.channelId = channelId;
                                            }

                                            // Only the date is filtered here. The genre is already
                                            // part of the request object.
                                            if (!data.forDate || (broadcast_.time >= data.date || broadcast_.timeEnd > data.date)) {
                                                broadcasts[index++] = map(broadcast_);
                                            }
                                        }
                                    }
                                    if (index == 0) {
                                        data.done++;
                                        continue;
                                    }
                                    broadcasts = Helper.resize(broadcasts, index);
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
                                    // One row per kept broadcast, all pointing to the same new
                                    // channel. This channel is not added to the day cache.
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
                        sendToForeground(data, 2);

                        changed = false;
                    }
                }
            }
            // fertig mit dem holen der daten!
            sendToForeground(data, 4);

            if (DebugFlags.BROADCAST_DATA) Log.d(this, "doLoadBroadcastGenreList(...) fin: " + data.done + "/" + data.rowCount + " " + data.alive);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

}
