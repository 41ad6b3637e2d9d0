/*
 * Runs the tablet "my channels" settings screen in one of three modes, kept in the launch Intent
 * extra: a single editable channel list, an add-channels view, and a merge view that shows all
 * channels beside the user's own. setupLayout picks the frame for the mode, and onRefresh wires
 * the adapters, drag handlers and titles for it. setSelectedTab switches modes in place by
 * rewriting the extra, rebuilding the layout and refreshing. Drag handlers edit the session's
 * pending channel groups through the adapter. onChannelsSubmit saves those edits, and
 * onActivityResult then commits them on success or rolls them back otherwise.
 */
package de.evlator.klack.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import de.evlator.gong.app.SaveSettingsProgressActivity;
import de.evlator.gong.model.EditChannelGroup;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.klack.model.session.ChannelGroupChannelAdapter;
import de.evlator.klack.model.session.FilteredChannelGroupChannelAdapter;
import de.evlator.klack.model.session.Session;
import de.evlator.klack.model.session.SettingsChannelSelectAdapterTablet;
import de.evlator.klack.model.session.SettingsEditChannelGroupTeleAdapter;
import de.evlator.ui.EditText;
import de.evlator.ui.dnd.DragAdapter;
import de.evlator.tele.ui.dnd.IDragData;
import de.evlator.ui.dnd.DragEvent;
import de.evlator.ui.util.SoftInputUtil;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;
import de.jalvevia.R;

public class SettingsActivityTablet extends AbstractKlackActivityTablet {

  static final int REQUEST_CODE_LAST = 6;
  private static final int REQUEST_CODE_FIRST = REQUEST_CODE_LAST - 1;
  private static final int REQUEST_CODE_SAVE_CHANNELS = REQUEST_CODE_LAST;
  /**
   * Intent extra key that holds the active mode; a missing extra means TAB_CHANNELS.
   */
  private static final String EXTRA_SELECTED_TAB = "settingsTab";
  private static final int TAB_CHANNELS = 0;
  private static final int TAB_CHANNELS_ADD = 1;
  private static final int TAB_CHANNEL_MERGE = 2;

  private int getSelectedTab() {
    return getIntent().getIntExtra(EXTRA_SELECTED_TAB, TAB_CHANNELS);
  }

  @Override
  protected void setupLayout() {
    super.setupLayout();
    // Any value other than the add or merge mode, including TAB_CHANNELS, falls to the default
    // single-list frame.
    switch (getSelectedTab()) {
      default:
        setMainFrame(R.layout.mainframe_channels_single);
        break;
      case TAB_CHANNELS_ADD:
        setMainFrame(R.layout.mainframe_channels_single_add);
        break;
      case TAB_CHANNEL_MERGE:
        setMainFrame(R.layout.mainframe_mychannels);
        break;
    }
  }

  @Override
  public void onChannelFilterChanged(CharSequence aSequence) {
    // Filters only when the select list exists in the current frame and is backed by a
    // FilteredChannelGroupChannelAdapter; aSequence must be non-null because toString is called on
    // it.
    final AdapterView adapterView = findViewById(R.id.settings_channels_select);
    if (adapterView != null && adapterView.getAdapter() instanceof FilteredChannelGroupChannelAdapter) {
      ((FilteredChannelGroupChannelAdapter) adapterView.getAdapter()).setFilterText(aSequence.toString());
    }
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public KlackViewEnum getCurrentKlackView() {
    return KlackViewEnum.mychannels;
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void onRefresh() {
    super.onRefresh();

    switch (getSelectedTab()) {
      case TAB_CHANNELS:
        // Shows the add button, hides the right back button and sets the channel titles.
        setNavigationTop(0);
        {
          ListView myChannels = ViewUtil.findViewByClass(findViewById(R.id.settings_frame_own_channels), ListView.class);
          // Make moving items possible
          myChannels.setItemsCanFocus(true);
          myChannels.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

          // A new adapter over the session is built on every refresh, and the drag handler below
          // closes over this instance, so both always refer to the same list.
          final SettingsEditChannelGroupTeleAdapter adapter = new SettingsEditChannelGroupTeleAdapter(this, getSession());
          myChannels.setAdapter(adapter);

          myChannels.requestLayout();

          // The drag handler is stored as the list's tag. Between events it keeps the dragged
          // channel id (-1 when none), the last row the channel was sorted to (-1 when none), and
          // whether action 1 was seen on this list since the last reset.
          myChannels.setTag(new DragAdapter(myChannels, (ViewGroup) findViewById(R.id.mainframe)) {
            private short aCurrentChannelId = -1;
            private int aCurrentChannelPos = -1;
            private boolean aOwnerStarted;

            @SuppressWarnings("boxing")
            @Override
            public boolean onDragEvent(final DragEvent de) {
              boolean update = false;
              // Events are told apart only by number: 1 sets the owner flag, 2 records the channel
              // id if the data carries type 1, 3 moves or inserts the channel, and 4 and 6 reset
              // the state. Each branch that changes the adapter ORs its result into update, so the
              // list is redrawn at most once per event.
              switch (de.action) {
                case 1: {
                  aOwnerStarted = true;
                  break;
                }
                case 2: {
                  if (de.data.hasType(1)) {
                    aCurrentChannelId = ((Number) de.data.getData(1)).shortValue();
                  }
                  break;
                }
                case 3: {
                  if (aCurrentChannelId != -1) {
                    // pointToPosition returns -1 when the point lies over no row.
                    final int pos = myChannels.pointToPosition(de.x, de.y);
                    if (pos != -1) {
                      // The first row hit after action 1 marks the channel as the moving item. The
                      // flag is then cleared, so later events don't mark it again.
                      update = aOwnerStarted ? adapter.setMovingItem(aCurrentChannelId) : false;
                      aOwnerStarted = false;
                      if (!adapter.hasItem(aCurrentChannelId)) {
                        update = adapter.addItem(aCurrentChannelId) || update;
                        update = adapter.setMovingItem(aCurrentChannelId) || update;
                      }
                      // Sorting happens only when the row changes. Example: after a reset,
                      // dragging channel 7 over row 3 calls sortItem(7, 3) because 3 differs from
                      // -1. Another event still on row 3 skips the sort, and moving to row 4 calls
                      // sortItem(7, 4).
                      if (pos != aCurrentChannelPos) {
                        aCurrentChannelPos = pos;
                        update = adapter.sortItem(aCurrentChannelId, pos) || update;
                      }
                    } else if (!adapter.hasItem(aCurrentChannelId)) {
                      update = adapter.addItem(aCurrentChannelId);
                      update = adapter.setMovingItem(aCurrentChannelId) || update;
                    }
                  }
                  break;
                }
                case 4:
                case 6: {
                  // Only action 4 with a tracked channel removes it from the list. Both actions
                  // clear the moving marker and all three state fields, so the next drag starts
                  // fresh.
                  if (de.action == 4 && aCurrentChannelId != -1) {
                    // Item verschiebt sich nach rechts
                    update = adapter.removeItem(aCurrentChannelId);
                  }
                  update = adapter.setMovingItem(-1L) || update;
                  aCurrentChannelPos = -1;
                  aCurrentChannelId = -1;
                  aOwnerStarted = false;
                  // Action 6 also saves at once through onChannelsSubmit, which does nothing
                  // unless the pending groups are dirty.
                  if (de.action == 6) {
                    onChannelsSubmit();
                  }
                  break;
                }
              }

              if (update) {
                adapter.notifyDataSetChanged();
              }
              // Returns true for every action, including ones not handled.
              return true;
            }

            @Override
            public boolean accepts(final IDragData aData) {
              return aData.hasType(1);
            }
          });

          // Set placeholder text if needed
          final View empty = findViewById(R.id.channels_empty);
          // The placeholder shows when Helper.selectNotNull returns no group from the session's
          // pending user channel groups, or when the group it returns has no channels.
          if (empty != null) {
            final EditChannelGroup selected = Helper.selectNotNull(getSession().getEditUserChannelGroups());
            if (selected == null || selected.getChannels().length <= 0) {
              empty.setVisibility(View.VISIBLE);
            } else {
              empty.setVisibility(View.GONE);
            }
          }
        }
        break;
      case TAB_CHANNEL_MERGE:
        setPrimaryTitle(R.string.settingsChannelConfig);
        setSecondaryTitle(null);
        {
          // In merge mode the own list gets the same adapter setup and drag handler as in single
          // mode, and the all-channels list gets a handler of its own.
          final ListView allChannels = ViewUtil.findViewByClass(findViewById(R.id.settings_frame_all_channels), ListView.class);
          final ListView myChannels = ViewUtil.findViewByClass(findViewById(R.id.settings_frame_own_channels), ListView.class);
          // Make moving items possible
          myChannels.setItemsCanFocus(true);
          myChannels.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

          final SettingsEditChannelGroupTeleAdapter adapter = new SettingsEditChannelGroupTeleAdapter(this, getSession());
          myChannels.setAdapter(adapter);

          // The all-channels list must already hold a SettingsChannelSelectAdapterTablet or the
          // cast fails; that adapter is handed the own-list adapter created just above.
          SettingsChannelSelectAdapterTablet availableChannelsAdapter = (SettingsChannelSelectAdapterTablet) allChannels.getAdapter();
          availableChannelsAdapter.setMyChannelAdapter(adapter);

          myChannels.setTag(new DragAdapter(myChannels, (ViewGroup) findViewById(R.id.mainframe)) {
            private short aCurrentChannelId = -1;
            private int aCurrentChannelPos = -1;
            private boolean aOwnerStarted;

            @SuppressWarnings("boxing")
            @Override
            public boolean onDragEvent(final DragEvent de) {
              boolean update = false;
              switch (de.action) {
                case 1: {
                  aOwnerStarted = true;
                  break;
                }
                case 2: {
                  if (de.data.hasType(1)) {
                    aCurrentChannelId = ((Number) de.data.getData(1)).shortValue();
                  }
                  break;
                }
                case 3: {
                  if (aCurrentChannelId != -1) {
                    final int pos = myChannels.pointToPosition(de.x, de.y);
                    if (pos != -1) {
                      update = aOwnerStarted ? adapter.setMovingItem(aCurrentChannelId) : false;
                      aOwnerStarted = false;
                      if (!adapter.hasItem(aCurrentChannelId)) {
                        update = adapter.addItem(aCurrentChannelId) || update;
                        update = adapter.setMovingItem(aCurrentChannelId) || update;
                      }
                      if (pos != aCurrentChannelPos) {
                        aCurrentChannelPos = pos;
                        update = adapter.sortItem(aCurrentChannelId, pos) || update;
                      }
                    } else if (!adapter.hasItem(aCurrentChannelId)) {
                      update = adapter.addItem(aCurrentChannelId);
                      update = adapter.setMovingItem(aCurrentChannelId) || update;
                    }
                  }
                  break;
                }
                case 4:
                case 6: {
                  if (de.action == 4 && aCurrentChannelId != -1) {
                    // Item verschiebt sich nach rechts
                    update = adapter.removeItem(aCurrentChannelId);
                  }
                  update = adapter.setMovingItem(-1L) || update;
                  aCurrentChannelPos = -1;
                  aCurrentChannelId = -1;
                  aOwnerStarted = false;
                  if (de.action == 6) {
                    onChannelsSubmit();
                  }
                  break;
                }
              }

              if (update) {
                adapter.notifyDataSetChanged();
              }
              return true;
            }

            @Override
            public boolean accepts(final IDragData aData) {
              return aData.hasType(1);
            }
          });

          // This is the same adapter instance as availableChannelsAdapter, read again for the
          // closure.
          final SettingsChannelSelectAdapterTablet rightAdapter = (SettingsChannelSelectAdapterTablet) allChannels.getAdapter();
          allChannels.setTag(new DragAdapter(allChannels, (ViewGroup) findViewById(R.id.mainframe)) {
            @Override
            public boolean accepts(final IDragData aData) {
              return aData.hasType(1);
            }

            @SuppressWarnings("boxing")
            @Override
            public boolean onDragEvent(final DragEvent de) {
              // On actions 1 and 2 the dragged channel, read as data type 1 without a hasType
              // check, is marked moving in the all-channels list; actions 4 and 6 clear the marker
              // with -1. No change notification is sent here.
              switch (de.action) {
                case 1:
                case 2: {
                  rightAdapter.setMovingItem(((Number) de.data.getData(1)).shortValue());
                  break;
                }
                case 4:
                case 6: {
                  rightAdapter.setMovingItem(-1L);
                  break;
                }
              }
              return true;
            }
          });
        }
        break;
      case TAB_CHANNELS_ADD:
        setNavigationTop(TAB_CHANNELS_ADD);
        break;
    }

    // Page tracking runs for every mode, not only the channels mode.
    trackCurrentPageView("/Einstellungen/MeineSender");
    oewaContentPage("Community/ForenUndChats/ForenUndBoards/tele.at", "MeineSender");

    final AdapterView adapterView = findViewById(R.id.settings_channels_select);
    if (adapterView != null) {
      final Adapter adapter = adapterView.getAdapter();
      if (adapter instanceof FilteredChannelGroupChannelAdapter) {
        final FilteredChannelGroupChannelAdapter filteredAdapter = (FilteredChannelGroupChannelAdapter) adapter;
        final BaseAdapter base = filteredAdapter.getAdapter();
        final ChannelGroupChannelAdapter original = getSession().getDefaultMainChannelGroupChannelAdapter();
        // The base adapter is swapped back to the session's default one only when it differs, so
        // repeated refreshes keep the scroll position. After a swap the list scrolls to its start.
        if (base != original) {
          filteredAdapter.setAdapter(original);
          ViewUtil.scrollToBegin(adapterView);
        }

        final EditText editText = findViewById(R.id.layout_helper2);
        if (editText != null) {
          // Restores the search field from the filter text the adapter kept, so the visible text
          // and the active filter match.
          editText.setText(filteredAdapter.getFilterText());
        }
      }
    }

    // der filter button darf nie angezeigt werden
    final View filterButton = findViewById(R.id.btn_program_filter);
    if (filterButton != null) {
      filterButton.setVisibility(View.GONE);
    }
  }

  /**
   * Saves pending channel-group edits only when the session marks them dirty. With a live session,
   * a SaveSettingsProgressActivity runs for result and its outcome arrives in onActivityResult; a
   * null intent means nothing is started. Without a live session, onActivityResult is called
   * directly with RESULT_OK, which commits locally, and the screen then refreshes.
   */
  public void onChannelsSubmit() {
    final Session session = getSession();
    if (session.isEditUserChannelGroupsDirty()) {
      if (session.hasSession()) {
        Intent intent = SaveSettingsProgressActivity.createIntent(this, true, false);
        if (intent != null) {
          clearShortMessage();
          startActivityForResult(intent, REQUEST_CODE_SAVE_CHANNELS);
        }
      } else {
        onActivityResult(REQUEST_CODE_SAVE_CHANNELS, RESULT_OK, null);
        doRefresh();
      }

      // In both cases the all-channels adapter, if present, is told its data changed.
      final ListView adapterView = ViewUtil.findViewByClass(findViewById(R.id.settings_frame_all_channels), ListView.class);
      if (adapterView != null && adapterView.getAdapter() instanceof SettingsChannelSelectAdapterTablet) {
        ((SettingsChannelSelectAdapterTablet) adapterView.getAdapter()).onNotifyDataSetChanged();
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The save result is handled before the call passes to the superclass.
    if (requestCode == REQUEST_CODE_SAVE_CHANNELS) {
      onHandleSaveChannelsResult(resultCode, data);
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private void onHandleSaveChannelsResult(int resultCode, Intent data) {
    // Success commits the pending groups into the session; any other code, including cancel, rolls
    // them back.
    if (resultCode == RESULT_OK) {
      getSession().commitEditUserChannelGroups();
      setShortMessage(R.string.textShortMessageSaveChangesSuccess);
    } else {
      getSession().rollbackEditUserChannelGroups();
      setShortMessage(R.string.textShortMessageSaveChangesFailed);
    }
  }

  @Override
  protected void onPause() {
    // Hides any soft keyboard opened from views under the main frame before the superclass pause
    // runs.
    SoftInputUtil.hideSoftKeyboardRecursive(findViewById(R.id.mainframe));
    super.onPause();
  }

  static Intent createMyChannelsIntent(Context aContext) {
    Intent intent = createIntent(aContext, SettingsActivityTablet.class);
    intent.putExtra(SettingsActivityTablet.EXTRA_SELECTED_TAB, TAB_CHANNELS);
    return intent;
  }

  /**
   * Opens the screen in merge mode.
   */
  static Intent createMyChannelsMergeIntent(Context aContext) {
    Intent intent = createIntent(aContext, SettingsActivityTablet.class);
    intent.putExtra(SettingsActivityTablet.EXTRA_SELECTED_TAB, TAB_CHANNEL_MERGE);
    return intent;
  }

  public void onAddChannelsClicked(View aView) {
    setSelectedTab(TAB_CHANNELS_ADD);
  }

  /**
   * Rebuilds the layout and refreshes only when the mode actually changes, while hideFloating runs
   * either way. Returns whether the mode changed.
   */
  private boolean setSelectedTab(int aTab) {
    final Intent intent = getIntent();
    final boolean hasChanged = getSelectedTab() != aTab;
    if (hasChanged) {
      // Writing into the activity's own intent is what lets getSelectedTab see the new mode in
      // setupLayout and onRefresh.
      intent.putExtra(EXTRA_SELECTED_TAB, aTab);
      setupLayout();
      doRefresh();
    }
    hideFloating();
    return hasChanged;
  }

  @Override
  public void onBackPressed() {
    // Back from the add mode returns to the channel list within this activity; from any other mode
    // it goes to the superclass.
    if (getSelectedTab() != TAB_CHANNELS_ADD) {
      super.onBackPressed();
    } else {
      setSelectedTab(TAB_CHANNELS);
    }
  }

  @Override
  public void onShowKlackView(final KlackViewEnum kve) {
    // A request for the my-channels view is handled here by switching to the list mode; all other
    // views go to the superclass.
    if (kve == KlackViewEnum.mychannels) {
      setSelectedTab(TAB_CHANNELS);
      hideFloating();
    } else {
      super.onShowKlackView(kve);
    }
  }

  /**
   * Toggles which of the two top buttons is visible and sets the primary title for the mode;
   * values other than the two listed change nothing.
   */
  private void setNavigationTop(int selectedTopTab) {
    switch (selectedTopTab) {
      case TAB_CHANNELS: {
        View topView = findViewById(R.id.onAddChannelClicked);
        if (topView != null) {
          topView.setVisibility(View.VISIBLE);
        }

        topView = findViewById(R.id.navigation_button_back_right);
        if (topView != null) {
          topView.setVisibility(View.GONE);
        }

        setPrimaryTitle(R.string.settingsChannelConfig);
        setSecondaryTitle(null);
        break;
      }
      case TAB_CHANNELS_ADD: {
        View topView = findViewById(R.id.onAddChannelClicked);
        if (topView != null) {
          topView.setVisibility(View.GONE);
        }

        topView = findViewById(R.id.navigation_button_back_right);
        if (topView != null) {
          topView.setVisibility(View.VISIBLE);
        }

        setPrimaryTitle(R.string.settingsChannelConfigChoice);
        setSecondaryTitle(null);
        break;
      }
    }
  }

  @Override
  protected int getNavigationTopLayoutId() {
    return R.layout.navigation_top_channels;
  }
}
