package de.evlator.io;

import de.evlator.util.Helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Internal buffer grows as needed - buffer is compacted and reused if there are
 * enough free bytes available.
 * <p>
 * <b>Not thread safe!</b> You would need to externalize synchronization
 * yourself.
 * <p>
 * You can write to this stream or write using a {@link GrowingByteArrayOutputStream}.
 * You then can read from the {@link GrowingByteArrayInputStream}. Or get the internal
 * array directly by calling {@link #getBytes()} or using the zero-copy alternative {@link #getBytesNoCopy()}.
 */
public class GrowingByteArrayInputStream extends InputStream {
	static final int DEFAULT_GROWSIZE = 32 * 1024;

	private static final String EMPTY_STRING = "";

	GrowingByteArrayOutputStream output;
	private int offset;
	private int length;
	private int growSize;

	private byte[] buffer = Helper.EMPTY_BYTE_ARRAY;

	private boolean closed;

	/**
	 * Passing hasWriter=false lets the paired output stream link itself back without each
	 * constructor building a new partner forever.
	 */
	GrowingByteArrayInputStream(final int growsize, final boolean hasWriter) {
		if (hasWriter) {
			this.output = new GrowingByteArrayOutputStream(growsize, false);
			this.output.input = this;
		}
		this.growSize = growsize;
	}

	public GrowingByteArrayInputStream() {
		this(DEFAULT_GROWSIZE, true);
	}

	public GrowingByteArrayInputStream(final int growsize) {
		this(growsize, true);
	}

	public OutputStream getOutputStream() {
		return output;
	}

	@Override
	public synchronized void close() throws IOException {
		// A second close() has no effect. After close, the buffer is null, so any further access fails.
		if (this.closed) return;
		this.closed = true;
		this.buffer = null;
		this.length = 0;
	}

	@Override
	public synchronized int available() throws IOException {
		return this.length;
	}

	@Override
	public synchronized int read() throws IOException {
		if (this.closed) throw new IOException();
		if (this.length == 0) return -1;

		this.length--;
		return this.buffer[this.offset++] & 0xFF;
	}

	@Override
	public int read(final byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	public synchronized int read(final byte[] b, final int off, final int len) throws IOException {
		if (this.closed) throw new IOException();

		final int n = Math.min(this.length, len);
		if (n > 0) {
			System.arraycopy(this.buffer, this.offset, b, off, n);
			this.length -= n;
			this.offset += n;
			return n;
		} else {
			// Returns 0 for a request with len 0, -1 when no data is left.
			return len == 0 ? 0 : -1;
		}
	}

	void write(final byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	synchronized void write(final byte[] b, final int off, final int len) throws IOException {
		ensure(len);
		// really need to copy here.
		System.arraycopy(b, off, this.buffer, this.offset + this.length, len);
		this.length += len;
	}

	synchronized void write(final int b) throws IOException {
		ensure(1);
		this.buffer[this.offset + this.length++] = (byte) b;
	}

	private void ensure(final int needed) {
		// Three cases: enough room after the data, so nothing happens; enough total room, so the
		// data moves to the front; otherwise the buffer is reallocated.
		if ((this.buffer.length - this.offset - this.length) < needed) {
			if ((this.buffer.length - this.length) < needed) {
				// not enough free space (resize needed)
				// grow so we don't have too many resizings
				final byte[] buffer = new byte[Helper.idealByteArraySize(this.buffer.length + ((needed / this.growSize) + ((needed % this.growSize) != 0 ? 1 : 0)) * this.growSize)];

				System.arraycopy(this.buffer, this.offset, buffer, 0, this.length);
				this.buffer = buffer;
				this.offset = 0;
			} else {
				// enough free space but we have to compact
				if (this.offset < this.buffer.length) System.arraycopy(this.buffer, this.offset, this.buffer, 0, this.length);
				this.offset = 0;
			}
		}
	}

	/**
	 * Returns a new byte array with the content of this stream. Thus you get a
	 * copy of the bytes/data.
	 *
	 * @return new byte array copy
	 */
	public byte[] getBytes() {
		if (this.length > 0) {
			final byte[] result = new byte[this.length];
			System.arraycopy(this.buffer, this.offset, result, 0, Math.min(this.buffer.length - this.offset, this.length));
			System.arraycopy(this.buffer, 0, result, Math.min(this.buffer.length - this.offset, this.length), this.length - Math.min(this.buffer.length - this.offset, this.length));
			return result;
		}
		return Helper.EMPTY_BYTE_ARRAY;
	}

	@Override
	public String toString() {
		return new StringBuilder().append(getClass().getName()).append("[size=").append(this.buffer != null ? this.buffer.length : 0).append(" growsize=").append(this.growSize).append(" offset=").append(this.offset)
		        .append(" length=").append(this.length).append(" closed=").append(this.closed).append("]").toString();
	}

	/**
	 * Removes all written bytes.
	 */
	public void clear() {
		if (!this.closed) {
			// The buffer is released rather than zeroed, so the next write allocates a new one.
			this.buffer = Helper.EMPTY_BYTE_ARRAY;
			this.offset = 0;
			this.length = 0;
		}
	}

	/**
	 * Get the internal buffer. This buffer might be too large and not hold only the written
	 * bytes/data !<br>
	 * Using this method is faster since it avoids byte array copies.
	 *
	 * @return the internal buffer
	 */
	public byte[] getBytesNoCopy() {
		if (this.length > 0) {
			// if here is data in buffer perhaps it was not at buffers zero
			// position, so in such a case align.
			align();

			// be aware of bytes after buffers length if length > buffers length
			return this.buffer;
		}
		return Helper.EMPTY_BYTE_ARRAY;
	}

	public String getString() {
		return getString(Charset.defaultCharset());
	}

	public String getString(final Charset charset) {
		if (this.length > 0) {
			if ((this.offset + this.length) > this.buffer.length) {
				align();
			}

			// Decodes in place from offset, without copying the bytes.
			return charset.decode(ByteBuffer.wrap(this.buffer, this.offset, this.length)).toString();
		} else {
			return EMPTY_STRING;
		}
	}

	/**
	 * ensures that there is not an strange offset for the readable data
	 */
	private void align() {
		if ((this.offset != 0) && ((this.offset + this.length) > this.buffer.length)) {
			if (this.buffer.length == this.length) {
				// it seems the buffer is full. Be careful: everything after length
				// a garbage-data but we ignore this.
				final int last = this.length - 1;
				if (this.buffer.length / 2 > this.offset) {
					while (this.offset-- != 0) {
						final byte tmp = this.buffer[0];
						System.arraycopy(this.buffer, 1, this.buffer, 0, last);
						this.buffer[last] = tmp;
					}
				} else {
					while (this.offset++ != this.length) {
						final byte tmp = this.buffer[last];
						System.arraycopy(this.buffer, 0, this.buffer, 1, last);
						this.buffer[0] = tmp;
					}
				}
			}
		} else if (this.offset != 0) {
			// Moves the data to index 0, so array-level callers can read it from the start.
			System.arraycopy(this.buffer, this.offset, this.buffer, 0, this.length);
		}
		this.offset = 0;
	}

	/**
	 * writes anything which is in that stream into given {@code os}
	 *
	 * @param os
	 *            target
	 * @return how much bytes were pumped
	 * @throws IOException
	 *             if writing to {@code os} fails
	 */
	public int pump(final OutputStream os) throws IOException {
	    // Empties the stream but keeps the buffer for later writes.
	    if (this.length > 0) {
            os.write(this.buffer, this.offset, this.length);
            final int result = this.length;
            this.offset = 0;
            this.length = 0;
            return result;
        }

        return 0;
    }
}
