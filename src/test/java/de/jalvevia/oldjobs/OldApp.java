package de.jalvevia.oldjobs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.AbsListView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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

	/** Asks the replacement server directly (form POST, optional session cookie); the answer's body. */
	static String server(String path, String form, String session) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + AppHost.PORT + "/tv" + path).openConnection();
		if (session != null) connection.setRequestProperty("Cookie", "tvsession=" + session);
		if (form != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Clicks the view of the activity that shows the text. */
	static void click(Activity activity, String text) {
		View view = withText(activity.getWindow().getDecorView(), text);
		assertTrue("a view with the text " + text, view != null && view.performClick());
	}

	private static View withText(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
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

	/** The texts of all rows of the list, scrolled to each row in turn as the user would. */
	static String rows(AbsListView list) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			list.setSelection(i);
			list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
			list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
			View row = list.getChildAt(i - list.getFirstVisiblePosition());
			if (row != null) out.append(String.join("\n", AppHost.texts(row))).append('\n');
		}
		return out.toString();
	}

	/** Waits until the screen shows a text the pattern finds; returns the texts shown. */
	static String waitForText(Activity activity, java.util.regex.Pattern pattern) throws Exception {
		String[] shown = {""};
		boolean found = AppHost.runUntil(() -> pattern.matcher(shown[0] = texts(activity)).find(), WAIT_MS);
		assertTrue(activity.getClass().getSimpleName() + " shows " + pattern + ":\n" + shown[0], found);
		return shown[0];
	}

	/** The texts of all rows of the recycler view, scrolled to each row in turn. */
	static String rows(RecyclerView list) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			list.scrollToPosition(i);
			list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
			list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
			RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
			if (holder != null) out.append(String.join("\n", AppHost.texts(holder.itemView))).append('\n');
		}
		return out.toString();
	}

	/** The row of the recycler view that shows the text, scrolled into view. */
	static View row(RecyclerView list, String text) {
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			list.scrollToPosition(i);
			list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
			list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
			RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
			if (holder != null && AppHost.texts(holder.itemView).contains(text)) return holder.itemView;
		}
		throw new AssertionError("no row shows " + text);
	}

	/** The page that the detail screen's pager shows. */
	static View page(Activity detail) {
		android.widget.AdapterView<?> pager = de.evlator.ui.util.ViewUtil.findViewByClass(detail.findViewById(de.jalvevia.R.id.mainframe), android.widget.AdapterView.class);
		return pager == null ? null : pager.getSelectedView();
	}

	/** Waits until the detail screen's page shows a text the pattern finds; returns the page's texts. */
	static String waitForPage(Activity detail, java.util.regex.Pattern pattern) throws Exception {
		String[] shown = {""};
		boolean found = AppHost.runUntil(() -> {
			AppHost.frame(detail.getWindow().getDecorView());
			View page = page(detail);
			return page != null && pattern.matcher(shown[0] = String.join("\n", AppHost.texts(page))).find();
		}, WAIT_MS);
		assertTrue(detail.getClass().getSimpleName() + " page shows " + pattern + ":\n" + shown[0], found);
		return shown[0];
	}

	/** The recycler view of the page the detail screen shows, once it is there. */
	static RecyclerView waitForRecycler(Activity detail) throws Exception {
		RecyclerView[] found = {null};
		waitFor("the page's rows", () -> {
			View page = page(detail);
			found[0] = page == null ? null : de.evlator.ui.util.ViewUtil.findViewByClass(page, RecyclerView.class);
			return found[0] != null && found[0].getAdapter() != null && found[0].getAdapter().getItemCount() > 0;
		});
		return found[0];
	}

	static String texts(Activity activity) {
		AppHost.frame(activity.getWindow().getDecorView());
		return String.join("\n", AppHost.texts(activity.getWindow().getDecorView()));
	}
}
