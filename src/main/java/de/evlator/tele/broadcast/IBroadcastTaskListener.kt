/*
 * Three task outcome callbacks, each a no-op unless an implementer overrides it.
 */
package de.evlator.tele.broadcast

/**
 * Logic layer task listeners.
 */
interface IBroadcastTaskListener {

    fun onTaskFinished() {
    }

    fun onTaskFailed(errorCode: Int) {
    }

    fun onTaskCancelled() {
    }
}
