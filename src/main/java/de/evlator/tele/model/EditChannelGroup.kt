/*
 * Provides an editable copy of a ChannelGroup that keeps a reference to the group it came from and
 * works on its own channelIds array. Mutators return whether anything changed. isDirty compares
 * the name and ids with the source, and commit hands the copy to source.update. The placeholder
 * group with id -2 rejects renaming, adding and setChannels, and never reports itself dirty.
 */
package de.evlator.tele.model

import de.evlator.tele.util.Helper

import java.util.Arrays

class EditChannelGroup : ChannelGroup {

    /**
     * The group this editable copy was created from
     */
    var source: ChannelGroup? = null
        private set

    /**
     * Cloning the array keeps edits away from the source's array until commit.
     */
    constructor(source: ChannelGroup) : this(source.getId(), source.name) {
        this.source = source
        this.channelIds = source.channelIds.clone()
    }

    /**
     * New groups start with no channels. The placeholder gets a fresh ChannelGroup as its source.
     */
    constructor(id: Int, name: String = "Neue Sendergruppe") : super(id, name) {
        this.channelIds = Helper.EMPTY_INT_ARRAY

        if (PLACEHOLDER_ID == id) {
            this.source = ChannelGroup(id, name)
        }
    }

    fun setName(name: String): EditChannelGroup {
        if (PLACEHOLDER_ID != this.getId()) {
            this.name = name
            tmpNameClean = null
        }
        return this
    }

    /**
     * Ids already present are skipped through return@inner, and the array grows as ids are
     * appended. As a result, duplicates inside the argument are added once; for example, [4,7]
     * plus [7,9,9] gives [4,7,9].
     */
    fun addChannels(channelIds: IntArray?): Boolean {
        if(this.getId() == PLACEHOLDER_ID || channelIds == null || channelIds.isEmpty()) {
            return false
        }
        var eChannelIds = channels

        for (channelId in channelIds) {
            run inner@ {
                for (ch in eChannelIds) {
                    if (channelId == ch) {
                        return@inner
                    }
                }
                eChannelIds = Helper.resize(eChannelIds, eChannelIds.size + 1)
                eChannelIds[eChannelIds.size - 1] = channelId
            }
        }

        // Identity comparison: eChannelIds is only ever replaced by Helper.resize, so the same
        // array means no id was appended.
        return if (this.channelIds === eChannelIds) false
        else {
            this.channelIds = eChannelIds
            true
        }
    }

    fun addChannel(channelId: Int): Boolean {
        /// this check prevents adding channels to the placeholder group
        if(this.getId() == PLACEHOLDER_ID) {
            return false
        }

        /// checks if the new channel is already in the list
        for (channel in this.channelIds) {
            if(channel == channelId) {
                return false
            }
        }

        /// add channel
        this.channelIds = Helper.resize(this.channelIds, this.channelIds.size + 1)
        this.channelIds[this.channelIds.size - 1] = channelId
        return true
    }

    fun addChannel(item: Channel): Boolean { return this.addChannel(item.id) }

    fun removeChannel(channelId: Int): Boolean {
        val channelCount = channelIds.size
        for (u in 0 until channelCount) {
            if (channelIds[u] != channelId) {
                continue
            }

            // Shifts the tail left over the match and shrinks by one; only the first occurrence is
            // removed.
            System.arraycopy(channelIds, u + 1, channelIds, u, channelIds.size - u - 1)
            channelIds = Helper.resize(channelIds, channelIds.size - 1)
            return true
        }

        return false
    }

    fun removeChannel(item: Channel): Boolean { return this.removeChannel(item.id) }

    /**
     * targetPos must be a valid index, since it is read before the search. Elements in between
     * shift by one toward the old slot. For example, moving d in [a,b,c,d] to index 1 gives
     * [a,d,b,c], and moving a to index 2 gives [b,c,a,d].
     */
    fun sortChannel(channelId: Int, targetPos: Int): Boolean {
        if (channelIds[targetPos] == channelId) {
            return false
        }

        val channelCount = channelIds.size
        for (u in 0 until channelCount) {
            if (channelIds[u] != channelId) {
                continue
            }

            if (u > targetPos) {
                System.arraycopy(channelIds, targetPos, channelIds, targetPos + 1, u - targetPos)
            } else {
                System.arraycopy(channelIds, u + 1, channelIds, u, targetPos - u)
            }

            channelIds[targetPos] = channelId
            return true
        }

        return false
    }

    fun sortChannel(item: Channel, targetPos: Int): Boolean { return this.sortChannel(item.id, targetPos) }

    fun setChannels(ids: IntArray): Boolean {
        if (PLACEHOLDER_ID == getId()) {
            return false
        } else if (ids.size == this.channelIds.size) {
            // Returns false when the new ids equal the current ones element by element; otherwise
            // a clone is stored.
            var u = 0
            while (u < ids.size) {
                if (this.channelIds[u] != ids[u]) break
                u++
            }

            if (u == ids.size) return false
        }

        this.channelIds = ids.clone()
        return true
    }

    fun setChannels(items: Array<Channel>): Boolean { return this.setChannels(Channel.unmapItems(items)) }

    fun commit(): AbstractItemUpdate {
        // FAILED is returned when there is no source or when update yields null.
        return (if (source != null) source!!.update(this) else null) ?: AbstractItemUpdate.FAILED
    }

    val isDirty: Boolean
        get() {
            if(PLACEHOLDER_ID != this.getId()) {
                if (null == source) return true
                if (source!!.name != name && name != source!!.name) return true
                return !Arrays.equals(source!!.channelIds, channelIds)
            }

            return false
        }

    fun clearChannels(): EditChannelGroup {
         this.channelIds = Helper.EMPTY_INT_ARRAY
        return this
    }

    /**
     * The placeholder is shared rather than copied. The copy keeps this group's source instead of
     * pointing back at this edit.
     */
    fun clone(): EditChannelGroup {
        if (PLACEHOLDER_ID == getId()) {
            return this
        }

        return EditChannelGroup(this).apply { source = this@EditChannelGroup.source }
    }

    override fun edit(): EditChannelGroup {
        return this
    }

    companion object {

        @JvmStatic
        fun newInstance(id: Int): EditChannelGroup {
            return EditChannelGroup(id)
        }

        @JvmField
        val EMPTY = arrayOf<EditChannelGroup>()
        const val PLACEHOLDER_ID = -2
        @JvmField
        val PLACEHOLDER = EditChannelGroup(PLACEHOLDER_ID)

        @JvmStatic
        @Throws(CloneNotSupportedException::class)
        fun cloneArray(source: Array<EditChannelGroup>): Array<EditChannelGroup> {
            // The array copy is shallow, so each element is cloned individually; placeholder
            // entries stay shared.
            val copy = source.clone()

            var u = 0
            val m = copy.size
            while (u < m) {
                copy[u] = copy[u].clone()
                u++
            }

            return copy
        }
    }
}
