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

	private static final String SESSION_PREF_PROP_AUTOLOGIN = "autologin";

	private static final String SESSION_PREF_PROP_PASSWORD = "password";

	private static final String SESSION_PREF_PROP_SESSION_NAME = "sessionName";

	private static final String SESSION_PREF_PROP_SESSION_VALUE = "sessionValue";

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
	 * Pulse messages are matched by this code in hasMessages and removeMessages, so it must stay
	 * distinct from every other code sent to the background handler.
	 */
	private static final int MSG_SESSION_PULSE = 1;

	private static final int MSG_SESSION_PULSE_SUCCESS = 2;

	private static final int MSG_SESSION_PULSE_FAILURE = 3;

	private static final int MSG_USER_LOGIN = 4;
	private static final int MSG_USER_LOGIN_SUCCESS = 5;
	private static final int MSG_USER_LOGIN_FAILURE = 6;
	private static final int MSG_USER_LOGIN_SAVE = 7;
	private static final int MSG_USER_LOGIN_SAVE_SUCCESS = 8;
	private static final int MSG_USER_LOGIN_SAVE_FAILURE = 9;
	private static final int MSG_USER_LOGOUT = 10;
	private static final int MSG_USER_LOGOUT_SUCCESS = 11;
	private static final int MSG_USER_LOGOUT_FAILURE = 12;
	private static final int MSG_USER_SAVE = 13;
	private static final int MSG_USER_SAVE_SUCCESS = 14;
	private static final int MSG_USER_SAVE_FAILURE = 15;
	private static final int MSG_APPSTART = 16;
	private static final int MSG_APPSTART_UPDATE = 17;
	private static final int MSG_APPSTART_SUCCESS = 18;
	private static final int MSG_APPSTART_FAILURE = 19;
	private static final int MSG_USER_REGISTER = 20;
	private static final int MSG_USER_REGISTER_SUCCESS = 21;
	private static final int MSG_USER_REGISTER_FAILURE = 22;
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
	private static final int MSG_GET_QUIZ_SUCCESS = 99;
	private static final int MSG_GET_TV_TOPICS_SUCCESS = 100;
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

	private long aSessionTimeout = -1L;

	/**
	 * Session duration: 45 min
	 */
	private long aSessionDuration = 45L * 60L * 1000L;

	private boolean aPulseEnabled;

	private Handler aForegroundHandler;
	private Handler aBackgroundHandler;

	private Context aContext;

	private AbstractSession aSession;

	final private String aUrlFmt;
	final private String aUrlRoot;
	final private String aDomain;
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

	public SessionHandler(final Context context, final AbstractSession session) {

		// Session work runs on this dedicated thread. getLooper() waits for the looper and returns
		// null only if the thread is not alive, which aborts construction.
		final HandlerThread thread = new HandlerThread("SessionHandler");
		thread.start();

		final Looper looper = thread.getLooper();
		if (looper == null) {
			throw new RuntimeException("failed to create session handler");
		}

		aBackgroundHandler = new BackgroundHandler(looper, this);
		// Results are posted back on the application's main looper.
		aForegroundHandler = new ForegroundHandler(context.getMainLooper(), this);

		aContext = context;
		aSession = session;

		// CookieSyncManager.getInstance() throws unless createInstance has run first, so this has
		// to happen before any request.
		CookieSyncManager.createInstance(aContext);

		aUrlFmt = aContext.getString(R.string.user_agent_url_format);
		// The format takes one string argument, the path. Passing "/" yields the site root, whose
		// host becomes aDomain. Only this call fixes the locale; the others use the default
		// locale.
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

		// Runs last because it needs aContext and aSession, and synchronize reads the session.
		loadAppData();
	}

	/**
	 * Tries the saved copy in the files directory first, then the bundled asset, and the first one
	 * that parses without a failure state wins. If the local file parses with a failure state, it
	 * is kept and the asset is used. Only an IOException deletes it. If both sources fail, nothing
	 * is synchronized and the session keeps its current data.
	 */
	private void loadAppData() {
		try {
			if (DebugFlags.APP_START_TIMER) Log.d("APP_START_TIMER", "loadAppData: " + System.currentTimeMillis());
			final File lFile = new File(aContext.getFilesDir(), "appdata");
			if (lFile.exists()) {
				try {
					final InputStream lInputStream = new FileInputStream(lFile);
					try {
						final SessionTaskAppData task = new SessionTaskAppData(aContext);
						task.onProcess(lInputStream);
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
					// unreadable local copy: drop it and fall back to the bundled asset
					Log.e(this, e);
					lFile.delete();
				}
			}

			// Also reached when the local file exists but reported a failure state, or was deleted
			// above.
			try {
				final InputStream lInputStream = aContext.getAssets().open("appdata");
				try {
					final SessionTaskAppData task = new SessionTaskAppData(aContext);
					task.onProcess(lInputStream);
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

			// Reached only when neither source produced a successful parse.
			Log.e(this, "Failed to load appdata!");
		} catch (Throwable thrown) {
			// Any other throwable, including a RuntimeException from parsing, is handed to
			// rethrow$ and whatever it returns is thrown.
			throw rethrow$(thrown);
		}
	}

	/**
	 * Writes only genres, channels, main channel groups and the two counts. channelsPerRequest and
	 * watchItemLimit are left out when they are zero or negative. Only a JSONException is caught
	 * here.
	 */
	private void saveAppData() {
		try {
			final JSONObject lObject = new JSONObject();

			final JSONArray lGenresArray = new JSONArray();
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
			// The key "searchtypes" matches LOCAL_PREF_PROP_CHANNELS, but this is the appdata
			// file, not the "local" preference store.
			lObject.put("searchtypes", lChannelGroups);

			if (aSession.aChannelsPerRequest > 0) {
				lObject.put("channelsPerRequest", aSession.aChannelsPerRequest);
			}

			if (aSession.aWatchItemLimit > 0) {
				lObject.put("watchItemLimit", aSession.aWatchItemLimit);
			}

			// Same file name that loadAppData reads first, so this copy overrides the bundled
			// asset on the next start.
			final File appdata = new File(aSession.aContext.getFilesDir(), "appdata");
			FileManager.putContent(appdata, lObject.toString());
		} catch (JSONException e) {
			Log.e(this, e);
		}
	}

	/**
	 * True as soon as the key exists, even if its content would fail to parse in loadLocalData.
	 */
	public boolean hasLocalData() {
		final SharedPreferences lPreferences = aContext.getSharedPreferences(LOCAL_PREFERENCES, Context.MODE_PRIVATE);
		return lPreferences.contains(LOCAL_PREF_PROP_CHANNELS);
	}

	private void loadLocalData() {
		if (DebugFlags.APP_START_TIMER) Log.d("APP_START_TIMER", "loadLocalData: " + System.currentTimeMillis());
		final SharedPreferences lPreferences = aContext.getSharedPreferences(LOCAL_PREFERENCES, Context.MODE_PRIVATE);
		if (lPreferences.contains(LOCAL_PREF_PROP_CHANNELS)) {
			try {
				final JSONArray lChannelsArray = new JSONArray(lPreferences.getString(LOCAL_PREF_PROP_CHANNELS, ""));

				// One slot per stored entry; an empty stored array leaves the session unchanged
				// and keeps the key.
				final ChannelGroup[] lUserChannels = new ChannelGroup[lChannelsArray.length()];

				for (int i = 0, n = lUserChannels.length; i < n; ++i) {
					lUserChannels[i] = ChannelGroup.fromObject(lChannelsArray.getJSONObject(i));
					lUserChannels[i].retain(aSession.aChannels);
				}

				if (lUserChannels.length > 0) {

					// The group with id -3 only decides which branch runs. When it is present, the
					// group matching the first stored group's id is updated in place. When it is
					// absent, the stored group is prepended instead. Only lUserChannels[0] is ever
					// applied; any further stored groups are parsed and then dropped.
					if (ChannelGroup.findItem((short) -3, aSession.aMainAllChannelGroups) != null) {
						for (ChannelGroup channelGroup : aSession.aMainAllChannelGroups) {
							if (channelGroup.getId() == lUserChannels[0].getId()) {
								channelGroup.update(lUserChannels[0]);
								break;
							}
						}
					} else {
						final ChannelGroup[] channelGroups = new ChannelGroup[aSession.aMainAllChannelGroups.length + 1];
						channelGroups[0] = lUserChannels[0];
						// Existing groups shift one slot to the right. For example, 4 existing
						// groups become a 5-slot array with the stored group at index 0 and the
						// old ones at 1 to 4.
						System.arraycopy(aSession.aMainAllChannelGroups, 0, channelGroups, 1, aSession.aMainAllChannelGroups.length);
						aSession.aMainAllChannelGroups = channelGroups;
					}

					// Clearing the edit copies and notifying both observables lets listeners
					// rebuild from the updated main groups.
					aSession.aEditUserChannelGroupsSnapshot = null;
					aSession.aEditUserChannelGroups = null;
					aSession.aEditUserChannelGroupsObservable.notifyChanged();
					aSession.aMainChannelGroupsObservable.notifyChanged();
				}

			} catch (Throwable e) {
				Log.e(this, e);
				// Any failure removes the key, so a bad stored value is not parsed again on the
				// next load, and hasLocalData then returns false.
				lPreferences.edit().remove(LOCAL_PREF_PROP_CHANNELS).apply();
			}
			return;
		}
	}

	/**
	 * Groups without channels are skipped, so an all-empty edit still stores "[]". hasLocalData
	 * then reports true, and loading finds nothing to apply. aEditUserChannelGroups must be
	 * non-null here, because loadLocalData sets it to null and the for-each would throw a
	 * NullPointerException.
	 */
	void saveLocalData() {
		try {
			final JSONArray lChannelArray = new JSONArray();
			for (EditChannelGroup channelGroup : aSession.aEditUserChannelGroups) {
				if (channelGroup.getChannels().length > 0) {
					lChannelArray.put(channelGroup.toJSONObject());
				}
			}

			final SharedPreferences prefs = aContext.getSharedPreferences(LOCAL_PREFERENCES, Context.MODE_PRIVATE);
			// apply() writes asynchronously, so the preference file may not yet hold the value
			// when this method returns.
			prefs.edit()
					.putString(LOCAL_PREF_PROP_CHANNELS, lChannelArray.toString())
					.apply();

		} catch (JSONException e) {
			Log.e(this, e);
		}
	}

	public void enableSessionPulse() {
		Log.d(this, ".enablePulse()");
		aPulseEnabled = true;
		registerSessionPulse();
	}

	/**
	 * The flag is cleared before removal so that registerSessionPulse refuses to queue a new pulse
	 * afterwards. A pulse already being handled is not interrupted by removeMessages.
	 */
	public void disableSessionPulse() {
		Log.d(this, ".disablePulse()");
		aPulseEnabled = false;
		unregisterSessionPulse();
	}

	/**
	 * At most one pulse is queued at a time; the delay is SESSION_PULSE_INTERVAL, 300000 ms, which
	 * is 5 minutes.
	 */
	private void registerSessionPulse() {
		if (!aPulseEnabled) {
			return;
		}

		// Without this check, repeated calls would stack several pulses on the background queue.
		if (aBackgroundHandler.hasMessages(MSG_SESSION_PULSE)) {
			return;
		}

		Log.d(this, ".registerSessionPulse()" + " -> " + SESSION_PULSE_INTERVAL + "ms");
		aBackgroundHandler.sendEmptyMessageDelayed(MSG_SESSION_PULSE, SESSION_PULSE_INTERVAL);
	}

	private void unregisterSessionPulse() {
		if (aBackgroundHandler.hasMessages(MSG_SESSION_PULSE)) {
			Log.d(this, ".unregisterSessionPulse()");
			aBackgroundHandler.removeMessages(MSG_SESSION_PULSE);

			return;
		}
	}

}
