package de.evlator.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * any written data goes into {@link #input} - {@link GrowingByteArrayInputStream#write(byte[], int, int)}.
 *
 * @see GrowingByteArrayInputStream
 */
public class GrowingByteArrayOutputStream extends OutputStream {
	GrowingByteArrayInputStream input;

	public GrowingByteArrayOutputStream() {
		this(GrowingByteArrayInputStream.DEFAULT_GROWSIZE, true);
	}

	public GrowingByteArrayOutputStream(final int growsize) {
		this(growsize, true);
	}

	/**
	 * The two streams share one buffer: all written data is stored in the paired input stream.
	 * hasReader=false is used when the input stream builds this object itself.
	 */
	GrowingByteArrayOutputStream(final int growsize, final boolean hasReader) {
		if (hasReader) {
			this.input = new GrowingByteArrayInputStream(growsize, false);
			this.input.output = this;
		}
	}

	@Override
	public void close() throws IOException {
		// This closes the shared input stream. Closing either side a second time has no effect.
		this.input.close();
	}

	@Override
	public void write(final int b) throws IOException {
		this.input.write(b);
	}

	@Override
	public void write(final byte[] b) throws IOException {
		this.input.write(b);
	}

	@Override
	public void write(final byte[] b, final int off, final int len) throws IOException {
		this.input.write(b, off, len);
	}

	public GrowingByteArrayInputStream getInputStream() {
		return this.input;
	}

	/**
	 * Removes all written bytes of wrapped {@link GrowingByteArrayInputStream}.
	 */
	public void clear() {
		this.input.clear();
	}

	/**
	 * @see GrowingByteArrayInputStream#getBytes()
	 */
	public byte[] getBytes() {
		return this.input.getBytes();
	}

	/**
	 * @see GrowingByteArrayInputStream#getBytesNoCopy()
	 */
	public byte[] getBytesNoCopy() {
		return this.input.getBytesNoCopy();
	}

	public String getString() {
		return this.input.getString();
	}

	public String getString(final Charset charset) {
		return this.input.getString(charset);
	}
}
