package de.jalvevia.jobs;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bitmovin.player.PlayerView;

import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import de.evlator.tele.app.ActivityCore;
import de.evlator.tele.app.DialogChooseRememberType;
import de.evlator.tele.app.DialogLoginDecision;
import de.evlator.tele.app.DialogLoginProgress;
import de.evlator.tele.app.FragmentHighlights;
import de.evlator.tele.app.FragmentLogin;
import de.evlator.tele.app.FragmentOnDemandListing;
import de.evlator.tele.app.FragmentOnDemandRemember;
import de.evlator.tele.app.FragmentOnDemandSearchResult;
import de.evlator.tele.app.FragmentProgramDetail;
import de.evlator.tele.app.FragmentProgramHandler;
import de.evlator.tele.app.FragmentProgramSearchResult;
import de.evlator.tele.app.FragmentSettings;
import de.evlator.tele.app.FragmentTVPlaner;
import de.evlator.tele.model.BitmovinPlayerFactory;
import de.evlator.tele.model.DataSelector;
import de.evlator.tele.onDemand.OnDemandItem;
import de.evlator.tele.onDemand.OnDemandOverseer;
import de.evlator.tele.organizer.AlarmReceiver;
import de.evlator.tele.organizer.RememberType;
import de.evlator.tele.organizer.WatchItem;
import de.evlator.tele.organizer.WatchItemManager;
import de.evlator.tele.session.Session;
import de.evlator.tele.util.ShareHelper;
import de.jalvevia.R;
import de.jalvevia.start.AppHost;
import de.jalvevia.start.FreshProcessRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The on-demand detail, listing, filter drawer and search,
 * program search, remembering broadcasts and on-demand items, TV planner and watch list, trailer,
 * share, reminders: each test starts the app as Android does, waits for the start screen, acts
 * through the app's views and checks what the user gets, against the replacement server.
 */
@RunWith(FreshProcessRunner.class)
public class OnDemandAndRememberJobsTest {
	private static final long WAIT_MS = 20_000;

	@Rule
	public final AppHost.Server server = new AppHost.Server();
	private ActivityCore activity;

	/** A tile of the on-demand listing opens the item's detail, filled from the server. */
	@Test
	public void onDemandDetailShowsTheItem() throws Exception {
		startApp();
		View page = openOnDemandDetail("Die letzte Fähre");
		List<String> shown = allTexts(page.findViewById(R.id.fragment_program_detail_recycler_view));

		assertTrue(shown.toString(), shown.contains("Thriller, D, 2019"));
		assertTrue(shown.toString(), shown.contains("Eine Fähre, ein Sturm und ein Geheimnis an Bord: Kapitänin Ruth muss entscheiden, wem sie trauen kann."));
		assertTrue(shown.toString(), shown.contains("Jonas Berger, Mira Koch"));
		assertTrue(shown.toString(), shown.contains("Anna Lindqvist"));
	}

	/** The on-demand listing shows the server's tips, its new items and all items by title. */
	@Test
	public void onDemandListingShowsTipsNewAndAll() throws Exception {
		startApp();
		openOnDemand();
		assertEquals(List.of("Die letzte Fähre", "Nachtzug nach Triest", "Kommissarin Berg", "Wildes Skandinavien"), listTitles());
		View title = tile("Die letzte Fähre");
		TextView genre = ((View) title.getParent()).findViewById(R.id.bc_text_info);
		assertEquals("Thriller", genre.getText().toString());
		assertTrue(AppHost.seen(title) && AppHost.seen(genre));

		view(R.id.screenTypeOnDemandNew).performClick();
		waitFor("new items", () -> listTitles().contains("Sturm über Hallig"));
		assertEquals(List.of("Sturm über Hallig", "Nachtzug nach Triest", "WG Kreuzberg", "Sommer in Lissabon"), listTitles());

		view(R.id.screenTypeOnDemandAll).performClick();
		waitFor("all items", () -> listTitles().size() == 9);
		assertEquals(List.of("Die Alpen von oben", "Die letzte Fähre", "Hafenwache", "Kommissarin Berg", "Nachtzug nach Triest",
				"Sommer in Lissabon", "Sturm über Hallig", "WG Kreuzberg", "Wildes Skandinavien"), listTitles());
		assertTrue(view(R.id.screenTypeOnDemandAll).isSelected());
	}

	/** An image path with a leading "/" joins the server's image address with one slash. */
	@Test
	public void onDemandImagePathWithALeadingSlash() throws Exception {
		startApp();
		openOnDemand();
		OnDemandItem item = OnDemandItem.Companion.fromObject(new JSONObject().put("id", 101).put("pic", "/img/ondemand/x.png"));
		assertEquals("http://127.0.0.1:8787/img/ondemand/x.png", item.getImageUrl());
	}

	/** The filter drawer offers the server's filter data; a chosen category narrows the listing. */
	@Test
	public void filterDrawerNarrowsTheListing() throws Exception {
		startApp();
		openOnDemand();
		activity.findViewById(R.id.navigation_top_main_btn_more).performClick();
		View drawer = activity.findViewById(R.id.drawer_on_demand_filter_drawer);
		waitFor("filter drawer", () -> findText(drawer, "Alle Kategorien") != null);

		tap(drawer, "Kategorie");
		waitFor("categories", () -> findText(drawer, "Serien") != null);
		assertTrue(AppHost.texts(drawer).containsAll(List.of("Filme", "Serien")));
		tap(drawer, "Serien");
		activity.findViewById(R.id.drawer_on_demand_filter_header_btn_back).performClick();
		waitFor("filter list", () -> findText(drawer, "Anbieter") != null);
		assertNull(findText(drawer, "Alle Kategorien"));
		assertNotNull(findText(drawer, "Serien"));

		activity.findViewById(R.id.drawer_on_demand_filter_header_btn_done).performClick();
		waitFor("filtered listing", () -> listTitles().equals(List.of("Hafenwache", "Kommissarin Berg", "WG Kreuzberg")));
		assertTrue(view(R.id.screenTypeOnDemandAll).isSelected());
	}

	/** The language search finds a language typed as it is written, with a capital letter. */
	@Test
	public void languageSearchMatchesCapitalLetters() throws Exception {
		startApp();
		openOnDemand();
		activity.findViewById(R.id.navigation_top_main_btn_more).performClick();
		View drawer = activity.findViewById(R.id.drawer_on_demand_filter_drawer);
		waitFor("filter drawer", () -> findText(drawer, "Sprache") != null);
		tap(drawer, "Sprache");
		waitFor("languages", () -> findText(drawer, "Englisch") != null && findText(drawer, "Deutsch") != null);

		EditText field = activity.findViewById(R.id.drawer_on_demand_filter_item_search_edit_text);
		field.setText("Eng");
		waitFor("matching language", () -> findText(drawer, "Englisch") != null && findText(drawer, "Deutsch") == null);
	}

	/**
	 * The filter rules: filters of two kinds both apply, a TV genre asks for the on-demand genres of its
	 * type, and "Zurücksetzen" drops one kind only.
	 */
	@Test
	public void filtersCombineAndResetOneKind() throws Exception {
		startApp();
		openOnDemand();
		activity.findViewById(R.id.navigation_top_main_btn_more).performClick();
		View drawer = activity.findViewById(R.id.drawer_on_demand_filter_drawer);
		waitFor("filter drawer", () -> findText(drawer, "Alle Genres") != null);
		chooseFilter(drawer, "Genre", "Spielfilm");
		chooseFilter(drawer, "Anbieter", "StreamPlus");
		activity.findViewById(R.id.drawer_on_demand_filter_header_btn_done).performClick();
		// films (on-demand genres 11, 12, 16 of TV genre 1) that StreamPlus offers
		waitFor("films of StreamPlus", () -> listTitles().equals(List.of("Die letzte Fähre", "Sommer in Lissabon")));

		activity.findViewById(R.id.navigation_top_main_btn_more).performClick();
		waitFor("filter drawer", () -> findText(drawer, "StreamPlus") != null);
		View genreRow = findText(drawer, "Spielfilm");
		while (findText((View) genreRow.getParent(), "Zurücksetzen") == null) genreRow = (View) genreRow.getParent();
		findText((View) genreRow.getParent(), "Zurücksetzen").performClick();
		activity.findViewById(R.id.drawer_on_demand_filter_header_btn_done).performClick();
		waitFor("all of StreamPlus", () -> listTitles().equals(List.of("Die letzte Fähre", "Hafenwache", "Sommer in Lissabon", "WG Kreuzberg")));
	}

	/** The drawer's search shows the broadcasts whose title matches, from now on. */
	@Test
	public void programSearchShowsTheMatchingBroadcasts() throws Exception {
		startApp();
		search("Fähre");
		waitFor("search result", () -> current() instanceof FragmentProgramSearchResult && !rows().isEmpty());

		List<List<String>> rows = rows();
		for (List<String> row : rows) assertTrue(row.toString(), row.contains("Die letzte Fähre"));
		assertEquals(serverSearchHits("Fähre"), rows.size());
	}

	/** The mode switch on the search result shows the matching on-demand items; a new search updates them. */
	@Test
	public void onDemandSearchShowsTheMatchingItems() throws Exception {
		startApp();
		search("Fähre");
		waitFor("search result", () -> current() instanceof FragmentProgramSearchResult);
		view(R.id.navigation_top_mode_switch_btn_on_demand).performClick();
		waitFor("on-demand search", () -> current() instanceof FragmentOnDemandSearchResult && listTitles().equals(List.of("Die letzte Fähre")));

		search("Berg");
		waitFor("new on-demand search", () -> listTitles().equals(List.of("Kommissarin Berg", "WG Kreuzberg")));

		view(R.id.navigation_top_mode_switch_btn_tv_program).performClick();
		waitFor("program search", () -> current() instanceof FragmentProgramSearchResult);
	}

	/** The remember button of a tip's detail remembers it with the reminder type chosen in the settings. */
	@Test
	public void rememberBroadcastWithTheChosenReminderType() throws Exception {
		startApp();
		JSONObject tip = chooseReminderAndRememberATip("Erinnerung 15 Minuten vorher");

		Context context = RuntimeEnvironment.getApplication();
		assertEquals(RememberType.RememberWithNotification15minutesBeforeBegin, WatchItemManager.INSTANCE.getRememberType(context, tip.getLong("id"), RememberType.DontRemember));
		assertTrue(WatchItemManager.INSTANCE.isUserItemWatchingById(tip.getLong("id")));
	}

	/** Remembering a broadcast with a session: it goes to the account's watch list on the server. */
	@Test
	public void rememberBroadcastWhileLoggedInGoesToTheAccount() throws Exception {
		startApp();
		loginAs("tester", "geheim99");
		JSONObject tip = rememberATip();

		assertTrue(longs(serverSettings("tester", "geheim99").getJSONArray("watchlist"), "id").contains(tip.getLong("id")));
		assertTrue(WatchItemManager.INSTANCE.isUserItemWatchingById(tip.getLong("id")));
	}

	/** The detail's remember button puts the item on the local watch list and takes it off again. */
	@Test
	public void rememberAndForgetAnOnDemandItem() throws Exception {
		startApp();
		View page = openOnDemandDetail("Die letzte Fähre");
		View remember = page.findViewById(R.id.fragment_program_detail_body_part_media_btn_remember);

		remember.performClick();
		waitFor("added toast", () -> "Die Sendung wurde gemerkt.".equals(toast()));
		assertTrue(OnDemandOverseer.INSTANCE.hasOnDemandWatchItemById(101));
		assertEquals("[101]", de.evlator.tele.model.PreferencesManager.INSTANCE.getOnDemandWatchlist());
		waitFor("button selected", remember::isSelected);

		remember.performClick();
		waitFor("removed toast", () -> "Die Sendung wurde aus der Merkliste entfernt.".equals(toast()));
		assertFalse(OnDemandOverseer.INSTANCE.hasOnDemandWatchItemById(101));
		assertFalse(remember.isSelected());
	}

	/** Remembering an on-demand item with a session: it goes to the account's on-demand watch list, which the app takes over. */
	@Test
	public void rememberOnDemandItemWhileLoggedInGoesToTheAccount() throws Exception {
		startApp();
		loginAs("tester", "geheim99");
		View page = openOnDemandDetail("Nachtzug nach Triest");

		page.findViewById(R.id.fragment_program_detail_body_part_media_btn_remember).performClick();
		waitFor("added toast", () -> "Die Sendung wurde gemerkt.".equals(toast()));
		assertTrue(longs(serverSettings("tester", "geheim99").getJSONArray("onDemandWatchlist"), null).contains(103L));
		assertEquals(List.of(103L), OnDemandOverseer.INSTANCE.getOnDemandWatchList().getValue());
	}

	/** The login that keeps the device's data keeps its on-demand watch list. */
	@Test
	public void loginKeepingTheDevicesDataKeepsItsWatchList() throws Exception {
		startApp();
		View page = openOnDemandDetail("Die letzte Fähre");
		page.findViewById(R.id.fragment_program_detail_body_part_media_btn_remember).performClick();
		waitFor("added toast", () -> OnDemandOverseer.INSTANCE.hasOnDemandWatchItemById(101));

		loginAs("tester", "geheim99", R.id.dialog_btn_negative);
		assertEquals(List.of(101L), OnDemandOverseer.INSTANCE.getOnDemandWatchList().getValue());
	}

	/** The TV planner lists the remembered broadcast, its mode switch the remembered on-demand item. */
	@Test
	public void tvPlanerAndOnDemandWatchListShowWhatWasRemembered() throws Exception {
		startApp();
		JSONObject tip = rememberATip();
		View page = openOnDemandDetail("Wildes Skandinavien");
		page.findViewById(R.id.fragment_program_detail_body_part_media_btn_remember).performClick();
		waitFor("added toast", () -> OnDemandOverseer.INSTANCE.hasOnDemandWatchItemById(107));

		drawer(R.id.screenTypeTV_Planer);
		waitFor("TV planner", () -> current() instanceof FragmentTVPlaner && rows().size() == 1);
		assertTrue(rows().get(0).toString(), rows().get(0).contains(tip.getString("title")));
		assertEquals("(1)", ((TextView) view(R.id.navigation_top_mode_switch_counter_tv_program)).getText().toString());
		assertTrue(AppHost.seen(view(R.id.navigation_top_mode_switch_counter_tv_program)));

		view(R.id.navigation_top_mode_switch_btn_on_demand).performClick();
		waitFor("on-demand watch list", () -> current() instanceof FragmentOnDemandRemember && listTitles().equals(List.of("Wildes Skandinavien")));
		assertEquals("(1)", ((TextView) view(R.id.navigation_top_mode_switch_counter_on_demand)).getText().toString());
		assertTrue(AppHost.seen(view(R.id.navigation_top_mode_switch_counter_on_demand)));
	}

	/** With nothing remembered, the TV planner says so. */
	@Test
	public void emptyTvPlanerShowsTheNoResultText() throws Exception {
		startApp();
		drawer(R.id.screenTypeTV_Planer);
		waitFor("no-result text", () -> current() instanceof FragmentTVPlaner && view(R.id.fragment_tv_planer_frame_no_result).isShown());
		assertTrue(rows().isEmpty());
	}

	/** The detail of an item with a trailer puts the player in the media part, loaded with the HLS stream. */
	@Test
	public void trailerLoadsIntoThePlayer() throws Exception {
		startApp();
		View page = openOnDemandDetail("Die letzte Fähre");
		ViewGroup container = page.findViewById(R.id.fragment_program_detail_body_part_media_trailer_player_container);
		waitFor("player", () -> container.getChildCount() > 0 && container.getChildAt(0) instanceof PlayerView);

		assertTrue(container.isShown());
		Object source = field(((PlayerView) container.getChildAt(0)).getPlayer(), "source");
		assertEquals("http://127.0.0.1:8787/tv/apa/apa-faehre.m3u8", field(source, "url"));
		assertEquals("Hls", String.valueOf(field(source, "type")));
	}

	/** A trailer playing when its part leaves the screen plays on from where it was when the part comes back. */
	@Test
	public void reattachedTrailerKeepsPlaying() throws Exception {
		startApp();
		View page = openOnDemandDetail("Die letzte Fähre");
		ViewGroup container = page.findViewById(R.id.fragment_program_detail_body_part_media_trailer_player_container);
		waitFor("player", () -> container.getChildCount() > 0 && container.getChildAt(0) instanceof PlayerView);
		PlayerView view = (PlayerView) container.getChildAt(0);
		BitmovinPlayerFactory.PlayerHandler handler = (BitmovinPlayerFactory.PlayerHandler) view.getTag(R.id.tag_trailer_player_handler);
		view.getPlayer().play();
		view.getPlayer().seek(30.0);
		shadowOf(Looper.getMainLooper()).idle();

		handler.onDetach();
		handler.onAttach();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30.0, view.getPlayer().getCurrentTime(), 0.0);
		assertTrue(view.getPlayer().isPlaying());
	}

	/** The share button starts a chooser with the item's text and a link the server answers. */
	@Test
	public void shareStartsAChooserWithTheLink() throws Exception {
		startApp();
		View page = openOnDemandDetail("Die letzte Fähre");
		page.findViewById(R.id.fragment_program_detail_body_part_media_btn_share).performClick();

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Teilen über", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertEquals("Tipp zum Streamen:\nDie letzte Fähre\nThriller\nhttp://127.0.0.1:8787/tv/ondemand/101", text);
		assertTrue(AppHost.request(text.substring(text.lastIndexOf('\n') + 1).substring(AppHost.BASE.length()), null, null).contains("<title>Die letzte Fähre</title>"));
	}

	/** The share rules: a share text over 140 characters loses the header's start first, then the title's end. */
	@Test
	public void shareTextIsCutTo140Characters() throws Exception {
		startApp();
		String link = "http://127.0.0.1:8787/tv/ondemand/101";
		// 143 characters: the first 6 of the header go
		String title = "x".repeat(143 - "Tipp zum Streamen:\n\nThriller\n".length() - link.length());
		assertEquals("um Streamen:\n" + title + "\nThriller\n" + link, shareText(title));

		// still too long without them: the title is cut to fit 140, with an ellipsis
		String text = shareText("y".repeat(200));
		assertEquals("um Streamen:\n" + "y".repeat(79) + "\u2026\nThriller\n" + link, text);
		assertEquals(140, text.length());
	}

	/** With reminders on, a remembered broadcast sets an alarm; when it rings, the reminder is shown. */
	@Test
	public void reminderAlarmShowsTheNotification() throws Exception {
		startApp();
		JSONObject tip = chooseReminderAndRememberATip("Erinnerung 15 Minuten vorher");
		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		waitFor("alarm", () -> alarms.peekNextScheduledAlarm() != null);

		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		long alertAt = (tip.getLong("startTime") - 15 * 60) * 1000L;
		assertTrue(alarm.getTriggerAtMs() + " vs " + alertAt, Math.abs(alarm.getTriggerAtMs() - alertAt) < 60_000L);

		alarms.fireAlarm(alarm);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("notification", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(tip.getString("title"), shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(clock(tip.getLong("startTime")) + " Uhr - " + channelName(tip.getInt("n")), String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
	}

	/** After a reboot, BOOT_COMPLETED sets the alarm of a stored reminder again. */
	@Test
	public void bootCompletedSetsTheStoredReminderAgain() throws Exception {
		// The state an earlier run left: reminders on, one future tip remembered 15 minutes before.
		JSONObject tip = futureTip();
		Application app = RuntimeEnvironment.getApplication();
		JSONObject item = new JSONObject().put("id", tip.getLong("id")).put("title", tip.getString("title")).put("startTime", tip.getLong("startTime"))
				.put("duration", tip.getInt("duration")).put("channelId", tip.getInt("n")).put("channelName", channelName(tip.getInt("n")));
		write(app, "watchlist-items-v4.json", "[" + WatchItem.fromObject(item).toJSONArray() + "]");
		write(app, "watchlist-times-v4.json", "[" + tip.getLong("id") + ",15]");
		app.getSharedPreferences("watchlist", Context.MODE_PRIVATE).edit().putInt("version", 5).putBoolean("alarmsEnabled", true).commit();
		// the device starts: the process with its providers, then the broadcast
		AppHost.installProviders();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertNull(alarms.peekNextScheduledAlarm());

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		waitFor("alarm", () -> alarms.peekNextScheduledAlarm() != null);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		long alertAt = (tip.getLong("startTime") - 15 * 60) * 1000L;
		assertTrue(alarm.getTriggerAtMs() + " vs " + alertAt, Math.abs(alarm.getTriggerAtMs() - alertAt) < 60_000L);
	}

	/** A reminder that an earlier version stored before its broadcast was looked up is looked up after the update and gets its picture. */
	@Test
	public void reminderStoredBeforeItsLookupGetsItsPicture() throws Exception {
		// The state an earlier version left: its watch list in the preferences, one future tip not yet looked up.
		JSONObject tip = futureTip();
		long id = tip.getLong("id");
		WatchItem stored = new WatchItem(id, tip.getString("title"), (int) tip.getLong("startTime"), tip.getInt("duration"), tip.getInt("n"), channelName(tip.getInt("n")), null, false);
		RuntimeEnvironment.getApplication().getSharedPreferences("watchlist", Context.MODE_PRIVATE).edit().putInt("version", 4)
				.putString("items", "[" + stored.toJSONArray() + "]").putString("times", "[" + id + ",15]").commit();
		startApp();

		waitFor("picture of the reminder", () -> {
			WatchItem item = WatchItemManager.INSTANCE.getItem(id);
			return item != null && item.isFullLookedUp() && item.getImageUrl() != null && item.getImageUrl().startsWith("http");
		});
	}

	// ---------------------------------------------------------------------------------------------
	// acting as the user

	/** Starts the app as Android does (providers, then the launcher activity) and waits for the start screen. */
	private void startApp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppHost.installProviders();
		activity = (ActivityCore) AppHost.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		waitFor("start screen", () -> current() instanceof FragmentProgramHandler);
	}

	private void openOnDemand() throws Exception {
		drawer(R.id.screenTypeOnDemand);
		waitFor("on-demand tips", () -> current() instanceof FragmentOnDemandListing && listTitles().contains("Die letzte Fähre"));
	}

	/** Opens the on-demand listing (tips, or all items) and the detail of the tile with the title. */
	private View openOnDemandDetail(String title) throws Exception {
		openOnDemand();
		if (!listTitles().contains(title)) {
			view(R.id.screenTypeOnDemandAll).performClick();
			waitFor("all items", () -> listTitles().contains(title));
		}
		tap(tile(title), title);
		waitFor("detail of " + title, () -> page(title) != null);
		return page(title);
	}

	/** Settings: reminders on with the given type; then a future tip is remembered from its detail. */
	private JSONObject chooseReminderAndRememberATip(String reminderType) throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		drawer(R.id.screenTypeSettings);
		waitFor("settings", () -> current() instanceof FragmentSettings);
		view(R.id.fragment_settings_btn_alarm_switch).performClick();
		waitFor("reminder types", () -> dialog(DialogChooseRememberType.TAG) != null);
		tap(dialog(DialogChooseRememberType.TAG).requireView(), reminderType);
		// the settings switch reminders on half a second after the choice
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
		waitFor("reminders on", () -> dialog(DialogChooseRememberType.TAG) == null && WatchItemManager.INSTANCE.isNotificationEnabled(activity));
		return rememberATip();
	}

	/** Highlights: the first tip that starts in more than 20 minutes, its detail, the remember button. */
	private JSONObject rememberATip() throws Exception {
		JSONObject tip = futureTip();
		String title = tip.getString("title");
		drawer(R.id.screenTypeProgram);
		waitFor("program", () -> current() instanceof FragmentProgramHandler);
		view(R.id.screenTypeHighlights).performClick();
		waitFor("highlights", () -> current() instanceof FragmentHighlights && findText(current().requireView(), "Heute") != null);

		RecyclerView list = view(R.id.fragment_highlight_broadcast_view);
		String channel = channelName(tip.getInt("n"));
		String start = clock(tip.getLong("startTime"));
		View[] tile = {null};
		// the days' tiles may still be loading when "Heute" shows: scan again until the tip's tile is there
		waitFor("tile of " + tip, () -> {
			for (int i = 0; tile[0] == null && i < list.getAdapter().getItemCount(); i++) {
				scrollTo(list, i);
				for (int c = 0; tile[0] == null && c < list.getChildCount(); c++) {
					List<String> texts = AppHost.texts(list.getChildAt(c));
					if (texts.contains(title) && texts.contains(start)
							&& texts.stream().anyMatch(t -> t.startsWith(channel))) tile[0] = list.getChildAt(c);
				}
			}
			return tile[0] != null;
		});
		tile[0].performClick();
		waitFor("detail of " + title, () -> page(title) != null);
		page(title).findViewById(R.id.fragment_program_detail_body_part_media_btn_remember).performClick();
		waitFor("added toast", () -> "Die Sendung wurde gemerkt.".equals(toast()));
		return tip;
	}

	private void search(String query) throws Exception {
		activity.toggleNavigationDrawer();
		AppHost.runUntil(() -> true, 0);
		EditText field = activity.findViewById(R.id.navigation_drawer_search);
		field.setText(query);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	private void loginAs(String username, String password) throws Exception {
		loginAs(username, password, R.id.dialog_btn_positive);
	}

	/** Logs in; the button answers what to keep: positive = the account's data, negative = the device's. */
	private void loginAs(String username, String password, int button) throws Exception {
		drawer(R.id.screenTypeLogin);
		waitFor("login screen", () -> current() instanceof FragmentLogin);
		((com.google.android.material.textfield.TextInputLayout) activity.findViewById(R.id.fragment_login_input_login_username)).getEditText().setText(username);
		((com.google.android.material.textfield.TextInputLayout) activity.findViewById(R.id.fragment_login_input_login_password)).getEditText().setText(password);
		activity.findViewById(R.id.fragment_login_btn_send_login).performClick();
		waitFor("decision dialog", () -> dialog(DialogLoginDecision.TAG) != null);
		dialog(DialogLoginDecision.TAG).requireView().findViewById(button).performClick();
		waitFor("login", () -> Session.INSTANCE.hasUserSession() && dialog(DialogLoginProgress.TAG) == null);
	}

	/** Opens the navigation drawer and taps one of its items. */
	private void drawer(int itemId) throws Exception {
		activity.toggleNavigationDrawer();
		AppHost.runUntil(() -> true, 0);
		activity.findViewById(itemId).performClick();
	}

	// ---------------------------------------------------------------------------------------------
	// what the screen shows

	private Fragment current() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.main);
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T view(int id) {
		return (T) current().requireView().findViewById(id);
	}

	private DialogFragment dialog(String tag) {
		Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
		return f instanceof DialogFragment && f.getView() != null ? (DialogFragment) f : null;
	}

	/** The page of the detail pager that shows the title. */
	private View page(String title) {
		if (!(current() instanceof FragmentProgramDetail)) return null;
		for (Fragment f : current().getChildFragmentManager().getFragments()) {
			TextView shown = f.getView() == null ? null : f.getView().findViewById(R.id.fragment_program_detail_body_part_title_text_title);
			if (shown != null && title.equals(shown.getText().toString())) return f.getView();
		}
		return null;
	}

	/** The tile of the current listing that shows the title. */
	private View tile(String title) {
		RecyclerView list = view(R.id.listing_recyclerView);
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			scrollTo(list, i);
			View found = findText(list, title);
			if (found != null) return found;
		}
		throw new AssertionError("no tile " + title);
	}

	/** The titles of the tiles in the current listing, in order. */
	private List<String> listTitles() {
		List<String> titles = new ArrayList<>();
		for (List<String> row : rows()) titles.add(row.get(0));
		return titles;
	}

	/** The texts of each row of the current listing, in order (scrolled through from the top). */
	private List<List<String>> rows() {
		RecyclerView list = view(R.id.listing_recyclerView);
		Map<Integer, List<String>> rows = new TreeMap<>();
		for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
			scrollTo(list, i);
			for (int c = 0; c < list.getChildCount(); c++) {
				List<String> texts = AppHost.texts(list.getChildAt(c));
				if (!texts.isEmpty()) rows.put(list.getChildAdapterPosition(list.getChildAt(c)), texts);
			}
		}
		return new ArrayList<>(rows.values());
	}

	/** All texts of a list, scrolled through from the top. */
	private static List<String> allTexts(RecyclerView list) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			scrollTo(list, i);
			texts.addAll(AppHost.texts(list));
		}
		return texts;
	}

	private static void scrollTo(RecyclerView list, int position) {
		list.scrollToPosition(position);
		shadowOf(Looper.getMainLooper()).idle();
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		AppHost.frame(list);
	}

	/** The shown TextView below root with exactly the text, or null. */
	private static View findText(View root, String text) {
		if (!root.isShown()) return null;
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString().trim())) return root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = findText(((ViewGroup) root).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	/** Taps the view that shows the text (its nearest clickable parent). */
	private static void tap(View root, String text) {
		View view = findText(root, text);
		assertNotNull("no view shows " + text, view);
		while (!view.isClickable()) view = (View) view.getParent();
		view.performClick();
	}

	private void chooseFilter(View drawer, String kind, String value) throws Exception {
		tap(drawer, kind);
		waitFor(kind, () -> findText(drawer, value) != null);
		tap(drawer, value);
		activity.findViewById(R.id.drawer_on_demand_filter_header_btn_back).performClick();
		waitFor("filter list", () -> findText(drawer, "Fertig") != null && findText(drawer, kind) != null && findText(drawer, value) != null);
	}

	private static String toast() {
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	private void waitFor(String what, BooleanSupplier condition) throws Exception {
		if (!AppHost.runUntil(condition, WAIT_MS)) {
			throw new AssertionError("waiting for " + what + (activity == null ? "" : "; shown: " + AppHost.texts(activity.getWindow().getDecorView())));
		}
	}

	// ---------------------------------------------------------------------------------------------
	// the server's data and other helpers

	/** The first tip of the server that starts in more than 20 minutes. */
	private JSONObject futureTip() throws Exception {
		JSONArray tips = new JSONArray(AppHost.request("/highlights_full?format=json", null, null));
		long limit = System.currentTimeMillis() / 1000L + 20 * 60;
		for (int i = 0; i < tips.length(); i++) {
			if (tips.getJSONObject(i).getLong("startTime") > limit) return tips.getJSONObject(i);
		}
		throw new AssertionError("no future tip");
	}

	/** How many broadcasts of the main channels the server finds by title from the time the app searched from (a broadcast may end since). */
	private int serverSearchHits(String title) throws Exception {
		String data = new JSONObject().put("date", DataSelector.INSTANCE.getSelectedTimeUsed()).put("searchTitle", title)
				.put("channels", new JSONArray(List.of(1, 2, 3, 4, 5, 6))).toString();
		JSONArray channels = new JSONArray(AppHost.request("/broadcastdata_onair?data=" + URLEncoder.encode(data, "UTF-8"), null, null));
		int hits = 0;
		for (int i = 0; i < channels.length(); i++) hits += channels.getJSONObject(i).getJSONArray("broadcasts").length();
		return hits;
	}

	/** The name of a channel in the server's app data. */
	private String channelName(int id) throws Exception {
		JSONArray channels = new JSONObject(AppHost.request("/appdata", null, null)).getJSONArray("channels");
		for (int i = 0; i < channels.length(); i++) {
			if (channels.getJSONObject(i).getInt("id") == id) return channels.getJSONObject(i).getString("name");
		}
		throw new AssertionError("no channel " + id);
	}

	private static String clock(long time) {
		return java.time.Instant.ofEpochSecond(time).atZone(java.time.ZoneId.of("Europe/Berlin")).format(java.time.format.DateTimeFormatter.ofPattern("HH:mm"));
	}

	/** The user settings the server keeps for an account (logged in over HTTP, as a second device). */
	private JSONObject serverSettings(String username, String password) throws Exception {
		JSONObject login = new JSONObject(AppHost.request("/login?username=" + username + "&password=" + password, null, null));
		return new JSONObject(AppHost.request("/usersettings", login.getString("session"), null));
	}

	private static List<Long> longs(JSONArray array, String key) throws Exception {
		List<Long> out = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) out.add(key == null ? array.getLong(i) : array.getJSONObject(i).getLong(key));
		return out;
	}

	/** The text the share helper starts for an on-demand item with the title (genre Thriller, id 101). */
	private String shareText(String title) throws Exception {
		OnDemandItem item = OnDemandItem.Companion.fromObject(new JSONObject().put("id", 101).put("title", title).put("genreId", 11));
		ShareHelper.doShareViewable(activity, item);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	private static void write(Context context, String file, String text) throws Exception {
		try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static Object field(Object owner, String name) throws Exception {
		java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
