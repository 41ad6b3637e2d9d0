/*
 * A span that sets the paint's text size to one fixed value for both measuring and drawing the
 * covered text.
 */
package de.evlator.tele.ui.text.style

import android.text.TextPaint
import android.text.style.MetricAffectingSpan

class TextSizeSpan(private val textSize: Float) : MetricAffectingSpan() {

	override fun updateMeasureState(textPaint: TextPaint) {
		textPaint.textSize = textSize
	}

	override fun updateDrawState(tp: TextPaint?) {
		tp?.textSize = textSize
	}
}
