package de.evlator.tele.session

import android.net.Uri
import de.evlator.httpx.HttpClientJsonReaderTask
import de.evlator.httpx.HttpClientTask
import java.net.URL

abstract class AbstractClientTask : HttpClientJsonReaderTask() {

    var processingError: Boolean = false
    var processingErrorMsg: String? = null

    override fun getUrl(): URL {
        return buildURL()
    }

    abstract fun buildURL(): URL

    /**
     * Locks on this task so state and processingError are read as one consistent pair.
     */
    val isError: Boolean
        get() {
            synchronized(this) {
                // state 7 marks a failed request
                return state == HttpClientTask.STATE_ERROR || processingError
            }
        }

    val errorMessage: String?
        get() {
            // A processing error takes precedence over the request's exception content.
            if (isError) {
                return if (processingError) {
                    processingErrorMsg
                } else lastExceptionContent
            }
            return null
        }

    /**
     * Builds a URL from [root]. If [root] ends with "%s", [path] (or "/" if
     * [path] is null) is formatted into it; otherwise a non-blank [path] is
     * appended to the path of [root]. Entries of [params] are added as query
     * parameters and a non-blank [qsExtra] is appended to the query string.
     * @return the URL, or null if [root] is null
     */
    fun formatUrl(root: String?, path: String? = null, params: Map<String, String>? = null, qsExtra: String? = null): URL? {

        // A null root yields null instead of a URL.
        var url: String? = root ?: return null

        var uri: Uri

        if (root!!.endsWith("%s")) {
            url = if (path != null)
                String.format(root, path)
            else
                String.format(root, "/")
            uri = Uri.parse(url)

        } else {
            uri = Uri.parse(root)
            if (!path.isNullOrBlank()) {
                // An existing root path is extended; an empty one is replaced.
                if (!uri.encodedPath.isNullOrBlank()) {
                    uri = uri.buildUpon().appendEncodedPath(Uri.parse(path).encodedPath).build()
                } else {
                    uri = uri.buildUpon().encodedPath(Uri.parse(path).encodedPath).build()
                }

            }
        }

        if (!params.isNullOrEmpty()) {
            val builder = uri.buildUpon()
            for ((k,v) in params!!) {
                builder.appendQueryParameter(k, v)
            }
            uri = builder.build()
        }

        url = uri.toString()
        if (!qsExtra.isNullOrBlank()) {
            val pos = url.lastIndexOf('?')
            if (pos < 0)
                url += "?" + qsExtra
            else {
                // check if "&" is already present
                if (!url.endsWith("&")) url += "&"
                url += qsExtra
            }
        }
        // Throws MalformedURLException if the built string is not a valid URL.
        return URL(url)
    }

    override fun reset() {
        // Clears the processing flags so a reused task reports no stale error.
        super.reset()

        processingError = false
        processingErrorMsg = null
    }

}
