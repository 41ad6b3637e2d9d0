/*
 * Keeps the app's session with its server in step with the shared AbstractSession. Public request
 * methods wrap their inputs in a small holder, queue it on a private HandlerThread where the
 * blocking HTTP calls run, and apply the returned data on the main looper before calling the
 * listener. The "session" preferences hold credentials, the session cookie and the autologin flag,
 * and whether they are present decides if a request goes to the server or is handled locally. App
 * data is cached in an "appdata" file and the user channel group in the "local" preferences, so a
 * restart without network still has channels. A repeating pulse message refreshes daily content
 * and user settings, and logs in again automatically when the server rejects the stored session.
 */
package de.evlator.gong.model.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.CookieSyncManager;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.EditChannelGroup;
import de.evlator.gong.model.Genre;
import de.evlator.io.FileManager;
import de.evlator.teleepg.base.R;
import de.evlator.util.DebugFlags;
import de.evlator.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.os.Message;
import android.os.SystemClock;
import de.evlator.gong.model.UserProfile;
import de.evlator.gong.model.WatchItemNG;
import de.evlator.gong.model.onDemand.OnDemandOverseer;
import de.evlator.net.NetworkStatusTracker;
import de.evlator.net.http.HttpClient;
import de.evlator.net.http.HttpClientTaskState;
import de.evlator.util.Helper;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Map;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import de.evlator.gong.model.AbstractImageItem;
import de.evlator.net.http.HttpClientFileDownloadTask;
import de.evlator.util.JoinedArrayList;
import java.util.HashMap;
import java.util.List;
import de.evlator.gong.model.ModificationResult;
import de.evlator.gong.model.RememberType;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import java.util.Calendar;
import static de.evlator.tele.model.AbstractItemUpdate.SAME;
import static de.evlator.tele.model.AbstractItemUpdate.UPDATE;
import android.database.DataSetObservable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import de.evlator.tele.model.AbstractItemUpdate;
import de.evlator.gong.model.Quiz;
import de.evlator.gong.model.cinema.CinemaOverseer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import de.evlator.gong.model.onDemand.FilterBase;
import de.evlator.gong.model.onDemand.OnDemandItem;
import de.evlator.gong.model.cinema.Movie;
import de.evlator.gong.model.cinema.Presentation;
import de.evlator.gong.model.cinema.Theater;

/**
 * Diese Klasse regelt den Datenaustausch bezueglich AppData, User-Settings, Login und Register
 * mit der Serverseite.
 */
/**
 * Network requests run from messages on aBackgroundHandler. Their results travel back as messages
 * to aForegroundHandler, where listeners are called. Each request object carries its in fields to
 * the background and its out fields back.
 */
// Handles the session: synchronizing app and user data into the session,
// session and login checks, and loading a user's quiz data in the background.
/**
 * Handler definitions for session based messages.
 */
public class SessionHandler {

	/**
	 * Preference name is "session" session preferences
	 */
	final static String SESSION_PREFERENCES = "session";

	/*
	 * Session Preferences Properties
	 */

	/**
	 * Pref property <code>"userChannelGroupMode"</code>: Select User Channels
	 * type
	 */
	static final String LOCAL_PREF_PROP_USER_CHANNELGROUP_MODE = "userChannelGroupMode";

	/**
	 * Session Pref property <code>"couponTimeout"</code>: Validate coupon
	 * timeout timestamp
	 */
	static final String SESSION_PREF_PROP_COUPON_TIMEOUT = "couponTimeout";

	/**
	 * Key of the boolean autologin flag in the "session" preferences: handleLoginFinish sets it to
	 * true, and a rejected stored login, a failed login save or a full logout removes it.
	 */
	private static final String SESSION_PREF_PROP_AUTOLOGIN = "autologin";

	/**
	 * Key of the stored password, which automatic logins read back and post to the login URL
	 * together with the username.
	 */
	private static final String SESSION_PREF_PROP_PASSWORD = "password";

	/**
	 * Key of the session cookie name; hasSession needs this and the value key to be present and
	 * non-empty.
	 */
	private static final String SESSION_PREF_PROP_SESSION_NAME = "sessionName";

	/**
	 * Key of the session cookie value that is stored next to its name and rebuilt into an
	 * HttpCookie on app start.
	 */
	private static final String SESSION_PREF_PROP_SESSION_VALUE = "sessionValue";

	/**
	 * Key of the username that was last saved by handleLoginFinish.
	 */
	private static final String SESSION_PREF_PROP_USERNAME = "username";

	/**
	 * Preference name is "local" session preferences
	 */
	private final static String LOCAL_PREFERENCES = "local";

	/*
	 * Local Preferences Properties
	 */

	private final static String LOCAL_PREF_PROP_CHANNELS = "searchtypes";

	/**
	 * Background request code for the periodic pulse. registerSessionPulse queues at most one
	 * message with this code, because it checks hasMessages before sending.
	 */
	private static final int MSG_SESSION_PULSE = 1;

	private static final int MSG_SESSION_PULSE_SUCCESS = 2;

	private static final int MSG_SESSION_PULSE_FAILURE = 3;

	/**
	 * Message codes come in triples: the request code goes to aBackgroundHandler, and its SUCCESS
	 * and FAILURE codes carry the same holder object back to aForegroundHandler. A code only needs
	 * to be unique among the codes its own handler switches on.
	 */
	private static final int MSG_USER_LOGIN = 4;
	private static final int MSG_USER_LOGIN_SUCCESS = 5;
	private static final int MSG_USER_LOGIN_FAILURE = 6;
	/**
	 * Second login stage, reached only through loginDecision with choice 0, which uploads local
	 * settings to the account that was just logged in.
	 */
	private static final int MSG_USER_LOGIN_SAVE = 7;
	private static final int MSG_USER_LOGIN_SAVE_SUCCESS = 8;
	private static final int MSG_USER_LOGIN_SAVE_FAILURE = 9;
	private static final int MSG_USER_LOGOUT = 10;
	private static final int MSG_USER_LOGOUT_SUCCESS = 11;
	private static final int MSG_USER_LOGOUT_FAILURE = 12;
	private static final int MSG_USER_SAVE = 13;
	private static final int MSG_USER_SAVE_SUCCESS = 14;
	private static final int MSG_USER_SAVE_FAILURE = 15;
	/**
	 * App start has an extra UPDATE code that reports progress to the listener before the start
	 * finishes.
	 */
	private static final int MSG_APPSTART = 16;
	private static final int MSG_APPSTART_UPDATE = 17;
	private static final int MSG_APPSTART_SUCCESS = 18;
	private static final int MSG_APPSTART_FAILURE = 19;
	private static final int MSG_USER_REGISTER = 20;
	private static final int MSG_USER_REGISTER_SUCCESS = 21;
	private static final int MSG_USER_REGISTER_FAILURE = 22;
	/**
	 * Watch-item results can come from the server request or, without a session, from broadcast
	 * details that load asynchronously.
	 */
	private static final int MSG_USER_WATCH_ITEM = 23;
	private static final int MSG_USER_WATCH_ITEM_SUCCESS = 24;
	private static final int MSG_USER_WATCH_ITEM_FAILURE = 25;
	private static final int MSG_PRESELECTION = 26;
	private static final int MSG_PRESELECTION_SUCCESS = 27;
	private static final int MSG_PRESELECTION_FAILURE = 28;
	private static final int MSG_REDEEM_COUPON = 29;
	private static final int MSG_REDEEM_COUPON_SUCCESS = 30;
	private static final int MSG_REDEEM_COUPON_FAILURE = 31;
	private static final int MSG_SUBSCRIBER_CHECK = 32;
	private static final int MSG_SUBSCRIBER_CHECK_SUCCESS = 33;
	private static final int MSG_SUBSCRIBER_CHECK_FAILURE = 34;
	private static final int MSG_SUBSCRIBER_CONFIRM = 35;
	private static final int MSG_SUBSCRIBER_CONFIRM_SUCCESS = 36;
	private static final int MSG_SUBSCRIBER_CONFIRM_FAILURE = 37;
	private static final int MSG_USER_QUIZ_DATA_LOAD = 38;
	private static final int MSG_USER_QUIZ_DATA_LOAD_SUCCESS = 39;
	private static final int MSG_USER_QUIZ_DATA_LOAD_FAILURE = 40;
	private static final int MSG_USER_QUIZ_DATA_SAVE = 41;
	private static final int MSG_USER_QUIZ_DATA_SAVE_SUCCESS = 42;
	private static final int MSG_USER_QUIZ_DATA_SAVE_FAILURE = 43;
	private static final int MSG_ON_DEMAND_DATA = 44;
	private static final int MSG_ON_DEMAND_DATA_SUCCESS = 45;
	private static final int MSG_ON_DEMAND_DATA_FAILURE = 46;
	private static final int MSG_ON_DEMAND_ITEMS = 47;
	private static final int MSG_ON_DEMAND_ITEMS_SUCCESS = 48;
	private static final int MSG_ON_DEMAND_ITEMS_FAILURE = 49;
	private static final int MSG_ON_DEMAND_DETAILS = 50;
	private static final int MSG_ON_DEMAND_DETAILS_SUCCESS = 51;
	private static final int MSG_ON_DEMAND_DETAILS_FAILURE = 52;
	private static final int MSG_ON_DEMAND_WATCHLIST_ITEMS = 53;
	private static final int MSG_ON_DEMAND_WATCHLIST_ITEMS_SUCCESS = 54;
	private static final int MSG_ON_DEMAND_WATCHLIST_ITEMS_FAILURE = 55;
	private static final int MSG_ON_DEMAND_WATCHLIST_MODIFY = 56;
	private static final int MSG_ON_DEMAND_WATCHLIST_MODIFY_SUCCESS = 57;
	private static final int MSG_ON_DEMAND_WATCHLIST_MODIFY_FAILURE = 58;
	/**
	 * These two codes have no request or failure partner: the pulse and the app start post them
	 * directly when a daily-content download succeeds.
	 */
	private static final int MSG_GET_QUIZ_SUCCESS = 99;
	private static final int MSG_GET_TV_TOPICS_SUCCESS = 100;
	/**
	 * The cinema codes use a separate range but follow the same request, success, failure pattern
	 * as the other codes.
	 */
	private static final int MSG_CINEMA_DATA = 101;
	private static final int MSG_CINEMA_DATA_SUCCESS = 102;
	private static final int MSG_CINEMA_DATA_FAILURE = 103;
	private static final int MSG_CINEMA_MOVIE_DETAILS = 104;
	private static final int MSG_CINEMA_MOVIE_DETAILS_SUCCESS = 105;
	private static final int MSG_CINEMA_MOVIE_DETAILS_FAILURE = 106;
	private static final int MSG_CINEMA_MOVIE_ITEMS = 107;
	private static final int MSG_CINEMA_MOVIE_ITEMS_SUCCESS = 108;
	private static final int MSG_CINEMA_MOVIE_ITEMS_FAILURE = 109;
	private static final int MSG_CINEMA_WATCHLIST_ITEMS = 110;
	private static final int MSG_CINEMA_WATCHLIST_ITEMS_SUCCESS = 111;
	private static final int MSG_CINEMA_WATCHLIST_ITEMS_FAILURE = 112;
	private static final int MSG_CINEMA_WATCHLIST_MODIFY = 113;
	private static final int MSG_CINEMA_WATCHLIST_MODIFY_SUCCESS = 114;
	private static final int MSG_CINEMA_WATCHLIST_MODIFY_FAILURE = 115;
	private static final int MSG_CINEMA_PLAY_TIMES = 116;
	private static final int MSG_CINEMA_PLAY_TIMES_SUCCESS = 117;
	private static final int MSG_CINEMA_PLAY_TIMES_FAILURE = 118;

	/**
	 * Default time interval: 5 min
	 */
	private static final long SESSION_PULSE_INTERVAL = 300000L;

	/**
	 * Elapsed-realtime instant at which the session is treated as expired. While it is -1,
	 * isSessionRefreshRequired returns true for any stored session, because -1 minus one minute is
	 * always below elapsedRealtime.
	 */
	private long aSessionTimeout = -1L;

	/**
	 * Session duration: 45 min
	 */
	private long aSessionDuration = 45L * 60L * 1000L;

	/**
	 * Changed only by enableSessionPulse and disableSessionPulse. registerSessionPulse does
	 * nothing while it is false, so result handlers can call it without checking first.
	 */
	private boolean aPulseEnabled;

	/**
	 * Runs on the main looper; every listener callback and most session writes happen on this
	 * handler.
	 */
	private Handler aForegroundHandler;
	/**
	 * Runs on the private "SessionHandler" thread. Requests are handled one after another, so a
	 * slow request delays all later ones, the pulse included.
	 */
	private Handler aBackgroundHandler;

	/**
	 * Used for preferences, resources, files and network checks, both on the main thread and on
	 * the background thread.
	 */
	private Context aContext;

	/**
	 * Shared model that the synchronize overloads and several handlers write into.
	 */
	private AbstractSession aSession;

	/**
	 * Format string read from resources with a single format slot; each endpoint URL below is
	 * built by putting a resource path into that slot.
	 */
	final private String aUrlFmt;
	/**
	 * Root URL, built by putting "/" into the slot. It serves as the cookie URI and as the
	 * fallback base path for images.
	 */
	final private String aUrlRoot;
	/**
	 * Host part of the root URL.
	 */
	final private String aDomain;
	/**
	 * All endpoint URLs are fixed once in the constructor, so changing the resources only takes
	 * effect when a new handler is built.
	 */
	final private String aUrlAppData;
	final private String aUrlLogin;
	final private String aUrlLogout;
	final private String aUrlUserSettings;
	final private String aUrlRegister;
	final private String aUrlWatchItem;
	final private String aUrlPreselection;
	final private String aUrlRedeemCoupon;
	final private String aUrlSubscription;
	final private String aUrlUserQuizDataLoad; // load quiz answers
	final private String aUrlUserQuizDataSave; // save quiz answers
	final private String aUrlOnDemandData;
	final private String aUrlOnDemandItems;
	final private String aUrlOnDemandDetails;
	final private String aUrlOnDemandModifyWatchlist;
	final private String aUrlOnDemandHighlights;
	final private String aUrlOnDemandNewItems;
	final private String aUrlCinemaData;
	final private String aUrlCinemaMovieItems;
	final private String aUrlCinemaMovieComingSoon;
	final private String aUrlCinemaMovieNewItems;
	final private String aUrlCinemaMovieDetails;
	final private String aUrlCinemaPlayTimes;
	final private String aUrlCinemaModifyWatchlist;

	/**
	 * Starts the background thread, builds both handlers, derives every endpoint URL and then
	 * loads cached app data synchronously on the calling thread.
	 */
	public SessionHandler(final Context context, final AbstractSession session) {

		// A dedicated thread, so blocking HTTP calls never run on the main looper.
		final HandlerThread thread = new HandlerThread("SessionHandler");
		thread.start();

		// getLooper waits until the thread has started and returns null only if the thread is no
		// longer alive, which this code treats as fatal.
		final Looper looper = thread.getLooper();
		if (looper == null) {
			throw new RuntimeException("failed to create session handler");
		}

		// Both handlers keep a reference back to this instance and forward each message to one of
		// its handle methods.
		aBackgroundHandler = new BackgroundHandler(looper, this);
		// The foreground handler is bound to the main looper of the context, not to the calling
		// thread.
		aForegroundHandler = new ForegroundHandler(context.getMainLooper(), this);

		aContext = context;
		aSession = session;

		// The WebView cookie sync singleton must exist before any code in the app uses
		// CookieSyncManager.getInstance.
		CookieSyncManager.createInstance(aContext);

		// Each URL below is this format with one resource path put into the slot.
		aUrlFmt = aContext.getString(R.string.user_agent_url_format);
		aUrlRoot = String.format(Locale.GERMAN, aUrlFmt, "/");
		aDomain = Uri.parse(aUrlRoot).getHost();
		aUrlAppData = String.format(aUrlFmt, aContext.getString(R.string.user_agent_uri_appdata));
		aUrlLogin = String.format(aUrlFmt, aContext.getString(R.string.user_agent_uri_login));
		aUrlLogout = String.format(aUrlFmt, aContext.getString(R.string.user_agent_uri_logout));
		aUrlUserSettings = String.format(aUrlFmt, aContext.getString(R.string.user_agent_uri_usersettings));
		aUrlRegister = String.format(aUrlFmt, aContext.getString(R.string.user_agent_uri_register));
		aUrlWatchItem = String.format(aUrlFmt, aContext.getString(R.string.user_agent_uri_remember));
		aUrlPreselection = String.format(aUrlFmt, aContext.getString(R.string.user_agent_uri_preselection));
		aUrlRedeemCoupon = String.format(aUrlFmt, aContext.getString(R.string.user_agent_uri_redeem_coupon));
		aUrlSubscription = String.format(aUrlFmt, aContext.getString(R.string.user_agent_uri_subscription));
		aUrlUserQuizDataLoad = String.format(aUrlFmt, aContext.getString(R.string.user_agent_uri_load_quiz_answers));
		aUrlUserQuizDataSave = String.format(aUrlFmt, aContext.getString(R.string.user_agent_uri_save_quiz_answers));
		aUrlOnDemandData = String.format(aUrlFmt, aContext.getString(R.string.user_agent_uri_onDemandData));
		aUrlOnDemandItems = String.format(aUrlFmt, aContext.getString(R.string.user_agent_uri_onDemandItems));
		aUrlOnDemandDetails = String.format(aUrlFmt, aContext.getString(R.string.user_agent_uri_onDemandDetails));
		aUrlOnDemandModifyWatchlist = String.format(aUrlFmt, aContext.getString(R.string.user_agent_uri_onDemandRemember));
		aUrlOnDemandHighlights = String.format(aUrlFmt, aContext.getString(R.string.user_agent_uri_onDemandHighlights));
		aUrlOnDemandNewItems = String.format(aUrlFmt, aContext.getString(R.string.user_agent_uri_onDemandNewItems));
		aUrlCinemaData = String.format(aUrlFmt, aContext.getString(R.string.user_agent_uri_cinema_data));
		aUrlCinemaMovieItems = String.format(aUrlFmt, aContext.getString(R.string.user_agent_uri_cinema_movie_items));
		aUrlCinemaMovieComingSoon = String.format(aUrlFmt, aContext.getString(R.string.user_agent_uri_cinema_movie_next_items));
		aUrlCinemaMovieNewItems = String.format(aUrlFmt, aContext.getString(R.string.user_agent_uri_cinema_movie_new_items));
		aUrlCinemaMovieDetails = String.format(aUrlFmt, aContext.getString(R.string.user_agent_uri_cinema_movie_details));
		aUrlCinemaPlayTimes = String.format(aUrlFmt, aContext.getString(R.string.user_agent_uri_cinema_play_times));
		aUrlCinemaModifyWatchlist = String.format(aUrlFmt, aContext.getString(R.string.user_agent_uri_cinema_remember));

		// Fills the session from the local copy or from the bundled asset before any request is
		// made, so channels and genres exist right after construction.
		loadAppData();
	}

	/**
	 * Tries the "appdata" file in the files dir first and the "appdata" asset second. The first
	 * one that parses without a failure state is merged into the session, and the advertising id
	 * is passed as null.
	 */
	private void loadAppData() {
		try {
			if (DebugFlags.APP_START_TIMER) Log.d("APP_START_TIMER", "loadAppData: " + System.currentTimeMillis());
			// This file is written by saveAppData after each successful online app start.
			final File lFile = new File(aContext.getFilesDir(), "appdata");
			// On a first run, or after the file was deleted, the code goes straight to the asset.
			if (lFile.exists()) {
				try {
					final InputStream lInputStream = new FileInputStream(lFile);
					try {
						// The same parser task as the network download is used here, so the file
						// format matches the server response.
						final SessionTaskAppData task = new SessionTaskAppData(aContext);
						task.onProcess(lInputStream);
						// A parse failure does not delete the file; the method simply goes on to
						// the asset.
						if (!task.getState().isFailure()) {
							// Merges with a null advertising id; the real id is set later when
							// handleAppStartSuccess calls synchronize again.
							synchronize(task.getGenreBasePath(), task.getGenres(), task.getChannelBasePath(), task.getChannels(), task.getChannelGroups(),
									task.getAdsInterstitial(), task.getProgramListingAds(), task.getSearchListingAds(), task.getTVPlanerListingAds(),
									task.getTVTopicsListingAds(), task.getDetailListingAds(), task.getHighlightListingAds(), task.getCalendarListingAds(), null,
									task.getChannelsPerRequest(), task.getWatchItemLimit(), task.isCouponSupportEnabled(), task.getPastCalendarDays(),
									task.getDataRequestUrl(), task.getDataRequestUrlQS(), task.isRatingPopupEnabled());
							// Returning here skips the asset, so a valid local copy takes priority
							// over the bundled data.
							return;
						}
					} finally {
						// make sure stream has been closed
						lInputStream.close();
					}
				} catch (IOException e) {
					// unreadable local copy: drop it and fall back to the bundled asset
					Log.e(this, e);
					// Only an I/O error deletes the local copy, so the next start does not fail on
					// the same file again.
					lFile.delete();
				}
			}

			try {
				// Bundled fallback; the asset is only opened when the local copy is missing or did
				// not parse.
				final InputStream lInputStream = aContext.getAssets().open("appdata");
				try {
					final SessionTaskAppData task = new SessionTaskAppData(aContext);
					task.onProcess(lInputStream);
					// If the asset also fails to parse, the session keeps the state it had before.
					if (!task.getState().isFailure()) {
						synchronize(task.getGenreBasePath(), task.getGenres(), task.getChannelBasePath(), task.getChannels(), task.getChannelGroups(),
								task.getAdsInterstitial(), task.getProgramListingAds(), task.getSearchListingAds(), task.getTVPlanerListingAds(),
								task.getTVTopicsListingAds(), task.getDetailListingAds(), task.getHighlightListingAds(), task.getCalendarListingAds(), null,
								task.getChannelsPerRequest(), task.getWatchItemLimit(), task.isCouponSupportEnabled(), task.getPastCalendarDays(),
								task.getDataRequestUrl(), task.getDataRequestUrlQS(), task.isRatingPopupEnabled());
						return;
					}
				} finally {
					// make sure stream has been closed
					lInputStream.close();
				}
			} catch (IOException e) {
				Log.e(this, e);
			}

			// Both sources failed; the error is only logged, and the session keeps its earlier
			// arrays.
			Log.e(this, "Failed to load appdata!");
		} catch (Throwable thrown) {
			// Any Throwable from the block leaves the method as it is, checked exceptions
			// included.
			throw rethrow$(thrown);
		}
	}

	/**
	 * Throws the throwable unchanged, checked or not; the return type only lets callers write
	 * "throw rethrow$(t)".
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(final Throwable thrown) throws T {
		// Because of erasure the cast is never checked at runtime, so no ClassCastException can
		// replace the thrown exception.
		throw (T) thrown;
	}

	/**
	 * Writes genres, channels, main channel groups and two limits as one JSON object. Ads, coupon,
	 * calendar, data request and rating fields are not written, so a start from this file has only
	 * what SessionTaskAppData yields for those missing keys.
	 */
	private void saveAppData() {
		try {
			final JSONObject lObject = new JSONObject();

			final JSONArray lGenresArray = new JSONArray();
			// Serializes the merged session arrays, not the raw response, so the file matches what
			// the session shows.
			for (Genre genre : aSession.aGenres) {
				lGenresArray.put(genre.toJSONObject());
			}
			lObject.put("genres", lGenresArray);
			lObject.put("genreBasePath", aSession.aGenreBasePath);

			final JSONArray lChannelsArray = new JSONArray();
			for (Channel channel : aSession.aChannels) {
				lChannelsArray.put(channel.toJSONObject());
			}
			lObject.put("channels", lChannelsArray);
			lObject.put("channelBasePath", aSession.aChannelBasePath);

			final JSONArray lChannelGroups = new JSONArray();
			for (ChannelGroup channelGroup : aSession.aMainChannelGroups) {
				lChannelGroups.put(channelGroup.toJSONObject());
			}
			// Stored under "searchtypes", the same key the server uses for channel groups, so
			// SessionTaskAppData can read the file back.
			lObject.put("searchtypes", lChannelGroups);

			// Zero or negative limits are left out, so the value the parser falls back to is used
			// on reload instead of zero.
			if (aSession.aChannelsPerRequest > 0) {
				lObject.put("channelsPerRequest", aSession.aChannelsPerRequest);
			}

			if (aSession.aWatchItemLimit > 0) {
				lObject.put("watchItemLimit", aSession.aWatchItemLimit);
			}

			// The write goes through FileManager.putContent; a JSONException from toJSONObject
			// aborts before any file is touched.
			final File appdata = new File(aSession.aContext.getFilesDir(), "appdata");
			FileManager.putContent(appdata, lObject.toString());
		} catch (JSONException e) {
			Log.e(this, e);
		}
	}

	/**
	 * True when a user channel group was ever saved locally with saveLocalData, whether or not the
	 * user is logged in.
	 */
	public boolean hasLocalData() {
		final SharedPreferences lPreferences = aContext.getSharedPreferences(LOCAL_PREFERENCES, Context.MODE_PRIVATE);
		// Only checks that the key exists; the stored JSON may still turn out unreadable in
		// loadLocalData.
		return lPreferences.contains(LOCAL_PREF_PROP_CHANNELS);
	}

	/**
	 * Restores the locally saved user channel group into aMainAllChannelGroups.
	 * handleAppStartSuccess calls it after the app-data merge, because that merge builds a fresh,
	 * empty user group.
	 */
	private void loadLocalData() {
		if (DebugFlags.APP_START_TIMER) Log.d("APP_START_TIMER", "loadLocalData: " + System.currentTimeMillis());
		final SharedPreferences lPreferences = aContext.getSharedPreferences(LOCAL_PREFERENCES, Context.MODE_PRIVATE);
		// Without saved channels nothing is changed, and the session keeps the user group that
		// synchronize created.
		if (lPreferences.contains(LOCAL_PREF_PROP_CHANNELS)) {
			try {
				// The preference holds a JSON array of channel-group objects written by
				// saveLocalData.
				final JSONArray lChannelsArray = new JSONArray(lPreferences.getString(LOCAL_PREF_PROP_CHANNELS, ""));

				// Every entry is parsed, although only the first one is used below.
				final ChannelGroup[] lUserChannels = new ChannelGroup[lChannelsArray.length()];

				for (int i = 0, n = lUserChannels.length; i < n; ++i) {
					lUserChannels[i] = ChannelGroup.fromObject(lChannelsArray.getJSONObject(i));
					// Drops channels that are no longer in the current channel list, so a group
					// saved before a channel was removed cannot point to it.
					lUserChannels[i].retain(aSession.aChannels);
				}

				// An empty saved array leaves the session unchanged and sends no notification.
				if (lUserChannels.length > 0) {

					// When a user group is already present, the group with the saved id is updated
					// in place, so references to it stay valid.
					if (ChannelGroup.findItem(ChannelGroup.USER_CHANNELGROUP_ID, aSession.aMainAllChannelGroups) != null) {
						for (ChannelGroup channelGroup : aSession.aMainAllChannelGroups) {
							if (channelGroup.getId() == lUserChannels[0].getId()) {
								channelGroup.update(lUserChannels[0]);
								break;
							}
						}
					} else {
						// With no user group present, the saved one is put in front. Example:
						// three groups become four, with the saved group at index 0.
						final ChannelGroup[] channelGroups = new ChannelGroup[aSession.aMainAllChannelGroups.length + 1];
						channelGroups[0] = lUserChannels[0];
						System.arraycopy(aSession.aMainAllChannelGroups, 0, channelGroups, 1, aSession.aMainAllChannelGroups.length);
						aSession.aMainAllChannelGroups = channelGroups;
					}

					// Drops the edit copies so the next edit starts from the restored group, then
					// notifies both observables.
					aSession.aEditUserChannelGroupsSnapshot = null;
					aSession.aEditUserChannelGroups = null;
					aSession.aEditUserChannelGroupsObservable.notifyChanged();
					aSession.aMainChannelGroupsObservable.notifyChanged();
				}

			} catch (Throwable e) {
				// Any failure, such as bad JSON or an unknown id, removes the stored value, so
				// later starts do not fail on it again.
				Log.e(this, e);
				lPreferences.edit().remove(LOCAL_PREF_PROP_CHANNELS).apply();
			}
			return;
		}
	}

	/**
	 * Stores the user's edited channel groups under the "local" preferences.
	 * aEditUserChannelGroups must be non-null here, because the loop reads it directly.
	 */
	void saveLocalData() {
		try {
			final JSONArray lChannelArray = new JSONArray();
			for (EditChannelGroup channelGroup : aSession.aEditUserChannelGroups) {
				// Groups without channels are left out, so an emptied group is not restored by
				// loadLocalData.
				if (channelGroup.getChannels().length > 0) {
					lChannelArray.put(channelGroup.toJSONObject());
				}
			}

			// apply writes asynchronously; a following loadLocalData in the same process already
			// sees the new value through the cached preferences.
			final SharedPreferences prefs = aContext.getSharedPreferences(LOCAL_PREFERENCES, Context.MODE_PRIVATE);
			prefs.edit()
					.putString(LOCAL_PREF_PROP_CHANNELS, lChannelArray.toString())
					.apply();

		} catch (JSONException e) {
			Log.e(this, e);
		}
	}

	/**
	 * Turns on the pulse and queues the first tick SESSION_PULSE_INTERVAL from now, unless a tick
	 * is already queued.
	 */
	public void enableSessionPulse() {
		Log.d(this, ".enablePulse()");
		aPulseEnabled = true;
		registerSessionPulse();
	}

	/**
	 * Clears the flag first, so result handlers that finish later do not queue the pulse again.
	 */
	public void disableSessionPulse() {
		Log.d(this, ".disablePulse()");
		aPulseEnabled = false;
		unregisterSessionPulse();
	}

	/**
	 * Called after almost every foreground result, so the pulse picks up again once a request is
	 * done.
	 */
	private void registerSessionPulse() {
		// A disabled pulse stays off, however many result handlers call this method.
		if (!aPulseEnabled) {
			return;
		}

		// The check prevents a second tick when several results arrive before the queued pulse
		// runs.
		if (aBackgroundHandler.hasMessages(MSG_SESSION_PULSE)) {
			return;
		}

		Log.d(this, ".registerSessionPulse()" + " -> " + SESSION_PULSE_INTERVAL + "ms");
		// Five minutes from now; the offline path in handleSessionPulse may choose a shorter
		// delay.
		aBackgroundHandler.sendEmptyMessageDelayed(MSG_SESSION_PULSE, SESSION_PULSE_INTERVAL);
	}

	/**
	 * Request methods call this before queueing their work, so no pulse tick is waiting while
	 * their request is pending.
	 */
	private void unregisterSessionPulse() {
		if (aBackgroundHandler.hasMessages(MSG_SESSION_PULSE)) {
			Log.d(this, ".unregisterSessionPulse()");
			// Only removes a queued tick; a pulse that is already running on the background thread
			// finishes.
			aBackgroundHandler.removeMessages(MSG_SESSION_PULSE);

			return;
		}
	}


	/**
	 * Receives the result of login; both callbacks run on the main looper, except for the input
	 * check failure, which is reported synchronously by login itself.
	 */
	public interface LoginListener {

		void onLoginSuccess(String message);

		void onLoginFailure(String message);

	}

	/**
	 * Lets the caller decide, after a successful login, whether local settings are uploaded to the
	 * account.
	 */
	public interface LoginInteractionListener extends LoginListener {

		/**
		 * Receives the internal LoginData holder; the caller must pass this object unchanged to
		 * loginDecision, or to logout to discard the new session.
		 */
		void onLoginDecision(Object data);

	}

	/**
	 * Haelt die Daten fuer interne Zwecke.
	 */
	private static class GetQuizesData {

		/**
		 * Raw quiz array, passed on to DailyContentManager.updateQuizes on the main thread.
		 */
		JSONArray outArray;

	}

	/**
	 * Haelt die Daten fuer interne Zwecke.
	 */
	private static class TVTopicsData {

		/**
		 * Raw TV topics array, passed on to DailyContentManager.updateTvTopics on the main thread.
		 */
		JSONArray outArray;

	}

	/**
	 * Carries one login through its background and foreground stages, including the optional
	 * decision and save stage.
	 */
	private static class LoginData {

		/**
		 * May be null; when it implements LoginInteractionListener the login pauses for a decision
		 * after succeeding.
		 */
		LoginListener inListener;

		/**
		 * The username has already been trimmed by login; the password is kept exactly as entered.
		 */
		String inUsername, inPassword;

		/**
		 * JSON with "searchtypes", "watchlist" and "onDemandWatchlist", built by loginDecision for
		 * the save stage.
		 */
		String inPostData;

		/**
		 * The session name and value come from the login response and end up in the "session"
		 * preferences.
		 */
		String outMessage, outSessionName, outSessionValue;

		/**
		 * The cookie and its URI are kept so handleLoginFinish can put them into the default
		 * cookie manager.
		 */
		URI outCookieUri;

		HttpCookie outCookie;

		/**
		 * Duration comes from the server; timeout is an elapsedRealtime instant computed when the
		 * background stage finishes.
		 */
		long outSessionTimeout, outSessionDuration;

		/**
		 * Settings returned by the server for this account; loginDecision nulls them when local
		 * settings are uploaded instead.
		 */
		ChannelGroup[] outChannelGroups;

		WatchItemNG[] outWatchItems;

		UserProfile outUserProfile;

		ArrayList<Long> outOnDemandWatchItems;

		ArrayList<Long> outCinemaWatchItems;

		/**
		 * Private cookie store holding only the new session cookie until handleLoginFinish copies
		 * it into the default manager. logout with this holder uses it to end an undecided login.
		 */
		CookieManager tmpCookieManager;

	}

	/**
	 * Callbacks for logout; the success callback may also run synchronously when there is nothing
	 * to log out.
	 */
	public interface LogoutListener {

		void onLogoutSuccess(String message);

		void onLogoutFailure(String message);

	}

	/**
	 * May be replaced by null when there is neither a listener nor a cookie manager to carry.
	 */
	private static class LogoutData {

		LogoutListener inListener;

		/**
		 * Non-null only when a pending, undecided login is discarded; the stored session is then
		 * left untouched.
		 */
		CookieManager inCookieManager;

		String outMessage;

	}

	/**
	 * Settings fetched by the pulse, merged on the main thread with alarms disabled.
	 */
	private static class PulseData {

		ChannelGroup[] outChannelGroups;

		WatchItemNG[] outWatchItems;

		UserProfile outUserProfile;

		ArrayList<Long> outOnDemandWatchItems;

		ArrayList<Long> outCinemaWatchItems;

	}

	/** Pulse time: 5 minutes. */
	private static final long SESSION_PULSE_TIME = 300000L;

	/** One minute margin before the session timeout. */
	private static final long SESSION_PULSE_TIME_TOLERANCE = (1000L * 60);

	/**
	 * Runs one pulse tick on the background thread: downloads TV topics, news and quizzes, then
	 * refreshes the user settings for a stored session or logs in automatically. Results reach the
	 * main thread through MSG_GET_* and MSG_SESSION_PULSE_* messages.
	 */
	private void handleSessionPulse(final Message theMessage) {
		if (DebugFlags.APP_START_TIMER)
			Log.d("APP_START_TIMER", "handleSessionPulse: " + System.currentTimeMillis());
		Log.d(this, ".handleSessionPulse(...)");
		// With no network and a session that is still valid for more than the one-minute margin,
		// no request is made. Without a session, the requests below run even while offline.
		if (!NetworkStatusTracker.isNetworkUp(aContext) && hasSession() && aSessionTimeout - SESSION_PULSE_TIME_TOLERANCE > SystemClock.elapsedRealtime()) {
			// Queues the next tick at the earlier of five minutes or the margin before expiry.
			// Example: 3 minutes left gives min(300000, 180000 - 60000) = 120000 ms.
			aBackgroundHandler.sendEmptyMessageDelayed(MSG_SESSION_PULSE, Math.min(SESSION_PULSE_TIME, aSessionTimeout - SystemClock.elapsedRealtime() - SESSION_PULSE_TIME_TOLERANCE));
			return;
		}
		// Every acquire is matched by the release in the finally block, whichever return path is
		// taken.
		final HttpClient theHttpClient = HttpClient.acquire(aContext);
		Map<String, String> myDataMap;
		SessionTaskDailyContent theTask;
		boolean isSession = false;
		try {
			theTask = new SessionTaskDailyContent();
			// TV topics; a failure of any kind is ignored and does not stop the tick.
			HttpClient.execute(aContext, String.format(aUrlFmt, aContext.getString(R.string.user_agent_uri_tv_topics)), theTask, theHttpClient, 10);
			// The switch only sorts failure kinds and does nothing with them; the tick goes on to
			// the news request.
			if (theTask.getState().isFailure()) {
				// Failures are ignored here.
				switch (theTask.getState()) {
					case FailureProcessing: {
						break;
					}
					default: {
					}
				}
			} else {
				// Results are handed to the main thread instead of being applied here on the
				// background thread.
				TVTopicsData theTVTopicsData = new TVTopicsData();
				theTVTopicsData.outArray = theTask.data;
				Message.obtain(aForegroundHandler, MSG_GET_TV_TOPICS_SUCCESS, theTVTopicsData).sendToTarget();
			}
			// A fresh task object for each request, so an earlier state or data cannot leak into
			// the next one.
			theTask = new SessionTaskDailyContent();
			if (hasSession()) {
				final SharedPreferences thePreferences = aContext.getSharedPreferences("session", Context.MODE_PRIVATE);
				// The news request sends the stored session name as "id", or "-1" when there is no
				// session or no name stored.
				myDataMap = thePreferences.contains("sessionName") ? toDataMap("id", Helper.selectNotEmpty(thePreferences.getString("sessionName", "-1"))) : toDataMap("id", "-1");
			} else {
				myDataMap = toDataMap("id", "-1");
			}
			// News data goes straight to DailyContentManager from this background thread.
			HttpClient.execute(aContext, String.format(aUrlFmt, aContext.getString(R.string.user_agent_uri_news)), myDataMap, theTask, theHttpClient, 10);
			if (theTask.getState().isFailure()) {
				// Failures are ignored here.
				switch (theTask.getState()) {
					case FailureProcessing: {
						break;
					}
					default: {
					}
				}
			} else {
				DailyContentManager.updateNews(aContext, theTask.data);
			}
			theTask = new SessionTaskDailyContent();
			// The quiz list request sends no parameters.
			HttpClient.execute(aContext, String.format(aUrlFmt, aContext.getString(R.string.user_agent_uri_quizes)), (Map<String, String>) null, theTask, theHttpClient, 10);
			if (theTask.getState().isFailure()) {
				// Failures are ignored here.
				switch (theTask.getState()) {
					case FailureProcessing: {
						break;
					}
					default: {
					}
				}
			} else {
				GetQuizesData theGetQuizesData = new GetQuizesData();
				theGetQuizesData.outArray = theTask.data;
				Message.obtain(aForegroundHandler, MSG_GET_QUIZ_SUCCESS, theGetQuizesData).sendToTarget();
			}
			// The settings request uses the client's current cookie manager, which holds the
			// stored session cookie.
			if (hasSession()) { // Logged in: refresh the user settings.
				final SessionTaskUserSettings theTaskUserSettings = new SessionTaskUserSettings();
				// The settings request doubles as a check that the session is still valid.
				HttpClient.execute(aContext, aUrlUserSettings, theTaskUserSettings, theHttpClient, 10);
				if (theTaskUserSettings.getState().isFailure()) {
					switch (theTaskUserSettings.getState()) {
						case FailureProcessing: {
							break;
						}
						default: {
						}
					}
				} else {
					PulseData thePulseData;
					// A successful settings call counts as activity, so the session timeout is
					// pushed forward by aSessionDuration.
					refreshSessionTime();
					thePulseData = new PulseData();
					thePulseData.outChannelGroups = theTaskUserSettings.getChannelGroups();
					thePulseData.outWatchItems = theTaskUserSettings.getWatchItems();
					thePulseData.outUserProfile = theTaskUserSettings.getUserProfile();
					thePulseData.outOnDemandWatchItems = theTaskUserSettings.getOnDemandWatchItems();
					thePulseData.outCinemaWatchItems = theTaskUserSettings.getCinemaWatchItems();
					Message.obtain(aForegroundHandler, MSG_SESSION_PULSE_SUCCESS, thePulseData).sendToTarget();
					return;
				}
				// A transport-type failure keeps the session and only reports a failed tick.
				// FailureProcessing is handled as a session the server no longer accepts.
				if (theTaskUserSettings.getState() != HttpClientTaskState.FailureProcessing) {
					Message.obtain(aForegroundHandler, MSG_SESSION_PULSE_FAILURE, null).sendToTarget();
					return;
				}
				// Remembers that a stale session exists, so it is cleared only after the automatic
				// login below has succeeded.
				isSession = true;
				// Without usable autologin the stale session is removed at once.
				if (!isAutoLogin()) {
					clearSession();
					Message.obtain(aForegroundHandler, MSG_SESSION_PULSE_FAILURE, null).sendToTarget();
					return;
				}
			}
			// Reached with a stale session, or with no session at all, when autologin is set and
			// credentials are stored.
			if (isAutoLogin()) { // Otherwise try an automatic login.
				final SharedPreferences thePreferences = aContext.getSharedPreferences("session", Context.MODE_PRIVATE);
				// A fresh cookie manager, so the rejected cookie is not sent with the login.
				final CookieManager theCookieManager = new CookieManager();
				theHttpClient.setCookieManager(theCookieManager);
				final SessionTaskLogin theTaskLogin = new SessionTaskLogin();
				// Posts the stored credentials as a JSON "data" field, in the same form login
				// uses.
				HttpClient.execute(aContext, aUrlLogin, toDataMap("username", thePreferences.getString("username", ""), "password", thePreferences.getString("password", "")), theTaskLogin, theHttpClient, 10);
				if (theTaskLogin.getState().isFailure()) {
					switch (theTaskLogin.getState()) {
						case FailureProcessing: {
							// The server rejected the stored credentials: autologin is switched
							// off, so later ticks and starts stop retrying them.
							thePreferences.edit().remove("autologin").apply();
							return;
						}
						default: {
							// Network-type login failures keep autologin on, so the next tick
							// tries again.
							Message.obtain(aForegroundHandler, MSG_SESSION_PULSE_FAILURE, null).sendToTarget();
							return;
						}
					}
				} else {
					// The new session cookie is scoped to the root URL, the same URI that
					// handleLoginFinish and handleAppStart use.
					final URI theCookieUri = URI.create(aUrlRoot);
					// The cookie is first added only to the private manager, so the settings call
					// below checks the new session.
					final HttpCookie theCookie = HttpClient.createCookie(theCookieUri, theTaskLogin.getSessionName(), theTaskLogin.getSessionValue());
					theCookieManager.getCookieStore().add(theCookieUri, theCookie);
					final SessionTaskUserSettings theSessionTaskUserSettings = new SessionTaskUserSettings();
					// Settings are loaded with the new cookie before anything about the session is
					// stored.
					HttpClient.execute(aContext, aUrlUserSettings, null, theSessionTaskUserSettings, theHttpClient, 10);
					if (theSessionTaskUserSettings.getState().isFailure()) {
						switch (theSessionTaskUserSettings.getState()) {
							case FailureProcessing: {
								break;
							}
							default: {
								// Only failures other than FailureProcessing report a failed tick
								// here; FailureProcessing falls through without a result message.
								Message.obtain(aForegroundHandler, MSG_SESSION_PULSE_FAILURE, null).sendToTarget();
								return;
							}
						}
					} else {
						// Removes the stale stored session and clears every cookie in the default
						// manager before the new cookie is stored.
						if (isSession) {
							clearSession();
						}
						// The session length given in the login response replaces the current
						// duration before the timeout is refreshed.
						aSessionDuration = theTaskLogin.getSessionDuration();
						refreshSessionTime();
						// From now on every request through the default manager carries the new
						// session cookie.
						HttpClient.getDefaultCookieManager().getCookieStore().add(theCookieUri, theCookie);
						// Stores the new name and value so hasSession becomes true again.
						thePreferences.edit().putString("sessionName", theCookie.getName()).putString("sessionValue", theCookie.getValue()).apply();
						final PulseData thePulseData = new PulseData();
						thePulseData.outChannelGroups = theSessionTaskUserSettings.getChannelGroups();
						thePulseData.outWatchItems = theSessionTaskUserSettings.getWatchItems();
						thePulseData.outUserProfile = theSessionTaskUserSettings.getUserProfile();
						thePulseData.outOnDemandWatchItems = theSessionTaskUserSettings.getOnDemandWatchItems();
						thePulseData.outCinemaWatchItems = theSessionTaskUserSettings.getCinemaWatchItems();
						// The settings of the new session are merged on the main thread.
						Message.obtain(aForegroundHandler, MSG_SESSION_PULSE_SUCCESS, thePulseData).sendToTarget();
						return;
					}
				}
			}
		} finally {
			// Puts the shared client back onto the default cookie manager, even after an early
			// return or an exception.
			theHttpClient.setCookieManager(HttpClient.getDefaultCookieManager());
			HttpClient.release();
		}
	}

	/**
	 * Merges the pulse's settings without turning on the watch alarm, then queues the next tick.
	 */
	private void handlePulseSuccess(final Message theMessage) {
		Log.d(this, ".handlePulseSuccess(...)");
		final PulseData theData = (PulseData)theMessage.obj;
		// Null arrays in PulseData leave the matching session parts unchanged.
		synchronize(theData.outChannelGroups, theData.outWatchItems, theData.outUserProfile, theData.outOnDemandWatchItems, theData.outCinemaWatchItems, false);
		// Queueing the next tick from the main thread keeps ticks from overlapping.
		registerSessionPulse();
	}

	/**
	 * A failed tick changes no state; the next tick is queued as usual.
	 */
	private void handlePulseFailure(final Message theMessage) {
		Log.d(this, ".handlePulseFailure(...)");
		registerSessionPulse();
	}

	/**
	 * Checks the input, pauses the pulse and queues the background login. Blank input fails
	 * synchronously without any request.
	 */
	public void login(final String theUsername, final String thePassword, final LoginListener theListener) {
		Log.d(this, ".login(...)");
		if (theUsername != null && thePassword != null) {
			// Surrounding spaces are removed from the username; the password is sent exactly as
			// typed.
			final String myUsername = theUsername.trim();
			if (myUsername.length() != 0 && thePassword.length() != 0) {
				final LoginData theData;
				// No pulse tick runs in between while the login is pending; the result handlers
				// queue it again.
				unregisterSessionPulse();
				theData = new LoginData();
				theData.inUsername = myUsername;
				theData.inPassword = thePassword;
				theData.inListener = theListener;
				// The holder travels to handleLogin and comes back filled with the session cookie
				// and the account settings.
				Message.obtain(aBackgroundHandler, MSG_USER_LOGIN, theData).sendToTarget();
				return;
			}
		}
		// Reached when either value is null or, after trimming, empty.
		if (theListener != null) theListener.onLoginFailure("Benutzername und Passwort müssen angegeben werden.");
	}

	/**
	 * Finishes a login that was paused in onLoginDecision. Choice 0 uploads the device's channel
	 * groups and watch lists to the account before finishing; choice 1 keeps the server's
	 * settings.
	 */
	public void loginDecision(final Object theLoginData, final int theChoice) {
		Log.d(this, ".loginDecision(...)");
		final LoginData theData = (LoginData)theLoginData;
		// A choice outside 0..1 returns without a callback; the login is neither finished nor
		// rolled back.
		if (theChoice < 0 || theChoice > 1) {
			return;
		}
		// The try around choice 0 catches JSON errors, which fall back to finishing with the
		// server data.
		if (theChoice == 0) try {
			final JSONObject thePostData = new JSONObject();
			// Under "searchtypes", the same key the save requests use.
			thePostData.put("searchtypes", ChannelGroup.toJSONArray(aSession.getUserChannelGroups()));
			try {
				final JSONArray theWatchListJSON = new JSONArray();
				// An error while collecting the watch lists is only printed; the post then still
				// carries the channel groups.
				final WatchItemNG[] theWatchItems = WatchItemManager.getWatchItems();
				if (theWatchItems.length > 0) {
					for (final WatchItemNG theWatchItem : theWatchItems) {
						theWatchListJSON.put(theWatchItem.getId());
					}
				}
				thePostData.put("watchlist", theWatchListJSON);
				final JSONArray theOnDemandWatchListJSON = new JSONArray();
				// The on-demand watch list is read from OnDemandOverseer as a list of ids.
				if (OnDemandOverseer.getOnDemandWatchList().size() > 0) {
					for (final Long theOnDemandWatchItem : OnDemandOverseer.getOnDemandWatchList()) {
						theOnDemandWatchListJSON.put(theOnDemandWatchItem);
					}
				}
				thePostData.put("onDemandWatchlist", theOnDemandWatchListJSON);
			} catch (final Throwable theThrowable) {
				// Errors here do not stop the upload of the channel groups.
				theThrowable.printStackTrace();
			}
			// The holder carries the serialized post data to handleLoginSave.
			theData.inPostData = thePostData.toString();
			// The local settings were just uploaded, so the server's copies are dropped;
			// synchronize then leaves local channels and watch lists as they are. The user profile
			// is kept.
			theData.outChannelGroups = null;
			theData.outWatchItems = null;
			theData.outOnDemandWatchItems = null;
			theData.outCinemaWatchItems = null;
			// handleLoginSave posts with the temporary cookie manager of this login.
			Message.obtain(aBackgroundHandler, MSG_USER_LOGIN_SAVE, theData).sendToTarget();
			return;
		} catch (final JSONException theJSONException) {
			Log.e(this, theJSONException);
		}
		// Reached for choice 1, or when building the post data failed: the login finishes with the
		// server's settings.
		handleLoginFinish(theData);
	}

	/**
	 * Background login: posts the credentials, downloads news for the new session and loads the
	 * account settings, all through a temporary cookie manager. Any exception ends in the generic
	 * failure message.
	 */
	private void handleLogin(final Message theMessage) {
		Log.d(this, ".handleLogin(...)");
		final LoginData theData = (LoginData)theMessage.obj;
		try {
			final HttpClient theHttpClient = HttpClient.acquire(aContext);
			try {
				// The default manager keeps the old cookies until the login is finished on the
				// main thread.
				final CookieManager theCookieManager = new CookieManager();
				// Kept in the holder so the save stage or logout can reuse this session.
				theData.tmpCookieManager = theCookieManager;
				theHttpClient.setCookieManager(theCookieManager);
				final SessionTaskLogin theTaskLogin = new SessionTaskLogin();
				// Credentials are sent as the "data" field built by toDataMap.
				HttpClient.execute(aContext, aUrlLogin, toDataMap("username", theData.inUsername, "password", theData.inPassword), theTaskLogin, theHttpClient, 10);
				// Any login failure reports the server's message, whatever its kind.
				if (theTaskLogin.getState().isFailure()) {
					switch (theTaskLogin.getState()) {
						default: {
							theData.outMessage = theTaskLogin.getMessage();
							Message.obtain(aForegroundHandler, MSG_USER_LOGIN_FAILURE, theData).sendToTarget();
						}
					}
					return;
				}
				// These values become the new session cookie and are stored by handleLoginFinish.
				theData.outSessionName = theTaskLogin.getSessionName();
				theData.outSessionValue = theTaskLogin.getSessionValue();
				final URI theCookieUri = URI.create(aUrlRoot);
				// The cookie is scoped to the root URL.
				final HttpCookie theCookie = HttpClient.createCookie(theCookieUri, theData.outSessionName, theData.outSessionValue);
				// Requests below send the new session cookie only through the temporary manager.
				theCookieManager.getCookieStore().add(theCookieUri, theCookie);
				theData.outCookieUri = theCookieUri;
				theData.outCookie = theCookie;
				final SessionTaskDailyContent theSessionTaskDailyContent = new SessionTaskDailyContent();
				{
					// The news request sends the session name as "id", or "-1" when the name is
					// empty.
					final Map<String, String> myDataMap = toDataMap("id", Helper.selectNotEmpty(theData.outSessionName, "-1"));
					HttpClient.execute(aContext, String.format(aUrlFmt, aContext.getString(R.string.user_agent_uri_news)), myDataMap, theSessionTaskDailyContent, theHttpClient, 10);
				}
				// A failed news download is ignored; the login goes on.
				if (theSessionTaskDailyContent.getState().isFailure()) {
					// Failures are ignored here.
					switch (theSessionTaskDailyContent.getState()) {
						default: {
						}
					}
				} else {
					DailyContentManager.updateNews(aContext, theSessionTaskDailyContent.data);
				}
				// The settings request also confirms that the new session works.
				final SessionTaskUserSettings theSessionTaskUserSettings = new SessionTaskUserSettings();
				HttpClient.execute(aContext, aUrlUserSettings, null, theSessionTaskUserSettings, theHttpClient, 10);
				// The login succeeded, but without settings the whole login counts as failed, and
				// nothing is stored.
				if (theSessionTaskUserSettings.getState().isFailure()) {
					theData.outMessage = "Ein Fehler beim Login ist aufgetreten.";
					Message.obtain(aForegroundHandler, MSG_USER_LOGIN_FAILURE, theData).sendToTarget();
					return;
				}
				// Duration comes from the login response; the timeout is computed now, when this
				// background stage ends.
				theData.outSessionDuration = theTaskLogin.getSessionDuration();
				theData.outSessionTimeout = SystemClock.elapsedRealtime() + theData.outSessionDuration;
				theData.outChannelGroups = theSessionTaskUserSettings.getChannelGroups();
				theData.outWatchItems = theSessionTaskUserSettings.getWatchItems();
				theData.outUserProfile = theSessionTaskUserSettings.getUserProfile();
				theData.outOnDemandWatchItems = theSessionTaskUserSettings.getOnDemandWatchItems();
				theData.outCinemaWatchItems = theSessionTaskUserSettings.getCinemaWatchItems();
				// The main thread either asks for a decision or finishes the login directly.
				Message.obtain(aForegroundHandler, MSG_USER_LOGIN_SUCCESS, theData).sendToTarget();
				return;
			} finally {
				// Puts the shared client back onto the default manager before releasing it.
				theHttpClient.setCookieManager(HttpClient.getDefaultCookieManager());
				HttpClient.release();
			}
		} catch (final Throwable theException) {
			// Covers runtime errors from the HTTP stack or the tasks.
			Log.e(this, theException);
		}
		// Reached only after an exception; every normal path has returned before.
		theData.outMessage = "Ein Fehler beim Login ist aufgetreten.";
		Message.obtain(aForegroundHandler, MSG_USER_LOGIN_FAILURE, theData).sendToTarget();
	}

	/**
	 * Makes the new login current on the main thread: swaps the cookies, stores credentials and
	 * session, merges the settings with the watch alarm enabled, calls the listener and queues the
	 * pulse.
	 */
	private void handleLoginFinish(final LoginData theData) {
		Log.d(this, ".handleLoginFinish(...)");
		// The default cookie manager is used by every request that does not set its own manager.
		final CookieManager theCookieManager = HttpClient.getDefaultCookieManager();
		// Removes every cookie first, so requests afterwards carry only the new session cookie.
		theCookieManager.getCookieStore().removeAll();
		// The URI and cookie were built in handleLogin from the server's session name and value.
		theCookieManager.getCookieStore().add(theData.outCookieUri, theData.outCookie);
		// Stores the credentials and autologin=true, so the pulse and the app start can log in
		// again without the user.
		aContext.getSharedPreferences("session", Context.MODE_PRIVATE).edit().putString("username", theData.inUsername).putString("password", theData.inPassword).putBoolean("autologin", true).putString("sessionName", theData.outSessionName).putString("sessionValue", theData.outSessionValue).apply();
		aSessionDuration = theData.outSessionDuration;
		aSessionTimeout = theData.outSessionTimeout;
		// true lets synchronize turn on the watch alarm when the account has watch items.
		synchronize(theData.outChannelGroups, theData.outWatchItems, theData.outUserProfile, theData.outOnDemandWatchItems, theData.outCinemaWatchItems, true);
		if (theData.inListener != null) {
			theData.inListener.onLoginSuccess(theData.outMessage);
		}
		// The pulse was paused by login and starts again once the login is complete.
		registerSessionPulse();
	}

	/**
	 * Chooses between the interactive path and finishing the login directly.
	 */
	private void handleLoginSuccess(final Message theMessage) {
		Log.d(this, ".handleLoginSuccess(...)");
		final LoginData theData = (LoginData)theMessage.obj;
		// Passes the holder to the caller and returns; the login stays pending until loginDecision
		// or logout.
		if (theData.inListener instanceof LoginInteractionListener) {
			((LoginInteractionListener)theData.inListener).onLoginDecision(theData);
			return;
		}
		// Without an interactive listener the server's settings are taken as they are.
		handleLoginFinish(theData);
	}

	/**
	 * Nothing was stored for this attempt; the listener gets the message and the pulse resumes.
	 */
	private void handleLoginFailure(final Message theMessage) {
		Log.d(this, ".handleLoginFailure(...)");
		final LoginData theData = (LoginData)theMessage.obj;
		// outMessage holds the server message, or the generic error text from handleLogin.
		if (theData.inListener != null) theData.inListener.onLoginFailure(theData.outMessage);
		registerSessionPulse();
	}

	/**
	 * Uploads the local settings built by loginDecision to the newly logged-in account using that
	 * login's own cookie manager.
	 */
	private void handleLoginSave(final Message theMessage) {
		Log.d(this, ".handleLoginSave(...)");
		final LoginData theData = (LoginData)theMessage.obj;
		final HttpClient theHttpClient = HttpClient.acquire(aContext);
		try {
			// The stored session cookie is not involved; the new account's session cookie is used.
			theHttpClient.setCookieManager(theData.tmpCookieManager);
			final SessionTaskUserSettings theTaskUserSettings = new SessionTaskUserSettings();
			// The JSON is posted as the "data" field, like the user save in handleSave.
			HttpClient.execute(aContext, aUrlUserSettings, Helper.toMap("data", theData.inPostData), theTaskUserSettings, theHttpClient, 10);
			// A failed upload leaves the account as it was before the upload.
			if (theTaskUserSettings.getState().isFailure()) {
				theData.outMessage = "Ein Fehler beim Speichern ist aufgetreten.";
				// ignore possible errors
				HttpClient.execute(aContext, aUrlLogout, null, new SessionTaskState(), theHttpClient, 10);
				Message.obtain(aForegroundHandler, MSG_USER_LOGIN_SAVE_FAILURE, theData).sendToTarget();
				return;
			}
			// The timeout is computed again at this point, with the unchanged server duration,
			// since the upload took time.
			theData.outSessionTimeout = SystemClock.elapsedRealtime() + theData.outSessionDuration;
			Message.obtain(aForegroundHandler, MSG_USER_LOGIN_SAVE_SUCCESS, theData).sendToTarget();
		} finally {
			// Restores the default manager for the shared client.
			theHttpClient.setCookieManager(HttpClient.getDefaultCookieManager());
			HttpClient.release();
		}
	}

	/**
	 * A successful upload finishes the login just like a login without a decision.
	 */
	private void handleLoginSaveSuccess(final Message theMessage) {
		Log.d(this, ".handleLoginSaveSuccess(...)");
		handleLoginFinish((LoginData)theMessage.obj);
	}

	/**
	 * The new login is dropped, so nothing of it reaches the preferences.
	 */
	private void handleLoginSaveFailure(final Message theMessage) {
		Log.d(this, ".handleLoginFailure(...)");
		final LoginData theData = (LoginData)theMessage.obj;
		// Removes autologin for whatever credentials are already stored.
		aContext.getSharedPreferences("session", Context.MODE_PRIVATE).edit().remove("autologin").apply();
		// inListener is non-null here: this path starts from onLoginDecision, which is only called
		// on a LoginInteractionListener.
		theData.inListener.onLoginFailure(theData.outMessage);
		registerSessionPulse();
	}

	/**
	 * Ends either the stored session (null object) or a pending, undecided login (its LoginData).
	 * The server request runs in the background.
	 */
	public void logout(final LogoutListener theListener, final Object theObject) {
		Log.d(this, ".logout(...)");
		final CookieManager theCookieManager;
		// The second argument is the holder that onLoginDecision received.
		if (theObject != null) {
			// Only the temporary session of that login is ended; stored credentials and cookies
			// stay.
			if (theObject instanceof LoginData) {
				theCookieManager = ((LoginData)theObject).tmpCookieManager;
			} else {
				// Any other object type is refused synchronously, without a request.
				if (theListener != null) theListener.onLogoutFailure("Logout fehlgeschlagen");
				return;
			}
		} else {
			theCookieManager = null;
			// Without a stored session the logout succeeds at once and without network.
			if (!hasSession()) {
				if (theListener != null) theListener.onLogoutSuccess("Logout erfolgreich");
				return;
			}
		}
		// Pauses the pulse until the logout result arrives.
		unregisterSessionPulse();
		// The holder is only created when there is something to carry back; handleLogout and
		// handleLogoutSuccess accept null.
		final LogoutData theData = theListener != null || theCookieManager != null ? new LogoutData() : null;
		if (theData != null) {
			theData.inListener = theListener;
			theData.inCookieManager = theCookieManager;
		}
		// Queued even with a null holder, so the server logout still happens.
		Message.obtain(aBackgroundHandler, MSG_USER_LOGOUT, theData).sendToTarget();
	}

	/**
	 * Calls the logout URL and, for the stored session, clears it locally along with the autologin
	 * flag.
	 */
	private void handleLogout(final Message theMessage) {
		Log.d(this, ".handleLogout(...)");
		final LogoutData theData = (LogoutData)theMessage.obj;
		// A null holder or a null manager both mean the stored session is logged out.
		final CookieManager theCookieManager = theData != null ? theData.inCookieManager : null;
		final HttpClient theHttpClient = HttpClient.acquire(aContext);
		try {
			// For a pending login, the request carries that login's session cookie instead of the
			// stored one.
			if (theCookieManager != null) {
				theHttpClient.setCookieManager(theCookieManager);
			}
			// The server's answer is not checked; the local cleanup below happens either way.
			HttpClient.execute(aContext, aUrlLogout, null, new SessionTaskState(), theHttpClient, 10);
			// The stored session is cleared only when it was the target of the logout.
			if (theCookieManager == null) {
				clearSession();
				aContext.getSharedPreferences("session", Context.MODE_PRIVATE).edit().remove("autologin").apply();
			}
			// The success message is posted whatever the server answered.
			Message.obtain(aForegroundHandler, MSG_USER_LOGOUT_SUCCESS, theData).sendToTarget();
		} finally {
			// The default manager only needs restoring when a temporary one was set.
			if (theCookieManager != null) theHttpClient.setCookieManager(HttpClient.getDefaultCookieManager());
			HttpClient.release();
		}
	}

	/**
	 * Drops the user profile after a full logout, calls the listener and resumes the pulse.
	 */
	private void handleLogoutSuccess(final Message theMessage) {
		Log.d(this, ".handleLogoutSuccess(...)");
		final LogoutData theData = (LogoutData)theMessage.obj;
		// A discarded pending login keeps the current user's profile.
		if (theData == null || theData.inCookieManager == null) {
			aSession.aEditUserProfile = null;
			aSession.aUserProfile = null;
		}
		// handleLogout does not fill outMessage, so the listener receives null.
		if (theData != null && theData.inListener != null) theData.inListener.onLogoutSuccess(theData.outMessage);
		registerSessionPulse();
	}

	/**
	 * Forwards the failure message to the listener and resumes the pulse.
	 */
	private void handleLogoutFailure(final Message theMessage) {
		Log.d(this, ".handleLogoutFailure(...)");
		final LogoutData theData = (LogoutData)theMessage.obj;
		theData.inListener.onLogoutFailure(theData.outMessage);
		registerSessionPulse();
	}

	
	/**
	 * Haelt die Daten fuer interne Zwecke.
	 */
	private static class RegisterData {
		/**
		 * May be null; handleRegister then posts no result at all.
		 */
		RegisterListener inListener;
		String inUsername;
		String inPassword;
		String inEmail;
		String outMessage;
	}

	/**
	 * Gibt eine Callback-Schnittstelle fuer das Registrieren an.
	 */
	public interface RegisterListener {

		/**
		 * Der Aufrufer behandelt das Erfolgsereignis.
		 *
		 * @param message Die (evtl. vom Server stammende) Nachricht.
		 *
		 */
		void onRegisterSuccess(String message);

		/**
		 * Der Aufrufer behandelt das Misserfolgsereignis.
		 *
		 * @param message Die (evtl. vom Server stammende) Nachricht.
		 *
		 */
		void onRegisterFailure(String message);

	}

	/**
	 * Haelt die Daten fuer interne Zwecke.
	 */
	private static class SaveData {
		SaveListener inListener;
		ChannelGroup[] outChannelGroups;
		UserProfile outUserProfile;
		ArrayList<Long> outOnDemandWatchItems;
		ArrayList<Long> outCinemaWatchItems;
		String inPostData;
		/**
		 * The edited password, stored in the preferences only after the server accepted the save,
		 * so autologin keeps working.
		 */
		String inPassword;
		WatchItemNG[] outWatchItems;
		String outMessage;
	}

	/**
	 * Gibt eine Callback-Schnittstelle fuer das Speichern an.
	 */
	public interface SaveListener {

		/**
		 * Der Aufrufer behandelt das Erfolgsereignis.
		 *
		 * @param message Die (evtl. vom Server stammende) Nachricht.
		 *
		 */
		void onSaveSuccess(String message);

		/**
		 * Der Aufrufer behandelt das Misserfolgsereignis.
		 *
		 * @param message Die (evtl. vom Server stammende) Nachricht.
		 *
		 */
		void onSaveFailure(String message);

	}

	/**
	 * Gibt eine Callback-Schnittstelle fuer das App-Starten an.
	 */
	public interface AppStartListener {

		/**
		 * Der Aufrufer behandelt das Erfolgsereignis.
		 *
		 * @param message Die (evtl. vom Server stammende) Nachricht.
		 *
		 */
		void onAppStartSuccess(String message);

		/**
		 * Der Aufrufer behandelt das Misserfolgsereignis.
		 *
		 * @param message Die (evtl. vom Server stammende) Nachricht.
		 *
		 */
		void onAppStartFailure(String message);

		/**
		 * Der Aufrufer behandelt das Update-Ereignis.
		 * 
		 * @param message Die (evtl. vom Server stammende) Nachricht.
		 *
		 */
		void onAppStartUpdate(String message);

	}

	/**
	 * Die Methode speichert die User-Settings auf der Serverseite.
	 *
	 * @param saveChannelGroups kennzeichnet, ob die Favoriten-Daten zu speichern sind.
	 * @param saveUserProfile kennzeichnet, ob die User-Profil-Daten zu speichern sind.
	 * @param inListener Das Callback-Listener-Objekt, falls die Hauptsteuerung daran interessiert ist.
	 *
	 */
	public void save(final boolean saveChannelGroups, final boolean saveUserProfile, final SaveListener inListener) {
		// Builds one post holding only the dirty parts that were asked for, and fails
		// synchronously when nothing is left to send.
		Log.d(this, ".save(" + saveChannelGroups + ", " + saveUserProfile + ", ...)");

		JSONObject post = null;

		// Clean channel groups are skipped even when saveChannelGroups is true.
		if (saveChannelGroups && aSession.isEditUserChannelGroupsDirty()) {
			final JSONArray searchTypes = new JSONArray();

			try {
				// Every edit group is sent, empty ones included, unlike saveLocalData.
				for (final EditChannelGroup channelGroup : aSession.aEditUserChannelGroups) {
					searchTypes.put(channelGroup.toJSONObject());
				}

				// Created here so a profile change can be added to the same object below.
				post = new JSONObject();
				post.put("searchtypes", searchTypes);
			} catch (final JSONException e) {
				Log.e(this, e);
				if (null != inListener) {
					inListener.onSaveFailure("Es ist ein Fehler beim Vorbereiten der Daten aufgetreten");
				}
	
				return;
			}
		}

		String password = null;
		// Clean profiles are skipped even when saveUserProfile is true.
		if (saveUserProfile && aSession.isEditUserProfileDirty()) {
			try {
				final JSONObject user = aSession.getEditUserProfile().toJSONObject();

				// A profile-only save starts its own object.
				if (null == post) {
					post = new JSONObject();
				}

				post.put("user", user);

				// Kept apart from the post so handleSaveSuccess can update the stored password.
				password = aSession.getEditUserProfile().getPassword();
			} catch (final JSONException e) {
				Log.e(this, e);
				if (null != inListener) {
					inListener.onSaveFailure("Es ist ein Fehler beim Vorbereiten der Daten aufgetreten");
				}

				return;
			}
		}

		// Reached when both parts were clean or not asked for; no request is made.
		if (null == post) {
			if (null != inListener) {
				inListener.onSaveFailure("Es wurden keine Daten zum Speichern erhalten.");
			}

			return;
		}
	
		// The serialized object is what the background step posts as "data".
		final String json = post.toString();

		// An empty string is treated like missing data, with the same synchronous failure.
		if (null == json || 0 == json.length()) {
			if (null != inListener) {
				inListener.onSaveFailure("Es wurden keine Daten zum Speichern erhalten.");
			}

			return;
		}

		// Pauses the pulse until the save result arrives.
		unregisterSessionPulse();

		final SaveData data = new SaveData();
		data.inListener = inListener;
		data.inPassword = password;
		data.inPostData = json;

		// handleSave runs on the background thread with this holder.
		Message.obtain(aBackgroundHandler, MSG_USER_SAVE, data).sendToTarget();
	}

	/**
	 * Diese Methode speichert die User-Settings im Hintergrund-Thread ab.
	 *
	 * @param message Nachricht mit allen statischen Felder dieser Klasse (nicht <code>null</code>).
	 *
	 */
	private void handleSave(final Message message) {
		// Posts the JSON as the "data" field to the user-settings URL, with the default cookie
		// manager and thus the stored session.
		Log.d(this, ".handleSave(...)");

		final SaveData data = (SaveData)message.obj;

		final SessionTaskUserSettings http = new SessionTaskUserSettings();
		final HttpClient client = HttpClient.acquire(aContext);

		try {
			// Same URL as the settings download; with a "data" field it acts as a save.
			HttpClient.execute(aContext, aUrlUserSettings, Helper.toMap("data", data.inPostData), http, client, 10);
			// Any failure gets the generic save error text, whatever the server said.
			if (http.getState().isFailure()) {
				data.outMessage = "Ein Fehler beim Speichern ist aufgetreten.";

				Message.obtain(aForegroundHandler, MSG_USER_SAVE_FAILURE, data).sendToTarget();

				return;
			}

			// The server returns the settings after the save, and these replace the local state.
			data.outChannelGroups = http.getChannelGroups();
			data.outWatchItems = http.getWatchItems();
			data.outUserProfile = http.getUserProfile();
			data.outOnDemandWatchItems = http.getOnDemandWatchItems();
			data.outCinemaWatchItems = http.getCinemaWatchItems();

			// The main thread merges the returned settings and calls the listener.
			Message.obtain(aForegroundHandler, MSG_USER_SAVE_SUCCESS, data).sendToTarget();
		} finally {
			HttpClient.release();
		}
	}

	/**
	 * Diese Methode beruecksichtigt das Speichern auf der Seite der Hauptsteuerung.
	 *
	 * @param message Nachricht mit allen statischen Felder dieser Klasse (nicht <code>null</code>).
	 *
	 */
	private void handleSaveSuccess(final Message message) {
		// Merges the returned settings with the alarm left off, stores a changed password and
		// resumes the pulse.
		Log.d(this, ".handleSaveSuccess(...)");

		final SaveData data = (SaveData)message.obj;

		// Null parts from the response leave the matching session data unchanged.
		synchronize(data.outChannelGroups, data.outWatchItems, data.outUserProfile, data.outOnDemandWatchItems, data.outCinemaWatchItems, false);

		// Only set when the profile part carried a password change.
		if (null != data.inPassword) {
			final SharedPreferences session = aContext.getSharedPreferences("session", Context.MODE_PRIVATE);
			session.edit().putString("password", data.inPassword).apply();
		}

		final SaveListener listener = data.inListener;
		if (null != listener) {
			listener.onSaveSuccess(data.outMessage);
		}

		// Resumes the pulse that save paused.
		registerSessionPulse();
	}

	/**
	 * Diese Methode beruecksichtigt einen Misserfolg in der Hauptsteuerung.
	 *
	 * @param message Nachricht mit allen statischen Felder dieser Klasse (nicht <code>null</code>).
	 *
	 */
	private void handleSaveFailure(final Message message) {
		// Nothing changes locally; the edit copies stay dirty and can be saved again.
		Log.d(this, ".handleSaveFailure(...)");

		final SaveData data = (SaveData)message.obj;

		final SaveListener listener = data.inListener;
		if (null != listener) {
			listener.onSaveFailure(data.outMessage);
		}

		// Resumes the pulse that save paused.
		registerSessionPulse();
	}

	/**
	 * Diese Methode laedt zunaechst die App-Daten vom Server und meldet im Erfolgsfalle den Abschluss
	 * an die Hauptsteuerung . Es ergehen die notwendigen Aufrufe, damit die Oberflaeche anschliessend
	 * aktualisiert wird. Zudem wird - insofern eine Session besteht - das Login durchgefuehrt.
	 *
	 * @param inResume Kennzeichnet, ob die App fortgesetzt wird.
	 * @param inListener Das Callback-Listener-Objekt, falls die Hauptsteuerung daran interessiert ist.
	 *
	 */
	public void appStart(final boolean inResume, final AppStartListener inListener) {
		// Pauses the pulse and queues the full start sequence; the listener gets progress updates
		// and then success or failure.
		Log.d(this, ".appStart(...)");

		// The pulse resumes from handleAppStartSuccess or handleAppStartFailure.
		unregisterSessionPulse();

		// The holder collects the app data, the settings and the advertising id across the
		// background steps.
		final AppStartData data = new AppStartData();
		data.inListener = inListener;
		data.inResume = inResume;

		// Processed in queue order after any requests already pending on the background thread.
		Message.obtain(aBackgroundHandler, MSG_APPSTART, data).sendToTarget();
	}

	/**
	 * Diese Methode ermittelt die Daten fuer den App-Start im Hintergrund-Thread ab.
	 *
	 * @param message Nachricht mit allen statischen Felder dieser Klasse (nicht <code>null</code>).
	 *
	 */
	private void handleAppStart(final Message message) {
		// Downloads the app data and missing images, checks the stored session or logs in
		// automatically, refreshes daily content and reads the advertising id. Only an app-data
		// failure, or a non-processing failure while checking the session or logging in, ends the
		// start early.
		if (DebugFlags.APP_START_TIMER) {
			Log.d("APP_START_TIMER", "handleAppStart: " + System.currentTimeMillis());
		}

		Log.d(this, ".handleAppStart(...)");

		// The same holder is posted several times, so the main thread may read fields that are
		// still being filled.
		final AppStartData data = (AppStartData)message.obj;

		// The shared client's cookie manager is switched below and restored in the finally block.
		final HttpClient client = HttpClient.acquire(aContext);

		try {
			if (DebugFlags.APP_START_TIMER) {
				Log.d("APP_START_TIMER", "getAppData: " + System.currentTimeMillis());
			}

			// App-Data
			aForegroundHandler.removeMessages(MSG_APPSTART_UPDATE);
			// The same progress text is reused by the later update messages.
			data.outProgress = "laden";
			// The pending update is removed just before, so the main thread sees at most one
			// queued update.
			Message.obtain(aForegroundHandler, MSG_APPSTART_UPDATE, data).sendToTarget();

			// The parsed app data is merged only on the main thread.
			final SessionTaskAppData appData = new SessionTaskAppData(aContext);
			// Without app data the start fails; the session keeps the cached data from the
			// constructor.
			HttpClient.execute(aContext, aUrlAppData, appData, client, 10);
			// No image downloads or login are attempted after this failure.
			if (appData.getState().isFailure()) {
				data.outMessage = appData.getMessage();

				Message.obtain(aForegroundHandler, MSG_APPSTART_FAILURE, data).sendToTarget();

				return;
			}

			// Genres and channels are walked as one list of image items.
			final List<AbstractImageItem> list = new JoinedArrayList<AbstractImageItem>(Helper.stripNulls(new AbstractImageItem[][]{ appData.getGenres(), appData.getChannels() }));
			// Keyed by cache file, so two items sharing one cache file cause a single download.
			final Map<File, String> missing = new HashMap<File, String>();

			// The base paths are completed once and then used both for downloads and for the
			// session.
			String channelBasePath = appData.getChannelBasePath();
			String genreBasePath = appData.getGenreBasePath();

			// With no base path from the server, relative image names are resolved against the
			// root URL.
			if (channelBasePath == null) {
				channelBasePath = aUrlRoot;
			} else {
				// A path without an http or https scheme is put into the format slot, like the
				// endpoint paths.
				final Uri u = Uri.parse(channelBasePath);
				// The scheme check ignores case, so "HTTPS" counts as absolute.
				if (!"http".equalsIgnoreCase(u.getScheme()) && !"https".equalsIgnoreCase(u.getScheme())) {
					channelBasePath = String.format(aUrlFmt, channelBasePath);
				}
			}

			// Genres follow the same rules as channels.
			if (genreBasePath == null) {
				genreBasePath = aUrlRoot;
			} else {
				final Uri u = Uri.parse(genreBasePath);
				if (!"http".equalsIgnoreCase(u.getScheme()) && !"https".equalsIgnoreCase(u.getScheme())) {
					genreBasePath = String.format(aUrlFmt, genreBasePath);
				}
			}

			// Each item can have two image variants, indexes 0 and 1.
			for (final AbstractImageItem item: list) {
				// Both variants are checked separately, so a missing second image is still
				// fetched.
				for (int i=0; i<2; ++i) {
					// Images already in the cache are not downloaded again.
					if (!item.hasImageCache(aContext, i)) {
						// A null cache file means there is nowhere to store the image, so it is
						// skipped.
						final File cached = item.getImageCacheFile(aContext, i);
						if (null != cached) {
							// The file name decides whether a base path is needed.
							final Uri u = Uri.parse(item.getImageFileName(i));
							// Relative names get the channel or the genre base path, depending on
							// the item type.
							if (!"http".equalsIgnoreCase(u.getScheme()) && !"https".equalsIgnoreCase(u.getScheme())) {
								// Only Channel items use the channel base; every other item uses
								// the genre base.
								if (item instanceof Channel) {
									missing.put(cached, channelBasePath + item.getImageFileName(i));
									Log.v("MISSING", "add missing ChannelImage: " + channelBasePath + item.getImageFileName(i));
								} else {
									missing.put(cached, genreBasePath + item.getImageFileName(i));
								}
							} else {
								// An absolute image URL is downloaded exactly as given.
								missing.put(cached, item.getImageFileName(i));
								Log.v("MISSING", "add missing GenreImage: " + genreBasePath + item.getImageFileName(i));
							}
						}
					}
				}
			}

			// Downloads run only when at least one image is missing.
			if (!missing.isEmpty()) {

				Log.v("MISSING", "Images to download: " + String.valueOf(missing.size()));

				if (DebugFlags.APP_START_TIMER) {
					Log.d("APP_START_TIMER", "getMissingImages: " + System.currentTimeMillis());
				}

				// Images are fetched one after another on this thread, which delays the login
				// steps until all are done.
				for (final Map.Entry<File, String> entry : missing.entrySet()) {
					final String url = entry.getValue();

					Log.v("MISSING", "Try load Image: " + url);

					// The task writes the response into the cache file given as the map key.
					final HttpClientFileDownloadTask task = new HttpClientFileDownloadTask(entry.getKey());

					// A failed image is only logged; the start goes on without it.
					HttpClient.execute(aContext, url, task, client, 0);
					if (task.getState().isFailure()) {
						Log.w("MISSING", "Image loading failed: " + url);
					} else {
						Log.v("MISSING", "Image loaded: " + url);
					}
				}
			}

			// The completed base paths are stored in the session by synchronize, so later image
			// loads use the same URLs.
			data.outChannelBasePath = channelBasePath;
			data.outGenreBasePath = genreBasePath;
			// This message reaches the listener on success unless a later login step replaces it.
			data.outMessage = appData.getMessage();
			data.outAppDataGenres = appData.getGenres();
			data.outAppDataChannels = appData.getChannels();
			data.outAppDataChannelGroups = appData.getChannelGroups();
			data.outAppDataAdsInterstitial = appData.getAdsInterstitial();
			data.outAppDataAdsProgram = appData.getProgramListingAds();
			data.outAppDataAdsSearch = appData.getSearchListingAds();
			data.outAppDataAdsTVPlaner = appData.getTVPlanerListingAds();
			data.outAppDataAdsTVTopics = appData.getTVTopicsListingAds();
			data.outAppDataAdsDetails = appData.getDetailListingAds();
			data.outAppDataAdsHighlighs = appData.getHighlightListingAds();
			data.outAppDataAdsCalendar = appData.getCalendarListingAds();
			data.outAppDataChannelsPerRequest = appData.getChannelsPerRequest();
			data.outAppDataWatchItemLimit = appData.getWatchItemLimit();
			data.outAppDataCouponSupportEnabled = appData.isCouponSupportEnabled();
			data.outAppDataPastCalendarDays = appData.getPastCalendarDays();
			data.outDataRequestUrl = appData.getDataRequestUrl();
			data.outDataRequestUrlQS = appData.getDataRequestUrlQS();
			data.outAppDataRatingPopupEnabled = appData.isRatingPopupEnabled();

			// User-Settings: Login
			// isLoggedIn: die bestehende Session ist gueltig; sessionChecked: die Session wurde geprueft
			boolean isLoggedIn = false, sessionChecked = false;
			// With a stored session, its cookie is checked against the settings URL before
			// autologin is considered.
			if (hasSession()) {
				// Tells the listener a second step is running.
				aForegroundHandler.removeMessages(MSG_APPSTART_UPDATE);
				Message.obtain(aForegroundHandler, MSG_APPSTART_UPDATE, data).sendToTarget();

				final SharedPreferences session = aContext.getSharedPreferences("session", Context.MODE_PRIVATE);

				// The stored cookie is rebuilt for the root URL.
				final URI uri = URI.create(aUrlRoot);
				// Empty defaults only matter if a key disappeared since hasSession checked it.
				final HttpCookie cookie = HttpClient.createCookie(
						uri,
						session.getString("sessionName", ""),
						session.getString("sessionValue", ""));
				// A separate manager, so the default store is only replaced once the session is
				// confirmed.
				final CookieManager cookies = new CookieManager();
				cookies.getCookieStore().add(uri, cookie);
				// The shared client now sends just the stored session cookie.
				client.setCookieManager(cookies);

				final SessionTaskUserSettings get = new SessionTaskUserSettings();
				// Loads the account settings and checks the session in one call.
				HttpClient.execute(aContext, aUrlUserSettings, null, get, client, 10);
				// Failures are split into transport-type failures, which abort the start, and
				// FailureProcessing, which drops the session.
				if (get.getState().isFailure()) {
					// The session may still be valid, so it is kept and the start is reported as
					// failed.
					if (get.getState() != HttpClientTaskState.FailureProcessing) {
						data.outMessage = appData.getMessage();

						Message.obtain(aForegroundHandler, MSG_APPSTART_FAILURE, data).sendToTarget();

						return;
					}

					// The server rejected the session: it is removed, and autologin below may
					// replace it.
					clearSession();

					// Marks that the listener already got a progress update for the login step.
					sessionChecked = true;
				} else {
					// Both flags are set, so the autologin block is skipped.
					isLoggedIn = sessionChecked = true;

					final CookieManager manager = HttpClient.getDefaultCookieManager();
					// The default store ends up with only the confirmed session cookie.
					manager.getCookieStore().removeAll();
					manager.getCookieStore().add(uri, cookie);

					// The settings are merged on the main thread in handleAppStartSuccess.
					data.outChannelGroups = get.getChannelGroups();
					data.outWatchItems = get.getWatchItems();
					data.outUserProfile = get.getUserProfile();
					data.outOnDemandWatchItems = get.getOnDemandWatchItems();
					data.outCinemaWatchItems = get.getCinemaWatchItems();

					// The session timeout is renewed with the current duration, since no login
					// response was received.
					refreshSessionTime();
				}
			}

			// User-Settings: Auto-Login
			if (!isLoggedIn && isAutoLogin()) {
				// Reached with no valid session when autologin is set and credentials are stored.
				if (DebugFlags.APP_START_TIMER) {
					Log.d("APP_START_TIMER", "autoLogin: " + System.currentTimeMillis());
				}

				// A progress update is sent only if the session check above did not send one
				// already.
				if (!sessionChecked) {
					aForegroundHandler.removeMessages(MSG_APPSTART_UPDATE);
					Message.obtain(aForegroundHandler, MSG_APPSTART_UPDATE, data).sendToTarget();
				}

				// Stored credentials are read from the same preferences the login saved them to.
				final SharedPreferences session = aContext.getSharedPreferences("session", Context.MODE_PRIVATE);

				// A fresh manager, so the login request carries no old cookies.
				final CookieManager cookies = new CookieManager();
				client.setCookieManager(cookies);

				// Same request as in login and in the pulse, built from the stored credentials.
				final SessionTaskLogin post = new SessionTaskLogin();
				HttpClient.execute(
						aContext,
						aUrlLogin,
						toDataMap("username", session.getString("username", ""), "password", session.getString("password", "")),
						post,
						client,
						10);
				// The message is kept either way, so it reaches the listener even when the start
				// goes on.
				if (post.getState().isFailure()) {
					data.outMessage = post.getMessage();

					// Transport-type failures end the start and keep autologin for the next
					// attempt.
					if (post.getState() != HttpClientTaskState.FailureProcessing) {
						Message.obtain(aForegroundHandler, MSG_APPSTART_FAILURE, data).sendToTarget();

						return;
					}

					// Rejected credentials: autologin is switched off and the start goes on
					// without a user.
					session.edit().remove("autologin").apply();
				} else {
					// Builds and installs the new session cookie, as the pulse does.
					final URI uri = URI.create(aUrlRoot);
					final HttpCookie cookie = HttpClient.createCookie(uri, post.getSessionName(), post.getSessionValue());

					// Only the private manager gets the cookie until the settings call succeeds.
					cookies.getCookieStore().add(uri, cookie);

					final SessionTaskUserSettings get = new SessionTaskUserSettings();
					// Settings for the new session; these also confirm that the cookie works.
					HttpClient.execute(aContext, aUrlUserSettings, null, get, client, 10);
					if (get.getState().isFailure()) {
						// The generic login error text replaces the server message in both failure
						// branches.
						data.outMessage = "Ein Fehler beim Login ist aufgetreten.";
						// FailureProcessing lets the start go on without a user, and the text
						// above reaches the success listener.
						if (get.getState() != HttpClientTaskState.FailureProcessing) {
							Message.obtain(aForegroundHandler, MSG_APPSTART_FAILURE, data).sendToTarget();

							return;
						}
					} else {
						// The default store is emptied and given only the new cookie.
						final CookieManager manager = HttpClient.getDefaultCookieManager();
						manager.getCookieStore().removeAll();
						manager.getCookieStore().add(uri, cookie);

						// Stores the new session so hasSession is true when handleAppStartSuccess
						// runs.
						session.edit().putString("sessionName", cookie.getName()).putString("sessionValue", cookie.getValue()).apply();

						data.outChannelGroups = get.getChannelGroups();
						data.outWatchItems = get.getWatchItems();
						data.outUserProfile = get.getUserProfile();
						data.outOnDemandWatchItems = get.getOnDemandWatchItems();
						data.outCinemaWatchItems = get.getCinemaWatchItems();

						// The session length from the login response replaces the current
						// duration.
						aSessionDuration = post.getSessionDuration();

						// The timeout is computed after the duration has been updated.
						refreshSessionTime();
					}
				}
			}

			// TVThemen
			if (DebugFlags.APP_START_TIMER) {
				Log.d("APP_START_TIMER", "TVThemen: " + System.currentTimeMillis());
			}

			// TV topics: a failure is ignored and the start goes on.
			final SessionTaskDailyContent tvTheme = new SessionTaskDailyContent();
			HttpClient.execute(
					aContext,
					String.format(aUrlFmt, aContext.getString(R.string.user_agent_uri_tv_topics)),
					tvTheme,
					client,
					10);
			if (tvTheme.getState().isFailure()) {
				tvTheme.getState();
			} else {
				// Applied on the main thread through MSG_GET_TV_TOPICS_SUCCESS.
				final TVTopicsData topicsData = new TVTopicsData();
				topicsData.outArray = tvTheme.data;

				Message.obtain(aForegroundHandler, MSG_GET_TV_TOPICS_SUCCESS, topicsData).sendToTarget();
			}

			// News
			if (DebugFlags.APP_START_TIMER) {
				Log.d("APP_START_TIMER", "news: " + System.currentTimeMillis());
			}

			// News - aus dem Cache
			DailyContentManager.load(aContext);

			// News - aktualisieren
			final SessionTaskDailyContent news = new SessionTaskDailyContent();
			// Built like the pulse's news parameters, after the login steps above have settled
			// which session is stored.
			final Map<String, String> parameters;
			// Reads the preferences again, so a session cleared or created above is taken into
			// account.
			if (hasSession()) {
				final SharedPreferences session = aContext.getSharedPreferences("session", Context.MODE_PRIVATE);
				if (session.contains("sessionName")) {
					parameters = toDataMap("id", Helper.selectNotEmpty(session.getString("sessionName", "-1")));
				} else {
					parameters = toDataMap("id", "-1");
				}
			} else {
				parameters = toDataMap("id", "-1");
			}

			HttpClient.execute(
					aContext,
					String.format(aUrlFmt, aContext.getString(R.string.user_agent_uri_news)),
					parameters,
					news,
					client,
					10);
			// A failed news refresh keeps the cached news loaded just before.
			if (news.getState().isFailure()) {
				news.getState();
			} else {
				// Updates the news on this background thread, after the cached copy was loaded.
				DailyContentManager.updateNews(aContext, news.data);
			}

			// Quiz
			final SessionTaskDailyContent quiz = new SessionTaskDailyContent();
			// Quizzes are requested without parameters, as in the pulse.
			HttpClient.execute(
					aContext,
					String.format(aUrlFmt, aContext.getString(R.string.user_agent_uri_quizes)),
					quiz,
					client,
					10);
			// A failure is ignored; quizzes stay as they were.
			if (quiz.getState().isFailure()) {
				quiz.getState();
			} else {
				final GetQuizesData quizData = new GetQuizesData();
				quizData.outArray = quiz.data;

				Message.obtain(aForegroundHandler, MSG_GET_QUIZ_SUCCESS, quizData).sendToTarget();
			}

			// Advertising-Id
			try {
				// Google Play services lookup; it blocks, which is fine on this thread.
				final AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(aContext);
				// Any failure in the lookup leaves the id null, and synchronize passes null on to
				// the ad objects.
				data.outAppDataAdvertisingId = Helper.selectNotEmpty(info.getId());
			} catch (final Throwable e) {
				Log.e(this, e.getMessage());
			}

			// Success is posted even when daily content or the login failed softly.
			Message.obtain(aForegroundHandler, MSG_APPSTART_SUCCESS, data).sendToTarget();
		} finally {
			// Restores the default manager on every exit, failures included.
			client.setCookieManager(HttpClient.getDefaultCookieManager());
			HttpClient.release();
		}

	}

	/**
	 * This method updates the progress dialog.
	 * 
	 * @param message Message to handle.
	 */
	private void handleAppStartUpdate(final Message message) {
		Log.d(this, ".handleAppStartUpdate(...)");

		// The same holder carries the progress text for every update message.
		final AppStartData data = (AppStartData)message.obj;

		final AppStartListener listener = data.inListener;
		if (null != listener) {
			// outProgress is set once per start, so each update repeats the same text.
			listener.onAppStartUpdate(data.outProgress);
		}
	}

	/**
	 * Diese Methode fuegt die App-Daten zusammen und beruecksichtigt schliesslich den Abschluss in
	 * der Hauptsteuerung.
	 *
	 * @param message Nachricht mit allen statischen Felder dieser Klasse (nicht <code>null</code>).
	 *
	 */
	private void handleAppStartSuccess(final Message message) {
		// Merges app data first, then the locally saved user group, then the user settings, so
		// each step builds on the previous one.
		Log.d(this, ".handleAppStartSuccess(...)");

		// The holder was filled completely on the background thread before this message was
		// posted.
		final AppStartData data = (AppStartData)message.obj;

		// App-Daten
		synchronize(
				data.outGenreBasePath,
				data.outAppDataGenres,
				data.outChannelBasePath,
				data.outAppDataChannels,
				data.outAppDataChannelGroups,
				data.outAppDataAdsInterstitial,
				data.outAppDataAdsProgram,
				data.outAppDataAdsSearch,
				data.outAppDataAdsTVPlaner,
				data.outAppDataAdsTVTopics,
				data.outAppDataAdsDetails,
				data.outAppDataAdsHighlighs,
				data.outAppDataAdsCalendar,
				data.outAppDataAdvertisingId,
				data.outAppDataChannelsPerRequest,
				data.outAppDataWatchItemLimit,
				data.outAppDataCouponSupportEnabled,
				data.outAppDataPastCalendarDays,
				data.outDataRequestUrl, 
				data.outDataRequestUrlQS,
				data.outAppDataRatingPopupEnabled);

		// Caches the merged app data so the next start without network has it.
		saveAppData();
		// Has to follow synchronize, which replaces aMainAllChannelGroups with a new, empty user
		// group.
		loadLocalData();

		// User-Settings
		if (hasSession()) {
			// User settings are applied only when the background steps left a valid session; the
			// alarm stays off.
			synchronize(
					data.outChannelGroups,
					data.outWatchItems,
					data.outUserProfile,
					data.outOnDemandWatchItems,
					data.outCinemaWatchItems,
					false);
		} else {
			// Without a session, profile data is removed so no previous user's profile is shown.
			aSession.aUserProfile = null;
			aSession.aEditUserProfile = null;
		}

		// App-Meldung
		aSession.setIsOnlineAppData(true);

		// By now the session is marked as holding online app data, so isAppDataRefreshRequired
		// returns false.
		final AppStartListener listener = data.inListener;
		if (null != listener) {
			listener.onAppStartSuccess(data.outMessage);
		}

		// Resumes the pulse that appStart paused.
		registerSessionPulse();
	}

	/**
	 * Diese Methode hinterlaesst den Misserfolg in der Hauptsteuerung.
	 *
	 * @param message Nachricht mit allen statischen Felder dieser Klasse (nicht <code>null</code>).
	 *
	 */
	private void handleAppStartFailure(final Message message) {
		// Nothing was merged; the session keeps the cached app data.
		Log.d(this, ".handleAppStartFailure(...)");

		final AppStartData data = (AppStartData)message.obj;

		final AppStartListener listener = data.inListener;
		if (null != listener) {
			listener.onAppStartFailure(data.outMessage);
		}

		// Resumes the pulse that appStart paused.
		registerSessionPulse();
	}

	/**
	 * Diese Methode ergeht, wenn der Benutzer sich registrieren lassen will.
	 *
	 * @param username Der vom Benutzer gewaehlte Nutzername.
	 * @param password Das vom Benutzer gewaehlte Passwort.
	 * @param email Die vom Benutzer gewaehlte E-Mail-Adresse.
	 * @param inListener Das Callback-Listener-Objekt, falls die Oberflaeche daran interessiert ist.
	 *
	 */
	public void register(
			final String username,
			final String password,
			final String email,
			final RegisterListener inListener) {
		// Checks the fields synchronously and queues the server request; the pulse is left
		// running.
		Log.d(this, ".register(...)");

		// The password only has to be non-empty; it is not trimmed.
		if (null == username || null == password || null == email || 0 == password.length()) {
			if (null != inListener) {
				inListener.onRegisterFailure("Es wurden nicht alle Felder ausgefüllt.");
			}

			return;
		}

		// trim() nur um den Benutzername bzw. die E-Mail-Adresse herum
		final String name = username.trim();
		// A username of only spaces counts as missing.
		if (0 == name.length()) {
			if (null != inListener) {
				inListener.onRegisterFailure("Es wurden nicht alle Felder ausgefüllt.");
			}

			return;
		}

		// The e-mail address is trimmed like the username.
		final String mail = email.trim();
		// An address of only spaces counts as missing.
		if (0 == mail.length()) {
			if (null != inListener) {
				inListener.onRegisterFailure("Es wurden nicht alle Felder ausgefüllt.");
			}

			return;
		}

		// The trimmed values are what gets sent.
		final RegisterData data = new RegisterData();
		data.inListener = inListener;
		data.inUsername = name;
		data.inPassword = password;
		data.inEmail = mail;

		// handleRegister sends the three values as one JSON "data" field.
		Message.obtain(aBackgroundHandler, MSG_USER_REGISTER, data).sendToTarget();
	}

	/**
	 * Carries one watch-item change to the background thread and back.
	 */
	private static class WatchItemData {

		WatchItemListener inListener;

		/**
		 * Id of the broadcast to remember or to forget.
		 */
		long inBroadcastId;

		/**
		 * The wanted state; remember() tells adding from removing.
		 */
		RememberType inRememberType;

		/**
		 * Set only on the path without a session, once the broadcast details are loaded.
		 */
		BroadcastNG outBroadcast;

		/**
		 * The server's full watch list after the change, merged even when the change failed.
		 */
		WatchItemNG[] outItems;

		String outMessage;

	}

	/**
	 * Receives the outcome of watchItem; with an immediate outcome the callback runs synchronously
	 * inside watchItem.
	 */
	public static interface WatchItemListener {

		/**
		 * The message argument is null on every path in this class.
		 */
		void onWatchItemSuccess(String message, ModificationResult result);

		void onWatchItemFailure(String message, ModificationResult result);

	}

	/**
	 * Carries the server's suggested channel groups to the main thread.
	 */
	private static class PreselectionData {

		PreselectionListener inListener;

		ChannelGroup[] outChannelGroups;

		String outMessage;

	}

	/**
	 * Coupon code in, and on success the number of ad-free days.
	 */
	private static class RedeemCouponData {

		RedeemCouponListener inListener;

		String inCoupon;

		/**
		 * Number of days the redeemed coupon grants; it is only used when greater than zero.
		 */
		int outDays;

		String outMessage;

	}

	/**
	 * Callbacks for redeemCoupon; the failure callback runs synchronously when coupons are turned
	 * off.
	 */
	public static interface RedeemCouponListener {

		void onRedeemCouponSuccess(String message);

		void onRedeemCouponFailure(String message);

	}

	/**
	 * Callbacks for loadPreselection.
	 */
	public static interface PreselectionListener {

		void onPreselectionSuccess(String message);

		void onPreselectionFailure(String message);

	}

	/**
	 * Turns the async broadcast-detail callbacks into watch-item result messages on the given
	 * handler.
	 */
	private static class WatchItemBroadcastDataNGListener implements IBroadcastDataNGListener {

		private Handler aHandler;

		private WatchItemData aData;

		/**
		 * handleWatchItem passes the foreground handler, so the results are handled on the main
		 * looper.
		 */
		WatchItemBroadcastDataNGListener(Handler handler, WatchItemData data) {
			aHandler = handler;
			aData = data;
		}

		/**
		 * Start and update events do not matter for a watch item.
		 */
		@Override
		public void onBroadcastDataStart(BroadcastDataNG data) {
		}

		@Override
		public void onBroadcastDataUpdate(BroadcastDataNG data) {
		}

		/**
		 * A failed detail load fails the watch-item change.
		 */
		@Override
		public void onBroadcastDataFailed(BroadcastDataNG data, String message) {
			// Posted instead of handled directly, because this callback may come from another
			// thread.
			Message.obtain(aHandler, MSG_USER_WATCH_ITEM_FAILURE, aData).sendToTarget();
		}

		/**
		 * Called once the details have finished loading.
		 */
		@Override
		public void onBroadcastDataDone(BroadcastDataNG data) {
			// Finished details without a broadcast are treated as a failure.
			if (data.broadcast != null) {
				aData.outBroadcast = data.broadcast;
				Message.obtain(aHandler, MSG_USER_WATCH_ITEM_SUCCESS, aData).sendToTarget();
			} else {
				Message.obtain(aHandler, MSG_USER_WATCH_ITEM_FAILURE, aData).sendToTarget();
			}
		}

	}

	/**
	 * Posts the registration and reports the result only when a listener exists.
	 */
	private void handleRegister(Message message) {
		Log.d(this, ".handleRegister(...)");
		RegisterData data = (RegisterData) message.obj;
		HttpClient client = HttpClient.acquire(aContext);
		try {
			SessionTaskState task = new SessionTaskState();
			// Username, password and e-mail go out as one JSON "data" field.
			HttpClient.execute(aContext, aUrlRegister, toDataMap("username", data.inUsername, "password",
					data.inPassword, "email", data.inEmail), task, client, 10);
			// Both a transport failure and a server answer flagged as failed count as failure.
			if (task.getState().isFailure() || task.isFailed()) {
				// Without a listener no message is posted, so the result handlers can rely on a
				// non-null listener.
				if (data.inListener != null) {
					data.outMessage = task.getMessage();
					Message.obtain(aForegroundHandler, MSG_USER_REGISTER_FAILURE, data).sendToTarget();
				}
				return;
			}
			// The server message is passed on as it is.
			if (data.inListener != null) {
				data.outMessage = task.getMessage();
				Message.obtain(aForegroundHandler, MSG_USER_REGISTER_SUCCESS, data).sendToTarget();
			}
		} finally {
			// Releases the client acquired for this request.
			HttpClient.release();
		}
	}

	/**
	 * The listener is non-null: handleRegister posts only when one exists.
	 */
	private void handleRegisterSuccess(Message message) {
		Log.d(this, ".handleRegisterSuccess(...)");
		RegisterData data = (RegisterData) message.obj;
		// The registration does not log the user in.
		data.inListener.onRegisterSuccess(data.outMessage);
	}

	/**
	 * The listener is non-null for the same reason as in handleRegisterSuccess.
	 */
	private void handleRegisterFailure(Message message) {
		Log.d(this, ".handleRegisterFailure(...)");
		RegisterData data = (RegisterData) message.obj;
		data.inListener.onRegisterFailure(data.outMessage);
	}

	/**
	 * Resolves the change locally when it can and returns the result. A null return means the
	 * request went to the background and the listener will be called later.
	 */
	public ModificationResult watchItem(long broadcastId, RememberType rememberType, WatchItemListener listener) {
		Log.d(this, ".watchItem(...)");
		// Read once, so all branches below see the same login state.
		boolean hasSession = hasSession();

		// try to resolve the change locally first
		ModificationResult result;
		// The broadcast is already on the local watch list.
		if (aSession.getUserWatchItemById(broadcastId) != null) {
			// A change of remember type, or any change without a session, is applied locally at
			// once.
			if (rememberType.remember() || !hasSession) {
				result = WatchItemManager.setWatchItem(aSession, broadcastId, rememberType);
			} else {
				// Removing with a session goes to the server.
				result = null;
			}
		} else if (!rememberType.remember()) {
			// Removing an item that is not on the list changes nothing.
			result = ModificationResult.Nothing;
		} else if (WatchItemManager.getWatchItemCount() >= aSession.aWatchItemLimit) {
			// Adding beyond the session's limit is refused. Example: limit 50 with 50 items gives
			// LimitReached.
			result = ModificationResult.LimitReached;
		} else {
			// Adding a new item needs the broadcast data or the server.
			result = null;
		}
		// Without a session, a new item can be added at once if its details are already loaded.
		if (result == null && !hasSession) {
			// obtainDetails returns the current detail state; done == 1 means it has finished
			// loading.
			BroadcastDataNG broadcastData = BroadcastDataNG.obtainDetails(broadcastId, false);
			// Details that are not loaded yet leave the result null, so the background path loads
			// them.
			if (broadcastData.done == 1 && broadcastData.broadcast != null) {
				result = WatchItemManager.setWatchItem(aSession, broadcastData.broadcast, rememberType);
			}
		}
		// An immediate result is reported to the listener at once, on the caller's thread.
		if (result != null) {
			if (listener != null) {
				// Only Failure maps to the failure callback; Nothing and LimitReached count as
				// success.
				if (result == ModificationResult.Failure) {
					listener.onWatchItemFailure(null, result);
				} else {
					listener.onWatchItemSuccess(null, result);
				}
			}
			// The watch items are refreshed only when the list actually changed.
			if (result != ModificationResult.Failure && result != ModificationResult.Nothing) {
				WatchItemManager.refreshWatchItems(aSession.aContext, aSession);
			}
			// The caller gets the same result the listener received.
			return result;
		}

		// otherwise resolve it in the background
		WatchItemData data = new WatchItemData();
		// The holder travels to handleWatchItem and back.
		data.inListener = listener;
		data.inBroadcastId = broadcastId;
		data.inRememberType = rememberType;
		// The background thread decides between the server and a detail load.
		Message.obtain(aBackgroundHandler, MSG_USER_WATCH_ITEM, data).sendToTarget();
		// Null tells the caller that the result comes later through the listener.
		return null;
	}

	/**
	 * With a session, sends add or remove to the server. Without one, waits for the broadcast
	 * details so the item can be stored locally.
	 */
	private void handleWatchItem(Message message) {
		Log.d(this, ".handleWatchItem(...)");
		WatchItemData data = (WatchItemData) message.obj;
		// The session is checked again on the background thread, when the request actually runs.
		if (hasSession()) {
			HttpClient client = HttpClient.acquire(aContext);
			try {
				SessionTaskRemember task = new SessionTaskRemember();

				// The server gets "add" for any remembering type and "remove" otherwise.
				String action = (data.inRememberType.remember() ? "add" : "remove");
				// The broadcast id is sent as a string inside the JSON "data" field.
				HttpClient.execute(aContext, aUrlWatchItem, toDataMap("action", action, "id", String
						.valueOf(data.inBroadcastId)), task, client, 10);

				// The server list is read before the failure check, so it is merged even after a
				// failed change.
				data.outItems = task.getWatchItems();
				// A transport failure and a server answer flagged as failed are treated alike.
				if (task.getState().isFailure() || task.isFailed()) {
					// Nothing is posted when there is neither a list to merge nor a listener to
					// inform.
					if ((data.outItems != null) || (data.inListener != null)) {
						data.outMessage = task.getMessage();
						Message.obtain(aForegroundHandler, MSG_USER_WATCH_ITEM_FAILURE, data).sendToTarget();
					}
				} else if ((data.outItems != null) || (data.inListener != null)) {
					// Success is posted on the same condition.
					Message.obtain(aForegroundHandler, MSG_USER_WATCH_ITEM_SUCCESS, data).sendToTarget();
				}
			} finally {
				HttpClient.release();
			}
		} else {
			// Without a session the change needs the full broadcast, which may still be loading.
			BroadcastDataNG broadcastData = BroadcastDataNG.obtainDetails(data.inBroadcastId, false);
			// Details already finished loading are used at once.
			if (broadcastData.done == 1) {
				if (broadcastData.broadcast != null) {
					data.outBroadcast = broadcastData.broadcast;
					Message.obtain(aForegroundHandler, MSG_USER_WATCH_ITEM_SUCCESS, data).sendToTarget();
				} else {
					Message.obtain(aForegroundHandler, MSG_USER_WATCH_ITEM_FAILURE, data).sendToTarget();
				}
			} else {
				// Otherwise the listener posts the result once the factory finishes loading.
				broadcastData.addListener(new WatchItemBroadcastDataNGListener(aForegroundHandler, data));
				// Queues the detail request on the broadcast factory.
				BroadcastFactoryNG.getInstance(aContext).enqueue(broadcastData);
			}
		}
	}

	/**
	 * Merges the server's list, applies the change locally and works out the result reported to
	 * the listener.
	 */
	private void handleWatchItemSuccess(Message message) {
		Log.d(this, ".handleWatchItemSuccess(...)");
		WatchItemData data = (WatchItemData) message.obj;

		// get the remember type
		RememberType rememberType = WatchItemNG.getRememberType(aContext, data.inBroadcastId);

		// Merged first, so the local change below is measured against the server's list.
		if (data.outItems != null) {
			synchronize(null, data.outItems, null, null, null, false);
		}

		// find out how the remote requested state looks like
		ModificationResult result;
		// Path without a session: the loaded broadcast is stored with the wanted type.
		if (data.outBroadcast != null) {
			// The result comes straight from the local change.
			result = WatchItemManager.setWatchItem(aSession, data.outBroadcast, data.inRememberType);
		} else {
			// find out how the feedback from the server looks like
			result = WatchItemManager.setWatchItem(aSession, data.inBroadcastId, data.inRememberType);
			// Changed while the previous type did not remember is reported as Added.
			if (result == ModificationResult.Changed) {
				// The previous type was read before the merge, so it reflects the state before
				// this request.
				if (!rememberType.remember()) {
					result = ModificationResult.Added;
				}
			} else if (result == ModificationResult.Nothing) {
				// Nothing means the merged list already matches, so the requested change is
				// reported as Added or Removed.
				result = data.inRememberType.remember() ? ModificationResult.Added : ModificationResult.Removed;
			}
		}
		// The message argument is null; only the result tells the outcome.
		if (data.inListener != null) {
			data.inListener.onWatchItemSuccess(null, result);
		}
	}

	/**
	 * Merges any list the server returned, then reports Failure.
	 */
	private void handleWatchItemFailure(Message message) {
		Log.d(this, ".handleWatchItemFailure(...)");
		WatchItemData data = (WatchItemData) message.obj;
		// The list is non-null only when the server answered.
		if (data.outItems != null) {
			synchronize(null, data.outItems, null, null, null, false);
		}
		if (data.inListener != null) {
			// The server's message is not passed on.
			data.inListener.onWatchItemFailure(null, ModificationResult.Failure);
		}
	}

	/**
	 * Loads suggested channel groups from the server; the pulse keeps running.
	 */
	public void loadPreselection(PreselectionListener listener) {
		PreselectionData data = new PreselectionData();
		data.inListener = listener;
		Message.obtain(aBackgroundHandler, MSG_PRESELECTION, data).sendToTarget();
	}

	/**
	 * Fetches the groups and keeps only main channels in them.
	 */
	private void handleLoadPreselection(Message message) {
		PreselectionData data = (PreselectionData) message.obj;

		// load from http server
		HttpClient client = HttpClient.acquire(aContext);
		// The client is released in finally on every path.
		try {
			SessionTaskUserSettings task = new SessionTaskUserSettings();
			// Uses the settings task, so the response is read as channel groups.
			HttpClient.execute(aContext, aUrlPreselection, null, task, client, 10);
			// Failures are only posted when a listener exists, so the failure handler always has
			// one.
			if (task.getState().isFailure()) {
				if (data.inListener != null) {
					data.outMessage = "Ein Fehler beim Laden der Vorauswahl ist aufgetreten.";
					Message.obtain(aForegroundHandler, MSG_PRESELECTION_FAILURE, data).sendToTarget();
				}
				return;
			}

			ChannelGroup[] channelGroups = task.getChannelGroups();
			// A response without groups counts as an empty preselection.
			if (channelGroups == null) {
				if (data.inListener != null) {
					data.outMessage = "Vorauswahl ist leer.";
					Message.obtain(aForegroundHandler, MSG_PRESELECTION_FAILURE, data).sendToTarget();
				}
				return;
			}

			// retain main channels only
			short[] mainChannels = ChannelGroup.ALL_MAIN.getChannels();
			// Drops channels that are not main channels. Example: a group with three channels, one
			// of them not a main channel, keeps two.
			for (ChannelGroup channelGroup : channelGroups) {
				channelGroup.retain(mainChannels);
			}
			// The trimmed groups go to the main thread.
			data.outChannelGroups = channelGroups;

			Message.obtain(aForegroundHandler, MSG_PRESELECTION_SUCCESS, data).sendToTarget();
		} finally {
			HttpClient.release();
		}
	}

	/**
	 * Puts the groups into the edit copies only; nothing is saved until save is called.
	 */
	private void handleLoadPreselectionSuccess(Message message) {
		PreselectionData data = (PreselectionData) message.obj;
		ChannelGroup[] channelGroups = data.outChannelGroups;

		// notify session
		aSession.updateEditUserChannelGroups(channelGroups);

		// The listener may be null here, since success is posted without checking for one.
		if (data.inListener != null) {
			data.inListener.onPreselectionSuccess("Vorauswahl wurde geladen");
		}
	}

	/**
	 * The listener is non-null: failures are only posted when one exists.
	 */
	private void handleLoadPreselectionFailure(Message message) {
		PreselectionData data = (PreselectionData) message.obj;
		// outMessage holds one of the two failure texts set in the background handler.
		data.inListener.onPreselectionFailure(data.outMessage);
	}

	/**
	 * Refuses coupons synchronously while app data has them turned off; otherwise queues the
	 * check.
	 */
	public void redeemCoupon(String coupon, RedeemCouponListener listener) {
		// The flag comes from the app data merged by synchronize.
		if (!aSession.aCouponSupportEnabled) {
			if (listener != null) {
				listener.onRedeemCouponFailure("Coupons sind im Moment nicht aktiviert.");
			}
			return;
		}
		RedeemCouponData data = new RedeemCouponData();
		data.inListener = listener;
		data.inCoupon = coupon;
		// The coupon code is sent as the "cnr" query parameter.
		Message.obtain(aBackgroundHandler, MSG_REDEEM_COUPON, data).sendToTarget();
	}

	/**
	 * Asks the server how many ad-free days the coupon grants.
	 */
	private void handleRedeemCoupon(Message message) {
		RedeemCouponData data = (RedeemCouponData) message.obj;

		// load from http server
		HttpClient client = HttpClient.acquire(aContext);
		try {
			SessionTaskCoupon task = new SessionTaskCoupon();
			// The coupon goes into the query string, not into a "data" form field.
			HttpClient.execute(aContext, Uri
					.parse(aUrlRedeemCoupon)
					.buildUpon()
					.appendQueryParameter("cnr", data.inCoupon)
					.toString(), null, task, client, 10);
			// A success with zero or fewer days is treated as a failure.
			if (task.getState().isFailure() || (task.getDays() <= 0)) {
				if (data.inListener != null) {
					data.outMessage = Helper.selectNotEmpty(task.getMessage(),
							"Es ist ein Fehler bei der Überprüfung aufgetreten");
					Message.obtain(aForegroundHandler, MSG_REDEEM_COUPON_FAILURE, data).sendToTarget();
				}
				return;
			}
			// The day count is used on the main thread to compute the expiry.
			data.outDays = task.getDays();
			Message.obtain(aForegroundHandler, MSG_REDEEM_COUPON_SUCCESS, data).sendToTarget();
		} finally {
			HttpClient.release();
		}
	}

	/**
	 * Computes the new expiry from the server time and keeps it only if it is later than the
	 * current one.
	 */
	private void handleRedeemCouponSuccess(Message message) {
		RedeemCouponData data = (RedeemCouponData) message.obj;

		// calculate timeout
		Calendar calendar = BroadcastFactoryNG.getRemoteCalendar();
		// Server time is used, so a wrong device clock does not change the expiry.
		calendar.setTimeInMillis(HttpClient.getServerTime());
		// Adds calendar days in the remote calendar's zone. Example: 30 days gives the server time
		// plus 30 days.
		calendar.add(Calendar.DAY_OF_YEAR, data.outDays);
		// The computed expiry in milliseconds.
		long value = calendar.getTimeInMillis();
		// A shorter coupon never cuts an existing longer period. Example: current expiry 20 days
		// ahead, new coupon 10 days keeps the 20.
		if (aSession.aCouponValidTimeout < value) {
			// store in preferences
			aContext
					.getSharedPreferences("session", Context.MODE_PRIVATE)
					.edit()
					.putLong("couponTimeout", value)
					.apply();

			// update value in this context
			aSession.aCouponValidTimeout = value;
			// Uses "Tag" for exactly one day and "Tage" otherwise.
			data.outMessage = "tele ist nun für " + data.outDays
					+ (data.outDays == 1 ? " Tag werbefrei." : " Tage werbefrei.");
		} else {
			// The stored expiry stays and the coupon is still reported as a success.
			data.outMessage = "Das alte Coupon ist noch länger gültig.";
		}
		if (data.inListener != null) {
			data.inListener.onRedeemCouponSuccess(data.outMessage);
		}
	}

	/**
	 * The listener is non-null: failures are only posted when one exists.
	 */
	private void handleRedeemCouponFailure(Message message) {
		RedeemCouponData data = (RedeemCouponData) message.obj;
		// outMessage holds the server message or the default error text.
		data.inListener.onRedeemCouponFailure(data.outMessage);
	}

	/**
	 * Queues a subscriber-number check; the result arrives on the main thread.
	 */
	public void subscriberCheck(String subscriber, SubscriberCheckListener listener) {
		SubscriberCheckData data = new SubscriberCheckData();
		data.inListener = listener;
		data.inSubscriber = subscriber;
		Message.obtain(aBackgroundHandler, MSG_SUBSCRIBER_CHECK, data).sendToTarget();
	}

	/**
	 * Sends the subscriber number and reports whether the server accepts it.
	 */
	private void handleSubscriberCheck(Message message) {
		SubscriberCheckData data = (SubscriberCheckData) message.obj;

		// check at http server
		HttpClient client = HttpClient.acquire(aContext);
		try {
			SessionTaskState task = new SessionTaskState();
			// The number goes out as the "snr" query parameter.
			HttpClient.execute(aContext, Uri
					.parse(aUrlSubscription)
					.buildUpon()
					.appendQueryParameter("snr", data.inSubscriber)
					.toString(), null, task, client, 10);
			// A transport failure gets the server message or the default text.
			if (task.getState().isFailure()) {
				if (data.inListener != null) {
					data.outMessage = Helper.selectNotEmpty(task.getMessage(),
							"Es ist ein Fehler bei der Überprüfung aufgetreten");
					Message.obtain(aForegroundHandler, MSG_SUBSCRIBER_CHECK_FAILURE, data).sendToTarget();
				}
				return;
			}
			if (data.inListener != null) {
				// A request that went through can still be refused; isOkay decides between success
				// and failure.
				data.outOk = task.isOkay();
				if (data.outOk) {
					data.outMessage = task.getMessage();
					Message.obtain(aForegroundHandler, MSG_SUBSCRIBER_CHECK_SUCCESS, data).sendToTarget();
				} else {
					data.outMessage = Helper.selectNotEmpty(task.getMessage(),
							"Es ist ein Fehler bei der Überprüfung aufgetreten");
					Message.obtain(aForegroundHandler, MSG_SUBSCRIBER_CHECK_FAILURE, data).sendToTarget();
				}
			}
		} finally {
			HttpClient.release();
		}
	}

	private void handleSubscriberCheckSuccess(Message message) {
		SubscriberCheckData data = (SubscriberCheckData) message.obj;
		if (data.inListener != null) {
			data.inListener.onSubscriberCheckSuccess(data.outMessage);
		}
	}

	private void handleSubscriberCheckFailure(Message message) {
		SubscriberCheckData data = (SubscriberCheckData) message.obj;
		if (data.inListener != null) {
			data.inListener.onSubscriberCheckFailure(data.outMessage);
		}
	}

	/**
	 * Queues the confirmation of a subscription with its order id and token.
	 */
	public void subscriberConfirm(String subscriber, String orderId, String token,
			SubscriberConfirmListener listener) {
		SubscriberConfirmData data = new SubscriberConfirmData();
		data.inListener = listener;
		data.inSubscriber = subscriber;
		data.inOrderId = orderId;
		data.inToken = token;
		Message.obtain(aBackgroundHandler, MSG_SUBSCRIBER_CONFIRM, data).sendToTarget();
	}

	/**
	 * Same flow as the check, with two more query parameters.
	 */
	private void handleSubscriberConfirm(Message message) {
		SubscriberConfirmData data = (SubscriberConfirmData) message.obj;

		// confirm at http server
		HttpClient client = HttpClient.acquire(aContext);
		try {
			SessionTaskState task = new SessionTaskState();
			// Number, order id and token are all sent in the query string.
			HttpClient.execute(aContext, Uri
					.parse(aUrlSubscription)
					.buildUpon()
					.appendQueryParameter("snr", data.inSubscriber)
					.appendQueryParameter("orderId", data.inOrderId)
					.appendQueryParameter("token", data.inToken)
					.toString(), null, task, client, 10);
			// A refusal and a transport failure both end in the failure callback.
			if (task.getState().isFailure()) {
				if (data.inListener != null) {
					data.outMessage = Helper.selectNotEmpty(task.getMessage(),
							"Es ist ein Fehler bei der Überprüfung aufgetreten");
					Message.obtain(aForegroundHandler, MSG_SUBSCRIBER_CONFIRM_FAILURE, data).sendToTarget();
				}
				return;
			}
			if (data.inListener != null) {
				data.outOk = task.isOkay();
				if (data.outOk) {
					data.outMessage = task.getMessage();
					Message.obtain(aForegroundHandler, MSG_SUBSCRIBER_CONFIRM_SUCCESS, data).sendToTarget();
				} else {
					data.outMessage = Helper.selectNotEmpty(task.getMessage(),
							"Es ist ein Fehler bei der Überprüfung aufgetreten");
					Message.obtain(aForegroundHandler, MSG_SUBSCRIBER_CONFIRM_FAILURE, data).sendToTarget();
				}
			}
		} finally {
			HttpClient.release();
		}
	}

	private void handleSubscriberConfirmSuccess(Message message) {
		SubscriberConfirmData data = (SubscriberConfirmData) message.obj;
		if (data.inListener != null) {
			data.inListener.onSubscriberConfirmSuccess(data.outMessage);
		}
	}

	private void handleSubscriberConfirmFailure(Message message) {
		SubscriberConfirmData data = (SubscriberConfirmData) message.obj;
		if (data.inListener != null) {
			data.inListener.onSubscriberConfirmFailure(data.outMessage);
		}
	}

	/**
	 * Callbacks for subscriberCheck; they run only when a listener was given.
	 */
	public static interface SubscriberCheckListener {

		void onSubscriberCheckSuccess(String message);

		void onSubscriberCheckFailure(String message);

	}

	/**
	 * Carries the subscriber number in and the verdict out.
	 */
	private static class SubscriberCheckData {

		SubscriberCheckListener inListener;

		String inSubscriber;

		String outMessage;

		/**
		 * True when the server accepted the number.
		 */
		boolean outOk;

	}

	/**
	 * Callbacks for subscriberConfirm; they run only when a listener was given.
	 */
	public static interface SubscriberConfirmListener {

		void onSubscriberConfirmSuccess(String message);

		void onSubscriberConfirmFailure(String message);

	}

	/**
	 * Carries the subscription confirmation parameters.
	 */
	private static class SubscriberConfirmData {

		SubscriberConfirmListener inListener;

		String inSubscriber;

		String inOrderId;

		String inToken;

		String outMessage;

		boolean outOk;

	}


	/**
	 * Three outcomes: loaded answers, a failure, or no login; the no-login callback runs
	 * synchronously inside loadUserQuizData.
	 */
	public interface UserQuizLoadListener
	{

		public void onUserQuizLoadSuccess(String inMessage);

		public void onUserQuizLoadFailure(String inMessage);

		/**
		 * Called without a background request when the session has no login.
		 */
		public void onUserQuizLoadMissingLogin(String inMessage);
	}

	/**
	 * Quiz id in; answers and disclaimer state out.
	 */
	private static class UserQuizLoadData
	{

		public int inQuizId;
		public UserQuizLoadListener inListener;

		public String outMessage;
		/**
		 * Answers keyed by question id, the value being the chosen answer id.
		 */
		public SparseIntArray outAnswers;
		/**
		 * Whether the user had accepted the quiz disclaimer.
		 */
		public boolean outDisclaimer;
	}


	/**
	 * Synchronizes the app data of the session with the given data. Existing channels, genres and main channel groups
	 * are updated with the given ones and registered observers are notified about changes.
	 *
	 * @param aGenres
	 *            The list of genres.
	 * @param aGenreBasePath
	 *            The path from where to load genre images.
	 * @param aChannels
	 *            The list of channels.
	 * @param aChannelBasePath
	 *            The path from where to load channels images.
	 * @param aMainChannelGroups
	 *            The list of main channel groups.
	 * @param aAdsInterstitial
	 *            The current version of ads for the interstitial.
	 * @param aAdsProgram
	 *            The current version of ads for the program screen.
	 * @param aAdsSearch
	 *            The current version of ads for the search screen.
	 * @param aAdsTVPlaner
	 *            The current version of ads for the tv planer.
	 * @param aAdsTVTopics
	 *            The current version of ads for the tv topics.
	 * @param aAdsDetails
	 *            The current version of ads for the detail screen.
	 * @param aAdsHighlights
	 *            The current version of ads for the highlights.
	 * @param aAdsCalendar
	 *            The current version of ads for the calendar.
	 * @param aAdvertisingId
	 *            The advertising id.
	 * @param aChannelsPerRequest
	 *            The number of channels that can be requested per request from the advanced search.
	 * @param aWatchItemLimit
	 *            The limit of watch items of a user.
	 * @param aCouponSupportEnabled
	 *            {@code true} if coupons are supported; {@code false} otherwise.
	 * @param aPastCalendarDays
	 *            The number of days that are previously presented on the calendar.
	 * @param aDataRequestUrl
	 *            The URL for data requests.
	 * @param aDataRequestQS
	 *            The query string for data requests, or {@code null} to use the default one.
	 * @param aRatingPopupEnabled
	 *            {@code true} if the rating popup is enabled; {@code false} otherwise.
	 */
	private void synchronize(final String aGenreBasePath, final Genre[] aGenres, final String aChannelBasePath, final Channel[] aChannels, final ChannelGroup[] aMainChannelGroups, final SASInterstitialAd aAdsInterstitial, final ListingAdsNG aAdsProgram, final ListingAdsNG aAdsSearch, final ListingAdsNG aAdsTVPlaner, final ListingAdsNG aAdsTVTopics, final ListingAdsNG aAdsDetails, final ListingAdsNG aAdsHighlights, final ListingAdsNG aAdsCalendar, final String aAdvertisingId, final int aChannelsPerRequest, final int aWatchItemLimit, final boolean aCouponSupportEnabled, final int aPastCalendarDays, final String aDataRequestUrl, final String aDataRequestQS, final boolean aRatingPopupEnabled)
	{
		// Replaces the session's app data with the given arrays while keeping existing item
		// objects, so references held elsewhere stay valid. Observables are notified only for
		// parts that changed.
		if (DebugFlags.APP_START_TIMER)
		{
			Log.d("APP_START_TIMER", "synchronizeAppData: " + System.currentTimeMillis());
		}

		synchronized (aSession)
		{
			// update channels
			AbstractItemUpdate xUpdateChannels = SAME;
			// Each tracker stays SAME until a count difference, a new item or an item update marks
			// it UPDATE.
			AbstractItemUpdate xUpdateGenres = SAME;

			// update main channel groups
			AbstractItemUpdate xUpdateChannelGroups = SAME;
			// One entry per incoming main group; it stays null when no groups were given, which
			// skips the per-group notifications.
			AbstractItemUpdate[] xUpdateChannelGroup = null;


			// update items - loaded channels
			if (aChannels != null)
			{
				// update number of channels
				xUpdateChannels = aChannels.length != aSession.aChannels.length ? UPDATE : xUpdateChannels;

				// update items
				for (int i = 0; i < aChannels.length; ++i)
				{
					// Looks up the already known channel with the same id.
					final Channel xChannel = Channel.findItem(aChannels[i].getId(), aSession.aChannels);

					// Known channels keep their identity and take over the new values.
					if (xChannel != null)
					{
						// A single changed channel marks the whole list as updated.
						xUpdateChannels = xChannel.update(aChannels[i]) == UPDATE ? UPDATE : xUpdateChannels;
						// The old object is put in the new array, so the session keeps one
						// instance per id.
						aChannels[i] = xChannel;
					}
					else
					{
						// A channel that was not known before always counts as a change.
						xUpdateChannels = UPDATE;
					}
				}

				// Replaced only when channels were given; a null array keeps the current list.
				aSession.aChannels = aChannels;
				aSession.aChannelBasePath = aChannelBasePath;
			}

			if (aGenres != null)
			{
				// Genres are merged with the same rules as channels.
				xUpdateGenres = aGenres.length != aSession.aGenres.length ? UPDATE : xUpdateGenres;

				for (int i = 0; i < aGenres.length; ++i)
				{
					// Looks up the already known genre with the same id.
					final Genre xGenre = Genre.findItem(aGenres[i].getId(), aSession.aGenres);

					if (xGenre != null)
					{
						xUpdateGenres = xGenre.update(aGenres[i]) == UPDATE ? UPDATE : xUpdateGenres;
						// The existing genre object is reused in the new array.
						aGenres[i] = xGenre;
					}
					else
					{
						xUpdateGenres = UPDATE;
					}
				}

				// A null genre array keeps the current list and base path.
				aSession.aGenres = aGenres;
				aSession.aGenreBasePath = aGenreBasePath;
			}

			// update items - main channel groups
			if (aMainChannelGroups != null)
			{
				// update number of main channel groups
				xUpdateChannelGroups = aMainChannelGroups.length != aSession.aMainChannelGroups.length ? UPDATE : xUpdateChannelGroups;
				// Remembers per group whether its channels changed, so only those groups'
				// observers are notified.
				xUpdateChannelGroup = new AbstractItemUpdate[aMainChannelGroups.length];

				// update items
				for (int i = 0; i < aMainChannelGroups.length; ++i)
				{
					// Runs after the channels were merged above, so groups are trimmed against the
					// new channel list.
					aMainChannelGroups[i].retain(aSession.aChannels);

					// Groups are matched by id against the current main groups.
					final ChannelGroup xChannelGroup = ChannelGroup.findItem(aMainChannelGroups[i].getId(), aSession.aMainChannelGroups);

					if (xChannelGroup != null)
					{
						// The per-group outcome is kept for the notifications below.
						xUpdateChannelGroup[i] = xChannelGroup.update(aMainChannelGroups[i]);
						xUpdateChannelGroups = xUpdateChannelGroup[i] == UPDATE ? UPDATE : xUpdateChannelGroups;
						aMainChannelGroups[i] = xChannelGroup;
					}
					else
					{
						// A new group has no observers yet, so it is SAME for itself but marks the
						// list as changed.
						xUpdateChannelGroup[i] = SAME;
						xUpdateChannelGroups = UPDATE;
					}
				}

				// The merged groups become the session's main groups.
				aSession.aMainChannelGroups = aMainChannelGroups;

				// An empty list gets the shared empty set instead of a user group and ALL_MAIN.
				if (aMainChannelGroups.length == 0)
				{
					// Any user group is dropped here; the user-settings synchronize adds one back
					// when needed.
					aSession.aMainAllChannelGroups = ChannelGroup.EMPTY_ALL_MAIN;
				}
				else
				{
					// Layout: index 0 a new user group, index 1 ALL_MAIN, then the main groups.
					// Example: three main groups give five entries.
					final ChannelGroup[] xChannelGroups = new ChannelGroup[aMainChannelGroups.length + 2];
					// The user group is new and empty, so loadLocalData or the user-settings merge
					// must fill it again.
					xChannelGroups[0] = ChannelGroup.createUserChannelGroup();
					xChannelGroups[1] = ChannelGroup.ALL_MAIN;
					System.arraycopy(aMainChannelGroups, 0, xChannelGroups, 2, aMainChannelGroups.length);
					// The new array replaces the old one in a single assignment.
					aSession.aMainAllChannelGroups = xChannelGroups;
				}
			}

			// Only a positive, different value replaces the current limit.
			if (aChannelsPerRequest != aSession.aChannelsPerRequest && aChannelsPerRequest > 0)
			{
				aSession.aChannelsPerRequest = aChannelsPerRequest;
			}

			// Zero or negative watch-item limits from the server are ignored.
			if (aWatchItemLimit != aSession.aWatchItemLimit && aWatchItemLimit > 0)
			{
				aSession.aWatchItemLimit = aWatchItemLimit;
			}

			// notify registered observers
			if (xUpdateChannels == UPDATE)
			{
				// The channel observers are notified once, after all channels were merged.
				aSession.aChannelsObservable.notifyChanged();
			}

			if (xUpdateGenres == UPDATE)
			{
				aSession.aGenresObservable.notifyChanged();
			}

			if (xUpdateChannelGroup != null)
			{
				// Index i lines up with aSession.aMainChannelGroups, which holds the merged groups
				// in the same order.
				for (int i = 0; i < xUpdateChannelGroup.length; ++i)
				{
					if (xUpdateChannelGroup[i] == UPDATE)
					{
						// Observers per group are kept by group id; groups nobody observes have no
						// entry.
						final DataSetObservable xChannelsObservable = aSession.aMainChannelGroupChannelObservables.get(aSession.aMainChannelGroups[i].getId());

						if (xChannelsObservable != null)
						{
							xChannelsObservable.notifyChanged();
						}
					}
				}

				// clean up removed channel groups from channel observables
				for (int i = 0, count = aSession.aMainChannelGroupChannelObservables.size(); i < count; ++i)
				{
					// Walks the observer table to drop entries of groups that no longer exist.
					final short xId = aSession.aMainChannelGroupChannelObservables.keyAt(i);
					// A negative position means the group is gone from the new list.
					final int xPosition = ChannelGroup.findItemPosition(xId, aSession.aMainChannelGroups);

					if (xPosition < 0)
					{
						// was not found
						aSession.aMainChannelGroupChannelObservables.valueAt(i).notifyInvalidated();
						// Invalidated before removal, so observers learn their group is gone.
						aSession.aMainChannelGroupChannelObservables.removeAt(i);

						// count and i step back so the entry that moved into slot i is checked.
						// Example: keys 1,2,3 with 2 gone: after removing index 1, key 3 is
						// checked at index 1.
						count -= 1;
						i -= 1;
					}
				}
			}

			// The group list also changes when only channels changed, since groups show channels.
			if (xUpdateChannelGroups == UPDATE || xUpdateChannels == UPDATE)
			{
				aSession.aMainChannelGroupsObservable.notifyChanged();
			}


			// set advertising id
			aSession.aAdvertisingId = aAdvertisingId;

			// set ads interstitial
			if (aSession.aAdsInterstitial == null || !aSession.aAdsInterstitial.equals(aAdsInterstitial))
			{
				// An equal ad object is kept, so its state survives; a different or null one
				// replaces it.
				aSession.aAdsInterstitial = aAdsInterstitial;
			}

			if (aSession.aAdsInterstitial != null)
			{
				// The advertising id is set on whatever object is current, even when the id is
				// null, as it is when loading cached data.
				aSession.aAdsInterstitial.setAdvertisingId(aAdvertisingId);
			}

			// set ads program

			if (aSession.aAdsProgram == null || !aSession.aAdsProgram.equals(aAdsProgram))
			{
				// Same keep-or-replace rule for each ad placement below.
				aSession.aAdsProgram = aAdsProgram;
			}

			if (aSession.aAdsProgram != null)
			{
				aSession.aAdsProgram.setAdvertisingId(aAdvertisingId);
			}

			// set ads search
			if (aSession.aAdsSearch == null || !aSession.aAdsSearch.equals(aAdsSearch))
			{
				aSession.aAdsSearch = aAdsSearch;
			}

			if (aSession.aAdsSearch != null)
			{
				aSession.aAdsSearch.setAdvertisingId(aAdvertisingId);
			}

			// set ads tv planer
			if (aSession.aAdsTVPlaner == null || !aSession.aAdsTVPlaner.equals(aAdsTVPlaner))
			{
				aSession.aAdsTVPlaner = aAdsTVPlaner;
			}

			if (aSession.aAdsTVPlaner != null)
			{
				aSession.aAdsTVPlaner.setAdvertisingId(aAdvertisingId);
			}

			// set ads tv topics
			if (aSession.aAdsTVTopics == null || !aSession.aAdsTVTopics.equals(aAdsTVTopics))
			{
				aSession.aAdsTVTopics = aAdsTVTopics;
			}

			if (aSession.aAdsTVTopics != null)
			{
				aSession.aAdsTVTopics.setAdvertisingId(aAdvertisingId);
			}

			// set ads details
			if (aSession.aAdsDetails == null || !aSession.aAdsDetails.equals(aAdsDetails))
			{
				aSession.aAdsDetails = aAdsDetails;
			}

			if (aSession.aAdsDetails != null)
			{
				aSession.aAdsDetails.setAdvertisingId(aAdvertisingId);
			}

			// set ads highlights
			if (aSession.aAdsHighlights == null || !aSession.aAdsHighlights.equals(aAdsHighlights))
			{
				aSession.aAdsHighlights = aAdsHighlights;
			}

			if (aSession.aAdsHighlights != null)
			{
				aSession.aAdsHighlights.setAdvertisingId(aAdvertisingId);
			}

			// set ads calendar
			if (aSession.aAdsCalendar == null || !aSession.aAdsCalendar.equals(aAdsCalendar))
			{
				// Calendar ads follow the same rule as the other placements.
				aSession.aAdsCalendar = aAdsCalendar;

			}

			if (aSession.aAdsCalendar != null)
			{
				aSession.aAdsCalendar.setAdvertisingId(aAdvertisingId);
			}

			// set coupon status
			aSession.aCouponSupportEnabled = aCouponSupportEnabled;

			// set past calendar days
			aSession.aPastCalendarDays = aPastCalendarDays;

			// store data request URL
			aSession.aDataRequestUrl = aDataRequestUrl;

			// store data request query
			String zDataRequest = aDataRequestQS != null ? aDataRequestQS : Helper.selectNotEmpty(aContext.getString(R.string.user_agent_qs_epgdata));

			// Adds a displayDensity parameter unless the query string already has one, as its
			// first parameter or after an "&".
			if (zDataRequest != null && !zDataRequest.startsWith("displayDensity=") && !zDataRequest.contains("&displayDensity="))
			{
				// Makes sure the new parameter is joined with "&".
				if (!zDataRequest.endsWith("&"))
				{
					zDataRequest += '&';
				}

				final DisplayMetrics zDisplayMetrics = aContext.getResources().getDisplayMetrics();

				// Only two buckets are sent. Example: 160 dpi gives displayDensity=199, 320 dpi
				// gives 200.
				if (zDisplayMetrics.densityDpi < 200)
				{
					zDataRequest += "displayDensity=199";
				}
				else
				{
					zDataRequest += "displayDensity=200";
				}
			}

			// Stored as completed; null when neither the server nor the resources provided a query
			// string.
			aSession.aDataRequestUrlQS = zDataRequest;

			// set rating popup status
			aSession.aRatingPopupEnabled = aRatingPopupEnabled;
		}
	}

	/**
	 * Synchronizes the user settings of the session with the given data and notifies registered observers about
	 * changes.
	 *
	 * @param aMainAllChannelGroups
	 *            The list of channel groups; the first one is the user channel group.
	 * @param aUserWatchItems
	 *            The list of watch items of the user.
	 * @param aUserProfile
	 *            The user profile.
	 * @param aOnDemandWatchList
	 *            The on demand watch list of the user.
	 * @param aCinemaPlaces
	 *            The cinema watch list of the user.
	 * @param aAlarmEnabled
	 *            {@code true} to enable the alarm if there are watch items; {@code false} otherwise.
	 */
	private void synchronize(final ChannelGroup[] aMainAllChannelGroups, final WatchItemNG[] aUserWatchItems, final UserProfile aUserProfile, final ArrayList<Long> aOnDemandWatchList, final ArrayList<Long> aCinemaPlaces, final boolean aAlarmEnabled)
	{
		// Merges user settings into the session: the user channel group, watch items, profile and
		// both watch lists. Null arguments leave the matching part unchanged, which is how
		// watch-list results update a single part.
		if (DebugFlags.APP_START_TIMER)
		{
			Log.d("APP_START_TIMER", "synchronizeUserSettings: " + System.currentTimeMillis());
		}


		// update channel groups
		AbstractItemUpdate xUpdateChannelGroups = SAME;

		// update watch items
		AbstractItemUpdate xUpdateWatchItems = SAME;

		// update items - ONLY user channel groups
		if (aMainAllChannelGroups != null && aMainAllChannelGroups.length > 0)
		{
			// Index 0 of the incoming array is taken as the user group.
			final ChannelGroup xUserChannelGroup = aMainAllChannelGroups[0];
			// The current user group, if the session has one.
			final ChannelGroup xCurrentUserChannelGroup = ChannelGroup.findItem(ChannelGroup.USER_CHANNELGROUP_ID, aSession.aMainAllChannelGroups);

			// remove channels that are not in our channel list anymore
			if (xUserChannelGroup != null && xUserChannelGroup.getChannels() != null && xUserChannelGroup.getChannels().length > 0)
			{
				// Drops channels that are no longer in the channel list before comparing.
				xUserChannelGroup.retain(aSession.aChannels);
			}

			// Without a user group, for example after an empty main-group list, one is put in
			// front.
			if (xCurrentUserChannelGroup == null)
			{
				// The session array grows by one so the user group can be prepended.
				final ChannelGroup xUpdatedAllChannelGroups[] = new ChannelGroup[aSession.aMainAllChannelGroups.length + 1];
				// A fresh user group that the update below fills.
				final ChannelGroup xUserChannelGroupUserOwned = ChannelGroup.createUserChannelGroup();
				xUpdatedAllChannelGroups[0] = xUserChannelGroupUserOwned;
				System.arraycopy(aSession.aMainAllChannelGroups, 0, xUpdatedAllChannelGroups, 1, aSession.aMainAllChannelGroups.length);
				aSession.aMainAllChannelGroups = xUpdatedAllChannelGroups;

				xUpdateChannelGroups = UPDATE;
			}

			if (xUserChannelGroup != null)
			{
				// Finds the session group whose id matches the incoming group and updates it in
				// place.
				for (final ChannelGroup xChannelGroup : aSession.aMainAllChannelGroups)
				{
					if (xChannelGroup.getId() == xUserChannelGroup.getId())
					{
						// Only a real difference marks the groups as updated.
						xUpdateChannelGroups = xChannelGroup.update(xUserChannelGroup) == UPDATE ? UPDATE : xUpdateChannelGroups;

						break;
					}
				}
			}
		}

		if (aUserWatchItems != null)
		{
			// Watch items are replaced as a whole; the manager reports whether anything changed.
			xUpdateWatchItems = WatchItemManager.updateWatchItems(aSession, aUserWatchItems, true);
		}

		if (aUserProfile != null)
		{
			// An existing profile is updated in place, so its holders see the change.
			if (aSession.aUserProfile != null)
			{
				// Keeps the profile object's identity.
				aSession.aUserProfile.update(aUserProfile);
			}
			else
			{
				aSession.aUserProfile = aUserProfile;
			}

			// Drops the profile edit copy so the next edit starts from the merged profile.
			aSession.aEditUserProfile = null;
		}

		if (aOnDemandWatchList != null)
		{
			// The list replaces the on-demand watch list.
			OnDemandOverseer.setOnDemandWatchList(aOnDemandWatchList);
		}

		if (aCinemaPlaces != null)
		{
			CinemaOverseer.setWatchList(aCinemaPlaces);
		}

		// notify registered observers
		if (xUpdateChannelGroups == UPDATE)
		{
			// Drops the group edit copies so editors reload from the merged groups.
			aSession.aEditUserChannelGroupsSnapshot = null;
			aSession.aEditUserChannelGroups = null;
			aSession.aEditUserChannelGroupsObservable.notifyChanged();
			aSession.aMainChannelGroupsObservable.notifyChanged();
		}

		if (xUpdateWatchItems == UPDATE)
		{
			// Refreshes derived watch-item state only when the list changed.
			WatchItemManager.refreshWatchItems(aSession.aContext, aSession);

			// ensure that the alarm was created
			if (aAlarmEnabled)
			{
				// The alarm is only switched on, never off, and only when there are watch items.
				if (WatchItemManager.getWatchItemCount() > 0)
				{
					WatchItemManager.setAlarmEnabled(aContext, true);
				}
			}

			aSession.aUserWatchItemsObservable.notifyChanged();
		}
	}

	/**
	 * Puts the key/value pairs into one JSON object sent as the single form field "data". Example:
	 * ("id", "-1") is posted as data={"id":"-1"}.
	 */
	private static Map<String, String> toDataMap(String... keysAndValues)
	{
		// Keys and values alternate in the arguments.
		final JSONObject data = new JSONObject(Helper.toMap(keysAndValues));

		// Serialized here so every request shares the same envelope.
		return Helper.toMap("data", data.toString());
	}

	/**
	 * Removes the stored session cookie and empties the default cookie store; credentials and the
	 * autologin flag stay.
	 */
	private void clearSession()
	{
		final SharedPreferences xPreferences = aContext.getSharedPreferences("session", Context.MODE_PRIVATE);

		// The name and value are removed together, which makes hasSession false.
		if (xPreferences.contains("sessionName"))
		{
			xPreferences.edit()
				.remove("sessionName")
				.remove("sessionValue")
				.apply();
		}

		// Every cookie in the default store is removed, not only the session cookie.
		HttpClient.getDefaultCookieManager().getCookieStore().removeAll();
	}

	/**
	 * Returns whether a session is stored.
	 */
	public boolean hasSession()
	{
		// check session at all
		final SharedPreferences xPreferences = aContext.getSharedPreferences("session", Context.MODE_PRIVATE);

		// Both keys must exist and hold non-empty strings.
		if (xPreferences.contains("sessionName") && xPreferences.contains("sessionValue"))
		{
			try
			{
				final String xSessionName = xPreferences.getString("sessionName", null);
				final String xSessionValue = xPreferences.getString("sessionValue", null);

				// An empty name or value counts as no session.
				return !TextUtils.isEmpty(xSessionName) && !TextUtils.isEmpty(xSessionValue);
			}
			catch (final ClassCastException x)
			{
				// A value stored under another type is logged and treated as no session.
				Log.e(this, ".hasSession(...)", x);
			}
		}

		return false;
	}

	/**
	 * Indicates whether auto login is enabled.
	 *
	 * @return the value
	 */
	public boolean isAutoLogin()
	{
		// Needs stored credentials as well as the flag; a missing flag counts as false.
		return hasLogin() && aContext.getSharedPreferences("session", Context.MODE_PRIVATE).getBoolean("autologin", false);
	}

	/**
	 * Checks if credentials are set.
	 */
	public boolean hasLogin()
	{
		// check user credentials
		final SharedPreferences xPreferences = aContext.getSharedPreferences("session", Context.MODE_PRIVATE);

		// Needs both username and password stored.
		if (xPreferences.contains("username") && xPreferences.contains("password"))
		{
			try
			{
				final String xUsername = xPreferences.getString("username", null);
				final String xPassword = xPreferences.getString("password", null);

				// An empty username or password counts as no login.
				return !TextUtils.isEmpty(xUsername) && !TextUtils.isEmpty(xPassword);
			}
			catch (final ClassCastException x)
			{
				Log.d(this, ".hasLogin(...)", x);
			}
		}

		return false;
	}

	/**
	 * Checks if session should be updated.
	 */
	public boolean isSessionRefreshRequired()
	{
		// Without a stored session no refresh is needed.
		if (hasSession())
		{
			// Example: timeout at 1,000,000 ms and now 950,000 ms gives 940,000 < 950,000, so a
			// refresh is due.
			final long xReferenceTime = aSessionTimeout - DateUtils.MINUTE_IN_MILLIS; // refresh if expiring in less than 1 minute

			// Compared on the elapsedRealtime clock, so device clock changes do not matter.
			return xReferenceTime < SystemClock.elapsedRealtime();
		}

		return false;
	}

	/**
	 * Determines whether the app downloaded the default app settings.
	 *
	 * @return {@code true} is the session has not been synchronized with the online data yet; {@code false} otherwise.
	 */
	public boolean isAppDataRefreshRequired()
	{
		// Stays true until an online app start has been merged.
		return !aSession.isOnlineAppData();
	}

	/**
	 * Refresh the session timer.
	 */
	private void refreshSessionTime()
	{
		// Example: with the default duration of 45 minutes, the session expires 2,700,000 ms from
		// now.
		aSessionTimeout = SystemClock.elapsedRealtime() + aSessionDuration;
	}

	/**
	 * Returns the latest provided username.
	 */
	CharSequence getUsername()
	{
		// May be null when no login was stored.
		return aContext.getSharedPreferences("session", Context.MODE_PRIVATE).getString("username", null);
	}

	/**
	 * Returns the latest provided password.
	 */
	CharSequence getPassword()
	{
		// The password stored at login or after a saved profile change.
		return aContext.getSharedPreferences("session", Context.MODE_PRIVATE).getString("password", null);
	}


	/**
	 * Exposes the background looper so callers can run work in the same serial queue as the
	 * session requests.
	 */
	public Looper getLooper()
	{
		// Requests posted to this looper run strictly one after another.
		return aBackgroundHandler.getLooper();
	}

	/**
	 * Checks the quiz id and the login synchronously, then queues the download of the user's
	 * answers.
	 */
	public void loadUserQuizData(final int inQuizId, final UserQuizLoadListener inListener)
	{
		Log.d(this, ".loadUserQuizData(...)");

		// Quiz ids must be positive; zero or negative ones fail at once.
		if (inQuizId <= 0)
		{
			if (inListener != null)
			{
				inListener.onUserQuizLoadFailure("Es ist ein Fehler beim Sammeln der Daten aufgetreten");
			}
			return;
		}

		// Uses the session object's own check, not this handler's hasSession.
		if (!aSession.hasSession())
		{
			if (inListener != null)
			{
				inListener.onUserQuizLoadMissingLogin("Es konnten keine Logindaten gefunden werden");
			}
			return;
		}

		final UserQuizLoadData xUserQuizLoad = new UserQuizLoadData();
		xUserQuizLoad.inListener = inListener;
		xUserQuizLoad.inQuizId = inQuizId;

		// handleUserQuizDataLoad posts the quiz id as JSON.
		Message.obtain(aBackgroundHandler, MSG_USER_QUIZ_DATA_LOAD, xUserQuizLoad).sendToTarget();
	}

	/**
	 * Downloads the answers and disclaimer state for one quiz.
	 */
	@SuppressWarnings("boxing")
	private void handleUserQuizDataLoad(final Message inMessage)
	{
		// The holder carries the quiz id and receives the answers.
		final UserQuizLoadData xUserQuizLoad = (UserQuizLoadData) inMessage.obj;
		final HttpClient xClient = HttpClient.acquire(aContext);

		try
		{
			final SessionTaskUserQuizDataLoad xTask = new SessionTaskUserQuizDataLoad();
			// Request body: {"quizId": id} in the "data" field.
			final JSONObject xData = new JSONObject();

			try
			{
				// put fails only for invalid numbers, which an int cannot be.
				xData.put("quizId", xUserQuizLoad.inQuizId);
			}
			catch (final JSONException x)
			{
				Log.e(this, x);
				// Reported as a failure without any request.
				xUserQuizLoad.outMessage = "Fehler beim Sammeln der Daten";

				Message.obtain(aForegroundHandler, MSG_USER_QUIZ_DATA_LOAD_FAILURE, xUserQuizLoad).sendToTarget();
				return;
			}

			// Parsing and printing the URL gives back the same string.
			HttpClient.execute(aContext, Uri.parse(aUrlUserQuizDataLoad).toString(), Helper.toMap("data", xData.toString()), xTask, xClient, 10);

			// A failure is only reported when a listener exists.
			if (xTask.getState().isFailure())
			{
				// Failure replies fall back to a generic transfer error text.
				if (xUserQuizLoad.inListener != null)
				{
					xUserQuizLoad.outMessage = Helper.selectNotEmpty(xTask.getMessage(), "Es ist ein Fehler bei der \u00dcbertragung aufgetreten");
					Message.obtain(aForegroundHandler, MSG_USER_QUIZ_DATA_LOAD_FAILURE, xUserQuizLoad).sendToTarget();
				}

				return;
			}

			// Without a listener the loaded answers are dropped.
			if (xUserQuizLoad.inListener != null)
			{
				xUserQuizLoad.outMessage = xTask.getMessage();
				// Answers map question ids to answer ids.
				xUserQuizLoad.outAnswers = xTask.getAnswers();
				xUserQuizLoad.outDisclaimer = xTask.hasDisclaimerChecked();

				Message.obtain(aForegroundHandler, MSG_USER_QUIZ_DATA_LOAD_SUCCESS, xUserQuizLoad).sendToTarget();
			}
		}
		finally
		{
			HttpClient.release();
		}
	}

	/**
	 * Applies the loaded answers to a copy of the quiz and puts it into the session's user quiz
	 * list.
	 */
	private void handleUserQuizDataLoadSuccess(final Message inMessage)
	{
		final UserQuizLoadData xUserQuizLoad = (UserQuizLoadData) inMessage.obj;

		// The quiz must be in the session's quiz list, otherwise the load fails.
		final Quiz xOriginal = Quiz.findItem(xUserQuizLoad.inQuizId, aSession.getQuizes());
		if (xOriginal != null)
		{
			// Works on a clone, so the shared quiz definition is not changed.
			final Quiz xQuiz = xOriginal.clone();

			// Empty answer sets leave the quiz unanswered.
			if (xUserQuizLoad.outAnswers != null && xUserQuizLoad.outAnswers.size() > 0)
			{
				// Adds the user's answers to the copy.
				xQuiz.addAnswers(xUserQuizLoad.outAnswers);
				// Finished when every question is answered, enough are correct and any required
				// disclaimer was accepted. Example: 5 questions, 5 answers, 4 correct, minimum 3,
				// no disclaimer: finished.
				if (xQuiz.getQuestionCount() == xUserQuizLoad.outAnswers.size() && xQuiz.getCorrectAnswers() >= xQuiz.getMinimumCorrect()
						&& (xQuiz.hasDisclaimer() && xUserQuizLoad.outDisclaimer || !xQuiz.hasDisclaimer()))
				{
					// Otherwise the quiz keeps the state it had.
					xQuiz.setState(Quiz.State.QUIZ_STATE_FINISHED);
				}
			}

			// The disclaimer flag is set even when there are no answers.
			xQuiz.setDisclaimerChecked(xUserQuizLoad.outDisclaimer);

			// update list
			if (aSession.aUserQuizes == Quiz.EMPTY)
			{
				// The empty marker is compared by identity and replaced by a new one-element
				// array.
				aSession.aUserQuizes = new Quiz[1];
				aSession.aUserQuizes[aSession.aUserQuizes.length - 1] = xQuiz;
			}
			else
			{
				// An existing entry with the same id is replaced.
				if (Quiz.findItem(xQuiz.getId(), aSession.aUserQuizes) != null)
				{
					// Every entry with that id is replaced, not only the first.
					for (int i = 0; i < aSession.aUserQuizes.length; ++i)
					{
						if (aSession.aUserQuizes[i].getId() == xQuiz.getId())
						{
							aSession.aUserQuizes[i] = xQuiz;
						}
					}
				}
				else
				{
					// A new quiz is appended; the array grows by one.
					final Quiz[] xExtendedQuiz = new Quiz[aSession.aUserQuizes.length + 1];
					System.arraycopy(aSession.aUserQuizes, 0, xExtendedQuiz, 0, aSession.aUserQuizes.length);
					aSession.aUserQuizes = xExtendedQuiz;
					aSession.aUserQuizes[aSession.aUserQuizes.length - 1] = xQuiz;
				}
			}

			// Success is reported only when a listener exists.
			if (xUserQuizLoad.inListener != null)
			{
				xUserQuizLoad.inListener.onUserQuizLoadSuccess("Speichern abgeschlossen");
			}
		}
		else
		{
			if (xUserQuizLoad.inListener != null)
			{
				// The quiz is not in the session's list, so the answers cannot be applied.
				xUserQuizLoad.inListener.onUserQuizLoadFailure("Es ist ein Fehler beim Speichern der Daten aufgetreten");
			}
		}
	}

	/**
	 * Forwards the failure message, with a fallback when it is empty.
	 */
	private void handleUserQuizDataLoadFailure(final Message inMessage)
	{
		final UserQuizLoadData xUserQuizLoad = (UserQuizLoadData) inMessage.obj;
		String xMessage = xUserQuizLoad.outMessage;

		// Empty or null messages become a generic error text.
		if (TextUtils.isEmpty(xMessage))
		{
			xMessage = "Es ist ein unbekannter Fehler aufgetreten";
		}

		if (xUserQuizLoad.inListener != null)
		{
			xUserQuizLoad.inListener.onUserQuizLoadFailure(xMessage);
		}
	}

	/*
	_
	_ user quiz data save
	_____________________________________________________________________________________________
	*/
	private static class UserQuizSaveData {

		/**
		 * Filled on the background thread from the stored quiz, not by the caller.
		 */
		SparseIntArray inAnswers;
		boolean inDisclaimer;
		/**
		 * May be null; results are then not posted.
		 */
		UserQuizSaveListener inListener;
		int inQuizId;
		String outMessage;

	}

	/**
	 * Callbacks for saveUserQuizData.
	 */
	public interface UserQuizSaveListener {

		void onUserQuizSaveFailure(final String message);

		void onUserQuizSaveSuccess(final String message);

	}

	/**
	 * Queues saving the user's answers for one quiz; unlike the load, no session check is made
	 * here.
	 */
	public void saveUserQuizData(final int quizId, final UserQuizSaveListener listener) {

		Log.d(this, ".saveUserQuizData(...)");

		// Quiz ids must be positive; zero or negative ones fail at once.
		if ( quizId <= 0 ) {

			if ( listener != null ) {

				listener.onUserQuizSaveFailure("Es ist ein Fehler beim Sammeln der Daten aufgetreten");

			}

			return;

		}

		// trigger save in background
		final UserQuizSaveData pUserQuizSaveData = new UserQuizSaveData();
		pUserQuizSaveData.inListener = listener;
		pUserQuizSaveData.inQuizId = quizId;

		// The background step reads the answers from the session's user quizzes.
		Message.obtain(aBackgroundHandler, MSG_USER_QUIZ_DATA_SAVE, pUserQuizSaveData).sendToTarget();

	}

	/**
	 * Sends the stored answers and disclaimer state of one quiz to the server.
	 */
	private void handleUserQuizDataSave(final Message msg) {

		// The holder carries the quiz id and the result message.
		final UserQuizSaveData pUserQuizSaveData = (UserQuizSaveData) msg.obj;
		// Looks the quiz up in the user quizzes filled by a previous load.
		final Quiz pQuiz = Quiz.findItem(pUserQuizSaveData.inQuizId, aSession.aUserQuizes);

		// use current answers for quiz to save

		if ( pQuiz == null ) {

			// Posted through aForegroundHandler like the other results.
			if ( pUserQuizSaveData.inListener != null ) {

				pUserQuizSaveData.outMessage = "Beim Sammeln der Daten ist ein Fehler aufgetreten";
				Message.obtain(aForegroundHandler, MSG_USER_QUIZ_DATA_SAVE_FAILURE, pUserQuizSaveData).sendToTarget();

			}

			return;

		}

		// The answers are copied into the holder before the request is built.
		pUserQuizSaveData.inAnswers = pQuiz.getAnswers();
		pUserQuizSaveData.inDisclaimer = pQuiz.hasDisclaimerChecked();

		// Released in finally on every path below.
		final HttpClient pClient = HttpClient.acquire(aContext);

		try {

			// A plain state task; the server returns no data here.
			final SessionTaskState pTaskState = new SessionTaskState();
			final JSONObject pUserDataJSONObject = new JSONObject();

			try {

				// Request body: {"quizId": id} plus the optional fields below.
				pUserDataJSONObject.put("quizId", pUserQuizSaveData.inQuizId);

				// "disclaimer" is only sent when it is true.
				if ( pUserQuizSaveData.inDisclaimer ) {

					pUserDataJSONObject.put("disclaimer", true);

				}

				// only transmit answers if there are answers at all, else
				// transmit disclaimer only!
				final JSONArray pUserAnswersJSON = new JSONArray();
				// Number of answered questions.
				final int pAnwersSize = pUserQuizSaveData.inAnswers.size();

				// Each answer becomes {"questionId", "answerId"}. Example: answer 12 for question
				// 3 gives {"questionId":3,"answerId":12}.
				for ( int i = 0; i < pAnwersSize; i++ ) {

					final JSONObject pAnswerJSON = new JSONObject();
					pAnswerJSON.put("questionId", pUserQuizSaveData.inAnswers.keyAt(i));
					// The answer id is read back through its own key.
					pAnswerJSON.put("answerId", pUserQuizSaveData.inAnswers.get(pUserQuizSaveData.inAnswers.keyAt(i)));

					pUserAnswersJSON.put(pAnswerJSON);

				}

				// Without answers only the quiz id and disclaimer are sent.
				if ( pUserAnswersJSON.length() > 0 ) {

					pUserDataJSONObject.put("answers", pUserAnswersJSON);

				}

			} catch ( JSONException exception ) {

				Log.e(this, exception);

				pUserQuizSaveData.outMessage = "Fehler beim Sammeln der Daten";
				Message.obtain(aForegroundHandler, MSG_USER_QUIZ_DATA_SAVE_FAILURE, pUserQuizSaveData).sendToTarget();

				return;

			}
			// Posts the JSON as the "data" field.
			HttpClient.execute(aContext, aUrlUserQuizDataSave,
							Helper.toMap("data", pUserDataJSONObject.toString()), pTaskState, pClient, 10);

			// Failures fall back to a generic transfer error text.
			if ( pTaskState.getState().isFailure() ) {

				if ( pUserQuizSaveData.inListener != null ) {

					pUserQuizSaveData.outMessage
									= Helper.selectNotEmpty(pTaskState.getMessage(), "Es ist ein Fehler bei der Übertragung aufgetreten");

					Message.obtain(aForegroundHandler, MSG_USER_QUIZ_DATA_SAVE_FAILURE, pUserQuizSaveData).sendToTarget();

				}

				return;

			} else {

				if ( pUserQuizSaveData.inListener != null ) {

					// The server message may be empty; the success handler then uses a default
					// text.
					pUserQuizSaveData.outMessage = pTaskState.getMessage();

					Message.obtain(aForegroundHandler, MSG_USER_QUIZ_DATA_SAVE_SUCCESS, pUserQuizSaveData).sendToTarget();

				}

			}

		} finally {

			HttpClient.release();

		}

	}

	/**
	 * Forwards the failure with a fallback message.
	 */
	private void handleUserQuizDataSaveFailure(final Message msg) {

		final UserQuizSaveData pUserQuizSaveData = (UserQuizSaveData) msg.obj;
		String pMessage = pUserQuizSaveData.outMessage;

		// Empty or null messages become a generic error text.
		if ( TextUtils.isEmpty(pMessage) ) {

			pMessage = "Es ist ein unbekannter Fehler aufgetreten";

		}
		if ( pUserQuizSaveData.inListener != null ) {

			pUserQuizSaveData.inListener.onUserQuizSaveFailure(pMessage);

		}

	}

	/**
	 * Forwards the success with a fallback message.
	 */
	private void handleUserQuizDataSaveSuccess(final Message msg) {

		final UserQuizSaveData pUserQuizSaveData = (UserQuizSaveData) msg.obj;
		String pMessage = pUserQuizSaveData.outMessage;

		// An empty success message becomes a default confirmation text.
		if ( TextUtils.isEmpty(pMessage) ) {

			pMessage = "Daten synchronisiert";

		}

		if ( pUserQuizSaveData.inListener != null ) {

			pUserQuizSaveData.inListener.onUserQuizSaveSuccess(pMessage);

		}

	}
	/**
	 * Runs on the main thread with quiz data from the pulse or the app start.
	 */
	private void handleGetQuizSuccess(final Message msg) {
		final GetQuizesData data = (GetQuizesData) msg.obj;
		// Hands the raw array and the session to DailyContentManager.
		DailyContentManager.updateQuizes(data.outArray, aSession);
	}
	/**
	 * Runs on the main thread with TV topics from the pulse or the app start.
	 */
	private void handleGetTVTopicsSuccess(final Message msg) {
		final TVTopicsData data = (TVTopicsData) msg.obj;
		// Hands the raw array to DailyContentManager.
		DailyContentManager.updateTvTopics(aContext, data.outArray);
	}

	/*
	_
	_ on demand data
	_____________________________________________________________________________________________
	*/
	private static class OnDemandDataData {

		/**
		 * May be null; results are then dropped.
		 */
		OnDemandDataListener inListener;

		String outMessage;
		/**
		 * Base URL for on-demand images.
		 */
		String outImageServer;
		/**
		 * Passed on to the listener as its second argument.
		 */
		String outProviderBasePath;

		ArrayList<FilterBase> outCategories;
		ArrayList<FilterBase> outGenres;
		ArrayList<FilterBase> outLanguages;
		ArrayList<FilterBase> outProviders;
		ArrayList<FilterBase> outOfferTypes;
		ArrayList<FilterBase> outSortFields;
		ArrayList<FilterBase> outQualities;

	}

	public interface OnDemandDataListener {

		/**
		 * The first two arguments receive outImageServer and outProviderBasePath, in that order.
		 */
		void onDemandDataSuccess(String imageServer, String videoServer, @NonNull ArrayList<FilterBase> types, @NonNull ArrayList<FilterBase> languages, @NonNull ArrayList<FilterBase> providers, @NonNull ArrayList<FilterBase> genres, @NonNull ArrayList<FilterBase> categories, @NonNull ArrayList<FilterBase> sortFields, @NonNull ArrayList<FilterBase> qualities);

		void onDemandDataFailed(String error);

	}

	/**
	 * Queues the download of on-demand filters and server URLs.
	 */
	public void getOnDemandData(@Nullable final OnDemandDataListener listener) {

		final OnDemandDataData pData = new OnDemandDataData();
		pData.inListener = listener;

		Message.obtain(aBackgroundHandler, MSG_ON_DEMAND_DATA, pData).sendToTarget();

	}

	/**
	 * A success posts and returns inside the try; every other path falls through to the failure
	 * message after the release.
	 */
	private void handleOnDemandData(final Message msg) {
		final OnDemandDataData pData = (OnDemandDataData) msg.obj;

		// Created outside the try, so its message can still be read after the finally block.
		final SessionTaskOnDemandData pTask = new SessionTaskOnDemandData();

		// The release in finally runs before the failure message is posted.
		try {
			final HttpClient pClient = HttpClient.acquire(aContext);

			// Parsing and printing the URL gives back the same string.
			final String pUrl = Uri.parse(aUrlOnDemandData).toString();
			HttpClient.execute(aContext, pUrl, null, pTask, pClient, 10);

			// Only a success fills the holder.
			if (!pTask.getState().isFailure()) {
				pData.outCategories = pTask.getCategories();
				pData.outGenres = pTask.getGenres();
				pData.outImageServer = pTask.getImageServer();
				pData.outLanguages = pTask.getLanguages();
				pData.outProviderBasePath = pTask.getProviderBasePath();
				pData.outProviders = pTask.getProviders();
				pData.outOfferTypes = pTask.getOfferTypes();
				pData.outSortFields = pTask.getSortFields();
				pData.outQualities = pTask.getQualities();

				// The filters are handed to the listener on the main thread.
				Message.obtain(aForegroundHandler, MSG_ON_DEMAND_DATA_SUCCESS, pData).sendToTarget();
				return;
			}
		} finally {
			HttpClient.release();
		}

		// The task's message, or a generic transfer error text.
		pData.outMessage = Helper.selectNotEmpty(pTask.getMessage(), "Es ist ein Fehler bei der Übertragung aufgetreten");

		Message.obtain(aForegroundHandler, MSG_ON_DEMAND_DATA_FAILURE, pData).sendToTarget();
	}

	/**
	 * Passes the filter lists to the listener in the interface's order.
	 */
	private void handleOnDemandDataSuccess(final Message msg) {
		final OnDemandDataData pData = (OnDemandDataData) msg.obj;

		if (pData.inListener != null) {
			// Argument order follows the interface: type, language, provider, genre, category,
			// sort and quality lists.
			pData.inListener.onDemandDataSuccess(pData.outImageServer, pData.outProviderBasePath, pData.outOfferTypes, pData.outLanguages, pData.outProviders, pData.outGenres, pData.outCategories, pData.outSortFields, pData.outQualities);
		}
	}

	/**
	 * Forwards the failure message.
	 */
	private void handleOnDemandDataFailed(final Message msg) {
		final OnDemandDataData pData = (OnDemandDataData) msg.obj;

		if (pData.inListener != null) {
			pData.inListener.onDemandDataFailed(pData.outMessage);
		}
	}

	/*
	_
	_ on demand items
	_____________________________________________________________________________________________
	*/
	private static class OnDemandItemsData {

		/**
		 * May be null; results are then dropped.
		 */
		OnDemandItemsListener inListener;
		/**
		 * Raw JSON query passed as the "data" parameter for list requests.
		 */
		String inRequestParams;

		/**
		 * TYPE_NEW and TYPE_HIGHLIGHT use fixed URLs and ignore inRequestParams.
		 */
		OnDemandOverseer.OnDemandType inType;


		String outMessage;
		ArrayList<OnDemandItem> outItems;
		/**
		 * True when the server reports no further pages.
		 */
		boolean outRequestFinished;

	}

	/**
	 * Callbacks for getOnDemandItems.
	 */
	public interface OnDemandItemsListener {

		void onDemandItemsSuccess(final ArrayList<OnDemandItem> inItems, final boolean requestFinished);

		void onDemandItemsFailed(final String error);

	}

	/**
	 * Queues a request for one page of on-demand items.
	 */
	public void getOnDemandItems(@NonNull OnDemandOverseer.OnDemandType onDemandType, @Nullable final String requestParameters, @Nullable final OnDemandItemsListener listener) {

		final OnDemandItemsData pData = new OnDemandItemsData();
		pData.inListener = listener;
		pData.inRequestParams = requestParameters;
		pData.inType = onDemandType;

		Message.obtain(aBackgroundHandler, MSG_ON_DEMAND_ITEMS, pData).sendToTarget();
	}

	/**
	 * Picks the URL by type, runs the request and posts the items or the failure.
	 */
	private void handleOnDemandItems(final Message msg) {
		final OnDemandItemsData pData = (OnDemandItemsData) msg.obj;

		try {
			final HttpClient pClient = HttpClient.acquire(aContext);

			final SessionTaskOnDemandItems pTask = new SessionTaskOnDemandItems();

			// New items come from their own URL without parameters.
			if (pData.inType == OnDemandOverseer.OnDemandType.TYPE_NEW) {
				HttpClient.execute(aContext, aUrlOnDemandNewItems, null, pTask, pClient, 10);
			} else if (pData.inType == OnDemandOverseer.OnDemandType.TYPE_HIGHLIGHT) {
				HttpClient.execute(aContext, aUrlOnDemandHighlights, null, pTask, pClient, 10);
			} else {
				// Other types send the caller's parameters as the "data" query parameter.
				Uri uri = Uri.parse(aUrlOnDemandItems).buildUpon()
						.appendQueryParameter("data", pData.inRequestParams)
						.build();
				HttpClient.execute(aContext, uri.toString(), null, pTask, pClient, 10);
			}

			// A failure falls through to the failure message after the release.
			if (pTask.getState().isFailure()) {
				pData.outMessage = Helper.selectNotEmpty(pTask.getMessage(), "Es ist ein Fehler bei der Übertragung aufgetreten");
			} else {
				pData.outItems = pTask.getItems();
				// Inverted so listeners get "finished" rather than "more available".
				pData.outRequestFinished = !pTask.getMoreItemsAvailable();
				Message.obtain(aForegroundHandler, MSG_ON_DEMAND_ITEMS_SUCCESS, pData).sendToTarget();
				return;
			}
		} finally {
			HttpClient.release();
		}

		// Reached only after a failure.
		Message.obtain(aForegroundHandler, MSG_ON_DEMAND_ITEMS_FAILURE, pData).sendToTarget();
	}

	/**
	 * Forwards the page and the finished flag.
	 */
	private void handleOnDemandItemsSuccess(final Message msg) {
		final OnDemandItemsData pData = (OnDemandItemsData) msg.obj;

		if (pData.inListener != null) {
			pData.inListener.onDemandItemsSuccess(pData.outItems, pData.outRequestFinished);
		}
	}

	/**
	 * Forwards the failure message.
	 */
	private void handleOnDemandItemsFailed(final Message msg) {
		final OnDemandItemsData pData = (OnDemandItemsData) msg.obj;

		if (pData.inListener != null) {
			pData.inListener.onDemandItemsFailed(pData.outMessage);
		}
	}

	/*
	_
	_ on demand watchlist items
	_____________________________________________________________________________________________
	*/
	private static class OnDemandWatchlistItemsData {

		/**
		 * May be null; results are then dropped.
		 */
		OnDemandWatchlistItemsListener inListener;
		ArrayList<Long> inItemsIds;

		String outMessage;
		ArrayList<OnDemandItem> outItems;

	}

	/**
	 * Callbacks for getOnDemandWatchlistItems.
	 */
	public interface OnDemandWatchlistItemsListener {

		void onDemandWatchlistItemsSuccess(final ArrayList<OnDemandItem> items);

		void onDemandWatchlistItemsFailed(final String error);

	}

	/**
	 * Loads the full items for a list of on-demand ids; an empty list fails at once.
	 */
	public void getOnDemandWatchlistItems(@NonNull ArrayList<Long> ids, @Nullable final OnDemandWatchlistItemsListener listener) {
		// An empty list never reaches the server.
		if (ids.size() == 0) {
			if (listener != null) {
				listener.onDemandWatchlistItemsFailed("Es konnten keine gemerkten OnDemand Artikel gefunden werden.");
			}
			return;
		}

		final OnDemandWatchlistItemsData pData = new OnDemandWatchlistItemsData();
		pData.inListener = listener;
		pData.inItemsIds = ids;

		Message.obtain(aBackgroundHandler, MSG_ON_DEMAND_WATCHLIST_ITEMS, pData).sendToTarget();
	}

	/**
	 * Requests the items by id on the items URL.
	 */
	private void handleOnDemandWatchlistItems(final Message msg) {
		final OnDemandWatchlistItemsData pData = (OnDemandWatchlistItemsData) msg.obj;

		try {
			final HttpClient pClient = HttpClient.acquire(aContext);

			final SessionTaskOnDemandItems pTask = new SessionTaskOnDemandItems();

			// Body: {"ids": [...]} passed as the "data" query parameter.
			JSONObject onDemandJSONObject = new JSONObject();

			try {
				JSONArray ids = new JSONArray();
				for (Long id : pData.inItemsIds) {
					ids.put(id);
				}

				onDemandJSONObject.put("ids", ids);
			} catch (JSONException exception) {
				exception.printStackTrace();
			}

			// Same URL as the item lists, with ids instead of filters.
			Uri uri = Uri.parse(aUrlOnDemandItems).buildUpon()
					.appendQueryParameter("data", onDemandJSONObject.toString())
					.build();
			HttpClient.execute(aContext, uri.toString(), null, pTask, pClient, 10);

			// A failure falls through to the failure message after the release.
			if (pTask.getState().isFailure()) {
				pData.outMessage = Helper.selectNotEmpty(pTask.getMessage(), "Es ist ein Fehler bei der Übertragung aufgetreten");
			} else {
				pData.outItems = pTask.getItems();
				Message.obtain(aForegroundHandler, MSG_ON_DEMAND_WATCHLIST_ITEMS_SUCCESS, pData).sendToTarget();
				return;
			}
		} finally {
			HttpClient.release();
		}

		// Reached only after a failure.
		Message.obtain(aForegroundHandler, MSG_ON_DEMAND_WATCHLIST_ITEMS_FAILURE, pData).sendToTarget();
	}

	/**
	 * Forwards the loaded items.
	 */
	private void handleOnDemandWatchlistItemsSuccess(final Message msg) {
		final OnDemandWatchlistItemsData pData = (OnDemandWatchlistItemsData) msg.obj;

		if (pData.inListener != null) {
			pData.inListener.onDemandWatchlistItemsSuccess(pData.outItems);
		}
	}

	private void handleOnDemandWatchlistItemsFailed(final Message msg) {
		final OnDemandWatchlistItemsData pData = (OnDemandWatchlistItemsData) msg.obj;

		if (pData.inListener != null) {
			pData.inListener.onDemandWatchlistItemsFailed(pData.outMessage);
		}
	}

	/*
	_
	_ on demand details
	_____________________________________________________________________________________________
	*/
	private static class OnDemandDetailsData {

		/**
		 * May be null; results are then dropped.
		 */
		OnDemandDetailsListener inListener;
		long inDetailId;

		String outMessage;
		OnDemandItem outItem;

	}

	/**
	 * Callbacks for getOnDemandDetails; both get the requested id back.
	 */
	public interface OnDemandDetailsListener {

		void onDemandDetailsSuccess(final OnDemandItem item, long id);

		void onDemandDetailsFailed(long id, final String error);

	}

	/**
	 * Queues a details request for one on-demand item.
	 */
	public void getOnDemandDetails(long id, @Nullable final OnDemandDetailsListener listener) {

		final OnDemandDetailsData pData = new OnDemandDetailsData();
		pData.inListener = listener;
		pData.inDetailId = id;

		Message.obtain(aBackgroundHandler, MSG_ON_DEMAND_DETAILS, pData).sendToTarget();

	}

	/**
	 * Requests one item with {"id": id} as the "data" query parameter.
	 */
	private void handleOnDemandDetails(final Message msg) {
		final OnDemandDetailsData pData = (OnDemandDetailsData) msg.obj;

		try {
			final HttpClient pClient = HttpClient.acquire(aContext);

			final SessionTaskOnDemandDetail pTask = new SessionTaskOnDemandDetail();

			// put fails only for invalid numbers, which a long cannot be.
			JSONObject onDemandJSONObject = new JSONObject();
			try {
				onDemandJSONObject.put("id", pData.inDetailId);
			} catch (JSONException exception) {
				exception.printStackTrace();
			}

			// The id travels in the query string.
			Uri uri = Uri.parse(aUrlOnDemandDetails).buildUpon()
					.appendQueryParameter("data", onDemandJSONObject.toString())
					.build();
			HttpClient.execute(aContext, uri.toString(), null, pTask, pClient, 10);

			if (pTask.getState().isFailure()) {
				pData.outMessage = Helper.selectNotEmpty(pTask.getMessage(), "Es ist ein Fehler bei der Übertragung aufgetreten");
			} else {
				pData.outItem = pTask.getItem();
				Message.obtain(aForegroundHandler, MSG_ON_DEMAND_DETAILS_SUCCESS, pData).sendToTarget();
				return;
			}
		} finally {
			HttpClient.release();
		}

		Message.obtain(aForegroundHandler, MSG_ON_DEMAND_DETAILS_FAILURE, pData).sendToTarget();
	}

	/**
	 * Forwards the item together with the requested id.
	 */
	private void handleOnDemandDetailsSuccess(final Message inMessage) {
		final OnDemandDetailsData pData = (OnDemandDetailsData) inMessage.obj;

		if (pData.inListener != null) {
			pData.inListener.onDemandDetailsSuccess(pData.outItem, pData.inDetailId);
		}
	}

	/**
	 * Forwards the id and the failure message.
	 */
	private void handleOnDemandDetailsFailed(final Message inMessage) {
		final OnDemandDetailsData pData = (OnDemandDetailsData) inMessage.obj;

		if (pData.inListener != null) {
			pData.inListener.onDemandDetailsFailed(pData.inDetailId, pData.outMessage);
		}
	}

	/*
	_
	_ watch item
	_____________________________________________________________________________________________
	*/
	private static class OnDemandWatchlistModifyData {

		/**
		 * May be null; results are then only merged.
		 */
		OnDemandWatchlistModifyListener inListener;
		long inItemId;
		boolean inAdd;

		String outMessage;
		/**
		 * Set only on the path without a session; null after a server change.
		 */
		ModificationResult outResult;
		/**
		 * The server's full on-demand watch list after the change.
		 */
		ArrayList<Long> outItems;

	}

	/**
	 * Callbacks for modifyOnDemandWatchlist.
	 */
	public interface OnDemandWatchlistModifyListener {

		void onDemandWatchlistModifySuccess(final String inMessage, final ModificationResult inResult, final long inItemId);

		void onDemandWatchlistModifyFailed(final String inMessage, final ModificationResult inResult, final long inItemId);

	}

	/**
	 * Works like watchItem for on-demand items: immediate results are returned and reported at
	 * once, and null means the server request is pending.
	 */
	public ModificationResult modifyOnDemandWatchlist(final long itemId, final boolean inAdd, OnDemandWatchlistModifyListener inListener) {

		Log.d(this, ".modifyOnDemandWatchlist(...)");

		// Read once, so both checks below see the same state.
		final boolean hasSession = hasSession();
		ModificationResult result = null;
		// Adding a listed item or removing an unlisted one changes nothing.
		if ((inAdd && OnDemandOverseer.hasOnDemandWatchItemById(itemId)) || (!inAdd && !OnDemandOverseer.hasOnDemandWatchItemById(itemId))) {
			result = ModificationResult.Nothing;
		} else if (inAdd && OnDemandOverseer.getOnDemandWatchList().size() >= OnDemandOverseer.ON_DEMAND_WATCHLIST_LIMIT) {
			// Adding is refused once the list holds ON_DEMAND_WATCHLIST_LIMIT items.
			result = ModificationResult.LimitReached;
		}

		// Without a session the list is changed locally.
		if (result == null && !hasSession) {
			result = OnDemandOverseer.modifyOnDemandWatchList(itemId, inAdd);
		}

		// Only a change with a session goes to the background.
		if (result == null) {
			final OnDemandWatchlistModifyData pData = new OnDemandWatchlistModifyData();
			pData.inListener = inListener;
			pData.inItemId = itemId;
			pData.inAdd = inAdd;

			Message.obtain(aBackgroundHandler, MSG_ON_DEMAND_WATCHLIST_MODIFY, pData).sendToTarget();
			return null;
		} else if (inListener != null) {
			if (result == ModificationResult.Failure) {
				inListener.onDemandWatchlistModifyFailed(null, result, itemId);
			} else {
				inListener.onDemandWatchlistModifySuccess(null, result, itemId);
			}
		}
		// Null when the result will come later through the listener.
		return result;
	}

	/**
	 * With a session, sends add or remove and returns the server's list; without one, changes the
	 * list locally.
	 */
	private void handleModifyOnDemandWatchlist(final Message msg) {

		Log.d(this, ".handleModifyOnDemandWatchlist(...)");

		final OnDemandWatchlistModifyData pData = (OnDemandWatchlistModifyData) msg.obj;

		// Checked again, since the login state may have changed after queueing.
		if (hasSession()) {
			final HttpClient pClient = HttpClient.acquire(aContext);

			try {
				final SessionTaskOnDemandWatchlistModify pTaskOnDemandWatchItem = new SessionTaskOnDemandWatchlistModify();
				// Action and id go in the JSON "data" field.
				HttpClient.execute(aContext, aUrlOnDemandModifyWatchlist, toDataMap("action", pData.inAdd ? "add" : "remove", "id", String.valueOf(pData.inItemId)), pTaskOnDemandWatchItem, pClient, 10);

				// Read before the failure check, so the list is merged even when the change
				// failed.
				pData.outItems = pTaskOnDemandWatchItem.getOnDemandWatchItems();

				// Posts only when there is a list to merge or a listener to inform.
				if (pTaskOnDemandWatchItem.getState().isFailure() || pTaskOnDemandWatchItem.isFailed()) {
					if (pData.outItems != null || pData.inListener != null) {
						pData.outMessage = pTaskOnDemandWatchItem.getMessage();
						Message.obtain(aForegroundHandler, MSG_ON_DEMAND_WATCHLIST_MODIFY_FAILURE, pData).sendToTarget();
					}
				} else {
					if (pData.outItems != null || pData.inListener != null) {
						Message.obtain(aForegroundHandler, MSG_ON_DEMAND_WATCHLIST_MODIFY_SUCCESS, pData).sendToTarget();
					}
				}
			} finally {
				HttpClient.release();
			}
		} else {
			// Local change, in case the session ended after the request was queued.
			pData.outResult = OnDemandOverseer.modifyOnDemandWatchList(pData.inItemId, pData.inAdd);
			if (pData.inListener != null) {
				if (pData.outResult == ModificationResult.Failure) {
					Message.obtain(aForegroundHandler, MSG_ON_DEMAND_WATCHLIST_MODIFY_FAILURE, pData).sendToTarget();
				} else {
					Message.obtain(aForegroundHandler, MSG_ON_DEMAND_WATCHLIST_MODIFY_SUCCESS, pData).sendToTarget();
				}
			}
		}
	}

	/**
	 * Merges the returned list into the session and reports success with outResult.
	 */
	private void handleModifyOnDemandWatchlistSuccess(final Message msg) {

		Log.d(this, ".handleWatchItemSuccess(...)");

		final OnDemandWatchlistModifyData pData = (OnDemandWatchlistModifyData) msg.obj;

		// Only the on-demand watch list is passed; all other parts stay.
		if (pData.outItems != null) {
			synchronize(null, null, null, pData.outItems, null, false);
		} else if (pData.outResult != null && pData.outResult == ModificationResult.Failure) {
			Log.e(this, "Wrong state!");
		}

		// For a server change outResult is null, so the listener gets a null result.
		if (pData.inListener != null) {
			pData.inListener.onDemandWatchlistModifySuccess(null, pData.outResult, pData.inItemId);
		}
	}

	/**
	 * Merges any returned list, then reports Failure with the server message.
	 */
	private void handleModifyOnDemandWatchlistFailure(final Message msg) {

		Log.d(this, ".handleWatchItemFailure(...)");

		final OnDemandWatchlistModifyData pData = (OnDemandWatchlistModifyData) msg.obj;

		// The list is merged even on failure, so the local copy matches the server.
		if (pData.outItems != null) {
			synchronize(null, null, null, pData.outItems, null, false);
		}

		if (pData.inListener != null) {
			pData.inListener.onDemandWatchlistModifyFailed(pData.outMessage, ModificationResult.Failure, pData.inItemId);
		}
	}


    /**
     * Queues the download of cinema filters, theaters and date range.
     */
    public void getCinemaData(CinemaDataListener listener)
    {
        CinemaDataData d = new CinemaDataData();
        d.listener = listener;
        // The holder goes to handleGetCinemaData.
        android.os.Message mMessage = Message.obtain(aBackgroundHandler, MSG_CINEMA_DATA, d
        );
        mMessage.sendToTarget();
    }

    /**
     * Loads the cinema metadata and posts success or failure while the client is still held.
     */
    private void handleGetCinemaData(Message msg)
    {
        CinemaDataData d = (CinemaDataData) msg.obj;
        // A fresh task per request.
        SessionTaskGetCinemaData st = new SessionTaskGetCinemaData();
        try
        {
            // Released in finally after the result is posted.
            HttpClient hc = HttpClient.acquire(aContext);
            // Parsing and printing the URL gives back the same string.
            HttpClient.execute(aContext, Uri.parse(aUrlCinemaData).toString(), null, st, hc, 10);
// Success
            if (!st.getState().isFailure())
            {
                // Every field the listener gets is copied from the task.
                d.outCategories = st.getCategories();
                d.outImageServer = st.getImageServer();
                d.outSortFields = st.getSortFields();
                d.outTheaters = st.getTheaters();
                d.outDateRangeMin = st.getDateRangeMin();
                d.outDateRangeMax = st.getDateRangeMax();
                d.outCinemaFilter = st.getCinemaFilters();
                d.outDates = st.getDates();
                d.outLocations = st.getLocations();
                d.outRegions = st.getRegions();
                Message.obtain(aForegroundHandler, MSG_CINEMA_DATA_SUCCESS, d
                ).sendToTarget();
            }
            else
            {
// Get a default message
                String message = Helper.selectNotEmpty(st.getMessage(),
                        "Es ist ein Fehler bei der \u00dcbertragung aufgetreten");
                // The task's message, or a generic transfer error text.
                d.outMessage = message;
                Message.obtain(aForegroundHandler, MSG_CINEMA_DATA_FAILURE, d
                ).sendToTarget();
            }
        }
        finally
        {
            HttpClient.release();
        }
    }

    /**
     * Passes the metadata in the listener's argument order.
     */
    private void handleGetCinemaDataSuccess(Message message)
    {
        CinemaDataData d = (CinemaDataData) message.obj;
        // Order: image server, categories, sort fields, filters, locations, regions, dates,
        // theaters, then the date range.
        if (d.listener != null)
            d.listener.onCinemaDataSuccess(d.outImageServer, d.outCategories, d.outSortFields,
                    d.outCinemaFilter, d.outLocations, d.outRegions, d.outDates, d.outTheaters, d.outDateRangeMin,
                    d.outDateRangeMax);
    }

    /**
     * Forwards the failure message.
     */
    private void handleGetCinemaDataFailure(Message message)
    {
        CinemaDataData d = (CinemaDataData) message.obj;
        if (d.listener != null)
            d.listener.onCinemaDataFailed(d.outMessage);
    }

    /**
     * Queues a details request for one movie.
     */
    public void getCinemaMovieDetails(long inDetailId, CinemaMovieDetailsListener listener)
    {
        CinemaMovieDetailsData d = new CinemaMovieDetailsData();
        d.listener = listener;
        d.inDetailId = inDetailId;
        Message mMessage = Message.obtain(aBackgroundHandler,
                MSG_CINEMA_MOVIE_DETAILS, d
        );
        mMessage.sendToTarget();
    }

    /**
     * Requests one movie with {"id": id} as the "data" query parameter.
     */
    private void handleGetCinemaMovieDetails(Message msg)
    {
        CinemaMovieDetailsData d = (CinemaMovieDetailsData) msg.obj;
        try
        {
            HttpClient hc = HttpClient.acquire(aContext);
            SessionTaskCinemaMovieDetail st = new SessionTaskCinemaMovieDetail();

            // put fails only for invalid numbers, which a long cannot be.
            JSONObject requestData = new JSONObject();
            try
            {
                requestData.put("id", d.inDetailId);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            // The id travels in the query string.
            HttpClient.execute(aContext,
                    Uri.parse(aUrlCinemaMovieDetails).buildUpon()
                            .appendQueryParameter("data", requestData.toString()).toString(), null, st, hc, 10);
// Success
            if (!st.getState().isFailure())
            {
                // The parsed movie goes to the main thread.
                d.outItem = st.getItem();

                Message.obtain(aForegroundHandler, MSG_CINEMA_MOVIE_DETAILS_SUCCESS, d
                ).sendToTarget();
            }
            else
            {
// Get a default message
                String message = Helper.selectNotEmpty(st.getMessage(),
                        "Es ist ein Fehler bei der \u00dcbertragung aufgetreten");
                d.outMessage = message;
                Message.obtain(aForegroundHandler, MSG_CINEMA_MOVIE_DETAILS_FAILURE, d
                ).sendToTarget();
            }
        }
        finally
        {
            HttpClient.release();
        }
    }

    /**
     * Forwards the movie together with the requested id.
     */
    private void handleGetCinemaMovieDetailsSuccess(Message message)
    {
        CinemaMovieDetailsData d = (CinemaMovieDetailsData)
                message.obj;
        if (d.listener != null)
            d.listener.onCinemaMovieDetailsSuccess(d.outItem, d.inDetailId);
    }

    /**
     * Forwards the id and the failure message.
     */
    private void handleGetCinemaMovieDetailsFailure(Message message)
    {
        CinemaMovieDetailsData d = (CinemaMovieDetailsData) message.obj;
        if (d.listener != null)
            d.listener.onCinemaMovieDetailsFailed(d.inDetailId, d.outMessage);
    }

    /**
     * Queues a request for one page of movies.
     */
    public void getCinemaMovieItems(@NonNull CinemaOverseer.CinemaType inType, @Nullable String inRequestParams,
                                    @Nullable CinemaMovieItemsListener inListener)
    {
        CinemaMovieItemsData d = new CinemaMovieItemsData();
        d.inListener = inListener;
        d.inRequestParams = inRequestParams;
        d.inType = inType;

        Message mMessage = Message.obtain(aBackgroundHandler, MSG_CINEMA_MOVIE_ITEMS, d);
        mMessage.sendToTarget();
    }

    /**
     * Picks the URL by type, like the on-demand item lists.
     */
    private void handleGetCinemaMovieItems(Message msg)
    {
        CinemaMovieItemsData d = (CinemaMovieItemsData) msg.obj;
        try
        {
            HttpClient hc = HttpClient.acquire(aContext);
            SessionTaskCinemaMovieItems st = new SessionTaskCinemaMovieItems();
            // New and coming-soon movies come from fixed URLs; the parameters are ignored.
            if (d.inType == CinemaOverseer.CinemaType.TYPE_NEW)
            {
                HttpClient.execute(aContext, aUrlCinemaMovieNewItems, null, st, hc, 10);
            }
            else if (d.inType == CinemaOverseer.CinemaType.TYPE_COMING_SOON)
            {
                HttpClient.execute(aContext, aUrlCinemaMovieComingSoon, null, st, hc, 10);
            }
            else
            {
                // Other types send the caller's parameters as the "data" query parameter.
                HttpClient.execute(aContext,
                        Uri.parse(aUrlCinemaMovieItems).buildUpon()
                                .appendQueryParameter("data", d.inRequestParams).toString(), null, st, hc, 10);
            }
// Success
            if (!st.getState().isFailure())
            {
                d.outItems = st.getItems();
                // Inverted so listeners get "finished" rather than "more available".
                d.outRequestFinished = !st.getMoreItemsAvailable();

                Message.obtain(aForegroundHandler, MSG_CINEMA_MOVIE_ITEMS_SUCCESS, d
                ).sendToTarget();
            }
            else
            {
// Get a default message
                String message = Helper.selectNotEmpty(st.getMessage(),
                        "Es ist ein Fehler bei der \u00dcbertragung aufgetreten");
                d.outMessage = message;
                Message.obtain(aForegroundHandler, MSG_CINEMA_MOVIE_ITEMS_FAILURE, d
                ).sendToTarget();
            }
        }
        finally
        {
            HttpClient.release();
        }
    }

    /**
     * Forwards the movies and the finished flag.
     */
    private void handleGetCinemaMovieItemsSuccess(Message message)
    {
        CinemaMovieItemsData d = (CinemaMovieItemsData) message.obj;
        if (d.inListener != null)
            d.inListener.onCinemaMovieItemsSuccess(d.outItems, d.outRequestFinished);
    }

    /**
     * Forwards the failure message.
     */
    private void handleGetCinemaMovieItemsFailed(Message message)
    {
        CinemaMovieItemsData d = (CinemaMovieItemsData) message.obj;
        if (d.inListener != null)
            d.inListener.onCinemaMovieItemsFailed(d.outMessage);
    }

    /**
     * Loads movies by id; an empty list fails at once.
     */
    public void getCinemaWatchlistItems(@NonNull ArrayList<Long> inItemsIds,
                                        @Nullable CinemaWatchlistItemsListener inListener)
    {
        // An empty list never reaches the server.
        if (inItemsIds.size() == 0)
        {
            if (inListener == null)
                return;

            inListener.onCinemaWatchlistItemsFailed("Es konnten keine gemerkten Kino Artikel gefunden werden.");
            return;
        }
        CinemaWatchlistItemsData d = new CinemaWatchlistItemsData();
        d.inListener = inListener;
        d.inItemsIds = inItemsIds;

        Message mMessage = Message.obtain(aBackgroundHandler,
                MSG_CINEMA_WATCHLIST_ITEMS, d
        );
        mMessage.sendToTarget();
    }

    /**
     * Requests the movies by id on the movie-items URL.
     */
    private void handleCinemaWatchlistItems(Message msg)
    {
        CinemaWatchlistItemsData d = (CinemaWatchlistItemsData) msg.obj;
        try
        {
            HttpClient hc = HttpClient.acquire(aContext);
            SessionTaskCinemaMovieItems st = new SessionTaskCinemaMovieItems();

            // Body: {"ids": [...]} passed as the "data" query parameter.
            JSONObject requestData = new JSONObject();
            try
            {
                JSONArray jsonArray = new JSONArray();
                for (Long inItemsId : d.inItemsIds)
                {
                    jsonArray.put(inItemsId);
                }
                requestData.put("ids", jsonArray);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            // Same URL as the movie lists, with ids instead of filters.
            HttpClient.execute(aContext,
                    Uri.parse(aUrlCinemaMovieItems).buildUpon()
                            .appendQueryParameter("data", requestData.toString()).toString(), null, st, hc, 10);
// Success
            if (!st.getState().isFailure())
            {
                // The parsed movies go to the main thread.
                d.outItems = st.getItems();
                Message.obtain(aForegroundHandler, MSG_CINEMA_WATCHLIST_ITEMS_SUCCESS, d
                ).sendToTarget();
            }
            else
            {
// Get a default message
                String message = Helper.selectNotEmpty(st.getMessage(),
                        "Es ist ein Fehler bei der \u00dcbertragung aufgetreten");
                d.outMessage = message;
                Message.obtain(aForegroundHandler, MSG_CINEMA_WATCHLIST_ITEMS_FAILURE, d
                ).sendToTarget();
            }
        }
        finally
        {
            HttpClient.release();
        }
    }

    /**
     * Forwards the loaded movies.
     */
    private void handleCinemaWatchlistItemsSuccess(Message message)
    {
        CinemaWatchlistItemsData d = (CinemaWatchlistItemsData) message.obj;
        if (d.inListener != null)
            d.inListener.onCinemaWatchlistItemsSuccess(d.outItems);
    }

    /**
     * Forwards the failure message.
     */
    private void handleCinemaWatchlistItemsFailed(Message message)
    {
        CinemaWatchlistItemsData d = (CinemaWatchlistItemsData) message.obj;
        if (d.inListener != null)
            d.inListener.onCinemaWatchlistItemsFailed(d.outMessage);
    }

    /**
     * Works like modifyOnDemandWatchlist for the cinema watch list.
     */
    public ModificationResult modifyCinemaWatchlist(long inItemId, boolean inAdd,
                                                    CinemaWatchlistModifyListener inListener)
    {
        Log.d(this, ".modifyCinemaWatchlist(...)");

        ModificationResult result = null;
        final boolean hasSession = hasSession();

        // Adding a listed movie or removing an unlisted one changes nothing.
        if (inAdd && CinemaOverseer.hasWatchItemById(inItemId) ||
                !inAdd && !CinemaOverseer.hasWatchItemById(inItemId))
        {
            result = ModificationResult.Nothing;
        }
        else if (inAdd && CinemaOverseer.getWatchList().size() >= CinemaOverseer.WATCHLIST_LIMIT)
        {
            // Adding is refused once the list holds WATCHLIST_LIMIT entries.
            result = ModificationResult.LimitReached;
        }

        // Without a session the list is changed locally.
        if (result == null && !hasSession)
        {
            result = CinemaOverseer.modifyWatchList(inItemId, inAdd);
        }

        // Immediate results are reported and returned at once.
        if (result != null)
        {
            if (inListener != null)
            {
                if (result == ModificationResult.Failure)
                {
                    inListener.onCinemaWatchlistModifyFailed(null, result, inItemId);
                }
                else
                {
                    inListener.onCinemaWatchlistModifySuccess(null, result, inItemId);
                }
            }
            return result;
        }

        // Otherwise the server request is queued.
        final CinemaWatchlistModifyData d = new CinemaWatchlistModifyData();
        d.inListener = inListener;
        d.inItemId = inItemId;
        d.inAdd = inAdd;

        Message mMessage = Message.obtain(aBackgroundHandler,
                MSG_CINEMA_WATCHLIST_MODIFY, d
        );
        mMessage.sendToTarget();

        // Null when the result will come later through the listener.
        return null;
    }

    /**
     * With a session, sends add or remove and returns the server's list; without one, changes the
     * list locally.
     */
    private void handleModifyCinemaWatchlist(Message message)
    {
        Log.d(this, ".handleModifyCinemaWatchlist(...)");

        CinemaWatchlistModifyData d = (CinemaWatchlistModifyData) message.obj;

        // Checked again on the background thread.
        if (hasSession())
        {
            final HttpClient client = HttpClient.acquire(aContext);
            try
            {
                SessionTaskCinemaWatchlistModify task = new SessionTaskCinemaWatchlistModify();
                // Action and id go in the JSON "data" field.
                HttpClient.execute(aContext, aUrlCinemaModifyWatchlist, toDataMap("action",
                        d.inAdd ? "add" : "remove", "id", String.valueOf(d.inItemId)), task, client, 10);

                // Read before the failure check, so the list is merged even when the change
                // failed.
                d.outItems = task.getWatchItemIds();

                // Posts only when there is a list to merge or a listener to inform.
                if (task.getState().isFailure() || task.isFailed())
                {
                    if (d.outItems != null || d.inListener != null)
                    {
                        d.outMessage = task.getMessage();
                        Message.obtain(aForegroundHandler,
                                MSG_CINEMA_WATCHLIST_MODIFY_FAILURE, d
                        ).sendToTarget();
                    }
                }
                else
                {
                    if (d.outItems != null || d.inListener != null)
                    {
                        Message.obtain(aForegroundHandler,
                                MSG_CINEMA_WATCHLIST_MODIFY_SUCCESS, d
                        ).sendToTarget();
                    }
                }
            }
            finally
            {
                HttpClient.release();
            }
        }
        else
        {
            // Local change when the session ended after queueing.
            d.outResult = CinemaOverseer.modifyWatchList(d.inItemId, d.inAdd);
            if (d.inListener != null)
            {
                if (d.outResult ==
                        ModificationResult.Failure)
                {
                    Message.obtain(aForegroundHandler,
                            MSG_CINEMA_WATCHLIST_MODIFY_FAILURE, d
                    ).sendToTarget();
                }
                else
                {
                    Message.obtain(aForegroundHandler,
                            MSG_CINEMA_WATCHLIST_MODIFY_SUCCESS, d
                    ).sendToTarget();
                }
            }
        }
    }

    /**
     * Merges the returned list and reports success with outResult.
     */
    private void handleModifyCinemaWatchlistSuccess(Message message)
    {
        Log.d(this, ".handleWatchItemSuccess(...)");

        CinemaWatchlistModifyData d = (CinemaWatchlistModifyData)
                message.obj;
        // Only the cinema watch list is passed; all other parts stay.
        if (d.outItems != null)
        {
            synchronize(null, null, null, null, d.outItems, false);
        }
        else if (d.outResult != null)
        {
            if (d.outResult == ModificationResult.Failure)
            { // This is a logical mistake and should
// never appear
                Log.e(this, "Wrong state!");
            }
        }
        // For a server change outResult is null, so the listener gets a null result.
        if (d.inListener != null)
        {
            d.inListener.onCinemaWatchlistModifySuccess(null, d.outResult, d.inItemId);
        }
    }

    /**
     * Merges any returned list, then reports Failure.
     */
    private void handleModifyCinemaWatchlistFailure(Message message)
    {
        Log.d(this, ".handleWatchItemFailure(...)");

        CinemaWatchlistModifyData d = (CinemaWatchlistModifyData)
                message.obj;
        // The list is merged even on failure.
        if (d.outItems != null)
        {
            synchronize(null, null, null, null, d.outItems, false);
        }
        if (d.inListener != null)
        {
            d.inListener.onCinemaWatchlistModifyFailed(null,
                    ModificationResult.Failure,
                    d.inItemId);
        }
    }

    /**
     * Queues a play-time request for the given theaters; null or empty means no filter.
     */
    public void getPlayTimes(long[] inTheaterIds, PlayTimesListener inListener)
    {
        PlayTimesData d = new PlayTimesData();
        d.inListener = inListener;
        d.inTheaterIds = inTheaterIds;

        Message mMessage = Message.obtain(aBackgroundHandler, MSG_CINEMA_PLAY_TIMES, d
        );
        mMessage.sendToTarget();
    }

    /**
     * Builds the theater filter, runs the request and posts the presentations or the failure.
     */
    private void handleGetPlayTimes(Message msg)
    {
        PlayTimesData d = (PlayTimesData) msg.obj;
        try
        {
            HttpClient hc = HttpClient.acquire(aContext);
            SessionTaskPlayTimes st = new SessionTaskPlayTimes();

            JSONObject mRequest;
            try
            {
                // Starts empty; without theater ids "{}" is sent.
                mRequest = new JSONObject();
                // The theater filter is only added when ids were given.
                if (d.inTheaterIds != null && d.inTheaterIds.length > 0)
                {
                    JSONArray a = new JSONArray();
                    for (long inTheaterId : d.inTheaterIds)
                    {
                        a.put(inTheaterId);
                    }
                    // Ids are sent under "theater".
                    mRequest.put("theater", a);
                }
            }
            catch (JSONException e1)
            {
                // No message is set on this path, so the listener gets null.
                e1.printStackTrace();
                Message.obtain(aForegroundHandler, MSG_CINEMA_PLAY_TIMES_FAILURE, d
                ).sendToTarget();
                return;
            }

            // The filter travels as the "data" query parameter.
            HttpClient.execute(aContext,
                    Uri.parse(aUrlCinemaPlayTimes).buildUpon()
                            .appendQueryParameter("data", mRequest.toString()).toString(), null, st, hc, 10);
// Success
            if (!st.getState().isFailure())
            {
                // The parsed presentations go to the main thread.
                d.outItems = st.getItems();
                Message.obtain(aForegroundHandler, MSG_CINEMA_PLAY_TIMES_SUCCESS, d
                ).sendToTarget();
            }
            else
            {
// Get a default message
                String message = Helper.selectNotEmpty(st.getMessage(),
                        "Es ist ein Fehler bei der \u00dcbertragung aufgetreten");
                d.outMessage = message;
                Message.obtain(aForegroundHandler, MSG_CINEMA_PLAY_TIMES_FAILURE, d
                ).sendToTarget();
            }
        }
        finally
        {
            HttpClient.release();
        }
    }

    /**
     * Forwards the presentations with the theater ids that were requested.
     */
    private void handleGetPlayTimesSuccess(Message message)
    {
        PlayTimesData d = (PlayTimesData) message.obj;
        if (d.inListener != null)
            d.inListener.onPlayTimesSuccess(d.outItems, d.inTheaterIds);
    }

    /**
     * Forwards the failure message with the requested ids.
     */
    private void handleGetPlayTimesFailed(Message message)
    {
        PlayTimesData d = (PlayTimesData) message.obj;
        if (d.inListener != null)
            d.inListener.onPlayTimesFailed(d.outMessage, d.inTheaterIds);
    }

    public static void cookieRefresh(Context context, String url)
    {
    }

    public void cookieRefresh(String url)
    {
    }

    /**
     * Ids in, movies out, for getCinemaWatchlistItems.
     */
    private static class CinemaWatchlistItemsData
    {
        CinemaWatchlistItemsListener inListener;
        ArrayList<Long> inItemsIds;
        ArrayList<Movie> outItems;
        String outMessage;
    }

    /**
     * Callbacks for getCinemaWatchlistItems.
     */
    public interface CinemaWatchlistItemsListener
    {
        public void onCinemaWatchlistItemsSuccess(ArrayList<Movie> items);

        public void onCinemaWatchlistItemsFailed(String errorMessage);
    }

    /**
     * Carries one cinema watch-list change to the background thread and back.
     */
    private static class CinemaWatchlistModifyData
    {
        CinemaWatchlistModifyListener inListener;
        long inItemId;
        boolean inAdd;
        String outMessage;
        /**
         * The server's full cinema watch list after the change.
         */
        ArrayList<Long> outItems;
        /**
         * Set only on the path without a session.
         */
        ModificationResult outResult;
    }

    /**
     * Callbacks for modifyCinemaWatchlist; they may run synchronously inside it.
     */
    public interface CinemaWatchlistModifyListener
    {
        public void onCinemaWatchlistModifySuccess(String message, ModificationResult result,
                                                   long itemId);

        public void onCinemaWatchlistModifyFailed(String message, ModificationResult result,
                                                  long itemId);

    }

    /**
     * Movie id in, movie details out.
     */
    private static class CinemaMovieDetailsData
    {
        CinemaMovieDetailsListener listener;
        long inDetailId;
        Movie outItem;
        String outMessage;
    }

    /**
     * Callbacks for getCinemaMovieDetails; both get the requested id back.
     */
    public interface CinemaMovieDetailsListener
    {
        public void onCinemaMovieDetailsSuccess(Movie item, long inItemId);

        public void onCinemaMovieDetailsFailed(long inItemId, String message);
    }

    /**
     * Filled from SessionTaskGetCinemaData on success.
     */
    private static class CinemaDataData
    {
        CinemaDataListener listener;
        String outMessage;
        ArrayList<FilterBase> outCategories;
        ArrayList<FilterBase> outSortFields;
        ArrayList<FilterBase> outCinemaFilter;
        ArrayList<FilterBase> outLocations;
        ArrayList<FilterBase> outRegions;
        ArrayList<FilterBase> outDates;
        ArrayList<Theater> outTheaters;
        String outDateRangeMin;
        String outDateRangeMax;
        String outImageServer;
    }

    /**
     * Callbacks for getCinemaData.
     */
    public interface CinemaDataListener
    {
        public void onCinemaDataSuccess(String imageServer, @NonNull ArrayList<FilterBase> categories,
                                        @NonNull ArrayList<FilterBase> sortFields,
                                        @NonNull ArrayList<FilterBase> cinemaFilter,
                                        @NonNull ArrayList<FilterBase> locations,
                                        @NonNull ArrayList<FilterBase> regions,
                                        @NonNull ArrayList<FilterBase> dates,
                                        @NonNull ArrayList<Theater> theaters, String dateRangeMin,
                                        String dateRangeMax);

        public void onCinemaDataFailed(String message);
    }

    /**
     * Theater ids in, presentations out.
     */
    private static class PlayTimesData
    {
        PlayTimesListener inListener;
        /**
         * Handed back unchanged to both callbacks.
         */
        long[] inTheaterIds;

        ArrayList<Presentation> outItems;
        String outMessage;
        boolean outRequestFinished;
    }

    /**
     * Callbacks for getPlayTimes.
     */
    public interface PlayTimesListener
    {
        public void onPlayTimesFailed(String message, long[] inTheaterIds);

        public void onPlayTimesSuccess(ArrayList<Presentation> items, long[] inTheaterIds);
    }

    /**
     * Type and raw query in, movies and the finished flag out.
     */
    private static class CinemaMovieItemsData
    {
        String inRequestParams;
        CinemaOverseer.CinemaType inType;
        CinemaMovieItemsListener inListener;

        ArrayList<Movie> outItems;
        String outMessage;
        boolean outRequestFinished;
    }

    /**
     * Callbacks for getCinemaMovieItems.
     */
    public interface CinemaMovieItemsListener
    {
        public void onCinemaMovieItemsSuccess(ArrayList<Movie> items,
                                              boolean requestFinished);

        public void onCinemaMovieItemsFailed(String errorMessage);
    }


    /**
     * Dispatches request messages on the background looper to the matching session handler method.
     */
    private static class BackgroundHandler extends Handler {

        /**
         * Keeps the owning handler reachable for as long as the thread's looper runs.
         */
        private SessionHandler aSessionHandler;

        BackgroundHandler(Looper aLooper, SessionHandler aSessionHandler) {

            super(aLooper);

            this.aSessionHandler = aSessionHandler;
        }


        /**
         * Runs on the session thread, so the network work of each request happens here, one
         * request at a time.
         */
        @Override
        public void handleMessage(Message pMessage) {

            // message codes of the requests to run in the background
            switch (pMessage.what) {

                case MSG_SESSION_PULSE:
                    aSessionHandler.handleSessionPulse(pMessage);
                    break;

                case MSG_USER_LOGIN:
                    aSessionHandler.handleLogin(pMessage);
                    break;

                case MSG_USER_LOGIN_SAVE:
                    aSessionHandler.handleLoginSave(pMessage);
                    break;

                case MSG_USER_LOGOUT:
                    aSessionHandler.handleLogout(pMessage);
                    break;

                case MSG_USER_SAVE:
                    aSessionHandler.handleSave(pMessage);
                    break;

                case MSG_APPSTART:
                    aSessionHandler.handleAppStart(pMessage);
                    break;

                case MSG_USER_REGISTER:
                    aSessionHandler.handleRegister(pMessage);
                    break;

                case MSG_USER_WATCH_ITEM:
                    aSessionHandler.handleWatchItem(pMessage);
                    break;

                case MSG_PRESELECTION:
                    aSessionHandler.handleLoadPreselection(pMessage);
                    break;

                case MSG_REDEEM_COUPON:
                    aSessionHandler.handleRedeemCoupon(pMessage);
                    break;

                case MSG_SUBSCRIBER_CHECK:
                    aSessionHandler.handleSubscriberCheck(pMessage);
                    break;

                case MSG_SUBSCRIBER_CONFIRM:
                    aSessionHandler.handleSubscriberConfirm(pMessage);
                    break;

                case MSG_USER_QUIZ_DATA_LOAD:
                    aSessionHandler.handleUserQuizDataLoad(pMessage);
                    break;

                case MSG_USER_QUIZ_DATA_SAVE:
                    aSessionHandler.handleUserQuizDataSave(pMessage);
                    break;

                case MSG_ON_DEMAND_DATA:
                    aSessionHandler.handleOnDemandData(pMessage);
                    break;

                case MSG_ON_DEMAND_ITEMS:
                    aSessionHandler.handleOnDemandItems(pMessage);
                    break;

                case MSG_ON_DEMAND_DETAILS:
                    aSessionHandler.handleOnDemandDetails(pMessage);
                    break;

                case MSG_ON_DEMAND_WATCHLIST_ITEMS:
                    aSessionHandler.handleOnDemandWatchlistItems(pMessage);
                    break;

                case MSG_ON_DEMAND_WATCHLIST_MODIFY:
                    aSessionHandler.handleModifyOnDemandWatchlist(pMessage);
                    break;

                case MSG_CINEMA_DATA:
                    aSessionHandler.handleGetCinemaData(pMessage);
                    break;

                case MSG_CINEMA_MOVIE_DETAILS:
                    aSessionHandler.handleGetCinemaMovieDetails(pMessage);
                    break;

                case MSG_CINEMA_MOVIE_ITEMS:
                    aSessionHandler.handleGetCinemaMovieItems(pMessage);
                    break;

                case MSG_CINEMA_WATCHLIST_ITEMS:
                    aSessionHandler.handleCinemaWatchlistItems(pMessage);
                    break;

                case MSG_CINEMA_WATCHLIST_MODIFY:
                    aSessionHandler.handleModifyCinemaWatchlist(pMessage);
                    break;

                case MSG_CINEMA_PLAY_TIMES:
                    aSessionHandler.handleGetPlayTimes(pMessage);
                    break;
            }
        }
    }


    /**
     * Dispatches result messages on the foreground looper to the matching session handler method.
     */
    private static class ForegroundHandler extends Handler {

        private SessionHandler aSessionHandler;

        ForegroundHandler(Looper aLooper, SessionHandler aSessionHandler) {

            super(aLooper);

            this.aSessionHandler = aSessionHandler;
        }

        /**
         * Runs on the main looper; the methods called here change session state and call
         * listeners.
         */
        @Override
        public void handleMessage(Message pMessage) {

            // message codes of the success and failure results
            switch (pMessage.what) {

                case MSG_SESSION_PULSE_SUCCESS:
                    aSessionHandler.handlePulseSuccess(pMessage);
                    break;

                case MSG_SESSION_PULSE_FAILURE:
                    aSessionHandler.handlePulseFailure(pMessage);
                    break;

                case MSG_USER_LOGIN_SUCCESS:
                    aSessionHandler.handleLoginSuccess(pMessage);
                    break;

                case MSG_USER_LOGIN_FAILURE:
                    aSessionHandler.handleLoginFailure(pMessage);
                    break;

                case MSG_USER_LOGIN_SAVE_SUCCESS:
                    aSessionHandler.handleLoginSaveSuccess(pMessage);
                    break;

                case MSG_USER_LOGIN_SAVE_FAILURE:
                    aSessionHandler.handleLoginSaveFailure(pMessage);
                    break;

                case MSG_USER_LOGOUT_SUCCESS:
                    aSessionHandler.handleLogoutSuccess(pMessage);
                    break;

                case MSG_USER_LOGOUT_FAILURE:
                    aSessionHandler.handleLogoutFailure(pMessage);
                    break;

                case MSG_USER_SAVE_SUCCESS:
                    aSessionHandler.handleSaveSuccess(pMessage);
                    break;

                case MSG_USER_SAVE_FAILURE:
                    aSessionHandler.handleSaveFailure(pMessage);
                    break;

                case MSG_APPSTART_UPDATE:
                    aSessionHandler.handleAppStartUpdate(pMessage);
                    break;

                case MSG_APPSTART_SUCCESS:
                    aSessionHandler.handleAppStartSuccess(pMessage);
                    break;

                case MSG_APPSTART_FAILURE:
                    aSessionHandler.handleAppStartFailure(pMessage);
                    break;

                case MSG_USER_REGISTER_SUCCESS:
                    aSessionHandler.handleRegisterSuccess(pMessage);
                    break;

                case MSG_USER_REGISTER_FAILURE:
                    aSessionHandler.handleRegisterFailure(pMessage);
                    break;

                case MSG_USER_WATCH_ITEM_SUCCESS:
                    aSessionHandler.handleWatchItemSuccess(pMessage);
                    break;

                case MSG_USER_WATCH_ITEM_FAILURE:
                    aSessionHandler.handleWatchItemFailure(pMessage);
                    break;

                case MSG_PRESELECTION_SUCCESS:
                    aSessionHandler.handleLoadPreselectionSuccess(pMessage);
                    break;

                case MSG_PRESELECTION_FAILURE:
                    aSessionHandler.handleLoadPreselectionFailure(pMessage);
                    break;

                case MSG_REDEEM_COUPON_SUCCESS:
                    aSessionHandler.handleRedeemCouponSuccess(pMessage);
                    break;

                case MSG_REDEEM_COUPON_FAILURE:
                    aSessionHandler.handleRedeemCouponFailure(pMessage);
                    break;

                case MSG_SUBSCRIBER_CHECK_SUCCESS:
                    aSessionHandler.handleSubscriberCheckSuccess(pMessage);
                    break;

                case MSG_SUBSCRIBER_CHECK_FAILURE:
                    aSessionHandler.handleSubscriberCheckFailure(pMessage);
                    break;

                case MSG_SUBSCRIBER_CONFIRM_SUCCESS:
                    aSessionHandler.handleSubscriberConfirmSuccess(pMessage);
                    break;

                case MSG_SUBSCRIBER_CONFIRM_FAILURE:
                    aSessionHandler.handleSubscriberConfirmFailure(pMessage);
                    break;

                case MSG_USER_QUIZ_DATA_LOAD_SUCCESS:
                    aSessionHandler.handleUserQuizDataLoadSuccess(pMessage);
                    break;

                case MSG_USER_QUIZ_DATA_LOAD_FAILURE:
                    aSessionHandler.handleUserQuizDataLoadFailure(pMessage);
                    break;

                case MSG_USER_QUIZ_DATA_SAVE_SUCCESS:
                    aSessionHandler.handleUserQuizDataSaveSuccess(pMessage);
                    break;

                case MSG_USER_QUIZ_DATA_SAVE_FAILURE:
                    aSessionHandler.handleUserQuizDataSaveFailure(pMessage);
                    break;

                case MSG_ON_DEMAND_DATA_SUCCESS:
                    aSessionHandler.handleOnDemandDataSuccess(pMessage);
                    break;

                case MSG_ON_DEMAND_DATA_FAILURE:
                    aSessionHandler.handleOnDemandDataFailed(pMessage);
                    break;

                case MSG_ON_DEMAND_ITEMS_SUCCESS:
                    aSessionHandler.handleOnDemandItemsSuccess(pMessage);
                    break;

                case MSG_ON_DEMAND_ITEMS_FAILURE:
                    aSessionHandler.handleOnDemandItemsFailed(pMessage);
                    break;

                case MSG_ON_DEMAND_DETAILS_SUCCESS:
                    aSessionHandler.handleOnDemandDetailsSuccess(pMessage);
                    break;

                case MSG_ON_DEMAND_DETAILS_FAILURE:
                    aSessionHandler.handleOnDemandDetailsFailed(pMessage);
                    break;

                case MSG_ON_DEMAND_WATCHLIST_ITEMS_SUCCESS:
                    aSessionHandler.handleOnDemandWatchlistItemsSuccess(pMessage);
                    break;

                case MSG_ON_DEMAND_WATCHLIST_ITEMS_FAILURE:
                    aSessionHandler.handleOnDemandWatchlistItemsFailed(pMessage);
                    break;

                case MSG_ON_DEMAND_WATCHLIST_MODIFY_SUCCESS:
                    aSessionHandler.handleModifyOnDemandWatchlistSuccess(pMessage);
                    break;

                case MSG_ON_DEMAND_WATCHLIST_MODIFY_FAILURE:
                    aSessionHandler.handleModifyOnDemandWatchlistFailure(pMessage);
                    break;

                case MSG_GET_QUIZ_SUCCESS:
                    aSessionHandler.handleGetQuizSuccess(pMessage);
                    break;

                case MSG_GET_TV_TOPICS_SUCCESS:
                    aSessionHandler.handleGetTVTopicsSuccess(pMessage);
                    break;

                case MSG_CINEMA_DATA_SUCCESS:
                    aSessionHandler.handleGetCinemaDataSuccess(pMessage);
                    break;

                case MSG_CINEMA_DATA_FAILURE:
                    aSessionHandler.handleGetCinemaDataFailure(pMessage);
                    break;

                case MSG_CINEMA_MOVIE_DETAILS_SUCCESS:
                    aSessionHandler.handleGetCinemaMovieDetailsSuccess(pMessage);
                    break;

                case MSG_CINEMA_MOVIE_DETAILS_FAILURE:
                    aSessionHandler.handleGetCinemaMovieDetailsFailure(pMessage);
                    break;

                case MSG_CINEMA_MOVIE_ITEMS_SUCCESS:
                    aSessionHandler.handleGetCinemaMovieItemsSuccess(pMessage);
                    break;

                case MSG_CINEMA_MOVIE_ITEMS_FAILURE:
                    aSessionHandler.handleGetCinemaMovieItemsFailed(pMessage);
                    break;

                case MSG_CINEMA_WATCHLIST_ITEMS_SUCCESS:
                    aSessionHandler.handleCinemaWatchlistItemsSuccess(pMessage);
                    break;

                case MSG_CINEMA_WATCHLIST_ITEMS_FAILURE:
                    aSessionHandler.handleCinemaWatchlistItemsFailed(pMessage);
                    break;

                case MSG_CINEMA_WATCHLIST_MODIFY_SUCCESS:
                    aSessionHandler.handleModifyCinemaWatchlistSuccess(pMessage);
                    break;

                case MSG_CINEMA_WATCHLIST_MODIFY_FAILURE:
                    aSessionHandler.handleModifyCinemaWatchlistFailure(pMessage);
                    break;

                case MSG_CINEMA_PLAY_TIMES_SUCCESS:
                    aSessionHandler.handleGetPlayTimesSuccess(pMessage);
                    break;

                case MSG_CINEMA_PLAY_TIMES_FAILURE:
                    aSessionHandler.handleGetPlayTimesFailed(pMessage);
                    break;
            }
        }
    }

    /**
     * Holds one app start's data across the background and main threads. Its detail-listener
     * methods are all empty.
     */
    private static class AppStartData implements IBroadcastDataNGListener {
        AppStartListener inListener;
        ArrayList<Long> outCinemaWatchItems;
        /**
         * outProgress is the text shown by the update callback; the base paths are already
         * completed to full URLs.
         */
        String outMessage, outProgress, outChannelBasePath, outGenreBasePath, outDataRequestUrl, outDataRequestUrlQS, outAppDataAdvertisingId;
        ArrayList<Long> outOnDemandWatchItems;
        ChannelGroup[] outAppDataChannelGroups, outChannelGroups;
        Channel[] outAppDataChannels;
        Genre[] outAppDataGenres;
        UserProfile outUserProfile;
        WatchItemNG[] outWatchItems;
        ListingAdsNG outAppDataAdsCalendar, outAppDataAdsDetails, outAppDataAdsHighlighs, outAppDataAdsProgram, outAppDataAdsSearch, outAppDataAdsTVTopics, outAppDataAdsTVPlaner;
        SASInterstitialAd outAppDataAdsInterstitial;
        /**
         * The resume flag is carried in the holder together with two app-data switches.
         */
        boolean inResume, outAppDataCouponSupportEnabled, outAppDataRatingPopupEnabled;
        int outAppDataChannelsPerRequest, outAppDataPastCalendarDays, outAppDataWatchItemLimit;

        @Override
        public void onBroadcastDataStart(BroadcastDataNG pData) {}

        @Override
        public void onBroadcastDataUpdate(BroadcastDataNG pData) {}

        @Override
        public void onBroadcastDataFailed(BroadcastDataNG pData, String pMessage) {}

        @Override
        public void onBroadcastDataDone(BroadcastDataNG pData) {}

    }

}
