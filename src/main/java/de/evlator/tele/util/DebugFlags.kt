/*
 * Holds compile-time logging switches and their log tags, one pair for each of fifteen areas.
 * Every switch here is false. Being const, each value is inlined where it is used, so changing one
 * takes effect only after its users are rebuilt.
 */
package de.evlator.tele.util

object DebugFlags {
    /**
     * Each flag pairs with the tag declared right below it, and that tag names the same area in
     * its log lines.
     */
    const val APP_CONFIG_DEBUG_FLAG = false
    /**
     * Every tag shares the Pit_ prefix, so all of them can be filtered together.
     */
    const val APP_CONFIG_LOG_TAG = "Pit_APP_CONFIG"

    const val PAYMENT_MANAGER_DEBUG_FLAG = false
    const val PAYMENT_MANAGER_LOG_TAG = "Pit_PAYMENT_MANAGER"

    const val ON_DEMAND_DEBUG_FLAG = false
    const val ON_DEMAND_LOG_TAG = "Pit_ON_DEMAND"

    const val WATCH_ITEM_MANAGER_DEBUG_FLAG = false
    const val WATCH_ITEM_MANAGER_LOG_TAG = "Pit_WATCH_ITEM_MANAGER"

    const val APP_MANAGER_DEBUG_FLAG = false
    const val APP_MANAGER_LOG_TAG = "Pit_APP_MANAGER"

    const val APP_START_MANAGER_DEBUG_FLAG = false
    const val APP_START_MANAGER_LOG_TAG = "Pit_APP_START_MANAGER"

    const val WEB_VIEW_CLIENT_PROGRESS_DEBUG_FLAG = false
    const val WEB_VIEW_CLIENT_PROGRESS_LOG_TAG = "Pit_WEBVIEW_CLIENT_PROGRESS"

    const val DATABASE_DEBUG_FLAG = false
    const val DATABASE_LOG_TAG = "Pit_DATABASE"

    const val TRACKING_MANAGER_DEBUG_FLAG = false
    const val TRACKING_MANAGER_LOG_TAG = "Pit_TRACKING_MANAGER"

    const val BROADCAST_DATA_DEBUG_FLAG = false
    const val BROADCAST_DATA_LOG_TAG = "Pit_BROADCAST_DATA"

    const val GOOGLE_UMP_DEBUG_FLAG = false
    const val GOOGLE_UMP_LOG_TAG = "Pit_GOOGLE_UMP"

    const val TRUENDO_CMP_DEBUG_FLAG = false
    const val TRUENDO_CMP_LOG_TAG = "Pit_TRUENDO_CMP"

    const val SESSION_HANDLER_DEBUG_FLAG = false
    const val SESSION_HANDLER_LOG_TAG = "Pit_SESSION_HANDLER"

    const val IOL_SESSION_DEBUG_FLAG = false
    const val IOL_SESSION_LOG_TAG = "Pit_IOL_SESSION"

    const val BITMOVIN_PLAYER_DEBUG_FLAG = false
    const val BITMOVIN_PLAYER_LOG_TAG = "Pit_BITMOVIN_PLAYER"
}
