package de.evlator.tele.util

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.method.LinkMovementMethod
import android.widget.TextView
import android.widget.Toast
import androidx.core.text.HtmlCompat
import de.evlator.tele.app.ContextProvider
import de.jalvevia.R
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Calendar
import java.util.Locale

/**
 * Small helpers of the main generation: empty constants, null and empty selection, array sizing,
 * request parameters and a few UI shortcuts that work from any thread.
 */
object Helper {

    const val EMPTY_STRING = ""

    val EMPTY_INT_ARRAY = IntArray(0)
    val EMPTY_LONG_ARRAY = LongArray(0)
    val EMPTY_FLOAT_ARRAY = FloatArray(0)
    val EMPTY_BYTE_ARRAY = ByteArray(0)

    /**
     * The boxed (Java Byte[]) empty array. Compared by identity: a build without payment data
     * carries exactly this instance.
     */
    val EMPTY_BYTE_ARRAY_JAVA: kotlin.Array<Byte> = arrayOf()

    /**
     * A new calendar in the device's time zone, set to now, on every read.
     */
    val CALENDAR: Calendar
        get() = Calendar.getInstance()

    /*
     * Selection and comparison
     */

    /**
     * @return the first value that is neither null nor empty, else null.
     */
    fun selectNotEmpty(vararg values: String?): String? = values.firstOrNull { !it.isNullOrEmpty() }

    /**
     * @return value, or fallback when value is null.
     */
    fun <T : Any> selectNotNull(value: T?, fallback: T): T = value ?: fallback

    fun equals(a: Any?, b: Any?): Boolean = a === b || (a != null && a == b)

    /**
     * Compares two lists element by element; nested lists and arrays are compared by content.
     */
    fun deepEqualTo(a: List<*>?, b: List<*>?): Boolean {
        if (a === b) return true
        if (a == null || b == null || a.size != b.size) return false
        for (i in a.indices) {
            val x = a[i]
            val y = b[i]
            val same = when {
                x is List<*> && y is List<*> -> deepEqualTo(x, y)
                x is kotlin.Array<*> && y is kotlin.Array<*> -> x.contentDeepEquals(y)
                else -> x == y
            }
            if (!same) return false
        }
        return true
    }

    fun max(value: Int, vararg values: Int): Int {
        var max = value
        for (v in values) if (v > max) max = v
        return max
    }

    fun min(a: Int, b: Int): Int = if (a < b) a else b

    /*
     * Array sizes: the "ideal" sizes are the ones Android's own sparse arrays use.
     */

    fun idealByteArraySize(need: Int): Int {
        for (i in 4 until 32) {
            if (need <= (1 shl i) - 12) return (1 shl i) - 12
        }
        return need
    }

    fun idealIntArraySize(need: Int): Int = idealByteArraySize(need * 4) / 4

    /**
     * @return a copy of exactly the given length that keeps the leading values (the array itself
     * when the length fits).
     */
    fun resize(array: IntArray, length: Int): IntArray = if (array.size == length) array else array.copyOf(length)

    fun resize(array: LongArray, length: Int): LongArray = if (array.size == length) array else array.copyOf(length)

    /**
     * @return the array itself if it holds at least length values, else a new empty array of the
     * ideal size; the old values are not copied.
     */
    fun newAlignedIfTooSmall(array: IntArray, length: Int): IntArray =
        if (array.size >= length) array else IntArray(idealIntArraySize(length))

    /*
     * Request parameters
     */

    /**
     * @return a map holding the single pair, or null when there is no value.
     */
    fun toMap(key: String, value: String?): Map<String, String>? = value?.let { mapOf(key to it) }

    /**
     * @return alternating keys and values as a map in the given order; null for an odd count or a
     * null entry.
     */
    fun toDataMap(vararg keysAndValues: String?): Map<String, String>? {
        if (keysAndValues.size % 2 != 0) return null
        val map = LinkedHashMap<String, String>(keysAndValues.size / 2)
        for (i in keysAndValues.indices step 2) {
            map[keysAndValues[i] ?: return null] = keysAndValues[i + 1] ?: return null
        }
        return map
    }

    /**
     * @return the map as form data (application/x-www-form-urlencoded), e.g. "a=1&b=x+y".
     */
    fun mapToPostData(map: Map<String, String>): String =
        map.entries.joinToString("&") { URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8") }

    /**
     * A single-entry map for a SpringMobile commit.
     */
    fun map(key: String, value: Any?): Map<String, Any?> = HashMap<String, Any?>(1).apply { put(key, value) }

    /**
     * Adds the parameter "checksum" to a data URL: the lower-case hex MD5 of the URL's decoded
     * query values, joined in their order. A URL that already has one is returned as is.
     */
    fun putDataUrlChecksum(url: String): String {
        val uri = Uri.parse(url)
        if (uri.getQueryParameter("checksum") != null) return url
        val values = uri.queryParameterNames.flatMap { uri.getQueryParameters(it) }.joinToString("")
        val digest = MessageDigest.getInstance("MD5").digest(values.toByteArray(Charsets.UTF_8))
        val checksum = digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        return uri.buildUpon().appendQueryParameter("checksum", checksum).build().toString()
    }

    /*
     * Texts
     */

    /**
     * An error text for the user: the message (or the default error text) with the error code
     * appended, e.g. "Anmeldung fehlgeschlagen (4097)". A code of 0 or less adds nothing.
     */
    fun buildErrorMsg(message: String?, errorCode: Int = 0): String {
        val text = if (message.isNullOrBlank()) ContextProvider.anyContext.getString(R.string.error_default) else message
        return if (errorCode > 0) "$text ($errorCode)" else text
    }

    /**
     * Normalizes a search input: trimmed and every run of white space made one space. With
     * lowerCase the result is also lower-cased.
     */
    fun mangleSearchString(search: String, lowerCase: Boolean): String {
        val result = search.trim().replace(Regex("\\s+"), " ")
        return if (lowerCase) result.lowercase(Locale.GERMAN) else result
    }

    private val BBCODE_URL = Regex("\\[url=([^\\]]*)\\](.*?)\\[/url\\]", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    private val BBCODE_URL_PLAIN = Regex("\\[url\\](.*?)\\[/url\\]", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    private val BBCODE_TAG = Regex("\\[(/?)(b|i|u|s)\\]", RegexOption.IGNORE_CASE)

    /**
     * Turns BBCode into HTML: [b], [i], [u], [s], [url=href]text[/url], [url]href[/url] and line
     * breaks.
     */
    fun bbCodeToHtml(bbCode: String?): String? {
        if (bbCode == null) return null
        var html = BBCODE_URL.replace(bbCode, "<a href=\"$1\">$2</a>")
        html = BBCODE_URL_PLAIN.replace(html, "<a href=\"$1\">$1</a>")
        html = BBCODE_TAG.replace(html) { "<" + it.groupValues[1] + it.groupValues[2].lowercase(Locale.ROOT) + ">" }
        return html.replace("\r\n", "\n").replace("\n", "<br/>")
    }

    /**
     * Shows the HTML in the text view with clickable links.
     */
    fun setTextViewHTML(textView: TextView, html: String?) {
        textView.text = HtmlCompat.fromHtml(html ?: EMPTY_STRING, HtmlCompat.FROM_HTML_MODE_LEGACY)
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    /*
     * UI
     */

    /**
     * Shows a short toast; from another thread it is posted to the main thread. Null or empty
     * messages show nothing.
     */
    fun showToast(message: CharSequence?) {
        if (message.isNullOrEmpty()) return
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post { showToast(message) }
            return
        }
        Toast.makeText(ContextProvider.anyContext, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Opens the URL outside the app (browser or the app that handles it).
     */
    fun openLinkExternal(url: String) {
        val context = ContextProvider.anyContext
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            Log.e("Helper", "cannot open $url", e)
        }
    }

    /**
     * Opens the contact form page of the server outside the app.
     */
    fun openContactForm() {
        val context = ContextProvider.anyContext
        openLinkExternal(String.format(Locale.ENGLISH, context.getString(R.string.user_agent_url_format), context.getString(R.string.user_agent_uri_contact)))
    }
}
