package de.evlator.jsonx

import android.util.JsonToken
import android.util.MalformedJsonException

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringReader

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Streaming reader over JSON text. The opt* methods read the next value if it has the asked
 * type (numbers and booleans also from strings, as the server sends either) and otherwise skip it
 * and answer the fallback, so a reader never gets stuck on an unexpected value.
 */
class JsonReader private constructor(private val mReader: android.util.JsonReader) : Closeable {

    constructor(json: String) : this(android.util.JsonReader(StringReader(json)))

    constructor(inputStream: InputStream) : this(android.util.JsonReader(InputStreamReader(inputStream, Charsets.UTF_8)))

    @Throws(JsonException::class, IOException::class)
    fun hasNext(): Boolean = guard { mReader.hasNext() }

    @Throws(JsonException::class, IOException::class)
    fun nextName(): String = guard { mReader.nextName() }

    @Throws(JsonException::class, IOException::class)
    fun skipValue() = guard { mReader.skipValue() }

    @Throws(JsonException::class, IOException::class)
    fun endArray() = guard { mReader.endArray() }

    @Throws(JsonException::class, IOException::class)
    fun endObject() = guard { mReader.endObject() }

    /**
     * Enters the next value and returns true if it is an array; otherwise skips it.
     */
    @Throws(JsonException::class, IOException::class)
    fun optBeginArray(): Boolean = guard {
        if (mReader.peek() == JsonToken.BEGIN_ARRAY) {
            mReader.beginArray()
            true
        } else {
            mReader.skipValue()
            false
        }
    }

    /**
     * Enters the next value and returns true if it is an object; otherwise skips it.
     */
    @Throws(JsonException::class, IOException::class)
    fun optBeginObject(): Boolean = guard {
        if (mReader.peek() == JsonToken.BEGIN_OBJECT) {
            mReader.beginObject()
            true
        } else {
            mReader.skipValue()
            false
        }
    }

    /**
     * Strings and numbers as written, booleans as "true"/"false"; null, objects and arrays give
     * [fallback].
     */
    @Throws(JsonException::class, IOException::class)
    fun optString(fallback: String? = null): String? = guard {
        when (mReader.peek()) {
            JsonToken.STRING, JsonToken.NUMBER -> mReader.nextString()
            JsonToken.BOOLEAN -> mReader.nextBoolean().toString()
            else -> {
                mReader.skipValue()
                fallback
            }
        }
    }

    @Throws(JsonException::class, IOException::class)
    fun optInt(fallback: Int): Int = optScalar()?.let { it.toIntOrNull() ?: it.toDoubleOrNull()?.toInt() } ?: fallback

    @Throws(JsonException::class, IOException::class)
    fun optLong(fallback: Long): Long = optScalar()?.let { it.toLongOrNull() ?: it.toDoubleOrNull()?.toLong() } ?: fallback

    @Throws(JsonException::class, IOException::class)
    fun optFloat(fallback: Float): Float = optScalar()?.toFloatOrNull() ?: fallback

    /**
     * true/false, the strings "true"/"false" in any case, or a number (0 is false).
     */
    @Throws(JsonException::class, IOException::class)
    fun optBoolean(fallback: Boolean): Boolean = guard {
        if (mReader.peek() == JsonToken.BOOLEAN) {
            mReader.nextBoolean()
        } else {
            optScalar()?.let {
                when {
                    it.equals("true", true) -> true
                    it.equals("false", true) -> false
                    else -> it.toDoubleOrNull()?.let { n -> n.toInt() != 0 }
                }
            } ?: fallback
        }
    }

    @Throws(IOException::class)
    override fun close() = mReader.close()

    // the text of a string or number value, else null after skipping the value
    private fun optScalar(): String? = guard {
        when (mReader.peek()) {
            JsonToken.STRING, JsonToken.NUMBER -> mReader.nextString().trim()
            else -> {
                mReader.skipValue()
                null
            }
        }
    }

    internal fun peekObject(): Boolean = guard { mReader.peek() == JsonToken.BEGIN_OBJECT }

    internal fun peekArray(): Boolean = guard { mReader.peek() == JsonToken.BEGIN_ARRAY }

    /**
     * Reads the next value whole: JSONObject, JSONArray, String, Boolean, a Number typed as
     * org.json types it, or JSONObject.NULL.
     */
    internal fun readValue(): Any = guard {
        when (mReader.peek()) {
            JsonToken.BEGIN_OBJECT -> JSONObject().also { o ->
                mReader.beginObject()
                while (mReader.hasNext()) {
                    o.put(mReader.nextName(), readValue())
                }
                mReader.endObject()
            }
            JsonToken.BEGIN_ARRAY -> JSONArray().also { a ->
                mReader.beginArray()
                while (mReader.hasNext()) {
                    a.put(readValue())
                }
                mReader.endArray()
            }
            JsonToken.STRING -> mReader.nextString()
            JsonToken.NUMBER -> JSONTokener(mReader.nextString()).nextValue()
            JsonToken.BOOLEAN -> mReader.nextBoolean()
            JsonToken.NULL -> {
                mReader.nextNull()
                JSONObject.NULL
            }
            else -> throw JsonException("Expected a value but was ${mReader.peek()}")
        }
    }

    private inline fun <T> guard(block: () -> T): T = try {
        block()
    } catch (e: IllegalStateException) {
        throw JsonException(e.message, e)
    } catch (e: MalformedJsonException) {
        throw JsonException(e.message, e)
    } catch (e: org.json.JSONException) {
        throw JsonException(e.message, e)
    }
}

/**
 * The next value as a JSONObject, or null (the value skipped) if it is no object.
 */
@Throws(JsonException::class, IOException::class)
fun JsonReader.optJSONObject(): JSONObject? = if (peekObject()) readValue() as JSONObject else {
    skipValue()
    null
}

/**
 * The next value as a JSONArray; throws JsonException if it is no array.
 */
@Throws(JsonException::class, IOException::class)
fun JsonReader.getJSONArray(): JSONArray = if (peekArray()) readValue() as JSONArray else {
    throw JsonException("Expected an array")
}
