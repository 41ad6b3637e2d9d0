package de.evlator.tele.broadcast.broadcastData

import android.os.Parcel
import de.evlator.httpx.HttpClientTask
import de.evlator.jsonx.JsonReader
import de.evlator.jsonx.optJSONObject
import de.evlator.tele.app.ContextProvider
import de.evlator.tele.broadcast.AbstractBroadcastTask
import de.evlator.tele.broadcast.Broadcast
import de.evlator.tele.broadcast.BroadcastFactory
import de.evlator.tele.broadcast.IBroadcastTaskListener
import de.evlator.tele.database.Database
import de.evlator.tele.util.Helper
import de.evlator.tele.util.TimeUtil
import de.jalvevia.R
import org.json.JSONArray
import org.json.JSONObject
import java.net.URL

/**
 * Diese Klasse verwaltet einen BroadcastDetailObjekt.
 */
class BroadcastDataDetail : BroadcastData() {
    companion object {
        const val TAG = "BroadcastDataDetail"

        @JvmStatic
        fun obtain(
            broadcastId: Long,
            broadcast: Broadcast? = null,
            channelId: Int = -1,
            dateHint: Int = -1,
            needFullData: Boolean = true
        ): BroadcastDataDetail {
            return BroadcastDataDetail().run {
                // A detail request always fetches its single broadcast completely, so the row
                // limit is effectively unbounded.
                inType = TYPE_BROADCAST_DETAIL
                alive = true
                inRowsPerRequest = Int.MAX_VALUE

                // A given broadcast wins: its own time, id and channel replace the broadcastId,
                // channelId and dateHint arguments.
                if (broadcast != null) {
                    inDate = broadcast.time
                    inDay = TimeUtil.alignRemoteDay(inDate)
                    inBroadcastId = broadcast.id
                    outBroadcast = broadcast
                    inChannelId = broadcast.channelId
                } else {
                    // Any negative hint becomes -1; inDay stays -1 unless the date is positive, so
                    // a hint of 0 also gives no day.
                    inDate = dateHint.coerceAtLeast(-1)
                    inDay = if (inDate > 0) TimeUtil.alignLocalDay(dateHint) else -1
                    inBroadcastId = broadcastId
                    inChannelId = channelId
                }

                inNeedFullData = needFullData

                (addDataRequestExtras(this) as BroadcastDataDetail).also { it.loadFast() }
            }
        }

        @JvmStatic
        fun createInstanceFromParcel(source: Parcel): BroadcastDataDetail {
            val broadcastId = source.readLong()
            // The date hint is read into a local first because named arguments run in written
            // order, and the parcel holds the date before the channel id.
            val dateHint = source.readInt()
            return obtain(
                broadcastId,
                channelId = source.readInt(),
                dateHint = dateHint,
                needFullData = source.readByte() == 1.toByte(),
            )
        }
    }

    /**
     * Diese Methode prüft ob das Broadcast bereits in der Datenbank gespeichert
     * ist.
     */
    override fun loadFast(): Boolean {
        // The database is queried only when no broadcast is held yet. Even a failed lookup marks
        // the fast path as done, so load() does not repeat it.
        if (outBroadcast == null) {
            outBroadcast = Database.findBroadcastById(inBroadcastId)
        }
        outLoadFastDone = true
        return if (outBroadcast != null) {
            // Flag 0x4000 marks a partial broadcast, logged as PARTIAL. It is enough only when
            // full data is not required.
            if (inNeedFullData && (outBroadcast!!.flags and 0x4000) != 0) {
                // wenn volle Daten benötigt werden und die Sendung nur ein
                // Partial ist, müssen die vollen Daten noch aus dem Internet
                // geladen werden
                false
            } else {
                // wenn volle Daten nicht benötigt werden oder das Broadcast eine
                // volle Sendung ist, wird die Inanspruchnahme des Tasks gar nicht
                // erst benötigt
                outDone = 1
                true
            }
        } else {
            false
        }
    }

    /**
     * Diese Methode führt das Laden des Broadcast durch.
     *
     * Ergebnis :
     * outBroadcast:Broadcast aus der Datenbank oder vom Server
     */
    override fun load() {
        logMe("doLoadBroadcast(...) start -> id = $inBroadcastId | broadcast = ${
            outBroadcast.let { b ->
                when {
                    b == null -> "NONE"
                    (b.flags and 0x4000) != 0 -> "PARTIAL"
                    else -> "FULL"
                }
            }
        }")

        // The do/while(false) lets each break reach the final log and the type 4 signal. The early
        // returns below skip that signal.
        do {
            // Finished or dropped data goes straight to the completion signal.
            if (!alive || outDone != 0) {
                break
            }
            if (!outLoadFastDone) {
                loadFast()
            }
            // Only a missing or partial broadcast goes on to the network request.
            if (outBroadcast == null || (outBroadcast!!.flags and 0x4000) != 0) {
                // Broadcast wird nur geladen,
                //  wenn eins vorhanden ist, dass nicht volle Daten hält
                //  oder gar kein Broadcast vorhanden ist
            } else {
                outDone = 1
                break
            }

            // Keine volle Sendung in der Datenbank vorhanden
            val task = SingleBroadcastTask(this, object : IBroadcastTaskListener {
                override fun onTaskFinished() {
                    logMe("doLoadBroadcast(...) onTaskFinished()")
                }

                override fun onTaskCancelled() {
                    logMe("doLoadBroadcast(...) onTaskCancelled()")
                }

                override fun onTaskFailed(errorCode: Int) {
                    logMe("doLoadBroadcast(...) onTaskFailed()")
                    // The task's own error code is sent with type 3.
                    BroadcastFactory.sendToForeground(this@BroadcastDataDetail, BroadcastFactory.MSG_DATA_FAILED, errorCode)
                }
            }).also {
                this.task = it
            }

            // lädt die Urls
            logMe("doLoadBroadcast(...) execute task")
            // The task's results are read right after this call returns.
            task.execute(
                2,
                context = ContextProvider.anyContext,
            )

            // Data dropped during the request returns without clearing the task or sending any
            // signal.
            if (!alive) {
                return
            }

            // Task auflösen
            this.task = null

            // Wenn abgebrochen wurde, passiert nichts weiter
            if (task.isCancelled() || task.state == HttpClientTask.STATE_ERROR) {
                return
            }

            // A response that is not an array is reported with code 999 instead of a task error
            // code.
            if (task.processingError) {
                // Der Task wurde vorbereitet, es wurde aber ein Fehler festgestellt
                BroadcastFactory.sendToForeground(this, BroadcastFactory.MSG_DATA_FAILED, 999)
                return
            }

            // Broadcast vorhanden
            val broadcast = task.outBroadcast
            if (broadcast != null) {
                // Jetzt wird geschaut, ob das Vorhandene in das neue Broadcast aufgelöst werden kann
                // oder ob dieses in das vorhandene Broadcast kopiert werden kann
                //  und das Ergebnis ist das vorhandene Broadcast

                val vBroadcast = outBroadcast
                // An existing instance is updated in place, so it stays the result.
                if (vBroadcast != null) {
                    // Es existiert bereits ein broadcast, das übernommen werden kann
                    vBroadcast.update(broadcast)
                } else {
                    // Es existiert kein altes Broadcast, dann wird das neue verwendet
                    outBroadcast = broadcast
                }
                // Das Broadcast beinhaltet nun volle Daten
                outBroadcast!!.setFullData()
                inDate = broadcast.time
                // outDone is 0 here (checked above), so it becomes 1 and isDone() turns true.
                ++outDone
                // The foreground is notified before the broadcast is stored in the database.
                BroadcastFactory.sendToForeground(this, BroadcastFactory.MSG_DATA_UPDATE, 0)

                // Das Broadcast wird nun in die Datenbank gespeichert
                Database.addBroadcast(outBroadcast!!)
                break
            }

            // An empty response sends no error signal; outDone stays 0 and only the completion
            // signal follows.
            logMe("Error no broadcast data received for id = $inBroadcastId")
        } while (false)

        logMe("doLoadBroadcast(...) done -> id = $inBroadcastId | broadcast = ${
            outBroadcast.let { b ->
                when {
                    b == null -> "NONE"
                    (b.flags and 0x4000) != 0 -> "PARTIAL"
                    else -> "FULL"
                }
            }
        } data.alive = ${alive}")

        BroadcastFactory.sendToForeground(this, BroadcastFactory.MSG_DATA_DONE, 0)
    }

    /**
     * This order must match createInstanceFromParcel: id as long, date, channel id, then 1 or 0
     * for full data.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
        out.writeLong(inBroadcastId)
        out.writeInt(inDate)
        out.writeInt(inChannelId)
        out.writeByte(if (inNeedFullData) 1 else 0)
    }

    override fun isDone(): Boolean {
        // Only exactly 1 counts as done.
        return 1 == outDone
    }

    override fun toString(): String {
        return """
                type:broadcastDetail
                broadcastId:$inBroadcastId
                """.trimIndent()
    }

    // ==================================================================
    // Der Task zum Laden des Detailobjekts
    // ==================================================================

    private class SingleBroadcastTask(
        val data: BroadcastData,
        listener: IBroadcastTaskListener? = null
    ) : AbstractBroadcastTask(listener) {

        var outJsonString: String? = null
        var outBroadcast: Broadcast? = null

        override fun buildURL(): URL {
            // Builds the request payload, e.g. id 42 gives {"broadcasts":[42]}.
            val jsonParent = JSONObject().apply {
                val jsonArray = JSONArray().also { put("broadcasts", it) }
                jsonArray.put(data.inBroadcastId)
            }

            val context = ContextProvider.anyContext

            // A null or blank inDataRequestUrl falls back to the URL format from resources.
            // Otherwise the given URL is used with its query string.
            return if (data.inDataRequestUrl.isNullOrBlank()) {
                // eigene URL
                formatUrl(
                    context.getString(R.string.user_agent_url_format),
                    context.getString(R.string.user_agent_uri_tablet_broadcast_details),
                    Helper.toMap(
                        "data", jsonParent.toString(),
                    ),
                )!!
            } else {
                // übergebene URL
                formatUrl(
                    data.inDataRequestUrl,
                    context.getString(R.string.user_agent_uri_tablet_broadcast_details),
                    Helper.toMap(
                        "data", jsonParent.toString(),
                    ),
                    data.inDataRequestUrlQS,
                )!!
            }
        }

        override fun onProcess(reader: JsonReader) {
            // A response that is not an array sets processingError, which load() reports.
            if (!reader.optBeginArray()) {
                processingError = true
                return
            }

            // Only the first element is parsed. If no object is read, both outputs stay null.
            outJsonString = reader.optJSONObject()?.let {
                val jsonString: String = it.toString()
                outBroadcast = Broadcast.fromJsonString(jsonString)
                jsonString
            }

            reader.endArray()
        }
    }
}
