/*
 * Draws a fading corner at the view's top-left: one strip runs along the top and one down the left
 * side, each filled with a linear gradient from a set color to transparent. The constructor
 * settles the strip thickness and the gradient colors. `recreate` rebuilds the shaders and strip
 * rectangles from the measured size, and runs after every layout and color change. `draw` fills
 * only those two rectangles.
 */
package de.evlator.tele.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

import androidx.core.content.res.ResourcesCompat

import de.evlator.tele.util.Helper
import de.jalvevia.R

/**
 * @attr ref de.jalvevia.R.styleable#ColoredCornerView_lineWidth
 */
public class ColoredCornerView : View {

	/**
	 * Strip thickness in pixels, from the `lineWidth` attribute or the default.
	 */
	private var lineWidth: Int = 0

	/**
	 * Gradient stops: the start color sits at 0 and the end color at 1.
	 */
	private val gradientFlow = floatArrayOf(0.0f, 1.0f)
	/**
	 * Index 0 is the color set by `setColor`, and index 1 stays the transparent resource color.
	 */
	private lateinit var gradientColors: IntArray
	private val paintHor = Paint()
	private val paintVer = Paint()
	private val horizontalLine = Rect()
	private val verticalLine = Rect()

	private var shaderHor: Shader? = null
	private var shaderVer: Shader? = null

	constructor(context: Context, attributeSet: AttributeSet?) : this(context, attributeSet, 0)

	constructor(context: Context) : this(context, null)

	constructor(context: Context, attributeSet: AttributeSet?, style: Int) : super(context, attributeSet, style) {
		gradientColors = IntArray(2).apply {
			this[0] = ResourcesCompat.getColor(resources, R.color.transparent, null)
			this[1] = this[0]
		}
		// The default is 2 dp in pixels, so a density of 3 gives 6 px.
		val defaultWith = (DEFAULT_LINE_WIDTH * resources.displayMetrics.density)
		if (null != attributeSet) {
			context.obtainStyledAttributes(attributeSet, R.styleable.ColoredCornerView).let { a ->
				for (i in 0 until a.indexCount) {
					when (a.getIndex(i)) {
						R.styleable.ColoredCornerView_lineWidth -> {
							lineWidth = a.getDimension(R.styleable.ColoredCornerView_lineWidth, defaultWith).toInt()
							// Stops scanning once the width attribute is found.
							break
						}
					}
				}
				a.recycle()
			}
		}

		// A missing, zero or negative width falls back to the default.
		if (0 >= lineWidth) {
			lineWidth = defaultWith.toInt()
		}
	}

	private fun recreate() {
		// The strip length is taken from `Helper.min` of the measured height and width, so this
		// needs a completed measure pass.
		Helper.min(measuredHeight, measuredWidth).let { size ->
			shaderHor = LinearGradient(0.0f, 0.0f, size.toFloat(), 0.0f, gradientColors, gradientFlow, Shader.TileMode.CLAMP)
			shaderVer = LinearGradient(0.0f, 0.0f, 0.0f, size.toFloat(), gradientColors, gradientFlow, Shader.TileMode.CLAMP)
			paintHor.shader = shaderHor
			paintVer.shader = shaderVer
			horizontalLine.set(0, 0, size, lineWidth)
			verticalLine.set(0, 0, lineWidth, size)
		}
	}

	override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
		super.onLayout(changed, left, top, right, bottom)
		recreate()
	}

	public override fun draw(canvas: Canvas) {
		super.draw(canvas)

		// Each clip is undone before the next one. Otherwise the second clip would intersect the
		// first, and only the square where the strips overlap would be painted.
		canvas.save()
		canvas.clipRect(horizontalLine)
		// `drawPaint` fills the whole clip area, so the shader's gradient covers exactly the
		// strip.
		canvas.drawPaint(paintHor)
		canvas.restore()

		canvas.save()
		canvas.clipRect(verticalLine)
		canvas.drawPaint(paintVer)
		canvas.restore()
	}

	/**
	 * Changes only the start color, then rebuilds the shaders, which keep their own copy of the
	 * colors.
	 */
	fun setColor(color: Int) {
		gradientColors[0] = color
		recreate()
		invalidate()
	}

	companion object {
		private const val TAG = "ColoredCornerView"
		/**
		 * The default line width in dp.
		 */
		const val DEFAULT_LINE_WIDTH = 2
	}
}
