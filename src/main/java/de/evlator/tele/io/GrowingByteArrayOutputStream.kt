/*
 * Collects written bytes in a GrowingByteArrayInputStream that it creates and links back to
 * itself, so data written here can be read or fetched from that paired input. Every write, close,
 * clear and getter is forwarded to the input; without one, writes are dropped and getters return
 * null.
 */
package de.evlator.tele.io

import java.io.IOException
import java.io.OutputStream
import java.nio.charset.Charset

class GrowingByteArrayOutputStream
constructor(
    growSize: Int = 32768,
    initialize: Boolean = true
) : OutputStream() {

    var input: GrowingByteArrayInputStream? = null

    // With initialize false, input stays null until assigned from outside; the back link is set
    // before the field so both sides point at each other.
    init {
        if (initialize) {
            val input = GrowingByteArrayInputStream(growSize, false)
            input.output = this
            this.input = input
        }
    }

    @Throws(IOException::class)
    override fun close() {
        if (input != null) {
            input!!.close()
        }
    }

    @Throws(IOException::class)
    override fun write(oneByte: Int) {
        input?.write(oneByte)
    }

    @Throws(IOException::class)
    override fun write(buffer: ByteArray) {
        input?.write(buffer)
    }

    @Throws(IOException::class)
    override fun write(buffer: ByteArray, offset: Int, count: Int) {
        input?.write(buffer, offset, count)
    }

    fun clear() {
        if (input != null) {
            input!!.clear()
        }
    }

    fun getBytes(): ByteArray? {
        return if (input != null) {
            input!!.getBytes()
        } else null
    }

    fun getBytesNoCopy(): ByteArray? {
        return if (input != null) {
            input!!.getBytesNoCopy()
        } else null
    }

    fun getString(): String? {
        return if (input != null) {
            input!!.getString()
        } else null
    }

    fun getString(charset: Charset): String? {
        return if (input != null) {
            input!!.getString(charset)
        } else null
    }
}
