/*
 * Builds a sort field as a string filter from JSON, tagged with the SEARCH filter type. Only the
 * factories can create it; fromObjectNoThrow returns null for a null object and logs and swallows
 * a JSONException from construction.
 */
package de.evlator.tele.onDemand

import de.evlator.tele.util.Log

import org.json.JSONException
import org.json.JSONObject

class SortField private constructor(o: JSONObject) : FilterString(o, FilterType.SEARCH) {

    companion object {

        private const val TAG = "SortField"

        fun fromObject(o: JSONObject) = SortField(o)

        fun fromObjectNoThrow(o: JSONObject?): SortField? {
            return try {
                o?.let { fromObject(it) }
            } catch (e: JSONException) {
                Log.e(TAG, "Error creating SortField");
                e.printStackTrace();
                null
            }
        }

    }

}
