/*
 * Stores broadcasts, per-day fetch state and highlights in a local SQLite database behind a single
 * SQLiteOpenHelper instance. Callers must run getInstance(context) once first; every companion
 * function reaches the database through getInstance(), so calling one earlier throws
 * IllegalStateException. Writes bind a broadcast's fields to an INSERT OR IGNORE and, when a row
 * with that id already exists, fall back to an UPDATE by id, all inside one transaction. The full
 * broadcast is kept as JSON text and rebuilt with Broadcast.fromJsonString on reads, while the
 * extra columns exist only for filtering and ordering. The data_by_day table records for each day
 * and channel whether the stored data is sparse, and findBroadcastChannels and findHighlights
 * return that flag with the broadcasts.
 */
package de.evlator.tele.database

import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.text.TextUtils
import android.util.Log
import android.util.SparseArray
import de.evlator.tele.broadcast.Broadcast
import de.evlator.tele.broadcast.BroadcastChannel
import de.evlator.tele.util.TimeUtil
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Instances come only from getInstance(context), which passes the application context, so the
 * helper never keeps a shorter-lived context alive; the database file is named broadcast_database.
 */
class Database private constructor(context: Context?) : SQLiteOpenHelper(
    context, "broadcast_database",
    null,
    DATABASE_VERSION
) {

    companion object {

        private const val TAG = "Database"

        /**
         * Passed to SQLiteOpenHelper, which runs onCreate the first time the file is opened and
         * compares this number with the stored version on later opens.
         */
        private const val DATABASE_VERSION = 1

        //table : broadcasts table with all the broadcasts data in json format
        const val BROADCAST_TABLE = "`broadcast`"
        /**
         * Column names are wrapped in backticks so SQLite reads them as quoted identifiers; the
         * constants are pasted straight into the SQL strings below, and the highlight table reuses
         * the id, start time and JSON column names.
         */
        const val BROADCAST_KEY_DAY = "`broadcast_day`"
        const val BROADCAST_KEY_ID = "`broadcast_id`"
        const val BROADCAST_KEY_START_TIME = "`broadcast_start_time`"
        const val BROADCAST_KEY_END_TIME = "`broadcast_end_time`"
        const val BROADCAST_KEY_CHANNEL_ID = "`broadcast_channel_id`"
        const val BROADCAST_KEY_IS_PARTIAL = "`broadcast_is_partial`"
        const val BROADCAST_KEY_IS_HIGHLIGHT = "`broadcast_is_highlight`"
        /**
         * Holds broadcast.genres as a single integer; onCreate gives the column a default of -2.
         */
        const val BROADCAST_KEY_GENRES = "`broadcast_genre_id`"
        const val BROADCAST_KEY_JSON_DATA = "`broadcast_json_data`"
        /**
         * Index over channel id then day, matching the channel-and-day filter used by
         * findBroadcastChannels.
         */
        const val BROADCAST_TABLE_CHANNEL_ID_DAY_IDX = "`broadcast_table_channel_id_day_idx`"

        //table: data fetched by day and channelId and if state = sparse
        const val DATA_BY_DAY_TABLE = "`data_by_day`"
        /**
         * One row per day and channel id, with channel id -2 reserved for highlights; the sparse
         * column holds 1 for sparse and 0 for not sparse.
         */
        const val DATA_BY_DAY_KEY_DAY = "`data_by_day_day`"
        const val DATA_BY_DAY_KEY_CHANNEL_ID = "`data_by_day_channel_id`"
        const val DATA_BY_DAY_KEY_IS_SPARSE = "`data_by_day_is_sparse`"
        const val DATA_BY_DAY_TABLE_DAY_CHANNEL_ID_IDX = "`data_by_day_table_day_channel_id_idx`"

        //table: highlight with highlights broadcasts data in json format
        const val HIGHLIGHT_TABLE = "`highlight`"

        /**
         * Set once by getInstance(context) and then read by every companion function through
         * getInstance().
         */
        private var instance: Database? = null

        /**
         * Counts down from Long.MAX_VALUE and lives only in memory, so it starts again at
         * Long.MAX_VALUE whenever the process restarts.
         */
        private var unusedBroadcastId: Long = Long.MAX_VALUE

        /**
         * Fair lock around the read-and-decrement in getNextUnusedBroadcastId, so two threads
         * calling it at once never receive the same id.
         */
        private val reentrantLock = ReentrantLock(true)

        /**
         * Double-checked creation: the first check avoids the monitor once an instance exists, and
         * the second check inside synchronized stops two threads that both saw null from building
         * two helpers.
         */
        fun getInstance(context: Context): Database {
            return instance ?: synchronized(Database::class.java) {
                instance ?: Database(context.applicationContext).also { instance = it }
            }
        }

        /**
         * Context-free access for code that runs after initialisation; it never creates an
         * instance and throws IllegalStateException when getInstance(context) has not run yet.
         */
        fun getInstance(): Database {
            return instance
                ?: synchronized(Database::class.java) {
                    instance
                        ?: throw IllegalStateException("Missing database instance, need to call getInstance(context) first")
                }
        }

        /**
         * Drops all three tables, which removes their indexes too, then runs onCreate on the same
         * handle to rebuild the empty schema, so every stored broadcast, highlight and sparse
         * entry is lost.
         */
        fun hardReset() {
            val db = getInstance().writableDatabase
            db.execSQL("DROP TABLE IF EXISTS $BROADCAST_TABLE")
            db.execSQL("DROP TABLE IF EXISTS $DATA_BY_DAY_TABLE")
            db.execSQL("DROP TABLE IF EXISTS $HIGHLIGHT_TABLE")

            getInstance().onCreate(db)
        }

        /**
         * Peeks at the id getNextUnusedBroadcastId would return next, without reserving it.
         */
        fun getUnusedBroadcastId() : Long = unusedBroadcastId

        /**
         * Returns the current value and then decrements it under the lock: the first call gives
         * Long.MAX_VALUE, the second Long.MAX_VALUE - 1, and so on.
         */
        fun getNextUnusedBroadcastId(): Long = reentrantLock.withLock {
            val id = unusedBroadcastId
            unusedBroadcastId--
            id
        }

        //find all broadcasts with the given ids
        fun findBroadcastsById(ids: LongArray): List<Broadcast> {
            logMe("findBroadcasts() start -> ids = ${ids.contentToString()}")
            val broadcasts: MutableList<Broadcast> = mutableListOf()
            try {
                // An empty array returns an empty list without opening the database. Ids are
                // joined into an IN list, so [5, 7] becomes IN (5, 7); ids without a row are
                // simply absent, and the list follows cursor order rather than the order of ids.
                if (ids.isNotEmpty()) {
                    val db = getInstance().readableDatabase
                    db.rawQuery(
                        "SELECT $BROADCAST_KEY_JSON_DATA, $BROADCAST_KEY_IS_PARTIAL FROM $BROADCAST_TABLE " +
                            "WHERE $BROADCAST_KEY_ID IN (${TextUtils.join(", ", ids.toTypedArray())})", null
                    )
                        .use { res ->
                            if (res.count > 0) {
                                while (res.moveToNext()) {
                                    // Rows whose JSON fromJsonString cannot turn into a broadcast
                                    // (null result) are dropped; rows with blank JSON or channel
                                    // id -1 are only logged and still added.
                                    Broadcast.fromJsonString(res.getString(0))?.also {
                                        if (it.tmpJsonString.isNullOrBlank() || it.channelId == -1) {
                                            logMe("Error Missing data in broadcast json or channelId")
                                        }
                                        // The stored flag decides completeness: a column value of
                                        // 0 means full data and calls setFullData, any other value
                                        // leaves the parsed broadcast as it came from the JSON.
                                        if (0L == res.getLong(1)/*isPartial*/) it.setFullData()
                                        broadcasts.add(it)
                                    }
                                }
                                logMe("findBroadcasts() update -> broadcasts found = " + broadcasts.size)
                            }
                        }
                }
            } catch (e: SQLException) {
                // SQL errors are logged and the broadcasts collected so far are returned, so a
                // failure midway yields a shorter list instead of an exception.
                logMe("Error find broadcasts with ids = ${ids.contentToString()}, error = ${e.message}")
                e.printStackTrace()
            }
            return broadcasts
        }

        fun findBroadcastById(
            broadcastId : Long
        ) : Broadcast? {
            logMe("findBroadcast() start -> id = $broadcastId")
            // An id of -1 is treated as no broadcast and returns null without running a query.
            if(-1L == broadcastId) {
                logMe("findBroadcast() skip, invalid broadcastId = $broadcastId")
                return null
            }
            return try {
                val db = getInstance().readableDatabase
                db.rawQuery(
                    "SELECT $BROADCAST_KEY_JSON_DATA, $BROADCAST_KEY_IS_PARTIAL FROM $BROADCAST_TABLE " +
                            "WHERE $BROADCAST_KEY_ID =" + broadcastId, null
                )
                    .use { res ->
                        if (res.moveToNext()) {
                            // Only the first row is read, as the id is the table's primary key;
                            // null comes back when no row exists or when the JSON does not parse.
                            Broadcast.fromJsonString(res.getString(0))?.also {
                                if (it.tmpJsonString.isNullOrBlank() || it.channelId == -1) {
                                    logMe("Error Missing data in broadcast json or channelId")
                                }
                                logMe("findBroadcast() done -> id = $broadcastId")
                                // As in findBroadcastsById, an is_partial value of 0 marks the
                                // broadcast complete through setFullData.
                                if(0L == res.getLong(1)/*isPartial*/) it.setFullData()
                            }
                        } else null
                    }
            } catch (e: SQLException) {
                logMe("Error find broadcast with id = $broadcastId, error = ${e.message}")
                e.printStackTrace()
                // SQL errors are logged and give null, the same result a caller sees for a missing
                // row.
                null
            }
        }

        //add new broadcast or update existing one
        fun addBroadcast(broadcast: Broadcast){
            logMe("addBroadcast() start -> id = ${broadcast.id}, isPartial = ${broadcast.isPartial}")
            val jsonString = broadcast.tmpJsonString
            // A broadcast without JSON text or with channel id -1 is never written, since the JSON
            // column is NOT NULL and the channel id drives lookups by day.
            if (jsonString.isNullOrBlank() || broadcast.channelId == -1) {
                logMe("Error Missing data in broadcast json or channelId is invalid")
                return
            }

            val db = getInstance().writableDatabase
            // Non-exclusive transaction, so readers can continue while this write runs; it is
            // always closed in the finally block below.
            db.beginTransactionNonExclusive()

            val insertSt = db.compileStatement(
                "INSERT OR IGNORE INTO $BROADCAST_TABLE " +
                    "($BROADCAST_KEY_ID," +
                    "$BROADCAST_KEY_DAY," +
                    "$BROADCAST_KEY_CHANNEL_ID," +
                    "$BROADCAST_KEY_GENRES," +
                    "$BROADCAST_KEY_START_TIME," +
                    "$BROADCAST_KEY_END_TIME," +
                    "$BROADCAST_KEY_IS_PARTIAL," +
                    "$BROADCAST_KEY_IS_HIGHLIGHT," +
                    "$BROADCAST_KEY_JSON_DATA) VALUES (?,?,?,?,?,?,?,?,?)"
            )
            // Runs only when the insert was ignored because the id already exists; it overwrites
            // every column of that row, matched by id.
            val updateST = db.compileStatement(
                    "UPDATE $BROADCAST_TABLE SET " +
                "$BROADCAST_KEY_DAY =?, " +
                "$BROADCAST_KEY_CHANNEL_ID =?, " +
                "$BROADCAST_KEY_GENRES =?, " +
                "$BROADCAST_KEY_START_TIME =?, " +
                "$BROADCAST_KEY_END_TIME =?, " +
                "$BROADCAST_KEY_IS_PARTIAL =?, " +
                "$BROADCAST_KEY_IS_HIGHLIGHT =?, " +
                "$BROADCAST_KEY_JSON_DATA  =? WHERE " +
                "$BROADCAST_KEY_ID =?")

            try {
                insertSt.bindLong(1, broadcast.id)
                // The day column is derived from the start time through TimeUtil.alignRemoteDay,
                // and findBroadcastChannels later finds the row under that derived day.
                insertSt.bindLong(2, TimeUtil.alignRemoteDay(broadcast.time).toLong())
                insertSt.bindLong(3, broadcast.channelId.toLong())
                insertSt.bindLong(4, broadcast.genres.toLong())
                insertSt.bindLong(5, broadcast.time.toLong())
                insertSt.bindLong(6, broadcast.timeEnd.toLong())
                insertSt.bindLong(7, if (broadcast.isPartial) 1 else 0)
                insertSt.bindLong(8, if (broadcast.isHighlight) 1 else 0)
                insertSt.bindString(9, jsonString)
                // INSERT OR IGNORE makes executeInsert return -1 when a row with this id exists,
                // and the update then rewrites it. There is no partial check here, so a partial
                // broadcast replaces a stored full row.
                if (-1L == insertSt.executeInsert()) {
                    updateST.bindLong(1, TimeUtil.alignRemoteDay(broadcast.time).toLong())
                    updateST.bindLong(2, broadcast.channelId.toLong())
                    updateST.bindLong(3, broadcast.genres.toLong())
                    updateST.bindLong(4, broadcast.time.toLong())
                    updateST.bindLong(5, broadcast.timeEnd.toLong())
                    updateST.bindLong(6, if (broadcast.isPartial) 1 else 0)
                    updateST.bindLong(7, if (broadcast.isHighlight) 1 else 0)
                    updateST.bindString(8, jsonString)
                    updateST.bindLong(9, broadcast.id)
                    val rows = updateST.executeUpdateDelete()
                    // The id is the primary key, so more than one matching row cannot occur; zero
                    // rows means no row matched the id at update time. Both cases are only logged.
                    if (rows > 1) {
                        logMe("Error updating broadcast with id = ${broadcast.id}, updated $rows rows")
                    } else if (rows <= 0) {
                        logMe("Error updating broadcast with id = ${broadcast.id}, no row updated")
                    }
                }

                // Reached only when no SQLException was thrown; endTransaction then commits,
                // otherwise it rolls back and nothing is stored.
                db.setTransactionSuccessful()
            } catch (e: SQLException) {
                logMe("Error updating broadcast with id = ${broadcast.id}, error = ${e.message}")
                e.printStackTrace()
            } finally {
                db.endTransaction()
            }
            logMe("addBroadcast() done -> id = ${broadcast.id}, isPartial = ${broadcast.isPartial}")
        }

        //finds the broadcasts of the given channels for a day, with the sparse state of each channel
        fun findBroadcastChannels(day: Int, channelIds: IntArray): SparseArray<BroadcastChannel> {
            logMe("findBroadcastChannels() start -> day = $day, channels = ${channelIds.contentToString()}")
            val broadcastChannels: SparseArray<BroadcastChannel> = SparseArray()
            var db: SQLiteDatabase?
            try {
                db = getInstance().readableDatabase
                if (db != null) {
                    // Each channel costs two queries, one for its sparse flag and one for its
                    // broadcasts of the day. For the flag, a missing data_by_day row makes
                    // moveToNext false and isSparse true, a row holding 0 gives false, a row
                    // holding 1 gives true.
                    for (i in channelIds.indices) {
                        // sparse unless a stored entry says otherwise
                        val isSparse = !db.rawQuery("SELECT $DATA_BY_DAY_KEY_IS_SPARSE FROM $DATA_BY_DAY_TABLE WHERE " +
                                "$DATA_BY_DAY_KEY_DAY=$day AND $DATA_BY_DAY_KEY_CHANNEL_ID=${channelIds[i]}", null
                        ).use { res ->
                            res.moveToNext() && (0L == res.getLong(0)/*isSparse*/)
                        }

                        // Rows are ordered by start time ascending, so each channel's list comes
                        // back in broadcast order.
                        val broadcasts: MutableList<Broadcast> = mutableListOf()
                        db.rawQuery(
                                "SELECT $BROADCAST_KEY_JSON_DATA FROM $BROADCAST_TABLE WHERE $BROADCAST_KEY_DAY=$day " +
                                "AND $BROADCAST_KEY_CHANNEL_ID=${channelIds[i]} ORDER BY $BROADCAST_KEY_START_TIME ASC", null
                            )
                            .use { res ->
                                if (res.count > 0) {
                                    while (res.moveToNext()) {
                                        // Unparseable rows are dropped; rows with blank JSON or
                                        // channel id -1 are logged and kept. Only the JSON column
                                        // is read here, so setFullData is never called on these
                                        // broadcasts.
                                        Broadcast.fromJsonString(res.getString(0))?.also {
                                            if (it.tmpJsonString.isNullOrBlank() || it.channelId == -1) {
                                                logMe("Error Missing data in broadcast json or channelId")
                                            }
                                            broadcasts.add(it)
                                        }
                                    }

                                    // A channel gets an entry, keyed by its id, only when at least
                                    // one broadcast parsed, so a channel with a data_by_day row
                                    // but no broadcasts that day is absent from the result.
                                    if (broadcasts.isNotEmpty()) {
                                        broadcastChannels.put(
                                            channelIds[i], BroadcastChannel(channelIds[i], isSparse).also {
                                                it.broadcasts = broadcasts
                                            })
                                    }
                                    logMe("findBroadcastChannels() update -> broadcasts found = ${broadcasts.size}, day = $day, " +
                                            "channel = ${channelIds[i]}, sparse = $isSparse")
                                }
                            }
                    }
                }
            } catch (e: SQLException) {
                // An SQLException stops the loop, and the channels gathered before it are still
                // returned.
                logMe("Error open database")
                e.printStackTrace()
            }
            logMe("findBroadcastChannels() end -> day = $day, channels = ${channelIds.contentToString()}")
            return broadcastChannels
        }

        //add or update a broadcast channels for a day
        fun addBroadcastChannelForDay(broadcastChannel: BroadcastChannel, day: Int = -1): Boolean{
            logMe("addBroadcastChannel() start -> day = $day, channel = ${broadcastChannel.channelId}, broadcastCount = ${broadcastChannel.broadcasts.size}")
            // Starts true and turns false when any single broadcast throws or the transaction body
            // fails; skipped broadcasts do not change it.
            var success = true
            val db = getInstance().writableDatabase
            db.beginTransactionNonExclusive()

            // The three counters feed only the closing log line.
            var broadcastsAdded = 0
            var broadcastsUpdated = 0
            var broadcastsSkipped = 0

            val insertSt = db.compileStatement(
                "INSERT OR IGNORE INTO $BROADCAST_TABLE " +
                    "($BROADCAST_KEY_ID," +
                    "$BROADCAST_KEY_DAY," +
                    "$BROADCAST_KEY_CHANNEL_ID," +
                    "$BROADCAST_KEY_GENRES," +
                    "$BROADCAST_KEY_START_TIME," +
                    "$BROADCAST_KEY_END_TIME," +
                    "$BROADCAST_KEY_IS_PARTIAL," +
                    "$BROADCAST_KEY_IS_HIGHLIGHT," +
                    "$BROADCAST_KEY_JSON_DATA) VALUES (?,?,?,?,?,?,?,?,?)")
            val updateST = db.compileStatement(
                    "UPDATE $BROADCAST_TABLE SET " +
                "$BROADCAST_KEY_DAY =?, " +
                "$BROADCAST_KEY_CHANNEL_ID =?, " +
                "$BROADCAST_KEY_GENRES =?, " +
                "$BROADCAST_KEY_START_TIME =?, " +
                "$BROADCAST_KEY_END_TIME =?, " +
                "$BROADCAST_KEY_IS_PARTIAL =?, " +
                "$BROADCAST_KEY_IS_HIGHLIGHT =?, " +
                "$BROADCAST_KEY_JSON_DATA  =? WHERE " +
                "$BROADCAST_KEY_ID =?")

            try {
                // Each broadcast is handled on its own: a missing JSON or invalid channel skips
                // it, and a failure is caught below so the loop moves on.
                for(broadcast in broadcastChannel.broadcasts) {
                    val data = broadcast.tmpJsonString
                    if (data.isNullOrBlank() || broadcast.channelId == -1) {
                        logMe("Error Missing jsonString in broadcast data or channelId is invalid")
                        broadcastsSkipped++
                        continue
                    }
                    try {
                        // A partial broadcast is skipped when a stored row with this id already
                        // has is_partial 0, so partial data never overwrites full data. Example:
                        // stored row with 0 and incoming partial gives a skip; with no stored row
                        // moveToNext is false and the broadcast is written.
                        val shouldSkip = if(broadcast.isPartial) {
                            val isFullDataIn = db.rawQuery("SELECT $BROADCAST_KEY_IS_PARTIAL FROM $BROADCAST_TABLE " +
                                                                   "WHERE $BROADCAST_KEY_ID=${broadcast.id}", null).use { res ->
                                res.moveToNext() && (0L == res.getLong(0)/*isPartial*/)
                            }
                            isFullDataIn
                        } else { false }
                        if(shouldSkip) {
                            broadcastsSkipped++
                            logMe("addBroadcastChannel() run -> Skip adding broadcast with id = ${broadcast.id} and partial data, full data already available")
                        } else {
                            insertSt.bindLong(1, broadcast.id)
                            // A positive day argument overrides the derived day; the default -1,
                            // or 0, falls back to TimeUtil.alignRemoteDay of the broadcast's start
                            // time.
                            insertSt.bindLong(2, if (day > 0) day.toLong() else TimeUtil.alignRemoteDay(broadcast.time).toLong())
                            insertSt.bindLong(3, broadcast.channelId.toLong())
                            insertSt.bindLong(4, broadcast.genres.toLong())
                            insertSt.bindLong(5, broadcast.time.toLong())
                            insertSt.bindLong(6, broadcast.timeEnd.toLong())
                            insertSt.bindLong(7, if (broadcast.isPartial) 1 else 0)
                            insertSt.bindLong(8, if (broadcast.isHighlight) 1 else 0)
                            insertSt.bindString(9, data)
                            // -1 means the id already exists, so the update rewrites that row with
                            // the same day rule; otherwise a new row was added.
                            if (-1L == insertSt.executeInsert()) {
                                updateST.bindLong(1, if (day > 0) day.toLong() else TimeUtil.alignRemoteDay(broadcast.time).toLong())
                                updateST.bindLong(2, broadcast.channelId.toLong())
                                updateST.bindLong(3, broadcast.genres.toLong())
                                updateST.bindLong(4, broadcast.time.toLong())
                                updateST.bindLong(5, broadcast.timeEnd.toLong())
                                updateST.bindLong(6, if (broadcast.isPartial) 1 else 0)
                                updateST.bindLong(7, if (broadcast.isHighlight) 1 else 0)
                                updateST.bindString(8, data)
                                updateST.bindLong(9, broadcast.id)
                                val rows = updateST.executeUpdateDelete()
                                if (rows > 1) {
                                    logMe("Error updating broadcast with id = ${broadcast.id}, updated $rows rows")
                                } else if (rows > 0) {
                                    broadcastsUpdated++
                                } else {
                                    logMe("Error updating broadcast with id = ${broadcast.id}, no row updated")
                                }
                            } else {
                                broadcastsAdded++
                            }
                        }

                    } catch (e: Throwable) {
                        // Catching Throwable per broadcast keeps the transaction alive: the other
                        // broadcasts are still committed and only the returned flag turns false.
                        success = false
                        logMe("addBroadcastChannel() run -> Error on adding broadcast with id = ${broadcast.id} with ex = ${e.message}")
                        e.printStackTrace()
                    }
                }

                // Commits everything written in the loop, including rows written before and after
                // a failed broadcast.
                db.setTransactionSuccessful()
            } catch (e: SQLException) {
                success = false
                logMe("Error adding broadcastChannel for channelId = ${broadcastChannel.channelId}, error = ${e.message}")
                e.printStackTrace()
            } finally {
                db.endTransaction()
            }
            logMe("addBroadcastChannel() end -> day = $day, channel = ${broadcastChannel.channelId}, " +
                    "broadcastsAdded = $broadcastsAdded, broadcastsUpdated = $broadcastsUpdated, broadcastsSkipped = $broadcastsSkipped")
            return success
        }

        /**
         * Batch form of addBroadcastChannelForDay over many channels in one transaction, with the
         * same partial-skip and insert-or-update rules; here the day is always derived from each
         * broadcast's start time.
         */
        fun addBroadcastsChannels(array: Array<BroadcastChannel?>): Boolean {
            logMe("addBroadcastsChannels() start -> broadcastChannelCount = ${array.size}")
            var success = true
            val db = getInstance().writableDatabase
            db.beginTransactionNonExclusive()

            var broadcastsAdded = 0
            var broadcastsUpdated = 0
            var broadcastsSkipped = 0

            val insertSt = db.compileStatement(
                "INSERT OR IGNORE INTO $BROADCAST_TABLE " +
                    "($BROADCAST_KEY_ID," +
                    "$BROADCAST_KEY_DAY," +
                    "$BROADCAST_KEY_CHANNEL_ID," +
                    "$BROADCAST_KEY_GENRES," +
                    "$BROADCAST_KEY_START_TIME," +
                    "$BROADCAST_KEY_END_TIME," +
                    "$BROADCAST_KEY_IS_PARTIAL," +
                    "$BROADCAST_KEY_IS_HIGHLIGHT," +
                    "$BROADCAST_KEY_JSON_DATA) VALUES (?,?,?,?,?,?,?,?,?)")
            val updateST = db.compileStatement(
                    "UPDATE $BROADCAST_TABLE SET " +
                "$BROADCAST_KEY_DAY =?, " +
                "$BROADCAST_KEY_CHANNEL_ID =?, " +
                "$BROADCAST_KEY_GENRES =?, " +
                "$BROADCAST_KEY_START_TIME =?, " +
                "$BROADCAST_KEY_END_TIME =?, " +
                "$BROADCAST_KEY_IS_PARTIAL =?, " +
                "$BROADCAST_KEY_IS_HIGHLIGHT =?, " +
                "$BROADCAST_KEY_JSON_DATA  =? WHERE " +
                "$BROADCAST_KEY_ID =?")

            try {
                for(broadcastChannel in array) {
                    // A null entry in the array is skipped along with everything it would contain.
                    val broadcastList = broadcastChannel?.broadcasts ?: continue
                    for(broadcast in broadcastList) {
                        val data = broadcast.tmpJsonString
                        if (data.isNullOrBlank() || broadcast.channelId == -1) {
                            logMe("Error Missing data in broadcast json or channelId is invalid")
                            broadcastsSkipped++
                            continue
                        }
                        try {
                            // A partial broadcast is skipped when the stored row for this id
                            // already holds full data (is_partial 0); with no stored row it is
                            // written.
                            val shouldSkip = if(broadcast.isPartial) {
                                val isFullDataIn = db.rawQuery("SELECT $BROADCAST_KEY_IS_PARTIAL FROM $BROADCAST_TABLE " +
                                                                       "WHERE $BROADCAST_KEY_ID=${broadcast.id}", null).use { res ->
                                    res.moveToNext() && (0L == res.getLong(0)/*isPartial*/)
                                }

                                isFullDataIn
                            } else { false }
                            if(shouldSkip) {
                                logMe("addBroadcastsChannels() run -> Skip adding broadcast with id = ${broadcast.id} and partial data, full data already available")
                                broadcastsSkipped++
                            } else {
                                insertSt.bindLong(1, broadcast.id)
                                // No day argument exists here, so the day always comes from
                                // TimeUtil.alignRemoteDay of the start time.
                                insertSt.bindLong(2, TimeUtil.alignRemoteDay(broadcast.time).toLong())
                                insertSt.bindLong(3, broadcast.channelId.toLong())
                                insertSt.bindLong(4, broadcast.genres.toLong())
                                insertSt.bindLong(5, broadcast.time.toLong())
                                insertSt.bindLong(6, broadcast.timeEnd.toLong())
                                insertSt.bindLong(7, if (broadcast.isPartial) 1 else 0)
                                insertSt.bindLong(8, if (broadcast.isHighlight) 1 else 0)
                                insertSt.bindString(9, data)
                                if (-1L == insertSt.executeInsert()) {
                                    updateST.bindLong(1, TimeUtil.alignRemoteDay(broadcast.time).toLong())
                                    updateST.bindLong(2, broadcast.channelId.toLong())
                                    updateST.bindLong(3, broadcast.genres.toLong())
                                    updateST.bindLong(4, broadcast.time.toLong())
                                    updateST.bindLong(5, broadcast.timeEnd.toLong())
                                    updateST.bindLong(6, if (broadcast.isPartial) 1 else 0)
                                    updateST.bindLong(7, if (broadcast.isHighlight) 1 else 0)
                                    updateST.bindString(8, data)
                                    updateST.bindLong(9, broadcast.id)
                                    val rows = updateST.executeUpdateDelete()
                                    if (rows > 1) {
                                        logMe("Error updating broadcast with id = ${broadcast.id}, updated $rows rows")
                                    } else if (rows > 0) {
                                        broadcastsUpdated++
                                    } else {
                                        logMe("Error updating broadcast with id = ${broadcast.id}, no row updated")
                                    }
                                } else {
                                    broadcastsAdded++
                                }
                            }

                        } catch (e: Throwable) {
                            // A failing broadcast only turns the flag false; the loop continues
                            // and the transaction still commits the rest.
                            success = false
                            logMe("addBroadcastsChannels() run -> Error on adding broadcast with id = ${broadcast.id} with ex = ${e.message}")
                            e.printStackTrace()
                        }
                    }
                }

                // Commits every broadcast of every channel written so far; an SQLException outside
                // the per-broadcast catch rolls back all of them.
                db.setTransactionSuccessful()
            } catch (e: SQLException) {
                success = false
                logMe("Error adding broadcastChannels, error = ${e.message}")
                e.printStackTrace()
            } finally {
                db.endTransaction()
            }
            logMe("addBroadcastChannels() end -> broadcastsAdded = $broadcastsAdded, " +
                    "broadcastsUpdated = $broadcastsUpdated, broadcastsSkipped = $broadcastsSkipped")
            return success
        }

        /**
         * Records whether the data stored for a day and channel is sparse, as 1 for sparse and 0
         * otherwise; findHighlights reads the entry stored under channel id -2.
         */
        fun updateDay(day: Int, channelId: Int, sparse: Boolean){
            logMe("updateDay() start -> day = $day, channelId = $channelId, sparse = $sparse")
            val db = getInstance().writableDatabase
            db.beginTransactionNonExclusive()

            val insertSt = db.compileStatement(
                "INSERT OR REPLACE INTO $DATA_BY_DAY_TABLE " +
                    "($DATA_BY_DAY_KEY_DAY," +
                    "$DATA_BY_DAY_KEY_CHANNEL_ID," +
                    "$DATA_BY_DAY_KEY_IS_SPARSE) VALUES (?,?,?)")

            try {
                // data_by_day has no unique key and its index is not unique, so INSERT OR REPLACE
                // alone would only add another row; deleting the matching rows first keeps at most
                // one row per day and channel.
                db.delete(DATA_BY_DAY_TABLE, "$DATA_BY_DAY_KEY_DAY=? AND $DATA_BY_DAY_KEY_CHANNEL_ID=?", arrayOf(day.toString(), channelId.toString()))
                insertSt.bindLong(1, day.toLong())
                insertSt.bindLong(2, channelId.toLong())
                insertSt.bindLong(3, if(sparse) 1 else 0)
               insertSt.executeInsert()

               db.setTransactionSuccessful()
            } catch(e: Throwable) {
                // Any error is only printed; the transaction rolls back and the caller gets no
                // signal that the flag was not stored.
                e.printStackTrace()
            } finally {
               db.endTransaction()
            }
            logMe("updateDay() done -> day = $day, sparse = $sparse")
        }

        fun findHighlights(day: Int): SparseArray<BroadcastChannel> {
            logMe("findHighlights() start ")
            val broadcastChannels: SparseArray<BroadcastChannel> = SparseArray()
            var db: SQLiteDatabase?
            try {
                db = getInstance().readableDatabase
                if (db != null) {
                    // highlights are stored in data_by_day under channel id -2
                    val isSparse = !db.rawQuery("SELECT $DATA_BY_DAY_KEY_IS_SPARSE FROM $DATA_BY_DAY_TABLE WHERE " +
                            "$DATA_BY_DAY_KEY_DAY=$day AND $DATA_BY_DAY_KEY_CHANNEL_ID=-2", null
                        ).use { res ->
                            res.moveToNext() && (0L == res.getLong(0)/*isSparse*/)
                        }

                    // Every row of the highlight table is read, ordered by start time; the day
                    // argument only picks the sparse entry, not which highlights come back.
                    val broadcasts: MutableList<Broadcast> = mutableListOf()
                    db.rawQuery(
                        "SELECT $BROADCAST_KEY_JSON_DATA FROM $HIGHLIGHT_TABLE ORDER BY $BROADCAST_KEY_START_TIME ASC", null)
                    .use { res ->
                        if (res.count > 0) {
                            while (res.moveToNext()) {
                                // Unparseable rows are dropped; rows with blank JSON or channel id
                                // -1 are logged and kept.
                                Broadcast.fromJsonString(res.getString(0))?.also {
                                    if (it.tmpJsonString.isNullOrBlank() || it.channelId == -1) {
                                        logMe("Error Missing data in broadcast json or channelId")
                                    }
                                    broadcasts.add(it)
                                }
                            }

                            if (broadcasts.isNotEmpty()) {
                                // The result holds at most one entry, keyed -2, and only when at
                                // least one highlight parsed.
                                broadcastChannels.put(-2,
                                    BroadcastChannel(-2, isSparse).also {
                                        it.broadcasts = broadcasts
                                    })
                            }
                            logMe("findHighlights() update -> broadcasts found = ${broadcasts.size}, sparse = $isSparse")
                        }
                    }
                }
            } catch (e: SQLException) {
                logMe("Error open database")
                e.printStackTrace()
            }
            logMe("findHighlights() end")
            return broadcastChannels
        }

        /**
         * The highlight table keeps only id, start time and JSON, so there is no day, partial flag
         * or partial check; an existing id is always overwritten.
         */
        fun addHighlights(broadcastChannel: BroadcastChannel): Boolean {
            logMe("addHighlights() start -> broadcastCount = ${broadcastChannel.broadcasts.size}")
            var success = true
            val db = getInstance().writableDatabase
            db.beginTransactionNonExclusive()

            var broadcastsAdded = 0
            var broadcastsUpdated = 0
            var broadcastsSkipped = 0

            val insertSt = db.compileStatement(
                "INSERT OR IGNORE INTO $HIGHLIGHT_TABLE " +
                    "($BROADCAST_KEY_ID," +
                    "$BROADCAST_KEY_START_TIME," +
                    "$BROADCAST_KEY_JSON_DATA) VALUES (?,?,?)")
            val updateST = db.compileStatement(
                    "UPDATE $HIGHLIGHT_TABLE SET " +
                "$BROADCAST_KEY_START_TIME =?, " +
                "$BROADCAST_KEY_JSON_DATA  =? WHERE " +
                "$BROADCAST_KEY_ID =?")

            try {
                for(broadcast in broadcastChannel.broadcasts) {
                    val data = broadcast.tmpJsonString
                    // Same guard as the broadcast writes: no JSON text or channel id -1 means the
                    // highlight is counted as skipped.
                    if (data.isNullOrBlank() || broadcast.channelId == -1) {
                        logMe("Error Missing data in broadcast json or channelId is invalid")
                        broadcastsSkipped++
                        continue
                    }
                    try {

                        insertSt.bindLong(1, broadcast.id)
                        insertSt.bindLong(2, broadcast.time.toLong())
                        insertSt.bindString(3, data)
                        // -1 from the ignored insert means the id exists, so start time and JSON
                        // of that row are updated; otherwise a new highlight was added.
                        if (-1L == insertSt.executeInsert()) {
                            updateST.bindLong(1, broadcast.time.toLong())
                            updateST.bindString(2, data)
                            updateST.bindLong(3, broadcast.id)
                            val rows = updateST.executeUpdateDelete()
                            if (rows > 1) {
                                logMe("Error updating broadcast with id = ${broadcast.id}, updated $rows rows")
                            } else if (rows <= 0){
                                logMe("Error updating broadcast with id = ${broadcast.id}, no row updated")
                            } else {
                                broadcastsUpdated++
                            }
                        } else {
                            broadcastsAdded++
                        }
                    } catch (e: Throwable) {
                        // A failed highlight counts as skipped and turns the flag false, while the
                        // loop and transaction continue.
                        success = false
                        broadcastsSkipped++
                        logMe("addHighlights() run -> Error on adding broadcast with id = ${broadcast.id} with ex = ${e.message}")
                        e.printStackTrace()
                    }
                }

                db.setTransactionSuccessful()
            } catch (e: SQLException) {
                success = false
                logMe("Error adding highlightChannel, error = ${e.message}")
                e.printStackTrace()
            } finally {
                db.endTransaction()
            }
            logMe("addHighlights() end -> broadcastsAdded = $broadcastsAdded, " +
                    "broadcastsUpdated = $broadcastsUpdated, broadcastsSkipped = $broadcastsSkipped")
            return success
        }

        /**
         * Log.isLoggable checks the level set for the tag, which defaults to INFO, so these DEBUG
         * messages print only after the level for Pit_DATABASE is raised to DEBUG.
         */
        private fun logMe(msg: String) {
            if (Log.isLoggable("Pit_DATABASE", Log.DEBUG)) {
                Log.println(Log.DEBUG, "Pit_DATABASE", msg)
            }
        }
    }

    /**
     * Called by SQLiteOpenHelper on first open and by hardReset; a null handle does nothing.
     * Broadcast columns other than the JSON copy fields out of it for filtering and ordering, and
     * the id is the primary key that the insert-or-update relies on.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        db?.apply {
            execSQL("CREATE TABLE $BROADCAST_TABLE (" +
                    "$BROADCAST_KEY_ID INTEGER NOT NULL PRIMARY KEY," +
                    "$BROADCAST_KEY_DAY INTEGER NOT NULL," +
                    "$BROADCAST_KEY_CHANNEL_ID INTEGER NOT NULL DEFAULT -1," +
                    "$BROADCAST_KEY_GENRES INTEGER NOT NULL DEFAULT -2," +
                    "$BROADCAST_KEY_START_TIME INTEGER NOT NULL," +
                    "$BROADCAST_KEY_END_TIME INTEGER NOT NULL," +
                    "$BROADCAST_KEY_IS_PARTIAL INTEGER NOT NULL," +
                    "$BROADCAST_KEY_IS_HIGHLIGHT INTEGER NOT NULL," +
                    "$BROADCAST_KEY_JSON_DATA TEXT NOT NULL)")
            // Serves the channel-and-day lookups in findBroadcastChannels.
            execSQL("CREATE INDEX $BROADCAST_TABLE_CHANNEL_ID_DAY_IDX ON " +
                    "$BROADCAST_TABLE ($BROADCAST_KEY_CHANNEL_ID, $BROADCAST_KEY_DAY)")

            execSQL("CREATE TABLE $DATA_BY_DAY_TABLE (" +
                    "$DATA_BY_DAY_KEY_DAY INTEGER NOT NULL," +
                    "$DATA_BY_DAY_KEY_CHANNEL_ID INTEGER NOT NULL," +
                    "$DATA_BY_DAY_KEY_IS_SPARSE INTEGER NOT NULL)")
            // Speeds up the day-and-channel lookups and deletes in updateDay and findHighlights;
            // as a plain index it allows duplicate pairs.
            execSQL("CREATE INDEX $DATA_BY_DAY_TABLE_DAY_CHANNEL_ID_IDX ON " +
                    "$DATA_BY_DAY_TABLE ($DATA_BY_DAY_KEY_DAY, $DATA_BY_DAY_KEY_CHANNEL_ID)")

            // Highlights are kept apart from the broadcast table, keyed by the same broadcast id,
            // so storing a highlight never touches the broadcast rows.
            execSQL("CREATE TABLE $HIGHLIGHT_TABLE (" +
                    "$BROADCAST_KEY_ID INTEGER NOT NULL PRIMARY KEY," +
                    "$BROADCAST_KEY_START_TIME INTEGER NOT NULL," +
                    "$BROADCAST_KEY_JSON_DATA TEXT NOT NULL)")
        }
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        if (newVersion > oldVersion) {
            TODO("Not yet implemented")
        }
    }
}
