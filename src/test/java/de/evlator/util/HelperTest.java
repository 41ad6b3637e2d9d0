/*
 * Pins the static Helper utilities with fixed inputs and expected outputs: string selection, pairs
 * to map, splitting, search-string cleanup, BB code to HTML, array growth and MD5; each test
 * stands alone.
 */
package de.evlator.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;

/** Rules of the old generation's Helper that requests, search input and quiz texts rest on. */
public class HelperTest {

	@Test
	public void selectsFirstNonEmptyOrNull() {
		assertEquals("b", Helper.selectNotEmpty(null, "", "b", "c"));
		assertNull(Helper.selectNotEmpty(""));
		// A single space counts as not empty, so blank text is returned.
		assertEquals(" ", Helper.selectNotEmpty(" "));
		assertEquals("x", Helper.selectNotNull(null, "x"));
	}

	@Test
	public void toMapKeepsPairsInOrder() {
		final Map<String, String> map = Helper.toMap("date", "5", "format", "json");
		assertEquals(new ArrayList<String>(map.keySet()), java.util.Arrays.asList("date", "format"));
		assertEquals("json", map.get("format"));
	}

	@Test
	public void splitKeepsEmptyParts() {
		// Unlike String.split, empty parts after a separator stay, including the trailing one.
		assertArrayEquals(new String[] { "a", "", "b", "" }, Helper.split("a//b/", '/'));
		assertArrayEquals(new String[] { "abc" }, Helper.split("abc", '/'));
	}

	@Test
	public void searchStringIsTrimmedAndSpacesJoined() {
		// Outer whitespace goes, and the inner run of spaces and a tab becomes one space.
		assertEquals("tat ort*", Helper.mangleSearchString("  tat \t  ort* ", false));
		assertEquals("", Helper.mangleSearchString(null, false));
		assertEquals(2, Helper.countCharIn("a * b", ' '));
	}

	@Test
	public void bbCodeBecomesHtml() {
		assertEquals("<b>Quiz</b><br/><a href=\"http://x/\">hier</a> <i>i</i>",
				Helper.bbCodeToHtml("[B]Quiz[/b]\n[url=http://x/]hier[/url] [i]i[/i]"));
	}

	@Test
	public void arraysGrowToAlignedSizesKeepingValues() {
		assertEquals(13, Helper.idealIntArraySize(10));
		final short[] ids = { 1, 2 };
		final short[] grown = Helper.growAligned(ids, 3);
		assertEquals(Helper.idealShortArraySize(3), grown.length);
		assertEquals(2, grown[1]);
		// An array that is already long enough comes back as is.
		assertSame(grown, Helper.growAligned(grown, 3));
		// A too-small array is replaced without copying, so index 0 reads 0, not 7.
		assertEquals(0, Helper.newAlignedIfTooSmall(new byte[] { 7 }, 4)[0]);
		// Existing values stay at the right end, and the added slot is at the left.
		assertArrayEquals(new int[] { 0, 5, 6 }, Helper.resizeFromRight(new int[] { 5, 6 }, 3));
		assertArrayEquals(new String[] { "a", "d" }, Helper.remove(new String[] { "a", "b", "c", "d" }, 1, 2));
	}

	@Test
	public void md5IsLowerCaseHex() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Helper.md5str("abc"));
	}
}
