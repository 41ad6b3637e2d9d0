/*
 * Builds a provider filter from JSON by adding an optional logo name to the integer filter base.
 * Instances come only from the factories, and fromObjectNoThrow returns null for a null object or
 * when construction throws JSONException, which it logs.
 */
package de.evlator.tele.onDemand

import de.evlator.tele.util.Log

import org.json.JSONException
import org.json.JSONObject

class Provider private constructor(o: JSONObject) : FilterInteger(o, FilterType.PROVIDER) {

    companion object {

        private const val TAG = "Provider"
        private const val PROP_LOGO = "logo"

        const val NO_ID = -1

        fun fromObject(o: JSONObject) = Provider(o)

        fun fromObjectNoThrow(o: JSONObject?): Provider? {
            return try {
                o?.let { fromObject(it) }
            } catch (e: JSONException) {
                Log.e(TAG, "Error creating Language!")
                e.printStackTrace()
                null
            }
        }
    }

    var iconName: String?

    init {
        // The null fallback leaves iconName null when the logo key is absent.
        iconName = o.optString(PROP_LOGO, null)
    }

    /**
     * Equality needs base equality plus the same iconName, and hashCode mixes in the same field so
     * equal providers hash alike.
     */
    override fun equals(other: Any?) = this === other
        || super.equals(other) && other is Provider
        && iconName == other.iconName

    override fun hashCode() = super.hashCode() * 31 + (iconName?.hashCode() ?: 0)

}
