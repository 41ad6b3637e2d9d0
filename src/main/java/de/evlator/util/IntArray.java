/*
 * Keeps ints in a growable array used as a double-ended queue. The live values sit in
 * aValues[aStart, aEnd): push and pop work at aEnd, unshift and shift work at aStart, and get, set
 * and indexOf count from aStart.
 */
package de.evlator.util;

import java.util.NoSuchElementException;

public class IntArray {
	
	private int[] aValues;
	private int aStart;
	private int aEnd;
	/**
	 * Number of slots added each time the array is enlarged; it must be positive, or enlarging
	 * adds no room and the following write overflows.
	 */
	private int aGrowSize;
	
	public IntArray() {
		this(4, 4);
	}
	public IntArray(int pInitialSize) {
		this(pInitialSize, 4);
	}
	public IntArray(int pInitialSize, int pGrowSize) {
		aValues = new int[pInitialSize];
		aGrowSize = pGrowSize;
	}
	
	/**
	 * If slots are free before aStart, the value goes there. Otherwise every value moves one slot
	 * right, into a larger array if this one is full, and the value is written at slot 0.
	 */
	public void unshift(int pValue) {
		if (aStart == 0) {
			if (aValues.length == aEnd) {
				int[] lValuesNew = new int[aValues.length + aGrowSize];
				System.arraycopy(aValues, 0, lValuesNew, 1, aEnd++);
				aValues = lValuesNew;
				lValuesNew[0] = pValue;
			} else {
				System.arraycopy(aValues, aStart, aValues, 1, aEnd ++);
				aValues[0] = pValue;
			}
		} else {
			aValues[--aStart] = pValue;
		}
	}
	
	public void push(int pValue) {
		if (aValues.length == aEnd) {
			// Reuses slots freed by shift before enlarging the array. For example, with length 4,
			// aStart 2 and aEnd 4, both values move to slots 0 and 1, and aEnd becomes 2.
			if (aStart > 0) {
				System.arraycopy(aValues, aStart, aValues, 0, aEnd - aStart);
				aEnd -= aStart;
				aStart = 0;
			} else {
				int[] lValuesNew = new int[aValues.length + aGrowSize];
				System.arraycopy(aValues, 0, lValuesNew, 0, aEnd);
				aValues = lValuesNew;
			}
		}
		aValues[aEnd ++] = pValue;
	}
	
	public int shift() {
		if (aStart == aEnd) 
			throw new NoSuchElementException();
		// Only aStart advances here; the freed slots are later reused by unshift or compacted by
		// push.
		return aValues[aStart ++];
	}
	
	public int pop() {
		if (aStart == aEnd) 
			throw new NoSuchElementException();
		return aValues[-- aEnd];
	}
	
	public int peek() {
		if (aStart == aEnd) 
			throw new NoSuchElementException();
		return aValues[aEnd - 1];
	}
	
	public boolean isEmpty() {
		return aStart == aEnd;
	}
	
	public int size() {
		return aEnd - aStart;
	}
	
	public int get(int pIndex) {
		// NOTE bounds checked by Array
		return aValues[aStart + pIndex];
	}
	
	public void set(int pIndex, int pValue) {
		// NOTE bounds checked by Array
		aValues[aStart + pIndex] = pValue;
	}
	
	public int indexOf(int pValue) {
		for(int i = aStart; i < aEnd; i ++)
			if (aValues[i] == pValue)
				return i - aStart;
		
		return -1;
	}

}
