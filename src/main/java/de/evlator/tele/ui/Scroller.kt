/*
 * Wraps the platform Scroller with the same per-step delta tracking as the over-scrolling variant,
 * but it never reports overscroll. fling and the five-argument startScroll reset the baseline to
 * their start point. Each successful computeScrollOffset records the change since the previous
 * step.
 */
package de.evlator.tele.ui

import android.content.Context
import android.view.animation.Interpolator

/**
 * flyWheel defaults to false here, whereas the over-scrolling variant defaults to true.
 */
class Scroller @JvmOverloads constructor(context: Context, interpolator: Interpolator? = null,
		flyWheel: Boolean = false) : android.widget.Scroller(context, interpolator, flyWheel), IScroller
{
	private var lastX: Int = 0

	private var lastY: Int = 0

	private var internalCurrDeltaX: Int = 0

	private var internalCurrDeltaY: Int = 0

	override fun fling(startX: Int, startY: Int, velocityX: Int, velocityY: Int, minX: Int, maxX: Int, minY: Int,
			maxY: Int)
	{
		super.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY)
		lastX = startX
		lastY = startY
	}

	override fun fling(startX: Int, startY: Int, velocityX: Int, velocityY: Int, minX: Int, maxX: Int, minY: Int,
			maxY: Int, overX: Int, overY: Int)
	{
		// overX and overY are dropped, so this behaves like the plain eight-argument fling.
		fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY)
	}

	override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int)
	{
		super.startScroll(startX, startY, dx, dy, duration)
		lastX = startX
		lastY = startY
	}

	override fun computeScrollOffset(): Boolean
	{
		if (super.computeScrollOffset())
		{
			currX.also { currentX ->
				internalCurrDeltaX = currentX - lastX
				lastX = currentX
			}

			currY.also { currentY ->
				internalCurrDeltaY = currentY - lastY
				lastY = currentY
			}

			return true
		}
		return false
	}

	// scroller
	override fun getCurrDeltaX(): Int = internalCurrDeltaX

	// scroller
	override fun getCurrDeltaY(): Int = internalCurrDeltaY

	// scroller
	override fun isOverScrolled(): Boolean = false

	// scroller
	override fun isOverScroller(): Boolean = false
}
