package de.evlator.tele.onDemand

import org.json.JSONException
import org.json.JSONObject

/**
 * Reads a filter's id as a string via getString, which throws JSONException when the id key is
 * absent.
 */
abstract class FilterString(obj: JSONObject, type: FilterType) : FilterBase<String>(obj, type) {

    @Throws(JSONException::class)
    override fun getIdFromObject(o: JSONObject): String {
        return o.getString(PROP_ID)
    }
}
