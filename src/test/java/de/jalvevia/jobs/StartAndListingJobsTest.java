/*
 * Drives the app from its launcher intent under Robolectric, with each test run in a fresh process
 * by FreshProcessRunner and with a server held by the AppHost.Server rule. Each test first
 * installs the providers, then acts through clicks, date-picker updates and synthetic touch
 * events. It waits with AppHost.runUntil, bounded by WAIT_MS, instead of sleeping. Expected values
 * are read from the server with AppHost.request and formatted the way the views show them (row for
 * listing tiles, hhmm plus title for grid cells), so assertions compare screen text with server
 * data. The view and fragment lookups walk only shown views and resumed fragments, so hidden or
 * offscreen leftovers never count.
 */
package de.jalvevia.jobs;

import de.jalvevia.start.FreshProcessRunner;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import de.evlator.tele.app.ActivityCore;
import de.evlator.tele.app.FragmentDialogDateTimePicker;
import de.evlator.tele.app.FragmentDialogNetworkDown;
import de.evlator.tele.app.FragmentHighlights;
import de.evlator.tele.app.FragmentProgramDetail;
import de.evlator.tele.app.FragmentProgramListing;
import de.evlator.tele.app.FragmentProgramOverview;
import de.evlator.tele.app.FragmentSettings;
import de.evlator.tele.app.FragmentStartScreen;
import de.evlator.tele.model.AppConfig;
import de.evlator.tele.model.DataSelector;
import de.evlator.tele.model.PreferencesManager;
import de.evlator.tele.onDemand.FilterBase;
import de.evlator.tele.onDemand.FilterType;
import de.evlator.tele.onDemand.OnDemandOverseer;
import de.evlator.tele.organizer.WatchItemManager;
import de.evlator.tele.quiz.Quiz;
import de.evlator.tele.session.Session;
import de.evlator.tele.ui.BroadcastMatrixView;
import de.evlator.tele.ui.ColoredCornerView;
import de.evlator.tele.ui.ListingBroadcastItemView;
import de.jalvevia.R;
import de.jalvevia.start.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (provider, splash, session pulse, start
 * screen), the program listing and overview with their filters, highlights, the broadcast detail
 * and the network-down notice, each reached from the launcher start against the replacement server,
 * each test in a new process.
 */
@RunWith(FreshProcessRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAndListingJobsTest {
	/**
	 * Upper bound in milliseconds for every await and awaitRows. A condition still false after
	 * this much AppHost.runUntil time fails the test with a message naming what was awaited.
	 */
	private static final long WAIT_MS = 40_000;

	/**
	 * Tests call server.stop() and server.start() on this rule to make the app's loads fail and
	 * later succeed again.
	 */
	@Rule
	public final AppHost.Server server = new AppHost.Server();

	/** The provider sets the app up before any screen: on-demand data, reminder channel, config. */
	@Test
	public void providerInitialisesTheApp() throws Exception {
		// Every test calls this before it uses any of the app's singletons (OnDemandOverseer,
		// AppConfig, PreferencesManager, Session). The overview tests set their qualifiers before
		// it.
		AppHost.installProviders();
		// The on-demand data arrives asynchronously, so reading the filter list before this wait
		// could see an older or empty list.
		await("on-demand data", OnDemandOverseer.INSTANCE::isOnDemandDataUpToDate);

		List<String> providers = new ArrayList<>();
		// assertEquals on lists checks order too, so the provider filters must follow the server's
		// "providers" array entry by entry.
		for (FilterBase<?> filter : OnDemandOverseer.INSTANCE.getFilterListByType(FilterType.PROVIDER)) providers.add(filter.getName());
		assertEquals(names(new JSONObject(AppHost.request("/onDemandData", null, null)).getJSONArray("providers")), providers);

		Context app = RuntimeEnvironment.getApplication();
		// The channel is looked up by the id held in the app's string resource. A missing channel
		// makes getName throw here, which also fails the test.
		NotificationChannel channel = app.getSystemService(NotificationManager.class)
				.getNotificationChannel(app.getString(R.string.push_notification_channel_id));
		assertEquals("Erinnerungen", channel.getName().toString());
		assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
		// Remote config loads on its own schedule. The test passes only once it reports itself
		// loaded within WAIT_MS.
		await("remote config", AppConfig.INSTANCE::isRemoteConfigLoaded);
	}

	/** The splash loads the app data, logs the stored user in, loads quizzes and opens the program. */
	@Test
	public void splashBootstrapsTheSession() throws Exception {
		// The broadcast goes on the demo user's watch list through a separate server login before
		// the app starts, so the app can learn of it only by loading the user's data when it logs
		// in. The id is that of the first broadcast of channel 1's program day.
		long remembered = rememberOnServer(broadcastsAt(now(), 1).getJSONObject(0).getLong("id"));
		AppHost.installProviders();
		// Stored credentials plus auto login are what make the splash sign the user in.
		PreferencesManager.INSTANCE.setUsername("demo");
		PreferencesManager.INSTANCE.setUserPassword("demo1234");
		PreferencesManager.INSTANCE.setAutoLogin(true);
		ActivityCore activity = launch();

		// The channel and quiz checks are ordered list comparisons, so the app must keep the
		// server's order.
		JSONObject appData = new JSONObject(AppHost.request("/appdata", null, null));
		List<String> channels = new ArrayList<>();
		Session.INSTANCE.getChannels().getValue().forEach(c -> channels.add(c.getName()));
		assertEquals(names(appData.getJSONArray("channels")), channels);
		List<String> quizzes = new ArrayList<>();
		for (Quiz quiz : Session.INSTANCE.getQuizzes().getValue()) quizzes.add(quiz.getTitle());
		List<String> serverQuizzes = new ArrayList<>();
		JSONArray quizArray = new JSONArray(AppHost.request("/quizzes", null, null));
		for (int i = 0; i < quizArray.length(); i++) serverQuizzes.add(quizArray.getJSONObject(i).getString("title"));
		assertEquals(serverQuizzes, quizzes);
		// the stored login: a session, the user's watch list and own channel group ("Meine Sender": 1, 2, 6)
		assertFalse(PreferencesManager.INSTANCE.getUserSessionValue().isEmpty());
		assertTrue(WatchItemManager.INSTANCE.hasItem(remembered));
		assertEquals("[1, 2, 6]", java.util.Arrays.toString(Session.INSTANCE.getUserChannelGroup().getChannelIds()));
		assertNotNull(fragment(activity, FragmentProgramListing.class));
	}

	/** A start that fails while the server is away says so on the splash, and the next start of the app runs it again. */
	@Test
	public void failedStartIsShownAndRunsAgain() throws Exception {
		AppHost.installProviders();
		// Stopped after the providers are in but before the activity exists, so the splash's start
		// runs with no server.
		server.stop();
		// A controller instead of launch(): the same activity has to go through pause, stop,
		// restart and resume later, and launch() would wait for a listing that never comes while
		// the server is down.
		ActivityController<? extends Activity> controller = AppHost.controller(launcherIntent());
		ActivityCore activity = (ActivityCore) controller.get();
		TextView status = activity.findViewById(R.id.splash_status_text);
		await("failure on the splash", () -> "Die App konnte nicht gestartet werden.".equals(status.getText().toString()));

		server.start();
		// This lifecycle pass, now with the server back, is what the test expects to run the start
		// again and reach the listing.
		controller.pause().stop().restart().resume();
		awaitFragment(activity, FragmentProgramListing.class);
	}

	/** A stale stored session at the start: the server refuses it and the stored login signs in anew. */
	@Test
	public void staleSessionFallsBackToTheStoredLogin() throws Exception {
		long remembered = rememberOnServer(broadcastsAt(now(), 3).getJSONObject(0).getLong("id"));
		AppHost.installProviders();
		// A stored session the server will not accept. The assertion below checks that its value
		// was replaced.
		PreferencesManager.INSTANCE.setUserSessionName("tvsession");
		PreferencesManager.INSTANCE.setUserSessionValue("stale");
		PreferencesManager.INSTANCE.setUsername("demo");
		PreferencesManager.INSTANCE.setUserPassword("demo1234");
		PreferencesManager.INSTANCE.setAutoLogin(true);
		launch();
		// A changed session value means the stored username and password logged in again.
		assertNotEquals("stale", PreferencesManager.INSTANCE.getUserSessionValue());
		assertTrue(WatchItemManager.INSTANCE.hasItem(remembered));
	}

	/** While the app is up, the session pulse refreshes the user's data before the session runs out. */
	@Test
	public void sessionPulseRefreshesTheUserData() throws Exception {
		AppHost.installProviders();
		PreferencesManager.INSTANCE.setUsername("demo");
		PreferencesManager.INSTANCE.setUserPassword("demo1234");
		PreferencesManager.INSTANCE.setAutoLogin(true);
		launch();
		// another device of the user remembers a broadcast
		long remembered = rememberOnServer(broadcastsAt(now(), 2).getJSONObject(0).getLong("id"));
		// The entry was added after launch, so the login's data load cannot have brought it.
		assertFalse(WatchItemManager.INSTANCE.hasItem(remembered));

		// Budget of 70 minutes of looper time. Each pass moves the main looper's clock one minute
		// and then lets background work run for 100 ms, so there are at most about 70 passes, and
		// the loop ends as soon as the item shows up.
		long end = SystemClock.elapsedRealtime() + Duration.ofMinutes(70).toMillis();
		while (!WatchItemManager.INSTANCE.hasItem(remembered) && SystemClock.elapsedRealtime() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
			// A condition that is never true turns runUntil into a plain 100 ms run of the app's
			// pending work.
			AppHost.runUntil(() -> false, 100);
		}
		assertTrue("the pulse brought the watch list", WatchItemManager.INSTANCE.hasItem(remembered));
	}

	/** The start screen chosen in the settings is the one the next start opens. */
	@Test
	public void chosenStartScreenOpensOnNextStart() throws Exception {
		AppHost.installProviders();
		ActivityCore activity = launch();
		// Opens the navigation drawer; the settings entry is then found inside the drawer's item
		// container.
		activity.findViewById(R.id.navigation_top_main_btn_menu).performClick();
		activity.findViewById(R.id.navigation_drawer_item_container).findViewById(R.id.screenTypeSettings).performClick();
		FragmentSettings settings = awaitFragment(activity, FragmentSettings.class);
		settings.requireView().findViewById(R.id.screenTypeStartScreen).performClick();
		FragmentStartScreen startScreen = awaitFragment(activity, FragmentStartScreen.class);
		// Picks the highlights entry as the start screen; the 200 ms run lets the choice apply
		// before the icon check.
		startScreen.requireView().findViewById(R.id.screenTypeHighlights).performClick();
		AppHost.runUntil(() -> false, 200);
		assertTrue(startScreen.requireView().findViewById(R.id.fragment_start_screen_btn_highlights_icon_right).isShown());
		// Finishing the first activity makes the next launch start a new ActivityCore, which reads
		// the stored choice.
		activity.finish();

		ActivityCore next = (ActivityCore) AppHost.launch(launcherIntent());
		awaitFragment(next, FragmentHighlights.class);
		// The listing must not be the resumed fragment after this start.
		assertEquals(null, fragment(next, FragmentProgramListing.class));
	}

	/** The listing shows the running broadcasts of the channel group, then one channel's day, then a genre. */
	@Test
	public void programListingByGroupChannelAndGenre() throws Exception {
		AppHost.installProviders();
		ActivityCore activity = launch();
		FragmentProgramListing listing = fragment(activity, FragmentProgramListing.class);
		// The listing's selected time, in seconds since the epoch like the server's times.
		int time = DataSelector.INSTANCE.getSelectedTimeUsed();
		// With the group's channel ids given, each shown row must be the broadcast running at that
		// time on the matching channel, in group order.
		assertRowsRunningAt(activity, time, Session.INSTANCE.getCurrentChannelGroup().getChannelIds());

		// one channel: its broadcasts of the day, the running one among them
		listing.requireView().findViewById(R.id.navigation_bottom_main).findViewById(R.id.screenTypeChannels).performClick();
		clickText(listing.requireView().findViewById(R.id.drawer_channels_drawer), "ZDF");
		// Channel 2's broadcasts over three program days around the time; the test expects these
		// to be the clicked channel's.
		Set<String> zdf = rows(broadcastsOfDays(time, new int[] {2}, null));
		String running = row(runningAt(broadcastsAt(time, 2), time));
		// Only part of the day fits on screen, so shown rows must be a subset of the day and must
		// include the one running now.
		awaitRows(activity, "ZDF's day", shown -> shown.contains(running) && zdf.containsAll(shown));

		// a genre: only its broadcasts
		listing.requireView().findViewById(R.id.navigation_bottom_main).findViewById(R.id.screenTypeGenres).performClick();
		clickText(listing.requireView().findViewById(R.id.drawer_genres_drawer), "Spielfilm");
		// Entries of the current group's channels whose genre field equals the clicked genre,
		// across the three days.
		Set<String> films = rows(broadcastsOfDays(time, Session.INSTANCE.getCurrentChannelGroup().getChannelIds(), "Spielfilm"));
		// The non-empty check keeps an empty listing from passing the subset test with nothing
		// shown.
		awaitRows(activity, "films", shown -> !shown.isEmpty() && films.containsAll(shown));
	}

	/** A new color on a shown genre row's corner is drawn: the corner asks for a redraw. */
	@Test
	public void genreCornerRedrawsWithANewColor() throws Exception {
		AppHost.installProviders();
		ActivityCore activity = launch();
		View view = fragment(activity, FragmentProgramListing.class).requireView();
		view.findViewById(R.id.navigation_bottom_main).findViewById(R.id.screenTypeGenres).performClick();
		View drawer = view.findViewById(R.id.drawer_genres_drawer);
		await("Spielfilm shown", () -> find(drawer, "Spielfilm") != null);
		List<ColoredCornerView> corners = new ArrayList<>();
		// collect skips views that are not shown, so only visible corners are gathered.
		collect(drawer, ColoredCornerView.class, corners);
		// The idle second and the two frames clear pending redraws, so the corner starts clean and
		// the dirty flag below can only come from setColor.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AppHost.frame(activity.getWindow().getDecorView());
		AppHost.frame(activity.getWindow().getDecorView());
		assertFalse(corners.get(0).isDirty());

		corners.get(0).setColor(Color.RED);
		// No frame is drawn between setColor and this check, so the flag shows that setColor
		// itself asked for a redraw.
		assertTrue(corners.get(0).isDirty());
	}

	/** In landscape the overview grid shows the group's broadcasts; tapping one opens its detail. */
	@Test
	public void overviewGridInLandscape() throws Exception {
		// Set before launch so the first activity is created in landscape, where the test expects
		// the overview grid.
		RuntimeEnvironment.setQualifiers("+land");
		AppHost.installProviders();
		ActivityCore activity = (ActivityCore) AppHost.launch(launcherIntent());
		FragmentProgramOverview overview = awaitFragment(activity, FragmentProgramOverview.class);
		BroadcastMatrixView matrix = overview.requireView().findViewById(R.id.overview_matrix_view);
		// The grid is checked against the current time, not the listing's selected time.
		int time = DataSelector.INSTANCE.getCurrentTimeInSeconds();
		int[] channels = Session.INSTANCE.getCurrentChannelGroup().getChannelIds();
		Set<String> cells = new LinkedHashSet<>();
		// Grid cells read "HH:mm title" with the start time only, unlike the listing's
		// "HH:mm-HH:mm title".
		for (JSONObject b : broadcastsOfDays(time, channels, null)) cells.add(hhmm(b.getInt("startTime")) + " " + b.getString("title"));
		JSONObject running = runningAt(broadcastsAt(time, channels[0]), time);
		String runningCell = hhmm(running.getInt("startTime")) + " " + running.getString("title");
		// The grid must show the cell running now on the group's first channel, and every cell it
		// shows must come from the group's three days.
		await("grid cells", () -> texts(matrix).contains(runningCell) && cells.containsAll(texts(matrix)));

		// The await above guarantees that at least one child carries the running cell's text; the
		// loop keeps the last one that matches.
		TextView cell = null;
		for (int i = 0; i < matrix.getChildCount(); i++) {
			if (runningCell.equals(((TextView) matrix.getChildAt(i)).getText().toString())) cell = (TextView) matrix.getChildAt(i);
		}
		// Cell centre in the matrix's own touch coordinates: layout position minus scroll plus
		// half the size. For example, left 400, scrollX 300 and width 200 give x = 200.
		float x = cell.getLeft() - matrix.getScrollX() + cell.getWidth() / 2f, y = cell.getTop() - matrix.getScrollY() + cell.getHeight() / 2f;
		// A DOWN at 0 ms and an UP at 10 ms on the same point make a plain tap.
		matrix.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		matrix.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		FragmentProgramDetail detail = awaitFragment(activity, FragmentProgramDetail.class);
		// The detail is expected to show the tapped broadcast's title from the server.
		await("detail of the tapped cell", () -> AppHost.texts(detail.requireView()).contains(running.optString("title")));
	}

	/** A tap that stops a fling of the grid only stops it: no detail opens. */
	@Test
	public void tapStoppingAFlingOpensNoDetail() throws Exception {
		RuntimeEnvironment.setQualifiers("+land");
		AppHost.installProviders();
		ActivityCore activity = (ActivityCore) AppHost.launch(launcherIntent());
		FragmentProgramOverview overview = awaitFragment(activity, FragmentProgramOverview.class);
		BroadcastMatrixView matrix = overview.requireView().findViewById(R.id.overview_matrix_view);
		await("grid cells", () -> matrix.getChildCount() > 0);

		// The swipe starts at 80 % of the width and 60 % of the height, which leaves room to move
		// left.
		float x = matrix.getWidth() * 0.8f, y = matrix.getHeight() * 0.6f;
		matrix.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// Five moves 60 px left, 10 ms apart: 300 px in 50 ms, a fast swipe meant to leave the
		// grid flinging after the UP.
		for (int i = 1; i <= 5; i++) matrix.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, MotionEvent.ACTION_MOVE, x - i * 60, y, 0));
		matrix.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x - 300, y, 0));
		// The middle child is picked after the swipe, and its centre is taken with the scroll as
		// it then stands.
		View cell = matrix.getChildAt(matrix.getChildCount() / 2);
		float cx = cell.getLeft() - matrix.getScrollX() + cell.getWidth() / 2f, cy = cell.getTop() - matrix.getScrollY() + cell.getHeight() / 2f;
		// The new DOWN comes 50 ms after the swipe's UP, while the test counts on the fling still
		// running.
		matrix.dispatchTouchEvent(MotionEvent.obtain(100, 100, MotionEvent.ACTION_DOWN, cx, cy, 0));
		matrix.dispatchTouchEvent(MotionEvent.obtain(100, 110, MotionEvent.ACTION_UP, cx, cy, 0));
		// 500 ms of app work gives a detail time to open if the tap wrongly triggered one; none
		// may be resumed.
		AppHost.runUntil(() -> false, 500);
		assertNull(fragment(activity, FragmentProgramDetail.class));
	}

	/** Prime time, another date and another channel group each bring their broadcasts. */
	@Test
	public void timeDateAndChannelGroupSelection() throws Exception {
		AppHost.installProviders();
		ActivityCore activity = launch();
		FragmentProgramListing listing = fragment(activity, FragmentProgramListing.class);
		int[] group = Session.INSTANCE.getCurrentChannelGroup().getChannelIds();

		// The 200 ms run lets the new selected time reach DataSelector before it is read.
		listing.requireView().findViewById(R.id.timePrimeTime).performClick();
		AppHost.runUntil(() -> false, 200);
		Calendar selected = Calendar.getInstance();
		selected.setTimeInMillis(DataSelector.INSTANCE.getSelectedTimeUsed() * 1000L);
		// Read in the JVM's default time zone through Calendar.getInstance(), unlike hhmm, which
		// always uses Europe/Berlin.
		assertEquals("20:15", String.format(Locale.ROOT, "%02d:%02d", selected.get(Calendar.HOUR_OF_DAY), selected.get(Calendar.MINUTE)));
		assertRowsRunningAt(activity, DataSelector.INSTANCE.getSelectedTimeUsed(), group);

		Calendar day = Calendar.getInstance();
		// Three days ahead of today; only the day of the year is compared below, not the hour.
		day.add(Calendar.DAY_OF_YEAR, 3);
		pickDate(activity, listing, day);
		assertEquals(day.get(Calendar.DAY_OF_YEAR), dayOf(DataSelector.INSTANCE.getSelectedTimeUsed()));
		assertRowsRunningAt(activity, DataSelector.INSTANCE.getSelectedTimeUsed(), group);

		// This button opens the drawer that holds the channel groups.
		activity.findViewById(R.id.navigation_top_main_btn_more).performClick();
		clickText(activity.findViewById(R.id.drawer_channel_groups_drawer), "Privatsender");
		assertEquals("Privatsender", Session.INSTANCE.getCurrentChannelGroup().getName());
		// The chosen group's rows must be those of channels 3, 4 and 5 in that order.
		assertRowsRunningAt(activity, DataSelector.INSTANCE.getSelectedTimeUsed(), new int[] {3, 4, 5});
		// The latest toast must name the group just chosen.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Privatsender"));
	}

	/** The bottom bar's highlights show the server's tips of today on. */
	@Test
	public void highlights() throws Exception {
		AppHost.installProviders();
		ActivityCore activity = launch();
		View tab = fragment(activity, FragmentProgramListing.class).requireView().findViewById(R.id.navigation_bottom_main)
				.findViewById(R.id.screenTypeHighlights);
		// The highlights tab must carry this label in the bottom bar.
		assertEquals("TV-Tipps", ((TextView) tab.findViewById(R.id.navigation_bottom_bar_item_text)).getText().toString());
		tab.performClick();
		FragmentHighlights highlights = awaitFragment(activity, FragmentHighlights.class);
		Set<String> tips = new LinkedHashSet<>();
		// The tips come from the server's full highlights list in JSON, keyed by title.
		JSONArray array = new JSONArray(AppHost.request("/highlights_full?format=json", null, null));
		for (int i = 0; i < array.length(); i++) tips.add(array.getJSONObject(i).getString("title"));
		await("tips", () -> {
			List<String> shown = textsOf(highlights.requireView(), R.id.fragment_highlight_broadcast_item_title);
			// Non-empty plus subset: some tip is shown and every shown title is a server tip.
			return !shown.isEmpty() && tips.containsAll(shown);
		});
	}

	/** A tap on a row opens the detail pager at that broadcast; the next page is the next row's. */
	@Test
	public void broadcastDetailPager() throws Exception {
		AppHost.installProviders();
		ActivityCore activity = launch();
		List<ListingBroadcastItemView> items = items(activity);
		// Titles of the first two shown tiles; page 1 of the pager is expected to show the second.
		String first = title(items.get(0)), second = title(items.get(1));
		// The broadcast running at the selected time on the group's first channel, which the
		// listing is expected to show as the first tile.
		long firstId = runningAt(broadcastsAt(DataSelector.INSTANCE.getSelectedTimeUsed(),
				Session.INSTANCE.getCurrentChannelGroup().getChannelIds()[0]), DataSelector.INSTANCE.getSelectedTimeUsed()).getLong("id");
		// Asks the details endpoint for that one id with a URL-encoded JSON body. The string under
		// "o" of the first result must appear in the detail view.
		String description = new JSONArray(AppHost.request("/tablet_broadcast_details?data=" + enc("{\"broadcasts\":[" + firstId + "]}"), null, null))
				.getJSONObject(0).getString("o");
		items.get(0).performClick();

		FragmentProgramDetail detail = awaitFragment(activity, FragmentProgramDetail.class);
		await("first detail", () -> AppHost.texts(detail.requireView()).containsAll(List.of(first, description)));
		ViewPager2 pager = detail.requireView().findViewById(R.id.fragment_program_detail_pager_view);
		// Jumps without animation, so the page change takes effect at once.
		pager.setCurrentItem(1, false);
		await("next detail", () -> AppHost.texts(detail.requireView()).contains(second));
	}

	/** A load that fails while the network is down shows the notice, which closes on reconnect. */
	@Test
	public void networkDownNotice() throws Exception {
		AppHost.installProviders();
		ActivityCore activity = launch();
		FragmentProgramListing listing = fragment(activity, FragmentProgramListing.class);
		ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
		// Kept so the same network can be restored after the outage.
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// A null active network makes the app see no connection; stopping the server makes the
		// load fail as well.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		server.stop();

		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, 4);
		// Four days ahead, a date that needs a new load, which fails here.
		pickDate(activity, listing, day);
		await("network-down notice", () -> FragmentDialogNetworkDown.hasInstance(listing.getParentFragmentManager()));

		server.start();
		shadowOf(connectivity).setActiveNetworkInfo(network);
		// Each registered network callback is told that the restored network is available, which
		// the notice is expected to react to by closing.
		for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
			callback.onAvailable(connectivity.getActiveNetwork());
		}
		await("notice closed", () -> !FragmentDialogNetworkDown.hasInstance(listing.getParentFragmentManager()));
	}

	/** Network up: a load that fails is told in a short message, not with the network notice. */
	@Test
	public void failedLoadWithNetworkUpShowsAMessage() throws Exception {
		AppHost.installProviders();
		ActivityCore activity = launch();
		FragmentProgramListing listing = fragment(activity, FragmentProgramListing.class);
		server.stop();
		// Counted before the load, so the wait below needs a toast that is new.
		int toasts = ShadowToast.shownToastCount();

		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, 4);
		pickDate(activity, listing, day);
		await("error message", () -> ShadowToast.shownToastCount() > toasts);
		// With the network left up, the failure must appear as the loading error toast and must
		// not open the network-down notice.
		assertEquals(activity.getString(R.string.error_loading_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(FragmentDialogNetworkDown.hasInstance(listing.getParentFragmentManager()));
	}

	// ---------------------------------------------------------------------------------------------
	// the app

	private static android.content.Intent launcherIntent() {
		// The intent the package manager gives for the app's own package, so each test enters
		// where the home screen launcher would.
		Application app = RuntimeEnvironment.getApplication();
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	/** Launches the app and waits for the start screen's program rows. */
	private static ActivityCore launch() throws Exception {
		// The cast assumes the launcher opens an ActivityCore; the wait needs at least two tiles,
		// not merely the fragment.
		ActivityCore activity = (ActivityCore) AppHost.launch(launcherIntent());
		awaitFragment(activity, FragmentProgramListing.class);
		await("program rows", () -> items(activity).size() > 1);
		return activity;
	}

	private static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// On timeout the failure message reads "waiting for" plus what.
		assertTrue("waiting for " + what, AppHost.runUntil(condition, WAIT_MS));
	}

	private static void awaitRows(Activity activity, String what, java.util.function.Predicate<List<String>> condition) throws InterruptedException {
		// On timeout the error lists the rows shown at that moment, which helps in reading a
		// failed comparison.
		if (!AppHost.runUntil(() -> condition.test(rows(activity)), WAIT_MS)) throw new AssertionError(what + "; shown: " + rows(activity));
	}

	private static <T extends Fragment> T awaitFragment(Activity activity, Class<T> type) throws InterruptedException {
		// The fragment is looked up again after the wait, so the one returned is the resumed
		// instance found then.
		await(type.getSimpleName(), () -> fragment(activity, type) != null);
		return fragment(activity, type);
	}

	/** The resumed fragment of the type, at any depth. */
	private static <T extends Fragment> T fragment(Activity activity, Class<T> type) {
		// The cast assumes the activity is a FragmentActivity, so the support fragment manager can
		// be used.
		return fragment(((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager(), type);
	}

	private static <T extends Fragment> T fragment(FragmentManager manager, Class<T> type) {
		// Depth first over the manager's fragments: a resumed fragment of the type with a view is
		// returned before its children are searched, and only added fragments are searched for
		// children.
		for (Fragment f : manager.getFragments()) {
			if (type.isInstance(f) && f.isResumed() && f.getView() != null) return type.cast(f);
			if (f.isAdded()) {
				T child = fragment(f.getChildFragmentManager(), type);
				if (child != null) return child;
			}
		}
		// Null when no resumed fragment of the type with a view exists at any depth.
		return null;
	}

	/** The broadcast tiles the listing shows (a frame drawn first: the rows bind their tiles then). */
	private static List<ListingBroadcastItemView> items(Activity activity) {
		// Drawing a frame first makes the rows bind their tiles before the tree is walked.
		View root = activity.getWindow().getDecorView();
		AppHost.frame(root);
		List<ListingBroadcastItemView> out = new ArrayList<>();
		collect(root, ListingBroadcastItemView.class, out);
		// a program row keeps its neighbour tiles beside the shown one
		out.removeIf(v -> v.getLeft() < 0 || v.getLeft() >= ((View) v.getParent()).getWidth() || title(v).isEmpty());
		return out;
	}

	/** The shown tiles as "HH:mm-HH:mm title". */
	private static List<String> rows(Activity activity) {
		List<String> out = new ArrayList<>();
		for (ListingBroadcastItemView item : items(activity)) {
			// The time view's text plus a space plus the title, the same format that
			// row(JSONObject) builds.
			out.add(((TextView) item.findViewById(R.id.bc_text_time)).getText() + " " + title(item));
		}
		return out;
	}

	private static String title(View item) {
		return ((TextView) item.findViewById(R.id.bc_text_title)).getText().toString();
	}

	/** The rows are the channels' broadcasts running at time, in the channels' order. */
	private static void assertRowsRunningAt(Activity activity, int time, int[] channels) throws Exception {
		List<String> expected = new ArrayList<>();
		// One expected row per channel: the broadcast running at time on it.
		for (int channel : channels) expected.add(row(runningAt(broadcastsAt(time, channel), time)));
		awaitRows(activity, "rows at " + time + ": " + expected,
				shown -> shown.size() > 1 && shown.equals(expected.subList(0, Math.min(shown.size(), expected.size()))));
	}

	private static void clickText(View root, String text) throws InterruptedException {
		// Waits until the text is visible, then finds it again, since the tree may change during
		// the wait.
		await("'" + text + "' shown", () -> find(root, text) != null);
		View view = find(root, text);
		while (!view.hasOnClickListeners()) view = (View) view.getParent();
		view.performClick();
		// 200 ms of app work lets the click's effects apply before the caller checks them.
		AppHost.runUntil(() -> false, 200);
	}

	private static View find(View view, String text) {
		// Hidden subtrees are skipped, so text that exists only in a hidden view is not found.
		if (!view.isShown()) return null;
		// The text must match exactly. The first match in pre-order wins.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
		// Hidden subtrees are skipped; a view is added before its children, so the list is in
		// pre-order.
		if (!view.isShown()) return;
		if (type.isInstance(view)) out.add(type.cast(view));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, out);
		}
	}

	/**
	 * Only the direct children that are TextViews; nested views are not searched.
	 */
	private static List<String> texts(ViewGroup group) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i) instanceof TextView) out.add(((TextView) group.getChildAt(i)).getText().toString());
		}
		return out;
	}

	private static List<String> textsOf(View root, int id) {
		// A frame is drawn first so the texts are bound; then only shown views with this id and
		// non-empty text are kept.
		AppHost.frame(root);
		List<TextView> views = new ArrayList<>();
		collect(root, TextView.class, views);
		List<String> out = new ArrayList<>();
		for (TextView view : views) if (view.getId() == id && view.getText().length() > 0) out.add(view.getText().toString());
		return out;
	}

	/** Time bar calendar, the picker's date, submit. */
	private static void pickDate(ActivityCore activity, FragmentProgramListing listing, Calendar day) throws InterruptedException {
		// Opens the date-time picker from the time bar; the wait needs both the dialog fragment
		// and its view.
		listing.requireView().findViewById(R.id.timeOtherDateTime).performClick();
		FragmentManager manager = activity.getSupportFragmentManager();
		await("date picker", () -> manager.findFragmentByTag(FragmentDialogDateTimePicker.TAG) != null
				&& manager.findFragmentByTag(FragmentDialogDateTimePicker.TAG).getView() != null);
		View picker = manager.findFragmentByTag(FragmentDialogDateTimePicker.TAG).requireView();
		((DatePicker) picker.findViewById(R.id.date_time_picker_date_picker))
				.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.findViewById(R.id.date_time_picker_btn_submit).performClick();
		// 200 ms lets the submitted date reach DataSelector and start the load.
		AppHost.runUntil(() -> false, 200);
	}

	// ---------------------------------------------------------------------------------------------
	// the server's data

	private static int now() {
		// Seconds since the epoch, the unit the server's times use.
		return (int) (System.currentTimeMillis() / 1000L);
	}

	private static int dayOf(int time) {
		Calendar c = Calendar.getInstance();
		// time * 1000L widens to long before multiplying, so seconds convert to millis without int
		// overflow.
		c.setTimeInMillis(time * 1000L);
		return c.get(Calendar.DAY_OF_YEAR);
	}

	private static String hhmm(int time) {
		// A fixed Europe/Berlin zone and German locale give the same "HH:mm" strings whatever the
		// JVM's default zone.
		SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.GERMAN);
		format.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
		return format.format(time * 1000L);
	}

	private static String row(JSONObject b) throws Exception {
		int start = b.getInt("startTime");
		// The duration is in minutes: start 20:15 with duration 90 adds 5400 s and gives
		// "20:15-21:45 title".
		return hhmm(start) + "-" + hhmm(start + b.getInt("duration") * 60) + " " + b.getString("title");
	}

	private static Set<String> rows(List<JSONObject> broadcasts) throws Exception {
		Set<String> out = new LinkedHashSet<>();
		for (JSONObject b : broadcasts) out.add(row(b));
		return out;
	}

	/** The program day of time on the channel. */
	private static JSONArray broadcastsAt(int time, int channel) throws Exception {
		// The program day of one channel: a JSON body with the time and a one-element channel
		// list, URL-encoded into the query.
		String data = "{\"date\":" + time + ",\"channels\":[" + channel + "]}";
		// The response array's first entry belongs to the one requested channel; its "broadcasts"
		// array is returned.
		return new JSONArray(AppHost.request("/broadcastdata_onair?data=" + enc(data), null, null)).getJSONObject(0).getJSONArray("broadcasts");
	}

	/** The broadcasts of the program days around time on the channels, of the genre if one is named. */
	private static List<JSONObject> broadcastsOfDays(int time, int[] channels, String genre) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		// Offsets of -1, 0 and +1 days at 86400 s each. Three channels cost nine requests.
		for (int day = -1; day <= 1; day++) {
			for (int channel : channels) {
				JSONArray array = broadcastsAt(time + day * 86400, channel);
				for (int i = 0; i < array.length(); i++) {
					// optString yields an empty string for entries with no genre field, so such
					// entries never match a named genre.
					if (genre == null || genre.equals(array.getJSONObject(i).optString("t"))) out.add(array.getJSONObject(i));
				}
			}
		}
		return out;
	}

	private static JSONObject runningAt(JSONArray broadcasts, int time) throws Exception {
		for (int i = 0; i < broadcasts.length(); i++) {
			JSONObject b = broadcasts.getJSONObject(i);
			// Half-open interval [start, start + duration * 60). Start 1000 with duration 30 runs
			// for times 1000 through 2799, and 2800 belongs to the next broadcast.
			if (b.getInt("startTime") <= time && time < b.getInt("startTime") + b.getInt("duration") * 60) return b;
		}
		// No broadcast covering the time fails the calling test at once.
		throw new AssertionError("nothing runs at " + time);
	}

	private static List<String> names(JSONArray array) throws Exception {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) out.add(array.getJSONObject(i).getString("name"));
		return out;
	}

	/** The demo user remembers the broadcast through a session of its own; returns the id. */
	private static long rememberOnServer(long id) throws Exception {
		// Logs the demo user in with a form body; the session string is then passed as the second
		// argument of request.
		String session = new JSONObject(AppHost.request("/login", null, "username=demo&password=demo1234")).getString("session");
		// The server must answer "okay"; otherwise the test stops before the app is involved.
		assertEquals("okay", new JSONObject(AppHost.request("/remember", session, "action=add&id=" + id)).getString("state"));
		return id;
	}

	private static String enc(String s) {
		// The UTF-8 charset overload, which throws no checked exception.
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
