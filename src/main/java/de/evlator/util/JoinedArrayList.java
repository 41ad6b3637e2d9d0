/*
 * Presents the range [start, end) of several arrays laid end to end as a fixed-size List.
 * Structural changes throw, while set writes into the arrays, which are held rather than copied,
 * so writes show in the caller's arrays and in every subList. Positions are mapped by walking the
 * arrays with a running offset a, the global index of each array's first element. The constructor
 * records which arrays overlap the range, so lookups walk only those, and subList builds another
 * view over the same arrays.
 */
package de.evlator.util;

import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * A List implementation that joins the content of multiple arrays 
 * to one continuous List.
 */
public class JoinedArrayList<E> implements List<E> {
	
	private final E[][] arrays;
	/**
	 * start and end are global positions across all arrays; size is end - start.
	 */
	private final int start;
	/**
	 * The array where walks begin, and the global index of its first element.
	 */
	private final int rangeArrayStart, rangeArrayStartOffset;
	private final int rangeArrayEnd;
	private final int end;

	public JoinedArrayList(E[]... pArrays) {
		this(0, sizeOf(pArrays), pArrays);
	}
	
	private JoinedArrayList(int aStart, int aEnd, E[]... pArrays) {
		if ((aStart < 0 || aStart > aEnd || aEnd > sizeOf(pArrays)))
			throw new IllegalArgumentException("start or end outside of arrays");
		
		int i = 0, a = 0;
		// With array lengths 3, 2 and 4 and range 4..7, the first loop skips array 0 (0+3<4) and
		// stops at array 1 with offset 3. The second loop passes arrays 1 and 2, so rangeArrayEnd
		// is 3. Because the test is strict, a range starting exactly at an array's end begins one
		// array early, where the walks find nothing.
		while(i < pArrays.length && a + pArrays[i].length < aStart) { a += pArrays[i].length; i++; }
		rangeArrayStart = i; rangeArrayStartOffset = a;
		while(i < pArrays.length && a < aEnd) { a += pArrays[i].length; i++; }
		rangeArrayEnd = i;
		
		arrays = pArrays;
		start = aStart;
		end = aEnd;	
	}


	private static <T> int sizeOf(T[]... pArrays) {
		int lSize = 0;
		for(int i = 0; i < pArrays.length; i ++)
			lSize += pArrays[i].length;
		
		return lSize;
	}

	@Override
	public boolean add(E object) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void add(int location, E object) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addAll(Collection<? extends E> collection) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addAll(int location, Collection<? extends E> collection) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean contains(Object object) {
		return indexOf(object) != -1;
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		for(Object o: collection)
			if (indexOf(o) == -1) return false;
			
		return true;
	}

	@Override
	public E get(int location) {
		// The bounds are checked against the view's size, then the index is shifted to a global
		// position and found by a linear scan over the overlapping arrays.
		if (location < 0 || location >= size()) throw new ArrayIndexOutOfBoundsException(location);
		
		location += start;
		for(int i = rangeArrayStart, a = rangeArrayStartOffset; i < rangeArrayEnd; a += arrays[i].length, i ++)
			if (a <= location && a + arrays[i].length > location)
				return arrays[i][location - a];
		
		//can never happen!
		return null;
	}

	@Override
	public int indexOf(Object object) {
		for(int i = rangeArrayStart, a = rangeArrayStartOffset; i < rangeArrayEnd; a += arrays[i].length, i ++) {
			// from and to clip array i to the range. In the example, array 2 (offset 5) is
			// searched over slots 0..1, and a hit at slot 0 gives 5 + 0 - 4 = 1.
			int from = Math.max(a, start) - a;
			int to = Math.min(a + arrays[i].length, end) - a;
			
			// Matches by equals, and contains and containsAll inherit this.
			for(int j = from; j < to; j ++)
				if (object == null ? arrays[i][j] == null : object.equals(arrays[i][j]))
					return a + j - start;
		}		

		return -1;
	}

	@Override
	public boolean isEmpty() {
		return start == end;
	}

	@Override
	public ListIterator<E> iterator() {
		return listIterator(0);
	}

	@Override
	public int lastIndexOf(Object object) {
		//TODO not implemented
		return 0;
	}

	@Override
	public ListIterator<E> listIterator() {
		return listIterator(0);
	}

	@Override
	public ListIterator<E> listIterator(int location) {
		// location may equal size(), which places the iterator after the last element.
		if (location < 0 || location > size()) throw new ArrayIndexOutOfBoundsException(location);
		return new JoinedArrayListIterator(location + start);
	}

	@Override
	public E remove(int location) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean remove(Object object) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		throw new UnsupportedOperationException();
	}

	@Override
	public E set(int location, E object) {
		if (location < 0 || location >= size()) throw new ArrayIndexOutOfBoundsException(location);

		location += start;
		for(int i = rangeArrayStart, a = rangeArrayStartOffset; i < rangeArrayEnd; a += arrays[i].length, i ++) {
			if (a <= location && a + arrays[i].length > location) {
				E lOldValue = arrays[i][location - a];
				arrays[i][location - a] = object;
				return lOldValue;
			}
		}
		
		//can never happen!
		return null;
	}

	@Override
	public int size() {
		return end - start;
	}

	@Override
	public List<E> subList(int aStart, int aEnd) {
		if ((aStart < 0 || aStart > aEnd || aEnd > size()))
			throw new IllegalArgumentException("start or end outside of arrays");
			
		return new JoinedArrayList<E>(start + aStart, start + aEnd, arrays);
	}

	@Override
	public Object[] toArray() {
		return toArray(new Object[size()]);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T[] toArray(T[] pArray) {
		T[] lArray = Helper.resize(pArray, size());
		
		// Each overlapping array copies its part to its place in the result. In the example, array
		// 1 copies 1 element from slot 1 to 0, and array 2 copies 2 from slot 0 to 1.
		for(int i = rangeArrayStart, a = rangeArrayStartOffset; i < rangeArrayEnd; a += arrays[i].length, i ++)
			System.arraycopy(arrays[i], Math.max(a, start) - a, lArray, Math.max(a, start) - start, Math.min(a + arrays[i].length, end) - Math.max(a, start));
		
		return lArray;
	}
	
	/**
	 * index is a global position from start to end; next reads at index and then advances, while
	 * previous steps back and then reads.
	 */
	private class JoinedArrayListIterator implements ListIterator<E> {

		private int index;

		JoinedArrayListIterator(int aIndex) {
			index = aIndex;
		}

		@Override
		public void add(E object) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean hasNext() {
			return index < end;
		}

		@Override
		public boolean hasPrevious() {
			return index > start;
		}

		@Override
		public E next() {
			if (index == end) throw new NoSuchElementException();
			return get(index ++ - start);
		}

		@Override
		public int nextIndex() {
			return index - start;
		}

		@Override
		public E previous() {
			if (index <= start) throw new NoSuchElementException();
			return get(-- index - start);
		}

		@Override
		public int previousIndex() {
			return index == start? -1 : index - start - 1;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void set(E object) {
			if (index == start) throw new IllegalStateException();
			//TODO set previous iteration element
		}
		
	}
	
}
