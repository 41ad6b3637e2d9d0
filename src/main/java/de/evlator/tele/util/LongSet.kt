package de.evlator.tele.util

import java.util.Arrays

/**
 * Spezialized long value set. Contains the value(s) only once, contains them sorted.
 *
 */
class LongSet(initialSize: Int = 4, growSize: Int = 4) {
    /**
     * Unlike IntSet, initialSize is used directly: 0 is allowed, and a negative value makes
     * LongArray throw NegativeArraySizeException. Only the first aSize entries count; they stay
     * ascending and distinct.
     */
    private var aValues = LongArray(initialSize)
    private var aGrowSize: Int
    private var aSize = 0

    /**
     * Retrieve a performant binary search for the key.
     *
     * @param aValues    Array of values to look in.
     * @param aSize        Maximum position in the array to consider.
     * @param aKey        The key value to search.
     * @return Position in the array.
     */
    private fun binarySearch(aValues: LongArray, aSize: Int, aKey: Long): Int {
        var low = 0
        var high = aSize - 1
        while (low <= high) {
            // (low + high) ushr 1 halves unsigned, keeping mid non-negative if the sum overflows.
            val mid = low + high ushr 1
            val midVal = aValues[mid]
            if (midVal < aKey) low = mid + 1 else if (midVal > aKey) high = mid - 1 else return mid // key found
        }
        // Returns -(insertion point) - 1 when absent. Example: [2, 5] with key 3 gives -2.
        return low.inv() // key not found
    }

    /* ********************************************************************************************
     * PUBLIC METHODS
     * ********************************************************************************************/
    /**
     * Constructor.
     *
     * @param initialSize    Optional initial size of the array, defaults to `4`.
     * @param growSize        Optional grow size of the array, defaults to `4`.
     */
    init {
        // growSize is stored as given and is not clamped to 1 as in IntSet. add needs it positive
        // to make room in a full array.
        aGrowSize = growSize
    }

    /**
     * Add a new value to the set.
     *
     * @param aValue    A new value.
     * @return      **true**    If the value has been add. **false** if the value
     * has been already part of the set.
     */
    fun add(aValue: Long): Boolean {
        if (binarySearch(aValues, aSize, aValue) >= 0) return false
        if (aSize == aValues.size) aValues = Helper.resize(aValues, aSize + aGrowSize)
        aValues[aSize++] = aValue
        // The value was appended at the end; sorting the first aSize entries restores order.
        Arrays.sort(aValues, 0, aSize)
        return true
    }

    /**
     * Remove a given value from the set.
     *
     * @param aValue    A value to remove.
     * @return        **true**    If the value has been remove removed. **false** if the value
     * was not part of the set.
     */
    fun remove(aValue: Long): Boolean {
        if (aSize == 0) return false
        val idx = binarySearch(aValues, aSize, aValue)
        if (idx < 0) return false
        // The last element was removed, so no shift is needed.
        if (--aSize == idx) return true
        System.arraycopy(aValues, idx + 1, aValues, idx, aSize - idx)
        return true
    }

    /**
     * Check for a given value if it is an element of this set.
     *
     * @param aValue    A value to check.
     * @return      **true** if the value is part of the set.
     */
    fun has(aValue: Long): Boolean {
        return aSize > 0 && binarySearch(aValues, aSize, aValue) >= 0
    }

    /**
     * Remove all elements from this set.
     */
    fun clear() {
        // Keeps the array; stale values remain beyond aSize.
        aSize = 0
    }

    /**
     * Retrieve an element by index.
     *
     * @param aIndex    Index to the element to retrieve.
     * @return The value of the retrieved element.
     */
    operator fun get(aIndex: Int): Long {
        return aValues[aIndex]
    }

    /**
     * Retrieve the current size of the set.
     *
     * @return Count of values in the set.
     */
    fun size(): Int {
        return aSize
    }

    /**
     * Return an array of values.
     *
     * @return An array of values. **Note:** The given array will be a copy of the impl' internal array, so modifications are *not* transferred.
     */
    fun toArray() = when {
        (aSize == 0) -> Helper.EMPTY_LONG_ARRAY
        (aSize == aValues.size) -> aValues.clone()
        else -> aValues.copyOf(aSize)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is LongSet || aSize != other.aSize) return false
        if (aSize > 0) for (i in 0 until aSize) {
            if (aValues[i] != other.aValues[i]) return false
        }
        return true
    }

    override fun hashCode(): Int {
        var h = 1
        for (i in 0 until aSize) h = 31 * h + aValues[i].hashCode()
        return h
    }

    /**
     * Is this set empty?
     *
     * @return **true** is this set contains no elements.
     */
    fun isEmpty() = aSize == 0

    /**
     * Count element less or equal the parameter value itself.
     *
     * @param aValue    Limiting (compare) value.
     * @return Number of elements less or equal aValue.
     */
    fun countLessOrEqual(aValue: Long): Int {
        if (aSize > 0) {
            for (i in 0 until aSize) {
                val v = aValues[i]
                // Example: [2, 5, 9] with 5 gives 2, with 6 gives 2, and with 10 falls through to
                // 3.
                if (v >= aValue) return if (v == aValue) i + 1 else i
            }
        }
        return aSize
    }

    /**
     * Index the largest value in the set &lt;= aValue.
     *
     * @param aValue    A valid value.
     * @return  Found index of the value, which fulfills the above condition, else *-1*.
     */
    fun indexOfLessOrEqual(aValue: Long): Int {
        if (aSize > 0) {
            for (i in 0 until aSize) {
                val v = aValues[i]
                // Example: [2, 5, 9] with 6 gives 1 and with 1 gives -1. With 10 it falls through
                // to 2, and an empty set gives -1.
                if (v >= aValue) return if (v > aValue) i - 1 else i
            }
        }
        return aSize - 1
    }

    /**
     * Initialize this instance with another one.
     *
     * @param source    Instance to copy.
     */
    fun set(source: LongSet) {
        if (source.aSize > aValues.size) aValues = LongArray(source.aSize)
        // Copies before aSize is updated. A larger existing array is reused.
        System.arraycopy(source.aValues, 0, aValues, 0, source.aSize)
        aSize = source.aSize
    }
}
