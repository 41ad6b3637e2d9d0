package de.evlator.tele.util

/**
 * Keys are kept sorted in mKeys, with values at the same index in mValues. Lookups are binary
 * searches, and put or remove shift the tail, so they cost O(size).
 */
class FloatMap {
    /** The number of key/value mappings contained in this map.  */
    var size:Int = 0
        private set;

    // keys - int[]
    private var mKeys:IntArray = Helper.EMPTY_INT_ARRAY;

    // values - float[]
    private var mValues:FloatArray = Helper.EMPTY_FLOAT_ARRAY;

    /**
     * @return Whether the key-set is empty
     */
    fun isEmpty():Boolean { return size == 0; }

    /**
     * Returns the index if found, otherwise the bitwise inverse of the insertion point, which is
     * always negative. Example: keys [2, 5, 9] searching 6 ends with lo = 2 and returns -3.
     */
    private fun binarySearch(array:IntArray, size:Int, value:Int):Int {
        var lo:Int = 0;
        var hi:Int = size - 1;

        while (lo <= hi) {
            // An unsigned shift keeps the midpoint correct even if lo + hi overflows Int.
            val mid:Int = (lo + hi) ushr 1;
            val midVal:Int = array[mid];

            if (midVal < value) {
                lo = mid + 1;
            } else if (midVal > value) {
                hi = mid - 1;
            } else {
                return mid; // value found
            }
        }

        return lo.inv(); // value not present
    }

    fun has(key: Int):Boolean { return size > 0 && binarySearch(mKeys, size, key) >= 0; }

    /**
     * Returns the value for case <var>key</var>,
     * or 0 if not in Map.
     *
     * @param key
     */
    operator fun get(key:Int):Float {
        if (size > 0) {
            val value:Int = binarySearch(mKeys, size, key);

            if (value >= 0) {
                return mValues[value];
            }
        }
        // A missing key reads as 0, the same as a stored 0; use has() to tell them apart.
        return .0f;
    }

    /**
     * Adds a mapping from <var>key</var> to <var>value</var>, possibly
     * overriding the previous mapping.
     *
     * @param key
     * @param value
     */
    fun put(key:Int, value:Float) {
        val found:Int = binarySearch(mKeys, size, key)

        if (found >= 0) {
            mValues[found] = value;
        } else {
            var index:Int = found.inv();

            // Grows only when full, copying the old contents into the front of the new arrays.
            if (this.size >= mKeys.size) {
                val n = Helper.idealIntArraySize(this.size + 1);

                val nkeys = IntArray(n);
                val nvalues = FloatArray(n);

                System.arraycopy(mKeys, 0, nkeys, 0, mKeys.size);
                System.arraycopy(mValues, 0, nvalues, 0, mValues.size);

                mKeys = nkeys;
                mValues = nvalues;
            }

            // Moves the entries from index onward up one slot so the keys stay sorted.
            if (this.size - index != 0) {
                System.arraycopy(mKeys, index, mKeys, index + 1, this.size - index);
                System.arraycopy(mValues, index, mValues, index + 1, this.size - index);
            }

            mKeys[index] = key;
            mValues[index] = value;
            this.size++;
        }
    }

    /**
     * Removes all mappings from this map.
     */
    fun clear() {
        // Only the count is reset; the arrays keep their capacity, and later puts overwrite the
        // old entries.
        size = 0
    }

    /**
     * Removes the mapping from the specified key, if there was any.
     *
     * @param key
     */
    fun remove(key:Int) {
        val lo:Int = binarySearch(mKeys, size, key);

        if (lo >= 0) {
            // Moves size - (lo + 1) entries down over the removed slot; nothing moves when the
            // last entry is removed.
            System.arraycopy(mKeys, lo + 1, mKeys, lo, size - (lo + 1));
            System.arraycopy(mValues, lo + 1, mValues, lo, size - (lo + 1));
            size--;
        }
    }
}
