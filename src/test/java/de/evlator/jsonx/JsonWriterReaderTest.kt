/*
 * Checks that JsonStringer output reads back through JsonReader, that JsonStreamWriter writes
 * UTF-8 bytes, that misuse of the writers or reader and malformed input raise JsonException, and
 * that JsonUtils reads loosely typed values from org.json objects. Each test builds its own writer
 * or reader, so no state passes between them, and expectJsonException is the shared way to demand
 * a failure.
 */
package de.evlator.jsonx

import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonWriterReaderTest {

    @Test
    fun stringerWritesWhatTheReaderReadsBack() {
        // The null is cast to String? so that Kotlin picks the String overload of value, which the
        // writer turns into a JSON null.
        val json = JsonStringer().beginObject().name("id").value(42L).name("name").value("a \"b\"")
            .name("ok").value(true).name("list").beginArray().value(1).value(2.5).value(null as String?).endArray()
            .endObject().toString()
        // The inner quotes come out escaped as \", 42L and 1 stay integers, and 2.5 keeps its
        // decimal point.
        assertEquals("""{"id":42,"name":"a \"b\"","ok":true,"list":[1,2.5,null]}""", json)

        val reader = JsonReader(json)
        reader.optBeginObject()
        assertEquals("id", reader.nextName()); assertEquals(42L, reader.optLong(-1))
        // A mismatched opt call gives its default and still consumes the value: optInt on the
        // string gives -1, optBeginArray on true gives false, and optJSONObject on the array gives
        // null. Each time the next nextName still finds the following key, and hasNext is false
        // after the array.
        assertEquals("name", reader.nextName()); assertEquals(-1, reader.optInt(-1))
        assertEquals("ok", reader.nextName()); assertFalse(reader.optBeginArray())
        assertEquals("list", reader.nextName()); assertNull(reader.optJSONObject())
        assertFalse(reader.hasNext())
        reader.endObject()
    }

    @Test
    fun streamWriterWritesUtf8() {
        val out = ByteArrayOutputStream()
        JsonStreamWriter(out).apply { beginArray().value("ä").value(3).endArray(); close() }
        // The two UTF-8 bytes of "ä" must decode back to one character, so the stream may not use
        // a one-byte charset.
        assertEquals("[\"ä\",3]", out.toString("UTF-8"))
    }

    @Test
    fun misuseAndMalformedInputThrowJsonException() {
        // These cases fail in turn on a value without a name, a closing brace for an array, a
        // second top-level value, endObject inside an array, a missing colon, and an array read
        // from an object.
        expectJsonException { JsonStringer().beginObject().value(1) }
        expectJsonException { JsonStringer().beginArray().endObject() }
        expectJsonException { JsonStringer().value(1).value(2) }
        expectJsonException { JsonReader("[1]").apply { optBeginArray(); endObject() } }
        expectJsonException { JsonReader("{\"a\" 1}").apply { optBeginObject(); nextName(); optInt(0) } }
        expectJsonException { JsonReader("{}").getJSONArray() }
    }

    @Test
    fun utilsReadLooseValues() {
        val o = JSONObject("""{"s":"x","e":"","n":null,"b1":"TRUE","b2":0,"num":3}""")
        assertEquals("x", JsonUtils.optString(o, "s"))
        // Here an empty string counts as absent, a JSON null falls back to the given default, a
        // number reads as the string "3", "TRUE" reads as true in any case, and 0 reads as false
        // even against a default of true.
        assertNull(JsonUtils.optString(o, "e"))
        assertEquals("d", JsonUtils.optString(o, "n", "d"))
        assertEquals("3", JsonUtils.getString(o, "num"))
        assertEquals(true, JsonUtils.optBoolean(o, "b1"))
        assertEquals(false, JsonUtils.optBoolean(o, "b2", true))
        // A missing key makes getString throw org.json's own JSONException, not JsonException.
        try {
            JsonUtils.getString(o, "missing")
            fail()
        } catch (expected: org.json.JSONException) {
        }
    }

    private fun expectJsonException(block: () -> Unit) {
        try {
            block()
            fail("no JsonException")
        } catch (expected: JsonException) {
        }
    }
}
