package de.evlator.gong.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Bar inside the "more" view of a NavigationBar: the entries that do not fit into the bar are
 * moved into its container.
 */
public class NavigationMoreBar extends LinearLayout {

	public NavigationMoreBar(final Context context) {
		super(context);
	}

	public NavigationMoreBar(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public NavigationMoreBar(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @return the group that holds the moved entries (the bar itself).
	 */
	public ViewGroup getContainer() {
		return this;
	}
}
