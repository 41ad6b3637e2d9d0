/*
 * Shared copy progress: pump loops add to progressed and stop once abort is set.
 */
package de.evlator.tele.io

abstract class StreamProgress {

    var length: Long = -1
    @JvmField
    var progressed: Long = 0
    @JvmField
    var abort: Boolean = false

    val isEnd: Boolean get() = length <= progressed

    val isAborted: Boolean get() = abort

    fun abort() {
        abort = true
    }
}
