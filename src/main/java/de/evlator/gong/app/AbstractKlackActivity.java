/*
 * Base activity that gathers behaviour shared by the app's screens: a short banner message,
 * navigation selection, choosing a channel group, subscription checks, time selection and moving a
 * video player from one container to another. Banner text travels as intent extras. The static
 * setShortMessage helpers write them, onRefresh reads and removes them, and the private instance
 * setShortMessage animates the banner view and schedules its own clearing. Subclasses supply the
 * abstract callbacks and can override rearrange, which runs on configuration changes and after a
 * stub is inflated. When the session lacks online data, onStart triggers an app start, and success
 * relaunches the activity's own intent.
 */
package de.evlator.gong.app;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.CalendarContract;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;

import com.longtailvideo.jwplayer.JWPlayerView;
import com.longtailvideo.jwplayer.configuration.PlayerConfig;
import com.longtailvideo.jwplayer.core.PlayerState;
import com.longtailvideo.jwplayer.events.listeners.VideoPlayerEvents;

import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.JWPlayerConfigurationAssistance;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.Time;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.model.session.SessionHandler;
import de.evlator.gong.ui.NavigationBar;
import de.evlator.teleepg.base.R;
import de.evlator.ui.animation.AlphaAnimationUtils;
import de.evlator.ui.animation.AnimationAdapter;
import de.evlator.ui.animation.TranslateAnimationUtils;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.CalendarUtil;
import de.evlator.util.Log;

/**
 * Implements the app start listener so the session handler can report back to the activity after
 * the app start begun in onStart.
 */
public abstract class AbstractKlackActivity extends AbstractActivity implements SessionHandler.AppStartListener
{

  public static final String EXTRA_CHANNEL       = "channel";
  public static final String EXTRA_CHANNEL_GROUP = "channelgroup";
  protected static final String EXTRA_KLACK_VIEW = "klackview";
  protected static final String EXTRA_TIME_IN_SECONDS = "time";
  protected static final String EXTRA_TIME_IN_SECONDS_USED = "timeUsed";
  protected static final String EXTRA_TIME_HINT        = "timeHint";
  protected static final String EXTRA_TIME_GROUP       = "timeGroup";
  protected static final String EXTRA_KEEP_STATE       = "keepState";
  protected static final String EXTRA_STATION_TYPE     = "stationType";
  protected static final String EXTRA_FROM_EXTERN      = "fromExtern";
  public static final String EXTRA_REMEMBER      = "remember_prop";
  public static final String EXTRA_REMEMBER_TIME = "remember_time";

  protected static final String EXTRA_LOGIN_MESSAGE    = "loginMessage";
  protected static final String EXTRA_USER_NAME        = "loginUsername";
  /**
   * Keys of the banner extras: the message text, its display time in milliseconds, and a flag
   * asking the receiving activity to hide the banner.
   */
  public static final String EXTRA_SHORT_TEXT_MESSAGE  = "_smt";
  public static final String EXTRA_SHORT_TEXT_DURATION = "_smd";
  public static final String EXTRA_SHORT_TEXT_CLEAR    = "_smc";
  /**
   * Display times in milliseconds. SHORT_TEXT_SHORT is the default and is never written into
   * intents; the extra long value is twice the long one, 10000.
   */
  public static final long   SHORT_TEXT_LONG           = 5000;
  public static final long   SHORT_TEXT_SHORT          = 2000;
  public static final long   SHORT_TEXT_EXTRA_LONG     = 2 * AbstractKlackActivity.SHORT_TEXT_LONG;

  protected static final String EXTRA_TV_TOPIC_TITLE   = "tvTopicTitle";
  protected static final String EXTRA_TV_TOPIC_ID      = "tvTopicId";
  public static final String    EXTRA_SEARCH_DESCRIPTION = "searchDescription";
  public static final String    EXTRA_SEARCH_TITLE       = "searchTitle";
  public static final String    EXTRA_SEARCH_ACTOR       = "searchActor";
  public static final String    EXTRA_SEARCH_CHANNEL_GROUP = "searchChannelGroup";
  public static final String    EXTRA_SEARCH_USER          = "searchUser";

  protected static final String EXTRA_TV_TOPIC_TIME_BY_PICKER = "timeByPicker";
  protected static final String PREF_TV_TOPICS         = "pref_tv_topics";

  protected static final String STRING_FORMAT_TIME    = "kk:mm";
  protected static final String STRING_FORMAT_DATE3   = "d.M.";
  protected static final String STRING_FORMAT_DATE2   = "dd.MM.";
  protected static final String STRING_FORMAT_DATE    = "dd.MM.yyyy";

  public static final int       MIN_SEARCH_TEXT_LENGTH  = 2;

  protected static final int    LAYOUT_NONE            = -1;
  protected static final int    LAYOUT_KEEP             = 0;

  private static final int      REQUEST_CODE_FIRST      = 0;
  protected static final int    REQUEST_CODE_LAST       = 0;

  @Override
  protected void setMainTheme()
  {
    // A theme value of -1 means none is set, so setTheme is skipped and the activity keeps its
    // current theme.
    final int lTheme = AbstractApplication.getCurrentTheme();
    if (lTheme != -1)
    {
      setTheme(lTheme);
    }
  }

  /**
   * Resolves the group in this order: the id from the intent extra (the default -1 means none was
   * requested), the user's main group, main group 1, then the session's current default group. The
   * first two fallbacks are passed over when they are null or have no channels, but the default
   * group is taken even if it is empty.
   */
  protected ChannelGroup getCurrentChannelGroup()
  {
    final Intent lIntent = getIntent();
    final short lChannelGroupId = lIntent.getShortExtra(EXTRA_CHANNEL_GROUP, (short) -1);
    final AbstractSession lSession = AbstractSession.getInstance();
    ChannelGroup lChannelGroup = lChannelGroupId != -1 ? lSession.getCurrentChannelGroup(lChannelGroupId) : null;

    if (lChannelGroup == null)
    {
      lChannelGroup = lSession.getMainChannelGroup(ChannelGroup.USER_CHANNELGROUP_ID);
      if (lChannelGroup == null || lChannelGroup.getChannels().length == 0)
      {
        lChannelGroup = lSession.getMainChannelGroup((short) 1);
      }

      if (lChannelGroup == null || lChannelGroup.getChannels().length == 0)
      {
        lChannelGroup = lSession.getCurrentDefaultChannelGroup();
      }
    }

    // If nothing was found, ALL_MAIN is returned, unless the requested id was ALL_ID, in which
    // case the caller gets null.
    if (lChannelGroup == null && lChannelGroupId != ChannelGroup.ALL_ID)
    { // all main
      return ChannelGroup.ALL_MAIN;
    }

    return lChannelGroup;
  }

  @Override
  protected void onRefresh()
  {
    super.onRefresh();

    // Drops the cached subscription answer so hasSubscription asks the application again after a
    // refresh.
    aHasSubscriptionDone = false;

    final Intent lIntent = getIntent();
    // A pending banner message takes precedence over a clear flag. Both extras are removed once
    // consumed so the same message is not shown again on the next refresh. A missing duration
    // falls back to SHORT_TEXT_SHORT, which matches the static writer because it omits that
    // default.
    if (lIntent.hasExtra(EXTRA_SHORT_TEXT_MESSAGE))
    {
      setShortMessage(lIntent.getLongExtra(EXTRA_SHORT_TEXT_DURATION, SHORT_TEXT_SHORT), lIntent.getStringExtra(EXTRA_SHORT_TEXT_MESSAGE));
      lIntent.removeExtra(EXTRA_SHORT_TEXT_DURATION);
      lIntent.removeExtra(EXTRA_SHORT_TEXT_MESSAGE);
    }
    else
    {
      if (lIntent.getBooleanExtra(EXTRA_SHORT_TEXT_CLEAR, false))
      {
        lIntent.removeExtra(EXTRA_SHORT_TEXT_CLEAR);
        clearShortMessage();
      }
    }

    final NavigationBar lNavigationBar = ViewUtil.findViewByClass(findViewById(R.id.navigation), NavigationBar.class);
    if (lNavigationBar != null)
    {
      lNavigationBar.invalidate();
    }
  }

  public void onNavigationItemClick(final View aView)
  {
    // Navigation items carry their target view in the klackViewTag tag. Views without a
    // KlackViewEnum tag are ignored, but their drawable state is refreshed either way.
    final Object lViewEnum = aView.getTag(R.id.klackViewTag);
    if (lViewEnum instanceof KlackViewEnum)
    {
      onShowKlackView((KlackViewEnum) lViewEnum);
    }
    aView.refreshDrawableState();
  }

  /**
   * Updates selection in both navigation forms a layout may contain: the bottom navigation under
   * navigation_new and a NavigationBar found inside navigation. With aClear, every tagged item is
   * deselected first.
   */
  protected void setNavigationItemSelected(final KlackViewEnum aKlackViewEnum, final boolean aSelected, final boolean aClear)
  {
    final View lNavigation = findViewById(R.id.navigation_new);
    if (lNavigation != null)
    {
      if (aClear)
      {
        for (final View lView : ViewUtil.findViewsWithTagKey(lNavigation, R.id.klackViewTag))
        {
          lView.setSelected(false);
        }
      }
      if (aKlackViewEnum != null)
      {
        final View lView = ViewUtil.findViewByTag(lNavigation, R.id.klackViewTag, aKlackViewEnum);
        if (lView != null)
        {
          lView.setSelected(aSelected);
        }
      }
    }

    final NavigationBar lNavigationBar = ViewUtil.findViewByClass(findViewById(R.id.navigation), NavigationBar.class);
    if (lNavigationBar != null)
    {
      if (aClear)
      {
        lNavigationBar.clearSelection();
        // On the bar, a clear without selection stops here, so aKlackViewEnum is not looked up
        // there after clearSelection.
        if (!aSelected) return;
      }

      if (aKlackViewEnum != null)
      {
        // Items not shown in the bar itself may sit in its more-bar container, so that container
        // is searched second.
        View lView = ViewUtil.findViewByTag(lNavigationBar, R.id.klackViewTag, aKlackViewEnum);
        if (lView == null)
        {
          lView = ViewUtil.findViewByTag(lNavigationBar.getMoreBarContainer(), R.id.klackViewTag, aKlackViewEnum);
        }
        if (lView != null)
        {
          lView.setSelected(aSelected);
        }
      }
    }
  }

  /**
   * Marks an intent so the receiving activity hides its banner in onRefresh. Any pending message
   * and duration are removed so they cannot win over the clear flag, because onRefresh checks for
   * a message first.
   */
  public static Intent clearShortMessage(final Intent aIntent)
  {
    aIntent.removeExtra(EXTRA_SHORT_TEXT_MESSAGE);
    aIntent.removeExtra(EXTRA_SHORT_TEXT_DURATION);
    aIntent.putExtra(EXTRA_SHORT_TEXT_CLEAR, true);
    return aIntent;
  }

  public void clearShortMessage(final Context aContext)
  {
    if (aContext instanceof AbstractKlackActivity)
    {
      ((AbstractKlackActivity) aContext).clearShortMessage();
    }
  }

  /**
   * A negative length with a null message makes the private setShortMessage cancel the pending
   * timer and fade the banner out.
   */
  public void clearShortMessage()
  {
    setShortMessage(-1L, null);
  }

  public Intent setShortMessage(final Intent aIntent, final int aResId, final Object... aArguments)
  {
    return AbstractKlackActivity.setShortMessage(this, aIntent, aResId, aArguments);
  }

  public void setShortMessage(final Context aContext, final int aResId, final Object... aArguments)
  {
    if (aContext instanceof AbstractKlackActivity)
    {
      ((AbstractKlackActivity) aContext).setShortMessage(aResId, aArguments);
    }
  }

  public static Intent setShortMessage(final Context aContext, final Intent aIntent, final int aResId, final Object... aArguments)
  {
    return setShortMessage(aContext, aIntent, SHORT_TEXT_SHORT, aResId, aArguments);
  }

  public void setShortMessage(final int aResId, final Object... aArguments)
  {
    setShortMessage(SHORT_TEXT_SHORT, aResId, aArguments);
  }

  public static Intent setShortMessage(final Intent aIntent, final String aMessage)
  {
    return setShortMessage(aIntent, SHORT_TEXT_SHORT, aMessage);
  }

  public static void setShortMessage(final Context aContext, final String aMessage)
  {
    if (aContext instanceof AbstractKlackActivity)
    {
      ((AbstractKlackActivity) aContext).setShortMessage(aMessage);
    }
  }

  public void setShortMessage(final String aMessage)
  {
    setShortMessage(SHORT_TEXT_SHORT, aMessage);
  }

  public Intent setShortMessage(final Intent aIntent, final long aLength, final int aResId, final Object... aArguments)
  {
    return AbstractKlackActivity.setShortMessage(this, aIntent, aLength, aResId, aArguments);
  }

  public static Intent setShortMessage(final Context aContext, final Intent aIntent, final long aLength, final int aResId, final Object... aArguments)
  {
    // Without a context the resource string cannot be resolved, so the intent comes back unchanged
    // rather than turned into a clear request.
    if (aContext == null) return aIntent;
    return setShortMessage(aIntent, aLength, aContext.getString(aResId, aArguments));
  }

  public static void setShortMessage(final Context aContext, final long aLength, final int aResId, final Object... aArguments)
  {
    if (aContext instanceof AbstractKlackActivity)
    {
      ((AbstractKlackActivity) aContext).setShortMessage(aLength, aResId, aArguments);
    }
  }

  public void setShortMessage(final long aLength, final int aResId, final Object... aArguments)
  {
    setShortMessage(aLength, getString(aResId, aArguments));
  }

  public static Intent setShortMessage(final Intent aIntent, final String aMessage, final long aLength)
  {
    return setShortMessage(aIntent, aLength, aMessage);
  }

  public static void setShortMessage(final Context aContext, final String aMessage, final long aLength)
  {
    if (aContext instanceof AbstractKlackActivity)
    {
      ((AbstractKlackActivity) aContext).setShortMessage(aLength, aMessage);
    }
  }

  public void setShortMessage(final String aMessage, final long aLength)
  {
    setShortMessage(aLength, aMessage);
  }

  /**
   * Writes the banner extras into the intent, creating an intent if none is given. Only a positive
   * length together with a non-blank message produces a message, and the duration is stored only
   * when it differs from SHORT_TEXT_SHORT. Example: length 5000 and " Saved " store "Saved" and
   * 5000; length 2000 stores only "Saved"; length 0 or blank text turns the intent into a clear
   * request.
   */
  private static Intent setShortMessage(final Intent aIntent, final long aLength, final String aMessage)
  {
    Intent lIntent = aIntent;
    if (lIntent == null)
    {
      lIntent = new Intent();
    }
    if (aLength > 0 && aMessage != null)
    {
      final String lTrimmedMessage = aMessage.trim();
      if (lTrimmedMessage.length() != 0)
      {
        lIntent.putExtra(EXTRA_SHORT_TEXT_MESSAGE, lTrimmedMessage);
        if (aLength != SHORT_TEXT_SHORT)
        {
          lIntent.putExtra(EXTRA_SHORT_TEXT_DURATION, aLength);
        }
        else
        {
          lIntent.removeExtra(EXTRA_SHORT_TEXT_DURATION);
        }
        return lIntent;
      }
    }
    return clearShortMessage(lIntent);
  }

  /**
   * Created lazily and reused, so each new message can cancel the clear still pending from the
   * previous one.
   */
  private Handler mShortMessageHandler;
  private Runnable  mShortMessageCallback;

  /**
   * Shows or hides the banner view R.id.shortmessage. Calls from other threads are reposted to the
   * UI thread and return at once, because views may only be touched there.
   */
  private synchronized void setShortMessage(final long aLength, final String aMessage)
  {
    if (getMainLooper().getThread() != Thread.currentThread())
    {
      runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          setShortMessage(aLength, aMessage);
        }
      });
      return;
    }

    // Cancels the earlier timer first, so a new message gets its full display time and an old
    // clear cannot hide it early.
    if (mShortMessageHandler != null && mShortMessageCallback != null)
    {
      mShortMessageHandler.removeCallbacks(mShortMessageCallback);
    }

    final TextView lTextView = (TextView) findViewById(R.id.shortmessage);
    if (lTextView != null)
    {
      if (aMessage != null)
      {
        final String lTrimmedMessage = aMessage.trim();
        if (lTrimmedMessage.length() != 0)
        {
          if (mShortMessageHandler == null)
          {
            mShortMessageHandler = new Handler(getMainLooper());
          }

          if (mShortMessageCallback == null)
          {
            mShortMessageCallback = new Runnable()
            {
              @Override
              public void run()
              {
                clearShortMessage();
              }
            };
          }

          // Stops a running fade-out, whose end listener would otherwise hide the view and wipe
          // the new text.
          lTextView.clearAnimation();
          lTextView.setText(Html.fromHtml(lTrimmedMessage));
          // Only a hidden banner slides in; a visible one just swaps its text. The view is
          // measured against the parent's width first because the slide distance is its measured
          // height.
          if (lTextView.getVisibility() == View.GONE)
          {
            lTextView.setVisibility(View.VISIBLE);

            lTextView.measure(View.MeasureSpec.makeMeasureSpec(((View) lTextView.getParent()).getWidth(),
                View.MeasureSpec.AT_MOST), 0);
            TranslateAnimationUtils.moveInFromNorth(lTextView, lTextView.getMeasuredHeight(), 0, null);
          }
          lTextView.requestLayout();

          // Long.MAX_VALUE keeps the message until it is cleared explicitly. Any other length
          // schedules the clear; for example, 2000 hides the banner two seconds later.
          if (aLength != Long.MAX_VALUE)
          {
            mShortMessageHandler.postDelayed(mShortMessageCallback, aLength);
          }
          return;
        }
      }

      // Reached for null or blank text. A visible banner fades out and, when the animation ends,
      // is set to GONE with empty text; a hidden banner is left as it is.
      if (lTextView.getVisibility() == View.VISIBLE)
      {
        AlphaAnimationUtils.fadeOut(lTextView, new AnimationAdapter()
        {
          @Override
          public void onAnimationEnd(final Animation aAnimation)
          {
            lTextView.setVisibility(View.GONE);
            lTextView.setText("");
          }
        });
      }
    }

  }

  /**
   * Hook for subclasses to adjust the layout for a configuration. It is called on configuration
   * changes and after findViewByIdInflated inflates a stub.
   */
  protected void rearrange(final Configuration aNewConfig)
  {
    // to be overridden
  }

  @Override
  public void onConfigurationChanged(final Configuration aNewConfig)
  {
    super.onConfigurationChanged(aNewConfig);
    rearrange(aNewConfig);
  }

  /**
   * Finds a view under aParent, or in the activity when aParent is null. A ViewStub found this way
   * is inflated in place, the stub's layout params are moved to the inflated view, and rearrange
   * runs so the new views follow the current configuration.
   */
  protected View findViewByIdInflated(View aParent, final int aResId)
  {
    View lView = null;
    if (aParent != null)
    {
      lView = aParent.findViewById(aResId);
    }
    else
    {
      lView = findViewById(aResId);
    }
    if (lView instanceof ViewStub)
    {
      final ViewGroup.LayoutParams lLayoutParams = lView.getLayoutParams();
      final View lInflatedView = ((ViewStub) lView).inflate();
      lInflatedView.setLayoutParams(lLayoutParams);
      rearrange(getResources().getConfiguration());
      return lInflatedView;
    }

    return lView;
  }

  public abstract KlackViewEnum getCurrentKlackView();

  protected final boolean hasSubscriptionSupport()
  {
    return ((AbstractApplication) getApplication()).hasSubscriptionSupport();
  }

  protected final boolean hasPaymentSubscriptionSupport()
  {
    return ((AbstractApplication) getApplication()).hasPaymentSubscriptionSupport();
  }

  protected final boolean hasCouponSubscriptionSupport()
  {
    return ((AbstractApplication) getApplication()).hasCouponSubscriptionSupport();
  }

  private boolean aHasSubscriptionDone;
  private boolean aHasSubscription;

  /**
   * Asks the application once and caches the answer until onRefresh or onStop clears
   * aHasSubscriptionDone.
   */
  protected final boolean hasSubscription()
  {
    if (aHasSubscriptionDone) return aHasSubscription;

    aHasSubscriptionDone = true;
    return aHasSubscription =
        ((AbstractApplication) getApplication()).hasSubscription();
  }

  protected final boolean hasPaymentSubscription()
  {
    return ((AbstractApplication) getApplication()).hasPaymentSubscription();
  }

  protected final boolean hasCouponSubscription()
  {
    return ((AbstractApplication) getApplication()).hasCouponSubscription();
  }

  /**
   * Adds ads=0 to the URI for subscribed users; otherwise the builder is returned unchanged.
   */
  public final Uri.Builder addSubscriptionHint(final Uri.Builder aBuilder)
  {
    if (hasSubscription())
    {
      return aBuilder.appendQueryParameter("ads", "0");
    }

    return aBuilder;
  }

  public abstract void onCalendarDaySelected(int aDay);

  public abstract void onTimeClicked(View aView);

  public abstract int getTimeDataTypeOrdinal();

  public void onTimeSelected(final long aTime)
  {
    onTimeSelected(aTime, false);
  }

  /**
   * Stores the chosen time in the intent in whole seconds, rounded down to the full minute, marks
   * it as OtherDateTime and removes EXTRA_TIME_IN_SECONDS_USED. Example: 1000125000 ms becomes
   * 1000125 s, and subtracting 1000125 % 60 = 45 gives 1000080.
   */
  public void onTimeSelected(final long aTime, final boolean aKeepState)
  {
    int lTime = (int) (aTime / 1000);
    lTime = lTime - lTime % 60; // align with full minute
    getIntent().putExtra(EXTRA_TIME_IN_SECONDS, lTime);
    getIntent().putExtra(EXTRA_TIME_HINT, Time.OtherDateTime.ordinal());
    if (aKeepState)
    {
      getIntent().putExtra(EXTRA_KEEP_STATE, true);
    }
    else
    {
      getIntent().removeExtra(EXTRA_KEEP_STATE);
    }
    getIntent().removeExtra(EXTRA_TIME_IN_SECONDS_USED);
    // The confirmation banner is written into this activity's own intent, so the next onRefresh
    // shows it.
    setShortMessage(getIntent(), R.string.textShortMessageDateSelected, formatDateTimeSelection(lTime, null));
    doRefresh();
  }

  protected CharSequence formatDateTimeSelection(int aTime, Time aTimeGroup)
  {
    return CalendarUtil.formatDayTimeSelection(this, aTime, aTimeGroup);
  }

  /**
   * Moves every child of aFromResId into aToResId, for example a video player into the fullscreen
   * container. Nothing happens if either id is NO_ID, the source is missing or empty, or the
   * target is missing.
   */
  protected final void moveChildren(final int aFromResId, final int aToResId)
  {
    if (aFromResId == View.NO_ID || aToResId == View.NO_ID) return;

    final View lOldContainer = findViewById(aFromResId);
    if (lOldContainer != null)
    {
      final ViewGroup lOldViewGroup = (ViewGroup) lOldContainer;
      if (lOldViewGroup.getChildCount() > 0)
      {
        final View lVideoFullscreenContainer = findViewById(aToResId);
        if (lVideoFullscreenContainer != null)
        {
          final int lChildCount = lOldViewGroup.getChildCount();
          // if we move video player, convert video container and players pause mode
          for (int i = 0; i < lChildCount; i++)
          {
            // Index 0 is taken on each pass because the previous child has just been removed, so
            // the children keep their order.
            final View lChild = lOldViewGroup.getChildAt(0);
            JWPlayerView lVideoPlayerContainer = null;
            long lCurrentTimeMs = -1;
            int lStateOrdinal = -1;
            int lCurrentType = -1;
            JWPlayerConfigurationAssistance.MyJWPlayerHandler lJWPlayerHandler = null;

            lVideoPlayerContainer = ViewUtil.findViewByClass(lChild, JWPlayerView.class);

            if (lVideoPlayerContainer != null)
            {
              lJWPlayerHandler = (JWPlayerConfigurationAssistance.MyJWPlayerHandler) lVideoPlayerContainer.getTag(R.id.tag_jw_player_handler);
              // Position and state are saved only when the handler reports a video type. stop
              // below ends playback, and the player is set up anew after the move.
              if (lJWPlayerHandler != null)
              {
                lCurrentType = lJWPlayerHandler.getCurrentVideoType();
                if (lCurrentType != -1)
                {
                  lCurrentTimeMs = lVideoPlayerContainer.getPosition();
                  lStateOrdinal = lVideoPlayerContainer.getState().ordinal();
                }
              }
              lVideoPlayerContainer.pause(true);
              lVideoPlayerContainer.stop();
            }
            // Removing in layout avoids a layout pass for each child; requestLayout is called once
            // after the loop.
            lOldViewGroup.removeViewsInLayout(0, 1);
            ((ViewGroup) lVideoFullscreenContainer).addView(lChild, lChild.getLayoutParams());
            if (lVideoPlayerContainer != null && lCurrentType != -1 && lJWPlayerHandler != null)
            {
              // Rebuilds the player from the handler's config at the saved position, then
              // reapplies the saved state: paused stays paused, playing or buffering resumes, and
              // other states are left to the config.
              final PlayerConfig lConfig = lJWPlayerHandler.getPlayerConfig(lCurrentTimeMs);
              if (lConfig != null)
              {
                lVideoPlayerContainer.setup(lConfig);
                if (lStateOrdinal == PlayerState.PAUSED.ordinal())
                {
                  lVideoPlayerContainer.pause(true);
                }
                else if (lStateOrdinal == PlayerState.PLAYING.ordinal() || lStateOrdinal == PlayerState.BUFFERING.ordinal())
                {
                  lVideoPlayerContainer.pause(false);
                }
                if (lCurrentTimeMs > 0)
                {
                  lVideoPlayerContainer.seek(lCurrentTimeMs);
                }
                // Final copies for the listener below. The listener removes itself after its first
                // call, so later seeks do not apply this state again.
                final JWPlayerView lPlayerView = lVideoPlayerContainer;
                final int lState = lStateOrdinal;
                // restore the previous play state once seeking has finished
                if (lCurrentTimeMs > 0)
                lPlayerView.addOnSeekedListener(new VideoPlayerEvents.OnSeekedListener()
                {
                  @Override
                  public void onSeeked()
                  {
                    if (lState == PlayerState.PAUSED.ordinal())
                    {
                      lPlayerView.pause(true);
                    }
                    else if (lState == PlayerState.PLAYING.ordinal() || lState == PlayerState.BUFFERING.ordinal())
                    {
                      lPlayerView.pause(false);
                    }
                    lPlayerView.removeOnSeekedListener(this);
                  }
                });
              }
            }
          }
          // The target takes over the source's visibility, and the source is hidden.
          lVideoFullscreenContainer.setVisibility(lOldViewGroup.getVisibility());
          lOldViewGroup.setVisibility(View.GONE);
          lOldViewGroup.requestLayout();
        }
      }
    }
  }

  @Override
  protected void onStart()
  {
    super.onStart();

    final AbstractSession lSession = AbstractSession.getInstance();
    // Without online app data the session is reloaded. Success relaunches this activity's intent
    // through onAppStartSuccess; failure and updates are ignored.
    if (!lSession.isOnlineAppData())
    {
      setShortMessage("Aktualisiere Daten");
      getSessionHandler().appStart(false, this);
    }
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // forget user rights
    aHasSubscriptionDone = false;
  }

  @Override
  public void onAppStartSuccess(String aToken)
  {
    // Relaunches with the current intent, so its extras carry over to the new start.
    startActivity(getIntent());
  }

  @Override
  public void onAppStartFailure(String aMessage)
  {
    // nothing to do
  }

  @Override
  public void onAppStartUpdate(String aMessage)
  {
    // go on
  }

  public abstract void onNewsTickerUpdate();

  public boolean isBrowserActivity()
  {
    return false;
  }

  @Override
  protected void onDestroy()
  {
    // Player handlers tied to this activity are released before the activity itself is torn down.
    JWPlayerConfigurationAssistance.onDestroyHandlers(this);
    super.onDestroy();
  }

  public void hideFloating()
  {
    // to be overriden
  }

  public abstract void onShowKlackView(KlackViewEnum aKlackViewEnum);

  public abstract void onChannelGroupSelected(ChannelGroup aChannelGroup);

  /**
   * Swaps between two buttons by orientation, in both the old and the new navigation: portrait
   * shows the klack or program button, landscape the overview button. Other orientation values
   * leave both buttons as they are, and each step is skipped unless both of its buttons exist.
   */
  protected void checkConfiguration()
  {
    // old navi
    final View lNavBtnKlack = findViewById(R.id.nav_btn_klack);
    final View lNavBtnOverview = findViewById(R.id.nav_btn_overview);
    if (lNavBtnKlack != null && lNavBtnOverview != null)
    {
      switch (getResources().getConfiguration().orientation)
      {
        case Configuration.ORIENTATION_PORTRAIT:
          lNavBtnKlack.setVisibility(View.VISIBLE);
          lNavBtnOverview.setVisibility(View.GONE);
          break;

        case Configuration.ORIENTATION_LANDSCAPE:
          lNavBtnKlack.setVisibility(View.GONE);
          lNavBtnOverview.setVisibility(View.VISIBLE);
          break;
      }
    }
    
    // new bottom navigation
    final View lNavigation = findViewById(R.id.navigation_new);
    final View lNavBtnProgram = lNavigation != null ? lNavigation.findViewById(R.id.nav_btn_bottom_program) : null;
    final View lNavBtnBottomOverview = lNavigation != null ? lNavigation.findViewById(R.id.nav_btn_bottom_overview) : null;
    if (lNavBtnProgram != null && lNavBtnBottomOverview != null)
    {
      switch (getResources().getConfiguration().orientation)
      {
        case Configuration.ORIENTATION_PORTRAIT:
          lNavBtnProgram.setVisibility(View.VISIBLE);
          lNavBtnBottomOverview.setVisibility(View.GONE);
          break;

        case Configuration.ORIENTATION_LANDSCAPE:
          lNavBtnProgram.setVisibility(View.GONE);
          lNavBtnBottomOverview.setVisibility(View.VISIBLE);
          break;
      }
    }
  }

  /**
   * Opens a calendar app's insert screen for a broadcast. This happens only on API 14 and later,
   * and only for ids above zero that resolve to a broadcast.
   */
  @TargetApi(14)
  public void onCalendarClicked(long aBroadcastId)
  {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) return;

    if (aBroadcastId > 0)
    {
      BroadcastNG lBroadcast = BroadcastFactoryNG.findBroadcastFast(aBroadcastId);
      if (lBroadcast != null)
      {
        // The title is built as "title - subTitle (channel)", with each part optional. The channel
        // name is appended only after some text; for example, title News with no subtitle and
        // channel X gives "News (X)".
        StringBuilder lTitle = new StringBuilder();
        if (lBroadcast.title != null)
        {
          lTitle.append(lBroadcast.title);
        }
        if (lBroadcast.subTitle != null)
        {
          if (lTitle.length() > 0)
          {
            lTitle.append(" - ");
          }
          lTitle.append(lBroadcast.subTitle);
        }

        if (lBroadcast.channelId != -1)
        {
          Channel lChannel = AbstractSession.getChannelById(lBroadcast.channelId);
          if (lChannel != null && lChannel.getName() != null)
          {
            if (lTitle.length() > 0)
            {
              lTitle.append(" (");
              lTitle.append(lChannel.getName());
              lTitle.append(')');
            }
          }
        }

        // Broadcast times are in seconds and the calendar expects milliseconds, hence the factor
        // 1000.
        Intent lIntent = new Intent(Intent.ACTION_INSERT, ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, lBroadcast.id)).
            putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, lBroadcast.time * 1000L).
            putExtra(CalendarContract.EXTRA_EVENT_END_TIME, lBroadcast.timeEnd * 1000L).
            putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY).
            putExtra(CalendarContract.Events.EVENT_COLOR, 0xffe21717);

        if (lTitle.length() > 0)
        {
          lIntent.putExtra(CalendarContract.Events.TITLE, lTitle.toString());
        }
        // CUSTOM_APP_URI exists only from API 16, so the link back to the broadcast detail is
        // added only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
          lIntent.putExtra(CalendarContract.Events.CUSTOM_APP_URI, AlarmReceiver.createDetailUri(this, lBroadcast.id));
        }

        // Without a calendar app, the error is logged and a toast is shown instead of the
        // exception escaping.
        try
        {
          startActivity(lIntent);
        }
        catch (ActivityNotFoundException e)
        {
          Log.e(this, e);
          Toast.makeText(this, "Es konnte keine Kalender-App gefunden werden.", Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * Returns null when the layout has no fullscreen video container.
   */
  @Nullable
  public ViewGroup getVideoFullscreenContainer()
  {
    return (ViewGroup) findViewById(R.id.container_video_fullscreen);
  }
}
