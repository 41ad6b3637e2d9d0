package de.evlator.ui.util;

/**
 * Views with a maximum size in pixels; -1 means none.
 */
public interface IViewMaxSize {

	int getMaxWidth();

	void setMaxWidth(int maxWidth);

	int getMaxHeight();

	void setMaxHeight(int maxHeight);
}
