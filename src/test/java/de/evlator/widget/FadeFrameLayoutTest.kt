/*
 * Checks FadeFrameLayout's hide on an attached layout: the fade runs on the main looper, and only
 * then do the children become gone, with alpha back at 1.
 */
package de.evlator.widget

import android.app.Activity
import android.os.Looper
import android.view.View

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FadeFrameLayoutTest {

	@Test
	fun hideFadesThenChildrenGone() {
		val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		val layout = FadeFrameLayout(activity)
		val child = View(activity)
		layout.addView(child)
		activity.setContentView(layout)
		// Lets the attach and the first layout finish before hide.
		shadowOf(Looper.getMainLooper()).idle()

		// attached: the children stay until the fade has run
		layout.hide()
		assertEquals(View.VISIBLE, child.visibility)
		shadowOf(Looper.getMainLooper()).idle()
		assertEquals(View.GONE, child.visibility)
		assertEquals(1f, layout.alpha)
		// A hidden layout does not consume a touch down.
		assertEquals(false, layout.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 1f, 1f, 0)))

		// With true, the change applies at once, without idling the looper.
		layout.show(true)
		assertEquals(View.VISIBLE, child.visibility)
		layout.hide(true)
		assertEquals(View.GONE, child.visibility)
	}
}
