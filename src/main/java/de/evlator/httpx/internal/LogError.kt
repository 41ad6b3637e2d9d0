@file:JvmName("LogErrorKt")

package de.evlator.httpx.internal

import android.util.Log

/**
 * Logs [throwable] as an error under [logTag] if [logLevel] allows errors or the tag is loggable
 * at ERROR.
 */
fun logError(logLevel: Int, logTag: String, throwable: Throwable) {
    if (logLevel <= Log.ERROR || Log.isLoggable(logTag, Log.ERROR)) {
        Log.e(logTag, throwable.message ?: throwable.toString(), throwable)
    }
}
