/*
 * Builds offer-type filter entries from JSON and defines the stream, rent and buy type strings.
 */
package de.evlator.tele.onDemand

import de.evlator.tele.util.Log

import org.json.JSONException
import org.json.JSONObject

class OfferType private constructor(o: JSONObject) : FilterString(o, FilterType.OFFER_TYPE) {
	companion object {
		private const val TAG = "OfferType"

		const val TYPE_STREAM = "stream"
		const val TYPE_RENT = "rent"
		const val TYPE_BUY = "buy"

		@Throws(JSONException::class)
		fun fromObject(o: JSONObject) = OfferType(o)

		/**
		 * Yields null for null input or a JSONException, logging the failure instead of throwing.
		 */
		fun fromObjectNoThrow(o: JSONObject?): OfferType? {
			return try {
				o?.let { fromObject(it) }
			} catch (e: JSONException) {
				Log.e(TAG, "Error creating OfferType!")
				e.printStackTrace()
				null
			}
		}
	}
}
