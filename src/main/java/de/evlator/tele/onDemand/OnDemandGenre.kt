/*
 * Genre filter entry built from JSON that adds a typeId to the inherited integer filter fields. It
 * also offers a lookup of a genre's name by id.
 */
package de.evlator.tele.onDemand

import de.evlator.tele.util.Log

import org.json.JSONException
import org.json.JSONObject

class OnDemandGenre private constructor(o: JSONObject) : FilterInteger(o, FilterType.GENRE) {
	companion object {
		private const val TAG = "OnDemandGenre"

		const val NO_ID = -1

		private const val PROP_TYPE_ID = "typeId"

		@Throws(JSONException::class)
		fun fromObject(o: JSONObject) = OnDemandGenre(o)

		fun fromObjectNoThrow(o: JSONObject?): OnDemandGenre? {
			return try {
				o?.let { fromObject(it) }
			} catch (e: JSONException) {
				Log.e(TAG, "Error creating OnDemandGenre!")
				e.printStackTrace()
				null
			}
		}

		/**
		 * Returns the name of the first item whose id equals the given id, treating
		 * non-OnDemandGenre items as NO_ID; null if items is null or nothing matches.
		 */
		fun getGenreName(id: Int, items: List<FilterBase<*>>?): String? {
			items?.forEach {
				if ((it as? OnDemandGenre)?.id ?: NO_ID == id) {
					return it.name
				}
			}

			return null
		}
	}

	/**
	 * Read with getInt, so a missing or non-integer typeId makes construction throw JSONException.
	 */
	var typeId = o.getInt(PROP_TYPE_ID)

	/**
	 * Equality also requires a matching typeId, and hashCode mixes typeId in to stay consistent
	 * with it.
	 */
	override fun equals(other: Any?): Boolean {
		return super.equals(other) && (other as? OnDemandGenre)?.typeId == typeId
	}

	override fun hashCode() = super.hashCode() * 31 + typeId
}
