/*
 * A growable array-backed deque. Elements sit in aValues from aStart (inclusive) to aEnd
 * (exclusive), so removing at the front advances aStart and removing at the back lowers aEnd.
 * Adding at either end reuses free slots first and otherwise grows by aGrowSize, or by exactly
 * enough for a bulk push. Indexes given to get, set, insertAt and removeAt count from aStart.
 * Slots that are given up are set to null.
 */
package de.evlator.tele.util

import java.util.Arrays
import java.util.Comparator

class Array<T>(array: kotlin.Array<T>? = null, initialSize: Int = 4, growSize: Int = 4) {

	private val EMPTY = arrayOfNulls<Any>(0)

	private var aValues: kotlin.Array<Any?> = EMPTY
	private var aStart = 0
	private var aEnd = 0
	/**
	 * Kept at 1 or more, so a full buffer always grows.
	 */
	private var aGrowSize: Int

	init {
		// The given array's elements are copied, so later writes to that array do not show here.
		if (array != null && array.isNotEmpty()) {
			aValues = arrayOfNulls<Any>(array.size)
			System.arraycopy(array, 0, aValues, 0, array.size)
			aEnd = array.size
		} else if (initialSize > 0) {
			aValues = arrayOfNulls<Any>(initialSize)
		}

		aGrowSize = if (growSize < 1) 1 else growSize
	}

	/**
	 * When aStart is 0, every element moves one slot right, into a grown buffer if it is full. For
	 * example, [a,b] in 4 slots becomes [x,a,b] with aEnd 3. Otherwise the free slot before aStart
	 * is used.
	 */
	fun unshift(value: T): Array<T> {
		if (aStart == 0) {
			if (aValues.size == aEnd) {
				val old = aValues
				aValues = arrayOfNulls<Any>(aValues.size + aGrowSize)
				System.arraycopy(old, 0, aValues, 1, aEnd++)
			} else System.arraycopy(aValues, aStart, aValues, 1, aEnd++)
			aValues[0] = value
		} else aValues[--aStart] = value

		return this
	}

	/**
	 * When the tail is full, the front gap is reclaimed first by moving everything to index 0. The
	 * buffer grows only when there is no gap.
	 */
	fun push(value: T): Array<T> {
		if (aValues.size == aEnd) {
			// shift to front, if not already there:
			if (aStart > 0) {
				System.arraycopy(aValues, aStart, aValues, 0, aEnd - aStart)
				// Clears the old tail slots so removed references are not kept.
				Arrays.fill(aValues, aEnd - aStart, aEnd, null)
				aEnd -= aStart
				aStart = 0
			} else {
				// create larger array:
				val old = aValues
				aValues = arrayOfNulls<Any>(aValues.size + aGrowSize)
				System.arraycopy(old, 0, aValues, 0, aEnd)
			}
		}
		aValues[aEnd++] = value

		return this
	}

	/**
	 * Advances aStart instead of moving the rest, which leaves a front gap for unshift or a later
	 * push.
	 */
	fun shift(): T {
		if (aStart == aEnd) throw NoSuchElementException()

		// get first element:
		val element = aValues[aStart]
		aValues[aStart++] = null

		return element as T
	}

	fun pop(): T {
		if (aStart == aEnd) throw NoSuchElementException()

		// get last element:
		val element = aValues[--aEnd]
		aValues[aEnd] = null

		return element as T
	}

	/**
	 * Reads the slot that pop would return, without removing it.
	 */
	fun peek(): T {
		if (aStart == aEnd) throw NoSuchElementException()

		// get last element:
		return aValues[aEnd - 1] as T
	}

	fun isEmpty() = aStart == aEnd

	fun size() = aEnd - aStart

	fun get(index: Int) = aValues[index + aStart] as T

	fun set(index: Int, value: T): Array<T> {
		aValues[index + aStart] = value

		return this
	}

	/**
	 * The passed array is returned only when its length equals size(). Otherwise a new array of
	 * the same component type and exactly size() long is made, e.g. an empty Array given a 3-long
	 * array returns a 0-long one.
	 */
	fun toArray(array: kotlin.Array<T>): kotlin.Array<T> {
		var resultArray = array
		val length = aEnd - aStart
		if (resultArray.size != length) {
			val componentClass = resultArray.javaClass.componentType
			resultArray = java.lang.reflect.Array.newInstance(componentClass!!, length) as kotlin.Array<T>
		}
		if (aEnd != aStart) System.arraycopy(aValues, aStart, resultArray, 0, aEnd - aStart)

		return resultArray
	}

	/**
	 * Nulls every live slot, then resets both bounds to 0. The capacity is kept.
	 */
	fun clear(): Array<T> {
		while (aStart != aEnd) {
			aValues[aStart] = null
			aStart++
		}

		aStart = 0
		aEnd = 0

		return this
	}

	/**
	 * Matches by identity (===), not equals, and returns the index counted from aStart.
	 */
	fun indexOf(value: T): Int {
		var i = aStart
		val length = aEnd
		while (i < length) {
			if (aValues[i] === value) return i - aStart
			i++
		}

		return -1
	}

	fun sort(comparator: Comparator<T>): Array<T> {
		@Suppress("UNCHECKED_CAST")
		Arrays.sort(aValues as kotlin.Array<T>, aStart, aEnd, comparator)

		return this
	}

	/**
	 * Without a comparator the elements must be Comparable, as Arrays.sort requires.
	 */
	fun sort(): Array<T> {
		Arrays.sort(aValues, aStart, aEnd)

		return this
	}

	fun push(values: kotlin.Array<T>) = push(values, 0, values.size)

	@Suppress("UNCHECKED_CAST")
	fun push(values: kotlin.Array<T>, start: Int, length: Int): Array<T> {
		// is it all to big?
		if (length > aValues.size - aEnd + aStart) {
			// increase to fit
			val old = aValues
			aValues = arrayOfNulls<Any>(aEnd - aStart + length)
			System.arraycopy(old, aStart, aValues, 0, aEnd - aStart)
			aEnd -= aStart
			aStart = 0
		}

		// remove unused elements in front
		if (aStart != 0 && aValues.size - aEnd < length) {
			System.arraycopy(aValues, aStart, aValues, 0, aEnd - aStart)
			// Slots from the new end plus length up to the old end are cleared. The slots in
			// between are overwritten by the copy below.
			var i = aEnd - aStart + length
			val j = aEnd
			while (i < j) aValues[i++] = null

			aEnd -= aStart
			aStart = 0
		}

		System.arraycopy(values, start, aValues, aEnd, length)
		aEnd += length

		return this
	}

	/**
	 * index may equal size(), which appends.
	 */
	fun insertAt(index: Int, value: T) {
		// store array boundaries
		if (index > aEnd - aStart) throw IndexOutOfBoundsException()

		// increase?
		if (aEnd == aValues.size) {
			// reduce?
			if (aStart == 0) {
				val old = aValues
				aValues = arrayOfNulls<Any>(aValues.size + aGrowSize)
				System.arraycopy(old, aStart, aValues, 0, aEnd - aStart)
			} else System.arraycopy(aValues, aStart, aValues, 0, aEnd - aStart)
			Arrays.fill(aValues, aEnd - aStart, aEnd, null)

			aEnd -= aStart
			aStart = 0
		}

		val idx = index + aStart
		// shift only if necessary
		if (idx < aEnd) {
			// Elements from idx onward move one slot right to open the gap.
			System.arraycopy(aValues, idx, aValues, idx + 1, aEnd - idx)
		}

		aValues[idx] = value
		aEnd++
	}

	/**
	 * Removing index 0 only advances aStart. Any other index moves the tail left by one and nulls
	 * the freed last slot, e.g. [a,b,c] with removeAt(1) gives [a,c].
	 */
	fun removeAt(index: Int): T {
		val from = index + aStart
		val result = aValues[from]

		if (from == aStart) {
			aStart++
			aValues[from] = null
		} else {
			System.arraycopy(aValues, from + 1, aValues, from, aEnd - from - 1)
			aEnd--
			aValues[aEnd] = null
		}

		return result as T
	}
}
