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

/**
 * Caches per-day channel schedules, keyed by day and then channel id, and fills the rows of a
 * BroadcastDataNG with each channel and the index of its broadcast that is on air at date.
 */
public class BroadcastFactoryNG {
  @SuppressWarnings("unchecked")
  SparseArray<DayBroadcastChannelNG> aDataByDay = new SparseArray();
  private short[] aChannelIds = Helper.EMPTY_SHORT_ARRAY;
  private BroadcastChannelNG[] aChannels = BroadcastChannelNG.EMPTY;
  private HttpClient aHttpClient;
  private Context aContext;
  private static class JSONArrayTask extends HttpClientTask {
    public JSONArray data;

    @Override
    public void onProcess(InputStream pIn) throws IOException {
      // A parse error is rethrown as IOException so the HTTP layer treats it as a failed read.
      try {
        data = new JSONArray(StreamUtil.getContent(pIn));
      } catch (JSONException e) {
        Log.e(this, e);
        throw new IOException();
      }
    }

    @Override
    public void resetState() {
      // Clears data so a reused task does not hand on the previous answer.
      super.resetState();
      data = null;
    }
  }

  static class DayBroadcastChannelNG {
    @SuppressWarnings("unchecked")
    ShortSparseArray<Reference<BroadcastChannelNG>> data;

    /**
     * A cleared soft reference removes its entry, so null means the channel was never stored or
     * was reclaimed.
     */
    BroadcastChannelNG get(short pChannelId) {
      BroadcastChannelNG channel = null;

      if (data != null) {
        Reference<BroadcastChannelNG> ref = data.get(pChannelId);

        if (ref != null) {
          channel = ref.get();

          if (channel == null) {
            data.remove(pChannelId);
          }
        }
      }

      return channel;
    }

    void put(BroadcastChannelNG pChannel) {
      if (data == null) {
        data = new ShortSparseArray();
      }

      // Soft references let the cache be reclaimed under memory pressure. A later put for the same
      // id replaces the entry.
      data.put(pChannel.channelId, new SoftReference(pChannel));
    }

    /**
     * May return null when the entry at pIndex was reclaimed.
     */
    BroadcastChannelNG getAt(int pIndex) {
      return data == null ? null : get(data.keyAt(pIndex));
    }

    int size() {
      return data != null ? data.size() : 0;
    }
  }

  /**
   * Fills rows still at -1 from the cached day only. It never loads or uses the network, and
   * returns true if any row was filled.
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

            // Stops at the first broadcast on air at date or starting exactly at it. earlier means
            // a broadcast covering date was found. later means one starting after date was passed.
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

            // True both when the scan found nothing (i equals the length) and when the hit is the
            // last broadcast. The previous and next day are searched only for the debug log and
            // never change i.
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

            // i equals broadcasts.length when no current broadcast was found.
            pBroadcastData.rowPositions[row] = i;
            pBroadcastData.done++;

            // evtl gibt es mehr als eine zeile für diesen sender
            for (int o = row + 1; o < pBroadcastData.rowCount; o++) {
              // Duplicate rows are filled now, so later iterations skip them because their
              // rowPositions is no longer -1.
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

  private void doLoadCurrent(BroadcastDataNG pBroadcastData) {
    if (DebugFlags.BROADCAST_DATA) {
      Log.d(this, "doLoadCurrent(...) start: " + pBroadcastData.rowCount + " " + pBroadcastData.alive);
    }

    boolean updateFg = false;
    int phase;
    DayBroadcastChannelNG dayBroadcastChannel = aDataByDay.get(pBroadcastData.day);
    int aChannelIdsLen = 0;

    if (dayBroadcastChannel == null) {
      // falls auf dem gerät noch nicht geladen, einmal für den gesamten tag laden
      aChannelIds = Helper.newAlignedIfTooSmall(aChannelIds, pBroadcastData.rowCount);

      for (int row = 0; row < pBroadcastData.rowCount; row++) {
        short channelId = pBroadcastData.inChannelIds[row];
        int i = 0;

        // The linear duplicate check keeps each channel id once. For example, rows 3, 5, 3 give
        // ids 3 and 5, and aChannelIdsLen is 2.
        while ((i < aChannelIdsLen) && (aChannelIds[i] != channelId)) {
          i++;
        }

        if (i == aChannelIdsLen) {
          aChannelIds[aChannelIdsLen++] = channelId;
        }
      }

      // A successful load of the whole day starts at phase 1, one cache pass. A failed load starts
      // at phase 2, which skips the loop so the null dayBroadcastChannel is never read.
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

    // Phase 0 fills rows from the cached day, collects the missing ids and loads them. Phase 1
    // fills rows from the cache again without loading. Phase 2 skips the loop. When nothing is
    // missing or the load fails, phase is also bumped inside the body, so the loop ends after
    // phase 0.
    for (; phase < 2; phase = 1 + phase) {
      // alive is checked per row, so a dead request stops in the middle of a pass.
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

      // After the cache pass, the entries of aChannels are set to null. The array itself is kept.
      if (phase == 1) {
        // clear all loaded channels
        for (int r = 0; r < aChannels.length; r++) {
          aChannels[r] = null;
        }
      }

      // A dead request returns without the closing message 4.
      if (!pBroadcastData.alive) {
        // progress nicht mehr anfordern...
        return;
      } else if (updateFg) {
        updateFg = false;
        sendToForeground(pBroadcastData, 2);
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
        request.put("date", pBroadcastData.day);
        request.put("channels", channels);
      } catch (JSONException e) {
        Log.e(this, e);
        sendToForeground(pBroadcastData, 3);
        return;
      }

      while ((pBroadcastData.alive) && (pBroadcastData.done < pBroadcastData.rowCount)) {
        if (DebugFlags.BROADCAST_DATA) {
          Log.d(this, "doLoadCurrent(...) run: " + pBroadcastData.done + "/" + pBroadcastData.rowCount + " " + pBroadcastData.alive);
        }

        // The first selected entries of aChannelIds are sent. Zero or less ends the loop.
        selected = selectPendingChannels(pBroadcastData);

        if (selected <= 0) {
          break;
        }

        try {
          data = new JSONArray();
          // The channels array is replaced every round, so each request carries only this round's
          // ids.
          request.put("channels", data);

          for (int a = 0; a < selected; a++) {
            data.put(aChannelIds[a]);
          }
        } catch (JSONException e) {
          Log.e(this, e);
          sendToForeground(pBroadcastData, 3);
          return;
        }

        if (pBroadcastData.alive == false) {
          break;
        }

        // The running task is reachable through pBroadcastData.task only during execute. The
        // finally clears it on every exit.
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

          // Failure sends 3 and returns. A cancelled task returns without any message.
          if (task.getState().isFailure()) {
            sendToForeground(pBroadcastData, 3);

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

        // data is read before resetState, which nulls task.data for the next round.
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

              if (row == pBroadcastData.rowCount) {
                // keine zeile gefunden, dann weiter
                continue;
              }

              // sender aus der liste der ausstehenden sender entfernen
              for (int c = 0; c < selected; c++) {
                if (aChannelIds[c] == channelId) {
                  // Shifts the later pending ids left and shrinks selected. For example, [7, 9,
                  // 12] with 9 answered becomes [7, 12], and selected goes from 3 to 2.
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

                    // A broadcast without its own channel id (-1) takes the row's id.
                    if (broadcast.channelId == -1) {
                      broadcast.channelId = pBroadcastData.inChannelIds[row];
                    }

                    newBroadcasts[newDataIndex++] = map(broadcast);
                  }
                }

                // Entries that are not JSON objects are skipped and the array is trimmed. For
                // example, 5 entries with 2 non-objects give 3 broadcasts.
                if (newDataIndex == 0) {
                  newBroadcasts = BroadcastNG.EMPTY;
                }

                newBroadcasts = Helper.resize(newBroadcasts, newDataIndex);
                channel = new BroadcastChannelNG(pBroadcastData.inChannelIds[row], false);
                channel.broadcasts = newBroadcasts;
              } else {
                channel = new BroadcastChannelNG(pBroadcastData.inChannelIds[row], false);
              }

              // The day container is created and registered lazily, so a day first filled from the
              // network is cached as well.
              if (dayBroadcastChannel == null) {
                dayBroadcastChannel = new DayBroadcastChannelNG();
                aDataByDay.put(pBroadcastData.day, dayBroadcastChannel);
              }

              dayBroadcastChannel.put(channel);
              save(pBroadcastData.day, channel);
              pBroadcastData.rows[row] = channel;

              // position equals broadcasts.length when nothing is on air at date. An empty channel
              // gives 0.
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

        // Ids still in the first selected slots were not in the answer. Their rows get an empty
        // channel at position 0 and count as done.
        for (int c = 0; c < selected; c++) {
          short channelId = aChannelIds[c];
          BroadcastChannelNG channel = new BroadcastChannelNG(channelId, false);

          // An empty channel is stored only when every entry of the answer was readable, so a
          // partly broken answer is not cached as a channel without broadcasts.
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
          sendToForeground(pBroadcastData, 2);
        }
      }
    }

    if (!pBroadcastData.alive) {
      return;
    }

    sendToForeground(pBroadcastData, 4);

    if (DebugFlags.BROADCAST_DATA) {
      Log.d(this, "doLoadCurrent(...) fin: " + pBroadcastData.done + "/" + pBroadcastData.rowCount + " " + pBroadcastData.alive);
    }
  }
}
