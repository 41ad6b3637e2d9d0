package de.jalvevia.jobs;

import android.app.Application;
import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import de.evlator.tele.app.ActivityCore;
import de.evlator.tele.app.DialogChooseRememberType;
import de.evlator.tele.app.DialogLoginDecision;
import de.evlator.tele.app.DialogLoginProgress;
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
import de.evlator.tele.model.ChannelGroup;
import de.evlator.tele.model.PaymentManager;
import de.evlator.tele.model.PreferencesManager;
import de.evlator.tele.model.ScreenType;
import de.evlator.tele.organizer.RememberType;
import de.evlator.tele.organizer.WatchItemManager;
import de.evlator.tele.session.Session;
import de.jalvevia.R;
import de.jalvevia.start.AppHost;
import server.TvServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs J20-J35 of notes/jobs.md §5 (account, settings, channels, web pages, quizzes, subscription,
 * rating, consent, ads): each test starts the app as Android does, waits for the start screen,
 * acts through the app's views and checks what the user gets, against the replacement server.
 */
@RunWith(FreshProcessRunner.class)
public class UserAndSettingsJobsTest {
	private static final long WAIT_MS = 20_000;

	private TvServer server;
	private ActivityCore activity;

	@Before
	public void startApp() throws Exception {
		server = AppHost.startServer();
		Application app = RuntimeEnvironment.getApplication();
		// a normal permission of the manifest, which Android grants at installation
		shadowOf(app).grantPermissions("com.android.vending.BILLING");
		AppHost.installProviders();
		activity = (ActivityCore) AppHost.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		waitFor("start screen", () -> current() instanceof FragmentProgramHandler && AppHost.texts(activity.getWindow().getDecorView()).contains("Das Erste"));
	}

	@After
	public void stopServer() {
		if (server != null) server.stop();
		Runtime rt = Runtime.getRuntime();
		System.gc();
		System.out.println("MEM used=" + (rt.totalMemory() - rt.freeMemory()) / 1048576 + "MB meta=" + java.lang.management.ManagementFactory.getMemoryPoolMXBeans().stream().filter(p -> p.getName().contains("Metaspace")).map(p -> p.getUsage().getUsed() / 1048576).findFirst().orElse(-1L) + "MB threads=" + Thread.getAllStackTraces().keySet().stream().map(t -> t.getName() + (t.isDaemon() ? "(d)" : "") + "@" + (t.getContextClassLoader() == getClass().getClassLoader() ? "S" : t.getContextClassLoader() == null ? "null" : t.getContextClassLoader().getClass().getSimpleName() + System.identityHashCode(t.getContextClassLoader()))).sorted().collect(java.util.stream.Collectors.joining(",")));
		System.out.println("BILLING " + RuntimeEnvironment.getApplication().checkCallingOrSelfPermission("com.android.vending.BILLING") + " ready=" + PaymentManager.INSTANCE.isPaymentReady());
	}

	/** J20: login from the drawer; the account's channel list is taken over ("download"). */
	@Test
	public void loginTakesOverTheAccountsData() throws Exception {
		login("demo", "demo1234");
		waitFor("decision dialog", () -> dialog(DialogLoginDecision.TAG) != null);
		dialog(DialogLoginDecision.TAG).requireView().findViewById(R.id.dialog_btn_positive).performClick();
		waitFor("welcome toast", () -> "Angemeldet als demo".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

		assertTrue(Session.INSTANCE.hasUserSession());
		assertEquals("Abmelden", label(R.id.screenTypeLogin));
		assertTrue(java.util.Arrays.equals(new int[] {1, 2, 6}, ChannelGroup.Companion.getUSER().getChannelIds()));
	}

	/** J20: a wrong password is answered with the server's message and leaves the user logged out. */
	@Test
	public void loginWithWrongPasswordShowsTheServersMessage() throws Exception {
		login("demo", "falsch");
		waitFor("error toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Benutzername oder Passwort ist falsch."));
		assertFalse(Session.INSTANCE.hasUserSession());
	}

	/** J21: registering a new name makes an account one can log in with; a taken name is refused. */
	@Test
	public void registerCreatesAnAccountAndRefusesATakenName() throws Exception {
		drawer(R.id.screenTypeLogin);
		waitFor("login screen", () -> current() instanceof FragmentLogin);
		register("demo", "demo@example.org", "geheim12");
		waitFor("error toast", () -> "Der Benutzername ist bereits vergeben.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		waitFor("dialog gone", () -> dialog(DialogRegisterProgress.TAG) == null);

		register("neuling", "neuling@example.org", "geheim12");
		waitFor("account", () -> "okay".equals(json(post("/login", null, "username=neuling&password=geheim12")).optString("state")));
		waitFor("dialog gone", () -> dialog(DialogRegisterProgress.TAG) == null);
		assertEquals("neuling@example.org", serverSettings("neuling", "geheim12").getJSONObject("user").getString("email"));
	}

	/** J22: the drawer's login item logs a logged-in user out; the server session ends too. */
	@Test
	public void logoutEndsTheSession() throws Exception {
		loginAs("demo", "demo1234");
		String token = PreferencesManager.INSTANCE.getUserSessionValue();
		assertEquals("Abmelden", label(R.id.screenTypeLogin));

		drawer(R.id.screenTypeLogin);
		waitFor("logout", () -> !Session.INSTANCE.hasUserSession() && "Anmelden".equals(label(R.id.screenTypeLogin)));
		assertFalse(PreferencesManager.INSTANCE.getAutoLogin());
		waitFor("server session ended", () -> "failed".equals(get("/usersettings", token).optString("state")));
	}

	/** J23: the profile's changes and a new password are saved on the server. */
	@Test
	public void profileEditAndPasswordChangeAreSaved() throws Exception {
		loginAs("demo", "demo1234");
		drawer(R.id.screenTypeSettings);
		waitFor("settings", () -> current() instanceof FragmentSettings);
		activity.findViewById(R.id.screenTypeProfile).performClick();
		waitFor("profile", () -> current() instanceof FragmentProfile && "Köln".equals(text(R.id.fragment_profile_input_city)));
		assertEquals("Dora", text(R.id.fragment_profile_input_firstname));

		type(R.id.fragment_profile_input_city, "Bonn");
		type(R.id.fragment_profile_input_street, "Am Hof 1");
		type(R.id.fragment_profile_input_password, "neuesPass1");
		type(R.id.fragment_profile_input_password_repeat, "neuesPass1");
		activity.findViewById(R.id.fragment_profile_btn_submit).performClick();
		waitFor("saved", () -> "Die Einstellungen wurden gespeichert.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

		JSONObject user = serverSettings("demo", "neuesPass1").getJSONObject("user");
		assertEquals("Bonn", user.getString("city"));
		assertEquals("Am Hof 1", user.getString("address"));
		assertEquals("Dora", user.getString("firstName"));
		assertEquals("neuesPass1", PreferencesManager.INSTANCE.getUserPassword());
	}

	/** J23: differing new passwords are refused in the app; nothing is sent. */
	@Test
	public void profileRefusesDifferingPasswords() throws Exception {
		loginAs("demo", "demo1234");
		activity.onNavigationItemClicked(ScreenType.PROFILE, false, true);
		waitFor("profile", () -> current() instanceof FragmentProfile && "Köln".equals(text(R.id.fragment_profile_input_city)));
		type(R.id.fragment_profile_input_password, "neuesPass1");
		type(R.id.fragment_profile_input_password_repeat, "neuesPass2");
		activity.findViewById(R.id.fragment_profile_btn_submit).performClick();
		waitFor("mismatch toast", () -> "Die Passwörter stimmen nicht überein.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertEquals("okay", json(post("/login", null, "username=demo&password=demo1234")).getString("state"));
	}

	/** J24: the alarm switch asks for the default remember type, turns reminders on (asking for the notification permission) and off again. */
	@Test
	public void alarmSwitchSetsTheDefaultRememberType() throws Exception {
		drawer(R.id.screenTypeSettings);
		waitFor("settings", () -> current() instanceof FragmentSettings);
		CompoundButton alarms = activity.findViewById(R.id.fragment_settings_btn_alarm_switch);
		assertFalse(alarms.isChecked());

		alarms.performClick();
		waitFor("remember type dialog", () -> dialog(DialogChooseRememberType.TAG) != null);
		dialog(DialogChooseRememberType.TAG).requireView().findViewById(R.id.remember_type_alarm_before_15_min).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor("reminders on", () -> WatchItemManager.INSTANCE.isNotificationEnabled(activity) && dialog(DialogChooseRememberType.TAG) == null);
		assertEquals(RememberType.RememberWithNotification15minutesBeforeBegin, WatchItemManager.INSTANCE.getRememberType());
		assertTrue(java.util.Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.POST_NOTIFICATIONS));

		alarms.performClick();
		waitFor("reminders off", () -> !WatchItemManager.INSTANCE.isNotificationEnabled(activity));
		assertEquals(RememberType.RememberWithNotification15minutesBeforeBegin, WatchItemManager.INSTANCE.getRememberType());
	}

	/** J25: the font size dialog scales the app's scalable texts and keeps the choice. */
	@Test
	public void fontSizeScalesTheTexts() throws Exception {
		drawer(R.id.screenTypeSettings);
		waitFor("settings", () -> current() instanceof FragmentSettings);
		activity.findViewById(R.id.screenTypeFontSize).performClick();
		waitFor("font size dialog", () -> dialog(FragmentDialogTextSize.TAG) != null);
		View dialogView = dialog(FragmentDialogTextSize.TAG).requireView();
		TextView sample = dialogView.findViewById(R.id.fragment_text_size_text);
		float before = sample.getTextSize();
		assertTrue(((CompoundButton) dialogView.findViewById(R.id.fragment_text_size_radio_button_scale_0)).isChecked());

		dialogView.findViewById(R.id.fragment_text_size_radio_button_scale_2).performClick();
		AppHost.runUntil(() -> true, 0);
		assertEquals(before * 1.4f, sample.getTextSize(), 0.01f);
		assertEquals(2, ((SeekBar) dialogView.findViewById(R.id.fragment_text_size_seekbar)).getProgress());
		assertEquals(1.4f, PreferencesManager.INSTANCE.getTextScale(), 0.001f);
	}

	/** J25: the theme dialog switches between dark (the default) and light. */
	@Test
	public void themeSwitchesToLight() throws Exception {
		assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
		drawer(R.id.screenTypeSettings);
		waitFor("settings", () -> current() instanceof FragmentSettings);
		activity.findViewById(R.id.screenTypeThemeColor).performClick();
		waitFor("theme dialog", () -> dialog(FragmentDialogTheme.TAG) != null);
		View dialogView = dialog(FragmentDialogTheme.TAG).requireView();
		assertTrue(((CompoundButton) dialogView.findViewById(R.id.fragment_theme_radio_button_dark)).isChecked());

		dialogView.findViewById(R.id.fragment_theme_radio_button_light).performClick();
		waitFor("light theme", () -> AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_NO);
		assertEquals(1, PreferencesManager.INSTANCE.getUserTheme());
	}

	/** J27: without an account, "Meine Sender" is edited on the device and kept there. */
	@Test
	public void myChannelsAreEditedOnTheDevice() throws Exception {
		openMyChannels();
		activity.findViewById(R.id.navigation_top_main_btn_add).performClick();
		waitFor("channel choice", () -> row(R.id.fragment_edit_channels_recyclerView, "arte") != null);
		row(R.id.fragment_edit_channels_recyclerView, "ZDF").findViewById(R.id.item_user_channel_icon_add).performClick();
		row(R.id.fragment_edit_channels_recyclerView, "arte").findViewById(R.id.item_user_channel_icon_add).performClick();
		activity.findViewById(R.id.navigation_top_main_btn_close).performClick();
		waitFor("my channels", () -> row(R.id.fragment_user_channels_recyclerView, "arte") != null);

		assertEquals(java.util.Arrays.asList("ZDF", "arte"), rowTitles(R.id.fragment_user_channels_recyclerView));
		String saved = RuntimeEnvironment.getApplication().getSharedPreferences("local", 0).getString("searchtypes", "");
		assertEquals("[2,6]", new org.json.JSONArray(saved).getJSONObject(0).getJSONArray("channels").toString());
	}

	/** J27: with an account, "Meine Sender" shows the account's channels and a change is saved on the server. */
	@Test
	public void myChannelsAreSavedInTheAccount() throws Exception {
		loginAs("demo", "demo1234");
		openMyChannels();
		waitFor("account's channels", () -> java.util.Arrays.asList("Das Erste", "ZDF", "arte").equals(rowTitles(R.id.fragment_user_channels_recyclerView)));

		row(R.id.fragment_user_channels_recyclerView, "ZDF").findViewById(R.id.item_user_channel_icon_remove).performClick();
		waitFor("saved", () -> "Die Einstellungen wurden gespeichert.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		waitFor("list", () -> java.util.Arrays.asList("Das Erste", "arte").equals(rowTitles(R.id.fragment_user_channels_recyclerView)));
		assertEquals("[1,6]", serverSettings("demo", "demo1234").getJSONArray("searchtypes").getJSONObject(0).getJSONArray("channels").toString());
	}

	/** J28: the info screen's entries and the login screen's "forgot password" open the server's pages outside the app. */
	@Test
	public void infoEntriesOpenTheServersPages() throws Exception {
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

	/** J30: the subscription screen asks billing and shows no active subscription; buying finds no product. */
	@Test
	public void subscriptionShowsNoActiveSubscription() throws Exception {
		drawer(R.id.screenTypeSubscription);
		waitFor("subscription", () -> current() instanceof FragmentSubscription);
		waitFor("billing asked", () -> PaymentManager.INSTANCE.hasSubscriptionPulledOnce());
		AppHost.runUntil(() -> true, 0);
		assertEquals("Werbefrei mit dem Abo", label(R.id.fragment_subscription_text_header));
		assertEquals("Sie haben kein aktives Abo.", label(R.id.fragment_subscription_text_status));
		assertTrue(activity.findViewById(R.id.fragment_subscription_btn_sub_monthly).isEnabled());

		activity.findViewById(R.id.fragment_subscription_btn_sub_monthly).performClick();
		AppHost.runUntil(() -> true, 0);
		assertFalse(PaymentManager.INSTANCE.hasPaymentSubscription());
		assertEquals("Sie haben kein aktives Abo.", label(R.id.fragment_subscription_text_status));
		assertEquals("Häufige Fragen", page(R.id.fragment_subscription_btn_subscription_info));
	}

	/** J29: a quiz is loaded, answered, the profile completed and the answers saved on the server. */
	@Test
	public void quizIsAnsweredAndSaved() throws Exception {
		loginAs("demo", "demo1234");
		drawer(R.id.screenTypeQuizzes);
		waitFor("quiz list", () -> row(R.id.fragment_quiz_list_recyclerView, "Serien-Gewinnspiel") != null);
		row(R.id.fragment_quiz_list_recyclerView, "Das große Film-Quiz").performClick();
		waitFor("quiz", () -> reveal(R.id.fragment_quiz_detail_recycler_view, R.id.fragment_quiz_detail_body_part_questions_question_text) != null);

		for (String answer : new String[] {"Goldener Bär", "Der Regisseur", "24"}) {
			waitFor("answer " + answer, () -> findText(activity.getWindow().getDecorView(), answer) != null);
			findText(activity.getWindow().getDecorView(), answer).performClick();
			View next = find(R.id.fragment_quiz_detail_body_part_questions_btn_next);
			(next != null && next.getVisibility() == View.VISIBLE ? next : find(R.id.fragment_quiz_detail_body_part_questions_btn_finish)).performClick();
		}
		waitFor("profile part", () -> reveal(R.id.fragment_quiz_detail_recycler_view, R.id.fragment_quiz_detail_body_part_profile_btn_send) != null);
		assertEquals("3 richtige Antworten (nötig: 2)", ((TextView) reveal(R.id.fragment_quiz_detail_recycler_view, R.id.fragment_quiz_detail_body_part_analyze_correct_answer_count)).getText().toString());
		reveal(R.id.fragment_quiz_detail_recycler_view, R.id.fragment_quiz_detail_body_part_profile_btn_send);
		type(find(R.id.fragment_quiz_detail_body_part_profile_input_street), "Domstraße 1");
		type(find(R.id.fragment_quiz_detail_body_part_profile_input_phone), "0221 123456");
		find(R.id.fragment_quiz_detail_body_part_profile_btn_send).performClick();

		waitFor("participation", () -> reveal(R.id.fragment_quiz_detail_recycler_view, R.id.fragment_quiz_detail_body_part_disclaimer_and_participate_btn) != null);
		find(R.id.fragment_quiz_detail_body_part_disclaimer_and_participate_text).performClick();
		find(R.id.fragment_quiz_detail_body_part_disclaimer_and_participate_btn).performClick();
		waitFor("saved", () -> "Ihre Antworten wurden gespeichert.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

		JSONObject login = json(post("/login", null, "username=demo&password=demo1234"));
		JSONObject saved = json(post("/load_quiz_answers", login.getString("session"), "data=%7B%22quizId%22%3A1%7D"));
		assertEquals(3, saved.getJSONArray("answers").length());
		assertTrue(saved.getBoolean("disclaimer"));
		assertEquals("Domstraße 1", serverSettings("demo", "demo1234").getJSONObject("user").getString("address"));
	}

	// ---------------------------------------------------------------------------------------------

	private void openMyChannels() throws Exception {
		drawer(R.id.screenTypeSettings);
		waitFor("settings", () -> current() instanceof FragmentSettings);
		activity.findViewById(R.id.screenTypeMyChannels).performClick();
		waitFor("my channels", () -> current() instanceof FragmentUserChannelHandler && find(R.id.fragment_user_channels_recyclerView) != null);
	}

	/** Taps the view and returns the title of the server page that the started browser intent names. */
	private String page(int viewId) throws Exception {
		activity.findViewById(viewId).performClick();
		AppHost.runUntil(() -> true, 0);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no page opened", intent);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		String url = intent.getDataString();
		assertTrue(url, url.startsWith("http://127.0.0.1:" + AppHost.PORT + "/tv/"));
		String html = post(url.substring(("http://127.0.0.1:" + AppHost.PORT + "/tv").length()).replaceAll("#.*", ""), null, null);
		return html.replaceAll("(?s).*<title>(.*?)</title>.*", "$1");
	}

	/** The row of a RecyclerView that shows the text, or null. */
	private View row(int recyclerId, String text) {
		View recycler = find(recyclerId);
		View view = recycler == null ? null : findText(recycler, text);
		while (view != null && view.getParent() != recycler) view = (View) view.getParent();
		return view;
	}

	private java.util.List<String> rowTitles(int recyclerId) {
		java.util.List<String> titles = new java.util.ArrayList<>();
		ViewGroup recycler = (ViewGroup) find(recyclerId);
		for (int i = 0; recycler != null && i < recycler.getChildCount(); i++) {
			View title = recycler.getChildAt(i).findViewById(R.id.item_user_channel_title);
			if (title instanceof TextView) titles.add(((TextView) title).getText().toString());
		}
		return titles;
	}

	/** Scrolls the RecyclerView through its rows until the view with the id is laid out; the view or null. */
	private View reveal(int recyclerId, int viewId) {
		View found = find(viewId);
		androidx.recyclerview.widget.RecyclerView recycler = (androidx.recyclerview.widget.RecyclerView) find(recyclerId);
		for (int i = 0; found == null && recycler != null && recycler.getAdapter() != null && i < recycler.getAdapter().getItemCount(); i++) {
			recycler.scrollToPosition(i);
			shadowOf(Looper.getMainLooper()).idle();
			recycler.measure(View.MeasureSpec.makeMeasureSpec(recycler.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(recycler.getHeight(), View.MeasureSpec.EXACTLY));
			recycler.layout(recycler.getLeft(), recycler.getTop(), recycler.getRight(), recycler.getBottom());
			found = find(viewId);
		}
		return found;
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

	/** The TextView below root that shows exactly the text, or null. */
	private static View findText(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = findText(((ViewGroup) root).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	/** Logs in through the login screen and takes the account's data over. */
	private void loginAs(String username, String password) throws Exception {
		login(username, password);
		waitFor("decision dialog", () -> dialog(DialogLoginDecision.TAG) != null);
		dialog(DialogLoginDecision.TAG).requireView().findViewById(R.id.dialog_btn_positive).performClick();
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

	private void login(String username, String password) throws Exception {
		drawer(R.id.screenTypeLogin);
		waitFor("login screen", () -> current() instanceof FragmentLogin);
		type(R.id.fragment_login_input_login_username, username);
		type(R.id.fragment_login_input_login_password, password);
		activity.findViewById(R.id.fragment_login_btn_send_login).performClick();
	}

	/** Opens the navigation drawer and taps one of its items. */
	private void drawer(int itemId) throws Exception {
		activity.toggleNavigationDrawer();
		AppHost.runUntil(() -> true, 0);
		activity.findViewById(itemId).performClick();
	}

	private void type(int inputLayoutId, String text) {
		type(activity.findViewById(inputLayoutId), text);
	}

	private static void type(View inputLayout, String text) {
		((TextInputLayout) inputLayout).getEditText().setText(text);
	}

	/** The text of the first TextView in the view (shown or not). */
	private String label(int viewId) {
		return label(activity.findViewById(viewId));
	}

	private static String label(View view) {
		if (view instanceof TextView) return ((TextView) view).getText().toString();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			String text = label(((ViewGroup) view).getChildAt(i));
			if (text != null) return text;
		}
		return null;
	}

	private String text(int inputLayoutId) {
		return ((TextInputLayout) activity.findViewById(inputLayoutId)).getEditText().getText().toString();
	}

	/** The user settings the server keeps for an account (logged in over HTTP, as a second device). */
	private JSONObject serverSettings(String username, String password) throws Exception {
		JSONObject login = json(post("/login", null, "username=" + username + "&password=" + password));
		assertEquals("okay", login.getString("state"));
		return get("/usersettings", login.getString("session"));
	}

	private JSONObject get(String path, String session) {
		return json(post(path, session, null));
	}

	private static JSONObject json(String text) {
		try {
			return new JSONObject(text);
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(text, e);
		}
	}

	/** A request to the server (POST with a form when given, else GET), with the session cookie when given. */
	private String post(String path, String session, String form) {
		try {
			return request(path, session, form);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private String request(String path, String session, String form) throws java.io.IOException {
		HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + "/tv" + path).openConnection();
		if (session != null) http.setRequestProperty("Cookie", "tvsession=" + session);
		if (form != null) {
			http.setDoOutput(true);
			http.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private Fragment current() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.main);
	}

	private DialogFragment dialog(String tag) {
		Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
		return f instanceof DialogFragment && f.getView() != null ? (DialogFragment) f : null;
	}

	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		assertTrue("no " + what, AppHost.runUntil(condition, WAIT_MS));
	}
}
