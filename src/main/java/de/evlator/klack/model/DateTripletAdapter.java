/*
 * Limits the date drop-down to its first three, named days.
 */
package de.evlator.klack.model;

public class DateTripletAdapter extends DateAdapter {
	@Override
	public int getCount() {
		return 3; // Heute, Morgen, Übermorgen
	}

}
