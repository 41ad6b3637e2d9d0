/*
 * Describes one provider offer, read from a pull-style JSON reader and carried across Parcel
 * boundaries. The offer type id is not read from the JSON object; the caller supplies it.
 */
package de.evlator.tele.onDemand

import android.os.Parcel
import android.os.Parcelable

import de.evlator.jsonx.JsonException
import de.evlator.jsonx.JsonReader
import de.evlator.tele.util.Log

import java.io.IOException

data class OfferItem(
	val providerId: Int,
	val offerTypeId: String? = null,
	val link: String? = null,
	val price: Float = 0.0f
) : Parcelable {
	companion object {
		const val TAG = "OfferItem"

		private const val PROP_PROVIDER_ID = "providerId"
		private const val PROP_LINK = "link"
		private const val PROP_PRICE = "price"

		/**
		 * Returns null when the next value isn't an object, when providerId is missing (stays -1),
		 * or when link is null or blank; unknown keys are logged and skipped. For example,
		 * {providerId: 3, price: 4.99} with no link gives null.
		 */
		@Throws(JsonException::class, IOException::class)
		fun fromJson(reader: JsonReader, typeId: String): OfferItem? {
			if (!reader.optBeginObject()) {
				return null
			}

			var providerId = -1
			var link: String? = null
			var price = 0.0f

			while (reader.hasNext()) {
				val key = reader.nextName()
				when (key) {
					PROP_PROVIDER_ID -> providerId = reader.optInt(-1)
					PROP_LINK -> link = reader.optString(null)
					PROP_PRICE -> price = reader.optFloat(0.0f)
					else -> {
						Log.w(TAG, "unused key found in $TAG, key = $key")
						reader.skipValue()
					}
				}
			}

			// Consumes the closing brace so the reader sits after this object, even when the
			// result is null.
			reader.endObject()

			if (-1 != providerId && !(null == link || link.isBlank())) {
				return OfferItem(providerId, typeId, link, price)
			}

			return null
		}

		@JvmField val CREATOR = object : Parcelable.Creator<OfferItem> {
			override fun createFromParcel(parcel: Parcel): OfferItem = OfferItem(parcel)
			override fun newArray(size: Int): Array<OfferItem?> = arrayOfNulls(size)
		}
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them, so changing one side requires
	 * changing the other.
	 */
	constructor(parcel: Parcel) : this(
		parcel.readInt(),
		parcel.readString(),
		parcel.readString(),
		parcel.readFloat()
	)

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeInt(providerId)
		parcel.writeString(offerTypeId)
		parcel.writeString(link)
		parcel.writeFloat(price)
	}

	override fun describeContents() = 0
}
