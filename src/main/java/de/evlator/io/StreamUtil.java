package de.evlator.io;

import de.evlator.tele.io.StreamProgress;
import de.evlator.util.DebugFlags;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * A single buffer is cached and shared. Concurrent callers each get a fresh buffer when the cached
 * one has already been taken.
 */
public class StreamUtil {

	/**
	 * size of reusable buffer - only used buffer for 'generic' read/write
	 */
	private final static int BUFFERSIZE = 32*2*1024;

	/**
	 * reusable buffer
	 */
	private static byte[] mBuffer;

	/**
	 * transforms any given {@link InputStream} into a String with the default
	 * charset.
	 */
	public static String getContent(final InputStream is) throws IOException {
		return getContent(is, Charset.defaultCharset());
	}

	/**
	 * transforms any given {@link InputStream} into a String using given charset
	 *
	 * @see #getContent(InputStream)
	 */
	public static String getContent(final InputStream is, final Charset charset) throws IOException {
		return getContent(is, charset, null);
	}

	public static String getContent(final InputStream is, final StreamProgress progress) throws IOException {
		return getContent(is, Charset.defaultCharset(), progress);
	}

	public static String getContent(final InputStream is, final Charset charset, final StreamProgress progress) throws IOException {
		// Reads the stream's contents directly and then clears it. The stream is consumed, just as
		// a normal read would consume it.
		if (is instanceof GrowingByteArrayInputStream) {
			GrowingByteArrayInputStream gbais = (GrowingByteArrayInputStream) is;
			String result = gbais.getString(charset);
			if (DebugFlags.STREAM_DATA) Log.v(StreamUtil.class, result);
			gbais.clear();
			return result;
		}
		final GrowingByteArrayOutputStream baos = new GrowingByteArrayOutputStream();
		try {
			pump(is, baos, progress);
			return baos.getString(charset);
		} finally {
			baos.close();
		}
	}

	/**
	 * writes any data in given {@code is} to {@code os} using a
	 * {@link #take()n buffer}).
	 *
	 * @return how much data were pumped
	 */
	public static int pump(final InputStream is, final OutputStream os) throws IOException {
		// optimized case to avoid further copies
		if (is instanceof GrowingByteArrayInputStream) return ((GrowingByteArrayInputStream) is).pump(os);

		int result = 0;
		byte[] buffer = take();
		try {
			int len = is.read(buffer);
			// Stops as soon as read() returns 0 or -1.
			while (len > 0) {
				os.write(buffer, 0, len);
				result += len;

				len = is.read(buffer);
			}
		} finally {
			// The buffer is handed back even if reading or writing throws, so later callers can
			// reuse it.
			put(buffer);
		}
		return result;
	}

	/**
	 * @see #pump(InputStream, OutputStream)
	 *
	 */
	public static int pump(final InputStream is, final OutputStream os, final StreamProgress progress) throws IOException {
		if (progress != null) {
			int result = 0;
			byte[] buffer = take();
			try {
				int len = is.read(buffer);
				// The abort flag is checked once per chunk, so one chunk that was already read may
				// go unwritten. The progressed count keeps growing across calls.
				while (!progress.abort && len > 0) {
					os.write(buffer, 0, len);
					result += len;
					progress.progressed += len;

					len = is.read(buffer);
				}
			} finally {
				put(buffer);
			}
			return result;
		} else {
			return pump(is, os);
		}
	}

	/**
	 * @return do not use this buffer in more than one thread. You have to
	 *         {@link #put(byte[])} it - next time someone (you, too) might use
	 *         it.
	 */
	private synchronized static byte[] take() {
		byte[] buffer;
		if (mBuffer != null) {
			try {
				buffer = mBuffer;
			} finally {
				mBuffer = null;
			}
		} else {
			// we don't have a buffer
			buffer = new byte[BUFFERSIZE];
		}
		return buffer;
	}

	/**
	 * gives a buffer back to be able to use it later
	 */
	private synchronized static void put(final byte[] buffer) {
		// Only one buffer is kept; extra buffers returned are discarded.
		if (mBuffer == null) {
			mBuffer = buffer;
		} else {
			Log.d(StreamUtil.class, ".put(...) - there was a buffer -> dropping");
		}
	}

}
