package de.evlator.jsonx

import org.json.JSONException
import org.json.JSONObject

/**
 * Reading helpers for org.json objects: a missing key, JSON null or an empty string read as
 * absent.
 */
object JsonUtils {

    @JvmStatic
    @JvmOverloads
    fun optString(o: JSONObject, key: String, fallback: String? = null): String? =
        o.opt(key)?.takeIf { it != JSONObject.NULL }?.toString()?.takeIf { it.isNotEmpty() } ?: fallback

    /**
     * Throws JSONException if the value is absent.
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun getString(o: JSONObject, key: String): String =
        optString(o, key) ?: throw JSONException("No value for $key")

    /**
     * true/false, the strings "true"/"false" in any case, or a number (0 is false); anything else
     * gives [fallback].
     */
    @JvmStatic
    @JvmOverloads
    fun optBoolean(o: JSONObject, key: String, fallback: Boolean = false): Boolean =
        when (val value = o.opt(key)) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> when {
                value.equals("true", true) -> true
                value.equals("false", true) -> false
                else -> value.trim().toDoubleOrNull()?.let { it.toInt() != 0 } ?: fallback
            }
            else -> fallback
        }
}
