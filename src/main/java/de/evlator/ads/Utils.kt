package de.evlator.ads

import android.view.View
import android.view.ViewGroup
import org.json.JSONObject

/**
 * Helpers for the ad providers: reading the ad config and finding ad views.
 */
object Utils {
    /**
     * The value as a string, or null when the key is missing or holds JSON null.
     */
    @JvmStatic
    fun optString(obj: JSONObject?, key: String): String? =
        if (obj != null && obj.has(key) && !obj.isNull(key)) obj.optString(key) else null

    /**
     * Reads a key through levels of the config, e.g. (general, placement): a later object that holds
     * the key overrides the earlier ones, even with JSON null. Null when no object holds it.
     */
    @JvmStatic
    fun getInheritString(key: String, vararg objects: JSONObject?): String? {
        var result: String? = null
        for (obj in objects) {
            if (obj != null && obj.has(key)) result = optString(obj, key)
        }
        return result
    }

    /**
     * The view itself or its first descendant (depth first) of the given class, or null.
     */
    @JvmStatic
    fun <T : View> findViewByClass(view: View?, cls: Class<T>): T? {
        if (view == null) return null
        if (cls.isInstance(view)) return cls.cast(view)
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                findViewByClass(view.getChildAt(i), cls)?.let { return it }
            }
        }
        return null
    }
}
