/*
 * A Material check box that carries a translation key or string resource and passes its drawing,
 * measuring, state changes and window attach and detach on to a TextHelper after the superclass
 * has run. When the helper resolves a translation it calls updateTranslation, which feeds the text
 * into setText, so translated text goes through the same duplicate check as any other text.
 */
package de.evlator.widget

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet

import androidx.annotation.StringRes

import com.google.android.material.R
import com.google.android.material.checkbox.MaterialCheckBox

import de.evlator.translation.Translatable

open class CheckBox @JvmOverloads constructor (
	context: Context,
	attrs: AttributeSet? = null,
	defStyleAttr: Int = R.attr.checkboxStyle
) : MaterialCheckBox(context, attrs, defStyleAttr), Translatable {

	/**
	 * The last text handed to the superclass; setText compares incoming text against it.
	 */
	private var mTextOriginal: CharSequence
	// still null while the super constructor runs, hence the null-safe calls
	private val mTextHelper: TextHelper
	
	override var translationKey: String?
		get() = mTextHelper?.translationKey
		set(key) { mTextHelper?.translationKey = key }
	
	override var translationRes: Int
		get() = mTextHelper?.translationRes ?: 0
		set(@StringRes res) { mTextHelper?.translationRes = res }
	
	override fun setTranslation(key: String?, @StringRes res: Int)
		{ mTextHelper?.setTranslation(key, res) }
	
	init {
		// Takes over the text the superclass constructor already set, so a later setText with
		// equal content does nothing.
		mTextOriginal = text
		mTextHelper = object : TextHelper(this, attrs, defStyleAttr) {
			override fun updateTranslation(sequence: CharSequence?, string: String?)
				{ setText(sequence) }
        }
	}

	override fun setText(text: CharSequence?, type: BufferType)
	{
		val theText: CharSequence = text ?: ""
		// Null counts as empty text, and content equality, not identity, decides, so an equal
		// string from a translation refresh returns before super.setText.
		if (theText.contentEquals(mTextOriginal)) return
		mTextOriginal = theText
		super.setText(theText, type)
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
		// The helper gets one call before the superclass measures and one after, bracketing
		// super.onMeasure.
		if (mTextHelper != null)
			mTextHelper.onPreMeasure(widthMeasureSpec, heightMeasureSpec)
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
