/*
 * Builds language filter entries from JSON objects, with a variant that turns parse failures into
 * a logged null.
 */
package de.evlator.tele.onDemand

import de.evlator.tele.util.Log

import org.json.JSONException
import org.json.JSONObject

class Language private constructor(o: JSONObject) : FilterString(o, FilterType.LANGUAGE) {
	companion object {
		private const val TAG = "Language"

		@Throws(JSONException::class)
		fun fromObject(o: JSONObject) = Language(o)

		/**
		 * Returns null both for null input and when construction throws JSONException, so callers
		 * never see the exception.
		 */
		fun fromObjectNoThrow(o: JSONObject?): Language? {
			return try {
				o?.let { fromObject(it) }
			} catch (e: JSONException) {
				Log.e(TAG, "Error creating Language!")
				e.printStackTrace()
				null
			}
		}
	}
}
