/*
 * Loads the watch list from inTaskUrl, which must be set before buildURL runs, and reads the
 * properties "state", "msg" and "watchlist". A state of "failed" stops normal reading. The
 * remaining properties are then skipped, processingError is set with a resource-based message, and
 * outWatchItems is not assigned. Any other state, or none at all, counts as success, and the
 * parsed list is published.
 */
package de.evlator.tele.session

import android.util.Log
import de.evlator.jsonx.JsonException
import de.evlator.jsonx.JsonReader
import de.evlator.jsonx.optJSONObject
import de.evlator.tele.app.ContextProvider
import de.evlator.tele.organizer.WatchItem
import de.evlator.tele.util.Helper
import de.jalvevia.R
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL

/**
 * spezieller Task: liest lediglich die Merkliste ein
 */
internal class SessionTaskRemember : AbstractClientTask() {
	// Request-URL
	var inTaskUrl: String? = null

	// Ergebnis (BEGIN)
	// ...evtl. Meldung vom Server
	var outMessage: String? = null
		private set
	var outWatchItems: List<WatchItem>? = null
		private set
	// Ergebnis (END)

	@Throws(MalformedURLException::class)
	override fun buildURL() = URL(inTaskUrl)

	// Daten verarbeiten
	@Throws(JsonException::class, IOException::class)
	override fun onProcess(reader: JsonReader) {
		// JSON-Objekt lesen...
		if (reader.optBeginObject()) {
			// Once this becomes false, the main loop stops, so a msg or watchlist that comes after
			// a failed state is never read.
			var tmpOkState          = true
			var tmpWatchItems       : List<WatchItem>? = null

			// ...mit Elementen besetzen...
			while (reader.hasNext() && tmpOkState) {
				val name = reader.nextName()

				when (name) {
					// Only the exact value "failed" marks an error. "okay", other values or no
					// state at all leave the result successful.
					JSON_PROP_STATE     -> if (JSON_VALUE_STATE_FAILED == reader.optString()) {
						processingError = true
						tmpOkState      = false
					}
					JSON_PROP_MSG       -> outMessage   = reader.optString(null)
					JSON_PROP_WATCHLIST -> tmpWatchItems= readWatchItems(reader)

					else -> {
						// trotzdem verarbeiten!
						logMe("unknown element = $name found in SessionTaskRemember")
						reader.skipValue()
					}
				}
			}

			// restliche Elemente überspringen
			while (reader.hasNext()) {
				// Names and values left after an early stop are consumed so that endObject finds
				// the end of the object.
				reader.nextName()
				reader.skipValue()
			}

			// JSON-Objekt verlassen
			reader.endObject()

			// Status prüfen
			if (tmpOkState) {
				// If the reply had no "watchlist" key, this sets outWatchItems to null rather than
				// to an empty list.
				outWatchItems = tmpWatchItems
			} else {
				logMe("Server returned a failed state for SessionTaskRemember")

				// offensichtlich Probleme...
				processingError    = true
				// The default request error text from resources is combined with the code 4101 by
				// Helper.buildErrorMsg.
				processingErrorMsg = Helper.buildErrorMsg(ContextProvider.anyContext.getString(R.string.error_default_request), 4101)
			}
		} else {
			// offensichtlich Probleme bei der Verarbeitung
			logMe("Error processing data in SessionTaskRemember")

			processingError = true
			processingErrorMsg = "Error processing data"
		}
	}

	@Throws(JsonException::class, IOException::class)
	private fun readWatchItems(reader: JsonReader): List<WatchItem> {
		// When optBeginArray reports false, this returns a new empty list. Entries that
		// WatchItem.fromObject rejects are dropped.
		if (reader.optBeginArray()) {
			val list = ArrayList<WatchItem>()

			while (reader.hasNext()) {
				WatchItem.fromObject(reader.optJSONObject())
					?.let { list.add(it) }
			}

			reader.endArray()

			logMe("Done reading watchItems, count = ${list.size}")

			return list
		}

		logMe("Error reading watchItems")

		return ArrayList()
	}

	private companion object {
		private fun logMe(msg: String) {
			if (Log.isLoggable("Pit_SESSION_HANDLER", Log.DEBUG))
				Log.println(Log.DEBUG, "Pit_SESSION_HANDLER", msg)
		}

		private const val TAG               = "SessionTaskRemember"
		private const val JSON_PROP_WATCHLIST = "watchlist"
		private const val JSON_PROP_STATE    = "state"
		private const val JSON_PROP_MSG      = "msg"
		private const val JSON_VALUE_STATE_OKAY = "okay"
		private const val JSON_VALUE_STATE_FAILED = "failed"
	}
}
