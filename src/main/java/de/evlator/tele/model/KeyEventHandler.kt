package de.evlator.tele.model

import android.view.KeyEvent
import java.util.concurrent.CopyOnWriteArrayList

internal object KeyEventHandler {

    /**
     * Copy-on-write list, so listeners may register or unregister while a key event is dispatched.
     */
    private val keyEventListeners = CopyOnWriteArrayList<IOnKeyEventListener>()

    fun registerKeyEventListener(l: IOnKeyEventListener?) {
        if (l != null) {
            // addIfAbsent keeps a listener from being registered twice and asked twice.
            keyEventListeners.addIfAbsent(l)
        }
    }

    fun unregisterKeyEventListener(l: IOnKeyEventListener?) {
        if (l != null) {
            keyEventListeners.remove(l)
        }
    }

    /**
     * checks if a listener will handle the event
     *
     * @param keyCode the corresponding [KeyEvent.getKeyCode]
     * @param event the corresponding [KeyEvent]
     *
     * @return false if event was not handled NOT CONSUMED, true if event was handled CONSUMED
     */
    fun handleOnKeyDown(keyCode: Int , event: KeyEvent) : Boolean {
        var handled = false
        // Iterates newest first. Once one listener consumes the event, the short-circuit skips all
        // older ones.
        for ( i in keyEventListeners.size - 1 downTo 0) {
            if (handled || keyEventListeners[i].onKeyDown(keyCode, event)) {
                handled = true
            }
        }
        return handled
    }
}
