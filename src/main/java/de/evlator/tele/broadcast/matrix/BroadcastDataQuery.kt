/*
 * Describes which broadcasts to load: an optional time, a channel group, a single channel, a genre
 * and up to three search strings, plus a bitmask of mode flags. The constructor is private, so
 * instances come from the nested Builder, from createFromParcel or from the companion defaults.
 * The Builder checks ids against Session and normalises and interns the search strings. Because
 * equals compares those strings by reference, interning on the Builder and parcel paths keeps
 * equal text equal. The parcel form is one header int, which carries both the FLAG bits and PFLAG
 * bits that mark which search strings follow, then the optional time, three ids and the present
 * strings.
 */
package de.evlator.tele.broadcast.matrix

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import de.evlator.tele.model.Channel
import de.evlator.tele.model.ChannelGroup
import de.evlator.tele.model.Genre
import de.evlator.tele.session.Session
import de.evlator.tele.util.Helper
import de.evlator.tele.util.TimeUtil
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

class BroadcastDataQuery private constructor() : Parcelable, IQuery {
    /** Broadcast time in seconds. */
    var timeInSeconds = 0
        /**
         * Writable only inside this class, so callers change the time through setTime, which also
         * updates the time flags.
         */
        private set

    /** Channel group id. */
    var channelGroupId = 0

    /** Bitmask of FLAG_* values. */
    private var flags = 0

    /** Channel id, -1 if none. */
    var channelId = -1

    /** Genre id, -2 if none. */
    var genreId = -2

    /** Person search. */
    var searchPerson: String? = null

    /** Title search. */
    var searchTitle: String? = null

    /** Description search. */
    var searchDescription: String? = null

    /** Temporary channel id array. */
    private var tmpChannelId: IntArray? = null

    //--- Members ---

    val hasTime: Boolean
        get() = 0 != flags and FLAG_TIME_IS_SET

    val isTimeRemote: Boolean
        get() = 0 != flags and FLAG_TIME_IS_REMOTE

    /**
     * Converts to local time only when the stored time is marked remote; an unset time yields 0
     * rather than the stored value.
     */
    val getTimeLocal: Int
        get() = if (0 != flags and FLAG_TIME_IS_SET) {
            if (0 != flags and FLAG_TIME_IS_REMOTE) {
                TimeUtil.mapTimeByFieldsFromRemoteToLocal(timeInSeconds)
            } else timeInSeconds
        } else {
            0
        }

    /**
     * Mirror of getTimeLocal: a remote time is returned as stored, a local one is mapped through
     * TimeUtil, and an unset time yields 0.
     */
    val getTimeRemote: Int
        get() = if (0 != flags and FLAG_TIME_IS_SET) {
            if (0 != flags and FLAG_TIME_IS_REMOTE) {
                timeInSeconds
            } else TimeUtil.mapTimeByFieldsFromLocalToRemote(timeInSeconds)
        } else {
            0
        }

    val isDaysPerChannel: Boolean
        get() = 0 != flags and FLAG_IS_DAYS_PER_CHANNEL

    val isSearch: Boolean
        get() = 0 != flags and FLAG_IS_SEARCH

    val isUserChannelGroupMode: Boolean
        get() = 0 != flags and FLAG_CHANNEL_GROUP_USER_MODE

    val isRememberQuery: Boolean
        get() = 0 != flags and FLAG_IS_REMEMBER_QUERY

    /**
     * Sets the timestamp for this query (in seconds, 60s == 1min, 3600s == 1h ...).
     * @param timeInSeconds Time in seconds, truncated to full minutes
     * @param remote `true` if the time in seconds is remote time, else local time
     * @return The truncated time in seconds
     */
    fun setTime(timeInSeconds: Int, remote: Boolean): Int {
        // Kotlin's % keeps the sign of the dividend, so this truncates toward zero: 3725 becomes
        // 3720 and -61 becomes -60.
        this.timeInSeconds = timeInSeconds - timeInSeconds % 60
        val result = this.timeInSeconds
        // Infix and/or bind left to right, so this clears the remote bit, sets the time bit, then
        // adds the remote bit back only if requested; with flags 0x3 and remote false the result
        // is 0x1.
        flags = (flags and FLAG_TIME_IS_REMOTE.inv() or FLAG_TIME_IS_SET
                ) or if (remote) FLAG_TIME_IS_REMOTE else 0x0
        return result
    }

    /**
     * Looked up in Session on every call, so the result follows Session's current group for the
     * stored id.
     */
    fun getChannelGroup() = Session.getChannelGroupById(channelGroupId)

    val channel: Channel?
        get() {
            // -1 is the no-channel marker, so no Session lookup is made for it.
            return if (-1 == channelId) null else Session.getChannelById(channelId)
        }

    /**
     * A single channel takes priority over the group. Its one-element array is cached in
     * tmpChannelId and rebuilt only when channelId changes, so repeated calls return the same
     * array instance. Without a channel the group's ids are returned, and null when the group id
     * does not resolve.
     */
    val channelIds: IntArray?
        get() {
            // Always return valid array if channel is set
            if (-1 != channelId) {
                var idTmp = tmpChannelId
                if (null == idTmp || idTmp[0] != channelId) {
                    idTmp = intArrayOf(channelId)
                    tmpChannelId = idTmp
                }
                return idTmp
            }
            val channelGroup = getChannelGroup()
            if (null != channelGroup) return channelGroup.channelIds
            // No interest in anything
            return null
        }

    val genre: Genre?
        get() {
            // -2, not -1, is the no-genre marker here, matching the Builder default.
            return if (-2 == genreId) {
                null
            } else Session.getGenreById(genreId)
        }

    /**
     * Compares this query with another query on flags, time, channel group, channel, genre and the
     * search strings; the search strings are compared by reference as they are interned.
     * @param o Other query
     * @return true if both queries are identical in terms of above fields
     */
    override fun equals(o: Any?): Boolean {
        // A Builder argument falls through to identity comparison and so never equals a query;
        // Builder.equals delegates here and gets the same answer.
        when {
            o === this -> return true
            o is BroadcastDataQuery -> {
                // Search strings are compared with ===, which matches equal text only because the
                // Builder and createFromParcel intern them. A string assigned directly to a public
                // search property without interning may compare unequal despite equal content.
                return o.flags == flags &&
                        o.timeInSeconds == timeInSeconds &&
                        o.channelGroupId == channelGroupId &&
                        o.channelId == channelId &&
                        o.genreId == genreId &&
                        o.searchTitle === searchTitle &&
                        o.searchDescription === searchDescription &&
                        o.searchPerson === searchPerson
            }
            o is Builder -> return super.equals(o)
            else -> return super.equals(o)
        }
    }

    /**
     * Each call returns a new cursor whose query property refers to this instance.
     */
    fun createMatrixCursor(): BroadcastMatrixCursor = BroadcastMatrixCursor().also { it.query = this }

    fun notifyChanged() {
    }

    //--- Parcelable ---

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Restricts the header to the known FLAG bits 0x01 to 0x20, so no other bits collide with
        // the PFLAG bits 0x40, 0x80 and 0x100.
        val mask = this.flags and (FLAG_TIME_IS_SET or FLAG_TIME_IS_REMOTE or FLAG_CHANNEL_GROUP_USER_MODE or FLAG_IS_SEARCH or FLAG_IS_REMEMBER_QUERY or FLAG_IS_DAYS_PER_CHANNEL)
        // A search string is marked and written only when it is non-null and not blank, so a blank
        // string arrives as null after unparceling.
        val pMask = (if (searchTitle?.isNotBlank() == true) PFLAG_SEARCH_TITLE else 0) or
                (if (searchDescription?.isNotBlank() == true) PFLAG_SEARCH_DESCRIPTION else 0) or
                (if (searchPerson?.isNotBlank() == true) PFLAG_SEARCH_PERSON else 0)

        // The write order must match createFromParcel exactly. For example, a remote time with
        // only a title gives header 0x1 or 0x2 or 0x100 = 0x103, then the time, the channel group,
        // channel and genre ids, then the title.
        dest.writeInt(mask or pMask)
        if (0 != mask and FLAG_TIME_IS_SET) {
            dest.writeInt(timeInSeconds)
        }
        dest.writeInt(channelGroupId)
        dest.writeInt(channelId)
        dest.writeInt(genreId)
        if (searchTitle?.isNotBlank() == true) {
            dest.writeString(searchTitle)
        }
        if (searchDescription?.isNotBlank() == true) {
            dest.writeString(searchDescription)
        }
        if (searchPerson?.isNotBlank() == true) {
            dest.writeString(searchPerson)
        }
    }

    companion object {
        private const val TAG = "BroadcastDataQuery"

        /** Time is set. */
        private const val FLAG_TIME_IS_SET = 0x00000001

        /** Time is measured as remote seconds, else local. */
        private const val FLAG_TIME_IS_REMOTE = 0x00000002

        /** Indicates using user channel groups. */
        private const val FLAG_CHANNEL_GROUP_USER_MODE = 0x00000004

        /** Is search. */
        private const val FLAG_IS_SEARCH = 0x00000008

        /** Is days-per-channel query. */
        private const val FLAG_IS_DAYS_PER_CHANNEL = 0x00000020

        /** Indicates remembering query. */
        private const val FLAG_IS_REMEMBER_QUERY = 0x00000010

        /** Masks the partial flags. */
        private const val FLAG_MASK = FLAG_TIME_IS_SET or FLAG_TIME_IS_REMOTE or FLAG_CHANNEL_GROUP_USER_MODE or FLAG_IS_SEARCH or FLAG_IS_REMEMBER_QUERY or FLAG_IS_DAYS_PER_CHANNEL

        /** Parcel flags. */
        private const val PFLAG_SEARCH_TITLE = 0x00000100

        /** Parcel flags. */
        private const val PFLAG_SEARCH_DESCRIPTION = 0x00000040

        /** Parcel flags. */
        private const val PFLAG_SEARCH_PERSON = 0x00000080

        /** Masks the partial flags. */
        private const val PFLAG_MASK = PFLAG_SEARCH_TITLE or PFLAG_SEARCH_DESCRIPTION or PFLAG_SEARCH_PERSON

        /**
         * Delegates to createFromParcel, so both entry points read the same layout.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<BroadcastDataQuery> = object : Parcelable.Creator<BroadcastDataQuery> {
            override fun createFromParcel(source: Parcel): BroadcastDataQuery =
                BroadcastDataQuery.createFromParcel(source)

            override fun newArray(size: Int): Array<BroadcastDataQuery?> = arrayOfNulls(size);
        }

        /**
         * Builds a query with the Builder defaults: no flags, no time, channel group 0, channel -1
         * and genre -2.
         */
        @JvmStatic
        fun createDefaultQuery(context: Context): BroadcastDataQuery = Builder().build()

        /**
         * Same defaults, returned already attached to a new matrix cursor.
         */
        @JvmStatic
        fun createDefaultMatrixCursor(context: Context): BroadcastMatrixCursor =
            Builder().build().createMatrixCursor()

        @JvmStatic
        fun createFromParcel(parcel: Parcel): BroadcastDataQuery =
            BroadcastDataQuery().apply {
                // The header int is read first and decides which optional values follow.
                val mask = parcel.readInt()

                // Only FLAG bits are kept in flags; the PFLAG bits serve solely to decide which
                // strings to read.
                flags = mask and FLAG_MASK
                // Without the time bit no time int was written, so timeInSeconds stays 0.
                if (0 != mask and FLAG_TIME_IS_SET) {
                    timeInSeconds = parcel.readInt()
                }
                channelGroupId = parcel.readInt()
                channelId = parcel.readInt()
                genreId = parcel.readInt()
                // Interning restores the reference identity that equals relies on.
                if (0 != mask and PFLAG_SEARCH_TITLE) searchTitle =
                    parcel.readString()?.intern()
                if (0 != mask and PFLAG_SEARCH_DESCRIPTION) searchDescription =
                    parcel.readString()?.intern()
                if (0 != mask and PFLAG_SEARCH_PERSON) searchPerson =
                    parcel.readString()?.intern()
            }

        /**
         * Collects the same fields with the same defaults as the query and copies them in build,
         * so the builder can be reused to build several queries. Every setter except clearSearch
         * returns the builder for chaining.
         */
        class Builder {

            private var flags = 0

            /** Broadcast time in seconds. */
            private var timeInSeconds = 0

            /** Channel group id. */
            private var channelGroupId = 0

            /** Channel id, -1 if none. */
            private var channelId = -1

            /** Genre id, -2 if none. */
            private var genreId = -2

            /** Person search. */
            private var searchPerson: String? = null

            /** Title search. */
            private var searchTitle: String? = null

            /** Description search. */
            private var searchDescription: String? = null

            fun setChannelGroup(channelGroupId: Int): Builder = apply {
                // An id that Session does not resolve falls back to 0; for example,
                // setChannelGroup(7) with no group 7 stores 0. Group 0 itself is not checked.
                this.channelGroupId = channelGroupId.takeIf {
                    null != Session.getChannelGroupById(
                        it
                    )
                } ?: 0
            }

            /**
             * A null group becomes id 0 and then goes through the same lookup.
             */
            fun setChannelGroup(channelGroup: ChannelGroup?) =
                setChannelGroup(channelGroup?.getId() ?: 0)

            fun setChannel(channel: Channel?): Builder = apply {
                // null maps to the no-channel marker -1.
                this.channelId = channel?.id ?: -1
            }

            /**
             * The id is kept only through the Channel that Session returns for it, so a null
             * lookup result stores -1.
             */
            fun setChannel(channelId: Int): Builder = setChannel(Session.getChannelById(channelId))

            fun setGenre(genre: Genre?): Builder = apply {
                // null maps to the no-genre marker -2.
                this.genreId = genre?.id ?: -2
            }

            fun setGenre(genreId: Int) = setGenre(Session.getGenreById(genreId))

            fun setSearch(title: String?, description: String?, person: String?): Builder =
                apply {
                    // Each non-null string is passed through Helper.mangleSearchString and then
                    // interned, so query equality by reference works; null stays null. The search
                    // flag is set even if all three strings are null.
                    this.searchTitle = title?.let { Helper.mangleSearchString(it, false) }?.intern()
                    this.searchDescription =
                        description?.let { Helper.mangleSearchString(it, false) }?.intern()
                    this.searchPerson = person?.let { Helper.mangleSearchString(it, false) }?.intern()
                    flags = flags or FLAG_IS_SEARCH
                }

            /**
             * Unlike the other setters, this returns Unit, so it cannot be chained.
             */
            fun clearSearch() {
                this.searchPerson = null
                this.searchTitle = null
                this.searchDescription = null
                flags = flags and FLAG_IS_SEARCH.inv()
            }

            fun setDaysPerChannelQuery(dayPerChannel: Boolean) = apply {
                // Clears the bit, then sets it only when requested.
                flags =
                    (flags and FLAG_IS_DAYS_PER_CHANNEL.inv()) or if (dayPerChannel) FLAG_IS_DAYS_PER_CHANNEL else 0x0
            }

            fun setRememberQuery(rememberQuery: Boolean) = apply {
                flags =
                    (flags and FLAG_IS_REMEMBER_QUERY.inv()) or if (rememberQuery) FLAG_IS_REMEMBER_QUERY else 0x0
            }

            /**
             * Sets the timestamp for this query (in seconds, 60s == 1min, 3600s == 1h ...).
             * @param timeInSeconds Time in seconds, truncated to full minutes
             * @param remote `true` if the time in seconds is remote time, else local time
             * @return This builder
             */
            fun setTime(timeInSeconds: Int, remote: Boolean) = apply {
                // Same minute truncation and flag update as the query's setTime.
                this.timeInSeconds = timeInSeconds - timeInSeconds % 60
                flags = (flags and FLAG_TIME_IS_REMOTE.inv() or FLAG_TIME_IS_SET
                        ) or if (remote) FLAG_TIME_IS_REMOTE else 0x0
            }

            fun clearTime() = apply {
                this.timeInSeconds = 0
                // Clears both time bits, so the built query reports no time and its local and
                // remote time getters yield 0.
                flags = flags and (FLAG_TIME_IS_REMOTE or FLAG_TIME_IS_SET).inv()
            }

            /**
             * Copies every field, including the raw flags, so the query's time and mode flags
             * carry over unchanged; a null query resets the builder to its defaults.
             */
            fun setQuery(query: BroadcastDataQuery?) = apply {
                if (null != query) {
                    flags = query.flags
                    timeInSeconds = query.timeInSeconds
                    channelGroupId = query.channelGroupId
                    channelId = query.channelId
                    genreId = query.genreId
                    searchPerson = query.searchPerson
                    searchTitle = query.searchTitle
                    searchDescription = query.searchDescription
                } else {
                    reset()
                }
            }

            fun reset() = apply {
                flags = 0
                timeInSeconds = 0
                channelGroupId = 0
                channelId = -1
                genreId = -2
                searchTitle = null
                searchDescription = null
                searchPerson = null
            }

            /**
             * Copies every field into a new instance; the strings are shared references, which
             * keeps their interned identity.
             */
            fun build() = BroadcastDataQuery().also {
                it.flags = flags
                it.channelGroupId = channelGroupId
                it.channelId = channelId
                it.genreId = genreId
                it.timeInSeconds = timeInSeconds
                it.searchTitle = searchTitle
                it.searchPerson = searchPerson
                it.searchDescription = searchDescription
            }

            /**
             * Compares this builder with another builder on flags, time, channel group, channel, genre
             * and search strings; a query is asked to compare itself with this builder.
             * @param other Other query or builder object
             * @return true if both objects are identical in terms of above fields
             */
            override fun equals(other: Any?): Boolean {
                when {
                    other === this -> return true
                    // Delegating to the query's equals means a builder never equals a query.
                    other is BroadcastDataQuery -> return other.equals(this);
                    other is Builder -> {
                        // Unlike the query, this compares the search strings by content.
                        return flags == other.flags &&
                                timeInSeconds == other.timeInSeconds &&
                                channelGroupId == other.channelGroupId &&
                                channelId == other.channelId &&
                                genreId == other.genreId &&
                                searchPerson == other.searchPerson &&
                                searchTitle == other.searchTitle &&
                                searchDescription == other.searchDescription
                    }
                    else -> return false
                }
            }

        }

    }
}
