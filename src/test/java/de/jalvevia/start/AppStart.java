package de.jalvevia.start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import server.TvServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the replacement server, then starts the app the way Android
 * does under Robolectric, its host here: the launcher activity that the manifest's MAIN/LAUNCHER
 * intent resolves to (or, with -Dstart=old, the old generation's SplashActivity by its class),
 * follows the activities it starts, lets the main looper run until the screen has stayed the same
 * for a while, writes a PNG of the screen to target/start-main.png (or start-old.png) and prints
 * the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	private static final long TIMEOUT_MS = 60_000;
	private static final long STABLE_MS = 3_000;

	@Test
	public void start() throws Exception {
		String which = System.getProperty("start", "main");
		TvServer server = AppHost.startServer();
		try {
			Application app = RuntimeEnvironment.getApplication();
			if (!"old".equals(which)) {
				// The main app's theme follows AppCompat's night mode (dark unless the user chose
				// otherwise). On a device AppCompat hands the activity a night context before it is
				// created; under Robolectric (Build.FINGERPRINT "robolectric") it can only update the
				// configuration in onCreate, after ActivityCore has made its window decor with the day
				// background, which then shows the dark theme's white texts on white.
				RuntimeEnvironment.setQualifiers("+night");
			}
			AppHost.installProviders();
			Intent intent = "old".equals(which)
					? new Intent().setClassName(app, "de.evlator.gong.app.SplashActivity")
					: app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Activity[] activity = {AppHost.launch(intent)};
			String[] shown = {""};
			long[] changed = {System.currentTimeMillis()};
			AppHost.runUntil(() -> {
				Intent next = shadowOf(activity[0]).getNextStartedActivity();
				if (next != null && next.resolveActivity(app.getPackageManager()) != null) {
					try {
						activity[0] = AppHost.launch(next);
					} catch (ClassNotFoundException e) {
						throw new IllegalStateException(e);
					}
				}
				// a drawn frame: the program rows bind their broadcasts while drawing
				AppHost.frame(activity[0].getWindow().getDecorView());
				String now = String.join("\n", AppHost.texts(activity[0].getWindow().getDecorView()));
				if (!now.equals(shown[0])) {
					shown[0] = now;
					changed[0] = System.currentTimeMillis();
				}
				return System.currentTimeMillis() - changed[0] > STABLE_MS;
			}, TIMEOUT_MS);
			File png = new File("target/start-" + which + ".png");
			save(activity[0].getWindow().getDecorView(), png);
			System.out.println("Screen of " + activity[0].getClass().getName() + " (" + png + "):");
			System.out.println(shown[0]);
		} finally {
			server.stop();
		}
	}

	private static void save(View root, File file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
