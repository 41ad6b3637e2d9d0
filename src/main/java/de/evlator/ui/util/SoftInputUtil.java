package de.evlator.ui.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

/**
 * Hides the soft keyboard and clears the input focus.
 */
public final class SoftInputUtil {

	private SoftInputUtil() {
	}

	/**
	 * Hides the soft keyboard shown for the window of the view.
	 */
	public static void hideSoftKeyboard(final View view) {
		if (view != null) {
			final InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}

	/**
	 * Hides the soft keyboard of every text editor in the views and below them.
	 */
	public static void hideSoftKeyboardRecursive(final View... views) {
		for (final View view : views) {
			if (view == null) {
				continue;
			}
			if (view.onCheckIsTextEditor()) {
				hideSoftKeyboard(view);
			}
			if (view instanceof ViewGroup) {
				final ViewGroup group = (ViewGroup) view;
				for (int i = 0, n = group.getChildCount(); i < n; ++i) {
					hideSoftKeyboardRecursive(group.getChildAt(i));
				}
			}
		}
	}

	/**
	 * Takes the focus from the view or the descendant that holds it.
	 */
	public static void clearFocus(final View view) {
		final View focused = view != null ? view.findFocus() : null;
		if (focused != null) {
			focused.clearFocus();
		}
	}
}
