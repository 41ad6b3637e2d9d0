package de.jalvevia.oldjobs;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import de.evlator.gong.app.WatchItemService;
import de.evlator.gong.model.RememberType;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.session.WatchItemManager;
import de.evlator.klack.app.SearchActivityPhone;
import de.evlator.klack.app.SearchResultActivityPhone;
import de.evlator.klack.app.TVPlanerActivityPhone;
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
 * The old generation's search and TV planner: the search and its result,
 * remembering a broadcast, the planner, the reminder's alarm and notification, each reached from
 * the splash through the app's own intents, each test in a new process.
 */
@RunWith(FreshProcessRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OldPlannerJobsTest {
	@Rule
	public final AppHost.Server server = new AppHost.Server();

	/** The search: the bottom bar's "Erweiterte Suche", a title; the server's result page lists what it found. */
	@Test
	public void searchShowsTheServersResultPage() throws Exception {
		Activity program = OldApp.start();
		OldApp.click(program, "Erweiterte Suche");
		SearchActivityPhone search = OldApp.next(program, SearchActivityPhone.class);
		((EditText) search.findViewById(R.id.searchTitle)).setText("Fähre");
		OldApp.click(search, "Suchen");
		String url = shadowOf((WebView) search.findViewById(R.id.webview_search_results)).getLastLoadedUrl();
		assertTrue(url, url.startsWith(AppHost.BASE + "/search?title=F%C3%A4hre&"));
		assertTrue(AppHost.request(url.substring(AppHost.BASE.length()), null, null).contains("Die letzte Fähre"));
	}

	/** The search result: the menu's quick search lists the broadcasts the server finds for the title, from now on. */
	@Test
	public void quickSearchListsTheServersFinds() throws Exception {
		Activity program = OldApp.start();
		((EditText) program.findViewById(R.id.quicksearch)).setText("Fähre");
		((EditText) program.findViewById(R.id.quicksearch)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		SearchResultActivityPhone result = OldApp.next(program, SearchResultActivityPhone.class);
		BroadcastDataNG data = OldListingJobsTest.loaded(result, BroadcastDataNG.TYPE_BROADCAST_SEARCH);
		Set<Long> shown = new TreeSet<>(), found = new TreeSet<>();
		for (int i = 0; i < data.rows.length; i++) shown.add(data.rows[i].broadcasts[data.rowPositions[i]].id);
		JSONArray channels = new JSONObject(AppHost.request("/appdata", null, null)).getJSONArray("channels");
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < channels.length(); i++) ids.add(channels.getJSONObject(i).getInt("id"));
		JSONArray answer = new JSONArray(AppHost.request("/broadcastdata_onair", null, "data=" + URLEncoder.encode("{\"searchTitle\":\"Fähre\",\"channels\":" + ids + "}", "UTF-8")));
		for (int i = 0; i < answer.length(); i++) {
			JSONArray broadcasts = answer.getJSONObject(i).getJSONArray("broadcasts");
			for (int j = 0; j < broadcasts.length(); j++) found.add(broadcasts.getJSONObject(j).getLong("id"));
		}
		assertFalse(found.isEmpty());
		assertEquals(found, shown);
	}

	/** TV planner: a tip remembered from its detail ("Merken", "15 min vorher") is on the planner's list. */
	@Test
	public void rememberedBroadcastIsInThePlanner() throws Exception {
		Activity[] detail = {null};
		BroadcastNG tip = remember(detail);
		assertTrue(WatchItemManager.has(tip.id));
		OldApp.click(detail[0], "Merkzettel");
		TVPlanerActivityPhone planner = OldApp.next(detail[0], TVPlanerActivityPhone.class);
		BroadcastDataNG list = OldListingJobsTest.loaded(planner, -1);
		assertEquals(1, list.rows.length);
		assertEquals(tip.id, list.rows[0].broadcasts[list.rowPositions[0]].id);
	}

	/** The remembering's progress screen, ended by Android without a result (cancelled), closes the choice of the reminder without a crash. */
	@Test
	public void rememberEndedWithoutResultClosesTheChoice() throws Exception {
		Activity[] detail = {null};
		openTip(detail);
		OldApp.click(detail[0], "Merken");
		Activity select = AppHost.launch(shadowOf(detail[0]).getNextStartedActivityForResult().intent);
		AdapterView<?> types = select.findViewById(R.id.popupdialog_listview);
		types.performItemClick(null, RememberType.RememberWithNotification15minutesBeforeBegin.ordinal(), 0);
		IntentForResult toProgress = shadowOf(select).getNextStartedActivityForResult();
		shadowOf(select).receiveResult(toProgress.intent, Activity.RESULT_CANCELED, null);
		assertTrue(select.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(select).getResultCode());
	}

	/** Reminders: the alarm rings 15 minutes before the tip; AlarmReceiver posts the notification, whose tap opens the planner. */
	@Test
	public void reminderAlarmPostsTheNotification() throws Exception {
		BroadcastNG tip = remember(new Activity[1]);
		ScheduledAlarm alarm = alarm();
		assertEquals((tip.time - 15 * 60) * 1000L, alarm.getTriggerAtMs());
		alarm.operation.send();
		AppHost.runUntil(() -> false, 200);
		NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		List<Notification> posted = shadowOf(manager).getAllNotifications();
		assertEquals(1, posted.size());
		Notification notification = posted.get(0);
		assertEquals(tip.title, shadowOf(notification).getContentTitle().toString());
		assertEquals(tip.getNormalizedTimeString() + " Uhr - " + OldApp.channelName(tip.channelId), shadowOf(notification).getContentText().toString());
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertNotNull("an activity for the tap on the notification: " + tap, tap.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
		Activity planner = AppHost.launch(tap);
		assertTrue(planner instanceof TVPlanerActivityPhone);
		assertEquals(tip.id, OldApp.next(planner).getIntent().getLongExtra("id", -1));
	}

	/** BootWatchItemServiceReceiver: after a restart of the device (no alarm, a new process) the reminder's alarm is set again. */
	@Test
	public void bootSetsTheReminderAgain() throws Exception {
		remember(new Activity[1]);
		ScheduledAlarm before = restart();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(RuntimeEnvironment.getApplication().getPackageName()));
		AppHost.runUntil(() -> false, 200);
		assertEquals(before.getTriggerAtMs(), alarm().getTriggerAtMs());
	}

	/** WatchItemService: a change of the time zone makes the reminders and their alarm be computed again. */
	@Test
	public void timeChangeSetsTheReminderAgain() throws Exception {
		remember(new Activity[1]);
		Robolectric.buildService(WatchItemService.class).create().startCommand(0, 1);
		ScheduledAlarm before = restart();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
		AppHost.runUntil(() -> false, 200);
		assertEquals(before.getTriggerAtMs(), alarm().getTriggerAtMs());
	}

	/** Rule of the search: a term needs two characters besides '*' and blanks; shorter ones start no search. */
	@Test
	public void searchNeedsTwoCharacters() throws Exception {
		Activity program = OldApp.start();
		EditText quick = program.findViewById(R.id.quicksearch);
		quick.setText("a *");
		quick.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		OldApp.shown(program, "Suchfeld muss mindestens zwei Zeichen beinhalten.");
		assertNull(shadowOf(program).getNextStartedActivity());
	}

	/** Rule of the reminders: with the alarm switched off in the settings no alarm is set; switched on again ("15 min vorher"), it is. */
	@Test
	public void alarmSwitchTakesTheReminderOffAndOn() throws Exception {
		Activity[] detail = {null};
		remember(detail);
		long at = alarm().getTriggerAtMs();
		OldApp.menu(detail[0], "MyKLACK");
		Activity settings = OldApp.next(detail[0]);
		OldApp.click(settings, "Alarm");
		assertTrue(shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
		OldApp.click(settings, "Alarm");
		AdapterView<?> types = ShadowDialog.getLatestDialog().findViewById(R.id.popupdialog_listview);
		types.performItemClick(null, 2, 2);
		assertEquals(RememberType.RememberWithNotification15minutesBeforeBegin, types.getItemAtPosition(2));
		assertEquals(at, alarm().getTriggerAtMs());
	}

	/**
	 * Opens the detail of the first tip that starts in more than an hour: from the start, the
	 * bottom bar's "TV-Tipps", the tip's row; detail[0] is the detail screen.
	 */
	private static BroadcastNG openTip(Activity[] detail) throws Exception {
		Activity program = OldApp.start();
		OldApp.click(program, "TV-Tipps");
		Activity highlights = OldApp.next(program);
		BroadcastDataNG tips = OldListingJobsTest.loaded(highlights, -1);
		int k = 0;
		while (tips.rows[0].broadcasts[k].time < System.currentTimeMillis() / 1000 + 3600) k++;
		View listing = highlights.findViewById(R.id.rasterBroadcastView);
		Object[][] elements = OldApp.field(listing, "aBroadcastChannels");
		listing.scrollTo(0, OldApp.field(elements[0][k], "top"));
		OldApp.tap(listing, listing.getWidth() - 10, 10);
		BroadcastNG tip = tips.rows[0].broadcasts[k];
		detail[0] = OldApp.next(highlights);
		OldApp.waitFor("the details of " + tip.title, () -> OldApp.find(detail[0].getWindow().getDecorView(), tip.title) != null);
		return tip;
	}

	/** Remembers the tip that openTip opens: its detail's "Merken", "15 min vorher"; detail[0] is the detail screen. */
	private static BroadcastNG remember(Activity[] detail) throws Exception {
		BroadcastNG tip = openTip(detail);
		OldApp.click(detail[0], "Merken");
		IntentForResult toSelect = shadowOf(detail[0]).getNextStartedActivityForResult();
		Activity select = AppHost.launch(toSelect.intent);
		AdapterView<?> types = select.findViewById(R.id.popupdialog_listview);
		// a reminder that would fall before now can't be chosen, and its row shows so (between 19:15 and 20:15 the
		// tip is tomorrow's, whose reminder 24 hours before still lies ahead)
		AppHost.frame(select.getWindow().getDecorView());
		assertEquals(tip.time - 24 * 3600 >= System.currentTimeMillis() / 1000, types.getChildAt(RememberType.RememberWithNotification24HoursBeforeBegin.ordinal()).isEnabled());
		types.performItemClick(null, RememberType.RememberWithNotification15minutesBeforeBegin.ordinal(), 0);
		IntentForResult toProgress = shadowOf(select).getNextStartedActivityForResult();
		Activity progress = AppHost.launch(toProgress.intent);
		OldApp.waitFor("the remembering", progress::isFinishing);
		shadowOf(select).receiveResult(toProgress.intent, shadowOf(progress).getResultCode(), shadowOf(progress).getResultIntent());
		shadowOf(detail[0]).receiveResult(toSelect.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		return tip;
	}

	/** The one alarm the app has set. */
	private static ScheduledAlarm alarm() {
		List<ScheduledAlarm> alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).getScheduledAlarms();
		assertEquals(1, alarms.size());
		return alarms.get(0);
	}

	/** A restart of the device: the alarm manager forgets the alarm, the app's process starts anew. */
	private static ScheduledAlarm restart() throws Exception {
		ScheduledAlarm alarm = alarm();
		RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class).cancel(alarm.operation);
		Field registered = WatchItemManager.class.getDeclaredField("sRegisteredForRemoteTime");
		registered.setAccessible(true);
		registered.setInt(null, 0);
		return alarm;
	}
}
