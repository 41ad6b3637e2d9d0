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

    SparseArray<DayBroadcastChannelNG> aDataByDay = new SparseArray<>();

    private short[] aChannelIds = Helper.EMPTY_SHORT_ARRAY;

    private HttpClient aHttpClient;
    private Context aContext;

    private void doLoadProgramBySearch(BroadcastDataNG data) {
        if (DebugFlags.BROADCAST_DATA)
            Log.d(this, "doLoadProgramBySearch(...) start: " + data.rowCount + " " + data.alive);

        if (!data.alive || data.done >= data.rowCount) {
            sendToForeground(data, 4);
            if (DebugFlags.BROADCAST_DATA) Log.d(this, "doLoadProgramBySearch(...) fin: " + data.done + "/" + data.rowCount + " " + data.alive);
            return;
        }

        // This is a reusable scratch buffer for one batch of channel ids, grown to at least the
        // number of input channels.
        aChannelIds = Helper.newAlignedIfTooSmall(aChannelIds, data.inChannelIds.length);

        // i is never reset, so each batch resumes scanning useChannelIds where the previous batch
        // stopped.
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
        // New rows are appended after the rows already in data.
        int row = rows.length;

        try {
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
                        // A linear search drops ids already in this batch. A value of -1 marks ids
                        // that are already consumed.
                        for (k = 0; k < nc && aChannelIds[k] != c; k++) ;
                        if (k == nc) {
                            aChannelIds[nc] = c;
                            nc++;
                        }
                    }
                }

                // Zero means no unconsumed id is left from position i onward.
                if (nc <= 0)
                    break;

                jar = new JSONArray();
                for (k = 0; k < nc; k++)
                    jar.put(aChannelIds[k]);

                try {
                    // The same request object is reused. Only "channels" changes per batch, while
                    // date and search fields stay.
                    jd.put("channels", jar);
                } catch (JSONException e) {
                    Log.e(this, e);
                    sendToForeground(data, 3);
                    return;
                }

                if (!data.alive)
                    break;

                // The in-flight task is exposed on data during the request. The finally block
                // clears it on every path.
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
                        sendToForeground(data, 3);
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
                // resetState clears task.data, so the parsed array must be taken before this call.
                task.resetState();

                n = jar.length();
                for (j = 0; j < n; j++) {
                    jo = jar.optJSONObject(j);
                    if (jo == null)
                        continue;

                    try {
                        // The id is narrowed to short, so values outside the short range wrap.
                        c = (short) jo.getInt("id");
                        if (c == -1)
                            continue;

                        for (k = 0; k < data.useChannelIds.length && data.useChannelIds[k] != c; k++) ;
                        if (k == data.useChannelIds.length)
                            continue;

                        // Only the first matching slot is consumed here. Later duplicates are
                        // handled after the response loop.
                        data.useChannelIds[k] = -1;

                        jbc = jo.optJSONArray("broadcasts");
                        if (jbc == null) {
                            data.done++;
                            continue;
                        }

                        m = jbc.length();
                        if (m == 0) {
                            data.done++;
                            continue;
                        }

                        bcs = new BroadcastNG[Helper.idealObjectArraySize(m)];

                        for (tn = k = 0; k < m; k++) {
                            jo = jbc.optJSONObject(k);
                            if (jo == null)
                                continue;

                            BroadcastNG bc = new BroadcastNG(jo);
                            // Broadcasts without their own channel id take the id of the enclosing
                            // channel.
                            if (bc.channelId == -1)
                                bc.channelId = c;

                            bcs[tn++] = map(bc);
                        }

                        if (tn == 0) {
                            data.done++;
                            continue;
                        }

                        bcs = Helper.resize(bcs, tn);

                        BroadcastChannelNG ng = new BroadcastChannelNG(c, true);
                        ng.broadcasts = bcs;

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
                            // Every broadcast of the channel gets its own row sharing the same
                            // channel object, and the row position indexes into its broadcasts.
                            // For example, three broadcasts for channel 7 add rows (ng, 0, 7),
                            // (ng, 1, 7) and (ng, 2, 7).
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

                    // Reached only when this channel added at least one row. The continues above
                    // skip it.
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

                // Leave the batch loop after the first batch that produced rows, so partial
                // results get published. The outer loop then continues with the next batch.
                if (b)
                    break;
            }

            // The arrays are trimmed to the row count before sorting and publishing. The next pass
            // therefore grows them again before appending.
            if (b) {
                rows = Helper.resize(rows, row);
                rowPositions = Helper.resize(rowPositions, row);
                rowChannelIds = Helper.resize(rowChannelIds, row);

                sort(row, rows, rowPositions, rowChannelIds, data.inChannelIds);

                // The pending arrays are swapped in under the data lock so that all three are
                // replaced together.
                synchronized (data) {
                    data.pendingRows = rows;
                    data.pendingRowPositions = rowPositions;
                    data.pendingRowChannelIds = rowChannelIds;
                }

                sendToForeground(data, 2);
            } else {
                break;
            }
        } while (true);

        sendToForeground(data, 4);

        if (DebugFlags.BROADCAST_DATA)
            Log.d(this, "doLoadProgramBySearch(...) fin: " + data.done + "/" + data.rowCount + " " + data.alive);
    }

    private boolean doLoadProgramByStationFast(BroadcastDataNG data) {
        boolean b = false;

        DayBroadcastChannelNG ng = aDataByDay.get(data.day);
        if (ng != null) {
            BroadcastChannelNG n;
            BroadcastNG[] bcs;
            BroadcastNG bc;
            short c;
            int i, j, k;

            // Only rows with position -1 are looked up in the cache for data.day. The method
            // returns true if any row was filled.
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
                                // Picks the first broadcast starting at or after the date or still
                                // running at it. If there is none, k ends at bcs.length.
                                if ((bc.time >= data.date) || (bc.timeEnd > data.date))
                                    break;
                            }

                            data.rowPositions[i] = k;
                        } else {
                            data.rowPositions[i] = 0;
                        }

                        data.done++;

                        // Later rows for the same channel reuse the result and each counts as
                        // done.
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

    private static class JSONArrayTask extends HttpClientTask {
        public JSONArray data;

        @Override
        public void onProcess(InputStream in) throws IOException {
            try {
                data = new JSONArray(StreamUtil.getContent(in));
            } catch (JSONException e) {
                Log.e(this, e);
                // Parse failures are turned into an IOException so the request ends through the
                // client's I/O error path.
                throw new IOException();
            }
        }

        @Override
        public void resetState() {
            super.resetState();
            data = null;
        }
    }

    // channels of one day, held by soft references
    static class DayBroadcastChannelNG {
        ShortSparseArray<Reference<BroadcastChannelNG>> data;

        BroadcastChannelNG get(short channelId) {
            if (data == null)
                return null;

            Reference<BroadcastChannelNG> ref = data.get(channelId);
            if (ref != null) {
                BroadcastChannelNG ng = ref.get();
                if (ng != null)
                    return ng;

                // An entry whose reference was cleared is dropped on lookup.
                data.remove(channelId);
            }

            return null;
        }

        void put(BroadcastChannelNG ng) {
            if (data == null)
                data = new ShortSparseArray<>();

            // Replaces any earlier entry for the same channel id.
            data.put(ng.channelId, new SoftReference<>(ng));
        }

        BroadcastChannelNG getAt(int index) {
            if (data == null)
                return null;

            // This goes through get, so a cleared entry yields null and is removed, which shifts
            // the later indexes.
            return get(data.keyAt(index));
        }

        int size() {
            return data != null ? data.size() : 0;
        }
    }

}
