/*
 * Sets up app-wide services when the process starts and then tracks whether the app's own
 * activities are visible. onCreate builds the session and its handler, the bitmap cache, the
 * analytics back ends, an optional billing context and a receiver for pit URIs. The lifecycle
 * callbacks feed onActivityStart and onActivityStop, and their counter decides when the app moves
 * to the foreground or background. Each move reaches the weakly held foreground listeners, the
 * session pulse, the OEWA queue, the IOL session and the splash restart check. Page views and
 * content pages are deduplicated before they reach the trackers and the interstitial counter.
 */
package de.evlator.gong.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import de.evlator.gong.model.IForegroundListener;
import de.evlator.gong.model.PaymentContext;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.cinema.CinemaOverseer;
import de.evlator.gong.model.onDemand.OnDemandOverseer;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.gong.model.session.SASInterstitialAd;
import de.evlator.gong.model.session.SessionHandler;
import de.evlator.gong.ui.GenericWebViewClient;
import de.evlator.graphics.BitmapCache;
import de.evlator.io.FileManager;
import de.evlator.iol.IOLSession;
import de.evlator.net.http.HttpClient;
import de.evlator.teleepg.base.R;
import de.evlator.util.DebugFlags;
import de.evlator.util.Helper;
import de.evlator.util.Log;
import de.ixravan.mobile.SpringMobile;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("unused")
public abstract class AbstractApplication extends MultiDexApplication implements ContainerHolder.ContainerAvailableListener {
	protected static final String PROP_SPLASH_FIRED = "splashFired";
    protected static final String PROP_STARTUP_ACTIVITY = "startupActivity";
    /**
     * Written only when tracking is switched off; setTrackingEnabled removes the key again, so a
     * missing key means tracking is enabled.
     */
    protected static final String PROP_TRACKING = "tracking";
    /**
     * Stores a theme style resource id, or DEFAULT_THEME when setCurrentTheme receives -1.
     */
    protected static final String PROP_THEME = "currentTheme";

    /**
     * Captured in onCreate before the local handler replaces it; mCaughtExceptionHandler forwards
     * every crash not attributed to the tag manager to it.
     */
    private static Thread.UncaughtExceptionHandler aDefaultUEH;
    private static boolean aCanSwitchThemes;
    /**
     * Static so getCurrentTheme and isDarkTheme work without an instance; after
     * setCurrentTheme(-1) it holds -1 in memory while DEFAULT_THEME is persisted.
     */
    private static int aCurrentTheme;
    /**
     * Assigned at the start of onCreate, so getInstance returns null before the application object
     * has been created.
     */
    private static AbstractApplication sInstance;
    /**
     * Weak references let listeners be garbage collected without unregistering; cleared entries
     * are pruned only when a listener is added.
     */
    private static ArrayList<WeakReference<IForegroundListener>> sForegroundListener = new ArrayList<>();
    protected static final String PREFERENCES = "activity";
    private static final int DEFAULT_THEME = R.style.Theme;
    private static final String PREF_SETTINGS = "settings";
    private static final String PROP_RATING_INFO_SHOWN = "property_rating_info_shown";
    private static final String PROP_APP_START = "property_app_start";
    /**
     * Loaded from resources in onCreate; a negative value turns off both the app-start counting
     * and the rating info.
     */
    private static int MIN_APP_STARTS_RATING_INFO;

    /**
     * The PIT receiver is registered while the pulse is enabled and unregistered by PITHandler 30
     * seconds after the pulse is disabled.
     */
    private IntentFilter aPITIntentFilter;
    private Handler aPITHandler;
    private BroadcastReceiver aPITReceiver;
    private SessionHandler aSessionHandler;
    private AbstractSession aSession;
    private Activity aActivity;
    private BitmapCache aBitmapCache;
    /**
     * Number of started activities in the de.evlator.gong and de.evlator.klack packages; reaching
     * 0 marks the move to the background.
     */
    private int aActivityCount;
    /**
     * Started activities reported through onOtherActivityStart; the pulse stays on while either
     * counter is above zero.
     */
    private int aOtherActivityCount;
    private boolean aTrackingEnabled;
    private OEWAHandler aOEWAHandler;
    private String aGoogleAnalyticsPageViewPrefix;
    /**
     * Together with aGoogleAnalyticsLastPageView this is the last page view sent; an identical
     * follow-up is logged as a duplicate and dropped.
     */
    private String aGoogleAnalyticsLastPageViewHint;
    private String aGoogleAnalyticsLastPageView;
    /**
     * elapsedRealtime when the last own activity stopped; 0 means no background period is pending,
     * either never backgrounded or reset by an alarm start.
     */
    private long aDownAt;
    private String aLastOEWAContentPage;
    private String aLastOEWAContentPageHint;
    /**
     * Set when the app comes to the foreground without a restart and consumed by the next
     * AnalyticsActivity that starts.
     */
    private boolean aPendingActivityStart;
    /**
     * Set when the last own activity stops and consumed by the next AnalyticsActivity that stops,
     * which may be that same activity.
     */
    private boolean aPendingActivityStop;
    /**
     * Set by the lifecycle callback when a SplashActivity is created; needsSplashFirst requires
     * it.
     */
    boolean aSplashSeen;
    private String aGoogleTagManagerTrackingEventName;
    private String aGoogleTagManagerTrackingViewTag;

    private TagManager aTagManager;
    private String aAppVersion;
    /**
     * Set even when the lookup fails, so a failed version lookup is not retried and getAppVersion
     * keeps returning null.
     */
    private boolean aAppVersionLookedUp;
    private boolean aGooglePlayServicesTested;
    private boolean aGooglePlayServicesAvailable;
    /**
     * Non-null while an interstitial is loading or ready; it blocks further interstitials until
     * the listener clears it.
     */
    private SASInterstitialAd.Handle aHandleInterstitial;

    private PaymentContext aPaymentContext;

    /**
     * Returns null until onCreate has run.
     */
    public static AbstractApplication getInstance() {
        return sInstance;
    }

    /**
     * Stores an {@link IForegroundListener} unless it is already registered.
     *
     * @param pForegroundHandler which needs to be informed if the app goes foreground or background
     */
    public static void addForegroundListener(@Nullable IForegroundListener pForegroundHandler) {
        // The duplicate check also removes references whose listener has been garbage collected.
        if (pForegroundHandler != null && getForegroundListener(pForegroundHandler) == null) {
            sForegroundListener.add(new WeakReference<>(pForegroundHandler));
        }
    }

    public static void removeForegroundListener(@Nullable IForegroundListener pForegroundListener) {
        if (pForegroundListener != null) {
            // Stops right after the removal because continuing the for-each over the modified list
            // would throw a ConcurrentModificationException.
            for (WeakReference<IForegroundListener> xForegroundListener : sForegroundListener) {
                if (xForegroundListener.get() == pForegroundListener) {
                    sForegroundListener.remove(xForegroundListener);
                    break;
                }
            }
        }
    }

    /**
     * Returns the registered instance if it is present, compared by identity, or null, and prunes
     * cleared references on the way.
     */
    private static IForegroundListener getForegroundListener(@NonNull IForegroundListener pForegroundListener) {
        ArrayList<WeakReference<IForegroundListener>> xRemoveList = null;
        IForegroundListener xResult = null;
        for (WeakReference<IForegroundListener> xHandler : sForegroundListener) {
            if (xHandler.get() == null) {
                if (xRemoveList == null) {
                    xRemoveList = new ArrayList<>();
                }
                xRemoveList.add(xHandler);
            } else {
                if (xHandler.get() == pForegroundListener) {
                    xResult = xHandler.get();
                }
            }
        }
        if (xRemoveList != null && xRemoveList.size() > 0) {
            sForegroundListener.removeAll(xRemoveList);
        }
        return xResult;
    }

    /**
     * Listeners whose reference has been cleared are skipped, not removed.
     */
    private static void spreadAppInForeground() {
        for (WeakReference<IForegroundListener> xForegroundListener : sForegroundListener) {
            if (xForegroundListener.get() != null) {
                xForegroundListener.get().toForeground();
            }
        }
    }

    private static void spreadAppInBackground() {
        for (WeakReference<IForegroundListener> xForegroundListener : sForegroundListener) {
            if (xForegroundListener.get() != null) {
                xForegroundListener.get().toBackground();
            }
        }
    }

    /**
     * Intialisiert alle nötigen on demand Elemente. Bsp: {@link OnDemandOverseer}
     */
    protected void initializeOnDemand() {
        OnDemandOverseer.initialize(this);
        OnDemandOverseer.checkForNewData();
    }

    /**
     * Called from onCreate right after initializeOnDemand; protected, so a subclass can override
     * it.
     */
    protected void initializeCinema() {
        CinemaOverseer.initialize(this);
        CinemaOverseer.checkForNewData();
    }

    /**
     * False whenever no PaymentContext was created in onCreate, for example without the billing
     * permission.
     */
    protected final boolean isPurchased(String pSku) {
        return aPaymentContext != null && aPaymentContext.isPurchased(pSku);
    }

    protected final boolean startPurchaseSubscription(Activity pActivity, String pSku, String pPayload, int pRequestCode, PaymentContext.OnPurchaseFinishedListener pListener) {
        return aPaymentContext != null && aPaymentContext.startPurchaseSubscription(pActivity, pSku, pRequestCode, pListener, pPayload);
    }

    /**
     * The default returns the shared empty array, and onCreate compares by identity, so a subclass
     * must return a different array instance for a PaymentContext to be created.
     */
    protected byte[] getPaymentData() {
        return Helper.EMPTY_BYTE_ARRAY;
    }

    /**
     * Default reports no paid subscription; hasSubscription combines this with the session's
     * coupon state.
     */
    protected boolean hasPaymentSubscription() {
        return false;
    }

    final boolean hasSubscriptionSupport() {
        // The && binds tighter than ||, so a valid coupon setup alone is enough, otherwise a ready
        // payment context is needed; aSession is set in onCreate.
        return aSession.isCouponSupportEnabled() || aPaymentContext != null && aPaymentContext.isReady();
    }

    final boolean hasPaymentSubscriptionSupport() {
        return aPaymentContext != null && aPaymentContext.isReady();
    }

    final boolean hasCouponSubscriptionSupport() {
        return aSession.isCouponSupportEnabled();
    }

    final boolean hasPaymentContext() {
        return aPaymentContext != null;
    }

    /**
     * Also used by triggerInterstitialIfNeeded, so any coupon or payment subscription suppresses
     * interstitials.
     */
    public final boolean hasSubscription() {
        return aSession.hasValidCoupon() || hasPaymentSubscription();
    }

    final boolean hasCouponSubscription() {
        return aSession.hasValidCoupon();
    }

    /**
     * Does nothing when no payment context exists, so the listener is never called in that case.
     */
    public final void handleActivityResult(int requestCode, Intent data, PaymentContext.OnPurchaseFinishedListener pListener) {
        if (aPaymentContext != null) {
            aPaymentContext.handlePurchaseActivityResult(requestCode, data, pListener);
        }
    }

    /**
     * Returns false without side effects when SplashActivity supplies no intent; otherwise it
     * replaces the whole task with the splash screen.
     */
    public boolean startSplashForActivity(@NonNull Activity pActivity) {
        Intent xIntent = SplashActivity.createIntent(pActivity, false, true);

        if (xIntent != null) {
            xIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            // The file manager is torn down, the broadcast cache cleared and the file manager
            // prepared again, so the new task starts from fresh cached data.
            FileManager.destroy();
            BroadcastFactoryNG.getInstance(this).clearCache();
            FileManager.prepareInstance(this);

            startActivity(xIntent);
            pActivity.finish();

            return true;
        }

        return false;
    }

    public boolean needsSplashFirst()
    {
        // 1,800,000 ms is 30 minutes; for example, after going to the background at 100,000 ms the
        // splash is needed again from 1,900,000 ms of elapsedRealtime.
        return !aSplashSeen || aDownAt != 0 && (SystemClock.elapsedRealtime() - 1800000L) >= aDownAt;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    boolean restart(Activity pActivity) {
        // 0 means there was no background period since the last reset, so the current activity is
        // kept.
        if (aDownAt == 0) {
            return false;
        }

        // Strictly more than 30 minutes in the background, unlike needsSplashFirst, which already
        // counts exactly 30 minutes.
        if ((SystemClock.elapsedRealtime() - 1800000L) > aDownAt) {
		    Intent xIntent = pActivity.getIntent();

		    // An activity started by an alarm keeps its own intent and relaunches itself; clearing
		    // aDownAt stops a second restart for the same background period.
		    if (xIntent.getBooleanExtra("_startedByAlarm", false)) {
			    xIntent.removeExtra("_startedByAlarm");

			    aDownAt = 0;
		    } else {
			    xIntent = SplashActivity.createIntent(this, false, false);

			    if (xIntent == null) {
				    // Reports a restart even though none is launched, so onActivityStart does not
				    // mark a session start for this activity.
				    return true;
			    }
		    }

            // Clears the task on API 11 and above; older devices only get CLEAR_TOP and NEW_TASK.
            xIntent.setFlags((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP : Intent.FLAG_ACTIVITY_CLEAR_TOP) | Intent.FLAG_ACTIVITY_NEW_TASK);

            FileManager.destroy();
            BroadcastFactoryNG.getInstance(this).clearCache();
            FileManager.prepareInstance(this);

            startActivity(xIntent);
            pActivity.finish();

            return true;
        }

        return false;
    }


    /**
     * Synchronized because tracking state and the last-sent page are shared between callers.
     */
    synchronized void trackPageView(String pPageName, String pHint) {
        if (pPageName != null && pPageName.length() > 0) {
            // Page names get a leading slash, so "news" and "/news" are tracked the same way.
            if (pPageName.charAt(0) != '/') {
                pPageName = '/' + pPageName;
            }

            String xOrientation;

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                xOrientation = "/hoch";
            } else {
                xOrientation = "/quer";
            }

            // For example, "news" in portrait becomes "/hoch/news"; the prefix from onCreate is
            // added only when the value is sent or logged.
            final String canonicalPath = xOrientation+pPageName;

            // Duplicate when the path matches and the hints are equal or both null: a last hint of
            // null matches only a null hint, and a non-null one must equal pHint.
            if (canonicalPath.equals(aGoogleAnalyticsLastPageView) && (aGoogleAnalyticsLastPageViewHint == null || aGoogleAnalyticsLastPageViewHint.equals(pHint)) && (aGoogleAnalyticsLastPageViewHint != null || pHint == null)) {
                if (DebugFlags.ANALYTICS_TRACKING) {
                    Log.w("ANALYTICS_TRACKING", ".trackPageView(" + aGoogleAnalyticsPageViewPrefix + canonicalPath + " | " + pHint + ") [DUPLICATE]");
                }
            } else {
                // Recorded before the tracking check, so a page seen while tracking is off still
                // counts as sent for later duplicate checks.
                aGoogleAnalyticsLastPageView = canonicalPath;
                aGoogleAnalyticsLastPageViewHint = pHint;

                if (aTrackingEnabled) {
                    if(aTagManager != null){
                        try {
                            // Pushes one event whose map holds the view tag as key and the
                            // prefixed path as value; with missing resources both names are
                            // "missing".
                            aTagManager.getDataLayer().pushEvent(aGoogleTagManagerTrackingEventName, DataLayer.mapOf(aGoogleTagManagerTrackingViewTag, aGoogleAnalyticsPageViewPrefix + canonicalPath));
                            if (DebugFlags.ANALYTICS_TRACKING) {
                                Log.d("ANALYTICS_TRACKING", ".trackEvent(), eventName: " + aGoogleTagManagerTrackingEventName + " action: " + aGoogleTagManagerTrackingViewTag + " label: " + aGoogleAnalyticsPageViewPrefix + canonicalPath);
                            }
                        } catch (Exception pEx) {
                            Log.e("ANALYTICS_TRACKING", "Error pushing Event name: " + aGoogleTagManagerTrackingEventName + ", tag: " + aGoogleTagManagerTrackingViewTag + ", string: " + aGoogleAnalyticsPageViewPrefix + canonicalPath);
                        }

                    }

                    if (DebugFlags.ANALYTICS_TRACKING) {
                        Log.d("ANALYTICS_TRACKING", ".trackPageView(" + aGoogleAnalyticsPageViewPrefix + canonicalPath + " | " + pHint + ")");
                    }
                } else if (DebugFlags.ANALYTICS_TRACKING) {
                    Log.d("ANALYTICS_TRACKING", ".trackPageView(" + aGoogleAnalyticsPageViewPrefix + canonicalPath + " | " + pHint + ") [TRACKING DISABLED]");
                }

                // count the page view for the interstitial and show it if due
                SASInterstitialAd.increaseInterstitialActionsCounter(this);
                // Runs for every non-duplicate view even when tracking is disabled or no tag
                // manager is available.
                triggerInterstitialIfNeeded();
            }
        } else if (DebugFlags.ANALYTICS_TRACKING) {
            // Null and empty page names are only logged, and only with debug tracking on.
            if (pPageName == null) {
                Log.w("ANALYTICS_TRACKING", ".trackPageView(null, " + pHint + ")");
            } else {
                Log.w("ANALYTICS_TRACKING", ".trackPageView(<empty> | " + pHint + ")");
            }
        }
    }

    /**
     * Pushes only while tracking is enabled and a tag manager exists; any Throwable from the data
     * layer is logged and swallowed.
     */
    synchronized void trackEvent(@NonNull String pEventName, @NonNull String pEventCategory, @NonNull String pEventLabel) {
        if (aTrackingEnabled) {
            if(aTagManager != null){

                try {
                    aTagManager.getDataLayer().pushEvent(pEventName, DataLayer.mapOf(pEventCategory, pEventLabel));

                    if (DebugFlags.ANALYTICS_TRACKING) {
                        Log.d("ANALYTICS_TRACKING", ".trackEvent(), eventName: " + pEventName + " action: " + pEventCategory + " label: " + pEventLabel);
                    }
                } catch (Throwable e) {
                    Log.e("ANALYTICS_TRACKING", "Error pushing Event name: " + pEventName + ", tag: " + pEventCategory + ", string: " + pEventLabel);
                }
            }


        }
    }

    /**
     * Goes through the application context, so any Context works; it silently does nothing if the
     * application is not an AbstractApplication.
     */
    public static void trackEvent(@NonNull Context pContext, @NonNull String pEventName, @NonNull String pEventCategory, @NonNull String pEventLabel){
        final Context context = pContext.getApplicationContext();

        if(context instanceof AbstractApplication) {
            ((AbstractApplication) context).trackEvent(pEventName, pEventCategory, pEventLabel);
        }
    }

    /**
     * Counts only the app's own activities, not those reported through onOtherActivityStart.
     */
    int getActivityCount() {
        return aActivityCount;
    }

    /**
     * The old generation's own activities (de.evlator.gong, de.evlator.klack); the main generation's
     * activities in the same process are followed by its own AppManager.
     */
    private static boolean isOwnActivity(Activity pActivity) {
        final String xName = pActivity.getClass().getName();

        // Matching is by class-name prefix, so any other started activity leaves aActivityCount
        // and the foreground state unchanged.
        return xName.startsWith("de.evlator.gong.") || xName.startsWith("de.evlator.klack.");
    }

    void onActivityStart(Activity pActivity) {
        // Only the move from 0 to 1 started activities counts as coming to the foreground; later
        // starts only update aActivity.
        if (aActivityCount++ == 0) {
            // When restart relaunches the task, no pending session start is set, because the
            // splash replaces this activity.
            if (!restart(pActivity)) {
                aPendingActivityStart = true;
                aPendingActivityStop = false;
            }

            // The pulse may already be on because other activities hold it; this check stops it
            // from being enabled twice.
            if (aOtherActivityCount == 0) {
                enablePulse(pActivity);
            }


            if (aOEWAHandler != null) {
                aOEWAHandler.sendEmptyMessage(OEWAHandler.MSG_APP_FOREGROUND);
            }

            // Counts one app start per move to the foreground, not per activity, and only when the
            // rating threshold is non-negative.
            if (MIN_APP_STARTS_RATING_INFO >= 0) {
                addAppStartToPreferences();
            }
            spreadAppInForeground();
        }

        // The pending start goes to the first AnalyticsActivity that starts, which need not be the
        // activity that started the foreground period.
        if (aPendingActivityStart && pActivity instanceof AnalyticsActivity) {
            aPendingActivityStart = false;

            ((AnalyticsActivity) pActivity).onSessionStart();
        }

        aActivity = pActivity;
    }

    void onActivityStop(Activity pActivity) {
        // A stop without a matching start is only logged and does not drive the counter below
        // zero.
        if (aActivityCount == 0) {
            if (DebugFlags.ANALYTICS_TRACKING) {
                Log.w(this, ".onActivityStop() - activity count was zero already!");
            }
        } else {
            // Reaching 0 means no own activity is visible any more, which starts the background
            // period.
            if (--aActivityCount == 0) {
                if (DebugFlags.ANALYTICS_TRACKING) {
                    Log.d(this, ".onActivityStop() - last activity seen");
                }
                spreadAppInBackground();
                if (aOtherActivityCount == 0) {
                    disablePulse();
                }

                // The pending flags are swapped, and the last page view is cleared so the first
                // page after returning is tracked again instead of being dropped as a duplicate.
                aPendingActivityStart = false;
                aPendingActivityStop = true;
                aGoogleAnalyticsLastPageView = null;
                aActivity = null;
                // Timestamp later read by restart and needsSplashFirst to measure the time spent
                // in the background.
                aDownAt = SystemClock.elapsedRealtime();

                if (aOEWAHandler != null) {
                    aOEWAHandler.sendEmptyMessage(OEWAHandler.MSG_APP_BACKGROUND);
                }
                // Only the page is cleared, which is enough to make the next oewaContentPage call
                // differ from the last one.
                aLastOEWAContentPage = null;

                IOLSession.onAllActivitiesStopped();
            }
        }

        // Runs after the counter update, so the activity that ends the foreground period receives
        // onSessionStop itself if it is an AnalyticsActivity.
        if (aPendingActivityStop && pActivity instanceof AnalyticsActivity) {
            aPendingActivityStop = false;

            ((AnalyticsActivity) pActivity).onSessionStop();
        }
    }

    void onOtherActivityStart() {
        // Enables the pulse only on the first other activity while no own activity is started, so
        // the two counters together enable it once per period.
        if (aOtherActivityCount++ == 0 && aActivityCount == 0) {
            enablePulse(null);
        }
    }

    void onOtherActivityStop() {
        if (aOtherActivityCount == 0) {
            if (DebugFlags.ANALYTICS_TRACKING) {
                Log.w(this, ".onOtherActivityStop() - other activity count was zero already!");
            }
        } else {
            if (--aOtherActivityCount == 0) {
                if (DebugFlags.ANALYTICS_TRACKING) {
                    Log.d(this, ".onOtherActivityStop() - last other activity seen");
                }

                // Disables only when both counters are at zero, mirroring the check in
                // onActivityStop.
                if (aActivityCount == 0) {
                    disablePulse();
                }
            }
        }
    }

    /**
     * Null while the app is in the background, because onActivityStop clears it.
     */
    public Activity getActivity() {
        return aActivity;
    }

    /**
     * Called once in onCreate; its result is passed to the SessionHandler, GenericWebViewClient
     * and the subscription checks.
     */
    protected abstract AbstractSession createSessionImpl(Context pContext);

    public SessionHandler getSessionHandler() {
        return aSessionHandler;
    }

    /**
     * Returns null when the application context is not an AbstractApplication.
     */
    public static SessionHandler getSessionHandler(Context pActivity) {
        pActivity = pActivity.getApplicationContext();

        if (pActivity instanceof AbstractApplication) {
            return ((AbstractApplication) pActivity).getSessionHandler();
        }

        return null;
    }

    public BitmapCache getBitmapCache() {
        return aBitmapCache;
    }

    public static BitmapCache getBitmapCache(Context pActivity) {
        pActivity = pActivity.getApplicationContext();

        if (pActivity instanceof AbstractApplication) {
            return ((AbstractApplication) pActivity).getBitmapCache();
        }

        return null;
    }

    /**
     * Copies a directory tree recursively; if pSource is not a readable directory, listFiles
     * returns null and nothing is copied.
     */
    private static void dumpData(File pSource, File pTarget) throws IOException {
        final File[] xChildFileList = pSource.listFiles();

        if (xChildFileList != null) {
            FileChannel xISChannel;
            FileChannel xOSChannel;
            FileInputStream xIS;
            FileOutputStream xOS;

            for (File xChildFile : xChildFileList) {
                if (xChildFile.isDirectory()) {
                    dumpData(xChildFile, new File(pTarget, xChildFile.getName()));
                } else {
                    // A target directory is created only when a file has to be copied into it, so
                    // empty source subdirectories are not recreated.
                    if (!pTarget.exists() && !pTarget.mkdirs()) {
                        throw new IOException("failed to create target dir " + pTarget);
                    }

                    xIS = new FileInputStream(xChildFile);
                    xOS = new FileOutputStream(new File(pTarget, xChildFile.getName()));

                    xISChannel = xIS.getChannel();
                    xOSChannel = xOS.getChannel();

                    // Copies the whole source file, starting at position 0, in a single channel
                    // transfer.
                    xOSChannel.transferFrom(xISChannel, 0L, xISChannel.size());

                    xISChannel.close();
                    xOSChannel.close();

                    xIS.close();
                    xOS.close();
                }
            }
        }
    }

    /**
     * The order of steps matters: the session must exist before its handler, the overseers and the
     * web view client, and the session handler before the payment context, which uses its looper.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onCreate() {
        super.onCreate();
        // Set first so that code run from onPreCreate and later steps can already reach
        // getInstance.
        sInstance = this;
        // early initialization, e.g. crash reporting
        onPreCreate();

        MIN_APP_STARTS_RATING_INFO = getResources().getInteger(R.integer.min_app_start_rating_info);

	    try {
		    AppEventsLogger.activateApp(this);
	    } catch (Throwable e) {
		    e.printStackTrace();
	    }

        HttpClient.prepare(this, false);

        // local uncaught exception handler
        aDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        // Installs the filtering crash handler; aDefaultUEH must be captured first because the new
        // handler forwards to it.
        Thread.setDefaultUncaughtExceptionHandler(mCaughtExceptionHandler);

        // load caches
        final Resources xResources = getResources();
        aBitmapCache = BitmapCache.getInstance(xResources, getMainLooper());

        // initialize session
        aSession = createSessionImpl(this);
        aSessionHandler = new SessionHandler(this, aSession);

        // initialize on demand overseer
        initializeOnDemand();
        initializeCinema();

        // initialize webview content pages
        GenericWebViewClient.getInstance().setSession(aSession);

        // initialize activity-scoped shared preferences
        final SharedPreferences xSharedPreferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        final String xGoogleAnalyticsPrefix;

	// load tracking setting
        aTrackingEnabled = xSharedPreferences.getBoolean(PROP_TRACKING, true);

        // load theme setting
        aCanSwitchThemes = getResources().getBoolean(R.bool.canSwitchThemes);
        // Read whether or not switching is allowed; getCurrentTheme ignores it when switching is
        // off.
        aCurrentTheme = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getInt(PROP_THEME, DEFAULT_THEME);

        // preparing google analytics
        xGoogleAnalyticsPrefix = getString(R.string.analytics_page_view_prefix);

	// Normalises the prefix to a leading slash and no trailing slash, for example "app/" becomes
	// "/app". Only one trailing slash is removed, and an empty prefix stays empty.
	if (!TextUtils.isEmpty(xGoogleAnalyticsPrefix)) {
            if (xGoogleAnalyticsPrefix.charAt(0) != '/') {
                aGoogleAnalyticsPageViewPrefix = '/' + xGoogleAnalyticsPrefix;
            } else {
                aGoogleAnalyticsPageViewPrefix = xGoogleAnalyticsPrefix;
            }

            if (aGoogleAnalyticsPageViewPrefix.endsWith("/")) {
                aGoogleAnalyticsPageViewPrefix = aGoogleAnalyticsPageViewPrefix.substring(0, aGoogleAnalyticsPageViewPrefix.length() - 1);
            }

        } else {
            aGoogleAnalyticsPageViewPrefix = "";
        }

        // preparing oewa analytics
        final String xOEWASite = getString(R.string.analytics_oewa_site);
        final String xOEWAApplication = getString(R.string.analytics_oewa_application);

        if (!TextUtils.isEmpty(xOEWASite) && !TextUtils.isEmpty(xOEWAApplication)) {
            // OEWA calls run on their own looper thread so that commits never run on the main
            // thread; both resource strings must be non-empty.
            final HandlerThread xThread = new HandlerThread("OEWAQueue");
            xThread.start();

            final Looper xLooper = xThread.getLooper();

            if (xLooper != null) {
                aOEWAHandler = new OEWAHandler(this, xLooper, xOEWASite, xOEWAApplication);
                aOEWAHandler.setTracking(aTrackingEnabled);
                // Queued only after tracking was set, so the start event obeys the stored tracking
                // choice.
                aOEWAHandler.sendEmptyMessage(OEWAHandler.MSG_APP_STARTED);
            }
        }

	String xOEWANGIdentifier = xResources.getString(R.string.analytics_oewa_ng_identifier);
	if (!TextUtils.isEmpty(xOEWANGIdentifier)) {
	    // IOL tracking starts only when an identifier resource is set, with the stored tracking
	    // choice.
	    IOLSession.initIOLSession(this, xOEWANGIdentifier, false, aTrackingEnabled);
	}


        //preparing Google tag manager analytics
        final String xGoogleTagManagerEventName = getString(R.string.google_tag_manager_tracking_event_name_screen_visible);
        final String xGoogleTagManagerTrackingViewTag = getString(R.string.google_tag_manager_tracking_view_tag);
        // Both names must be set; otherwise both fall back to "missing" so page-view events still
        // carry non-empty names.
        if(!TextUtils.isEmpty(xGoogleTagManagerEventName) && !TextUtils.isEmpty(xGoogleTagManagerTrackingViewTag)){
            aGoogleTagManagerTrackingEventName = xGoogleTagManagerEventName;
            aGoogleTagManagerTrackingViewTag = xGoogleTagManagerTrackingViewTag;
        }else{
            aGoogleTagManagerTrackingEventName = "missing";
            aGoogleTagManagerTrackingViewTag= "missing";
        }

        aTagManager = TagManager.getInstance(this);

        if (aTagManager != null) {
            final String xContainerId = getString(R.string.google_tag_manager_container_id);
            // Loads the container by id, with the raw default container as the fallback resource.
            final PendingResult<ContainerHolder> xPendingResult = aTagManager.loadContainerPreferFresh(xContainerId, R.raw.gtm_default_container);

            if (xPendingResult != null) {
                // The callback gets up to 5000 ms; a null holder or a failed status nulls
                // aTagManager, which turns off all later tag manager pushes.
                xPendingResult.setResultCallback(new ResultCallback<ContainerHolder>() {
                    @Override
                    public void onResult(ContainerHolder pContainerHolder) {
                        if (pContainerHolder != null) {
                            ContainerHolderSin.setContainerHolder(pContainerHolder);
                            pContainerHolder.getContainer();

                            if (pContainerHolder.getStatus().isSuccess()) {
                                if (DebugFlags.ANALYTICS_REGISTRATION) {
                                    Log.d(this, "Laden des google tag manager containers erfolgreich");
                                }
                                // Only a successfully loaded holder is kept listening for
                                // container updates.
                                setContainerCallbackListener(pContainerHolder);
                                return;
                            }
                        }

                        Log.e(this, "Fehler beim Laden des Google Tag Manager Containers");
                        //Container konnte nicht korrekt geladen werden
                        //GTM Analytics wird nicht aktiviert
                        aTagManager = null;
                    }
                }, 5000, TimeUnit.MILLISECONDS);
            }
        }

        // clear the broadcast cache
        BroadcastFactoryNG.getInstance(this).clearCache();

        // observe activities if on Ice Cream Sandwich or above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	                // Records that the splash ran, which needsSplashFirst requires.
	                if (activity instanceof SplashActivity) {
		                aSplashSeen = true;
	                }
                }

                public void onActivityStarted(Activity activity) {
                    // Both callbacks apply the same package filter, so the start and stop counts
                    // stay balanced.
                    if (isOwnActivity(activity)) {
                        onActivityStart(activity);
                    }
                }

                public void onActivityStopped(Activity activity) {
                    if (isOwnActivity(activity)) {
                        onActivityStop(activity);
                    }
                }

                public void onActivityResumed(Activity activity) {
                }

                public void onActivityPaused(Activity activity) {
                }

                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                public void onActivityDestroyed(Activity activity) {
                }
            });
        }

        // The payment context is only considered when the billing permission is granted, and any
        // failure creating it is logged and leaves it null.
        if (checkCallingOrSelfPermission("com.android.vending.BILLING") == PackageManager.PERMISSION_GRANTED) {
            // initialize google play payment context

            try {
                if (getPaymentData() != Helper.EMPTY_BYTE_ARRAY) {
                    aPaymentContext = new PaymentContext(this, getPaymentData(), aSessionHandler.getLooper());
                }
            } catch (Throwable pThrowable) {
                Log.e(this, pThrowable);
            }
        }

        // Created here but registered only in enablePulse, so pit links are handled only while the
        // pulse is on.
        aPITReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context pContext, Intent pIntent) {
                GenericWebViewClient.AbstractPITCallback xPITCallback = GenericWebViewClient.getInstance().getPITCallback();

                if (xPITCallback != null) {
                    xPITCallback.onPITUrl(pContext, null, pIntent.getData().toString().substring(6));
                }
            }
        };

        aPITIntentFilter = new IntentFilter();
        aPITIntentFilter.addAction(Intent.ACTION_VIEW);
        aPITIntentFilter.addDataScheme("pit");
        // A host of "*" with a null port matches any authority for the pit scheme.
        aPITIntentFilter.addDataAuthority("*", null);
        aPITHandler = new PITHandler(this);
    }

    public abstract boolean isTabletApp();

    /**
     * Runs on the main looper; message 0 is the delayed unregistration of the PIT receiver that
     * disablePulse schedules.
     */
    private static class PITHandler extends Handler {
        private AbstractApplication aApplication;

        public PITHandler(AbstractApplication pApplication) {
            super(pApplication.getMainLooper());

            aApplication = pApplication;
        }

        @Override
        public void handleMessage(Message pMessage) {
            switch (pMessage.what) {
                case 0:
                    aApplication.unregisterReceiver(aApplication.aPITReceiver);
                    break;

                default: break;
            }
        }
    }

    /**
     * Holds the most recently loaded container holder in a static field for the lifetime of the
     * process.
     */
    private static class ContainerHolderSin {
        private static ContainerHolder containerHolder;

        public static ContainerHolder getContainerHolder() {
            return containerHolder;
        }

        public static void setContainerHolder(ContainerHolder pContainerHolder) {
            containerHolder = pContainerHolder;
        }
    }

    /**
     * Setting the package keeps the implicit action from resolving to components of other apps.
     */
    protected Intent getStartupIntent() {
        Intent xIntent = new Intent("evlator.tele.action.MAIN");
        xIntent.setPackage(getPackageName());

        return xIntent;
    }

    /**
     * pActivity is unused; onOtherActivityStart passes null.
     */
    protected void enablePulse(Activity pActivity) {
        Log.d(this, ".enablePulse()");

        aSessionHandler.enableSessionPulse();

        if (aPaymentContext != null) {
            aPaymentContext.bind();
        }

        // Cancels an unregistration still pending from disablePulse, so a quick return to the
        // foreground keeps the receiver.
        aPITHandler.removeMessages(0);

        registerReceiver(aPITReceiver, aPITIntentFilter);
    }
    /**
     * Shows an in-app interstitial if one is due and no subscription exists.
     * Called by {@link #trackPageView(String, String)}
     */
    private void triggerInterstitialIfNeeded() {
        // Shows at most one interstitial at a time, and only when one is due and there is no
        // subscription.
        if (SASInterstitialAd.shouldShowInAppInterstitial(this) && aHandleInterstitial == null && !hasSubscription()) {
            SASInterstitialAd xInterstitialAd = AbstractSession.getInstance().getInterstitialAd();
            if (xInterstitialAd != null) {
                aHandleInterstitial = xInterstitialAd.createHandle(this, true);
                aHandleInterstitial.setListener(new SASInterstitialAd.OnHandleStateChangedListener() {
                    @Override
                    public void onHandleStateChanged(SASInterstitialAd.State pState) {
                        // Ready and loading states keep the handle; any other state removes it so
                        // a later page view can create a new one.
                        if (pState == SASInterstitialAd.State.READY
                                || pState == SASInterstitialAd.State.LOADING_SAS
                                || pState == SASInterstitialAd.State.LOADING_GOOGLE
                                || pState == SASInterstitialAd.State.LOADING_PUBLISHER_AD) {
                            return;
                        }
                        if (aHandleInterstitial != null) {
                            aHandleInterstitial.remove();
                            aHandleInterstitial = null;
                        }
                    }
                });
	            aHandleInterstitial.createInterstitial(this);
            }
        }
    }

    /**
     * Mirror of enablePulse, run when neither counter has a started activity left.
     */
    protected void disablePulse() {
        Log.d(this, ".disablePulse()");

        if (aPaymentContext != null) {
            aPaymentContext.unbind();
        }

        aSessionHandler.disableSessionPulse();

        aPITHandler.removeMessages(0);
        // The receiver stays registered for another 30,000 ms, 30 seconds, so that enablePulse can
        // cancel the unregistration if the app returns in time.
        aPITHandler.sendEmptyMessageDelayed(0, 1000 * 30);

        // try to compress the ram
        System.gc();
        // free bitmap cache
        aBitmapCache.purge();
    }

    /**
     * Returns false when there is no payment context, otherwise whatever the payment context
     * reports.
     */
    boolean addPaymentContextListener(PaymentContext.IPaymentContextListener pListener) {
        if (aPaymentContext != null) {
            return aPaymentContext.addPaymentContextListener(pListener);
        }

        return false;
    }

    boolean removePaymentContextListener(PaymentContext.IPaymentContextListener pListener) {
        if (aPaymentContext != null) {
            return aPaymentContext.removePaymentContextListener(pListener);
        }

        return false;
    }

    /**
     * False until a payment context exists and has pulled its purchases at least once.
     */
    boolean isPaymentContextInformationLoaded() {
        if (aPaymentContext != null) {
            return aPaymentContext.hasPurchasesPulledOnce();
        }

        return false;
    }

    public abstract String getAppNameAndVersion();

    /**
     * Returns null when the application context is not an AbstractApplication.
     */
    public static String getAppVersion(Context pActivity) {
        pActivity = pActivity.getApplicationContext();

        if (pActivity instanceof AbstractApplication) {
            return ((AbstractApplication) pActivity).getAppVersion();
        }

        return null;
    }

    /**
     * Double-checked locking: the package manager is queried at most once, and later calls return
     * the cached value, which may be null.
     */
    public String getAppVersion() {
        if (!aAppVersionLookedUp) {
            synchronized (this) {
                if (!aAppVersionLookedUp) {
                    try {
                        aAppVersion = Helper.selectNotEmpty(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                    } catch (Throwable pThrowable) {
                        Log.e(this, pThrowable);
                    }

                    aAppVersionLookedUp = true;
                }
            }
        }
        return aAppVersion;
    }

    public static String getAppNameAndVersion(Context pActivity) {
        pActivity = pActivity.getApplicationContext();

        if (pActivity instanceof AbstractApplication) {
            return ((AbstractApplication) pActivity).getAppNameAndVersion();
        }

        return null;
    }

    /**
     * Defaults to false when the application context is not an AbstractApplication.
     */
    public static boolean isTabletApp(Context pActivity) {
        pActivity = pActivity.getApplicationContext();

        if (pActivity instanceof AbstractApplication) {
            return ((AbstractApplication) pActivity).isTabletApp();
        }

        return false;
    }

    public boolean isTrackingEnabled() {
        return aTrackingEnabled;
    }

    public static boolean isTrackingEnabled(Context pActivity) {
        pActivity = pActivity.getApplicationContext();

        if (pActivity instanceof AbstractApplication) {
            return ((AbstractApplication) pActivity).isTrackingEnabled();
        }

        return false;
    }

    /**
     * Returns true only when the value changes; the new value is passed to the preference, OEWA
     * and IOL.
     */
    synchronized boolean setTrackingEnabled(boolean pValue) {
        if (aTrackingEnabled != pValue) {
            aTrackingEnabled = pValue;

            // Enabling removes the key, because a missing key already reads as true in onCreate.
            if (pValue) {
                getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().remove(PROP_TRACKING).apply();
            } else {
                getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(PROP_TRACKING, false).apply();
            }

            if (aOEWAHandler != null) {
                aOEWAHandler.setTracking(pValue);
            }

            IOLSession.setTrackingEnabled(pValue);

            return true;
        }

        return false;
    }

    /**
     * Returns false both when the value was already set and when the context does not belong to an
     * AbstractApplication.
     */
    public static boolean setTrackingEnabled(Context pActivity, boolean pValue) {
        pActivity = pActivity.getApplicationContext();

        if (pActivity instanceof AbstractApplication) {
            return ((AbstractApplication) pActivity).setTrackingEnabled(pValue);
        }

        return false;
    }

    // This is called to do initialization needed for crashlytics
    protected void onPreCreate() {
        // Runs from onCreate after sInstance is set and before all other setup, so crash reporting
        // is active for the rest of onCreate.
        AlarmReceiver.prepareNotificationChannels(this, ContextCompat.getColor(this, R.color.tele_red_01));

        // before we can do anything, we check if crashlytics is configured
        try {
            // Missing metadata throws here, and the empty catch then skips crash reporting without
            // failing startup.
            String xApiKey = getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData
                    .getString("io.fabric.ApiKey");
            // Crashlytics is started only when the manifest metadata holds a non-blank API key.
            if (xApiKey != null && TextUtils.getTrimmedLength(xApiKey) > 0) {
                Fabric.with(this, new Crashlytics());
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds the single-entry map that OEWAHandler commits.
     */
    private static Map<String, Object> map(String pKey, Object pValue) {
        final HashMap<String, Object> xMap = new HashMap<String, Object>(1);

        xMap.put(pKey, pValue);

        return xMap;
    }

	@SuppressLint("StringFormatInvalid")
    public static String formatDevUrl(@NonNull Context pContext, @Nullable String pUrl) {
        String xResult;

        // A null URL is formatted as an empty string.
        if (pUrl == null) {
            pUrl = "";
        }

        // Developer builds with a non-empty developer format embed fixed user info in an http URL;
        // all other cases use the regular format.
        if (pContext.getResources().getBoolean(R.bool.isDeveloperVersion)) {
            final String xUserAgentURL = pContext.getString(R.string.user_agent_url_format_dev);

            if (xUserAgentURL.length() > 0) {
                xResult = "http://DEV_USER:DEV_PASSWORD@" + String.format(Locale.ENGLISH, xUserAgentURL, pUrl);

                return xResult;
            }
        }

        // Locale.ENGLISH keeps any numbers in the formatted URL in ASCII digits whatever the
        // device locale.
        return String.format(Locale.ENGLISH, pContext.getString(R.string.user_agent_url_format), pUrl);
    }

    /**
     * Runs on the OEWAQueue looper thread created in onCreate; each message turns into one commit
     * with a single-key map.
     */
    private static class OEWAHandler extends Handler {
        static final int MSG_APP_STARTED = 0;
        static final int MSG_APP_FOREGROUND = 1;
        static final int MSG_APP_BACKGROUND = 2;
        static final int MSG_CP = 3;

        private SpringMobile aOEWA;

        OEWAHandler(Context pActivity, Looper pLooper, String pOEWASite, String pOEWAApplication) {
            super(pLooper);

            aOEWA = new SpringMobile(pOEWASite, pOEWAApplication, pActivity);
            aOEWA.setDebug(false);
        }

        public void setTracking(boolean pValue) {
            aOEWA.setTracking(pValue);
        }

        @Override
        public void handleMessage(Message pMessage) {
            switch (pMessage.what) {
                case MSG_APP_STARTED:
                    aOEWA.commit(map("ac", "spring.STARTED"));
                    break;

                case MSG_APP_FOREGROUND:
                    aOEWA.commit(map("ac", "spring.FOREGROUND"));
                    break;

                case MSG_APP_BACKGROUND:
                    aOEWA.commit(map("ac", "spring.BACKGROUND"));
                    break;

                case MSG_CP:
                    // pMessage.obj is the content page string sent by oewaContentPage.
                    aOEWA.commit(map("cp", pMessage.obj));
                    break;
            }
        }
    }

    /**
     * Sends only while an own activity is started, and only when the page or hint differs from the
     * last one sent.
     */
    protected void oewaContentPage(String pContentPage, String pHint) {
        if (pContentPage != null && pContentPage.length() > 0) {
            if (aActivityCount > 0) {
                // Duplicate when the page matches and the hints are equal or both null; for
                // example, "home" with hint null after "home" with hint null is dropped.
                if (pContentPage.equals(aLastOEWAContentPage) && (TextUtils.equals(aLastOEWAContentPageHint, pHint) || aLastOEWAContentPageHint != null && aLastOEWAContentPageHint.equals(pHint))) {
                    if (DebugFlags.ANALYTICS_TRACKING) {
                        Log.w(this, ".oewaContentPage(...) | DUPLICATE");
                    }
                } else {
                    aLastOEWAContentPage = pContentPage;
                    aLastOEWAContentPageHint = pHint;

                    if (aOEWAHandler != null) {
                        // The page is queued for the OEWA thread, while the IOL view event is
                        // logged on the calling thread.
                        Message.obtain(aOEWAHandler, OEWAHandler.MSG_CP, pContentPage).sendToTarget();
                    }

                    IOLSession.logEventViewAppeared(pContentPage, pHint, 0);

                    if (DebugFlags.ANALYTICS_TRACKING) {
                        Log.d(this, ".oewaContentPage(" + pContentPage + " | " + pHint + ")");
                    }
                }
            }
        }
    }

    // swallows crashes originating in the tag manager, passes all others on
    private static Thread.UncaughtExceptionHandler mCaughtExceptionHandler =
            new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    String xStacktrace = null;
                    // Only the top stack frame is checked, so a crash counts as a tag manager
                    // crash only when it is thrown directly inside tag manager code.
                    if (ex != null && ex.getStackTrace().length > 0) {
                        xStacktrace = ex.getStackTrace()[0].toString();
                    }

                    // Such crashes are logged and reported to Crashlytics, and the thread is not
                    // passed to the default handler.
                    if (xStacktrace != null && xStacktrace.contains("tagmanager")) {
                        Log.e(this, "Exception thrown in TagManager. Avoid Crash.");
                        Crashlytics.logException(ex);
                    } else {
                        aDefaultUEH.uncaughtException(thread, ex);
                    }
                }
            };

    private void showGTMError(){
        Toast.makeText(this, "Fehler beim Laden des google tag manager containers", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onContainerAvailable(ContainerHolder pContainerHolder, String containerVersion) {
        // Called when a newer container becomes available; the returned container is not used
        // here.
        pContainerHolder.getContainer();
    }

    private void setContainerCallbackListener(ContainerHolder pContainer) {
        pContainer.setContainerAvailableListener(this);
    }

    public static boolean isDarkTheme() {
        // True only when the stored theme equals DEFAULT_THEME, whether or not switching is
        // allowed.
        return aCurrentTheme == DEFAULT_THEME;
    }

    public static int getCurrentTheme() {
        // Falls back to DEFAULT_THEME when the app cannot switch themes, whatever value was
        // stored.
        return aCanSwitchThemes ? aCurrentTheme : DEFAULT_THEME;
    }

    public synchronized void setCurrentTheme(Activity pTargetActivity, int pNewTheme) {
        if (aCanSwitchThemes && aCurrentTheme != pNewTheme) {
            aCurrentTheme = pNewTheme;

            // A real theme is stored, applied and the activity is restarted with its own intent so
            // the new theme takes effect.
            if (aCurrentTheme != -1) {
                getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putInt(PROP_THEME, aCurrentTheme).apply();
                pTargetActivity.setTheme(aCurrentTheme);
                pTargetActivity.finish();
                pTargetActivity.startActivity(pTargetActivity.getIntent());
            } else {
                // For -1, DEFAULT_THEME is saved for the next start, but the current activity is
                // not recreated.
                getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putInt(PROP_THEME, DEFAULT_THEME).apply();
            }
        }
    }

    /**
     * This method increments the stored number of app starts in the settings preferences
     */
    private void addAppStartToPreferences() {
        final SharedPreferences xSharedPreferences = getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE);

        if (xSharedPreferences != null) {
            // Missing count reads as 0, so the first recorded start stores 1.
            final int xStartedTimes = xSharedPreferences.getInt(PROP_APP_START, 0) + 1;
            xSharedPreferences.edit().putInt(PROP_APP_START, xStartedTimes).apply();
        }
    }

    /**
     * Also requires the session's rating popup switch; a negative threshold always returns false.
     */
    public static boolean shouldShowRatingInfo(@NonNull final Context pContext) {
        if (MIN_APP_STARTS_RATING_INFO >= 0 && AbstractSession.getInstance().isRatingPopupEnabled()) {
            final SharedPreferences xSharedPreferences = pContext.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE);

            if (xSharedPreferences != null) {
                final boolean xIsInfoShown = xSharedPreferences.getBoolean(PROP_RATING_INFO_SHOWN, false);
                final int xAppStartTimes = xSharedPreferences.getInt(PROP_APP_START, 0);

                // For example, with a threshold of 5 the info is due from the fifth recorded start
                // on, until setRatingInfoShown records that it was shown.
                return !xIsInfoShown && xAppStartTimes >= MIN_APP_STARTS_RATING_INFO;
            }
        }

        return false;
    }

    /**
     * Once this is stored, shouldShowRatingInfo returns false for good, whatever the start count.
     */
    public static void setRatingInfoShown(@NonNull final Context pContext) {
        final SharedPreferences xSharedPreferences = pContext.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE);

        if (xSharedPreferences != null) {
            xSharedPreferences.edit().putBoolean(PROP_RATING_INFO_SHOWN, true).apply();
        }
    }

}
