/*
 * Builds JSON text in memory through JsonWriter's order checks, appending to a StringBuilder. The
 * overrides only narrow the return type so chained calls stay JsonStringer; toString gives the
 * text built so far, whether complete or not.
 */
package de.evlator.jsonx

/**
 * Builds JSON text in a StringBuilder; [toString] returns it.
 */
class JsonStringer(private val mBuilder: StringBuilder = StringBuilder()) : JsonWriter(mBuilder) {

    override fun beginArray(): JsonStringer = super.beginArray() as JsonStringer

    override fun endArray(): JsonStringer = super.endArray() as JsonStringer

    override fun beginObject(): JsonStringer = super.beginObject() as JsonStringer

    override fun endObject(): JsonStringer = super.endObject() as JsonStringer

    override fun name(name: String): JsonStringer = super.name(name) as JsonStringer

    override fun value(value: String?): JsonStringer = super.value(value) as JsonStringer

    override fun value(value: Boolean): JsonStringer = super.value(value) as JsonStringer

    override fun value(value: Number): JsonStringer = super.value(value) as JsonStringer

    override fun toString(): String = mBuilder.toString()
}
