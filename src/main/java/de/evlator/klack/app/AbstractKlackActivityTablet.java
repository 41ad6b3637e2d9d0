/*
 * Base activity for the tablet screens. It builds the shared chrome (navigation drawer, top and
 * bottom navigation, genre, channel and program-filter drawers) and a side "more" frame whose
 * content area shows one child at a time, such as broadcast details, login or the channel list.
 * Buttons and callbacks mostly write extras into the activity's Intent and call doRefresh, so
 * onRefresh rebuilds the views from that Intent and the Session singleton. Broadcast details load
 * through a BroadcastDataNG in aDetailData, whose listener re-renders the pane. Login, logout,
 * registration and remember results return through onActivityResult.
 */
package de.evlator.klack.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Browser;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.longtailvideo.jwplayer.JWPlayerView;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.app.AbstractKlackActivity;
import de.evlator.gong.app.ExitActivity;
import de.evlator.gong.app.LoginProgressActivity;
import de.evlator.gong.app.LogoutProgressActivity;
import de.evlator.gong.app.RegisterProgressActivity;
import de.evlator.gong.app.RememberProgressActivity;
import de.evlator.gong.app.ShareActivity;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.Genre;
import de.evlator.gong.model.JWPlayerConfigurationAssistance;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.ModificationResult;
import de.evlator.gong.model.RememberType;
import de.evlator.gong.model.TVTopic;
import de.evlator.gong.model.Time;
import de.evlator.gong.model.WatchItemNG;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.gong.model.cinema.Movie;
import de.evlator.gong.model.onDemand.IElementClickListener;
import de.evlator.gong.model.onDemand.OnDemandItem;
import de.evlator.gong.model.onDemand.OnDemandOverseer;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.model.session.DailyContentManager;
import de.evlator.gong.model.session.WatchItemManager;
import de.evlator.gong.ui.DrawerView;
import de.evlator.klack.model.BroadcastImageAdapterTablet;
import de.evlator.klack.model.ProgramTimesRecyclerAdapter;
import de.evlator.klack.model.session.ChannelAdapter;
import de.evlator.klack.model.session.ChannelGroupChannelAdapter;
import de.evlator.klack.model.session.FilteredChannelGroupChannelAdapter;
import de.evlator.klack.model.session.Session;
import de.evlator.klack.ui.AlertInfoDialog;
import de.evlator.klack.ui.ColoredCornerView;
import de.evlator.klack.ui.GenreColorHelper;
import de.evlator.klack.ui.ItemNavigationLeftBar;
import de.evlator.klack.ui.ItemNavigationLeftBarChild;
import de.evlator.klack.ui.OnDemandDetailOfferTypeView;
import de.evlator.klack.ui.OutfadingTextView;
import de.evlator.klack.ui.SplittedBackgroundView;
import de.evlator.klack.ui.SplitterView;
import de.evlator.klack.ui_tablet.AbstractBroadcastViewTablet;
import de.evlator.text.style.FakeBoldSpan;
import de.evlator.ui.DetailTextViewNG;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.ui.ViewPager;
import de.evlator.ui.animation.AlphaAnimationUtils;
import de.evlator.ui.animation.AnimationAdapter;
import de.evlator.ui.dialog.PopupDialog;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.SoftInputUtil;
import de.evlator.ui.util.TextLayoutHelper;
import de.evlator.ui.util.TextWatcherAdapter;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.CalendarUtil;
import de.evlator.util.Helper;
import de.evlator.util.Log;
import de.jalvevia.R;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Abstract base: subclasses must supply getNavigationTopLayoutId. They may clear
 * aWantNavigationBottom and may override setupLayout, postSetupLayout and the split-button
 * handlers to change the shared chrome.
 */
public abstract class AbstractKlackActivityTablet extends AbstractTeleBaseActivity implements IElementClickListener {
    /**
     * Extra keys for a broadcast id and its start time. They are package-private, so classes in
     * this package can build Intents that ask for broadcast details.
     */
    static final String EXTRA_SHOW_DETAIL_ID = "alarmBroadcastId";
    static final String EXTRA_SHOW_DETAIL_STARTTIME = "alarmBroadcastTime";

    /**
     * max. number of follower broadcasts shown while the list is collapsed
     */
    private static final int MAX_FOLLOWER = 3;

    /**
     * Span objects created on first use by formatDay and formatDateTime and then reused for every
     * later formatted string. They are typed Object, so only those two methods know their class.
     */
    protected Object aDateSpanDay;
    protected Object aDateSpanTime;

    /** menu drawer */
    private DrawerLayout aDrawerLayout;

    /** The navigation drawer container */
    private View aDrawerNavigation;

    /** channel select drawer */
    protected DrawerView aDrawerViewChannelSelect;

    /** menu "genre" drawer */
    protected DrawerView aDrawerViewGenres;

    /** true while the login password field still shows the placeholder for the stored password */
    boolean aHasOldPassword;

    /**
     * Found by checkNavTopSplit inside the split top background and read by updateNavigationSplit.
     * Either one stays null when the layout has no view of that class, and both users check for
     * that.
     */
    private SplittedBackgroundView aSplitter;
    private SplitterView aSplitterNG;

    /**
     * whether all rebroadcasts are shown
     */
    boolean aShowFullRebroadcasts = false;

    /**
     * whether all further episodes are shown
     */
    boolean aShowFullMoreEpisodes = false;

    /**
     * stores broadcastId of last shown detail.
     */
    long aLastShownDetail = -1L;

    /**
     * Full-detail request for the broadcast in the details pane. onShowDetails replaces it when
     * another broadcast or request type is wanted and removes the old one from the factory.
     * onHandleRememberResult reads it to re-render the details after a watch-list change.
     */
    private BroadcastDataNG aDetailData;
    /**
     * Every data callback except start re-renders with pRefresh true. That skips the cached fast
     * path and the request step in onShowDetails, so an update redraws from the data already held
     * without enqueuing a second request.
     */
    private final IBroadcastDataNGListener aDetailDataListener = new IBroadcastDataNGListener() {
        @Override
        public void onBroadcastDataUpdate(BroadcastDataNG pData) {
            // Reads the fields of the aDetailData field, not pData, so the render always uses the
            // request currently assigned to the pane.
            onShowDetails(aDetailData.broadcastId, aDetailData.date, aDetailData.broadcast, true);
        }

        // Nothing is drawn on start; the loading state was already shown when onShowDetails found
        // done == 0.
        @Override
        public void onBroadcastDataStart(BroadcastDataNG pData) { }
        @Override
        public void onBroadcastDataDone(BroadcastDataNG pData) {
            onShowDetails(aDetailData.broadcastId, aDetailData.date, aDetailData.broadcast, true);
        }
        @Override
        public void onBroadcastDataFailed(BroadcastDataNG pData, String pMessage) {
            onShowDetails(aDetailData.broadcastId, aDetailData.date, aDetailData.broadcast, true);
        }
    };

    /**
     * One shared instance is bound on every render both to the description text and to its "show
     * more" view.
     */
    private final OnToggleFadeOutClickListener aToggleFadeOutListener = new OnToggleFadeOutClickListener();
    /**
     * Flips between the first MAX_FOLLOWER rebroadcasts and the full list, then re-renders from
     * the cached broadcast with pRefresh true. The id equals aLastShownDetail, so onShowDetails
     * does not reset the flag it just toggled. Example: five rebroadcasts show three rows plus the
     * expander; a click shows all five.
     */
    private final class OnExpandRebroadcastClickListener implements View.OnClickListener {
        @Override
        public void onClick(View pSender) {
            aShowFullRebroadcasts = !aShowFullRebroadcasts;

            if (aDetailData != null && aDetailData.broadcast != null) {
                onShowDetails(aDetailData.broadcast.id, aDetailData.broadcast.time, aDetailData.broadcast, true);
            }
        }
    }

    /**
     * Same toggle as for rebroadcasts, applied to the further episodes list, and likewise
     * re-rendered from the cached broadcast without a new request.
     */
    private final class OnExpandMoreEpisodesClickListener implements View.OnClickListener {
        @Override
        public void onClick(View pSender) {
            aShowFullMoreEpisodes = !aShowFullMoreEpisodes;

            if (aDetailData != null && aDetailData.broadcast != null) {
                onShowDetails(aDetailData.broadcast.id, aDetailData.broadcast.time, aDetailData.broadcast, true);
            }
        }
    }

    /**
     * Shared by every rebroadcast and episode row built in onShowDetails. Each row's tag carries
     * its FollowerBroadcast.
     */
    private final OnFollowerBroadcastsClickListener aFollowerClickListener = new OnFollowerBroadcastsClickListener();

    private final class OnFollowerBroadcastsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View pSender) {
            final Object aFollower = pSender.getTag();

            // Rows whose tag is not a FollowerBroadcast are ignored; the instanceof test also
            // covers a null tag.
            if (aFollower != null && aFollower instanceof BroadcastNG.FollowerBroadcast) {
                final BroadcastNG.FollowerBroadcast aBroadcast = (BroadcastNG.FollowerBroadcast) aFollower;

                final Context aContext = pSender.getContext();
                // The activity is taken from the row's context. Rows are inflated with the details
                // view's context, so a context that is not this activity type does nothing.
                if (aContext instanceof AbstractKlackActivityTablet) {
                    final AbstractKlackActivityTablet aActivity = (AbstractKlackActivityTablet) aContext;

                    // Passes no BroadcastNG, so onShowDetails requests full details by id and
                    // start time.
                    aActivity.onShowDetails(aBroadcast.id, aBroadcast.time);
                }
            }
        }
    }

    /**
     * Listener for OnDemandDetailOfferTypeView when an offerItem is clicked
     */
    private final View.OnClickListener aOfferItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view != null) {
                final Object aTag = view.getTag();
                // Only views whose tag is an OfferItem react. onOfferItemClicked then also ignores
                // items without a link.
                if (aTag instanceof OnDemandItem.OfferItem) {
                    onOfferItemClicked((OnDemandItem.OfferItem) aTag);
                }
            }
        }
    };

    /**
     * Which content area the split top navigation selects. updateNavigationSplit passes the
     * ordinal to SplitterView.setSelectedElement, so the order of the first three constants is the
     * element index selected there.
     */
    protected enum ViewType {
        VIEW_TYPE_PROGRAM,
        VIEW_TYPE_ON_DEMAND,
        VIEW_TYPE_CINEMA,
        VIEW_TYPE_NUM
    }

    /**
     * Starts as VIEW_TYPE_PROGRAM from the constructor. setViewType changes it and refreshes only
     * when the value differs.
     */
    protected ViewType aViewType;

    /**
     * Read once in onCreate. A subclass can clear it in its constructor; onCreate then hides the
     * bottom navigation and skips the keyboard-detecting layout listener.
     */
    protected boolean aWantNavigationBottom = true;

    public AbstractKlackActivityTablet() {
        aViewType = ViewType.VIEW_TYPE_PROGRAM;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The profile view needs a session. Without one the activity finishes before any layout is
        // set, so no later step of onCreate runs.
        if (getCurrentKlackView() == KlackViewEnum.profile && ! Session.getInstance().hasSession()) {
            finish();
            return;
        }

        // Order of setup: content view, selection of the current navigation item (exclusive, so
        // all others are deselected), top navigation, then orientation moves. The drawer fields
        // are bound later, in onPostCreate.
        setContentView(R.layout.main);
        setNavigationItemSelected(getCurrentKlackView(), true, true);

        setupLayout();

        // Moves the more-frame content and the detail header and tabs into the containers for the
        // current orientation before the first layout.
        this.rearrange(getResources().getConfiguration());

        // hide the bottom navigation while the soft keyboard takes up the screen
        final View contentView = (View) findViewById(R.id.mainframe).getParent();
        if (aWantNavigationBottom) {
            // Runs on every layout pass of the content view. A gap of more than 150dp between
            // decor height and content height counts as an open soft keyboard and hides the bottom
            // navigation; otherwise focus in the main frame is cleared and the navigation shown
            // again. Example: decor 1600px, content 1000px and 150dp = 300px at density 2 give 600
            // > 300, so the navigation hides.
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    final Window aWindow = getWindow();
                    if (aWindow == null) {
                        return;
                    }
                    final View aWindowDecorView = aWindow.getDecorView();
                    if (aWindowDecorView == null) {
                        return;
                    }
                    final int aWindowHeight = aWindowDecorView.getHeight();
                    final int aContentHeight = contentView.getHeight();
                    // A zero height means the view has not been measured yet, so the comparison
                    // waits for a later pass.
                    if (aWindowHeight == 0 || aContentHeight == 0) {
                        return;
                    }
                    final View aNavigation = findViewById(R.id.navigation_new);
                    if (aNavigation == null) {
                        return;
                    }
                    // A tag on the navigation view switches the keyboard-driven show and hide off.
                    // checkConfiguration below still runs in that case.
                    if (aNavigation.getTag() == null) {
                        if (aWindowHeight - aContentHeight > MetricUtil.dpToPx(150.0F, AbstractKlackActivityTablet.this)) {
                            // The visibility checks keep repeated layout passes from posting the
                            // same change over and over.
                            if (aNavigation.getVisibility() != View.GONE) {
                                hideDefaultNavigationBottom();
                            }
                        } else {
                            if (aNavigation.getVisibility() != View.VISIBLE) {
                                SoftInputUtil.clearFocus(AbstractKlackActivityTablet.this.findViewById(R.id.mainframe));
                                showDefaultNavigationBottom();
                            }
                        }
                    }

                    checkConfiguration();
                }
            });
        } else {
            hideDefaultNavigationBottom();
        }
    }

    /**
     * Posted through runOnUiThread; from the layout listener, which runs on the UI thread, it
     * executes at once.
     */
    private void showDefaultNavigationBottom() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() { findViewById(R.id.navigation_new).setVisibility(View.VISIBLE); }
        });
    }

    /**
     * Layout is requested on the navigation and on the short message view, so their positions are
     * recomputed once the navigation is gone.
     */
    private void hideDefaultNavigationBottom() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final View aNavigationNew = findViewById(R.id.navigation_new);
                if (aNavigationNew != null) {
                    aNavigationNew.setVisibility(View.GONE);
                    aNavigationNew.requestLayout();

                    final View aShortmessage = findViewById(R.id.shortmessage);
                    if (aShortmessage != null) {
                        aShortmessage.requestLayout();
                    }
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The drawer fields stay null until this point. Code that runs earlier, and layouts
        // without these views, must cope with null.
        aDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        aDrawerViewChannelSelect = (DrawerView) findViewById(R.id.menu_channel_select_tele);
        aDrawerViewGenres = (DrawerView) findViewById(R.id.menu_genres);

        // Set up the drawer.
        if (aDrawerLayout != null) {
            // A layout that contains R.id.drawer_layout must also provide R.id.button_menu,
            // because the button is used below without a check.
            aDrawerNavigation = aDrawerLayout.findViewById(R.id.navigationbar_left);
            final View aButtonMenu = findViewById(R.id.button_menu);

            aDrawerLayout.setDrawerListener (
                new DrawerLayout.SimpleDrawerListener() {

                    @Override
                    public void onDrawerOpened(View pDrawerView) {
                        // Opening the navigation drawer closes the genre drawer and the
                        // multi-genre menu, so only one panel is open at a time.
                        closeDrawerViews(); // close all independent
                    }

                    @Override
                    public void onDrawerSlide(View pDrawerView, float pSlideOffset) {
                        // close the other drawer views as soon as the navigation starts to open
                        if (! aDrawerLayout.isDrawerOpen(aDrawerNavigation)) {
                            closeDrawerViews(); // close all independent
                        }
                    }

                    @Override
                    public void onDrawerClosed(View pDrawerView) {
                        // On closing the navigation drawer its scroll position and quick search
                        // text are reset and the keyboard hidden, so the next opening starts at
                        // the top with an empty field. The channel drawer clears its own search
                        // field the same way.
                        if (pDrawerView == aDrawerNavigation) {
                            // switch the view to start
                            final View aScrollView = ViewUtil.findViewByClass(pDrawerView, ScrollView.class);
                            if (aScrollView != null) {
                                aScrollView.scrollTo(0, 0);
                            }

                            // clear old search text
                            final View aQuickSearch = pDrawerView.findViewById(R.id.quicksearch);
                            if (aQuickSearch instanceof TextView) {
                                ((TextView) aQuickSearch).setText(Helper.EMPTY_STRING);

                                SoftInputUtil.hideSoftKeyboard(aQuickSearch);
                            }
                        } else if(pDrawerView == aDrawerViewChannelSelect) {
                            final View aChannelSearch = pDrawerView.findViewById(R.id.channelsearch);
                            if (aChannelSearch instanceof TextView) {
                                ((TextView) aChannelSearch).setText(Helper.EMPTY_STRING);

                                SoftInputUtil.hideSoftKeyboard(aChannelSearch);
                            }
                        }
                    }
                }
            );

            // Toggles the navigation drawer. This uses the same logic as onMenuClicked but does
            // not close the picker, genre drawer or program filter.
            aButtonMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View aSender) {
                    if (aDrawerLayout.isDrawerOpen(aDrawerNavigation)) {
                        aDrawerLayout.closeDrawer(aDrawerNavigation);
                    } else {
                        aDrawerLayout.openDrawer(aDrawerNavigation);
                    }
                }
            });
        }

        // Wires the split buttons and the program filter button of the top navigation that
        // setupLayout inflated in onCreate.
        checkNavTopSplit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reattaches the video player of a shown details pane and reloads its video, mirroring
        // onPause.
        onResumeDetailVideo();
    }

    @Override
    protected void onPause() {
        // The details player is detached before the superclass pauses, the reverse of onResume,
        // which reattaches after super.onResume.
        onPauseDetailVideo();

        super.onPause();
    }

    /**
     * menu drawer called by all menu buttons.
     */
    public void onMenuClicked(View view) {
        // Relies on onPostCreate having found the drawer layout, since aDrawerLayout is used here
        // without a null check. Opening also closes the date/time picker, the genre drawer and the
        // program filter so they do not overlap the navigation.
        if (aDrawerLayout.isDrawerOpen(aDrawerNavigation)) {
            aDrawerLayout.closeDrawer(aDrawerNavigation);
        } else {
            aDrawerLayout.openDrawer(aDrawerNavigation);

            onHideDateTimePicker(); // close date time picker
            onHideGenres(true); // close genres menu
            onHideProgramFilter(); // close program filter menu (right side)
        }
    }

    @Override
    protected void onRefresh() {
        // Rebuilds the shared chrome from the Intent extras and the Session: genre selection,
        // channel group label, date/time label, login and logout buttons, alarm and subscription
        // items, news count, TV topics, channel filter adapter and visible more-frame content. It
        // then updates sizes, menu selection, split buttons and the program filter, and finally
        // calls the superclass.
        final Intent aIntent = getIntent();
        final Session aSession = Session.getInstance();
        short aType;

        // Do update of Genre menu
        AdapterView aGenreAdapterView = ViewUtil.findViewByClass(findViewById(R.id.menu_genres), AdapterView.class);
        if (aGenreAdapterView != null) {
            // A genre extra of -1, or none, clears the list selection; otherwise the Session's
            // genre adapter maps the genre id to its list position.
            aType = aIntent.getShortExtra("genre", (short)-1);

            if (aType == -1L) {
                aGenreAdapterView.setSelection(-1);
            } else {
                aGenreAdapterView.setSelection(aSession.getGenreAdapter().getItemPosition(aType));
            }
        }

        // Do update of ChannelGroup
        TextView aTextView = ViewUtil.findViewByClass(findViewById(R.id.textChannelGroupSelected), TextView.class);
        if (aTextView != null) {
            final ChannelGroup aChannelGroup = getCurrentChannelGroup();
            if (aChannelGroup != null) {
                aTextView.setText(Helper.selectNotNull(aChannelGroup.getName(), ""));
            } else {
                aTextView.setText("");
            }
        }

        // Do update of Date/Time
        aTextView = ViewUtil.findViewByClass(findViewById(R.id.textDateTimeSelected), TextView.class);
        if (aTextView != null) {
            int aTime;

            // The shown time comes from timeUsed first, then from time. With neither, the current
            // time rounded down to the minute is stored as timeUsed with the Now hint, so later
            // refreshes reuse the same value. Example: 1700000059 s becomes 1700000040.
            aTime = aIntent.getIntExtra("timeUsed", -1);
            if (aTime == -1) {
                aTime = aIntent.getIntExtra("time", -1);
            }
            if (aTime == -1) {
                // Set to "now" and remove the seconds
                aTime = (int)(System.currentTimeMillis() / 1000L);
                aTime -= aTime % 60;
                aIntent.putExtra("timeUsed", aTime);
                aIntent.putExtra("timeHint", Time.Now.ordinal());
            }

            Time aTimeHint;

            // An ordinal of -1 stands for no hint and passes null to formatDateTimeSelection.
            int aOrdinal = aIntent.getIntExtra("timeHint", -1);
            if (aOrdinal != -1) {
                aTimeHint = Time.values()[aOrdinal];
            } else {
                aTimeHint = null;
            }

            aTextView.setText(formatDateTimeSelection(aTime, aTimeHint));
        }

        View aButton;
        final boolean aHasSession = aSession.hasSession();

        // Do update Login
        aButton = findViewById(R.id.navigation_button_login);
        // Login and logout buttons are mutually exclusive by session state; whichever is shown is
        // moved to the front of the navigation.
        if (aButton != null) {
            if (aHasSession) {
                // Switch off Login Button
                aButton.setVisibility(View.GONE);
            } else {
                // Switch on Login Button.
                aButton.setVisibility(View.VISIBLE);
                // Move above all other Navigation buttons.
                aButton.bringToFront();

                // The login button is shown selected while the login form is the visible
                // more-frame content.
                boolean aShow = false;

                final View aContent = getMoreFrameContent();
                if (aContent != null) {
                    if (aContent.getId() == R.id.subframe_login) {
                        aShow = true;
                    }
                }

                aButton.setSelected(aShow);
            }
        }

        // Do activation of the Logout Button
        aButton = findViewById(R.id.navigation_button_logout);
        if (aButton != null) {
            if (aHasSession) {
                // Switch on Logout Button.
                aButton.setVisibility(View.VISIBLE);
                // Move above all other Navigation buttons.
                aButton.bringToFront();
            } else {
                // Switch off Logout Button.
                aButton.setVisibility(View.GONE);
            }
        }

        // Do update of alarm and subscription items, news and tv topics
        final View aNavigationBar = findViewById(R.id.navigationbar_left);
        if (aNavigationBar != null) {
            aButton = ViewUtil.findViewByTag(aNavigationBar, R.id.klackViewTag, KlackViewEnum.alarm);
            if (aButton != null) {
                final View aAlarmEntity = aButton.findViewById(R.id.entity_alarm);
                // Without alarms the indicator becomes INVISIBLE, not GONE, so it keeps its space
                // in the alarm item.
                if (WatchItemManager.isAlarmEnabled(this)) {
                    aAlarmEntity.setVisibility(View.VISIBLE);
                } else {
                    aAlarmEntity.setVisibility(View.INVISIBLE);
                }
            }

            // The subscription item is only visible when hasSubscriptionSupport reports support.
            aButton = ViewUtil.findViewByTag(aNavigationBar, R.id.klackViewTag, KlackViewEnum.subscription);
            if (aButton != null) {
                if (hasSubscriptionSupport()) {
                    aButton.setVisibility(View.VISIBLE);
                } else {
                    aButton.setVisibility(View.GONE);
                }
            }

            onRefreshNews(aNavigationBar);

            onRefreshTvTopics(aNavigationBar);
        }

        // Do update of the channel list in the channel filter
        if (aDrawerViewChannelSelect != null) {
            // The filtered channel list switches to the current group's adapter only when the
            // adapter differs, then scrolls to the start so a new group begins at its first
            // channel. A missing group keeps the old adapter.
            final ChannelGroup aChannelGroup = getCurrentChannelGroup();
            final AdapterView aActivtyChannelListView = (AdapterView) aDrawerViewChannelSelect.findViewById(R.id.tele_channels);

            if (aActivtyChannelListView != null) {
                final Adapter aAdapter = aActivtyChannelListView.getAdapter();
                if (aAdapter instanceof FilteredChannelGroupChannelAdapter) {
                    final FilteredChannelGroupChannelAdapter aFilteredAdapter = (FilteredChannelGroupChannelAdapter) aAdapter;
                    final BaseAdapter aCurrentAdapter = aFilteredAdapter.getAdapter();
                    if (aChannelGroup != null) {
                        final ChannelGroupChannelAdapter aNewAdapter = Session.getInstance().getCurrentChannelGroupChannelAdapter(aChannelGroup.getId());
                        if (aCurrentAdapter != aNewAdapter) {
                            aFilteredAdapter.setAdapter(aNewAdapter);
                            ViewUtil.scrollToBegin(aActivtyChannelListView);
                        }
                    }
                }
            }
        }

        // do update of subview
        final View aView = getMoreFrameContent();
        // The privacy switch is resynced with the stored tracking setting. A shown details pane is
        // passed back to onShowDetails with its tagged broadcast; since that id is the one shown,
        // the fast path runs and only the ad and the remember toggle are refreshed.
        if (aView != null) {
            if (aView.getId() == R.id.moreview_privacy) {
                final CompoundButton aCompoundButton = ViewUtil.findViewByClass(aView, CompoundButton.class);
                if (aCompoundButton != null) {
                    aCompoundButton.setChecked(AbstractApplication.isTrackingEnabled(this));
                }
            } else if (aView.getId() == R.id.broadcast_details) {
                final Object aTag = aView.getTag();
                if (aTag != null && aTag instanceof BroadcastNG) {
                    onShowDetails((BroadcastNG) aTag, null);
                }
            }
        }

        // do update size
        rearrange(getResources().getConfiguration());

        // do update menu items without update enabling/disabling selection
        setGenreNavigationItem(false);
        // The selection flags are false, so each item stays selected only while its drawer reports
        // open.
        setChannelNavigationItem(false);

        updateNavigationSplit();

        updateProgramFilterFragment();

        // The superclass refresh runs after the tablet-specific views have been updated.
        super.onRefresh();
    }

    /**
     * Shows the count of new news on the news item of the left bar and hides the badge for zero or
     * less. Same logic as onNewsTickerUpdate, which searches the stored drawer view instead of a
     * passed frame.
     */
    private void onRefreshNews(final View letfSidebarFrame) {
        final View aView = ViewUtil.findViewByTag(letfSidebarFrame, R.id.klackViewTag, KlackViewEnum.news);
        if(aView == null)
            return;

        final TextView aNewsIdx = (TextView) aView.findViewById(R.id.entity_news_idx);
        if(aNewsIdx == null)
            return;

        final int n = DailyContentManager.getNewNews();
        if(n <= 0) {
            aNewsIdx.setVisibility(View.GONE);
            return;
        }
        aNewsIdx.setText(String.valueOf(n));
        aNewsIdx.setVisibility(View.VISIBLE);
    }

    @SuppressWarnings("deprecation")
    @TargetApi(16)
    private void onRefreshTvTopics(final View letfSidebarFrame) {
        // Rebuilds the TV topic entries under the topics item on every refresh. The container is
        // emptied first, then one child per topic is added with a themed divider between
        // neighbours, so n topics give n entries and n-1 dividers.
        final View aView = ViewUtil.findViewByTag(letfSidebarFrame, R.id.klackViewTag, KlackViewEnum.tv_topics);
        if(aView == null)
            return;

        final ViewGroup aContainer = (ViewGroup) findViewById(R.id.tv_topics_container);
        if(aContainer == null)
            return;

        final AbstractSession aSession = Session.getInstance();
        aContainer.removeAllViews();
        final TVTopic[] topics = aSession.getTVTopics();
        // The EMPTY constant is compared by identity; any other empty array still passes and
        // simply adds nothing in the loop.
        if(topics == TVTopic.EMPTY)
            return;

        for(int i = 0; i < topics.length; i++) {
            final ItemNavigationLeftBarChild aItemNavigationLeftBarChild = new ItemNavigationLeftBarChild(this);
            aItemNavigationLeftBarChild.setNavText(topics[i].aTitle);
            // The topic is stored as the tag, and the click listener reads its id and title back
            // from it.
            aItemNavigationLeftBarChild.setTag(topics[i]);

            aContainer.addView(aItemNavigationLeftBarChild);

            aItemNavigationLeftBarChild.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Object tag = v.getTag();
                    if(tag != null && tag instanceof TVTopic) {
                        final TVTopic topic = (TVTopic) tag;
                        showTvTopic(topic.aId, topic.aTitle);
                    }
                }
            });

            // The divider drawable is read from the current theme's teleNavigationLeftBarDivider
            // attribute on every pass; -1 stays when the theme does not define it.
            final int currentTheme = AbstractApplication.getCurrentTheme();
            // Get the divider for the theme.
            int resId = -1;
            TypedArray aAttributes = getTheme().obtainStyledAttributes(currentTheme, new int[]{R.attr.teleNavigationLeftBarDivider});
            resId = aAttributes.getResourceId(0, resId);
            aAttributes.recycle();
            // Dividers go only between topics: the last topic gets none.
            if(i < topics.length - 1) {
                // Set the background.
                ImageView aDivider = new ImageView(this);
                final Drawable bg = getResources().getDrawable(resId);
                // setBackground needs API 16; older versions use setBackgroundDrawable, which
                // explains the deprecation suppression and TargetApi on this method.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    aDivider.setBackground(bg);
                } else {
                    aDivider.setBackgroundDrawable(bg);
                }
                // Add the view.
                aContainer.addView(aDivider, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // The height is changed on the params that addView created with WRAP_CONTENT; the
                // next layout pass applies nav_left_bar_div_height.
                final ViewGroup.LayoutParams aLayparams = aDivider.getLayoutParams();
                final int h = getResources().getDimensionPixelSize(R.dimen.nav_left_bar_div_height);
                aLayparams.height = h;
            }
        }
    }

    /**
     * do setup fixed layout...
     */
    protected void setupLayout() {
        // Subclasses can override this to add more fixed layout; the default only fills the top
        // navigation.
        setupNavigationTop();
    }

    /**
     * Layout inflated into nav_top by setupNavigationTop. Returning -1 hides that frame together
     * with its shadow.
     */
    protected abstract int getNavigationTopLayoutId();

    /**
     * Empty hook for subclasses; nothing in this class calls it.
     */
    protected void postSetupLayout() { }

    /**
     * setup navigation top with id=="@id/nav_top". Inflated layout is defined by subclasses.
     *
     * @return view group with inflates layout, null if not there
     */
    protected ViewGroup setupNavigationTop() {
        final ViewGroup aFrame = getNavigationTopFrame();

        // shadow below the navigation top
        final View aBackground = findViewById(R.id.shadow_below_nav_top_default_into_nav_top);

        if (aFrame != null) {
            // Old children are removed before inflating, so calling this again replaces the top
            // navigation instead of stacking a second copy.
            aFrame.removeAllViewsInLayout();

            final int aViewId = getNavigationTopLayoutId();
            if (aViewId != -1) {
                LayoutInflater.from(this).inflate(aViewId, aFrame, true);
                // The shadow is only turned on when the frame changes from hidden to visible; a
                // frame that was already visible leaves the shadow as it is.
                if (aFrame.getVisibility() != View.VISIBLE) {
                    aFrame.setVisibility(View.VISIBLE);
                    if(aBackground != null) {
                        aBackground.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                aFrame.setVisibility(View.GONE);
                if(aBackground != null) {
                    aBackground.setVisibility(View.GONE);
                }
            }
        }

        return aFrame;
    }

    /**
     * Returns null when nav_top is missing or is not a ViewGroup, so callers must check.
     */
    protected ViewGroup getNavigationTopFrame() {
        final View aView = findViewById(R.id.nav_top);
        if (aView instanceof ViewGroup) {
            return (ViewGroup) aView;
        }
        return null;
    }

    /**
     * Returns null when mainframe is missing or is not a ViewGroup.
     */
    protected ViewGroup getMainFrame() {
        final View aView = findViewById(R.id.mainframe);
        if (aView instanceof ViewGroup) {
            return (ViewGroup) aView;
        }
        return null;
    }

    /**
     * Replaces all main frame children with the inflated layout. With no main frame nothing is
     * inflated and null is returned.
     */
    protected ViewGroup setMainFrame(int pViewId) {
        final ViewGroup aFrame = getMainFrame();
        if (aFrame != null) {
            aFrame.removeAllViews();
            View.inflate(this, pViewId, aFrame);
        }

        return aFrame;
    }

    /**
     * @param pView Clickview
     */
    public void onRedirectToChannelsClicked(View pView) {
        // Button handler; mychannels starts the channel settings activity through onShowKlackView.
        onShowKlackView(KlackViewEnum.mychannels);
    }

    /**
     * Click on logo.
     *
     * @param pView Clickview
     */
    public void onShowKlackView(View pView) {
        // The logo leads to the start view chosen in the application's startup setting.
        onShowKlackView (((Application) getApplication()).getStartupActivity().klackView);
    }

    @Override
    public void onShowKlackView(KlackViewEnum pView) {
        // Without force, asking for the view that is already current does nothing.
        onShowKlackView(pView, false);
    }

    /**
     * Click on menu (navigation drawer)
     *
     * @param pView view to show
     * @param pForce true if view should be opened anyway
     */
    public void onShowKlackView(KlackViewEnum pView, boolean pForce) {
        // check if view's already shown
        if ((getCurrentKlackView() == pView) && ! pForce) {
            return;
        }

        // Tries the deep link first. If no activity handles it, the store link from resources is
        // opened instead, and nothing happens when that string is empty. If the store link fails
        // too, the first exception is logged; any other failure is only printed.
        if (pView == KlackViewEnum.star_app) {

            hideFloating();
            try {
                Intent aIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.tele_star_app_news_deep_link)));
                aIntent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
                startActivity(aIntent);
            } catch (ActivityNotFoundException noApp) {
                final String playStoreUri = getResources().getString(R.string.play_store_link_start_app);
                if (!TextUtils.isEmpty(playStoreUri)) {
                    try {
                        Intent aIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(playStoreUri));
                        aIntent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
                        startActivity(aIntent);
                    } catch (ActivityNotFoundException notFound) {
                        Log.e(this, noApp);
                    }
                }
            } catch (Throwable aThrowable) {
                aThrowable.printStackTrace();
            }
            return;

        } else if (pView == KlackViewEnum.profile) {

            // Without a session the login form is shown instead; close false keeps an open form
            // open. With a session the code falls through to the activity lookup below.
            if ( ! Session.getInstance().hasSession()) {
                onLoginToggle(false);
                return;
            }

        } else if (pView == KlackViewEnum.exit) {

            // Exit and genres are handled entirely here and never reach the activity lookup.
            startActivity(ExitActivity.createIntent(this));
            return;

        } else if (pView == KlackViewEnum.genres) {

            onToggleGenres(null);
            return;

        } else if (pView == KlackViewEnum.alarm) {

            hideFloating();

            // Toggles alarms. When on, they are switched off and watch items refreshed. When off,
            // the remember type chooser in the details pane opens or closes instead; enabling
            // happens later in onBroadcastRememberSelected.
            final boolean aAlarmEnabled = WatchItemManager.isAlarmEnabled(this);

            // alarm enabled: disable it
            if(aAlarmEnabled) {
                WatchItemManager.setAlarmEnabled(this, !aAlarmEnabled);
                WatchItemManager.refreshWatchItems(Session.getInstance());
            } else {
                // Stores the default remember type as a side effect when none is saved yet.
                final String lastKey = getCurrentRememberTypeAsString(false);
                View aRemember = findViewById(R.id.broadcast_details_remember);
                if (aRemember != null) {
                    if (aRemember.getVisibility() == View.GONE) {
                        // preselect the currently chosen remember type
                        final String name = Integer.toString(RememberType.valueByText(lastKey).ordinal());
                        // Each chooser entry's tag holds a RememberType ordinal as text; only the
                        // entry matching the stored type is selected. Example: a stored type with
                        // ordinal 2 selects the entry tagged "2".
                        for (TextView aRememberTime : ViewUtil.findViewsByClass(aRemember, TextView.class)) {
                            aRememberTime.setSelected(name.equals(aRememberTime.getTag()));
                        }

                        aRemember.setVisibility(View.VISIBLE);

                        // After the chooser's first layout the listener removes itself and asks
                        // the parents to scroll its bounds on screen. addOnLayoutChangeListener
                        // needs API 11, so older devices skip the scrolling.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            aRemember.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                                @Override
                                public void onLayoutChange(View pSender, int pLeft, int pTop, int pRight, int pBottom, int pOldLeft, int pOldTop, int pOldRight, int pOldBottom) {
                                    pSender.removeOnLayoutChangeListener(this);
                                    pSender.requestRectangleOnScreen(new Rect(pLeft, pTop, pRight, pBottom));
                                }
                            });
                        }
                    } else {
                        aRemember.setVisibility(View.GONE);
                    }
                }
            }

            // The refresh updates the alarm indicator in the navigation to the new state.
            doRefresh();

            return;

        } else if (pView == KlackViewEnum.impressum) {

            hideFloating();

            oewaContentPage("Service/Unternehmenskommunikation/Unternehmenskommunikation/tele.at", "Impressum");
            // Static pages open in the in-app browser with the URL from resources passed through
            // formatDevUrl; the view is not selected in the navigation.
            InAppBrowserActivity.startActivity(this, AbstractApplication.formatDevUrl(this, getString(R.string.url_impressum)), false);
            return;

        } else if (pView == KlackViewEnum.privacy) {

            hideFloating();

            // AGB
            oewaContentPage("Service/Unternehmenskommunikation/Unternehmenskommunikation/tele.at", "AGB");
            InAppBrowserActivity.startActivity(this, AbstractApplication.formatDevUrl(this, getString(R.string.url_agb)), false);
            return;
        } else if (pView == KlackViewEnum.privacy_ng) {
            hideFloating();
            oewaContentPage("Service/Unternehmenskommunikation/Unternehmenskommunikation/tele.at", "Datenschutz");
            InAppBrowserActivity.startActivity(this, AbstractApplication.formatDevUrl(this, getString(R.string.user_agent_uri_privacy)), false);
            return;
        } else if (pView == KlackViewEnum.faq) {

            hideFloating();
            InAppBrowserActivity.startActivity(this, AbstractApplication.formatDevUrl(this, getString(R.string.url_faq)), false);
            return;
        } else if (pView == KlackViewEnum.contact) {
            // Opens a mail app with a subject carrying the app version. Without a mail app a toast
            // explains the failure. Floating panels are hidden in both cases.
            try {
                Intent aIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("mailto:info@app.example?subject=Example%20Android%20Tablet%20App%20(" +
                                AbstractApplication.getAppVersion(AbstractKlackActivityTablet.this) + ")"));
                aIntent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
                startActivity(aIntent);
            } catch (ActivityNotFoundException e) {
                Log.e(this, e);
                Toast.makeText(this, "Es konnte keine passende App für den E-Mailversand gefunden.", Toast.LENGTH_SHORT).show();
            }
            hideFloating();
            return;
        } else if (pView == KlackViewEnum.sender) {

            hideFloating();

            // hide channels if already in channel list
            View aFrame = getMoreFrameContent();
            // Acts as a toggle: when the channel list is already the visible content, the more
            // frame is hidden instead.
            if (aFrame != null) {
                if (aFrame.getId() == R.id.listing_channels) {
                    hideMoreFrame(null);
                    return;
                }
            }

            // Show Channel List
            aFrame = getMoreFrame();
            if (aFrame != null) {
                // The channel list is inflated only on first use. With a search field the default
                // main channel adapter is wrapped in a filter adapter, or set into the existing
                // one; without a search field the plain adapter is used.
                aFrame = inflateMoreFrameContent(R.id.listing_channels, R.layout.subframe_channels);
                if (aFrame != null) {

                    ChannelGroupChannelAdapter aAdapter;

                    final AdapterView aListView = ViewUtil.findViewByClass(aFrame, AdapterView.class);
                    final EditText aInputView = ViewUtil.findViewByClass(aFrame, EditText.class);
                    if (aListView != null) {
                        aAdapter = Session.getInstance().getDefaultMainChannelGroupChannelAdapter();
                        if (aInputView != null) {
                            if (aListView.getAdapter() instanceof FilteredChannelGroupChannelAdapter) {
                                ((FilteredChannelGroupChannelAdapter) aListView.getAdapter()).setAdapter(aAdapter);
                            } else {
                                aListView.setAdapter(new FilteredChannelGroupChannelAdapter(aAdapter));
                            }
                        } else {
                            aListView.setAdapter(aAdapter);
                        }
                    }

                    setNavigationItemSelected(KlackViewEnum.sender, true, false);
                    showMoreFrameContent(aFrame);

                    // track
                    trackPageView("Sender");

                    // If the more frame or the list cannot be created, execution falls through to
                    // the activity lookup below.
                    hideNavigation();
                    return;
                }
            }

        } else if (pView == KlackViewEnum.mychannels) {

            hideFloating();

            // start "Meine Sender" activity
            startActivity(SettingsActivityTablet.createMyChannelsIntent(this));

            return;
        }

        // check if we must redirect between TV-Planner and On Demand watch list
        if (pView == KlackViewEnum.tvplaner && ! pForce) {
            // Unless forced, the TV planner is replaced by the on-demand watch list when the app
            // starts in the on-demand area.
            final Application aApplication = (Application) getApplication();
            if (aApplication.getStartupActivity() == Application.StartupActivity.ONDEMAND) {
                pView = KlackViewEnum.ondemandwatchlist;
            }
        }

        // Maps the view ordinal to its tablet activity class. No class, or the class of this
        // activity, does nothing; only Activity subclasses are started, with the extras copied by
        // createIntent.
        final Class aClass = ActivityDistributor.getDACByViewOrdinal(pView.ordinal(), ActivityDistributor.DeviceType.TYPE_TABLET);
        if (aClass == null) {
            return;
        }

        // check if switching to current activity class
        if (getClass() == aClass) {
            return;
        }

        if (Activity.class.isAssignableFrom(aClass)) {
            hideFloating();

            startActivity(createIntent(this, aClass.asSubclass(Activity.class)));
        }
    }

    /**
     * Builds an explicit Intent limited to this package. It copies the time, timeHint, channel,
     * channelgroup and genre extras from the calling activity's Intent when present, so the next
     * screen keeps the selection, and adds the current view's ordinal as klackview. Times are read
     * as int and ids as short; a missing extra is skipped, not written as -1.
     */
    static Intent createIntent(Context pContext, Class<? extends Activity> pClass) {
        final Intent aIntent = new Intent(pContext, pClass);

        aIntent.setPackage(pContext.getPackageName());

        // transfer parameter from intent of pContext (if it's an Activity) to aIntent...
        if (pContext instanceof Activity) {
            final Intent aContextIntent = ((Activity) pContext).getIntent();
            if (aContextIntent != null) {
                if (aContextIntent.hasExtra("time")) {
                    aIntent.putExtra("time", aContextIntent.getIntExtra("time", -1));
                }
                if (aContextIntent.hasExtra("timeHint")) {
                    aIntent.putExtra("timeHint", aContextIntent.getIntExtra("timeHint", -1));
                }
                if (aContextIntent.hasExtra("channel")) {
                    aIntent.putExtra("channel", aContextIntent.getShortExtra("channel", (short) -1));
                }
                if (aContextIntent.hasExtra("channelgroup")) {
                    aIntent.putExtra("channelgroup", aContextIntent.getShortExtra("channelgroup", (short) -1));
                }
                if (aContextIntent.hasExtra("genre")) {
                    aIntent.putExtra("genre", aContextIntent.getShortExtra("genre", (short) -1));
                }
            }
        }

        if (pContext instanceof AbstractKlackActivity) {
            final KlackViewEnum aCurrentView = ((AbstractKlackActivity) pContext).getCurrentKlackView();
            if (aCurrentView != null) {
                aIntent.putExtra("klackview", aCurrentView.ordinal());
            }
        }

        return aIntent;
    }

    @Override
    protected void rearrange(Configuration pNewConfig) {
        super.rearrange(pNewConfig);

        // Children are moved between the portrait and landscape containers, so inflated content
        // and the details header and tabs survive an orientation change without being rebuilt.
        // Other orientation values leave them in place.
        switch (pNewConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                // move MoreFrame content from Landscape to Portrait
                moveChildren(R.id.frame_more_landscape, R.id.frame_more_portrait);
                moveChildren(R.id.broadcast_details_header_landscape, R.id.broadcast_details_header_portrait);
                moveChildren(R.id.broadcast_details_tabs_landscape, R.id.broadcast_details_tabs_portrait);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                // move MoreFrame content from Portrait to Landscape
                moveChildren(R.id.frame_more_portrait, R.id.frame_more_landscape);
                moveChildren(R.id.broadcast_details_header_portrait, R.id.broadcast_details_header_landscape);
                moveChildren(R.id.broadcast_details_tabs_portrait, R.id.broadcast_details_tabs_landscape);
                break;
        }
    }

    /**
     * get frame to show detail views e.g. broadcast details.
     * Might be different by device size.
     *
     * @return MoreFrame
     */
    View getMoreFrame() {
        // A layout with a single frame_more uses it in every orientation. Otherwise big displays
        // always use the landscape container and other devices choose by the current orientation.
        View aMoreFrame = findViewById(R.id.frame_more);

        if (aMoreFrame == null) {
            if (getResources().getBoolean(R.bool.isBigDisplay)) {
                aMoreFrame = findViewById(R.id.frame_more_landscape);
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                aMoreFrame = findViewById(R.id.frame_more_landscape);
            } else {
                aMoreFrame = findViewById(R.id.frame_more_portrait);
            }
        }

        return aMoreFrame;
    }

    /**
     * get currently shown view (detail view, login, impressum etc...)
     *
     * @return the visible view in MoreFrame only.
     */
    View getMoreFrameContent() {
        // Returns the first visible non-stub child of frame_more_content, whatever the frame's own
        // visibility. hideMoreFrame also hides the content, so afterwards this returns null.
        View aContent = getMoreFrame();

        if (aContent != null) {
            aContent = aContent.findViewById(R.id.frame_more_content);
            if (aContent != null) {
                int aCount;

                // The cast requires frame_more_content to be a ViewGroup.
                ViewGroup aParent = (ViewGroup) aContent;
                aCount = aParent.getChildCount();
                // check all containing views for showing
                for (int i=0; i < aCount; i++) {
                    aContent = aParent.getChildAt(i);
                    if (! (aContent instanceof ViewStub) && aContent.getVisibility() == View.VISIBLE) {
                        return aContent;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Looks up existing content only; with layout -1 nothing is inflated, and null means the
     * content has not been created yet.
     */
    View inflateMoreFrameContent(int pViewId) {
        return inflateMoreFrameContent(pViewId, -1);
    }

    /**
     * Returns the existing child with pViewId, or inflates pLayoutId into frame_more_content on
     * first use. The inflated root is taken as the last child and given pViewId, so later lookups
     * find it whatever id the layout had. rearrange then moves it to the right orientation
     * container and onMoreFrameContentInflated initialises it once. Visibility is left to
     * showMoreFrameContent.
     */
    View inflateMoreFrameContent(int pViewId, int pLayoutId) {
        View aContent = getMoreFrame();

        if (aContent != null) {
            aContent = aContent.findViewById(R.id.frame_more_content);
            if (aContent != null) {
                View aNewContent;

                aNewContent = findViewByIdInflated(aContent, pViewId);
                if (aNewContent == null && pLayoutId != -1) {
                    final Context aContext = aContent.getContext();
                    final ViewGroup aParent = (ViewGroup) aContent;
                    View.inflate(aContext, pLayoutId, aParent);
                    aNewContent = aParent.getChildAt(aParent.getChildCount() - 1);
                    aNewContent.setId(pViewId);

                    rearrange(getResources().getConfiguration());

                    // initialize with current state
                    onMoreFrameContentInflated(aNewContent);
                }
                return aNewContent;
            }
        }

        return null;
    }

    /**
     * is called once when new pView is inflated.
     *
     * @param pView new inflated view
     */
    void onMoreFrameContentInflated(View pView) {
        // Runs once per inflated content. The login form is prefilled from the Session; details
        // get a player handler stored in the view's tag under tag_jw_player_handler, where
        // onShowDetails, onKeyDown and the pause and resume helpers look for it.
        final int aViewId = pView.getId();

        if (aViewId == R.id.subframe_login) {
            ((TextView) pView.findViewById(R.id.myklackLoginUsername)).setText(Helper.selectNotNull(Session.getInstance().getUsername(), ""));

            CharSequence aPassword =  Helper.selectNotNull(Session.getInstance().getPassword(), "");
            // A stored password never reaches the field; a placeholder is shown and
            // aHasOldPassword set, so onLoginSubmit sends the stored password while the user name
            // stays unchanged.
            if (aPassword.length() > 0) {
                final TextView aPasswordView = (TextView) pView.findViewById(R.id.myklackLoginPassword);

                aPasswordView.setText("0123456789"); // placeholder for the stored password

                aPasswordView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    private TextWatcher aTextWatcher;

                    // On focus the placeholder is cleared and a watcher added. The first typed
                    // change removes the watcher and this listener and clears aHasOldPassword, so
                    // the typed text is used from then on. Losing focus without typing restores
                    // the placeholder and keeps the stored password in use.
                    @Override
                    public void onFocusChange(View pSource, boolean pHasFocus) {
                        if (!pHasFocus) {
                            if (aTextWatcher != null) {
                                ((TextView)pSource).removeTextChangedListener(aTextWatcher);
                            }
                            if (aHasOldPassword) {
                                ((TextView)pSource).setText("0123456789"); // placeholder for the stored password
                            }
                        } else if (aHasOldPassword) {
                            final TextView aTextView = ((TextView)pSource);

                            aTextView.setText("");

                            if (aTextWatcher == null) {
                                // The watcher is created once and reused when the same field gains
                                // focus again.
                                aTextWatcher = new TextWatcherAdapter() {
                                    @Override
                                    public void beforeTextChanged(CharSequence pCharSequence, int pI, int pI1, int pI2) {
                                        aTextView.removeTextChangedListener(this);
                                        aTextView.setOnFocusChangeListener(null);
                                        aHasOldPassword = false;
                                    }
                                };
                            }
                            aTextView.addTextChangedListener(aTextWatcher);
                        }
                    }
                });

                aHasOldPassword = true;
            }
        } else if (aViewId == R.id.broadcast_details) {
            // load embedded videoplayer
            final JWPlayerConfigurationAssistance.MyJWPlayerHandler aPlayerHandler = (JWPlayerConfigurationAssistance.MyJWPlayerHandler) pView.getTag(R.id.tag_jw_player_handler);

            // Skipped when the details view already carries a handler, so it never gets a second
            // one.
            if (aPlayerHandler == null) {
                final ViewGroup aVideoContainer = (ViewGroup) pView.findViewById(R.id.container_video);
                if (aVideoContainer != null) {
                    final JWPlayerView aPlayerView = (JWPlayerView) aVideoContainer.findViewById(R.id.playerView);

                    if (aPlayerView != null) {
                        // The handler also serves as the player's fullscreen handler; onKeyDown
                        // asks it whether fullscreen is active.
                        final JWPlayerConfigurationAssistance.MyJWPlayerHandler aPlayerHandlerNew = JWPlayerConfigurationAssistance.getHandlerInstance(AbstractKlackActivityTablet.this, aPlayerView, "TV-Programm");

                        pView.setTag(R.id.tag_jw_player_handler, aPlayerHandlerNew);
                        aPlayerView.setFullscreenHandler(aPlayerHandlerNew);
                    }
                }
            }
        }
    }

    /**
     * shows pView as the only visible content of the more frame.
     * @param pView new shown content
     * @return true if the more frame exists
     */
    boolean showMoreFrameContent(View pView) {
        // Every other visible non-stub child is told through onMoreFrameContentHidden and set
        // GONE. pView is added when it is not a child yet, and onMoreFrameContentShown runs only
        // when pView was not visible before. The glass panel and the frame are shown last. Returns
        // false when the frame or its content container is missing.
        int aCount;

        final View aMoreFrame = getMoreFrame();
        if (aMoreFrame != null) {

            View aContent = aMoreFrame.findViewById(R.id.frame_more_content);
            if (aContent != null) {

                // hide all containing views
                final ViewGroup aParent = (ViewGroup) aContent;
                aCount = aParent.getChildCount();
                for (int i=0; i < aCount; i++) {
                    aContent = aParent.getChildAt(i);
                    // Children that are already GONE are skipped, so their hidden callback does
                    // not run twice.
                    if (aContent != pView && ! (aContent instanceof ViewStub) && aContent.getVisibility() != View.GONE) {
                        onMoreFrameContentHidden(aContent);
                        aContent.setVisibility(View.GONE);
                    }
                }

                // assure to be in layout
                if (aParent.indexOfChild(pView) == -1) {
                    aParent.addView(pView);
                }

                // show or initialize current view
                if (pView.getVisibility() != View.VISIBLE) {
                    pView.setVisibility(View.VISIBLE);
                    onMoreFrameContentShown(pView);
                }

                // set glas panel and show "more" frame at last.
                aContent = findViewById(R.id.frame_more_extra);
                if (aContent != null) {
                    aContent.setVisibility(View.VISIBLE);
                }
                aMoreFrame.setVisibility(View.VISIBLE);
                hideNavigation();
                return true;
            }
        }
        return false;
    }

    /**
     * Returns at once when the frame is already hidden. The content is looked up after hiding the
     * frame, which still works because getMoreFrameContent checks the children. Details content
     * also has its ads cleared and its video paused.
     */
    public void hideMoreFrame(View aSender) {
        View aFrame = getMoreFrame();
        if (aFrame != null) {
            // check if frame's shown at all
            if (aFrame.getVisibility() == View.GONE) {
                return;
            }

            // hide frame
            aFrame.setVisibility(View.GONE);

            // hide content
            aFrame = getMoreFrameContent();
            if (aFrame != null) {
                if (aFrame.getId() == R.id.broadcast_details) {
                    clearDetailAds();
                    onPauseDetailVideo();
                }

                if (aFrame.getVisibility() != View.GONE) {
                    onMoreFrameContentHidden(aFrame);
                    aFrame.setVisibility(View.GONE);
                }
            }

            // hide glas panel at last
            aFrame = findViewById(R.id.frame_more_extra);
            if (aFrame != null) {
                aFrame.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing in layouts without a drawer layout.
     */
    protected void hideNavigation() {
        // close the drawer
        if (aDrawerLayout != null) {
            if(aDrawerLayout.isDrawerOpen(aDrawerNavigation)) {
                aDrawerLayout.closeDrawer(aDrawerNavigation);
            }
        }
    }

    /**
     * called when a content is shown (or inflated for the first time)
     *
     * @param pView currently show content
     */
    protected void onMoreFrameContentShown(View pView) {
        // Details resume their video when they become visible again.
        hideNavigation();
        if (pView.getId() == R.id.broadcast_details) {
            onResumeDetailVideo();
        }
    }

    /**
     * called when a content is hidden.
     *
     * @param pView content to hide
     */
    protected void onMoreFrameContentHidden(View pView) {
        // Deselects the navigation item belonging to the hidden content; for the channel list the
        // channel drawer is closed instead. The keyboard is hidden for any field inside the
        // content.
        final int aViewId = pView.getId();

        if (aViewId == R.id.moreview_imprint) {
            setNavigationItemSelected(KlackViewEnum.impressum, false, false);
        } else if (aViewId == R.id.moreview_privacy) {
            setNavigationItemSelected(KlackViewEnum.privacy, false, false);
        } else if (aViewId == R.id.webview_contact) {
            setNavigationItemSelected(KlackViewEnum.contact, false, false);
        } else if (aViewId == R.id.listing_channels) {
            hideChannelSelectDrawer();
        } else if (aViewId == R.id.subframe_login) {
            setNavigationItemSelected(KlackViewEnum.login, false, false);
        }

        SoftInputUtil.hideSoftKeyboardRecursive(pView);
    }

    //------------------------------------------------------------------------------------------------------------------------------------------

    public boolean onShowDetails(final BroadcastNG pBroadcast, final AbstractBroadcastViewTablet.BroadcastMarker pBroadcastMarker) {
        // Delegates with the broadcast as preloaded info and pRefresh false, so a broadcast
        // already shown takes the fast path.
        return onShowDetails(pBroadcast.id, pBroadcast.time, pBroadcast, false);
    }

    /**
     * Builds a page path from channel name, genre name, genre hint and title (or the id when the
     * title is empty), each followed by a slash except the last. Example: channel "A", genre
     * "Film", hint "krimi", title "X" give "/Details/A/Film/krimi/X". After a failure while
     * building, the part appended so far is still tracked.
     */
    private void trackOnDemandDetailView(final BroadcastNG pBroadcast) {
        if (pBroadcast != null) {
            final String aTrackerBaseEvent = "/Details/";
            final StringBuilder aBuilder = new StringBuilder();
            final String oewaName = "Service/ProgrammeUndLokalfuehrer/TVProgramme/tele.at";
            aBuilder.append(aTrackerBaseEvent);
            try {
                final long aTrackerId = pBroadcast.id;
                final String aTrackerTitle = pBroadcast.title;
                final Channel aTrackChannel = Session.getChannelById(pBroadcast.channelId);

                final String aTrackGenId = Helper.selectNotEmpty(pBroadcast.genre);

                final String aGenreName = Session.getInstance().getGenreMultiSelectableAdapter().getGenreName(pBroadcast);

                if (aTrackChannel != null) {
                    aBuilder.append(aTrackChannel.getName());
                    aBuilder.append('/');
                }
                if (null != aGenreName && ! aGenreName.isEmpty()) {
                    aBuilder.append(aGenreName);
                    aBuilder.append('/');
                }
                if (null != aTrackGenId && ! aTrackGenId.isEmpty()) {
                    aBuilder.append(aTrackGenId);
                    aBuilder.append('/');
                }
                if (null != aTrackerTitle && ! aTrackerTitle.isEmpty()) {
                    aBuilder.append(aTrackerTitle);
                } else {
                    aBuilder.append(aTrackerId);
                }
            } catch (Throwable e) {
                Log.e(this, e);
            }
            final String gaTrackingEvent = aBuilder.toString();
            trackPageView(gaTrackingEvent);
            oewaContentPage(oewaName, gaTrackingEvent);
        }

    }

    /**
     * Renders broadcast details into the more frame. A new id resets the expand flags, pauses
     * video and clears ads. Without refresh, a view already tagged with this id is only shown
     * again with its ad and remember toggle updated. Otherwise a full-detail request is made or
     * reused when pInfo is null or has flag bit 0x4000 set, and every section is filled from
     * pInfo. Returns false only when the details view cannot be created.
     */
    @SuppressLint("CutPasteId")
    protected boolean onShowDetails(long pBroadcastId, int pDate, BroadcastNG pInfo, boolean pRefresh) {
        final View aView = inflateMoreFrameContent(R.id.broadcast_details, R.layout.subframe_details);
        if (aView != null) {
            final JWPlayerConfigurationAssistance.MyJWPlayerHandler aPlayerHandler = (JWPlayerConfigurationAssistance.MyJWPlayerHandler) aView.getTag(R.id.tag_jw_player_handler);

            // check if previously shown last time
            if (pBroadcastId != aLastShownDetail) {
                // Keeping aLastShownDetail across re-renders of the same broadcast, such as
                // expander clicks and data updates, preserves the expanded lists.
                aShowFullMoreEpisodes = false;
                aShowFullRebroadcasts = false;
                aLastShownDetail = pBroadcastId;

                if (aPlayerHandler != null) {
                    aPlayerHandler.pauseVideoView();
                }
                final View aDescriptionView = aView.findViewById(R.id.broadcast_details_description);
                if (aDescriptionView != null && aDescriptionView instanceof OutfadingTextView) {
                    ((OutfadingTextView) aDescriptionView).setFadeOutState(true);
                }
                clearDetailAds();

                onPauseDetailVideo();
            }

            // Fast path: the view's tag already holds this broadcast, so the pane is only shown;
            // any refresh always rebuilds everything.
            if (!pRefresh && aView.getTag() != null && ((BroadcastNG)aView.getTag()).id == pBroadcastId) {
                showMoreFrameContent(aView);

                final String aGenreColorId = Helper.selectNotEmpty(((BroadcastNG) aView.getTag()).genre);

                final String aGenreName = Session.getInstance().getGenreMultiSelectableAdapter().getGenreName((BroadcastNG) aView.getTag());

                String aGenreColorIdLowerCase;

                // Null or empty values pass on unchanged; only non-empty values are lower-cased.
                if (aGenreColorId == null || aGenreColorId.isEmpty()) {
                    aGenreColorIdLowerCase = aGenreColorId;
                } else {
                    aGenreColorIdLowerCase = aGenreColorId.toLowerCase();
                }

                String aGenreNameLowerCase;

                if (aGenreName == null || aGenreName.isEmpty()) {
                    aGenreNameLowerCase = aGenreName;
                } else {
                    aGenreNameLowerCase = aGenreName.toLowerCase();
                }

                getPageAdView(aView, aGenreNameLowerCase, aGenreColorIdLowerCase);

                // update the remember button in case the details are already shown
                final View aRememberToggle = aView.findViewById(R.id.broadcast_details_toggle_remember);
                if (aRememberToggle != null) {
                    final int aStart = ((BroadcastNG) aView.getTag()).time;

                    // Start times are seconds. The calendar drops seconds and milliseconds, so
                    // "upcoming" means starting after the current minute. Example: at 20:14:30 a
                    // start at 20:14:00 is not upcoming, one at 20:15:00 is.
                    final Calendar aCalendar = Calendar.getInstance();
                    aCalendar.clear(Calendar.MILLISECOND);
                    aCalendar.clear(Calendar.SECOND);

                    final boolean aUpcoming = aStart > (int) (aCalendar.getTimeInMillis() / 1000L);

                    // A broadcast already on the watch list keeps the toggle enabled so it can be
                    // removed, even after its start; others can only be added while upcoming.
                    if (Session.getInstance().isUserItemWatchingById(pBroadcastId)) {
                        aRememberToggle.setEnabled(true);
                        aRememberToggle.setSelected(true);
                    } else {
                        aRememberToggle.setEnabled(aUpcoming);
                        aRememberToggle.setSelected(false);
                    }
                }

                return true;
            }

            boolean aInitializing = false;

            // request full details if needed
            if (!pRefresh && (pInfo == null || (pInfo.flags & 0x4000) != 0)) {
                // Full details are requested only on a first render; refreshes come from the
                // request's own listener or from local toggles and must not start another request.
                final BroadcastFactoryNG aFactory = BroadcastFactoryNG.getInstance(this);

                // A request for another broadcast or type is removed from the factory and
                // forgotten before a new one is made.
                if (aDetailData != null && (aDetailData.type != BroadcastDataNG.TYPE_BROADCAST_DETAIL || aDetailData.broadcastId != pBroadcastId)) {
                    aFactory.remove(aDetailData);
                    aDetailData = null;
                }

                // A matching request supplies the broadcast known so far, which can be null while
                // it is still loading.
                if (aDetailData != null) {
                    pInfo = aDetailData.broadcast;

                    if (aDetailData.done == 0) {
                        aFactory.enqueue(aDetailData);
                        // done needs to be queried again because the data might have been delivered already
                        aInitializing = aDetailData.done == 0;
                    }
                } else {
                    // A new request is built from the preloaded info when present, otherwise from
                    // id and date, and its listener re-renders the pane. If enqueue completes it
                    // at once, its broadcast replaces pInfo.
                    if (pInfo != null) {
                        aDetailData = BroadcastDataNG.obtainFullDetails(pInfo);
                    } else {
                        aDetailData = BroadcastDataNG.obtainFullDetails(pBroadcastId, pDate);
                    }
                    aDetailData.addListener(aDetailDataListener);
                    aFactory.enqueue(aDetailData);
                    if (aDetailData.done == 0) {
                        aInitializing = true;
                    } else {
                        pInfo = aDetailData.broadcast;
                    }
                }
            }

            // Every render without a pending request is tracked, including refreshes; a loading
            // render is tracked later by the listener's re-render.
            if (!aInitializing) {
                trackOnDemandDetailView(pInfo);
            }

            // The tag is set even to null, so the fast path cannot match while data is missing.
            // The pane is then left hidden until a re-render with a broadcast shows it.
            aView.setTag(pInfo);

            if (pInfo == null) {
                return true;
            }

            // The details view is reused for every broadcast, so each section below sets its shown
            // and its hidden state instead of relying on layout defaults.
            TextView aTextView;
            View aChildView;
            final String aGenreHint = Helper.selectNotEmpty(pInfo.genre);
            final String aGenreName = Session.getInstance().getGenreMultiSelectableAdapter().getGenreName(pInfo);

            getPageAdView(aView, aGenreName, aGenreHint);
            // setup content
            aTextView = (TextView) aView.findViewById(R.id.broadcast_details_title);
            if (aTextView != null) {
                aTextView.setText(Helper.selectNotNull(pInfo.title, ""));
            }
            aTextView = (TextView) aView.findViewById(R.id.broadcast_details_subtitle);
            if (aTextView != null) {
                final CharSequence aSubTitle = Helper.selectNotNull(pInfo.subTitle, "");

                // An empty subtitle hides its row.
                if (aSubTitle != null && aSubTitle.length() > 0) {
                    aTextView.setText(aSubTitle);
                    aTextView.setVisibility(View.VISIBLE);
                } else {
                    aTextView.setVisibility(View.GONE);
                }
            }
            aTextView = (TextView) aView.findViewById(R.id.broadcast_details_time_start_end);
            if(aTextView != null) {
                // When the end is not after the start, only the start time is shown.
                if(pInfo.time < pInfo.timeEnd) {
                    aTextView.setText(pInfo.getNormalizedTimeString() + " bis " + pInfo.getNormalizedTimeEndString() + " Uhr");
                } else {
                    aTextView.setText(pInfo.getNormalizedTimeString());
                }
            }
            aTextView = (TextView) aView.findViewById(R.id.broadcast_details_claim);
            if(aTextView != null) {
                // The claim line is cleared when there is no extra, because the view still holds
                // the previous broadcast's text.
                if (pInfo.hasExtra()) {
                    aTextView.setText(pInfo.getExtra());
                } else {
                    aTextView.setText("");
                }
            }
            final ScaleFitImageView aImageView = (ScaleFitImageView) aView.findViewById(R.id.broadcast_details_channel_image);
            if (aImageView != null) {
                final Channel channel = Session.getChannelById(pInfo.channelId);
                aImageView.setImageDrawable(channel != null ? channel.getDrawable(AbstractKlackActivityTablet.this): null);
            }
            aTextView = (TextView) aView.findViewById(R.id.broadcast_details_time_date);
            if (aTextView != null) {
                aTextView.setText(pInfo.getNormalizedDateYearString());
            }

            // The image adapter and its listeners are created once per details view; later renders
            // only pass the new broadcast to setBroadcast. The counter "n von m" appears only for
            // more than one image. Example: the third of five images reads "3 von 5".
            aChildView = aView.findViewById(R.id.broadcast_details_gallery);
            final View aGalleryProgressView = aView.findViewById(R.id.broadcast_details_gallery_page);
            if (aChildView != null) {
                final AdapterView aAdapterView = ViewUtil.findViewByClass(aChildView, AdapterView.class);
                if (aAdapterView != null) {
                    BroadcastImageAdapterTablet aImageAdapter;

                    aImageAdapter = (BroadcastImageAdapterTablet) aAdapterView.getAdapter();
                    if (aImageAdapter == null) {
                        aImageAdapter = new BroadcastImageAdapterTablet ();
                        // adopt adapter to AdapterView
                        if (aGalleryProgressView != null) {
                            final TextView aTextProgress = ViewUtil.findViewByClass(aGalleryProgressView, TextView.class);
                            final BroadcastImageAdapterTablet aGalleryAdapter = aImageAdapter;
                            // After a data change the counter uses the pager's selected position;
                            // a negative position or a single image hides it.
                            final DataSetObserver aDataSetObserver = new DataSetObserver() {
                                @Override
                                public void onChanged() {
                                    final int count = aGalleryAdapter.getCount();
                                    final int pos = aAdapterView.getSelectedItemPosition();
                                    if (count > 1 && pos >= 0) {
                                        aTextProgress.setText((pos + 1) + " von " + count);
                                        aGalleryProgressView.setVisibility(View.VISIBLE);
                                    } else {
                                        aGalleryProgressView.setVisibility(View.GONE);
                                    }
                                }
                            };

                            aImageAdapter.registerDataSetObserver(aDataSetObserver);

                            // Selection changes rewrite the counter from the new position, and no
                            // selection hides it.
                            final AdapterView.OnItemSelectedListener aItemSelectedListener = new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> pParentView, View pSelectedItemView, int pPos, long pId) {
                                    if (pParentView.getCount() > 1) {
                                        aTextProgress.setText((pPos + 1) + " von " + pParentView.getCount());
                                        aGalleryProgressView.setVisibility(View.VISIBLE);
                                    } else {
                                        aGalleryProgressView.setVisibility(View.GONE);
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> pParentView) {
                                    aGalleryProgressView.setVisibility(View.GONE);
                                }
                            };

                            aAdapterView.setOnItemSelectedListener(aItemSelectedListener);
                        }

                        aImageAdapter.setBroadcast(this, pInfo, aInitializing);

                        // For a ViewPager the counter view must contain at least two ImageViews,
                        // which become the previous and next buttons; tapping a picture pages
                        // forward.
                        if (aAdapterView instanceof ViewPager) {
                            // first image is "previous", second is "next"
                            final Iterator aControls = ViewUtil.findViewsByClass(aGalleryProgressView, ImageView.class).iterator();
                            final AdapterView aPagerView = aAdapterView;

                            ((ImageView) aControls.next()).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View pSender) {
                                    ((ViewPager) aPagerView).doPagingPrevious();
                                }
                            });
                            ((ImageView) aControls.next()).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View pSender) {
                                    ((ViewPager) aPagerView).doPagingNext();
                                }
                            });

                            aAdapterView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> pParentView, View pSelectedItemView, int pPos, long pId) {
                                    ((ViewPager) pParentView).doPagingNext();
                                }
                            });

                            // consume clicks on the page indicator
                            aGalleryProgressView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View pView) {
                                }
                            });
                        }
                        // The adapter is attached after its broadcast has been set.
                        aAdapterView.setAdapter(aImageAdapter);
                    } else {
                        aImageAdapter.setBroadcast(this, pInfo, aInitializing);
                    }
                }
            } else if (aGalleryProgressView != null) {
                aGalleryProgressView.setVisibility(View.GONE);
            }

            // Each rating is shown through the drawable level of its image; the table is hidden
            // when all four values are zero or below.
            final TableLayout aTableLayout =(TableLayout) aView.findViewById(R.id.detail_rating_table);

            if (aTableLayout != null) {

                // hide the rating table if there's no rating at all
                final boolean aHasRatingValue = (pInfo.aRatingLevel > 0 || pInfo.aRatingFun > 0 || pInfo.aRatingAction > 0 || pInfo.aRatingThrill > 0);

                if (!aHasRatingValue) {
                    if (aTableLayout.getVisibility() != View.GONE) {
                        aTableLayout.setVisibility(View.GONE);
                    }
                } else {
                    final ImageView aRatingLevel = (ImageView) aTableLayout.findViewById(R.id.image_rating_level);
                    final ImageView aRatingFun = (ImageView) aTableLayout.findViewById(R.id.image_rating_fun);
                    final ImageView aRatingThrill = (ImageView) aTableLayout.findViewById(R.id.image_rating_thrill);
                    final ImageView aRatingAction = (ImageView) aTableLayout.findViewById(R.id.image_rating_action);
                    if (aRatingLevel != null) {
                        aRatingLevel.setImageLevel(pInfo.aRatingLevel);
                    }
                    if (aRatingFun != null) {
                        aRatingFun.setImageLevel(pInfo.aRatingFun);
                    }
                    if (aRatingThrill != null) {
                        aRatingThrill.setImageLevel(pInfo.aRatingThrill);
                    }
                    if (aRatingAction != null) {
                        aRatingAction.setImageLevel(pInfo.aRatingAction);
                    }

                    if(aTableLayout.getVisibility() != View.VISIBLE) {
                        aTableLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            // offer types handling
            final ViewGroup aOfferTypesContainer = (ViewGroup) aView.findViewById(R.id.container_offer_types);
            // Reuses child views by position: one OnDemandDetailOfferTypeView per available type
            // in the order stream, rent, buy, creating missing ones and removing surplus ones at
            // the end. Example: three old children and only rent and buy now give rent in child 0,
            // buy in child 1, and child 2 removed.
            if (aOfferTypesContainer != null) {
                if (pInfo.hasAnyVodOffers()) {
                    final int aExistingViewCount = aOfferTypesContainer.getChildCount();
                    int aContainerChildCount = -1;

                    if (pInfo.hasVodOffersForType("stream")) {
                        aContainerChildCount++;
                        final OnDemandDetailOfferTypeView aOfferTypeView;
                        if (aExistingViewCount>0) {
                            aOfferTypeView = (OnDemandDetailOfferTypeView) aOfferTypesContainer.getChildAt(0);
                        } else {
                            aOfferTypeView = new OnDemandDetailOfferTypeView(AbstractKlackActivityTablet.this);
                            aOfferTypesContainer.addView(aOfferTypeView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        }
                        aOfferTypeView.setOnOfferItemClickListener(aOfferItemClickListener);
                        aOfferTypeView.setData(pInfo.stream, "stream");
                    }
                    if (pInfo.hasVodOffersForType("rent")) {
                        aContainerChildCount++;
                        final OnDemandDetailOfferTypeView aOfferTypeView;
                        if (aExistingViewCount>aContainerChildCount) {
                            aOfferTypeView = (OnDemandDetailOfferTypeView) aOfferTypesContainer.getChildAt(aContainerChildCount);
                        } else {
                            aOfferTypeView = new OnDemandDetailOfferTypeView(AbstractKlackActivityTablet.this);
                            aOfferTypesContainer.addView(aOfferTypeView, aContainerChildCount, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        }
                        aOfferTypeView.setOnOfferItemClickListener(aOfferItemClickListener);
                        aOfferTypeView.setData(pInfo.rent, "rent");
                    }
                    if (pInfo.hasVodOffersForType("buy")) {
                        aContainerChildCount++;
                        final OnDemandDetailOfferTypeView aOfferTypeView;
                        if (aExistingViewCount>aContainerChildCount) {
                            aOfferTypeView = (OnDemandDetailOfferTypeView) aOfferTypesContainer.getChildAt(aContainerChildCount);
                        } else {
                            aOfferTypeView = new OnDemandDetailOfferTypeView(AbstractKlackActivityTablet.this);
                            aOfferTypesContainer.addView(aOfferTypeView, aContainerChildCount, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        }
                        aOfferTypeView.setOnOfferItemClickListener(aOfferItemClickListener);
                        aOfferTypeView.setData(pInfo.buy, "buy");
                    }

                    aContainerChildCount++;
                    if (aExistingViewCount>aContainerChildCount) {
                        aOfferTypesContainer.removeViewsInLayout(aContainerChildCount, aExistingViewCount-aContainerChildCount);
                    }

                    if (aContainerChildCount>0) {
                        aOfferTypesContainer.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Without any offers all children are dropped and the section hidden.
                    aOfferTypesContainer.removeAllViewsInLayout();
                    aOfferTypesContainer.setVisibility(View.GONE);
                }
            }

            aChildView = aView.findViewById(R.id.broadcast_details_description_progress);
            aTextView = (TextView) aView.findViewById(R.id.broadcast_details_description);

            if (aTextView != null) {
                // An empty description shows the progress view while full details are still
                // loading, and a fixed notice once loading is over.
                if (TextUtils.isEmpty(pInfo.description)) {
                    if (! aInitializing) {
                        aTextView.setText("Keine Beschreibung vorhanden");

                        aTextView.setVisibility(View.VISIBLE);
                        if (aChildView != null) {
                            aChildView.setVisibility(View.GONE);
                        }
                    } else {
                        aTextView.setVisibility(View.GONE);

                        if (aChildView != null) {
                            aChildView.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    aTextView.setText(pInfo.description);

                    aTextView.setVisibility(View.VISIBLE);
                    if (aChildView != null) {
                        aChildView.setVisibility(View.GONE);
                    }
                }
                // Tapping the text itself also toggles its fade-out.
                aTextView.setOnClickListener(aToggleFadeOutListener);
            } else if (aChildView != null) {
                aChildView.setVisibility(View.GONE);
            }

            aChildView = aView.findViewById(R.id.broadcast_details_description_toggle_show_more);
            if (aChildView != null) {
                aChildView.setOnClickListener(aToggleFadeOutListener);
                // With a hidden description the "show more" view is hidden too; otherwise it keeps
                // the state the toggle listener set.
                if (aTextView != null && aTextView.getVisibility() == View.GONE) {
                    aChildView.setVisibility(View.GONE);
                }
            }
            // Each set flag bit shows its fact view and counts toward aInfo; the facts container
            // shows only when at least one fact is visible. Example: flags 0x44 show the 16:9 and
            // stereo views and give aInfo 2.
            int aInfo = 0; // see if there's any info available, hide otherwise

            aChildView = aView.findViewById(R.id.broadcast_details_facts_is_16_9);
            if (aChildView != null) {
                if ((pInfo.flags & 0x40) != 0) {
                    aChildView.setVisibility(View.VISIBLE);
                    ++aInfo;
                } else {
                    aChildView.setVisibility(View.GONE);
                }
            }
            aChildView = aView.findViewById(R.id.broadcast_details_facts_is_new);
            if (aChildView != null) {
                if ((pInfo.flags & 0x200) != 0) {
                    aChildView.setVisibility(View.VISIBLE);
                    ++aInfo;
                } else {
                    aChildView.setVisibility(View.GONE);
                }
            }
            aChildView = aView.findViewById(R.id.broadcast_details_facts_is_tip);
            if (aChildView != null) {
                if ((pInfo.flags & 1) != 0) {
                    aChildView.setVisibility(View.VISIBLE);
                    ++aInfo;
                } else {
                    aChildView.setVisibility(View.GONE);
                }
            }

            aChildView = aView.findViewById(R.id.broadcast_details_facts_is_audio_comment);
            if (aChildView != null) {
                if ((pInfo.flags & 0x800) != 0) {
                    aChildView.setVisibility(View.VISIBLE);
                    ++aInfo;
                } else {
                    aChildView.setVisibility(View.GONE);
                }
            }
            aChildView = aView.findViewById(R.id.broadcast_details_facts_is_black_and_white);
            if (aChildView != null) {
                if ((pInfo.flags & 0x80) != 0) {
                    aChildView.setVisibility(View.VISIBLE);
                    ++aInfo;
                } else {
                    aChildView.setVisibility(View.GONE);
                }
            }
            aChildView = aView.findViewById(R.id.broadcast_details_facts_is_dolby);
            if (aChildView != null) {
                if ((pInfo.flags & 8) != 0) {
                    aChildView.setVisibility(View.VISIBLE);
                    ++aInfo;
                } else {
                    aChildView.setVisibility(View.GONE);
                }
            }
            aChildView = aView.findViewById(R.id.broadcast_details_facts_is_dual_channel);
            if (aChildView != null) {
                if ((pInfo.flags & 0x100) != 0) {
                    aChildView.setVisibility(View.VISIBLE);
                    ++aInfo;
                } else {
                    aChildView.setVisibility(View.GONE);
                }
            }
            aChildView = aView.findViewById(R.id.broadcast_details_facts_is_hd);
            if (aChildView != null) {
                if ((pInfo.flags & 0x400) != 0) {
                    aChildView.setVisibility(View.VISIBLE);
                    ++aInfo;
                } else {
                    aChildView.setVisibility(View.GONE);
                }
            }
            aChildView = aView.findViewById(R.id.broadcast_details_facts_is_live);
            if (aChildView != null) {
                if ((pInfo.flags & 0x20) != 0) {
                    aChildView.setVisibility(View.VISIBLE);
                    ++aInfo;
                } else {
                    aChildView.setVisibility(View.GONE);
                }
            }
            aChildView = aView.findViewById(R.id.broadcast_details_facts_is_stereo);
            if (aChildView != null) {
                if ((pInfo.flags & 4) != 0) {
                    aChildView.setVisibility(View.VISIBLE);
                    ++aInfo;
                } else {
                    aChildView.setVisibility(View.GONE);
                }
            }
            aChildView = aView.findViewById(R.id.broadcast_details_facts_is_subtitle);
            if (aChildView != null) {
                if ((pInfo.flags & 0x10) != 0) {
                    aChildView.setVisibility(View.VISIBLE);
                    ++aInfo;
                } else {
                    aChildView.setVisibility(View.GONE);
                }
            }
            aChildView = aView.findViewById(R.id.broadcast_details_facts_is_omu);
            if (aChildView != null) {
                if ((pInfo.flags & 2) != 0) {
                    aChildView.setVisibility(View.VISIBLE);
                    ++aInfo;
                } else {
                    aChildView.setVisibility(View.GONE);
                }
            }
            aChildView = aView.findViewById(R.id.broadcast_details_facts_is_vps);
            if (aChildView != null) {
                if ((pInfo.flags & 0x10000) != 0) {
                    aChildView.setVisibility(View.VISIBLE);
                    ++aInfo;
                } else {
                    aChildView.setVisibility(View.GONE);
                }
            }
            aChildView = aView.findViewById(R.id.broadcast_details_facts_rating);
            if (aChildView != null) {
                if (pInfo.rating > 0) {
                    if (aChildView instanceof ImageView) {
                        ((ImageView)aChildView).setImageLevel(pInfo.rating);
                    }
                    // the rating alone does not make the facts container visible
                    aChildView.setVisibility(View.VISIBLE);
                } else {
                    aChildView.setVisibility(View.GONE);
                }
            }

            aChildView = aView.findViewById(R.id.broadcast_details_facts_container);
            if(aChildView != null) {
                aChildView.setVisibility(aInfo != 0 ? View.VISIBLE : View.GONE);
            }

            // Actors and director each hide their container when the helper yields null, and the
            // shared info block shows when either is visible. The actors text starts collapsed on
            // every render, and a tap toggles it.
            final DetailTextViewNG aTextViewDetailActros = (DetailTextViewNG) aView.findViewById(R.id.pageitem_infotext_actors_content);
            View aActorsContainer = aView.findViewById(R.id.pageitem_infotext_actors_container);
            final String aStringActors = Helper.selectNotEmpty(pInfo.actors);
            if(aActorsContainer != null) {
                aActorsContainer.setVisibility(aStringActors==null ? View.GONE : View.VISIBLE);
            }
            if (aTextViewDetailActros != null) {
                aTextViewDetailActros.setCollapsed(true);
                aTextViewDetailActros.setText(aStringActors);
                aTextViewDetailActros.setVisibility(aStringActors==null ? View.GONE : View.VISIBLE);
                aTextViewDetailActros.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View pSender) {
                        aTextViewDetailActros.setCollapsed(! aTextViewDetailActros.isCollapsed());
                    }
                });
            }

            View aRegisseurContainer = aView.findViewById(R.id.pageitem_infotext_regie_container);
            final String aStringRegisseure = Helper.selectNotEmpty(pInfo.director);
            if(aRegisseurContainer != null) {
                aRegisseurContainer.setVisibility(aStringRegisseure==null ? View.GONE : View.VISIBLE);
            }
            final TextView aTextViewDetailRegisseur = (TextView) aView.findViewById(R.id.pageitem_infotext_regie_content);
            if(aTextViewDetailRegisseur != null) {
                aTextViewDetailRegisseur.setText(aStringRegisseure);
            }

            // The info block depends only on the actors and director containers, not on the facts.
            boolean aInfoVisible = (aActorsContainer!=null && aActorsContainer.getVisibility()==View.VISIBLE);
            aInfoVisible |= (aRegisseurContainer!=null && aRegisseurContainer.getVisibility()==View.VISIBLE);

            aChildView = aView.findViewById(R.id.pageitem_infotext_broadcastinfo);
            if(aChildView != null) {
                aChildView.setVisibility(aInfoVisible ? View.VISIBLE : View.GONE);
            }

            // Uses the same minute-based "upcoming" rule as the fast path; the calendar button can
            // only be used for broadcasts that start later.
            final int aStart = pInfo.time;

            final Calendar aCalendar = Calendar.getInstance();
            aCalendar.clear(Calendar.MILLISECOND);
            aCalendar.clear(Calendar.SECOND);

            final boolean aUpcoming = aStart > (int) (aCalendar.getTimeInMillis() / 1000L);

            aChildView = aView.findViewById(R.id.broadcast_details_calendar);
            if (aChildView != null) {
                aChildView.setTag(pInfo);
                aChildView.setEnabled(aUpcoming);
            }

            aChildView = aView.findViewById(R.id.broadcast_details_toggle_remember);
            if (aChildView != null) {
                // From API 21 the remember toggle gets a different start drawable with 2dp
                // padding.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && aChildView instanceof TextView) {
                    final TextView aTextView2 = (TextView) aChildView;
                    aTextView2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_remember_detail_lolli, 0, 0, 0);
                    aTextView2.setCompoundDrawablePadding(MetricUtil.dpToPx(2, aTextView2.getContext()));
                }

                if (Session.getInstance().isUserItemWatchingById(pBroadcastId)) {
                    aChildView.setEnabled(true);
                    aChildView.setSelected(true);
                } else {
                    aChildView.setEnabled(aUpcoming);
                    aChildView.setSelected(false);
                }

                aChildView.setTag(pInfo);
            }

            // Each render starts with the share panel closed and its toggle deselected.
            aChildView = aView.findViewById(R.id.broadcast_details_toggle_share);
            if (aChildView != null) {
                aChildView.setSelected(false);
                aChildView.setTag(pInfo);
            }

            // Hide compose Share if any.
            aChildView = aView.findViewById(R.id.broadcast_details_share);
            if(aChildView != null) {
                aChildView.setVisibility(View.GONE);
            }

            final ChannelAdapter aChannelAdapter = Session.getInstance().getChannelAdapter();

            // rebroadcasts
            final ViewGroup aRebroadcastsContainer = (ViewGroup) aView.findViewById(R.id.pageitem_infotext_rebroadcasts_container);

            // The rebroadcast list is rebuilt from scratch each render: up to MAX_FOLLOWER rows,
            // or all when expanded, with a 3dp divider between rows but not after the last.
            // Example: five rebroadcasts collapsed give three rows, two dividers and the expander.
            if ( aRebroadcastsContainer!=null && pInfo.aRebroadcasts != null && pInfo.aRebroadcasts.length>0 ) {

                // Delete list...
                aRebroadcastsContainer.removeAllViews();

                final int aAllCount = pInfo.aRebroadcasts.length;

                final int aMaxRebroadcasts = aShowFullRebroadcasts ? aAllCount : Math.min (MAX_FOLLOWER, aAllCount);
                for (int i = 0; i< aMaxRebroadcasts; i++) {
                    final BroadcastNG.FollowerBroadcast aBroadcast = pInfo.aRebroadcasts[i];

                    final View aBroadcastView = View.inflate(aView.getContext(), R.layout.follower_broadcast, null);

                    ((TextView) aBroadcastView.findViewById(R.id.text_day_time)).setText(CalendarUtil.formatDayDateTimeSelection(aView.getContext(), aBroadcast.time, null));

                    // rebroadcasts have no subtitle
                    final TextView aTextViewBroadcastSubTitle = (TextView) aBroadcastView.findViewById(R.id.text_subTitle);
                    if (aTextViewBroadcastSubTitle != null) {
                        aTextViewBroadcastSubTitle.setVisibility(View.GONE);
                    }

                    final Channel aChannel = aChannelAdapter.getItemById(aBroadcast.channelId);
                    if (aChannel != null) {
                        final TextView aTextViewBroadcastChannelName = (TextView) aBroadcastView.findViewById(R.id.text_channel_name);
                        if (aTextViewBroadcastChannelName != null) {
                            aTextViewBroadcastChannelName.setText(aChannel.getName());
                        }

                        final ScaleFitImageView aImageViewBroadcastChannelImage = (ScaleFitImageView) aBroadcastView.findViewById(R.id.image_channel);
                        if (aImageViewBroadcastChannelImage != null) {
                            aImageViewBroadcastChannelImage.setImageDrawable(aChannel.getDrawable(aView.getContext()));
                        }
                    }

                    aBroadcastView.setTag(aBroadcast);
                    aBroadcastView.setOnClickListener(aFollowerClickListener);

                    aRebroadcastsContainer.addView(aBroadcastView);

                    if (i<aMaxRebroadcasts-1) {
                        final View aDivider = View.inflate(aView.getContext(), R.layout.divider_view_vertical_black, null);
                        final LinearLayout.LayoutParams aLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MetricUtil.dpToPx(3, aView.getContext()));
                        aRebroadcastsContainer.addView(aDivider, aLayoutParams);
                    }
                }

                // More than MAX_FOLLOWER items need the expander row. Its ViewStub is inflated on
                // first need; after that the stub is gone from the hierarchy and the inflated row
                // is found by the expander id instead.
                if (aAllCount>MAX_FOLLOWER) {
                    final View aMoreRebroadcastsView;
                    final View aStub = aView.findViewById(R.id.viewstub_rebroadcasts_expander);
                    if (aStub != null) {
                        aMoreRebroadcastsView = ((ViewStub)aStub).inflate();
                    } else {
                        aMoreRebroadcastsView = aView.findViewById(R.id.pageitem_infotext_rebroadcasts_container_expander);
                    }
                    // The expander reuses the follower row layout: only the day/time text carries
                    // the label, and the other parts are hidden.
                    if (aMoreRebroadcastsView != null) {
                        ((TextView) aMoreRebroadcastsView.findViewById(R.id.text_day_time)).setText(aShowFullRebroadcasts ? "weniger Wiederholungen" : "... mehr Wiederholungen");
                        final View aMoreSubTitle = (TextView) aMoreRebroadcastsView.findViewById(R.id.text_subTitle);
                        if (aMoreSubTitle != null) {
                            aMoreSubTitle.setVisibility(View.GONE);
                        }
                        final View aMoreChannel = (TextView) aMoreRebroadcastsView.findViewById(R.id.text_channel_name);
                        if (aMoreChannel != null) {
                            aMoreChannel.setVisibility(View.GONE);
                        }
                        final View aMoreImage = aMoreRebroadcastsView.findViewById(R.id.image_channel);
                        if (aMoreImage != null) {
                            aMoreImage.setVisibility(View.GONE);
                        }

                        aMoreRebroadcastsView.setOnClickListener(new OnExpandRebroadcastClickListener());
                        aMoreRebroadcastsView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // no need for view stub
                    final View aStub = aView.findViewById(R.id.viewstub_rebroadcasts_expander);
                    if (aStub != null) {
                        aStub.setVisibility(View.GONE);
                    }

                    final View aExpander = aView.findViewById(R.id.pageitem_infotext_rebroadcasts_container_expander);
                    if (aExpander != null) {
                        // hide expander item
                        aExpander.setVisibility(View.GONE);
                    }
                }
                // rebroadcasts found -> show layout and headline
                aRebroadcastsContainer.setVisibility(View.VISIBLE);
                aChildView = aView.findViewById(R.id.pageitem_infotext_rebroadcasts_text);
                if (aChildView != null) {
                    aChildView.setVisibility(View.VISIBLE);
                }
            } else {

                if (aRebroadcastsContainer!=null) {
                    aRebroadcastsContainer.setVisibility(View.GONE);
                }
                // no rebroadcasts -> hide layout and headline
                aChildView = aView.findViewById(R.id.pageitem_infotext_rebroadcasts_text);
                if (aChildView != null) {
                    aChildView.setVisibility(View.GONE);
                }
                aChildView = aView.findViewById(R.id.viewstub_rebroadcasts_expander);
                if (aChildView != null) {
                    // hide view stub
                    aChildView.setVisibility(View.GONE);
                }
                aChildView = aView.findViewById(R.id.pageitem_infotext_rebroadcasts_container_expander);
                if (aChildView != null) {
                    // hide expander item
                    aChildView.setVisibility(View.GONE);
                }
            }

            final ViewGroup aMoreEpisodesContainer = (ViewGroup) aView.findViewById(R.id.pageitem_infotext_more_episodes_container);

            // more episodes
            aChildView=aView.findViewById(R.id.pageitem_infotext_more_episodes_text);
            // Same scheme as the rebroadcasts, but the headline names the title and each row shows
            // its episode subtitle when present.
            if( aMoreEpisodesContainer!=null && pInfo.aMoreEpisodes != null && pInfo.aMoreEpisodes.length>0 ) {

                if( aChildView!=null && aChildView instanceof TextView) {
                    ((TextView) aChildView).setText("weitere \"" + pInfo.title + "\":");
                }

                // Delete list...
                aMoreEpisodesContainer.removeAllViews();

                final int aAllCount = pInfo.aMoreEpisodes.length;

                // The expand flag only matters when there are more than MAX_FOLLOWER episodes;
                // with fewer, all are shown either way.
                final int aMaxMoreEpisodes = aShowFullMoreEpisodes ? aAllCount: Math.min (MAX_FOLLOWER, aAllCount);
                for (int i = 0; i< aMaxMoreEpisodes; i++) {
                    final BroadcastNG.FollowerBroadcast aBroadcast = pInfo.aMoreEpisodes[i];

                    final View aBroadcastView = View.inflate(aView.getContext(), R.layout.follower_broadcast, null);

                    ((TextView) aBroadcastView.findViewById(R.id.text_day_time)).setText(CalendarUtil.formatDayDateTimeSelection(aView.getContext(), aBroadcast.time, null));

                    final TextView aTextViewBroadcastSubTitle = (TextView) aBroadcastView.findViewById(R.id.text_subTitle);
                    if (aTextViewBroadcastSubTitle != null) {
                        if (aBroadcast.subTitle != null && !aBroadcast.subTitle.isEmpty()) {
                            aTextViewBroadcastSubTitle.setText(aBroadcast.subTitle);
                            aTextViewBroadcastSubTitle.setVisibility(View.VISIBLE);
                        } else {
                            aTextViewBroadcastSubTitle.setVisibility(View.GONE);
                        }
                    }
                    final Channel aChannel = aChannelAdapter.getItemById(aBroadcast.channelId);
                    if (aChannel != null) {
                        final TextView aTextViewBroadcastChannelName = (TextView) aBroadcastView.findViewById(R.id.text_channel_name);
                        if (aTextViewBroadcastChannelName != null) {
                            aTextViewBroadcastChannelName.setText(aChannel.getName());
                        }

                        final ScaleFitImageView aImageViewBroadcastChannelImage = (ScaleFitImageView) aBroadcastView.findViewById(R.id.image_channel);
                        if (aImageViewBroadcastChannelImage != null) {
                            aImageViewBroadcastChannelImage.setImageDrawable(aChannel.getDrawable(aView.getContext()));
                        }
                    }

                    aBroadcastView.setTag(aBroadcast);
                    aBroadcastView.setOnClickListener(aFollowerClickListener);

                    aMoreEpisodesContainer.addView(aBroadcastView);

                    if (i<aMaxMoreEpisodes-1) {
                        final View aDivider = View.inflate(aView.getContext(), R.layout.divider_view_vertical_black, null);
                        final LinearLayout.LayoutParams aLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MetricUtil.dpToPx(3, aView.getContext()));
                        aMoreEpisodesContainer.addView(aDivider, aLayoutParams);
                    }
                }
                if (aAllCount>MAX_FOLLOWER) {
                    final View aMoreEpisodesView;
                    final View aStub = aView.findViewById(R.id.viewstub_more_episodes_expander);
                    if (aStub != null) {
                        aMoreEpisodesView = ((ViewStub)aStub).inflate();
                    } else {
                        aMoreEpisodesView = aView.findViewById(R.id.pageitem_infotext_more_episodes_container_expander);
                    }
                    if (aMoreEpisodesView != null) {
                        ((TextView) aMoreEpisodesView.findViewById(R.id.text_day_time)).setText(aShowFullMoreEpisodes ? "weniger Episoden" : "... mehr Episoden");

                        final TextView aMoreSubTitle = (TextView) aMoreEpisodesView.findViewById(R.id.text_subTitle);
                        if (aMoreSubTitle != null) {
                            aMoreSubTitle.setVisibility(View.GONE);
                        }
                        final View aMoreChannelTitle = (TextView) aMoreEpisodesView.findViewById(R.id.text_channel_name);
                        if (aMoreChannelTitle != null) {
                            aMoreChannelTitle.setVisibility(View.GONE);
                        }

                        final View aMoreImage = aMoreEpisodesView.findViewById(R.id.image_channel);
                        if (aMoreImage != null) {
                            aMoreImage.setVisibility(View.GONE);
                        }

                        aMoreEpisodesView.setOnClickListener(new OnExpandMoreEpisodesClickListener());

                        aMoreEpisodesView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // no need for view stub
                    final View aStub = aView.findViewById(R.id.viewstub_more_episodes_expander);
                    if (aStub != null) {
                        aStub.setVisibility(View.GONE);
                    }

                    final View aExpander = aView.findViewById(R.id.pageitem_infotext_more_episodes_container_expander);
                    if (aExpander != null) {
                        // hide expander item
                        aExpander.setVisibility(View.GONE);
                    }
                }
                // more episodes found -> show layout and headline
                aMoreEpisodesContainer.setVisibility(View.VISIBLE);
                if(aChildView != null) {
                    aChildView.setVisibility(View.VISIBLE);
                }
            } else {
                if(aMoreEpisodesContainer != null) {
                    aMoreEpisodesContainer.setVisibility(View.GONE);
                }
                if(aChildView != null) {
                    aChildView.setVisibility(View.GONE);
                }
                aChildView = aView.findViewById(R.id.viewstub_more_episodes_expander);
                if (aChildView != null) {
                    // hide view stub
                    aChildView.setVisibility(View.GONE);
                }
                aChildView = aView.findViewById(R.id.pageitem_infotext_more_episodes_container_expander);
                if (aChildView != null) {
                    // hide expander item
                    aChildView.setVisibility(View.GONE);
                }
            }

            // show the section only if rebroadcasts or more episodes are shown
            if ( (aMoreEpisodesContainer != null && aMoreEpisodesContainer.getVisibility() != View.GONE) ||
                 (aRebroadcastsContainer != null && aRebroadcastsContainer.getVisibility() != View.GONE) ) {
                // The combined section stays visible while either list is shown.
                aChildView = aView.findViewById(R.id.pageitem_infotext_repetitions_and_more_broadcast);
                if(aChildView != null) {
                    aChildView.setVisibility(View.VISIBLE);
                }
            } else {
                aChildView = aView.findViewById(R.id.pageitem_infotext_repetitions_and_more_broadcast);
                if(aChildView != null) {
                    aChildView.setVisibility(View.GONE);
                }
            }

            {
                // set color
                final ColoredCornerView aColorView = ViewUtil.findViewByClass(aView, ColoredCornerView.class);
                // Broadcasts with genres > 0 take their color from the broadcast; otherwise the
                // color for -1 is used.
                if (aColorView != null) {
                    if(pInfo.genres >0) {
                        int ci = GenreColorHelper.getGenreColor(pInfo);
                        aColorView.setGenreColorIndicator(ci);
                    } else {
                        aColorView.setGenreColorIndicator(GenreColorHelper.getGenreColor(-1));
                    }
                }
            }

            // The player gets the trailer id when the broadcast has a valid trailer; otherwise
            // null is passed together with the title.
            if (aPlayerHandler != null) {
                if (pInfo.hasValidTrailer()) {
                    aPlayerHandler.refreshVideo(pInfo.apaId, pInfo.title);
                } else {
                    aPlayerHandler.refreshVideo(null, pInfo.title);
                }
            }

            // show view at last
            showMoreFrameContent(aView);
            // scroll to top
            final View aScrollView = ViewUtil.findViewByClass(aView, ScrollView.class);
            // The pane is shown only after all sections are filled, then scrolled to the top, so
            // every re-render, including expander clicks, returns to the start.
            if (aScrollView != null) {
                aScrollView.scrollTo(0, 0);
            }
            return true;
        }

        return false;
    }

    // toggles the fade out of the description, from the text itself or from the "show more" view
    private class OnToggleFadeOutClickListener implements View.OnClickListener {
        @Override
        public void onClick(View pView) {
            // Tapping the description toggles its own fade; tapping the sibling "show more" view
            // toggles the description found next to it. Either way "show more" is visible exactly
            // while the text is faded out.
            if (pView instanceof OutfadingTextView) {
                final OutfadingTextView aFadeOutText = (OutfadingTextView) pView;

                aFadeOutText.toggleFadeOut();

                final View aShowMore = ViewUtil.findSiblingViewById(pView, R.id.broadcast_details_description_toggle_show_more);
                if (aShowMore != null) {
                    aShowMore.setVisibility(aFadeOutText.getFadeOutState() ? View.VISIBLE : View.GONE);
                }
            } else {
                // toggle fade out text if any
                final View aDescription = ViewUtil.findSiblingViewById(pView, R.id.broadcast_details_description);
                if (aDescription != null && aDescription instanceof OutfadingTextView) {
                    final OutfadingTextView aFadeOutText = (OutfadingTextView) aDescription;

                    aFadeOutText.toggleFadeOut();

                    pView.setVisibility(aFadeOutText.getFadeOutState() ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------------

    public void onToggleChannelSelect(View aButton) {
        // Does nothing before onPostCreate has found the channel drawer, or in layouts without it.
        if (aDrawerViewChannelSelect != null) {
            aDrawerViewChannelSelect.toggleDrawer();
        }
    }

    /**
     * Fades the picker out and sets it GONE only when the animation ends. Until then it stays in
     * the layout, so a second call during the fade starts another fade.
     */
    private void onHideDateTimePicker() {
        final View aView = findViewById(R.id.subframe_datetime_picker);

        if (aView != null && aView.getVisibility() != View.GONE) {

            AlphaAnimationUtils.fadeOut(aView, new AnimationAdapter() {
                @Override
                public void onAnimationEnd(Animation pAnimation) {
                    aView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Turns a quick time choice into Intent extras and refreshes. Most cases set time, drop
     * timeUsed and store the hint ordinal. Now and Today drop time, so the refresh uses the
     * current time; FullTime only sets timeGroup to 12. OtherTime opens the time picker and
     * returns before refreshing; the unused date choices are logged.
     */
    public void onTimeSelected(Time pTime) {
        // remove last set time from picker
        getIntent().removeExtra("timeByPicker");

        final Intent aIntent = getIntent();

        switch (pTime) {
            case FullTime   :
                aIntent.putExtra("timeGroup", 12);
                setShortMessage(R.string.textShortMessageTimeSelected, pTime.toString());
                break;
            case Today:
            case Now        :
                aIntent.removeExtra("time");
                aIntent.removeExtra("timeUsed");
                aIntent.putExtra("timeHint", pTime.ordinal());
                aIntent.putExtra("timeGroup", 1);
                setShortMessage(R.string.textShortMessageTimeSelected, pTime.toString());
                break;
            case After:
            case Soon       : {
                // One hour ahead, rounded down to the minute. Example: 18:07:40 gives 19:07:00.
                int aTime = (int) (System.currentTimeMillis() / 1000L) + 60 * 60;
                aIntent.putExtra("time", aTime - (aTime % 60));
                aIntent.removeExtra("timeUsed");
                aIntent.putExtra("timeHint", pTime.ordinal());
                setShortMessage(R.string.textShortMessageTimeSelected, pTime.toString());
                break;
            }
            // Today at 20:15:00, even when that time has already passed; the milliseconds of now
            // stay in the calendar but the division drops them.
            case PrimeTime  : {
                final Calendar aCalendar = Calendar.getInstance();

                aCalendar.set(Calendar.HOUR_OF_DAY, 20);
                aCalendar.set(Calendar.MINUTE, 15);
                aCalendar.set(Calendar.SECOND, 0);

                aIntent.putExtra("time", (int)(aCalendar.getTimeInMillis() / 1000L));
                aIntent.removeExtra("timeUsed");
                aIntent.putExtra("timeHint", pTime.ordinal());
                setShortMessage(R.string.textShortMessageTimeSelected, pTime.toString());
                break;
            }
            case NightTime  : {
                final Calendar aCalendar = Calendar.getInstance();

                aCalendar.set(Calendar.HOUR_OF_DAY, 22);
                aCalendar.set(Calendar.MINUTE, 0);
                aCalendar.set(Calendar.SECOND, 0);

                aIntent.putExtra("time", (int)(aCalendar.getTimeInMillis() / 1000L));
                aIntent.removeExtra("timeUsed");
                aIntent.putExtra("timeHint", pTime.ordinal());
                setShortMessage(R.string.textShortMessageTimeSelected, pTime.toString());
                break;
            }
            // Tomorrow at the current time of day with seconds cleared; the day-after and
            // yesterday cases work the same way.
            case Tomorrow: {
                final Calendar aCalendar = Calendar.getInstance();

                aCalendar.add(Calendar.DAY_OF_YEAR, 1);
                aCalendar.clear(Calendar.SECOND);

                aIntent.putExtra("time", (int)(aCalendar.getTimeInMillis() / 1000L));
                aIntent.removeExtra("timeUsed");
                aIntent.putExtra("timeHint", pTime.ordinal());

                setShortMessage(R.string.textShortMessageTimeSelected, pTime.toString());
                break;
            }
            case DayAfterTomorrow: {
                final Calendar aCalendar = Calendar.getInstance();

                aCalendar.add(Calendar.DAY_OF_YEAR, 2);
                aCalendar.clear(Calendar.SECOND);

                aIntent.putExtra("time", (int)(aCalendar.getTimeInMillis() / 1000L));
                aIntent.removeExtra("timeUsed");
                aIntent.putExtra("timeHint", pTime.ordinal());

                setShortMessage(R.string.textShortMessageTimeSelected, pTime.toString());
                break;
            }
            case Yesterday: {
                final Calendar aCalendar = Calendar.getInstance();

                aCalendar.add(Calendar.DAY_OF_YEAR, -1);
                aCalendar.clear(Calendar.SECOND);

                aIntent.putExtra("time", (int)(aCalendar.getTimeInMillis() / 1000L));
                aIntent.removeExtra("timeUsed");
                aIntent.putExtra("timeHint", pTime.ordinal());

                setShortMessage(R.string.textShortMessageTimeSelected, pTime.toString());
                break;
            }

            // The picker is created without a tag, so onTimePickerOk uses the current date as the
            // base.
            case OtherTime  :
                createTimePicker(-1L);
                return;
            case OtherDate  :
            case OtherDateTime:
            case Date       :
                Log.e(this, "Unused Enum found, enum: " + pTime.name());
                return;
            default:
                break;
        }

        // reset details view if any
        hideMoreFrameDetails();

        // end of time selection => refresh program listing
        doRefresh();
    }

    /**
     * create time picker dialog.
     *
     * @param pTag tag to be stored in timepicker to distinguish different cases.
     */
    private void createTimePicker(long pTag) {
        // Starts the picker at the hour and minute of time, else timeUsed, else now. The OK and
        // cancel buttons carry the dialog in their tags, and a tag other than -1 is stored on the
        // picker for onTimePickerOk.
        Calendar aCalendar = Calendar.getInstance();
        int aOldDate = getIntent().getIntExtra("time", -1);
        if (aOldDate != -1) {
            aCalendar.setTimeInMillis(aOldDate * 1000L);
        } else {
            // use timeUsed and if not available "now"
            aCalendar.setTimeInMillis(getIntent().getIntExtra("timeUsed", (int)(System.currentTimeMillis() / 1000L)) * 1000L);
        }

        aCalendar.clear(Calendar.SECOND);

        final PopupDialog aDialog = new PopupDialog(this, getThemeDialogResId());
        aDialog.setCancelable(true);
        aDialog.setCanceledOnTouchOutside(true);
        aDialog.setTitle(null);

        // create content view
        final View aView = View.inflate(this, R.layout.popup_timepicker, null);

        // The popup layout must contain a TimePicker, which is used below without a check.
        final TimePicker aTimePicker = ViewUtil.findViewByClass(aView, TimePicker.class);

        aTimePicker.setIs24HourView(true);
        aTimePicker.setCurrentHour(aCalendar.get(Calendar.HOUR_OF_DAY));
        aTimePicker.setCurrentMinute(aCalendar.get(Calendar.MINUTE));
        if (pTag != -1L) {
            aTimePicker.setTag(Long.valueOf(pTag));
        }

        aView.findViewById(R.id.buttonOk).setTag(aDialog);
        aView.findViewById(R.id.buttonCancel).setTag(aDialog);

        // assign view contents to dialog
        aDialog.setContentView(aView);

        // show dialog to user
        aDialog.show();
    }

    public void onTimePickerCancel(View pButton) {
        // The dialog comes from the tag that createTimePicker put on the button.
        final PopupDialog aDialog = (PopupDialog) pButton.getTag();

        aDialog.dismiss();
    }

    public void onTimePickerOk(View pButton) {
        final PopupDialog aDialog = (PopupDialog) pButton.getTag();

        // Walks up from the button through its parents until a TimePicker is found beneath one of
        // them or the popup root is reached.
        TimePicker aTimePicker = null;

        // search for TimePicker
        while (aTimePicker == null && pButton != null && pButton.getId() != R.id.popup_timepicker) {
            pButton = (View) pButton.getParent();
            aTimePicker = ViewUtil.findViewByClass(pButton, TimePicker.class);
        }

        if (aTimePicker == null) {
            Log.w(this, "Cannot found TimePicker in layout");
            return;
        }
        // The picker's Long tag, if any, is the base time in milliseconds; without one the current
        // time is used.
        final Object aTagObject = aTimePicker.getTag();
        final long aTag;

        if (aTagObject != null && aTagObject instanceof Long) {
            aTag = (Long) aTagObject;
        } else {
            aTag = -1L;
        }

        final Calendar aCalendar = Calendar.getInstance();

        // Only hour and minute replace the base's time of day; seconds and milliseconds become
        // zero.
        aCalendar.setTimeInMillis(aTag == -1L ? System.currentTimeMillis() : aTag);
        aCalendar.set(Calendar.HOUR_OF_DAY, aTimePicker.getCurrentHour().intValue());
        aCalendar.set(Calendar.MINUTE, aTimePicker.getCurrentMinute().intValue());
        aCalendar.set(Calendar.SECOND, 0);
        aCalendar.set(Calendar.MILLISECOND, 0);

        aDialog.dismiss();

        // timeByPicker marks the choice before onTimeSelected(long) applies it;
        // onTimeSelected(Time) removes it again.
        getIntent().putExtra("timeByPicker", true);

        onTimeSelected(aCalendar.getTimeInMillis());
    }

    /**
     * gets called when date is selected.
     *
     * @param pDate new date to be set
     */
    @Override
    public void onTimeSelected(long pDate) {
        // After the superclass applies the time, the picker overlay and any details pane are
        // closed.
        super.onTimeSelected(pDate);

        // close the datetime picker overlay
        onHideDateTimePicker();

        // reset details view
        hideMoreFrameDetails();
    }

    //------------------------------------------------------------------------------------------------------------------------------------------
    public void onLoginClicked(View view) {
        // With close true, a click on an open login form closes it.
        onLoginToggle(true);
    }

    /**
     * With the login form already shown, close true hides it and refreshes, and close false leaves
     * it open. Otherwise the form is inflated or reused, its terms and privacy texts set from HTML
     * resources, shown, tracked, and the chrome refreshed so the login button turns selected.
     */
    private void onLoginToggle(boolean close) {
        View aTarget = getMoreFrameContent();
        if (aTarget != null) {
            if (aTarget.getId() == R.id.subframe_login) {
                if (close) {
                    hideMoreFrame(null);
                    doRefresh();
                }
                return;
            }
        }
        aTarget = inflateMoreFrameContent(R.id.subframe_login, R.layout.subframe_login);
        if (aTarget != null) {
            View aView;

            aView = aTarget.findViewById(R.id.login_text_agb);
            if (aView != null) {
                ((TextView) aView).setText(Html.fromHtml(getString(R.string.profile_agb_text2, "AGB")));
            }
            aView = aTarget.findViewById(R.id.login_text_privacy);
            if (aView instanceof TextView) {
                ((TextView) aView).setText(Html.fromHtml(getString(R.string.profile_privacy_text, "Datenschutzerklärung")));
            }

            showMoreFrameContent(aTarget);
            trackPageView("Login");

            oewaContentPage("Community/ForenUndChats/ForenUndBoards/tele.at", "Login");

            doRefresh();
        }
    }

    public void onLogoutClicked(View pView) {
        hideFloating();
        trackPageView("Logout");

        // Request code 3 sends the result to onHandleLogoutResult.
        startActivityForResult(LogoutProgressActivity.createIntent(this), 3);
    }

    public void onLoginSubmit(View pView) {
        final View aContent = findViewById(R.id.subframe_login);
        final String aUsername = ((TextView) aContent.findViewById(R.id.myklackLoginUsername)).getText().toString().trim();
        // The stored password is sent only while the placeholder is still in the field and the
        // trimmed user name equals the stored one; otherwise the field text is used. Request code
        // 1 sends the result to onHandleLoginResult.
        boolean aNoPasswordChanges = Helper.selectNotNull(Session.getInstance().getUsername(), "").toString().equals(aUsername);
        final String aPassword = (aHasOldPassword && aNoPasswordChanges ? Helper.selectNotNull(Session.getInstance().getPassword(), "") : ((TextView) aContent.findViewById(R.id.myklackLoginPassword)).getText()).toString();

        // don't try to perform a login with empty user or password
        if (aUsername.length() > 0 && aPassword.length() > 0) {
            clearShortMessage();

            // open progress
            startActivityForResult(LoginProgressActivity.createIntent(this, aUsername, aPassword), 1);

        } else {
            setShortMessage("Benutzername und Passwort müssen angegeben werden.");
        }
    }

    public void onRegisterSubmit(View pView) {
        // Checks in order: all fields filled, passwords equal, terms accepted, privacy accepted;
        // the first failed check sets its message. On success request code 4 starts registration
        // with the user name also in loginUsername, so the result can prefill the login field.
        // Floating panels close in every case.
        final View aContent = findViewById(R.id.subframe_login);
        final String aToLogin = ((TextView) aContent.findViewById(R.id.myklackRegisterUsername)).getText().toString().trim();
        final String aToPasswd = ((TextView) aContent.findViewById(R.id.myklackRegisterPassword)).getText().toString();
        final String aToPasswdVerify = ((TextView) aContent.findViewById(R.id.myklackRegisterPasswordRepeat)).getText().toString();
        final String aToEmail = ((TextView) aContent.findViewById(R.id.myklackRegisterEmail)).getText().toString().trim();

        // Check required data.
        if(aToLogin.length() ==0 || aToPasswd.length() == 0 || aToPasswdVerify.length() == 0 || aToEmail.length() == 0) {
            setShortMessage("Füllen Sie bitte alle Felder aus");
        } else if(!aToPasswd.equals(aToPasswdVerify)) {
            setShortMessage("Die Passwortwiederholung ist falsch");
        } else if(!((CompoundButton) aContent.findViewById(R.id.myklackRegisterAgb)).isChecked()) {
            setShortMessage("Sie müssen die AGB akzeptieren");
        } else if(!((CompoundButton) aContent.findViewById(R.id.myklackRegisterPrivacy)).isChecked()) {
            setShortMessage("Sie müssen die Datenschutzerklärung akzeptieren");
        } else {
            clearShortMessage();

            // A null Intent from the progress activity is reported as a failed registration.
            final Intent aIntent = RegisterProgressActivity.createIntent(this, aToLogin, aToPasswdVerify, aToEmail);
            if (aIntent != null) {
                aIntent.putExtra("loginUsername", aToLogin);
                startActivityForResult(aIntent, 4);
            } else {
                setShortMessage(this.getIntent(), 5000L, R.string.textShortMessageRegisterFailed);
            }
        }

        hideFloating();
    }

    public void onShowDisclaimer(View pView) {
        onShowKlackView(KlackViewEnum.privacy);
        hideNavigation();
    }

    public void onShowPrivacy(View pView) {
        onShowKlackView(KlackViewEnum.privacy_ng);
        hideNavigation();
    }

    //------------------------------------------------------------------------------------------------------------------------------------------

    public void onChannelFilterChanged(CharSequence pFilter) {
        // Filters the channel list in the more frame; does nothing unless its adapter is the
        // filtering wrapper.
        final View aContentView = findViewById(R.id.listing_channels);

        if (aContentView != null) {
            final AdapterView aListView = ViewUtil.findViewByClass(aContentView, AdapterView.class);

            if (aListView != null && aListView.getAdapter() instanceof FilteredChannelGroupChannelAdapter) {
                ((FilteredChannelGroupChannelAdapter) aListView.getAdapter()).setFilterText(pFilter.toString());
            }
        }
    }

    //-----------------------------------------------------

    public void onBroadcastAddToCalender(View aSender) {
        // Needs API 14; on older versions the click is ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return;
        }

        final Object aTag = aSender.getTag();

        if(aTag instanceof BroadcastNG) {
            final BroadcastNG aBroadcast = (BroadcastNG) aTag;
            final long aBroadcastId = aBroadcast.id;

            onCalendarClicked(aBroadcastId);
        }
    }

    public void onBroadcastRemember(View aSender) {
        final Object aTag = aSender.getTag();

        if((aTag instanceof BroadcastNG)) {
            final BroadcastNG aBroadcast = (BroadcastNG) aTag;
            onBroadcastRemember(aBroadcast);
        }
    }

    /**
     * Runs only while some content is visible in the more frame. Before the first stored remember
     * type an info dialog is shown and the remember work runs when it is dismissed.
     * onBroadcastRememberWork stores a default type, so the dialog appears only once.
     */
    @TargetApi(11)
    protected void onBroadcastRemember(final BroadcastNG broadcast) {
        final View aContent=getMoreFrameContent();
        if(aContent != null) {
            // Same preferences file and key as CURRENT_REMEMBER_TYPE_PREFS and
            // CURRENT_REMEMBER_TYPE_KEY.
            final SharedPreferences prefs = getSharedPreferences("remember_prop", Context.MODE_PRIVATE);
            final String lastRemenberHint = prefs.getString("remember_time", "NOTHING");

            // show the info dialog before the first remember
            if (lastRemenberHint.equals("NOTHING")) {
                final AlertInfoDialog aDialog = new AlertInfoDialog(this, getThemeDialogResId());
                aDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        onBroadcastRememberWork(broadcast);
                    }
                });
                aDialog.show();
            } else {
                onBroadcastRememberWork(broadcast);
            }
        }
    }

    /**
     * Chooses the remember type: DontRemember when the broadcast is already watched, which removes
     * it; otherwise the stored type, downgraded to a reminder at the start when its lead time has
     * already passed.
     */
    private void onBroadcastRememberWork(final BroadcastNG broadcast) {
        if (broadcast==null) {
            return;
        }

        final WatchItemNG aWatchItem = Session.getInstance().getUserWatchItemById(broadcast.id);
        String lastRemenberHint = getCurrentRememberTypeAsString(false);

        if (aWatchItem != null) {
            // Switch Remember off.
            lastRemenberHint = RememberType.DontRemember.toString();

        } else {
            // too late for the selected lead time: remember at the beginning

            final RememberType aRememberType = RememberType.valueByText(lastRemenberHint);
            // Example: at 20:00 a stored type with minutes() of 15 gives 20:15; a broadcast at
            // 20:10 starts before that and gets RememberWithNotificationAtBegin.
            final Calendar lCalendar = Calendar.getInstance();

            lCalendar.setTimeInMillis(System.currentTimeMillis());
            lCalendar.clear(Calendar.MILLISECOND);
            lCalendar.clear(Calendar.SECOND);
            lCalendar.add(Calendar.MINUTE, aRememberType.minutes());

            final int aRememberBroadcastTimeOffset = (int) (lCalendar.getTimeInMillis() / 1000L);

            if (broadcast.time < aRememberBroadcastTimeOffset) {
                lastRemenberHint = RememberType.RememberWithNotificationAtBegin.toString();
            }
        }

        // without session set the WatchItem locally
        if (! Session.getInstance().hasSession()) {
            // Without a session the change is stored locally and reported through the same handler
            // the progress activity uses, then the screen refreshes.
            final ModificationResult aModificationResult = WatchItemManager.setWatchItem(Session.getInstance(), broadcast.id, broadcast.channelId, broadcast.time, broadcast.getDuration(), broadcast.title, RememberType.valueByText(lastRemenberHint));
            final Intent aResultIntent = new Intent();

            // Use ordinal + 1 to fit to the result codes of RememberProgressActivity
            aResultIntent.putExtra("broadcastId", broadcast.id);
            onHandleRememberResult(aModificationResult.ordinal() + 1, aResultIntent);
            doRefresh();
        } else {
            // With a session request code 5 starts the progress activity, whose result reaches
            // onHandleRememberResult.
            final Intent aIntent = RememberProgressActivity.createIntent(this, broadcast, RememberType.valueByText(lastRemenberHint));
            aIntent.putExtra("broadcastId", broadcast.id);
            startActivityForResult(aIntent, 5);
        }
    }

    public void onBroadcastRememberSelected(View aButton) {
        // The button tag holds the RememberType ordinal as text; a tag outside the ordinals would
        // not map to a type.
        final RememberType aRememberType = RememberType.values()[Integer.valueOf(aButton.getTag().toString()).intValue()];

        if(aRememberType != null) {
            final String aSelectedRememberKey = aRememberType.toString();

            // Remember the last selection
            final SharedPreferences aPreferences = getSharedPreferences("remember_prop", Context.MODE_PRIVATE);
            // The choice is stored as the default, alarms are enabled with that type and watch
            // items refreshed; then the chooser closes.
            aPreferences.edit().putString("remember_time", aSelectedRememberKey).apply();

            WatchItemManager.setAlarmEnabled(this, true);
            WatchItemManager.setAlertRememberType(this, aRememberType);
            WatchItemManager.refreshWatchItems(Session.getInstance());

            final View aRemember = findViewById(R.id.broadcast_details_remember);
            if (aRemember != null) {
                aRemember.setVisibility(View.GONE);
            }

            doRefresh();
        }
    }

    public void onBroadcastShare(View aSender) {
        final Object aTag = aSender.getTag();

        if(aTag instanceof BroadcastNG) {
            final BroadcastNG aBroadcast = (BroadcastNG) aTag;
            onBroadcastShare(aBroadcast);
        }
    }

    /**
     * In a visible content that has a share panel, the call toggles that panel and its button.
     * Without a share panel, a full text and a short text are built and handed to the share
     * activity when it returns an Intent.
     */
    @TargetApi(11)
    public void onBroadcastShare(final BroadcastNG aBroadcast) {
        final View aContent=getMoreFrameContent();
        if(aContent != null) {
            View aShare = aContent.findViewById(R.id.broadcast_details_share);

            if (aShare != null) {
                final View aToggleButton = findViewById(R.id.broadcast_details_toggle_share);

                // An opened panel is scrolled on screen after its first layout, as with the
                // remember chooser.
                if (aShare.getVisibility() == View.GONE) {
                    aShare.setTag(aBroadcast);
                    aShare.setVisibility(View.VISIBLE);
                    aToggleButton.setSelected(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        aShare.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                            @Override
                            public void onLayoutChange(View pSender, int pLeft, int pTop, int pRight, int pBottom,
                                                       int pOldLeft, int pOldTop, int pOldRight, int pOldBottom) {
                                pSender.removeOnLayoutChangeListener(this);
                                pSender.requestRectangleOnScreen(new Rect(pLeft, pTop, pRight, pBottom));
                            }
                        });
                    }
                    // close remember selection if shown
                    final View aAlarmCmposeFrame = findViewById(R.id.broadcast_details_remember);
                    if (aAlarmCmposeFrame != null && aAlarmCmposeFrame.getVisibility() == View.VISIBLE) {
                        onBroadcastRemember(aBroadcast);
                    }
                } else {
                    aShare.setTag(null);
                    aShare.setVisibility(View.GONE);
                    aToggleButton.setSelected(false);
                }
            } else {
                final Channel aChannel = Session.getChannelById(aBroadcast.channelId);

                // full text and short text (max. 140 characters)
                StringBuilder aTextFull = new StringBuilder();
                aTextFull.append ("Meine TV-Empfehlung aus der Example-App:\n");
                StringBuilder aTextShort = new StringBuilder();
                aTextShort.append ("Meine TV-Empfehlung aus der Example-App:\n");
                // aShortBorder is the offset where the title starts in the short text.
                int aShortBorder = aTextShort.length();
                if (null != aBroadcast.title) {
                    aTextFull.append (aBroadcast.title);
                    aTextFull.append ('\n');
                    aTextShort.append (aBroadcast.title);
                    aTextShort.append ('\n');
                }

                aTextFull.append (aBroadcast.getNormalizedDateYearString());
                aTextFull.append ('\n');
                aTextFull.append (aBroadcast.getNormalizedTimeString());
                aTextFull.append (" - ");
                aTextFull.append (aBroadcast.getNormalizedTimeEndString());
                aTextFull.append (" Uhr\n");

                aTextShort.append (aBroadcast.getNormalizedDateYearString());
                aTextShort.append ('\n');
                aTextShort.append (aBroadcast.getNormalizedTimeString());
                aTextShort.append (" Uhr\n");

                if (null != aChannel && null != aChannel.getName()) {
                    aTextFull.append (aChannel.getName());
                    aTextFull.append ('\n');
                    aTextShort.append (aChannel.getName());
                    aTextShort.append ('\n');
                }
                if (null != aBroadcast.genre) {
                    aTextFull.append (aBroadcast.genre);
                    aTextFull.append ('\n');
                }
                aTextFull.append ("https://www.app.example/bc").append(aBroadcast.id);
                aTextShort.append("https://www.app.example/bc");
                aTextShort.append(aBroadcast.id);

                int aShortLength = aTextShort.length();
                // The first cut drops the leading "Meine " and moves the title offset back by six.
                if (aShortLength > 140) {
                    aShortLength = aTextShort.delete (0, 6).length();
                    aShortBorder -= 6;
                }
                // A text still too long keeps only the start of the title and ends it with the
                // ellipsis. Example: 150 characters with a 30-character title keep 19 title
                // characters and replace 11; a one-character ellipsis then gives 140.
                if (aShortLength > 140) {
                    // shorten the title
                    aTextShort.replace (aBroadcast.title.length() + aShortBorder + 140 - aShortLength - 1, aShortBorder + aBroadcast.title.length(), TextLayoutHelper.ELLIPSIS_SEQ);
                }

                final Intent aIntent = ShareActivity.createIntent(this,
                        "Meine TV-Empfehlung aus der Example-App", aTextFull.toString(), aTextShort.toString(), aBroadcast.image);
                if (aIntent != null) {
                    startActivity(aIntent);
                }
            }
        }
    }

    protected boolean firstEnableAlarm(final long pBroadcastId) {
        // alarm not enabled yet: enable it if the watch item wants an alert
        if (! WatchItemManager.isAlarmEnabled(this)) {
            // Turns alarms on only when they are off and this broadcast's watch item asks for an
            // alert, then notifies watch-item observers. The return value tells the caller to
            // mention the activation.
            final Session aSession = Session.getInstance();
            final WatchItemNG aWatchItem=aSession.getUserWatchItemById(pBroadcastId);
            if (aWatchItem!=null && aWatchItem.getRememberType(this).alert()) {
                WatchItemManager.setAlarmEnabled(this, true);
                aSession.aUserWatchItemsObservable.notifyChanged();
                return true;
            }
        }
        return false;
    }

    /**
     * Closes every overlay this class manages: genre drawer, date/time picker, navigation drawer,
     * channel drawer, remember chooser and program filter. The more frame stays as it is.
     */
    @Override
    public void hideFloating() {
        super.hideFloating();

        onHideGenres(true);
        onHideDateTimePicker();
        hideNavigation();
        hideChannelSelectDrawer();
        hideDetailsRemember();
        onHideProgramFilter();
    }

    /**
     * Same as hideFloating, but exception 1 keeps the channel drawer open; the channel search uses
     * it so the filtered list stays visible.
     */
    public void hideFloatingWithException(int exception) {
        super.hideFloating();
        onHideDateTimePicker();
        onHideGenres(true);
        hideNavigation();
        hideDetailsRemember();
        onHideProgramFilter();

        if (exception != 1) {
            hideChannelSelectDrawer();
        }
    }

    public void hideDetailsRemember() {
        final View aRemember = findViewById(R.id.broadcast_details_remember);
        if (aRemember!=null) {
            aRemember.setVisibility(View.GONE);
        }
    }

    /**
     * Applies a typed channel search as the filter of the drawer's channel list and clears the
     * field.
     */
    public void onChannelSearchSubmit(View aSubmitView) {
        final View aView = findViewById(R.id.channelsearch);

        if (aView instanceof TextView) {
            final TextView aInput = (TextView) aView;

            String aText = Helper.mangleSearchString(aInput.getText().toString(), false);
            if (aText.length() > 0) {
                // The normalised text must hold at least two characters besides '*' and spaces.
                // Example: a normalised "a*" counts 1 and is rejected, "ab*" counts 2 and passes.
                if (aText.length() - Helper.countCharIn(aText, '*') - Helper.countCharIn(aText, ' ') < 2) {
                    setShortMessage("Suchfeld muss mindestens zwei Zeichen beinhalten.");
                    return;
                }

                SoftInputUtil.hideSoftKeyboardRecursive(aView);

                aInput.setText(Helper.EMPTY_STRING);

                if (aDrawerViewChannelSelect != null) {
                    final AdapterView aListChannels = ViewUtil.findViewByClass(aDrawerViewChannelSelect, AdapterView.class);
                    if (aListChannels != null) {
                        if (aListChannels.getAdapter() instanceof FilteredChannelGroupChannelAdapter) {
                            ((FilteredChannelGroupChannelAdapter) aListChannels.getAdapter()).setFilterText(aText);
                        }
                    }
                }

                // hide all floating views except the channel drawer
                hideFloatingWithException(1);
            }
        }
    }

    /**
     * Live filtering while typing; only a filtering wrapper adapter receives the text.
     */
    public void onChannelSearchChanged(CharSequence pTextEdit) {
        if (aDrawerViewChannelSelect != null) {
            final AdapterView pListChannels = ViewUtil.findViewByClass(aDrawerViewChannelSelect, AdapterView.class);
            if (pListChannels != null) {
                if (pListChannels.getAdapter() instanceof FilteredChannelGroupChannelAdapter) {
                    ((FilteredChannelGroupChannelAdapter) pListChannels.getAdapter()).setFilterText(pTextEdit.toString());
                }
            }
        }
    }

    /**
     * Touching the glass panel closes the overlays, not the more frame.
     */
    public void onGlasPaneTouch (View aButton) {
        hideFloating();
    }

    /**
     * The search field is cleared and the sender item resynced even when the drawer was already
     * closed.
     */
    protected void hideChannelSelectDrawer() {
        if (aDrawerViewChannelSelect != null) {
            if (aDrawerViewChannelSelect.isDrawerOpen()) {
                SoftInputUtil.hideSoftKeyboard(aDrawerViewChannelSelect);

                aDrawerViewChannelSelect.closeDrawer();
            }
            final TextView aTextView = ViewUtil.findViewByClass(aDrawerViewChannelSelect, EditText.class);
            if (aTextView != null) {
                aTextView.setText("");
            }
            setChannelNavigationItem(false);
        }
    }

    /**
     * Closes the more frame only when the channel list is the visible content.
     */
    public void onHideChannels() {
        // close content "Sender"
        final View aContent = getMoreFrameContent();
        if (aContent != null) {
            if (aContent.getId() == R.id.listing_channels) {
                hideMoreFrame(null);
            }
        }
    }

    /**
     * Closes the genre drawer and then deselects its item unless the drawer still reports open.
     */
    public void onHideGenres(boolean aAnimate) {
        if (aDrawerViewGenres != null)
        {
            aDrawerViewGenres.closeDrawer();
        }
        setGenreNavigationItem(false);
    }

    /**
     * Opening first closes the channel list and all overlays, which also closes this drawer, and
     * then the toggle opens it.
     */
    public void onToggleGenres(View aButton) {
        if ( aDrawerViewGenres != null) {
            if (aDrawerViewGenres.isDrawerOpen()) {
                onHideGenres(false);
            } else {
                onHideChannels();
                hideFloating();

                aDrawerViewGenres.toggleDrawer();
            }
        }
    }

    /**
     * selects the genres navigation item if requested or if the genres drawer is open, deselects it otherwise.
     *
     * @param pSelect request selection
     * @return selected or not
     */
    protected boolean setGenreNavigationItem(boolean pSelect) {
        // Selection is forced when requested and otherwise follows the drawer's open state.
        final boolean aVisible = (aDrawerViewGenres != null && aDrawerViewGenres.isDrawerOpen());

        if (pSelect || aVisible) {
            setNavigationItemSelected(KlackViewEnum.genres, true, false);
            return true;
        }

        setNavigationItemSelected(KlackViewEnum.genres, false, false);
        return false;
    }

    /**
     * selects the channel navigation item if requested or if the channel drawer is open, deselects it otherwise.
     * @param pSelect request selection
     * @return selected or not
     */
    protected boolean setChannelNavigationItem(boolean pSelect) {
        // Same rule as setGenreNavigationItem, for the channel drawer and the sender item.
        final boolean  aVisible = (aDrawerViewChannelSelect != null && aDrawerViewChannelSelect.isDrawerOpen());

        if (pSelect || aVisible) {
            setNavigationItemSelected(KlackViewEnum.sender, true, false);
            return true;
        }

        setNavigationItemSelected(KlackViewEnum.sender, false, false);
        return false;
    }

    /**
     * Keeps only one drawer open and syncs the navigation item of the drawer that changed.
     */
    public void onDrawerStateChanged(DrawerView pSender, boolean pOpen) {
        final DrawerView aGenreMenu = ViewUtil.findViewByClass(findViewById(R.id.menu_genres_multi_tele), DrawerView.class);

        // Opening any drawer closes the genre drawer, the multi-genre menu, every drawer of the
        // DrawerLayout and the channel drawer, each except the sender itself.
        if (pOpen) {
            // one and only drawer is opened
            if (pSender != aDrawerViewGenres && aDrawerViewGenres != null) {
                aDrawerViewGenres.closeDrawer();
            }
            if (pSender != aGenreMenu && aGenreMenu != null) {
                aGenreMenu.closeDrawer();
            }
            if (aDrawerLayout != null) {
                aDrawerLayout.closeDrawers();
            }
            if (pSender != aDrawerViewChannelSelect && aDrawerViewChannelSelect != null) {
                aDrawerViewChannelSelect.closeDrawer();
            }
        } else {
            // Closing the channel drawer runs its cleanup of search text and selection.
            if (pSender == aDrawerViewChannelSelect) {
                hideChannelSelectDrawer();
            }
        }


        if (pSender == aDrawerViewGenres || pSender == aGenreMenu) {
            setGenreNavigationItem(pOpen);
        } else if (pSender == aDrawerViewChannelSelect) {
            setChannelNavigationItem(pOpen);
        }
    }

    /**
     * Request codes: 1 login, 3 logout, 4 register, 5 remember. The superclass receives every
     * result afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 1:
                onHandleLoginResult(resultCode, data);
                break;
            case 3:
                onHandleLogoutResult(resultCode, data);
                break;
            case 4:
                onHandleRegisterResult(resultCode, data);
                break;
            case 5:
                onHandleRememberResult(resultCode, data);
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Password fields are cleared whatever the result. Messages come from the result when present
     * and show for 10 s on success and 5 s on failure.
     */
    private void onHandleRegisterResult(int resultCode, Intent data) {
        final View aContent = findViewById(R.id.subframe_login);

        // clear passwords
        View aPasswordField = aContent.findViewById(R.id.myklackRegisterPassword);
        if (aPasswordField != null) {
            ((TextView) aPasswordField).setText("");
        }
        aPasswordField = aContent.findViewById(R.id.myklackRegisterPasswordRepeat);
        if (aPasswordField != null) {
            ((TextView) aPasswordField).setText("");
        }

        // On success the other fields and checkboxes are reset, and the login form gets the
        // registered name, an empty password and focus. The focus listener is removed first, so
        // the stored-password placeholder logic no longer touches the field.
        if(resultCode== Activity.RESULT_OK) {
            // clear entered values
            ((TextView) aContent.findViewById(R.id.myklackRegisterUsername)).setText("");
            ((TextView) aContent.findViewById(R.id.myklackRegisterEmail)).setText("");

            ((CompoundButton)aContent.findViewById(R.id.myklackRegisterAgb)).setChecked(false);
            ((CompoundButton) aContent.findViewById(R.id.myklackRegisterPrivacy)).setChecked(false);

            // let use registered account to log in.
            ((TextView) aContent.findViewById(R.id.myklackLoginUsername)).setText(data != null ? data.getStringExtra("loginUsername") : "");

            ((TextView) aContent.findViewById(R.id.myklackLoginPassword)).setOnFocusChangeListener(null);
            ((TextView) aContent.findViewById(R.id.myklackLoginPassword)).setText("");
            ((TextView) aContent.findViewById(R.id.myklackLoginPassword)).requestFocus();

            if(data != null && data.hasExtra("registerProgressMessage")) {
                setShortMessage(this.getIntent(), data.getStringExtra("registerProgressMessage"), 10000L);
            }
            else {
                setShortMessage(this.getIntent(), 10000L, R.string.textShortMessageRegisterSuccess);
            }

        } else {
            if(data != null && data.hasExtra("registerProgressMessage")) {
                setShortMessage(this.getIntent(), data.getStringExtra("registerProgressMessage"), 5000L);
            }
            else {
                setShortMessage(this.getIntent(), 5000L, R.string.textShortMessageRegisterFailed);
            }
        }
    }

    /**
     * Only OK and CANCELED are handled. Success closes the login form if it is still the visible
     * content.
     */
    private void onHandleLoginResult(int pResultCode, Intent aData) {

        if (pResultCode == Activity.RESULT_OK) {
            // Login successful and done

            if(aData != null && aData.hasExtra("loginMessage")) {
                setShortMessage(this.getIntent(), aData.getStringExtra("loginMessage"));
            }
            else {
                setShortMessage(this.getIntent(), R.string.textShortMessageLoginSuccessName, Session.getInstance().getUsername().toString());
            }

            // close login view
            final View pContentView=getMoreFrameContent();
            if(pContentView!=null) {
                if (pContentView.getId() == R.id.subframe_login) {
                    hideMoreFrame(null);
                }
            }
        } else if (pResultCode == Activity.RESULT_CANCELED) {

            // Login failed
            if (aData != null && aData.hasExtra("loginMessage")) {
                setShortMessage(this.getIntent(), aData.getStringExtra("loginMessage"), 5000L);
            } else {
                setShortMessage(this.getIntent(), R.string.textShortMessageLoginFailed);
            }
        }
    }

    /**
     * Any result other than OK counts as a failed logout.
     */
    private void onHandleLogoutResult(int pResultCode, Intent aData) {

        if(pResultCode == Activity.RESULT_OK) {
            // Logout successful and done
            setShortMessage(this.getIntent(), R.string.textShortMessageLogoutSuccess);
        } else {
            setShortMessage(this.getIntent(), R.string.textShortMessageLogoutFailure);
        }
    }

    /**
     * Codes below 1 are ignored; others map to ModificationResult ordinal code - 1, so code 1 is
     * the first constant. Added, Changed and Nothing may switch alarms on.
     */
    private void onHandleRememberResult(int pResultCode, Intent aData) {
        long aBroadcastId;
        ModificationResult aModificationResult;

        // result codes are ModificationResult ordinal + 1
        if (pResultCode < 1) {
            return;
        }

        aBroadcastId = aData.getLongExtra("broadcastId", -1L);
        // Only Added, Removed and Changed reach the re-render below; the other cases return after
        // their message.
        aModificationResult = ModificationResult.values()[pResultCode - 1];

        switch(aModificationResult) {
            case Added      :
                if (firstEnableAlarm(aBroadcastId)) {
                    setShortMessage(this.getIntent(), "Sendung wurde zum Merkzettel hinzugefügt und Alarm aktiviert.");
                } else {
                    setShortMessage(this.getIntent(), "Sendung wurde zum Merkzettel hinzugefügt.");
                }
                break;
            case Removed    :
                setShortMessage(this.getIntent(), "Sendung wurde vom Merkzettel entfernt.");
                break;
            case Changed    :
                if (firstEnableAlarm(aBroadcastId)) {
                    setShortMessage(this.getIntent(), "Sendung wurde im Merkzettel verändert und Alarm aktiviert.");
                } else {
                    setShortMessage(this.getIntent(), "Sendung wurde im Merkzettel verändert.");
                }
                break;
            case Nothing    :
                if (firstEnableAlarm(aBroadcastId)) {
                    setShortMessage(this.getIntent(), "Alarm wurde aktiviert.");
                }
                return;
            case LimitReached:
                setShortMessage(this.getIntent(), "Die maximale Anzahl gemerkter Sendungen wurde bereits erreicht.", 2000L);
                return;
            case Failure    :
                setShortMessage(this.getIntent(), "Ein Fehler ist im Merkzettel aufgetreten." , 5000L);
                return;
            default :
                break;
        }

        // refresh the remember button in the shown details
        if (aDetailData != null && aDetailData.broadcastId == aBroadcastId && aDetailData.broadcast != null) {
            // The details are re-rendered only when they belong to this broadcast, so the remember
            // toggle shows the new state.
            onShowDetails(aDetailData.broadcast.id, aDetailData.broadcast.time, aDetailData.broadcast, true);
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onChannelGroupSelected(ChannelGroup pChannelGroup) {
        // A group choice drops the single-channel filter, and with the Now hint also the fixed
        // time, so the listing returns to now. Details close and the screen refreshes even for a
        // null group.
        if (pChannelGroup != null) {
            final Intent aIntent = getIntent();

            aIntent.removeExtra("channel");

            final int aTimeHint = aIntent.getIntExtra("timeHint", -1);
            if (aTimeHint == Time.Now.ordinal()) {
                // switch back time to "now"
                aIntent.removeExtra("time");
            }
            aIntent.putExtra("channelgroup", pChannelGroup.getId());
            try {
                // The group is also stored in preferences; a failure there is only printed.
                final SharedPreferences prefs = getSharedPreferences("pref_tv_topics", Context.MODE_PRIVATE);
                prefs.edit().putInt("channelgroup", pChannelGroup.getId()).commit();
            } catch (Throwable t) { t.printStackTrace(); }
            setShortMessage(aIntent, R.string.textShortMessageChannelGroupSelected, pChannelGroup.getName());

        }

        hideMoreFrameDetails();

        // perform refresh
        doRefresh();
    }

    /**
     * Outside the program screen the choice goes into a new program Intent that carries the
     * current extras.
     */
    public void onGenreSelected(Genre pGenre) {
        Intent aIntent;
        if (this instanceof ProgramActivityTablet) {
            aIntent = getIntent();
        } else {
            aIntent = createIntent(this, ProgramActivityTablet.class);
        }

        // check if current genre is re-selected
        if (aIntent.getShortExtra("genre", (short) -1) != pGenre.getId()) {
            // Choosing the active genre again clears it, and ALL or id -1 clears it too.
            if (pGenre == Genre.ALL || pGenre.getId() == -1) {
                aIntent.removeExtra("genre");
            } else {
                aIntent.putExtra("genre", pGenre.getId());
            }
            setShortMessage(aIntent, R.string.textShortMessageGenreSelected, pGenre.getName());
        } else {
            // remove genre if current genre is re-selected
            aIntent.removeExtra("genre");
            setShortMessage(aIntent, R.string.textShortMessageGenreUnselected);
        }

        hideFloating();

        // perform refresh
        if (aIntent == getIntent()) {
            // if current view is shown, refresh instead of starting a new activity
            aIntent.removeExtra("timeUsed");
            // On the program screen timeUsed is dropped, so the next refresh takes the time from
            // the time extra or from now.
            hideMoreFrameDetails();
            doRefresh();
        } else {
            startActivity(aIntent);
        }
    }

    /**
     * Same pattern as onGenreSelected: on the program screen the Intent is updated and refreshed,
     * elsewhere the program screen is started; the channel drawer closes either way.
     */
    public void onChannelSelected(Channel pChannel) {
        Intent aIntent;

        final boolean aInThisView = (this instanceof ProgramActivityTablet);

        if (aInThisView) {
            aIntent = getIntent();
        } else {
            aIntent = createIntent(this, ProgramActivityTablet.class);
        }
        // Dropping timeUsed makes the next refresh recompute the shown time.
        aIntent.removeExtra("timeUsed");

        aIntent.putExtra("channel", pChannel.getId());
        setShortMessage(aIntent, R.string.textShortMessageChannelSelected, pChannel.getName());

        if (aInThisView) {
            // close any detail frame if shown
            hideMoreFrame(null);
            SoftInputUtil.hideSoftKeyboard(getMoreFrame());
            doRefresh();
        } else {
            startActivity(aIntent);
        }

        hideChannelSelectDrawer();
    }

    /**
     * Maps the clock buttons' string tags to quick time choices; an unknown tag is only logged.
     */
    @Override
    public void onTimeClicked(View aTimeClockView) {
        final Object aTag = aTimeClockView.getTag();

        if (aTag != null) {
            if (aTag.equals("clock_now")) {
                onTimeSelected(Time.Now);
            } else if (aTag.equals("clock_primetime")) {
                onTimeSelected(Time.PrimeTime);
            } else if(aTag.equals("clock_other")) {
                onTimeSelected(Time.OtherTime);
            } else if(aTag.equals("clock_fulltime")) {
                onTimeSelected(Time.FullTime);
            } else if(aTag.equals("clock_nighttime")) {
                onTimeSelected(Time.NightTime);
            } else {
                Log.w(this, "invalide tag in onTimeCLicked(View view)");
            }
        }
    }

    /**
     * No preloaded info, so full details are requested by id and start time.
     */
    public boolean onShowDetails(long pBroadcastId, int pDate) {
        return onShowDetails(pBroadcastId, pDate, null, false);
    }

    /**
     * Closes the more frame only when it shows broadcast details; other content such as login
     * stays.
     */
    void hideMoreFrameDetails() {
        final View aContent = getMoreFrameContent();
        if (aContent != null && aContent.getId() == R.id.broadcast_details) {
            hideMoreFrame(null);
        }
    }

    public void onHideSoftInput(View pSender) {
        SoftInputUtil.hideSoftKeyboard(pSender);
    }

    public void onBackPressed(View pSender) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // On screens below xlarge, back first closes visible more-frame content.
        if (isLargeOnly() && getMoreFrameContent() != null) {
            // leave content frame
            hideMoreFrame(null);
            return;
        }

        super.onBackPressed();
    }

    /**
     * Back first leaves fullscreen video in the details pane and consumes the key.
     */
    @Override
    public boolean onKeyDown(int pKeyCode, KeyEvent aEvent) {
        if (pKeyCode == KeyEvent.KEYCODE_BACK) {
            final View aContent = getMoreFrameContent();
            if (aContent != null && aContent.getId() == R.id.broadcast_details) {
                // leave fullscreen video first
                final JWPlayerConfigurationAssistance.MyJWPlayerHandler aPlayerHandler = (JWPlayerConfigurationAssistance.MyJWPlayerHandler) aContent.getTag(R.id.tag_jw_player_handler);
                if (aPlayerHandler != null && aPlayerHandler.isFullScreen()) {
                    aPlayerHandler.changeScreenTo(false);

                    return true;
                }
            }
        }

        return super.onKeyDown(pKeyCode, aEvent);
    }

    /**
     * True for every screen size class below xlarge, including small and normal.
     */
    protected boolean isLargeOnly() {
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Change in tracking mode clicked.
     * @param aButton switch
     * @param aEnabled true if tracking's requested.
     */
    public void onTrackingModeChanged(CompoundButton aButton, boolean aEnabled) {
        // Messages and the refresh follow only when setTrackingEnabled reports success.
        if (AbstractApplication.setTrackingEnabled(this, aEnabled)) {
            if (aEnabled) {
                setShortMessage(getIntent(), R.string.textShortMessageTrackingEnabled);
            } else {
                setShortMessage(getIntent(), R.string.textShortMessageTrackingDisabled);
            }

            doRefresh();
        }
    }

    /**
     * User tries to send a mail, start mail app.
     */
    public void onMailToClicked(View pView, String pMailTo) {
        final MailTo aAdress = MailTo.parse(pMailTo);

        // A mailto without subject is rebuilt with a default subject carrying the app version; the
        // other headers are kept and URI-encoded.
        if (aAdress.getSubject() == null) {
            final Map<String, String> aParams = aAdress.getHeaders();
            final StringBuilder aBuilder = new StringBuilder();

            // re-create raw mail to address with default subject
            aBuilder.append("mailto:").append(aAdress.getTo()).append('?');
            aParams.remove("to");
            aParams.put("subject", "Example Android Tablet App (" + AbstractApplication.getAppVersion(this) + ")");

            for (Map.Entry<String, String> aEntry : aParams.entrySet()) {
                aBuilder.append(Uri.encode(aEntry.getKey())).append('=').append(Uri.encode(aEntry.getValue())).append('&');
            }
            // delete last '&'
            aBuilder.deleteCharAt(aBuilder.length() - 1);
            // Headers follow the map's iteration order, each ending in '&', and the last one was
            // removed above.
            pMailTo = aBuilder.toString();
        }

        try {
            final Intent aIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pMailTo));

            aIntent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
            startActivity(aIntent);
        } catch (ActivityNotFoundException aException) {
            Log.e(this, aException);

            Toast.makeText(this, "Es konnte keine passende App für den E-Mailversand gefunden.", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Starts the search screen with the typed text; the search screen gets the current extras
     * through createIntent.
     */
    public void onQuickSearchSubmit (View aButton) {
        final View aView = findViewById(R.id.quicksearch);
        if (! (aView instanceof TextView)) {
            return;
        }
        final Intent aIntent =createIntent(this, SearchActivityTablet.class);
        final TextView aInput = (TextView) aView;
        String aSearchText = ((TextView) aView).getText().toString();

        // The raw text goes into searchTitle before normalising.
        if(aSearchText.length() > 0) {
            aIntent.putExtra("searchTitle", aSearchText);
        } else {
            aIntent.removeExtra("searchTitle");
        }

        // The normalised text must hold at least two characters besides '*' and spaces, the same
        // rule as the channel search.
        aSearchText = Helper.mangleSearchString(aSearchText, false);
        if (aSearchText.length() <= 0) {
            return;
        }

        if (aSearchText.length() - Helper.countCharIn(aSearchText, '*') - Helper.countCharIn(aSearchText, ' ') < 2) {
            setShortMessage("Suchfeld muss mindestens zwei Zeichen beinhalten.");
            return;
        }
        SoftInputUtil.hideSoftKeyboardRecursive (aView);

        aInput.setText(Helper.EMPTY_STRING);

        // The channel group extra is always 0 here.
        int aChannelGroup= 0;

        // do perform search
        aIntent.putExtra("searchChannelGroup", (short) aChannelGroup);
        startActivity(aIntent);

        // close subframes
        hideFloating();
    }

    /**
     * Closes the genre drawer and the multi-genre menu; the channel drawer is left open.
     */
    private void closeDrawerViews() {
        if (aDrawerViewGenres != null) {
            aDrawerViewGenres.closeDrawer();
        }
        // close the multi genre menu too
        final DrawerView aGenreMenu=ViewUtil.findViewByClass(findViewById(R.id.menu_genres_multi_tele), DrawerView.class);
        if (aGenreMenu!=null) {
            aGenreMenu.closeDrawer();
        }
    }

    /**
     * Besides the superclass, every view in the left bar tagged with a KlackViewEnum under
     * klackViewTag is synced: the matching one gets pSelected, and with pExclusive all others are
     * deselected.
     */
    @Override
    protected void setNavigationItemSelected(KlackViewEnum pView, boolean pSelected, boolean pExclusive) {
        super.setNavigationItemSelected (pView, pSelected,  pExclusive);

        View aContent = findViewById(R.id.navigationbar_left);

        if (aContent != null) {
            for (View aView : ViewUtil.findViewsWithTagKey(aContent, R.id.klackViewTag)) {
                if (aView.getTag(R.id.klackViewTag) == pView) {
                    aView.setSelected(pSelected);
                } else if (pExclusive) {
                    aView.setSelected(false);
                }
            }
        }

    }

    /**
     * Same file and key as the literals in onBroadcastRemember and onBroadcastRememberSelected;
     * they must stay equal.
     */
    static String CURRENT_REMEMBER_TYPE_PREFS = "remember_prop";
    static String CURRENT_REMEMBER_TYPE_KEY = "remember_time";

    protected String getCurrentRememberTypeAsString(boolean aUseForInitial) {
        final SharedPreferences aPreferences = getSharedPreferences(CURRENT_REMEMBER_TYPE_PREFS, Context.MODE_PRIVATE);
        String aRememberTypeName = aPreferences.getString(CURRENT_REMEMBER_TYPE_KEY, "NOTHING");

        // With no stored value, RememberWithNotificationAtBegin is stored and returned, so later
        // readers see a stored type.
        if(aRememberTypeName.equals("NOTHING")) {
            aRememberTypeName= RememberType.RememberWithNotificationAtBegin.toString();

            // store the default
            getSharedPreferences(CURRENT_REMEMBER_TYPE_PREFS, Context.MODE_PRIVATE).edit().putString(CURRENT_REMEMBER_TYPE_KEY, aRememberTypeName).apply();
        }

        return aRememberTypeName;
    }

    @Override
    public void onCalendarDaySelected(int pDate) {
        // pDate is in seconds.
        final Calendar aSelectedCalendar = Calendar.getInstance();

        aSelectedCalendar.setTimeInMillis(pDate * 1000L);

        final Calendar aTimeCalendar = Calendar.getInstance();
        final int aTime = getIntent().getIntExtra("time", -1);

        if (aTime != -1) {
            // Keeps the hour and minute of the time extra, or of now, and moves them onto the
            // chosen day. Example: a time of 20:15 and a chosen day give that day at 20:15.
            aTimeCalendar.setTimeInMillis((aTime - (aTime % 60)) * 1000L);
        } else {
            // no time known yet, use "now"
            int aTimeNow = (int)(System.currentTimeMillis() / 1000L);

            aTimeCalendar.setTimeInMillis((aTimeNow - (aTimeNow % 60)) * 1000L);
        }

        // selected day with the current time of day
        aSelectedCalendar.set(Calendar.HOUR_OF_DAY, aTimeCalendar.get(Calendar.HOUR_OF_DAY));
        aSelectedCalendar.set(Calendar.MINUTE, aTimeCalendar.get(Calendar.MINUTE));
        aSelectedCalendar.clear(Calendar.SECOND);

        onTimeSelected(aSelectedCalendar.getTimeInMillis());
    }

    public void onPasswordLostClicked(View pSender) {
        InAppBrowserActivity.startActivity(this, AbstractApplication.formatDevUrl(this, getString(R.string.url_lostpassword)), false);
    }

    // ------------------------ titles
    protected void setPrimaryTitle(int pMessage) {
        final View aTitle = findViewById(R.id.navigation_top_title_primary);
        if (aTitle instanceof TextView) {
            if(pMessage == 0) {
                aTitle.setVisibility(View.GONE);
            } else {
                ((TextView) aTitle).setText(pMessage);
                aTitle.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Null or empty text hides the title; the int overload hides on 0.
     */
    protected void setPrimaryTitle(CharSequence pMessage) {
        final View aTitle = findViewById(R.id.navigation_top_title_primary);
        if (aTitle instanceof TextView) {
            if (pMessage == null || pMessage.length()==0) {
                aTitle.setVisibility(View.GONE);
            } else {
                ((TextView) aTitle).setText(pMessage);
                aTitle.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Same rule as the primary title, for the secondary title view.
     */
    protected void setSecondaryTitle(CharSequence pMessage) {
        final View aTitle = findViewById(R.id.navigation_top_title_secondary);
        if (aTitle instanceof TextView) {
            if(pMessage==null || pMessage.length()==0) {
                aTitle.setVisibility(View.GONE);
            } else {
                ((TextView) aTitle).setText(pMessage);
                aTitle.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void setSecondaryTitle(int pMessage) {
        final View aTitle = findViewById(R.id.navigation_top_title_secondary);
        if (aTitle instanceof TextView) {
            if(pMessage == 0) {
                aTitle.setVisibility(View.GONE);
            } else {
                ((TextView) aTitle).setText(pMessage);
                aTitle.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Same rule as the primary title, for the tertiary title view.
     */
    protected void setTertiaryTitle(CharSequence pMessage) {
        final View aTitle = findViewById(R.id.navigation_top_title_tertiary);
        if (aTitle instanceof TextView) {
            if(pMessage==null || pMessage.length()== 0) {
                aTitle.setVisibility(View.GONE);
            } else {
                ((TextView) aTitle).setText(pMessage);
                aTitle.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void setTertiaryTitle(int pMessage) {
        final View aTitle = findViewById(R.id.navigation_top_title_tertiary);
        if (aTitle instanceof TextView) {
            if(pMessage == 0) {
                aTitle.setVisibility(View.GONE);
            } else {
                ((TextView) aTitle).setText(pMessage);
                aTitle.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * pTime is in seconds, while formatDay expects milliseconds.
     */
    CharSequence formatDate(int pTime) {
        final SpannableStringBuilder aDateTime = new SpannableStringBuilder();
        formatDay(aDateTime, pTime * 1000L, null);
        return aDateTime;
    }

    boolean formatDay(SpannableStringBuilder r, long pTime, Time pTimeHint) {
        final Calendar aCalendar = Calendar.getInstance();

        aCalendar.setTimeInMillis(pTime);

        final int aResId = R.array.dateDayShort;

        final int aStart = r.length();
        // The weekday index comes from CalendarUtil with Monday first and selects a short name
        // from dateDayShort.
        r.append(getResources().getStringArray(aResId)[CalendarUtil.getDayOfWeekStartingMonday(pTime)]);
        if (aDateSpanDay == null) {
            aDateSpanDay = new FakeBoldSpan();
        }
        r.setSpan(aDateSpanDay, aStart, r.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // The date follows as " dd.MM.yyyy"; the method always returns true.
        r.append(' ').append(DateFormat.format("dd.MM.yyyy", aCalendar));

        return true;
    }

    CharSequence formatDateTime(int pTimeInt, Time pTimeHint) {
        final long pTime = pTimeInt * 1000L;
        final SpannableStringBuilder r = new SpannableStringBuilder();

        if (formatDay(r, pTime, pTimeHint)) {
            // The time is appended as " kk:mm" (24-hour, hours 1 to 24) and gets the second shared
            // span.
            final CharSequence aTimeString = DateFormat.format("kk:mm", pTime);
            if (aDateSpanTime == null) {
                aDateSpanTime = new FakeBoldSpan();
            }

            r.append(' ').append(aTimeString);
            r.setSpan(aDateSpanTime, r.length() - aTimeString.length(), r.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return r;
    }

    /**
     * Reads teleThemeDialog from the current theme and falls back to Theme_Dialog.
     */
    public int getThemeDialogResId() {
        int id = R.style.Theme_Dialog;
        TypedArray tArray = getTheme().obtainStyledAttributes(new int[]{R.attr.teleThemeDialog});
        if(tArray != null) {
            id = tArray.getResourceId(0, R.style.Theme_Dialog);
            tArray.recycle();
        }
        return id;
    }

    /**
     * Same lookup with teleThemeDialogQuestion and Theme_Dialog_Question.
     */
    public int getThemeDialogQuestionResId() {
        int id = R.style.Theme_Dialog_Question;
        TypedArray tArray = getTheme().obtainStyledAttributes(new int[]{R.attr.teleThemeDialogQuestion});
        if(tArray != null) {
            id = tArray.getResourceId(0, R.style.Theme_Dialog_Question);
            tArray.recycle();
        }
        return id;
    }

    /**
     * Only left-bar items carry a theme id; the application applies it when it is an
     * AbstractApplication.
     */
    public void onSetThemeClick(final View view) {
        if (view instanceof ItemNavigationLeftBar) {
            final int themeId = ((ItemNavigationLeftBar) view).getThemeResId();
            final Context aApplicationContext = getApplicationContext();
            if (aApplicationContext instanceof AbstractApplication) {
                ((AbstractApplication) aApplicationContext).setCurrentTheme(this, themeId);
            }
        }
    }

    /**
     * Called on news ticker updates before the drawer is bound; it then returns at once.
     */
    @Override
    public void onNewsTickerUpdate() {
        if(aDrawerNavigation==null) return;

        final View aView = ViewUtil.findViewByTag(aDrawerNavigation, R.id.klackViewTag, KlackViewEnum.news);
        if(aView == null)
            return;

        final TextView aNewsIdx = (TextView) aView.findViewById(R.id.entity_news_idx);
        if(aNewsIdx== null)
            return;

        final int n = DailyContentManager.getNewNews();
        if(n <= 0) {
            aNewsIdx.setVisibility(View.GONE);
            return;
        }

        if(aNewsIdx != null) {
            aNewsIdx.setText(String.valueOf(n));
            aNewsIdx.setVisibility(View.VISIBLE);
        }
    }

    //-------------------------------------------------------------------------------------------------------------------------------

    protected void showTvTopic (int pTVTopicId, String pTVTopicTitle) {
        // Sets topic title and id, stationType -1, time now and timeGroup 12, closes overlays and
        // the more frame, then refreshes when already on the topics screen or starts it.
        final Intent aIntent;

        final boolean aInThisView = (this instanceof TVTopicsActivityTablet);

        if (aInThisView) {
            aIntent = getIntent();
        } else {
            aIntent = createIntent(this, TVTopicsActivityTablet.class);
        }
        final int aCurrentTime = (int) (System.currentTimeMillis() / 1000L);

        aIntent.putExtra("tvTopicTitle", pTVTopicTitle);
        aIntent.putExtra("tvTopicId", pTVTopicId);
        aIntent.putExtra("stationType", -1);
        aIntent.putExtra("time", aCurrentTime);
        aIntent.putExtra("timeGroup", 12);

        // close Sub-Layers
        hideFloating();
        hideMoreFrame(null);

        if (aInThisView) {
            doRefresh();
        } else {
            startActivity(aIntent);
        }
    }

    // ------------------------------------------------
    protected void setViewVisibility(View pSubView, int pViewId, int pNewVisibility) {
        // Looks in pSubView when given, else in the whole activity, and changes visibility only
        // when it differs.
        View aView;
        if(pSubView != null) {
            aView = pSubView.findViewById(pViewId);
        } else {
            aView = findViewById(pViewId);
        }
        if (aView != null && aView.getVisibility() != pNewVisibility) {
            aView.setVisibility(pNewVisibility);
        }
    }

    /**
     * opens the url in the in app browser.
     */
    @Override
    public void onLinkForInternalBrowserClicked(CharSequence pUrl) {
        // Null or empty URLs are ignored.
        if (pUrl == null || pUrl.length() == 0) {
            return;
        }
        hideFloating();

        InAppBrowserActivity.startActivity(this, pUrl.toString(), false);
    }

    /**
     * Tags of other types are ignored.
     */
    public void onShareClicked(View pSender) {
        final Object aObject = pSender.getTag();
        if (aObject instanceof OnDemandItem) {
            handleOnDemandShare((OnDemandItem)aObject);
        } else if (aObject instanceof Movie) {
            handleCinemaShare((Movie) aObject);
        }
    }

    /**
     * Builds header, title, optional subtitle, then a line of genre, country and year joined by ",
     * " with only the present parts, then the detail URL from the format resource. Example: genre
     * "Drama", no country and year 2019 give "Drama, 2019". Full and short text are the same.
     */
    private void handleOnDemandShare(@NonNull OnDemandItem pOnDemandItem) {
        final String aTitle = Helper.selectNotEmpty(pOnDemandItem.title);

        final String aActualTitle = aTitle != null ? aTitle : "";
        final String aSubTitle = Helper.selectNotEmpty(pOnDemandItem.subTitle);

        final StringBuilder aStringBuilder = new StringBuilder();

        aStringBuilder.append("Meine OnDemand-Empfehlung via Example-App:\n");
        aStringBuilder.append(aActualTitle).append("\n");
        if (aSubTitle != null) {
            aStringBuilder.append(aSubTitle).append("\n");
        }

        final String aGenre=OnDemandOverseer.getGenreName(pOnDemandItem.genreId);
        final String aCountry=pOnDemandItem.country;
        // For on-demand items a year below 0 counts as missing, so 0 is shown.
        final String aYear=pOnDemandItem.year >= 0 ? String.valueOf(pOnDemandItem.year) : null;

        if (aGenre != null || aCountry != null || aYear != null) {
            boolean aNeedsComma = false;

            if (aGenre != null) {
                aStringBuilder.append(aGenre);
                aNeedsComma = true;
            }
            if (aCountry != null) {
                if (aNeedsComma) {
                    aStringBuilder.append(", ");
                }

                aStringBuilder.append(aCountry);
                aNeedsComma = true;
            }
            if (aYear != null) {
                if (aNeedsComma) {
                    aStringBuilder.append(", ");
                }

                aStringBuilder.append(aYear);
            }
            aStringBuilder.append("\n\n");
        }
        // The id is formatted with the English locale so the URL does not depend on device
        // settings.
        aStringBuilder.append(String.format(Locale.ENGLISH, getResources().getString(R.string.user_agent_url_on_demand_detail_format), String.valueOf(pOnDemandItem.id))).append("\n");

        final String aFullString = aStringBuilder.toString();

        final Intent aIntent = ShareActivity.createIntent(this, aActualTitle, aFullString , aFullString, Helper.selectNotEmpty(pOnDemandItem.getImageUrl()));

        startActivity(aIntent);
    }

    /**
     * Same layout as the on-demand share, but an empty country and a year of 0 or below count as
     * missing here.
     */
    private void handleCinemaShare(@NonNull Movie pMovie) {
        final String aTitle=Helper.selectNotEmpty(pMovie.title);

        final String aActualTitle = aTitle != null ? aTitle : "";
        final String aSubTitle = Helper.selectNotEmpty(pMovie.subTitle);

        final StringBuilder aStringBuilder = new StringBuilder();

        aStringBuilder.append("Meine Kino-Empfehlung via Example-App:\n");
        aStringBuilder.append(aActualTitle).append("\n");
        if (aSubTitle != null) {
            aStringBuilder.append(aSubTitle).append("\n");
        }

        final String aGenre = OnDemandOverseer.getGenreName(pMovie.genreId);
        final String aCountry=TextUtils.isEmpty(pMovie.country) ? null : pMovie.country;
        final String aYear=pMovie.year > 0 ? String.valueOf(pMovie.year) : null;

        if (aGenre != null || aCountry != null || aYear != null) {
            boolean aNeedsComma = false;

            if (aGenre != null) {
                aStringBuilder.append(aGenre);
                aNeedsComma = true;
            }
            if (aCountry != null) {
                if (aNeedsComma) {
                    aStringBuilder.append(", ");
                }

                aStringBuilder.append(aCountry);
                aNeedsComma = true;
            }
            if (aYear != null) {
                if (aNeedsComma) {
                    aStringBuilder.append(", ");
                }

                aStringBuilder.append(aYear);
            }
            aStringBuilder.append("\n\n");
        }

        aStringBuilder.append(String.format(Locale.ENGLISH, getResources().getString(R.string.user_agent_url_cinema_detail_format), String.valueOf(pMovie.id))).append("\n");

        final String aFullString = aStringBuilder.toString();

        final Intent aIntent = ShareActivity.createIntent(this, aActualTitle, aFullString, aFullString, Helper.selectNotEmpty(pMovie.getImageUrl()));

        startActivity(aIntent);
    }

    /**
     * The path is "/OnDemand/Detail/" followed by the genre type name, the genre name and the
     * title or id, each ending with '/'. Example: type "Film", genre "Drama", title "X" give
     * "/OnDemand/Detail/Film/Drama/X/".
     */
    protected void trackOnDemandDetailView (@NonNull OnDemandItem pOnDemand) {
        final StringBuilder aBuilder=new StringBuilder();
        aBuilder.append("/OnDemand/Detail/");

        final String genre=OnDemandOverseer.getGenreName(pOnDemand.genreId);
        final String oewaName = "Service/ProgrammeUndLokalfuehrer/TVProgramme/tele.at";

        final String aTitle = pOnDemand.title;
        final long aId = pOnDemand.id;
        final Genre aGenre = Session.getInstance().getGenre((short)pOnDemand.genreTypeId);
        final String aGenreLabel;

        if (aGenre != null) {
            aGenreLabel = aGenre.getName();
        } else {
            aGenreLabel = null;
        }

        if (Helper.ensureValidString(aGenreLabel)) {
            aBuilder.append(aGenreLabel);
            aBuilder.append('/');
        }

        if (Helper.ensureValidString(genre)) {
            aBuilder.append(genre);
            aBuilder.append('/');
        }

        if (Helper.ensureValidString(aTitle)) {
            aBuilder.append(aTitle);
            aBuilder.append('/');
        } else {
            aBuilder.append(aId);
            aBuilder.append('/');
        }

        final String trackentry = aBuilder.toString();

        trackCurrentPageView(trackentry);
        oewaContentPage(oewaName, trackentry);
    }

    /**
     * Same path scheme as the on-demand tracking, under "/Kino/Detail/".
     */
    protected void trackCinemaDetailView (@NonNull Movie pMovie) {
        final StringBuilder aBuilder=new StringBuilder();
        aBuilder.append("/Kino/Detail/");

        final String genre= OnDemandOverseer.getGenreName(pMovie.genreId);
        final String oewaName = "Service/ProgrammeUndLokalfuehrer/TVProgramme/tele.at";

        final String aTitle = pMovie.title;
        final long aId = pMovie.id;
        final Genre aGenre = Session.getInstance().getGenre((short)pMovie.genreTypeId);
        final String aGenreLabel;

        if (aGenre != null) {
            aGenreLabel = aGenre.getName();
        } else {
            aGenreLabel = null;
        }

        if (Helper.ensureValidString(aGenreLabel)) {
            aBuilder.append(aGenreLabel);
            aBuilder.append('/');
        }

        if (Helper.ensureValidString(genre)) {
            aBuilder.append(genre);
            aBuilder.append('/');
        }

        if (Helper.ensureValidString(aTitle)) {
            aBuilder.append(aTitle);
            aBuilder.append('/');
        } else {
            aBuilder.append(aId);
            aBuilder.append('/');
        }

        final String trackentry = aBuilder.toString();

        trackCurrentPageView(trackentry);
        oewaContentPage(oewaName, trackentry);
    }

    @Override
    public void onOfferItemClicked(OnDemandItem.OfferItem pItem) {
        // Items without a link do nothing.
        if (pItem != null && ! TextUtils.isEmpty(pItem.link)) {
            onLinkForInternalBrowserClicked(pItem.link);
        }
    }

    // ---------------------------------------------------------------

    @Override
    public void onBroadcastElementClicked (BroadcastNG pBroadcast) {
        // A null broadcast is ignored; otherwise details load by id and start time.
        if (pBroadcast != null) {
            onShowDetails(pBroadcast.id, pBroadcast.time);
        }
    }

    // ---------------------------------------------------------------

    protected void checkNavTopSplit() {
        // The split buttons change aViewType through setViewType, and the program filter button
        // toggles the filter drawer.
        final View aFrame = findViewById(R.id.navigation_top_splitted_background);

        if (aFrame != null) {
            aSplitter = ViewUtil.findViewByClass(aFrame, SplittedBackgroundView.class);
            aSplitterNG = ViewUtil.findViewByClass(aFrame, SplitterView.class);

            if (aSplitterNG != null) {
                // The splitter gets three elements and one color per element.
                final int aColors[] = new int[3];

                aColors[0] = ResourcesCompat.getColor(getResources(), R.color.on_demand_red_02, null);
                aColors[1] = ResourcesCompat.getColor(getResources(), R.color.on_demand_blue, null);
                aColors[2] = ResourcesCompat.getColor(getResources(), R.color.cinema_green, null);

                aSplitterNG.setInfo(3, aColors, 0x0f, 5);
            }

            final View aTvProgram = aFrame.findViewById(R.id.btn_program_split);

            if (aTvProgram != null) {
                aTvProgram.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View pSender) {
                        onBtnProgramSplitClicked();
                    }
                });
            }

            final View aOnDemand = aFrame.findViewById(R.id.btn_on_demand_split);

            if (aOnDemand != null) {
                aOnDemand.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View pSender) {
                        onBtnOnDemandSplitClicked();
                    }
                });
            }

            final View aCinema = aFrame.findViewById(R.id.btn_cinema_split);

            if (aCinema != null) {
                aCinema.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View pSender) {
                        onBtnCinemaSplitClicked();
                    }
                });
            }
        }
        // The program filter button is looked up in the default top navigation.
        final View defaultTopNav = findViewById(R.id.navigation_top_default);
        if(defaultTopNav != null) {
            final View programFilterButton = defaultTopNav.findViewById(R.id.btn_program_filter);
            if(programFilterButton != null) {
                programFilterButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View pSender) {
                        onToggleProgramFilter();
                    }
                });
            }
        }
    }

    /**
     * The older splitter is selected only for the program view; the newer one selects the element
     * at aViewType's ordinal.
     */
    protected void updateNavigationSplit() {

        if (aSplitter != null) {
            aSplitter.setSelected(aViewType == ViewType.VIEW_TYPE_PROGRAM);
        }

        if (aSplitterNG != null) {
            aSplitterNG.setSelectedElement(aViewType.ordinal());
        }

    }

    /**
     * Subclasses can override the split handlers to switch screens instead.
     */
    protected void onBtnProgramSplitClicked() {
        setViewType(ViewType.VIEW_TYPE_PROGRAM);
    }

    protected void onBtnOnDemandSplitClicked() {
        setViewType(ViewType.VIEW_TYPE_ON_DEMAND);
    }
    protected void onBtnCinemaSplitClicked() {
        setViewType(ViewType.VIEW_TYPE_CINEMA);
    }

    /**
     * Refreshes only when the type actually changes.
     */
    protected void setViewType(@NonNull ViewType pViewType) {
        if (pViewType != aViewType) {
            aViewType = pViewType;

            doRefresh();
        }
    }

    /**
     * Returns null when the split background is missing.
     */
    protected View getBtnProgramSplit () {
        final View frame = findViewById(R.id.navigation_top_splitted_background);
        if(frame != null) {
            return frame.findViewById(R.id.btn_program_split);
        }
        return null;
    }

    protected View getBtnOnDemandSplit () {
        final View frame = findViewById(R.id.navigation_top_splitted_background);
        if(frame != null) {
            return frame.findViewById(R.id.btn_on_demand_split);
        }
        return null;
    }

    protected View getBtnCinemaSplit () {
        final View frame = findViewById(R.id.navigation_top_splitted_background);
        if(frame != null) {
            return frame.findViewById(R.id.btn_cinema_split);
        }
        return null;
    }

    /**
     * Does nothing when the layout has no filter drawer.
     */
    private void onToggleProgramFilter() {
        final DrawerView aFilterMenu=(DrawerView) findViewById(R.id.tele_program_filters);
        if (aFilterMenu != null) {
            aFilterMenu.toggleDrawer();
        }
    }

    private void onShowProgramFilter() {
        final DrawerView aFilterMenu=(DrawerView) findViewById(R.id.tele_program_filters);
        if (aFilterMenu != null) {
            aFilterMenu.openDrawer();
        }
    }

    private void onHideProgramFilter() {
        final DrawerView aFilterMenu=(DrawerView) findViewById(R.id.tele_program_filters);
        if (aFilterMenu != null) {
            aFilterMenu.closeDrawer();
        }
    }

    /**
     * Tells the time handling that this screen shows program data.
     */
    @Override
    public int getTimeDataTypeOrdinal() {
        return ProgramTimesRecyclerAdapter.DataTypes.DATA_TYPE_PROGRAM.ordinal();
    }

    /**
     * Passes the time hint, the time extra (or now in seconds) and the current group to the filter
     * fragment when it is a ProgramFiltersFragment.
     */
    protected void updateProgramFilterFragment() {
        final Time aTimeHint = getTimeHintFromIntentForProgramFilter();
        final ChannelGroup aChannelgroup = getCurrentChannelGroup();
        final Intent aIntent = getIntent();
        int aTimeStamp = -1;
        if(aIntent != null) {
            int aTime = aIntent.getIntExtra("time", -1);
            aTimeStamp = (aTime == -1) ? (int)(System.currentTimeMillis() / 1000L) : aTime;
        }
        final Fragment aCurrentFragment = getSupportFragmentManager().findFragmentById(R.id.program_filters_fragment);
        if(aCurrentFragment instanceof ProgramFiltersFragment) {
            ((ProgramFiltersFragment) aCurrentFragment).refreshViewState(aTimeHint, aTimeStamp, aChannelgroup);
        }
    }

    /**
     * A stored hint of OtherTime, Now, PrimeTime or NightTime wins. Otherwise the hint comes from
     * timeUsed or time: 20:15 gives PrimeTime, 22:00 NightTime, anything else OtherTime. Without
     * time and hint, Now is stored and returned.
     */
    protected Time getTimeHintFromIntentForProgramFilter() {
        final Intent aIntent = getIntent();
        Time aTimeHint = Time.Now;
        final int aOrdinal = aIntent.getIntExtra("timeHint", -1);
        int aTime = aIntent.getIntExtra("timeUsed", -1);

        if(aTime == -1) {
            aTime = aIntent.getIntExtra("time", -1);
        }
        if(aTime != -1) {
            final CharSequence aNormalizedTimeString = DateFormat.format("kk:mm", aTime * 1000L);

            // derive the hint from the time of day
            if("20:15".equals(aNormalizedTimeString)) {
                aTimeHint = Time.PrimeTime;
            } else if("22:00".equals(aNormalizedTimeString)) {
                aTimeHint = Time.NightTime;
            } else {
                aTimeHint = Time.OtherTime;
            }
        } else if(aOrdinal == -1) {
            aIntent.putExtra("timeHint", Time.Now.ordinal());
        }
        // Example: a Soon hint with time 19:07 gives OtherTime, since Soon is not in this list.
        if(aOrdinal == Time.OtherTime.ordinal() || aOrdinal == Time.Now.ordinal() || aOrdinal == Time.PrimeTime.ordinal() || aOrdinal == Time.NightTime.ordinal()) {
            return Time.values()[aOrdinal];
        }

        return aTimeHint;
    }

    /**
     * Detaches the player only when details are the visible content.
     */
    private void onPauseDetailVideo() {
        final View aMoreFrame = getMoreFrame();

        if (aMoreFrame != null) {
            final View aContent = getMoreFrameContent();

            if (aContent != null && aContent.getId() == R.id.broadcast_details) {
                final JWPlayerConfigurationAssistance.MyJWPlayerHandler aPlayerHandler = (JWPlayerConfigurationAssistance.MyJWPlayerHandler) aContent.getTag(R.id.tag_jw_player_handler);

                if (aPlayerHandler != null) {
                    aPlayerHandler.onDetach();
                }
            }
        }
    }

    /**
     * Reattaches the player and reloads the video while the details view is visible.
     */
    private void onResumeDetailVideo() {
        final View aMoreFrame = getMoreFrame();

        if (aMoreFrame != null) {
            final View aContent = getMoreFrameContent();

            if (aContent != null && aContent.getId() == R.id.broadcast_details) {
                final JWPlayerConfigurationAssistance.MyJWPlayerHandler aPlayerHandler = (JWPlayerConfigurationAssistance.MyJWPlayerHandler) aContent.getTag(R.id.tag_jw_player_handler);

                if (aPlayerHandler != null) {
                    aPlayerHandler.onAttach();

                    if (aContent.getVisibility() == View.VISIBLE) {
                        aPlayerHandler.refreshVideoSelf();
                    }
                }
            }
        }
    }

    /**
     * Destroys the player view of visible details.
     */
    private void onDestroyDetailVideo() {
        final View aMoreFrame = getMoreFrame();

        if (aMoreFrame != null) {
            final View aContent = getMoreFrameContent();

            if (aContent != null && aContent.getId() == R.id.broadcast_details) {
                final JWPlayerConfigurationAssistance.MyJWPlayerHandler aPlayerHandler = (JWPlayerConfigurationAssistance.MyJWPlayerHandler) aContent.getTag(R.id.tag_jw_player_handler);

                if (aPlayerHandler != null) {
                    aPlayerHandler.destroyVideoView();
                }
            }
        }
    }

    public void showQuizDisclaimer(View pSender) {
        oewaContentPage("Service/Unternehmenskommunikation/Unternehmenskommunikation/tele.at", "Quiz-Disclaimer");
        InAppBrowserActivity.startActivity(this, AbstractApplication.formatDevUrl(this, getString(R.string.url_quiz_disclaimer)), false);
    }

    /**
     * The shared Session singleton.
     */
    @NonNull
    public Session getSession() {
        return Session.getInstance();
    }
}
