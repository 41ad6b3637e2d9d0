/*
 * Empty WebViewClient subclass with a private constructor, marked deprecated.
 */
package de.evlator.tele.ui

import android.webkit.WebViewClient

@Deprecated("Not sure if needed anymore, remove ASAP")
class GenericWebViewClient private constructor() : WebViewClient() {
}
