/*
 * Holds a genre's id, name, two image file names and a modification stamp, built from or written
 * to a JSONObject under the same property keys. update merges another instance with the same id
 * into this one and reports whether anything changed. The companion offers linear lookups by id
 * over arrays and converts between genre arrays and id arrays, with -1 standing for an empty slot.
 * Ordering is by the cleaned name, ignoring case.
 */
package de.evlator.tele.model

import de.evlator.jsonx.JsonUtils
import de.evlator.tele.util.Helper
import de.evlator.tele.util.TextLayoutHelper

import org.json.JSONObject

class Genre : Comparable<Genre>, IImageItem {

    /**
     * Fixed at construction; every lookup, mapping and update match goes by it.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    override val id: Int
    var name: String? = null
    var image: String? = null
        private set
    var imageAlt: String? = null
        private set
    var modified: Long = 0
        private set

    constructor(id: Int) {
        this.id = id
    }

    /**
     * PROP_ID is read with getInt, so a missing or non-numeric id throws; a missing modified stamp
     * becomes 0.
     */
    constructor(o: JSONObject) : this(o.getInt(PROP_ID)) {
        name = JsonUtils.getString(o, PROP_NAME)
        image = JsonUtils.optString(o, PROP_IMG)
        imageAlt = JsonUtils.optString(o, PROP_IMG_ALT)
        modified = o.optLong(PROP_MODIFIED, 0)
    }

    @Suppress("unused")
    fun getNameClean(): String? {
        // Strips the soft-hyphen sequence, so sorting sees the plain word.
        return name?.replace(TextLayoutHelper.SOFT_HYPHEN_SEQ, Helper.EMPTY_STRING)?.intern()
    }

    fun setName(name: String): Genre {
        this.name = name
        return this
    }

    fun update(item: Genre): AbstractItemUpdate {
        // Merges only from an object of this class or a subclass with the same id; anything else
        // returns FAILED and leaves this object untouched.
        if (this::class.java.isAssignableFrom(item.javaClass) && id == item.id) {
            var updateState: AbstractItemUpdate = AbstractItemUpdate.SAME

            // The name is replaced whenever it differs, including when the incoming name is null.
            if (name != item.name) {
                if (name.isNullOrBlank() || !name.equals(item.name, false)) {
                    name = item.name
                    updateState = AbstractItemUpdate.UPDATE
                }
            }

            // This equals is null-safe, so null against null counts as unchanged, while null
            // against a value is an update.
            if (!image.equals(item.image, false)) {
                image = item.image
                updateState = AbstractItemUpdate.UPDATE
            }

            if (!imageAlt.equals(item.imageAlt, false)) {
                imageAlt = item.imageAlt
                updateState = AbstractItemUpdate.UPDATE
            }

            if (modified != item.modified) {
                modified = item.modified
                updateState = AbstractItemUpdate.UPDATE
            }

            // SAME only if no field changed; a single changed field is enough for UPDATE.
            return updateState
        }

        return AbstractItemUpdate.FAILED
    }

    fun toJSONObject(o: JSONObject) {
        o.put(PROP_ID, id)
        o.put(PROP_NAME, name)
        o.put(PROP_IMG, image)
        o.put(PROP_IMG_ALT, imageAlt)
        o.put(PROP_MODIFIED, modified)
    }

    fun toJSONObject(): JSONObject {
        val o = JSONObject()
        toJSONObject(o)
        return o
    }

    override fun compareTo(other: Genre): Int {
        // Null names compare as empty strings, so unnamed genres sort first.
        return String.CASE_INSENSITIVE_ORDER.compare(getNameClean().orEmpty(), other.getNameClean().orEmpty())
    }

    /**
     * Type 0 selects image and 1 selects imageAlt; other values throw here, whereas setImageFile
     * ignores them.
     */
    fun getImageFileName(type: Int) = when (type) {
        0 -> image
        1 -> imageAlt
        else -> throw IllegalStateException("Unknown image type = $type")
    }

    fun setImageFile(type: Int, image: String) {
        when (type) {
            0 -> this.image = image
            1 -> imageAlt = image
        }
    }

    companion object {

        private val PROP_ID = "id".intern()
        private val PROP_NAME = "name".intern()
        private val PROP_IMG = "img".intern()
        private val PROP_IMG_ALT = "imgActive".intern()
        private val PROP_MODIFIED = "modified".intern()

        @Suppress("unused")
        const val NO_ID = -2

        const val ALL_ID = -1

        @Suppress("unused", "SpellCheckingInspection")
        private const val TAG = "Genre"

        val EMPTY = emptyArray<Genre>()

        /**
         * Null slots become -1; example: [g3, null, g7] gives [3, -1, 7].
         */
        fun unmapItems(items: Array<Genre?>): IntArray {
            val ids = IntArray(items.size)

            items.forEachIndexed { index, item ->
                ids[index] = item?.id ?: -1
            }

            return ids
        }

        /**
         * Reverses unmapItems with a linear search per id; -1 and ids with no match stay null, and
         * the first matching item wins. Example: ids [3, -1, 7] over items [g7, g3] gives [g3,
         * null, g7].
         */
        fun mapItems(ids: IntArray, items: Array<Genre?>): Array<Genre?> {
            val mapped = arrayOfNulls<Genre>(ids.size)

            ids.forEachIndexed { index, id ->
                if (id != -1) {
                    for (item in items) {
                        if (item?.id == id) {
                            mapped[index] = item
                            break
                        }
                    }
                }
            }

            return mapped
        }

        /**
         * Returns the first index with this id, or -1 when nothing matches or the array is null.
         */
        fun findItemPosition(id: Int, items: Array<Genre>?): Int {
            if (null != items) {
                items.forEachIndexed { index, item ->
                    if (item.id == id) {
                        return index
                    }
                }
            }
            return -1
        }

        fun findItemPosition(item: Genre?, items: Array<Genre>?) = item?.let {
            findItemPosition(item.id, items)
        } ?: -1

        fun findItem(id: Int, items: Array<Genre>): Genre? {
            return findItemPosition(id, items).let {
                when (it) {
                    -1 -> null
                    else -> items[it]
                }
            }
        }

        /**
         * A null or malformed object throws inside the try (through o!! or the JSON constructor);
         * the stack trace is printed and null returned.
         */
        fun fromObject(o: JSONObject?): Genre? {
            return try {
                Genre(o!!)
            } catch (e: Throwable) {
                e.printStackTrace()
                null
            }
        }
    }
}
