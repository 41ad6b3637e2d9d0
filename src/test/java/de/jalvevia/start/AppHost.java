package de.jalvevia.start;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.TvServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start under Robolectric, shared by the start command and the job tests:
 * the replacement server on the port the app's URL resources name, the manifest's content providers
 * created before any activity (as Android does at process start), activities started through their
 * intents, and the main looper run while background work answers.
 */
public final class AppHost {
	/** The port of user_agent_url_format in src/main/res/values/strings_urls.xml. */
	public static final int PORT = 8787;
	/** The server's base URL, below which the app's URL resources name their paths. */
	public static final String BASE = "http://127.0.0.1:" + PORT + "/tv";

	private AppHost() {
	}

	/**
	 * Starts the server on the port the app names. The port itself keeps runs apart: while another
	 * run on this machine holds it, this one waits until it is free (stop() frees it).
	 */
	public static TvServer startServer() throws Exception {
		for (int tries = 0; ; tries++) {
			try {
				return TvServer.start(PORT);
			} catch (java.net.BindException e) {
				if (tries == 3000) throw e;
				Thread.sleep(200);
			}
		}
	}

	/**
	 * The server for each test of a class (a JUnit rule): up before the test's @Before methods and
	 * stopped after its @After methods. A test may stop it and start it again.
	 */
	public static final class Server extends ExternalResource {
		private TvServer server;

		@Override
		protected void before() throws Exception {
			start();
		}

		@Override
		protected void after() {
			stop();
		}

		public void start() throws Exception {
			server = startServer();
		}

		public void stop() {
			if (server != null) server.stop();
			server = null;
		}
	}

	/** A request below BASE (POST with the form when given, else GET), with the session cookie when given; the answer's body, an error's too. */
	public static String request(String path, String session, String form) {
		try {
			HttpURLConnection http = (HttpURLConnection) new URL(BASE + path).openConnection();
			if (session != null) http.setRequestProperty("Cookie", "tvsession=" + session);
			if (form != null) {
				http.setDoOutput(true);
				http.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Creates the manifest's content providers, as Android does before the first activity. Native
	 * graphics are loaded first on this (the main) thread: loaded first from a worker thread (an image
	 * decode), the native runtime can't find its JDK classes and aborts the process.
	 */
	public static void installProviders() throws Exception {
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
		Application app = RuntimeEnvironment.getApplication();
		ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
		if (providers == null) return;
		for (ProviderInfo info : providers) {
			Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
		}
	}

	/** Starts the activity the intent resolves to through the manifest. */
	public static Activity launch(Intent intent) throws ClassNotFoundException {
		return controller(intent).get();
	}

	/** The controller of the activity the intent resolves to through the manifest, the activity started. */
	public static ActivityController<? extends Activity> controller(Intent intent) throws ClassNotFoundException {
		ComponentName component = intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
		Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, new Intent(intent).setComponent(component)).setup();
	}

	/** Runs the main looper until the condition holds or the time is up; tells whether it holds. */
	public static boolean runUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			Thread.sleep(20);
		}
	}

	/**
	 * Draws one frame of the views below root, as the display does; Robolectric draws none by itself,
	 * and views that bind their content while drawing (the program listing's rows) fill only then.
	 */
	public static void frame(View root) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		bitmap.recycle();
	}

	/**
	 * Whether the user sees the view: shown, not clipped away by its parents, and not covered by a
	 * shown sibling that is drawn after it.
	 */
	public static boolean seen(View view) {
		Rect rect = new Rect();
		Rect other = new Rect();
		if (!view.isShown() || !view.getGlobalVisibleRect(rect)) return false;
		ViewGroup parent = (ViewGroup) view.getParent();
		for (int i = parent.indexOfChild(view) + 1; i < parent.getChildCount(); i++) {
			View later = parent.getChildAt(i);
			if (later.isShown() && later.getGlobalVisibleRect(other) && Rect.intersects(rect, other)) return false;
		}
		return true;
	}

	/** The texts that the views below root show, in layout order. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<>();
		collect(root, out);
		return out;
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
}
