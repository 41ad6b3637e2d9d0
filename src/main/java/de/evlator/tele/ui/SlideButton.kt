/*
 * Draws a two-state switch as a background track with text and a slider thumb that can be dragged
 * or tapped. The constructor reads backgrounds, texts, text colours, a typeface and an optional
 * handler method name from XML attributes. onMeasure builds one content box from both texts, both
 * backgrounds, their largest paddings and the slider width. It then stretches both backgrounds to
 * that box, which onDraw depends on. onTouchEvent records the finger position while a drag is
 * active and settles the checked state on release. onDraw places the slider either at the finger
 * or at the end that matches the state.
 */
package de.evlator.tele.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.CompoundButton

import androidx.annotation.ColorInt
import androidx.core.content.res.ResourcesCompat

import de.evlator.widget.util.TypefaceUtil
import de.jalvevia.R

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

import kotlin.math.max
import kotlin.math.min

class SlideButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : CompoundButton(context, attrs, defStyle) {

	/**
	 * Content box from onMeasure. Its width and height become the measured size and set how far
	 * the slider can travel in onDraw.
	 */
	private val mBounds = Rect()

	/**
	 * Scratch rectangle that every text measurement overwrites, so it only holds the text measured
	 * most recently.
	 */
	private val mTextBounds = Rect()

	/**
	 * Paddings of each background. Both are reset in every onMeasure and combined side by side by
	 * taking the larger value.
	 */
	private val mPaddingChecked = Rect()

	private val mPaddingUnchecked = Rect()

	/**
	 * Finger x position, kept between 0 and the view width. Int.MIN_VALUE means no drag is in
	 * progress, and the MOVE, UP and CANCEL branches check for it.
	 */
	private var mTouchPosition = Int.MIN_VALUE

	/**
	 * Created on the first draw while the view is disabled and reused after that.
	 */
	private var aGrayscaleFilter: ColorFilter? = null

	private var mTextUnchecked: String? = null

	@ColorInt
	private var textColorUnchecked = 0

	@ColorInt
	private var textColorChecked = 0

	private var mTextChecked: String? = null

	private var mSlider: Drawable? = null

	private var mBackgroundUnchecked: Drawable? = null

	private var mBackgroundChecked: Drawable? = null

	init {
		// Only attributes that are actually set are visited, so fields without an attribute keep
		// their defaults.
		context.theme.obtainStyledAttributes(attrs, R.styleable.SlideButton, defStyle, 0).apply {
			var aTypefaceName: String? = null
			var aStyle = Typeface.NORMAL

			for (idx in 0.until(indexCount)) {
				when (val aIndex = getIndex(idx)) {
					R.styleable.SlideButton_typefaceStyle -> aStyle = getInt(aIndex, Typeface.NORMAL)
					R.styleable.SlideButton_ckearBackgroundDrawableChecked -> mBackgroundChecked = getDrawable(aIndex)
					R.styleable.SlideButton_ckearBackgroundDrawableUnchecked -> mBackgroundUnchecked = getDrawable(aIndex)
					// The handler is looked up by name on the context class the first time the
					// state changes, with the signature (CompoundButton, boolean). It is then
					// cached in aMethod for later calls.
					R.styleable.SlideButton_onCheckedChanged -> {
						if (context.isRestricted) {
							throw IllegalStateException("The onCheckedChanged attribute cannot be used within a restricted context")
						}
						val s = getString(aIndex)
						if (s != null) {
							setOnCheckedChangeListener(object : OnCheckedChangeListener {

								private var aMethod: Method? = null

								override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
									// Load the method on first click
									if (aMethod == null) {
										try {
											aMethod = context.javaClass.getMethod(s, CompoundButton::class.java, Boolean::class.javaPrimitiveType)
										} catch (e: NoSuchMethodException) {
											val id = this@SlideButton.id
											val idText = if (id == View.NO_ID) "" else " with id '${context.resources.getResourceEntryName(id)}'"
											throw IllegalStateException("Could not find a method $s(View) in the activity ${context.javaClass} for onCheckedChanged handler on view ${this@SlideButton.javaClass}${idText}", e)
										}
									}
									// Invoke the method
									try {
										aMethod!!.invoke(context, buttonView, isChecked)
									} catch (e: IllegalAccessException) {
										throw IllegalStateException("Could not execute non public method of the activity", e)
									} catch (e: InvocationTargetException) {
										throw IllegalStateException("Could not execute  method of the activity", e)
									}
								}

							})
						}
					}
					R.styleable.SlideButton_drawable -> mSlider = getDrawable(aIndex)
					R.styleable.SlideButton_textChecked -> mTextChecked = getString(aIndex)
					R.styleable.SlideButton_textColorChecked -> textColorChecked = getColor(aIndex, ResourcesCompat.getColor(resources, R.color.white, null))
					R.styleable.SlideButton_textColorUnchecked -> textColorUnchecked = getColor(aIndex, ResourcesCompat.getColor(resources, R.color.white, null))
					R.styleable.SlideButton_textUnchecked -> mTextUnchecked = getString(aIndex)
					R.styleable.SlideButton_typeface -> aTypefaceName = getString(aIndex)
				}
			}

			// Every value has already been copied into fields or locals, so the array can be
			// recycled before the typeface is applied.
			recycle()

			// The typeface is applied after the loop, so the style is known whichever order the
			// two attributes appear in.
			if (aTypefaceName != null) {
				setTypeface(TypefaceUtil.getTypeface(context, aTypefaceName, aStyle), aStyle)
			}
		}

		// The slider keeps its intrinsic size permanently. onMeasure later resizes the two
		// backgrounds to the content box.
		mSlider?.setBounds(0, 0, mSlider!!.intrinsicWidth, mSlider!!.intrinsicHeight)
		mBackgroundChecked?.setBounds(0, 0, mBackgroundChecked!!.intrinsicWidth, mBackgroundChecked!!.intrinsicHeight)
		mBackgroundUnchecked?.setBounds(0, 0, mBackgroundUnchecked!!.intrinsicWidth, mBackgroundUnchecked!!.intrinsicHeight)

	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		mBounds.setEmpty()
		mPaddingChecked.setEmpty()
		mPaddingUnchecked.setEmpty()

		val aTextChecked = mTextChecked
		if (!aTextChecked.isNullOrBlank()) {
			paint.getTextBounds(aTextChecked, 0, aTextChecked.length, mTextBounds)
			mBounds.union(mTextBounds)
		}

		val aTextUnchecked = mTextUnchecked
		if (!aTextUnchecked.isNullOrBlank()) {
			paint.getTextBounds(aTextUnchecked, 0, aTextUnchecked.length, mTextBounds)
			mBounds.union(mTextBounds)
		}
		// Text bounds start at a negative top because of the ascent. Bounds (1,-20,80,5) become
		// (0,0,79,25), so the box starts at the origin.
		mBounds.offset(-mBounds.left, -mBounds.top)

		if (mBackgroundChecked != null) {
			mBackgroundChecked!!.getPadding(mPaddingChecked)
			mBounds.union(mBackgroundChecked!!.intrinsicWidth, mBackgroundChecked!!.intrinsicHeight)
		}

		if (mBackgroundUnchecked != null) {
			mBackgroundUnchecked!!.getPadding(mPaddingUnchecked)
			mBounds.union(mBackgroundUnchecked!!.intrinsicWidth, mBackgroundUnchecked!!.intrinsicHeight)
		}

		// Taking the larger padding on each side makes the box fit both backgrounds, whichever one
		// is showing.
		mBounds.left -= max(mPaddingChecked.left, mPaddingUnchecked.left)
		mBounds.top -= max(mPaddingChecked.top, mPaddingUnchecked.top)
		mBounds.right += max(mPaddingChecked.right, mPaddingUnchecked.right)
		mBounds.bottom += max(mPaddingChecked.bottom, mPaddingUnchecked.bottom)

		// The slider adds its width to the box, and the box height grows to at least the slider
		// height.
		if (mSlider != null) {
			mBounds.right += mSlider!!.bounds.width()
			mBounds.bottom = mBounds.top + max(mBounds.height(), mSlider!!.bounds.height())
		}

		mBackgroundUnchecked?.setBounds(0, 0, mBounds.width(), mBounds.height())
		mBackgroundChecked?.setBounds(0, 0, mBounds.width(), mBounds.height())

		// The width is always the content width. An exact height is accepted, and onDraw then
		// centres the box vertically.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			setMeasuredDimension(mBounds.width(), MeasureSpec.getSize(heightMeasureSpec))
		} else {
			setMeasuredDimension(mBounds.width(), mBounds.height())
		}
	}

	override fun setChecked(checked: Boolean) {
		// Redraws only when the state really changes, which avoids needless invalidations.
		if (isChecked != checked) {
			super.setChecked(checked)
			invalidate()
		}
	}

	override fun onTouchEvent(event: MotionEvent): Boolean {
		if (isEnabled) {
			when (event.action and MotionEvent.ACTION_MASK) {
				MotionEvent.ACTION_DOWN -> {
					// Stops a scrolling parent from taking over the horizontal drag.
					parent.requestDisallowInterceptTouchEvent(true)
					// Clamps x into the range 0 to width. With width 200, x = -15 gives 0 and x =
					// 250 gives 200.
					mTouchPosition = min(width.toFloat(), (max(0f, event.x).toInt()).toFloat()).toInt()
					invalidate()
					return true
				}

				MotionEvent.ACTION_MOVE -> {
					// A MOVE only counts when the gesture began with a DOWN on this view.
					if (mTouchPosition != Int.MIN_VALUE) {
						mTouchPosition = min(width.toFloat(), (max(0f, event.x).toInt()).toFloat()).toInt()
						invalidate()
						return true
					}
				}

				MotionEvent.ACTION_UP -> {
					if (mTouchPosition != Int.MIN_VALUE) {
						mTouchPosition = Int.MIN_VALUE
						// A release left of the threshold means unchecked. With width 200 the
						// threshold is the view center, 100. A release on the side matching the
						// current state toggles only if it came within the tap timeout, so a quick
						// tap anywhere flips the state.
						if (event.x < width / 2f) {
							if (isChecked) {
								setChecked(false)
							} else {
								if (event.eventTime - event.downTime <= ViewConfiguration.getTapTimeout()) {
									setChecked(!isChecked)
								}
							}
						} else {
							if (!isChecked) {
								setChecked(true)
							} else {
								if (event.eventTime - event.downTime <= ViewConfiguration.getTapTimeout()) {
									setChecked(!isChecked)
								}
							}
						}
						invalidate()
						parent.requestDisallowInterceptTouchEvent(false)
						return true
					}
				}

				// A cancelled gesture ends the drag without changing the checked state.
				MotionEvent.ACTION_CANCEL -> {
					if (mTouchPosition != Int.MIN_VALUE) {
						mTouchPosition = Int.MIN_VALUE
						parent.requestDisallowInterceptTouchEvent(false)
						invalidate()
						return true
					}
				}
			}
		}

		// Returned when the view is disabled or no drag was started here.
		return false
	}

	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)

		// No filter is used while enabled. While disabled, the same semi-transparent grey overlay
		// is applied to the paint and to every drawable.
		val aColorFilter = if (isEnabled) null else aGrayscaleFilter ?: PorterDuffColorFilter(0x7f7f7f7f, PorterDuff.Mode.SRC_OVER).also {
			aGrayscaleFilter = it
		}

		val aPaint = paint
		aPaint.colorFilter = aColorFilter

		canvas.save()
		// Centres the box vertically. With height 60 and a box height of 40, the canvas shifts
		// down by 10.
		canvas.translate(0f, ((height - mBounds.height()) / 2).toFloat())

		// At rest the slider sits at 0 or at its full travel, which is the box width minus the
		// slider width. While dragging, the slider is centred on the finger and clamped. With box
		// 200, slider 50 and touch 120, it sits at 95; touch 10 gives 0 and touch 190 gives 150.
		val aPosition: Float = if (mTouchPosition == Int.MIN_VALUE) {
			if (isChecked) ((mBounds.width() - mSlider!!.bounds.width()).toFloat()) else 0f
		} else {
			min((mBounds.width() - mSlider!!.bounds.width()).toFloat(), (max(0, mTouchPosition - mSlider!!.bounds.width() / 2)).toFloat())
		}

		if (mBackgroundUnchecked != null) {
			mBackgroundUnchecked!!.colorFilter = aColorFilter
			mBackgroundUnchecked!!.draw(canvas)
		}

		val aTextUnchecked = mTextUnchecked
		if (aTextUnchecked != null) {
			aPaint.getTextBounds(aTextUnchecked, 0, aTextUnchecked.length, mTextBounds)
			aPaint.color = textColorUnchecked
			// Unchecked text is centred in the area right of the slider, then moved left by the
			// unchecked right padding.
			canvas.drawText(aTextUnchecked, mSlider!!.bounds.width() + ((mBounds.width() - mSlider!!.bounds.width() - mTextBounds.width() + mTextBounds.left) / 2 - mPaddingUnchecked.right).toFloat(), (mBounds.height() - mTextBounds.height()) / 2f - mTextBounds.top, aPaint)
		}

		// The checked layer is clipped to the slider's centre, so it shows from the left edge as
		// the slider moves. At position 0 it is skipped entirely.
		if (aPosition > 0) {
			canvas.save()
			canvas.clipRect(0f, 0f, aPosition + mSlider!!.bounds.width() / 2, mBounds.height().toFloat())
			if (mBackgroundChecked != null) {
				mBackgroundChecked!!.colorFilter = aColorFilter
				mBackgroundChecked!!.draw(canvas)
			}

			val aTextChecked = mTextChecked
			if (aTextChecked != null) {
				aPaint.getTextBounds(aTextChecked, 0, aTextChecked.length, mTextBounds)
				aPaint.color = textColorChecked
				// Checked text is centred in the area left of the resting slider, then moved by
				// the checked left padding.
				canvas.drawText(aTextChecked, ((mBounds.width() - mTextBounds.width() - mSlider!!.bounds.width() + mPaddingChecked.left) / 2 + mTextBounds.left).toFloat(), (mBounds.height() - mTextBounds.height()) / 2f - mTextBounds.top, aPaint)
			}
			canvas.restore()
		}
		// The slider is drawn last, so it covers both backgrounds and both texts.
		if (mSlider != null) {
			canvas.save()
			canvas.translate(aPosition, 0f)
			mSlider!!.colorFilter = aColorFilter
			mSlider!!.draw(canvas)
			canvas.restore()
		}

		canvas.restore()
	}

}
