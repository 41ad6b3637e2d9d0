package de.jalvevia.oldjobs;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.webkit.WebView;

import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.app.CouponProgressActivity;
import de.evlator.gong.app.ShareActivity;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.klack.app.InAppBrowserActivity;
import de.evlator.klack.app.LoginActivityPhone;
import de.evlator.klack.app.OnDemandDetailActivityPhone;
import de.evlator.klack.app.ProgramActivityPhone;
import de.evlator.klack.app.SettingsActivityPhone;
import de.evlator.ui.util.ViewUtil;
import de.jalvevia.R;
import de.jalvevia.start.AppHost;
import de.jalvevia.start.FreshProcessRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Old generation: share, the in-app browser, subscription and coupon, reached through the screens
 * that offer them.
 */
@RunWith(FreshProcessRunner.class)
public class OldExtrasJobsTest extends ServerBeforeApp {
	private ProgramActivityPhone program;

	@Before
	public void startApp() throws Exception {
		program = OldApp.start();
	}

	/** The on-demand detail's share button opens the share dialog; its device entry hands the item's text and link to the system's share menu. */
	@Test
	public void shareHandsTheItemToTheShareMenu() throws Exception {
		ShareActivity share = share();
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

	/** The share dialog's Twitter entry: sending the text starts the sign-in, which ends with its error (Twitter can't be reached); the dialog stays open with the text. */
	@Test
	public void twitterSignInEndsWithItsError() throws Exception {
		ShareActivity share = share();
		OldApp.click(share, "Twitter");
		OldApp.shown(share, "Nicht angemeldet");
		OldApp.click(share, "Senden");
		Dialog signIn = ShadowDialog.getLatestDialog();
		assertTrue(signIn.isShowing());
		OldApp.waitFor("the sign-in to end", () -> !signIn.isShowing());
		assertFalse(share.isFinishing());
		assertTrue(((TextView) share.findViewById(R.id.popupdialog_share_text)).getText().toString().contains("Nachtzug nach Triest"));
	}

	/** The share dialog, opened by the on-demand detail's share button. */
	private ShareActivity share() throws Exception {
		OnDemandDetailActivityPhone detail = OldMediaJobsTest.onDemandDetail(program, "Nachtzug nach Triest");
		OldApp.waitForPage(detail, Pattern.compile("Marco Bellini"));
		OldApp.page(detail).findViewById(R.id.btn_share_on_demand).performClick();
		return OldApp.next(detail, ShareActivity.class);
	}

	/**
	 * The menu's subscription entry opens the subscription tab: ad-free stays off. The app's payment
	 * key is a placeholder, so no payment context exists and no purchase is offered; the coupon
	 * entry is offered (the app data enables coupons).
	 */
	@Test
	public void subscriptionStaysOff() throws Exception {
		SettingsActivityPhone settings = OldApp.next(OldContentJobsTest.menu(program, KlackViewEnum.subscription), SettingsActivityPhone.class);
		OldApp.waitFor("subscription tab", () -> settings.findViewById(R.id.settingsSubscribeCoupon) != null
				&& settings.findViewById(R.id.settingsSubscribeCoupon).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, settings.findViewById(R.id.settingsSubscribePromote).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.settingsSubscribeCouponActive).getVisibility());
		assertFalse(((AbstractApplication) settings.getApplication()).hasSubscription());
	}

	/** The subscription tab's coupon entry: the server refuses an unknown code, its message is shown and nothing unlocks. */
	@Test
	public void unknownCouponIsRefused() throws Exception {
		SettingsActivityPhone settings = OldApp.next(OldContentJobsTest.menu(program, KlackViewEnum.subscription), SettingsActivityPhone.class);
		OldApp.waitFor("coupon entry", () -> settings.findViewById(R.id.settingsSubscribeCoupon) != null);
		settings.findViewById(R.id.settingsSubscribeCoupon).performClick();
		Dialog input = ShadowDialog.getLatestDialog();
		((TextView) input.findViewById(R.id.popupdialog_input)).setText("FALSCH-99");
		input.findViewById(R.id.popupdialog_button_yes).performClick();

		CouponProgressActivity progress = OldApp.next(settings, CouponProgressActivity.class);
		OldApp.returnResult(progress, settings);
		String refusal = AppHost.request("/redeem_coupon", null, "cnr=FALSCH-99");
		OldApp.waitForText(settings, Pattern.compile("Der Gutschein ist ungültig."));
		assertEquals(View.VISIBLE, settings.findViewById(R.id.settingsSubscribeCoupon).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.settingsSubscribeCouponActive).getVisibility());
		assertFalse(((AbstractApplication) settings.getApplication()).hasSubscription());
		assertTrue(refusal, refusal.contains("Der Gutschein ist ungültig."));
		assertTrue(OldApp.texts(settings).contains("Der Gutschein ist ungültig."));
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
		assertTrue(AppHost.request("/lostpassword", null, null).contains("Passwort"));
		assertEquals(android.view.View.GONE, browser.findViewById(R.id.button_extern).getVisibility());
	}
}
