/*
 * Keeps a persistent list of watched broadcasts, each with a reminder offset, and turns them into
 * scheduled alarms, notifications and a server-side list of alert times. All state lives in this
 * singleton: the items array, the id-to-minutes times map and the set of times the server has
 * confirmed. initialize loads this state once from private files, after migrating older preference
 * layouts. Every mutator changes memory, queues a snapshot write on the single-thread executor,
 * clears stalls, calls refresh and notifies observers. refresh is the hub: it prunes items, arms
 * the next alarm, and starts at most one broadcast lookup and one online task, whose completions
 * call refresh again so work advances one step at a time.
 */
package de.evlator.tele.organizer

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.Observable
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.text.Html
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.ContextThemeWrapper
import androidx.appcompat.app.AlertDialog
import androidx.collection.LongSparseArray
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import de.evlator.httpx.HttpClient
import de.evlator.httpx.HttpClientTask
import de.evlator.jsonx.JsonReader
import de.evlator.jsonx.JsonStreamWriter
import de.evlator.jsonx.JsonStringer
import de.evlator.tele.alarm.AlarmManagerCompat
import de.evlator.tele.alarm.IAlarmManagerCompat
import de.evlator.tele.app.AbstractActivity
import de.evlator.tele.app.ContextProvider
import de.evlator.tele.broadcast.Broadcast
import de.evlator.tele.broadcast.BroadcastFactory
import de.evlator.tele.broadcast.IBroadcastDataListener
import de.evlator.tele.broadcast.broadcastData.BroadcastData
import de.evlator.tele.http.HttpClientFileDownloadTask
import de.evlator.tele.io.FileManager
import de.evlator.tele.model.AbstractItemUpdate
import de.evlator.tele.model.AppConfig
import de.evlator.tele.model.PreferencesManager
import de.evlator.tele.util.GraphicUtils
import de.evlator.tele.util.Helper
import de.evlator.tele.util.IntSet
import de.evlator.tele.util.LongSparseIntArray
import de.evlator.tele.util.TextFormatHelper
import de.evlator.tele.util.TimeUtil
import de.jalvevia.R
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.lang.System.arraycopy
import java.net.URL
import java.util.Arrays
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object WatchItemManager {

    /**
     * SharedPreferences file that holds the schema version, the notification switch and the token
     * last registered online; before version 5 it also held the items and times.
     */
    private const val PREFERENCES = "watchlist"
    /**
     * Version stamped after migration; getPreferences upgrades any older number step by step up to
     * this one.
     */
    private const val PREFERENCES_VERSION_CURRENT = 5
    private const val PREFERENCES_VERSION = "version"
    private const val PREFERENCES_ITEMS = "items"
    private const val PREFERENCES_NOTIFICATION_ENABLED = "alarmsEnabled"
    private const val PREFERENCES_ONLINE_TOKEN_USED = "onlineToken"

    /**
     * Private app files opened with openFileInput. convertV4ToV5 writes the item and times files
     * under the same names as literals, so a rename must change both places.
     */
    private const val FILENAME_ITEMS = "watchlist-items-v4.json"
    private const val FILENAME_TIMES = "watchlist-times-v4.json"
    private const val FILENAME_ONLINE_TIMES = "watchlist-online-times-v4.json"

    /**
     * Bits of flags. FLAG_INITIALIZED guards initialize. The others are copied in there from
     * resources or preferences, and setNotificationEnabled also toggles FLAG_NOTIFICATION_ENABLED.
     */
    private const val FLAG_INITIALIZED = 0x01
    private const val FLAG_USE_ALARM_CLOCK = 0x02
    private const val FLAG_NOTIFICATION_ENABLED = 0x04
    private const val FLAG_USE_BIG_PICTURE_NOTIFICATION = 0x08
    private const val FLAG_USE_LARGER_ICON_BIG_PICTURE_NOTIFICATION = 0x10
    private const val FLAG_USE_USE_ONLINE_TIMES = 0x20

    /**
     * Values of Message.what understood by ForegroundHandlerCallback; updateStall posts
     * MSG_REFRESH_UNSTALL to lift a stall.
     */
    private const val MSG_REFRESH = 0
    private const val MSG_REFRESH_UNSTALL = 1

    /**
     * Told after the lists change; see WatchItemObservable.
     */
    val observable = WatchItemObservable()

    /**
     * Once published, the array is not edited in place: mutators publish a new array, and refresh
     * clones it before shifting elements. A reference a caller already holds therefore stays a
     * consistent snapshot, although the WatchItem objects inside can still be updated.
     */
    var items: Array<WatchItem> = WatchItem.EMPTY
        private set

    val itemCount: Int
        get() = items.size

    private var flags = 0
    private var alarmNotificationTime = 0
    /**
     * Reminder offsets keyed by broadcast id, in minutes before the start. A key may exist without
     * a matching item, and refresh then tries to load that broadcast. A negative value keeps the
     * entry but means no alert is pending; refresh and showNotifications write -1 once an alert
     * has fired or would be too late.
     */
    private val times = LongSparseIntArray()
    /**
     * Alert times, in the same seconds as startTime, that the server has confirmed for
     * onlineTokenUsed. They change only after a successful online task, or when showNotifications
     * drops those that have passed.
     */
    private val onlineTimes = IntSet()
    /**
     * onlineToken is the latest value passed to updateFIIdToken, while onlineTokenUsed is the
     * token the server list belongs to. When the two differ, refresh moves the server list to the
     * new token.
     */
    private var onlineToken: String? = null
    private var onlineTokenUsed: String? = null
    /**
     * Parts of the request URL for the online tasks, read from string resources in initialize.
     */
    private var onlineTimeBaseUrl: String? = null
    private var onlineTimeUri: String? = null
    /**
     * Non-zero while new lookups and online tasks are paused after a failure. Only its sign is
     * tested in this file; the pause ends when MSG_REFRESH_UNSTALL arrives or clearStall runs.
     */
    private var stallUntil: Long = 0
    /**
     * elapsedRealtime value before which refresh starts no new image download; it is set one
     * minute ahead each time a download task starts.
     */
    private var bigPictureOnlineTaskStallUntil: Long = 0
    /**
     * The single online task in flight, either a server sync or an image download. refresh starts
     * no other while this is set, and OnlineTask.run clears it.
     */
    private var onlineTask: OnlineTask? = null
    /**
     * The single broadcast lookup in flight. Listener callbacks compare against it by identity, so
     * results of any other lookup are ignored.
     */
    private var runningBroadcastData: BroadcastData? = null

    /**
     * At most one worker thread, created on demand and dropped after 60 s idle. The queue is
     * unbounded, so saves and image downloads run strictly one after another in the order they
     * were submitted, and a later snapshot always lands on disk after an earlier one.
     */
    private val executor = ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, LinkedBlockingQueue()) {
        Thread(it, "WatchItemTask")
    }
    /**
     * Bound to the main looper, so unstall refreshes and online task completions run on the main
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper(), ForegroundHandlerCallback())

    /**
     * Every preference access goes through here, so a stored version older than current is
     * migrated first. Each step uses apply(), whose changes are visible in memory at once, so the
     * next step reads the previous step's output. A missing version reads as 1, which means a
     * fresh install walks the whole chain over empty data and ends at 5. A version newer than
     * known wipes the preferences and stamps the current one; the item files are left alone.
     */
    private fun getPreferences(context: Context): SharedPreferences {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        when (preferences.getInt(PREFERENCES_VERSION, 1)) {
            1 -> {
                convertV1ToV2(context, preferences)
                convertV2ToV3(preferences)
                convertV3ToV4(preferences)
                convertV4ToV5(context, preferences)
            }
            2 -> {
                convertV2ToV3(preferences)
                convertV3ToV4(preferences)
                convertV4ToV5(context, preferences)
            }
            3 -> {
                convertV3ToV4(preferences)
                convertV4ToV5(context, preferences)
            }
            4 -> {
                convertV4ToV5(context, preferences)
            }
            PREFERENCES_VERSION_CURRENT -> Unit
            else -> {
                preferences.edit().clear()
                        .putInt(PREFERENCES_VERSION, PREFERENCES_VERSION_CURRENT)
                        .apply()
            }
        }
        return preferences
    }

    /**
     * Version 1 kept a "global" JSON with the registered user names and the item objects, plus one
     * preference file "user_<name>" per user mapping item ids to minutes. This step keeps only the
     * items that some user set to remember, stores their minutes as top-level keys named by the
     * id, and empties the per-user files. If several users remember one item, the entry seen last
     * while iterating the map wins.
     */
    private fun convertV1ToV2(context: Context, preferences: SharedPreferences) {

        var itemPreferencesMap: HashMap<String, SharedPreferences>? = null
        val itemsWithAlert = LongSparseArray<WatchItem>()
        val enableNotification = preferences.getBoolean(PREFERENCES_NOTIFICATION_ENABLED, false)
        // clear() takes effect only when apply() runs at the end, so the old "global" value can
        // still be read below.
        val editor = preferences.edit().clear()

        try {
            val global = JSONObject(preferences.getString("global", "{}"))

            // register names
            val array = global.optJSONArray("registered")
            if (array != null && array.length() > 0) {

                val count = array.length()

                for (i in 0 until count) {

                    // Names are trimmed and empty ones are skipped; each distinct name opens its
                    // preference file only once.
                    array.optString(i)?.trim { it <= ' ' }?.let { name ->

                        if (name.lowercase(Locale.GERMAN).isNotEmpty() && (itemPreferencesMap == null || !itemPreferencesMap!!.containsKey(name))) {
                            if (itemPreferencesMap == null) {
                                itemPreferencesMap = HashMap()
                            }
                            itemPreferencesMap!![name] = context.getSharedPreferences("user_$name", Context.MODE_PRIVATE)
                        }
                    }
                }
            }

            // user items
            if (itemPreferencesMap != null) {

                val itemsArray = global.optJSONArray("items")

                if (itemsArray != null && itemsArray.length() > 0) {

                    val count = itemsArray.length()

                    for (i in 0 until count) {

                        itemsArray.optJSONObject(i)?.let { jo ->

                            WatchItem.fromObject(jo)?.let { item ->

                                for (entry in itemPreferencesMap!!.entries) {

                                    // An id that is missing from a user's file, or whose minutes
                                    // RememberType does not map, falls back to DontRemember and is
                                    // not kept.
                                    val type = if (entry.value.contains(item.id.toString())) RememberType.valueByMinutes(entry.value.getInt(item.id.toString(), -1), RememberType.DontRemember) else RememberType.DontRemember

                                    if (type.remember) {

                                        itemsWithAlert.put(item.id, item)

                                        editor.putInt(item.id.toString(), type.minutes)

                                    } // if
                                } // for
                            } // let
                        } // let
                    } // for
                } // if

                // The per-user files are emptied whenever at least one name was registered, even
                // if no item survived.
                for (shPref in itemPreferencesMap!!.values) {
                    shPref.edit().clear().apply()
                }

                itemPreferencesMap!!.clear()
                itemPreferencesMap = null

            } // if
        } catch (e: JSONException) {
            // Malformed JSON ends the scan and keeps whatever was collected so far; the version is
            // still advanced, so this step never runs again.
            e.printStackTrace()
        } // try

        // The surviving items are stored as one JSON array of objects under "items".
        if (itemsWithAlert.size() > 0) {

            val array = JSONArray()

            (0 until itemsWithAlert.size()).map { itemsWithAlert.valueAt(it) }.forEach { item ->

                try {
                    array.put(item.toJSONObject())
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            if (array.length() > 0) {
                editor.putString(PREFERENCES_ITEMS, array.toString())
            }
        }

        // Put back explicitly, since the clear() above removes it.
        if (enableNotification) {
            editor.putBoolean(PREFERENCES_NOTIFICATION_ENABLED, true)
        }

        editor.putInt(PREFERENCES_VERSION, 2).apply()
    }

    /**
     * Version 3 stores items as JSON arrays built by toJSONArray. The per-id minute keys are
     * gathered into one flat "times" array of alternating id and minutes; for example, a key "42"
     * holding 15 becomes [42, 15].
     */
    private fun convertV2ToV3(preferences: SharedPreferences) {

        val items = ArrayList<WatchItem>()
        val times = LongSparseIntArray()
        var array = try {
            JSONArray(preferences.getString(PREFERENCES_ITEMS, "[]"))
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }

        // Items whose id has no stored key get no times entry and so carry no reminder.
        if (array != null && array.length() > 0) {
            for (i in 0 until array.length()) {
                array.optJSONObject(i)?.let { jo ->
                    WatchItem.fromObject(jo)?.let { item ->
                        items.add(item)
                        val key = item.id.toString()
                        if (preferences.contains(key)) {
                            val minutes = preferences.getInt(key, -1)
                            times.put(item.id, minutes)
                        }
                    }
                }
            } // for
        } // try

        val enableNotification = preferences.getBoolean(PREFERENCES_NOTIFICATION_ENABLED, false)
        // The switch is read before the clear is applied, then written back along with the new
        // layout.
        val editor = preferences.edit().clear()

        array = JSONArray()
        for (item in items) {
            array.put(item.toJSONArray())
        }

        if (array.length() > 0) {
            editor.putString(PREFERENCES_ITEMS, array.toString())
            // A fresh array is needed only when items were written into this one; otherwise the
            // empty array is reused for the times.
            array = JSONArray()
        }

        for (i in 0 until times.size) {
            array.put(times.keyAt(i)).put(times.valueAt(i))
        }

        if (array.length() > 0) {
            editor.putString("times", array.toString())
        }

        editor.putBoolean(PREFERENCES_NOTIFICATION_ENABLED, enableNotification)
                .putInt(PREFERENCES_VERSION, 3)
                .apply()
    }

    /**
     * Re-reads the array-form items and writes them back through toJSONArray. Entries that
     * WatchItem.fromArray rejects are dropped and the rest are re-encoded; the times are
     * untouched.
     */
    private fun convertV3ToV4(preferences: SharedPreferences) {

        val items = ArrayList<WatchItem>()
        val array = try {
            JSONArray(preferences.getString(PREFERENCES_ITEMS, "[]"))
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }

        if (array != null && array.length() > 0) {
            for (i in 0 until array.length()) {
                array.optJSONArray(i)?.let {
                    WatchItem.fromArray(it)?.let { item ->
                        items.add(item)
                    }
                }
            }
        }

        val editor = preferences.edit()
                .remove(PREFERENCES_ITEMS)
        val array2 = JSONArray()
        for (item in items) {
            array2.put(item.toJSONArray())
        }

        if (array2.length() > 0) {
            editor.putString(PREFERENCES_ITEMS, array2.toString())
        }

        editor.putInt(PREFERENCES_VERSION, 4)
                .apply()
    }

    /**
     * Moves items and times out of the preferences into the streaming JSON files that readItems
     * and readTimes expect. It then removes both keys and stamps version 5, whatever happened to
     * the files, so a failed write loses that data rather than retrying.
     */
    private fun convertV4ToV5(context: Context, preferences: SharedPreferences) {

        var array = try {
            JSONArray(preferences.getString("items", "[]"))
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }

        if (array != null && array.length() > 0) {

            val writer = try {
                JsonStreamWriter(context.openFileOutput("watchlist-items-v4.json", Context.MODE_PRIVATE))
            } catch (t: Throwable) {
                t.printStackTrace()
                null
            }

            if (writer != null) {

                val count = array.length()
                var i = 0

                try {

                    writer.beginArray()

                    while (i < count) {

                        // The first entry that is not an array, or that WatchItem.fromArray
                        // rejects, stops the loop; i then stays below count and the partly written
                        // file is deleted below.
                        WatchItem.fromArray(array.optJSONArray(i) ?: break)?.write(writer) ?: break

                        i++
                    }

                    writer.endArray()

                } catch (t: Throwable) {
                    t.printStackTrace()
                }

                // close is attempted even after a write error, and a failing close also discards
                // the file.
                try {
                    writer.close()
                } catch (t: Throwable) {
                    t.printStackTrace()
                    context.deleteFile("watchlist-items-v4.json")
                }

                if (i < count) {
                    context.deleteFile("watchlist-items-v4.json")
                }
            }
        }

        array = try {
            JSONArray(preferences.getString("times", "[]"))
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }

        if (array != null) {

            // The flat array must hold whole id/minutes pairs. An empty or odd-length array writes
            // no file at all.
            array = if (array.length() > 0 && array.length() % 2 == 0) array else null

            if (array != null) {

                val count = array.length()

                val writer = try {
                    JsonStreamWriter(context.openFileOutput("watchlist-times-v4.json", Context.MODE_PRIVATE))
                } catch (t: Throwable) {
                    t.printStackTrace()
                    null
                }

                if (writer != null) {

                    var i = 0

                    try {

                        writer.beginArray()

                        while (i < count) {
                            // getLong and getInt throw on a non-numeric entry; the catch leaves i
                            // short of count, and the file is deleted below.
                            writer.value(array.getLong(i)).value(array.getInt(i + 1))
                            i += 2
                        }

                        writer.endArray()

                    } catch (t: Throwable) {
                        t.printStackTrace()
                    }

                    try {
                        writer.close()
                    } catch (t: Throwable) {
                        t.printStackTrace()
                        context.deleteFile("watchlist-times-v4.json")
                    }

                    if (i < count) {
                        context.deleteFile("watchlist-times-v4.json")
                    }
                }
            }
        }

        preferences.edit().remove("items").remove("times").putInt("version", PREFERENCES_VERSION_CURRENT).apply()
    }

    /**
     * Loads persisted state and the resource switches once per process; every public entry point
     * that needs state calls it first. The unsynchronised check is a fast path, and the second
     * check inside the lock stops two threads from both loading. FLAG_INITIALIZED is set only
     * after everything else is in place.
     */
    fun initialize(context: Context) {

        if (flags and FLAG_INITIALIZED != 0) {
            return
        }

        synchronized(WatchItemManager::class.java) {

            if (flags and FLAG_INITIALIZED != 0) {
                return
            }

            // Called first for its migration side effect, which also moves version 4 data into the
            // files read next.
            val preferences = getPreferences(context)

            readItems(context)
            readTimes(context)
            readOnlineTimes(context)

            // The online tasks later build their request URL from this base, the API path and the
            // fixed endpoint file name.
            onlineTimeBaseUrl = context.getString(R.string.user_agent_url_format, "")
            onlineTimeUri = context.getString(R.string.user_agent_uri_api) + "putOrganizerMessage.json"

            // Both tokens start as the stored value, so no server resync happens until
            // updateFIIdToken supplies a different token.
            onlineTokenUsed = preferences.getString(PREFERENCES_ONLINE_TOKEN_USED, null).also { onlineToken = it }

            if (preferences.getBoolean(PREFERENCES_NOTIFICATION_ENABLED, false)) {
                flags = flags or FLAG_NOTIFICATION_ENABLED
            }

            // A missing boolean resource throws Resources.NotFoundException, so each lookup is
            // guarded and an absent resource leaves its flag clear. The alarm-clock lookup has its
            // own try, so the big-picture lookups still run when only that resource is missing.
            try {

                val res = context.resources

                try {
                    if (res.getBoolean(R.bool.useAlarmClockForRememberNotification)) {
                        flags = flags or FLAG_USE_ALARM_CLOCK
                    }
                } catch (ignored: Throwable) {
                }

                if (res.getBoolean(R.bool.useBigPictureNotification)) {
                    flags = flags or FLAG_USE_BIG_PICTURE_NOTIFICATION
                    // The larger icon is considered only when big pictures are enabled.
                    if (res.getBoolean(R.bool.useLargerIconForBigPictureNotification)) {
                        flags = flags or FLAG_USE_LARGER_ICON_BIG_PICTURE_NOTIFICATION
                    }
                }

            } catch (ignored: Throwable) {
            }

            try {
                if (context.resources.getBoolean(R.bool.useFirebaseForRememberNotification)) {
                    flags = flags or FLAG_USE_USE_ONLINE_TIMES
                }
            } catch (ignored: Throwable) {
            }

            // alarmNotificationTime starts at 0 in a new process, so refresh cannot know about an
            // alarm armed earlier; cancelling it here lets refresh start from a clean state. The
            // cancel only hits if the intent matches the one refresh uses, meaning the same
            // receiver and request code 0; extras do not take part in PendingIntent matching.
            try {
                PendingIntent.getBroadcast(context, 0, Intent(context, AlarmReceiver::class.java), PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)?.let {
                    AlarmManagerCompat.newInstance(context, flags and FLAG_USE_ALARM_CLOCK != 0).cancel(it)
                }
            } catch (ignored: Throwable) {
            }

            flags = flags or FLAG_INITIALIZED
        }
    }

    /**
     * Fills items from FILENAME_ITEMS. A missing file leaves items unchanged. Any other open
     * error, a parse or close error, or an empty result deletes the file, so the next start begins
     * with an empty list.
     */
    private fun readItems(context: Context) {

        val reader: JsonReader
        val list: ArrayList<WatchItem>

        try {

            reader = JsonReader(context.openFileInput(FILENAME_ITEMS))

        } catch (e: FileNotFoundException) {
            return
        } catch (t: Throwable) {
            t.printStackTrace()
            context.deleteFile(FILENAME_ITEMS)
            return
        }

        list = ArrayList()

        try {

            if (reader.optBeginArray()) {
                while (true) {
                    if (!reader.hasNext()) {
                        reader.endArray()
                        break
                    }

                    // A null from WatchItem.read stops reading and keeps the items read so far.
                    list.add(WatchItem.read(reader) ?: break)
                }
            }

        } catch (t: Throwable) {
            t.printStackTrace()
            list.clear()
        }

        try {
            reader.close()
        } catch (t: Throwable) {
            t.printStackTrace()
            list.clear()
        }

        if (list.isEmpty()) {
            context.deleteFile(FILENAME_ITEMS)
        } else {
            items = list.toTypedArray()
        }
    }

    /**
     * Reads the flat id, minutes, id, minutes… array that SaveTask writes. A malformed pair, a
     * file that does not start with an array, or a parse or close error discards every entry and
     * deletes the file instead of keeping a partial map.
     */
    private fun readTimes(context: Context) {

        val times = this@WatchItemManager.times
        val reader: JsonReader?

        times.clear()

        reader = try {
            JsonReader(context.openFileInput(FILENAME_TIMES))
        } catch (ignored: FileNotFoundException) {
            null
        } catch (t: Throwable) {
            t.printStackTrace()
            context.deleteFile(FILENAME_TIMES)
            null
        }

        if (reader != null) {

            var result = false

            try {

                if (reader.optBeginArray()) {
                    result = true
                    while (reader.hasNext()) {
                        // -1 and -2 serve as missing-value markers. Minutes use -2, because -1 is
                        // a valid stored value meaning no pending alert.
                        val broadcastId = reader.optLong(-1)
                        val minutes = reader.optInt(-2)
                        if (broadcastId == -1L || minutes == -2) {
                            result = false
                            break
                        }
                        times.put(broadcastId, minutes)
                    }
                    if (result) reader.endArray()
                }

            } catch (t: Throwable) {
                t.printStackTrace()
                result = false
            }

            try {
                reader.close()
            } catch (t: Throwable) {
                t.printStackTrace()
                result = false
            }

            if (result) {
                return
            }
        }

        times.clear()

        context.deleteFile(FILENAME_TIMES)
    }

    /**
     * Same scheme for the server-confirmed alert times. Only positive values are accepted, so a 0
     * or a missing value discards the whole set.
     */
    private fun readOnlineTimes(context: Context) {

        val onlineTimes = this@WatchItemManager.onlineTimes
        val reader: JsonReader?

        onlineTimes.clear()

        reader = try {
            JsonReader(context.openFileInput(FILENAME_ONLINE_TIMES))
        } catch (ignored: FileNotFoundException) {
            null
        } catch (t: Throwable) {
            t.printStackTrace()
            context.deleteFile(FILENAME_ONLINE_TIMES)
            null
        }

        if (reader != null) {

            var result = false

            try {

                if (reader.optBeginArray()) {
                    result = true
                    while (reader.hasNext()) {
                        val minutes = reader.optInt(0)
                        if (minutes <= 0) {
                            result = false
                            break
                        }
                        onlineTimes.add(minutes)
                    }
                    if (result) reader.endArray()
                }

            } catch (t: Throwable) {
                t.printStackTrace()
                result = false
            }

            try {
                reader.close()
            } catch (t: Throwable) {
                t.printStackTrace()
                result = false
            }

            if (result) {
                return
            }
        }

        onlineTimes.clear()

        context.deleteFile(FILENAME_ONLINE_TIMES)
    }

    /**
     * Queues a background write of the chosen parts. The clones are taken here on the caller's
     * thread, so later changes to the live lists cannot leak into a write in progress. A part
     * passed to SaveTask as null stays untouched on disk.
     */
    @Synchronized
    private fun save(
            context: Context,
            saveItems: Boolean = false,
            saveTimes: Boolean = false,
            saveOnlineTimes: Boolean = false) {
        executor.execute(SaveTask(context,
                if (saveItems) items.clone() else null,
                if (saveTimes) times.clone() else null,
                if (saveOnlineTimes) onlineTimes.clone() else null))
    }

    /**
     * Reminder type given to new items by updateItems. It is stored by its text in
     * PreferencesManager and falls back to a notification at the start when nothing is stored or
     * valueByText yields null.
     */
    var rememberType: RememberType
        get() = PreferencesManager.getRememberTimeUser()?.let { RememberType.valueByText(it) } ?: RememberType.RememberWithNotificationAtBegin
        set(type) {
            PreferencesManager.setRememberTimeUser(type.text)
        }

    fun isNotificationEnabled(context: Context): Boolean {
        initialize(context)
        return flags and FLAG_NOTIFICATION_ENABLED != 0
    }

    fun setNotificationEnabled(context: Context, enabled: Boolean) {

        initialize(context)

        // Kotlin binds the infix and more tightly than ==, so this reads ((flags and FLAG) == 0)
        // == enabled, which is true only when the request differs from the current state. For
        // example, with the flag clear (== 0 is true) and enabled true, the switch turns on; with
        // the flag clear and enabled false, nothing happens.
        if (flags and FLAG_NOTIFICATION_ENABLED == 0 == enabled) {

            flags = (flags and FLAG_NOTIFICATION_ENABLED.inv()) or if (enabled) FLAG_NOTIFICATION_ENABLED else 0

            // The key is removed rather than set to false, and initialize treats its absence as
            // disabled.
            getPreferences(context).let {
                val editor = it.edit()
                if (enabled) {
                    editor.putBoolean(PREFERENCES_NOTIFICATION_ENABLED, true)
                } else {
                    editor.remove(PREFERENCES_NOTIFICATION_ENABLED)
                }
                editor.apply()
            }

            // refresh arms or cancels the alarm to match the new switch; clearing stalls first
            // lets paused lookups run right away.
            clearStall(true)
            refresh(context, false)
            observable.notifyChanged()

            // if notifications are enabled by the user, check if permission is granted
            if (enabled && context is AbstractActivity) {
                checkForNotificationPermission(context)
            }
        }
    }

    /**
     * Checks if the notification permission is granted, if not, it will be requested.
     *
     * This is done by checking if the permission is granted and if not, requesting the permission.
     * If the permission is granted, the exact alarm permission will need to be checked.
     */
    fun checkForNotificationPermission(ctx: AbstractActivity) {

        if (Build.VERSION.SDK_INT >= 33) {

            logMe("checkForNotificationPermission, start on API 33+")

            val permitted = ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

            // After launching the request this returns, so the exact-alarm check runs on this path
            // only when the permission was already granted or the platform is below API 33.
            if (permitted.not()) {
                logMe("checkForNotificationPermission, no permission granted - launch permission request")
                ctx.requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                return
            } else {
                logMe("checkForNotificationPermission, permission already granted")
            }
        }

        logMe("checkForNotificationPermission, trigger checkScheduleExactAlarmPermission")

        checkScheduleExactAlarmPermission(ctx)
    }

    /**
     * Tests the times map, not items, so an id whose broadcast is not loaded yet counts as watched
     * even though getItem still returns null.
     */
    fun hasItem(broadcastId: Long): Boolean = times.indexOfKey(broadcastId) >= 0

    /**
     * True only when a non-negative offset is stored, that is, while an alert is still pending.
     */
    fun hasItemAlert(broadcastId: Long): Boolean {

        val times = this@WatchItemManager.times
        val index = times.indexOfKey(broadcastId)

        return index >= 0 && times.valueAt(index) >= 0
    }

    /**
     * The stored minutes are mapped back through RememberType.valueByMinutes. valueIfNotFound
     * covers both an unknown id and minutes that map to no type.
     */
    fun getRememberType(context: Context, broadcastId: Long, valueIfNotFound: RememberType = RememberType.DontRemember): RememberType {
        initialize(context)

        val times = this@WatchItemManager.times
        val index = times.indexOfKey(broadcastId)

        return if (index < 0) valueIfNotFound
        else RememberType.valueByMinutes(times.valueAt(index), valueIfNotFound)
    }

    /**
     * Ids in current item order; returns null rather than an empty array when nothing is watched.
     */
    fun idsToJSONArray(): JSONArray? {

        val items = this@WatchItemManager.items

        if (items.isNotEmpty()) {

            val array = JSONArray()

            for (i in items.indices) {
                array.put(items[i].id)
            }

            return array
        }

        return null
    }

    /**
     * Linear scan of the current array; -1 never matches.
     */
    fun getItem(broadcastId: Long): WatchItem? {

        if (broadcastId == -1L) {
            return null
        }

        for (item in items) {
            if (item.id == broadcastId) {
                return item
            }
        }

        return null
    }

    /**
     * Adds, changes or removes the watch entry for broadcast according to rememberType and reports
     * which of these happened. Every path that changes state saves, clears stalls, refreshes
     * alarms and notifies observers, in that order.
     */
    fun setWatchItem(context: Context, broadcast: Broadcast?, rememberType: RememberType?): ModificationResult {

        // handle invalid input
        logMe("setWatchItem by broadcast with id = ${broadcast?.id}")
        // An id of -1 marks a broadcast that cannot be stored.
        if (broadcast == null || rememberType == null || broadcast.id == -1L) {
            logMe("setWatchItem by broadcast failed")
            return ModificationResult.FAILURE
        }

        // setup
        initialize(context)

        val items = this@WatchItemManager.items
        val times = this@WatchItemManager.times

        logMe("setWatchItem by broadcast itemCount = ${items.size}, timeCount = ${times.size}")

        var index = times.indexOfKey(broadcast.id)
        var length = items.size

        // A missing times entry means the id is not watched yet. The limit counts times entries,
        // which include ids whose broadcast has not been loaded, so adding fails once
        // AppConfig.watchItemLimit entries exist.
        if (index < 0) {

            // no remember and no item found
            if (!rememberType.remember) {
                logMe("setWatchItem by broadcast return nothing not found nor remember")
                return ModificationResult.NOTHING
            }

            // limit exceeded
            if (times.size >= AppConfig.watchItemLimit) {
                logMe("setWatchItem by broadcast return limit reached")
                return ModificationResult.LIMIT_REACHED
            }

            // add new item
            val list = items.toMutableList()
            // A new sorted array is built and published instead of editing the current one;
            // sorting relies on WatchItem's natural order.
            list.add(WatchItem.fromBroadcast(broadcast))
            list.sort()

            // Both items and times change here, so both files are written below.
            this@WatchItemManager.items = list.toTypedArray()

            times.put(broadcast.id, rememberType.minutes)

            // save
            save(context, saveItems = true, saveTimes = true)
            clearStall(true)
            refresh(context, false)
            observable.notifyChanged()
            logMe("setWatchItem by broadcast return added newItemCount = ${this@WatchItemManager.items.size}, newTimesCount = ${times.size}")
            return ModificationResult.ADDED
        }

        // item found and to remember
        if (rememberType.remember) {

            // item found but minutes equal
            if (rememberType.minutes == times.valueAt(index)) {
                // The same offset is already stored, so nothing is saved and no refresh runs.
                logMe("setWatchItem by broadcast returns nothing already set")
                return ModificationResult.NOTHING
            }

            // change time
            times.put(broadcast.id, rememberType.minutes)

            // save
            save(context, saveTimes = true)
            // Only the offset changed, so only the times file was queued for writing.
            clearStall(true)
            refresh(context, false)
            observable.notifyChanged()
            logMe("setWatchItem by broadcast return changed with newItemCount = ${this@WatchItemManager.items.size}, newTimeCount = ${times.size}")
            return ModificationResult.CHANGED
        }

        // remove item and alert
        for (i in 0 until length) {

            // A non-remembering type removes the entry. The item may be absent when only a time
            // was stored, and the time is removed in either case.
            if (broadcast.id == items[i].id) {

                // A single-element array becomes the shared EMPTY instance.
                val newItems = when (items.size) {
                    1 -> WatchItem.EMPTY
                    else -> items.toMutableList().let {
                        it.removeAt(i)
                        it.toTypedArray()
                    }
                }

                this@WatchItemManager.items = newItems
                break
            }
        }

        // remove time
        times.removeAt(index)

        // save and clean up
        save(context, saveItems = true, saveTimes = true)
        clearStall(true)
        refresh(context, false)
        observable.notifyChanged()

        logMe("setWatchItem by broadcast return removed with newItemCount = ${this@WatchItemManager.items.size}, newTimeCount = ${this@WatchItemManager.times.size}")
        return ModificationResult.REMOVED
    }

    /**
     * Same outcomes as the Broadcast variant, for callers that only know the id. The broadcast
     * detail data for the id is obtained up front; when it already carries a broadcast, adding is
     * handed to the Broadcast variant so that an item is stored too.
     */
    fun setWatchItem(context: Context, broadcastId: Long, streamChannelId: Int, rememberType: RememberType?): ModificationResult {

        // handle invalid input
        logMe("setWatchItem by broadcastId with id = $broadcastId")
        if (broadcastId == -1L || rememberType == null) {
            logMe("setWatchItem by broadcastId returns failure")
            return ModificationResult.FAILURE
        }

        // setup
        initialize(context)

        val items = this@WatchItemManager.items
        val times = this@WatchItemManager.times

        logMe("setWatchItem by broadcastId itemCount = ${items.size}, timesCount = ${times.size}")

        var index = times.indexOfKey(broadcastId)
        var length = items.size
        // BroadcastData.obtain may return null; its broadcast is read only on the add path.
        val broadcastData = BroadcastData.obtain(BroadcastData.TYPE_BROADCAST_DETAIL, 0, false, false, IntArray(0), 0, broadcastId, null, streamChannelId, -1, false, 0, null, null, null, null, LongArray(0), 0, 0, 0)

        if (index < 0) {

            // no remember and no item found
            if (!rememberType.remember) {
                logMe("setWatchItem by broadcastId returns nothing not found nor remember")
                return ModificationResult.NOTHING
            }

            // limit exceeded
            if (times.size >= AppConfig.watchItemLimit) {
                logMe("setWatchItem by broadcastId returns limit reached")
                return ModificationResult.LIMIT_REACHED
            }

            // remember with valid item
            val broadcast = broadcastData?.outBroadcast

            // Delegating here keeps the limit and sorting rules in one place.
            if (broadcast != null) {

                logMe("setWatchItem by broadcastId delegate itemCount = ${items.size}, timesCount = ${times.size}")
                return setWatchItem(context, broadcast, rememberType)
            }

            // remember without valid item
            times.put(broadcastId, rememberType.minutes)

            // save
            save(context, saveTimes = true)
            // Without broadcast data only the offset is stored. refresh then finds a time without
            // an item and enqueues a lookup to load it.
            clearStall(true)
            refresh(context, false)
            observable.notifyChanged()
            logMe("setWatchItem by broadcastId returns added newItemCount=${this@WatchItemManager.items.size}, newTimesCount=${times.size}")
            return ModificationResult.ADDED
        }

        // item found and reminder set
        if (rememberType.remember) {

            // item found but minutes equal
            if (times.valueAt(index) == rememberType.minutes) {
                logMe("setWatchItem by broadcastId returns nothing already set")
                return ModificationResult.NOTHING
            }

            times.put(broadcastId, rememberType.minutes)

            // save
            save(context, saveTimes = true)
            clearStall(true)
            refresh(context, false)
            observable.notifyChanged()
            logMe("setWatchItem by broadcastId returns changed newItemCount=${this@WatchItemManager.items.size}, newTimesCount=${times.size}")
            return ModificationResult.CHANGED
        }

        // remove item and alert
        for (i in 0 until length) {

            if (broadcastId == items[i].id) {

                val newItems = if (items.size == 1) WatchItem.EMPTY else items.toMutableList().let {
                    it.removeAt(i)
                    it.toTypedArray()
                }

                this@WatchItemManager.items = newItems
                break
            }
        }

        // remove time
        times.removeAt(index)

        // save and clean up
        save(context, saveItems = true, saveTimes = true)
        clearStall(true)
        refresh(context, false)
        observable.notifyChanged()

        logMe("setWatchItem by broadcastId returns removed newItemCount=${this@WatchItemManager.items.size}, newTimesCount=${this@WatchItemManager.times.size}")
        return ModificationResult.REMOVED
    }

    /**
     * Replaces the list with newItems while keeping existing WatchItem objects. Each current item
     * found by id in newItems takes the new data through update and is put into that slot of
     * newItems, so its identity survives. A current item absent from newItems loses its times
     * entry, and every id in newItems without one gets the current rememberType's minutes.
     * newItems is sorted in place and becomes the published array, so the caller's array is
     * changed and must not be reused. Nothing is replaced or saved unless something changed.
     */
    fun updateItems(context: Context, newItems: Array<WatchItem>, forceRemember: Boolean = true) {

        // init
        initialize(context)

        val items = this@WatchItemManager.items
        val times = this@WatchItemManager.times
        var changed = false
        var changedTimes = false
        var j: Int

        // update needed items
        for (item in items) {

            // If no match is found, j ends at newItems.size, which triggers the removal below.
            j = 0

            while (j < newItems.size) {

                if (item.id == newItems[j].id) {
                    if (AbstractItemUpdate.UPDATE == item.update(newItems[j])) {
                        changed = true
                    }
                    newItems[j] = item
                    break
                }

                j++
            }

            // remove remember dependency
            if (j >= newItems.size) {
                times.delete(item.id)
                changed = true
                changedTimes = true
            }
        }

        // add new items
        val remember = rememberType

        // rememberType is read once above, so every new item gets the same minutes even if the
        // preference changes meanwhile.
        for (item in newItems) {

            if (times.indexOfKey(item.id) < 0) {
                times.put(item.id, remember.minutes)
                changed = true
                changedTimes = true
            }
        }

        if (changed) {
            newItems.sort()
            this@WatchItemManager.items = newItems
            save(context, saveItems = true, saveTimes = changedTimes)
            clearStall(true)
            refresh(context, false)
            observable.notifyChanged()
        }
    }

    /**
     * Have a look at the saved [Broadcast]s and remove items not in future. If there
     * are remember entries without items try to obtain the broadcast and add it if
     * found.
     *
     * @param context required context
     *
     * @return true when items or times have changed
     */
    fun refresh(context: Context, notify: Boolean): Boolean {

        // start
        logMe("refresh() start")
        initialize(context)

        // get current time, we use android time if we got no server time.
        val serverTime = HttpClient.getServerTimeInt()
        // Device clock in seconds, used only when no server time is known.
        val alarmTriggerTime = (System.currentTimeMillis() / 1_000L).toInt()

        val remoteNow = TextFormatHelper.formatDateTime(serverTime)
        val systemNow = TextFormatHelper.formatDateTime(alarmTriggerTime)

        logMe("refresh(), remoteNow = $remoteNow, systemNow = $systemNow")

        // Server time wins whenever it is positive; device time is the fallback. now and all item
        // times are in seconds.
        val now: Int = if (serverTime > 0 || alarmTriggerTime <= 0) serverTime else {
            logMe("refresh(), use systemTime as Fallback")
            alarmTriggerTime
        }

        // Without any time nothing can be judged, so the method returns false without touching
        // items or alarms.
        if (now <= 0) {
            logMe("refresh(), time missing")
            return false
        }

        // init variables
        var items = this@WatchItemManager.items
        var length = items.size
        val times = this@WatchItemManager.times
        val onlineTimes = this@WatchItemManager.onlineTimes
        var nextNotify = -1
        var changed = false
        var changedTimes = false
        // Offset from server time to device clock. It is added when the alarm is handed to
        // AlarmManager, which counts in device time. For example, server now 1000 and device 1010
        // give 10, so an alert due at server time 2000 fires at device second 2010.
        val systemTimeDiff = (System.currentTimeMillis() / 1_000).toInt() - now
        // items ending before this time are removed, at the latest 5.5 hours ago
        val removeEndedBefore = TimeUtil.alignRemoteDay(now).let { if (it > now - 19800) now - 19800 else it }
        // The cutoff above is the earlier of the aligned day start and now minus 19800 s. Items
        // that started more than an hour before now keep their entry, but any pending alert on
        // them is dropped below.
        val inPastAndStalled = now - 60 * 60
        // Snapshot of the switch; alarms are armed only when it is on.
        val notification = flags and FLAG_NOTIFICATION_ENABLED != 0

        // remove what can be removed and get next alarm time
        var i = 0
        var broadcastCount = 0
        // Removing an item shifts the tail down by one with arraycopy and does not advance i, so
        // the element moved into slot i is examined next. length tracks the live part, and slots
        // from length on are stale.
        while (i < length) {

            val item = items[i]

            // Still relevant: it ends after the cutoff.
            if (item.endTime > removeEndedBefore) {

                if (item.startTime > inPastAndStalled) {

                    // Started within the last hour: kept untouched, with no alert to consider.
                    if (item.startTime <= now) {
                        i++
                        continue
                    }

                    // check time
                    val minutes = times.get(item.id, -2)

                    // -2 means no times entry. Any negative stored value is a disabled alert,
                    // which keeps the item but is never armed.
                    if (minutes != -2) {

                        if (minutes >= 0) {

                            // alarm exists
                            (item.startTime - minutes * 60).let {
                                // The alert falls the offset in minutes before the start, and the
                                // earliest one still in the future becomes nextNotify. For
                                // example, a start at now+3600 with 15 minutes gives now+2700.
                                if (it > now && (nextNotify > it || nextNotify == -1)) {
                                    nextNotify = it
                                }
                            }
                        }

                        i++
                        continue
                    }

                    // hard alarm is missing, remove item
                    if (items === this@WatchItemManager.items) {
                        // A future item without a times entry is dropped from items only, so
                        // changedTimes stays false. The array is cloned once, before the first
                        // shift, so the published array, which other callers may hold, is not
                        // edited.
                        items = items.clone()
                    }

                    arraycopy(items, i + 1, items, i, length - i - 1)
                    length--

                    changed = true
                    continue
                }

                // data not valid anymore or not startable
                val index = times.indexOfKey(item.id)

                // Started over an hour ago but not yet past the cutoff. An item with no times
                // entry is dropped; one whose alert is still pending has it set to -1 so no late
                // alert fires, and the item stays.
                if (index < 0) {

                    // remove item
                    if (items === this@WatchItemManager.items) {
                        items = items.clone()
                    }

                    arraycopy(items, i + 1, items, i, length - i - 1)
                    length--

                    changed = true
                    continue
                }

                if (times.valueAt(index) < 0) {
                    i++
                    continue
                }

                times.putValueAt(index, -1)

            } else {

                // item is in past, remove this item
                if (items === this@WatchItemManager.items) {
                    // Ended before the cutoff: both the item and its time are removed.
                    items = items.clone()
                }

                arraycopy(items, i + 1, items, i, length - i - 1)
                times.delete(item.id)

                changed = true
                changedTimes = true
                length--
                continue
            }

            // Reached only after the putValueAt above, which changed a time.
            changedTimes = true
            i++
        } // while

        // item missing
        if (length < times.size) {

            // Fewer live items than times entries means at least one id has no item, for example
            // after the id-only setWatchItem or a lookup that failed. Each such id is looked up. A
            // broadcast already available is added at once, and at most one lookup is enqueued per
            // call.
            val size = times.size
            var enqueued = false

            i = 0
            while (i < size && !enqueued) {

                val id = times.keyAt(i)

                // no need to request if item is in local list
                var j = 0
                while (j < length) {
                    if (items[j].id == id) {
                        break
                    }
                    j++
                }

                if (j < length) {
                    i++
                    continue
                }

                // try to load broadcast
                val data = BroadcastData.obtain(BroadcastData.TYPE_BROADCAST_DETAIL, 0, false, false, IntArray(0), 0, id, null,
                        -1, -1, true, 0, null, null, null, null, LongArray(0),
                        0, 0, 0)

                // obtain may return null; that id is then skipped for this call.
                if (data != null) {

                    val outBroadcast = data.outBroadcast

                    // got broadcast, add to list
                    if (outBroadcast != null) {

                        val item = WatchItem.fromBroadcast(outBroadcast)

                        // When an earlier removal freed a slot past length, the new item reuses it
                        // in the array that was already cloned; otherwise a grown copy is made.
                        if (length == items.size) {
                            // expand if needed
                            items = items.toMutableList().let {
                                it.add(item)
                                it.toTypedArray()
                            }
                        } else {
                            items[length] = item
                        }
                        length++

                        broadcastCount++

                        changed = true

                        // Added already. It is enqueued for a full lookup only if it still needs
                        // one.
                        if (item.isFullLookedUp) {
                            i++
                            continue
                        }
                    }

                    // enqueue, only while no lookup is running and nothing is stalled
                    if (runningBroadcastData != null || stallUntil > 0) {
                        i++
                        continue
                    }
                    data.addListener(BroadcastDataListener(context))
                    // Marks the lookup as running; BroadcastDataListener frees the slot when it
                    // reports back.
                    runningBroadcastData = data
                    BroadcastFactory.enqueue(data)
                    enqueued = true
                } else {
                    i++
                } // if
            } // while
        } // if

        // full lookup needed
        if (runningBroadcastData == null && stallUntil <= 0) {

            // Runs only when nothing is running or stalled. The first item not yet fully looked up
            // either takes data already available or gets a single lookup enqueued.
            var enqueued = false

            i = 0
            while (i < length && !enqueued) {

                if (items[i].isFullLookedUp) {
                    i++
                    continue
                }

                val item = items[i]

                // try to load broadcast
                val data = BroadcastData.obtain(BroadcastData.TYPE_BROADCAST_DETAIL, 0, false, false, IntArray(0), 0, item.id, null,
                        -1, -1, true, 0, null, null, null, null, LongArray(0),
                        0, 0, 0)

                if (data != null) {

                    val outBroadcast = data.outBroadcast

                    // Data counts as complete only when outBroadcast's flags lack the 0x4000 bit;
                    // otherwise a lookup is enqueued for this item.
                    if (outBroadcast != null && outBroadcast.flags and 0x4000 == 0) {

                        // full look up done, update item
                        val value = item.update(WatchItem.fromBroadcast(outBroadcast))

                        // update changes the item object inside the array directly, so no copy is
                        // needed; only an UPDATE result counts as a change.
                        if (AbstractItemUpdate.FAILED != value) {
                            if (AbstractItemUpdate.UPDATE == value) {
                                changed = true
                            }
                        }

                        i++
                        continue
                    }

                    // enqueue
                    data.addListener(BroadcastDataListener(context))
                    runningBroadcastData = data
                    BroadcastFactory.enqueue(data)
                    enqueued = true
                } else {
                    i++
                }
            } // while
        }

        // online times update
        if (onlineTask == null && stallUntil <= 0 && flags and FLAG_USE_USE_ONLINE_TIMES != 0) {

            // Server sync of alert times, only while no online task runs, nothing is stalled and
            // the resource switch is on. Each branch that starts a task leaves this block, and the
            // task's completion calls refresh again for the next step.
            run onlineUpdate@{

                // check if token changed
                if (!TextUtils.equals(onlineTokenUsed, onlineToken)) {

                    // first clear on server
                    if (onlineTimes.size > 0 && !onlineTokenUsed.isNullOrBlank()) {
                        // With times still registered under the old token, the server list is
                        // cleared first, and OnlineTimeClearTask.onRun adopts the new token.
                        // Without such times, the new token is adopted directly below.
                        try {
                            val task = OnlineTimeClearTask(context)
                            onlineTask = task
                            task.execute(3, Looper.myLooper(), context)
                            return@onlineUpdate
                        } catch (tr: Throwable) {
                            tr.printStackTrace()
                            // If starting the task fails, onlineTask is cleared and the code falls
                            // through to adopting the token locally.
                            onlineTask = null
                        }
                    }

                    // remember new token
                    if (!onlineToken.isNullOrBlank()) {
                        getPreferences(context).edit().putString(PREFERENCES_ONLINE_TOKEN_USED, onlineToken).apply()
                    } else {
                        getPreferences(context).edit().remove(PREFERENCES_ONLINE_TOKEN_USED).apply()
                    }

                    // clear list
                    onlineTimes.clear()
                    onlineTokenUsed = onlineToken
                }

                // still token available
                if (!onlineTokenUsed.isNullOrBlank()) {

                    // check for up to date list
                    var diffTimes: IntSet? = null
                    // Collects future alerts that the server has not confirmed. index holds the
                    // stored minutes here, and negative values (none or disabled) are skipped.
                    var index: Int

                    i = 0
                    while (i < length) {

                        if (items[i].startTime > now) {

                            index = times.get(items[i].id, -2)

                            if (index < 0) {
                                // alarm not set
                                i++
                                continue
                            }

                            // alarm exists
                            val alarmTime = items[i].startTime - index * 60

                            // Alerts that have already passed are not sent.
                            if (alarmTime > now && onlineTimes.has(alarmTime).not()) {
                                // alarm is missing
                                if (diffTimes == null) {
                                    diffTimes = IntSet()
                                }

                                diffTimes.add(alarmTime)
                            }
                        }

                        i++
                    }

                    // add missing times on server
                    if (diffTimes != null) {
                        try {
                            val task = OnlineTimeAddTask(context, diffTimes)
                            onlineTask = task
                            task.execute(3, Looper.myLooper(), context)
                            return@onlineUpdate
                        } catch (tr: Throwable) {
                            tr.printStackTrace()
                            onlineTask = null
                        }
                    }

                    // remove outdated times on server
                    if (onlineTimes.size > 0) {

                        // Confirmed times that no current alert produces are stale. diffTimes is
                        // non-null here only when starting the add task failed, and it is then
                        // reused as the working copy; otherwise a clone of onlineTimes is used.
                        val remove = diffTimes?.also { it.set(onlineTimes) } ?: onlineTimes.clone()

                        i = 0
                        while (i < length) {
                            index = times.get(items[i].id, -2)
                            if (index >= 0) {
                                remove.remove(items[i].startTime - index * 60)
                            }
                            i++
                        }

                        if (remove.size > 0) {

                            if (remove == onlineTimes) {

                                try {
                                    val task = OnlineTimeClearTask(context)
                                    onlineTask = task
                                    task.execute(3, Looper.myLooper(), context)
                                } catch (tr: Throwable) {
                                    tr.printStackTrace()
                                    onlineTask = null
                                }

                            } else {

                                try {
                                    val task = OnlineTimeRemoveTask(context, remove)
                                    onlineTask = task
                                    task.execute(3, Looper.myLooper(), context)
                                } catch (tr: Throwable) {
                                    tr.printStackTrace()
                                    onlineTask = null
                                }
                            } // if
                        } // if
                    } // if
                } // if
            }
        } // if

        // resort if changed
        if (broadcastCount > 0) {
            // Loaded items were appended at the end, so only the live part is resorted.
            Arrays.sort(items, 0, length)
        }

        var result = false

        // save
        if (changed || changedTimes) {

            if (changed) {

                // Stale slots past length are trimmed before the array is published.
                if (length != items.size) {

                    val list = mutableListOf<WatchItem>()

                    i = 0
                    while (i < length) {
                        list.add(items[i])
                        i++
                    }

                    items = list.toTypedArray()
                }

                this@WatchItemManager.items = items
            }

            // Written in the background; the return value tells callers that items or times
            // changed.
            save(context, saveItems = changed, saveTimes = changedTimes)

            if (notify) {
                observable.notifyChanged()
            }

            result = true
        }

        // big picture download
        if (flags and FLAG_USE_BIG_PICTURE_NOTIFICATION != 0 && onlineTask == null && stallUntil <= 0 && length > 0 && (bigPictureOnlineTaskStallUntil <= 0 || bigPictureOnlineTaskStallUntil < SystemClock.elapsedRealtime())) {

            // items with images needing download
            i = 0
            // Image downloads need the switch, no online task, no stall, and the one-minute
            // throttle on elapsedRealtime to have passed. One item that is fully looked up and has
            // an image URL is enough to start a task over the whole list.
            while (i < length) {

                if (items[i].isFullLookedUp && !items[i].imageUrl.isNullOrBlank()) {

                    bigPictureOnlineTaskStallUntil = SystemClock.elapsedRealtime() + DateUtils.MINUTE_IN_MILLIS

                    // Runs on the executor. Setting onlineTask also holds off server sync and
                    // further downloads until the task finishes.
                    executor.execute(BigPictureTask(context, items.clone()).also {
                        onlineTask = it
                    })

                    break
                }

                i++
            }
        }

        // prepare next alarm
        val a = TextFormatHelper.formatDateTime(nextNotify)
        val b = TextFormatHelper.formatDateTime(now)

        logMe("refresh(), nextNotify = $a, remoteTime = $b, notification enabled = $notification")
        // Only a future alert with notifications on is armed; otherwise any armed alarm is
        // cancelled below.
        if (nextNotify > now && notification) {

            // is next alarm different from previous one?
            if (alarmNotificationTime != nextNotify) {

                // Re-arming is skipped when the same moment is already armed, so repeated refresh
                // calls do not churn the alarm.
                var manager: IAlarmManagerCompat? = null

                // cancel old alarm
                if (alarmNotificationTime > 0) {

                    // Matches the alarm armed earlier; extras do not take part in PendingIntent
                    // matching, so the missing "time" extra does not matter.
                    PendingIntent.getBroadcast(context, 0, Intent(context, AlarmReceiver::class.java), PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                            ?.also { pi ->

                                manager = AlarmManagerCompat.newInstance(context, flags and FLAG_USE_ALARM_CLOCK != 0).also {
                                    try {
                                        it.cancel(pi)
                                    } catch (tr: Throwable) {
                                        tr.printStackTrace()
                                    }
                                }
                            }

                    // reset for now, will set later
                    alarmNotificationTime = 0
                }

                // schedule new alarm
                val intent = Intent(context, AlarmReceiver::class.java).putExtra("time", nextNotify)
                // FLAG_CANCEL_CURRENT drops any pending intent with request code 0, so the new
                // "time" extra is the one delivered.
                val alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                // Activity intent handed to the alarm manager wrapper along with the alarm; it
                // carries no item.
                val showIntent = PendingIntent.getActivity(context, -1, createDetailIntent(context, null), PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

                if (alarmIntent != null) {
                    val alarmManager = manager ?: AlarmManagerCompat.newInstance(context, flags and FLAG_USE_ALARM_CLOCK != 0)
                    try {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, (nextNotify + systemTimeDiff.toLong()) * 1_000L, alarmIntent, showIntent)
                        // Recorded only after set succeeds, so a failure leaves the previous state
                        // and a later refresh tries again.
                        alarmNotificationTime = nextNotify
                    } catch (tr: Throwable) {
                        tr.printStackTrace()
                    } // try
                } // if
            } // if

        } else if (alarmNotificationTime > 0) {

            // no next alarm, remove current one
            PendingIntent.getBroadcast(context, 0, Intent(context, AlarmReceiver::class.java), PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)?.let {
                AlarmManagerCompat.newInstance(context, flags and FLAG_USE_ALARM_CLOCK != 0).cancel(it)
            }

            // reset
            alarmNotificationTime = 0
        }

        // update service if pre oreo
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Below Android O, WatchItemService runs while an alarm is armed and is stopped
            // otherwise.
            if (alarmNotificationTime > 0) {
                context.startService(Intent(context, WatchItemService::class.java))
            } else {
                context.stopService(Intent(context, WatchItemService::class.java))
            }
        } // if

        // done
        return result
    }

    /**
     * Creates the reminder channel on Android O and later. Lights are enabled only when color has
     * bits above the low 24, meaning a non-zero alpha: 0xFF00FF00 turns them on, while 0x0000FF00
     * does not.
     */
    fun prepareNotificationChannel(context: Context, color: Int) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        try {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val channel = NotificationChannel(context.getString(R.string.push_notification_channel_id), "Erinnerungen", NotificationManager.IMPORTANCE_HIGH)
            if (color and 0xffffff.inv() != 0) {
                channel.enableLights(true)
                channel.lightColor = color
            }

            channel.enableVibration(true)
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

            manager.createNotificationChannel(channel)
        } catch (tr: Throwable) {
            tr.printStackTrace()
        } // try
    }

    /**
     * Posts a notification for each item whose alert is due at or before targetTime, in the same
     * seconds as startTime, and marks those alerts as shown. It then drops confirmed server times
     * that have passed, saves, and refreshes again to arm the next alarm.
     */
    fun showNotifications(context: Context, targetTime: Int) {

        // start
        logMe("showNotifications() called with: context = $context, targetTime = $targetTime")
        initialize(context)

        if (flags and FLAG_NOTIFICATION_ENABLED == 0) {
            logMe("showNotifications(), notifications disabled")
            return
        }

        // Lifts the lookup stall but keeps the image download throttle.
        clearStall(false)
        // This first refresh also disables alerts for broadcasts that started over an hour ago, so
        // those are not shown below.
        var refreshed = refresh(context, false)

        // variables
        val onlineTimes = this@WatchItemManager.onlineTimes
        val times = this@WatchItemManager.times
        // Start of the current year in UTC, in seconds; the division removes the milliseconds left
        // in the calendar.
        val epoch = Calendar.getInstance(TimeZone.getTimeZone("UTC")).let {
            it[Calendar.MONTH] = 0
            it[Calendar.DAY_OF_MONTH] = 1
            it[Calendar.DAY_OF_YEAR] = 1
            it[Calendar.HOUR_OF_DAY] = 0
            it[Calendar.MINUTE] = 0
            it[Calendar.SECOND] = 0
            it.timeInMillis / 1_000L
        }
        // Seconds since the start of the year, shifted 16 bits left and incremented for each
        // notification, so items in one batch get distinct ids.
        var notificationId = (targetTime - epoch.toInt()) shl 16
        var show = false
        var nd: NotificationData? = null
        var changedOnlineTimes = false

        // show items
        val items = this@WatchItemManager.items

        for (i in items.indices) {
            val item = items[i]
            val index = times.indexOfKey(item.id)

            if (index < 0) {
                continue
            }

            val offset = times.valueAt(index)
            if (offset < 0) {
                continue
            }

            // Alerts still later than targetTime wait for a later alarm.
            if (item.startTime - offset * 60 > targetTime) {
                continue
            }

            // show
            times.putValueAt(index, -1)

            // Before this, the alert was set to -1 so it fires only once. A single
            // NotificationData serves the whole batch, so default downgrades learned on one
            // notification carry over to the next.
            if (nd == null) {
                nd = NotificationData(context.applicationContext)
            }

            // No bitmap is passed here.
            showNotification(nd, notificationId++, item, null, false)

            show = true
        }

        // remove passed online times
        if (onlineTimes.countLessOrEqual(targetTime) > 0) {
            // Drops values at index 0 as long as they are at or before targetTime.
            while (onlineTimes.size > 0 && onlineTimes.get(0) <= targetTime) {
                onlineTimes.remove(onlineTimes.get(0))
            }
            changedOnlineTimes = true
        }

        // save and reset stall
        if (show || changedOnlineTimes) {
            save(context, saveTimes = show, saveOnlineTimes = changedOnlineTimes)
            clearStall(true)
            // The second refresh sees the shown alerts as -1 and arms the following one. Observers
            // hear about it if either refresh or any shown notification changed something.
            refreshed = refresh(context, false) || refreshed || show
        }

        if (refreshed) {
            observable.notifyChanged()
        }
    }

    /**
     * Builds one reminder and posts it, retrying with fewer defaults when posting fails. The
     * content intent carries the item's data URI, which keeps each item's PendingIntent distinct,
     * since extras alone would not.
     */
    private fun showNotification(nd: NotificationData, notificationId: Int, item: WatchItem, bigPicture: Bitmap?, ignoreBigPicture: Boolean) {

        val builder = NotificationCompat.Builder(nd.context, nd.context.getString(R.string.push_notification_channel_id))
                .setSmallIcon(R.drawable.ic_gcm)
                .setTicker("Programm-Erinnerung")
                .setOnlyAlertOnce(true)
                .setColor(ContextCompat.getColor(nd.context, R.color.notificationBackgroundColor))
                .setContentIntent(PendingIntent.getActivity(nd.context, -1, createDetailIntent(nd.context, item), PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE))
                .setContentTitle(item.name)
                .setContentText(("${Broadcast.getNormalizedTimeString(item.startTime)} Uhr - ${item.channelName}"))
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setAutoCancel(true)
                .setDefaults(0)

        var rebuild = false

        // useBigStyle starts from the resource switch and is turned off for the rest of the batch
        // once a big-picture post fails.
        if (nd.useBigStyle) {

            if (bigPicture == null && !ignoreBigPicture) {

                val url = item.imageUrl

                if (!url.isNullOrBlank()) {

                    run bigPictureFile@{

                        if (nd.useBigPictureDir) {

                            val lastSlash = url.lastIndexOf('/')

                            if (lastSlash >= 0 && lastSlash + 1 != url.length) {

                                if (nd.bigPictureDir == null) {
                                    try {
                                        nd.bigPictureDir = File(FileManager.instance!!.root!!.parentFile, "bigPicture")
                                    } catch (t: Throwable) {
                                        nd.useBigPictureDir = false
                                        return@bigPictureFile
                                    }
                                }

                                File(nd.bigPictureDir, url.substring(lastSlash + 1))
                            }
                        }
                    }

                    TODO("Replace picasso with coil loading")
                }

            } else if (bigPicture != null) {

                logMe("got bitmap for notification")

                // With a bitmap, the big picture uses the same time and channel line as its
                // summary, plus the larger icon when that resource switch is on.
                val style = NotificationCompat.BigPictureStyle()
                        .bigPicture(bigPicture)
                        .setSummaryText(("${Broadcast.getNormalizedTimeString(item.startTime)} Uhr - ${item.channelName}"))

                if (flags and FLAG_USE_LARGER_ICON_BIG_PICTURE_NOTIFICATION != 0) {
                    try {
                        val smallImage = GraphicUtils.createBitmapFromDrawableForBigPictureIcon(nd.context, ContextCompat.getDrawable(nd.context, R.drawable.ic_gcm_big_picture))
                        if (smallImage != null) {
                            style.bigLargeIcon(smallImage)
                        }
                    } catch (t: Throwable) {
                        t.printStackTrace()
                    }
                }

                builder.setStyle(style)
                rebuild = true
            }
        }

        // build and show
        if (nd.manager == null) {
            // The manager is created once per batch and reused.
            nd.manager = NotificationManagerCompat.from(nd.context)
        }

        // The starting defaults come from the batch: -1 (all defaults) before Android O, 0 from O
        // on, or whatever worked for the previous notification.
        var force = nd.defaults
        var oldForce = 0

        while (true) {
            try {
                nd.manager!!.notify(notificationId, builder.setDefaults(force).build())
            } catch (tr: Throwable) {
                tr.printStackTrace()
                // Each failure drops one default and retries, in the order lights, vibration,
                // sound, then none. Starting from -1 this gives -5, -7, -8 and finally 0, because
                // -8 has none of the three bits.
                if (force != 0) {
                    if (force and Notification.DEFAULT_LIGHTS != 0) {
                        force = force and Notification.DEFAULT_LIGHTS.inv()
                    } else if (force and Notification.DEFAULT_VIBRATE != 0) {
                        force = force and Notification.DEFAULT_VIBRATE.inv()
                    } else if (force and Notification.DEFAULT_SOUND != 0) {
                        force = force and Notification.DEFAULT_SOUND.inv()
                    } else {
                        force = 0
                    }
                    continue
                }

                // When posting fails even with no defaults and a big picture style was set, the
                // style is removed, the defaults are reset and big style is switched off for the
                // batch. Otherwise the post is given up.
                if (rebuild && !ignoreBigPicture) {
                    rebuild = false
                    force = nd.defaults
                    builder.setStyle(null)
                    nd.useBigStyle = false
                    continue
                }

                // Remembered so the next notification in the batch starts from a value that
                // worked; after a total failure it stays 0.
                oldForce = force
            }

            break
        }//while

        nd.defaults = oldForce
    }

    /**
     * Ends the lookup stall and, with all, the image throttle as well. The pending unstall message
     * is removed so it cannot later refresh for a stall that is already lifted.
     */
    private fun clearStall(all: Boolean) {

        if (stallUntil > 0 || all && bigPictureOnlineTaskStallUntil > 0) {

            stallUntil = 0

            if (all) {
                bigPictureOnlineTaskStallUntil = 0
            }

            handler.removeMessages(MSG_REFRESH_UNSTALL)
        }
    }

    /**
     * Starts a stall unless one is already running. New lookups and online tasks then wait until
     * the message two minutes later clears it and refreshes with observers notified. The message
     * holds the application context, so no activity is kept alive by it.
     */
    private fun updateStall(context: Context) {

        if (stallUntil <= 0) {

            stallUntil = SystemClock.elapsedRealtime() + 30_000L

            handler.removeMessages(MSG_REFRESH_UNSTALL)
            handler.sendMessageDelayed(Message.obtain(handler, MSG_REFRESH_UNSTALL, context.applicationContext), 2 * DateUtils.MINUTE_IN_MILLIS)
        }
    }

    /**
     * Blank tokens count as none. A change only updates onlineToken; refresh then moves the server
     * list, clearing it under the old token before the new one is stored.
     */
    fun updateFIIdToken(context: Context, token: String?) {

        var token = token

        if (token.isNullOrBlank()) {
            token = null
        }

        if (!TextUtils.equals(onlineToken, token)) {
            logMe("seen new token")
            onlineToken = token
            refresh(context, true)
        }
    }

    /**
     * Builds "<package>://alarm/<id>"; for id 42 the path is "42".
     */
    fun createDetailUri(context: Context, id: Long): Uri {
        return Uri.Builder()
                .scheme(context.packageName)
                .authority("alarm")
                .path(id.toString())
                .build()
    }

    /**
     * Intent for the alarm action, limited to this package. With an item, the data URI carries its
     * id, which keeps the PendingIntents of different items apart; without one, the data is the
     * bare "<package>://alarm" URI.
     */
    private fun createDetailIntent(context: Context, item: WatchItem?): Intent {

        val intent = Intent("${context.packageName}.action.ALARM_BROADCAST")

        when {
            item != null -> {
                intent.setData(createDetailUri(context, item.id))
                        .putExtra("alarmBroadcastId", item.id)
                        .putExtra("alarmBroadcastTime", item.startTime)
            }

            else -> {
                intent.data = Uri.Builder()
                        .scheme(context.packageName)
                        .authority("alarm")
                        .build()
            }
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("_startedByAlarm", true)
                .setPackage(context.packageName)

        return intent
    }

    fun getUserWatchItemById(id: Long): WatchItem? {
        return WatchItem.findItem(id, items)
    }

    fun isUserItemWatchingById(id: Long): Boolean {
        return getUserWatchItemById(id) != null
    }

    /**
     * Offers a dialog that opens the system exact-alarm settings when notifications may be posted
     * but exact alarms may not. It falls back to ContextProvider.context when that is an Activity,
     * and does nothing otherwise. The stored count is checked against 3 and raised after each
     * showing, so at count 2 the dialog appears once more and never again.
     */
    fun checkScheduleExactAlarmPermission(context: Activity? = null) {

        val activity = context ?: ContextProvider.context as? Activity ?: return

        logMe("checkScheduleExactAlarmPermission, start")

        // Check if the POST_NOTIFICATIONS permission is granted or not needed
        val postNotificationsAllowed: Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

        // Check if the SCHEDULE_EXACT_ALARM permission is granted or not needed
        val alarmAllowed: Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // canScheduleExactAlarms exists from API 31; below it, exact alarms need no grant.
            val manager: AlarmManager = ContextCompat.getSystemService(activity, AlarmManager::class.java)!!
            manager.canScheduleExactAlarms()
        } else {
            true
        }

        // Check how often the dialog has been shown
        val dialogShowCount = PreferencesManager.getScheduleExactAlarmShowCount()

        logMe("checkScheduleExactAlarmPermission, postNotificationsAllowed = $postNotificationsAllowed")
        logMe("checkScheduleExactAlarmPermission, alarmAllowed = $alarmAllowed")
        logMe("checkScheduleExactAlarmPermission, dialogShowCount = $dialogShowCount")

        // If the POST_NOTIFICATIONS permission is granted, but the SCHEDULE_EXACT_ALARM permission is not granted,
        // then show the user a dialog to ask them to grant the permission
        if (postNotificationsAllowed && !alarmAllowed && dialogShowCount < 3) {

            logMe("checkScheduleExactAlarmPermission, show permission schedule exact alarm dialog")

            // Create a dialog to show the user (AlertDialog)
            val builder = AlertDialog.Builder(ContextThemeWrapper(activity, R.style.BaseTheme_AlertDialog2))

            builder.setPositiveButton(activity.getString(R.string.permission_schedule_exact_alarm_btn_yes)) { dialog, _ ->
                dialog.dismiss()

                // Open the system settings to allow the user to grant the SCHEDULE_EXACT_ALARM permission
                val intent = Intent()
                // The system action for the exact-alarm settings screen; the package: URI points
                // it at this app.
                intent.action = "android.settings.REQUEST_SCHEDULE_EXACT_ALARM"
                intent.data = Uri.parse("package:${activity.packageName}")

                activity.startActivity(intent)
            }

            builder.setNegativeButton(activity.getString(R.string.permission_schedule_exact_alarm_btn_no), null)

            builder.setMessage(Html.fromHtml(activity.getString(R.string.permission_schedule_exact_alarm_message), Html.FROM_HTML_MODE_LEGACY))
            builder.setTitle(activity.getString(R.string.permission_schedule_exact_alarm_title))

            builder.show()

            PreferencesManager.setScheduleExactAlarmShowCount(dialogShowCount + 1)
        }
    }

    /**
     * Prints only when Log.isLoggable allows DEBUG for this tag. Android's default level is INFO,
     * so nothing is printed unless the level is lowered on the device.
     */
    fun logMe(msg: String) {
        if (android.util.Log.isLoggable("Pit_WATCH_ITEM_MANAGER", android.util.Log.DEBUG)) {
            android.util.Log.println(android.util.Log.DEBUG, "Pit_WATCH_ITEM_MANAGER", msg)
        }
    }

    /**
     * Receives the result of the lookup that refresh started. Each callback acts only for
     * runningBroadcastData and then frees that slot, so refresh can enqueue the next lookup. Only
     * the application context is kept, because the listener can outlive the caller.
     */
    private class BroadcastDataListener(context: Context) : IBroadcastDataListener {

        private val context: Context = context.applicationContext

        /**
         * A failed or cancelled lookup pauses further lookups and online tasks for about two
         * minutes instead of retrying at once.
         */
        override fun onBroadcastDataFailed(broadcastData: BroadcastData, msg: String?, state: Int) {
            // stall for now
            if (broadcastData === runningBroadcastData) {
                updateStall(context)
                runningBroadcastData = null
            }
        }

        override fun onBroadcastDataCancelled(broadcastData: BroadcastData) {

            if (broadcastData === runningBroadcastData) {
                updateStall(context)
                runningBroadcastData = null
            }
        }

        /**
         * On a result, the matching item is updated from the broadcast; when no broadcast came
         * back, both the item and its time are removed. After saving whatever changed, stalls are
         * cleared and refresh runs, which may enqueue the next lookup, and observers hear about
         * any change.
         */
        override fun onBroadcastDataDone(broadcastData: BroadcastData) {

            // update item and notify if something important has changed
            if (broadcastData === runningBroadcastData) {

                // still interesting
                var index: Int
                val items = WatchItemManager.items
                val times = WatchItemManager.times
                var found = false
                var changed = false
                var changedTimes = false
                val outBroadcast = broadcastData.outBroadcast

                // got one?
                if (outBroadcast != null) {

                    // try to find item to update
                    index = 0
                    while (index < items.size) {

                        if (items[index].id == broadcastData.inBroadcastId) {
                            found = true
                            if (AbstractItemUpdate.UPDATE == items[index].update(WatchItem.fromBroadcast(outBroadcast))) {
                                changed = true
                            }
                        }

                        if (found) {
                            break
                        }

                        index++
                    }

                } else {

                    // try to find item to remove
                    index = 0
                    while (index < items.size) {

                        if (items[index].id == broadcastData.inBroadcastId) {
                            found = true
                            // A filtered new array is published rather than editing the current
                            // one.
                            WatchItemManager.items = items.filter { it.id != broadcastData.inBroadcastId }.toTypedArray()
                            changed = true
                        }

                        if (found) {
                            break
                        }

                        index++
                    }

                    // try to find time to remove
                    index = times.indexOfKey(broadcastData.inBroadcastId)

                    if (index >= 0) {
                        times.removeAt(index)
                        changedTimes = true
                    }
                }

                runningBroadcastData = null

                if (changed || changedTimes) {
                    save(context, saveItems = changed, saveTimes = changedTimes)
                }

                clearStall(true)

                val refreshed = refresh(context, false)

                if (changed || changedTimes || refreshed) {
                    observable.notifyChanged()
                }
            }
        }
    }

    /**
     * Runs on the main looper. Both messages expect a Context in obj and refresh with observers
     * notified; MSG_REFRESH_UNSTALL lifts the stalls first.
     */
    private class ForegroundHandlerCallback : Handler.Callback {

        override fun handleMessage(msg: Message): Boolean {

            when (msg.what) {

                MSG_REFRESH_UNSTALL -> {
                    clearStall(true)
                    refresh(msg.obj as Context, true)
                    return true
                }

                MSG_REFRESH -> {
                    refresh(msg.obj as Context, true)
                    return true
                }
            }

            return false
        }
    }

    /**
     * Writes the given snapshots on the executor thread. Each part goes to a .bak file first, and
     * only a fully written and closed file is moved over the real one, so a failure mid-write
     * leaves the previous file in place. An empty snapshot deletes the file, and a null part is
     * skipped.
     */
    private class SaveTask(private val context: Context, private val items: Array<WatchItem>? = null, private val times: LongSparseIntArray? = null, private val onlineTimes: IntSet? = null) : Runnable {

        override fun run() {

            if (items != null) {
                if (items.isEmpty()) {

                    // remove file
                    context.deleteFile(FILENAME_ITEMS)

                } else {

                    val fileBak = context.getFileStreamPath("$FILENAME_ITEMS.bak")
                    val file = context.getFileStreamPath(FILENAME_ITEMS)

                    val writer = try {
                        JsonStreamWriter(context.openFileOutput("$FILENAME_ITEMS.bak", Context.MODE_PRIVATE))
                    } catch (tr: Throwable) {
                        tr.printStackTrace()
                        context.deleteFile("$FILENAME_ITEMS.bak")
                        null
                    }

                    if (writer != null) {

                        var ok = false

                        try {
                            writer.beginArray()
                            for (item in items) {
                                item.write(writer)
                            }
                            writer.endArray()
                            ok = true
                        } catch (tr: Throwable) {
                            tr.printStackTrace()
                            try {
                                writer.close()
                            } catch (tr2: Throwable) {
                                tr2.printStackTrace()
                            }
                        }

                        if (ok) {
                            try {
                                writer.close()
                            } catch (tr: Throwable) {
                                tr.printStackTrace()
                                ok = false
                            }

                            if (ok) {
                                // Only reached when both the write and the close succeeded; in
                                // every other case the .bak file is deleted.
                                FileManager.move(fileBak, file, true)
                            } else {
                                context.deleteFile("$FILENAME_ITEMS.bak")
                            }
                        } else {
                            context.deleteFile("$FILENAME_ITEMS.bak")
                        }
                    }
                }
            }

            if (times != null) {
                if (times.isEmpty) {

                    // remove file
                    context.deleteFile(FILENAME_TIMES)

                } else {

                    val fileBak = context.getFileStreamPath("$FILENAME_TIMES.bak")
                    val file = context.getFileStreamPath(FILENAME_TIMES)

                    val writer = try {
                        JsonStreamWriter(context.openFileOutput("$FILENAME_TIMES.bak", Context.MODE_PRIVATE))
                    } catch (tr2: Throwable) {
                        tr2.printStackTrace()
                        context.deleteFile("$FILENAME_TIMES.bak")
                        null
                    }

                    if (writer != null) {

                        var ok = false

                        try {
                            writer.beginArray()
                            var i = 0
                            val l = times.size
                            while (i < l) {
                                // The flat id, minutes pairs that readTimes expects.
                                writer.value(times.keyAt(i)).value(times.valueAt(i))
                                i++
                            }
                            writer.endArray()
                            ok = true
                        } catch (tr: Throwable) {
                            tr.printStackTrace()
                            try {
                                writer.close()
                            } catch (tr2: Throwable) {
                                tr2.printStackTrace()
                            }
                        }

                        if (ok) {
                            try {
                                writer.close()
                            } catch (tr: Throwable) {
                                tr.printStackTrace()
                                ok = false
                            }

                            if (ok) {
                                FileManager.move(fileBak, file, true)
                            } else {
                                context.deleteFile("$FILENAME_TIMES.bak")
                            }
                        } else {
                            context.deleteFile("$FILENAME_TIMES.bak")
                        }
                    } // try
                } // if
            } // if

            if (onlineTimes != null) {
                if (onlineTimes.isEmpty()) {

                    // remove file
                    context.deleteFile(FILENAME_ONLINE_TIMES)

                } else {

                    val fileBak = context.getFileStreamPath("$FILENAME_ONLINE_TIMES.bak")
                    val file = context.getFileStreamPath(FILENAME_ONLINE_TIMES)

                    val writer = try {
                        JsonStreamWriter(context.openFileOutput("$FILENAME_ONLINE_TIMES.bak", Context.MODE_PRIVATE))
                    } catch (tr: Throwable) {
                        tr.printStackTrace()
                        context.deleteFile("$FILENAME_ONLINE_TIMES.bak")
                        return
                    }

                    var ok = false

                    try {
                        writer.beginArray()
                        var i = 0
                        val l = onlineTimes.size
                        while (i < l) {
                            writer.value(onlineTimes.get(i))
                            i++
                        }
                        writer.endArray()
                        ok = true
                    } catch (tr: Throwable) {
                        tr.printStackTrace()
                        try {
                            writer.close()
                        } catch (tr2: Throwable) {
                            tr2.printStackTrace()
                        }
                    }

                    if (ok) {
                        try {
                            writer.close()
                        } catch (tr: Throwable) {
                            tr.printStackTrace()
                            ok = false
                        }

                        if (ok) {
                            FileManager.move(fileBak, file, true)
                        } else {
                            context.deleteFile("$FILENAME_ONLINE_TIMES.bak")
                        }
                    } else {
                        context.deleteFile("$FILENAME_ONLINE_TIMES.bak")
                    }
                } // try
            } // if
        }
    }

    /**
     * Base class for the server sync and image tasks. Completion may arrive on any thread, so
     * onFailure and onFinish both route to run on the main thread.
     */
    private abstract class OnlineTask(context: Context) : HttpClientTask(), Runnable {

        /**
         * When false, a successful finish keeps the image throttle in place instead of clearing
         * every stall.
         */
        var clearAllStalls = true
        /**
         * Set by onProcess when no ok state was read, or by onFailure; run then stalls instead of
         * applying onRun.
         */
        protected var failure = false

        /**
         * A response counts as a success only if its top-level object has "state":"ok". Anything
         * else, including unreadable JSON, marks the task as failed.
         */
        override fun onProcess(inputStream: InputStream) {

            var reader: JsonReader? = null
            var found = false

            try {
                reader = JsonReader(inputStream)
                if (reader.optBeginObject()) {
                    while (reader.hasNext()) {
                        if ("state" == reader.nextName()) {
                            if ("ok" == reader.optString(null)) {
                                found = true
                                break
                            }
                        } else {
                            reader.skipValue()
                        }
                    }
                }
            } catch (tr: Throwable) {
                tr.printStackTrace()
            }

            try {
                reader?.close()
            } catch (tr: Throwable) {
                tr.printStackTrace()
            }

            if (!found) {
                failure = true
            }
        }

        override fun onFailure(errorCode: Int, suggestionCode: Int, exception: Throwable?) {
            super.onFailure(errorCode, suggestionCode, exception)

            failure = true

            // Posts itself to the main thread and finishes there.
            if (Looper.getMainLooper().thread != Thread.currentThread()) {
                handler.post(this)
                return
            }

            run()
        }

        override fun onFinish() {
            super.onFinish()

            if (Looper.getMainLooper().thread != Thread.currentThread()) {
                handler.post(this)
                return
            }

            run()
        }

        /**
         * Acts only while this task is still onlineTask, and clears it at once, so a second
         * completion call does nothing. A failure stalls; a success clears stalls and applies the
         * local change in onRun. In both cases refresh follows, which may start the next online
         * step.
         */
        override fun run() {

            if (onlineTask !== this) {
                return
            }

            onlineTask = null

            when {
                failure -> updateStall(context!!)
                else -> {
                    clearStall(clearAllStalls)
                    onRun()
                }
            }

            refresh(context!!, true)
        }

        protected open fun onRun() {}
    }

    /**
     * Downloads at most one missing image per run on the executor, then posts itself so it
     * finishes on the main thread through OnlineTask.run. When every image is present, it instead
     * deletes files in the bigPicture directory that no item references. Images are stored under
     * the part of the URL after its last slash.
     */
    private class BigPictureTask(context: Context, private val itemsToLoad: Array<WatchItem>) : OnlineTask(context) {

        override fun getUrl(): URL {
            return URL("")
        }

        override fun run() {

            // The posted second run finishes through OnlineTask.run.
            if (Looper.getMainLooper().thread == Thread.currentThread()) {
                super.run()
                return
            }

            // Without a FileManager root there is nothing to do. This posts itself with the
            // throttle kept, so onlineTask is released.
            val parent = FileManager.instance?.root?.parentFile ?: run {
                clearAllStalls = false
                handler.post(this)
                return
            }
            val dir = File(parent, "bigPicture")

            var file: File? = null

            dir.isDirectory

            var url: String?
            var lastSlash: Int

            for (item in itemsToLoad) {

                url = if (item.isFullLookedUp) item.imageUrl else null

                if (url != null) {

                    lastSlash = url.lastIndexOf('/')

                    // URLs that end in a slash have no file name and are skipped.
                    if (lastSlash >= 0 && lastSlash + 1 != url.length) {

                        file = File(dir, url.substring(lastSlash + 1))

                        if (!file.isFile) {

                            // is some other file good to key?
                            if (url == null) {

                                for (subItem in itemsToLoad) {

                                    val subUrl = if (subItem.isFullLookedUp) subItem.imageUrl else null

                                    if (subUrl != null) {

                                        lastSlash = subUrl.lastIndexOf('/')

                                        if (lastSlash >= 0 && lastSlash + 1 != subUrl.length) {
                                            file = File(dir, subUrl.substring(lastSlash + 1))
                                            url = subUrl
                                            break
                                        } // if
                                    } // if
                                } // for
                            } // if

                            if (url == null) {
                                // nothing we can download
                                clearAllStalls = false
                                handler.post(this)
                                return
                            }

                            // Once the download has run, an error state marks failure, which
                            // stalls further work, and keeps the throttle. In every case the task
                            // then posts itself and returns, so at most one image is fetched per
                            // run.
                            file?.let { target ->
                                val task = HttpClientFileDownloadTask(url, target)
                                task.execute(2, Looper.myLooper(), ContextProvider.anyContext)
                                if (task.state == HttpClientTask.STATE_ERROR) {
                                    failure = true
                                    clearAllStalls = false
                                } // if
                            } // let

                            // do next
                            handler.post(this)
                            return
                        } // if
                    } // if
                } // if
            } // for

            // find files to delete
            val fileList = dir.list()

            // Each referenced file name is struck from the listing by shifting the tail down;
            // whatever remains in the first fileCount entries is not referenced by any item.
            if (fileList != null && fileList.isNotEmpty()) {

                var fileCount = fileList.size
                var fileName: String
                var i: Int

                for (item in itemsToLoad) {

                    url = if (item.isFullLookedUp) item.imageUrl else null

                    if (url != null) {

                        lastSlash = url.lastIndexOf('/')

                        if (lastSlash >= 0 && lastSlash + 1 != url.length) {

                            fileName = url.substring(lastSlash + 1)
                            i = 0

                            while (i < fileCount) {

                                if (fileName == fileList[i]) {
                                    arraycopy(fileList, i + 1, fileList, i, fileCount - i - 1)
                                    fileCount--
                                    break
                                } // if

                                i++
                            } // while
                        } // if
                    } // if
                } // for

                // still files?
                if (fileCount > 0) {
                    for (j in 0 until fileCount) {
                        File(dir, fileList[j]).delete()
                    }
                } else {
                    // Nothing was deleted, so the throttle is kept and the next run waits a
                    // minute; after a deletion it is cleared.
                    clearAllStalls = false
                }
            }

            // do next
            handler.post(this)
        }
    }

    /**
     * Observers of list changes. They are called newest first while the list lock is held. Unlike
     * android.database.Observable, which throws on null or duplicate observers, registering and
     * unregistering here simply ignore them.
     */
    class WatchItemObservable : Observable<IWatchItemObserver>() {

        fun notifyChanged() {
            synchronized(mObservers) {
                var i = mObservers.size - 1
                while (i >= 0) {
                    mObservers[i].onWatchItemsChanged()
                    --i
                }
            }
        }

        override fun registerObserver(observer: IWatchItemObserver?) {
            synchronized(mObservers) {
                if (observer != null && !mObservers.contains(observer)) {
                    mObservers.add(observer)
                }
            }
        }

        override fun unregisterObserver(observer: IWatchItemObserver?) {
            synchronized(mObservers) {
                if (observer != null) {
                    mObservers.remove(observer)
                }
            }
        }
    }

    /**
     * Per-batch notification state: the starting defaults (-1 for all defaults before O, 0 from O
     * on), a lazily created manager, and whether big style and the picture directory may still be
     * used.
     */
    private class NotificationData(val context: Context) {

        var defaults = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 0 else -1
        var manager: NotificationManagerCompat? = null
        var bigPictureDir: File? = null
        var useBigStyle = flags and FLAG_USE_BIG_PICTURE_NOTIFICATION != 0
        var useBigPictureDir = useBigStyle
    }

    /**
     * Registers alert times with the server under onlineTokenUsed. params is a JSON object with
     * action "add", the token and the times, passed through Helper.putDataUrlChecksum. onlineTimes
     * is extended only in onRun, after the server answered ok, and is then saved.
     */
    private class OnlineTimeAddTask(context: Context, private val diffTimes: IntSet) : OnlineTask(context) {

        override fun getUrl(): URL {

            val json = JsonStringer()
                    .beginObject()
                    .name("action")
                    .value("add")
                    .name("token")
                    .value(onlineTokenUsed)
                    .name("times")
                    .beginArray()

            var i = diffTimes.size - 1
            while (i >= 0) {
                json.value(diffTimes.get(i))
                --i
            }

            json.endArray().endObject()

            return URL(Helper.putDataUrlChecksum((Uri.parse(onlineTimeBaseUrl).buildUpon()
                    .appendEncodedPath(onlineTimeUri)
                    .appendQueryParameter("params", json.toString())
                    .toString())))
        }

        override fun onRun() {
            var i = diffTimes.size - 1
            while (i >= 0) {
                onlineTimes.add(diffTimes.get(i))
                --i
            }

            save(context!!, saveOnlineTimes = true)
        }
    }

    /**
     * Clears the server list for onlineTokenUsed. onRun then empties the local list and records
     * the current token as used, storing it in or removing it from the preferences.
     */
    private class OnlineTimeClearTask(context: Context) : OnlineTask(context) {

        override fun getUrl(): URL {
            return URL(Helper.putDataUrlChecksum((Uri.parse(onlineTimeBaseUrl).buildUpon()
                    .appendEncodedPath(onlineTimeUri)
                    .appendQueryParameter("params", JsonStringer()
                            .beginObject()
                            .name("action")
                            .value("clear")
                            .name("token")
                            .value(onlineTokenUsed)
                            .endObject()
                            .toString())
                    .toString())))
        }

        override fun onRun() {

            onlineTimes.clear()
            onlineTokenUsed = onlineToken

            context?.let { ctx ->

                if (onlineToken.isNullOrEmpty()) {
                    getPreferences(ctx).edit().remove(PREFERENCES_ONLINE_TOKEN_USED).apply()
                    onlineTokenUsed = null
                } else {
                    getPreferences(ctx).edit().putString(PREFERENCES_ONLINE_TOKEN_USED, onlineToken).apply()
                    onlineTokenUsed = onlineToken
                }

                save(ctx, saveOnlineTimes = true)
            }
        }
    }

    /**
     * Same request as the add task with action "remove"; onRun removes the sent times locally only
     * after the server answered ok, then saves.
     */
    private class OnlineTimeRemoveTask(context: Context, private val diffTimes: IntSet) : OnlineTask(context) {

        override fun getUrl(): URL {

            val json = JsonStringer()
                    .beginObject()
                    .name("action")
                    .value("remove")
                    .name("token")
                    .value(onlineTokenUsed)
                    .name("times")
                    .beginArray()

            var i = diffTimes.size - 1
            while (i >= 0) {
                json.value(diffTimes.get(i))
                --i
            }

            json.endArray().endObject()

            return URL(Helper.putDataUrlChecksum((Uri.parse(onlineTimeBaseUrl).buildUpon()
                    .appendEncodedPath(onlineTimeUri)
                    .appendQueryParameter("params", json.toString())
                    .toString())))
        }

        override fun onRun() {

            var i = diffTimes.size - 1
            while (i >= 0) {
                onlineTimes.remove(diffTimes.get(i))
                --i
            }

            save(context!!, saveOnlineTimes = true)
        }
    }
}
