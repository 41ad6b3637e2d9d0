package de.evlator.tele.model

import android.view.KeyEvent

/**
 * KeyEventHandler asks the newest registered listener first; returning true stops older listeners
 * from being asked.
 */
internal interface IOnKeyEventListener {

    /**
     * A key was pressed
     *
     * @param keyCode the corresponding [KeyEvent.getKeyCode]
     * @param event the corresponding [KeyEvent]
     *
     * @return false if event was not handled NOT CONSUMED, true if event was handled CONSUMED
     */
    fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean
}
