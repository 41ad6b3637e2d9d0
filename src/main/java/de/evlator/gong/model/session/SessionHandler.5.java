package de.evlator.gong.model.session;

import static de.evlator.gong.model.AbstractItemUpdate.SAME;
import static de.evlator.gong.model.AbstractItemUpdate.UPDATE;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObservable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import de.evlator.gong.model.AbstractItemUpdate;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.Genre;
import de.evlator.gong.model.Quiz;
import de.evlator.gong.model.UserProfile;
import de.evlator.gong.model.WatchItemNG;
import de.evlator.gong.model.cinema.CinemaOverseer;
import de.evlator.gong.model.onDemand.OnDemandOverseer;
import de.evlator.net.http.HttpClient;
import de.evlator.teleepg.base.R;
import de.evlator.util.DebugFlags;
import de.evlator.util.Helper;
import de.evlator.util.Log;
import java.util.ArrayList;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

// Handles the session: synchronizing app and user data into the session,
// session and login checks, and loading a user's quiz data in the background.
public class SessionHandler
{

	private Context aContext;

	// members required
	private AbstractSession aSession;


	// session refresh
	private long aSessionTimeout = -1;
	/**
	 * Sessions last 45 minutes from refreshSessionTime. Until that first runs, the timeout stays
	 * -1, so any stored session counts as due for refresh.
	 */
	private long aSessionDuration = DateUtils.MINUTE_IN_MILLIS * 45;


	private Handler aForegroundHandler;

	private Handler aBackgroundHandler;

	private final String aUrlUserQuizDataLoad;


	/**
	 * With a listener set, each request ends in at most one of these callbacks.
	 */
	public interface UserQuizLoadListener
	{

		public void onUserQuizLoadSuccess(String inMessage);

		public void onUserQuizLoadFailure(String inMessage);

		public void onUserQuizLoadMissingLogin(String inMessage);
	}

	/**
	 * The in fields are set by the caller. The out fields are filled on the background thread, and
	 * the object travels through the messages to the result handlers.
	 */
	private static class UserQuizLoadData
	{

		public int inQuizId;
		public UserQuizLoadListener inListener;

		public String outMessage;
		public SparseIntArray outAnswers;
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
		if (DebugFlags.APP_START_TIMER)
		{
			Log.d("APP_START_TIMER", "synchronizeAppData: " + System.currentTimeMillis());
		}

		// All session fields below are written while holding the session's lock.
		synchronized (aSession)
		{
			// update channels
			AbstractItemUpdate xUpdateChannels = SAME;
			AbstractItemUpdate xUpdateGenres = SAME;

			// update main channel groups
			AbstractItemUpdate xUpdateChannelGroups = SAME;
			AbstractItemUpdate[] xUpdateChannelGroup = null;


			// update items - loaded channels
			if (aChannels != null)
			{
				// update number of channels
				xUpdateChannels = aChannels.length != aSession.aChannels.length ? UPDATE : xUpdateChannels;

				// update items
				for (int i = 0; i < aChannels.length; ++i)
				{
					final Channel xChannel = Channel.findItem(aChannels[i].getId(), aSession.aChannels);

					if (xChannel != null)
					{
						xUpdateChannels = xChannel.update(aChannels[i]) == UPDATE ? UPDATE : xUpdateChannels;
						// Keeps object identity: the existing instance is updated in place and put
						// into the new array, so references held elsewhere stay part of the
						// session.
						aChannels[i] = xChannel;
					}
					else
					{
						xUpdateChannels = UPDATE;
					}
				}

				aSession.aChannels = aChannels;
				aSession.aChannelBasePath = aChannelBasePath;
			}

			if (aGenres != null)
			{
				xUpdateGenres = aGenres.length != aSession.aGenres.length ? UPDATE : xUpdateGenres;

				for (int i = 0; i < aGenres.length; ++i)
				{
					final Genre xGenre = Genre.findItem(aGenres[i].getId(), aSession.aGenres);

					if (xGenre != null)
					{
						xUpdateGenres = xGenre.update(aGenres[i]) == UPDATE ? UPDATE : xUpdateGenres;
						aGenres[i] = xGenre;
					}
					else
					{
						xUpdateGenres = UPDATE;
					}
				}

				aSession.aGenres = aGenres;
				aSession.aGenreBasePath = aGenreBasePath;
			}

			// update items - main channel groups
			if (aMainChannelGroups != null)
			{
				// update number of main channel groups
				xUpdateChannelGroups = aMainChannelGroups.length != aSession.aMainChannelGroups.length ? UPDATE : xUpdateChannelGroups;
				xUpdateChannelGroup = new AbstractItemUpdate[aMainChannelGroups.length];

				// update items
				for (int i = 0; i < aMainChannelGroups.length; ++i)
				{
					// Must run after the channel list is replaced, so each group keeps only
					// channels that still exist in the new list.
					aMainChannelGroups[i].retain(aSession.aChannels);

					final ChannelGroup xChannelGroup = ChannelGroup.findItem(aMainChannelGroups[i].getId(), aSession.aMainChannelGroups);

					if (xChannelGroup != null)
					{
						// This array runs parallel to aMainChannelGroups, which becomes
						// aSession.aMainChannelGroups, so index i in the notify loop below points
						// at the same group.
						xUpdateChannelGroup[i] = xChannelGroup.update(aMainChannelGroups[i]);
						xUpdateChannelGroups = xUpdateChannelGroup[i] == UPDATE ? UPDATE : xUpdateChannelGroups;
						aMainChannelGroups[i] = xChannelGroup;
					}
					else
					{
						// A group that is new is marked SAME, so no per-group observable fires for
						// it; only the list-level observable is notified.
						xUpdateChannelGroup[i] = SAME;
						xUpdateChannelGroups = UPDATE;
					}
				}

				aSession.aMainChannelGroups = aMainChannelGroups;

				if (aMainChannelGroups.length == 0)
				{
					aSession.aMainAllChannelGroups = ChannelGroup.EMPTY_ALL_MAIN;
				}
				else
				{
					// Layout is user group, ALL_MAIN, then the main groups; three main groups give
					// an array of five. An empty input gets the shared empty constant instead.
					final ChannelGroup[] xChannelGroups = new ChannelGroup[aMainChannelGroups.length + 2];
					xChannelGroups[0] = ChannelGroup.createUserChannelGroup();
					xChannelGroups[1] = ChannelGroup.ALL_MAIN;
					System.arraycopy(aMainChannelGroups, 0, xChannelGroups, 2, aMainChannelGroups.length);
					aSession.aMainAllChannelGroups = xChannelGroups;
				}
			}

			// Zero and negative values are ignored, so the previous limit stays.
			if (aChannelsPerRequest != aSession.aChannelsPerRequest && aChannelsPerRequest > 0)
			{
				aSession.aChannelsPerRequest = aChannelsPerRequest;
			}

			if (aWatchItemLimit != aSession.aWatchItemLimit && aWatchItemLimit > 0)
			{
				aSession.aWatchItemLimit = aWatchItemLimit;
			}

			// notify registered observers
			if (xUpdateChannels == UPDATE)
			{
				aSession.aChannelsObservable.notifyChanged();
			}

			if (xUpdateGenres == UPDATE)
			{
				aSession.aGenresObservable.notifyChanged();
			}

			if (xUpdateChannelGroup != null)
			{
				for (int i = 0; i < xUpdateChannelGroup.length; ++i)
				{
					if (xUpdateChannelGroup[i] == UPDATE)
					{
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
					final int xId = aSession.aMainChannelGroupChannelObservables.keyAt(i);
					final int xPosition = ChannelGroup.findItemPosition(xId, aSession.aMainChannelGroups);

					if (xPosition < 0)
					{
						// was not found
						aSession.aMainChannelGroupChannelObservables.valueAt(i).notifyInvalidated();
						aSession.aMainChannelGroupChannelObservables.removeAt(i);

						count -= 1;
						i -= 1;
					}
				}
			}

			// Channel changes also notify the group list, since groups were filtered against the
			// channels.
			if (xUpdateChannelGroups == UPDATE || xUpdateChannels == UPDATE)
			{
				aSession.aMainChannelGroupsObservable.notifyChanged();
			}


			// set advertising id
			aSession.aAdvertisingId = aAdvertisingId;

			// set ads interstitial
			if (aSession.aAdsInterstitial == null || !aSession.aAdsInterstitial.equals(aAdsInterstitial))
			{
				aSession.aAdsInterstitial = aAdsInterstitial;
			}

			if (aSession.aAdsInterstitial != null)
			{
				aSession.aAdsInterstitial.setAdvertisingId(aAdvertisingId);
			}

			// set ads program

			if (aSession.aAdsProgram == null || !aSession.aAdsProgram.equals(aAdsProgram))
			{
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

			// The density parameter is added only if it is neither the first parameter nor a later
			// one. For example, "a=1" on a 160 dpi screen becomes "a=1&displayDensity=199"; at 200
			// dpi and above it becomes 200.
			if (zDataRequest != null && !zDataRequest.startsWith("displayDensity=") && !zDataRequest.contains("&displayDensity="))
			{
				if (!zDataRequest.endsWith("&"))
				{
					zDataRequest += '&';
				}

				final DisplayMetrics zDisplayMetrics = aContext.getResources().getDisplayMetrics();

				if (zDisplayMetrics.densityDpi < 200)
				{
					zDataRequest += "displayDensity=199";
				}
				else
				{
					zDataRequest += "displayDensity=200";
				}
			}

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
		if (DebugFlags.APP_START_TIMER)
		{
			Log.d("APP_START_TIMER", "synchronizeUserSettings: " + System.currentTimeMillis());
		}


		// update channel groups
		AbstractItemUpdate xUpdateChannelGroups = SAME;

		// update watch items
		AbstractItemUpdate xUpdateWatchItems = SAME;

		// update items - ONLY user channel groups
		if (aMainAllChannelGroups != null)
		{
			// By contract the first element is the user channel group.
			final ChannelGroup xUserChannelGroup = aMainAllChannelGroups[0];
			final ChannelGroup xCurrentUserChannelGroup = ChannelGroup.findItem((short) -3, aSession.aMainAllChannelGroups);

			// remove channels that are not in our channel list anymore
			if (xUserChannelGroup != null && xUserChannelGroup.getChannels() != null && xUserChannelGroup.getChannels().length > 0)
			{
				xUserChannelGroup.retain(aSession.aChannels);
			}

			// When the session has no user group yet, a new one is put in front so the update loop
			// below can find it and copy the given settings into it.
			if (xCurrentUserChannelGroup == null)
			{
				final ChannelGroup xUpdatedAllChannelGroups[] = new ChannelGroup[aSession.aMainAllChannelGroups.length + 1];
				final ChannelGroup xUserChannelGroupUserOwned = ChannelGroup.createUserChannelGroup();
				xUpdatedAllChannelGroups[0] = xUserChannelGroupUserOwned;
				System.arraycopy(aSession.aMainAllChannelGroups, 0, xUpdatedAllChannelGroups, 1, aSession.aMainAllChannelGroups.length);
				aSession.aMainAllChannelGroups = xUpdatedAllChannelGroups;

				xUpdateChannelGroups = UPDATE;
			}

			if (xUserChannelGroup != null)
			{
				for (final ChannelGroup xChannelGroup : aSession.aMainAllChannelGroups)
				{
					if (xChannelGroup.getId() == xUserChannelGroup.getId())
					{
						xUpdateChannelGroups = xChannelGroup.update(xUserChannelGroup) == UPDATE ? UPDATE : xUpdateChannelGroups;

						break;
					}
				}
			}
		}

		if (aUserWatchItems != null)
		{
			xUpdateWatchItems = WatchItemManager.updateWatchItems(aSession, aUserWatchItems, true);
		}

		if (aUserProfile != null)
		{
			if (aSession.aUserProfile != null)
			{
				aSession.aUserProfile.update(aUserProfile);
			}
			else
			{
				aSession.aUserProfile = aUserProfile;
			}

			// A pending profile edit is dropped once server data has been applied.
			aSession.aEditUserProfile = null;
		}

		if (aOnDemandWatchList != null)
		{
			OnDemandOverseer.setOnDemandWatchList(aOnDemandWatchList);
		}

		if (aCinemaPlaces != null)
		{
			CinemaOverseer.setWatchList(aCinemaPlaces);
		}

		// notify registered observers
		if (xUpdateChannelGroups == UPDATE)
		{
			// Edit state is dropped so any editor starts again from the updated groups.
			aSession.aEditUserChannelGroupsSnapshot = null;
			aSession.aEditUserChannelGroups = null;
			aSession.aEditUserChannelGroupsObservable.notifyChanged();
			aSession.aMainChannelGroupsObservable.notifyChanged();
		}

		if (xUpdateWatchItems == UPDATE)
		{
			WatchItemManager.refreshWatchItems(aSession.aContext, aSession);

			// ensure that the alarm was created
			if (aAlarmEnabled)
			{
				// This only ever enables the alarm, and only when at least one watch item exists;
				// it never disables it here.
				if (WatchItemManager.getWatchItemCount() > 0)
				{
					WatchItemManager.setAlarmEnabled(aContext, true);
				}
			}

			aSession.aUserWatchItemsObservable.notifyChanged();
		}
	}

	/**
	 * Packs the key/value pairs into one JSON object sent as the single "data" field; ("a", "1")
	 * gives data={"a":"1"}.
	 */
	private static Map<String, String> toDataMap(String... keysAndValues)
	{
		final JSONObject data = new JSONObject(Helper.toMap(keysAndValues));

		return Helper.toMap("data", data.toString());
	}

	private void clearSession()
	{
		// Only the session keys are removed; stored credentials stay, and all cookies of the
		// default cookie manager are cleared.
		final SharedPreferences xPreferences = aContext.getSharedPreferences("session", Context.MODE_PRIVATE);

		if (xPreferences.contains("sessionName"))
		{
			xPreferences.edit()
				.remove("sessionName")
				.remove("sessionValue")
				.apply();
		}

		HttpClient.getDefaultCookieManager().getCookieStore().removeAll();
	}

	/**
	 * Returns whether a session is stored.
	 */
	public boolean hasSession()
	{
		// check session at all
		final SharedPreferences xPreferences = aContext.getSharedPreferences("session", Context.MODE_PRIVATE);

		// Both keys must exist and hold non-empty strings. A value stored under another type
		// throws ClassCastException and counts as no session.
		if (xPreferences.contains("sessionName") && xPreferences.contains("sessionValue"))
		{
			try
			{
				final String xSessionName = xPreferences.getString("sessionName", null);
				final String xSessionValue = xPreferences.getString("sessionValue", null);

				return !TextUtils.isEmpty(xSessionName) && !TextUtils.isEmpty(xSessionValue);
			}
			catch (final ClassCastException x)
			{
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
		// Auto login needs stored credentials as well as the flag.
		return hasLogin() && aContext.getSharedPreferences("session", Context.MODE_PRIVATE).getBoolean("autologin", false);
	}

	/**
	 * Checks if credentials are set.
	 */
	public boolean hasLogin()
	{
		// check user credentials
		final SharedPreferences xPreferences = aContext.getSharedPreferences("session", Context.MODE_PRIVATE);

		if (xPreferences.contains("username") && xPreferences.contains("password"))
		{
			try
			{
				final String xUsername = xPreferences.getString("username", null);
				final String xPassword = xPreferences.getString("password", null);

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
		if (hasSession())
		{
			// Refresh starts one minute before expiry; with the 45-minute duration, a refresh is
			// required from minute 44 on.
			final long xReferenceTime = aSessionTimeout - DateUtils.MINUTE_IN_MILLIS; // refresh if expiring in less than 1 minute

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
		return !aSession.isOnlineAppData();
	}

	/**
	 * Refresh the session timer.
	 */
	private void refreshSessionTime()
	{
		// elapsedRealtime keeps counting through sleep and ignores wall-clock changes, so the
		// timeout is unaffected by the user setting the clock.
		aSessionTimeout = SystemClock.elapsedRealtime() + aSessionDuration;
	}

	/**
	 * Returns the latest provided username.
	 */
	CharSequence getUsername()
	{
		return aContext.getSharedPreferences("session", Context.MODE_PRIVATE).getString("username", null);
	}

	/**
	 * Returns the latest provided password.
	 */
	CharSequence getPassword()
	{
		return aContext.getSharedPreferences("session", Context.MODE_PRIVATE).getString("password", null);
	}


	public Looper getLooper()
	{
		return aBackgroundHandler.getLooper();
	}

	/**
	 * An invalid id or a missing session is reported at once on the calling thread; otherwise the
	 * work moves to the background handler.
	 */
	public void loadUserQuizData(final int inQuizId, final UserQuizLoadListener inListener)
	{
		Log.d(this, ".loadUserQuizData(...)");

		if (inQuizId <= 0)
		{
			if (inListener != null)
			{
				inListener.onUserQuizLoadFailure("Es ist ein Fehler beim Sammeln der Daten aufgetreten");
			}
			return;
		}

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

		Message.obtain(aBackgroundHandler, 38, xUserQuizLoad).sendToTarget();
	}

	@SuppressWarnings("boxing")
	private void handleUserQuizDataLoad(final Message inMessage)
	{
		final UserQuizLoadData xUserQuizLoad = (UserQuizLoadData) inMessage.obj;
		// Acquire and release are paired through the finally block, so every early return still
		// releases the client.
		final HttpClient xClient = HttpClient.acquire(aContext);

		try
		{
			final SessionTaskUserQuizDataLoad xTask = new SessionTaskUserQuizDataLoad();
			final JSONObject xData = new JSONObject();

			try
			{
				xData.put("quizId", xUserQuizLoad.inQuizId);
			}
			catch (final JSONException x)
			{
				Log.e(this, x);
				// This path posts the failure even without a listener; the failure handler checks
				// for null before calling back.
				xUserQuizLoad.outMessage = "Fehler beim Sammeln der Daten";

				Message.obtain(aForegroundHandler, 40, xUserQuizLoad).sendToTarget();
				return;
			}

			HttpClient.execute(aContext, Uri.parse(aUrlUserQuizDataLoad).toString(), Helper.toMap("data", xData.toString()), xTask, xClient, 10);

			if (xTask.getState().isFailure())
			{
				// Without a listener a transport failure is dropped and nothing is posted.
				if (xUserQuizLoad.inListener != null)
				{
					xUserQuizLoad.outMessage = Helper.selectNotEmpty(xTask.getMessage(), "Es ist ein Fehler bei der \u00dcbertragung aufgetreten");
					Message.obtain(aForegroundHandler, 40, xUserQuizLoad).sendToTarget();
				}

				return;
			}

			if (xUserQuizLoad.inListener != null)
			{
				xUserQuizLoad.outMessage = xTask.getMessage();
				xUserQuizLoad.outAnswers = xTask.getAnswers();
				xUserQuizLoad.outDisclaimer = xTask.hasDisclaimerChecked();

				Message.obtain(aForegroundHandler, 39, xUserQuizLoad).sendToTarget();
			}
		}
		finally
		{
			HttpClient.release();
		}
	}

	private void handleUserQuizDataLoadSuccess(final Message inMessage)
	{
		final UserQuizLoadData xUserQuizLoad = (UserQuizLoadData) inMessage.obj;

		final Quiz xOriginal = Quiz.findItem(xUserQuizLoad.inQuizId, aSession.getQuizes());
		if (xOriginal != null)
		{
			// Works on a clone so the shared quiz list is not altered by the user's answers.
			final Quiz xQuiz = xOriginal.clone();

			if (xUserQuizLoad.outAnswers != null && xUserQuizLoad.outAnswers.size() > 0)
			{
				xQuiz.addAnswers(xUserQuizLoad.outAnswers);
				// Finished only if every question has an answer, enough are correct, and the
				// disclaimer is checked whenever the quiz has one. For example, 10 questions, 10
				// answers, 8 correct with a minimum of 7 and no disclaimer gives finished.
				if (xQuiz.getQuestionCount() == xUserQuizLoad.outAnswers.size() && xQuiz.getCorrectAnswers() >= xQuiz.getMinimumCorrect()
						&& (xQuiz.hasDisclaimer() && xUserQuizLoad.outDisclaimer || !xQuiz.hasDisclaimer()))
				{
					xQuiz.setState(Quiz.State.QUIZ_STATE_FINISHED);
				}
			}

			xQuiz.setDisclaimerChecked(xUserQuizLoad.outDisclaimer);

			// update list
			if (aSession.aUserQuizes == Quiz.EMPTY)
			{
				aSession.aUserQuizes = new Quiz[1];
				aSession.aUserQuizes[aSession.aUserQuizes.length - 1] = xQuiz;
			}
			else
			{
				if (Quiz.findItem(xQuiz.getId(), aSession.aUserQuizes) != null)
				{
					// Every entry with this id is replaced, not just the first.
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
					// Grows the array by one and appends at the end; a length of 3 becomes 4 with
					// the quiz at index 3.
					final Quiz[] xExtendedQuiz = new Quiz[aSession.aUserQuizes.length + 1];
					System.arraycopy(aSession.aUserQuizes, 0, xExtendedQuiz, 0, aSession.aUserQuizes.length);
					aSession.aUserQuizes = xExtendedQuiz;
					aSession.aUserQuizes[aSession.aUserQuizes.length - 1] = xQuiz;
				}
			}

			if (xUserQuizLoad.inListener != null)
			{
				xUserQuizLoad.inListener.onUserQuizLoadSuccess("Speichern abgeschlossen");
			}
		}
		else
		{
			if (xUserQuizLoad.inListener != null)
			{
				xUserQuizLoad.inListener.onUserQuizLoadFailure("Es ist ein Fehler beim Speichern der Daten aufgetreten");
			}
		}
	}

	private void handleUserQuizDataLoadFailure(final Message inMessage)
	{
		final UserQuizLoadData xUserQuizLoad = (UserQuizLoadData) inMessage.obj;
		String xMessage = xUserQuizLoad.outMessage;

		// A null or empty message falls back to the generic error text.
		if (TextUtils.isEmpty(xMessage))
		{
			xMessage = "Es ist ein unbekannter Fehler aufgetreten";
		}

		if (xUserQuizLoad.inListener != null)
		{
			xUserQuizLoad.inListener.onUserQuizLoadFailure(xMessage);
		}
	}
}
