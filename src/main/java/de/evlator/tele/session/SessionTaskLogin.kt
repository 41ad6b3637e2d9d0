/*
 * Logs in by posting username and password as form data to SessionHandler.urlLogin and reads the
 * JSON reply into a session name, session value, lifetime and state. The POST body is set in the
 * constructor, so the task is ready to run as soon as it is built. outState becomes true only when
 * name and value are non-blank, state equals "okay" and lifetime is positive. Only in that case
 * are the lateinit outputs assigned. Otherwise processingError is set, with the server's "msg" as
 * the message if it has one.
 */
package de.evlator.tele.session

import android.util.Log
import de.evlator.httpx.toURL
import de.evlator.jsonx.JsonException
import de.evlator.jsonx.JsonReader
import de.evlator.tele.util.Helper
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL

/**
 * spezieller Task: liest lediglich die Login-Daten ein
 */
internal class SessionTaskLogin(private val inUsername: String,
                                private val inPassword: String) : AbstractClientTask() {
	/**
	 * The pairs are passed to Helper.toDataMap as key, value, key, value, and its result is
	 * assumed to be non-null.
	 */
	init {
		// POST-Parameter besetzen
		val data = Helper.toDataMap(
			"username", inUsername,
			"password", inPassword
		)!!
		post(Helper.mapToPostData(data))
	}

	// Ergebnis (BEGIN)
	lateinit var outSessionName: String
		/**
		 * Reading this before a successful login throws UninitializedPropertyAccessException, so
		 * callers must check outState first.
		 */
		private set

	lateinit var outSessionValue: String
		private set

	// Sekunden bis zum Refresh
	var outSessionDurationSeconds = 0
		private set

	/**
	 * This is false until onProcess has seen a complete, valid reply.
	 */
	var outState = false
		private set
	// Ergebnis (END)

	// Request-URL
	@Throws(MalformedURLException::class)
	override fun buildURL(): URL = toURL(SessionHandler.urlLogin)

	// Daten verarbeiten
	@Throws(JsonException::class, IOException::class)
	override fun onProcess(reader: JsonReader) {
		// JSON-Objekt lesen...
		if (reader.optBeginObject()) {
			var tmpSessionName: String? = null                  // Name der Sitzung
			// The -1 default makes a missing or unreadable lifetime fail the "> 0" check.
			var tmpSessionDurationSeconds = -1                  // Dauer der Sitzung
			var tmpSessionValue: String? = null                 // Logindaten
			var tmpState: String? = null                        // Status
			var tmpValueMsg: String? = null                     // evtl. vom Server gelieferte Hinweise...

			// ...mit Elementen besetzen...
			while (reader.hasNext()) {
				val name = reader.nextName()

				when (name) {
					JSON_PROP_SESSION_NAME -> tmpSessionName = reader.optString()?.trim()
					JSON_PROP_SESSION_DURATION -> tmpSessionDurationSeconds = reader.optInt(-1)
					JSON_PROP_SESSION_VAL -> tmpSessionValue = reader.optString()?.trim()
					// State is not trimmed, so " okay" does not match and the login counts as
					// failed.
					JSON_PROP_STATE -> tmpState = reader.optString()
					JSON_PROP_MSG -> tmpValueMsg= reader.optString()

					else -> {
						// trotzdem verarbeiten!
						logMe("unknown element = $name found in SessionTaskLogin")
						reader.skipValue()
					}
				}
			}

			// JSON-Objekt verlassen
			reader.endObject()

			// For example, name "sid", value "abc", state "okay" and lifetime 3600 give true. With
			// lifetime 0 or a blank value the result is false.
			outState = tmpSessionName != null && !tmpSessionName.isBlank() &&
					tmpSessionValue != null && !tmpSessionValue.isBlank() &&
					JSON_VAL_STATE_OKAY == tmpState && tmpSessionDurationSeconds > 0

			// Status prüfen
			if (outState) {
				outSessionDurationSeconds = tmpSessionDurationSeconds
				outSessionName = tmpSessionName!!
				outSessionValue = tmpSessionValue!!
			} else {
				// offensichtlich Probleme beim Einloggen...
				processingError = true
				// merken, ob tmpValueMsg eine error Nachricht ist
				val isErrMsg = !tmpValueMsg.isNullOrBlank()

				// A blank or missing msg leaves processingErrorMsg null, so a failed login then
				// carries no message.
				processingErrorMsg = if (isErrMsg) tmpValueMsg else null
			}
		} else {
			// offensichtlich Probleme bei der Verarbeitung
			logMe("Error processing data in SessionTaskLogin")

			processingError = true
			processingErrorMsg = "Error processing data"
		}
	}

	private companion object {
		private fun logMe(msg: String) {
			if (Log.isLoggable("Pit_SESSION_HANDLER", Log.DEBUG))
				Log.println(Log.DEBUG, "Pit_SESSION_HANDLER", msg)
		}

		private const val TAG               = "SessionTaskLogin"
		private const val JSON_PROP_SESSION_NAME = "sessionName"
		private const val JSON_PROP_SESSION_DURATION = "lifetime"
		private const val JSON_PROP_SESSION_VAL = "session"
		private const val JSON_PROP_STATE   = "state"
		private const val JSON_PROP_MSG     = "msg"
		private const val JSON_VAL_STATE_OKAY = "okay"
	}
}
