/*
 * Holds one news entry read from a JSONObject and lets an existing entry take on newer data in
 * place. The constructor reads each field once. After that, update is the only way to change an
 * entry: it copies every field that differs from another instance with the same id and reports
 * whether anything changed. The companion parses objects into entries or null and looks entries up
 * by id in arrays. Entries sort by title.
 */
package de.evlator.tele.model

import de.evlator.jsonx.JsonException
import de.evlator.jsonx.JsonUtils
import org.json.JSONException
import org.json.JSONObject

class News @Throws(JsonException::class, JSONException::class) constructor(obj: JSONObject) : Comparable<News> {

    var id: Int
        private set
    var title: String?
        private set
    var image: String?
        private set
    var content: String?
        private set
    var isKnown: Boolean
        private set
    var newsStartTime: Int
        private set
    var newsEndTime: Int
        private set

    init {
        // getInt makes id mandatory: a missing or non-integer id throws JSONException, while start
        // and end below fall back to 0.
        id = obj.getInt(PROP_S_ID)
        title = JsonUtils.optString(obj, PROP_S_TITLE)

        image = JsonUtils.optString(obj, PROP_S_IMAGE)

        content = JsonUtils.optString(obj, PROP_S_CONTENT)
        
        isKnown = JsonUtils.optBoolean(obj, PROP_S_IS_KNOWN, false)

        newsStartTime = obj.optInt(PROP_S_START_TIME, 0)
        newsEndTime = obj.optInt(PROP_S_END_TIME, 0)
    }

    fun update(item: News): AbstractItemUpdate {
        // Rejects an item whose class is not this class or a subclass of it, or whose id differs,
        // and leaves every field untouched. Otherwise it copies each differing field, and any
        // single change turns the result from SAME into UPDATE.
        if (!javaClass.isAssignableFrom(item.javaClass) || id != item.id) {
            return AbstractItemUpdate.FAILED
        }

        var result = AbstractItemUpdate.SAME

        if (title != item.title) {
            title = item.title
            result = AbstractItemUpdate.UPDATE
        }

        if (newsStartTime != item.newsStartTime) {
            newsStartTime = item.newsStartTime
            result = AbstractItemUpdate.UPDATE
        }

        if (newsEndTime != item.newsEndTime) {
            newsEndTime = item.newsEndTime
            result = AbstractItemUpdate.UPDATE
        }

        if (image != item.image) {
            image = item.image
            result = AbstractItemUpdate.UPDATE
        }

        if (content != item.content) {
            content = item.content
            result = AbstractItemUpdate.UPDATE
        }

        if (isKnown != item.isKnown) {
            isKnown = item.isKnown
            result = AbstractItemUpdate.UPDATE
        }

        return result
    }

    override fun compareTo(other: News): Int {
        // A null title sorts as an empty string, so untitled entries come first. Case is ignored,
        // so "apple" sorts before "Banana".
        return String.CASE_INSENSITIVE_ORDER.compare(title.orEmpty(), other.title.orEmpty())
    }

    companion object {
        const val TAG = "News"

        const val NO_ID = 0

        val EMPTY = emptyArray<News>()

        private val PROP_S_ID = "id".intern()
        private val PROP_S_TITLE = "title".intern()
        private val PROP_S_START_TIME = "start".intern()
        private val PROP_S_END_TIME = "end".intern()
        private val PROP_S_IMAGE = "image".intern()
        private val PROP_S_CONTENT = "content".intern()
        private val PROP_S_IS_KNOWN = "isKnown".intern();

        @JvmStatic
        @Throws(JsonException::class)
        fun fromObject(obj: JSONObject?): News? {
            try {
                // A JSONException thrown by the constructor is printed and turned into a null
                // result.
                return News(obj!!)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return null
        }


        @JvmStatic
        fun findItem(item: News?, items: Array<News>): News? {
            return if (item != null) {
                findItem(item.id, items)
            } else null
        }

        @JvmStatic
        fun findItem(id: Int, items: Array<News>): News? {
            val pos = findItemPosition(id, items)
            return if (pos != -1) {
                items[pos]
            } else null
        }

        @JvmStatic
        fun findItemPosition(id: Int, items: Array<out News>?): Int {
            if (items != null) {
                for (i in items.indices) {
                    if (items[i].id == id) return i
                }
            }

            return -1
        }
    }

}
