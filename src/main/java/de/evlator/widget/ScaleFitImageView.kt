package de.evlator.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View

import androidx.appcompat.content.res.AppCompatResources

import de.jalvevia.R

/**
 * Draws one drawable scaled into the content area and placed there by android:gravity (default
 * center). android:scaleType picks the scale: centerCrop fills the area, fitXY stretches, center
 * keeps the size, centerInside only shrinks, the others fit the whole drawable in. With
 * android:adjustViewBounds a wrapping side follows the drawable's aspect ratio. useMatrix (default
 * true) draws through a scale matrix from the intrinsic bounds; false sets the scaled bounds on the
 * drawable. The drawable comes from srcCompat or android:src.
 */
open class ScaleFitImageView @JvmOverloads constructor (
	context: Context,
	attrs: AttributeSet? = null,
	defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

	companion object {
		// values of android:scaleType
		private const val SCALE_FIT_XY = 1
		private const val SCALE_CENTER = 5
		private const val SCALE_CENTER_CROP = 6
		private const val SCALE_CENTER_INSIDE = 7
	}

	private var mDrawable: Drawable? = null
	private var mGravity = Gravity.CENTER
	private var mScaleType = -1
	private var mAdjustViewBounds = false
	private var mUseMatrix = true
	// null while the drawable is drawn unscaled from its bounds
	private var mMatrix: Matrix? = null
	private val mRect = Rect()

	val drawable: Drawable?
		get() = mDrawable

	init {
		context.obtainStyledAttributes(attrs, R.styleable.ScaleFitImageView, defStyleAttr, 0).apply {
			mGravity = getInt(R.styleable.ScaleFitImageView_android_gravity, Gravity.CENTER)
			mScaleType = getInt(R.styleable.ScaleFitImageView_android_scaleType, -1)
			mAdjustViewBounds = getBoolean(R.styleable.ScaleFitImageView_android_adjustViewBounds, false)
			mUseMatrix = getBoolean(R.styleable.ScaleFitImageView_useMatrix, true)
			val src = getResourceId(R.styleable.ScaleFitImageView_srcCompat, 0)
			setImageDrawable(if (src != 0) AppCompatResources.getDrawable(context, src)
			                 else getDrawable(R.styleable.ScaleFitImageView_android_src))
			recycle()
		}
	}

	fun setImageDrawable(drawable: Drawable?)
	{
		if (mDrawable === drawable) return
		mDrawable?.callback = null
		mDrawable = drawable
		drawable?.let {
			it.callback = this
			if (it.isStateful) it.state = drawableState
		}
		// Its size may differ: measured and placed again.
		requestLayout()
		invalidate()
	}

	override fun verifyDrawable(who: Drawable): Boolean = who === mDrawable || super.verifyDrawable(who)

	override fun drawableStateChanged()
	{
		super.drawableStateChanged()
		mDrawable?.takeIf { it.isStateful }?.state = drawableState
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int)
	{
		val drawable = mDrawable
		val intrinsicWidth = drawable?.intrinsicWidth ?: -1
		val intrinsicHeight = drawable?.intrinsicHeight ?: -1
		if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec)
			return
		}
		val paddingWidth = paddingLeft + paddingRight
		val paddingHeight = paddingTop + paddingBottom
		var width = resolveSize(intrinsicWidth + paddingWidth, widthMeasureSpec)
		var height = resolveSize(intrinsicHeight + paddingHeight, heightMeasureSpec)
		if (mAdjustViewBounds) {
			// A side that is not fixed follows the other one by the drawable's aspect ratio.
			val widthFixed = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
			val heightFixed = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
			val contentWidth = (width - paddingWidth).toLong()
			val contentHeight = (height - paddingHeight).toLong()
			if (!heightFixed && (widthFixed || contentWidth * intrinsicHeight < contentHeight * intrinsicWidth)) {
				height = resolveSize((contentWidth * intrinsicHeight / intrinsicWidth).toInt() + paddingHeight, heightMeasureSpec)
			} else if (!widthFixed && (heightFixed || contentWidth * intrinsicHeight > contentHeight * intrinsicWidth)) {
				width = resolveSize((contentHeight * intrinsicWidth / intrinsicHeight).toInt() + paddingWidth, widthMeasureSpec)
			}
		}
		setMeasuredDimension(width, height)
	}

	override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int)
	{
		super.onLayout(changed, left, top, right, bottom)
		updateDrawable(right - left, bottom - top)
	}

	private fun updateDrawable(width: Int, height: Int)
	{
		val drawable = mDrawable ?: return
		val container = Rect(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom)
		val intrinsicWidth = drawable.intrinsicWidth
		val intrinsicHeight = drawable.intrinsicHeight
		mMatrix = null
		// Without an intrinsic size the drawable fills the content area.
		if (intrinsicWidth <= 0 || intrinsicHeight <= 0 || container.isEmpty) {
			drawable.bounds = container
			return
		}
		val fit = minOf(container.width().toFloat() / intrinsicWidth, container.height().toFloat() / intrinsicHeight)
		val sx = when (mScaleType) {
			SCALE_CENTER_CROP -> maxOf(container.width().toFloat() / intrinsicWidth, container.height().toFloat() / intrinsicHeight)
			SCALE_CENTER -> 1f
			SCALE_CENTER_INSIDE -> minOf(1f, fit)
			SCALE_FIT_XY -> container.width().toFloat() / intrinsicWidth
			else -> fit
		}
		val sy = if (mScaleType == SCALE_FIT_XY) container.height().toFloat() / intrinsicHeight else sx
		// The scaled size placed in the content area by the gravity.
		Gravity.apply(mGravity, Math.round(intrinsicWidth * sx), Math.round(intrinsicHeight * sy), container, mRect, layoutDirection)
		if (!mUseMatrix || (sx == 1f && sy == 1f)) {
			drawable.bounds = mRect
		} else {
			drawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight)
			mMatrix = Matrix().apply {
				setScale(sx, sy)
				postTranslate(mRect.left.toFloat(), mRect.top.toFloat())
			}
		}
	}

	override fun onDraw(canvas: Canvas)
	{
		super.onDraw(canvas)
		val drawable = mDrawable ?: return
		// The clip keeps a cropped drawable out of the padding.
		val count = canvas.save()
		canvas.clipRect(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom)
		mMatrix?.let { canvas.concat(it) }
		drawable.draw(canvas)
		canvas.restoreToCount(count)
	}

}
