/*
 * Supplies one shared BoringLayout that holds no text and has zero width and default metrics,
 * available through INSTANCE.
 */
package de.evlator.tele.ui.text

import android.text.BoringLayout
import android.text.Layout
import android.text.TextPaint

class EmptyLayout : BoringLayout(EMPTY, TextPaint(), 0, Layout.Alignment.ALIGN_NORMAL, 0f, 0f, BoringLayout.Metrics(), false) {
	companion object {
		private val EMPTY: CharSequence = ""

		@JvmField
		val INSTANCE = EmptyLayout()
	}
}
