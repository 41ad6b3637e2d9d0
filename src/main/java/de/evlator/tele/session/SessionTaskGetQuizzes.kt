/*
 * Fetches a JSON array through SessionTaskJsonArray and turns its elements into Quiz objects in
 * outQuizzes, keeping one quiz per id. The super call must run first, because it fills outArray,
 * which this class then reads.
 */
package de.evlator.tele.session

import android.util.Log
import de.evlator.jsonx.JsonException
import de.evlator.jsonx.JsonReader
import de.evlator.tele.quiz.Quiz
import java.io.IOException

internal class SessionTaskGetQuizzes(urlFull: String?, data: Map<String, String>? = null) : SessionTaskJsonArray(urlFull, data) {
	// Quizze
	var outQuizzes: List<Quiz>? = null

	@Throws(JsonException::class, IOException::class)
	override fun onProcess(reader: JsonReader) {
		super.onProcess(reader)

		// Daten vorbereiten...
		outArray?.run {
			// If outArray is null, outQuizzes is not assigned and keeps its earlier value.
			val tmpItems = ArrayList<Quiz>()      // Ergebnis-Liste

			// Elements that are not objects, or that Quiz.fromObject rejects, are skipped.
			for (i in 0 until length()) {
				optJSONObject(i)?.run {
					Quiz.fromObject(this)?.let {
						// Quiz gefunden...eintragen
						if (Quiz.findItem(it.id, tmpItems) == null)
							// The first quiz with a given id wins, and later duplicates are
							// dropped. Each check searches the list, so the cost grows with the
							// square of the item count.
							tmpItems.add(it)
					}
				}
			}

			// in outQuizzes ablegen
			outQuizzes = tmpItems
		}
	}

	private companion object {
		private fun logMe(msg: String) {
			if (Log.isLoggable("Pit_SESSION_HANDLER", Log.DEBUG))
				Log.println(Log.DEBUG, "Pit_SESSION_HANDLER", msg)
		}

		private const val TAG         = "SessionTaskGetQuizzes"
	}
}
