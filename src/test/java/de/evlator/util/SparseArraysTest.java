/*
 * Drives ShortSparseArray and LongSparseIntArray through puts, replacements and removals. It
 * checks that keys stay sorted ascending, negative ones included, and that lookups of absent keys
 * fail softly.
 */
package de.evlator.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.evlator.tele.util.LongSparseIntArray;

import org.junit.Test;

/** Key order and removal rules of the sparse arrays the old generation's caches and watch list use. */
public class SparseArraysTest {

	@Test
	public void shortSparseArrayKeepsKeysSortedAndReplaces() {
		final ShortSparseArray<String> array = new ShortSparseArray<String>();
		for (short key : new short[] { 30, -2, 7, 500, 12 }) {
			array.put(key, "v" + key);
		}
		// Putting an existing key replaces its value, so the size stays 5 after this.
		array.put((short) 7, "seven");
		assertEquals(5, array.size());
		for (int i = 1; i < array.size(); ++i) {
			assertTrue(array.keyAt(i - 1) < array.keyAt(i));
		}
		assertEquals("seven", array.get((short) 7));
		assertTrue(array.indexOfKey((short) 8) < 0);

		array.remove((short) -2);
		// The keys were -2, 7, 12, 30 and 500, so removing -2 and 30 leaves 7, 12 and 500.
		array.removeAt(array.indexOfKey((short) 30));
		assertNull(array.get((short) 30));
		assertEquals(3, array.size());
		assertEquals(7, array.keyAt(0));
		assertEquals("v500", array.valueAt(2));
		final String v12 = array.get((short) 12);
		assertEquals(1, array.indexOfValue(v12));
		// indexOfValue compares by identity, so an equal but distinct string is not found.
		assertEquals(-1, array.indexOfValue(new String("v12")));

		array.clear();
		assertEquals(0, array.size());
		assertNull(array.get((short) 12));
	}

	@Test
	public void longSparseIntArrayKeepsKeysSorted() {
		final LongSparseIntArray times = new LongSparseIntArray();
		times.put(900000000000L, 3);
		times.put(5L, 1);
		times.put(70L, 2);
		times.delete(70L);
		assertEquals(2, times.size());
		assertEquals(5L, times.keyAt(0));
		// get returns the given default for absent keys.
		assertEquals(3, times.get(900000000000L, -1));
		assertEquals(-1, times.get(70L, -1));
	}
}
