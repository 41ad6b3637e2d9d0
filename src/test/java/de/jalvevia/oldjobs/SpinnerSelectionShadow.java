package de.jalvevia.oldjobs;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;

/**
 * The host's part: a spinner's selection as Android reports it. Robolectric's own shadow calls
 * the OnItemSelectedListener at once from setSelection with no selected view; on a device the
 * spinner reports the selection once laid out, with the selected item's view. Without a
 * setSelection of its own, this shadow lets the framework's code do that.
 */
@Implements(AbsSpinner.class)
public class SpinnerSelectionShadow extends ShadowAdapterView {
}
