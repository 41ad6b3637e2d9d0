/*
 * A set that stores only each added object's hashCode in a sorted IntArray, answering membership
 * by binary search on those codes rather than equality. Two distinct objects with equal hash codes
 * count as one entry, and null maps to 0. add inserts at the sorted position and grows the array
 * through Helper, remove shifts later codes down, and clear only resets the count.
 */
package de.evlator.tele.util

class HashSet {
    // hashcodes
    private var values:IntArray = Helper.EMPTY_INT_ARRAY;

    /** The number of hash codes contained in this set.  */
    var size = 0
        private set;

    companion object {
        @JvmStatic
        fun binarySearch(array:IntArray, hi:Int, value:Int):Int {
            var lo:Int = 0;
            var hi:Int = hi - 1;

            while (lo <= hi) {
                val mid:Int = (lo + hi) ushr 1;
                val midVal:Int = array[mid];

                if (midVal < value) {
                    lo = mid + 1;
                } else if (midVal > value) {
                    hi = mid - 1;
                } else return mid; // value found
            }

            return lo.inv(); // value not present
        }
    }

    fun add(value:Any?):Boolean {
        val hash:Int = value?.hashCode() ?: 0;
        val value:Int = binarySearch(values, size, hash);

        // An equal hash code is already present, so the set is unchanged and false signals the
        // duplicate.
        if (value >= 0) return false;

        val pos:Int = value.inv();

        if (size == values.size) {
            values = Helper.resize(values, Helper.idealIntArraySize(size + 1));
        }

        // keep the array sorted: move larger hash codes one slot up
        if (size - pos > 0) {
            System.arraycopy(values, pos, values, pos + 1, size - pos);
        }

        values[pos] = hash;
        size++;

        return true;
    }

    fun remove(value:Any?):Boolean {
        if (size == 0) return false;

        val hash:Int = value?.hashCode() ?: 0;
        val value:Int = binarySearch(values, size, hash);

        if (value < 0) return false;

        // After the decrement, size equals the old last index; removing that last slot needs no
        // shift, otherwise the tail moves down one over the removed code.
        size--;

        size.let {
            if (value != it) {
                System.arraycopy(values, value + 1, values, value, it - value);
            }
        }

        return true;
    }

    fun has(value:Any?):Boolean {
        return size > 0 && binarySearch(values, size, value?.hashCode() ?: 0) >= 0;
    }

    fun clear() {
        // The array keeps its capacity, and stale codes past size are ignored by every search.
        size = 0;
    }
}
