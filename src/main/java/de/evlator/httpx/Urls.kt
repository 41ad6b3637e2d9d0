/*
 * Parses a string into a java.net.URL, either as an extension or as a plain top-level function.
 */
@file:JvmName("UrlsKt")

package de.evlator.httpx

import java.net.MalformedURLException
import java.net.URL

@Throws(MalformedURLException::class)
fun String.toURL(): URL = URL(this)

@JvmName("toURLOf")
@Throws(MalformedURLException::class)
fun toURL(url: String): URL = URL(url)
