/*
 * Checks that TypefaceUtil resolves the app's font resource by name regardless of case, returns
 * the same instance for repeated requests, and applies the requested style.
 */
package de.evlator.widget.util

import android.graphics.Typeface

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TypefaceUtilTest {

	private val context = RuntimeEnvironment.getApplication()

	@Test
	fun appFontByNameAndStyle() {
		// the app's font res/font/verdana, as HighlightDayView asks for it
		val id = context.resources.getIdentifier("verdana", "font", context.packageName)
		// A 0 here would mean the font resource is missing.
		assertNotEquals(0, id)
		val regular = TypefaceUtil.getTypeface(context, "Verdana", Typeface.NORMAL)
		// Names that differ only in case give the very same Typeface instance.
		assertSame(regular, TypefaceUtil.getTypeface(context, "verdana", Typeface.NORMAL))
		assertNotEquals(Typeface.DEFAULT, regular)

		val italic = TypefaceUtil.getTypeface(context, "verdana", 1424)
		assertTrue(italic.isItalic)
		assertEquals(400, italic.weight)
		// Style 700 is taken as the weight.
		assertEquals(700, TypefaceUtil.getTypeface(context, "verdana", 700).weight)
	}
}
