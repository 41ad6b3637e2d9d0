package de.evlator.tele.model

/**
 * All callbacks have empty defaults, so implementers override only the transitions they need.
 */
internal interface IForegroundListener {

    /**
     * Called when the component has moved from background to foreground
     */
    fun toForeground() {

    }

    /**
     * Called when the component has moved from foreground to background
     */
    fun toBackground() {

    }
}
