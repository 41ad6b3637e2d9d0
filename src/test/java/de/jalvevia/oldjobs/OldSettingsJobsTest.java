package de.jalvevia.oldjobs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import de.evlator.gong.app.ErrorActivity;
import de.evlator.gong.app.NetworkDownActivity;
import de.evlator.gong.app.RatingInvitationActivity;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.klack.app.HighlightsActivityPhone;
import de.evlator.klack.app.ProgramActivityPhone;
import de.evlator.klack.app.SettingTextSizeActivityPhone;
import de.evlator.klack.app.SettingsActivityPhone;
import de.evlator.ui.GlobalTextScaleService;
import de.jalvevia.R;
import de.jalvevia.start.AppHost;
import de.jalvevia.start.FreshProcessRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The old generation's settings: the settings with the start screen, the
 * channel selection, the text size, and the network-down and error screens, each reached from the
 * splash through the app's own intents, each test in a new process.
 */
@RunWith(FreshProcessRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OldSettingsJobsTest {
	@Rule
	public final AppHost.Server server = new AppHost.Server();

	/** Settings: the start screen chosen there ("TV-Tipps") is the screen the next start opens. */
	@Test
	public void chosenStartScreenOpensOnTheNextStart() throws Exception {
		Activity program = OldApp.start();
		OldApp.menu(program, "MyKLACK");
		SettingsActivityPhone settings = OldApp.next(program, SettingsActivityPhone.class);
		OldApp.click(settings, "Startseite");
		View highlights = settings.findViewById(R.id.mainframe).findViewWithTag("HIGHLIGHTS");
		highlights.performClick();
		assertEquals(View.VISIBLE, ((ViewGroup) highlights).getChildAt(2).getVisibility());
		settings.finish();
		program.finish();
		assertTrue(OldApp.next(OldApp.splash()) instanceof HighlightsActivityPhone);
	}

	/** Channel selection: a channel added in the settings makes "Meine Sender", which the program then lists. */
	@Test
	public void addedChannelIsListedInMyChannels() throws Exception {
		Activity program = OldApp.start();
		OldApp.menu(program, "MyKLACK");
		Activity settings = OldApp.next(program);
		OldApp.click(settings, "Senderauswahl");
		OldApp.click(settings, "Sender wählen");
		String name = OldApp.channelName(6);
		View row = (View) OldApp.shown(settings, name).getParent();
		assertTrue(row.findViewById(R.id.item_add).performClick());
		OldApp.click(settings, "Programm");
		Activity mine = OldApp.next(settings);
		BroadcastDataNG data = OldListingJobsTest.loaded(mine, -1);
		assertEquals("Meine Sender", AppHost.texts(mine.findViewById(R.id.navigation_top_default)).get(1));
		assertEquals(1, data.rows.length);
		assertEquals(6, data.rows[0].channelId);
	}

	/** Text size: "Sehr groß" enlarges the sample text and stays the app's text size for the next start. */
	@Test
	public void textSizeVeryLargeScalesTheText() throws Exception {
		Activity program = OldApp.start();
		OldApp.menu(program, "Schriftgröße");
		SettingTextSizeActivityPhone textSize = OldApp.next(program, SettingTextSizeActivityPhone.class);
		TextView sample = textSize.findViewById(R.id.textSize_sampleText);
		float normal = sample.getTextSize();
		OldApp.click(textSize, "Sehr groß");
		assertEquals(1.4f, GlobalTextScaleService.getTextScale(textSize), 0.001f);
		assertEquals(normal * 1.4f, sample.getTextSize(), 0.5f);
		assertEquals(2, ((SeekBar) textSize.findViewById(R.id.seekbar)).getProgress());
		Activity again = AppHost.launch(new Intent(textSize.getIntent()));
		assertTrue(((RadioButton) again.findViewById(R.id.scale_2)).isChecked());
	}

	/**
	 * Rating invitation: once the stored starts reach the app's threshold, the start shows the
	 * invitation; its answer is kept, so the next start shows it no more.
	 */
	@Test
	public void ratingInvitationShowsOnceAfterEnoughStarts() throws Exception {
		SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
		int threshold = RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.min_app_start_rating_info);
		settings.edit().putInt("property_app_start", threshold - 1).commit();
		Activity program = OldApp.start();
		Activity invitation = OldApp.next(program, RatingInvitationActivity.class);
		OldApp.click(invitation, "Nein, danke");
		assertTrue(invitation.isFinishing());
		program.finish();
		Activity again = OldApp.next(OldApp.splash(), ProgramActivityPhone.class);
		AppHost.runUntil(() -> false, 500);
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	/** Network down: without a network the start shows the notice; it stays on "Erneut laden" and goes when the network is back. */
	@Test
	public void networkDownShowsTheNotice() throws Exception {
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkInfo up = connectivity.getActiveNetworkInfo();
		Network network = connectivity.getActiveNetwork();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Activity notice = OldApp.first();
		assertTrue(notice instanceof NetworkDownActivity);
		OldApp.click(notice, "Erneut laden");
		assertFalse(notice.isFinishing());
		shadowOf(connectivity).setActiveNetworkInfo(up);
		for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) callback.onAvailable(network);
		OldApp.waitFor("the notice to go", notice::isFinishing);
	}

	/** Error screen: when the server does not answer, the start shows the error with its message. */
	@Test
	public void unreachableServerShowsTheError() throws Exception {
		server.stop();
		Activity error = OldApp.first();
		assertTrue(error instanceof ErrorActivity);
		OldApp.shown(error, "Es ist ein Fehler bei der Synchronisation aufgetreten. Bitte überprüfen Sie Ihre Internetverbindung.");
	}
}
