package de.jalvevia.oldjobs;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import de.jalvevia.start.FreshProcessRunner;

import de.evlator.gong.app.LoginProgressActivity;
import de.evlator.gong.app.LoginProgressQuestionActivity;
import de.evlator.gong.app.LogoutProgressActivity;
import de.evlator.gong.app.RegisterProgressActivity;
import de.evlator.gong.app.SaveSettingsProgressActivity;
import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.klack.app.LoginActivityPhone;
import de.evlator.klack.app.ProgramActivityPhone;
import de.evlator.klack.app.SettingsActivityPhone;
import de.jalvevia.R;
import de.jalvevia.start.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Old generation: the account (login, register, logout, profile) from the program screen's menu,
 * against the server's users.
 */
@RunWith(FreshProcessRunner.class)
public class OldAccountJobsTest {
	@Rule
	public final AppHost.Server server = new AppHost.Server();
	private ProgramActivityPhone program;

	@Before
	public void startApp() throws Exception {
		program = OldApp.start();
	}

	/** The menu's login entry, the login form and its progress: the session is the server's user's. */
	@Test
	public void loginWithTheServersUser() throws Exception {
		login("demo", "demo1234");
		assertTrue(AbstractSession.getInstance().hasSession());
		assertEquals("demo", AbstractSession.getInstance().getUsername().toString());
		assertEquals(View.VISIBLE, program.findViewById(R.id.navigation_button_logout).getVisibility());
	}

	/** The login form's registration: the server has the new account, and the form offers it for the login. */
	@Test
	public void registerCreatesTheAccount() throws Exception {
		program.findViewById(R.id.navigation_button_login).performClick();
		LoginActivityPhone form = OldApp.next(program, LoginActivityPhone.class);
		type(form, R.id.myklackRegisterUsername, "neuling");
		type(form, R.id.myklackRegisterEmail, "neuling@example.org");
		type(form, R.id.myklackRegisterPassword, "geheim12");
		type(form, R.id.myklackRegisterPasswordRepeat, "geheim12");
		((CompoundButton) form.findViewById(R.id.myklackRegisterAgb)).setChecked(true);
		((CompoundButton) form.findViewById(R.id.myklackRegisterPrivacy)).setChecked(true);
		form.findViewById(R.id.myklackRegisterSubmit).performClick();
		RegisterProgressActivity progress = OldApp.next(form, RegisterProgressActivity.class);
		OldApp.returnResult(progress, form);

		assertEquals("neuling", ((TextView) form.findViewById(R.id.myklackLoginUsername)).getText().toString());
		assertTrue(AppHost.request("/login", null, "username=neuling&password=geheim12").contains("\"state\":\"okay\""));
	}

	/** The menu's logout entry ends the session, here and on the server. */
	@Test
	public void logoutEndsTheSession() throws Exception {
		login("tester", "geheim99");
		String token = program.getSharedPreferences("session", 0).getString("sessionValue", null);
		assertTrue(AppHost.request("/usersettings", token, null).contains("tester@example.org"));

		program.findViewById(R.id.navigation_button_logout).performClick();
		LogoutProgressActivity progress = OldApp.next(program, LogoutProgressActivity.class);
		OldApp.returnResult(progress, program);
		assertFalse(AbstractSession.getInstance().hasSession());
		assertEquals(View.VISIBLE, program.findViewById(R.id.navigation_button_login).getVisibility());
		assertFalse(AppHost.request("/usersettings", token, null).contains("tester@example.org"));
	}

	/** The menu's profile entry shows the account's profile; the changes are saved on the server. */
	@Test
	public void profileChangesAreSaved() throws Exception {
		login("demo", "demo1234");
		OldContentJobsTest.menu(program, KlackViewEnum.profile);
		SettingsActivityPhone settings = OldApp.next(program, SettingsActivityPhone.class);
		OldApp.waitFor("profile", () -> "Köln".equals(text(settings, R.id.myklackProfileCity)));
		assertEquals("Dora", text(settings, R.id.myklackProfileFirstName));

		type(settings, R.id.myklackProfileCity, "Bonn");
		type(settings, R.id.myklackProfileAddress, "Am Hof 1");
		settings.findViewById(R.id.myklackProfileSubmit).performClick();
		SaveSettingsProgressActivity progress = OldApp.next(settings, SaveSettingsProgressActivity.class);
		OldApp.returnResult(progress, settings);

		String user = AppHost.request("/usersettings", settings.getSharedPreferences("session", 0).getString("sessionValue", null), null);
		assertTrue(user, user.contains("\"city\":\"Bonn\"") && user.contains("\"address\":\"Am Hof 1\"") && user.contains("\"firstName\":\"Dora\""));
	}

	/** Rule: a login takes over the account's own channels; an account without own channels (tester) leaves the device's as they are. */
	@Test
	public void loginTakesOverTheAccountsOwnChannelsOnly() throws Exception {
		login("tester", "geheim99");
		short[] before = userChannels();
		OldApp.waitFor("the logout entry", () -> program.findViewById(R.id.navigation_button_logout).getVisibility() == View.VISIBLE);
		program.findViewById(R.id.navigation_button_logout).performClick();
		OldApp.returnResult(OldApp.next(program, LogoutProgressActivity.class), program);
		assertTrue(java.util.Arrays.toString(before), before == null || before.length == 0);

		login("demo", "demo1234");
		assertTrue(java.util.Arrays.toString(userChannels()), java.util.Arrays.equals(new short[] {1, 2, 6}, userChannels()));
	}

	/** The channels of the session's own group ("Meine Sender", id -3), null without one. */
	private static short[] userChannels() {
		for (ChannelGroup group : AbstractSession.getInstance().getMainAllChannelGroups()) {
			if (group.getId() == -3) return group.getChannels();
		}
		return null;
	}

	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		View view = activity.findViewById(id);
		return view == null ? null : ((TextView) view).getText().toString();
	}

	private void login(String user, String password) throws Exception {
		login(program, user, password);
	}

	/** Logs in through the menu as the user does; returns to the program screen. */
	static void login(ProgramActivityPhone program, String user, String password) throws Exception {
		program.findViewById(R.id.navigation_button_login).performClick();
		LoginActivityPhone form = OldApp.next(program, LoginActivityPhone.class);
		submitLogin(form, user, password);
		OldApp.returnResult(form, program);
	}

	/** Fills in and sends the login form that the activity shows, and takes the account's settings; returns to that activity. */
	static void submitLogin(Activity form, String user, String password) throws Exception {
		((TextView) form.findViewById(R.id.myklackLoginUsername)).setText(user);
		((TextView) form.findViewById(R.id.myklackLoginPassword)).setText(password);
		form.findViewById(R.id.myklackLoginSubmit).performClick();
		LoginProgressActivity progress = OldApp.next(form, LoginProgressActivity.class);
		// the question after the login: take the account's settings
		LoginProgressQuestionActivity question = OldApp.next(progress, LoginProgressQuestionActivity.class);
		OldApp.click(question, "Einstellungen des Kontos laden");
		OldApp.returnResult(question, progress);
		OldApp.returnResult(progress, form);
	}
}
