package de.jalvevia.jobs;

import de.jalvevia.start.FreshProcessRunner;
import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import de.evlator.ads.AdsContainer;
import de.evlator.tele.app.ActivityCore;
import de.evlator.tele.app.DialogChooseRememberType;
import de.evlator.tele.app.DialogLoginDecision;
import de.evlator.tele.app.DialogLoginProgress;
import de.evlator.tele.app.DialogRatingInvitation;
import de.evlator.tele.app.DialogRegisterProgress;
import de.evlator.tele.app.FragmentDialogTextSize;
import de.evlator.tele.app.FragmentDialogTheme;
import de.evlator.tele.app.FragmentInformation;
import de.evlator.tele.app.FragmentLogin;
import de.evlator.tele.app.FragmentProfile;
import de.evlator.tele.app.FragmentProgramHandler;
import de.evlator.tele.app.FragmentSettings;
import de.evlator.tele.app.FragmentSubscription;
import de.evlator.tele.app.FragmentUserChannelHandler;
import de.evlator.tele.model.PaymentManager;
import de.evlator.tele.model.PreferencesManager;
import de.evlator.tele.organizer.RememberType;
import de.evlator.tele.organizer.WatchItemManager;
import de.evlator.tele.session.Session;
import de.evlator.tele.util.ConsentRequiredShadow;
import de.jalvevia.R;
import de.jalvevia.start.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account, settings, channels, web pages, quizzes, subscription, deep links, rating, consent
 * and ads: each test starts the app as Android does, waits for the start
 * screen, acts through the app's views and checks what the user gets, against the replacement
 * server. Each test runs in a process (sandbox) of its own.
 */
@RunWith(FreshProcessRunner.class)
public class UserAndSettingsJobsTest {
	private static final long WAIT_MS = 20_000;

	@Rule
	public final AppHost.Server server = new AppHost.Server();
	private ActivityCore activity;

	/** A wrong password gets the server's answer; then the login takes the account's data over ("download"). */
	@Test
	public void loginTakesOverTheAccountsData() throws Exception {
		startApp();
		login("demo", "falsch");
		waitFor("error toast", () -> toast().contains("Benutzername oder Passwort ist falsch."));
		assertFalse(Session.INSTANCE.hasUserSession());

		login("demo", "demo1234");
		decide(R.id.dialog_btn_positive);
		waitFor("welcome toast", () -> toast().equals("Angemeldet als demo"));
		assertTrue(Session.INSTANCE.hasUserSession());
		assertEquals("Abmelden", label(activity.findViewById(R.id.screenTypeLogin)));
		openMyChannels();
		assertEquals(Arrays.asList("Das Erste", "ZDF", "arte"), rowTitles(R.id.fragment_user_channels_recyclerView));
	}

	/** "Meine Sender" edited on the device without an account is kept there, and uploaded at the first login. */
	@Test
	public void firstLoginUploadsTheDevicesChannels() throws Exception {
		startApp();
		openMyChannels();
		activity.findViewById(R.id.navigation_top_main_btn_add).performClick();
		waitFor("channel choice", () -> row(R.id.fragment_edit_channels_recyclerView, "arte") != null);
		row(R.id.fragment_edit_channels_recyclerView, "ZDF").findViewById(R.id.item_user_channel_icon_add).performClick();
		row(R.id.fragment_edit_channels_recyclerView, "arte").findViewById(R.id.item_user_channel_icon_add).performClick();
		activity.findViewById(R.id.navigation_top_main_btn_close).performClick();
		waitFor("my channels", () -> Arrays.asList("ZDF", "arte").equals(rowTitles(R.id.fragment_user_channels_recyclerView)));
		String saved = RuntimeEnvironment.getApplication().getSharedPreferences("local", Context.MODE_PRIVATE).getString("searchtypes", "[]");
		assertEquals("[2,6]", new JSONArray(saved).getJSONObject(0).getJSONArray("channels").toString());

		login("tester", "geheim99");
		decide(R.id.dialog_btn_negative);
		waitFor("login", () -> toast().equals("Angemeldet als tester"));
		JSONObject group = serverSettings("tester", "geheim99").getJSONArray("searchtypes").getJSONObject(0);
		assertEquals("Meine Sender", group.getString("name"));
		assertEquals("[2,6]", group.getJSONArray("channels").toString());
	}

	/** A taken name is refused with the server's answer; a new name gets an account one can log in with. */
	@Test
	public void registerCreatesAnAccountAndRefusesATakenName() throws Exception {
		startApp();
		drawer(R.id.screenTypeLogin);
		waitFor("login screen", () -> current() instanceof FragmentLogin);
		register("demo", "demo@example.org", "geheim12");
		waitFor("error toast", () -> toast().equals("Der Benutzername ist bereits vergeben."));
		waitFor("dialog gone", () -> dialog(DialogRegisterProgress.TAG) == null);

		register("neuling", "neuling@example.org", "geheim12");
		waitFor("account", () -> "okay".equals(json(AppHost.request("/login", null, "username=neuling&password=geheim12")).optString("state")));
		waitFor("dialog gone", () -> dialog(DialogRegisterProgress.TAG) == null);
		assertEquals("neuling@example.org", serverSettings("neuling", "geheim12").getJSONObject("user").getString("email"));
	}

	/** The terms switch dragged to just left of its middle and let go there stays off. */
	@Test
	public void switchLetGoLeftOfItsMiddleStaysOff() throws Exception {
		startApp();
		drawer(R.id.screenTypeLogin);
		waitFor("login screen", () -> current() instanceof FragmentLogin);
		CompoundButton agb = activity.findViewById(R.id.fragment_login_register_switch_agb);
		waitFor("switch laid out", () -> agb.getWidth() > 0);
		float y = agb.getHeight() / 2f, x = agb.getWidth() / 2f - 2;
		agb.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, y, 0));
		agb.dispatchTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_MOVE, x, y, 0));
		agb.dispatchTouchEvent(MotionEvent.obtain(0, 600, MotionEvent.ACTION_UP, x, y, 0));
		assertFalse(agb.isChecked());
	}

	/** The drawer's login item logs a logged-in user out; the server session ends too. */
	@Test
	public void logoutEndsTheSession() throws Exception {
		startApp();
		loginAs("demo", "demo1234");
		String token = PreferencesManager.INSTANCE.getUserSessionValue();
		assertEquals("okay", get("/usersettings", token).getString("state"));

		drawer(R.id.screenTypeLogin);
		waitFor("logout", () -> !Session.INSTANCE.hasUserSession() && !PreferencesManager.INSTANCE.getAutoLogin()
				&& "Anmelden".equals(label(activity.findViewById(R.id.screenTypeLogin))));
		waitFor("server session ended", () -> "failed".equals(get("/usersettings", token).optString("state")));
	}

	/** Differing new passwords are refused in the app; the profile's changes and a new password are saved on the server. */
	@Test
	public void profileEditAndPasswordChangeAreSaved() throws Exception {
		startApp();
		loginAs("demo", "demo1234");
		drawer(R.id.screenTypeSettings);
		waitFor("settings", () -> current() instanceof FragmentSettings);
		activity.findViewById(R.id.screenTypeProfile).performClick();
		waitFor("profile", () -> current() instanceof FragmentProfile && "Köln".equals(input(R.id.fragment_profile_input_city)));
		assertEquals("Dora", input(R.id.fragment_profile_input_firstname));
		for (int id : new int[] {R.id.fragment_profile_label_email, R.id.fragment_profile_text_email, R.id.fragment_profile_input_password, R.id.fragment_profile_input_password_repeat}) {
			assertTrue(AppHost.seen(activity.findViewById(id)));
		}

		type(R.id.fragment_profile_input_password, "neuesPass1");
		type(R.id.fragment_profile_input_password_repeat, "neuesPass2");
		activity.findViewById(R.id.fragment_profile_btn_submit).performClick();
		waitFor("mismatch toast", () -> toast().equals("Die Passwörter stimmen nicht überein."));
		assertEquals("okay", json(AppHost.request("/login", null, "username=demo&password=demo1234")).getString("state"));

		type(R.id.fragment_profile_input_city, "Bonn");
		type(R.id.fragment_profile_input_street, "Am Hof 1");
		type(R.id.fragment_profile_input_password_repeat, "neuesPass1");
		activity.findViewById(R.id.fragment_profile_btn_submit).performClick();
		waitFor("saved", () -> toast().equals("Die Einstellungen wurden gespeichert."));
		JSONObject user = serverSettings("demo", "neuesPass1").getJSONObject("user");
		assertEquals("Bonn", user.getString("city"));
		assertEquals("Am Hof 1", user.getString("address"));
		assertEquals("Dora", user.getString("firstName"));
		assertEquals("neuesPass1", PreferencesManager.INSTANCE.getUserPassword());
	}

	/** The alarm switch asks for the default remember type, turns reminders on (asking for the notification permission) and off again. */
	@Test
	public void alarmSwitchSetsTheDefaultRememberType() throws Exception {
		startApp();
		drawer(R.id.screenTypeSettings);
		waitFor("settings", () -> current() instanceof FragmentSettings);
		CompoundButton alarms = activity.findViewById(R.id.fragment_settings_btn_alarm_switch);
		assertFalse(alarms.isChecked());

		switchRemindersOn(R.id.remember_type_alarm_before_15_min);
		assertEquals(RememberType.RememberWithNotification15minutesBeforeBegin, WatchItemManager.INSTANCE.getRememberType());
		assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.POST_NOTIFICATIONS));

		alarms.performClick();
		waitFor("reminders off", () -> !WatchItemManager.INSTANCE.isNotificationEnabled(activity));
		assertEquals(RememberType.RememberWithNotification15minutesBeforeBegin, WatchItemManager.INSTANCE.getRememberType());
	}

	/** The font size dialog scales the scalable texts and keeps the step; the theme dialog switches from dark to light. */
	@Test
	public void fontSizeAndTheme() throws Exception {
		startApp();
		drawer(R.id.screenTypeSettings);
		waitFor("settings", () -> current() instanceof FragmentSettings);
		activity.findViewById(R.id.screenTypeFontSize).performClick();
		waitFor("font size dialog", () -> dialog(FragmentDialogTextSize.TAG) != null);
		View sizes = dialog(FragmentDialogTextSize.TAG).requireView();
		TextView sample = sizes.findViewById(R.id.fragment_text_size_text);
		float before = sample.getTextSize();
		assertTrue(((CompoundButton) sizes.findViewById(R.id.fragment_text_size_radio_button_scale_0)).isChecked());
		assertTrue(AppHost.seen(sample) && AppHost.seen(sizes.findViewById(R.id.fragment_text_size_radio_button_scale_0)));
		sizes.findViewById(R.id.fragment_text_size_radio_button_scale_2).performClick();
		idle();
		assertEquals(before * 1.4f, sample.getTextSize(), 0.01f);
		assertEquals(2, ((SeekBar) sizes.findViewById(R.id.fragment_text_size_seekbar)).getProgress());
		assertEquals(1.4f, PreferencesManager.INSTANCE.getTextScale(), 0.001f);
		dialog(FragmentDialogTextSize.TAG).dismiss();
		idle();

		assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
		activity.findViewById(R.id.screenTypeThemeColor).performClick();
		waitFor("theme dialog", () -> dialog(FragmentDialogTheme.TAG) != null);
		View themes = dialog(FragmentDialogTheme.TAG).requireView();
		assertTrue(((CompoundButton) themes.findViewById(R.id.fragment_theme_radio_button_dark)).isChecked());
		themes.findViewById(R.id.fragment_theme_radio_button_light).performClick();
		waitFor("light theme", () -> AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_NO);
		assertEquals(1, PreferencesManager.INSTANCE.getUserTheme());
	}

	/** With an account, "Meine Sender" shows the account's channels and a removal is saved on the server. */
	@Test
	public void myChannelsAreSavedInTheAccount() throws Exception {
		startApp();
		loginAs("demo", "demo1234");
		openMyChannels();
		waitFor("account's channels", () -> Arrays.asList("Das Erste", "ZDF", "arte").equals(rowTitles(R.id.fragment_user_channels_recyclerView)));

		row(R.id.fragment_user_channels_recyclerView, "ZDF").findViewById(R.id.item_user_channel_icon_remove).performClick();
		waitFor("saved", () -> toast().equals("Die Einstellungen wurden gespeichert."));
		waitFor("list", () -> Arrays.asList("Das Erste", "arte").equals(rowTitles(R.id.fragment_user_channels_recyclerView)));
		assertEquals("[1,6]", serverSettings("demo", "demo1234").getJSONArray("searchtypes").getJSONObject(0).getJSONArray("channels").toString());
	}

	/** The info screen's entries and the login screen's "forgot password" open the server's pages outside the app. */
	@Test
	public void infoEntriesOpenTheServersPages() throws Exception {
		startApp();
		drawer(R.id.screenTypeInfo);
		waitFor("info", () -> current() instanceof FragmentInformation);
		assertEquals("Impressum", page(R.id.screenTypeImprint));
		assertEquals("Allgemeine Geschäftsbedingungen", page(R.id.screenTypeAgb));
		assertEquals("Datenschutz", page(R.id.screenTypePrivacy));
		assertEquals("Kontakt", page(R.id.screenTypeContact));

		drawer(R.id.screenTypeLogin);
		waitFor("login screen", () -> current() instanceof FragmentLogin);
		assertEquals("Passwort vergessen", page(R.id.fragment_login_btn_recover_password));
	}

	/** A quiz is loaded, answered, the profile completed and the answers saved on the server. */
	@Test
	public void quizIsAnsweredAndSaved() throws Exception {
		int list = answerFilmQuiz();
		waitFor("result", () -> reveal(list, R.id.fragment_quiz_detail_body_part_analyze_correct_answer_count) != null);
		assertEquals("3 richtige Antworten (nötig: 2)", label(find(R.id.fragment_quiz_detail_body_part_analyze_correct_answer_count)));
		// demo's profile lacks street and phone, which taking part needs
		waitFor("profile part", () -> reveal(list, R.id.fragment_quiz_detail_body_part_profile_btn_send) != null);
		type(find(R.id.fragment_quiz_detail_body_part_profile_input_street), "Domstraße 1");
		type(find(R.id.fragment_quiz_detail_body_part_profile_input_phone), "0221 123456");
		find(R.id.fragment_quiz_detail_body_part_profile_btn_send).performClick();

		waitFor("participation", () -> reveal(list, R.id.fragment_quiz_detail_body_part_disclaimer_and_participate_btn) != null);
		find(R.id.fragment_quiz_detail_body_part_disclaimer_and_participate_text).performClick();
		find(R.id.fragment_quiz_detail_body_part_disclaimer_and_participate_btn).performClick();
		waitFor("saved", () -> toast().equals("Ihre Antworten wurden gespeichert."));

		String session = json(AppHost.request("/login", null, "username=demo&password=demo1234")).getString("session");
		JSONObject answers = json(AppHost.request("/load_quiz_answers", session, "data=%7B%22quizId%22%3A1%7D"));
		assertEquals(3, answers.getJSONArray("answers").length());
		assertTrue(answers.getBoolean("disclaimer"));
		assertEquals("Domstraße 1", get("/usersettings", session).getJSONObject("user").getString("address"));
	}

	/** Logs in as demo, opens "Das große Film-Quiz" and answers its three questions; returns the quiz's list. */
	private int answerFilmQuiz() throws Exception {
		startApp();
		loginAs("demo", "demo1234");
		drawer(R.id.screenTypeQuizzes);
		waitFor("quiz list", () -> row(R.id.fragment_quiz_list_recyclerView, "Serien-Gewinnspiel") != null);
		row(R.id.fragment_quiz_list_recyclerView, "Das große Film-Quiz").performClick();
		int list = R.id.fragment_quiz_detail_recycler_view;
		waitFor("quiz", () -> reveal(list, R.id.fragment_quiz_detail_body_part_questions_question_text) != null);

		for (String answer : new String[] {"Goldener Bär", "Der Regisseur", "24"}) {
			waitFor("answer " + answer + " seen below its question", () -> answerSeen(answer));
			findText(activity.getWindow().getDecorView(), answer).performClick();
			View next = find(R.id.fragment_quiz_detail_body_part_questions_btn_next);
			(next.getVisibility() == View.VISIBLE ? next : find(R.id.fragment_quiz_detail_body_part_questions_btn_finish)).performClick();
		}
		return list;
	}

	/** Ticking the disclaimer's box itself, not its text, enables taking part. */
	@Test
	public void disclaimerBoxTickedDirectlyEnablesTakingPart() throws Exception {
		int list = answerFilmQuiz();
		waitFor("profile part", () -> reveal(list, R.id.fragment_quiz_detail_body_part_profile_btn_send) != null);
		type(find(R.id.fragment_quiz_detail_body_part_profile_input_street), "Domstraße 1");
		type(find(R.id.fragment_quiz_detail_body_part_profile_input_phone), "0221 123456");
		find(R.id.fragment_quiz_detail_body_part_profile_btn_send).performClick();

		waitFor("participation", () -> reveal(list, R.id.fragment_quiz_detail_body_part_disclaimer_and_participate_btn) != null);
		assertFalse(find(R.id.fragment_quiz_detail_body_part_disclaimer_and_participate_btn).isEnabled());
		find(R.id.fragment_quiz_detail_body_part_disclaimer_and_participate_checkbox).performClick();
		idle();
		assertTrue(find(R.id.fragment_quiz_detail_body_part_disclaimer_and_participate_btn).isEnabled());
	}

	/** The subscription screen asks billing and shows no active subscription (billing answers unpaid); buying finds no product. */
	@Test
	public void subscriptionShowsNoActiveSubscription() throws Exception {
		startApp();
		drawer(R.id.screenTypeSubscription);
		waitFor("subscription", () -> current() instanceof FragmentSubscription);
		waitFor("billing asked", () -> PaymentManager.INSTANCE.hasSubscriptionPulledOnce());
		idle();
		assertEquals("Werbefrei mit dem Abo", label(activity.findViewById(R.id.fragment_subscription_text_header)));
		assertEquals("Sie haben kein aktives Abo.", label(activity.findViewById(R.id.fragment_subscription_text_status)));
		assertTrue(activity.findViewById(R.id.fragment_subscription_btn_sub_monthly).isEnabled());

		activity.findViewById(R.id.fragment_subscription_btn_sub_yearly).performClick();
		idle();
		assertFalse(PaymentManager.INSTANCE.hasPaymentSubscription());
		assertEquals("Sie haben kein aktives Abo.", label(activity.findViewById(R.id.fragment_subscription_text_status)));
		assertEquals("Häufige Fragen", page(R.id.fragment_subscription_btn_subscription_info));
	}

	/** Tapping a reminder notification (an intent from outside) opens the app. */
	@Test
	public void reminderNotificationOpensTheApp() throws Exception {
		startApp();
		// a broadcast starting soon, remembered in demo's account (from another device)
		JSONObject soon = null;
		JSONArray tips = new JSONArray(AppHost.request("/highlights_full?format=json", null, null));
		for (int i = 0; i < tips.length() && soon == null; i++) {
			if (tips.getJSONObject(i).getLong("startTime") > System.currentTimeMillis() / 1000L + 120) soon = tips.getJSONObject(i);
		}
		String session = json(AppHost.request("/login", null, "username=demo&password=demo1234")).getString("session");
		assertEquals("okay", json(AppHost.request("/remember", session, "action=add&id=" + soon.getLong("id"))).getString("state"));
		loginAs("demo", "demo1234");
		drawer(R.id.screenTypeSettings);
		waitFor("settings", () -> current() instanceof FragmentSettings);
		switchRemindersOn(R.id.remember_type_alarm_at_begin);

		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		waitFor("alarm", () -> alarms.peekNextScheduledAlarm() != null);
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("notification", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
		Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(soon.getString("title"), reminder.extras.getString(Notification.EXTRA_TITLE));

		Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
		assertNotNull("the tap opens nothing", tap.resolveActivity(app.getPackageManager()));
		assertEquals(new ComponentName(app, ActivityCore.class), tap.resolveActivity(app.getPackageManager()));
		ActivityCore opened = (ActivityCore) AppHost.launch(tap);
		waitFor("app opened", () -> opened.getSupportFragmentManager().findFragmentById(R.id.main) instanceof FragmentProgramHandler);
	}

	/** From the fifth start on, the rating invitation is offered; "rate now" opens the store and it is not offered again. */
	@Test
	public void ratingInvitationOpensTheStore() throws Exception {
		// four earlier starts of the app on this device
		RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("property_app_start", 4).commit();
		startApp();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor("rating invitation", () -> dialog(DialogRatingInvitation.TAG) != null);
		assertTrue(AppHost.texts(dialog(DialogRatingInvitation.TAG).requireView()).contains("Gefällt Ihnen die App? Wir freuen uns über Ihre Bewertung."));

		dialog(DialogRatingInvitation.TAG).requireView().findViewById(R.id.fragment_rating_invitation_btn_yes).performClick();
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=de.jalvevia", store.getDataString());
		waitFor("dialog gone", () -> dialog(DialogRatingInvitation.TAG) == null);
		assertTrue(PreferencesManager.INSTANCE.getRatingInfoShown());
	}

	/**
	 * Where consent is required (the consent platform says so here), the consent form is loaded at
	 * the start and the privacy options are offered when a screen is opened and from the info screen;
	 * page views reach the analytics and OEWA measurement.
	 */
	@Test
	@Config(instrumentedPackages = "com.google.android.ump", shadows = {ConsentRequiredShadow.class, ConsentFormShadow.class})
	public void consentIsAskedAndPageViewsAreTracked() throws Exception {
		ShadowLog.setLoggable("FA", Log.DEBUG);
		ShadowLog.setLoggable("SpringMobile", Log.DEBUG);
		ConsentFormShadow.loads = 0;
		ConsentFormShadow.privacyOptions = 0;
		startApp();
		assertEquals(1, ConsentFormShadow.loads);

		drawer(R.id.screenTypeSettings);
		waitFor("settings", () -> current() instanceof FragmentSettings);
		waitFor("privacy options", () -> ConsentFormShadow.privacyOptions == 1);
		assertTrue(logs("FA").contains("event screen_view Bundle[{screen_name=/app/Einstellungen/hoch}]"));
		assertTrue(logs("SpringMobile").toString(), logs("SpringMobile").contains("tvprogramm/app {cp=Service/ProgrammeUndLokalfuehrer/TVProgramme/tele.at}"));

		drawer(R.id.screenTypeInfo);
		waitFor("info", () -> current() instanceof FragmentInformation);
		int shown = ConsentFormShadow.privacyOptions;
		activity.findViewById(R.id.screenTypePrivacySettings).performClick();
		waitFor("privacy options again", () -> ConsentFormShadow.privacyOptions == shown + 1);
	}

	/** With an ad config from Remote Config, the program listing places ad slots, each asked from the ad SDK (which has no ads). */
	@Test
	@Config(instrumentedPackages = "com.google.firebase.remoteconfig", shadows = RemoteConfigShadow.class)
	public void listingShowsAdSlotsFromTheAdSdk() throws Exception {
		ShadowLog.setLoggable("PIT_ADS.Yoc", Log.DEBUG);
		RemoteConfigShadow.values.put("PIT_android_ads_phone",
				"{\"yoc_config_id\":\"tv-test\",\"placements\":{\"1\":[{\"after\":3,\"repeat\":-1,\"yoc_ad_unit_id\":\"listing\"}]}}");
		try {
			startApp();
			waitFor("ad slot", () -> find(activity.getWindow().getDecorView(), AdsContainer.class) != null);
			waitFor("ad asked", () -> logs("PIT_ADS.Yoc").stream().anyMatch(line -> line.contains("onAdLoadingFailed(...), adUnitId = listing, message = no ad for listing")));
			assertTrue(logs("PIT_ADS.Yoc").stream().anyMatch(line -> line.contains("requestAd(...), adUnitId = listing")));
			View slot = find(activity.getWindow().getDecorView(), AdsContainer.class);
			RecyclerView listing = (RecyclerView) slot.getParent();
			assertEquals(2, listing.getChildAdapterPosition(slot) % 4);
		} finally {
			RemoteConfigShadow.values.clear();
		}
	}

	// ---------------------------------------------------------------------------------------------

	/** Starts the app as Android does, and waits for the start screen with the server's channels. */
	private void startApp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// a normal permission of the manifest, which Android grants at installation
		shadowOf(app).grantPermissions("com.android.vending.BILLING");
		AppHost.installProviders();
		activity = (ActivityCore) AppHost.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		waitFor("start screen", () -> current() instanceof FragmentProgramHandler && AppHost.texts(activity.getWindow().getDecorView()).contains("Das Erste"));
	}

	private void login(String username, String password) throws Exception {
		drawer(R.id.screenTypeLogin);
		waitFor("login screen", () -> current() instanceof FragmentLogin);
		type(R.id.fragment_login_input_login_username, username);
		type(R.id.fragment_login_input_login_password, password);
		activity.findViewById(R.id.fragment_login_btn_send_login).performClick();
	}

	/** Answers the login's question what to keep: positive = the account's data, negative = the device's. */
	private void decide(int button) throws Exception {
		waitFor("decision dialog", () -> dialog(DialogLoginDecision.TAG) != null);
		dialog(DialogLoginDecision.TAG).requireView().findViewById(button).performClick();
	}

	/** Logs in through the login screen and takes the account's data over. */
	private void loginAs(String username, String password) throws Exception {
		login(username, password);
		decide(R.id.dialog_btn_positive);
		waitFor("login", () -> Session.INSTANCE.hasUserSession() && dialog(DialogLoginProgress.TAG) == null);
	}

	private void register(String username, String email, String password) {
		type(R.id.fragment_login_input_register_username, username);
		type(R.id.fragment_login_input_register_email, email);
		type(R.id.fragment_login_input_register_password, password);
		type(R.id.fragment_login_input_register_password_repeat, password);
		CompoundButton agb = activity.findViewById(R.id.fragment_login_register_switch_agb);
		CompoundButton privacy = activity.findViewById(R.id.fragment_login_register_switch_privacy);
		if (!agb.isChecked()) agb.performClick();
		if (!privacy.isChecked()) privacy.performClick();
		activity.findViewById(R.id.fragment_login_btn_send_register).performClick();
	}

	/** On the settings screen: turns the alarm switch on and picks the default remember type. */
	private void switchRemindersOn(int rememberTypeId) throws Exception {
		activity.findViewById(R.id.fragment_settings_btn_alarm_switch).performClick();
		waitFor("remember type dialog", () -> dialog(DialogChooseRememberType.TAG) != null);
		dialog(DialogChooseRememberType.TAG).requireView().findViewById(rememberTypeId).performClick();
		// reminders are switched on half a second after the choice
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor("reminders on", () -> WatchItemManager.INSTANCE.isNotificationEnabled(activity) && dialog(DialogChooseRememberType.TAG) == null);
	}

	private void openMyChannels() throws Exception {
		drawer(R.id.screenTypeSettings);
		waitFor("settings", () -> current() instanceof FragmentSettings);
		activity.findViewById(R.id.screenTypeMyChannels).performClick();
		waitFor("my channels", () -> current() instanceof FragmentUserChannelHandler && find(R.id.fragment_user_channels_recyclerView) != null);
	}

	/** Opens the navigation drawer and taps one of its items. */
	private void drawer(int itemId) {
		activity.toggleNavigationDrawer();
		idle();
		activity.findViewById(itemId).performClick();
	}

	/** Taps the view and returns the title of the server page that the started browser intent names. */
	private String page(int viewId) {
		activity.findViewById(viewId).performClick();
		idle();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no page opened", intent);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		String url = intent.getDataString();
		assertTrue(url, url.startsWith(AppHost.BASE + "/"));
		String html = AppHost.request(url.substring(AppHost.BASE.length()).replaceAll("#.*", ""), null, null);
		return html.replaceAll("(?s).*<title>(.*?)</title>.*", "$1");
	}

	private void type(int inputLayoutId, String text) {
		type(activity.findViewById(inputLayoutId), text);
	}

	private static void type(View inputLayout, String text) {
		((TextInputLayout) inputLayout).getEditText().setText(text);
	}

	private String input(int inputLayoutId) {
		return ((TextInputLayout) activity.findViewById(inputLayoutId)).getEditText().getText().toString();
	}

	private Fragment current() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.main);
	}

	/** The dialog fragment with the tag once its view is there, else null. */
	private DialogFragment dialog(String tag) {
		Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
		return f instanceof DialogFragment && f.getView() != null ? (DialogFragment) f : null;
	}

	/** A view of the activity's window or of a shown dialog. */
	private View find(int id) {
		View view = activity.findViewById(id);
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (view == null && f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
				view = ((DialogFragment) f).getDialog().findViewById(id);
			}
		}
		return view;
	}

	/** Scrolls the RecyclerView through its rows until the view with the id is laid out; the view or null. */
	private View reveal(int recyclerId, int viewId) {
		View found = find(viewId);
		RecyclerView recycler = (RecyclerView) find(recyclerId);
		for (int i = 0; found == null && recycler != null && recycler.getAdapter() != null && i < recycler.getAdapter().getItemCount(); i++) {
			recycler.scrollToPosition(i);
			idle();
			recycler.measure(View.MeasureSpec.makeMeasureSpec(recycler.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(recycler.getHeight(), View.MeasureSpec.EXACTLY));
			recycler.layout(recycler.getLeft(), recycler.getTop(), recycler.getRight(), recycler.getBottom());
			found = find(viewId);
		}
		return found;
	}

	/** The row of a RecyclerView that shows the text, or null. */
	private View row(int recyclerId, String text) {
		View recycler = find(recyclerId);
		View view = recycler == null ? null : findText(recycler, text);
		while (view != null && view.getParent() != recycler) view = (View) view.getParent();
		return view;
	}

	/** Scrolls the quiz answer with the text into view; whether the user sees it and its question. */
	private boolean answerSeen(String answer) {
		View view = findText(activity.getWindow().getDecorView(), answer);
		if (view == null) return false;
		view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
		return AppHost.seen(find(R.id.fragment_quiz_detail_body_part_questions_question_text)) && AppHost.seen(view);
	}

	/** The channel names of the rows of a channel list. */
	private List<String> rowTitles(int recyclerId) {
		List<String> titles = new ArrayList<>();
		ViewGroup recycler = (ViewGroup) find(recyclerId);
		for (int i = 0; recycler != null && i < recycler.getChildCount(); i++) {
			View title = recycler.getChildAt(i).findViewById(R.id.item_user_channel_title);
			if (title instanceof TextView) titles.add(((TextView) title).getText().toString());
		}
		return titles;
	}

	/** The TextView below root that shows exactly the text, or null. */
	private static View findText(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = findText(((ViewGroup) root).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	/** The first view below root of the type, or null. */
	private static View find(View root, Class<?> type) {
		if (type.isInstance(root)) return root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	/** The text of the view, or of the first TextView below it (shown or not). */
	private static String label(View view) {
		if (view instanceof TextView) return ((TextView) view).getText().toString();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			String text = label(((ViewGroup) view).getChildAt(i));
			if (text != null) return text;
		}
		return null;
	}

	private static String toast() {
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	private static List<String> logs(String tag) {
		List<String> lines = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) lines.add(item.msg);
		return lines;
	}

	// ---------------------------------------------------------------------------------------------
	// the server, asked over HTTP as a second device would

	/** The user settings the server keeps for an account. */
	private JSONObject serverSettings(String username, String password) throws JSONException {
		JSONObject login = json(AppHost.request("/login", null, "username=" + username + "&password=" + password));
		assertEquals("okay", login.getString("state"));
		return get("/usersettings", login.getString("session"));
	}

	private JSONObject get(String path, String session) {
		return json(AppHost.request(path, session, null));
	}

	private static JSONObject json(String text) {
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			throw new IllegalStateException(text, e);
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		assertTrue("no " + what, AppHost.runUntil(condition, WAIT_MS));
	}
}
