/*
 * Runs a program search over a list of channels and publishes the matching broadcasts as sortable
 * rows. obtain checks and copies the search terms and channel ids into a new instance, and load
 * then works through the channels in batches. For each batch, a ProgramBySearchTask sends a JSON
 * query and keeps the response array. load turns that array into one row per broadcast, sorts the
 * rows and hands them to the UI under a lock before sending a foreground message. outDone counts
 * finished channels against inRowCount, and inUseChannelIds marks handled channels with -1, so
 * repeated requests for the same channel are skipped.
 */
package de.evlator.tele.broadcast.broadcastData

import android.os.Parcel

import de.evlator.jsonx.JsonException
import de.evlator.jsonx.JsonReader
import de.evlator.jsonx.JsonStringer
import de.evlator.jsonx.getJSONArray
import de.evlator.tele.app.ContextProvider
import de.evlator.tele.broadcast.AbstractBroadcastTask
import de.evlator.tele.broadcast.Broadcast
import de.evlator.tele.broadcast.BroadcastChannel
import de.evlator.tele.broadcast.BroadcastFactory
import de.evlator.tele.broadcast.IBroadcastTaskListener
import de.evlator.tele.util.Helper
import de.evlator.tele.util.TimeUtil
import de.jalvevia.R

import java.net.MalformedURLException
import java.net.URL
import java.util.Arrays

import kotlin.jvm.JvmStatic

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BroadcastDataSearch : BroadcastData() {

    companion object {
        @JvmStatic
        fun createInstanceFromParcel(source: Parcel): BroadcastDataSearch? {
            // Reads fields in the same order writeToParcel writes them after its super part. The
            // stored inDate is already mapped, so obtain is called without localDate and does not
            // map it a second time.
            val inDate = source.readInt()
            val inForDate = source.readByte().toInt() == 1
            val inSearchTitle = source.readString()
            val inSearchText = source.readString()
            val inSearchPerson = source.readString()
            val inSearchAll = source.readString()
            val inChannelIds = createIntArray(source)

            // The safe cast yields null whenever obtain rejects the input, for example when the
            // parcel held an empty channel array.
            return obtain(inDate,
                    forDate = inForDate,
                    channelIds = inChannelIds,
                    searchTitle = inSearchTitle,
                    searchText = inSearchText,
                    searchPerson = inSearchPerson,
                    searchAll = inSearchAll
            ) as? BroadcastDataSearch
        }

        /**
         * channelIdsLength becomes inRowCount, the number of channel entries that must be finished
         * before isDone reports true.
         */
        @JvmStatic
        fun obtain(
                date: Int = -1,
                localDate: Boolean = false,
                forDate: Boolean = false,
                channelIds: IntArray = IntArray(0),
                channelIdsLength: Int = channelIds.size,
                searchTitle: String? = null,
                searchText: String? = null,
                searchPerson: String? = null,
                searchAll: String? = null): BroadcastData? {
            // at least one search field has to be filled
            if (channelIds.size == 0 ||
                    ((searchTitle?.isBlank() ?: true) &&
                    (searchText?.isBlank() ?: true) &&
                    (searchPerson?.isBlank() ?: true) &&
                    (searchAll?.isBlank() ?: true))) {
                // Rejected when there are no channels, or when every search string is null or
                // blank; for example searchTitle "  " with the others null returns null.
                return null
            }

            val data = BroadcastDataSearch()
            data.inType = TYPE_BROADCAST_SEARCH
            // With no batch limit, the inner loop in load can put every distinct pending channel
            // into a single request.
            data.inRowsPerRequest = Int.MAX_VALUE
            // Both arrays are copies. inUseChannelIds gets overwritten with -1 while processing,
            // and inChannelIds stays whole for sorting, toString and the parcel.
            data.inChannelIds = channelIds.copyOf()
            data.inUseChannelIds = channelIds.copyOf()
            data.outRows = arrayOf()
            // Counts channel entries, duplicates included, and not broadcast rows.
            data.inRowCount = channelIdsLength
            data.inSearchTitle = searchTitle
            data.inSearchText = searchText
            data.inSearchPerson = searchPerson
            data.inSearchAll = searchAll
            data.inForDate = forDate
            if (localDate) {
                data.inDate = TimeUtil.mapTimeByFieldsFromLocalToRemote(date)
            } else {
                data.inDate = date
            }
            // The day is aligned from the mapped inDate.
            data.inDay = TimeUtil.alignRemoteDay(data.inDate)
            data.alive = true
            return BroadcastData.addDataRequestExtras(data) as BroadcastDataSearch
        }

        const val TAG = "BroadcastDataSearch"
    }

    override fun isDone(): Boolean {
        // outDone is raised both by processed response entries and by the final sweep in load.
        return (outDone >= inRowCount)
    }

    @Suppress("NAME_SHADOWING")
    override fun load() {
        logMe("doLoadProgramBySearch(...) start -> rowCount = $inRowCount | alive = $alive")
        // Returning here sends no MSG_DATA_DONE.
        if (!alive) {
            return@load
        }
        if (alive && outDone < inRowCount) {
            // tmpChannelIds must be able to hold as many ids as inChannelIds, because one batch
            // may take every distinct id.
            tmpChannelIds = Helper.newAlignedIfTooSmall(tmpChannelIds, inChannelIds!!.size)
            var rowIndex = 0
            val rows = mutableListOf<BroadcastChannel?>()
            val rowPositions = mutableListOf<Int>()
            val rowChannelIds = mutableListOf<Int>()
            var buildRows = false
            outer@
            while (alive && outDone < inRowCount) {
                // load
                var channelCount = 0
                // rowIndex survives across outer iterations, so each batch continues where the
                // last one stopped. Skipped ids (-1) and repeats within the batch are left out, so
                // [5,-1,5,7] gives tmpChannelIds [5,7] and channelCount 2.
                while (rowIndex < inUseChannelIds!!.size && channelCount < inRowsPerRequest) {
                    val channelId = inUseChannelIds!![rowIndex]
                    if (-1 != channelId) {
                        var founded = false
                        // prevent double chanals
                        var j = 0
                        //noinspection WhileLoopReplaceableByForEach
                        while (j < channelCount) {
                            if (tmpChannelIds[j] == channelId) {
                                founded = true
                                break
                            }
                            ++j
                        }
                        if (!founded) {
                            tmpChannelIds[channelCount] = channelId
                            ++channelCount
                        }
                    }
                    ++rowIndex
                }
                logMe("doLoadProgramBySearch(...) run -> $channelCount // $outDone // $inRowCount | alive = $alive")
                // Zero means every remaining entry is already -1 or a repeat, so nothing is left
                // to request.
                if (channelCount <= 0) {
                    // done
                    break@outer
                }
                // request
                val localCurrentTaskCallback: IBroadcastTaskListener = object : IBroadcastTaskListener {
                    override fun onTaskFinished() {
                        logMe("doLoadProgramBySearch(...) onTaskFinished()")
                    }

                    override fun onTaskCancelled() {
                        logMe("doLoadProgramBySearch(...) onTaskCancelled()")
                    }

                    override fun onTaskFailed(errorCode: Int) {
                        logMe("doLoadProgramBySearch(...) onTaskFailed()")
                        // A failed request is passed to the foreground as MSG_DATA_FAILED with the
                        // task's error code.
                        BroadcastFactory.sendToForeground(
                                this@BroadcastDataSearch,
                                BroadcastFactory.MSG_DATA_FAILED,
                                errorCode)
                    }
                }
                val currentTask: ProgramBySearchTask = ProgramBySearchTask(this@BroadcastDataSearch, tmpChannelIds, channelCount, localCurrentTaskCallback)
                // task refers to the running request only while execute is in progress and is
                // cleared right after.
                task = currentTask
                logMe("doLoadProgramBySearch(...) execute task")
                // The steps below read outArray and the task state directly after this call
                // returns.
                currentTask.execute(2, context = ContextProvider.anyContext)
                // abort if data has become invalid
                if (!alive) {
                    return@load
                }
                task = null
                // abort if task was cancelled
                if (currentTask.isCancelled() ||
                        7 == currentTask.state) {
                    return@load
                }
                // process
                logMe("doLoadProgramBySearch(...) processing data")
                val array = currentTask.outArray
                // The array was taken before reset, so clearing the task does not lose the result.
                currentTask.reset()
                if (array != null) {
                    val len = array.length()
                    for (i in 0 until len) {
                        // Each element is a channel object holding "id" and an optional
                        // "broadcasts" array. Elements that are not objects are skipped.
                        val c = array.optJSONObject(i) ?: continue
                        try {
                            val channelId = c.getInt("id")
                            if (-1 == channelId) {
                                continue
                            }
                            // remove channel (prevent double requests to API)
                            var idx = 0
                            // Only ids still pending in inUseChannelIds are accepted. An id that
                            // appears twice in the response, or was never requested, is skipped,
                            // so it is counted at most once.
                            while (idx < inUseChannelIds!!.size) {
                                if (inUseChannelIds!![idx] == channelId) {
                                    break
                                }
                                ++idx
                            }
                            if (idx == inUseChannelIds!!.size) {
                                continue
                            }
                            // Marking the entry -1 keeps the final sweep and later batches from
                            // counting or requesting it again.
                            inUseChannelIds!![idx] = -1
                            val cb = c.optJSONArray("broadcasts")

                            val broadcasts = mutableListOf<Broadcast>()
                            if (cb != null && cb.length() > 0) {
                                val len = cb.length()
                                for (i in 0 until len) {
                                    val b = cb.optJSONObject(i) ?: continue
                                    var bs = b.toString()
                                    val broadcast = Broadcast.fromJsonString(bs)
                                    if (broadcast != null) {
                                        // A broadcast without its own channel gets the id of the
                                        // enclosing channel. The JSON is rewritten with "n" so
                                        // that tmpJsonString matches the object.
                                        if (broadcast.channelId == -1) {
                                            broadcast.channelId = channelId
                                            bs = JSONObject(bs).put("n", channelId).toString()
                                            broadcast.tmpJsonString = bs
                                        }
                                        broadcasts.add(broadcast)
                                    }
                                }
                            }
                            // A channel with no broadcasts still counts as finished but adds no
                            // rows.
                            if (broadcasts.size == 0) {
                                ++outDone
                                continue
                            }
                            // for sorting
                            val channel = BroadcastChannel(channelId, false)
                            channel.broadcasts = broadcasts
                            // Adds one row per broadcast, all sharing one BroadcastChannel, with
                            // rowPositions indexing into its list. A channel 7 with three
                            // broadcasts adds positions [0,1,2] and ids [7,7,7].
                            for (i in broadcasts.indices) {
                                rows.add(channel)
                                rowPositions.add(i)
                                rowChannelIds.add(channelId)
                            }
                            ++outDone
                            buildRows = true
                        } catch (t: Throwable) {
                            t.printStackTrace()
                        }
                    }
                }
                // mark loaded channels as done
                for (i in tmpChannelIds) {
                    if (inUseChannelIds != null) {
                        for (j in inUseChannelIds!!.indices) {
                            if (inUseChannelIds!![j] == i) {
                                inUseChannelIds!![j] = -1
                                ++outDone
                            }
                        }
                    }
                }
                if (buildRows) {
                    // mark as done
                    buildRows = false
                    // sort
                    BroadcastData.sort(rows.size, rows, rowPositions, rowChannelIds, inChannelIds)
                    // publish to UI
                    synchronized(this@BroadcastDataSearch) {
                        // rows accumulate over all batches, so each update publishes every row
                        // found so far. The lock keeps the three pending arrays consistent with
                        // each other.
                        pendingRows = rows.toTypedArray()
                        pendingRowPositions = rowPositions.toIntArray()
                        pendingRowChannelIds = rowChannelIds.toIntArray()
                    }
                    BroadcastFactory.sendToForeground(
                            this@BroadcastDataSearch,
                            BroadcastFactory.MSG_DATA_UPDATE,
                            0)
                }
                // last data row
                if (outDone == inRowCount) {
                    // On the last channel, the pending counts are set to the total row count, and
                    // the pending channel ids hold one id per row.
                    synchronized(this@BroadcastDataSearch) {
                        pendingDone = rows.size
                        pendingRowCount = rows.size
                        pendingInChannelIds = rowChannelIds.toIntArray()
                    }
                    BroadcastFactory.sendToForeground(
                            this@BroadcastDataSearch,
                            BroadcastFactory.MSG_DATA_UPDATE,
                            0)
                }
            }
        }
        logMe("doLoadProgramBySearch(...) finished -> $outDone / $inRowCount | day = $inDay | alive = $alive")
        // Sent after a normal finish or a break, but not after the early returns for a dead or
        // cancelled load.
        BroadcastFactory.sendToForeground(
                this@BroadcastDataSearch,
                BroadcastFactory.MSG_DATA_DONE,
                0)
    }

    override fun loadFast(): Boolean {
        // Search has no fast path. It reports the fast step as done and returns false.
        outLoadFastDone = true
        return false
    }

    override fun toString(): String {
        val day = inDay
        val title = inSearchTitle
        val text = inSearchText
        val person = inSearchPerson
        val all = inSearchAll
        val channels = Arrays.toString(inChannelIds)
        return """
                 type:search
                 day:$day
                 title:$title
                 text:$text
                 person:$person
                 all$all
                 channels:$channels
                 """.trimIndent()

    }

    /**
     * The fields after the super part must stay in the order that createInstanceFromParcel reads
     * them.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)

        out.writeInt(inDate)
        out.writeByte((if (inForDate) 1 else 0).toByte())
        out.writeString(inSearchTitle)
        out.writeString(inSearchText)
        out.writeString(inSearchPerson)
        out.writeString(inSearchAll)
        // Writes the full inChannelIds rather than inUseChannelIds, so a restored instance
        // searches every channel again.
        BroadcastData.writeIntArray(out, inChannelIds)
    }

    /**
     * Reads the search settings from data when it builds the URL. Only the first inChannelCount
     * entries of inChannelIds belong to this batch.
     */
    private class ProgramBySearchTask(val data: BroadcastDataSearch,
                                      val inChannelIds: IntArray,
                                      val inChannelCount: Int,
                                      listener: IBroadcastTaskListener? = null)
        : AbstractBroadcastTask(listener) {

        var outArray: JSONArray? = null

        @Throws(JsonException::class, MalformedURLException::class, JSONException::class)
        override fun buildURL(): URL {
            val builder = JsonStringer(StringBuilder())
                    .beginObject()
                    .name("date").value(if (data.inForDate) data.inDate else data.inDay)
            if (!data.inSearchTitle.isNullOrBlank()) {
                builder.name("searchTitle").value(data.inSearchTitle)
            }
            if (!data.inSearchPerson.isNullOrBlank()) {
                builder.name("searchPerson").value(data.inSearchPerson)
            }
            if (!data.inSearchText.isNullOrBlank()) {
                builder.name("searchText").value(data.inSearchText)
            }
            if (!data.inSearchAll.isNullOrBlank()) {
                builder.name("searchAll").value(data.inSearchAll)
            }
            // Entries past inChannelCount in the shared array are not part of this batch and are
            // left out. A resulting body looks like {"date":…,"searchTitle":"x","channels":[5,7]}.
            builder.name("channels").beginArray()
            for (i in 0 until inChannelCount) {
                builder.value(inChannelIds[i])
            }
            builder.endArray().endObject()

            // The built string is parsed and serialised again to form the single "data" query
            // parameter.
            val jsonObject = JSONObject(builder.toString())
            val context = ContextProvider.anyContext
            // The base URL comes from a string resource unless inDataRequestUrl is set, in which
            // case inDataRequestUrlQS is passed along too.
            val localBaseUri = if (data.inDataRequestUrl.isNullOrBlank())
                formatUrl(
                        context.getString(R.string.user_agent_url_format),
                        context.getString(R.string.user_agent_uri_broadcastdata_onair),
                        Helper.toMap("data", jsonObject.toString()))
            else formatUrl(
                    data.inDataRequestUrl,
                    context.getString(R.string.user_agent_uri_broadcastdata_onair),
                    Helper.toMap("data", jsonObject.toString()),
                    data.inDataRequestUrlQS)
            return localBaseUri!!
        }

        override fun onProcess(reader: JsonReader) {
            try {
                // On failure outArray stays null, so load skips processing, but its sweep still
                // marks the batch's channels as done.
                outArray = reader.getJSONArray()
            } catch (t: Throwable) {
                t.printStackTrace()
                processingError = true
            }
        }
    }
}
