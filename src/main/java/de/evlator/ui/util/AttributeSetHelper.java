/*
 * Keeps a sorted, duplicate-free array of attribute ids so binary search works on it, and passes
 * that array to Context.obtainStyledAttributes; indexOf then gives each attribute's index in the
 * returned TypedArray.
 */
package de.evlator.ui.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import java.util.Arrays;

public class AttributeSetHelper {
	private int[]		aAttributes;
	
	/**
	 * The caller's array is sorted in place and kept as is when it has no duplicates. Duplicates
	 * are removed by shifting the tail left, e.g. {3,1,3} sorts to {1,3,3} and becomes {1,3}. Null
	 * gives an empty set.
	 */
	public AttributeSetHelper(int... pAttributes) {
		int aCount,aIndex;
		
		if (pAttributes != null) {
			// remove duplicates
			aCount = pAttributes.length;
			Arrays.sort(pAttributes);
			for(aIndex = 1; aIndex < aCount; aIndex++) {
				if (pAttributes[aIndex] == pAttributes[aIndex-1]) {
					System.arraycopy(pAttributes, aIndex+1, pAttributes, aIndex, aCount - aIndex - 1);
					aCount--;
					aIndex--;
				}
			}
			
			if (aCount != pAttributes.length) {
				aAttributes = new int[aCount];
				System.arraycopy(pAttributes, 0, aAttributes, 0, aCount);
			} else {
				aAttributes = pAttributes;
			}
		} else {
			aAttributes = new int[0];
		}
	}
	
	/**
	 * A new id is appended and the copy re-sorted, so indexes returned earlier may shift.
	 */
	public void add(int pAttribute) {
		int[]	aAttributes;
		
		if (Arrays.binarySearch(this.aAttributes, pAttribute) < 0) {
			// not contained yet
			aAttributes = new int[this.aAttributes.length+1];
			System.arraycopy(this.aAttributes, 0, aAttributes, 0, this.aAttributes.length);
			aAttributes[aAttributes.length-1] = pAttribute;
			Arrays.sort(aAttributes);
			this.aAttributes = aAttributes;
		}
	}
	
	/**
	 * Negative for ids not in the set.
	 */
	public int indexOf(int pAttribute) {
		return Arrays.binarySearch(aAttributes, pAttribute);
	}
	
	/**
	 * The caller must recycle the returned TypedArray.
	 */
	@SuppressLint("Recycle")
	public TypedArray obtainStyledAttributes(Context pContext, AttributeSet pSet) {
		return pContext.obtainStyledAttributes(pSet, aAttributes);
	}
}
