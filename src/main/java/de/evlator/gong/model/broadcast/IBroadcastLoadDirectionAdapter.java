package de.evlator.gong.model.broadcast;

/**
 * Tells the loader of a BroadcastDataNG which rows to fetch first.
 */
public interface IBroadcastLoadDirectionAdapter {

	/**
	 * @return the row to load from in the low 31 bits; with the top bit set, rows are taken
	 *         outward from it (nearest first), else from it to the end
	 *         and then back towards the start.
	 */
	int calulateLoadDirection(BroadcastDataNG data);
}
