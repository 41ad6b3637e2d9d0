package de.evlator.ui.util;

import android.view.View;

/**
 * Views that report changes of their visibility.
 */
public interface IViewVisibilityChangeSupport {

	interface OnVisibilityChangedListener {

		void onVisibilityChanged(View changedView, int visibility);
	}

	void setOnVisibilityChangedListener(OnVisibilityChangedListener onVisibilityChangedListener);
}
