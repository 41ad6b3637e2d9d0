/*
 * Fetches the details of one on-demand item by id. buildURL sends the id in a small JSON object as
 * the data parameter. onProcess parses the body into outItem, and onFinish passes that item to a
 * weakly held listener, or reports a failure when no item was parsed.
 */
package de.evlator.tele.onDemand

import android.util.Log
import de.evlator.jsonx.JsonReader
import de.evlator.jsonx.JsonStringer
import de.evlator.jsonx.optJSONObject
import de.evlator.tele.app.ContextProvider
import de.evlator.tele.session.AbstractClientTask
import de.evlator.tele.util.Helper
import de.jalvevia.R
import java.lang.ref.WeakReference
import java.net.URL

class OnDemandTaskDetail(
        private val inItemId: Long,
        inListener: IOnDemandDetailTaskListener? = null
) : AbstractClientTask() {

    var outItem: OnDemandItem? = null
        private set
    private val listenerRef: WeakReference<IOnDemandDetailTaskListener>? = inListener?.let { WeakReference(it) }

    override fun buildURL(): URL {
        var url: URL
        val context = ContextProvider.anyContext
        url = formatUrl(context.getString(R.string.user_agent_url_format),
                context.getString(R.string.user_agent_uri_onDemandDetails),
                Helper.toMap("data",
                        JsonStringer().beginObject().name("id").value(inItemId.toString() + "").endObject().toString()))!!
        return url
    }

    override fun onProcess(reader: JsonReader) {
        val item = OnDemandItem.fromObject(reader.optJSONObject())
        // A null parse leaves outItem as it was.
        if (item != null) {
            outItem = item
        }
    }

    override fun onFailure(errorCode: Int, suggestionCode: Int, exception: Throwable?) {
        listenerRef?.get()?.apply {
            // Only errorMessage is reported here; processingErrorMsg is not consulted.
            onDemandDetailTaskFailure(inItemId, errorCode, errorMessage)
        }
    }

    override fun onFinish() {
        // A missing item counts as a failure even when no error was flagged.
        outItem?.also { item ->
            listenerRef?.get()?.apply {
                onDemandDetailTaskSuccess(inItemId, item)
            }
        } ?: onFailure(-1, -1, null)
    }

    override fun onCancelled() = onFailure(-1, -1, null)

    companion object {
        private const val TAG = "OnDemandTaskDetail"

        // Debug output, only when the on-demand log tag is enabled
        private fun logMe(msg: String) {
            if (Log.isLoggable("Pit_ON_DEMAND", Log.DEBUG)) {
                Log.println(Log.DEBUG, "Pit_ON_DEMAND", msg)
            }
        }
    }
}
