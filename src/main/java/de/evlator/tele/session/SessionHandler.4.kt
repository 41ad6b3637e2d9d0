package de.evlator.tele.session

import android.net.Uri
import android.os.Handler
import android.os.Message
import de.evlator.jsonx.JsonStringer
import de.evlator.tele.app.ContextProvider
import de.evlator.tele.model.Channel
import de.evlator.tele.model.ChannelGroup
import de.evlator.tele.model.Genre
import de.evlator.tele.model.UserProfile
import de.evlator.tele.onDemand.IOnDemandDataTaskListener
import de.evlator.tele.onDemand.IOnDemandItemTaskListener
import de.evlator.tele.onDemand.OnDemandItem
import de.evlator.tele.onDemand.OnDemandOverseer
import de.evlator.tele.onDemand.OnDemandTaskData
import de.evlator.tele.onDemand.OnDemandTaskItems
import de.evlator.tele.organizer.WatchItem
import de.evlator.tele.organizer.WatchItemManager
import de.evlator.tele.util.Helper
import de.jalvevia.R

// Work is posted as messages to the background handler; results go back to the foreground handler.
object SessionHandler {

    /**
     * Both handlers must be assigned before any get* call, or the lateinit access throws.
     */
    internal lateinit var foregroundHandler: Handler

    private lateinit var backgroundHandler: Handler

    /**
     * The caller sets in* fields before posting. The background handler fills out*, and the
     * foreground handler reads them.
     */
    class OnDemandWatchlistItemData {
        var inListener: IOnDemandItemTaskListener? = null
        var inItemIds: List<Long>? = null
        val outItems: MutableList<OnDemandItem> = ArrayList()
        var outMessage: String? = null
    }


    private fun synchronize(
        genres: List<Genre>?,
        channels: List<Channel>?,
        channelGroups: List<ChannelGroup>?,
        dataRequestUrl: String?,
        dataRequestUrlQS: String?,
        genreBasePath: String?,
        channelBasePath: String?
    ) {

        logMe("synchronize appData")

        /* session settings */

        synchronized(Session::class) {

            /* using session update methods to distribute events */

            if (channels != null) {
                Session.channels.updateValue(channels)
            }

            if (genres != null) {
                Session.genres.updateValue(genres)
            }

            if (channelGroups != null) {
                Session.mainChannelGroups.updateValue(channelGroups)
            }

            /* predefined channel group for main menu */

            val allGroups = ArrayList<ChannelGroup>().also {
                // The order is fixed: USER first, then ALL_MAIN, then the given groups.
                it.add(ChannelGroup.USER)

                // ALL_MAIN is rebuilt from the channel ids each time, and gets an empty id list
                // when channels is null.
                ChannelGroup.ALL_MAIN.also { group ->

                    group.setChannelIds(
                        ArrayList<Int>().also { channelIds ->
                            if (channels != null)
                                channels.forEach { channel ->
                                    channelIds.add(channel.id)
                                }
                        }.toIntArray()
                    )

                    it.add(group)
                }

                if (!channelGroups.isNullOrEmpty()) {
                    it.addAll(channelGroups)
                }
            }

            Session.mainAllChannelGroups.updateValue(allGroups)

            /* lookup */

            var requestUrl : String? = dataRequestUrl

            // a request url that points at the root url itself is dropped
            if (!requestUrl.isNullOrBlank()) {
                Uri.parse(requestUrl).also { uri ->
                    if (uri.path.isNullOrBlank()) {
                        uri.buildUpon().path("/").build()
                    } else {
                        uri
                    }.also { normalizedUri ->

                        if (normalizedUri == Uri.parse(urlRoot)) {
                            requestUrl = null
                        }
                    }
                }
            }

            var requestUrlQS : String? = dataRequestUrlQS

            // A missing query string falls back to the string resource, and a blank resource
            // leaves it null.
            if (requestUrlQS.isNullOrBlank()) {
                ContextProvider.getAnyContext().getString(R.string.user_agent_qs_epgdata).also {
                    requestUrlQS = if (it.isNotBlank()) it else null
                }
            }

            // The density parameter is added only to a non-blank query string that lacks one. For
            // example, "a=1" on a 160 dpi screen becomes "a=1&displayDensity=199", and on 320 dpi
            // it becomes "a=1&displayDensity=200".
            if (!requestUrlQS.isNullOrBlank() && !requestUrlQS!!.startsWith("displayDensity=") && requestUrlQS!!.indexOf("&displayDensity=") < 0) {
                if (!requestUrlQS!!.endsWith("&")) {
                    requestUrlQS += "&"
                }
                requestUrlQS += if (ContextProvider.getAnyContext().resources.displayMetrics.densityDpi < 200) "displayDensity=199" else "displayDensity=200"
            }

            Session.dataRequestUrl = requestUrl
            Session.dataRequestUrlQS = requestUrlQS
        }

        /* on demand handling */

        synchronized(OnDemandOverseer::class) {

            // Genres go to OnDemandOverseer only when non-empty, under its own lock after the
            // Session lock is released.
            if (!genres.isNullOrEmpty()) {
                OnDemandOverseer.handoverGenreTypes(genres)
            }
        }
    }

    private fun synchronize(
        channelGroups: List<ChannelGroup>? = null,
        watchItems: List<WatchItem>? = null,
        userProfile: UserProfile? = null,
        onDemandWatchItems: List<Long>? = null,
    ) {

        logMe("synchronize userSettings")

        /* session settings */

        if (channelGroups != null) {
            // Only the first group is applied. An empty list still refreshes the derived values
            // and saves.
            val selectedChannelGroup = if (channelGroups.isNotEmpty()) channelGroups[0] else null
            val userChannelGroup = Session.userChannelGroup

            if (selectedChannelGroup != null) {
                if (selectedChannelGroup.channelIds.isNotEmpty()) {
                    // This requires Session.channels to hold a value, and it only runs when the
                    // group lists ids.
                    selectedChannelGroup.retain(Session.channels.value!!)
                }
                userChannelGroup.update(selectedChannelGroup)
            }

            // After the user group changes, the edit copy is rebuilt from it and any snapshot is
            // discarded before saving.
            Session.mainAllChannelGroups.triggerSelfUpdate()
            Session.editUserChannelGroup.updateValue(Session.userChannelGroup.edit())
            Session.editUserChannelGroupSnapShot.updateValue(null)
            saveLocalData()
        }

        /* watch items */

        if (watchItems != null) {
            WatchItemManager.updateItems(ContextProvider.getAnyContext(), watchItems.toTypedArray(), true)
        }

        /* user profile model */

        if (userProfile != null) {
            val oldUserProfile = Session.userProfile.value

            // An existing profile is updated in place and its observers are re-triggered. The edit
            // profile is cleared only when no profile existed yet.
            if (oldUserProfile != null) {
                oldUserProfile.update(userProfile)
                Session.userProfile.triggerSelfUpdate()
            } else {
                Session.userProfile.updateValue(userProfile)
                Session.editUserProfile.updateValue(null)
            }
        }

        /* on demand watchlist */

        if (onDemandWatchItems != null) {
            OnDemandOverseer.setOnDemandWatchList(onDemandWatchItems)
        }
    }

    fun getOnDemandData(listener: IOnDemandDataTaskListener? = null) {

        logMe("getOnDemandData()")

        val data = OnDemandData()

        data.inListener = listener

        // Started is reported on the caller's thread before the work is queued.
        listener?.onDemandDataTaskStarted()

        // 44: load on-demand data in the background
        Message.obtain(backgroundHandler, 44, data).sendToTarget()
    }

    private fun handleOnDemandData(msg: Message) {

        logMe("handleOnDemandData()")

        // A message obj that is not OnDemandData throws here on the background thread.
        val data = (msg.obj as? OnDemandData)!!
        val task = OnDemandTaskData(data)

        logMe("handleOnDemandData(), execute task")

        task.execute(2)

        if (task.isCancelled || task.isError) {

            logMe("handleOnDemandData(), task failed with error = ${task.errorMessage}")

            data.outMessage = Helper.selectNotEmpty(
                task.errorMessage,
                ContextProvider.getAnyContext().getString(R.string.error_default_request)
            )

            // 46: on-demand data failure
            Message.obtain(foregroundHandler, 46, data).sendToTarget()

            return
        }

        logMe("handleOnDemandData(), task succeeded")

        // 45: on-demand data success
        Message.obtain(foregroundHandler, 45, data).sendToTarget()
    }

    private fun handleOnDemandTaskSuccess(msg: Message) {

        logMe("handleOnDemandDataSuccess()")

        (msg.obj as? OnDemandData)?.also { data ->

            data.inListener?.onDemandDataTaskSuccess(
                data.outImageServer,
                data.outProviderBasePath,
                data.outOfferTypes,
                data.outLanguages,
                data.outProviders,
                data.outGenres,
                data.outCategories,
                data.outSortFields,
                data.outResolutions,
            )
        }
    }

    private fun handleOnDemandTaskFailure(msg: Message) {

        logMe("handleOnDemandDataFailure()")

        (msg.obj as? OnDemandData)?.also { data ->

            data.inListener?.onDemandDataTaskFailure(
                -1,
                data.outMessage
            )
        }
    }

    fun getOnDemandItems(
        inType: Int,
        inRequestParams: String?,
        inInitialRequest: Boolean,
        inListener: IOnDemandItemTaskListener?
    ) {

        logMe("getOnDemandItems()")

        inListener?.onDemandItemTaskStarted()

        val data = OnDemandItemData().also {
            it.inListener = inListener
            it.inType = inType
            it.inRequestParams = inRequestParams
            it.inInitialRequest = inInitialRequest
        }

        // 47: load on-demand items in the background
        Message.obtain(backgroundHandler, 47, data).sendToTarget()
    }

    private fun handleOnDemandItems(msg: Message) {

        logMe("handleOnDemandItems()")

        val data = msg.obj as OnDemandItemData

        // inRequestParams must be non-null, or this throws on the background thread.
        val task = OnDemandTaskItems(data.inType, data.inRequestParams!!, data.inInitialRequest)

        logMe("handleOnDemandItems(), execute task")

        task.execute(2)

        if (task.isCancelled || task.isError) {
            data.outMessage = Helper.selectNotEmpty(
                task.errorMessage,
                ContextProvider.getAnyContext().getString(R.string.error_default_request)
            )
            // 49: on-demand items failure
            Message.obtain(foregroundHandler, 49, data).sendToTarget()
            return
        }

        /* redispatch */
        data.outItems.addAll(task.outItems)
        // outRequestFinished is copied only on success and keeps its default on failure.
        data.outRequestFinished = task.outRequestFinished
        // 48: on-demand items success
        Message.obtain(foregroundHandler, 48, data).sendToTarget()
    }

    private fun handleOnDemandItemsSuccess(msg: Message) {

        (msg.obj as? OnDemandItemData)?.also { data ->

            data.inListener?.onDemandItemTaskSuccess(
                data.outItems,
                data.outRequestFinished,
                data.inInitialRequest
            )
        }
    }

    private fun handleOnDemandItemsFailure(msg: Message) {

        (msg.obj as? OnDemandItemData)?.also { data ->

            data.inListener?.onDemandItemTaskFailure(
                -1,
                data.outMessage
            )
        }
    }

    fun getOnDemandWatchlistItems(inItems: List<Long>, inListener: IOnDemandItemTaskListener? = null) {

        logMe("getOnDemandWatchlistItems()")

        inListener?.onDemandItemTaskStarted()

        // An empty list fails at once on the caller's thread without queuing work, so the listener
        // gets started and then failure.
        if (inItems.isEmpty()) {

            logMe("getOnDemandWatchlistItems(), no items, skip")

            inListener?.onDemandItemTaskFailure(
                -1,
                ContextProvider.getAnyContext().getString(R.string.error_no_on_demand_watch_items_found)
            )

            return
        }

        val data = OnDemandWatchlistItemData()

        data.inListener = inListener
        data.inItemIds = inItems

        // 53: load on-demand watchlist items in the background
        Message.obtain(backgroundHandler, 53, data).sendToTarget()
    }

    private fun handleOnDemandWatchListItems(msg: Message) {

        logMe("handleOnDemandWatchListItems(), start")

        val data = msg.obj as OnDemandWatchlistItemData

        // The body lists the ids, e.g. [3, 7] gives {"ids":[3,7]}, sent as an initial request of
        // type 0.
        JsonStringer()
            .beginObject()
            .name("ids")
            .beginArray().also { j ->
                data.inItemIds!!.forEach { id -> j.value(id) }
            }
            .endArray()
            .endObject()
        .toString().also { body ->

            val task = OnDemandTaskItems(0, body, true)

            logMe("handleOnDemandWatchListItems(), execute task")

            task.execute(2)

            if (task.isError || task.isCancelled) {
                data.outMessage = Helper.selectNotEmpty(
                    task.errorMessage,
                    ContextProvider.getAnyContext().getString(R.string.error_default_request)
                )
                // 55: on-demand watchlist items failure
                Message.obtain(foregroundHandler, 55, data).sendToTarget()
                return
            }

            /* redispatch */
            data.outItems.addAll(task.outItems)
            // 54: on-demand watchlist items success
            Message.obtain(foregroundHandler, 54, data).sendToTarget()
        }
    }

    private fun handleOnDemandWatchlistItemsSuccess(msg: Message) {

        logMe("handleOnDemandWatchlistItemsSuccess()")

        (msg.obj as? OnDemandWatchlistItemData)?.also { data ->

            data.inListener?.onDemandItemTaskSuccess(
                data.outItems,
                true,
                true
            )
        }
    }

    private fun handleOnDemandWatchlistItemsFailure(msg: Message) {

        logMe("handleOnDemandWatchlistItemsFailure()")

        (msg.obj as? OnDemandWatchlistItemData)?.also { data ->

            data.inListener?.onDemandItemTaskFailure(
                -1,
                data.outMessage
            )
        }
    }

}
