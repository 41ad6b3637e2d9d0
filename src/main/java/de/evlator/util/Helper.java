package de.evlator.util;

import java.lang.reflect.Array;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small helpers of the old generation: empty constants, null and empty selection, array sizing
 * (the "ideal" sizes are the ones Android's own sparse arrays use), and a few string utilities.
 */
public final class Helper {

	public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
	public static final short[] EMPTY_SHORT_ARRAY = new short[0];
	public static final int[] EMPTY_INT_ARRAY = new int[0];
	public static final long[] EMPTY_LONG_ARRAY = new long[0];
	public static final String EMPTY_STRING = "";
	public static final String[] EMPTY_STRING_ARRAY = new String[0];

	/**
	 * Natural string order; null sorts first.
	 */
	public static final Comparator<String> STRING_COMPARATOR = new Comparator<String>() {
		@Override
		public int compare(final String a, final String b) {
			return a == null ? (b == null ? 0 : -1) : (b == null ? 1 : a.compareTo(b));
		}
	};

	private Helper() {
	}

	/*
	 * Selection
	 */

	/**
	 * @return the first value that is neither null nor of length 0, else null.
	 */
	public static String selectNotEmpty(final String... values) {
		for (final String value : values) {
			if (value != null && value.length() > 0) {
				return value;
			}
		}
		return null;
	}

	/**
	 * @return the first value that is not null, else null.
	 */
	@SafeVarargs
	public static <T> T selectNotNull(final T... values) {
		for (final T value : values) {
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	/**
	 * @return true if the string holds at least one character other than white space.
	 */
	public static boolean ensureValidString(final String value) {
		return value != null && value.trim().length() > 0;
	}

	/*
	 * Comparison
	 */

	public static boolean equals(final Object a, final Object b) {
		return a == b || (a != null && a.equals(b));
	}

	/**
	 * Compares the ranges [start, end) of both arrays; an array too short for the range differs.
	 */
	public static boolean equals(final short[] a, final short[] b, final int start, final int end) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null || a.length < end || b.length < end) {
			return false;
		}
		for (int i = start; i < end; ++i) {
			if (a[i] != b[i]) {
				return false;
			}
		}
		return true;
	}

	public static int max(final int value, final int... values) {
		int max = value;
		for (final int v : values) {
			max = v > max ? v : max;
		}
		return max;
	}

	/*
	 * Array sizes
	 */

	public static int idealByteArraySize(final int need) {
		for (int i = 4; i < 32; i++) {
			if (need <= (1 << i) - 12) {
				return (1 << i) - 12;
			}
		}
		return need;
	}

	public static int idealShortArraySize(final int need) {
		return idealByteArraySize(need * 2) / 2;
	}

	public static int idealIntArraySize(final int need) {
		return idealByteArraySize(need * 4) / 4;
	}

	private static int idealLongArraySize(final int need) {
		return idealByteArraySize(need * 8) / 8;
	}

	public static int idealObjectArraySize(final int need) {
		return idealByteArraySize(need * 4) / 4;
	}

	/*
	 * resize: a copy of exactly the given length, keeping the leading values (the array itself if
	 * the length fits).
	 */

	public static short[] resize(final short[] array, final int length) {
		return array.length == length ? array : Arrays.copyOf(array, length);
	}

	public static int[] resize(final int[] array, final int length) {
		return array.length == length ? array : Arrays.copyOf(array, length);
	}

	public static <T> T[] resize(final T[] array, final int length) {
		return array.length == length ? array : Arrays.copyOf(array, length);
	}

	/**
	 * A copy of the given length keeping the trailing values: growing adds the new slots at the
	 * front, shrinking drops the leading values.
	 */
	public static int[] resizeFromRight(final int[] array, final int length) {
		if (array.length == length) {
			return array;
		}
		final int[] result = new int[length];
		final int count = Math.min(length, array.length);
		System.arraycopy(array, array.length - count, result, length - count, count);
		return result;
	}

	public static long[] resizeFromRight(final long[] array, final int length) {
		if (array.length == length) {
			return array;
		}
		final long[] result = new long[length];
		final int count = Math.min(length, array.length);
		System.arraycopy(array, array.length - count, result, length - count, count);
		return result;
	}

	/*
	 * grow: the array itself if it holds at least length values, else a copy of exactly length.
	 */

	public static short[] grow(final short[] array, final int length) {
		return array.length >= length ? array : Arrays.copyOf(array, length);
	}

	public static int[] grow(final int[] array, final int length) {
		return array.length >= length ? array : Arrays.copyOf(array, length);
	}

	public static long[] grow(final long[] array, final int length) {
		return array.length >= length ? array : Arrays.copyOf(array, length);
	}

	public static <T> T[] grow(final T[] array, final int length) {
		return array.length >= length ? array : Arrays.copyOf(array, length);
	}

	/*
	 * growAligned: like grow, but a copy gets the ideal size for at least length values.
	 */

	public static short[] growAligned(final short[] array, final int length) {
		return array.length >= length ? array : Arrays.copyOf(array, idealShortArraySize(length));
	}

	public static int[] growAligned(final int[] array, final int length) {
		return array.length >= length ? array : Arrays.copyOf(array, idealIntArraySize(length));
	}

	public static long[] growAligned(final long[] array, final int length) {
		return array.length >= length ? array : Arrays.copyOf(array, idealLongArraySize(length));
	}

	public static <T> T[] growAligned(final T[] array, final int length) {
		return array.length >= length ? array : Arrays.copyOf(array, idealObjectArraySize(length));
	}

	/*
	 * newAlignedIfTooSmall: the array itself if it holds at least length values, else a new empty
	 * array of the ideal size; the old values are not copied.
	 */

	public static byte[] newAlignedIfTooSmall(final byte[] array, final int length) {
		return array.length >= length ? array : new byte[idealByteArraySize(length)];
	}

	public static short[] newAlignedIfTooSmall(final short[] array, final int length) {
		return array.length >= length ? array : new short[idealShortArraySize(length)];
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] newAlignedIfTooSmall(final T[] array, final int length) {
		return array.length >= length ? array : (T[]) Array.newInstance(array.getClass().getComponentType(), idealObjectArraySize(length));
	}

	/**
	 * @return a copy without the count values from index on.
	 */
	public static <T> T[] remove(final T[] array, final int index, final int count) {
		final T[] result = Arrays.copyOf(array, array.length - count);
		System.arraycopy(array, index + count, result, index, array.length - index - count);
		return result;
	}

	/**
	 * @return the arrays without the null ones (the array itself if it holds no null).
	 */
	public static <T> T[][] stripNulls(final T[][] arrays) {
		int count = 0;
		for (final T[] array : arrays) {
			if (array != null) {
				++count;
			}
		}
		if (count == arrays.length) {
			return arrays;
		}
		final T[][] result = Arrays.copyOf(arrays, count);
		count = 0;
		for (final T[] array : arrays) {
			if (array != null) {
				result[count++] = array;
			}
		}
		return result;
	}

	/*
	 * Strings
	 */

	public static int countCharIn(final CharSequence text, final char c) {
		int count = 0;
		for (int i = 0, n = text.length(); i < n; ++i) {
			if (text.charAt(i) == c) {
				++count;
			}
		}
		return count;
	}

	/**
	 * @return the positions of c in text, ascending.
	 */
	public static int[] indiciesOf(final CharSequence text, final char c) {
		int[] result = EMPTY_INT_ARRAY;
		int count = 0;
		for (int i = 0, n = text.length(); i < n; ++i) {
			if (text.charAt(i) == c) {
				result = growAligned(result, count + 1);
				result[count++] = i;
			}
		}
		return resize(result, count);
	}

	/**
	 * Splits at every separator; empty parts are kept, so "a//b" gives "a", "", "b".
	 */
	public static String[] split(final String text, final char separator) {
		final ArrayList<String> parts = new ArrayList<String>();
		int start = 0;
		for (int i = text.indexOf(separator); i >= 0; i = text.indexOf(separator, start)) {
			parts.add(text.substring(start, i));
			start = i + 1;
		}
		parts.add(text.substring(start));
		return parts.toArray(EMPTY_STRING_ARRAY);
	}

	/**
	 * Normalizes a search input: trimmed, every run of white space made one space ("" for null).
	 * With lowerCase the result is also lower-cased. '*' wildcards are kept.
	 */
	public static String mangleSearchString(final String search, final boolean lowerCase) {
		if (search == null) {
			return EMPTY_STRING;
		}
		final String result = search.trim().replaceAll("\\s+", " ");
		return lowerCase ? result.toLowerCase(java.util.Locale.GERMAN) : result;
	}

	/**
	 * @return alternating keys and values as a map in the given order.
	 */
	public static Map<String, String> toMap(final String... keysAndValues) {
		final Map<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	/**
	 * @return the identity of the object as hex, e.g. for logging views ("null" for null).
	 */
	public static String getHexString(final Object object) {
		return object == null ? "null" : Integer.toHexString(System.identityHashCode(object));
	}

	/**
	 * @return the lower-case hex MD5 of the UTF-8 bytes of the text, null for null.
	 */
	public static String md5str(final String text) {
		if (text == null) {
			return null;
		}
		try {
			final byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
			final StringBuilder sb = new StringBuilder(digest.length * 2);
			for (final byte b : digest) {
				sb.append(Character.forDigit((b >> 4) & 0x0F, 16)).append(Character.forDigit(b & 0x0F, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static final Pattern BBCODE_URL = Pattern.compile("\\[url=([^\\]]*)\\](.*?)\\[/url\\]", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern BBCODE_URL_PLAIN = Pattern.compile("\\[url\\](.*?)\\[/url\\]", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern BBCODE_TAG = Pattern.compile("\\[(/?)(b|i|u|s)\\]", Pattern.CASE_INSENSITIVE);

	/**
	 * Turns BBCode into HTML for Html.fromHtml: [b], [i], [u], [s], [url=href]text[/url],
	 * [url]href[/url] and line breaks.
	 */
	public static String bbCodeToHtml(final String bbCode) {
		if (bbCode == null) {
			return null;
		}
		String html = BBCODE_URL.matcher(bbCode).replaceAll("<a href=\"$1\">$2</a>");
		html = BBCODE_URL_PLAIN.matcher(html).replaceAll("<a href=\"$1\">$1</a>");
		final Matcher tags = BBCODE_TAG.matcher(html);
		final StringBuffer sb = new StringBuffer();
		while (tags.find()) {
			tags.appendReplacement(sb, "<" + tags.group(1) + tags.group(2).toLowerCase(java.util.Locale.ROOT) + ">");
		}
		tags.appendTail(sb);
		return sb.toString().replace("\r\n", "\n").replace("\n", "<br/>");
	}
}
