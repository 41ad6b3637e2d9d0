/*
 * Genre-type filter entry built from JSON, with a lookup of a genre type's name by id.
 */
package de.evlator.tele.onDemand

import de.evlator.tele.util.Log

import org.json.JSONException
import org.json.JSONObject

class OnDemandGenreType private constructor(o: JSONObject) : FilterInteger(o, FilterType.GENRE_TYPE) {
	companion object {
		private const val TAG = "OnDemandGenreType"

		const val NO_ID = -1

		@Throws(JSONException::class)
		fun fromObject(o: JSONObject) = OnDemandGenreType(o)

		fun fromObjectNoThrow(o: JSONObject?): OnDemandGenreType? {
			return try {
				o?.let { fromObject(it) }
			} catch (e: JSONException) {
				Log.e(TAG, "Error creating OnDemandGenreType!")
				e.printStackTrace()
				null
			}
		}

		/**
		 * Returns the first item whose id matches, comparing non-OnDemandGenreType items as NO_ID;
		 * null when items is null or none match.
		 */
		fun getGenreTypeName(id: Int, items: List<FilterBase<*>>?): String? {
			items?.forEach {
				if ((it as? OnDemandGenreType)?.id ?: NO_ID == id) {
					return it.name
				}
			}

			return null
		}
	}
}
