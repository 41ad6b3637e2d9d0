package de.jalvevia.oldjobs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import de.evlator.klack.app.ProgramActivityPhone;
import de.jalvevia.start.AppHost;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the old generation's job tests: its start (SplashActivity by its class, as
 * the start command does) and the activities the app starts, followed as Android would start them.
 */
final class OldApp {
	static final long WAIT_MS = 20_000;

	private OldApp() {
	}

	/** Creates the providers and lets the device have been up a while (the splash refuses starts in its first 500 ms). */
	static void boot() throws Exception {
		AppHost.installProviders();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The old start: the splash, then the screen it starts (the program listing on phones). */
	static ProgramActivityPhone start() throws Exception {
		boot();
		Application app = RuntimeEnvironment.getApplication();
		return follow(AppHost.launch(new Intent().setClassName(app, "de.evlator.gong.app.SplashActivity")), ProgramActivityPhone.class);
	}

	/** Starts the activities that the app starts from `from` on, one after the other, until one of the given class is shown. */
	static <T extends Activity> T follow(Activity from, Class<T> type) throws Exception {
		Activity[] current = {from};
		boolean reached = AppHost.runUntil(() -> {
			if (type.isInstance(current[0])) return true;
			Intent next = shadowOf(current[0]).getNextStartedActivity();
			if (next != null) current[0] = launch(next);
			return type.isInstance(current[0]);
		}, WAIT_MS);
		assertTrue("reached " + type.getSimpleName() + ", at " + current[0].getClass().getSimpleName(), reached);
		return type.cast(current[0]);
	}

	/** The next activity the app started, checked to be of the given class, and started. */
	static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
		Intent next = nextIntent(from);
		assertTrue("started " + type.getSimpleName() + ": " + next, type.getName().equals(next.getComponent().getClassName()));
		return type.cast(launch(next));
	}

	/** The next intent the app started (waits for it). */
	static Intent nextIntent(Activity from) throws Exception {
		Intent[] next = {null};
		waitFor("a started activity", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	/**
	 * Hands the result of a finished activity that `parent` started for a result back to the
	 * parent, as Android does.
	 */
	static void returnResult(Activity child, Activity parent) throws Exception {
		waitFor(child.getClass().getSimpleName() + " finished", child::isFinishing);
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		AppHost.runUntil(() -> false, 50);
	}

	static Activity launch(Intent intent) {
		try {
			return AppHost.launch(intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	static void waitFor(String what, BooleanSupplier condition) throws Exception {
		assertTrue("waited for " + what, AppHost.runUntil(condition, WAIT_MS));
	}

	static String texts(Activity activity) {
		AppHost.frame(activity.getWindow().getDecorView());
		return String.join("\n", AppHost.texts(activity.getWindow().getDecorView()));
	}
}
