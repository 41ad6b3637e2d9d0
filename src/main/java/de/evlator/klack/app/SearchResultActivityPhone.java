/*
 * Shows search results on phones. The terms and channel group come from Intent extras set by the
 * search form or by startActivityForSearchRedirect. One search runs per instance when no result is
 * held; it fills the raster and labels the on-demand switcher with the first non-empty term. A
 * clicked broadcast opens the detail screen with the ids and times of all results, and reset opens
 * the search form.
 */
package de.evlator.klack.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.klack.model.session.Session;
import de.evlator.klack.ui.AbstractBroadcastViewPhone;
import de.evlator.util.Helper;
import de.jalvevia.R;

import java.util.Locale;

public class SearchResultActivityPhone extends AbstractBroadcastActivityPhone {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setupLayout(R.layout.navigation_top_default_2016, R.layout.navigation_top_search_result, -1, -1, -1, R.layout.mainframe_search_result_ng);
    setViews();
    setNavigationItemSelected(KlackViewEnum.search, true, true);
    setPrimaryTitle(R.string.searchResultHeader);

    View programFilterButton = findViewById(R.id.btn_program_filter);
    if (programFilterButton != null) {
      programFilterButton.setVisibility(View.GONE);
    }

    // One listener is shared by both switchers, so each passes the first search term to the
    // on-demand search.
    View.OnClickListener listener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        redirectSearchOnDemand();
      }
    };

    View worldSwitcher = findViewById(R.id.btn_world_switcher);
    if(worldSwitcher != null) {
      worldSwitcher.setOnClickListener(listener);
    }

    worldSwitcher = findViewById(R.id.btn_world_switcher_no_result);
    if(worldSwitcher != null) {
      worldSwitcher.setOnClickListener(listener);
    }
  }

  @Override
  public KlackViewEnum getCurrentKlackView() {
    return KlackViewEnum.search;
  }

  @Override
  protected void onRefreshRasters() {

    // Hides the no-result panel; onEmptyResult shows it again when nothing matches.
    View frame = findViewById(R.id.container_no_result);
    if (frame != null) frame.setVisibility(View.GONE);

    Session session = getSession();

    // AdNG
    aRasterBroadcastView.setListingAds(hasSubscription() ? null : session.getSearchListingAds());

    // Our search result
    if (aDataCurrentBroadcasts == null) {

      Intent intent = getIntent();

      String searchTitle = null;
      String searchText = null;
      String searchPerson = null;

      // Assigns inside the condition: a present extra that mangles to an empty string becomes
      // null, and an absent extra stays null.
      if (intent.hasExtra("searchTitle") && (searchTitle = Helper.mangleSearchString(intent.getStringExtra("searchTitle"), false)).length() <= 0) {
        searchTitle = null;
      }
      if (intent.hasExtra("searchDescription") && (searchText = Helper.mangleSearchString(intent.getStringExtra("searchDescription"), false)).length() <= 0) {
        searchText = null;
      }
      if (intent.hasExtra("searchActor") && (searchPerson = Helper.mangleSearchString(intent.getStringExtra("searchActor"), false)).length() <= 0) {
        searchPerson = null;
      }

      // Falls back to ChannelGroup.ALL_MAIN when the stored group id gives no main group.
      ChannelGroup group = session.getMainChannelGroup(intent.getShortExtra("searchChannelGroup", (short) 0));
      if (group == null) {
        group = ChannelGroup.ALL_MAIN;
      }

      // Look up...
      final int time = (int) (System.currentTimeMillis() / 1000);
      // Uses the current unrounded time in seconds and passes true where the tablet passes false.
      aDataCurrentBroadcasts = BroadcastDataNG.obtainProgramBySearch(time, true, searchTitle, searchText, searchPerson, group.getChannels());
      aRasterBroadcastView.setData(aDataCurrentBroadcasts);

      TextView button = (TextView) findViewById(R.id.btn_world_switcher);
      if (button != null) {
        String text = getFirstSearchString();
        button.setText(text != null ?
                String.format(Locale.ENGLISH, getString(R.string.textBtnWorldSwitchToOnDemand_fmt), text) :
                getString(R.string.textBtnWorldSwitchDirectToOnDemand));
        button.setVisibility(View.VISIBLE);
      }
    }

    // Track
    trackPageView("Suchergebnis/", null);
    oewaContentPage("Service/ProgrammeUndLokalfuehrer/TVProgramme/tele.at", "Suchergebnisse");
  }

  @Override
  protected void onEmptyResult() {
    super.onEmptyResult();

    // An empty result hides the top switcher and leaves only the one inside the no-result panel,
    // which gets the same label rules.
    View button = findViewById(R.id.btn_world_switcher);
    if(button != null)
      button.setVisibility(View.GONE);

    View frame = findViewById(R.id.container_no_result);
    if(frame != null) {
      TextView message = (TextView) frame.findViewById(R.id.subframe_no_result);
      message.setText("Es wurden keine passenden Sendungen gefunden.");

      TextView worldSwitcherButton = (TextView) frame.findViewById(R.id.btn_world_switcher_no_result);
      if(worldSwitcherButton != null) {
        String text = getFirstSearchString();
        worldSwitcherButton.setText(text != null ?
                String.format(Locale.ENGLISH, getString(R.string.textBtnWorldSwitchToOnDemand_fmt), text) :
                getString(R.string.textBtnWorldSwitchDirectToOnDemand));

      }

      frame.setVisibility(View.VISIBLE);
    }
  }

  @Nullable
  private String getFirstSearchString() {
    Intent intent = getIntent();
    return intent != null ? Helper.selectNotEmpty(
            intent.getStringExtra("searchTitle"),
            intent.getStringExtra("searchDescription"),
            intent.getStringExtra("searchActor")) : null;
  }

  private void redirectSearchOnDemand() {
    OnDemandActivityPhone.startActivityForSearchRedirect(this, getFirstSearchString());
  }

  @Override
  protected void onTrackRasters() {

    // No tracking here
  }

  @Override
  protected int getMainFrameLayoutId() {
    return R.layout.mainframe_search_result_ng;
  }

  /**
   * Called when user presses/clicks corner.
   *
   * @param view the corner that was clicked
   */
  public void onCornerClicked(View view) {
    Intent intent = getIntent();
    // The message for a channel takes priority over the one for a genre. All three filter extras
    // are then removed whatever was present, and the list is refreshed.
    if (intent.hasExtra("channel")) {
      setShortMessage(intent, R.string.textShortMessageChannelUnselected);
    } else if (intent.hasExtra("genre")) {
      setShortMessage(intent, R.string.textShortMessageGenreUnselected);
    }
    intent.removeExtra("channel");
    intent.removeExtra("genre");
    intent.removeExtra("timeUsed");

    doRefresh();
  }

  @Override
  public void onBroadcastClicked(BroadcastNG broadcast, AbstractBroadcastViewPhone.BroadcastMarker marker) {

    // Hands the clicked broadcast's id and time to the detail activity, together with the full id
    // and time arrays of the current result.
    long[] broadcastIds = aDataCurrentBroadcasts.getBroadcastIds();
    int[] broadcastTimes = aDataCurrentBroadcasts.getTimes();

    // Start program details activity

    ProgramDetailActivityPhone.startActivity(this, broadcast.id, broadcast.time, broadcastIds, broadcastTimes);
  }

  public void onResetSearchClicked(View view) {

    Intent intent = createIntent(this, SearchActivityPhone.class);

    // Strips every search extra from the created intent, so the search form opens with no terms.
    intent.removeExtra("searchTitle");
    intent.removeExtra("searchDescription");
    intent.removeExtra("searchActor");
    intent.removeExtra("searchChannelGroup");
    intent.removeExtra("searchUser");

    startActivity(intent);
  }

  public static void startActivityForSearchRedirect(@NonNull Context context, @Nullable String searchText) {
    Intent intent = new Intent(context, SearchResultActivityPhone.class);
    // A null or empty text adds no extra, and every term then reaches obtainProgramBySearch as
    // null.
    if(!TextUtils.isEmpty(searchText)) {
      intent.putExtra("searchTitle", searchText);
    }

    context.startActivity(intent);
  }
}
