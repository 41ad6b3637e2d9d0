/*
 * Compact, parcelable record of a broadcast's id, channel id, time and subtitle, built from a
 * Broadcast, a JSON object or a Parcel. Both factories return null unless the id and channel are
 * not -1 and the time is positive, so every instance they build has these three fields set. The
 * list builder silently drops broadcasts that fail this check.
 */
package de.evlator.tele.broadcast

import android.os.Parcel
import android.os.Parcelable

import de.evlator.jsonx.JsonException
import de.evlator.jsonx.JsonReader
import de.evlator.tele.util.Log

import java.io.IOException

data class FollowerBroadcast(val id: Long, val channelId: Int, val time: Int, val subTitle: String?) :
    Parcelable {
    /**
     * Fields are read in the exact order that writeToParcel writes them (long, int, int, string);
     * changing one side without the other corrupts the data.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeInt(channelId)
        parcel.writeInt(time)
        parcel.writeString(subTitle)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        const val TAG = "FollowerBroadcast"

        @JvmField
        val CREATOR: Parcelable.Creator<FollowerBroadcast> = object : Parcelable.Creator<FollowerBroadcast> {
            override fun createFromParcel(parcel: Parcel): FollowerBroadcast {
                return FollowerBroadcast(parcel)
            }

            override fun newArray(size: Int): Array<FollowerBroadcast?> {
                return arrayOfNulls(size)
            }
        }

        fun fromBroadcast(broadcast: Broadcast): FollowerBroadcast? {
            return if (-1L == broadcast.id || -1 == broadcast.channelId || broadcast.time <= 0) {
                null
            } else FollowerBroadcast(
                broadcast.id,
                broadcast.channelId,
                broadcast.time,
                broadcast.subTitle
            )
        }

        @Throws(JsonException::class, IOException::class)
        fun fromJson(reader: JsonReader): FollowerBroadcast? {
            // Returns null when optBeginObject reports that no object starts here.
            if (!reader.optBeginObject()) return null

            var broadcastId = -1L
            var stationId = -1
            var time = -1
            var subTitle: String? = null

            while (reader.hasNext()) {
                val key = reader.nextName()
                // JSON key "stationId" fills channelId and "timestamp" fills time. Unknown keys
                // are logged and their values skipped, so parsing continues with the next name.
                when (key) {
                    "broadcastId" -> broadcastId = reader.optLong(-1L)
                    "stationId" -> stationId = reader.optInt(-1)
                    "timestamp" -> time = reader.optInt(-1)
                    "subTitle" -> subTitle = reader.optString(null)
                    else -> {
                        Log.w(TAG, "unused key found in FollowerBroadcast, key = $key")
                        reader.skipValue()
                    }
                }
            }
            // The object is closed before validation, so the reader has moved past it even when
            // null is returned.
            reader.endObject()

            // For example, {"broadcastId":5,"stationId":3,"timestamp":0} yields null because the
            // time is not positive.
            return if (-1L == broadcastId || -1 == stationId || time <= 0
            ) null else FollowerBroadcast(
                broadcastId,
                stationId,
                time,
                subTitle
            )
        }

        fun buildFollowerBroadcastListFromBroadcastList(list: List<Broadcast>): List<FollowerBroadcast> {
            val followingBroadcasts: MutableList<FollowerBroadcast> = mutableListOf()
            for (broadcast in list) {
                val followerBroadcast = fromBroadcast(broadcast)
                if (followerBroadcast == null) continue
                followingBroadcasts.add(followerBroadcast)
            }

            return followingBroadcasts
        }
    }
}
