/*
 * Sends a request to add or remove one item on the on-demand watchlist and reports the result to
 * an optional listener. buildURL encodes the action and item id into the request URL, onProcess
 * parses the JSON reply into outMessage, outState and outWatchItemIds, and onFinish reads outState
 * to choose the success or failure callback. Cancellation and any reply whose state is not okay
 * both go through onFailure with -1 codes.
 */
package de.evlator.tele.onDemand

import android.util.Log
import de.evlator.jsonx.JsonReader
import de.evlator.tele.app.ContextProvider
import de.evlator.tele.organizer.ModificationResult
import de.evlator.tele.session.AbstractClientTask
import de.evlator.tele.util.Helper
import de.jalvevia.R

import java.lang.ref.WeakReference
import java.net.URL

class OnDemandTaskWatchlistModify constructor(
    private val isAdding: Boolean,
    private val itemId: Long,
    inListener: IOnDemandWatchlistModifyTaskListener? = null
) : AbstractClientTask() {

    companion object {

        private const val TAG = "OnDemandTaskWatchlistModify"

        private const val JSON_PROP_MSG = "msg"
        private const val JSON_PROP_STATE = "state"
        private const val JSON_PROP_WATCHLIST = "onDemandWatchlist"

        private const val JSON_VALUE_STATE_OKAY = "okay"
        private const val JSON_VALUE_STATE_FAILED = "failed"

        private fun logMe(msg: String) {
            if (Log.isLoggable("Pit_ON_DEMAND", Log.DEBUG)) {
                Log.println(Log.DEBUG, "Pit_ON_DEMAND", msg)
            }
        }

    }

    /**
     * Held weakly so the task does not keep the listener alive; once it has been collected, every
     * callback is silently dropped.
     */
    private val listenerRef: WeakReference<IOnDemandWatchlistModifyTaskListener>?
    var outMessage: String? = null
    /**
     * Stays false unless the reply's state is exactly "okay", so a missing or unknown state makes
     * onFinish report failure.
     */
    private var outState = false
    /**
     * Filled only on an okay reply, with positive ids in first-seen order and no duplicates.
     */
    val outWatchItemIds = mutableListOf<Long>()

    init {
        listenerRef = inListener?.let { WeakReference(it) }
    }

    /**
     * For example, adding item 42 passes action "add" and id "42" to the URL format; the !! throws
     * if formatUrl gives null.
     */
    override fun buildURL(): URL = ContextProvider.anyContext.run {
        formatUrl(
            getString(R.string.user_agent_url_format),
            getString(R.string.user_agent_uri_onDemandRemember),
            Helper.toDataMap("action", if (isAdding) "add" else "remove", "id", itemId.toString())
        )!!
    }

    override fun onProcess(reader: JsonReader) {
        // A reply that does not open with an object sets the processing error, which onFailure
        // then prefers over any other message.
        if (!reader.optBeginObject()) {
            processingError = true
            processingErrorMsg = "Error processing data"
            logMe("Error Processing data in $TAG")
            return
        }
        var message: String? = null
        var state: String? = null
        val watchlistIds = mutableListOf<Long>()
        while (reader.hasNext()) {
            when (val key = reader.nextName()) {
                JSON_PROP_STATE -> state = reader.optString(null)
                JSON_PROP_MSG -> message = reader.optString(null)
                JSON_PROP_WATCHLIST -> if (reader.optBeginArray()) {
                    while (reader.hasNext()) {
                        // Ids of zero or below, including the -1 fallback for unreadable values,
                        // are dropped, so [5, 0, 5, 7] yields [5, 7].
                        val id = reader.optLong(-1).takeIf { it > 0 }
                        if (null != id && !watchlistIds.contains(id)) {
                            watchlistIds.add(id)
                        }
                    }
                    reader.endArray()
                }
                else -> {
                    logMe("unused key found in $TAG, key = $key")
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // A blank message leaves outMessage unchanged, so onFailure can fall back to errorMessage.
        if (!message.isNullOrBlank()) outMessage = message
        if (JSON_VALUE_STATE_OKAY == state) {
            outState = true
            outWatchItemIds.addAll(watchlistIds)
        } else {
            outState = false
        }
    }

    override fun onFailure(errorCode: Int, suggestionCode: Int,
                           exception: Throwable?) {
        // The message is the processing error first, then the server message, then errorMessage;
        // the result is always FAILURE for this itemId.
        listenerRef?.get()?.onDemandWatchlistModifyTaskFailure(errorCode,
            if (processingError) processingErrorMsg
            else if (outMessage.isNullOrBlank()) errorMessage
            else outMessage,
            ModificationResult.FAILURE,
            itemId)
    }

    override fun onFinish() {
        if (outState) {
            listenerRef?.get()?.onDemandWatchlistModifyTaskSuccess(
                if (isAdding) ModificationResult.ADDED else ModificationResult.REMOVED,
                itemId)
        } else {
            // The -1 codes report a refused change where no transport error occurred.
            onFailure(-1, -1, null)
        }
    }

    /**
     * Cancellation reaches the listener as an ordinary failure.
     */
    override fun onCancelled() = onFailure(-1, -1,null)

}
