package de.evlator.util;

import java.util.Arrays;

/**
 * Maps short keys to objects, like android.util.SparseArray: keys are kept ascending in one array
 * and found by binary search, values sit at the same index in a second array.
 */
public class ShortSparseArray<E> {

	private short[] aKeys = Helper.EMPTY_SHORT_ARRAY;
	private Object[] aValues = new Object[0];
	private int aSize;

	/**
	 * @return the value mapped from key, or null.
	 */
	@SuppressWarnings("unchecked")
	public E get(final short key) {
		final int i = Arrays.binarySearch(aKeys, 0, aSize, key);
		return i < 0 ? null : (E) aValues[i];
	}

	/**
	 * Adds the mapping, replacing the value of an existing key.
	 */
	public void put(final short key, final E value) {
		int i = Arrays.binarySearch(aKeys, 0, aSize, key);
		if (i >= 0) {
			aValues[i] = value;
			return;
		}
		i = ~i;
		if (aSize == aKeys.length) {
			final int n = Helper.idealShortArraySize(aSize + 1);
			aKeys = Arrays.copyOf(aKeys, n);
			aValues = Arrays.copyOf(aValues, n);
		}
		System.arraycopy(aKeys, i, aKeys, i + 1, aSize - i);
		System.arraycopy(aValues, i, aValues, i + 1, aSize - i);
		aKeys[i] = key;
		aValues[i] = value;
		++aSize;
	}

	/**
	 * Removes the mapping from key, if any.
	 */
	public void remove(final short key) {
		final int i = Arrays.binarySearch(aKeys, 0, aSize, key);
		if (i >= 0) {
			removeAt(i);
		}
	}

	/**
	 * Removes the mapping at index; the later mappings move down one index.
	 */
	public void removeAt(final int index) {
		System.arraycopy(aKeys, index + 1, aKeys, index, aSize - index - 1);
		System.arraycopy(aValues, index + 1, aValues, index, aSize - index - 1);
		aValues[--aSize] = null;
	}

	public int size() {
		return aSize;
	}

	/**
	 * @return the key at index; keys ascend with the index.
	 */
	public short keyAt(final int index) {
		return aKeys[index];
	}

	@SuppressWarnings("unchecked")
	public E valueAt(final int index) {
		return (E) aValues[index];
	}

	/**
	 * @return the index of key, or a negative number if it is not mapped.
	 */
	public int indexOfKey(final short key) {
		return Arrays.binarySearch(aKeys, 0, aSize, key);
	}

	/**
	 * @return the index of the first mapping to this very object (compared by identity), or -1.
	 */
	public int indexOfValue(final E value) {
		for (int i = 0; i < aSize; ++i) {
			if (aValues[i] == value) {
				return i;
			}
		}
		return -1;
	}

	public void clear() {
		Arrays.fill(aValues, 0, aSize, null);
		aSize = 0;
	}
}
