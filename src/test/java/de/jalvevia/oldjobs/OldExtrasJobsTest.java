package de.jalvevia.oldjobs;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;

import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import de.evlator.gong.app.ShareActivity;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.klack.app.InAppBrowserActivity;
import de.evlator.klack.app.LoginActivityPhone;
import de.evlator.klack.app.OnDemandActivityPhone;
import de.evlator.klack.app.OnDemandDetailActivityPhone;
import de.evlator.klack.app.ProgramActivityPhone;
import de.evlator.ui.util.ViewUtil;
import de.jalvevia.R;
import de.jalvevia.start.AppHost;
import de.jalvevia.start.FreshProcessRunner;
import server.TvServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Old generation: share, the in-app browser, subscription and coupon, reached through the screens
 * that offer them.
 */
@RunWith(FreshProcessRunner.class)
public class OldExtrasJobsTest {
	/** Up before the app's process starts, as the app's server is. */
	private static TvServer server;
	private ProgramActivityPhone program;

	@BeforeClass
	public static void startServer() throws Exception {
		server = AppHost.startServer();
	}

	@AfterClass
	public static void stopServer() {
		if (server != null) server.stop();
	}

	@Before
	public void startApp() throws Exception {
		program = OldApp.start();
	}

	/** The on-demand detail's share button opens the share dialog; its device entry hands the item's text and link to the system's share menu. */
	@Test
	public void shareHandsTheItemToTheShareMenu() throws Exception {
		OnDemandActivityPhone onDemand = OldApp.next(OldContentJobsTest.menu(program, KlackViewEnum.ondemand), OnDemandActivityPhone.class);
		RecyclerView list = onDemand.findViewById(R.id.recyclerView);
		OldApp.waitFor("tips", () -> list.getAdapter() != null && OldApp.rows(list).contains("Nachtzug nach Triest"));
		OldApp.row(list, "Nachtzug nach Triest").performClick();
		OnDemandDetailActivityPhone detail = OldApp.next(onDemand, OnDemandDetailActivityPhone.class);
		OldApp.waitForPage(detail, Pattern.compile("Marco Bellini"));
		OldApp.page(detail).findViewById(R.id.btn_share_on_demand).performClick();

		ShareActivity share = OldApp.next(detail, ShareActivity.class);
		OldApp.click(share, "Teilen über …");
		Intent chooser = OldApp.nextIntent(share);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("Meine OnDemand-Empfehlung via tele-App:\nNachtzug nach Triest\nThriller, D/I, 2021\n"));
		assertTrue(text, text.contains("http://127.0.0.1:8787/tv/ondemand/103"));
		assertTrue(share.isFinishing());
	}

	/** The login form's "Passwort vergessen?" opens the server's page in the in-app browser, without the app's controls. */
	@Test
	public void browserShowsTheServersPage() throws Exception {
		program.findViewById(R.id.navigation_button_login).performClick();
		LoginActivityPhone form = OldApp.next(program, LoginActivityPhone.class);
		OldApp.click(form, "Passwort vergessen?");
		InAppBrowserActivity browser = OldApp.next(form, InAppBrowserActivity.class);

		WebView web = ViewUtil.findViewByClass(browser.getWindow().getDecorView(), WebView.class);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals("http://127.0.0.1:8787/tv/lostpassword", url);
		assertTrue(OldApp.server("/lostpassword", null, null).contains("Passwort"));
		assertEquals(android.view.View.GONE, browser.findViewById(R.id.button_extern).getVisibility());
	}
}
