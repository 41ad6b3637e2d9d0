package de.jalvevia.oldjobs;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import de.jalvevia.start.AppHost;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The old generation's start and the steps between its screens, for the job tests: the splash
 * started by its class, the activities each screen starts followed through their intents, waits
 * while the app's background work answers, and the replacement server asked for what a job should
 * show.
 */
final class OldFlow {
	static final long WAIT_MS = 30_000;
	static final String SPLASH = "de.evlator.gong.app.SplashActivity";

	private OldFlow() {
	}

	/** Starts the old generation as Android does and returns the first screen the splash opens. */
	static Activity start() throws Exception {
		AppHost.installProviders();
		return next(AppHost.launch(new Intent().setClassName(RuntimeEnvironment.getApplication(), SPLASH)));
	}

	/** The activity that from starts next, launched through its intent. */
	static Activity next(Activity from) throws Exception {
		Intent[] next = {null};
		await("an activity started by " + from.getClass().getSimpleName(), () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return AppHost.launch(next[0]);
	}

	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		assertTrue("waited for " + what, AppHost.runUntil(condition, WAIT_MS));
	}

	/** A tap at x, y of the view, as the touch screen sends it. */
	static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0);
		view.dispatchTouchEvent(down);
		view.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
	}

	/** Clicks the view of the activity's screen that shows the text (or the entry that holds it). */
	static void click(Activity activity, String text) {
		View view = find(activity.getWindow().getDecorView(), text);
		while (view != null && !view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
		assertTrue(text, view != null && view.performClick());
	}

	/** Opens the menu (the drawer of the old screens) and clicks its entry that shows the text. */
	static void menu(Activity activity, String text) throws InterruptedException {
		click(activity, "Menü");
		View screen = activity.getWindow().getDecorView();
		// the drawer slides in while frames are drawn
		await("the menu's " + text, () -> {
			AppHost.frame(screen);
			return find(screen, text) != null;
		});
		click(activity, text);
	}

	/** The shown view below root whose text is text, or null. */
	static View find(View root, String text) {
		if (!root.isShown()) return null;
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString().trim())) return root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The value of a field that the old code keeps to itself (its screens' loaded data). */
	@SuppressWarnings("unchecked")
	static <T> T field(Object of, String name) throws ReflectiveOperationException {
		for (Class<?> type = of.getClass(); type != null; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (field.getName().equals(name)) {
					field.setAccessible(true);
					return (T) field.get(of);
				}
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** The name of the channel in the server's app data. */
	static String channelName(int id) throws Exception {
		JSONArray channels = new JSONObject(http("/appdata", null)).getJSONArray("channels");
		for (int i = 0; i < channels.length(); i++) {
			if (channels.getJSONObject(i).getInt("id") == id) return channels.getJSONObject(i).getString("name");
		}
		return null;
	}

	/** The replacement server's answer to path with the form parameter data (JSON), as the app asks. */
	static String http(String path, String data) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + AppHost.PORT + "/tv" + path).openConnection();
		if (data != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(("data=" + URLEncoder.encode(data, "UTF-8")).getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			in.transferTo(bytes);
			return bytes.toString("UTF-8");
		}
	}
}
