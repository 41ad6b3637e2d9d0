/*
 * Runs BroadcastData loads one at a time on a dedicated background thread and passes their
 * progress to the main thread. enqueue skips requests that are already complete and hands the rest
 * to the worker. The worker's queue puts detail requests ahead of every other type, calls load()
 * on the head outside the lock, and then dequeues it unless it was displaced in the meantime.
 * sendToForeground posts state messages to a main-looper handler, which fires the matching
 * callback only while the data is still alive. remove and clearCache drop queued work and pending
 * messages and abort a running load.
 */
package de.evlator.tele.broadcast

import android.os.Handler
import android.os.Looper
import android.os.Message

import de.evlator.tele.app.ContextProvider
import de.evlator.tele.broadcast.broadcastData.BroadcastData
import de.evlator.tele.database.Database
import de.jalvevia.R

object BroadcastFactory {
    private const val TAG = "BroadcastFactory"

    private val mForegroundHandler: BroadcastFactoryForegroundHandler
    private val mBackgroundWorker: BroadcastFactoryBackgroundWorker

    private val dataRequestUrl: String

    init {
        val looper = Looper.getMainLooper()
        mForegroundHandler = BroadcastFactoryForegroundHandler(looper)
        mBackgroundWorker = BroadcastFactoryBackgroundWorker()
        mBackgroundWorker.start()
        val context = ContextProvider.anyContext
        this.dataRequestUrl = context.getString(R.string.user_agent_url_format, "")
    }

    internal fun sendToForeground(data: BroadcastData, what: Int, state: Int) {
        val handler = mForegroundHandler
        // Skips posting when a message with the same what and data is already pending, so repeated
        // updates do not pile up; the state travels in arg1.
        val hasMessage = handler.hasMessages(what, data)
        if (!hasMessage) {
            handler.obtainMessage(what, state, 0, data).sendToTarget()
        }
    }

    fun clearCache() {
        // A null token clears every pending message and callback, for all data objects.
        mForegroundHandler.removeCallbacksAndMessages(null)
        mBackgroundWorker.removeAll()
    }

    fun enqueue(data: BroadcastData) {
        // A detail request counts as complete when outDone is 1; other types are complete when
        // outDone equals inRowCount. For example, with inRowCount 20, an outDone of 20 returns
        // here, while 12 is enqueued.
        if (BroadcastData.TYPE_BROADCAST_DETAIL == data.inType) {
            if (1 == data.outDone) {
                return
            }
        } else {
            if (data.outDone == data.inRowCount) {
                return
            }
        }


        mBackgroundWorker.add(data)
    }

    fun remove(data: BroadcastData) {
        // Holds the class lock around the worker's own mutex, so concurrent remove calls clear the
        // queue and the pending messages for one data object as a single step.
        synchronized(BroadcastFactory::class.java) {
            mBackgroundWorker.remove(data)
            // Using data as the token removes only the messages whose obj is this data.
            mForegroundHandler.removeCallbacksAndMessages(data)
        }
    }

    fun hasData(data: BroadcastData): Boolean {
        return mBackgroundWorker.hasData(data)
    }

    fun findBroadcastBeforeFast(bc: Broadcast?): Broadcast {
        TODO("Database request impl")
    }

    fun findBroadcastAfterFast(bc: Broadcast?, broadcastId: Long = -1): Broadcast {
        if (-1L == broadcastId) {
            TODO("Database request impl")
        } else {
            // Resolves the id through findBroadcastFast and calls itself again with the default
            // id; the bc argument is not used on this path.
            return findBroadcastAfterFast(findBroadcastFast(broadcastId))
        }
    }

    fun findBroadcastFast(broadcastId: Long): Broadcast? {
        // -1 means no id, so null is returned without any database call.
        if (-1L == broadcastId) {
            return null
        }


        return Database.findBroadcastById(broadcastId)
    }

    fun findBroadcastFast(channelId: Int, time: Int): Broadcast {
        TODO("Database request impl")
    }

    /**
     * Message what codes for the foreground handler; for MSG_DATA_FAILED, arg1 carries the state.
     */
    private const val MSG_DATA_START = 1
    const val MSG_DATA_UPDATE = 2
    const val MSG_DATA_FAILED = 3
    const val MSG_DATA_DONE = 4

    private class BroadcastFactoryForegroundHandler(looper: Looper) :
        Handler(looper) {
        override fun handleMessage(msg: Message) {
            val data = msg.obj as? BroadcastData
            // Messages for data that is no longer alive, such as data displaced by a newer detail
            // request, are dropped without firing.
            if (data == null || !data.alive) return
            when (msg.what) {
                MSG_DATA_START -> data.fireStart()
                MSG_DATA_UPDATE -> data.fireUpdate()
                MSG_DATA_FAILED -> {
                    data.fireFailed(
                        ContextProvider.anyContext.getString(R.string.error_loading_failed),
                        msg.arg1
                    )
                }

                MSG_DATA_DONE -> data.fireDone()
            }
        }
    }


    private class BroadcastFactoryBackgroundWorker :
        Thread("BroadcastCore") {
        /**
         * mMutex guards both mQueue and mRunning; every access below synchronizes on it.
         */
        private val mMutex = Object()
        private val mQueue: MutableList<BroadcastData> = ArrayList<BroadcastData>()

        /**
         * The queue entry currently being loaded, or null. add and remove compare against it.
         */
        private var mRunning: BroadcastData? = null

        override fun run() {
            while (true) {
                var data: BroadcastData? = null
                // While the queue is empty, wait() releases the mutex until add or remove calls
                // notify; an interrupt is printed and the wait is retried.
                while (null == data) {
                    synchronized(mMutex) {
                        if (mQueue.isEmpty()) {
                            try {
                                mMutex.wait()
                            } catch (e: InterruptedException) {
                                e.printStackTrace()
                            }
                        } else {
                            // The head stays in the queue while it loads, so hasData still reports
                            // it and a repeated add returns early.
                            data = mQueue[0]
                            mRunning = data
                            if (data!!.alive) {
                            }
                        }
                    }
                }

                data?.let { data ->
                    when (data.inType) {
                        // Type 0 and types outside 1..10 throw IllegalStateException through
                        // error() instead of loading.
                        0 -> error("Invalid BroadcastDataType found, maybe forget to set type???")
                        in 1..10 -> data.load()
                        else -> error("Unknown BroadcastDataType found, type = " + data.inType)
                    }
                    synchronized(mMutex) {
                        // The entry is dequeued only if it is still the running one. After remove,
                        // removeAll or a detail request that displaced it, mRunning no longer
                        // matches and the entry is left as it is.
                        if (data == mRunning) {
                            mRunning = null
                            remove(data)
                        }
                    }
                }
            }
        }

        fun add(data: BroadcastData) {
            synchronized(mMutex) {
                // Data that is already loading is neither queued again nor restarted.
                if (data == mRunning) {
                    return
                }
                // Data that is already queued is not added twice, but it still falls through to be
                // marked alive, get fireStart and wake the worker.
                if (mQueue.contains(data)) {
                } else if (BroadcastData.TYPE_BROADCAST_DETAIL == data.inType) {
                    // pos counts the detail requests at the front of the queue, and the new one
                    // goes after them. For example, [D1, D2, L1] becomes [D1, D2, Dnew, L1].
                    var pos = 0
                    for (queued in mQueue) {
                        if (BroadcastData.TYPE_BROADCAST_DETAIL == queued.inType) {
                            pos++
                        } else {
                            break
                        }
                    }
                    // With no detail at the front, any running load is a non-detail one. It is
                    // marked not alive and cleared, so its messages are dropped; it stays queued
                    // behind the new detail request.
                    if (0 == pos && null != mRunning) {
                        mRunning!!.alive = false
                        mRunning = null
                    }
                    mQueue.add(pos, data)
                } else {
                    mQueue.add(data)
                }
                data.alive = true
                // fireStart runs synchronously on the caller's thread while the mutex is held.
                data.fireStart()
                mMutex.notify()
            }
        }

        fun hasData(data: BroadcastData): Boolean {
            synchronized(mMutex) {
                return mQueue.contains(data)
            }
        }

        fun remove(data: BroadcastData) {
            synchronized(mMutex) {
                mQueue.remove(data)
                if (data == mRunning) {
                    // Aborts the running load and wakes the worker so it can take the next entry.
                    mRunning?.abort()
                    mRunning = null
                    mMutex.notify()
                }
            }
        }

        fun removeAll() {
            synchronized(mMutex) {
                mQueue.clear()
                mRunning?.abort()
                mRunning = null
            }
        }
    }

    private fun logMe(msg: String) {
        // Writes only when debug logging is enabled for this tag.
        if (android.util.Log.isLoggable("Pit_BROADCAST_DATA", android.util.Log.DEBUG)) {
            android.util.Log.println(android.util.Log.DEBUG, "Pit_BROADCAST_DATA", msg)
        }
    }
}
