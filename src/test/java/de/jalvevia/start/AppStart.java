package de.jalvevia.start;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import server.TvServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the replacement server, then starts the app the way Android
 * does under Robolectric, its host here: the launcher activity that the manifest's MAIN/LAUNCHER
 * intent resolves to (or, with -Dstart=old, the old generation's SplashActivity by its class),
 * follows the activities it starts, lets the main looper run until the screen stays the same,
 * writes a PNG of the screen to target/start-<main|old>.png and prints the texts it shows.
 * Run: mvn -B test -Dtest=AppStart [-Dstart=old]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	private static final long TIMEOUT_MS = 60_000;
	private static final long STABLE_MS = 3_000;

	@Test
	public void start() throws Exception {
		String which = System.getProperty("start", "main");
		if (System.getProperty(TvServer.PORT_PROPERTY) == null) System.setProperty(TvServer.PORT_PROPERTY, "8787");
		TvServer server = TvServer.start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			Intent intent = "old".equals(which)
					? new Intent().setClassName(app, "de.evlator.gong.app.SplashActivity")
					: app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Activity activity = launch(intent);
			String shown = null;
			long changed = System.currentTimeMillis();
			long end = changed + TIMEOUT_MS;
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Intent next = shadowOf(activity).getNextStartedActivity();
				if (next != null && next.resolveActivity(app.getPackageManager()) != null) {
					activity = launch(next);
					changed = System.currentTimeMillis();
				}
				String now = texts(activity.getWindow().getDecorView());
				if (!now.equals(shown)) {
					shown = now;
					changed = System.currentTimeMillis();
				} else if (System.currentTimeMillis() - changed > STABLE_MS) {
					break;
				}
				Thread.sleep(50);
			}
			File png = new File("target/start-" + which + ".png");
			save(activity.getWindow().getDecorView(), png);
			System.out.println("Screen of " + activity.getClass().getName() + " (" + png + "):");
			System.out.println(shown);
		} finally {
			server.stop();
		}
	}

	private static Activity launch(Intent intent) throws ClassNotFoundException {
		ComponentName component = intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
		Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent.setComponent(component)).setup().get();
	}

	private static String texts(View root) {
		List<String> out = new ArrayList<>();
		collect(root, out);
		return String.join("\n", out);
	}

	private static void collect(View view, List<String> out) {
		if (!view.isShown()) return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) out.add(text.toString().trim());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
		}
	}

	private static void save(View root, File file) throws Exception {
		int width = root.getWidth() > 0 ? root.getWidth() : 1080;
		int height = root.getHeight() > 0 ? root.getHeight() : 1920;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
