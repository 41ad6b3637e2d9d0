package de.evlator.widget

import android.content.Context
import android.graphics.Canvas
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.util.AttributeSet
import android.view.View

import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatTextView

import de.evlator.translation.Translatable
import de.jalvevia.R

import kotlin.math.ceil

/**
 * AppCompatTextView with the pit* attributes of TextHelper (font, translation, underline) and of
 * its own styleable: pitTextFadingLength fades text that does not fit, pitCollapsible makes the
 * view GONE while it has no text, android:adjustViewBounds shrinks a wrapping width to the widest
 * line. Link clicks can go to an OnURLClickListener.
 */
open class TextView @JvmOverloads constructor (
	context: Context,
	attrs: AttributeSet? = null,
	defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr), Translatable {

	companion object {
		interface OnURLClickListener {
			fun onURLClick(view: View, url: String)
		}
	}

	// still null while the super constructor runs, hence the null-safe calls
	private val mTextHelper: TextHelper
	private var mCollapsible = false
	private var mAdjustViewBounds = false
	private var mOnURLClickListener: OnURLClickListener? = null

	override var translationKey: String?
		get() = mTextHelper?.translationKey
		set(key) { mTextHelper?.translationKey = key }

	override var translationRes: Int
		get() = mTextHelper?.translationRes ?: 0
		set(@StringRes res) { mTextHelper?.translationRes = res }

	override fun setTranslation(key: String?, @StringRes res: Int)
		{ mTextHelper?.setTranslation(key, res) }

	init {
		context.obtainStyledAttributes(attrs, R.styleable.TextView, defStyleAttr, 0).apply {
			for (i in 0 until indexCount) {
				when (val index = getIndex(i)) {
					R.styleable.TextView_android_adjustViewBounds -> mAdjustViewBounds = getBoolean(index, false)
					R.styleable.TextView_pitCollapsible -> mCollapsible = getBoolean(index, false)
					R.styleable.TextView_pitTextFadingLength -> getDimensionPixelSize(index, 0).takeIf { it > 0 }?.let {
						isHorizontalFadingEdgeEnabled = true
						setFadingEdgeLength(it)
					}
				}
			}
			recycle()
		}
		mTextHelper = TextHelper(this, attrs, defStyleAttr)
		updateCollapsed()
	}

	/**
	 * The listener gets the clicks on the links (URLSpans) of the text; null gives them back to
	 * the links' default action.
	 */
	fun setOnURLClickListener(listener: OnURLClickListener?)
	{
		mOnURLClickListener = listener
		if (listener != null && movementMethod !is LinkMovementMethod) movementMethod = LinkMovementMethod.getInstance()
		text = text
	}

	override fun setText(text: CharSequence?, type: BufferType?)
	{
		super.setText(if (mOnURLClickListener != null) listenedLinks(text) else text, type)
		updateCollapsed()
	}

	/**
	 * The text with its URLSpans swapped for ones that report to the OnURLClickListener.
	 */
	private fun listenedLinks(text: CharSequence?): CharSequence?
	{
		if (text !is Spanned) return text
		val urls = text.getSpans(0, text.length, URLSpan::class.java).filter { it !is ListenedURLSpan }
		if (urls.isEmpty()) return text
		val spannable = text as? Spannable ?: SpannableString(text)
		for (url in urls) {
			val start = spannable.getSpanStart(url)
			val end = spannable.getSpanEnd(url)
			val flags = spannable.getSpanFlags(url)
			spannable.removeSpan(url)
			spannable.setSpan(ListenedURLSpan(url.url), start, end, flags)
		}
		return spannable
	}

	private inner class ListenedURLSpan(url: String) : URLSpan(url) {
		override fun onClick(widget: View)
		{
			mOnURLClickListener?.onURLClick(widget, url) ?: super.onClick(widget)
		}
	}

	private fun updateCollapsed()
	{
		if (mCollapsible) visibility = if (text.isNullOrEmpty()) GONE else VISIBLE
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
		measureText(widthMeasureSpec, heightMeasureSpec)
		// Only an AT_MOST width shrinks, to the widest line plus the compound padding.
		if (mAdjustViewBounds && MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
			val layout = layout ?: return
			var width = 0
			for (line in 0 until layout.lineCount) width = maxOf(width, ceil(layout.getLineWidth(line)).toInt())
			width += compoundPaddingLeft + compoundPaddingRight
			if (width < measuredWidth) measureText(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec)
		}
	}

	private fun measureText(widthMeasureSpec: Int, heightMeasureSpec: Int)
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
