package de.evlator.gong.model.broadcast;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import de.evlator.io.StreamUtil;
import de.evlator.net.http.HttpClient;
import de.evlator.net.http.HttpClientTask;
import de.evlator.teleepg.base.R;
import de.evlator.util.CalendarUtil;
import de.evlator.util.DebugFlags;
import de.evlator.util.Helper;
import de.evlator.util.JSONUtils;
import de.evlator.util.Log;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BroadcastFactoryNG {

  /**
   * Day boundaries are computed in this zone, not the device's, so rows match the remote program
   * days.
   */
  static TimeZone REMOTE_TIME_ZONE = TimeZone.getTimeZone("Europe/Berlin");

  private HttpClient aHttpClient;
  private Context aContext;

  private static class JSONArrayTask extends HttpClientTask {
    public JSONArray	data;

    @Override
    public void resetState() {
      super.resetState();
      data = null;
    }

    @Override
    public void onProcess(InputStream in) throws IOException {
      try {
        data = new JSONArray(StreamUtil.getContent(in));
      } catch (JSONException e) {
        Log.e(this, e);
        // onProcess may only throw IOException, so the parse error is rethrown as one. Its message
        // and cause are not kept.
        throw new IOException();
      }
    }

  }

  private void doLoadProgramByDay(BroadcastDataNG broadcastData) {
    // Set to 1 so the loop runs for the single channel request before the real number of day rows
    // is known. It is replaced at 137 once the data arrives.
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
        sendToForeground(broadcastData, 3);
        return;
      }
      p = 0;
      while (broadcastData.alive && broadcastData.done < broadcastData.rowCount) {
        boolean rowsChanged = false;
        if (DebugFlags.BROADCAST_DATA) {
          Log.d(this, "doLoadProgramByDay(...) run:" + p + "/" + broadcastData.done + "/" + broadcastData.rowCount + " " + broadcastData.alive);
        }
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
            // The request blocks, and alive may have been cleared meanwhile, so it is checked
            // again before any state is touched.
            if (!broadcastData.alive) return;
            // check for error
            if (arrayTask.getState().isFailure()) {
              sendToForeground(broadcastData, 3);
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
                // The first row's day is taken from the first broadcast's end time and the last
                // row's day from the last broadcast's start time. A broadcast running into the
                // first day from the evening before therefore does not add a row.
                int alignedRemoteDayStart = alignRemoteDay(firstBroadcast.timeEnd);
                // Times are in seconds as int. The 1000L makes the product long, so it cannot
                // overflow int.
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
                int alignedRemoteDayEnd = alignRemoteDay(lastBroadcast.time);
                calendarRemoteDayEnd.setTimeInMillis(alignedRemoteDayEnd * 1000L);
                if (DebugFlags.BROADCAST_DATA) {
                  Log.d("doLoadProgramByDay(...)", "Info last Broadcast: time: " + lastBroadcast.time + " timeEnd: " + lastBroadcast.timeEnd + " format time: " + CalendarUtil.formatDayTimeSelection(aContext, lastBroadcast.time));
                  Log.d("doLoadProgramByDay(...)", "alignedRemoteDay time: " + alignedRemoteDayEnd + "/" + CalendarUtil.formatDayTimeSelection(aContext, alignedRemoteDayEnd));
                }
                // The range is inclusive. A first day of Monday and a last day of Wednesday give a
                // daysDiff of 2, so 3 rows.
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
                // Each day start is advanced with Calendar.DATE in REMOTE_TIME_ZONE rather than by
                // 86400 seconds, so days of 23 or 25 hours still land on midnight.
                for (int d = 0; d < rowCountForBroadcastRange; d++) {
                  broadcastData.days[d] = dateStart;
                  broadDataCalendar.add(Calendar.DATE, 1);
                  dateStart = (int) (broadDataCalendar.getTimeInMillis() / 1000L);
                }
                final short[] rowChannelIds = new short[rowCountForBroadcastRange];
                Arrays.fill(rowChannelIds, channelId);
                broadcastData.rowChannelIds = rowChannelIds.clone();
                // Capacity comes from idealObjectArraySize. The array is trimmed at 210 to the
                // number of entries that were objects.
                BroadcastNG[] broadcasts = new BroadcastNG[Helper.idealObjectArraySize(numBroadcastsPerDay)];
                int[] processData = new int[rowCountForBroadcastRange];

                // start of the day following the current row
                calendarRemoteDayStart.add(Calendar.DATE, 1);
                int nextDayStart = (int) (calendarRemoteDayStart.getTimeInMillis() / 1000L);
                if (DebugFlags.BROADCAST_DATA) {
                  Log.d("doLoadProgramByDay(...)", "start creating " + numBroadcastsPerDay + " broadcasts");
                }
                int rowId = 0, processedCount = 0, currentProcessedData = 0;
                for (int currentBroadcastIdx = 0; currentBroadcastIdx < numBroadcastsPerDay; currentBroadcastIdx++) {
                  broadCastObj = jsonBroadcasts.optJSONObject(currentBroadcastIdx);
                  if (broadCastObj != null) {
                    BroadcastNG broadcast = new BroadcastNG(broadCastObj);
                    // A channel id of -1 means the entry carries no channel of its own, so the
                    // requested channel is used.
                    if (broadcast.channelId == -1) {
                      // if we load for day only, broadcast will have CID = - 1
                      broadcast.channelId = channelId;
                    }
                    // Strictly greater, so a broadcast starting exactly at the next day's start
                    // stays in the current row. processedCount restarts at 1 because this
                    // broadcast opens the new row.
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
                        sendToForeground(broadcastData, 3);
                        return;
                      }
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
                // Stores the count of the last open row, which no day change closes.
                processData[rowId] = processedCount;

                if (DebugFlags.BROADCAST_DATA) {
                  Log.d("doLoadProgramByDay(...)", "finish creating broadcasts, created " + currentProcessedData + " from " + numBroadcastsPerDay + " | start sorting");
                }

                // gather data, set it
                if (currentProcessedData == 0) {
                  broadcasts = BroadcastNG.EMPTY;
                }
                broadcasts = Helper.resize(broadcasts, currentProcessedData);
                if (currentProcessedData > 0) {
                  int prevRowStartIdx = 0;
                  for (int d = 0; d < rowCountForBroadcastRange; d++) {
                    // every row after the first also starts with the last broadcast of the previous row
                    final int rowCountPerDay = prevRowStartIdx == 0 ? processData[d] : processData[d] + 1;
                    BroadcastNG[] broadcastsPerDay = new BroadcastNG[rowCountPerDay];
                    BroadcastChannelNG row = new BroadcastChannelNG(channelId, false);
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
                // An empty day array leaves one empty row for the channel.
                broadcastData.rows[0] = new BroadcastChannelNG(channelId, false);
              }
              rowsChanged = true;
            } catch (JSONException e) {
              Log.e(this, e);
            }
          }
          // done counts finished requests. The loop compares it against rowCount, which now holds
          // the number of day rows.
          broadcastData.done++;
        }
        if (rowsChanged) {
          // Code 2 is sent only when rows were rebuilt. Failures send 3, and the end of loading
          // sends 4.
          sendToForeground(broadcastData, 2);
        }
      }
    }
    if (!broadcastData.alive) return;
    sendToForeground(broadcastData, 4);
    if (DebugFlags.BROADCAST_DATA) {
      Log.d(this, "doLoadProgramByDay(...) fin: " + broadcastData.done + "/" + broadcastData.rowCount + " " + broadcastData.alive);
    }
  }

  private void doLoadTvTopic(final BroadcastDataNG broadcastData) {
    if (DebugFlags.BROADCAST_DATA) {
      Log.d(this, "doLoadTvTopic(...) start: " + broadcastData.rowCount + " " + broadcastData.alive);
    }
    // The request is skipped when done is 1. Code 4 is still sent at 374.
    if (broadcastData.done != 1 && broadcastData.alive) {
      // build post parameters
      final JSONObject jsonData = new JSONObject();
      final JSONArrayTask task = new JSONArrayTask();
      try {
        jsonData.put("tvTopicId", broadcastData.tvTopicId);
        jsonData.put("date", broadcastData.date);
        jsonData.put("timeGroup", broadcastData.timeGroup);
        jsonData.put("stationType", broadcastData.stationType);
        final JSONArray channels = new JSONArray();
        jsonData.put("channels", channels);
        for (int i = 0; i < broadcastData.inChannelIds.length; ++i) {
          channels.put(broadcastData.inChannelIds[i]);
        }
        // "time" is added only for date-bound requests and repeats the value sent as "date".
        if (broadcastData.forDate) {
          jsonData.put("time", broadcastData.date);
        }
      } catch (JSONException e) {
        Log.e(this, e);
        sendToForeground(broadcastData, 3);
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
            sendToForeground(broadcastData, 3);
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
            broadcastObj = result.optJSONObject(i);
            if (broadcastObj != null) {
              try {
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
        // The arrays were sized for every JSON entry and are trimmed to the rows actually built.
        // When none were built, shared empty arrays and a rowCount of 0 are used.
        if (broadcastCount > 0) {
          broadcastData.rowPositions = new int[broadcastCount];
          Arrays.fill(broadcastData.rowPositions, 0);
          broadcastData.rowChannelIds = Helper.resize(rowChannelIds, broadcastCount);
          broadcastData.rows = Helper.resize(rows, broadcastCount);
          broadcastData.rowCount = broadcastCount;
        } else {
          broadcastData.rowPositions = Helper.EMPTY_INT_ARRAY;
          broadcastData.rowChannelIds = Helper.EMPTY_SHORT_ARRAY;
          broadcastData.rows = BroadcastChannelNG.EMPTY;
          broadcastData.rowCount = 0;
        }
        sendToForeground(broadcastData, 2);
        // done is set only after rows have been published with code 2.
        broadcastData.done = broadcastData.rowCount;
      }
    }
    sendToForeground(broadcastData, 4);
    if (DebugFlags.BROADCAST_DATA) {
      Log.d(this, "doLoadTvTopic(...) fin: " + broadcastData.rowCount + " " + broadcastData.alive);
    }
  }

}
