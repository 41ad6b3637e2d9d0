package de.evlator.ui.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * TextWatcher doing nothing, for listeners that need only some of its callbacks.
 */
public class TextWatcherAdapter implements TextWatcher {

	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
	}

	@Override
	public void afterTextChanged(final Editable s) {
	}
}
