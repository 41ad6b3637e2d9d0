package de.jalvevia.oldjobs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import de.jalvevia.start.AppHost;
import server.TvServer;

import static org.robolectric.Shadows.shadowOf;

// temporary probe of helper oldjobs-1 (removed when done)
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class OldJobs1ProbeTest {
	@Test
	public void probe() throws Exception {
		ShadowLog.stream = System.out;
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
			}, 10000);
			AppHost.frame(a[0].getWindow().getDecorView());
			{ android.view.View root = a[0].getWindow().getDecorView(); android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888); root.draw(new android.graphics.Canvas(bm)); try (java.io.FileOutputStream o = new java.io.FileOutputStream("/tmp/b-oldjobs1.probe/screen.png")) { bm.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o); } }
			android.view.View v = a[0].findViewById(de.jalvevia.R.id.rasterBroadcastView);
			System.out.println("VIEW " + v + " " + (v == null ? "" : v.getWidth() + "x" + v.getHeight() + " shown=" + v.isShown()));
			for (Class<?> c = a[0].getClass(); c != null; c = c.getSuperclass()) {
				for (java.lang.reflect.Field f : c.getDeclaredFields()) {
					if (f.getName().startsWith("aData")) { f.setAccessible(true); System.out.println("FIELD " + f.getName() + " = " + f.get(a[0]));
						Object d = f.get(a[0]);
						if (d instanceof de.evlator.gong.model.broadcast.BroadcastDataNG) {
							de.evlator.gong.model.broadcast.BroadcastDataNG bd = (de.evlator.gong.model.broadcast.BroadcastDataNG) d;
							System.out.println("DATA done=" + bd.done + " rowCount=" + bd.rowCount + " rows=" + bd.rows.length + " pos=" + java.util.Arrays.toString(bd.rowPositions));
							for (de.evlator.gong.model.broadcast.BroadcastChannelNG r : bd.rows) { if (r == null) { System.out.println("ROW null"); continue; } StringBuilder sb = new StringBuilder("ROW " + r.channelId + ":"); for (de.evlator.gong.model.broadcast.BroadcastNG b : r.broadcasts) sb.append(" | " + b.title + "@" + b.time); System.out.println(sb); }
						}
					}
				}
			}
			System.out.println("SCREEN " + a[0].getClass().getName() + "\n" + AppHost.texts(a[0].getWindow().getDecorView()));
		} finally {
			server.stop();
		}
	}
}
