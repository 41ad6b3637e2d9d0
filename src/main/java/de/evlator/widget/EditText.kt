/*
 * Gives this compat edit text the same TextHelper forwarding as the button, plus an optional
 * hiding of the hint while the field is focused. The init block reads pitHintFocusHide before it
 * builds the helper. Focus changes then move the hint into mHiddenHint and put it back on blur.
 */
package de.evlator.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet

import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatEditText

import de.evlator.translation.Translatable
import de.jalvevia.R

/**
 * AppCompatEditText with the pit* attributes of TextHelper (font, translation, underline);
 * pitHintFocusHide hides the hint while the field has the focus.
 */
open class EditText @JvmOverloads constructor (
	context: Context,
	attrs: AttributeSet? = null,
	defStyleAttr: Int = androidx.appcompat.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr), Translatable {

	// still null while the super constructor runs, hence the null-safe calls
	private val mTextHelper: TextHelper
	/**
	 * Read once in init from pitHintFocusHide; while false, focus changes never touch the hint.
	 */
	private var mHintFocusHide = false
	// the hint taken away while focused
	private var mHiddenHint: CharSequence? = null

	override var translationKey: String?
		get() = mTextHelper?.translationKey
		set(key) { mTextHelper?.translationKey = key }

	override var translationRes: Int
		get() = mTextHelper?.translationRes ?: 0
		set(@StringRes res) { mTextHelper?.translationRes = res }

	override fun setTranslation(key: String?, @StringRes res: Int)
		{ mTextHelper?.setTranslation(key, res) }

	init {
		context.obtainStyledAttributes(attrs, R.styleable.EditText, defStyleAttr, 0).apply {
			mHintFocusHide = getBoolean(R.styleable.EditText_pitHintFocusHide, false)
			recycle()
		}
		mTextHelper = TextHelper(this, attrs, defStyleAttr)
		// Covers a field that already holds the focus when it is built, before any onFocusChanged
		// call.
		if (mHintFocusHide && isFocused) hideHint(true)
	}

	override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?)
	{
		super.onFocusChanged(focused, direction, previouslyFocusedRect)
		// Runs after super, with focused choosing between hiding and restoring the hint.
		if (mHintFocusHide) hideHint(focused)
	}

	/**
	 * Hiding stores the current hint and clears it, and showing restores it only if one was
	 * stored. A second hide in a row finds a null hint and skips, so the stored hint is not
	 * overwritten with null.
	 */
	private fun hideHint(hide: Boolean)
	{
		if (hide) {
			if (hint != null) {
				mHiddenHint = hint
				hint = null
			}
		} else if (mHiddenHint != null) {
			hint = mHiddenHint
			mHiddenHint = null
		}
	}

	override fun drawableStateChanged() {
		super.drawableStateChanged()
		mTextHelper?.drawableStateChanged()
	}

	override fun onDraw(canvas: Canvas)
	{
		super.onDraw(canvas)
		mTextHelper?.onDraw(canvas)
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int)
	{
		// onPreMeasure must run before super.onMeasure and onPostMeasure after it.
		mTextHelper?.onPreMeasure(widthMeasureSpec, heightMeasureSpec)
		super.onMeasure(widthMeasureSpec, heightMeasureSpec)
		mTextHelper?.onPostMeasure()
	}

	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		mTextHelper?.onAttachedToWindow()
	}

	override fun onDetachedFromWindow() {
		super.onDetachedFromWindow()
		mTextHelper?.onDetachedFromWindow()
	}

}
