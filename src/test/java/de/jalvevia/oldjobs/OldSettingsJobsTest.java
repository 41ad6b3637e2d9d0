package de.jalvevia.oldjobs;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import de.jalvevia.R;
import de.jalvevia.start.AppHost;
import de.jalvevia.start.FreshProcessRunner;
import server.TvServer;

/**
 * The old generation's settings (old jobs of issue 12): the settings with the start screen, the
 * channel selection, the text size, and the network-down and error screens, each reached from the
 * splash through the app's own intents, each test in a new process.
 */
@RunWith(FreshProcessRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OldSettingsJobsTest {
	private TvServer server;

	@Before
	public void startServer() throws Exception {
		server = AppHost.startServer();
	}

	@After
	public void stopServer() {
		if (server != null) server.stop();
	}

	@Test
	public void probe() throws Exception {
		ShadowLog.stream = System.out;
		Activity program = OldFlow.start();
		OldFlow.menu(program, "MyKLACK");
		Activity settings = OldFlow.next(program);
		System.out.println("PROBE " + settings + " " + AppHost.texts(settings.getWindow().getDecorView()));
		OldFlow.click(settings, "Senderauswahl");
		AppHost.runUntil(() -> false, 500);
		System.out.println("PROBE " + AppHost.texts(settings.getWindow().getDecorView()));
		OldFlow.click(settings, "Sender wählen");
		AppHost.runUntil(() -> false, 500);
		AppHost.frame(settings.getWindow().getDecorView());
		System.out.println("PROBE " + AppHost.texts(settings.getWindow().getDecorView()));
		android.view.View arte = OldFlow.find(settings.getWindow().getDecorView(), "arte");
		android.view.View add = ((android.view.View) arte.getParent()).findViewById(R.id.item_add);
		add.performClick();
		AppHost.runUntil(() -> false, 500);
		System.out.println("PROBE group " + java.util.Arrays.toString(de.evlator.gong.model.session.AbstractSession.getInstance().getEditUserChannelGroup((short) -3).getChannels()));
		de.evlator.klack.model.session.Session session = de.evlator.klack.model.session.Session.getInstance();
		System.out.println("PROBE main group -3 " + session.getMainChannelGroup((short) -3));
		settings.onBackPressed();
		AppHost.runUntil(() -> false, 500);
		System.out.println("PROBE " + AppHost.texts(settings.getWindow().getDecorView()));
	}
}
