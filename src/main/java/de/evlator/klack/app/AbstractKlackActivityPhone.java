/*
 * Base activity for the phone screens. It builds the shared main layout, swaps content layouts in
 * and out of the main frame, and runs the left navigation drawer, the genre, channel-select and
 * program-filter DrawerViews, and a bottom navigation that is hidden while the soft keyboard is
 * up. The user's selection lives in the extras of the activity's own Intent: time, timeHint,
 * timeUsed, timeGroup, genre, channel, channelgroup and the search keys. Selection handlers either
 * change those extras and call doRefresh(), or copy them into a new Intent through createIntent;
 * onRefresh reads them back into the UI. Login, logout, registration and remember sub-activities
 * report back through request codes 1 to 5 in onActivityResult. onPostCreate must run before any
 * drawer handler, because it assigns the drawer fields.
 */
package de.evlator.klack.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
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
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.app.AbstractKlackActivity;
import de.evlator.gong.app.ExitActivity;
import de.evlator.gong.app.LoginProgressActivity;
import de.evlator.gong.app.LogoutProgressActivity;
import de.evlator.gong.app.RegisterProgressActivity;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.Genre;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.ModificationResult;
import de.evlator.gong.model.RememberType;
import de.evlator.gong.model.TVTopic;
import de.evlator.gong.model.Time;
import de.evlator.gong.model.WatchItemNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.onDemand.IElementClickListener;
import de.evlator.gong.model.onDemand.OnDemandItem;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.model.session.DailyContentManager;
import de.evlator.gong.model.session.WatchItemManager;
import de.evlator.gong.ui.DrawerView;
import de.evlator.gong.ui.NavigationBar;
import de.evlator.gong.ui.WebView;
import de.evlator.klack.model.ProgramTimesRecyclerAdapter;
import de.evlator.klack.model.session.ChannelGroupChannelAdapter;
import de.evlator.klack.model.session.FilteredChannelGroupChannelAdapter;
import de.evlator.klack.model.session.Session;
import de.evlator.klack.ui.ItemNavigationLeftBar;
import de.evlator.klack.ui.ItemNavigationLeftBarChild;
import de.evlator.klack.ui.SplittedBackgroundView;
import de.evlator.klack.ui.SplitterView;
import de.evlator.text.style.FakeBoldSpan;
import de.evlator.ui.DateTimePicker;
import de.evlator.ui.DateTimePickerView;
import de.evlator.ui.EditText;
import de.evlator.ui.animation.AlphaAnimationUtils;
import de.evlator.ui.animation.AnimationAdapter;
import de.evlator.ui.dialog.PopupDialog;
import de.evlator.ui.util.ITextFilteredAdapter;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.SoftInputUtil;
import de.evlator.ui.util.ViewParkingUtils;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.CalendarUtil;
import de.evlator.util.Helper;
import de.evlator.util.Log;
import de.jalvevia.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

public abstract class AbstractKlackActivityPhone extends AbstractTeleBaseActivity implements IElementClickListener
{
    /**
     * Intent extra key holding a parcelable Intent. LoginActivityPhone starts it after a
     * successful login, before it returns its own result.
     */
    static final String EXTRA_TARGET = "loginTarget";

    /**
     * Cache of the top-level views inflated for each content layout id, keyed by that id.
     * setupLayout re-attaches cached views instead of inflating again, so their state survives
     * screen switches. It is emptied in onDestroy.
     */
    private SparseArray<View[]>   mResources       = new SparseArray<View[]>();

    /**
     * Assigned in onPostCreate; onPostCreate dereferences it immediately, so the main layout must
     * contain the nav_left DrawerLayout.
     */
    protected DrawerLayout  aDrawerLayout;
    private View            aDrawerNavigation;

    /**
     * Both DrawerViews are looked up in onPostCreate and may be null when the current layout lacks
     * them. Every user of these fields checks for null first.
     */
    protected DrawerView    aDrawerViewGenres;
    protected DrawerView    aDrawerViewChannelSelect;

    /**
     * Lazily created bold spans for the weekday part (aDateSpanDay, set in formatDay) and the
     * clock part (aDateSpanTime, set in formatDateTime). Each is then reused for every later
     * formatted string.
     */
    protected Object        aDateSpanDay;
    protected Object        aDateSpanTime;
    /**
     * onCreate reads this flag only after setupLayout() has run, so a subclass may still clear it
     * inside its setupLayout() override.
     */
    protected boolean       aWantNavigationBottom = true; // set to false if you don't want old navigation bottom

    /**
     * When true and the entered username equals the session username, onLoginSubmit sends the
     * password stored in the session instead of the text in the password field.
     */
    protected boolean       aHasOldPassword;

    /**
     * Reset to false before the DateTimePicker dialog is shown and set to true by its cancel
     * listener. The dismiss listener reads it, so a cancelled dialog does not apply its time.
     */
    private boolean			mDialogCancelled;

    /**
     * Holds the main-frame views parked in onStop while the activity is not finishing. onStart
     * restores them once and then drops the reference.
     */
    private ViewParkingUtils.ViewParkData aParkData;
    /**
     * The two splitter views of the top navigation, found in checkNavTopSplit; either may be null.
     * updateNavigationSplit pushes aViewType into whichever exists.
     */
    private SplittedBackgroundView aSplitter;
    private SplitterView aSplitterNG;

    /**
     * The ordinals of the three real types double as the selected-element index of the
     * SplitterView, which is configured with three elements. VIEW_TYPE_NUM equals that count.
     */
    protected enum ViewType {
        VIEW_TYPE_PROGRAM, VIEW_TYPE_ON_DEMAND, VIEW_TYPE_CINEMA,
        VIEW_TYPE_NUM;
    }
    protected ViewType aViewType = ViewType.VIEW_TYPE_PROGRAM;

    /**
     * Returns null when the layout has no mainframe id or when that view is not a ViewGroup, so
     * callers must check.
     */
    protected ViewGroup getMainFrame()
    {
        View vResult = findViewById(R.id.mainframe);
        return (vResult instanceof ViewGroup ? (ViewGroup)vResult : null);
    }

    /**
     * Clears the frame and inflates the layout into it directly. Unlike setupLayout, this bypasses
     * the mResources cache, and the removed views are not stopped or kept.
     */
    protected ViewGroup setMainFrame(final int iLayout)
    {
        ViewGroup vgResult = getMainFrame();

        if (vgResult != null) {
            vgResult.removeAllViews();
            View.inflate(this, iLayout, vgResult);
        }

        return vgResult;
    }

    /**
     * Order matters: the content view must exist before setupLayout() runs, and the keyboard
     * listener is only installed when the bottom navigation is wanted.
     */
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        setupLayout();
        if (!aWantNavigationBottom) {
            hideDefaultNavigationBottom();
            return;
        }

        final View contentView = findViewById(R.id.root);
        if (contentView != null) {
            // Keyboard detection by height. The root view shrinks while the decor view keeps the
            // full window height. Example: decor 1920 px, root 1100 px, diff 820 px; 150 dp at
            // density 3 is 450 px, so the keyboard counts as shown and the bottom navigation is
            // hidden.
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Window window = getWindow();
                    if (window != null) {
                        View decorView = window.getDecorView();
                        if (decorView != null) {
                            int decorHeight = decorView.getHeight();
                            int contentHeight = contentView.getHeight();

                            // The first layout passes can report 0 heights, and comparing then
                            // would wrongly show or hide the navigation.
                            if (decorHeight != 0 && contentHeight != 0) {
                                View navigationNew = findViewById(R.id.navigation_new);
                                if (navigationNew != null) {
                                    // A non-null tag on the bottom navigation switches off the
                                    // automatic hide and show. checkConfiguration still runs on
                                    // every layout pass.
                                    if (navigationNew.getTag() == null) {
                                        int diff = decorHeight - contentHeight;
                                        int offset = MetricUtil.dpToPx(150.0f, AbstractKlackActivityPhone.this);

                                        // A large height difference means the soft keyboard is shown
                                        if (diff > offset) {
                                            // The visibility checks make each branch act only on a
                                            // change, so repeated layout passes do not keep
                                            // re-triggering setupLayout or the show runnable.
                                            if (navigationNew.getVisibility() != View.GONE) {
                                                // Through the six-argument overload this call
                                                // reaches the seven-argument setupLayout with
                                                // iNavTop, iNavTopLayout and iContent all 0. That
                                                // leaves the top navigation and the content as they
                                                // are, and in effect the call only reaches
                                                // checkConfiguration.
                                                setupLayout(0, 0, 0, 0, -1, 0);
                                                hideDefaultNavigationBottom();
                                            }
                                        } else {
                                            if (navigationNew.getVisibility() != View.VISIBLE) {
                                                // Focus is cleared from the main frame before the
                                                // navigation comes back, so no editor there stays
                                                // focused once the keyboard has gone.
                                                SoftInputUtil.clearFocus(findViewById(R.id.mainframe));
                                                showDefaultNavigationBottom();
                                            }
                                        }
                                    }
                                    checkConfiguration();
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Posted with runOnUiThread, so the visibility change happens on the UI thread even when the
     * caller is elsewhere.
     */
    private void showDefaultNavigationBottom() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                findViewById(R.id.navigation_new).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Hides the bottom navigation and requests layout on it and on the short-message frame, so the
     * message area can take the freed space on the next layout pass.
     */
    private void hideDefaultNavigationBottom() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                View navigationNew = findViewById(R.id.navigation_new);
                if (navigationNew != null) {
                    navigationNew.setVisibility(View.GONE);
                    navigationNew.requestLayout();

                    View shortmessageFrame = findViewById(R.id.shortmessage);
                    if (shortmessageFrame != null) {
                        shortmessageFrame.requestLayout();
                    }
                }
            }
        });
    }

    /**
     * Drawer wiring is done here rather than in onCreate, so the subclass layout chosen in
     * setupLayout is already inflated.
     */
    @Override protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        aDrawerViewGenres = (DrawerView)findViewById(R.id.menu_genres);
        aDrawerLayout = (DrawerLayout)findViewById(R.id.nav_left);
        aDrawerNavigation = aDrawerLayout.findViewById(R.id.navigationbar_left);

        aDrawerViewChannelSelect = (DrawerView)findViewById(R.id.menu_channel_select_tele);

        // The menu button toggles only the left navigation drawer; the genre and channel
        // DrawerViews are toggled elsewhere.
        View menuButton = findViewById(R.id.button_menu);
        if (menuButton != null) {
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (aDrawerLayout.isDrawerOpen(aDrawerNavigation))
                        aDrawerLayout.closeDrawer(aDrawerNavigation);
                    else
                        aDrawerLayout.openDrawer(aDrawerNavigation);
                }
            });
        }

        // Keeps only one panel open at a time. Whenever the left navigation opens or starts
        // sliding, the genre DrawerViews are closed.
        DrawerLayout.DrawerListener listener = new DrawerLayout.SimpleDrawerListener() {
            @Override public void onDrawerOpened(View drawerView) {
                closeDrawerViews();
            }

            // onDrawerSlide fires while the drawer is still dragged and not yet open, so the genre
            // panels close as soon as a drag begins instead of only when it completes.
            @Override public void onDrawerSlide(View drawerView, float slideOffset) {
                if (!aDrawerLayout.isDrawerOpen(aDrawerNavigation))
                    closeDrawerViews();
            }

            // When the left navigation closes, its scroll position goes back to the top and the
            // quick-search text and keyboard are cleared, so the next opening starts fresh.
            @Override public void onDrawerClosed(View drawerView) {
                if (drawerView == aDrawerNavigation) {
                    // Scroll drawer content to beginning
                    View        subview = ViewUtil.findViewByClass(drawerView, ScrollView.class);
                    if (subview != null) {
                        ((ScrollView) subview).scrollTo(0, 0);
                    }

                    subview =   drawerView.findViewById(R.id.quicksearch);
                    if (subview instanceof TextView) {
                        ((TextView)subview).setText(Helper.EMPTY_STRING);
                        SoftInputUtil.hideSoftKeyboard(subview);
                    }
                } else
                if (drawerView == aDrawerViewChannelSelect) {
                    // Clear channel search on close
                    View        subview = drawerView.findViewById(R.id.channelsearch);
                    if (subview instanceof TextView) {
                        ((TextView)subview).setText(Helper.EMPTY_STRING);
                        SoftInputUtil.hideSoftKeyboard(subview);
                    }
                }
            }
        };
        aDrawerLayout.addDrawerListener(listener);

        // Hooks up the split buttons and the program-filter button of the top navigation once the
        // views exist.
        checkNavTopSplit();
    }

    /**
     * Turns the int extra "klackview" back into an enum constant by ordinal. A missing extra or an
     * out-of-range value such as -1 gives null. Example: 3 with at least four constants returns
     * values()[3].
     */
    @Override public KlackViewEnum getCurrentKlackView()
    {
        KlackViewEnum  kveView = null;
        Intent         iIntent = getIntent();
        
        if (iIntent.hasExtra("klackview")) {
            int iView = iIntent.getIntExtra("klackview", -1);

            if (iView >= 0 && iView < KlackViewEnum.values().length)
                kveView = KlackViewEnum.values()[iView];
        }

        return kveView;
    }

    /**
     * Variant with a View parameter, so layout XML onClick attributes can trigger back navigation.
     */
    public void onBackPressed(View aView)
    {
        onBackPressed();
    }
    
    /**
     * Back first closes an open left navigation drawer and consumes the press; only with the
     * drawer closed does the activity go back.
     */
    @Override public void onBackPressed()
    {
        if (aDrawerLayout != null && aDrawerNavigation != null && aDrawerLayout.isDrawerOpen(aDrawerNavigation)) {
            aDrawerLayout.closeDrawer(aDrawerNavigation);

            return;
        }

        super.onBackPressed();
    }

    /**
     * Brings every shared UI element in line with the current Intent extras: genre, channel group,
     * date and time, login state, navigation entries and the channel list. Only after that does
     * the superclass refresh run.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN) @Override
    protected void onRefresh()
    {
        Intent      aIntent     = getIntent();
        Session     aSession    = Session.getInstance();
        AdapterView aAdapterView = ViewUtil.findViewByClass(findViewById(R.id.menu_genres), AdapterView.class);

        // Select genre on drawer
        if (aAdapterView != null) {
            // -1 means no genre filter. setSelection(-1) then clears the highlighted drawer entry.
            short       sGenreId = aIntent.getShortExtra("genre", (short) -1);

            if (sGenreId == -1)
                aAdapterView.setSelection(-1);
            else
                aAdapterView.setSelection(aSession.getGenreAdapter().getItemPosition(sGenreId));
        }

        View vGenre = findViewById(R.id.textGenreSelected);
        if (vGenre != null) {
            // The extra is read a second time for the label. A set genre id is looked up in the
            // session's genre adapter, and getItemById's result is used without a null check.
            short       sGenreId = aIntent.getShortExtra("genre", (short) -1);

            if (sGenreId == -1)
                ((TextView)vGenre).setText(Genre.ALL.getName());
            else
                ((TextView)vGenre).setText(aSession.getGenreAdapter().getItemById(sGenreId).getName());
        }

        TextView vChannelGroup = ViewUtil.findViewByClass(findViewById(R.id.textChannelGroupSelected), TextView.class);
        if (vChannelGroup != null) {
            ChannelGroup chngSelected = getCurrentChannelGroup();

            if (chngSelected != null) {
                // The channel group name and an empty string are handed to Helper.selectNotNull as
                // candidates, so the label always gets a String argument.
                vChannelGroup.setText(Helper.selectNotNull(new String[]{chngSelected.getName(), ""}));
            } else {
                vChannelGroup.setText("");
            }
        }

        TextView tvDateTimeSelected = ViewUtil.findViewByClass(findViewById(R.id.textDateTimeSelected), TextView.class);
        if (tvDateTimeSelected != null) {
            // Time source priority: "timeUsed", then "time", then the current time. Only the
            // fallback writes back, so the later reads in this refresh see the same minute.
            int      iTime  = aIntent.getIntExtra("timeUsed", -1); // Suche nach zeitpunkt mit extra timeUsed
            if (iTime == -1)
                iTime       = aIntent.getIntExtra("time", -1); // wen nicht gefunden wird dann wird nach extra time gesucht

            // Wenn immer noch nicht gefunden werden konnte wird die aktuelle zeit ermittelt
            if (iTime == -1) {
                // Current epoch seconds, rounded down to the full minute. Example: 1700000123 % 60
                // = 23, giving 1700000100. It is stored as "timeUsed" with hint Now.
                iTime = (int)(System.currentTimeMillis() / 1000);
                iTime = iTime - iTime % 60;
                aIntent.putExtra("timeUsed", iTime);
                aIntent.putExtra("timeHint", Time.Now.ordinal());
            }

            int iTimeHint = aIntent.getIntExtra("timeHint", -1);

            // The hint is an ordinal of Time; -1 (no hint) becomes null, and CalendarUtil formats
            // without a hint.
            Time tTimeHint = (iTimeHint != -1 ? Time.values()[iTimeHint] : null);
            tvDateTimeSelected.setText(CalendarUtil.formatDayTimeSelection(this, iTime, tTimeHint));
        }

        // Exactly one of the login and logout buttons is visible, depending on whether the session
        // exists. The visible one is brought to front over anything stacked with it.
        boolean        bSession = aSession.hasSession();
        View           btnLogin = findViewById(R.id.navigation_button_login);

        if (btnLogin != null) {
            if (bSession)
                btnLogin.setVisibility(View.GONE);
            else {
                btnLogin.setVisibility(View.VISIBLE);
                btnLogin.bringToFront();
            }
        }

        View           btnLogout = findViewById(R.id.navigation_button_logout);

        if (btnLogout != null) {
            if (bSession) {
                btnLogout.setVisibility(View.VISIBLE);
                btnLogout.bringToFront();
            }
            else
                btnLogout.setVisibility(View.GONE);
        }

        View           vParent = findViewById(R.id.navigationbar_left);

        if (vParent != null) {
            // The subscription entry in the left navigation is shown only when
            // hasSubscriptionSupport() is true.
            View           vSub = ViewUtil.findViewByTag(vParent, R.id.klackViewTag, KlackViewEnum.subscription);

            if (vSub != null) {
                if (hasSubscriptionSupport())
                    vSub.setVisibility(View.VISIBLE);
                else
                    vSub.setVisibility(View.GONE);
            }

            // The alarm indicator is made INVISIBLE rather than GONE, so the entry keeps its
            // layout when the alarm is off.
            vSub = ViewUtil.findViewByTag(vParent, R.id.klackViewTag, KlackViewEnum.alarm);

            if (vSub != null) {
                vSub = vSub.findViewById(R.id.entity_alarm);

                if (WatchItemManager.isAlarmEnabled(this))
                    vSub.setVisibility(View.VISIBLE);
                else
                    vSub.setVisibility(View.INVISIBLE);
            }

            onRefreshNews(vParent);
            onRefreshTvTopics(vParent);
        }

        // The channel-select list is switched back to the session's default main channel group
        // adapter and scrolled to the top. This only happens when another adapter was set, so an
        // unchanged list keeps its position.
        View aDrawerView = aDrawerViewChannelSelect;
        if (aDrawerView != null) {
            AdapterView aTvChannels = (AdapterView)aDrawerView.findViewById(R.id.tele_channels);
            if (aTvChannels != null) {
                if (aTvChannels.getAdapter() instanceof FilteredChannelGroupChannelAdapter) {
                    FilteredChannelGroupChannelAdapter aFilterAdapter = (FilteredChannelGroupChannelAdapter) aTvChannels.getAdapter();
                    ChannelGroupChannelAdapter aDefaultAdapter = aSession.getDefaultMainChannelGroupChannelAdapter();

                    if (aFilterAdapter.getAdapter() != aDefaultAdapter) {
                        aFilterAdapter.setAdapter(aDefaultAdapter);

                        ViewUtil.scrollToBegin(aTvChannels);
                    }
                }
            }
        }

        // Re-applies the configuration-dependent arrangement after the content may have changed.
        rearrange(getResources().getConfiguration());

        // Passing false still leaves an entry selected while its drawer is open, because both
        // setters also check the drawer state.
        setGenreNavigationItem(false);
        setChannelNavigationItem(false);
        updateNavigationSplit();
        updateProgramFilterFragment();

        super.onRefresh();
    }

    /**
     * Shows the count of new news items as a badge on the news entry of the left navigation; a
     * count of 0 or less hides the badge.
     */
    private void onRefreshNews(View aParent) {
        View           vSub = ViewUtil.findViewByTag(aParent, R.id.klackViewTag, KlackViewEnum.news);
        if (vSub != null) {
            TextView textView = (TextView) vSub.findViewById(R.id.entity_news_idx);
            if (textView != null) {
                int countView = DailyContentManager.getNewNews();
                if (countView > 0) {
                    textView.setText(String.valueOf(countView));
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Rebuilds the TV topic entries of the left navigation on each refresh: all old children are
     * removed and one entry per topic is added, with a divider between neighbours. Example: 3
     * topics give 3 entries and 2 dividers.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN) private void onRefreshTvTopics(View aParent) {
        View           vSub = ViewUtil.findViewByTag(aParent, R.id.klackViewTag, KlackViewEnum.tv_topics);
        if (vSub != null) {
            final ViewGroup container = (ViewGroup) findViewById(R.id.tv_topics_container);
            if (container != null) {
                AbstractSession session = AbstractSession.getInstance();
                container.removeAllViews();
                TVTopic[] items = session.getTVTopics();
                // Identity comparison with the shared TVTopic.EMPTY instance. When the session
                // returns that instance, the container stays empty.
                if (items != TVTopic.EMPTY) {
                    for (int k = 0; k < items.length; k++) {
                        ItemNavigationLeftBarChild view = new ItemNavigationLeftBarChild(this);
                        view.setNavText(items[k].aTitle);
                        // The topic is kept in the view tag, so the click listener can recover id
                        // and title from the clicked view itself.
                        view.setTag(items[k]);
                        container.addView(view);

                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Object tag = v.getTag();
                                if (tag != null && (tag instanceof TVTopic)) {
                                    TVTopic item = (TVTopic) tag;
                                    showTvTopic(item.aId, item.aTitle);
                                }
                            }
                        });

                        // The divider drawable comes from the current theme's
                        // teleNavigationLeftBarDivider attribute. It is resolved for every topic,
                        // and the TypedArray is recycled straight away.
                        int currentTheme = AbstractApplication.getCurrentTheme();
                        TypedArray aa = getTheme().obtainStyledAttributes(currentTheme, new int[]{R.attr.teleNavigationLeftBarDivider});
                        int resId = aa.getResourceId(0, -1);
                        aa.recycle();

                        // No divider after the last topic, so dividers only appear between
                        // entries.
                        if (k < items.length - 1) {
                            ImageView imageView = new ImageView(this);
                            Drawable drawable = getResources().getDrawable(resId);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                imageView.setBackground(drawable);
                            } else {
                                imageView.setBackgroundDrawable(drawable);
                            }

                            // The view is added with MATCH_PARENT and WRAP_CONTENT, and then the
                            // attached params get the fixed divider height. The change applies on
                            // the next layout pass.
                            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            ViewGroup.LayoutParams lp = imageView.getLayoutParams();
                            lp.height = getResources().getDimensionPixelSize(R.dimen.nav_left_bar_div_height);
                        }
                    }
                }
            }
        }
    }

    @Override protected void onDestroy()
    {
        // Drops the cached content views and any parked state so they are not kept beyond the
        // activity.
        mResources.clear();

        if (aParkData != null) {
            aParkData = null;
        }

        super.onDestroy();
    }

    public Session getSession()
    {
        return Session.getInstance();
    }

    @Override protected void onSessionStop()
    {
        // A WebView is created only to call clearCache(true) before the superclass session-stop
        // handling runs.
        WebView aWebView = new WebView(this);
        aWebView.clearCache(true);

        super.onSessionStop();
    }

    /**
     * Layout click target that opens the "my channels" settings screen.
     */
    public void onRedirectToChannelsClicked(View aView)
    {
        onShowKlackView(KlackViewEnum.mychannels);
    }
    
    @Override public void onShowKlackView(KlackViewEnum kview)
    {
        onShowKlackView(kview, false);
    }
        
    /**
     * Central navigation dispatcher. Views that open a browser, the settings screens, a mail app,
     * a dialog or a drawer are handled inline and return. The remaining views are mapped to an
     * activity class through ActivityDistributor. noRedirect suppresses the tvplaner redirect.
     */
    public void onShowKlackView(KlackViewEnum kview, boolean noRedirect)
    {
        // Tries the deep link from resources first. If no app handles it, the store link from
        // resources is tried when it is non-empty. Any other Throwable is only printed.
        if (kview == KlackViewEnum.star_app) {
            hideFloating();

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.tele_star_app_news_deep_link)));
                intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
                startActivity(intent);
            }
            catch (ActivityNotFoundException anfe) {
                // if google play is installed, try google play
                String playStoreLink = getResources().getString(R.string.play_store_link_start_app);
                if (!TextUtils.isEmpty(playStoreLink)) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(playStoreLink));
                        intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException anfe2) {
                        Log.e(this, anfe);
                    }
                }
            }
            catch (Throwable t) {
                t.printStackTrace();
            }

            return;
        }
        
        // Exit starts ExitActivity and returns at once, without calling hideFloating.
        if (kview == KlackViewEnum.exit) {
            Intent exitIntent = ExitActivity.createIntent(this);
            startActivity(exitIntent);
        
            // no cleanup!!!
            return;
        }
        
        // Each settings destination closes the floating panels before starting the matching
        // SettingsActivityPhone intent.
        if (kview == KlackViewEnum.subscription) {
            hideFloating();
            startActivity(SettingsActivityPhone.createSubscriptionIntent(this));
            return;
        }
        
        if (kview == KlackViewEnum.mychannels) {
            hideFloating();
            startActivity(SettingsActivityPhone.createMyChannelsIntent(this));
            return;
        }
        
        if (kview == KlackViewEnum.profile) {
            hideFloating();
            startActivity(SettingsActivityPhone.createProfileIntent(this));
            return;
        }
        
        if (kview == KlackViewEnum.startup) {
            hideFloating();
            startActivity(SettingsActivityPhone.createStartupActivityIntent(this));
            return;
        }
        
        // The legal pages first call oewaContentPage with a path and page name, then open the URL
        // from resources, passed through formatDevUrl, in the in-app browser.
        if (kview == KlackViewEnum.impressum)
        {
            hideFloating();
            
    		oewaContentPage("Service/Unternehmenskommunikation/Unternehmenskommunikation/tele.at",
		    				"Impressum");
    		
            InAppBrowserActivity.startActivity(this, AbstractApplication.formatDevUrl(this, getString(R.string.url_impressum)), false);
            return;
        }
        
        if (kview == KlackViewEnum.privacy)
        {
            hideFloating();

            oewaContentPage("Service/Unternehmenskommunikation/Unternehmenskommunikation/tele.at",
                    "AGB");

            InAppBrowserActivity.startActivity(this, AbstractApplication.formatDevUrl(this, getString(R.string.url_agb)), false);
            return;
        }
        
        if (kview == KlackViewEnum.privacy_ng)
        {
            hideFloating();

            oewaContentPage("Service/Unternehmenskommunikation/Unternehmenskommunikation/tele.at",
                    "Datenschutz");

            InAppBrowserActivity.startActivity(this, AbstractApplication.formatDevUrl(this, getString(R.string.user_agent_uri_privacy)), false);
            return;
        }
        
        if (kview == KlackViewEnum.faq) {
            hideFloating();
            InAppBrowserActivity.startActivity(this, AbstractApplication.formatDevUrl(this, getString(R.string.url_faq)), false);
            return;
        }
        
        // Genres and channels are drawers on the current screen, so these views toggle panels
        // instead of starting an activity.
        if (kview == KlackViewEnum.genres) {
            onToggleGenres(null);
            return;
        }

        if (kview == KlackViewEnum.sender) {
            onToggleChannelSelect(null);
            return;
        }

        // With the alarm on, selecting this entry just switches it off. With the alarm off, a
        // dialog offers remember types, and choosing one enables the alarm through
        // onRememberTypeSelectedTele.
        if (kview == KlackViewEnum.alarm) {
            boolean bAlarmEnabled = WatchItemManager.isAlarmEnabled(this);
            if (bAlarmEnabled) {
                WatchItemManager.setAlarmEnabled(this, !bAlarmEnabled);
            } else {
                Dialog timerDialog = new Dialog(this, getThemeDialogResId());
                timerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                timerDialog.setCancelable(true);
                timerDialog.setCanceledOnTouchOutside(true);
                timerDialog.setContentView(R.layout.popup_remembering_tele);

                AdapterView  list  = (AdapterView)timerDialog.findViewById(R.id.popupdialog_listview);
                ArrayAdapter<RememberType> adapter;

                RememberType[] types = RememberType.values();
                // The first two RememberType constants are left out of the dialog. Example: 6
                // constants give a 4-entry list holding the constants at indices 2 to 5. This
                // requires at least two constants.
                RememberType[] typesTele = new RememberType[types.length - 2];
                System.arraycopy(types, 2, typesTele, 0, typesTele.length);

                // Both overrides report every row as enabled, so each one is clickable.
                adapter = new ArrayAdapter<RememberType>(this, R.layout.item_remember, typesTele) {
                    @Override public boolean areAllItemsEnabled() {
                        return true;
                    }

                    @Override public boolean isEnabled(int position) {
                        return true;
                    }
                };
                list.setAdapter(adapter);

                list.setOnItemClickListener(new OnRememberTypeCLickListener(timerDialog, this));

                // "NOTHING" marks a missing preference. In that case the first offered type is
                // stored at once, so the highlighted row and the stored value agree before the
                // user picks anything.
                String value = getSharedPreferences("remember_prop", Context.MODE_PRIVATE).getString("remember_time", "NOTHING");
                if (!value.equals("NOTHING")) {
                    // A stored value that is not among the offered types gives position -1 from
                    // getPosition.
                    int selectionIndex = adapter.getPosition(RememberType.valueByText(value));
                    list.setSelection(selectionIndex);
                } else {
                    getSharedPreferences("remember_prop", Context.MODE_PRIVATE).edit().putString("remember_time", adapter.getItem(0).toString()).apply();
                    list.setSelection(0); //HighLight ersten
                }

                timerDialog.show();
            }

            // Runs right away in both branches, so the indicator refreshes when the alarm is
            // switched off. With the dialog, the refresh comes before any choice; the choice
            // itself triggers another refresh.
            doRefresh();

            return;
        }

        // With the on-demand startup screen configured, the TV planner request is sent to the
        // on-demand watch list instead, unless the caller passed noRedirect.
        if (kview == KlackViewEnum.tvplaner
                && !noRedirect
                && ((Application)getApplication()).getStartupActivity() == Application.StartupActivity.ONDEMAND) {
            kview = KlackViewEnum.ondemandwatchlist;
        }

        // Builds a mailto URI with the app version in an already percent-encoded subject. If no
        // app can handle it, the error is logged and a short toast is shown.
        if (kview == KlackViewEnum.contact) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:info@support.example?subject=Tele%20Android%20Phone%20App%20(" + AbstractApplication.getAppVersion(this) + ")"));
                intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
                startActivity(intent);
            }
            catch (ActivityNotFoundException anfe) {
                Log.e(this, anfe);
                Toast.makeText(this,
                        "Es konnte keine passende App für den E-Mailversand gefunden.",
                        Toast.LENGTH_SHORT)
                     .show();
            }

            hideFloating();
            return;
        }

        // The theme colour entry only closes the floating panels; choosing a theme is handled by
        // onSetThemeClick.
        if (kview == KlackViewEnum.themecolor) {
            hideFloating();
            return;
        }

        
        // Maps the view ordinal to the phone activity class. null means there is nothing to open,
        // and the call ends silently.
        Class<?>    cActivity = ActivityDistributor.getDACByViewOrdinal(kview.ordinal(), ActivityDistributor.DeviceType.TYPE_PHONE);
        
        if (cActivity == null) return;

        // When the target is the current activity's own class, nothing is started; only the
        // drawers are closed.
        if (AbstractKlackActivityPhone.this.getClass() == cActivity) {
            if (aDrawerLayout != null) {
                aDrawerLayout.closeDrawers();
            }

            return;
        }
        
        // Only Activity subclasses are started. createIntent is called without appending
        // "klackview", but the selection extras are still copied.
        if (Activity.class.isAssignableFrom(cActivity)) {
            NavigationBar bar = ViewUtil.findViewByClass(findViewById(R.id.navigation), NavigationBar.class);
            if (bar != null) {
                bar.hideMoreView(false);
            }

            hideFloating();
            startActivity(createIntent(this, cActivity.asSubclass(Activity.class), false));
        }
    }

    /**
     * Resolves the teleThemeDialog attribute of the current theme and falls back to Theme_Dialog
     * when it is missing.
     */
    public int getThemeDialogResId() {
        TypedArray aa = getTheme().obtainStyledAttributes(new int[] { R.attr.teleThemeDialog });
        int themeResId = R.style.Theme_Dialog;
        if (aa != null) {
            themeResId = aa.getResourceId(0, R.style.Theme_Dialog);
            aa.recycle();
        }
        return themeResId;
    }

    /**
     * Same lookup for the question dialog theme, with Theme_Dialog_Question as the fallback.
     */
    public int getThemeDialogQuestionResId() {
        TypedArray aa = getTheme().obtainStyledAttributes(new int[]{R.attr.teleThemeDialogQuestion});
        int themeResId = R.style.Theme_Dialog_Question;
        if (aa != null) {
            themeResId = aa.getResourceId(0, R.style.Theme_Dialog_Question);
            aa.recycle();
        }
        return themeResId;
    }

    /**
     * Layout click target that navigates to the view configured as the application's startup
     * activity.
     */
    public void onShowKlackView(View view)
    {
        KlackViewEnum   kve = ((Application)getApplication()).getStartupActivity().klackView;

        onShowKlackView(kve);
    }

    /**
     * The selection handlers write into getIntent(). All of its extras are saved, so a recreated
     * activity sees the latest selection rather than the extras it was started with.
     */
    @Override protected void onSaveInstanceState(Bundle outState)
    {
        // dump the intent
        outState.putParcelable("_intent_extras", getIntent().getExtras());

        super.onSaveInstanceState(outState);
    }

    /**
     * Removes every current extra before copying the saved ones back, so keys added after the save
     * are not mixed into the restored state.
     */
    @Override protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Keys are copied from the key set of a separate extras Bundle before each removal, so the
        // removal loop does not change the set it iterates.
        if (savedInstanceState.containsKey("_intent_extras")) {
            Intent      aIntent = getIntent();
            Bundle      aExtra  = aIntent.getExtras();

            if (aExtra  != null) {
                for (String c: aExtra.keySet())
                    aIntent.removeExtra(c);
            }

            aExtra = savedInstanceState.getParcelable("_intent_extras");

            if (aExtra != null)
                getIntent().putExtras(aExtra);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override protected void onStart()
    {
        super.onStart();

        // Views parked in onStop are put back once and the reference is cleared, so a second
        // onStart does not restore them again.
        if (aParkData != null) {
            aParkData.restore();

            aParkData = null;
        }
    }

    @Override protected void onStop()
    {
        // A plain stop halts web loading and parks the main-frame views for onStart. When the
        // activity is finishing, every WebView in the frame is loaded with about:blank instead.
        if (!isFinishing()) {
            WebView.stopLoading(getMainFrame(), true);

            aParkData = ViewParkingUtils.parkView(getMainFrame());
        } else {
            ViewGroup  vMainFrame = getMainFrame();

            for (WebView wvView: WebView.getWebViews(vMainFrame)) {
                WebView.loadUrl(wvView, "about:blank", false);
            }
        }

        super.onStop();
    }

    /**
     * Hook for subclasses, called from onCreate right after setContentView.
     */
    protected void setupLayout() {}

    /**
     * Forwards its arguments in order, so its fifth argument reaches the seven-argument version's
     * iFloating and its sixth reaches iContent; bNoOverlap is false.
     */
    protected void setupLayout(int iTop, int iNavTop, int iNavBottom, int iNavScreen, int iContent, int iFloating)
    {
        setupLayout(iTop, iNavTop, iNavBottom, iNavScreen, iContent, iFloating, false);
    }

    /**
     * Rules for iLayout: -1 empties and hides the nav_top container, 0 leaves it unchanged, and
     * any other layout id is inflated into it. When the single current child is tagged with the
     * same id, nothing is inflated.
     */
    protected final void setNavigationTop(final int iLayout)
    {
        final ViewGroup vParent = (ViewGroup)findViewById(R.id.nav_top);

        if (iLayout == -1) {
            vParent.removeAllViews();
            vParent.setVisibility(View.GONE);
        } else
        if (iLayout != 0) {
            vParent.setVisibility(View.VISIBLE);

            // The layout id is kept as an Integer tag on the inflated child; it is compared here
            // to skip re-inflating. Only a single existing child is compared and replaced.
            if (vParent.getChildCount() == 1) {
                if ((Integer)vParent.getChildAt(0).getTag() == iLayout)
                    return;

                vParent.removeAllViews();
            }

            View.inflate(this, iLayout, vParent);

            vParent.getChildAt(0).setTag(Integer.valueOf(iLayout));
        }
    }

    /**
     * Rules: iNavTop -1 hides the default top navigation, any other non-zero value shows it, and 0
     * leaves it. iContent 0 leaves the content, -1 removes it, and a layout id shows that layout
     * from the cache or by inflating it. iNavBottom, iNavScreen, iFloating and bNoOverlap are not
     * read here.
     */
    protected void setupLayout(int iNavTop, int iNavTopLayout, int iNavBottom, int iNavScreen, int iFloating, int iContent, boolean bNoOverlap)
    {
        // Navigation top
        if (iNavTop == -1) {
            View vNavTopDefault = findViewById(R.id.navigation_top_default);
            if (vNavTopDefault != null) {
                vNavTopDefault.setVisibility(View.GONE);
            }
        } else
        if (iNavTop != 0) {
            View vNavTopDefault = findViewById(R.id.navigation_top_default);
            if (vNavTopDefault != null) {
                vNavTopDefault.setVisibility(View.VISIBLE);
            }
        }

        setNavigationTop(iNavTopLayout);

        ViewGroup mainframe = getMainFrame();
        // Without a main frame only the top navigation is handled, and checkConfiguration is
        // skipped.
        if (mainframe == null) return;

        View[] vContentCurrent = ViewUtil.getViews(mainframe);
        View[] vContentNew = null;

        if (iContent != 0) {
            if (iContent != -1) {
                vContentNew = mResources.get(iContent);

                // First use of this layout id: the layout is inflated and appended behind the
                // current views. ViewUtil.getViews is given the old child count as offset, so the
                // set recorded for this id starts past the views that were already there. Example:
                // 2 old views and 3 new ones leave the new ones at indices 2 to 4.
                if (vContentNew == null) {
                    View.inflate(this, iContent, mainframe);

                    vContentNew = ViewUtil.getViews(mainframe, vContentCurrent != null ? vContentCurrent.length : 0);
                    mResources.put(iContent, vContentNew);
                } else
                if (!Arrays.equals(vContentNew, vContentCurrent)){
                    for (View view: vContentNew) {
                        mainframe.addView(view);
                    }
                }
                else {
                    for (View view : vContentNew) {
                        view.measure(View.MeasureSpec.makeMeasureSpec(mainframe.getWidth(), View.MeasureSpec.EXACTLY),
                                     View.MeasureSpec.makeMeasureSpec(mainframe.getHeight(), View.MeasureSpec.EXACTLY));
                    }
                }
            }

            // The old views are removed only when they differ from the new set. Their keyboard is
            // hidden and their web content stopped first. They stay in mResources, so a later call
            // can re-attach them with their state. With iContent -1 the new set is null, so all
            // current views go.
            if (vContentCurrent != null && !Arrays.equals(vContentCurrent, vContentNew)) {
                SoftInputUtil.hideSoftKeyboardRecursive(vContentCurrent);
                for (View view : vContentCurrent) {
                    WebView.stopLoading(view, true);
                    mainframe.removeView(view);
                }
            }
        }

        checkConfiguration();
    }

    /**
     * True once the layout id has been inflated through setupLayout at least once, whether or not
     * it is attached now.
     */
    protected boolean isInCache(int iContent)
    {
        return mResources.get(iContent) != null;
    }
    
    /**
     * Returns the cached views only when there are some and every one of them has a parent. An
     * empty set or any detached view gives null.
     */
    protected View[] getOnScreen(int iContent)
    {
        View[] views = mResources.get(iContent);

        if (views != null && views.length > 0)
        {
            for (View view: views) {
                if (view.getParent() == null)
                    return null;
            }

            return views;
        }
        
        return null;
    }

    protected boolean isOnScreen(int iContent)
    {
        return getOnScreen(iContent) != null;
    }

    /**
     * Genre selection works as a toggle. Picking the already active genre removes the filter.
     * Example: genre 5 active, pick 5, the extra is removed and "unselected" is shown; pick 7
     * instead, the extra becomes 7. Genre.ALL or id -1 also removes it.
     */
    public void onGenreSelected(Genre eGenre)
    {
        Intent      aIntent;

        // Inside ProgramActivityPhone its own Intent is changed and refreshed; from any other
        // screen a new ProgramActivityPhone Intent is built that carries the current selection.
        if (this instanceof ProgramActivityPhone)
            aIntent = getIntent();
        else
            aIntent = createIntent(this, ProgramActivityPhone.class);

        // Example: no genre set and Genre.ALL with id -1 picked: the default -1 equals the id, so
        // the else branch removes the extra and shows the unselected message.
        if (aIntent.getShortExtra("genre", (short) -1) != eGenre.getId()) {
            if (eGenre != Genre.ALL && eGenre.getId() != -1)
                aIntent.putExtra("genre", eGenre.getId());
            else
                aIntent.removeExtra("genre");

            setShortMessage(aIntent, R.string.textShortMessageGenreSelected, eGenre.getName());
        } else {
            aIntent.removeExtra("genre");
            setShortMessage(aIntent, R.string.textShortMessageGenreUnselected);
        }

        // "timeUsed" is dropped so the refresh derives the time again from "time" or the clock.
        if (aIntent == getIntent()) {
            aIntent.removeExtra("timeUsed");
            doRefresh();
        } else {
            startActivity(aIntent);
        }

        hideFloating();
    }

    /**
     * Opens the login screen with request code 1, whose result goes to onHandleLoginResult. Inside
     * LoginActivityPhone itself nothing happens.
     */
    public void onLoginClicked(View view)
    {
        if (!(this instanceof LoginActivityPhone)) {
            hideFloating();
            Intent aIntent = LoginActivityPhone.createIntent(this);
            if (aIntent != null) {
                startActivityForResult(aIntent, 1);
            }
        }
    }

    /**
     * Logout runs in LogoutProgressActivity with request code 3.
     */
    public void onLogoutClicked(View view)
    {
        hideFloating();
        startActivityForResult(LogoutProgressActivity.createIntent(this), 3);
    }

    /**
     * Moves the content sibling of the clicked view's menu container out of its parent and appends
     * it to the main frame.
     */
    public void onToggleContainerMinMax(View view)
    {
        View        vContainer  = ViewUtil.findParentViewById(view, R.id.mainframe_container_menu);
        View        vContent    = ViewUtil.findSiblingViewById(vContainer, R.id.mainframe_container_content);
        View        vFrame      = findViewById(R.id.mainframe);

        ((ViewGroup)vContent.getParent()).removeView(vContent);
        ((ViewGroup)vFrame).addView(vContent);
    }
    
    /**
     * Shortcut that also records the current view in "klackview".
     */
    static Intent createIntent(Context context, Class<? extends Activity> cNext)
    {
        return createIntent(context, cNext, true);
    }
    
    /**
     * Builds an explicit Intent limited to this app's package. From an Activity it copies a fixed
     * list of selection extras with their types. "timeUsed" is not among them, so the new screen
     * derives its time afresh.
     */
    static Intent createIntent(Context context, Class<? extends Activity> cNext, boolean bAppendView)
    {
        Intent      aIntent = new Intent(context, cNext);
        Intent      aCurrent;

        aIntent.setPackage(context.getPackageName());

        if (context instanceof Activity) {
            aCurrent = ((Activity)context).getIntent();
    
            if (aCurrent != null) {
                if (aCurrent.hasExtra("time"))
                    aIntent.putExtra("time", aCurrent.getIntExtra("time", -1));
                
                if (aCurrent.hasExtra("timeHint"))
                    aIntent.putExtra("timeHint", aCurrent.getIntExtra("timeHint", -1));

                if (aCurrent.hasExtra("channel"))
                    aIntent.putExtra("channel", aCurrent.getShortExtra("channel", (short) -1));

                if (aCurrent.hasExtra("channelgroup"))
                    aIntent.putExtra("channelgroup", aCurrent.getShortExtra("channelgroup", (short) -1));

                if (aCurrent.hasExtra("genre"))
                    aIntent.putExtra("genre", aCurrent.getShortExtra("genre", (short) -1));

                if (aCurrent.hasExtra("searchTitle"))
                    aIntent.putExtra("searchTitle", aCurrent.getStringExtra("searchTitle"));

                if (aCurrent.hasExtra("searchDescription"))
                    aIntent.putExtra("searchDescription", aCurrent.getStringExtra("searchDescription"));

                if (aCurrent.hasExtra("searchActor"))
                    aIntent.putExtra("searchActor", aCurrent.getStringExtra("searchActor"));

                if (aCurrent.hasExtra("searchUser"))
                    aIntent.putExtra("searchUser", aCurrent.getBooleanExtra("searchUser", false));

                if (aCurrent.hasExtra("searchChannelGroup"))
                    aIntent.putExtra("searchChannelGroup", aCurrent.getShortExtra("searchChannelGroup", (short) -1));
            }
        }
        
        // The view ordinal is added only when asked for and only when the context reports a
        // non-null current view.
        if (bAppendView && context instanceof AbstractKlackActivity) {
            KlackViewEnum   kveView = ((AbstractKlackActivity)context).getCurrentKlackView();
            
            if (kveView != null)
                aIntent.putExtra("klackview", kveView.ordinal());
        }

        return aIntent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request codes: 1 login, 2 login needed, 3 logout, 4 registration, 5 remember selection.
        // The superclass receives every result afterwards.
        switch (requestCode) {
            case 1:
                onHandleLoginResult(resultCode, data);
                break;

            case 2:
                onHandleLoginNeededResult(resultCode, data);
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
     * Clears both registration password fields on every result. A null data Intent stops after
     * that, with no message at all.
     */
    private void onHandleRegisterResult(int resultCode, Intent data) {
        View vRegister = findViewById(R.id.subframe_login);

        ((TextView) vRegister.findViewById(R.id.myklackRegisterPassword)).setText("");
        ((TextView) vRegister.findViewById(R.id.myklackRegisterPasswordRepeat)).setText("");

        if ( data == null ) {
            return;
        }

        // On success the registration form is reset and the new username is put into the login
        // form. The password focus listener is removed before the field is cleared and focused, so
        // the clear and the focus do not fire it. The message stays 10 s; failures show for 5 s.
        if (resultCode == Activity.RESULT_OK) {
            ((TextView) vRegister.findViewById(R.id.myklackRegisterUsername)).setText("");
            ((TextView) vRegister.findViewById(R.id.myklackRegisterEmail)).setText("");
            ((CompoundButton) vRegister.findViewById(R.id.myklackRegisterAgb)).setChecked(false);
            ((CompoundButton) vRegister.findViewById(R.id.myklackRegisterPrivacy)).setChecked(false);
            ((TextView) vRegister.findViewById(R.id.myklackLoginUsername)).setText(data.getStringExtra("loginUsername"));

            vRegister.findViewById(R.id.myklackLoginPassword).setOnFocusChangeListener(null);
            ((TextView) vRegister.findViewById(R.id.myklackLoginPassword)).setText("");
            vRegister.findViewById(R.id.myklackLoginPassword).requestFocus();

            if (data.hasExtra("registerProgressMessage")) {
                setShortMessage(getIntent(),data.getStringExtra("registerProgressMessage"), 10000L);
            } else {
                setShortMessage(getIntent(), (long) 10000, R.string.textShortMessageRegisterSuccess);
            }
        } else {
            if (data.hasExtra("registerProgressMessage")) {
                setShortMessage(getIntent(),data.getStringExtra("registerProgressMessage"), 5000L);
            } else {
                setShortMessage(getIntent(), (long) 5000, R.string.textShortMessageRegisterFailed);
            }
        }
    }

    /**
     * Inside LoginActivityPhone a successful login starts the stored target Intent when there is
     * one, passes the result to the caller and finishes. Any other screen shows a message and
     * refreshes in place.
     */
    protected void onHandleLoginResult(int resultCode, Intent data)
    {
        if (resultCode == RESULT_OK) {
            if (this instanceof LoginActivityPhone) {
                if (getIntent().hasExtra(EXTRA_TARGET))
                    startActivity((Intent)(getIntent().getParcelableExtra(EXTRA_TARGET)));

                setResult(RESULT_OK, data);

                finish();
            } else {
                if (data != null && data.hasExtra("loginMessage")) {
                    setShortMessage(getIntent(), data.getStringExtra("loginMessage"));
                } else {
                    // Without a server message the greeting uses the session username, which is
                    // expected to be set after a successful login.
                    setShortMessage(getIntent(), R.string.textShortMessageLoginSuccessName, Session.getInstance().getUsername().toString());
                }
                doRefresh();
            }
        } else if (resultCode == RESULT_CANCELED && data != null && data.hasExtra("loginMessage")) {
            setShortMessage(getIntent(), data.getStringExtra("loginMessage"), 5000L);
        }
    }

    /**
     * The result code carries a ModificationResult ordinal plus one. RESULT_CANCELED (0) and
     * RESULT_OK (-1) both stop here. Example: result 1 selects values()[0]. For any code of 1 or
     * more, data must not be null.
     */
    private void onHandleRememberResult(int resultCode, Intent data) {
        if (resultCode < 1) {
            return;
        }
        long broadcastId = data.getLongExtra("broadcastId", -1L);
        ModificationResult remember = ModificationResult.values()[resultCode-1];
        switch (remember) {

            // Adding, changing and the no-change case try firstEnableAlarm, which turns the global
            // alarm on when it was off and the item's remember type alerts. The message says
            // whether that happened.
            case Added:
                if (firstEnableAlarm(broadcastId)) {
                    setShortMessage(getIntent(), "Sendung wurde zum Merkzettel hinzugefügt und Alarm aktiviert.");
                } else {
                    setShortMessage(getIntent(), "Sendung wurde zum Merkzettel hinzugefügt.");
                }
                break;
            case Changed:
                if (firstEnableAlarm(broadcastId)) {
                    setShortMessage(getIntent(), "Sendung wurde im Merkzettel verändert und Alarm aktiviert.");
                } else {
                    setShortMessage(getIntent(), "Sendung wurde im Merkzettel verändert.");
                }
                break;
            case Removed:
                setShortMessage(getIntent(), "Sendung wurde vom Merkzettel entfernt.");
                break;
            case LimitReached:
                setShortMessage(getIntent(), "Die maximale Anzahl gemerkter Sendungen wurde bereits erreicht.", 2000l);
                break;
            case Failure:
                setShortMessage(getIntent(), "Ein Fehler ist im Merkzettel aufgetreten.", 5000l);
                break;
            case Nothing:
                if (firstEnableAlarm(broadcastId)) {
                    setShortMessage(getIntent(), "Alarm wurde aktiviert.");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Any outcome other than a successful login closes this screen.
     */
    private void onHandleLoginNeededResult(int resultCode, Intent data)
    {
        if (resultCode != Activity.RESULT_OK) {
            finish();
        }
    }

    /**
     * Either outcome refreshes, so the login and logout buttons follow the new session state.
     */
    private void onHandleLogoutResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            setShortMessage(getIntent(), R.string.textShortMessageLogoutSuccess);
        } else {
            setShortMessage(getIntent(), R.string.textShortMessageLogoutFailure);
        }
        doRefresh();
    }

    public void onToggleChannelSelect(View view)
    {
        if (aDrawerViewChannelSelect != null) {
            aDrawerViewChannelSelect.toggleDrawer();
        }
    }
    
    /**
     * The frame stays visible while it fades out and is set to GONE only in the animation end
     * callback. An already GONE frame is left alone.
     */
    private void onHideDateTimePicker()
    {
        final View aFrame = findViewById(R.id.subframe_datetime_picker);

        if (aFrame != null) {
            if (aFrame.getVisibility() != View.GONE) {
                AlphaAnimationUtils.fadeOut(aFrame, new AnimationAdapter()
                {
                    @Override public void onAnimationEnd(Animation animation) {
                        aFrame.setVisibility(View.GONE);
                    }
                });                
            }
        }
    }

    /**
     * Closes the genre drawer and resets the genre navigation entry.
     */
    public void onHideGenres()
    {
        if (aDrawerViewGenres != null) {
            aDrawerViewGenres.closeDrawer();
        }

        setGenreNavigationItem(false);
    }

    /**
     * The entry stays selected while the genre drawer is open, even when bActive is false. The
     * return value is the effective state. Other entries are never deselected here.
     */
    protected boolean setGenreNavigationItem(boolean bActive) {
        boolean bOpen = (aDrawerViewGenres != null && aDrawerViewGenres.isDrawerOpen());

        if (bActive || bOpen) {
            setNavigationItemSelected(KlackViewEnum.genres, true, false);
            return true;
        }
        else {
            setNavigationItemSelected(KlackViewEnum.genres, false, false);
            return false;
        }
    }

    /**
     * Same rule for the channel entry and the channel-select drawer.
     */
    protected boolean setChannelNavigationItem(boolean bActive) {
        boolean bOpen = (aDrawerViewChannelSelect != null && aDrawerViewChannelSelect.isDrawerOpen());

        if (bActive || bOpen) {
            setNavigationItemSelected(KlackViewEnum.sender, true, false);
            return true;
        }
        else {
            setNavigationItemSelected(KlackViewEnum.sender, false, false);
            return false;
        }
    }

    public void onToggleGenres(View view)
    {
        if (aDrawerViewGenres != null) {
            aDrawerViewGenres.toggleDrawer();
        }
    }

    /**
     * Selecting a channel group clears a single-channel selection. With the hint Now, the fixed
     * "time" is also removed so the listing follows the clock. The group id is stored in the
     * "pref_tv_topics" preferences; a failure there is only printed. A null group only triggers a
     * refresh.
     */
    @Override public void onChannelGroupSelected(ChannelGroup chngSelected)
    {
        if (chngSelected != null) {
            Intent      aIntent = getIntent();

            aIntent.removeExtra("channel");

            if (aIntent.getIntExtra("timeHint", -1) == Time.Now.ordinal()) {
                aIntent.removeExtra("time");
            }

            aIntent.putExtra("channelgroup", chngSelected.getId());

            try
            {
                SharedPreferences pref = getSharedPreferences("pref_tv_topics", Context.MODE_PRIVATE);
                pref.edit().putInt("channelgroup", chngSelected.getId()).apply();
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }

            setShortMessage(aIntent, R.string.textShortMessageChannelGroupSelected, chngSelected.getName());
        }

        doRefresh();
    }

    /**
     * Same flow as onGenreSelected: inside ProgramActivityPhone the own Intent is changed and
     * refreshed, otherwise a new ProgramActivityPhone Intent is started. The channel drawer is
     * then force-closed in both cases.
     */
    public void onChannelSelected(Channel channel)
    {
        boolean      bPhoneProgram = (this instanceof ProgramActivityPhone);
        Intent      aIntent;

        if (bPhoneProgram)
            aIntent = getIntent();
        else
            aIntent = createIntent(this, ProgramActivityPhone.class);

        aIntent.removeExtra("timeUsed");

        aIntent.putExtra("channel", channel.getId());

        setShortMessage(aIntent, R.string.textShortMessageChannelSelected, channel.getName());

        if (bPhoneProgram)
            doRefresh();
        else
            startActivity(aIntent);

        hideChannelSelectDrawer(true);
    }
    
    /**
     * The clicked view's tag string chooses the Time preset. A tag that matches none is only
     * logged, and a null tag is ignored.
     */
    @Override public void onTimeClicked(View view)
    {
        Object tag = view.getTag();
        if (tag != null) {
            if (tag.equals("clock_now")) {
                onTimeSelected(Time.Now);
            } else
            if (tag.equals("clock_primetime")) {
                onTimeSelected(Time.PrimeTime);
            } else
            if (tag.equals("clock_nighttime")) {
                onTimeSelected(Time.NightTime);
            } else
            if (tag.equals("clock_other")) {
                onTimeSelected(Time.OtherTime);
            } else
            if (tag.equals("clock_fulltime")) {
            	onTimeSelected(Time.FullTime);
            } else {
                Log.w(this, "invalide tag in onTimeCLicked(View view)");
            }
        }
    }

    /**
     * Keeps the chosen calendar day but takes hour and minute from the current "time" extra, or
     * from the clock when it is missing. Example: a day picked at its midnight with "time" at
     * 20:15 gives 20:15 on the picked day.
     */
    @Override public void onCalendarDaySelected(int seconds)
    {
        Calendar    calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(seconds * 1000L);

        Calendar    calendar2 = Calendar.getInstance();
        int         time = getIntent().getIntExtra("time", -1);
        if (time != -1) {
            time -= time % 60;
            calendar2.setTimeInMillis(time * 1000L);
        } else {
            time = (int)(System.currentTimeMillis() / 1000L);

            time -= time % 60;
            calendar2.setTimeInMillis(time * 1000L);
        }

        calendar1.set(Calendar.HOUR_OF_DAY, calendar2.get(Calendar.HOUR_OF_DAY));
        calendar1.set(Calendar.MINUTE, calendar2.get(Calendar.MINUTE));
        // Seconds are cleared; milliseconds are already 0 because the day came in whole seconds.
        calendar1.clear(Calendar.SECOND);

        onTimeSelected(calendar1.getTimeInMillis());
    }

    /**
     * "timeByPicker" is removed first, because only onTimePickerOk sets it, right before it
     * applies a picked time.
     */
    public void onTimeSelected(Time timeSelected)
    {
        getIntent().removeExtra("timeByPicker");

        Intent intent = getIntent();
        switch (timeSelected)
        {
            // Now and Today remove any fixed time, so onRefresh falls back to the current minute.
            // timeGroup is set to 1.
            case Today:
            case Now:
                intent.removeExtra("time");
                intent.removeExtra("timeUsed");
                intent.putExtra("timeHint", timeSelected.ordinal());
                intent.putExtra("timeGroup", 1);

                setShortMessage(R.string.textShortMessageTimeSelected, timeSelected.toString());
                break;
            case Soon:
            case After:
                // One hour ahead, rounded down to the minute. Example: 1700000123 + 3600 =
                // 1700003723, minus 23 gives 1700003700.
                int time = (int)(System.currentTimeMillis() / 1000L) + 3600;

                time -= time % 60;      // round down to full minute

                intent.putExtra("time", time);
                intent.removeExtra("timeUsed");
                intent.putExtra("timeHint", timeSelected.ordinal());

                setShortMessage(R.string.textShortMessageTimeSelected, timeSelected.toString());
                break;
            // Opens the time picker dialog and returns without refreshing. The refresh follows
            // when onTimePickerOk calls onTimeSelected(long).
            case OtherTime:
                createTimePicker(-1l);
                return;
            case PrimeTime:
                // Today at 20:15:00 local time. Leftover milliseconds disappear in the division to
                // seconds.
                Calendar    primetime = Calendar.getInstance();
                primetime.set(Calendar.HOUR_OF_DAY, 20);
                primetime.set(Calendar.MINUTE, 15);
                primetime.set(Calendar.SECOND, 0);
                intent.putExtra("time", (int)(primetime.getTimeInMillis() / 1000L));
                intent.removeExtra("timeUsed");
                intent.putExtra("timeHint", timeSelected.ordinal());
                setShortMessage(R.string.textShortMessageTimeSelected, timeSelected.toString());
                break;
            case NightTime:
                Calendar    nighttime = Calendar.getInstance();
                nighttime.set(Calendar.HOUR_OF_DAY, 22);
                nighttime.set(Calendar.MINUTE, 0);
                nighttime.set(Calendar.SECOND, 0);
                intent.putExtra("time", (int)(nighttime.getTimeInMillis() / 1000L));
                intent.removeExtra("timeUsed");
                intent.putExtra("timeHint", timeSelected.ordinal());
                setShortMessage(R.string.textShortMessageTimeSelected, timeSelected.toString());
                break;
            // The same clock time one day later. Seconds are cleared; milliseconds disappear in
            // the division. DayAfterTomorrow and Yesterday work the same with +2 and -1 days.
            case Tomorrow:
                Calendar    tomorrow = Calendar.getInstance();
                tomorrow.add(Calendar.DAY_OF_YEAR, 1);
                tomorrow.clear(Calendar.SECOND);
                intent.putExtra("time", (int)(tomorrow.getTimeInMillis() / 1000L));
                intent.removeExtra("timeUsed");
                intent.putExtra("timeHint", timeSelected.ordinal());
                setShortMessage(R.string.textShortMessageTimeSelected, timeSelected.toString());
                break;
            case DayAfterTomorrow:
                Calendar    daftomorrow = Calendar.getInstance();
                daftomorrow.add(Calendar.DAY_OF_YEAR, 2);
                daftomorrow.clear(Calendar.SECOND);
                intent.putExtra("time", (int)(daftomorrow.getTimeInMillis() / 1000L));
                intent.removeExtra("timeUsed");
                intent.putExtra("timeHint", timeSelected.ordinal());
                setShortMessage(R.string.textShortMessageTimeSelected, timeSelected.toString());
                break;
            case Yesterday:
                Calendar    yesterday = Calendar.getInstance();
                yesterday.add(Calendar.DAY_OF_YEAR, -1);
                yesterday.clear(Calendar.SECOND);
                intent.putExtra("time", (int)(yesterday.getTimeInMillis() / 1000L));
                intent.removeExtra("timeUsed");
                intent.putExtra("timeHint", timeSelected.ordinal());
                setShortMessage(R.string.textShortMessageTimeSelected, timeSelected.toString());
                break;
            // With an inline picker frame, the call toggles it: a hidden frame is preset and faded
            // in, a visible one is faded out. Without the frame, a DateTimePicker dialog is used
            // instead.
            case OtherDate:
            case OtherDateTime:
            {
                final View aFrame = findViewById(R.id.subframe_datetime_picker);

                if (aFrame != null) {
                    if (aFrame.getVisibility() == View.GONE) {
                        DateTimePickerView aDTView = ViewUtil.findViewByClass(aFrame, DateTimePickerView.class);

                        if (aDTView != null) {
                            // The picker starts at the "time" extra or at now; the seconds are
                            // converted to milliseconds for the view.
                            aDTView.setSelectedTimeInMillis(intent.getIntExtra("time", (int) (System.currentTimeMillis() / 1000L)) * 1000L);

                            aDTView.setOnDateTimePickedListener(new DateTimePickerView.OnDateTimePickedListener()
                            {
                                @Override public void onDateTimePicked(DateTimePickerView view, long timeInMillis) {
                                    onTimeSelected(timeInMillis);
                                }
                            });
                        }

                        aFrame.setVisibility(View.VISIBLE);

                        AlphaAnimationUtils.fadeIn(aFrame, null);
                    } else {
                        AlphaAnimationUtils.fadeOut(aFrame, new AnimationAdapter()
                        {
                            @Override public void onAnimationEnd(Animation animation) {
                                aFrame.setVisibility(View.GONE);
                            }
                        });
                    }

                    // Showing or hiding the inline picker is followed by doRefresh; a picked value
                    // arrives later through the listener.
                    break;
                } else {
                    // The dialog path returns without refreshing. Only a dismiss that was not a
                    // cancel applies the picked time.
                    mDialogCancelled = false;
                    final DateTimePicker dtp = new DateTimePicker(this);
                    dtp.setSelectedTimeInMillis(intent.getIntExtra("time", (int) (System.currentTimeMillis() / 1000L)) * 1000L);
                    dtp.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            mDialogCancelled = true;
                        }
                    });
                    dtp.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (!mDialogCancelled)
                                onTimeSelected(dtp.getSelectedTimeInMillis());
                        }
                    });
                    dtp.show();
                    return;
                }
            }
            // Date is not handled and leaves the Intent untouched, without a refresh.
            case Date:
                return;

            // FullTime keeps the current "time" and only widens timeGroup to 12.
            case FullTime:
            	intent.putExtra("timeGroup", 12);
            	setShortMessage(R.string.textShortMessageTimeSelected, timeSelected.toString());
                intent.removeExtra("timeByPicker");
                break;
            default:
                break;
        }

        doRefresh();
    }

    /**
     * Sets up the time picker dialog. The start time comes from "time", else "timeUsed", else now.
     * A base time other than -1 is stored as the picker's tag, and onTimePickerOk then uses its
     * date. The OK and Cancel buttons get the dialog as tag, so their handlers can dismiss it.
     */
    private void createTimePicker(long timeInMillis)
    {
        Calendar calendar = Calendar.getInstance();
        int aTime = getIntent().getIntExtra("time", -1);
        if ( aTime != -1 ){
            calendar.setTimeInMillis(aTime * 1000L);
        } else {
            calendar.setTimeInMillis(getIntent().getIntExtra("timeUsed", (int) (System.currentTimeMillis() / 1000L)) * 1000L);
        }
        calendar.clear(Calendar.SECOND);

        PopupDialog      dialog = new PopupDialog(this, getThemeDialogResId());
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setTitle(null);

        View        view    = View.inflate(this, R.layout.popup_timepicker, null);
        TimePicker picker  = ViewUtil.findViewByClass(view, TimePicker.class);

        if (picker != null) {
            picker.setIs24HourView(true);
            picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            picker.setCurrentMinute(calendar.get(Calendar.MINUTE));

            if (timeInMillis != -1L)
                picker.setTag(timeInMillis);
        } else {
            Log.e(this, "Missing TimePicker in Dialog!");
        }

        view.findViewById(R.id.buttonOk).setTag(dialog);
        view.findViewById(R.id.buttonCancel).setTag(dialog);

        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Applies the time through the superclass and then fades out the inline date/time picker, if
     * it is showing.
     */
    @Override public void onTimeSelected(long timeInMillis)
    {
        super.onTimeSelected(timeInMillis);

        onHideDateTimePicker();
    }

    /**
     * The Cancel button's tag is the dialog set in createTimePicker.
     */
    public void onTimePickerCancel(View view)
    {
        PopupDialog     dialog = (PopupDialog)view.getTag();

        dialog.dismiss();
    }

    /**
     * Searches upward from the clicked button for a TimePicker, examining each ancestor's subtree.
     * The search stops once a view with the popup_timepicker id is reached.
     */
    public void onTimePickerOk(View view)
    {
        PopupDialog     dialog = (PopupDialog)view.getTag();
        TimePicker picker = null;

        while (picker == null && view != null && view.getId() != R.id.popup_timepicker) {
            view = (View)view.getParent();

            picker = ViewUtil.findViewByClass(view, TimePicker.class);
        }

        if (picker == null) {
            Log.w(this, "Cannot found TimePicker in layout");
            return;
        }

        Object      aObject = picker.getTag();
        long        timeInMillis;

        // The date comes from the picker's Long tag, or from today when there is none. Hour and
        // minute are taken from the picker, seconds and milliseconds zeroed. Example: a picker at
        // 20:30 and no tag give today 20:30:00.000.
        if (aObject != null && aObject instanceof Long)
            timeInMillis = (Long)aObject;
        else
            timeInMillis = -1L;

        Calendar    calendar = Calendar.getInstance();

        calendar.setTimeInMillis(timeInMillis == -1L ? System.currentTimeMillis() : timeInMillis);
        calendar.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
        calendar.set(Calendar.MINUTE, picker.getCurrentMinute());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        dialog.dismiss();

        // Marks the time as picked by hand before it is applied; onTimeSelected(Time) removes this
        // mark again.
        getIntent().putExtra("timeByPicker", true);

        onTimeSelected(calendar.getTimeInMillis());
    }

    /**
     * The username is trimmed, the password is not. An empty value in either one stops the login
     * with a message; otherwise LoginProgressActivity runs with request code 1.
     */
    public void onLoginSubmit(View view)
    {
        View vLogin = findViewById(R.id.subframe_login);
        String      strUser     = ((TextView)vLogin.findViewById(R.id.myklackLoginUsername)).getText().toString().trim();
        boolean bSameUser   = CharSequence.class.cast(Helper.selectNotNull(new CharSequence[]{Session.getInstance().getUsername(), ""})).toString().equals(strUser);
        CharSequence csPass     = (aHasOldPassword && bSameUser
                                        ? CharSequence.class.cast(Helper.selectNotNull(new CharSequence[]{Session.getInstance().getPassword(), ""}))
                                        : ((TextView)vLogin.findViewById(R.id.myklackLoginPassword)).getText());
        String      strPass     = csPass.toString();

        // Check for empty
        if (strUser.length() > 0 && strPass.length() > 0) {
            clearShortMessage();
            startActivityForResult(LoginProgressActivity.createIntent(this, strUser, strPass), 1);
        }
        else
            setShortMessage("Benutzername und Passwort müssen angegeben werden.");
    }

    /**
     * Checks run in order: all fields filled, passwords equal, terms accepted, privacy accepted.
     * Only the first failing check is reported. Floating panels are closed on every path.
     */
    public void onRegisterSubmit(View view)
    {
        View vRegister = findViewById(R.id.subframe_login);
        String      vNickname = ((TextView)vRegister.findViewById(R.id.myklackRegisterUsername)).getText().toString().trim();
        String      vPassword1 = ((TextView)vRegister.findViewById(R.id.myklackRegisterPassword)).getText().toString();
        String      vPassword2 = ((TextView)vRegister.findViewById(R.id.myklackRegisterPasswordRepeat)).getText().toString();
        String      vMail = ((TextView)vRegister.findViewById(R.id.myklackRegisterEmail)).getText().toString().trim();

        if (vNickname.length() == 0 || vPassword1.length() == 0 || vPassword2.length() == 0 || vMail.length() == 0) {
            setShortMessage("Füllen Sie bitte alle Felder aus");
        } else if (!vPassword1.equals(vPassword2)) {
            setShortMessage("Die Passwortwiederholung ist falsch");
        } else if (!((CompoundButton) vRegister.findViewById(R.id.myklackRegisterAgb)).isChecked()) {
            setShortMessage("Sie müssen die AGB akzeptieren");
        } else if (!((CompoundButton) vRegister.findViewById(R.id.myklackRegisterPrivacy)).isChecked()) {
            setShortMessage("Sie müssen die Datenschutzerklärung akzeptieren");
        } else {
            clearShortMessage();
            // The repeated password is sent; it equals the first at this point. The username goes
            // along as "loginUsername", so the result handler can put it into the login form.
            Intent intent = RegisterProgressActivity.createIntent(this,
                    vNickname,
                    vPassword2,
                    vMail);
            if (intent != null) {
                intent.putExtra("loginUsername", vNickname);
                startActivityForResult(intent, 4);
            } else {
                setShortMessage(getIntent(), (long)5000, R.string.textShortMessageRegisterFailed);
            }
        }
        hideFloating();
    }

    public void onShowDisclaimer(View view)
    {
        onShowKlackView(KlackViewEnum.privacy);
    }

    public void onShowPrivacy(View view) {
        onShowKlackView(KlackViewEnum.privacy_ng);
    }

    public void onPasswordLostClicked(View view) {
        InAppBrowserActivity.startActivity(this, AbstractApplication.formatDevUrl(this, getString(R.string.url_lostpassword)), false);
    }

    /**
     * Passes the typed text to the channel list adapter, provided it implements
     * ITextFilteredAdapter.
     */
    public void onChannelFilterChanged(CharSequence csFilterText)
    {
        View        aFrame = findViewById(R.id.listing_channels);

        if (aFrame != null) {
            AdapterView     aParent = ViewUtil.findViewByClass(aFrame, AdapterView.class);

            if (aParent != null &&
                aParent.getAdapter() != null &&
                aParent.getAdapter() instanceof ITextFilteredAdapter) {
                ITextFilteredAdapter        filteredAdapter = (ITextFilteredAdapter) aParent.getAdapter();

                filteredAdapter.setFilterText(csFilterText.toString());
            }
        }
    }
    
    public void onHideSoftInput(View aView) {
        SoftInputUtil.hideSoftKeyboard(aView);
    }

    /**
     * Layout click target; it acts only when the view's tag is a BroadcastNG.
     */
    public void onBroadcastRemember(View aView)
    {
        Object obj = aView.getTag();
        if (obj instanceof BroadcastNG) {
            onBroadcastRemember((BroadcastNG)obj);
        }
    }

    /**
     * Both overloads start the remember selection with request code 5 and the broadcast id as an
     * extra. onHandleRememberResult reads that id back.
     */
    protected @TargetApi(Build.VERSION_CODES.HONEYCOMB) void onBroadcastRemember(BroadcastNG aBroadcastNG)
    {
        Intent it = RememberSelectionActivityPhone.createIntent(this, aBroadcastNG);
        it.putExtra("broadcastId", aBroadcastNG.id);
        startActivityForResult(it, 5);
    }

    protected void onBroadcastRemember(long id, int time)
    {
        Intent intent = RememberSelectionActivityPhone.createIntent(this, id, time);
        intent.putExtra("broadcastId", id);
        startActivityForResult(intent, 5);
    }

    /**
     * Switches the global alarm on only when it is off and the stored watch item's remember type
     * alerts. It returns true only when it made that change.
     */
    protected boolean firstEnableAlarm(long broadcastId) {
        if (!WatchItemManager.isAlarmEnabled(this)) {
            WatchItemNG wi = Session.getInstance().getUserWatchItemById(broadcastId);
            if (wi != null && wi.getRememberType(this).alert()) {
                WatchItemManager.setAlarmEnabled(this, true);
                return true;
            }
        }
        return false;
    }

    /**
     * Closes every floating panel. The channel-select drawer is closed only if it is open, but its
     * search text is cleared in any case.
     */
    @Override public void hideFloating()
    {
        super.hideFloating();

        onHideDateTimePicker();
        onHideGenres();
        hideNavigation();
        hideChannelSelectDrawer(false);
        onHideProgramFilter();
    }

    /**
     * Passing 1 keeps the channel-select drawer open; any other value force-closes it.
     */
    public void hideFloatingWithException(int iCloseException)
    {
        super.hideFloating();

        onHideDateTimePicker();
        onHideGenres();
        hideNavigation();
        onHideProgramFilter();

        // Do not close channelselect
        if (iCloseException != 1)
            hideChannelSelectDrawer(true);
    }

    /**
     * Closes the drawer when it is open or when bForce is set. Either way it clears the search
     * text and resets the channel navigation entry.
     */
    protected void hideChannelSelectDrawer(boolean bForce)
    {
        if (aDrawerViewChannelSelect != null) {
            if (aDrawerViewChannelSelect.isDrawerOpen() || bForce) {
                SoftInputUtil.hideSoftKeyboard(aDrawerViewChannelSelect);
                aDrawerViewChannelSelect.closeDrawer();
            }

            TextView tvMatch = ViewUtil.findViewByClass(aDrawerViewChannelSelect, EditText.class);
            if (tvMatch != null) {
                tvMatch.setText("");
            }

            setChannelNavigationItem(false);
        }
    }

    public void onGlasPaneTouch(View view)
    {
        hideFloating();
    }
    
    
    /**
     * Opens program details. When the current screen already shows details for the same id, its
     * cached id list, start times and URLs are carried over, and its URL wins over aLink. Start
     * times of 0 or less are not passed. Always returns true.
     */
    public boolean onShowDetails(long aId, int iStartTime, String aLink)
    {    
        Intent aIntent = createIntent(this, ProgramDetailActivityPhone.class);

        if (this instanceof AbstractDetailActivityPhone) {
            Intent      aCurrent = getIntent();

            if (aCurrent.hasExtra(AbstractDetailActivityPhone.EXTRA_DETAILS_ID) && aCurrent.getLongExtra(AbstractDetailActivityPhone.EXTRA_DETAILS_ID, -1L) == aId) {
                if (aCurrent.hasExtra(AbstractDetailActivityPhone.EXTRA_DETAILS_CACHE_IDS))
                    aIntent.putExtra(AbstractDetailActivityPhone.EXTRA_DETAILS_CACHE_IDS, aCurrent.getLongArrayExtra(AbstractDetailActivityPhone.EXTRA_DETAILS_CACHE_IDS));

                if (aCurrent.hasExtra(AbstractDetailActivityPhone.EXTRA_DETAILS_CACHE_STARTTIMES))
                    aIntent.putExtra(AbstractDetailActivityPhone.EXTRA_DETAILS_CACHE_STARTTIMES, aCurrent.getIntArrayExtra(AbstractDetailActivityPhone.EXTRA_DETAILS_CACHE_STARTTIMES));

                if (aCurrent.hasExtra(AbstractDetailActivityPhone.EXTRA_DETAILS_CACHE_URL))
                    aIntent.putExtra(AbstractDetailActivityPhone.EXTRA_DETAILS_CACHE_URL, aCurrent.getStringExtra(AbstractDetailActivityPhone.EXTRA_DETAILS_CACHE_URL));

                if (aCurrent.hasExtra(AbstractDetailActivityPhone.EXTRA_DETAILS_URL))
                    aIntent.putExtra(AbstractDetailActivityPhone.EXTRA_DETAILS_URL, aCurrent.getStringExtra(AbstractDetailActivityPhone.EXTRA_DETAILS_URL));
                else
                if (aLink != null)
                    aIntent.putExtra(AbstractDetailActivityPhone.EXTRA_DETAILS_URL, aLink);
            } else {
                // A different id opened from ProgramDetailActivityPhone gets no URL from aLink.
                if (!(this instanceof ProgramDetailActivityPhone) && aLink != null) {
                    aIntent.putExtra(AbstractDetailActivityPhone.EXTRA_DETAILS_URL, aLink);
                }
            }
        } else {
            if (aLink != null)
                aIntent.putExtra(AbstractDetailActivityPhone.EXTRA_DETAILS_URL, aLink);
        }

        aIntent.putExtra(AbstractDetailActivityPhone.EXTRA_DETAILS_ID, aId);

        if (iStartTime > 0)
            aIntent.putExtra(AbstractDetailActivityPhone.EXTRA_DETAILS_STARTTIME, iStartTime);

        startActivity(aIntent);

        return true;
    }

    /**
     * A mailto link without a subject is rebuilt. Every remaining header is URI-encoded, and a
     * subject naming the tablet or phone app and the app version is added. The final '&' is
     * removed; at least one pair exists because the subject is always added.
     */
    public void onMailToClicked(View aView, String link)
    {
        MailTo m = MailTo.parse(link);

        if (m.getSubject() == null) {
            Map<String, String> h = m.getHeaders();
            StringBuilder      s = new StringBuilder();

            // Rebuild the mailto link with encoded headers
            s.append("mailto:");
            s.append(m.getTo());
            s.append('?');

            h.remove("to");
            h.put("subject", (Application.isTabletApp(this) ? "tele Android Tablet App (" : "tele Android Phone App (") + AbstractApplication.getAppVersion(this) + ")");

            for (Map.Entry<String, String> e: h.entrySet()) {
                s.append(Uri.encode(e.getKey()));
                s.append('=');
                s.append(Uri.encode(e.getValue()));
                s.append('&');
            }

            // Remove the trailing '&'
            link = s.deleteCharAt(s.length() - 1).toString();
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
            startActivity(intent);
        }
        catch (ActivityNotFoundException anfe) {
            Log.e(this, anfe);
            Toast.makeText(this,
                    "Es konnte keine passende App für den E-Mailversand gefunden.",
                    Toast.LENGTH_SHORT)
                 .show();
        }
    }

    /**
     * Besides the superclass handling, the left drawer entries are marked by their klackViewTag
     * value. The matching entry follows bSelected; the others are deselected only when
     * bDeselectOthers is true.
     */
    @Override protected void setNavigationItemSelected(KlackViewEnum kveView, boolean bSelected, boolean bDeselectOthers)
    {
        super.setNavigationItemSelected(kveView, bSelected, bDeselectOthers);

        View        vParent = findViewById(R.id.navigationbar_left);

        if (vParent != null) {
            for (View vChild: ViewUtil.findViewsWithTagKey(vParent, R.id.klackViewTag)) {
                if (vChild.getTag(R.id.klackViewTag) == kveView)
                    vChild.setSelected(bSelected);
                else if (bDeselectOthers)
                    vChild.setSelected(false);
            }
        }
    }

    /**
     * The raw text is saved as "searchTitle" before validation, so a rejected search still leaves
     * it in the Intent. The mangled string must have at least two characters besides '*' and
     * space. Example: "ab*" counts 3 - 1 - 0 = 2 and passes.
     */
    public void onQuickSearchSubmit(View aView) {
        View aQuicksearch = findViewById(R.id.quicksearch);

        if (aQuicksearch instanceof TextView) {
            Intent aIntent = getIntent();
            CharSequence csSerach = ((TextView) aQuicksearch).getText();
            String aSearchString = csSerach.toString();
            if (aSearchString.length() > 0) {
                aIntent.putExtra("searchTitle", aSearchString);
            } else {
                aIntent.removeExtra("searchTitle");
            }

            String aMangledSearchString = Helper.mangleSearchString(aSearchString, false);
            if (aMangledSearchString.length() <= 0) {
                return;
            }
            int iSpaces = aMangledSearchString.length()
                                - Helper.countCharIn(aMangledSearchString, '*')
                                - Helper.countCharIn(aMangledSearchString, ' ');

            if ( iSpaces < 2 ) {
                setShortMessage("Suchfeld muss mindestens zwei Zeichen beinhalten.");
                return;
            }

            SoftInputUtil.hideSoftKeyboardRecursive(aQuicksearch);
            ((TextView) aQuicksearch).setText(Helper.EMPTY_STRING);

            // Written into the own Intent first, so createIntent copies it into the search Intent.
            aIntent.putExtra("searchChannelGroup", (short) 0);
            startActivity(createIntent(this, SearchResultActivityPhone.class));
            hideFloating();
        }
    }

    /**
     * Applies the same two-character rule, then filters the channel-select list with the mangled
     * text. Floating panels are closed except that drawer, which stays open to show the result.
     */
    public void onChannelSearchSubmit(View view)
    {
        View        aTextView = findViewById(R.id.channelsearch);

        if (aTextView instanceof TextView) {
            TextView cs = (TextView)aTextView;
            CharSequence    csSerach = cs.getText();
            String aSearchString = Helper.mangleSearchString(csSerach.toString(), false);

            if (aSearchString.length() <= 0) {
                return;
            }

            int iSpaces = aSearchString.length()
                            - Helper.countCharIn(aSearchString, '*')
                            - Helper.countCharIn(aSearchString, ' ');
            if ( iSpaces < 2 ) {
                setShortMessage("Suchfeld muss mindestens zwei Zeichen beinhalten.");
                return;
            }

            SoftInputUtil.hideSoftKeyboardRecursive(aTextView);

            cs.setText(Helper.EMPTY_STRING);

            if (aDrawerViewChannelSelect != null) {
                AdapterView     aFilterView = ViewUtil.findViewByClass(aDrawerViewChannelSelect, AdapterView.class);

                if (aFilterView != null && aFilterView.getAdapter() instanceof FilteredChannelGroupChannelAdapter) {
                    ((FilteredChannelGroupChannelAdapter)aFilterView.getAdapter()).setFilterText(aSearchString);
                }
            }

            hideFloatingWithException(1);
        }
    }

    /**
     * Live filtering while typing; the raw text goes to the adapter without mangling.
     */
    public void onChannelSearchChanged(CharSequence charSequence)
    {
        if (aDrawerViewChannelSelect != null) {
            AdapterView     aFilterView = ViewUtil.findViewByClass(aDrawerViewChannelSelect, AdapterView.class);

            if (aFilterView != null && aFilterView.getAdapter() instanceof FilteredChannelGroupChannelAdapter) {
                ((FilteredChannelGroupChannelAdapter) aFilterView.getAdapter()).setFilterText(charSequence.toString());
            }
        }
    }

    /**
     * Closes the left navigation only when it is open.
     */
    protected void hideNavigation() {
        if (aDrawerLayout != null && aDrawerLayout.isDrawerOpen(aDrawerNavigation)) {
            aDrawerLayout.closeDrawer(aDrawerNavigation);
        }
    }

    /**
     * The title setters share one rule: a null or empty text, or resource id 0, hides the title
     * view, and any other value shows it.
     */
    protected void setPrimaryTitle(CharSequence csTitle) {
        View        aTitleParent = findViewById(R.id.navigation_top_title_primary);

        if (aTitleParent instanceof TextView) {
            if (csTitle == null || csTitle.length() == 0) {
                aTitleParent.setVisibility(View.GONE);
            }
            else {
                ((TextView)aTitleParent).setText(csTitle);
                aTitleParent.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void setPrimaryTitle(int iTitle) {
        View        aTitleParent = findViewById(R.id.navigation_top_title_primary);

        if (aTitleParent instanceof TextView) {
            if (iTitle == 0) {
                aTitleParent.setVisibility(View.GONE);
            }
            else {
                ((TextView)aTitleParent).setText(iTitle);
                aTitleParent.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void setSecondaryTitle(CharSequence csTitle) {
        View        aTitleParent = findViewById(R.id.navigation_top_title_secondary);

        if (aTitleParent instanceof TextView) {
            if (csTitle == null || csTitle.length() == 0) {
                aTitleParent.setVisibility(View.GONE);
            }
            else {
                ((TextView)aTitleParent).setText(csTitle);
                aTitleParent.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void setSecondaryTitle(int iTitle) {
        View        aTitleParent = findViewById(R.id.navigation_top_title_secondary);

        if (aTitleParent instanceof TextView) {
            if (iTitle == 0) {
                aTitleParent.setVisibility(View.GONE);
            }
            else {
                ((TextView)aTitleParent).setText(iTitle);
                aTitleParent.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void setTertiaryTitle(CharSequence csTitle) {
        View        aTitleParent = findViewById(R.id.navigation_top_title_tertiary);

        if (aTitleParent instanceof TextView) {
            if (csTitle == null || csTitle.length() == 0) {
                aTitleParent.setVisibility(View.GONE);
            }
            else {
                ((TextView)aTitleParent).setText(csTitle);
                aTitleParent.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void setTertiaryTitle(int iTitle) {
        View        aTitleParent = findViewById(R.id.navigation_top_title_tertiary);

        if (aTitleParent instanceof TextView) {
            if (iTitle == 0) {
                aTitleParent.setVisibility(View.GONE);
            }
            else {
                ((TextView)aTitleParent).setText(iTitle);
                aTitleParent.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Opening one DrawerView closes the other genre panels, the left navigation and the channel
     * drawer. Closing the channel drawer runs its cleanup. Finally the matching navigation entry
     * follows the open state.
     */
    public void onDrawerStateChanged(DrawerView aDrawer, boolean bOpen) {
        DrawerView  aDrawerMulti = ViewUtil.findViewByClass(findViewById(R.id.menu_genres_multi_tele), DrawerView.class);

        if (bOpen) {
            if (aDrawer != aDrawerViewGenres && aDrawerViewGenres != null) {
                aDrawerViewGenres.closeDrawer();
            }

            if (aDrawer != aDrawerMulti && aDrawerMulti != null) {
                aDrawerMulti.closeDrawer();
            }

            if (aDrawerLayout != null) {
                aDrawerLayout.closeDrawers();
            }

            if (aDrawer != aDrawerViewChannelSelect && aDrawerViewChannelSelect != null) {
                aDrawerViewChannelSelect.closeDrawer();
            }
        }
        else {
            if (aDrawer == aDrawerViewChannelSelect)
                hideChannelSelectDrawer(true);
        }

        if (aDrawer == aDrawerViewGenres || aDrawer == aDrawerMulti) {
            setGenreNavigationItem(bOpen);
        }
        else
        if (aDrawer == aDrawerViewChannelSelect) {
            setChannelNavigationItem(bOpen);
        }
    }

    /**
     * Closes both genre panels; the single and the multi genre drawer may be absent.
     */
    private void closeDrawerViews() {
        if (aDrawerViewGenres != null) {
            aDrawerViewGenres.closeDrawer();
        }

        DrawerView  aDrawerMulti = ViewUtil.findViewByClass(findViewById(R.id.menu_genres_multi_tele), DrawerView.class);
        if (aDrawerMulti != null) {
            aDrawerMulti.closeDrawer();
        }
    }

    /**
     * Appends a bold 24-hour "kk:mm" time to the day text. Example: a 9-character day part plus a
     * space and 5 time characters gives length 15, and the bold span covers 10 to 15.
     */
    CharSequence formatDateTime(int time, Time hint)
    {
        // The int seconds are multiplied as long, so the millisecond value cannot overflow int.
        long millis = time * 1000L;
        SpannableStringBuilder csText = new SpannableStringBuilder();

        if (formatDay(csText, millis, hint))
        {
            CharSequence    csTime = DateFormat.format("kk:mm", millis);

            if (aDateSpanTime == null) {
                aDateSpanTime = new FakeBoldSpan();
            }

            csText.append(' ').append(csTime);
            csText.setSpan(aDateSpanTime, csText.length() - csTime.length(), csText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        return csText;
    }

    CharSequence formatDate(int date)
    {
        long millis = date * 1000L;
        SpannableStringBuilder csText = new SpannableStringBuilder();

        formatDay(csText, millis, null);

        return csText;
    }

    /**
     * Appends the short weekday name, chosen from dateDayShort by the index
     * CalendarUtil.getDayOfWeekStartingMonday returns. That name is made bold, then a space and
     * "dd.MM." follow. timeHint is ignored, and the method always returns true.
     */
    boolean formatDay(SpannableStringBuilder aMark, long iTime, Time timeHint)
    {
        final Calendar  chCalendar = Calendar.getInstance();

        chCalendar.setTimeInMillis(iTime);

        if (aDateSpanDay == null) {
            aDateSpanDay = new FakeBoldSpan();
        }

        int iMark = aMark.length();
        CharSequence csDate = DateFormat.format("dd.MM.", chCalendar);
        int iWeekday = CalendarUtil.getDayOfWeekStartingMonday(iTime);

        aMark.append(getResources().getStringArray(R.array.dateDayShort)[iWeekday]);
        aMark.setSpan(aDateSpanDay, iMark, aMark.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        aMark.append(' ').append(csDate);

        return true;
    }

    /**
     * Dismisses the remember dialog and passes the chosen type to the activity. Rows hold
     * RememberType values, so the cast matches the adapter built in onShowKlackView.
     */
    private class OnRememberTypeCLickListener implements AdapterView.OnItemClickListener {
        private Dialog aDialog = null;
        private Context aContext = null;

        public OnRememberTypeCLickListener(Dialog d, Context c) {
            aDialog = d;
            aContext = c;
        }

        @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Object selectItem = parent.getItemAtPosition(position);

            RememberType selectedTime = (RememberType)selectItem;

            if (aDialog != null) {
                aDialog.dismiss();
            }

            if (aContext != null && aContext instanceof AbstractKlackActivityPhone) {
                ((AbstractKlackActivityPhone)aContext).onRememberTypeSelectedTele(selectedTime);
            }
        }
    }

    /**
     * Stores the chosen type under "remember_time", enables the alarm with that alert type and
     * refreshes. null is ignored.
     */
    public void onRememberTypeSelectedTele(RememberType selectedRememberType) {
        if (selectedRememberType == null) {
            return;
        }

        String value = selectedRememberType.toString();
        SharedPreferences sp = getSharedPreferences("remember_prop", Context.MODE_PRIVATE);
        sp.edit().putString("remember_time", value).apply();

        // auch den alarm aktivieren
        WatchItemManager.setAlarmEnabled(this, true);
        WatchItemManager.setAlertRememberType(this, selectedRememberType);

        doRefresh();
    }

    /**
     * Applies the theme resource carried by the clicked left-bar item through the application.
     */
    public void onSetThemeClick(View aView) {
        if (aView instanceof ItemNavigationLeftBar) {
            int currentTheme = ((ItemNavigationLeftBar)aView).getThemeResId();
            Context c = getApplicationContext();
            if (c instanceof AbstractApplication) {
                ((AbstractApplication)c).setCurrentTheme(this, currentTheme);
            }
        }
    }

    /**
     * Same badge update as onRefreshNews, but the search starts at the left navigation drawer
     * view.
     */
    @Override public void onNewsTickerUpdate() {
        if (aDrawerNavigation != null) {
            View aSub = ViewUtil.findViewByTag(aDrawerNavigation, R.id.klackViewTag, KlackViewEnum.news);
            if (aSub != null) {
                TextView textView = (TextView) aSub.findViewById(R.id.entity_news_idx);
                if (textView != null) {
                    int countView = DailyContentManager.getNewNews();
                    if (countView > 0) {
                        textView.setText(String.valueOf(countView));
                        textView.setVisibility(View.VISIBLE);
                    } else {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Shows a TV topic with the current unrounded time, a stationType of -1 and timeGroup 12.
     * Inside TVTopicsActivityPhone its own Intent is updated and refreshed; elsewhere a new Intent
     * is started.
     */
    protected void showTvTopic(int id, final String name )
    {
        boolean isTvTopics = this instanceof TVTopicsActivityPhone;
        Intent intent;

        if (isTvTopics) {
            intent = getIntent();
        } else {
            intent = createIntent(this, TVTopicsActivityPhone.class);
        }
        int iCurrentTime = (int)(System.currentTimeMillis() / 1000);
        intent.putExtra("tvTopicTitle", name);
        intent.putExtra("tvTopicId", id);
        intent.putExtra("stationType", -1);
        intent.putExtra("time", iCurrentTime);
        intent.putExtra("timeGroup", 12);
        hideFloating();

        if (isTvTopics) {
            doRefresh();
        } else {
            startActivity(intent);
        }
    }

    /**
     * Looks the view up under vParent, or in the whole activity when vParent is null. The
     * visibility is set only when it differs.
     */
    protected void setViewVisibility(View vParent, int iViewTag, int iVisibility) {
        View        vContent = null;

        if (vParent != null) {
            vContent = vParent.findViewById(iViewTag);
        }
        else {
            vContent = findViewById(iViewTag);
        }

        if (vContent != null && vContent.getVisibility() != iVisibility)
            vContent.setVisibility(iVisibility);
    }

    /**
     * Empty or null URLs are ignored; otherwise the floating panels close before the in-app
     * browser opens.
     */
    @Override public void onLinkForInternalBrowserClicked(CharSequence csUrl)
    {
        if (csUrl == null || csUrl.length() == 0) {
            return;
        }

        hideFloating();
        InAppBrowserActivity.startActivity(this, csUrl.toString(), false);
    }

    @Override public void onOfferItemClicked(OnDemandItem.OfferItem aOfferItem)
    {
        if (aOfferItem != null) {
            if (aOfferItem.link != null && aOfferItem.link.length() > 0) {
                onLinkForInternalBrowserClicked(aOfferItem.link);
            }
        }
    }

    /**
     * Opens the detail screen for the broadcast with its id and time.
     */
    @Override public void onBroadcastElementClicked(BroadcastNG aElement) {
        if (aElement != null) {
            ProgramDetailActivityPhone.startActivity(this, aElement.id, aElement.time);
        }
    }

    /**
     * The SplitterView gets three elements coloured in the order program, on demand, cinema, which
     * matches the ViewType ordinals. Each split button switches the view type.
     */
    protected void checkNavTopSplit() {
        View parent = findViewById(R.id.navigation_top_splitted_background);
        if (parent != null) {
            aSplitter = ViewUtil.findViewByClass(parent, SplittedBackgroundView.class);
            aSplitterNG = ViewUtil.findViewByClass(parent, SplitterView.class);
            if (aSplitterNG != null) {
                int[] colorIds = new int[] {
                        ResourcesCompat.getColor(getResources(), R.color.on_demand_red_02, null),
                        ResourcesCompat.getColor(getResources(), R.color.on_demand_blue, null),
                        ResourcesCompat.getColor(getResources(), R.color.cinema_green, null) };
                aSplitterNG.setInfo(3, colorIds, 15, 5);
            }

            View btnProgram = parent.findViewById(R.id.btn_program_split);
            if (btnProgram != null) {
                btnProgram.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        onBtnProgramSplitClicked();
                    }
                });
            }

            View btnOnDemand = parent.findViewById(R.id.btn_on_demand_split);
            if (btnOnDemand != null) {
                btnOnDemand.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        onBtnOnDemandSplitClicked();
                    }
                });
            }

            View btnCinema = parent.findViewById(R.id.btn_cinema_split);
            if (btnCinema != null) {
                btnCinema.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        onBtnCinemaSplitClicked();
                    }
                });
            }
        }

        View navBarTop = findViewById(R.id.navigation_top_default);
        if (navBarTop != null) {
            // The program-filter button sits in the default top navigation and toggles the filter
            // DrawerView.
            View btnProgramFilter = navBarTop.findViewById(R.id.btn_program_filter);
            if (btnProgramFilter != null) {
                btnProgramFilter.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        onToggleProgramFilter();
                    }
                });
            }
        }
    }

    /**
     * The older splitter only knows program versus not program; the newer one selects the element
     * by ordinal.
     */
    protected void updateNavigationSplit() {
        if (aSplitter != null) {
            aSplitter.setSelected(aViewType == ViewType.VIEW_TYPE_PROGRAM);
        }
        if (aSplitterNG != null) {
            aSplitterNG.setSelectedElement(aViewType.ordinal());
        }
    }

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
     * Refreshes only on an actual change, so repeated clicks on the active split do nothing.
     */
    protected void setViewType(@NonNull ViewType t) {
        if (t != aViewType) {
            aViewType = t;
            doRefresh();
        }
    }

    protected View getBtnProgramSplit() {
        View parent = findViewById(R.id.navigation_top_splitted_background);
        return (parent != null ? parent.findViewById(R.id.btn_program_split) : null);
    }
    protected View getBtnOnDemandSplit() {
        View parent = findViewById(R.id.navigation_top_splitted_background);
        return (parent != null ? parent.findViewById(R.id.btn_on_demand_split) : null);
    }
    protected View getBtnCinemaSplit() {
        View parent = findViewById(R.id.navigation_top_splitted_background);
        return (parent != null ? parent.findViewById(R.id.btn_cinema_split) : null);
    }

    /**
     * The three program-filter helpers find the DrawerView on every call and do nothing when it is
     * absent.
     */
    private void onToggleProgramFilter() {
        DrawerView  aDrawerMulti = (DrawerView) findViewById(R.id.tele_program_filters);
        if (aDrawerMulti != null) {
            aDrawerMulti.toggleDrawer();
        }
    }

    private void onShowProgramFilter() {
        DrawerView  aDrawerMulti = (DrawerView) findViewById(R.id.tele_program_filters);
        if (aDrawerMulti != null) {
            aDrawerMulti.openDrawer();
        }
    }

    private void onHideProgramFilter() {
        DrawerView  aDrawerMulti = (DrawerView) findViewById(R.id.tele_program_filters);
        if (aDrawerMulti != null) {
            aDrawerMulti.closeDrawer();
        }
    }

    @Override public int getTimeDataTypeOrdinal() {
        return ProgramTimesRecyclerAdapter.DataTypes.DATA_TYPE_PROGRAM.ordinal();
    }

    /**
     * Passes hint, time and channel group to the filter fragment. The time is the "time" extra or
     * now, and stays -1 only when there is no Intent.
     */
    protected void updateProgramFilterFragment() {
        Time timeHint = getTimeHintFromIntentForProgramFilter();
        ChannelGroup channelGroup = getCurrentChannelGroup();
        Intent aIntent = getIntent();
        int timeStamp = -1;
        if (aIntent != null) {
            timeStamp = aIntent.getIntExtra("time", -1);
            if (timeStamp == -1) {
                timeStamp = (int)(System.currentTimeMillis() / 1000);
            }
        }
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.program_filters_fragment);
        if (f instanceof ProgramFiltersFragment) {
            ((ProgramFiltersFragment)f).refreshViewState(timeHint, timeStamp, channelGroup);
        }
    }

    /**
     * The hint is derived from the clock time of "timeUsed" or "time": 20:15 gives PrimeTime,
     * 22:00 NightTime, anything else OtherTime. Without any time and any hint, Now is written into
     * the Intent. A stored hint of OtherTime, Now, PrimeTime or NightTime then overrides the
     * derived one. Example: 21:00 with hint Now returns Now.
     */
    protected Time getTimeHintFromIntentForProgramFilter() {
        Time timeHint = Time.Now;
        Intent iIntent = getIntent();
        int iTimeHint   = iIntent.getIntExtra("timeHint", -1);
        int iCycleTime  = iIntent.getIntExtra("timeUsed", -1);
        if (iCycleTime == -1)
            iCycleTime = iIntent.getIntExtra("time", -1);

        if (iCycleTime != -1)  {
            CharSequence    csTime = DateFormat.format("kk:mm", 1000l * iCycleTime);

            if ("20:15".equals(csTime))
                timeHint = Time.PrimeTime;
            else if ("22:00".equals(csTime))
                timeHint = Time.NightTime;
            else
                timeHint = Time.OtherTime;
        }
        else if (iTimeHint == -1) {
            getIntent().putExtra("timeHint", Time.Now.ordinal());
        }

        if (iTimeHint == Time.OtherTime.ordinal()     ||
                iTimeHint == Time.Now.ordinal() ||
                iTimeHint == Time.PrimeTime.ordinal() ||
                iTimeHint == Time.NightTime.ordinal())
            timeHint = Time.values()[iTimeHint];
        return timeHint;
    }

    /**
     * Calls oewaContentPage with the quiz disclaimer page name, then opens the disclaimer URL in
     * the in-app browser.
     */
    public void showQuizDisclaimer(View aView) {
        oewaContentPage("Service/Unternehmenskommunikation/Unternehmenskommunikation/tele.at",
                        "Quiz-Disclaimer");

        InAppBrowserActivity.startActivity(this, AbstractApplication.formatDevUrl(this, getString(R.string.url_quiz_disclaimer)), false);
    }
}
