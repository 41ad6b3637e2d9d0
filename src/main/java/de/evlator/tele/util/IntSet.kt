package de.evlator.tele.util

import java.util.Arrays

/**
 * IntSet is an integer value set. Contains the value(s) only once, contains them sorted.
 */
class IntSet(initialSize: Int = 4, growSize: Int = 4) : Cloneable {

    /**
     * Retrieve the current size of the set.
     *
     * @return Count of values in the set.
     */
    public var size = 0
        private set


    /**
     * Only the first size entries count; they stay ascending and distinct. Slots past size may
     * still hold stale values after remove or clear.
     */
    private var values: IntArray
    private var growSize: Int

    /**
     * Constructor.
     *
     * @param initialSize    Optional initial size of the array, defaults to `4`. Sizes &lt;= `0` will lazy
     *                        allocate the initial array.
     * @param growSize        Optional grow size of the lazy allocated array, defaults to `4`. Sizes
     *                        &lt;= `0` default to `1`.
     */
    init {
        this.values = if (initialSize > 0) IntArray(initialSize) else EMPTY
        this.growSize = if (growSize < 1) 1 else growSize
    }


    /* ********************************************************************************************
     * PUBLIC METHODS
     * ********************************************************************************************/

    /**
     * Retrieve a performant binary search for the key.
     *
     * @param aValues    Array of values to look in.
     * @param aSize        Maximum position in the array to consider.
     * @param aKey        The key value to search.
     * @return Position in the array.
     */
    private fun binarySearch(aValues: IntArray, aSize: Int, aKey: Int): Int {
        var low = 0
        var high = aSize - 1
        while (low <= high) {
            // ushr binds after the sum, so (low + high) is halved unsigned and mid stays
            // non-negative even if the sum overflows Int.
            val mid = low + high ushr 1
            val midVal = aValues[mid]
            if (midVal < aKey)
                low = mid + 1 else if (midVal > aKey)
                high = mid - 1 else
                return mid // key found
        }
        // Not found: returns -(insertion point) - 1, always negative. Example: values [2, 5, 9]
        // with key 6 ends with low 2 and returns -3.
        return low.inv() // key not found
    }

    /**
     * Add a new value to the set.
     *
     * @param value    A new value.
     * @return **true** if the new value is added, **false** if the value is already part of the set.
     */
    fun add(value: Int): Boolean {
        // Duplicates are rejected before any growth, so adding a present value never enlarges the
        // array.
        if (binarySearch(values, size, value) >= 0) return false
        if (size == values.size)
            // When full, the array is resized to size + growSize. A lazily allocated empty array
            // gets growSize slots on the first add.
            values = Helper.resize(values, size + growSize)
        values[size++] = value
        // The new value was written at the end, so sorting the first size entries restores
        // ascending order.
        Arrays.sort(values, 0, size)
        return true
    }

    /**
     * Remove a given value from the set.
     *
     * @param value    A value to remove.
     * @return **true** if the value has been remove, **false** if the value is not an element of the
     * set.
     */
    fun remove(value: Int): Boolean {
        if (size == 0) return false
        val idx = binarySearch(values, size, value)
        if (idx < 0) return false
        // Removing the last element needs no shift; decrementing size is enough.
        if (--size == idx) return true
        // size is already decremented here, so size - idx is the count of entries after idx.
        System.arraycopy(values, idx + 1, values, idx, size - idx)
        return true
    }

    /**
     * Check for a given value if it is an element of this set.
     *
     * @param value    A value to check.
     * @return **true** if the value is part of the set.
     */
    fun has(value: Int) = size > 0 && binarySearch(values, size, value) >= 0

    /**
     * Remove all elements from this set.
     */
    fun clear() {
        // The array is kept for reuse; old values stay beyond size.
        size = 0
    }

    /**
     * Retrieve an element by index.
     *
     * @param index    Index to the element to retrieve.
     * @return The value of the retrieved element.
     */
    operator fun get(index: Int): Int {
        return values[index]
    }

    /**
     * Return an array of values.
     *
     * @return An array of values. **Note:** The given array will be a copy of the impl' internal
     * array, so modifications are *not* transferred.
     */
    fun toArray(): IntArray {
        return when {
            size == 0 -> Helper.EMPTY_INT_ARRAY
            size == values.size -> values.clone()
            else -> {
                val ret = IntArray(size)
                System.arraycopy(values, 0, ret, 0, size)
                ret
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (other === this)
            return true
        if (other !is IntSet || size != other.size)
            return false
        if (size > 0) {
            for (i in 0 until size)
                if (values[i] != other.values[i])
                    return false
        }
        return true
    }

    /**
     * Hash code computed from the first size entries of the internal array.
     */
    override fun hashCode(): Int {
        var h = 1
        for (i in 0 until size) h = 31 * h + values[i]
        return h
    }

    /**
     * Creates and returns a copy of this set.
     */
    public override fun clone(): IntSet {
        var cl: IntSet? = null
        try {
            cl = super.clone() as IntSet
            // super.clone() copies fields only, so the array is cloned to keep the copy
            // independent. An empty set shares EMPTY, which has no slots and is replaced by the
            // next add before any write.
            cl.values = if (size == 0) EMPTY else values.clone()
        } catch (e: CloneNotSupportedException) {
        }
        return cl!!
    }


    /**
     * Is this set empty?
     *
     * @return **true** is this set contains no elements.
     */
    fun isEmpty() = size == 0

    /**
     * Count element less or equal the parameter value itself.
     *
     * @param aValue    Limiting (compare) value.
     * @return Number of elements less or equal aValue.
     */
    fun countLessOrEqual(aValue: Int): Int {
        if (size > 0) {
            for (i in 0 until size) {
                val v = values[i]
                if (v >= aValue)
                    // Example: values [2, 5, 9]: aValue 5 gives 2, aValue 6 gives 2, aValue 10
                    // falls through to size, 3.
                    return if (v == aValue) i + 1 else i
            }
        }
        return size
    }

    /**
     * Index the largest value in the set &lt;= value.
     *
     * @param value    A valid value.
     * @return Index of the value, which fulfills the above condition, else *-1*.
     */
    fun indexOfLessOrEqual(value: Int): Int {
        if (size > 0) {
            for (i in 0 until size) {
                val v = values[i]
                if (v >= value)
                    // Example: values [2, 5, 9]: value 6 gives 1, value 1 gives -1, value 10 falls
                    // through to size - 1, 2. An empty set gives -1.
                    return if (v > value) i - 1 else i
            }
        }
        return size - 1
    }

    /**
     * Initialize this instance with another one.
     *
     * @param other    Instance to copy.
     */
    fun set(other: IntSet) {
        size = other.size
        // The array is only reallocated when too small; a larger one is reused as is.
        if (size > values.size)
            values = IntArray(size)
        if (size > 0)
            System.arraycopy(other.values, 0, values, 0, size)
    }


    companion object {
        private val EMPTY = IntArray(0)
    }
}
