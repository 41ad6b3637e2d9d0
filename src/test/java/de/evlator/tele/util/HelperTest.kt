/*
 * Pins down Helper's utilities: form encoding, search text normalising, URL checksums, value
 * selection, error and BBCode texts, and array growth. Each test calls static methods only, with
 * no shared state.
 */
package de.evlator.tele.util

import android.app.Application
import android.net.Uri
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// the main generation needs no Application subclass: AppProvider sets it up
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HelperTest {

    /** The login and register forms: pairs in order, form-encoded. */
    @Test
    fun formDataIsEncodedInOrder() {
        // Arguments alternate between key and value. Spaces become +, while & and = in a value are
        // percent-encoded so they cannot split pairs.
        val data = Helper.toDataMap("username", "a b", "password", "p&w=1")!!
        assertEquals("username=a+b&password=p%26w%3D1", Helper.mapToPostData(data))
        // A key without a value gives null, and so does a null value in toMap.
        assertNull(Helper.toDataMap("username"))
        assertNull(Helper.toMap("data", null))
        assertEquals(mapOf("data" to "{}"), Helper.toMap("data", "{}"))
    }

    /** The search texts sent to the EPG and on-demand search. */
    @Test
    fun searchStringIsNormalized() {
        // Runs of spaces, tabs and newlines shrink to one space and the ends are trimmed. The true
        // flag also lowercases, keeping the umlaut.
        assertEquals("Tatort Münster", Helper.mangleSearchString("  Tatort \t\n Münster ", false))
        assertEquals("tatort münster", Helper.mangleSearchString("Tatort  Münster", true))
    }

    /** The online reminder requests carry a checksum of their data. */
    @Test
    fun dataUrlGetsAStableChecksum() {
        val url = "http://127.0.0.1/tv/api/putOrganizerMessage.json?params=%7B%22action%22%3A%22clear%22%7D"
        val signed = Helper.putDataUrlChecksum(url)
        // The checksum is 32 lowercase hex digits in a checksum query parameter.
        assertTrue(Regex("[0-9a-f]{32}").matches(Uri.parse(signed).getQueryParameter("checksum")!!))
        // Signing an already signed URL changes nothing, and signing the same URL again gives the
        // same result.
        assertEquals(signed, Helper.putDataUrlChecksum(signed))
        assertEquals(signed, Helper.putDataUrlChecksum(url))
    }

    @Test
    fun selectionAndErrorTexts() {
        // The first value that is neither null nor empty wins; if there is none, the result is
        // null.
        assertEquals("b", Helper.selectNotEmpty(null, "", "b", "c"))
        assertNull(Helper.selectNotEmpty(null, ""))
        assertEquals("x", Helper.selectNotNull(null, "x"))
        assertEquals("Anmeldung fehlgeschlagen (4097)", Helper.buildErrorMsg("Anmeldung fehlgeschlagen", 4097))
        // Tags match in any case, and a newline becomes <br/>.
        assertEquals("<b>fett</b><br/><a href=\"http://x\">hier</a>", Helper.bbCodeToHtml("[B]fett[/b]\n[url=http://x]hier[/url]"))
    }

    /** The growth rules of the id sets and broadcast buffers. */
    @Test
    fun arraysGrowToIdealSizes() {
        assertEquals(1, Helper.idealIntArraySize(1))
        // A size of 1 stays 1, while 2 grows to 5.
        assertEquals(5, Helper.idealIntArraySize(2))
        val values = intArrayOf(1, 2, 3)
        // The array grows with zero padding, and the existing values keep their places.
        assertArrayEquals(intArrayOf(1, 2, 3, 0), Helper.resize(values, 4))
        // An array already large enough comes back as the same instance. Otherwise a new aligned
        // array is made, here 5 long for a need of 4.
        assertSame(values, Helper.newAlignedIfTooSmall(values, 3))
        assertEquals(5, Helper.newAlignedIfTooSmall(values, 4).size)
        assertEquals(7, Helper.max(3, 7, 1))
    }
}
