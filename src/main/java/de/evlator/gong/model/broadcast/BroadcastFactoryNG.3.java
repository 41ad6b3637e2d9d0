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
    private Context aContext;
    private HttpClient aHttpClient;
    private short[] aChannelIds = Helper.EMPTY_SHORT_ARRAY;
    private BroadcastChannelNG[] aChannels = BroadcastChannelNG.EMPTY;

    SparseArray<DayBroadcastChannelNG> aDataByDay = new SparseArray<DayBroadcastChannelNG>();

    /**
     * Parse errors are turned into IOException so they surface through the task's failure state.
     */
    private static class JSONArrayTask extends HttpClientTask {
        public JSONArray data;

        @Override
        public void onProcess(InputStream pInputStream) throws IOException {
            try {
                data = new JSONArray(StreamUtil.getContent(pInputStream));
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
     * This is the per-day cache from channel id to soft reference. Entries may vanish under memory
     * pressure, so every lookup must handle null.
     */
    static class DayBroadcastChannelNG {
        ShortSparseArray<Reference<BroadcastChannelNG>> data;

        /**
         * Cleared soft references are removed on lookup, so the map only keeps live or unread
         * entries.
         */
        BroadcastChannelNG get(short pChannelId) {
            if (data == null) {
                return null;
            }
            Reference<BroadcastChannelNG> lReference = data.get(pChannelId);
            if (lReference != null) {
                BroadcastChannelNG lResult = lReference.get();
                if (lResult != null) {
                    return lResult;
                }
                else {
                    data.remove(pChannelId);
                }
            }
            return null;
        }

        void put(BroadcastChannelNG pChannel) {
            if (data == null) {
                data = new ShortSparseArray<Reference<BroadcastChannelNG>>();
            }
            data.put(pChannel.channelId, new SoftReference<BroadcastChannelNG>(pChannel));
        }

        /**
         * get() removes a cleared reference. That can shift later indices and shrink size() while
         * a caller is iterating.
         */
        BroadcastChannelNG getAt(int pIndex) {
            if (data == null) {
                return null;
            }
            return get(data.keyAt(pIndex));
        }

        int size() {
            return (data != null) ? data.size() : 0;
        }
    }

    private void doLoadProgramByStation(final BroadcastDataNG pRequest) {
        if (DebugFlags.BROADCAST_DATA) {
            Log.d(this, "doLoadProgramByStation(...) start: " + pRequest.rowCount + " " + pRequest.alive);
        }
        DayBroadcastChannelNG lChannels = null;
        int lPass = 0;
        lChannels = aDataByDay.get(pRequest.day);
        if (lChannels == null) {
            // aChannelIds is scratch space reused for the unique-id list and the pending list. It
            // must hold at least rowCount entries.
            aChannelIds = Helper.newAlignedIfTooSmall(aChannelIds, pRequest.rowCount);
            int i = 0;
            // doppelte Channel IDs raus
            for (int r = 0; r < pRequest.rowCount; r++) {
                final short lChannelId = pRequest.inChannelIds[r];
                int c = 0;
                // This is a linear duplicate check, so it costs quadratic time in rowCount.
                for (; c < i && aChannelIds[c] != lChannelId; c++) {
                }
                if (c == i) {
                    // nix gefunden, dieser ist einzigartig
                    aChannelIds[i] = lChannelId;
                    i++;
                }
            }
            // load is only tried with at least one id. If nothing is unique or loading fails, the
            // cache scans are skipped.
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
        // lPass selects the work. 0 means the day was already cached: scan it, collect uncached
        // ids, load them, then rescan as pass 1. 1 means the day was just loaded: scan it once,
        // with no collecting. 2 skips both scans.
        for (; lPass < 2; lPass++) {
            // alles übernehmen, was im Cache liegt
            for (int r = 0; pRequest.alive && r < pRequest.rowCount; r++) {
                // Rows already filled are skipped, so a second pass never counts them towards done
                // again.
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
                        // This skips broadcasts that both start and end at or before the requested
                        // date, so p lands on the first running or upcoming one, or on the array
                        // length if all have ended. For example, with date 100 and broadcasts
                        // 50-90, 90-120 and 120-150, p is 1.
                        for (; p < lBroadcasts.length 
                                && (lBroadcasts[p].time < pRequest.date && lBroadcasts[p].timeEnd <= pRequest.date); p++) {
                        }
                        pRequest.rowPositions[r] = p;
                    } else {
                        pRequest.rowPositions[r] = 0;
                    }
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
                for (int r = 0; r < aChannels.length; r++) {
                    aChannels[r] = null;
                }
            }
            // abgebrochen?
            if (!pRequest.alive) {
                return;
            }
            // Fortschritt an den Client melden
            if (s) {
                // Code 2 reports progress after any newly filled rows.
                sendToForeground(pRequest, 2);
                s = false;
            }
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
                // A failure here is only logged, and the request is still built.
                o.put("date", pRequest.day); 
            } catch (JSONException e) {
                Log.e(this, e);
            }
            int newChannelCount = 0;
            
            // Each iteration sends one batch chosen by selectPendingChannels. The loop ends when
            // all rows are done, the request dies, or nothing more is selected.
            while(pRequest.alive && pRequest.done < pRequest.rowCount) {
                if (DebugFlags.BROADCAST_DATA) {
                    Log.d(this, "doLoadProgramByStation(...) run:" + newChannelCount + "/" + pRequest.done + "/" + pRequest.rowCount + " " + pRequest.alive);
                }
                newChannelCount = selectPendingChannels(pRequest);
                if (newChannelCount <= 0) {
                    break;
                }
                // Konstruiere Request JSON
                {
                    JSONArray lArray = null;
                    try {
                        lArray = new JSONArray();
                        // The shared request object gets a fresh "channels" array per batch. The
                        // "date" entry stays.
                        o.put("channels", lArray);
                        for (int i = 0; i < newChannelCount; i++) {
                            lArray.put(aChannelIds[i]);
                        }
                    } catch (JSONException e) {
                        Log.e(this, e);
                        sendToForeground(pRequest, 3);
                        return;
                    }
                }
                // abgebrochen?
                if (pRequest.alive) {
                    // The running task is exposed on the request during the blocking call. It is
                    // cleared again in the finally block, whichever way the call ends.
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
                            BroadcastFactoryNG.this.sendToForeground(pRequest, 3);
                            return;
                        } // Task abgebrochen
                        else if (lTask.getState().isCancelled()) {
                            return;
                        }
                        pRequest.task = null;
                        if (!pRequest.alive) {
                            return;
                        }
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
                            boolean lFilled = false; // fehlerhafte Einträge in der Antwort
                            for (int i = 0; i < lRowCount; i++) {
                                lObj = lResponse.optJSONObject(i);
                                if (lObj == null) {
                                    lFilled = true;
                                    continue;
                                }

                                try {
                                    // A missing or non-numeric id throws here, and the whole entry
                                    // counts as malformed.
                                    final int c = lObj.getInt("id");
                                    // Zeile zur Channel ID suchen
                                    int r = 0;
                                    for (; r < pRequest.rowCount && pRequest.inChannelIds[r] != c; r++) {
                                    }
                                    // Ids that match no requested row are ignored. They are
                                    // neither cached nor saved.
                                    if (r != pRequest.rowCount) {
                                        // aus den ausstehenden Channel IDs entfernen
                                        for (int p = 0; p < newChannelCount; p++) {
                                            if (aChannelIds[p] == c) {
                                                // This removes the answered id from the pending list
                                                // by shifting the tail left. For example, with
                                                // pending 5,7,9 and an answer for 7, the list
                                                // becomes 5,9 and the count drops to 2. Whatever is
                                                // left after the response loop got no answer.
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
                                        // The array is sized up front and then trimmed to j,
                                        // because null entries are skipped.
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
                                            lExemplar = BroadcastNG.EMPTY;
                                        }
                                        lExemplar = Helper.resize(lExemplar, j);
                                        lChannel = new BroadcastChannelNG(d, false);
                                        lChannel.broadcasts = lExemplar;
                                    } else {
                                        lChannel = new BroadcastChannelNG(pRequest.inChannelIds[r], false);
                                    }
                                    // The day cache is created on the first answered channel,
                                    // since no cached day may have existed before.
                                    if (lChannels == null) {
                                        lChannels = new DayBroadcastChannelNG();
                                        aDataByDay.put(pRequest.day, lChannels);
                                    }
                                    lChannels.put(lChannel);
                                    pRequest.rows[r] = lChannel;
                                    int lPosition = 0;
                                    if (pRequest.forDate) {
                                        final BroadcastNG[] x = lChannel.broadcasts;
                                        // This is the same rule as the cache scan, written as a
                                        // break condition, so cached and freshly fetched rows get
                                        // matching positions.
                                        while (lPosition < x.length) {
                                            if (x[lPosition].time >= pRequest.date || x[lPosition].timeEnd > pRequest.date)
                                                break;
                                            lPosition++;
                                        }
                                        pRequest.rowPositions[r] = lPosition;
                                    } else {
                                        pRequest.rowPositions[r] = 0;
                                    }
                                    BroadcastFactoryNG.this.save(pRequest.day, lChannel);
                                    pRequest.done++;
                                    // weitere Zeilen mit derselben Channel ID füllen
                                    final short c2 = lChannel.channelId;
                                    // Rows before r cannot hold this id, because r was the first
                                    // match. Only later duplicates are filled, and each one counts
                                    // towards done.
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
                    sendToForeground(pRequest, 2);
                    s = false;
                }
            }
        }
        // abgebrochen?
        if (!pRequest.alive) {
            return;
        }
        // fin
        sendToForeground(pRequest, 4);
        if (DebugFlags.BROADCAST_DATA) {
            Log.d(this, "doLoadProgramByStation(...) fin: " + pRequest.done + "/" + pRequest.rowCount + " " + pRequest.alive);
        }
    }
}
