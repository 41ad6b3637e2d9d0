package de.jalvevia.oldjobs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import de.jalvevia.start.FreshProcessRunner;

import de.evlator.gong.app.SplashActivity;
import de.evlator.klack.app.LinkCatcherActivity;
import de.evlator.klack.app.ProgramActivityPhone;
import de.jalvevia.start.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Old generation: the link catcher (VIEW intents with the app's scheme, through the manifest).
 */
@RunWith(FreshProcessRunner.class)
public class OldLinkJobsTest {
	@Rule
	public final AppHost.Server server = new AppHost.Server();

	/** A link into the not yet started app goes through the splash first, then opens the program screen as a fresh task. */
	@Test
	public void linkOpensTheProgramAfterTheSplash() throws Exception {
		OldApp.boot();
		Activity catcher = AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("atateletv://broadcast/id/42")));
		assertTrue(catcher instanceof LinkCatcherActivity);
		SplashActivity splash = OldApp.next(catcher, SplashActivity.class);

		Intent forwarded = OldApp.nextIntent(splash);
		assertEquals(LinkCatcherActivity.class.getName(), forwarded.getComponent().getClassName());
		assertEquals("atateletv://broadcast/id/42", forwarded.getDataString());
		Intent target = OldApp.nextIntent(OldApp.launch(forwarded));
		assertEquals(ProgramActivityPhone.class.getName(), target.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, target.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
	}

	/** Rule: once the app runs (its splash has been seen), a link goes straight to its target, without a second splash. */
	@Test
	public void linkIntoTheRunningAppSkipsTheSplash() throws Exception {
		OldApp.start();
		Activity catcher = AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("atateletv://on_demand/id/103")));
		Intent target = OldApp.nextIntent(catcher);
		assertEquals(ProgramActivityPhone.class.getName(), target.getComponent().getClassName());
		assertTrue(catcher.isFinishing());
	}
}
