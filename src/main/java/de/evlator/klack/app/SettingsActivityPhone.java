/*
 * Shows the phone settings screen as one activity with several tabs: settings choice,
 * subscription, channel configuration, channel picker, profile and startup view. The selected tab
 * is an int extra on the activity's own intent. Tab switches write that extra and call doRefresh,
 * and onRefresh installs or updates the main frame for that tab, marks navigation items and
 * reports the page to tracking. Profile input is copied from the screen into the session's edit
 * profile. Leaving the profile tab, switching views or logging out while it has unsaved changes
 * asks a yes/no question, and Yes starts a save progress activity whose result carries the pending
 * action. Channel group saves, coupons and purchases also run through activities whose results
 * come back to onActivityResult.
 */
package de.evlator.klack.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.app.CouponProgressActivity;
import de.evlator.gong.app.SaveSettingsProgressActivity;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.EditChannelGroup;
import de.evlator.gong.model.EditUserProfile;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.PaymentContext;
import de.evlator.gong.model.session.WatchItemManager;
import de.evlator.klack.model.session.ChannelGroupChannelAdapter;
import de.evlator.klack.model.session.FilteredChannelGroupChannelAdapter;
import de.evlator.klack.model.session.Session;
import de.evlator.klack.model.session.SettingsEditChannelGroupTeleAdapter;
import de.evlator.ui.EditText;
import de.evlator.ui.ListView;
import de.evlator.ui.ViewPager;
import de.evlator.ui.dialog.InputDialog;
import de.evlator.ui.dialog.YesNoDialog;
import de.evlator.ui.dnd.DragAdapter;
import de.evlator.tele.ui.dnd.IDragData;
import de.evlator.ui.dnd.DragEvent;
import de.evlator.ui.util.SoftInputUtil;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;
import de.jalvevia.R;

/**
 * Keeps the selected tab and the id of the channel group being edited as extras on its own intent
 * rather than in fields, so every handler reads and writes the same place through getIntent(); the
 * only own field is the last profile shown on screen.
 */
@SuppressWarnings("deprecation")
public class SettingsActivityPhone extends AbstractKlackActivityPhone {

    /**
     * Int extra holding one of the TAB_ constants; getSelectedTab and onHandleLoginResult fall
     * back to TAB_CHOICE when it is missing.
     */
    private static final String EXTRA_SELECTED_TAB = "settingsTab";
    private static final String EXTRA_SECONDARY_QUESTION = "settingsSecondaryQuestion";

    /**
     * Extras put on the save-progress intent when profile changes must be saved before another
     * action. onHandleSaveProfileResult reads them from the result data in this order: pending
     * tab, then pending view as a KlackViewEnum ordinal, then pending logout.
     */
    private static final String EXTRA_PENDING_TAB = "settingsTabPendingTab";
    private static final String EXTRA_PENDING_SHOW_KLACKVIEW = "settingsTabPendingKlackView";
    private static final String EXTRA_PENDING_LOGOUT = "settingsTabPendingLogout";
    /**
     * Short extra with the id of the channel group being edited; readers use -1 as the value for a
     * missing extra.
     */
    private static final String EXTRA_EDIT_CHANNEL_GROUP = "settingsEditChannelGroup";

    /* package */static final String EXTRA_COUPON_MESSAGE = "couponMessage";

    /**
     * Tab ids stored under EXTRA_SELECTED_TAB and compared in onRefresh, onBackPressed,
     * setSelectedTab and onHandleLoginResult.
     */
    private static final int TAB_CHOICE = 0;
    private static final int TAB_SUBSCRIBE = 1;
    private static final int TAB_SUBSCRIBE_FAQ = 2;
    private static final int TAB_CHANNELS = 3;
    private static final int TAB_CHANNELS_ADD = 4;
    private static final int TAB_CHANNELS_HELP= 5;
    private static final int TAB_PROFILE = 6;
    private static final int TAB_START_ACTIVITY = 7;

    /**
     * The codes used here lie between REQUEST_CODE_FIRST (5) and REQUEST_CODE_LAST (11);
     * onActivityResult dispatches 6, 7, 8, 10 and 11 to handlers.
     */
    private static final int REQUEST_CODE_FIRST = 5;

    /**
     * Both save results come back from SaveSettingsProgressActivity: profile saves use
     * createIntent(..., false, true), channel group saves use createIntent(..., true, false).
     */
    private static final int REQUEST_CODE_SAVE_PROFILE = 6;
    private static final int REQUEST_CODE_SAVE_CHANNELS = 7;

    private static final int REQUEST_CODE_ADD_CHANNELS = 8;
    private static final int REQUEST_CODE_PRESELECTION = 9;
    private static final int REQUEST_CODE_SUBSCRIBE = 10;
    private static final int REQUEST_CODE_COUPON = 11;

    /* package */static final int REQUEST_CODE_LAST = 11;

    /**
     * Profile object whose values were last copied onto the profile screen. onRefresh refills the
     * screen when the session hands out a different object, so setting this to null forces the
     * next profile refresh to refill.
     */
    private EditUserProfile aEditUserProfile;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Installs the initial frame; the content of each tab is installed later by onRefresh from
        // the selected tab.
        setupLayout(R.layout.navigation_top_default_2016, R.layout.navigation_top_simple, -1, -1, -1, -1);
    }

    @Override
    public KlackViewEnum getCurrentKlackView()
    {
        // Returns myklack whichever tab is selected.
        return KlackViewEnum.myklack;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void onRefresh()
    {
        // Rebuilds the main frame for the tab in EXTRA_SELECTED_TAB. Each branch calls setupLayout
        // only when its layout is not already on screen, then updates the views that depend on
        // current state on every refresh.
        super.onRefresh();

        // prepare update screen
        boolean isSubscription = false;
        // These flags feed setNavigationItemSelected at the end. The tracking path gets one suffix
        // per tab; for example the profile tab yields "/Einstellungen/Profil", and the choice tab
        // leaves "/Einstellungen/" unchanged.
        boolean isStartup = false;
        boolean isProfile = false;
        boolean isChannels = false;
        String oewaTrackingPath = "/Einstellungen/";

        int requestedScreen = getSelectedTab();

        if (requestedScreen == TAB_CHOICE) {

            if (!isOnScreen(R.layout.mainframe_settings_choice)) {
                setupLayout(0, R.layout.navigation_top_simple, 0, 0, 0, R.layout.mainframe_settings_choice);
                setPrimaryTitle(R.string.settings);
                setSecondaryTitle(null);
            }

            // handle alarm toggle
            boolean alarmEnabled = WatchItemManager.isAlarmEnabled(this);
            // The alarm state is re-read from WatchItemManager on every refresh, and the switch
            // shows it only through its background drawable.
            View alarmToggle = findViewById(R.id.alarm_toggle);
            if (alarmEnabled)
            {
                alarmToggle.setBackgroundResource(R.drawable.icon_switch_on);
            }
            else
            {
                alarmToggle.setBackgroundResource(R.drawable.icon_switch_off);
            }

        } else if (requestedScreen == TAB_START_ACTIVITY) {
            oewaTrackingPath += "Startansicht";

            isStartup = true;

            if (!isOnScreen(R.layout.mainframe_settings_startup_activity)) {
                setupLayout(0, R.layout.navigation_top_details, 0, 0, 0, R.layout.mainframe_settings_startup_activity);
                setPrimaryTitle(R.string.settingsStartActivity);
                setSecondaryTitle(null);
            }

            // mark the currently selected startup activity
            Application.StartupActivity currentStartupActivity = ((Application) getApplication()).getStartupActivity();
            // Rows in the startup layout are tagged with the enum constant names. A constant with
            // no matching row is skipped because findViewWithTag returns null for it.
            Application.StartupActivity[] startupActivities = Application.StartupActivity.values();
            for (Application.StartupActivity startupActivity : startupActivities) {
                View view = getMainFrame().findViewWithTag(startupActivity.name());
                if (view != null) {
                    // the third child holds the "checked flag"
                    View childAt = ((ViewGroup) view).getChildAt(2);
                    // INVISIBLE rather than GONE keeps the mark's space in the row whether or not
                    // it is the current choice.
                    childAt.setVisibility(startupActivity == currentStartupActivity ? View.VISIBLE : View.INVISIBLE);
                }
            }

        } else if (requestedScreen == TAB_SUBSCRIBE) {

            isSubscription = true;

            // Both states are read once and drive the three blocks below: promote, coupon and
            // store link.
            boolean mySubscription = hasCouponSubscription();
            boolean hasPaySubscript = hasPaymentSubscription();

            if (!isOnScreen(R.layout.mainframe_settings_subscribe)) {
                setupLayout(0, R.layout.navigation_top_details, 0, 0, 0, R.layout.mainframe_settings_subscribe);
                setPrimaryTitle(R.string.settingsSubscribe);
                setSecondaryTitle(null);
            }

            // set view visibility depending on whether to show buy buttons or the subscribe button
            View promoteContainer = findViewById(R.id.settingsSubscribePromote);
            // Example: with payment support and an active payment subscription, the buy button is
            // hidden and the state text uses the "on" string. Without one, the button shows, the
            // text uses the "off" string, and an active coupon subscription also makes the coupon
            // warning visible. Without payment support the whole promote container is gone.
            if (promoteContainer != null) {
                if (hasPaymentSubscriptionSupport()) {
                    promoteContainer.setVisibility(View.VISIBLE);

                    View promoteStateCouponWarning = promoteContainer.findViewById(R.id.settingsSubscriptionPromoteStateCouponWarning);
                    View promoteStateButton = promoteContainer.findViewById(R.id.settingsSubscribePromoteButton);
                    if (hasPaySubscript) {
                        promoteStateButton.setVisibility(View.GONE);
                        ((TextView) findViewById(R.id.settingsSubscriptionPromoteState)).setText(R.string.settingsSubscriptionPromoteStateOn);
                    } else {
                        promoteStateButton.setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.settingsSubscriptionPromoteState)).setText(R.string.settingsSubscriptionPromoteStateOff);
                        if (mySubscription && promoteStateCouponWarning != null) {
                            promoteStateCouponWarning.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    promoteContainer.setVisibility(View.GONE);
                }
            }

            // An active coupon hides the coupon entry and shows the active label. An active
            // payment subscription hides the entry with INVISIBLE, which keeps its space, and
            // hides the label. Otherwise the entry is offered. Without coupon support the whole
            // container is INVISIBLE.
            View couponContainer = findViewById(R.id.settingsSubscribeCouponContainer);
            if (couponContainer != null) {
                if (hasCouponSubscriptionSupport()) {
                    if (mySubscription) {
                        setViewVisibility(couponContainer, R.id.settingsSubscribeCoupon, View.GONE);
                        setViewVisibility(couponContainer, R.id.settingsSubscribeCouponActive, View.VISIBLE);
                    } else if (hasPaySubscript) {
                        setViewVisibility(couponContainer, R.id.settingsSubscribeCoupon, View.INVISIBLE);
                        setViewVisibility(couponContainer, R.id.settingsSubscribeCouponActive, View.GONE);
                    } else {
                        setViewVisibility(couponContainer, R.id.settingsSubscribeCoupon, View.VISIBLE);
                        setViewVisibility(couponContainer, R.id.settingsSubscribeCouponActive, View.GONE);
                    }
                } else {
                    couponContainer.setVisibility(View.INVISIBLE);
                }
            }

            // The store account link is shown only to users with a payment subscription.
            View googlePlayStore = findViewById(R.id.settingSubscriptionLinkGooglePlayStore);
            if (googlePlayStore != null) {
                if (hasPaySubscript) {
                    googlePlayStore.setVisibility(View.VISIBLE);
                } else {
                    googlePlayStore.setVisibility(View.GONE);
                }
            }
            oewaTrackingPath += "Kaufen";

        } else if (requestedScreen == TAB_PROFILE) {
            Session aSession = getSession();
            // The profile needs a login. Without a session a login activity is started with
            // request code 1 and this refresh stops here, so navigation flags, tracking and the
            // float button are left as they were for this pass.
            if (!aSession.hasSession()) {
                // login required for the profile
                startActivityForResult(LoginActivityPhone.createIntent(this), 1);
                return;
            }

            isProfile = true;

            // Refills when the layout is newly installed or when the session now returns a
            // different profile object than the one last shown. The reference comparison is why
            // onHandleSaveProfileResult nulls aEditUserProfile to force a refill.
            if (!isOnScreen(R.layout.mainframe_myklack_settings_profile) || (aEditUserProfile != aSession.getEditUserProfile())) {
                aEditUserProfile = aSession.getEditUserProfile();
                setupLayout(0, R.layout.navigation_top_details, 0, 0, 0, R.layout.mainframe_myklack_settings_profile);
                setPrimaryTitle(R.string.settingsProfile);
                setSecondaryTitle(null);
                // fill user information if needed
                {
                    View[] aWindowContents = getOnScreen(R.layout.mainframe_myklack_settings_profile);

                    // Nothing is filled when the layout yields no views or the session has no edit
                    // profile. Each field below is also skipped when its view is absent from the
                    // layout.
                    if ((aWindowContents == null) || (aWindowContents.length <= 0) || (aEditUserProfile == null)) {
                        /* no content detected */
                    } else {
                        TextView aView = null;
                        aView = (TextView) ViewUtil.findViewById(aWindowContents, R.id.myklackProfileUsername);
                        if (aView != null) {
                            aView.setText(aEditUserProfile.getUsername());
                        }

                        aView = (TextView) ViewUtil.findViewById(aWindowContents, R.id.myklackProfileEmail);
                        if (aView != null) {
                            aView.setText(aEditUserProfile.getEmail());
                        }

                        // Both password fields are emptied on every refill, so
                        // updateEditUserProfile reads empty strings unless the user typed new
                        // ones.
                        aView = (TextView) ViewUtil.findViewById(aWindowContents, R.id.myklackProfilePassword);
                        if (aView != null) {
                            aView.setText(Helper.EMPTY_STRING);
                        }

                        aView = (TextView) ViewUtil.findViewById(aWindowContents, R.id.myklackProfilePasswordRepeat);
                        if (aView != null) {
                            aView.setText(Helper.EMPTY_STRING);
                        }

                        CompoundButton aCompound = (CompoundButton) ViewUtil.findViewById(aWindowContents, R.id.myklackProfileGender);
                        if (aCompound != null) {
                            // Gender is stored as the string "1" for male; any other value,
                            // including null, leaves the switch unchecked.
                            aCompound.setChecked("1".equals(aEditUserProfile.getIsMale()));
                        }

                        aView = (TextView) ViewUtil.findViewById(aWindowContents, R.id.myklackProfileFirstName);
                        if (aView != null) {
                            aView.setText(aEditUserProfile.getFirstName());
                        }

                        aView = (TextView) ViewUtil.findViewById(aWindowContents, R.id.myklackProfileLastName);
                        if (aView != null) {
                            aView.setText(aEditUserProfile.getLastName());
                        }

                        aView = (TextView) ViewUtil.findViewById(aWindowContents, R.id.myklackProfileAddress);
                        if (aView != null) {
                            aView.setText(aEditUserProfile.getAddress());
                        }

                        aView = (TextView) ViewUtil.findViewById(aWindowContents, R.id.myklackProfileZip);
                        if (aView != null) {
                            aView.setText(aEditUserProfile.getZip());
                        }

                        aView = (TextView) ViewUtil.findViewById(aWindowContents, R.id.myklackProfileCity);
                        if (aView != null) {
                            aView.setText(aEditUserProfile.getCity());
                        }

                        aView = (TextView) ViewUtil.findViewById(aWindowContents, R.id.myklackProfilePhone);
                        if (aView != null) {
                            aView.setText(aEditUserProfile.getPhone());
                        }

                        aView = (TextView) ViewUtil.findViewById(aWindowContents, R.id.myklackProfileBirthday);
                        if (aView != null) {
                            aView.setText(aEditUserProfile.getBirthday());
                        }
                    }
                }
            }
            oewaTrackingPath += "Profil";

        } else if (requestedScreen == TAB_CHANNELS) {
            isChannels = true;

            if (!isOnScreen(R.layout.mainframe_settings_channels)) {
                // Checked before setupLayout; the adapter and drag handler below are created only
                // when it returns false.
                boolean anRestore = isInCache(R.layout.mainframe_settings_channels);

                // switch to the channel settings screen
                setupLayout(0, R.layout.navigation_top_settings_channels, 0, 0, 0, R.layout.mainframe_settings_channels);
                setPrimaryTitle(R.string.settingsChannelConfig);
                setSecondaryTitle(null);

                if (!anRestore) {
                    final ListView aChannelGroups = ViewUtil.findViewByClass(getMainFrame(), ListView.class);
                    // FOCUS_AFTER_DESCENDANTS lets views inside the rows take focus before the
                    // list itself does.
                    aChannelGroups.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                    final SettingsEditChannelGroupTeleAdapter anAdapter = new SettingsEditChannelGroupTeleAdapter(this, getSession());
                    aChannelGroups.setAdapter(anAdapter);
                    // The drag handler is stored as the list's tag and works on the adapter
                    // created just above. The view with id mainframe is passed along with the
                    // list.
                    aChannelGroups.setTag(new DragAdapter(aChannelGroups, (ViewGroup) (findViewById(R.id.mainframe)))
                    {

                        // Per-drag state: the dragged channel id (-1 when none), the last row it
                        // was sorted to (-1 when none), and whether the next move event should
                        // mark the item as moving.
                        private short aCurrentChannelId = -1;
                        private int aCurrentChannelPos = -1;
                        private boolean aOwnerStarted;


                        @Override
                        public boolean onDragEvent(DragEvent theEvent)
                        {
                            boolean isChanged = false;
                            // Actions are handled by number. 1 arms the owner flag, 2 records the
                            // channel id carried as data type 1, 3 resolves the pointer to a row
                            // and re-sorts, and 6 clears all state and submits. Other actions
                            // change nothing but still return true.
                            switch (theEvent.action) {
                                case 1: {
                                    aOwnerStarted = true;
                                    break;
                                }
                                case 6: {
                                    // Clears the moving mark and all per-drag state, then submits.
                                    // onChannelsSubmit saves only when the session reports changed
                                    // channel groups, so a drag that ends without a move saves
                                    // nothing.
                                    isChanged = anAdapter.setMovingItem(-1L);
                                    aCurrentChannelPos = -1;
                                    aCurrentChannelId = -1;
                                    aOwnerStarted = false;
                                    // persist the new channel order
                                    SettingsActivityPhone.this.onChannelsSubmit();
                                    break;
                                }
                                case 2: {
                                    if (theEvent.data.hasType(1)) {
                                        /* remember the dragged channel */
                                        final short aChannelId = ((Number) theEvent.data.getData(1)).shortValue();
                                        aCurrentChannelId = aChannelId;
                                    }
                                    break;
                                }
                                case 3: {
                                    // A move before any channel id was recorded is ignored.
                                    if (aCurrentChannelId == -1) {
                                        /* no-op */
                                    } else {
                                        /* Resolve position to selected target item */
                                        final int aPosition = aChannelGroups.pointToPosition(theEvent.x, theEvent.y);
                                        // -1 is AdapterView.INVALID_POSITION, meaning the point is
                                        // over no row. The state is disabled and nothing is
                                        // sorted.
                                        if (aPosition == -1) {
                                            /* illegal position */
                                            theEvent.newState = DISABLED_STATE_SET;

                                        } else {
                                            // Only the first move after action 1 marks the item as
                                            // moving and enables the state. Later moves report
                                            // disabled while sorting continues.
                                            if (aOwnerStarted) {
                                                isChanged = anAdapter.setMovingItem(aCurrentChannelId);
                                                aOwnerStarted = false;
                                                theEvent.newState = ENABLED_STATE_SET;

                                            } else {
                                                theEvent.newState = DISABLED_STATE_SET;
                                            }

                                            // update list with drop position
                                            if (aPosition == aCurrentChannelPos) {
                                                /* no-op */
                                            } else {
                                                /* sort list to show moved position */
                                                if (anAdapter.sortItem(aCurrentChannelId, aPosition)) {
                                                    isChanged = true;
                                                }
                                                aCurrentChannelPos = aPosition;
                                            }
                                        }

                                    }
                                    break;
                                }
                                default: {
                                    /* no-op */
                                }

                            }

                            /* as we changed the contents of the list, make sure you refresh the list view */
                            if (isChanged) {
                                anAdapter.notifyDataSetChanged();
                            }

                            return true;
                        }


                        @Override
                        public boolean accepts(IDragData theData)
                        {
                            // Accepts only data carrying type 1, the same type the action 2 case
                            // reads the channel id from.
                            return theData.hasType(1);
                        }

                    });
                }

            }
            // show the empty hint if the channel group has no channels
            {
                // Looks up the edited group by the intent id (-1 if absent) and falls back to the
                // group Helper.selectNotNull picks from all edit groups. The hint is shown when
                // neither yields a group or the group has no channels.
                View anEmpty = findViewById(R.id.channels_empty);
                if (anEmpty != null) {
                    final short aChannelGroupId = getIntent().getShortExtra(EXTRA_EDIT_CHANNEL_GROUP, (short) -1);
                    EditChannelGroup aChannelGroup = getSession().getEditUserChannelGroup(aChannelGroupId);
                    if (aChannelGroup == null) {
                        aChannelGroup = Helper.selectNotNull(getSession().getEditUserChannelGroups());
                    }
                    if ((aChannelGroup != null) && (aChannelGroup.getChannels().length > 0)) {
                        anEmpty.setVisibility(View.GONE);
                    } else {
                        anEmpty.setVisibility(View.VISIBLE);
                    }
                }
            }
            oewaTrackingPath += "MeineSender";

        } else if (requestedScreen == TAB_CHANNELS_ADD) {
            isChannels = true;

            // select first edit channel group if necessary
            {
                // Makes sure the intent holds a valid edit group id. If the stored id has no
                // group, a fallback group's id is written back so later code and refreshes use it.
                short aChannelGroupId = getIntent().getShortExtra(EXTRA_EDIT_CHANNEL_GROUP, (short) -1);
                if (getSession().getEditUserChannelGroup(aChannelGroupId) != null) {
                    /* no-op */
                } else {
                    EditChannelGroup aChannelGroup = Helper.selectNotNull(getSession().getEditUserChannelGroups());
                    if (aChannelGroup == null) {
                        // no channel groups left - return back to main channels
                        setSelectedTab(TAB_CHANNELS);
                        return;
                    }
                    getIntent().putExtra(EXTRA_EDIT_CHANNEL_GROUP, aChannelGroup.getId());
                }
            }

            if (!isOnScreen(R.layout.mainframe_settings_channels_choice)) {
                setupLayout(0, R.layout.navigation_top_details, 0, 0, 0, R.layout.mainframe_settings_channels_choice);
                // The back button is shown after the details navigation is installed;
                // onBackPressed maps this tab back to the channels tab.
                findViewById(R.id.navigation_button_back).setVisibility(View.VISIBLE);
                setPrimaryTitle(R.string.settingsChannelConfigChoice);
            }

            // refresh channel list
            AdapterView aListView = (AdapterView) findViewById(R.id.settings_channels_select);
            if (aListView != null) {
                Adapter anAdapter = aListView.getAdapter();
                // The picker list is updated only when it uses a
                // FilteredChannelGroupChannelAdapter; any other adapter, or no list, is left
                // untouched.
                if (!(anAdapter instanceof FilteredChannelGroupChannelAdapter)) {
                    /* no-op */
                } else {
                    FilteredChannelGroupChannelAdapter aFilterAdapter = (FilteredChannelGroupChannelAdapter) (anAdapter);
                    ChannelGroupChannelAdapter aNewAdapter = getSession().getDefaultMainChannelGroupChannelAdapter();
                    // The inner adapter is swapped, and the list scrolled to the top, only when
                    // the session returns a different default adapter object. The search field is
                    // then set to the adapter's current filter text on every refresh.
                    if (aFilterAdapter.getAdapter() == aNewAdapter) {
                        /* already up-to-date */
                    } else {
                        /* switch adapter to active channel group and display */
                        aFilterAdapter.setAdapter(aNewAdapter);
                        ViewUtil.scrollToBegin(aListView);
                    }

                    EditText aSearchText = (EditText) findViewById(R.id.settings_channel_search);
                    if (aSearchText != null) {
                        aSearchText.setText(aFilterAdapter.getFilterText());
                    }
                }
            }
            oewaTrackingPath += "MeineSender";
        }

        // Navigation flags are set on each completed refresh, so the tab that was left loses its
        // mark.
        setNavigationItemSelected(KlackViewEnum.profile, isProfile, false);
        setNavigationItemSelected(KlackViewEnum.mychannels, isChannels, false);
        setNavigationItemSelected(KlackViewEnum.profile, isProfile, false);
        setNavigationItemSelected(KlackViewEnum.subscription, isSubscription, false);
        setNavigationItemSelected(KlackViewEnum.startup, isStartup, false);

        // track the page view
        trackCurrentPageView(oewaTrackingPath);
        // notify OEWA
        oewaContentPage("Community/ForenUndChats/ForenUndBoards/tele.at", oewaTrackingPath);

        // hide floating program filter button
        final View aFloatButton = findViewById(R.id.btn_program_filter);
        // The program filter button is hidden on every tab that completes the refresh.
        if (aFloatButton != null) {
            aFloatButton.setVisibility(View.GONE);
        }
    }


    /**
     * Layout onClick handlers go through setSelectedTab, so leaving the profile tab with unsaved
     * changes asks first.
     */
    @SuppressWarnings("unused")
    public void onSelectTabChannelConfig(View theView)
    {
        setSelectedTab(TAB_CHANNELS);
    }


    @SuppressWarnings("unused")
    public void onSelectTabProfile(View theView)
    {
        setSelectedTab(TAB_PROFILE);
    }

    @SuppressWarnings("unused")
    public void onSelectTabStartActivity(View theView)
    {
        setSelectedTab(TAB_START_ACTIVITY);
    }


    @SuppressWarnings("unused")
    public void onSelectTabAlarm(View theView)
    {
        // go to alarm view
        onShowKlackView(KlackViewEnum.alarm);
    }


    /**
     * Copies the profile screen into the session's edit profile. It returns false only when
     * setPassword rejects the password pair, after showing the mismatch message. When the profile
     * layout is not on screen it returns true without touching the profile, so callers on other
     * tabs can go on.
     */
    private boolean updateEditUserProfile()
    {
        // read user information from the screen if shown
        View[] aWindowContents = getOnScreen(R.layout.mainframe_myklack_settings_profile);

        if ((aWindowContents == null) || (aWindowContents.length <= 0)) {
            /* no content detected */
        } else {
            EditUserProfile aOriginal = getSession().getEditUserProfile();

            TextView aView = null;
            // A missing field counts as empty; both values pass through Helper.selectNotEmpty
            // before setPassword.
            String aPassword = Helper.EMPTY_STRING;
            String aPasswordRepeat = Helper.EMPTY_STRING;

            aView = (TextView) ViewUtil.findViewById(aWindowContents, R.id.myklackProfilePassword);
            if (aView != null) {
                aPassword = aView.getText().toString();
            }

            aView = (TextView) ViewUtil.findViewById(aWindowContents, R.id.myklackProfilePasswordRepeat);
            if (aView != null) {
                aPasswordRepeat = aView.getText().toString();
            }

            // setting passwords requires equal values for both fields
            if (aOriginal.setPassword(Helper.selectNotEmpty(aPassword), Helper.selectNotEmpty(aPasswordRepeat))) {
                /* no-op */
            } else {
                setShortMessage(R.string.textShortMessageUserProfilePasswordMismatch);
                return false;
            }

            // extract new profile values
            CompoundButton aCompound = (CompoundButton) ViewUtil.findViewById(aWindowContents, R.id.myklackProfileGender);
            if (aCompound != null) {
                aOriginal.setIsMale(aCompound.isChecked() ? "1" : "0");
            }

            aView = (TextView) ViewUtil.findViewById(aWindowContents, R.id.myklackProfileFirstName);
            if (aView != null) {
                aOriginal.setFirstName(aView.getText().toString());
            }

            aView = (TextView) ViewUtil.findViewById(aWindowContents, R.id.myklackProfileLastName);
            if (aView != null) {
                aOriginal.setLastName(aView.getText().toString());
            }

            aView = (TextView) ViewUtil.findViewById(aWindowContents, R.id.myklackProfileAddress);
            if (aView != null) {
                aOriginal.setAddress(aView.getText().toString());
            }

            aView = (TextView) ViewUtil.findViewById(aWindowContents, R.id.myklackProfileZip);
            if (aView != null) {
                aOriginal.setZip(aView.getText().toString());
            }

            aView = (TextView) ViewUtil.findViewById(aWindowContents, R.id.myklackProfileCity);
            if (aView != null) {
                aOriginal.setCity(aView.getText().toString());
            }

            aView = (TextView) ViewUtil.findViewById(aWindowContents, R.id.myklackProfilePhone);
            if (aView != null) {
                aOriginal.setPhone(aView.getText().toString());
            }

            aView = (TextView) ViewUtil.findViewById(aWindowContents, R.id.myklackProfileBirthday);
            if (aView != null) {
                aOriginal.setBirthday(aView.getText().toString());
            }
        }

        return true;
    }


    @SuppressWarnings("unused")
    public void onProfileSubmit(View theView)
    {
        // remove possible previous message
        clearShortMessage();

        // copy the screen values into the edited user profile
        if (!updateEditUserProfile()) {return;}

        // prepare progress popup with save settings
        Intent anIntent = SaveSettingsProgressActivity.createIntent(this, false, true);
        if (anIntent != null) {
            startActivityForResult(anIntent, REQUEST_CODE_SAVE_PROFILE);
        }

        hideFloating();
    }

    @Override
    protected void onActivityResult(int theRequestCode, int theResultCode, Intent theIntent)
    {
        // Only the listed codes are routed to handlers here. Every result, handled or not,
        // including the login request with code 1, is then passed on to the base class.
        switch (theRequestCode) {
            case (REQUEST_CODE_SAVE_PROFILE): {onHandleSaveProfileResult(theResultCode, theIntent); break;}
            case (REQUEST_CODE_SAVE_CHANNELS): {onHandleSaveChannelsResult(theResultCode, theIntent); break;}
            case (REQUEST_CODE_ADD_CHANNELS): {onHandleAddChannelsResult(theResultCode, theIntent); break;}
            case (REQUEST_CODE_COUPON): {onHandleCouponResult(theResultCode, theIntent); break;}
            case (REQUEST_CODE_SUBSCRIBE): {
                // pass through to application handler
                ((Application) (getApplication())).handleActivityResult(theResultCode, theIntent, null);
                break;
            }
        }

        // default action
        super.onActivityResult(theRequestCode, theResultCode, theIntent);
    }

    private void onHandleCouponResult(int theResultCode, Intent theIntent)
    {
        // The message is read only when result data exists and is shown for 5000 ms whatever the
        // result code. The refresh then redraws the subscription state.
        String aMessage = (theIntent != null) ? Helper.selectNotEmpty(theIntent.getStringExtra(EXTRA_COUPON_MESSAGE)) : null;

        if (aMessage != null) {
            setShortMessage(aMessage, 5000L);
        }

        // always refresh screen
        doRefresh();
    }

    private void onHandleSaveProfileResult(int theResultCode, Intent theIntentData)
    {
        // On success the edit profile is committed, then the first pending action in the result
        // data runs: a tab, then a view by ordinal, then a logout. With no result data or no
        // pending action, aEditUserProfile is cleared so the next profile refresh refills from the
        // committed profile. On failure nothing is committed and only the failure message is set.
        if (theResultCode == RESULT_OK) {
            // commit edit user profile
            getSession().commitEditUserProfile();
            boolean aFinish = (theIntentData != null);

            if (!aFinish) {
                /* no-op */
            } else {
                // check for a pending tab switch
                int aSelectedTab = theIntentData.getIntExtra(EXTRA_PENDING_TAB, -1);
                if (aSelectedTab == -1) {
                    int aShowKlackView = theIntentData.getIntExtra(EXTRA_PENDING_SHOW_KLACKVIEW, -1);
                    if (aShowKlackView == -1) {
                        if (theIntentData.getBooleanExtra(EXTRA_PENDING_LOGOUT, false)) {
                            onLogoutClicked(null);
                        } else {
                            /* nothing pending */
                            aFinish = false;
                        }
                    } else {
                        // The ordinal comes from onShowKlackView, so it must match the same
                        // KlackViewEnum order; an out-of-range value throws
                        // ArrayIndexOutOfBoundsException.
                        onShowKlackView(KlackViewEnum.values()[aShowKlackView]);
                    }
                } else {
                    // switch to the selected tab in this activity
                    setSelectedTab(aSelectedTab);
                }
            }

            // force the profile screen to be filled again
            if (!aFinish) {
                aEditUserProfile = null;
            }

            // set success message
            setShortMessage(getIntent(), R.string.textShortMessageSaveChangesSuccess);
        }
        else
        {
            // set failed message
            setShortMessage(getIntent(), R.string.textShortMessageSaveChangesFailed);
        }
    }


    private void onHandleSaveChannelsResult(int theResultCode, Intent theIntentData)
    {
        // The result code decides between commit and rollback of all edit channel groups. The
        // message is attached to this activity's intent.
        if (theResultCode == RESULT_OK) {
            // commit edit user channel group
            getSession().commitEditUserChannelGroups();
            // set success message
            setShortMessage(getIntent(), R.string.textShortMessageSaveChangesSuccess);
        }
        else
        {
            // rollback edit user channel group
            getSession().rollbackEditUserChannelGroups();
            // set failed message
            setShortMessage(getIntent(), R.string.textShortMessageSaveChangesFailed);
        }
    }


    private void onHandleAddChannelsResult(int theResultCode, Intent theIntentData)
    {
        // Result of REQUEST_CODE_ADD_CHANNELS. On success a save starts only if the session
        // reports changed groups; any other result rolls the edits back.
        if (theResultCode == RESULT_OK) {
            // schedule commit if necessary
            if (getSession().isEditUserChannelGroupsDirty()) {
                // prepare progress popup with save settings
                startActivityForResult(SaveSettingsProgressActivity.createIntent(this, true, false), REQUEST_CODE_SAVE_CHANNELS);
            }
        }
        else
        {
            // rollback edit user channel group
            getSession().rollbackEditUserChannelGroups();
        }
    }


    @Override
    public void onBackPressed()
    {
        int aSelectedTab = getSelectedTab();
        // Help and picker tabs go back to the channels tab and the FAQ tab to the subscription
        // tab; any other tab uses the default back behaviour.
        switch (aSelectedTab) {
            case (TAB_CHANNELS_HELP):
            case (TAB_CHANNELS_ADD): {
                // go back to "my channels" view
                setSelectedTab(TAB_CHANNELS);
                break;
            }
            case (TAB_SUBSCRIBE_FAQ): {
                // go back to SUBSCRIBE
                setSelectedTab(TAB_SUBSCRIBE);
                break;
            }
            default: {
                super.onBackPressed();
            }
        }
    }


    @Override
    public void onShowKlackView(final /* @NonNull */ KlackViewEnum theKlackView)
    {
        // check for unsaved profile changes
        Session aSession = getSession();

        if (aSession.hasSession()) {
            if (!updateEditUserProfile()) {
                // cannot switch to new view
                return;
            } else if (!aSession.getEditUserProfile().isDirty()) {
                /* no changed values to save */
            } else {
                YesNoDialog aQuestion = new YesNoDialog(this, getThemeDialogQuestionResId())
                {
                    @Override
                    public void onYesPressed()
                    {
                        Intent anIntent = SaveSettingsProgressActivity.createIntent(SettingsActivityPhone.this, false, true);
                        if (anIntent != null) {
                            anIntent.putExtra(EXTRA_PENDING_SHOW_KLACKVIEW, theKlackView.ordinal());
                            SettingsActivityPhone.this.startActivityForResult(anIntent, REQUEST_CODE_SAVE_PROFILE);
                        }
                    }


                    @Override
                    public void onNoPressed()
                    {
                        // discard all changes of profile
                        SettingsActivityPhone.this.getSession().getEditUserProfile().reset();

                        // switch to the settings choice tab before continuing
                        SettingsActivityPhone.this.getIntent().putExtra(EXTRA_SELECTED_TAB, TAB_CHOICE);
                        SettingsActivityPhone.this.doRefresh();

                        // retry showing the requested view
                        SettingsActivityPhone.this.onShowKlackView(theKlackView);
                    }

                };
                aQuestion.setTitle(null);
                aQuestion.setMessage("Änderungen speichern?");
                aQuestion.setCancelable(true);
                aQuestion.setCanceledOnTouchOutside(true);
                aQuestion.show();
                hideFloating();
                return;
            }
        }

        // reset always to settings choice view to use navigation titles back and cancel on TV guide
        if (theKlackView == KlackViewEnum.myklack) {
            setSelectedTab(TAB_CHOICE);
        }

        if (theKlackView == KlackViewEnum.subscription) {
            setSelectedTab(TAB_SUBSCRIBE);
            hideFloating();
            return;
        } else if (theKlackView == KlackViewEnum.mychannels) {
            setSelectedTab(TAB_CHANNELS);
            hideFloating();
            return;
        } else if (theKlackView == KlackViewEnum.startup) {
            setSelectedTab(TAB_START_ACTIVITY);
            hideFloating();
            return;
        } else if (theKlackView == KlackViewEnum.profile) {
            setSelectedTab(TAB_PROFILE);
            hideFloating();
            return;
        }

        // all other views are forwarded
        super.onShowKlackView(theKlackView);
    }


    /**
     * Saves channel group edits. Nothing happens when no group has changed. Without a login
     * session the success branch of onActivityResult commits locally and the screen refreshes.
     * With a session the save progress activity runs, and its result commits or rolls back.
     */
    @SuppressWarnings("unused")
    public void onChannelsSubmit()
    {
        final Session aSession = getSession();
        if (!aSession.isEditUserChannelGroupsDirty())
        {
            /* no-op (no changes in any channel group) */
        }
        else if (!aSession.hasSession())
        {
            // commit the channel groups locally
            onActivityResult(REQUEST_CODE_SAVE_CHANNELS, RESULT_OK, null);
            doRefresh();
        }
        else
        {
            /* prepare progress popup with save settings */
            Intent anIntent = SaveSettingsProgressActivity.createIntent(this, true, false);
            if (anIntent != null)
            {
            	clearShortMessage();
            	startActivityForResult(anIntent, REQUEST_CODE_SAVE_CHANNELS);
            }
        }
    }


    @SuppressWarnings("unused")
    public void onAddChannelsClicked(View theView)
    {
        // set virtual channel group id
        getIntent().putExtra(EXTRA_EDIT_CHANNEL_GROUP, ChannelGroup.USER_CHANNELGROUP_ID);
        // change view to channel choice
        setSelectedTab(TAB_CHANNELS_ADD);
    }


    /**
     * Closes the activity only when the login was cancelled while the profile tab was requested,
     * since that tab cannot be shown without a session. The base class is called in every case.
     */
    @Override
    protected void onHandleLoginResult(int theResultCode, Intent theIntent)
    {
        // quit activity if the login for the profile was canceled
        if (theResultCode != RESULT_CANCELED) {
            /* no-op */
        } else if (getIntent().getIntExtra(EXTRA_SELECTED_TAB, TAB_CHOICE) != TAB_PROFILE) {
            /* no-op */
        } else {
            finish();
        }

        // default action
        super.onHandleLoginResult(theResultCode, theIntent);
    }


    @SuppressWarnings("unused")
    public void onSelectTabSubscribe(View theView)
    {
        setSelectedTab(TAB_SUBSCRIBE);
    }

    /**
     * Returns the currently selected settings or profile tab id.
     * @return the selected tab id
     */
    private int getSelectedTab()
    {
        // Tab ids outside the TAB_ constants match no branch in onRefresh, which then only updates
        // navigation and tracking.
        return getIntent().getIntExtra(EXTRA_SELECTED_TAB, TAB_CHOICE);
    }


    /**
     * Returns true only when the tab changed and a refresh ran. Leaving the profile tab with a
     * session first copies the screen into the profile. A rejected password returns false. Changed
     * values show the save question and return false, so the tab stays until Yes saves and
     * switches through EXTRA_PENDING_TAB, or No resets and switches.
     */
    private boolean setSelectedTab(final int theNewTab)
    {
        Intent anIntent = getIntent();
        // Example: on tab 6 moving to tab 3 with changed values, the question appears and false is
        // returned. Selecting tab 3 while already on 3 only hides the floating view and returns
        // false.
        boolean isRefresh = (getSelectedTab() != theNewTab);
        if (!isRefresh) {
            /* no-op - already selected */
        } else if (getSelectedTab() != TAB_PROFILE) {
            /* no-op - any other tab */
        } else {
            /* special handling for EditUserProfile */
            Session aSession = getSession();
            if (!aSession.hasSession()) {
                /* no-op */
            } else {
                /* check if data was modified */
                if (!updateEditUserProfile()) {
                    // cannot switch to new view
                    return false;
                } else if (!aSession.getEditUserProfile().isDirty()) {
                    /* no changed values to save */
                } else {
                    YesNoDialog aQuestion = new YesNoDialog(this, getThemeDialogQuestionResId())
                    {
                        @Override
                        public void onYesPressed()
                        {
                            Intent anIntent = SaveSettingsProgressActivity.createIntent(SettingsActivityPhone.this, false, true);
                            if (anIntent != null) {
                                anIntent.putExtra(EXTRA_PENDING_TAB, theNewTab);
                                SettingsActivityPhone.this.startActivityForResult(anIntent, REQUEST_CODE_SAVE_PROFILE);
                            }
                        }


                        @Override
                        public void onNoPressed()
                        {
                            // discard all changes of profile
                            SettingsActivityPhone.this.getSession().getEditUserProfile().reset();

                            // switch to the requested view
                            SettingsActivityPhone.this.getIntent().putExtra(EXTRA_SELECTED_TAB, theNewTab);
                            SettingsActivityPhone.this.doRefresh();
                        }

                    };
                    aQuestion.setTitle(null);
                    aQuestion.setMessage("Änderungen speichern?");
                    aQuestion.setCancelable(true);
                    aQuestion.setCanceledOnTouchOutside(true);
                    aQuestion.show();
                    hideFloating();
                    return false;
                }
            }
        }

        if (!isRefresh) {
            /* no-op - already selected */
        } else {
            // set new tab for next refresh call
            anIntent.putExtra(EXTRA_SELECTED_TAB, theNewTab);

            // refresh the current activity now
            doRefresh();
        }

        hideFloating();
        return isRefresh;
    }

    @Override
    public void onLogoutClicked(final View theView) {
        // Same unsaved-profile check as onShowKlackView. Yes saves with EXTRA_PENDING_LOGOUT so
        // the logout runs after a successful save; No resets, shows the choice tab and retries the
        // logout.
        Session aSession = getSession();

        if (aSession.hasSession()) {
            if (!updateEditUserProfile()) {
                // cannot log out now
                return;
            } else if (!aSession.getEditUserProfile().isDirty()) {
                /* no changed values to save */
            } else {
                YesNoDialog aQuestion = new YesNoDialog(this, getThemeDialogQuestionResId()) {
                    @Override
                    public void onYesPressed() {
                        Intent anIntent = SaveSettingsProgressActivity.createIntent(SettingsActivityPhone.this, false, true);
                        if (anIntent != null) {
                            anIntent.putExtra(EXTRA_PENDING_LOGOUT, true);
                            SettingsActivityPhone.this.startActivityForResult(anIntent, REQUEST_CODE_SAVE_PROFILE);
                        }
                    }


                    @Override
                    public void onNoPressed() {
                        // discard all changes of profile
                        SettingsActivityPhone.this.getSession().getEditUserProfile().reset();

                        // switch to the settings choice tab before continuing
                        SettingsActivityPhone.this.getIntent().putExtra(EXTRA_SELECTED_TAB, TAB_CHOICE);
                        SettingsActivityPhone.this.doRefresh();

                        // retry the logout
                        SettingsActivityPhone.this.onLogoutClicked(null);
                    }

                };
                aQuestion.setTitle(null);
                aQuestion.setMessage("Änderungen speichern?");
                aQuestion.setCancelable(true);
                aQuestion.setCanceledOnTouchOutside(true);
                aQuestion.show();
                hideFloating();
                return;
            }
        }

        // default action
        super.onLogoutClicked(theView);
    }


    /* Button onClick for navigation left (previous page) */
    @SuppressWarnings("unused")
    public void onNavigateLeft(View theView) {
        // Pages the first ViewPager in the main frame; does nothing on tabs without one.
        ViewPager aPager = ViewUtil.findViewByClass(getMainFrame(), ViewPager.class);
        if (aPager != null) {
            aPager.doPagingPrevious();
        }
    }


    /* Button onClick for navigation right (next page) */
    @SuppressWarnings("unused")
    public void onNavigateRight(View theView) {
        ViewPager aPager = ViewUtil.findViewByClass(getMainFrame(), ViewPager.class);
        if (aPager != null) {
            aPager.doPagingNext();
        }
    }


    /* Button onClick for purchasing the monthly subscription */
    @SuppressWarnings("unused")
    public void onPurchaseMonthClicked(View theView) {
        // Every listener callback of the monthly purchase refreshes the screen so the subscription
        // state is redrawn. The activity result for REQUEST_CODE_SUBSCRIBE goes to the application
        // in onActivityResult.
        final SettingsActivityPhone anActivity = this;
        ((Application) getApplication()).startPurchaseMonthly(this, REQUEST_CODE_SUBSCRIBE, new PaymentContext.OnPurchaseFinishedListener() {
            @Override
            public void onPurchaseFinished(String theProductId, String theOrderId, String theOrderToken) {
                anActivity.doRefresh();
            }


            @Override
            public void onPurchaseFailed(String theReason) {
                anActivity.doRefresh();
            }


            @Override
            public void onPurchaseAlreadyOwned() {
                anActivity.doRefresh();
            }


            @Override
            public void onPurchaseAborted() {
                anActivity.doRefresh();
            }
        });
    }


    /* Button onClick for purchasing the yearly subscription */
    @SuppressWarnings("unused")
    public void onPurchaseYearClicked(View theView) {
        // Same flow as the monthly purchase, started for the yearly product.
        final SettingsActivityPhone anActivity = this;
        ((Application) getApplication()).startPurchaseYearly(this, REQUEST_CODE_SUBSCRIBE, new PaymentContext.OnPurchaseFinishedListener() {
            @Override
            public void onPurchaseFinished(String theProductId, String theOrderId, String theOrderToken) {
                anActivity.doRefresh();
            }


            @Override
            public void onPurchaseFailed(String theReason) {
                anActivity.doRefresh();
            }


            @Override
            public void onPurchaseAlreadyOwned() {
                anActivity.doRefresh();
            }


            @Override
            public void onPurchaseAborted() {
                anActivity.doRefresh();
            }
        });
    }


    @SuppressWarnings("unused")
    public void onSelectTabCoupon(View theView)
    {
        // prepare input dialog with cancel/OK functions
        InputDialog anInput = new InputDialog(this, getThemeDialogQuestionResId())
        {

            @Override
            public void onYesPressed()
            {
                Intent anIntent = CouponProgressActivity.createIntent(SettingsActivityPhone.this, getInput().toString());
                SettingsActivityPhone.this.startActivityForResult(anIntent, REQUEST_CODE_COUPON);
            }


            @SuppressLint("WrongViewCast")
			@Override
            protected void onCreate(Bundle theSavedInstanceState)
            {
                // Button labels are set after super.onCreate, when the dialog's views exist.
                super.onCreate(theSavedInstanceState);
                // set button labels
                ((TextView) (findViewById(R.id.popupdialog_button_no))).setText("Abbrechen");
                ((TextView) (findViewById(R.id.popupdialog_button_yes))).setText("Abschicken");

                setCancelable(true);
                setCanceledOnTouchOutside(true);
            }


            @Override
            public void onNoPressed()
            {
                /* default action: nothing */
            }

        };
        anInput.setMessage("Bitte geben Sie Ihren Gutschein ein:");
        anInput.show();
    }


    @SuppressWarnings("unused")
    public void onSelectTabContactSupport(View theView)
    {
        // Goes through onShowKlackView, so unsaved profile changes are checked first.
        onShowKlackView(KlackViewEnum.contact);
    }


    @SuppressWarnings("unused")
    public void onSelectStartupActivity(View theView) {

        // The row's tag must be the exact name of a StartupActivity constant. valueOf throws
        // IllegalArgumentException for any other string and NullPointerException for a null tag.
        String tag = (String)theView.getTag();
        Application.StartupActivity startupActivity = Application.StartupActivity.valueOf(tag);
        ((Application)getApplication()).setStartupActivity(startupActivity);
        // The message uses the enum's toString; the refresh moves the check mark to the new
        // choice.
        setShortMessage(startupActivity + " wurde als Startansicht ausgewählt", 2000L);
        doRefresh();
    }


    /**
     * Creates intent to display my channels activity.
     */
    static Intent createMyChannelsIntent(Context theContext)
    {
        // Each factory presets the tab extra, so the first onRefresh opens that tab directly.
        Intent anIntent = createIntent(theContext, SettingsActivityPhone.class);
        anIntent.putExtra(EXTRA_SELECTED_TAB, TAB_CHANNELS);
        return anIntent;
    }


    /**
     * Creates intent to display subscription activity.
     */
    static Intent createSubscriptionIntent(Context theContext)
    {
        Intent anIntent = createIntent(theContext, SettingsActivityPhone.class);
        anIntent.putExtra(EXTRA_SELECTED_TAB, TAB_SUBSCRIBE);
        return anIntent;
    }


    /**
     * Creates intent to display user profile activity.
     */
    static Intent createProfileIntent(Context theContext)
    {
        Intent anIntent = createIntent(theContext, SettingsActivityPhone.class);
        anIntent.putExtra(EXTRA_SELECTED_TAB, TAB_PROFILE);
        return anIntent;
    }

    /**
     * Creates intent to display the startup activity page.
     */
    static Intent createStartupActivityIntent(Context theContext)
    {
        Intent anIntent = createIntent(theContext, SettingsActivityPhone.class);
        anIntent.putExtra(EXTRA_SELECTED_TAB, TAB_START_ACTIVITY);
        return anIntent;
    }

    public void onSettingsChannelSearchSubmit(View theView) {
        // Reads the search field and mangles it with Helper.mangleSearchString; an empty result is
        // ignored. Stars and spaces don't count toward the two-character minimum: for a mangled
        // filter "a*" the count is 2 - 1 - 0 = 1 and the message appears, while "ab" counts 2 and
        // is applied.
        final View aFields = findViewById(R.id.settings_channel_search);
        if (aFields instanceof TextView) {
            final TextView aView = (TextView) aFields;
            final String aFilter = Helper.mangleSearchString(aView.getText().toString(), false);

            // skip processing for an empty filter
            if (aFilter.length() <= 0) {
                return;
            }

            // process only keywords with at least 2 characters in it
            if (aFilter.length() - Helper.countCharIn(aFilter, '*') - Helper.countCharIn(aFilter, ' ') < 2) {
                setShortMessage("Suchfeld muss mindestens zwei Zeichen beinhalten.");
                return;
            }

            // hide virtual keyboard once the search text is accepted
            SoftInputUtil.hideSoftKeyboardRecursive(aFields);

            // The field is emptied before the filter reaches the adapter; a later refresh of the
            // picker tab writes the adapter's filter text back into it.
            aView.setText(Helper.EMPTY_STRING);

            onSettingsChannelSearchChanged(aFilter);
        }
    }

    /**
     * Applies the text as a filter only when the picker list uses a
     * FilteredChannelGroupChannelAdapter; a missing list or any other adapter is ignored.
     * theFilter must not be null.
     */
    public void onSettingsChannelSearchChanged(final CharSequence theFilter) {
        // refresh channel list
        AdapterView aListView = (AdapterView) findViewById(R.id.settings_channels_select);
        if (aListView != null) {
            final Adapter anAdapter = aListView.getAdapter();
            if (!(anAdapter instanceof FilteredChannelGroupChannelAdapter)) {
                /* no-op */
            } else {
                ((FilteredChannelGroupChannelAdapter) (anAdapter)).setFilterText(theFilter.toString());
            }
        }
    }

    public void onSelectSubscribeFAQ(View theView) {
        hideFloating();

        // The FAQ address from resources passes through AbstractApplication.formatDevUrl and opens
        // at the "abo" anchor in the in-app browser.
        String dContactUrl = getString(R.string.url_faq);
        final String aDestinationUri = AbstractApplication.formatDevUrl(this, dContactUrl);


        // show in application frame
        InAppBrowserActivity.startActivity(this, aDestinationUri + "#abo", false);
    }

    public void onSelectLinkGooglePlayStore(View theView) {
        hideFloating();

        // Opens the store account page in the in-app browser; the Uri.parse round trip yields the
        // address as a string.
        final String aDestinationUri = "https://play.google.com/store/account";


        // show in application frame
        InAppBrowserActivity.startActivity(this, Uri.parse(aDestinationUri).toString(), false);
    }

}
