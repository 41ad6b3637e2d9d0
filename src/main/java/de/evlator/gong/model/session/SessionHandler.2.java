package de.evlator.gong.model.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.UserProfile;
import de.evlator.gong.model.WatchItemNG;
import de.evlator.gong.model.onDemand.OnDemandOverseer;
import de.evlator.net.NetworkStatusTracker;
import de.evlator.net.http.HttpClient;
import de.evlator.net.http.HttpClientTaskState;
import de.evlator.teleepg.base.R;
import de.evlator.util.DebugFlags;
import de.evlator.util.Helper;
import de.evlator.util.Log;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionHandler {

	public interface LoginListener {

		void onLoginSuccess(String message);

		void onLoginFailure(String message);

	}

	public interface LoginInteractionListener extends LoginListener {

		void onLoginDecision(Object data);

	}

	private static class GetQuizesData {

		JSONArray outArray;

	}

	private static class TVTopicsData {

		JSONArray outArray;

	}

	private static class LoginData {

		LoginListener inListener;

		String inUsername, inPassword;

		String inPostData;

		String outMessage, outSessionName, outSessionValue;

		URI outCookieUri;

		HttpCookie outCookie;

		long outSessionTimeout, outSessionDuration;

		ChannelGroup[] outChannelGroups;

		WatchItemNG[] outWatchItems;

		UserProfile outUserProfile;

		ArrayList<Long> outOnDemandWatchItems;

		ArrayList<Long> outCinemaWatchItems;

		CookieManager tmpCookieManager;

	}

	public interface LogoutListener {

		void onLogoutSuccess(String message);

		void onLogoutFailure(String message);

	}

	private static class LogoutData {

		LogoutListener inListener;

		CookieManager inCookieManager;

		String outMessage;

	}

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

	/** Session messages only; this is the foreground handler. */
	private Handler aForegroundHandler;

	/** Session messages only; background handler. */
	private Handler aBackgroundHandler;

	/** Application context, of course. */
	private Context aContext;

	/** The actual user session. */
	private AbstractSession aSession;

	private final String aUrlRoot, aUrlLogin, aUrlLogout, aUrlUserSettings, aUrlFmt;

	/**
	 * When the current session will expire.
	 */
	private long aSessionTimeout = -1L;

	/**
	 * Session duration in milliseconds.
	 * 45 minutes should be enough for everybody.
	 * Whenever a logon is performed, this value is read from the
	 * response from the server.
	 */
	private long aSessionDuration = (60L * 1000) * 45;

	private void handleSessionPulse(final Message theMessage) {
		if (DebugFlags.APP_START_TIMER)
			Log.d("APP_START_TIMER", "handleSessionPulse: " + System.currentTimeMillis());
		Log.d(this, ".handleSessionPulse(...)");
		if (!NetworkStatusTracker.isNetworkUp(aContext) && hasSession() && aSessionTimeout - SESSION_PULSE_TIME_TOLERANCE > SystemClock.elapsedRealtime()) {
			aBackgroundHandler.sendEmptyMessageDelayed(1, Math.min(SESSION_PULSE_TIME, aSessionTimeout - SystemClock.elapsedRealtime() - SESSION_PULSE_TIME_TOLERANCE));
			return;
		}
		final HttpClient theHttpClient = HttpClient.acquire(aContext);
		Map<String, String> myDataMap;
		SessionTaskDailyContent theTask;
		boolean isSession = false;
		try {
			theTask = new SessionTaskDailyContent();
			HttpClient.execute(aContext, String.format(aUrlFmt, aContext.getString(R.string.user_agent_uri_tv_topics)), theTask, theHttpClient, 10);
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
				TVTopicsData theTVTopicsData = new TVTopicsData();
				theTVTopicsData.outArray = theTask.data;
				Message.obtain(aForegroundHandler, 100, theTVTopicsData).sendToTarget();
			}
			theTask = new SessionTaskDailyContent();
			if (hasSession()) {
				final SharedPreferences thePreferences = aContext.getSharedPreferences("session", 0);
				myDataMap = thePreferences.contains("sessionName") ? toDataMap("id", Helper.selectNotEmpty(thePreferences.getString("sessionName", "-1"))) : toDataMap("id", "-1");
			} else {
				myDataMap = toDataMap("id", "-1");
			}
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
				Message.obtain(aForegroundHandler, 99, theGetQuizesData).sendToTarget();
			}
			if (hasSession()) { // Logged in: refresh the user settings.
				final SessionTaskUserSettings theTaskUserSettings = new SessionTaskUserSettings();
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
					refreshSessionTime();
					thePulseData = new PulseData();
					thePulseData.outChannelGroups = theTaskUserSettings.getChannelGroups();
					thePulseData.outWatchItems = theTaskUserSettings.getWatchItems();
					thePulseData.outUserProfile = theTaskUserSettings.getUserProfile();
					thePulseData.outOnDemandWatchItems = theTaskUserSettings.getOnDemandWatchItems();
					thePulseData.outCinemaWatchItems = theTaskUserSettings.getCinemaWatchItems();
					Message.obtain(aForegroundHandler, 2, thePulseData).sendToTarget();
					return;
				}
				if (theTaskUserSettings.getState() != HttpClientTaskState.FailureProcessing) {
					Message.obtain(aForegroundHandler, 3, null).sendToTarget();
					return;
				}
				isSession = true;
			}
			if (isAutoLogin()) { // Otherwise try an automatic login.
				final SharedPreferences thePreferences = aContext.getSharedPreferences("session", 0);
				final CookieManager theCookieManager = new CookieManager();
				theHttpClient.setCookieManager(theCookieManager);
				final SessionTaskLogin theTaskLogin = new SessionTaskLogin();
				HttpClient.execute(aContext, aUrlLogin, toDataMap("username", thePreferences.getString("username", ""), "password", thePreferences.getString("password", "")), theTaskLogin, theHttpClient, 10);
				if (theTaskLogin.getState().isFailure()) {
					switch (theTaskLogin.getState()) {
						case FailureProcessing: {
							thePreferences.edit().remove("autologin").apply();
							return;
						}
						default: {
							Message.obtain(aForegroundHandler, 3, null).sendToTarget();
							return;
						}
					}
				} else {
					final URI theCookieUri = URI.create(aUrlRoot);
					final HttpCookie theCookie = HttpClient.createCookie(theCookieUri, theTaskLogin.getSessionName(), theTaskLogin.getSessionValue());
					theCookieManager.getCookieStore().add(theCookieUri, theCookie);
					final SessionTaskUserSettings theSessionTaskUserSettings = new SessionTaskUserSettings();
					HttpClient.execute(aContext, aUrlUserSettings, null, theSessionTaskUserSettings, theHttpClient, 10);
					if (theSessionTaskUserSettings.getState().isFailure()) {
						switch (theSessionTaskUserSettings.getState()) {
							case FailureProcessing: {
								break;
							}
							default: {
								Message.obtain(aForegroundHandler, 3, null).sendToTarget();
								return;
							}
						}
					} else {
						if (isSession) {
							clearSession();
						}
						aSessionDuration = theTaskLogin.getSessionDuration();
						refreshSessionTime();
						HttpClient.getDefaultCookieManager().getCookieStore().add(theCookieUri, theCookie);
						thePreferences.edit().putString("sessionName", theCookie.getName()).putString("sessionValue", theCookie.getValue()).apply();
						final PulseData thePulseData = new PulseData();
						thePulseData.outChannelGroups = theSessionTaskUserSettings.getChannelGroups();
						thePulseData.outWatchItems = theSessionTaskUserSettings.getWatchItems();
						thePulseData.outUserProfile = theSessionTaskUserSettings.getUserProfile();
						thePulseData.outOnDemandWatchItems = theSessionTaskUserSettings.getOnDemandWatchItems();
						thePulseData.outCinemaWatchItems = theSessionTaskUserSettings.getCinemaWatchItems();
						Message.obtain(aForegroundHandler, 2, thePulseData).sendToTarget();
						return;
					}
				}
			}
		} finally {
			theHttpClient.setCookieManager(HttpClient.getDefaultCookieManager());
			HttpClient.release();
		}
	}

	private void handlePulseSuccess(final Message theMessage) {
		Log.d(this, ".handlePulseSuccess(...)");
		final PulseData theData = (PulseData)theMessage.obj;
		synchronize(theData.outChannelGroups, theData.outWatchItems, theData.outUserProfile, theData.outOnDemandWatchItems, theData.outCinemaWatchItems, false);
		registerSessionPulse();
	}

	private void handlePulseFailure(final Message theMessage) {
		Log.d(this, ".handlePulseFailure(...)");
		registerSessionPulse();
	}

	public void login(final String theUsername, final String thePassword, final LoginListener theListener) {
		Log.d(this, ".login(...)");
		if (theUsername != null && thePassword != null) {
			final String myUsername = theUsername.trim();
			if (myUsername.length() != 0 && thePassword.length() != 0) {
				final LoginData theData;
				unregisterSessionPulse();
				theData = new LoginData();
				theData.inUsername = myUsername;
				theData.inPassword = thePassword;
				theData.inListener = theListener;
				Message.obtain(aBackgroundHandler, 4, theData).sendToTarget();
				return;
			}
		}
		if (theListener != null) theListener.onLoginFailure("Benutzername und Passwort müssen angegeben werden.");
	}

	public void loginDecision(final Object theLoginData, final int theChoice) {
		Log.d(this, ".loginDecision(...)");
		final LoginData theData = (LoginData)theLoginData;
		if (theChoice < 0 || theChoice > 1) {
			return;
		}
		if (theChoice == 0) try {
			final JSONObject thePostData = new JSONObject();
			thePostData.put("searchtypes", ChannelGroup.toJSONArray(aSession.getUserChannelGroups()));
			try {
				final JSONArray theChannelsJSON = new JSONArray();
				final WatchItemNG[] theWatchItems = WatchItemManager.getWatchItems();
				if (theWatchItems.length > 0) {
					for (final WatchItemNG theWatchItem : theWatchItems) {
						theChannelsJSON.put(theWatchItem.getId());
					}
				}
				thePostData.put("watchlist", theChannelsJSON);
				final JSONArray theOnDemandChannelJSON = new JSONArray();
				if (OnDemandOverseer.getOnDemandWatchList().size() > 0) {
					for (final Long theOnDemandWatchItem : OnDemandOverseer.getOnDemandWatchList()) {
						theOnDemandChannelJSON.put(theOnDemandWatchItem);
					}
				}
				thePostData.put("onDemandWatchlist", theOnDemandChannelJSON);
			} catch (final Throwable theThrowable) {
				theThrowable.printStackTrace();
			}
			theData.inPostData = thePostData.toString();
			theData.outChannelGroups = null;
			theData.outWatchItems = null;
			theData.outOnDemandWatchItems = null;
			theData.outCinemaWatchItems = null;
			Message.obtain(aBackgroundHandler, 7, theData).sendToTarget();
			return;
		} catch (final JSONException theJSONException) {
			Log.e(this, theJSONException);
		}
		handleLoginFinish(theData);
	}

	private void handleLogin(final Message theMessage) {
		Log.d(this, ".handleLogin(...)");
		final LoginData theData = (LoginData)theMessage.obj;
		try {
			final HttpClient theHttpClient = HttpClient.acquire(aContext);
			try {
				final CookieManager theCookieManager = new CookieManager();
				theData.tmpCookieManager = theCookieManager;
				theHttpClient.setCookieManager(theCookieManager);
				final SessionTaskLogin theTaskLogin = new SessionTaskLogin();
				HttpClient.execute(aContext, aUrlLogin, toDataMap("username", theData.inUsername, "password", theData.inPassword), theTaskLogin, theHttpClient, 10);
				if (theTaskLogin.getState().isFailure()) {
					switch (theTaskLogin.getState()) {
						default: {
							if (theData.inListener != null) {
								theData.outMessage = theTaskLogin.getMessage();
								Message.obtain(aForegroundHandler, 6, theData).sendToTarget();
							}
						}
					}
					return;
				}
				theData.outSessionName = theTaskLogin.getSessionName();
				theData.outSessionValue = theTaskLogin.getSessionValue();
				final URI theCookieUri = URI.create(aUrlRoot);
				final HttpCookie theCookie = HttpClient.createCookie(theCookieUri, theData.outSessionName, theData.outSessionValue);
				theCookieManager.getCookieStore().add(theCookieUri, theCookie);
				theData.outCookieUri = theCookieUri;
				theData.outCookie = theCookie;
				final SessionTaskDailyContent theSessionTaskDailyContent = new SessionTaskDailyContent();
				{
					final Map<String, String> myDataMap = toDataMap("id", Helper.selectNotEmpty(theData.outSessionName, "-1"));
					HttpClient.execute(aContext, String.format(aUrlFmt, aContext.getString(R.string.user_agent_uri_news)), myDataMap, theSessionTaskDailyContent, theHttpClient, 10);
				}
				if (theSessionTaskDailyContent.getState().isFailure()) {
					// Failures are ignored here.
					switch (theSessionTaskDailyContent.getState()) {
						default: {
						}
					}
				} else {
					DailyContentManager.updateNews(aContext, theSessionTaskDailyContent.data);
				}
				final SessionTaskUserSettings theSessionTaskUserSettings = new SessionTaskUserSettings();
				HttpClient.execute(aContext, aUrlUserSettings, null, theSessionTaskUserSettings, theHttpClient, 10);
				if (theSessionTaskUserSettings.getState().isFailure()) {
					if (theData.inListener != null) {
						theData.outMessage = "Ein Fehler beim Login ist aufgetreten.";
						Message.obtain(aForegroundHandler, 6, theData).sendToTarget();
					}
					return;
				}
				theData.outSessionDuration = theTaskLogin.getSessionDuration();
				theData.outSessionTimeout = SystemClock.elapsedRealtime() + theData.outSessionDuration;
				theData.outChannelGroups = theSessionTaskUserSettings.getChannelGroups();
				theData.outWatchItems = theSessionTaskUserSettings.getWatchItems();
				theData.outUserProfile = theSessionTaskUserSettings.getUserProfile();
				theData.outOnDemandWatchItems = theSessionTaskUserSettings.getOnDemandWatchItems();
				theData.outCinemaWatchItems = theSessionTaskUserSettings.getCinemaWatchItems();
				Message.obtain(aForegroundHandler, 5, theData).sendToTarget();
				return;
			} finally {
				theHttpClient.setCookieManager(HttpClient.getDefaultCookieManager());
				HttpClient.release();
			}
		} catch (final Throwable theException) {
			Log.e(this, theException);
		}
		if (theData.inListener != null) {
			theData.outMessage = "Ein Fehler beim Login ist aufgetreten.";
			Message.obtain(aForegroundHandler, 6, theData).sendToTarget();
		}
	}

	private void handleLoginFinish(final LoginData theData) {
		Log.d(this, ".handleLoginFinish(...)");
		final CookieManager theCookieManager = HttpClient.getDefaultCookieManager();
		theCookieManager.getCookieStore().removeAll();
		theCookieManager.getCookieStore().add(theData.outCookieUri, theData.outCookie);
		aContext.getSharedPreferences("session", 0).edit().putString("username", theData.inUsername).putString("password", theData.inPassword).putBoolean("autologin", true).putString("sessionName", theData.outSessionName).putString("sessionValue", theData.outSessionValue).apply();
		aSessionDuration = theData.outSessionDuration;
		aSessionTimeout = theData.outSessionTimeout;
		synchronize(theData.outChannelGroups, theData.outWatchItems, theData.outUserProfile, theData.outOnDemandWatchItems, theData.outCinemaWatchItems, true);
		if (theData.inListener != null) {
			theData.inListener.onLoginSuccess(theData.outMessage);
		}
		registerSessionPulse();
	}

	private void handleLoginSuccess(final Message theMessage) {
		Log.d(this, ".handleLoginSuccess(...)");
		final LoginData theData = (LoginData)theMessage.obj;
		if (theData.inListener instanceof LoginInteractionListener) {
			((LoginInteractionListener)theData.inListener).onLoginDecision(theData);
			return;
		}
		handleLoginFinish(theData);
	}

	private void handleLoginFailure(final Message theMessage) {
		Log.d(this, ".handleLoginFailure(...)");
		final LoginData theData = (LoginData)theMessage.obj;
		theData.inListener.onLoginFailure(theData.outMessage);
		registerSessionPulse();
	}

	private void handleLoginSave(final Message theMessage) {
		Log.d(this, ".handleLoginSave(...)");
		final LoginData theData = (LoginData)theMessage.obj;
		final HttpClient theHttpClient = HttpClient.acquire(aContext);
		try {
			theHttpClient.setCookieManager(theData.tmpCookieManager);
			final SessionTaskUserSettings theTaskUserSettings = new SessionTaskUserSettings();
			HttpClient.execute(aContext, aUrlUserSettings, Helper.toMap("data", theData.inPostData), theTaskUserSettings, theHttpClient, 10);
			if (theTaskUserSettings.getState().isFailure()) {
				theData.outMessage = "Ein Fehler beim Speichern ist aufgetreten.";
				// ignore possible errors
				HttpClient.execute(aContext, aUrlLogout, null, new SessionTaskState(), theHttpClient, 10);
				Message.obtain(aForegroundHandler, 9, theData).sendToTarget();
				return;
			}
			theData.outSessionTimeout = SystemClock.elapsedRealtime() + theData.outSessionDuration;
			Message.obtain(aForegroundHandler, 8, theData).sendToTarget();
		} finally {
			theHttpClient.setCookieManager(HttpClient.getDefaultCookieManager());
			HttpClient.release();
		}
	}

	private void handleLoginSaveSuccess(final Message theMessage) {
		Log.d(this, ".handleLoginSaveSuccess(...)");
		handleLoginFinish((LoginData)theMessage.obj);
	}

	private void handleLoginSaveFailure(final Message theMessage) {
		Log.d(this, ".handleLoginFailure(...)");
		final LoginData theData = (LoginData)theMessage.obj;
		aContext.getSharedPreferences("session", 0).edit().remove("autologin").apply();
		theData.inListener.onLoginFailure(theData.outMessage);
		registerSessionPulse();
	}

	public void logout(final LogoutListener theListener, final Object theObject) {
		Log.d(this, ".logout(...)");
		final CookieManager theCookieManager;
		if (theObject != null) {
			if (theObject instanceof LoginData) {
				theCookieManager = ((LoginData)theObject).tmpCookieManager;
			} else {
				if (theListener != null) theListener.onLogoutFailure("Logout fehlgeschlagen");
				return;
			}
		} else {
			theCookieManager = null;
			if (!hasSession()) {
				if (theListener != null) theListener.onLogoutSuccess("Logout erfolgreich");
				return;
			}
		}
		unregisterSessionPulse();
		final LogoutData theData = theListener != null || theCookieManager != null ? new LogoutData() : null;
		if (theData != null) {
			theData.inListener = theListener;
			theData.inCookieManager = theCookieManager;
		}
		Message.obtain(aBackgroundHandler, 10, theData).sendToTarget();
	}

	private void handleLogout(final Message theMessage) {
		Log.d(this, ".handleLogout(...)");
		final LogoutData theData = (LogoutData)theMessage.obj;
		final CookieManager theCookieManager = theData != null ? theData.inCookieManager : null;
		final HttpClient theHttpClient = HttpClient.acquire(aContext);
		try {
			if (theCookieManager != null) {
				theHttpClient.setCookieManager(theCookieManager);
			}
			HttpClient.execute(aContext, aUrlLogout, null, new SessionTaskState(), theHttpClient, 10);
			if (theCookieManager == null) {
				clearSession();
				aContext.getSharedPreferences("session", 0).edit().remove("autologin").apply();
			}
			Message.obtain(aForegroundHandler, 11, theData).sendToTarget();
		} finally {
			if (theCookieManager != null) theHttpClient.setCookieManager(HttpClient.getDefaultCookieManager());
			HttpClient.release();
		}
	}

	private void handleLogoutSuccess(final Message theMessage) {
		Log.d(this, ".handleLogoutSuccess(...)");
		final LogoutData theData = (LogoutData)theMessage.obj;
		if (theData == null || theData.inCookieManager == null) {
			aSession.aEditUserProfile = null;
			aSession.aUserProfile = null;
		}
		if (theData != null && theData.inListener != null) theData.inListener.onLogoutSuccess(theData.outMessage);
		registerSessionPulse();
	}

	private void handleLogoutFailure(final Message theMessage) {
		Log.d(this, ".handleLogoutFailure(...)");
		final LogoutData theData = (LogoutData)theMessage.obj;
		theData.inListener.onLogoutFailure(theData.outMessage);
		registerSessionPulse();
	}

}
