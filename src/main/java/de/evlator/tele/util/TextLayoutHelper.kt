/*
 * Holds interned strings and chars for the hyphen, soft hyphen and ellipsis used when laying out
 * and trimming text.
 */
package de.evlator.tele.util

object TextLayoutHelper {

	val HYPHEN_SEQ = "-".intern()

	val SOFT_HYPHEN_SEQ = "\u00ad".intern()
	const val SOFT_HYPHEN = '\u00ad'

	val ELLIPSIS_SEQ = "\u2026".intern()
	const val ELLIPSIS = '\u2026'

	private val HYPHEN_NEWLINE_SEQ_TEST = (HYPHEN_SEQ + "\u200b").intern()
	private val HYPHEN_NEWLINE_SEQ = (HYPHEN_SEQ + "\n").intern()
}
