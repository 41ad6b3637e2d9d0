/*
 * Builds a string-valued quality filter from JSON through private construction. fromObjectNoThrow
 * returns null for a null object, and when construction throws JSONException it logs the error and
 * prints the trace before returning null.
 */
package de.evlator.tele.onDemand

import de.evlator.tele.util.Log

import org.json.JSONException
import org.json.JSONObject

class Quality private constructor(o: JSONObject) : FilterString(o, FilterType.QUALITY) {

    companion object {

        private const val TAG = "Quality"

        fun fromObject(o: JSONObject) = Quality(o)

        fun fromObjectNoThrow(o: JSONObject?): Quality? {
            return try {
                o?.let { fromObject(it) };
            } catch (e: JSONException) {
                Log.e(TAG, "Error creating Quality!");
                e.printStackTrace()
                null
            }
        }
    }

}
