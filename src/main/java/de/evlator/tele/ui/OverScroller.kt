/*
 * Wraps the platform OverScroller so callers can read how far the position moved during the last
 * computeScrollOffset step, as well as the absolute position. Every startScroll and fling resets
 * the baseline to its start point. Each successful computeScrollOffset then stores the change and
 * moves the baseline forward. Call computeScrollOffset before reading the deltas; after the
 * animation ends they keep their last values.
 */
package de.evlator.tele.ui

import android.content.Context
import android.view.animation.Interpolator

class OverScroller @JvmOverloads constructor(context: Context, interpolator: Interpolator? = null,
		bounceCoefficientX: Float = 0.0f, bounceCoefficientY: Float = 0.0f, flywheel: Boolean = true) :
	android.widget.OverScroller(context, interpolator, bounceCoefficientX, bounceCoefficientY, flywheel), IScroller
{
	private var aLastX: Int = 0

	private var aLastY: Int = 0

	private var aCurrDeltaX: Int = 0

	private var aCurrDeltaY: Int = 0

	override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int)
	{
		super.startScroll(startX, startY, dx, dy)

		aLastX = startX

		aLastY = startY
	}

	override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int)
	{
		super.startScroll(startX, startY, dx, dy, duration)

		aLastX = startX

		aLastY = startY
	}

	override fun fling(startX: Int, startY: Int, velocityX: Int, velocityY: Int, minX: Int, maxX: Int, minY: Int,
			maxY: Int)
	{
		super.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY)
		aLastX = startX
		aLastY = startY
	}

	override fun fling(startX: Int, startY: Int, velocityX: Int, velocityY: Int, minX: Int, maxX: Int, minY: Int,
			maxY: Int, overX: Int, overY: Int)
	{
		super.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, overX, overY)
		aLastX = startX
		aLastY = startY
	}

	override fun computeScrollOffset(): Boolean
	{
		if (super.computeScrollOffset())
		{
			// Example: startScroll(100, 0, 50, 0) sets aLastX to 100. If currX then reads 120, the
			// delta is 20, and a following 150 gives 30.
			currX.also { newX -> aCurrDeltaX = newX - aLastX; aLastX = newX }

			currY.also { newY -> aCurrDeltaY = newY - aLastY; aLastY = newY }

			return true
		}

		return false
	}

	// over-scroller
	override fun getCurrDeltaX(): Int = aCurrDeltaX

	// over-scroller
	override fun getCurrDeltaY(): Int = aCurrDeltaY

	// over-scroller
	override fun isOverScroller(): Boolean = true
}
