/*
 * Runs the tablet search screen, with a search form in a side frame and the results in a broadcast
 * raster. The search terms and channel group live as Intent extras: onSearch copies the form into
 * them and checks them, onRefreshRasters reads them to query BroadcastDataNG, and doUpdateFields
 * writes them back into the form. The result in aDataCurrentBroadcasts is reused until the local
 * day, a term or the channel list changes. The on-demand buttons pass along the first non-empty
 * term, and adjustBroadcastViewAndDatBtn keeps the list button either just under the last
 * broadcast or at the bottom of its parent.
 */
package de.evlator.klack.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.broadcast.BroadcastChannelNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.session.AbstractItemAdapter;
import de.evlator.klack.ui_tablet.SearchBroadcastViewTablet;
import de.evlator.ui.util.SoftInputUtil;
import de.evlator.util.Helper;
import de.jalvevia.R;

import java.util.Arrays;
import java.util.Locale;

/**
 * Implements BottomChangeListener so the search raster can report when its content bottom moves,
 * which lets the list button be repositioned.
 */
public class SearchActivityTablet extends AbstractBroadcastActivityTablet implements SearchBroadcastViewTablet.BottomChangeListener {

  /**
   * Counts only characters that are neither '*' nor space: "a*" counts 1 and is rejected, "ab*"
   * counts 2 and is accepted.
   */
  static final int MIN_SEARCH_TEXT_LENGTH = 2;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The form is always inflated, but it is shown only when no search term extra is present, so a
    // launch that carries terms goes straight to the results.
    final View subframe = inflateMoreFrameContent(R.id.subframe_search, R.layout.subframe_search);

    Intent intent = getIntent();
    boolean hasSearchParams = intent != null && (intent.hasExtra("searchActor")
            || intent.hasExtra("searchTitle") || intent.hasExtra("searchDescription"));

    if (!hasSearchParams) {
      if(subframe != null)
        showMoreFrameContent(subframe);
    }

    View worldSwitcher = findViewById(R.id.btn_world_switcher);
    if(worldSwitcher != null) {
      worldSwitcher.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The top switcher passes null, so on-demand opens without a term.
          doSwitchToOnDemand(null);
        }
      });
    }

    worldSwitcher = findViewById(R.id.btn_world_switcher_no_result);
    if(worldSwitcher != null) {
      worldSwitcher.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          doSwitchToOnDemand(getFirstSearchString());
        }
      });
    }

    worldSwitcher = findViewById(R.id.btn_world_switcher_list);
    if(worldSwitcher != null) {
      worldSwitcher.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          doSwitchToOnDemand(getFirstSearchString());
        }
      });
      // Any change to this button's bounds re-runs the positioning, because its height feeds the
      // margin calculation in adjustBroadcastViewAndDatBtn.
      worldSwitcher.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
          if (top != oldTop || right != oldRight || oldLeft != left || bottom != oldBottom) {
            adjustBroadcastViewAndDatBtn();
          }
        }
      });
    }

    View programFilterButton = findViewById(R.id.btn_program_filter);
    if (programFilterButton != null) {
      programFilterButton.setVisibility(View.GONE);
    }

    // Fills the form from the extras after the form has been inflated above; doUpdateFields casts
    // and uses the fields it looks up without null checks.
    doUpdateFields();

    // With this registered, onBottomChanged re-runs the positioning whenever the raster's bottom
    // moves.
    if (aRasterBroadcastView instanceof SearchBroadcastViewTablet)
      ((SearchBroadcastViewTablet) aRasterBroadcastView).setBottomChangeListener(this);
  }

  @Override
  protected void onTrackRasters() {

  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    adjustBroadcastViewAndDatBtn();
  }

  @Override
  protected void onRefreshRasters() {

    // Hides the no-result panel before each refresh; onEmptyResult shows it again if the new
    // result is empty.
    View frame = findViewById(R.id.container_no_result);
    if (frame != null) frame.setVisibility(View.GONE);

    Intent intent = getIntent();

    // search time, defaults to now rounded down to the minute
    int now = intent.getIntExtra("time", -1);
    // A missing "time" extra means now in seconds, rounded down to the minute: 1000000 gives
    // 1000000 - 40 = 999960.
    if (now == -1) {
      now = (int) (System.currentTimeMillis() / 1000);
      now = now - now % 60;
    }
    // Group id 0 is used when no group was chosen.
    short channelGroupId = getIntent().getShortExtra("searchChannelGroup", (short) 0);

    // Each term is normalised with mangleSearchString, and an absent extra gives null; these
    // values are compared against the cached search below.
    String searchTitle = intent.hasExtra("searchTitle") ? Helper.selectNotEmpty(Helper.mangleSearchString(intent.getStringExtra("searchTitle"), false)) : null;
    String searchText = intent.hasExtra("searchDescription") ? Helper.selectNotEmpty(Helper.mangleSearchString(intent.getStringExtra("searchDescription"), false)) : null;
    String searchPerson = intent.hasExtra("searchActor")
            ? Helper.selectNotEmpty(Helper.mangleSearchString(intent.getStringExtra("searchActor"), false)) : null;


    // Do we know our current broadcasts?
    if (aDataCurrentBroadcasts != null && (
            !aDataCurrentBroadcasts.isSameLocalDay(now) ||
                    !Helper.equals(aDataCurrentBroadcasts.searchTitle, searchTitle) ||
                    !Helper.equals(aDataCurrentBroadcasts.searchText, searchText) ||
                    !Helper.equals(aDataCurrentBroadcasts.searchPerson, searchPerson) ||
                    !Arrays.equals(getSession().getCurrentChannelGroup(channelGroupId).getChannels(), aDataCurrentBroadcasts.inChannelIds))) {
      // A different day, any changed term, or a channel array that is not element-wise equal
      // (Arrays.equals) drops the cache, which forces a new lookup below.
      aDataCurrentBroadcasts = null;
    }

    if (aDataCurrentBroadcasts == null) {

      // Look up
      aDataCurrentBroadcasts = BroadcastDataNG.obtainProgramBySearch(now, false, searchTitle, searchText, searchPerson,
              getSession().getCurrentChannelGroup(channelGroupId).getChannels());

      // Set raster data
      if (aRasterBroadcastView != null) {

        aRasterBroadcastView.setData(aDataCurrentBroadcasts);

        // Subscribers get no listing ads; the ads are set again only when a new result is loaded.
        aRasterBroadcastView.setListingAds(hasSubscription() ? null : getSession().getSearchListingAds());
      }

      if (aRasterChannelView != null) {

        aRasterChannelView.setData(aDataCurrentBroadcasts);
      }

      // The list button is relabelled with the first term when there is one, and otherwise gets
      // the plain "direct" label.
      TextView button = (TextView) findViewById(R.id.btn_world_switcher_list);
      if (button != null) {
        String text = getFirstSearchString();
        button.setText(text != null ?
                String.format(Locale.ENGLISH, getString(R.string.textBtnWorldSwitchToOnDemand_fmt), text) :
                getString(R.string.textBtnWorldSwitchDirectToOnDemand));
        button.setVisibility(View.VISIBLE);
      }
    }

    // Runs even when the cached result is kept, so the layout is still rechecked after every
    // refresh.
    adjustBroadcastViewAndDatBtn();
  }

  @Override
  public KlackViewEnum getCurrentKlackView() {
    return KlackViewEnum.search;
  }

  /**
   * Stores the raw, untrimmed field text; an empty field removes its extra, and "searchUser" is
   * always cleared.
   */
  public void onSearch(View view) {

    View searchView = getMoreFrameContent();
    Intent intent = getIntent();

    String title = ((TextView) searchView.findViewById(R.id.searchTitle)).getText().toString();
    String description = ((TextView) searchView.findViewById(R.id.searchDescription)).getText().toString();
    String person = ((TextView) searchView.findViewById(R.id.searchActor)).getText().toString();

    if (title.length() > 0) {
      intent.putExtra("searchTitle", title);
    } else {
      intent.removeExtra("searchTitle");
    }
    if (description.length() > 0) {
      intent.putExtra("searchDescription", description);
    } else {
      intent.removeExtra("searchDescription");
    }
    if (person.length() > 0) {
      intent.putExtra("searchActor", person);
    } else {
      intent.removeExtra("searchActor");
    }
    intent.removeExtra("searchUser");

    // The spinner's selected item id is narrowed to short. It is stored before validation, so a
    // rejected search still leaves the extras updated.
    short channelGroupId = (short) ((AdapterView) searchView.findViewById(R.id.searchChannelGroup)).getSelectedItemId();
    intent.putExtra("searchChannelGroup", channelGroupId);

    String trimTitle = Helper.mangleSearchString(title, false);
    String trimDescription = Helper.mangleSearchString(description, false);
    String trimPerson = Helper.mangleSearchString(person, false);
    // Validation uses the mangled text. When all three fields are empty, a message is shown and
    // nothing is refreshed.
    if (trimTitle.length() == 0 && trimDescription.length() == 0 && trimPerson.length() == 0) {
      setShortMessage("Mindestens ein Suchfeld muss ausgefüllt sein.");
      return;
    }
    // The same check is repeated for each field: a non-empty field must keep at least
    // MIN_SEARCH_TEXT_LENGTH characters after stars and spaces are discounted.
    if (trimTitle.length() > 0 && (trimTitle.length() - Helper.countCharIn(trimTitle, '*') - Helper.countCharIn(trimTitle, ' ')) < MIN_SEARCH_TEXT_LENGTH) {
      setShortMessage("Titel muss mindestens zwei Zeichen beinhalten.");
      return;
    }
    if (trimDescription.length() > 0 && (trimDescription.length() - Helper.countCharIn(trimDescription, '*') - Helper.countCharIn(trimDescription, ' ')) < MIN_SEARCH_TEXT_LENGTH) {
      setShortMessage("Beschreibung muss mindestens zwei Zeichen beinhalten.");
      return;
    }
    if (trimPerson.length() > 0 && (trimPerson.length() - Helper.countCharIn(trimPerson, '*') - Helper.countCharIn(trimPerson, ' ')) < MIN_SEARCH_TEXT_LENGTH) {
      setShortMessage("Schauspieler muss mindestens zwei Zeichen beinhalten.");
      return;
    }

    // hide the keyboard before showing the results
    SoftInputUtil.hideSoftKeyboardRecursive(searchView);

    // The refresh goes through onRefreshRasters, which sees the new extras and so drops the stale
    // cached result.
    doRefresh();

    // When isLargeOnly() holds, the form frame is closed after a search so that the results can be
    // seen.
    if (isLargeOnly()) {
      hideMoreFrame(null);
    }
  }


  @Override
  public void onShowKlackView(KlackViewEnum target) {
    super.onShowKlackView(target);
      // Re-inflates and shows the form whenever the search view is chosen again while this screen
      // is active.
      if (target == KlackViewEnum.search) {
          showMoreFrameContent(inflateMoreFrameContent(R.id.subframe_search, R.layout.subframe_search));
      }
  }


  @Override
  protected int getMainFrameLayoutId() {
    return R.layout.mainframe_search;
  }

  @Override
  protected int getNavigationTopLayoutId() {
    return R.layout.navigation_top_search;
  }

  @Override
  protected void onRefresh() {
    super.onRefresh();

    Intent intent = getIntent();
    // The tracking path and the title depend on whether any term extra is present, which tells a
    // result page from an empty search page.
    if (intent.hasExtra("searchTitle") || intent.hasExtra("searchDescription") || intent.hasExtra("searchActor")) {
      trackPageView("Suchergebnisse/", null);
      oewaContentPage("Service/ProgrammeUndLokalfuehrer/TVProgramme/tele.at", "Suchergebnisse");
      setPrimaryTitle(R.string.searchResultHeader);
    } else {
      trackPageView("Suche/", null);
      oewaContentPage("Service/ProgrammeUndLokalfuehrer/TVProgramme/tele.at", "Suche");
      setPrimaryTitle(R.string.searchHeader);
    }
  }

  /**
   * Called when user presses/clicks reset button.
   *
   * @param view the button that was clicked
   */
  public void onSearchReset(View view) {

    // Clears every search extra, so doUpdateFields empties the fields and resets the spinner to
    // group 0, and the following refresh sees no terms.
    Intent intent = getIntent();
    intent.removeExtra("searchTitle");
    intent.removeExtra("searchDescription");
    intent.removeExtra("searchActor");
    intent.removeExtra("searchChannelGroup");
    intent.removeExtra("searchUser");

    doUpdateFields();

    final View subframe = inflateMoreFrameContent(R.id.subframe_search, R.layout.subframe_search);
    if (subframe != null) {
      showMoreFrameContent(subframe);
    }

    doRefresh();
  }

  /**
   * Copies each extra into its field, using "" for a missing one, and calls setText only when the
   * text differs, so unchanged fields are not rewritten.
   */
  private void doUpdateFields() {

    Intent intent = getIntent();
    TextView field;
    String update;
    String current;

    field = (TextView) findViewById(R.id.searchTitle);
    update = Helper.selectNotNull(intent.getStringExtra("searchTitle"), "");
    current = Helper.selectNotNull(field.getText(), "").toString();
    if (!update.equals(current)) {
      field.setText(update);
    }

    field = (TextView) findViewById(R.id.searchDescription);
    update = Helper.selectNotNull(intent.getStringExtra("searchDescription"), "");
    current = Helper.selectNotNull(field.getText(), "").toString();
    if (!update.equals(current)) {
      field.setText(update);
    }

    field = (TextView) findViewById(R.id.searchActor);
    update = Helper.selectNotNull(intent.getStringExtra("searchActor"), "");
    current = Helper.selectNotNull(field.getText(), "").toString();
    if (!update.equals(current)) {
      field.setText(update);
    }

    AdapterView spinner = (AdapterView) findViewById(R.id.searchChannelGroup);
    // Maps the stored group id (default 0) to a spinner position through the adapter's
    // getItemPosition.
    spinner.setSelection(((AbstractItemAdapter) spinner.getAdapter()).getItemPosition(intent.getShortExtra("searchChannelGroup", (short) 0)));
  }

  @Override
  public void hideMoreFrame(View view) {

    // Because && binds tighter than ||, the activity finishes either when there is no data at all,
    // or when isLargeOnly() holds and the result is complete (done equals rowCount) with rows set
    // to EMPTY. In every other case the frame is hidden normally.
    if (aDataCurrentBroadcasts == null
            || aDataCurrentBroadcasts.done == aDataCurrentBroadcasts.rowCount
            && aDataCurrentBroadcasts.rows == BroadcastChannelNG.EMPTY
            && isLargeOnly()) {

      finish();
    } else {
      super.hideMoreFrame(view);
    }
  }

  @Override
  protected void onEmptyResult() {
    super.onEmptyResult();
    // An empty result hides the list button. The panel's message tells "no term chosen yet" apart
    // from "nothing found".
    View subFrame = findViewById(R.id.btn_world_switcher_list);
    if(subFrame != null)
      subFrame.setVisibility(View.GONE);

    View frame = findViewById(R.id.container_no_result);
    if(frame != null) {
      TextView message = (TextView) frame.findViewById(R.id.subframe_search_message);
      message.setText(getFirstSearchString() == null ?
              "Noch kein Suchbegriff ausgewählt" : "Es wurden keine passenden Sendungen gefunden.");

      TextView button = (TextView) frame.findViewById(R.id.btn_world_switcher_no_result);
      if(button != null) {
        String text = getFirstSearchString();
        button.setText(text != null ?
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

  /**
   * A null or empty text adds no extra, so onCreate shows the form instead of results.
   */
  public static void startActivityForSearchRedirect(@NonNull Context context, @Nullable String searchText) {
    Intent intent = new Intent(context, SearchActivityTablet.class);
    if(!TextUtils.isEmpty(searchText)) {
      intent.putExtra("searchTitle", searchText);
    }

    context.startActivity(intent);
  }

  private void doSwitchToOnDemand(@Nullable String searchString) {
    OnDemandActivityTablet.startActivityForSearchRedirect(this, searchString);
  }

  @Override
  public void onBottomChanged(View target, int bottom) {

    adjustBroadcastViewAndDatBtn();
  }

  private void adjustBroadcastViewAndDatBtn() {

    // Does nothing until the wrapper has been laid out with a height above zero, and only works
    // with the search raster type.
    ViewGroup dateWrap = (ViewGroup) findViewById(R.id.layout_helper_on_demand);
    if (dateWrap != null && dateWrap.getHeight() > 0) {
      if (aRasterBroadcastView instanceof SearchBroadcastViewTablet) {

        SearchBroadcastViewTablet searchBroadcastViewTablet = (SearchBroadcastViewTablet) aRasterBroadcastView;

        View dateButton = findViewById(R.id.btn_world_switcher_list);
        int parentHeight = ((View) dateWrap.getParent()).getHeight();
        int bottom = searchBroadcastViewTablet.getBroadcastBottom();
        // A bottom of zero or less means no broadcasts are drawn.
        if (bottom <= 0) {
          // no broadcasts shown, hide the button
          dateButton.setVisibility(View.GONE);
          return;
        } else {
          dateButton.setVisibility(View.VISIBLE);
        }

        ViewGroup.MarginLayoutParams dateWrapParams = (ViewGroup.MarginLayoutParams) dateWrap.getLayoutParams();
        ViewGroup.MarginLayoutParams btnParams = (ViewGroup.MarginLayoutParams) dateButton.getLayoutParams();

        if (dateButton.getVisibility() == View.VISIBLE) {
          // The slot reserves the button height plus 4dp, with a 2dp gap. At density 2 with a 40px
          // button that gives height 48 and space 4.
          int height = (int) (dateButton.getHeight() + 4 * getResources().getDisplayMetrics().density);
          int space = (int) (2 * getResources().getDisplayMetrics().density);

          // Example with parentHeight 800: bottom 780 plus 48 overflows, so the wrapper gets a
          // bottom margin of 52 and the button is pinned at top 752. With bottom 500, the wrapper
          // margin becomes 0 and the button sits at 504.
          if (bottom + height >= parentHeight) {
            // Layout params are set only when a value changes. setLayoutParams requests a layout,
            // and a new layout fires the listener that calls this method again.
            if (dateWrapParams.bottomMargin != height + space) {
              dateWrapParams.bottomMargin = height + space;
              dateWrap.setLayoutParams(dateWrapParams);
            }
            if (btnParams.topMargin != parentHeight - height) {
              btnParams.topMargin = parentHeight - height;
              dateButton.setLayoutParams(btnParams);
            }
          } else {
            if (dateWrapParams.bottomMargin != 0) {
              dateWrapParams.bottomMargin = 0;
              dateWrap.setLayoutParams(dateWrapParams);
            }
            if (btnParams.topMargin != bottom + space) {
              btnParams.topMargin = bottom + space;
              dateButton.setLayoutParams(btnParams);
            }
          }
        } else {
          if (dateWrapParams.bottomMargin != 0) {
            dateWrapParams.bottomMargin = 0;
            dateWrap.setLayoutParams(dateWrapParams);
          }
        }

        // Moves the button at once by the difference between its target margin and its current
        // top, without waiting for the next layout pass.
        ViewCompat.offsetTopAndBottom(dateButton, btnParams.topMargin - dateButton.getTop());
      }
    }
  }
}
