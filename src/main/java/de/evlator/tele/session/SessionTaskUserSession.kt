package de.evlator.tele.session

import de.evlator.jsonx.JsonException
import de.evlator.jsonx.JsonReader
import de.evlator.jsonx.optJSONObject
import de.evlator.tele.app.ContextProvider
import de.evlator.tele.model.ChannelGroup
import de.evlator.tele.model.UserProfile
import de.evlator.tele.organizer.WatchItem
import de.evlator.tele.util.Helper
import de.jalvevia.R
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL

/**
 * Task used by [SessionHandler] to handle the user session download. This task executes a
 * connection request to the webserver, for example to get the information for the current user.
 *
 */
class SessionTaskUserSession : AbstractClientTask() {
    /** The url used for this task. */
    var inTaskUrl: String? = null

    /** List with channel groups. */
    var outChannelGroups: List<ChannelGroup>? = null
        private set

    /** List with on-demand watch item ids. */
    var outOnDemandWatchItems: List<Long>? = null
        private set

    /** The user profile data. */
    var outUserProfile: UserProfile? = null
        private set

    /** List with watch items. */
    var outWatchItems: List<WatchItem>? = null
        private set

    @Throws(MalformedURLException::class)
    override fun buildURL(): URL {
        // inTaskUrl must be set before the task runs; URL throws MalformedURLException for a null
        // spec.
        return URL(inTaskUrl)
    }

    @Throws(JsonException::class, IOException::class)
    override fun onProcess(reader: JsonReader) {
        // begin object
        if (!reader.optBeginObject()) {
            logMe("Error processing data in SessionTaskUserSession")
            this.processingError = true
            processingErrorMsg = "Error processing data"
            return
        }

        // properties
        var name: String?
        var channelGroups: List<ChannelGroup>? = null
        var watchItems: List<WatchItem>? = null
        var user: UserProfile? = null
        var onDemandWatchItems: List<Long>? = null
        var succeeded = true

        // Properties that follow a failed state are not read.
        while (reader.hasNext() && succeeded) {
            name = reader.nextName()

            if (JSON_PROP_USER == name) {
                // user
                user = readUserProfile(reader)
            } else if (JSON_PROP_WATCHLIST == name) {
                // watch list
                watchItems = readWatchItems(reader)
            } else if (JSON_PROP_CHANNEL_GROUPS == name) {
                // searchtypes = channel groups
                channelGroups = readChannelGroups(reader)
            } else if (JSON_PROP_ON_DEMAND_WATCHLIST == name) {
                // on-demand watch list
                onDemandWatchItems = readOnDemandWatchItems(reader)
            } else if (JSON_PROP_STATE == name) {
                // a failed state stops reading and marks the session data as faulty
                succeeded = !(JSON_VALUE_STATE_FAILURE == reader.optString())
                if (!succeeded) {
                    this.processingError = true
                }
            } else {
                logMe("unknown element = $name found in SessionTaskUserSession")
                reader.skipValue()
            }
        }

        // This runs even after a failed state, so the object is closed before the error is
        // reported.
        while (reader.hasNext()) {
            reader.nextName()
            reader.skipValue()
        }
        reader.endObject()

        // an error occured
        if (!succeeded) {
            logMe("Server returned a failed state for SessionTaskUserSession")
            this.processingError = true
            // The error text is localized, so a context must be available here.
            processingErrorMsg = Helper.buildErrorMsg(ContextProvider.anyContext.getString(R.string.error_default_request), 4101)
            return
        }

        // A property missing from the response leaves its output null. A property that is present
        // but not an array gives an empty list.
        this.outUserProfile = user
        this.outChannelGroups = channelGroups
        this.outWatchItems = watchItems
        this.outOnDemandWatchItems = onDemandWatchItems
    }

    /**
     * Reads the list of watch items.
     *
     * @param reader [JsonReader] - the reader reading the watch items. The current position is expected to be
     * at the array of watch items.
     */
    @Throws(JsonException::class, IOException::class)
    private fun readWatchItems(reader: JsonReader): List<WatchItem> {
        // array
        if (!reader.optBeginArray()) {
            // A value that is not an array gives an empty list, not an error.
            logMe("Error reading watchItems")
            return ArrayList()
        }

        // loop watch items
        val out = ArrayList<WatchItem>()
        var item: WatchItem?
        while (reader.hasNext()) {
            // Entries that WatchItem.fromObject returns as null are dropped.
            item = WatchItem.fromObject(reader.optJSONObject())
            if (item != null) {
                out.add(item)
            }
        }

        reader.endArray()

        logMe("Done reading watchItems, count = " + out.size)

        return out
    }

    /**
     * Reads the list of channel groups.
     *
     * @param reader [JsonReader] - the reader reading the channel groups. The current position is expected
     * to be at the array of channel groups.
     */
    @Throws(JsonException::class, IOException::class)
    private fun readChannelGroups(reader: JsonReader): List<ChannelGroup> {
        // array
        if (!reader.optBeginArray()) {
            // A value that is not an array gives an empty list, not an error.
            logMe("Error reading channelGroups")
            return ArrayList()
        }

        // loop id objects
        val out = ArrayList<ChannelGroup>()
        var item: ChannelGroup?
        while (reader.hasNext()) {
            // Entries that ChannelGroup.fromObject returns as null are dropped.
            item = ChannelGroup.Companion.fromObject(reader.optJSONObject())
            if (item != null) {
                out.add(item)
            }
        }

        reader.endArray()

        logMe("Done reading channelGroups, count = " + out.size)

        return out
    }

    /**
     * Reads the list of on-demand ids.
     *
     * @param reader [JsonReader] - the reader reading the on-demand ids. The current position is expected
     * to be at the array of ids.
     */
    @Throws(JsonException::class, IOException::class)
    private fun readOnDemandWatchItems(reader: JsonReader): List<Long> {
        // array
        if (!reader.optBeginArray()) {
            // A value that is not an array gives an empty list, not an error.
            logMe("Error reading onDemandWatchItems")
            return ArrayList()
        }

        // loop ids, skipping invalid ones
        val out = ArrayList<Long>()
        var `val`: Long
        while (reader.hasNext()) {
            // -1 is the fallback value, so an entry of -1 is dropped along with the entries that
            // cannot be read as a number.
            `val` = reader.optLong(-1)
            if (-1L != `val`) {
                out.add(`val`)
            }
        }

        reader.endArray()

        logMe("Done reading onDemandWatchItems, count = " + out.size)

        return out
    }

    /**
     * Reads the user data and return the user object.
     *
     * @param reader [JsonReader]
     * @return [UserProfile]
     */
    private fun readUserProfile(reader: JsonReader): UserProfile? {
        // The reader is handed over while positioned at the user value.
        return UserProfile.fromReader(reader)
    }

    companion object {

        /** Used for logging. */
        private const val TAG = "SessionTaskUserSession"

        /** The JSON state property. */
        private const val JSON_PROP_STATE = "state"

        /** Failure response value. */
        private const val JSON_VALUE_STATE_FAILURE = "failed"

        /** The JSON watch list property name. */
        private const val JSON_PROP_WATCHLIST = "watchlist"

        /** The JSON on-demand watch list property name. */
        private const val JSON_PROP_ON_DEMAND_WATCHLIST = "onDemandWatchlist"

        /** The JSON user property. */
        private const val JSON_PROP_USER = "user"

        /** The JSON channel groups property. */
        private const val JSON_PROP_CHANNEL_GROUPS = "searchtypes"

        private fun logMe(msg: String) {
            if (android.util.Log.isLoggable("Pit_SESSION_HANDLER", android.util.Log.DEBUG)) {
                android.util.Log.println(android.util.Log.DEBUG, "Pit_SESSION_HANDLER", msg)
            }
        }
    }

}
