/*
 * Hands this compat button's translation properties and its view callbacks to one TextHelper made
 * in the init block. The Translatable members read and write the helper's state. Drawing, drawable
 * state and window attach or detach call super and then the matching helper method, so the helper
 * works on the button's own result.
 */
package de.evlator.widget

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet

import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatButton

import de.evlator.translation.Translatable

/**
 * AppCompatButton with the pit* attributes of TextHelper (font, translation, underline).
 */
open class Button @JvmOverloads constructor (
	context: Context,
	attrs: AttributeSet? = null,
	defStyleAttr: Int = androidx.appcompat.R.attr.buttonStyle
) : AppCompatButton(context, attrs, defStyleAttr), Translatable {

	// still null while the super constructor runs, hence the null-safe calls
	private val mTextHelper: TextHelper

	override var translationKey: String?
		get() = mTextHelper?.translationKey
		set(key) { mTextHelper?.translationKey = key }

	/**
	 * Reads as 0 while the helper is not yet set, as during the super constructor.
	 */
	override var translationRes: Int
		get() = mTextHelper?.translationRes ?: 0
		set(@StringRes res) { mTextHelper?.translationRes = res }

	override fun setTranslation(key: String?, @StringRes res: Int)
		{ mTextHelper?.setTranslation(key, res) }

	init {
		mTextHelper = TextHelper(this, attrs, defStyleAttr)
	}

	override fun drawableStateChanged() {
		super.drawableStateChanged()
		mTextHelper?.drawableStateChanged()
	}

	override fun onDraw(canvas: Canvas)
	{
		super.onDraw(canvas)
		// Runs after super.onDraw, so whatever the helper draws lies over the button's background
		// and text.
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
