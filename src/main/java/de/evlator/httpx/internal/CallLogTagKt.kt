/*
 * Attaches a CallLogTag with the given name and id, only when verbose logging is enabled for that
 * name.
 */
@file:JvmName("CallLogTagKt")

package de.evlator.httpx.internal

import android.util.Log

import okhttp3.Request

fun Request.Builder.attachCallLogTag(callLogTag: String, id: Int): Request.Builder = apply {
    if (Log.isLoggable(callLogTag, Log.VERBOSE)) {
        tag(CallLogTag::class, CallLogTag(callLogTag, id))
    }
}
