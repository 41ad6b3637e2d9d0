/*
 * Loads the full highlights list into a single row, using stored data first and the network
 * second. obtain builds a one-row request for an aligned day and fills it at once from the
 * database through loadFast. load runs a network task only when that row is not yet complete. It
 * parses the returned JSON array into broadcasts, keeps those at or after today's highlight
 * cutoff, and wraps them in a channel with id -2. Progress is counted in outDone, and foreground
 * messages report update, failure and completion.
 */
package de.evlator.tele.broadcast.broadcastData

import android.os.Parcel

import de.evlator.jsonx.JsonReader
import de.evlator.jsonx.getJSONArray
import de.evlator.tele.app.ContextProvider
import de.evlator.tele.broadcast.AbstractBroadcastTask
import de.evlator.tele.broadcast.Broadcast
import de.evlator.tele.broadcast.BroadcastChannel
import de.evlator.tele.broadcast.BroadcastFactory
import de.evlator.tele.broadcast.IBroadcastTaskListener
import de.evlator.tele.database.Database
import de.evlator.tele.util.Helper
import de.evlator.tele.util.TimeUtil
import de.jalvevia.R

import java.net.MalformedURLException
import java.net.URL
import kotlin.jvm.JvmStatic

import org.json.JSONArray

class BroadcastDataHighlightsFull : BroadcastData() {

    /**
     * inDay is the only extra value written; the rebuilding side passes one int to obtain, which
     * recomputes every other field.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
        out.writeInt(inDay)
    }

    /**
     * Done only when exactly one row has been counted, which matches the inRowCount of 1 that
     * obtain sets.
     */
    override fun isDone(): Boolean {
        return (1 == outDone)
    }

    override fun load() {
        logMe("doLoadHighlightsFull(...) start -> alive = $alive")

        // This local value, unlike isDone(), is true only when this call ran loadFast and found
        // stored highlights; after obtain has already run loadFast it is false, so no update
        // message is sent.
        val isDone = !outLoadFastDone && loadFast()

        if (alive) {

            if (isDone) {
                BroadcastFactory.sendToForeground(
                    this,
                    BroadcastFactory.MSG_DATA_UPDATE,
                    0
                )
            }

            // Re-checks alive, and through isDone() skips the network when loadFast already
            // counted a non-sparse stored channel.
            if (alive && !isDone()) {

                //
                // load data
                val t = HighlightsFullTask(
                    this,
                    object : IBroadcastTaskListener {
                        override fun onTaskFinished() {
                            logMe("doLoadHighlightsFull(...) onTaskFinished()")
                        }


                        override fun onTaskCancelled() {
                            logMe("doLoadHighlightsFull(...) onTaskCancelled()")
                        }

                        override fun onTaskFailed(errorCode: Int) {
                            logMe("doLoadHighlightsFull(...) onTaskFailed()")
                            BroadcastFactory.sendToForeground(
                                this@BroadcastDataHighlightsFull,
                                BroadcastFactory.MSG_DATA_FAILED,
                                errorCode
                            )
                        }
                    }).also {
                    this.task = it
                }
                logMe("doLoadHighlightsFull(...) execute task")
                // The lines after this read the task's result directly, so they rely on execute
                // having completed the task by the time it returns.
                t.execute(2, context = ContextProvider.anyContext)

                // If the request stopped while the task ran, outputs are left untouched and the
                // task reference stays set.
                if (!alive) {
                    return
                }

                //
                // remove task reference
                this.task = null

                //
                // in the case of a cancelled or failed task we just go in sleep.
                if (t.isCancelled() || (7 == t.state)) {
                    // outDone stays unchanged, so isDone() remains false and no done message goes
                    // to the foreground.
                    return
                }

                logMe("doLoadHighlightsFull(...) processing data")
                var failed = false
                // A missing array, which is also the result when onProcess fails to parse, marks
                // the load failed; the empty list is still published below but never stored.
                val array = t.outArray ?: run { failed = true; null }
                // The array reference is captured before reset, so it stays usable below.
                t.reset()
                var broadcasts: MutableList<Broadcast> = mutableListOf()
                if (!failed && array != null) {
                    // The cutoff comes from the current time in seconds, e.g. 5000 ms becomes 5
                    // before TimeUtil converts it.
                    val dayTimeForHighlights =
                        TimeUtil.getStartTimeForHighlights(
                            (System.currentTimeMillis() / 1000L).toInt()
                        )
                    //
                    // process data
                    for (n in 0 until array.length()) {
                        val o = array.optJSONObject(n)
                        if (o != null) {
                            try {
                                val broadcast = Broadcast.fromJsonString(o.toString())
                                if (null != broadcast) {
                                    // Broadcasts whose highlight day-time falls before the cutoff
                                    // are dropped without marking failure.
                                    if (dayTimeForHighlights <= TimeUtil.getDayTimeForHighlights(
                                            broadcast.time
                                        )
                                    ) {

                                        broadcasts.add(broadcast)
                                    }
                                } else {
                                    // A null object, an unparseable entry or a thrown exception
                                    // marks the whole load failed, but the remaining entries are
                                    // still parsed and kept.
                                    failed = true
                                }
                            } catch (ignore: Throwable) {
                                ignore.printStackTrace()
                                failed = true
                            }
                        } else {
                            failed = true
                        }
                    }
                }

                // Id -2 is the key that loadFast uses to look up stored highlights and that
                // updateDay records.
                val channel = BroadcastChannel(-2, false).apply {
                    this.broadcasts = broadcasts
                }
                // The row is published even on failure; position 0 and outDone++ then make
                // isDone() true.
                outRows?.set(0, channel)
                outRowPositions?.set(0, 0)
                outDone++

                if (!failed) {
                    // store highlights in the database
                    Database.addHighlights(channel)
                    // Reached only when every entry parsed, so a partial result is shown but never
                    // persisted; the day is recorded for channel -2 as not sparse.
                    Database.updateDay(
                        inDay,
                        channelId = -2,
                        sparse = false
                    )
                }
            }

            if (alive) {
                logMe("doLoadHighlightsFull(...) finished -> $outDone / $inRowCount | alive = $alive")

                // Sent whether or not the network ran, including when a complete stored channel
                // made the task unnecessary.
                BroadcastFactory.sendToForeground(this, BroadcastFactory.MSG_DATA_DONE, 0)
            }
        }
    }

    /**
     * Fills the single row from highlights stored for inDay under channel -2. A sparse stored
     * channel is shown but not counted, so load still fetches the full list. Returns true whenever
     * anything was found.
     */
    override fun loadFast(): Boolean {
        logMe("doLoadFastHighlightsFull(...) start -> alive = $alive")

        var ret = false

        //
        // look up stored highlights
        val channel = Database.findHighlights(inDay)[-2]
        if (channel != null) {
            ret = true
            // The double-bang assumes obtain already allocated the one-slot array.
            outRows!![0] = channel
            if (!(channel.sparse)) {
                outDone++
            }
        }

        // Set even when nothing was found, so load does not repeat the lookup.
        outLoadFastDone = true
        logMe("doLoadFastHighlightsFull(...) finished -> alive = $alive | done = $outDone/$inRowCount")
        return ret
    }

    override fun toString(): String {
        return "type:highlightsFull"
    }


    // ================================================================================
    // private
    // ================================================================================

    private class HighlightsFullTask(val data: BroadcastDataHighlightsFull, l: IBroadcastTaskListener? = null) : AbstractBroadcastTask(l) {

        @Throws(MalformedURLException::class)
        override fun buildURL(): URL {
            val ctx = ContextProvider.anyContext
            // A null or blank request URL falls back to the format string from resources;
            // otherwise the request's own base and extra query string are used, and both ask for
            // format=json. A null from formatUrl throws at the double-bang.
            return if (data.inDataRequestUrl.isNullOrBlank())
                formatUrl(
                    ctx.getString(R.string.user_agent_url_format),
                    ctx.getString(R.string.user_agent_uri_highlights_full),
                    Helper.toMap("format", "json")
                )!!
            else
                formatUrl(
                    data.inDataRequestUrl,
                    ctx.getString(R.string.user_agent_uri_highlights_full),
                    Helper.toMap("format", "json"),
                    data.inDataRequestUrlQS
                )!!
        }


        var outArray: JSONArray? = null

        /**
         * Parsing errors are caught rather than thrown, which leaves outArray null; load then
         * treats the result as failed.
         */
        override fun onProcess(reader: JsonReader) {
            try {
                outArray = reader.getJSONArray()
            } catch (e: Throwable) {
                e.printStackTrace()
                processingError = true
            }
        }

    }

    companion object {

        const val TAG = "BroadcastDataHighlightsFull"


        // ================================================================================
        // obtain object
        // ================================================================================

        @JvmStatic
        fun obtain(date: Int): BroadcastDataHighlightsFull {

            //
            // create data object
            val data = BroadcastDataHighlightsFull().apply {

                // One row, with position -1 marking it as not yet placed until load sets it to 0.
                this.inRowsPerRequest = 1
                this.outRows = arrayOfNulls(1)
                this.outRowPositions = IntArray(1) { -1 }
                this.inRowCount = 1
                this.inType = TYPE_HIGHLIGHTS_FULL
                this.alive = true
                // The parcel later writes this aligned value, not the raw date passed in.
                this.inDay = TimeUtil.alignRemoteDay(date)

            }.let {
                // The cast relies on addDataRequestExtras returning the same subclass it was
                // given.
                BroadcastData.addDataRequestExtras(it) as BroadcastDataHighlightsFull
            }

            //
            // initialise data object
            data.loadFast()

            // Returned after loadFast, so any stored highlights are already in row 0.
            return data
        }


        @JvmStatic
        fun createInstanceFromParcel(source: Parcel): BroadcastDataHighlightsFull {
            // Only the day is read from the parcel; everything else is rebuilt, including a fresh
            // database lookup.
            return obtain(source.readInt())
        }

    }

}
