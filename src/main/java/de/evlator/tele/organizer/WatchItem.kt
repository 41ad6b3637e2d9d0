package de.evlator.tele.organizer

import android.text.TextUtils
import de.evlator.jsonx.JsonException
import de.evlator.jsonx.JsonReader
import de.evlator.jsonx.JsonUtils
import de.evlator.jsonx.JsonWriter
import de.evlator.tele.broadcast.Broadcast
import de.evlator.tele.model.AbstractItemUpdate
import de.evlator.tele.model.Channel
import de.evlator.tele.session.Session
import de.evlator.tele.util.Helper
import de.evlator.tele.util.Log
import de.evlator.tele.util.TextLayoutHelper
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Merkhilfe für eine einzelne Sendung.
 */
class WatchItem(
    val id: Long
) : Comparable<WatchItem> {
    /**
     * zwischengespeicherter bereinigter Name, siehe [getNameClean]
     */
    private var tmpNameClean: String? = null

    var name: String? = null

    /**
     * Startzeitpunkt der Sendung (in Sekunden)
     */
    var startTime: Int = 0

    /**
     * Dauer der Sendung (in Minuten)
     */
    var duration: Int = 0

    /**
     * End time in seconds, with duration converted from minutes. For example, startTime 1000 and
     * duration 30 give 1000 + 1800 = 2800.
     */
    val endTime: Int
        get() = startTime + duration * 60

    var channelId: Int = 0

    var channelName: String? = null

    var imageUrl: String? = null

    /**
     * Set by the JSONArray constructor, by read, by fromBroadcast and by update from a fully
     * looked-up item.
     */
    var isFullLookedUp: Boolean = false

    /**
     * @param inId Die id, mit der die Sendung gemerkt wird
     * @param inTitle Der Name der gespeicherten Sendung
     * @param inStartTime Startzeit
     * @param inDuration Dauer der Sendung
     * @param inChannelId Die ID des Senders
     * @param inChannelName siehe [Channel.getNameClean]
     * @param inImageUrl Die URL des Bildes
     * @param inIsFullLookedUp ob die Sendung vollständig nachgeschlagen wurde
     */
    constructor(
        inId: Long,
        inTitle: String? = null,
        inStartTime: Int = 0,
        inDuration: Int = 0,
        inChannelId: Int = -1,
        inChannelName: String? = null,
        inImageUrl: String? = null,
        inIsFullLookedUp: Boolean = false
    ) : this(inId) {
        name = inTitle
        startTime = inStartTime
        duration = inDuration
        // This constructor defaults the channel id to -1, while the primary constructor leaves it
        // at 0.
        channelId = inChannelId
        channelName = inChannelName
        imageUrl = inImageUrl
        isFullLookedUp = inIsFullLookedUp
    }

    /**
     * Liefert eine Version des Namen des Merkeintrags ([name]&nbsp;) ohne Soft-Hyphen
     * @return [name] ohne Soft-Hyphen
     */
    fun getNameClean(): String? {
        // The cache is filled on the first call and afterwards replaced only by update. A null
        // name is not cached, and the method returns null.
        var nameClean = tmpNameClean
        if (nameClean == null) {
            nameClean = name
            if (nameClean != null) {
                var nameTmp = nameClean
                nameTmp = nameTmp!!.replace(TextLayoutHelper.SOFT_HYPHEN_SEQ, Helper.EMPTY_STRING)
                // Interning lets equal cleaned names share one instance.
                nameClean = nameTmp.intern()
                tmpNameClean = nameClean
            }
        }

        return nameClean
    }

    /**
     * Old object format: only id is required, and getLong throws when it is missing. Missing
     * numbers become 0, and isFullLookedUp stays false.
     */
    @Throws(JSONException::class)
    constructor(o: JSONObject) : this(o.getLong(PROP_ID)) {
        name = JsonUtils.optString(o, PROP_TITLE, null)
        startTime = o.optInt(PROP_START_TIME)
        channelId = o.optInt(PROP_CHANNEL_ID)
        channelName = JsonUtils.optString(o, PROP_CHANNEL_NAME, null)
        duration = o.optInt(PROP_DURATION, 0)
        imageUrl = JsonUtils.optString(o, PROP_IMAGE_URL, null)
    }

    /**
     * Positions 0 to 6 follow toJSONArray. The flag at position 7 is read as 1 or 0; without it,
     * the item counts as fully looked up.
     */
    @Throws(JSONException::class)
    constructor(a: JSONArray) : this(a.getLong(0)) {
        name = optStringOrNull(a, 1)
        startTime = a.optInt(2)
        duration = a.optInt(3)
        channelId = a.optInt(4, -1)
        channelName = optStringOrNull(a, 5)
        imageUrl = optStringOrNull(a, 6)
        isFullLookedUp = a.optInt(7, 1) != 0
    }

    /**
     * Bestimmt, ob ein anderer WatchItem die gleiche Sendung beinhaltet
     */
    override fun equals(other: Any?): Boolean {
        // Equality depends only on id, while compareTo uses start and duration. Two different ids
        // with the same times therefore compare as 0 without being equal.
        if (this === other) return true
        if (other !is WatchItem) return false
        return id == other.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    /**
     * Earlier start comes first, then shorter duration.
     */
    override fun compareTo(other: WatchItem): Int {
        /*p; nach Startzeit der Sendung */
        if (startTime < other.startTime) return -1
        if (startTime > other.startTime) return 1

        /*p; nach Dauer der Sendung */
        if (duration < other.duration) return -1
        return if (duration > other.duration) 1 else 0
    }

    /**
     * Übernimmt die Werte eines anderen [WatchItem] mit derselben ID
     * @param item [WatchItem] mit der ID der Sendung, die geaendert werden soll
     * @return ob etwas geaendert wurde bzw. ob das Aktualisieren fehlgeschlagen ist
     */
    fun update(item: WatchItem): AbstractItemUpdate {
        // Fails unless item is this class or a subclass with the same id. Every differing field is
        // copied, and any change yields UPDATE.
        return if (javaClass.isAssignableFrom(item.javaClass) && id == item.id) {
            var result: AbstractItemUpdate = AbstractItemUpdate.SAME
            // Since name != item.name is required first, a name is copied exactly when it differs.
            // The cached clean name is refreshed along with it.
            if (name != item.name && (name == null || name!!.isBlank() || !name!!.equals(item.name, ignoreCase = false))) {
                name = item.name
                tmpNameClean = name?.replace(TextLayoutHelper.SOFT_HYPHEN_SEQ, Helper.EMPTY_STRING)?.intern()
                result = AbstractItemUpdate.UPDATE
            }
            if (startTime != item.startTime) {
                startTime = item.startTime
                result = AbstractItemUpdate.UPDATE
            }
            if (channelId != item.channelId) {
                channelId = item.channelId
                result = AbstractItemUpdate.UPDATE
            }
            // Two null channel names count as equal here.
            if (!channelName.equals(item.channelName, ignoreCase = false)) {
                channelName = item.channelName
                result = AbstractItemUpdate.UPDATE
            }
            if (duration != item.duration) {
                duration = item.duration
                result = AbstractItemUpdate.UPDATE
            }
            // Image and flag are taken only from a fully looked-up item, so a partial update never
            // clears an image or resets the flag.
            if (item.isFullLookedUp) {
                if (!TextUtils.equals(imageUrl, item.imageUrl)) {
                    imageUrl = item.imageUrl
                    isFullLookedUp = true
                    result = AbstractItemUpdate.UPDATE
                } else if (!isFullLookedUp) {
                    isFullLookedUp = true
                    result = AbstractItemUpdate.UPDATE
                }
            }
            result
        } else {
            AbstractItemUpdate.FAILED
        }
    }

    fun toJSONArray(): JSONArray {
        // Same position layout as the JSONArray constructor and read, with the flag stored at
        // position 7 as 1 or 0.
        return JSONArray().put(id).put(name).put(startTime).put(duration).put(channelId).put(channelName).put(imageUrl).put(if (isFullLookedUp) 1 else 0)
    }

    @Deprecated("old local saving, used for conversion from old saves")
    @Throws(JSONException::class)
    fun toJSONObject(): JSONObject {
        // Writes neither imageUrl nor the flag, so items restored from this format are not fully
        // looked up.
        return JSONObject().put(PROP_ID, id).put(PROP_TITLE, name).put(PROP_START_TIME, startTime).put(PROP_DURATION, duration).put(PROP_CHANNEL_ID, channelId).put(PROP_CHANNEL_NAME, channelName)
    }

    @Throws(IOException::class, JsonException::class)
    fun write(writer: JsonWriter) {
        writer.beginArray().value(id).value(name).value(startTime).value(duration).value(channelId).value(channelName).value(imageUrl).value(if (isFullLookedUp) 1 else 0).endArray()
    }

    companion object {
        const val TAG = "WatchItem"

        private const val PROP_ID = "id"

        private const val PROP_TITLE = "title"

        private const val PROP_START_TIME = "startTime"

        private const val PROP_DURATION = "duration"

        private const val PROP_CHANNEL_ID = "channelId"

        private const val PROP_CHANNEL_NAME = "channelName"

        private const val PROP_IMAGE_URL = "imageUrl"

        private fun optStringOrNull(a: JSONArray, index: Int): String? =
            if (a.isNull(index)) null else a.optString(index, null)

        /**
         * Erzeugt ein `WatchItem` aus seiner Darstellung als [JSONArray][org.json.JSONArray]&nbsp;.
         * @param array [org.json.JSONArray]
         * @return `null`&nbsp;, wenn das `WatchItem` ungültig ist
         */
        @JvmStatic
        fun fromArray(array: JSONArray?): WatchItem? {
            try {
                // Any exception, including one from a null argument, is printed and turned into
                // null.
                return WatchItem(array!!)
            } catch (t: Throwable) {
                t.printStackTrace()
            }
            return null
        }

        /**
         * Erzeugt ein `WatchItem` aus seiner Darstellung als [JSONObject][org.json.JSONObject]&nbsp;.
         * @param object [org.json.JSONObject]
         * @return `null`&nbsp;, wenn das `WatchItem` ungültig ist
         */
        @JvmStatic
        fun fromObject(`object`: JSONObject?): WatchItem? {
            try {
                return WatchItem(`object`!!)
            } catch (t: Throwable) {
                t.printStackTrace()
            }
            return null
        }

        /**
         * Liefert die Position des Merkeintrags mit der ID
         * @param id ID der Sendung
         * @param items Merkeintraege
         * @return die Position des Eintrags mit der ID `id` oder -1, wenn dazu kein Eintrag gefunden wurde.
         * @see findItem
         */
        @JvmStatic
        fun findItemPosition(id: Long, items: Array<WatchItem>?): Int {
            // A null array behaves like an empty one and yields -1.
            if (items != null) {
                for ((i, item) in items.withIndex()) {
                    if (item.id == id) {
                        return i
                    }
                }
            }
            return -1
        }

        /**
         * Liefert den Merkeintrag mit der ID
         * @param id ID der Sendung
         * @param items Merkeintraege
         * @return den Eintrag mit der ID oder `null`, wenn kein Eintrag gefunden wurde.
         * @see findItemPosition
         */
        @JvmStatic
        fun findItem(id: Long, items: Array<WatchItem>): WatchItem? {
            val index = findItemPosition(id, items)
            return if (index != -1) items[index] else null
        }

        /**
         * Leeres Array, wenn es noch keine Merkeintraege gibt
         */
        val EMPTY = arrayOf<WatchItem>()

        /**
         * Erzeugt ein `WatchItem` aus einer Kurzsendung
         * @param broadcast die Kurzsendung
         * @return `WatchItem`
         */
        @JvmStatic
        fun fromBroadcast(broadcast: Broadcast): WatchItem {
            // For an unknown channel, both the channel name and the image fallback stay null.
            val channel: Channel? = Session.getChannelById(broadcast.channelId)

            var imageUrl: String? = null
            // With flag bit 0x4000 set, no image is taken and the item is not marked as fully
            // looked up. Otherwise the detail image is preferred, with the channel image as
            // fallback.
            if ((broadcast.flags and 0x4000) == 0) {
                imageUrl = broadcast.imageDetail
                if (imageUrl == null && channel != null) {
                    imageUrl = channel.image
                }
            }

            return WatchItem(
                broadcast.id,
                broadcast.titleClean,
                broadcast.time,
                broadcast.duration,
                broadcast.channelId,
                if (channel != null) channel.nameClean else null,
                imageUrl,
                (broadcast.flags and 0x4000) == 0
            )
        }

        @Throws(IOException::class, JsonException::class)
        fun read(reader: JsonReader): WatchItem? {
            // The -1 defaults mark values that were never read, so the checks after the loop can
            // reject them.
            var id: Long = -1
            var name: String? = null
            var startTime = -1
            var duration = -1
            var channelId = -1
            var channelName: String? = null
            var imageUrl: String? = null
            var isFullLookedUp = false
            // Returns null when the next value is not an array.
            if (!reader.optBeginArray()) {
                return null
            }
            var pos = 0
            while (reader.hasNext()) {
                when (pos++) {
                    0 -> {
                        id = reader.optLong(-1)
                    }
                    1 -> {
                        name = reader.optString(null)
                    }
                    2 -> {
                        startTime = reader.optInt(-1)
                    }
                    3 -> {
                        duration = reader.optInt(-1)
                    }
                    4 -> {
                        channelId = reader.optInt(-1)
                    }
                    5 -> {
                        channelName = reader.optString(null)
                    }
                    6 -> {
                        imageUrl = reader.optString(null)
                    }
                    7 -> {
                        isFullLookedUp = reader.optBoolean(false)
                    }
                    else -> {
                        // Positions beyond 7 are skipped, so longer arrays still parse.
                        Log.w(
                            TAG,
                            "Missing impl pos = " + pos + " in WatchItem"
                        )
                        reader.skipValue()
                    }
                }
            }
            // At least positions 0 to 6 must have been read, so a 7-element array is accepted with
            // isFullLookedUp false. An id of -1 or a negative start or duration rejects the entry.
            reader.endArray()
            // sinnvolle Minimalvoraussetzungen
            return if (pos < 7 || id == -1L || startTime < 0 || duration < 0) {
                null
            } else WatchItem(
                id,
                name,
                startTime,
                duration,
                channelId,
                channelName,
                imageUrl,
                isFullLookedUp
            )
        }
    }
}
