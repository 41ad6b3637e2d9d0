package de.evlator.gong.model.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import de.evlator.gong.model.AbstractImageItem;
import de.evlator.gong.model.Channel;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.EditChannelGroup;
import de.evlator.gong.model.UserProfile;
import de.evlator.gong.model.WatchItemNG;
import de.evlator.net.http.HttpClient;
import de.evlator.net.http.HttpClientFileDownloadTask;
import de.evlator.net.http.HttpClientTaskState;
import de.evlator.teleepg.base.R;
import de.evlator.util.DebugFlags;
import de.evlator.util.Helper;
import de.evlator.util.JoinedArrayList;
import de.evlator.util.Log;

import java.io.File;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Diese Klasse regelt den Datenaustausch bezueglich AppData, User-Settings, Login und Register
 * mit der Serverseite.
 */
public class SessionHandler {

	/** Speichert den Text fuer die originale Serveradresse. */
	private final String aUrlRoot;

	/** Speichert den Text fuer die formatierte Serveradresse. */
	private final String aUrlFmt;

	/** Speichert den Text fuer das CGI-Skript fuer die AppData. */
	private final String aUrlAppData;

	/** Speichert den Text fuer das CGI-Skript fuer die User-Settings. */
	private final String aUrlUserSettings;

	/** Speichert den Text fuer das CGI-Skript fuer das Login. */
	private final String aUrlLogin;

	/** Speichert den Kontext. */
	private Context aContext;

	/** Speichert die aktuelle Session. */
	private AbstractSession aSession;

	/** Speichert den Handler fuer die Hauptsteuerung. */
	private Handler aForegroundHandler;

	/** Speichert den Handler fuer die Datenverarbeitung. */
	private Handler aBackgroundHandler;

	/** Speichert die Session-Dauer. */
	private long aSessionDuration = 1000 * 60 * 45;

	/**
	 * Haelt die Daten fuer interne Zwecke.
	 */
	private static class GetQuizesData {
		JSONArray outArray;
	}
	
	/**
	 * Haelt die Daten fuer interne Zwecke.
	 */
	private static class TVTopicsData {
		JSONArray outArray;
	}
	
	/**
	 * Haelt die Daten fuer interne Zwecke.
	 */
	private static class RegisterData {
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
		Log.d(this, ".save(" + saveChannelGroups + ", " + saveUserProfile + ", ...)");

		JSONObject post = null;

		if (saveChannelGroups && aSession.isEditUserChannelGroupsDirty()) {
			final JSONArray searchTypes = new JSONArray();

			try {
				for (final EditChannelGroup channelGroup : aSession.aEditUserChannelGroups) {
					searchTypes.put(channelGroup.toJSONObject());
				}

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
		if (saveUserProfile && aSession.isEditUserProfileDirty()) {
			try {
				final JSONObject user = aSession.getEditUserProfile().toJSONObject();

				if (null == post) {
					post = new JSONObject();
				}

				post.put("user", user);

				password = aSession.getEditUserProfile().getPassword();
			} catch (final JSONException e) {
				Log.e(this, e);
				if (null != inListener) {
					inListener.onSaveFailure("Es ist ein Fehler beim Vorbereiten der Daten aufgetreten");
				}

				return;
			}
		}

		if (null == post) {
			if (null != inListener) {
				inListener.onSaveFailure("Es wurden keine Daten zum Speichern erhalten.");
			}

			return;
		}
	
		final String json = post.toString();

		if (null == json || 0 == json.length()) {
			if (null != inListener) {
				inListener.onSaveFailure("Es wurden keine Daten zum Speichern erhalten.");
			}

			return;
		}

		unregisterSessionPulse();

		final SaveData data = new SaveData();
		data.inListener = inListener;
		data.inPassword = password;
		data.inPostData = json;

		Message.obtain(aBackgroundHandler, 13, data).sendToTarget();
	}

	/**
	 * Diese Methode speichert die User-Settings im Hintergrund-Thread ab.
	 *
	 * @param message Nachricht mit allen statischen Felder dieser Klasse (nicht <code>null</code>).
	 *
	 */
	private void handleSave(final Message message) {
		Log.d(this, ".handleSave(...)");

		final SaveData data = (SaveData)message.obj;

		final SessionTaskUserSettings http = new SessionTaskUserSettings();
		final HttpClient client = HttpClient.acquire(aContext);

		try {
			HttpClient.execute(aContext, aUrlUserSettings, Helper.toMap("data", data.inPostData), http, client, 10);
			if (http.getState().isFailure()) {
				data.outMessage = "Ein Fehler beim Speichern ist aufgetreten.";

				Message.obtain(aForegroundHandler, 15, data).sendToTarget();

				return;
			}

			data.outChannelGroups = http.getChannelGroups();
			data.outWatchItems = http.getWatchItems();
			data.outUserProfile = http.getUserProfile();
			data.outOnDemandWatchItems = http.getOnDemandWatchItems();
			data.outCinemaWatchItems = http.getCinemaWatchItems();

			Message.obtain(aForegroundHandler, 14, data).sendToTarget();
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
		Log.d(this, ".handleSaveSuccess(...)");

		final SaveData data = (SaveData)message.obj;

		synchronize(data.outChannelGroups, data.outWatchItems, data.outUserProfile, data.outOnDemandWatchItems, data.outCinemaWatchItems, false);

		if (null != data.inPassword) {
			final SharedPreferences session = aContext.getSharedPreferences("session", Context.MODE_PRIVATE);
			session.edit().putString("password", data.inPassword).apply();
		}

		final SaveListener listener = data.inListener;
		if (null != listener) {
			listener.onSaveSuccess(data.outMessage);
		}

		registerSessionPulse();
	}

	/**
	 * Diese Methode beruecksichtigt einen Misserfolg in der Hauptsteuerung.
	 *
	 * @param message Nachricht mit allen statischen Felder dieser Klasse (nicht <code>null</code>).
	 *
	 */
	private void handleSaveFailure(final Message message) {
		Log.d(this, ".handleSaveFailure(...)");

		final SaveData data = (SaveData)message.obj;

		final SaveListener listener = data.inListener;
		if (null != listener) {
			listener.onSaveFailure(data.outMessage);
		}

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
		Log.d(this, ".appStart(...)");

		unregisterSessionPulse();

		final AppStartData data = new AppStartData();
		data.inListener = inListener;
		data.inResume = inResume;

		Message.obtain(aBackgroundHandler, 16, data).sendToTarget();
	}

	/**
	 * Diese Methode ermittelt die Daten fuer den App-Start im Hintergrund-Thread ab.
	 *
	 * @param message Nachricht mit allen statischen Felder dieser Klasse (nicht <code>null</code>).
	 *
	 */
	private void handleAppStart(final Message message) {
		if (DebugFlags.APP_START_TIMER) {
			Log.d("APP_START_TIMER", "handleAppStart: " + System.currentTimeMillis());
		}

		Log.d(this, ".handleAppStart(...)");

		final AppStartData data = (AppStartData)message.obj;

		final HttpClient client = HttpClient.acquire(aContext);

		try {
			if (DebugFlags.APP_START_TIMER) {
				Log.d("APP_START_TIMER", "getAppData: " + System.currentTimeMillis());
			}

			// App-Data
			aForegroundHandler.removeMessages(17);
			data.outProgress = "laden";
			Message.obtain(aForegroundHandler, 17, data).sendToTarget();

			final SessionTaskAppData appData = new SessionTaskAppData(aContext);
			HttpClient.execute(aContext, aUrlAppData, appData, client, 10);
			if (appData.getState().isFailure()) {
				data.outMessage = appData.getMessage();

				Message.obtain(aForegroundHandler, 19, data).sendToTarget();

				return;
			}

			final List<AbstractImageItem> list = new JoinedArrayList<AbstractImageItem>(Helper.stripNulls(new AbstractImageItem[][]{ appData.getGenres(), appData.getChannels() }));
			final Map<File, String> missing = new HashMap<File, String>();

			String channelBasePath = appData.getChannelBasePath();
			String genreBasePath = appData.getGenreBasePath();

			if (channelBasePath == null) {
				channelBasePath = aUrlRoot;
			} else {
				final Uri u = Uri.parse(channelBasePath);
				if (!"http".equalsIgnoreCase(u.getScheme()) && !"https".equalsIgnoreCase(u.getScheme())) {
					channelBasePath = String.format(aUrlFmt, channelBasePath);
				}
			}

			if (genreBasePath == null) {
				genreBasePath = aUrlRoot;
			} else {
				final Uri u = Uri.parse(genreBasePath);
				if (!"http".equalsIgnoreCase(u.getScheme()) && !"https".equalsIgnoreCase(u.getScheme())) {
					genreBasePath = String.format(aUrlFmt, genreBasePath);
				}
			}

			for (final AbstractImageItem item: list) {
				for (int i=0; i<2; ++i) {
					if (!item.hasImageCache(aContext, i)) {
						final File cached = item.getImageCacheFile(aContext, i);
						if (null != cached) {
							final Uri u = Uri.parse(item.getImageFileName(i));
							if (!"http".equalsIgnoreCase(u.getScheme()) && !"https".equalsIgnoreCase(u.getScheme())) {
								if (item instanceof Channel) {
									missing.put(cached, channelBasePath + item.getImageFileName(i));
									Log.v("MISSING", "add missing ChannelImage: " + channelBasePath + item.getImageFileName(i));
								} else {
									missing.put(cached, genreBasePath + item.getImageFileName(i));
								}
							} else {
								missing.put(cached, item.getImageFileName(i));
								Log.v("MISSING", "add missing GenreImage: " + genreBasePath + item.getImageFileName(i));
							}
						}
					}
				}
			}

			if (!missing.isEmpty()) {

				Log.v("MISSING", "Images to download: " + String.valueOf(missing.size()));

				if (DebugFlags.APP_START_TIMER) {
					Log.d("APP_START_TIMER", "getMissingImages: " + System.currentTimeMillis());
				}

				for (final Map.Entry<File, String> entry : missing.entrySet()) {
					final String url = entry.getValue();

					Log.v("MISSING", "Try load Image: " + url);

					final HttpClientFileDownloadTask task = new HttpClientFileDownloadTask(entry.getKey());

					HttpClient.execute(aContext, url, task, client, 0);
					if (task.getState().isFailure()) {
						Log.w("MISSING", "Image loading failed: " + url);
					} else {
						Log.v("MISSING", "Image loaded: " + url);
					}
				}
			}

			data.outChannelBasePath = channelBasePath;
			data.outGenreBasePath = genreBasePath;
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
			if (hasSession()) {
				aForegroundHandler.removeMessages(17);
				Message.obtain(aForegroundHandler, 17, data).sendToTarget();

				final SharedPreferences session = aContext.getSharedPreferences("session", Context.MODE_PRIVATE);

				final URI uri = URI.create(aUrlRoot);
				final HttpCookie cookie = HttpClient.createCookie(
						uri,
						session.getString("sessionName", ""),
						session.getString("sessionValue", ""));
				final CookieManager cookies = new CookieManager();
				cookies.getCookieStore().add(uri, cookie);
				client.setCookieManager(cookies);

				final SessionTaskUserSettings get = new SessionTaskUserSettings();
				HttpClient.execute(aContext, aUrlUserSettings, null, get, client, 10);
				if (get.getState().isFailure()) {
					if (get.getState() != HttpClientTaskState.FailureProcessing) {
						data.outMessage = appData.getMessage();

						Message.obtain(aForegroundHandler, 19, data).sendToTarget();

						return;
					}

					clearSession();

					sessionChecked = true;
				} else {
					isLoggedIn = sessionChecked = true;

					final CookieManager manager = HttpClient.getDefaultCookieManager();
					manager.getCookieStore().removeAll();
					manager.getCookieStore().add(uri, cookie);

					data.outChannelGroups = get.getChannelGroups();
					data.outWatchItems = get.getWatchItems();
					data.outUserProfile = get.getUserProfile();
					data.outOnDemandWatchItems = get.getOnDemandWatchItems();
					data.outCinemaWatchItems = get.getCinemaWatchItems();

					refreshSessionTime();
				}
			}

			// User-Settings: Auto-Login
			if (!isLoggedIn && isAutoLogin()) {
				if (DebugFlags.APP_START_TIMER) {
					Log.d("APP_START_TIMER", "autoLogin: " + System.currentTimeMillis());
				}

				if (!sessionChecked) {
					aForegroundHandler.removeMessages(17);
					Message.obtain(aForegroundHandler, 17, data).sendToTarget();
				}

				final SharedPreferences session = aContext.getSharedPreferences("session", Context.MODE_PRIVATE);

				final CookieManager cookies = new CookieManager();
				client.setCookieManager(cookies);

				final SessionTaskLogin post = new SessionTaskLogin();
				HttpClient.execute(
						aContext,
						aUrlLogin,
						toDataMap("username", session.getString("username", ""), "password", session.getString("password", "")),
						post,
						client,
						10);
				if (post.getState().isFailure()) {
					data.outMessage = post.getMessage();

					if (post.getState() != HttpClientTaskState.FailureProcessing) {
						Message.obtain(aForegroundHandler, 19, data).sendToTarget();

						return;
					}

					session.edit().remove("autologin").apply();
				} else {
					final URI uri = URI.create(aUrlRoot);
					final HttpCookie cookie = HttpClient.createCookie(uri, post.getSessionName(), post.getSessionValue());

					cookies.getCookieStore().add(uri, cookie);

					final SessionTaskUserSettings get = new SessionTaskUserSettings();
					HttpClient.execute(aContext, aUrlUserSettings, null, get, client, 10);
					if (get.getState().isFailure()) {
						data.outMessage = "Ein Fehler beim Login ist aufgetreten.";
						if (get.getState() != HttpClientTaskState.FailureProcessing) {
							Message.obtain(aForegroundHandler, 19, data).sendToTarget();

							return;
						}
					} else {
						final CookieManager manager = HttpClient.getDefaultCookieManager();
						manager.getCookieStore().removeAll();
						manager.getCookieStore().add(uri, cookie);

						session.edit().putString("sessionName", cookie.getName()).putString("sessionValue", cookie.getValue()).apply();

						data.outChannelGroups = get.getChannelGroups();
						data.outWatchItems = get.getWatchItems();
						data.outUserProfile = get.getUserProfile();
						data.outOnDemandWatchItems = get.getOnDemandWatchItems();
						data.outCinemaWatchItems = get.getCinemaWatchItems();

						aSessionDuration = post.getSessionDuration();

						refreshSessionTime();
					}
				}
			}

			// TVThemen
			if (DebugFlags.APP_START_TIMER) {
				Log.d("APP_START_TIMER", "TVThemen: " + System.currentTimeMillis());
			}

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
				final TVTopicsData topicsData = new TVTopicsData();
				topicsData.outArray = tvTheme.data;

				Message.obtain(aForegroundHandler, 100, topicsData).sendToTarget();
			}

			// News
			if (DebugFlags.APP_START_TIMER) {
				Log.d("APP_START_TIMER", "news: " + System.currentTimeMillis());
			}

			// News - aus dem Cache
			DailyContentManager.load(aContext);

			// News - aktualisieren
			final SessionTaskDailyContent news = new SessionTaskDailyContent();
			final Map<String, String> parameters;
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
			if (news.getState().isFailure()) {
				news.getState();
			} else {
				DailyContentManager.updateNews(aContext, news.data);
			}

			// Quiz
			final SessionTaskDailyContent quiz = new SessionTaskDailyContent();
			HttpClient.execute(
					aContext,
					String.format(aUrlFmt, aContext.getString(R.string.user_agent_uri_quizes)),
					quiz,
					client,
					10);
			if (quiz.getState().isFailure()) {
				quiz.getState();
			} else {
				final GetQuizesData quizData = new GetQuizesData();
				quizData.outArray = quiz.data;

				Message.obtain(aForegroundHandler, 99, quizData).sendToTarget();
			}

			// Advertising-Id
			try {
				final AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(aContext);
				data.outAppDataAdvertisingId = Helper.selectNotEmpty(info.getId());
			} catch (final Throwable e) {
				Log.e(this, e.getMessage());
			}

			Message.obtain(aForegroundHandler, 18, data).sendToTarget();
		} finally {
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

		final AppStartData data = (AppStartData)message.obj;

		final AppStartListener listener = data.inListener;
		if (null != listener) {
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
		Log.d(this, ".handleAppStartSuccess(...)");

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

		saveAppData();
		loadLocalData();

		// User-Settings
		if (hasSession()) {
			synchronize(
					data.outChannelGroups,
					data.outWatchItems,
					data.outUserProfile,
					data.outOnDemandWatchItems,
					data.outCinemaWatchItems,
					false);
		} else {
			aSession.aUserProfile = null;
			aSession.aEditUserProfile = null;
		}

		// App-Meldung
		aSession.setIsOnlineAppData(true);

		final AppStartListener listener = data.inListener;
		if (null != listener) {
			listener.onAppStartSuccess(data.outMessage);
		}

		registerSessionPulse();
	}

	/**
	 * Diese Methode hinterlaesst den Misserfolg in der Hauptsteuerung.
	 *
	 * @param message Nachricht mit allen statischen Felder dieser Klasse (nicht <code>null</code>).
	 *
	 */
	private void handleAppStartFailure(final Message message) {
		Log.d(this, ".handleAppStartFailure(...)");

		final AppStartData data = (AppStartData)message.obj;

		final AppStartListener listener = data.inListener;
		if (null != listener) {
			listener.onAppStartFailure(data.outMessage);
		}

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
		Log.d(this, ".register(...)");

		if (null == username || null == password || null == email || 0 == password.length()) {
			if (null != inListener) {
				inListener.onRegisterFailure("Es wurden nicht alle Felder ausgefüllt.");
			}

			return;
		}

		// trim() nur um den Benutzername bzw. die E-Mail-Adresse herum
		final String name = username.trim();
		if (0 == name.length()) {
			if (null != inListener) {
				inListener.onRegisterFailure("Es wurden nicht alle Felder ausgefüllt.");
			}

			return;
		}

		final String mail = email.trim();
		if (0 == mail.length()) {
			if (null != inListener) {
				inListener.onRegisterFailure("Es wurden nicht alle Felder ausgefüllt.");
			}

			return;
		}

		final RegisterData data = new RegisterData();
		data.inListener = inListener;
		data.inUsername = name;
		data.inPassword = password;
		data.inEmail = mail;

		Message.obtain(aBackgroundHandler, 20, data).sendToTarget();
	}

}
