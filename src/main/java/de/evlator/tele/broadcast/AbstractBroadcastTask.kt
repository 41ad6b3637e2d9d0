/*
 * Passes a client task's failure, finish and cancel callbacks on to an optional listener that is
 * held only through a weak reference, so the task never keeps it reachable. When no listener was
 * given, or it has been collected, each callback does nothing.
 */
package de.evlator.tele.broadcast

import de.evlator.tele.session.AbstractClientTask

import java.lang.ref.WeakReference

abstract class AbstractBroadcastTask(
    listener: IBroadcastTaskListener? = null
) : AbstractClientTask() {
    private val listenerRef: WeakReference<IBroadcastTaskListener?>?

    init {
        listenerRef = if (listener != null) WeakReference(listener) else null
    }

    protected override fun onFailure(errorCode: Int, suggestionCode: Int, exception: Throwable?) {
        if (listenerRef == null) return
        val listener = listenerRef.get()
        // Only the error code reaches the listener; the suggestion code and the exception are
        // dropped.
        listener?.onTaskFailed(errorCode)
    }

    protected override fun onFinish() {
        if (listenerRef == null) return
        val listener = listenerRef.get()
        listener?.onTaskFinished()
    }

    protected override fun onCancelled() {
        if (listenerRef == null) return
        val listener = listenerRef.get()
        listener?.onTaskCancelled()
    }
}
