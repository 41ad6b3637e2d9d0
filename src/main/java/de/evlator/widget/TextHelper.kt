package de.evlator.widget

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet

import androidx.annotation.StringRes
import androidx.core.os.ConfigurationCompat

import de.evlator.translation.Translatable
import de.evlator.widget.util.TypefaceUtil
import de.jalvevia.R

import java.util.Locale

/**
 * The pit* text attributes (styleable PitTextHelper) of a text view: its font (pitFont,
 * pitFontStyle) and the font styles while pressed or selected, measuring with the widest of them
 * (pitFontMeasureWithStyle), a text from a translation key or string resource, and an underline
 * (pitUnderlineSize, pitUnderlineMargin, pitUnderlineBreak).
 *
 * The view forwards drawableStateChanged, onDraw, onMeasure (onPreMeasure before and onPostMeasure
 * after super.onMeasure), onAttachedToWindow and onDetachedFromWindow.
 */
open class TextHelper @JvmOverloads constructor (
	private val view: android.widget.TextView,
	attrs: AttributeSet?,
	defStyleAttr: Int,
	defStyleRes: Int = 0
) : Translatable {

	private var mTypefaceNormal: Typeface?
	private var mTypefacePressed: Typeface? = null
	private var mTypefaceSelected: Typeface? = null
	private var mMeasureWithStyle = false
	// the typeface to put back on the paint after measuring with another one
	private var mMeasureRestore: Typeface? = null

	private var mUnderlineSize = 0
	private var mUnderlineMargin = 0
	private var mUnderlineBreak = false
	private val mUnderlinePaint = Paint(Paint.ANTI_ALIAS_FLAG)

	private var mTranslationKey: String? = null
	private var mTranslationRes = 0
	// locale of the last applied translation, to apply it again after a change of language
	private var mTranslationLocale: Locale? = null

	override var translationKey: String?
		get() = mTranslationKey
		set(key) { setTranslation(key, mTranslationRes) }

	override var translationRes: Int
		get() = mTranslationRes
		set(@StringRes res) { setTranslation(mTranslationKey, res) }

	init {
		val context = view.context
		var font: String? = null
		var style = -1
		var stylePressed = -1
		var styleSelected = -1
		context.obtainStyledAttributes(attrs, R.styleable.PitTextHelper, defStyleAttr, defStyleRes).apply {
			for (i in 0 until indexCount) {
				when (val index = getIndex(i)) {
					R.styleable.PitTextHelper_pitFont -> font = getString(index)?.takeIf { it.isNotEmpty() }
					R.styleable.PitTextHelper_pitFontStyle -> style = getInt(index, -1)
					R.styleable.PitTextHelper_pitFontStylePressed -> stylePressed = getInt(index, -1)
					R.styleable.PitTextHelper_pitFontStyleSelected -> styleSelected = getInt(index, -1)
					R.styleable.PitTextHelper_pitFontMeasureWithStyle -> mMeasureWithStyle = getBoolean(index, false)
					R.styleable.PitTextHelper_pitTranslationKey -> mTranslationKey = getString(index)
					R.styleable.PitTextHelper_pitTranslationRes -> mTranslationRes = getResourceId(index, 0)
					R.styleable.PitTextHelper_pitUnderlineSize -> mUnderlineSize = getDimensionPixelSize(index, 0)
					R.styleable.PitTextHelper_pitUnderlineMargin -> mUnderlineMargin = getDimensionPixelOffset(index, 0)
					R.styleable.PitTextHelper_pitUnderlineBreak -> mUnderlineBreak = getBoolean(index, false)
				}
			}
			recycle()
		}
		// Without pitFontStyle the style of the view's own typeface (android:textStyle) stays.
		val family = view.typeface
		if (style < 0) style = family?.style ?: Typeface.NORMAL
		mTypefaceNormal = typeface(font, family, style)
		if (stylePressed >= 0) mTypefacePressed = typeface(font, family, stylePressed)
		if (styleSelected >= 0) mTypefaceSelected = typeface(font, family, styleSelected)
		if (font != null || mTypefaceNormal != family) view.typeface = mTypefaceNormal
		updateTranslation()
	}

	private fun typeface(font: String?, family: Typeface?, style: Int): Typeface =
		if (font != null) TypefaceUtil.getTypeface(view.context, font, style)
		else if (family != null && family.style == style) family
		else TypefaceUtil.create(family, style)

	override fun setTranslation(key: String?, @StringRes res: Int)
	{
		if (key == mTranslationKey && res == mTranslationRes) return
		mTranslationKey = key
		mTranslationRes = res
		updateTranslation()
	}

	/**
	 * The key names a string resource and wins when that exists; else the resource id is used. With
	 * neither, the text stays as it is.
	 */
	private fun updateTranslation()
	{
		val resources = view.resources
		val res = mTranslationKey?.let { resources.getIdentifier(it, "string", view.context.packageName) }
			?.takeIf { it != 0 }
			?: mTranslationRes
		if (res == 0) return
		mTranslationLocale = ConfigurationCompat.getLocales(resources.configuration)[0]
		updateTranslation(resources.getText(res), resources.getString(res))
	}

	/**
	 * Shows the translated text: sequence keeps the styling of the string resource, string is its
	 * plain text.
	 */
	protected open fun updateTranslation(sequence: CharSequence?, string: String?)
	{
		view.text = sequence
	}

	fun drawableStateChanged()
	{
		if (mTypefacePressed == null && mTypefaceSelected == null) return
		// Pressed wins over selected.
		val typeface = if (view.isPressed && mTypefacePressed != null) mTypefacePressed
		               else if (view.isSelected && mTypefaceSelected != null) mTypefaceSelected
		               else mTypefaceNormal
		if (view.typeface !== typeface) view.typeface = typeface
	}

	fun onPreMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int)
	{
		if (!mMeasureWithStyle || (mTypefacePressed == null && mTypefaceSelected == null)) return
		// The paint gets the typeface that makes the text widest for the measure only, so the view
		// keeps its size whatever its state.
		val paint = view.paint
		val text = view.text
		mMeasureRestore = paint.typeface
		var widest = paint.typeface
		var widestWidth = paint.measureText(text, 0, text.length)
		for (typeface in arrayOf(mTypefaceNormal, mTypefacePressed, mTypefaceSelected)) {
			if (typeface == null || typeface === widest) continue
			paint.typeface = typeface
			val width = paint.measureText(text, 0, text.length)
			if (width > widestWidth) {
				widest = typeface
				widestWidth = width
			}
		}
		paint.typeface = widest
	}

	fun onPostMeasure()
	{
		if (!mMeasureWithStyle || (mTypefacePressed == null && mTypefaceSelected == null)) return
		view.paint.typeface = mMeasureRestore
		mMeasureRestore = null
	}

	fun onDraw(canvas: Canvas)
	{
		if (mUnderlineSize <= 0) return
		val layout = view.layout ?: return
		val lines = layout.lineCount
		if (lines == 0) return
		mUnderlinePaint.color = view.currentTextColor
		val left = view.compoundPaddingLeft.toFloat()
		if (mUnderlineBreak) {
			for (line in 0 until lines) drawUnderline(canvas, line, left + layout.getLineLeft(line), left + layout.getLineRight(line))
		} else {
			// One underline under the last line, as wide as the widest line.
			var lineLeft = Float.MAX_VALUE
			var lineRight = -Float.MAX_VALUE
			for (line in 0 until lines) {
				if (layout.getLineRight(line) <= layout.getLineLeft(line)) continue
				lineLeft = minOf(lineLeft, layout.getLineLeft(line))
				lineRight = maxOf(lineRight, layout.getLineRight(line))
			}
			drawUnderline(canvas, lines - 1, left + lineLeft, left + lineRight)
		}
	}

	private fun drawUnderline(canvas: Canvas, line: Int, left: Float, right: Float)
	{
		if (right <= left) return
		// getLineBounds gives the baseline in view coordinates, padding and gravity included.
		val top = (view.getLineBounds(line, null) + mUnderlineMargin).toFloat()
		canvas.drawRect(left, top, right, top + mUnderlineSize, mUnderlinePaint)
	}

	fun onAttachedToWindow()
	{
		// The language may have changed while the view was detached.
		if (mTranslationLocale != null && mTranslationLocale != ConfigurationCompat.getLocales(view.resources.configuration)[0]) updateTranslation()
	}

	fun onDetachedFromWindow()
	{
		// Nothing is held while attached.
	}

}
