/*
 * Shows a list of startup-view choices, stores the one the user taps in the Application, and marks
 * the current choice on each refresh.
 */
package de.evlator.klack.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.gong.model.KlackViewEnum;
import de.jalvevia.R;

public class SettingsOthersActivityTablet extends AbstractKlackActivityTablet {

  @Override
  public KlackViewEnum getCurrentKlackView() {
    return KlackViewEnum.startup;
  }

  @Override
  protected void setupLayout() {
    super.setupLayout();
    setMainFrame(R.layout.mainframe_settings_others);
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The filter button is hidden once at creation; onRefresh doesn't touch it again.
    final View filterButton = findViewById(R.id.btn_program_filter);
    if (filterButton != null) {
      filterButton.setVisibility(View.GONE);
    }
  }

  /**
   * The tapped view's tag must be the exact name of a StartupActivity constant, or valueOf throws
   * IllegalArgumentException. The message is shown for 2000 ms, and the refresh then moves the
   * marker.
   */
  public void onSelectStartupActivity(View aView) {
    final String startupName = (String) aView.getTag();
    final Application.StartupActivity start = Application.StartupActivity.valueOf(startupName);
    ((Application) getApplication()).setStartupActivity(start);
    setShortMessage(start + " wurde als Startansicht ausgewählt", 2000L);
    doRefresh();
  }

  @Override
  protected void onRefresh() {
    super.onRefresh();

    trackCurrentPageView("/Einstellungen/Startansicht");
    oewaContentPage("Community/ForenUndChats/ForenUndBoards/tele.at", "Startansicht");

    setPrimaryTitle(R.string.settingsStartActivity);
    setSecondaryTitle(null);
    Application.StartupActivity current = ((Application) getApplication()).getStartupActivity();
    // Each row is found by using the constant's name as its tag, and rows missing from the layout
    // are skipped. The row's child at index 2 is the marker: it is shown for the current choice
    // and set INVISIBLE rather than GONE for the others, so each row keeps its space.
    for (Application.StartupActivity candidate : Application.StartupActivity.values()) {
      final View row = getMainFrame().findViewWithTag(candidate.name());
      if (row != null) {
        ((ViewGroup) row).getChildAt(2).setVisibility(candidate == current ? View.VISIBLE : View.INVISIBLE);
      }
    }
  }

  @Override
  protected int getNavigationTopLayoutId() {
    return R.layout.navigation_top_simple_back;
  }
}
