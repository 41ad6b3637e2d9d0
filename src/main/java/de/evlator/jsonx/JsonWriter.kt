/*
 * Writes JSON text token by token to an Appendable and rejects orders that would give invalid
 * JSON. mScopes is a stack of one-character markers, one per open array or object, that records
 * whether a comma is needed. open, close and literal all run through beforeValue, which updates
 * the top marker before a value is written. Once the outermost value ends, mDone blocks a second
 * top-level value.
 */
package de.evlator.jsonx

import org.json.JSONObject

/**
 * Writes JSON text to [out] as it is built, checking that names and values come in a valid
 * order. Misuse throws JsonException.
 */
abstract class JsonWriter(private val out: Appendable) {

    // one entry per open array ('[' empty, ']' not empty) or object ('{' empty, '}' not empty,
    // ':' after a name)
    private val mScopes = StringBuilder()
    /**
     * Set when a value ends at depth zero, for example after the final endObject; beforeValue then
     * refuses any further top-level value.
     */
    private var mDone = false

    @Throws(JsonException::class)
    open fun beginArray(): JsonWriter = open('[', "[")

    @Throws(JsonException::class)
    open fun endArray(): JsonWriter = close('[', ']', "]")

    @Throws(JsonException::class)
    open fun beginObject(): JsonWriter = open('{', "{")

    @Throws(JsonException::class)
    open fun endObject(): JsonWriter = close('{', '}', "}")

    @Throws(JsonException::class)
    open fun name(name: String): JsonWriter {
        val scope = mScopes.lastOrNull()
        if (scope != '{' && scope != '}') throw JsonException("Name outside an object")
        if (scope == '}') out.append(',')
        out.append(JSONObject.quote(name)).append(':')
        // Marks a name waiting for its value; beforeValue turns ':' into '}', so the next name
        // gets a leading comma.
        mScopes.setCharAt(mScopes.length - 1, ':')
        return this
    }

    @Throws(JsonException::class)
    open fun value(value: String?): JsonWriter = literal(if (value == null) "null" else JSONObject.quote(value))

    @Throws(JsonException::class)
    open fun value(value: Boolean): JsonWriter = literal(value.toString())

    @Throws(JsonException::class)
    open fun value(value: Number): JsonWriter = literal(
        if (value is Double || value is Float) JSONObject.numberToString(value) else value.toString()
    )

    private fun open(scope: Char, text: String): JsonWriter {
        beforeValue()
        out.append(text)
        mScopes.append(scope)
        return this
    }

    private fun close(empty: Char, nonEmpty: Char, text: String): JsonWriter {
        val scope = mScopes.lastOrNull()
        // Example: endArray while the top scope is '{', or with no scope open, throws instead of
        // writing ']'.
        if (scope != empty && scope != nonEmpty) throw JsonException("Nesting problem at $text")
        mScopes.setLength(mScopes.length - 1)
        out.append(text)
        if (mScopes.isEmpty()) mDone = true
        return this
    }

    private fun literal(text: String): JsonWriter {
        beforeValue()
        out.append(text)
        if (mScopes.isEmpty()) mDone = true
        return this
    }

    private fun beforeValue() {
        when (mScopes.lastOrNull()) {
            null -> if (mDone) throw JsonException("JSON must have only one top-level value")
            '[' -> mScopes.setCharAt(mScopes.length - 1, ']')
            ']' -> out.append(',')
            ':' -> mScopes.setCharAt(mScopes.length - 1, '}')
            else -> throw JsonException("Value without a name inside an object")
        }
    }
}
