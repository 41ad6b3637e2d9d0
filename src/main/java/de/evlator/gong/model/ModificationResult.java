package de.evlator.gong.model;

/**
 * Outcome of an attempt to change a watch list. Screens pass ordinal() + 1 as activity result
 * code, so the order of the constants must not change.
 */
public enum ModificationResult {
	/**
	 * The change failed; the listener's message tells why.
	 */
	Failure,
	/**
	 * The watch list is already full.
	 */
	LimitReached,
	Nothing,
	Changed,
	Removed,
	Added
}
