package de.evlator.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.AnimationUtils
import android.widget.FrameLayout

import de.jalvevia.R

/**
 * FrameLayout that shows and hides all its children with a fade. android:visible is the state after
 * inflation (shown by default), android:duration the fade-in time, durationHide the fade-out time
 * (default: android:duration), android:interpolator the curve of both. Hidden children are GONE;
 * while hidden or fading out the layout takes no touches.
 */
open class FadeFrameLayout @JvmOverloads constructor (
	context: Context,
	attrs: AttributeSet? = null,
	defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

	companion object {
		const val DEFAULT_ANIMATION_DURATION = 250
	}

	private var mShown = true
	private var mDurationShow = DEFAULT_ANIMATION_DURATION
	private var mDurationHide = DEFAULT_ANIMATION_DURATION
	private var mInterpolator: TimeInterpolator? = null
	private var mAnimator: ValueAnimator? = null

	init {
		context.obtainStyledAttributes(attrs, R.styleable.FadeFrameLayout, defStyleAttr, 0).apply {
			mShown = getBoolean(R.styleable.FadeFrameLayout_android_visible, true)
			mDurationShow = getInt(R.styleable.FadeFrameLayout_android_duration, DEFAULT_ANIMATION_DURATION)
			mDurationHide = getInt(R.styleable.FadeFrameLayout_durationHide, mDurationShow)
			getResourceId(R.styleable.FadeFrameLayout_android_interpolator, 0).takeIf { it != 0 }?.let {
				mInterpolator = AnimationUtils.loadInterpolator(context, it)
			}
			recycle()
		}
	}

	override fun onFinishInflate()
	{
		super.onFinishInflate()
		// The children exist only now.
		if (!mShown) setChildrenVisibility(GONE)
	}

	/**
	 * Shows the children, with a fade unless noAnimation or while detached.
	 */
	@JvmOverloads
	fun show(noAnimation: Boolean = false)
	{
		if (mShown && mAnimator == null) return
		mShown = true
		setChildrenVisibility(VISIBLE)
		fade(noAnimation)
	}

	/**
	 * Hides the children, after a fade unless noAnimation or while detached.
	 */
	@JvmOverloads
	fun hide(noAnimation: Boolean = false)
	{
		if (!mShown && mAnimator == null) return
		mShown = false
		fade(noAnimation)
	}

	/**
	 * Fades from the current alpha to the state of mShown; a running fade turns round where it
	 * stands, in the share of the duration that is left.
	 */
	private fun fade(noAnimation: Boolean)
	{
		val running = mAnimator
		mAnimator = null
		running?.cancel()
		val target = if (mShown) 1f else 0f
		if (noAnimation || !isAttachedToWindow) {
			settle()
			return
		}
		// A new fade-in starts from transparent.
		val start = if (running == null && mShown) 0f else alpha
		val duration = if (mShown) mDurationShow else mDurationHide
		mAnimator = ValueAnimator.ofFloat(start, target).apply {
			this.duration = (duration * Math.abs(target - start)).toLong()
			mInterpolator?.let { interpolator = it }
			addUpdateListener { alpha = it.animatedValue as Float }
			addListener(object : AnimatorListenerAdapter() {
				override fun onAnimationEnd(animation: Animator)
				{
					if (mAnimator !== animation) return
					mAnimator = null
					settle()
				}
			})
			start()
		}
	}

	/**
	 * The end state: full alpha, the children GONE when hidden.
	 */
	private fun settle()
	{
		alpha = 1f
		if (!mShown) setChildrenVisibility(GONE)
	}

	private fun setChildrenVisibility(visibility: Int)
	{
		for (i in 0 until childCount) getChildAt(i).visibility = visibility
	}

	override fun dispatchTouchEvent(event: MotionEvent): Boolean = mShown && super.dispatchTouchEvent(event)

	override fun onDetachedFromWindow()
	{
		// No frames run while detached: a fade jumps to its end.
		mAnimator?.let {
			mAnimator = null
			it.cancel()
			settle()
		}
		super.onDetachedFromWindow()
	}

}
