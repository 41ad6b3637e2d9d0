/*
 * Copies streams through one reused 64 KiB buffer and reads whole streams into strings. pump with
 * a progress object copies in its own loop, counting into progressed and stopping on abort;
 * without one it hands a GrowingByteArrayInputStream to that stream's own pump and otherwise uses
 * a plain loop. take and put share the cached buffer under a lock.
 */
package de.evlator.tele.io

import de.evlator.tele.util.Log
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset

object StreamUtil {

    private const val BUFFER_SIZE = 65536

    /**
     * Lese alles von stream und erzeuge einen Contentstring mit dem Standard-Zeichenkodierung der jvm.
     */
    @Throws(IOException::class)
    fun getContent(
        stream: InputStream,
        charset: Charset = Charset.defaultCharset(),
        progress: StreamProgress? = null
    ): String? {
        // A growing input already holds its bytes, so the string is built directly and the stream
        // is cleared, with no copy.
        if (stream is GrowingByteArrayInputStream) {
            val thiz = stream
            val result = thiz.getString(charset)
            thiz.clear()
            return result
        }
        GrowingByteArrayOutputStream().use { output ->
            pump(stream, output, progress)
            return output.getString(charset)
        }
    }

    /**
     * Kopiere alle Daten von input nach output.
     *
     * @return Anzahl der kopierten Bytes.
     */
    @Throws(IOException::class)
    fun pump(
        input: InputStream, output: OutputStream,
        progress: StreamProgress? = null
    ): Int {
        if (progress != null) {
            val buffer = take()
            var count = 0
            var r: Int
            try {
                r = input.read(buffer)
                // Abort is checked after each read, so a chunk read just before abort is set is
                // not written; a read of 0 or -1 ends the loop.
                while (!progress.abort && r > 0) {
                    output.write(buffer, 0, r)
                    count += r
                    progress.progressed += r.toLong()
                    r = input.read(buffer)
                }
            } finally {
                // Returning the buffer in finally keeps the cache filled even when a read or write
                // throws.
                put(buffer)
            }
            return count
        } else {
            return pump(input, output)
        }
    }

    /**
     * Kopiere alle Daten von [input] nach [output].
     *
     * @return Anzahl der kopierten Bytes.
     */
    @Throws(IOException::class)
    private fun pump(input: InputStream, output: OutputStream): Int {
        if (input is GrowingByteArrayInputStream) {
            return input.pump(output)
        }

        var count = 0
        var buffer = take()
        try {
            var r = input.read(buffer)
            while (r > 0) {
                output.write(buffer, 0, r)
                count += r
                r = input.read(buffer)
            }
        } finally {
            put(buffer)
        }
        return count
    }

    @Synchronized
    private fun take(): ByteArray {
        var result = this.buffer
        if (result == null) {
            result = ByteArray(BUFFER_SIZE)
        } else {
            this.buffer = null
        }
        return result;
    }

    @Synchronized
    private fun put(buffer: ByteArray) {
        if (this.buffer == null) {
            this.buffer = buffer
        } else {
            Log.d(StreamUtil::class.java, ".put(...) - there was a buffer -> dropping")
        }
    }

    private var buffer: ByteArray? = null
}
