package de.evlator.tele.session

import android.util.Log
import de.evlator.jsonx.JsonException
import de.evlator.jsonx.JsonReader
import de.evlator.jsonx.getJSONArray
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import org.json.JSONArray

internal open class SessionTaskJsonArray(
	/**
	 * komplette URL, von der Daten geholt werden
	 */
	private var urlFull: String?,
	/**
	 * optionale Parameter für die Request-URL
	 */
	private var data: Map<String, String>? = null
) : AbstractClientTask() {
	/**
	 * Ergebnis von [onProcess]
	 */
	var outArray: JSONArray? = null
		private set

	// Request-URL
	@Throws(MalformedURLException::class)
	override fun buildURL(): URL {
		// A null result from formatUrl throws NullPointerException here, not
		// MalformedURLException.
		return formatUrl(urlFull, null, data)!!
	}

	// Daten verarbeiten
	@Throws(JsonException::class, IOException::class)
	override fun onProcess(reader: JsonReader) {
		// Daten vorbereiten und alles in outArray ablegen
		outArray = reader.getJSONArray()
	}

	override fun reset() {
		super.reset()

		// Daten aufräumen
		urlFull = null
		data = null
	}

	/**
	 * Both values are replaced, so an omitted argument clears its value to null.
	 */
	fun updateUrl(url: String? = null, params: Map<String, String>? = null) {
		/**
		 * komplette URL, von der Daten geholt werden
		 */
		urlFull = url

		/**
		 * optionale Parameter für die Request-URL
		 */
		data = params
	}

	private companion object {
		private fun logMe(msg: String) {
			if (Log.isLoggable("Pit_SESSION_HANDLER", Log.DEBUG)) {
				Log.println(Log.DEBUG, "Pit_SESSION_HANDLER", msg)
			}
		}

		private const val TAG = "SessionTaskJsonArray"
	}
}
