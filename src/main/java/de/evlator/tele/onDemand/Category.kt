/*
 * Builds category filters from JSON objects; fromObject lets a JSONException propagate, while
 * fromObjectNoThrow logs it and returns null.
 */
package de.evlator.tele.onDemand

import de.evlator.tele.util.Log
import org.json.JSONException
import org.json.JSONObject

class Category private constructor(obj: JSONObject) : FilterInteger(obj, FilterType.CATEGORY) {

    companion object {

        private const val TAG = "Category"

        fun fromObject(o: JSONObject): Category {
            return Category(o)
        }

        /**
         * Returns null both for a null input and when the object has no usable integer id, so
         * callers must handle null either way.
         */
        fun fromObjectNoThrow(o: JSONObject?): Category? {
            return try {
                o?.let { Category(it) }
            } catch (e: JSONException) {
                Log.e(TAG, "Error creating Category!")
                e.printStackTrace()
                return null
            }

        }
    }
}
