package de.evlator.httpx

import de.evlator.jsonx.JsonException
import de.evlator.jsonx.JsonReader
import java.io.IOException
import java.io.InputStream
import org.json.JSONException

/**
 * Task whose response body is JSON: it is handed to [onProcess] as a streaming [JsonReader].
 * A JsonException or JSONException thrown there fails the task as a processing error.
 */
abstract class HttpClientJsonReaderTask : HttpClientTask() {

    @Throws(IOException::class, JsonException::class, JSONException::class)
    override fun onProcess(inputStream: InputStream) {
        JsonReader(inputStream).use { onProcess(it) }
    }

    @Throws(IOException::class, JsonException::class, JSONException::class)
    protected abstract fun onProcess(reader: JsonReader)
}
