/*
 * Checks the app's TextView built from Robolectric attribute sets: fonts per pressed state,
 * underlines, text from a translation key, collapsing when empty, and URL clicks.
 */
package de.evlator.widget

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.SpannableString
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.view.View.MeasureSpec

import de.evlator.widget.util.TypefaceUtil
import de.jalvevia.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TextViewTest {

	private val context = RuntimeEnvironment.getApplication()

	private fun textView(vararg attrs: Pair<Int, String>): TextView =
		TextView(context, Robolectric.buildAttributeSet().apply { attrs.forEach { addAttribute(it.first, it.second) } }.build())

	@Test
	fun fontAndStateFontsFromAttributes() {
		val view = textView(R.attr.pitFont to "serif", R.attr.pitFontStyle to "700", R.attr.pitFontStylePressed to "1424")
		// assertSame needs TypefaceUtil to hand back one instance per name and style, the same one
		// the view was given.
		assertSame(TypefaceUtil.getTypeface(context, "serif", 700), view.typeface)
		view.isPressed = true
		// Pressing switches to the pressed style, and releasing restores the normal one.
		assertSame(TypefaceUtil.getTypeface(context, "serif", 1424), view.typeface)
		view.isPressed = false
		assertSame(TypefaceUtil.getTypeface(context, "serif", 700), view.typeface)
	}

	@Test
	fun underlineUnderEachLineOrOnce() {
		for (lineBreak in listOf(true, false)) {
			// Runs twice: with break there is one underline per line, so two for the two lines of
			// the text; without break there is a single one.
			val view = textView(R.attr.pitUnderlineSize to "3px", R.attr.pitUnderlineMargin to "2px", R.attr.pitUnderlineBreak to lineBreak.toString())
			view.text = "Tagesschau\nSport"
			view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY))
			view.layout(0, 0, 400, 300)
			val rects = ArrayList<RectF>()
			view.draw(object : Canvas() {
				// Only this drawRect overload is recorded, and the counts below rest on the
				// underlines using it.
				override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) { rects.add(RectF(left, top, right, bottom)) }
			})
			val last = view.layout.lineCount - 1
			assertEquals(if (lineBreak) 2 else 1, rects.size)
			// getLineBounds returns the last line's baseline; the underline starts at the 2 px
			// margin below it and is 3 px high.
			assertEquals((view.getLineBounds(last, null) + 2).toFloat(), rects.last().top)
			assertEquals(3f, rects.last().height())
			// without break the underline is as wide as the widest line, the first one
			assertEquals(view.layout.getLineRight(0) + view.compoundPaddingLeft, rects[0].right)
		}
	}

	@Test
	fun translationCollapseAndLinks() {
		val view = textView(R.attr.pitCollapsible to "true", R.attr.pitTranslationKey to "app_name")
		// The key names the string resource app_name, so its text is shown.
		assertEquals("TV Programm", view.text.toString())
		assertEquals(View.VISIBLE, view.visibility)
		view.text = ""
		// Collapsible: empty text hides the view, and new text shows it again.
		assertEquals(View.GONE, view.visibility)

		var clicked: String? = null
		view.setOnURLClickListener(object : TextView.Companion.OnURLClickListener {
			override fun onURLClick(view: View, url: String) { clicked = url }
		})
		// The span covers "AGB"; calling its onClick with the view hands the URL to the registered
		// listener.
		view.text = SpannableString("AGB lesen").apply { setSpan(URLSpan("https://example.org/agb"), 0, 3, 0) }
		(view.text as Spanned).getSpans(0, view.text.length, URLSpan::class.java).single().onClick(view)
		assertEquals("https://example.org/agb", clicked)
		assertEquals(View.VISIBLE, view.visibility)
	}
}
