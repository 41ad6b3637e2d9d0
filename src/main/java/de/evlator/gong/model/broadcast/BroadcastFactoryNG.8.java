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
 * Resolves the rows of a BroadcastDataNG into channels and positions, using day data cached per
 * day and per channel, and per-broadcast requests for the rows that day data cannot fill.
 */
public class BroadcastFactoryNG {

  private Context aContext;
  private HttpClient aHttpClient;

  SparseArray<DayBroadcastChannelNG> aDataByDay = new SparseArray<DayBroadcastChannelNG>();

  private short[] aChannelIds = Helper.EMPTY_SHORT_ARRAY;
  private BroadcastChannelNG[] aChannels = BroadcastChannelNG.EMPTY;

  private static class JSONArrayTask extends HttpClientTask {

    public JSONArray data;

    @Override
    public void onProcess(InputStream pInput) throws IOException {
      try {
        data = new JSONArray(StreamUtil.getContent(pInput));
      } catch (JSONException e) {
        Log.e(this, e);
        // A parse error is logged and rethrown as IOException, the only checked exception
        // onProcess declares.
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
   * Channels of one day keyed by channel id and held softly, so the garbage collector may drop
   * them at any time.
   */
  static class DayBroadcastChannelNG {
    ShortSparseArray<Reference<BroadcastChannelNG>> data;

    BroadcastChannelNG get(short pChannelId) {
      if (data == null) {
        return null;
      }
      Reference<BroadcastChannelNG> rChannel = data.get(pChannelId);
      if (rChannel != null) {
        BroadcastChannelNG channel = rChannel.get();
        if (channel != null) {
          return channel;
        }
        // A cleared reference is removed, so the next lookup for this channel misses at once.
        data.remove(pChannelId);
      }
      return null;
    }

    void put(BroadcastChannelNG pChannel) {
      if (data == null) {
        data = new ShortSparseArray<Reference<BroadcastChannelNG>>();
      }
      // A second put for the same channel id replaces the first.
      data.put(pChannel.channelId, new SoftReference<BroadcastChannelNG>(pChannel));
    }

    BroadcastChannelNG getAt(int pPosition) {
      if (data == null) {
        return null;
      }
      // Returns null when the channel at that position has been collected.
      return get(data.keyAt(pPosition));
    }

    int size() {
      return data != null ? data.size() : 0;
    }
  }

  /**
   * Fills only rows still null, from cached data alone, and returns true if at least one row was
   * filled.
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

      // Later rows with the same channel and day reuse the channel just found, so each cached
      // channel is looked up only once.
      for (int j = i + 1; j < pParams.rowCount; j++) {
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
   * Works in three steps: cached data, day loads, then batched broadcast requests. Each step
   * checks alive and returns quietly once it is false. Sends 2 after rows change, 3 on error and 4
   * when finished.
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
      sendToForeground(pParams, 2);
    }

    // load day data for the rows still missing
    if (!pParams.alive) {
      return;
    }
    int count = aDataByDay.size();
    for (int i = 0; i < count; i++) {
      int day = aDataByDay.keyAt(i);
      DayBroadcastChannelNG dayChannels = aDataByDay.valueAt(i);

      // Collects the distinct channel ids of missing rows for this day into the shared aChannelIds
      // buffer. Only the first channelCount entries are valid.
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
      // Nothing is loaded when every row of this day is already filled.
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
        // aChannels is emptied after each successful load so it keeps no channel between days.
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
      // Days already in aDataByDay were handled by the loop above.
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
      // channelCount is at least 1 here, because row i itself is missing.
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
        // On a failed load an empty day entry is stored, so the indexOfKey check skips this day's
        // other rows and they go to the broadcast requests below.
        aDataByDay.put(day, new BroadcastFactoryNG.DayBroadcastChannelNG());
      }
    }

    if (rowsChanged) {
      sendToForeground(pParams, 2);
      rowsChanged = false;
    }

    // per request
    JSONObject dataList = null;
    JSONArray json;
    JSONArrayTask done = null;

    for (int start = 0; pParams.alive && pParams.done < pParams.rowCount; ) {
      int broadcastIdCount = 0;
      // Each batch holds at most rowsPerRequest distinct broadcast ids. start keeps its place so
      // the next batch continues after it.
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
      // dataList and the task are reused across batches. The "broadcasts" key is replaced each
      // time.
      if (dataList == null) {
        dataList = new JSONObject();
      }
      try {
        dataList.put("broadcasts", json);
      } catch (JSONException e) {
        Log.e(this, e);
        sendToForeground(pParams, 3);
        return;
      }

      if (done == null) {
        done = new JSONArrayTask();
      }
      if (!pParams.alive) {
        return;
      }
      // The running task is exposed on pParams during the request and cleared in finally on every
      // exit.
      pParams.task = done;
      try {
        // A dataRequestUrl in the params takes the place of the default URL format.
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
          sendToForeground(pParams, 3);
          return;
        }

        // A cancelled request ends without sending anything to the foreground.
        if (done.getState().isCancelled()) {
          return;
        }
      } finally {
        pParams.task = null;
      }
      if (!pParams.alive) {
        return;
      }

      // data is read before resetState, which sets it to null.
      json = done.data;
      done.resetState();
      int length = json.length();

      for (int i = 0; i < length; i++) {
        try {
          BroadcastNG broadcast = new BroadcastNG(json.getJSONObject(i));
          {
            broadcast = map(broadcast);
          }

          // Each returned broadcast gets its own channel. The array is sized to the response
          // length, but only slot 0 is set, so the row position is always 0.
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
          // A malformed entry is skipped. The loop below then fills its rows.
          Log.e(this, e);
        }
      }
      // Rows whose broadcast the response did not contain get an empty channel built from the
      // requested channel id. One channel is shared per broadcast id, so these rows count as done.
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
        sendToForeground(pParams, 2);
        rowsChanged = false;
      }
    }

    if (!pParams.alive) {
      return;
    }

    sendToForeground(pParams, 4);
    if (DebugFlags.BROADCAST_DATA) Log.d(this, "doLoadBroadcastList(" + "...) fin: " + pParams.alive);
  }

  /**
   * Gathers up to rowsPerRequest distinct channel ids of rows whose position is still -1 into
   * aChannelIds. Returns how many were gathered.
   */
  private int selectPendingChannels(BroadcastDataNG pParams) {
    int channelCount = 0;
    IBroadcastLoadDirectionAdapter adapter = pParams.directionAdapter;

    // resize
    aChannelIds = Helper.newAlignedIfTooSmall(aChannelIds, Math.min(pParams.rowsPerRequest, pParams.rowCount - pParams.done));

    if (adapter != null) {
      // adapter based
      int direct = adapter.calulateLoadDirection(pParams);
      // The top bit of the adapter result is a priority flag and the low 31 bits give the start
      // row, clamped to 0..rowCount. For example, 0x80000005 gives priority with at = 5.
      boolean priority = (direct & 0x80000000) != 0;
      int at = Math.min(pParams.rowCount, Math.max(0, direct & 0x7FFFFFFF));
      // With priority, the scan moves outward from at, one row down then one row up per step, so
      // rows near at are taken first.
      if (priority) {
        int bottom = at;
        int top = at;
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
        // Without priority, rows from at to the end come first, then rows from at - 1 back to 0.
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
}
