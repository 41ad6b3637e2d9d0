package de.jalvevia.oldjobs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.jalvevia.start.AppHost;
import server.TvServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OldProbeTest {
	@Test
	public void probe() throws Exception {
		TvServer server = AppHost.startServer();
		try {
			Application app = RuntimeEnvironment.getApplication();
			AppHost.installProviders();
			Activity[] a = {AppHost.launch(new Intent().setClassName(app, "de.evlator.gong.app.SplashActivity"))};
			AppHost.runUntil(() -> {
				Intent next = shadowOf(a[0]).getNextStartedActivity();
				if (next != null) {
					System.out.println("NEXT " + next);
					try { a[0] = AppHost.launch(next); } catch (Exception e) { throw new RuntimeException(e); }
				}
				return false;
			}, 15000);
			AppHost.frame(a[0].getWindow().getDecorView());
			System.out.println("SCREEN " + a[0].getClass().getName() + "\n" + AppHost.texts(a[0].getWindow().getDecorView()));
		} finally {
			server.stop();
		}
	}
}
