package de.evlator.tele.broadcast

/**
 * Time arrives as whole seconds in an Int, and the default ignores it.
 */
interface IOnTimeChangedListener {

    /**
     * @param timeInSeconds
     * unit equals
     * [java.util.concurrent.TimeUnit.SECONDS]
     */
    fun onTimeChanged(timeInSeconds: Int, whileDragging: Boolean) {}
}
