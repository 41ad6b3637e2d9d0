/*
 * Runs the app's startup as two phases on the main thread and reports progress to registered
 * listeners. start() hooks the manager and calls update(). update() first asks SessionHandler for
 * app data, and after that succeeds it enqueues one BroadcastData request for the program by
 * station. Callbacks from SessionHandler and BroadcastData move the phase states along and call
 * update() again, which ends with a MSG_FINISH message that tells listeners startup is done and
 * then calls stop(). A failure in either phase resets both phases, reports the failure and
 * unhooks. While hooked, calls made off the main thread are re-posted through a main-looper
 * Handler.
 */
package de.evlator.tele.model

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock

import com.google.firebase.crashlytics.FirebaseCrashlytics

import de.evlator.tele.app.ContextProvider
import de.evlator.tele.broadcast.BroadcastFactory
import de.evlator.tele.broadcast.IBroadcastDataListener
import de.evlator.tele.broadcast.broadcastData.BroadcastData
import de.evlator.tele.session.IAppStartListener
import de.evlator.tele.session.SessionHandler
import de.evlator.tele.util.Helper
import de.jalvevia.R

object AppStartManager: Handler.Callback, IAppStartListener, IBroadcastDataListener,
    ISubProcessListener {

    private val TAG = "Pit_APP_START_MANAGER"
    /**
     * True until a start has been triggered and a completion time has been recorded; stop() resets
     * neither timestamp, so after one completed run it stays false.
     */
    val needData: Boolean get() = (lastStartTriggered == -1L || lastAppStartCompleted == -1L)

    private val MSG_UPDATE = 0
    private val MSG_TEXT = 1
    private val MSG_FINISH = 2

    private val FLAG_HOOKED = 1
    /**
     * Holds only FLAG_HOOKED. Every callback and trigger checks this bit, so anything arriving
     * after stop() is ignored.
     */
    private var flags = 0

    private var handler: Handler? = null
    /**
     * Listeners are notified from the last index down to the first.
     */
    private var appStartListeners: MutableList<IAppStartProcessListener> = ArrayList()

    private enum class State {
        NONE,
        RUNNING,
        DONE
    }

    private var stateAppData = State.NONE
    private var stateBroadcastProgramByStation = State.NONE
    private var broadcastDataProgramByStation: BroadcastData? = null
    private var lastText: String = Helper.EMPTY_STRING
    /**
     * The last step and its description are replayed to listeners that register late.
     */
    private var lastStep = ISubProcessListener.STEP_INVALID
    private var lastStepDesc: String? = null

    /**
     * Records when the first wait step of the current streak was seen; -1 means no streak is
     * running.
     */
    private var lastSeenDeadEndTimeStamp = -1L
    private var deadEndLogCount = 0

    private var lastStartTriggered = -1L
    private var lastStopTriggered = -1L
    private var lastAppStartCompleted = -1L

    /**
     * The wait step re-posts update() at this interval. That gives a 10 000 ms log interval and a
     * 20 000 ms delay before any dead end is reported.
     */
    private val UPDATE_DEAD_END_RETRY_INTERVAL = 1000L

    private val DEAD_END_LOG_INTERVAL = UPDATE_DEAD_END_RETRY_INTERVAL * 10
    private val MIN_DELAY_DEAD_END_LOG = DEAD_END_LOG_INTERVAL * 2

    fun addAppStartProcessListener(listener: IAppStartProcessListener?) {
        listener?.let {

            val list = appStartListeners

            // A duplicate listener is ignored. A new one at once gets the current non-blank text
            // and the last valid step, so a screen that registers mid-startup shows the same state
            // as the others.
            if (!list.contains(it)) {

                list.add(it)

                if(lastText.isNotBlank()) it.updateText(lastText)
                if(ISubProcessListener.STEP_INVALID != lastStep) it.onSubProcessUpdate(lastStep, lastStepDesc)
            }
        }
    }

    fun removeAppStartProcessListener(listener: IAppStartProcessListener?) {
        listener?.let {
            appStartListeners.remove(it)
        }
    }

    /**
     * Synchronized on the object and does nothing while already hooked. The Handler is built on
     * the main looper with this object as its callback, so re-posted work lands in
     * handleMessage().
     */
    @Synchronized
    fun start() {

        logMe("hook")

        if((flags and FLAG_HOOKED) != 0) return

        lastStartTriggered = SystemClock.elapsedRealtime()

        flags = flags or FLAG_HOOKED

        if(null == handler) handler = Handler(ContextProvider.anyContext.mainLooper, this)

        setText(lastText)

        SessionHandler.addSubProcessListener(this)

        update()
    }

    /**
     * Removes every pending message and drops the handler, so queued or delayed updates never run
     * after unhooking. It also discards any outstanding broadcast request and clears the cached
     * text and step, so the next start() begins fresh.
     */
    @Synchronized
    fun stop() {

        logMe("unhook")

        if((flags and FLAG_HOOKED) == 0) return

        SessionHandler.removeSubProcessListener(this)

        flags = 0

        handler?.removeCallbacksAndMessages(null)
        handler = null

        stateAppData = State.NONE

        stateBroadcastProgramByStation = State.NONE
        broadcastDataProgramByStation?.remove()
        broadcastDataProgramByStation = null

        lastText = Helper.EMPTY_STRING
        lastStep = ISubProcessListener.STEP_INVALID
        lastStepDesc = null

        lastStopTriggered = SystemClock.elapsedRealtime()
    }

    private fun update() {

        logMe("call update")

        if((flags and FLAG_HOOKED) == 0) {
            logMe("not hooked in update, skip update")
            return
        }

        // Off the main thread the work is posted as a single MSG_UPDATE, and an already queued
        // update is not duplicated. A hooked manager is expected to always have a handler.
        if(Looper.getMainLooper().thread != Thread.currentThread()) {

            logMe("update wrong thread")

            val handler = this.handler ?: throw IllegalStateException("Missing handler")

            if(!handler.hasMessages(MSG_UPDATE)) {
                handler.sendEmptyMessage(MSG_UPDATE)
            }

            return
        }

        // Starts the app-data phase and waits for onAppStartSuccess or onAppStartFailure. While
        // the phase is RUNNING, neither branch matches and update() does nothing.
        if(State.NONE == stateAppData) {

            logMe("trigger appData")

            updateSubProcess(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_APP_DATA_START)

            stateAppData = State.RUNNING

            SessionHandler.doAppStart(this)

            return
        }

        if(State.DONE == stateAppData) {

            if(State.NONE == stateBroadcastProgramByStation) {

                logMe("trigger broadcast data programByStation")

                updateSubProcess(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_BROADCAST_PROGRAM_BY_STATION_TRIGGER)

                stateBroadcastProgramByStation = State.RUNNING

                // A false result means the request was enqueued (or the manager is unhooked), so
                // onBroadcastDataDone or onBroadcastDataFailed drives the next update(). A true
                // result means the data was already done and the phase finishes here.
                if(!triggerBroadcastProgramByStation()) return

                logMe("broadcastData programByStation done")

                updateSubProcess(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_BROADCAST_PROGRAM_BY_STATION_DONE_NO_ACTION)

                stateBroadcastProgramByStation = State.DONE
            }

            if(State.DONE == stateAppData &&  State.DONE == stateBroadcastProgramByStation ) {

                logMe("appData done & broadcastData done")

                updateSubProcess(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_FINISH_ALL)

                logMe("trigger finish")

                lastAppStartCompleted = SystemClock.elapsedRealtime()

                // Clearing all messages first keeps a queued retry or text message from running
                // after the finish. If MSG_FINISH is already queued, execution falls through to
                // the wait step below and schedules another retry.
                handler?.let {

                    if(!it.hasMessages(MSG_FINISH)) {

                        it.removeCallbacksAndMessages(null)

                        logMe("send finish msg")

                        updateSubProcess(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_FINISH_SEND_MSG)

                        it.sendEmptyMessage(MSG_FINISH)

                        return
                    }
                    else logMe("handler already has finish msg")
                } ?: logMe("Missing handler for sending finish")
            }

            // This is reached when the broadcast phase is still RUNNING or a finish is already
            // pending. The retry every 1000 ms is what feeds the dead-end tracking in
            // updateSubProcess().
            updateSubProcess(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_FINISH_WAIT_FOR_NEXT_UPDATE)

            handler?.let {
                if(!it.hasMessages(MSG_UPDATE)) {
                    it.sendEmptyMessageDelayed(MSG_UPDATE, UPDATE_DEAD_END_RETRY_INTERVAL)
                }
            }
        }
    }

    /**
     * Forwards steps reported by SessionHandler straight to listeners, without storing them as
     * lastStep and without the dead-end tracking.
     */
    override fun onSubProcessUpdate(step: Int, desc: String?) { triggerSubProcessUpdate(step, desc) }

    private fun updateSubProcess(step: Int) { updateSubProcess(step, null) }
    private fun updateSubProcess(step: Int, desc: String?) {

        if((flags and FLAG_HOOKED) == 0) return

        lastStep = step
        lastStepDesc = desc

        triggerSubProcessUpdate(step, desc)

        // track how long startup keeps waiting and report it once it takes too long
        if(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_FINISH_WAIT_FOR_NEXT_UPDATE == step) {

            // Worked example: a wait streak begins at t=0. With retries every second, the call at
            // about t=21 000 passes 1 000 to logDeadEnd(). Any other step ends the streak and
            // resets the report counter.
            if(-1L == lastSeenDeadEndTimeStamp) lastSeenDeadEndTimeStamp = SystemClock.elapsedRealtime()
            else {

                if( SystemClock.elapsedRealtime() > lastSeenDeadEndTimeStamp + MIN_DELAY_DEAD_END_LOG) {
                    logDeadEnd((SystemClock.elapsedRealtime() - (lastSeenDeadEndTimeStamp + MIN_DELAY_DEAD_END_LOG)).toInt())
                }
            }
        }
        else {
            lastSeenDeadEndTimeStamp = -1L
            deadEndLogCount = 0
        }
    }

    private fun logDeadEnd(diff: Int) {

        // The counter rises on every call, not only on reports, so the threshold grows by 10 000
        // ms per call. Example: the first call has threshold 0 and reports "TIME:20000". The
        // second needs diff above 10 000.
        val deadEndTime: Long = deadEndLogCount++ * DEAD_END_LOG_INTERVAL

        if(diff > deadEndTime) {

            val builder = StringBuilder()

            // Example of the produced state string: "TIME:20000,APP:D,CUR:R".
            builder.append("TIME:").append(deadEndTime + MIN_DELAY_DEAD_END_LOG).append(",")
            builder.append(createStateLogString(stateAppData, "APP")).append(",")
            builder.append(createStateLogString(stateBroadcastProgramByStation, "CUR"))

            FirebaseCrashlytics.getInstance().log("StartupState:$builder")
            FirebaseCrashlytics.getInstance().recordException(Throwable("Startup dead end, State: $builder"))
        }
    }

    private fun createStateLogString(state: State, identifier: String): String {

        val s =
            when (state) {
                State.NONE -> "N"
                State.RUNNING -> "R"
                State.DONE -> "D"
            }

        return "$identifier:$s"
    }

    private fun setText(text: String?) {

        logMe("call set text = $text")

        if((flags and FLAG_HOOKED) == 0) return

        // Null and blank text are both treated as empty, so clearing the text twice notifies
        // nobody.
        val tmp = if(text.isNullOrBlank()) Helper.EMPTY_STRING else text

        if(!tmp.equals(lastText)) {

            // Off the main thread, any queued text message is replaced, so only the newest text is
            // shown. lastText changes only on the main thread.
            if(Looper.getMainLooper().thread != Thread.currentThread()) {

                logMe("set text wrong thread")

                handler?.let {
                    if(it.hasMessages(MSG_TEXT)) it.removeMessages(MSG_TEXT)
                    Message.obtain(it, MSG_TEXT, tmp).sendToTarget()
                } ?: logMe("Missing handler for setting text")

                return
            }

            lastText = tmp

            triggerUpdateText(tmp)
        }
    }

    override fun handleMessage(msg: Message): Boolean {

        // Messages that arrive after stop() are consumed without any effect.
        if((flags and FLAG_HOOKED) == 0) return true

        when(msg.what) {

            MSG_UPDATE -> update()
            MSG_TEXT -> setText(msg.obj as? String)
            MSG_FINISH -> triggerAppStartDone()
            else -> return false
        }

        return true
    }

    private fun triggerBroadcastProgramByStation(): Boolean {

        if((flags and FLAG_HOOKED) == 0) return false

        logMe("call triggerBroadcastDataProgramByStation")

        // The request asks for at most AppConfig.rowsPerRequest channels from
        // ChannelGroup.ALL_MAIN. Its time argument is the current epoch time in seconds.
        val channelList = ChannelGroup.ALL_MAIN.channels

        broadcastDataProgramByStation =
            BroadcastData.obtain(
                1, (System.currentTimeMillis() / 1000).toInt(), false, false,

                if(channelList.size > AppConfig.rowsPerRequest) channelList.copyOf(AppConfig.rowsPerRequest)
                else channelList,

                0, 0L,
                null, 0,
                0, false, 0,
                null, null, null, null,
                LongArray(0), 0, 0, 0
            )

        val broadcastData = broadcastDataProgramByStation ?: return false

        // This object listens only when the request is actually enqueued. A request that is
        // already done is dropped at once and reported as finished.
        if(!broadcastData.isDone()) {

            broadcastData.addListener(this)

            BroadcastFactory.enqueue(broadcastData)

            return false
        }
        else {
            broadcastDataProgramByStation = null
            return true
        }
    }

    private fun fireErrorCaught(msg: String?) {

        updateSubProcess(ISubProcessListener.STEP_SPLASH_STARTUP_FIRE_ERROR_CAUGHT_TRIGGERED, msg)

        // Both phases go back to NONE and pending messages are cleared. The manager is unhooked
        // after the listeners are told, so the next start() runs the sequence again.
        stateAppData = State.NONE
        stateBroadcastProgramByStation = State.NONE
        handler?.removeCallbacksAndMessages(null)

        // The message and the localized app-start-failed string are passed to
        // Helper.selectNotEmpty, which picks the text shown to listeners.
        triggerAppStartFailed(
            Helper.selectNotEmpty(msg, ContextProvider.anyContext.getString(R.string.error_app_start_failed))
        )
    }

    private fun triggerUpdateText(text: String?) {

        if((flags and FLAG_HOOKED) == 0) return

        logMe("triggerUpdateText with text = $text")

        // Walking backwards lets a listener remove itself during the callback without the loop
        // skipping others. Listeners added during the loop are not called in this pass.
        var i = appStartListeners.size - 1
        while(i >= 0) {
            appStartListeners[i--].updateText(text)
        }
    }

    private fun triggerAppStartDone() {

        if((flags and FLAG_HOOKED) == 0) return

        logMe("triggerAppStartDone")

        var i = appStartListeners.size - 1
        while(i >= 0) {
            appStartListeners[i--].appStartDone()
        }

        // Listeners are notified before unhooking, because the hooked check would otherwise
        // suppress the callbacks.
        stop()
    }

    private fun triggerAppStartFailed(msg: String?) {

        if((flags and FLAG_HOOKED) == 0) return

        logMe("triggerAppStartFailure")

        var i = appStartListeners.size - 1
        while(i >= 0) {
            appStartListeners[i--].appStartFailed(msg)
        }

        stop()
    }

    private fun triggerSubProcessUpdate(step: Int, desc: String?) {

        if((flags and FLAG_HOOKED) == 0) return

        logMe("triggerSubProcessUpdate with step = $step & desc = $desc")

        var i = appStartListeners.size - 1
        while(i >= 0) {
            appStartListeners[i--].onSubProcessUpdate(step, desc)
        }
    }

    override fun onAppStartSuccess(message: String?) {

        if((flags and FLAG_HOOKED) == 0) return

        logMe("onAppStartSuccess with msg = $message")
        updateSubProcess(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_APP_DATA_SUCCESS)
        // Marking app data DONE and calling update() starts the broadcast phase.
        stateAppData = State.DONE
        update()
    }

    override fun onAppStartFailure(message: String?) {

        if((flags and FLAG_HOOKED) == 0) return

        logMe("onAppDataFailure with msg = $message")

        updateSubProcess(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_APP_DATA_FAILED)

        // This reset is also done inside fireErrorCaught(), so a later start() requests app data
        // again.
        stateAppData = State.NONE

        fireErrorCaught(message)
    }

    override fun onAppStartUpdate(message: String?) {

        if((flags and FLAG_HOOKED) == 0) return

        logMe("onAppStartUpdate with msg = $message")
        setText(message)
    }

    override fun onBroadcastDataDone(broadcastData: BroadcastData) {

        if((flags and FLAG_HOOKED) == 0) return

        // The manager stops listening only to its own request. update() runs in either case.
        if(broadcastData == broadcastDataProgramByStation) {

            updateSubProcess(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_BROADCAST_PROGRAM_BY_STATION_FINISHED)

            stateBroadcastProgramByStation = State.DONE

            broadcastDataProgramByStation?.removeListener(this)
            broadcastDataProgramByStation = null
        }

        update()
    }

    override fun onBroadcastDataFailed(broadcastData: BroadcastData, msg: String?, state: Int) {

        if((flags and FLAG_HOOKED) == 0) return

        // Failures of other requests are ignored. For its own request, the app-data phase is reset
        // too, so a new start() repeats both phases.
        if(broadcastData != broadcastDataProgramByStation) return

        updateSubProcess(ISubProcessListener.STEP_SPLASH_STARTUP_UPDATE_BROADCAST_PROGRAM_BY_STATION_FAILED)

        broadcastDataProgramByStation?.removeListener(this)
        broadcastDataProgramByStation = null

        stateAppData = State.NONE

        fireErrorCaught(msg)
    }

    private fun logMe(msg: String) {
        // Output appears only when the tag is loggable at DEBUG level.
        if(android.util.Log.isLoggable(TAG, android.util.Log.DEBUG)) android.util.Log.println(android.util.Log.DEBUG, TAG, msg)
    }

    /**
     * Implemented by screens that show startup progress. Its callbacks run on whichever thread
     * triggered them: usually the main thread, but onSubProcessUpdate is forwarded directly from
     * SessionHandler.
     */
    interface IAppStartProcessListener {

        fun updateText(text: String?)
        fun appStartDone()
        fun appStartFailed(msg: String?)
        fun onSubProcessUpdate(step: Int, desc: String?)
    }
}
