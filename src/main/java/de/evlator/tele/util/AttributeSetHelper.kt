/*
 * Keeps a sorted set of attribute ids without duplicates. obtainStyledAttributes receives them in
 * ascending order, and indexOf returns an id's position in the resulting TypedArray by binary
 * search.
 */
package de.evlator.tele.util

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import java.util.Arrays

class AttributeSetHelper {

	private var aAttributes: IntArray

	/**
	 * Sorts, then collapses equal neighbours. Example: 5, 3, 5 sorts to 3, 5, 5. At i=2 the copy
	 * drops the second 5, length becomes 2, and a 2-long copy is stored.
	 */
	constructor(vararg attributes: Int) {
		var length = attributes.size
		Arrays.sort(attributes)

		// remove duplicates from the sorted attributes
		var i = 1
		while (i < length) {
			if (attributes[i] == attributes[i - 1]) {
				System.arraycopy(attributes, i + 1, attributes, i, --length - i)
				// Lowered so the element now at i is compared again after i++.
				i--
			}
			i++
		}

		aAttributes = if (length != attributes.size) {
			val temp = IntArray(length)
			System.arraycopy(attributes, 0, temp, 0, length)
			temp
		} else {
			attributes
		}
	}

	/**
	 * Only new ids are added. The array grows by one and is sorted again, which shifts the indexes
	 * of larger ids.
	 */
	fun add(attribute: Int) {
		// does not contain it yet?
		if (Arrays.binarySearch(aAttributes, attribute) < 0) {
			val temp = IntArray(aAttributes.size + 1)
			System.arraycopy(aAttributes, 0, temp, 0, aAttributes.size)
			temp[temp.size - 1] = attribute
			Arrays.sort(temp)
			aAttributes = temp
		}
	}

	/**
	 * Negative when the id is absent, as binarySearch returns.
	 */
	fun indexOf(attribute: Int) = Arrays.binarySearch(aAttributes, attribute)

	fun obtainStyledAttributes(context: Context, attrs: AttributeSet?): TypedArray {
		return context.obtainStyledAttributes(attrs, aAttributes)
	}
}
