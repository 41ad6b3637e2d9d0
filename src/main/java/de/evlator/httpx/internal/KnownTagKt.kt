/*
 * Marks a request with the KnownTag singleton, keyed by its class.
 */
@file:JvmName("KnownTagKt")

package de.evlator.httpx.internal

import okhttp3.Request

fun Request.Builder.attachKnownTag(): Request.Builder = tag(KnownTag::class, KnownTag)
