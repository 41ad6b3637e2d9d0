package de.evlator.util;

/**
 * Array operations that give a new array.
 */
public final class ArrayUtil {

	private ArrayUtil() {
	}

	/**
	 * @return a copy without the count values from index on.
	 */
	public static <T> T[] remove(final T[] array, final int index, final int count) {
		return Helper.remove(array, index, count);
	}
}
