/*
 * Replaces the covered characters with themselves followed by a fixed divider string chosen by
 * type. It reports the combined width so the layout leaves room for the divider.
 */
package de.evlator.tele.ui.text.style

import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ReplacementSpan
import androidx.annotation.IntDef

class DividerSpan(@DividerType divType: Int = DIVIDER_TYPE_DOT) : ReplacementSpan() {

	@IntDef(value = [DIVIDER_TYPE_MINUS, DIVIDER_TYPE_SPACE, DIVIDER_TYPE_DOT])
	@Retention(AnnotationRetention.SOURCE)
	annotation class DividerType

	private val aDivider: String

	init {
		// The divider is chosen once here. Any value outside the three types falls back to the
		// minus form.
		aDivider = when (divType) {
			DIVIDER_TYPE_MINUS -> DIVIDER_MINUS
			DIVIDER_TYPE_SPACE -> DIVIDER_SPACE
			DIVIDER_TYPE_DOT -> DIVIDER_DOT
			else -> DIVIDER_MINUS
		}
	}

	/**
	 * The width is the divider's width plus the covered text's width, truncated to an int. fm is
	 * left untouched, so line height follows the paint.
	 */
	override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?) =
		(paint.measureText(aDivider, 0, aDivider.length) + paint.measureText(text, start, end)).toInt()

	override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
		// Draws at x on baseline y with the passed paint, so the divider takes the surrounding
		// text's style.
		canvas.drawText(text.subSequence(start, end).toString() + aDivider, x, y.toFloat(), paint)
	}

	companion object {
		const val DIVIDER_TYPE_MINUS = 1
		const val DIVIDER_TYPE_SPACE = 2
		const val DIVIDER_TYPE_DOT = 3

		private const val DIVIDER_MINUS = "\u2008\u2012\u2008" // Punctuation Space + Figure Dash + Punctuation Space
		private const val DIVIDER_SPACE = "\u2008\u2008\u2008"
		private const val DIVIDER_DOT = "\u2008.\u2008"
	}
}
