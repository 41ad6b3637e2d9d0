package de.evlator.jsonx

import java.io.BufferedWriter
import java.io.Closeable
import java.io.IOException
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.Writer

/**
 * Writes JSON as UTF-8 to a stream; [close] flushes and closes the stream.
 */
class JsonStreamWriter private constructor(private val mWriter: Writer) : JsonWriter(mWriter), Closeable {

    constructor(outputStream: OutputStream) : this(BufferedWriter(OutputStreamWriter(outputStream, Charsets.UTF_8)))

    @Throws(IOException::class)
    override fun close() = mWriter.close()
}
