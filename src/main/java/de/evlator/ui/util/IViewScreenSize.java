package de.evlator.ui.util;

/**
 * Views sized in percent of the largest or the smallest screen side; -1 means not set.
 */
public interface IViewScreenSize {

	int getLargestMaxWidth();

	void setLargestMaxWidth(int largestMaxWidth);

	int getLargestMaxHeight();

	void setLargestMaxHeight(int largestMaxHeight);

	int getSmallestMaxWidth();

	void setSmallestMaxWidth(int smallestMaxWidth);

	int getSmallestMaxHeight();

	void setSmallestMaxHeight(int smallestMaxHeight);
}
