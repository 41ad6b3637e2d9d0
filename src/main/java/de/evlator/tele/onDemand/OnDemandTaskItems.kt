/*
 * Loads one page of on-demand items for a listing type and reports it to a weakly held listener.
 * buildURL picks the endpoint from inType. onProcess reads the "items" array from the response
 * object, keeps the entries that OnDemandItem.fromObject can parse and uses the raw entry count to
 * decide whether this was the last page. onFinish then passes the items, that flag and
 * inInitialRequest on, or reports failure.
 */
package de.evlator.tele.onDemand

import android.util.Log
import de.evlator.jsonx.JsonReader
import de.evlator.jsonx.optJSONObject
import de.evlator.tele.app.ContextProvider
import de.evlator.tele.session.AbstractClientTask
import de.evlator.tele.util.Helper
import de.jalvevia.R
import java.lang.ref.WeakReference
import java.net.URL

/**
 * Loads one page of on-demand items. inRequestParams is used only when inType is neither
 * ON_DEMAND_TYPE_HIGHLIGHT nor ON_DEMAND_TYPE_NEW.
 */
class OnDemandTaskItems(
        private val inType: Int,
        private val inRequestParams: String,
        private val inInitialRequest: Boolean,
        inListener: IOnDemandItemTaskListener? = null
) : AbstractClientTask() {

    /**
     * Counts raw array entries, including those that failed to parse.
     */
    private var outItemCount = 0
    /**
     * Stays false when the response has no "items" key.
     */
    var outRequestFinished = false
        private set
    private val listenerRef: WeakReference<IOnDemandItemTaskListener>? = inListener?.let { WeakReference(it) }
    val outItems: MutableList<OnDemandItem> = ArrayList()

    override fun buildURL(): URL {
        val context = ContextProvider.anyContext
        return when (inType) {
            // highlights
            OnDemandOverseer.ON_DEMAND_TYPE_HIGHLIGHT -> formatUrl(
                    context.getString(R.string.user_agent_url_format),
                    context.getString(R.string.user_agent_uri_onDemandHighlights))!!
            // latest items
            OnDemandOverseer.ON_DEMAND_TYPE_NEW -> formatUrl(
                    context.getString(R.string.user_agent_url_format),
                    context.getString(R.string.user_agent_uri_onDemandNewItems))!!
            else -> formatUrl(
                    context.getString(R.string.user_agent_url_format),
                    context.getString(R.string.user_agent_uri_onDemandItems),
                    Helper.toMap("data", inRequestParams))!!
        }
    }

    override fun onProcess(reader: JsonReader) {
        if (!reader.optBeginObject()) {
            processingError = true
            processingErrorMsg = "Error processing data"
            logMe("Error Processing data in OnDemandTaskItems")
            return
        }
        var key: String
        var count = 0
        while (reader.hasNext()) {
            key = reader.nextName()
            if (key == PROP_ITEM) {
                // An "items" value that is not an array sets processingError and stops processing
                // at once.
                if (!reader.optBeginArray()) {
                    processingError = true
                    processingErrorMsg = "Error processing data"
                    logMe("Error Processing data in OnDemandTaskItems")
                    return
                }
                // Parsed items are collected here and appended to outItems only after the whole
                // array has been read.
                val items: MutableList<OnDemandItem> = ArrayList()
                while (reader.hasNext()) {
                    val item = OnDemandItem.fromObject(reader.optJSONObject())
                    item?.let { items.add(item) }
                    // Counted whether or not parsing succeeded. For example, 50 entries with 3
                    // that fail to parse give 47 items but a count of 50, so the page is not
                    // treated as the last one.
                    count++
                }
                reader.endArray()
                logMe("Done reading onDemandItems, count = ${items.size}")
                outItems.addAll(items)
                outItemCount = count
                // a page with fewer than 50 entries is the last one
                outRequestFinished = 50 > count
            } else {
                logMe("unused key found in OnDemandTaskItems, key = $key")
                reader.skipValue()
            }
        }
        reader.endObject()
    }

    override fun onFailure(errorCode: Int, suggestionCode: Int, exception: Throwable?) {
        listenerRef?.get()?.apply {
            // Reports processingErrorMsg when onProcess flagged a parse problem, otherwise the
            // errorMessage from the base class.
            onDemandItemTaskFailure(errorCode, if (processingError) processingErrorMsg else errorMessage)
        }
    }

    override fun onFinish() {
        if (isError) {
            // On any error, the items already collected are not passed on.
            return onFailure(-1, -1, null)
        }
        listenerRef?.get()?.apply {
            // inInitialRequest is passed through unchanged from the constructor.
            onDemandItemTaskSuccess(outItems, outRequestFinished, inInitialRequest)
        }
    }

    override fun onCancelled() = onFailure(-1, -1, null)

    companion object {
        private const val TAG = "OnDemandTaskItems"
        private const val PROP_ITEM = "items"

        // Debug output, only when the on-demand log tag is enabled
        private fun logMe(msg: String) {
            if (Log.isLoggable("Pit_ON_DEMAND", Log.DEBUG)) {
                Log.println(Log.DEBUG, "Pit_ON_DEMAND", msg)
            }
        }
    }
}
