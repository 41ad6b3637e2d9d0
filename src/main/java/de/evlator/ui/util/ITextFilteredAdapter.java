package de.evlator.ui.util;

/**
 * Adapters that show only the items matching a filter text.
 */
public interface ITextFilteredAdapter {

	void setFilterText(String filterText);
}
