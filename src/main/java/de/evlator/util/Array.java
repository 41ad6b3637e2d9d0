/*
 * A double-ended list over a growable Object array. Its live elements sit at indices aStart up to,
 * but not including, aEnd. push and pop work at the back, unshift and shift at the front. Space
 * freed at the front by shift is reused by unshift, or reclaimed by push before the array grows by
 * aGrowSize slots.
 */
package de.evlator.util;

import java.util.NoSuchElementException;

public class Array<T> {
    private Object[] aValues;
    private int aStart;
    private int aEnd;
    private int aGrowSize;

    public Array() {
        this(4, 4);
    }

    public Array(final int initialSize) {
        this(initialSize, 4);
    }

    public Array(final int initialSize, final int growSize) {
        aValues = new Object[initialSize];
        aGrowSize = growSize;
    }

    /**
     * With no gap before aStart, every element moves right by one; a full 4-slot array grows to 8,
     * the old elements land in slots 1 to 4 and the new value in slot 0.
     */
    public void unshift(T value) {
        if (aStart == 0) {
            if (aValues.length == aEnd) {
                final Object[] copy = new Object[aValues.length + aGrowSize];
                System.arraycopy(aValues, 0, copy, 1, aEnd++);
                aValues = copy;
                copy[0] = value;
            }
            else {
                System.arraycopy(aValues, aStart, aValues, 1, aEnd++);
                aValues[0] = value;
            }
        }
        else {
            --aStart;
            aValues[aStart] = value;
        }
    }

    public void push(T value) {
        if (aValues.length == aEnd) {
            // Slides the elements back to slot 0 to reuse the front gap before growing; aStart 2
            // and aEnd 4 in 4 slots become aStart 0 and aEnd 2.
            if (aStart > 0) {
                System.arraycopy(aValues, aStart, aValues, 0, aEnd - aStart);
                aEnd -= aStart;
                aStart = 0;
            }
            else {
                final Object[] copy = new Object[aValues.length + aGrowSize];
                System.arraycopy(aValues, 0, copy, 0, aEnd);
                aValues = copy;
            }
        }

        aValues[aEnd++] = value;
    }

    public T shift() {
        if (aStart == aEnd) {
            throw new NoSuchElementException();
        }

        return (T) aValues[aStart++];
    }

    public T pop() {
        if (aStart == aEnd) {
            throw new NoSuchElementException();
        }

        --aEnd;
        return (T) aValues[aEnd];
    }

    public T peek() {
        if (aStart == aEnd) {
            throw new NoSuchElementException();
        }

        return (T) aValues[aEnd - 1];
    }

    public boolean isEmpty() {
        return aStart == aEnd;
    }

    public int size() {
        return aEnd - aStart;

    }

    /**
     * position is an offset from aStart; callers keep it between 0 and size() - 1.
     */
    public T get(final int position) {
        return (T) aValues[aStart + position];
    }

    public void set(final int position, final T value) {
        aValues[aStart + position] = value;
    }

    /**
     * Matches by identity (==), not equals, and returns the offset from the first element.
     */
    public int indexOf(final T value) {
        for (int position = aStart; position < aEnd; position++) {
            if (aValues[position] == value) {
                return position - aStart;
            }
        }

        return -1;
    }

    public void move(final int src, final int dst) {
        if (src == dst) return;
    }
}
