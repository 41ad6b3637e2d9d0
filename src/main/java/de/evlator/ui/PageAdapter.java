package de.evlator.ui;

/**
 * Supplies the views for the pages of a pager.
 */
public interface PageAdapter {

	/**
	 * @param pageNumber
	 *            The 0-based index of the page for which the view is to be created.
	 * @param pageView
	 *            An already created page view that may be reused, if any.
	 * @param parent
	 *            The container the page may be added to.
	 * @return The view for the given page.
	 */
	public android.view.View getPageView(int pageNumber, android.view.View pageView, android.view.ViewGroup parent);

}
