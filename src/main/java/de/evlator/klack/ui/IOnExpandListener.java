package de.evlator.klack.ui;

import android.view.View;

/**
 * Interface fuer Events bei vom User verursachten Anpassungen an kollabierende/expandierende Views.
 */
public interface IOnExpandListener {

  /**
   * aExpandedRecently tells whether aSender was just expanded rather than collapsed.
   */
  void onExpandChanged(View aSender, boolean aExpandedRecently);
}
