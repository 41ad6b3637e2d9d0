package de.evlator.ui.util;

/**
 * Views shown only in one screen orientation: the value is a Configuration.ORIENTATION_* constant,
 * 0 for every orientation.
 */
public interface IViewOrientationVisibility {

	int getOrientationVisibility();

	void setOrientationVisibility(int orientation);
}
