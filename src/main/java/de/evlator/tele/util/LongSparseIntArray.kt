package de.evlator.tele.util

/**
 * Long to int mapping for the index to store an integer value into the array. The API mostly keeps
 * the Android one (didn't use _long_, mostly use _Long_).
 */
class LongSparseIntArray : Cloneable {
    /**
     * keys holds the first size entries ascending and unique, and values[i] belongs to keys[i].
     * Both arrays always have the same length.
     */
    private var keys = LongArray(0)
    private var values = IntArray(0)

    /**
     * Returns the number of key-value mappings that this SparseIntArray currently stores.
     *
     * @return Number of mappings.
     */
    var size = 0
        @JvmName("size") get
        private set

    /**
     * Creates a new SparseIntArray containing no mappings.
     */
    @JvmOverloads
    constructor(initialCapacity: Int = 10) {
        // Example: initialCapacity 10 gives capacity 13; 0 still gives 1.
        val capacity = idealIntArraySize(initialCapacity)
        keys = LongArray(capacity)
        values = IntArray(capacity)
        size = 0
    }

    /**
     * <code>true</code> if this map contains no key-value mappings.
     */
    val isEmpty: Boolean
        get() = size == 0

    public override fun clone(): LongSparseIntArray {
        var clone: LongSparseIntArray? = null
        try {
            clone = super.clone() as LongSparseIntArray
            // super.clone() shares the arrays, so both are cloned to keep the copy independent.
            clone.keys = keys.clone()
            clone.values = values.clone()
        } catch (e: CloneNotSupportedException) {
        }
        return clone!!
    }

    /**
     * Gets the int mapped from the specified key, or `0` if no such mapping has been made.
     */
    fun get(key: Long, valueIfKeyNotFound: Int = 0): Int {
        val i = binarySearch(keys, 0, size, key)
        return if (i < 0) {
            valueIfKeyNotFound
        } else {
            values[i]
        }
    }

    /**
     * Removes the mapping from the specified key, if there was any.
     */
    fun delete(key: Long) {
        val i = binarySearch(keys, 0, size, key)
        if (i >= 0) {
            removeAt(i)
        }
    }

    /**
     * Removes the mapping at the given index.
     */
    fun removeAt(index: Int) {
        // Shifts later entries left by one; index must be below size.
        System.arraycopy(keys, index + 1, keys, index, size - (index + 1))
        System.arraycopy(values, index + 1, values, index, size - (index + 1))
        size--
    }

    /**
     * Adds a mapping from the specified key to the specified value, replacing the previous mapping
     * from the specified key if there was one.
     */
    fun put(key: Long, value: Int) {
        var i = binarySearch(keys, 0, size, key)
        if (i >= 0) {
            values[i] = value
        } else {
            // Absent key: inv() turns the search result back into the insertion point.
            i = i.inv()
            if (size >= keys.size) {
                val n: Int = idealIntArraySize(size + 1)
                val nkeys = LongArray(n)
                val nvalues = IntArray(n)
                System.arraycopy(keys, 0, nkeys, 0, keys.size)
                System.arraycopy(values, 0, nvalues, 0, values.size)
                keys = nkeys
                values = nvalues
            }
            // The tail is shifted right only when inserting before the end.
            if (size - i != 0) {
                System.arraycopy(keys, i, keys, i + 1, size - i)
                System.arraycopy(values, i, values, i + 1, size - i)
            }
            keys[i] = key
            values[i] = value
            size++
        }
    }

    fun keyAt(index: Int): Long {
        return keys[index]
    }

    /**
     * Given an index in the range `0...size()-1`, returns the value from the
     * `index`th key-value mapping that this SparseIntArray stores.
     */
    fun valueAt(index: Int): Int {
        return values[index]
    }

    /**
     * Returns the index for which [.keyAt] would return the specified key, or a negative number if the
     * specified key is not mapped.
     */
    fun indexOfKey(key: Long): Int {
        return binarySearch(keys, 0, size, key)
    }

    /**
     * Returns an index for which [.valueAt] would return the specified key, or a negative number if
     * no keys map to the specified value.
     *
     * Beware that this is a linear search, unlike lookups by key, and that multiple keys can map to
     * the same value and this will find only one of them.
     */
    fun indexOfValue(value: Int): Int {
        for (i in 0 until size) if (values[i] == value) return i
        return -1
    }

    /**
     * Removes all key-value mappings from this SparseIntArray.
     */
    fun clear() {
        // Arrays are kept; entries beyond size are ignored.
        size = 0
    }

    /**
     * Puts a key/value pair into the array, optimizing for the case where the key is greater than
     * all existing keys in the array.
     */
    fun append(key: Long, value: Int) {
        // A key not strictly greater than the last one falls back to put, which keeps order and
        // replaces an equal key.
        if (size != 0 && key <= keys[size - 1]) {
            put(key, value)
            return
        }
        if (size >= keys.size) {
            val n: Int = idealIntArraySize(size + 1)
            val nkeys = LongArray(n)
            val nvalues = IntArray(n)
            System.arraycopy(keys, 0, nkeys, 0, keys.size)
            System.arraycopy(values, 0, nvalues, 0, values.size)
            keys = nkeys
            values = nvalues
        }
        keys[size] = key
        values[size] = value
        size++
    }

    /**
     * Replaces the value at the given index.
     *
     * @return The previous value at that index.
     */
    fun putValueAt(index: Int, value: Int) : Int {
        val v = values[index]
        values[index] = value
        return v
    }

    /**
     * Put all mappings of passed instance, the current instance may be appended!
     *
     * @param array    Mappings.
     */
    fun put(array: LongSparseIntArray) {
        for (i in array.size - 1 downTo 0)
            put(array.keyAt(i), array.valueAt(i))
    }

    companion object {
        private fun idealIntArraySize(need: Int): Int {
            // Picks the smallest 2^i - 12 bytes (i from 4 to 31) that holds need * 4 bytes,
            // returned as an element count. Example: need 10 is 40 bytes, the first fit is 64 - 12
            // = 52, giving 13.
            val bytes = need * 4
            for (i in 4..31)
                if (bytes <= (1 shl i) - 12)
                    return ((1 shl i) - 12) / 4
            return bytes / 4
        }

        private fun binarySearch(a: LongArray, start: Int, len: Int, key: Long): Int {
            val end = start + len
            // low and high start just outside the range, so high ends on the first index whose key
            // is >= key.
            var low = start - 1
            var high = end
            while (high - low > 1) {
                val guess = (high + low) / 2

                if (a[guess] < key)
                    low = guess
                else
                    high = guess
            }
            // Returns the index if found, else the inverted insertion point. Example: keys [3, 7]
            // with key 5 gives -2 and key 9 gives -3; an empty range gives -1.
            return if (high == end) {
                end.inv() // key not found
            } else {
                if (a[high] == key) high else high.inv()
            }
        }
    }
}
