/*
 * Routes app analytics to the library's OEWA-type session through static methods only, so the
 * class is never instantiated. initIOLSession must run first: until it sets sInitialized, every
 * log method drops its event. Each log method also requires sTrackingEnabled and trackingAllowed.
 * Once initialized, setTrackingEnabled starts or terminates the library session whenever the flag
 * flips. View events also keep a save point of the last category and comment; a new view with a
 * different comment clears it, and onAllActivitiesStopped resets it.
 */
package de.evlator.iol;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Toast;

import de.daltalix.lib.IOLAdvertisementEvent;
import de.daltalix.lib.IOLEvent;
import de.daltalix.lib.IOLLoginEvent;
import de.daltalix.lib.IOLSessionPrivacySetting;
import de.daltalix.lib.IOLSessionType;
import de.daltalix.lib.IOLViewEvent;
import de.evlator.gong.app.AbstractApplication;
import de.evlator.util.DebugFlags;
import de.evlator.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class IOLSession
{
  /**
   * Source-retained marker for the flags parameter of logEventViewAppeared; its values are the
   * FLAG_ constants below, combinable as bits.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface Flags
  {
  }
  public static final int FLAG_FORCE_CATEGORY = 0x01;
  public static final int FLAG_FORCE_COMMENT = 0x02;
  /**
   * Bit 0x04: when set, logEventViewAppeared neither clears nor replaces the saved last category
   * and comment.
   */
  public static final int FLAG_SKIP_SAVE_POINT = 0x04;

  private static final String TAG = "IOLSession";
  private static boolean sInitialized;
  private static int sPendingActivityStarts;
  private static boolean sTrackingEnabled = true;

  /**
   * Save point of the last view reported as appeared; both are null when no view is recorded.
   */
  private static String sLastCategory;
  private static String sLastComment;

  private IOLSession()
  {
  }

  /**
   * Each call looks the session up again by type; no reference is kept in this class.
   */
  private static de.daltalix.lib.IOLSession getSession()
  {
    return de.daltalix.lib.IOLSession.getSessionForType(IOLSessionType.OEWA);
  }

  /**
   * Set to true if IOL tracking should be active.
   * @param enabled If false, the IOL tracking events will be discarded. IOL will be stopped. <br>
   *                If true, IOL will be started once the session is initialized.
   */
  public static void setTrackingEnabled(boolean enabled) {
    // Acting only on a change makes repeated calls with the same value no-ops. Before
    // initialization only the flag is stored, and initIOLSession later overwrites it with its own
    // argument.
    if(sTrackingEnabled != enabled){
      sTrackingEnabled = enabled;
      if(sInitialized){
        if(trackingAllowed()){
          if (enabled) {
            getSession().startSession();
          } else {
            getSession().terminateSession();
          }
        }
      }
    }
  }

  public static void initIOLSession(@NonNull Context context, @NonNull String appName, boolean isDebug, boolean enabled)
  {
    // Replaces any value set earlier through setTrackingEnabled.
    sTrackingEnabled = enabled;
    // The library session is initialized before start or terminate is called on it.
    getSession().initIOLSession(context, appName, isDebug, IOLSessionPrivacySetting.LIN);
    if(enabled && trackingAllowed()){
      getSession().startSession();
    } else {
      // When tracking is off, the session is explicitly terminated and the pending-start counter
      // is reset to zero.
      getSession().terminateSession();
      sPendingActivityStarts = 0;
    }
    // Only from here on do the log methods and setTrackingEnabled act on the library session.
    sInitialized = true;
  }

  public static void logEventLoginSucceeded()
  {
    if (sInitialized && sTrackingEnabled && trackingAllowed())
    {
      // With the debug flag set, a toast and an error-level log make each event visible; the event
      // is sent either way.
      if (DebugFlags.ANALYTICS_TRACKING_TOAST) {
        Toast.makeText(AbstractApplication.getInstance(), "IOL: Login Succeeded", Toast.LENGTH_SHORT).show();
        Log.e(TAG, "logEventLoginSucceeded()");
      }
      logEvent(new IOLLoginEvent(IOLLoginEvent.IOLLoginEventType.Succeeded));
    }
  }

  public static void logEventLoginFailed()
  {
    if (sInitialized && sTrackingEnabled && trackingAllowed())
    {
      if (DebugFlags.ANALYTICS_TRACKING_TOAST) {
        Toast.makeText(AbstractApplication.getInstance(), "IOL: Login Failed", Toast.LENGTH_SHORT).show();
        Log.e(TAG, "logEventViewLoginFailed()");
      }
      logEvent(new IOLLoginEvent(IOLLoginEvent.IOLLoginEventType.Failed));
    }
  }

  public static void logEventLoginLogout()
  {
    if (sInitialized && sTrackingEnabled && trackingAllowed())
    {
      if (DebugFlags.ANALYTICS_TRACKING_TOAST) {
        Toast.makeText(AbstractApplication.getInstance(), "IOL: Login Logout", Toast.LENGTH_SHORT).show();
        Log.e(TAG, "logEventLoginLogout()");
      }
      logEvent(new IOLLoginEvent(IOLLoginEvent.IOLLoginEventType.Logout));
    }
  }

  public static void logEventViewAppeared(@NonNull String category, String comment,@Flags int flags)
  {
    // The save-point handling in this method runs even when tracking is off or not yet
    // initialized, so the saved view stays current regardless.
    boolean skip = (flags & FLAG_SKIP_SAVE_POINT) != 0;
    // Example: after appeared("A", "x"), a call with comment "y" clears A as the last view before
    // the new one is saved, while a call with comment "x" again skips this step. TextUtils.equals
    // treats two nulls as equal.
    if(!skip && sLastCategory != null && !TextUtils.equals(sLastComment, comment)){
      logEventViewDisappeared(sLastCategory, null);
    }
    if (sInitialized && sTrackingEnabled && trackingAllowed())
    {
      if (DebugFlags.ANALYTICS_TRACKING_TOAST) {
        Toast.makeText(AbstractApplication.getInstance(), "IOL: View Appeared\ncategory: " + category + "\ncomment: " + comment, Toast.LENGTH_SHORT).show();
        Log.e(TAG, "logEventViewAppeared() with: \ncategory: " + category + "\ncomment: " + comment);
      }
      logEvent(new IOLViewEvent(IOLViewEvent.IOLViewEventType.Appeared, category, comment));
    }
    if(!skip){
      sLastCategory = category;
      sLastComment = comment;
    }
  }

  /**
   * Only clears the save point, and only when the given category is still the saved one; it sends
   * no event and does not read comment.
   */
  private static void logEventViewDisappeared(@NonNull String category, String comment)
  {
    if (TextUtils.equals(sLastCategory, category))
    {
      sLastCategory = null;
      sLastComment = null;
    }
  }

  public static void logEventAdvertisementOpen()
  {
    if (sInitialized && sTrackingEnabled && trackingAllowed())
    {
      if (DebugFlags.ANALYTICS_TRACKING_TOAST) {
        Toast.makeText(AbstractApplication.getInstance(), "IOL: Advertisement Open", Toast.LENGTH_SHORT).show();
        Log.e(TAG, "logEventAdvertisementOpen");
      }
      logEvent(new IOLAdvertisementEvent(IOLAdvertisementEvent.IOLAdvertisementEventType.Open));
    }
  }

  public static void logEventAdvertisementClose()
  {
    if (sInitialized && sTrackingEnabled && trackingAllowed())
    {
      if (DebugFlags.ANALYTICS_TRACKING_TOAST) {
        Toast.makeText(AbstractApplication.getInstance(), "IOL: Advertisement Close", Toast.LENGTH_SHORT).show();
        Log.e(TAG, "logEventAdvertisementClose");
      }
      logEvent(new IOLAdvertisementEvent(IOLAdvertisementEvent.IOLAdvertisementEventType.Close));
    }
  }

  /**
   * Drops the save point so the next view appearance does not compare against a stale comment.
   */
  public static void onAllActivitiesStopped() {
    sLastCategory = null;
    sLastComment = null;
  }
  /**
   * Shared sink for all event methods; callers have already checked the tracking conditions.
   */
  private static void logEvent(@NonNull IOLEvent event)
  {
    de.daltalix.lib.IOLSession.getSessionForType(IOLSessionType.OEWA).logEvent(event);
  }

  /**
   * Returns true in every case; it is the third condition checked by every log method and by the
   * start and terminate paths.
   */
  private static boolean trackingAllowed()
  {
    return true;
  }
}
