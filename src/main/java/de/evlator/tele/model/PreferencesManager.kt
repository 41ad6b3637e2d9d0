/*
 * Persists the app's settings in eight separate SharedPreferences files, one handle per area such
 * as session, settings and remembered prompts, each exposed through getter and setter pairs. init
 * must run before any accessor, because the handles are lateinit and reading one earlier throws.
 * Most setters remove the key instead of storing null, blank, false, zero, 1f or -1, so the getter
 * then falls back to its default. A listener on the session file refreshes userSessionObserver
 * once both the session name and the session value have been written. The user channel group is
 * stored as a JSON array string and is trimmed against Session.channels when read.
 */
package de.evlator.tele.model

import android.content.Context
import android.content.SharedPreferences
import de.evlator.tele.session.Session
import org.json.JSONArray

object PreferencesManager {
    private const val PREFERENCES_ACTIVITY = "activity"
    private const val PREFERENCES_TV_TOPICS = "pref_tv_topics"
    private const val PREFERENCES_OVERVIEW = "magazine"
    private const val PREFERENCES_SETTINGS = "settings"
    private const val PREFERENCES_SESSION = "session"
    private const val PREFERENCES_LOCAL = "local"
    private const val PREFERENCES_REMEMBER = "remember_prop"
    private const val PREFERENCES_ON_DEMAND = "on_demand_preferences"
    private const val PROP_SPLASH_FIRED = "splashFired"
    private const val ON_DEMAND_PROPERTY_WATCH_ITEM_LIST = "item_list"
    private const val ON_DEMAND_PROPERTY_VERSION = "version"

    /**
     * Public keys; nothing in this object reads or writes them.
     */
    const val PREFERENCE_PROPERTY_IABTCF_STRING = "IABTCF_TCString"
    const val PREFERENCE_PROPERTY_IABTCF_GDPR_APPLIES = "IABTCF_gdprApplies"

    /* ACTIVITY PROPERTIES*/
    private const val ACTIVITY_PROPERTY_CURRENT_THEME = "currentTheme"
    private const val ACTIVITY_PROPERTY_USER_THEME = "userTheme"
    private const val ACTIVITY_PROPERTY_STARTUP_ACTIVITY = "startupActivity"
    private const val ACTIVITY_PROPERTY_TRUENDO_COOKIE = "truendo_cookie"

    private const val ACTIVITY_PROPERTY_TRACKING = "tracking"

    /* SETTINGS PROPERTIES */
    private const val SETTINGS_PROPERTY_RATING_INFO_SHOWN = "property_rating_info_shown"
    private const val SETTINGS_PROPERTY_APP_START = "property_app_start"
    private const val SETTINGS_PROPERTY_TEXT_SCALE = "textScale"
    private const val SETTINGS_PROPERTY_NOTIFICATION_DISABLED_DIALOG_SHOW_COUNT =
        "pit:property_notification_disabled_dialog_show_count"

    /* SESSION PROPERTIES */
    private const val SESSION_PROPERTY_SESSION_NAME = "sessionName"
    private const val SESSION_PROPERTY_SESSION_VALUE = "sessionValue"
    private const val SESSION_PROPERTY_USERNAME = "username"
    private const val SESSION_PROPERTY_PASSWORD = "password"
    private const val SESSION_PROPERTY_AUTOLOGIN = "autologin"
    private const val SESSION_PROPERTY_COUPON = "coupon"
    private const val SESSION_PROPERTY_COUPON_TIMEOUT = "couponTimeout"

    /* LOCAL PROPERTIES */
    private const val LOCAL_PROPERTY_CHANNELS = "searchtypes"

    /* TV TOPICS PROPERTIES */
    private const val TV_TOPICS_PROPERTY_CHANNEL_GROUP = "channelgroup"

    /* OVERVIEW PROPERTIES */
    private const val OVERVIEW_PROPERTY_FULLSCREEN = "fullscreen"

    /* REMEMBER PROPERTIES */
    private const val REMEMBER_FIRST_TIMER_PERMISSIONS_CHECKED_AFTER_UPDATE =
        "pit_property_remember_first_timer_permission_checked_after_update"
    private const val REMEMBER_PROPERTY_SCHEDULE_EXACT_ALARM_SHOW_COUNT =
        "pit_property_remember_schedule_exact_alarm_show_count"
    private const val REMEMBER_PROPERTY_TIME = "remember_time"

    /**
     * Assigned only in init; every accessor below reads one of these, so none may be called before
     * init has run.
     */
    private lateinit var preferenceActivity: SharedPreferences
    private lateinit var preferenceLocal: SharedPreferences
    private lateinit var preferenceSession: SharedPreferences
    private lateinit var preferenceSettings: SharedPreferences
    private lateinit var preferenceTvTopics: SharedPreferences
    private lateinit var preferencesOverview: SharedPreferences
    private lateinit var preferencesRemember: SharedPreferences
    private lateinit var preferencesOnDemand: SharedPreferences
    private var appStarts = 0
    /**
     * Refreshed only from triggerSessionUpdateIfNeeded, after a write to both the session name and
     * the session value.
     */
    val userSessionObserver = EmptyRefreshLiveData()

    /**
     * Flags for the two session keys, set by the listener and cleared together when they fire;
     * they live in memory only and start false on each process start.
     */
    private val userSessionMap = mutableMapOf("sessionName" to false, "sessionValue" to false)

    fun init(context: Context) {
        preferenceActivity = context.getSharedPreferences(PREFERENCES_ACTIVITY, Context.MODE_PRIVATE)
        preferenceSettings = context.getSharedPreferences(PREFERENCES_SETTINGS, Context.MODE_PRIVATE)
        preferenceSession = context.getSharedPreferences(PREFERENCES_SESSION, Context.MODE_PRIVATE)
        preferenceLocal = context.getSharedPreferences(PREFERENCES_LOCAL, Context.MODE_PRIVATE)
        preferencesRemember = context.getSharedPreferences(PREFERENCES_REMEMBER, Context.MODE_PRIVATE)
        preferenceTvTopics = context.getSharedPreferences(PREFERENCES_TV_TOPICS, Context.MODE_PRIVATE)
        preferencesOverview = context.getSharedPreferences(PREFERENCES_OVERVIEW, Context.MODE_PRIVATE)
        preferencesOnDemand = context.getSharedPreferences(PREFERENCES_ON_DEMAND, Context.MODE_PRIVATE)

        // Android keeps only a weak reference to registered listeners; the strong reference held
        // in preferencesListener keeps this one alive for the object's lifetime.
        preferenceSession.registerOnSharedPreferenceChangeListener(preferencesListener)
    }

    // Refreshes the session observer once both session name and value have been written
    private val preferencesListener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
        if (sharedPreferences === preferenceSession) {
            // A change event with a null key is ignored, so it sets no flag.
            key ?: return@OnSharedPreferenceChangeListener
            when (key) {
                // Removing the key also fires this event, so clearing the name counts as a write
                // just as setting it does.
                SESSION_PROPERTY_SESSION_NAME -> {
                    userSessionMap["sessionName"] = true
                    triggerSessionUpdateIfNeeded()
                }
                SESSION_PROPERTY_SESSION_VALUE -> {
                    userSessionMap["sessionValue"] = true
                    triggerSessionUpdateIfNeeded()
                }
            }

        }
    }

    private fun triggerSessionUpdateIfNeeded() {
        // Fires only after both keys have changed since the last refresh. Example: name written,
        // then value written, so one refresh and both flags reset; a later name write alone leaves
        // sessionName true and waits for the next value write.
        if (userSessionMap["sessionValue"] == true && userSessionMap["sessionName"] == true) {
            userSessionMap["sessionValue"] = false
            userSessionMap["sessionName"] = false
            userSessionObserver.triggerRefresh()
        }
    }

    /**
     * Defaults to true when the key has never been written.
     */
    fun isTrackingEnabled() = preferenceActivity.getBoolean(ACTIVITY_PROPERTY_TRACKING, true)
    fun setTrackingEnabled(enabled: Boolean) {
        preferenceActivity
            .edit()
            .putBoolean(ACTIVITY_PROPERTY_TRACKING, enabled)
            .apply()
    }

    fun getRatingInfoShown() = preferenceSettings.getBoolean(SETTINGS_PROPERTY_RATING_INFO_SHOWN, false)
    /**
     * The flag can only be set to true here; nothing in this object clears it.
     */
    fun setRatingInfoShown() {
        preferenceSettings
            .edit()
            .putBoolean(SETTINGS_PROPERTY_RATING_INFO_SHOWN, true)
            .apply()
    }

    fun getAppStarts() = preferenceSettings.getInt(SETTINGS_PROPERTY_APP_START, 0)
    /**
     * Read then write. apply updates the in-memory map at once, so two calls in a row go 0 to 1 to
     * 2 even before the disk write finishes.
     */
    fun addAppStartToPreferences() {
        preferenceSettings
            .edit()
            .putInt(SETTINGS_PROPERTY_APP_START, getAppStarts() + 1)
            .apply()
    }

    /**
     * Returns 0 when no theme has been stored.
     */
    fun getUserTheme() = preferenceActivity.getInt(ACTIVITY_PROPERTY_USER_THEME, 0)
    fun setUserTheme(theme: Int) {
        preferenceActivity
            .edit()
            .putInt(ACTIVITY_PROPERTY_USER_THEME, theme)
            .apply()
    }

    fun getTextScale() = preferenceSettings.getFloat(SETTINGS_PROPERTY_TEXT_SCALE, 1f)
    fun setTextScale(textScale: Float) {
        val editor = preferenceSettings.edit()
        // 1f is also the getter's default, so removing the key reads back the same scale while
        // keeping the file free of it.
        if (1f == textScale) {
            editor.remove(SETTINGS_PROPERTY_TEXT_SCALE)
        } else {
            editor.putFloat(SETTINGS_PROPERTY_TEXT_SCALE, textScale)
        }
        editor.apply()
    }

    fun getUserSessionName(): String? = preferenceSession.getString(SESSION_PROPERTY_SESSION_NAME, null)
    fun setUserSessionName(sessionName: String?) {
        // A null or blank name removes the key; for example "  " reads back as null.
        if (null == sessionName || sessionName.isBlank())
            preferenceSession.edit().remove(SESSION_PROPERTY_SESSION_NAME).apply()
        else
            preferenceSession.edit().putString(SESSION_PROPERTY_SESSION_NAME, sessionName).apply()
    }

    fun getUserSessionValue(): String? = preferenceSession.getString(SESSION_PROPERTY_SESSION_VALUE, null)
    fun setUserSessionValue(sessionValue: String?) {
        if (null == sessionValue || sessionValue.isBlank())
            preferenceSession.edit().remove(SESSION_PROPERTY_SESSION_VALUE).apply()
        else
            preferenceSession.edit().putString(SESSION_PROPERTY_SESSION_VALUE, sessionValue).apply()
    }

    fun getUsername(): String? = preferenceSession.getString(SESSION_PROPERTY_USERNAME, null)
    /**
     * Same rule as the session setters: null or blank removes the key, and the getter returns
     * null.
     */
    fun setUsername(username: String?) {
        if (null == username || username.isBlank())
            preferenceSession.edit().remove(SESSION_PROPERTY_USERNAME).apply()
        else
            preferenceSession.edit().putString(SESSION_PROPERTY_USERNAME, username).apply()
    }

    fun getUserPassword(): String? = preferenceSession.getString(SESSION_PROPERTY_PASSWORD, null)
    fun setUserPassword(password: String?) {
        if (null == password || password.isBlank())
            preferenceSession.edit().remove(SESSION_PROPERTY_PASSWORD).apply()
        else
            preferenceSession.edit().putString(SESSION_PROPERTY_PASSWORD, password).apply()
    }

    fun getAutoLogin(): Boolean = preferenceSession.getBoolean(SESSION_PROPERTY_AUTOLOGIN, false)
    fun setAutoLogin(autoLogin: Boolean) {
        // false removes the key, which reads back as false through the default.
        if (!autoLogin)
            preferenceSession.edit().remove(SESSION_PROPERTY_AUTOLOGIN).apply()
        else
            preferenceSession.edit().putBoolean(SESSION_PROPERTY_AUTOLOGIN, autoLogin).apply()
    }

    fun getCouponTimeout(): Long = preferenceSession.getLong(SESSION_PROPERTY_COUPON_TIMEOUT, 0)
    fun setCouponTimeout(timeout: Long) {
        val editor = preferenceSession.edit()
        // A timeout of 0 or less removes the key; for example -5 reads back as 0.
        if (timeout <= 0)
            editor.remove(SESSION_PROPERTY_COUPON_TIMEOUT)
        else
            editor.putLong(SESSION_PROPERTY_COUPON_TIMEOUT, timeout)
        editor.apply()
    }

    fun getCouponString(): String? = preferenceSession.getString(SESSION_PROPERTY_COUPON, null)
    fun setCouponString(coupon: String?) {
        val editor = preferenceSession.edit()
        // Null or blank removes the coupon, so getCouponString returns null afterwards.
        if (null == coupon || coupon.isBlank())
            editor.remove(SESSION_PROPERTY_COUPON)
        else
            editor.putString(SESSION_PROPERTY_COUPON, coupon)
        editor.apply()
    }

    fun getRememberTimeUser() = preferencesRemember.getString(REMEMBER_PROPERTY_TIME, null)
    fun setRememberTimeUser(time: String?) {
        val editor = preferencesRemember.edit()
        // Null or blank removes the stored time, so the getter returns null.
        if (null == time || time.isBlank())
            editor.remove(REMEMBER_PROPERTY_TIME)
        else
            editor.putString(REMEMBER_PROPERTY_TIME, time)
        editor.apply()
    }

    fun getScheduleExactAlarmShowCount() = preferencesRemember.getInt(REMEMBER_PROPERTY_SCHEDULE_EXACT_ALARM_SHOW_COUNT, 0)
    fun setScheduleExactAlarmShowCount(showCount: Int) {
        val editor = preferencesRemember.edit()
        // Only positive counts are stored; 0 or a negative count removes the key and reads back as
        // 0.
        if (showCount > 0) editor.putInt(
            REMEMBER_PROPERTY_SCHEDULE_EXACT_ALARM_SHOW_COUNT,
            showCount
        )
        else editor.remove(REMEMBER_PROPERTY_SCHEDULE_EXACT_ALARM_SHOW_COUNT)
        editor.apply()
    }

    fun getFirstTimerAlarmPermissionCheckedAfterUpdate() = preferencesRemember.getBoolean(
        REMEMBER_FIRST_TIMER_PERMISSIONS_CHECKED_AFTER_UPDATE,
        false
    )

    fun setFirstTimerAlarmPermissionCheckedAfterUpdate(value: Boolean) {
        val editor = preferencesRemember.edit()
        // true is stored, false removes the key; both read back unchanged because the default is
        // false.
        if (value) editor.putBoolean(REMEMBER_FIRST_TIMER_PERMISSIONS_CHECKED_AFTER_UPDATE, value)
        else editor.remove(REMEMBER_FIRST_TIMER_PERMISSIONS_CHECKED_AFTER_UPDATE)
        editor.apply()
    }


    /**
     * Parses the stored JSON array, skips entries that ChannelGroup.fromObject returns as null,
     * and returns only the first group that survives, or null if none does.
     */
    fun getUserChannelGroup(): ChannelGroup? {
        val userChannelGroups = mutableListOf<ChannelGroup>()
        try {
            // The non-null default "[]" means a missing key yields an empty array; a value stored
            // under another type throws, reaches the catch and is removed.
            val strChannels = preferenceLocal.getString(LOCAL_PROPERTY_CHANNELS, "[]")!!
            val array = JSONArray(strChannels)

            for (i in 0 until array.length()) {
                val group = ChannelGroup.fromObject(array.getJSONObject(i))
                if (null != group) {
                    // Any exception here falls through to the catch below. Groups already parsed
                    // are still returned, but the stored entry is deleted. A channel list that has
                    // not loaded yet returns null and keeps the stored entry.
                    group.retain(Session.channels.value ?: return null)
                    userChannelGroups.add(group)
                }
            }
        } catch (ex: Throwable) {
            ex.printStackTrace()
            preferenceLocal.edit().remove(LOCAL_PROPERTY_CHANNELS).apply()
        }

        // Even when several groups are parsed, only index 0 is returned.
        return if (userChannelGroups.isNotEmpty()) userChannelGroups[0] else null
    }

    /**
     * Stores the group as a one-element JSON array, matching the array format getUserChannelGroup
     * reads. A null group leaves the stored value unchanged.
     */
    fun setUserChannelGroup(group: ChannelGroup?) {
        if (null != group) {
            try {
                val array = JSONArray()
                array.put(group.toJSONObject())
                val strChannels = array.toString()
                preferenceLocal.edit().putString(LOCAL_PROPERTY_CHANNELS, strChannels).apply()
            } catch (ex: Throwable) {
                ex.printStackTrace()
            }
        }
    }

    fun getStartupScreenTypeName(): String? = preferenceActivity.getString(ACTIVITY_PROPERTY_STARTUP_ACTIVITY, null)
    fun setStartupScreenTypeName(typeName: String?) {
        val editor = preferenceActivity.edit()
        // Null or blank removes the key, so the getter returns null.
        if (null == typeName || typeName.isBlank())
            editor.remove(ACTIVITY_PROPERTY_STARTUP_ACTIVITY)
        else
            editor.putString(ACTIVITY_PROPERTY_STARTUP_ACTIVITY, typeName)
        editor.apply()
    }

    /**
     * -1 is the "none stored" value: the getter returns it when the key is missing and the setter
     * removes the key when given it.
     */
    fun getTvTopicsChannelGroupId() = preferenceTvTopics.getInt(TV_TOPICS_PROPERTY_CHANNEL_GROUP, -1)
    fun setTvTopicsChannelGroupId(id: Int) {
        val editor = preferenceTvTopics.edit()
        if (id == -1)
            editor.remove(TV_TOPICS_PROPERTY_CHANNEL_GROUP)
        else
            editor.putInt(TV_TOPICS_PROPERTY_CHANNEL_GROUP, id)
        editor.apply()
    }

    fun getOverviewUserFullscreen() = preferencesOverview.getBoolean(OVERVIEW_PROPERTY_FULLSCREEN, false)
    fun setOverviewUserFullscreen(value: Boolean) {
        val editor = preferencesOverview.edit()
        when {
            // false removes the key, matching the getter's default of false.
            !value ->
                editor.remove(OVERVIEW_PROPERTY_FULLSCREEN)
            else ->
                editor.putBoolean(OVERVIEW_PROPERTY_FULLSCREEN, value)
        }
        editor.apply()
    }

    /**
     * Returns the raw stored string; when the key is missing this is "[]", an empty JSON array
     * text.
     */
    fun getOnDemandWatchlist() = preferencesOnDemand.getString(
        ON_DEMAND_PROPERTY_WATCH_ITEM_LIST,
        "[]"
    )

    fun setOnDemandWatchlist(
        value: String?
    ) {
        preferencesOnDemand
            .edit()
            .also { editor ->
                when {
                    // Null or blank removes the list, which then reads back as "[]" rather than
                    // the blank string passed in.
                    value.isNullOrBlank() ->
                        editor.remove(ON_DEMAND_PROPERTY_WATCH_ITEM_LIST)
                    else ->
                        editor.putString(ON_DEMAND_PROPERTY_WATCH_ITEM_LIST, value)
                }
            }
            .apply()
    }

    /**
     * -1 when no version has been stored; setOnDemandPreferenceVersion(-1) removes the key so this
     * default comes back.
     */
    fun getOnDemandPreferenceVersion() = preferencesOnDemand.getInt(
        ON_DEMAND_PROPERTY_VERSION,
        -1
    )

    fun setOnDemandPreferenceVersion(
        value: Int
    ) {
        preferencesOnDemand
            .edit()
            .also { editor ->
                when {
                    -1 == value ->
                        editor.remove(ON_DEMAND_PROPERTY_VERSION)
                    else ->
                        editor.putInt(ON_DEMAND_PROPERTY_VERSION, value)
                }
            }
            .apply()
    }

    /**
     * Returns null when the key is missing; setTruendoCookie removes the key for a null or blank
     * value.
     */
    fun getTruendoCookie() = preferenceActivity.getString(ACTIVITY_PROPERTY_TRUENDO_COOKIE, null)

    fun setTruendoCookie(cookie: String?) {
        preferenceActivity.edit().also { editor ->
            when {
                cookie.isNullOrBlank() ->
                    editor.remove(ACTIVITY_PROPERTY_TRUENDO_COOKIE)
                else ->
                    editor.putString(ACTIVITY_PROPERTY_TRUENDO_COOKIE, cookie)
            }
        }.apply()
    }

    fun getDialogNotificationDisabledShowCount(): Int =
        preferenceSettings.getInt(SETTINGS_PROPERTY_NOTIFICATION_DISABLED_DIALOG_SHOW_COUNT, 0)

    /**
     * Positive counts are stored; 0 or less removes the key and reads back as 0.
     */
    fun setDialogNotificationDisabledShowCount(showCount: Int) {
        preferenceSettings.edit().apply {
            when {
                showCount > 0 -> putInt(SETTINGS_PROPERTY_NOTIFICATION_DISABLED_DIALOG_SHOW_COUNT, showCount)
                else -> remove(SETTINGS_PROPERTY_NOTIFICATION_DISABLED_DIALOG_SHOW_COUNT)
            }
            // Inside the scope function this call resolves to the editor's own apply, which
            // commits the put or remove above.
            apply()
        }
    }
}
