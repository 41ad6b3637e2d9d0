/*
 * Represents a named group of channel ids that is parsed from and written to JSON, with helpers
 * for merging, filtering, copying and comparing groups. The ALL_MAIN group keeps no ids of its
 * own: its channels getter fills them lazily from the union of the session's main channel groups
 * and keeps that result. Serialization and hasChannel read through channels rather than the raw
 * field, so ALL_MAIN uses the computed union. update and retain change channelIds in place, while
 * clone and cloneGroup produce independent copies.
 */
package de.evlator.tele.model

import de.evlator.jsonx.JsonException
import de.evlator.jsonx.JsonStringer
import de.evlator.tele.session.Session
import de.evlator.tele.util.Helper
import de.evlator.tele.util.TextLayoutHelper
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

open class ChannelGroup {

    private val id: Int
    var name: String
    var channelIds: IntArray
    /**
     * Cache for nameClean, cleared whenever update changes the name.
     */
    protected var tmpNameClean: String? = null

    constructor(id: Int, name: String) {
        // ALL_MAIN is still null while the companion builds it, so that one construction passes;
        // any later group with ALL_ID fails with IllegalArgumentException.
        require(id != ALL_ID || ALL_MAIN == null)
        this.id = id
        this.name = name
        channelIds = Helper.EMPTY_INT_ARRAY
    }

    @Throws(JSONException::class)
    constructor(obj: JSONObject) : this(obj.getInt(PROP_ID), obj.getString(PROP_NAME)) {
        // A missing channels key gives an empty id array; a value that is not an array raises
        // JSONException, and each entry must read as an int.
        val o = obj.opt(PROP_CHANNELS)
        if (o != null) {
            if (o !is JSONArray) {
                throw JSONException("searchtype parse error")
            }
            val list = ArrayList<Int>()
            for (i in 0 until o.length()) {
                list.add(o.getInt(i))
            }
            channelIds = list.toIntArray()
        } else {
            channelIds = Helper.EMPTY_INT_ARRAY
        }
    }

    fun getId(): Int = id

    val nameClean: String?
        get() {
            val tmp = tmpNameClean
            if (tmp != null) return tmp

            // Strips soft-hyphen sequences and interns the result, caching it until the name
            // changes.
            return name.replace(TextLayoutHelper.SOFT_HYPHEN_SEQ, Helper.EMPTY_STRING).intern().also {
                tmpNameClean = it
            }
        }

    val channels: IntArray
        get() {
            // Only an empty array is rebuilt, and only for ALL_MAIN: it gathers every main group's
            // ids in first-seen order without duplicates, e.g. groups [1, 2] and [2, 3] give [1,
            // 2, 3]. If the session has no main groups yet, the empty array is returned uncached
            // so a later read retries; once filled, the union is kept and later changes to the
            // main groups are not seen.
            if (channelIds.isEmpty()) {
                channelIds = if (this === ALL_MAIN) {
                    val list = ArrayList<Int>()
                    Session.mainChannelGroups.value?.forEach {
                        it.channelIds.forEach { id ->
                            if (!list.contains(id)) {
                                list.add(id)
                            }
                        }
                    } ?: return channelIds
                    list.toIntArray()
                } else
                    Helper.EMPTY_INT_ARRAY
            }
            return channelIds
        }

    /**
     * Goes through channels, so ALL_MAIN answers from the computed union.
     */
    open fun hasChannel(id: Int): Boolean = channels.any { it == id }

    @Throws(CloneNotSupportedException::class)
    protected open fun cloneGroup(): ChannelGroup {
        // Builds a plain ChannelGroup with the same id, name and a copy of the ids; the
        // cleaned-name cache is not carried over.
        val result = ChannelGroup(id, name)
        if (channelIds.isEmpty()) {
            result.channelIds = Helper.EMPTY_INT_ARRAY
        } else {
            result.channelIds = channelIds.clone()
        }
        return result
    }

    open fun update(item: ChannelGroup): AbstractItemUpdate {
        var result = AbstractItemUpdate.FAILED
        // The ALL_ID group is never updated and reports FAILED; any other group takes the item's
        // name and a copy of its ids, reporting UPDATE if either differed and SAME otherwise.
        if (id != ALL_ID) {
            result = AbstractItemUpdate.SAME
            if (name != item.name) {
                name = item.name
                tmpNameClean = null
                result = AbstractItemUpdate.UPDATE
            }
            if (!channelIds.contentEquals(item.channelIds)) {
                channelIds = item.channelIds.clone()
                result = AbstractItemUpdate.UPDATE
            }
        }
        return result
    }

    open fun edit(): EditChannelGroup = EditChannelGroup(this)

    @Throws(JSONException::class)
    fun toJSONObject(obj: JSONObject) {
        obj.put(PROP_NAME, name)
        obj.put(PROP_ID, id)

        // A channels array is always written, empty when there are no ids.
        val channels = this.channels
        val count = channels.size
        if (count != 0) {
            val o = JSONArray()
            for (i in channels.indices) {
                o.put(channels[i])
            }
            obj.put(PROP_CHANNELS, o)
        } else {
            obj.put(PROP_CHANNELS, JSONArray())
        }
    }

    @Throws(JSONException::class)
    fun toJSONObject(): JSONObject = JSONObject().also { toJSONObject(it) }

    @Throws(JSONException::class, JsonException::class)
    fun addToJsonString(stringer: JsonStringer) {
        // Streams the same name, id and channels layout as toJSONObject, closing an empty array
        // when there are no ids.
        stringer
            .beginObject().name(
                PROP_NAME
            ).value(
                name
            ).name(
                PROP_ID
            ).value(
                id.toLong()
            ).name(
                PROP_CHANNELS
            ).beginArray()
        val channels = this.channels
        val count = channels.size
        if (count != 0) {
            for (i in channels.indices) {
                stringer.value(channels[i])
            }
        }
        stringer.endArray().endObject()
    }

    @Deprecated("old impl using Array<Channel>()", replaceWith = ReplaceWith("retain(List<Channel>())"))
    fun retain(channels: Array<Channel>): Boolean = retain(Channel.unmapItems(channels))

    /**
     * Converts the channels to their ids before filtering.
     */
    fun retain(channels: List<Channel>) = retain(Channel.unmapItems(channels))

    /**
     * Keeps only ids found in channels, compacting in place and preserving order, and returns true
     * only if something was removed. E.g. ids [5, 7, 9] with channels [9, 5] become [5, 9]. A null
     * argument changes nothing and returns false.
     */
    open fun retain(channels: IntArray?): Boolean {
        if (channels != null) {
            var count = channelIds.size
            var isOk: Boolean
            var i = 0
            while (i < count) {
                isOk = false
                for (j in channels.indices) {
                    if (channels[j] == channelIds[i]) {
                        isOk = true
                        break
                    }
                }
                if (!isOk) {
                    // shift the remaining ids left and re-check the current position
                    System.arraycopy(channelIds, i + 1, channelIds, i, count - i - 1)
                    // Stepping back before the increment re-examines index i, which now holds the
                    // next id.
                    i--
                    count--
                }
                i++
            }
            if (count != channelIds.size) {
                // Shrinks the array to the count of kept ids.
                channelIds = Helper.resize(channelIds, count)
                return true
            }
        }
        return false
    }

    companion object {
        const val NO_ID = -1

        const val USER_CHANNEL_GROUP_ID = -3
        private const val PROP_ID = "id"
        private const val PROP_NAME = "name"
        private const val PROP_CHANNELS = "channels"
        const val ALL_ID = 0
        /**
         * The only group that may carry ALL_ID, as enforced by the constructor check.
         */
        val ALL_MAIN: ChannelGroup = ChannelGroup(ALL_ID, "Alle Sender")
        val EMPTY: List<ChannelGroup> = ArrayList()
        val USER = ChannelGroup(USER_CHANNEL_GROUP_ID, "Meine Sender")

        @JvmStatic
        fun fromObject(obj: JSONObject?): ChannelGroup? {
            try {
                return ChannelGroup(obj!!)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            return null
        }

        @JvmStatic
        fun <T : ChannelGroup> findItemPositionById(id: Int, items: List<T>?): Int {
            if (items != null) {
                val count = items.size
                for (i in 0 until count) {
                    if (items[i].getId() == id) {
                        return i
                    }
                }
            }
            return -1
        }

        @JvmStatic
        fun <T : ChannelGroup> findItemPositionByItem(item: ChannelGroup?, items: List<T>): Int {
            return if (item != null) findItemPositionById(item.getId(), items) else -1
        }

        @JvmStatic
        fun <T : ChannelGroup> findItemById(id: Int, items: List<T>): T? {
            val position = findItemPositionById(id, items)
            return if (position != -1) items[position] else null
        }

        @Throws(CloneNotSupportedException::class)
        @JvmStatic
        fun clone(source: Array<ChannelGroup>): Array<ChannelGroup> {
            // The array copy is shallow, so each slot is then replaced by that element's
            // cloneGroup result, which subclasses may override.
            val data = source.clone()
            val count = data.size
            for (i in 0 until count) {
                data[i] = data[i].cloneGroup()
            }
            return data
        }

        @JvmStatic
        fun equals(a: Array<ChannelGroup>?, b: Array<ChannelGroup>?): Boolean {
            // Two null arrays also count as unequal.
            if (a == null || b == null || a.size != b.size) {
                return false
            }
            // Fast path when every element is equal by equals.
            if (a.contentEquals(b)) {
                return true
            }

            val count = a.size
            for (i in 0 until count) {
                // Elements at the same index match if they are the same instance or agree on id,
                // ids and name.
                if (a[i] !== b[i] && (a[i].getId() != b[i].getId() || !a[i].channelIds
                        .contentEquals(b[i].channelIds) || a[i].name != b[i].name)
                ) {
                    return false
                }
            }
            return true
        }

        @Throws(JSONException::class)
        @JvmStatic
        fun toJSONArray(channelGroups: Array<ChannelGroup>): JSONArray {
            // One object per group, in array order.
            val result = JSONArray()
            for (g in channelGroups) {
                result.put(g.toJSONObject())
            }
            return result
        }
    }
}
