/*
 * Reads a filter's id as an integer, so construction throws JSONException when the id is missing
 * or not numeric.
 */
package de.evlator.tele.onDemand

import org.json.JSONException
import org.json.JSONObject

abstract class FilterInteger(obj: JSONObject, type: FilterType) : FilterBase<Int>(obj, type) {

    @Throws(JSONException::class)
    override fun getIdFromObject(o: JSONObject): Int {
        return o.getInt(PROP_ID)
    }
}
