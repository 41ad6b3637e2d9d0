/*
 * Holds the id, name and filter type shared by every filter parsed from JSON, leaving subclasses
 * to decide how the id is read; equality and hashing cover all three values.
 */
package de.evlator.tele.onDemand

import org.json.JSONObject

abstract class FilterBase<T> protected constructor(o: JSONObject, type: FilterType) {

    /**
     * getIdFromObject runs during base construction, before any subclass field is initialized, so
     * overrides must read only from the passed object.
     */
    val id: T = getIdFromObject(o)

    /**
     * Name is null when the key is absent, and null names compare equal in equals.
     */
    val name: String? = o.optString(PROP_NAME, null)

    val filterType: FilterType = type

    protected abstract fun getIdFromObject(o: JSONObject): T

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is FilterBase<*>) return false

        return name.equals(other.name) && filterType == other.filterType && id == other.id
    }

    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + filterType.ordinal
        return result
    }

    companion object {
        @JvmStatic
        protected val PROP_ID = "id"

        @JvmStatic
        protected val PROP_NAME = "name"
    }
}
