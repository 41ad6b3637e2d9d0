/*
 * Acts as an in-memory pipe: write appends bytes to the end of a growable array, and read consumes
 * them from the front. The unread bytes always sit in buffer from offset for length bytes. Reads
 * advance offset, writes extend length, and ensure shifts or reallocates the array so that each
 * write fits after the unread bytes. With initialize true, a paired GrowingByteArrayOutputStream
 * is created and each object holds a reference to the other. After close the data is dropped and
 * reads throw IOException.
 */
package de.evlator.tele.io

import de.evlator.tele.util.Helper
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.charset.Charset
import kotlin.math.min

class GrowingByteArrayInputStream(private val growSize: Int = DEFAULT_GROW_SIZE,
                                  initialize: Boolean = true):
        InputStream() {

    /**
     * Unread bytes occupy buffer[offset until offset + length].
     */
    private var buffer: ByteArray = Helper.EMPTY_BYTE_ARRAY
    private var offset = 0
    private var length = 0
    private var closed = false

    var output: GrowingByteArrayOutputStream? = null

    init {
        if (initialize) {
            val `is` = GrowingByteArrayOutputStream(growSize, false)
            `is`.input = this
            this.output = `is`
        }
    }

    @Synchronized
    @Throws(IOException::class)
    override fun close() {
        // A second close has no effect.
        if (closed) {
            return
        }

        closed = true
        buffer = Helper.EMPTY_BYTE_ARRAY
        length = 0
    }

    @Synchronized
    @Throws(IOException::class)
    override fun available(): Int {
        // All unread data is in memory, so this reports the full remaining count, and 0 after
        // close.
        return length
    }

    @Synchronized
    @Throws(IOException::class)
    override fun read(): Int {
        if (closed) {
            throw IOException()
        } else if (length == 0) {
            // An empty buffer gives end of stream immediately rather than waiting for a later
            // write.
            return -1
        }

        length--

        return buffer[offset++].toInt() and 0xFF
    }

    @Throws(IOException::class)
    override fun read(buffer: ByteArray): Int {
        return read(buffer, 0, buffer.size)
    }

    @Synchronized
    @Throws(IOException::class)
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (closed) {
            throw IOException()
        }

        val b = this.buffer
        val len = min(this.length, length)

        if (len > 0) {
            System.arraycopy(b, this.offset, buffer, offset, len)

            this.length -= len
            this.offset += len

            return len
        }

        // 0 is returned when length is 0, -1 when no data is left.
        return if (length == 0) 0 else -1
    }

    @Throws(IOException::class)
    fun write(buffer: ByteArray) {
        write(buffer, 0, buffer.size)
    }

    @Synchronized
    @Throws(IOException::class)
    fun write(buffer: ByteArray, offset: Int, length: Int) {
        ensure(length)
        System.arraycopy(buffer, offset, this.buffer, this.offset + this.length, length)
        this.length += length
    }

    @Synchronized
    @Throws(IOException::class)
    fun write(oneByte: Int) {
        ensure(1)
        buffer[offset + length++] = oneByte.toByte()
    }

    /**
     * When free space after the unread bytes is too small, there are two cases. If total free
     * space is also too small, the array grows by inc rounded up to a multiple of growSize.
     * Example: with growSize 32768 and inc 40000, grow is 32768 × 2 = 65536. Otherwise the unread
     * bytes are shifted to index 0. Example: size 100, offset 60, length 30, inc 20 has only 10
     * free after the data but 70 in total, so it shifts.
     */
    private fun ensure(inc: Int) {
        val b = buffer
        val bl: Int = b.size
        val off = offset
        val len = length

        if (bl - off - len < inc) {
            if (b.size - len < inc) {
                val grow = growSize * (inc / growSize + if (inc % growSize != 0) 1 else 0)
                val d = ByteArray(Helper.idealByteArraySize(b.size + grow))
                System.arraycopy(b, offset, d, 0, length)
                buffer = d
                offset = 0
            } else {
                // When offset equals the array size, nothing is unread, so only offset needs
                // resetting.
                if (off < b.size) {
                    System.arraycopy(b, off, b, 0, len)
                }

                offset = 0
            }
        }
    }

    @Synchronized
    fun getBytes(): ByteArray? {
        if (length > 0) {
            val buffer = ByteArray(length)
            val part = min(this.buffer.size - offset, length)
            System.arraycopy(this.buffer, offset, buffer, 0, part)

            val left = min(this.buffer.size - offset, length)
            System.arraycopy(this.buffer, 0, buffer, part, length - left)

            return buffer
        } else {
            return Helper.EMPTY_BYTE_ARRAY
        }
    }

    override fun toString(): String {
        return javaClass.name + "[" + "size=" + buffer.size + " growsize=" +
                growSize + " offset=" + offset + " length=" + length + " closed=" + closed + "]"
    }

    @Synchronized
    fun clear() {
        if (!closed) {
            buffer = Helper.EMPTY_BYTE_ARRAY
            offset = 0
            length = 0
        }
    }

    /**
     * Returns the internal array with the unread bytes moved to index 0. The array can be longer
     * than the data and changes with later writes, so callers need available() for the real
     * length.
     */
    fun getBytesNoCopy(): ByteArray? {
        if (length > 0) {
            align()
            return buffer
        } else {
            return Helper.EMPTY_BYTE_ARRAY
        }
    }

    fun getString(): String? {
        return getString(Charset.defaultCharset())
    }

    /**
     * Decodes the unread bytes without consuming them.
     */
    fun getString(charset: Charset): String? {
        if (length > 0) {
            if (offset + length > buffer.size) {
                align()
            }

            return charset.decode(ByteBuffer.wrap(buffer, offset, length)).toString()
        } else {
            return EMPTY_STRING
        }
    }

    private fun align() {
        val buffer = this.buffer

        if (offset != 0) {
            val off = offset
            val len = length

            if (off + len > buffer.size) {
                if (buffer.size == len) {
                    val length = len - 1

                    // rotate the content byte by byte into place
                    if (buffer.size / 2 > off) {
                        while (offset-- != 0) {
                            val tmp = buffer[0]
                            System.arraycopy(buffer, 1, buffer, 0, length)
                            buffer[length] = tmp
                        }
                    } else {
                        while (offset++ != this.length) {
                            val tmp = buffer[length]
                            System.arraycopy(buffer, 0, buffer, 1, length)
                            buffer[0] = tmp
                        }
                    }
                }

                offset = 0
            } else {
                // Contiguous data is shifted to the front with one arraycopy, which handles the
                // overlapping ranges.
                System.arraycopy(buffer, off, buffer, 0, len)
                offset = 0
            }
        }
    }

    @Synchronized
    @Throws(IOException::class)
    fun pump(output: OutputStream): Int {
        if (length > 0) {
            output.write(buffer, offset, length)

            val write = length

            offset = 0
            length = 0

            return write
        }

        return 0
    }

    companion object {
        /**
         * Default growth step of 32 KiB.
         */
        const val DEFAULT_GROW_SIZE = 32 * 1024
        private const val EMPTY_STRING = ""
    }
}
