/*
 * Loads broadcasts named by an explicit list of ids into one output row each. Rows are filled
 * first from the local database, then from the server in batches. loadFast fills the rows whose
 * ids the database already knows. load runs loadFast once if needed, then gathers up to
 * inRowsPerRequest still-empty rows, sends their ids through one reused BroadcastListTask and
 * fills rows from the returned JSON array, updating the foreground after each step. Rows still
 * empty afterwards get placeholder broadcasts before the done message. The out* arrays share
 * indices with inBroadcastIds, and writeToParcel and createInstanceFromParcel must agree on a
 * compact id encoding and field order.
 */
package de.evlator.tele.broadcast.broadcastData

import android.os.Parcel

import de.evlator.httpx.HttpClientTask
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
import de.evlator.tele.database.Database
import de.evlator.tele.model.AppConfig
import de.evlator.tele.util.Helper
import de.evlator.tele.util.TimeUtil
import de.jalvevia.R

import java.net.MalformedURLException
import java.net.URL

import org.json.JSONArray

/**
 * Wrapper class for a set of broadcasts.
 *
 * This class is used to handle programs explicitly addressed by a set of broadcastIds
 */
open class AbstractBroadcastDataList : BroadcastData() {
    /**
     * Done once the filled-row counter has reached the requested row count; outDone is raised once
     * per filled index by loadFast, by the network batches and by the placeholder pass.
     */
    override fun isDone(): Boolean {
        return inRowCount <= outDone
    }

    /**
     * Returns true when at least one row was filled from the database, so load can push those rows
     * to the foreground before any request. It also sets outLoadFastDone, so load does not repeat
     * the lookup.
     */
    override fun loadFast(): Boolean {
        logMe("$tag-doLoadFast(...) start -> rowCount = $inRowCount | alive = $alive")

        var notifyForeground = false

        for (b in Database.findBroadcastsById(inBroadcastIds)) {
            // broadcastId => channelId => outRows, outRowChannelIds, outDone
            for (i in inBroadcastIds.indices) {
                // Every index holding this id is filled, so an id listed twice fills both rows and
                // counts twice toward outDone.
                if (b.id == inBroadcastIds[i]) {
                    outRows!![i] = BroadcastChannel(b.channelId, true)
                    outRows!![i]!!.broadcasts = mutableListOf(b)
                    outRowPositions!![i] = 0
                    outRowChannelIds!![i] = b.channelId
                    outDone++
                    notifyForeground = true
                }
            }
        }

        outLoadFastDone = true

        logMe("$tag-doLoadFast(...) finished -> rowCount = $inRowCount | alive = $alive | done = $outDone/$inRowCount")
        return notifyForeground
    }

    /**
     * Does nothing when alive is false on entry. Returning early, when alive turns false or the
     * task is cancelled or in error, skips the database store, the placeholders and the done
     * message.
     */
    override fun load() {
        logMe("$tag-doLoad(...) start -> rowCount = $inRowCount | alive = $alive")

        // A parcel-created instance has already run loadFast, so notifyFast is false here and no
        // early update is sent.
        val notifyFast = if (outLoadFastDone) false else loadFast()
        var notifyFull = false

        if (alive) {
            if (notifyFast) {
                // sofort die vorhandenen fast broadcasts anzeigen
                BroadcastFactory.sendToForeground(this, BroadcastFactory.MSG_DATA_UPDATE, 0)
                notifyFull = false
            }
            val goodBroadcastIds = mutableListOf<Long>()
            var task: BroadcastListTask? = null
            var idForPlaceHolderIdx: Long = 0
            val requestBroadcastIds = mutableListOf<Long>()
            // idForPlaceHolderIdx only moves forward, so each row is examined once, and the loop
            // also stops once every row is filled. Example: 5 rows, inRowsPerRequest 2 and row 1
            // filled by loadFast give batches [0,2] and [3,4]; the cursor then reaches 5 and the
            // loop ends.
            while (alive && outDone < inRowCount && idForPlaceHolderIdx < inRowCount) {
                // suche alle ids die vom fast fehlen und baue damit den request
                requestBroadcastIds.clear()
                var j = 0
                // j counts only requested ids, so rows that are already filled are passed over
                // without using up batch capacity.
                while (idForPlaceHolderIdx < inRowCount && j < inRowsPerRequest) {
                    if (outRows!![idForPlaceHolderIdx.toInt()] == null) {
                        requestBroadcastIds.add(inBroadcastIds[idForPlaceHolderIdx.toInt()])
                        j++
                    } else {
                        goodBroadcastIds.add(inBroadcastIds[idForPlaceHolderIdx.toInt()])
                    }
                    idForPlaceHolderIdx++
                }
                // Empty when the cursor ran past the last row and every remaining row was already
                // filled.
                if (requestBroadcastIds.isEmpty()) {
                    break
                }

                // One task is created per load call and reused for every batch; reset clears its
                // ids and result between batches.
                if (task == null) {
                    task = BroadcastListTask(this, object : IBroadcastTaskListener {
                        override fun onTaskFinished() {
                            logMe("$tag-doLoad(...) onTaskFinished()")
                        }

                        override fun onTaskCancelled() {
                            logMe("$tag-doLoad(...) onTaskCancelled()")
                        }

                        override fun onTaskFailed(errorCode: Int) {
                            logMe("$tag-doLoad(...) onTaskFailed()")
                            BroadcastFactory.sendToForeground(this@AbstractBroadcastDataList, BroadcastFactory.MSG_DATA_FAILED, errorCode)
                        }
                    })
                }
                task = task
                task.inBroadcastIds = requestBroadcastIds.toLongArray()
                logMe("$tag-doLoad(...) execute task")
                // The result is read from outArray right after execute returns.
                task.execute(2, context = ContextProvider.anyContext)
                if (!alive) { // schleife abbrechen
                    return
                }
                // Failure reporting goes through the listener's onTaskFailed, which forwards the
                // error code as MSG_DATA_FAILED.
                if (task.isCancelled() || task.state == HttpClientTask.STATE_ERROR) { // schleife abbrechen
                    task = null
                    return
                }

                logMe("$tag-doLoad(...) processing data")
                // hole das zugehäörige JSONArray und iteriere
                val out = task.outArray
                // The local out keeps the array reference, so clearing the task here does not lose
                // this batch's data.
                task.reset()
                var nextIdx = 0
                // A null array, for example after a parse failure in onProcess, fills nothing from
                // this batch; those rows stay empty and may get placeholders later.
                while (out != null && nextIdx < out.length()) {
                    logMe("$tag-doLoad(...) processing data, read array, nextIdx = $nextIdx")
                    val broadcastJson = out.optJSONObject(nextIdx)
                    if (broadcastJson != null) {
                        val b = Broadcast.fromJsonString(broadcastJson.toString())
                        if (b != null) {
                            // The raw JSON text is kept on the broadcast next to the parsed
                            // fields.
                            b.tmpJsonString = broadcastJson.toString()
                            // Objects that fail to parse, or whose id was not in this batch, are
                            // ignored.
                            if (requestBroadcastIds.contains(b.id)) {
                                for (i in inBroadcastIds.indices) {
                                    if (inBroadcastIds[i] == b.id) {
                                        logMe("$tag-doLoad(...) processing data, id match found")
                                        outRows!![i] = BroadcastChannel(b.channelId, true)
                                        outRows!![i]!!.broadcasts = mutableListOf(b)

                                        // broadcast gleich mit full data füllen
                                        b.setFullData()

                                        outRowPositions!![i] = 0
                                        outRowChannelIds!![i] = b.channelId
                                        outDone++
                                        goodBroadcastIds.add(b.id)
                                        notifyFull = true
                                    }
                                }
                            }
                        }
                    }
                    ++nextIdx
                }
                // At most one update per batch, sent only if that batch filled at least one row.
                if (notifyFull) {
                    // ganzes buffer ergebnis senden
                    BroadcastFactory.sendToForeground(this, BroadcastFactory.MSG_DATA_UPDATE, 0)
                    notifyFull = false
                }
            }

            // store data
            Database.addBroadcastsChannels(outRows!!)

            // für alle fehlenden daten einen platzhalter einsetzen
            if (outDone < inRowCount) {
                // Runs after the database store, so placeholder rows reach the foreground with the
                // done message but are not passed to the store. Each placeholder takes its id,
                // times and channel from the input arrays at the same index.
                var i = 0
                while (i < inRowCount) {
                    if (outRows!![i] == null) {
                        logMe("$tag-doLoad(...) missing data found for broadcastId = ${inBroadcastIds[i]}, create placeHolder")
                        outRows!![i] = BroadcastChannel(inChannelIds[i], true)
                        outRows!![i]!!.broadcasts = mutableListOf(Broadcast.createPlaceHolderBroadcast(inBroadcastIds[i], inTimes[i], inEndTimes[i], inChannelIds[i]))
                        outRowChannelIds!![i] = inChannelIds[i]
                        outRowPositions!![i] = 0
                        outDone++
                    }
                    i++
                }
            }

            logMe("$tag-doLoad(...) finished -> $outDone / $inRowCount | alive = $alive")
            BroadcastFactory.sendToForeground(this, BroadcastFactory.MSG_DATA_DONE, 0)
        }
    }

    /**
     * Layout after the superclass data: marker byte, row count, id flags byte, ids in one of three
     * encodings, rowCount start times, then the channel ids. createInstanceFromParcel must read
     * them in this order. Days are not written, because the reader derives them from the times.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
        // Only a marker byte is written here; the reader then rebuilds the list through obtain(TYPE_BROADCAST_REMEMBER)
        // instead of reading ids.
        if (subRememberList) {
            out.writeByte(1)
            return
        }
        out.writeByte(0)
        val rowCount = inRowCount
        out.writeInt(rowCount)
        // No flags or arrays follow a non-positive count, and the reader returns null at that
        // point.
        if (rowCount <= 0) {
            return
        }
        val broadcastIds = inBroadcastIds
        val times = inTimes
        val channelIds = inChannelIds
        var minId = broadcastIds[0]
        var maxId = minId
        var idFlags = 0
        // One pass sets bit 0 when any id has a bit in positions 24 to 47, and also finds the
        // smallest and largest id. else-if is enough here because both bounds start at the first
        // id.
        for (i in rowCount - 1 downTo 0) {
            val id = broadcastIds[i]
            if (id and 0xffffff000000L != 0L) {
                idFlags = 0b01
            }
            if (id > maxId) {
                maxId = id
            } else if (id < minId) {
                minId = id
            }
        }
        // bit 0: ids do not fit into an int, bit 1: ids fit as int offsets to the smallest id
        if (idFlags != 0 && minId != maxId && (maxId - minId) and 0xffffff000000L == 0L) {
            // Example: ids 0x1000000 and 0x1000005 set bit 0, and their range of 5 has no bits in
            // the mask. The flags become 0b11, so the long 0x1000000 is written, followed by
            // offsets 0 and 5. Equal ids leave bit 1 unset and are written as longs.
            idFlags = idFlags or 0b10
        }
        out.writeByte(idFlags.toByte())
        // Flags 0 write each id as an int; bit 0 alone writes full longs; both bits write a base
        // long followed by int offsets.
        if (idFlags and 0b01 == 0) {
            for (i in 0 until rowCount) {
                out.writeInt(broadcastIds[i].toInt())
            }
        } else if (idFlags and 0b10 == 0) {
            for (i in 0 until rowCount) {
                out.writeLong(broadcastIds[i])
            }
        } else {
            out.writeLong(minId)
            for (i in 0 until rowCount) {
                out.writeInt((broadcastIds[i] - minId).toInt())
            }
        }
        // Only start times are written; end times are not part of the parcel.
        for (i in 0 until rowCount) {
            out.writeInt(times[i])
        }
        writeIntArray(out, channelIds, rowCount, false)
    }

    /**
     * Every log line in loadFast and load interpolates tag, so a subclass must override it or
     * those calls throw IllegalStateException.
     */
    protected open val tag: String
        get() = throw IllegalStateException("Missing impl")

    /**
     * Carries one batch. load sets inBroadcastIds before execute, buildURL turns them into the
     * request, and onProcess stores the response array in outArray. reset clears both for the next
     * batch.
     */
    class BroadcastListTask(val data: AbstractBroadcastDataList, l: IBroadcastTaskListener? = null) : AbstractBroadcastTask(l) {
        var inBroadcastIds: LongArray? = null
        var outArray: JSONArray? = null

        @Throws(JsonException::class, MalformedURLException::class)
        override fun buildURL(): URL {

            // Builds the JSON {"broadcasts":[id,...]} that is passed as the data parameter;
            // inBroadcastIds must be set or this throws.
            val j = JsonStringer(StringBuilder())
            j.beginObject().name("broadcasts").beginArray()
            for (l in inBroadcastIds!!) {
                j.value(l)
            }
            j.endArray().endObject()

            // hier müssen wir von dem topic path base URL
            // uri-format-path-broadcast-details lesen
            val ctx = ContextProvider.anyContext
            val format: String
            var parts: Map<String, String?>? = null
            // Without a custom request URL on the data object, the URL format comes from app
            // resources. Otherwise inDataRequestUrl is the format and inDataRequestUrlQS is passed
            // too. Both branches use the same request path resource and data parameter.
            if (data.inDataRequestUrl.isNullOrBlank()) {
                format = ctx.getString(R.string.user_agent_url_format)
                val requestPath = ctx.getString(R.string.user_agent_uri_tablet_broadcast_details)
                // daten anfügen
                parts = Helper.toMap(
                        "data", j.toString())

                return formatUrl(format, requestPath, parts)!!
            } else {
                // wenn wir hier eine andere data url angegeben haben, nutzen wir die einzeln
                val requestPath = ctx.getString(R.string.user_agent_uri_tablet_broadcast_details)
                // daten anfügen
                parts = Helper.toMap(
                        "data", j.toString())

                return formatUrl(data.inDataRequestUrl, requestPath, parts, data.inDataRequestUrlQS)!!
            }
        }

        // Expects the whole response to be one JSON array. Any failure marks processingError and
        // leaves outArray null, so load fills no rows from that batch.
        override fun onProcess(reader: JsonReader) {
            try {
                outArray = reader.getJSONArray()
            } catch (e: Throwable) {
                e.printStackTrace()
                processingError = true
            }
        }

        // Clears the batch ids and the response after the base reset, so a reused task never hands
        // back an earlier batch's array.
        override fun reset() {
            super.reset()
            inBroadcastIds = null
            outArray = null
        }
    }

    companion object {
        const val TAG = "AbstractBroadcastDataList"

        @JvmStatic
        fun createInstanceFromParcel(source: Parcel): AbstractBroadcastDataList? {
            if (source.readByte().toInt() == 1) {
                return obtain(TYPE_BROADCAST_REMEMBER) as AbstractBroadcastDataList
            }
            val rowCount = source.readInt()
            // Mirrors the writer, which stops after a non-positive count.
            if (rowCount <= 0)
                return null

            val obj = BroadcastDataList()
            obj.inType = TYPE_BROADCAST_LIST
            obj.inRowCount = rowCount
            val flags = source.readByte().toInt()
            val broadcastIds = LongArray(rowCount)
            obj.inBroadcastIds = broadcastIds
            if (flags and 0b01 == 0) {
                var i = 0
                while (i < rowCount) {
                    broadcastIds[i] = source.readInt().toLong()
                    i++
                }
            } else if (flags and 0b10 == 0) {
                var i = 0
                while (i < rowCount) {
                    broadcastIds[i] = source.readLong()
                    i++
                }
            } else {
                val baseId = source.readLong()
                var i = 0
                while (i < rowCount) {
                    // Each offset is added back to the base id read just before.
                    broadcastIds[i] = baseId + source.readInt()
                    i++
                }
            }

            val times = IntArray(rowCount)
            obj.inTimes = times
            val days = IntArray(rowCount)
            obj.inDays = days
            var i = 0
            while (i < rowCount) {
                val time = source.readInt()
                // Days are not in the parcel and are derived from each start time.
                days[i] = TimeUtil.alignRemoteDay(time)
                times[i] = time
                i++
            }

            obj.inChannelIds = createIntArray(source, rowCount)

            // The output arrays start empty, with one slot per row, as loadFast and load expect.
            obj.outRows = arrayOfNulls<BroadcastChannel?>(rowCount)
            obj.outRowChannelIds = IntArray(rowCount)
            obj.outRowPositions = IntArray(rowCount)

            // A non-positive configured batch size means no limit, so load requests all missing
            // ids in a single batch.
            obj.inRowsPerRequest = if (AppConfig.rowsPerRequest > 0) AppConfig.rowsPerRequest else Int.MAX_VALUE
            obj.alive = true
            // Fills known rows from the database at once and sets outLoadFastDone, so a later load
            // goes straight to the network batches.
            obj.loadFast()
            return obj
        }
    }
}
