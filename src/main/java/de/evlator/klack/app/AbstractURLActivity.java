/*
 * Sets up the activity's layout from the default top navigation layout and the URL main-frame
 * layout right after the base onCreate.
 */
package de.evlator.klack.app;

import android.os.Bundle;

import de.jalvevia.R;

public abstract class AbstractURLActivity extends AbstractKlackActivityPhone{

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setupLayout(R.layout.navigation_top_default,-1,-1,-1,-1,R.layout.mainframe_url);

	}

}
