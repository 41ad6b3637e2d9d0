package de.jalvevia.oldjobs;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.AbsListView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import de.evlator.klack.app.ProgramActivityPhone;
import de.jalvevia.start.AppHost;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the old generation's job tests: its start (SplashActivity by its class, as
 * the start command does) and the activities the app starts, followed as Android would start them.
 */
final class OldApp {
	static final long WAIT_MS = 30_000;
	private static final String SPLASH = "de.evlator.gong.app.SplashActivity";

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
		return follow(splash(), ProgramActivityPhone.class);
	}

	/** The old start, returning the first screen the splash opens, whatever it is. */
	static Activity first() throws Exception {
		boot();
		return next(splash());
	}

	/** The splash, started by its class as Android does (the providers must be there). */
	static Activity splash() {
		return launch(new Intent().setClassName(RuntimeEnvironment.getApplication(), SPLASH));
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
		Activity next = next(from);
		assertTrue("started " + type.getSimpleName() + ": " + next.getIntent(), type.isInstance(next));
		return type.cast(next);
	}

	/** The next activity the app started, whatever it is, and started. */
	static Activity next(Activity from) throws Exception {
		return launch(nextIntent(from));
	}

	/** The next intent the app started (waits for it). */
	static Intent nextIntent(Activity from) throws Exception {
		Intent[] next = {null};
		waitFor("a started activity", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		return next[0];
	}

	/**
	 * Hands the result of a finished activity that `parent` started for a result back to the
	 * parent, as Android does: the parent, paused under the child, gets the result and resumes.
	 */
	static void returnResult(Activity child, Activity parent) throws Exception {
		waitFor(child.getClass().getSimpleName() + " finished", child::isFinishing);
		// the parent was paused under the child; it gets the result, then resumes
		ActivityController<?> controller = CONTROLLERS.get(parent);
		if (controller != null) controller.pause();
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		if (controller != null) controller.resume();
		AppHost.runUntil(() -> false, 50);
	}

	/** The name of the channel in the server's app data. */
	static String channelName(int id) throws Exception {
		JSONArray channels = new JSONObject(AppHost.request("/appdata", null, null)).getJSONArray("channels");
		for (int i = 0; i < channels.length(); i++) {
			if (channels.getJSONObject(i).getInt("id") == id) return channels.getJSONObject(i).getString("name");
		}
		return null;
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

	/** A swipe from right to left over the view, as the finger moves it. */
	static void swipe(View view) {
		long now = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() * 0.9f, y, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, view.getWidth() * (0.9f - i * 0.08f), y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 110, MotionEvent.ACTION_UP, view.getWidth() * 0.1f, y, 0));
	}

	/** Clicks the view of the activity's screen that shows the text (or the entry that holds it). */
	static void click(Activity activity, String text) {
		View view = find(activity.getWindow().getDecorView(), text);
		while (view != null && !view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
		assertTrue("a view with the text " + text, view != null && view.performClick());
	}

	/** Opens the menu (the drawer of the old screens) and clicks its entry that shows the text. */
	static void menu(Activity activity, String text) throws Exception {
		click(activity, "Menü");
		shown(activity, text);
		click(activity, text);
	}

	/** Waits until the activity's screen shows the text (frames drawn: drawers slide, lists fill), and returns its view. */
	static View shown(Activity activity, String text) throws Exception {
		View screen = activity.getWindow().getDecorView();
		waitFor(text, () -> {
			AppHost.frame(screen);
			return find(screen, text) != null;
		});
		return find(screen, text);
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

	/** Starts the activity the intent resolves to through the manifest, as AppHost.launch does, keeping its controller. */
	static Activity launch(Intent intent) {
		try {
			ActivityController<? extends Activity> controller = AppHost.controller(intent);
			CONTROLLERS.put(controller.get(), controller);
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Turns the device to the configuration of the qualifiers; the activity is made anew for it, as Android does. Returns the new one. */
	static Activity turn(Activity activity, String qualifiers) {
		RuntimeEnvironment.setQualifiers(qualifiers);
		ActivityController<?> controller = CONTROLLERS.get(activity);
		controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		// the new one's window is shown, as the first one's was
		controller.visible();
		CONTROLLERS.put(controller.get(), controller);
		return controller.get();
	}

	/** The controllers of the activities launched here, to pause and resume them as Android does. */
	private static final Map<Activity, ActivityController<?>> CONTROLLERS = new WeakHashMap<>();

	static void waitFor(String what, BooleanSupplier condition) throws Exception {
		assertTrue("waited for " + what, AppHost.runUntil(condition, WAIT_MS));
	}

	/** The texts of all rows of the list, scrolled to each row in turn as the user would. */
	static String rows(AbsListView list) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			list.setSelection(i);
			relayout(list);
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
			View row = rowAt(list, i);
			if (row != null) out.append(String.join("\n", AppHost.texts(row))).append('\n');
		}
		return out.toString();
	}

	/** The row of the recycler view that shows the text, scrolled into view. */
	static View row(RecyclerView list, String text) {
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			View row = rowAt(list, i);
			if (row != null && AppHost.texts(row).contains(text)) return row;
		}
		throw new AssertionError("no row shows " + text);
	}

	/** The view of the recycler view's row at the position, scrolled into view; null while it is not laid out. */
	private static View rowAt(RecyclerView list, int position) {
		list.scrollToPosition(position);
		relayout(list);
		RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
		return holder == null ? null : holder.itemView;
	}

	/** Lays the list out again in its place, as the next frame does after a scroll. */
	private static void relayout(View list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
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
