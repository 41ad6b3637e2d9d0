/*
 * Checks the draw matrix and the measuring of ScaleFitImageView for a 40 x 20 px bitmap in a 200 x
 * 200 px view. drawnMatrix builds the view from scaleType and gravity attributes, lays it out, and
 * draws it into a Canvas that records the matrix passed to concat. It then returns that matrix's
 * nine values.
 */
package de.evlator.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.view.View.MeasureSpec

import de.jalvevia.R

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScaleFitImageViewTest {

	private val context = RuntimeEnvironment.getApplication()

	private fun drawnMatrix(scaleType: String, gravity: String): FloatArray {
		val attrs = Robolectric.buildAttributeSet()
			.addAttribute(android.R.attr.scaleType, scaleType)
			.addAttribute(android.R.attr.gravity, gravity)
			.build()
		val view = ScaleFitImageView(context, attrs)
		// 40 x 20 px
		view.setImageDrawable(BitmapDrawable(context.resources, Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)).apply { setTargetDensity(160) })
		view.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY))
		view.layout(0, 0, 200, 200)
		val values = FloatArray(9)
		view.draw(object : Canvas() {
			// The values hold whatever matrix was concatenated last; if the view never calls
			// concat, all nine stay 0.
			override fun concat(matrix: Matrix?) { matrix!!.getValues(values) }
		})
		return values
	}

	@Test
	fun fitAndCropMatrix() {
		// fit: scale 5 (200 / 40), centred vertically: 200 - 100 = 100, half of it above
		var m = drawnMatrix("fitCenter", "center")
		assertEquals(5f, m[Matrix.MSCALE_X])
		assertEquals(5f, m[Matrix.MSCALE_Y])
		// 40 times 5 is 200, the full width, so there is no horizontal offset.
		assertEquals(0f, m[Matrix.MTRANS_X])
		assertEquals(50f, m[Matrix.MTRANS_Y])
		// crop: scale 10 (200 / 20), at the right edge: 200 - 400
		m = drawnMatrix("centerCrop", "right|center_vertical")
		assertEquals(10f, m[Matrix.MSCALE_X])
		assertEquals(-200f, m[Matrix.MTRANS_X])
		// 20 times 10 is 200, the full height, so there is no vertical offset.
		assertEquals(0f, m[Matrix.MTRANS_Y])
	}

	@Test
	fun adjustViewBoundsFollowsAspectRatio() {
		val attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.adjustViewBounds, "true").build()
		val view = ScaleFitImageView(context, attrs)
		view.setImageDrawable(BitmapDrawable(context.resources, Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)).apply { setTargetDensity(160) })
		// The width is fixed at 200 and the height may go up to 500; keeping the 2:1 ratio gives
		// 100.
		view.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST))
		assertEquals(200, view.measuredWidth)
		assertEquals(100, view.measuredHeight)
	}
}
