/*
 * Limits an editable field to the digits 0 to 9 and draws dividers after its second and fourth
 * digit.
 */
package de.evlator.tele.ui.text

import android.text.Editable
import android.text.Spannable
import android.text.TextWatcher
import de.evlator.tele.ui.text.style.DividerSpan

class TextWatcherDate : TextWatcher {

	/**
	 * Both dividers are kept for reuse, so setting one again moves it instead of adding another.
	 */
	private val spans = arrayOf(DividerSpan(), DividerSpan())

	override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
	}

	override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
	}

	override fun afterTextChanged(s: Editable) {
		val length = s.length
		run {
			var i = 0
			while (i < length) {
				val ch = s[i]
				// ':' comes right after '9', so this accepts '0' through '9'.
				if (ch >= '0' && ch < ':') {
					i++
				} else {
					// Each call removes only the first non-digit and returns. The deletion fires
					// the watchers again, and that nested call removes the next non-digit and
					// places the spans.
					s.delete(i, i + 1)
					return
				}
			}
		}
		// A divider span on index 1 draws its divider after the second digit. For "0105" the
		// dividers follow "01" and "05". With fewer digits the divider is dropped.
		if (s.length >= 2) s.setSpan(spans[0], 1, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
		else s.removeSpan(spans[0])
		if (s.length >= 4) s.setSpan(spans[1], 3, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
		else s.removeSpan(spans[1])
	}
}
