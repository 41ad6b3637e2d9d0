/*
 * Holds one channel's id, display name, two image file names and a modified value, and converts
 * them to and from a JSON object. The display name is cleaned of soft-hyphen sequences on demand
 * and cached until setName or update replaces it, and that cleaned name drives the
 * case-insensitive ordering. update merges another instance with the same id into this one and
 * reports whether anything changed. Companion helpers map between channels and id arrays, with -1
 * standing for an absent channel, and search arrays by id.
 */
package de.evlator.tele.model

import de.evlator.jsonx.JsonUtils
import de.evlator.tele.util.Helper
import de.evlator.tele.util.TextLayoutHelper
import org.json.JSONException
import org.json.JSONObject

class Channel(override val id: Int) : Comparable<Channel>, IImageItem {
    var name: String? = null
    /**
     * Cache for nameClean; null means not yet computed or invalidated.
     */
    private var tmpNameClean: String? = null
    var image: String? = null
        private set
    var imageAlt: String? = null
        private set
    var modified: Long = 0
        private set

    @Throws(JSONException::class)
    constructor(o: JSONObject) : this(o.getInt(PROP_ID)) {
        this.name = JsonUtils.getString(o, PROP_NAME)
        this.image = JsonUtils.optString(o, PROP_IMG)
        this.imageAlt = JsonUtils.optString(o, PROP_IMG_ALT)
        this.modified = o.optLong(PROP_MODIFIED, 0)
    }

    val nameClean: String?
        get() {
            // Returns the cached value when present; otherwise strips soft-hyphen sequences,
            // interns and caches the result. A null name yields null and leaves the cache empty,
            // so it is retried on the next read.
            val tmp = tmpNameClean
            if (tmp != null) return tmp

            return name?.replace(TextLayoutHelper.SOFT_HYPHEN_SEQ, Helper.EMPTY_STRING)?.intern().also {
                tmpNameClean = it
            }
        }

    fun setName(name: String): Channel {
        this.name = name
        // Clears the cache so the next nameClean read rebuilds it from the new name.
        tmpNameClean = null
        return this
    }

    /**
     * Null cleaned names compare as empty strings, so unnamed channels sort first; case is
     * ignored, so "arte" and "ARTE" compare equal.
     */
    override fun compareTo(other: Channel): Int =
        String.CASE_INSENSITIVE_ORDER.compare(nameClean.orEmpty(), other.nameClean.orEmpty())

    fun update(item: Channel): AbstractItemUpdate {
        // FAILED when the item has another id or is not of this class or a subclass; otherwise
        // each differing field is copied, turning the result into UPDATE, and it stays SAME when
        // all fields match.
        if (javaClass.isAssignableFrom(item.javaClass) && id == item.id) {
            var result = AbstractItemUpdate.SAME
            if (name != item.name) {
                if (name.isNullOrBlank() || !name.equals(item.name, false)) {
                    val newName = item.name
                    name = newName

                    // Recomputes the cleaned name right away instead of clearing the cache.
                    tmpNameClean = newName?.replace(TextLayoutHelper.SOFT_HYPHEN_SEQ, Helper.EMPTY_STRING)?.intern()
                    result = AbstractItemUpdate.UPDATE
                }
            }
            if (!image.equals(item.image, false)) {
                image = item.image
                result = AbstractItemUpdate.UPDATE
            }
            if (!imageAlt.equals(item.imageAlt, false)) {
                imageAlt = item.imageAlt
                result = AbstractItemUpdate.UPDATE
            }
            if (modified != item.modified) {
                modified = item.modified
                result = AbstractItemUpdate.UPDATE
            }
            return result
        }
        return AbstractItemUpdate.FAILED
    }

    @Throws(JSONException::class)
    fun toJSONObject(o: JSONObject) {
        o.put(PROP_ID, id)
        o.put(PROP_NAME, name)
        o.put(PROP_IMG, image)
        o.put(PROP_IMG_ALT, imageAlt)
        o.put(PROP_MODIFIED, modified)
    }

    @Throws(JSONException::class)
    fun toJSONObject(): JSONObject = JSONObject().also {
        toJSONObject(
            it
        )
    }

    companion object {
        const val TAG = "Channel"

        private val PROP_ID = "id"
        private val PROP_NAME = "name"
        private val PROP_IMG = "img"
        private val PROP_IMG_ALT = "imgActive"
        private val PROP_MODIFIED = "modified"

        val EMPTY = arrayOfNulls<Channel>(0)
        const val NO_ID = -1

        /** Channel id of the highlights channel item. */
        const val HIGHLIGHTS_CHANNEL_ID = -2
        /**
         * Any failure, including a null object or a missing id, is printed and turns into null
         * instead of propagating.
         */
        fun fromObject(obj: JSONObject?): Channel? {
            try {
                return Channel(obj!!)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            return null
        }

        @Deprecated("old impl with Array", replaceWith = ReplaceWith("unmapItems(List)"))
        fun unmapItems(items: Array<Channel>): IntArray {
            val count = items.size
            val data = IntArray(count)
            for (i in 0 until count) {
                data[i] = if (items[i] == null) -1 else items[i].id
            }
            return data
        }

        /**
         * Produces ids in list order, e.g. channels with ids 4 and 9 give [4, 9].
         */
        fun unmapItems(items: List<Channel>): IntArray {
            val count = items.size
            val data = IntArray(count)
            for (i in 0 until count) {
                data[i] = if (items[i] == null) -1 else items[i].id
            }
            return data
        }

        /**
         * Scans items linearly for each id and takes the first channel with that id; -1 and ids
         * without a match both leave null, so the result keeps the length and order of ids.
         */
        fun mapItems(ids: IntArray, items: Array<Channel>): Array<Channel?> {
            val data = arrayOfNulls<Channel>(ids.size)
            for (i in ids.indices) {
                if (ids[i] == -1) {
                    data[i] = null
                } else {
                    for (j in items.indices) {
                        if (items[j] != null && items[j].id == ids[i]) {
                            data[i] = items[j]
                            break
                        }
                    }
                }
            }
            return data
        }

        /**
         * Returns the first matching index, or -1 for a null array or no match.
         */
        fun findItemPositionById(id: Int, items: Array<Channel>?): Int {
            if (items != null) {
                val count = items.size
                for (i in 0 until count) {
                    if (items[i].id == id) {
                        return i
                    }
                }
            }
            return -1
        }

        fun findItemPositionByItem(item: Channel?, items: Array<Channel>?): Int {
            return if (item != null) findItemPositionById(item.id, items) else -1
        }

        fun findItemById(id: Int, items: Array<Channel>): Channel? {
            val position = findItemPositionById(id, items)
            return if (position != -1) items[position] else null
        }
    }

    /**
     * Type 0 selects image and 1 selects imageAlt; any other type throws IllegalStateException.
     */
    fun getImageFileName(type: Int): String? {
        return when (type) {
            0 ->
                image
            1 ->
                imageAlt
            else -> error("Unknown image type = $type")
        }
    }

    /**
     * Uses the same type codes as getImageFileName, but any other type is ignored without error.
     */
    fun setImageFile(type: Int, image: String) {
        when (type) {
            0 -> this.image = image
            1 -> imageAlt = image
        }
    }
}
